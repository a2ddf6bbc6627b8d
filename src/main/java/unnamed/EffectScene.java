package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Screen transition drawn over the scenes. Type 0 closes the screen to black in the given number
 * of frames and stays black; any other type opens it again from black, then hides itself.
 */
public class EffectScene {
    public static boolean hidden = true;
    // Scenes update only while no transition runs.
    public static boolean done = true;
    public boolean disposable;
    private int type;
    private int steps;
    private int step;

    public void start(int type, int steps) {
        this.type = type;
        this.steps = steps;
        this.step = 0;
        disposable = type != 0;
        hidden = false;
        done = false;
    }

    public void advance() {
        if (step < steps) {
            step++;
        }
        if (step >= steps) {
            done = true;
            hidden = disposable;
        }
    }

    public void draw(Graphics g) {
        int h = MainCanvas.screenHeight * step / steps;
        if (type != 0) {
            h = MainCanvas.screenHeight - h;
        }
        // Two black bars close from the top and bottom edges towards the middle.
        g.setColor(0);
        g.fillRect(0, 0, MainCanvas.screenWidth, (h + 1) / 2);
        g.fillRect(0, MainCanvas.screenHeight - (h + 1) / 2, MainCanvas.screenWidth, (h + 1) / 2);
    }
}
