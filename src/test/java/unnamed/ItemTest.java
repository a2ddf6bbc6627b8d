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
}
