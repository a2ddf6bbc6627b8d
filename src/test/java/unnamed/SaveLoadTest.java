/*
 * Saves a game to a slot, to the checkpoint and to note12, changes the live state, and then checks
 * that loading brings back what was saved. Each test starts with fresh record storage from TestRms
 * and a new game.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Save slots (record12n, captions in rms12), the checkpoint ("event") and note12. */
public class SaveLoadTest {

    GameScene map;
    Monster p;

    @Before
    public void newGame() {
        TestRms.init();
        map = TestGame.start();
        p = GameScene.player;
    }

    @Test(timeout = 60000)
    public void aSavedSlotComesBackAsSaved() {
        Item.addToInventory(Item.createItem(1, 2), 1);
        GameScene.setQuickKey(1, 1, 0); // the grenades on key 3
        GameScene.setLabel(5, 77);
        p.setPosition(120, 150);
        int attack = p.maxDamage;
        // Slot 1 is saved, then inventory, label, position and attack are changed, so every later
        // assertion has to come from the slot.
        GameScene.saveRecord(1);
        Item.resetInventory();
        GameScene.setLabel(5, 0);
        p.setPosition(40, 40);
        p.maxDamage = 1;
        GameScene.choiceTexts[1] = "";
        GameScene.loadSaveSlots(); // the continue screen's captions
        // loadSaveSlots fills the caption of slot 1 from the stored record.
        assertTrue(GameScene.choiceTexts[1].length() > 0);

        assertTrue(map.loadRecord(1));
        TestGame.load();
        assertEquals(120, p.xPos);
        assertEquals(150, p.yPos);
        assertEquals(attack, p.maxDamage);
        assertEquals(300, Item.gold);
        assertEquals(1, Item.equippedItems[0].id);
        assertEquals(2, Item.inventory[1][0].id);
        assertEquals(3, Item.inventory[2][0].count);
        assertEquals(Item.inventory[2][0], GameScene.quickKeyItems[1]);
        // Row 0 is back at 9 slots.
        assertEquals(9, Item.inventory[0].length);
        assertEquals(77, GameScene.getLabel(5));
    }

    @Test(timeout = 60000)
    public void theCheckpointPutsThePlayerBackAndKeepsTheItems() {
        p.setPosition(72, 112);
        map.saveGame(); // saveEvent
        p.setPosition(150, 200);
        p.hp = 1;
        map.startNewGame(); // loadEvent, as death does while the checkpoint is set
        TestGame.load();
        assertEquals(72, p.xPos);
        assertEquals(112, p.yPos);
        // hp comes back full from 1, while the gold and grenades are kept.
        assertEquals(p.maxHp, p.hp);
        assertEquals(300, Item.gold);
        assertEquals(3, Item.inventory[2][0].count);
    }

    @Test
    public void note12KeepsMultipliersAndUnlocks() {
        Item.skillType = 2;
        GameScene.canFly = true;
        // The extra row of three plus note12 carried into the next new game gives row 0 12 slots,
        // 9 + 3, while initGame still empties the grenade slot.
        Item.expandInventory(1); // a bought row of three slots
        NoteScreen.saveGame();
        Item.skillType = 1;
        GameScene.canFly = false;
        NoteScreen.loadGame();
        assertEquals(2, Item.skillType);
        assertTrue(GameScene.canFly);
        TestGame.canvas.initGame(); // the next new game
        assertEquals(12, Item.inventory[0].length);
        assertNull(Item.inventory[2][0]);
        // The two statics are set back for the tests that follow.
        Item.skillType = 1;
        GameScene.canFly = false;
    }
}
