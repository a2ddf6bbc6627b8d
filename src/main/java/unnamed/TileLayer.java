package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * One tile layer of a .m map, read as: columns and rows (RandomUtil.readInt code 1 each), then
 * columns*rows cells row by row, each cell: readByte tile set (1-based, 0 = empty),
 * readInt code 1 tile (1-based), readByte Sprite transform (0-7). Tiles are 16x16.
 */
public class TileLayer {
    public int columns;
    public int rows;
    // set << 24 | transform << 16 | tile
    private int[] cells;

    public static TileLayer read(InputStream in) throws IOException {
        TileLayer layer = new TileLayer();
        layer.columns = RandomUtil.readInt(in, 1);
        layer.rows = RandomUtil.readInt(in, 1);
        layer.cells = new int[layer.columns * layer.rows];
        for (int i = 0; i < layer.cells.length; i++) {
            int set = RandomUtil.readByte(in);
            int tile = RandomUtil.readInt(in, 1);
            layer.cells[i] = set << 24 | RandomUtil.readByte(in) << 16 | tile;
        }
        return layer;
    }

    public int getTileWidth() {
        return 16;
    }

    public int getTileHeight() {
        return 16;
    }

    public int getCell(int col, int row) {
        return cells[row * columns + col];
    }

    public int getTileSetIndex(int cell) {
        return cell >>> 24;
    }

    public int getTileIndex(int cell) {
        return cell & 0xffff;
    }

    public int getTransform(int cell) {
        return cell >> 16 & 0xff;
    }

    /** 0-based; -1 for an empty cell. */
    public int getTileSetAt(int col, int row) {
        return getTileSetIndex(getCell(col, row)) - 1;
    }

    public int getTileAt(int col, int row) {
        return getTileIndex(getCell(col, row)) - 1;
    }
}
