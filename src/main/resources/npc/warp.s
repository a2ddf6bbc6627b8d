# The door at the west end of the path on /map/m1 (a script tile): into the empty house /map/m2,
# just inside its door (facing up, tile y 17 x 8).
main:
map.loadMap "/map/m2.ini"
map.setPlayerTo false 0 17 8
main.showMap
map.setControl true
map.showMapName "空屋"
end
