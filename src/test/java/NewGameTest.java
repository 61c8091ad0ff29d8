import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {
    /** Title entry 0 starts the map loader (state 8) for a new game. */
    @Test
    public void newGameStartsTheMapLoader() throws Exception {
        GameHarness.toTitle();
        GameHarness.press(-5);
        GameHarness.waitState(8, 5000);
        assertEquals(0, GameHarness.getInt("actionCount"));
    }
}
