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
