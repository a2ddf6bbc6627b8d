package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.TestGame.DOWN;
import static unnamed.TestGame.FIRE;
import static unnamed.TestGame.LEFT_SOFT;
import static unnamed.TestGame.RIGHT;
import static unnamed.TestGame.RIGHT_SOFT;

import org.junit.Test;

/** The note panel as the user drives it with the keys: the shopkeeper's buy and sell, equipping, the system menu. */
public class NotePanelTest {

    @Test(timeout = 60000)
    public void buyThenSellBackChangesTheGold() {
        TestGame.start();
        assertEquals(300, Item.gold); // menu.s gives 300 for the try-out
        ResourceLoader.loadScript("/npc/shop.s").start("main"); // as talking to the shopkeeper does
        TestGame.frames(1);
        assertEquals(12, NoteScreen.screenState);
        TestGame.press(FIRE, 1); // into the weapons grid: 手枪 first
        TestGame.press(FIRE, 1); // 购买 / 取消
        TestGame.press(FIRE, 1); // 购买
        assertEquals(250, Item.gold);
        assertEquals(1, Item.inventory[0][0].id);
        TestGame.press(RIGHT_SOFT, 1);
        TestGame.press(RIGHT_SOFT, 2); // closed: the script goes on to the sell screen
        assertEquals(13, NoteScreen.screenState);
        TestGame.press(FIRE, 1);
        TestGame.press(FIRE, 1); // 出售 / 取消
        TestGame.press(FIRE, 1); // 出售
        assertEquals(275, Item.gold);
        assertNull(Item.inventory[0][0]);
    }

    @Test(timeout = 60000)
    public void equippingARifleRaisesTheAttack() {
        TestGame.start();
        Monster p = GameScene.player;
        int attack = p.maxDamage; // with the pistol (damage 6) of the new game
        Item.addToInventory(Item.createItem(0, 2), 1); // 步枪, damage 12
        TestGame.press(LEFT_SOFT, 1); // game menu, equipment tab
        TestGame.press(FIRE, 1); // 装备 / 取消 for the weapon slot
        TestGame.press(FIRE, 1); // the row of weapons
        TestGame.press(FIRE, 1); // the first: 步枪
        assertEquals(2, Item.equippedItems[0].id);
        assertEquals(attack + 6, p.maxDamage);
        assertEquals(1, Item.inventory[0][0].id);
    }

    @Test(timeout = 60000)
    public void theSystemMenuSavesSetsTheVolumeAndLeavesAndContinueLoads() {
        TestRms.init();
        GameScene map = TestGame.start();
        GameScene.choiceTexts[1] = ""; // the caption an earlier test left: slot 2 is empty
        GameScene.player.setPosition(120, 150);
        MainCanvas.musicVolume = 50;
        TestGame.press(RIGHT_SOFT, 1); // 存档 读档 音乐设置 帮助 返回主菜单
        TestGame.press(FIRE, 1); // 存档: the three slots
        TestGame.press(DOWN, 1);
        TestGame.press(FIRE, 1); // slot 2: 存档 / 取消
        TestGame.press(FIRE, 2); // 存档成功
        TestGame.press(FIRE, 1);
        TestGame.press(RIGHT_SOFT, 1); // back to the list
        TestGame.press(DOWN, 1);
        TestGame.press(DOWN, 1);
        TestGame.press(FIRE, 1); // 音乐设置
        TestGame.press(RIGHT, 1);
        assertEquals(60, MainCanvas.musicVolume);
        TestGame.press(RIGHT_SOFT, 1);
        TestGame.press(DOWN, 1);
        TestGame.press(DOWN, 1);
        TestGame.press(FIRE, 1); // 是否返回主菜单？
        TestGame.press(FIRE, 2);
        assertFalse("map left for the menu", MainCanvas.hasScene(map));
        assertFalse(MainCanvas.hasScene(MainCanvas.noteScene));
        GameScene.player.setPosition(40, 40);
        TestGame.press(DOWN, 1);
        TestGame.press(FIRE, 2); // 继续游戏: the three slots
        TestGame.press(DOWN, 1);
        TestGame.press(FIRE, 1); // slot 2: 读档 / 取消
        TestGame.press(FIRE, 1);
        TestGame.load();
        assertTrue(MainCanvas.hasScene(map));
        assertEquals(120, GameScene.player.xPos);
        assertEquals(150, GameScene.player.yPos);
    }
}
