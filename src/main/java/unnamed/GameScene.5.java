package unnamed;
import java.util.Vector;

/**
 * All scene state is static, so every instance reads and writes the same lists and flags.
 */
public class GameScene extends BaseScene implements Updatable, Updatable2 {

    public static byte cameraSpeed = 50;
    public static Monster player;
    public static Vector npcList = new Vector();
    private static Vector buildingList = new Vector();
    public static Vector enemyList = new Vector();
    private static Vector particles2 = new Vector();
    private static Vector traps = new Vector();
    private static Vector dirtyObjects = new Vector();
    private static ScriptReader pendingScript;
    public static ScriptReader activeScript;
    private static Vector eventSpriteList = new Vector();
    public static boolean paused = false;
    public static SkillProjectile activeSkill;
    public static short currentLevel;
    static boolean gameOver;
    public static boolean isRunning = true;
    public static boolean canAttackEnemy = true;
    public static boolean changed;
    /**
     * Two rows, each replaced in full by setEnemyID with one entry per id/action pair.
     */
    public static short[][] enemyActions = new short[2][0];
    public static short[][] enemyIdTable = new short[2][0];
    public static String missionContent = "找回失落的记忆";
    public static String descriptionText = "找回失落的记忆看见刻录机找回失落的记忆使得撒娇的";
    public static short currentStep;
    public static short exitX;
    public static short exitY;
    public static byte missionY;
    public static short enemyHpPercent;
    public static short activeFlags = 0;
    /**
     * -1 until a getEnemyNum command sets a count of 0 or more.
     */
    public static short enemyCount = -1;
    public static Monster currentEnemy;
    public static short pendingCounter;
    public static short pendingMapId;
    public static boolean drawSunFlag;
    public static boolean uiLocked;
    private static String fightScreenId = "";
    /**
     * -1 means no counting command has run yet.
     */
    private static byte commandCount = -1;
    public static boolean arrowVisible;

    /**
     * Reads this command's arguments from the script in stream order and applies them to enemies.
     * Returns false when the command is not an enemy command, so the caller can try another
     * handler. Any change to the read order must match the script data.
     */
    private boolean handleEnemyCommand(ScriptReader reader, String commandId) {
        if (commandId.equals("addEnemy")) {
            boolean isHostile = reader.readBoolean();
            int health = reader.readInt();
            int attack = reader.readInt();
            int maxHealth = reader.readInt();
            int minHealth = reader.readInt();
            int enemyType = reader.readInt();
            spawnUnit(enemyType, minHealth, maxHealth, attack, health, isHostile);
        } else if (commandId.equals("setEnemyID")) {
            int index = reader.readInt();
            int groupId = reader.readInt();
            // The first id/action pair read from the script lands at the highest index, and the
            // last pair at index 0. Index selects one of the two rows, so it must be 0 or 1.
            this.enemyIdTable[index] = new short[groupId];
            this.enemyActions[index] = new short[groupId];
            for (int i2 = this.enemyActions[index].length - 1; i2 >= 0; i2--) {
                this.enemyIdTable[index][i2] = (short) reader.readInt();
                this.enemyActions[index][i2] = (short) reader.readInt();
            }
        } else if (commandId.equals("addMoreEnemy")) {
            boolean hostile = reader.readBoolean();
            int x = reader.readInt();
            int y = reader.readInt();
            int count = reader.readInt();
            for (int i = 0; i < count; i++) {
                int maxHealth = reader.readInt();
                int minHealth = reader.readInt();
                int enemyType = reader.readInt();
                spawnUnit(y, x, enemyType, minHealth, maxHealth, hostile);
            }
        } else if (commandId.equals("removeEnemy")) {
            int id = reader.readInt();
            if (id > 0) {
                Actor actor;
                for (int i = this.enemyList.size() - 1; i >= 0; i--) {
                    actor = (Actor) this.enemyList.elementAt(i);
                    // A positive id removes every enemy whose boundsWidth matches it. Walking from
                    // the end keeps the indices still to be visited in place if an actor drops out
                    // of the list.
                    if (actor.boundsWidth != id) continue;
                    removeUnit(actor);
                }
            } else {
                // Zero or a negative id removes the single unit that findUnit finds for the
                // negated id.
                removeUnit(this.findUnit(-id));
            }
        } else if (commandId.equals("setEnemyCartoon")) {
            boolean flag = reader.readBoolean();
            int curve = reader.readInt();
            int rotationSpeed = reader.readInt();
            int startAngle = reader.readInt();
            int endAngle = reader.readInt();
            int frameCount = reader.readInt();
            int type = reader.readInt();
            // When the flag is set the reader itself is handed over, so the script can wait on the
            // animation. Otherwise null is passed.
            ScriptReader blocking = flag ? reader : null;
            for (int i2 = this.enemyList.size() - 1; i2 >= 0; i2--) {
                Monster enemy = (Monster) this.enemyList.elementAt(i2);
                // Every enemy whose shotType matches is animated, not just the first.
                if (enemy.shotType != type) continue;
                enemy.startCycle(10, frameCount, endAngle, startAngle, rotationSpeed, curve, blocking);
            }
        } else if (commandId.equals("setEnemyAction")) {
            int i = reader.readInt();
            int type = reader.readInt();
            Monster enemy = (Monster) findByType(type, this.enemyList);
            if (enemy == null) {
                MainCanvas.showText("setEnemyAction wrong:" + type);
            } else {
                enemy.setAction(i);
                enemy.setState(0);
            }
        } else if (commandId.equals("setEnemyRoute")) {
            int id = reader.readInt();
            boolean type = reader.readBoolean();
            String script = reader.readString();
            int enemyType = reader.readInt();
            Monster enemy = this.findUnit(enemyType);
            if (enemy == null) {
                MainCanvas.showText("setEnemyRoute wrong:" + enemyType);
            } else {
                enemy.startRoute(reader, script, id, type, true);
            }
        } else if (commandId.equals("setEnemySpeed")) {
            int correction = reader.readInt();
            int speed2 = reader.readInt();
            int enemyType = reader.readInt();
            Monster enemy = this.findUnit(enemyType);
            if (enemy == null) {
                MainCanvas.showText("setNpcSpeed id wrong:" + enemyType);
            } else {
                // The first value read goes to fallAction and the second to idleAction.
                // setNpcSpeed uses the same order.
                enemy.idleAction = (byte) speed2;
                enemy.fallAction = (byte) correction;
            }
        } else if (commandId.equals("setEnemyDir")) {
            int dir = reader.readInt();
            int enemyType = reader.readInt();
            Monster enemy = this.findUnit(enemyType);
            if (enemy == null) {
                MainCanvas.showText("setEnemyDir wrong:" + enemyType);
            } else {
                enemy.direction = (byte) dir;
                enemy.refresh(true);
            }
        } else if (commandId.equals("setMissionEnemy")) {
            int target = reader.readInt();
            int enemyType = reader.readInt();
            Monster enemy = this.findUnit(enemyType);
            if (enemy == null) {
                MainCanvas.showText("setEnemy wrong:" + enemyType);
            } else {
                enemy.setTarget(target);
            }
        } else if (commandId.equals("setRevivalEnemy")) {
            int revivedDirection = reader.readInt();
            int enemyType = reader.readInt();
            Monster enemy = this.findUnit(enemyType);
            if (enemy == null) {
                MainCanvas.showText("setEnemy wrong:" + enemyType);
            } else {
                enemy.dropBonus = (byte) revivedDirection;
            }
        } else if (commandId.equals("EnemyPlaySkill")) {
            int shotSkill = reader.readInt();
            int enemyType = reader.readInt();
            Monster enemy = (Monster) findByType(enemyType, this.enemyList);
            if (enemy == null) {
                MainCanvas.showText("enemyVector id null:" + enemyType);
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
            int tileY = reader.readInt();
            int tileX = reader.readInt();
            int enemyType = reader.readInt();
            Monster enemy = this.findUnit(enemyType);
            if (enemy == null) {
                MainCanvas.showText("setEnemy wrong:" + enemyType);
            } else {
                // tile coordinates to pixels: horizontal centre, bottom edge of the tile
                enemy.setPosition(tileX * 16 + 8, 16 * (tileY + 1));
            }
        } else if (commandId.equals("setEnemyLook")) {
            int index = reader.readInt();
            int parentType = reader.readInt();
            int childType = reader.readInt();
            this.setUnitSprite(childType, parentType, index);
        } else if (commandId.equals("closeEnemyLook")) {
            int enemyType = reader.readInt();
            Monster enemy = this.findUnit(enemyType);
            if (enemy == null) {
                MainCanvas.showText("setEnemy wrong:" + enemyType);
            } else {
                enemy.setLook(null, 0, -1);
            }
        } else if (commandId.equals("isHaveEnemy")) {
            int enemyType = reader.readInt();
            Monster enemy = this.findUnit(enemyType);
            if (enemy == null) {
                // The answer goes back into the script stream through the reader. A missing enemy
                // writes false and also shows the message.
                reader.writeBoolean(false);
                MainCanvas.showText("setEnemy wrong:" + enemyType);
            } else {
                reader.writeBoolean(true);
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
            this.fightScreenId = reader.scriptName;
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
            Monster enemy = null;
            enemy = id > 0 ? (Monster) findByType(id, this.enemyList) : this.findUnit(-id);
            if (enemy == null) {
                MainCanvas.showText("enemyVector id null:" + id);
                reader.writeInt(0);
            } else {
                // Integer percentage of remaining hp. For example, hp 37 of maxHp 120 writes 30.
                reader.writeInt((enemy.hp * 100) / enemy.maxHp);
            }
        } else if (commandId.equals("getNowEnemyNum")) {
            reader.writeInt(enemyList.size());
        } else if (commandId.equals("getEnemyNum")) {
            this.fightScreenId = reader.scriptName;
            this.commandCount = (byte) (this.commandCount + 1);
            this.enemyCount = (short) reader.readInt();
            this.activeFlags = (short) reader.readInt();
            // Negative counts from the script are clamped to 0, so after this command enemyCount
            // is never below 0.
            if (this.enemyCount < 0) {
                this.enemyCount = 0;
            }
        } else if (commandId.equals("minusEnemyHp")) {
            int i = reader.readInt();
            // A value of exactly 100 empties the list outright and rebuilds the draw list instead
            // of lowering each enemy's hp, then returns at once.
            if (i == 100) {
                this.enemyList.removeAllElements();
                this.rebuildDrawList(this.canAttackEnemy);
                return true;
            }
            int size = this.enemyList.size();
            for (int i2 = 0; i2 < size; i2++) {
                Monster enemy = (Monster) this.enemyList.elementAt(i2);
                if (enemy == null || isClear(enemy)) continue;
                // The loss is taken from each enemy's own maxHp. For example, maxHp 200 at 30
                // percent loses 60. Null and cleared enemies are skipped.
                enemy.changeHp(-enemy.maxHp * i / 100);
            }
        } else if (commandId.equals("addEnemyHp")) {
            int hitboxWidth = reader.readInt();
            int id = reader.readInt();
            Monster enemy = (Monster) findByType(id, this.enemyList);
            if (enemy == null) {
                MainCanvas.showText("enemyVector id null:" + id);
            } else {
                enemy.changeHp(enemy.maxHp * hitboxWidth / 100);
            }
        } else if (commandId.equals("addEnemyAttack")) {
            int ValueGain = reader.readInt();
            int id = reader.readInt();
            Monster enemy = (Monster) findByType(id, this.enemyList);
            if (enemy == null) {
                MainCanvas.showText("enemyVector id null:" + id);
            } else {
                // The bonus is a percentage of the current attack, so repeated calls compound. For
                // example, 50 with a 20 percent gain becomes 60, and a negative gain lowers it.
                enemy.attack += enemy.attack * ValueGain / 100;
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
                    Monster m2 = (Monster) this.enemyList.elementAt(i);
                    // A non-zero index removes only enemies of that kind. Kind 1 also clears
                    // particles2.
                    if (m2.kind != index) continue;
                    this.enemyList.removeElementAt(i);
                }
                if (index == 1) {
                    this.particles2.removeAllElements();
                }
            }
            // Set on every path, including a full clear.
            changed = true;
        } else if (commandId.equals("setEnemyMoveTo")) {
            int hitboxWidth = reader.readInt();
            int duration = reader.readInt();
            int vx = reader.readInt();
            Monster enemy = this.findUnit(vx);
            if (enemy == null) {
                MainCanvas.showText("Enemy wrong:" + vx);
            } else {
                enemy.startMove(40, duration, hitboxWidth, reader);
            }
        } else if (commandId.equals("setEnemyInjure")) {
            int index3 = reader.readInt();
            Monster enemy = this.findUnit(index3);
            if (enemy == null) {
                MainCanvas.showText("Enemy wrong:" + index3);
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
            int textId = reader.readInt();
            int tileY = reader.readInt();
            int tileX = reader.readInt();
            String imagePath = reader.readString();
            String spritePath = reader.readString();
            String scripts = reader.readString();
            int NpcId = reader.readInt();
            // The script gives tile coordinates with y before x. Tile (3, 2) becomes pixel x 56, y
            // 48: the horizontal centre and bottom edge of the tile.
            addNpc(NpcId, tileX * 16 + 8, 16 * (tileY + 1), imagePath, scripts, spritePath, textId);
        }
        // The addNpc test above stands as its own if statement, so this chain is checked again
        // after it.
        if (commandId.equals("addTSNpc")) {
            int Layer = reader.readInt();
            int actionId = reader.readInt();
            int NpcPy = reader.readInt();
            int NpcPx = reader.readInt();
            String imagePath = reader.readString();
            String spritePath = reader.readString();
            String scripts = reader.readString();
            int NpcId = reader.readInt();

            RouteSprite npc = new RouteSprite(this);
            npc.boundsWidth = (short) NpcId;
            // Unlike addNpc, this command takes raw pixel coordinates and does not convert from
            // tiles.
            npc.setPosition(NpcPx, NpcPy);
            npc.setResourceName(imagePath);
            npc.animation = ResourceLoader.load(scripts, spritePath, RandomUtil.flag);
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
            // Depth sorting is switched on only when the layer value differs from the y position.
            // Passing the same value as y keeps the default ordering.
            if (Layer != NpcPy) {
                npc.hasDepth = true;
                npc.depth = (short) Layer;
            }

            addStaticEntity(npc);

        } else if (commandId.equals("removeNpc")) {
            Actor npc = findByType(reader.readInt(), this.npcList);
            if (npc != null) {
                removeEntity(npc);
            }
        } else if (commandId.equals("getNpcId")) {
            reader.writeInt(this.currentLevel);
        } else if (commandId.equals("setNpcAction")) {
            int actionId = reader.readInt();
            int NpcId = reader.readInt();
            RouteSprite npc = (RouteSprite) findByType(NpcId, this.npcList);
            if (npc == null) {
                MainCanvas.showText("setNpcAction wrong:" + NpcId);
            } else {
                npc.setAction(actionId);
                npc.setState(0);
            }
        } else if (commandId.equals("setNpcCartoon")) {
            boolean flag = reader.readBoolean();
            int curve = reader.readInt();
            int rotationSpeed = reader.readInt();
            int startAngle = reader.readInt();
            int endAngle = reader.readInt();
            int frameCount = reader.readInt();
            int NpcId = reader.readInt();
            ScriptReader blocking = null;
            RouteSprite npc = (RouteSprite) findByType(NpcId, this.npcList);
            if (npc == null) {
                MainCanvas.showText("setNpcCartoon wrong:" + NpcId);
            } else {
                if (flag) {
                    blocking = reader;
                }
                npc.startCycle(10, frameCount, endAngle, startAngle, rotationSpeed, curve, blocking);
            }
        } else if (commandId.equals("setNpcRoute")) {
            int id = reader.readInt();
            boolean type = reader.readBoolean();
            String script = reader.readString();
            int NpcId = reader.readInt();
            RouteSprite npc = (RouteSprite) findByType(NpcId, this.npcList);
            if (npc == null) {
                MainCanvas.showText("setNpcRoute wrong:" + NpcId);
            } else {
                npc.startRoute(reader, script, id, type, true);
            }
        } else if (commandId.equals("setNpcAthwartR")) {
            int id = reader.readInt();
            boolean type = reader.readBoolean();
            String script = reader.readString();
            int NpcId = reader.readInt();
            RouteSprite npc = (RouteSprite) findByType(NpcId, this.npcList);
            if (npc == null) {
                MainCanvas.showText("setNpcRoute wrong:" + NpcId);
            } else {
                npc.startRoute(reader, script, id, type, false);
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
            String script = reader.readString();
            int NpcId = reader.readInt();
            RouteSprite npc = (RouteSprite) findByType(NpcId, this.npcList);
            if (npc == null) {
                MainCanvas.showText("setNpcSaunter wrong:" + NpcId);
            } else {
                npc.addRoute(script, repeat, pointArray);
            }
        } else if (commandId.equals("addNpcEffect")) {
            int vx = reader.readInt();
            int NpcId = reader.readInt();
            RouteSprite npc = null;
            // NPC id 0 targets the player instead of an NPC from npcList.
            if (NpcId == 0) {
                npc = player;
            } else {
                npc = (RouteSprite) findByType(NpcId, this.npcList);
            }
            if (npc != null) {
                this.spawnEffect(0, npc, vx);
            }
        } else if (commandId.equals("setNpcCue")) {
            boolean flag = reader.readBoolean();
            int frameDuration = reader.readInt();
            int NpcId = reader.readInt();
            RouteSprite npc = (RouteSprite) findByType(NpcId, this.npcList);
            if (npc != null) {
                // A true flag clears the cue. False attaches the cue sprite for the given frame
                // duration.
                if (flag) {
                    npc.setCue(null, 0);
                } else {
                    npc.setCue(ResourceLoader.load("/tanhao.sprite", "/tanhao.png"), frameDuration);
                }
            }
        } else if (commandId.equals("setNpcSite")) {
            int tileY = reader.readInt();
            int tileX = reader.readInt();
            int NpcId = reader.readInt();
            RouteSprite npc = (RouteSprite) findByType(NpcId, this.npcList);
            if (npc != null) {
                npc.setPosition(tileX * 16 + 8, 16 * (tileY + 1));
            }
        } else if (commandId.equals("setNpcPixelSite")) {
            int angle = reader.readInt();
            int y = reader.readInt();
            int x = reader.readInt();
            int NpcId = reader.readInt();
            RouteSprite npc = (RouteSprite) findByType(NpcId, this.npcList);
            if (npc != null) {
                npc.setPosition(x, y);
                npc.direction = (byte) angle;
                npc.refresh(true);
            }
        } else if (commandId.equals("setNpcSiteDir")) {
            int direction = reader.readInt();
            int tileY = reader.readInt();
            int tileX = reader.readInt();
            int NpcId = reader.readInt();
            RouteSprite npc = (RouteSprite) findByType(NpcId, this.npcList);
            if (npc != null) {
                npc.setPosition(tileX * 16 + 8, 16 * (tileY + 1));
                npc.direction = (byte) direction;
                npc.refresh(true);
            }
        } else if (commandId.equals("setNpcAlive")) {
            boolean flag = reader.readBoolean();
            int NpcId = reader.readInt();
            RouteSprite npc = (RouteSprite) findByType(NpcId, this.npcList);
            if (npc != null) {
                npc.visible = flag;
            }
        } else if (commandId.equals("setNpcLook")) {
            int textId = reader.readInt();
            int vx = reader.readInt();
            int y1 = reader.readInt();
            this.setLookSprite(y1, vx, textId);
        } else if (commandId.equals("closeNpcLook")) {
            int NpcId = reader.readInt();
            RouteSprite npc = (RouteSprite) findByType(NpcId, this.npcList);
            if (npc == null) {
                MainCanvas.showText("closeNpcLook id wrong:" + NpcId);
            } else {
                npc.setLook(null, 0, -1);
            }
        } else if (commandId.equals("setNpcFlash")) {
            boolean type = reader.readBoolean();
            int NpcId = reader.readInt();
            // The last value read selects the NPC. The middle value is what gets passed to
            // startBlink.
            int direction = reader.readInt();
            RouteSprite npc = null;
            npc = (RouteSprite) findByType(direction, this.npcList);
            if (npc == null) {
                MainCanvas.showText("setNpcAction wrong:" + direction);
            } else {
                npc.startBlink(NpcId, type);
            }
        } else if (commandId.equals("setNpcSpeed")) {
            int correction = reader.readInt();
            int speed2 = reader.readInt();
            int NpcId = reader.readInt();
            RouteSprite npc = (RouteSprite) findByType(NpcId, this.npcList);
            if (npc == null) {
                MainCanvas.showText("setNpcSpeed id wrong:" + NpcId);
            } else {
                npc.idleAction = (byte) speed2;
                npc.fallAction = (byte) correction;
            }
        } else if (commandId.equals("setNpcDir")) {
            int dir = reader.readInt();
            int NpcId = reader.readInt();
            RouteSprite npc = (RouteSprite) findByType(NpcId, this.npcList);
            if (npc == null) {
                MainCanvas.showText("setNpcDir wrong:" + NpcId);
            } else {
                npc.direction = (byte) dir;
                npc.refresh(true);
            }
        } else if (commandId.equals("setNpcLayout")) {
            int layer = reader.readInt();
            int NpcId = reader.readInt();
            RouteSprite npc = (RouteSprite) findByType(NpcId, this.npcList);
            if (npc != null) {
                // A layer of -1 switches depth sorting off. Any other value sets it as the
                // explicit depth.
                if (layer == -1) {
                    npc.hasDepth = false;
                } else {
                    npc.hasDepth = true;
                    npc.depth = (short) layer;
                }
            }
        } else if (commandId.equals("setNpcCollision")) {
            int hitboxWidth = reader.readInt();
            int hitboxHeight = reader.readInt();
            int NpcId = reader.readInt();
            RouteSprite npc = (RouteSprite) findByType(NpcId, this.npcList);
            if (npc != null) {
                // The first value read goes to frameHeight and the second to frameWidth.
                npc.frameWidth = (short) hitboxHeight;
                npc.frameHeight = (short) hitboxWidth;
            }
        } else {
            return false;
        }
        return true;
    }

    private boolean handleMissionCommand(ScriptReader reader, String commandId) {
        if (commandId.equals("addMission")) {
            this.descriptionText = reader.readString();
            this.missionContent = reader.readString();
        } else {
            return false;
        }
        return true;
    }

    /**
     * Id 0 cancels the pending map and hides the sun. Either way the counter restarts from 0.
     */
    private void setPendingMap(int id) {
        if (id == 0) {
            this.pendingMapId = 0;
            this.drawSunFlag = false;
            this.pendingCounter = 0;
        } else {
            this.pendingMapId = (short) id;
            this.drawSunFlag = true;
            this.pendingCounter = 0;
        }
    }

    private void addNpc(int NpcId, int vx, int duration, String imagePath, String resourceName, String name, int actionId) {
        RouteSprite npc = new RouteSprite(this);
        npc.boundsWidth = (short) NpcId;
        // The spawn pixel is also kept in targetX and targetY before the sprite is placed there.
        npc.targetX = (short) vx;
        npc.targetY = (short) duration;
        npc.setPosition(npc.targetX, npc.targetY);
        npc.setResourceName(imagePath);
        npc.animation = ResourceLoader.load(resourceName, name, RandomUtil.flag);
        // The low two bits of actionId give the facing. Values 0 to 3 only turn the NPC, while 4
        // and above also start that action. For example, 6 faces direction 2 and plays action 6.
        npc.direction = (byte) (actionId % 4);
        if (actionId < 4) {
            npc.refresh(true);
        } else {
            npc.setAction(actionId);
            npc.setState(0);
        }
        // NPCs added this way always get a fixed 20 x 10 collision box, whatever their animation's
        // size.
        npc.frameWidth = 20;
        npc.frameHeight = 10;
        addStaticEntity(npc);
    }

    private void setMissionStep(int stepy, int input, int music) {
        // exitY and currentStep both take the same input value, and exitX is always reset to 0.
        this.exitX = 0;
        setShake(1, 2, stepy);
        this.exitY = (short) input;
        this.currentStep = this.exitY;
        this.missionY = (byte) music;
    }

    private void addEnemyOfType(int type, int id, String resourceName, String spriteName, String collisionAnim, int x, int y, int actionId, int currentFrame) {
        Building building = new Building(this, id);
        building.type = (byte) type;
        building.setPosition(x, y);
        building.label = collisionAnim;
        building.animation = ResourceLoader.load(resourceName, spriteName, RandomUtil.flag);
        building.setAction(actionId);
        short[] rect = building.animation.getBounds();
        if (rect != null) {
            building.frameWidth = rect[2];
            building.frameHeight = rect[3];
        }
        // As with NPCs, an explicit depth is set only when it differs from the y position.
        if (currentFrame != y) {
            building.hasDepth = true;
            building.depth = (short) currentFrame;
        }
        switch (type) {
            case 0:
            case 2: {
                // Boxes of types 0 and 2 take their action from getBoxLabel. A label other than 0
                // or 1 returns before the building is added, so it never appears in the scene.
                int state2 = getBoxLabel(id);
                if (state2 == 0) {
                    building.setAction(0);
                    break;
                } else if (state2 == 1) {
                    building.setAction(1);
                    break;
                } else {
                    return;
                }
            }
            // Only type 6 reaches this case; the breaks above keep types 0 and 2 out of it. The id
            // is kept in hitFrame and boundsWidth is forced to 1000.
            case 6: {
                building.boundsWidth = 1000;
                building.hitFrame = (byte) id;
            }
        }
        addFixedEntity(building);
    }

}
