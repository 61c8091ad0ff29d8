/*
 * Brings the program to the title menu once and then drives it with keys. It tracks the
 * highlighted entry through cursorPositions[0] and the open window through the title menu node's
 * activeChild, which is -1 when only the menu shows. Tests run in name order on that same screen.
 * Each test returns to the menu except the last, which ends the program.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title menu (state 7): LEFT/RIGHT cycle its 7 entries, confirm opens each one's window. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {
    static final int LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;

    @BeforeClass
    public static void toTitle() throws Exception {
        GameHarness.toTitle();
    }

    static Object root() throws Exception {
        return GameHarness.get("GameCanvas", "titleMenu");
    }

    static int focus() throws Exception {
        return GameHarness.field("SceneNode", "activeChild").getInt(root());
    }

    static int cursor() throws Exception {
        return ((int[]) GameHarness.get("GameCanvas", "cursorPositions"))[0];
    }

    /** Moves the title cursor to the entry and confirms it. */
    static void open(int entry) throws Exception {
        // Steps toward the entry without wrapping: RIGHT while the cursor is below it, LEFT while
        // above it.
        while (cursor() != entry) {
            GameHarness.press(cursor() < entry ? RIGHT : LEFT);
        }
        GameHarness.press(FIRE);
    }

    @Test
    public void a_leftAndRightCycleTheSevenEntries() throws Exception {
        int start = cursor();
        GameHarness.press(LEFT);
        // The cursor wraps. LEFT from start gives (start + 6) % 7, so 0 becomes 6. Seven RIGHT
        // presses come back to that same entry, and one more lands on start.
        assertEquals((start + 6) % 7, cursor());
        for (int i = 0; i < 7; i++) {
            GameHarness.press(RIGHT);
        }
        assertEquals((start + 6) % 7, cursor());
        GameHarness.press(RIGHT);
        assertEquals(start, cursor());
    }

    @Test
    public void b_loadOnAnEmptySlotSaysSoAndLoadsNothing() throws Exception {
        // Entry 1 opens child 0. FIRE on an empty slot shows notice 1993, and 30 frames later the
        // state is still 7, so nothing was loaded.
        open(1);
        assertEquals(0, focus());
        GameHarness.press(FIRE);
        assertEquals(1993, GameHarness.getInt("noticeTextId"));
        GameHarness.frames(30);
        assertEquals(7, GameHarness.state());
        GameHarness.press(BACK);
        assertEquals(-1, focus());
    }

    @Test
    public void c_helpAndAboutPagesGoBackWithTheRightSoftKey() throws Exception {
        open(3);
        // Entries 3 and 4 open children 2 and 3, and the right soft key returns focus to -1 each
        // time.
        assertEquals(2, focus());
        GameHarness.press(BACK);
        assertEquals(-1, focus());
        open(4);
        assertEquals(3, focus());
        GameHarness.press(BACK);
        assertEquals(-1, focus());
    }

    @Test
    public void d_exitAsksAndNoGoesBack() throws Exception {
        open(6);
        assertEquals(5, focus());
        // In the exit window, RIGHT moves to no and FIRE closes the window, leaving the menu in
        // state 7.
        GameHarness.press(RIGHT);
        GameHarness.press(FIRE);
        assertEquals(-1, focus());
        assertEquals(7, GameHarness.state());
    }

    @Test
    public void e_exitYesEndsTheProgram() throws Exception {
        open(6);
        GameHarness.press(LEFT);
        GameHarness.press(FIRE);
        // LEFT moves to yes. The loop stops by itself, so the test waits up to 5 s for running()
        // to turn false before it checks exitRequested.
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return !GameHarness.running();
            }
        }, 5000);
        assertTrue(((Boolean) GameHarness.get("GameCanvas", "exitRequested")).booleanValue());
        assertFalse(GameHarness.running());
    }
}
