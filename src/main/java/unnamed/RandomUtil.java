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

    public static int randomInt(int min, int max) {
        return random(min, max);
    }

    public static int randomRange(int min, int max) {
        return random(min, max);
    }

    public static int range(int min, int max) {
        return random(min, max);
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

    public static void reset(ScriptReader keep) {
        clearScript(keep);
    }

    public static void reset() {
        clearScript(null);
    }
}
