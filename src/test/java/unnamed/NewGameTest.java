package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import basic.BeginMidlet;

/** Runs the menu script's new-game branch and walks the player on /map/m1 frame by frame. */
public class NewGameTest {

    @Test(timeout = 60000)
    public void newGameLoadsTheMapAndThePlayerWalksToTheWall() {
        TestDevice.init();
        BeginMidlet.paused = false;
        MainCanvas c = new MainCanvas();
        MainMenu.startScript = "/gamess/menu.s";
        c.showMenu();
        ResourceLoader.loadScript("/gamess/menu.s").start("new");
        Graphics g = Image.createImage(240, 320).getGraphics();
        GameScene map = MainCanvas.mapScene;
        assertEquals("loading screen", 0, map.entityState);
        for (int i = 0; i < 100 && map.entityState != 1; i++) {
            c.update();
            c.paint(g);
        }
        assertEquals("map shown", 1, map.entityState);
        assertTrue(MainCanvas.hasScene(map));
        assertEquals("player controls on", 1, GameScene.gameState);
        Monster p = GameScene.player;
        assertEquals(104, p.xPos);
        assertEquals(112, p.yPos);

        c.keyPressed(-4); // right
        for (int i = 0; i < 5; i++) {
            c.update();
            c.paint(g);
        }
        assertEquals(134, p.xPos);
        assertTrue("view follows", GameScene.camera.getViewX() > 0);
        for (int i = 0; i < 30; i++) {
            c.update();
            c.paint(g);
        }
        // The wall in column 12 starts at x 192; the body is 25 wide.
        assertEquals(180, p.xPos);
        assertEquals(112, p.yPos);
        c.keyReleased(-4);
    }
}
