package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import basic.BeginMidlet;

/**
 * A new game as the user starts it (menu.s "new": /map/m1), run frame by frame on an offscreen
 * image. Shared by the tests that need a running map.
 */
class TestGame {

    // MicroEmulator key codes (/config.ini); digits, * and # send their characters
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static MainCanvas canvas;
    static Image screen;
    static Graphics g;

    /** Starts a new game and returns once the map is shown. */
    static GameScene start() {
        TestDevice.init();
        BeginMidlet.paused = false;
        MainCanvas.textActive = false; // texts an earlier test left up
        MainCanvas.textQueue.removeAllElements();
        canvas = new MainCanvas();
        MainMenu.startScript = "/gamess/menu.s";
        canvas.showMenu();
        ResourceLoader.loadScript("/gamess/menu.s").start("new");
        screen = Image.createImage(240, 320);
        g = screen.getGraphics();
        load();
        return MainCanvas.mapScene;
    }

    /** Runs the loading screen (from the next tick) until the map shows. */
    static void load() {
        frames(1);
        for (int i = 0; i < 100 && MainCanvas.mapScene.entityState != 1; i++) {
            frames(1);
        }
    }

    /** n game ticks, each updated and painted. */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            canvas.update();
            canvas.paint(g);
        }
    }

    /** The user reads through the texts shown. */
    static void readTexts() {
        while (MainCanvas.textActive) {
            MainCanvas.nextText();
        }
    }

    /** A living enemy with this tag (addEnemy; 0 = placed by the map) and enemy.db id. */
    static Monster enemy(int tag, int id) {
        for (int i = 0; i < GameScene.enemyList.size(); i++) {
            Monster m = (Monster) GameScene.enemyList.elementAt(i);
            if (m.tag == tag && m.id == id && m.hp > 0) {
                return m;
            }
        }
        return null;
    }

    static void kill(Monster m) {
        m.changeHp(-m.hp);
        m.setState(4);
    }

    /**
     * Walks up from the start (tile y 6 x 6) into the opening's tile three tiles above it and
     * waits while a scene holds the controls; true if the opening played.
     */
    static boolean openingPlays() {
        GameScene.player.setPosition(6 * 16 + 8, 7 * 16);
        press(UP, 10);
        boolean played = GameScene.gameState == 0;
        for (int i = 0; i < 600 && GameScene.gameState == 0; i++) {
            frames(1);
        }
        return played;
    }

    /** Holds a key for n ticks. */
    static void press(int key, int n) {
        canvas.keyPressed(key);
        frames(n);
        canvas.keyReleased(key);
    }
}
