/*
 * Turns on the billing class's private paid flag once, so every launchPayment answer in this class
 * counts as paid, then checks each purchase's grant. The tests share one game in name order. pay
 * presses LSK in the open payment window and waits with PaymentTest.paymentAnswered.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * What a paid purchase grants (applyEvent) and that it is saved. The billing stand-in answers
 * unpaid; this test alone sets its private field by reflection.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PaidPurchaseTest {
    static final int DOWN = -2, FIRE = -5, LSK = -6, RSK = -7;

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.newGame();
        GameHarness.set("uc.payment.PayPlatform", "paid", Boolean.TRUE);
    }

    static int[] hero(int k) throws Exception {
        // Returns the hero's heroValues array itself, so a value read before a purchase can be
        // compared with the same index after it.
        return (int[]) GameHarness.of(((Object[]) GameHarness.get("GameCanvas", "heroes"))[k], "heroValues");
    }

    static Object model() throws Exception {
        return GameHarness.of(GameHarness.get("GameCanvas", "dialog"), "model");
    }

    /** LSK in a payment window, then launchPayment's answer (3 paid), out of the pause the payment causes. */
    static void pay() throws Exception {
        GameHarness.press(LSK);
        PaymentTest.paymentAnswered();
        assertEquals(3, GameHarness.getInt("gameState"));
    }

    @Test
    public void a_storeEntriesGrantAVariableAndLevelsAndSaveThem() throws Exception {
        int level = hero(3)[13];
        GameHarness.press(RSK);
        GameHarness.press(FIRE);
        GameHarness.press(DOWN);
        GameHarness.press(FIRE);
        pay();
        // Byte 91 (84 + 4 × 1 + 3) of record 1 must also read 2, the same as variable 1, so the
        // grant reached the save.
        assertEquals(2, GameHarness.vars()[1]);
        byte[] saved = PaymentTest.saved();
        assertEquals(2, saved[84 + 4 * 1 + 3]);
        GameHarness.press(RSK);
        GameHarness.press(FIRE);
        pay();
        // level was read before either purchase, so this checks a raise of exactly 5 on hero 3's
        // heroValues[13].
        assertEquals(level + 5, hero(3)[13]);
        GameHarness.press(RSK);
        GameHarness.press(RSK);
        GameHarness.press(RSK);
    }

    @Test
    public void a2_theSpecialMovementsItemLetsKeyNineSwitchTheMovementSet() throws Exception {
        SpecialMoveTest.buyTheMovement();
        assertEquals(3, GameHarness.getInt("gameState"));
        assertEquals(1, GameHarness.vars()[4]);
        SpecialMoveTest.leave();
        GameHarness.press(SpecialMoveTest.KEY9);
        assertEquals(1, ((short[]) GameHarness.of(GameHarness.get("GameCanvas", "heroSprite"), "attrs"))[14]);
        GameHarness.press(SpecialMoveTest.KEY9);
    }

    @Test
    public void b_theMoneyWindowGivesItsGoldAndAccessoriesComeIntoTheBag() throws Exception {
        int gold = GameHarness.getInt("gold");
        // Builds the money window the way PaymentTest.b does: a kind 55 SceneNode over 240x320
        // that owns the dialog, made the canvas dialog in mode 4.
        Object window = GameHarness.call("SceneNode", "obtain");
        GameHarness.call(window, "configure", 55, 0, 0, 240, 320, true);
        GameHarness.setOf(window, "ownsDialog", true);
        GameHarness.set("GameCanvas", "dialog", window);
        GameHarness.call("GameCanvas", "setMode", (byte) 4);
        pay();
        assertEquals(gold + 3000, GameHarness.getInt("gold"));
        GameHarness.press(RSK);
        // With paymentItemId 4 and paymentPending true, paymentAnswered waits for the game to
        // handle item 4's answer with no window open; list 6 must then hold one each of items 63,
        // 66 and 69.
        GameHarness.set("GameCanvas", "paymentItemId", 4);
        GameHarness.set("GameCanvas", "paymentPending", true);
        PaymentTest.paymentAnswered();
        Object bag = ((Object[]) GameHarness.get("GameCanvas", "listHeads"))[6];
        for (int id : new int[] { 63, 66, 69 }) {
            assertEquals(1, GameHarness.intOf(GameHarness.call(bag, "find", id), "count"));
        }
    }

    @Test
    public void c_theFarmersOfferGivesBonusPointsAndAVariable() throws Exception {
        GameHarness.vars()[31] = 3;
        GameHarness.walkTo(1, 160, 350, DOWN);
        int points = GameHarness.getInt("bonusPoints");
        GameHarness.talkFrom(144, 112);
        // FIRE passes the farmer's messages, at most ten, while modeCode stays 1; the offer
        // window's model then carries itemId 5.
        for (int i = 0; i < 10 && GameHarness.getInt("modeCode") == 1; i++) {
            GameHarness.press(FIRE);
        }
        assertEquals(5, GameHarness.intOf(model(), "itemId"));
        pay();
        assertEquals(points + 5, GameHarness.getInt("bonusPoints"));
        assertEquals(2, GameHarness.vars()[0]);
        GameHarness.press(RSK);
        assertEquals(0, GameHarness.getInt("modeCode"));
        GameHarness.walkTo(0, 80, 40, -1);
    }

    @Test
    public void d_inBattleTheReviveHealsAndTheSpecialStrikes() throws Exception {
        GameHarness.talkFrom(240, 288);
        // The loop has no limit: on a hero's turn the active sprite's heroValues[3] is set to 1
        // before ring command 2, messages are passed with FIRE, and other frames are stepped four
        // at a time until a dialog is open in modeCode 3.
        while (GameHarness.get("GameCanvas", "dialog") == null || GameHarness.getInt("modeCode") != 3) {
            if (GameHarness.heroOnRing()) {
                ((int[]) GameHarness.of(GameHarness.get("GameCanvas", "activeSprite"), "heroValues"))[3] = 1;
                GameHarness.ringCommand(2);
            } else if (GameHarness.getInt("modeCode") == 1) {
                GameHarness.press(FIRE);
            } else {
                GameHarness.frames(4);
            }
        }
        assertEquals(6, GameHarness.intOf(model(), "itemId"));
        pay();
        // After the paid revive, hero 0's heroValues[3] equals heroValues[4]; closing the window
        // then shows notice 2082.
        assertEquals(hero(0)[4], hero(0)[3]);
        GameHarness.press(RSK);
        assertEquals(2082, GameHarness.getInt("noticeTextId"));
        GameHarness.heroTurn();
        GameHarness.ringCommand(5);
        assertEquals(7, GameHarness.intOf(model(), "itemId"));
        pay();
        // The paid special sets actionTarget to 1, and after RSK battleMode reads 7.
        assertEquals(1, GameHarness.getInt("actionTarget"));
        GameHarness.press(RSK);
        assertEquals(7, GameHarness.getInt("battleMode"));
    }
}
