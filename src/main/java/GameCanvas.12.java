import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, GameListener {
    static Scene currentScene;
    static SceneNode shopPanel = null;
    static SceneNode battlePanel = null;
    static SceneNode dialogPanel = null;
    static int tickCounter;
    static int counter;
    static short cursorX;
    static short cameraStepX;
    static short cameraStepY;
    static short cameraMaxX;
    static int currentLevel;
    static int currentCmd = -1;
    /**
     * Entries 4 to 6 hold the lists for the three shop tabs.
     */
    static Effect[] cellPool = new Effect[12];
    static int gold = 0;
    static int[] itemCounts = new int[255];
    static Sprite iconSprite = null;
    static Sprite[] heroes = null;
    static int hitDamage = 0;
    static int[][] flagTable2;
    static int[][] cityTable;
    static int[][] baseTable;
    static int[][] armorTable;
    static int[][] accessoryTable;
    static int cursorOffsetX = -1;
    static int cursorOffsetY = -1;
    static boolean exitRequested = false;
    static int activeIndex = 0;
    static int currentUnitIndex = 0;
    static int menuState = 0;
    static int[] menuParams = new int[4];
    static Sprite activeSprite = null;
    static int actionTarget = 0;
    static int inputDelay = 0;
    static int renderFlags = 0;
    static int damageBase = 0;
    static int actionFlags = 0;
    /**
     * Cursor index per screen, indexed by screenId, so screenId must stay below 32.
     */
    static int[] cursorPositions = new int[32];
    static int actionMode = -1;
    static boolean cursorWrapped;
    static int nextScreenId;
    static int[] chosenIds = new int[4];

    /**
     * Children have a fixed order: list, prompt, effect, message box, next-level panel. Checks run
     * in this order: message box result, list cursor move, list back, then effect results, then
     * menu input.
     */
    static void updateActionMenu(SceneNode node) {

        SceneNode list = node.children[0];
        SceneNode prompt = node.children[1];
        SceneNode effect = node.children[2];
        SceneNode messageBox = node.children[3];
        SceneNode nextLevelPanel = node.children[4];
        SceneNode selectedUnit = list.children[0];

        boolean backPressed = false;
        int exitBtn = 0;
        int selection = 0;
        cursorOffsetX = 79;
        cursorOffsetY = 80;


        // A counter of 1 on the message box is left by a finished purchase, and the effect panel
        // is reopened on the next call.
        if (messageBox.counter == 1) {
            messageBox.counter = 0;
            effect.show();
            prompt.params[1] = selectedUnit.model.typeId;
        } else {
            // counters 4 and 5 mean the list cursor moved up or down
            if (selectedUnit.counter == 4 || selectedUnit.counter == 5) {
                selectedUnit.counter = 0;
                list.show();
                prompt.params[1] = selectedUnit.model.typeId;
                return;
            }


            if (selectedUnit.counter == -1) {
                selectedUnit.counter = 0;
                prompt.visible = false;
                return;
            } else {
                // Once message 1937 is closed with -1 while itemCounts[3] is positive, the
                // next-level panel opens. The same check sits in updateSkillUpgrade.
                if (messageBox.counter == -1 && nextScreenId == 1937 && itemCounts[3] > 0) {
                    messageBox.counter = 0;
                    exitRequested = false;
                    nextLevelPanel.show();
                }

                int dialog;
                if (selectedUnit.selectedIndex >= 0) {
                    effect.show();
                    selectedUnit.selectedIndex = -1;
                    list.visible = false;
                    prompt.visible = false;
                    // The tab index plus 4 picks both the cellPool list and the table case in
                    // setupTableEntry. Tab 0 gives 4 (baseTable), 1 gives 5 (armorTable) and 2
                    // gives 6 (accessoryTable).
                    effect.params[0] = 4 + cursorPositions[node.screenId];
                    effect.params[1] = selectedUnit.model.typeId;
                    setupTableEntry(effect);
                } else if (effect.counter == 1) {
                    effect.counter = 0;
                    dialog = effect.params[0];
                    int leftId = effect.params[1];
                    int rightId = effect.params[2];
                    int cost = effect.params[3];
                    messageBox.show();
                    // The purchase removes one of leftId and adds one of rightId. It then rebinds
                    // the list length and makes the new row current, so the effect panel shows it.
                    if (gold >= cost) {
                        gold -= cost;
                        GameCanvas.adjustItem(leftId, dialog - 2, -1);
                        GameCanvas.adjustItem(rightId, dialog - 2, 1);
                        // remaining is the last valid index, one less than the list size.
                        list.remaining = cellPool[dialog].size() - 1;
                        selectedUnit.remaining = list.remaining;
                        effect.params[1] = effect.params[2];
                        setSelection(list, selectedUnit, effect.params[0]);
                        nextScreenId = 1963;
                        messageBox.counter = 1;
                        effect.visible = false;
                        list.visible = true;
                        prompt.visible = true;
                    } else {
                        nextScreenId = 1937;
                        list.visible = true;
                        prompt.visible = true;
                        setSelection(list, selectedUnit, effect.params[0]);
                    }
                } else if (effect.counter == 2) {
                    effect.counter = 0;
                    messageBox.show();
                    nextScreenId = 1943;
                    list.visible = true;
                    effect.visible = false;
                } else if (effect.counter == -1) {
                    effect.counter = 0;
                    list.show();
                    prompt.visible = true;
                    if (selectedUnit.model.value <= 0) {
                        list.show();
                        setSelection(list, selectedUnit, effect.params[0]);
                    }
                } else {
                    dialog = cursorPositions[node.screenId];
                    switch (menuState) {
                        case 0:
                            selection = probeBlockDistance(node.screenId, node.remaining, wasJustPressed(4112),
                                    wasJustPressed(1032), wasJustPressed(264224), true);
                            if (wasJustPressed(524288)) {
                                backPressed = true;
                            }
                            break;
                        case 2:
                            advanceCommand(node);
                            selection = cursorPositions[node.screenId];
                            if (SceneNode.reloadRequested) {
                                backPressed = true;
                            }
                    }

                    list.params[0] = selection;
                    list.params[1] = 0;
                    // A tab change rebinds the list to that tab's cellPool and returns at once, so
                    // a selection is never handled on the same call.
                    if (dialog != selection) {
                        assignCellNode(cellPool[selection + 4], selectedUnit);
                        if (selectedUnit.model != null) {
                            selectedUnit.remaining = selectedUnit.model.size();
                        } else {
                            selectedUnit.remaining = 0;
                        }
                        return;
                    } else if (actionMode >= 0) {
                        // An empty list cannot be entered. Otherwise the cursor restarts at 0 on
                        // the first entry.
                        if (selectedUnit.remaining <= 0) {
                            return;
                        }
                        list.show();
                        cursorPositions[selectedUnit.screenId] = 0;
                        selectedUnit.phase = 0;
                        selectedUnit.model = cellPool[4 + selection].next;
                        selectedUnit.modelCopy = selectedUnit.model;
                        prompt.visible = true;
                        prompt.params[0] = selection + 4;
                        prompt.params[1] = selectedUnit.model.typeId;
                        return;
                    } else {
                        // Leaving resets the cursor to tab 0 and its list, so the menu reopens on
                        // the first tab.
                        if (backPressed) {
                            cursorPositions[node.screenId] = 0;
                            assignCellNode(cellPool[4], selectedUnit);
                            selectedUnit.remaining = cellPool[4].size() - 1;
                            list.params[0] = -1;
                            node.goBack();
                        }

                    }
                }
            }
        }
    }

    static void updateSkillUpgrade(SceneNode node) {

        SceneNode messageBox = node.children[0];
        SceneNode parentPanel = node.parent.children[3];
        SceneNode nextLevelPanel = node.children[1];
        cursorOffsetX = 79;
        cursorOffsetY = 80;
        parentPanel.visible = false;
        if (messageBox.counter == -1 && nextScreenId == 1937 && itemCounts[3] > 0) {
            messageBox.counter = 0;
            exitRequested = false;
            nextLevelPanel.show();
        }

        // params[3] is the current cityTable row and the requirement is read from the next row, so
        // params[3] + 1 must be a valid row. params[4] is 1 while heroValues[13] + 1 reaches
        // column 19 of that row.
        if (heroes[chosenIds[node.params[0]]].heroValues[13] + 1 >= cityTable[node.params[3] + 1][19]) {
            node.params[4] = 1;
        } else {
            node.params[4] = 0;
        }

        if (wasJustPressed(264224)) {
            if (gold >= cityTable[node.params[3]][20] && (heroes[chosenIds[node.params[0]]].heroValues[13]) + 1 >= cityTable[node.params[3] + 1][19]) {
                heroes[chosenIds[node.params[0]]].heroFlags.at(node.params[3]).typeId = cityTable[node.params[3]][12];

                gold -= cityTable[node.params[3] + 1][20];
                System.out.println(new StringBuffer().append("角色").append(cursorPositions[24]).append("技能升级成功!").toString());
                node.hide();
                node.counter = 1;
                return;
            } else {
                node.counter = 1;
                // When both checks fail, the requirement message 1938 wins over the gold message.
                if (heroes[chosenIds[node.params[0]]].heroValues[13] + 1 < cityTable[node.params[3] + 1][19]) {
                    nextScreenId = 1938;

                } else if (gold < cityTable[node.params[3]][20]) {

                    nextScreenId = 1937;
                }
                messageBox.show();
                return;
            }
        }

        if (wasJustPressed(524288)) {
            node.hide();
            node.counter = -1;
        }

    }


    /**
     * params[1] is the current row and params[2] the row it leads to, read from column 10. A
     * negative params[2] means there is none, and its cost params[3] is then 0. Codes other than 4
     * to 6 leave params[2..4] as they were before loading.
     */
    private static void setupTableEntry(SceneNode node) {
        switch (node.params[0]) {
            case 4:
                node.params[2] = baseTable[node.params[1]][10];
                node.params[3] = node.params[2] >= 0 ? baseTable[node.params[2]][6] : 0;
                node.params[4] = baseTable[node.params[1]][8];
                break;
            case 5:
                node.params[2] = armorTable[node.params[1]][10];
                node.params[3] = node.params[2] >= 0 ? armorTable[node.params[2]][6] : 0;
                node.params[4] = armorTable[node.params[1]][8];
                break;
            case 6:
                node.params[2] = accessoryTable[node.params[1]][10];
                node.params[3] = node.params[2] >= 0 ? accessoryTable[node.params[2]][6] : 0;
                node.params[4] = accessoryTable[node.params[1]][8];
                break;
            default:
                break;
        }

        loadEntries(node.params[1], node.params[0], 0);
        loadEntries(node.params[2], node.params[0], 1);
        node.visible = true;
    }

    static void updateWaitForChild(SceneNode node) {

        SceneNode child = node.children[0];
        child.update();
        node.params[1] = 1;

        // The non-short-circuit | evaluates every test. Any of back, a cursor move or a selection
        // in the child closes this node with counter -1.
        if (child.counter == -1
                | child.counter == 4
                | child.counter == 5
                | child.selectedIndex >= 0) {
            node.counter = -1;
            node.goBack();
        }

    }

    static void updateConfirm(SceneNode node) {
        cursorOffsetX = 79;
        cursorOffsetY = 80;
        // animSteps of 20 is handled once, since it is bumped to 21 at once. A negative params[2]
        // then closes the box by itself with counter 2.
        if (node.animSteps == 20) {
            ++node.animSteps;
            if (node.params[2] < 0) {
                node.counter = 2;
                node.hide();
            }

        } else if (wasJustPressed(264224)) {
            node.hide();
            node.counter = 1;
        } else if (wasJustPressed(524288)) {
            node.hide();
            node.counter = -1;
        }
    }

    /**
     * Leaves a result code in counter for the owner: 0 nothing, 4 moved back, 5 moved forward, 6
     * wrapped, -1 exit. A selection sets selectedIndex instead. model follows the cursor entry and
     * modelCopy the first visible entry. Without hintValues no input is read and counter stays 0.
     */
    static void updateScrollList(SceneNode node) {
        boolean exitBtn = false;
        node.counter = 0;
        if (node.hintValues != null) {
            int previousOffset = cursorPositions[node.screenId];
            int newOffset = 0;
            switch (menuState) {
                case 0:
                    newOffset = probeBlockDistance(node.screenId, node.remaining, wasJustPressed(node.hintValues[0]),
                            wasJustPressed(node.hintValues[1]), wasJustPressed(node.hintValues[2]),
                            node.hintEnabled);
                    if (wasJustPressed(524288)) {
                        exitBtn = true;
                    }
                    break;
                case 2:
                    advanceCommand(node);
                    newOffset = cursorPositions[node.screenId];
                    if (SceneNode.reloadRequested) {
                        exitBtn = true;
                    }
                default:
                    break;
            }

            if (cursorWrapped) {
                // On a wrap the first visible row is set from the new cursor alone. model and
                // modelCopy are not moved here, so the owner must rebind them when it sees counter
                // 6.
                node.phase = newOffset >= node.layoutMode ? newOffset - node.layoutMode : 0;
                node.counter = 6;
                return;
            } else if (newOffset > previousOffset) {
                if (node.model != null) {
                    node.model = node.model.next;
                }

                // phase is the index of the first visible row and layoutMode is the number of rows
                // shown. With layoutMode 4 and phase 0, moving the cursor to 4 gives 4 - 0 >= 4,
                // so phase becomes 1 and modelCopy advances one entry.
                if (cursorPositions[node.screenId] - node.phase >= node.layoutMode) {
                    ++node.phase;
                    if (node.modelCopy != null) {
                        node.modelCopy = node.modelCopy.next;
                    }
                }

                node.counter = 5;
                return;
            } else if (newOffset < previousOffset) {
                if (node.model != null) {
                    node.model = node.model.prev;
                }

                if (cursorPositions[node.screenId] < node.phase) {
                    --node.phase;
                    if (node.modelCopy != null) {
                        node.modelCopy = node.modelCopy.prev;
                    }
                }

                node.counter = 4;
                return;
            } else if (actionMode >= 0) {
                node.selectedIndex = actionMode;
                return;
            }
        }

        if (exitBtn) {
            node.counter = -1;
        }

    }

    static void updateMoveSelect(SceneNode node) {
        boolean confirmed = false;
        SceneNode pickList = node.children[0];
        SceneNode messageBox = node.children[1];
        SceneNode stage = node.children[2];
        renderFlags = 0;

        switch (menuState) {
            case 0:
                pickList.update();
                stage.params[1] = pickList.model.typeId;
                if (pickList.selectedIndex >= 0) {
                    pickList.selectedIndex = -1;
                    confirmed = true;
                } else if (pickList.counter == -1) {
                    pickList.counter = 0;
                    node.hide();
                    node.clearChildren();
                }
                break;

            case 1:
            case 2:
                advanceCommand(node);
                // The entry is taken by actionMode counted from modelCopy, the first visible
                // entry.
                if (SceneNode.quitRequested) {
                    pickList.model = pickList.modelCopy.get(actionMode);
                    confirmed = true;
                }
            default:
                break;
        }

        if (confirmed) {
            actionTarget = pickList.model.typeId;
            // This is read before menuParams[1] is tested, so a value of -1 still reads slot 0.
            Effect currentSkill = activeSprite.heroFlags.get(menuParams[1] + 1);
            if (menuParams[1] >= 0 && actionTarget != currentSkill.typeId) {
                handleNoTarget();
            } else {
                int cost;
                // a negative cost is paid in gold, a positive one from heroValues[5]
                if ((cost = cityTable[actionTarget][3]) < 0) {
                    if (gold >= Math.abs(cost) && cityTable[actionTarget][18] > 0) {
                        beginAttack(node);
                        return;
                    }

                    // A zero in column 18 shows message 1946 ahead of any shortage message, in
                    // both cost branches.
                    if (cityTable[actionTarget][18] == 0) {
                        nextScreenId = 1946;
                        messageBox.show();
                        return;
                    }

                    if (gold < Math.abs(cost)) {
                        nextScreenId = 1937;
                        messageBox.show();
                        return;
                    }
                } else {
                    if (activeSprite.heroValues[5] >= cost && cityTable[actionTarget][18] > 0) {
                        beginAttack(node);
                        // heroValues[17] of 0 adds bit 1024 to inputDelay after the attack has
                        // begun.
                        if (activeSprite.heroValues[17] == 0) {
                            inputDelay |= 1024;
                            return;
                        }

                        return;
                    }

                    if (cityTable[actionTarget][18] == 0) {
                        nextScreenId = 1946;
                        messageBox.show();
                        return;
                    }

                    if (activeSprite.heroValues[5] < cost) {
                        nextScreenId = 1976;
                        messageBox.show();
                        return;
                    }
                }
            }
        }

    }

    private static void beginAttack(SceneNode node) {
        // Flags must exist before the unit mask is built from them, and both before the first
        // active unit is picked. The node is closed before the mode change.
        actionFlags = getActionFlags(1, actionTarget);
        hitDamage = buildUnitMask(actionFlags);
        damageBase = cityTable[actionTarget][1];
        activeIndex = findNextActiveUnit(currentUnitIndex, 1, true);
        node.hide();
        node.clearChildren();
        changeMode(3);
    }


    static void updateAttackResult(SceneNode node) {
        SceneNode pickList = node.children[0];
        SceneNode msgBox = node.children[1];
        SceneNode endBox = node.children[2];
        renderFlags = 0;
        pickList.update();
        if (pickList.selectedIndex >= 0) {
            pickList.selectedIndex = -1;
            actionTarget = pickList.model.typeId;
            actionFlags = getActionFlags(2, actionTarget);
            hitDamage = buildUnitMask(actionFlags);
            inputDelay |= 512;
            // An empty unit mask shows message 1918 and keeps the pick list open. Bit 512 of
            // inputDelay is already set at this point.
            if (hitDamage == 0) {
                endBox.show();
                nextScreenId = 1918;
                return;
            }

            damageBase = flagTable2[pickList.model.typeId][3];
            activeIndex = findNextActiveUnit(currentUnitIndex, 1, true);
            changeMode(3);
            node.hide();
            node.clearChildren();
            applyModeCode((byte) 3);
            return;
        }

        if (pickList.counter == 4 || pickList.counter == 5) {
            msgBox.params[1] = pickList.model.typeId;
        }

        if (pickList.counter == -1) {
            pickList.counter = 0;
            node.hide();
            node.clearChildren();
        }

    }

    static void openMainMenu() {
        applyStateCode((byte) 15);
    }


    static void drawUnitList(Graphics g, SceneNode node) {

        int x = node.bounds[0];
        int y = node.bounds[1];
        int w = node.bounds[2];
        int x0 = x + 11;
        int w0 = w - 22;
        SceneNode headerNode = node.children[0];
        // This is the cursor row inside the visible window. With cursor 5 and phase 3, offset is 2
        // and the highlight sits at y + 36 + 2 * 25 = y + 86.
        int offset = cursorPositions[node.screenId] - headerNode.phase;
        drawHeaderBar(g, x + 9, x + w - 9, y + 9, iconSprite.frameWidth(13));
        drawLabel(g, 2038, x + 22, y + 14, 20, 16777215, 16777215);
        drawLabel(g, 2042, x + 78, y + 14, 20, 16777215, 16777215);
        int rowY = y + 50;
        short cursor = 25;
        fillClippedRect(g, 16777215, x0, y + 36 + offset * cursor, w0, 22);

        for (int i = 0; i < 4; ++i) {
            drawFramedBar(g, x0, rowY, w0);
            rowY += cursor;
        }

        // Same layout as drawUnitListCompact, but labels start at 1779 and values are costs from
        // column 3 of cityTable. Rows with 0 in column 18 get their own colors.
        drawRowEntries(g, headerNode.model, 1779, headerNode.layoutMode, offset, 1, x + 18, y + 58, 78, cursor, 1);
    }

    static void drawUnitListCompact(Graphics g, SceneNode node) {
        SceneNode headerNode = node.children[0];
        int x = node.bounds[0];
        int y = node.bounds[1];
        int w = node.bounds[2];
        int x0 = x + 11;
        int w0 = w - 22;
        short cursor = 25;
        int offset = cursorPositions[node.screenId] - headerNode.phase;
        drawHeaderBar(g, x + 9, x + w - 9, y + 9, iconSprite.frameWidth(13));
        drawLabel(g, 2038, x + 22, y + 14, 20, 16777215, 16777215);
        drawLabel(g, 2042, x + 78, y + 14, 20, 16777215, 16777215);
        int rowY = y + 50;
        fillClippedRect(g, 16777215, x0, y + 36 + offset * cursor, w0, 22);

        for (int i = 0; i < 4; ++i) {
            drawFramedBar(g, x0, rowY, w0);
            rowY += cursor;
        }

        drawRowEntries(g, headerNode.model, 0, headerNode.layoutMode, offset, 0, x + 18, y + 58, 78, cursor, 0);
    }

    static void drawTabbedMenu(Graphics g, SceneNode node) {

        int x = node.bounds[0];
        int y = node.bounds[1];
        int w = node.bounds[2];
        int tabIndex = node.params[0];
        int listFocused = node.params[1];
        int dataKind = 0;
        // Stays -1 while the list is unfocused, so drawRowEntries matches no row and nothing is
        // highlighted.
        int offset = -1;
        SceneNode headerNode = node.children[0];

        // Tabs are 48 pixels apart. The selected one uses icons 30 and 44 + tab, the others use 33
        // and 47 + tab.
        for (int tab = 0; tab < 3; ++tab) {
            if (tab == tabIndex) {
                drawIconByType(g, 30, x + 5 + tab * 48, y + 3, 2);
                drawIconByType(g, 44 + tab, x + 29 + tab * 48, y + 13, 2);
            } else {
                drawIconByType(g, 33, x + 5 + tab * 48, y + 3, 2);
                drawIconByType(g, 47 + tab, x + 29 + tab * 48, y + 13, 2);
            }
        }

        int y0 = y + 51;

        for (int i = 0; i < 4; ++i) {
            drawFramedBar(g, x, y0 + i * 20, w);
        }

        drawSprite(g, 26, x + 5, y + 24);
        drawSprite(g, 26, x + 80, y + 24);
        drawLabel(g, 2038, x + 35, y + 23, 17, 16777215, 16777215);
        drawLabel(g, 2039, x + 110, y + 23, 17, 16777215, 16777215);
        switch (tabIndex) {
            case 0:
                dataKind = 0;
                break;
            case 1:
                dataKind = 1034;
                break;
            case 2:
                dataKind = 1042;
        }

        if (listFocused == 1) {
            offset = cursorPositions[node.screenId] - headerNode.phase;
            iconSprite.drawFrameAt(g, x + 10, y + 50 + offset * 20, 25);
        }

        drawRowEntries(g, headerNode.model, dataKind, headerNode.layoutMode, offset, 0, x + 20, y + 60, 100, 20, 0);
    }

    /**
     * Draws up to rows entries along the next links and stops early at a null entry. The label id
     * is typeId plus the id base. A negative typeId draws label 1967 without a value.
     */
    private static void drawRowEntries(Graphics g, Effect entry, int id, int rows, int selectedRow, int valueMode, int x, int y, int txOffset, int stepY, int styleMode) {
        int rankRx = 0;
        int rankDx = 0;
        String dataText = null;

        for (int i = 0; i < rows; ++i) {
            if (entry == null) {
                return;
            }

            switch (styleMode) {
                case 0:
                    if (selectedRow == i) {
                        rankRx = 16711680;
                    } else {
                        rankRx = 0;
                    }
                    break;
                case 1:
                    if (selectedRow == i) {
                        rankRx = 16711680;
                        if (cityTable[entry.typeId][18] == 0) {
                            rankRx = 9921827;
                        }
                    } else {
                        rankRx = 0;
                        if (cityTable[entry.typeId][18] == 0) {
                            rankRx = 13211996;
                        }
                    }
            }

            switch (id) {
                case 36:
                    // For the three item label bases, a positive rank in column 11 overrides the
                    // row color.
                    if (entry.typeId >= 0 && baseTable[entry.typeId][11] > 0) {
                        rankDx = colorForRank(baseTable[entry.typeId][11]);
                    } else {
                        rankDx = rankRx;
                    }
                    break;
                case 706:
                    if (entry.typeId >= 0 && armorTable[entry.typeId][11] > 0) {
                        rankDx = colorForRank(armorTable[entry.typeId][11]);
                    } else {
                        rankDx = rankRx;
                    }
                    break;
                case 866:
                    if (entry.typeId >= 0 && accessoryTable[entry.typeId][11] > 0) {
                        rankDx = colorForRank(accessoryTable[entry.typeId][11]);
                    } else {
                        rankDx = rankRx;
                    }
            }

            switch (valueMode) {
                case 0:
                    int val = entry.value;
                    dataText = "" + val;
                    break;
                case 1:
                    int cost = cityTable[entry.typeId][3];
                    dataText = "" + cost;
                    break;
                case 3:
                    int turns = cityTable[entry.typeId][18];
                    dataText = "" + turns;
                    // A column 18 value of 0 is shown as "--" instead of the number.
                    if (cityTable[entry.typeId][18] == 0) {
                        dataText = "--";
                    }
            }

            if (entry.typeId >= 0) {
                if (id == 36 || id == 706 || id == 866) {
                    drawLabel(g, entry.typeId + id, x, y, 36, rankDx, rankDx);
                    drawText(g, dataText, x + txOffset, y, 36, rankDx, rankDx);
                } else {
                    drawLabel(g, entry.typeId + id, x, y, 36, rankRx, rankRx);
                    drawText(g, dataText, x + txOffset, y, 36, rankRx, rankRx);
                }
            } else {
                drawLabel(g, 1967, x, y, 36, rankRx, rankRx);
            }

            entry = entry.next;
            y += stepY;
        }
    }

    /**
     * Ranks outside 1 to 4 give color 0.
     */
    private static int colorForRank(int rank) {
        int color = 0;
        switch (rank) {
            case 1:
                color = 851712;
                break;
            case 2:
                color = 255;
                break;
            case 3:
                color = 10223871;
                break;
            case 4:
                color = 16672514;
        }
        return color;
    }

    private static void drawFramedBar(Graphics g, int x, int y, int width) {
        // Both end caps use frame 6, the right one drawn with transform 3. The line joins them 3
        // pixels above the bottom of the cap.
        int edge = iconSprite.frameWidth(6);
        int edgeHeight = iconSprite.frameHeight(6);
        iconSprite.drawFrame(g, 6, x, y, 1);
        iconSprite.drawFrame(g, 6, x + width - edge, y, 3);
        drawLine(g, x + edge, y + edgeHeight - 3, x + width - edge, y + edgeHeight - 3);
    }

    private static void drawCornerLabels(Graphics g, int left, int right, int y, int leftIcon, int rightIcon) {
        // Resets the clip to the full 240 by 320 area before drawing.
        g.setClip(0, 0, 240, 320);
        if (leftIcon >= 0) {
            drawIconByType(g, leftIcon, left + 0, y - 14, 2);
        }
        if (rightIcon >= 0) {
            drawIconByType(g, 80, right - 25, y - 14, 2);
        }
    }

    private static void drawIconByType(Graphics g, int type, int x, int y, int mode) {
        // Negative types, and modes other than 0, 1 and 2, draw nothing.
        if (type >= 0) {
            switch (mode) {
                case 0:
                    drawLabel(g, type, x, y, 20, 0, 0);
                    break;
                case 1:
                    iconSprite.drawFrameDefault(g, type, x, y);
                    break;
                case 2:
                    iconSprite.drawFrameAt(g, x, y, type);

            }
        }
    }
}
