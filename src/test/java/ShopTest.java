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

    static void setGold(int g) throws Exception {
        GameHarness.set("GameCanvas", "gold", Integer.valueOf(g));
    }

    /** Count of item id in inventory list pool (0 items, 9 battle bag), 0 when absent. */
    static int count(int pool, int id) throws Exception {
        Object e = GameHarness.of(((Object[]) GameHarness.get("GameCanvas", "cellPool"))[pool], "next");
        for (; e != null; e = GameHarness.of(e, "next")) {
            if (GameHarness.intOf(e, "itemId") == id) {
                return GameHarness.intOf(e, "count");
            }
        }
        return 0;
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
        setGold(100);
        Object shop = openShop();
        GameHarness.press(FIRE);
        GameHarness.press(DOWN);
        GameHarness.press(FIRE);
        assertEquals(3, openChild(shop));
        GameHarness.press(DOWN);
        GameHarness.press(FIRE);
        assertEquals(60, gold());
        assertEquals(2, count(0, 1));
        GameHarness.press(BACK);
        GameHarness.press(RIGHT);
        GameHarness.press(FIRE);
        GameHarness.press(FIRE);
        for (int i = 0; i < 4; i++) {
            GameHarness.press(DOWN);
        }
        GameHarness.press(FIRE);
        assertEquals(80, gold());
        assertEquals(0, count(0, 1));
        assertNull(GameHarness.of(((Object[]) GameHarness.get("GameCanvas", "cellPool"))[8], "next"));
        closeShop();
        assertEquals(80, gold());
    }

    @Test
    public void b_shortGoldAnUnsellableItemAndAnEmptyListChangeNothing() throws Exception {
        setGold(5);
        Object shop = openShop();
        GameHarness.press(RIGHT);
        GameHarness.press(FIRE);
        assertEquals(-1, openChild(shop));
        GameHarness.call("GameCanvas", "adjustItem", Integer.valueOf(2), Integer.valueOf(1), Integer.valueOf(1));
        GameHarness.press(RIGHT);
        GameHarness.press(RIGHT);
        GameHarness.press(FIRE);
        GameHarness.press(FIRE);
        assertEquals(1949, GameHarness.getInt("nextScreenId"));
        GameHarness.press(FIRE);
        assertEquals(1, count(0, 2));
        GameHarness.press(RIGHT);
        GameHarness.press(FIRE);
        GameHarness.press(FIRE);
        GameHarness.press(FIRE);
        assertEquals(1937, GameHarness.getInt("nextScreenId"));
        assertEquals(5, gold());
        assertEquals(0, count(0, 0));
        GameHarness.press(FIRE);
        assertEquals(55, GameHarness.intOf(((Object[]) GameHarness.of(shop, "children"))[openChild(shop)], "kind"));
        closeShop();
        assertEquals(5, gold());
    }

    @Test
    public void c_theChestHandsItsItemsOverOnce() throws Exception {
        int potions = count(0, 0), herbs = count(0, 2), before = gold();
        GameHarness.talkFrom(24, 176);
        assertEquals(0, GameHarness.getInt("modeCode"));
        assertEquals(before + 100, gold());
        assertEquals(potions + 2, count(0, 0));
        assertEquals(herbs + 1, count(0, 2));
        GameHarness.talkFrom(24, 176);
        for (int i = 0; i < 5 && GameHarness.getInt("modeCode") == 1; i++) {
            GameHarness.press(FIRE);
        }
        assertEquals(before + 100, gold());
    }

    @Test
    public void d_keyZeroInBattleBuysIntoTheBagThatTheItemCommandUses() throws Exception {
        setGold(100);
        GameHarness.fightFrom(240, 176);
        int bag = count(9, 0);
        GameHarness.press(KEY0);
        Object shop = GameHarness.get("GameCanvas", "dialogPanel");
        assertEquals(43, GameHarness.intOf(shop, "kind"));
        GameHarness.press(FIRE);
        GameHarness.press(FIRE);
        GameHarness.press(DOWN);
        GameHarness.press(FIRE);
        assertEquals(80, gold());
        assertEquals(bag + 2, count(9, 0));
        GameHarness.press(BACK);
        GameHarness.press(BACK);
        assertEquals(true, GameHarness.heroOnRing());
        ((int[]) GameHarness.of(GameHarness.get("GameCanvas", "activeSprite"), "heroValues"))[3] = 5;
        GameHarness.ringCommand(4);
        GameHarness.press(FIRE);
        GameHarness.press(FIRE);
        assertEquals(bag + 1, count(9, 0));
    }
}
