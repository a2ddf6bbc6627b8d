package unnamed;

/**
 * Map-loader callback: TileMap hands it every object of a map file.
 */
public interface MapLoader {
    boolean loadEntry(int type, int id, int x, int y, String param, int flag);
}
