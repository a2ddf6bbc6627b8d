package unnamed;

import basic.BeginMidlet;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScene extends BaseScene implements Updatable, Updatable2 {
	public static TileMap camera;

	public static byte cameraSpeed = 50;

	public static Actor[] drawList;

	public static Monster player;

	public static Vector npcList = new Vector();

	private static Vector buildingList = new Vector();

	public static Vector enemyList = new Vector();

	private static Vector particles2 = new Vector();

	private static Vector traps = new Vector();

	private static Vector arrowList = new Vector();

	private static Vector dirtyObjects = new Vector();

	public static Vector effectList = new Vector();

	public static byte gameState;

	private static ScriptReader dialog2;

	public static ScriptReader dialog;
	public static ScriptReader activeScript;

	public static boolean autoMove;

	public static boolean canAttack = true;

	public static boolean hasTutorial;

	public static boolean isLoading;

	public static boolean isSaving;

	public static boolean canEquip;

	private static Vector npcSprites = new Vector();

	private static byte cameraSpeedB;

	static String scriptPath = "/npc/touch.s";

	static short cameraTargetY;

	static short cameraTargetX;

	static short cameraY2;

	static short cameraX;

	public static boolean isDemo;

	Actor aimCursor;

	public static boolean canKeyNum1 = true;

	public static boolean flyKeyHeld;

	public static boolean paused = false;

	public static boolean isRolling;

	static short hitX;

	static short hitY;

	static boolean hitActive;

	public boolean autoMoveDefault;

	public static SkillProjectile activeSkill;

	static boolean busy;

	public static boolean isRunning = true;

	public static boolean canAttackEnemy = true;

	public static boolean changed;

	public static boolean eventActive;
	
	public static boolean continuanceActive;
	
	public static Vector continuances;

	boolean eventPending;

	public static short[][] enemyActions = new short[2][0];
	public static short[][] enemyIdTable = new short[2][0];

	public static int frameCounter = 0;

	public static short shakeTotal;

	public static short currentStep;

	public static short exitY;

	public static byte musicVolume;

	public static boolean combatEnabled = true;

	public static boolean autoSave = true;

	public static short activeFlags = 0;

	public static short enemyCount = -1;

	public static short lastSlot = -1;

	public static short pendingMapId;

	public static boolean drawSunFlag;

	public static boolean autoCombat = true;

	public static short kills = 0;

	public static short deaths = 0;

	private static String villageName = "";

	private static byte sceneFlag = -1;

	static Vector activeMessages = null;

	public static byte comboCount;

	public byte alphaLevel = 15;

	public static byte armorLevel;

	public byte gameState2;

	static byte tipIndex;

	public static boolean isTipShown;

	static Animation currentMonster;

	public static boolean drawSun;

	private boolean isTouchDown;

	public static byte[] keyState = new byte[4];

	public static byte[] keyPressed = new byte[4];

	static Item[] particles = new Item[4];

	static Monster bossRef;

	static byte weatherTimer;

	public static boolean drawNoMap;

	public static Image backgroundImage;

	public static boolean isBossFight;

	public static boolean hideEnemies;

	public static ScriptReader dimScript;

	public static boolean drawSnowFlag;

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

	boolean dirty;

	public boolean hintActive;

	public static boolean blackScreenOn;

	public static boolean active = true;

	public static SaveReader saveReader = null;

	public static String saveName;

	public static boolean isMapOpen;

	public static boolean canGlide;

	public static int frameCount;

	public static long lastSaveTime;

	private boolean overlayActive;

	public static short[][] mapLayers;

	public static byte[] mapFlags;

	public static short[] enemyHp;

	public static boolean loaded;

	/**
	 * A monster on layer 0 or 1 chases and attacks the player. When it is out of hp, it retreats
	 * to layer 5, which only keeps autoMove on.
	 */
	private void tickMonster(Monster monster) {
        switch (monster.layer) {
            case 0:
            case 1:
                if (monster.hp <= 0) {
                    retreatMonster(monster);
                    return;
                }
                ++monster.phase;
                if (!monster.isNear(player.xPos, player.yPos, 200, 200)) {
                    // The double attack fires only when the player is beyond 200 px in both axes,
                    // enough phase ticks have passed, and there is a combo above 1 or armorLevel
                    // above 4. All counters restart afterwards.
                    if (monster.phase >= alphaLevel && (comboCount > 1 || armorLevel > 4)) {
                        monster.setAction(3);
                        startAttack(monster, 90);
                        startAttack(monster, 91);
                        monster.phase = 0;
                        monster.jumpHeight = 0;
                        comboCount = 0;
                        armorLevel = 0;
                        return;
                    }
                }
                if (checkInRange(monster)) {
                    monster.setAction(2);
                    monster.phase = 0;
                    monster.jumpHeight = 0;
                    ++comboCount;
                }else if (monster.jumpHeight > 20) {
                    steerTowards(monster, player.xPos, player.yPos, 14);
                }

                ++monster.jumpHeight;
                break;
            case 3:
                monster.setSpeed(16);
                // Layer 3 stays hidden until particles2 is empty.
                if (particles2.size() == 0) {
                    monster.visible = true;
                    monster.refresh(true);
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
        monster.layer = 5;
        activeMessages = null;
        particles2.removeAllElements();
        autoMove = false;
        player.refresh(true);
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
                monster.direction = 3;
            }else if (monster.xPos - player.xPos > 0) {
                monster.direction = 2;
            }
            if (monster.phase >= monster.speed2) {
                return true;
            }
        } else if (Math.abs(player.yPos - player.frameHeight / 2 - (monster.yPos - monster.frameHeight / 2)) < monster.rangeY && Math.abs(player.xPos - monster.xPos) < monster.frameWidth / 2 + 2) {
            if (monster.yPos - player.yPos <= 0) {
                monster.direction = 1;
            }else if (monster.yPos - player.yPos > 0) {
                monster.direction = 0;
            }
            if (monster.phase >= monster.speed2) {
                return true;
            }
        }
        return false;
    }

	/**
	 * Drives the loading screen. gameState2 1 builds a fresh scene and 2 restores a save. Work
	 * happens only while the midlet is not paused, but the screen is drawn every frame.
	 */
	public void updateIntro(Graphics g) {
        if (!BeginMidlet.isPaused) {
            switch (gameState2) {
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
                Painter.resetPools();
                Painter.trimCache();
                Item.clearDbCache();
                Monster.enemyDb = null;
                if (activeScript != null) {
                    activeScript.stop(true);
                    activeScript = null;
                }
                sceneState = 1;
            }
        }
        drawCredits(loadStep);
    }

	public static void drawCredits(int i) {
		// 绘制提示文字
		TextPainter.drawWrapped(tipTexts[tipIndex], 20, 162, ScreenManager.screenWidth - 40, 20, 0xffffff);
		// 绘制背景框
		int posX = (ScreenManager.screenWidth - 240) >> 1;
		int posY = 34;
		Painter.drawImage(22, posX, posY, 0);
		// 帧绘制
		final int[][] frames = new int[][] { { posX + 47, posY + 29 },
				{ posX + 202, posY + 83 } };
		final int speed = 6;
		// The cap of 11 keeps frameCounter / speed at 0 or 1, the two rows of frames. For example,
		// 11 / 6 = 1.
		frameCounter = Math.min(11, frameCounter + 1);
		Painter.drawRect((byte) 1, 0, frames[frameCounter / speed][1],
				ScreenManager.screenWidth, 1, true, 0, 0xffffff, 2000);
		Painter.drawRect((byte) 1, frames[frameCounter / speed][0], posY, 1,
				109, true, 0, 0xffffff, 2000);
		// The marker alternates every two frames between a filled grey box and an outline. Once
		// frameCounter stops at 11 (11 % 4 = 3), it stays an outline.
		if (frameCounter % 4 < 2) {
			Painter.drawRect((byte) 1, frames[frameCounter / speed][0] - 10,
					frames[frameCounter / speed][1] - 10, 19, 19, true, 0, 7829367,
					2000);
		} else {
			Painter.drawRect((byte) 1, frames[frameCounter / speed][0] - 10,
					frames[frameCounter / speed][1] - 10, 19, 19, false, 0, 0xffffff,
					2000);
		}

		if (currentMonster == null) {
			currentMonster = Painter.loadAnimation("jindut", "jindut");
		}
		currentMonster.setFrame(frameCounter / speed);
		if (!currentMonster.isStarted())
			currentMonster.start();
		currentMonster.paint(ScreenManager.screenWidth / 2, 124, 2000);
		// 进度条显示
		int k = ScreenManager.screenWidth;
		int j = 0;
		// Segments are placed from the right edge leftwards in 16 px steps. j counts 1..10 and
		// then stays at 10, so from the tenth segment on, every segment lights together once i
		// reaches 10.
		while (k > 0) {
			j = Math.min(10, j + 1);
			if (i >= j)
				Painter.drawImage(24, k, 150, 24);
			else
				Painter.drawImage(23, k - 2, 152, 24);
			k -= 16;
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
				Painter.clear();
				TextPainter.clear();
				if (!eventActive) {
					NoteScreen.reset();
				}
				resetSceneData();
				resetGame();
				ScreenManager.stopMusic(false);
				if (camera != null) {
					camera.release();
					TileMap.renderer = null;
					camera = null;
				}
				setShake(0, 2, 0);
				exitY = 0;
				/************ rms数据 *************/
				isRunning = saveReader.readBoolean();
				saveName = saveReader.readString();
				// Each of the two rows is stored as a byte count followed by that many (action,
				// id) short pairs. Both tables are rebuilt to the same length, so the same index
				// lines them up.
				for (int i = 0; i < enemyActions.length; i++) {
					enemyActions[i] = new short[saveReader.readByte()];
					enemyIdTable[i] = new short[enemyActions[i].length];

					for (int j = 0; j < enemyActions[i].length; j++) {
						enemyActions[i][j] = saveReader.readShort();
						enemyIdTable[i][j] = saveReader.readShort();
					}
				}

				setVillageName(saveReader.readString());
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
				camera.setViewSize(ScreenManager.screenWidth, ScreenManager.screenHeight);
				cameraTargetY = saveReader.readShort();
				cameraTargetX = saveReader.readShort();
				cameraY2 = saveReader.readShort();
				cameraX = saveReader.readShort();
				break;
			case 7:
				if (player == null) {
					addNewNpc();
				}
				player.setPosition(saveReader.readShort(), saveReader.readShort());
				player.direction = saveReader.readByte();
				player.paused = saveReader.readBoolean();
				player.setSpeed(4);
				if (!eventActive) {
					loadPlayer(saveReader);
				} else {
					player.hp = saveReader.readShort();
				}
				player.refresh(true);
				loadLabels(saveReader);
				break;
			case 9:
				loadAll(saveReader);
				break;
			case 10:
				autoMove = true;
				setState(1);
				centerCameraOn((Actor) player);
				flyKeyHeld = saveReader.readBoolean();
				canAttackEnemy = saveReader.readBoolean();
				canAttack = saveReader.readBoolean();
				NoteScreen.canStore = saveReader.readBoolean();
				rebuildDrawList(canAttackEnemy);
				// While eventActive is set, key slots, the tutorial flags and the tail block below
				// are not in the stream and are not read. The reader is also left open in that
				// case.
				if (!eventActive) {
					for (int i = 0; i < keyState.length; i++) {
						keyState[i] = saveReader.readByte();
						keyPressed[i] = saveReader.readByte();
					}
					hasTutorial = saveReader.readBoolean();
					isLoading = saveReader.readBoolean();
					isSaving = saveReader.readBoolean();
					canEquip = saveReader.readBoolean();
					saveReader.readBoolean();
					readState(saveReader);
				}
				for (int i = 0; i < keyState.length; i++) {
					particles[i] = null;
					switch (keyState[i]) {
					case 1:
						particles[i] = Item.inventory[2][keyPressed[i]];
						break;
					}
				}
				setAutoMove(player.paused, false);
				MissionInfo.title = saveReader.readString();
				combatEnabled = saveReader.readBoolean();
				autoSave = saveReader.readBoolean();
				continuanceActive = saveReader.readBoolean();
				if(continuanceActive){
					continuances = new Vector();
					byte size = saveReader.readByte();
					for(int i=0;i<size;i++){
						short[] c = new short[]{saveReader.readShort(),saveReader.readShort(),saveReader.readShort(),
								saveReader.readShort()
						};
						continuances.addElement(c);
					}
				}
				// The tile-set offset is read after the map exists, so shiftTileSets can apply it.
				// Each dirty sprite's image is unloaded at its old id, its id is moved by the same
				// offset, and the new id is loaded. The offset must not be applied twice to the
				// same sprite.
				cameraSpeedB = saveReader.readByte();
				camera.shiftTileSets(cameraSpeedB);
				int size = dirtyObjects.size();
				for (int i = 0; i < size; i++) {
					Actor sprite = (Actor) dirtyObjects.elementAt(i);
					Painter.unloadImage(sprite.animation.imageId);
					sprite.animation.imageId += cameraSpeedB;
					Painter.loadImage(sprite.animation.imageId);
				}
				ScreenManager.playMusic(saveReader.readString(), -1);
				if (saveReader.readBoolean()) {
					setPendingMap(pendingMapId);
				} else {
					setPendingMap(0);
				}
				if (saveReader.readShort() > 0) {
					setMissionStep(shakeTotal, currentStep, musicVolume);
				}
				kills = saveReader.readShort();
				deaths = saveReader.readShort();
				villageName = saveReader.readString();
				sceneFlag = saveReader.readByte();
				lastSlot = saveReader.readShort();
				enemyCount = saveReader.readShort();
				activeFlags = saveReader.readShort();
				if (!eventActive) {
					eventActive = saveReader.readBoolean();
					canKeyNum1 = saveReader.readBoolean();
					paused = saveReader.readBoolean();
					isRolling = saveReader.readBoolean();
					canGlide = saveReader.readBoolean();
					isDemo = saveReader.readBoolean();
					drawSun = saveReader.readBoolean();
					frameCount = saveReader.readInt();
					lastSaveTime = System.currentTimeMillis();
					saveReader.close();
				}

				for (int i = 74; i <= 105; i++) {
					Painter.loadImage(i);
				}
				Painter.loadImage(106);
				Painter.loadImage(Painter.currentSetId());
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
			Painter.clear();
			resetSceneData();
			isTipShown = false;
			// The stored "event" record is deleted unless an event load was requested, so a fresh
			// scene does not inherit it.
			if (!eventPending) {
				eventActive = false;
				SaveReader.delete("event");
			}
			player.visible = true;
			autoMove = false;
			gameState = 0;
			eventPending = false;
			resetGame();
			ScreenManager.stopMusic(false);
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
			cameraSpeedB = 0;
			setShake(0, 2, 0);
			exitY = 0;
			drawSunFlag = false;
			autoCombat = canAttackEnemy = canAttack = NoteScreen.canStore = true;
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
			camera.setViewSize(ScreenManager.screenWidth, ScreenManager.screenHeight);
			combatEnabled = true;
			// On a fresh scene the bounds span the whole map. On a restore they come from the save
			// instead.
			cameraTargetY = cameraTargetX = 0;
			cameraY2 = camera.mapWidth;
			cameraX = camera.mapHeight;
			if (activeScript != null) {
				activeScript.stop(true);
				activeScript = null;
			}
			break;
		case 9:
			ScreenManager.playMusic(ScreenManager.musicPath, -1);
			break;
		case 10:
			if (camera != null) {
				camera.shiftTileSets(cameraSpeedB);
			}

			int size = dirtyObjects.size();
			for (int i = 0; i < size; i++) {
				Actor sprite = (Actor) dirtyObjects.elementAt(i);
				Painter.unloadImage(sprite.animation.imageId);
				sprite.animation.imageId += cameraSpeedB;
				Painter.loadImage(sprite.animation.imageId);
			}
			for (int i = 74; i <= 105; i++) {
				Painter.loadImage(i);
			}
			Painter.loadImage(106);
			Painter.loadImage(Painter.currentSetId());

			break;
		}
	}

	/**
	 * Clears per-map state so nothing from the previous map carries into the next load.
	 */
	private void resetSceneData() {
		drawSun = false;
		isMapOpen = isTouchDown = overlayActive = hintActive = canGlide = false;
		setFlash(false, 0, false);
		circularMapDrawn = false;
		resetFade();
		releaseCapture();
		clearCaches();
		mapLayers = null;
		mapFlags = null;
		enemyHp = null;
	}

	public static void addEffect(Item item) {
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
	public static void setKeySlot(int slot, int type, int index) {
		for (int i = 0; i < keyState.length; i++) {
			if (keyState[i] == type && keyPressed[i] == index) {
				clearKeySlot(i);
				break;
			}
		}
		keyState[slot] = (byte) type;
		keyPressed[slot] = (byte) index;
		switch (keyState[slot]) {
		case 1:
			particles[slot] = Item.inventory[2][index];
			break;
		}
	}

	public static void clearKeySlot(int index) {
		keyState[index] = 0;
		particles[index] = null;
	}

	private static void drawKeySlot(int type, int x, int y) {
		switch (keyState[type]) {
		case 1:
			if (particles[type] != null) {
				// The cooldown advances only when the slot is drawn and is capped at 100.
				// useKeySlot needs it to exceed animFrames.
				particles[type].cooldown = (short) Math
						.min(particles[type].cooldown + 1, 100);
				Painter.drawImage(9, x, y, 0);
				TextPainter.drawNumber(8, "" + particles[type].count,
						x + 16 - 1, y + 9, 5, 7, 0x7d0);
			}
			break;
		}
	}

	public void useKeySlot(int type) {
		switch (keyState[type]) {
		case 1:
			if (particles[type] != null
					&& particles[type].cooldown > particles[type].animFrames) {
				particles[type].cooldown = 0;
				activeSkill = new SkillProjectile(this, player);
				activeSkill.startBomb(particles[type]);
				player.setAction(3);
				addTrap(activeSkill);
				for (int i = 0; i < Item.inventory[2].length; i++) {
					if (Item.inventory[i] != null
							&& Item.inventory[2][i] == particles[type]) {
						Item.consume(2, i, 1);
						// The slot is emptied when the last item is consumed, so it never points
						// at a used-up stack.
						if (particles[type].count <= 0) {
							clearKeySlot(type);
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
		ScreenManager.clearTint();
		Painter.sortQueue();
		backgroundImage = null;
		// The image is view-sized and filled red first, so any area the scene does not cover shows
		// red.
		backgroundImage = Image.createImage(camera.getViewWidth(), camera
				.getViewHeight());
		Graphics g = backgroundImage.getGraphics();
		g.setColor(0xff0000);
		g.fillRect(0, 0, camera.getViewWidth(), camera.getViewHeight());
		ScreenManager.mapScene.paint(g);
		Painter.flush(g);
		drawNoMap = true;
		circularMapDrawn = false;
	}

	public static void releaseCapture() {
		isBossFight = false;
		ScreenManager.clearTint();
		backgroundImage = null;
		drawNoMap = false;
		if (dimScript != null) {
			dimScript.stop(true);
			dimScript = null;
		}
	}

	public void paintScene(Graphics g) {
		if (circularMapDrawn) {
			// Two copies of the captured image sit one map width apart and scroll by circularMapY
			// each frame. With a width of 480 and a speed of 4, x climbs from -480 to 0 and then
			// jumps back to -480, so the seam is always covered.
			for (int j = 0; j < 2; j++) {
				g.drawImage(backgroundImage, circularMapX + camera.mapWidth
						* j, 0, 0);
			}
			circularMapX += circularMapY;
			if (circularMapY > 0) {
				if (circularMapX >= 0) {
					circularMapX = (short) -camera.mapWidth;
				}
			}
			else if (circularMapX <= -camera.mapWidth) {
				circularMapX = 0;
			}
			if (drawList != null) {
				int drawList_size = drawList.length;
				for (int i = 0; i < drawList_size; i++)
					if (drawList[i] != null)
						if (drawList[i].visible && drawList[i].speed != 6)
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
						if (!ScreenManager.fadeImage(g, backgroundImage, 0, 0, 17, false)) {
							releaseCapture();
						}
					}
					else if (!ScreenManager.fadeImage(g, backgroundImage, 0, 0, 17, true)) {
						releaseCapture();
					}
				}
				else if (illusoryFlag) {
					paintFadeIn(g);
				}
				return;
			}
			if (drawNoMapExtra) {
				Painter.drawRect((byte) 1, 0, 0, ScreenManager.screenWidth,
						ScreenManager.screenHeight, true, 0, 0, 1);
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
				paintBubble(ScreenManager.screenWidth / 2, 80);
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

        if (active) {
            if (!SelectScene.open) {
                paintHud();
            }
            paintMiniMap();
        }

		if (bossRef != null) {
			Painter.drawImage(12, ScreenManager.screenWidth - 60,
					11 + 2, 0);
			// The bar width is 53 * hp / maxHp, multiplied first so integer division keeps
			// precision. For example, hp 30 of 60 gives 26 px.
			Painter.drawImageRegion(11, ScreenManager.screenWidth - 60 + 1,
					14, 0, 0, 53
							* bossRef.hp
							/ bossRef.maxHp, 3, 0);

			weatherTimer++;
			// The boss bar stays up for 21 frames or until the boss dies.
			if (weatherTimer > 20 || bossRef.hp <= 0) {
				weatherTimer = 0;
				bossRef = null;
			}
		}
		updateTargetArrow();
		paintMessage(g, ScreenManager.screenWidth / 2,
				ScreenManager.screenHeight - 30);
		if (hitActive) {
			paintKeyHints(hitX - camera.getViewX(),
					hitY + 40 - camera.getViewY());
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
		int sx = ScreenManager.screenWidth - 66;
		int sy = 0;
		Painter.drawImage(66, sx, sy, 20);
		int size = enemyList.size();
		int rangeX = 0; 
		int rangeY = 0; 
		final int MAP_RANGE = 240;
		for (int i = size - 1; i >= 0; i--) {
			Monster o = (Monster) enemyList.elementAt(i);
			// Only enemies outside 240 px in either axis are plotted, at 1/8 scale around the
			// point (33, 33) in the panel. For example, an enemy 320 px right is drawn 40 px right
			// of that point.
			if (o != null && !player.isNear(o.xPos, o.yPos, MAP_RANGE, MAP_RANGE)) {
				Painter.drawImage(8,sx + 33 + (o.xPos - player.xPos) / 8,
						sy + 33 + (o.yPos - player.yPos) / 8, 20);
			}
		}
	}

	private void paintAimCursor(Graphics g) {
		if (drawAim && aimCursor != null && player.visible) {
			aimCursor
					.paintAt(aimCursor.xPos - camera.viewX,
							aimCursor.yPos - camera.viewY, 0x7d0);
		}
	}

	public static void setFlash(boolean flag, int color, boolean faded) {
		dimFlag = flag;
		totalDamage = color;
		armed = faded;
	}

	public static void paintFlash() {
		Painter.drawRect((byte) 8, 0, 0, ScreenManager.screenWidth,
				ScreenManager.screenHeight, true, 0, totalDamage, 0x76c);
		if (armed) {
			// Alpha is in the top byte. It rises by 5 per frame until it passes 75, and then the
			// dim script is stopped. Starting from 0, this takes 16 frames to reach 80.
			int nowColor = (totalDamage & 0xff000000) >>> 24;
			if (nowColor > 75) {
				if (dimScript != null) {
					dimScript.stop(true);
					dimScript = null;
				}
			} else {
				totalDamage = ((nowColor + 5) << 24)
						| (totalDamage & 0x00ffffff);
			}
		}
	}

	public void paintFadeIn(Graphics g) {
		// elapsedTime rises by 75 per frame, so the fade spans 20 frames over 0..1500.
		// illusoryValue reverses the direction. On the frame after 1500 is passed, the dialog is
		// stopped and the capture released.
		int maxtime = 1500;
		int time = Math.min(maxtime, elapsedTime);
		Painter.drawAlpha(g, backgroundImage, 0, 0, 0, 0, ScreenManager.screenWidth,
				ScreenManager.screenHeight, illusoryValue ? maxtime - time : time);
		elapsedTime += 75;
		if (elapsedTime > maxtime) {
			if (dialog != null) {
				dialog.stop(true);
				dialog = null;
			}
			resetFade();
			releaseCapture();
		}
	}

	public static void resetFade() {
		illusoryFlag = false;
		elapsedTime = 0;
		Painter.fadeCache = null;
	}

}
