package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.TestGame.DOWN;
import static unnamed.TestGame.FIRE;
import static unnamed.TestGame.LEFT;
import static unnamed.TestGame.LEFT_SOFT;
import static unnamed.TestGame.RIGHT_SOFT;
import static unnamed.TestGame.UP;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.io.Connection;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.Before;
import org.junit.Test;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

/** The note store (SMS billing, /gamess/sms.s): buying flight, note 2. */
public class SmsStoreTest {

    @Before
    public void openStore() {
        TestRms.init();
        TestGame.start();
        MainCanvas.noteScene.clearState(); // what an earlier visit to the store left
        GameScene.canFly = false;
        GameScene.player.setPosition(11 * 16 + 8, 5 * 16 + 10); // below the messenger (/npc/note.s)
        TestGame.press(UP, 2);
        TestGame.press(FIRE, 2); // his greeting; then the store
        assertTrue(MainCanvas.hasScene(MainCanvas.noteScene));
    }

    /** Closed with the right soft key, the store gives the map back: the player walks. */
    private void closeAndWalk() {
        TestGame.readTexts(); // the result
        TestGame.press(RIGHT_SOFT, 2); // from the note's text to its actions
        TestGame.press(RIGHT_SOFT, 2); // back to the list
        TestGame.press(RIGHT_SOFT, 2); // closed
        TestGame.frames(2);
        assertFalse(MainCanvas.hasScene(MainCanvas.noteScene));
        int x = GameScene.player.xPos;
        TestGame.press(LEFT, 3);
        assertTrue("walks", GameScene.player.xPos < x);
    }

    /** Chooses 飞行 in the list, shows its text and sends; then the script gets the result. */
    private void buyFlight() throws Exception {
        assertEquals(6, NoteScreen.menuEntries.size());
        TestGame.press(DOWN, 1);
        TestGame.press(FIRE, 1);
        assertEquals(2, NoteScreen.noteState);
        TestGame.press(LEFT_SOFT, 1);
        TestGame.press(LEFT_SOFT, 1);
        for (int i = 0; i < 100 && NoteScreen.sendThread != null; i++) {
            Thread.sleep(20);
            TestGame.frames(1);
        }
        TestGame.frames(1);
    }

    @Test
    public void unpaidGrantsNothing() throws Exception {
        buyFlight();
        assertEquals(0, MainCanvas.noteScene.sendResult);
        assertEquals("发送失败，购买未成功。", MainCanvas.textQueue.lastElement());
        assertFalse(GameScene.canFly);
        assertFalse(new RecordStore().open("note12", 1));
        closeAndWalk();
    }

    @Test
    public void paidStandInGrantsAndSaves() throws Exception {
        final String[] sent = new String[2];
        // A sending connection that stands in for the phone's, for "sms:" only, in this test only.
        ConnectorAdapter paid = new ConnectorAdapter() {
            public Connection open(String name, int mode, boolean timeouts) {
                return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class[] {MessageConnection.class, TextMessage.class}, new InvocationHandler() {
                            public Object invoke(Object p, Method m, Object[] a) {
                                if (m.getName().equals("newMessage")) {
                                    return p;
                                } else if (m.getName().equals("setAddress")) {
                                    sent[0] = (String) a[0];
                                } else if (m.getName().equals("setPayloadText")) {
                                    sent[1] = (String) a[0];
                                }
                                return null;
                            }
                        });
            }
        };
        ImplFactory.registerGCF("sms", paid);
        try {
            buyFlight();
        } finally {
            ImplFactory.unregistedGCF("sms", paid);
        }
        assertEquals("sms://10660000", sent[0]);
        assertEquals("FX", sent[1]);
        assertEquals("购买成功！", MainCanvas.textQueue.lastElement());
        assertTrue(GameScene.canFly);
        GameScene.canFly = false;
        NoteScreen.loadGame(); // read back from note12
        assertTrue(GameScene.canFly);
    }
}
