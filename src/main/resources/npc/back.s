# The door of /map/m2 (a script tile in its map file): back to /map/m1, four tiles right of its door
# (facing right, tile y 7 x 5), clear of its trigger tile and of the elder.
main:
map.loadMap "/map/m1.ini"
map.setPlayerTo false 3 7 5
main.showMap
map.setControl true
map.showMapName "村庄"
# the wolf that comes back after each death; the two wolves and their watcher until the wolf king
# has come (label 71, set by fight0); the opening's tile until it has played (label 72, opening.s)
map.addEnemy false 2 10 26 2 1
map.setRevivalEnemy 1 2
map.getLabel 71
if = 1 kingcame
map.addEnemy true 1 10 16 1 1
map.addEnemy true 1 12 18 1 1
map.getEnemyNum 0 -1
kingcame:
map.getLabel 72
if = 1 opened
map.addScriptTile 3 6 "/gamess/opening.s"
opened:
# the turret, the shopkeeper, the messenger, the elder (his "!" until he was talked to), the
# chest, the sign and the door, as "new" in /gamess/menu.s puts them
map.addBldg 176 0 176 168 "" "/map/s20" "/map/s20" 20 4
map.addNpc 0 4 9 "/npc/shop.s" "/npc/elder.png" "/npc/elder.sprite" 90
map.addNpc 0 4 11 "/npc/note.s" "/npc/elder.png" "/npc/elder.sprite" 92
map.addNpc 0 6 3 "/npc/elder.s" "/npc/elder.png" "/npc/elder.sprite" 1
map.getLabel 70
if = 1 talked
map.setNpcCue false 0 1
talked:
map.addBox 9 3 "/npc/box.s" 0 1
map.addScriptTile 9 6 "/npc/sign.s"
map.addScriptTile 7 1 "/npc/warp.s"
end
# the fight labels of /gamess/menu.s, run here when the watcher above counts the wolves down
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
