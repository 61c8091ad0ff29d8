import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, GameListener {
  static Scene currentScene;
  static SceneNode dialog = null;
  static SceneNode parent_3 = null;
  static SceneNode parent_2 = null;
  static SceneNode parent_1 = null;
  static int tickCounter;
  static int cameraX;
  static int bonusPoints;
  static int counter;
  static short cursorCol;
  static short cursorY2;
  static short flagI;
  static short cameraMaxX;
  static int backColorTop;
  static int backColorBottom;
  static int backColorSpan;
  static int beginEnemyTurn;
  static int currentLevel;
  static short[] actorParams = new short[6];
  static Sprite activeUnit = null;
  static Sprite chooseEnemyAction = null;
  static Sprite defaultSprite = null;
  static int currentCmd = -1;
  static int cameraMode = 0;
  static int cmdNext = -1;
  static Effect[] cellPool = new Effect[12];
  static Effect cellListHead;
  static byte[] keyStates;
  static Graphics screenGraphics = null;
  static int[] partyIndices = new int[4];
  static int[] stateValues = new int[16];
  static short[] counterSlots = new short[16];
  static int menuIndex = 0;
  static byte lastCmdType;
  static int menuCursor = 0;

  static int[] entryTimers = null; // 各命令入口当前执行到的命令位置
  static int[] entryStates = null; // 命令入口状态
  static int[] cmdKinds = null; // 命令入口类型
  static int[] dropTable = null;
  static int[] entryCheckIndexes = null;
  static int[] enemyTable = null;
  static int[] blockStart = null; // 块起始命令索引
  static short[] attrTable = null; // 命令参数表
  static short[] cmdArgOffsets = null; // 命令参数偏移表
  static short[] cmdOpcodes = null; // 命令操作码表
  static int cmdCounter = 0;
  static int musicVolume = 0;
  static byte[] keyState = new byte[64];
  static short[] keyTimers = new short[64];
  static int[] flagTable = new int[448];
  static byte pendingFlag = 0;
  static int lastResult = -1;
  static int lastChoice = -1;
  static int[] itemCounts = new int[255];
  static Sprite[] actorList = null;
  static Sprite[] heroes = null;
  static int bonusPoints2 = 0;
  static int[] cmdArgsTemp = new int[8];
  static boolean scrollActive = false;

  static String resourceName;
  static int[] resourceSizes;
  static int resourceCount;
  static DataInputStream inputStream;
  static long resourcePos = 0L;

  static int[] subItemIds;
  static int[] subItemX;
  static int[] subItemY;
  static Sprite cursorActor;
  static Sprite cursorTarget;
  static int jumpTarget = 0;
  static int jumpBase = 0;
  static int callTarget = 0;
  static int callMode = 0;
  static int[] callTargets = new int[3];
  static int callArg;
  static int callIndex = -1;
  static int callValue = 0;
  static int menuMode = 0;
  static int battleLevel = 0;
  static int menuState = 0;
  static int menuPos = 0;
  static byte[] keyBuffer = new byte[2];
  static boolean hasPendingSave = false;
  static int currentMusic;
  static int[] itemCounts2;

  /**
   * Parses the header. The first byte is the entry count, then each entry's length follows as a
   * base-128 number, low 7 bits first, with the high bit meaning more bytes follow. For example
   * 0x96 0x01 gives 22 + (1 << 7) = 150.
   */
  private static void loadResource(String resourceName) {
    int spareA = 0;
    int spareB = 0;
    int bytesRead = 0;
    // Counts bytes consumed from the stream so seekResource can work out how far to skip forward.
    resourcePos = 0L;
    try {
      inputStream = new DataInputStream("".getClass().getResourceAsStream(resourceName));
      resourceCount = inputStream.readByte();
      resourcePos += (long) 1;
      bytesRead++;
      // Slot 0 is reserved for the header length. The prefix sum of slots 0..index is then the
      // start offset of entry index.
      resourceSizes = new int[resourceCount + 1];
      // 每个条目的长度以 7 位一组的变长整数存放
      for (int entry = 0; entry < resourceCount; entry++) {
        int shift = 0;
        int value;
        do {
          value = inputStream.readUnsignedByte() & 255;
          bytesRead++;
          resourcePos += (long) 1;
          // Accumulates into a freshly allocated array, whose elements start at zero.
          resourceSizes[entry + 1] += (value & 127) << 7 * shift;
          shift++;
        } while ((value & 128) != 0);
      }
      resourceSizes[0] = bytesRead;
      // Kept so seekResource can reopen the same resource when it needs to go backwards.
      GameCanvas.resourceName = resourceName;
    } catch (IOException err) {
      IOException copy = err;
      err.printStackTrace();
      return;
    }

  }

  /** 读取指定资源条目到byte数组 */
  private static byte[] readResource(int index) {
    if (!seekResource(index)) {
      return null;
    }
    int length;
    byte[] data = new byte[length = resourceSizes[index + 1]];
    try {
      inputStream.read(data);
      // Moves the tracked position to the end of the entry, where the next seek computes its skip
      // from.
      resourcePos += (long) length;
    } catch (IOException err) {
      IOException copy = err;
      err.printStackTrace();
      return data;
    }
    return data;
  }

  /**
   * Entry index starts at the header length plus the lengths of all earlier entries. With a 3-byte
   * header and entries of 10 and 20 bytes, entry 2 starts at 3 + 10 + 20 = 33. Returns false for
   * an index at or beyond resourceCount.
   */
  private static boolean seekResource(int index) {
    if (index >= resourceCount) {
      return false;
    }
    long target = 0L;
    for (int k = 0; k < index + 1; k++) {
      target += (long) resourceSizes[k];
    }
    try {
      if (target != resourcePos) {
        if (target - resourcePos > 0L) {
          inputStream.skip(target - resourcePos);
          resourcePos += target - resourcePos;
        } else {
          // 无法向回跳，重新打开资源后再跳到目标位置
          closeResource();
          loadResource(resourceName);
          inputStream.skip(target);
          resourcePos = target;
        }
      }
    } catch (IOException err) {
      IOException copy = err;
      err.printStackTrace();
      return false;
    }

    return true;
  }

  /**
   * With the count at zero and the sizes cleared, seekResource rejects every index until
   * loadResource runs again.
   */
  private static void closeResource() {
    try {
      inputStream.close();
      inputStream = null;
      resourceCount = 0;
      resourceSizes = null;
      System.gc();
    } catch (IOException err) {
      IOException copy = err;
      err.printStackTrace();
    }
  }

  /**
   * Puts the entry into state 5 and stores the three values in the per-entry tables for that slot.
   */
  private static void initStateSlot(int slot, int value, int arg1, int arg2) {
    entryStates[slot] = 5;
    dropTable[slot] = value;
    entryCheckIndexes[slot] = arg1;
    enemyTable[slot] = arg2;
  }

  /**
   * Scans the entry's block from its current command to the block's end and returns the absolute
   * command index of the closeCode that pairs with the current opener. If there is no such code it
   * returns Integer.MAX_VALUE, so a caller comparing two results picks the one that exists.
   */
  private static int findMatchingMarker(int entry, int openCode, int closeCode) {
    int result = Integer.MAX_VALUE;
    int timer = entryTimers[entry];
    int pos = blockStart[entry] + timer;
    int length = getEntryLength(entry);
    int end = blockStart[entry] + length;
    // Depth starts at -1 because the scan begins on the opener itself, which lifts depth to 0. For
    // the sequence open, open, close, close, the inner close drops depth from 1 to 0 and the
    // second close is returned.
    int depth = -1;
    for (int cursor = pos; cursor < end; cursor++) {
      if (cmdOpcodes[cursor] == closeCode) {
        if (depth == 0) {
          return cursor;
        }
        depth--;
      } else if (cmdOpcodes[cursor] == openCode) {
        depth++;
      }
    }
    return result;
  }

  /**
   * Executes the one command at entryTimers[entry] within this entry's block. It returns true when
   * the caller should run the next command in the same pass, and false when the entry waits or has
   * finished.
   */
  private static boolean executeCommand(int entry) {
    boolean advance = false; // 返回值，是否转到下一命令
    Object placeholderA = null;
    Object placeholderB = null;
    Object placeholderC = null;
    int timer = entryTimers[entry];
    int pos = blockStart[entry] + timer;
    short opcode = cmdOpcodes[pos];
    int argCount = GameListener.argCounts[opcode];
    short argOffset = cmdArgOffsets[pos];
    if (opcode == Integer.MIN_VALUE) {
      System.out.println("if \u4e0e endif \u6570\u91cf\u4e0d\u5339\u914d");
    }
    // GameListener.argCounts decides how many args each opcode reads from attrTable. It must stay
    // at or below 8, the length of cmdArgsTemp.
    for (int k = 0; k < argCount; k++) {
      cmdArgsTemp[k] = attrTable[argOffset + k];
    }
    switch (opcode) {
      case 0:
        {
          // 条件不成立时跳到较近的匹配标记处
          int result;
          if ((result = compareValues(cmdArgsTemp[0], cmdArgsTemp[1], cmdArgsTemp[2], cmdArgsTemp[3],
              cmdArgsTemp[4], cmdArgsTemp[5], cmdArgsTemp[6])) != 1) {
            int endPos = findMatchingMarker(entry, 0, 15);
            int elsePos = findMatchingMarker(entry, 0, 1);
            // Jumps to whichever of the codes 15 and 1 comes first at this nesting level. The
            // timer increment after the switch then moves execution past that marker.
            if (endPos < elsePos) {
              entryTimers[entry] = endPos - blockStart[entry];
            } else {
              entryTimers[entry] = elsePos - blockStart[entry];
            }
          }
          advance = true;
          break;
        }
      case 1:
        advance = true;
        break;
      case 2:
        finishStep(entry);
        advance = false;
        break;
      case 3:
        applyVariableOp(cmdArgsTemp[0], cmdArgsTemp[1], cmdArgsTemp[2], cmdArgsTemp[3],
            cmdArgsTemp[4]);
        advance = true;
        break;
      case 4:
        partyIndices[2] = cmdArgsTemp[0];
        partyIndices[3] = cmdArgsTemp[3];
        partyIndices[0] = cmdArgsTemp[1];
        partyIndices[1] = cmdArgsTemp[2];
        finishStep(entry);
        resetSplash();
        setMode((byte) 5);
        lastResult = partyIndices[2];
        advance = false;
        break;
      case 5:
        setSpriteVelocity(cmdArgsTemp[0], cmdArgsTemp[1], cmdArgsTemp[2]);
        advance = true;
        break;
      case 6:
        {
          int id;
          Sprite sprite;
          (sprite = getSprite(id = cmdArgsTemp[0])).state[1] = (short) cmdArgsTemp[1];
          advance = true;
          break;
        }
      case 7:
        setMenuState(menuCursor + cmdArgsTemp[3], cmdArgsTemp[1], cmdArgsTemp[2], cmdArgsTemp[0],
            cmdArgsTemp[4]);
        if (cursorActor != null) {
          cursorActor.moveTo(cursorTarget.posX, cursorTarget.posY, 0);
        }
        setMode((byte) 1);
        advance = false;
        break;
      case 8:
        setSpriteParam(cmdArgsTemp[0], cmdArgsTemp[1], cmdArgsTemp[2]);
        setSpriteFrame(cmdArgsTemp[0], 1, true);
        advance = true;
        break;
      case 9:
        initStateSlot(entry, cmdArgsTemp[0], 0, 0);
        advance = false;
        break;
      case 10:
        setCameraTarget(3, cmdArgsTemp[0], cmdArgsTemp[1], null, cmdArgsTemp[2]);
        // A nonzero third arg puts the entry into state 6 and pauses it. A zero one lets the
        // script carry on.
        if (cmdArgsTemp[2] != 0) {
          entryStates[entry] = 6;
          advance = false;
          break;
        }
        advance = true;
        break;
      case 11:
        // A negative actor index targets heroes[0].
        if (cmdArgsTemp[0] < 0) {
          setCameraTarget(2, 0, 0, heroes[0], cmdArgsTemp[1]);
        } else {
          setCameraTarget(2, 0, 0, actorList[cmdArgsTemp[0]], cmdArgsTemp[1]);
        }
        if (cmdArgsTemp[1] != 0) {
          entryStates[entry] = 6;
          advance = false;
          break;
        }
        advance = true;
        break;
      case 12:
        setSpriteMove(cmdArgsTemp[0], cmdArgsTemp[1], cmdArgsTemp[2] == 1);
        advance = true;
        break;
      case 13:
        {
          int id;
          Sprite sprite;
          (sprite = getSprite(id = cmdArgsTemp[0])).state[0] = 2;
          int moveDist = ceilDiv(cmdArgsTemp[2], cmdArgsTemp[3]);
          // Direction 0 lowers Y, 1 raises X, 2 raises Y and 3 lowers X. Any other value leaves
          // target and speed unchanged, but state[0] has already been set to 2.
          switch (cmdArgsTemp[1]) {
            case 0:
              sprite.targetX = sprite.posX;
              sprite.targetY = sprite.posY - cmdArgsTemp[2];
              sprite.speedX = 0;
              sprite.speedY = (short) -moveDist;
              break;
            case 1:
              sprite.targetX = sprite.posX + cmdArgsTemp[2];
              sprite.targetY = sprite.posY;
              sprite.speedX = (short) moveDist;
              sprite.speedY = 0;
              break;
            case 2:
              sprite.targetX = sprite.posX;
              sprite.targetY = sprite.posY + cmdArgsTemp[2];
              sprite.speedX = 0;
              sprite.speedY = (short) moveDist;
              break;
            case 3:
              sprite.targetX = sprite.posX - cmdArgsTemp[2];
              sprite.targetY = sprite.posY;
              sprite.speedX = (short) -moveDist;
              sprite.speedY = 0;
              break;
            default:
              break;
          }
          advance = false;
          break;
        }
      case 14:
        {
          int counterId = allocateCounter(cmdArgsTemp[0]);
          dropTable[entry] = counterId;
          entryStates[entry] = 1;
          advance = false;
          break;
        }
      case 15:
        System.out.println(new StringBuffer().append("unhandle cmdType: ").append(opcode).toString());
        advance = false;
        break;
      case 16:
        // Stores the jump and call targets as absolute positions by adding menuCursor to the
        // script's relative values.
        jumpBase = menuCursor + cmdArgsTemp[1];
        jumpTarget = cmdArgsTemp[0];
        callTargets[0] = menuCursor + cmdArgsTemp[3];
        callTargets[1] = menuCursor + cmdArgsTemp[4];
        callTargets[2] = menuCursor + cmdArgsTemp[5];
        callArg = cmdArgsTemp[2];
        enterMenuState(2, 0);
        setMode((byte) 1);
        advance = false;
        break;
      case 17:
        {
          int slot = toSpriteIndex(cmdArgsTemp[0]);
          int mode = cmdArgsTemp[1];
          int flag = cmdArgsTemp[2];
          setActorFlag12(slot, mode);
          // Flag 13 is set only for mode 1 with flag 1 and cleared for any other mode. Mode 1 with
          // another flag leaves it unchanged.
          if (mode == 1) {
            if (flag == 1) {
              setActorFlag13(slot, flag);
            }
          } else {
            setActorFlag13(slot, 0);
          }
          collectSelections();
          advance = true;
          break;
        }
      case 18:
        {
          int mode = cmdArgsTemp[1];
          int dir;
          // Reverses the order: 0 maps to 2, 1 to 1, 2 to 0, anything else to -1.
          switch (cmdArgsTemp[0]) {
            case 0:
              dir = 2;
              break;
            case 1:
              dir = 1;
              break;
            case 2:
              dir = 0;
              break;
            default:
              dir = -1;
              break;
          }
          int flag = cmdArgsTemp[2];
          setTransition(dir, mode);
          scrollActive = flag == 1;
          // Flag 1 holds the entry on this command while the scroll runs.
          advance = flag != 1;
          break;
        }
      case 19:
        {
          // The mask reads the id as an unsigned 16-bit value, since attrTable holds signed
          // shorts.
          int kind = getTableKind(cmdArgsTemp[0] & 65535);
          int index;
          adjustItem(index = getTableIndex(cmdArgsTemp[0]), kind, cmdArgsTemp[1]);
          advance = false;
          break;
        }
      case 20:
        {
          int id = cmdArgsTemp[0];
          int valA = cmdArgsTemp[1];
          int valB = cmdArgsTemp[2];
          Sprite sprite;
          (sprite = heroes[id]).setPose(valA, valB);
          advance = false;
          break;
        }
      case 21:
        sendCommand(cmdArgsTemp[0], cmdArgsTemp[1], cmdArgsTemp[2]);
        advance = false;
        break;
      case 22:
        setState((byte) 6);
        advance = false;
        break;
      case 23:
        setState((byte) 14);
        System.out.println(new StringBuffer().append("unhandle cmdType: ").append(opcode).toString());
        advance = false;
        break;
      case 24:
        callTarget = menuCursor + cmdArgsTemp[0];
        callValue = cmdArgsTemp[1];
        enterMenuState(1, 0);
        setMode((byte) 1);
        advance = false;
        break;
      case 25:
        {
          int id;
          int valA = getTableIndex(id = cmdArgsTemp[0] & 65535);
          int valB = getTableKind(id);
          itemCounts[cmdArgsTemp[1]] = getItemCount(valA, valB);
          advance = false;
          break;
        }
      case 26:
        {
          // 不存在则加入列表，已存在则移除
          int id = cmdArgsTemp[3];
          // Toggles the id. A new node goes after the last node of the list when arg0 is 0, and
          // otherwise after the node returned by locate(id).
          Effect effect = cellPool[10].find(id);
          if (null == effect) {
            Effect newEffect;
            (newEffect = Effect.obtain()).id = id;
            Effect slotEffect;
            if (cmdArgsTemp[0] == 0) {
              slotEffect = cellPool[10].at(cellPool[10].count() - 1);
            } else {
              slotEffect = cellPool[10].locate(id);
            }
            slotEffect.link(newEffect);
          } else {
            effect.reset();
            effect.release();
          }
          advance = false;
          break;
        }
      case 27:
        setCounter(cmdArgsTemp[0], cmdArgsTemp[1], cmdArgsTemp[2], 65535 & cmdArgsTemp[3]);
        advance = false;
        break;
      case 28:
        selectActor(cmdArgsTemp[0]);
        advance = false;
        break;
      case 29:
        setSpritePosition(cmdArgsTemp[0], cmdArgsTemp[1], cmdArgsTemp[2]);
        break;
      case 30:
        tickCounter = cmdArgsTemp[3];
        cameraX = 0;
        // Packs two values into one int, the first shifted into the high half. Args 1 and 2 give
        // 65538.
        bonusPoints = (cmdArgsTemp[0] % 65535 << 16) + cmdArgsTemp[1] % 65535;
        counter = cmdArgsTemp[2];
        break;
      case 31:
        // Builds each color from two 16-bit halves, arg0 high and arg1 low. The mask stops a
        // negative short from sign-extending: 0x00FF and (short) 0x8000 give 0x00FF8000.
        backColorTop = ((65535 & cmdArgsTemp[0]) << 16) + (65535 & cmdArgsTemp[1]);
        backColorBottom = ((65535 & cmdArgsTemp[2]) << 16) + (65535 & cmdArgsTemp[3]);
        backColorSpan = cmdArgsTemp[4];
        beginEnemyTurn = 0;
        break;
      case 32:
        {
          int id;
          Sprite sprite;
          (sprite = getSprite(id = cmdArgsTemp[0])).state[5] = (short) cmdArgsTemp[1];
          advance = true;
          break;
        }
      case 33:
        {
          int id;
          Sprite sprite;
          (sprite = getSprite(id = cmdArgsTemp[0])).speedX = (short) cmdArgsTemp[1];
          sprite.speedY = (short) cmdArgsTemp[2];
          sprite.accelX = (short) cmdArgsTemp[3];
          sprite.accelY = (short) cmdArgsTemp[4];
          advance = true;
          break;
        }
      case 34:
        {
          int id;
          Sprite sprite;
          (sprite = getSprite(id = cmdArgsTemp[0])).state[6] = 1;
          sprite.state[8] = (short) cmdArgsTemp[1];
          sprite.state[7] = (short) cmdArgsTemp[2];
          // State 0 of the sprite becomes 0 for mode 0 and 4 for modes 1 and 2. In every case the
          // current position is recorded as home.
          switch (sprite.state[7]) {
            case 0:
              sprite.state[0] = 0;
              sprite.targetX = sprite.posX;
              sprite.targetY = sprite.posY;
              break;
            case 1:
              sprite.state[0] = 4;
              sprite.targetX = sprite.posX;
              sprite.targetY = sprite.posY;
              break;
            case 2:
              sprite.state[0] = 4;
              sprite.targetX = sprite.posX;
              sprite.targetY = sprite.posY;
              break;
            default:
              break;
          }
          sprite.homeX = sprite.posX;
          sprite.homeY = sprite.posY;
          advance = true;
          break;
        }
      case 35:
        setSpritePosition(cmdArgsTemp[0], cmdArgsTemp[1], cmdArgsTemp[2]);
        advance = true;
        break;
      case 36:
        {
          int k = 0;
          while (k < actorList.length) {
            // Applies only to actors marked with state[6] == 1 by opcode 34. Every element of
            // actorList must be non-null.
            if (actorList[k].state[6] == 1) {
              actorList[k].state[1] = (short) cmdArgsTemp[0];
            }
            k++;
          }
          advance = true;
          break;
        }
      case 37:
        {
          int id;
          Sprite sprite;
          (sprite = getSprite(id = cmdArgsTemp[0])).state[11] = (short) cmdArgsTemp[1];
          sprite.state[10] = (short) cmdArgsTemp[2];
          sprite.child.setLayer(sprite.state[11]);
          sprite.child.state[1] = 1;
          sprite.child.redraw = true;
          advance = true;
          break;
        }
      case 38:
        {
          int id = cmdArgsTemp[0];
          int valA = cmdArgsTemp[1];
          int valB = cmdArgsTemp[2];
          Sprite sprite = getSprite(id);
          itemCounts[valB] = sprite.values[valA];
          advance = true;
          break;
        }
      case 39:
        setActorAttribute(cmdArgsTemp[0], cmdArgsTemp[1], cmdArgsTemp[2]);
        advance = true;
        break;
      case 40:
        {
          int id;
          Sprite sprite;
          subItemIds = new int[(sprite = getSprite(id = cmdArgsTemp[0])).argCount];
          subItemX = new int[subItemIds.length];
          subItemY = new int[subItemIds.length];
          Effect cur = cellPool[7];
          for (int k = 0; k < subItemIds.length; k++) {
            // argList holds pairs, so pair k is argList[2k] and argList[2k + 1]. Type 83 applies
            // the items at once, and other types chain them after cellPool[7].
            if (sprite.type == 83) {
              subItemY[k] = getTableKind(sprite.argList[k << 1] & 65535);
              subItemIds[k] = getTableIndex(sprite.argList[k << 1]);
              subItemX[k] = sprite.argList[k * 2 + 1];
              adjustItem(subItemIds[k], subItemY[k], subItemX[k]);
            } else {
              Effect newEffect;
              (newEffect = Effect.obtain()).kind = (byte) getTableKind(sprite.argList[k << 1] & 65535);
              newEffect.id = getTableIndex(sprite.argList[k << 1]);
              newEffect.value = sprite.argList[(k << 1) + 1];
              cur.link(newEffect);
              cur = cur.next;
            }
          }
          menuPos = 0; // 重置列表项索引为0
          dialog = SceneNode.obtain();
          dialog.configure(43, 32, 56, 176, 208, true);
          dialog.children[0].children[0].params[0] = 0;
          dialog.children[1].children[0].params[0] = 0;
          dialog.dirty = true;
          setMode((byte) 4);
          advance = false;
          break;
        }
      case 41:
        {
          // 每条登记占 flagTable 中的 7 个元素
          keyState[musicVolume] = (byte) opcode;
          int slot = musicVolume * 7;
          flagTable[slot + 0] = cmdArgsTemp[0];
          flagTable[slot + 1] = cmdArgsTemp[1];
          flagTable[slot + 2] = cmdArgsTemp[2];
          // This opcode and 45 store arg3 relative to menuCursor and start the timer from arg4.
          // Opcodes 42 to 44 start it from arg0.
          flagTable[slot + 3] = menuCursor + cmdArgsTemp[3];
          flagTable[slot + 4] = cmdArgsTemp[4];
          flagTable[slot + 5] = cmdArgsTemp[5];
          flagTable[slot + 6] = cmdArgsTemp[6];
          keyTimers[musicVolume] = (short) cmdArgsTemp[4];
          musicVolume++;
          break;
        }
      case 42:
        {
          int slot = musicVolume * 7;
          keyState[musicVolume] = (byte) opcode;
          flagTable[slot + 0] = cmdArgsTemp[0];
          flagTable[slot + 1] = cmdArgsTemp[1];
          flagTable[slot + 2] = cmdArgsTemp[2];
          flagTable[slot + 3] = cmdArgsTemp[3];
          flagTable[slot + 4] = cmdArgsTemp[4];
          flagTable[slot + 5] = cmdArgsTemp[5];
          flagTable[slot + 6] = cmdArgsTemp[6];
          keyTimers[musicVolume] = (short) cmdArgsTemp[0];
          musicVolume++;
          advance = true;
          break;
        }
      case 43:
        {
          int slot = (musicVolume) * 7;
          keyState[musicVolume] = (byte) opcode;
          flagTable[slot + 0] = cmdArgsTemp[0];
          // This opcode and 45 leave the seventh element of the slot as it was.
          flagTable[slot + 2] = cmdArgsTemp[2];
          flagTable[slot + 1] = cmdArgsTemp[1];
          flagTable[slot + 3] = cmdArgsTemp[3];
          flagTable[slot + 4] = cmdArgsTemp[4];
          flagTable[slot + 5] = cmdArgsTemp[5];
          keyTimers[musicVolume] = (short) cmdArgsTemp[0];
          musicVolume++;
          advance = true;
          break;
        }
      case 44:
        {
          int slot = (musicVolume) * 7;
          keyState[musicVolume] = (byte) opcode;
          flagTable[slot + 0] = cmdArgsTemp[0];
          flagTable[slot + 1] = cmdArgsTemp[1];
          flagTable[slot + 2] = cmdArgsTemp[2];
          flagTable[slot + 3] = cmdArgsTemp[3];
          flagTable[slot + 4] = cmdArgsTemp[4];
          flagTable[slot + 5] = cmdArgsTemp[5];
          flagTable[slot + 6] = cmdArgsTemp[6];
          keyTimers[musicVolume] = (short) cmdArgsTemp[0];
          musicVolume++;
          advance = true;
          break;
        }
      case 45:
        {
          keyState[musicVolume] = (byte) opcode;
          int slot = (musicVolume) * 7;
          flagTable[slot + 0] = cmdArgsTemp[0];
          flagTable[slot + 1] = cmdArgsTemp[1];
          flagTable[slot + 2] = cmdArgsTemp[2];
          flagTable[slot + 3] = menuCursor + cmdArgsTemp[3];
          flagTable[slot + 4] = cmdArgsTemp[4];
          flagTable[slot + 5] = cmdArgsTemp[5];
          keyTimers[musicVolume] = (short) cmdArgsTemp[4];
          musicVolume++;
          advance = true;
          break;
        }
      case 46:
        {
          resetAnimations(false);
          advance = true;
          break;
        }
      case 47:
        {
          battleLevel = cmdArgsTemp[0];
          advance = true;
          break;
        }
      case 48:
        {
          int id = cmdArgsTemp[0];
          int valA = cmdArgsTemp[1];
          int valB = cmdArgsTemp[2];
          Sprite sprite = heroes[id];
          itemCounts[valB] = sprite.values[14 + valA];
          advance = true;
          break;
        }
      case 49:
        {
          int id = cmdArgsTemp[0];
          equipSlot(id, cmdArgsTemp[1], getTableIndex(cmdArgsTemp[2]), true);
          loadCellState(id);
          advance = true;
          break;
        }
      case 50:
        {
          int id = cmdArgsTemp[0];
          int valA = cmdArgsTemp[1];
          int valB = cmdArgsTemp[2];
          Sprite sprite = getSprite(id);
          itemCounts[valB] = sprite.state[valA];
          advance = true;
          break;
        }
      case 51:
        {
          int id = cmdArgsTemp[0];
          int valA = cmdArgsTemp[1];
          int valB = cmdArgsTemp[2];
          Sprite sprite = getSprite(id);
          int flag = 0;
          if (sprite.state[14] > 0) {
            flag = 1;
          }
          sprite.state[valA] = (short) valB;
          advance = true;
          // Energy drops by 8 only when this command takes a positive state[14] to zero or below.
          if (flag == 1 && valA == 14 && valB <= 0) {
            sprite.energy -= 8;
          }
          break;
        }
      case 52:
        {
          int id = cmdArgsTemp[0];
          int valA = cmdArgsTemp[1];
          keyBuffer[valA] = (byte) id;
          // Index 0 starts the track now only while hasPendingSave holds and pendingFlag is 11.
          // Otherwise the id is just remembered in currentMusic. keyBuffer has two slots, so valA
          // must be 0 or 1.
          if (valA == 0) {
            if (hasPendingSave && pendingFlag == 11) {
              stopMusic();
              playMusic(id);
            } else {
              currentMusic = id;
            }
          }
          advance = true;
          break;
        }
      case 53:
        callTarget = menuCursor + cmdArgsTemp[1];
        callIndex = cmdArgsTemp[0];
        callMode = 5;
        enterMenuState(0, 0);
        setMode((byte) 1);
        advance = false;
        break;
      case 54:
        actorParams[2] = (short) cmdArgsTemp[0];
        actorParams[3] = (short) cmdArgsTemp[1];
        actorParams[4] = (short) cmdArgsTemp[2];
        actorParams[5] = (short) cmdArgsTemp[3];
        currentLevel = cmdArgsTemp[4];
        advance = true;
        break;
      case 55:
        {
          int sub = cmdArgsTemp[0];
          int arg = cmdArgsTemp[1];
          advance = true;
          // Subcommands 0 and 6 open a dialog and pause the entry. The others queue a command and
          // let the script continue.
          switch (sub) {
            case 0:
              dialog = SceneNode.obtain();
              dialog.configure(arg, 32, 56, 176, 208, true);
              dialog.dirty = true;
              menuState = 2;
              menuMode = 0;
              setMode((byte) 4);
              advance = false;
              break;
            case 1:
              queueCommand(2, 0);
              break;
            case 2:
              queueCommand(1, arg);
              break;
            case 3:
              queueCommand(3, 0);
              break;
            case 4:
              queueCommand(0, arg);
              break;
            case 5:
              queueCommand(5, 0);
              break;
            case 6:
              {
                // The list is emptied first, so the dialog model is the only node after
                // cellListHead.
                releaseEffectList();
                Effect newEffect;
                (newEffect = Effect.obtain()).id = arg;
                newEffect.value = itemCounts2[arg] + 1;
                cellListHead.link(newEffect);
                dialog = SceneNode.obtain();
                dialog.configure(47, 0, 0, 240, 320, true);
                dialog.dirty = true;
                dialog.model = newEffect;
                setMode((byte) 4);
                advance = false;
                break;
              }
            default:
              break;
          }
          break;
        }
      case 56:
        {
          int kind = cmdArgsTemp[0];
          int index = cmdArgsTemp[1];
          int value = cmdArgsTemp[2];
          if (kind == 8) {
            // Kind 8 with a positive existing count uses that count plus one instead of the script
            // value.
            value = itemCounts2[index] > 0 ? itemCounts2[index] + 1 : value;
          }
          adjustItem(index, kind, value);
          break;
        }
      case 57:
        itemCounts[cmdArgsTemp[0]] = bonusPoints2;
        break;
      default:
        System.out.println(new StringBuffer().append("unhandle cmdType: ").append(opcode).toString());
        advance = false;
        break;
    }
    // Runs after every command, including a jump from case 0. The next command therefore starts
    // one past the stored position.
    entryTimers[entry]++;
    // Reaching the next entry's block start ends this entry, so blockStart needs one more element
    // than there are entries.
    if (entryTimers[entry] + blockStart[entry] >= blockStart[entry + 1]) {
      finishStep(entry);
      advance = false;
    }
    return advance;
  }

  /**
   * Entries of kind 2 end in state 9 and every other kind ends in state 8.
   */
  private static void finishStep(int entry) {
    if (cmdKinds[entry] == 2) {
      entryStates[entry] = 9;
      return;
    }
    entryStates[entry] = 8;
  }

}
