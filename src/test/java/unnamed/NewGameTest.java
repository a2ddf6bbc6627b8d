package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.TestGame.RIGHT;

import org.junit.Test;

/** Runs the menu script's new-game branch and walks the player on /map/m1 frame by frame. */
public class NewGameTest {

    @Test(timeout = 60000)
    public void newGameLoadsTheMapAndThePlayerWalksToTheWall() {
        GameScene map = TestGame.start();
        MainCanvas c = TestGame.canvas;
        assertEquals("map shown", 1, map.entityState);
        assertTrue(MainCanvas.hasScene(map));
        assertEquals("player controls on", 1, GameScene.gameState);
        Monster p = GameScene.player;
        assertEquals(104, p.xPos);
        assertEquals(112, p.yPos);

        c.keyPressed(RIGHT);
        TestGame.frames(5);
        assertEquals(134, p.xPos);
        assertTrue("view follows", GameScene.camera.getViewX() > 0);
        TestGame.frames(30);
        // The wall in column 12 starts at x 192; the body is 25 wide.
        assertEquals(180, p.xPos);
        assertEquals(112, p.yPos);
        c.keyReleased(RIGHT);
    }
}
