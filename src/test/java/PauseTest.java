/*
 * Reaches modeCode 0 through key 55, RSK, LSK and RSK, then sets an item count and gold and starts
 * music. It calls the canvas's hideNotify and showNotify directly, as the platform would.
 * showNotify alone must leave state 16; only the RSK press brings back state 11, modeCode 0 and a
 * new midiPlayer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PauseTest {
    /** Hiding the program after the quest log and the field menu pauses it (state 16) and stops the music; the right soft key resumes with the bag and gold as they were. */
    @Test
    public void hidingPausesAndTheRightSoftKeyResumesWithNothingLost() throws Exception {
        GameHarness.newGame();
        Object canvas = GameHarness.get("IMARPG7", "canvas");
        GameHarness.press(55);
        GameHarness.press(-7);
        GameHarness.press(-6);
        GameHarness.press(-7);
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return GameHarness.getInt("modeCode") == 0;
            }
        }, 5000);
        GameHarness.call("GameCanvas", "adjustItem", 1, 1, 3);
        GameHarness.set("GameCanvas", "gold", 50);
        // Sound is switched on and music started, so a null midiPlayer after hiding shows the
        // player was released.
        GameHarness.set("GameCanvas", "soundEnabled", true);
        GameHarness.call("GameCanvas", "playMusic", 0);
        Object bag = ((Object[]) GameHarness.get("GameCanvas", "listHeads"))[0];
        GameHarness.call(canvas, "hideNotify");
        GameHarness.waitState(16, 5000);
        assertNull(GameHarness.get("GameCanvas", "midiPlayer"));
        GameHarness.call(canvas, "showNotify");
        GameHarness.frames(5);
        assertEquals(16, GameHarness.state());
        GameHarness.press(-7);
        assertEquals(11, GameHarness.state());
        assertEquals(0, GameHarness.getInt("modeCode"));
        assertNotNull(GameHarness.get("GameCanvas", "midiPlayer"));
        assertEquals(50, GameHarness.getInt("gold"));
        // bag is list 0's head, so the count of 3 set before hiding is read from the entry after
        // it.
        assertEquals(3, GameHarness.intOf(GameHarness.of(bag, "next"), "count"));
    }
}
