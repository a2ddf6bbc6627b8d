# FightTest: the skill of skill.db 13
skill:
map.playSkill 13
end
