package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads and caches resources, and holds the draw queue. Loose names get a leading "/" and their
 * extension: "drop" gives "/drop.sprite" and "/drop.png". The numbered image id n is the file
 * "/img/n.png". A missing image is a blank 1x1 placeholder. The draw calls only queue;
 * drawQueue paints the queue sorted by layer (the last argument; equal layers keep their order)
 * and empties it. Calls without a layer use 2000, the UI layer.
 */
public class ResourceLoader {
    // path -> Image
    private static Hashtable images = new Hashtable();
    // key -> the Animation that the loaded ones copy
    private static Hashtable sprites = new Hashtable();
    private static int nextId;
    private static int setId;
    // Colour channel shift of toned images (map toning, see shiftPalette).
    static int tone;
    // Entries {int[] {layer, kind, ...}, String or Image, clip}; kind 0 text, 1 box, 2 image.
    private static Vector queue = new Vector();
    private static int[] clip;
    // Pixels of the image drawAlpha fades; set to null to take a new one.
    public static int[] fadeCache;

    private static String name(String s, String ext) {
        if (!s.startsWith("/")) {
            s = "/" + s;
        }
        return s.endsWith(ext) ? s : s + ext;
    }

    /** Not cached. */
    static Image readImage(String path) {
        try {
            return Image.createImage(ResourceLoader.class.getResourceAsStream(path));
        } catch (Exception e) {
            System.out.println("image not found " + path);
            return Image.createRGBImage(new int[1], 1, 1, true);
        }
    }

    /** The whole resource as UTF-8 text, "" when it is missing. Not cached. */
    static String readText(String path) {
        try {
            InputStream in = ResourceLoader.class.getResourceAsStream(path);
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

    public static Image loadImage(String path) {
        path = name(path, ".png");
        Image img = (Image) images.get(path);
        if (img == null) {
            img = readImage(path);
            images.put(path, img);
        }
        return img;
    }

    public static Image getImage(int id) {
        return loadImage("/img/" + id + ".png");
    }

    public static void loadImage(int id) {
        setId = id;
        getImage(id);
    }

    /** The numbered image loaded last. */
    public static int currentSetId() {
        return setId;
    }

    public static void releaseImage(int id) {
        images.remove("/img/" + id + ".png");
    }

    public static int frameWidth(int id) {
        return getImage(id).getWidth();
    }

    public static int frameHeight(int id) {
        return getImage(id).getHeight();
    }

    public static Animation loadSprite(String sprite, String image) {
        return loadSprite(sprite, image, false);
    }

    /** tint: the picture takes the map toning. */
    public static Animation loadSprite(String sprite, String image, boolean tint) {
        sprite = name(sprite, ".sprite");
        image = name(image, ".png");
        String key = sprite + image;
        Animation a = (Animation) sprites.get(key);
        if (a == null) {
            a = new Animation(sprite, image, loadImage(image));
            a.key = key;
            a.resourceId = ++nextId;
            sprites.put(key, a);
        }
        a = new Animation(a);
        if (tint) {
            a.image = toned(a.image);
        }
        return a;
    }

    public static Animation loadAnimation(String sprite, String image) {
        return loadSprite(sprite, image, false);
    }

    public static Animation cloneAnimation(Animation a) {
        return new Animation(a);
    }

    /** Drops a sprite and its image from the caches. */
    public static void release(String key) {
        Animation a = (Animation) sprites.remove(key);
        if (a != null) {
            images.remove(a.imagePath);
        }
    }

    public static void releaseSprite(Animation a) {
        release(a.key);
    }

    public static void clearSprites() {
        sprites.clear();
    }

    public static void clearImages() {
        images.clear();
    }

    public static void clearCache() {
        clearSprites();
        clearImages();
    }

    public static ScriptReader loadScript(String path) {
        return new ScriptReader(name(path, ".s"));
    }

    public static ConfigReader openConfig(String path) {
        return new ConfigReader(path);
    }

    public static Table loadTable(String path) {
        return new Table(path);
    }

    /** Map toning: toned images have each colour channel lowered by offset * step. */
    public static void shiftPalette(int offset, int step) {
        tone = offset * step;
    }

    public static void shiftPalette(int offset) {
        shiftPalette(offset, 16);
    }

    /** A copy of img at the current toning (img itself when there is none). */
    static Image toned(Image img) {
        if (tone == 0) {
            return img;
        }
        int w = img.getWidth();
        int h = img.getHeight();
        int[] px = new int[w * h];
        img.getRGB(px, 0, w, 0, 0, w, h);
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            px[i] = c & 0xff000000 | channel(c >> 16) << 16 | channel(c >> 8) << 8 | channel(c);
        }
        return Image.createRGBImage(px, w, h, true);
    }

    private static int channel(int c) {
        c = (c & 0xff) - tone;
        return c < 0 ? 0 : c > 255 ? 255 : c;
    }

    /**
     * Makes the turned copy of a tile: tile[0] is the tile, tile[transform] receives it turned,
     * so the tile set draws it without turning it each time. The tile is already toned.
     */
    public static void makeTurnedTile(int offset, Image[] tile, int transform, boolean alpha) {
        tile[transform] = Image.createImage(tile[0], 0, 0, tile[0].getWidth(), tile[0].getHeight(), transform);
    }

    /** Entries queued until resetClip are clipped to this rectangle. */
    public static void setClip(int x, int y, int w, int h) {
        clip = new int[] {x, y, w, h};
    }

    public static void resetClip() {
        clip = null;
    }

    private static void add(int[] d, Object o) {
        int i = queue.size();
        while (i > 0 && ((int[]) ((Object[]) queue.elementAt(i - 1))[0])[0] > d[0]) {
            i--;
        }
        queue.insertElementAt(new Object[] {d, o, clip}, i);
    }

    public static void drawString(String s, int x, int y, int anchor, int color, int layer) {
        add(new int[] {layer, 0, x, y, anchor, color}, s);
    }

    /** type 1: a plain box; type 8: filled with the ARGB colour (alpha). */
    public static void fillBox(byte type, int x, int y, int w, int h, boolean filled, int anchor, int color, int layer) {
        x -= (anchor & Graphics.HCENTER) != 0 ? w / 2 : (anchor & Graphics.RIGHT) != 0 ? w : 0;
        y -= (anchor & Graphics.VCENTER) != 0 ? h / 2 : (anchor & Graphics.BOTTOM) != 0 ? h : 0;
        add(new int[] {layer, 1, x, y, w, h, filled ? 1 : 0, color, type}, null);
    }

    static void drawRegion(Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor, int layer) {
        add(new int[] {layer, 2, sx, sy, w, h, transform, x, y, anchor}, img);
    }

    public static void draw(int id, int x, int y, int sx, int sy, int w, int h, int anchor, int transform, int layer) {
        drawRegion(getImage(id), sx, sy, w, h, transform, x, y, anchor, layer);
    }

    public static void draw(int id, int x, int y, int anchor, int transform, int layer) {
        Image img = getImage(id);
        drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor, layer);
    }

    public static void drawImageRegion(int id, int x, int y, int sx, int sy, int w, int h, int anchor) {
        draw(id, x, y, sx, sy, w, h, anchor, 0, 2000);
    }

    public static void drawSimple(int id, int x, int y, int anchor) {
        draw(id, x, y, anchor, 0, 2000);
    }

    /** Empties the queue without painting it. */
    public static void clear() {
        queue.removeAllElements();
    }

    public static void drawQueue(Graphics g) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.setFont(MainCanvas.font);
        for (int i = 0; i < queue.size(); i++) {
            Object[] e = (Object[]) queue.elementAt(i);
            int[] d = (int[]) e[0];
            int[] c = (int[]) e[2];
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            if (c != null) {
                g.clipRect(c[0], c[1], c[2], c[3]);
            }
            if (d[1] == 0) {
                g.setColor(d[5]);
                g.drawString((String) e[1], d[2], d[3], d[4]);
            } else if (d[1] == 1) {
                if (d[8] == 8 && d[6] != 0 && d[4] > 0 && d[5] > 0) {
                    int[] px = new int[d[4] * d[5]];
                    for (int j = 0; j < px.length; j++) {
                        px[j] = d[7];
                    }
                    g.drawImage(Image.createRGBImage(px, d[4], d[5], true), d[2], d[3], 20);
                } else {
                    g.setColor(d[7]);
                    if (d[6] != 0) {
                        g.fillRect(d[2], d[3], d[4], d[5]);
                    } else {
                        g.drawRect(d[2], d[3], d[4] - 1, d[5] - 1);
                    }
                }
            } else {
                // Kept inside the image, so a placeholder draws nothing.
                Image img = (Image) e[1];
                int w = Math.min(d[4], img.getWidth() - d[2]);
                int h = Math.min(d[5], img.getHeight() - d[3]);
                if (w > 0 && h > 0) {
                    g.drawRegion(img, d[2], d[3], w, h, d[6], d[7], d[8], d[9] == 0 ? 20 : d[9]);
                }
            }
        }
        g.setClip(cx, cy, cw, ch);
        queue.removeAllElements();
    }

    /**
     * Draws a region of img at once with the given fade level, 0 (clear) to 1500 (opaque). Its
     * pixels are taken once into fadeCache.
     */
    public static void drawAlpha(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h, int level) {
        w = Math.min(w, img.getWidth() - sx);
        h = Math.min(h, img.getHeight() - sy);
        if (fadeCache == null) {
            fadeCache = new int[w * h];
            img.getRGB(fadeCache, 0, w, sx, sy, w, h);
        }
        int a = Math.min(255, Math.max(0, level * 255 / 1500)) << 24;
        for (int i = 0; i < fadeCache.length; i++) {
            fadeCache[i] = fadeCache[i] & 0xffffff | a;
        }
        g.drawImage(Image.createRGBImage(fadeCache, w, h, true), x, y, 20);
    }
}
