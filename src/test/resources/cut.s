# script used by CutsceneTest: one label a story tool; cut.done shows that the script went on
sub:
map.setControl false
main.subtitles "一/n二" false 1 false
cut.done
main.subtitles "三" false 1 true
cut.done
map.setControl true
end
effect:
main.toEffect 0
cut.done
main.toEffect 1
cut.done
end
box:
map.setBlackScreen 3 30 true
cut.done
map.setBlackScreen 3 30 false
cut.done
map.closeBlackScreen
end
shake:
map.cycleTremor 4 2 1
end
camera:
map.addNpc 1 19 26 "" "/npc/elder.png" "/npc/elder.sprite" 95
map.setCameraSpeed 8
map.setViewToNpc true true 95
cut.done
map.setViewToPlayer true
cut.done
end
hold:
map.addNpc 1 19 26 "" "/npc/elder.png" "/npc/elder.sprite" 95
map.setCameraSpeed 8
map.setViewToNpc true true 95
map.setNowCamera
map.setViewToPlayer true
cut.done
map.setOldCamera
map.setViewToNpc true true 95
cut.done
end
route:
map.setPlayerRoute 1 true "L2"
cut.done
end
