package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.Vector;

import org.junit.Test;
import org.microemu.device.DeviceFactory;

import basic.BeginMidlet;

/** Starts the MIDlet headless under MicroEmulator and follows begin.s to the main menu. */
public class StartTest {

    private static Field field(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Vector stack() throws Exception {
        return MainCanvas.getInstance() == null ? null : (Vector) field(MainCanvas.class, "sceneStack").get(null);
    }

    @Test(timeout = 60000)
    public void reachesTheMainMenu() throws Exception {
        System.setProperty("java.awt.headless", "true");
        // The emulator sets up its own device only when none is set yet (TestDevice may have).
        field(DeviceFactory.class, "device").set(null, null);
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "basic.BeginMidlet"});
        boolean menu = false;
        for (int i = 0; i < 200 && !menu; i++) {
            Thread.sleep(100);
            Vector stack = stack();
            menu = stack != null && stack.size() > 0 && stack.elementAt(0) instanceof MainMenu;
            if (stack != null && !menu && i % 5 == 0) {
                // Answers the music prompt with OK, held over a few frames.
                MainCanvas.getInstance().keyPressed(-5);
                Thread.sleep(200);
                MainCanvas.getInstance().keyReleased(-5);
            }
        }
        assertTrue("main menu on top of the scene stack", menu);
        // menu.s's init ran on the menu: its seven entries.
        assertEquals(7, ((MainMenu) stack().elementAt(0)).itemCount);
        BeginMidlet.exit();
        Thread game = (Thread) field(MainCanvas.class, "gameThread").get(null);
        game.join(5000);
        assertFalse("game thread ended", game.isAlive());
        // The emulator's own timers would keep the JVM alive.
        Object input = DeviceFactory.getDevice().getInputMethod();
        ((Timer) field(input.getClass(), "keyReleasedDelayTimer").get(input)).cancel();
        org.microemu.app.Common.dispose();
    }
}
