package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The note panel as the user drives it with the keys: the shopkeeper's buy and sell, equipping. */
public class NotePanelTest {

    static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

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
        assertEquals(1, Item.inventory[0][0].boundsWidth);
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
        int attack = p.minX; // with the pistol (damage 6) of the new game
        Item.addToInventory(Item.createItem(0, 2), 1); // 步枪, damage 12
        TestGame.press(LEFT_SOFT, 1); // game menu, equipment tab
        TestGame.press(FIRE, 1); // 装备 / 取消 for the weapon slot
        TestGame.press(FIRE, 1); // the row of weapons
        TestGame.press(FIRE, 1); // the first: 步枪
        assertEquals(2, Item.equippedItems[0].boundsWidth);
        assertEquals(attack + 6, p.minX);
        assertEquals(1, Item.inventory[0][0].boundsWidth);
    }
}
