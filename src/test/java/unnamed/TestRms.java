/*
 * Installs a proxy MicroEmulator in MIDletBridge whose only non-null answer is a new
 * MemoryRecordStoreManager, so record stores live in memory. Each call replaces the manager with
 * an empty one.
 */
package unnamed;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

/** An in-memory record store for tests: javax.microedition.rms asks MicroEmulator for its manager. */
class TestRms {

    static void init() {
        final MemoryRecordStoreManager manager = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(TestRms.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] a) {
                        // Every other emulator method returns null.
                        return m.getName().equals("getRecordStoreManager") ? manager : null;
                    }
                }));
    }
}
