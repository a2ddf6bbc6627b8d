# FightTest: the skill of skill.db 13, and a boss state for the wolf king (id 9)
skill:
map.playSkill 13
end
boss:
map.setBossState 0 0 9
end
