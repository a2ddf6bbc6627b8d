/*
 * Loads key=value lines into a table of trimmed strings once, then answers integer lookups by key.
 */
package unnamed;

import java.util.Hashtable;

/**
 * A text config: UTF-8, one key=value a line; lines starting with '#' are skipped.
 */
public class ConfigReader {

    private Hashtable values = new Hashtable();

    public ConfigReader(String path) {
        String[] lines = RandomUtil.split(ResourceLoader.readText(path), '\n');
        for (int i = 0; i < lines.length; i++) {
            int eq = lines[i].indexOf('=');
            // A line with no '=' or starting with '=' is skipped; a repeated key keeps its last
            // value.
            if (eq > 0 && !lines[i].startsWith("#")) {
                values.put(lines[i].substring(0, eq).trim(), lines[i].substring(eq + 1).trim());
            }
        }
    }

    public int getInt(String key, int def) {
        String v = (String) values.get(key);
        return v == null ? def : Integer.parseInt(v);
    }
}
