package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A tile set "<path>": the image "<path>.png" cut into 16x16 tiles, numbered from 0 left to
 * right, then top to bottom, and the text file "<path>.tiles" (UTF-8; '#' starts a comment
 * line). Every tile is passable with height 0 unless a line of numbers says otherwise:
 *   tile passable(1|0) height [delay tile tile ...]
 * The optional tail animates the tile: it shows the listed tiles in turn, each for delay steps.
 */
public class TileSet {
    // Layer of queued tiles: under everything else.
    static final int LAYER = -10000;
    // Palette offset, kept by TileMap.shiftTileSets.
    public int offset;
    // tileImages[i][0] is tile i at the current toning; [t] its copy turned by transform t, once
    // ResourceLoader.makeTurnedTile has made it.
    public Image[][] tileImages;
    private Image sheet;
    private MapBlock[] blocks;
    private int tonedAt;

    public static TileSet load(String path) {
        TileSet set = new TileSet();
        set.sheet = ResourceLoader.readImage(path + ".png");
        set.blocks = new MapBlock[(set.sheet.getWidth() / 16) * (set.sheet.getHeight() / 16)];
        for (int i = 0; i < set.blocks.length; i++) {
            set.blocks[i] = new MapBlock(i);
        }
        String[] lines = RandomUtil.split(ResourceLoader.readText(path + ".tiles"), '\n');
        for (int i = 0; i < lines.length; i++) {
            String[] t = RandomUtil.split(lines[i].trim(), ' ');
            if (t[0].length() > 0 && t[0].charAt(0) != '#') {
                MapBlock b = set.blocks[Integer.parseInt(t[0])];
                b.passable = !t[1].equals("0");
                b.height = Integer.parseInt(t[2]);
                if (t.length > 4) {
                    b.delay = Integer.parseInt(t[3]);
                    b.tiles = new short[t.length - 4];
                    for (int j = 0; j < b.tiles.length; j++) {
                        b.tiles[j] = (short) Integer.parseInt(t[j + 4]);
                    }
                }
            }
        }
        set.cut();
        return set;
    }

    private void cut() {
        tonedAt = ResourceLoader.tone;
        Image img = ResourceLoader.toned(sheet);
        int cols = img.getWidth() / 16;
        tileImages = new Image[blocks.length][];
        for (int i = 0; i < blocks.length; i++) {
            tileImages[i] = new Image[8];
            tileImages[i][0] = Image.createImage(img, i % cols * 16, i / cols * 16, 16, 16, 0);
        }
    }

    /** The tile, or null past the last one. Takes up a new toning first. */
    public MapBlock getBlock(int tileIndex) {
        if (tonedAt != ResourceLoader.tone) {
            cut();
        }
        return tileIndex < blocks.length ? blocks[tileIndex] : null;
    }

    /** Draws on g, or queues the tile under everything when g is null. */
    public void drawTile(Graphics g, int x, int y, int tileIndex, int transform) {
        Image[] t = tileImages[blocks[tileIndex].getTile()];
        Image img = t[transform];
        int turn = 0;
        if (img == null) {
            img = t[0];
            turn = transform;
        }
        if (g == null) {
            ResourceLoader.drawRegion(img, 0, 0, 16, 16, turn, x, y, 20, LAYER);
        } else {
            g.drawRegion(img, 0, 0, 16, 16, turn, x, y, 20);
        }
    }

    public void dispose() {
        sheet = null;
        tileImages = null;
    }
}
