import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundChoiceTest {
    /** The left soft key turns the music on and goes on to the title; a later choice in the sound window turns it off. */
    @Test
    public void leftSoftKeyTurnsSoundOnRightSoftKeyInTheWindowTurnsItOff() throws Exception {
        GameHarness.boot();
        GameHarness.waitState(4, 30000);
        GameHarness.press(-6);
        assertTrue(((Boolean) GameHarness.get("GameCanvas", "soundEnabled")).booleanValue());
        GameHarness.waitState(7, 60000);
        assertEquals(0, GameHarness.getInt("currentMusic"));
        // title entry 2 is the sound window: DOWN to "off", confirm
        GameHarness.press(-4);
        GameHarness.press(-4);
        GameHarness.press(-5);
        GameHarness.press(-2);
        GameHarness.press(-5);
        assertFalse(((Boolean) GameHarness.get("GameCanvas", "soundEnabled")).booleanValue());
    }
}
