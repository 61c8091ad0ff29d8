/*
 * From the title, presses key -3 until cursorPositions[0] is 5, then FIRE, and waits up to five
 * seconds for running() to turn false; the final state must be 17. The loop has no cap, so entry 5
 * must be reachable with that key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class MoreGamesTest {
    /** Title entry 5 asks the platform for the server's page, then the program ends. */
    @Test
    public void moreGamesRequestsThePageAndEnds() throws Exception {
        GameHarness.toTitle();
        while (((int[]) GameHarness.get("GameCanvas", "cursorPositions"))[0] != 5) {
            GameHarness.press(-3);
        }
        GameHarness.press(-5);
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return !GameHarness.running();
            }
        }, 5000);
        assertFalse(GameHarness.running());
        assertEquals(17, GameHarness.state());
    }
}
