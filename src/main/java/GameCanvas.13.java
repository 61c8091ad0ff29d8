import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Screen and menu state is kept in static fields, and each update or draw handler gets the
 * SceneNode it serves.
 */
public final class GameCanvas extends Canvas implements Runnable, GameListener {
    static Scene currentScene;
    static SceneNode dialog = null;
    static SceneNode shopPanel = null;
    static SceneNode menuContainer = null;
    static SceneNode battlePanel = null;
    static SceneNode dialogPanel = null;
    static short mapOffsetX;
    static short mapOffsetY;
    static short mapWidth;
    static short mapHeight;
    static short tileColumns;
    static short tileRows;
    static int gameMode;
    /**
     * releaseAllEffects walks exactly 12 heads, so this size and that loop must stay equal, and
     * every slot must be filled before it runs.
     */
    static Effect[] cellPool = new Effect[12];
    static Effect cellListHead;
    static int gold = 0;
    static int actionCount = 0;
    static int animationTick = 0;
    static int score = 0;
    static int[] entryTimers = null;
    static int menuCursor = 0;
    static long frameCount = 0L;
    static int[] itemCounts = new int[255];
    static Sprite iconSprite = null;
    static Sprite[] heroes = null;
    static int[][] upgradeTable;
    static int[][] baseTable;
    static int[][] armorTable;
    static int[][] accessoryTable;
    static int bonusPoints2 = 0;
    /**
     * Both start at -1; each update handler sets them to 79/80, and drawSkillStats hands them on
     * to drawCornerLabels.
     */
    static int cursorOffsetX = -1;
    static int cursorOffsetY = -1;
    static boolean exitRequested = false;
    static int[][] stageTable;
    static int menuState = 0;
    /**
     * Indexed by cursor id; slots 4, 8, 14 and 28 are also used directly by the handlers below.
     */
    static int[] cursorPositions = new int[32];
    /**
     * A negative value means no action is pending; handlers only act on values of 0 or more.
     */
    static int actionMode = -1;
    static int nextScreenId;
    static int[] chosenIds = new int[4];
    static boolean menuEnabled = true;
    static Sprite activeLayer;
    static boolean hasPendingSave = false;
    static int currentMusic;

    // Equipment panel: choose hero and slot, equip from the item list or buy an item.
    static void updateBuyPanel(SceneNode node) {
        SceneNode offHeroCurrent = node.children[0];
        SceneNode offFieldCurrent = node.children[1];
        SceneNode offFieldBuy = node.children[2];
        SceneNode entryList = node.children[3];
        SceneNode getEquipType = node.children[4];
        SceneNode getEquipEntry = node.children[5];
        SceneNode equipEntry = node.children[6];
        SceneNode statsCurrent = entryList.children[0];
        SceneNode offReject = node.children[7];
        boolean backPressed = false;
        int heroIndex = 0;
        int fieldIndex = 0;
        int fieldType = 0;
        int nextCursor = 0;
        cursorOffsetX = 79;
        cursorOffsetY = 80;
        // Read before stepCursor moves the cursors, so the comparisons further down can tell which
        // cursor changed this frame.
        int prevHeroIndex = cursorPositions[node.cursorId];
        int prevFieldIndex = cursorPositions[4];
        switch (menuState) {
            case 0: {
                // fieldIndex 0..2 picks the slot: attributes[14 + fieldIndex], item type 2 +
                // fieldIndex and display entry fieldIndex + 4. For example, 1 gives
                // attributes[15], type 3 and entry 5, which drawLevelInfo reads from armorTable.
                heroIndex = stepCursor(node.cursorId, node.itemCount, wasJustPressed(4112), wasJustPressed(1032), wasJustPressed(264224), true);
                fieldIndex = stepCursor(4, 3, wasJustPressed(16388), wasJustPressed(258), wasJustPressed(264224), true);
                backPressed = wasJustPressed(524288);
            }
            break;
            case 2: {
                advanceCommand(node);
                heroIndex = cursorPositions[node.cursorId];
                fieldIndex = cursorPositions[4];
                backPressed = SceneNode.cancelled;
            }
            break;
            // In any other menu state both indexes stay 0, so the first hero and first slot are
            // used.
            default:
                break;
        }

        // chosenIds maps a party position to a hero id, and heroes is indexed by hero id.
        final Sprite hero = heroes[chosenIds[heroIndex]];

        // A result of -1 means the list was cancelled; clearing it to 0 makes this run once, and
        // the slot display goes back to the equipped item.
        if (entryList.result == -1) {
            entryList.result = 0;
            offFieldBuy.values[0] = fieldIndex + 4;
            offFieldBuy.values[1] = hero.attributes[14 + fieldIndex];
        }

        // Result 1 is also set after a purchase, so a bought item goes through this level check on
        // the next update. The branch returns, so nothing else runs this frame.
        if (equipEntry.result == 1) {
            equipEntry.result = 0;
            int getType = getEquipType.values[0];
            int nextFieldIndex = getEquipType.values[4];
            offFieldBuy.values[1] = getEquipType.values[1];

            // A hero passes when attributes[13] + 1 reaches the required level; a value of 4
            // allows items needing level 5 or less.
            if (hero.attributes[13] + 1 >= nextFieldIndex) {
                getEquipType.show();
            } else {
                equipEntry.show();
                nextScreenId = 1916;
                hero.attributes[14 + getType] = -1;
                adjustItem(hero.attributes[14 + getType], 2 + getType, 1);
                getEquipType.visible = false;
                offHeroCurrent.visible = true;
                offFieldCurrent.visible = true;
                offFieldBuy.visible = true;
            }
            loadCellState(chosenIds[heroIndex]);
            return;
        } else {
            offFieldBuy.visible = true;
        }

        // Display values are rewritten only when a cursor moved, not on every frame.
        if (prevHeroIndex != heroIndex) {
            offHeroCurrent.values[1] = chosenIds[heroIndex];
            offFieldCurrent.values[0] = chosenIds[heroIndex];
            offFieldBuy.values[1] = hero.attributes[14 + fieldIndex];
        }

        if (prevFieldIndex != fieldIndex) {
            offHeroCurrent.values[0] = fieldIndex;
            offFieldBuy.values[0] = fieldIndex + 4;
            offFieldBuy.values[1] = hero.attributes[14 + fieldIndex];
        }

        // A pending action only opens the choice menu; the rest waits for a later frame.
        if (actionMode >= 0) {
            getEquipEntry.show();
            return;
        }

        // Choice 0 opens the owned-item list for this slot; choice 1 opens getEquipType for the
        // equipped item, or only a message when the slot holds -1.
        if (getEquipEntry.selectedIndex >= 0) {
            switch (getEquipEntry.selectedIndex) {
                case 0:
                    buildCellPath(fieldIndex + 4, statsCurrent, chosenIds[heroIndex]);
                    entryList.show();
                    entryList.values[0] = fieldIndex;
                    offHeroCurrent.visible = false;
                    offFieldCurrent.visible = false;
                    offFieldBuy.values[0] = fieldIndex + 4;
                    offFieldBuy.values[1] = statsCurrent.focused.itemId;
                    break;
                case 1:
                    getEquipType.values[0] = fieldIndex + 4;
                    getEquipType.values[1] = hero.attributes[14 + fieldIndex];

                    if (getEquipType.values[1] == -1) {
                        equipEntry.show();
                        nextScreenId = 1917;
                    } else {
                        getEquipType.show();
                        setupTableEntry(getEquipType);
                        offHeroCurrent.visible = false;
                        offFieldCurrent.visible = false;
                        offFieldBuy.visible = false;
                    }
                    break;
                default:
                    break;
            }
            // Cleared so the same choice is not handled again next frame.
            getEquipEntry.selectedIndex = -1;
            return;
        }

        // A negative focused itemId empties the slot instead of equipping.
        if (statsCurrent.selectedIndex >= 0) {
            statsCurrent.selectedIndex = -1;
            entryList.visible = false;
            offHeroCurrent.visible = true;
            offFieldCurrent.visible = true;

            final int targetSlot = statsCurrent.focused.itemId;
            int statIndexI = 0;

            if (targetSlot >= 0) {
                // required level of the chosen item
                switch (fieldIndex) {
                    case 0:
                        statIndexI = baseTable[targetSlot][8];
                        break;
                    case 1:
                        statIndexI = armorTable[targetSlot][8];
                        break;
                    case 2:
                        statIndexI = accessoryTable[targetSlot][8];
                        break;
                    default:
                        break;
                }

                if (hero.attributes[13] + 1 >= statIndexI) {
                    // The old item goes back to stock (+1) before the new one is taken (-1), so
                    // swapping A for B leaves A's count one higher and B's one lower.
                    if (hero.attributes[14 + fieldIndex] >= 0) {
                        adjustItem(hero.attributes[14 + fieldIndex], 2 + fieldIndex, 1);
                    }
                    hero.attributes[14 + fieldIndex] = targetSlot;
                    adjustItem(targetSlot, 2 + fieldIndex, -1);
                } else {
                    // When the level is too low, nothing is equipped and only the message is
                    // shown.
                    equipEntry.show();
                    nextScreenId = 1916;
                }
            } else {
                if (hero.attributes[14 + fieldIndex] >= 0) {
                    adjustItem(hero.attributes[14 + fieldIndex], 2 + fieldIndex, 1);
                }
                hero.attributes[14 + fieldIndex] = -1;
            }

            offFieldBuy.values[0] = fieldIndex + 4;
            offFieldBuy.values[1] = hero.attributes[14 + fieldIndex];

            loadCellState(chosenIds[heroIndex]);
            // Selection is cleared and the effect list built for the item list is freed before
            // returning.
            setSelection(entryList, statsCurrent, -1);
            releaseEffectList();
            return;
        }

        // Results 4 and 5 skip this block and fall through to reopening the entry list at the end.
        if (statsCurrent.result != 4 && statsCurrent.result != 5) {
            if (statsCurrent.result == -1) {
                statsCurrent.result = 0;
                entryList.visible = false;
                offHeroCurrent.visible = true;
                offFieldCurrent.visible = true;
                getEquipEntry.show();
                setSelection(entryList, statsCurrent, -1);
                releaseEffectList();
                return;
            }

            if (getEquipType.result == 1) {
                getEquipType.result = 0;

                final int itemIndexE = getEquipType.values[2];
                final int costE = getEquipType.values[3];

                equipEntry.show();

                // Gold equal to the cost is enough; with gold 300 and cost 300, gold ends at 0.
                if (gold >= costE) {
                    gold -= costE;
                    hero.attributes[14 + fieldIndex] = itemIndexE;
                    getEquipType.values[1] = itemIndexE;
                    setupTableEntry(getEquipType);
                    nextScreenId = 1963;
                    // This routes the next update through the level check near the top of this
                    // method.
                    equipEntry.result = 1;
                    getEquipType.visible = false;
                    offHeroCurrent.visible = true;
                    offFieldCurrent.visible = true;
                    offFieldBuy.visible = true;
                } else {
                    nextScreenId = 1937;
                    offHeroCurrent.visible = true;
                    offFieldCurrent.visible = true;
                    offFieldBuy.visible = true;
                }

            } else if (getEquipType.result == 2) {
                getEquipType.result = 0;
                equipEntry.show();
                nextScreenId = 1943;
                getEquipType.visible = false;
                offHeroCurrent.visible = true;
                offFieldCurrent.visible = true;
                offFieldBuy.visible = true;

            } else if (getEquipType.result == -1) {
                getEquipType.result = 0;
                offHeroCurrent.visible = true;
                offFieldCurrent.visible = true;
                offFieldBuy.visible = true;
            }

            // The extra panel opens only after the not-enough-gold message closes with -1 while
            // itemCounts[3] is above 0.
            if (equipEntry.result == -1 && nextScreenId == 1937 && itemCounts[3] > 0) {
                equipEntry.result = 0;
                exitRequested = false;
                offReject.show();
            }

            // values[0] stays 0 or more while the panel is open; -1 is written only when leaving.
            if (offHeroCurrent.values[0] < 0) offHeroCurrent.values[0] = 0;
            if (backPressed) {
                offHeroCurrent.values[0] = -1;
                offFieldBuy.values[0] = 4;
                // The slot cursor is reset, so reopening starts at the first slot.
                cursorPositions[4] = 0;
                offFieldBuy.visible = false;
                node.deactivate();
            }
            return;
        }

        // Reached only for results 4 and 5.
        statsCurrent.result = 0;
        entryList.show();

        offFieldBuy.values[1] = statsCurrent.focused.itemId;
    }

    // Passes the first child's cancel or selection up to this node and closes it.
    static void relayChildState(SceneNode node) {
        // The child updates first, so its result from this frame is seen. Its result and selection
        // are reset after being copied, so they pass up only once.
        SceneNode child;
        (child = node.children[0]).update();
        if (child.result == -1) {
            node.result = child.result;
            child.result = 0;
            node.close();
        } else if (child.selectedIndex >= 0) {
            node.selectedIndex = child.selectedIndex;
            child.selectedIndex = -1;
            node.close();
        }
    }

    /**
     * values[0] picks the tab 0..2, and with it the text base 36, 706 or 866, the same bases
     * drawLevelInfo uses for entries 4..6.
     */
    static void drawTabPanel(Graphics g, SceneNode node) {
        final int x = node.bounds[0];
        final int y = node.bounds[1];
        final int h = node.bounds[2];
        final int tab = node.values[0];
        final int stage = node.values[1];
        int titleTextId = 36;
        int iconFrame = -1;
        final SceneNode list = node.children[0];
        int i;

        for (i = 0; i < 3; i++) {
            if (i == tab) {
                drawIconByType(g, 30, x + 5 + 48 * i, y + 3, 2);
                drawIconByType(g, 38 + i, x + 29 + 48 * i, y + 13, 2);
            } else {
                drawIconByType(g, 33, x + 5 + 48 * i, y + 3, 2);
                drawIconByType(g, 41 + i, x + 29 + 48 * i, y + 13, 2);
            }
        }

        for (i = 0; i < 4; i++) {
            drawFramedBar(g, x, y + 51 + 20 * i, h);
        }
        drawSprite(g, 26, x + 5, y + 24);
        drawSprite(g, 26, x + 80, y + 24);
        drawLabel(g, 2038, x + 35, y + 23, 17, 16777215, 16777215);
        drawLabel(g, 2039, x + 110, y + 23, 17, 16777215, 16777215);
        switch (tab) {
            case 0:
                titleTextId = 36;
                break;
            case 1:
                titleTextId = 706;
                break;
            case 2:
                titleTextId = 866;
                break;
            default:
                break;
        }
        if (stage == 1) {
            // The marker row is cursor minus scrollOffset at 20 px per row; cursor 5 with scroll 3
            // draws at y + 90. Outside stage 1 iconFrame stays -1 for drawFrames.
            iconFrame = cursorPositions[node.cursorId] - list.scrollOffset;
            iconSprite.drawFrame(g, x + 10, y + 50 + iconFrame * 20, 25);
        }

        drawFrames(g, list.rows, titleTextId, list.rowCount, iconFrame, 0, x + 20, y + 61, 100, 20, 0);

    }

    static void drawLevelInfo(Graphics g, SceneNode node) {

        final int x = node.bounds[0];
        final int y = node.bounds[1];
        final int w = node.bounds[2];
        final int entry = node.values[0];
        final int itemT1 = node.values[1];
        final int itemT2 = node.values[2];
        final int indexI = node.values[3];

        int lvlCur = 0;
        int lvlBefore = 0;
        int titleTextId = 0;
        // Cycles 0..3; frames 0-1 and 2-3 draw the arrows 2 px apart, giving a bob.
        int phase = (int) (frameCount % 4);
        int rarity = 0;
        int dispTp = 0;

        // Entries 4, 5 and 6 read baseTable, armorTable and accessoryTable. The level lookup uses
        // itemT1 without a sign test, so itemT1 must be a valid row.
        switch (entry) {
            case 4:
                lvlCur = baseTable[itemT1][8];
                lvlBefore = itemT2 >= 0 ? baseTable[itemT2][8] : 0;
                titleTextId = 36;
                // A rank of 0 or less gives color 0.
                rarity = itemT1 >= 0 && baseTable[itemT1][11] > 0
                        ? colorForRank(baseTable[itemT1][11]) : 0;
                dispTp = itemT2 >= 0 && baseTable[itemT2][11] > 0
                        ? colorForRank(baseTable[itemT2][11]) : 0;
                break;
            case 5:
                lvlCur = armorTable[itemT1][8];
                lvlBefore = itemT2 >= 0 ? armorTable[itemT2][8] : 0;
                titleTextId = 706;
                rarity = itemT1 >= 0 && armorTable[itemT1][11] > 0
                        ? colorForRank(armorTable[itemT1][11]) : 0;
                dispTp = itemT2 >= 0 && armorTable[itemT2][11] > 0
                        ? colorForRank(armorTable[itemT2][11]) : 0;
                break;
            case 6:
                lvlCur = accessoryTable[itemT1][8];
                lvlBefore = itemT2 >= 0 ? accessoryTable[itemT2][8] : 0;
                titleTextId = 866;
                rarity = itemT1 >= 0 && accessoryTable[itemT1][11] > 0
                        ? colorForRank(accessoryTable[itemT1][11]) : 0;
                dispTp = itemT2 >= 0 && accessoryTable[itemT2][11] > 0
                        ? colorForRank(accessoryTable[itemT2][11]) : 0;
                break;
            default:
                break;
        }

        for (int i = 0; i < 2; i++) {
            drawFramedBox(g, 12036242, x, y + 1 + 55 * i, w, 45, 6, 14, -1);
        }
        for (int j = 0; j < 3; j++) {
            iconSprite.drawFrame(g, 117 + (j - 1) * 20, 139 + (phase < 2 ? 0 : 2), 76);
        }

        // A text id is the table's base plus the item index.
        drawLabel(g, titleTextId + itemT1, x + 10, y + 4, 20, rarity, rarity);
        drawOutlinedText(g, "等级" + lvlCur, x + 90, y + 4, 20, 0, 0);
        drawEntryList(g, 0, x + 30, y + 24);
        // itemT2 below 0 leaves the second box without text, cost or level.
        if (itemT2 >= 0) {
            drawLabel(g, titleTextId + itemT2, x + 10, y + 59, 20, dispTp, dispTp);
            drawOutlinedText(g, "等级" + lvlBefore, x + 90, y + 59, 20, 0, 0);
            drawOutlinedText(g, "花费" + indexI + " / " + gold, x + (w >> 1), y + 110, 17, 0, 0);
            drawLabel(g, 1942, x + (w >> 1), y + 110 + GameListener.LINE_HEIGHT, 17, 0, 0);
            drawEntryList(g, 1, x + 30, y + 79);
        }
    }

    static void drawUpgradeInfo(Graphics g, SceneNode node) {
        final int x = node.bounds[0];
        final int y = node.bounds[1];
        final int w = node.bounds[2];
        final int indexI = node.values[3];
        final int stage = node.values[2];

        // Reads row indexI + 1, so indexI must be below the last row of upgradeTable.
        int lvlNext = upgradeTable[indexI + 1][20];
        int lvlQuota = upgradeTable[indexI + 1][19];
        int lvlCur = upgradeTable[indexI][18];

        int lvlBefore;
        // When column 12 is positive the level shown is one above the current one; column 18 = 3
        // shows 4. Otherwise it shows 0.
        if (upgradeTable[indexI][12] > 0) {
            lvlBefore = lvlCur + 1;
        } else {
            lvlBefore = 0;
        }

        int phase = (int) (frameCount % 4);

        for (int i = 0; i < 2; i++) {
            drawFramedBox(g, 12036242, x, y + 1 + 55 * i, w, 52, 6, 14, -1);
        }
        if (node.values[4] == 1) {
            for (int i = 0; i < 3; i++) {
                iconSprite.drawFrame(g, 117 + (i - 1) * 20, 141 + (phase < 2 ? 0 : 2), 76);
            }
        }
        // A current level of 0 shows "--" and text 1945 instead of the level text.
        if (lvlCur == 0) {
            drawLabel(g, 1779 + indexI, x + 10, y + 4, 20, 0, 0);
            drawOutlinedText(g, "等级--", x + 90, y + 4, 20, 0, 0);
            drawWrappedText(g, 1945, x + (w >> 1), y + 2 + 18, 17, 16777215, 16777215, 11, 0);
        } else {
            drawLabel(g, 1779 + indexI, x + 10, y + 4, 20, 0, 0);
            drawOutlinedText(g, "等级" + lvlCur, x + 90, y + 4, 20, 0, 0);
            drawWrappedText(g, 1221 + indexI, x + (w >> 1), y + 2 + 18, 17, 16777215, 16777215, 11, 0);
        }
        // A negative stage hides the whole second box, including the cost line.
        if (stage >= 0) {
            drawLabel(g, 1779 + indexI, x + 10, y + 59, 20, 0, 0);
            drawOutlinedText(g, "等级" + lvlBefore, x + 90, y + 59, 20, 0, 0);
            drawWrappedText(g, 1221 + indexI + 1, x + (w >> 1), y + 2 + 73, 17, 16777215, 16777215, 11, 0);
            drawOutlinedText(g, "需金钱" + lvlNext + "," + "等级" + lvlQuota, x + (w >> 1), y + 110, 17, 0, 0);
            drawOutlinedText(g, lvlCur == 0 ? getString(1947) : getString(1942), x + (w >> 1), y + 110 + GameListener.LINE_HEIGHT, 17, 0, 0);
        }
    }

    static void updateOptionMenu(SceneNode node) {
        final SceneNode offTabPanel = node.children[0];
        final SceneNode offPlanInfo = node.children[1];
        final SceneNode offAccept = node.children[2];
        final SceneNode offEnemyStats = node.children[3];
        final SceneNode offReject = node.children[4];
        boolean backPressed = false;
        cursorOffsetX = 79;
        cursorOffsetY = 80;
        // A confirmation answer is handled before any input: 1 closes the dialog and switches to
        // state 6, 2 closes only the confirmation.
        if (offEnemyStats.result == 1) {
            offEnemyStats.result = 0;
            dialog.close();
            dialog = null;
            setState((byte) 6);
            return;
        } else if (offEnemyStats.result == 2) {
            offEnemyStats.result = 0;
            offEnemyStats.close();
            return;
        }
        switch (menuState) {
            case 0: {
                node.values[0] = stepCursor(node.cursorId, 5, wasJustPressed(16388), wasJustPressed(258), wasJustPressed(264224), true);
                backPressed = wasJustPressed(524288);
            }
            break;
            case 2: {
                advanceCommand(node);
                node.values[0] = cursorPositions[node.cursorId];
                backPressed = SceneNode.cancelled;
            }
            break;
            default:
                break;
        }
        if (actionMode >= 0) {
            switch (actionMode) {
                case 0:
                    // This option opens only when itemCounts[17] is exactly 1.
                    if (itemCounts[17] == 1) {
                        offTabPanel.show();
                    } else {
                        offReject.show();
                        nextScreenId = 2013;
                    }
                    break;
                case 1:
                    offPlanInfo.show();
                    break;
                case 2:
                    menuEnabled = false;
                    exitRequested = false;
                    offAccept.show();
                    // The accept panel always starts on its first entry.
                    cursorPositions[offAccept.cursorId] = 0;
                    break;
                case 3:
                    // dialog must be non-null here; it is cleared after closing.
                    dialog.close();
                    dialog = null;
                    break;
                case 4:
                    offEnemyStats.messageId = 1965;
                    offEnemyStats.show();
                    break;
                default:
                    break;
            }
        }
        if (backPressed) {
            // Back resets cursor slot 8 and marks values[0] with -1.
            cursorPositions[8] = 0;
            node.values[0] = -1;
            node.deactivate();
        }
    }

    static void checkExitState() {

        if (wasJustPressed(262144)) {
            // shopPanel must be non-null; it is disposed and cleared before the state change.
            shopPanel.dispose();
            shopPanel = null;
            setState((byte) 15);
        } else if (wasJustPressed(524288)) {
            setState((byte) 17);
        }

    }

    static void updateSelectScreen(SceneNode node) {
        cursorOffsetX = 79;
        cursorOffsetY = 80;
        // The confirm key is passed as false here and handled below instead.
        stepCursor(node.cursorId, node.itemCount, wasJustPressed(16388), wasJustPressed(258), false, true);

        if (wasJustPressed(524288)) {
            node.close();
        } else if (wasJustPressed(264224)) {
            // Only cursor position 0 turns hasPendingSave on.
            if (cursorPositions[28] == 0) {
                hasPendingSave = true;
            } else {
                hasPendingSave = false;
            }
        }
        // Music is started or stopped on every call to match the flag.
        if (hasPendingSave) {
            playMusic(currentMusic);
        } else {
            stopMusic();
        }
    }

    private static void releaseAllEffects() {
        for (int idx = 0; idx < 12; idx++) {
            // Each pool entry is a head that is never released itself; only the chain after it is
            // freed, then cut off.
            Effect current = cellPool[idx].next;
            while (current != null) {
                current.release();
                current = current.next;
            }
            cellPool[idx].next = null;
        }
        releaseEffectList();
    }

    private static void releaseEffectList() {
        // Same scheme for the single list head: it stays, its chain is freed.
        Effect current = cellListHead.next;
        while (current != null) {
            current.release();
            current = current.next;
        }
        cellListHead.next = null;
    }

    static void drawRowList(Graphics g, SceneNode node) {
        final int ox = node.bounds[0];
        final int oy = node.bounds[1];
        final int ow = node.bounds[2];
        final int i = 0;

        int cur = node.values[0];

        // Rows are 24 px apart; the row equal to values[0] gets icon 29, the others 32, and -1
        // highlights none.
        for (int j = 0; j < node.itemCount; j++) {
            int yp;
            if (cur == j) {
                yp = 29;
            } else {
                yp = 32;
            }
            drawIconByType(g, yp, ox + 40, oy + 20 + 24 * j, 2);
        }

        drawStrip(g, 6, 2, node.itemCount, 5, ox + (ow >> 1), oy + 29, 0, 24, cur);
    }

    static void updateLevelSelect(SceneNode node) {
        final SceneNode off_view = node.children[3];
        final SceneNode off_reject = node.children[4];
        boolean backPressed = false;
        cursorOffsetX = 79;
        cursorOffsetY = 80;
        // Result 1 on off_reject is set when choosing command 17, so the record store sync runs on
        // the next update for the stage under cursor 14.
        if (off_reject.result == 1) {
            off_reject.result = 0;
            syncRecordStore(true, cursorPositions[14]);
            off_reject.show();
            nextScreenId = 1923;
            return;
        } else if (off_view.result == 1) {
            off_view.result = 0;
            switch (node.commandId) {
                // Stage columns 5 and 6 are loaded before the node is closed and reset, then the
                // state changes to 10.
                case 16:
                    releaseImages();
                    animationTick = stageTable[cursorPositions[14]][5];
                    actionCount = 3;
                    bonusPoints2 = stageTable[cursorPositions[14]][6];
                    node.close();
                    node.reset();
                    setState((byte) 10);

                    return;
                case 17:
                    off_reject.visible = true;
                    off_reject.result = 1;
                    nextScreenId = 1924;
                    break;
                default:
                    break;
            }
            return;
        } else if (off_view.result == 2) {
            off_view.result = 0;
            cursorPositions[off_view.cursorId] = 0;
            return;
        }
        switch (menuState) {
            case 0: {
                // Cursor slot 14 holds the stage index, limited to 3 entries.
                stepCursor(14, 3, wasJustPressed(16388), wasJustPressed(258), wasJustPressed(264224), true);
                backPressed = wasJustPressed(524288);
            }
            break;
            case 2: {
                advanceCommand(node);
                backPressed = SceneNode.cancelled;
            }
            break;
            default:
                break;
        }
        if (actionMode >= 0) {
            switch (node.commandId) {
                case 16:
                    // Command 16 needs column 0 of the stage row above 0; otherwise only message
                    // 1993 is shown.
                    if (stageTable[cursorPositions[14]][0] > 0) {
                        off_view.show();
                        off_view.messageId = 1920;
                    } else {
                        off_reject.show();
                        nextScreenId = 1993;
                    }
                    break;
                case 17:
                    off_view.show();
                    if (stageTable[cursorPositions[14]][0] == 0) {
                        off_view.messageId = 1922;
                    } else {
                        off_view.messageId = 1921;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        if (backPressed) {
            node.close();
        }
    }

    static void drawSkillStats(Graphics g, SceneNode node) {
        final int iptr = node.dataIndex;
        final int x = node.bounds[0];
        final int y = node.bounds[1];

        // Columns 1..4 each draw a marker, 36 px apart, and an extra icon when positive.
        if (stageTable[iptr][0] > 0) {
            iconSprite.drawFrame(g, x + 5, y + 23, 104);
            drawSignedNumber(g, 229, false, stageTable[iptr][6], x + 88, y + 36, 24);
            for (int i = 0; i < 4; i++) {
                if (stageTable[iptr][1 + i] > 0) {
                    drawIconByType(g, 31, x + 5 + 36 * i, y + 3, 2);
                    drawIconByType(g, 20 + i, x + 20 + 36 * i, y + 18, 2);
                } else {
                    drawIconByType(g, 34, x + 5 + 36 * i, y + 3, 2);
                }
            }
        } else {
            drawLabel(g, 1993, 77 + x, GameListener.MESSAGE_OFFSET_Y + y, 65, 0, 0);
        }
        drawCornerLabels(g, 43, 197, 253, cursorOffsetX, cursorOffsetY);
    }

    static void drawSelectionBox(Graphics g, SceneNode node) {
        // Rows are 53 px tall starting at y 92; cursor 2 gives y 198.
        fillClippedRect(g, 16705994, 43, 92 + cursorPositions[node.cursorId] * 53, 154, 53);
        drawEdgeMarkers(g, 63231, 43, 92 + cursorPositions[node.cursorId] * 53, 154, 53);
    }

    static void drawBackground(Graphics g) {
        // Covers the fixed 240x320 area the other draw handlers place their elements in.
        fillClippedRect(g, 0, 0, 0, 240, 320);
    }

    static void drawControlBar(Graphics g, SceneNode node) {
        int i = 0;
        activeLayer.drawFrame(g, 0, 0, 15);
        // The frame is 16 plus the cursor, so one frame per cursor position.
        activeLayer.drawFrame(g, 240 / 2, 320 - 30, 16 + cursorPositions[node.cursorId]);
        if (!activeLayer.finished) {
            activeLayer.draw(g, 0, 0);
        }
        // The arrows move only while animTimer is negative; otherwise i stays 0 and they stay
        // still.
        if (node.animTimer < 0) {
            i = (int) (frameCount % 4);
        }
        // The two arrows shift by 2 px in opposite directions on frames 2 and 3.
        activeLayer.drawFrame(g, 75 + (i < 2 ? 0 : 2), 320 - 35, 27);
        activeLayer.drawFrame(g, 155 - (i < 2 ? 0 : 2), 320 - 35, 26);
    }
}
