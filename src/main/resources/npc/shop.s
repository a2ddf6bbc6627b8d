# The shopkeeper: the buy screen (weapons, armour, medicine of tiers 1-3), then the sell screen;
# each holds the script until it is closed. return ends the talk.
main:
main.toBuyMenu false 3 1 "014"
main.toSellMenu false
main.return
end
