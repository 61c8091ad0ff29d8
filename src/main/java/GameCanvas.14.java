import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Screen logic and drawing for the menu, shop and selection panels. All state is static, so only
 * one screen of each kind can be active at a time.
 */
public final class GameCanvas extends Canvas implements Runnable, GameListener {

    static SceneNode dialog = null;
    static SceneNode shopPanel = null;
    static SceneNode activeMenu = null;
    static SceneNode popupNode = null;
    static int fadeStep;
    static int cameraX;
    static int cameraY;
    static int counter;
    static short cursorX;
    static short cursorY;
    static short cursorCol;
    static short cursorRow;
    static short mapOffsetX;
    static short mapOffsetY;
    static short cameraStepX;
    static short cameraMaxX;
    static short cameraMaxY;
    static short offsetX;
    static int entryCount;
    static int actionCount;
    static int flags;
    static short[] actorParams = new short[6];
    static int keyState = 0;
    /**
     * List heads. The head cell holds no entry; the entries start at next. Slot 7 holds the
     * purchase list, 8 the sale list, and 10 the select panel's list.
     */
    static Effect[] cellPool = new Effect[12];
    static int gold = 0;
    static int cameraMode = 0;
    static int frameTick = 0;
    static int animationTick = 0;
    static int[] scratchValues = null;
    static int[] itemCounts = new int[255];
    static Sprite iconSprite = null;
    static int[][][] cellData;
    static int[][] flagTable2;
    static int[][] unitTable;
    static int[][] baseTable;
    static int[][] armorTable;
    static int[][] accessoryTable;
    static int cursorOffsetX = -1;
    static int cursorOffsetY = -1;
    static boolean exitRequested = false;
    static int[] actionParams = new int[64];
    static int[] bikeHp = new int[4];
    static int menuState = 0;
    static int cameraCount = 0;
    /**
     * Cursor per screen, indexed by SceneNode.screenId. Slots 12 (tab) and 13 (sub-entry) are used
     * directly by the select panel.
     */
    static int[] cursorPositions = new int[32];
    static int actionMode = -1;
    static int nextScreenId;
    static int levelBonus;
    static Sprite activeLayer;

    static void updateMenu(SceneNode root) {
        SceneNode panelA = root.children[0];
        SceneNode panelB = root.children[1];
        SceneNode panelC = root.children[2];
        SceneNode panelD = root.children[3];
        SceneNode panelE = root.children[5];
        SceneNode panelF = root.children[6];
        SceneNode panelG = root.children[7];
        // Reset every frame. updateSelection sets them to 79/80, and drawSlotRow passes whatever
        // is current to drawCornerLabels.
        cursorOffsetX = -1;
        cursorOffsetY = -1;
        if (!activeLayer.running) {
            activeLayer.start();
        }
        // 处理子面板的关闭
        if (panelE.counter == 1) {
            panelE.counter = 0;
            panelE.hide();
            setStateCode((byte)17);
            return;
        }
        // 处理确认选项的执行
        if (panelG.counter == -1) {
            panelG.counter = 0;
            switch (cursorPositions[root.screenId]) {
                // Same teardown as actionMode 0 below. Hide and change state before clearChildren
                // and releaseImages.
                case 0:
                    frameTick = 6;
                    cameraMode = 0;
                    root.hide();
                    setStateCode((byte)8);
                    root.clearChildren();
                    releaseImages();
                    break;
                case 1:
                    root.children[actionMode - 1].show();
                    break;
            }
        }
        // 刷新选项并触发新面板的显示
        int prevSelection = cursorPositions[root.screenId];
        int newSelection = refreshChoice(root.screenId, root.entryCount, wasJustPressed(4112), wasJustPressed(1032), wasJustPressed(264224), true);
        // Read after refreshChoice has run. -1 or any value above 6 opens nothing.
        switch (actionMode) {
            case 0:
                frameTick = 6;
                cameraMode = 0;
                root.hide();
                setStateCode((byte)8);
                root.clearChildren();
                releaseImages();
                break;
            case 1:
                panelA.show();
                break;
            // Panels B to D always open on their first entry. Panels A and F keep their last
            // cursor.
            case 2:
                panelB.show();
                cursorPositions[panelB.screenId] = 0;
                break;
            case 3:
                panelC.show();
                cursorPositions[panelC.screenId] = 0;
                break;
            case 4:
                panelD.show();
                cursorPositions[panelD.screenId] = 0;
                break;
            case 5:
                panelF.show();
                break;
            case 6:
                panelE.show();
                panelE.timeout = 1964;
                break;
        }
        // Play the move animation only when the cursor actually changed, not on every key press.
        if (prevSelection != newSelection) {
            activeLayer.setAnimation(2);
        }
    }

    /**
     * Anchors 17, 20 and 24 here and below are MIDP Graphics HCENTER|TOP, TOP|LEFT and TOP|RIGHT.
     */
    static void drawSelectPanel(Graphics graphics, SceneNode root) {
        int panelX = root.bounds[0];
        int panelY = root.bounds[1];
        int panelW = root.bounds[2];
        int colorWhite = 0xFFFFFF;
        // First entry of list 10. Tab 0 describes it, and tab 1 pages through the rest.
        Effect target = cellPool[10].next;
        drawHeaderBar(graphics, panelX + 9, panelX + panelW - 9, panelY + 9, iconSprite.getColor(13));
        drawFrames(graphics, panelX + 10, panelY + 35, 80, 0, iconSprite, 32, 2, 0, cursorPositions[root.screenId], -3);
        drawLabel(graphics, 2031, panelX + 90, panelY + 15, 17, colorWhite, colorWhite);
        for (int i = 0; i < 2; ++i) {
            int col = colorWhite;
            int indexBase = 2032;
            int labelResId = indexBase + i;
            // Two tab labels 85 px apart, at panelX+45 and panelX+130.
            int lx = panelX + 45 + i * 85;
            drawLabel(graphics, labelResId, lx, panelY + 35, 17, col, col);
        }
        switch (cursorPositions[12]) {
            case 0: {
                if (root.entryCount > 0) {
                    int nameResId = 1726 + target.index;
                    drawWrappedText(graphics, nameResId, 65, 114, 20, colorWhite, 0, 7, -1);
                } else {
                    drawWrappedText(graphics, 1928, 65, 114, 20, colorWhite, 0, 7, 0);
                }
                break;
            }
            case 1: {
                // The first entry is excluded, so with entryCount 4 there are 3 options and cursor
                // 0 shows "<1/3>".
                int optionCount = root.entryCount - 1;
                if (optionCount > 0) {
                    // +1 skips the first entry, which tab 0 already shows.
                    int nameResId = 1726 + target.nodeAt(cursorPositions[13] + 1).index;
                    drawWrappedText(graphics, nameResId, 65, 114, 20, colorWhite, 0, 7, 0);
                    String nav = new StringBuffer().append("<").append(cursorPositions[13] + 1).append("/").append(optionCount).append(">").toString();
                    drawOutlinedText(graphics, nav, 120, 227, 17, colorWhite, 0);
                    // Up and down arrows appear only when there is more than one option to page
                    // through.
                    if (optionCount > 1) {
                        int midX = panelX + 85;
                        iconSprite.drawFrame(graphics, midX, panelY + 165, 75);
                        iconSprite.drawFrame(graphics, midX, panelY + 190, 76);
                    }
                } else {
                    drawWrappedText(graphics, 1928, 65, 114, 20, colorWhite, 0, 7, 0);
                    drawOutlinedText(graphics, "<1/1>", 120, 227, 17, colorWhite, 0);
                }
                break;
            }
        }
    }

    static void processAction(SceneNode root) {
        boolean popped = false;
        cursorOffsetX = -1;
        cursorOffsetY = 80;
        // Only states 0 and 2 take input. In any other state nothing pops.
        switch (menuState) {
            case 0: {
                // Tab cursor (slot 12) over two tabs. Here the 524288 key closes the panel.
                refreshChoice(12, 2, wasJustPressed(4112), wasJustPressed(1032), false, false);
                popped = wasJustPressed(524288);
                break;
            }
            case 2:
                advanceCommand(root);
                popped = SceneNode.reloadRequested;
                break;
        }
        // The sub-entry cursor is driven only on tab 1, and with the same entryCount - 1 count
        // that drawSelectPanel uses.
        if (cursorPositions[12] > 0) {
            int optCount = root.entryCount - 1;
            if (optCount > 0) {
                refreshChoice(13, optCount, wasJustPressed(16388), wasJustPressed(258), false, false);
            }
        }
        if (popped) {
            root.hide();
        }
    }

    /**
     * Mode 0 reads the price column paid when buying (0 or 6). Any other mode reads the price
     * column credited when selling (1 or 7). Types 1 and 7 share flagTable2, and an unknown type
     * costs 0.
     */
    private static int getCostValue(int mode, int type, int index) {
        int value;
        switch (type) {
            case 1:
            case 7:
                if (mode == 0) {
                    value = flagTable2[index][0];
                } else {
                    value = flagTable2[index][1];
                }
                break;
            case 2:
                if (mode == 0) {
                    value = baseTable[index][6];
                } else {
                    value = baseTable[index][7];
                }
                break;
            case 3:
                if (mode == 0) {
                    value = armorTable[index][6];
                } else {
                    value = armorTable[index][7];
                }
                break;
            case 4:
                if (mode == 0) {
                    value = accessoryTable[index][6];
                } else {
                    value = accessoryTable[index][7];
                }
                break;
            default:
                value = 0;
        }
        return value;
    }

    static void drawHeaderInfo(Graphics graphics, SceneNode node) {
        int top = node.bounds[1];
        drawLabel(graphics, 1977, 120, top + 5, 17, 0, 0);
        String text = new StringBuffer().append(getString(actionParams[2] + 2008)).append(" ").append(getString(1983))
                .append(" ").append(actionParams[1]).toString();
        drawOutlinedText(graphics, text, 120, top + 25, 17, 0, 0);
    }

    static void drawStatTable(Graphics graphics, SceneNode node) {
        int top = node.bounds[1];
        // Compares the stored level bikeHp[unitIndex] with level actionParams[1]. For example,
        // actionParams[1] = 3 compares against row 2.
        int compareLevel = actionParams[1] - 1;
        int unitIndex = actionParams[2];
        String title = new StringBuffer().append(getString(actionParams[2] + 2008)).append(getString(1986))
                .append(actionParams[1]).toString();
        drawOutlinedText(graphics, title, 120, top + 5, 17, 0, 0);
        // Five stat rows read columns 4 to 8. The current value is left-aligned, and the compared
        // value is right-aligned at x 184.
        for (int row = 0; row <= 4; ++row) {
            int rowY = top + 5 + (row + 1) * GameListener.LINE_HEIGHT;
            drawLabel(graphics, 1952 + row, 40, rowY, 20, 0, 0);
            drawSignedNumber(graphics, 65, false, cellData[unitIndex][bikeHp[unitIndex]][4 + row], 80, rowY + 5, 20);
            iconSprite.drawPart(graphics, 190, 134, rowY + 5);
            drawSignedNumber(graphics, 65, false, cellData[unitIndex][compareLevel][4 + row], 184, rowY + 5, 24);
        }
    }

    static void drawSummaryA(Graphics graphics, SceneNode node) {
        int top = node.bounds[1];
        drawLabel(graphics, 1977, 120, top + 5, 17, 0, 0);
        String text = new StringBuffer().append(getString(actionParams[2] + 2008)).append(" ").append(getString(1948))
                .toString();
        drawOutlinedText(graphics, text, 120, top + 25, 17, 0, 0);
    }

    static void drawSummaryB(Graphics graphics, SceneNode node) {
        int top = node.bounds[1];
        drawLabel(graphics, 1977, 120, top + 5, 17, 0, 0);
        String text = new StringBuffer().append(getString(actionParams[2] + 2008)).append(" ").append(getString(1939))
                .toString();
        drawOutlinedText(graphics, text, 120, top + 25, 17, 0, 0);
    }

    static void drawSummaryC(Graphics graphics, SceneNode node) {
        int top = node.bounds[1];
        drawLabel(graphics, 1977, 120, top + 5, 17, 0, 0);
        String text = new StringBuffer().append(getString(actionParams[2] + 2008)).append(" ")
                .append(unitTable[actionParams[3]][18] == 0 ? getString(1988) : getString(1987)).append(" ")
                .append(getString(1112 + actionParams[3])).toString();
        drawOutlinedText(graphics, text, 120, top + 25, 17, 0, 0);
    }

    static void drawTwoLabels(Graphics graphics, SceneNode node) {
        int top = node.bounds[1];
        drawLabel(graphics, 1979, 120, top + 5, 17, 0, 0);
        drawLabel(graphics, 1978, 120, top + 5 + GameListener.LINE_HEIGHT, 17, 0, 0);
    }

    static void drawDualText(Graphics graphics, SceneNode node) {
        int top = node.bounds[1];
        String first = new StringBuffer().append(getString(2008)).append("").append(getString(1950)).toString();
        String second = new StringBuffer().append(getString(1112 + actionParams[3])).append(" ").append(getString(1951))
                .toString();
        drawOutlinedText(graphics, first, 120, top + 5, 17, 0, 0);
        drawOutlinedText(graphics, second, 120, top + 25, 17, 0, 0);
    }

    static void drawCountRow(Graphics graphics, SceneNode node) {
        int left = node.bounds[0];
        int top = node.bounds[1];
        int width = node.bounds[2];
        // timeout doubles as the title string id. updateSelection sets it to 2003 or 2004, and a
        // negative value draws no title.
        if (node.timeout >= 0) {
            // width >> 1 centres the title in the panel.
            drawLabel(graphics, node.timeout, left + (width >> 1), top + 6, 17, 0, 0);
        }
        drawLabel(graphics, 2084, left + 15, top + 6 + GameListener.LINE_HEIGHT, 20, 0, 0);
        drawOutlinedText(graphics, new StringBuffer().append("").append(node.entryCount).toString(), left + width - 15,
                top + 6 + GameListener.LINE_HEIGHT, 24, 0, 0);
    }

    static void drawTypeInfo(Graphics graphics, SceneNode node) {
        int top = node.bounds[1];
        drawLabel(graphics, 1977, 120, top + 5, 17, 0, 0);
        // actionParams[0] picks the name table offset. Offsets 36, 706 and 866 match the ones
        // drawListEntries uses for types 2 to 4.
        switch (actionParams[0]) {
            case 0:
                drawOutlinedText(graphics,
                        new StringBuffer().append(getString(1984)).append(" ").append(getString(actionParams[2] + 1034))
                        .append(" ").append(getString(1989)).append(" ").append(actionParams[1]).toString(),
                        120, top + 25, 17, 0, 0);
                break;
            case 1:
                drawOutlinedText(graphics,
                        new StringBuffer().append(getString(1984)).append(" ").append(getString(actionParams[2] + 0))
                        .append(" ").append(getString(1989)).append(" ").append(actionParams[1]).toString(),
                        120, top + 25, 17, 0, 0);
                break;
            case 2: {
                String text = new StringBuffer().append(getString(1984)).append(" ")
                        .append(getString(actionParams[2] + 36)).append(" ").append(getString(1989)).append(" ")
                        .append(actionParams[1]).toString();
                // The index is checked before the table lookup, so a negative index draws in
                // colour 0 without reading baseTable. Column 11 decides whether a rank colour
                // applies.
                int rankColor = actionParams[2] >= 0 && baseTable[actionParams[2]][11] > 0
                        ? colorForRank(baseTable[actionParams[2]][11]) : 0;
                drawOutlinedText(graphics, text, 120, top + 25, 17, rankColor, rankColor);
                break;
            }
            case 3: {
                String text = new StringBuffer().append(getString(1984)).append(" ")
                        .append(getString(actionParams[2] + 706)).append(" ").append(getString(1989)).append(" ")
                        .append(actionParams[1]).toString();
                int rankColor = actionParams[2] >= 0 && armorTable[actionParams[2]][11] > 0
                        ? colorForRank(armorTable[actionParams[2]][11]) : 0;
                drawOutlinedText(graphics, text, 120, top + 25, 17, rankColor, rankColor);
                break;
            }
            case 4: {
                String text = new StringBuffer().append(getString(1984)).append(" ")
                        .append(getString(actionParams[2] + 866)).append(" ").append(getString(1989)).append(" ")
                        .append(actionParams[1]).toString();
                int rankColor = actionParams[2] >= 0 && accessoryTable[actionParams[2]][11] > 0
                        ? colorForRank(accessoryTable[actionParams[2]][11]) : 0;
                drawOutlinedText(graphics, text, 120, top + 25, 17, rankColor, rankColor);
                break;
            }
            case 5:
                drawOutlinedText(graphics,
                        new StringBuffer().append(getString(1985)).append(" ").append(actionParams[1] * itemCounts[1])
                        .toString(), 120, top + 25, 17, 0, 0);
                break;
            case 6:
                drawOutlinedText(graphics,
                        new StringBuffer().append(getString(1984)).append(" ").append(getString(actionParams[2] + 1042))
                        .append(" ").append(getString(1989)).append(" ").append(actionParams[1]).toString(),
                        120, top + 25, 17, 0, 0);
                break;
            default:
                break;
        }
    }

    static void drawSlotRow(Graphics graphics, SceneNode node) {
        int left = node.bounds[0];
        int top = node.bounds[1];
        drawHeaderBar(graphics, left + 9, left + node.bounds[2] - 9, top + 9, iconSprite.getColor(13));
        // One icon per entry, 50 px apart. updateSelection places its cursor on the same 50 px
        // step.
        for (int slot = 0; slot < node.entryCount; ++slot) {
            drawIconByType(graphics, 73 + slot, left + 50 + slot * 50, top + 13, 2);
        }
        drawSprite(graphics, 26, left + 10, top + 40);
        drawSprite(graphics, 26, left + 10 + 80, top + 40);
        // 16777215 is 0xFFFFFF.
        drawLabel(graphics, 2038, left + 10 + 35, top + 40, 17, 16777215, 16777215);
        drawLabel(graphics, 2040, left + 10 + 80 + 35, top + 40, 17, 16777215, 16777215);
        iconSprite.paint(graphics, 0, 0);
        drawCornerLabels(graphics, 43, 197, 253, cursorOffsetX, cursorOffsetY);
    }

    /**
     * Shop screen with a purchase branch (A, list 7) and a sale branch (B, list 8). C is the info
     * panel, D the quantity picker, E the message box. Each handled event returns, so at most one
     * is acted on per frame, in the order below.
     */
    static void updateSelection(SceneNode root) {
        SceneNode branchA = root.children[0];
        SceneNode branchB = root.children[1];
        SceneNode branchC = root.children[2];
        SceneNode branchD = root.children[3];
        SceneNode branchE = root.children[4];
        SceneNode branchF = root.children[5];
        SceneNode targetA = branchA.children[0];
        SceneNode targetB = branchB.children[0];
        cursorOffsetX = 79;
        cursorOffsetY = 80;
        cameraCount = 0;
        // Counter 4 or 5 on a list reopens its branch and points info panel C at the current item.
        if (targetA.counter == 4 || targetA.counter == 5) {
            targetA.counter = 0;
            branchA.params[0] = 1;
            branchA.show();
            branchC.params[0] = getTypeIndex(targetA);
            branchC.params[1] = targetA.model.index;
            return;
        }
        if (targetB.counter == 4 || targetB.counter == 5) {
            targetA.counter = 0;
            branchB.params[0] = 1;
            branchB.show();
            branchC.params[0] = getTypeIndex(targetB);
            branchC.params[1] = targetB.model.index;
            return;
        }
        int prevSelected = cursorPositions[root.screenId];
        refreshChoice(root.screenId, root.entryCount, wasJustPressed(4112), wasJustPressed(1032), wasJustPressed(264224), true);
        if (prevSelected != cursorPositions[root.screenId]) {
            iconSprite.setAnimation(0);
            iconSprite.setPosition(root.bounds[0] + 60 + cursorPositions[root.screenId] * 50, root.bounds[1] + 24);
            // Only the branch under the cursor stays visible. Children 0 and 1 are branches A and
            // B.
            root.children[prevSelected].visible = false;
            root.children[cursorPositions[root.screenId]].visible = true;
            switch (cursorPositions[root.screenId]) {
                case 0:
                    assignCellNode(cellPool[7], targetA);
                    break;
                case 1:
                    refillList(targetB);
                    break;
            }
        }
        // Any actionMode other than -1 ends the frame. An empty list does not open.
        if (actionMode > -1) {
            switch (actionMode) {
                case 0: {
                    if (targetA.entryCount > 0) {
                        branchA.show();
                        assignCellNode(cellPool[7], targetA);
                        branchA.params[0] = 1;
                        branchC.visible = true;
                        branchC.params[0] = getTypeIndex(targetA);
                        branchC.params[1] = targetA.model.index;
                    }
                    break;
                }
                case 1: {
                    if (targetB.entryCount > 0) {
                        branchB.show();
                        assignCellNode(cellPool[8], targetB);
                        branchB.params[0] = 1;
                        branchC.visible = true;
                        branchC.params[0] = getTypeIndex(targetB);
                        branchC.params[1] = targetB.model.index;
                    }
                }
            }
            return;
        }
        // Purchase request: quantity up to 99. levelBonus holds the unit price until confirmation.
        if (targetA.pendingIndex >= 0) {
            branchD.entryCount = 99;
            branchD.timeout = 2003;
            branchD.show();
            cursorPositions[branchD.screenId] = 0;
            targetA.pendingIndex = -1;
            levelBonus = getCostValue(0, targetA.model.type, targetA.model.index);
            return;
        }
        // Sale request: quantity is capped by the owned count in model.value. A negative sale
        // price shows message 1949 instead.
        if (targetB.pendingIndex >= 0 && getCostValue(1, targetB.model.type, targetB.model.index) >= 0) {
            branchD.entryCount = targetB.model.value;
            branchD.timeout = 2004;
            branchD.show();
            cursorPositions[branchD.screenId] = 0;
            targetB.pendingIndex = -1;
            levelBonus = getCostValue(1, targetB.model.type, targetB.model.index);
            return;
        }
        if (targetB.pendingIndex >= 0 && getCostValue(1, targetB.model.type, targetB.model.index) < 0) {
            targetB.pendingIndex = -1;
            nextScreenId = 1949;
            branchE.show();
            branchD.counter = 0;
            return;
        }
        if (branchD.counter == 1) {
            branchD.counter = 0;
            switch (branchD.timeout) {
                case 2003: {
                    // levelBonus becomes the total. For example, unit price 30 and cursor 2 give a
                    // quantity of 3, so 90.
                    levelBonus *= (cursorPositions[branchD.screenId] + 1);
                    // Gold is checked before any item changes. If it is short, message 1937 shows
                    // and nothing is bought.
                    if (gold >= levelBonus) {
                        switch (targetA.params[0]) {
                            case 0:
                                adjustItem(targetA.model.index, targetA.model.type, cursorPositions[branchD.screenId] + 1);
                                break;
                            case 1:
                                adjustItemCount(targetA.model.index, targetA.model.type, cursorPositions[branchD.screenId] + 1);
                                break;
                        }
                        gold -= levelBonus;
                        branchA.show();
                        branchA.params[0] = 1;
                        return;
                    }
                    branchE.show();
                    nextScreenId = 1937;
                    return;
                }
                case 2004: {
                    switch (targetB.params[0]) {
                        case 0:
                            adjustItem(targetB.model.index, targetB.model.type, -(cursorPositions[branchD.screenId] + 1));
                            break;
                        case 1:
                            adjustItemCount(targetB.model.index, targetB.model.type, -(cursorPositions[branchD.screenId] + 1));
                            break;
                    }
                    // Credit is the unit price times the quantity. levelBonus itself stays the
                    // unit price here.
                    gold += levelBonus * (cursorPositions[branchD.screenId] + 1);
                    // Rebuilt so sold-out items disappear. If the list is now empty, the info
                    // panel is hidden and B stays closed.
                    refillList(targetB);
                    if (null != cellPool[8].next) {
                        branchB.show();
                        branchB.params[0] = 1;
                        branchC.params[0] = getTypeIndex(targetB);
                        branchC.params[1] = targetB.model.index;
                        return;
                    }
                    branchC.visible = false;
                    break;
                }
            }
            return;
        }
        // Cancelling the quantity picker returns to the list that opened it.
        if (branchD.counter == -1) {
            branchD.counter = 0;
            switch (branchD.timeout) {
                case 2003: {
                    branchA.params[0] = 1;
                    branchA.show();
                    return;
                }
                case 2004: {
                    branchB.params[0] = 1;
                    branchB.show();
                    break;
                }
            }
            return;
        }
        // Counter -1 on a list rebuilds it from its head and hides the info panel.
        if (targetA.counter == -1) {
            targetA.counter = 0;
            assignCellNode(cellPool[7], targetA);
            branchC.visible = false;
            return;
        }
        if (targetB.counter == -1) {
            targetB.counter = 0;
            assignCellNode(cellPool[8], targetB);
            branchC.visible = false;
            return;
        }
        // No return here, so the 524288 close key below is still handled in the same frame.
        if (branchE.counter == -1 && nextScreenId == 1937 && itemCounts[3] > 0) {
            branchE.counter = 0;
            exitRequested = false;
            branchF.show();
        }
        // Closing releases the cells of both shop lists.
        if (wasJustPressed(524288)) {
            root.hide();
            root.clearChildren();
            clearLists();
        }
    }

    /**
     * Maps the model type to an info-panel index. Type 7 and unknown types fall to 0, like type 1.
     */
    private static int getTypeIndex(SceneNode panel) {
        int index;
        switch (panel.model.type) {
            case 1:
                index = 0;
                break;
            case 2:
                index = 4;
                break;
            case 3:
                index = 5;
                break;
            case 4:
                index = 6;
                break;
            default:
                index = 0;
        }
        return index;
    }

    /**
     * Builds the sale list from lists 4, 5 and 6, then list 0 or list 9 depending on params[0], in
     * that order. Any other params[0] adds no fourth list. entryCount equals the number of copies
     * made.
     */
    private static void refillList(SceneNode root) {
        cellPool[8].next = null;
        root.entryCount = 0;
        Effect sourceEffectList2 = null;
        Effect sourceEffectList = cellPool[8];
        Effect cur = cellPool[4].next;
        Effect inEffectList0 = cellPool[5].next;
        Effect inEffectList1 = cellPool[6].next;
        switch (root.params[0]) {
            case 0:
                sourceEffectList2 = cellPool[0].next;
                break;
            case 1:
                sourceEffectList2 = cellPool[9].next;
                break;
        }
        // 将各背包列表复制到出售列表
        while (null != cur) {
            ++root.entryCount;
            // Each entry is copied into a fresh cell, so the sale list never links the source
            // cells themselves.
            Effect clone = Effect.obtain();
            clone.index = cur.index;
            clone.value = cur.value;
            clone.type = cur.type;
            sourceEffectList.append(clone);
            cur = cur.next;
        }
        while (null != inEffectList0) {
            ++root.entryCount;
            Effect clone = Effect.obtain();
            clone.index = inEffectList0.index;
            clone.value = inEffectList0.value;
            clone.type = inEffectList0.type;
            sourceEffectList.append(clone);
            inEffectList0 = inEffectList0.next;
        }
        while (null != inEffectList1) {
            ++root.entryCount;
            Effect clone = Effect.obtain();
            clone.index = inEffectList1.index;
            clone.value = inEffectList1.value;
            clone.type = inEffectList1.type;
            sourceEffectList.append(clone);
            inEffectList1 = inEffectList1.next;
        }
        while (null != sourceEffectList2) {
            ++root.entryCount;
            Effect clone = Effect.obtain();
            clone.index = sourceEffectList2.index;
            clone.value = sourceEffectList2.value;
            clone.type = sourceEffectList2.type;
            sourceEffectList.append(clone);
            sourceEffectList2 = sourceEffectList2.next;
        }
        assignCellNode(cellPool[8], root);
    }

    /**
     * Releases every entry cell of lists 7 and 8. The head cells themselves stay in cellPool.
     */
    private static void clearLists() {
        Effect cur = null;
        for (cur = cellPool[7].next; cur != null; cur = cur.next) {
            cur.release();
        }
        cellPool[7].next = null;
        for (cur = cellPool[8].next; cur != null; cur = cur.next) {
            cur.release();
        }
        cellPool[8].next = null;
    }

    static void drawListEntries(Graphics graphics, SceneNode node) {
        int startX = node.bounds[0];
        int startY = node.bounds[1];
        int panelWidth = node.bounds[2];
        int nameOffset = 0;
        int countResId = 0;
        int baseColor = 0;
        SceneNode firstChild = node.children[0];
        Effect activeEffect = firstChild.pool;
        // params[0] == 1 means the list has focus. The arrow row is the cursor minus the scroll
        // offset, so cursor 7 with phase 5 draws at row 2, y = startY + 68.
        if (node.params[0] == 1) {
            int slot = cursorPositions[firstChild.screenId] - firstChild.phase;
            iconSprite.drawFrame(graphics, startX + 8, startY + 18 + slot * 25, 25);
        }
        // Row backgrounds are drawn for every visible row before the text, even when the list runs
        // out early.
        for (int i = 0; i < firstChild.selectedIndex; ++i) {
            drawFramedBar(graphics, startX, startY + 20 + i * 25, panelWidth);
        }
        drawItemIcon(graphics, startX + 65, startY + 120);
        for (int i = 0; i < firstChild.selectedIndex; ++i) {
            if (null == activeEffect) {
                return;
            }
            int nameY = startY + 10 + i * 25;
            int countY = startY + 15 + i * 25;
            // The offset and price are declared outside the loop, so a type not listed here reuses
            // the previous row's values. The price shown is the buy column (6 or 0).
            switch (activeEffect.type) {
                case 1:
                case 7:
                    nameOffset = 0;
                    countResId = flagTable2[activeEffect.index][0];
                    break;
                case 2:
                    nameOffset = 36;
                    countResId = baseTable[activeEffect.index][6];
                    break;
                case 3:
                    nameOffset = 706;
                    countResId = armorTable[activeEffect.index][6];
                    break;
                case 4:
                    nameOffset = 866;
                    countResId = accessoryTable[activeEffect.index][6];
                    break;
            }
            drawFramedBar(graphics, startX, startY + 20 + i * 25, panelWidth);
            drawLabel(graphics, activeEffect.index + nameOffset, startX + 15, nameY, 20, baseColor, 0xFFFFFF);
            drawSignedNumber(graphics, 41, false, countResId, startX + 120, countY, 24);
            activeEffect = activeEffect.next;
        }
    }

}
