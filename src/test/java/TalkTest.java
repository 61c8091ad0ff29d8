/*
 * Plays a talk with the villager from a new game by key presses, reading canvas state by
 * reflection: modeCode for what the game is doing, modeKey for the dialog's stage, and list head
 * 10 for the quest log. Tests run in name order on one shared game, so the quest that b adds is
 * the one c finds in the log. Every test ends back in mode 0. The last test draws the text panel
 * frame onto an off-screen image and samples its pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.j2se.J2SEDisplayGraphics;

/** The villager (scene 0, actor 0): a two-page portrait dialog, a choice into variable 30, a reply by if/else, quest 0. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TalkTest {
    static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, BACK = -7, KEY7 = 55;

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.newGame();
    }

    static int mode() throws Exception {
        return GameHarness.getInt("modeCode");
    }

    static Object questHead() throws Exception {
        return ((Object[]) GameHarness.get("GameCanvas", "listHeads"))[10];
    }

    /**
     * Polls modeCode until it equals m, for at most 10 s, because windows can take several frames
     * to close.
     */
    static void waitMode(final int m) throws Exception {
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return mode() == m;
            }
        }, 10000);
    }

    @Test
    public void a_theQuestLogWithoutQuestsOpensAndCloses() throws Exception {
        // With no quest yet, list 10 has nothing after its head, so the log (dialog kind 34) opens
        // empty.
        assertNull(GameHarness.of(questHead(), "next"));
        GameHarness.press(KEY7);
        assertEquals(4, mode());
        assertEquals(34, GameHarness.intOf(GameHarness.get("GameCanvas", "dialog"), "kind"));
        GameHarness.press(BACK);
        waitMode(0);
    }

    @Test
    public void b_talkingShowsTheDialogPagesThenTheChoiceWhoseAnswerPicksTheReply() throws Exception {
        // Holding UP for 40 frames walks the hero up until the villager blocks him, facing the
        // actor, so FIRE starts the talk in mode 1 with portrait 4.
        GameHarness.hold(UP, 40);
        GameHarness.press(FIRE);
        assertEquals(1, mode());
        assertEquals(0, GameHarness.getInt("modeKey"));
        assertEquals(4, GameHarness.getInt("portraitId"));
        // textPos grows from frame to frame as the page's text is typed out.
        int typed = GameHarness.getInt("textPos");
        GameHarness.frames(3);
        assertTrue(GameHarness.getInt("textPos") > typed);
        int pages = 0;
        // A round counts as a turned page only when textLineStart changed. The loop ends at
        // modeKey 2, the choice, and is capped at 10 rounds so a stuck dialog fails the test
        // instead of looping forever.
        while (GameHarness.getInt("modeKey") != 2 && pages < 10) {
            int start = GameHarness.getInt("textLineStart");
            GameHarness.press(FIRE);
            GameHarness.press(FIRE);
            if (GameHarness.getInt("textLineStart") != start) {
                pages++;
            }
        }
        assertTrue(pages >= 1);
        assertEquals(2, GameHarness.getInt("modeKey"));
        // Confirming the first option stores 0 in variable 30, which picks the reply branch.
        // Further FIRE presses, at most 10, run through the reply until mode returns to 0.
        GameHarness.press(FIRE);
        assertEquals(0, GameHarness.vars()[30]);
        for (int n = 0; n < 10 && mode() != 0; n++) {
            GameHarness.press(FIRE);
        }
        waitMode(0);
        // The talk appended quest 0 to list 10, and c expects exactly that one entry (maxIndex 1).
        assertNotNull(GameHarness.of(questHead(), "next"));
        assertEquals(0, GameHarness.intOf(GameHarness.of(questHead(), "next"), "itemId"));
    }

    @Test
    public void c_theQuestLogListsTheQuest() throws Exception {
        GameHarness.press(KEY7);
        assertEquals(34, GameHarness.intOf(GameHarness.get("GameCanvas", "dialog"), "kind"));
        assertEquals(1, GameHarness.intOf(GameHarness.get("GameCanvas", "dialog"), "maxIndex"));
        GameHarness.press(BACK);
        waitMode(0);
    }

    @Test
    public void d_theOtherQuestsPageStartsOnItsFirstEntryAfterAQuestHasLeft() throws Exception {
        Object last = null;
        // Appends quests 1 and 2 as new Effect nodes and keeps the last one so it can be unlinked
        // later.
        for (int id = 1; id <= 2; id++) {
            last = GameHarness.call("Effect", "obtain");
            GameHarness.setOf(last, "itemId", id);
            GameHarness.call(questHead(), "append", last);
        }
        GameHarness.press(KEY7);
        // RIGHT turns to the other-quests page, and DOWN moves that page's cursor, kept in
        // cursorPositions[13], to 1.
        GameHarness.press(RIGHT);
        GameHarness.press(DOWN);
        int[] cursors = (int[]) GameHarness.get("GameCanvas", "cursorPositions");
        assertEquals(1, cursors[13]);
        GameHarness.press(BACK);
        waitMode(0);
        // After quest 2 is unlinked, that page must start its cursor at 0 again when it reopens.
        GameHarness.call(last, "unlink");
        GameHarness.press(KEY7);
        GameHarness.press(RIGHT);
        assertEquals(0, cursors[13]);
        GameHarness.press(BACK);
        waitMode(0);
    }

    @Test
    public void e_theTextPanelsFrameDrawsItsCornersAndSideEdges() throws Exception {
        BufferedImage image = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
        Graphics2D screen = image.createGraphics();
        screen.setClip(0, 0, 240, 320);
        // Draws a 240 by 70 box at y 250 on a 240 by 320 image. A new TYPE_INT_RGB image is all
        // zero, so a non-zero low 24 bits at a sampled point near a corner or side edge means the
        // frame painted there.
        GameHarness.call("GameCanvas", "drawFramedBox", new J2SEDisplayGraphics(screen, null), 0xF5E0C1, 0, 250, 240, 70, 7, 8, 9);
        int[][] frame = { { 3, 253 }, { 3, 285 }, { 236, 285 }, { 236, 316 } };
        for (int[] p : frame) {
            assertTrue((image.getRGB(p[0], p[1]) & 0xFFFFFF) != 0);
        }
    }
}
