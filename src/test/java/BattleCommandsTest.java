/*
 * Drives the hero's battle command ring against fighter A's battle by key presses and checks the
 * notice or message id each choice raises. One battle serves all three tests, so they run in name
 * order, and each must hand the next one the ring on a hero's turn: it dismisses its notice with
 * FIRE and waits in heroTurn.
 */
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
        GameHarness.fightFrom(240, 176);
    }

    @Test
    public void a_itemWithAnEmptyBagSaysSo() throws Exception {
        // Unlinking the first node of list head 9 leaves the bag with no entries, so the Item
        // command (ring entry 4) can only answer 1975.
        GameHarness.setOf(((Object[]) GameHarness.get("GameCanvas", "listHeads"))[9], "next", null);   // the start kit's potions
        GameHarness.ringCommand(4);
        assertEquals(1975, GameHarness.getInt("noticeTextId"));
        GameHarness.press(FIRE);
        GameHarness.heroTurn();
    }

    @Test
    public void b_skillWithoutSkillsSaysSoElseOpensTheListWhereMissingMagicOrGoldSaysSoAndBackReturnsToTheRing() throws Exception {
        GameHarness.ringCommand(1);
        assertEquals(1974, GameHarness.getInt("noticeTextId"));
        GameHarness.press(FIRE);
        GameHarness.heroTurn();
        // Giving the active unit a skill makes entry 1 open the skill list (panel kind 32) instead
        // of answering 1974.
        GameHarness.call(GameHarness.get("GameCanvas", "activeSprite"), "addSkill", Integer.valueOf(0), Integer.valueOf(1));
        GameHarness.ringCommand(1);
        assertEquals(32, GameHarness.intOf(GameHarness.get("GameCanvas", "dialogPanel"), "kind"));
        ((int[]) GameHarness.of(GameHarness.get("GameCanvas", "activeSprite"), "heroValues"))[5] = 0;
        GameHarness.press(FIRE);
        assertEquals(1976, GameHarness.getInt("noticeTextId"));
        GameHarness.press(FIRE);
        int[] skill = ((int[][]) GameHarness.get("GameCanvas", "cityTable"))[0];
        int cost = skill[3];
        skill[3] = -50;                    // priced in gold, which the hero lacks
        GameHarness.set("GameCanvas", "gold", Integer.valueOf(0));
        GameHarness.press(FIRE);
        // The cost goes back right after the press so later tests see the table unchanged; gold is
        // left at 0.
        skill[3] = cost;
        assertEquals(1937, GameHarness.getInt("noticeTextId"));
        GameHarness.press(FIRE);
        GameHarness.press(BACK);
        GameHarness.heroTurn();
    }

    @Test
    public void c_escapeNotAllowedSaysSoAndAllowedRollsForIt() throws Exception {
        int[] args = (int[]) GameHarness.get("GameCanvas", "actionArgs");
        int allowed = args[0];
        args[0] = 0;
        GameHarness.ringCommand(3);
        assertEquals(1982, GameHarness.getInt("messageId"));
        args[0] = allowed;
        // Presses FIRE, at most ten times, until the battle is back in sub-mode 2 or has left mode
        // 3.
        for (int i = 0; i < 10 && GameHarness.getInt("modeCode") == 3 && GameHarness.getInt("battleMode") != 2; i++) {
            GameHarness.press(FIRE);
        }
        GameHarness.heroTurn();
        GameHarness.ringCommand(3);
        int said = GameHarness.getInt("messageId");
        // The escape roll may go either way, so both outcomes pass.
        assertTrue(said == 1980 || said == 1981);
    }
}
