package basic;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MainCanvas;

/**
 * The MIDlet: shows MainCanvas and starts its game thread. The thread reads the static flags each
 * frame and calls destroy once exiting is set.
 */
public class BeginMidlet extends MIDlet {
    public static boolean paused;
    // When true, the game thread calls tick() every frame.
    public static boolean tickEnabled = false;
    public static boolean exiting;
    private static BeginMidlet instance;
    private MainCanvas canvas;

    public BeginMidlet() {
        instance = this;
    }

    public static BeginMidlet getInstance() {
        return instance;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new MainCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
        canvas.startThread();
    }

    protected void pauseApp() {
        if (canvas != null) {
            canvas.pauseGame();
        }
    }

    protected void destroyApp(boolean unconditional) {
    }

    // Per-frame hook for the platform; nothing to do here.
    public void tick() {
    }

    public void destroy() {
        destroyApp(true);
        notifyDestroyed();
    }

    // Asks the game thread to end the MIDlet after the current frame.
    public static void exit() {
        exiting = true;
    }

    public static void openUrl(String url, boolean exitAfter) {
        try {
            instance.platformRequest(url);
        } catch (Exception e) {
        }
        if (exitAfter) {
            exit();
        }
    }
}
