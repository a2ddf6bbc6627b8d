package unnamed;
import java.util.Vector;

public class GameScene extends BaseScene implements Updatable, Updatable2 {
    public static TileMap camera;
    public static byte cameraSpeed = 50;
    public static Monster player;
    private static Vector buildingList = new Vector();
    private static Vector particles2 = new Vector();
    private static Vector traps = new Vector();
    private static Vector dirtyObjects = new Vector();
    private static ScriptReader currentScript2;
    public static boolean autoMove;
    private static Vector eventSpriteList = new Vector();
    static String scriptPath = "/npc/touch.s";
    public static boolean isSfxOn;
    public static SkillProjectile activeSkill;
    static boolean busy;
    public static boolean changed;
    static Vector activeMessages = null;
    String[] enemySkillKeys = { "enemyskill" };
    public static byte hitSize = 64;
    public static byte chargeWait = 0;
    public static boolean combatEnabled = true;
    public static byte comboCount = 0;
    public byte alphaLevel = 15;
    public static byte bossAiLevel = 0;
    public static byte armorLevel = 0;
    static Animation[] monsterTypes = null;
    public byte[] mapData;
    static Animation aura = null;
    static Animation chainSprite = null;
    private boolean isTouchDown = false;
    private byte recoilTimer = 0;
    public static boolean dimFlag;
    public static boolean armed = false;
    short hits;
    public static boolean active = true;
    public static boolean arrowVisible = false;

    private void moveTowardsHero(Monster monster, byte isAlert) {
        if (monster.state == 4) {
            return;
        }
        if (monster.state == 5) {
            return;
        }
        if (player.paused || !monster.isInAttackRange(player)) {
            monster.jumpHeight++;

            // Counts ticks spent out of range. Only after 30 of them does the monster start
            // walking horizontally toward the hero.
            boolean timedOut = (monster.jumpHeight > 30);
            if (isAlert > 0 && timedOut) {
                if (monster.state != 1) {
                    monster.setState(1);
                    monster.flipX = true;
                } else {
                    if (!monster.flipX) {
                        monster.jumpHeight = 0;
                        monster.setMoving(false);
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
                    monster.direction = 3;
                } else if (dx > threshold) {
                    monster.direction = 2;
                } else {
                    monster.setMoving(false);
                }
            }
        } else {
            // In range, phase counts up to speed2 before the attack state starts.
            monster.phase++;
            if (monster.phase <= monster.speed2) {
                return;
            }
            monster.setState(2);
            monster.phase = 0;
            monster.jumpHeight = 0;
        }
    }

    private void trackProximity(Monster monster, byte isAlert) {
        if (monster.state == 4) {
            return;
        }
        if (monster.state == 5) {
            return;
        }
        if (!player.paused && monster.isInAttackRange(player)) {
            monster.phase++;
            if (monster.phase <= monster.speed2) {
                return;
            }
            monster.setState(2);
            monster.phase = 0;
        }
    }

    private void updateEffects() {
        // When the active skill ends, the caster gets its movement back if it is still in state 3
        // and its speed is not 1.
        if (activeSkill != null && !activeSkill.active) {
            if (activeSkill.player.speed != 1 && activeSkill.player.state == 3) {
                activeSkill.player.setMoving(true);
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
                        if (proj.player.speed != 1) {
                            if (activeSkill.player.state == 3) {
                                activeSkill.player.setMoving(true);
                            }
                        }
                        activeSkill = null;
                    }
                } else {
                    // Collision check
                    if (proj.player != null) {
                        // Only projectiles whose owner has speed 5 can hurt the player.
                        if (proj.player.speed == 5) {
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
        if (activeMessages == null) {
            return;
        }

        int effectCount = activeMessages.size();
        for (int i = effectCount - 1; i >= 0; i--) {
            Animation anim = (Animation) activeMessages.elementAt(i);

            anim.advance();
            if (anim.isFinished()) {
                activeMessages.removeElementAt(i);
            }
        }
    }

    public void spawnEffect(int frameIndex, RouteSprite target, int offsetDivisor) {
        if (activeMessages == null) {
            activeMessages = new Vector();
        }

        Animation anim = ResourceLoader.load("/xgg.sprite", "xgg");
        anim.setFrame(frameIndex);

        // Position the effect attached to target
        anim.layer = (byte) offsetDivisor;
        int centerX = target.xPos;
        // The effect is raised by half the target's offset so that it sits on the body rather than
        // at the feet.
        int centerY = target.yPos - target.offset / 2;
        anim.setPosition(centerX, centerY);

        activeMessages.addElement(anim);
    }

    public void spawnDanwu(int frameIndex, int x, int y) {
        if (activeMessages == null) {
            activeMessages = new Vector();
        }

        Animation anim = ResourceLoader.load("/danwu.sprite", "danwu");
        anim.setFrame(frameIndex);

        // Randomize the position slightly
        int offsetX = RandomUtil.randomBetween(-10, 10);
        int offsetY = RandomUtil.randomBetween(-5, 15);

        anim.setPosition(x + offsetX, y + offsetY);
        activeMessages.addElement(anim);
    }

    // --- Damage calculation ---
    private void attackPlayer(Actor attacker, Monster target) {
        int hitTypeFlag = 0;

        // Determine if Player vs Monster or Monster vs Player
        if (attacker.equals(player)) {
            hitTypeFlag = 1;
            tickCounters();
        } else if (!RandomUtil.damageEnabled) {
            return;
        }

        if (target.hidden) {
            return;
        }

        // Miss check
        int levelDiff = target.attack;
        // Miss check in two rolls. target.attack is the chance out of 1000 that the target gets an
        // evasion roll. attacker.maxX is the chance out of 1000 that the attacker hits anyway.
        // With attack 200 and maxX 700, the miss rate is 0.2 × 0.3 = 6%.
        int rand = RandomUtil.randomBelow(1000);
        if (rand < levelDiff) {
            if (RandomUtil.randomBelow(1000) >= attacker.maxX) {
                // Miss
                target.addFloatingText(0, false);
                return;
            }
        }

        // Cleared before damage is applied. The trap loop only hits a target while vulnerable is
        // true, so this stops the same contact from landing again on later ticks.
        target.vulnerable = false;
        int damage = RandomUtil.randomBetween(attacker.minY, attacker.minX);

        if (hitTypeFlag != 0) {
            // Only the player's hits are scaled by armor. Armor 2 triples the rolled damage.
            damage *= (player.armor + 1);
        }

        // Damage is kept negative because changeHp takes a signed change. The target's experience
        // is subtracted first: damage 12 against experience 5 gives -7. Damage 3 against
        // experience 5 would give +2, so it is forced to -1. Every landed hit therefore costs at
        // least 1 hp. Very large values wrap in the short cast.
        short finalDamage = (short) -(damage - target.experience);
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
                if (target.state == 0 || target.state == 1) {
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
            if (!RandomUtil.damageEnabled) {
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
            if (target.state == 0 || target.state == 1) {
                target.setState(4);
            }
        } else {
            target.setState(4);
        }

        target.cooldown = 3;
        target.vulnerable = false;

        // Using projectile damage logic
        int damage = proj.computeDamage();
        short finalDamage = (short) -(damage - target.experience);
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
                // -10 that gives idleAction 5 and fallAction 0.
                if (Math.abs(dx) > Math.abs(dy)) {
                    proj.idleAction = (byte) (dx > 0 ? 5 : -5);
                    proj.fallAction = (byte) 0;
                } else {
                    proj.idleAction = (byte) 0;
                    proj.fallAction = (byte) (dy > 0 ? 5 : -5);
                }
                particles2.addElement(proj);
                break;
            }
            case 2:
            case 4:
            {
                Actor trap = new Actor(this);
                // boundsWidth carries the attack id on the spawned object.
                trap.boundsWidth = (short) attackId;
                trap.setPosition(player.xPos, player.yPos);
                if (attackId == 2) {
                    trap.animation = ResourceLoader.load(SkillProjectile.spritePaths[3] + ".sprite", SkillProjectile.spritePaths[3]);
                    trap.animation.setFrame(6);
                } else {
                    trap.animation = ResourceLoader.load(SkillProjectile.spritePaths[0] + ".sprite", SkillProjectile.spritePaths[0]);
                    trap.animation.setFrame(28);
                }
                trap.frameWidth = 10;
                trap.frameHeight = 10;
                trap.setDepth(0);
                trap.minX = monster.minX;
                trap.maxY = monster.maxY;
                trap.maxX = monster.maxX;
                particles2.addElement(trap);
                break;
            }
        }

        changed = true;
    }

    private void initProjectile(Actor proj, Monster monster, int attackId, int frameIndex) {
        // Projectiles start 20 above the monster's feet. Traps are placed on the player's current
        // position.
        proj.setPosition(monster.xPos, monster.yPos - 20);
        proj.animation = ResourceLoader.load(enemySkillKeys[attackId], enemySkillKeys[attackId]);
        proj.animation.setFrame(frameIndex);
        proj.direction = monster.direction;

        proj.boundsWidth = (short) attackId;
        // Projectiles use depth 2000 and ground traps depth 0, so the two kinds sort apart.
        proj.setDepth(2000);
        proj.minX = monster.minX;
        proj.maxY = monster.maxY;
        proj.maxX = monster.maxX;
    }

    public void addTrap(SkillProjectile trap) {
        if (trap != null) {
            traps.addElement(trap);
            changed = true;
        }
    }

    public void updateMove(Monster monster, RouteSprite target, int type, int targetX, int targetY) {
        if (monster.state == 4) {
            // While in state 4, phase is raised to a random floor if below it. For type 2 the
            // floor lies between 10 and 15.
            if (monster.phase < type * 4 + 2) {
                monster.phase = (byte) RandomUtil.randomBetween(type * 4 + 2, type * 5 + 5);
            }
            return;
        }
        if (monster.state == 5) {
            return;
        }
        if (type == 0) {
            return; // Passive
        }

        if (target.paused && !monster.paused || monster.isFarFrom(target.xPos, target.yPos, monster.sightRangeX, monster.sightRangeY)) {
            tickCloseCombat(monster);
        } else {
            monster.phase++;
            if (isInRange(monster)) {
                monster.setState(2);
                monster.phase = 0;
                monster.jumpHeight = 0;
            } else if (monster.jumpHeight > 20) {
                steerTowards(monster, targetX, targetY, 15 + monster.variant);
            }
            monster.jumpHeight++;
        }
    }

    private void steerTowards(Monster monster, int tx, int ty, int delay) {
        // jumpHeight over 100 means steering has run too long. The counter is reset and movement
        // stopped, so the caller starts counting again.
        if (monster.jumpHeight > 100) {
            // Stuck recovery
            monster.jumpHeight = 0;
            monster.setMoving(false);
            return;
        }

        // flipX is set when walking starts. If it is found false while still walking, the move was
        // stopped, so steering gives up for this tick and resets the counter.
        if (monster.state != 1) {
            monster.setState(1);
            monster.flipX = true;
        } else {
            if (!monster.flipX) {
                monster.jumpHeight = 0;
                monster.setMoving(false);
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
            monster.direction = 3;
        } else if (leftAlt && monster.xPos - tx > monster.frameWidth / 2 - 2) {
            monster.direction = 2;
        } else if (monster.yPos - ty <= -monster.frameHeight / 2 + 2) {
            monster.direction = 1;
        } else if (monster.yPos - ty > monster.frameHeight / 2 - 2) {
            monster.direction = 0;
        } else {
            monster.setMoving(false);
        }

        // A change of heading is not taken at once. The new heading is parked in lastDirection,
        // the old one is kept, jumpHeight is set to delay and movement stops. On the next steer
        // call the recomputed heading matches lastDirection and is accepted. Callers steer only
        // once jumpHeight passes 20, so delay 14 waits about 7 ticks before that call.
        if (delay != 0) {
            if (monster.direction != monster.lastDirection) {
                byte temp = monster.lastDirection;
                monster.lastDirection = monster.direction;
                monster.direction = temp;
                monster.jumpHeight = (short) delay;
                monster.setMoving(false);
            }
        }
    }

    public void tickCloseCombat(Monster monster) {
        monster.jumpHeight = 0;
        monster.animStep++;
        // phase is primed at speed2, so checks that compare phase with speed2 are already due when
        // the target comes back into range.
        monster.phase = monster.speed2;

        // A hitSize box (64 by default) centred on targetX/targetY. The monster counts as arrived
        // when within 32 units on each axis.
        if (RandomUtil.overlaps(monster.xPos, monster.yPos, 1, 1, monster.targetX - hitSize / 2, monster.targetY - hitSize / 2, hitSize, hitSize)) {
            // After 20 idle steps there is a 50% chance to pick a random heading and a new wait of
            // 6 to 10 steps.
            if (monster.state != 1 && monster.animStep >= 20) {
                if (RandomUtil.randomBetween(0, 100) > 50) {
                    return;
                }
                monster.animStep = 0;
                chargeWait = (byte) RandomUtil.randomBetween(6, 10);
                monster.setDirection(RandomUtil.randomBetween(0, 3));
            } else if (monster.animStep >= chargeWait || !monster.flipX) {
                monster.setMoving(false);
            }
        } else if (monster.animStep >= 10) {
            monster.chaseTo(1, monster.targetX, monster.targetY, null);
        }
    }

    public void tickRanged(Monster monster, int type) {
        if (monster.state == 4) {
            return;
        }
        if (monster.state == 2) {
            return;
        }
        if (monster.state == 5) {
            return;
        }

        if (isClear(monster) && type < 2) {
            return;
        }

        if (player.paused && !monster.paused || monster.isFarFrom(player.xPos, player.yPos, monster.sightRangeX, monster.sightRangeY)) {
            monster.locked = false;
            tickCloseCombat(monster);
        } else if (monster.isInAttackRange(player)) {
            monster.phase++;
            monster.jumpHeight = 0;

            if (monster.phase >= monster.speed2) {
                if (!monster.isFarFrom(player.xPos, player.yPos, 50, 50)) {
                    // Retreat chance when closer than 50 is 30% per type level. Type 1 gives 30%,
                    // type 2 gives 60%, and type 4 or more always retreats.
                    if (RandomUtil.randomBelow(100) < 30 * type) {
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
                monster.setMoving(false);
            }
        } else {
            monster.jumpHeight++;
            if (monster.jumpHeight > 10) {
                steerTowards(monster, player.xPos, player.yPos, 5);
            }
        }
    }

    public void dispatchState(Monster monster, int stateId) {
        if (!combatEnabled) return;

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
                updateRetreat(monster);
                break;
        }
    }

    /**
     * Clears the shared static boss counters and cached effects. Without this, values from one
     * fight carry into the next.
     */
    private static void resetState() {
        bossAiLevel = 0;
        combatEnabled = true;
        armorLevel = 0;
        comboCount = 0;
        monsterTypes = null;
        aura = null;
    }

    private void updateSummon(Monster monster) {
        if (monster.state != 0 && monster.state != 1) {
            if (monster.state == 3) {
                if (monsterTypes == null) {
                    monsterTypes = new Animation[5];
                    mapData = new byte[5];
                    for (int i = 0; i < monsterTypes.length; i++) {
                        monsterTypes[i] = ResourceLoader.load("gjtx0", "gjtx0");

                        mapData[i] = (byte)RandomUtil.randomBelow(3);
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
                        int offsetX = (RandomUtil.sine(angle * i * 1000 / 360) * 50) / 1000;
                        int offsetY = (RandomUtil.cosine(angle * i * 1000 / 360) * 50) / 1000;
                        monsterTypes[i].advance();
                        monsterTypes[i].setPositionDepth(monster.xPos + offsetX - camera.viewX, monster.yPos + offsetY - camera.viewY, monster.yPos + 1);
                    } else {
                        mapData[i]--;
                    }
                }

                monster.setAction(16);
                if (monster.xPos - player.xPos <= -50) {
                    moveBy(monster, 3, 0, false);
                } else if (monster.xPos - player.xPos > 50) {
                    moveBy(monster, -3, 0, false);
                } else if (monster.yPos - player.yPos <= -50) {
                    moveBy(monster, 0, 3, false);
                } else if (monster.yPos - player.yPos > 50) {
                    moveBy(monster, 0, -3, false);
                }

                monster.phase++;
                if (monster.phase > 50) {
                    monster.phase = 0;
                    monster.waitCounter = 0;
                    monster.setMoving(true);
                    // Dropping the effects makes the next state-3 entry reload them with fresh
                    // delays.
                    monsterTypes = null;
                }
            } else if (monster.state != 2 && monster.state == 5) {
                autoMove = true;
            }
        } else {
            if (monster.hp <= 0) {
                handleDeath(monster);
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
                    monster.jumpHeight = 0;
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
                    if (RandomUtil.randomBelow(100) < 10) {
                        shouldAttack = false;
                        monster.phase = 20;
                        monster.setDirection(newDirection ^ 1);
                    }
                }
                if (shouldAttack) {
                    monster.phase = 0;
                    monster.jumpHeight = 0;
                    monster.direction = (byte) newDirection;
                    monster.cooldown = 5;
                    monster.waitCounter = 0;
                    monster.setState(2);
                    monster.locked = false;
                    comboCount++;
                }
            } else {
                if (monster.jumpHeight > 10) {
                    steerTowards(monster, player.xPos, player.yPos, 8);
                    // A false flipX means steering stopped the monster. Locking it makes the next
                    // tick take the attack branch regardless of distance.
                    if (!monster.flipX) {
                        monster.locked = true;
                    }
                } else {
                    monster.jumpHeight++;
                }
            }
        }
    }

    private void updateCharge(Monster monster) {
        int roll;
        if (monster.state != 0 && monster.state != 1) {
            if (monster.state == 3) {
                monster.setAction(16);
                monster.animStep++;
                if (monster.animStep > 20) {
                    monster.setMoving(true);
                }
            } else if (monster.state != 2 && monster.state == 5) {
                autoMove = true;
            }
        } else {
            if (monster.hp <= 0) {
                handleDeath(monster);
                return;
            }

            monster.phase++;
            // The special needs both phase ≥ alphaLevel and enough combo or armor hits.
            if (monster.phase >= alphaLevel && (comboCount > 3 || armorLevel > 5)) {
                monster.phase = 0;
                monster.jumpHeight = 0;
                monster.animStep = 0;
                startAttack(monster, 60);
                monster.setState(3);
                comboCount = 0;
                armorLevel = 0;
                return;
            }

            if (isInRange(monster)) {
                monster.setState(2);
                monster.phase = 0;
                monster.jumpHeight = 0;
                comboCount++;
                roll = RandomUtil.randomBelow(10);
                // 70% of attacks get cooldown speed2 + 1.
                if (roll < 7) {
                    monster.cooldown = monster.speed2 + 1;
                }
            } else if (monster.jumpHeight > 20) {
                steerTowards(monster, player.xPos, player.yPos, 14);
            }

            monster.jumpHeight++;
        }
    }

    private void updateBones(Monster monster) {
        if (monster.state != 0 && monster.state != 1) {
            if (monster.state == 3) {
                // waitCounter 0 hides the monster while chainSprite plays once. waitCounter 1
                // waits for all spawned objects to clear before showing it again.
                if (monster.waitCounter == 0) {
                    monster.visible = false;
                    if (chainSprite == null) {
                        chainSprite = ResourceLoader.load("npcxs", "npcxs");
                        chainSprite.setFrame(2);
                    }
                    chainSprite.advance();
                    chainSprite.moveTo(monster.xPos - GameScene.camera.getViewX(), monster.yPos - GameScene.camera.getViewY());
                    if (chainSprite.isDone()) {
                        chainSprite = null;
                        monster.waitCounter = 1;
                        startAttack(monster, 70);
                    }
                } else if (monster.waitCounter == 1 && particles2.size() == 0) {
                    monster.visible = true;
                    monster.setMoving(true);
                }
            } else if (monster.state == 2) {
                // The two effects are created once per attack, after frame 3. Entry 1 has a
                // one-tick delay, so they fire in sequence 45 units apart along the facing.
                if (monster.animation.getFrame() > 3 && monsterTypes == null) {
                    monsterTypes = new Animation[2];
                    mapData = new byte[2];

                    for (int i = 0; i < monsterTypes.length; i++) {
                        monsterTypes[i] = ResourceLoader.load("gjtx0", "gjtx0");
                        mapData[i] = (byte)i;
                        monsterTypes[i].setFrame(4);
                        switch (monster.direction) {
                            case 0:
                                monsterTypes[i].setPosition(monster.xPos + 45 * i, monster.yPos - 70 + RandomUtil.randomBetween(-20, 20));
                                break;
                            case 1:
                                monsterTypes[i].setPosition(monster.xPos - 40 + 45 * i, monster.yPos + 50 + RandomUtil.randomBetween(-20, 20));
                                break;
                            case 2:
                                monsterTypes[i].setPosition(monster.xPos - 60 - 45 * i, monster.yPos + RandomUtil.randomBetween(-25, 25));
                                break;
                            case 3:
                                monsterTypes[i].setPosition(monster.xPos + 60 + 45 * i, monster.yPos + RandomUtil.randomBetween(-25, 25));
                                break;
                            default:
                                break;
                        }
                    }
                }
            } else if (monster.state == 5) {
                autoMove = true;
            }
        } else {
            if (monster.hp <= 0) {
                handleDeath(monster);
                return;
            }

            monster.phase++;
            if (monster.phase >= alphaLevel && comboCount > 3 || armorLevel > 5) {
                monster.phase = 0;
                monster.jumpHeight = 0;
                monster.setState(3);
                comboCount = 0;
                armorLevel = 0;
                monster.waitCounter = 0;
                return;
            }

            if (isInRange(monster)) {
                monster.setState(2);
                monster.phase = 0;
                monster.jumpHeight = 0;
                comboCount++;
                // Clearing here lets the next attack build fresh effects.
                monsterTypes = null;
            } else if (monster.jumpHeight > 20) {
                steerTowards(monster, player.xPos, player.yPos, 14);
            }

            monster.jumpHeight++;
        }
        if (monsterTypes != null) {
            for (int i = 0; i < 2; i++) {
                if (monsterTypes[i] != null) {
                    if (mapData[i] > 0) {
                        mapData[i]--;
                    } else {
                        monsterTypes[i].advance();
                        monsterTypes[i].setPositionFlag(monsterTypes[i].getX() - GameScene.camera.viewX, monsterTypes[i].getY() - GameScene.camera.viewY, false);
                        if (monsterTypes[i].isDone()) {
                            monsterTypes[i] = null;
                        }
                    }
                }
            }

        }
    }
    private void updateVolley(Monster monster) {
        if (monster.state != 0 && monster.state != 1) {
            if (monster.state == 3) {
                monster.setAction(16);

                // The monster drifts 3 units per tick toward the player until within 50 on each
                // axis, checking x before y.
                if (monster.xPos - player.xPos <= -50) {
                    moveBy(monster, 3, 0, false);
                } else if (monster.xPos - player.xPos > 50) {
                    moveBy(monster, -3, 0, false);
                } else if (monster.yPos - player.yPos <= -50) {
                    moveBy(monster, 0, 3, false);
                } else if (monster.yPos - player.yPos > 50) {
                    moveBy(monster, 0, -3, false);
                }

                // Fires on phase 0, 3, …, 48, which gives 17 volleys before the phase ends at 51.
                if (monster.phase % 3 == 0) {
                    startAttack(monster, 80 + RandomUtil.randomBelow(4));
                    startAttack(monster, 84 + RandomUtil.randomBelow(4));
                    setShake(1, 4, 2);
                }

                monster.phase++;
                if (monster.phase > 50) {
                    monster.phase = 0;
                    monster.setMoving(true);
                }
            } else if (monster.state != 2 && monster.state == 5) {
                autoMove = true;
            }
        } else {
            if (monster.hp <= 0) {
                handleDeath(monster);
                return;
            }

            monster.phase++;
            // The special starts only within 200 units, after alphaLevel ticks, and once
            // comboCount or armorLevel exceeds 4.
            if (monster.isFarFrom(player.xPos, player.yPos, 200, 200) || monster.phase < alphaLevel || comboCount <= 4 && armorLevel <= 4) {
                if (isInRange(monster)) {
                    monster.setState(2);
                    monster.phase = 0;
                    monster.jumpHeight = 0;
                    comboCount++;
                } else if (monster.jumpHeight > 20) {
                    steerTowards(monster, player.xPos, player.yPos, 14);
                }

                monster.jumpHeight++;
            } else {
                monster.setState(3);
                monster.phase = 0;
                monster.jumpHeight = 0;
                comboCount = 0;
                armorLevel = 0;
            }
        }
    }

}
