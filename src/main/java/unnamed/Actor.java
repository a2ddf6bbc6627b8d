/*
 * Holds one scene entity's state: position, destination, stats, flags and the Animation that draws
 * it. Positions are kept in sixteenths, and getX and getY turn them into whole units. Action
 * changes go to the animation. setActionQueued stores a follow-up action that updateAnimation
 * switches to once the current action finishes. paint uses the y coordinate as the draw layer
 * unless setDepth has fixed one.
 */
package unnamed;

public class Actor {
    public static final byte DIRECTION_UP = 0, DIRECTION_DOWN = 1, DIRECTION_LEFT = 2, DIRECTION_RIGHT = 3;
    public boolean enabled;
    public short xPos;
    public short yPos;
    public short frameWidth;
    public short frameHeight;
    public short id;
    public byte direction;
    public byte actionState;
    public byte currentAction = -1;
    public boolean paused = false;
    public short destX;
    public short destY;
    public GameScene stage;
    public Animation animation;
    public byte category;
    public short maxDamage;
    public short minDamage;
    public short hitChance;
    public short maxY;
    public boolean moveUnblocked;
    public boolean visible = true;
    public byte stepX = 6;
    public byte stepY = 6;
    public boolean hasDepth;
    public short depth = -1;
    /**
     * The value -1 means nothing is queued. setActionQueued fills it and updateAnimation clears it
     * after switching.
     */
    private byte pendingAction = -1;
    public byte hitFrame;
    public byte yOffset;
    public short hitPoints;
    public short targetX;
    public short targetY;

    public Actor(GameScene stage) {
        this.stage = stage;
    }

    /**
     * The short casts keep only the low 16 bits, so values outside the short range wrap.
     */
    public void setPosition(int x, int y) {
        this.xPos = (short)x;
        this.yPos = (short)y;
    }

    public void setDestination(int x, int y) {
        this.destX = (short)x;
        this.destY = (short)y;
    }

    /**
     * Nothing here clears hasDepth, so once this is called paint uses this fixed depth instead of
     * the y coordinate.
     */
    public void setDepth(int value) {
        this.hasDepth = true;
        this.depth = (short)value;
    }

    /**
     * Division truncates toward zero: xPos 37 gives 2, and xPos -5 gives 0.
     */
    public int getX() {
        return this.xPos / 16;
    }

    public int getY() {
        return this.yPos / 16;
    }

    public int getFrameCount() {
        return this.animation.getFrameCount();
    }

    /**
     * The action now playing.
     */
    public int getAction() {
        return this.animation.getAction();
    }

    /**
     * An index at or past the action count only prints a message and leaves the current action
     * playing. Negative indexes pass this check.
     */
    public void setAction(int action) {
        if (action >= this.animation.getActionCount()) {
            System.out.println("动作设置错误  " + this + " " + action);
        } else {
            this.animation.setAction(action);
        }
    }

    /**
     * Passing -1 as nextAction queues nothing, because -1 is the empty marker.
     */
    public void setActionQueued(int action, int nextAction) {
        this.setAction(action);
        this.pendingAction = (byte)nextAction;
    }

    public void updateAnimation() {
        if (this.animation != null) {
            this.animation.update();
            // switch to the queued action once the current one has finished
            if (this.pendingAction != -1 && this.animation.isFinished()) {
                this.animation.setAction(this.pendingAction);
                this.pendingAction = -1;
            }
        }

    }

    /**
     * The draw position is shifted by yOffset, but the layer is the unshifted y, so the offset
     * does not change the layer.
     */
    public void paint(int x, int y) {
        if (this.animation != null) {
            if (this.hasDepth) {
                this.animation.paint(x, y + this.yOffset, this.depth);
            } else {
                this.animation.paint(x, y + this.yOffset, y);
            }
        }

    }

    /**
     * Unlike paint, this applies neither yOffset nor the fixed depth, and the caller picks the
     * layer.
     */
    public void paintFrame(int x, int y, int layer) {
        if (this.animation != null) {
            this.animation.paint(x, y, layer);
        }

    }
}
