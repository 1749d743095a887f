/*
 * Holds static tables and fonts that are filled once when the class loads: hitBoxes in groups of
 * four, trajectory as pairs, and three fonts for titles, body text and small text.
 */
package app.reel;

import javax.microedition.lcdui.Font;

public class ReelTables {
    /**
     * Not final, so any code may change it; a shift of 8 is a factor of 256.
     */
    public static int fixedShift = 8;
    public static final int[] hitBoxes;
    public static final int[] trajectory;
    public static final int trajectoryLength;
    public static final Font titleFont;
    public static final Font bodyFont;
    public static final Font smallFont;

    static {
        // 68 values, so 17 groups of four.
        hitBoxes = new int[] { 19, 0, 31, 27, 16, 0, 32, 27, 16, 0, 36, 30, 0, -9, 60, 26, 0, 0, 60, 25, 0, 0, 56, 27, 15, -5, 36, 22, 19, 0, 33, 29, 14, 0, 40, 31, 17, -6, 47, 22, 0, 0, 56, 26, 11, 0, 39, 26, 24, -10, 30, 25, 18, -6, 36, 22, 2, -2, 18, 22, 2, -2, 22, 18, 2, -2, 22, 18 };
        trajectory = new int[] { -2, 0, -2, 2, -2, 2, -2, 3, -1, 4, -1, 5, 0, 5, 0, 6, 0, -1, -1, -2, 0, -4, -1, 2, 0, 4, -1, 1, -1, -1, 0, -1, 0, 2, -1, -1, 0, 1, 0, 0 };
        // trajectory has 40 values, so there are 20 pairs.
        trajectoryLength = ReelTables.trajectory.length / 2;
        titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
        bodyFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }
}
