package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ItemTest {

    @BeforeClass
    public static void device() {
        TestDevice.init();
    }

    @Test
    public void weaponFromTableRow() {
        Item item = Item.createItem(0, 2);
        assertEquals(2, item.boundsWidth);
        assertEquals("步枪", item.name);
        assertEquals(1, item.attack);
        assertEquals(150, item.cooldown);
        assertEquals(12, item.damage);
        assertEquals(40, item.bullet);
        assertEquals(40, item.magazine);
        assertEquals("gun", item.spriteName);
        assertFalse(item.exhausted);
    }

    @Test
    public void anEmptyWeaponReloadedToItsMaximumFiresAgain() {
        Item pistol = Item.createItem(0, 1);
        pistol.adjustBullet(-pistol.bullet);
        assertTrue(pistol.empty);
        pistol.adjustBullet(pistol.magazine); // 30 back into the 30 it holds
        assertEquals(30, pistol.bullet);
        assertFalse(pistol.empty);
    }
}
