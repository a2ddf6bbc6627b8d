package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;

public class ItemTest {

    @BeforeClass
    public static void device() {
        TestDevice.init();
    }

    @Test
    public void weaponFromTableRow() {
        Item item = Item.createItem(0, 5);
        assertEquals(5, item.boundsWidth);
        assertEquals("sword", item.name);
        assertEquals(30, item.attack);
        assertEquals(4, item.cooldown);
        assertEquals(12, item.damage);
        assertEquals(20, item.bullet);
        assertEquals(6, item.magazine);
        assertEquals("gun", item.spriteName);
        assertFalse(item.exhausted);
    }
}
