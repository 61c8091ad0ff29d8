/*
 * Checks the battle's damage and reward arithmetic by calling GameCanvas methods directly instead
 * of playing turns. Two Sprite units are built once and placed as actors 0 and 1. Each test writes
 * only the value slots it needs, then reads the outcome from effectValues[6], the hero's value 3,
 * or gold and experience.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;

import org.junit.BeforeClass;
import org.junit.Test;

/** The battle's damage rules, on two units made for the purpose while the game waits on the map. */
public class BattleRulesTest {
    static Object hero, enemy;

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.newGame();
        Constructor<?> make = GameHarness.type("Sprite").getDeclaredConstructor(int.class, int.class, int.class);
        make.setAccessible(true);
        hero = make.newInstance(Integer.valueOf(87), Integer.valueOf(87), Integer.valueOf(-1));
        enemy = make.newInstance(Integer.valueOf(87), Integer.valueOf(87), Integer.valueOf(-1));
        GameHarness.setOf(hero, "statusValues", new int[40]);
        GameHarness.setOf(enemy, "statusValues", new int[40]);
        // Built as a six-slot Sprite array, not an Object[]; only slots 0 and 1 are filled,
        // matching the actor indices the tests pass.
        Object[] actors = (Object[]) java.lang.reflect.Array.newInstance(GameHarness.type("Sprite"), 6);
        actors[0] = hero;
        actors[1] = enemy;
        GameHarness.set("GameCanvas", "actors", actors);
    }

    static int[] values(Object unit) throws Exception {
        return (int[]) GameHarness.of(unit, "heroValues");
    }

    /**
     * Passes actor indices and two zeros, then takes the result from effectValues[6], where
     * computeAttackDamage leaves it.
     */
    static int damage(int attacker, int defender) throws Exception {
        GameHarness.call("GameCanvas", "computeAttackDamage", Integer.valueOf(attacker), Integer.valueOf(defender),
            Integer.valueOf(0), Integer.valueOf(0));
        return ((int[]) GameHarness.get("GameCanvas", "effectValues"))[6];
    }

    @Test
    public void physicalDamageUsesAttackDefenceBonusesAndTheEnemysResistance() throws Exception {
        int[] h = values(hero), e = values(enemy);
        h[17] = 0;                         // the party's side
        e[17] = 1;                         // the enemies' side
        e[22] = 0;                         // enemy 0 of the table
        int resist = ((int[][]) GameHarness.get("GameCanvas", "dbRecords"))[0][36];
        h[7] = 30;
        ((int[]) GameHarness.of(hero, "statusValues"))[15] = 10;
        e[9] = 40;
        ((int[]) GameHarness.of(enemy, "statusValues"))[10] = 10;
        // Worked example: if the resistance were 10, the expected blow would be 40 * 180 / 250 =
        // 7200 / 250, truncated to 28.
        assertEquals(40 * (200 - 2 * resist) / 250, damage(0, 1));
        // an enemy's blow ignores resistance
        e[7] = 30;
        h[9] = 40;
        h[22] = 0;
        ((int[]) GameHarness.of(hero, "statusValues"))[10] = 10;
        // With no resistance term, 30 * 200 / 250 = 24.
        assertEquals(30 * 200 / 250, damage(1, 0));
    }

    @Test
    public void aScriptedFixedDamageOverridesTheFormula() throws Exception {
        // lastKey 7 must make the damage exactly 7. The finally block puts -1 back, because the
        // other tests run in no fixed order and need the formula.
        GameHarness.set("GameCanvas", "lastKey", Integer.valueOf(7));
        try {
            assertEquals(7, damage(0, 1));
        } finally {
            GameHarness.set("GameCanvas", "lastKey", Integer.valueOf(-1));
        }
    }

    @Test
    public void defendingHalvesTheBlowsRoll() throws Exception {
        int[] h = values(hero);
        int[] taken = new int[2];
        for (int defend = 0; defend < 2; defend++) {
            // HP is reset to 1000 on each pass, so the damage taken is 1000 minus what is left.
            h[3] = 1000;
            h[19] = 100;                   // the blow before the 80-120 % roll
            h[24] = defend == 1 ? 3 : 0;   // 3: defending
            GameHarness.call("GameCanvas", "applyAttackResult", Integer.valueOf(1), Integer.valueOf(0), Integer.valueOf(0));
            taken[defend] = 1000 - h[3];
        }
        assertTrue(taken[0] >= 80 && taken[0] <= 120);
        // The defending pass must land in half that range.
        assertTrue(taken[1] >= 40 && taken[1] <= 60);
    }

    @Test
    public void aWinPaysGoldAndExperienceTimesTheirMultipliersAndNoExperiencePastTheLevelCap() throws Exception {
        int[] vars = GameHarness.vars();
        int[] enemy0 = ((int[][]) GameHarness.get("GameCanvas", "dbRecords"))[0];
        int[] h = (int[]) GameHarness.of(((Object[]) GameHarness.get("GameCanvas", "heroes"))[0], "heroValues");
        // The script variables are shared game state, so the finally block copies this snapshot
        // back.
        int[] kept = vars.clone();
        try {
            ((int[]) GameHarness.get("GameCanvas", "actionArgs"))[2] = 0;   // group 0: enemy 0 alone
            // As the asserts below show, vars[0] multiplies the enemy's experience (column 3) and
            // vars[1] its gold (column 2).
            vars[0] = 3;
            vars[1] = 2;
            int gold = GameHarness.getInt("gold"), exp = h[1];
            GameHarness.call("GameCanvas", "resolveTurnEvents");
            assertEquals(gold + enemy0[2] * 2, GameHarness.getInt("gold"));
            assertEquals(exp + enemy0[3] * 3, h[1]);
            // Raising vars[2] to one past h[13] must stop the experience: the second payout leaves
            // h[1] where the first one put it.
            vars[2] = h[13] + 1;
            GameHarness.call("GameCanvas", "resolveTurnEvents");
            assertEquals(exp + enemy0[3] * 3, h[1]);
        } finally {
            System.arraycopy(kept, 0, vars, 0, kept.length);
        }
    }
}
