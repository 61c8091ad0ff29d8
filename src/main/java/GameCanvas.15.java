import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameConstants {
    static StatusChange activeStatusChange;
    static SceneNode dialog = null;
    static SceneNode menuNode = null;
    static SceneNode popupNode = null;
    static SceneNode infoNode = null;
    static int sceneTimer;
    static int frameTimer;
    static int cameraX;
    static int cameraY;
    static short viewX;
    static short viewY;
    static short viewWidth;
    static short viewHeight;
    static short focusX;
    static short focusY;
    static short focusLayer;
    static int originX;
    static int originY;
    static int limitX;
    static int limitY;
    static short[] slotValues = new short[6];
    static int mode = 0;
    static Effect[] itemLists = new Effect[12];
    static int[] partyIndices = new int[4];
    static int[] valueStack = new int[16];
    static byte[] byteStack = new byte[16];
    static short[] shortStack = new short[16];
    static int currentIndex;
    static int gold = 0;
    static int actionCount = 0;
    static int flags = 0;
    static int[] entryOffsets = null;
    static int[] entryStates = null;
    static byte[] entryTypes = null;
    static int[] entryParams = null;
    static int[] entryTargets = null;
    static int[] entryTimers = null;
    static int[] entryFlags = null;
    static int[] entryData = null;
    static short[] entryIds = null;
    static int activeSlot = -1;
    static int entryCount = 0;
    static int activeLayers = 0;
    static int activeEntries;
    static boolean audioEnabled;
    static DataInputStream mapReader;
    static int stateStep = 0;
    static int lastResult = -1;
    static int lastChoice = -1;
    static int[] itemCounts = new int[255];
    static int sceneCount = -1;
    static Sprite[] actorList = null;
    static Image[] imageCache = null;
    static boolean[] imageUsed = null;
    static Sprite iconSprite = null;
    static Sprite cursorSprite = null;
    static Image cachedImage = null;
    static Sprite[] heroes = null;
    static Sprite[] actors = null;
    static Sprite[] enemies = null;
    static Sprite boss = null;
    static int[][] headerTable;
    static int[][][] pagedTable;
    static int[][] flagTable2;
    static int[][] detailTable;
    static int[][] linkTable;
    static int[][] miscTable;
    static int[][] baseTable;
    static int[][] armorTable;
    static int[][] accessoryTable;
    static int[][] extraTable;
    static int[][] groupTable;
    static int[][] sequenceTable;
    static int[][] mappingTable;
    static int[][] trailerTable;
    static int itemCount = 0;
    static int baseCount = 0;
    static int armorCount = 0;
    static int accessoryCount = 0;
    static int miscCount = 0;
    static int pointCount = 0;
    static int cursorOffsetX = -1;
    static int cursorOffsetY = -1;
    static DataInputStream pakStream;
    static int lastSlot = -1;
    static int lastTarget = -1;
    static int dodgeRate = 0;
    static int[] cursorPositions = new int[32];
    static int currHeroLvDiv200;
    static int[] effectTimers = new int[40];
    static int blockedEffectMask = 0;
    static byte[] keyBuffer = new byte[2];
    static boolean needSaveBeforeLoad = false;

    /**
     * Rows are 25 pixels apart. The cursor row is the cursor position minus list.phase, so cursor
     * 5 with phase 3 draws at row 2, top + 68. A row's label id is labelBase plus the item id, and
     * a negative value shows "--". Drawing stops at the first missing entry.
     */
    static void drawItemList(Graphics graphics, SceneNode node) {
        int left = node.bounds[0];
        int top = node.bounds[1];
        int width = node.bounds[2];
        SceneNode list;
        Effect entry = (list = node.children[0]).modelCopy;
        int labelBase = 0;
        int value = 0;
        int labelY = 0;
        int valueY = 0;
        if (node.params[0] == 1) {
            int cursorRow = cursorPositions[list.screenId] - list.phase;
            iconSprite.drawFrame(graphics, left + 8, top + 18 + cursorRow * 25, 25);
        }
        for (int row = 0; row < list.layoutMode; ++row) {
            drawEntryList(graphics, left, top + 20 + row * 25, width);
        }
        drawItemIcon(graphics, left + 65, top + 120);
        for (int row = 0; row < list.layoutMode; ++row) {
            if (null == entry) {
                return;
            }
            labelY = top + 10 + row * 25;
            valueY = top + 15 + row * 25;
            switch (entry.category) {
                case 1:
                case 7:
                    value = flagTable2[entry.itemId][1];
                    labelBase = 0;
                    break;
                case 2:
                    value = baseTable[entry.itemId][7];
                    labelBase = 36;
                    break;
                case 3:
                    value = armorTable[entry.itemId][7];
                    labelBase = 706;
                    break;
                case 4:
                    value = accessoryTable[entry.itemId][7];
                    labelBase = 866;
                    break;
                case 0:
                case 5:
                case 6:
                case 8:
                case 9:
                default:
                    break;
            }
            drawLabel(graphics, labelBase + entry.itemId, left + 15, labelY, 20, 0, 16777215);
            if (value >= 0) {
                drawSignedNumber(graphics, 41, false, value, left + 120, valueY, 24);
            } else {
                drawOutlinedText(graphics, "--", left + 120, valueY - 6, 24, 0, 0);
            }
            entry = entry.next;
        }
    }

    /**
     * The second figure is currHeroLvDiv200 times the chosen amount. The amount is the cursor
     * position plus 1, so cursor 2 gives 3 times that value.
     */
    static void drawStatsPanel(Graphics graphics, SceneNode node) {
        int left = node.bounds[0];
        int top = node.bounds[1];
        drawLabel(graphics, node.bonusPoints, left + 20, top + 20, 20, 16777215, 16777215);
        drawLabel(graphics, 2005, left + 20, top + 50, 20, 16777215, 16777215);
        iconSprite.drawFrame(graphics, left + 61, top + 15, 75);
        iconSprite.drawFrame(graphics, left + 61, top + 35, 76);
        drawNumber(graphics, (long) (cursorPositions[node.screenId] + 1), left + 60, top + 20, 20, 16777215, 0);
        drawNumber(graphics, (long) (currHeroLvDiv200 * (cursorPositions[node.screenId] + 1)), left + 60, top + 50, 20, 16777215, 0);
        drawCornerLabels(graphics, 65, 175, 204, cursorOffsetX, cursorOffsetY);
    }

    /**
     * Closes the node once the child is cancelled (-1), has a selection, or reports 4 or 5.
     * dodgeRate is reset before the child updates.
     */
    static void confirmSelection(SceneNode node) {
        SceneNode child = node.children[0];
        dodgeRate = 0;
        child.update();
        if (child.counter == -1 || child.selectedIndex >= 0 || child.counter == 4 || child.counter == 5) {
            node.params[0] = 0;
            node.goBack();
        }
    }

    static void finishSelection(SceneNode node) {
        SceneNode child = node.children[0];
        dodgeRate = 0;
        child.update();
        if (child.counter == -1 || child.selectedIndex >= 0 || child.counter == 4 || child.counter == 5) {
            node.params[0] = 0;
            node.goBack();
        }
    }

    /**
     * A counter of -1 marks cancel and 1 marks confirm. The owner reads it after hide().
     */
    static void handleInput(SceneNode node) {
        stepMenuCursor(node.screenId, node.pageStep, wasJustPressed(16388), wasJustPressed(258), wasJustPressed(264224), false);
        cursorOffsetX = 79;
        cursorOffsetY = 80;
        if (wasJustPressed(524288)) {
            node.counter = -1;
            node.hide();
        }
        if (wasJustPressed(264224)) {
            node.counter = 1;
            node.hide();
        }
    }

    private static void initMenu() {
        dialog = SceneNode.obtain();
        dialog.configure(34, 32, 56, 176, 208, true);
        // Marked dirty so the new dialog is drawn on the next frame.
        dialog.dirty = true;
        setPhase((byte) 4);
    }

    // Maps a status number 0..5 to its timer slot 26..31, or -1.
    private static int statusSlotFor(int status) {
        int slot = -1;
        switch (status) {
            case 0:
                slot = 26;
                break;
            case 1:
                slot = 27;
                break;
            case 2:
                slot = 28;
                break;
            case 3:
                slot = 29;
                break;
            case 4:
                slot = 30;
                break;
            case 5:
                slot = 31;
                break;
            default:
                break;
        }
        return slot;
    }

    /**
     * Counts every one of the 40 timers that is still above 0.
     */
    private static int countActiveEffects() {
        int count = 0;
        for (int index = 0; index < 40; ++index) {
            if (effectTimers[index] > 0) {
                ++count;
            }
        }
        return count;
    }

    private static void applyItemEffects(Sprite target, int percent, int[] effects) {
        int maxHp = target.stats[4];
        int maxMp = target.stats[6];
        int hp = target.stats[3];
        int mp = target.stats[5];
        int hpGain = 0;
        int mpGain = 0;
        // Integer division truncates at every step. For kind 2 with effect 30, maxHp 250 and
        // percent 50: 30*250/100 = 75, then 75*50/100 = 37 HP.
        for (int kind = 0; kind < 21; kind++) {
            if (effects[kind] > 0) {
                switch (kind) {
                    case 1:
                        hpGain += effects[kind] * percent / 100;
                        break;
                    case 2:
                        hpGain += effects[kind] * maxHp / 100 * percent / 100;
                        break;
                    case 3:
                        mpGain += effects[kind] * percent / 100;
                        break;
                    case 4:
                        mpGain += effects[kind] * maxMp / 100 * percent / 100;
                        break;
                    case 5:
                        target.stats[18] = 0;
                        break;
                    case 6:
                        target.stats[19] = effects[kind] * percent / 100;
                        break;
                    case 18:
                        // Clears every status timer; reusing the loop counter ends the outer loop too.
                        for (kind = 26; kind < 40; kind++) {
                            target.heroMaxValues[kind] = 0;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // Gains are summed first and clamped once, so the new HP and MP always lie in 0..max.
        target.stats[3] = Math.max(0, Math.min(hp + hpGain, maxHp));
        target.stats[5] = Math.max(0, Math.min(mp + mpGain, maxMp));
    }

    /**
     * A living target (HP > 0) takes each positive timer unless its bit in stats[21] is set; slot
     * 28 is checked against bit 2 (value 4). A negative delta clears the timer. A target at 0 HP
     * has every status timer cleared.
     */
    private static void applyStatusChange(Sprite target, StatusChange change) {
        if (target.stats[3] > 0) {
            for (int slot = 26; slot < 40; slot++) {
                if (change.deltas[slot] > 0) {
                    if ((target.stats[21] & 1 << slot - 26) == 0) {
                        target.heroMaxValues[slot] = change.deltas[slot];
                    }
                } else if (change.deltas[slot] < 0) {
                    target.heroMaxValues[slot] = 0;
                }
            }
        } else {
            for (int slot = 26; slot < 40; slot++) {
                target.heroMaxValues[slot] = 0;
            }
        }
    }

    /**
     * Reads two (effect, amount) pairs, from columns 5/6 and 7/8, into effectTimers. Effects that
     * would do nothing are zeroed, and each one dropped sets a bit in blockedEffectMask: 1 for
     * effect 5 when stats[18] bit 0 is clear, 2 for HP gains at full HP, 4 for MP gains at full
     * MP.
     */
    private static void prepareItemEffects(int itemId, Sprite target) {
        blockedEffectMask = 0;
        for (int column = 5; column <= 7; column += 2) {
            int effect = flagTable2[itemId][column];
            int amount = flagTable2[itemId][column + 1];
            effectTimers[effect] = amount;
        }
        if (effectTimers[5] > 0 && (target.stats[18] & 1) == 0) {
            effectTimers[5] = 0;
            blockedEffectMask |= 1;
        }
        if ((effectTimers[1] > 0 || effectTimers[2] > 0) && target.stats[3] >= target.stats[4]) {
            effectTimers[1] = 0;
            effectTimers[2] = 0;
            blockedEffectMask |= 2;
        }
        if ((effectTimers[3] > 0 || effectTimers[4] > 0) && target.stats[5] >= target.stats[6]) {
            effectTimers[3] = 0;
            effectTimers[4] = 0;
            blockedEffectMask |= 4;
        }
    }

    /**
     * Equipment slot n uses inventory category 2+n and stats[14+n]. Without force, a real item (id
     * >= 0) must be owned. Equipping takes one copy out of the inventory, and any previously
     * equipped item is always returned.
     */
    private static boolean equipItem(int heroIndex, int slot, int itemId, boolean force) {
        Sprite hero = heroes[heroIndex];
        Effect owned = findEntry(2 + slot, itemId);
        if (!force && itemId >= 0) {
            if (null == owned) {
                return false;
            }
        } else if (null != owned) {
            changeItemCount(itemId, 2 + slot, -1);
        }
        int previous = hero.stats[14 + slot];
        hero.stats[14 + slot] = itemId;
        if (previous >= 0) {
            changeItemCount(previous, 2 + slot, 1);
        }
        return true;
    }

    /**
     * Only categories 0-4 and 6-8 have a list head. The head is a sentinel whose next is the first
     * real entry.
     */
    private static Effect insertPointFor(int category, int itemId) {
        Effect head = null;
        switch (category) {
            case 0:
                head = itemLists[1];
                break;
            case 1:
                head = itemLists[0];
                break;
            case 2:
                head = itemLists[4];
                break;
            case 3:
                head = itemLists[5];
                break;
            case 4:
                head = itemLists[6];
                break;
            case 6:
                head = itemLists[2];
                break;
            case 7:
                head = itemLists[9];
                break;
            case 8:
                head = itemLists[11];
                break;
            default:
                break;
        }
        return head.insertPoint(itemId);
    }

    /**
     * Returns the first entry with the id. Any category without a list gives null.
     */
    private static Effect findEntry(int category, int itemId) {
        Effect entry = null;
        switch (category) {
            case 0:
                entry = itemLists[1].next;
                break;
            case 1:
                entry = itemLists[0].next;
                break;
            case 2:
                entry = itemLists[4].next;
                break;
            case 3:
                entry = itemLists[5].next;
                break;
            case 4:
                entry = itemLists[6].next;
                break;
            case 6:
                entry = itemLists[2].next;
                break;
            case 7:
                entry = itemLists[9].next;
                break;
            case 8:
                entry = itemLists[11].next;
                break;
            default:
                break;
        }
        for (; null != entry; entry = entry.next) {
            if (entry.itemId == itemId) {
                return entry;
            }
        }
        return null;
    }

    /**
     * An existing count is clamped to 0..100, so 98 + 5 stores 100. At 0 the entry is unlinked and
     * recycled. A new entry stores the delta as its count. Gold and points are plain unbounded
     * sums.
     */
    private static void changeItemCount(int itemId, int category, int delta) {
        switch (category) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
                {
                    Effect entry = findEntry(category, itemId);
                    if (null == entry) {
                        Effect created;
                        (created = Effect.obtain()).category = (byte) category;
                        created.itemId = (short) itemId;
                        created.count = (byte) delta;
                        insertPointFor(category, itemId).insertAfter(created);
                        return;
                    }
                    int count = Math.max(Math.min(entry.count + delta, 100), 0);
                    entry.count = count;
                    if (0 == count) {
                        entry.unlink();
                        entry.recycle();
                        return;
                    }
                    break;
                }
            case 5:
                gold += delta;
                return;
            case 9:
                pointCount += delta;
                break;
            default:
                break;
        }
    }

    /**
     * Categories 1 and 7 share list 9 and match on id alone. Categories 2-4 also match on
     * category. When several entries match, the last one wins.
     */
    private static void changeEquipCount(int itemId, int category, int delta) {
        Effect found = null;
        switch (category) {
            case 1:
            case 7:
                for (Effect node = itemLists[9].next; null != node; node = node.next) {
                    if (node.itemId == itemId) {
                        found = node;
                    }
                }
                break;
            case 2:
                for (Effect node = itemLists[4].next; null != node; node = node.next) {
                    if (node.itemId == itemId && node.category == category) {
                        found = node;
                    }
                }
                break;
            case 3:
                for (Effect node = itemLists[5].next; null != node; node = node.next) {
                    if (node.itemId == itemId && node.category == category) {
                        found = node;
                    }
                }
                break;
            case 4:
                for (Effect node = itemLists[6].next; null != node; node = node.next) {
                    if (node.itemId == itemId && node.category == category) {
                        found = node;
                    }
                }
                break;
            default:
                break;
        }
        if (null == found) {
            Effect created;
            (created = Effect.obtain()).category = (byte) category;
            created.itemId = (short) itemId;
            created.count = (byte) delta;
            insertPointFor(category, itemId).insertAfter(created);
            return;
        }
        int count = Math.max(Math.min(found.count + delta, 100), 0);
        found.count = count;
        if (0 == count) {
            found.unlink();
            found.recycle();
        }
    }

    /**
     * Only categories 0-4, 6 and gold are counted here; anything else returns 0.
     */
    private static int getItemCount(int itemId, int category) {
        int count = 0;
        switch (category) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
                {
                    Effect entry = findEntry(category, itemId);
                    if (null != entry) {
                        count = entry.count;
                    }
                    break;
                }
            case 5:
                count = gold;
                break;
            default:
                break;
        }
        return count;
    }

    /**
     * Loads only once; headerTable marks it as done. The tables are read in file order, so
     * reordering these reads breaks every table after the change.
     */
    private static void loadDatabase() {
        if (headerTable != null) {
            return;
        }
        openPak("/db.pak");
        seekPakEntry(0);
        headerTable = readTable(pakStream);
        int[][] rows = readTable(pakStream);
        // Rows are split into pages of 99 entries each.
        pagedTable = new int[4][99][];
        int page = 0;
        int pageSlot = 0;
        for (int row = 0; row < rows.length; row++) {
            pagedTable[page][pageSlot] = rows[row];
            rows[row] = null;
            if (++pageSlot == 99) {
                page++;
                pageSlot = 0;
            }
        }
        flagTable2 = readTable(pakStream);
        detailTable = readTable(pakStream);
        miscTable = readTable(pakStream);
        linkTable = readTable(pakStream);
        extraTable = readTable(pakStream);
        baseTable = readTable(pakStream);
        armorTable = readTable(pakStream);
        accessoryTable = readTable(pakStream);
        groupTable = readTable(pakStream);
        sequenceTable = readTable(pakStream);
        mappingTable = readTable(pakStream);
        trailerTable = readTable(pakStream);
        itemCount = flagTable2.length;
        baseCount = baseTable.length;
        armorCount = armorTable.length;
        accessoryCount = accessoryTable.length;
        miscCount = miscTable.length;
        closePak();
    }

    // Maps a global id to its category; 65535 stands for gold.
    private static int categoryOf(int globalId) {
        int category;
        if (globalId == 65535) {
            category = 5;
        } else if (globalId < itemCount) {
            category = 1;
        } else if (globalId < itemCount + baseCount) {
            category = 2;
        } else if (globalId < itemCount + baseCount + armorCount) {
            category = 3;
        } else if (globalId < itemCount + baseCount + armorCount + accessoryCount) {
            category = 4;
        } else if (globalId < itemCount + baseCount + armorCount + accessoryCount + miscCount) {
            category = 0;
        } else {
            category = 6;
        }
        return category;
    }

    // Converts a global id to the index inside its category.
    private static int indexInCategory(int globalId) {
        int index;
        if (globalId == 65535) {
            index = 0;
        } else if (globalId < itemCount) {
            index = globalId;
        } else if (globalId < itemCount + baseCount) {
            index = globalId - itemCount;
        } else if (globalId < itemCount + baseCount + armorCount) {
            index = globalId - itemCount - baseCount;
        } else if (globalId < itemCount + baseCount + armorCount + accessoryCount) {
            index = globalId - itemCount - baseCount - armorCount;
        } else if (globalId < itemCount + baseCount + armorCount + accessoryCount + miscCount) {
            index = globalId - itemCount - baseCount - armorCount - accessoryCount;
        } else {
            index = globalId - itemCount - baseCount - armorCount - accessoryCount - miscCount;
        }
        return index;
    }

    /**
     * Runs one loading step per call and then advances stateStep. Step numbers with no case (4, 7,
     * 9, 18 and so on) only advance. The increment at the end is inside the try, so an exception
     * skips it and the same step runs again on the next call.
     */
    private static void runLoadStep() {
        try {
            switch (stateStep) {
                case 0:
                    if (needSaveBeforeLoad) {
                        stopMusic();
                    }
                    resetStage();
                    releaseEffectList();
                    System.out.println("释放资源 ");
                    break;
                case 1:
                    unloadMap();
                    releaseScript();
                    System.out.println("释放资源 ");
                    break;
                case 2:
                    resetStringCount();
                    releaseSprites();
                    loadPortraits();
                    break;

                case 3:
                    if ((flags & 0x2) != 0) {
                        if (null == imageCache[0x00]) {
                            try {
                                imageCache[0x00] = Image.createImage("/png0");
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    switch (actionCount) {
                        case 0:
                            initItems();
                            break;
                        default:
                            break;
                    }
                    System.out.println("初始化新游戏 ");
                    break;

                case 5:
                    if ((flags & 0x2) != 0) {
                        resetCursors();
                    }
                    System.out.println("初始化主角 ");

                    break;
                case 6:
                    for (int hero = 0; hero < 4; ++hero) {
                        heroes[hero].states[5] = 0;
                    }
                    lastSlot = -1;
                    lastTarget = -1;
                    break;
                case 8:
                    imageUsed = new boolean[126];

                    for (int image = 0; image < 126; ++image) {
                        imageUsed[image] = false;
                    }
                    initUnlocks();
                    break;
                case 10:
                    {
                        // Each scene record is lastChoice, the actor count, then per actor: kind,
                        // image id, param, x, y, one value per attribute, the extra length and the
                        // extra values. The reads must keep this order.
                        openPak("/scene.pak");
                        seekPakEntry(lastResult);
                        mapReader = pakStream;
                        lastChoice = readNumber(mapReader, 0);
                        sceneCount = readNumber(mapReader, 0);
                        actorList = new Sprite[sceneCount];

                        int kind = 0;
                        int imageId = 0;
                        int param = 0;
                        int posX = 0;
                        int posY = 0;
                        int extraLength = 0;

                        for (int actor = 0; actor < sceneCount; ++actor) {
                            kind = readNumber(mapReader, 0);
                            imageId = readNumber(mapReader, 0);
                            // imageUsed is created in step 8, so that step has to run before this
                            // one. Step 13 loads only the images marked here.
                            imageUsed[imageId] = true;
                            param = readNumber(mapReader, 1);
                            actorList[actor] = new Sprite(kind, imageId, param);
                            actorList[actor].shadow = new Sprite(32, 32, 0);
                            posX = readNumber(mapReader, 1);
                            posY = readNumber(mapReader, 1);

                            for (int attr = 0; attr < actorList[actor].attributes.length; ++attr) {
                                actorList[actor].attributes[attr] = (short) readNumber(mapReader, 1);
                            }
                            extraLength = readNumber(mapReader, 0);
                            actorList[actor].setPosition(posX, posY);
                            if (0 != extraLength) {
                                actorList[actor].extraData = new short[extraLength];

                                for (int extra = 0; extra < extraLength; ++extra) {
                                    actorList[actor].extraData[extra] = (short) readNumber(mapReader, 1);
                                }
                            }
                        }
                        closePak();
                        mapReader = null;

                        for (int hero = 0; hero < 4; ++hero) {
                            heroes[hero].states[1] = 1;
                        }
                        System.out.println("初始化场景actor ");
                        break;
                    }
                case 11:
                    // A negative lastChoice means the scene has no map, and no layers are active.
                    if (lastChoice >= 0) {
                        loadMap();
                    } else {
                        activeLayers = 0;
                    }

                    System.out.println("载入地图");
                    break;
                case 12:
                    if (lastChoice >= 0) {
                        loadTiles();
                    }
                    System.out.println("载入tile资源");
                    break;
                case 13:
                    // Loads every image marked used and drops cached images that are not, so the
                    // cache follows the current scene. imageCache must already hold at least 126
                    // slots.
                    for (int image = 0; image < 126; ++image) {
                        if (imageUsed[image]) {
                            if (null == imageCache[image]) {
                                try {
                                    imageCache[image] = Image.createImage("/png" + image);
                                } catch (IOException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        } else if (imageCache[image] != null) {
                            imageCache[image] = null;
                        }
                    }
                    // Heroes 0..3 take images 0..3, and every shadow shares image 0x20.
                    for (int hero = 0; hero <= 3; ++hero) {
                        heroes[hero].setImage(imageCache[hero]);
                        heroes[hero].shadow.setImage(imageCache[0x20]);
                    }
                    for (int actor = 0; actor < sceneCount; ++actor) {
                        actorList[actor].setImage(imageCache[actorList[actor].fadeTarget]);
                        actorList[actor].shadow.setImage(imageCache[0x20]);
                    }
                    // The cursor sprite and its image are built only once and kept across loads.
                    if (null == cachedImage) {
                        try {
                            cachedImage = Image.createImage("/png" + 35);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                        cursorSprite = new Sprite(35, 35, 0, cachedImage, true);
                        cursorSprite.tileY = true;
                    }
                    System.out.println("载入图片资源");
                    break;

                case 14:
                    initMap();
                    System.out.println("初始化镜头");

                    break;
                case 15:
                    {
                        // The string table for a scene sits at the entry after its scene index.
                        int entry = lastResult + 1;
                        openPak("/string.pak");
                        seekPakEntry(entry);
                        readStringTable(pakStream);
                        closePak();
                        System.out.println("载入场景文字");
                        break;
                    }
                case 16:
                    actors = new Sprite[6];
                    enemies = new Sprite[6];
                    for (int slot = 0; slot < 6; ++slot) {
                        actors[slot] = new Sprite(87, 87, -1);
                        enemies[slot] = new Sprite(5, 5, -1, imageCache[5], false);
                        actors[slot].heroFlags = Effect.obtain();
                        actors[slot].heroFlags.itemId = -1;
                        actors[slot].heroFlags.count = -1;
                        actors[slot].heroMaxValues = new int[40];
                    }
                    boss = new Sprite(5, 5, -1, imageCache[5], false);
                    System.out.println("初始化战斗actor");
                    break;

                case 17:
                    startStage();
                    loadScript();
                    // Runs the start entry to completion before the stage shows, looping until its
                    // state reaches 8.
                    if (activeSlot >= 0) {
                        entryStates[activeSlot] = 0;
                        while (entryStates[activeSlot] != 8) {
                            runEntry(activeSlot);
                        }
                    }
                    for (int hero = 0; hero < 4; ++hero) {
                        heroes[hero].states[5] = 0;
                        if (heroes[hero].states[14] == 1) {
                            heroes[hero].depth = partyIndices[3] + 8;
                        }
                    }
                    System.out.println("运行初始化脚本");
                    break;

                // This step advances stateStep itself and returns, so it still moves on by exactly
                // one. With actionCount 3 it copies itemCounts[249..254] into [243..248].
                case 19:
                    switch (actionCount) {
                        case 3:
                            syncRecordStore(false, cursorPositions[14]);
                            loadPortraits();
                            for (int index = 0xf3; index <= 0xf8; index++) {
                                itemCounts[index] = itemCounts[index + 6];
                            }
                            stateStep += 1;
                            return;
                        default:
                            stateStep += 1;
                            return;
                    }
                // Last step: it hands control to state 11 and phase 0 and starts or stops the
                // music.
                case 20:
                    collectSelections();
                    actionCount = 2;
                    setState((byte) 11);
                    audioEnabled = true;
                    setPhase((byte) 0);
                    if (needSaveBeforeLoad) {
                        playMusic(keyBuffer[0]);
                    } else {
                        stopMusic();
                    }
                    break;
                default:
                    break;
            }
            stateStep += 1;
        } catch (Exception e) {
        }
    }
}
