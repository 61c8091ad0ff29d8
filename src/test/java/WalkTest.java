/*
 * Moves the hero with arrow keys on one shared new game and checks his position, his animation
 * action and the camera. Tests run in name order, and each one starts wherever the previous one
 * left the hero.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Walking in the village (scene 0): the hero starts at (160, 192), the villager stands at (152, 112). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WalkTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static Object hero;

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.newGame();
        hero = GameHarness.get("GameCanvas", "heroSprite");
    }

    static int x() throws Exception {
        return GameHarness.intOf(hero, "posX");
    }

    static int y() throws Exception {
        return GameHarness.intOf(hero, "posY");
    }

    @Test
    public void a_anActorStopsTheHero() throws Exception {
        GameHarness.hold(UP, 40);
        assertEquals(160, x());
        Object villager = ((Object[]) GameHarness.get("GameCanvas", "actorList"))[0];
        // The villager stops the hero below the villager. y - 10 must be at least the villager's y
        // + 6, so a villager at 112 leaves the hero at y 128 or more.
        assertTrue(y() - 10 >= GameHarness.intOf(villager, "posY") + 6);
        assertTrue(y() < 192);
    }

    @Test
    public void b_arrowsMoveTheHeroTheAnimationFollowsAndTheCameraFollows() throws Exception {
        int x0 = x(), cam0 = GameHarness.getInt("cameraX");
        // keyPressed and keyReleased are called directly on the canvas so the key stays down for
        // all 20 frames. The action is 5 while walking right and 1 two frames after release.
        GameHarness.call(GameHarness.get("IMARPG7", "canvas"), "keyPressed", Integer.valueOf(RIGHT));
        GameHarness.frames(20);
        assertEquals(5, GameHarness.intOf(hero, "action"));
        GameHarness.call(GameHarness.get("IMARPG7", "canvas"), "keyReleased", Integer.valueOf(RIGHT));
        GameHarness.frames(2);
        assertEquals(1, GameHarness.intOf(hero, "action"));
        assertTrue(x() > x0 + 40);
        assertTrue(GameHarness.getInt("cameraX") > cam0);
    }

    @Test
    public void c_theCollisionLayerStopsTheHeroAtTheWall() throws Exception {
        GameHarness.hold(DOWN, 6);
        GameHarness.hold(LEFT, 100);
        int stop = x();
        GameHarness.hold(LEFT, 10);
        assertEquals(stop, x());
        // The wall holds x at one value that is at least 24, and by then cameraX has reached 0.
        assertTrue(stop >= 16 + 8);
        assertEquals(0, GameHarness.getInt("cameraX"));
    }

    @Test
    public void d_theNearestOfTwoActorsAheadStopsTheHero() throws Exception {
        Object[] actors = (Object[]) GameHarness.get("GameCanvas", "actorList");
        // The hero is at (264, 240). Actor 3 moves to y 223 and actor 4 to (264, 221), both ahead
        // of him. The nearer one stops the hero after one step, at y 239.
        GameHarness.setOf(hero, "posX", 264);
        GameHarness.setOf(hero, "posY", 240);
        GameHarness.setOf(actors[3], "posY", 223);
        GameHarness.setOf(actors[4], "posX", 264);
        GameHarness.setOf(actors[4], "posY", 221);
        GameHarness.frames(2);
        GameHarness.hold(UP, 6);
        assertEquals(239, y());
        GameHarness.setOf(actors[3], "posY", 176);
        GameHarness.setOf(actors[4], "posY", 288);
    }
}
