# A sign (script tile of /map/m1, map.addScriptTile): walking into it shows its text.
main:
main.toCue "路牌：往西是空屋，/n箱子在村长南边。"
main.return
end
