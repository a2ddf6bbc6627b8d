/*
 * Checks Item objects built from table rows, the bullet count and empty flag, and how
 * addToInventory splits units into slots and when isFull reports a full bag; only TestDevice is
 * set up, with no game started.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class ItemTest {

    @BeforeClass
    public static void device() {
        TestDevice.init();
    }

    @Test
    public void weaponFromTableRow() {
        // Kind 0 and id 2; every asserted field comes from that row.
        Item item = Item.createItem(0, 2);
        assertEquals(2, item.id);
        assertEquals("步枪", item.name);
        assertEquals(1, item.shopTier);
        assertEquals(150, item.cooldown);
        assertEquals(12, item.damage);
        assertEquals(40, item.bullet);
        assertEquals(40, item.magazine);
        assertEquals("gun", item.spriteName);
        assertFalse(item.notForSale);
    }

    @Test
    public void anEmptyWeaponReloadedToItsMaximumFiresAgain() {
        Item pistol = Item.createItem(0, 1);
        // Firing off exactly the current bullets sets empty, and adding the magazine back clears
        // it again.
        pistol.adjustBullet(-pistol.bullet);
        assertTrue(pistol.empty);
        pistol.adjustBullet(pistol.magazine); // 30 back into the 30 it holds
        assertEquals(30, pistol.bullet);
        assertFalse(pistol.empty);
    }

    @Test
    public void unitsBeyondASlotTakeSlotsOfTheirOwnAndTheBagIsFullWhenEveryRowIs() {
        // The shared inventory is kept aside and an empty 6 × 9 one put in for this test; the kept
        // one is put back at the end.
        Item[][] bag = Item.inventory;
        Item.inventory = new Item[6][9];
        // 15 grenades with 10 to a slot: 10 in slot 0 and 5 in slot 1.
        Item.addToInventory(Item.createItem(2, 1), 15); // grenades: a stack of 10 and one of 5
        assertEquals(10, Item.inventory[2][0].count);
        assertEquals(5, Item.inventory[2][1].count);
        // Nine pistols fill all nine slots of row 0 as separate objects.
        assertTrue(Item.addToInventory(Item.createItem(0, 1), 9)); // nine pistols
        assertNotSame(Item.inventory[0][0], Item.inventory[0][8]);
        assertFalse("only the weapons row is full", Item.isFull());
        for (int i = 1; i < 6; i++) {
            // Every slot of rows 1 to 5 gets the same item; only then does isFull report true.
            Arrays.fill(Item.inventory[i], Item.inventory[0][0]);
        }
        assertTrue(Item.isFull());
        Item.inventory = bag;
    }
}
