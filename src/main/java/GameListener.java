import javax.microedition.lcdui.Font;

/**
 * Screen layout constants and pre-computed rendering data for the 240x320 screen.
 */
interface GameListener {
    /** Small plain system font used for text */
    static final Font fontMain = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /** Line height of the menu font in pixels */
    static final int lineHeight = fontMain.getHeight();

    /** Width of a full-width CJK character in the menu font */
    static final int CJK_CHAR_WIDTH = fontMain.stringWidth("\u5bbd");

    /** Argument count of each script opcode 0..57 */
    static final int[] argCounts = { 7, 0, 0, 5, 4, 3, 2, 5, 3, 1, 3, 2, 3, 4, 1, 0, 6, 3, 3, 2, 3, 3, 0, 0, 2, 2, 4, 4,
            1, 3, 6, 5, 2, 5, 3, 3, 1, 3, 3, 3, 1, 7, 7, 6, 7, 7, 0, 1, 3, 3, 3, 3, 2, 2, 5, 2, 3, 1 };

    static final int[] barShadowColors = Tables.createPalette();
    static final int[] barFillColors = { 10683920, 424355, 435070 };
    static final int[] barLightColors = { 13595513, 7583439, 7589818 };

    /** Half of (53 + line height) */
    static final int MESSAGE_OFFSET_Y = 53 + lineHeight >> 1;

    /** Battle places of the heroes (right) and the enemies (left) */
    static final short[] heroX = { 205, 190, 205 };
    static final short[] heroY = { 120, 160, 200 };
    static final short[] enemyX = { 35, 50, 35 };
    static final short[] enemyY = { 120, 160, 200 };

    /**
     * Six entries, matching menuY, so keep both lengths equal.
     */
    static final int[] menuX = { 136, 150, 139, 88, 108, 118 };
    static final int[] menuY = { 160, 120, 83, 153, 180, 124 };

    /**
     * Must stay below lineHeight, because computeLineSpacing reads it and interface fields
     * initialise in textual order. Above it, the value would read as 0.
     */
    static final int LINE_SPACING = Tables.computeLineSpacing();

    /** Three text lines of the dialog panel */
    static final int panelHeight = lineHeight * 3 + 17;
    static final int SCORE_BOX_HEIGHT = lineHeight * 2 + 12;
    /**
     * Centres the text area on y 160, half of the 320 used for backY.
     */
    static final int SCORE_BOX_Y = 160 - SCORE_BOX_HEIGHT / 2;
    /**
     * Top y of a text line that ends at the bottom of a 320 px tall area.
     */
    static final int backY = 320 - lineHeight;
    /** Extra height of the status box that shows six lines */
    static final int MB_BOX_EXTRA_HEIGHT = Math.max(0, 6 * lineHeight - 120);
    /** Gap between a centred two-character label and the number after it */
    static final int textOffsetX = CJK_CHAR_WIDTH + 2;

    /** Holds the table builders: an interface with static methods does not load on a CLDC VM. */
    final class Tables {
        static int[] createPalette() {
            // Always returns these three colours, the same count as barFillColors and barLightColors.
            return new int[] { 5773338, 1590616, 1595467 };
        }

        static int computeLineSpacing() {
            // Three lines of text; a 15 px font gives 45.
            return 3 * lineHeight;
        }
    }
}
