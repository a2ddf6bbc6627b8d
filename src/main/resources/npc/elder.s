# The elder, NPC 1 of /map/m1 (added by menu.s "new" and /npc/back.s). Bumping into him runs
# "main"; main.return gives the controls back.
main:
# label 70 = talked to him before (his "!" is not put back)
map.getLabel 70
if = 1 again
main.say 0 1 0 "村长：年轻人，你醒了。/n这里是村庄，路的西头是空屋。"
main.toSelect "教我走路|不用了"
main.getSelect
if = 1 skip
main.say 0 1 0 "村长：先活动活动：上、下、右各走一步。"
main.return
# waits until up, down and right have all been pressed
map.setTeachKey true true "286"
main.toCue "村长：很好！"
goto chest
skip:
main.toHint false 500 0 "村长：那就不耽误你了。"
main.return
chest:
map.setLabel 1 70
map.setNpcCue true 0 1
map.getBoxLabel 1
if = 1 over
# a "2" bubble over the closed chest (pixel y x), cleared by /npc/box.s
map.addTeachSite 142 56 "2"
main.toCue "南边的箱子归你了：/n从下面朝上走过去打开。"
over:
end
again:
main.say 0 1 0 "村长：路的西头是空屋，去看看吧。"
main.return
end
