/*
 * Fights on a new game's first map, driven only by TestGame's key presses and frame ticks, then
 * checks the resulting state: an enemy closing in, shooting, a kill's experience, loot and
 * respawn, thrown and scripted skills, the wolf king's timed fight, death, and the turret and
 * flight keys. The tests read and set static state of GameScene, Item, Monster and MainCanvas
 * directly, and each begins from TestGame.start() in newGame. Values a test sets by hand, such as
 * Monster.multiplier or GameScene.canFly, are not put back in this class.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.TestGame.FIRE;
import static unnamed.TestGame.RIGHT_SOFT;
import static unnamed.TestGame.UP;
import static unnamed.TestGame.enemy;
import static unnamed.TestGame.kill;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** Fighting on the new game's map /map/m1 (menu.s "new"), one test a job. */
public class FightTest {

    /**
     * The scene start() returns, kept for the calls that need the map instance itself: new
     * SkillProjectile and MainCanvas.hasScene.
     */
    GameScene map;
    /**
     * Taken after start(), so it is the new game's player; after deathEndsInTheMainMenu sets
     * GameScene.player to null, p still holds the old object.
     */
    Monster p;

    @Before
    public void newGame() {
        map = TestGame.start();
        p = GameScene.player;
    }

    /** Runs up to n ticks until v holds s. */
    private static boolean shows(Vector v, String s, int n) {
        // The check comes before each tick, so a string already present costs no frame at all;
        // with n = 0 the method only reports contains.
        for (int i = 0; i < n && !v.contains(s); i++) {
            TestGame.frames(1);
        }
        // Checked once more after the loop, so a match that appears on the n-th tick still counts.
        return v.contains(s);
    }

    @Test(timeout = 60000)
    public void anEnemyComesAndHurtsThePlayer() {
        Monster wolf = enemy(0, 1);
        assertNotNull("placed by the map", wolf);
        assertNotNull("placed by menu.s", enemy(1, 1));
        // Sixty pixels to the wolf's left at its height, so the wolf has to close that gap within
        // the 60 frames for both the movement and the hurt checks to pass.
        p.setPosition(wolf.xPos - 60, wolf.yPos);
        TestGame.frames(60);
        assertTrue("it came", wolf.xPos < 152);
        assertTrue("hurt", p.hp < p.maxHp);
        assertTrue("knocked back", p.yPos != 240);
    }

    @Test(timeout = 60000)
    public void okShootsTheNearestEnemy() {
        Monster wolf = enemy(0, 1);
        p.setPosition(wolf.xPos, wolf.yPos - 60);
        p.direction = 1;
        // 30 in the hit check is the same full hp the revived wolf is asserted to have at the end
        // of the kill test.
        TestGame.press(FIRE, 10);
        assertTrue("hit", wolf.hp < 30);
        assertNotNull("damage shown", wolf.floatingTexts);
        assertTrue("ammo spent", Item.equippedItems[0].bullet < Item.equippedItems[0].bulletMax);
    }

    @Test(timeout = 60000)
    public void aKillGivesExperienceAndLootAndTheLevel() {
        Monster.multiplier = 3; // map.setMultiple 3: gold and the drop always fall
        Monster wolf = enemy(0, 1);
        p.setPosition(wolf.xPos, wolf.yPos - 60);
        p.direction = 1;
        // Held, not tapped, so shooting goes on for as many as 80 ticks until the experience
        // message shows; it is let go only after that.
        TestGame.canvas.keyPressed(FIRE);
        assertTrue(shows(GameScene.messages, "获得经验:150", 80));
        TestGame.canvas.keyReleased(FIRE);
        assertEquals(2, p.level);
        // With the multiplier at 3 both drops fall, so the ground holds exactly two items.
        assertEquals(2, GameScene.effectList.size());
        String seen = "";
        // Each round stands the player on the first item and taps UP; the loop ends only when
        // every pickup has taken its item out of effectList.
        while (GameScene.effectList.size() > 0) {
            Item it = (Item) GameScene.effectList.elementAt(0);
            p.setPosition(it.xPos, it.yPos);
            TestGame.press(UP, 1);
            // Appended every round so that a pickup message counts even if it is gone by the end
            // of the loop.
            seen += GameScene.messages;
        }
        // The 300 a new game starts with plus the 100 picked up.
        assertEquals(300 + 100, Item.gold);
        assertTrue(seen, seen.indexOf("获得:金钱100") >= 0);
        assertEquals(1, Item.countItems(4, 1));
        // the wolf tagged 2 comes back (setRevivalEnemy) once its place is out of sight
        Monster back = enemy(2, 1);
        // After a kill and 30 frames the wolf sits in state 3; moving the player to (60, 340)
        // takes its place out of view, and respawnDelay plus 20 frames of slack bring it back in
        // state 0 at 30 hp.
        kill(back);
        TestGame.frames(30);
        assertEquals(3, back.state);
        p.setPosition(60, 340);
        TestGame.frames(Monster.respawnDelay + 20);
        assertEquals(0, back.state);
        assertEquals(30, back.hp);
    }

    @Test(timeout = 60000)
    public void aThrowableOnKey3FliesAndPlaySkillPlays() {
        Item grenades = Item.inventory[2][0];
        assertEquals(3, grenades.count);
        // The grenades go on the quick key that '3' then uses.
        GameScene.setQuickKey(1, 1, 0);
        // useInterval plus two frames pass first, so the press is not refused by the item's
        // interval.
        TestGame.frames(grenades.useInterval + 2);
        TestGame.press('3', 1);
        assertNotNull("thrown", GameScene.activeSkill);
        assertEquals(2, grenades.count);
        TestGame.frames(20);
        assertTrue("blast shown", GameScene.activeSkill.effect.visible);
        TestGame.frames(30);
        // A skill started from a script rather than a key: the player must switch to action state
        // 3 right away, and its first projectile must be flying eight frames later.
        ResourceLoader.loadScript("/playskill.s").start("skill");
        SkillProjectile fire = GameScene.activeSkill;
        assertEquals("火球", fire.name);
        assertEquals("cast", 3, p.actionState);
        TestGame.frames(8);
        assertTrue("flying", fire.active && fire.projectiles[0].animation.visible);
        // A second start() checks that a new game empties the quick key set above.
        TestGame.start();
        assertNull("a new game starts with empty quick keys", GameScene.quickKeyItems[1]);
    }

    @Test(timeout = 60000)
    public void aGrenadeThrownSidewaysIsBackAtItsHeightAfterItsDistance() {
        GameScene.setQuickKey(1, 1, 0);
        TestGame.frames(Item.inventory[2][0].useInterval + 2);
        p.direction = 3;
        // The launch point, 15 right of and 24 above the player.
        int x = p.xPos + 15, y = p.yPos - 24; // where it leaves his hand
        TestGame.press('3', 1);
        SkillProjectile bomb = GameScene.activeSkill;
        double end = x + 60; // its throw distance (skill.db)
        // The arc is y = curveA·x² + curveB·x + curveC in map x; evaluated at the throw distance,
        // 60 past the launch x, it must give back the launch height y within half a pixel, so the
        // grenade lands level with where it left the hand.
        assertEquals(y, bomb.curveA * end * end + bomb.curveB * end + bomb.curveC, 0.5);
    }

    @Test(timeout = 60000)
    public void skillStrikesStartAroundThePlayerWhereverTheCameraIs() {
        // At x 400 the view is clamped to the map's right edge, which is why viewX is asserted to
        // be 240.
        p.setPosition(400, 40);
        p.direction = 0; // up: no enemy above him
        TestGame.frames(20);
        int viewX = GameScene.camera.getViewX();
        assertEquals("the camera at the map's right edge", 240, viewX);
        SkillProjectile s = new SkillProjectile(map, p);
        s.applyParams(10, "num=3"); // a strike on each enemy ahead, the rest ahead of him
        s.fire(10, -1);
        // With num=3 and no enemy above, all three strikes start at the player's own x 400 and at
        // y 10, which is 30 above his y of 40.
        for (int i = 0; i < 3; i++) {
            assertEquals(400, s.projectiles[i].xPos);
            assertEquals(10, s.projectiles[i].yPos);
        }
        s.applyParams(15, "num=4,d=1"); // in columns from the screen's top and bottom edges
        s.fire(15, -1);
        // Each column's x must exceed viewX 240, so positions are offset by the view and not taken
        // from screen x 0.
        for (int i = 0; i < 4; i++) {
            assertTrue("counted from the view", s.projectiles[i].xPos > viewX);
        }
    }

    /** Both tag-1 wolves down: fight0 of menu.s brings the wolf king and his countdown. */
    private static Monster kingComes() {
        // enemy(1, 1) returns a different wolf each time because the first one is already dead.
        kill(enemy(1, 1));
        kill(enemy(1, 1));
        assertTrue(shows(MainCanvas.textQueue, "狼王出现了！/n限时90秒打败它。", 100));
        // The text is read away and two frames run before the countdown flag is checked.
        TestGame.readTexts();
        TestGame.frames(2);
        assertTrue("countdown", GameScene.countdownActive);
        return enemy(9, 9);
    }

    @Test(timeout = 60000)
    public void theWolfKingShotDeadRunsFight1AndStopsTheSeenCountdown() {
        Monster king = kingComes();
        assertNotNull("fight0 brought the boss", king);
        int digits = 0; // white pixels of the countdown's digits, top right over the minimap
        int[] px = new int[25 * 21];
        // Copies the 25 × 21 block at (215, 5) of the screen into px with a scan length of 25; the
        // mask below drops alpha, so only pure white RGB counts.
        TestGame.screen.getRGB(px, 0, 25, 215, 5, 25, 21);
        for (int i = 0; i < px.length; i++) {
            digits += (px[i] & 0xffffff) == 0xffffff ? 1 : 0;
        }
        assertTrue("countdown seen", digits > 0);
        TestGame.canvas.keyPressed(FIRE);
        // Up to 600 ticks with FIRE held; every third tick puts the player 60 above the king and
        // refills his hp, so the king cannot walk out of aim and the player cannot die first.
        for (int t = 0; t < 600 && !MainCanvas.textQueue.contains("狼王被打败了！"); t++) {
            if (t % 3 == 0) { // the player keeps aiming at him from above, and drinks when hurt
                p.setPosition(king.xPos, king.yPos - 60);
                p.direction = 1;
                p.hp = p.maxHp;
            }
            TestGame.frames(1);
        }
        TestGame.canvas.keyReleased(FIRE);
        assertTrue("shot dead", king.hp <= 0);
        assertTrue("fight1", MainCanvas.textQueue.contains("狼王被打败了！"));
        assertFalse("countdown gone", GameScene.countdownActive);
    }

    @Test(timeout = 60000)
    public void theWolfKingRunsAwayWhenTheTimeIsUp() {
        Monster king = kingComes();
        // Jumps the counter to countdownLength × 12, so the time is up within two ticks instead of
        // after the full wait.
        GameScene.countdownTicks = (short) (GameScene.countdownLength * 12);
        assertTrue("/npc/end.s", shows(MainCanvas.textQueue, "时间到！狼王逃走了。", 2));
        // The king must still be in the list while the message shows; he is gone only once the
        // text has been read.
        assertTrue("shown before he goes", GameScene.enemyList.contains(king));
        TestGame.readTexts();
        TestGame.frames(2);
        assertFalse("gone", GameScene.enemyList.contains(king));
        ResourceLoader.loadScript("/playskill.s").start("boss"); // a script still asks for him
    }

    @Test(timeout = 60000)
    public void deathEndsInTheMainMenu() {
        // changeHp(-hp) brings hp to exactly 0 before state 4 is set; 20 frames later the player
        // is in state 1 and the note scene is open.
        p.changeHp(-p.hp);
        p.setState(4);
        TestGame.frames(20);
        assertEquals(1, p.state);
        assertTrue("SMS revive offered", MainCanvas.hasScene(MainCanvas.noteScene));
        // Two RIGHT_SOFT presses, then up to 40 ticks for the failure text.
        TestGame.press(RIGHT_SOFT, 2);
        TestGame.press(RIGHT_SOFT, 2);
        assertTrue(shows(MainCanvas.textQueue, "游戏失败", 40));
        TestGame.readTexts();
        TestGame.frames(2);
        assertFalse("map left", MainCanvas.hasScene(map));
        assertNull("game ended (exitGame), menu shown", GameScene.player);
    }

    @Test(timeout = 60000)
    public void key0BoardsTheTurretAndHashFlies() {
        // Stands on the turret's spot; two frames pass before key 0 is pressed.
        p.setPosition(168, 196);
        TestGame.frames(2);
        TestGame.press('0', 2);
        // The test reads isSfxOn as the aboard flag: boarding swaps the equipped weapon to id 4
        // and leaving swaps it back to 1.
        assertTrue("aboard", GameScene.isSfxOn);
        assertEquals(4, Item.equippedItems[0].id);
        TestGame.press('0', 2);
        assertFalse(GameScene.isSfxOn);
        assertEquals(1, Item.equippedItems[0].id);
        TestGame.press('#', 2);
        // While canFly is false, # opens the note every time, also after RIGHT_SOFT and five
        // frames have closed it once.
        assertTrue("flight not bought: its note opens", MainCanvas.hasScene(MainCanvas.noteScene));
        TestGame.press(RIGHT_SOFT, 2);
        TestGame.frames(5);
        assertFalse(MainCanvas.hasScene(MainCanvas.noteScene));
        TestGame.press('#', 2);
        assertTrue("and again after the close", MainCanvas.hasScene(MainCanvas.noteScene));
        TestGame.press(RIGHT_SOFT, 2);
        TestGame.frames(5);
        GameScene.canFly = true; // bought, as the store's paid test does
        TestGame.press('#', 2);
        // Once flight is allowed, # toggles paused on the player: set for flying, cleared for
        // landing.
        assertTrue("flying", p.paused);
        TestGame.press('#', 2);
        assertFalse("landed", p.paused);
    }
}
