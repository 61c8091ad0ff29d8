/*
 * Keeps a tree of on-screen panels taken from a fixed pool of 32 nodes, each tagged with a kind
 * number that picks its builder, its per-frame handler and its drawer in GameCanvas. configure or
 * setKind builds a node's subtree by taking nodes from the pool with obtain, and release hands a
 * whole subtree back. update walks down the chain of activeChild links, so only the deepest active
 * node handles input; show and goBack move that chain by writing the parent's activeChild. paint
 * draws a node's tiled frame and kind content, then its visible children in insertion order.
 * initPool and setTiles must run before any node is obtained or painted, and the static request
 * flags are shared by every node.
 */
import javax.microedition.lcdui.Graphics;

public final class SceneNode implements GameListener
{
    /**
     * The constructor fixes this at nine slots, and addChild fills them in order without growing
     * the array, so a node holds at most nine children.
     */
    SceneNode[] children;
    int childCount;
    /**
     * Set to -1 by show and by setKind.
     */
    int selectedIndex;
    /**
     * Index into GameCanvas.cursorPositions for this node's cursor. setKind zeroes that entry, and
     * reset leaves screenId as it is, so a pooled node keeps its last screenId until a builder or
     * caller sets a new one.
     */
    int screenId;
    /**
     * Holds x, y, width and height, or null. drawBorder draws nothing while it is null or has a
     * width or height that is not positive.
     */
    int[] bounds;
    SceneNode parent;
    boolean visible;
    int textId;
    /**
     * Grows 8 slots at a time in addParam and stays null until ensureParams runs. Builders also
     * write params[0] and params[1] directly, which leaves paramCount unchanged.
     */
    int[] params;
    int paramCount;
    /**
     * Holds the three masks passed to setNavKeys, in argument order. It is null until that call
     * and becomes null again after reset.
     */
    int[] navKeys;
    boolean wrapCursor;
    /**
     * Tile indices for the corner, horizontal edge and vertical edge, then a fill color.
     * drawBorder skips any part whose value is negative.
     */
    int[] frameIds;
    int kind;
    /**
     * First visible row of a scrolling list. setKind and buildScrollList set it back to 0.
     */
    int topRow;
    int resultCode;
    int maxIndex;
    int visibleRows;
    /**
     * Index of the child that receives update calls, or -1 when this node runs its own kind
     * handler. show and goBack switch it on the parent.
     */
    int activeChild;
    int slot;
    boolean ownsDialog;
    /**
     * First entry of the list this node shows. Builders take it from the next field of a list head
     * or of a hero's skill list.
     */
    Effect model;
    Effect topEntry;
    /**
     * The slot this node occupies in parent.children. addChild sets it, and show uses it to make
     * this node the parent's active child.
     */
    int indexInParent;
    /**
     * Free nodes sit at indices 0 through poolTop. Entries above poolTop are in use and are still
     * referenced here.
     */
    private static SceneNode[] pool;
    /**
     * Index of the topmost free node: 31 when all nodes are free, and -1 once every node is taken.
     */
    static int poolTop;
    static boolean cancelled;
    /**
     * Selects what applyAction does with actionValue. The start value -1, like any value outside 0
     * to 5, makes applyAction do nothing.
     */
    static int actionKind = -1;
    static int actionValue = -1;
    static boolean confirmRequested;
    static boolean backRequested;
    /**
     * Running total that applyAction adds actionValue to when actionKind is 0.
     */
    static int accumulator;
    /**
     * Shared sprite sheet that every node's frame is drawn from. setTiles must run before
     * drawBorder or buildShop uses it.
     */
    static Sprite tiles;
    /**
     * Set to 20 by show, by kind 8 in setKind and by buildFade.
     */
    int animSteps;
    static boolean redrawPending;

    /**
     * Only initPool creates nodes, so every node comes from the pool. A fresh node has null
     * bounds, params and navKeys, and a released node has the same after reset.
     */
    private SceneNode()
    {
        model = null;
        topEntry = null;
        childCount = 0;
        children = new SceneNode[9];
        frameIds = new int[4];
        kind = 0;
        resultCode = 0;
        ownsDialog = false;
        indexInParent = 0;
    }

    static void initPool()
    {
        // The first call creates all 32 nodes; later calls do nothing, so the pool is never
        // refilled or resized.
        if (pool == null)
        {
            pool = new SceneNode[32];
            poolTop = 31;
            for (int i = 0; i < 32; i++)
            {
                pool[i] = new SceneNode();
            }
        }
    }

    // Takes the topmost free node from the pool.
    static SceneNode obtain()
    {
        // Hands out the node at poolTop, so the node released most recently is the next one
        // obtained. initPool must have run first.
        SceneNode n = pool[poolTop];
        poolTop--;
        return n;
    }

    // Releases this node and its children back to the pool.
    final void release()
    {
        // Children go back first, depth first, so a subtree of n nodes raises poolTop by n. For
        // example, a node with two leaf children raises poolTop from 28 to 31.
        for (int i = 0; i < childCount; i++)
        {
            children[i].release();
            children[i] = null;
        }
        // reset also zeroes childCount, so the cleared slots are not visited again. The node's
        // kind and frames carry over into its next use.
        reset();
        poolTop++;
        pool[poolTop] = this;
    }

    private void ensureParams()
    {
        if (params == null)
        {
            params = new int[8];
        }
    }

    private void addParam(int val)
    {
        // When the array is full it grows by 8 and the old values are copied, so the ninth value
        // turns a length-8 array into length 16. params must already exist, so callers first run
        // ensureParams or a kind whose builder does.
        if (paramCount >= params.length)
        {
            int[] newArr = new int[params.length + 8];
            System.arraycopy(params, 0, newArr, 0, params.length);
            params = newArr;
        }
        params[paramCount] = val;
        paramCount++;
    }

    /**
     * Nodes whose kind sets no frame in setKind keep the frames from their last use, because reset
     * does not touch frameIds.
     */
    final void setFrames(int cornerTile, int hEdgeTile, int vEdgeTile, int fillColor)
    {
        frameIds[0] = cornerTile;
        frameIds[1] = hEdgeTile;
        frameIds[2] = vEdgeTile;
        frameIds[3] = fillColor;
    }

    static void setTiles(Sprite spr)
    {
        tiles = spr;
    }

    final void update()
    {
        if (redrawPending)
        {
            redrawPending = false;
        }
        // Input is routed down the chain of activeChild links, so on each call only the deepest
        // node whose activeChild is -1 runs its kind handler, and its ancestors run none.
        if (activeChild < 0)
        {
            switch (kind)
            {
            default:
                break;

            case 1:
                GameCanvas.updateScrollList(this);
                break;

            case 2:
                GameCanvas.updateChoiceButtons(this);
                break;

            case 3:
                GameCanvas.updateQuantityPicker(this);
                break;

            case 4:
                GameCanvas.updateSoundOption(this);
                break;

            case 5:
                GameCanvas.updateMenuPanel(this);
                break;

            case 6:
                GameCanvas.updateSpecial(this);
                break;

            case 7:
                GameCanvas.checkExitState();
                break;

            case 8:
                GameCanvas.updateWaitTimer(this);
                break;

            case 40:
                GameCanvas.handleTargetInput(this);
                break;

            case 42:
                GameCanvas.updateTitleMenu(this);
                break;

            case 43:
                GameCanvas.updateShop(this);
                break;

            // These display kinds share one input check in GameCanvas, although their paint cases
            // differ.
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 50:
            case 53:
            case 54:
                GameCanvas.checkUnitInput(this);
                break;

            case 44:
                GameCanvas.updateDialog(GameCanvas.modeKey);
                // Kind 44 returns control to its parent once its embedded dialog has finished.
                if (GameCanvas.dialogResult != 0)
                {
                    goBack();
                }
                break;

            case 45:
                GameCanvas.openMoreGames();
                break;

            case 46:
                GameCanvas.updateStoreList(this);
                break;

            case 47:
                GameCanvas.handleMenuKeys(this);
                break;

            case 48:
                GameCanvas.updateSkillUpgrade(this);
                break;

            case 49:
                GameCanvas.decrementCounter(this);
                break;

            // These kinds take no input of their own.
            case 15:
            case 18:
            case 19:
            case 20:
            case 51:
            case 52:
                break;

            case 16:
            case 17:
                GameCanvas.updateSaveSlots(this);
                break;

            case 21:
                GameCanvas.relayChildState(this);
                break;

            case 22:
                GameCanvas.updateIdle(this);
                break;

            case 23:
                GameCanvas.updateSkillList(this);
                break;

            case 24:
                GameCanvas.updateWaitForChild(this);
                break;

            case 25:
                GameCanvas.updateConfirm(this);
                break;

            case 26:
                GameCanvas.updatePartyMenu(this);
                break;

            case 27:
                GameCanvas.updateEquipMenu(this);
                break;

            case 28:
                GameCanvas.updateItemMenu(this);
                break;

            case 29:
                GameCanvas.updateSkillMenu(this);
                break;

            case 30:
                GameCanvas.updateForgeMenu(this);
                break;

            case 31:
                GameCanvas.updateSystemMenu(this);
                break;

            case 32:
                GameCanvas.updateBattleSkillMenu(this);
                break;

            case 33:
                GameCanvas.updateBattleItemMenu(this);
                break;

            case 34:
                GameCanvas.updateQuestLog(this);
                break;

            case 37:
                GameCanvas.updateBuyList(this);
                break;

            case 38:
                GameCanvas.updateSellList(this);
                break;

            case 39:
                GameCanvas.updateHomeMenu(this);
                break;

            case 41:
                GameCanvas.updateCommandRing(this);
                break;

            case 55:
                GameCanvas.handleMenuBack(this);
                break;
            }
            // When a handler sets cancelled, any confirm or back request raised in the same update
            // is dropped.
            if (cancelled)
            {
                cancelled = false;
                confirmRequested = false;
                backRequested = false;
            }
        }
        else
        {
            // The child's own update may pass control further down again.
            children[activeChild].update();
        }
    }

    final void goBack()
    {
        // Returns input to the parent. A root node instead closes the dialog, and only when ownsDialog
        // is set; setKind clears ownsDialog.
        if (null != parent)
        {
            parent.activeChild = -1;
        }
        else if (ownsDialog)
        {
            GameCanvas.releaseDialog();
        }
    }

    final void hide()
    {
        // Gives input back to the parent first, then stops this node from being painted. The node
        // and its children stay attached.
        goBack();
        visible = false;
    }

    final void show()
    {
        if (null != parent)
        {
            // Makes this node the one that receives the parent's update calls. Resetting its own
            // activeChild below makes it run its own handler rather than a child's.
            parent.activeChild = indexInParent;
        }
        activeChild = -1;
        visible = true;
        // Clears the selection and result so the handler starts fresh, and restarts animSteps at
        // 20.
        selectedIndex = -1;
        resultCode = 0;
        animSteps = 20;
    }

    final void paint(Graphics g)
    {
        if (visible)
        {
            // drawBorder sets the clip to this node's bounds and leaves it set, so the kind drawer
            // below paints within that rectangle unless it changes the clip. With null bounds the
            // previous clip stays in effect.
            drawBorder(g);
            switch (kind)
            {
            case 2:
                GameCanvas.drawChoiceButtons(g, this);
                break;

            case 3:
                GameCanvas.drawStatsPanel(g, this);
                break;

            case 4:
                GameCanvas.drawMenuPanel(g, this);
                break;

            case 5:
                GameCanvas.drawSidePanel(g, this);
                break;

            case 6:
                GameCanvas.drawInfoPanel(g, this);
                break;

            case 7:
                GameCanvas.drawBackground(g);
                break;

            // Kinds 8 and 49 share paintTitle, which takes no node.
            case 8:
            case 49:
                GameCanvas.paintTitle(g);
                break;

            case 9:
                GameCanvas.drawTypeInfo(g, this);
                break;

            case 10:
                GameCanvas.drawHeaderInfo(g, this);
                break;

            case 11:
                GameCanvas.drawStatTable(g, this);
                break;

            case 12:
                GameCanvas.drawTwoLabels(g, this);
                break;

            case 13:
                GameCanvas.drawDualText(g, this);
                break;

            case 14:
                GameCanvas.drawSkillLearnedNotice(g, this);
                break;

            case 53:
                GameCanvas.drawCountRow(g, this);
                break;

            case 15:
                GameCanvas.drawSaveSlot(g, this);
                break;

            case 16:
            case 17:
                GameCanvas.drawSelectionBox(g, this);
                break;

            case 18:
                GameCanvas.drawDetailPanel(g, this);
                break;

            case 19:
                GameCanvas.drawEquipmentPanel(g, this);
                break;

            case 54:
                GameCanvas.drawLevelCapNotice(g, this);
                break;

            case 20:
                GameCanvas.drawHeroStatsPanel(g, this);
                break;

            case 21:
                GameCanvas.drawSelector(g, this);
                break;

            case 22:
                GameCanvas.drawTabbedMenu(g, this);
                break;

            case 23:
                GameCanvas.drawSkillMenu(g, this);
                break;

            case 24:
                GameCanvas.drawTabPanel(g, this);
                break;

            case 25:
                GameCanvas.drawLevelInfo(g, this);
                break;

            case 26:
                GameCanvas.drawGoldPanel(g, this);
                break;

            case 50:
                GameCanvas.drawSkillUpgradeNotice(g, this);
                break;

            case 31:
                GameCanvas.drawRowList(g, this);
                break;

            case 32:
                GameCanvas.drawBattleSkillList(g, this);
                break;

            case 33:
                GameCanvas.drawBattleItemList(g, this);
                break;

            case 34:
                GameCanvas.drawQuestLog(g, this);
                break;

            case 35:
                GameCanvas.drawCategoryText(g, this);
                break;

            case 36:
                GameCanvas.drawCategoryLabel(g, this);
                break;

            case 37:
                GameCanvas.drawListEntries(g, this);
                break;

            case 38:
                GameCanvas.drawItemList(g, this);
                break;

            case 46:
                GameCanvas.drawStoreList(g, this);
                break;

            case 39:
                GameCanvas.drawStatusPanel(g, this);
                break;

            case 41:
                GameCanvas.drawCommandMenu(g, this);
                break;

            case 42:
                GameCanvas.drawTitleMenu(g, this);
                break;

            case 43:
                GameCanvas.drawSlotRow(g, this);
                break;

            case 47:
                GameCanvas.drawStatusMenu(g, this);
                break;

            case 48:
                GameCanvas.drawUpgradeInfo(g, this);
                break;

            case 55:
                GameCanvas.drawSendResult(g, this);
                break;

            case 44:
                GameCanvas.paintDialog(g, GameCanvas.modeKey);
                break;

            case 45:
            case 51:
            case 52:
            default:
                break;
            }
        }
        // Children are painted after the parent, so they appear on top, in insertion order. This
        // loop runs even when this node is hidden, so a visible child of a hidden node still
        // appears.
        for (int i = 0; i < childCount; i++)
        {
            if (children[i].visible)
            {
                children[i].paint(g);
            }
        }
    }

    final void addChild(SceneNode child)
    {
        // The child is not detached from any earlier parent. indexInParent becomes the slot used
        // here, which show relies on.
        child.parent = this;
        children[childCount] = child;
        children[childCount].indexInParent = childCount;
        childCount++;
    }

    final void clearChildren()
    {
        // Unlike reset, this returns each child subtree to the pool before dropping the count.
        for (int i = 0; i < childCount; i++)
        {
            children[i].release();
            children[i] = null;
        }
        childCount = 0;
    }

    /**
     * Clears params, bounds, nav keys, models, parent and childCount (without releasing the
     * children). kind, visible, screenId, frameIds, maxIndex and textId are kept.
     */
    final void reset()
    {
        paramCount = 0;
        childCount = 0;
        navKeys = null;
        parent = null;
        model = null;
        topEntry = null;
        bounds = null;
        params = null;
    }

    private void setNavKeys(int nextKeys, int prevKeys, int selectKeys, boolean wrap)
    {
        // The array is reused after the first call, so later calls only change the values.
        if (navKeys == null)
        {
            navKeys = new int[3];
        }
        navKeys[0] = nextKeys;
        navKeys[1] = prevKeys;
        navKeys[2] = selectKeys;
        wrapCursor = wrap;
    }

    private void setBounds(int x, int y, int w, int h)
    {
        // Reused once allocated; reset sets it back to null.
        if (bounds == null)
        {
            bounds = new int[4];
        }
        bounds[0] = x;
        bounds[1] = y;
        bounds[2] = w;
        bounds[3] = h;
    }

    // Fills the bounds and draws the tiled frame: edges first, then corners.
    private void drawBorder(Graphics g)
    {
        // A frame needs bounds with positive width and height. Otherwise nothing is drawn and the
        // clip is left untouched.
        if (bounds == null || bounds[2] <= 0 || bounds[3] <= 0)
        {
            return;
        }
        int cornerTile = frameIds[0];
        int hEdgeTile = frameIds[1];
        int vEdgeTile = frameIds[2];
        int fillColor = frameIds[3];
        int cornerW = 0;
        int cornerH = 0;
        int hEdgeH = 0;
        int vEdgeW = 0;
        // A negative tile index leaves the matching size at 0, so the fill and the edges are not
        // inset for a missing part.
        if (cornerTile >= 0)
        {
            cornerW = tiles.getWidth(cornerTile);
            cornerH = tiles.getHeight(cornerTile);
        }
        if (hEdgeTile >= 0)
        {
            hEdgeH = tiles.getHeight(hEdgeTile);
        }
        if (vEdgeTile >= 0)
        {
            vEdgeW = tiles.getWidth(vEdgeTile);
        }
        // The fill is inset by the vertical edge width on both sides and by the horizontal edge
        // height at top and bottom. With bounds 40,130,160,60, vEdgeW 8 and hEdgeH 8, it covers 48,138 at
        // 144 by 44.
        int fx = bounds[0] + vEdgeW;
        int fy = bounds[1] + hEdgeH;
        int fw = bounds[2] - (vEdgeW << 1);
        int fh = bounds[3] - (hEdgeH << 1);
        g.setClip(bounds[0], bounds[1], bounds[2], bounds[3]);
        // fillColor is passed to setColor as an RGB value; a negative value skips the fill.
        if (fillColor >= 0)
        {
            g.setColor(fillColor);
            g.fillRect(fx, fy, fw, fh);
        }
        int step = 0;
        if (hEdgeTile >= 0)
        {
            int px = bounds[0] + cornerW;
            int py = bounds[1];
            step = tiles.getWidth(hEdgeTile);
            // Steps one tile width at a time while a whole tile still fits, then places one last
            // tile flush with the right edge. That tile overlaps the previous one instead of
            // leaving a gap. With x 40, w 160, cornerW 8 and step 16, tiles start at 48, 64 and on up
            // to 176, and the last one sits at 184.
            for (; px < bounds[0] + bounds[2] - step; px += step)
            {
                tiles.drawFrame(g, hEdgeTile, px, py, 0);
                // The bottom row sits at fy + fh, which equals bounds[1] + bounds[3] - hEdgeH. It
                // passes 1 as the last drawFrame argument where the top row passes 0.
                tiles.drawFrame(g, hEdgeTile, px, fy + fh, 1);
            }
            tiles.drawFrame(g, hEdgeTile, bounds[2] + bounds[0] - step, py, 0);
            tiles.drawFrame(g, hEdgeTile, bounds[2] + bounds[0] - step, fy + fh, 1);
        }
        if (vEdgeTile >= 0)
        {
            int px = bounds[0];
            int py = bounds[1] + cornerH;
            step = tiles.getHeight(vEdgeTile);
            // Uses the same stepping as the horizontal edges, down the left and right sides. With
            // y 130, h 60, cornerH 8 and step 16, tiles start at 138, 154 and 170, and the last
            // one sits at 174.
            for (; py < bounds[1] + bounds[3] - step; py += step)
            {
                tiles.drawFrame(g, vEdgeTile, px, py, 0);
                tiles.drawFrame(g, vEdgeTile, fx + fw, py, 2);
            }
            tiles.drawFrame(g, vEdgeTile, px, bounds[1] + bounds[3] - step, 0);
            tiles.drawFrame(g, vEdgeTile, fx + fw, bounds[1] + bounds[3] - step, 2);
        }
        // Corners are drawn last, so they cover the ends of the edge runs. Top-left passes 0,
        // top-right passes 2 as the right edge does, bottom-left passes 1 as the bottom edge does,
        // and bottom-right passes 3.
        if (cornerTile >= 0)
        {
            tiles.drawFrame(g, cornerTile, bounds[0], bounds[1], 0);
            tiles.drawFrame(g, cornerTile, bounds[0] + bounds[2] - cornerW, bounds[1], 2);
            tiles.drawFrame(g, cornerTile, bounds[0], bounds[1] + bounds[3] - cornerH, 1);
            tiles.drawFrame(g, cornerTile, bounds[0] + bounds[2] - cornerW, bounds[1] + bounds[3] - cornerH, 3);
        }
    }

    final void applyAction()
    {
        // Reads the shared actionKind and actionValue, so whatever values were set last apply to
        // whichever node calls this. For example, kind 0 with value 5 turns an accumulator of 10
        // into 15. Cases 1 and 4 write only when screenId is not negative.
        switch (actionKind)
        {
        case 1:
            if (screenId >= 0)
            {
                GameCanvas.cursorPositions[screenId] = actionValue;
            }
            break;
        case 2:
            confirmRequested = true;
            break;
        case 3:
            backRequested = true;
            break;
        case 4:
            if (screenId >= 0)
            {
                GameCanvas.cursorPositions[screenId] = 0;
            }
            break;
        case 5:
            GameCanvas.menuState = actionValue;
            break;
        case 0:
            accumulator += actionValue;
            break;
        }
    }

    final void setKind(int k)
    {
        // Every kind starts with no active child, no selection, row 0, maxIndex 0 and no dialog
        // ownership. The builders below may then raise maxIndex or set screenId.
        kind = k;
        maxIndex = 0;
        resultCode = 0;
        activeChild = -1;
        selectedIndex = -1;
        ownsDialog = false;
        topRow = 0;
        // Builders may obtain and attach children, and each child runs its own setKind through
        // configure, so a single call can build a whole subtree out of the pool.
        switch (kind)
        {
        default:
            break;

        case 18:
            buildNone();
            break;

        case 1:
            buildScrollList();
            break;

        case 8:
            animSteps = 20;
            setFrames(3, 4, 5, 16705994);
            break;

        case 24:
            buildPreview();
            break;

        case 17:
            buildSelector();
            setFrames(-1, -1, -1, 0xb7a892);
            break;

        case 20:
            buildSlot();
            break;

        case 16:
            buildSelector();
            setFrames(0, 1, 2, 0xb7a892);
            break;

        case 21:
            buildOptionPopup();
            break;

        case 25:
            buildEmpty();
            break;

        case 26:
            buildPartyTab();
            break;

        case 49:
            buildFade();
            break;

        case 2:
            buildConfirmBox();
            break;

        case 31:
            buildSystemTab();
            break;

        case 30:
            buildForgeTab();
            break;

        case 9:
            setFrames(3, 4, 5, 16705994);
            break;

        case 50:
            setFrames(3, 4, 5, 16705994);
            break;

        case 23:
            buildBattle();
            break;

        case 13:
            setFrames(3, 4, 5, 16705994);
            break;

        case 10:
            setFrames(3, 4, 5, 16705994);
            break;

        case 11:
            setFrames(3, 4, 5, 16705994);
            break;

        case 12:
            setFrames(3, 4, 5, 16705994);
            break;

        case 5:
            screenId = 29;
            break;

        case 6:
            screenId = 30;
            break;

        case 4:
            screenId = 28;
            maxIndex = 2;
            break;

        case 3:
            buildQuantityPicker();
            break;

        case 19:
            buildStub();
            break;

        case 15:
            setFrames(-1, -1, -1, -1);
            break;

        case 22:
            buildIntroAlt();
            break;

        case 29:
            buildSkillsTab();
            break;

        case 28:
            buildItemsTab();
            break;

        case 27:
            buildEquipmentTab();
            break;

        case 32:
            buildBattleSkills();
            break;

        case 33:
            buildBattleItems();
            break;

        case 34:
            buildQuestLog();
            break;

        case 41:
            buildCommandRing();
            break;

        case 42:
            buildMainMenu();
            break;

        case 36:
            buildSplashBlank();
            break;

        case 37:
            buildBuyList();
            break;

        case 38:
            buildSellList();
            break;

        case 39:
            buildHome();
            break;

        case 35:
            buildBlank();
            break;

        case 48:
            buildSkillUpgrade();
            break;

        case 45:
            buildMoreGames();
            break;

        case 46:
            buildStore();
            break;

        case 43:
            buildShop();
            break;

        case 47:
            buildPurchasePage();
            break;

        case 7:
            buildExitPrompt();
            break;

        case 44:
            // Kind 44 shows the message given by textId, so textId must be set before setKind(44)
            // runs.
            GameCanvas.showMessage(textId, 0, 5, -1, 0);
            break;

        case 53:
            buildCountRow();
            break;

        case 55:
            buildGoldOffer();
            break;

        case 54:
            setFrames(3, 4, 5, 16705994);
            break;
        }
        // Runs after the builder, so it zeroes the cursor for the screenId the builder chose.
        // Kinds that set no screenId zero the entry for the screenId left over from earlier use.
        GameCanvas.cursorPositions[screenId] = 0;
    }

    private void buildQuantityPicker()
    {
        setFrames(3, 4, 5, 0xb7a892);
        // Every list built in this class passes these same three key masks; only the wrap flag
        // differs.
        setNavKeys(0x4004, 258, 0x40820, false);
        screenId = 25;
    }

    private void buildQuestLog()
    {
        screenId = 12;
        // As in buildForgeTab, maxIndex is one less than size(), which makes it the index of the
        // last entry.
        maxIndex = GameCanvas.listHeads[10].size() - 1;
        // The other quests' page (sub-entry cursor 13) starts on the first one too.
        GameCanvas.cursorPositions[13] = 0;
        setFrames(0, 1, 2, 0xb7a892);
        setNavKeys(0x4004, 258, 0x40820, false);
        GameCanvas.exitRequested = true;
    }

    final void configure(int k, int x, int y, int w, int h, boolean vis)
    {
        // Bounds are set before setKind because builders such as buildPartyTab, buildHome and
        // buildShop read them.
        setBounds(x, y, w, h);
        visible = vis;
        setKind(k);
    }

    private void buildMainMenu()
    {
        SceneNode node;
        // Eight children fill slots 0 to 7, and all of them start hidden, so only this node draws
        // until a child is shown.
        screenId = 0;
        maxIndex = 7;
        visibleRows = 1;
        node = obtain();
        node.configure(0x10, 32, 81, 176, 183, false);
        addChild(node);
        node = obtain();
        node.configure(4, 34, 85, 172, 178, false);
        node.setFrames(0, 1, 2, 0xb7a892);
        addChild(node);
        node = obtain();
        node.configure(5, 0, 0, 240, 320, false);
        node.setFrames(0, 1, 2, 0xb7a892);
        addChild(node);
        node = obtain();
        node.configure(6, 0, 0, 240, 320, false);
        node.setFrames(0, 1, 2, 0xb7a892);
        addChild(node);
        node = obtain();
        // Kind 7 goes through setKind rather than configure, so it gets no bounds and draws no
        // frame.
        node.setKind(7);
        node.visible = false;
        addChild(node);
        node = obtain();
        node.configure(2, 40, 130, 160, 60, false);
        addChild(node);
        node = obtain();
        node.configure(45, 0, 0, 240, 320, false);
        addChild(node);
        node = obtain();
        node.configure(47, 0, 0, 240, 320, false);
        addChild(node);
    }

    private void buildConfirmBox()
    {
        screenId = 20;
        setFrames(3, 4, 5, 0xb7a892);
    }

    private void buildExitPrompt()
    {
        screenId = 31;
    }

    private void buildHome()
    {
        screenId = 1;
        maxIndex = 6;
        setFrames(0, 1, 2, 0xb7a892);
        ensureParams();
        SceneNode node;
        node = obtain();
        // Kind 26 runs buildPartyTab, which stacks one row per chosen hero inside these bounds and
        // adds a message box.
        node.configure(26, 43, 92, 154, 161, true);
        addChild(node);
        GameCanvas.prepareHome();
        // Places iconSprite relative to this node's own x. This needs configure to have set bounds
        // before setKind ran.
        GameCanvas.iconSprite.setPosition(bounds[0] + 28, 80);
        GameCanvas.exitRequested = true;
    }

    private void buildForgeTab()
    {
        setFrames(-1, -1, -1, -1);
        screenId = 9;
        maxIndex = 3;
        SceneNode menu;
        SceneNode title;
        SceneNode sideInfo;
        menu = obtain();
        menu.configure(24, 43, 92, 154, 121, true);
        menu.visibleRows = 4;
        addChild(menu);
        title = obtain();
        title.configure(35, 43, 213, 154, 40, false);
        addChild(title);
        // Kind 24 runs buildPreview, which adds exactly one child, so children[0] exists here.
        // size() counts the head too, so this is the entry count.
        menu.children[0].maxIndex = GameCanvas.listHeads[4].size() - 1;
        sideInfo = obtain();
        sideInfo.configure(25, 43, 92, 154, 161, false);
        addChild(sideInfo);
        // The menu variable is reused. These two nodes end up in slots 3 and 4, after menu, title
        // and sideInfo in slots 0 to 2.
        menu = obtain();
        menu.configure(8, 40, 130, 160, 60, false);
        addChild(menu);
        menu = obtain();
        menu.configure(55, 0, 0, 240, 320, false);
        addChild(menu);
    }

    private void buildSelector()
    {
        screenId = 14;
        for (int i = 0; i < 3; i++)
        {
            SceneNode sel;
            sel = obtain();
            // Three kind-15 rows, each 53 pixels tall, start at y 92, 145 and 198 and fill 159
            // pixels. Kinds 16 and 17 both build this layout and differ only in frames.
            sel.configure(15, 43, 92 + 53 * i, 154, 53, true);
            addChild(sel);
        }
        SceneNode menu;
        menu = obtain();
        menu.configure(2, 40, 130, 160, 60, false);
        addChild(menu);
        menu = obtain();
        menu.configure(8, 40, 130, 160, 60, false);
        addChild(menu);
    }

    private void buildShop()
    {
        setFrames(0, 1, 2, 0xb7a892);
        screenId = 18;
        maxIndex = 2;
        // Puts the tab cursor (tiles is GameCanvas.iconSprite) over the first tab.
        tiles.setPosition(bounds[0] + 60, bounds[1] + 24);
        SceneNode menuLeft;
        menuLeft = obtain();
        // Only the first list starts visible. It takes slot 0, and the second list, with the same
        // bounds, takes slot 1.
        menuLeft.configure(37, 43, 119, 155, 80, true);
        addChild(menuLeft);
        menuLeft.maxIndex = 3;
        SceneNode menuRight;
        menuRight = obtain();
        menuRight.configure(38, 43, 119, 155, 80, false);
        addChild(menuRight);
        menuRight.maxIndex = 3;
        SceneNode title;
        title = obtain();
        title.configure(35, 43, 199, 155, 40, false);
        addChild(title);
        SceneNode prompt;
        prompt = obtain();
        prompt.configure(3, 60, 110, 120, 100, false);
        addChild(prompt);
        SceneNode messageBox;
        messageBox = obtain();
        messageBox.configure(8, 40, 130, 160, 60, false);
        addChild(messageBox);
        GameCanvas.exitRequested = false;
        SceneNode bg;
        bg = obtain();
        bg.configure(55, 0, 0, 240, 320, false);
        addChild(bg);
    }

    private void buildBuyList()
    {
        SceneNode menuGroup;
        setFrames(-1, -1, -1, 16705994);
        ensureParams();
        // Both this node and its list child end up with params[0] set to -1.
        addParam(-1);
        menuGroup = obtain();
        menuGroup.setKind(1);
        addChild(menuGroup);
        menuGroup.ensureParams();
        menuGroup.addParam(-1);
        menuGroup.screenId = 17;
        menuGroup.maxIndex = GameCanvas.listHeads[7].size() - 1;
        menuGroup.visibleRows = 3;
        // model and topEntry start on the same entry.
        menuGroup.model = GameCanvas.listHeads[7].next;
        menuGroup.topEntry = menuGroup.model;
        menuGroup.setNavKeys(0x4004, 258, 0x40820, false);
    }

    private void buildSellList()
    {
        SceneNode lvlIntro;
        setFrames(-1, -1, -1, 16705994);
        ensureParams();
        addParam(-1);
        lvlIntro = obtain();
        lvlIntro.setKind(1);
        addChild(lvlIntro);
        lvlIntro.ensureParams();
        lvlIntro.addParam(-1);
        lvlIntro.screenId = 17;
        // Same layout as buildBuyList, but the list comes from listHeads[8] instead of
        // listHeads[7].
        lvlIntro.maxIndex = GameCanvas.listHeads[8].size() - 1;
        lvlIntro.visibleRows = 3;
        lvlIntro.model = GameCanvas.listHeads[8].next;
        lvlIntro.topEntry = lvlIntro.model;
        lvlIntro.setNavKeys(0x4004, 258, 0x40820, false);
    }

    private void buildSkillsTab()
    {
        SceneNode menu;
        setFrames(-1, -1, -1, -1);
        screenId = 24;
        maxIndex = GameCanvas.chosenCount;
        GameCanvas.cursorPositions[screenId] = 0;
        menu = obtain();
        menu.configure(23, 43, 92, 154, 121, true);
        menu.visibleRows = 4;
        // Kind 23 runs buildBattle, which has already called ensureParams and addParam(-1). menu's
        // params therefore become -1, -1 and chosenCount, with paramCount 3.
        menu.addParam(-1);
        menu.addParam(maxIndex);
        addChild(menu);
        GameCanvas.leftKeyIcon = 79;
    }

    private void buildBattle()
    {
        SceneNode infoNode;
        setFrames(-1, -1, -1, 16705994);
        ensureParams();
        addParam(-1);
        SceneNode sideMenu;
        sideMenu = obtain();
        sideMenu.setKind(1);
        sideMenu.screenId = screenId;
        sideMenu.setNavKeys(0x4004, 258, 0x40820, false);
        sideMenu.visible = false;
        sideMenu.visibleRows = 4;
        // Lists the skills of the first chosen hero. model is null when that hero's list has no
        // entry after the head, and the maxIndex and caption branches below handle that case.
        sideMenu.model = GameCanvas.heroes[GameCanvas.chosenIds[0]].skills.next;
        sideMenu.topEntry = sideMenu.model;
        if (sideMenu.model != null)
        {
            // model is the first entry, so size() is already the entry count.
            sideMenu.maxIndex = sideMenu.model.size();
        }
        else
        {
            sideMenu.maxIndex = 0;
        }
        addChild(sideMenu);
        infoNode = obtain();
        infoNode.configure(48, 43, 92, 154, 161, false);
        addChild(infoNode);
        infoNode = obtain();
        infoNode.configure(8, 40, 130, 160, 60, false);
        addChild(infoNode);
        SceneNode caption;
        caption = obtain();
        caption.configure(35, 43, 213, 154, 40, false);
        if (sideMenu.model != null)
        {
            // Kind 35 ran buildBlank's ensureParams, so params exists. Writing params[1] directly
            // leaves paramCount at 0.
            caption.params[1] = sideMenu.model.itemId;
        }
        else
        {
            caption.params[1] = -1;
        }
        addChild(caption);
    }

    private void buildPreview()
    {
        screenId = 19;
        setFrames(-1, -1, -1, 16705994);
        ensureParams();
        addParam(-1);
        SceneNode clearMenu;
        clearMenu = obtain();
        clearMenu.setKind(1);
        clearMenu.screenId = screenId;
        clearMenu.setNavKeys(0x4004, 258, 0x40820, false);
        clearMenu.visible = false;
        clearMenu.visibleRows = 4;
        // This builder does not set the child's maxIndex; buildForgeTab sets it after configure
        // returns.
        clearMenu.model = GameCanvas.listHeads[4].next;
        clearMenu.topEntry = clearMenu.model;
        addChild(clearMenu);
    }

    private void buildEmpty()
    {
        setFrames(-1, -1, -1, 16705994);
        ensureParams();
    }

    private void buildSkillUpgrade()
    {
        SceneNode messageBox;
        setFrames(-1, -1, -1, 16705994);
        ensureParams();
        addParam(-1);
        messageBox = obtain();
        messageBox.configure(8, 40, 130, 160, 60, false);
        messageBox.resultCode = 0;
        addChild(messageBox);
        SceneNode bg;
        bg = obtain();
        bg.configure(55, 0, 0, 240, 320, false);
        addChild(bg);
    }

    private void buildBlank()
    {
        setFrames(-1, -1, -1, -1);
        ensureParams();
    }

    private void buildSplashBlank()
    {
        // Only the horizontal edge tile is set, so drawBorder draws the top and bottom rows with
        // no corners or sides, and the fill spans the full width.
        setFrames(-1, 11, -1, 16705994);
        ensureParams();
    }

    private void buildPartyTab()
    {
        screenId = 2;
        maxIndex = GameCanvas.chosenCount;
        setFrames(-1, -1, -1, -1);
        ensureParams();
        SceneNode item;
        for (int i = 0; i < GameCanvas.chosenCount; i++)
        {
            item = obtain();
            // Items are stacked 37 pixels apart, so item 2 starts at bounds[1] + 74. The status
            // bar is added after them, so chosenCount can be at most 8 before the nine child slots
            // run out.
            item.configure(18, bounds[0], bounds[1] + 37 * i, bounds[2], 37, true);
            // Kind 18 ran buildNone's ensureParams, so the hero id lands in params[0].
            item.addParam(GameCanvas.chosenIds[i]);
            addChild(item);
        }
        SceneNode messageBox;
        messageBox = obtain();
        messageBox.configure(8, 40, 130, 160, 60, false);
        addChild(messageBox);
    }

    private void buildNone()
    {
        setFrames(-1, -1, -1, -1);
        ensureParams();
    }

    private void buildEquipmentTab()
    {
        screenId = 3;
        maxIndex = GameCanvas.chosenCount;
        SceneNode cursor;
        SceneNode slotRow;
        SceneNode menuList;
        SceneNode combo;
        SceneNode panel;
        SceneNode messageBox;
        SceneNode selector;
        // Eight children of kinds 19, 20, 35, 24, 25, 21, 8 and 55 fill slots 0 to 7, leaving one
        // of the nine slots free.
        cursor = obtain();
        cursor.configure(19, 43, 92, 154, 61, true);
        cursor.screenId = 3;
        addChild(cursor);
        slotRow = obtain();
        slotRow.configure(20, 43, 153, 154, 60, true);
        addChild(slotRow);
        menuList = obtain();
        menuList.configure(35, 43, 213, 154, 40, false);
        addChild(menuList);
        combo = obtain();
        combo.configure(24, 43, 92, 154, 121, false);
        addChild(combo);
        panel = obtain();
        panel.configure(25, 43, 92, 154, 161, false);
        addChild(panel);
        selector = obtain();
        selector.configure(21, 43, 122, 80, 80, false);
        addChild(selector);
        messageBox = obtain();
        messageBox.configure(8, 40, 130, 160, 60, false);
        addChild(messageBox);
        SceneNode goldOffer;
        goldOffer = obtain();
        goldOffer.configure(55, 0, 0, 240, 320, false);
        addChild(goldOffer);
        // These writes come after configure, so they override what the builders stored. Kind 35
        // ran buildBlank, and kind 19 ran buildStub, which left the cursor's params[0] at -1.
        menuList.params[1] = GameCanvas.heroes[GameCanvas.chosenIds[0]].heroValues[14];
        menuList.params[0] = 4;
        cursor.params[1] = GameCanvas.chosenIds[0];
    }

    private void buildStub()
    {
        setFrames(-1, -1, -1, 16705994);
        ensureParams();
        addParam(-1);
    }

    private void buildSlot()
    {
        setFrames(6, -1, -1, -1);
        ensureParams();
        // Written directly, so paramCount stays 0 even though two values are stored.
        params[1] = -1;
        params[0] = GameCanvas.chosenIds[0];
    }

    private void buildOptionPopup()
    {
        SceneNode lvlMenu;
        setFrames(3, 4, 5, 0xb7a892);
        lvlMenu = obtain();
        lvlMenu.setKind(1);
        // The only list here whose cursor wraps.
        lvlMenu.setNavKeys(0x4004, 258, 0x40820, true);
        lvlMenu.screenId = 5;
        lvlMenu.maxIndex = 3;
        lvlMenu.visibleRows = 3;
        lvlMenu.activeChild = -1;
        addChild(lvlMenu);
    }

    private void buildItemsTab()
    {
        SceneNode infoNode, desc, sideInfo, messageBox;
        screenId = 6;
        maxIndex = 3;
        ensureParams();
        infoNode = obtain();
        infoNode.configure(22, 43, 92, 154, 121, true);
        infoNode.visibleRows = 4;
        addChild(infoNode);
        desc = obtain();
        desc.configure(35, 43, 213, 154, 40, false);
        addChild(desc);
        // Kind 22 runs buildIntroAlt, which adds exactly one list child over listHeads[0], so
        // children[0] exists.
        infoNode.children[0].maxIndex = GameCanvas.listHeads[0].size() - 1;
        sideInfo = obtain();
        // Kind 26 runs buildPartyTab, which adds one row per chosen hero plus a message box inside
        // this child.
        sideInfo.configure(26, 43, 92, 154, 161, false);
        addChild(sideInfo);
        messageBox = obtain();
        messageBox.configure(8, 40, 130, 160, 60, false);
        addChild(messageBox);
    }

    private void buildIntroAlt()
    {
        SceneNode clearMenu;
        screenId = 19;
        setFrames(-1, -1, -1, 16705994);
        ensureParams();
        addParam(-1);
        clearMenu = obtain();
        clearMenu.setKind(1);
        clearMenu.screenId = screenId;
        clearMenu.setNavKeys(0x4004, 258, 0x40820, false);
        clearMenu.visible = false;
        clearMenu.visibleRows = 4;
        clearMenu.model = GameCanvas.listHeads[0].next;
        clearMenu.topEntry = clearMenu.model;
        addChild(clearMenu);
    }

    private void buildSystemTab()
    {
        SceneNode infoNode;
        screenId = 8;
        setFrames(-1, -1, -1, 16705994);
        maxIndex = 5;
        ensureParams();
        addParam(-1);
        // Five children of kinds 17, 4, 5, 2 and 8 go in slots 0 to 4. Kind 17 adds five more
        // through buildSelector, so this subtree takes 10 pool nodes besides this one.
        infoNode = obtain();
        infoNode.configure(17, 43, 92, 154, 161, false);
        addChild(infoNode);
        infoNode = obtain();
        infoNode.configure(4, 43, 92, 154, 161, false);
        infoNode.setFrames(-1, -1, -1, 0xb7a892);
        addChild(infoNode);
        infoNode = obtain();
        infoNode.configure(5, 0, 0, 240, 320, false);
        infoNode.setFrames(0, 1, 2, 0xb7a892);
        addChild(infoNode);
        infoNode = obtain();
        infoNode.configure(2, 40, 130, 160, 60, false);
        addChild(infoNode);
        infoNode = obtain();
        infoNode.configure(8, 40, 130, 160, 60, false);
        addChild(infoNode);
    }

    private void buildCountRow()
    {
        setFrames(3, 4, 5, 16705994);
        textId = 2083;
    }

    private void buildScrollList()
    {
        topRow = 0;
        setFrames(-1, -1, -1, -1);
    }

    private void buildCommandRing()
    {
        screenId = 16;
        maxIndex = 6;
    }

    private void buildBattleSkills()
    {
        setFrames(0, 1, 2, 0xb7a892);
        screenId = 10;
        SceneNode storyList;
        storyList = obtain();
        // screenId is set before setKind(1), so setKind's closing reset zeroes
        // cursorPositions[10].
        storyList.screenId = screenId;
        storyList.setKind(1);
        storyList.setNavKeys(0x4004, 258, 0x40820, false);
        storyList.model = GameCanvas.activeSprite.skills.next;
        storyList.topEntry = storyList.model;
        // Requires the active hero to have at least one skill (skills.next).
        storyList.maxIndex = storyList.model.size();
        storyList.visibleRows = 4;
        storyList.visible = false;
        addChild(storyList);
        SceneNode messageBox;
        messageBox = obtain();
        messageBox.configure(8, 40, 130, 160, 60, false);
        addChild(messageBox);
        SceneNode title;
        title = obtain();
        title.configure(36, 0, 220, 240, 25, true);
        // Kind 36 ran buildSplashBlank's ensureParams, so params[0] exists.
        title.params[0] = 3;
        addChild(title);
    }

    private void buildBattleItems()
    {
        SceneNode menuList;
        setFrames(0, 1, 2, 0xb7a892);
        screenId = 11;
        menuList = obtain();
        // screenId is set before setKind(1), so the closing reset zeroes cursorPositions[11].
        menuList.screenId = screenId;
        menuList.setKind(1);
        addChild(menuList);
        menuList.visibleRows = 4;
        menuList.setNavKeys(0x4004, 258, 0x40820, false);
        menuList.model = GameCanvas.listHeads[9].next;
        menuList.topEntry = menuList.model;
        // Requires a non-null menu model in listHeads[9]; itemId below reads it too.
        menuList.maxIndex = menuList.model.size();
        SceneNode endingDialog;
        endingDialog = obtain();
        endingDialog.configure(36, 0, 220, 240, 25, true);
        // This caption takes 9 in params[0], where buildBattleSkills uses 3, and takes the first
        // entry's itemId in params[1].
        endingDialog.params[0] = 9;
        endingDialog.params[1] = menuList.model.itemId;
        addChild(endingDialog);
        SceneNode bg;
        bg = obtain();
        bg.configure(8, 40, 130, 160, 60, false);
        addChild(bg);
    }

    private void buildMoreGames()
    {
        setFrames(-1, -1, -1, -1);
    }

    private void buildPurchasePage()
    {
        SceneNode messageBox = obtain();
        setFrames(0, 1, 2, 16705994);
        messageBox.configure(8, 40, 130, 160, 60, false);
        addChild(messageBox);
        // buildGoldOffer also sets gameState back to 0.
        GameCanvas.gameState = 0;
    }

    private void buildGoldOffer()
    {
        SceneNode messageBox = obtain();
        maxIndex = 0;
        setFrames(0, 1, 2, 16705994);
        messageBox.configure(8, 40, 130, 160, 60, false);
        addChild(messageBox);
        GameCanvas.gameState = 0;
    }

    private void buildFade()
    {
        SceneNode fadeLayer;
        animSteps = 20;
        fadeLayer = obtain();
        // The child is kind 47, hidden, with bounds 32, 56, 176, 208.
        fadeLayer.configure(47, 32, 56, 176, 208, false);
        addChild(fadeLayer);
    }

    private void buildStore()
    {
        SceneNode messageDialog;
        setFrames(0, 1, 2, 16705994);
        // Overrides the visible flag that configure set just before setKind, so a kind-46 node is
        // visible once it is built.
        visible = true;
        setNavKeys(0x4004, 258, 0x40820, false);
        screenId = 27;
        messageDialog = obtain();
        // kind is assigned directly rather than through setKind, so this child gets no bounds,
        // frames or cursor reset. Kind 0 has no update or paint case, and drawBorder skips it
        // because a pooled node's bounds are null.
        messageDialog.kind = 0;
        addChild(messageDialog);
        SceneNode messageBox;
        messageBox = obtain();
        messageBox.configure(8, 40, 130, 160, 60, false);
        addChild(messageBox);
        GameCanvas.exitRequested = false;
    }

}
