/*
 * Walks the hero into the village's south exit through the canvas key handlers, waiting on
 * modeCode and the state number until the new scene is shown. The checks expect scene result 1,
 * the same hero sprite instance at 80,48, and the gold set before the walk unchanged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class MapChangeTest {
    /** Walking into the village's south exit runs the bars and the loader, and shows the field with the party kept. */
    @Test
    public void theExitTouchChangesTheMapAndKeepsTheParty() throws Exception {
        GameHarness.newGame();
        Object hero = GameHarness.get("GameCanvas", "heroSprite");
        GameHarness.set("GameCanvas", "gold", Integer.valueOf(77));
        // keyPressed without a matching keyReleased keeps DOWN held, so the hero keeps walking
        // until modeCode becomes 5; the release comes only then.
        GameHarness.call(GameHarness.get("IMARPG7", "canvas"), "keyPressed", Integer.valueOf(-2));
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return GameHarness.getInt("modeCode") == 5;
            }
        }, 10000);
        GameHarness.call(GameHarness.get("IMARPG7", "canvas"), "keyReleased", Integer.valueOf(-2));
        GameHarness.waitState(8, 5000);
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return GameHarness.state() == 11 && GameHarness.getInt("modeCode") == 0;
            }
        }, 20000);
        assertEquals(1, GameHarness.getInt("lastResult"));
        assertSame(hero, GameHarness.get("GameCanvas", "heroSprite"));
        assertEquals(80, GameHarness.intOf(hero, "posX"));
        assertEquals(48, GameHarness.intOf(hero, "posY"));
        assertEquals(77, GameHarness.getInt("gold"));
    }
}
