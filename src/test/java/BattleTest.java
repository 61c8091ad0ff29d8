import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest {
    /** Fighter A (scene 0, actor 3) starts a battle; attacking through the command ring wins it, pays its gold and goes back to the map. */
    @Test
    public void aBattleStartedByAScriptIsWonByAttackingAndPays() throws Exception {
        GameHarness.newGame();
        GameHarness.talkFrom(240, 176);
        int gold = GameHarness.getInt("gold");
        boolean fought = false;
        for (int i = 0; i < 400 && !(fought && GameHarness.getInt("modeCode") == 0); i++) {
            int mode = GameHarness.getInt("modeCode");
            int sub = GameHarness.getInt("battleMode");
            if (mode == 3) {
                fought = true;
            }
            if (mode == 1 || (mode == 3 && (sub == 2 || sub == 3 || sub == 13))) {
                GameHarness.press(-5);
            } else {
                GameHarness.frames(4);
            }
        }
        assertTrue(fought);
        assertEquals(0, GameHarness.getInt("modeCode"));
        assertEquals(11, GameHarness.state());
        assertTrue(GameHarness.getInt("gold") > gold);
        // The win's score leaves the battle command cursor alone, so later battles still start.
        assertEquals(0, GameHarness.getInt("cmdCounter"));
    }
}
