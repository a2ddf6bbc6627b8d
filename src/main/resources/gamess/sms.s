# The note store (SMS billing), run by NoteScreen:
#   init  fills the note list: setNoteOption count {id name}
#   main  shows the note chosen: setNoteInfo "descriptions" "actions" price (one digit, in yuan,
#         per action; note 4's actions are the "type,id" of the items it offers)
#   send  sends the purchase chosen; sendSms waits for the result (1 sent, 0 failed).
# A purchase is granted only once its message was sent.
init:
note.setNoteOption 6 1 "复活" 2 "飞行" 3 "双倍奖励" 4 "金币" 5 "背包扩充" 6 "等级提升"
end
main:
# Shows the store when a note is entered with the panel closed (toNote, initNote).
main.toNoteMenu
note.getSelect
if = 1 main1
if = 2 main2
if = 3 main3
if = 4 main4
if = 5 main5
if = 6 main6
end
main1:
note.setNoteInfo "原地复活，生命和法力全满。/n信息费2元（不含通信费）" "复活" 2
end
main2:
note.setNoteInfo "开通飞行：在可飞行的地图上按#键起飞、降落，永久有效。/n信息费4元（不含通信费）" "开通飞行" 4
end
main3:
note.setNoteInfo "打怪得到的金钱加倍，永久有效。/n信息费2元（不含通信费）|打怪得到的经验加倍，永久有效。/n信息费2元（不含通信费）|物品掉落的机会加倍，永久有效。/n信息费2元（不含通信费）" "金钱加倍|经验加倍|掉落加倍" 2
end
main4:
note.setNoteInfo "立即得到5000金。/n信息费2元（不含通信费）|立即得到20000金。/n信息费4元（不含通信费）" "6,5000|6,20000" 24
end
main5:
note.setNoteInfo "背包每类物品多一行格子，永久有效。/n信息费2元（不含通信费）" "扩充背包" 2
end
main6:
note.setNoteInfo "等级立即提升3级。/n信息费2元（不含通信费）" "提升等级" 2
end
send:
note.getSelect
if = 1 send1
if = 2 send2
if = 3 send3
if = 4 send4
if = 5 send5
if = 6 send6
end
send1:
note.sendSms "FH" "10660000"
if = 0 fail
note.setRevival true
goto paid
send2:
note.sendSms "FX" "10660000"
if = 0 fail
map.isCanFly true
goto paid
send3:
note.getNoteSelect
if = 1 send3exp
if = 2 send3drop
note.sendSms "JQ" "10660000"
if = 0 fail
main.setMoneyMultiple 2
goto paid
send3exp:
note.sendSms "JY" "10660000"
if = 0 fail
main.setExpMultiple 2
goto paid
send3drop:
note.sendSms "DL" "10660000"
if = 0 fail
main.setDropMultiple 2
goto paid
send4:
note.getNoteSelect
if = 1 send4big
note.sendSms "JB1" "10660000"
if = 0 fail
main.addMoney 5000
goto paid
send4big:
note.sendSms "JB2" "10660000"
if = 0 fail
main.addMoney 20000
goto paid
send5:
note.sendSms "BB" "10660000"
if = 0 fail
main.enlargeProp 1
goto paid
send6:
note.sendSms "SJ" "10660000"
if = 0 fail
map.upgrade 3
goto paid
paid:
note.setCue "购买成功！"
end
fail:
note.setCue "发送失败，购买未成功。"
end
