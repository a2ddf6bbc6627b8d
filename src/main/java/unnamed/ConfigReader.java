package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * A text config: UTF-8, one key=value a line; lines starting with '#' are skipped.
 */
public class ConfigReader {

    private Hashtable values = new Hashtable();

    public ConfigReader(String path) {
        String[] lines = RandomUtil.split(readText(path), '\n');
        for (int i = 0; i < lines.length; i++) {
            int eq = lines[i].indexOf('=');
            if (eq > 0 && !lines[i].startsWith("#")) {
                values.put(lines[i].substring(0, eq).trim(), lines[i].substring(eq + 1).trim());
            }
        }
    }

    public int getInt(String key, int def) {
        String v = (String) values.get(key);
        return v == null ? def : Integer.parseInt(v);
    }

    /** The whole resource as UTF-8 text, "" when it is missing. */
    static String readText(String path) {
        try {
            InputStream in = ConfigReader.class.getResourceAsStream(path);
            if (in == null) {
                System.out.println("resource not found " + path);
                return "";
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            String s = new String(out.toByteArray(), "UTF-8");
            return s.length() > 0 && s.charAt(0) == '\uFEFF' ? s.substring(1) : s;
        } catch (Exception e) {
            return "";
        }
    }
}
