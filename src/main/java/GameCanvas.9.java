import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 游戏主画布。
 */
public final class GameCanvas extends Canvas implements Runnable, GameListener
{

     static Scene currentScene;
 	 static SceneNode dialog = null;
 	 static SceneNode shopPanel = null;
 	 static SceneNode activeMenu = null;
 	 static int fadeStep;
 	 static int cameraX;
 	 static int counter;
 	 static int cameraMode;
 	 static short cursorX;
 	 static short cursorY;
 	 static short cursorCol;
 	 static short cursorY2;
 	 static short mapOffsetX;
 	 static short cameraMaxY;
 	 static int beginEnemyTurn;
 	 static Sprite activeUnit = null;
 	 static Sprite chooseEnemyAction = null;
 	 static int battleStep = 0;
 	 static int actorRowX = 0;
 	 static int[] stateValues = new int[16];
 	 static int[] slotValues = new int[16];
 	 static int[] flagTable = new int[448];
 	 static int lastKey = -1;
 	 static Sprite iconSprite = null;
 	 static Sprite[] heroes = null;
 	 static Sprite[] actors = null;
 	 static Sprite[] enemies = null;
 	 static Sprite boss = null;
 	 static int[][] dbRecords;
 	 static int[][] flagTable2;
 	 static int[][] cityTable;
 	 static int[][] enemyGroups;
 	 static int[][] scriptTable;
 	 static int callTarget = 0;
 	 static int activePanelIndex = 0;
 	 static int mapTop = 0;
 	 static int callMode = 0;
 	 static int mapScale = 0;
     static int[] actionParams = new int[64];
 	 static int[] actionArgs = null;
     static int unitTotal;
 	 static int activeIndex = 0;
 	 static int currentUnitIndex = 0;
 	 static int actionTarget = 0;
 	 static int effectCount2;
 	 static int[] effectBuffer = new int[192];
 	 static int renderFlags = 0;
 	 static int damageBase = 0;
 	 static int actionFlags = 0;
 	 static int[] cursorPositions = new int[32];
 	 static int[] effectTimers = new int[40];

      private static void drawUnitNames(Graphics g){
          String s1 = "";
          /** 目标阵营团的成员人数        */
          int win = damageBase > 0 ? damageBase : countAliveUnits(actors[activeIndex].heroValues[17]);

          drawFramedBox(g, 16705994, 0, 220, 240, 25, -1, 11, -1);

          if (actors[activeIndex].heroValues[17] == 0) {

              //单目标
              if (win == 1) {
                  s1 = getString(2008 + actors[activeIndex].heroValues[22]);
              } else  //多目标
              {
                  for (int i = 0; i < 4; i++) {
                      if (heroes[i].heroStats[13] == 1 && (heroes[i].heroValues[18] & 0x1) == 0) {
                          s1 = s1 + "  " + getString(2008 + i);
                      }
                  }
              }
          } else {
              if (actors[activeIndex].heroValues[17] == 1) {
                  if (win == 1) {
                      s1 = getString(1444 + enemyGroups[actionArgs[2]][0 + countPartyMembers()]);
                  } else {
                      // Enemy actors are read from actors[index + k], right after the units of the
                      // current unit's faction. k advances only for group slots that are filled,
                      // so it stays aligned with the spawned actors.
                      int index = countUnits(actors[currentUnitIndex].heroValues[17]);
                      int k = 0;
                      for (int j = 0; j < 3; j++) {
                          if (enemyGroups[actionArgs[2]][0 + j] == -1 ||
                              enemyGroups[actionArgs[2]][0 + j + getBonusFlag(j)] == -1) {
                              continue;
                          }
                          if (null != actors[index + k] && (actors[index + k].heroValues[18] & 0x1) == 0) {
                              s1 = s1 + "  " + getString(1444 + enemyGroups[actionArgs[2]][0 + j + getBonusFlag(j)]);
                          }
                          k++;
                      }
                  }
              }
          }

          drawOutlinedText(g, s1, 120, 224, 17, 0, 0);
      }

     static void drawCommandMenu(Graphics g, SceneNode node)
     {
     	 int index = cursorPositions[node.screenId];
     	 iconSprite.drawFrameAt(g, 120, 140, 52);

         for (int i = 0; i < 6; i++) {
             iconSprite.drawFrameAt(g, GameListener.menuX[i], GameListener.menuY[i], 53);
             iconSprite.drawFrameAt(g, GameListener.menuX[i], GameListener.menuY[i], (index == i ? 60 : 54) + i);
         }

        drawIconByType(g, 82, 184, 230, 2);
     }
     
    private static int getActionFlags(int menuType, int index) {
        int result = 0;

        switch (menuType) {
            case 0:
                result = 34;

                break;
            case 1:
                result = 0;

                switch (cityTable[index][0]) {
                    case 0:
                        result = 33;

                        break;

                    case 1:
                        result = 34;

                        break;

                    case 2:
                        result = 36;

                        break;

                    default:
                        break;
                }

                for (int magicSlot = 4; magicSlot <= 7; magicSlot += 2) {
                    if (cityTable[index][magicSlot] == 5) {
                        // This turns 33 into 17 and 34 into 18. Only columns 4 and 6 are checked
                        // here.
                        result = (result | 16) & ~32; //set bit 16, clear bit 32
                        return result;
                    }
                }

                return result;
            case 2:
                actionFlags = 0;

                switch (flagTable2[index][2]) {
                    case 0:
                        result = 33;

                        break;

                    case 1:
                        result = 34;

                        break;

                    default:
                        break;
                }

                // Only columns 5 and 7 are checked in this table.
                for (int magicSlot = 5; magicSlot <= 7; magicSlot += 2) {
                    if (flagTable2[index][magicSlot] == 5) {
                        result = (result | 16) & ~32; //set bit 16, clear bit 32
                        return result;
                    }
                }

                return result;
            default:
                break;
        }

        return result;
    }

	 private static int buildUnitMask(int actorIndex)
	 {
	 	 Sprite s;
	 	 int mask = 0;
	 	 // The flag bits are 0x20 (skip units with bit 0 of heroValues[18] set), 0x4 (current unit
	 	 // only), 0x8 (everyone but the current unit), 0x1 (same faction only) and 0x2 (other
	 	 // faction only). For example, 33 = 0x20 | 0x1.
	 	 int actorFaction = actors[currentUnitIndex].heroValues[17];

	 	 for (int i = 0; i < unitTotal; i++) {
	 	 	 s = actors[i];
	 	 	 // Each unit is first added and then removed by the first rule that excludes it.
	 	 	 // Because 1 << i wraps at 32, unitTotal must stay at or below 32.
	 	 	 mask |= 1 << i;

	 	 	 if ((actorIndex & 0x20) != 0 && (s.heroValues[18] & 0x1) != 0) {
	 	 	 	 mask &= ~(1 << i);
	 	 	 } else if ((actorIndex & 0x4) != 0 && i != currentUnitIndex) {
	 	 	 	 mask &= ~(1 << i);
	 	 	 } else if ((actorIndex & 0x8) != 0 && i == currentUnitIndex) {
	 	 	 	 mask &= ~(1 << i);
	 	 	 } else if ((actorIndex & 0x1) != 0 && s.heroValues[17] != actorFaction) {
	 	 	 	 mask &= ~(1 << i);
	 	 	 } else if ((actorIndex & 0x2) != 0 && s.heroValues[17] == actorFaction) {
	 	 	 	 mask &= ~(1 << i);
	 	 	 }
	 	 }

	 	 return mask;
	 }

	 private static int countAliveUnits(int faction)
	 {
	 	 int am = 0;

	 	 for (int i = 0; i < unitTotal; i++) {
	 	 	 if (((actors[i].heroValues[18] & 1) == 0) && (actors[i].heroValues[17]
	 	 	 		 == faction)) {
	 	 	 	 am++;
	 	 	 }
	 	 }

	 	 return am;
	 }

	 private static int countUnits(int faction)
	 {
	 	 int am = 0;

	 	 for (int i = 0; i < unitTotal; i++) {
	 	 	 if (actors[i].heroValues[17] == faction) {
	 	 	 	 am++;
	 	 	 }
	 	 }

	 	 return am;
	 }

	 private static boolean allUnitsIdle()
	 {
	 	 boolean finished = true;

	 	 // Every unfinished sprite is ticked on each call. The result is true only when all
	 	 // enemies and the boss report tileW.
	 	 for (int i = 0; i < unitTotal; i++) {

	 	 	 if (enemies[i].tileW) {
	 	 	 	 continue;
	 	 	 }

	 	 	 enemies[i].tick();
	 	 	 finished = false;
	 	 }

	 	 if (!boss.tileW) {
	 	 	 boss.tick();
	 	 	 finished = false;
	 	 }

	 	 return finished;
	 }

	 private static void drawUnits(Graphics g, int xAdjust, int yAdjust)
	 {
	 	 for (int i = 0; i < unitTotal; i++) {

	 	 	 if (enemies[i].tileW || enemies[i].heroStats[1] != 1) {
	 	 	 	 continue;
	 	 	 }

	 	 	 enemies[i].drawAt(g, xAdjust, yAdjust);
	 	 }

	 	 if (!boss.tileW && boss.heroStats[1] == 1) {
	 	 	 boss.drawAt(g, xAdjust, yAdjust);
	 	 }
	 }

	 private static void clearEffects()
	 {
	 	 for (int i = 0; i < 40; i++) {
	 	 	 effectTimers[i] = 0;
	 	 }
	 }

	 private static void applySkillEffects(int skillId, Sprite target)
	 {
	 	 int col;
	 	 int effectId;
	 	 int skillValue;
	 	 int chance;
	     int cntl = 0;         // resistance percent of the target
	     int cntr = 0;         // chance scale percent of the target

	 	 clearEffects();

	 	 // Each skill row holds three (effect id, value, chance) triples, at columns 4, 7 and 10.
	 	 for (col = 4; col <= 10; col += 3) {
	 	 	 effectId = cityTable[skillId][col];
	 	 	 skillValue = cityTable[skillId][col + 1];
	 	 	 chance = cityTable[skillId][col + 2];

	 	 	 int random = randomRange(0, 100);

	 	 	 // Only faction 1 targets look up a resistance record. dbRecords holds triples at 28,
	 	 	 // 31 and 34, and the first one whose id matches wins.
	 	 	 if (target.heroValues[17] == 1) {
	 	 	 	 for (int key = 28; key <= 34; key += 3) {
	 	 	 	 	 if (dbRecords[target.heroValues[22]][key] != effectId) {
	 	 	 	 	 	 continue;
	 	 	 	 	 }

	 	 	 	 	 cntl = dbRecords[target.heroValues[22]][key + 1];
	 	 	 	 	 cntr = dbRecords[target.heroValues[22]][key + 2];

	 	 	 	 	 // A resistance of 1..99 scales both numbers. For example, value 40 with cntl
	 	 	 	 	 // 25 becomes 30, and chance 80 with cntr 50 becomes 40. A resistance of 100
	 	 	 	 	 // blocks the effect at the check below.
	 	 	 	 	 if (cntl > 0 && cntl < 100) {
	 	 	 	 	 	 skillValue = (skillValue * (100 - cntl)) / 100;
	 	 	 	 	 	 chance = (chance * cntr) / 100;
	 	 	 	 	 }
	 	 	 	 	 break;
	 	 	 	 }
	 	 	 }

	 	 	 // effectId indexes effectTimers, so it must be below 40. An id of 0 marks an empty
	 	 	 // triple.
	 	 	 if (effectId != 0 && random <= chance && cntl != 100) {
	 	 	 	 effectTimers[effectId] = skillValue;
	 	 	 }
	 	 }

	 	 // Effect 5 survives only when bit 0 of heroValues[18] is set. Effects 1/2 and 3/4 are
	 	 // dropped when heroValues[3] or heroValues[5] already equals its paired value.
	 	 if (effectTimers[5] > 0 && ((target.heroValues[18] & 1) == 0)) {
	 	 	 effectTimers[5] = 0;
	 	 }

	 	 if ((effectTimers[1] > 0 || effectTimers[2] > 0) && (
	 	 			 target.heroValues[3] == target.heroValues[4])) {
	 	 	 effectTimers[1] = 0;
	 	 	 effectTimers[2] = 0;
	 	 }

	 	 if ((effectTimers[3] > 0 || effectTimers[4] > 0) && (
	 	 			 target.heroValues[5] == target.heroValues[6])) {
	 	 	 effectTimers[3] = 0;
	 	 	 effectTimers[4] = 0;
	 	 }
	 }

	 private static void computeAttackDamage(int attacker, int defender, int type, int skillId)
	 {
	 	 Sprite pCaster;
	 	 Sprite pTarget;
	 	 int skillPower = 0;
	 	 int damage = 0;

	 	 pCaster = actors[attacker];
	 	 pTarget = actors[defender];

	 	 // A non-negative lastKey replaces the whole computation with that fixed value, whatever
	 	 // the attack type.
	 	 if (lastKey >= 0) {
	 	 	 effectTimers[6] = lastKey;
	 	 	 return;
	 	 }

	 	 switch (type) {
	 	 	 case 0:
	 	 	 	 skillPower = dbRecords[pTarget.heroValues[22]][36];

	 	 	 	 if (pCaster.heroValues[17] == 1) {
	 	 	 	 	 // Worked example: heroValues[7] 30 plus heroMaxValues[15] 10 against a
	 	 	 	 	 // defender sum of 50 gives 40 * 200 / 250 = 32.
	 	 	 	 	 damage = (pCaster.heroValues[7] + pCaster.heroMaxValues[15]) * 200;
	 	 	 	 	 damage /= (200 + pTarget.heroValues[9] + pTarget.heroMaxValues[10]);
	 	 	 	 }

	 	 	 	 if (pCaster.heroValues[17] == 0) {
	 	 	 	 	 // skillPower lowers the numerator by 2 per point. With skillPower 25 the
	 	 	 	 	 // factor is 150, so the example above gives 40 * 150 / 250 = 24.
	 	 	 	 	 damage = (pCaster.heroValues[7] + pCaster.heroMaxValues[15]) * (
	 	 	 	 	 				 200 - (skillPower * 2));
	 	 	 	 	 damage /= (200 + pTarget.heroValues[9] + pTarget.heroMaxValues[10]);
	 	 	 	 }

	 	 	 	 effectTimers[6] = damage;

	 	 	 	 return;
	 	 	 case 1:

	 	 	 	 applySkillEffects(actionTarget, pTarget);

	 	 	 	 if (effectTimers[6] > 0) {
	 	 	 	 	 // effectTimers[6] here is the value applySkillEffects wrote for effect 6. If
	 	 	 	 	 // it is not positive, it is left as written and no damage formula runs.
	 	 	 	 	 damage = pCaster.heroValues[8] + effectTimers[6] + pCaster.heroMaxValues[17];
	 	 	 	 	 damage =  (damage * 200) / (200 + pTarget.heroValues[9] + pTarget.heroMaxValues[10]);

	 	 	 	 	 effectTimers[6] = damage;
	 	 	 	 	 return;
	 	 	 	 }

	 	 	 	 break;
	 	 	 case 2:
	 	 	 	 clearEffects();
	 	 	 	 updateEffectFlags(skillId, pTarget);
	 	 	 	 break;
	 	 	 default:
	 	 	 	 break;
	 	 }
	 }

	 private static void applyAttackResult(int attacker, int target, int attackType)
	 {
	 	 Sprite pCaster = actors[attacker];
	 	 Sprite pTarget = actors[target];
	 	 int damage = randomRange(80, 120);
	 	 int rnd2 = (lastKey >= 0) ? 100 : randomRange(0, 100);
	 	 int rnd3 = (lastKey >= 0) ? 0 : randomRange(0, 100);

	 	 // A negative stored amount returns at once, so heroValues[20] keeps its earlier value.
	 	 if (pTarget.heroValues[19] < 0) {
	 	 	 return;
	 	 }

	 	 switch (attackType) {
	 	 	 case 0:
	 	 	 	 pTarget.heroValues[20] = 0;
	 	 	 	 break;
	 	 	 case 1:
	 	 	 	 pTarget.heroValues[20] = 4;
	 	 	 	 rnd2 = 100;

	 	 	 	 if (effectTimers[6] <= 0) {
	 	 	 	 	 rnd3 = 100;
	 	 	 	 }
	 	 	 	 break;
	 	 	 case 2:
	 	 	 	 pTarget.heroValues[20] = 3;
	 	 	 	 rnd2 = 100;
	 	 	 	 rnd3 = 100;
	 	 	 	 break;
	 	 	 default:
	 	 	 	 break;
	 	 }

	 	 // The threshold is capped at 99 and is 0 whenever heroMaxValues[29] > 0. Attack types 1
	 	 // and 2 and a set lastKey force rnd2 to 100, so for them this branch never runs. When it
	 	 // does run, the stored amount becomes 0 and heroValues[3] is left alone.
	 	 if (rnd2 < Math.min(99, pTarget.heroMaxValues[29] > 0 ? 0 : (pTarget.heroValues[11] + pTarget.heroMaxValues[16]))) {
	 	 	 pTarget.heroValues[19] = 0;
	 	 	 pTarget.heroValues[20] = 1;
	 	 	 return;
	 	 }

	 	 // Halving comes before the multiplier. For example, a roll of 100 becomes 50 when
	 	 // heroValues[24] == 3.
	 	 damage = damage / ((pTarget.heroValues[24] == 3) ? 2 : 1);

	 	 byte mx;

	 	 // rnd3 is 0 when lastKey >= 0, so this passes whenever the threshold is positive. It is
	 	 // forced to 100 for type 2, and for type 1 when effectTimers[6] <= 0, so the 99 cap keeps
	 	 // those off this path.
	 	 if (rnd3 < Math.min(99, pCaster.heroValues[10] + pCaster.heroMaxValues[13])) {
	 	 	 mx = (byte)((pTarget.heroValues[17] == 1) ? 4 : 3);
	 	 	 pTarget.heroValues[20] = 2;
	 	 	 startWobble(3, (short)4, (short)0);
	 	 } else {
	 	 	 mx = (byte)2;
	 	 }

	 	 // Worked example: heroValues[19] = 50 with a roll of 100 and mx = 2 gives 50 * 200 / 200
	 	 // = 50, and with mx = 4 it gives 100. The multiply runs before the divide so integer
	 	 // division does not drop the roll's fraction.
	 	 pTarget.heroValues[19] = (pTarget.heroValues[19] * (damage * mx)) / 200;
	 	 pTarget.heroValues[3] -= pTarget.heroValues[19];
	 	 pTarget.heroValues[3] = Math.max(0, pTarget.heroValues[3]);
	 }

	 static void handleUnitIdle(Scene scene)
	 {
	 	 int idle = scene.targets[0];
	 	 Sprite s = actors[idle];

	 	 s.tileY = false;

	 	 switch (s.heroValues[20]) {
	 	 	 case 0:
	 	 	 case 2:
	 	 	 case 4:

	 	 	 	 if (scene.values[6] > 0) {
	 	 	 	 	 if (s.heroValues[24] != 3) {
	 	 	 	 	 	 s.setAnim(5);
	 	 	 	 	 } else {
	 	 	 	 	 	 s.setAnim(10);
	 	 	 	 	 }
	 	 	 	 }
	 	 	 	 break;
	 	 	 case 1:
	 	 	 	 s.setAnim(7);
	 	 	 	 break;
	 	 	 case 3:
	 	 	 	 s.setAnim(0);
	 	 	 	 break;
	 	 	 case 5:
	 	 	 	 s.setAnim(5);
	 	 }
	 }

	 static void handleMoveEvent(Scene scene)
	 {
	 	 int translation = 0;
	 	 int xOrigin = 0;
	 	 int yOrigin = 0;
	 	 int buff = 0;
	 	 int target = scene.targets[0];
	 	 Sprite s = actors[scene.actorIndex];

	 	 int range = (scene.count > 0) ? scene.count : 3;

	 	 switch (scene.kind) {
	 	 	 case 0:
	 	 	 	 translation = (range > 1) ? 2 : 1;
	 	 	 	 break;

	 	 	 case 1:
	 	 	 	 translation = cityTable[scene.arg][15];
	 	 	 	 break;
	 	 	 case 2:
	 	 	 	 translation = 0;
	 	 	 	 break;

         default:
             break;
	 	 }

	 	 switch (translation) {
	 	 	 case 0:
	 	 	 	 xOrigin = s.spriteA;
	 	 	 	 yOrigin = s.heroSprite;
	 	 	 	 break;
	 	 	 case 1:
	 	 	 	 Sprite tgt = actors[target];
	 	 	 	 // The actor is placed 50 pixels to the side of the target. The side depends on
	 	 	 	 // the actor's faction.
	 	 	 	 xOrigin = tgt.spriteA + ((s.heroValues[17] == 0) ? 50 : -50);
	 	 	 	 yOrigin = tgt.heroSprite;
	 	 	 	 break;
	 	 	 case 2:

	 	 	 	 // Worked example: three targets at y 100, 120 and 140 are averaged to 120, and x
	 	 	 	 // is fixed at 120.
	 	 	 	 for (int i = 0; i < range; i++) {
	 	 	 	 	 yOrigin += actors[target].heroSprite;
	 	 	 	 	 target = findNextActiveUnit(target, 1, true);
	 	 	 	 }

	 	 	 	 yOrigin /= range;

	 	 	 	 xOrigin = 120;
	 	 	 	 break;

             default:
                 break;
	 	 }

	 	 s.setPosition(xOrigin, yOrigin);

	 	 Scene delay = null;
	 	 delay = Scene.obtain();
	 	 delay.setOrigin(scene.actorIndex, scene.kind, scene.arg, scene.targets[0], scene.count);
	 	 delay.setType(2, 0);
	 	 delay.scriptId = scene.scriptId;
	 	 scene.addSubScene(delay);
	 }


	 static void handleSplitEvent(Scene scene)
	 {
	 	 // A count of 0 means a default of 3 targets, clamped to the number of living units in the
	 	 // first target's faction.
	 	 int range = (scene.count == 0) ? 3 : scene.count;

	 	 Scene listener = Scene.obtain();
	 	 listener.setType(3, 0);
	 	 listener.addTarget(scene.actorIndex);
	 	 listener.kind = scene.kind;
	 	 listener.arg = scene.arg;
	 	 scene.addSubScene(listener);
	 	 scene.position = 0;

	 	 int am = countAliveUnits(actors[scene.targets[0]].heroValues[17]);
	 	 int count = Math.min(range, am);
	 	 int target = 0;

	 	 for (int i = 0; i < count - 1; i++) {
	 	 	 target = scene.targets[i];
	 	 	 scene.targets[i + 1] = findNextActiveUnit(target, 1, true);
	 	 }

	 	 Scene join = Scene.obtain();
	 	 join.setType(7, 1);

	 	 if (scene.count > 0) {
	 	 	 for (int i = 0; i < count; i++) {
	 	 	 	 join.addTarget(scene.targets[i]);
	 	 	 }
	 	 } else {
	 	 	 // A target of -1 makes the wait and state handlers use boss instead of enemies[].
	 	 	 join.addTarget(-1);
	 	 }

	 	 join.status = 3;

	 	 scene.addSubScene(join);

	 	 for (int i = 0; i < count; i++) {
	 	 	 Scene child = Scene.obtain();
	 	 	 child.setOrigin(scene.actorIndex, scene.kind, scene.arg, scene.targets[i], 1);
	 	 	 child.setType(5, 0);
	 	 	 scene.addSubScene(child);
	 	 }

	 	 // The count is stored so handleScript walks exactly the children created above.
	 	 scene.count = count;
	 }

	 static void handleScript(Scene scene)
	 {
	 	 int col = 0;
	 	 int tool = 0;
	 	 boolean finished = false;
	 	 Scene split = scene.subScenes[0];
	 	 Scene join = scene.subScenes[1];
	 	 Scene stageComplete = null;

	 	 switch (scene.state) {
	 	 	 case 0:

	 	 	 	 // scriptTable rows are (time, opcode, arg) triples. Every triple whose time has
	 	 	 	 // been reached runs in the same tick. The row must reach opcode 4 or a time not
	 	 	 	 // yet reached before its end.
	 	 	 	 while (scene.elapsed >= scriptTable[scene.scriptId][scene.position]) {
	 	 	 	 	 col = scriptTable[scene.scriptId][scene.position + 1];
	 	 	 	 	 tool = scriptTable[scene.scriptId][scene.position + 2];

	 	 	 	 	 switch (col) {
	 	 	 	 	 	 case 0:

	 	 	 	 	 	 	 // Children start at subScenes[2] because handleSplitEvent adds the
	 	 	 	 	 	 	 // listener first and the join second. Adding sub-scenes in a
	 	 	 	 	 	 	 // different order would break this indexing.
	 	 	 	 	 	 	 for (int i = 0; i < scene.count; i++) {
	 	 	 	 	 	 	 	 Scene child = scene.subScenes[2 + i];
	 	 	 	 	 	 	 	 child.state = 1;
	 	 	 	 	 	 	 	 child.position = tool;
	 	 	 	 	 	 	 }
	 	 	 	 	 	 	 break;
	 	 	 	 	 	 case 1:
	 	 	 	 	 	 	 beginEnemyTurn = tool;
	 	 	 	 	 	 	 break;
	 	 	 	 	 	 case 2:
	 	 	 	 	 	 	 startWobble(tool, (short)0, (short)4);
	 	 	 	 	 	 	 break;
	 	 	 	 	 	 case 3:
	 	 	 	 	 	 	 join.clear();
	 	 	 	 	 	 	 join.arg = tool;
	 	 	 	 	 	 	 break;

	 	 	 	 	 	 case 4:
	 	 	 	 	 	 	 // The position does not advance here, so the script stops at this
	 	 	 	 	 	 	 // triple.
	 	 	 	 	 	 	 scene.state = 1;

	 	 	 	 	 	 	 for (int i = 0; i < scene.count; i++) {
	 	 	 	 	 	 	 	 Scene child = scene.subScenes[2 + i];
	 	 	 	 	 	 	 	 child.state = 2;
	 	 	 	 	 	 	 }

	 	 	 	 	 	 	 return;
	 	 	 	 	 	 default:
	 	 	 	 	 	 	 break;
	 	 	 	 	 }

	 	 	 	 	 scene.position += 3;
	 	 	 	 }

	 	 	 	 break;

	 	 	 case 1:

	 	 	 	 if (scene.isDone()) {
	 	 	 	 	 scene.state = 2;

	 	 	 	 	 stageComplete = Scene.obtain();
	 	 	 	 	 stageComplete.setType(8, 0);
	 	 	 	 	 stageComplete.addTarget(split.targets[0]);
	 	 	 	 	 scene.addSubScene(stageComplete);

	 	 	 	 	 effectCount2 = 0;

	 	 	 	 	 if (actionParams[1] > 0) {
	 	 	 	 	 	 scene.state = 2;

	 	 	 	 	 	 Scene dialog = Scene.obtain();
	 	 	 	 	 	 dialog.setType(13, 0);
	 	 	 	 	 	 scene.addSubScene(dialog);

	 	 	 	 	 } else {
	 	 	 	 	 	 finished = true;
	 	 	 	 	 }
	 	 	 	 }
	 	 	 	 break;

	 	 	 case 2:

	 	 	 	 if (scene.isDone()) {
	 	 	 	 	 finished = true;
	 	 	 	 }
	 	 	 	 break;
	 	 }

	 	 if (finished) {
	 	 	 scene.status = 3;
	 	 }
	 }

	 static void handleWaitAllReady(Scene scene)
	 {
	 	 boolean finished = true;
	 	 Sprite s;

	 	 for (int i = 0; i < scene.count; i++) {
	 	 	 if (scene.targets[i] >= 0) {
	 	 	 	 s = enemies[scene.targets[i]];
	 	 	 } else {
	 	 	 	 s = boss;
	 	 	 }

	 	 	 if (!s.tileW) {
	 	 	 	 finished = false;
	 	 	 	 break;
	 	 	 }
	 	 }

	 	 if (finished) {
	 	 	 scene.status = 3;
	 	 }
	 }

	 static void handleWaitEvent(Scene scene)
	 {
	 	 if (scene.isDone()) {
	 	 	 scene.status = 3;
	 	 }
	 }

	 static void handleWaitUnits(Scene scene)
	 {
	 	 Sprite s;
	 	 boolean finished = true;

	 	 for (int i = 0; i < scene.count; i++) {
	 	 	 s = actors[scene.targets[i]];

	 	 	 if (!s.tileW) {
	 	 	 	 finished = false;
	 	 	 	 break;
	 	 	 }
	 	 }

	 	 if (finished) {
	 	 	 scene.status = 3;
	 	 }
	 }

	 static void handleAttackEvent(Scene scene)
	 {
	 	 Sprite s;
	 	 Scene r1 = scene.subScenes[0];
	 	 Scene r2 = scene.subScenes[1];
	 	 Scene s1 = null;
	 	 int idle = scene.targets[0];
	 	 s = actors[idle];

	 	 switch (scene.state) {
	 	 	 case 0:
	 	 	 	 break;

	 	 	 case 1:
	 	 	 	 applyEffects(s, scene.position, scene.values);
	 	 	 	 applyAttackResult(scene.actorIndex, scene.targets[0], scene.kind);
	 	 	 	 r1.clear();
	 	 	 	 r2.clear();
	 	 	 	 scene.state = 0;

	 	 	 	 // State 1 in heroValues[20] is set when applyAttackResult zeroes the amount, and
	 	 	 	 // then the hit animation is skipped.
	 	 	 	 if (scene.kind == 0) {
	 	 	 	 	 if (s.heroValues[20] == 1) {
	 	 	 	 	 	 break;
	 	 	 	 	 }

	 	 	 	 	 enemies[idle].setAnim(17);
	 	 	 	 }
	 	 	 	 break;

	 	 	 case 2:

	 	 	 	 if (scene.isDone()) {
	 	 	 	 	 applyEquipment(s, scene);
	 	 	 	 	 s.drawFrame();

	 	 	 	 	 s1 = Scene.obtain();
	 	 	 	 	 s1.targets[0] = r1.targets[0];
	 	 	 	 	 s1.setType(8, 0);
	 	 	 	 	 scene.addSubScene(s1);

	 	 	 	 	 scene.state = 3;
	 	 	 	 }
	 	 	 	 break;

	 	 	 case 3:

	 	 	 	 if (scene.isDone()) {
	 	 	 	 	 scene.status = 3;
	 	 	 	 }
	 	 }
	 }

	 static void handleComputeEffects(Scene scene)
	 {
	 	 Scene sc1;
	 	 Scene sc2;

	 	 computeAttackDamage(scene.actorIndex, scene.targets[0], scene.kind, scene.arg);

	 	 scene.tick();

	 	 // effectTimers is reused on every call, so each scene keeps its own copy of the 40
	 	 // values.
	 	 System.arraycopy(effectTimers, 0, scene.values, 0, 40);

	 	 sc1 = Scene.obtain();
	 	 sc1.setType(4, 1);
	 	 sc1.addTarget(scene.targets[0]);
	 	 sc1.tick();
	 	 System.arraycopy(effectTimers, 0, sc1.values, 0, 40);
	 	 scene.addSubScene(sc1);

	 	 sc2 = Scene.obtain();
	 	 sc2.setType(6, 1);
	 	 sc2.addTarget(scene.targets[0]);
	 	 sc2.tick();
	 	 System.arraycopy(effectTimers, 0, sc2.values, 0, 40);
	 	 scene.addSubScene(sc2);
	 }

	 static void handleDrawEffects(Scene scene)
	 {
	 	 Sprite s = actors[scene.targets[0]];
	 	 int ox = s.spriteA - 20;
	 	 int oy = s.heroSprite - 60;

	 	 int keys = 0;

	 	 switch (s.heroValues[20]) {
	 	 	 case 0:
	 	 	 	 addEffectRecord(ox - 0, oy - 0, -s.heroValues[19], 77, 0);
	 	 	 	 break;
	 	 	 case 1:
	 	 	 	 addEffectRecord(ox - 10, oy - 0, 0, 100, 1);
	 	 	 	 break;
	 	 	 case 2:
	 	 	 	 addEffectRecord(ox - 15, oy - 0, -s.heroValues[19], 53, 0);
	 	 	 	 break;
	 	 	 case 3:
	 	 	 	 // Flat plus a percentage of the maximum. For example, values[1] 10 and values[2]
	 	 	 	 // 20 with heroValues[4] 200 give 10 + 40 = 50. The multiply runs first.
	 	 	 	 keys = scene.values[1] + scene.values[2] * s.heroValues[4] / 100;
	 	 	 	 int drains = scene.values[3] + scene.values[4] * s.heroValues[6] / 100;

	 	 	 	 if (keys != 0) {
	 	 	 	 	 addEffectRecord(ox - 0, oy - 10, keys, 89, 0);
	 	 	 	 }

	 	 	 	 if (drains != 0) {
	 	 	 	 	 addEffectRecord(ox - 0, oy - 0, drains, 89, 0);
	 	 	 	 }
	 	 	 	 break;
	 	 	 case 4:
	 	 	 	 keys = scene.values[1] + scene.values[2] * s.heroValues[4] / 100;
	 	 	 	 drains = scene.values[3] + scene.values[4] * s.heroValues[6] / 100;

	 	 	 	 if (keys != 0) {
	 	 	 	 	 addEffectRecord(ox - 0, oy - 10, keys, 89, 0);
	 	 	 	 }

	 	 	 	 if (drains != 0) {
	 	 	 	 	 addEffectRecord(ox - 0, oy - 0, drains, 89, 0);
	 	 	 	 }

	 	 	 	 if (scene.values[6] > 0) {
	 	 	 	 	 addEffectRecord(ox - 0, oy - 0, -s.heroValues[19], 77, 0);
	 	 	 	 }
	 	 	 	 break;
	 	 	 case 5:
	 	 	 	 addEffectRecord(ox - 0, oy - 0, -s.heroValues[19], 77, 0);
	 	 }
	 }

	 static void handleEnd(Scene scene)
	 {
	 	 scene.status = 3;
	 }

	 private static void addEffectRecord(int x, int y, int type, int value, int direction)
	 {
	 	 // Each record takes 6 ints, and 32 records fill all 192 slots of effectBuffer. Records
	 	 // past that are dropped without notice.
	 	 if (effectCount2 < 32) {
	 	 	 int ptr = effectCount2 * 6;
	 	 	 effectBuffer[ptr + 0] = x;
	 	 	 effectBuffer[ptr + 1] = y;
	 	 	 effectBuffer[ptr + 2] = type;
	 	 	 effectBuffer[ptr + 3] = value;
	 	 	 effectBuffer[ptr + 4] = direction;
	 	 	 effectBuffer[ptr + 5] = 0;
	 	 	 effectCount2++;
	 	 }
	 }

	 static void handleRetreat(Scene scene)
	 {
	 	 if (scene.isDone()) {
	 	 	 if (scene.mode == 2) {
	 	 	 	 Scene deathScene = Scene.obtain();
	 	 	 	 deathScene.targets[0] = scene.targets[0];
	 	 	 	 deathScene.setType(8, 0);
	 	 	 	 scene.addSubScene(deathScene);
	 	 	 } else {
	 	 	 	 scene.status = 3;
	 	 	 }
	 	 }
	 }

	 static void handleSetState(Scene scene)
	 {
	 	 Sprite s = actors[scene.targets[0]];

	 	 s.tileY = false;
	 	 s.tileW = false;

	 	 switch (scene.kind) {
	 	 	 case 0:
	 	 	 	 s.setAnim(1);
	 	 	 	 return;
	 	 	 case 1:
	 	 	 	 s.setAnim(2 + cityTable[scene.arg][13]);
	 	 	 	 return;
	 	 	 case 2:
	 	 	 	 s.setAnim(0);
	 	 	 	 break;
             default:
                 break;
	 	 }
	 }

	 static void handleSetStateAll(Scene scene)
	 {
	 	 Sprite s;

	 	 for (int i = 0; i < scene.count; i++) {
	 	 	 if (scene.targets[i] >= 0) {
	 	 	 	 s = enemies[scene.targets[i]];
	 	 	 } else {
	 	 	 	 s = boss;
	 	 	 }

	 	 	 s.setAnim(scene.arg);
	 	 	 s.tileY = false;
	 	 }
	 }

	 static void handleDeath(Scene scene)
	 {
	 	 int actor = scene.targets[0];
	 	 Sprite s = actors[actor];
	 	 s.spriteC = s.spriteA;
	 	 s.prevY = s.heroSprite;

	 	 if (s.heroValues[3] <= 0) {
	 	 	 s.heroValues[3] = 0;
	 	 	 s.heroValues[5] = 0;
	 	 	 s.setAnim(8);
	 	 	 // Bit 0 of heroValues[18] is the same bit that countAliveUnits and buildUnitMask
	 	 	 // treat as out of play.
	 	 	 s.heroValues[18] |= 1;
	 	 	 s.tileY = false;

	 	 	 if (s.heroValues[17] == 1) {
	 	 	 	 s.heroStats[1] = 0;

	 	 	 	 enemies[actor].setAnim(16);
	 	 	 	 enemies[actor].tileY = false;
	 	 	 }
	 	 } else {
	 	 	 if (s.heroValues[24] == 3) {
	 	 	 	 s.setAnim(6);
	 	 	 	 s.tileY = true;
	 	 	 	 return;
	 	 	 }

	 	 	 s.tileY = true;

	 	 	 // Worked example: with heroValues[4] = 90, the low-health animation starts at
	 	 	 // heroValues[3] <= 30.
	 	 	 if (s.heroValues[3] <= s.heroValues[4] / 3) {
	 	 	 	 s.setAnim(9);
	 	 	 } else {
	 	 	 	 s.setAnim(0);
	 	 	 }
	 	 }
	 }

	 static void handleTimer(Scene scene)
	 {
	 	 renderFlags = 7;
	 	 byte step = 6;

	 	 if (scene.elapsed >= 5) {
	 	 	 scene.status = 3;

	 	 	 actorRowX = 40;
	 	 } else {
	 	 	 // Starting from resetTimer's 70, five steps of 6 reach 40, which matches the final
	 	 	 // snap.
	 	 	 actorRowX -= step;
	 	 }
	 }

	 static void resetTimer()
	 {
	 	 actorRowX = 70;
	 	 renderFlags = 7;
	 }

	 static void handleDialog(Scene scene)
	 {
	 	 dialog.update();

	 	 if (dialog == null) {
	 	 	 actionParams[1] -= 1;

	 	 	 if (actionParams[1] > 0) {
	 	 	 	 dialog = SceneNode.obtain();
	 	 	 	 dialog.setKind(actionParams[(actionParams[1] - 1) + 0]);
	 	 	 	 dialog.dirty = true;
	 	 	 	 dialog.show();
	 	 	 } else {
	 	 	 	 scene.status = 3;
	 	 	 }
	 	 }
	 }

	 static void showDialog()
	 {
	 	 dialog = SceneNode.obtain();
	 	 // actionParams[1] holds the remaining count, and the entry shown is at index count - 1.
	 	 dialog.configure(actionParams[(actionParams[1] - 1) + 0],
	 	 				 32, 135, 176, 50, true);
	 	 dialog.dirty = true;
	 	 dialog.show();
	 }

	 static void handleLoadMap(Scene scene)
	 {
	 	 // flagTable holds 7-int rows, and 448 / 7 = 64 rows, so position must be 0..63.
	 	 int ptr = scene.position * 7;

	 	 callTarget = flagTable[ptr + 3];
	 	 mapTop = flagTable[ptr + 1];
	 	 callMode = flagTable[ptr + 2];
	 	 activePanelIndex = flagTable[ptr + 0];
	 	 mapScale = flagTable[ptr + 6];
	 	 callTarget = flagTable[ptr + 3];

	 	 enterMenuState(0, 3);

	 	 renderFlags = 3;
	 }
}
