/*
 * Item holds one game item, filled from one of four tables that load on first use, and it also
 * keeps the shared inventory state: one slot row per item type, the equipped items and the gold
 * total. An item is built with createItem or createItemFrom, which read its table row in
 * initFromDb. addToInventory then stacks type 2 items, puts every other type one unit per slot,
 * and turns type 6 into gold. consume and removeItems take units back out. equip moves an item's
 * stat bonuses onto a Monster and off it again. The static block sizes the inventory on first use
 * of the class; resetInventory and expandInventory later replace the slot arrays.
 */
package unnamed;

public class Item extends Actor {
    /**
     * Every item's animation comes from this sheet in initFromDb, with spriteIndex as the frame.
     */
    public static Animation goodsSprite;
    public static byte defaultFrame;
    public byte type;
    public String name;
    public short shopTier;
    public short accuracy;
    public short requiredLevel;
    public short cooldown;
    public short sellValue;
    public short reach;
    /**
     * Modulus for tick. initFromDb reads it only for types 0 and 2. equip copies a weapon's value
     * into the monster's attackWait.
     */
    public byte useInterval;
    /**
     * adjustBullet clamps bullet to 0..bulletMax. A weapon read from its table starts with bullet
     * equal to bulletMax.
     */
    public short bulletMax;
    public short bullet;
    public short magazine;
    /**
     * adjustBullet sets this when bullet reaches 0. tick returns false while it is set.
     */
    public boolean empty;
    public byte level;
    public short damage;
    public short critRateBonus;
    public short evasionBonus;
    public short damageReductionBonus;
    public short maxHpBonus;
    public short maxMpBonus;
    public short displayValue;
    private String description;
    private String suffix;
    private String altSuffix;
    public String spriteName;
    public byte spriteIndex;
    public Animation dropSprite;
    public boolean notForSale;
    public boolean equipped;
    /**
     * Units in this slot. addToInventory raises it above 1 only for type 2, capped at maxStack.
     * paint draws the number only when it is above 1.
     */
    public byte count;
    // hop step (GameScene.updateHazards); Monster.grantRewards starts loot at 2, equipment at 3
    public byte hopIndex;
    public static byte slotsMultiplier = 3;
    /**
     * resetInventory and expandInventory both size every inventory row to this value, so after
     * either call it equals the row length.
     */
    public static short extraSlots = 0;
    public static byte slotsPerType;
    public static byte typeCount;
    public static byte equipSlotCount;
    /**
     * Indexed [type][slot]. A null entry is a free slot, which addToInventory, isGroupFull and
     * compact all rely on.
     */
    public static Item[][] inventory;
    /**
     * Indexed by equip slot. swapEquipped uses the same number as the inventory row, so slots 0..2
     * pair with type rows 0..2.
     */
    public static Item[] equippedItems;
    public static byte defaultLevel = 1;
    public static byte defaultCount = 1;
    public static byte defaultGrade = 1;
    public static boolean changed;
    public static boolean dirty;
    public static boolean enabled2 = true;
    public static int gold;
    public static int goldLimit = 999999;
    /**
     * Stack cap that addToInventory uses for type 2.
     */
    public static byte maxStack = 10;
    public static short limitHigh = 10000;
    public static short limitMid = 5000;
    public static short limitLow = 3000;
    private static Table weaponDb;
    private static Table physicDb;
    private static Table recoveryDb;
    private static Table skillDb;
    /**
     * Static column cursor for initFromDb. Every item shares it, so two rows must not be read at
     * the same time.
     */
    static byte readIndex;
    /**
     * When true, equip only swaps references and the equipped flags, and the monster's stats stay
     * as they are.
     */
    public static boolean skipEffects;
    // gold, experience and drop-chance multipliers (Monster.grantRewards), saved in note12
    public static byte skillType = 1, weaponType = 1, physicType = 1;

    /**
     * Returns the current column, then advances. After a reset, calls return 0, 1, 2 and so on.
     */
    public int nextColumn() {
        return Item.readIndex++;
    }

    /**
     * useInterval 7 keeps tick's modulus nonzero for types 1, 4 and 6, whose rows never set it.
     */
    public Item() {
        super(null);
        this.type = 0;
        this.useInterval = 7;
        this.count = 1;
        this.level = 1;
        this.description = "";
        this.suffix = "";
        this.altSuffix = "";
        this.stepX = 2;
        this.stepY = -3;
        this.category = 4;
    }

    /**
     * Reads this item's fields from the row in the table chosen by itemType whose id column equals
     * id. Types 3 and 5 match no case and read nothing, but they still get displayValue, the
     * notForSale check and an animation.
     */
    public void initFromDb(final int itemType, final int id) {
        this.type = (byte)itemType;
        this.id = (short)id;
        // Must be reset before each read so the column walk starts at 0. The first bare nextColumn
        // call in each case skips the id column.
        Item.readIndex = 0;
        switch (itemType) {
            case 0: {
                // The id is looked up as its decimal string.
                final String[] row = RandomUtil.findRow(getWeaponDb(), id + "");
                // column 0 holds the id
                this.nextColumn();
                // Weapon columns in order: 1 name, 2 shopTier, 3 accuracy, 4 requiredLevel, 5
                // cooldown, 6 sellValue, 7 damage, 8 reach, 9 useInterval, 10 bulletMax, 11
                // magazine, 12 spriteIndex, 13 spriteName.
                this.name = row[this.nextColumn()];
                this.shopTier = (short)Integer.parseInt(row[this.nextColumn()]);
                this.accuracy = (short)Integer.parseInt(row[this.nextColumn()]);
                this.requiredLevel = (short)Integer.parseInt(row[this.nextColumn()]);
                this.cooldown = (short)Integer.parseInt(row[this.nextColumn()]);
                this.sellValue = (short)Integer.parseInt(row[this.nextColumn()]);
                this.damage = (short)Integer.parseInt(row[this.nextColumn()]);
                this.reach = (short)Integer.parseInt(row[this.nextColumn()]);
                this.useInterval = (byte)Integer.parseInt(row[this.nextColumn()]);
                this.bulletMax = (short)Integer.parseInt(row[this.nextColumn()]);
                this.bullet = this.bulletMax;
                System.out.println("------bulletMax------------   " + this.bulletMax);
                this.magazine = (short)Integer.parseInt(row[this.nextColumn()]);
                this.spriteIndex = (byte)Integer.parseInt(row[this.nextColumn()]);
                this.spriteName = row[this.nextColumn()];
                // The stored cooldown is half the table value, rounded down, so 9 becomes 4. The
                // physic and recovery cases do the same.
                this.cooldown /= 2;
                break;
            }
            // This type reads fixed columns 1 to 9. Its nextColumn call only advances the counter.
            case 4: {
                final String[] row = RandomUtil.findRow(getPhysicDb(), id + "");
                this.nextColumn();
                this.name = row[1];
                this.shopTier = (short)Integer.parseInt(row[2]);
                this.accuracy = (short)Integer.parseInt(row[3]);
                this.cooldown = (short)Integer.parseInt(row[4]);
                this.sellValue = (short)Integer.parseInt(row[5]);
                this.description = row[6];
                this.maxHpBonus = (short)Integer.parseInt(row[7]);
                this.maxMpBonus = (short)Integer.parseInt(row[8]);
                this.spriteIndex = (byte)Integer.parseInt(row[9]);
                this.cooldown /= 2;
                break;
            }
            case 1: {
                final String[] row = RandomUtil.findRow(getRecoveryDb(), id + "");
                this.nextColumn();
                this.name = row[this.nextColumn()];
                // Column order differs from weapons: accuracy comes before shopTier here.
                this.accuracy = (short)Integer.parseInt(row[this.nextColumn()]);
                this.shopTier = (short)Integer.parseInt(row[this.nextColumn()]);
                this.requiredLevel = (short)Integer.parseInt(row[this.nextColumn()]);
                this.cooldown = (short)Integer.parseInt(row[this.nextColumn()]);
                this.sellValue = (short)Integer.parseInt(row[this.nextColumn()]);
                this.magazine = (short)Integer.parseInt(row[this.nextColumn()]);
                this.damageReductionBonus = (short)Integer.parseInt(row[this.nextColumn()]);
                this.description = row[this.nextColumn()];
                this.spriteIndex = (byte)Integer.parseInt(row[this.nextColumn()]);
                this.cooldown /= 2;
                break;
            }
            case 2: {
                final String[] row = RandomUtil.findRow(getSkillDb(), id + "");
                this.nextColumn();
                this.name = row[this.nextColumn()];
                // The byte cast keeps only -128..127 before the value widens to short.
                this.accuracy = (byte)Integer.parseInt(row[this.nextColumn()]);
                this.damage = (short)Integer.parseInt(row[this.nextColumn()]);
                this.reach = (short)Integer.parseInt(row[this.nextColumn()]);
                this.description = row[this.nextColumn()];
                this.useInterval = (byte)Integer.parseInt(row[this.nextColumn()]);
                this.spriteIndex = (byte)Integer.parseInt(row[this.nextColumn()]);
                this.cooldown /= 2;
                break;
            }
            case 6: {
                // The id is the gold amount. It is kept in cooldown, which addToInventory passes
                // to addGold, and the name is the literal followed by that amount.
                this.cooldown = (short)id;
                this.name = "金钱" + this.cooldown;
                break;
            }
        }
        // Only type 4 rows fill maxHpBonus and maxMpBonus, and only type 1 rows fill
        // damageReductionBonus. Other types keep displayValue at 0.
        this.pickDisplayValue();
        if (this.sellValue == 0) {
            // A row with a sell value of 0 yields an item that is not for sale.
            this.notForSale = true;
        }
        this.animation = ResourceLoader.cloneAnimation(Item.goodsSprite);
        // Type 6 reads no row, so its spriteIndex stays 0 and it shows frame 0.
        this.animation.setFrame(this.spriteIndex);
    }

    /**
     * displayValue takes the first positive value among maxHpBonus, maxMpBonus,
     * damageReductionBonus, evasionBonus and critRateBonus. If none is positive, it keeps what it
     * held before.
     */
    public void pickDisplayValue() {
        final short[] array = { this.maxHpBonus, this.maxMpBonus, this.damageReductionBonus, this.evasionBonus, this.critRateBonus };
        for (int i = 0; i < array.length; ++i) {
            if (array[i] > 0) {
                this.displayValue = array[i];
                break;
            }
        }
    }

    /**
     * The table is read on the first call and reused until clearDbCache. The other three getters
     * work the same way.
     */
    public static Table getWeaponDb() {
        if (Item.weaponDb == null) {
            Item.weaponDb = ResourceLoader.loadTable("/gamedb/weapon.db");
        }
        return Item.weaponDb;
    }

    public static Table getSkillDb() {
        if (Item.skillDb == null) {
            Item.skillDb = ResourceLoader.loadTable("/gamedb/skill.db");
        }
        return Item.skillDb;
    }

    public static Table getPhysicDb() {
        if (Item.physicDb == null) {
            Item.physicDb = ResourceLoader.loadTable("/gamedb/physic.db");
        }
        return Item.physicDb;
    }

    public static Table getRecoveryDb() {
        if (Item.recoveryDb == null) {
            Item.recoveryDb = ResourceLoader.loadTable("/gamedb/recovery.db");
        }
        return Item.recoveryDb;
    }

    /**
     * After this call, the next call to each getter reads its table from the resource again.
     */
    public static void clearDbCache() {
        Item.weaponDb = null;
        Item.physicDb = null;
        Item.recoveryDb = null;
        Item.skillDb = null;
    }

    /**
     * hitPoints serves as a tick counter modulo useInterval and returns true on wrap-around. With
     * an interval of 7, a count of 6 wraps to 0 and returns true. useInterval must not be 0.
     */
    public boolean tick() {
        if (this.empty) {
            return false;
        }
        this.hitPoints = (short)((this.hitPoints + 1) % this.useInterval);
        return this.hitPoints == 0;
    }

    /**
     * Clamps bullet to 0..bulletMax. Reaching 0 or below sets empty; any bullets left clear it.
     */
    public void adjustBullet(final int amount) {
        // bullet is a short; the sum narrows back to short. Example: bulletMax 30, bullet 5,
        // amount -8 gives -3, which becomes 0 and sets empty.
        this.bullet += amount;
        if (this.bullet > this.bulletMax) {
            this.bullet = this.bulletMax;
            this.empty = false;
        }
        else if (this.bullet <= 0) {
            this.bullet = 0;
            this.empty = true;
        }
        else {
            this.empty = false;
        }
    }

    /**
     * Draws nothing when the item has no animation. A stack count above 1 is drawn 18 pixels right
     * and 7 up from the sprite.
     */
    public void paint(final int x, final int y) {
        if (this.animation != null) {
            this.animation.paint(x, y, 2000);
            if (this.count > 1) {
                RandomUtil.drawNumber(0, "" + this.count, x + 18, y - 7, 2000);
            }
        }
    }

    /**
     * The drop frame is type - 1, so a type 2 item shows frame 1.
     */
    public void initDrop() {
        this.frameWidth = 16;
        this.frameHeight = 8;
        this.dropSprite = ResourceLoader.loadAnimation("drop", "drop");
        this.dropSprite.setFrame(this.type - 1);
    }

    public void clearDrop() {
        this.dropSprite = null;
    }

    public void drawDrop() {
        if (this.dropSprite != null) {
            // Subtracting the camera view origin turns world coordinates into screen coordinates.
            this.dropSprite.paint(this.xPos - GameScene.camera.getViewX(), this.yPos - GameScene.camera.getViewY());
        }
    }

    /**
     * The given item is never placed. A new item is built from its type and id, so it has the
     * constructor's level and count, and one unit goes into the inventory.
     */
    public static boolean buyCopy(final Item item) {
        if (item == null) {
            return false;
        }
        final Item copy = new Item();
        copy.initFromDb(item.type, item.id);
        return addToInventory(copy, 1);
    }

    /**
     * Zero is rejected. A negative total is clamped to 0 and returns false, but the gold is still
     * spent. Example: gold 50 with amount -80 gives -30, then 0, and the call returns false.
     */
    public static boolean addGold(final int amount) {
        if (amount == 0) {
            System.out.println("添加金钱为0");
            return false;
        }
        Item.gold += amount;
        if (Item.gold < 0) {
            Item.gold = 0;
            System.out.println("金钱减少小于0");
            return false;
        }
        return true;
    }

    /**
     * Adds quantity units. Only type 2 stacks, up to maxStack per slot, merging into
     * slots with the same id in slot order. With maxStack 10, adding 5 to a stack of 7 fills it to
     * 10 and carries 2 to the next matching or empty slot. Returns false when slots run out; units
     * already placed stay.
     */
    public static boolean addToInventory(Item item, int quantity) {
        if (item == null || quantity <= 0) {
            return false;
        }
        // Gold items take no slot. Their amount, kept in cooldown, goes straight to the gold
        // total.
        if (item.type == 6) {
            return addGold(item.cooldown);
        }
        final Item[] array = Item.inventory[item.type];
        int i = 0;
        while (i < array.length) {
            if (array[i] == null) {
                // The first unit placed is the passed item object itself.
                array[i] = item;
                if (item.type == 2) {
                    if (quantity <= Item.maxStack) {
                        array[i].count = (byte)quantity;
                        return true;
                    }
                    quantity -= Item.maxStack;
                    array[i].count = Item.maxStack;
                }
                else if (--quantity == 0) {
                    return true;
                }
                // The units left go on as an item of their own.
                item = createItemFrom(item.type, item.id, 0);
            }
            else if (item.type == 2 && array[i].type == item.type && array[i].id == item.id) {
                if (array[i].count + quantity <= Item.maxStack) {
                    array[i].count += quantity;
                    return true;
                }
                quantity = array[i].count + quantity - Item.maxStack;
                array[i].count = Item.maxStack;
            }
            ++i;
        }
        return false;
    }

    /**
     * Returns the count before the call minus amount. A negative result is the shortfall. Example:
     * count 3 and amount 5 clears the slot and returns -2. An empty slot returns -amount and
     * changes nothing.
     */
    public static int consume(final int type, final int slot, final int amount) {
        final Item[] array = Item.inventory[type];
        int before = 0;
        if (array[slot] != null) {
            before = array[slot].count;
            array[slot].count -= amount;
            if (array[slot].count <= 0) {
                array[slot] = null;
            }
        }
        return before - amount;
    }

    /**
     * An id of 0 or below returns null, so id 0 never yields an item.
     */
    public static Item createItem(final int type, final int id) {
        if (id <= 0) {
            return null;
        }
        final Item item = new Item();
        item.initFromDb(type, id);
        return item;
    }

    /**
     * Builds an item the same way as createItem, without the id check.
     */
    public static Item createItemFrom(final int type, final int id, final int count) {
        final Item item = new Item();
        item.initFromDb(type, id);
        return item;
    }

    /**
     * Weapons show level, name, description, damage, suffix and, when displayValue is positive,
     * that value with altSuffix. Types 1 to 3 always append displayValue and suffix. Types 4 and
     * above show only name and description.
     */
    public String describe() {
        if (this.type == 0) {
            return this.level + "级" + this.name + ":" + this.description + this.damage + this.suffix + ((this.displayValue > 0) ? (this.displayValue + this.altSuffix) : "");
        }
        if (this.type < 4) {
            return this.level + "级" + this.name + ":" + this.description + this.displayValue + this.suffix;
        }
        return this.name + ":" + this.description;
    }

    /**
     * Takes count units from matching slots in order, and consume's negative result carries the
     * rest forward. Example: stacks of 4 then 10, removing 6: the first is cleared with -2 left,
     * so the second drops to 8 and the loop stops. If the stock is short, every matching slot is
     * cleared and nothing reports it.
     */
    public static void removeItems(final int type, final int id, int count) {
        final Item[] array = Item.inventory[type];
        for (int i = 0; i < array.length; ++i) {
            if (array[i] != null && array[i].type == type && array[i].id == id) {
                final int left = consume(type, i, count);
                if (left >= 0) {
                    return;
                }
                count = -left;
            }
        }
    }

    /**
     * Sums count over all slots of the type with this id, so the result is 0 when none are held.
     */
    public static int countItems(final int type, final int id) {
        int total = 0;
        final Item[] array = Item.inventory[type];
        for (int i = 0; i < array.length; ++i) {
            if (array[i] != null && array[i].type == type && array[i].id == id) {
                total += array[i].count;
            }
        }
        return total;
    }

    /**
     * The old equipped item is read before equip replaces it, then put where the new one came
     * from. An empty inventory slot unequips the slot, and the old item lands in the inventory.
     */
    public static void swapEquipped(final Monster monster, final int slot, final int index) {
        final Item item = Item.equippedItems[slot];
        equip(monster, slot, Item.inventory[slot][index]);
        Item.inventory[slot][index] = item;
    }

    /**
     * The old item's bonuses are subtracted before the new item's are added, so the monster never
     * carries both. Weapons, type 0, also set attack wait and range. It always returns true.
     */
    public static boolean equip(final Monster monster, final int slot, final Item item) {
        if (Item.equippedItems[slot] != null) {
            if (!Item.skipEffects) {
                monster.increaseMaxHp(-Item.equippedItems[slot].maxHpBonus);
                monster.increaseMaxMp(-Item.equippedItems[slot].maxMpBonus);
                monster.maxDamage -= Item.equippedItems[slot].damage;
                monster.magicPower -= Item.equippedItems[slot].minDamage;
                monster.damageReduction -= Item.equippedItems[slot].damageReductionBonus;
                monster.critRate -= Item.equippedItems[slot].critRateBonus;
                monster.evasion -= Item.equippedItems[slot].evasionBonus;
            }
            Item.equippedItems[slot].equipped = false;
        }
        Item.equippedItems[slot] = item;
        if (item != null) {
            item.equipped = true;
            if (!Item.skipEffects) {
                monster.increaseMaxHp(item.maxHpBonus);
                monster.increaseMaxMp(item.maxMpBonus);
                monster.maxDamage += item.damage;
                monster.magicPower += item.minDamage;
                monster.damageReduction += item.damageReductionBonus;
                monster.critRate += item.critRateBonus;
                monster.evasion += item.evasionBonus;
                if (item.type == 0) {
                    monster.attackWait = item.useInterval;
                    monster.setRange(item.reach, item.reach);
                }
            }
        }
        return true;
    }

    /**
     * Adds slotsMultiplier slots per row requested to every row, and items keep their positions.
     * Example: extraSlots 9 and rows 2 gives rows of 15.
     */
    public static void expandInventory(final int rows) {
        Item.extraSlots += (short)(Item.slotsMultiplier * rows);
        for (int i = 0; i < Item.inventory.length; ++i) {
            final Item[] array = Item.inventory[i];
            Item.inventory[i] = new Item[Item.extraSlots];
            System.arraycopy(array, 0, Item.inventory[i], 0, array.length);
        }
    }

    /**
     * Drops every item, equipped item and all gold. Rows become the previous extraSlots plus 9, so
     * 9 when extraSlots was 0.
     */
    public static void resetInventory() {
        Item.slotsPerType = (byte)(Item.slotsMultiplier * 3);
        Item.extraSlots += Item.slotsPerType;
        Item.inventory = new Item[Item.typeCount][Item.extraSlots];
        Item.equippedItems = new Item[Item.equipSlotCount];
        Item.gold = 0;
    }

    /**
     * True only when every slot of every row is taken. One free slot anywhere returns false.
     */
    public static boolean isFull() {
        for (int i = 0; i < Item.inventory.length; ++i) {
            if (!isGroupFull(i)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isGroupFull(final int group) {
        for (int i = 0; i < Item.inventory[group].length; ++i) {
            if (Item.inventory[group][i] == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fills each hole with the next item to its right, so the order is kept. Example: [A, null,
     * null, B] becomes [A, B, null, null] on the first hole.
     */
    public static void compact() {
        for (int i = 0; i < Item.inventory.length; ++i) {
            for (int j = 0; j < Item.inventory[i].length; ++j) {
                if (Item.inventory[i][j] == null) {
                    int next;
                    for (next = j + 1; next < Item.inventory[i].length; ++next) {
                        if (Item.inventory[i][next] != null) {
                            Item.inventory[i][j] = Item.inventory[i][next];
                            Item.inventory[i][next] = null;
                            break;
                        }
                    }
                    // Once the scan has reached the last slot, every slot after j is empty, so the
                    // row is finished.
                    if (next >= Item.inventory[i].length - 1) {
                        break;
                    }
                }
            }
        }
    }

    static {
        // Runs once, on the first use of the class, so the inventory exists before any static
        // inventory method is called.
        Item.goodsSprite = ResourceLoader.loadAnimation("/goods.sprite", "/goods.png");
        Item.defaultFrame = 9;
        // 3 times 3 gives 9 slots for each type row, one row per item type 0..5 (gold, 6, has none).
        Item.slotsPerType = (byte)(Item.slotsMultiplier * 3);
        Item.typeCount = 6;
        Item.equipSlotCount = 3;
        // Rows are sized slotsPerType + extraSlots, which is 9 with extraSlots at 0. extraSlots
        // itself is left unchanged.
        Item.inventory = new Item[Item.typeCount][Item.slotsPerType + Item.extraSlots];
        Item.equippedItems = new Item[Item.equipSlotCount];
    }
}
