import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpecialMoveTest {
    static final int KEY9 = 57;

    /** Key 9: without variable 4 or 18 a notice (1936 while charging is on); with it the other movement set and back. */
    @Test
    public void keyNineTogglesTheOtherMovementSetOnlyWithItsItem() throws Exception {
        GameHarness.newGame();
        Object hero = GameHarness.get("GameCanvas", "heroSprite");
        GameHarness.press(KEY9);
        assertEquals(4, GameHarness.getInt("modeCode"));
        assertEquals(1936, GameHarness.getInt("nextScreenId"));
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return GameHarness.getInt("modeCode") == 0;
            }
        }, 10000);
        GameHarness.vars()[4] = 1;
        GameHarness.press(KEY9);
        assertEquals(1, ((short[]) GameHarness.of(hero, "attrs"))[14]);
        assertTrue(GameHarness.intOf(hero, "action") >= 8);
        GameHarness.press(KEY9);
        GameHarness.frames(10);
        assertEquals(0, ((short[]) GameHarness.of(hero, "attrs"))[14]);
        assertTrue(GameHarness.intOf(hero, "action") < 8);
    }
}
