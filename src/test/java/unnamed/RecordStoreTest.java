package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

public class RecordStoreTest {

    @Test
    public void writesAndReadsBack() throws Exception {
        // javax.microedition.rms asks MicroEmulator for its store manager: give it an in-memory one.
        final MemoryRecordStoreManager manager = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] a) {
                        return m.getName().equals("getRecordStoreManager") ? manager : null;
                    }
                }));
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
