package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.TestGame.UP;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The story tools of the scripts (/cut.s, one label each) on a new game, and the opening scene. */
public class CutsceneTest implements ScriptHandler {

    private int done; // cut.done calls: the script went on after the tool before it
    private int viewX, viewY, bars; // as they were at the last cut.done

    public void runScript(ScriptReader r, String cmd) {
        done++;
        viewX = GameScene.camera.getViewX();
        viewY = GameScene.camera.getViewY();
        bars = GameScene.blackScreenTimer;
    }

    @Before
    public void newGame() {
        TestGame.start();
        SceneManager.getInstance().register(this, "cut");
    }

    private void play(String label) {
        new ScriptReader("/cut.s").start(label);
    }

    /** Frames until cut.done was called n times (at most max). */
    private void until(int n, int max) {
        for (int i = 0; i < max && done < n; i++) {
            TestGame.frames(1);
        }
        assertEquals(n, done);
    }

    @Test(timeout = 60000)
    public void subtitlesHoldTheScriptUntilKey0OrTheirEnd() {
        play("sub");
        TestGame.frames(3);
        assertEquals(0, done);
        TestGame.press('0', 1); // skips
        TestGame.frames(1);
        assertEquals(1, done);
        TestGame.press('0', 2); // this one may not be skipped
        assertEquals(1, done);
        until(2, 80);
    }

    @Test(timeout = 60000)
    public void toEffectWaitsForTheTransition() {
        play("effect");
        TestGame.frames(4);
        assertEquals(0, done);
        assertFalse(EffectScene.done);
        until(1, 10);
        until(2, 10);
        assertTrue(EffectScene.hidden);
    }

    @Test(timeout = 60000)
    public void letterboxClosesAndOpensWhileTheScriptWaits() {
        play("box");
        TestGame.frames(5);
        assertEquals(0, done);
        until(1, 10);
        assertTrue(bars >= 30);
        until(2, 15);
        assertEquals(0, bars);
        assertFalse(GameScene.blackScreenOn);
    }

    @Test(timeout = 60000)
    public void shakeMovesTheMapAndLeavesItAtRest() {
        play("shake");
        boolean moved = false;
        for (int i = 0; i < 5; i++) {
            TestGame.frames(1);
            moved |= GameScene.camera.originY != 0;
        }
        assertTrue(moved);
        TestGame.frames(60); // two more shakes, 13 frames apart
        assertEquals(0, GameScene.camera.originX);
        assertEquals(0, GameScene.camera.originY);
    }

    @Test(timeout = 60000)
    public void aFadeOutAndBackInEndsAlsoWhenItsStepDoesNotDivide255() {
        Image opaque = Image.createImage(4, 4);
        MainCanvas.clearTint();
        for (int in = 0; in < 2; in++) {
            int calls = 0;
            while (calls < 100 && MainCanvas.fadeImage(TestGame.g, opaque, 0, 0, 8, in == 1)) {
                calls++;
            }
            assertEquals(32, calls); // 31 steps of 8, then the last 7
        }
        MainCanvas.clearTint();
    }

    @Test(timeout = 60000)
    public void colouredAndPlainTextsQueueAndEachIsShownInItsTurn() {
        MainCanvas.pushColorText("一", 0, 0);
        MainCanvas.pushText("二", 0, 0);
        MainCanvas.pushColorText("三", 0, 0);
        MainCanvas.pushText("四", 0, 0);
        for (int i = 0; i < 4; i++) {
            TestGame.frames(1);
            MainCanvas.nextText();
        }
        assertFalse(MainCanvas.textActive);
    }

    @Test(timeout = 60000)
    public void cameraGoesToTheNpcAndBackBeforeTheScriptGoesOn() {
        play("camera");
        TestGame.frames(3);
        assertEquals(0, done);
        until(1, 100);
        assertEquals(240, viewX); // arrived (at the map's right and bottom edges)
        assertEquals(64, viewY);
        until(2, 100);
        assertEquals(0, viewX);
    }

    @Test(timeout = 60000)
    public void setNowCameraHoldsTheViewUntilSetOldCamera() {
        play("hold");
        until(1, 100);
        assertEquals(240, viewX); // held at the npc while the view is asked back to the player
        assertEquals(64, viewY);
        until(2, 100);
        assertEquals(240, viewX); // the map's own limits again: the npc at its right edge
    }

    @Test(timeout = 60000)
    public void playerRouteWalksAndThenReleasesTheScript() {
        play("route");
        TestGame.frames(2);
        assertEquals(0, done);
        until(1, 30);
        assertEquals(72, GameScene.player.xPos);
        assertTrue(GameScene.autoMove);
    }

    @Test(timeout = 60000)
    public void openingSceneFromItsTriggerHandsControlBack() {
        assertTrue("the scene holds the controls", TestGame.openingPlays());
        assertEquals(1, GameScene.gameState);
        assertTrue(GameScene.autoMove);
        assertNotNull("the old man came", GameScene.findByType(91, GameScene.npcList));
        TestGame.press(UP, 10); // the trigger is gone: the player walks on up
        assertTrue(GameScene.player.yPos < 64);
    }
}
