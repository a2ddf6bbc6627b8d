# The opening scene, run once by the trigger tile that menu.s "new" (and /npc/back.s) adds three
# tiles up from the start: subtitles in the bottom quarter, a transition to black and back, the
# letterbox, a flash and a shake, the camera to the old man (NPC 91) while he walks, and back to
# the player.
main:
map.delectScriptTile "/gamess/opening.s"
# played (label 72): /npc/back.s does not put the tile back
map.setLabel 1 72
map.setControl false
main.subtitles "远处传来一声巨响……/n村子东南边出事了！" false 1 false
main.toEffect 0
map.addNpc 1 19 26 "" "/npc/elder.png" "/npc/elder.sprite" 91
main.toEffect 1
map.setBlackScreen 3 40 true
map.playFlash 4 "ffffff"
map.tremorScreen 16 2
map.setCameraSpeed 8
map.setViewToNpc true true 91
map.setNpcRoute 0 true "U2L1" 91
map.setViewToPlayer true
map.setBlackScreen 3 40 false
map.closeBlackScreen
map.setCameraSpeed 20
map.setControl true
end
