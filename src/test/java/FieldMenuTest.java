/*
 * Walks the map's field menu by key presses alone and asserts notice ids, gold, item counts and
 * hero values after each step. All tests share one new game and run in name order. openTab enters
 * a tab from the map and leave backs out to it. The gold, items and equipment each test leaves
 * behind are what the next test starts from, so skipping or reordering tests changes later
 * results.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.microemu.device.j2se.J2SEDisplayGraphics;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The field menu (left soft key on the map, window kind 39): its six tabs (kinds 26..31) with the
 * start kit of scene 54 (hero 2 in reserve, 500 gold, items, books, equipment).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldMenuTest {
    /**
     * Key codes as keyPressed receives them; MENU is the left soft key that opens the menu.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, MENU = -6, BACK = -7;

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.newGame();
    }

    static void keys(int... codes) throws Exception {
        for (int k : codes) {
            GameHarness.press(k);
        }
    }

    /** Opens the menu from the map, moves to the tab and enters it. */
    static Object openTab(int tab) throws Exception {
        keys(MENU);
        assertEquals(4, GameHarness.getInt("modeCode"));
        Object menu = GameHarness.get("GameCanvas", "dialog");
        assertEquals(39, GameHarness.intOf(menu, "kind"));
        // Each RIGHT moves one tab, and child 0 of the menu then holds that tab's content, of kind
        // 26 + tab (tab 3 gives 29).
        for (int i = 0; i < tab; i++) {
            keys(RIGHT);
        }
        Object content = ((Object[]) GameHarness.of(menu, "children"))[0];
        assertEquals(26 + tab, GameHarness.intOf(content, "kind"));
        // The content node is returned so tests can check which of its children a key made
        // visible.
        keys(FIRE);
        return content;
    }

    /** Backs out to the map. */
    static void leave() throws Exception {
        // Stops as soon as the map is reached; the assert fails if eight BACK presses are not
        // enough.
        for (int i = 0; i < 8 && GameHarness.getInt("modeCode") != 0; i++) {
            keys(BACK);
        }
        assertEquals(0, GameHarness.getInt("modeCode"));
    }

    static Object hero(int i) throws Exception {
        return ((Object[]) GameHarness.get("GameCanvas", "heroes"))[i];
    }

    static int[] values(int i) throws Exception {
        return (int[]) GameHarness.of(hero(i), "heroValues");
    }

    static int said() throws Exception {
        return GameHarness.getInt("noticeTextId");
    }

    static int gold() throws Exception {
        return GameHarness.getInt("gold");
    }

    static int[][] table(String name) throws Exception {
        return (int[][]) GameHarness.get("GameCanvas", name);
    }

    static boolean visible(Object node, int child) throws Exception {
        return ((Boolean) GameHarness.of(((Object[]) GameHarness.of(node, "children"))[child], "visible")).booleanValue();
    }

    @Test
    public void a_partyTakesHeroesInAndOutUpToThreeButKeepsTheLast() throws Exception {
        ((short[]) GameHarness.of(hero(1), "attrs"))[12] = 1;
        ((short[]) GameHarness.of(hero(3), "attrs"))[12] = 1;
        // With attrs[12] set on heroes 1 and 3, collecting again lists them for the party. The
        // test clears both flags and collects again at its end.
        GameHarness.call("GameCanvas", "collectSelections");
        openTab(0);
        keys(FIRE);
        // With one hero in the party, removing it is refused with 1991.
        assertEquals(1991, said());
        keys(FIRE, DOWN, FIRE, DOWN, FIRE);
        assertEquals(3, GameHarness.getInt("heroCount"));
        keys(DOWN, FIRE);
        // A fourth hero is refused with 1992, and hero 3's attrs[13] stays 0.
        assertEquals(1992, said());
        assertEquals(0, ((short[]) GameHarness.of(hero(3), "attrs"))[13]);
        keys(FIRE, UP, FIRE, UP, FIRE);
        assertEquals(1, GameHarness.getInt("heroCount"));
        leave();
        ((short[]) GameHarness.of(hero(1), "attrs"))[12] = 0;
        ((short[]) GameHarness.of(hero(3), "attrs"))[12] = 0;
        GameHarness.call("GameCanvas", "collectSelections");
    }

    @Test
    public void b_equipmentEquipsWhatTheHeroMayWearAndUnequips() throws Exception {
        // Equipping adds 3 to value 7 and takes one id-0 item out of pool 4 (2 to 1); unequipping
        // restores both.
        int attack = values(0)[7];
        openTab(1);
        keys(FIRE, FIRE, DOWN, FIRE);
        assertEquals(0, values(0)[14]);
        assertEquals(attack + 3, values(0)[7]);
        assertEquals(1, GameHarness.count(4, 0));
        keys(FIRE, FIRE, DOWN, DOWN, FIRE);
        // An item the hero may not wear is refused with 1916, and the equipped index stays 0.
        assertEquals(1916, said());
        assertEquals(0, values(0)[14]);
        keys(FIRE, FIRE, FIRE, FIRE);
        assertEquals(-1, values(0)[14]);
        assertEquals(attack, values(0)[7]);
        assertEquals(2, GameHarness.count(4, 0));
        leave();
    }

    @Test
    public void c_equipmentUpgradesTheEquippedItemForTheNextGradesPrice() throws Exception {
        Object tab = openTab(1);
        keys(FIRE, DOWN, FIRE);
        // With nothing equipped after the previous test, this entry answers 1917; the keys that
        // follow equip item 0 again.
        assertEquals(1917, said());
        keys(FIRE, FIRE, UP, FIRE, DOWN, FIRE);
        assertEquals(0, values(0)[14]);
        GameHarness.setGold(100);
        keys(FIRE, DOWN, FIRE, FIRE);
        // At 100 gold the upgrade is refused with 1937, and the next FIRE shows child 7 of the
        // tab, which BACK closes.
        assertEquals(1937, said());
        keys(FIRE);
        assertTrue(visible(tab, 7));
        keys(BACK);
        GameHarness.setGold(500);
        keys(FIRE, FIRE, FIRE);
        // At 500 gold it succeeds: 200 is spent (500 to 300), the equipped index moves from 0 to
        // 1, and a further try answers 1943.
        assertEquals(1963, said());
        assertEquals(300, gold());
        assertEquals(1, values(0)[14]);
        keys(FIRE, FIRE, FIRE);
        assertEquals(1943, said());
        leave();
    }

    @Test
    public void d1_itemListDrawsAtTheMarkerTheEntryConfirmUsesAndBackShowsTheFirstTab() throws Exception {
        Object listPanel = ((Object[]) GameHarness.of(openTab(2), "children"))[0];
        Object list = ((Object[]) GameHarness.of(listPanel, "children"))[0];
        keys(FIRE, DOWN);
        // Paints through a graphics subclass that keeps only strings drawn in pure red, the marker
        // row. The first of them must be the text of the item the list model points at, which is
        // the entry FIRE uses.
        final List<String> red = new ArrayList<String>();
        Graphics2D screen = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB).createGraphics();
        screen.setClip(0, 0, 240, 320);
        GameHarness.call(listPanel, "paint", new J2SEDisplayGraphics(screen, null) {
            public void drawString(String s, int x, int y, int anchor) {
                if ((getColor() & 0xFFFFFF) == 0xFF0000) {
                    red.add(s);
                }
            }
        });
        String[] texts = (String[]) GameHarness.get("GameCanvas", "stringTable");
        assertEquals(texts[GameHarness.intOf(GameHarness.of(list, "model"), "itemId")], red.get(0));
        keys(BACK, RIGHT, RIGHT, BACK);
        // After leaving and coming back, the model must again be the first node of pool 0.
        assertEquals(GameHarness.of(((Object[]) GameHarness.get("GameCanvas", "listHeads"))[0], "next"), GameHarness.of(list, "model"));
        leave();
    }

    @Test
    public void d_itemsRestoreTeachAndRefuse() throws Exception {
        // The hero starts 10 below value 4, and the first use of item 0 fills that. A second use
        // is refused with 1994 and leaves the count at 2.
        values(0)[3] = values(0)[4] - 10;
        openTab(2);
        keys(FIRE, FIRE, FIRE);
        assertEquals(values(0)[4], values(0)[3]);
        assertEquals(2, GameHarness.count(0, 0));
        keys(FIRE);
        assertEquals(1994, said());
        assertEquals(2, GameHarness.count(0, 0));
        // Setting flagTable2[1][4] makes the next item answer 2014; the flag is cleared at once.
        table("flagTable2")[1][4] = 1;
        keys(FIRE, BACK, DOWN, FIRE);
        assertEquals(2014, said());
        table("flagTable2")[1][4] = 0;
        keys(FIRE, BACK, RIGHT, FIRE, FIRE, FIRE);
        assertEquals(2000, said());
        assertEquals(1, GameHarness.count(1, 0));
        keys(FIRE, FIRE);
        assertEquals(2014, said());
        // Book index 1 at 1 brings 1919, and index 2 at 5 brings 1938. With index 2 back at 1 the
        // book teaches: pool 1 loses its id-1 entry and the hero has skill 0.
        int[] book = table("itemDefs")[0];
        book[1] = 1;
        keys(FIRE, DOWN, FIRE);
        assertEquals(1919, said());
        book[1] = 15;
        book[2] = 5;
        keys(FIRE, FIRE);
        assertEquals(1938, said());
        book[2] = 1;
        keys(FIRE, UP, BACK, DOWN, FIRE, FIRE);
        assertEquals(0, GameHarness.count(1, 1));
        assertEquals(Boolean.TRUE, GameHarness.call(hero(0), "hasSkill", Integer.valueOf(0)));
        keys(BACK, RIGHT, FIRE, FIRE);
        assertEquals(2014, said());
        leave();
    }

    @Test
    public void e_skillsRiseToTheNextLevelForGold() throws Exception {
        Object tab = openTab(3);
        // At 50 gold raising the skill is refused with 1937, and child 1 of the upgrade panel
        // shows.
        GameHarness.setGold(50);
        keys(FIRE, DOWN, FIRE, FIRE);
        assertEquals(1937, said());
        keys(FIRE);
        Object upgrade = ((Object[]) GameHarness.of(((Object[]) GameHarness.of(tab, "children"))[0], "children"))[1];
        assertTrue(visible(upgrade, 1));
        keys(BACK);
        GameHarness.setGold(500);
        // cityTable[1][19] at 5 brings 1938. Back at 1, the raise costs 100 (500 to 400) and gives
        // skill 1, after which it answers 1944.
        table("cityTable")[1][19] = 5;
        keys(FIRE);
        assertEquals(1938, said());
        table("cityTable")[1][19] = 1;
        keys(FIRE, FIRE);
        assertEquals(Boolean.TRUE, GameHarness.call(hero(0), "hasSkill", Integer.valueOf(1)));
        assertEquals(400, gold());
        keys(FIRE);
        assertEquals(1944, said());
        leave();
    }

    @Test
    public void f_forgeExchangesAnOwnedItemForItsNextGrade() throws Exception {
        Object tab = openTab(4);
        // With no gold the forge refuses with 1937. At 500 it spends 200 and leaves no id 0 and
        // two of id 1 in pool 4; a second try answers 1943.
        GameHarness.setGold(0);
        keys(FIRE, FIRE, FIRE);
        assertEquals(1937, said());
        keys(FIRE);
        assertTrue(visible(tab, 4));
        keys(BACK);
        GameHarness.setGold(500);
        keys(FIRE, FIRE, FIRE);
        assertEquals(1963, said());
        assertEquals(300, gold());
        assertEquals(0, GameHarness.count(4, 0));
        assertEquals(2, GameHarness.count(4, 1));
        keys(FIRE, FIRE, FIRE);
        assertEquals(1943, said());
        leave();
    }

    @Test
    public void g_systemSavesSoundHelpBackAndTitle() throws Exception {
        // LEFT from the first tab wraps to the last, the system tab of kind 31.
        keys(MENU, LEFT);
        Object tab = ((Object[]) GameHarness.of(GameHarness.get("GameCanvas", "dialog"), "children"))[0];
        assertEquals(31, GameHarness.intOf(tab, "kind"));
        keys(FIRE, FIRE);
        assertTrue(visible(tab, 0));
        int[] vars = GameHarness.vars();
        vars[17] = 0;
        // Re-entering entry 0 with vars[17] at 0 answers 2013 instead of showing child 0.
        keys(BACK, FIRE);
        assertEquals(2013, said());
        vars[17] = 1;
        keys(FIRE, DOWN, FIRE);
        assertTrue(visible(tab, 1));
        keys(BACK, DOWN, FIRE);
        assertTrue(visible(tab, 2));
        keys(BACK, DOWN, FIRE);
        // The fourth entry closes the menu straight to the map.
        assertEquals(0, GameHarness.getInt("modeCode"));
        keys(MENU, LEFT, FIRE, UP, FIRE);
        // UP from the first entry wraps to the last, whose panel, child 3, carries text 1965; FIRE
        // there ends at the title, state 7.
        assertEquals(1965, GameHarness.intOf(((Object[]) GameHarness.of(tab, "children"))[3], "textId"));
        keys(FIRE);
        GameHarness.waitState(7, 30000);
    }
}
