import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The command ring of the hero's turn in fighter A's battle (escape allowed). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleCommandsTest {
    static final int FIRE = -5, BACK = -7;

    @BeforeClass
    public static void toBattle() throws Exception {
        GameHarness.newGame();
        Object hero = GameHarness.get("GameCanvas", "heroSprite");
        GameHarness.setOf(hero, "posX", Integer.valueOf(240));
        GameHarness.setOf(hero, "posY", Integer.valueOf(176));
        GameHarness.frames(2);
        GameHarness.hold(-4, 3);
        GameHarness.press(FIRE);
        for (int i = 0; i < 20 && GameHarness.getInt("modeCode") == 1; i++) {
            GameHarness.press(FIRE);
        }
        heroTurn();
    }

    /** Waits for the ring (battle sub-mode 2) on a hero's turn. */
    static void heroTurn() throws Exception {
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() throws Exception {
                Object unit = GameHarness.get("GameCanvas", "activeSprite");
                return GameHarness.getInt("modeCode") == 3 && GameHarness.getInt("battleResult") == 2 && unit != null
                    && ((int[]) GameHarness.of(unit, "heroValues"))[17] == 0;
            }
        }, 30000);
    }

    static void command(int k) throws Exception {
        Object ring = GameHarness.get("GameCanvas", "battlePanel");
        ((int[]) GameHarness.get("GameCanvas", "cursorPositions"))[GameHarness.intOf(ring, "screenId")] = k;
        GameHarness.press(FIRE);
    }

    @Test
    public void a_itemWithAnEmptyBagSaysSo() throws Exception {
        command(4);
        assertEquals(1975, GameHarness.getInt("nextScreenId"));
        GameHarness.press(FIRE);
        heroTurn();
    }

    @Test
    public void b_skillWithoutSkillsSaysSoElseOpensTheListAndBackReturnsToTheRing() throws Exception {
        command(1);
        assertEquals(1974, GameHarness.getInt("nextScreenId"));
        GameHarness.press(FIRE);
        heroTurn();
        GameHarness.call(GameHarness.get("GameCanvas", "activeSprite"), "addItem", Integer.valueOf(0), Integer.valueOf(1));
        command(1);
        assertEquals(32, GameHarness.intOf(GameHarness.get("GameCanvas", "dialogPanel"), "kind"));
        GameHarness.press(BACK);
        heroTurn();
    }

    @Test
    public void c_escapeNotAllowedSaysSoAndAllowedRollsForIt() throws Exception {
        int[] args = (int[]) GameHarness.get("GameCanvas", "actionArgs");
        int allowed = args[0];
        args[0] = 0;
        command(3);
        assertEquals(1982, GameHarness.getInt("callTarget"));
        args[0] = allowed;
        for (int i = 0; i < 10 && GameHarness.getInt("modeCode") == 3 && GameHarness.getInt("battleResult") != 2; i++) {
            GameHarness.press(FIRE);
        }
        heroTurn();
        command(3);
        int said = GameHarness.getInt("callTarget");
        assertTrue(said == 1980 || said == 1981);
    }
}
