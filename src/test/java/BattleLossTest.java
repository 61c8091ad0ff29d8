import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class BattleLossTest {
    /** Fighter A's battle may be lost: when the heroes fall they come back with 1 HP and the map goes on. */
    @Test
    public void aBattleThatMayBeLostReturnsToTheMapWithTheHeroesAtOneHp() throws Exception {
        GameHarness.newGame();
        Object hero = GameHarness.get("GameCanvas", "heroSprite");
        GameHarness.talkFrom(240, 176);
        assertFalse(GameHarness.loseBattle());
        assertEquals(0, GameHarness.getInt("modeCode"));
        assertEquals(11, GameHarness.state());
        assertEquals(1, ((int[]) GameHarness.of(hero, "heroValues"))[3]);
        assertEquals(1, GameHarness.vars()[21]);
    }
}
