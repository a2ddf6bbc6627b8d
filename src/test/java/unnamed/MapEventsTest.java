/*
 * Walks a new game's first map through its scripted events with key presses and frame ticks, and
 * reads the results from static state: the elder's talk and choice, a key prompt, the sign, the
 * door to the second map and back, and the chest. talk and toTheHouseAndBack each begin or replay
 * a fixed path that several tests share, and queued checks textQueue for a piece of the expected
 * line.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.TestGame.DOWN;
import static unnamed.TestGame.FIRE;
import static unnamed.TestGame.LEFT;
import static unnamed.TestGame.RIGHT;
import static unnamed.TestGame.UP;

import org.junit.Test;

/** On /map/m1 of a new game: the elder's talk, the key prompts, the sign, the door to /map/m2, the chest. */
public class MapEventsTest {

    /**
     * Matches a substring of any queued line, unlike Vector.contains, which needs the whole
     * string.
     */
    private static boolean queued(String text) {
        for (int i = 0; i < MainCanvas.textQueue.size(); i++) {
            if (((String) MainCanvas.textQueue.elementAt(i)).indexOf(text) != -1) {
                return true;
            }
        }
        return false;
    }

    /** Walks left into the elder, reads his first words and picks a choice. */
    private static RouteSprite talk(int choice) {
        // Each call starts a new game; eight LEFT presses bring the player into the elder, whose
        // id is 1.
        TestGame.start();
        TestGame.press(LEFT, 8);
        RouteSprite elder = GameScene.activeNpc;
        assertNotNull("talking", elder);
        assertEquals(1, elder.id);
        assertTrue("talk box", SelectScene.isOpen);
        TestGame.press(FIRE, 2);
        assertTrue("choice list", SelectScene.isOpen);
        // Choice 0 is the first entry; choice 1 is one DOWN below it.
        if (choice == 1) {
            TestGame.press(DOWN, 1);
        }
        TestGame.press(FIRE, 2);
        // selectResult must equal the index picked.
        assertEquals(choice, MainCanvas.selectResult);
        return elder;
    }

    @Test(timeout = 60000)
    public void theElderTalksAndHisNextLineFollowsTheChoice() throws Exception {
        RouteSprite elder = talk(1);
        assertNotNull("\"!\" over him", elder.cue);
        assertTrue(queued("不耽误"));
        assertFalse(queued("活动活动"));
        Thread.sleep(500); // the hint turns with OK after 500 ms
        TestGame.press(FIRE, 2);
        assertNull("controls back", GameScene.activeNpc);
        assertEquals(1, GameScene.gameState);
        assertNull("\"!\" gone", elder.cue);
        // After the talk, the key prompt bubble is shown.
        assertTrue("key bubble at the chest", GameScene.keyPromptActive);
    }

    @Test(timeout = 60000)
    public void aKeyPromptWaitsForItsKeys() {
        talk(0);
        // The prompt lists three keys and holds the script; after RIGHT and UP the follow-up text
        // is still not queued, and only once DOWN is pressed too is lastPanel cleared and the text
        // queued.
        TestGame.press(FIRE, 2);
        assertEquals("up, down, right", 3, GameScene.dialogChoices.size());
        assertNotNull("script held", GameScene.lastPanel);
        TestGame.press(RIGHT, 1);
        TestGame.press(UP, 1);
        TestGame.frames(2);
        assertFalse(queued("很好"));
        TestGame.press(DOWN, 1);
        TestGame.frames(2);
        assertNull(GameScene.lastPanel);
        assertTrue(queued("很好"));
    }

    @Test(timeout = 60000)
    public void walkingIntoTheSignShowsItsText() {
        TestGame.start();
        // Ten DOWN presses from the start position reach the sign.
        TestGame.press(DOWN, 10);
        assertTrue(queued("路牌"));
    }

    private static void shown(GameScene map) {
        // Right after a map change the scene must be in entityState 0; TestGame.load then runs it
        // until it is shown.
        assertEquals("loading", 0, map.entityState);
        TestGame.load();
    }

    /** From the west end of the path through the door into /map/m2, and down out of its door. */
    private static void toTheHouseAndBack(GameScene map) {
        // The west end of the path; three LEFT presses reach the door.
        GameScene.player.setPosition(40, 128);
        TestGame.press(LEFT, 3);
        shown(map);
        assertEquals("/map/m2.ini", GameScene.saveName);
        assertEquals("空屋", GameScene.defaultMapName);
        // Column 8's centre, 8·16 + 8 = 136, and row 18's top, 18·16 = 288.
        assertEquals(8 * 16 + 8, GameScene.player.xPos);
        assertEquals(18 * 16, GameScene.player.yPos);
        assertEquals(0, GameScene.npcList.size());
        // Six DOWN presses lead out of the second map's door.
        TestGame.press(DOWN, 6);
        shown(map);
        assertEquals("/map/m1.ini", GameScene.saveName);
    }

    @Test(timeout = 60000)
    public void theDoorLeadsToTheSecondMapAndBack() {
        GameScene map = TestGame.start();
        toTheHouseAndBack(map);
        // Back on the first map at 5·16 + 8 = 88 and 8·16 = 128.
        assertEquals(5 * 16 + 8, GameScene.player.xPos);
        assertEquals(8 * 16, GameScene.player.yPos);
        assertNotNull("the elder is back", GameScene.findByType(1, GameScene.npcList));
        assertNotNull("the shopkeeper", GameScene.findByType(90, GameScene.npcList));
        assertNotNull("the messenger", GameScene.findByType(92, GameScene.npcList));
        int[] keys = {DOWN, UP, RIGHT, LEFT};
        // One short walk each way: entityState staying at 1 shows that standing on the arrival
        // spot does not trigger another map change.
        for (int i = 0; i < keys.length; i++) {
            int x = GameScene.player.xPos, y = GameScene.player.yPos;
            TestGame.press(keys[i], 2);
            assertEquals("no reload", 1, map.entityState);
            assertTrue("walks", x != GameScene.player.xPos || y != GameScene.player.yPos);
        }
    }

    @Test(timeout = 60000)
    public void backFromTheHouseWhatIsStillToComeComesBackOnce() {
        GameScene map = TestGame.start();
        toTheHouseAndBack(map);
        // The reviving wolf carries dropBonus 1.
        assertEquals("the wolf that comes back", 1, TestGame.enemy(2, 1).dropBonus);
        assertTrue("the opening", TestGame.openingPlays());
        TestGame.kill(TestGame.enemy(1, 1));
        TestGame.kill(TestGame.enemy(1, 1));
        for (int i = 0; i < 100 && !queued("狼王出现了"); i++) {
            TestGame.frames(1);
        }
        TestGame.readTexts();
        TestGame.frames(2);
        assertNotNull("the wolf king", TestGame.enemy(9, 9));
        assertTrue("his countdown", GameScene.countdownActive);
        // A second round trip after the king's fight: the reviving wolf is back, the killed tag-1
        // wolves are not, no second king comes within 10 frames, and the opening does not play
        // again.
        toTheHouseAndBack(map);
        assertNotNull(TestGame.enemy(2, 1));
        assertNull("the wolves are not back", TestGame.enemy(1, 1));
        TestGame.frames(10);
        assertNull("no second king", TestGame.enemy(9, 9));
        assertFalse("no second opening", TestGame.openingPlays());
        assertTrue("walked past its tile", GameScene.player.yPos < 64);
    }

    /** Gold picked up since the start plus gold lying on the ground (money items keep the amount in cooldown). */
    private static int gold(int start) {
        // Gold gained since start, plus the cooldown field of every item still on the ground; for
        // example, 100 picked up and 150 lying gives 250.
        int n = Item.gold - start;
        for (int i = 0; i < GameScene.effectList.size(); i++) {
            n += ((Item) GameScene.effectList.elementAt(i)).cooldown;
        }
        return n;
    }

    @Test(timeout = 60000)
    public void theChestOpensOnceAndDropsItsGold() {
        TestGame.start();
        // Just below the chest; three UP presses open it.
        GameScene.player.setPosition(56, 176);
        int start = Item.gold;
        TestGame.press(UP, 3);
        // Box label 1 is set, and the chest sprite shows action 1.
        assertEquals("opened", 1, GameScene.getBoxLabel(1));
        assertEquals(1, GameScene.boxBuilding.animation.getAction());
        assertTrue("loot on the ground", GameScene.effectList.size() > 0);
        assertEquals("250 gold, some already picked up", 250, gold(start));
        // Six more UP presses at the open chest add no gold.
        TestGame.press(UP, 6);
        assertEquals("no more loot", 250, gold(start));
        assertEquals("still open", 1, GameScene.boxBuilding.animation.getAction());
    }
}
