package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class AnimationTest {

    @BeforeClass
    public static void device() {
        TestDevice.init();
    }

    // Frame after each tick, "!" on the tick isFinished is true.
    private static String run(Animation a, int ticks) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < ticks; i++) {
            a.update();
            s.append(a.getFrame()).append(a.isFinished() ? "!" : "");
        }
        return s.toString();
    }

    @Test
    public void stepsThroughActionToItsEndAndLoops() {
        Animation a = ResourceLoader.loadSprite("anim", "anim");
        Animation b = ResourceLoader.loadSprite("anim", "anim");
        assertEquals(2, a.getActionCount());
        a.setAction(1);
        assertEquals(0, b.getAction());
        assertEquals(-8, a.getCollisionBox(0)[1]);
        // delay 2, three frames: finished on the 6th tick, back at frame 0
        assertEquals("011220!0112", run(a, 10));
        // the charge loop of Monster: replays from startFrame
        a.startFrame = 1;
        assertEquals("21!", run(a, 2));
    }
}
