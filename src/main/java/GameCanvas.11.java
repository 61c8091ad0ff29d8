import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Menu screens share state through static fields, so every update and draw method reads and writes
 * the same cursor, scroll and hero data. menuFocus at -1 means no item was confirmed this frame.
 */
public final class GameCanvas extends Canvas implements Runnable, GameListener
{
    static SceneNode menuMain;
    static SceneNode menuSub;
    static SceneNode menuExtra;
    static int fadeStep;
    static int cameraY;
    static short screenLeft;
    static short tileW;
    static short selectedIndex;
    static int scrollX;
    static int itemCount;
    static int pauseTick;
    static Effect[] actorPool;
    static int[] heroValues;
    static int[] heroMaxValues;
    static int[] tileImages;
    static long frameCounter;
    static Sprite uiSprite;
    static Sprite[] actorSprites;
    static int[][] tableC;
    static int[][] tableD;
    static int[][] tableF;
    static int[][] tableG;
    static int[][] tableH;
    static int[][] tableI;
    static int menuCursorX;
    static int menuCursorY;
    static int shopSel;
    static int[] menuScroll;
    static int menuFocus;
    static int pendingText;
    static int fadeDir;
    static int[] heroEquip;
    static int[] heroSkill;
    static int[][] heroCooldown;
    static int[][] heroRange;
    static int[] portraitBuffer;
    static int portraitIdx;

    static void drawCategoryIcon(final Graphics graphics, final SceneNode sceneNode) {
        final int x = sceneNode.bounds[0];
        final int y = sceneNode.bounds[1];
        final int width = sceneNode.bounds[2];
        int textBase = 0;
        final int textOffset = sceneNode.params[1];
        // params[0] picks the text block and params[1] the entry within it. A category not listed
        // keeps base 0.
        switch (sceneNode.params[0]) {
            case 0: {
                textBase = 18;
                break;
            }
            case 1: {
                textBase = 1038;
                break;
            }
            case 2: {
                textBase = 1057;
                break;
            }
            case 3: {
                textBase = 1221;
                break;
            }
            case 4: {
                textBase = 371;
                break;
            }
            case 5: {
                textBase = 786;
                break;
            }
            case 6: {
                textBase = 950;
                break;
            }
        }
        // A negative offset means the node has no label, so nothing is drawn.
        if (textOffset >= 0) {
            setFullClip(graphics);
            // The label is centred on the node, e.g. x 10 and width 100 put it at 60.
            drawWrappedText(graphics, textBase + textOffset, x + (width >> 1), y + 2, 17, 16777215, 16777215, 11, 0);
        }
    }
    
    static void drawSmallIcon(final Graphics graphics, final SceneNode sceneNode) {
        final int x = sceneNode.bounds[0];
        final int y = sceneNode.bounds[1];
        final int width = sceneNode.bounds[2];
        int textBase = 0;
        final int textOffset = sceneNode.params[1];
        // Only categories 3 and 9 have a text block here. Any other category falls back to base 0.
        switch (sceneNode.params[0]) {
            case 3: {
                textBase = 1221;
                break;
            }
            case 9: {
                textBase = 18;
                break;
            }
        }
        if (textOffset >= 0) {
            drawLabel(graphics, textBase + textOffset, x + (width >> 1), y + 4, 17, 0, 0);
        }
    }
    
    static void updateSelection4(final SceneNode sceneNode) {
        // The last child is taken as the message box shown when a choice returns a message.
        final SceneNode messageBox = sceneNode.children[sceneNode.childCount - 1];
        int selection = 0;
        // selectedIndex is cleared every frame and set again only when menuFocus reports a
        // confirmation.
        sceneNode.selectedIndex = -1;
        boolean cancelled = false;
        menuCursorX = 79;
        menuCursorY = 80;
        // shopSel 0 reads keys through wasJustPressed, and 2 uses advanceCommand with
        // SceneNode.cancelPressed. Any other value leaves selection 0 and no cancel.
        switch (shopSel) {
            case 0: {
                selection = setSpriteParamsHelper(sceneNode.screenId, sceneNode.itemCount, wasJustPressed(16388), wasJustPressed(258), wasJustPressed(264224), true);
                cancelled = wasJustPressed(524288);
                break;
            }
            case 2: {
                advanceCommand(sceneNode);
                selection = menuScroll[sceneNode.screenId];
                cancelled = SceneNode.cancelPressed;
                break;
            }
        }
        // Exactly one child, the one at the selection, gets params[1] = 1, which drawDetailPanel
        // uses to highlight it.
        for (int i = 0; i < sceneNode.itemCount; ++i) {
            if (i == selection) {
                sceneNode.children[i].params[1] = 1;
            }
            else {
                sceneNode.children[i].params[1] = 0;
            }
        }
        if (menuFocus >= 0) {
            sceneNode.selectedIndex = menuFocus;
            if (sceneNode.params[0] == 0) {
                final byte choice = toggleChoice(heroEquip[menuFocus]);
                if (choice > 0) {
                    messageBox.show();
                    // Choices are numbered from 1, so choice 1 shows text 1991 and choice 3 shows
                    // 1993.
                    pendingText = 1991 + choice - 1;
                }
                else {
                    collectSelections();
                }
            }
            else {
                sceneNode.counter = -1;
                sceneNode.goBack();
            }
        }
        if (cancelled) {
            sceneNode.goBack();
            menuScroll[sceneNode.screenId] = 0;
            // The highlights are cleared so the list does not reopen with a stale marked row.
            for (int j = 0; j < sceneNode.itemCount; ++j) {
                sceneNode.children[j].params[1] = 0;
            }
            if (sceneNode.params[0] == 1) {
                sceneNode.counter = -1;
            }
        }
    }
    
    static void drawHeader(final Graphics graphics, final SceneNode sceneNode) {
        drawItemIcon(graphics, sceneNode.bounds[0] + 60, sceneNode.bounds[1] + 150);
    }
    
    static void drawDetailPanel(final Graphics graphics, final SceneNode sceneNode) {
        final int indexInParent = sceneNode.indexInParent;
        final int x = sceneNode.bounds[0];
        int y = sceneNode.bounds[1];
        final int width = sceneNode.bounds[2];
        final int height = sceneNode.bounds[3];
        final int heroIndex = sceneNode.params[0];
        final int highlighted = sceneNode.params[1];
        final Sprite hero = GameCanvas.actorSprites[heroIndex];
        // The highlight needs both the params[1] flag and the row matching menuScroll[2], the
        // scroll of screen 2.
        if (highlighted == 1 && indexInParent == GameCanvas.menuScroll[2]) {
            drawTileRegion(graphics, 16705994, x, y, width, height);
            drawEdgeMarkers(graphics, 63231, x, y, width, height);
        }
        drawIconByType(graphics, 16 + heroIndex, x + 3, y + 2, 2);
        drawSprite(graphics, 26, x + 55, y + 10);
        drawIconByType(graphics, 28, x + 121, y + 11, 1);
        int iconId;
        int i;
        // traits[13] only chooses between icons 50 and 51. Both branches draw the same stats.
        if (hero.traits[13] == 1) {
            iconId = 50;
            drawIconByType(graphics, iconId, x + 121 + 10 + 4, y + 11 + 10, 2);
            drawCityStat(graphics, hero, x + 3 + 2, y + 2 + 28);
            for (i = 0; i < 3; ++i) {
                drawIconByType(graphics, 26 + i, x + 33, y + 2, 2);
                drawStatBar(graphics, i, hero, x + 33 + 25, y + 2 + 4);
                // y is local, so each stat row sits 12 px below the one before it without moving
                // the node.
                y += 12;
            }
        }
        else {
            iconId = 51;
            drawIconByType(graphics, iconId, x + 121 + 10 + 4, y + 11 + 10, 2);
            drawCityStat(graphics, hero, x + 3 + 2, y + 2 + 28);
            for (i = 0; i < 3; ++i) {
                drawIconByType(graphics, 26 + i, x + 33, y + 2, 2);
                drawStatBar(graphics, i, hero, x + 33 + 25, y + 2 + 4);
                y += 12;
            }
        }
    }
    
    private static void drawSprite(final Graphics graphics, final int frame, final int x, final int y) {
        if (frame != -1) {
            GameCanvas.uiSprite.paintAt(graphics, frame, x, y);
        }
    }
    
    private static void drawStatBar(final Graphics graphics, final int barType, final Sprite hero, final int x, final int y) {
        int current = 0;
        int max = 0;
        for (int i = 0; i < 4; ++i) {
            loadCellState(i);
        }
        // barType 0 uses values 3/4, type 1 uses 5/6 and type 2 uses 1/2, as current and maximum.
        switch (barType) {
            case 0: {
                current = hero.heroValues[3];
                max = hero.heroValues[4];
                break;
            }
            case 1: {
                current = hero.heroValues[5];
                max = hero.heroValues[6];
                break;
            }
            case 2: {
                current = hero.heroValues[1];
                max = hero.heroValues[2];
                break;
            }
        }
        // The maximum must be non-zero. Integer division truncates, e.g. 37 of 120 gives 30
        // percent.
        final int percent = current * 100 / max;
        drawProgressBar(graphics, barType, x, y, 60, percent);
        drawSignedNumber(graphics, 41, false, current, x + 25, y - 3, 24);
        GameCanvas.uiSprite.paintAt(graphics, 30, x + 26, y - 3);
        drawSignedNumber(graphics, 41, false, max, x + 29, y - 3, 20);
    }
    
    private static void loadEntries(final int row, final int category, final int slot) {
        // The count is reset first so a negative row leaves the slot empty.
        GameCanvas.heroSkill[slot] = 0;
        int[][] table = null;
        // Category 5 reads tableH, 6 reads tableI, and every other category reads tableG.
        switch (category) {
            default: {
                table = GameCanvas.tableG;
                break;
            }
            case 5: {
                table = GameCanvas.tableH;
                break;
            }
            case 6: {
                table = GameCanvas.tableI;
                break;
            }
        }
        if (row >= 0) {
            // entries are stored as (id, value) pairs; id 8 marks an empty pair
            for (int i = 0; i <= 4; i += 2) {
                if (table[row][i] != 8) {
                    // The pair's value goes to heroCooldown and its id to heroRange, at the same
                    // position.
                    GameCanvas.heroCooldown[slot][GameCanvas.heroSkill[slot]] = table[row][i + 1];
                    GameCanvas.heroRange[slot][GameCanvas.heroSkill[slot]] = table[row][i];
                    GameCanvas.heroSkill[slot]++;
                }
            }
        }
    }
    
    static void drawCityPanel(final Graphics graphics, final SceneNode sceneNode) {
        final int x = sceneNode.bounds[0];
        int y = sceneNode.bounds[1];
        final int selectedSlot = sceneNode.params[0];
        final int heroIndex = sceneNode.params[1];
        int textBase = 0;
        final int textColor = 16777215;
        final int outlineColor = 16777215;
        final Sprite hero = GameCanvas.actorSprites[heroIndex];
        GameCanvas.uiSprite.paintIcon(graphics, x + 10, y + 20, 24);
        GameCanvas.uiSprite.paintIcon(graphics, x + 59, y + 20, 25);
        drawIconByType(graphics, 16 + heroIndex, x + 22, y + 4, 2);
        drawSprite(graphics, 26, x + 2, y + 40);
        drawCityStat(graphics, hero, x + 22 + 2, y + 30);
        drawStatBar(graphics, 0, hero, x + 8, y + 42);
        drawStatBar(graphics, 1, hero, x + 8, y + 52);
        // Rows 0 to 2 show the items in heroValues[14..16], looked up in tableG, tableH and
        // tableI.
        for (int i = 0; i < 3; ++i) {
            int color = 0;
            switch (i) {
                case 0: {
                    textBase = 36;
                    color = textColor;
                    // Column 11 holds a rank. A positive rank replaces the white text colour.
                    if (hero.heroValues[14 + i] >= 0 && GameCanvas.tableG[hero.heroValues[14 + i]][11] > 0) {
                        color = colorForRank(GameCanvas.tableG[hero.heroValues[14 + i]][11]);
                        break;
                    }
                    break;
                }
                case 1: {
                    textBase = 706;
                    color = textColor;
                    if (hero.heroValues[14 + i] >= 0 && GameCanvas.tableH[hero.heroValues[14 + i]][11] > 0) {
                        color = colorForRank(GameCanvas.tableH[hero.heroValues[14 + i]][11]);
                        break;
                    }
                    break;
                }
                case 2: {
                    textBase = 866;
                    color = textColor;
                    if (hero.heroValues[14 + i] >= 0 && GameCanvas.tableI[hero.heroValues[14 + i]][11] > 0) {
                        color = colorForRank(GameCanvas.tableI[hero.heroValues[14 + i]][11]);
                        break;
                    }
                    break;
                }
            }
            if (selectedSlot == i) {
                drawIconByType(graphics, 29, x + 75, y + 1, 2);
            }
            else {
                drawIconByType(graphics, 32, x + 75, y + 1, 2);
            }
            // A negative item index means the slot is empty, and placeholder text 1930 + i is
            // drawn instead.
            if (hero.heroValues[14 + i] >= 0) {
                drawLabel(graphics, textBase + hero.heroValues[14 + i], x + 112, y + 2, 17, color, color);
            }
            else {
                drawLabel(graphics, 1930 + i, x + 112, y + 2, 17, textColor, outlineColor);
            }
            y += 20;
        }
    }
    
    static void drawBorderPanel(final Graphics graphics, final SceneNode sceneNode) {
        final int x = sceneNode.bounds[0];
        final int y = sceneNode.bounds[1];
        final int width = sceneNode.bounds[2];
        final int height = sceneNode.bounds[3];
        final int heroIndex = sceneNode.params[0];
        final Sprite hero = GameCanvas.actorSprites[heroIndex];
        drawSeparatorLines(graphics, x + 10, y, x + width - 10, y);
        drawSeparatorLines(graphics, x + 10, y + height - 3, x + width - 10, y + height - 3);
        int iconX = x + 15;
        final int iconY = y + 3;
        for (int i = 0; i < 2; ++i) {
            drawSprite(graphics, 27, iconX, iconY);
            iconX += 65;
        }
        int statX = x + 17;
        // Two columns of three stats show heroValues[7..12]. For example, j 1 and k 2 reads index
        // 12 with icon 36.
        for (int j = 0; j < 2; ++j) {
            int statY = y + 5;
            for (int k = 0; k < 3; ++k) {
                drawIconByType(graphics, 31 + j * 3 + k, statX, statY, 1);
                drawSignedNumber(graphics, 65, false, hero.heroValues[7 + j * 3 + k], statX + 50, statY + 5, 24);
                statY += 15;
            }
            statX += 64;
        }
    }
    
    static void drawSelector(final Graphics graphics, final SceneNode sceneNode) {
        final int x = sceneNode.bounds[0];
        final int y = sceneNode.bounds[1];
        // The cursor follows the scroll of the first child's screen. Rows are 22 px apart, so row
        // 2 sits at y + 59.
        final int cursor = GameCanvas.menuScroll[sceneNode.children[0].screenId];
        GameCanvas.uiSprite.paintIcon(graphics, x + 15, y + 15 + cursor * 22, 25);
        for (int i = 0; i < 3; ++i) {
            drawLabel(graphics, 1960 + i, x + 30, y + 8 + i * 22, 20, 16777215, 0);
        }
    }
    
    private static void drawCityStat(final Graphics graphics, final Sprite hero, final int x, final int y) {
        GameCanvas.uiSprite.paintAt(graphics, 29, x, y);
        // heroValues[13] is stored from 0 and shown from 1. The level checks in updateCombat add
        // the same 1.
        drawSignedNumber(graphics, 41, false, hero.heroValues[13] + 1, x + 24, y, 24);
    }
    
    private static void drawProgressBar(final Graphics graphics, final int barType, final int x, final int y, final int width, final int percent) {
        // The fill leaves 6 px for the frame, e.g. width 60 at 50 percent gives 27 px.
        final int fill = (width - 6) * percent / 100;
        graphics.setColor(13029326);
        graphics.drawLine(x, y, x + width - 5, y);
        graphics.drawLine(x, y + 5, x + width, y + 5);
        graphics.drawLine(x, y + 1, x, y + 4);
        graphics.drawLine(x + width - 5, y, x + width, y + 5);
        graphics.setColor(GameListener.barLightColors[barType]);
        graphics.drawLine(x + 1, y + 1, x + width - 6, y + 1);
        graphics.drawLine(x + 1, y + 4, x + width - 2, y + 4);
        graphics.drawLine(x + 1, y + 2, x + 1, y + 3);
        graphics.drawLine(x + width - 5, y + 1, x + width - 2, y + 4);
        graphics.setColor(GameListener.barFillColors[barType]);
        // The fill line is clipped to the bar interior. The clip is then restored to the full
        // 240x320 screen before the shadow line.
        graphics.setClip(x, y, width - 4, 4);
        graphics.drawLine(x + 2, y + 2, x + 2 + fill, y + 2);
        graphics.setColor(GameListener.barShadowColors[barType]);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawLine(x + 2, y + 3, x + 2 + fill, y + 3);
    }
    
    private static void drawEntryList(final Graphics graphics, final int slot, final int x, final int y) {
        for (int i = 0; i < GameCanvas.heroSkill[slot]; ++i) {
            // Three entries fit per row at 70 px apart. Entries from index 3 on are drawn 20 px
            // lower.
            final int offsetX = i % 3 * 70;
            final int offsetY = (i / 3 == 0) ? 0 : 20;
            drawLabel(graphics, 1952 + GameCanvas.heroRange[slot][i], x + offsetX, y + offsetY, 17, 0, 0);
            drawSignedNumber(graphics, 41, true, GameCanvas.heroCooldown[slot][i], x + offsetX + GameListener.textOffsetX, y + offsetY + 5, 20);
        }
    }
    
    static void updateTrade(final SceneNode sceneNode) {
        final SceneNode listNode = sceneNode.children[0];
        final SceneNode confirmNode = sceneNode.children[1];
        final SceneNode messageNode = sceneNode.children[2];
        final SceneNode infoNode = sceneNode.children[3];
        menuCursorX = 79;
        menuCursorY = 80;
        // The child roles are fixed by position: 0 list, 1 confirm, 2 message, 3 info.
        confirmNode.params[0] = sceneNode.params[0];
        listNode.collectSelectionsSafe();
        sceneNode.params[1] = 1;
        infoNode.params[0] = 3;
        infoNode.params[1] = listNode.model.itemId;
        infoNode.visible = true;
        // List counter 4 or 5 closes the screen. -1 also restores the model saved in modelCopy
        // before leaving.
        if (listNode.counter == 4 || listNode.counter == 5) {
            infoNode.params[1] = listNode.model.itemId;
            sceneNode.goBack();
        }
        if (listNode.counter == -1) {
            listNode.model = listNode.modelCopy;
            infoNode.visible = false;
            sceneNode.goBack();
        }
        if (listNode.selectedIndex >= 0) {
            listNode.selectedIndex = -1;
            // A negative value in tableD column 12 blocks the item and shows text 1944 instead of
            // the confirm dialog.
            if (GameCanvas.tableD[listNode.model.itemId][12] < 0) {
                pendingText = 1944;
                messageNode.show();
            }
            else {
                confirmNode.show();
                listNode.selectedIndex = -1;
                listNode.visible = false;
                // The confirm dialog gets the item id in params[3], because the list is hidden
                // while it is open.
                confirmNode.params[3] = listNode.model.itemId;
            }
        }
    }
    
    static void drawMainMenu(final Graphics graphics, final SceneNode sceneNode) {
        final int x = sceneNode.bounds[0];
        final int y = sceneNode.bounds[1];
        final int width = sceneNode.bounds[2];
        final int selectedHero = sceneNode.params[0];
        final int focused = sceneNode.params[1];
        final int tabCount = sceneNode.params[2];
        int cursorRow = -1;
        final SceneNode list = sceneNode.children[0];
        // blink 0 or 1 draws markers at rest and 2 or 3 draws them 2 px lower, so they bob every
        // two frames.
        final int blink = (int)(GameCanvas.frameCounter % 4L);
        for (int i = 0; i < tabCount; ++i) {
            if (i == selectedHero) {
                drawIconByType(graphics, 31, x + 7 + i * 36, y + 3, 2);
            }
            else {
                drawIconByType(graphics, 34, x + 7 + i * 36, y + 3, 2);
            }
        }
        int offsetX = 0;
        // fadeDir is used as the number of party entries in heroEquip to draw.
        for (int j = 0; j < GameCanvas.fadeDir; ++j) {
            int hasNew = 0;
            drawIconByType(graphics, 20 + GameCanvas.heroEquip[j], x + 21 + offsetX, y + 18, 2);
            offsetX += 36;
            final Sprite hero = GameCanvas.actorSprites[GameCanvas.heroEquip[j]];
            // heroFlags entries are read from index 1. Entry 0 is never checked.
            for (int count = hero.heroFlags.count(), k = 1; k < count; ++k) {
                if (GameCanvas.tableD[hero.heroFlags.get(k)][12] >= 0 && hero.heroValues[13] + 1 >= GameCanvas.tableD[hero.heroFlags.get(k) + 1][19]) {
                    hasNew = 1;
                    if (j == selectedHero && GameCanvas.tableD[hero.heroFlags.get(k)][12] >= 0 && hero.heroValues[13] + 1 >= GameCanvas.tableD[hero.heroFlags.get(k)][19]) {
                        // The row is shifted up by the list's scroll. For example, screenSpan 5
                        // and phase 1 give span 4 and a shift of 5 % 4 = 1 row.
                        final int span = list.screenSpan - 1;
                        final int scrolled = list.phase + span;
                        graphics.setClip(0, 0, 240, 320);
                        final int markerY = y + 50 + (k - 1 - ((scrolled > span) ? (scrolled % span) : 0)) * 20 - 5;
                        // Markers are drawn only while their row lies in the visible band between
                        // 135 and 210.
                        if (markerY > 135 && markerY < 210) {
                            GameCanvas.uiSprite.paintIcon(graphics, x + 10 + GameListener.textOffsetX + 70, markerY + ((blink < 2) ? 0 : 2), 75);
                        }
                    }
                }
            }
            if (hasNew != 0) {
                GameCanvas.uiSprite.paintIcon(graphics, x + 7 + j * 36 + 21, y + 3 + ((blink < 2) ? 0 : 2), 75);
            }
        }
        for (int l = 0; l < 4; ++l) {
            drawFramedBar(graphics, x, y + 51 + l * 20, width);
        }
        drawSprite(graphics, 26, x + 5, y + 24);
        drawSprite(graphics, 26, x + 80, y + 24);
        drawLabel(graphics, 2041, x + 35, y + 23, 17, 16777215, 16777215);
        drawLabel(graphics, 2043, x + 110, y + 23, 17, 16777215, 16777215);
        if (focused == 1) {
            // The cursor row is relative to the first visible row. It stays -1 when the menu is
            // not focused, and is passed that way to drawFrames.
            cursorRow = menuScroll[sceneNode.screenId] - list.phase;
            GameCanvas.uiSprite.paintIcon(graphics, x + 10, y + 50 + cursorRow * 20, 25);
        }
        drawFrames(graphics, list.modelCopy, 1779, list.screenSpan, cursorRow, 3, x + 20, y + 60, 100, 20, 1);
    }
    
    static void updateMove(final SceneNode sceneNode) {
        final SceneNode panel = sceneNode.children[0];
        final SceneNode list = panel.children[0];
        boolean cancelled = false;
        int selection = 0;
        // List counter 4 or 5 reopens the panel and skips input for this frame.
        if (list.counter == 4 || list.counter == 5) {
            panel.show();
            return;
        }
        if (list.counter == -1) {
            menuCursorX = 79;
            menuCursorY = 80;
        }
        final int previous = menuScroll[sceneNode.screenId];
        switch (shopSel) {
            case 0: {
                selection = setSpriteParamsHelper(sceneNode.screenId, sceneNode.itemCount, wasJustPressed(4112), wasJustPressed(1032), wasJustPressed(264224), true);
                cancelled = wasJustPressed(524288);
                break;
            }
            case 2: {
                advanceCommand(sceneNode);
                selection = menuScroll[sceneNode.screenId];
                cancelled = SceneNode.cancelPressed;
                break;
            }
        }
        panel.params[0] = selection;
        panel.params[1] = 0;
        // A change of tab only reloads the list. Confirm and cancel act only on a frame where the
        // selection did not move.
        if (previous != selection) {
            list.model = GameCanvas.actorSprites[GameCanvas.heroEquip[selection]].heroFlags.model;
            list.modelCopy = list.model;
            // A hero with no flag model gives an empty list.
            if (list.model != null) {
                list.itemCount = list.model.count();
            }
            else {
                list.itemCount = 0;
            }
        }
        else if (menuFocus >= 0) {
            // Confirming an empty list is ignored, so the panel never opens on nothing.
            if (list.itemCount <= 0) {
                return;
            }
            panel.show();
            menuScroll[list.screenId] = 0;
            list.phase = 0;
        }
        else if (cancelled) {
            menuScroll[sceneNode.screenId] = 0;
            panel.params[0] = -1;
            sceneNode.goBack();
        }
    }
    
    static void updateCombat(final SceneNode sceneNode) {
        final SceneNode listPanel = sceneNode.children[0];
        final SceneNode infoNode = sceneNode.children[1];
        final SceneNode heroPicker = sceneNode.children[2];
        final SceneNode messageNode = sceneNode.children[3];
        final SceneNode list = listPanel.children[0];
        final SceneNode pickerMessage = heroPicker.children[heroPicker.childCount - 1];
        boolean cancelled = false;
        int selection = 0;
        menuCursorX = 79;
        menuCursorY = 80;
        // The checks below run in order, and each ends the frame, so only one outcome applies per
        // update.
        if (list.counter == 4 || list.counter == 5) {
            listPanel.show();
            infoNode.params[1] = list.model.itemId;
            return;
        }
        // In tab 0, an item with tableC column 4 set to 1 is refused with text 2014 instead of
        // opening the hero picker.
        if (list.selectedIndex >= 0 && menuScroll[sceneNode.screenId] == 0 && GameCanvas.tableC[list.model.itemId][4] == 1) {
            list.selectedIndex = -1;
            pendingText = 2014;
            messageNode.show();
            infoNode.visible = true;
            list.counter = 4;
            return;
        }
        if (list.selectedIndex >= 0 && menuScroll[sceneNode.screenId] != 2) {
            heroPicker.show();
            // The item id is kept in params[0] because the list's model can change while the
            // picker is open.
            sceneNode.params[0] = list.model.itemId;
            heroPicker.params[0] = 1;
            list.selectedIndex = -1;
            listPanel.visible = false;
            infoNode.visible = false;
            return;
        }
        if (list.selectedIndex >= 0 && menuScroll[sceneNode.screenId] == 2) {
            list.selectedIndex = -1;
            pendingText = 2014;
            messageNode.show();
            infoNode.visible = true;
            list.counter = 4;
            return;
        }
        // Picker counter -1 means the picker closed. It is reset to 0 so the result is handled
        // once.
        if (heroPicker.counter == -1) {
            // Only the first 21 of the 40 buffer entries are cleared before effects are written.
            for (int i = 0; i < 21; ++i) {
                GameCanvas.portraitBuffer[i] = 0;
            }
            heroPicker.counter = 0;
            if (heroPicker.selectedIndex >= 0) {
                final Sprite hero = GameCanvas.actorSprites[GameCanvas.heroEquip[heroPicker.selectedIndex]];
                switch (menuScroll[sceneNode.screenId]) {
                    case 0: {
                        updateEffectFlags(sceneNode.params[0], hero);
                        if (countActiveEffects() > 0) {
                            applyEffects(hero, 100, GameCanvas.portraitBuffer);
                            // One unit is used up per hero. The picker stays open while the stack
                            // still has units.
                            adjustItem(list.model.itemId, 1, -1);
                            if (list.model.amount > 0) {
                                heroPicker.show();
                                return;
                            }
                            clearEffects();
                            break;
                        }
                        heroPicker.show();
                        pickerMessage.show();
                        // Portrait index 2, 3 and 4 pick the message text. Any other value shows
                        // the message box with pendingText unchanged.
                        switch (GameCanvas.portraitIdx) {
                            case 2: {
                                pendingText = 1994;
                                return;
                            }
                            case 3: {
                                pendingText = 1996;
                                return;
                            }
                            case 4: {
                                pendingText = 1995;
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    case 1: {
                        // tableF columns per item: 0 is the item given, 1 is a mask of allowed
                        // heroes, 2 is the required level.
                        final int itemId = GameCanvas.tableF[list.model.itemId][0];
                        final int allowedMask = GameCanvas.tableF[list.model.itemId][1];
                        final int requiredLevel = GameCanvas.tableF[list.model.itemId][2];
                        if (hero.hasItem(itemId)) {
                            heroPicker.show();
                            pickerMessage.show();
                            pendingText = 2014;
                            return;
                        }
                        // Bit n of the mask allows hero n, e.g. mask 5 allows heroes 0 and 2.
                        if ((allowedMask & 1 << GameCanvas.heroEquip[heroPicker.selectedIndex]) == 0x0) {
                            heroPicker.show();
                            pendingText = 1919;
                            pickerMessage.show();
                            return;
                        }
                        if (hero.heroValues[13] + 1 < requiredLevel) {
                            heroPicker.show();
                            pickerMessage.show();
                            pendingText = 1938;
                            return;
                        }
                        hero.addItem(itemId, 1);
                        adjustItem(list.model.itemId, 0, -1);
                        if (list.model.amount > 0) {
                            heroPicker.show();
                            pickerMessage.show();
                            pendingText = 2000;
                            return;
                        }
                        break;
                    }
                    default: {
                        return;
                    }
                }
                // The stack is used up, so the row is dropped and the list is rebuilt from the
                // tab's pool entry.
                heroPicker.visible = false;
                infoNode.visible = true;
                list.itemCount--;
                listPanel.show();
                setSelection(listPanel, list, menuScroll[sceneNode.screenId]);
                return;
            }
            listPanel.show();
            heroPicker.visible = false;
            infoNode.visible = true;
            return;
        }
        else {
            final int previous = menuScroll[sceneNode.screenId];
            switch (shopSel) {
                case 0: {
                    selection = setSpriteParamsHelper(sceneNode.screenId, sceneNode.itemCount, wasJustPressed(4112), wasJustPressed(1032), wasJustPressed(264224), true);
                    cancelled = wasJustPressed(524288);
                    break;
                }
                case 2: {
                    advanceCommand(sceneNode);
                    selection = menuScroll[sceneNode.screenId];
                    cancelled = SceneNode.cancelPressed;
                    break;
                }
            }
            listPanel.params[0] = selection;
            listPanel.params[1] = 0;
            infoNode.visible = false;
            if (previous != selection) {
                // The tab index is used directly as the actorPool index.
                assignCellNode(GameCanvas.actorPool[selection + 0], list);
                if (list.model != null) {
                    list.itemCount = list.model.count();
                }
                else {
                    list.itemCount = 0;
                }
            }
            else if (menuFocus >= 0) {
                if (list.itemCount <= 0) {
                    return;
                }
                listPanel.show();
                menuScroll[list.screenId] = 0;
                list.phase = 0;
                list.model = GameCanvas.actorPool[0 + selection].model;
                list.modelCopy = list.model;
                infoNode.visible = true;
                infoNode.params[0] = 0 + selection;
                infoNode.params[1] = list.model.itemId;
            }
            else if (cancelled) {
                menuScroll[sceneNode.screenId] = 0;
                // Cancel leaves the list panel showing pool 0, so the screen reopens on the first
                // tab.
                assignCellNode(GameCanvas.actorPool[0], listPanel);
                listPanel.params[0] = -1;
                sceneNode.goBack();
            }
            return;
        }
    }
    
    private static void setSelection(final SceneNode owner, final SceneNode list, final int index) {
        // A negative index clears the list instead of reading actorPool.
        if (index >= 0) {
            list.model = GameCanvas.actorPool[index].model;
        }
        else {
            list.model = null;
        }
        list.modelCopy = list.model;
        list.phase = 0;
        menuScroll[owner.screenId] = 0;
    }
    
    static void updateIdle(final SceneNode sceneNode) {
        final SceneNode child = sceneNode.children[0];
        child.collectSelectionsSafe();
        sceneNode.params[1] = 1;
        // Any closing state of the child (-1, 4, 5) or a confirmed row returns from this screen.
        if (child.counter == -1 || child.counter == 4 || child.counter == 5 || child.selectedIndex >= 0) {
            sceneNode.goBack();
        }
    }
    
    static {
        GameCanvas.menuMain = null;
        GameCanvas.menuSub = null;
        GameCanvas.menuExtra = null;
        GameCanvas.actorPool = new Effect[12];
        GameCanvas.heroValues = new int[16];
        GameCanvas.heroMaxValues = new int[16];
        GameCanvas.tileImages = null;
        GameCanvas.frameCounter = 0L;
        GameCanvas.uiSprite = null;
        GameCanvas.actorSprites = null;
        GameCanvas.menuCursorX = -1;
        GameCanvas.menuCursorY = -1;
        GameCanvas.shopSel = 0;
        // There is one scroll position per screenId, so screen ids must stay below 32.
        GameCanvas.menuScroll = new int[32];
        GameCanvas.menuFocus = -1;
        GameCanvas.fadeDir = 0;
        GameCanvas.heroEquip = new int[4];
        // There are two entry slots, each holding at most 10 id/value pairs.
        GameCanvas.heroSkill = new int[2];
        GameCanvas.heroCooldown = new int[2][10];
        GameCanvas.heroRange = new int[2][10];
        GameCanvas.portraitBuffer = new int[40];
        GameCanvas.portraitIdx = 0;
    }
}
