package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A scene on MainCanvas's stack: drawn while visible, updated while active, and given the
 * input while it is on top and focusable.
 */
public abstract class BaseScene {
    public int entityWidth;
    public int entityHeight;
    public int sceneId;
    public SceneListener listener;
    public boolean visible = true;
    public boolean active = true;
    public boolean focusable = true;
    public int entityState;

    public BaseScene(int width, int height) {
        this.entityWidth = width;
        this.entityHeight = height;
    }

    public abstract void draw(Graphics g);

    public void update() {}

    public void onInput() {}

    public void enter() {}

    public void onPause() {}

    public void setSize(int width, int height) {
        this.entityWidth = width;
        this.entityHeight = height;
    }

    public void setId(int id) {
        this.sceneId = id;
    }

    public void setListener(SceneListener listener) {
        this.listener = listener;
    }

    public void setEntityState(int state) {
        this.entityState = state;
    }
}
