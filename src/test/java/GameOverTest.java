/*
 * Points the villager's talk entry at a chosen opcode by writing into the shared command table,
 * then drives the game with key presses and waits on the state number. Test a changes gold, an
 * item count, variable 100 and hero 1's attrs[13] before opcode 23. After FIRE at state 14 and
 * again at state 7, it expects each value back at its new-game value. Name order matters: test b
 * runs on the game that test a's new game left.
 */
import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Script opcodes 23 (game-over card) and 22 (back to the title), and a clean new game after them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameOverTest {
    /** The villager's talk entry (scene 0, entry 1) starts with the opcode; then talk to him. */
    static void talkRuns(int opcode) throws Exception {
        // blockStart[1] is the index of entry 1's first command in cmdOpcodes, so only that
        // command's opcode is replaced and its arguments stay as loaded.
        int[] starts = (int[]) GameHarness.get("GameCanvas", "blockStart");
        ((short[]) GameHarness.get("GameCanvas", "cmdOpcodes"))[starts[1]] = (short) opcode;
        GameHarness.talkFrom(136, 112);
    }

    @Test
    public void a_theGameOverCardGoesToTheTitleAndANewGameKeepsNothingOfTheOldOne() throws Exception {
        GameHarness.newGame();
        int gold = GameHarness.getInt("gold");
        // Taken before the changes below, so the last check compares against a fresh game's list
        // sizes.
        String lists = sizes();
        GameHarness.call("GameCanvas", "adjustItem", 1, 1, 3);
        GameHarness.set("GameCanvas", "gold", 500);
        int[] vars = GameHarness.vars();
        vars[100] = 9;
        Object[] heroes = (Object[]) GameHarness.get("GameCanvas", "heroes");
        ((short[]) GameHarness.of(heroes[1], "attrs"))[13] = 1;
        talkRuns(23);
        assertEquals(14, GameHarness.state());
        GameHarness.press(-5);
        GameHarness.waitState(7, 30000);
        GameHarness.press(-5);
        GameHarness.waitMap();
        assertEquals(gold, GameHarness.getInt("gold"));
        assertEquals(0, vars[100]);
        assertEquals(0, ((short[]) GameHarness.of(heroes[1], "attrs"))[13]);
        assertEquals(lists, sizes());
    }

    /** The sizes of the 12 item and quest lists. */
    static String sizes() throws Exception {
        String s = "";
        for (Object head : (Object[]) GameHarness.get("GameCanvas", "listHeads")) {
            s += GameHarness.call(head, "size") + " ";
        }
        return s;
    }

    @Test
    public void b_opcode22GoesStraightToTheTitle() throws Exception {
        talkRuns(22);
        assertEquals(6, GameHarness.state());
        GameHarness.waitState(7, 30000);
    }
}
