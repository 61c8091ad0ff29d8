/*
 * Puts the hero straight into entry 7's box and checks that a scripted scene starts (modeCode 1,
 * modeKey 1). It then waits for the scene to end and shows that entryStates[7] stays 9 while the
 * hero remains inside. The value drops to -1 once the hero moves out.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TouchTriggerTest {
    /** The notice board (scene 0, entry 7) runs when the hero walks into its box and re-arms only after the hero has left it. */
    @Test
    public void aTouchEntryRunsOnEnteringAndReArmsOnlyAfterLeaving() throws Exception {
        GameHarness.newGame();
        final Object hero = GameHarness.get("GameCanvas", "heroSprite");
        GameHarness.set("GameCanvas", "scrollActive", Boolean.TRUE);
        GameHarness.setOf(hero, "posX", Integer.valueOf(140));
        GameHarness.setOf(hero, "posY", Integer.valueOf(330));
        GameHarness.set("GameCanvas", "scrollActive", Boolean.FALSE);
        GameHarness.frames(3);
        assertEquals(1, GameHarness.getInt("modeCode"));
        assertEquals(1, GameHarness.getInt("modeKey"));
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return GameHarness.getInt("modeCode") == 0 && ((int[]) GameHarness.get("GameCanvas", "entryStates"))[7] == 9;
            }
        }, 15000);
        // Ten more frames inside the box must not run the entry again: its state stays 9 and the
        // mode stays 0.
        GameHarness.frames(10);
        assertEquals(9, ((int[]) GameHarness.get("GameCanvas", "entryStates"))[7]);
        assertEquals(0, GameHarness.getInt("modeCode"));
        // At x 200 the hero is out of the box, so within three frames the entry re-arms to -1.
        GameHarness.setOf(hero, "posX", Integer.valueOf(200));
        GameHarness.frames(3);
        assertEquals(-1, ((int[]) GameHarness.get("GameCanvas", "entryStates"))[7]);
    }
}
