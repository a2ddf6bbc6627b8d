/*
 * Models one fighting actor, an enemy loaded by loadEnemy from a cached enemy table or the
 * player's body loaded by loadActor, and drives it frame by frame. updateAnimation first lets
 * updateDeath handle the dead and respawn-wait states, then updates cooldown and vulnerability,
 * starts a deferred level-up effect, and dispatches on actionState to the attack, special attack,
 * hurt, dying, skill and upgrade handlers. updateHurt leads into updateDying once hp is gone, and
 * updateDying ends either in grantRewards or in the revive note that updateDeath then waits on.
 * paint draws the body, the overlay sprites and the rising damage numbers, which age and are
 * dropped as they are drawn. The remaining methods keep the hp, mp, damage and level stats
 * consistent through clamps, kept ratios and a carry rule for damageReduction.
 */
package unnamed;

import java.util.Vector;

/**
 * Most fields are public and written directly by other classes, so the rules noted on them hold
 * only as long as those writers keep them.
 */
public final class Monster extends RouteSprite {

    /**
     * charging and dashing pick the hurt mode in updateHurt; both are cleared when the hurt
     * animation finishes.
     */
    public boolean charging;
    public boolean dashing;
    /**
     * Life state: 0 is alive, 1 is dead and handled by updateDeath, 2 is set for a dead non-kind-0
     * monster once its wait ends, and 3 waits for respawn. paint draws nothing in any state other
     * than 0 and 1.
     */
    public byte state = 0;
    /**
     * Frame counter, advanced in updateAnimation and in the death and respawn waits, and reset to
     * 0 by respawn and by updateDying.
     */
    public short timer;
    public byte dropBonus = 0;
    /**
     * Frames a monster spends in state 3 before respawn is tried; it is shared by every instance.
     */
    public static short respawnDelay = 150;
    public boolean hidden = false;
    public short armor;
    /**
     * Positive cooldown is counted down once per frame and keeps vulnerable false for that frame.
     * For example, the cooldown of 50 set after a death gives 50 frames without vulnerability.
     */
    public int cooldown;
    /**
     * Secondary animation that follows every action set through setAction and is painted over the
     * body.
     */
    public Animation sprite;
    public boolean vulnerable;
    /**
     * kind 0 is the default that loadActor leaves unchanged, and it takes the revive, hint-key and
     * effects-only paint paths. Other values come from the enemy table. kind 3 skips dying
     * knockback, drops, respawn and special attacks.
     */
    public byte kind = 0;
    public short aiTicks = 20;
    public byte phase = 0;
    public boolean frozen = false;
    public boolean locked;
    /**
     * Step index for the hurt tables. For kind 0 it is also added to the special-attack action,
     * and a normal attack only ends when it is 0.
     */
    public byte animStep;
    /**
     * Counted down by updateAttack; isWaiting is true while it is positive in attack state 2.
     */
    public byte waitTicks;
    /**
     * sightX and sightY hold the table's sight column times 16, so a value of 5 gives 80.
     */
    public short sightX = 100;
    public short sightY = 100;
    /**
     * Vertical reach below a rooted monster in isInAttackRange.
     */
    public short attackRangeFar = 180;
    /**
     * rangeX and rangeY are the horizontal and vertical reach used by isInAttackRange.
     */
    public short rangeX = 70;
    public short rangeY = 70;
    /**
     * variant is the ones digit and subVariant the tens digit of a single table column; a value of
     * 23 gives variant 3 and subVariant 2.
     */
    public byte variant = 0;
    public byte subVariant = 0;
    public byte attackWait = 7;
    public String displayName = "\u7279\u6960\u79d1\u65af";
    public short level = 1;
    public int experience;
    public int maxHp;
    public int hp; //  血条值
    public short mp;
    public short maxMp;
    public short minHp;
    public short damageReduction;
    public short evasion;
    public short attributePoints;
    public short stamina;
    public short mpPoints;
    public short strength;
    /**
     * floatingTexts and floatingData are parallel vectors, so index i in both refers to one
     * number. Each data array holds x, y, y speed, age, a constant 14, x drift and a critical
     * flag, in that order.
     */
    public Vector floatingTexts;
    public Vector floatingData;
    public short goldDrop;
    /**
     * dropIds and dropWeights are parallel: dropWeights[i] is the chance out of 1000 for
     * dropIds[i], before scaling.
     */
    public byte[] dropIds;
    public byte dropItemA;
    public byte dropItemB;
    /**
     * Chance out of 1000 that any coins drop, before scaling by Item.physicType and multiplier.
     */
    public short coinDropChance;
    public short[] dropWeights;
    /**
     * Per-mille chances for dropItemA and dropItemB; an item id of 0 disables that drop whatever
     * the chance is.
     */
    public short dropChanceA;
    public short dropChanceB;
    /**
     * Level cap shared by every actor; addExp, levelUp and levelUpTo all stop at it.
     */
    public static short maxLevel = 99;
    public static short bonus = 0;
    public byte[] slots;
    public short upgrades;
    public byte tag;
    /**
     * Level-up effect shown while actionState is 7. drawSpecial drops it as soon as the state
     * changes.
     */
    public Animation effectSprite;
    public byte effectOffsetY;
    /**
     * Painted two pixels above bodyHeight while it is set; setTarget loads it.
     */
    public Animation warningSprite;
    public byte targetIndex;
    public Animation attackSprite;
    /**
     * Loaded by the charging hurt mode or by a critical floating text, and set to null by
     * drawEffects once it finishes.
     */
    public Animation chargeSprite;
    public Animation skillSprite;
    public boolean skillActive;
    /**
     * Loaded on the first loadEnemy call and then reused by every monster.
     */
    public static Table enemyDb;
    /**
     * Static column cursor used by nextColumn. loadEnemy resets it, so two loads must not overlap,
     * because every instance shares it.
     */
    static byte readIndex;
    /**
     * For kind 0 after death: true means the revival in updateDeath refills only hp, and false
     * means it refills hp and mp and casts skill 8.
     */
    boolean rewarded = false;
    /**
     * Scales experience, drop chances and gold in grantRewards.
     */
    public static byte multiplier = 1;
    /**
     * Knockback distance for each step, indexed by animStep. It starts as 7 zeros and is replaced
     * by the 17-entry table once a dashing hurt runs.
     */
    public byte[] moveOffsets;
    public boolean pendingUpgrade;
    /**
     * Height used to place the charge sprite at mid-body and the warning sprite above the head.
     */
    public short bodyHeight;
    // attack fixed straight down (isInAttackRange, updateHurt)
    public boolean rooted;
    // dash sub-phase: 1 uses the flat 2-px step table
    public byte stepPhase;
    // equipment bonuses (Item.equip)
    public short critRate;
    public short magicPower;
    // no hp loss while set (script setPlayerInv)
    public boolean invincible;
    // skill id and timer (script addPlayerSkill); boss action (script setBossState)
    public short skill, skillTimer;
    public byte bossAction;

    /**
     * floatingData is created here while floatingTexts stays null; addFloatingText creates both
     * when floatingTexts is null, and drawTexts sets both back to null.
     */
    public Monster(GameScene scene) {
        super(scene);
        this.floatingData = new Vector();
        this.targetIndex = -1;
        this.slots = new byte[2];
        this.moveOffsets = new byte[7];
        this.direction = DIRECTION_DOWN;
    }

    /**
     * Returns the current column, then advances the shared cursor, so each call reads the next
     * column of the row.
     */
    public int nextColumn() {
        return readIndex++;
    }

    /**
     * Columns are read strictly in order: one skipped column, then level, name, maxHp, maxDamage,
     * attackWait, range, a comma-separated drop list, one weight column per drop id, gold, coin
     * chance, experience, kind, two sprite paths, variant code, step and sight. A drop list of
     * "3,7" adds two weight columns, which moves every later column over by two.
     */
    public void loadEnemy(int enemyId) {
        this.category = 5;
        this.id = (short) enemyId;
        this.stepX = this.stepY = 4;
        readIndex = 0;
        if (enemyDb == null) {
            enemyDb = ResourceLoader.loadTable("/gamedb/enemy.db");
        }

        // Looks up the row whose key is the id written out as a decimal string.
        String[] row = RandomUtil.findRow(enemyDb, enemyId + "");
        this.nextColumn();
        this.level = (short) Integer.parseInt(row[this.nextColumn()]);
        this.displayName = row[this.nextColumn()];
        this.maxHp = Integer.parseInt(row[this.nextColumn()]);
        this.hp = this.maxHp;
        this.maxDamage = (short) Integer.parseInt(row[this.nextColumn()]);
        this.attackWait = (byte) Integer.parseInt(row[this.nextColumn()]);
        this.rangeX = (short) Integer.parseInt(row[this.nextColumn()]);
        // rangeY copies rangeX here; some kind 3 variants overwrite both below.
        this.rangeY = this.rangeX;
        String[] dropList = RandomUtil.split(row[this.nextColumn()], ',');
        this.dropIds = new byte[dropList.length];
        this.dropWeights = new short[dropList.length];

        for (int i = 0; i < this.dropIds.length; ++i) {
            this.dropIds[i] = (byte) Integer.parseInt(dropList[i]);
            this.dropWeights[i] = (short) Integer.parseInt(row[this.nextColumn()]);
        }

        this.goldDrop = (short) Integer.parseInt(row[this.nextColumn()]);
        this.coinDropChance = (short) Integer.parseInt(row[this.nextColumn()]);
        this.experience = (short) Integer.parseInt(row[this.nextColumn()]);
        this.kind = (byte) Integer.parseInt(row[this.nextColumn()]);
        // Java evaluates arguments left to right, so the first path column becomes the first
        // argument.
        this.animation = ResourceLoader.loadSprite(row[this.nextColumn()], row[this.nextColumn()]);
        int column = this.nextColumn();
        this.variant = (byte) (Integer.parseInt(row[column]) % 10);
        this.subVariant = (byte) (Integer.parseInt(row[column]) / 10);
        column = this.nextColumn();
        this.stepX = (byte) Integer.parseInt(row[column]);
        // stepX and stepY both come from the same column.
        this.stepY = (byte) Integer.parseInt(row[column]);
        int sight = Integer.parseInt(row[this.nextColumn()]);
        this.sightX = (short) (sight * 16);
        this.sightY = (short) (sight * 16);
        // Kinds 1, 2 and 5 and variants 1 to 5 of kind 3 set the frame size, and those kind 3
        // variants also widen the attack ranges. Any other kind or variant keeps the current frame
        // size.
        switch (this.kind) {
            case 1:
                this.frameWidth = 25;
                this.frameHeight = 13;
                break;
            case 2:
                this.frameWidth = 70;
                this.frameHeight = 50;
                break;
            case 3:
                if (this.variant == 1) {
                    this.frameWidth = 40;
                    this.frameHeight = 20;
                    this.rangeX = 150;
                    this.rangeY = 150;
                } else if (this.variant == 2) {
                    this.frameWidth = 40;
                    this.frameHeight = 20;
                    this.rangeX = 120;
                    this.rangeY = 90;
                } else if (this.variant == 3) {
                    this.frameWidth = 45;
                    this.frameHeight = 25;
                    this.rangeX = 90;
                    this.rangeY = 90;
                } else if (this.variant == 4) {
                    this.frameWidth = 70;
                    this.frameHeight = 40;
                    this.rangeX = 110;
                    this.rangeY = 70;
                } else if (this.variant == 5) {
                    this.frameWidth = 60;
                    this.frameHeight = 40;
                    this.rangeX = 200;
                    this.rangeY = 200;
                }
                break;
            case 5:
                this.frameWidth = 25;
                this.frameHeight = 13;
        }

        this.damageReduction /= 2;
    }

    public void setRange(int rangeX, int rangeY) {
        this.rangeX = (short) rangeX;
        this.rangeY = (short) rangeY;
    }

    /**
     * When there is no animation, or the action index is not below the animation's action count,
     * it only logs and the current action stays. Otherwise the action goes to both the body and
     * the secondary sprite.
     */
    public void setAction(int action) {
        if (this.animation == null) {
            System.out.println(" spriteX  null" + this.displayName);
        } else if (action >= this.animation.getActionCount()) {
            System.out.println(this.displayName + " playeraction  " + action);
        } else {
            super.setAction(action);
            if (this.sprite != null) {
                this.sprite.setAction(action);
            }

        }
    }

    /**
     * When updateDeath returns true, the frame ends there, with no timer, cooldown or state
     * handler update.
     */
    public void updateAnimation() {
        if (!this.updateDeath()) {
            ++this.timer;
            if (this.cooldown > 0) {
                --this.cooldown;
                this.vulnerable = false;
            } else {
                this.vulnerable = true;
            }

            if (this.sprite != null) {
                this.sprite.update();
            }

            // Deferred while in a special attack or upgrade; pendingUpgrade stays set until a later
            // frame allows it.
            if (this.pendingUpgrade && this.actionState != 3 && this.actionState != 7) {
                this.actionState = 7;
                this.effectSprite = ResourceLoader.loadSprite("/shengji.sprite", "/shengji.png");
                this.effectSprite.setAction(1);
                this.effectOffsetY = -2;
                GameScene.autoMove = false;
                this.pendingUpgrade = false;
            }

            // The base update runs before the handlers, so they read this frame's animation frame
            // and finished flag.
            super.updateAnimation();
            // actionState values without a case here get no extra handling from this class.
            switch (this.actionState) {
                case 2:
                    this.updateAttack();
                    break;
                case 3:
                    this.updateSpecialAttack();
                    break;
                case 4:
                    this.updateHurt();
                    break;
                case 5:
                    this.updateDying();
                    break;
                case 6:
                    this.updateSkill();
                    break;
                case 7:
                    this.updateUpgrade();
            }

        }
    }

    /**
     * When the level-up effect ends, returns to idle and turns scene movement back on.
     */
    private void updateUpgrade() {
        if (this.effectSprite != null) {
            this.effectSprite.update();
            if (this.effectSprite.isFinished()) {
                this.returnToIdle(true);
                this.effectSprite = null;
                GameScene.autoMove = true;
                GameScene.resumeFlag = true;
            }
        }
    }

    // returns true when the regular update has to be skipped this frame
    private boolean updateDeath() {
        // Dead state. For kind 0, an open hint waits for a key: the first key code accepts a
        // revive that removes an item and sets rewarded, and the second only closes the hint. With
        // neither key, the frame ends here.
        if (this.state == 1) {
            if (this.kind == 0) {
                if (MainCanvas.hintActive) {
                    if (MainCanvas.consumeKey(262144)) {
                        NoteScreen.reviveFlag = true;
                        MainCanvas.hideHint(true);
                        this.returnToIdle(true);
                        Item.removeItems(4, 13, 1);
                        this.rewarded = true;
                    } else {
                        if (!MainCanvas.consumeKey(524288)) {
                            return true;
                        }

                        MainCanvas.hideHint(true);
                    }
                }

                // Waits while the note scene opened by updateDying is on screen.
                if (MainCanvas.hasScene(MainCanvas.noteScene)) {
                    return true;
                }
            }

            // Incremented before any check, so timer == 21 is true on exactly one frame and the
            // failure text is pushed once.
            ++this.timer;
            if (this.kind == 0) {
                // After 20 frames a player without reviveFlag takes one of the paths below: game
                // over, a new game during an event, or the failure text followed by a restart
                // request once the text closes.
                if (this.timer > 20) {
                    if (!NoteScreen.reviveFlag) {
                        if (!NoteScreen.canSave) {
                            if (GameScene.gameOver) {
                                this.stage.onGameOver(false);
                            } else if (GameScene.eventActive) {
                                this.stage.startNewGame();
                            } else {
                                if (this.timer == 21) {
                                    MainCanvas.pushText("游戏失败", 2000, 2000);
                                }

                                if (MainCanvas.textActive) {
                                    return true;
                                }

                                this.stage.requestRestart();
                            }
                        } else {
                            if (this.timer == 21) {
                                MainCanvas.pushText("游戏失败", 2000, 2000);
                            }

                            if (MainCanvas.textActive) {
                                return true;
                            }

                            this.stage.requestRestart();
                        }

                        this.actionState = STATE_IDLE;
                    }

                    // Both revived and unrevived players end here: auto combat is turned on, 50
                    // frames of cooldown are set and the state goes back to alive.
                    GameScene.autoCombat = true;
                    this.cooldown = 50;
                    this.state = 0;
                    return true;
                }
            } else if (this.timer > 10) {
                this.state = 2;
                this.timer = 0;
            }

            // From here on, only a revived kind 0 actor goes on to the normal update.
            if (this.kind != 0 || !NoteScreen.reviveFlag) {
                return true;
            }

            // updateDying resets the timer to 0 and this method has already raised it to 1, so the
            // refill runs on the first dead frame only. After that, the normal update runs while
            // the body blinks in paint.
            if (this.timer <= 1) {
                if (this.rewarded) {
                    this.hp = this.maxHp;
                } else {
                    this.hp = this.maxHp;
                    this.mp = this.maxMp;
                    if (GameScene.activeSkill == null) {
                        this.returnToIdle(true);
                        GameScene.activeSkill = new SkillProjectile(this.stage, this);
                        GameScene.activeSkill.loadSkill(8);
                        this.stage.addTrap(GameScene.activeSkill);
                    }
                }
            }
        } else if (this.state == 3) {
            ++this.timer;
            if (this.kind != 3 && this.timer > respawnDelay && GameScene.isClearRect(this.targetX - 35, this.targetY - 80, 70, 80)) {
                this.respawn();
            }

            return true;
        }
        return false;
    }

    /**
     * Returns to the home point in targetX and targetY at full hp.
     */
    public void respawn() {
        this.hp = this.maxHp;
        this.xPos = this.targetX;
        this.yPos = this.targetY;
        this.returnToIdle(true);
        this.state = 0;
        this.timer = 0;
    }

    private void updateSkill() {
        // Holding cooldown at 1 keeps the skill and special-attack states non-vulnerable.
        this.cooldown = 1;
        if (this.skillSprite != null) {
            this.skillSprite.update();
            if (this.skillSprite.isFinished()) {
                this.returnToIdle(true);
                this.skillSprite = null;
            } else if (this.skillSprite.getFrame() > 7 && this.animation != null) {
                this.skillActive = false;
                this.animation.enabled = true;
            }

        }
    }

    /**
     * Knockback is pushed away from the facing direction and shrinks with the frame: 6, 4, 3, 2,
     * then 0. Frames past the table are clamped to index 5. For example, on frame 1 a monster
     * facing left moves 4 pixels in positive x.
     */
    private void updateDying() {
        if (this.kind != 3) {
            int[] steps = new int[] { 6, 4, 3, 2, 0, 0};
            int frame = this.animation.getFrame();
            if (frame >= steps.length) {
                frame = 5;
            }

            if (this.direction == DIRECTION_DOWN) {
                this.setAction(this.kind == 0 ? 20 : 20);
                this.stage.moveObject(this, 0, -steps[frame], true);
            } else if (this.direction == DIRECTION_UP) {
                this.setAction(this.kind == 0 ? 20 : 20);
                this.stage.moveObject(this, 0, steps[frame], true);
            } else if (this.direction == DIRECTION_LEFT) {
                this.setAction(this.kind == 0 ? 20 : 20);
                this.stage.moveObject(this, steps[frame], 0, true);
            } else if (this.direction == DIRECTION_RIGHT) {
                this.setAction(this.kind == 0 ? 20 : 20);
                this.stage.moveObject(this, -steps[frame], 0, true);
            }
        }

        // Other kinds enter state 1 and get their rewards at once. kind 0 clears its revive flags
        // before the note opens.
        if (this.animation.isFinished()) {
            this.timer = 0;
            if (this.kind != 0) {
                this.state = 1;
                this.grantRewards();
            } else {
                NoteScreen.reviveFlag = false;
                this.rewarded = false;
                this.state = 1;
                // The SMS revive (sms.s note 1) is offered while updateDeath waits on the note panel.
                NoteScreen.enterNote(1, -1);
            }
        }

    }

    /**
     * Experience is scaled by Item.weaponType and multiplier. For example, 30 experience with
     * weaponType 2 and multiplier 1 gives 60.
     */
    public void grantRewards() {
        if (this.experience != 0) {
            int exp = this.experience;
            GameScene.player.addExp(exp * Item.weaponType * multiplier);
            if (GameScene.player.level < maxLevel) {
                GameScene.addMessage("获得经验:" + exp * Item.weaponType * multiplier);
            }
        }

        if (this.kind != 3) {
            new Item();
            RandomUtil.nextInt(1000);

            if (this.dropIds != null) {
                for (int i = 0; i < this.dropIds.length; ++i) {
                    // Each drop makes its own roll against weight times Item.physicType times
                    // multiplier. For example, a weight of 50 with both factors at 1 drops when
                    // the roll is below 50.
                    if (RandomUtil.nextInt(1000) < this.dropWeights[i] * Item.physicType * multiplier) {
                        Item drop = Item.createItem(4, this.dropIds[i]);
                        drop.setPosition(this.xPos, this.yPos);
                        drop.hopIndex = 2;
                        // Each drop lands at a small random offset, or at the monster's own
                        // position when that spot is not walkable.
                        drop.targetX = (short) (this.xPos - RandomUtil.random(-8, 8));
                        drop.targetY = (short) (this.yPos + RandomUtil.random(6, 10));
                        if (!GameScene.isWalkable(drop.targetX, drop.targetY)) {
                            drop.targetX = this.xPos;
                            drop.targetY = this.yPos;
                        }

                        GameScene.addItem(drop);
                    }
                }
            }

            // During game over, coins and the fixed item drops are skipped.
            if (GameScene.gameOver) {
                return;
            }

            if (RandomUtil.nextInt(1000) < this.coinDropChance * Item.physicType * multiplier) {
                // Coins are split into coins worth at most 100 times Item.skillType. Because the
                // count uses integer division, a total of 250 with skillType 1 gives two coins
                // worth 100 each.
                int total = this.goldDrop * Item.skillType * multiplier;
                int perCoin = total > 100 * Item.skillType ? 100 * Item.skillType : total;
                int coinCount = total / perCoin;

                for (int i = 0; i < coinCount; ++i) {
                    Item coin = Item.createItem(6, perCoin);
                    coin.setPosition(this.xPos, this.yPos);
                    coin.hopIndex = 2;
                    coin.targetX = (short) (this.xPos + RandomUtil.random(-10, 10));
                    coin.targetY = (short) (this.yPos + RandomUtil.random(-8, 8));
                    if (!GameScene.isWalkable(coin.targetX, coin.targetY)) {
                        coin.targetX = this.xPos;
                        coin.targetY = this.yPos;
                    }

                    GameScene.addItem(coin);
                }
            }

            // Items A and B roll separately, so both, one or neither can drop.
            int roll = RandomUtil.nextInt(1000);
            if (this.dropItemA != 0 && roll < this.dropChanceA * Item.physicType * multiplier) {
                Item itemA = Item.createItem(0, this.dropItemA);
                itemA.setPosition(this.xPos, this.yPos);
                itemA.hopIndex = 3;
                itemA.targetX = (short) (this.xPos - RandomUtil.random(4, 12));
                itemA.targetY = (short) (this.yPos + RandomUtil.random(10, 14));
                if (!GameScene.isWalkable(itemA.targetX, itemA.targetY)) {
                    itemA.targetX = this.xPos;
                    itemA.targetY = this.yPos;
                }

                GameScene.addItem(itemA);
            }

            roll = RandomUtil.nextInt(1000);
            if (this.dropItemB != 0 && roll < this.dropChanceB * Item.physicType * multiplier) {
                Item itemB = Item.createItem(1, this.dropItemB);
                itemB.setPosition(this.xPos, this.yPos);
                itemB.hopIndex = 3;
                itemB.targetX = (short) (this.xPos + RandomUtil.random(0, 6));
                itemB.targetY = (short) (this.yPos + RandomUtil.random(2, 8));
                if (!GameScene.isWalkable(itemB.targetX, itemB.targetY)) {
                    itemB.targetX = this.xPos;
                    itemB.targetY = this.yPos;
                }

                GameScene.addItem(itemB);
            }
        }

    }

    /**
     * In state 1 the body is drawn only on even timer values, which makes it blink. When kind 0
     * has isSfxOn set, only the overlays are drawn, and while skillActive is set the body is
     * hidden but the overlays still draw.
     */
    public void paint(int x, int y) {
        if (this.state == 1) {
            if (this.timer % 2 == 1) {
                return;
            }
        } else if (this.state != 0) {
            return;
        }

        if (!this.skillActive) {
            if (this.kind == 0) {
                if (GameScene.isSfxOn) {
                    this.drawEffects(x, y);
                    this.drawSpecial(x, y);
                    this.drawTexts(x, y);
                    return;
                }
            }

            super.paint(x, y);
            if (this.sprite != null) {
                if (this.hasDepth) {
                    // The third argument is the stored depth when hasDepth is set and the screen y
                    // otherwise.
                    this.sprite.paint(x, y + this.yOffset, this.depth);
                } else {
                    this.sprite.paint(x, y + this.yOffset, y);
                }
            }
        }

        this.drawEffects(x, y);
        this.drawSpecial(x, y);
        this.drawTexts(x, y);
    }

    /**
     * Attack, charge and warning sprites are updated as they are painted, so they only advance on
     * frames where paint reaches this method.
     */
    private void drawEffects(int x, int y) {
        if (this.skillSprite != null) {
            this.skillSprite.paint(x, y);
        }

        if (this.attackSprite != null) {
            this.attackSprite.update();
            if (this.hasDepth) {
                this.attackSprite.paint(x, y, this.depth);
            } else {
                this.attackSprite.paint(x, y);
            }
        }

        if (this.chargeSprite != null) {
            this.chargeSprite.update();
            this.chargeSprite.paint(x, y - this.bodyHeight / 2, y);
            if (this.chargeSprite.isFinished()) {
                this.chargeSprite = null;
            }
        }

        if (this.warningSprite != null) {
            this.warningSprite.update();
            this.warningSprite.paint(x, y - this.bodyHeight - 2, y);
        }
    }

    private void drawSpecial(int x, int y) {
        if (this.effectSprite != null) {
            // Leaving state 7 before the effect ends still restores the scene flags that the
            // upgrade cleared.
            if (this.actionState != 7) {
                this.effectSprite = null;
                GameScene.autoMove = true;
                GameScene.resumeFlag = true;
                return;
            }

            this.effectSprite.paint(x, y - 1);
        }

    }

    /**
     * Walks backwards so that removing an entry does not skip the next one. Each frame x moves by
     * the drift, y by the speed, and the speed grows by 2. Once the speed reaches -3 the style
     * changes and the age goes up; an entry is removed at age 6. For example, a speed of -12
     * reaches -2 on the fifth frame, and the entry goes on the eleventh.
     */
    private void drawTexts(int x, int y) {
        if (this.floatingTexts != null) {
            if (this.floatingTexts.size() != 0) {
                for (int i = this.floatingTexts.size() - 1; i >= 0; --i) {
                    short[] data = (short[]) this.floatingData.elementAt(i);
                    if (data[3] < 6) {
                        String text = (String) this.floatingTexts.elementAt(i);
                        if (!text.equals("0")) {
                            int style = data[6] == 1 ? 5 : 3;
                            data[0] += data[5];
                            data[1] += data[2];
                            data[2] += 2;
                            if (data[2] >= -3) {
                                style = data[6] == 1 ? 6 : 4;
                                data[3]++;
                            }

                            if (data[6] == 1) {
                                // The text is centred using 18 pixels per character for criticals
                                // and 14 otherwise, converted to screen coordinates with the
                                // camera.
                                RandomUtil.showFloatText(style, text, data[0] - (text.length() * 18 >> 1) - GameScene.camera.getViewX(), data[1] - GameScene.camera.getViewY(), 17, 22, 2000);
                            } else {
                                RandomUtil.showFloatText(style, text, data[0] - (text.length() * 14 >> 1) - GameScene.camera.getViewX(), data[1] - GameScene.camera.getViewY(), 14, 18, 2000);
                            }
                        } else {
                            // A "0" is not drawn, but it ages so that it leaves the list.
                            data[3]++;
                        }

                        this.floatingData.setElementAt(data, i);
                    } else {
                        this.floatingTexts.removeElementAt(i);
                        this.floatingData.removeElementAt(i);
                    }
                }
            } else {
                // An empty list is released; addFloatingText creates both vectors again on the
                // next number.
                this.floatingTexts = null;
                this.floatingData = null;
            }
        }

    }

    /**
     * Three hurt modes. Charging counts animStep up to 5. Dashing walks the lift and step tables
     * once. Otherwise the move follows the animation frame.
     */
    private void updateHurt() {
        if (this.charging) {
            if (this.chargeSprite == null) {
                this.chargeSprite = ResourceLoader.loadSprite("/gdg.sprite", "gdg");
            }

            // At the first charging step the animation start frame is set to 3; the step count
            // stops at 5.
            if (this.animStep == 0) {
                this.animation.startFrame = 3;
            }

            if (this.animStep < 5) {
                ++this.animStep;
            }
        } else if (this.dashing) {
            this.setAction((new byte[] { 20, 20, 20, 20})[this.direction]);
            if (this.stepPhase == 1) {
                this.moveOffsets = new byte[] { 2, 2, 2, 2, 2, 2, 2};
            }

            // Each step adds lift to yOffset and pushes the body by moveOffsets. The 16 lifts used
            // sum to 0, so yOffset ends where it began, and the pushes add up to 64 pixels. Index
            // 16 holds zeros, so staying clamped there does not move the body.
            byte[] lift = new byte[] { -40, -20, 0, 10, 20, 30, -20, -12, 12, 20, -12, -6, 12, 6, 0, 0, 0};
            this.moveOffsets = new byte[] { 15, 8, 0, 10, 6, 4, 5, 3, 2, 2, 3, 2, 2, 2, 0, 0, 0};
            this.yOffset += lift[this.animStep];
            if (this.direction == DIRECTION_DOWN) {
                this.stage.moveObject(this, 0, -this.moveOffsets[this.animStep], true);
            } else if (this.direction == DIRECTION_UP) {
                this.stage.moveObject(this, 0, this.moveOffsets[this.animStep], true);
            } else if (this.direction == DIRECTION_LEFT) {
                this.stage.moveObject(this, this.moveOffsets[this.animStep], 0, true);
            } else if (this.direction == DIRECTION_RIGHT) {
                this.stage.moveObject(this, -this.moveOffsets[this.animStep], 0, true);
            }

            ++this.animStep;
            // The finish check below is skipped until all 16 steps have run.
            if (this.animStep < lift.length - 1) {
                return;
            }

            this.animStep = (byte) (lift.length - 1);
        } else {
            // The step follows the animation frame, capped at 5. A rooted kind 0 actor takes no
            // knockback, and every other actor is pushed away from its facing direction.
            this.animStep = (byte) Math.min(this.animation.getFrame(), 5);
            if (this.kind != 0 || !this.rooted) {
                if (this.direction == DIRECTION_DOWN) {
                    this.setAction(this.kind == 0 ? 16 : 16);
                    this.stage.moveObject(this, 0, -this.moveOffsets[this.animStep], true);
                } else if (this.direction == DIRECTION_UP) {
                    this.setAction(this.kind == 0 ? 18 : 18);
                    this.stage.moveObject(this, 0, this.moveOffsets[this.animStep], true);
                } else if (this.direction == DIRECTION_LEFT) {
                    this.setAction(this.kind == 0 ? 17 : 17);
                    this.stage.moveObject(this, this.moveOffsets[this.animStep], 0, true);
                } else if (this.direction == DIRECTION_RIGHT) {
                    this.setAction(this.kind == 0 ? 19 : 19);
                    this.stage.moveObject(this, -this.moveOffsets[this.animStep], 0, true);
                }
            }
        }

        if (this.animation.isFinished()) {
            this.animStep = 0;
            this.charging = false;
            this.dashing = false;
            // If hp is gone after the hit, state 5 runs updateDying, which ends by entering
            // state 1.
            if (this.hp <= 0) {
                this.actionState = 5;
                this.stepPhase = 0;
            } else {
                this.returnToIdle(true);
            }
        }
    }

    public boolean isWaiting() {
        return this.actionState == 2 && this.waitTicks > 0;
    }

    private void updateAttack() {
        int row = 0;
        // Both tables map the direction index to the same attack actions.
        byte[][] playerActions = {{10, 8, 9, 11}};
        byte[] enemyActions = { 10, 8, 9, 11};
        this.setAction(this.kind == 0 ? playerActions[row][this.direction] : enemyActions[this.direction]);
        if (this.waitTicks > 0) {
            --this.waitTicks;
        }

        // For kind 0 the attack also waits for animStep to return to 0.
        if (this.animation.isFinished() && (this.kind != 0 || this.animStep == 0)) {
            this.returnToIdle(true);
        }

    }

    private void updateSpecialAttack() {
        if (this.kind != 3) {
            if (this.kind == 0) {
                int row = 0;
                byte[][] specialActions = {{14, 12, 13, 15}};
                // The action is the table entry for the direction plus animStep; for example,
                // entry 12 with animStep 2 gives action 14.
                this.setAction(specialActions[row][this.direction] + this.animStep);
                if (this.attackSprite != null && this.attackSprite.isFinished()) {
                    this.attackSprite = null;
                }
            } else if (this.direction == DIRECTION_DOWN) {
                this.setAction(8);
            } else if (this.direction == DIRECTION_UP) {
                this.setAction(10);
            } else if (this.direction == DIRECTION_LEFT) {
                this.setAction(9);
            } else if (this.direction == DIRECTION_RIGHT) {
                this.setAction(11);
            }

            // Holding cooldown at 1 means vulnerability returns one frame after the state ends.
            this.cooldown = 1;
            this.vulnerable = false;
            if (this.animation.isFinished()) {
                this.returnToIdle(true);
                // On finish, a pending active skill that is not additive is added to the stage,
                // and this actor's visibility follows the skill's alive flag.
                if (GameScene.activeSkill != null && !GameScene.activeSkill.additive) {
                    this.visible = GameScene.activeSkill.alive;
                    this.stage.addTrap(GameScene.activeSkill);
                }

            }
        }
    }

    /**
     * When rooted, the target must be within half the frame width plus 20 in x and below by less
     * than attackRangeFar; a frame width of 40 allows a dx of up to 40. Direction values below 2
     * are checked as the vertical pair, and the others are checked horizontally.
     */
    public boolean isInAttackRange(Actor other) {
        if (this.rooted) {
            return Math.abs(other.xPos - this.xPos) <= this.frameWidth / 2 + 20 && other.yPos - this.yPos > 0 && other.yPos - this.yPos < this.attackRangeFar;
        } else {
            if (this.direction < 2) {
                // For up, the gap from this actor's top to the other's feet must lie between 0 and
                // rangeY; for the other vertical direction, the gap from the other's top to this
                // actor's feet is used.
                return Math.abs(other.xPos - this.xPos) <= this.frameWidth + other.frameWidth / 2 && (this.direction == DIRECTION_UP ? this.yPos - this.frameHeight - other.yPos > 0 && this.yPos - this.frameHeight - other.yPos < this.rangeY : other.yPos - other.frameHeight - this.yPos > 0 && other.yPos - other.frameHeight - this.yPos < this.rangeY);
            }

            // Horizontal reach needs the two body centres within the sum of the frame heights,
            // then a gap between 0 and rangeX on the facing side.
            return Math.abs(other.yPos - other.frameHeight / 2 - (this.yPos - this.frameHeight / 2)) <= this.frameHeight + other.frameHeight ? (this.direction == DIRECTION_LEFT ? this.xPos - other.xPos > 0 && this.xPos - other.xPos < this.rangeX : other.xPos - this.xPos > 0 && other.xPos - this.xPos < this.rangeX) : false;
        }
    }

    /**
     * Overlapping columns give down or up from the relative y, and overlapping rows give right or
     * left from the relative x. Otherwise the lowest bit of the other's direction is flipped,
     * pairing 0 with 1 and 2 with 3.
     */
    public int getHitSide(Actor other) {
        if (Math.abs(other.xPos - this.xPos) <= this.frameWidth + other.frameWidth / 2) {
            if (other.yPos > this.yPos) {
                return DIRECTION_DOWN;
            } else {
                return DIRECTION_UP;
            }
        } else if (Math.abs(other.yPos - other.frameHeight / 2 - (this.yPos - this.frameHeight / 2)) <= this.frameHeight + other.frameHeight / 2) {
            if (other.xPos > this.xPos) {
                return DIRECTION_RIGHT;
            } else {
                return DIRECTION_LEFT;
            }
        } else {
            return other.direction ^ 1;
        }
    }

    /**
     * Compares against the body centre, yPos minus half the frame height, rather than the feet.
     */
    public boolean isFarFrom(int x, int y, int maxDx, int maxDy) {
        return Math.abs(x - this.xPos) > maxDx || Math.abs(y - (this.yPos - this.frameHeight / 2)) > maxDy;
    }

    /**
     * Clamps hp to 0..maxHp, then raises it to the minHp floor; with minHp 1, a lethal change
     * leaves 1 hp.
     */
    public void changeHp(int delta) {
        this.hp += delta;
        if (this.hp < 0) {
            this.hp = 0;
        } else if (this.hp > this.maxHp) {
            this.hp = this.maxHp;
        }

        this.hp = Math.max(this.minHp, this.hp);
    }

    public void changeMp(int delta) {
        this.mp = (short) (this.mp + delta);
        if (this.mp < 0) {
            this.mp = 0;
        } else if (this.mp > this.maxMp) {
            this.mp = this.maxMp;
        }

    }

    /**
     * Keeps the hp ratio. For example, maxHp 100 and hp 50 raised by 20 gives 120 * 50 * 100 /
     * 10000 = 60.
     */
    public void increaseMaxHp(int amount) {
        int oldMax = this.maxHp;
        this.maxHp += amount;
        this.hp = this.maxHp * this.hp * 100 / (oldMax * 100);
    }

    /**
     * Keeps the mp ratio the same way as increaseMaxHp.
     */
    public void increaseMaxMp(int amount) {
        short oldMax = this.maxMp;
        this.maxMp = (short) (this.maxMp + amount);
        this.mp = (short) (this.maxMp * this.mp * 100 / (oldMax * 100));
    }

    /**
     * actor.db columns: 1 maxHp, 2 maxDamage and minDamage, 3 evasion, 4 maxY, 5 damageReduction,
     * 6 maxMp.
     */
    public void loadActor() {
        this.category = 3;
        this.id = 1;
        this.level = 1;
        this.rangeX = this.rangeY = 100;
        this.experience = 0;
        this.damageReduction = 0;
        this.attributePoints = 0;
        this.stamina = 0;
        this.mpPoints = 0;
        // Unlike enemyDb, this table is closed right after the single row is read.
        Table table = ResourceLoader.loadTable("/gamedb/actor.db");
        String[] row = RandomUtil.findRow(table, this.id + "");
        table.close();
        this.maxHp = Integer.parseInt(row[1]);
        this.hp = this.maxHp;
        this.maxMp = (short) Integer.parseInt(row[6]);
        this.mp = this.maxMp;
        this.minDamage = this.maxDamage = (short) Integer.parseInt(row[2]);
        this.evasion = (short) Integer.parseInt(row[3]);
        this.maxY = (short) Integer.parseInt(row[4]);
        this.damageReduction = (short) Integer.parseInt(row[5]);
        // Debug mode replaces the loaded stats with fixed high values.
        if (RandomUtil.debug) {
            this.maxHp = 2000;
            this.hp = this.maxHp;
            this.maxMp = 1000;
            this.mp = this.maxMp;
            this.maxDamage = 500;
        }

    }

    /**
     * Experience from kills and addExp: experience is the player's total (saved as an int); the
     * next level comes at 50 * level * (level + 1) in total, with the /shengji effect. No
     * experience counts at maxLevel, where grantRewards shows no "获得经验" either.
     */
    public void addExp(int amount) {
        // The while loop can apply several levels at once; 350 experience at level 1 passes the
        // thresholds 100 and 300 and ends at level 3.
        if (this.level < maxLevel) {
            this.experience += amount;
            while (this.level < maxLevel && this.experience >= 50 * this.level * (this.level + 1)) {
                this.levelUp();
                this.pendingUpgrade = true;
            }
        }
    }

    /**
     * Gains scale with the level before the increment. For example, at level 15, maxDamage and
     * minDamage gain 2 and maxHp gains 5. hp and mp are refilled last, so the ratio kept by boostMp
     * is overwritten.
     */
    public void levelUp() {
        if (this.level < maxLevel) {
            ++this.strength;
            this.maxDamage = (short) (this.maxDamage + this.level / 10 + 1);
            this.minDamage = (short) (this.minDamage + this.level / 10 + 1);
            ++this.stamina;
            this.maxHp += 4 + this.level / 10;
            this.boostMp(1);
            // Each level also gives 3 attribute points and counts one more upgrade.
            this.attributePoints = (short) (this.attributePoints + 3);
            ++this.upgrades;
            ++this.level;
            this.hp = this.maxHp;
            this.mp = this.maxMp;
        }
    }

    /**
     * Strength adds directly to both damage bounds.
     */
    public void addStrength(int amount) {
        this.strength = (short) (this.strength + amount);
        this.maxDamage = (short) (this.maxDamage + amount);
        this.minDamage = (short) (this.minDamage + amount);
    }

    /**
     * Every 3 points yield one damageReduction, carrying the remainder via stamina % 3. For
     * example, stamina 4 and amount 2 give (1+2)/3 = 1. maxHp grows by 4 per point with hp kept
     * proportional.
     */
    public void addStamina(int amount) {
        this.damageReduction = (short) (this.damageReduction + (this.stamina % 3 + amount) / 3);
        int oldMax = this.maxHp;
        this.maxHp += 4 * amount;
        this.hp = (short) (this.maxHp * this.hp * 100 / (oldMax * 100));
        this.stamina = (short) (this.stamina + amount);
    }

    /**
     * Same carry rule via mpPoints, with maxMp growing by 5 per point and mp kept proportional.
     */
    public void boostMp(int amount) {
        this.damageReduction = (short) (this.damageReduction + (this.mpPoints % 3 + amount) / 3);
        short oldMax = this.maxMp;
        this.maxMp = (short) (this.maxMp + 5 * amount);
        this.mp = (short) (this.maxMp * this.mp * 100 / (oldMax * 100));
        this.mpPoints = (short) (this.mpPoints + amount);
    }

    /**
     * Calls levelUp once per level between the current and the target level; for example, level 5
     * to 8 makes three calls. The cap in levelUp stops it at maxLevel.
     */
    public void levelUpTo(int targetLevel) {
        for (int lvl = this.level; lvl < targetLevel; ++lvl) {
            if (this.level < maxLevel) {
                this.levelUp();
            }
        }

    }

    /**
     * Numbers are shown as absolute values. Positive amounts rise straight up, and others pick a
     * drift of 2, 0 or -2. The start y is above the sprite by its frame height capped at 85, plus
     * 15, so a 120-pixel frame starts 100 pixels up. Criticals start faster at -14 and load the
     * critical sprite.
     */
    public void addFloatingText(int amount, boolean critical) {
        if (this.floatingTexts == null) {
            this.floatingTexts = new Vector();
            this.floatingData = new Vector();
        }

        short[] drifts = { 2, 0, -2};
        if (amount > 0) {
            drifts = new short[] { 0};
        }

        this.floatingTexts.addElement(Math.abs(amount) + "");
        int offset = Math.min(this.animation.getFrameHeight(), 85) + 15;
        short[] data = { this.xPos, (short) (this.yPos - offset), (short) (critical ? -14 : -12), 0, 14, drifts[RandomUtil.nextInt(drifts.length)], (short) (critical ? 1 : 0)};
        this.floatingData.addElement(data);
        if (critical) {
            this.chargeSprite = ResourceLoader.loadSprite("baoji", "baoji");
        }

    }

    /**
     * The body stays hidden until updateSkill reaches frame 7 of the skill sprite.
     */
    public void startSkill() {
        this.returnToIdle(true);
        this.actionState = 6;
        this.skillSprite = ResourceLoader.loadSprite("/cxdh.sprite", "/cxdh.png");
        this.skillActive = true;
        if (this.animation != null) {
            this.animation.enabled = false;
        }

    }

    /**
     * An index of -1 leaves both the target and the warning sprite unchanged.
     */
    public void setTarget(int index) {
        if (index != -1) {
            this.targetIndex = (byte) index;
            this.warningSprite = ResourceLoader.loadSprite("/djts.sprite", "/djts.png");
        }

    }

    /**
     * Enabling saves equipment slot 0 in slot 2, equips item 4 and swaps in an alternate sprite.
     * Disabling restores the saved slot if one exists, clears depth and reloads the actor sprite.
     */
    public void setMode(boolean enabled) {
        if (enabled) {
            this.setDelay(1500);
            Item.equippedItems[2] = Item.equippedItems[0];
            Item.equip(this, 0, Item.createItem(0, 4));
            this.animation = ResourceLoader.loadSprite("/map/s13.sprite", "/map/s13.png");
        } else {
            if (Item.equippedItems[2] != null) {
                Item.equippedItems[0] = Item.equippedItems[2];
                Item.equippedItems[2] = null;
                Item.equip(this, 0, Item.equippedItems[0]);
            }

            this.hasDepth = false;
            this.animation = ResourceLoader.loadSprite("/actor1.sprite", "/actor1.png", RandomUtil.tintMode);
        }

    }

    /**
     * Ignored during a special attack, while invisible, or when isSfxOn is set.
     */
    public void setDirection(int dir) {
        if (this.actionState != 3 && this.visible && !GameScene.isSfxOn) {
            this.direction = (byte) dir;
            this.setState(STATE_WALK);
        }
    }

    /**
     * Marks the dead player for the full revival in updateDeath (hp, mp and skill 8).
     */
    public void setRevivable(boolean revivable) {
        this.rewarded = !revivable;
    }

    public void setDelay(int delay) {
        // no reader of this delay is shown in the code
    }
}
