import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable, GameListener {
   static Scene currentScene;
   static SceneNode dialog = null;
   static SceneNode shopPanel = null;
   static SceneNode battlePanel = null;
   static SceneNode dialogPanel = null;
   static int fadeStep;
   static int cameraX;
   static int bonusPoints;
   static int counter;
   static short cursorX;
   static short cursorY;
   static short mapOffsetX;
   static Sprite heroSprite = null;
   static Sprite defaultSprite = null;
   static int currentCmd = -1;
   static int cameraMode = 0;
   static Effect[] cellPool = new Effect[12];
   static byte[] keyStates;
   static Graphics screenGraphics = null;
   static int[] partyIndices = new int[4];
   static int[] stateValues = new int[16];
   static int[] slotValues = new int[16];
   static byte[] counterModes = new byte[16];
   static short[] counterSlots = new short[16];
   static int menuIndex = 0;
   static byte lastCmdType;
   static int gold = 0;
   static int actionCount = 0;
   static int cursorIndex = 0;
   static int[] entryTimers = null;
   static int[] entryStates = null;
   static byte[] entryFlags = null;
   static int[] cmdKinds = null;
   static int[] dropTable = null;
   static int[] entryCheckIndexes = null;
   static int[] enemyTable = null;
   static int[] blockStart = null;
   static short[] attrTable = null;
   static short[] cmdArgOffsets = null;
   static short[] cmdOpcodes = null;
   static short[] entrySpriteIds = null;
   static int activeSlot = -1;
   static short[] keyTimers = new short[64];
   static int[] flagTable = new int[448];
   static DataInputStream mapReader;
   static int lastResult = -1;
   static int[] itemCounts = new int[255];
   static int[] portraitValues = new int[6];
   static Sprite[] actorList = null;
   static Sprite[] heroes = null;
   static String errorText = "";
   static int bonusPoints2 = 0;
   static boolean scrollActive = false;
   static DataInputStream inputStream;
   static byte[] recordBuffer = new byte[8192];
   static byte[] stringBuffer = new byte[8192];
   static Sprite cursorActor;
   static Sprite cursorTarget;
   static int[][] upgradeTable;
   static int saveOffset = 0;
   static byte[] saveData;
   static byte[] packB;
   static int lastSelected = -1;
   static int lastTarget = -1;
   static int dialogIndex = -1;

   // Checks the trigger condition of a script entry; on a hit remembers the sprite and the hero.
   private static boolean isEntryReady(int entry) {
      boolean ready = false;
      Sprite sprite = null;
      // Kind 0 fires at once, kind 1 needs the hero nearby plus a key press, and kind 2 needs only
      // contact. Any other kind never fires here.
      switch(cmdKinds[entry]) {
      case 0:
         ready = true;
         break;
      case 1:
         if (null != heroSprite) {
            sprite = getSprite(entrySpriteIds[entry]);
            // The sprite box grows by attrs[15] on each side, plus one more pixel at the left and
            // top. With bounds[0]=0, bounds[2]=16 and attrs[15]=4, it spans posX-5 to posX+20.
            if (rectsOverlap(
                  sprite.posX + sprite.bounds[0] - 1 - sprite.attrs[15],
                  sprite.posY + sprite.bounds[1] - 1 - sprite.attrs[15],
                  sprite.bounds[2] + sprite.attrs[15] * 2 + 1,
                  sprite.bounds[3] + sprite.attrs[15] * 2 + 1,
                  heroSprite.posX + heroSprite.bounds[0],
                  heroSprite.posY + heroSprite.bounds[1],
                  heroSprite.bounds[2],
                  heroSprite.bounds[3]
               )
               && wasJustPressed(2080)) {
               // A hero whose attrs[5] is 10 or more cannot start this entry, even with the key
               // pressed.
               if (heroSprite.attrs[5] >= 10) {
                  return false;
               }

               // Only a successful trigger replaces the remembered pair; a failed check leaves the
               // previous one in place.
               cursorActor = sprite;
               cursorTarget = heroSprite;
               ready = true;
            }
         }
         break;
      case 2:
         if (null != heroSprite) {
            sprite = getSprite(entrySpriteIds[entry]);
            // This is the same test without the extra pixel and without a key, so standing within
            // attrs[15] of the sprite is enough.
            if (rectsOverlap(
               sprite.posX + sprite.bounds[0] - sprite.attrs[15],
               sprite.posY + sprite.bounds[1] - sprite.attrs[15],
               sprite.bounds[2] + sprite.attrs[15] * 2,
               sprite.bounds[3] + sprite.attrs[15] * 2,
               heroSprite.posX + heroSprite.bounds[0],
               heroSprite.posY + heroSprite.bounds[1],
               heroSprite.bounds[2],
               heroSprite.bounds[3]
            )) {
               cursorActor = sprite;
               cursorTarget = heroSprite;
               ready = true;
            }
         }
      }

      return ready;
   }

   /**
    * The entry goes back to waiting for its trigger (state -1) with its timer cleared.
    */
   private static void resetEntry(int entry) {
      entryTimers[entry] = 0;
      entryStates[entry] = -1;
   }

   private static void updateEntries() {
      // Entries run in index order, so changes made by an earlier entry are seen by later ones in
      // the same pass.
      for (int entry = 0; entry < cursorIndex; entry++) {
         runEntry(entry);
      }
   }

   /**
    * The result is whatever applyOperator returns for op on the two resolved values.
    */
   private static int compareValues(int kindA, int argA, int extraA, int op, int kindB, int argB, int extraB) {
      int result = 0;
      int valA = resolveOperand(kindA, argA, extraA);
      int valB = resolveOperand(kindB, argB, extraB);
      result = applyOperator(valA, op, valB);
      return result;
   }

   private static int resolveOperand(int kind, int arg, int extra) {
      int value = 0;
      // Kind 0 is a literal, 1 reads the variable itemCounts[arg], and 2 draws from
      // randomRange(arg, extra). Any other kind gives 0.
      switch(kind) {
      case 0:
         value = arg;
         break;
      case 1:
         value = itemCounts[arg];
         break;
      case 2:
         value = randomRange(arg, extra);
      }

      return value;
   }

   // Steps the state machine of one script entry until it has to wait.
   private static void runEntry(int entry) {
      // While scrollActive is set, no entry advances and no trigger is checked.
      if (scrollActive) {
         return;
      }

      boolean running = true;
      // The same entry keeps stepping as long as each state finishes at once, so several commands
      // can run in one call. Every waiting state ends the loop by clearing running.
      while (running) {
         switch(entryStates[entry]) {
         case -1:
            if (isEntryReady(entry)) {
               entryStates[entry] = 0;
            } else {
               running = false;
            }
            break;
         case 0:
            running = executeCommand(entry);
            break;
         case 1:
            int id = dropTable[entry];
            // State 1 waits for the counter named by dropTable[entry] to reach zero or below, then
            // stops that counter and resumes the commands.
            if (stateValues[id] <= 0) {
               entryStates[entry] = 0;
               counterModes[id] = 0;
            } else {
               running = false;
            }
            break;
         case 5:
            Sprite sprite = getSprite(dropTable[entry]);
            // State 5 waits until the chosen attribute of the sprite equals the stored value.
            if (sprite.attrs[entryCheckIndexes[entry]] == enemyTable[entry]) {
               entryStates[entry] = 0;
            } else {
               running = false;
            }
            break;
         case 6:
            // State 6 waits for as long as cameraMode is 3.
            if (cameraMode != 3) {
               entryStates[entry] = 0;
            } else {
               running = false;
            }
            break;
         case 7:
         case 8:
            // A finished entry with flag 1 re-arms to state -1 and can fire again on a later call.
            // Other finished entries stay stopped.
            if (entryFlags[entry] == 1) {
               resetEntry(entry);
            }

            running = false;
            break;
         case 9:
            if (null != heroSprite) {
               Sprite target = getSprite(entrySpriteIds[entry]);
               // State 9 holds until the hero's position leaves the target box grown by one pixel
               // on every side, then moves to state 8. Without a hero it stays in state 9.
               if (!isInsideRect(
                  heroSprite.posX,
                  heroSprite.posY,
                  target.posX + target.bounds[0] - 1,
                  target.posY + target.bounds[1] - 1,
                  target.bounds[2] + 2,
                  target.bounds[3] + 2
               )) {
                  entryStates[entry] = 8;
               }
            }

            running = false;
            break;
         default:
            break;
         }
      }
   }

   private static int getEntryLength(int entry) {
      int size = 0;
      // The last entry runs to the end of the opcode array. For the others, the length is the gap
      // to the next start.
      if (entry == cursorIndex - 1) {
         size = cmdOpcodes.length - blockStart[entry];
      } else {
         size = blockStart[entry + 1] - blockStart[entry];
      }

      return size;
   }

   private static void loadScript() {
      try {
         // The file is read in a fixed order: count, sprite ids, kinds, flags, block lengths,
         // opcodes, then all arguments. Changing one read shifts everything after it.
         loadResource("/script.pak");
         seekResource(lastResult);
         mapReader = inputStream;
         cursorIndex = readNumber(mapReader, 1);
         entryTimers = new int[cursorIndex];
         cmdKinds = new int[cursorIndex];
         entryFlags = new byte[cursorIndex];
         dropTable = new int[cursorIndex];
         entryCheckIndexes = new int[cursorIndex];
         enemyTable = new int[cursorIndex];
         entrySpriteIds = new short[cursorIndex];
         // The extra slot holds the total opcode count after the last entry.
         blockStart = new int[cursorIndex + 1];
         entryStates = new int[cursorIndex];
         activeSlot = -1;

         int j;
         for (j = 0; j < cursorIndex; j++) {
            entrySpriteIds[j] = (short)readNumber(mapReader, 1);
         }

         for (j = 0; j < cursorIndex; j++) {
            cmdKinds[j] = readNumber(mapReader, 0);
            // activeSlot ends up on the last entry of kind 4, or -1 if there is none.
            if (cmdKinds[j] == 4) {
               activeSlot = j;
               entryStates[activeSlot] = 0;
            }
         }

         for (j = 0; j < cursorIndex; j++) {
            entryFlags[j] = (byte)readNumber(mapReader, 0);
         }

         j = 0;

         // Block starts are running sums of the lengths. Lengths 3, 2 and 4 give starts 0, 3 and
         // 5, and a total of 9.
         for (int i = 0; i < cursorIndex; i++) {
            blockStart[i] = j;
            j += readNumber(mapReader, 1);
         }

         blockStart[cursorIndex] = j;
         cmdOpcodes = new short[j];
         cmdArgOffsets = new short[j];

         for (int i = 0; i < j; i++) {
            cmdOpcodes[i] = (short)readNumber(mapReader, 1);
         }

         // each opcode's arguments start after those of the previous opcodes
         short argTotal = 0;

         for (int i = 0; i < j; i++) {
            cmdArgOffsets[i] = argTotal;
            // Argument counts come from GameListener.frameLengths. Counts 2, 0 and 3 give offsets
            // 0, 2 and 2, and argTotal 5.
            argTotal += GameListener.frameLengths[cmdOpcodes[i]];
         }

         attrTable = new short[argTotal];

         for (int i = 0; i < attrTable.length; i++) {
            attrTable[i] = (short)readNumber(mapReader, 1);
         }

         closeResource();
         mapReader = null;

         // Every entry starts out waiting for its trigger with a cleared timer.
         for (int entry = 0; entry < cursorIndex; entry++) {
            resetEntry(entry);
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private static void releaseScript() {
      entryTimers = null;
      cmdKinds = null;
      entryFlags = null;
      dropTable = null;
      entryCheckIndexes = null;
      enemyTable = null;
      entrySpriteIds = null;
      blockStart = null;
      entryStates = null;
      System.gc();
   }

   private static void applyVariableOp(int slot, int op, int kind, int arg, int extra) {
      // The operand is narrowed to a short before use, so 70000 becomes 4464.
      short value = 0;
      switch(kind) {
      case 0:
         value = (short)arg;
         break;
      case 1:
         value = (short)itemCounts[arg];
         break;
      case 2:
         value = (short)randomRange(arg, extra);
      }

      // Ops 6 to 11 set, add, subtract, multiply, divide and take the remainder on
      // itemCounts[slot]. Other ops change nothing. Dividing or taking the remainder by zero
      // throws ArithmeticException.
      switch(op) {
      case 6:
         itemCounts[slot] = value;
         break;
      case 7:
         itemCounts[slot] += value;
         break;
      case 8:
         itemCounts[slot] -= value;
         break;
      case 9:
         itemCounts[slot] *= value;
         break;
      case 10:
         itemCounts[slot] /= value;
         break;
      case 11:
         itemCounts[slot] %= value;
      }

   }

   // Record 1 holds the slot summaries (7 ints per slot from offset 0, more data from 84);
   // record slot + 2 holds the full game state of that slot.
   private static int syncRecordStore(boolean save, int slot) {
      int result = 0;
      RecordStore store = null;
      RecordEnumeration enumeration = null;
      saveOffset = 0;
      // Record ids start at 1 and record 1 is the summary, so slot 0 uses record 2 and slot 2 uses
      // record 4.
      int recordId = slot + 2;
      saveData = recordBuffer;
      packB = stringBuffer;

      int i;
      // Both buffers are shared and reused, so they are zeroed first. Bytes past the written data
      // stay 0.
      for (i = 0; i < saveData.length; i++) {
         saveData[i] = 0;
      }

      for (i = 0; i < packB.length; i++) {
         packB[i] = 0;
      }

      try {
         store = RecordStore.openRecordStore("RPG7_SEK790", true);
         enumeration = store.enumerateRecords(null, null, false);
      } catch (Exception e) {
         e.printStackTrace();
         errorText = errorText + e.getMessage();
      }

      try {
         // A new store gets record 1 (1024 bytes) and three slot records of 8192 bytes each. This
         // makes ids 1 to 4 exist for the later getRecord and setRecord calls.
         if (!enumeration.hasNextElement()) {
            saveOffset = 84;
            writeInt(packB, saveOffset, 0);
            saveOffset += 4;
            store.addRecord(saveData, 0, 1024);

            for (i = 1; i < 4; i++) {
               store.addRecord(packB, 0, packB.length);
            }
         } else {
            saveData = store.getRecord(1);
            if (slot < 3) {
               for (i = 0; i < 3; i++) {
                  // Slot i's summary takes 7 ints at i*28. Slot 2 starts at 56, and the three
                  // summaries end at 84.
                  saveOffset = i * 7 * 4;

                  for (int j = 0; j < 7; j++) {
                     upgradeTable[i][j] = readInt32(saveData, saveOffset);
                     saveOffset += 4;
                  }
               }

               saveOffset = 84;
               readSaveBlock(save);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      try {
         // A negative slot only touches the summary record.
         if (slot >= 0) {
            if (save) {
               saveOffset = 0;
               // The order and widths below must match the load branch field for field. Changing
               // one width shifts every later field.
               packB[saveOffset] = (byte)lastResult;
               saveOffset++;
               writeInt(packB, saveOffset, cursorIndex);
               saveOffset += 4;

               int j;
               // Each entry takes five ints, 20 bytes.
               for (i = 0; i < cursorIndex; i++) {
                  writeInt(packB, saveOffset, entryTimers[i]);
                  saveOffset += 4;
                  writeInt(packB, saveOffset, entryStates[i]);
                  saveOffset += 4;
                  writeInt(packB, saveOffset, dropTable[i]);
                  saveOffset += 4;
                  writeInt(packB, saveOffset, entryCheckIndexes[i]);
                  saveOffset += 4;
                  writeInt(packB, saveOffset, enemyTable[i]);
                  saveOffset += 4;
               }

               // Each counter takes 14 bytes (int mode, int value, short link, int start value),
               // so all 16 take 224 bytes.
               for (i = 0; i < 16; i++) {
                  writeInt(packB, saveOffset, counterModes[i]);
                  saveOffset += 4;
                  writeInt(packB, saveOffset, stateValues[i]);
                  saveOffset += 4;
                  writeShort(packB, saveOffset, counterSlots[i]);
                  saveOffset += 2;
                  writeInt(packB, saveOffset, slotValues[i]);
                  saveOffset += 4;
               }

               // slots 243..248 store the portrait values, 249..254 the variables 243..248
               for (i = 17; i < 255; i++) {
                  if (i >= 243 && i <= 248) {
                     writeInt(packB, saveOffset, portraitValues[i - 243]);
                     saveOffset += 4;
                  } else if (i >= 249 && i <= 254) {
                     writeInt(packB, saveOffset, itemCounts[i - 6]);
                     saveOffset += 4;
                  } else {
                     writeInt(packB, saveOffset, itemCounts[i]);
                     saveOffset += 4;
                  }
               }

               for (i = 0; i < 4; i++) {
                  writeInt16(packB, saveOffset, heroes[i].kind);
                  saveOffset += 2;
                  writeShort(packB, saveOffset, heroes[i].posX);
                  saveOffset += 2;
                  writeShort(packB, saveOffset, heroes[i].posY);
                  saveOffset += 2;

                  for (j = 0; j < heroes[i].values.length; j++) {
                     writeInt(packB, saveOffset, heroes[i].values[j]);
                     saveOffset += 4;
                  }

                  // A hero without effects writes a count of 0, so the reader's loop runs zero
                  // times.
                  if (null != heroes[i].effects.next) {
                     writeInt(packB, saveOffset, heroes[i].effects.next.size());
                     saveOffset += 4;

                     for (Effect node = heroes[i].effects.next; node != null; node = node.next) {
                        writeInt(packB, saveOffset, node.valueA);
                        saveOffset += 4;
                        writeInt(packB, saveOffset, node.valueB);
                        saveOffset += 4;
                     }
                  } else {
                     writeInt(packB, saveOffset, 0);
                     saveOffset += 4;
                  }

                  for (j = 0; j < heroes[i].attrs.length; j++) {
                     writeShort(packB, saveOffset, heroes[i].attrs[j]);
                     saveOffset += 2;
                  }
               }

               writeInt(packB, saveOffset, actorList.length);
               saveOffset += 4;

               for (i = 0; i < actorList.length; i++) {
                  writeInt16(packB, saveOffset, actorList[i].kind);
                  saveOffset += 2;
                  writeShort(packB, saveOffset, actorList[i].posX);
                  saveOffset += 2;
                  writeShort(packB, saveOffset, actorList[i].posY);
                  saveOffset += 2;

                  for (j = 0; j < actorList[i].attrs.length; j++) {
                     writeShort(packB, saveOffset, actorList[i].attrs[j]);
                     saveOffset += 2;
                  }

                  writeInt16(packB, saveOffset, actorList[i].pairCount);
                  saveOffset += 2;

                  for (j = 0; j < actorList[i].pairCount; j++) {
                     writeInt16(packB, saveOffset, actorList[i].pairs[j * 2]);
                     saveOffset += 2;
                     writeInt16(packB, saveOffset, actorList[i].pairs[j * 2 + 1]);
                     saveOffset += 2;
                  }
               }

               for (i = 0; i < 12; i++) {
                  // The count excludes the head node, matching the nodes walked from next. Each
                  // node takes 12 bytes.
                  int size = cellPool[i].size() - 1;
                  writeInt(packB, saveOffset, size);
                  saveOffset += 4;

                  for (Effect node = cellPool[i].next; null != node; node = node.next) {
                     writeInt(packB, saveOffset, node.valueA);
                     saveOffset += 4;
                     writeInt(packB, saveOffset, node.valueB);
                     saveOffset += 4;
                     writeInt(packB, saveOffset, node.kind);
                     saveOffset += 4;
                  }
               }

               writeInt(packB, saveOffset, gold);
               saveOffset += 4;
               writeInt(packB, saveOffset, dialogIndex);
               saveOffset += 4;
               if (saveOffset >= 8192) {
                  errorText = "过长 " + saveOffset;
               }

               // The whole 8192-byte buffer is stored, not only the saveOffset bytes written.
               store.setRecord(recordId, packB, 0, packB.length);
               if (slot < 3) {
                  // Summary field 0 counts saves to this slot. Fields 1 to 4 hold attrs[12] of the
                  // four heroes, 5 holds lastResult and 6 holds bonusPoints2.
                  upgradeTable[slot][0]++;
                  upgradeTable[slot][5] = lastResult;

                  for (i = 0; i < 4; i++) {
                     upgradeTable[slot][1 + i] = heroes[i].attrs[12];
                  }

                  upgradeTable[slot][6] = bonusPoints2;
                  saveOffset = slot * 7 * 4;

                  for (int k = 0; k < 7; k++) {
                     writeInt(saveData, saveOffset, upgradeTable[slot][k]);
                     saveOffset += 4;
                  }

                  saveOffset = 84;
                  writeSaveBlock();
                  // Only the first 1024 bytes of saveData go back into record 1.
                  store.setRecord(1, saveData, 0, 1024);
               }
            } else {
               packB = store.getRecord(recordId);
               saveOffset = 0;
               // a negative first byte marks an empty slot
               if (packB[saveOffset] >= 0) {
                  lastResult = packB[saveOffset];
                  saveOffset++;
                  cursorIndex = readInt32(packB, saveOffset);
                  saveOffset += 4;

                  int j;
                  for (i = 0; i < cursorIndex; i++) {
                     entryTimers[i] = readInt32(packB, saveOffset);
                     saveOffset += 4;
                     entryStates[i] = readInt32(packB, saveOffset);
                     saveOffset += 4;
                     dropTable[i] = readInt32(packB, saveOffset);
                     saveOffset += 4;
                     entryCheckIndexes[i] = readInt32(packB, saveOffset);
                     saveOffset += 4;
                     enemyTable[i] = readInt32(packB, saveOffset);
                     saveOffset += 4;
                  }

                  for (i = 0; i < 16; i++) {
                     // Modes are stored as ints and narrowed back to bytes.
                     counterModes[i] = (byte)readInt32(packB, saveOffset);
                     saveOffset += 4;
                     stateValues[i] = readInt32(packB, saveOffset);
                     saveOffset += 4;
                     counterSlots[i] = readInt16(packB, saveOffset);
                     saveOffset += 2;
                     slotValues[i] = readInt32(packB, saveOffset);
                     saveOffset += 4;
                  }

                  for (i = 17; i < 255; i++) {
                     itemCounts[i] = (byte)readInt32(packB, saveOffset);
                     saveOffset += 4;
                  }

                  for (i = 0; i < 4; i++) {
                     heroes[i].kind = readInt16(packB, saveOffset);
                     saveOffset += 2;
                     heroes[i].posX = readInt16(packB, saveOffset);
                     saveOffset += 2;
                     heroes[i].posY = readInt16(packB, saveOffset);
                     saveOffset += 2;

                     for (j = 0; j < heroes[i].values.length; j++) {
                        heroes[i].values[j] = readInt32(packB, saveOffset);
                        saveOffset += 4;
                     }

                     int count = readInt32(packB, saveOffset);
                     saveOffset += 4;
                     // Loaded effects are chained from the list head in stored order.
                     Effect head = heroes[i].effects;

                     for (j = 0; j < count; j++) {
                        Effect entry = Effect.obtain();
                        entry.valueA = readInt32(packB, saveOffset);
                        saveOffset += 4;
                        entry.valueB = readInt32(packB, saveOffset);
                        saveOffset += 4;
                        head.append(entry);
                        head = head.next;
                     }

                     for (j = 0; j < heroes[i].attrs.length; j++) {
                        heroes[i].attrs[j] = readInt16(packB, saveOffset);
                        saveOffset += 2;
                     }
                  }

                  // skip the stored actor count
                  saveOffset += 4;

                  // The loader walks actorList.length actors, so the current actor list has to
                  // match the saved one.
                  for (j = 0; j < actorList.length; j++) {
                     actorList[j].kind = readInt16(packB, saveOffset);
                     saveOffset += 2;
                     actorList[j].posX = readInt16(packB, saveOffset);
                     // The loaded position also becomes the base position.
                     actorList[j].baseX = actorList[j].posX;
                     saveOffset += 2;
                     actorList[j].posY = readInt16(packB, saveOffset);
                     actorList[j].baseY = actorList[j].posY;
                     saveOffset += 2;

                     for (int k = 0; k < actorList[j].attrs.length; k++) {
                        actorList[j].attrs[k] = readInt16(packB, saveOffset);
                        saveOffset += 2;
                     }

                     short pairTotal = readInt16(packB, saveOffset);
                     saveOffset += 2;

                     for (int k = 0; k < pairTotal; k++) {
                        short pairX = readInt16(packB, saveOffset);
                        saveOffset += 2;
                        short pairY = readInt16(packB, saveOffset);
                        saveOffset += 2;
                        actorList[j].addPair(pairX, pairY);
                     }
                  }

                  for (i = 0; i < 12; i++) {
                     int size = readInt32(packB, saveOffset);
                     saveOffset += 4;
                     Effect head = cellPool[i];

                     for (j = 0; j < size; j++) {
                        Effect entry = Effect.obtain();
                        entry.valueA = (short)readInt32(packB, saveOffset);
                        saveOffset += 4;
                        entry.valueB = (byte)readInt32(packB, saveOffset);
                        saveOffset += 4;
                        entry.kind = (byte)readInt32(packB, saveOffset);
                        saveOffset += 4;
                        head.append(entry);
                        head = entry;
                     }
                  }

                  gold = readInt32(packB, saveOffset);
                  saveOffset += 4;
                  dialogIndex = readInt32(packB, saveOffset);
                  saveOffset += 4;
                  // The stored dialog index is selected again after loading.
                  selectActor(dialogIndex);
                  writeSaveBlockLoaded();
               }
            }
         }

         if (enumeration != null) {
            enumeration.destroy();
         }

         if (store != null) {
            try {
               store.closeRecordStore();
            } catch (RecordStoreException e) {
               e.printStackTrace();
            }
         }

         System.gc();
      } catch (Exception e) {
         e.printStackTrace();
         errorText = e.getMessage();
         result = 1;
      }

      return result;
   }

   private static void setCounter(int slot, int mode, int arg, int value) {
      // Mode 0 starts the counter from value and links it to variable arg; a negative arg means no
      // link. Mode 3 sets it running again. Modes 1 and 2 set modes 4 and 3, which tickCounters
      // skips. Mode 4 stops it and drops the link.
      switch(mode) {
      case 0:
         stateValues[slot] = value;
         slotValues[slot] = value;
         counterModes[slot] = 1;
         counterSlots[slot] = (short)arg;
         if (counterSlots[slot] >= 0) {
            itemCounts[counterSlots[slot]] = value;
         }
         break;
      case 1:
         counterModes[slot] = 4;
         counterSlots[slot] = (short)arg;
         break;
      case 2:
         counterModes[slot] = 3;
         counterSlots[slot] = (short)arg;
         break;
      case 3:
         counterModes[slot] = 1;
         counterSlots[slot] = (short)arg;
         break;
      case 4:
         counterModes[slot] = 0;
         stateValues[slot] = 0;
         counterSlots[slot] = -1;
      }

   }

   private static void tickCounters() {
      for (int slot = 0; slot < 16; slot++) {
         if (counterModes[slot] == 1) {
            // A counter started above zero counts down, and one started at zero or below counts
            // up. The linked variable mirrors every step.
            if (slotValues[slot] > 0) {
               stateValues[slot]--;
            } else {
               stateValues[slot]++;
            }

            if (counterSlots[slot] >= 0) {
               itemCounts[counterSlots[slot]] = stateValues[slot];
            }
         }
      }

   }

   private static void resetCounters(int group) {
      int from = 0;
      int to = 0;
      // Group 0 clears slots 0 to 11, group 1 clears the pool 12 to 15 used by allocateCounter,
      // and group 2 clears all. Any other group clears nothing.
      switch(group) {
      case 0:
         from = 0;
         to = 12;
         break;
      case 1:
         from = 12;
         to = 16;
         break;
      case 2:
         from = 0;
         to = 16;
      }

      for (int idx = from; idx < to; idx++) {
         stateValues[idx] = 0;
         slotValues[idx] = 0;
         counterModes[idx] = 0;
         counterSlots[idx] = -1;
      }

   }

   private static int allocateCounter(int value) {
      // Only slots 12 to 15 are handed out, and -1 means all four are running. The link in
      // counterSlots is left as it was.
      for (int idx = 0; idx < 4; idx++) {
         if (counterModes[12 + idx] == 0) {
            counterModes[12 + idx] = 1;
            stateValues[12 + idx] = value;
            slotValues[12 + idx] = value;
            return 12 + idx;
         }
      }

      return -1;
   }

   private static void restoreSpriteState(Sprite sprite) {
      // values[4] and values[6] are copied into values[3] and values[5]. Timers 26 to 30 inclusive
      // are cleared.
      sprite.values[3] = sprite.values[4];
      sprite.values[5] = sprite.values[6];
      sprite.values[18] = 0;

      for (int idx = 26; idx <= 30; idx++) {
         sprite.timers[idx] = 0;
      }

   }

   private static void setSpriteMove(int id, int target, boolean moving) {
      Sprite sprite = getSprite(id);
      sprite.setMoveTarget(target);
      sprite.moving = moving;
      sprite.frame = target;
   }

   private static void setSpritePosition(int id, int x, int y) {
      Sprite sprite = getSprite(id);
      sprite.addPair(x, y);
   }

   private static void setSpriteVelocity(int id, int vx, int vy) {
      Sprite sprite = getSprite(id);
      sprite.setVelocity(vx, vy);
      // The camera follows only when attrs[4] is 1 and cameraMode is 2.
      if (sprite.attrs[4] == 1 && cameraMode == 2) {
         updateCamera();
      }

   }

   private static void setSpriteParam(int id, int param, int value) {
      Sprite sprite = getSprite(id);
      sprite.setParam((byte)param, (short)value);
   }

   private static void setSpriteFrame(int id, int value, boolean clear) {
      Sprite sprite = getSprite(id);
      sprite.attrs[0] = (short)value;
      if (clear) {
         sprite.frozen = false;
      }

   }

   // Negative ids -1..-4 name the heroes, other negative ids the default sprite.
   private static Sprite getSprite(int id) {
      Sprite sprite = null;
      // -1 gives heroes[0] and -4 gives heroes[3]; -5 and below give defaultSprite. A non-negative
      // id past the end of actorList returns null.
      if (id < 0) {
         int index;
         if ((index = Math.abs(id) - 1) < 4) {
            sprite = heroes[index];
         } else {
            sprite = defaultSprite;
         }
      } else if (id < actorList.length) {
         sprite = actorList[id];
      }

      return sprite;
   }

   private static int toSpriteIndex(int id) {
      // This uses the same mapping as getSprite: -1 becomes 0 and -4 becomes 3.
      return Math.abs(id) - 1;
   }

   private static void updateSprites() {
      int i;
      // Actors update before heroes.
      for (i = 0; i < actorList.length; i++) {
         actorList[i].update();
      }

      for (i = 0; i < heroes.length; i++) {
         if (null != heroes[i]) {
            heroes[i].update();
         }
      }

      if (null != heroSprite) {
         // With no selection and no target, the hero ticks on its own and the actors are synced to
         // it. Otherwise the hero is moved toward the target.
         if (lastSelected < 0 && lastTarget < 0) {
            heroSprite.tick();
            syncActorsToSelected();
         } else {
            moveTowardTarget(heroSprite);
         }
      }

   }

}
