/*
 * Writes one value of each supported type to a store called save on the TestRms storage and reads
 * them back in the same order; opening with mode 1 fails before the store exists and again after
 * removeStore, and mode 6 opens it for writing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RecordStoreTest {

    @Test
    public void writesAndReadsBack() throws Exception {
        TestRms.init();
        assertFalse(new RecordStore().open("save", 1));
        RecordStore w = new RecordStore();
        w.open("save", 6);
        w.writeInt(-5);
        w.writeShort(300);
        w.writeByte(7);
        w.writeBoolean(true);
        w.writeString("地图");
        w.writeLong(1L << 40);
        w.close();
        RecordStore r = new RecordStore();
        assertTrue(r.open("save", 1));
        assertEquals(-5, r.readInt());
        assertEquals(300, r.readShort());
        assertEquals(7, r.readByte());
        assertTrue(r.readBoolean());
        assertEquals("地图", r.readString());
        assertEquals(1L << 40, r.readLong());
        r.close();
        RecordStore.removeStore("save");
        assertFalse(new RecordStore().open("save", 1));
    }
}
