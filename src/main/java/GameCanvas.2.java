import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Map loading and unloading, tile drawing, scrolling, key state tracking and sprite sorting.
public final class GameCanvas extends Canvas implements Runnable, GameListener {
    static Scene currentScene;

    static SceneNode dialog = null;
    static SceneNode shopPanel = null;
    static SceneNode battlePanel = null;
    static SceneNode dialogPanel = null;
    static SceneNode activeMenu = null;

    static int tickCounter; // 淡出循环步数计数器
    static int cameraX; // 淡出循环计数器, 淡出循环步数时 >0
    static int bonusPoints;
    static int counter;

    static short cursorX; // 屏幕坐标偏移
    static short cursorY;

    static int backColorTop;
    static int backColorBottom;
    static int stageState;
    static int beginEnemyTurn;

    static Sprite activeUnit = null;

    static Sprite chooseEnemyAction = null;
    static int currentCmd = -1;

    static byte[] prevKeyStates;
    static byte[] keyStates;

    static int[] partyIndices = new int[4];

    static int[] stateValues = new int[16];
    static int[] slotValues = new int[16];
    static byte[] counterModes = new byte[16];
    static int gold = 0;
    static int actionCount = 0;

    /*游戏画面*/
    static int activeLayers = 0;
    static byte[] layerKinds;
    static int mapCols;
    static int mapRows;
    static boolean audioEnabled;
    static Image backBuffer;
    static Graphics backGraphics;
    static Image[] tileImages; // 地图精灵图片
    static int[] sheetColumns;
    static short[][] tileIndexes;
    static byte[][] tileFlags;
    static int collisionLayer = -1;
    static int mapPixelWidth = 0;
    static int mapPixelHeight = 0;

    static int scrollOffsetX = 0;
    static int viewOriginX = 0;

    static DataInputStream mapReader;

    static int lastResult = -1;
    static int lastChoice = -1; // 选择关卡
    static int[] itemCounts = new int[255];

    static Sprite[] actorList = null;

    static Image[] imageCache = null;
    static boolean[] imageUsed = null;

    static Sprite iconSprite = null;
    static Sprite hudRight = null;

    static int actionCount2 = 0; // 已注册精灵的数据
    static Sprite[] activeSprites = new Sprite[256];

    static Sprite[] heroes = null; // 我队的主角们

    static int cameraX2 = 0;
    static int cameraY = 0;
    static int viewWidth = 240;
    static int viewHeight = 320;

    static int[][] eventTable;

    static int bonusPoints2 = 0;
    static int lastStartCol;
    static int lastEndCol;
    static int lastStartRow;
    static int lastEndRow;

    static boolean sceneRunning = true;

    static Sprite cursorActor;
    static Sprite cursorTarget;
    static int dialogIndex = -1;

    /**
     * Map layout: layer count, one kind per layer, columns, rows, tile indexes per layer, then
     * packed flags per layer. The last layer is for collision and the one before it is the
     * overlay. Only layers below those two go into the back buffer.
     */
    private static void loadMap() {
        mapReader = new DataInputStream(
                "".getClass().getResourceAsStream(new StringBuffer("/map").append(lastChoice).append(".bin").toString()));

        activeLayers = readNumber(mapReader, 0);
        collisionLayer = activeLayers - 1;
        layerKinds = new byte[activeLayers];
        tileImages = new Image[activeLayers];
        sheetColumns = new int[activeLayers];
        tileIndexes = new short[activeLayers][];
        tileFlags = new byte[activeLayers][];
        for (int layer = 0; layer < activeLayers; layer++) {
            layerKinds[layer] = (byte) readNumber(mapReader, 0);
        }

        // 读入宽和高
        mapCols = readNumber(mapReader, 1);
        mapRows = readNumber(mapReader, 1);

        for (int layer = 0; layer < activeLayers; layer++) {
            tileIndexes[layer] = new short[mapCols * mapRows];
            for (int cell = 0; cell < mapCols * mapRows; cell++) {
                tileIndexes[layer][cell] = (short) readNumber(mapReader, 1);
            }
        }
        // two bits per cell, four cells per byte
        for (int layer = 0; layer < activeLayers; layer++) {
            // Rounds up to whole bytes: 300 cells need 75 bytes, 301 need 76.
            int cellCount = (mapCols * mapRows >> 2) + (mapCols * mapRows % 4 == 0 ? 0 : 1);
            tileFlags[layer] = new byte[cellCount];
            for (int index = 0; index < cellCount; index++) {
                tileFlags[layer][index] = (byte) readNumber(mapReader, 0);
            }
        }

        try {
            mapReader.close();
        } catch (IOException error) {
            IOException copy = error;
            error.printStackTrace();
        }

        mapReader = null;
        System.gc();
    }

    private static void unloadMap() {
        layerKinds = null;
        sheetColumns = null;
        // sheetColumns becomes null here, so drawOverlay returns early until the next load.
        tileIndexes = new short[activeLayers][];
        tileFlags = new byte[activeLayers][];
        if (tileImages != null) {
            for (int layer = 0; layer < activeLayers; layer++) {
                tileImages[layer] = null;
            }

            tileImages = null;
        }

        if (null != tileIndexes) {
            for (int layer = 0; layer < tileIndexes.length; layer++) {
                tileIndexes[layer] = null;
            }
            tileIndexes = (short[][]) null;
        }

        if (null != tileFlags) {
            for (int layer = 0; layer < tileFlags.length; layer++) {
                tileFlags[layer] = null;
            }
            tileFlags = (byte[][]) null;
        }
        System.gc();
    }

    private static void drawBackground2(Graphics graphics) {
        // Integer division truncates toward zero, so negative offsets are floored by hand. cursorX
        // = -5 gives 0, which is corrected to column -1.
        int startCol = cursorX / 16;
        if (cursorX < 0 && cursorX % 16 != 0) {
            startCol--;
        }

        // 240 pixels is 15 columns; the sixteenth covers the partial column of an unaligned
        // scroll.
        int startRightCol = startCol + 15 + 0;
        int startRow = cursorY / 16;
        if (cursorY < 0 && cursorY % 16 != 0) {
            startRow--;
        }
        int startBottomRow = startRow + (scrollOffsetX / 16) + 1;

        // When this flag is set, the whole visible region is redrawn once and the flag is cleared.
        // Later frames draw only the edges.
        if (audioEnabled) {
            audioEnabled = false;
            drawTileRegion(backGraphics, startCol, startRow, startRightCol, startBottomRow);
            lastStartCol = startCol;
            lastStartRow = startRow;
            lastEndCol = startRightCol;
            lastEndRow = startBottomRow;
        }

        // redraw only the newly exposed columns and rows of the wrapped back buffer
        if (lastStartCol != startCol) {
            int startX;
            int lastX;
            if (lastStartCol < startCol) {
                startX = lastEndCol + 1;
                lastX = startRightCol;
            } else {
                startX = startCol;
                lastX = lastStartCol - 1;
            }
            drawTileRegion(backGraphics, startX, startRow, lastX, startBottomRow);
            lastStartCol = startCol;
            lastEndCol = startRightCol;
        }
        if (lastStartRow != startRow) {
            int startY;
            int lastY;
            if (lastStartRow < startRow) {
                startY = lastEndRow + 1;
                lastY = startBottomRow;
            } else {
                startY = startRow;
                lastY = lastStartRow - 1;
            }
            drawTileRegion(backGraphics, startCol, startY, startRightCol, lastY);
            lastStartRow = startRow;
            lastEndRow = startBottomRow;
        }

        // The back buffer wraps modulo mapPixelWidth by mapPixelHeight, so both must be nonzero
        // here. Adding the size once keeps the result non-negative for a cursor down to minus one
        // full width.
        int screenX = (cursorX + mapPixelWidth) % mapPixelWidth;
        int scrollY = (cursorY + mapPixelHeight) % mapPixelHeight;

        // If the view's right edge wraps past the buffer edge, the view is split into two pieces.
        // With width 256 and cursorX 200, screenX is 200 and lastRightX is 440 % 256 = 184, so the
        // left piece is 240 - 184 = 56 pixels wide.
        int lastRightX = (cursorX + 240) % mapPixelWidth;
        int lastBottomY = (cursorY + scrollOffsetX) % mapPixelHeight;
        // Up to four blits cover the view, depending on whether it wraps horizontally, vertically
        // or both. scrollOffsetX serves as the visible height in pixels.
        if (lastRightX > screenX) {
            if (lastBottomY > scrollY) {
                drawImageClipped(graphics, screenX, scrollY, 240, scrollOffsetX, 0, viewOriginX);
                return;
            }
            drawImageClipped(graphics, screenX, scrollY, 240, scrollOffsetX - lastBottomY, 0, viewOriginX);
            drawImageClipped(graphics, screenX, 0, 240, lastBottomY, 0, viewOriginX + scrollOffsetX - lastBottomY);
            return;
        }
        if (lastBottomY > scrollY) {
            drawImageClipped(graphics, screenX, scrollY, 240 - lastRightX, scrollOffsetX, 0, viewOriginX);
            drawImageClipped(graphics, 0, scrollY, lastRightX, scrollOffsetX, 240 - lastRightX, viewOriginX);
            return;
        }
        drawImageClipped(graphics, screenX, scrollY, 240 - lastRightX, scrollOffsetX - lastBottomY, 0, viewOriginX);
        drawImageClipped(graphics, screenX, 0, 240 - lastRightX, lastBottomY, 0, viewOriginX + scrollOffsetX - lastBottomY);
        drawImageClipped(graphics, 0, scrollY, lastRightX, scrollOffsetX - lastBottomY, 240 - lastRightX, viewOriginX);
        drawImageClipped(graphics, 0, 0, lastRightX, lastBottomY, 240 - lastRightX, viewOriginX + scrollOffsetX - lastBottomY);
    }

    /**
     * Draws the layer below the collision layer straight to the screen after the sprites, so it
     * covers them. The loop may run one cell past the view; cells outside the map are skipped.
     */
    private static void drawOverlay(Graphics graphics) {
        if (null == sheetColumns) {
            return;
        }

        int kind = sheetColumns[activeLayers - 2];
        int startCol = cursorX / 16;
        int startRow = cursorY / 16;
        int endCol = ceilDiv(cursorX + 240, 16);
        int endRow = ceilDiv(cursorY + 320, 16);
        if (sceneRunning) {
            for (int row = startRow; row <= endRow; row++) {
                int py = (row * 16) - cursorY;
                for (int col = startCol; col <= endCol; col++) {
                    int cell;
                    if (col >= 0 && col < mapCols && row >= 0 && row < mapRows) {
                        cell = row * mapCols + col;
                    } else {
                        cell = -1;
                    }

                    if (cell >= 0 && tileIndexes[activeLayers - 2][cell] >= 0) {
                        int px = col * 16 - cursorX;
                        // The two-bit value of a cell sits high bits first within its byte. For
                        // cell 5 that is byte 1, shifted right by (3-1)*2 = 4. The value goes
                        // straight to drawRegion as an MIDP transform: 0 none, 1
                        // mirror-rotate-180, 2 mirror, 3 rotate-180.
                        int flag = tileFlags[activeLayers - 2][cell / 4] >> ((3 - (cell % 4)) * 2) & 3;
                        int sx = (tileIndexes[activeLayers - 2][cell] % kind) * 16;
                        int sy = (tileIndexes[activeLayers - 2][cell] / kind) * 16;
                        graphics.setClip(px, py, 16, 16);
                        graphics.drawRegion(tileImages[activeLayers - 2], sx, sy, 16, 16, flag, px, py, 0);
                    }

                }
            }
        }
        // Restores the full-screen clip that the per-tile clips narrowed.
        graphics.setClip(0, 0, 240, 320);
    }

    private static void drawTileRegion(Graphics graphics, int startX, int startY, int endX, int endY) {
        int unused = 0;

        int originX = (startX * 16 + mapPixelWidth) % mapPixelWidth;
        int originY = (startY * 16 + mapPixelHeight) % mapPixelHeight;
        for (int row = startY; row <= endY; row++) {
            int px = originX;
            for (int col = startX; col <= endX; col++) {
                int cell;
                if (col >= 0 && col < mapCols && row >= 0 && row < mapRows) {
                    cell = row * mapCols + col;
                } else {
                    cell = -1;
                }
                if (cell >= 0) {
                    for (int layer = 0; layer < activeLayers - 2; layer++) {
                        short tile;
                        if ((tile = tileIndexes[layer][cell]) > -1) {
                            // Only the low 12 bits select the tile. The overlay layer uses its
                            // index unmasked.
                            int index = tile & 4095;
                            int columns = sheetColumns[layer];
                            int sy = (index / columns) * 16;
                            int sx = (index % columns) * 16;
                            int flag = tileFlags[layer][cell / 4] >> ((3 - (cell % 4)) * 2) & 3;

                            graphics.setClip(px, originY, 16, 16);
                            graphics.drawRegion(tileImages[layer], sx, sy, 16, 16, flag, px, originY, 0);

                        }
                    }
                }
                px += 16;
                if (px >= mapPixelWidth) {
                    px -= mapPixelWidth;
                }
            }

            originY += 16;
            if (originY >= mapPixelHeight) {
                originY -= mapPixelHeight;
            }
        }

    }

    /**
     * Draws backBuffer so that buffer point (drawX, drawY) lands on screen at (regionX, regionY).
     * The clip is that screen region intersected with the camera rectangle cameraX2, cameraY,
     * viewWidth, viewHeight.
     */
    private static void drawImageClipped(Graphics graphics,
            int drawX, int drawY,
            int regionW, int regionH,
            int regionX, int regionY) {
        int left = GameCanvas.cameraX2;
        int top = GameCanvas.cameraY;
        int clipRight = GameCanvas.cameraX2 + viewWidth;
        int clipBottom = GameCanvas.cameraY + viewHeight;

        int right = regionX + regionW;
        int bottom = regionY + regionH;
        if (left < regionX) {
            left = regionX;
        }
        if (top < regionY) {
            top = regionY;
        }
        if (clipRight > right) {
            clipRight = right;
        }
        if (clipBottom > bottom) {
            clipBottom = bottom;
        }
        graphics.setClip(left, top, clipRight - left, clipBottom - top);
        graphics.drawImage(backBuffer, regionX - drawX, regionY - drawY, Graphics.TOP | Graphics.LEFT);

    }

    /**
     * Only the upper bound is checked; a past-the-end index returns -1.
     */
    private static int tileAtPixel(int x, int y) {
        int cellX = divide(x, 16);
        int cellY;
        int index;
        if ((index = (cellY = divide(y, 16)) * mapCols + cellX) < tileIndexes[collisionLayer].length) {
            return tileIndexes[collisionLayer][index];
        }
        return -1;
    }

    private static int tileAtIndex(int index) {
        if (index >= 0 && index < tileIndexes[collisionLayer].length) {
            return tileIndexes[collisionLayer][index];
        }
        return -1;
    }

    private static int cellIndexAt(int cellX, int cellY, int dx, int dy) {
        int result = 0;
        if (cellX + dx >= 0 && cellY + dy >= 0
                && cellX + dx < mapCols && cellY + dy < mapRows
                && cellX >= 0 && cellX < mapCols
                && cellY >= 0 && cellY < mapRows) {
            int index;
            return index = (cellY + dy) * mapCols + cellX + dx;
        }
        return -1;
    }

    /**
     * Uses collision-layer tiles, where a negative value means the cell holds no tile. Returns -1
     * if the cell ahead has no tile, and MAX_VALUE if the side cell or the diagonal cell has one.
     * Otherwise it returns the pixel distance along the travel axis to the diagonal cell's origin.
     * Heading east from x = 40 gives |40 - 48| = 8. Coordinates are assumed non-negative.
     */
    private static int edgeDistance(int x, int y, int direction, boolean forward) {
        int best = Integer.MAX_VALUE;
        int cellX = x / 16;
        int cellY = y / 16;
        int targetX = -1;
        int targetY = -1;
        switch (direction) {
        case 0: // 北
            if (tileAtIndex(cellIndexAt(cellX, cellY, 0, -1)) < 0) {
                return -1;
            }
            if (forward) {
                if (tileAtIndex(cellIndexAt(cellX, cellY, 1, 0)) >= 0) {
                    return Integer.MAX_VALUE;
                }
                targetX = cellX + 1;
                targetY = cellY - 1;
            } else {
                if (tileAtIndex(cellIndexAt(cellX, cellY, -1, 0)) >= 0) {
                    return Integer.MAX_VALUE;
                }
                targetX = cellX - 1;
                targetY = cellY - 1;
            }
            best = Math.abs(y - (targetY * 16));
            break;
        case 1: // 东
            if (tileAtIndex(cellIndexAt(cellX, cellY, 1, 0)) < 0) {
                return -1;
            }

            if (forward) {
                if (tileAtIndex(cellIndexAt(cellX, cellY, 0, 1)) >= 0) {
                    return Integer.MAX_VALUE;
                }
                targetX = cellX + 1;
                targetY = cellY + 1;
            } else {
                if (tileAtIndex(cellIndexAt(cellX, cellY, 0, -1)) >= 0) {
                    return Integer.MAX_VALUE;
                }
                targetX = cellX + 1;
                targetY = cellY - 1;
            }
            best = Math.abs(x - (targetX * 16));
            break;
        case 2: // 南
            if (tileAtIndex(cellIndexAt(cellX, cellY, 0, 1)) < 0) {
                return -1;
            }

            if (forward) {
                if (tileAtIndex(cellIndexAt(cellX, cellY, -1, 0)) >= 0) {
                    return Integer.MAX_VALUE;
                }
                targetX = cellX - 1;
                targetY = cellY + 1;
            } else {
                if (tileAtIndex(cellIndexAt(cellX, cellY, 1, 0)) >= 0) {
                    return Integer.MAX_VALUE;
                }
                targetX = cellX + 1;
                targetY = cellY + 1;
            }
            best = Math.abs(y - (targetY * 16));
            break;
        case 3: // 西
            if (tileAtIndex(cellIndexAt(cellX, cellY, -1, 0)) < 0) {
                return -1;
            }

            if (forward) {
                if (tileAtIndex(cellIndexAt(cellX, cellY, 0, -1)) >= 0) {
                    return Integer.MAX_VALUE;
                }
                targetX = cellX - 1;
                targetY = cellY - 1;
            } else {
                if (tileAtIndex(cellIndexAt(cellX, cellY, 0, 1)) >= 0) {
                    return Integer.MAX_VALUE;
                }
                targetX = cellX - 1;
                targetY = cellY + 1;
            }
            best = Math.abs(x - (targetX * 16));
            break;
        default:
            break;
        }
        int targetIndex;
        // The flat index is formed directly. For a direction outside 0..3, targetX and targetY
        // stay -1, the index is negative, and MAX_VALUE is returned.
        if (tileAtIndex(targetIndex = targetY * mapCols + targetX) >= 0) {
            best = Integer.MAX_VALUE;
        }
        return best;
    }

    /**
     * Directions run 0 north, 1 east, 2 south, 3 west, and right is clockwise. Each corner of the
     * leading edge is tested. The sprite turns toward the side whose corner is within 16 pixels of
     * an opening, preferring right on a tie. It returns -1 when neither corner is.
     */
    static int chooseDirection(int x, int y, int w, int h, int current) {
        int right = (current + 1) % 4;
        int left = (current + 3) % 4;
        int x1 = -1;
        int y1 = -1;
        int x2 = -1;
        int y2 = -1;
        int unusedA = 0;
        int unusedB = 0;
        switch (current) {
        case 0:
            x1 = x + w;
            y1 = y;
            x2 = x + 0;
            y2 = y;
            break;
        case 1:
            x1 = x + w;
            y1 = y + h;
            x2 = x + w;
            y2 = y;
            break;
        case 2:
            x1 = x;
            y1 = y + h;
            x2 = x + w;
            y2 = y + h;
            break;
        case 3:
            x1 = x;
            y1 = y + 0;
            x2 = x;
            y2 = y + h;
            break;
        default:
            break;
        }

        int distA = edgeDistance(x1, y1, current, true);
        int distB = edgeDistance(x2, y2, current, false);
        if (distA >= 17 && distB >= 17) {
            return -1;
        }
        if (distA <= distB) {
            return right;
        }
        return left;
    }

    /**
     * Points on the boundary count as outside. chooseEnemyAction must be non-null.
     */
    static boolean isOutsideWorld(int x, int y) {
        // the bottom edge gets 30 extra pixels when attribute 5 is at least 10
        int worldW = mapCols * 16;
        int worldH = mapRows * 16;
        if (chooseEnemyAction.attributes[5] >= 10) {
            if (x <= 0 || y <= 0 || x >= worldW + 0 || y >= worldH + 30) {
                return true;
            }
        } else {
            if (x <= 0 || y <= 0 || x >= worldW + 0 || y >= worldH + 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Layout: column count, row count, one kind per column, then the values column by column. A
     * column with an unknown kind stays zero.
     */
    private static int[][] readTable(DataInputStream stream) {
        int colCount = readNumber(stream, 1);
        int rowCount;
        int[][] table = new int[rowCount = readNumber(stream, 1)][colCount];
        byte[] kinds = new byte[colCount];
        try {
            stream.read(kinds);
        } catch (IOException error) {
            IOException copy = error;
            error.printStackTrace();
        }

        // 根据上面刚读取的类型，读取每个字节并将其设置为该字节的值
        for (int column = 0; column < colCount; column++) {
            for (int row = 0; row < rowCount; row++) {
                switch (kinds[column]) {
                case 0:
                    table[row][column] = readNumber(stream, 0);
                    break;
                case 2:
                    table[row][column] = readNumber(stream, 2);
                    break;
                case 1:
                    table[row][column] = readNumber(stream, 1);
                    break;
                default:
                    break;
                }
            }
        }
        return table;
    }

    private static void resetStage() {
        activeUnit = null;
        actionCount2 = 0;
        backBuffer = null;

        cursorActor = null;
        cursorTarget = null;

        int i;
        for (i = 0; i < activeSprites.length; i++) {
            activeSprites[i] = null;
        }
        if (null != actorList) {
            for (i = 0; i < actorList.length; i++) {
                if (null != actorList[i]) {
                    actorList[i].release();
                    actorList[i] = null;
                }
            }
            actorList = null;
        }
        // heroes must hold four non-null entries.
        for (i = 0; i < 4; i++) {
            heroes[i].frames = null;
        }
        // Entries are cleared but the array itself is kept.
        if (null != imageCache) {
            for (i = 0; i < imageCache.length; i++) {
                if (null != imageCache[i]) {
                    imageCache[i] = null;
                }
            }
        }
        System.gc();
    }

    /**
     * loadResource must fill actorList and eventTable before the loop below. Each actor's
     * attributes[2] comes from column 0 of its type's row.
     */
    private static void startStage() {
        loadResource(1);
        backColorTop = 0xFF000000;
        backColorBottom = 0xFF000000;
        stageState = -1;
        beginEnemyTurn = 0;
        tickCounter = 0;
        cameraX = 0;
        bonusPoints = 0;
        counter = 0;
        for (int i = 0; i < actorList.length; i++) {
            actorList[i].reset();
            actorList[i].attributes[2] = (short) eventTable[actorList[i].typeId][0];
        }
        for (int i = 0; i < 4; i++) {
            heroes[i].frozen = false;
            heroes[i].enabled = true;
            heroes[i].attributes[2] = 1;
        }
        // The cursor is reset before the camera targets chooseEnemyAction, or heroes[0] if that is
        // null. It is placed at partyIndices[0], [1] facing partyIndices[3].
        cursorX = cursorY = 0;
        Sprite sprite;
        (sprite = (chooseEnemyAction == null) ? heroes[0] : chooseEnemyAction).setPosition(partyIndices[0], partyIndices[1]);
        sprite.setDirection(partyIndices[3]);
        sprite.facing = partyIndices[3];
        setCameraTarget(2, 0, 0, sprite, 0);
        updateCamera();
    }

    /**
     * Order matters: background, then a full clip so sprites are not cut by the last blit clip,
     * then sprites, then overlay.
     */
    private static void paintWorld(Graphics graphics) {
        Graphics graphicsCopy = graphics;
        drawBackground2(graphics);
        setFullClip(graphicsCopy);
        paintWorld2(graphicsCopy);
        drawOverlay(graphicsCopy);
        // One fill every counter + 1 frames, tickCounter times in all. With counter 2, cameraX
        // goes 0, 1, 2 and the third frame fills.
        if (tickCounter > 0) {
            if (cameraX >= counter) {
                fillClippedRect(graphicsCopy, bonusPoints, 0, 0, 240, 320);
                tickCounter--;
                cameraX = 0;
                return;
            }
            cameraX++;
        }
    }

    private static void drawHud(Graphics graphics) {
        // 画Hp图形
        if (counterModes[0] == 1 || counterModes[0] == 3) {
            // Anchor 24 is TOP|RIGHT, so the text ends at x = 237.
            drawOutlinedText(
                    graphics,
                    new StringBuffer().append("")
                            .append(stateValues[0])
                            .append("/")
                            .append(slotValues[0])
                            .toString(),
                    237 - (0), 3, 24, 0xFF00, 0);
        }
        // 如果有角色控制
        if (activeUnit != null) {
            drawIconByType(graphics, 81, 0, 0, 2); // 上面
            drawIconByType(graphics, 83, 0, 320, 2); // 下面
            hudRight.draw(graphics, -215, -301);
            // The icon shows only while no dialog is open.
            if ((itemCounts[4] > 0 || itemCounts[18] > 0) && dialogIndex < 0) {
                iconSprite.drawFrame(graphics, 120, 315, 86);
            }
        }
    }

    /**
     * imageUsed must have at least 33 entries.
     */
    private static void initUnlocks() {
        imageUsed[32] = true;
        for (int i = 0; i <= 3; i++) {
            imageUsed[i] = true;
        }
        imageUsed[5] = true;
    }

    private static void initItems() {
        lastResult = 54;
        gold = 0;
        bonusPoints2 = 0;
        if (itemCounts != null) {
            // Counts 0..16 are kept; the rest are cleared, then 243..248 are set to 1.
            for (int i = 17; i < 255; i++) {
                itemCounts[i] = 0;
            }
        }
        for (int i = 0; i < 6; i++) {
            itemCounts[243 + i] = 1;
        }
        for (int i = 0; i < 4; i++) {
            if (i == 0) {
                setActorFlag12(0, 1);
                setActorFlag13(0, 1);
            } else {
                setActorFlag12(i, 0);
                setActorFlag13(i, 0);
            }
        }
    }

    /**
     * The command is sent once and cleared, so it does not fire again next tick.
     */
    private static void usePendingItem() {
        if (currentCmd >= 0) {
            sendCommand(currentCmd, 1, 0);
            currentCmd = -1;
            return;
        }
    }

    protected final void keyPressed(int keyCode) {
        markKeyDown(keyCode);
    }

    /**
     * Key state per slot: 0 is up, a positive n means held for n ticks, and a negative value means
     * released since the last tick. A press that is already positive is ignored, so auto-repeat is
     * not counted. A press during a pending release restarts the count at 1.
     */
    private static void markKeyDown(int keyCode) {
        int slot = keyToSlot(keyCode);
        if (keyStates[slot] > 0) {
            return;
        }
        if (keyStates[slot] < 0) {
            keyStates[slot] = 0;
        }
        // The cap of 126 keeps the byte counter from overflowing.
        if (keyStates[slot] < 126) {
            keyStates[slot]++;
        }
    }

    protected final void keyRepeated(int keyCode) {
        // do nothing
    }

    protected final void keyReleased(int keyCode) {
        markKeyUp(keyCode);
    }

    /**
     * Negating rather than zeroing keeps the key visible until advanceKeyStates runs.
     */
    private static void markKeyUp(int keyCode) {
        int slot = keyToSlot(keyCode);
        if (keyStates[slot] > 0) {
            keyStates[slot] *= -1;
        }
    }

    /**
     * The sign of the code is ignored. Canvas codes 48..57 (KEY_NUM0..9) map to slots 6..15, 42
     * (KEY_STAR) to 16 and 35 (KEY_POUND) to 17. Any other unlisted code maps to slot 0.
     */
    private static int keyToSlot(int keyCode) {
        int abs;
        if ((abs = Math.abs(keyCode)) == 1) {
            return 1;
        }
        if (abs == 3) {
            return 3;
        }
        if (abs == 4) {
            return 4;
        }
        if (abs == 2) {
            return 2;
        }
        if (abs == 35) {
            return 17;
        }
        if (abs == 42) {
            return 16;
        }
        if (abs == 48) {
            return 6;
        }
        if (abs == 49) {
            return 7;
        }
        if (abs == 50) {
            return 8;
        }
        if (abs == 51) {
            return 9;
        }
        if (abs == 52) {
            return 10;
        }
        if (abs == 53) {
            return 11;
        }
        if (abs == 54) {
            return 12;
        }
        if (abs == 55) {
            return 13;
        }
        if (abs == 56) {
            return 14;
        }
        if (abs == 57) {
            return 15;
        }
        if (abs == 6) {
            return 18;
        }
        if (abs == 7) {
            return 19;
        }
        if (abs == 5) {
            return 5;
        }
        return 0;
    }

    /**
     * prevKeyStates is copied before updating, so queries see the state as of this tick. A value
     * of 1 means the key was first seen pressed at this tick. A press and release between two
     * ticks reads as neither held nor just pressed.
     */
    private static void advanceKeyStates() {
        for (int i = 0; i < 20; i++) {
            prevKeyStates[i] = keyStates[i];
            if (keyStates[i] != 0) {
                if (keyStates[i] < 0) {
                    keyStates[i] = 0;
                } else if (keyStates[i] < 126) {
                    keyStates[i]++;
                    if (i >= 262144) {
                        keyStates[i] *= -1;
                    }
                }
            }
        }
    }

    private static void clearKeyStates() {
        for (int i = 0; i < 20; i++) {
            prevKeyStates[i] = 0;
            keyStates[i] = 0;
        }
    }

    /**
     * The mask has bit n set for slot n; slots 1 and 5 give 0x22.
     */
    static final boolean isAnyKeyHeld(int mask) {
        for (int slot = 1; slot < 20; slot++) {
            if ((mask & 1 << slot) != 0 && prevKeyStates[slot] > 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean wasJustPressed(int mask) {
        for (int slot = 1; slot < 20; slot++) {
            if ((mask & 1 << slot) != 0 && prevKeyStates[slot] == 1) {
                return true;
            }
        }
        // Slots run from 1, so slot 0, which collects unmapped keys, is never reported.
        return false;
    }

    /**
     * Holds at most 256 sprites; one more throws ArrayIndexOutOfBoundsException.
     */
    private static void addSprite(Sprite sprite) {
        activeSprites[actionCount2] = sprite;
        actionCount2++;
    }

    /**
     * Orders by a, then by b. It never returns 0: equal pairs count as less and land left of the
     * pivot.
     */
    private static int compareSprites(int a, int b, int c, int d) {
        if (a < c) {
            return -1;
        }
        if (a > c) {
            return 1;
        }
        if (b > d) {
            return 1;
        }
        if (b <= d) {
            return -1;
        }
        return 0;
    }

    /**
     * In-place quicksort of activeSprites[low..high] inclusive, keyed by attributes[5] then posY.
     * The middle element is swapped to low as the pivot. Every entry in range must be non-null.
     */
    private static void sortSprites(int low, int high) {
        if (low >= high) {
            return;
        }
        swapSprites(low, (low + high) / 2);
        int store = low;
        for (int i = low + 1; i <= high; i++) {
            if (compareSprites(activeSprites[i].attributes[5], activeSprites[i].posY, activeSprites[low].attributes[5],
                    activeSprites[low].posY) == -1) {
                store++;
                swapSprites(store, i);
            }
        }
        swapSprites(low, store);
        sortSprites(low, store - 1);
        sortSprites(store + 1, high);
    }

    private static void swapSprites(int a, int b) {
        Sprite sprite = activeSprites[a];
        activeSprites[a] = activeSprites[b];
        activeSprites[b] = sprite;
    }
}
