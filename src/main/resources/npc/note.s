# The messenger, NPC 92 of /map/m1 (added by menu.s "new"): talking to him opens the note store
# (/gamess/sms.s); main.return gives the controls back.
main:
main.toNoteMenu
main.return
end
