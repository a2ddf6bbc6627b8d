package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

/**
 * Static helpers: config switches, random numbers, integer trigonometry, table and
 * string helpers, the binary readers of the map files, and text drawing.
 */
public class RandomUtil {

    // Switches read from /config.ini by MainCanvas.loadConfig.
    public static boolean sayEnabled = true;
    public static boolean deathEnabled = true;
    public static boolean minusEnabled = true;
    public static boolean superMode;
    public static boolean testMode;
    public static boolean rcEnabled = true;
    public static boolean debug;
    public static boolean tintMode;

    public static short[] keyMap = new short[9];
    // Height of the last wrapped text drawn.
    public static int lastHeight;

    private static Random rnd = new Random();

    /** 0 .. n-1. */
    public static int nextInt(int n) {
        return n <= 0 ? 0 : (rnd.nextInt() & 0x7fffffff) % n;
    }

    /** a .. b inclusive, in either order. */
    public static int random(int a, int b) {
        return a < b ? a + nextInt(b - a + 1) : b + nextInt(a - b + 1);
    }

    /** Angle in thousandths of a turn; the result is scaled by 1000. */
    public static int sin(int angle) {
        return (int) (Math.sin(angle * Math.PI / 500) * 1000);
    }

    public static int cos(int angle) {
        return (int) (Math.cos(angle * Math.PI / 500) * 1000);
    }

    public static int sqrt(int n) {
        return (int) Math.sqrt(n);
    }

    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    public static String[] split(String s, char c) {
        Vector v = new Vector();
        int from = 0;
        int i;
        while ((i = s.indexOf(c, from)) >= 0) {
            v.addElement(s.substring(from, i));
            from = i + 1;
        }
        v.addElement(s.substring(from));
        String[] out = new String[v.size()];
        v.copyInto(out);
        return out;
    }

    /** The row whose column 0 equals id, or null. */
    public static String[] findRow(Table t, String id) {
        for (int i = 0; i < t.rows.size(); i++) {
            String[] row = (String[]) t.rows.elementAt(i);
            if (row[0].equals(id)) {
                return row;
            }
        }
        return null;
    }

    /** Column col of every row, in file order. */
    public static String[] column(Table t, int col) {
        String[] out = new String[t.rows.size()];
        for (int i = 0; i < out.length; i++) {
            String[] row = (String[]) t.rows.elementAt(i);
            out[i] = col < row.length ? row[col] : "";
        }
        return out;
    }

    // Map files (.m) are big-endian. The size code says how wide a value is:
    // 0 = 1 byte, 1 = 2 bytes, 2 = 4 bytes. readInt is signed, readValue unsigned;
    // readString(in, code) reads a length of that width, then that many UTF-8 bytes.

    public static int readInt(InputStream in, int code) throws IOException {
        int n = code == 0 ? 1 : code * 2;
        int v = 0;
        for (int i = 0; i < n; i++) {
            v = (v << 8) | readByte(in);
        }
        int shift = 32 - n * 8;
        return v << shift >> shift;
    }

    public static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new IOException("EOF");
        }
        return b;
    }

    public static int readValue(InputStream in, int code) {
        try {
            int v = readInt(in, code);
            return code == 2 ? v : v & ((1 << ((code == 0 ? 1 : code * 2) * 8)) - 1);
        } catch (IOException e) {
            return 0;
        }
    }

    public static String readString(InputStream in, int code) {
        try {
            byte[] b = new byte[readValue(in, code)];
            for (int i = 0; i < b.length; i++) {
                b[i] = (byte) readByte(in);
            }
            return new String(b, "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Stops and drops every script but the given one; a script whose command is being handled
     * (the caller of clearMemory, toMenu ...) goes on too.
     */
    public static void clearScript(ScriptReader keep) {
        SceneManager.getInstance().clear(keep);
    }

    public static void reset() {
        clearScript(null);
    }

    // Text and HUD drawing, queued through ResourceLoader on layer 2000 unless a layer is given.
    // "/n" in a text breaks the line. The digits of style s are the numbered image 112 + s: the
    // ten digits 0-9 side by side in equal cells.

    /** Wraps s into lines at most w wide, as many as fit in h; out receives them. */
    public static void splitText(String s, javax.microedition.lcdui.Font font, int w, int h, Vector out) {
        out.removeAllElements();
        int max = h / (font.getHeight() + 1);
        int start = 0;
        int width = 0;
        for (int i = 0; i <= s.length() && out.size() < max; i++) {
            if (i == s.length() || s.startsWith("/n", i)) {
                out.addElement(s.substring(start, i));
                start = i + 2;
                width = 0;
                i++;
            } else {
                width += font.charWidth(s.charAt(i));
                if (width > w && i > start) {
                    out.addElement(s.substring(start, i));
                    start = i;
                    width = font.charWidth(s.charAt(i));
                }
            }
        }
    }

    public static void splitLines(String s, int w, Vector out) {
        splitText(s, MainCanvas.font, w, Integer.MAX_VALUE, out);
    }

    /**
     * s wrapped to w, from y down within h; the anchor gives the x alignment. lastHeight
     * receives the height of the lines. Every caller passes shadow false.
     */
    public static void drawWrapped(String s, int x, int y, int w, int h, int anchor, int color, boolean shadow, int layer) {
        Vector lines = new Vector();
        splitText(s, MainCanvas.font, w, h, lines);
        int lh = MainCanvas.fontHeight + 1;
        anchor = (anchor & 13) == 0 ? 20 : (anchor & 13) | 16;
        for (int i = 0; i < lines.size(); i++) {
            ResourceLoader.drawString((String) lines.elementAt(i), x, y + i * lh, anchor, color, layer);
        }
        lastHeight = lines.size() * lh;
    }

    public static void drawWrapped(String s, int x, int y, int w, int h, int anchor, int color) {
        drawWrapped(s, x, y, w, h, anchor, color, false, 2000);
    }

    public static void drawWrapped(String s, int x, int y, int w, int anchor, int color) {
        drawWrapped(s, x, y, w, Integer.MAX_VALUE, anchor, color, false, 2000);
    }

    /** The digits of s in cells w x h of the style's image; other characters leave a gap. */
    public static void showFloatText(int style, String s, int x, int y, int w, int h, int layer) {
        for (int i = 0; i < s.length(); i++) {
            int d = s.charAt(i) - '0';
            if (d >= 0 && d <= 9) {
                ResourceLoader.draw(112 + style, x + i * w, y, d * w, 0, w, h, 20, 0, layer);
            }
        }
    }

    /** Style 0 unchanged, 1 up, 2 down; the cell size comes from the image. */
    public static void drawNumber(int style, String s, int x, int y, int layer) {
        showFloatText(style, s, x, y, ResourceLoader.frameWidth(112 + style) / 10, ResourceLoader.frameHeight(112 + style), layer);
    }

    /** An outline in color; the one caller passes color2 -1 (none). */
    public static void drawFrame(int x, int y, int w, int h, int color, int color2) {
        ResourceLoader.fillBox((byte) 1, x, y, w, h, false, 0, color, 2000);
    }

    /** Filled with color, shading to bottomColor at the bottom (-1 = plain). */
    public static void fillRect(int x, int y, int w, int h, int color, int bottomColor) {
        if (bottomColor == -1) {
            ResourceLoader.fillBox((byte) 1, x, y, w, h, true, 0, color, 2000);
            return;
        }
        for (int i = 0; i < h; i++) {
            int c = 0;
            for (int k = 0; k < 24; k += 8) {
                int a = color >> k & 0xff;
                c |= (a + ((bottomColor >> k & 0xff) - a) * i / h) << k;
            }
            ResourceLoader.fillBox((byte) 1, x, y + i, w, 1, true, 0, c, 2000);
        }
    }

    /** An outline in color, filled from the left up to each value (px). */
    public static void drawGauge(int x, int y, int w, int h, int[] values, int color) {
        ResourceLoader.fillBox((byte) 1, x, y, w, h, false, 0, color, 2000);
        for (int i = 0; i < values.length; i++) {
            ResourceLoader.fillBox((byte) 1, x, y, values[i], h, true, 0, color, 2000);
        }
    }
}
