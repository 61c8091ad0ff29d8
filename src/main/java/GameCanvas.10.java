import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameListener {
   static Scene currentScene;
   static SceneNode menuMain = null;
   static SceneNode menuSub = null;
   static SceneNode menuConfirm = null;
   static SceneNode reloadKeep = null;
   static int inputHeld;
   static int inputPressed;
   static short cursorX;
   static short cursorY;
   static short prevCursorX;
   static short prevCursorY;
   static short cameraTargetX;
   static short cameraTargetY;
   static short cameraStepX;
   static short cameraStepY;
   static short cameraMaxX;
   static short cameraMaxY;
   static int waitLimit;
   static int waitCounter;
   static int currentLevel;
   static short[] actorParams = new short[6];
   static Sprite activeUnit = null;
   static int currentCmd = -1;
   static int cameraMode = 0;
   static int cmdNext = -1;
   static Effect[] cellPool = new Effect[12];
   static Effect cellListHead;
   static Graphics screenGraphics = null;
   static int[] partyIndices = new int[4];
   static int[] slotValues = new int[16];
   static byte[] counterModes = new byte[16];
   static short[] counterSlots = new short[16];
   static int menuIndex = 0;
   static byte lastCmdType;
   static int transitionProgress;
   static int pendingLoad;
   static int gold = 0;
   static int actionCount = 0;
   static int flags = 0;
   static int animationTick = 0;
   static int menuCursor = 0;
   static int lastInput = 0;
   static int cursorIndex = 0;
   static short[] attrTable = null;
   static int cmdCounter = 0;
   static int activeLayers = 0;
   static int mapCols;
   static int mapRows;
   static Image backBuffer;
   static Graphics backGraphics;
   static Image[] tileImages;
   static int[] sheetColumns;
   static int mapPixelWidth = 0;
   static int mapPixelHeight = 0;
   static int scrollOffsetX = 0;
   static int scrollOffsetY = 0;
   static int viewOriginX = 0;
   static Random random = new Random();
   static int stateStep = 0;
   static Sprite iconSprite = null;
   static Image cachedImage = null;
   static Sprite[] heroes = null;
   static Image[] splashFrames = null;
   static Sprite[] actors = null;
   static Sprite[] mediaItems = null;
   static boolean transitionActive;
   static int[][] baseTable;
   static int[][] armorTable;
   static int[][] accessoryTable;
   static int cursorOffsetX = -1;
   static int cursorOffsetY = -1;
   static boolean scrollActive = false;
   static int dialogOpen = 0;
   static int activePanelIndex = 0;
   static int moveFlag = 0;
   static int menuState = 0;
   static Sprite activeSprite = null;
   static int inputDelay = 0;
   static int renderFlags = 0;
   static int[] cursorPositions = new int[32];
   static int actionMode = -1;
   static boolean cursorWrapped;
   static int savedCursor;
   static int menuPos = 0;
   static int nextScreenId;
   static int eventCount2 = 0;
   static int heroCount = 0;
   static int[] chosenIds = new int[4];
   static int[] partyIndices2 = new int[3];
   static Image splashImage;
   static Sprite activeLayer;
   static boolean hasPendingSave = false;
   static int currentMusic;
   static short splashTimer;
   static short splashLimit;

   static void beginDialog(Scene scene) {
      // Input is held off for 48 frames once the dialog begins, and renderFlags 3 is set before
      // the answer is read.
      inputDelay = 48;
      renderFlags = 3;
      // Panel 6 and negative indexes have no media to stop; any other index must lie inside
      // mediaItems.
      if (activePanelIndex >= 0 && activePanelIndex != 6) {
         mediaItems[activePanelIndex].stop();
      }

      // advanceText runs every frame, and the answer is only acted on in the frame the confirm
      // mask is first pressed. Answer 0 accepts and anything else declines.
      boolean pressed = wasJustPressed(264224);
      int answer = advanceText(pressed);
      if (pressed) {
         if (answer == 0) {
            dialogOpen = 1;
            scene.state = 3;

            // Accepting moves the scene to state 3 and every member to state 1 together, so none
            // is left in its old state.
            for(int i = 0; i < scene.memberCount; ++i) {
               scene.members[i].state = 1;
            }
         } else {
            dialogOpen = 0;
         }
      }

   }

   static void spawnFollowUp(Scene scene) {
      // This only applies when the source is also the first target and bonus[7] is non-zero. The
      // two follow-up scenes are appended as kind 6, then kind 4.
      if (scene.sourceId == scene.targets[0] && activeSprite.bonus[7] != 0) {
         activeSprite.stats[3] += activeSprite.bonus[7];
         activeSprite.stats[20] = 5;
         activeSprite.stats[19] = -activeSprite.bonus[7];
         // stats[3] never drops below 1, even with a negative bonus.
         activeSprite.stats[3] = Math.max(activeSprite.stats[3], 1);
         Scene follow;
         (follow = Scene.obtain()).init(6, 0);
         follow.addTarget(scene.targets[0]);
         scene.append(follow);
         (follow = Scene.obtain()).init(4, 0);
         follow.addTarget(scene.targets[0]);
         scene.append(follow);
      }

   }

   static void finishActorMove(Scene scene) {
      Sprite actor;
      (actor = actors[scene.targets[0]]).stats[20] = 0;
      actor.stats[3] -= actor.stats[19];
      actor.setAnimation(scene.direction);
      actor.moving = false;
      actor.acting = false;
   }

   static void queueMoveCommand(Scene scene) {
      Scene command;
      (command = Scene.obtain()).init(1, 0);
      command.setParams(scene.sourceId, scene.value, scene.direction, scene.targets[0], scene.option);
      command.context = scene.context;
      scene.append(command);
   }

   private static void shutdownGame() {
      // update may clear Scene.finished to keep the scene running. Teardown happens only if the
      // flag survives the call.
      Scene.finished = true;
      currentScene.update();
      if (Scene.finished) {
         // Level, units and effects are disposed before the mode changes and the scene is
         // released.
         disposeLevel();
         disposeUnits();
         clearEffects();
         changeMode(6);
         currentScene.release();
         currentScene = null;
      }

   }

   private static void updateTransition() {
      if (transitionActive) {
         switch(lastCmdType) {
         // The step sets the speed. Type 0 covers 40 px at 4 a frame, so it takes 10 frames. Type
         // 3 sweeps 360 degrees at 15 a frame, so it takes 24 frames.
         case 0:
            stepTransition(4);
            return;
         case 1:
            stepTransition(10);
            return;
         case 2:
            stepTransition(10);
            return;
         case 3:
            stepTransition(15);
            return;
         case 4:
            stepTransition(8);
            return;
         default:
         }
      }

   }

   private static void stepTransition(int step) {
      // Rising to the target leaves transitionActive set, so the fully covered frame keeps being
      // painted. Only falling to the target ends the transition.
      if (transitionProgress < pendingLoad) {
         transitionProgress += step;
         if (transitionProgress >= pendingLoad) {
            transitionProgress = pendingLoad;
            scrollActive = false;
         }
      } else if (transitionProgress > pendingLoad) {
         transitionProgress -= step;
         if (transitionProgress <= pendingLoad) {
            transitionProgress = pendingLoad;
            scrollActive = false;
            transitionActive = false;
         }
      }

   }

   private static void drawTransition() {
      if (transitionActive) {
         screenGraphics.setClip(0, 0, 240, 240);
         int i;
         int j;
         switch(lastCmdType) {
         case 0:
            // Type 0 is a 6 by 8 grid of 40 px cells, each filled as a square that grows to
            // transitionProgress (0 to 40), covering 240 by 320.
            for(i = 0; i < 6; ++i) {
               for(j = 0; j < 8; ++j) {
                  fillClippedRect(screenGraphics, 0, i * 40, j * 40, transitionProgress, transitionProgress);
               }
            }

            return;
         case 1:
            // The trailing bars sit 8, 29 and 43 px past the edge. Starting at -43 puts the last
            // bar at x 0 while the main fill is still empty.
            fillClippedRect(screenGraphics, 0, 0, 0, transitionProgress, 320);
            fillClippedRect(screenGraphics, 0, transitionProgress + 8, 0, 15, 320);
            fillClippedRect(screenGraphics, 0, transitionProgress + 29, 0, 10, 320);
            fillClippedRect(screenGraphics, 0, transitionProgress + 43, 0, 5, 320);
            return;
         case 2:
            // Ten 32 px rows (320 px) alternate: even rows fill from the left and odd rows from
            // the right.
            for(i = 0; i < 10; i += 2) {
               fillClippedRect(screenGraphics, 0, 0, i * 32, transitionProgress, 32);
            }

            for(i = 1; i < 10; i += 2) {
               fillClippedRect(screenGraphics, 0, 240 - transitionProgress, i * 32, transitionProgress, 32);
            }

            return;
         case 3:
            // The arc needs the full 240 by 320 clip. Its 400 px circle is centred on (120, 160)
            // with radius 200, which is exactly the distance to each screen corner.
            screenGraphics.setClip(0, 0, 240, 320);
            screenGraphics.setColor(0);
            screenGraphics.fillArc(-80, -40, 400, 400, 0, transitionProgress);
            return;
         case 4:
            fillClippedRect(screenGraphics, 0, 0, 0, 240, transitionProgress);
            fillClippedRect(screenGraphics, 0, 0, transitionProgress + 8, 240, 15);
            fillClippedRect(screenGraphics, 0, 0, transitionProgress + 29, 240, 10);
            fillClippedRect(screenGraphics, 0, 0, transitionProgress + 43, 240, 5);
            return;
         default:
         }
      }

   }

   private static void setTransition(int index, int type) {
      menuIndex = index;
      // Index 0 reveals using the lastCmdType left by the previous index 1 call, so the uncover
      // matches the cover. Index 1 falls through into the empty cases.
      switch(menuIndex) {
      case 0:
         switch(lastCmdType) {
         case 0:
            transitionProgress = 40;
            pendingLoad = 0;
            break;
         case 1:
            transitionProgress = 240;
            pendingLoad = -43;
            break;
         case 2:
            transitionProgress = 240;
            pendingLoad = 0;
            break;
         case 3:
            transitionProgress = 360;
            pendingLoad = 0;
            break;
         case 4:
            transitionProgress = 160;
            pendingLoad = -43;
         }

         transitionActive = true;
         return;
      case 1:
         if (type > 0) {
            lastCmdType = (byte)(type - 1);
         } else {
            // The unsigned shift keeps the value non-negative, so random picks only types 0 to 3.
            // Type 4 is reachable only by passing type 5.
            lastCmdType = (byte)((random.nextInt() >>> 1) % 4);
         }

         switch(lastCmdType) {
         case 0:
            transitionProgress = 0;
            pendingLoad = 40;
            break;
         case 1:
            transitionProgress = -43;
            pendingLoad = 240;
            break;
         case 2:
            transitionProgress = 0;
            pendingLoad = 240;
            break;
         case 3:
            transitionProgress = 0;
            pendingLoad = 360;
            break;
         case 4:
            transitionProgress = -43;
            pendingLoad = 160;
         }

         transitionActive = true;
      case 2:
      default:
      }
   }

   private static void resetSplash() {
      splashLimit = 0;
      splashTimer = 0;
      // At 16 the splash ends on the 17th tick. By then the 15 bars, 16 px apart and splashTimer
      // px wide, cover all 240 px.
      splashLimit = 16;
   }

   private static void tickSplash() {
      ++splashTimer;
      if (splashTimer > splashLimit) {
         flags = 4;
         setState((byte)8);
      }
   }

   private static void drawSplashBars(Graphics g) {
      for(int i = 0; i < 15; ++i) {
         fillClippedRect(g, 0, 16 * i, 0, splashTimer, 320);
      }

   }

   private static void initMap() {
      viewOriginX = 0;
      // scrollOffsetY holds 240 and scrollOffsetX holds 320, the view size used below.
      scrollOffsetY = 240;
      mapPixelWidth = 256;
      scrollOffsetX = 320;
      // 320 / 16 * 16 + 32 = 352. This gives two spare tile rows, and width 256 gives one spare
      // column past 240.
      mapPixelHeight = scrollOffsetX / 16 * 16 + 32;
      createMapBuffer();
      backGraphics = backBuffer.getGraphics();

      int i;
      for(i = 0; i < activeLayers; ++i) {
         if (tileImages[i] != null) {
            sheetColumns[i] = tileImages[i].getWidth() / 16;
         }
      }

      // The camera limits are the map size minus the 240 by 320 view. They are negative when the
      // map is smaller than the view.
      cameraMaxX = (short)(mapCols * 16 - 240);
      cameraMaxY = (short)(mapRows * 16 - scrollOffsetX);

      for(i = 0; i < 6; ++i) {
         actorParams[i] = 0;
      }

   }

   private static void createMapBuffer() {
      backBuffer = null;
      int width = mapPixelWidth;
      int height = mapPixelHeight;
      // A map smaller than the view gets a buffer only as large as the map.
      if (mapCols * 16 < 240 && mapCols > 0) {
         width = mapCols * 16;
      }

      if (mapRows * 16 < 320 && mapRows > 0) {
         height = mapRows * 16;
      }

      backBuffer = Image.createImage(width, height);
   }

   private static void updateCamera() {
      prevCursorX = cursorX;
      prevCursorY = cursorY;
      switch(cameraMode) {
      case 2:
         // Subtracting half the view (120, 160) centres the followed unit.
         cursorX = (short)(activeUnit.X - 120);
         cursorY = (short)(activeUnit.Y - 160);
         break;
      case 3:
         if (cursorX < cameraTargetX) {
            // min and max stop a pan step from overshooting the target. The axis then stays put
            // once it arrives.
            cursorX = (short)Math.min(cameraTargetX, cursorX + cameraStepX);
         } else if (cursorX > cameraTargetX) {
            cursorX = (short)Math.max(cameraTargetX, cursorX + cameraStepX);
         }

         if (cursorY < cameraTargetY) {
            cursorY = (short)Math.min(cameraTargetY, cursorY + cameraStepY);
         } else if (cursorY > cameraTargetY) {
            cursorY = (short)Math.max(cameraTargetY, cursorY + cameraStepY);
         }

         if (cursorX == cameraTargetX && cursorY == cameraTargetY) {
            cameraMode = cmdNext == -1 ? 1 : cmdNext;
         }
         break;
      default:
         break;
      }

      if (cursorX < 0) {
         cursorX = 0;
         if (mapCols > 0 && mapCols * 16 < 240) {
            // A map narrower than the view is centred. For example, 10 columns is 160 px, giving
            // -40, a 40 px margin each side.
            cursorX = (short)((-240 + mapCols * 16) >> 1);
         }
      } else if (cursorX > cameraMaxX) {
         cursorX = 0;
         if (mapCols > 0) {
            if (mapCols * 16 >= 240) {
               cursorX = cameraMaxX;
            } else {
               cursorX = (short)((-240 + mapCols * 16) >> 1);
            }
         }
      }

      if (cursorY < 0) {
         cursorY = 0;
         if (mapCols > 0 && mapRows * 16 < 320) {
            cursorY = (short)((-320 + mapRows * 16) >> 1);
         }
      } else if (cursorY > cameraMaxY) {
         cursorY = 0;
         if (mapCols > 0) {
            if (mapRows * 16 >= 320) {
               cursorY = cameraMaxY;
            } else {
               cursorY = (short)((-320 + mapRows * 16) >> 1);
            }
         }
      }

      // a pan that can no longer move has reached its goal
      if (cameraMode == 3 && cursorX == prevCursorX && cursorY == prevCursorY) {
         cameraMode = cmdNext == -1 ? 1 : cmdNext;
      }

      // A waitLimit of -1 means no wait. Otherwise the counter runs waitLimit + 1 frames, then
      // switches itself off.
      if (waitLimit >= 0) {
         if (waitCounter >= waitLimit) {
            waitLimit = -1;
            waitCounter = 0;
         } else {
            ++waitCounter;
         }
      }

   }

   private static void setCameraTarget(int mode, int x, int y, Sprite target, int steps) {
      cameraMode = mode;
      // With zero steps the camera jumps at once. In mode 3 the pan step stays 0, so the stall
      // check in updateCamera ends the pan on the next frame.
      if (steps == 0) {
         cameraTargetX = (short)(x - 120);
         cameraTargetY = (short)(y - 160);
         cameraStepX = 0;
         cameraStepY = 0;
         switch(cameraMode) {
         case 0:
            if (null != activeUnit) {
               // attrs[4] marks the unit the camera follows. Each branch clears it on the unit
               // being replaced.
               activeUnit.attrs[4] = 0;
            }

            cmdNext = -1;
            break;
         case 1:
            if (null != activeUnit) {
               activeUnit.attrs[4] = 0;
            }

            cmdNext = -1;
            break;
         case 2:
            if (null != activeUnit) {
               activeUnit.attrs[4] = 0;
            }

            activeUnit = target;
            activeUnit.attrs[4] = 1;
            cursorX = (short)(activeUnit.X - 120);
            cursorY = (short)(activeUnit.Y - 160);
            if (mapCols > 0) {
               if (mapCols * 16 < 240) {
                  cursorX = (short)((-240 + mapCols * 16) >> 1);
               }

               if (mapRows * 16 < 320) {
                  cursorY = (short)((-320 + mapRows * 16) >> 1);
               }
            }

            cmdNext = -1;
            break;
         case 3:
            if (null != activeUnit) {
               activeUnit.attrs[4] = 0;
            }

            activeUnit = target;
            cmdNext = -1;
            cursorX = (short)(activeUnit.X - 120);
            cursorY = (short)(activeUnit.Y - 160);
         }
      } else {
         cameraTargetX = (short)(x - 120);
         cameraTargetY = (short)(y - 160);
         // The distance is split over the given frames. updateCamera clamps the last step so it
         // lands exactly on the target.
         cameraStepX = (short)ceilDiv(cameraTargetX - cursorX, steps);
         cameraStepY = (short)ceilDiv(cameraTargetY - cursorY, steps);
         switch(cameraMode) {
         case 0:
            if (null != activeUnit) {
               activeUnit.attrs[4] = 0;
            }

            // A stepped request always pans in mode 3, and cmdNext names the mode to settle in on
            // arrival.
            cameraMode = 3;
            cmdNext = 0;
            break;
         case 1:
            if (null != activeUnit) {
               activeUnit.attrs[4] = 0;
            }

            cameraMode = 3;
            cmdNext = 1;
            break;
         case 2:
            cameraTargetX = (short)(target.X - 120);
            cameraTargetY = (short)(target.Y - 160);
            cameraStepX = (short)ceilDiv(cameraTargetX - cursorX, steps);
            cameraStepY = (short)ceilDiv(cameraTargetY - cursorY, steps);
            activeUnit = target;
            if (null != activeUnit) {
               activeUnit.attrs[4] = 0;
            }

            activeUnit = target;
            activeUnit.attrs[4] = 1;
            cameraMode = 3;
            cmdNext = 2;
            break;
         case 3:
            if (null != activeUnit) {
               activeUnit.attrs[4] = 0;
            }

            activeUnit = target;
            cameraStepX = (short)ceilDiv(cameraTargetX - cursorX, steps);
            cameraStepY = (short)ceilDiv(cameraTargetY - cursorY, steps);
            cameraMode = 3;
            cmdNext = 1;
         }
      }

   }

   private static void updateCameraShake() {
      if (currentLevel != 0) {
         for(int axis = 0; axis < 2; ++axis) {
            // Per axis, actorParams holds the offset at 0/1, the amplitude at 2/3 and the velocity
            // at 4/5. An axis with no amplitude has its offset zeroed.
            if (actorParams[2 + axis] > 0) {
               actorParams[0 + axis] += actorParams[4 + axis];
               if (Math.abs(actorParams[0 + axis]) >= actorParams[2 + axis]) {
                  // At each edge the velocity reverses and the offset is pinned to plus or minus
                  // the amplitude. For example, amplitude 4 and velocity 3 give 3, 4, 1, -2, -4
                  // and so on.
                  actorParams[4 + axis] = (short)(actorParams[4 + axis] * -1);
                  if (actorParams[0 + axis] > 0) {
                     actorParams[0 + axis] = actorParams[2 + axis];
                  } else {
                     actorParams[0 + axis] = (short)(actorParams[2 + axis] * -1);
                  }
               }
            } else {
               actorParams[0 + axis] = 0;
            }
         }

         // A negative currentLevel is never counted down, so that shake runs until it is set to 0.
         if (currentLevel > 0) {
            --currentLevel;
         }

         cursorX += actorParams[0];
         cursorY += actorParams[1];
      }

   }

   private static int stepCursor(int slot, int count, boolean next, boolean prev, boolean select, boolean wrap) {
      actionMode = -1;
      cursorWrapped = false;
      // An empty list keeps the cursor at 0 and reports no selection.
      if (count == 0) {
         cursorPositions[slot] = 0;
         return cursorPositions[slot];
      } else {
         // Next and prev take priority over select in the same call. Select only reports the
         // current index through actionMode.
         if (next) {
            ++cursorPositions[slot];
            if (!wrap) {
               cursorPositions[slot] = Math.min(cursorPositions[slot], count - 1);
            }
         } else if (prev) {
            --cursorPositions[slot];
            if (!wrap) {
               cursorPositions[slot] = Math.max(cursorPositions[slot], 0);
            }
         } else if (select) {
            actionMode = cursorPositions[slot];
         }

         if (wrap && (cursorPositions[slot] < 0 || cursorPositions[slot] >= count)) {
            // This handles a cursor one step out of range: -1 becomes count - 1 and count becomes
            // 0.
            cursorPositions[slot] = (cursorPositions[slot] + count) % count;
            cursorWrapped = true;
         }

         return cursorPositions[slot];
      }
   }

   private static int stepCursorWrapped(int slot, int count, boolean next, boolean prev, boolean toggle, boolean swap, boolean select, boolean wrap) {
      actionMode = -1;
      cursorWrapped = false;
      if (count == 0) {
         cursorPositions[slot] = 0;
         return cursorPositions[slot];
      } else {
         // position 5 is a separate spot outside the ring 0..4; it remembers where it was entered from
         if (next && cursorPositions[slot] != 5) {
            ++cursorPositions[slot];
            if (cursorPositions[slot] == 5) {
               cursorPositions[slot] = 0;
            }

            if (!wrap) {
               cursorPositions[slot] = Math.min(cursorPositions[slot], count - 1);
            }
         } else if (prev && cursorPositions[slot] != 5) {
            --cursorPositions[slot];
            if (cursorPositions[slot] == -1) {
               cursorPositions[slot] = 4;
            }

            if (!wrap) {
               cursorPositions[slot] = Math.max(cursorPositions[slot], 0);
            }
         } else if (toggle) {
            if (cursorPositions[slot] != 5) {
               savedCursor = cursorPositions[slot];
               cursorPositions[slot] = 5;
            } else {
               cursorPositions[slot] = savedCursor;
            }
         } else if (swap) {
            if (cursorPositions[slot] == 5) {
               cursorPositions[slot] = savedCursor;
            } else if (cursorPositions[slot] == savedCursor) {
               cursorPositions[slot] = 5;
            }
         } else if (select) {
            actionMode = cursorPositions[slot];
         }

         if (wrap && (cursorPositions[slot] < 0 || cursorPositions[slot] >= count)) {
            cursorPositions[slot] = (cursorPositions[slot] + count) % count;
            cursorWrapped = true;
         }

         return cursorPositions[slot];
      }
   }

   private static void releaseImages() {
      if (splashImage != null) {
         splashImage = null;
      }

      if (activeLayer != null) {
         activeLayer = null;
      }

      if (splashFrames != null) {
         splashFrames = null;
      }

      // The references are dropped first so the collection can reclaim the images.
      System.gc();
   }

   private static void runStateStep2() {
      // One step runs per call, spreading teardown and loading over frames. The unlisted numbers
      // are idle frames.
      switch(stateStep) {
      case 0:
         if (hasPendingSave) {
            stopMusic();
         }

         resetStage();
         clearSelection();
         break;
      case 1:
         unloadMap();
         releaseScript();
         break;
      case 2:
         releaseAllEffects();
         releaseSprites();
         break;
      case 3:
      case 5:
      case 7:
      case 9:
      case 10:
      case 11:
      case 13:
      case 15:
      default:
         break;
      case 4:
         transitionActive = false;
         activeLayers = 0;

         for(int i = 0; i < 4; ++i) {
            partyIndices[i] = 0;
         }

         menuSub.clearChildren();
         if (null != cachedImage) {
            cachedImage = null;
         }
         break;
      case 6:
         menuSub.setKind(42);
         menuSub.visible = true;
         menuSub.dirty = true;
         break;
      case 8:
         if (splashImage == null) {
            try {
               splashImage = Image.createImage("/splashAnim");
            } catch (IOException e) {
               e.printStackTrace();
            }

            activeLayer = new Sprite(7, 7, 0, splashImage, false);
         }
         break;
      case 12:
         // heroes must hold at least four sprites by this step.
         for(int i = 0; i < 4; ++i) {
            heroes[i].prepare();
         }
         break;
      case 14:
         System.gc();
         break;
      case 16:
         if (hasPendingSave) {
            playMusic(0);
         } else {
            currentMusic = 0;
            stopMusic();
         }

         // stateStep is still incremented after the state change.
         setState((byte)5);
      }

      ++stateStep;
   }

   private static void showTitleMenu() {
      menuMain = SceneNode.obtain();
      menuMain.configure(39, 32, 56, 176, 208, true);
      menuMain.dirty = true;
      setSubState((byte)4);
   }

   static void paintTitle(Graphics g) {
      drawTextBlock(g, nextScreenId, 120, 142, 17, 0, 0, 8, 0);
   }

   static void closeDialog2() {
      if (null != menuMain) {
         menuMain.release();
         menuMain = null;
         moveFlag = 0;
      }

   }

   static void updateWaitTimer(SceneNode node) {
      // A press or a countdown below 0 moves menuPos on and re-arms the timer at 40.
      --node.animSteps;
      if (wasJustPressed(264224) || node.animSteps < 0) {
         ++menuPos;
         node.animSteps = 40;
         node.goBack();
         node.visible = false;
         node.counter = -1;
      }

   }

   static void checkUnitInput(SceneNode node) {
      cursorOffsetX = -1;
      cursorOffsetY = -1;
      if (wasJustPressed(264224)) {
         node.counter = 1;
         // The parent no longer has an active child once this node answers.
         if (null != node.parent) {
            node.parent.activeChild = -1;
         }

         if (node.dirty) {
            closeDialog2();
         }
      }

   }

   private static void assignCellNode(Effect list, SceneNode node) {
      node.model = list.next;
      node.modelCopy = node.model;
      node.phase = 0;
      cursorPositions[node.screenId] = 0;
   }

   private static void buildCellPath(int pool, SceneNode node, int slotBit) {
      Effect entry = cellPool[pool];
      // The count starts at 1 for the leading empty entry with itemId -1.
      int count = 1;
      int[][] table;
      switch(pool) {
      case 5:
         table = armorTable;
         break;
      case 6:
         table = accessoryTable;
         break;
      default:
         table = baseTable;
      }

      // a leading empty entry, then only the entries whose table flags allow the given slot
      Effect item;
      (item = Effect.obtain()).itemId = -1;
      cellListHead.append(item);

      // cellPool[pool] is a head whose own entry is skipped. Entries are copied, so the source
      // list is left unchanged.
      while(entry.next != null) {
         entry = entry.next;
         // Column 9 is a bit mask of slots. For example, slotBit 2 tests mask 4.
         if ((table[entry.itemId][9] & 1 << slotBit) != 0) {
            (item = Effect.obtain()).itemId = entry.itemId;
            item.quantity = entry.quantity;
            item.variant = entry.variant;
            cellListHead.append(item);
            ++count;
         }
      }

      node.model = cellListHead.next;
      node.modelCopy = node.model;
      node.itemCount = count;
   }

   static void collectSelections32(SceneNode node) {
      stepCursor(20, 2, wasJustPressed(4112), wasJustPressed(1032), wasJustPressed(264224) | wasJustPressed(262144), true);
      switch(actionMode) {
      case 0:
         node.hide();
         node.counter = 1;
         break;
      case 1:
         node.hide();
         node.counter = 2;
      }

      // Cancel gives the same result as choosing the second option.
      if (wasJustPressed(524288)) {
         node.hide();
         node.counter = 2;
      }

   }

   static void drawActionPanel(Graphics g, SceneNode node) {
      if (node.timeout >= 0) {
         drawTextLabel(g, node.timeout, 120, 155, 65, 10169116, 16044154);
      }

      int markerX;
      if (cursorPositions[node.screenId] == 0) {
         // The marker lines up under the two labels at x 90 and x 150, and is 20 px wide, centred.
         markerX = 90;
      } else {
         markerX = 150;
      }

      fillClippedRect(g, 811621, markerX - 10, 162, 20, 20);
      drawTextLabel(g, 1971, 90, 178, 65, 16044154, 10169116);
      drawTextLabel(g, 1972, 150, 178, 65, 16044154, 10169116);
   }

   static void collectSelections() {
      eventCount2 = 0;
      heroCount = 0;

      for(int i = 0; i < 4; ++i) {
         if (heroes[i].attrs[12] == 1) {
            chosenIds[eventCount2] = i;
            ++eventCount2;
         }

         // partyIndices2 holds three entries, so at most three heroes may have attrs[13] set.
         if (heroes[i].attrs[13] == 1) {
            partyIndices2[heroCount] = i;
            ++heroCount;
         }
      }

   }

   static void updateMenuChoice(SceneNode menu) {
      SceneNode detail = menu.children[0];
      boolean close = false;
      // The position is taken before stepping, so the detail panel is rebuilt only when the choice
      // changes.
      int previous = cursorPositions[1];
      cursorOffsetX = 79;
      cursorOffsetY = 80;
      switch(menuState) {
      case 0:
         stepCursor(1, 6, wasJustPressed(4112), wasJustPressed(1032), wasJustPressed(264224), true);
         close = wasJustPressed(524288);
         break;
      case 1:
      default:
         break;
      case 2:
         advanceCommand(menu);
         close = SceneNode.reloadRequested;
      }

      if (previous != cursorPositions[1]) {
         detail.clearChildren();
         int contentId = mapSlotToId(cursorPositions[1]);
         detail.reset();
         detail.configure(contentId, 43, 92, 154, 161, true);
         detail.parent = menu;
         iconSprite.setAnimation(0);
         // There are 23 px per entry, matching the icon spacing in drawStatusPanel.
         iconSprite.setPosition(menu.bounds[0] + 28 + cursorPositions[1] * 23, 80);
      }

      if (actionMode >= 0) {
         detail.show();
      }

      if (close) {
         menu.hide();
      }

   }

   static void drawStatusPanel(Graphics g, SceneNode panel) {
      int left = panel.bounds[0];
      int top = panel.bounds[1];
      drawHeaderBar(g, left + 9, left + panel.bounds[2] - 9, top + 9, iconSprite.getFrameWidth(13));

      for(int i = 0; i < panel.itemCount; ++i) {
         drawIconByType(g, 15 + i, left + 18 + i * 23, top + 13, 1);
      }

      iconSprite.paint(g, 0, 0);
   }

   private static void drawHeaderBar(Graphics g, int left, int right, int top, int capWidth) {
      // The two fills, 11 px and 9 px, span the space between the end caps, hence the width minus
      // two cap widths.
      fillClippedRect(g, 9921827, left + capWidth, top + 5 + 0, right - left - (capWidth << 1), 11);
      fillClippedRect(g, 7624237, left + capWidth, top + 5 + 11, right - left - (capWidth << 1), 9);
      iconSprite.drawFrameTransformed(g, 13, left, top, 2);
      iconSprite.drawFrameTransformed(g, 13, right - capWidth, top, 0);
      drawSeparatorLines(g, left + capWidth, top + 2, right - capWidth, top + 2);
      drawSeparatorLines(g, left + capWidth, top + 2 + 22, right - capWidth, top + 2 + 22);
   }

   private static void drawSeparatorLines(Graphics g, int x1, int y1, int x2, int y2) {
      g.setColor(5782588);
      g.drawLine(x1, y1, x2, y2);
      // Each separator is three lines: dark, light between them, dark.
      g.drawLine(x1, y1 + 2, x2, y2 + 2);
      g.setColor(13211996);
      g.drawLine(x1, y1 + 1, x2, y2 + 1);
   }

   private static void drawItemIcon(Graphics g, int x, int y) {
      iconSprite.drawFrame(g, 38, x, y);
      drawSignedNumber(g, 41, false, gold, x + 13, y + 2, 20);
   }
}
