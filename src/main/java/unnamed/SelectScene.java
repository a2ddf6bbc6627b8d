package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The talk box and the choice list. Kind 1 shows text a page at a time, kind 2 a choice list
 * alone and kind 3 a choice list over the talk text. Closing reports (id, code, value): code 1
 * when the talk ends, code 0 with value = the chosen index when a choice is made.
 */
public class SelectScene extends BaseScene {
    public static boolean isOpen;
    public static Animation nextIcon;
    // Palette of the colour markup: "#d" colours the next character with textColors[d].
    public static int[] textColors = {0xffffff, 0xff3333, 0x33ff33, 0x3399ff, 0xffff00, 0xff9900};
    private static final int ROWS = 3;
    private Vector lines = new Vector();
    private int page;
    private boolean centre;
    private long endTime;
    private String[] choices;
    private int cursor;

    public SelectScene(int width, int height) {
        super(width, height);
    }

    /**
     * Strips the colour markup and appends one Integer colour index per character left, -1 where
     * the colour is kept.
     */
    public static StringBuffer parseColors(String text, Vector colors) {
        StringBuffer sb = new StringBuffer();
        int color = -1;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '#' && i + 1 < text.length() && text.charAt(i + 1) >= '0' && text.charAt(i + 1) <= '9') {
                color = text.charAt(++i) - '0';
            } else {
                sb.append(c);
                colors.addElement(new Integer(color));
                color = -1;
            }
        }
        return sb;
    }

    // limitTime > 0 closes the talk by itself after that many ms; 0 waits for a key.
    public void show(int kind, String text, boolean centre, int limitTime) {
        this.centre = centre;
        RandomUtil.splitLines(parseColors(text, new Vector()).toString(), MainCanvas.screenWidth - 18, lines);
        page = 0;
        endTime = limitTime > 0 ? System.currentTimeMillis() + limitTime : 0;
        // The press that opened the box is not read again as its answer.
        MainCanvas.keyState = 0;
        isOpen = true;
    }

    // The choices are separated by '|'. Kind 2 drops any talk text left.
    public void showChoices(String text, int kind) {
        if (kind == 2) {
            lines.removeAllElements();
        }
        choices = RandomUtil.split(text, '|');
        cursor = 0;
        MainCanvas.keyState = 0;
        isOpen = true;
    }

    public void refresh() {
        if (choices == null && endTime != 0 && System.currentTimeMillis() >= endTime) {
            close(1, 0);
        }
    }

    public void onInput() {
        if (choices != null) {
            if (MainCanvas.consumeKey(8200)) {
                cursor = (cursor + choices.length - 1) % choices.length;
            } else if (MainCanvas.consumeKey(16896)) {
                cursor = (cursor + 1) % choices.length;
            } else if (MainCanvas.consumeKey(393280)) {
                close(0, cursor);
            }
        } else if (MainCanvas.consumeKey(393280)) {
            page += ROWS;
            if (page >= lines.size()) {
                close(1, 0);
            }
        }
    }

    private void close(int code, int value) {
        isOpen = false;
        choices = null;
        lines.removeAllElements();
        listener.onSceneEvent(sceneId, code, value, "");
    }

    // The talk box, through the draw queue.
    public void draw(Graphics g) {
        if (lines.size() == 0) {
            return;
        }
        int lineHeight = MainCanvas.fontHeight + 1;
        int w = MainCanvas.screenWidth - 8;
        int h = ROWS * lineHeight + 10;
        int y = MainCanvas.screenHeight - h - 4;
        MainCanvas.drawBox(4, y, w, h);
        for (int i = page; i < page + ROWS && i < lines.size(); i++) {
            ResourceLoader.drawString((String) lines.elementAt(i), centre ? MainCanvas.screenWidth / 2 : 9,
                    y + 5 + (i - page) * lineHeight, centre ? 17 : 20, 0xffffff, 2001);
        }
        if (choices == null && page + ROWS < lines.size()) {
            if (nextIcon == null) {
                nextIcon = ResourceLoader.loadSprite("/ui/next.sprite", "/ui/next.png");
            }
            nextIcon.update();
            nextIcon.paint(4 + w - 4, y + h - 4, 2001);
        }
    }

    // The choice list, drawn at once above everything queued.
    public void drawOverlay(Graphics g) {
        if (choices == null) {
            return;
        }
        int lineHeight = MainCanvas.fontHeight + 4;
        int w = 0;
        for (int i = 0; i < choices.length; i++) {
            w = Math.max(w, MainCanvas.font.stringWidth(choices[i]) + 24);
        }
        int h = choices.length * lineHeight + 8;
        int x = (MainCanvas.screenWidth - w) / 2;
        int y = (MainCanvas.screenHeight - h) / 2;
        g.setColor(0);
        g.fillRect(x, y, w, h);
        g.setColor(0xffffff);
        g.drawRect(x, y, w - 1, h - 1);
        for (int i = 0; i < choices.length; i++) {
            g.setColor(i == cursor ? 16769043 : 10856358);
            g.drawString(choices[i], MainCanvas.screenWidth / 2, y + 6 + i * lineHeight, Graphics.HCENTER | Graphics.TOP);
        }
    }
}
