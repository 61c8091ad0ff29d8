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
    static final int SCALE = fontMain.stringWidth("\u5bbd");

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
     * Six entries, matching ANCHOR_Y, so keep both lengths equal.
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
    static final int textOffsetX = SCALE + 2;

    /** Holds the table builders: an interface with static methods does not load on a CLDC VM. */
    final class Tables {
        static int[] createPalette() {
            long[] offsets = { 0L, 6734L, 7164L, 11873L, 13086L, 17177L, 40910L, 41936L, 44037L, 44395L, 44497L, 45395L,
                    45489L, 46318L, 46412L, 46507L, 46569L, 46647L, 46774L, 46844L, 46978L, 47112L, 47214L, 48909L, 49003L,
                    49252L, 51359L, 51682L, 51760L, 51854L, 52049L, 52144L, 52238L, 53186L, 53288L, 53382L, 53409L, 53850L,
                    54009L, 54254L, 54364L, 54474L, 54593L, 54695L, 54805L, 54899L, 55956L, 56058L, 56160L, 56314L, 56408L,
                    56518L, 56612L, 56731L, 58277L, 58449L, 58559L, 59070L, 59160L, 59290L, 59464L, 60129L, 60770L, 61110L,
                    62126L, 62860L, 63454L, 64532L, 65069L, 65352L, 65431L, 66567L, 66661L, 66795L, 66897L, 67870L, 67988L,
                    70264L, 70455L, 70812L, 70890L, 71377L, 71472L, 71553L, 72093L, 72764L, 72858L, 75168L, 75533L, 75858L,
                    76239L, 76644L, 77802L, 78167L, 78380L, 80187L, 80802L, 81391L, 81876L, 82169L, 82574L, 83147L, 83616L,
                    84029L, 84506L, 85241L, 85758L, 86155L, 86480L, 87902L, 88579L, 102813L, 111522L, 124405L, 135907L,
                    135982L, 136057L, 136132L, 136207L, 136282L, 136421L, 136660L, 136899L, 137090L, 137305L, 137616L };
            // Always returns these three colours, the same count as the highlight and border tables.
            return new int[] { 5773338, 1590616, 1595467 };
        }

        static int computeLineSpacing() {
            int[] xs = { 130, 105, 155, 130, 130 };
            int[] ys = { 170, 170, 170, 145, 195 };
            // Three lines of text; a 15 px font gives 45.
            return 3 * lineHeight;
        }
    }
}
