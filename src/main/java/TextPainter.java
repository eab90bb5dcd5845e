/*
 * Draws text on GameCanvas's shared graphics in one small plain system font and a current colour,
 * white by default. layoutText word-wraps a range of a string into the shared lines vector.
 * drawFormatted runs that layout, then draws a window of the resulting lines one font height plus
 * spacing apart. The vector holds only the most recent layout.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// draws text with the system font on the frame; wraps words to a width
class TextPainter {
    Font systemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    int color = 0xFFFFFF;
    Vector lines = new Vector();

    int getHeight() {
        return this.systemFont.getHeight();
    }

    void setColor(int rgb) {
        this.color = rgb;
    }

    int stringWidth(String s, int start, int len) {
        return this.systemFont.substringWidth(s, start, len);
    }

    // anchor: 1 centre on x, otherwise left at x
    void drawString(String s, int start, int len, int x, int y, int anchor) {
        GameCanvas.graphics.setFont(this.systemFont);
        GameCanvas.graphics.setColor(this.color);
        if ((anchor & 1) != 0) {
            GameCanvas.graphics.drawSubstring(s, start, len, x, y, Graphics.TOP | Graphics.HCENTER);
        } else {
            GameCanvas.graphics.drawSubstring(s, start, len, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // breaks the text into lines no wider than maxWidth, at spaces and newlines
    int layoutText(String s, int start, int len, int maxWidth, int x, int y, int anchor, int spacing) {
        // lines is reused by every call, so a caller must read it before the next layout.
        this.lines.removeAllElements();
        int end = start + len;
        while (true) {
            // Each pass handles one paragraph, ending at the next newline inside the range or at
            // the range end.
            int lineEnd = s.indexOf('\n', start);
            if (lineEnd < 0 || lineEnd > end) {
                lineEnd = end;
            }
            // An empty paragraph, as between two newlines, still adds a line, so blank lines keep
            // their height.
            if (start == lineEnd) {
                this.lines.addElement("");
            }
            while (start < lineEnd) {
                int cut = lineEnd;
                // Moves the cut back to the last space before it, or one character at a time when
                // there is none, until the piece fits; at least one character is kept, so a too
                // narrow width still moves forward. Example: "ab cd" at a width fitting three
                // characters gives cut 5 then 2, so "ab", and after the space "cd".
                while (cut > start + 1 && this.stringWidth(s, start, cut - start) > maxWidth) {
                    int space = s.lastIndexOf(' ', cut - 1);
                    cut = space > start ? space : cut - 1;
                }
                this.lines.addElement(s.substring(start, cut));
                start = cut;
                // Spaces at the wrap point are dropped so the next line does not start with them.
                while (start < lineEnd && s.charAt(start) == ' ') {
                    start++;
                }
            }
            if (lineEnd >= end) {
                return this.lines.size();
            }
            start = lineEnd + 1;
        }
    }

    // draws lines fromLine..toLine (-1, -1: all); anchor 8: the block ends at y
    void drawFormatted(String s, int start, int len, int maxWidth, int x, int y, int anchor, int spacing, int fromLine, int toLine) {
        int count = this.layoutText(s, start, len, maxWidth, x, y, anchor, spacing);
        // A negative fromLine selects every line.
        if (fromLine < 0) {
            fromLine = 0;
            toLine = count - 1;
        }
        if (toLine >= count) {
            toLine = count - 1;
        }
        int step = this.getHeight() + spacing;
        // Moves y up so the last drawn line's top sits at the given y; three lines with a step of
        // 14 start 28 pixels higher.
        if ((anchor & 8) != 0) {
            y -= (toLine - fromLine) * step;
        }
        for (int i = fromLine; i <= toLine; i++) {
            String line = (String) this.lines.elementAt(i);
            // Only bit 1 of anchor matters in drawString, to centre on x or not.
            this.drawString(line, 0, line.length(), x, y, anchor);
            y += step;
        }
    }
}
