import javax.microedition.lcdui.Graphics;

/**
 * A node in a pooled UI tree. Its kind decides what setKind builds, what update runs and what
 * paint draws. Every node comes from a fixed pool of 32 and goes back to it through release.
 */
public final class SceneNode implements GameListener
{
    /**
     * Fixed at nine slots. addChild never grows it, so a node holds at most nine children.
     */
    SceneNode[] children;
    int childCount;
    int selectedIndex;
    int screenId;
    /**
     * Holds x, y, width and height. It stays null until setBounds runs, and drawBorder draws
     * nothing when it is null or its size is not positive.
     */
    int[] bounds;
    SceneNode parent;
    boolean visible;
    int timeout;
    /**
     * Allocated lazily by ensureParams. addParam and direct indexing only work once the node's
     * builder, or its caller, has called ensureParams.
     */
    int[] params;
    int paramCount;
    int[] hintValues;
    boolean hintEnabled;
    /**
     * Index 0 is the corner tile, 1 the horizontal edge tile, 2 the vertical edge tile and 3 an
     * RGB fill colour. A -1 in any slot skips that part. reset does not clear these, so a reused
     * node keeps its old frames until setFrames runs.
     */
    int[] frameIds;
    int kind;
    int phase;
    int counter;
    int maxIndex;
    int layoutMode;
    /**
     * The child that receives update in place of this node, or -1 when this node handles input
     * itself.
     */
    int activeChild;
    int slot;
    boolean dirty;
    Effect model;
    Effect modelCopy;
    int indexInParent;
    /**
     * Stack of free nodes. poolTop is the index of the topmost free node and is 31 when all are
     * free.
     */
    private static SceneNode[] pool;
    static int poolTop;
    static boolean cancelled;
    /**
     * Static and shared by all nodes. The initial -1 matches no case in applyAction, so nothing
     * happens until it is set.
     */
    static int actionKind = -1;
    static int actionValue = -1;
    static boolean quitRequested;
    static boolean reloadRequested;
    static int accumulator;
    static Sprite tiles;
    int animSteps;
    static boolean redrawPending;

    private SceneNode()
    {
        model = null;
        modelCopy = null;
        childCount = 0;
        children = new SceneNode[9];
        frameIds = new int[4];
        kind = 0;
        counter = 0;
        dirty = false;
        indexInParent = 0;
    }

    static void initPool()
    {
        // Runs only once. Later calls keep the existing pool and its poolTop. It must run before
        // the first obtain.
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
        // The node arrives as reset left it, still holding kind, visible, screenId and frames from
        // its previous use. Callers set these through configure or setKind.
        SceneNode n = pool[poolTop];
        poolTop--;
        return n;
    }

    // Releases this node and its children back to the pool.
    final void release()
    {
        // Children are released before this node so the whole subtree returns to the pool. Their
        // slots are nulled so no stale reference stays in this array.
        for (int i = 0; i < childCount; i++)
        {
            children[i].release();
            children[i] = null;
        }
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
        // Grows by 8 slots when full, so an array of 8 becomes 16 on the ninth value. params must
        // already be allocated.
        if (paramCount >= params.length)
        {
            int[] newArr = new int[params.length + 8];
            System.arraycopy(params, 0, newArr, 0, params.length);
            params = null;
            params = newArr;
        }
        params[paramCount] = val;
        paramCount++;
    }

    final void setFrames(int left, int top, int right, int fill)
    {
        frameIds[0] = left;
        frameIds[1] = top;
        frameIds[2] = right;
        frameIds[3] = fill;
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
        // Input reaches only the deepest active node. A node with an active child forwards the
        // whole update and skips its own handler.
        if (activeChild < 0)
        {
            switch (kind)
            {
            default:
                break;

            case 1: // '\001'
                GameCanvas.updateScrollList(this);
                break;

            case 2: // '\002'
                GameCanvas.updateSelection3(this);
                break;

            case 3: // '\003'
                GameCanvas.handleInput(this);
                break;

            case 4: // '\004'
                GameCanvas.updateSelectScreen(this);
                break;

            case 5: // '\005'
                GameCanvas.updateMenuPanel(this);
                break;

            case 6: // '\006'
                GameCanvas.updateSpecial(this);
                break;

            case 7: // '\007'
                GameCanvas.checkExitState();
                break;

            case 8: // '\b'
                GameCanvas.updateWaitTimer(this);
                break;

            case 40: // '('
                GameCanvas.handleInput2(this);
                break;

            case 42: // '*'
                GameCanvas.updateMenu(this);
                break;

            case 43: // '+'
                GameCanvas.updateSelection(this);
                break;

            case 9: // '\t'
            case 10: // '\n'
            case 11: // '\013'
            case 12: // '\f'
            case 13: // '\r'
            case 14: // '\016'
            case 50: // '2'
            case 53: // '5'
            case 54: // '6'
                GameCanvas.checkUnitInput(this);
                break;

            case 44: // ','
                GameCanvas.updateMenuState(GameCanvas.modeKey);
                // Kind 44 hands control back to its parent as soon as a dialog is open.
                if (GameCanvas.dialogResult != 0)
                {
                    goBack();
                }
                break;

            case 45: // '-'
                GameCanvas.openMainMenu();
                break;

            case 46: // '.'
                GameCanvas.updateSelection2(this);
                break;

            case 47: // '/'
                GameCanvas.handleMenuKeys(this);
                break;

            case 48: // '0'
                GameCanvas.updateSkillUpgrade(this);
                break;

            case 49: // '1'
                GameCanvas.decrementCounter(this);
                break;

            case 15: // '\017'
            case 18: // '\022'
            case 19: // '\023'
            case 20: // '\024'
            case 51: // '3'
            case 52: // '4'
                break;

            case 16: // '\020'
            case 17: // '\021'
                GameCanvas.updateLevelSelect(this);
                break;

            case 21: // '\025'
                GameCanvas.relayChildState(this);
                break;

            case 22: // '\026'
                GameCanvas.updateIdle(this);
                break;

            case 23: // '\027'
                GameCanvas.updateTrade(this);
                break;

            case 24: // '\030'
                GameCanvas.updateWaitForChild(this);
                break;

            case 25: // '\031'
                GameCanvas.updateConfirm(this);
                break;

            case 26: // '\032'
                GameCanvas.updateListPanel(this);
                break;

            case 27: // '\033'
                GameCanvas.updateSettings(this);
                break;

            case 28: // '\034'
                GameCanvas.updateRoster(this);
                break;

            case 29: // '\035'
                GameCanvas.updatePause(this);
                break;

            case 30: // '\036'
                GameCanvas.updateActionMenu(this);
                break;

            case 31: // '\037'
                GameCanvas.updateOptionMenu(this);
                break;

            case 32: // ' '
                GameCanvas.updateStory(this);
                break;

            case 33: // '!'
                GameCanvas.updateEnding(this);
                break;

            case 34: // '"'
                GameCanvas.updateResults(this);
                break;

            case 37: // '%'
                GameCanvas.finishSelection(this);
                break;

            case 38: // '&'
                GameCanvas.confirmSelection(this);
                break;

            case 39: // '\''
                GameCanvas.updateMenuChoice(this);
                break;

            case 41: // ')'
                GameCanvas.handleMenuInput(this);
                break;

            case 55: // '7'
                GameCanvas.handleMenuBack(this);
                break;
            }
            // When a handler sets cancelled, any quit or reload request raised in the same update
            // is dropped.
            if (cancelled)
            {
                cancelled = false;
                quitRequested = false;
                reloadRequested = false;
            }
        }
        else
        {
            children[activeChild].update();
        }
    }

    final void goBack()
    {
        // Returns input to the parent. A root node instead closes the dialog, and only when dirty
        // is set; setKind clears dirty.
        if (null != parent)
        {
            parent.activeChild = -1;
        }
        else if (dirty)
        {
            GameCanvas.closeDialog2();
        }
    }

    final void hide()
    {
        // goBack runs before hiding so the parent gets input back in the same step.
        goBack();
        visible = false;
    }

    final void show()
    {
        if (null != parent)
        {
            // Makes this node the one that receives update. This relies on indexInParent from
            // addChild, so the node must already have been added to this parent.
            parent.activeChild = indexInParent;
        }
        activeChild = -1;
        visible = true;
        selectedIndex = -1;
        counter = 0;
        // The same value that setKind gives kinds 8 and 49.
        animSteps = 20;
    }

    final void paint(Graphics g)
    {
        // This flag hides only this node's own drawing. Its visible children are still painted by
        // the loop below.
        if (visible)
        {
            drawBorder(g);
            switch (kind)
            {
            case 2: // '\002'
                GameCanvas.drawChoiceButtons(g, this);
                break;

            case 3: // '\003'
                GameCanvas.drawStatsPanel(g, this);
                break;

            case 4: // '\004'
                GameCanvas.drawMenuPanel(g, this);
                break;

            case 5: // '\005'
                GameCanvas.drawSidePanel(g, this);
                break;

            case 6: // '\006'
                GameCanvas.drawInfoPanel(g, this);
                break;

            case 7: // '\007'
                GameCanvas.drawBackground(g);
                break;

            case 8: // '\b'
            case 49: // '1'
                GameCanvas.paintTitle(g);
                break;

            case 9: // '\t'
                GameCanvas.drawTypeInfo(g, this);
                break;

            case 10: // '\n'
                GameCanvas.drawHeaderInfo(g, this);
                break;

            case 11: // '\013'
                GameCanvas.drawStatTable(g, this);
                break;

            case 12: // '\f'
                GameCanvas.drawTwoLabels(g, this);
                break;

            case 13: // '\r'
                GameCanvas.drawDualText(g, this);
                break;

            case 14: // '\016'
                GameCanvas.drawSummaryC(g, this);
                break;

            case 53: // '5'
                GameCanvas.drawCountRow(g, this);
                break;

            case 15: // '\017'
                GameCanvas.drawSkillStats(g, this);
                break;

            case 16: // '\020'
            case 17: // '\021'
                GameCanvas.drawSelectionBox(g, this);
                break;

            case 18: // '\022'
                GameCanvas.drawDetailPanel(g, this);
                break;

            case 19: // '\023'
                GameCanvas.drawCityPanel(g, this);
                break;

            case 54: // '6'
                GameCanvas.drawSummaryB(g, this);
                break;

            case 20: // '\024'
                GameCanvas.drawBorderPanel(g, this);
                break;

            case 21: // '\025'
                GameCanvas.drawSelector(g, this);
                break;

            case 22: // '\026'
                GameCanvas.drawTabbedMenu(g, this);
                break;

            case 23: // '\027'
                GameCanvas.drawMainMenu(g, this);
                break;

            case 24: // '\030'
                GameCanvas.drawTabPanel(g, this);
                break;

            case 25: // '\031'
                GameCanvas.drawLevelInfo(g, this);
                break;

            case 26: // '\032'
                GameCanvas.drawHeader(g, this);
                break;

            case 50: // '2'
                GameCanvas.drawSummaryA(g, this);
                break;

            case 31: // '\037'
                GameCanvas.drawRowList(g, this);
                break;

            case 32: // ' '
                GameCanvas.drawUnitList(g, this);
                break;

            case 33: // '!'
                GameCanvas.drawUnitListCompact(g, this);
                break;

            case 34: // '"'
                GameCanvas.drawSelectPanel(g, this);
                break;

            case 35: // '#'
                GameCanvas.drawCategoryIcon(g, this);
                break;

            case 36: // '$'
                GameCanvas.drawSmallIcon(g, this);
                break;

            case 37: // '%'
                GameCanvas.drawListEntries(g, this);
                break;

            case 38: // '&'
                GameCanvas.drawItemList(g, this);
                break;

            case 46: // '.'
                GameCanvas.drawItemList2(g, this);
                break;

            case 39: // '\''
                GameCanvas.drawStatusPanel(g, this);
                break;

            case 41: // ')'
                GameCanvas.drawCommandMenu(g, this);
                break;

            case 42: // '*'
                GameCanvas.drawControlBar(g, this);
                break;

            case 43: // '+'
                GameCanvas.drawSlotRow(g, this);
                break;

            case 47: // '/'
                GameCanvas.drawStatusMenu(g, this);
                break;

            case 48: // '0'
                GameCanvas.drawUpgradeInfo(g, this);
                break;

            case 55: // '7'
                GameCanvas.drawSendResult(g, this);
                break;

            case 44: // ','
                GameCanvas.paintMode(g, GameCanvas.modeKey);
                break;

            case 45: // '-'
            case 51: // '3'
            case 52: // '4'
            default:
                break;
            }
        }
        // Children are drawn after the parent and in insertion order, so later children appear on
        // top.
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
        // indexInParent records the slot so show can point the parent's activeChild at it. There
        // is no bounds check, so childCount must stay below nine.
        child.parent = this;
        children[childCount] = child;
        children[childCount].indexInParent = childCount;
        childCount++;
    }

    final void clearChildren()
    {
        for (int i = 0; i < childCount; i++)
        {
            children[i].release();
            children[i] = null;
        }
        childCount = 0;
    }

    /**
     * Clears links, params, bounds and hints so a pooled node holds no references. kind, visible,
     * screenId, frameIds, maxIndex and the counters are left for setKind to set.
     */
    final void reset()
    {
        paramCount = 0;
        childCount = 0;
        hintValues = null;
        parent = null;
        model = null;
        modelCopy = null;
        bounds = null;
        params = null;
    }

    private void setHint(int h0, int h1, int h2, boolean active)
    {
        if (hintValues == null)
        {
            hintValues = new int[3];
        }
        hintValues[0] = h0;
        hintValues[1] = h1;
        hintValues[2] = h2;
        hintEnabled = active;
    }

    private void setBounds(int x, int y, int w, int h)
    {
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
        // A node that never had bounds set, such as one set up through setKind alone, paints no
        // frame and no fill.
        if (bounds == null || bounds[2] <= 0 || bounds[3] <= 0)
        {
            return;
        }
        int iLeft = frameIds[0];
        int iTop = frameIds[1];
        int iRight = frameIds[2];
        int iFill = frameIds[3];
        int lw = 0;
        int lh = 0;
        int th = 0;
        int rw = 0;
        if (iLeft >= 0)
        {
            lw = tiles.tileWidth(iLeft);
            lh = tiles.tileHeight(iLeft);
        }
        if (iTop >= 0)
        {
            th = tiles.tileHeight(iTop);
        }
        if (iRight >= 0)
        {
            rw = tiles.tileWidth(iRight);
        }
        // The fill is inset by the vertical edge width on both sides and by the horizontal edge
        // height at top and bottom. With bounds 40,130,160,60, rw 8 and th 8, it covers 48,138 at
        // 144 by 44.
        int fx = bounds[0] + rw;
        int fy = bounds[1] + th;
        int fw = bounds[2] - (rw << 1);
        int fh = bounds[3] - (th << 1);
        // The clip stays at this node's bounds after returning, so the kind-specific painter that
        // follows draws inside it.
        g.setClip(bounds[0], bounds[1], bounds[2], bounds[3]);
        if (iFill >= 0)
        {
            // The fill slot is read as a 0xRRGGBB colour, not as a tile index.
            g.setColor(iFill);
            g.fillRect(fx, fy, fw, fh);
        }
        int tileW = 0;
        if (iTop >= 0)
        {
            int px = bounds[0] + lw;
            int py = bounds[1];
            tileW = tiles.tileWidth(iTop);
            // Steps one tile width at a time while a whole tile still fits, then places one last
            // tile flush with the right edge. That tile overlaps the previous one instead of
            // leaving a gap. With x 40, w 160, lw 8 and tileW 16, tiles start at 48, 64 and on up
            // to 176, and the last one sits at 184.
            for (; px < bounds[0] + bounds[2] - tileW; px += tileW)
            {
                tiles.drawTile(g, iTop, px, py, 0);
                // The bottom edge reuses the top tile with transform 1, in the row just below the
                // fill.
                tiles.drawTile(g, iTop, px, fy + fh, 1);
            }
            tiles.drawTile(g, iTop, bounds[2] + bounds[0] - tileW, py, 0);
            tiles.drawTile(g, iTop, bounds[2] + bounds[0] - tileW, fy + fh, 1);
        }
        if (iRight >= 0)
        {
            int px = bounds[0];
            int py = bounds[1] + lh;
            // Despite the variable name, this is the tile height, which is the step along the
            // vertical edges.
            tileW = tiles.tileHeight(iRight);
            for (; py < bounds[1] + bounds[3] - tileW; py += tileW)
            {
                tiles.drawTile(g, iRight, px, py, 0);
                // The right edge reuses the same tile with transform 2, in the column just right
                // of the fill.
                tiles.drawTile(g, iRight, fx + fw, py, 2);
            }
            tiles.drawTile(g, iRight, px, bounds[1] + bounds[3] - tileW, 0);
            tiles.drawTile(g, iRight, fx + fw, bounds[1] + bounds[3] - tileW, 2);
        }
        // Corners are drawn last so they cover the ends of the edge runs. Each corner is the same
        // tile drawn with transforms 0, 2, 1 and 3.
        if (iLeft >= 0)
        {
            tiles.drawTile(g, iLeft, bounds[0], bounds[1], 0);
            tiles.drawTile(g, iLeft, bounds[0] + bounds[2] - lw, bounds[1], 2);
            tiles.drawTile(g, iLeft, bounds[0], bounds[1] + bounds[3] - lh, 1);
            tiles.drawTile(g, iLeft, bounds[0] + bounds[2] - lw, bounds[1] + bounds[3] - lh, 3);
        }
    }

    final void applyAction()
    {
        // Acts on the static actionKind and actionValue. For kinds 1 and 4, screenId picks which
        // cursorPositions entry is written, and a negative screenId skips the write.
        switch (actionKind)
        {
        case 1: // '\001'
            if (screenId >= 0)
            {
                GameCanvas.cursorPositions[screenId] = actionValue;
            }
            break;
        case 2: // '\002'
            quitRequested = true;
            break;
        case 3: // '\003'
            reloadRequested = true;
            break;
        case 4: // '\004'
            if (screenId >= 0)
            {
                GameCanvas.cursorPositions[screenId] = 0;
            }
            break;
        case 5: // '\005'
            GameCanvas.menuState = actionValue;
            break;
        case 0: // '\0'
            // Kind 0 adds instead of setting, so repeated actions sum into accumulator.
            accumulator += actionValue;
            break;
        }
    }

    final void setKind(int k)
    {
        // Per-kind state is reset before the builder runs, so a builder can override maxIndex,
        // activeChild and the rest.
        kind = k;
        maxIndex = 0;
        counter = 0;
        activeChild = -1;
        selectedIndex = -1;
        dirty = false;
        phase = 0;
        switch (kind)
        {
        default:
            break;

        case 18: // '\022'
            buildNone();
            break;

        case 1: // '\001'
            buildScoreboard();
            break;

        case 8: // '\b'
            animSteps = 20;
            setFrames(3, 4, 5, 16705994);
            break;

        case 24: // '\030'
            buildPreview();
            break;

        case 17: // '\021'
            buildSelector();
            setFrames(-1, -1, -1, 0xb7a892);
            break;

        case 20: // '\024'
            buildSlot();
            break;

        case 16: // '\020'
            buildSelector();
            setFrames(0, 1, 2, 0xb7a892);
            break;

        case 21: // '\025'
            buildTransition();
            break;

        case 25: // '\031'
            buildEmpty();
            break;

        case 26: // '\032'
            buildList();
            break;

        case 49: // '1'
            buildFade();
            break;

        case 2: // '\002'
            buildLoading();
            break;

        case 31: // '\037'
            buildLevelMap();
            break;

        case 30: // '\036'
            buildOptions();
            break;

        case 9: // '\t'
            setFrames(3, 4, 5, 16705994);
            break;

        case 50: // '2'
            setFrames(3, 4, 5, 16705994);
            break;

        case 23: // '\027'
            buildBattle();
            break;

        case 13: // '\r'
            setFrames(3, 4, 5, 16705994);
            break;

        case 10: // '\n'
            setFrames(3, 4, 5, 16705994);
            break;

        case 11: // '\013'
            setFrames(3, 4, 5, 16705994);
            break;

        case 12: // '\f'
            setFrames(3, 4, 5, 16705994);
            break;

        case 5: // '\005'
            screenId = 29;
            break;

        case 6: // '\006'
            screenId = 30;
            break;

        case 4: // '\004'
            screenId = 28;
            maxIndex = 2;
            break;

        case 3: // '\003'
            buildIntro();
            break;

        case 19: // '\023'
            buildStub();
            break;

        case 15: // '\017'
            setFrames(-1, -1, -1, -1);
            break;

        case 22: // '\026'
            buildIntroAlt();
            break;

        case 29: // '\035'
            buildPause();
            break;

        case 28: // '\034'
            buildRoster();
            break;

        case 27: // '\033'
            buildSettings();
            break;

        case 32: // ' '
            buildStory();
            break;

        case 33: // '!'
            buildEnding();
            break;

        case 34: // '"'
            buildResults();
            break;

        case 41: // ')'
            buildCheck();
            break;

        case 42: // '*'
            buildMainMenu();
            break;

        case 36: // '$'
            buildSplashBlank();
            break;

        case 37: // '%'
            buildStageSelect();
            break;

        case 38: // '&'
            buildLevelIntro();
            break;

        case 39: // '\''
            buildHome();
            break;

        case 35: // '#'
            buildBlank();
            break;

        case 48: // '0'
            buildShop();
            break;

        case 45: // '-'
            buildClear();
            break;

        case 46: // '.'
            buildExit();
            break;

        case 43: // '+'
            buildDetails();
            break;

        case 47: // '/'
            finishDialog();
            break;

        case 7: // '\007'
            buildCredits();
            break;

        case 44: // ','
            GameCanvas.setMenuState(timeout, 0, 5, -1, 0);
            break;

        case 53: // '5'
            setDelay();
            break;

        case 55: // '7'
            finishAlert();
            break;

        case 54: // '6'
            setFrames(3, 4, 5, 16705994);
            break;
        }
        // Runs for every kind with the current screenId. Builders that set none leave the screenId
        // from the node's previous use, because reset does not clear it.
        GameCanvas.cursorPositions[screenId] = 0;
    }

    private void buildIntro()
    {
        setFrames(3, 4, 5, 0xb7a892);
        setHint(0x4004, 258, 0x40820, false);
        screenId = 25;
    }

    private void buildResults()
    {
        screenId = 12;
        maxIndex = GameCanvas.cellPool[10].getCount() - 1;
        // The other quests' page (sub-entry cursor 13) starts on the first one too.
        GameCanvas.cursorPositions[13] = 0;
        setFrames(0, 1, 2, 0xb7a892);
        setHint(0x4004, 258, 0x40820, false);
        GameCanvas.exitRequested = true;
    }

    final void configure(int k, int x, int y, int w, int h, boolean vis)
    {
        // Bounds are set before setKind because builders such as buildList, buildHome and
        // buildDetails read them.
        setBounds(x, y, w, h);
        visible = vis;
        setKind(k);
    }

    private void buildMainMenu()
    {
        SceneNode node;
        screenId = 0;
        maxIndex = 7;
        layoutMode = 1;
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
        // setKind is called without configure, so this node has no bounds. drawBorder skips it and
        // only its kind-7 painter draws.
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

    private void buildLoading()
    {
        screenId = 20;
        setFrames(3, 4, 5, 0xb7a892);
    }

    private void buildCredits()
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
        node.configure(26, 43, 92, 154, 161, true);
        addChild(node);
        GameCanvas.prepareHome();
        // Reads bounds, so this builder only works on a node set up through configure.
        GameCanvas.iconSprite.setPosition(bounds[0] + 28, 80);
        GameCanvas.exitRequested = true;
    }

    private void buildOptions()
    {
        setFrames(-1, -1, -1, -1);
        screenId = 9;
        maxIndex = 3;
        SceneNode menu;
        SceneNode title;
        SceneNode sideInfo;
        menu = obtain();
        menu.configure(24, 43, 92, 154, 121, true);
        menu.layoutMode = 4;
        addChild(menu);
        title = obtain();
        title.configure(35, 43, 213, 154, 40, false);
        addChild(title);
        // Kind 24 runs buildPreview, which adds exactly one child, so children[0] exists here.
        // maxIndex is the last valid index, the count minus one.
        menu.children[0].maxIndex = GameCanvas.cellPool[4].getCount() - 1;
        sideInfo = obtain();
        sideInfo.configure(25, 43, 92, 154, 161, false);
        addChild(sideInfo);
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
            // Three rows of height 53 stacked from y 92, at 92, 145 and 198.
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

    private void buildDetails()
    {
        setFrames(0, 1, 2, 0xb7a892);
        screenId = 18;
        maxIndex = 2;
        // Positions the shared tile sprite relative to this node's bounds.
        tiles.setPosition(bounds[0] + 60, bounds[1] + 24);
        SceneNode menuLeft;
        menuLeft = obtain();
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
        SceneNode statusBar;
        statusBar = obtain();
        statusBar.configure(8, 40, 130, 160, 60, false);
        addChild(statusBar);
        GameCanvas.exitRequested = false;
        SceneNode bg;
        bg = obtain();
        bg.configure(55, 0, 0, 240, 320, false);
        addChild(bg);
    }

    private void buildStageSelect()
    {
        SceneNode menuGroup;
        setFrames(-1, -1, -1, 16705994);
        ensureParams();
        addParam(-1);
        menuGroup = obtain();
        menuGroup.setKind(1);
        addChild(menuGroup);
        menuGroup.ensureParams();
        menuGroup.addParam(-1);
        menuGroup.screenId = 17;
        menuGroup.maxIndex = GameCanvas.cellPool[7].getCount() - 1;
        menuGroup.layoutMode = 3;
        // model and modelCopy refer to the same object; nothing is copied.
        menuGroup.model = GameCanvas.cellPool[7].next;
        menuGroup.modelCopy = menuGroup.model;
        menuGroup.setHint(0x4004, 258, 0x40820, false);
    }

    private void buildLevelIntro()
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
        lvlIntro.maxIndex = GameCanvas.cellPool[8].getCount() - 1;
        lvlIntro.layoutMode = 3;
        lvlIntro.model = GameCanvas.cellPool[8].next;
        lvlIntro.modelCopy = lvlIntro.model;
        lvlIntro.setHint(0x4004, 258, 0x40820, false);
    }

    private void buildPause()
    {
        SceneNode menu;
        setFrames(-1, -1, -1, -1);
        screenId = 24;
        maxIndex = GameCanvas.eventCount2;
        // setKind writes this entry again once the builder returns.
        GameCanvas.cursorPositions[screenId] = 0;
        menu = obtain();
        menu.configure(23, 43, 92, 154, 121, true);
        menu.layoutMode = 4;
        // Kind 23 already ran buildBattle, which allocated params and added -1. These two values
        // therefore land at params[1] and params[2].
        menu.addParam(-1);
        menu.addParam(maxIndex);
        addChild(menu);
        GameCanvas.cursorOffsetX = 79;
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
        // buildBattle never sets this node's screenId, so the child gets whatever screenId this
        // node already held.
        sideMenu.screenId = screenId;
        sideMenu.setHint(0x4004, 258, 0x40820, false);
        sideMenu.visible = false;
        sideMenu.layoutMode = 4;
        sideMenu.model = GameCanvas.heroes[GameCanvas.chosenIds[0]].heroFlags.next;
        sideMenu.modelCopy = sideMenu.model;
        if (sideMenu.model != null)
        {
            // maxIndex here is the full item count, while buildResults and the stage lists use the
            // count minus one.
            sideMenu.maxIndex = sideMenu.model.getCount();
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
            // Kind 35 runs buildBlank, which allocates params, so params[1] can be written right
            // after configure.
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
        clearMenu.setHint(0x4004, 258, 0x40820, false);
        clearMenu.visible = false;
        clearMenu.layoutMode = 4;
        clearMenu.model = GameCanvas.cellPool[4].next;
        clearMenu.modelCopy = clearMenu.model;
        addChild(clearMenu);
    }

    private void buildEmpty()
    {
        setFrames(-1, -1, -1, 16705994);
        ensureParams();
    }

    private void buildShop()
    {
        SceneNode statusDialog;
        setFrames(-1, -1, -1, 16705994);
        ensureParams();
        addParam(-1);
        statusDialog = obtain();
        statusDialog.configure(8, 40, 130, 160, 60, false);
        statusDialog.counter = 0;
        addChild(statusDialog);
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
        setFrames(-1, 11, -1, 16705994);
        ensureParams();
    }

    private void buildList()
    {
        screenId = 2;
        maxIndex = GameCanvas.eventCount2;
        setFrames(-1, -1, -1, -1);
        ensureParams();
        SceneNode item;
        for (int i = 0; i < GameCanvas.eventCount2; i++)
        {
            item = obtain();
            // Items are stacked 37 pixels apart, so item 2 starts at bounds[1] + 74. The status
            // bar is added after them, so eventCount2 can be at most 8 before the nine child slots
            // run out.
            item.configure(18, bounds[0], bounds[1] + 37 * i, bounds[2], 37, true);
            // Kind 18 runs buildNone, which allocates params, so addParam puts the id at
            // params[0].
            item.addParam(GameCanvas.chosenIds[i]);
            addChild(item);
        }
        SceneNode menuBar;
        menuBar = obtain();
        menuBar.configure(8, 40, 130, 160, 60, false);
        addChild(menuBar);
    }

    private void buildNone()
    {
        setFrames(-1, -1, -1, -1);
        ensureParams();
    }

    private void buildSettings()
    {
        screenId = 3;
        maxIndex = GameCanvas.eventCount2;
        SceneNode cursor;
        SceneNode slotRow;
        SceneNode menuList;
        SceneNode combo;
        SceneNode panel;
        SceneNode statusDialog;
        SceneNode selector;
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
        statusDialog = obtain();
        statusDialog.configure(8, 40, 130, 160, 60, false);
        addChild(statusDialog);
        SceneNode soundMenu;
        soundMenu = obtain();
        soundMenu.configure(55, 0, 0, 240, 320, false);
        addChild(soundMenu);
        // These writes rely on kinds 35 and 19 allocating params in buildBlank and buildStub. The
        // cursor's params[0] stays -1 from buildStub.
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
        // Written by index rather than through addParam, so paramCount stays 0.
        params[1] = -1;
        params[0] = GameCanvas.chosenIds[0];
    }

    private void buildTransition()
    {
        SceneNode lvlMenu;
        setFrames(3, 4, 5, 0xb7a892);
        lvlMenu = obtain();
        lvlMenu.setKind(1);
        // The only builder here that turns the hint on.
        lvlMenu.setHint(0x4004, 258, 0x40820, true);
        lvlMenu.screenId = 5;
        lvlMenu.maxIndex = 3;
        lvlMenu.layoutMode = 3;
        lvlMenu.activeChild = -1;
        addChild(lvlMenu);
    }

    private void buildRoster()
    {
        SceneNode infoNode, desc, sideInfo, statusDialog;
        screenId = 6;
        maxIndex = 3;
        ensureParams();
        infoNode = obtain();
        infoNode.configure(22, 43, 92, 154, 121, true);
        infoNode.layoutMode = 4;
        addChild(infoNode);
        desc = obtain();
        desc.configure(35, 43, 213, 154, 40, false);
        addChild(desc);
        // Kind 22 runs buildIntroAlt, which adds exactly one child, so children[0] exists.
        infoNode.children[0].maxIndex = GameCanvas.cellPool[0].getCount() - 1;
        sideInfo = obtain();
        sideInfo.configure(26, 43, 92, 154, 161, false);
        addChild(sideInfo);
        statusDialog = obtain();
        statusDialog.configure(8, 40, 130, 160, 60, false);
        addChild(statusDialog);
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
        clearMenu.setHint(0x4004, 258, 0x40820, false);
        clearMenu.visible = false;
        clearMenu.layoutMode = 4;
        clearMenu.model = GameCanvas.cellPool[0].next;
        clearMenu.modelCopy = clearMenu.model;
        addChild(clearMenu);
    }

    private void buildLevelMap()
    {
        SceneNode infoNode;
        screenId = 8;
        setFrames(-1, -1, -1, 16705994);
        maxIndex = 5;
        ensureParams();
        addParam(-1);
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

    private void setDelay()
    {
        setFrames(3, 4, 5, 16705994);
        timeout = 2083;
    }

    private void buildScoreboard()
    {
        phase = 0;
        setFrames(-1, -1, -1, -1);
    }

    private void buildCheck()
    {
        screenId = 16;
        maxIndex = 6;
    }

    private void buildStory()
    {
        setFrames(0, 1, 2, 0xb7a892);
        screenId = 10;
        SceneNode storyList;
        storyList = obtain();
        storyList.screenId = screenId;
        storyList.setKind(1);
        storyList.setHint(0x4004, 258, 0x40820, false);
        storyList.model = GameCanvas.activeSprite.heroFlags.next;
        storyList.modelCopy = storyList.model;
        // Requires a non-null menu model on the active hero.
        storyList.maxIndex = storyList.model.getCount();
        storyList.layoutMode = 4;
        storyList.visible = false;
        addChild(storyList);
        SceneNode statusDialog;
        statusDialog = obtain();
        statusDialog.configure(8, 40, 130, 160, 60, false);
        addChild(statusDialog);
        SceneNode title;
        title = obtain();
        title.configure(36, 0, 220, 240, 25, true);
        // Kind 36 runs buildSplashBlank, which allocates params.
        title.params[0] = 3;
        addChild(title);
    }

    private void buildEnding()
    {
        SceneNode menuList;
        setFrames(0, 1, 2, 0xb7a892);
        screenId = 11;
        menuList = obtain();
        menuList.screenId = screenId;
        menuList.setKind(1);
        addChild(menuList);
        menuList.layoutMode = 4;
        menuList.setHint(0x4004, 258, 0x40820, false);
        menuList.model = GameCanvas.cellPool[9].next;
        menuList.modelCopy = menuList.model;
        // Requires a non-null menu model in cellPool[9]; itemId below reads it too.
        menuList.maxIndex = menuList.model.getCount();
        SceneNode endingDialog;
        endingDialog = obtain();
        endingDialog.configure(36, 0, 220, 240, 25, true);
        endingDialog.params[0] = 9;
        endingDialog.params[1] = menuList.model.itemId;
        addChild(endingDialog);
        SceneNode bg;
        bg = obtain();
        bg.configure(8, 40, 130, 160, 60, false);
        addChild(bg);
    }

    private void buildClear()
    {
        setFrames(-1, -1, -1, -1);
    }

    private void finishDialog()
    {
        SceneNode statusDialog = obtain();
        setFrames(0, 1, 2, 16705994);
        statusDialog.configure(8, 40, 130, 160, 60, false);
        addChild(statusDialog);
        GameCanvas.gameState = 0;
    }

    private void finishAlert()
    {
        SceneNode statusDialog = obtain();
        maxIndex = 0;
        setFrames(0, 1, 2, 16705994);
        statusDialog.configure(8, 40, 130, 160, 60, false);
        addChild(statusDialog);
        GameCanvas.gameState = 0;
    }

    private void buildFade()
    {
        SceneNode fadeLayer;
        animSteps = 20;
        fadeLayer = obtain();
        fadeLayer.configure(47, 32, 56, 176, 208, false);
        addChild(fadeLayer);
    }

    private void buildExit()
    {
        SceneNode messageDialog;
        setFrames(0, 1, 2, 16705994);
        visible = true;
        setHint(0x4004, 258, 0x40820, false);
        screenId = 27;
        messageDialog = obtain();
        // Assigned directly, bypassing setKind, so no builder runs and no cursor entry is reset.
        // Its bounds are null from the pool, so it draws no frame.
        messageDialog.kind = 0;
        addChild(messageDialog);
        SceneNode alertBox;
        alertBox = obtain();
        alertBox.configure(8, 40, 130, 160, 60, false);
        addChild(alertBox);
        GameCanvas.exitRequested = false;
    }

}
