package unnamed;
import java.util.Vector;

public class GameScene extends BaseScene implements Updatable, Updatable2 {

    public static TileMap camera;

    public static byte cameraSpeed = 50;

    private static short savedX;

    private static short savedIndex;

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

    public static ScriptReader activeScript;

    public static ScriptReader bldgScript;

    private static short savedY;

    public static boolean autoMove;

    private static Vector eventSpriteList = new Vector<>();

    static Actor cursorSprite;

    public static boolean autoHeal;

    public static boolean isSfxOn;

    Actor aimCursor;

    public static boolean canShoot = true;

    public static boolean stopped = false;

    static short hitX;

    static short hitY;

    static boolean hitActive;

    static Vector dialogChoices;

    public static Vector messages = new Vector<>();

    public static SkillProjectile activeSkill;

    public static Actor buildingRef;

    public static RouteSprite activeNpc;

    public static Building boxBuilding;

    static boolean armed;

    public static boolean enabled = true;

    public static boolean changed;

    public static boolean continuanceActive;

    public static Vector continuances;

    static Vector seenIds = new Vector<>();

    public static int frameCounter = 0;

    private static byte shakeType = 0;

    public static byte difficulty;

    public static short shakeTotal;

    public static int shakeTime = 0;

    public static boolean combatEnabled = true;

    public static boolean autoSave = true;

    public static short enemyHpPercent;

    public static short killFilter = 0;

    public static short enemyCount = -1;

    public static short lastSlot = -1;

    public static Monster currentEnemy;

    public static boolean gameOver;

    private static ScriptReader gameOverScreen;

    private Vector deadUnits = new Vector<>();

    byte enemyTick;

    public static boolean restartRequested;

    public static boolean isDialogOpen;

    private static String fightScreenId = "";

    private static byte commandCount = -1;

    static Vector activeMessages = null;

    // Slots around the player: up, down, left, right
    public static short[][] gameMenu2 = new short[4][2];

    public static boolean drawEnabled = true;

    public byte pendingState;

    public static boolean isTipShown;

    public static boolean drawSun;

    static Monster bossRef;

    public static boolean isMenuOpen;

    public static boolean aimMode;

    public static boolean isBossFight;

    public static boolean hideEnemies;

    public static boolean isFrozen;

    static boolean paused = true;

    public static boolean drawAim;

    public static boolean dimFlag;

    public static boolean blackScreenOn;

    public static boolean active = true;

    public static boolean bannerVisible;

    public static String saveName;

    public static boolean canGlide;

    public static byte chapter;

    public static boolean finished;

    private void spawnUnit(int i, int j, int k, int i2, int j2, boolean flag) {
        Monster unit = new Monster(this);
        unit.loadType(i);
        unit.shotType = (byte) j;
        unit.dropBonus = 0;
        // The unit's home is the middle of a 16 px tile column and the bottom edge of the tile
        // row: tile (3, 2) gives (56, 48).
        unit.homeX = (short) (k * 16 + 8);
        unit.homeY = (short) ((i2 + 1) * 16);
        unit.setPosition(unit.homeX, unit.homeY);
        // j2 below 4 is a plain facing; 4 and above is also used as the action to play, with the
        // facing taken modulo 4.
        unit.direction = (byte) (j2 % 4);
        if (flag) {
            unit.startSkill();
        } else if (j2 < 4) {
            unit.resetAction(true);
        } else {
            unit.sprite.setAction(j2);
        }
        addActor(unit);
    }

    private Monster findUnit(int i) {
        // Searching from the end returns the match at the highest index; null when no unit has
        // that shotType.
        for (int j = enemyList.size() - 1; j >= 0; j--) {
            Monster unit = (Monster) enemyList.elementAt(j);
            if (unit.shotType == i) return unit;

        }

        return null;
    }

    /**
     * The second argument is y and the third is x.
     */
    private void spawnArrow(int i, int j, int _cc) {
        Actor spr = new Actor(this);
        spr.setPosition(_cc, j);
        spr.sprite = ResourceLoader.loadSprite("/arrow", "/arrow");
        spr.tag = (short) i;
        spr.setAnimation(i);
        spr.persistent = true;
        spr.zOffset = 0;
        addEntity(spr);
    }

    public static void setLevelSeed(int seed) {
    }

    public static void onEffect(Item item, boolean flag) {
    }

    public void enterScreen(String mapName, ScriptReader savedScript) {
        saveName = mapName;
        setPhase(0);
        pendingState = 1;
        Animation.locked = true;
        // The overlay is hidden and other scenes are cleared before this scene becomes active. The
        // saved script is kept inactive until later resumed.
        if (MainCanvas.isShowing(MainCanvas.overlay)) MainCanvas.overlay.hide();
        MainCanvas.clearScenes();
        MainCanvas.setActiveScene(this);
        activeScript = savedScript;
        activeScript.setActive(false);
    }

    public void setLookSprite(int id, int frame, int hitBoxIndex) {
        RouteSprite spr = null;
        // id 0 selects the player; any other id is looked up in npcList. A frame of -1 removes the
        // look.
        if (id == 0) spr = player; else spr = (RouteSprite) findByType(id, npcList);
        if (spr != null) {
            if (frame == -1) spr.setLook(null, 0, 0); else spr.setLook(ResourceLoader.loadSprite("/look.sprite", "/look.png"), frame, hitBoxIndex);
        }
    }

    public void setUnitSprite(int id, int frame, int hitBoxIndex) {
        Monster unit = null;
        for (int i = enemyList.size() - 1; i >= 0; i--) {
            unit = (Monster) enemyList.elementAt(i);
            if (unit.shotType == id) {
                if (frame == -1) unit.setLook(null, 0, 0); else unit.setLook(ResourceLoader.loadSprite("/look.sprite", "/look.png"), frame, hitBoxIndex);
                return;
            }
        }

    }

    public static void removeEntity(Actor script) {
        npcList.removeElement(script);
        changed = true;
    }

    public static void removeProjectile(Building proj) {
        buildingList.removeElement(proj);
        changed = true;
    }

    public static void removeUnit(Actor unit) {
        if (unit != null) {
            // Kind 3 units also release their sprite resource when removed.
            if (((Monster) unit).kind == 3) {
                ResourceLoader.release(unit.sprite.key);
                switch (((Monster) unit).aiParam) {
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
        particles2.removeAllElements();
        if (drawList != null) {
            for (int i = 0; i < drawList.length; i++) {
                if (drawList[i] == null) continue;
                // Entries on layer 3 survive a level clear; the array keeps its length.
                if (drawList[i].layer != 3) drawList[i] = null;
            }

        }
        cursorSprite = null;
        currentScript2 = null;
        npcDialog = null;
        armed = false;
        buildingRef = null;
        boxBuilding = null;
        bossRef = null;
        activeMessages = null;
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
        Monster.difficultyLevel = 1;
        Item.dirty = true;
        enemyCount = -1;
        currentEnemy = null;
        lastSlot = -1;
        commandCount = -1;
        messages = new Vector();
        blackScreenOn = false;
        bannerVisible = false;
        active = true;
        isSfxOn = false;
        dialogChoices = null;
        ResourceLoader.clearSprites();
        ResourceLoader.clearImages();
        ResourceLoader.clearScripts();
        Item.resetAll();
        Monster.cache = null;
        SkillProjectile.current = null;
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
        GameUtil.reset();
        resetGame();
        if (camera != null) {
            // The map is released before the shared instance is cleared, while it can still be
            // reached.
            camera.release();
            TileMap.instance = null;
            camera = null;
        }
        player = null;
        drawList = null;
        System.gc();
    }

    public static void setShake(int _shakeType, int _shakeSpeed, int _shakeTime) {
        // A new shake replaces the running one only when none is running or the request is type 0.
        // Resetting frameCounter lets shakeScreen double the amount on the first frame.
        if (shakeType == 0 || _shakeType == 0) {
            shakeType = (byte) _shakeType;
            difficulty = (byte) _shakeSpeed;
            shakeTime = _shakeTime;
            shakeTotal = (short) shakeTime;
            frameCounter = 0;
        }
    }

    public void update() {
        frameCounter++;
        if (!isMenuOpen && !isFrozen) {
            preUpdate();
            for (int i = 0; i < gameMenu2.length; i++) {
                // Slots sit 24 px above and below and 30 px to the left and right: with the player
                // at (100, 80), slot 0 is (100, 56) and slot 3 is (130, 80).
                gameMenu2[i][0] = (short) (player.x + (i < 2 ? 0 : 1) * ((i == 2 ? -1 : 1) * 30));
                gameMenu2[i][1] = (short) (player.y + (i < 2 ? 1 : 0) * ((i == 0 ? -1 : 1) * 24));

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
                updateExtras();
                updateHazards();
                updateProjectileList();
                updateReserved();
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
                if (player.useAltRange) {
                    aimCursor.setPosition(player.x, Math.min(camera.mapHeight - 20, player.y + player.altRangeY));
                } else switch (player.direction) {
                    case 0: // '\0'
                        aimCursor.setPosition(player.x, Math.max(20, player.y - player.rangeY - player.headOffset));
                        break;

                    case 1: // '\001'
                        aimCursor.setPosition(player.x, Math.min(camera.mapHeight - 20, player.y + player.rangeY));
                        break;

                    case 2: // '\002'
                        aimCursor.setPosition(Math.max(20, player.x - player.rangeX - player.width / 2), player.y - player.height / 2);
                        break;

                    case 3: // '\003'
                        aimCursor.setPosition(Math.min(camera.mapWidth - 20, player.x + player.rangeX + player.width / 2), player.y - player.height / 2);
                        break;

                    default:
                        break;
                }
                aimCursor.setAnimation(0);
            }
            aimCursor.update();
            // When the nearest target exists, is alive and is hittable, it is hit directly. When
            // it exists but is not hittable, nothing happens. With no target, or a dead one, the
            // attack effect is played at the cursor instead.
            if (player.isAttacking()) if (bossRef != null && bossRef.state != 5 && bossRef.state != 4) {
                if (bossRef.hittable) {
                    engageTarget(player, bossRef);
                    if (bossRef.kind == 2) spawnDanwu(0, bossRef.x, bossRef.y - 50); else spawnMonsterEffect(0, bossRef, 1);
                }
            } else {
                spawnDanwu(1, aimCursor.x, aimCursor.y);
            }
        }
    }

    private void regenPlayer() {
        if (autoHeal) {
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
                if (player.hittable) if (GameUtil.intersects(player.x, player.y, 1, 1, paral_data[0], paral_data[1], paral_data[2], paral_data[3])) {
                    player.addHp(-1);
                    player.setAction(-1, false);
                    player.stunTime = 5;
                    player.hittable = false;
                    if (player.hp <= 0) player.state = 5;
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
            if (drawList[i] == null || !drawList[i].alive) continue;
            if (!isClear(drawList[i]) || drawList[i].state != 0) drawList[i].update();
        }

        // Walking the list backwards lets an update remove its own entry without skipping another.
        for (int i_7 = arrowList.size() - 1; i_7 >= 0; i_7--) ((Actor) arrowList.elementAt(i_7)).update();

    }

    private void updatePlayerTick() {
        enemyTick++;
        // The interval in equipped[1].value is counted by a byte, so it only fires for values
        // below 127.
        if (player.state == 0 && (player.hp <= player.maxHp)) if (Item.equipped[1] != null && enemyTick > Item.equipped[1].value) {
            enemyTick = 0;
            player.addHp(1);
        }
        if (Item.equipped[0] != null && Item.equipped[0].reloading)
        Item.equipped[0].reload(Item.equipped[0].value);
    }

    private void updateReserved() {
    }

    public void onGameOver(boolean flag) {

        gameOver = false;
        gameOverScreen.run("over");
    }

    public void requestRestart() {
        restartRequested = true;
    }

    private void updateProjectileList() {
        for (int i = buildingList.size() - 1; i >= 0; i--) {
            Building proj = (Building) buildingList.elementAt(i);
            if (proj == null) continue;
            switch (proj.mode) {
                default:
                    break;

                case 6: // '\006'
                    if (proj.sprite.isLoopDone()) {
                        proj.lifetime--;
                        if (proj.lifetime <= 0) removeProjectile(proj);
                    }
                    break;

                case 12: // '\f'
                case 2: // '\002'
                    // hitsLeft counts down past zero: a value of 2 breaks on the third hit. In one
                    // frame the player's projectiles remove at most one hit, and a melee attack
                    // can remove one more.
                    if (proj.hitsLeft >= 0)
                    {
                        if (!isClear(proj)) {
                            for (int j = traps.size() - 1; j >= 0; j--) {
                                SkillProjectile danwu = (SkillProjectile) traps.elementAt(j);
                                if (danwu.owner.equals(player) && danwu.hits(proj)) {
                                    proj.hitsLeft--;
                                    spawnDanwu(0, proj.x, proj.y - 20);
                                    break;
                                }
                            }

                            // Mode 12 can only be hit by projectiles, never by a melee attack.
                            if (proj.mode != 12) if (player.isAttacking()) if (player.inRange(proj)) {
                                proj.hitsLeft--;
                                spawnDanwu(0, proj.x, proj.y - 20);
                            }
                        }
                    } else {
                        proj.setAnimation(1);
                        if (proj.sprite.isFinished()) {
                            savedY = proj.tag;
                            // The script is loaded and run only when its name differs from the
                            // last one run here, so breaking several objects that share a script
                            // runs it once.
                            if (currentScript2 == null || !currentScript2.name.equals(proj.scriptName)) {
                                currentScript2 = ResourceLoader.loadScript(proj.scriptName);
                                if (currentScript2 != null) {
                                    clearCaches();
                                    currentScript2.run("main");
                                }
                            }
                            removeProjectile(proj);
                        }
                    }
                    break;

                case 5: // '\005'
                    // Each axis moves by at most its step and never past the target: x 10 toward
                    // 25 with step 4 goes 14, 18, 22, 25.
                    int i3 = Math.min(proj.stepX, Math.abs(proj.x - proj.targetX));
                    int j3 = Math.min(proj.stepY, Math.abs(proj.y - proj.targetY));
                    if (proj.x < proj.targetX) proj.x += i3; else if (proj.x > proj.targetX) proj.x -= i3;
                    if (proj.y < proj.targetY) proj.y += j3; else if (proj.y > proj.targetY) proj.y -= j3;
                    // On arrival the waiting building script is resumed once and the object drops
                    // to mode 0, so this case stops running for it.
                    if (proj.x == proj.targetX && proj.y == proj.targetY) {
                        if (bldgScript != null) {
                            bldgScript.setActive(true);
                            bldgScript = null;
                        }
                        proj.mode = 0;
                    }
                    break;

                case 4: // '\004'
                    if (proj.hitsLeft > 0) {
                        // The prompt area reaches 30 px to either side and 25 px above or below.
                        // The prompt is raised only while no choices are open, and leaving the
                        // area closes it.
                        if (Math.abs(player.x - proj.x) < 30 && Math.abs(player.y - proj.y) < 25) {
                            boxBuilding = proj;
                            if (dialogChoices == null) {
                                hitY = (short) (proj.y - proj.sprite.getHeight());
                                hitX = proj.x;
                                hitActive = true;
                                handleScriptCommand("0");
                            }
                        } else {
                            boxBuilding = null;
                            dialogChoices = null;
                            hitActive = false;
                            continue;
                        }
                        break;
                    }
                    // With no hits left the object just turns to face the player.
                    proj.setAnimation(player.facing());
                    break;
            }
        }
    }

    private void checkTriggers() {
        boolean trigger = false;
        if (enemyCount != -1) {
            int size = enemyList.size();
            int count = 0;
            // killFilter picks which live units count: above 0 it matches tag, below 0 it matches
            // shotType against its negation (-3 counts shotType 3), and 0 counts every live unit.
            if (killFilter > 0) {
                for (int i = size - 1; i >= 0; i--) {
                    Monster unit = (Monster) enemyList.elementAt(i);
                    if (unit.alive && unit.tag == killFilter) count++;
                }
            } else if (killFilter < 0) {
                for (int i = size - 1; i >= 0; i--) {
                    Monster unit = (Monster) enemyList.elementAt(i);
                    if (unit.alive && unit.shotType == -killFilter) count++;
                }
            } else {
                for (int i = size - 1; i >= 0; i--) {
                    Monster unit = (Monster) enemyList.elementAt(i);
                    if (unit.alive) count++;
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
                if (currentEnemy.lifeState == 4) {
                    trigger = true;
                    currentEnemy = null;
                }
            } else if (currentEnemy.hp <= currentEnemy.maxHp * enemyHpPercent / 100) {
                trigger = true;
                currentEnemy.setMode(0);
                currentEnemy.stunTime = 20;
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
            activeMessages = null;
            player.resetAction(true);
            ScriptReader fightScript = ResourceLoader.loadScript(fightScreenId);
            fightScript.setActive(true);
            clearCaches();
            // The entry name carries commandCount, so a count of 2 runs "fight2".
            fightScript.run("fight" + commandCount);
        }
    }

    private void shakeScreen() {
        switch (shakeType) {
            case 0: // '\0'
            default:
                break;

            case 1: // '\001'
                if (frameCounter % 2 == 1) {
                    camera.offsetY += difficulty;
                    break;
                }
                camera.offsetY -= difficulty;
                break;

            case 2: // '\002'
                if (frameCounter % 2 == 0) {
                    camera.offsetX += difficulty;
                    break;
                }
                camera.offsetX -= difficulty;
                break;

            case 3: // '\003'
                if (frameCounter % 4 == 0) camera.offsetX += 4; else if (frameCounter % 4 == 2) camera.offsetX -= 4;
                if (frameCounter % 4 == 1) camera.offsetY -= 4; else if (frameCounter % 4 == 3) camera.offsetY += 4;
                break;

            case 4: // '\004'
                if (frameCounter % 2 == 0) camera.offsetX++; else camera.offsetX--;
                if (frameCounter % 2 == 0) camera.offsetY++; else
                    camera.offsetY--;
                break;
        }
        // A negative shakeTime never counts down, so that shake runs until setShake is called with
        // type 0. The first shaken frame (frameCounter 1) runs at the given amount and later
        // frames run at double, so speed 3 gives 3, then 6, 6, ... The amount is halved again when
        // the count reaches 0.
        if (shakeTime == 0) shakeType = 0; else if (shakeTime > 0) {
            shakeTime--;
            if (frameCounter == 1) difficulty *= 2;
            if (shakeTime == 0) difficulty /= 2;
        }
    }

    private void updateHazards() {
        for (int i = effectList.size() - 1; i >= 0; i--) {
            Item effect = (Item) effectList.elementAt(i);
            effect.update();
            // A target coordinate of 0 on either axis means the effect has no target, so it
            // neither hops nor moves.
            if (effect.targetX != 0 && effect.targetY != 0) {
                byte wy[] = {
                        -3, -5, -7, -8, -6, -3, -1
                };
                // The hop table is walked once, one entry per frame, while hopIndex stays inside
                // it; past the end hopY stays 0.
                if (effect.hopIndex >= 0 && effect.hopIndex < wy.length) effect.hopY = wy[effect.hopIndex++]; else effect.hopY = 0;

                if (effect.x == effect.targetX && effect.y == effect.targetY) continue;

                // Move halfway toward the target, or the rest of the way when close
                int j = (effect.targetX - effect.x) / 2, k = (effect.targetY - effect.y) / 2, l = effect.targetX - effect.x, i1 = effect.targetY - effect.y;
                if (j < 2) j = l;
                if (k < 2) k = i1;
                if (isWalkable(effect.x + j, effect.y + k) && isClearFor(effect.x + j, effect.y + k, 8, 8, effect)) {
                    effect.setPosition(effect.x + j, effect.y + k);
                } else {
                    effect.targetX = effect.x;
                    effect.targetY = effect.y;
                }

            }
        }

    }

    private void updateUnits() {
        if (!enabled || !combatEnabled || gameState == 0) return;
        int num = 0;
        if (player != null) {
            Monster nearest_2 = null;
            // Only in-range units within 300 px of Manhattan distance can become the aimed target.
            int minDistance = 300;
            for (int i = enemyList.size() - 1; i >= 0; i--) {
                Monster unit = (Monster) enemyList.elementAt(i);
                if (unit == null) continue;

                if (unit.kind == 3 && autoSave) tickSpecial(unit, unit.aiParam);
                if (!unit.alive) continue;

                // A dying unit is settled once. With no drop bonus it is queued as dead and set to
                // lifeState 4, which the defeat trigger in checkTriggers watches for. With a drop
                // bonus it goes to lifeState 3.
                if (unit.lifeState == 2)
                {
                    setLevelSeed(unit.tag);
                    if (unit.dropBonus == 0) {
                        deadUnits.addElement(unit);
                        changed = true;
                        unit.lifeState = 4;
                    } else {
                        unit.lifeState = 3;
                    }
                    continue;
                }
                if (unit.lifeState == 0 && unit.state != 5 && unit.state != 6) {
                    if (!isClear(unit)) {
                        // Track the nearest enemy in range for the aim cursor
                        if (player.inRange(unit)) {
                            int distance = Math.abs(player.x - unit.x) + Math.abs(player.y - unit.y);
                            if (minDistance > distance) {
                                nearest_2 = unit;
                                minDistance = distance;
                            }
                        }
                        if (unit.hittable) {
                            for (int j = traps.size() - 1; j >= 0; j--) {
                                SkillProjectile danwu = (SkillProjectile) traps.elementAt(j);
                                if (danwu != null && player.equals(danwu.owner) && danwu.hits(unit)) {
                                    engageTarget(danwu, unit);
                                    spawnMonsterEffect(0, unit, 1);
                                    break;
                                }
                            }
                        }
                        if (unit.hp <= 0) continue;
                        if ((unit.state == 2 || unit.state == 3) && player.hittable && (unit.kind == 3 || unit.inRange(player))) {
                            engageTarget(unit, player);
                            spawnMonsterEffect(0, player, 1);
                        }
                    }
                    if (autoSave) {
                        if (unit.kind == 5) {
                            steerMonster(unit, player, unit.aiParam, gameMenu2[num][0], gameMenu2[num][1]);
                        } else if (unit.kind == 1) {
                            tickRanged(unit, (int) unit.aiParam);
                        } else if (unit.kind == 4) tickApproach(unit, unit.aiParam); else if (unit.kind == 2) tickChase(unit, unit.aiParam);
                        // Each steered unit takes the next slot around the player; from the fourth
                        // unit on they all share slot 3.
                        num++;
                        num = Math.min(3, num);
                    }
                }
            }

            if (nearest_2 != null) {
                // The cursor flashes only when the target changes, not every frame on the same
                // one.
                if (!nearest_2.equals(bossRef)) aimCursor.flash(1, 2);
                bossRef = nearest_2;
                aimCursor.setPosition(nearest_2.x, nearest_2.y - (nearest_2.height / 2));
            } else {
                bossRef = null;
            }
        }

        for (int i = particles2.size() - 1; i >= 0; i--) {
            Actor particle = (Actor) particles2.elementAt(i);
            switch (particle.tag) {
                default:
                    break;

                case 0: // '\0'
                    if (particle.state == 2) {
                        if (particle.sprite.isFinished()) {
                            particle.lifetime = -1;
                        }
                        break;
                    }
                    // A tag 0 particle flies until its lifetime runs out or it hits, then plays
                    // its end animation and is removed when that finishes.
                    if (particle.lifetime == 0 || particle.state == 1) {
                        particle.state = 2;
                        particle.setAnimation(1);
                        break;
                    }
                    particle.lifetime--;
                    particle.x += particle.stepX;
                    particle.y += particle.stepY;
                    break;

                case 1: // '\001'
                case 3: // '\003'
                    particle.lifetime--;
                    particle.x += particle.stepX;
                    particle.y += particle.stepY;
                    break;

            }
            // Removal runs before the hit test, so a particle dropped this frame cannot hit the
            // player.
            if (particle.lifetime < 0) {
                particle.sprite = null;
                particles2.removeElementAt(i);
                changed = true;
                continue;
            }
            // Only particles still in flight (state 0) can hit, so each deals at most one hit.
            if (player.hittable && particle.state == 0 && particle.sprite != null && particle.sprite.collides(player.sprite)) {
                engageTarget(particle, player);
                spawnMonsterEffect(0, player, 1);
                particle.state = 1;
            }
        }

    }

}
