import javax.microedition.lcdui.Font;

/**
 * Screen layout constants and pre-computed rendering data.
 */
interface ScreenLayout {
    /** Small plain system font used for text */
    static final Font MENU_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /** Line height of the menu font in pixels */
    static final int LINE_HEIGHT = MENU_FONT.getHeight();

    /** Width of a full-width CJK character in the menu font */
    static final int CJK_CHAR_WIDTH = MENU_FONT.stringWidth("\u5bbd");

    static final int[] CHAR_WIDTHS = { 7, 0, 0, 5, 4, 3, 2, 5, 3, 1, 3, 2, 3, 4, 1, 0, 6, 3, 3, 2, 3, 3, 0, 0, 2, 2, 4, 4,
            1, 3, 6, 5, 2, 5, 3, 3, 1, 3, 3, 3, 1, 7, 7, 6, 7, 7, 0, 1, 3, 3, 3, 3, 2, 2, 5, 2, 3, 1 };

    static final int[] PALETTE = createPalette();
    static final int[] HIGHLIGHT_COLORS = { 10683920, 424355, 435070 };
    static final int[] BORDER_COLORS = { 13595513, 7583439, 7589818 };

    /** Half of (53 + line height) */
    static final int FONT_HEIGHT_PLUS_53_HALVED = 53 + LINE_HEIGHT >> 1;

    static final short[] PANEL_HEIGHTS = { 300, 280, 300 };
    static final short[] PANEL_TOP = { 90, 120, 150 };
    static final short[] BAR_CENTERS = { 40, 60, 40 };
    static final short[] BAR_HEIGHTS = { 90, 120, 150 };

    /**
     * Six entries, matching ANCHOR_Y, so keep both lengths equal.
     */
    static final int[] ANCHOR_X = { 181, 200, 185, 117, 144, 157 };
    static final int[] ANCHOR_Y = { 120, 90, 62, 115, 135, 93 };

    /**
     * Must stay below LINE_HEIGHT, because computeLineSpacing reads it and interface fields
     * initialise in textual order. Above it, the value would read as 0.
     */
    static final int LINE_SPACING = computeLineSpacing();

    static final int PANEL_HEIGHT = LINE_HEIGHT * 2 + 17;
    static final int TEXT_AREA_HEIGHT = LINE_HEIGHT * 2 + 12;
    /**
     * Centres the text area on y 120, half of the 240 used for SCREEN_BOTTOM. A 15 px font gives
     * 42 / 2 = 21, so the top is at 99.
     */
    static final int PANEL_TOP_Y = 120 - TEXT_AREA_HEIGHT / 2;
    /**
     * Top y of a text line that ends at the bottom of a 240 px tall area.
     */
    static final int SCREEN_BOTTOM = 240 - LINE_HEIGHT;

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
        return 3 * LINE_HEIGHT;
    }
}
