# Run when the countdown of map.setWantTime runs out.
main:
main.toCue "时间到！狼王逃走了。"
map.removeEnemy -9
end
