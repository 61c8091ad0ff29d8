import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: makes the one GameCanvas, shows it and starts its thread. */
public class IMARPG7 extends MIDlet {
    static IMARPG7 instance;
    static MIDlet midlet;
    static Display display;
    static GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            instance = this;
            midlet = this;
            display = Display.getDisplay(this);
            canvas = new GameCanvas();
            display.setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            display.setCurrent(canvas);
        }
    }

    protected void pauseApp() {
    }

    /** No throws clause: GameCanvas.quit() calls it directly. */
    protected void destroyApp(boolean unconditional) {
        GameCanvas.running = false;
        notifyDestroyed();
    }
}
