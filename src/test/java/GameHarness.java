import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;

/**
 * Boots the MIDlet once per test JVM in MicroEmulator's headless device, as the start command
 * does, and reaches the game's static state through the MIDlet's own class loader.
 */
final class GameHarness {
    static ClassLoader loader;

    interface Condition {
        boolean holds() throws Exception;
    }

    static synchronized void boot() throws Exception {
        if (loader != null) {
            return;
        }
        org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclasspath", "target/classes", "IMARPG7" });
        waitFor(new Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != null;
            }
        }, 20000);
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, loader);
    }

    static Field field(String cls, String name) throws Exception {
        Field f = type(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String cls, String name) throws Exception {
        return field(cls, name).get(null);
    }

    static int getInt(String name) throws Exception {
        return ((Number) get("GameCanvas", name)).intValue();
    }

    static void set(String cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    /** Calls a method of GameCanvas (or of target) chosen by name and argument count. */
    static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> c = target instanceof String ? type((String) target) : target.getClass();
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target instanceof String ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static long frame() throws Exception {
        return ((Long) get("GameCanvas", "frameTick")).longValue();
    }

    static boolean running() throws Exception {
        return ((Boolean) get("GameCanvas", "running")).booleanValue();
    }

    /** Waits for n more game frames, or until the game loop has ended. */
    static void frames(int n) throws Exception {
        final long end = frame() + n;
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return frame() >= end || !running();
            }
        }, 10000 + 100L * n);
    }

    /** Presses and releases a key on the canvas, a frame each, as the device does. */
    static void press(int keyCode) throws Exception {
        Object canvas = get("IMARPG7", "canvas");
        call(canvas, "keyPressed", Integer.valueOf(keyCode));
        frames(2);
        call(canvas, "keyReleased", Integer.valueOf(keyCode));
        frames(2);
    }

    static int state() throws Exception {
        return getInt("stateCode");
    }

    /** Waits until the top-level state is the one given. */
    static void waitState(final int code, long millis) throws Exception {
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return state() == code;
            }
        }, millis);
    }

    /** From the start through the logos and the loading to the title menu, sound off. */
    static void toTitle() throws Exception {
        boot();
        waitState(4, 30000);
        press(-7);
        waitState(7, 30000);
    }

    /** From the title into a new game, up to its first playable map (state 11, mode 0). */
    static void newGame() throws Exception {
        toTitle();
        press(-5);
        waitMap();
    }

    /** Waits for a playable map after the loader (state 11, mode 0, not the bootstrap scene 54). */
    static void waitMap() throws Exception {
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return state() == 11 && getInt("modeCode") == 0 && getInt("lastResult") != 54;
            }
        }, 60000);
    }

    /** A field of one of the game's objects (a Sprite, a SceneNode, an Effect). */
    static Object of(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    static void setOf(Object target, String name, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    static int intOf(Object target, String name) throws Exception {
        return ((Number) of(target, name)).intValue();
    }

    /** Puts the hero at (x, y), turns it right and presses FIRE: talks to whoever stands there. */
    static void talkFrom(int x, int y) throws Exception {
        Object hero = get("GameCanvas", "heroSprite");
        setOf(hero, "posX", Integer.valueOf(x));
        setOf(hero, "posY", Integer.valueOf(y));
        frames(2);
        hold(-4, 3);
        press(-5);
    }

    /** Whether the battle waits on the command ring (sub-mode 2) for a hero. */
    static boolean heroOnRing() throws Exception {
        Object unit = get("GameCanvas", "activeSprite");
        return getInt("modeCode") == 3 && getInt("battleMode") == 2 && unit != null
            && ((int[]) of(unit, "heroValues"))[17] == 0;
    }

    /** Waits for the command ring on a hero's turn. */
    static void heroTurn() throws Exception {
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return heroOnRing();
            }
        }, 30000);
    }

    /** The script variables (scriptVars). */
    static int[] vars() throws Exception {
        return (int[]) get("GameCanvas", "scriptVars");
    }

    static void setGold(int g) throws Exception {
        set("GameCanvas", "gold", Integer.valueOf(g));
    }

    /** Count of item id in list pool (0 consumables, 9 battle bag, ...), 0 when absent. */
    static int count(int pool, int id) throws Exception {
        Object e = ((Object[]) get("GameCanvas", "listHeads"))[pool];
        while ((e = of(e, "next")) != null) {
            if (intOf(e, "itemId") == id) {
                return intOf(e, "count");
            }
        }
        return 0;
    }

    /** Talks to the fighter from (x, y), reads through what he says and waits for the ring. */
    static void fightFrom(int x, int y) throws Exception {
        talkFrom(x, y);
        for (int i = 0; i < 20 && getInt("modeCode") == 1; i++) {
            press(-5);
        }
        heroTurn();
    }

    /** Chooses entry k of the command ring (0 attack, 1 skill, 2 defend, 3 escape, 4 item). */
    static void ringCommand(int k) throws Exception {
        Object ring = get("GameCanvas", "battlePanel");
        ((int[]) get("GameCanvas", "cursorPositions"))[intOf(ring, "screenId")] = k;
        press(-5);
    }

    /**
     * Plays the battle just started with the hero at 1 HP, defending, until it is lost: back on
     * the map, or on the game-over card. A revive offer (window kind 47) is declined. Returns
     * whether it was offered.
     */
    static boolean loseBattle() throws Exception {
        boolean weakened = false, fought = false, offered = false;
        for (int i = 0; i < 400 && state() != 14 && !(fought && getInt("modeCode") == 0); i++) {
            int mode = getInt("modeCode"), sub = getInt("battleMode");
            Object dlg = get("GameCanvas", "dialog");
            fought |= mode == 3;
            if (heroOnRing()) {
                if (!weakened) {
                    ((int[]) of(get("GameCanvas", "activeSprite"), "heroValues"))[3] = 1;
                    weakened = true;
                }
                ringCommand(2);
            } else if (dlg != null && intOf(dlg, "kind") == 47) {
                offered = true;
                press(getInt("gameState") == 4 ? -7 : -6);
            } else if (mode == 1 || (mode == 3 && (sub == 13 || sub == 5))) {
                press(-5);
            } else {
                frames(4);
            }
        }
        return offered;
    }

    /** Walks from (x, y) for some frames with key k, up to the map of scene. */
    static void walkTo(int scene, int x, int y, int k) throws Exception {
        Object hero = get("GameCanvas", "heroSprite");
        setOf(hero, "posX", x);
        setOf(hero, "posY", y);
        hold(k, 20);
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return getInt("lastResult") == scene && getInt("modeCode") == 0 && state() == 11;
            }
        }, 30000);
    }

    /** Holds a key down for n frames, then lets it go. */
    static void hold(int keyCode, int n) throws Exception {
        Object canvas = get("IMARPG7", "canvas");
        call(canvas, "keyPressed", Integer.valueOf(keyCode));
        frames(n);
        call(canvas, "keyReleased", Integer.valueOf(keyCode));
        frames(2);
    }

    static void waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
