/*
 * TileMap loads a binary map resource in stages and draws its tile layers, clipped to a view that
 * scrolls. loadMap opens the stream. parseSection must then be called with 0, 1, 2 and 3 in that
 * order: the header and two layers, then entries handed to the MapLoader, then layer objects and
 * tile sets, which closes the stream, and last the pixel size and the renderer. While the engine
 * is active, a Renderer held in a static field draws part of the map, and paintLayers draws from
 * layer 1 up. frameCounter modulo 3 picks which of the two draws on each call. setViewPosition
 * keeps viewX and viewY inside the map.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class TileMap {
    public static String mapDir;
    public static String mapPath;
    public short originX;
    public short originY;
    public short widthPx;
    public short heightPx;
    public static boolean smoothScroll = false;
    private static boolean engineActive;
    protected int columns;
    protected int rows;
    public int viewX;
    public int viewY;
    protected int viewWidth;
    protected int viewHeight;
    protected TileSet[] tileSets;
    protected TileLayer[] layers;
    protected LayerObject[] layerObjects;
    MapLoader loader;
    public static boolean useAlpha = false;
    public static Renderer renderer;
    /**
     * True from a successful loadMap until section 3 or any unknown section. parseSection does
     * nothing and returns false while it is false.
     */
    boolean loaded;
    InputStream stream;
    /**
     * Read in section 0 and turned into tileSets in section 2.
     */
    String[] tileSetNames;
    /**
     * Not advanced here. Modulo 3, the renderer paints on 0 and 2 and the tiles are drawn on 0 and
     * 1, so each is skipped one call in three.
     */
    public byte frameCounter;

    public void setLoader(final MapLoader loader) {
        this.loader = loader;
    }

    public LayerObject[] getLayerObjects() {
        return this.layerObjects;
    }

    public int getLayerCount() {
        return this.layers.length;
    }

    /**
     * The flag is static, so it switches every map at once. Switching it off also drops the shared
     * renderer.
     */
    public void setEngineActive(final boolean engineActive) {
        TileMap.engineActive = engineActive;
        if (!engineActive) {
            TileMap.renderer = null;
        }
    }

    /**
     * The viewport is the smaller of screen and map size, so widthPx and heightPx must already be
     * set, which section 3 does.
     */
    public static void initRenderer(final TileMap tileMap) {
        (TileMap.renderer = new Renderer(tileMap)).setSmooth(TileMap.smoothScroll);
        TileMap.renderer.setViewport(0, 0, Math.min(MainCanvas.screenWidth, tileMap.widthPx), Math.min(MainCanvas.screenHeight, tileMap.heightPx));
        TileMap.renderer.setSize(MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    public static void flushRenderer(final TileMap tileMap) {
        TileMap.renderer.setViewport(0, 0, Math.min(MainCanvas.screenWidth, tileMap.widthPx), Math.min(MainCanvas.screenHeight, tileMap.heightPx));
        TileMap.renderer.release();
    }

    /**
     * mapDir is the text before the last slash, or empty when there is no slash or it is at index
     * 0. Example: "/map/a.ini" gives mapDir "/map" and opens "/map/a.m".
     */
    public boolean loadMap(final String path) {
        TileMap.mapPath = path;
        final int lastIndex = path.lastIndexOf('/');
        TileMap.mapDir = null;
        if (lastIndex < 1) {
            TileMap.mapDir = "";
        }
        else {
            TileMap.mapDir = path.substring(0, lastIndex);
        }
        String resourcePath;
        if (path.endsWith(".ini")) {
            resourcePath = path.substring(0, path.length() - 4);
            resourcePath += ".m";
        }
        else {
            resourcePath = path;
        }
        // Read through the game's own class: on the host's Java the String class finds no game resource.
        this.stream = TileMap.class.getResourceAsStream(resourcePath);
        this.loaded = this.stream != null;
        if (!this.loaded) {
            System.out.println("地图文件读取错误  " + resourcePath);
        }
        return this.loaded;
    }

    /**
     * Each call parses one stage from the open stream. An IOException is printed and parsing goes
     * on with whatever was read. The result is false only when no map is loaded or when the loader
     * rejects an entry.
     */
    public boolean parseSection(final int section) {
        if (this.loaded) {
            switch (section) {
                case 0: {
                    try {
                        this.columns = RandomUtil.readInt(this.stream, 1);
                        this.rows = RandomUtil.readInt(this.stream, 1);
                        System.out.println("columns = " + this.columns + "   rows = " + this.rows);
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    int tileSetCount = 0;
                    try {
                        tileSetCount = RandomUtil.readInt(this.stream, 1);
                        System.out.println("tilesConut = " + tileSetCount);
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    // A read error above leaves tileSetCount at 0, giving an empty name list.
                    this.tileSetNames = new String[tileSetCount];
                    for (int j = 0; j < tileSetCount; ++j) {
                        this.tileSetNames[j] = RandomUtil.readString(this.stream, 0);
                    }
                    try {
                        System.out.println(this.stream.available());
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    this.layers = new TileLayer[2];
                    for (int k = 0; k < 2; ++k) {
                        try {
                            // Each of the two layers is preceded by a presence byte. Any value
                            // other than 1 leaves that layer null.
                            if (RandomUtil.readByte(this.stream) == 1) {
                                this.layers[k] = TileLayer.read(this.stream);
                            }
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                    break;
                }
                case 1: {
                    try {
                        final int entryCount = RandomUtil.readInt(this.stream, 1);
                        for (int l = 0; l < entryCount; ++l) {
                            final int type = RandomUtil.readByte(this.stream);
                            final int id = RandomUtil.readByte(this.stream);
                            final int x = RandomUtil.readInt(this.stream, 1);
                            final int y = RandomUtil.readInt(this.stream, 1);
                            final String param = RandomUtil.readString(this.stream, 0);
                            final int flag = RandomUtil.readValue(this.stream, 1);
                            // A rejected entry ends the call with false while loaded stays true.
                            if (!this.loader.loadEntry(type, id, x, y, param, flag)) {
                                return false;
                            }
                        }
                        break;
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        break;
                    }
                }
                case 2: {
                    this.layerObjects = LayerObject.read(this.stream);
                    this.tileSets = new TileSet[this.tileSetNames.length];
                    for (int n = 0; n < this.tileSetNames.length; ++n) {
                        System.out.println("tileSetName = " + "/map" + this.tileSetNames[n]);
                        // Tile set names are relative to "/map".
                        this.tileSets[n] = TileSet.load("/map" + this.tileSetNames[n]);
                    }
                    try {
                        this.stream.close();
                        this.stream = null;
                        break;
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        break;
                    }
                }
                case 3: {
                    // Tiles are 16 pixels square, so 40 columns give a map 640 pixels wide.
                    this.widthPx = (short)(this.columns * 16);
                    this.heightPx = (short)(this.rows * 16);
                    if (TileMap.engineActive) {
                        if (TileMap.renderer == null) {
                            initRenderer(this);
                        }
                        flushRenderer(this);
                    }
                    // Parsing is complete. Any later call returns false until loadMap runs again.
                    this.loaded = false;
                    break;
                }
                default: {
                    this.loaded = false;
                    break;
                }
            }
            return true;
        }
        return false;
    }

    public void paint(final Graphics graphics) {
        // Example: viewX 40 and viewWidth 176 give columns 2 to 13, clamped to 0..columns-1.
        final int firstCol = this.viewX / 16;
        final int firstRow = this.viewY / 16;
        final int lastCol = (this.viewX + this.viewWidth) / 16;
        final int lastRow = (this.viewY + this.viewHeight) / 16;
        final int startCol = Math.min(this.columns - 1, Math.max(0, firstCol));
        final int endCol = Math.min(this.columns - 1, Math.max(0, lastCol));
        final int startRow = Math.min(this.rows - 1, Math.max(0, firstRow));
        final int endRow = Math.min(this.rows - 1, Math.max(0, lastRow));
        // Negative when the view starts inside a tile, for example 32 - 40 = -8, so the first tile
        // is drawn partly outside and the clip cuts it.
        final int startX = this.originX + startCol * 16 - this.viewX;
        final int startY = this.originY + startRow * 16 - this.viewY;
        // clipRect intersects with the current clip, so any clip the caller set still limits
        // drawing.
        graphics.clipRect(this.originX, this.originY, this.viewWidth, this.viewHeight);
        if (TileMap.engineActive && TileMap.renderer != null) {
            TileMap.renderer.setSmooth(false);
            TileMap.renderer.setOrigin(this.getViewX(), this.getViewY());
            TileMap.renderer.update();
            if (this.frameCounter % 3 == 0 || this.frameCounter % 3 == 2) {
                TileMap.renderer.paint(graphics);
            }
        }
        this.paintLayers(graphics, startX, startY, startCol, startRow, endCol, endRow);
    }

    public void paintLayers(final Graphics graphics, final int x, final int y, final int startCol, final int startRow, final int endCol, final int endRow) {
        if (this.layers == null) {
            return;
        }
        // layer 0 is drawn by the renderer while it is active
        for (int i = TileMap.engineActive ? 1 : 0; i < this.layers.length; ++i) {
            final TileLayer layer = this.getLayer(i);
            if (layer != null) {
                final int tileWidth = layer.getTileWidth();
                final int tileHeight = layer.getTileHeight();
                int drawX = x;
                int drawY = y;
                for (int row = startRow; row <= endRow; ++row) {
                    for (int col = startCol; col <= endCol; ++col) {
                        final int cell = layer.getCell(col, row);
                        final int tileSetIndex = layer.getTileSetIndex(cell);
                        // Tile set 0 marks an empty cell. Nonzero tile set numbers and tile
                        // numbers are 1-based, hence the -1 below.
                        if (tileSetIndex == 0) {
                            drawX += tileWidth;
                        }
                        else {
                            final TileSet tileSet = this.getTileSet(tileSetIndex - 1);
                            if (tileSet == null) {
                                drawX += tileWidth;
                            }
                            else {
                                final int tileIndex = layer.getTileIndex(cell) - 1;
                                final int transform = layer.getTransform(cell);
                                final MapBlock block = tileSet.getBlock(tileIndex);
                                if (block != null) {
                                    // Advanced for every visible cell on every call, even on
                                    // frames where the tile is not drawn.
                                    block.advance();
                                    if (this.frameCounter % 3 == 0 || this.frameCounter % 3 == 1) {
                                        tileSet.drawTile(null, drawX, drawY, tileIndex, transform);
                                    }
                                }
                                drawX += tileWidth;
                            }
                        }
                    }
                    // After each row, drawX goes back to the left edge and drawY moves down one
                    // tile.
                    drawY += tileHeight;
                    drawX = x;
                }
            }
        }
    }

    public int getColumns() {
        return this.columns;
    }

    public int getRows() {
        return this.rows;
    }

    public TileLayer getLayer(final int i) {
        if (i >= 0 && i <= this.layers.length) {
            return this.layers[i];
        }
        throw new IndexOutOfBoundsException();
    }

    public TileSet getTileSet(final int index) {
        if (this.tileSets == null || index > this.tileSets.length - 1) {
            return null;
        }
        return this.tileSets[index];
    }

    /**
     * Returns null when the layer is absent, when the tile set is missing, or when either index
     * from the layer is negative.
     */
    public MapBlock getTile(final int layerIndex, final int column, final int row) {
        if (layerIndex >= 0 && layerIndex <= this.layers.length) {
            final TileLayer tileLayer = this.layers[layerIndex];
            if (tileLayer == null) {
                return null;
            }
            final int tileSetIndex = tileLayer.getTileSetAt(column, row);
            if (tileSetIndex >= 0) {
                final TileSet tileSet = this.getTileSet(tileSetIndex);
                if (tileSet == null) {
                    return null;
                }
                final int tileIndex = tileLayer.getTileAt(column, row);
                if (tileIndex >= 0) {
                    return tileSet.getBlock(tileIndex);
                }
            }
            return null;
        }
        throw new IndexOutOfBoundsException();
    }

    /**
     * Keeps the view inside the map on each axis. Example: widthPx 320, viewWidth 176 and x 200
     * give viewX 144. A view wider than the map is pinned to 0.
     */
    public void setViewPosition(final int x, final int y) {
        if (x < 0) {
            this.viewX = 0;
        }
        else if (x + this.viewWidth > this.widthPx) {
            this.viewX = this.widthPx - this.viewWidth;
            if (this.viewX < 0) {
                this.viewX = 0;
            }
        }
        else {
            this.viewX = x;
        }
        if (y < 0) {
            this.viewY = 0;
        }
        else if (y + this.viewHeight > this.heightPx) {
            this.viewY = this.heightPx - this.viewHeight;
            if (this.viewY < 0) {
                this.viewY = 0;
            }
        }
        else {
            this.viewY = y;
        }
    }

    /**
     * Negative sizes become 0. Any other value is kept, including one larger than the map.
     */
    public void setViewSize(final int viewWidth, final int viewHeight) {
        if (viewWidth < 0) {
            this.viewWidth = 0;
        }
        else if (viewWidth > this.widthPx) {
            this.viewWidth = viewWidth;
        }
        else {
            this.viewWidth = viewWidth;
        }
        if (viewHeight < 0) {
            this.viewHeight = 0;
        }
        else if (viewHeight > this.heightPx) {
            this.viewHeight = viewHeight;
        }
        else {
            this.viewHeight = viewHeight;
        }
    }

    /**
     * setViewPosition clamps the result the same way as a direct move.
     */
    public void scrollBy(final int dx, final int dy) {
        this.setViewPosition(this.viewX + dx, this.viewY + dy);
    }

    public int getViewX() {
        return this.viewX;
    }

    public int getViewY() {
        return this.viewY;
    }

    public int getViewWidth() {
        return this.viewWidth;
    }

    public int getViewHeight() {
        return this.viewHeight;
    }

    /**
     * Offsets accumulate across calls. With useAlpha, the turned copies of tiles are also made
     * again at the new offset.
     */
    public void shiftTileSets(final int delta) {
        if (this.tileSets == null) {
            return;
        }
        for (int length = this.tileSets.length, i = 0; i < length; ++i) {
            if (this.tileSets[i] != null) {
                this.tileSets[i].offset += delta;
                if (TileMap.useAlpha) {
                    ResourceLoader.shiftPalette(this.tileSets[i].offset, 16);
                    this.makeTurnedTiles(this.tileSets[i].offset);
                }
                else {
                    ResourceLoader.shiftPalette(this.tileSets[i].offset);
                }
            }
            else {
                System.out.println("---tileSets null----------  " + i);
            }
        }
    }

    static {
        TileMap.engineActive = true;
    }

    /**
     * Also clears the static renderer shared by all maps.
     */
    public void release() {
        TileMap.renderer = null;
        if (this.tileSets != null) {
            for (int length = this.tileSets.length, i = 0; i < length; ++i) {
                this.tileSets[i].dispose();
            }
        }
        this.tileSets = null;
        this.layers = null;
        this.layerObjects = null;
    }

    /**
     * Makes turned copies only for cells with a nonzero transform whose tile index lies inside
     * tileImages.
     */
    public void makeTurnedTiles(final int offset) {
        // Cells are decoded the same way as in paintLayers, with 1-based tile set and tile
        // numbers.
        for (int i = 0; i < this.layers.length; ++i) {
            final TileLayer tileLayer = this.layers[i];
            if (tileLayer == null) {
                continue;
            }
            for (int j = 0; j < tileLayer.columns; ++j) {
                for (int k = 0; k < tileLayer.rows; ++k) {
                    final int cell = tileLayer.getCell(j, k);
                    final int tileSetIndex = tileLayer.getTileSetIndex(cell);
                    if (tileSetIndex != 0) {
                        final TileSet tileSet = this.getTileSet(tileSetIndex - 1);
                        if (tileSet != null) {
                            final int tileIndex = tileLayer.getTileIndex(cell) - 1;
                            final int transform = tileLayer.getTransform(cell);
                            if (tileSet.getBlock(tileIndex) != null) {
                                if (transform != 0) {
                                    if (tileIndex <= tileSet.tileImages.length - 1 && tileIndex >= 0) {
                                        ResourceLoader.makeTurnedTile(offset, tileSet.tileImages[tileIndex], transform, false);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
