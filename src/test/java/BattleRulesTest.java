import static org.junit.Assert.assertEquals;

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
        GameHarness.setOf(hero, "heroMaxValues", new int[40]);
        GameHarness.setOf(enemy, "heroMaxValues", new int[40]);
        Object[] actors = (Object[]) java.lang.reflect.Array.newInstance(GameHarness.type("Sprite"), 6);
        actors[0] = hero;
        actors[1] = enemy;
        GameHarness.set("GameCanvas", "actors", actors);
    }

    static int[] values(Object unit) throws Exception {
        return (int[]) GameHarness.of(unit, "heroValues");
    }

    static int damage(int attacker, int defender) throws Exception {
        GameHarness.call("GameCanvas", "computeAttackDamage", Integer.valueOf(attacker), Integer.valueOf(defender),
            Integer.valueOf(0), Integer.valueOf(0));
        return ((int[]) GameHarness.get("GameCanvas", "effectTimers"))[6];
    }

    @Test
    public void physicalDamageUsesAttackDefenceBonusesAndTheEnemysResistance() throws Exception {
        int[] h = values(hero), e = values(enemy);
        h[17] = 0;                         // the party's side
        e[17] = 1;                         // the enemies' side
        e[22] = 0;                         // enemy 0 of the table
        int resist = ((int[][]) GameHarness.get("GameCanvas", "dbRecords"))[0][36];
        h[7] = 30;
        ((int[]) GameHarness.of(hero, "heroMaxValues"))[15] = 10;
        e[9] = 40;
        ((int[]) GameHarness.of(enemy, "heroMaxValues"))[10] = 10;
        assertEquals(40 * (200 - 2 * resist) / 250, damage(0, 1));
        // an enemy's blow ignores resistance
        e[7] = 30;
        h[9] = 40;
        h[22] = 0;
        ((int[]) GameHarness.of(hero, "heroMaxValues"))[10] = 10;
        assertEquals(30 * 200 / 250, damage(1, 0));
    }

    @Test
    public void aScriptedFixedDamageOverridesTheFormula() throws Exception {
        GameHarness.set("GameCanvas", "lastKey", Integer.valueOf(7));
        try {
            assertEquals(7, damage(0, 1));
        } finally {
            GameHarness.set("GameCanvas", "lastKey", Integer.valueOf(-1));
        }
    }
}
