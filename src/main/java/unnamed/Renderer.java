package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps map layer 0 drawn in a buffer one tile larger than the screen each way. The buffer is
 * redrawn when the view enters another tile or the toning changes, or on every update while
 * smooth (so animated tiles move), and painted at once, shifted by the view's offset inside its
 * first tile.
 */
public class Renderer {
    private TileMap map;
    private Image buffer;
    private boolean smooth;
    private int viewportX;
    private int viewportY;
    private int viewportWidth;
    private int viewportHeight;
    private int width;
    private int height;
    private int originX;
    private int originY;
    private int drawnCol;
    private int drawnRow;
    private int drawnTone;

    public Renderer(TileMap map) {
        this.map = map;
    }

    public void setSmooth(boolean smooth) {
        this.smooth = smooth;
    }

    /** The screen area the map shows in. */
    public void setViewport(int x, int y, int w, int h) {
        viewportX = x;
        viewportY = y;
        viewportWidth = w;
        viewportHeight = h;
    }

    public void setSize(int w, int h) {
        width = w;
        height = h;
        buffer = null;
    }

    /** Drops the buffer; the next update draws a new one. */
    public void release() {
        buffer = null;
    }

    /** The map position shown at the viewport's corner. */
    public void setOrigin(int viewX, int viewY) {
        originX = viewX;
        originY = viewY;
    }

    public void update() {
        int col = originX / 16;
        int row = originY / 16;
        if (buffer != null && !smooth && col == drawnCol && row == drawnRow && drawnTone == ResourceLoader.tone) {
            return;
        }
        if (buffer == null) {
            buffer = Image.createImage(width + 16, height + 16);
        }
        drawnCol = col;
        drawnRow = row;
        drawnTone = ResourceLoader.tone;
        Graphics g = buffer.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, width + 16, height + 16);
        TileLayer layer = map.getLayer(0);
        if (layer == null) {
            return;
        }
        for (int r = row; r <= row + height / 16 && r < layer.rows; r++) {
            for (int c = col; c <= col + width / 16 && c < layer.columns; c++) {
                int cell = layer.getCell(c, r);
                TileSet set = layer.getTileSetIndex(cell) == 0 ? null : map.getTileSet(layer.getTileSetIndex(cell) - 1);
                int tile = layer.getTileIndex(cell) - 1;
                if (set != null && set.getBlock(tile) != null) {
                    set.drawTile(g, (c - col) * 16, (r - row) * 16, tile, layer.getTransform(cell));
                }
            }
        }
    }

    public void paint(Graphics g) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(viewportX, viewportY, viewportWidth, viewportHeight);
        // map.originX/Y: the screen shake (GameScene.shakeScreen) moves this layer too.
        g.drawImage(buffer, viewportX + map.originX - originX % 16, viewportY + map.originY - originY % 16, 20);
        g.setClip(cx, cy, cw, ch);
    }
}
