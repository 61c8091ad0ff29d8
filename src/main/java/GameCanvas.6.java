import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, GameListener {
    private static final int SCREEN_WIDTH = 240;
    private static final int SCREEN_HEIGHT = 320;
    private static final int DIALOG_TEXT_INFO = 47;

    static Scene currentScene;

    static SceneNode dialog = null;
    static SceneNode battlePanel = null;
    static SceneNode dialogPanel = null;
    static SceneNode activeMenu = null;
    static short tileY;
    static short tileW;
    static short tileH;
    static short selectedIndex;
    static short cursorX;
    static short cursorY;
    static short cursorStep;
    static int scrollY;
    static int holdTick;
    static int frameTick;
    static int pauseTick;

    private static final int NUM = 6;
    static short[] keyState = new short[NUM];

    static Sprite activeUnit = null;
    static Sprite defaultSprite = null;
    static Effect[] cellPool = new Effect[12];

    static Effect playerActor;
    static byte[] prevKeyStates;
    static byte[] keyStates;

    static Graphics screenGraphics = null;
    static int[] stateValues = new int[16];
    static byte[] counterModes = new byte[16];
    static int[] entryTimers = null;
    static int lastKey = -1;
    static long frameCounter = 0;
    static Random random = new Random();
    static int lastChoice = -1;

    static Sprite uiSprite = null;
    static Sprite[] heroes = null;
    static Sprite pendingSprite = null;
    static Sprite[] actors = null;
    static int[][][] cellData;
    static int[][] baseTable;
    static int[][] armorTable;
    static int[][] accessoryTable;
    static int pendingDelay = 0;
    static boolean flagDirty = false;
    static int[] eventQueue = new int[128];
    static int eventCount = 0;
    static int[] actionArgs = null;

    static int battleResult = 0;
    static int defaultMenu = -1;
    static int unitTotal;
    static int scoreStreak = 0;
    static int inputDelay = 0;
    static int renderFlags = 0;
    static boolean busy;
    static String[] stringTable;

    /**
     * Returns how far a move of up to distance pixels can go before entering a blocked 16-pixel
     * cell. Coordinates are expected to be non-negative, because integer division truncates toward
     * zero, so pixels -15 to 15 all fall in cell 0.
     */
    static int findClearDistance(int x, int y, int direction, int distance) {
        // Determine target cell and next cell along a direction, then clamp if blocked
        int targetX = -1;
        int targetY = -1;
        int nextX = 0;
        int nextY = 0;

        int cellX = x / 16;
        int cellY = y / 16;

        switch (direction) {
            case DIR_NORTH:
                targetY = y;
                nextY = targetY - distance;
                nextX = x;
                break;
            case DIR_EAST:
                targetX = x;
                nextX = targetX + distance;
                nextY = y;
                break;
            case DIR_SOUTH:
                targetY = y;
                nextY = targetY + distance;
                nextX = x;
                break;
            case DIR_WEST:
                targetX = x;
                nextX = targetX - distance;
                nextY = y;
                break;
        }

        int nextCellX = nextX / 16;
        int nextCellY = nextY / 16;

        // If still within the same cell, just return full distance
        if (cellX == nextCellX && cellY == nextCellY) {
            return distance;
        }

        // Check if next position hits an obstacle
        int tiles = tileAtPixel(nextX, nextY);
        if (tiles < 0) {
            return distance;
        }

        // If we reach here, a collision is detected
        switch (direction) {
            case DIR_NORTH:
                return targetY - (nextCellY + 1) * 16;
            case DIR_EAST:
                return nextCellX * 16 - 1 - targetX;
            case DIR_SOUTH:
                return nextCellY * 16 - 1 - targetY;
            case DIR_WEST:
                return targetX - (nextCellX + 1) * 16;
        }
        // Reached only for a direction outside the four DIR_ constants.
        return -1;
    }

    /**
     * Big-endian. The 0xff mask prevents sign extension, so 01 02 03 04 reads as 0x01020304.
     */
    private static int readInt32(byte[] data, int offset) {
        int result = 0;
        for (int i = 0; i < 4; i++) {
            result <<= 8;
            byte b = data[offset+i];
            result |= (0xff & b);
        }
        return result;
    }

    /**
     * Signed big-endian: FF FE reads as -2.
     */
    private static short readInt16(byte[] data, int offset) {
        short result = 0;
        for (int i = 0; i < 2; i++) {
            result = (short)(result << 8);
            byte b = data[offset+i];
            result |= (0xff & b);
        }
        return result;
    }

    /**
     * Writes big-endian, matching readInt16. Bits above the low 16 are dropped.
     */
    private static void writeInt16(byte[] data, int i, int value) {
        for (int j = 0; j < 2; j++) {
            data[i + 1 - j] = (byte) (value & 0xff);
            value >>>= 8;
        }
    }

    /**
     * The edges are inclusive, so the rectangle spans w+1 by h+1 pixels.
     */
    private static boolean isInsideRect(int px, int py, int x, int y, int w, int h) {
        px -= x;
        py -= y;
        if (px < 0 || px > w || py < 0 || py > h) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Rectangles that only touch, where x+w == x1, still count as overlapping.
     */
    static boolean rectsOverlap(int x, int y, int w, int h, int x1, int y1, int w1, int h1) {
        boolean hx = false;
        boolean hy = false;
        if (x < x1) {
            if (x + w < x1) {
            } else {
                hx = true;
            }
        } else {
            if (x1 + w1 < x) {
            } else {
                hx = true;
            }
        }

        if (y < y1) {
            if (y + h < y1) {
            } else {
                hy = true;
            }
        } else {
            if (y1 + h1 < y) {
            } else {
                hy = true;
            }
        }

        if (hx && hy) {
            return true;
        }
        return false;
    }

    /**
     * Truncates toward zero. b == 0 throws ArithmeticException.
     */
    private static int divide(int a, int b) {
        int result = 0;
        result = a / b;
        return result;
    }

    private static void drawFrames(Graphics g, int x, int y, int dx, int dy, Sprite spr, int baseIndex, int count, int step, int cursorIndex, int cursorOffset) {
        setFullClip(g);
        for (int i = 0; i < count; i ++) {
            int n = baseIndex + i * step;
            if (i == cursorIndex) {
                n += cursorOffset;
            }
            spr.drawAt(g, x, y, n);
            x += dx;
            y += dy;
        }
    }

    /**
     * Only the cursor item uses its base icon. All others are shifted by offset.
     */
    private static void drawStrip(Graphics g, int x, int index, int count, int offset, int posx, int posy, int stepx, int stepy, int cursorIndex) {
        for (int i = 0; i < count; i++) {
            if (cursorIndex == i) {
                drawIconByType(g, x + i, posx, posy, index);
            } else {
                drawIconByType(g, x + i + offset, posx, posy, index);
            }
            posx += stepx;
            posy += stepy;
        }
    }

    private static void setFullClip(Graphics g) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * top1 is the corner frame, top the horizontal edge and top2 the vertical edge. A negative
     * index skips that part. Corners are drawn last so they cover the ends of the edges.
     */
    private static void drawFramedBox(Graphics g, int color, int x, int y, int w, int h, int top1, int top, int top2) {
        int border22 = 0;
        int border33 = 0;
        int border10 = 0;
        int border88 = 0;

        if (top1 >= 0) {
            border22 = uiSprite.getWidth(top1);
            border33 = uiSprite.getHeight(top1);
        }
        if (top >= 0) {
            border10 = uiSprite.getHeight(top);
        }
        if (top2 >= 0) {
            border88 = uiSprite.getWidth(top2);
        }

        // The fill is inset by the edge thickness but grows by 1 pixel on each side, so it meets
        // the edges without a gap.
        fillClippedRect(g, color, x + border88 - 1, y + border10 - 1, w - border88*2 +2, h - border10*2 + 2);

        int dx = x + border22;
        int dy = y;
        g.setClip(x + border22, y, w - border22*2, h);
        int loop1 = 0;
        if (top >= 0) {
            int spw = uiSprite.getWidth(top);
            for (dx = x + border22; dx < (x + w - spw); dx += spw)
            {
                uiSprite.drawFrame(g, top, dx, y, 0);
                uiSprite.drawFrame(g, top, dx, y + h - border10, 1);
            }
            // A final tile aligned to the far edge covers any leftover width that is not a whole
            // tile.
            uiSprite.drawFrame(g, top, x + w - spw, y, 0);
            uiSprite.drawFrame(g, top, x + w - spw, y + h - border10, 1);
        }
        if (top2 >= 0) {
            dx = x;
            int sph = uiSprite.getHeight(top2);
            for (dy = y + border33; dy < (y + h - sph); dy += sph) {
                uiSprite.drawFrame(g, top2, dx, dy, 0);
                uiSprite.drawFrame(g, top2, dx + w - border88, dy, 2);
            }
            uiSprite.drawFrame(g, top2, dx, y + h - sph, 0);
            uiSprite.drawFrame(g, top2, dx + w - border88, y + h - sph, 2);
        }
        if (top1 >= 0) {
            uiSprite.drawFrame(g, top1, x, y, 0);
            uiSprite.drawFrame(g, top1, x + w - border22, y, 2);
            uiSprite.drawFrame(g, top1, x, y + h - border33, 1);
            uiSprite.drawFrame(g, top1, x + w - border22, y + h - border33, 3);
        }
        // The clip is always left at full screen for later drawing.
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * Returns a value in [min, max). max equal to min throws ArithmeticException.
     */
    static int randomRange(int min, int max) {
        int rand = random.nextInt();
        rand = Math.abs(rand);
        return rand % (max - min) + min;
    }

    /**
     * Four copies offset by 1 pixel in the stroke color form the outline. The outline is skipped
     * when the two colors match.
     */
    private static void drawLabel(Graphics g, int s, int x, int y, int type, int color, int stroke_color) {
        if (color != stroke_color) {
            String msg = stringTable[s];
            g.setColor(stroke_color);
            
            g.drawString(msg, x + 1, y, type);
            g.drawString(msg, x, y + 1, type);
            g.drawString(msg, x - 1, y, type);
            g.drawString(msg, x, y - 1, type);
        }
        g.setColor(color);
        g.drawString(stringTable[s], x, y, type);
    }

    private static void drawNumber(Graphics g, long n, int x, int y, int type, int color, int stroke_color) {
        String msg = "" + n;
        if (color != stroke_color) {
            g.setColor(stroke_color);

            g.drawString(msg, x + 1, y, type);
            g.drawString(msg, x, y + 1, type);
            g.drawString(msg, x - 1, y, type);
            g.drawString(msg, x, y - 1, type);
        }
        g.setColor(color);
        g.drawString(msg, x, y, type);
    }

    private static void drawOutlinedText(Graphics g, String msg, int x, int y, int type, int color, int stroke_color) {
        if (color != stroke_color) {
            g.setColor(stroke_color);

            g.drawString(msg, x + 1, y, type);
            g.drawString(msg, x, y + 1, type);
            g.drawString(msg, x - 1, y, type);
            g.drawString(msg, x, y - 1, type);
        }
        g.setColor(color);
        g.drawString(msg, x, y, type);
    }

    /**
     * Lines break by character count, not at words. With maxlines <= 0, a 25-character string and
     * line_width 10 give 25/10+1 = 3 lines. Lines are line_box pixels apart.
     */
    private static void drawWrappedText(Graphics g, int sid, int x, int y, int anchor, int color, int stroke_color, int line_width, int maxlines) {
        String msg = stringTable[sid];
        int nLen = msg.length();
        int start = 0;
        int len = line_width;
        int lines = maxlines > 0 ? maxlines : nLen / line_width + 1;

        for (int l = 0; l < lines; l++) {
            if (start >= nLen) {
                return;
            }
            if ((start + line_width) >= nLen) {
                len = nLen - start;
            }

            if (color != stroke_color) {
                g.setColor(stroke_color);
                g.drawSubstring(msg, start, len, x - 1, y + l * line_box, anchor);
                g.drawSubstring(msg, start, len, x + 1, y + l * line_box, anchor);
                g.drawSubstring(msg, start, len, x, y + l * line_box -1, anchor);
                g.drawSubstring(msg, start, len, x, y + l * line_box +1, anchor);
            }
            g.setColor(color);
            g.drawSubstring(msg, start, len, x, y + l * line_box, anchor);
            start += len;
        }
    }
    /**
     * Leaves the clip at full screen rather than restoring the caller's clip.
     */
    private static void fillClippedRect(Graphics g, int color, int x, int y, int w, int h) {
        g.setColor(color);
        g.setClip(x,y,w,h);
        g.fillRect(x,y,w,h);
        g.setClip(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
    }

    private static void drawClippedRect(Graphics g, int color, int x, int y, int w, int h) {
        g.setColor(color);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.drawRect(x, y, w, h);
    }

    /**
     * Compare against a squared radius to avoid a square root. Coordinate differences above 46340
     * overflow int.
     */
    static int squaredDistance(int x1, int y1, int x2, int y2) {
        return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
    }

    /**
     * Numbered clockwise from north.
     */
    private static final int DIR_NORTH = 0;
    private static final int DIR_WEST = 3;
    private static final int DIR_SOUTH = 2;
    private static final int DIR_EAST = 1;

    /**
     * Direction from target to object. Equal offsets, as with dx=3 and dy=-3, pick the vertical
     * axis, here north. Returns -1 when the two points coincide.
     */
    static int directionTo(int targetX, int targetY, int objectX, int objectY) {
        if (targetX == objectX && targetY == objectY)
            return -1;

        int dy = objectY - targetY;
        int dx = objectX - targetX;

        if (Math.abs(dy) < Math.abs(dx)) {
            return dx >= 0 ? DIR_EAST : DIR_WEST;
        } else {
            return dy >= 0 ? DIR_SOUTH : DIR_NORTH;
        }
    }

    /**
     * Glyph frames are index+0 to index+9 for the digits, index-1 for '-' and index-2 for '+'. The
     * plus sign appears only while editing a positive value.
     */
    private static void drawSignedNumber(Graphics g, int index, boolean editing, int value, int x, int y, int anchor) {
        StringBuffer number = new StringBuffer(Integer.toString(value));
        if (editing &&  value > 0){
            number.insert(0, "+");
        }
        char[] ch = number.toString().toCharArray();
        
        Sprite s = uiSprite;
        int length = ch.length;
        int w = 0;
        int h = 0;
        int totalw = 0;
        int baseIndex = index;
        // Right-aligned digits are drawn backwards from x
        if (anchor != 0 && (anchor & Graphics.LEFT) == 0) {
            for (int i = length - 1; i >= 0; i--)
            {
                if (ch[i] == '+')
                    index = baseIndex - 2;
                else if (ch[i] == '-')
                    index = baseIndex - 1;
                else
                    index = ch[i] - '0' + baseIndex;
                w = s.getWidth(index);
                s.drawFrame(g, index, x - w, y, 0);
                x -= w;
            }
        } else {
            for (int i = 0; i < length; i++)
            {
                if (ch[i] == '+')
                    index = baseIndex - 2;
                else if (ch[i] == '-')
                    index = baseIndex - 1;
                else
                    index = ch[i] - '0' + baseIndex;
                w = s.getWidth(index);
                s.drawFrame(g, index, x, y, 0);
                x += w;
            }
        }
    }

    private static void drawEdgeIcons(Graphics g, int leftIcon, int rightIcon, int color, int strokeColor) {
        if (leftIcon >= 0)
        {
            // 4 and 236 place the labels 4 pixels inside each screen edge.
            drawLabel(g, leftIcon, 4, iconMarginY, Graphics.TOP | Graphics.LEFT, color, strokeColor);
        }
        if (rightIcon >= 0)
        {
            drawLabel(g, rightIcon, 236, iconMarginY, Graphics.TOP | Graphics.RIGHT, color, strokeColor);
        }
    }

    /**
     * Types 0 to 3 are byte, short, int and unsigned byte. Any other type reads an unsigned short.
     * A read error yields 0.
     */
    private static int readNumber(DataInputStream dis, int type) {
        int n = 0;
        try {
            switch (type) {
                case 0:
                    n = dis.readByte();
                    break;
                case 1:
                    n = dis.readShort();
                    break;
                case 2:
                    n = dis.readInt();
                    break;
                case 3:
                    n = dis.readUnsignedByte();
                    break;
                default:
                    n = dis.readUnsignedShort();
                    break;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return n;
    }

    /**
     * A single read may fill fewer than len bytes, and the rest stay zero.
     */
    private static byte[] readBytes(DataInputStream dis, int len) {
        byte[] buffer = new byte[len];
        try {
            dis.read(buffer);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buffer;
    }

    /**
     * After a read error the remaining entries stay zero.
     */
    private static short[] readShorts(DataInputStream dis, int count) {
        short[] shorts = new short[count];
        try {
            for (int i = 0; i < count; i++) {
                shorts[i] = dis.readShort();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return shorts;
    }

    /**
     * Assumes at least four heroes. loadCellState must run before 4 and 6 are copied into 3 and 5,
     * because it recomputes them.
     */
    private static void resetCursors() {
        for (int i = 0; i < 4; i++)
        {
            heroes[i].heroValues[13] = 0;
            for (int ev = 14; ev <= 16; ev++) {
                heroes[i].heroValues[ev] = -1;
            }
            loadCellState(i);

            heroes[i].heroValues[1] = 0;
            heroes[i].heroValues[3] = heroes[i].heroValues[4];
            heroes[i].heroValues[5] = heroes[i].heroValues[6];

            heroes[i].heroValues[17] = 0;
        }
    }

    /**
     * Covers levels len-range through len inclusive, so range must not exceed value 13. Cells that
     * are already flagged or negative are skipped, so each cell is queued at most once.
     */
    private static void markCellRange(int unit, boolean notify, int range) {
        Sprite role = heroes[unit];
        int len = role.heroValues[13];
        for (int i = len - range; i <= len; i++){
            int cell = cellData[unit][i][0];
            if (cell >= 0) {
                if (!role.hasFlag(cell)) {
                    role.setFlag(cell, 1);
                    if (notify) {
                        queueAction(3, unit, cell, 0);
                    }
                }
            }
        }
    }

    /**
     * Slots 14, 15 and 16 pick rows from the base, armor and accessory tables. A negative slot is
     * empty. Every row holds three (stat, bonus) pairs in columns 0 to 5.
     */
    private static void loadCellState(int unit){
        int ev = 13;
        int len = heroes[unit].heroValues[ev];
        int[] inc = new int[10];
        for (int i = 14; i<= 16; i++) {
            ev = heroes[unit].heroValues[i];
            if (ev < 0) {
                continue;
            }
            int[][] cb;
            switch (i) {
                case 15:
                    cb = armorTable;
                    break;
                case 16:
                    cb = accessoryTable;
                    break;
                default:
                    cb = baseTable;
                    break;
            }

            // Pairs of (stat index, bonus); index 8 is skipped
            for (int j = 0; j <= 4; j += 2) {
                if (cb[ev][j] != 8) {
                    inc[cb[ev][j]] += cb[ev][j + 1];
                }
            }
        }
        // Values 0 and 2 come from the current level row and the next one. The last row is reused
        // when no next row exists.
        heroes[unit].heroValues[0] = cellData[unit][len][3];
        heroes[unit].heroValues[2] = ((len + 1) < cellData[unit].length) ? cellData[unit][len + 1][3] : cellData[unit][len][3];
        heroes[unit].heroValues[1] = Math.min(heroes[unit].heroValues[1], heroes[unit].heroValues[2]);
        heroes[unit].heroValues[4] = cellData[unit][len][4] + inc[0];
        heroes[unit].heroValues[6] = cellData[unit][len][5] + inc[1];
        heroes[unit].heroValues[7] = cellData[unit][len][6] + inc[2];
        heroes[unit].heroValues[8] = cellData[unit][len][7] + inc[3];
        heroes[unit].heroValues[9] = cellData[unit][len][8] + inc[4];
        heroes[unit].heroValues[11] = cellData[unit][len][10] + inc[6];
        heroes[unit].heroValues[10] = cellData[unit][len][9] + inc[5];
        heroes[unit].heroValues[12] = cellData[unit][len][11];
        // Current values 1, 3 and 5 are clamped only after their maxima are recomputed, so
        // equipment loss cannot leave them above the new caps.
        heroes[unit].heroValues[3] = Math.min(heroes[unit].heroValues[3], heroes[unit].heroValues[4]);
        heroes[unit].heroValues[5] = Math.min(heroes[unit].heroValues[5], heroes[unit].heroValues[6]);
    }

    /**
     * eventQueue stores (key, total) pairs, so its 128 ints hold at most 64 distinct keys. A
     * repeated key adds to its existing total.
     */
    private static void accumulate(int key, int value) {
        boolean found = false;
        for (int i = 0; i < eventCount; i++) {
            if (eventQueue[(i << 1)] == key) {
                eventQueue[(i << 1) + 1] += value;
                found = true;
                break;
            }
        }
        if (!found) {
            eventQueue[(eventCount << 1)] = key;
            eventQueue[(eventCount << 1) + 1] = value;
            eventCount++;
        }
    }

    private static void sendCommand(int type, int value, int src) {
        actionArgs[2] = type;
        actionArgs[0] = value;
        actionArgs[1] = src;
        actionArgs[3] = 1;
        dispatchEvent((byte) 2);
    }

    /**
     * The previous mode is kept in defaultMenu before switching.
     */
    private static void changeMode(int mode) {
        defaultMenu = battleResult;
        battleResult = mode;
    }

    /**
     * Every actor and the pending sprite are shown before busy is computed, so the idle test sees
     * this frame's state. Modes 8 and 9 do nothing.
     */
    private static void updateFrame() {
        busy = false;
        for (int i = 0; i < unitTotal; i++) {
            actors[i].show();
        }
        pendingSprite.show();
        busy = allUnitsIdle();
        // Each mode starts from all four render bits set, and some modes narrow them to 7.
        renderFlags = 15;
        switch (battleResult) {
            case 0: {
                if (hasPendingInput()) {
                    break;
                }
                advanceStage();
                break;
            }
            case 1: {
                resolveTurn();
                break;
            }
            case 2: {
                hasPendingInput();
                finishRound();
                break;
            }
            case 3: {
                handleInput2(activeMenu);
                break;
            }
            case 4: {
                runActionQueue();
                renderFlags = 7;
                break;
            }
            case 5: {
                handleConfirm();
                break;
            }
            case 6: {
                updateMenu();
                break;
            }
            case 7: {
                shutdownGame();
                break;
            }
            case 10: {
                beginRound();
                break;
            }
            case 11: {
                finishScene();
                break;
            }
            case 12: {
                advanceActiveUnit();
                break;
            }
            case 13:
                renderFlags = 7;
                closeDialog();
                break;
            case 14: {
                advanceScene();
                break;
            }
            case 15:
                startBattleScene();
                break;
            default:
                break;
        }
        updateTimers();
        // The quit request lasts only one frame.
        SceneNode.quitRequested=false;
        if (flagDirty) {
            // A dirty flag forces render bits 1 to 4 back on after the mode and timers have run.
            flagDirty = false;
            renderFlags |= 7;
        }
    }

    /**
     * Runs once per frame after the mode handler. While the wobble is active the offsets move by
     * tileW and tileH and reverse whenever they reach 0 or 4 or go past them. With stepX=-2 the
     * offsets run 2, 4, 2, 0, 2. When the wobble ends both offsets return to 0.
     */
    private static void updateTimers() {
        if (frameTick > 0) {
            frameTick--;
            // A pending frameTick clears render bit 1 for this frame.
            renderFlags &= ~1;
        }
        if (pauseTick > 0) {
            pauseTick--;
            if (cursorY <= 0 || cursorY >= 4) {
                tileW *= -1;
            }
            if (cursorStep <= 0 || cursorStep >= 4) {
                tileH *= -1;
            }
            cursorY += tileW;
            cursorStep += tileH;
        } else {
            cursorY = 0;
            cursorStep = 0;
        }
    }

    /**
     * A new wobble is ignored while one is still running, so its steps and length are not
     * overwritten.
     */
    private static void startWobble(int ticks, short stepX, short stepY) {
        if (pauseTick <= 0) {
            tileW = stepX;
            tileH = stepY;
            pauseTick = ticks;
        }
    }

    /**
     * finished is set before hide(), and teardown runs only if it is still true afterwards. The
     * scene is cleaned up before it is released, and the reference is cleared before the mode
     * changes to the scene's successor.
     */
    private static void finishScene() {
        Scene.finished = true;

        currentScene.hide();
        if (Scene.finished) {
            cleanupScene();
            currentScene.release();
            currentScene = null;
            changeMode(Scene.nextScene);
            actionArgs[3] = 1;
        }
    }

    /**
     * Acts only once all units are idle. pend stays true unless a unit in state 1 lacks bit 0 of
     * value 18. done stays true unless a unit in state 0 lacks that bit.
     */
    private static void updateMenu() {
        boolean pend = true;
        boolean done = true;
        if (busy) {
            inputDelay = 31;
            for (int i = 0; i < unitTotal; i++) {
                Sprite chara = actors[i];
                if (chara.heroValues[17] == 1) {
                    if ((chara.heroValues[18] & 1) != 0) {
                        chara.partyIndices[1] = 0;
                    } else {
                        pend = false;
                    }

                } else if (chara.heroValues[17] == 0) {
                    if ((chara.heroValues[18] & 1) == 0) {
                        done = false;
                    }
                }
            }
            // Units in state 0 without bit 0 restart animation 11 before the turn events resolve
            // and the queue mode (4) starts.
            if (pend) {
                scoreStreak = 0;
                for (int i = 0; i < unitTotal; i++) {
                    Sprite chara = actors[i];
                    if (chara.heroValues[17] == 0 && (chara.heroValues[18] & 1) == 0) {
                        chara.flagI = false;
                        chara.playAnim(11);
                    }
                }
                resolveTurnEvents();
                changeMode(4);
            } else if (done) {
                // If actionArgs[1] is 1, the streak is set to 1 and the queue runs. Otherwise a
                // kind-6 control effect and a full-screen info dialog are opened, and mode 14
                // begins.
                if (actionArgs[1] == 1) {
                    scoreStreak = 1;
                    resolveTurnEvents();
                    changeMode(4);
                } else {
                    releaseEffectList();
                    Effect controlActor;
                    (controlActor = Effect.obtain()).kind = 6;
                    controlActor.count = 1;
                    playerActor.attach(controlActor);

                    dialog = SceneNode.obtain();
                    dialog.configure(DIALOG_TEXT_INFO, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, true);
                    dialog.dirty = true;
                    dialog.model = controlActor;
                    dialog.show();
                    changeMode(14);
                }
            } else {
                // Some units are still pending, so control passes to the active-unit mode (12).
                changeMode(12);
            }
        }
    }
}
