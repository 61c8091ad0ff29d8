import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BattleLossTest {
    /** Fighter A's battle may be lost: when the heroes fall they come back with 1 HP and the map goes on. */
    @Test
    public void aBattleThatMayBeLostReturnsToTheMapWithTheHeroesAtOneHp() throws Exception {
        GameHarness.newGame();
        Object hero = GameHarness.get("GameCanvas", "heroSprite");
        GameHarness.setOf(hero, "posX", Integer.valueOf(240));
        GameHarness.setOf(hero, "posY", Integer.valueOf(176));
        GameHarness.frames(2);
        GameHarness.hold(-4, 3);
        GameHarness.press(-5);
        boolean weakened = false, fought = false;
        for (int i = 0; i < 400 && !(fought && GameHarness.getInt("modeCode") == 0); i++) {
            int mode = GameHarness.getInt("modeCode"), sub = GameHarness.getInt("battleResult");
            Object unit = GameHarness.get("GameCanvas", "activeSprite");
            if (mode == 3) {
                fought = true;
            }
            if (mode == 3 && sub == 2 && unit != null && ((int[]) GameHarness.of(unit, "heroValues"))[17] == 0) {
                if (!weakened) {
                    ((int[]) GameHarness.of(unit, "heroValues"))[3] = 1;
                    weakened = true;
                }
                Object ring = GameHarness.get("GameCanvas", "battlePanel");
                ((int[]) GameHarness.get("GameCanvas", "cursorPositions"))[GameHarness.intOf(ring, "screenId")] = 2;
                GameHarness.press(-5);
            } else if (mode == 1 || (mode == 3 && (sub == 13 || sub == 5))) {
                GameHarness.press(-5);
            } else {
                GameHarness.frames(4);
            }
        }
        assertEquals(0, GameHarness.getInt("modeCode"));
        assertEquals(11, GameHarness.state());
        assertEquals(1, ((int[]) GameHarness.of(hero, "heroValues"))[3]);
        assertEquals(1, ((int[]) GameHarness.get("GameCanvas", "itemCounts"))[21]);
    }
}
