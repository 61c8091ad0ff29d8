/*
 * Boots the program and checks that the MIDlet shows one canvas, that the canvas is the one stored
 * on the MIDlet class, and that its frame loop keeps advancing. The wait comes before the checks
 * because the display may still be empty just after boot.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
    @Test
    public void startAppShowsTheOneCanvasAndRunsItsLoop() throws Exception {
        GameHarness.boot();
        final MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return Display.getDisplay(midlet).getCurrent() != null;
            }
        }, 5000);
        Object canvas = GameHarness.get("IMARPG7", "canvas");
        assertNotNull(canvas);
        assertSame(midlet, GameHarness.get("IMARPG7", "instance"));
        assertSame(canvas, Display.getDisplay(midlet).getCurrent());
        // A frame count that rises over five frames shows the loop is actually running, not just
        // created.
        long start = GameHarness.frame();
        GameHarness.frames(5);
        assertTrue(GameHarness.frame() > start);
        assertTrue(GameHarness.running());
    }
}
