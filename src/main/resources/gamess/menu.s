# Entries (one /mainmenu.sprite action each): 0 new game, 1 continue, 2 music, 3 help,
# 4 about, 5 more games, 6 exit
init:
menu.setMenuNum 7
menu.setExitUrl "http://localhost/"
end
main:
menu.getSelect
if = 0 new
if = 1 load
if = 2 music
if = 3 help
if = 4 about
if = 5 more
menu.setState 5
end
new:
menu.clearMenu
main.initGame
map.loadMap "/map/m1.ini"
# loadMap holds the script until the map is read; then place the player (dir 1 = down, y 6, x 6),
# show the map and hand over the controls (the camera follows the player).
map.setPlayerTo false 1 6 6
main.showMap
map.setControl true
# the player gets a gun (weapon.db 1 in slot 0); two wolves appear (addEnemy appear dir tileY
# tileX tag enemyId), fight0 runs once both (tag 1) are down; a third comes back after its death
# (setRevivalEnemy).
main.wearEquip 1 1 0
map.addEnemy true 1 10 16 1 1
map.addEnemy true 1 12 18 1 1
map.addEnemy false 2 10 26 2 1
map.setRevivalEnemy 1 2
map.getEnemyNum 0 -1
# a turret at tile (10, 10) (addBldg depth action y x script image sprite id type 4): key 0 boards
# and leaves it
map.addBldg 176 0 176 168 "" "/map/s20" "/map/s20" 20 4
# a shopkeeper three tiles right of and two up from the start (addNpc action tileY tileX script
# image sprite id), some gold and three grenades (addProp count id type) for the quick keys.
map.addNpc 0 4 9 "/npc/shop.s" "/npc/elder.png" "/npc/elder.sprite" 90
# the messenger beside him sells by SMS: the note store (/npc/note.s)
map.addNpc 0 4 11 "/npc/note.s" "/npc/elder.png" "/npc/elder.sprite" 92
main.addMoney 300
main.addProp 3 1 2
# walking three tiles up from the start plays the opening scene once (/gamess/opening.s).
map.addScriptTile 3 6 "/gamess/opening.s"
# the elder (NPC 1, /npc/elder.s) three tiles left of the start with his "!" cue, a chest
# (addBox tileY tileX script type id: box 1) below him, a sign three tiles down and, at the west end
# of the path, the door to /map/m2 (addScriptTile tileY tileX script). /npc/back.s puts them back.
map.addNpc 0 6 3 "/npc/elder.s" "/npc/elder.png" "/npc/elder.sprite" 1
map.setNpcCue false 0 1
map.addBox 9 3 "/npc/box.s" 0 1
map.addScriptTile 9 6 "/npc/sign.s"
map.addScriptTile 7 1 "/npc/warp.s"
end
load:
menu.setState 3
end
music:
menu.setState 8
end
help:
menu.toHelp
end
about:
menu.setText "关于/n一个动作角色扮演游戏。/n按右软键返回。"
end
more:
menu.setMore true "http://localhost/"
end
# fight labels of the new game (getEnemyNum/getEnemyHp run "fight" + their count):
# the wolf king (tag 9) comes, once (label 71, read by /npc/back.s), with a 90-second countdown
# (/npc/end.s when it runs out).
fight0:
map.setLabel 1 71
main.toCue "狼王出现了！/n限时90秒打败它。"
map.addEnemy true 1 17 25 9 9
map.setWantTime 90
map.getEnemyHp 0 -9
end
fight1:
map.setWantTime 0
main.toCue "狼王被打败了！"
end
