package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A sprite animation: actions made of frames over one image, from a .sprite file (UTF-8 text,
 * one entry a line, numbers separated by spaces, '#' starts a comment line):
 *   delay n                  ticks each frame shows, for the actions that follow (default 1;
 *                            0 holds the frame)
 *   action                   starts the next action (numbered from 0)
 *   frame sx sy w h ox oy [box x y w h]...
 *                            a frame of the current action: the image region (sx, sy, w, h),
 *                            drawn with its point (ox, oy) at the paint position, and its
 *                            collision boxes relative to that position
 * An action loops: after its last frame it goes back to startFrame and counts as finished for
 * that tick. Use ResourceLoader.loadSprite to get one; instances share the parsed data.
 */
public class Animation {
    public int resourceId;
    public int delay;
    public boolean enabled = true;
    public int startFrame;
    public boolean visible = true;
    // Numbered image id of the picture; -1 when it was loaded by path.
    public int imageId = -1;
    public String spritePath;
    public String imagePath;
    // Cache key, for ResourceLoader.release.
    public String key;
    public byte layer;
    // Set while a map loads.
    public static boolean locked;
    private boolean started;
    Image image;
    // actions[a][f] = {sx, sy, w, h, ox, oy, first box x, y, w, h, second box ...}
    private short[][][] actions;
    private int[] delays;
    private int action;
    private int frame;
    private int tick;
    private boolean finished;
    private int x;
    private int y;

    Animation(String spritePath, String imagePath, Image image) {
        this.spritePath = spritePath;
        this.imagePath = imagePath;
        this.image = image;
        Vector actionList = new Vector();
        Vector delayList = new Vector();
        Vector frames = null;
        int frameDelay = 1;
        String[] lines = RandomUtil.split(ResourceLoader.readText(spritePath), '\n');
        for (int i = 0; i < lines.length; i++) {
            String[] words = RandomUtil.split(lines[i].trim(), ' ');
            if (words[0].equals("delay")) {
                frameDelay = Integer.parseInt(words[1]);
            } else if (words[0].equals("action")) {
                frames = new Vector();
                actionList.addElement(frames);
                delayList.addElement(new Integer(frameDelay));
            } else if (words[0].equals("frame")) {
                short[] numbers = new short[words.length];
                int count = 0;
                for (int j = 1; j < words.length; j++) {
                    if (words[j].length() > 0 && !words[j].equals("box")) {
                        numbers[count++] = (short) Integer.parseInt(words[j]);
                    }
                }
                short[] frameData = new short[count];
                System.arraycopy(numbers, 0, frameData, 0, count);
                frames.addElement(frameData);
            }
        }
        // A missing file gives one empty frame.
        if (actionList.size() == 0) {
            frames = new Vector();
            frames.addElement(new short[6]);
            actionList.addElement(frames);
            delayList.addElement(new Integer(frameDelay));
        }
        actions = new short[actionList.size()][][];
        delays = new int[actionList.size()];
        for (int i = 0; i < actions.length; i++) {
            frames = (Vector) actionList.elementAt(i);
            actions[i] = new short[frames.size()][];
            frames.copyInto(actions[i]);
            delays[i] = ((Integer) delayList.elementAt(i)).intValue();
        }
        delay = delays[0];
    }

    /** Another player over the same data, at the start of action 0. */
    Animation(Animation source) {
        resourceId = source.resourceId;
        spritePath = source.spritePath;
        imagePath = source.imagePath;
        key = source.key;
        image = source.image;
        actions = source.actions;
        delays = source.delays;
        delay = delays[0];
    }

    /** Chooses an action and starts it; the action already playing goes on. */
    public void setAction(int a) {
        if (a != action) {
            action = a;
            frame = 0;
            tick = 0;
            startFrame = 0;
            delay = delays[a];
        }
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        started = true;
    }

    public int getAction() {
        return action;
    }

    /** One tick: shows each frame for delay ticks. */
    public void update() {
        finished = false;
        if (delay > 0 && ++tick >= delay) {
            tick = 0;
            if (++frame >= actions[action].length) {
                frame = startFrame % actions[action].length;
                finished = true;
            }
        }
    }

    /** True on the tick the current action has played its last frame. */
    public boolean isFinished() {
        return finished;
    }

    /** A delay of 0 holds the frame. */
    public boolean isPaused() {
        return delay <= 0;
    }

    public int getFrame() {
        return frame;
    }

    /** Shows frame f of the current action, kept within its frames. */
    public void setFrame(int f) {
        frame = Math.max(0, Math.min(f, actions[action].length - 1));
        tick = 0;
    }

    public int getFrameCount() {
        return actions[action].length;
    }

    public int getTotalFrameCount() {
        int n = 0;
        for (int i = 0; i < actions.length; i++) {
            n += actions[i].length;
        }
        return n;
    }

    public int getActionCount() {
        return actions.length;
    }

    public int getFrameWidth() {
        return actions[action][frame][2];
    }

    public int getFrameHeight() {
        return actions[action][frame][3];
    }

    /** Height of the current frame above its paint point. */
    public int getOffset() {
        return actions[action][frame][5];
    }

    /** Box i of the current frame {x, y, w, h}, relative to the paint point; null past the last. */
    public short[] getCollisionBox(int i) {
        short[] f = actions[action][frame];
        if (6 + i * 4 + 4 > f.length) {
            return null;
        }
        short[] box = new short[4];
        System.arraycopy(f, 6 + i * 4, box, 0, 4);
        return box;
    }

    /** The first collision box of the current frame, or null. */
    public short[] getBounds() {
        return getCollisionBox(0);
    }

    /** Queues the current frame with its paint point at (x, y). */
    public void paint(int x, int y, int layer) {
        if (visible && enabled) {
            short[] f = actions[action][frame];
            ResourceLoader.drawRegion(image, f[0], f[1], f[2], f[3], 0, x - f[4], y - f[5], 20, layer);
        }
    }

    /** Paints on the layer of its screen y. */
    public void paint(int x, int y) {
        paint(x, y, y);
    }

    /** A position of its own, for effects that have no actor. */
    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
