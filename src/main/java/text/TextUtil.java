package text;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Splits and lays out text for the menu's fixed-width panel.
 */
public class TextUtil {

    /**
     * Returns the parts of s cut at each '\n'.
     */
    public static String[] split(final String s) {
        final Vector parts = new Vector();
        int start = 0;
        // Each '\n' ends a part. "a\n\nb" gives "a", "", "b", and a trailing '\n' gives a trailing
        // empty part.
        for (int end = s.indexOf('\n'); end >= 0; end = s.indexOf('\n', start)) {
            parts.addElement(s.substring(start, end));
            start = end + 1;
        }
        parts.addElement(s.substring(start));
        final String[] array = new String[parts.size()];
        parts.copyInto(array);
        return array;
    }

    /**
     * Breaks each '\n' part of s into lines no wider than width, cutting at spaces; a word wider
     * than width stands on a line of its own.
     */
    public static String[] wrap(final String s, final Font font, final int width) {
        final Vector lines = new Vector();
        final String[] parts = split(s);
        for (int i = 0; i < parts.length; ++i) {
            String line = "";
            int start = 0;
            final String part = parts[i];
            while (start < part.length()) {
                int end = part.indexOf(' ', start);
                if (end < 0) {
                    end = part.length();
                }
                final String word = part.substring(start, end);
                final String joined = line.length() == 0 ? word : line + ' ' + word;
                // The first word of a line is always taken, even when it is wider than width.
                if (line.length() > 0 && font.stringWidth(joined) > width) {
                    lines.addElement(line);
                    line = word;
                } else {
                    line = joined;
                }
                // Two spaces in a row give an empty word, so the extra space is kept in the line.
                start = end + 1;
            }
            // An empty part still adds one empty line.
            lines.addElement(line);
        }
        final String[] array = new String[lines.size()];
        lines.copyInto(array);
        return array;
    }

    /**
     * Joins label and value with as many fill characters between them as keep the line within
     * width.
     */
    public static String wrapWithFill(final String label, final String value, final int width, final Font font, final char fill) {
        final StringBuffer fills = new StringBuffer();
        // The loop checks with one more fill than it has. If label, one fill and value are already
        // too wide, no fill goes in and the result is wider than width.
        while (font.stringWidth(label + fills + fill + value) <= width) {
            fills.append(fill);
        }
        return label + fills + value;
    }
}
