/*
 * Swaps the loaded scene's command tables for one entry built from int arrays, steps it with
 * executeCommand, then reads the game variables it set. run packs the opcodes into cmdOpcodes,
 * each command's first argument index into cmdArgOffsets, and all arguments in order into
 * attrTable. It calls executeCommand at most 100 times, stopping once entryStates[0] leaves 0.
 * Each test clears scrollActive after run so the game loop takes over again.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The event script interpreter on scripts put into the loaded scene's tables. */
public class ScriptRulesTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHarness.newGame();
    }

    /**
     * Installs one entry of kind 0 made of commands {opcode, args...}; with scrollActive set the
     * game loop leaves it alone, and this runs it with executeCommand until it waits or ends.
     */
    static void run(int[]... commands) throws Exception {
        GameHarness.set("GameCanvas", "scrollActive", Boolean.TRUE);
        // Two frames let the game loop see the flag before the tables are replaced.
        GameHarness.frames(2);
        int argTotal = 0;
        for (int[] c : commands) {
            argTotal += c.length - 1;
        }
        short[] ops = new short[commands.length], offsets = new short[commands.length], args = new short[argTotal];
        int a = 0;
        for (int i = 0; i < commands.length; i++) {
            ops[i] = (short) commands[i][0];
            // For {3, 20, 6, 0, 5, 0} followed by {3, 20, 7, 0, 3, 0}, the offsets are 0 and 5,
            // and attrTable holds ten values.
            offsets[i] = (short) a;
            for (int k = 1; k < commands[i].length; k++) {
                args[a++] = (short) commands[i][k];
            }
        }
        GameHarness.set("GameCanvas", "cmdOpcodes", ops);
        GameHarness.set("GameCanvas", "cmdArgOffsets", offsets);
        GameHarness.set("GameCanvas", "attrTable", args);
        // blockStart {0, n} makes entry 0 span commands 0 to n - 1.
        GameHarness.set("GameCanvas", "blockStart", new int[] { 0, ops.length });
        GameHarness.set("GameCanvas", "entryPositions", new int[1]);
        GameHarness.set("GameCanvas", "entryStates", new int[] { 0 });
        GameHarness.set("GameCanvas", "cmdKinds", new int[] { 0 });
        GameHarness.set("GameCanvas", "entryFlags", new byte[1]);
        // With one entry (state 0, kind 0, position 0) and an entry count of 1, the new script is
        // the only one the interpreter sees.
        GameHarness.set("GameCanvas", "scriptEntryCount", Integer.valueOf(1));
        // This is the array installed above, read back once so the loop sees the state
        // executeCommand writes.
        int[] states = (int[]) GameHarness.get("GameCanvas", "entryStates");
        for (int n = 0; n < 100 && states[0] == 0; n++) {
            GameHarness.call("GameCanvas", "executeCommand", Integer.valueOf(0));
        }
    }

    static int state() throws Exception {
        return ((int[]) GameHarness.get("GameCanvas", "entryStates"))[0];
    }

    @Test
    public void ifElseEndifRunsOnlyTheBranchThatHolds() throws Exception {
        run(new int[] { 3, 20, 6, 0, 5, 0 },             // v20 = 5
            new int[] { 3, 20, 7, 0, 3, 0 },             // v20 += 3
            new int[] { 0, 1, 20, 0, 0, 0, 8, 0 },       // if v20 == 8
            new int[] { 3, 21, 6, 0, 1, 0 },             //   v21 = 1
            new int[] { 0, 1, 20, 0, 0, 0, 9, 0 },       //   if v20 == 9
            new int[] { 3, 23, 6, 0, 1, 0 },             //     v23 = 1
            new int[] { 15 },                            //   endif
            new int[] { 1 },                             // else
            new int[] { 3, 21, 6, 0, 2, 0 },             //   v21 = 2
            new int[] { 15 },                            // endif
            new int[] { 0, 1, 20, 0, 1, 0, 8, 0 },       // if v20 != 8
            new int[] { 3, 22, 6, 0, 1, 0 },             //   v22 = 1
            new int[] { 0, 1, 20, 0, 0, 0, 8, 0 },       //   if v20 == 8
            new int[] { 3, 23, 6, 0, 2, 0 },             //     v23 = 2
            new int[] { 15 },                            //   endif
            new int[] { 1 },                             // else
            new int[] { 3, 22, 6, 0, 2, 0 },             //   v22 = 2
            new int[] { 15 });                           // endif
        GameHarness.set("GameCanvas", "scrollActive", Boolean.FALSE);
        // v20 ends at 5 + 3 = 8, so the first if holds: v21 becomes 1, and the nested test for 9
        // fails, leaving v23 at 0. The second if fails, so its else sets v22 to 2 and its nested
        // v23 = 2 never runs.
        assertEquals(8, GameHarness.vars()[20]);
        assertEquals(1, GameHarness.vars()[21]);
        assertEquals(2, GameHarness.vars()[22]);
        assertEquals(0, GameHarness.vars()[23]);
    }

    @Test
    public void givingGoldAndItemsAndAPartyJoin() throws Exception {
        int gold = GameHarness.getInt("gold");
        // 65535 becomes -1 as a short, and opcode 19 with that first argument gives gold; v30 -
        // v31 = 2 checks the item grant through counts read before and after it.
        run(new int[] { 19, 65535, 50 },                 // gold + 50
            new int[] { 25, 0, 31 },                     // v31 = count of item 0
            new int[] { 19, 0, 2 },                      // item 0 x2
            new int[] { 25, 0, 30 },                     // v30 = count of item 0
            new int[] { 17, -2, 1, 1 });                 // hero 1 joins the party
        GameHarness.set("GameCanvas", "scrollActive", Boolean.FALSE);
        assertEquals(gold + 50, GameHarness.getInt("gold"));
        assertEquals(GameHarness.vars()[31] + 2, GameHarness.vars()[30]);
        short[] attrs = (short[]) GameHarness.of(((Object[]) GameHarness.get("GameCanvas", "heroes"))[1], "attrs");
        assertEquals(1, attrs[12]);
        assertEquals(1, attrs[13]);
    }

    @Test
    public void anUnknownOpcodeStopsItsEntry() throws Exception {
        run(new int[] { 99 }, new int[] { 3, 24, 6, 0, 1, 0 });
        GameHarness.set("GameCanvas", "scrollActive", Boolean.FALSE);
        // Opcode 99 sets the entry's state to 8, and the command after it never runs.
        assertEquals(8, state());
        assertEquals(0, GameHarness.vars()[24]);
    }
}
