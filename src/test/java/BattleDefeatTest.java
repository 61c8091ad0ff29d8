import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleDefeatTest {
    /** Fighter B's battle may not be lost: the revive offer (unpaid with the billing stand-in), the defeat text, the game-over card, then the title. */
    @Test
    public void losingABattleThatMayNotBeLostEndsOnTheGameOverCard() throws Exception {
        GameHarness.newGame();
        Object hero = GameHarness.get("GameCanvas", "heroSprite");
        GameHarness.setOf(hero, "posX", Integer.valueOf(240));
        GameHarness.setOf(hero, "posY", Integer.valueOf(288));
        GameHarness.frames(2);
        GameHarness.hold(-4, 3);
        GameHarness.press(-5);
        boolean weakened = false, offered = false;
        for (int i = 0; i < 300 && GameHarness.state() != 14; i++) {
            int mode = GameHarness.getInt("modeCode"), sub = GameHarness.getInt("battleResult");
            Object unit = GameHarness.get("GameCanvas", "activeSprite");
            Object dlg = GameHarness.get("GameCanvas", "dialog");
            if (mode == 3 && sub == 2 && unit != null && ((int[]) GameHarness.of(unit, "heroValues"))[17] == 0) {
                if (!weakened) {
                    ((int[]) GameHarness.of(unit, "heroValues"))[3] = 1;
                    weakened = true;
                }
                Object ring = GameHarness.get("GameCanvas", "battlePanel");
                ((int[]) GameHarness.get("GameCanvas", "cursorPositions"))[GameHarness.intOf(ring, "screenId")] = 2;
                GameHarness.press(-5);
            } else if (dlg != null && GameHarness.intOf(dlg, "kind") == 47) {
                offered = true;
                GameHarness.press(GameHarness.getInt("gameState") == 4 ? -7 : -6);
            } else if (mode == 1 || (mode == 3 && (sub == 13 || sub == 5))) {
                GameHarness.press(-5);
            } else {
                GameHarness.frames(4);
            }
        }
        assertTrue(offered);
        assertEquals(4, GameHarness.getInt("gameState"));
        assertEquals(14, GameHarness.state());
        GameHarness.press(-5);
        GameHarness.waitState(6, 5000);
    }
}
