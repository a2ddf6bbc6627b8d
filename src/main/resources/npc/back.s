# The door of /map/m2 (a script tile in its map file): back to /map/m1, four tiles right of its door
# (facing right, tile y 7 x 5), clear of its trigger tile and of the elder.
main:
map.loadMap "/map/m1.ini"
map.setPlayerTo false 3 7 5
main.showMap
map.setControl true
map.showMapName "村庄"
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
