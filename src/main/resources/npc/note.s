# The messenger, NPC 92 of /map/m1 (added by menu.s "new" and /npc/back.s): talking to him opens
# the note store (/gamess/sms.s). toNoteMenu does not hold the script, so his greeting (say holds
# it) comes first: main.return then runs after the talk has taken the controls, and gives them back.
main:
main.say 0 92 0 "信使：要开通什么，用短信就行。"
main.toNoteMenu
main.return
end
