package unnamed;

import java.util.Vector;

/**
 * Scene state lives mostly in static fields shared by all instances. Each process*Command method
 * consumes one command's arguments from the reader and returns false for commands it does not
 * know.
 */
public class GameScene extends BaseScene implements Updatable, Updatable2 {
    public static TileMap camera;
    public static byte cameraSpeed = 50;
    public static ScriptReader dialog;
    public static Monster player;
    public static Vector actors = new Vector<>();
    private static Vector buildings = new Vector<>();
    public static Vector enemyList = new Vector<>();
    private static Vector particles = new Vector<>();
    private static Vector projectiles = new Vector<>();
    private static Vector entityList = new Vector<>();
    private static Vector eventSpriteList = new Vector<>();
    public static Vector objectList = new Vector<>();
    private static ScriptReader waitingScript;
    public static ScriptReader dialog2;
    public static ScriptReader bldgScript;
    private static short boxId;
    public static boolean autoMove;
    public static boolean canAttack = true;
    private static Vector pendingList = new Vector<>();
    static String touchSfcScript = "/npc/touch.s";
    static short eventX;
    public static boolean isDemo;
    public static boolean boosted;
    public static boolean canKeyNum1 = true;
    public static boolean canShoot = true;
    public static boolean canFly;
    public static boolean flyKeyHeld;
    public static boolean paused = false;
    public static byte killNum;
    public static boolean dirty2;
    static short hitX;
    static short hitY;
    static boolean peUtil;
    static ScriptReader lastPanel;
    public boolean autoMoveDefault;
    boolean isDirty;
    boolean isActive;
    public static SkillProjectile activeSkill;
    public static Actor buildingRef;
    public static Building boxBuilding;
    static boolean busy;
    public static boolean canAttackEnemy = true;
    public static boolean eventActive;
    public static boolean continuanceActive;
    public static short eventY;
    public static boolean combatEnabled = true;
    public static boolean enabled = true;
    public static boolean setMaxP;
    public static boolean autoCombat = true;
    public static boolean repetitionActive;
    private static ScriptReader repetitionScript;
    private static byte fightCount = -1;
    public static boolean bossRunEnabled = true;
    public static byte bossLevel;
    public static boolean drawSun;
    static Monster bossRef;
    public static boolean mapReady;
    public static boolean screenShadowActive;
    public static boolean screenShadowMode;
    public static ScriptReader screenEffectScript;
    public static boolean drawNoMap;
    public static boolean noMapOption;
    public static boolean circularMapActive;
    public static short circularMapOffset;
    public static short circularMapStep;
    static boolean drawAim = true;
    public static boolean dimActive;
    static boolean illusoryActive;
    boolean illusoryMode;
    String fightLevelName;
    String[] fightLevelNames;
    byte fightLevelIndex;
    boolean fightLevelActive;
    public short selectedIndex;
    public static boolean canGlide;
    private boolean particlesActive;
    public static boolean arrowVisible;

    /*
     * Process command strings from ScriptReader.
     * Returns true if command was handled, false otherwise.
     */
    private boolean processActorCommand(ScriptReader scriptReader, String command) {
        if (command.equals("setTeachKey")) {
            this.isActive = scriptReader.readBool();
            this.isDirty = scriptReader.readBool();
            // 按键说明
            String keys = scriptReader.readString();
            peUtil = false;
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
                scriptReader.setWaiting(false);
            } else {
                lastPanel = null;
            }
        } else if (command.equals("clearTeachKey")) {
            clearTeachKey();
        } else if (command.equals("addTeachSite")) {
            // 教学地点
            hitY = (short) scriptReader.readInt();
            hitX = (short) scriptReader.readInt();
            // 按键说明
            String keys = scriptReader.readString();
            peUtil = true;
            this.isDirty = false;
            this.isActive = false;
            buildKeyCodes(keys);
        } else if (command.equals("isEnemyRun")) {
            combatEnabled = scriptReader.readBool();
        } else if (command.equals("isEnemyAI")) {
            setEnemyAi(scriptReader.readBool());
        } else if (command.equals("toFly")) {
            setAutoMove(true, false);
        } else if (command.equals("toLand")) {
            setAutoMove(false, false);
        } else if (command.equals("getIsFly")) {
            scriptReader.writeBool(player.flying);
        } else if (command.equals("isCanFly")) {
            canFly = scriptReader.readBool();
            // The flag is saved right away so it persists without waiting for a regular save.
            NoteScreen.saveGame();
        } else if (command.equals("getIsCanFly")) {
            scriptReader.writeBool(canFly);
        } else if (command.equals("tempCanFly")) {
            flyKeyHeld = scriptReader.readBool();
        } else if (command.equals("mapCanFly")) {
            canShoot = scriptReader.readBool();
        } else if (command.equals("canKeyNum1")) {
            canKeyNum1 = scriptReader.readBool();
        } else if (command.equals("setKillNum")) {
            killNum = (byte) scriptReader.readInt();
            NoteScreen.saveGame();
        } else if (command.equals("tempCanKill")) {
            dirty2 = scriptReader.readBool();
        } else if (command.equals("canKeyKill")) {
            paused = scriptReader.readBool();
        } else if (command.equals("clearSkillSpx")) {
            // Every entry in SkillProjectile.spritePaths is looked up by path and the returned
            // sprite released.
            for (int i = 0; i < SkillProjectile.spritePaths.length; i++) {
                ResourceLoader
                        .releaseSprite(ResourceLoader.loadSprite(SkillProjectile.spritePaths[i]));
            }
        } else if (command.equals("isDemo")) {
            isDemo = scriptReader.readBool();
        } else if (command.equals("setIsSave")) {
            NoteScreen.canStore = scriptReader.readBool();
        } else if (command.equals("getIsSave")) {
            scriptReader.writeBool(NoteScreen.canStore);
        } else if (command.equals("drawSun")) {
            drawSun = scriptReader.readBool();
        } else if (command.equals("drawStar")) {
            particlesActive = true;
        } else if (command.equals("drawSnow")) {
            arrowVisible = true;
        } else if (command.equals("canGlide")) {
            canGlide = true;
        } else if (command.equals("setControl")) {
            if (!scriptReader.readBool()) {
                autoMove = false;
                player.setControlEnabled(false);
            } else {
                autoMove = true;
                setState(1);
                setTarget(player, scriptReader, false);
            }
        } else if (command.equals("searchWay")) {
            int targetY = scriptReader.readInt();
            int targetX = scriptReader.readInt();
            player.searchPath(40, targetX, targetY, scriptReader);
        } else if (command.equals("setCanAttack")) {
            canAttack = scriptReader.readBool();
        } else if (command.equals("setMultiple")) {
            Monster.multiplier = (byte) scriptReader.readInt();
        } else if (command.equals("addAttribute")) {
            player.defense += (short) scriptReader.readInt();
        } else if (command.equals("playSkill")) {
            int data = scriptReader.readInt();
            player.setStance(3);
            activeSkill = new SkillProjectile(this, player);
            activeSkill.loadSkill(data);
            // animStep is copied only after loadSkill, so it takes the state of the loaded skill.
            player.animStep = activeSkill.state;
        } else if (command.equals("addExp")) {
            player.onHit(scriptReader.readInt());
        } else if (command.equals("upgrade")) {
            int data = scriptReader.readInt();

            // A count of zero or less adds no levels, but pendingUpgrade is still set.
            for (int i = 0; i < data; i++) {
                player.levelUp();
            }
            player.pendingUpgrade = true;
        } else if (command.equals("revertHp")) {
            int data = scriptReader.readInt();
            // This is a percentage of max with integer division: maxHp 250 at 50 gives 125. Small
            // values round down to 0, for example maxHp 99 at 1%.
            player.changeHp(player.maxHp * data / 100);
        } else if (command.equals("revertMp")) {
            int data = scriptReader.readInt();
            player.changeMp(player.maxMp * data / 100);
        } else if (command.equals("hpIsFull")) {
            scriptReader.writeBool(player.health == player.maxHp);
        } else if (command.equals("mpIsFull")) {
            scriptReader.writeBool(player.lifeStealPercent == player.maxMp);
        } else if (command.equals("setInvincibility")) {
            player.stormTimer = (short) scriptReader.readInt();
        } else if (command.equals("addAllAttribute")) {
            int data = scriptReader.readInt();
            player.addExperience(data);
            player.addScore(data);
            player.boostMp(data);
        } else if (command.equals("addForce")) {// 增加力量
            int data = scriptReader.readInt();
            player.addScore(data);
        } else if (command.equals("addStamina")) {// 增加体力
            int data = scriptReader.readInt();
            player.addExperience(data);
        } else if (command.equals("clearFightCount")) {
            // -1 is also the field's starting value, so this returns the count to its initial
            // state.
            fightCount = -1;
        } else if (command.equals("screenShadow")) {
            // The screen is captured before the flag is read, so the effect starts from the frame
            // as it was when the command ran.
            captureScreen();
            screenShadowMode = scriptReader.readBool();
            screenShadowActive = true;
            screenEffectScript = scriptReader;
            screenEffectScript.setWaiting(false);
        } else if (command.equals("drawDim")) {
            setDim(scriptReader.readBool(), 0, true);
            // dimActive is checked after setDim, so the reader is kept only when dimming is on.
            // Otherwise the effect script reference is cleared.
            if (dimActive) {
                screenEffectScript = scriptReader;
                screenEffectScript.setWaiting(false);
            } else {
                screenEffectScript = null;
            }
        } else if (command.equals("drawNoMap")) {
            drawNoMap = scriptReader.readBool();
            noMapOption = scriptReader.readBool();
        } else if (command.equals("drawIllusory")) {
            captureScreen();
            illusoryMode = scriptReader.readBool();
            illusoryActive = true;
            dialog2 = scriptReader;
            dialog2.setWaiting(false);
        } else if (command.equals("drawCircularMap")) {
            // render the whole map width offscreen, then restore the screen size
            ResourceLoader.beginOffscreen(0, 0, camera.mapWidth, MainCanvas.screenHeight);
            camera.setViewSize(camera.mapWidth, MainCanvas.screenHeight);
            short savedWidth = MainCanvas.screenWidth;
            MainCanvas.screenWidth = camera.mapWidth;
            TileMap.update(camera);
            TileMap.draw(camera);
            captureScreen();
            MainCanvas.screenWidth = savedWidth;
            TileMap.cache = null;
            camera.setDirty(true);
            camera.setViewSize(MainCanvas.screenWidth, MainCanvas.screenHeight);
            ResourceLoader.endOffscreen();
            circularMapActive = true;
            mapReady = false;
            circularMapStep = (short) scriptReader.readInt();
            // A positive step starts one whole map width to the left. With mapWidth 480 and step
            // 4, the offset starts at -480. A zero or negative step starts at 0.
            if (circularMapStep > 0) {
                circularMapOffset = (short) -camera.mapWidth;
            } else {
                circularMapOffset = 0;
            }
        } else if (command.equals("getObjMapX")) {
            // 0 is the player, positive ids are actors, negative ids are monsters
            int id = scriptReader.readInt();
            Actor target;
            if (id == 0) {
                target = player;
            } else if (id > 0) {
                target = findByType(id, actors);
            } else {
                target = findMonsterById(-id);
            }
            // For an unknown actor or monster id nothing is written back to the reader.
            if (target != null) {
                scriptReader.writeInt(target.getMapX());
            }
        } else if (command.equals("getObjMapY")) {
            int id = scriptReader.readInt();
            Actor target;
            if (id == 0) {
                target = player;
            } else if (id > 0) {
                target = findByType(id, actors);
            } else {
                target = findMonsterById(-id);
            }
            if (target != null) {
                scriptReader.writeInt(target.getMapY());
            }
        } else if (command.equals("getObjX")) {
            int id = scriptReader.readInt();
            Actor target;
            if (id == 0) {
                target = player;
            } else if (id > 0) {
                target = findByType(id, actors);
            } else {
                target = findMonsterById(-id);
            }
            if (target != null) {
                scriptReader.writeInt(target.posX);
            }
        } else if (command.equals("getObjY")) {
            int id = scriptReader.readInt();
            Actor target;
            if (id == 0) {
                target = player;
            } else if (id > 0) {
                target = findByType(id, actors);
            } else {
                target = findMonsterById(-id);
            }
            if (target != null) {
                scriptReader.writeInt(target.posY);
            }
        } else if (command.equals("revivalTime")) {
            Monster.revivalTime = (short) scriptReader.readInt();
        } else if (command.equals("useProp")) {
            PropScreen.canUseProp = scriptReader.readBool();
        } else if (command.equals("toYESNO")) {
            MainCanvas.showConfirm(scriptReader.readString(), 0);
            dialog2 = scriptReader;
            dialog2.setWaiting(false);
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
            fightLevelActive = true;
            dialog2 = scriptReader;
            dialog2.setWaiting(false);
        } else if (command.equals("setRepetition")) {
            repetitionActive = true;
            repetitionScript = scriptReader;
        } else if (command.equals("toMarine")) {
            setMarineMode(scriptReader.readBool());
        } else if (command.equals("isDrawAim")) {
            drawAim = scriptReader.readBool();
        } else {
            return false;
        }
        return true;
    }

    /**
     * Disabling only stops enemies in state 0 whose bossState is not 5, and null entries are
     * skipped. Enabling sets the flag but does not touch existing enemies.
     */
    public static void setEnemyAi(boolean enable) {
        enabled = enable;
        if (!enabled) {
            int i = 0;
            for (int len = enemyList.size(); i < len; i++) {
                Monster enemy = (Monster) enemyList.elementAt(i);
                if (enemy != null && enemy.state == 0 && enemy.bossState != 5) {
                    enemy.setControlEnabled(false);
                }
            }
        }

    }

    private boolean processBuildingCommand(ScriptReader scriptReader, String command) {
        if (command.equals("addBox")) {
            int data1 = scriptReader.readInt();
            int data2 = scriptReader.readInt();
            String spritePath = scriptReader.readString();
            // Java evaluates arguments left to right, so the first inline readInt() fills the
            // first parameter and the second fills the second. Reordering the reads changes which
            // value goes where.
            addEnemyOfType(scriptReader.readInt(), scriptReader.readInt(),
                    Building.spriteNames[0],
                    Building.imageNames[0],
                    spritePath, data2 * 16 + 8,
                    (data1 + 1) * 16, 0, (data1 + 1) * 16);
        } else if (command.equals("openBox")) {
            int state = scriptReader.readInt();
            setBoxLabel(scriptReader.readInt(), state);
            // State 1 opens the box and state 2 removes it. Any other state only updates the
            // label.
            if (state == 1) {
                boxBuilding.setOpened(1);
            } else if (state == 2) {
                removeProjectile(boxBuilding);
            }
        } else if (command.equals("getBoxId")) {
            scriptReader.writeInt(boxId);
        } else if (command.equals("addBldg")) {
            int orientation = scriptReader.readInt();
            int hitPoints = scriptReader.readInt();
            int maxHp = scriptReader.readInt();
            int defense = scriptReader.readInt();
            String scriptData = scriptReader.readString();
            String spritePath2 = scriptReader.readString();
            String spritePath = scriptReader.readString();
            int x = scriptReader.readInt();
            // This last read supplies the first argument, after x has already been read.
            addEnemyOfType(scriptReader.readInt(), x, spritePath,
                    spritePath2, scriptData, defense,
                    maxHp, hitPoints, orientation);
        } else if (command.equals("dropProp")) {
            int data1 = scriptReader.readInt();
            int data2 = scriptReader.readInt();
            Building building = (Building) findByType(scriptReader.readInt(), buildings);
            if (building != null) {
                spawnAt(data2, data1, building);
            } else {
                // The message reports data1, the first value read, not the building id that was
                // searched for.
                MainCanvas.showText("openBox :" + data1 + "没有找到");
            }
        } else if (command.equals("addBoxProp")) {
            int data1 = scriptReader.readInt();
            int data2 = scriptReader.readInt();
            for (int i = 0; i < data1; i++) {
                // Each entry succeeds when the roll is below the chance value read for it. Only a
                // successful entry then reads its amount.
                if (RandomUtil.nextInt(100) < scriptReader.readInt()) {
                    int data4 = scriptReader.readInt();
                    if (data2 != 6) {
                        spawnAt(data2, data4, boxBuilding);
                    } else {
                        // type 6 is spawned in stacks of at most 100
                        int data5 = data4 / 100 + 1;
                        for (int j = 0; j < data5; j++) {
                            if (j == data5 - 1) {
                                if (data4 % 100 != 0) {
                                    spawnAt(data2, data4 % 100, boxBuilding);
                                }
                            } else {
                                spawnAt(data2, 100, boxBuilding);
                            }
                        }
                    }
                }
            }
        } else if (command.equals("setBldgAlive")) {
            boolean state = scriptReader.readBool();
            Building bldg = (Building) findByType(scriptReader.readInt(),
                    buildings);
            if (bldg != null) {
                bldg.alive = state;
            }
        } else if (command.equals("addFireArea")) {
            int data0 = scriptReader.readInt();
            int data1 = scriptReader.readInt();
            int data2 = scriptReader.readInt();
            int data3 = scriptReader.readInt();
            int data4 = scriptReader.readInt();
            int data5 = scriptReader.readInt();
            String data6 = scriptReader.readString();
            String data7 = scriptReader.readString();
            int data8 = scriptReader.readInt();
            // The area covers columns data5..data3 and rows data4..data2, both inclusive. Columns
            // 2..4 give 3 per row. If a max is below its min, the count is zero or less and
            // nothing is added.
            int t1 = data3 + 1 - data5;
            int t2 = data2 + 1 - data4;
            for (int i = 0; i < t2; i++) {
                for (int j = 0; j < t1; j++) {
                    int t3 = data5 + j;
                    int t4 = data4 + i;
                    int t5 = t3 * 16 + 8;
                    int t6 = (t4 + 1) * 16;
                    int t7 = data0;
                    // A data0 of -1 means each tile takes its own bottom-edge y as the last
                    // argument instead of one fixed value.
                    if (data0 == -1) {
                        t7 = t6;
                    }
                    addEnemyOfType(3, data8, data7,
                            data6, "", t5,
                            t6, data1, t7);
                }
            }
        } else if (command.equals("addTempCartoon")) {
            int data0 = scriptReader.readInt();
            int data1 = scriptReader.readInt();
            int data2 = scriptReader.readInt();
            int data3 = scriptReader.readInt();
            int data4 = scriptReader.readInt();
            String spritePath = scriptReader.readString();
            String imgPath = scriptReader.readString();
            addEnemyOfType(6, data1, imgPath, spritePath, "", data3,
                    data2, data4, data0);
        } else if (command.equals("setBldgTarget")) {
            boolean orient = scriptReader.readBool();
            int orientation = scriptReader.readInt();
            int x = scriptReader.readInt();
            int y = scriptReader.readInt();
            Building b = (Building) findByType(scriptReader.readInt(), buildings);
            if (b != null) {
                // frameStart and frameEnd are set equal, so the building stays on one frame while
                // it moves toward the target.
                b.mode = 5;
                b.targetX = (short) y;
                b.targetY = (short) x;
                b.frameStart = (byte) orientation;
                b.frameEnd = (byte) orientation;
                // When orient is false, the reader is kept in bldgScript with waiting cleared.
                // When it is true, no reader is kept.
                if (!orient) {
                    scriptReader.setWaiting(false);
                    bldgScript = scriptReader;
                } else {
                    bldgScript = null;
                }
            }
        } else if (command.equals("setBldgAction")) {
            int data0 = scriptReader.readInt();
            int data1 = scriptReader.readInt();
            int data2 = scriptReader.readInt();
            Building b = null;
            // Every building with a matching id is updated, not just the first one found.
            for (int i = buildings.size() - 1; i >= 0; i--) {
                b = (Building) buildings.elementAt(i);
                if (b.id == data2) {
                    b.setActionAt(data1, data0);
                }
            }
        } else if (command.equals("setBldgCollision")) {
            Building b = (Building) findByType(scriptReader.readInt(), buildings);
            if (b != null) {
                // The third and fourth bounds values become the collision size.
                short[] pArr1 = b.sprite.getBounds();
                b.boundX = pArr1[2];
                b.boundY = pArr1[3];
            }
        } else if (command.equals("removeBldg")) {
            int data0 = scriptReader.readInt();
            Building b = null;
            // The scan runs from the end and returns after the first match, so only the most
            // recently added building with that id is removed. Leaving right after
            // removeProjectile means the list is not walked again after it may have changed.
            for (int i = buildings.size() - 1; i >= 0; i--) {
                b = (Building) buildings.elementAt(i);
                if (b.id == data0) {
                    removeProjectile(b);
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
            int data0 = scriptReader.readInt();
            int data1 = scriptReader.readInt();
            int bossId = scriptReader.readInt();
            Monster boss = (Monster) findByType(bossId, enemyList);
            boss.bossState = (byte) data1;
            boss.bossAction = (byte) data0;
        } else if (command.equals("setBossAiLevel")) {
            bossLevel = (byte) scriptReader.readInt();
            // The cached boss reference is dropped whenever the AI level changes, so it is looked
            // up again afterwards.
            bossRef = null;
        } else if (command.equals("setRunBoss")) {
            bossRunEnabled = scriptReader.readBool();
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
            String spritePath1 = scriptReader.readString();
            addNpcEntry(spritePath1, x, y, "main");
        } else if (command.equals("addMoreScript")) {
            // 添加脚本触发点 (only on the border of the rectangle)
            int maxY = scriptReader.readInt();
            int maxX = scriptReader.readInt();
            int minY = scriptReader.readInt();
            int minX = scriptReader.readInt();
            String scriptPath = scriptReader.readString();
            int row = maxX + 1 - minX;
            int col = maxY + 1 - minY;

            // Only tiles on the rectangle's edge get a trigger. The first and last rows are filled
            // fully, and inner rows get just their two end tiles. A 3x3 rectangle gives 8 triggers
            // and skips the centre, and a single row or column gets every tile.
            for (int i = 0; i < col; i++) {
                for (int j = 0; j < row; j++) {
                    if (i == 0 || i == col - 1) {
                        addNpcEntry(scriptPath, j + minX, i + minY, "main");
                        continue;
                    }
                    if (j == 0 || j == row - 1) {
                        addNpcEntry(scriptPath, j + minX, i + minY, "main");
                    }
                }
            }
        } else if (command.equals("delectScriptTile")) {
            String spritePath = scriptReader.readString();
            removeNpcEntry(spritePath);
        } else if (command.equals("addTouchScript")) {
            // 添加脚本触发点 (only on the border of the rectangle)
            int maxY = scriptReader.readInt();
            int maxX = scriptReader.readInt();
            int minY = scriptReader.readInt();
            int minX = scriptReader.readInt();
            String scriptPath = scriptReader.readString();
            int row = maxX + 1 - minX;
            int col = maxY + 1 - minY;

            for (int i = 0; i < col; i++) {
                for (int j = 0; j < row; j++) {
                    if (i == 0 || i == col - 1) {
                        // Touch triggers all use the current touchSfcScript as their script path.
                        // The given scriptPath becomes the entry's label, which is what
                        // delectTouchScript removes by.
                        addNpcEntry(touchSfcScript, j + minX, i + minY, scriptPath);
                        continue;
                    }
                    if (j == 0 || j == row - 1) {
                        addNpcEntry(touchSfcScript, j + minX, i + minY, scriptPath);
                    }
                }
            }
        } else if (command.equals("delectTouchScript")) {
            String spritePath = scriptReader.readString();
            removeNpcEntryByLabel(spritePath);
        } else if (command.equals("setTouchScript")) {
            // This only affects touch triggers added afterwards; existing entries keep the path
            // they were added with.
            touchSfcScript = scriptReader.readString();
        } else {
            return false;
        }
        return true;
    }
}
