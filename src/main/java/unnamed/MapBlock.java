package unnamed;

/**
 * One tile of a tile set: passability, height and, for an animated tile, the tiles it shows in
 * turn (see TileSet).
 */
public class MapBlock {
    boolean passable = true;
    int height;
    int delay = 1;
    // Tile indexes shown in turn; a still tile holds only its own.
    short[] tiles;
    private int counter;

    MapBlock(int tile) {
        tiles = new short[] {(short) tile};
    }

    /** One step of the animation; a tile shows each of its pictures for delay steps. */
    public void advance() {
        counter++;
    }

    public boolean isPassable() {
        return passable;
    }

    public int getHeight() {
        return height;
    }

    /** The tile to draw now. */
    int getTile() {
        return tiles[counter / delay % tiles.length];
    }
}
