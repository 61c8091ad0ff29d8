/*
 * Drives the map store's windows with simulated key presses from a new game. It finds the window
 * that holds the keys by following activeChild links down from the canvas's dialog. Tests run in
 * name order on one shared game, so each must close the dialog for the next one. The second test
 * depends on the first having put list 11's entries back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The paid store on the map: the catalogue (kind 46) of the entries scene 0 adds, an entry's window (kind 47). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoreTest {
    static final int UP = -1, DOWN = -2, FIRE = -5, RSK = -7;

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.newGame();
    }

    /** The window that takes the keys: the dialog, or its active child. */
    static Object active() throws Exception {
        Object n = GameHarness.get("GameCanvas", "dialog");
        // A negative activeChild marks the deepest open window, and the loop stops there. With no
        // dialog open it returns null.
        while (n != null && GameHarness.intOf(n, "activeChild") >= 0) {
            n = ((Object[]) GameHarness.of(n, "children"))[GameHarness.intOf(n, "activeChild")];
        }
        return n;
    }

    static int kind() throws Exception {
        return GameHarness.intOf(active(), "kind");
    }

    static int entry() throws Exception {
        return GameHarness.intOf(GameHarness.of(active(), "model"), "itemId");
    }

    @Test
    public void a_theRightSoftKeyOpensTheCatalogueACategoryAndAnEntry() throws Exception {
        // List head 11 holds the store's entries. Unlinking them shows that with no entries the
        // right soft key opens nothing. Relinking them restores the store for the rest of the test
        // and for b.
        Object head = ((Object[]) GameHarness.get("GameCanvas", "listHeads"))[11];
        Object entries = GameHarness.of(head, "next");
        GameHarness.setOf(head, "next", null);
        GameHarness.press(RSK);
        assertNull(GameHarness.get("GameCanvas", "dialog"));
        GameHarness.setOf(head, "next", entries);
        GameHarness.press(RSK);
        assertEquals(46, kind());
        // The top catalogue has maxIndex 4. DOWN lands on entry 2, UP returns, and FIRE opens a
        // category with maxIndex 2.
        assertEquals(4, GameHarness.intOf(active(), "maxIndex"));
        GameHarness.press(DOWN);
        assertEquals(2, entry());
        GameHarness.press(UP);
        GameHarness.press(FIRE);
        assertEquals(46, kind());
        assertEquals(2, GameHarness.intOf(active(), "maxIndex"));
        GameHarness.press(FIRE);
        assertEquals(47, kind());
        assertEquals(1, entry());
        // gameState stays 0 while an entry window is open, so just viewing an entry leaves the
        // game state alone.
        assertEquals(0, GameHarness.getInt("gameState"));
        GameHarness.press(RSK);
        assertEquals(46, kind());
        assertEquals(1, entry());
        // Two more right soft key presses close the category and then the catalogue, leaving
        // modeCode 0.
        GameHarness.press(RSK);
        GameHarness.press(RSK);
        assertNull(GameHarness.get("GameCanvas", "dialog"));
        assertEquals(0, GameHarness.getInt("modeCode"));
    }

    @Test
    public void b_anEntryPastItsLimitSaysSoAndDoesNotOpen() throws Exception {
        Object head = ((Object[]) GameHarness.get("GameCanvas", "listHeads"))[11];
        // find(2) returns entry 2's node. Setting its count to 2 puts it past its limit, so FIRE
        // on it shows a notice window (kind 8) with text 2073 instead of the entry window.
        GameHarness.setOf(GameHarness.call(head, "find", Integer.valueOf(2)), "count", Integer.valueOf(2));
        GameHarness.press(RSK);
        GameHarness.press(DOWN);
        GameHarness.press(FIRE);
        assertEquals(8, kind());
        assertEquals(2073, GameHarness.getInt("noticeTextId"));
    }
}
