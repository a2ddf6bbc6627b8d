/*
 * Reads the test resources /test.ini and /test.db and checks what ConfigReader.getInt and
 * RandomUtil's row and column lookups return, including a key's stored value over its default and
 * null for a row that is not found.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ConfigTableTest {

    @Test
    public void readsConfig() {
        ConfigReader c = new ConfigReader("/test.ini");
        assertEquals(0, c.getInt("isSay", 1));
        assertEquals(1, c.getInt("super", 0));
        assertEquals(7, c.getInt("test", 7));
    }

    @Test
    public void readsTable() {
        Table t = new Table("/test.db");
        assertEquals("a,b|c,d", RandomUtil.findRow(t, "2")[2]);
        assertNull(RandomUtil.findRow(t, "3"));
        assertEquals("sword", RandomUtil.column(t, 1)[0]);
        assertEquals(2, RandomUtil.column(t, 0).length);
    }
}
