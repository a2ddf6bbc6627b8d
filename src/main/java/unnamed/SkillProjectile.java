/*
 * Loads one skill from the skill table, builds a set of Actor projectiles for it, places them on
 * the map by the skill's type, and then animates, moves and retires them tick by tick. loadSkill
 * reads the record column by column through readSkillFields and nextColumn, and expands its frame
 * list into sequence. It then calls applyParams, which parses key=value settings and creates the
 * projectiles, and fire, which positions them. startBomb instead sets up a single thrown bomb
 * whose sideways arc comes from computeTrajectory. After either, update advances the slots one
 * tick per call, render draws them, and update clears active once every slot is empty and the
 * effect is done; skillDb and readIndex are static and shared by all instances.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public class SkillProjectile {

    /**
     * Indexed by the "spx" and "effspx" parameters, so those may only be 0 or 1; each entry is
     * loaded as path plus ".sprite" together with the bare path.
     */
    public static String[] spritePaths = { "/grenade", "/bomb" };
    public static byte capacity = 9;
    /**
     * update and render return at once while false; loadSkill and startBomb set it, and update
     * clears it once nothing is left to show.
     */
    public boolean active;
    private byte level;
    private GameScene world;
    public byte skillId;
    public String name;
    /**
     * Base of computeDamage; it comes from the skill record, or from the item's damage in
     * startBomb.
     */
    private short range;
    private short cooldown;
    public String description;
    public byte type;
    private String params;
    /**
     * One Actor per slot, count entries long; a null entry is a retired slot, and update counts
     * nulls to decide when the skill is over.
     */
    public Actor[] projectiles;
    /**
     * Action ids expanded from the record's frame list. Generic types play them in order per slot,
     * types 9 and 25 use entries 0 and 1 for falling and impact, and type 20 uses its length as
     * the chain length.
     */
    private byte[] sequence;
    /**
     * Per-slot position in sequence; for types 9 and 25 it is 0 while falling and 1 after landing.
     */
    private byte[] sequenceIndices;
    /**
     * Ticks each slot waits, hidden and still, before it animates and moves; fire adds to these
     * and update counts them down by one per tick.
     */
    private byte[] delays;
    public byte count = 1;
    private byte speed;
    private byte direction;
    /**
     * Tick count after which repeating slots are retired; in the generic path 0 means the sequence
     * plays once.
     */
    private short timeLimit;
    /**
     * Raised by one on each active update; its parity flips the sign of the type 15 jitter.
     */
    private byte tick;
    public byte state;
    public boolean additive;
    /**
     * Length of a bomb throw, taken from the item's reach; type 1 steering compares against half
     * of it.
     */
    public short distance;
    public boolean alive = true;
    /**
     * 0 draws each slot with paint; any other value is passed to paintFrame.
     */
    public short drawLayer;
    public boolean full;
    public Monster player;
    /**
     * Degrees per slot for the type 4 orbit, or one per chain for the type 20 fan.
     */
    private short[] angles;
    private short radius;
    /**
     * Extra animation drawn after the slots; for the bomb it is the blast shown where the bomb
     * lands, and collidesWith measures hits around its position.
     */
    public Animation effect;
    public byte effectState;
    /**
     * First argument to GameScene.setShake when a slot finishes an action in the generic path.
     */
    private byte shakeType = 0;
    public byte spacing;
    public short mana;
    /**
     * Loaded on the first readSkillFields call and then kept for all instances.
     */
    public static Table skillDb;
    /**
     * Shared by every instance: readSkillFields resets it to 0 and each nextColumn call returns the
     * next column, so one record's fields must all be read in a single run before another skill is
     * loaded.
     */
    static byte readIndex;
    /**
     * Maps a parameter name to its raw string value; fire sets it to null when done, so later
     * getParam calls return their defaults.
     */
    Hashtable paramMap;
    /**
     * Coefficients of the bomb's sideways arc, y = curveA*x*x + curveB*x + curveC, set by
     * computeTrajectory.
     */
    double curveA;
    double curveB;
    double curveC;
    
    /**
     * Only links the scene and the caster; nothing is active until loadSkill or startBomb runs.
     */
    public SkillProjectile(GameScene scene, Monster player) {
        world = scene;
        this.player = player;
    }

    /**
     * Grows with the caster's maxDamage and the skill's range, minus a random part drawn from
     * RandomUtil.nextInt.
     */
    public int computeDamage() {
        // Example: maxDamage 50 and range 20 give 10 + 20 minus RandomUtil.nextInt(5).
        return player.maxDamage / 5 + range - RandomUtil.nextInt((range + 5) / 5);
    }

    /**
     * Returns the row whose key equals the id written as decimal text, loading the table on first
     * use; the reset of readIndex here is what makes the next nextColumn call start at column 0.
     */
    public static String[] readSkillFields(int skillId) {
        readIndex = 0;
        if (skillDb == null) {
            skillDb = ResourceLoader.loadTable("/gamedb/skill.db");
        }
        return RandomUtil.findRow(skillDb, "" + skillId);
    }

    /**
     * Post-increment, so the first call after readSkillFields returns 0.
     */
    public int nextColumn() {
        return readIndex++;
    }

    /**
     * Columns are consumed strictly in this order: key, name, level, range, cooldown, description,
     * type, frame list, params, time limit, spacing. Adding or moving one read shifts every later
     * field.
     */
    public void loadSkill(int skillId) {
        active = true;
        this.skillId = (byte) skillId;
        String[] fields = readSkillFields(skillId);
        // the first field is skipped
        nextColumn();
        name = fields[nextColumn()];
        level = (byte) Integer.parseInt(fields[nextColumn()]);
        range = (short) Integer.parseInt(fields[nextColumn()]);
        cooldown = (short) Integer.parseInt(fields[nextColumn()]);
        description = fields[nextColumn()];
        type = (byte) Integer.parseInt(fields[nextColumn()]);
        // Alternatives split by '|' are chosen by the caster's facing; with "1,2|3,4" and
        // player.direction 3 the index is 3 % 2 = 1, so "3,4" is used.
        String[] spriteSeq = RandomUtil.split(fields[nextColumn()], '|');
        String[] frames = RandomUtil.split(spriteSeq[(spriteSeq.length == 1 ? 0 : player.direction % spriteSeq.length)], ',');
        // Grows by one byte per frame, so "2*3,5" becomes {2, 2, 2, 5}.
        sequence = new byte[0];
        // entries are either "frame" or "frame*repeatCount"
        for (int i = 0; i < frames.length; i++) {
            int starIdx = frames[i].indexOf("*");
            if (starIdx != -1) {
                int frameVal = Integer.parseInt(frames[i].substring(0, starIdx));
                int repeatCount = Integer.parseInt(frames[i].substring(starIdx + 1, frames[i].length()));
                for (int j = 0; j < repeatCount; j++) {
                    byte[] newSeq = new byte[sequence.length + 1];
                    System.arraycopy(sequence, 0, newSeq, 0, sequence.length);
                    newSeq[newSeq.length - 1] = (byte) frameVal;
                    sequence = newSeq;
                }
            } else {
                byte[] newSeq = new byte[sequence.length + 1];
                System.arraycopy(sequence, 0, newSeq, 0, sequence.length);
                newSeq[newSeq.length - 1] = (byte) Integer.parseInt(frames[i]);
                sequence = newSeq;
            }
        }
        // applyParams must run before fire, because it creates the projectiles and sets count,
        // speed, direction and the other values fire reads.
        params = fields[nextColumn()];
        applyParams(type, params);
        fire(type, -1);
        // Read after fire, so fire never sees it, and it replaces any value the "time" parameter
        // gave.
        timeLimit = (short) Integer.parseInt(fields[nextColumn()]);
        spacing = (byte) Integer.parseInt(fields[nextColumn()]);
    }

    /**
     * Splits the text on commas and keeps each pair that has an '='; the key is trimmed but the
     * value is not, and a repeated key keeps its last value. For "num=4,s=6" there are 4 slots
     * with speed 6, and every name not given keeps the default passed to getParam.
     */
    public void applyParams(int skillType, String paramStr) {
        paramMap = new Hashtable();
        String[] pairs = RandomUtil.split(paramStr, ',');
        for (int i = 0; i < pairs.length; i++) {
            int eqIdx = pairs[i].indexOf("=");
            if (eqIdx != -1) {
                String key = pairs[i].substring(0, eqIdx).trim();
                paramMap.put(key, pairs[i].substring(eqIdx + 1, pairs[i].length()));
            }
        }

        int spriteIdx = getParam("spx", 0);
        count = (byte) getParam("num", 1);
        drawLayer = (short) getParam("t", 0);
        speed = (byte) getParam("s", 0);
        shakeType = (byte) getParam("tre", 0);
        direction = (byte) getParam("d", 0);
        timeLimit = (short) getParam("time", 0);
        radius = (short) getParam("r", 0);
        additive = getParam("add", 0) == 1;
        alive = getParam("alive", 1) == 1;
        // -1 means no effect animation is loaded, and effect keeps whatever it held before.
        byte effIdx = (byte) getParam("effspx", -1);
        full = getParam("full", 0) == 1;
        state = 0;
        if (effIdx != -1) {
            effect = ResourceLoader.loadAnimation(spritePaths[effIdx] + ".sprite", spritePaths[effIdx]);
            effectState = 0;
        }
        System.out.println("spxNum    " + count);
        // Replaces any earlier slots; loadAnimation is called once per slot, and each slot starts
        // hidden until update ends its delay.
        projectiles = new Actor[count];
        for (int i = 0; i < count; i++) {
            projectiles[i] = new Actor(world);
            // stepX and stepY act as per-tick x and y velocity, because update adds them
            // to the position.
            projectiles[i].category = 7;
            projectiles[i].animation = ResourceLoader.loadAnimation(spritePaths[spriteIdx] + ".sprite", spritePaths[spriteIdx]);
            projectiles[i].animation.visible = false;
            projectiles[i].stepX = 0;
            projectiles[i].stepY = 0;
        }
        // Fresh zeroed arrays, so the delays that fire adds start from 0.
        sequenceIndices = new byte[count];
        delays = new byte[count];
    }

    /**
     * Places slots for the given type. slot -1 sets up all of them and is what loadSkill passes;
     * update passes a single index to re-drop one slot for types 9 and 25. Types not listed leave
     * the slots where applyParams put them, and paramMap is discarded at the end either way.
     */
    public void fire(int skillType, int slot) {
        switch (skillType) {
            case 5:
                // Velocity and start point follow the caster's facing; with speed 6 facing left
                // each slot moves -6 px per tick. A facing outside the four leaves both steps at 0
                // and the start at (0, 0).
                byte velX = 0;
                byte velY = 0;
                int stagger = getParam("i", 10);
                if (player.direction == Actor.DIRECTION_DOWN) {
                    velY = speed;
                } else if (player.direction == Actor.DIRECTION_UP) {
                    velY = (byte) -speed;
                } else if (player.direction == Actor.DIRECTION_LEFT) {
                    velX = (byte) -speed;
                } else if (player.direction == Actor.DIRECTION_RIGHT) {
                    velX = speed;
                }
                int originX = 0;
                int originY = 0;
                if (player.direction == Actor.DIRECTION_DOWN) {
                    originX = player.xPos;
                    originY = player.yPos + 10;
                } else if (player.direction == Actor.DIRECTION_UP) {
                    originX = player.xPos;
                    originY = player.yPos - player.frameHeight * 2;
                } else if (player.direction == Actor.DIRECTION_LEFT) {
                    originX = player.xPos - player.frameWidth;
                    originY = player.yPos - 5;
                } else if (player.direction == Actor.DIRECTION_RIGHT) {
                    originX = player.xPos + player.frameWidth;
                    originY = player.yPos - 5;
                }
                for (int i = 0; i < count; i++) {
                    projectiles[i].setPosition(originX, originY);
                    projectiles[i].stepX = velX;
                    projectiles[i].stepY = velY;
                    // Each projectile waits stagger more ticks than the one before, so "i=10"
                    // gives 0, 10, 20. delays holds bytes, so totals above 127 wrap.
                    delays[i] += stagger * i;
                }
                break;
            case 27: {
                // count must be at least 2. The first half rises from below the screen and the
                // rest falls from above. Each half is staggered in 16 px steps: half = 4 gives
                // offsets 0, -16, -32, 0.
                int half = count / 2;
                // Spreads each half across the screen: with a 240 px wide screen and half = 4, sep
                // is 60 and x starts at 20, 80, 140, 200, plus jitter and the camera offset.
                int sep = MainCanvas.screenWidth / half;
                for (int i = 0; i < half; i++) {
                    int jitter = RandomUtil.random(-5, 5);
                    projectiles[i].setPosition(20 + sep * i + jitter + GameScene.camera.getViewX(), MainCanvas.screenHeight + GameScene.camera.getViewY() + 60 + (i <= half / 2 ? -i : i + 1 - half) * 16);
                    projectiles[i].stepY = (byte) -speed;
                }
                for (int i = half; i < count; i++) {
                    int jitter = RandomUtil.random(-5, 5);
                    projectiles[i].setPosition(20 + sep * (i - half) + jitter + GameScene.camera.getViewX(), GameScene.camera.getViewY() - 60 + (i - half <= half / 2 ? i - half : -(i - 2 * half + 1)) * 16);
                    projectiles[i].stepY = speed;
                }
                break;
            }
            case 9:
            case 25:
                // The grid has RandomUtil.sqrt(count) columns and as many rows, and each cell is
                // that fraction of the screen in each axis.
                int cols = RandomUtil.sqrt(count);
                int spaceX = MainCanvas.screenWidth / cols;
                int spaceY = MainCanvas.screenHeight / cols;
                // Shifts the whole grid a third of a screen against a nonzero direction while
                // stepX drifts the slots toward it; direction 1 gives an offset of -screenWidth/3
                // and positive stepX.
                int baseOffX = -direction * MainCanvas.screenWidth * 1 / 3;
                // A slot of 0 or more re-places only that one and leaves its delay unchanged; -1
                // places all slots.
                int startIdx = slot < 0 ? 0 : slot;
                for (int i = startIdx; i < count; i++) {
                    if (slot < 0 || slot == i) {
                        // The target is the cell centre plus jitter of up to half a cell across
                        // and a third of a cell down, turned into world coordinates by the camera
                        // view.
                        projectiles[i].targetX = (short) (baseOffX + spaceX / 2 + i % cols * spaceX + RandomUtil.random(-spaceX / 2, spaceX / 2) + GameScene.camera.getViewX());
                        projectiles[i].targetY = (short) (spaceY / 2 + spaceY * (i / cols) + RandomUtil.random(-spaceY / 3, spaceY / 3) + GameScene.camera.getViewY());
                        // start half a screen above the landing point
                        projectiles[i].setPosition(projectiles[i].targetX, projectiles[i].targetY - MainCanvas.screenHeight / 2);

                        if (direction != 0) {
                            projectiles[i].stepX = (byte) (direction * (RandomUtil.nextInt(20) + speed) / 2);
                        }

                        // Always positive, so slots fall toward targetY, where update lands them.
                        projectiles[i].stepY = (byte) (RandomUtil.nextInt(15) + speed);
                        if (slot >= 0) {
                            break;
                        }
                        // Example: slot 4 with a random value of 2 waits (4 % 3 + 1) * 2 = 4 more
                        // ticks.
                        delays[i] += (i % 3 + 1) * RandomUtil.random(1, 6);
                    }
                }
                break;

            case 15:
                // Needs count of at least 2, or the division below by qty fails; each slot gets
                // its own lane spaced by intervalDist.
                int qty = count / 2;
                int intervalDist;
                if (direction == 1) {
                    intervalDist = MainCanvas.screenWidth / qty;
                } else {
                    intervalDist = MainCanvas.screenHeight / qty;
                }

                for (int i = 0; i < count; i++) {
                    int xStart = 0;
                    int yStart = 0;
                    // Even slots enter from the top (direction 1) or the left, odd ones from the
                    // bottom or the right, 30 px off screen, moving toward the far side.
                    if (i % 2 == 0) {
                        xStart = -30;
                        yStart = -30;
                        if (direction == 1) {
                            projectiles[i].stepY = speed;
                        } else {
                            projectiles[i].stepX = speed;
                        }
                    } else {
                        xStart = MainCanvas.screenWidth + 30;
                        yStart = MainCanvas.screenHeight + 30;
                        if (direction == 1) {
                            projectiles[i].stepY = (byte) -speed;
                        } else {
                            projectiles[i].stepX = (byte) -speed;
                        }
                    }

                    // Direction 1 spaces slots across x and moves them vertically; otherwise it
                    // spaces them down y and moves them sideways. With direction 1, a 240 px wide
                    // screen and count 6, intervalDist is 80 and x is 30, 110, 190 and so on.
                    projectiles[i].setPosition((direction == 1 ? (30 + i * intervalDist) : xStart) + GameScene.camera.getViewX(), (direction == 1 ? yStart : (30 + i * intervalDist)) + GameScene.camera.getViewY());
                    delays[i] = 2;
                }
                break;

            case 20:
                int px;
                int py;
                int startAngle = 0;
                if (player.direction == Actor.DIRECTION_DOWN) {
                    px = player.xPos;
                    py = player.yPos + 20;
                    startAngle = 270;
                } else if (player.direction == Actor.DIRECTION_UP) {
                    px = player.xPos;
                    py = player.yPos - player.frameHeight * 2;
                    startAngle = 90;
                } else if (player.direction == Actor.DIRECTION_LEFT) {
                    px = player.xPos - player.frameWidth / 2 - 20;
                    py = player.yPos - 5;
                    startAngle = 180;
                } else if (player.direction == Actor.DIRECTION_RIGHT) {
                    px = player.xPos + player.frameWidth / 2 + 20;
                    py = player.yPos - 5;
                    startAngle = 0;
                } else {
                    py = 0;
                    px = 0;
                }

                // Each run of sequence.length slots is one chain sharing a start point. j counts
                // down, so with count 6 and 3 actions the delays are 2, 1, 0, 2, 1, 0: the last
                // slot of each chain, its head, leaves first and the others follow one tick apart.
                for (int i = 0, j = count - 1; i < count; i++, j--) {
                    projectiles[i].setAction(sequence[i % sequence.length]);
                    projectiles[i].setPosition(px, py);
                    delays[i] = (byte) (j % sequence.length * 1);
                }
                // the last projectile of each chain gets a target spread over a half circle
                angles = new short[count / sequence.length];
                for (int i = 0; i < count / sequence.length; i++) {
                    // Chains fan evenly over the half circle from startAngle; two chains facing
                    // right give steps of 180 / 3 = 60, so 60 and 120 degrees.
                    angles[i] = (short) (startAngle + (i + 1) * (180 / (count / sequence.length + 1)));
                    if (angles[i] >= 360) {
                        angles[i] -= 360;
                    }
                    // The angle is scaled to 1000 * angle / 360 before the call (90 degrees gives
                    // 250), and the result is multiplied by 60 and divided by 1000 to give the
                    // offset of the head's target.
                    int nx = RandomUtil.cos(1000 * angles[i] / 360) * 60 / 1000;
                    int ny = RandomUtil.sin(1000 * angles[i] / 360) * 60 / 1000;

                    projectiles[i * sequence.length + sequence.length - 1].targetX = (short) (projectiles[i * sequence.length + sequence.length - 1].xPos + nx);
                    projectiles[i * sequence.length + sequence.length - 1].targetY = (short) (projectiles[i * sequence.length + sequence.length - 1].yPos + ny);
                }
                break;

            case 4:
                angles = new short[count];
                for (int i = 0; i < count; i++) {
                    // Evenly spaced start angles; count 4 gives 0, 90, 180, 270, and integer
                    // division leaves a gap when 360 is not a multiple of count.
                    angles[i] = (short) (i * (360 / count));
                }
                break;

            case 1:
                // Facing values below 2 take the vertical branch here; UP is picked by equality
                // and any other value gets the lower position. Only slot 0 is placed.
                if (player.direction < 2) {
                    projectiles[0].setPosition(player.xPos, player.yPos + (player.direction == Actor.DIRECTION_UP ? -40 : 36));
                } else {
                    projectiles[0].setPosition(player.xPos + (player.direction == Actor.DIRECTION_LEFT ? -40 : 40), player.yPos - 24);
                }
                break;

            case 2: {
                // The single slot moves along the caster's facing at speed px per tick.
                if (player.direction == Actor.DIRECTION_DOWN) {
                    projectiles[0].stepY = speed;
                } else if (player.direction == Actor.DIRECTION_UP) {
                    projectiles[0].stepY = (byte) -speed;
                } else if (player.direction == Actor.DIRECTION_LEFT) {
                    projectiles[0].stepX = (byte) -speed;
                } else if (player.direction == Actor.DIRECTION_RIGHT) {
                    projectiles[0].stepX = speed;
                }
                int off = 0;
                if (player.direction < 2) {
                    projectiles[0].setPosition(player.xPos, player.yPos + (player.direction == Actor.DIRECTION_UP ? -40 : 36));
                } else {
                    projectiles[0].setPosition(player.xPos + (player.direction == Actor.DIRECTION_LEFT ? (-30 - off) : 30 + off), player.yPos);
                }
                break;
            }

            case 3: {
                // Like the first half of type 27 but over all count slots; count 4 gives vertical
                // offsets 0, -16, -32, 0 from the bottom edge.
                int sep = MainCanvas.screenWidth / count;
                for (int i = 0; i < count; i++) {
                    int jitter = RandomUtil.random(-5, 5);
                    projectiles[i].setPosition(20 + sep * i + jitter + GameScene.camera.getViewX(), MainCanvas.screenHeight + GameScene.camera.getViewY() + (i <= count / 2 ? -i : i + 1 - count) * 16);
                    projectiles[i].stepY = (byte) -speed;
                }
                break;
            }

            case 10: {
                int[] bx = new int[count];
                int[] by = new int[count];
                boolean inFront = false;
                // bx and by collect one strike point per slot, and hits counts how many are
                // filled.
                int hits = 0;
                // Only enemies with state 0, not in action state 5 and not isClear are taken, up to
                // count of them. Each hit slot starts at that enemy's position.
                if (GameScene.canAttackEnemy) {
                    for (int i = 0; i < GameScene.enemyList.size(); i++) {
                        Monster e = (Monster) GameScene.enemyList.elementAt(i);
                        if (e != null && e.state == 0 && e.actionState != 5 && !GameScene.isClear(e)) {
                            if (player.direction == Actor.DIRECTION_DOWN) {
                                if (e.yPos >= player.yPos) {
                                    inFront = true;
                                }
                            } else if (player.direction == Actor.DIRECTION_UP) {
                                if (e.yPos <= player.yPos) {
                                    inFront = true;
                                }
                            } else if (player.direction == Actor.DIRECTION_LEFT) {
                                if (e.xPos < player.xPos) {
                                    inFront = true;
                                }
                            } else if (player.direction == Actor.DIRECTION_RIGHT) {
                                if (e.xPos >= player.xPos) {
                                    inFront = true;
                                }
                            }
                            if (inFront) {
                                bx[hits] = e.xPos;
                                by[hits] = e.yPos + 1;
                                hits++;
                                if (hits >= count) {
                                    break;
                                }
                                inFront = false;
                            }
                        }
                    }
                }
                // slots with no enemy in front strike a spot ahead of the player
                for (; hits < count; hits++) {
                    // A facing matching none of the four leaves the point at (0, 0).
                    if (player.direction == Actor.DIRECTION_DOWN) {
                        bx[hits] = player.xPos;
                        by[hits] = player.yPos + 30;
                    } else if (player.direction == Actor.DIRECTION_UP) {
                        bx[hits] = player.xPos;
                        by[hits] = player.yPos - 30;
                    } else if (player.direction == Actor.DIRECTION_LEFT) {
                        bx[hits] = player.xPos - 40;
                        by[hits] = player.yPos;
                    } else if (player.direction == Actor.DIRECTION_RIGHT) {
                        bx[hits] = player.xPos + 40;
                        by[hits] = player.yPos;
                    }
                }
                // Every strike waits 3 ticks before it shows.
                for (int i = 0; i < count; i++) {
                    projectiles[i].setPosition(bx[i], by[i]);
                    delays[i] = 3;
                }
                break;
            }

            case 6: {
                // Lays slots on a grid below a 40 px top margin; one jitter value is added to both
                // x and y, so each slot shifts diagonally by up to 40 px.
                int gridSize = RandomUtil.sqrt(count);
                int cellWidth = MainCanvas.screenWidth / gridSize;
                int cellHeight = (MainCanvas.screenHeight - 40) / gridSize;
                int start = slot < 0 ? 0 : slot;
                for (int i = start; i < count; i++) {
                    if (slot < 0 || slot == i) {
                        int jitter = RandomUtil.random(-40, 40);
                        projectiles[i].setPosition(40 + cellWidth * (i % gridSize) + jitter + GameScene.camera.getViewX(), 40 + cellHeight * (i / gridSize) + jitter + GameScene.camera.getViewY());
                        if (slot >= 0) {
                            break;
                        }
                        delays[i] += RandomUtil.random(1, 5);
                    }
                }
                break;
            }

            case 8:
            case 18: {
                // A row of slots from just ahead of the caster, 30 px apart in the facing
                // direction and 5 ticks apart; slot 3 sits 90 px past the first and shows after 15
                // ticks.
                int delayStep = 5;
                int gap = 30;
                int bx = 0;
                int by = 0;
                if (player.direction == Actor.DIRECTION_DOWN) {
                    bx = player.xPos;
                    by = player.yPos + 20;
                } else if (player.direction == Actor.DIRECTION_UP) {
                    bx = player.xPos;
                    by = player.yPos - 25;
                } else if (player.direction == Actor.DIRECTION_LEFT) {
                    bx = player.xPos - 32;
                    by = player.yPos - 5;
                } else if (player.direction == Actor.DIRECTION_RIGHT) {
                    bx = player.xPos + 32;
                    by = player.yPos - 5;
                }
                for (int i = 0; i < count; i++) {
                    if (player.direction == Actor.DIRECTION_DOWN) {
                        projectiles[i].setPosition(bx, by + gap * i);
                    } else if (player.direction == Actor.DIRECTION_UP) {
                        projectiles[i].setPosition(bx, by - gap * i);
                    } else if (player.direction == Actor.DIRECTION_LEFT) {
                        projectiles[i].setPosition((bx - gap * i), by);
                    } else if (player.direction == Actor.DIRECTION_RIGHT) {
                        projectiles[i].setPosition((bx + gap * i), by);
                    }
                    delays[i] += delayStep * i;
                }
                break;
            }
        }

        // After this getParam returns only defaults until applyParams runs again.
        if (paramMap != null) {
            paramMap.clear();
            paramMap = null;
        }
    }

    /**
     * Sets up a single thrown grenade slot without the skill table; distance comes from item.reach
     * and range, the damage base, from item.damage. Vertical throws start at stepY ±10 and are
     * eased in update, while sideways throws move 5 px per tick and take their height from the arc
     * computed below.
     */
    public void startBomb(Item item) {
        active = true;
        level = 1;
        speed = 5;
        direction = player.direction;
        type = 1;
        // A nonzero drawLayer makes render draw with paintFrame.
        drawLayer = 2000;
        distance = item.reach;
        range = item.damage;
        sequence = new byte[]{0};
        count = 1;
        shakeType = 1;
        // The blast starts hidden; update shows it where the bomb lands.
        effect = ResourceLoader.loadAnimation("bomb", "bomb");
        effect.visible = false;
        effectState = 0;
        projectiles = new Actor[count];
        for (int i = 0; i < count; i++) {
            projectiles[i] = new Actor(world);
            projectiles[i].category = 7;
            projectiles[i].animation = ResourceLoader.loadAnimation(spritePaths[0] + ".sprite", spritePaths[0]);
            projectiles[i].animation.visible = false;
            projectiles[i].stepX = 0;
            projectiles[i].stepY = 0;
        }
        sequenceIndices = new byte[count];
        delays = new byte[count];

        // Values below 2 are handled as the vertical facings, as in update's type 1 steering.
        if (direction < 2) {
            projectiles[0].setPosition(player.xPos, player.yPos + (direction == Actor.DIRECTION_UP ? -20 : 20));
            projectiles[0].setDestination(projectiles[0].xPos, projectiles[0].yPos + (direction == Actor.DIRECTION_UP ? -distance : distance));
            if (direction == Actor.DIRECTION_UP) {
                projectiles[0].stepY = -10;
            } else {
                projectiles[0].stepY = 10;
            }
        } else {
            projectiles[0].setPosition(player.xPos + (direction == Actor.DIRECTION_LEFT ? -15 : 15), player.yPos - 24);
            projectiles[0].setDestination(projectiles[0].xPos + (direction == Actor.DIRECTION_LEFT ? -distance : distance), player.yPos);
            if (direction == Actor.DIRECTION_LEFT) {
                projectiles[0].stepX = -5;
            } else {
                projectiles[0].stepX = 5;
            }
            computeTrajectory(projectiles[0].xPos, projectiles[0].yPos, distance, direction);
        }
        // update lands the bomb on targetY
        projectiles[0].targetY = projectiles[0].destY;
    }

    // Fits y = curveA * x^2 + curveB * x + curveC through the start, an apex 50 px higher at half distance, and the landing point.
    public void computeTrajectory(int originX, int originY, int dist, int dir) {
        int x1 = originX;
        int y1 = originY;
        int x2 = originX + dist / 2 * (dir == Actor.DIRECTION_LEFT ? -1 : 1);
        int y2 = originY - 50;
        int x3 = originX + dist * (dir == Actor.DIRECTION_LEFT ? -1 : 1);
        // The y1 - originY term is 0, so the landing point lies at the start height. Example:
        // start (100, 200) and dist 80 to the right give points (100, 200), (140, 150) and (180,
        // 200), so curveA is 0.03125, curveB is -8.75 and curveC is 762.5, with the apex at x 140.
        curveB = (double) ((y1 - originY) * (x1 * x1 - x2 * x2) - (y1 - y2) * (x1 * x1 - x3 * x3)) / ((x1 - x3) * (x1 * x1 - x2 * x2) - (x1 - x2) * (x1 * x1 - x3 * x3));
        curveA = (y1 - y2 - curveB * (x1 - x2)) / (x1 * x1 - x2 * x2);
        curveC = y1 - curveA * x1 * x1 - curveB * x1;
    }

    /**
     * The hit area is a 100 by 100 box whose corner is 50 px left of and above the effect
     * position, tested against a 1 by 1 box at the actor's position; with no effect nothing
     * collides.
     */
    public boolean collidesWith(Actor a) {
        return effect == null ? false : RandomUtil.intersects(effect.getX() - 50, effect.getY() - 50, 100, 100, a.xPos, a.yPos, 1, 1);
    }

    /**
     * Turns world positions into screen positions by subtracting the camera view; null slots are
     * skipped, and the effect is drawn last so it covers the slots.
     */
    public void render(Graphics g) {
        if (!active) {
            return;
        }
        for (int i = 0; i < count; i++) {
            if (projectiles[i] == null) {
                continue;
            }
            if (drawLayer == 0) {
                projectiles[i].paint(projectiles[i].xPos - GameScene.camera.getViewX(), projectiles[i].yPos - GameScene.camera.getViewY());
            } else {
                projectiles[i].paintFrame(projectiles[i].xPos - GameScene.camera.getViewX(), projectiles[i].yPos - GameScene.camera.getViewY(), drawLayer);
            }
        }
        if (effect != null) {
            effect.paint(effect.getX() - GameScene.camera.getViewX(), effect.getY() - GameScene.camera.getViewY());
        }
    }

    /**
     * The stored text is parsed with Integer.parseInt as it is, so an untrimmed or non-numeric
     * value such as "s= 5" throws NumberFormatException.
     */
    public int getParam(String key, int defaultVal) {
        if (paramMap != null) {
            Object val = paramMap.get(key);
            if (val != null) {
                return Integer.parseInt((String) val);
            }
        }
        return defaultVal;
    }

    /**
     * Also drops effect, so removing any slot stops the effect from being updated and drawn.
     */
    public void removeProjectile(int idx) {
        if (projectiles[idx] != null) {
            effect = null;
            projectiles[idx].animation = null;
            projectiles[idx] = null;
        }
    }

    /**
     * Each tick runs three steps: per-type steering adjusts the steps, then each slot waits out
     * its delay or animates, moves and advances its action, then the effect advances and the end
     * of the skill is checked.
     */
    public void update() {
        if (!active) {
            return;
        }
        tick++;
        Actor a;
        int emptySlots;
        switch (type) {
            case 1:
                if (projectiles[0] != null) {
                    if (direction < 2) {
                        // For vertical throws the step magnitude eases by 1 per tick from 10
                        // toward 5 while more than half of distance is left, and then holds.
                        if (projectiles[0].yPos - projectiles[0].targetY > distance / 2) {
                            if (projectiles[0].stepY < -5) {
                                projectiles[0].stepY += 1;
                            }
                        } else if (projectiles[0].targetY - projectiles[0].yPos > distance / 2 || direction == Actor.DIRECTION_UP) {
                            if (projectiles[0].stepY > 5) {
                                projectiles[0].stepY -= 1;
                            }
                        } else if (projectiles[0].stepY < -5) {
                            projectiles[0].stepY += 1;
                        }
                    } else {
                        // Sideways throws take their height from the arc at the current x, before
                        // this tick's move; with the computeTrajectory example, x 120 gives 162.5,
                        // truncated to 162.
                        projectiles[0].yPos = (short) (curveA * projectiles[0].xPos * projectiles[0].xPos + curveB * projectiles[0].xPos + curveC);
                    }
                }
                break;
            case 4:
                for (int i = 0; i < count; i++) {
                    // Skips slots that have reached the last action of sequence, so they stop
                    // circling.
                    if (projectiles[i] == null || sequenceIndices[i] == sequence.length - 1) {
                        continue;
                    }
                    // Orbits the caster at radius px, turning speed degrees per tick; the angle
                    // wraps into 0..359 for positive speed and 1..360 for negative speed.
                    int offX = RandomUtil.cos(1000 * angles[i] / 360) * radius / 1000;
                    int offY = RandomUtil.sin(1000 * angles[i] / 360) * radius / 1000;
                    projectiles[i].setPosition(player.xPos + offX, player.yPos + offY);
                    angles[i] += speed;
                    if (speed > 0) {
                        if (angles[i] >= 360) {
                            angles[i] -= 360;
                        }
                    } else if (angles[i] <= 0) {
                        angles[i] += 360;
                    }
                }
                break;
            case 15:
                for (int i = 0; i < count; i++) {
                    if (projectiles[i] != null) {
                        // Each slot jitters across its line of travel by the value nextInt(6)
                        // gives, flipping sign on alternate ticks.
                        byte shake = (byte) RandomUtil.nextInt(6);
                        if (direction == 1) {
                            if (tick % 2 == 0) {
                                projectiles[i].stepX = shake;
                            } else {
                                projectiles[i].stepX = (byte) -shake;
                            }
                        } else if (tick % 2 == 0) {
                            projectiles[i].stepY = shake;
                        } else {
                            projectiles[i].stepY = (byte) -shake;
                        }
                    }
                }
                break;
            case 20:
                for (int i = 0; i < count / sequence.length; i++) {
                    if (projectiles[i * sequence.length + sequence.length - 1] == null) {
                        continue;
                    }
                    // Heads move a fifth of the way to their target each tick; integer division
                    // makes both steps 0 once less than 5 px remains on each axis, which is when
                    // the loop below retires the head.
                    projectiles[i * sequence.length + sequence.length - 1].stepX = (byte) ((projectiles[i * sequence.length + sequence.length - 1].targetX - projectiles[i * sequence.length + sequence.length - 1].xPos) / 5);
                    projectiles[i * sequence.length + sequence.length - 1].stepY = (byte) ((projectiles[i * sequence.length + sequence.length - 1].targetY - projectiles[i * sequence.length + sequence.length - 1].yPos) / 5);
                }
                break;
        }

        // Counted before this tick's removals, so a slot retired now is only counted on the next
        // update, and the skill ends one tick later at the earliest.
        emptySlots = 0;
        for (int i = 0; i < count; i++) {
            a = projectiles[i];
            if (a == null) {
                emptySlots++;
                continue;
            }
            // A waiting slot stays hidden and neither moves nor animates.
            if (delays[i] != 0) {
                delays[i]--;
                a.animation.visible = false;
                continue;
            }
            a.updateAnimation();
            a.animation.visible = true;
            a.xPos += a.stepX;
            a.yPos += a.stepY;
            if (type == 20) {
                // chain members follow the next one; the head disappears once it stops
                if (i % sequence.length != sequence.length - 1) {
                    if (projectiles[i + 1] == null) {
                        projectiles[i] = null;
                        continue;
                    }
                    // Followers copy the next slot's position before that slot moves this tick, so
                    // each trails one tick behind it.
                    a.setPosition(projectiles[i + 1].xPos, projectiles[i + 1].yPos);
                    continue;
                }
                if (a.stepX != 0 || a.stepY != 0) {
                    continue;
                }
                projectiles[i] = null;
                continue;
            }
            // A thrown bomb lands once it passes targetY in its direction of travel; the blast is
            // shown there and the slot is cleared, so the skill ends when the blast animation is
            // over.
            if (type == 1) {
                if (direction == Actor.DIRECTION_UP) {
                    if (a.yPos < a.targetY) {
                        effect.visible = true;
                        effect.setPosition(a.xPos, a.yPos);
                        projectiles[i] = null;
                    }
                } else if (a.yPos > a.targetY) {
                    effect.visible = true;
                    effect.setPosition(a.xPos, a.yPos);
                    projectiles[i] = null;
                }
                continue;
            }
            // For these types sequenceIndices[i] 0 means falling. The slot lands once yPos reaches
            // targetY, shakes and switches to its impact action. When that action finishes, the
            // slot returns to 0 and fire(type, i) places only this slot anew, until tick passes
            // timeLimit.
            if (type == 9 || type == 25) {
                if (sequenceIndices[i] == 0) {
                    if (a.yPos < a.targetY) {
                        continue;
                    }
                    GameScene.setShake(1, 2, 1);
                    sequenceIndices[i]++;
                    // On landing, type 25 steps to the action after its current one, while type 9
                    // uses sequence[1], so type 9 needs at least two entries.
                    if (type == 25) {
                        a.setAction(a.getAction() + 1);
                    } else {
                        a.setAction(sequence[sequenceIndices[i]]);
                    }
                    a.stepX = 0;
                    a.stepY = 0;
                    continue;
                }
                if (a.animation.isFinished()) {
                    if (tick > timeLimit) {
                        removeProjectile(i);
                        continue;
                    }
                    sequenceIndices[i]--;
                    if (type == 25) {
                        // When nextInt(3) gives less than 1 the next fall uses sequence[0],
                        // otherwise sequence[1].
                        int entry = RandomUtil.nextInt(3) < 1 ? 0 : 1;
                        a.setAction(sequence[entry]);
                    } else {
                        a.setAction(sequence[sequenceIndices[i]]);
                    }
                    // The new stepY is again nextInt(15) plus speed, so each drop falls at its own
                    // rate.
                    fire(type, i);
                    continue;
                }
                continue;
            }
            // Keeps a light shake while the strike shows its first two frames.
            if (type == 10 && a.animation.getFrame() < 2) {
                GameScene.setShake(1, 2, 0);
            }
            if (a.animation.isFinished()) {
                // Every finished action except in type 2 shakes the screen with shakeType.
                if (type != 2) {
                    GameScene.setShake(shakeType, 2, 1);
                }
                sequenceIndices[i]++;
                // With two entries and timeLimit 0, a slot switches to entry 1 when its first
                // action finishes and is removed when that one finishes; with a timeLimit not yet
                // passed it goes back to entry 0 instead.
                if (sequenceIndices[i] < sequence.length) {
                    a.setAction(sequence[sequenceIndices[i]]);
                } else if (timeLimit == 0 || tick > timeLimit) {
                    removeProjectile(i);
                } else {
                    sequenceIndices[i] = 0;
                    a.setAction(sequence[0]);
                }
            }
        }

        // Runs after the slots, so a blast started this tick advances at once; once finished,
        // effect is set to null, which stops render and collidesWith from using it.
        if (effect != null) {
            effect.update();
            if (effect.isFinished()) {
                effect = null;
            }
        }
        // The skill ends only when every slot is cleared (emptySlots reaches count) and the
        // effect has finished. Then the shake stops and autoMove is switched back on.
        if (emptySlots >= count && effect == null) {
            GameScene.setShake(0, 2, 0);
            GameScene.autoMove = true;
            active = false;
        }
    }
}
