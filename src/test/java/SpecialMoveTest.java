import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpecialMoveTest {
    static final int DOWN = -2, FIRE = -5, LSK = -6, RSK = -7, KEY9 = 57;

    /** The store's last top entry (9), the special movement's item, bought: paid or not by the billing stand-in. */
    static void buyTheMovement() throws Exception {
        GameHarness.press(RSK);
        for (int i = 0; i < 3; i++) {
            GameHarness.press(DOWN);
        }
        GameHarness.press(FIRE);
        assertEquals(9, GameHarness.intOf(GameHarness.of(GameHarness.get("GameCanvas", "dialog"), "model"), "itemId"));
        GameHarness.press(LSK);
        PaymentTest.paymentAnswered();
    }

    static void leave() throws Exception {
        for (int i = 0; i < 5 && GameHarness.getInt("modeCode") != 0; i++) {
            GameHarness.press(RSK);
        }
    }

    /** Key 9: without variable 4 or 18 (the store's item, refused unpaid) a notice (1936 while charging is on); with it the other movement set and back. */
    @Test
    public void keyNineTogglesTheOtherMovementSetOnlyWithItsItem() throws Exception {
        GameHarness.newGame();
        Object hero = GameHarness.get("GameCanvas", "heroSprite");
        buyTheMovement();
        assertEquals(4, GameHarness.getInt("gameState"));
        leave();
        GameHarness.press(KEY9);
        assertEquals(4, GameHarness.getInt("modeCode"));
        assertEquals(1936, GameHarness.getInt("noticeTextId"));
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return GameHarness.getInt("modeCode") == 0;
            }
        }, 10000);
        GameHarness.vars()[4] = 1;
        GameHarness.press(KEY9);
        assertEquals(1, ((short[]) GameHarness.of(hero, "attrs"))[14]);
        assertTrue(GameHarness.intOf(hero, "action") >= 8);
        GameHarness.press(KEY9);
        GameHarness.frames(10);
        assertEquals(0, ((short[]) GameHarness.of(hero, "attrs"))[14]);
        assertTrue(GameHarness.intOf(hero, "action") < 8);
    }
}
