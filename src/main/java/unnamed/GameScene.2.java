package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * 主要的游戏场景类。
 * 管理玩家状态、敌人、脚本和整体游戏逻辑。
 */
public class GameScene extends BaseScene implements Updatable, Updatable2 {

    public static byte gameState;
    public static boolean isRunning = true;

    public static TileMap camera;
    public static Vector messages = new Vector();
    public static byte cameraSpeed = 50;
    public static ScriptReader currentScript;

    public static Actor[] drawList;
    public static Monster player;

    private static Vector buildingList = new Vector();

    /** Monsters on the map. */
    public static Vector enemyList = new Vector();
    private static Vector particles2 = new Vector();

    private static Vector traps = new Vector();

    private static Vector dirtyObjects = new Vector();

    /** Items/loot on the ground. Picked up by player collision. */
    public static Vector effectList = new Vector();

    /** Cached script for map events. */
    private static ScriptReader npcDialog;

    private static ScriptReader currentScript2;
    public static ScriptReader dialog;
    private static String dialogKey;
    private static short boxId;
    public static boolean autoMove;
    public static boolean canAttack = true;

    /**
     * Map event trigger list.
     * Each entry = 4 consecutive elements:
     *   [0] String  - script file name
     *   [1] Integer - tile x
     *   [2] Integer - tile y
     *   [3] String  - event name to run
     */
    private static Vector eventSpriteList = new Vector();

    private static byte cameraSpeedB;

    /** Collision detection bounds - [top, bottom, left, right] of collided tile. */
    private static short[] blockBounds = null;

    static short cameraTargetY;
    static short cameraTargetX;
    static short cameraY2;
    static short cameraX;
    public static boolean isSfxOn;
    short offsetX;
    short offsetY;
    Actor aimCursor;

    public static boolean canKeyNum1 = true, canShoot = true;

    public static boolean canFly;

    public static boolean flyKeyHeld;
    public static boolean paused = false;
    static boolean hitActive;
    static Vector dialogChoices;

    /** Which of the dialogChoices keys have already been pressed. */
    boolean[] flagArray;
    static ScriptReader lastPanel;
    public boolean autoMoveDefault;
    boolean isDirty;
    boolean isActive;

    public static SkillProjectile activeSkill;
    public static Actor buildingRef;
    public static RouteSprite activeNpc;
    public static Building boxBuilding;
    public static short currentLevel;
    static boolean busy;
    static String currentNpcId = "";
    public static boolean canAttackEnemy = true;
    public static boolean changed;
    public static boolean eventActive;
    public static boolean continuanceActive;

    /** Entries of four shorts each, written with the save. */
    public static Vector continuances;

    /** Set when the game is saved. */
    boolean eventPending;

    public static short[][] enemyActions = new short[2][0];
    public static short[][] enemyIdTable = new short[2][0];
    public static short shakeTotal;
    public static short exitX;
    public static short exitY;
    public static byte musicVolume;
    public static short activeFlags = 0;
    public static short enemyCount = -1;
    public static short lastSlot = -1;
    public static short pendingCounter;
    public static short pendingMapId;
    public static boolean drawSunFlag;
    public static boolean autoCombat = true;
    public static boolean gameOver;
    public static short kills = 0;

    private static String fightScreenId = "";

    private static byte commandCount = -1;

    public byte gameState2;
    boolean dirty;
    public static RecordStore activeDialog = null;
    public static String saveName;
    public static String defaultMapName = "地图";
    public static boolean canGlide;

    public static byte chapter;
    public static boolean arrowVisible;

    /**
     * Checks if a tile position is walkable (no collision).
     * Scans all map layers for solid tiles at the given position.
     */
    public static boolean isWalkable2(int tileX, int tileY) {
        // Bounds check - out of range = blocked
        if (tileX >= 0 && tileX < camera.getColumns() && tileY >= 0 && tileY < camera.getRows()) {

            int layerCount = camera.getLayerCount();

            // Layers are checked in order, and the first blocking layer decides the result and the
            // bounds.
            for (int i = 0; i < layerCount; i++) {
                MapBlock block = camera.getBlock(i, tileX, tileY);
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
        if (player.hp <= 0 || player.action == 7 || player.action == 4 || activeNpc != null) {
            // No input is taken while the player is dead, in action 7 or 4, or while an NPC
            // conversation is running.
            return;
        } // 数组不为空
        else if (!(dialogChoices == null || hitActive)) {
            // A choice prompt is open. dialogChoices holds the key codes, and flagArray marks the
            // ones already pressed.
            int l = dialogChoices.size();
            byte byte1 = 0;
            boolean keyHeld = GameCanvas.isSingleKeyHeld();
            // Scans from the last key to the first and stops at the first key held down. byte1
            // counts the already-pressed keys passed before that point, so it reaches l only when
            // no choice key is down.
            for (int k = l - 1; k >= 0; ) {
                if (GameCanvas.isKeyDown(((Integer)dialogChoices.elementAt(k)).intValue())) {
                    keyHeld = true;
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
                    byte1++;
                }
                k--;
            }

            if (isDirty && byte1 == l) {
                clearPath();
            }

            // While isActive is set, movement and actions stay blocked until some key is held.
            if (isActive && !keyHeld) {
                return;
            }
        }

        if (player.action != 3) {
            if (GameCanvas.consumeKey(4)) {
                if (paused) {
                    SkillProjectile projectile = new SkillProjectile(this, player);
                    projectile.startBomb(Item.createItem(2, 1));
                    activeSkill = projectile;
                    player.setState(3);
                    addActor(activeSkill);
                    player.cooldown = 5;
                    player.vulnerable = false;
                } else {
                    moveDirection(0);
                }
                return;
            } else if (GameCanvas.consumeKey(16)) {
                moveDirection(1);
                return;
            } else if (GameCanvas.consumeKey(256)) {
                moveDirection(2);
                return;
            } else if (GameCanvas.consumeKey(1024)) {
                moveDirection(3);
                return;
            } else if (GameCanvas.consumeKey(2048)) {
                return;
            } else if (GameCanvas.consumeKey(4096)) {
                flyKeyHeld = true;
                if (canKeyNum1 && player.visible) {
                    if (!canFly && !flyKeyHeld) {
                        NoteScreen.enterNote(2, -1);
                    } else if (canShoot) {
                        setAutoMove(!player.paused, true);
                    } else {
                        GameCanvas.pushText("该地图不可飞行", 2000, 500);
                    }
                }
            } else if (GameCanvas.consumeKey(262144)) {
                GameCanvas.showNote();
                GameCanvas.noteScene.openStatsScreen();
                closeDialog();
                return;
            } else {
                if (GameCanvas.consumeKey(2)) {
                    toggleMap(!isSfxOn);
                    return;
                }

                if (GameCanvas.consumeKey(524288)) {
                    closeDialog();
                    GameCanvas.showNote();
                    GameCanvas.noteScene.openMainMenu(false);
                    return;
                }
            }
        }

        // Each held mask is the sum of two key bits, for example 32800 = 32768 + 32 and 131136 =
        // 131072 + 64.
        if (GameCanvas.isKeyDown(131136)) {
            if (!canAttack || player.action == 3) {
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
        } else if (GameCanvas.isKeyDown(32800)) {
            player.setDirection(2);
            handleMoveKey();
        } else if (GameCanvas.isKeyDown(65664)) {
            player.setDirection(3);
            handleMoveKey();
        } else if (GameCanvas.isKeyDown(8200)) {
            player.setDirection(0);
            handleMoveKey();
        } else if (GameCanvas.isKeyDown(16896)) {
            player.setDirection(1);
            handleMoveKey();
        } else {
            // chapter counts movement ticks in action 1, capped at 5 by handleMoveKey. Releasing
            // after more than one tick stops auto movement. Otherwise the count is reset.
            if (canGlide && player.action == 1) {
                if (chapter > 1) {
                    autoMove = false;
                } else {
                    chapter = 0;
                }
            }
            player.animStep = 0;
            GameCanvas.keyState = 0;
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
                int idx = boxBuilding.getFrameIndex();
                boxBuilding.animation = ResourceLoader.loadAnimation("/map/s21", "/map/s20");
                boxBuilding.setAction(idx);
                boxBuilding.frameIndex = 0;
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
                hitActive = false;
            } else {
                int idx = boxBuilding.getFrameIndex();
                boxBuilding.animation = ResourceLoader.loadAnimation("/map/s20", "/map/s20");
                boxBuilding.setAction(idx);
                boxBuilding.frameIndex = 1;
                player.setPosition(offsetX, offsetY);
                isSfxOn = false;
                Item.equip(player, 0, Item.equippedItems[2]);
                boxBuilding = null;
            }
            player.setVisible(true);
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
        if (player.action == 1) {
            chapter += chapter < 5 ? 1 : 0;
            moveForward();
        }
        pickUpItem(true);
    }

    private void setAutoMove(boolean autoMove2, boolean enabled) {
        player.paused = autoMove2;
        showAimCursor(player);
        if (player.paused) {
            player.idleAction = 10;
            player.fallAction = 10;
            player.setMode(player.paused);
            player.setVisible(true);
        } else {
            // Leaving paused mode is refused, and the player stays paused, if the player's tile or
            // body box is blocked.
            if (enabled && (!isWalkable(player.xPos, player.yPos) || !canMoveTo(player.xPos - player.frameWidth / 2, player.yPos - player.frameHeight, player.frameWidth, player.frameHeight, player))) {
                player.paused = true;
                return;
            }
            player.idleAction = 6;
            player.fallAction = 6;
            player.setMode(player.paused);
            player.setVisible(true);
        }
    }

    private void clearPath() {
        if (lastPanel != null) {
            lastPanel.setRunning(true);
            lastPanel = null;
        }
        dialogChoices = null;
        hitActive = false;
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
            if (RandomUtil.rectOverlap(player.xPos - 25, player.yPos - 25, 50, 50, item.xPos - item.frameWidth / 2, item.yPos - item.frameHeight, item.frameWidth, item.frameHeight)) {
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
     * The probe distance is fallAction for vertical facing and idleAction for horizontal facing,
     * which is 10 when paused and 6 otherwise. Facing up from (100, 200) at distance 6 gives (100,
     * 194).
     */
    public int[] getFacingPoint(Monster monster) {
        int[] position = new int[2];
        switch (monster.direction) {
        case 0:
            position[0] = monster.xPos;
            position[1] = monster.yPos - monster.fallAction;
            break;

        case 1:
            position[0] = monster.xPos;
            position[1] = monster.yPos + monster.fallAction;
            break;

        case 2:
            position[0] = monster.xPos - monster.idleAction;
            position[1] = monster.yPos;
            break;

        case 3:
            position[0] = monster.xPos + monster.idleAction;
            position[1] = monster.yPos;
            break;
        }
        return position;
    }

    /**
     * buildingRef.speed selects the kind: 2 is a Building and 1 is a RouteSprite. buildingRef is
     * cleared on every path, so each target is handled at most once.
     */
    private boolean applyTarget() {
        if (buildingRef != null) {
            if (buildingRef.speed == 2) {
                Building building = (Building)buildingRef;
                // Types 2 and 12 are consumed without running a script.
                if (building.type != 2 && building.type != 12) {
                    if (building.scriptName != null && !building.scriptName.equals("")) {
                        currentScript2 = ResourceLoader.loadScript(building.scriptName);
                        if (currentScript2 != null) {
                            activate();
                            boxId = building.entryId;
                            currentScript2.start("main");
                            buildingRef = null;
                            return true;
                        }
                    }
                } else {
                    buildingRef = null;
                    return true;
                }
            } else if (buildingRef.speed == 1) {
                RouteSprite routeSprite = (RouteSprite)buildingRef;
                if (!routeSprite.blinkForever) {
                    currentLevel = routeSprite.entryId;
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
     * yPos - frameHeight. flipX stays true only while the actor moves freely, and it ends false
     * after any snap.
     */
    public void moveObject(Actor actor, int dx, int dy, boolean allowCollision) {
        short xPos = actor.xPos;
        short yPos = actor.yPos;
        short frameWidth = actor.frameWidth;
        short frameHeight = actor.frameHeight;
        short halfWidth = (short)(frameWidth / 2);
        short aTop = (short)(yPos - frameHeight);
        int absDx = 0;
        actor.flipX = true;

        if (dx != 0) {
            while (absDx < Math.abs(dx)) {
                // Each try takes the whole remaining distance (at least 1), so an unblocked axis
                // finishes in one pass.
                int tmpAbsDx = Math.max(Math.abs(dx) - absDx, 1);
                int isLeft = dx > 0 ? 0 : 1;
                // 2 and 3 are the left and right slots of blockBounds. The XOR picks the opposite
                // edge of the blocking tile: moving left snaps to its right edge, and moving right
                // snaps to its left edge.
                int dmn = isLeft != 0 ? 2 : 3;
                int adOfs = tmpAbsDx + halfWidth;
                int a00 = xPos + (isLeft != 0 ? -adOfs : adOfs);

                // Whole body blocked: snap against the blocking tile
                if (!canMoveTo(xPos - halfWidth + (isLeft != 0 ? -tmpAbsDx : tmpAbsDx), aTop, frameWidth, frameHeight, actor)) {
                    // Reads blockBounds as the failed check above left it. For example, moving
                    // right into a tile whose left edge is 48, with halfWidth 8, puts the centre x
                    // at 40.
                    xPos = (short)(blockBounds[dmn ^ 1] + (isLeft != 0 ? (int) halfWidth : -halfWidth));
                    actor.flipX = false;
                    actor.currentAction = -1;
                    break;
                }

                int topClear = 1;
                int bottomClear = 1;
                short snapX = 0;

                // Probes the leading edge at head height and at feet height separately, so a
                // partial block can report which end was still clear.
                if (!isPassable(a00, aTop, actor)) {
                    snapX = (short)(blockBounds[dmn ^ 1] + (isLeft != 0 ? (int) halfWidth : -halfWidth));
                    actor.flipX = false;
                    topClear = 0;
                }
                if (!isPassable(a00, yPos, actor)) {
                    snapX = (short)(blockBounds[dmn ^ 1] + (isLeft != 0 ? (int) halfWidth : -halfWidth));
                    actor.flipX = false;
                    bottomClear = 0;
                }
                // currentAction reports the contact. 0 means only the head side was clear, 1 means
                // only the feet side was clear, and -1 means fully blocked.
                if (!actor.flipX) {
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
                if (actor.flipX) {
                    xPos += (short)(isLeft != 0 ? -tmpAbsDx : tmpAbsDx);
                    absDx += Math.abs(tmpAbsDx);
                }
            }
        }

        if (dy != 0) {
            int absDy = 0;
            while (absDy < Math.abs(dy)) {
                int tmpAbsDy = Math.max(Math.abs(dy) - absDy, 1);
                int isUp = dy > 0 ? 0 : 1;
                // 0 and 1 are the top and bottom slots of blockBounds. Moving up snaps the feet to
                // the tile's bottom plus frameHeight. Moving down snaps them to the tile's top.
                int boundIndex = isUp != 0 ? 0 : 1;
                if (!canMoveTo(xPos - halfWidth, aTop + (isUp != 0 ? -tmpAbsDy : tmpAbsDy), frameWidth, frameHeight, actor)) {
                    // The stored top is tileY * 16 - 1, so a falling actor lands one pixel above
                    // the tile. For tileY 5 that is y = 79.
                    yPos = (short)(blockBounds[boundIndex ^ 1] + (isUp != 0 ? frameHeight : (short) 0));
                    actor.flipX = false;
                    actor.currentAction = -1;
                    break;
                }

                int leftClear = 1;
                int edgeClear = 1;
                int rightClear = 1;
                short snapY = 0;

                if (!isPassable(xPos, yPos + (isUp != 0 ? -tmpAbsDy - frameHeight : tmpAbsDy), actor)) {
                    snapY = (short)(blockBounds[boundIndex ^ 1] + (isUp != 0 ? frameHeight : (short) 0));
                    actor.flipX = false;
                    edgeClear = 0;
                }
                if (!actor.flipX) {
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
                if (actor.flipX) {
                    yPos += (short)(isUp != 0 ? -tmpAbsDy : tmpAbsDy);
                    absDy += Math.abs(tmpAbsDy);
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
                if (RandomUtil.rectOverlap(px - player.frameWidth / 2, py - player.frameHeight, player.frameWidth, player.frameHeight,
                                targetX, targetY, 16, 16)) {
                    // Load or reuse cached script
                    String script2 = (String)eventSpriteList.elementAt(i);
                    // The script is reused while the same file is hit and reloaded when the file
                    // changes or the last load gave null.
                    if (!currentNpcId.equals(script2) || npcDialog == null) {
                        npcDialog = ResourceLoader.loadScript(script2);
                        currentNpcId = script2;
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

    public void update() {
        if (sceneState == 1) {

            // Handle hint/text popup dismissal
            if (GameCanvas.hintActive) {
                if (GameCanvas.consumeKey(262144)) {
                    // Confirm - close hint and resume dialog with true
                    if (GameCanvas.hintType == 0 && dialog != null) {
                        dialog.setRunning(true);
                        dialog.setResult(true);
                        dialog = null;
                    }
                    GameCanvas.hideHint(true);
                } else if (GameCanvas.consumeKey(524288)) {
                    // Cancel/back - close hint and resume dialog with false
                    if (GameCanvas.hintType == 0 && dialog != null) {
                        dialog.setRunning(true);
                        dialog.setResult(false);
                        dialog = null;
                    }
                    GameCanvas.hideHint(true);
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

            // exitY counts the shakes left. One shake fires every musicVolume * 12 ticks.
            if (exitY > 0) {
                exitX++;
                if (exitX > musicVolume * 12) {
                    exitX = 0;
                    exitY--;
                    setShake(1, 2, shakeTotal);
                }
            }

            // Countdown; runs the end script when it expires
            if (drawSunFlag) {
                pendingCounter++;
                // The countdown lasts pendingMapId * 12 ticks. The shown number is pendingMapId -
                // pendingCounter / 12, so 30 with a counter of 50 shows 26. When it expires it
                // stops the shakes and runs the end script.
                if (pendingCounter > pendingMapId * 12) {
                    drawSunFlag = false;
                    exitY = 0;
                    ResourceLoader.loadScript("/npc/end.s").start("main");
                } else {
                    RandomUtil.showTimedText(5, "" + (pendingMapId - pendingCounter / 12), GameCanvas.screenWidth - 25, 5, 16, 21, 2000);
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
        particles2.removeAllElements();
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
        RecordStore.deleteStore("event");

        // Open store for writing
        RecordStore store = new RecordStore();
        store.openStore("event");

        try {
            // Save basic game state
            store.writeBoolean(isRunning);
            store.writeString(saveName);
            store.writeString(defaultMapName);
            store.writeShort(cameraTargetY);
            store.writeShort(cameraTargetX);
            store.writeShort(cameraY2);
            store.writeShort(cameraX);

            // Save player position and direction
            store.writeShort(player.xPos);
            store.writeShort(player.yPos);
            store.writeInt(player.direction);
            store.writeBoolean(player.paused);
            store.writeShort(player.hp);

            saveLabels(store);
            saveAll(store);
            store.writeBoolean(flyKeyHeld);
            store.writeBoolean(canAttackEnemy);
            store.writeBoolean(canAttack);
            store.writeBoolean(NoteScreen.canStore);
            store.writeString(GameInfo.version);
            store.writeBoolean(continuanceActive);
            // The reader must follow the same write order. continuances appear only when the flag
            // is set, as an int count followed by four shorts per entry.
            if (continuanceActive) {
                int size = continuances.size();
                store.writeInt(size);
                for (int i = 0; i < size; i++) {
                    short[] short1 = (short[])continuances.elementAt(i);
                    store.writeShort(short1[0]);
                    store.writeShort(short1[1]);
                    store.writeShort(short1[2]);
                    store.writeShort(short1[3]);
                }
            }
            store.writeByte(cameraSpeedB);
            store.writeString(GameCanvas.musicPath);
            store.writeBoolean(drawSunFlag);
            store.writeShort(exitY);
            store.writeShort(kills);
            store.writeShort(kills);
            store.writeString(fightScreenId);
            store.writeInt(commandCount);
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
        activeDialog = new RecordStore();
        // The store is kept open in activeDialog for the whole new game.
        activeDialog.openStore("event");
        NoteScreen.canStore = true;
        gameState2 = 2;
        resetGame();
        setStage(0);
        // Clears the scene stack so this scene is the only one on it.
        GameCanvas.resetSceneStack();
        GameCanvas.pushScene(this);
    }

    /**
     * Spawns a map object based on type.
     * Used by tile map system to place enemies, arrows, decorations and buildings.
     */
    public boolean spawnMapObject(int objectType, int objectId, int mapX, int mapY, String param, int flag) {
        // (char)44 is a comma, so param is a comma-separated list.
        String[] params = RandomUtil.split(param, (char)44);
        switch (objectType) {
        case 2:
            // Snaps to the tile: mapX 37 gives tile 2, so spawnX is 40 and spawnY is the bottom of
            // the tile.
            int i = mapX / 16;
            int j = mapY / 16;
            Monster monster = new Monster(this);
            boolean flag1 = false;
            if (enemyActions[objectId] != null) {
                // A zero entry ends the candidate list. Each candidate is rolled with nextInt(100)
                // <= its chance, and the first success wins.
                for (int k = 0; k < enemyActions[objectId].length && enemyActions[objectId][k] != 0; k++) {
                    if (RandomUtil.nextInt(100) <= enemyIdTable[objectId][k]) {
                        monster.loadEnemy(enemyActions[objectId][k]);
                        flag1 = true;
                        break;
                    }
                }
            }
            else {
                monster.loadEnemy(Integer.parseInt(params[RandomUtil.nextInt(params.length)]));
            }
            if (flag1) {
                monster.spawnX = (short)(i * 16 + 8);
                monster.spawnY = (short)((j + 1) * 16);
                monster.setPosition(monster.spawnX, monster.spawnY);
                monster.direction = 1;
                monster.setVisible(true);
                monster.visible = isRunning;
                monster.enabled = true;
                addActor(monster);
            }
            break;

        case 4: // '\004'
            spawnArrow(objectId, mapX, mapY);
            break;

        case 6: // '\006'
        case 7: // '\007'
            Actor decoration = new Actor(this);
            decoration.setPosition(mapX, mapY);
            // A single name loads /map/<name> for both files. Two names are used as given.
            if (params.length == 1) {
                decoration.animation = ResourceLoader.loadAnimation((new StringBuffer()).append("/map/").append(params[0]).toString(),
                        (new StringBuffer()).append("/map/").append(params[0]).toString());
            } else {
                decoration.animation = ResourceLoader.loadAnimation(params[0], params[1]);
            }
            decoration.animation.setAnimation(objectId);
            // A random start frame keeps copies of the same decoration out of step.
            decoration.animation.setFrame((byte) RandomUtil.nextInt(decoration.animation.getCount()));
            if (objectType == 7) {
                decoration.setDepth(1);
            }
            addActor(decoration);
            break;

        case 8: // '\b'
        case 9: // '\t'
        case 10: // '\n'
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
            building.animation.setAnimation(objectId);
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

}
