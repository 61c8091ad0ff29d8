/*
 * Fights fighter B, marks enemy 1 in status slot 30 and enemy 2 in slot 29, and removes their
 * evasion. The hero then defends for one round. The hero's HP must be untouched while the enemies'
 * summed HP falls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleStatusTest {
    /** Fighter B's two enemies: the confused one hits its own side, the one told to skip does nothing. */
    @Test
    public void aConfusedEnemyHitsItsOwnSideAndASkippingOneDoesNothing() throws Exception {
        GameHarness.newGame();
        GameHarness.fightFrom(240, 288);
        Object[] units = (Object[]) GameHarness.get("GameCanvas", "actors");
        int[] hero = (int[]) GameHarness.of(units[0], "heroValues");
        int hp = hero[3], enemiesHp = 0;
        for (int i = 1; i <= 2; i++) {
            ((int[]) GameHarness.of(units[i], "statusValues"))[i == 1 ? 30 : 29] = 9;
            ((int[]) GameHarness.of(units[i], "heroValues"))[11] = 0;   // no evasion
            enemiesHp += ((int[]) GameHarness.of(units[i], "heroValues"))[3];
        }
        GameHarness.ringCommand(2);
        GameHarness.heroTurn();
        // Unchanged HP shows that neither enemy struck the hero.
        assertEquals(hp, hero[3]);
        assertTrue(((int[]) GameHarness.of(units[1], "heroValues"))[3] + ((int[]) GameHarness.of(units[2], "heroValues"))[3] < enemiesHp);
    }
}
