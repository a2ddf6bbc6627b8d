package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Start-up logos, one at a time on a background colour: an image shown for its wait time, a
 * sprite played to its end, the music prompt, or the company logo. Each reports its end to the
 * listener under the id set before it was added.
 */
public class LogoScene extends BaseScene {
    private int background;
    private Image image;
    private Animation sprite;
    private boolean musicPrompt;
    private boolean gjLogo;
    private int x, y;
    private long endTime;

    public LogoScene(int width, int height) {
        super(width, height);
    }

    public void addSprite(Animation sprite, int x, int y) {
        this.sprite = sprite;
        this.x = x;
        this.y = y;
    }

    public void addImage(Image image, int x, int y, int waitTime) {
        this.image = image;
        this.x = x;
        this.y = y;
        endTime = System.currentTimeMillis() + waitTime;
    }

    // Asks whether to play music: OK or left soft turns it on, right soft leaves it off.
    public void addMusic() {
        musicPrompt = true;
    }

    public void setBackground(int b, int g, int r) {
        background = r << 16 | g << 8 | b;
    }

    public void addGjLogo() {
        gjLogo = true;
        endTime = System.currentTimeMillis() + 2000;
    }

    public void release() {
        image = null;
        sprite = null;
    }

    public void update() {
        if (sprite != null) {
            sprite.update();
            if (sprite.isFinished()) {
                finish();
            }
        } else if ((image != null || gjLogo) && System.currentTimeMillis() >= endTime) {
            finish();
        }
    }

    public void onInput() {
        if (musicPrompt) {
            if (MainCanvas.consumeKey(393280)) {
                MainCanvas.musicVolume = 60;
                finish();
            } else if (MainCanvas.consumeKey(524288)) {
                MainCanvas.musicVolume = 0;
                finish();
            }
        }
    }

    // Cleared before reporting, since the listener may add the next logo at once.
    private void finish() {
        image = null;
        sprite = null;
        musicPrompt = false;
        gjLogo = false;
        listener.onSceneEvent(sceneId, 0, 0, "");
    }

    public void draw(Graphics g) {
        int w = MainCanvas.screenWidth;
        int h = MainCanvas.screenHeight;
        g.setColor(background);
        g.fillRect(0, 0, w, h);
        if (image != null) {
            g.drawImage(image, x, y, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (sprite != null) {
            sprite.paint(x, y, 2000);
        }
        g.setColor(0xffffff);
        if (gjLogo) {
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            g.drawString("GJ", w / 2, h / 2, Graphics.HCENTER | Graphics.BASELINE);
            g.setFont(MainCanvas.font);
        }
        if (musicPrompt) {
            g.drawString("是否开启音乐？", w / 2, h / 2, Graphics.HCENTER | Graphics.BASELINE);
            g.drawString("是", 5, h - 5, Graphics.LEFT | Graphics.BOTTOM);
            g.drawString("否", w - 5, h - 5, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }
}
