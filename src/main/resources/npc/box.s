# Chests (map.addBox tileY tileX "/npc/box.s" type id; type 0). Pressing toward one runs "main";
# getBoxId gives its id, and its box label says 0 closed / 1 opened (kept in the saves).
main:
map.clearTeachKey
map.getBoxId
if = 1 box1
goto done
box1:
map.getBoxLabel 1
# an opened chest stays open and empty
if = 1 done
map.openBox 1 1
# one roll, money (type 6): 100% chance, 250 gold (dropped in stacks of 100)
map.addBoxProp 1 6 100 250
map.toMapCue "箱子打开了"
done:
main.return
# clearTeachKey restores the controls as setTeachKey found them
map.setControl true
end
