/*
 * Opens three payment windows (a store entry, a hand-built money window and the battle special)
 * and presses LSK in each. It checks the order id, the amount and, for the store, the description
 * sent, and that the refused answer, gameState 4, changes nothing. saved and paymentAnswered are
 * also used by PaidPurchaseTest. The tests run in name order on one game started once.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The payment path with the billing stand-in, which answers unpaid: nothing is granted or saved. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PaymentTest {
    static final int FIRE = -5, LSK = -6, RSK = -7;

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.newGame();
    }

    static byte[] saved() throws Exception {
        RecordStore store = RecordStore.openRecordStore("RPG7_SEK790", true);
        // Record 1 is read only if the store has records; otherwise an empty array is returned, so
        // the before and after reads can still be compared.
        byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : new byte[0];
        // Each openRecordStore has to be matched by closeRecordStore, so this read leaves the
        // store's open count as it found it.
        store.closeRecordStore();
        return data;
    }

    /** Waits for launchPayment's answer; the payment hides and shows the canvas, whose pause (state 16) RSK leaves. */
    static void paymentAnswered() throws Exception {
        GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return GameHarness.getInt("gameState") >= 3 && !((Boolean) GameHarness.get("GameCanvas", "paymentPending"));
            }
        }, 10000);
        // The four frames let the hide and show caused by the payment happen before the pause is
        // checked.
        GameHarness.frames(4);
        if (GameHarness.state() == 16) {
            GameHarness.press(RSK);
        }
    }

    static int kind() throws Exception {
        return GameHarness.intOf(GameHarness.get("GameCanvas", "dialog"), "kind");
    }

    @Test
    public void a_buyingAStoreEntryAsksForItsPriceAndIsRefused() throws Exception {
        int gold = GameHarness.getInt("gold");
        int[] hero = (int[]) GameHarness.of(((Object[]) GameHarness.get("GameCanvas", "heroes"))[0], "heroValues");
        int level = hero[13];
        GameHarness.vars()[15] = 7;
        // Taken before the purchase, so any write to the record by the refused purchase would fail
        // the comparison at the end.
        byte[] before = saved();
        GameHarness.press(RSK);
        GameHarness.press(FIRE);
        GameHarness.press(FIRE);
        GameHarness.press(LSK);
        paymentAnswered();
        assertEquals("1", GameHarness.get("GameCanvas", "paymentOrderId"));
        assertEquals(20, GameHarness.getInt("paymentAmount"));
        assertEquals("全队等级提升5级资费2元", GameHarness.get("GameCanvas", "paymentDescription"));
        assertEquals(4, GameHarness.getInt("gameState"));
        // State 11, with gold and hero 0's heroValues[13] unchanged, shows the refusal granted
        // nothing.
        assertEquals(11, GameHarness.state());
        assertEquals(gold, GameHarness.getInt("gold"));
        assertEquals(level, hero[13]);
        assertArrayEquals(before, saved());
        GameHarness.press(RSK);
        GameHarness.press(RSK);
        GameHarness.press(RSK);
        assertEquals(0, GameHarness.getInt("modeCode"));
    }

    @Test
    public void b_theMoneyWindowGoesFromProcessingToThePayment() throws Exception {
        Object window = GameHarness.call("SceneNode", "obtain");
        GameHarness.call(window, "configure", 55, 0, 0, 240, 320, true);
        GameHarness.setOf(window, "ownsDialog", true);
        GameHarness.set("GameCanvas", "dialog", window);
        GameHarness.call("GameCanvas", "setMode", (byte) 4);
        // Two frames let the new window start; gameState 0 before LSK is its processing step.
        GameHarness.frames(2);
        assertEquals(0, GameHarness.getInt("gameState"));
        GameHarness.press(LSK);
        paymentAnswered();
        assertEquals("3", GameHarness.get("GameCanvas", "paymentOrderId"));
        assertEquals(20, GameHarness.getInt("paymentAmount"));
        assertEquals(4, GameHarness.getInt("gameState"));
        // The refused window stays the dialog, with kind 55, until RSK closes it and modeCode
        // returns to 0.
        assertEquals(55, kind());
        GameHarness.press(RSK);
        assertEquals(0, GameHarness.getInt("modeCode"));
    }

    @Test
    public void c_theBattleSpecialIsRefusedAndTheRingComesBack() throws Exception {
        GameHarness.fightFrom(240, 176);
        GameHarness.ringCommand(5);
        assertEquals(47, kind());
        assertEquals(7, GameHarness.intOf(GameHarness.of(GameHarness.get("GameCanvas", "dialog"), "model"), "itemId"));
        GameHarness.press(LSK);
        paymentAnswered();
        assertEquals("7", GameHarness.get("GameCanvas", "paymentOrderId"));
        assertEquals(4, GameHarness.getInt("gameState"));
        GameHarness.press(RSK);
        // After the refusal and RSK, a hero is on the ring again, so the battle goes on.
        assertTrue(GameHarness.heroOnRing());
    }
}
