package unnamed;

import basic.BeginMidlet;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 主要的游戏场景类。
 * 管理玩家状态、敌人、脚本和整体游戏逻辑。
 * <p>
 * Handles script commands for the map and the player. Each process*Command method consumes one
 * command's arguments from the ScriptReader, may push a result back onto it, and returns false for
 * commands it does not know.
 * <p>
 * All scene state is static, so every instance reads and writes the same lists and flags, and one
 * GameScene instance at a time is assumed. saveRecord and its helpers serialize many of these
 * fields in a fixed order.
 */
public class GameScene extends BaseScene implements MapLoader, ScriptHandler {
    public static TileMap camera;
    /**
     * The byte cast in setCameraSpeed wraps values above 127.
     */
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
    /** Monsters on the map. */
    public static Vector enemyList = new Vector<>();
    private static Vector enemyAttacks = new Vector<>();
    private static Vector traps = new Vector<>();
    private static Vector arrowList = new Vector<>();
    private static Vector dirtyObjects = new Vector<>();
    /** Items/loot on the ground. Picked up by player collision. */
    public static Vector effectList = new Vector<>();
    public static byte gameState;
    /** Cached script for map events. */
    private static ScriptReader npcDialog;
    private static ScriptReader objectScript;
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
    /**
     * Map event trigger list, a flat list in groups of four consecutive elements:
     *   [0] String  - script file name
     *   [1] Integer - tile x
     *   [2] Integer - tile y
     *   [3] String  - event name to run
     */
    private static Vector eventSpriteList = new Vector<>();
    private static byte toneOffset;
    /** Collision detection bounds - [top, bottom, left, right] of collided tile. */
    private static short[] blockBounds = null;
    static String scriptPath = "/npc/touch.s";
    static Actor cursorSprite;
    static short cameraMinX;
    static short cameraMinY;
    static short cameraMaxX;
    static short cameraMaxY;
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
    public boolean autoMoveDefault;
    public static boolean canKeyNum1 = true;
    public static boolean canShoot = true;
    public static boolean canFly = false;
    public static byte killNum;
    public static boolean tempCanKill;
    static short keyPromptX;
    static short keyPromptY;
    static boolean keyPromptActive;
    static Vector dialogChoices;
    /** Which of the dialogChoices keys have already been pressed. */
    boolean[] flagArray;
    static ScriptReader lastPanel;
    public static byte messageTimer;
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
    /** Entries of four shorts each, written with the save. */
    public static Vector continuances;
    /** Set when the game is saved. */
    boolean eventPending;
    /**
     * Two rows, each replaced in full by setEnemyID with one entry per id/action pair.
     * Each table starts as two empty rows, so a save made before any are filled writes two zero
     * counts. writeSettings reads enemyIdTable[i][k] for every k in enemyActions[i], so each
     * enemyIdTable row must be at least as long as the matching enemyActions row.
     */
    public static short[][] enemyActions = new short[2][0];
    public static short[][] enemyIdTable = new short[2][0];
    public static boolean inputReady = true;
    public static String titleText = "\u627e\u56de\u5931\u843d\u7684\u8bb0\u5fc6";
    public static String infoText = "\u627e\u56de\u5931\u843d\u7684\u8bb0\u5fc6\u770b\u89c1\u523b\u5f55\u673a\u627e\u56de\u5931\u843d\u7684\u8bb0\u5fc6\u4f7f\u5f97\u6492\u5a07\u7684";
    static Vector seenIds = new Vector<>();
    public static int frameCounter = 0;
    private static byte shakeType = 0;
    public static byte shakeAmount;
    public static short shakeTotal;
    public static short tremorCount;
    public static short tremorTicks;
    public static short tremorsLeft;
    public static byte tremorInterval;
    public static int shakeTime = 0;
    public static boolean combatEnabled = true;
    public static boolean autoSave = true;
    public static short enemyHpPercent;
    /**
     * -1 means no slot has been recorded yet.
     */
    public static short lastSlot = -1;
    public static Monster currentEnemy;
    public static short countdownTicks;
    public static short countdownLength;
    public static boolean countdownActive;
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
    /**
     * -1 means no counting command has run yet.
     */
    private static byte commandCount = -1;
    static Vector hitEffects = null;
    String[] enemySkillKeys = {"enemyskill"};
    // Slots around the player: up, down, left, right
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
    public byte loadMode;
    static String[] tipTexts = {"\u6e38\u620f\u4e2d\u4e00\u5171\u5177\u67096\u4ef6\u6b66\u5668\uff0c\u6bcf\u4ef6\u6b66\u5668\u7684\u9644\u5e26\u9b54\u6cd5\u4e0d\u540c\uff0c\u6536\u96c6\u9f50\u5168\u90e8\u88c5\u5907\uff0c\u5feb\u53bb\u4f53\u9a8c\u4e0d\u540c\u7684\u6218\u6597\u6548\u679c\u5427\u3002",
            "\u6e38\u620f\u4e2d\u6280\u80fd\u662f\u9644\u52a0\u5728\u6b66\u5668\u4e0a\u7684\uff0c\u4e0d\u540c\u7684\u88c5\u5907\u5177\u6709\u7684\u6280\u80fd\u4e0d\u540c\uff0c\u6280\u80fd\u662f\u5177\u6709\u51b7\u5374\u65f6\u95f4\u7684\u3002",
            "\u4e0d\u540c\u573a\u666f\u4e0b\u602a\u7269\u6709\u7684\u5f88\u96be\u7684\u963f\uff0c\u8981\u5c0f\u5fc3\u4e00\u70b9\uff0c\u7ecf\u5e38\u4fdd\u5b58\uff0c\u4e16\u754c\u4e0a\u6ca1\u6709\u540e\u6094\u836f\u53ef\u5356\u7684\u3002",
            "\u6e38\u620f\u4e2d\u7684\u573a\u666f\u90fd\u662f\u53ef\u4ee5\u53cd\u590d\u6311\u6218\u7684\uff0c\u5c24\u5176\u662f\u526f\u672c\u91cc\u9762\uff0c\u7ecf\u9a8c\u5b9d\u7269\u4e00\u4e2a\u90fd\u4e0d\u5c11\u7684\u3002",
            "\u5728\u4f60\u4e0d\u77e5\u9053\u505a\u4ec0\u4e48\u7684\u65f6\u5019\uff0c\u53ef\u4ee5\u53bb\u6253\u5f00\u4efb\u52a1\u83dc\u5355\uff0c\u770b\u770b\u63d0\u793a\u4fe1\u606f\uff0c\u4f60\u5c31\u77e5\u9053\u505a\u4ec0\u4e48\u4e86\u3002",
            "\u9632\u5177\u5206\u4e3a\u666e\u901a\u548c\u7cbe\u70bc\uff0c\u5b83\u4eec\u7684\u9632\u5fa1\u529b\u6709\u5f88\u5927\u533a\u522b\uff0c\u591a\u591a\u5237\u602a\u5427\u3002"};
    static byte tipIndex;
    public static boolean isTipShown;
    static Animation loadingSprite;
    public static boolean drawSun;
    private boolean isTouchDown;
    private byte recoilTimer;
    /**
     * writeSettings writes quickKeyTypes and quickKeyIndexes interleaved using quickKeyTypes's
     * length, so the two arrays must stay the same length.
     */
    public static byte[] quickKeyTypes = new byte[4];
    public static byte[] quickKeyIndexes = new byte[4];
    static Item[] quickKeyItems = new Item[4];
    static Monster bossRef;
    static byte bossBarTimer;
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
    public static int flashColor;
    public static boolean flashFading;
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
    public short hintX;
    public short hintY;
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
    short messageOpenWidth;
    short messageOpenHeight;
    public static boolean blackScreenFlag;
    public static boolean blackScreenOn;
    public static short blackScreenTimer;
    public static short blackScreenFrom = 3;
    public static short blackScreenTo = 50;
    public static boolean hudVisible = true;
    public static boolean bannerVisible;
    public static int bannerInterval;
    public static int bannerColor = 0;
    public static RecordStore saveStore = null;
    public static String saveName;
    public static String defaultMapName = "\u5730\u56fe";
    public static boolean isMapOpen;
    public static boolean canGlide;
    public static byte chapter;
    public static short bubbleWidth;
    public static short bubbleHeight;
    public static byte bubbleTimer;
    public static boolean bubbleVisible;
    public static String[] choiceTexts = {"", "", "", ""};
    public static int frameCount;
    public static long lastSaveTime;
    /**
     * This size, like the 200 below, is restored by resetLabels.
     */
    public static byte[] boxLabels = new byte[100];
    public static short[] itemCounts = new short[200];
    public static short[] saveLabels = new short[30];
    private boolean drawStar;
    public static short[][] particlePositions;
    public static byte[] particleSpeeds;
    /**
     * Per particle: distance fallen while non-negative, splash countdown while negative.
     */
    public static short[] particleDistances;
    public static byte particleBaseSpeed = 10;
    public static byte scrollDirection = -1;
    public static Random random = new Random();
    public static short[] rewardIds;
    public static short[] rewardCounts;
    public static byte[] rewardTypes;
    public static short rewardBase = 10;
    public static Vector messages = new Vector();
    public static boolean flyKeyHeld;
    public static boolean paused = false;
    boolean isDirty;
    boolean isActive;
    public static short activeFlags = 0;
    /**
     * -1 until a getEnemyNum command sets a count of 0 or more.
     */
    public static short enemyCount = -1;
    public static boolean arrowVisible;
    public static boolean bossRunEnabled = true;
    public static boolean restartRequested;
    // Load step that updateIntro runs next; setPhase restarts it.
    int loadStep;
    public static boolean resumeFlag;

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

    public void setTarget(Actor target, ScriptReader script, boolean waitForCamera) {
        cameraTarget = target;
        setMode(2);
        attachScript(script, waitForCamera);
    }

    /**
     * With waitForCamera set, the script is paused until updateCamera reaches its target.
     * Otherwise any pending script is dropped. script must not be null when waitForCamera is true.
     */
    private void attachScript(ScriptReader script, boolean waitForCamera) {
        if (waitForCamera) {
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
     * Reactivates only enemies with state 0 that are not in action state 5; null entries are
     * skipped.
     */
    public static void activate() {
        gameState = 0;
        int count = enemyList.size();
        for (int index = 0; index < count; index++) {
            Monster d = (Monster) enemyList.elementAt(index);
            if (d != null && d.state == 0 && d.actionState != 5)
                d.returnToIdle(true);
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
        hazard.category = 6;
        recordId(hazard.animation.resourceId);
        dirtyObjects.addElement(hazard);
        changed = true;
    }

    /**
     * Matches on id and returns the most recently added match, or null if there is none.
     */
    public static Actor findByType(int type, Vector vector) {
        for (int i = vector.size() - 1; i >= 0; i--) {
            Actor b = (Actor) vector.elementAt(i);
            if (b.id == type)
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
     * RandomUtil.random(-10, 10) horizontally and RandomUtil.random(-16, 16) vertically. addItem
     * puts it on the ground: updateHazards moves it to that point and the player can pick it up.
     */
    private void dropItem(int id, int count, int x, int y) {
        Item item = Item.createItem(id, count);
        item.setPosition(x, y - 12);
        item.targetX = (short) (x + RandomUtil.random(-10, 10));
        item.targetY = (short) (y + RandomUtil.random(-16, 16));
        item.hasDepth = true;
        item.depth = 2;
        addItem(item);
    }

    public static void addActor(Monster enemy) {
        recordId(enemy.animation.resourceId);
        enemyList.addElement(enemy);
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
     * Fills the list in this order: player, NPCs, buildings, enemies, enemy attacks, then hazards.
     * With canBuild false, enemies and enemy attacks are left out. With 2 NPCs and 1 building, the
     * first enemy lands at index 4. Slot 0 stays null when there is no player.
     */
    public static void rebuildDrawList(boolean canBuild) {
        int playerSlots = 1;
        int npcCount = npcList.size();
        int buildingCount = buildingList.size();
        int enemyCount = enemyList.size();
        int attackCount = enemyAttacks.size();
        if (!canBuild) {
            enemyCount = 0;
            attackCount = 0;
        }
        int trapCount = 0;
        int dirtyCount = dirtyObjects.size();
        drawList = new Actor[playerSlots + npcCount + buildingCount
                + enemyCount + attackCount + trapCount + dirtyCount + 0];
        // Slot 0 is reserved for the player
        if (player != null)
            drawList[0] = player;
        for (int i = 0; i < npcCount; i++)
            drawList[i + playerSlots] = (Actor) npcList.elementAt(i);
        for (int i = 0; i < buildingCount; i++)
            drawList[i + playerSlots + npcCount] = (Actor) buildingList.elementAt(i);
        for (int i = 0; i < enemyCount; i++)
            drawList[i + playerSlots + npcCount + buildingCount] = (Actor) enemyList.elementAt(i);
        for (int i = 0; i < attackCount; i++)
            drawList[i + playerSlots + npcCount + buildingCount + enemyCount] = (Actor) enemyAttacks.elementAt(i);
        for (int i = 0; i < dirtyCount; i++)
            drawList[i + playerSlots + npcCount + buildingCount + enemyCount + attackCount + trapCount] = (Actor) dirtyObjects.elementAt(i);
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
                            + (cameraTarget.direction == Actor.DIRECTION_UP ? -thirdHeight
                            : thirdHeight - 20));
                } else {
                    targetX = (cameraTarget.xPos
                            - (camera.getViewWidth() / 2)
                            + (cameraTarget.direction == Actor.DIRECTION_LEFT ? -thirdWidth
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
        // Clamps the target to the map limits: cameraMinX and cameraMaxX bound x, and
        // cameraMinY and cameraMaxY bound y. The upper limit is applied last. On a map smaller
        // than the view, the view therefore sits at the upper limit minus the view size.
        int clampedX = Math.max(targetX, cameraMinX);
        int clampedY = Math.max(targetY, cameraMinY);
        clampedX = Math.min(clampedX, cameraMaxX - camera.getViewWidth());
        clampedY = Math.min(clampedY, cameraMaxY - camera.getViewHeight());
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
        player.returnToIdle(false);
    }

    /**
     * Returns false at the first layer that blocks and leaves that blocker's edges in blockBounds.
     * Hazards are checked first, then buildings, then NPCs, then tile events for category 3 movers.
     */
    public static boolean canMoveTo(int x, int y, int w,
                                    int h, Actor b) {
        byte category = b.category;
        // Paused movers pass through hazards and buildings but still collide with NPCs.
        if (!b.paused) {
            if (!collidesAny(b, x, y, w, h, dirtyObjects))
                return false;
        }
        if (!b.paused && (category == 3 || category == 5)) {
            if (!collidesAny(b, x, y, w, h, buildingList))
                return false;
        }
        if (!collidesAny(b, x, y, w, h, npcList))
            return false;
        if (category == 3) {
            if (camera.getLayerObjects() != null) {
                LayerObject[] layer = camera.getLayerObjects();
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
            // Event sprites block category 3 movers the same way as layer objects, but they load no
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
            short actorX = b.xPos;
            short actorY = b.yPos;
            int boxIndex = 0;
            // Category 5 entries are cast to Monster. Only those with state 0 that are not in
            // action 5 or 6 and not paused can block.
            if (b.category == 5) {
                Monster d = (Monster) b;
                if (d.state != 0 || d.actionState == 5
                        || d.actionState == 6 || d.paused)
                    continue;
            } else if (b.category == 6) {
                // Category 6 entries, the category addHazard assigns, block only through their
                // animation collision boxes, and only while their id is 0 or less.
                if (b.id > 0)
                    continue;
                short[] box = null;
                // Boxes are read by index until getCollisionBox returns null. Each box is x, y,
                // width, height relative to the actor position. The stored edges are padded by 1
                // pixel vertically and 2 horizontally.
                while ((box = b.animation
                        .getCollisionBox(boxIndex)) != null) {
                    if (RandomUtil.intersects(b.xPos
                            + box[0], b.yPos
                            + box[1], box[2],
                            box[3], x, y,
                            w, h)) {
                        bounds[0] = (short) (b.yPos
                                + box[1] - 1);
                        bounds[1] = (short) (b.yPos
                                + box[1]
                                + box[3] + 1);
                        bounds[2] = (short) (b.xPos
                                + box[0] - 2);
                        bounds[3] = (short) (b.xPos
                                + box[0]
                                + box[2] + 2);
                        // Picks the obstacle edge that faces the mover: direction d reads slot
                        // d^1, so direction 0 reads the bottom edge (slot 1) and direction 3 reads
                        // the left edge (slot 2). Even directions keep the largest such edge and
                        // odd directions the smallest, so blockBounds ends up holding the nearest
                        // blocker. object stays null until a blocker has been recorded.
                        short dist = bounds[actor.direction ^ 1];
                        if (object == null
                                || (actor.direction % 2 == 1 ? bestDist > dist
                                : bestDist < dist)) {
                            bestDist = dist;
                            object = b;
                            blockBounds = bounds;
                            // blockBounds now refers to this array, so a fresh one is needed
                            // before the next candidate writes its edges.
                            bounds = new short[4];
                        }
                    }
                    boxIndex++;
                }
                continue;
            }
            if (RandomUtil.intersects(x, y, w, h, actorX
                    - b.frameWidth / 2, actorY - b.frameHeight,
                    b.frameWidth, b.frameHeight)) {
                bounds[0] = (short) (b.yPos - b.frameHeight - 1);
                bounds[1] = (short) (b.yPos + 1);
                bounds[2] = (short) (b.xPos - b.frameWidth / 2 - 2);
                bounds[3] = (short) (b.xPos + b.frameWidth / 2 + 2);
                // Same edge choice as for collision boxes, here using the frame rectangle.
                short dist = bounds[actor.direction ^ 1];
                if (object == null
                        || (actor.direction % 2 == 1 ? bestDist > dist
                        : bestDist < dist)) {
                    bestDist = dist;
                    object = b;
                    // buildingRef changes only when the mover has category 3, and only for
                    // frame-rectangle hits.
                    if (actor.category == 3)
                        buildingRef = b;
                    blockBounds = bounds;
                    // blockBounds now owns the filled array; a new one keeps later candidates from
                    // overwriting it.
                    bounds = new short[4];
                }
            }
        }
        return object == null;
    }

    /**
     * Outside the map, blockBounds receives the bottom limit minus 1, then the top, right and left
     * limits. Inside the map, the tile test uses x/16 and y/16, so pixel 35 falls in tile 2.
     */
    public static boolean isWalkable(int x, int y) {
        if (x < cameraMinX || x >= cameraMaxX || y < cameraMinY
                || y >= cameraMaxY) {
            blockBounds[0] = (short) (cameraMaxY - 1);
            blockBounds[1] = cameraMinY;
            blockBounds[2] = cameraMaxX;
            blockBounds[3] = cameraMinX;
            return false;
        }
        if (!isTileWalkable(x / 16, y / 16))
            return false;
        return true;
    }

    public static boolean isPassable(int x, int y, Actor actor) {
        if (x < cameraMinX || x >= cameraMaxX || y < cameraMinY
                || y >= cameraMaxY) {
            blockBounds[0] = (short) (cameraMaxY - 1);
            blockBounds[1] = cameraMinY;
            blockBounds[2] = cameraMaxX;
            blockBounds[3] = cameraMinX;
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

    // RouteSprite's contact test; the damage step is the private attackPlayer(Actor,Monster).
    public static boolean attackPlayer(Actor a, Actor b) {
        return collides(a, b);
    }

    /**
     * Checks if a tile position is walkable (no collision).
     * Scans all map layers for solid tiles at the given position.
     */
    public static boolean isTileWalkable(int tileX, int tileY) {
        // Bounds check - out of range = blocked
        if (tileX >= 0 && tileX < camera.getColumns() && tileY >= 0 && tileY < camera.getRows()) {

            int layerCount = camera.getLayerCount();

            // Layers are checked in order, and the first blocking layer decides the result and the
            // bounds.
            for (int i = 0; i < layerCount; i++) {
                MapBlock block = camera.getTile(i, tileX, tileY);
                if (block != null) {
                    if (!block.isPassable()) {
                        // The bounds are in pixels for a 16-pixel tile, with the top set one pixel
                        // above the tile. Tile (3, 2) gives top 31, bottom 48, left 48 and right
                        // 64. moveObject snaps against these values.
                        blockBounds[0] = (short)(tileY * 16 - 1);
                        blockBounds[1] = (short)((tileY + 1) * 16);
                        blockBounds[2] = (short)(tileX * 16);
                        blockBounds[3] = (short)((tileX + 1) * 16);
                        return false;
                    }

                    // With smoothScroll on, any block with a height also counts as solid, even
                    // when it is passable.
                    if (TileMap.smoothScroll && block.getHeight() > 0) {
                        blockBounds[0] = (short)(tileY * 16 - 1);
                        blockBounds[1] = (short)((tileY + 1) * 16);
                        blockBounds[2] = (short)(tileX * 16);
                        blockBounds[3] = (short)((tileX + 1) * 16);
                        return false;
                    }
                }
            }
            return true;
        } else {
            // A tile off the map counts as blocked, but blockBounds is left as it was.
            return false;
        }
    }

    /**
     * 处理输入
     */
    public void handleInput() {
        // 检查玩家状态
        if (player.hp <= 0 || player.actionState == 7 || player.actionState == 4 || activeNpc != null) {
            // No input is taken while the player is dead, in action 7 or 4, or while an NPC
            // conversation is running.
            return;
        } // 数组不为空
        else if (!(dialogChoices == null || keyPromptActive)) {
            // A choice prompt is open. dialogChoices holds the key codes, and flagArray marks the
            // ones already pressed.
            int choiceCount = dialogChoices.size();
            byte pressedCount = 0;
            boolean noOtherKeyHeld = MainCanvas.allKeysReleased();
            // Scans from the last key to the first and stops at the first key held down.
            // pressedCount counts the already-pressed keys passed before that point, so it reaches
            // choiceCount only when no choice key is down.
            for (int k = choiceCount - 1; k >= 0; ) {
                if (MainCanvas.isKeyDown(((Integer)dialogChoices.elementAt(k)).intValue())) {
                    noOtherKeyHeld = true;
                    if (!flagArray[k]) {
                        flagArray[k] = true;
                        // Without isDirty, the first new key press ends the prompt. With isDirty,
                        // the prompt ends only once every key has been pressed.
                        if (!isDirty) {
                            clearPath();
                            break;
                        }
                    }
                    break;
                }
                if (flagArray[k]) {
                    pressedCount++;
                }
                k--;
            }

            if (isDirty && pressedCount == choiceCount) {
                clearPath();
            }

            // While isActive is set, movement and actions stay blocked while a key other than the
            // choice keys is held.
            if (isActive && !noOtherKeyHeld) {
                return;
            }
        }

        if (player.actionState != 3) {
            if (MainCanvas.consumeKey(4)) {
                if (paused) {
                    SkillProjectile projectile = new SkillProjectile(this, player);
                    projectile.startBomb(Item.createItem(2, 1));
                    activeSkill = projectile;
                    player.setState(3);
                    addTrap(activeSkill);
                    player.cooldown = 5;
                    player.vulnerable = false;
                } else {
                    useKeySlot(0);
                }
                return;
            } else if (MainCanvas.consumeKey(16)) {
                useKeySlot(1);
                return;
            } else if (MainCanvas.consumeKey(256)) {
                useKeySlot(2);
                return;
            } else if (MainCanvas.consumeKey(1024)) {
                useKeySlot(3);
                return;
            } else if (MainCanvas.consumeKey(2048)) {
                return;
            } else if (MainCanvas.consumeKey(4096)) {
                if (canKeyNum1 && player.visible) {
                    if (!canFly && !flyKeyHeld) {
                        NoteScreen.enterNote(2, -1);
                    } else if (canShoot) {
                        setAutoMove(!player.paused, true);
                    } else {
                        MainCanvas.pushText("该地图不可飞行", 2000, 500);
                    }
                }
            } else if (MainCanvas.consumeKey(262144)) {
                MainCanvas.showNote();
                MainCanvas.noteScene.openMenu(1);
                closeDialog();
                return;
            } else {
                if (MainCanvas.consumeKey(2)) {
                    toggleMap(!isSfxOn);
                    return;
                }

                if (MainCanvas.consumeKey(524288)) {
                    closeDialog();
                    MainCanvas.showNote();
                    MainCanvas.noteScene.openSystemMenu(false);
                    return;
                }
            }
        }

        // Each held mask is the sum of two key bits, for example 32800 = 32768 + 32 and 131136 =
        // 131072 + 64.
        if (MainCanvas.isKeyDown(131136)) {
            if (!canAttack || player.actionState == 3) {
                return;
            }

            player.animStep = 1;

            // If weapon equipped, try to fire weapon attack
            if (Item.equippedItems[0] != null) {
                // Ammo is spent only when the weapon's tick allows a shot. Otherwise the attack
                // animation step is cancelled.
                if (Item.equippedItems[0].tick()) {
                    Item.equippedItems[0].adjustBullet(-1); // consume ammo
                    player.waitTicks = 2;
                    player.setState(2);
                } else {
                    player.animStep = 0;
                }
            } else {
                player.waitTicks = 2;
                player.setState(2);
            }
        } else if (MainCanvas.isKeyDown(32800)) {
            player.setDirection(Actor.DIRECTION_LEFT);
            handleMoveKey();
        } else if (MainCanvas.isKeyDown(65664)) {
            player.setDirection(Actor.DIRECTION_RIGHT);
            handleMoveKey();
        } else if (MainCanvas.isKeyDown(8200)) {
            player.setDirection(Actor.DIRECTION_UP);
            handleMoveKey();
        } else if (MainCanvas.isKeyDown(16896)) {
            player.setDirection(Actor.DIRECTION_DOWN);
            handleMoveKey();
        } else {
            // chapter counts movement ticks in action 1, capped at 5 by handleMoveKey. Releasing
            // after more than one tick stops auto movement. Otherwise the count is reset.
            if (canGlide && player.actionState == RouteSprite.STATE_WALK) {
                if (chapter > 1) {
                    autoMove = false;
                } else {
                    chapter = 0;
                }
            }
            player.animStep = 0;
            MainCanvas.keyState = 0;
            closeDialog();
        }
    }

    /**
     * Entering stores the player's position in offsetX/offsetY, moves the player 30 pixels above
     * the building, and keeps weapon slot 0 in slot 2. Leaving restores both and releases
     * boxBuilding.
     */
    private void toggleMap(boolean expand) {
        if (boxBuilding != null && boxBuilding.type == 4) {
            if (isSfxOn == expand) {
                return;
            }
            isSfxOn = !expand;
            if (!isSfxOn) {
                int idx = boxBuilding.getAction();
                boxBuilding.animation = ResourceLoader.loadAnimation("/map/s21", "/map/s20");
                boxBuilding.setAction(idx);
                boxBuilding.hitPoints = 0;
                // Maps the building's frame to a facing: 0 becomes 1, 1 becomes 2, 2 becomes 0,
                // and 3 stays 3.
                switch(idx) {
                case 0: case 1:
                    player.direction = (byte) (idx + 1);
                    break;
                case 2:
                    player.direction = 0;
                    break;
                case 3:
                    player.direction = 3;
                    break;
                }
                offsetX = player.xPos;
                offsetY = player.yPos;
                player.setPosition(boxBuilding.xPos, boxBuilding.yPos - 30);
                isSfxOn = true;
                Item.equippedItems[2] = Item.equippedItems[0];
                Item.equip(player, 0, Item.createItem(0, 4));
                dialogChoices = null;
                keyPromptActive = false;
            } else {
                int idx = boxBuilding.getAction();
                boxBuilding.animation = ResourceLoader.loadAnimation("/map/s20", "/map/s20");
                boxBuilding.setAction(idx);
                boxBuilding.hitPoints = 1;
                player.setPosition(offsetX, offsetY);
                isSfxOn = false;
                Item.equip(player, 0, Item.equippedItems[2]);
                boxBuilding = null;
            }
            player.returnToIdle(true);
        }
    }

    public void showAimCursor(Monster monster) {
        if (aimCursor == null) {
            aimCursor = new Actor(this);
            aimCursor.animation = ResourceLoader.loadAnimation("aim", "aim");
            aimCursor.setAction(0);
        }
    }

    private void handleMoveKey() {
        if (player.actionState == RouteSprite.STATE_WALK) {
            chapter += chapter < 5 ? 1 : 0;
            moveForward();
        }
        pickUpItem(true);
    }

    private void setAutoMove(boolean playerPaused, boolean checkBlocked) {
        player.paused = playerPaused;
        showAimCursor(player);
        if (player.paused) {
            player.stepX = 10;
            player.stepY = 10;
            player.setMode(player.paused);
            player.returnToIdle(true);
        } else {
            // Leaving paused mode is refused, and the player stays paused, if the player's tile or
            // body box is blocked.
            if (checkBlocked && (!isWalkable(player.xPos, player.yPos) || !canMoveTo(player.xPos - player.frameWidth / 2, player.yPos - player.frameHeight, player.frameWidth, player.frameHeight, player))) {
                player.paused = true;
                return;
            }
            player.stepX = 6;
            player.stepY = 6;
            player.setMode(player.paused);
            player.returnToIdle(true);
        }
    }

    private void clearPath() {
        if (lastPanel != null) {
            lastPanel.setRunning(true);
            lastPanel = null;
        }
        dialogChoices = null;
        keyPromptActive = false;
        autoMove = autoMoveDefault;
    }

    private boolean pickUpItem(boolean flag) {
        int size = messages.size();
        // Stops when the newest message is already the full-inventory notice, so the notice is not
        // added again every tick.
        if (size > 0 && ((String)messages.elementAt(size - 1)).equals("物品栏已满")) {
            return false;
        }
        for (int i = effectList.size() - 1; i >= 0; i--) {
            Item item = (Item)effectList.elementAt(i);
            // The pickup box is 50 by 50 pixels centred on the player's feet. At most one item is
            // taken per call.
            if (RandomUtil.intersects(player.xPos - 25, player.yPos - 25, 50, 50, item.xPos - item.frameWidth / 2, item.yPos - item.frameHeight, item.frameWidth, item.frameHeight)) {
                if (Item.addToInventory(item, 1)) {
                    onEffect(item, true);
                    removeEffect(item);
                    addMessage("获得:" + item.name);
                    return true;
                }
                addMessage("物品栏已满");
            }
        }
        return false;
    }

    public static void addMessage(String message) {
        messages.addElement(message);
    }

    /**
     * Trigger tiles are checked before the building or NPC in buildingRef.
     */
    public void moveForward() {
        int[] position = getFacingPoint(player);
        if (checkTrigger(position[0], position[1])) {
            closeDialog();
            return;
        }
        if (applyTarget()) {
            closeDialog();
        }
    }

    /**
     * The probe distance is stepY for vertical facing and stepX for horizontal facing,
     * which is 10 when paused and 6 otherwise. Facing up from (100, 200) at distance 6 gives (100,
     * 194).
     */
    public int[] getFacingPoint(Monster monster) {
        int[] position = new int[2];
        switch (monster.direction) {
        case 0:
            position[0] = monster.xPos;
            position[1] = monster.yPos - monster.stepY;
            break;

        case 1:
            position[0] = monster.xPos;
            position[1] = monster.yPos + monster.stepY;
            break;

        case 2:
            position[0] = monster.xPos - monster.stepX;
            position[1] = monster.yPos;
            break;

        case 3:
            position[0] = monster.xPos + monster.stepX;
            position[1] = monster.yPos;
            break;
        }
        return position;
    }

    /**
     * buildingRef.category selects the kind: 2 is a Building and 1 is a RouteSprite. buildingRef is
     * cleared on every path, so each target is handled at most once.
     */
    private boolean applyTarget() {
        if (buildingRef != null) {
            if (buildingRef.category == 2) {
                Building building = (Building)buildingRef;
                // Types 2 and 12 are consumed without running a script.
                if (building.type != 2 && building.type != 12) {
                    if (building.scriptName != null && !building.scriptName.equals("")) {
                        objectScript = ResourceLoader.loadScript(building.scriptName);
                        if (objectScript != null) {
                            activate();
                            boxId = building.id;
                            // the building openBox/addBoxProp act on
                            boxBuilding = building;
                            objectScript.start("main");
                            buildingRef = null;
                            return true;
                        }
                    }
                } else {
                    buildingRef = null;
                    return true;
                }
            } else if (buildingRef.category == 1) {
                RouteSprite routeSprite = (RouteSprite)buildingRef;
                if (!routeSprite.blinkForever) {
                    currentLevel = routeSprite.id;
                    if (routeSprite.sendMessage("main")) {
                        activate();
                        activeNpc = (RouteSprite)buildingRef;
                        buildingRef = null;
                        return true;
                    }
                }
            }
            buildingRef = null;
        }
        return false;
    }

    /**
     * Moves the actor horizontally first, then vertically, so the vertical probe uses the x
     * position already settled by the horizontal pass. The actor's y is its feet and its top is
     * yPos - frameHeight. moveUnblocked stays true only while the actor moves freely, and it ends
     * false after any snap.
     */
    public void moveObject(Actor actor, int dx, int dy, boolean allowCollision) {
        short xPos = actor.xPos;
        short yPos = actor.yPos;
        short frameWidth = actor.frameWidth;
        short frameHeight = actor.frameHeight;
        short halfWidth = (short)(frameWidth / 2);
        short aTop = (short)(yPos - frameHeight);
        int movedX = 0;
        actor.moveUnblocked = true;

        if (dx != 0) {
            while (movedX < Math.abs(dx)) {
                // Each try takes the whole remaining distance (at least 1), so an unblocked axis
                // finishes in one pass.
                int stepX = Math.max(Math.abs(dx) - movedX, 1);
                int isLeft = dx > 0 ? 0 : 1;
                // 2 and 3 are the left and right slots of blockBounds. The XOR picks the opposite
                // edge of the blocking tile: moving left snaps to its right edge, and moving right
                // snaps to its left edge.
                int edgeSlot = isLeft != 0 ? 2 : 3;
                int probeOffset = stepX + halfWidth;
                int probeX = xPos + (isLeft != 0 ? -probeOffset : probeOffset);

                // Whole body blocked: snap against the blocking tile
                if (!canMoveTo(xPos - halfWidth + (isLeft != 0 ? -stepX : stepX), aTop, frameWidth, frameHeight, actor)) {
                    // Reads blockBounds as the failed check above left it. For example, moving
                    // right into a tile whose left edge is 48, with halfWidth 8, puts the centre x
                    // at 40.
                    xPos = (short)(blockBounds[edgeSlot ^ 1] + (isLeft != 0 ? halfWidth : -halfWidth));
                    actor.moveUnblocked = false;
                    actor.currentAction = -1;
                    break;
                }

                int topClear = 1;
                int bottomClear = 1;
                short snapX = 0;

                // Probes the leading edge at head height and at feet height separately, so a
                // partial block can report which end was still clear.
                if (!isPassable(probeX, aTop, actor)) {
                    snapX = (short)(blockBounds[edgeSlot ^ 1] + (isLeft != 0 ? halfWidth : -halfWidth));
                    actor.moveUnblocked = false;
                    topClear = 0;
                }
                if (!isPassable(probeX, yPos, actor)) {
                    snapX = (short)(blockBounds[edgeSlot ^ 1] + (isLeft != 0 ? halfWidth : -halfWidth));
                    actor.moveUnblocked = false;
                    bottomClear = 0;
                }
                // currentAction reports the contact. 0 means only the head side was clear, 1 means
                // only the feet side was clear, and -1 means fully blocked.
                if (!actor.moveUnblocked) {
                    if (topClear != 0) {
                        actor.currentAction = 0;
                    } else if (bottomClear != 0) {
                        actor.currentAction = 1;
                    } else {
                        actor.currentAction = -1;
                    }
                    xPos = snapX;
                    break;
                }
                if (actor.moveUnblocked) {
                    xPos += (short)(isLeft != 0 ? -stepX : stepX);
                    movedX += Math.abs(stepX);
                }
            }
        }

        if (dy != 0) {
            int movedY = 0;
            while (movedY < Math.abs(dy)) {
                int stepY = Math.max(Math.abs(dy) - movedY, 1);
                int isUp = dy > 0 ? 0 : 1;
                // 0 and 1 are the top and bottom slots of blockBounds. Moving up snaps the feet to
                // the tile's bottom plus frameHeight. Moving down snaps them to the tile's top.
                int boundIndex = isUp != 0 ? 0 : 1;
                if (!canMoveTo(xPos - halfWidth, aTop + (isUp != 0 ? -stepY : stepY), frameWidth, frameHeight, actor)) {
                    // The stored top is tileY * 16 - 1, so a falling actor lands one pixel above
                    // the tile. For tileY 5 that is y = 79.
                    yPos = (short)(blockBounds[boundIndex ^ 1] + (isUp != 0 ? frameHeight : 0));
                    actor.moveUnblocked = false;
                    actor.currentAction = -1;
                    break;
                }

                int leftClear = 1;
                int edgeClear = 1;
                int rightClear = 1;
                short snapY = 0;

                if (!isPassable(xPos, yPos + (isUp != 0 ? -stepY - frameHeight : stepY), actor)) {
                    snapY = (short)(blockBounds[boundIndex ^ 1] + (isUp != 0 ? frameHeight : 0));
                    actor.moveUnblocked = false;
                    edgeClear = 0;
                }
                if (!actor.moveUnblocked) {
                    if (leftClear != 0 && edgeClear != 0) {
                        actor.currentAction = 2;
                    } else if (rightClear != 0 && edgeClear != 0) {
                        actor.currentAction = 3;
                    } else {
                        actor.currentAction = -1;
                    }
                    yPos = snapY;
                    break;
                }
                if (actor.moveUnblocked) {
                    yPos += (short)(isUp != 0 ? -stepY : stepY);
                    movedY += Math.abs(stepY);
                }
            }
        }
        actor.setPosition(xPos, yPos);
    }

    /**
     * Checks if a trigger exists at the specified position.
     *
     * When busy is true and npcDialog is loaded, starts the current dialog.
     * Otherwise scans eventSpriteList for trigger tiles that the player collides with,
     * then runs the matching script event.
     *
     * @return true if a trigger was run, false otherwise
     */
    public boolean checkTrigger(int px, int py) {
        // Check if we have a pending interaction
        if (busy && npcDialog != null) {
            // A deferred dialog takes priority over any trigger tile and is run only once.
            busy = false;
            activate();
            npcDialog.start(dialogKey);
            return true;
        }

        // Scan for trigger collision
        if (gameState != 0) {
            int count = eventSpriteList.size();
            // Steps by four because each trigger takes four entries, so the list size must be a
            // multiple of four. Tile (3, 5) becomes the 16 by 16 box at pixels (48, 80).
            for (int i = 0; i < count; i += 4) {
                // Get target position (tile coords to world coords)
                int targetX = ((Integer)eventSpriteList.elementAt(i + 1)).intValue() * 16;
                int targetY = ((Integer)eventSpriteList.elementAt(i + 2)).intValue() * 16;

                // AABB collision check
                if (RandomUtil.intersects(px - player.frameWidth / 2, py - player.frameHeight, player.frameWidth, player.frameHeight,
                                targetX, targetY, 16, 16)) {
                    // Load or reuse cached script
                    String scriptName = (String)eventSpriteList.elementAt(i);
                    // The script is reused while the same file is hit and reloaded when the file
                    // changes or the last load gave null.
                    if (!currentNpcId.equals(scriptName) || npcDialog == null) {
                        npcDialog = ResourceLoader.loadScript(scriptName);
                        currentNpcId = scriptName;
                    }
                    // Start the event
                    if (npcDialog != null) {
                        activate();
                        npcDialog.start((String)eventSpriteList.elementAt(i + 3));
                    }
                    // Returns true even when the script failed to load, so moveForward still
                    // closes the dialog and skips the building check.
                    return true;
                }
            }
        }
        return false;
    }

    public void preUpdate() {
        if (entityState == 1) {

            // Handle hint/text popup dismissal
            if (MainCanvas.hintActive) {
                if (MainCanvas.consumeKey(262144)) {
                    // Confirm - close hint and resume dialog with true
                    if (MainCanvas.hintType == 0 && dialog != null) {
                        dialog.setRunning(true);
                        dialog.returnBoolean(true);
                        dialog = null;
                    }
                    MainCanvas.hideHint(true);
                } else if (MainCanvas.consumeKey(524288)) {
                    // Cancel/back - close hint and resume dialog with false
                    if (MainCanvas.hintType == 0 && dialog != null) {
                        dialog.setRunning(true);
                        dialog.returnBoolean(false);
                        dialog = null;
                    }
                    MainCanvas.hideHint(true);
                }
                return;
            }

            if (dirty) {
            }
            switch (gameState) {
            case 1:
                if (autoMove) {
                    handleInput();
                }
                break;
            default:
                break;
            }

            // tremorsLeft counts the shakes left. One shake fires every tremorInterval * 12
            // ticks.
            if (tremorsLeft > 0) {
                tremorTicks++;
                if (tremorTicks > tremorInterval * 12) {
                    tremorTicks = 0;
                    tremorsLeft--;
                    setShake(1, 2, shakeTotal);
                }
            }

            // Countdown; runs the end script when it expires
            if (countdownActive) {
                countdownTicks++;
                // The countdown lasts countdownLength * 12 ticks. The shown number is
                // countdownLength - countdownTicks / 12, so 30 with a counter of 50 shows 26. When
                // it expires it stops the shakes and runs the end script. The digits, queued here
                // before the paint queues the minimap under them, take the layer above it (2001).
                if (countdownTicks > countdownLength * 12) {
                    countdownActive = false;
                    tremorsLeft = 0;
                    ResourceLoader.loadScript("/npc/end.s").start("main");
                } else {
                    RandomUtil.showFloatText(5, "" + (countdownLength - countdownTicks / 12), MainCanvas.screenWidth - 25, 5, 16, 21, 2001);
                }
            }
        }
    }

    /**
     * When isRunning is false, enabled monsters are hidden. Otherwise, only the ones that were
     * hidden are shown again and have their skill restarted.
     */
    private void clearObjects() {
        for (int i = enemyList.size() - 1; i >= 0; i--) {
            Monster monster = (Monster)enemyList.elementAt(i);
            if (monster != null && monster.enabled) {
                if (!isRunning) {
                    monster.visible = false;
                } else if (!monster.visible) {
                    monster.visible = true;
                    monster.startSkill();
                }
            }
        }
        enemyAttacks.removeAllElements();
        changed = true;
    }

    /**
     * Saves game state to the "event" store.
     * Serializes player position, direction, map state and other flags.
     */
    public void saveGame() {
        // These flags are set before writing, so they stay set even if writing fails.
        eventActive = true;
        eventPending = true;

        // Delete existing save data
        RecordStore.removeStore("event");

        // Open store for writing
        RecordStore store = new RecordStore();
        store.open("event", 6);

        try {
            // Save basic game state
            store.writeBoolean(isRunning);
            store.writeString(saveName);
            // The same head as writeSettings, which restoreGame reads for both stores.
            for (int i = 0; i < enemyActions.length; ++i) {
                store.writeByte(enemyActions[i].length);
                for (int k = 0; k < enemyActions[i].length; ++k) {
                    store.writeShort(enemyActions[i][k]);
                    store.writeShort(enemyIdTable[i][k]);
                }
            }
            store.writeString(defaultMapName);
            store.writeShort(cameraMinX);
            store.writeShort(cameraMinY);
            store.writeShort(cameraMaxX);
            store.writeShort(cameraMaxY);

            // Save player position and direction
            store.writeShort(player.xPos);
            store.writeShort(player.yPos);
            store.writeByte(player.direction);
            store.writeBoolean(player.paused);
            store.writeShort(player.hp);

            saveLabelData(store);
            saveAll(store);
            store.writeBoolean(flyKeyHeld);
            store.writeBoolean(canAttackEnemy);
            store.writeBoolean(canAttack);
            store.writeBoolean(NoteScreen.canSave);
            store.writeString(GameInfo.version);
            store.writeBoolean(MainCanvas.inputPaused ? MainCanvas.savedCombatEnabled : combatEnabled);
            store.writeBoolean(autoSave);
            store.writeBoolean(continuanceActive);
            // The reader must follow the same write order. continuances appear only when the flag
            // is set, as a byte count followed by four shorts per entry.
            if (continuanceActive) {
                int size = continuances.size();
                store.writeByte(size);
                for (int i = 0; i < size; i++) {
                    short[] info = (short[])continuances.elementAt(i);
                    store.writeShort(info[0]);
                    store.writeShort(info[1]);
                    store.writeShort(info[2]);
                    store.writeShort(info[3]);
                }
            }
            store.writeByte(toneOffset);
            store.writeString(MainCanvas.musicPath);
            store.writeBoolean(countdownActive);
            store.writeShort(tremorsLeft);
            store.writeShort(kills);
            store.writeShort(lootIndex);
            store.writeString(fightScreenId);
            store.writeByte(commandCount);
            store.writeShort(lastSlot);
            store.writeShort(enemyCount);
            store.writeShort(activeFlags);
        } catch (IOException ex) {
            // On an IOException the fields written so far remain, and the store is still closed
            // below.
            ex.printStackTrace();
        }

        // Close and finalize
        store.close();
        store = null;
    }

    /**
     * Starts a new game from the beginning.
     * Resets all game state and starts stage 0.
     */
    public void startNewGame() {
        // Open/create save store
        saveStore = new RecordStore();
        // The store is kept open in saveStore for the whole new game.
        saveStore.open("event", 1);
        NoteScreen.canSave = true;
        loadMode = 2;
        resetGame();
        setPhase(0);
        // Clears the scene stack so this scene is the only one on it.
        MainCanvas.resetSceneStack();
        MainCanvas.pushScene(this);
    }

    /**
     * Spawns a map object based on type.
     * Used by tile map system to place enemies, arrows, decorations and buildings.
     */
    public boolean loadEntry(int objectType, int objectId, int mapX, int mapY, String param, int flag) {
        // (char)44 is a comma, so param is a comma-separated list.
        String[] params = RandomUtil.split(param, (char)44);
        switch (objectType) {
        case 2:
            // Snaps to the tile: mapX 37 gives tile 2, so spawnX is 40 and spawnY is the bottom of
            // the tile.
            int column = mapX / 16;
            int row = mapY / 16;
            Monster monster = new Monster(this);
            boolean loaded = false;
            // An empty chance table (the start value, see setEnemyID) means the param list.
            if (enemyActions[objectId].length > 0) {
                // A zero entry ends the candidate list. Each candidate is rolled with nextInt(100)
                // <= its chance, and the first success wins.
                for (int k = 0; k < enemyActions[objectId].length && enemyActions[objectId][k] != 0; k++) {
                    if (RandomUtil.nextInt(100) <= enemyIdTable[objectId][k]) {
                        monster.loadEnemy(enemyActions[objectId][k]);
                        loaded = true;
                        break;
                    }
                }
            }
            else {
                monster.loadEnemy(Integer.parseInt(params[RandomUtil.nextInt(params.length)]));
                loaded = true;
            }
            if (loaded) {
                monster.targetX = (short)(column * 16 + 8);
                monster.targetY = (short)((row + 1) * 16);
                monster.setPosition(monster.targetX, monster.targetY);
                monster.direction = Actor.DIRECTION_DOWN;
                monster.returnToIdle(true);
                monster.visible = isRunning;
                monster.enabled = true;
                addActor(monster);
            }
            break;

        case 4:
            spawnArrow(objectId, mapX, mapY);
            break;

        case 6:
        case 7:
            Actor decoration = new Actor(this);
            decoration.setPosition(mapX, mapY);
            // A single name loads /map/<name> for both files. Two names are used as given.
            if (params.length == 1) {
                decoration.animation = ResourceLoader.loadAnimation((new StringBuffer()).append("/map/").append(params[0]).toString(),
                        (new StringBuffer()).append("/map/").append(params[0]).toString());
            } else {
                decoration.animation = ResourceLoader.loadAnimation(params[0], params[1]);
            }
            decoration.animation.setAction(objectId);
            // A random start frame keeps copies of the same decoration out of step.
            decoration.animation.setFrame((byte) RandomUtil.nextInt(decoration.animation.getFrameCount()));
            if (objectType == 7) {
                decoration.setDepth(1);
            }
            addHazard(decoration);
            break;

        case 8:
        case 9:
        case 10:
            Building building = new Building(this, 0);
            building.setPosition(mapX, mapY);
            if (params.length == 1) {
                building.animation = ResourceLoader.loadAnimation((new StringBuffer()).append("/map/").append(params[0]).toString(),
                        (new StringBuffer()).append("/map/").append(params[0]).toString());
            } else {
                building.animation = ResourceLoader.loadAnimation(params[0], params[1]);
            }
            if (objectType == 9) {
                building.setDepth(1);
            }
            building.animation.setAction(objectId);
            if (objectType == 10) {
                building.type = 10;
                // Type 10 buildings take their size from the animation bounds when there are any.
                short[] bounds = building.animation.getBounds();
                if (bounds != null) {
                    building.frameWidth = bounds[2];
                    building.frameHeight = bounds[3];
                }
            } else {
                building.type = 7;
            }
            building.enabled = true;
            addFixedEntity(building);
            break;
        }
        return true;
    }

    /**
     * Main command dispatch for NPC/dialog scripts.
     * Tries each category handler in order until one claims the command.
     */
    public void runScript(ScriptReader scriptReader, String command) {
        // The first four handlers claim a command by returning true, so their order decides who
        // gets a shared command.
        if (!runMapCommand(scriptReader, command) && !processActorCommand(scriptReader, command)
                && !handleMissionCommand(scriptReader, command) && !handleScriptCommand(scriptReader, command)) {
            // Matching is by substring. Any command containing "Npc" goes to the NPC handler
            // before buildings, scripts, players or enemies are tried.
            if (command.indexOf("Npc") != -1) {
                handleNpcCommand(scriptReader, command);
            } else if (!processBuildingCommand(scriptReader, command)) {
                if (command.indexOf("Script") != -1) {
                    processScriptCommand(scriptReader, command);
                } else if (command.indexOf("Player") != -1) {
                    runPlayerCommand(scriptReader, command);
                } else if (command.indexOf("Enemy") != -1) {
                    handleEnemyCommand(scriptReader, command);
                } else {
                    // Anything no other handler claims falls through to processBossCommand.
                    processBossCommand(scriptReader, command);
                }
            }
        }
    }

    /*
     * Process command strings from ScriptReader.
     * Returns true if command was handled, false otherwise.
     */
    private boolean processActorCommand(ScriptReader scriptReader, String command) {
        if (command.equals("setTeachKey")) {
            this.isActive = scriptReader.readBoolean();
            this.isDirty = scriptReader.readBoolean();
            // 按键说明
            String keys = scriptReader.readString();
            keyPromptActive = false;
            // The current autoMove is saved before it is forced on, so the earlier value is still
            // available afterwards.
            this.autoMoveDefault = autoMove;
            autoMove = true;
            setState(1);
            setTarget(player, null, false);
            buildKeyCodes(keys);
            // An active panel keeps this reader in lastPanel with waiting cleared. An inactive one
            // drops any earlier reference so a stale reader is not kept.
            if (this.isActive) {
                lastPanel = scriptReader;
                scriptReader.setRunning(false);
            } else {
                lastPanel = null;
            }
        } else if (command.equals("clearTeachKey")) {
            clearPath();
        } else if (command.equals("addTeachSite")) {
            // 教学地点
            keyPromptY = (short) scriptReader.readInt();
            keyPromptX = (short) scriptReader.readInt();
            // 按键说明
            String keys = scriptReader.readString();
            keyPromptActive = true;
            this.isDirty = false;
            this.isActive = false;
            buildKeyCodes(keys);
        } else if (command.equals("isEnemyRun")) {
            combatEnabled = scriptReader.readBoolean();
        } else if (command.equals("isEnemyAI")) {
            setEnemyAi(scriptReader.readBoolean());
        } else if (command.equals("toFly")) {
            setAutoMove(true, false);
        } else if (command.equals("toLand")) {
            setAutoMove(false, false);
        } else if (command.equals("getIsFly")) {
            scriptReader.returnBoolean(player.paused);
        } else if (command.equals("isCanFly")) {
            canFly = scriptReader.readBoolean();
            // The flag is saved right away so it persists without waiting for a regular save.
            NoteScreen.saveGame();
        } else if (command.equals("getIsCanFly")) {
            scriptReader.returnBoolean(canFly);
        } else if (command.equals("tempCanFly")) {
            flyKeyHeld = scriptReader.readBoolean();
        } else if (command.equals("mapCanFly")) {
            canShoot = scriptReader.readBoolean();
        } else if (command.equals("canKeyNum1")) {
            canKeyNum1 = scriptReader.readBoolean();
        } else if (command.equals("setKillNum")) {
            killNum = (byte) scriptReader.readInt();
            NoteScreen.saveGame();
        } else if (command.equals("tempCanKill")) {
            tempCanKill = scriptReader.readBoolean();
        } else if (command.equals("canKeyKill")) {
            paused = scriptReader.readBoolean();
        } else if (command.equals("clearSkillSpx")) {
            // Every entry in SkillProjectile.spritePaths is looked up by path and the returned
            // sprite released.
            for (int i = 0; i < SkillProjectile.spritePaths.length; i++) {
                ResourceLoader
                        .releaseSprite(ResourceLoader.loadSprite(SkillProjectile.spritePaths[i], SkillProjectile.spritePaths[i]));
            }
        } else if (command.equals("isDemo")) {
            isDemo = scriptReader.readBoolean();
        } else if (command.equals("setIsSave")) {
            NoteScreen.canSave = scriptReader.readBoolean();
        } else if (command.equals("getIsSave")) {
            scriptReader.returnBoolean(NoteScreen.canSave);
        } else if (command.equals("drawSun")) {
            drawSun = scriptReader.readBoolean();
        } else if (command.equals("drawStar")) {
            drawStar = true;
        } else if (command.equals("drawSnow")) {
            arrowVisible = true;
        } else if (command.equals("canGlide")) {
            canGlide = true;
        } else if (command.equals("setControl")) {
            if (!scriptReader.readBoolean()) {
                autoMove = false;
                player.returnToIdle(false);
            } else {
                autoMove = true;
                setState(1);
                setTarget(player, scriptReader, false);
            }
        } else if (command.equals("searchWay")) {
            int targetY = scriptReader.readInt();
            int targetX = scriptReader.readInt();
            player.startChase(RouteSprite.STATE_MOVE_TO, targetX, targetY, scriptReader);
        } else if (command.equals("setCanAttack")) {
            canAttack = scriptReader.readBoolean();
        } else if (command.equals("setMultiple")) {
            Monster.multiplier = (byte) scriptReader.readInt();
        } else if (command.equals("addAttribute")) {
            player.attributePoints += (short) scriptReader.readInt();
        } else if (command.equals("playSkill")) {
            int skillId = scriptReader.readInt();
            player.setState(3);
            activeSkill = new SkillProjectile(this, player);
            activeSkill.loadSkill(skillId);
            // animStep is copied only after loadSkill, so it takes the state of the loaded skill.
            player.animStep = activeSkill.state;
        } else if (command.equals("addExp")) {
            player.addExp(scriptReader.readInt());
        } else if (command.equals("upgrade")) {
            int levels = scriptReader.readInt();

            // A count of zero or less adds no levels, but pendingUpgrade is still set.
            for (int i = 0; i < levels; i++) {
                player.levelUp();
            }
            player.pendingUpgrade = true;
        } else if (command.equals("revertHp")) {
            int percent = scriptReader.readInt();
            // This is a percentage of max with integer division: maxHp 250 at 50 gives 125. Small
            // values round down to 0, for example maxHp 99 at 1%.
            player.changeHp(player.maxHp * percent / 100);
        } else if (command.equals("revertMp")) {
            int percent = scriptReader.readInt();
            player.changeMp(player.maxMp * percent / 100);
        } else if (command.equals("hpIsFull")) {
            scriptReader.returnBoolean(player.hp == player.maxHp);
        } else if (command.equals("mpIsFull")) {
            scriptReader.returnBoolean(player.mp == player.maxMp);
        } else if (command.equals("setInvincibility")) {
            player.cooldown = (short) scriptReader.readInt();
        } else if (command.equals("addAllAttribute")) {
            int amount = scriptReader.readInt();
            player.addStamina(amount);
            player.addStrength(amount);
            player.boostMp(amount);
        } else if (command.equals("addForce")) {// 增加力量
            int amount = scriptReader.readInt();
            player.addStrength(amount);
        } else if (command.equals("addStamina")) {// 增加体力
            int amount = scriptReader.readInt();
            player.addStamina(amount);
        } else if (command.equals("clearFightCount")) {
            // -1 is also the field's starting value, so this returns the count to its initial
            // state.
            commandCount = -1;
        } else if (command.equals("screenShadow")) {
            // The screen is captured before the flag is read, so the effect starts from the frame
            // as it was when the command ran.
            captureScene();
            hideEnemies = scriptReader.readBoolean();
            isBossFight = true;
            dimScript = scriptReader;
            dimScript.setRunning(false);
        } else if (command.equals("drawDim")) {
            setFlash(scriptReader.readBoolean(), 0, true);
            // dimFlag is checked after setFlash, so the reader is kept only when dimming is on.
            // Otherwise the effect script reference is cleared.
            if (dimFlag) {
                dimScript = scriptReader;
                dimScript.setRunning(false);
            } else {
                dimScript = null;
            }
        } else if (command.equals("drawNoMap")) {
            drawSnowFlag = scriptReader.readBoolean();
            drawNoMapExtra = scriptReader.readBoolean();
        } else if (command.equals("drawIllusory")) {
            captureScene();
            illusoryValue = scriptReader.readBoolean();
            illusoryFlag = true;
            dialog = scriptReader;
            dialog.setRunning(false);
        } else if (command.equals("drawCircularMap")) {
            // render the whole map width offscreen, then restore the screen size
            ResourceLoader.setClip(0, 0, camera.widthPx, MainCanvas.screenHeight);
            camera.setViewSize(camera.widthPx, MainCanvas.screenHeight);
            short savedWidth = MainCanvas.screenWidth;
            MainCanvas.screenWidth = camera.widthPx;
            TileMap.initRenderer(camera);
            TileMap.flushRenderer(camera);
            captureScene();
            MainCanvas.screenWidth = savedWidth;
            TileMap.renderer = null;
            camera.setEngineActive(true);
            camera.setViewSize(MainCanvas.screenWidth, MainCanvas.screenHeight);
            ResourceLoader.resetClip();
            circularMapDrawn = true;
            drawNoMap = false;
            circularMapY = (short) scriptReader.readInt();
            // A positive step starts one whole map width to the left. With mapWidth 480 and step
            // 4, the offset starts at -480. A zero or negative step starts at 0.
            if (circularMapY > 0) {
                circularMapX = (short) -camera.widthPx;
            } else {
                circularMapX = 0;
            }
        } else if (command.equals("getObjMapX")) {
            // 0 is the player, positive ids are actors, negative ids are monsters
            int id = scriptReader.readInt();
            Actor target;
            if (id == 0) {
                target = player;
            } else if (id > 0) {
                target = findByType(id, npcList);
            } else {
                target = findUnit(-id);
            }
            // For an unknown actor or monster id nothing is written back to the reader.
            if (target != null) {
                scriptReader.returnInt(target.getX());
            }
        } else if (command.equals("getObjMapY")) {
            int id = scriptReader.readInt();
            Actor target;
            if (id == 0) {
                target = player;
            } else if (id > 0) {
                target = findByType(id, npcList);
            } else {
                target = findUnit(-id);
            }
            if (target != null) {
                scriptReader.returnInt(target.getY());
            }
        } else if (command.equals("getObjX")) {
            int id = scriptReader.readInt();
            Actor target;
            if (id == 0) {
                target = player;
            } else if (id > 0) {
                target = findByType(id, npcList);
            } else {
                target = findUnit(-id);
            }
            if (target != null) {
                scriptReader.returnInt(target.xPos);
            }
        } else if (command.equals("getObjY")) {
            int id = scriptReader.readInt();
            Actor target;
            if (id == 0) {
                target = player;
            } else if (id > 0) {
                target = findByType(id, npcList);
            } else {
                target = findUnit(-id);
            }
            if (target != null) {
                scriptReader.returnInt(target.yPos);
            }
        } else if (command.equals("revivalTime")) {
            Monster.respawnDelay = (short) scriptReader.readInt();
        } else if (command.equals("useProp")) {
            NoteScreen.canUseProp = scriptReader.readBoolean();
        } else if (command.equals("toYESNO")) {
            MainCanvas.showHint(scriptReader.readString(), 0);
            dialog = scriptReader;
            dialog.setRunning(false);
        } else if (command.equals("toFightLevel")) {
            fightLevelNames = new String[scriptReader.readInt()];
            // Names are filled from the last index down, so the first string read lands in the
            // highest slot. With a count of 3, the reads go into [2], [1], [0]. The final string
            // read after the array is fightLevelName.
            for (int i = fightLevelNames.length - 1; i >= 0; i--) {
                fightLevelNames[i] = scriptReader.readString();
            }
            fightLevelName = scriptReader.readString();
            fightLevelIndex = 0;
            dirty = true;
            dialog = scriptReader;
            dialog.setRunning(false);
        } else if (command.equals("setRepetition")) {
            gameOver = true;
            gameOverScreen = scriptReader;
        } else if (command.equals("toMarine")) {
            toggleMap(scriptReader.readBoolean());
        } else if (command.equals("isDrawAim")) {
            drawAim = scriptReader.readBoolean();
        } else {
            return false;
        }
        return true;
    }

    /**
     * Disabling only stops enemies in state 0 whose actionState is not 5, and null entries are
     * skipped. Enabling sets the flag but does not touch existing enemies.
     */
    public static void setEnemyAi(boolean enable) {
        enabled = enable;
        if (!enabled) {
            int i = 0;
            for (int len = enemyList.size(); i < len; i++) {
                Monster enemy = (Monster) enemyList.elementAt(i);
                if (enemy != null && enemy.state == 0 && enemy.actionState != 5) {
                    enemy.returnToIdle(false);
                }
            }
        }

    }

    private boolean processBuildingCommand(ScriptReader scriptReader, String command) {
        if (command.equals("addBox")) {
            int row = scriptReader.readInt();
            int column = scriptReader.readInt();
            String scriptName = scriptReader.readString();
            // Java evaluates arguments left to right, so the first inline readInt() fills the
            // first parameter and the second fills the second. Reordering the reads changes which
            // value goes where.
            addBuilding(scriptReader.readInt(), scriptReader.readInt(),
                    Building.spriteNames[0],
                    Building.imageNames[0],
                    scriptName, column * 16 + 8,
                    (row + 1) * 16, 0, (row + 1) * 16);
        } else if (command.equals("openBox")) {
            int state = scriptReader.readInt();
            setBoxLabel(scriptReader.readInt(), state);
            // State 1 opens the box and state 2 removes it. Any other state only updates the
            // label.
            if (state == 1) {
                boxBuilding.setAction(1);
            } else if (state == 2) {
                removeBuilding(boxBuilding);
            }
        } else if (command.equals("getBoxId")) {
            scriptReader.returnInt(boxId);
        } else if (command.equals("addBldg")) {
            int depth = scriptReader.readInt();
            int actionId = scriptReader.readInt();
            int y = scriptReader.readInt();
            int x = scriptReader.readInt();
            String scriptName = scriptReader.readString();
            String imagePath = scriptReader.readString();
            String spritePath = scriptReader.readString();
            int id = scriptReader.readInt();
            // This last read supplies the first argument, after id has already been read.
            addBuilding(scriptReader.readInt(), id, spritePath,
                    imagePath, scriptName, x,
                    y, actionId, depth);
        } else if (command.equals("dropProp")) {
            int count = scriptReader.readInt();
            int itemId = scriptReader.readInt();
            Building building = (Building) findByType(scriptReader.readInt(), buildingList);
            if (building != null) {
                dropItemAt(itemId, count, building);
            } else {
                // The message reports count, the first value read, not the building id that was
                // searched for.
                MainCanvas.showText("openBox :" + count + "没有找到");
            }
        } else if (command.equals("addBoxProp")) {
            int entryCount = scriptReader.readInt();
            int itemId = scriptReader.readInt();
            for (int i = 0; i < entryCount; i++) {
                // Each entry succeeds when the roll is below the chance value read for it. Only a
                // successful entry then reads its amount.
                if (RandomUtil.nextInt(100) < scriptReader.readInt()) {
                    int count = scriptReader.readInt();
                    if (itemId != 6) {
                        dropItemAt(itemId, count, boxBuilding);
                    } else {
                        // type 6 is spawned in stacks of at most 100
                        int stackCount = count / 100 + 1;
                        for (int j = 0; j < stackCount; j++) {
                            if (j == stackCount - 1) {
                                if (count % 100 != 0) {
                                    dropItemAt(itemId, count % 100, boxBuilding);
                                }
                            } else {
                                dropItemAt(itemId, 100, boxBuilding);
                            }
                        }
                    }
                }
            }
        } else if (command.equals("setBldgAlive")) {
            boolean state = scriptReader.readBoolean();
            Building bldg = (Building) findByType(scriptReader.readInt(),
                    buildingList);
            if (bldg != null) {
                bldg.visible = state;
            }
        } else if (command.equals("addFireArea")) {
            int depth = scriptReader.readInt();
            int actionId = scriptReader.readInt();
            int maxRow = scriptReader.readInt();
            int maxColumn = scriptReader.readInt();
            int minRow = scriptReader.readInt();
            int minColumn = scriptReader.readInt();
            String imagePath = scriptReader.readString();
            String spritePath = scriptReader.readString();
            int id = scriptReader.readInt();
            // The area covers columns minColumn..maxColumn and rows minRow..maxRow, both
            // inclusive. Columns 2..4 give 3 per row. If a max is below its min, the count is zero
            // or less and nothing is added.
            int columns = maxColumn + 1 - minColumn;
            int rows = maxRow + 1 - minRow;
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < columns; j++) {
                    int column = minColumn + j;
                    int row = minRow + i;
                    int x = column * 16 + 8;
                    int y = (row + 1) * 16;
                    int tileDepth = depth;
                    // A depth of -1 means each tile takes its own bottom-edge y as the last
                    // argument instead of one fixed value.
                    if (depth == -1) {
                        tileDepth = y;
                    }
                    addBuilding(3, id, spritePath,
                            imagePath, "", x,
                            y, actionId, tileDepth);
                }
            }
        } else if (command.equals("addTempCartoon")) {
            int depth = scriptReader.readInt();
            int id = scriptReader.readInt();
            int y = scriptReader.readInt();
            int x = scriptReader.readInt();
            int actionId = scriptReader.readInt();
            String imagePath = scriptReader.readString();
            String spritePath = scriptReader.readString();
            addBuilding(6, id, spritePath, imagePath, "", x,
                    y, actionId, depth);
        } else if (command.equals("setBldgTarget")) {
            boolean orient = scriptReader.readBoolean();
            int orientation = scriptReader.readInt();
            int x = scriptReader.readInt();
            int y = scriptReader.readInt();
            Building b = (Building) findByType(scriptReader.readInt(), buildingList);
            if (b != null) {
                // frameStart and frameEnd are set equal, so the building stays on one frame while
                // it moves toward the target.
                b.type = 5;
                b.targetX = (short) y;
                b.targetY = (short) x;
                b.frameStart = (byte) orientation;
                b.frameEnd = (byte) orientation;
                // When orient is false, the reader is kept in bldgScript with waiting cleared.
                // When it is true, no reader is kept.
                if (!orient) {
                    scriptReader.setRunning(false);
                    bldgScript = scriptReader;
                } else {
                    bldgScript = null;
                }
            }
        } else if (command.equals("setBldgAction")) {
            int nextAction = scriptReader.readInt();
            int action = scriptReader.readInt();
            int id = scriptReader.readInt();
            Building b = null;
            // Every building with a matching id is updated, not just the first one found.
            for (int i = buildingList.size() - 1; i >= 0; i--) {
                b = (Building) buildingList.elementAt(i);
                if (b.id == id) {
                    b.setActionQueued(action, nextAction);
                }
            }
        } else if (command.equals("setBldgCollision")) {
            Building b = (Building) findByType(scriptReader.readInt(), buildingList);
            if (b != null) {
                // The third and fourth bounds values become the collision size.
                short[] bounds = b.animation.getBounds();
                b.frameWidth = bounds[2];
                b.frameHeight = bounds[3];
            }
        } else if (command.equals("removeBldg")) {
            int id = scriptReader.readInt();
            Building b = null;
            // The scan runs from the end and returns after the first match, so only the most
            // recently added building with that id is removed. Leaving right after
            // removeBuilding means the list is not walked again after it may have changed.
            for (int i = buildingList.size() - 1; i >= 0; i--) {
                b = (Building) buildingList.elementAt(i);
                if (b.id == id) {
                    removeBuilding(b);
                    return true;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    private boolean processBossCommand(ScriptReader scriptReader, String command) {
        if (command.equals("setBossState")) {
            int bossAction = scriptReader.readInt();
            int actionState = scriptReader.readInt();
            int bossId = scriptReader.readInt();
            Monster boss = (Monster) findByType(bossId, enemyList);
            if (boss != null) {
                boss.actionState = (byte) actionState;
                boss.bossAction = (byte) bossAction;
            }
        } else if (command.equals("setBossAiLevel")) {
            bossAiLevel = (byte) scriptReader.readInt();
            // The cached boss reference is dropped whenever the AI level changes, so it is looked
            // up again afterwards.
            bossRef = null;
        } else if (command.equals("setRunBoss")) {
            bossRunEnabled = scriptReader.readBoolean();
        } else {
            return false;
        }
        return true;
    }

    private boolean processScriptCommand(ScriptReader scriptReader, String command) {
        if (command.equals("addScriptTile")) {
            // 添加脚本触发点
            int y = scriptReader.readInt();
            int x = scriptReader.readInt();
            String scriptName = scriptReader.readString();
            addTileEvent(scriptName, x, y, "main");
        } else if (command.equals("addMoreScript")) {
            // 添加脚本触发点 (only on the border of the rectangle)
            int maxY = scriptReader.readInt();
            int maxX = scriptReader.readInt();
            int minY = scriptReader.readInt();
            int minX = scriptReader.readInt();
            String scriptName = scriptReader.readString();
            int columns = maxX + 1 - minX;
            int rows = maxY + 1 - minY;

            // Only tiles on the rectangle's edge get a trigger. The first and last rows are filled
            // fully, and inner rows get just their two end tiles. A 3x3 rectangle gives 8 triggers
            // and skips the centre, and a single row or column gets every tile.
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < columns; j++) {
                    if (i == 0 || i == rows - 1) {
                        addTileEvent(scriptName, j + minX, i + minY, "main");
                        continue;
                    }
                    if (j == 0 || j == columns - 1) {
                        addTileEvent(scriptName, j + minX, i + minY, "main");
                    }
                }
            }
        } else if (command.equals("delectScriptTile")) {
            String scriptName = scriptReader.readString();
            removeTileEvent(scriptName);
        } else if (command.equals("addTouchScript")) {
            // 添加脚本触发点 (only on the border of the rectangle)
            int maxY = scriptReader.readInt();
            int maxX = scriptReader.readInt();
            int minY = scriptReader.readInt();
            int minX = scriptReader.readInt();
            String tag = scriptReader.readString();
            int columns = maxX + 1 - minX;
            int rows = maxY + 1 - minY;

            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < columns; j++) {
                    if (i == 0 || i == rows - 1) {
                        // Touch triggers all use the current scriptPath (set by setTouchScript) as
                        // their script. The given tag becomes the entry's label, which is what
                        // delectTouchScript removes by.
                        addTileEvent(GameScene.scriptPath, j + minX, i + minY, tag);
                        continue;
                    }
                    if (j == 0 || j == columns - 1) {
                        addTileEvent(GameScene.scriptPath, j + minX, i + minY, tag);
                    }
                }
            }
        } else if (command.equals("delectTouchScript")) {
            String tag = scriptReader.readString();
            removeTileEventsByTag(tag);
        } else if (command.equals("setTouchScript")) {
            // This only affects touch triggers added afterwards; existing entries keep the path
            // they were added with.
            scriptPath = scriptReader.readString();
        } else {
            return false;
        }
        return true;
    }

    private boolean runMapCommand(ScriptReader reader, String command)
    {
        if (command.equals("addArrow"))
        {
            // Each read consumes the next script value and Java evaluates arguments left to right,
            // so reordering these reads changes which value lands where. Tile (3, 2) becomes pixel
            // x 3*16+8 = 56 and y (2+1)*16 = 48: the horizontal centre and the bottom edge of the
            // tile.
            spawnArrow(reader.readInt(), (reader.readInt() + 1) * 16, (reader.readInt() * 16) + 8);
        }
        else if (command.equals("addArrowXY"))
        {
            spawnArrow(reader.readInt(), reader.readInt(), reader.readInt());
        }
        else if (command.equals("removeArrow"))
        {
            int arrowY = reader.readInt();
            int arrowX = reader.readInt();

            // Tile coordinates unless the script says they are already in pixels
            if (!reader.readBoolean())
            {
                arrowY = (arrowY + 1) * 16;
                arrowX = (arrowX * 16) + 8;
            }

            // Matches exact pixel positions only, so an arrow added with addArrowXY is found here
            // only if the pixel flag is set or the numbers happen to agree. At most one arrow is
            // removed, the last matching one in the list.
            for (int i = arrowList.size() - 1; i >= 0; --i)
            {
                Actor arrow = (Actor)arrowList.elementAt(i);

                if (arrow.xPos == arrowX && arrow.yPos == arrowY)
                {
                    arrowList.removeElementAt(i);
                    break;
                }
            }
        }
        else if (command.equals("toMapCue"))
        {
            addMessage(reader.readString());
        }
        else if (command.equals("showMapName"))
        {
            setVillageName(reader.readString());
        }
        else if (command.equals("setMapView"))
        {
            boolean keepView = reader.readBoolean();
            int tileY = reader.readInt();
            tileX = (short)reader.readInt();
            GameScene.tileY = (short)tileY;

            if (!keepView)
            {
                // Centres the view on the tile and clamps it to the map. With tile 10 and a view
                // 240 wide, left = 168 - 120 = 48.
                int left = ((16 * tileX) + 8) - (camera.getViewWidth() / 2);
                int top = ((16 * GameScene.tileY) + 8) - (camera.getViewHeight() / 2);
                int clampedLeft = Math.max(left, 0);
                int clampedTop = Math.max(top, 0);
                int viewX = Math.min(clampedLeft, (camera.getColumns() * 16) - camera.getViewWidth());
                int viewY = Math.min(clampedTop, (camera.getRows() * 16) - camera.getViewHeight());
                camera.setViewPosition(viewX, viewY);
            }

            setMode(1);
            attachScript(reader, keepView);
        }
        else if (command.equals("setViewToEnemy"))
        {
            boolean keepView = reader.readBoolean();
            int enemyId = reader.readInt();
            Actor enemy = findByType(enemyId, enemyList);

            if (enemy == null)
            {
                MainCanvas.showText("setViewToNpc id 错误：" + enemyId);
            }
            else
            {
                setTarget(enemy, reader, keepView);
            }
        }
        else if (command.equals("setViewToNpc"))
        {
            boolean keepCamera = reader.readBoolean();
            boolean keepView = reader.readBoolean();
            int npcId = reader.readInt();
            Actor npc = findByType(npcId, npcList);

            if (npc == null)
            {
                MainCanvas.showText("setViewToNpc id 错误：" + npcId);
            }
            else
            {
                setTarget(npc, reader, keepView);

                if (!keepCamera)
                {
                    centerCameraOn(npc);
                }
            }
        }
        else if (command.equals("setViewToPlayer"))
        {
            boolean keepView = reader.readBoolean();
            setTarget(player, reader, keepView);
        }
        else if (command.equals("setCameraSpeed"))
        {
            cameraSpeed = (byte)reader.readInt();
        }
        else if (command.equals("loadMap"))
        {
            String mapName = reader.readString();
            enterScreen(mapName, reader);
        }
        else if (command.equals("clearMemory"))
        {
            RandomUtil.clearScript(reader);
            exitGame();
        }
        else if (command.equals("saveRMS"))
        {
            saveRecord(reader.readInt());
        }
        else if (command.equals("loadRMS"))
        {
            int slot = reader.readInt();
            RandomUtil.clearScript(reader);
            loadRecord(slot);
        }
        else if (command.equals("isHaveRMS"))
        {
            int slot = reader.readInt();
            RecordStore storage = new RecordStore();
            // The record name is the prefix followed by the slot number, so slot 3 checks
            // "record123". The answer is pushed back onto the reader for the script to test.
            boolean exists = storage.open("record12" + slot, 1);
            storage = null;
            reader.returnBoolean(exists);
        }
        else if (command.equals("setBlackScreen"))
        {
            blackScreenFrom = (short)reader.readInt();
            blackScreenTo = (short)reader.readInt();

            // The comparison runs before blackScreenTo is scaled, so it compares the raw script
            // values. Only a real transition parks the reader in dialog and pauses it.
            if (blackScreenTo != blackScreenFrom)
            {
                dialog = reader;
                reader.setRunning(false);
            }

            // Scale from a 320 pixel reference to the actual screen
            blackScreenTo = (short)((MainCanvas.screenHeight * blackScreenTo) / 320);
            blackScreenFlag = reader.readBoolean();

            if (blackScreenFlag)
            {
                blackScreenTimer = 0;
            }

            blackScreenOn = true;
        }
        else if (command.equals("closeBlackScreen"))
        {
            blackScreenOn = false;
        }
        else if (command.equals("playFlash"))
        {
            // The second argument is a hexadecimal string. A string that is not valid hex throws
            // NumberFormatException out of the command.
            showBanner(reader.readInt(), Integer.parseInt(reader.readString(), 16));
        }
        else if (command.equals("tremorScreen"))
        {
            int duration = reader.readInt();
            setShake(reader.readInt(), 2, duration);
        }
        else if (command.equals("cycleTremor"))
        {
            startTremorCycle(reader.readInt(), reader.readInt(), reader.readInt());
        }
        else if (command.equals("mapToning"))
        {
            toneOffset = (byte)reader.readInt();
        }
        else if (command.equals("setCamera"))
        {
            cameraMaxY = (short)(reader.readInt() * 16);
            cameraMaxX = (short)(reader.readInt() * 16);
            cameraMinY = (short)(reader.readInt() * 16);
            cameraMinX = (short)(reader.readInt() * 16);
        }
        else if (command.equals("setCanMove"))
        {
            // Arguments come in the order bottom, right, top, left, and setBounds takes them in
            // the reverse order.
            int bottom = reader.readInt() * 16;
            int right = reader.readInt() * 16;
            int top = reader.readInt() * 16;
            int left = reader.readInt() * 16;
            setBounds(left, top, right, bottom);
        }
        else if (command.equals("setHintSite"))
        {
            // Takes the row, then the column, and centres the hint on that tile on both axes. The
            // hint lasts 20 timer ticks.
            hintY = (short)((reader.readInt() * 16) + 8);
            hintX = (short)((reader.readInt() * 16) + 8);
            hintActive = true;
            hintTimer = 20;
        }
        else if (command.equals("setContinuance"))
        {
            int endY = reader.readInt();
            int endX = reader.readInt();
            int startY = reader.readInt();
            int startX = reader.readInt();
            // Tile ranges are inclusive at both ends. Columns 2 to 4 give a width of 3 tiles,
            // which is 48 pixels.
            int width = (endX + 1) - startX;
            int height = (endY + 1) - startY;
            continuanceActive = true;
            short[] area = new short[4];
            area[0] = (short)(startX * 16);
            area[1] = (short)(startY * 16);
            area[2] = (short)(width * 16);
            area[3] = (short)(height * 16);

            // Created on first use, so continuances stays null until a continuance is set.
            if (continuances == null)
            {
                continuances = new Vector();
            }

            continuances.addElement(area);
        }
        else if (command.equals("addGoods"))
        {
            int itemY = (reader.readInt() + 1) * 16;
            int itemX = (reader.readInt() * 16) + 8;
            int amount = reader.readInt();
            Item item = Item.createItem(reader.readInt(), amount);
            item.setPosition(itemX, itemY);
            item.targetX = (short)itemX;
            item.targetY = (short)itemY;
            addItem(item);
        }
        else if (command.equals("addFire"))
        {
            // Accepted but has no effect
        }
        else if (command.equals("saveEvent"))
        {
            // The player is moved to the scripted tile only for the duration of saveGame, so the
            // saved position is that tile, then the real position is put back.
            short savedX = player.xPos;
            short savedY = player.yPos;
            player.yPos = (short)((reader.readInt() + 1) * 16);
            player.xPos = (short)((reader.readInt() * 16) + 8);
            saveGame();
            player.xPos = savedX;
            player.yPos = savedY;
        }
        else if (command.equals("removeEvent"))
        {
            eventActive = false;
            RecordStore.removeStore("event");
        }
        else if (command.equals("loadEvent"))
        {
            startNewGame();
        }
        else if (command.equals("setWantTime"))
        {
            setCountdown(reader.readInt());
        }
        else if (command.equals("setNowCamera"))
        {
            cameraMaxY = (short)(camera.getViewY() + MainCanvas.screenHeight);
            cameraMaxX = (short)(camera.getViewX() + MainCanvas.screenWidth);
            cameraMinY = (short)camera.getViewY();
            cameraMinX = (short)camera.getViewX();
        }
        else
        {
            if (!command.equals("setOldCamera"))
            {
                // Returning false means the command is not a map command, which lets the caller
                // try another handler. Every handled command falls through to return true.
                return false;
            }

            cameraMaxY = camera.heightPx;
            cameraMaxX = camera.widthPx;
            cameraMinY = 0;
            cameraMinX = 0;
        }

        return true;
    }

    private boolean runPlayerCommand(ScriptReader reader, String command)
    {
        if (command.equals("initPlayer"))
        {
            player.loadActor();
        }
        else if (command.equals("drawPlayerState"))
        {
            hudVisible = reader.readBoolean();
        }
        else if (command.equals("setPlayerCartoon"))
        {
            boolean waitForEnd = reader.readBoolean();
            int restAction = reader.readInt();
            int cycleCount = reader.readInt();
            int idleTime = reader.readInt();
            int delay = reader.readInt();
            int cycleAction = reader.readInt();

            if (waitForEnd)
            {
                // The call passes the reads in the reverse of the order they were read. Passing
                // the reader lets the cartoon hold the script until it ends; null lets the script
                // continue at once.
                player.startCycle(RouteSprite.STATE_CYCLE, cycleAction, delay, idleTime, cycleCount, restAction, reader);
            }
            else
            {
                player.startCycle(RouteSprite.STATE_CYCLE, cycleAction, delay, idleTime, cycleCount, restAction, null);
            }
        }
        else if (command.equals("setPlayerTo"))
        {
            boolean keepView = reader.readBoolean();
            int direction = reader.readInt();
            int tileY = reader.readInt();
            focusCamera(reader.readInt(), tileY);

            // A negative direction moves the player without changing which way they face.
            if (direction >= 0)
            {
                player.direction = (byte)direction;
                player.returnToIdle(true);
            }

            if (!keepView)
            {
                centerCameraOn(player);
            }
        }
        else if (command.equals("getPlayerMapX"))
        {
            reader.returnInt(player.getX());
        }
        else if (command.equals("getPlayerMapY"))
        {
            reader.returnInt(player.getY());
        }
        else if (command.equals("getPlayerX"))
        {
            reader.returnInt(player.xPos);
        }
        else if (command.equals("getPlayerY"))
        {
            reader.returnInt(player.yPos);
        }
        else if (command.equals("setPlayerAction"))
        {
            int action = reader.readInt();
            player.setAction(action);
            player.setState(RouteSprite.STATE_IDLE);
        }
        else if (command.equals("setPlayerAlive"))
        {
            player.visible = reader.readBoolean();
        }
        else if (command.equals("setPlayerRoute"))
        {
            int direction = reader.readInt();
            boolean waitForEnd = reader.readBoolean();
            String route = reader.readString();
            // The current autoMove setting is kept in autoMoveDefault before automatic movement is
            // switched off for the route.
            autoMoveDefault = autoMove;
            autoMove = false;
            player.startRoute(reader, route, direction, waitForEnd, true);
        }
        else if (command.equals("setPlayerNoDirRoute"))
        {
            boolean waitForEnd = reader.readBoolean();
            String route = reader.readString();
            autoMoveDefault = autoMove;
            autoMove = false;
            player.startRoute(reader, route, -1, waitForEnd, true);
            // Set after setRoute, so this value is the one that stays in effect.
            player.autoAlign = false;
        }
        else if (command.equals("setPlayerAthwartR"))
        {
            int direction = reader.readInt();
            boolean waitForEnd = reader.readBoolean();
            String route = reader.readString();
            autoMoveDefault = autoMove;
            autoMove = false;
            player.startRoute(reader, route, direction, waitForEnd, false);
        }
        else if (command.equals("setPlayerLook"))
        {
            int repeats = reader.readInt();
            setNpcLook(0, reader.readInt(), repeats);
        }
        else if (command.equals("closePlayerLook"))
        {
            // This is the only player command here that tolerates a null player.
            if (player != null)
            {
                player.setLook(null, 0, -1);
            }
        }
        else if (command.equals("setPlayerSpeed"))
        {
            int speedY = reader.readInt();
            int speedX = reader.readInt();
            player.setStepSize(speedX, speedY);
        }
        else if (command.equals("addPlayerSkill"))
        {
            activeSkill = new SkillProjectile(this, player);
            activeSkill.loadSkill(13);
            player.setState(3);
            player.skill = activeSkill.skillId;
            player.skillTimer = 20;
        }
        else if (command.equals("getPlayerHp"))
        {
            fightScreenId = reader.name;
            // commandCount starts at -1, so the first call brings it to 0. This command pushes
            // nothing back to the script.
            ++commandCount;
            lastSlot = (short)reader.readInt();
        }
        else if (command.equals("setPlayerDir"))
        {
            player.direction = (byte)reader.readInt();
            player.returnToIdle(true);
        }
        else if (command.equals("getPlayerDir"))
        {
            reader.returnInt(player.direction);
        }
        else if (command.equals("setPlayerInv"))
        {
            player.invincible = reader.readBoolean();
        }
        else if (command.equals("getPlayerLevel"))
        {
            reader.returnInt(player.level);
        }
        else if (command.equals("setPlayerLevel"))
        {
            player.levelUpTo(reader.readInt());
        }
        else if (command.equals("isPlayerTouch"))
        {
            // The script receives isQuestDone as the result.
            reader.returnBoolean(isQuestDone);
        }
        else if (command.equals("addPlayerHp"))
        {
            player.changeHp(reader.readInt());
        }
        else
        {
            if (!command.equals("addPlayerMp"))
            {
                return false;
            }

            player.changeMp(reader.readInt());
        }

        return true;
    }

    /**
     * Reads this command's arguments from the script in stream order and applies them to enemies.
     * Returns false when the command is not an enemy command, so the caller can try another
     * handler. Any change to the read order must match the script data.
     */
    private boolean handleEnemyCommand(ScriptReader reader, String commandId) {
        if (commandId.equals("addEnemy")) {
            boolean withSkill = reader.readBoolean();
            int actionId = reader.readInt();
            int row = reader.readInt();
            int column = reader.readInt();
            int tag = reader.readInt();
            int enemyId = reader.readInt();
            spawnUnit(enemyId, tag, column, row, actionId, withSkill);
        } else if (commandId.equals("setEnemyID")) {
            int index = reader.readInt();
            int count = reader.readInt();
            // The first id/action pair read from the script lands at the highest index, and the
            // last pair at index 0. Index selects one of the two rows, so it must be 0 or 1.
            this.enemyIdTable[index] = new short[count];
            this.enemyActions[index] = new short[count];
            for (int i = this.enemyActions[index].length - 1; i >= 0; i--) {
                this.enemyIdTable[index][i] = (short) reader.readInt();
                this.enemyActions[index][i] = (short) reader.readInt();
            }
        } else if (commandId.equals("addMoreEnemy")) {
            boolean withSkill = reader.readBoolean();
            int tag = reader.readInt();
            int enemyId = reader.readInt();
            int count = reader.readInt();
            for (int i = 0; i < count; i++) {
                int actionId = reader.readInt();
                int row = reader.readInt();
                int column = reader.readInt();
                spawnUnit(enemyId, tag, column, row, actionId, withSkill);
            }
        } else if (commandId.equals("removeEnemy")) {
            int id = reader.readInt();
            if (id > 0) {
                Actor actor;
                for (int i = this.enemyList.size() - 1; i >= 0; i--) {
                    actor = (Actor) this.enemyList.elementAt(i);
                    // A positive id removes every enemy whose id matches it. Walking from
                    // the end keeps the indices still to be visited in place if an actor drops out
                    // of the list.
                    if (actor.id != id) continue;
                    removeUnit(actor);
                }
            } else {
                // Zero or a negative id removes the single unit that findUnit finds for the
                // negated id.
                removeUnit(this.findUnit(-id));
            }
        } else if (commandId.equals("setEnemyCartoon")) {
            boolean waitForEnd = reader.readBoolean();
            int restAction = reader.readInt();
            int cycleCount = reader.readInt();
            int idleTime = reader.readInt();
            int delay = reader.readInt();
            int cycleAction = reader.readInt();
            int tag = reader.readInt();
            // When waitForEnd is set the reader itself is handed over, so the script can wait on
            // the animation. Otherwise null is passed.
            ScriptReader blocking = waitForEnd ? reader : null;
            for (int i = this.enemyList.size() - 1; i >= 0; i--) {
                Monster enemy = (Monster) this.enemyList.elementAt(i);
                // Every enemy whose tag matches is animated, not just the first.
                if (enemy.tag != tag) continue;
                enemy.startCycle(RouteSprite.STATE_CYCLE, cycleAction, delay, idleTime, cycleCount, restAction, blocking);
            }
        } else if (commandId.equals("setEnemyAction")) {
            int actionId = reader.readInt();
            int id = reader.readInt();
            Monster enemy = (Monster) findByType(id, this.enemyList);
            if (enemy == null) {
                MainCanvas.showText("setEnemyAction wrong:" + id);
            } else {
                enemy.setAction(actionId);
                enemy.setState(RouteSprite.STATE_IDLE);
            }
        } else if (commandId.equals("setEnemyRoute")) {
            int endDirection = reader.readInt();
            boolean waitForEnd = reader.readBoolean();
            String route = reader.readString();
            int tag = reader.readInt();
            Monster enemy = this.findUnit(tag);
            if (enemy == null) {
                MainCanvas.showText("setEnemyRoute wrong:" + tag);
            } else {
                enemy.startRoute(reader, route, endDirection, waitForEnd, true);
            }
        } else if (commandId.equals("setEnemySpeed")) {
            int speedY = reader.readInt();
            int speedX = reader.readInt();
            int tag = reader.readInt();
            Monster enemy = this.findUnit(tag);
            if (enemy == null) {
                MainCanvas.showText("setNpcSpeed id wrong:" + tag);
            } else {
                // The first value read goes to stepY and the second to stepX.
                // setNpcSpeed uses the same order.
                enemy.stepX = (byte) speedX;
                enemy.stepY = (byte) speedY;
            }
        } else if (commandId.equals("setEnemyDir")) {
            int dir = reader.readInt();
            int tag = reader.readInt();
            Monster enemy = this.findUnit(tag);
            if (enemy == null) {
                MainCanvas.showText("setEnemyDir wrong:" + tag);
            } else {
                enemy.direction = (byte) dir;
                enemy.returnToIdle(true);
            }
        } else if (commandId.equals("setMissionEnemy")) {
            int target = reader.readInt();
            int tag = reader.readInt();
            Monster enemy = this.findUnit(tag);
            if (enemy == null) {
                MainCanvas.showText("setEnemy wrong:" + tag);
            } else {
                enemy.setTarget(target);
            }
        } else if (commandId.equals("setRevivalEnemy")) {
            int revivedDirection = reader.readInt();
            int tag = reader.readInt();
            Monster enemy = this.findUnit(tag);
            if (enemy == null) {
                MainCanvas.showText("setEnemy wrong:" + tag);
            } else {
                enemy.dropBonus = (byte) revivedDirection;
            }
        } else if (commandId.equals("EnemyPlaySkill")) {
            int shotSkill = reader.readInt();
            int id = reader.readInt();
            Monster enemy = (Monster) findByType(id, this.enemyList);
            if (enemy == null) {
                MainCanvas.showText("enemyVector id null:" + id);
            } else {
                // State 3 is set on the enemy before the projectile is created from it. The
                // projectile is kept in activeSkill and also added as a trap.
                enemy.setState(3);
                this.activeSkill = new SkillProjectile(this, enemy);
                this.activeSkill.loadSkill(shotSkill);
                addTrap(this.activeSkill);
            }
        } else if (commandId.equals("setEnemyAi")) {
            int aiType = reader.readInt();
            // Applies to every enemy in the list, whatever its type.
            for (int i = this.enemyList.size() - 1; i >= 0; i--) {
                ((Monster) this.enemyList.elementAt(i)).variant = (byte) aiType;
            }
        } else if (commandId.equals("setEnemySite")) {
            int row = reader.readInt();
            int column = reader.readInt();
            int tag = reader.readInt();
            Monster enemy = this.findUnit(tag);
            if (enemy == null) {
                MainCanvas.showText("setEnemy wrong:" + tag);
            } else {
                // tile coordinates to pixels: horizontal centre, bottom edge of the tile
                enemy.setPosition(column * 16 + 8, 16 * (row + 1));
            }
        } else if (commandId.equals("setEnemyLook")) {
            int repeats = reader.readInt();
            int lookAction = reader.readInt();
            int tag = reader.readInt();
            this.setEnemyLook(tag, lookAction, repeats);
        } else if (commandId.equals("closeEnemyLook")) {
            int tag = reader.readInt();
            Monster enemy = this.findUnit(tag);
            if (enemy == null) {
                MainCanvas.showText("setEnemy wrong:" + tag);
            } else {
                enemy.setLook(null, 0, -1);
            }
        } else if (commandId.equals("isHaveEnemy")) {
            int tag = reader.readInt();
            Monster enemy = this.findUnit(tag);
            if (enemy == null) {
                // The answer goes back into the script stream through the reader. A missing enemy
                // writes false and also shows the message.
                reader.returnBoolean(false);
                MainCanvas.showText("setEnemy wrong:" + tag);
            } else {
                reader.returnBoolean(true);
            }
        } else if (commandId.equals("hideEnemy")) {
            canAttackEnemy = false;
            changed = true;
        } else if (commandId.equals("showEnemy")) {
            canAttackEnemy = true;
            changed = true;
        } else if (commandId.equals("showMapEnemy")) {
            // The flag is taken from the script before the scene objects are cleared.
            isRunning = reader.readBoolean();
            this.clearObjects();
        } else if (commandId.equals("getEnemyHp")) {
            this.fightScreenId = reader.name;
            // The counter starts at -1, so the first command that counts brings it to 0. Because
            // it is a byte, it wraps from 127 to -128.
            this.commandCount = (byte) (this.commandCount + 1);
            this.enemyHpPercent = (short) reader.readInt();
            this.activeFlags = (short) reader.readInt();
            // A positive value looks the enemy up by type with findByType. Zero or a negative
            // value looks it up with findUnit on the negated value. getNowEnemyHp follows the same
            // sign rule.
            if (this.activeFlags > 0) {
                this.currentEnemy = (Monster) findByType(this.activeFlags, this.enemyList);
            } else {
                this.currentEnemy = this.findUnit(-this.activeFlags);
            }
            if (this.currentEnemy != null) {
                // The threshold is a whole-number share of maxHp. For example, maxHp 240 at 25
                // percent gives minHp 60. Integer division drops any fraction, so maxHp 10 at 15
                // percent gives 1.
                this.currentEnemy.minHp = (short) (this.currentEnemy.maxHp * this.enemyHpPercent / 100);
            }
        } else if (commandId.equals("getNowEnemyHp")) {
            short id = (short) reader.readInt();
            Monster enemy = id > 0 ? (Monster) findByType(id, this.enemyList) : this.findUnit(-id);
            if (enemy == null) {
                MainCanvas.showText("enemyVector id null:" + id);
                reader.returnInt(0);
            } else {
                // Integer percentage of remaining hp. For example, hp 37 of maxHp 120 writes 30.
                reader.returnInt((enemy.hp * 100) / enemy.maxHp);
            }
        } else if (commandId.equals("getNowEnemyNum")) {
            reader.returnInt(enemyList.size());
        } else if (commandId.equals("getEnemyNum")) {
            this.fightScreenId = reader.name;
            this.commandCount = (byte) (this.commandCount + 1);
            this.enemyCount = (short) reader.readInt();
            this.activeFlags = (short) reader.readInt();
            // Negative counts from the script are clamped to 0, so after this command enemyCount
            // is never below 0.
            if (this.enemyCount < 0) {
                this.enemyCount = 0;
            }
        } else if (commandId.equals("minusEnemyHp")) {
            int percent = reader.readInt();
            // A value of exactly 100 empties the list outright and rebuilds the draw list instead
            // of lowering each enemy's hp, then returns at once.
            if (percent == 100) {
                this.enemyList.removeAllElements();
                this.rebuildDrawList(this.canAttackEnemy);
                return true;
            }
            int size = this.enemyList.size();
            for (int i = 0; i < size; i++) {
                Monster enemy = (Monster) this.enemyList.elementAt(i);
                if (enemy == null || isClear(enemy)) continue;
                // The loss is taken from each enemy's own maxHp. For example, maxHp 200 at 30
                // percent loses 60. Null and cleared enemies are skipped.
                enemy.changeHp(-enemy.maxHp * percent / 100);
            }
        } else if (commandId.equals("addEnemyHp")) {
            int percent = reader.readInt();
            int id = reader.readInt();
            Monster enemy = (Monster) findByType(id, this.enemyList);
            if (enemy == null) {
                MainCanvas.showText("enemyVector id null:" + id);
            } else {
                enemy.changeHp(enemy.maxHp * percent / 100);
            }
        } else if (commandId.equals("addEnemyAttack")) {
            int gain = reader.readInt();
            int id = reader.readInt();
            Monster enemy = (Monster) findByType(id, this.enemyList);
            if (enemy == null) {
                MainCanvas.showText("enemyVector id null:" + id);
            } else {
                // The bonus is a percentage of the current evasion, so repeated calls compound. For
                // example, 50 with a 20 percent gain becomes 60, and a negative gain lowers it.
                enemy.evasion += enemy.evasion * gain / 100;
            }
        } else if (commandId.equals("setEnemyInv")) {
            int index = reader.readInt();
            Monster enemy = (Monster) findByType(index, this.enemyList);
            if (enemy == null) {
                MainCanvas.showText("enemyVector id null:" + index);
            } else {
                enemy.hidden = reader.readBoolean();
            }
        } else if (commandId.equals("clearEnemy")) {
            int index = reader.readInt();
            if (index == 0) {
                this.enemyList.removeAllElements();
            } else {
                for (int i = this.enemyList.size() - 1; i >= 0; i--) {
                    Monster enemy = (Monster) this.enemyList.elementAt(i);
                    // A non-zero index removes only enemies of that kind. Kind 1 also clears
                    // enemyAttacks.
                    if (enemy.kind != index) continue;
                    this.enemyList.removeElementAt(i);
                }
                if (index == 1) {
                    this.enemyAttacks.removeAllElements();
                }
            }
            // Set on every path, including a full clear.
            changed = true;
        } else if (commandId.equals("setEnemyMoveTo")) {
            int y = reader.readInt();
            int x = reader.readInt();
            int tag = reader.readInt();
            Monster enemy = this.findUnit(tag);
            if (enemy == null) {
                MainCanvas.showText("Enemy wrong:" + tag);
            } else {
                enemy.startChase(RouteSprite.STATE_MOVE_TO, x, y, reader);
            }
        } else if (commandId.equals("setEnemyInjure")) {
            int tag = reader.readInt();
            Monster enemy = this.findUnit(tag);
            if (enemy == null) {
                MainCanvas.showText("Enemy wrong:" + tag);
            } else {
                // Setting state 4 also sets the dash flag and resets the wait counter.
                enemy.setState(4);
                enemy.dashing = true;
                enemy.waitCounter = 0;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Same contract as handleEnemyCommand, for NPCs kept in npcList. A command whose NPC is not
     * found still counts as handled.
     */
    private boolean handleNpcCommand(ScriptReader reader, String commandId) {
        if (commandId.equals("addNpc")) {
            int actionId = reader.readInt();
            int row = reader.readInt();
            int column = reader.readInt();
            String scriptName = reader.readString();
            String imagePath = reader.readString();
            String spritePath = reader.readString();
            int npcId = reader.readInt();
            // The script gives tile coordinates with y before x. Tile (3, 2) becomes pixel x 56, y
            // 48: the horizontal centre and bottom edge of the tile.
            addNpc(npcId, column * 16 + 8, 16 * (row + 1), scriptName, spritePath, imagePath, actionId);
        }
        else if (commandId.equals("addTSNpc")) {
            int depth = reader.readInt();
            int actionId = reader.readInt();
            int y = reader.readInt();
            int x = reader.readInt();
            String scriptName = reader.readString();
            String imagePath = reader.readString();
            String spritePath = reader.readString();
            int npcId = reader.readInt();

            RouteSprite npc = new RouteSprite(this);
            npc.id = (short) npcId;
            // Unlike addNpc, this command takes raw pixel coordinates and does not convert from
            // tiles.
            npc.setPosition(x, y);
            npc.setResourceName(scriptName);
            npc.animation = ResourceLoader.loadSprite(spritePath, imagePath, RandomUtil.tintMode);
            // The collision size comes from the animation's bounds (width at index 2, height at
            // index 3). The fixed 25 x 13 is used when the animation reports none.
            short[] rect = npc.animation.getBounds();
            if (rect != null) {
                npc.frameWidth = rect[2];
                npc.frameHeight = rect[3];
            } else {
                npc.frameWidth = 25;
                npc.frameHeight = 13;
            }
            npc.setAction(actionId);
            // Depth sorting is switched on only when the depth value differs from the y position.
            // Passing the same value as y keeps the default ordering.
            if (depth != y) {
                npc.hasDepth = true;
                npc.depth = (short) depth;
            }

            addStaticEntity(npc);

        } else if (commandId.equals("removeNpc")) {
            Actor npc = findByType(reader.readInt(), this.npcList);
            if (npc != null) {
                removeEntity(npc);
            }
        } else if (commandId.equals("getNpcId")) {
            reader.returnInt(this.currentLevel);
        } else if (commandId.equals("setNpcAction")) {
            int actionId = reader.readInt();
            int npcId = reader.readInt();
            RouteSprite npc = (RouteSprite) findByType(npcId, this.npcList);
            if (npc == null) {
                MainCanvas.showText("setNpcAction wrong:" + npcId);
            } else {
                npc.setAction(actionId);
                npc.setState(RouteSprite.STATE_IDLE);
            }
        } else if (commandId.equals("setNpcCartoon")) {
            boolean waitForEnd = reader.readBoolean();
            int restAction = reader.readInt();
            int cycleCount = reader.readInt();
            int idleTime = reader.readInt();
            int delay = reader.readInt();
            int cycleAction = reader.readInt();
            int npcId = reader.readInt();
            ScriptReader blocking = null;
            RouteSprite npc = (RouteSprite) findByType(npcId, this.npcList);
            if (npc == null) {
                MainCanvas.showText("setNpcCartoon wrong:" + npcId);
            } else {
                if (waitForEnd) {
                    blocking = reader;
                }
                npc.startCycle(RouteSprite.STATE_CYCLE, cycleAction, delay, idleTime, cycleCount, restAction, blocking);
            }
        } else if (commandId.equals("setNpcRoute")) {
            int endDirection = reader.readInt();
            boolean waitForEnd = reader.readBoolean();
            String route = reader.readString();
            int npcId = reader.readInt();
            RouteSprite npc = (RouteSprite) findByType(npcId, this.npcList);
            if (npc == null) {
                MainCanvas.showText("setNpcRoute wrong:" + npcId);
            } else {
                npc.startRoute(reader, route, endDirection, waitForEnd, true);
            }
        } else if (commandId.equals("setNpcAthwartR")) {
            int endDirection = reader.readInt();
            boolean waitForEnd = reader.readBoolean();
            String route = reader.readString();
            int npcId = reader.readInt();
            RouteSprite npc = (RouteSprite) findByType(npcId, this.npcList);
            if (npc == null) {
                MainCanvas.showText("setNpcRoute wrong:" + npcId);
            } else {
                npc.startRoute(reader, route, endDirection, waitForEnd, false);
            }
        } else if (commandId.equals("addNpcSaunter")) {
            int pointCount = reader.readInt();
            // The point count is read first, then one int per point. Each point is narrowed to a
            // byte.
            byte[] pointArray = new byte[pointCount];
            int index = 0;
            while (index < pointCount) {
                pointArray[index] = (byte) reader.readInt();
                ++index;
            }
            int repeat = reader.readInt();
            String route = reader.readString();
            int npcId = reader.readInt();
            RouteSprite npc = (RouteSprite) findByType(npcId, this.npcList);
            if (npc == null) {
                MainCanvas.showText("setNpcSaunter wrong:" + npcId);
            } else {
                npc.addRoute(route, repeat, pointArray);
            }
        } else if (commandId.equals("addNpcEffect")) {
            int vx = reader.readInt();
            int npcId = reader.readInt();
            RouteSprite npc = null;
            // NPC id 0 targets the player instead of an NPC from npcList.
            if (npcId == 0) {
                npc = player;
            } else {
                npc = (RouteSprite) findByType(npcId, this.npcList);
            }
            if (npc != null) {
                this.spawnEffect(0, npc, vx);
            }
        } else if (commandId.equals("setNpcCue")) {
            boolean clearCue = reader.readBoolean();
            int cueAction = reader.readInt();
            int npcId = reader.readInt();
            RouteSprite npc = (RouteSprite) findByType(npcId, this.npcList);
            if (npc != null) {
                // True clears the cue. False attaches the cue sprite playing the given action.
                if (clearCue) {
                    npc.setCue(null, 0);
                } else {
                    npc.setCue(ResourceLoader.loadAnimation("/tanhao.sprite", "/tanhao.png"), cueAction);
                }
            }
        } else if (commandId.equals("setNpcSite")) {
            int tileY = reader.readInt();
            int tileX = reader.readInt();
            int npcId = reader.readInt();
            RouteSprite npc = (RouteSprite) findByType(npcId, this.npcList);
            if (npc != null) {
                npc.setPosition(tileX * 16 + 8, 16 * (tileY + 1));
            }
        } else if (commandId.equals("setNpcPixelSite")) {
            int angle = reader.readInt();
            int y = reader.readInt();
            int x = reader.readInt();
            int npcId = reader.readInt();
            RouteSprite npc = (RouteSprite) findByType(npcId, this.npcList);
            if (npc != null) {
                npc.setPosition(x, y);
                npc.direction = (byte) angle;
                npc.returnToIdle(true);
            }
        } else if (commandId.equals("setNpcSiteDir")) {
            int direction = reader.readInt();
            int tileY = reader.readInt();
            int tileX = reader.readInt();
            int npcId = reader.readInt();
            RouteSprite npc = (RouteSprite) findByType(npcId, this.npcList);
            if (npc != null) {
                npc.setPosition(tileX * 16 + 8, 16 * (tileY + 1));
                npc.direction = (byte) direction;
                npc.returnToIdle(true);
            }
        } else if (commandId.equals("setNpcAlive")) {
            boolean alive = reader.readBoolean();
            int npcId = reader.readInt();
            RouteSprite npc = (RouteSprite) findByType(npcId, this.npcList);
            if (npc != null) {
                npc.visible = alive;
            }
        } else if (commandId.equals("setNpcLook")) {
            int repeats = reader.readInt();
            int lookAction = reader.readInt();
            int npcId = reader.readInt();
            this.setNpcLook(npcId, lookAction, repeats);
        } else if (commandId.equals("closeNpcLook")) {
            int npcId = reader.readInt();
            RouteSprite npc = (RouteSprite) findByType(npcId, this.npcList);
            if (npc == null) {
                MainCanvas.showText("closeNpcLook id wrong:" + npcId);
            } else {
                npc.setLook(null, 0, -1);
            }
        } else if (commandId.equals("setNpcFlash")) {
            boolean blinkForever = reader.readBoolean();
            int duration = reader.readInt();
            // The last value read selects the NPC. The middle value is what gets passed to
            // startBlink.
            int npcId = reader.readInt();
            RouteSprite npc = (RouteSprite) findByType(npcId, this.npcList);
            if (npc == null) {
                MainCanvas.showText("setNpcAction wrong:" + npcId);
            } else {
                npc.startBlink(duration, blinkForever);
            }
        } else if (commandId.equals("setNpcSpeed")) {
            int speedY = reader.readInt();
            int speedX = reader.readInt();
            int npcId = reader.readInt();
            RouteSprite npc = (RouteSprite) findByType(npcId, this.npcList);
            if (npc == null) {
                MainCanvas.showText("setNpcSpeed id wrong:" + npcId);
            } else {
                npc.stepX = (byte) speedX;
                npc.stepY = (byte) speedY;
            }
        } else if (commandId.equals("setNpcDir")) {
            int dir = reader.readInt();
            int npcId = reader.readInt();
            RouteSprite npc = (RouteSprite) findByType(npcId, this.npcList);
            if (npc == null) {
                MainCanvas.showText("setNpcDir wrong:" + npcId);
            } else {
                npc.direction = (byte) dir;
                npc.returnToIdle(true);
            }
        } else if (commandId.equals("setNpcLayout")) {
            int depth = reader.readInt();
            int npcId = reader.readInt();
            RouteSprite npc = (RouteSprite) findByType(npcId, this.npcList);
            if (npc != null) {
                // A depth of -1 switches depth sorting off. Any other value sets it as the
                // explicit depth.
                if (depth == -1) {
                    npc.hasDepth = false;
                } else {
                    npc.hasDepth = true;
                    npc.depth = (short) depth;
                }
            }
        } else if (commandId.equals("setNpcCollision")) {
            int height = reader.readInt();
            int width = reader.readInt();
            int npcId = reader.readInt();
            RouteSprite npc = (RouteSprite) findByType(npcId, this.npcList);
            if (npc != null) {
                // The first value read goes to frameHeight and the second to frameWidth.
                npc.frameWidth = (short) width;
                npc.frameHeight = (short) height;
            }
        } else {
            return false;
        }
        return true;
    }

    private boolean handleMissionCommand(ScriptReader reader, String commandId) {
        if (commandId.equals("addMission")) {
            this.infoText = reader.readString();
            this.titleText = reader.readString();
        } else {
            return false;
        }
        return true;
    }

    /**
     * Length 0 cancels the countdown. Either way the counter restarts from 0.
     */
    private void setCountdown(int length) {
        if (length == 0) {
            this.countdownLength = 0;
            this.countdownActive = false;
            this.countdownTicks = 0;
        } else {
            this.countdownLength = (short) length;
            this.countdownActive = true;
            this.countdownTicks = 0;
        }
    }

    private void addNpc(int npcId, int x, int y, String scriptName, String spritePath, String imagePath, int actionId) {
        RouteSprite npc = new RouteSprite(this);
        npc.id = (short) npcId;
        // The spawn pixel is also kept in targetX and targetY before the sprite is placed there.
        npc.targetX = (short) x;
        npc.targetY = (short) y;
        npc.setPosition(npc.targetX, npc.targetY);
        npc.setResourceName(scriptName);
        npc.animation = ResourceLoader.loadSprite(spritePath, imagePath, RandomUtil.tintMode);
        // The low two bits of actionId give the facing. Values 0 to 3 only turn the NPC, while 4
        // and above also start that action. For example, 6 faces direction 2 and plays action 6.
        npc.direction = (byte) (actionId % 4);
        if (actionId < 4) {
            npc.returnToIdle(true);
        } else {
            npc.setAction(actionId);
            npc.setState(RouteSprite.STATE_IDLE);
        }
        // NPCs added this way always get a fixed 20 x 10 collision box, whatever their animation's
        // size.
        npc.frameWidth = 20;
        npc.frameHeight = 10;
        addStaticEntity(npc);
    }

    private void startTremorCycle(int duration, int count, int interval) {
        // tremorsLeft and tremorCount both take the same count value, and tremorTicks is always
        // reset to 0.
        this.tremorTicks = 0;
        setShake(1, 2, duration);
        this.tremorsLeft = (short) count;
        this.tremorCount = this.tremorsLeft;
        this.tremorInterval = (byte) interval;
    }

    private void addBuilding(int type, int id, String spritePath, String imagePath, String scriptName, int x, int y, int actionId, int depth) {
        Building building = new Building(this, id);
        building.type = (byte) type;
        building.setPosition(x, y);
        building.scriptName = scriptName;
        building.animation = ResourceLoader.loadSprite(spritePath, imagePath, RandomUtil.tintMode);
        building.setAction(actionId);
        short[] rect = building.animation.getBounds();
        if (rect != null) {
            building.frameWidth = rect[2];
            building.frameHeight = rect[3];
        }
        // As with NPCs, an explicit depth is set only when it differs from the y position.
        if (depth != y) {
            building.hasDepth = true;
            building.depth = (short) depth;
        }
        switch (type) {
            case 0:
            case 2: {
                // Boxes of types 0 and 2 take their action from getBoxLabel. A label other than 0
                // or 1 returns before the building is added, so it never appears in the scene.
                int label = getBoxLabel(id);
                if (label == 0) {
                    building.setAction(0);
                    break;
                } else if (label == 1) {
                    building.setAction(1);
                    break;
                } else {
                    return;
                }
            }
            // Only type 6 reaches this case; the breaks above keep types 0 and 2 out of it. The id
            // is kept in hitFrame and the id field is forced to 1000.
            case 6: {
                building.id = 1000;
                building.hitFrame = (byte) id;
            }
        }
        addFixedEntity(building);
    }

    private void spawnUnit(int enemyId, int tag, int column, int row, int actionId, boolean withSkill) {
        Monster unit = new Monster(this);
        unit.loadEnemy(enemyId);
        unit.tag = (byte) tag;
        unit.dropBonus = 0;
        // The unit's home is the middle of a 16 px tile column and the bottom edge of the tile
        // row: tile (3, 2) gives (56, 48).
        unit.targetX = (short) (column * 16 + 8);
        unit.targetY = (short) ((row + 1) * 16);
        unit.setPosition(unit.targetX, unit.targetY);
        // actionId below 4 is a plain facing; 4 and above is also used as the action to play,
        // with the facing taken modulo 4.
        unit.direction = (byte) (actionId % 4);
        if (withSkill) {
            unit.startSkill();
        } else if (actionId < 4) {
            unit.returnToIdle(true);
        } else {
            unit.animation.setAction(actionId);
        }
        addActor(unit);
    }

    private Monster findUnit(int tag) {
        // Searching from the end returns the match at the highest index; null when no unit has
        // that tag.
        for (int i = enemyList.size() - 1; i >= 0; i--) {
            Monster unit = (Monster) enemyList.elementAt(i);
            if (unit.tag == tag) return unit;

        }

        return null;
    }

    /**
     * The second argument is y and the third is x.
     */
    private void spawnArrow(int id, int y, int x) {
        Actor spr = new Actor(this);
        spr.setPosition(x, y);
        spr.animation = ResourceLoader.loadSprite("/arrow", "/arrow");
        spr.id = (short) id;
        spr.setAction(id);
        spr.hasDepth = true;
        spr.depth = 0;
        addBackground(spr);
    }

    public static void setLevelSeed(int seed) {
    }

    public static void onEffect(Item item, boolean gained) {
    }

    /**
     * Phase 0 shows the loading screen and restarts the load steps of updateIntro; 1 runs the
     * map (updateIntro sets it when loading ends); 2 leaves it.
     */
    public void setPhase(int phase) {
        setEntityState(phase);
        loadStep = 0;
    }

    public void enterScreen(String mapName, ScriptReader savedScript) {
        saveName = mapName;
        setPhase(0);
        loadMode = 1;
        Animation.locked = true;
        // The overlay is hidden and other scenes are cleared before this scene becomes active. The
        // saved script is kept inactive until later resumed.
        if (MainCanvas.hasScene(MainCanvas.noteScene)) MainCanvas.noteScene.clearState();
        MainCanvas.resetSceneStack();
        MainCanvas.pushScene(this);
        activeScript = savedScript;
        activeScript.setRunning(false);
    }

    public void setNpcLook(int id, int lookAction, int repeats) {
        RouteSprite spr = null;
        // id 0 selects the player; any other id is looked up in npcList. A lookAction of -1
        // removes the look.
        if (id == 0) spr = player; else spr = (RouteSprite) findByType(id, npcList);
        if (spr != null) {
            if (lookAction == -1) spr.setLook(null, 0, 0); else spr.setLook(ResourceLoader.loadSprite("/look.sprite", "/look.png"), lookAction, repeats);
        }
    }

    public void setEnemyLook(int tag, int lookAction, int repeats) {
        Monster unit = null;
        for (int i = enemyList.size() - 1; i >= 0; i--) {
            unit = (Monster) enemyList.elementAt(i);
            if (unit.tag == tag) {
                if (lookAction == -1) unit.setLook(null, 0, 0); else unit.setLook(ResourceLoader.loadSprite("/look.sprite", "/look.png"), lookAction, repeats);
                return;
            }
        }

    }

    public static void removeEntity(Actor npc) {
        npcList.removeElement(npc);
        changed = true;
    }

    public static void removeBuilding(Building building) {
        buildingList.removeElement(building);
        changed = true;
    }

    public static void removeUnit(Actor unit) {
        if (unit != null) {
            // Kind 3 units also release their sprite resource when removed.
            if (((Monster) unit).kind == 3) {
                ResourceLoader.release(unit.animation.key);
                switch (((Monster) unit).variant) {
                    default:
                        break;
                }
            }
            enemyList.removeElement(unit);
            changed = true;
        }
    }

    public static void recordId(int id) {
        // Ids are kept as decimal strings, and an id already present is not added again.
        for (int i = seenIds.size() - 1; i >= 0; i--) if (((String) seenIds.elementAt(i)).equals("" + id)) return;
        seenIds.addElement("" + id);
    }

    public static void clearLevel() {
        npcList.removeAllElements();
        buildingList.removeAllElements();
        enemyList.removeAllElements();
        arrowList.removeAllElements();
        eventSpriteList.removeAllElements();
        dirtyObjects.removeAllElements();
        effectList.removeAllElements();
        traps.removeAllElements();
        enemyAttacks.removeAllElements();
        if (drawList != null) {
            for (int i = 0; i < drawList.length; i++) {
                if (drawList[i] == null) continue;
                // Entries in action state 3 survive a level clear; the array keeps its length.
                if (drawList[i].actionState != 3) drawList[i] = null;
            }

        }
        cursorSprite = null;
        objectScript = null;
        npcDialog = null;
        busy = false;
        buildingRef = null;
        boxBuilding = null;
        bossRef = null;
        hitEffects = null;
        activeNpc = null;
    }

    public static void resetGame() {
        clearLevel();
        frameCounter = 0;
        setBounds(0, 0, 0, 0);
        autoSave = true;
        canShoot = true;
        paused = true;
        // After a reset the camera speed is 20, not the initial 50.
        cameraSpeed = 20;
        Monster.multiplier = 1;
        Item.dirty = true;
        enemyCount = -1;
        currentEnemy = null;
        lastSlot = -1;
        commandCount = -1;
        messages = new Vector();
        blackScreenOn = false;
        bannerVisible = false;
        hudVisible = true;
        isSfxOn = false;
        dialogChoices = null;
        ResourceLoader.clearSprites();
        ResourceLoader.clearImages();
        Monster.enemyDb = null;
        SkillProjectile.skillDb = null;
        continuanceActive = false;
        continuances = null;
        bldgScript = null;
        gameOver = false;
        resetState();
        activeSkill = null;
    }

    public void exitGame() {
        setPhase(2);
        gameState = 0;
        RandomUtil.reset();
        resetGame();
        if (camera != null) {
            // The map is released before the shared instance is cleared, while it can still be
            // reached.
            camera.release();
            TileMap.renderer = null;
            camera = null;
        }
        player = null;
        drawList = null;
        System.gc();
    }

    public static void setShake(int type, int amount, int time) {
        // A new shake replaces the running one only when none is running or the request is type 0.
        // Resetting frameCounter lets shakeScreen double the amount on the first frame.
        if (shakeType == 0 || type == 0) {
            shakeType = (byte) type;
            shakeAmount = (byte) amount;
            shakeTime = time;
            shakeTotal = (short) shakeTime;
            frameCounter = 0;
        }
    }

    public void update() {
        frameCounter++;
        if (entityState == 1 && !drawNoMap && !drawSnowFlag) {
            preUpdate();
            for (int i = 0; i < hitTable.length; i++) {
                // Slots sit 24 px above and below and 30 px to the left and right: with the player
                // at (100, 80), slot 0 is (100, 56) and slot 3 is (130, 80).
                hitTable[i][0] = (short) (player.xPos + (i < 2 ? 0 : 1) * ((i == 2 ? -1 : 1) * 30));
                hitTable[i][1] = (short) (player.yPos + (i < 2 ? 1 : 0) * ((i == 0 ? -1 : 1) * 24));

            }
            if (camera != null) shakeScreen();

            // An exception skips the remaining steps of this frame only; the restart check below
            // still runs.
            try {
                updatePlayerTick();
                if (drawList != null) updateEntities();
                regenPlayer();
                updateJump();
                checkTraps();
                updateHud();
                updateUnits();
                checkTriggers();
                updateEffects();
                updateHazards();
                updateBuildings();
                updateReserved();
                updateCamera();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // The restart is handled after all steps, so exitGame never clears player while a step
            // is still using it.
            if (restartRequested) {
                restartRequested = false;
                exitGame();
                MainCanvas.getInstance().showMenu();
            }
        }
    }

    private void updateHud() {
        if (aimCursor != null) {
            // Without a locked target the cursor stands in front of the player, kept 20 px inside
            // the map edges. With a target, updateUnits has already placed it on the target.
            if (bossRef == null) {
                if (player.rooted) {
                    aimCursor.setPosition(player.xPos, Math.min(camera.heightPx - 20, player.yPos + player.attackRangeFar));
                } else switch (player.direction) {
                    case 0:
                        aimCursor.setPosition(player.xPos, Math.max(20, player.yPos - player.rangeY - player.headHeight));
                        break;

                    case 1:
                        aimCursor.setPosition(player.xPos, Math.min(camera.heightPx - 20, player.yPos + player.rangeY));
                        break;

                    case 2:
                        aimCursor.setPosition(Math.max(20, player.xPos - player.rangeX - player.frameWidth / 2), player.yPos - player.frameHeight / 2);
                        break;

                    case 3:
                        aimCursor.setPosition(Math.min(camera.widthPx - 20, player.xPos + player.rangeX + player.frameWidth / 2), player.yPos - player.frameHeight / 2);
                        break;

                    default:
                        break;
                }
                aimCursor.setAction(0);
            }
            aimCursor.updateAnimation();
            // When the nearest target exists, is alive and is hittable, it is hit directly. When
            // it exists but is not hittable, nothing happens. With no target, or a dead one, the
            // attack effect is played at the cursor instead.
            if (player.isWaiting()) if (bossRef != null && bossRef.actionState != 5 && bossRef.actionState != 4) {
                if (bossRef.vulnerable) {
                    attackPlayer(player, bossRef);
                    if (bossRef.kind == 2) spawnDanwu(0, bossRef.xPos, bossRef.yPos - 50); else spawnEffect(0, bossRef, 1);
                }
            } else {
                spawnDanwu(1, aimCursor.xPos, aimCursor.yPos);
            }
        }
    }

    private void regenPlayer() {
        if (isDemo) {
            // Each bar refills completely once it is at or below half: with maxHp 30, hp 15
            // becomes 30.
            if (player.hp <= player.maxHp / 2) player.hp = player.maxHp;
            if (player.mp <= player.maxMp / 2) player.mp = player.maxMp;
        }
    }

    private void checkTraps() {
        if (continuanceActive) {
            for (int i = 0, j = continuances.size(); i < j; i++) {
                short paral_data[] = (short[]) continuances.elementAt(i);
                // The player is tested as a 1x1 point. Clearing hittable after a hit means
                // overlapping areas cost at most 1 hp per frame.
                if (player.vulnerable) if (RandomUtil.intersects(player.xPos, player.yPos, 1, 1, paral_data[0], paral_data[1], paral_data[2], paral_data[3])) {
                    player.changeHp(-1);
                    player.addFloatingText(-1, false);
                    player.cooldown = 5;
                    player.vulnerable = false;
                    if (player.hp <= 0) player.actionState = 5;
                }
            }

        }
    }

    private void updateJump() {
        // Pushes the player along its facing with a shrinking step each frame
        if (canGlide && gameState == 1 && !autoMove) {
            byte wy[] = {
                1, 2, 3, 4, 5, 6
            };
            // chapter is both the index into wy and the countdown, so it must not exceed 5. From 3
            // the player moves 4, 3, then 2 px, and then autoMove is set, which ends the glide.
            if (chapter > 0) {
                switch (player.direction) {
                    case 0:
                        moveObject(player, 0, -wy[chapter], false);
                        break;

                    case 1:
                        moveObject(player, 0, wy[chapter], false);
                        break;

                    case 2:
                        moveObject(player, -wy[chapter], 0, false);
                        break;

                    case 3:
                        moveObject(player, wy[chapter], 0, false);
                        break;

                    default:
                        break;
                }
                chapter--;
            } else autoMove = true;
        }
    }

    private void updateEntities() {
        for (int i = 0; i < drawList.length; i++) {
            if (drawList[i] == null || !drawList[i].visible) continue;
            if (!isClear(drawList[i]) || drawList[i].actionState != 0) drawList[i].updateAnimation();
        }

        // Walking the list backwards lets an update remove its own entry without skipping another.
        for (int i = arrowList.size() - 1; i >= 0; i--) ((Actor) arrowList.elementAt(i)).updateAnimation();

    }

    private void updatePlayerTick() {
        enemyTick++;
        // The interval in equipped[1].value is counted by a byte, so it only fires for values
        // below 127.
        if (player.actionState == RouteSprite.STATE_IDLE && (player.hp <= player.maxHp)) if (Item.equippedItems[1] != null && enemyTick > Item.equippedItems[1].magazine) {
            enemyTick = 0;
            player.changeHp(1);
        }
        if (Item.equippedItems[0] != null && Item.equippedItems[0].empty)
        Item.equippedItems[0].adjustBullet(Item.equippedItems[0].magazine);
    }

    private void updateReserved() {
    }

    public void onGameOver(boolean flag) {

        gameOver = false;
        gameOverScreen.start("over");
    }

    public void requestRestart() {
        restartRequested = true;
    }

    private void updateBuildings() {
        for (int i = buildingList.size() - 1; i >= 0; i--) {
            Building building = (Building) buildingList.elementAt(i);
            if (building == null) continue;
            switch (building.type) {
                default:
                    break;

                case 6:
                    if (building.animation.isFinished()) {
                        building.hitFrame--;
                        if (building.hitFrame <= 0) removeBuilding(building);
                    }
                    break;

                case 12:
                case 2:
                    // hitPoints counts down past zero: a value of 2 breaks on the third hit. In one
                    // frame the player's projectiles remove at most one hit, and a melee attack
                    // can remove one more.
                    if (building.hitPoints >= 0)
                    {
                        if (!isClear(building)) {
                            for (int j = traps.size() - 1; j >= 0; j--) {
                                SkillProjectile danwu = (SkillProjectile) traps.elementAt(j);
                                if (danwu.player.equals(player) && danwu.collidesWith(building)) {
                                    building.hitPoints--;
                                    spawnDanwu(0, building.xPos, building.yPos - 20);
                                    break;
                                }
                            }

                            // Type 12 can only be hit by projectiles, never by a melee attack.
                            if (building.type != 12) if (player.isWaiting()) if (player.isInAttackRange(building)) {
                                building.hitPoints--;
                                spawnDanwu(0, building.xPos, building.yPos - 20);
                            }
                        }
                    } else {
                        building.setAction(1);
                        if (building.animation.isFinished()) {
                            boxId = building.id;
                            // The script is loaded and run only when its name differs from the
                            // last one run here, so breaking several objects that share a script
                            // runs it once.
                            if (objectScript == null || !objectScript.name.equals(building.scriptName)) {
                                objectScript = ResourceLoader.loadScript(building.scriptName);
                                if (objectScript != null) {
                                    clearCaches();
                                    objectScript.start("main");
                                }
                            }
                            removeBuilding(building);
                        }
                    }
                    break;

                case 5:
                    // Each axis moves by at most its step and never past the target: x 10 toward
                    // 25 with step 4 goes 14, 18, 22, 25.
                    int stepX = Math.min(building.stepX, Math.abs(building.xPos - building.targetX));
                    int stepY = Math.min(building.stepY, Math.abs(building.yPos - building.targetY));
                    if (building.xPos < building.targetX) building.xPos += stepX; else if (building.xPos > building.targetX) building.xPos -= stepX;
                    if (building.yPos < building.targetY) building.yPos += stepY; else if (building.yPos > building.targetY) building.yPos -= stepY;
                    // On arrival the waiting building script is resumed once and the object drops
                    // to type 0, so this case stops running for it.
                    if (building.xPos == building.targetX && building.yPos == building.targetY) {
                        if (bldgScript != null) {
                            bldgScript.setRunning(true);
                            bldgScript = null;
                        }
                        building.type = 0;
                    }
                    break;

                case 4:
                    if (building.hitPoints > 0) {
                        // The prompt area reaches 30 px to either side and 25 px above or below.
                        // The prompt is raised only while no choices are open, and leaving the
                        // area closes it.
                        if (Math.abs(player.xPos - building.xPos) < 30 && Math.abs(player.yPos - building.yPos) < 25) {
                            boxBuilding = building;
                            if (dialogChoices == null) {
                                keyPromptY = (short) (building.yPos - building.animation.getFrameHeight());
                                keyPromptX = building.xPos;
                                keyPromptActive = true;
                                buildKeyCodes("0");
                            }
                        } else {
                            // Only its own prompt closes, not a script's key prompt (setTeachKey).
                            if (boxBuilding != building) continue;
                            boxBuilding = null;
                            dialogChoices = null;
                            keyPromptActive = false;
                            continue;
                        }
                        break;
                    }
                    // With no hits left the object just turns to face the player.
                    building.setAction(player.direction);
                    break;
            }
        }
    }

    private void checkTriggers() {
        boolean trigger = false;
        if (enemyCount != -1) {
            int size = enemyList.size();
            int count = 0;
            // killFilter picks which live units count: above 0 it matches the id, below 0 it
            // matches the tag against its negation (-3 counts tag 3), and 0 counts every live unit.
            if (activeFlags > 0) {
                for (int i = size - 1; i >= 0; i--) {
                    Monster unit = (Monster) enemyList.elementAt(i);
                    if (unit.visible && unit.id == activeFlags) count++;
                }
            } else if (activeFlags < 0) {
                for (int i = size - 1; i >= 0; i--) {
                    Monster unit = (Monster) enemyList.elementAt(i);
                    if (unit.visible && unit.tag == -activeFlags) count++;
                }
            } else {
                for (int i = size - 1; i >= 0; i--) {
                    Monster unit = (Monster) enemyList.elementAt(i);
                    if (unit.visible) count++;
                }
            }
            // Every trigger condition clears itself when met, so each one fires a single script
            // run until it is set again.
            if (count <= enemyCount) {
                trigger = true;
                enemyCount = -1;
            }
        }
        if (currentEnemy != null) {
            if (enemyHpPercent == 0) {
                if (currentEnemy.state == 4) {
                    trigger = true;
                    currentEnemy = null;
                }
            } else if (currentEnemy.hp <= currentEnemy.maxHp * enemyHpPercent / 100) {
                trigger = true;
                currentEnemy.setState(RouteSprite.STATE_IDLE);
                currentEnemy.cooldown = 20;
                currentEnemy = null;
            }
        }
        if (lastSlot != -1) {
            if (player != null) if (player.hp <= player.maxHp * lastSlot / 100) {
                trigger = true;
                lastSlot = -1;
            }
        }
        if (trigger) {
            hitEffects = null;
            player.returnToIdle(true);
            ScriptReader fightScript = ResourceLoader.loadScript(fightScreenId);
            fightScript.setRunning(true);
            clearCaches();
            // The entry name carries commandCount, so a count of 2 runs "fight2".
            fightScript.start("fight" + commandCount);
        }
    }

    private void shakeScreen() {
        switch (shakeType) {
            case 0:
            default:
                break;

            case 1:
                if (frameCounter % 2 == 1) {
                    camera.originY += shakeAmount;
                    break;
                }
                camera.originY -= shakeAmount;
                break;

            case 2:
                if (frameCounter % 2 == 0) {
                    camera.originX += shakeAmount;
                    break;
                }
                camera.originX -= shakeAmount;
                break;

            case 3:
                if (frameCounter % 4 == 0) camera.originX += 4; else if (frameCounter % 4 == 2) camera.originX -= 4;
                if (frameCounter % 4 == 1) camera.originY -= 4; else if (frameCounter % 4 == 3) camera.originY += 4;
                break;

            case 4:
                if (frameCounter % 2 == 0) camera.originX++; else camera.originX--;
                if (frameCounter % 2 == 0) camera.originY++; else
                    camera.originY--;
                break;
        }
        // A negative shakeTime never counts down, so that shake runs until setShake is called with
        // type 0. The first shaken frame (frameCounter 1) runs at the given amount and later
        // frames run at double, so amount 3 gives 3, then 6, 6, ... The amount is halved again when
        // the count reaches 0.
        // A shake that ends off centre (cycleTremor restarts one mid-frame) leaves the map at rest.
        if (shakeTime == 0) camera.originX = camera.originY = 0;
        if (shakeTime == 0) shakeType = 0; else if (shakeTime > 0) {
            shakeTime--;
            if (frameCounter == 1) shakeAmount *= 2;
            if (shakeTime == 0) shakeAmount /= 2;
        }
    }

    private void updateHazards() {
        for (int i = effectList.size() - 1; i >= 0; i--) {
            Item effect = (Item) effectList.elementAt(i);
            effect.updateAnimation();
            // A target coordinate of 0 on either axis means the effect has no target, so it
            // neither hops nor moves.
            if (effect.targetX != 0 && effect.targetY != 0) {
                byte hopTable[] = {
                        -3, -5, -7, -8, -6, -3, -1
                };
                // The hop table is walked once, one entry per frame, while hopIndex stays inside
                // it; past the end yOffset stays 0.
                if (effect.hopIndex >= 0 && effect.hopIndex < hopTable.length) effect.yOffset = hopTable[effect.hopIndex++]; else effect.yOffset = 0;

                if (effect.xPos == effect.targetX && effect.yPos == effect.targetY) continue;

                // Move halfway toward the target, or the rest of the way when close
                int stepX = (effect.targetX - effect.xPos) / 2, stepY = (effect.targetY - effect.yPos) / 2, restX = effect.targetX - effect.xPos, restY = effect.targetY - effect.yPos;
                if (Math.abs(stepX) < 2) stepX = restX;
                if (Math.abs(stepY) < 2) stepY = restY;
                if (isWalkable(effect.xPos + stepX, effect.yPos + stepY) && canMoveTo(effect.xPos + stepX, effect.yPos + stepY, 8, 8, effect)) {
                    effect.setPosition(effect.xPos + stepX, effect.yPos + stepY);
                } else {
                    effect.targetX = effect.xPos;
                    effect.targetY = effect.yPos;
                }

            }
        }

    }

    private void updateUnits() {
        if (!enabled || !combatEnabled || gameState == 0) return;
        int num = 0;
        if (player != null) {
            Monster nearest = null;
            // Only in-range units within 300 px of Manhattan distance can become the aimed target.
            int minDistance = 300;
            for (int i = enemyList.size() - 1; i >= 0; i--) {
                Monster unit = (Monster) enemyList.elementAt(i);
                if (unit == null) continue;

                if (unit.kind == 3 && autoSave) dispatchState(unit, unit.variant);
                if (!unit.visible) continue;

                // A dying unit is settled once. With no drop bonus it is queued as dead and set to
                // lifeState 4, which the defeat trigger in checkTriggers watches for. With a drop
                // bonus it goes to lifeState 3.
                if (unit.state == 2)
                {
                    setLevelSeed(unit.id);
                    if (unit.dropBonus == 0) {
                        deadUnits.addElement(unit);
                        changed = true;
                        unit.state = 4;
                    } else {
                        unit.state = 3;
                    }
                    continue;
                }
                if (unit.state == 0 && unit.actionState != 5 && unit.actionState != 6) {
                    if (!isClear(unit)) {
                        // Track the nearest enemy in range for the aim cursor
                        if (player.isInAttackRange(unit)) {
                            int distance = Math.abs(player.xPos - unit.xPos) + Math.abs(player.yPos - unit.yPos);
                            if (minDistance > distance) {
                                nearest = unit;
                                minDistance = distance;
                            }
                        }
                        if (unit.vulnerable) {
                            for (int j = traps.size() - 1; j >= 0; j--) {
                                SkillProjectile danwu = (SkillProjectile) traps.elementAt(j);
                                if (danwu != null && player.equals(danwu.player) && danwu.collidesWith(unit)) {
                                    trapPlayer(danwu, unit);
                                    spawnEffect(0, unit, 1);
                                    break;
                                }
                            }
                        }
                        if (unit.hp <= 0) continue;
                        if ((unit.actionState == 2 || unit.actionState == 3) && player.vulnerable && (unit.kind == 3 || unit.isInAttackRange(player))) {
                            attackPlayer(unit, player);
                            spawnEffect(0, player, 1);
                        }
                    }
                    if (autoSave) {
                        if (unit.kind == 5) {
                            updateMove(unit, player, unit.variant, hitTable[num][0], hitTable[num][1]);
                        } else if (unit.kind == 1) {
                            tickRanged(unit, unit.variant);
                        } else if (unit.kind == 4) trackProximity(unit, unit.variant); else if (unit.kind == 2) moveTowardsHero(unit, unit.variant);
                        // Each steered unit takes the next slot around the player; from the fourth
                        // unit on they all share slot 3.
                        num++;
                        num = Math.min(3, num);
                    }
                }
            }

            if (nearest != null) {
                // The cursor flashes only when the target changes, not every frame on the same
                // one.
                if (!nearest.equals(bossRef)) aimCursor.setActionQueued(1, 2);
                bossRef = nearest;
                aimCursor.setPosition(nearest.xPos, nearest.yPos - (nearest.frameHeight / 2));
            } else {
                bossRef = null;
            }
        }

        for (int i = enemyAttacks.size() - 1; i >= 0; i--) {
            Actor attack = (Actor) enemyAttacks.elementAt(i);
            switch (attack.id) {
                default:
                    break;

                case 0:
                    if (attack.actionState == 2) {
                        if (attack.animation.isFinished()) {
                            attack.hitFrame = -1;
                        }
                        break;
                    }
                    // An id 0 attack flies until its lifetime runs out or it hits, then plays
                    // its end animation and is removed when that finishes.
                    if (attack.hitFrame == 0 || attack.actionState == 1) {
                        attack.actionState = 2;
                        attack.setAction(1);
                        break;
                    }
                    attack.hitFrame--;
                    attack.xPos += attack.stepX;
                    attack.yPos += attack.stepY;
                    break;

                case 1:
                case 3:
                    attack.hitFrame--;
                    attack.xPos += attack.stepX;
                    attack.yPos += attack.stepY;
                    break;

            }
            // Removal runs before the hit test, so an attack dropped this frame cannot hit the
            // player.
            if (attack.hitFrame < 0) {
                attack.animation = null;
                enemyAttacks.removeElementAt(i);
                changed = true;
                continue;
            }
            // Only attacks still in flight (state 0) can hit, so each deals at most one hit.
            if (player.vulnerable && attack.actionState == 0 && attack.animation != null && collides(attack, player)) {
                attackPlayer(attack, player);
                spawnEffect(0, player, 1);
                attack.actionState = 1;
            }
        }

    }

    private void moveTowardsHero(Monster monster, byte isAlert) {
        if (monster.actionState == 4) {
            return;
        }
        if (monster.actionState == 5) {
            return;
        }
        if (player.paused || !monster.isInAttackRange(player)) {
            monster.aiTicks++;

            // Counts ticks spent out of range. Only after 30 of them does the monster start
            // walking horizontally toward the hero.
            boolean timedOut = (monster.aiTicks > 30);
            if (isAlert > 0 && timedOut) {
                if (monster.actionState != RouteSprite.STATE_WALK) {
                    monster.setState(RouteSprite.STATE_WALK);
                    monster.moveUnblocked = true;
                } else {
                    if (!monster.moveUnblocked) {
                        monster.aiTicks = 0;
                        monster.returnToIdle(false);
                        return;
                    }
                }

                int dx = monster.xPos - player.xPos;
                int w = monster.frameWidth;
                // With frameWidth 40, the threshold is 18. The monster stops when its x lies
                // within -18 to 18 of the hero's.
                int threshold = w / 2 - 2;
                int edge = -threshold;

                if (dx <= edge) {
                    monster.direction = Actor.DIRECTION_RIGHT;
                } else if (dx > threshold) {
                    monster.direction = Actor.DIRECTION_LEFT;
                } else {
                    monster.returnToIdle(false);
                }
            }
        } else {
            // In range, phase counts up to attackWait before the attack state starts.
            monster.phase++;
            if (monster.phase <= monster.attackWait) {
                return;
            }
            monster.setState(2);
            monster.phase = 0;
            monster.aiTicks = 0;
        }
    }

    private void trackProximity(Monster monster, byte isAlert) {
        if (monster.actionState == 4) {
            return;
        }
        if (monster.actionState == 5) {
            return;
        }
        if (!player.paused && monster.isInAttackRange(player)) {
            monster.phase++;
            if (monster.phase <= monster.attackWait) {
                return;
            }
            monster.setState(2);
            monster.phase = 0;
        }
    }

    private void updateEffects() {
        // When the active skill ends, the caster gets its movement back if it is still in state 3
        // and its category is not 1.
        if (activeSkill != null && !activeSkill.active) {
            if (activeSkill.player.category != 1 && activeSkill.player.actionState == 3) {
                activeSkill.player.returnToIdle(true);
            }
            activeSkill = null;
        }

        // Process traps
        int trapCount = traps.size();
        // The lists are walked from the end so that removeElementAt does not shift entries still
        // to be visited.
        for (int i = trapCount - 1; i >= 0; i--) {
            SkillProjectile proj = (SkillProjectile) traps.elementAt(i);
            if (proj == null) {
                traps.removeElementAt(i);
            } else {
                if (!proj.active) {
                    traps.removeElementAt(i);
                    if (proj == activeSkill) {
                        if (proj.player.category != 1) {
                            if (activeSkill.player.actionState == 3) {
                                activeSkill.player.returnToIdle(true);
                            }
                        }
                        activeSkill = null;
                    }
                } else {
                    // Collision check
                    if (proj.player != null) {
                        // Only projectiles whose owner has category 5 can hurt the player.
                        if (proj.player.category == 5) {
                            if (player.vulnerable && proj.collidesWith(player)) {
                                trapPlayer(proj, player);
                                spawnEffect(0, player, 1);
                            }
                        }
                    }
                }
                // update runs even for a projectile just removed this tick.
                proj.update();
            }
        }

        // Update effect animations
        if (hitEffects == null) {
            return;
        }

        int effectCount = hitEffects.size();
        for (int i = effectCount - 1; i >= 0; i--) {
            Animation anim = (Animation) hitEffects.elementAt(i);

            anim.update();
            if (anim.isFinished()) {
                hitEffects.removeElementAt(i);
            }
        }
    }

    public void spawnEffect(int frameIndex, RouteSprite target, int offsetDivisor) {
        if (hitEffects == null) {
            hitEffects = new Vector();
        }

        Animation anim = ResourceLoader.loadAnimation("/xgg.sprite", "xgg");
        anim.setFrame(frameIndex);

        // Position the effect attached to target
        anim.layer = (byte) offsetDivisor;
        int centerX = target.xPos;
        // The effect is raised by half the target's headHeight so that it sits on the body rather
        // than at the feet.
        int centerY = target.yPos - target.headHeight / 2;
        anim.setPosition(centerX, centerY);

        hitEffects.addElement(anim);
    }

    public void spawnDanwu(int frameIndex, int x, int y) {
        if (hitEffects == null) {
            hitEffects = new Vector();
        }

        Animation anim = ResourceLoader.loadAnimation("/danwu.sprite", "danwu");
        anim.setFrame(frameIndex);

        // Randomize the position slightly
        int offsetX = RandomUtil.random(-10, 10);
        int offsetY = RandomUtil.random(-5, 15);

        anim.setPosition(x + offsetX, y + offsetY);
        hitEffects.addElement(anim);
    }

    // --- Damage calculation ---
    private void attackPlayer(Actor attacker, Monster target) {
        int hitTypeFlag = 0;

        // Determine if Player vs Monster or Monster vs Player
        if (attacker.equals(player)) {
            hitTypeFlag = 1;
            tickCounters();
        } else if (!RandomUtil.deathEnabled) {
            return;
        }

        if (target.hidden) {
            return;
        }

        // Miss check
        int evasion = target.evasion;
        // Miss check in two rolls. target.evasion is the chance out of 1000 that the target gets an
        // evasion roll. attacker.hitChance is the chance out of 1000 that the attacker hits anyway.
        // With evasion 200 and hitChance 700, the miss rate is 0.2 × 0.3 = 6%.
        int rand = RandomUtil.nextInt(1000);
        if (rand < evasion) {
            if (RandomUtil.nextInt(1000) >= attacker.hitChance) {
                // Miss
                target.addFloatingText(0, false);
                return;
            }
        }

        // Cleared before damage is applied. The trap loop only hits a target while vulnerable is
        // true, so this stops the same contact from landing again on later ticks.
        target.vulnerable = false;
        int damage = RandomUtil.random(attacker.minDamage, attacker.maxDamage);

        if (hitTypeFlag != 0) {
            // Only the player's hits are scaled by armor. Armor 2 triples the rolled damage.
            damage *= (player.armor + 1);
        }

        // Damage is kept negative because changeHp takes a signed change. The target's
        // damageReduction is subtracted first: damage 12 against damageReduction 5 gives -7.
        // Damage 3 against damageReduction 5 would give +2, so it is forced to -1. Every landed hit
        // therefore costs at least 1 hp. Very large values wrap in the short cast.
        short finalDamage = (short) -(damage - target.damageReduction);
        if (finalDamage >= 0) {
            finalDamage = -1; // Min damage 1
        }

        boolean died = false;
        if (!target.invincible) {
            if (hitTypeFlag == 0) {
                hits++;
            }
            target.changeHp(finalDamage);
            target.addFloatingText(finalDamage, died);
        }

        // Animation / State logic
        if (hitTypeFlag != 0) {
            if (target.kind == 3) {
                // armorLevel is static and shared by every monster. It counts player hits on kind
                // 3, and the boss updates compare it against thresholds to start their special
                // phase.
                armorLevel++;
                if (target.actionState == RouteSprite.STATE_IDLE || target.actionState == RouteSprite.STATE_WALK) {
                    // XOR 1 swaps each direction with its opposite (0↔1, 2↔3), so the target turns
                    // to face its attacker.
                    target.direction = (byte) (attacker.direction ^ 1);
                    target.setState(4);
                }
            } else {
                if (target.kind != 4 && target.kind != 2) {
                    target.direction = (byte) (attacker.direction ^ 1);
                }
                target.cooldown = 1;
                target.animStep = 0;
                target.setState(4);
            }
        } else {
            // Hit by monster
            target.cooldown = 8;
            isTouchDown = true;
            // recoilTimer and isTouchDown are set on every monster hit, whichever branch follows.
            recoilTimer = 20;
            if (!target.paused && !isSfxOn) {
                // Knockback steps, largest first. The zeros hold the target still for the rest of
                // the sequence.
                target.moveOffsets = new byte[]{4, 3, 2, 0, 0, 0, 0};
                target.direction = (byte) target.getHitSide(attacker);
                target.setState(4);
            } else {
                target.cooldown = 10;
                if (target.hp <= 0) {
                    target.setState(4);
                }
            }
        }
    }

    public void trapPlayer(SkillProjectile proj, Monster target) {
        int hitTypeFlag = 0;

        if (target.equals(player)) {
            if (!RandomUtil.deathEnabled) {
                return;
            }
        }

        if (target.hidden) {
            return;
        }

        // A kind 3 target enters the hit state only from state 0 or 1, so a running special is not
        // cut short. Other kinds always enter it.
        if (target.kind == 3) {
            armorLevel++;
            if (target.actionState == RouteSprite.STATE_IDLE || target.actionState == RouteSprite.STATE_WALK) {
                target.setState(4);
            }
        } else {
            target.setState(4);
        }

        target.cooldown = 3;
        target.vulnerable = false;

        // Using projectile damage logic
        int damage = proj.computeDamage();
        short finalDamage = (short) -(damage - target.damageReduction);
        if (finalDamage >= 0) {
            finalDamage = -1;
        }

        target.changeHp(finalDamage);
        target.addFloatingText(finalDamage, false);
    }

    // --- Attack spawners ---
    public void startAttack(Monster monster, int attackId) {
        // Only ids 0 to 4 create an object. Any other id only sets changed.
        switch (attackId) {
            case 0:
            case 1:
            case 3: // Projectile types
            {
                Actor proj = new Actor(this);
                proj.hitFrame = 30;
                initProjectile(proj, monster, attackId, 0);

                int dx = player.xPos - proj.xPos;
                int dy = player.yPos - proj.yPos;

                // The projectile travels along the dominant axis at 5 per tick. For dx 30 and dy
                // -10 that gives stepX 5 and stepY 0.
                if (Math.abs(dx) > Math.abs(dy)) {
                    proj.stepX = (byte) (dx > 0 ? 5 : -5);
                    proj.stepY = 0;
                } else {
                    proj.stepX = 0;
                    proj.stepY = (byte) (dy > 0 ? 5 : -5);
                }
                enemyAttacks.addElement(proj);
                break;
            }
            case 2:
            case 4:
            {
                Actor trap = new Actor(this);
                // The id field carries the attack id on the spawned object.
                trap.id = (short) attackId;
                trap.setPosition(player.xPos, player.yPos);
                if (attackId == 2) {
                    trap.animation = ResourceLoader.loadAnimation(SkillProjectile.spritePaths[3] + ".sprite", SkillProjectile.spritePaths[3]);
                    trap.animation.setFrame(6);
                } else {
                    trap.animation = ResourceLoader.loadAnimation(SkillProjectile.spritePaths[0] + ".sprite", SkillProjectile.spritePaths[0]);
                    trap.animation.setFrame(28);
                }
                trap.frameWidth = 10;
                trap.frameHeight = 10;
                trap.setDepth(0);
                trap.maxDamage = monster.maxDamage;
                trap.maxY = monster.maxY;
                trap.hitChance = monster.hitChance;
                enemyAttacks.addElement(trap);
                break;
            }
        }

        changed = true;
    }

    private void initProjectile(Actor proj, Monster monster, int attackId, int frameIndex) {
        // Projectiles start 20 above the monster's feet. Traps are placed on the player's current
        // position.
        proj.setPosition(monster.xPos, monster.yPos - 20);
        proj.animation = ResourceLoader.loadAnimation(enemySkillKeys[0], enemySkillKeys[0]);
        proj.animation.setFrame(frameIndex);
        proj.direction = monster.direction;

        proj.id = (short) attackId;
        // Projectiles use depth 2000 and ground traps depth 0, so the two kinds sort apart.
        proj.setDepth(2000);
        proj.maxDamage = monster.maxDamage;
        proj.maxY = monster.maxY;
        proj.hitChance = monster.hitChance;
    }

    public void addTrap(SkillProjectile trap) {
        if (trap != null) {
            traps.addElement(trap);
            changed = true;
        }
    }

    public void updateMove(Monster monster, RouteSprite target, int type, int targetX, int targetY) {
        if (monster.actionState == 4) {
            // While in state 4, phase is raised to a random floor if below it. For type 2 the
            // floor lies between 10 and 15.
            if (monster.phase < type * 4 + 2) {
                monster.phase = (byte) RandomUtil.random(type * 4 + 2, type * 5 + 5);
            }
            return;
        }
        if (monster.actionState == 5) {
            return;
        }
        if (type == 0) {
            return; // Passive
        }

        if (target.paused && !monster.paused || monster.isFarFrom(target.xPos, target.yPos, monster.sightX, monster.sightY)) {
            tickCloseCombat(monster);
        } else {
            monster.phase++;
            if (checkInRange(monster)) {
                monster.setState(2);
                monster.phase = 0;
                monster.aiTicks = 0;
            } else if (monster.aiTicks > 20) {
                steerTowards(monster, targetX, targetY, 15 + monster.variant);
            }
            monster.aiTicks++;
        }
    }

    private void steerTowards(Monster monster, int tx, int ty, int delay) {
        // aiTicks over 100 means steering has run too long. The counter is reset and movement
        // stopped, so the caller starts counting again.
        if (monster.aiTicks > 100) {
            // Stuck recovery
            monster.aiTicks = 0;
            monster.returnToIdle(false);
            return;
        }

        // moveUnblocked is set when walking starts. If it is found false while still walking, the
        // move was stopped, so steering gives up for this tick and resets the counter.
        if (monster.actionState != RouteSprite.STATE_WALK) {
            monster.setState(RouteSprite.STATE_WALK);
            monster.moveUnblocked = true;
        } else {
            if (!monster.moveUnblocked) {
                monster.aiTicks = 0;
                monster.returnToIdle(false);
                return;
            }
        }

        boolean leftAlt = false;
        // Horizontal moves are allowed only when the vertical gap minus frameHeight exceeds the
        // horizontal gap minus frameWidth, or when the two overlap vertically. Otherwise only a
        // vertical heading can be chosen.
        if (Math.abs(monster.yPos - player.yPos) - monster.frameHeight > Math.abs(monster.xPos - player.xPos) - monster.frameWidth || Math.abs(monster.yPos - player.yPos) < monster.frameHeight) {
            leftAlt = true;
        }

        // Dead zone of frameWidth/2 - 2 on each side. With frameWidth 32, an x offset from -14 to
        // 14 counts as aligned, and the vertical tests are tried instead.
        if (leftAlt && monster.xPos - tx <= -monster.frameWidth / 2 + 2) {
            monster.direction = Actor.DIRECTION_RIGHT;
        } else if (leftAlt && monster.xPos - tx > monster.frameWidth / 2 - 2) {
            monster.direction = Actor.DIRECTION_LEFT;
        } else if (monster.yPos - ty <= -monster.frameHeight / 2 + 2) {
            monster.direction = Actor.DIRECTION_DOWN;
        } else if (monster.yPos - ty > monster.frameHeight / 2 - 2) {
            monster.direction = Actor.DIRECTION_UP;
        } else {
            monster.returnToIdle(false);
        }

        // A change of heading is not taken at once. The new heading is parked in lastDirection,
        // the old one is kept, aiTicks is set to delay and movement stops. On the next steer
        // call the recomputed heading matches lastDirection and is accepted. Callers steer only
        // once aiTicks passes 20, so delay 14 waits about 7 ticks before that call.
        if (delay != 0) {
            if (monster.direction != monster.lastDirection) {
                byte temp = monster.lastDirection;
                monster.lastDirection = monster.direction;
                monster.direction = temp;
                monster.aiTicks = (short) delay;
                monster.returnToIdle(false);
            }
        }
    }

    public void tickCloseCombat(Monster monster) {
        monster.aiTicks = 0;
        monster.animStep++;
        // phase is primed at attackWait, so checks that compare phase with attackWait are already
        // due when the target comes back into range.
        monster.phase = monster.attackWait;

        // A hitSize box (64 by default) centred on targetX/targetY. The monster counts as arrived
        // when within 32 units on each axis.
        if (RandomUtil.intersects(monster.xPos, monster.yPos, 1, 1, monster.targetX - hitSize / 2, monster.targetY - hitSize / 2, hitSize, hitSize)) {
            // After 20 idle steps there is a 50% chance to pick a random heading and a new wait of
            // 6 to 10 steps.
            if (monster.actionState != RouteSprite.STATE_WALK && monster.animStep >= 20) {
                if (RandomUtil.random(0, 100) > 50) {
                    return;
                }
                monster.animStep = 0;
                chargeWait = (byte) RandomUtil.random(6, 10);
                monster.setDirection(RandomUtil.random(0, 3));
            } else if (monster.animStep >= chargeWait || !monster.moveUnblocked) {
                monster.returnToIdle(false);
            }
        } else if (monster.animStep >= 10) {
            monster.startChase(RouteSprite.STATE_WALK, monster.targetX, monster.targetY, null);
        }
    }

    public void tickRanged(Monster monster, int type) {
        if (monster.actionState == 4) {
            return;
        }
        if (monster.actionState == 2) {
            return;
        }
        if (monster.actionState == 5) {
            return;
        }

        if (isClear(monster) && type < 2) {
            return;
        }

        if (player.paused && !monster.paused || monster.isFarFrom(player.xPos, player.yPos, monster.sightX, monster.sightY)) {
            monster.locked = false;
            tickCloseCombat(monster);
        } else if (monster.isInAttackRange(player)) {
            monster.phase++;
            monster.aiTicks = 0;

            if (monster.phase >= monster.attackWait) {
                if (!monster.isFarFrom(player.xPos, player.yPos, 50, 50)) {
                    // Retreat chance when closer than 50 is 30% per type level. Type 1 gives 30%,
                    // type 2 gives 60%, and type 4 or more always retreats.
                    if (RandomUtil.nextInt(100) < 30 * type) {
                        monster.phase = 0;
                        monster.setDirection(monster.direction ^ 1);
                        return;
                    }
                }
                monster.phase = 0;
                // Types above 1 lock on when they attack.
                if (type > 1) {
                    monster.locked = true;
                }
                monster.setState(2);
            } else {
                monster.returnToIdle(false);
            }
        } else {
            monster.aiTicks++;
            if (monster.aiTicks > 10) {
                steerTowards(monster, player.xPos, player.yPos, 5);
            }
        }
    }

    public void dispatchState(Monster monster, int stateId) {
        if (!bossRunEnabled) return;

        switch (stateId) {
            case 1:
                updateSummon(monster);
                break;
            case 2:
                updateCharge(monster);
                break;
            case 3:
                updateBones(monster);
                break;
            case 4:
                updateVolley(monster);
                break;
            case 5:
                tickMonster(monster);
                break;
        }
    }

    /**
     * Clears the shared static boss counters and cached effects. Without this, values from one
     * fight carry into the next.
     */
    private static void resetState() {
        bossAiLevel = 0;
        bossRunEnabled = true;
        armorLevel = 0;
        comboCount = 0;
        monsterTypes = null;
        aura = null;
    }

    private void updateSummon(Monster monster) {
        if (monster.actionState != RouteSprite.STATE_IDLE && monster.actionState != RouteSprite.STATE_WALK) {
            if (monster.actionState == 3) {
                if (monsterTypes == null) {
                    monsterTypes = new Animation[5];
                    mapData = new byte[5];
                    for (int i = 0; i < monsterTypes.length; i++) {
                        monsterTypes[i] = ResourceLoader.loadAnimation("gjtx0", "gjtx0");

                        mapData[i] = (byte)RandomUtil.nextInt(3);
                        monsterTypes[i].setFrame(4);
                    }
                }

                // Place the five effects on a circle around the monster
                for (int i = 0; i < 5; i++) {
                    // mapData holds a random start delay of 0 to 2 ticks per effect. It counts
                    // down before that effect begins to animate.
                    if (mapData[i] <= 0) {
                        int angle = 72;
                        // Five effects spaced 72 degrees apart. For i = 1 the argument is
                        // 72·1·1000/360 = 200. The result is multiplied by 50 and divided by 1000,
                        // so a trig value of 1000 puts the effect 50 units from the monster.
                        int offsetX = (RandomUtil.sin(angle * i * 1000 / 360) * 50) / 1000;
                        int offsetY = (RandomUtil.cos(angle * i * 1000 / 360) * 50) / 1000;
                        monsterTypes[i].update();
                        monsterTypes[i].paint(monster.xPos + offsetX - camera.viewX, monster.yPos + offsetY - camera.viewY, monster.yPos + 1);
                    } else {
                        mapData[i]--;
                    }
                }

                monster.setAction(16);
                if (monster.xPos - player.xPos <= -50) {
                    moveObject(monster, 3, 0, false);
                } else if (monster.xPos - player.xPos > 50) {
                    moveObject(monster, -3, 0, false);
                } else if (monster.yPos - player.yPos <= -50) {
                    moveObject(monster, 0, 3, false);
                } else if (monster.yPos - player.yPos > 50) {
                    moveObject(monster, 0, -3, false);
                }

                monster.phase++;
                if (monster.phase > 50) {
                    monster.phase = 0;
                    monster.waitCounter = 0;
                    monster.returnToIdle(true);
                    // Dropping the effects makes the next state-3 entry reload them with fresh
                    // delays.
                    monsterTypes = null;
                }
            } else if (monster.actionState != 2 && monster.actionState == 5) {
                autoMove = true;
            }
        } else {
            if (monster.hp <= 0) {
                retreatMonster(monster);
                return;
            }
            if (!monster.isFarFrom(player.xPos, player.yPos, monster.rangeX, monster.rangeY) || monster.locked) {
                if (monster.phase < alphaLevel) {
                    monster.phase++;
                    return;
                }
                // The counters are static, so combos and armor hits from any monster add up toward
                // this special. Both are cleared when it starts.
                if (comboCount > 5 || armorLevel > 10) {
                    monster.phase = 0;
                    monster.aiTicks = 0;
                    monster.cooldown = 50;
                    monster.setState(3);
                    comboCount = 0;
                    armorLevel = 0;
                    return;
                }
                boolean shouldAttack = true;
                boolean perpendicular = true;
                int dx = monster.xPos - player.xPos;
                int dy = monster.yPos - player.yPos;
                int newDirection;
                if (Math.abs(dx) >= Math.abs(dy)) {
                    if (dx > 0) {
                        newDirection = 2;
                    } else {
                        newDirection = 3;
                    }
                } else {
                    if (dy > 0) {
                        newDirection = 0;
                    } else {
                        newDirection = 1;
                    }
                }
                // When within 50 units, there is a 10% chance to turn away instead of attacking.
                // phase 20 is already past the default alphaLevel of 15, so the choice is made
                // again on the next tick.
                if (!monster.isFarFrom(player.xPos, player.yPos, 50, 50)) {
                    if (RandomUtil.nextInt(100) < 10) {
                        shouldAttack = false;
                        monster.phase = 20;
                        monster.setDirection(newDirection ^ 1);
                    }
                }
                if (shouldAttack) {
                    monster.phase = 0;
                    monster.aiTicks = 0;
                    monster.direction = (byte) newDirection;
                    monster.cooldown = 5;
                    monster.waitCounter = 0;
                    monster.setState(2);
                    monster.locked = false;
                    comboCount++;
                }
            } else {
                if (monster.aiTicks > 10) {
                    steerTowards(monster, player.xPos, player.yPos, 8);
                    // A false moveUnblocked means steering stopped the monster. Locking it makes
                    // the next tick take the attack branch regardless of distance.
                    if (!monster.moveUnblocked) {
                        monster.locked = true;
                    }
                } else {
                    monster.aiTicks++;
                }
            }
        }
    }

    private void updateCharge(Monster monster) {
        int roll;
        if (monster.actionState != RouteSprite.STATE_IDLE && monster.actionState != RouteSprite.STATE_WALK) {
            if (monster.actionState == 3) {
                monster.setAction(16);
                monster.animStep++;
                if (monster.animStep > 20) {
                    monster.returnToIdle(true);
                }
            } else if (monster.actionState != 2 && monster.actionState == 5) {
                autoMove = true;
            }
        } else {
            if (monster.hp <= 0) {
                retreatMonster(monster);
                return;
            }

            monster.phase++;
            // The special needs both phase ≥ alphaLevel and enough combo or armor hits.
            if (monster.phase >= alphaLevel && (comboCount > 3 || armorLevel > 5)) {
                monster.phase = 0;
                monster.aiTicks = 0;
                monster.animStep = 0;
                startAttack(monster, 60);
                monster.setState(3);
                comboCount = 0;
                armorLevel = 0;
                return;
            }

            if (checkInRange(monster)) {
                monster.setState(2);
                monster.phase = 0;
                monster.aiTicks = 0;
                comboCount++;
                roll = RandomUtil.nextInt(10);
                // 70% of attacks get cooldown attackWait + 1.
                if (roll < 7) {
                    monster.cooldown = monster.attackWait + 1;
                }
            } else if (monster.aiTicks > 20) {
                steerTowards(monster, player.xPos, player.yPos, 14);
            }

            monster.aiTicks++;
        }
    }

    private void updateBones(Monster monster) {
        if (monster.actionState != RouteSprite.STATE_IDLE && monster.actionState != RouteSprite.STATE_WALK) {
            if (monster.actionState == 3) {
                // waitCounter 0 hides the monster while chainSprite plays once. waitCounter 1
                // waits for all spawned objects to clear before showing it again.
                if (monster.waitCounter == 0) {
                    monster.visible = false;
                    if (chainSprite == null) {
                        chainSprite = ResourceLoader.loadAnimation("npcxs", "npcxs");
                        chainSprite.setFrame(2);
                    }
                    chainSprite.update();
                    chainSprite.paint(monster.xPos - GameScene.camera.getViewX(), monster.yPos - GameScene.camera.getViewY());
                    if (chainSprite.isFinished()) {
                        chainSprite = null;
                        monster.waitCounter = 1;
                        startAttack(monster, 70);
                    }
                } else if (monster.waitCounter == 1 && enemyAttacks.size() == 0) {
                    monster.visible = true;
                    monster.returnToIdle(true);
                }
            } else if (monster.actionState == 2) {
                // The two effects are created once per attack, after frame 3. Entry 1 has a
                // one-tick delay, so they fire in sequence 45 units apart along the facing.
                if (monster.animation.getFrame() > 3 && monsterTypes == null) {
                    monsterTypes = new Animation[2];
                    mapData = new byte[2];

                    for (int i = 0; i < monsterTypes.length; i++) {
                        monsterTypes[i] = ResourceLoader.loadAnimation("gjtx0", "gjtx0");
                        mapData[i] = (byte)i;
                        monsterTypes[i].setFrame(4);
                        switch (monster.direction) {
                            case 0:
                                monsterTypes[i].setPosition(monster.xPos + 45 * i, monster.yPos - 70 + RandomUtil.random(-20, 20));
                                break;
                            case 1:
                                monsterTypes[i].setPosition(monster.xPos - 40 + 45 * i, monster.yPos + 50 + RandomUtil.random(-20, 20));
                                break;
                            case 2:
                                monsterTypes[i].setPosition(monster.xPos - 60 - 45 * i, monster.yPos + RandomUtil.random(-25, 25));
                                break;
                            case 3:
                                monsterTypes[i].setPosition(monster.xPos + 60 + 45 * i, monster.yPos + RandomUtil.random(-25, 25));
                                break;
                            default:
                                break;
                        }
                    }
                }
            } else if (monster.actionState == 5) {
                autoMove = true;
            }
        } else {
            if (monster.hp <= 0) {
                retreatMonster(monster);
                return;
            }

            monster.phase++;
            if (monster.phase >= alphaLevel && (comboCount > 3 || armorLevel > 5)) {
                monster.phase = 0;
                monster.aiTicks = 0;
                monster.setState(3);
                comboCount = 0;
                armorLevel = 0;
                monster.waitCounter = 0;
                return;
            }

            if (checkInRange(monster)) {
                monster.setState(2);
                monster.phase = 0;
                monster.aiTicks = 0;
                comboCount++;
                // Clearing here lets the next attack build fresh effects.
                monsterTypes = null;
            } else if (monster.aiTicks > 20) {
                steerTowards(monster, player.xPos, player.yPos, 14);
            }

            monster.aiTicks++;
        }
        if (monsterTypes != null) {
            for (int i = 0; i < 2; i++) {
                if (monsterTypes[i] != null) {
                    if (mapData[i] > 0) {
                        mapData[i]--;
                    } else {
                        monsterTypes[i].update();
                        monsterTypes[i].paint(monsterTypes[i].getX() - GameScene.camera.viewX, monsterTypes[i].getY() - GameScene.camera.viewY);
                        if (monsterTypes[i].isFinished()) {
                            monsterTypes[i] = null;
                        }
                    }
                }
            }

        }
    }

    private void updateVolley(Monster monster) {
        if (monster.actionState != RouteSprite.STATE_IDLE && monster.actionState != RouteSprite.STATE_WALK) {
            if (monster.actionState == 3) {
                monster.setAction(16);

                // The monster drifts 3 units per tick toward the player until within 50 on each
                // axis, checking x before y.
                if (monster.xPos - player.xPos <= -50) {
                    moveObject(monster, 3, 0, false);
                } else if (monster.xPos - player.xPos > 50) {
                    moveObject(monster, -3, 0, false);
                } else if (monster.yPos - player.yPos <= -50) {
                    moveObject(monster, 0, 3, false);
                } else if (monster.yPos - player.yPos > 50) {
                    moveObject(monster, 0, -3, false);
                }

                // Fires on phase 0, 3, …, 48, which gives 17 volleys before the phase ends at 51.
                if (monster.phase % 3 == 0) {
                    startAttack(monster, 80 + RandomUtil.nextInt(4));
                    startAttack(monster, 84 + RandomUtil.nextInt(4));
                    setShake(1, 4, 2);
                }

                monster.phase++;
                if (monster.phase > 50) {
                    monster.phase = 0;
                    monster.returnToIdle(true);
                }
            } else if (monster.actionState != 2 && monster.actionState == 5) {
                autoMove = true;
            }
        } else {
            if (monster.hp <= 0) {
                retreatMonster(monster);
                return;
            }

            monster.phase++;
            // The special starts only within 200 units, after alphaLevel ticks, and once
            // comboCount or armorLevel exceeds 4.
            if (monster.isFarFrom(player.xPos, player.yPos, 200, 200) || monster.phase < alphaLevel || comboCount <= 4 && armorLevel <= 4) {
                if (checkInRange(monster)) {
                    monster.setState(2);
                    monster.phase = 0;
                    monster.aiTicks = 0;
                    comboCount++;
                } else if (monster.aiTicks > 20) {
                    steerTowards(monster, player.xPos, player.yPos, 14);
                }

                monster.aiTicks++;
            } else {
                monster.setState(3);
                monster.phase = 0;
                monster.aiTicks = 0;
                comboCount = 0;
                armorLevel = 0;
            }
        }
    }

	/**
	 * A monster in action state 0 or 1 chases and attacks the player. When it is out of hp, it
	 * retreats to action state 5, which only keeps autoMove on.
	 */
	private void tickMonster(Monster monster) {
        switch (monster.actionState) {
            case 0:
            case 1:
                if (monster.hp <= 0) {
                    retreatMonster(monster);
                    return;
                }
                ++monster.phase;
                if (monster.isFarFrom(player.xPos, player.yPos, 200, 200)) {
                    // The double attack fires only when the player is beyond 200 px in both axes,
                    // enough phase ticks have passed, and there is a combo above 1 or armorLevel
                    // above 4. All counters restart afterwards.
                    if (monster.phase >= alphaLevel && (comboCount > 1 || armorLevel > 4)) {
                        monster.setAction(3);
                        startAttack(monster, 90);
                        startAttack(monster, 91);
                        monster.phase = 0;
                        monster.aiTicks = 0;
                        comboCount = 0;
                        armorLevel = 0;
                        return;
                    }
                }
                if (checkInRange(monster)) {
                    monster.setAction(2);
                    monster.phase = 0;
                    monster.aiTicks = 0;
                    ++comboCount;
                }else if (monster.aiTicks > 20) {
                    steerTowards(monster, player.xPos, player.yPos, 14);
                }

                ++monster.aiTicks;
                break;
            case 3:
                monster.setStepSize(16, 16);
                // Action state 3 stays hidden until enemyAttacks is empty.
                if (enemyAttacks.size() == 0) {
                    monster.visible = true;
                    monster.returnToIdle(true);
                    break;
                }
                break;
            case 2:
                break;
            case 5:
                autoMove = true;
                break;
        }
    }

	private void retreatMonster(Monster monster) {
        monster.actionState = 5;
        hitEffects = null;
        enemyAttacks.removeAllElements();
        autoMove = false;
        player.returnToIdle(true);
    }

	/**
	 * The player counts as in reach along one axis while lined up on the other. Centres are taken
	 * as yPos minus half the frame height. Direction is turned towards the player even when the
	 * phase is too low to attack. A player directly level horizontally counts as to the right
	 * (direction 3).
	 */
	private boolean checkInRange(Monster monster) {
        if (Math.abs(player.xPos - monster.xPos) < monster.rangeX && Math.abs(player.yPos - player.frameHeight / 2 - (monster.yPos - monster.frameHeight / 2)) < monster.frameHeight / 2 + 2) {
            if (monster.xPos - player.xPos <= 0) {
                monster.direction = Actor.DIRECTION_RIGHT;
            }else if (monster.xPos - player.xPos > 0) {
                monster.direction = Actor.DIRECTION_LEFT;
            }
            if (monster.phase >= monster.attackWait) {
                return true;
            }
        } else if (Math.abs(player.yPos - player.frameHeight / 2 - (monster.yPos - monster.frameHeight / 2)) < monster.rangeY && Math.abs(player.xPos - monster.xPos) < monster.frameWidth / 2 + 2) {
            if (monster.yPos - player.yPos <= 0) {
                monster.direction = Actor.DIRECTION_DOWN;
            }else if (monster.yPos - player.yPos > 0) {
                monster.direction = Actor.DIRECTION_UP;
            }
            if (monster.phase >= monster.attackWait) {
                return true;
            }
        }
        return false;
    }

	/**
	 * Drives the loading screen. loadMode 1 builds a fresh scene and 2 restores a save. Work
	 * happens only while the midlet is not paused, but the screen is drawn every frame.
	 */
	public void updateIntro(Graphics g) {
        if (!BeginMidlet.paused) {
            switch (loadMode) {
                case 1:
                    runSceneStep();
                    ++loadStep;
                    break;
                case 2:
                    restoreGame();
                    ++loadStep;
                    break;
            }
        }
        if (loadStep == 1) {
            // The tip changes only while loadStep is 1. The modulo wraps it back to the first tip.
            tipIndex = (byte) ((tipIndex + 1) % tipTexts.length);
        } else if (loadStep >= 11) {
            // loadStep is pinned at 11, so the work steps are never re-entered. Pools and caches
            // are dropped only once isTipShown is set.
            loadStep = 11;
            if (isTipShown) {
                ResourceLoader.clearSprites();
                ResourceLoader.clearImages();
                Item.clearDbCache();
                Monster.enemyDb = null;
                if (activeScript != null) {
                    activeScript.setRunning(true);
                    activeScript = null;
                }
                entityState = 1;
            }
        }
        drawLoadScreen(loadStep);
    }

	public static void drawLoadScreen(int progress) {
		// 绘制提示文字
		RandomUtil.drawWrapped(tipTexts[tipIndex], 20, 162, MainCanvas.screenWidth - 40, 20, 0xffffff);
		// 绘制背景框
		int posX = (MainCanvas.screenWidth - 240) >> 1;
		int posY = 34;
		ResourceLoader.drawSimple(22, posX, posY, 0);
		// 帧绘制
		final int[][] frames = new int[][] { { posX + 47, posY + 29 },
				{ posX + 202, posY + 83 } };
		final int speed = 6;
		// The cap of 11 keeps frameCounter / speed at 0 or 1, the two rows of frames. For example,
		// 11 / 6 = 1.
		frameCounter = Math.min(11, frameCounter + 1);
		ResourceLoader.fillBox((byte) 1, 0, frames[frameCounter / speed][1],
				MainCanvas.screenWidth, 1, true, 0, 0xffffff, 2000);
		ResourceLoader.fillBox((byte) 1, frames[frameCounter / speed][0], posY, 1,
				109, true, 0, 0xffffff, 2000);
		// The marker alternates every two frames between a filled grey box and an outline. Once
		// frameCounter stops at 11 (11 % 4 = 3), it stays an outline.
		if (frameCounter % 4 < 2) {
			ResourceLoader.fillBox((byte) 1, frames[frameCounter / speed][0] - 10,
					frames[frameCounter / speed][1] - 10, 19, 19, true, 0, 7829367,
					2000);
		} else {
			ResourceLoader.fillBox((byte) 1, frames[frameCounter / speed][0] - 10,
					frames[frameCounter / speed][1] - 10, 19, 19, false, 0, 0xffffff,
					2000);
		}

		if (loadingSprite == null) {
			loadingSprite = ResourceLoader.loadAnimation("jindut", "jindut");
		}
		loadingSprite.setFrame(frameCounter / speed);
		if (!loadingSprite.isStarted())
			loadingSprite.start();
		loadingSprite.paint(MainCanvas.screenWidth / 2, 124, 2000);
		// 进度条显示
		int segmentX = MainCanvas.screenWidth;
		int segment = 0;
		// Segments are placed from the right edge leftwards in 16 px steps. segment counts 1..10
		// and then stays at 10, so from the tenth segment on, every segment lights together once
		// progress reaches 10.
		while (segmentX > 0) {
			segment = Math.min(10, segment + 1);
			if (progress >= segment)
				ResourceLoader.drawSimple(24, segmentX, 150, 24);
			else
				ResourceLoader.drawSimple(23, segmentX - 2, 152, 24);
			segmentX -= 16;
		}
	}

	/**
	 * Restores a saved game across successive loadStep values, one slice per frame. Every read
	 * must stay in the same order and type as the writer, because the stream has no field markers
	 * and one missing read shifts every later value. Steps with no case read nothing, but
	 * updateIntro still advances loadStep past them.
	 */
	private void restoreGame() {
		try {
			switch (loadStep) {
			case 1:
				activeScript = null;
				ResourceLoader.clear();
				RandomUtil.reset();
				if (!eventActive) {
					NoteScreen.reset();
				}
				resetSceneData();
				resetGame();
				MainCanvas.stopMusic(false);
				if (camera != null) {
					camera.release();
					TileMap.renderer = null;
					camera = null;
				}
				setShake(0, 2, 0);
				tremorsLeft = 0;
				/************ rms数据 *************/
				isRunning = saveStore.readBoolean();
				saveName = saveStore.readString();
				// Each of the two rows is stored as a byte count followed by that many (action,
				// id) short pairs. Both tables are rebuilt to the same length, so the same index
				// lines them up.
				for (int i = 0; i < enemyActions.length; i++) {
					enemyActions[i] = new short[saveStore.readByte()];
					enemyIdTable[i] = new short[enemyActions[i].length];

					for (int j = 0; j < enemyActions[i].length; j++) {
						enemyActions[i][j] = saveStore.readShort();
						enemyIdTable[i][j] = saveStore.readShort();
					}
				}

				setVillageName(saveStore.readString());
				break;
			case 3:
				camera = new TileMap();
				camera.setLoader(this);
				camera.loadMap(saveName);
				camera.parseSection(0);
				camera.parseSection(1);
				break;
			case 4:
				camera.parseSection(2);
				break;
			case 5:
				camera.parseSection(3);
				camera.parseSection(4);
				camera.setViewSize(MainCanvas.screenWidth, MainCanvas.screenHeight);
				cameraMinX = saveStore.readShort();
				cameraMinY = saveStore.readShort();
				cameraMaxX = saveStore.readShort();
				cameraMaxY = saveStore.readShort();
				break;
			case 7:
				if (player == null) {
					addNewNpc();
				}
				player.setPosition(saveStore.readShort(), saveStore.readShort());
				player.direction = saveStore.readByte();
				player.paused = saveStore.readBoolean();
				player.setStepSize(4, 4);
				if (!eventActive) {
					loadPlayer(saveStore);
				} else {
					player.hp = saveStore.readShort();
				}
				player.returnToIdle(true);
				loadLabelData(saveStore);
				break;
			case 9:
				loadAll(saveStore);
				break;
			case 10:
				autoMove = true;
				setState(1);
				centerCameraOn(player);
				flyKeyHeld = saveStore.readBoolean();
				canAttackEnemy = saveStore.readBoolean();
				canAttack = saveStore.readBoolean();
				NoteScreen.canSave = saveStore.readBoolean();
				rebuildDrawList(canAttackEnemy);
				// While eventActive is set, key slots, the tutorial flags and the tail block below
				// are not in the stream and are not read. The reader is also left open in that
				// case.
				if (!eventActive) {
					for (int i = 0; i < quickKeyTypes.length; i++) {
						quickKeyTypes[i] = saveStore.readByte();
						quickKeyIndexes[i] = saveStore.readByte();
					}
					hasTutorial = saveStore.readBoolean();
					isLoading = saveStore.readBoolean();
					isSaving = saveStore.readBoolean();
					isBattle = saveStore.readBoolean();
					saveStore.readBoolean();
					readState(saveStore);
				}
				for (int i = 0; i < quickKeyTypes.length; i++) {
					quickKeyItems[i] = null;
					switch (quickKeyTypes[i]) {
					case 1:
						quickKeyItems[i] = Item.inventory[2][quickKeyIndexes[i]];
						break;
					}
				}
				setAutoMove(player.paused, false);
				GameInfo.version = saveStore.readString();
				combatEnabled = saveStore.readBoolean();
				autoSave = saveStore.readBoolean();
				continuanceActive = saveStore.readBoolean();
				if(continuanceActive){
					continuances = new Vector();
					byte size = saveStore.readByte();
					for(int i=0;i<size;i++){
						short[] c = new short[]{saveStore.readShort(),saveStore.readShort(),saveStore.readShort(),
								saveStore.readShort()
						};
						continuances.addElement(c);
					}
				}
				// The tile-set offset is read after the map exists, so shiftTileSets can apply it.
				// Each dirty sprite's image is unloaded at its old id, its id is moved by the same
				// offset, and the new id is loaded. The offset must not be applied twice to the
				// same sprite.
				toneOffset = saveStore.readByte();
				camera.shiftTileSets(toneOffset);
				int size = dirtyObjects.size();
				for (int i = 0; i < size; i++) {
					Actor sprite = (Actor) dirtyObjects.elementAt(i);
					ResourceLoader.releaseImage(sprite.animation.imageId);
					sprite.animation.imageId += toneOffset;
					ResourceLoader.loadImage(sprite.animation.imageId);
				}
				MainCanvas.playMusic(saveStore.readString(), -1);
				if (saveStore.readBoolean()) {
					setCountdown(countdownLength);
				} else {
					setCountdown(0);
				}
				if (saveStore.readShort() > 0) {
					startTremorCycle(shakeTotal, tremorCount, tremorInterval);
				}
				kills = saveStore.readShort();
				lootIndex = saveStore.readShort();
				fightScreenId = saveStore.readString();
				commandCount = saveStore.readByte();
				lastSlot = saveStore.readShort();
				enemyCount = saveStore.readShort();
				activeFlags = saveStore.readShort();
				if (!eventActive) {
					eventActive = saveStore.readBoolean();
					canKeyNum1 = saveStore.readBoolean();
					paused = saveStore.readBoolean();
					tempCanKill = saveStore.readBoolean();
					canGlide = saveStore.readBoolean();
					isDemo = saveStore.readBoolean();
					drawSun = saveStore.readBoolean();
					frameCount = saveStore.readInt();
					lastSaveTime = System.currentTimeMillis();
					saveStore.close();
				}

				for (int i = 74; i <= 105; i++) {
					ResourceLoader.loadImage(i);
				}
				ResourceLoader.loadImage(106);
				ResourceLoader.loadImage(ResourceLoader.currentSetId());
				break;
			case 11:
				isTipShown = true;
				break;
			}
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
	}

	private void runSceneStep() {
		switch (loadStep) {
		case 1:
			ResourceLoader.clear();
			resetSceneData();
			isTipShown = false;
			// The stored "event" record is deleted unless an event load was requested, so a fresh
			// scene does not inherit it.
			if (!eventPending) {
				eventActive = false;
				RecordStore.removeStore("event");
			}
			player.visible = true;
			autoMove = false;
			gameState = 0;
			eventPending = false;
			resetGame();
			MainCanvas.stopMusic(false);
			if (camera != null) {
				camera.release();
				TileMap.renderer = null;
				camera = null;
			}
			System.gc();
			break;
		case 2:
			setAutoMove(false, false);
			// Zero offset, so step 10 leaves tile sets and sprite image ids unshifted on a fresh
			// scene.
			toneOffset = 0;
			setShake(0, 2, 0);
			tremorsLeft = 0;
			countdownActive = false;
			autoCombat = canAttackEnemy = canAttack = NoteScreen.canSave = true;
			break;
		case 3:
			// 初始化创建地图对象
			camera = new TileMap();
			camera.setLoader(this);
			camera.loadMap(saveName);
			camera.parseSection(0);
			break;
		case 4:
			camera.parseSection(1);
			camera.parseSection(2);
			break;
		case 5:
			camera.parseSection(3);
			camera.parseSection(4);
			camera.setViewSize(MainCanvas.screenWidth, MainCanvas.screenHeight);
			combatEnabled = true;
			// On a fresh scene the bounds span the whole map. On a restore they come from the save
			// instead.
			cameraMinX = cameraMinY = 0;
			cameraMaxX = camera.widthPx;
			cameraMaxY = camera.heightPx;
			if (activeScript != null) {
				activeScript.setRunning(true);
				activeScript = null;
			}
			break;
		case 9:
			MainCanvas.playMusic(MainCanvas.musicPath, -1);
			break;
		case 10:
			if (camera != null) {
				camera.shiftTileSets(toneOffset);
			}

			int size = dirtyObjects.size();
			for (int i = 0; i < size; i++) {
				Actor sprite = (Actor) dirtyObjects.elementAt(i);
				ResourceLoader.releaseImage(sprite.animation.imageId);
				sprite.animation.imageId += toneOffset;
				ResourceLoader.loadImage(sprite.animation.imageId);
			}
			for (int i = 74; i <= 105; i++) {
				ResourceLoader.loadImage(i);
			}
			ResourceLoader.loadImage(106);
			ResourceLoader.loadImage(ResourceLoader.currentSetId());

			break;
		}
	}

	/**
	 * Clears per-map state so nothing from the previous map carries into the next load.
	 */
	private void resetSceneData() {
		drawSun = false;
		isMapOpen = isTouchDown = drawStar = hintActive = canGlide = false;
		setFlash(false, 0, false);
		circularMapDrawn = false;
		resetFade();
		releaseCapture();
		clearCaches();
		particlePositions = null;
		particleSpeeds = null;
		particleDistances = null;
	}

	public static void addItem(Item item) {
		item.initDrop();
		effectList.addElement(item);
		changed = true;
	}

	public void removeEffect(Item item) {
		item.clearDrop();
		effectList.removeElement(item);
		changed = true;
	}

	/**
	 * Any other slot holding the same type and index is cleared first, so an item sits in one slot
	 * at most. Only type 1 keeps an item reference.
	 */
	public static void setQuickKey(int slot, int type, int index) {
		for (int i = 0; i < quickKeyTypes.length; i++) {
			if (quickKeyTypes[i] == type && quickKeyIndexes[i] == index) {
				clearQuickKey(i);
				break;
			}
		}
		quickKeyTypes[slot] = (byte) type;
		quickKeyIndexes[slot] = (byte) index;
		switch (quickKeyTypes[slot]) {
		case 1:
			quickKeyItems[slot] = Item.inventory[2][index];
			break;
		}
	}

	public static void clearQuickKey(int slot) {
		quickKeyTypes[slot] = 0;
		quickKeyItems[slot] = null;
	}

	private static void drawKeySlot(int slot, int x, int y) {
		switch (quickKeyTypes[slot]) {
		case 1:
			if (quickKeyItems[slot] != null) {
				// The cooldown advances only when the slot is drawn and is capped at 100.
				// useKeySlot needs it to exceed useInterval.
				quickKeyItems[slot].cooldown = (short) Math
						.min(quickKeyItems[slot].cooldown + 1, 100);
				ResourceLoader.drawSimple(9, x, y, 0);
				RandomUtil.showFloatText(8, "" + quickKeyItems[slot].count,
						x + 16 - 1, y + 9, 5, 7, 0x7d0);
			}
			break;
		}
	}

	public void useKeySlot(int slot) {
		switch (quickKeyTypes[slot]) {
		case 1:
			if (quickKeyItems[slot] != null
					&& quickKeyItems[slot].cooldown > quickKeyItems[slot].useInterval) {
				quickKeyItems[slot].cooldown = 0;
				activeSkill = new SkillProjectile(this, player);
				activeSkill.startBomb(quickKeyItems[slot]);
				player.setAction(3);
				addTrap(activeSkill);
				for (int i = 0; i < Item.inventory[2].length; i++) {
					if (Item.inventory[2][i] != null
							&& Item.inventory[2][i] == quickKeyItems[slot]) {
						Item.consume(2, i, 1);
						// The slot is emptied when the last item is consumed, so it never points
						// at a used-up stack.
						if (quickKeyItems[slot].count <= 0) {
							clearQuickKey(slot);
						}
						break;
					}
				}
			}
			break;
		case 2:
			if (!canAttack)
				break;
		default:
			break;
		}
	}

	public static void captureScene() {
		// drawNoMap is cleared before painting and set only after the image is filled. This way,
		// paintScene's frozen-image branch only ever sees a finished capture.
		drawNoMap = false;
		MainCanvas.clearTint();
		ResourceLoader.clear();
		backgroundImage = null;
		// The image is view-sized and filled red first, so any area the scene does not cover shows
		// red.
		backgroundImage = Image.createImage(camera.getViewWidth(), camera
				.getViewHeight());
		Graphics g = backgroundImage.getGraphics();
		g.setColor(0xff0000);
		g.fillRect(0, 0, camera.getViewWidth(), camera.getViewHeight());
		MainCanvas.mapScene.draw(g);
		ResourceLoader.drawQueue(g);
		drawNoMap = true;
		circularMapDrawn = false;
	}

	public static void releaseCapture() {
		isBossFight = false;
		MainCanvas.clearTint();
		backgroundImage = null;
		drawNoMap = false;
		if (dimScript != null) {
			dimScript.setRunning(true);
			dimScript = null;
		}
	}

	public void paintScene(Graphics g) {
		if (circularMapDrawn) {
			// Two copies of the captured image sit one map width apart and scroll by circularMapY
			// each frame. With a width of 480 and a speed of 4, x climbs from -480 to 0 and then
			// jumps back to -480, so the seam is always covered.
			for (int j = 0; j < 2; j++) {
				g.drawImage(backgroundImage, circularMapX + camera.widthPx
						* j, 0, 0);
			}
			circularMapX += circularMapY;
			if (circularMapY > 0) {
				if (circularMapX >= 0) {
					circularMapX = (short) -camera.widthPx;
				}
			}
			else if (circularMapX <= -camera.widthPx) {
				circularMapX = 0;
			}
			if (drawList != null) {
				int drawList_size = drawList.length;
				for (int i = 0; i < drawList_size; i++)
					if (drawList[i] != null)
						if (drawList[i].visible && drawList[i].category != 6)
							drawList[i].paint(
									drawList[i].xPos - camera.getViewX(),
									drawList[i].yPos - camera.getViewY());
			}
		} else {
			// While a capture is shown, the method returns here and skips widgets, HUD and
			// messages. When the fade reports it is finished (false), the capture is released.
			if (drawNoMap) {
				if (isBossFight) {
					if (hideEnemies) {
						if (!MainCanvas.fadeImage(g, backgroundImage, 0, 0, 17, false)) {
							releaseCapture();
						}
					}
					else if (!MainCanvas.fadeImage(g, backgroundImage, 0, 0, 17, true)) {
						releaseCapture();
					}
				}
				else if (illusoryFlag) {
					paintFadeIn(g);
				}
				return;
			}
			if (drawNoMapExtra) {
				ResourceLoader.fillBox((byte) 1, 0, 0, MainCanvas.screenWidth,
						MainCanvas.screenHeight, true, 0, 0, 1);
				if (!drawSnowFlag) {
					for (int i = npcList.size() - 1; i >= 0; i--) {
						RouteSprite sprite = (RouteSprite) npcList
								.elementAt(i);
						if (sprite != null) {
							if (sprite.visible) {
								sprite.updateAnimation();
								sprite.paint(sprite.xPos - camera.viewX,
										sprite.yPos - camera.viewY);
							}
						}
					}
				}
				player.updateAnimation();

				player.paint(player.xPos - camera.viewX, player.yPos
						- camera.viewY);
				return;
			}
			if (camera != null) {
				camera.paint(g);
				paintBubble(MainCanvas.screenWidth / 2, 80);
				if (dimFlag) {
					paintFlash();
				}
				paintMap(g);
			}
		}

		paintWidgets(g);
		paintEffects(g); 
		paintAimCursor(g);
        paintOverlays(g);

        if (hudVisible) {
            if (!SelectScene.isOpen) {
                paintHud();
            }
            paintMiniMap();
        }

		if (bossRef != null) {
			ResourceLoader.drawSimple(12, MainCanvas.screenWidth - 60,
					11 + 2, 0);
			// The bar width is 53 * hp / maxHp, multiplied first so integer division keeps
			// precision. For example, hp 30 of 60 gives 26 px.
			ResourceLoader.drawImageRegion(11, MainCanvas.screenWidth - 60 + 1,
					14, 0, 0, 53
							* bossRef.hp
							/ bossRef.maxHp, 3, 0);

			bossBarTimer++;
			// The boss bar stays up for 21 frames or until the boss dies.
			if (bossBarTimer > 20 || bossRef.hp <= 0) {
				bossBarTimer = 0;
				bossRef = null;
			}
		}
		updateTargetArrow();
		paintMessage(g, MainCanvas.screenWidth / 2,
				MainCanvas.screenHeight - 30);
		if (keyPromptActive) {
			paintKeyHints(keyPromptX - camera.getViewX(),
					keyPromptY + 40 - camera.getViewY());
		} else {
			paintKeyHints(player.xPos - camera.getViewX(),
					player.yPos - camera.getViewY());
		}
		paintBanner();
		paintFade(g);
		clearPending();
	}

	// 小地图上标出视野范围外的敌人
	private void paintMiniMap() {
		int sx = MainCanvas.screenWidth - 66;
		int sy = 0;
		ResourceLoader.drawSimple(66, sx, sy, 20);
		int size = enemyList.size();
		int rangeX = 0; 
		int rangeY = 0; 
		final int MAP_RANGE = 240;
		for (int i = size - 1; i >= 0; i--) {
			Monster enemy = (Monster) enemyList.elementAt(i);
			// Only enemies outside 240 px in either axis are plotted, at 1/8 scale around the
			// point (33, 33) in the panel. For example, an enemy 320 px right is drawn 40 px right
			// of that point.
			if (enemy != null && player.isFarFrom(enemy.xPos, enemy.yPos, MAP_RANGE, MAP_RANGE)) {
				ResourceLoader.drawSimple(8,sx + 33 + (enemy.xPos - player.xPos) / 8,
						sy + 33 + (enemy.yPos - player.yPos) / 8, 20);
			}
		}
	}

	private void paintAimCursor(Graphics g) {
		if (drawAim && aimCursor != null && player.visible) {
			aimCursor
					.paintFrame(aimCursor.xPos - camera.viewX,
							aimCursor.yPos - camera.viewY, 0x7d0);
		}
	}

	public static void setFlash(boolean shown, int color, boolean fading) {
		dimFlag = shown;
		flashColor = color;
		flashFading = fading;
	}

	public static void paintFlash() {
		ResourceLoader.fillBox((byte) 8, 0, 0, MainCanvas.screenWidth,
				MainCanvas.screenHeight, true, 0, flashColor, 0x76c);
		if (flashFading) {
			// Alpha is in the top byte. It rises by 5 per frame until it passes 75, and then the
			// dim script is stopped. Starting from 0, this takes 16 frames to reach 80.
			int nowColor = (flashColor & 0xff000000) >>> 24;
			if (nowColor > 75) {
				if (dimScript != null) {
					dimScript.setRunning(true);
					dimScript = null;
				}
			} else {
				flashColor = ((nowColor + 5) << 24)
						| (flashColor & 0x00ffffff);
			}
		}
	}

	public void paintFadeIn(Graphics g) {
		// elapsedTime rises by 75 per frame, so the fade spans 20 frames over 0..1500.
		// illusoryValue reverses the direction. On the frame after 1500 is passed, the dialog is
		// stopped and the capture released.
		int maxtime = 1500;
		int time = Math.min(maxtime, elapsedTime);
		ResourceLoader.drawAlpha(g, backgroundImage, 0, 0, 0, 0, MainCanvas.screenWidth,
				MainCanvas.screenHeight, illusoryValue ? maxtime - time : time);
		elapsedTime += 75;
		if (elapsedTime > maxtime) {
			if (dialog != null) {
				dialog.setRunning(true);
				dialog = null;
			}
			resetFade();
			releaseCapture();
		}
	}

	public static void resetFade() {
		illusoryFlag = false;
		elapsedTime = 0;
		ResourceLoader.fadeCache = null;
	}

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
            ResourceLoader.drawSimple(107, MainCanvas.screenWidth, 0, 24);
            ResourceLoader.draw(107, 0, 0, 20, 2, 2000);
            ResourceLoader.draw(107, 0, MainCanvas.screenHeight, 36, 3, 2000);
            ResourceLoader.draw(107, MainCanvas.screenWidth, MainCanvas.screenHeight, 40, 1, 2000);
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

        ResourceLoader.draw(77, MainCanvas.screenWidth / 2, 100, 17, 5, 2000);
        ResourceLoader.draw(77, MainCanvas.screenWidth / 2, 230, 33, 6, 2000);
        MainCanvas.drawBox(-1, 60, 242, 28);
        MainCanvas.drawBox(50, 95, 140, 141);
        ResourceLoader.drawString(this.fightLevelName, MainCanvas.screenWidth >> 1, 64, 17, 16777215, 2000);
        // Rows are 23 px apart starting at y 110. For example, index 2 draws at y 156, and only
        // the row at fightLevelIndex gets the filled highlight.
        for (int i = 0; i < this.fightLevelNames.length; ++i) {
            int color = 16777215;
            int y = i * 23 + 110;
            if (this.fightLevelIndex == i) {
                ResourceLoader.fillBox((byte) 1, 51, y, 138, 20, true, 0, 5585706, 2000);
            }
            ResourceLoader.drawString(this.fightLevelNames[i], MainCanvas.screenWidth >> 1, y, 17, color, 2000);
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

        if (bubbleVisible && EffectScene.done) {
            boolean fullyOpen = true;
            // The bubble width is the screen width plus 8, so it overhangs by 4 px on each side
            // when centred.
            bubbleWidth = (short) (MainCanvas.screenWidth + 8);
            // The bubble opens in height before any text appears. With fontHeight 12 it grows 3 px
            // per frame (0, 3 … 18) and stops once it reaches at least 16.
            if (bubbleHeight < MainCanvas.fontHeight + 4) {
                bubbleHeight += (MainCanvas.fontHeight + 2) / 4;
                fullyOpen = false;
            }
            if (bubbleHeight > 0) {
                MainCanvas.drawBox(x - bubbleWidth / 2, y - bubbleHeight / 2, bubbleWidth, bubbleHeight);
            }
            if (fullyOpen) {
                // Only frames with text count toward the timer, so the text shows for 21 frames
                // after the bubble is fully open.
                ++bubbleTimer;
                if (bubbleTimer > 20)
                    bubbleVisible = false;
                ResourceLoader.drawString(defaultMapName, x, y - MainCanvas.fontHeight / 2, 17, 16777215, 2000);
            }
        }
    }

    private void updateTargetArrow() {

        if (this.hintActive) {
            if (RandomUtil.intersects(this.hintX - camera.getViewX(), this.hintY - camera.getViewY(), 1, 1, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight)) {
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
                    byte direction = Actor.DIRECTION_UP;
                    int arrowLength = 70;
                    int arrowBreadth = 64;
                    int dx = player.xPos - this.hintX;
                    int dy = player.yPos - this.hintY;
                    // Point the arrow along the dominant axis towards the target
                    if (Math.abs(player.xPos - this.hintX) >= Math.abs(player.yPos - this.hintY)) {
                        if (dx > 0) {
                            direction = Actor.DIRECTION_LEFT;
                        } else {
                            direction = Actor.DIRECTION_RIGHT;
                        }
                    } else if (dy > 0) {
                        direction = Actor.DIRECTION_UP;
                    } else {
                        direction = Actor.DIRECTION_DOWN;
                    }
                    this.arrowSprite.setAction(direction);
                    this.arrowSprite.update();
                    switch (direction) {
                        case Actor.DIRECTION_UP:
                            this.arrowSprite.paint(MainCanvas.screenWidth / 2, arrowLength + 2, 2000);
                            break;
                        case Actor.DIRECTION_DOWN:
                            this.arrowSprite.paint(MainCanvas.screenWidth / 2, MainCanvas.screenHeight - 2, 2000);
                            break;
                        case Actor.DIRECTION_LEFT:
                            this.arrowSprite.paint(arrowLength / 2 + 2, MainCanvas.screenHeight / 2 + arrowBreadth / 2, 2000);
                            break;
                        case Actor.DIRECTION_RIGHT:
                            this.arrowSprite.paint(MainCanvas.screenWidth - arrowLength / 2 - 2, MainCanvas.screenHeight / 2 + arrowBreadth / 2, 2000);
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
                    if (!keyPromptActive) {
                        // Only these four codes draw a bobbing sprite. The offset alternates
                        // between +1 and -1 every two frames.
                        switch (kc) {
                            case 8200:
                                ResourceLoader.draw(26, x, y - 45 + (frameCounter % 4 > 1 ? 1 : -1), 0, 0, 22, 22, 33, 0, 2000);
                                break;
                            case 16896:
                                ResourceLoader.draw(26, x, y + 5 + (frameCounter % 4 > 1 ? -1 : 1), 44, 0, 22, 22, 17, 0, 2000);
                                break;
                            case 32800:
                                ResourceLoader.draw(26, x - 35 + (frameCounter % 4 > 1 ? 1 : -1), y - 27, 22, 0, 22, 22, 17, 0, 2000);
                                break;
                            case 65664:
                                ResourceLoader.draw(26, x + 35 + (frameCounter % 4 > 1 ? -1 : 1), y - 27, 66, 0, 22, 22, 17, 0, 2000);
                        }
                    }
                    // Codes outside 2..4096, such as 8200, get a label only while keyPromptActive
                    // is set. Any code not matched below is labelled "0".
                    if ((kc >= 2 && kc <= 4096) || keyPromptActive) {
                        String keyLabel = "0";
                        switch (kc) {
                            case 4:
                                keyLabel = "1";
                                break;
                            case 16:
                                keyLabel = "3";
                                break;
                            case 256:
                                keyLabel = "7";
                                break;
                            case 1024:
                                keyLabel = "9";
                                break;
                            case 2048:
                                keyLabel = "*";
                                break;
                            case 4096:
                                keyLabel = "#";
                                break;
                            case 8200:
                                keyLabel = "2";
                        }
                        if (frameCounter % 7 > 1) {
                            ResourceLoader.drawSimple(79, x, y - 40, 33);
                        } else {
                            ResourceLoader.drawSimple(80, x, y - 40, 33);
                        }
                        RandomUtil.showFloatText(7, keyLabel, x - 5, y - 55, 10, 12, 2000);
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
        bannerInterval = interval;
        bannerColor = color;
    }

    private void paintBanner() {

        if (bannerVisible) {
            // The full-screen rectangle flashes by drawing only on even frames.
            if (frameCounter % 2 == 0)
                ResourceLoader.fillBox((byte) 1, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, true, 20, bannerColor, 2000);
            if (bannerInterval != 0 && frameCounter > bannerInterval) {
                bannerVisible = false;
                bannerInterval = 0;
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
                    dialog.setRunning(true);
                    dialog = null;
                }
            } else if (blackScreenTimer > 0) {
                // While opening, blackScreenTo shrinks along with the timer, so a later close
                // starts from a smaller target.
                blackScreenTo -= blackScreenFrom;
                blackScreenTimer -= blackScreenFrom;
            } else if (dialog != null) {
                dialog.setRunning(true);
                dialog = null;
            }
            if (blackScreenTimer > 0) {
                ResourceLoader.fillBox((byte) 1, 0, 0, MainCanvas.screenWidth, blackScreenTimer, true, 20, 0, 2000);
                ResourceLoader.fillBox((byte) 1, 0, MainCanvas.screenHeight - blackScreenTimer, MainCanvas.screenWidth, blackScreenTimer, true, 20, 0, 2000);
            }
        }
    }

    public static void drawSlots() {

        for (int i = 0; i < spawnTable.length; ++i) {
            ResourceLoader.drawSimple(27, spawnTable[i][0], spawnTable[i][1], 40);
            RandomUtil.drawNumber(0, levelIds[i], spawnTable[i][0] - 20, spawnTable[i][1] - 18, 2000);
            drawKeySlot(i, spawnTable[i][0] - 17, spawnTable[i][1] - 17);
        }
    }

    private void paintEffects(Graphics graphics) {

        int size = traps.size();
        for (int i = 0; i < size; ++i) {
            ((SkillProjectile) traps.elementAt(i)).render(graphics);
        }
        if (hitEffects != null) {
            int i = hitEffects.size() - 1;
            while (i >= 0) {
                Animation effect = (Animation) hitEffects.elementAt(i);
                int px = effect.getX();
                int py = effect.getY();
                effect.paint(px - camera.getViewX(), py - camera.getViewY());
                --i;
            }
        }
    }

    private void paintMessage(Graphics graphics, int centerX, int baseY) {

        int num = messages.size();
        if (num > 0) {
            String text = (String) messages.elementAt(0);
            if (this.messageOpenHeight < MainCanvas.fontHeight + 4) {
                this.messageOpenWidth += 30;
                this.messageOpenHeight += 6;
            } else {
                ResourceLoader.drawString(text, centerX, baseY - (MainCanvas.fontHeight >> 1), 17, 16776960, 2000);
                messageTimer--;
                if (messageTimer < -(num == 1 ? 20 : 10)) {
                    messages.removeElementAt(0);
                    this.messageOpenWidth = 0;
                    this.messageOpenHeight = 0;
                    messageTimer = 0;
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
            Actor arrow = (Actor) arrowList.elementAt(i);
            arrow.paint(arrow.xPos - camera.getViewX(), arrow.yPos - camera.getViewY());
            --i;
        }
    }

    public static void paintHud() {
        int spriteW = ResourceLoader.frameWidth(16);
        int spriteH = ResourceLoader.frameHeight(16);
        int x = 7;
        int y = MainCanvas.screenHeight - 3;

        // maxHp must be nonzero. For example, hp 30 of maxHp 120 with a 40 px sprite gives a 10 px
        // fill. Its source y is 30, so the bar fills from the bottom.
        int num = player.hp * spriteH / player.maxHp;

        ResourceLoader.drawSimple(15, x, y, 36);
        ResourceLoader.drawImageRegion(16, x + 2, y - 2, 0, spriteH - num, spriteW, num, 36);
        int x1 = MainCanvas.screenWidth - 8;
        int y1 = MainCanvas.screenHeight - 31;

        ResourceLoader.drawSimple(111, x1, y1, 24);
        if (Item.equippedItems[0] != null && Item.equippedItems[0].empty) {
            if (frameCounter % 5 < 3) {
                ResourceLoader.drawSimple(109, x1 - 73, y1 + 4, 24);
            } else {
                ResourceLoader.drawSimple(110, x1 - 73, y1 + 3, 24);
            }
        } else {
            ResourceLoader.drawSimple(109, x1 - 73, y1 + 4, 24);
        }
        ResourceLoader.fillBox((byte) 1, x1 - 73, y1 + 4, 21, 8, true, 0, 0, 2000);
        short cur = Item.equippedItems[0] != null ? Item.equippedItems[0].bullet : 0;
        // With no weapon in slot 0 the limit defaults to 100 to keep the width division defined. A
        // weapon's bulletMax must likewise be nonzero.
        short limit = Item.equippedItems[0] != null ? Item.equippedItems[0].bulletMax : (short) 100;

        RandomUtil.drawNumber(0, "" + cur, x1 - 52, y1 + 4, 2000);
        // The bar width is scaled to 32 px. For example, 15 of 30 bullets draws 16 px.
        ResourceLoader.drawImageRegion(108, x1 - 73 - 36, y1 + 6, 0, 0, cur * 32 / limit, 5, 0);
        ResourceLoader.draw(31, 0, MainCanvas.screenHeight, 36, 2, 2000);
        ResourceLoader.drawSimple(31, MainCanvas.screenWidth, MainCanvas.screenHeight, 40);
        ResourceLoader.drawImageRegion(32, 5, MainCanvas.screenHeight - 18, 0, 42, 27, 14, 0);
        ResourceLoader.drawImageRegion(32, MainCanvas.screenWidth - 5, MainCanvas.screenHeight - 18, 0, 28, 27, 14, 24);
        drawSlots();
    }

    public static void centerCameraOn(Actor target) {

        if (target == null)
            return;
        int x = target.xPos - camera.getViewWidth() / 2;
        int y = target.yPos - camera.getViewHeight() / 2;
        // cameraMinX and cameraMinY act as the lower x and y bounds, and cameraMaxX and cameraMaxY
        // as the right and bottom edges. Because min is applied last, the upper bound wins when the
        // map is smaller than the view.
        x = Math.max(x, cameraMinX);
        y = Math.max(y, cameraMinY);
        x = Math.min(x, cameraMaxX - camera.getViewWidth());
        y = Math.min(y, cameraMaxY - camera.getViewHeight());
        camera.setViewPosition(x, y);
        cameraMode = 2;
        cameraTarget = target;
    }

    public static void setVillageName(String villageName) {

        defaultMapName = villageName;
        bubbleWidth = 0;
        bubbleHeight = 0;
        bubbleTimer = 0;
        bubbleVisible = true;
        // Only the exact name "村庄" sets isMapOpen. Any other name clears it.
        if (villageName.equals("村庄"))
            isMapOpen = true;
        else
            isMapOpen = false;
    }

    public static void saveRecord(int slot) {

        saveStore = new RecordStore();
        // The old store is deleted first so no bytes from an earlier, longer save remain.
        RecordStore.removeStore("record12" + slot);
        saveStore.open("record12" + slot, 6);
        // Write order is the file format. Settings come first, then items, then the fields below,
        // and a reader must consume them in the same sequence.
        writeSettings(saveStore);
        writeState(saveStore);
        try {
            saveStore.writeString(GameInfo.version);
            // While input is paused, the value in MainCanvas.savedCombatEnabled is stored in place
            // of combatEnabled.
            if (MainCanvas.inputPaused) {
                saveStore.writeBoolean(MainCanvas.savedCombatEnabled);
            } else {
                saveStore.writeBoolean(combatEnabled);
            }
            saveStore.writeBoolean(autoSave);
            saveStore.writeBoolean(continuanceActive);
            // The continuance count goes in one byte, followed by four shorts per entry, and only
            // when continuanceActive is true.
            if (continuanceActive) {
                int size = continuances.size();
                saveStore.writeByte(size);
                for (int i = 0; i < size; ++i) {
                    short[] info = (short[]) continuances.elementAt(i);
                    saveStore.writeShort(info[0]);
                    saveStore.writeShort(info[1]);
                    saveStore.writeShort(info[2]);
                    saveStore.writeShort(info[3]);
                }
            }
            saveStore.writeByte(toneOffset);
            saveStore.writeString(MainCanvas.musicPath);
            saveStore.writeBoolean(countdownActive);
            saveStore.writeShort(tremorsLeft);
            saveStore.writeShort(kills);
            saveStore.writeShort(lootIndex);
            saveStore.writeString(fightScreenId);
            saveStore.writeByte(commandCount);
            saveStore.writeShort(lastSlot);
            saveStore.writeShort(enemyCount);
            saveStore.writeShort(activeFlags);
            saveStore.writeBoolean(eventActive);
            saveStore.writeBoolean(canKeyNum1);
            saveStore.writeBoolean(paused);
            saveStore.writeBoolean(tempCanKill);
            saveStore.writeBoolean(canGlide);
            saveStore.writeBoolean(isDemo);
            saveStore.writeBoolean(drawSun);
            // Accumulate play time in seconds since the last save
            int elapsed = (int) ((System.currentTimeMillis() - lastSaveTime) / 1000L);
            lastSaveTime = System.currentTimeMillis();
            frameCount += elapsed;
            saveStore.writeInt(frameCount);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        saveStore.close();
        // slot must be 0..3 to index choiceTexts. For example, frameCount 125 becomes "2分5秒".
        choiceTexts[slot] = "" + defaultMapName + "/n" + frameCount / 60 + "分" + frameCount % 60 + "秒";
        persistSaveSlots();
        NoteScreen.saveGame();
    }

    public boolean loadRecord(int slot) {

        saveStore = new RecordStore();
        // A slot that cannot be opened shows a message and leaves all scene state untouched.
        if (!saveStore.open("record12" + slot, 1)) {
            MainCanvas.showText("没有存档");
            return false;
        }
        // Event state and the scene stack are reset before this scene is pushed.
        eventActive = false;
        RecordStore.removeStore("event");
        MainCanvas.resetSceneStack();
        NoteScreen.canSave = true;
        this.loadMode = 2;
        isTipShown = false;
        setPhase(0);
        MainCanvas.pushScene(this);
        return true;
    }

    private static void writeState(RecordStore rs) {

        try {
            for (int i = 0; i < Item.equippedItems.length; ++i) {
                // Each equipment slot gets a presence byte, 0 or 1. Only present slots are
                // followed by type and quantity, which readState expects in that order.
                if (Item.equippedItems[i] == null) {
                    rs.writeByte(0);
                } else {
                    rs.writeByte(1);
                    rs.writeByte(Item.equippedItems[i].type);
                    rs.writeByte(Item.equippedItems[i].id);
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
                        rs.writeByte(Item.inventory[j][k].id);
                        rs.writeByte(Item.inventory[j][k].count);
                    }
                }
            }
            rs.writeInt(Item.gold);
        } catch (Exception e) {
        }
    }

    private void readState(RecordStore rs) {

        try {
            Item.equippedItems = new Item[Item.equipSlotCount];
            for (int i = 0; i < Item.equippedItems.length; ++i) {
                if (rs.readByte() == 1) {
                    Item.equippedItems[i] = Item.createItemFrom(rs.readByte(), rs.readByte(), 0);
                    // Equipment in slot 0 also sets the player's attack wait and range as it is
                    // read.
                    if (i == 0) {
                        player.attackWait = Item.equippedItems[0].useInterval;
                        player.setRange(Item.equippedItems[0].reach, Item.equippedItems[0].reach);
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
            rs.writeShort(cameraMinX);
            rs.writeShort(cameraMinY);
            rs.writeShort(cameraMaxX);
            rs.writeShort(cameraMaxY);
            // player must already exist. Its position is written as shorts, like the camera
            // bounds above; restoreGame reads it so.
            rs.writeShort(player.xPos);
            rs.writeShort(player.yPos);
            rs.writeByte(player.direction);
            rs.writeBoolean(player.paused);
            savePlayer(rs);
            saveLabelData(rs);
            saveAll(rs);
            rs.writeBoolean(flyKeyHeld);
            rs.writeBoolean(canAttackEnemy);
            rs.writeBoolean(canAttack);
            rs.writeBoolean(NoteScreen.canSave);
            for (int i = 0; i < quickKeyTypes.length; ++i) {
                rs.writeByte(quickKeyTypes[i]);
                rs.writeByte(quickKeyIndexes[i]);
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

    /**
     * Field order and write widths must match loadPlayer exactly, since the stream carries no
     * field tags.
     */
    private static void savePlayer(RecordStore store) {
		try {
			store.writeString(player.displayName);
			store.writeShort(player.level);
			store.writeInt(player.experience);
			store.writeShort(player.maxHp);
			store.writeShort(player.hp);
			store.writeShort(player.maxMp);
			store.writeShort(player.mp);
			store.writeShort(player.maxDamage);
			store.writeShort(player.minDamage);
			store.writeShort(player.damageReduction);
			store.writeShort(player.evasion);
			store.writeShort(player.critRate);
			store.writeShort(player.magicPower);
			store.writeShort(player.stamina);
			store.writeShort(player.mpPoints);
			store.writeShort(player.strength);
			store.writeShort(player.attributePoints);
			store.writeShort(player.upgrades);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void addNewNpc() {
		Monster monster = new Monster(this);
		monster.frameHeight = 13;
		monster.frameWidth = 25;
		monster.setMode(false);
		monster.loadActor();
		setPlayer(monster);
	}

	/**
	 * A read failure leaves the fields read so far updated and the rest at their old values, with
	 * no report.
	 */
	private void loadPlayer(RecordStore store) {
		try {
			player.displayName = store.readString();
			player.level = store.readShort();
			player.experience = store.readInt();
			player.maxHp = store.readShort();
			player.hp = store.readShort();
			player.maxMp = store.readShort();
			player.mp = store.readShort();
			player.maxDamage = store.readShort();
			player.minDamage = store.readShort();
			player.damageReduction = store.readShort();
			player.evasion = store.readShort();
			player.critRate = store.readShort();
			player.magicPower = store.readShort();
			player.stamina = store.readShort();
			player.mpPoints = store.readShort();
			player.strength = store.readShort();
			player.attributePoints = store.readShort();
			player.upgrades = store.readShort();
		} catch (Exception ex) {
		}
	}

	/**
	 * Sections go out in a fixed order, and loadAll reads them back in the same order. Reorder
	 * both together, or every later section is misread.
	 */
	private static void saveAll(RecordStore store) {
		saveNpcs(store);
		saveMonsters(store);
		saveBuildings(store);
		saveTileEvents(store);
		saveArrows(store);
	}

	/**
	 * Read back by loadArrows, one record per arrowList entry.
	 */
	private static void saveArrows(RecordStore store) {
		try {
			int n = arrowList.size();
			store.writeShort(n);
			for (int i = 0; i < n; i++) {
				Actor obj = (Actor) arrowList.elementAt(i);
				store.writeShort(obj.xPos);
				store.writeShort(obj.yPos);
				store.writeByte(obj.id);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void saveMonsters(RecordStore store) {
		try {
			int n = enemyList.size();
			store.writeShort(n);
			for (int i = 0; i < n; i++) {
				Monster enemy = (Monster) enemyList.elementAt(i);
				// Every enemy writes this flag, but only disabled ones write the record after it.
				// loadMonsters recreates only those.
				store.writeBoolean(enemy.enabled);
				if (!enemy.enabled) {
					store.writeShort(enemy.id);
					store.writeByte(enemy.tag);
					store.writeByte(enemy.direction);
					store.writeShort(enemy.targetX);
					store.writeShort(enemy.targetY);
					store.writeByte(enemy.animation.getAction());
					store.writeBoolean(enemy.visible);
					store.writeByte(enemy.targetIndex);
					store.writeByte(enemy.dropBonus);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void saveTileEvents(RecordStore store) {
		try {
			store.writeString(scriptPath);
			int n = eventSpriteList.size();
			// The count is written in groups of four entries, not in list elements.
			store.writeShort(n / 4);
			for (int i = 0; i < n; i += 4) {
				store.writeString((String) eventSpriteList.elementAt(i));
				store.writeShort(((Integer) eventSpriteList.elementAt(i + 1)).intValue());
				store.writeShort(((Integer) eventSpriteList.elementAt(i + 2)).intValue());
				store.writeString((String) eventSpriteList.elementAt(i + 3));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void saveNpcs(RecordStore store) {
		try {
			int n = npcList.size();
			store.writeShort(n);
			for (int i = 0; i < n; i++) {
				RouteSprite obj = (RouteSprite) npcList.elementAt(i);
				store.writeShort(obj.id);
				store.writeString(obj.resourceName);
				store.writeString(obj.animation.spritePath);
				store.writeString(obj.animation.imagePath);
				store.writeByte(obj.animation.getAction());
				store.writeByte(obj.direction);
				// A routing sprite saves its route origin, not its current spot, so loading puts
				// it back at the start of its route.
				if (obj.routing) {
					store.writeShort(obj.targetX);
					store.writeShort(obj.targetY);
				} else {
					store.writeShort(obj.xPos);
					store.writeShort(obj.yPos);
				}
				if (obj.cue != null) {
					store.writeByte(obj.cue.getAction());
				} else {
					// -1 marks an NPC without a cue sprite. loadNpcs checks for it.
					store.writeByte(-1);
				}
				store.writeByte(obj.waitTime);
				store.writeByte(obj.stepX);
				store.writeByte(obj.stepY);
				store.writeBoolean(obj.routing);
				if (obj.routing) {
					// The route count comes from frameCounts. routeTable holds two entries per
					// route: file name, then the byte steps.
					int routeCount = obj.frameCounts.length;
					store.writeByte(routeCount);
					for (int route = 0; route < routeCount; route++) {
						store.writeString((String) obj.routeTable.elementAt(route * 2));
						store.writeByte(obj.frameCounts[route]);
						byte[] bytes = (byte[]) obj.routeTable.elementAt(route * 2 + 1);
						store.writeByte(bytes.length);
						for (int j = 0; j < bytes.length; j++) {
							store.writeByte(bytes[j]);
						}
					}
				}
				store.writeBoolean(obj.visible);
				store.writeShort(obj.depth);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void saveBuildings(RecordStore store) {
		try {
			int n = buildingList.size();
			store.writeShort(n);
			for (int i = 0; i < n; i++) {
				Building obj = (Building) buildingList.elementAt(i);
				store.writeBoolean(obj.enabled);
				if (!obj.enabled) {
					store.writeShort(obj.id);
					store.writeByte(obj.type);
					store.writeString(obj.scriptName);
					store.writeShort(obj.xPos);
					store.writeShort(obj.yPos);
					store.writeShort(obj.destX);
					store.writeShort(obj.destY);
					store.writeString(obj.animation.spritePath);
					store.writeString(obj.animation.imagePath);
					store.writeByte(obj.getAction());
					store.writeShort(obj.depth);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Mirrors saveAll. The fifth section is the one saveArrows writes.
	 */
	private void loadAll(RecordStore store) {
		loadNpcs(store);
		loadMonsters(store);
		loadBuildings(store);
		loadTileEvents(store);
		loadArrows(store);
	}

	private void loadArrows(RecordStore store) {
		try {
			// Each record is x, y, then the sprite id, in the order saveArrows writes them.
			short count = saveStore.readShort();
			for (int i = 0; i < count; i++) {
				short x = saveStore.readShort();
				short y = saveStore.readShort();
				spawnArrow(saveStore.readByte(), y, x);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadMonsters(RecordStore store) {
		try {
			int count = store.readShort();
			for (int i = 0; i < count; i++) {
				boolean enabled = store.readBoolean();
				if (!enabled) {
					Monster monster = new Monster(this);
					monster.enabled = false;
					monster.loadEnemy(store.readShort());
					monster.tag = store.readByte();
					monster.direction = store.readByte();
					monster.targetX = store.readShort();
					monster.targetY = store.readShort();
					monster.setPosition(monster.targetX, monster.targetY);
					byte action = store.readByte();
					// Categories 5 and 1 ignore the saved action and return to idle instead.
					if (monster.kind != 5 && monster.kind != 1) {
						monster.setAction(action);
					} else {
						monster.returnToIdle(true);
					}
					monster.visible = store.readBoolean();
					monster.setTarget(store.readByte());
					monster.dropBonus = store.readByte();
					addActor(monster);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadTileEvents(RecordStore store) {
		try {
			scriptPath = store.readString();
			int n = store.readShort();
			for (int i = 0; i < n; i++) {
				String scriptName = store.readString();
				int x = store.readShort();
				int y = store.readShort();
				String tag = store.readString();
				addTileEvent(scriptName, x, y, tag);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadNpcs(RecordStore store) {
		try {
			int total = store.readShort();
			for (int i = 0; i < total; i++) {
				RouteSprite obj = new RouteSprite(this);
				obj.id = store.readShort();
				obj.resourceName = store.readString();
				String spritePath = store.readString();
				String pngPath = store.readString();
				obj.animation = ResourceLoader.loadAnimation(spritePath, pngPath);
				obj.animation.setAction(store.readByte());
				obj.direction = store.readByte();
				// This is the same 25 by 13 footprint that addNewNpc gives a new entity.
				obj.frameWidth = 25;
				obj.frameHeight = 13;
				short x = store.readShort();
				short y = store.readShort();
				obj.targetX = (short) x;
				obj.targetY = (short) y;
				obj.setPosition(x, y);
				byte cueAction = store.readByte();
				if (cueAction != -1) {
					obj.setCue(ResourceLoader.loadAnimation("/tanhao.sprite", "/tanhao.png"), cueAction);
				}
				obj.waitTime = store.readByte();
				obj.stepX = store.readByte();
				obj.stepY = store.readByte();
				if (store.readBoolean()) {
					obj.returnToIdle(true);
					byte routeCount = store.readByte();
					for (int route = 0; route < routeCount; route++) {
						String fileName = store.readString();
						byte type = store.readByte();
						byte[] array = new byte[store.readByte()];
						for (int j = 0; j < array.length; j++) {
							array[j] = store.readByte();
						}
						obj.addRoute(fileName, type, array);
					}
				}
				obj.visible = store.readBoolean();
				obj.depth = store.readShort();
				// -1 means no explicit depth. Any other value sets hasDepth.
				if (obj.depth != -1) {
					obj.hasDepth = true;
				}
				addStaticEntity(obj);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadBuildings(RecordStore store) {
		try {
			short n = store.readShort();
			for (int i = 0; i < n; i++) {
				boolean enabled = store.readBoolean();
				if (!enabled) {
					Building obj = new Building(this, store.readShort());
					obj.enabled = false;
					obj.type = store.readByte();
					obj.scriptName = store.readString();
					// Java evaluates arguments left to right, so x is read before y, matching
					// saveBuildings.
					obj.setPosition(store.readShort(), store.readShort());
					obj.destX = store.readShort();
					obj.destY = store.readShort();
					// Arguments are again read left to right: sprite path, then image path.
					obj.animation = ResourceLoader.loadAnimation(store.readString(), store.readString());
					obj.setAction(store.readByte());
					short[] frames = obj.animation.getBounds();
					// Without frame sizes, the building keeps its current width and height.
					// Indices 2 and 3 supply them otherwise.
					if (frames != null) {
						obj.frameWidth = frames[2];
						obj.frameHeight = frames[3];
					}
					obj.depth = store.readShort();
					if (obj.depth != -1) {
						obj.hasDepth = true;
					}
					addFixedEntity(obj);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void saveLabelData(RecordStore store) {
		try {
			int n = itemCounts.length;
			store.writeShort(n);
			for (int i = 0; i < n; i++) {
				store.writeShort(itemCounts[i]);
			}
			n = boxLabels.length;
			store.writeShort(n);
			for (int i = 0; i < n; i++) {
				store.writeByte(boxLabels[i]);
			}
			store.writeString(titleText);
			store.writeString(infoText);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void loadLabelData(RecordStore store) {
		try {
			// Both arrays take the stored lengths, so a save with other sizes replaces the 200 and
			// 100 defaults.
			short itemCount = store.readShort();
			itemCounts = new short[itemCount];
			for (int i = 0; i < itemCount; i++) {
				itemCounts[i] = store.readShort();
			}
			short labelCount = store.readShort();
			boxLabels = new byte[labelCount];
			for (int i = 0; i < labelCount; i++) {
				boxLabels[i] = store.readByte();
			}
			titleText = store.readString();
			infoText = store.readString();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void persistSaveSlots() {
		RecordStore store = new RecordStore();
		// Removes the previous store before writing 30 save labels, then the 4 choice texts.
		RecordStore.removeStore("rms12");
		store.open("rms12", 6);
		try {
			int n = saveLabels.length;
			for (int i = 0; i < n; i++) {
				store.writeShort(saveLabels[i]);
			}
			for (int i = 0; i < choiceTexts.length; i++) {
				store.writeString(choiceTexts[i]);
			}
			// An exception skips close and is swallowed, so a failed write shows nothing.
			store.close();
		} catch (Exception e) {
		}
	}

	public static void loadSaveSlots() {
		RecordStore store = new RecordStore();
		// If the store cannot be opened, labels and texts keep their current values.
		if (store.open("rms12", 1)) {
			try {
				int n = saveLabels.length;
				// The length stays at the current array size (30), because no count is stored.
				saveLabels = new short[n];
				for (int i = 0; i < n; i++) {
					saveLabels[i] = store.readShort();
				}
				for (int i = 0; i < choiceTexts.length; i++) {
					choiceTexts[i] = store.readString();
				}
				store.close();
			} catch (Exception e) {
			}
		}
	}

	public static void resetLabels() {
		boxLabels = new byte[100];
		itemCounts = new short[200];
		lastSaveTime = System.currentTimeMillis();
		frameCount = 0;
	}

	public static int getLabel(int label) {
		// Out-of-range reads give -1 here, but getBoxLabel gives 0. Scripts receive these as
		// results.
		if (label >= itemCounts.length) {
			MainCanvas.showText("getLabel wrong:" + label + " >=" + itemCounts.length);
			return -1;
		}
		return itemCounts[label];
	}

	public static void setLabel(int label, int value) {
		if (label >= itemCounts.length) {
			MainCanvas.showText("setLabel wrong:" + label + " >=" + itemCounts.length);
			return;
		}
		// The value is truncated to 16 bits, so 40000 is stored as -25536.
		itemCounts[label] = (short) value;
	}

	public static int getSaveLabel(int label) {
		if (label >= saveLabels.length) {
			MainCanvas.showText("getSaveLabel wrong:" + label + " >=" + saveLabels.length);
			return -1;
		}
		return saveLabels[label];
	}

	public static void setSaveLabel(int label, int value) {
		if (label >= saveLabels.length) {
			MainCanvas.showText("setSaveLabel wrong:" + label + " >=" + saveLabels.length);
			return;
		}
		saveLabels[label] = (short) value;
	}

	public static int getBoxLabel(int label) {
		if (label >= boxLabels.length) {
			MainCanvas.showText("getBoxLabel wrong:" + label + " >=" + boxLabels.length);
			return 0;
		}
		return boxLabels[label];
	}

	public static void setBoxLabel(int label, int value) {
		if (label >= boxLabels.length) {
			MainCanvas.showText("openBox wrong:" + label + " >=" + boxLabels.length);
			return;
		}
		// The value is truncated to 8 bits, so 200 is stored as -56.
		boxLabels[label] = (byte) value;
	}

	private boolean handleScriptCommand(ScriptReader script, String cmd) {
		if (cmd.equals("getBoxLabel")) {
			script.returnInt(getBoxLabel(script.readInt()));
		} else if (cmd.equals("getLabel")) {
			int label = script.readInt();
			script.returnInt(getLabel(label));
			System.out.println("-----getLabel------  " + label + " " + getLabel(label));
		} else if (cmd.equals("setLabel")) {
			// Setters read the value before the label, so scripts pass the value first.
			int value = script.readInt();
			int label = script.readInt();
			setLabel(label, value);
			System.out.println("-----setLabel------  " + label + " " + value);
		} else if (cmd.equals("getSaveLabel")) {
			script.returnInt(getSaveLabel(script.readInt()));
		} else if (cmd.equals("setSaveLabel")) {
			int value = script.readInt();
			int label = script.readInt();
			setSaveLabel(label, value);
			// Save labels are written to storage on every change. The other setters only change
			// memory.
			persistSaveSlots();
		} else if (cmd.equals("setBoxLabel")) {
			int value = script.readInt();
			int label = script.readInt();
			setBoxLabel(label, value);
		} else {
			// False means this method does not handle the command.
			return false;
		}
		return true;
	}

	// Restarts one falling particle at a random spot above the view with a random speed.
	private static void resetParticle(int index) {
		// x lies in [-screenWidth, 2*screenWidth). With a width of 240, that is -240 to 479.
		particlePositions[index][0] = (short) (Math.abs(random.nextInt()) % (MainCanvas.screenWidth * 3) - MainCanvas.screenWidth);
		// Unary minus applies before %, so y lies in (-screenHeight, 0] and the particle starts
		// above the top.
		particlePositions[index][1] = (short) (-Math.abs(random.nextInt()) % MainCanvas.screenHeight);
		// Speed is particleBaseSpeed plus 0 to 9, so 10 to 19 with the default of 10.
		particleSpeeds[index] = (byte) (Math.abs(random.nextInt()) % 10 + particleBaseSpeed);
		// Zero distance fallen puts the particle in the falling state.
		particleDistances[index] = 0;
	}

	public static void initParticles() {
		particlePositions = new short[150][2];
		particleSpeeds = new byte[150];
		particleDistances = new short[150];
		for (int i = 0; i < 150; i++) {
			resetParticle(i);
		}
	}

	// A non-negative distance means the particle is falling; a negative one counts down its splash.
	public static void updateParticles() {
		for (int i = 0; i < 150; i++) {
			if (particleDistances[i] >= 0) {
				particlePositions[i][1] += particleSpeeds[i];
				if (scrollDirection != 0) {
					// Horizontal drift is half the speed. With speed 15 and direction -1 that is
					// -7, because integer division truncates toward zero.
					particlePositions[i][0] += scrollDirection * particleSpeeds[i] / 2;
				}
				particleDistances[i] += particleSpeeds[i];
				// Past the screen height the particle becomes a splash. Adding the view offset
				// fixes its position so it stays put as the camera moves.
				if (particleDistances[i] > MainCanvas.screenHeight) {
					particleDistances[i] = -1;
					particlePositions[i][1] += camera.getViewY();
					particlePositions[i][0] += camera.getViewX();
				}
			} else if (--particleDistances[i] < -2) {
				resetParticle(i);
			}
		}
	}

	public static void onFrame() {
	}

	public static void clearCaches() {
		rewardIds = null;
		rewardCounts = null;
		rewardTypes = null;
		arrowVisible = false;
	}

	public static void paintParticles(Graphics g) {
		// Particles are created on the first paint.
		if (particlePositions == null) {
			initParticles();
		}
		for (int i = 0; i < 150; i++) {
			if (particleDistances[i] >= 0) {
				// Falling particles are relative to the view, so the offset is added for this
				// check. Splashes already include it.
				if (!isClearRect(particlePositions[i][0] + camera.getViewX(),
						particlePositions[i][1] + camera.getViewY(), 10, 10)) {
					for (int j = 0; j < 3; j++) {
						// The three segments shade from 0xCCCCCC through 0xAAAAAA to 0x888888.
						// Each is 2 pixels lower and shifted by scrollDirection.
						g.setColor(13421772 - 2236962 * j);
						g.drawLine(particlePositions[i][0] + j * scrollDirection,
								particlePositions[i][1] + 2 * j,
								particlePositions[i][0] + (j + 1) * scrollDirection,
								particlePositions[i][1] + 2 * (j + 1));
					}
				}
			} else if (!isClearRect(particlePositions[i][0], particlePositions[i][1], 10, 10)) {
				byte yoff = (byte) particleDistances[i];
				g.setColor(8947848);
				// yoff is -1 or -2, so the ellipse grows from 2 by 1 to 4 by 2. The view offset is
				// subtracted to place it on screen.
				g.drawArc(particlePositions[i][0] + yoff - camera.getViewX(), particlePositions[i][1] + 5 + yoff
								- camera.getViewY(), -yoff * 2, -yoff, 0, 360);
			}
		}
		// Painting also advances the particles, so they move once per painted frame.
		updateParticles();
	}

    // Loading (state 0) runs the load steps in updateIntro; a running map (state 1) is painted.
    public void draw(Graphics g) {
        if (entityState == 0)
            updateIntro(g);
        else if (entityState == 1)
            paintScene(g);
    }
}
