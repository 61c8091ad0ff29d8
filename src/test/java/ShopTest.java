/*
 * Drives the shopkeeper's window with key presses and checks gold and the counts returned by
 * GameHarness.count(list, id). The tests share one game in name order. The start kit is released
 * once, so a's counts begin at 0; later tests reset gold with setGold but keep what earlier ones
 * left. openShop talks from 192,96 and expects modeCode 4 with a kind 43 window; closeShop presses
 * BACK at most four times, then requires modeCode 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The shopkeeper (scene 0, actor 1), the chest (actor 2, kind 83) and the battle shop (key 0). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
    static final int DOWN = -2, RIGHT = -4, FIRE = -5, BACK = -7, KEY0 = 48;

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.newGame();
        GameHarness.call("GameCanvas", "releaseAllEffects");   // no start kit: the counts below start at 0
    }

    static int gold() throws Exception {
        return GameHarness.getInt("gold");
    }

    static int openChild(Object shop) throws Exception {
        return GameHarness.intOf(shop, "activeChild");
    }

    static Object openShop() throws Exception {
        GameHarness.talkFrom(192, 96);
        Object shop = GameHarness.get("GameCanvas", "dialog");
        assertEquals(4, GameHarness.getInt("modeCode"));
        assertEquals(43, GameHarness.intOf(shop, "kind"));
        return shop;
    }

    static void closeShop() throws Exception {
        for (int i = 0; i < 4 && GameHarness.getInt("modeCode") == 4; i++) {
            GameHarness.press(BACK);
        }
        assertEquals(0, GameHarness.getInt("modeCode"));
    }

    @Test
    public void a_buyingAndSellingChangeGoldAndCountsThatStayAfterTheShopCloses() throws Exception {
        GameHarness.setGold(100);
        Object shop = openShop();
        GameHarness.press(FIRE);
        GameHarness.press(DOWN);
        GameHarness.press(FIRE);
        // activeChild is the index of the open child window: 3 here, and -1 in test b, where 5
        // gold opens nothing.
        assertEquals(3, openChild(shop));
        GameHarness.press(DOWN);
        GameHarness.press(FIRE);
        // 100 - 60 = 40 paid for two of item 1, 20 each, since the count started at 0.
        assertEquals(60, gold());
        assertEquals(2, GameHarness.count(0, 1));
        GameHarness.press(BACK);
        GameHarness.press(RIGHT);
        GameHarness.press(FIRE);
        GameHarness.press(FIRE);
        for (int i = 0; i < 4; i++) {
            GameHarness.press(DOWN);
        }
        GameHarness.press(FIRE);
        // Selling both raises gold from 60 to 80, 10 each, and list 8's head then has no entry
        // after it.
        assertEquals(80, gold());
        assertEquals(0, GameHarness.count(0, 1));
        assertNull(GameHarness.of(((Object[]) GameHarness.get("GameCanvas", "listHeads"))[8], "next"));
        closeShop();
        assertEquals(80, gold());
    }

    @Test
    public void b_shortGoldAnUnsellableItemAndAnEmptyListChangeNothing() throws Exception {
        GameHarness.setGold(5);
        Object shop = openShop();
        GameHarness.press(RIGHT);
        GameHarness.press(FIRE);
        assertEquals(-1, openChild(shop));
        // After adjustItem(2, 1, 1) there is one of item 2 in list 0; the sale shows notice 1949,
        // and the count stays 1.
        GameHarness.call("GameCanvas", "adjustItem", Integer.valueOf(2), Integer.valueOf(1), Integer.valueOf(1));
        GameHarness.press(RIGHT);
        GameHarness.press(RIGHT);
        GameHarness.press(FIRE);
        GameHarness.press(FIRE);
        assertEquals(1949, GameHarness.getInt("noticeTextId"));
        GameHarness.press(FIRE);
        assertEquals(1, GameHarness.count(0, 2));
        GameHarness.press(RIGHT);
        GameHarness.press(FIRE);
        GameHarness.press(FIRE);
        GameHarness.press(FIRE);
        assertEquals(1937, GameHarness.getInt("noticeTextId"));
        assertEquals(5, gold());
        assertEquals(0, GameHarness.count(0, 0));
        GameHarness.press(FIRE);
        // The last FIRE opens a child of kind 55, the money window that PaymentTest drives.
        assertEquals(55, GameHarness.intOf(((Object[]) GameHarness.of(shop, "children"))[openChild(shop)], "kind"));
        closeShop();
        assertEquals(5, gold());
    }

    @Test
    public void c_theChestHandsItsItemsOverOnce() throws Exception {
        int potions = GameHarness.count(0, 0), herbs = GameHarness.count(0, 2), before = gold();
        GameHarness.talkFrom(24, 176);
        assertEquals(0, GameHarness.getInt("modeCode"));
        // The first talk to the chest returns to modeCode 0 at once and gives 100 gold, two of
        // item 0 and one of item 2. The second talk, whose messages take at most five FIRE
        // presses, gives no more gold.
        assertEquals(before + 100, gold());
        assertEquals(potions + 2, GameHarness.count(0, 0));
        assertEquals(herbs + 1, GameHarness.count(0, 2));
        GameHarness.talkFrom(24, 176);
        for (int i = 0; i < 5 && GameHarness.getInt("modeCode") == 1; i++) {
            GameHarness.press(FIRE);
        }
        assertEquals(before + 100, gold());
    }

    @Test
    public void d_keyZeroInBattleBuysIntoTheBagThatTheItemCommandUses() throws Exception {
        GameHarness.setGold(100);
        GameHarness.fightFrom(240, 176);
        // List 9 is the bag the item command uses; this count is the base for both checks below.
        int bag = GameHarness.count(9, 0);
        GameHarness.press(KEY0);
        Object shop = GameHarness.get("GameCanvas", "dialogPanel");
        assertEquals(43, GameHarness.intOf(shop, "kind"));
        GameHarness.press(FIRE);
        GameHarness.press(FIRE);
        GameHarness.press(DOWN);
        GameHarness.press(FIRE);
        // Two of item 0 cost 100 - 80 = 20 here.
        assertEquals(80, gold());
        assertEquals(bag + 2, GameHarness.count(9, 0));
        GameHarness.press(BACK);
        GameHarness.press(BACK);
        assertEquals(true, GameHarness.heroOnRing());
        ((int[]) GameHarness.of(GameHarness.get("GameCanvas", "activeSprite"), "heroValues"))[3] = 5;
        GameHarness.ringCommand(4);
        GameHarness.press(FIRE);
        GameHarness.press(FIRE);
        assertEquals(bag + 1, GameHarness.count(9, 0));
    }
}
