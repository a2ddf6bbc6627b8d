package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Scene state is held mostly in statics, so one GameScene instance at a time is assumed.
 * saveRecord and its helpers serialize many of these fields in a fixed order.
 */
public class GameScene extends BaseScene implements Updatable, Updatable2 {
    public static TileMap camera;
    public static byte cameraSpeed = 50;
    private static byte cameraMode;
    private static Actor cameraTarget;
    public static Actor[] drawList;
    public static Monster player;
    private static Vector buildingList = new Vector();
    public static Vector enemyList = new Vector();
    private static Vector particles2 = new Vector();
    private static Vector traps = new Vector();
    private static Vector arrowList = new Vector();
    private static Vector dirtyObjects = new Vector();
    public static Vector effectList = new Vector();
    private static ScriptReader currentScript2;
    public static ScriptReader dialog;
    public static boolean canAttack = true;
    public static boolean hasTutorial;
    public static boolean isLoading;
    public static boolean isSaving;
    public static boolean isBattle;
    private static Vector eventSpriteList = new Vector();
    private static byte cameraSpeedB;
    static Actor cursorSprite;
    static short cameraTargetY;
    static short cameraTargetX;
    static short cameraY2;
    static short cameraX;
    public static boolean isDemo;
    public static boolean canKeyNum1 = true;
    public static boolean flyKeyHeld;
    public static boolean paused = false;
    public static boolean dirty2;
    static boolean hitActive;
    static Vector dialogChoices;
    boolean[] flagArray;
    public boolean autoMoveDefault;
    boolean isDirty;
    public static Vector messages = new Vector();
    public static byte weatherType;
    static boolean busy;
    public static boolean isRunning = true;
    public static boolean canAttackEnemy = true;
    public static boolean isEnabled = true;
    public static boolean changed;
    public static boolean eventActive;
    public static boolean continuanceActive;
    public static Vector continuances;
    /**
     * Each table starts as two empty rows, so a save made before any are filled writes two zero
     * counts. writeSettings reads enemyIdTable[i][k] for every k in enemyActions[i], so each
     * enemyIdTable row must be at least as long as the matching enemyActions row.
     */
    public static short[][] enemyActions = new short[2][0];
    public static short[][] enemyIdTable = new short[2][0];
    public static int frameCounter = 0;
    public static short exitY;
    public static boolean combatEnabled = true;
    public static boolean autoSave = true;
    public static short activeFlags = 0;
    public static short enemyCount = -1;
    public static short lastSlot = -1;
    public static boolean drawSunFlag;
    private Vector deadUnits = new Vector();
    public static short kills = 0;
    public static short lootIndex = 0;
    private static String fightScreenId = "";
    private static byte commandCount = -1;
    static Vector activeMessages = null;
    public byte gameState2;
    public static boolean isTipShown;
    public static boolean drawSun;
    private boolean isTouchDown;
    private byte recoilTimer;
    /**
     * writeSettings writes keyState and keyPressed interleaved using keyState's length, so the two
     * arrays must stay the same length.
     */
    public static byte[] keyState = new byte[4];
    public static byte[] keyPressed = new byte[4];
    String fightLevelName;
    String[] fightLevelNames;
    byte fightLevelIndex;
    boolean dirty;
    short attackTimer;
    short cooldown;
    byte attackPhase;
    byte animFrame;
    byte animSpeed = 50;
    public short hintY;
    public short hintX;
    public short hintTimer;
    public boolean hintActive;
    public Animation arrowSprite;
    /**
     * These are computed once at class load from the screen size. Each entry is an anchor on the
     * bottom edge. drawSlots pairs entry i with levelIds[i], so both arrays must keep the same
     * length.
     */
    public static short[][] spawnTable = {{(short) (MainCanvas.screenWidth - 36 - 63), MainCanvas.screenHeight},
            {(short) (MainCanvas.screenWidth - 36 - 42), MainCanvas.screenHeight},
            {(short) (MainCanvas.screenWidth - 57), MainCanvas.screenHeight},
            {(short) (MainCanvas.screenWidth - 36), MainCanvas.screenHeight}};
    static String[] levelIds = {"1", "3", "7", "9"};
    short lastX;
    short lastY;
    public static boolean blackScreenFlag;
    public static boolean blackScreenOn;
    public static short blackScreenTimer;
    public static short blackScreenFrom = 3;
    public static short blackScreenTo = 50;
    public static boolean active = true;
    public static boolean bannerVisible;
    public static int tickCount;
    public static int sessionCount = 0;
    public static RecordStore activeDialog = null;
    public static String saveName;
    public static String defaultMapName = "地图";
    public static boolean isMapOpen;
    public static boolean canGlide;
    public static short costGold;
    public static short costExp;
    public static byte bubbleTimer;
    public static boolean bubbleVisible;
    public static String[] choiceTexts = {"", "", "", ""};
    public static int frameCount;
    public static long lastSaveTime;
    private boolean drawStar;
    public static boolean arrowVisible;

    private void paintOverlays(Graphics graphics) {

        if (this.drawStar) {
            this.paintParticles(graphics);
        }
        if (arrowVisible) {
            onFrame();
        }
        if (this.dirty) {
            this.paintMenu();
        }
        if (this.isTouchDown) {
            ResourceLoader.drawTile(107, MainCanvas.screenWidth, 0, 24);
            ResourceLoader.drawFrame(107, 0, 0, 20, 2, 2000);
            ResourceLoader.drawFrame(107, 0, MainCanvas.screenHeight, 36, 3, 2000);
            ResourceLoader.drawFrame(107, MainCanvas.screenWidth, MainCanvas.screenHeight, 40, 1, 2000);
            // The overlay stays for two frames. The counter reaches 1 on the first frame and 2 on
            // the second, which clears the touch flag.
            ++this.recoilTimer;
            if (this.recoilTimer > 1) {
                this.recoilTimer = 0;
                this.isTouchDown = false;
            }
        }
    }

    public void paintMenu() {

        ResourceLoader.drawFrame(77, MainCanvas.screenWidth / 2, 100, 17, 5, 2000);
        ResourceLoader.drawFrame(77, MainCanvas.screenWidth / 2, 230, 33, 6, 2000);
        MainCanvas.drawBox(-1, 60, 242, 28);
        MainCanvas.drawBox(50, 95, 140, 141);
        ResourceLoader.drawText(this.fightLevelName, MainCanvas.screenWidth >> 1, 64, 17, 16777215, 2000);
        // Rows are 23 px apart starting at y 110. For example, index 2 draws at y 156, and only
        // the row at fightLevelIndex gets the filled highlight.
        for (int i = 0; i < this.fightLevelNames.length; ++i) {
            int color = 16777215;
            int y = i * 23 + 110;
            if (this.fightLevelIndex == i) {
                ResourceLoader.drawRect((byte) 1, 51, y, 138, 20, true, 0, 5585706, 2000);
            }
            ResourceLoader.drawText(this.fightLevelNames[i], MainCanvas.screenWidth >> 1, y, 17, color, 2000);
        }
        NoteScreen.drawDialog(null);
    }

    public void tickCounters() {

        // animSpeed is set back to 50 at the end of every call. The cooldown reset therefore only
        // happens if animSpeed is lowered elsewhere between calls.
        if (this.animSpeed < 30)
            this.cooldown = 0;
        ++this.cooldown;
        this.attackPhase = 90;
        this.animFrame = 40;
        this.animSpeed = 50;
        ++this.attackTimer;
    }

    /**
     * Runs under the instance lock so draining deadUnits and rebuilding the draw list happen
     * together.
     */
    private synchronized void clearPending() {

        int num = this.deadUnits.size();
        if (changed || num > 0) {
            int i = num - 1;
            // Walking backwards means removeElementAt(i) never shifts an index still to be
            // visited.
            while (i >= 0) {
                enemyList.removeElement(this.deadUnits.elementAt(i));
                this.deadUnits.removeElementAt(i);
                --i;
            }
            // The draw list is rebuilt once after all removals, and also when changed was set with
            // nothing pending.
            rebuildDrawList(canAttackEnemy);
            changed = false;
        }
    }

    private void paintWidgets(Graphics graphics) {

        for (int i = effectList.size() - 1; i >= 0; --i) {
            ((Item) effectList.elementAt(i)).drawDrop();
        }
    }

    private void paintBubble(int x, int y) {

        if (bubbleVisible && EffectScene.enabled) {
            boolean flag = true;
            // The bubble width is the screen width plus 8, so it overhangs by 4 px on each side
            // when centred.
            costGold = (short) (MainCanvas.screenWidth + 8);
            // The bubble opens in height before any text appears. With fontHeight 12 it grows 3 px
            // per frame (0, 3 … 18) and stops once it reaches at least 16.
            if (costExp < MainCanvas.fontHeight + 4) {
                costExp += (MainCanvas.fontHeight + 2) / 4;
                flag = false;
            }
            if (costExp > 0) {
                MainCanvas.drawBox(x - costGold / 2, y - costExp / 2, costGold, costExp);
            }
            if (flag) {
                // Only frames with text count toward the timer, so the text shows for 21 frames
                // after the bubble is fully open.
                ++bubbleTimer;
                if (bubbleTimer > 20)
                    bubbleVisible = false;
                ResourceLoader.drawText(defaultMapName, x, y - MainCanvas.fontHeight / 2, 17, 16777215, 2000);
            }
        }
    }

    private void updateTargetArrow() {

        if (this.hintActive) {
            // hintY is compared against the view's x and hintX against its y, matching how they
            // are used for player.xPos and yPos below.
            if (MathUtil.inRect(this.hintY - camera.getViewX(), this.hintX - camera.getViewY(), 1, 1, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight)) {
                System.out.println("目标在屏幕内...");
                this.hintActive = false;
            } else {
                if (this.arrowSprite == null)
                    this.arrowSprite = ResourceLoader.loadSprite("/arrow.sprite", "arrow");
                --this.hintTimer;
                // Starting from 18, the arrow shows for 17 frames, then stays hidden until the
                // timer passes -100, which is about 102 frames, before the cycle restarts.
                if (this.hintTimer <= 0) {
                    if (this.hintTimer < -100)
                        this.hintTimer = 18;
                } else {
                    byte direction = 0;
                    int modifyWidth = 70;
                    int modifyHeight = 64;
                    int dx = player.xPos - this.hintY;
                    int dy = player.yPos - this.hintX;
                    // Point the arrow along the dominant axis towards the target
                    if (Math.abs(player.xPos - this.hintY) >= Math.abs(player.yPos - this.hintX)) {
                        if (dx > 0) {
                            direction = 2;
                        } else {
                            direction = 3;
                        }
                    } else if (dy > 0) {
                        direction = 0;
                    } else {
                        direction = 1;
                    }
                    this.arrowSprite.setDirection(direction);
                    this.arrowSprite.advance();
                    switch (direction) {
                        case 0:
                            this.arrowSprite.draw(MainCanvas.screenWidth / 2, modifyWidth + 2, 2000);
                            break;
                        case 1:
                            this.arrowSprite.draw(MainCanvas.screenWidth / 2, MainCanvas.screenHeight - 2, 2000);
                            break;
                        case 2:
                            this.arrowSprite.draw(modifyWidth / 2 + 2, MainCanvas.screenHeight / 2 + modifyHeight / 2, 2000);
                            break;
                        case 3:
                            this.arrowSprite.draw(MainCanvas.screenWidth - modifyWidth / 2 - 2, MainCanvas.screenHeight / 2 + modifyHeight / 2, 2000);
                    }
                }
            }
        }
    }

    /**
     * Characters not listed below are skipped. flagArray is sized from the accepted entries so its
     * indices line up with dialogChoices.
     */
    private void buildKeyCodes(String keys) {

        if (dialogChoices == null)
            dialogChoices = new Vector();
        dialogChoices.removeAllElements();
        int length = keys.length();
        // Translate each key character into its key-code mask
        for (int i = 0; i < length; ++i) {
            String key = keys.substring(i, i + 1);
            if (key.equals("2")) {
                dialogChoices.addElement(new Integer(8200));
            } else if (key.equals("4")) {
                dialogChoices.addElement(new Integer(32800));
            } else if (key.equals("6")) {
                dialogChoices.addElement(new Integer(65664));
            } else if (key.equals("8")) {
                dialogChoices.addElement(new Integer(16896));
            } else if (key.equals("5")) {
                dialogChoices.addElement(new Integer(131136));
            } else if (key.equals("*")) {
                dialogChoices.addElement(new Integer(2048));
            } else if (key.equals("#")) {
                dialogChoices.addElement(new Integer(4096));
            } else if (key.equals("7")) {
                dialogChoices.addElement(new Integer(256));
            } else if (key.equals("9")) {
                dialogChoices.addElement(new Integer(1024));
            } else if (key.equals("0")) {
                dialogChoices.addElement(new Integer(2));
            } else if (key.equals("1")) {
                dialogChoices.addElement(new Integer(4));
            } else if (key.equals("3")) {
                dialogChoices.addElement(new Integer(16));
            }
        }
        this.flagArray = new boolean[dialogChoices.size()];
    }

    private void paintKeyHints(int x, int y) {

        if (dialogChoices != null) {
            // flagArray must already be sized for dialogChoices, which buildKeyCodes guarantees.
            // Entries whose flag is set are not drawn.
            int i = dialogChoices.size() - 1;
            while (i >= 0) {
                if (!this.flagArray[i]) {
                    int kc = ((Integer) dialogChoices.elementAt(i)).intValue();
                    if (!hitActive) {
                        // Only these four codes draw a bobbing sprite. The offset alternates
                        // between +1 and -1 every two frames.
                        switch (kc) {
                            case 8200:
                                ResourceLoader.drawSprite(26, x, y - 45 + (frameCounter % 4 > 1 ? 1 : -1), 0, 0, 22, 22, 33, 0, 2000);
                                break;
                            case 16896:
                                ResourceLoader.drawSprite(26, x, y + 5 + (frameCounter % 4 > 1 ? -1 : 1), 44, 0, 22, 22, 17, 0, 2000);
                                break;
                            case 32800:
                                ResourceLoader.drawSprite(26, x - 35 + (frameCounter % 4 > 1 ? 1 : -1), y - 27, 22, 0, 22, 22, 17, 0, 2000);
                                break;
                            case 65664:
                                ResourceLoader.drawSprite(26, x + 35 + (frameCounter % 4 > 1 ? -1 : 1), y - 27, 66, 0, 22, 22, 17, 0, 2000);
                        }
                    }
                    // Codes outside 2..4096, such as 8200, get a label only while hitActive is
                    // set. Any code not matched below is labelled "0".
                    if ((kc >= 2 && kc <= 4096) || hitActive) {
                        String less = "0";
                        switch (kc) {
                            case 4:
                                less = "1";
                                break;
                            case 16:
                                less = "3";
                                break;
                            case 256:
                                less = "7";
                                break;
                            case 1024:
                                less = "9";
                                break;
                            case 2048:
                                less = "*";
                                break;
                            case 4096:
                                less = "#";
                                break;
                            case 8200:
                                less = "2";
                        }
                        if (frameCounter % 7 > 1) {
                            ResourceLoader.drawTile(79, x, y - 40, 33);
                        } else {
                            ResourceLoader.drawTile(80, x, y - 40, 33);
                        }
                        MathUtil.drawText(7, less, x - 5, y - 55, 10, 12, 2000);
                    }
                }
                --i;
            }
        }
    }

    /**
     * Resetting the shared frameCounter makes the interval count from this call. An interval of 0
     * keeps the banner up until bannerVisible is cleared elsewhere.
     */
    public static void showBanner(int interval, int color) {

        bannerVisible = true;
        frameCounter = 0;
        tickCount = interval;
        sessionCount = color;
    }

    private void paintBanner() {

        if (bannerVisible) {
            // The full-screen rectangle flashes by drawing only on even frames.
            if (frameCounter % 2 == 0)
                ResourceLoader.drawRect((byte) 1, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, true, 20, sessionCount, 2000);
            if (tickCount != 0 && frameCounter > tickCount) {
                bannerVisible = false;
                tickCount = 0;
            }
        }
    }

    private void paintFade(Graphics graphics) {

        if (blackScreenOn) {
            // While closing, the bars grow by blackScreenFrom per frame until they reach
            // blackScreenTo. With the defaults 3 and 50 this takes 17 frames (51 px), after which
            // the waiting dialog is finished once and released.
            if (blackScreenFlag) {
                if (blackScreenTimer < blackScreenTo) {
                    blackScreenTimer += blackScreenFrom;
                } else if (dialog != null) {
                    dialog.finish(true);
                    dialog = null;
                }
            } else if (blackScreenTimer > 0) {
                // While opening, blackScreenTo shrinks along with the timer, so a later close
                // starts from a smaller target.
                blackScreenTo -= blackScreenFrom;
                blackScreenTimer -= blackScreenFrom;
            } else if (dialog != null) {
                dialog.finish(true);
                dialog = null;
            }
            if (blackScreenTimer > 0) {
                ResourceLoader.drawRect((byte) 1, 0, 0, MainCanvas.screenWidth, blackScreenTimer, true, 20, 0, 2000);
                ResourceLoader.drawRect((byte) 1, 0, MainCanvas.screenHeight - blackScreenTimer, MainCanvas.screenWidth, blackScreenTimer, true, 20, 0, 2000);
            }
        }
    }

    public static void drawSlots() {

        for (int i = 0; i < spawnTable.length; ++i) {
            ResourceLoader.drawTile(27, spawnTable[i][0], spawnTable[i][1], 40);
            MathUtil.drawText(0, levelIds[i], spawnTable[i][0] - 20, spawnTable[i][1] - 18, 2000);
            drawSlotIcon(i, spawnTable[i][0] - 17, spawnTable[i][1] - 17);
        }
    }

    private void paintEffects(Graphics graphics) {

        int size = traps.size();
        for (int i = 0; i < size; ++i) {
            ((SkillProjectile) traps.elementAt(i)).render(graphics);
        }
        if (activeMessages != null) {
            int i = activeMessages.size() - 1;
            while (i >= 0) {
                Animation item = (Animation) activeMessages.elementAt(i);
                int px = item.getX();
                int py = item.getY();
                item.paintAt(px - camera.getViewX(), py - camera.getViewY(), true);
                --i;
            }
        }
    }

    private void paintMessage(Graphics graphics, int centerX, int baseY) {

        int num = messages.size();
        if (num > 0) {
            String text = (String) messages.elementAt(0);
            if (this.lastY < MainCanvas.fontHeight + 4) {
                this.lastX += 30;
                this.lastY += 6;
            } else {
                ResourceLoader.drawText(text, centerX, baseY - (MainCanvas.fontHeight >> 1), 17, 16776960, 2000);
                weatherType--;
                if (weatherType < -(num == 1 ? 20 : 10)) {
                    messages.removeElementAt(0);
                    this.lastX = 0;
                    this.lastY = 0;
                    weatherType = 0;
                }
            }
        }
    }

    private void paintMap(Graphics graphics) {

        // The clip is the smaller of the screen and the map, so a map smaller than the screen is
        // not drawn past its edge.
        ResourceLoader.setClip(0, 0, Math.min(MainCanvas.screenWidth, camera.widthPx), Math.min(MainCanvas.screenHeight, camera.heightPx));
        if (drawList != null) {
            int num = drawList.length;
            for (int i = 0; i < num; ++i) {
                if (drawList[i] != null && drawList[i].visible && !isClear(drawList[i])) {
                    drawList[i].paint(drawList[i].xPos - camera.getViewX(), drawList[i].yPos - camera.getViewY());
                }
            }
        }
        ResourceLoader.resetClip();
        // Entries in arrowList are drawn after the clip is reset, so they are not limited to the
        // map area.
        int i = arrowList.size() - 1;
        while (i >= 0) {
            Actor item = (Actor) arrowList.elementAt(i);
            item.paint(item.xPos - camera.getViewX(), item.yPos - camera.getViewY());
            --i;
        }
    }

    public static void paintHud() {
        int spriteW = ResourceLoader.getWidth(16);
        int spriteH = ResourceLoader.getHeight(16);
        int x = 7;
        int y = MainCanvas.screenHeight - 3;

        // maxHp must be nonzero. For example, hp 30 of maxHp 120 with a 40 px sprite gives a 10 px
        // fill. Its source y is 30, so the bar fills from the bottom.
        int num = player.hp * spriteH / player.maxHp;

        ResourceLoader.drawTile(15, x, y, 36);
        ResourceLoader.drawBar(16, x + 2, y - 2, 0, spriteH - num, spriteW, num, 36);
        int x1 = MainCanvas.screenWidth - 8;
        int y1 = MainCanvas.screenHeight - 31;

        ResourceLoader.drawTile(111, x1, y1, 24);
        if (Item.weaponDb[0] != null && Item.weaponDb[0].empty) {
            if (frameCounter % 5 < 3) {
                ResourceLoader.drawTile(109, x1 - 73, y1 + 4, 24);
            } else {
                ResourceLoader.drawTile(110, x1 - 73, y1 + 3, 24);
            }
        } else {
            ResourceLoader.drawTile(109, x1 - 73, y1 + 4, 24);
        }
        ResourceLoader.drawRect((byte) 1, x1 - 73, y1 + 4, 21, 8, true, 0, 0, 2000);
        short cur = Item.weaponDb[0] != null ? Item.weaponDb[0].bullet : (short) 0;
        // With no weapon in slot 0 the limit defaults to 100 to keep the width division defined. A
        // weapon's bulletMax must likewise be nonzero.
        short limit = Item.weaponDb[0] != null ? Item.weaponDb[0].bulletMax : (short) 100;

        MathUtil.drawLabel(0, "" + cur, x1 - 52, y1 + 4, 2000);
        // The bar width is scaled to 32 px. For example, 15 of 30 bullets draws 16 px.
        ResourceLoader.drawBar(108, x1 - 73 - 36, y1 + 6, 0, 0, cur * 32 / limit, 5, 0);
        ResourceLoader.drawFrame(31, 0, MainCanvas.screenHeight, 36, 2, 2000);
        ResourceLoader.drawTile(31, MainCanvas.screenWidth, MainCanvas.screenHeight, 40);
        ResourceLoader.drawBar(32, 5, MainCanvas.screenHeight - 18, 0, 42, 27, 14, 0);
        ResourceLoader.drawBar(32, MainCanvas.screenWidth - 5, MainCanvas.screenHeight - 18, 0, 28, 27, 14, 24);
        drawSlots();
    }

    public static void centerCameraOn(Actor monster) {

        if (monster == null)
            return;
        int x = monster.xPos - camera.getViewWidth() / 2;
        int y = monster.yPos - camera.getViewHeight() / 2;
        // cameraTargetY and cameraTargetX act as the lower x and y bounds, and cameraY2 and
        // cameraX as the right and bottom edges. Because min is applied last, the upper bound wins
        // when the map is smaller than the view.
        x = Math.max(x, cameraTargetY);
        y = Math.max(y, cameraTargetX);
        x = Math.min(x, cameraY2 - camera.getViewWidth());
        y = Math.min(y, cameraX - camera.getViewHeight());
        camera.setViewPosition(x, y);
        cameraMode = 2;
        cameraTarget = monster;
    }

    public static void setVillageName(String villageName) {

        defaultMapName = villageName;
        costGold = 0;
        costExp = 0;
        bubbleTimer = 0;
        bubbleVisible = true;
        // Only the exact name "村庄" sets isMapOpen. Any other name clears it.
        if (villageName.equals("村庄"))
            isMapOpen = true;
        else
            isMapOpen = false;
    }

    public static void saveRecord(int slot) {

        activeDialog = new RecordStore();
        // The old store is deleted first so no bytes from an earlier, longer save remain.
        RecordStore.deleteStore("record12" + slot);
        activeDialog.open("record12" + slot, 6);
        // Write order is the file format. Settings come first, then items, then the fields below,
        // and a reader must consume them in the same sequence.
        writeSettings(activeDialog);
        writeState(activeDialog);
        try {
            activeDialog.writeInt(GameInfo.version);
            // While input is paused, the value in MainCanvas.savedFlag is stored in place of
            // combatEnabled.
            if (MainCanvas.inputPaused) {
                activeDialog.writeBoolean(MainCanvas.savedFlag);
            } else {
                activeDialog.writeBoolean(combatEnabled);
            }
            activeDialog.writeBoolean(autoSave);
            activeDialog.writeBoolean(continuanceActive);
            // The continuance count goes in one byte, followed by four shorts per entry, and only
            // when continuanceActive is true.
            if (continuanceActive) {
                int size = continuances.size();
                activeDialog.writeByte(size);
                for (int i = 0; i < size; ++i) {
                    short[] info = (short[]) continuances.elementAt(i);
                    activeDialog.writeShort(info[0]);
                    activeDialog.writeShort(info[1]);
                    activeDialog.writeShort(info[2]);
                    activeDialog.writeShort(info[3]);
                }
            }
            activeDialog.writeByteValue(cameraSpeedB);
            activeDialog.writeString(MainCanvas.musicPath);
            activeDialog.writeBoolean(drawSunFlag);
            activeDialog.writeShort(exitY);
            activeDialog.writeShort(kills);
            activeDialog.writeShort(lootIndex);
            activeDialog.writeString(fightScreenId);
            activeDialog.writeByte(commandCount);
            activeDialog.writeShort(lastSlot);
            activeDialog.writeShort(enemyCount);
            activeDialog.writeShort(activeFlags);
            activeDialog.writeBoolean(eventActive);
            activeDialog.writeBoolean(canKeyNum1);
            activeDialog.writeBoolean(paused);
            activeDialog.writeBoolean(dirty2);
            activeDialog.writeBoolean(canGlide);
            activeDialog.writeBoolean(isDemo);
            activeDialog.writeBoolean(drawSun);
            // Accumulate play time in seconds since the last save
            int elapsed = (int) ((System.currentTimeMillis() - lastSaveTime) / 1000L);
            lastSaveTime = System.currentTimeMillis();
            frameCount += elapsed;
            activeDialog.writeLong(frameCount);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        activeDialog.close();
        // slot must be 0..3 to index choiceTexts. For example, frameCount 125 becomes "2分5秒".
        choiceTexts[slot] = "" + defaultMapName + "/n" + frameCount / 60 + "分" + frameCount % 60 + "秒";
        persistSaveSlots();
        NoteScreen.saveGame();
    }

    public boolean loadRecord(int slot) {

        activeDialog = new RecordStore();
        // A slot that cannot be opened shows a message and leaves all scene state untouched.
        if (!activeDialog.open("record12" + slot, 1)) {
            MainCanvas.showText("没有存档");
            return false;
        }
        // Event state and the scene stack are reset before this scene is pushed.
        eventActive = false;
        RecordStore.resetStore("event");
        MainCanvas.resetSceneStack();
        NoteScreen.canStore = true;
        this.gameState2 = 2;
        isTipShown = false;
        setSlot(0);
        MainCanvas.pushScene(this);
        return true;
    }

    private static void writeState(RecordStore rs) {

        try {
            for (int i = 0; i < Item.weaponDb.length; ++i) {
                // Each equipment slot gets a presence byte, 0 or 1. Only present slots are
                // followed by type and quantity, which readState expects in that order.
                if (Item.weaponDb[i] == null) {
                    rs.writeByte(0);
                } else {
                    rs.writeByte(1);
                    rs.writeByte(Item.weaponDb[i].type);
                    rs.writeByte(Item.weaponDb[i].quantity);
                }
            }
            rs.writeByte(Item.slotsPerType);
            int typeCount = Item.inventory.length;
            for (int j = 0; j < typeCount; ++j) {
                // Each inventory row records its own length, so readState can read rows of varying
                // size.
                rs.writeByte(Item.inventory[j].length);
                for (int k = 0; k < Item.inventory[j].length; ++k) {
                    if (Item.inventory[j][k] == null) {
                        rs.writeBoolean(false);
                    } else {
                        rs.writeBoolean(true);
                        rs.writeByte(Item.inventory[j][k].type);
                        rs.writeByte(Item.inventory[j][k].quantity);
                        rs.writeByte(Item.inventory[j][k].count);
                    }
                }
            }
            rs.writeLong(Item.gold);
        } catch (Exception e) {
        }
    }

    private void readState(RecordStore rs) {

        try {
            Item.weaponDb = new Item[Item.equipSlotCount];
            for (int i = 0; i < Item.weaponDb.length; ++i) {
                if (rs.readByte() == 1) {
                    Item.weaponDb[i] = Item.createItemFrom(rs.readByte(), rs.readByte(), 0);
                    // Equipment in slot 0 also sets the player's speed and size as it is read.
                    if (i == 0) {
                        player.speed2 = Item.weaponDb[0].animFrames;
                        player.steerToward(Item.weaponDb[0].size, Item.weaponDb[0].size);
                    }
                }
            }
            Item.slotsPerType = rs.readByte();
            Item.extraSlots += Item.slotsPerType;
            Item.inventory = new Item[Item.typeCount][Item.extraSlots];
            for (int j = 0; j < Item.typeCount; ++j) {
                int count = rs.readByte();
                for (int k = 0; k < count; ++k) {
                    if (rs.readBoolean()) {
                        Item.inventory[j][k] = Item.createItem(rs.readByte(), rs.readByte());
                        Item.inventory[j][k].count = rs.readByte();
                    }
                }
            }
            Item.gold = rs.readInt();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void writeSettings(RecordStore rs) {

        try {
            rs.writeBoolean(isRunning);
            rs.writeString(saveName);
            for (int i = 0; i < enemyActions.length; ++i) {
                rs.writeByte(enemyActions[i].length);
                for (int k = 0; k < enemyActions[i].length; ++k) {
                    rs.writeShort(enemyActions[i][k]);
                    rs.writeShort(enemyIdTable[i][k]);
                }
            }
            rs.writeString(defaultMapName);
            rs.writeShort(cameraTargetY);
            rs.writeShort(cameraTargetX);
            rs.writeShort(cameraY2);
            rs.writeShort(cameraX);
            // player must already exist. Its position is written as ints, unlike the short camera
            // bounds above.
            rs.writeInt(player.xPos);
            rs.writeInt(player.yPos);
            rs.writeByte(player.direction);
            rs.writeBoolean(player.paused);
            saveAll(rs);
            saveLabels(rs);
            savePlayer(rs);
            rs.writeBoolean(flyKeyHeld);
            rs.writeBoolean(canAttackEnemy);
            rs.writeBoolean(canAttack);
            rs.writeBoolean(NoteScreen.canStore);
            for (int i = 0; i < keyState.length; ++i) {
                rs.writeByte(keyState[i]);
                rs.writeByte(keyPressed[i]);
            }
            rs.writeBoolean(hasTutorial);
            rs.writeBoolean(isLoading);
            rs.writeBoolean(isSaving);
            rs.writeBoolean(isBattle);
            // This trailing false is always written and must stay for the layout to line up.
            rs.writeBoolean(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
