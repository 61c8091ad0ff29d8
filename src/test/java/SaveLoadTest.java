/*
 * Saves into slot 1 through the field menu and imitates a restart by clearing the slot summary,
 * lastResult and all variables, then calling syncRecordStore(false, -1). It then loads the slot
 * from the title. snapshot folds scene result, hero place, heroes, every list's entries, gold and
 * variables 17 to 242 into one string, so one equality checks the whole load. The tests run in
 * name order on one game: b saves over a's slot, and c starts from the message b left open.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Saving from the field menu's System tab into the RecordStore, and loading the slot from the title. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {
    static final int DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, BACK = -7;

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.newGame();
    }

    /** Field menu, tab System, the save row: the slot list (kind 17). */
    static void openSaveList() throws Exception {
        GameHarness.press(LSK);
        int[] cursors = (int[]) GameHarness.get("GameCanvas", "cursorPositions");
        // The loop has no limit, so RIGHT must be able to bring cursorPositions[1] to 5.
        while (cursors[1] != 5) {
            GameHarness.press(RIGHT);
        }
        GameHarness.press(FIRE);
        GameHarness.press(FIRE);
    }

    /** The text of the yes/no box reached from the window through the child path. */
    static int asked(Object node, int... path) throws Exception {
        for (int i : path) {
            // Each index picks one child, so asked(dialog, 0, 0, 3) reads the textId of
            // children[0].children[0].children[3].
            node = ((Object[]) GameHarness.of(node, "children"))[i];
        }
        return GameHarness.intOf(node, "textId");
    }

    static int next() throws Exception {
        return GameHarness.getInt("noticeTextId");
    }

    /** Scene, hero place, heroes, item and quest lists, gold and the slot's variables, as text. */
    static String snapshot() throws Exception {
        Object hero = GameHarness.get("GameCanvas", "heroSprite");
        StringBuilder b = new StringBuilder(GameHarness.getInt("lastResult") + " " + GameHarness.intOf(hero, "posX") + ","
            + GameHarness.intOf(hero, "posY") + " gold " + GameHarness.getInt("gold"));
        for (Object h : (Object[]) GameHarness.get("GameCanvas", "heroes")) {
            b.append(Arrays.toString((short[]) GameHarness.of(h, "attrs"))).append(Arrays.toString((int[]) GameHarness.of(h, "heroValues")));
        }
        for (Object head : (Object[]) GameHarness.get("GameCanvas", "listHeads")) {
            for (Object e = GameHarness.of(head, "next"); e != null; e = GameHarness.of(e, "next")) {
                b.append(" ").append(GameHarness.intOf(e, "itemId")).append("x").append(GameHarness.intOf(e, "count"));
            }
            b.append(" |");
        }
        // copyOfRange's end is exclusive, so indexes 17 to 242 are compared and variables 0 to 16
        // are left out.
        return b.append(Arrays.toString(Arrays.copyOfRange(GameHarness.vars(), 17, 243))).toString();
    }

    @Test
    public void a_aSavedGameComesBackFromTheTitleAfterARestart() throws Exception {
        // Holding DOWN walks through the village's south exit, and waitMap lets scene 1 load
        // before anything is changed, so the save is made there.
        GameHarness.hold(DOWN, 60);
        GameHarness.waitMap();
        GameHarness.hold(RIGHT, 4);
        GameHarness.call("GameCanvas", "adjustItem", 1, 1, 3);
        GameHarness.set("GameCanvas", "gold", 1234);
        // A quest entry is made by hand, an Effect with itemId 2 appended to list 10, so the
        // snapshot covers that list too.
        Object quest = GameHarness.call("Effect", "obtain");
        GameHarness.setOf(quest, "itemId", 2);
        GameHarness.call(((Object[]) GameHarness.get("GameCanvas", "listHeads"))[10], "append", quest);
        GameHarness.vars()[100] = 300;
        String saved = snapshot();
        openSaveList();
        GameHarness.press(FIRE);
        // 1922 is the question for the empty slot; in test b the used slot asks 1921 instead, and
        // 1923 follows the save in both.
        assertEquals(1922, asked(GameHarness.get("GameCanvas", "dialog"), 0, 0, 3));
        GameHarness.press(FIRE);
        assertEquals(1923, next());
        int[] summary = ((int[][]) GameHarness.get("GameCanvas", "saveSummaries"))[0];
        assertEquals(1, summary[0]);       // saved once
        assertEquals(1, summary[5]);       // in scene 1
        // played on after the save: none of this may come back with the load
        GameHarness.call("GameCanvas", "adjustItem", 0, 0, 2);
        GameHarness.vars()[101] = 7;
        restartAndLoad();
        assertEquals(saved, snapshot());
    }

    /**
     * From the save message back to the title (System row 4, yes), a restart (the statics as at
     * start-up, then the start-up read of the record store) and the load of slot 1 from the title.
     */
    static void restartAndLoad() throws Exception {
        GameHarness.press(FIRE);
        GameHarness.press(BACK);
        for (int i = 0; i < 4; i++) {
            GameHarness.press(DOWN);
        }
        GameHarness.press(FIRE);
        GameHarness.press(FIRE);
        GameHarness.waitState(7, 30000);
        ((int[][]) GameHarness.get("GameCanvas", "saveSummaries"))[0] = new int[7];
        GameHarness.set("GameCanvas", "lastResult", -1);
        Arrays.fill(GameHarness.vars(), 0);
        GameHarness.call("GameCanvas", "syncRecordStore", false, -1);
        int[] cursors = (int[]) GameHarness.get("GameCanvas", "cursorPositions");
        while (cursors[0] != 1) {
            GameHarness.press(cursors[0] < 1 ? RIGHT : LEFT);
        }
        GameHarness.press(FIRE);
        GameHarness.press(FIRE);
        assertEquals(1920, asked(GameHarness.get("GameCanvas", "titleMenu"), 0, 3));
        GameHarness.press(FIRE);
        GameHarness.waitMap();
    }

    @Test
    public void b_savingIsRefusedWhereTheSceneForbidsItAndAUsedSlotAsksToOverwrite() throws Exception {
        int[] vars = GameHarness.vars();
        // With variable 17 at 0, the save row shows notice 2013 instead of the slots; after FIRE
        // it is set to 1, and the next two FIRE presses reach the slot's question.
        vars[17] = 0;
        openSaveList();
        assertEquals(2013, next());
        GameHarness.press(FIRE);
        vars[17] = 1;
        GameHarness.press(FIRE);
        GameHarness.press(FIRE);
        assertEquals(1921, asked(GameHarness.get("GameCanvas", "dialog"), 0, 0, 3));
        GameHarness.press(FIRE);
        assertEquals(1923, next());
        // saveSummaries[0][0] counts the saves into slot 1: 1 after test a, 2 now.
        assertEquals(2, ((int[][]) GameHarness.get("GameCanvas", "saveSummaries"))[0][0]);
    }

    @Test
    public void c_aGameSavedInTheVillageListsTheStoreOnceAfterARestartAndALoad() throws Exception {
        GameHarness.press(FIRE);
        for (int i = 0; i < 8 && GameHarness.getInt("modeCode") != 0; i++) {
            // FIRE dismisses the save message, then at most eight BACK presses close the menus
            // until modeCode is 0.
            GameHarness.press(BACK);
        }
        GameHarness.walkTo(0, 80, 40, -1);
        // listHeads[11] is the store list; its size after the load must match the size before the
        // save, so the load must not add its entries again.
        Object store = ((Object[]) GameHarness.get("GameCanvas", "listHeads"))[11];
        Object entries = GameHarness.call(store, "size");
        openSaveList();
        GameHarness.press(FIRE);
        GameHarness.press(FIRE);
        restartAndLoad();
        // lastResult 0 shows the load returned to the village, where this save was made.
        assertEquals(0, GameHarness.getInt("lastResult"));
        assertEquals(entries, GameHarness.call(store, "size"));
    }
}
