package unnamed;

import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public class GameScene extends BaseScene implements Updatable, Updatable2 {
    public static TileMap camera;
    public static byte cameraSpeed = 50;
    private static byte cameraMode;
    private static short tileX;
    private static short tileY;
    private static Actor cameraTarget;
    public static ScriptReader currentScript;
    public static Actor[] drawList;
    public static Monster player;
    public static Vector npcList = new Vector<>();
    private static Vector buildingList = new Vector<>();
    public static Vector enemyList = new Vector<>();
    private static Vector particles2 = new Vector<>();
    private static Vector traps = new Vector<>();
    private static Vector arrowList = new Vector<>();
    private static Vector dirtyObjects = new Vector<>();
    public static Vector effectList = new Vector<>();
    public static byte gameState;
    private static ScriptReader npcDialog;
    private static ScriptReader currentScript2;
    public static ScriptReader dialog;
    public static ScriptReader activeScript;
    public static ScriptReader bldgScript;
    private static String dialogKey;
    private static short boxId;
    public static boolean autoMove;
    public static boolean canAttack = true;
    public static boolean hasTutorial;
    public static boolean isLoading;
    public static boolean isSaving;
    public static boolean isBattle;
    // Four entries per event: name, tile x, tile y, tag
    private static Vector eventSpriteList = new Vector<>();
    private static byte cameraSpeedB;
    private static short[] blockBounds = null;
    static String scriptPath = "/npc/touch.s";
    static Actor cursorSprite;
    static short cameraTargetY;
    static short cameraTargetX;
    static short cameraY2;
    static short cameraX;
    static short blockX0;
    static short blockY0;
    static short blockX1;
    static short blockY1;
    public static String[] musicPaths = {"/music/dj.wav", "/music/zj.wav"};
    public static boolean isDemo;
    public static boolean isSfxOn;
    short offsetX;
    short offsetY;
    Actor aimCursor;
    public static boolean autoMoveDefault = true;
    public static boolean canControlEnabled = true;
    public static boolean canKeyNum1;
    public static boolean canShoot;
    public static boolean canFly = false;
    public static byte killNum;
    public static boolean dirty2;
    static short hitX;
    static short hitY;
    static boolean hitActive;
    static Vector dialogChoices;
    boolean[] flagArray;
    static ScriptReader lastPanel;
    public boolean controlLocked;
    boolean isAiming;
    boolean aimReady;
    public static Vector dialogMessages = new Vector<>();
    public static byte weatherType;
    public static SkillProjectile activeSkill;
    public static Actor buildingRef;
    public static RouteSprite activeNpc;
    public static Building boxBuilding;
    public static short currentLevel;
    static boolean busy;
    static String currentNpcId = "";
    public static boolean isRunning = true;
    public static boolean canAttackEnemy = true;
    public static boolean isEnabled = true;
    public static boolean changed;
    public static boolean eventActive;
    public static boolean continuanceActive;
    public static Vector continuances;
    boolean eventPending;
    public static short[][] enemyActions = new short[2][0];
    public static short[][] enemyIdTable = new short[2][0];
    private static boolean isFirstFrame = true;
    public static String title = "\u627e\u56de\u5931\u843d\u7684\u8bb0\u5fc6";
    public static String descriptionVal = "\u627e\u56de\u5931\u843d\u7684\u8bb0\u5fc6\u770b\u89c1\u523b\u5f55\u673a\u627e\u56de\u5931\u843d\u7684\u8bb0\u5fc6\u4f7f\u5f97\u6492\u5a07\u7684";
    static Vector seenIds = new Vector<>();
    public static int frameCounter = 0;
    private static byte cameraTimer = 0;
    public static byte difficulty;
    public static short shakeTotal;
    public static short currentStep;
    public static short exitX;
    public static short exitY;
    public static byte musicVolume;
    public static int score = 0;
    public static boolean combatEnabled = true;
    public static boolean autoSave = true;
    public static short enemyHpPercent;
    public static short enemyHpShown = 0;
    public static short lastSlot = -1;
    public static short selectedSlot = -1;
    public static Monster currentEnemy;
    public static short pendingCounter;
    public static short pendingMapId;
    public static boolean drawSunFlag;
    public static boolean autoCombat = true;
    public static boolean gameOver;
    private static ScriptReader gameOverScreen;
    private Vector deadUnits = new Vector<>();
    byte enemyTick;
    public static boolean isDialogOpen;
    public static short kills = 0;
    public static short lootIndex = 0;
    public static boolean isQuestDone;
    private static String fightScreenId = "";
    private static byte commandCount = -1;
    static Vector activeMessages = null;
    String[] enemySkillKeys = {"enemyskill"};
    public static short[][] hitTable = new short[4][2];
    public static byte hitSize = 64;
    public static byte chargeWait = 0;
    public static boolean enabled = true;
    public static byte comboCount;
    public byte alphaLevel = 15;
    public static byte bossAiLevel;
    public static byte armorLevel;
    static Animation[] monsterTypes;
    public byte[] mapData;
    static Animation aura;
    static Animation chainSprite;
    public byte gameState2;
    static String[] tipTexts = {"\u6e38\u620f\u4e2d\u4e00\u5171\u5177\u67096\u4ef6\u6b66\u5668\uff0c\u6bcf\u4ef6\u6b66\u5668\u7684\u9644\u5e26\u9b54\u6cd5\u4e0d\u540c\uff0c\u6536\u96c6\u9f50\u5168\u90e8\u88c5\u5907\uff0c\u5feb\u53bb\u4f53\u9a8c\u4e0d\u540c\u7684\u6218\u6597\u6548\u679c\u5427\u3002",
            "\u6e38\u620f\u4e2d\u6280\u80fd\u662f\u9644\u52a0\u5728\u6b66\u5668\u4e0a\u7684\uff0c\u4e0d\u540c\u7684\u88c5\u5907\u5177\u6709\u7684\u6280\u80fd\u4e0d\u540c\uff0c\u6280\u80fd\u662f\u5177\u6709\u51b7\u5374\u65f6\u95f4\u7684\u3002",
            "\u4e0d\u540c\u573a\u666f\u4e0b\u602a\u7269\u6709\u7684\u5f88\u96be\u7684\u963f\uff0c\u8981\u5c0f\u5fc3\u4e00\u70b9\uff0c\u7ecf\u5e38\u4fdd\u5b58\uff0c\u4e16\u754c\u4e0a\u6ca1\u6709\u540e\u6094\u836f\u53ef\u5356\u7684\u3002",
            "\u6e38\u620f\u4e2d\u7684\u573a\u666f\u90fd\u662f\u53ef\u4ee5\u53cd\u590d\u6311\u6218\u7684\uff0c\u5c24\u5176\u662f\u526f\u672c\u91cc\u9762\uff0c\u7ecf\u9a8c\u5b9d\u7269\u4e00\u4e2a\u90fd\u4e0d\u5c11\u7684\u3002",
            "\u5728\u4f60\u4e0d\u77e5\u9053\u505a\u4ec0\u4e48\u7684\u65f6\u5019\uff0c\u53ef\u4ee5\u53bb\u6253\u5f00\u4efb\u52a1\u83dc\u5355\uff0c\u770b\u770b\u63d0\u793a\u4fe1\u606f\uff0c\u4f60\u5c31\u77e5\u9053\u505a\u4ec0\u4e48\u4e86\u3002",
            "\u9632\u5177\u5206\u4e3a\u666e\u901a\u548c\u7cbe\u70bc\uff0c\u5b83\u4eec\u7684\u9632\u5fa1\u529b\u6709\u5f88\u5927\u533a\u522b\uff0c\u591a\u591a\u5237\u602a\u5427\u3002"};
    static byte tipIndex;
    public static boolean isTipShown;
    static Animation currentMonster;
    public static boolean drawSun;
    private boolean isTouchDown;
    private byte recoilTimer;
    public static byte[] keyState = new byte[4];
    public static byte[] keyPressed = new byte[4];
    static Item[] particles = new Item[4];
    static Monster bossRef;
    static byte weatherTimer;
    public static boolean drawSnowFlag;
    public static Image backgroundImage;
    public static boolean isBossFight;
    public static boolean hideEnemies;
    public static ScriptReader dimScript;
    public static boolean drawNoMap;
    public static boolean drawNoMapExtra;
    public static boolean circularMapDrawn;
    public static short circularMapX;
    public static short circularMapY;
    static boolean drawAim = true;
    public static boolean dimFlag;
    public static int totalDamage;
    public static boolean armed;
    static boolean illusoryFlag;
    public static int elapsedTime;
    boolean illusoryValue;
    String fightLevelName;
    String[] fightLevelNames;
    byte fightLevelIndex;
    boolean dirty;
    short hits;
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
    public static DialogBox activeDialog = null;
    public static String saveName;
    public static String defaultMapName = "\u5730\u56fe";
    public static boolean isMapOpen;
    public static boolean canGlide;
    public static byte chapter;
    public static short costGold;
    public static short costExp;
    public static byte bubbleTimer;
    public static boolean bubbleVisible;
    public static String[] choiceTexts = {"", "", "", ""};
    public static int frameCount;
    public static long lastSaveTime;
    public static byte[] boxLabels = new byte[100];
    public static short[] itemCounts = new short[200];
    public static short[] saveLabels = new short[30];
    private boolean drawStar;
    public static short[][] routeTable;
    public static byte[] routeFlags;
    public static short[] routeLengths;
    public static byte routeDelay = 10;
    public static byte scrollDirection = -1;
    public static Random random = new Random();
    public static boolean routeActive;
    public static short[] rewardIds;
    public static short[] rewardCounts;
    public static byte[] rewardTypes;
    public static short rewardBase = 10;

    /**
     * blockBounds is allocated here. The collision checks write into it, so they need a
     * constructed scene first.
     */
    public GameScene(int width, int height) {
        super(width, height);
        blockBounds = new short[4];
    }

    public void addTileEvent(String name, int x, int y, String tag) {
        eventSpriteList.addElement(name);
        eventSpriteList.addElement(new Integer(x));
        eventSpriteList.addElement(new Integer(y));
        eventSpriteList.addElement(tag);
    }

    /**
     * Removes every event with this name. Walking backwards in steps of 4 keeps the lower indices
     * valid. The four removals at i drop name, x, y and tag, since each removal shifts the rest
     * down. The list size must stay a multiple of 4.
     */
    public void removeTileEvent(String name) {
        for (int i = eventSpriteList.size() - 4; i >= 0; i -= 4) {
            if (((String) eventSpriteList.elementAt(i)).equals(name)) {
                eventSpriteList.removeElementAt(i);
                eventSpriteList.removeElementAt(i);
                eventSpriteList.removeElementAt(i);
                eventSpriteList.removeElementAt(i);
            }
        }
    }

    /**
     * Same four-slot layout as removeTileEvent, matching on the tag in the fourth slot.
     */
    public void removeTileEventsByTag(String tag) {
        for (int i = eventSpriteList.size() - 4; i >= 0; i -= 4) {
            if (((String) eventSpriteList.elementAt(i + 3)).equals(tag)) {
                eventSpriteList.removeElementAt(i);
                eventSpriteList.removeElementAt(i);
                eventSpriteList.removeElementAt(i);
                eventSpriteList.removeElementAt(i);
            }
        }
    }

    public void setTarget(Actor target, ScriptReader script, boolean bool) {
        cameraTarget = target;
        setMode(2);
        attachScript(script, bool);
    }

    /**
     * With bool set, the script is paused until updateCamera reaches its target. Otherwise any
     * pending script is dropped. script must not be null when bool is true.
     */
    private void attachScript(ScriptReader script, boolean bool) {
        if (bool) {
            currentScript = script;
            currentScript.setRunning(false);
        } else
            currentScript = null;
        return;
    }

    public void reset() {
        gameState = 1;
        if (activeNpc != null)
            activeNpc = null;
    }

    /**
     * Reactivates only enemies with state 0 that are not in action 5; null entries are skipped.
     */
    public static void activate() {
        gameState = 0;
        int count = enemyList.size();
        for (int index = 0; index < count; index++) {
            Monster d = (Monster) enemyList.elementAt(index);
            if (d != null && d.state == 0 && d.action != 5)
                d.setActive(true);
        }
        return;
    }

    public static void setState(int state) {
        gameState = (byte)state;
    }

    public static void setMode(int mode) {
        cameraMode = (byte)mode;
    }

    public static void addStaticEntity(RouteSprite entity) {
        recordId(entity.animation.resourceId);
        npcList.addElement(entity);
        changed = true;
    }

    public static void addHazard(Actor hazard) {
        hazard.speed = 6;
        recordId(hazard.animation.resourceId);
        dirtyObjects.addElement(hazard);
        changed = true;
    }

    /**
     * Matches on boundsWidth and returns the most recently added match, or null if there is none.
     */
    public static Actor findByType(int type, Vector vector) {
        for (int i = vector.size() - 1; i >= 0; i--) {
            Actor b = (Actor) vector.elementAt(i);
            if (b.boundsWidth == type)
                return b;
        }
        return null;
    }

    public static void addFixedEntity(Building building) {
        recordId(building.animation.resourceId);
        buildingList.addElement(building);
        changed = true;
    }

    private void dropItemAt(int id, int count, Actor b) {
        dropItem(id, count, b.xPos, b.yPos);
    }

    /**
     * The item appears 12 pixels above y and heads for a point offset from (x, y) by
     * RandomUtil.random(-10, 10) horizontally and RandomUtil.random(-16, 16) vertically. addHazard
     * then gives it speed 6, so it blocks only through collision boxes.
     */
    private void dropItem(int id, int count, int x, int y) {
        Item item = Item.createItem(id, count);
        item.setPosition(x, y - 12);
        item.targetX = (short) (x + RandomUtil.random(-10, 10));
        item.targetY = (short) (y + RandomUtil.random(-16, 16));
        item.hasDepth = true;
        item.depth = 2;
        addHazard(item);
    }

    public static void addActor(Monster d) {
        recordId(d.animation.resourceId);
        enemyList.addElement(d);
        changed = true;
    }

    /**
     * Unlike the other add methods, this one does not set changed.
     */
    public static void addBackground(Actor bg) {
        recordId(bg.animation.resourceId);
        arrowList.addElement(bg);
    }

    public static void setPlayer(Monster player) {
        GameScene.player = player;
    }

    /**
     * Moves the player to tile (x, y), centred horizontally with its base on the tile's bottom
     * edge. Tile (3, 2) gives (56, 48).
     */
    public static void focusCamera(int x, int y) {
        Monster m = player;
        int xPos = x * 16 + 16 / 2;
        m.setPosition(xPos, (y + 1) * 16);
    }

    /**
     * Fills the list in this order: player, NPCs, buildings, enemies, particles, then hazards.
     * With canBuild false, enemies and particles are left out. With 2 NPCs and 1 building, the
     * first enemy lands at index 4. Slot 0 stays null when there is no player.
     */
    public static void rebuildDrawList(boolean canBuild) {
        int playerSlots = 1;
        int npcCount = npcList.size();
        int buildingCount = buildingList.size();
        int enemyCount = enemyList.size();
        int particleCount = particles2.size();
        if (!canBuild) {
            enemyCount = 0;
            particleCount = 0;
        }
        int trapCount = 0;
        int dirtyCount = dirtyObjects.size();
        drawList = new Actor[playerSlots + npcCount + buildingCount
                + enemyCount + particleCount + trapCount + dirtyCount + 0];
        // Slot 0 is reserved for the player
        if (player != null)
            drawList[0] = player;
        for (int i = 0; i < npcCount; i++)
            drawList[i + playerSlots] = (Actor) npcList.elementAt(i);
        for (int i = 0; i < buildingCount; i++)
            drawList[i + playerSlots + npcCount] = (Actor) buildingList.elementAt(i);
        for (int i = 0; i < enemyCount; i++)
            drawList[i + playerSlots + npcCount + buildingCount] = (Actor) enemyList.elementAt(i);
        for (int i = 0; i < particleCount; i++)
            drawList[i + playerSlots + npcCount + buildingCount + enemyCount] = (Actor) particles2.elementAt(i);
        for (int i = 0; i < dirtyCount; i++)
            drawList[i + playerSlots + npcCount + buildingCount + enemyCount + particleCount + trapCount] = (Actor) dirtyObjects.elementAt(i);
        return;
    }

    /**
     * Actors are anchored at bottom centre. A null actor or animation counts as clear.
     */
    public static boolean isClear(Actor actor) {
        if (actor == null || actor.animation == null)
            return true;
        short xPos = actor.xPos;
        short yPos = actor.yPos;
        int frameWidth = actor.animation.getFrameWidth();
        int frameHeight = actor.animation.getFrameHeight();
        return isClearRect(xPos - (frameWidth >> 1),
                yPos - frameHeight, frameWidth, frameHeight);
    }

    // True when the rectangle lies outside the visible view
    public static boolean isClearRect(int x, int y, int w, int h) {
        int width = camera.getViewWidth();
        int height = camera.getViewHeight();
        return !RandomUtil.intersects(x, y, w, h,
                camera.getViewX(), camera.getViewY(), width, height);
    }

    public static void setBounds(int x0, int y0, int x1, int y1) {
        blockX0 = (short) x0;
        blockY0 = (short) y0;
        blockX1 = (short) x1;
        blockY1 = (short) y1;
    }

    public void updateCamera() {
        // In any mode other than 1 or 2 the target stays -1, so the clamp pulls it to the lower
        // limits.
        int targetX = -1;
        int targetY = -1;
        if (cameraMode == 2) {
            if (cameraTarget == null)
                return;
            // When following the player, the view is pushed ahead by a third of the screen.
            // Direction 0 shifts y by minus a third of the height, and direction 1 by a third
            // minus 20. Direction 2 shifts x by minus a third of the width, and any higher
            // direction by plus a third. A paused player is centred horizontally and shifted down
            // by a third of the height minus 10.
            if (cameraTarget.equals(player)) {
                int thirdWidth = MainCanvas.screenWidth / 3;
                int thirdHeight = MainCanvas.screenHeight / 3;
                if (player.paused) {
                    targetX = (cameraTarget.xPos - camera.getViewWidth() / 2);
                    targetY = (cameraTarget.yPos - (camera.getViewHeight() / 2)
                            + thirdHeight - 10);
                } else if (cameraTarget.direction < 2) {
                    targetX = (cameraTarget.xPos - camera.getViewWidth() / 2);
                    targetY = (cameraTarget.yPos
                            - (camera.getViewHeight() / 2)
                            + (cameraTarget.direction == 0 ? -thirdHeight
                            : thirdHeight - 20));
                } else {
                    targetX = (cameraTarget.xPos
                            - (camera.getViewWidth() / 2)
                            + (cameraTarget.direction == 2 ? -thirdWidth
                            : thirdWidth));
                    targetY = (cameraTarget.yPos - camera
                            .getViewHeight() / 2);
                }
            } else {
                targetX = cameraTarget.xPos - camera.getViewWidth() / 2;
                targetY = cameraTarget.yPos - (camera.getViewHeight() / 2);
            }
        } else if (cameraMode == 1) {
            // Centres on the middle of tile (tileX, tileY); tile 3 gives 3*16+8 = 56 before half
            // the view is subtracted.
            targetX = tileX * 16 + 8 - camera.getViewWidth() / 2;
            targetY = tileY * 16 + 8 - (camera.getViewHeight() / 2);
        }
        // Clamps the target to the map limits: cameraTargetY and cameraY2 bound x, and
        // cameraTargetX and cameraX bound y. The upper limit is applied last. On a map smaller
        // than the view, the view therefore sits at the upper limit minus the view size.
        int clampedX = Math.max(targetX, cameraTargetY);
        int clampedY = Math.max(targetY, cameraTargetX);
        clampedX = Math.min(clampedX, cameraY2 - camera.getViewWidth());
        clampedY = Math.min(clampedY, cameraX - camera.getViewHeight());
        // The camera moves half the remaining distance per frame, capped at cameraSpeed. With
        // cameraSpeed 50, a distance of 200 gives a move of 50 and a distance of 40 gives 20. A
        // distance of 5 gives a step of 2, which snaps the full 5.
        int stepX = Math.min(cameraSpeed,
                Math.abs(clampedX - camera.getViewX()) / 2);
        int stepY = Math.min(cameraSpeed, Math.abs(clampedY - camera.getViewY())
                / 2);
        int dx = 0;
        int dy = 0;
        // Once the step drops to 2 or less, the view jumps exactly onto the target so it cannot
        // stall just short of it.
        if (camera.getViewY() < clampedY)
            if (stepY <= 2)
                dy = clampedY - camera.getViewY();
            else
                dy = stepY;
        else if (camera.getViewY() > clampedY)
            if (stepY <= 2)
                dy = clampedY - camera.getViewY();
            else
                dy = -stepY;
        if (camera.getViewX() < clampedX)
            if (stepX <= 2)
                dx = clampedX - camera.getViewX();
            else
                dx = stepX;
        else if (camera.getViewX() > clampedX)
            if (stepX <= 2)
                dx = clampedX - camera.getViewX();
            else
                dx = -stepX;
        // scrollDirection is -1 when moving more than 3 pixels toward larger x, 1 when moving more
        // than 3 toward smaller x, and 0 otherwise.
        if (dx > 3)
            scrollDirection = -1;
        else if (dx < -3)
            scrollDirection = 1;
        else
            scrollDirection = 0;
        camera.scrollBy(dx, dy);
        // The paused script resumes only when the view reaches the clamped target exactly. It is
        // then dropped, so it resumes only once.
        if (camera.getViewX() == clampedX && camera.getViewY() == clampedY
                && currentScript != null) {
            currentScript.setRunning(true);
            currentScript = null;
        }
        return;
    }

    public static void closeDialog() {
        player.setActive(false);
    }

    /**
     * Returns false at the first layer that blocks and leaves that blocker's edges in blockBounds.
     * Hazards are checked first, then buildings, then NPCs, then tile events for speed 3 movers.
     */
    public static boolean canMoveTo(int x, int y, int w,
                                    int h, Actor b) {
        byte speed = b.speed;
        // Paused movers pass through hazards and buildings but still collide with NPCs.
        if (!b.paused) {
            if (!collidesAny(b, x, y, w, h, dirtyObjects))
                return false;
        }
        if (!b.paused && (speed == 3 || speed == 5)) {
            if (!collidesAny(b, x, y, w, h, buildingList))
                return false;
        }
        if (!collidesAny(b, x, y, w, h, npcList))
            return false;
        if (speed == 3) {
            if (camera.getLayerObjects() != null) {
                TileEvent[] layer = camera.getLayerObjects();
                for (int index = 0; index < layer.length; index++) {
                    int tilePixelX = layer[index].getTileX() * 16;
                    int tilePixelY = layer[index].getTileY() * 16;
                    if (RandomUtil.intersects(x, y, w, h, tilePixelX,
                            tilePixelY, 16, 16)) {
                        // Tile edges are widened by 1 pixel and stored as top, bottom, left,
                        // right.
                        blockBounds[0] = (short) (tilePixelY - 1);
                        blockBounds[1] = (short) (tilePixelY + 16 + 1);
                        blockBounds[2] = (short) (tilePixelX - 1);
                        blockBounds[3] = (short) (tilePixelX + 16 + 1);
                        String string = layer[index].getScriptName();
                        // The script is reloaded only when the touched object names a different
                        // script or none is loaded yet.
                        if (!currentNpcId.equals(string) || npcDialog == null) {
                            currentNpcId = string;
                            npcDialog = ResourceLoader.loadScript(string);
                        }
                        // Hitting a layer object also sets dialogKey to "main" and marks the scene
                        // busy.
                        dialogKey = "main";
                        busy = true;
                        return false;
                    }
                }
            }
            int count = eventSpriteList.size();
            // Event sprites block speed 3 movers the same way as layer objects, but they load no
            // script.
            for (int index = 0; index < count; index += 4) {
                int eventX = ((Integer) eventSpriteList
                        .elementAt(index + 1)).intValue() * 16;
                int eventY = ((Integer) eventSpriteList
                        .elementAt(index + 2)).intValue() * 16;
                if (RandomUtil.intersects(x, y, w, h, eventX,
                        eventY, 16, 16)) {
                    blockBounds[0] = (short) (eventY - 1);
                    blockBounds[1] = (short) (eventY + 16 + 1);
                    blockBounds[2] = (short) (eventX - 1);
                    blockBounds[3] = (short) (eventX + 16 + 1);
                    return false;
                }
            }
        }
        return true;
    }

    // Returns true when nothing in the list blocks the rectangle
    public static boolean collidesAny(Actor actor, int x, int y,
                                      int w, int h, Vector vector) {
        int n = vector.size();
        Object object = null;
        short[] bounds = new short[4];
        short bestDist = 0;
        for (int index = n - 1; index >= 0; index--) {
            Actor b = (Actor) vector.elementAt(index);
            if (!b.visible)
                continue;
            if (b.hasDepth && b.depth == 0)
                continue;
            // Actors outside the visible view never block, so movement ignores objects that are
            // off screen.
            if (isClear(b))
                continue;
            short blockX0 = b.xPos;
            short blockY0 = b.yPos;
            int boundsWidth = 0;
            // Speed 5 entries are cast to Monster. Only those with state 0 that are not in action
            // 5 or 6 and not paused can block.
            if (b.speed == 5) {
                Monster d = (Monster) b;
                if (d.state != 0 || d.action == 5
                        || d.action == 6 || d.paused)
                    continue;
            } else if (b.speed == 6) {
                // Speed 6 entries, the speed addHazard assigns, block only through their animation
                // collision boxes, and only while boundsWidth is 0 or less.
                if (b.boundsWidth > 0)
                    continue;
                short[] bounds2 = null;
                // Boxes are read by index until getCollisionBox returns null. Each box is x, y,
                // width, height relative to the actor position. The stored edges are padded by 1
                // pixel vertically and 2 horizontally.
                while ((bounds2 = b.animation
                        .getCollisionBox(boundsWidth)) != null) {
                    if (RandomUtil.intersects(b.xPos
                            + bounds2[0], b.yPos
                            + bounds2[1], bounds2[2],
                            bounds2[3], x, y,
                            w, h)) {
                        bounds[0] = (short) (b.yPos
                                + bounds2[1] - 1);
                        bounds[1] = (short) (b.yPos
                                + bounds2[1]
                                + bounds2[3] + 1);
                        bounds[2] = (short) (b.xPos
                                + bounds2[0] - 2);
                        bounds[3] = (short) (b.xPos
                                + bounds2[0]
                                + bounds2[2] + 2);
                        // Picks the obstacle edge that faces the mover: direction d reads slot
                        // d^1, so direction 0 reads the bottom edge (slot 1) and direction 3 reads
                        // the left edge (slot 2). Even directions keep the largest such edge and
                        // odd directions the smallest, so blockBounds ends up holding the nearest
                        // blocker. A bestDist of 0 means nothing has been recorded yet.
                        short dist = bounds[actor.direction ^ 1];
                        if (bestDist == 0
                                || (actor.direction % 2 == 1 ? bestDist > dist
                                : bestDist < dist)) {
                            bestDist = dist;
                            blockBounds = bounds;
                            // blockBounds now refers to this array, so a fresh one is needed
                            // before the next candidate writes its edges.
                            bounds = new short[4];
                        }
                    }
                    boundsWidth++;
                }
                continue;
            }
            if (RandomUtil.intersects(x, y, w, h, blockX0
                    - b.frameWidth / 2, blockY0 - b.frameHeight,
                    b.frameWidth, b.frameHeight)) {
                bounds[0] = (short) (b.yPos - b.frameHeight - 1);
                bounds[1] = (short) (b.yPos + 1);
                bounds[2] = (short) (b.xPos - b.frameWidth / 2 - 2);
                bounds[3] = (short) (b.xPos + b.frameWidth / 2 + 2);
                // Same edge choice as for collision boxes, here using the frame rectangle.
                short dist = bounds[actor.direction ^ 1];
                if (bestDist == 0
                        || (actor.direction % 2 == 1 ? bestDist > dist
                        : bestDist < dist)) {
                    bestDist = dist;
                    // buildingRef changes only when the mover has speed 3, and only for
                    // frame-rectangle hits.
                    if (actor.speed == 3)
                        buildingRef = b;
                    blockBounds = bounds;
                    // blockBounds now owns the filled array; a new one keeps later candidates from
                    // overwriting it.
                    bounds = new short[4];
                }
            }
        }
        return bestDist == 0;
    }

    /**
     * Outside the map, blockBounds receives the bottom limit minus 1, then the top, right and left
     * limits. Inside the map, the tile test uses x/16 and y/16, so pixel 35 falls in tile 2.
     */
    public static boolean isWalkable(int x, int y) {
        if (x < cameraTargetY || x >= cameraY2 || y < cameraTargetX
                || y >= cameraX) {
            blockBounds[0] = (short) (cameraX - 1);
            blockBounds[1] = cameraTargetX;
            blockBounds[2] = cameraY2;
            blockBounds[3] = cameraTargetY;
            return false;
        }
        if (!isTileWalkable(x / 16, y / 16))
            return false;
        return true;
    }

    public static boolean isPassable(int x, int y, Actor actor) {
        if (x < cameraTargetY || x >= cameraY2 || y < cameraTargetX
                || y >= cameraX) {
            blockBounds[0] = (short) (cameraX - 1);
            blockBounds[1] = cameraTargetX;
            blockBounds[2] = cameraY2;
            blockBounds[3] = cameraTargetY;
            return false;
        }
        // The rectangle from setBounds applies only while blockX1 and blockY1 are positive;
        // leaving them at 0 turns it off. The upper bounds are exclusive.
        if (blockX1 > 0 && blockY1 > 0
                && (x < blockX0 || x >= blockX1 || y < blockY0 || y >= blockY1)) {
            blockBounds[0] = (short) (blockY1 - 1);
            blockBounds[1] = blockY0;
            blockBounds[2] = blockX1;
            blockBounds[3] = blockX0;
            return false;
        }
        // Paused actors skip the tile test but still respect the map and block limits.
        if (actor.paused)
            return true;
        return isWalkable(x, y);
    }

    /**
     * Both frame rectangles are anchored at bottom centre, as in isClear.
     */
    public static boolean collides(Actor a, Actor b) {
        if (RandomUtil.intersects(a.xPos - a.frameWidth / 2, a.yPos
                        - a.frameHeight, a.frameWidth, a.frameHeight,
                b.xPos - b.frameWidth / 2, b.yPos - b.frameHeight,
                b.frameWidth, b.frameHeight))
            return true;
        return false;
    }

}
