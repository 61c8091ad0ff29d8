import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleDefeatTest {
    /** Fighter B's battle may not be lost: the revive offer (unpaid with the billing stand-in), the defeat text, the game-over card, then the title. */
    @Test
    public void losingABattleThatMayNotBeLostEndsOnTheGameOverCard() throws Exception {
        GameHarness.newGame();
        GameHarness.talkFrom(240, 288);
        assertTrue(GameHarness.loseBattle());
        assertEquals(4, GameHarness.getInt("gameState"));
        assertEquals(14, GameHarness.state());
        GameHarness.press(-5);
        GameHarness.waitState(6, 5000);
    }
}
