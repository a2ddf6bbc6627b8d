package unnamed;

import java.util.Vector;

/**
 * A .db table: UTF-8 text, one row a line, cells separated by TAB. Empty lines and lines
 * starting with '#' are skipped. Rows are found by the id in column 0 (RandomUtil.findRow).
 */
public class Table {

    // String[] per row, in file order.
    Vector rows = new Vector();

    public Table(String path) {
        String[] lines = RandomUtil.split(ResourceLoader.readText(path), '\n');
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].endsWith("\r") ? lines[i].substring(0, lines[i].length() - 1) : lines[i];
            if (line.length() > 0 && line.charAt(0) != '#') {
                rows.addElement(RandomUtil.split(line, '\t'));
            }
        }
    }

    public void close() {
        rows = null;
    }
}
