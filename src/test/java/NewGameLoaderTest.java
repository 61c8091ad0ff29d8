import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameLoaderTest {
    /** New game: the 20-step loader runs the bootstrap scene 54, which gives the start kit and moves on to the village with hero 0. */
    @Test
    public void newGameLoadsTheBootstrapThenTheFirstMap() throws Exception {
        GameHarness.toTitle();
        GameHarness.press(-5);
        GameHarness.waitState(8, 5000);
        GameHarness.waitMap();
        assertEquals(0, GameHarness.getInt("lastResult"));
        assertEquals(500, GameHarness.getInt("gold"));   // the start kit
        int[] vars = GameHarness.vars();
        assertTrue(vars[0] > 0 && vars[1] > 0 && vars[2] > 0 && vars[3] > 0);
        Object[] heroes = (Object[]) GameHarness.get("GameCanvas", "heroes");
        assertSame(heroes[0], GameHarness.get("GameCanvas", "heroSprite"));
        assertEquals(1, ((short[]) GameHarness.of(heroes[0], "attrs"))[13]);
        assertNotNull(GameHarness.get("GameCanvas", "actorList"));
        assertTrue(GameHarness.getInt("activeLayers") > 0);
    }
}
