/*
 * Reads the bundled tab-separated data once into a cache of field arrays. From that cache, loadBin
 * gathers the eight-field entries of one section and language, and getValue looks up one value by
 * id, turning "img:" values into images and "list:" values into arrays. split and toStringArray do
 * the text splitting, which the portal's worker uses too. The nested Helper, shared through
 * DrawHelper, maps styles to system fonts, picks and remembers a style for wanted heights, and
 * draws, measures and wraps text. It also forwards properties, links, screens, commands and exit
 * to the portal object in its platform field, which must be set before those calls.
 */
package app.core;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// the portal's helpers: its bundled data (/gs_moregames.bin), values by id, text drawing and the host
public class AppUtils {
    /**
     * Language code for lookups that are not common; getValue uses "en" while it is null.
     */
    public static String language;
    public static Helper DrawHelper = new Helper();
    /**
     * Parsed lines, each a String[] of the tab-separated fields; filled by the first readBin call,
     * whichever file it names, and reused by every later call.
     */
    static Vector binLines;

    // one line a record, tab-separated: "v", language or "common", id, value;
    // or section (1 games, 2 groups), language or "common", the entry's fields
    static Vector readBin(String file) {
        // Only the first call reads; if reading throws, what was parsed so far stays cached, and
        // later calls return it as it is.
        if (binLines == null) {
            binLines = new Vector();
            try {
                InputStream in = AppUtils.class.getResourceAsStream(file);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int c;
                // The whole file is collected before decoding, so multi-byte UTF-8 characters are
                // never split.
                while ((c = in.read()) != -1) {
                    out.write(c);
                }
                in.close();
                Vector lines = split(new String(out.toByteArray(), "UTF-8"), '\n');
                for (int i = 0; i < lines.size(); i++) {
                    String line = (String) lines.elementAt(i);
                    if (line.length() > 0 && line.charAt(0) != '#') {
                        binLines.addElement(toStringArray(split(line, '\t')));
                    }
                }
            } catch (Exception e) {
            }
        }
        return binLines;
    }

    /**
     * Returns an Object[] of Object[8], one for each line whose first field is the section number
     * and whose second field is exactly lang, with no fallback to "common". Each entry holds the
     * fields from the third on, padded with "" and cut at eight: fields 1, en, 7, Name give {"7",
     * "Name", "", "", "", "", "", ""}.
     */
    public static Object loadBin(int section, String file, String lang) {
        Vector entries = new Vector();
        Vector lines = readBin(file);
        String key = String.valueOf(section);
        for (int i = 0; i < lines.size(); i++) {
            String[] fields = (String[]) lines.elementAt(i);
            if (fields[0].equals(key) && fields[1].equals(lang)) {
                Object[] data = new Object[8];
                for (int j = 0; j < 8; j++) {
                    data[j] = j + 2 < fields.length ? fields[j + 2] : "";
                }
                entries.addElement(data);
            }
        }
        Object[] result = new Object[entries.size()];
        entries.copyInto(result);
        return result;
    }

    // a value by id: "img:" an image, "list:" a list, else a string
    public static Object getValue(int id, boolean common) {
        String lang = common ? "common" : language == null ? "en" : language;
        Vector lines = readBin("/gs_moregames.bin");
        for (int i = 0; i < lines.size(); i++) {
            String[] fields = (String[]) lines.elementAt(i);
            // The first line with that language and id wins; an unknown id returns null.
            if (fields[0].equals("v") && fields[1].equals(lang) && Integer.parseInt(fields[2]) == id) {
                String value = fields.length > 3 ? fields[3] : "";
                if (value.startsWith("img:")) {
                    try {
                        // The text after "img:" is a resource path; a failed load returns null,
                        // the same as a missing id.
                        return Image.createImage(value.substring(4));
                    } catch (Exception e) {
                        return null;
                    }
                }
                if (value.startsWith("list:")) {
                    Vector items = split(value.substring(5), ',');
                    Object[] list = new Object[items.size()];
                    items.copyInto(list);
                    return list;
                }
                return value;
            }
        }
        return null;
    }

    /**
     * Keeps empty parts and always adds the text after the last separator, so n separators give
     * n+1 parts: "a,,b" gives "a", "", "b", and "" gives one empty string.
     */
    public static Vector split(String s, char c) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = s.indexOf(c, start)) != -1) {
            parts.addElement(s.substring(start, end));
            start = end + 1;
        }
        parts.addElement(s.substring(start));
        return parts;
    }

    public static String[] toStringArray(Vector v) {
        String[] a = new String[v.size()];
        v.copyInto(a);
        return a;
    }

    /**
     * Exact match against the comma-separated parts, with no trimming: "1, 2" contains " 2" but
     * not "2", and a null list contains nothing.
     */
    public static boolean containsItem(String list, String item) {
        return list != null && split(list, ',').contains(item);
    }

    // fonts by style (1 small, 2 medium, 3 large), the host, the screen's exits
    public static class Helper implements CommandListener {
        /**
         * The portal object, set by its setHost; the host-bound methods below use it without a
         * null check.
         */
        public com.portal.sdk.api.AppUtils platform;
        public int screenWidth = 208;
        public int screenHeight = 208;
        public int[] sizeTable = new int[4];
        public int productId;
        Hashtable styles = new Hashtable();

        Helper() {
            for (int style = 1; style < 4; style++) {
                this.sizeTable[style] = this.font(style, 0).getHeight();
            }
        }

        Font font(int style, int variant) {
            // Styles 0 and 1 both map to small, so style must be 0 to 3; variant 1 is bold and any
            // other value is plain.
            int[] sizes = {Font.SIZE_SMALL, Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
            return Font.getFont(Font.FACE_SYSTEM, variant == 1 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, sizes[style]);
        }

        // the largest style whose height fits the first wanted height that any style fits
        public int chooseStyle(int[] heights, int fallback) {
            // A stored style for heights[0] answers at once, whatever the other heights or the
            // fallback are; heights must not be empty.
            Object stored = this.styles.get(new Integer(heights[0]));
            if (stored != null) {
                return ((Integer) stored).intValue();
            }
            // The loop runs one step past the array so the fallback is tried last. Say the fonts
            // are 12, 15 and 18 high: heights {14} give 1, {16} give 2, and if even the fallback
            // is under 12 the result is 1.
            for (int i = 0; i <= heights.length; i++) {
                int wanted = i < heights.length ? heights[i] : fallback;
                for (int style = 3; style > 0; style--) {
                    if (this.sizeTable[style] <= wanted) {
                        return style;
                    }
                }
            }
            return 1;
        }

        public void chooseStyleStore(int[] heights, int fallback, byte style) {
            if (style > 0) {
                this.styles.put(new Integer(heights[0]), new Integer(style));
            }
        }

        public void drawText(Graphics g, byte style, byte variant, String s, int x, int y, int anchor, int clipX, int clipY, int clipWidth, int clipHeight) {
            if (s == null) {
                return;
            }
            // drawString needs one horizontal and one vertical anchor; a missing one defaults to
            // LEFT or TOP, so anchor 0 draws from the top-left corner.
            if ((anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0) {
                anchor |= Graphics.LEFT;
            }
            if ((anchor & (Graphics.TOP | Graphics.BASELINE | Graphics.BOTTOM)) == 0) {
                anchor |= Graphics.TOP;
            }
            // The clip is replaced, not intersected, and stays set after drawing.
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            g.setFont(this.font(style, variant));
            g.drawString(s, x, y, anchor);
        }

        public int measureText(String s, byte style) {
            return this.font(style, 0).stringWidth(s);
        }

        // lines no wider than width, broken at spaces and newlines
        public String[] wrapText(String s, int width, byte style) {
            Font f = this.font(style, 0);
            Vector lines = new Vector();
            // A null text wraps like the empty string, giving one empty line; every empty
            // paragraph also gives one empty line.
            Vector paragraphs = split(s == null ? "" : s, '\n');
            for (int p = 0; p < paragraphs.size(); p++) {
                String rest = (String) paragraphs.elementAt(p);
                do {
                    int cut = rest.length();
                    // Cuts back to the last space before the cut until the prefix fits, and with
                    // no such space drops one character at a time. It stops at one character even
                    // if that is too wide, so each pass consumes text and the loop ends. With "ab
                    // cd" and room only for "ab", the cut moves from 5 to 2.
                    while (cut > 1 && f.substringWidth(rest, 0, cut) > width) {
                        int space = rest.lastIndexOf(' ', cut - 1);
                        cut = space > 0 ? space : cut - 1;
                    }
                    lines.addElement(rest.substring(0, cut));
                    rest = rest.substring(cut).trim();
                } while (rest.length() > 0);
            }
            return toStringArray(lines);
        }

        public String getProperty(Object key) {
            return key == null ? null : this.platform.host.getAppProperty(key.toString());
        }

        public void openUrl(String url) {
            this.platform.host.openUrl(url);
            this.platform.host.quit();
        }

        public void exitScreen(int code) {
            // Closing the portal restores the screen shown before it and destroys the canvas.
            this.platform.close();
        }

        public void release() {
            this.styles.clear();
        }

        public void show(Displayable d) {
            this.platform.host.getDisplay().setCurrent(d);
        }

        public boolean sendRequest(int kind, Object[] params, boolean wait) {
            return false;
        }

        public void commandAction(Command c, Displayable d) {
            // Commands reach a canvas only while the portal has one open; otherwise they are
            // dropped.
            if (this.platform.screen != null) {
                this.platform.screen.onCommand(c);
            }
        }
    }
}
