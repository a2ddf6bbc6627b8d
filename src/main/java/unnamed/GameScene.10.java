package unnamed;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GameScene extends BaseScene implements Updatable, SceneListener {
    public static TileMap camera;
    public static byte cameraSpeed = 50;
    private static byte cameraMode;
    public static Monster player;
    public static Vector npcList = new Vector<>();
    private static Vector buildingList = new Vector<>();
    public static Vector enemyList = new Vector<>();
    private static Vector particleList = new Vector<>();
    private static Vector traps = new Vector<>();
    private static Vector arrowList = new Vector<>();
    private static Vector dirtyObjects = new Vector<>();
    public static Vector effectList = new Vector<>();
    private static ScriptReader currentScript;
    public static ScriptReader activeScript;
    /**
     * A flat list in groups of four: script name, Integer x, Integer y, file name.
     */
    private static Vector eventSpriteList = new Vector<>();
    private static byte cameraSpeedB;
    static String scriptPath = "/npc/touch.s";
    public static String[] musicPaths = {"/music/dj.wav", "/music/zj.wav"};
    public static boolean canAttackEnemy = false;
    public static boolean isEnabled;
    static boolean hitActive;
    public boolean autoMoveDefault;
    static boolean busy;
    public static boolean changed = true;
    public static boolean paused = true;
    public static boolean dirty;
    boolean eventPending;
    public static String missionContent = "\u627e\u56de\u5931\u843d\u7684\u8bb0\u5fc6";
    public static String descriptionText = "\u627e\u56de\u5931\u843d\u7684\u8bb0\u5fc6\u770b\u89c1\u523b\u5f55\u673a\u627e\u56de\u5931\u843d\u7684\u8bb0\u5fc6\u4f7f\u5f97\u6492\u5a07\u7684";
    public static boolean combatEnabled = true;
    public static boolean autoSave = true;
    public static RmsStore activeStore = null;
    public static String[] choiceTexts = {"", "", "", ""};
    public static int frameCount;
    public static long lastSaveTime;
    /**
     * This size, like the 200 below, is restored by resetLabels.
     */
    public static byte[] boxLabels = new byte[100];
    public static short[] itemCounts = new short[200];
    public static short[] saveLabels = new short[30];
    public static short[][] mapLayers;
    public static byte[] mapFlags;
    /**
     * Per particle: distance fallen while non-negative, splash countdown while negative.
     */
    public static short[] enemyHp;
    public static byte maxCombo = 10;
    public static byte lastHitDir = -1;
    public static Random random = new Random();
    public static boolean arrowVisible;
    public static short[] enemyX;
    public static short[] enemyY;
    public static byte[] enemyState;

    /**
     * Field order and write widths must match loadPlayer exactly, since the stream carries no
     * field tags.
     */
    private static void savePlayer(RmsStore store) {
		try {
			store.write(player.displayName);
			store.write(player.level);
			store.writeInt(player.expBonus);
			store.write(player.maxHp);
			store.write(player.hp);
			store.write(player.maxMp);
			store.write(player.mp);
			store.write(player.attackBase);
			store.write(player.dodgeBase);
			store.write(player.experience);
			store.write(player.attack);
			store.write(player.bonus);
			store.write(((Monster) player).skill);
			store.write(player.hitCount);
			store.write(player.dodgeCount);
			store.write(player.gold);
			store.write(player.defense);
			store.write(player.upgrades);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void addNewNpc() {
		Monster monster = new Monster(this);
		monster.height = 13;
		monster.width = 25;
		monster.setMode(false);
		monster.reset();
		setPlayer(monster);
	}

	/**
	 * A read failure leaves the fields read so far updated and the rest at their old values, with
	 * no report.
	 */
	private void loadPlayer(RmsStore store) {
		try {
			player.displayName = store.readString();
			player.level = store.read();
			player.expBonus = store.readInt();
			player.maxHp = store.read();
			player.hp = store.read();
			player.maxMp = store.read();
			player.mp = store.read();
			player.attackBase = store.read();
			player.dodgeBase = store.read();
			player.experience = store.read();
			player.attack = store.read();
			player.bonus = store.read();
			((Monster) player).skill = store.read();
			player.hitCount = store.read();
			player.dodgeCount = store.read();
			player.gold = store.read();
			player.defense = store.read();
			player.upgrades = store.read();
		} catch (Exception ex) {
		}
	}

	/**
	 * Sections go out in a fixed order, and loadAll reads them back in the same order. Reorder
	 * both together, or every later section is misread.
	 */
	private static void saveAll(RmsStore store) {
		saveSprites(store);
		saveMonsters(store);
		saveDoors(store);
		saveWarps(store);
		saveTriggers(store);
	}

	/**
	 * Read back by loadTimers, one record per arrowList entry.
	 */
	private static void saveTriggers(RmsStore store) {
		try {
			int n = arrowList.size();
			store.write(n);
			for (int i = 0; i < n; i++) {
				Actor obj = (Actor) arrowList.elementAt(i);
				store.write(obj.xPos);
				store.write(obj.yPos);
				store.writeByte(obj.spriteId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void saveMonsters(RmsStore store) {
		try {
			int n = enemyList.size();
			store.write(n);
			for (int i = 0; i < n; i++) {
				Monster enemy = (Monster) enemyList.elementAt(i);
				// Every enemy writes this flag, but only disabled ones write the record after it.
				// loadMonsters recreates only those.
				store.writeBoolean(enemy.enabled);
				if (!enemy.enabled) {
					store.write(enemy.spriteId);
					store.writeByte(enemy.shotType);
					store.writeByte(enemy.direction);
					store.write(enemy.originX);
					store.write(enemy.originY);
					store.writeByte(enemy.sprite.getFrameCount());
					store.writeBoolean(enemy.visible);
					store.writeByte(enemy.targetIndex);
					store.writeByte(enemy.dropBonus);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void saveWarps(RmsStore store) {
		try {
			store.write(scriptPath);
			int n = eventSpriteList.size();
			// The count is written in groups of four entries, not in list elements.
			store.write(n / 4);
			for (int i = 0; i < n; i += 4) {
				store.write((String) eventSpriteList.elementAt(i));
				store.write(((Integer) eventSpriteList.elementAt(i + 1)).intValue());
				store.write(((Integer) eventSpriteList.elementAt(i + 2)).intValue());
				store.write((String) eventSpriteList.elementAt(i + 3));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void saveSprites(RmsStore store) {
		try {
			int n = npcList.size();
			store.write(n);
			for (int i = 0; i < n; i++) {
				RouteSprite obj = (RouteSprite) npcList.elementAt(i);
				store.write(obj.spriteId);
				store.write(obj.resourceName);
				store.write(obj.sprite.spritePath);
				store.write(obj.sprite.imagePath);
				store.writeByte(obj.sprite.getFrameCount());
				store.writeByte(obj.direction);
				// A routing sprite saves its route origin, not its current spot, so loading puts
				// it back at the start of its route.
				if (obj.routing) {
					store.write(obj.originX);
					store.write(obj.originY);
				} else {
					store.write(obj.xPos);
					store.write(obj.yPos);
				}
				if (obj.markSprite != null) {
					store.writeByte(obj.markSprite.getFrameCount());
				} else {
					// -1 marks a sprite without a mark sprite. loadSprites checks for it.
					store.writeByte(-1);
				}
				store.writeByte(obj.waitTime);
				store.writeByte(obj.idleAction);
				store.writeByte(obj.fallAction);
				store.writeBoolean(obj.routing);
				if (obj.routing) {
					// The route count comes from frameCounts. routeTable holds two entries per
					// route: file name, then the byte steps.
					int n2 = obj.frameCounts.length;
					store.writeByte(n2);
					for (int i2 = 0; i2 < n2; i2++) {
						store.write((String) obj.routeTable.elementAt(i2 * 2));
						store.writeByte(obj.frameCounts[i2]);
						byte[] bytes = (byte[]) obj.routeTable.elementAt(i2 * 2 + 1);
						store.writeByte(bytes.length);
						for (int j = 0; j < bytes.length; j++) {
							store.writeByte(bytes[j]);
						}
					}
				}
				store.writeBoolean(obj.visible);
				store.write(obj.layer);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void saveDoors(RmsStore store) {
		try {
			int n = buildingList.size();
			store.write(n);
			for (int i = 0; i < n; i++) {
				Building obj = (Building) buildingList.elementAt(i);
				store.writeBoolean(obj.enabled);
				if (!obj.enabled) {
					store.write(obj.spriteId);
					store.writeByte(obj.kind);
					store.write(obj.label);
					store.write(obj.xPos);
					store.write(obj.yPos);
					store.write(obj.offsetX);
					store.write(obj.offsetY);
					store.write(obj.sprite.spritePath);
					store.write(obj.sprite.imagePath);
					store.writeByte(obj.getFrameCount());
					store.write(obj.layer);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Mirrors saveAll. The fifth section is the one saveTriggers writes.
	 */
	private void loadAll(RmsStore store) {
		loadSprites(store);
		loadMonsters(store);
		loadDoors(store);
		loadWarps(store);
		loadTimers(store);
	}

	private void loadTimers(RmsStore store) {
		try {
			// Each record is x, y, then the sprite id, in the order saveTriggers writes them.
			short count = activeStore.read();
			for (int i = 0; i < count; i++) {
				short z = activeStore.read();
				short y = activeStore.read();
				spawnArrow(activeStore.readByte(), y, z);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadMonsters(RmsStore store) {
		try {
			int count = store.read();
			for (int i = 0; i < count; i++) {
				boolean enabled = store.readBoolean();
				if (!enabled) {
					Monster monster = new Monster(this);
					monster.enabled = false;
					monster.loadEnemy(store.read());
					monster.shotType = store.readByte();
					monster.direction = store.readByte();
					monster.originX = store.read();
					monster.originY = store.read();
					monster.setPosition(monster.originX, monster.originY);
					byte action = store.readByte();
					// Categories 5 and 1 ignore the saved action and return to idle instead.
					if (monster.category != 5 && monster.category != 1) {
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

	private void loadWarps(RmsStore store) {
		try {
			scriptPath = store.readString();
			int n = store.read();
			for (int i = 0; i < n; i++) {
				String script = store.readString();
				int x = store.read();
				int y = store.read();
				String filename = store.readString();
				addNpcEntry(script, x, y, filename);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadSprites(RmsStore store) {
		try {
			int total = store.read();
			for (int i = 0; i < total; i++) {
				RouteSprite obj = new RouteSprite(this);
				obj.spriteId = store.read();
				obj.resourceName = store.readString();
				String spritePath = store.readString();
				String pngPath = store.readString();
				obj.sprite = ResourceLoader.load(spritePath, pngPath);
				obj.sprite.setDepth(store.readByte());
				obj.direction = store.readByte();
				// This is the same 25 by 13 footprint that addNewNpc gives a new entity.
				obj.width = 25;
				obj.height = 13;
				short x = store.read();
				short y = store.read();
				obj.originX = (short) x;
				obj.originY = (short) y;
				obj.setPosition(x, y);
				byte spr = store.readByte();
				if (spr != -1) {
					obj.setSprite(ResourceLoader.load("/tanhao.sprite", "/tanhao.png"), spr);
				}
				obj.waitTime = store.readByte();
				obj.idleAction = store.readByte();
				obj.fallAction = store.readByte();
				if (store.readBoolean()) {
					obj.returnToIdle(true);
					byte n2 = store.readByte();
					for (int i2 = 0; i2 < n2; i2++) {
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
				obj.layer = store.read();
				// -1 means no layer. Any other value sets hasDepth.
				if (obj.layer != -1) {
					obj.hasDepth = true;
				}
				addStaticEntity(obj);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadDoors(RmsStore store) {
		try {
			short n = store.read();
			for (int i = 0; i < n; i++) {
				boolean enabled = store.readBoolean();
				if (!enabled) {
					Building obj = new Building(this, store.read());
					obj.enabled = false;
					obj.kind = store.readByte();
					obj.label = store.readString();
					// Java evaluates arguments left to right, so x is read before y, matching
					// saveDoors.
					obj.setPosition(store.read(), store.read());
					obj.offsetX = store.read();
					obj.offsetY = store.read();
					// Arguments are again read left to right: sprite path, then image path.
					obj.sprite = ResourceLoader.load(store.readString(), store.readString());
					obj.setAction(store.readByte());
					short[] frames = obj.sprite.getFrameSizes();
					// Without frame sizes, the building keeps its current width and height.
					// Indices 2 and 3 supply them otherwise.
					if (frames != null) {
						obj.width = frames[2];
						obj.height = frames[3];
					}
					obj.layer = store.read();
					if (obj.layer != -1) {
						obj.hasDepth = true;
					}
					addFixedEntity(obj);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void saveLabelData(RmsStore store) {
		try {
			int n = itemCounts.length;
			store.write(n);
			for (int i = 0; i < n; i++) {
				store.write(itemCounts[i]);
			}
			n = boxLabels.length;
			store.write(n);
			for (int i = 0; i < n; i++) {
				store.writeByte(boxLabels[i]);
			}
			store.write(missionContent);
			store.write(descriptionText);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void loadLabelData(RmsStore store) {
		try {
			// Both arrays take the stored lengths, so a save with other sizes replaces the 200 and
			// 100 defaults.
			short n = store.read();
			itemCounts = new short[n];
			for (int i = 0; i < n; i++) {
				itemCounts[i] = store.read();
			}
			short n2 = store.read();
			boxLabels = new byte[n2];
			for (int i = 0; i < n2; i++) {
				boxLabels[i] = store.readByte();
			}
			missionContent = store.readString();
			descriptionText = store.readString();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void persistSaveSlots() {
		RmsStore store = new RmsStore();
		// Removes the previous store before writing 30 save labels, then the 4 choice texts.
		RmsStore.deleteStore("rms12");
		store.openStore("rms12", 6);
		try {
			int n = saveLabels.length;
			for (int i = 0; i < n; i++) {
				store.write(saveLabels[i]);
			}
			for (int i = 0; i < choiceTexts.length; i++) {
				store.write(choiceTexts[i]);
			}
			// An exception skips close and is swallowed, so a failed write shows nothing.
			store.close();
		} catch (Exception e) {
		}
	}

	public static void loadSaveSlots() {
		RmsStore store = new RmsStore();
		// If the store cannot be opened, labels and texts keep their current values.
		if (store.openStore("rms12", 1)) {
			try {
				int n = saveLabels.length;
				// The length stays at the current array size (30), because no count is stored.
				saveLabels = new short[n];
				for (int i = 0; i < n; i++) {
					saveLabels[i] = store.read();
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
			script.setResult(getBoxLabel(script.readInt()));
		} else if (cmd.equals("getLabel")) {
			int label = script.readInt();
			script.setResult(getLabel(label));
			System.out.println("-----getLabel------  " + label + " " + getLabel(label));
		} else if (cmd.equals("setLabel")) {
			// Setters read the value before the label, so scripts pass the value first.
			int value = script.readInt();
			int label = script.readInt();
			setLabel(label, value);
			System.out.println("-----setLabel------  " + label + " " + value);
		} else if (cmd.equals("getSaveLabel")) {
			script.setResult(getSaveLabel(script.readInt()));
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
		mapLayers[index][0] = (short) (Math.abs(random.nextInt()) % (screenWidth * 3) - screenWidth);
		// Unary minus applies before %, so y lies in (-fallLimit, 0] and the particle starts above
		// the top.
		mapLayers[index][1] = (short) (-Math.abs(random.nextInt()) % fallLimit);
		// Speed is maxCombo plus 0 to 9, so 10 to 19 with the default of 10.
		mapFlags[index] = (byte) (Math.abs(random.nextInt()) % 10 + maxCombo);
		// Zero distance fallen puts the particle in the falling state.
		enemyHp[index] = 0;
	}

	public static void initParticles() {
		mapLayers = new short[150][2];
		mapFlags = new byte[150];
		enemyHp = new short[150];
		for (int i = 0; i < 150; i++) {
			resetParticle(i);
		}
	}

	// A non-negative distance means the particle is falling; a negative one counts down its splash.
	public static void updateParticles() {
		for (int i = 0; i < 150; i++) {
			if (enemyHp[i] >= 0) {
				mapLayers[i][1] += mapFlags[i];
				if (lastHitDir != 0) {
					// Horizontal drift is half the speed. With speed 15 and direction -1 that is
					// -7, because integer division truncates toward zero.
					mapLayers[i][0] += lastHitDir * mapFlags[i] / 2;
				}
				enemyHp[i] += mapFlags[i];
				// Past fallLimit the particle becomes a splash. Adding the view offset fixes its
				// position so it stays put as the camera moves.
				if (enemyHp[i] > fallLimit) {
					enemyHp[i] = -1;
					mapLayers[i][1] += camera.getViewY();
					mapLayers[i][0] += camera.getViewX();
				}
			} else if (--enemyHp[i] < -2) {
				resetParticle(i);
			}
		}
	}

	public static void onFrame() {
	}

	public static void clearCaches() {
		enemyX = null;
		enemyY = null;
		enemyState = null;
		arrowVisible = false;
	}

	public static void paintParticles(Graphics g) {
		// Particles are created on the first paint.
		if (mapLayers == null) {
			initParticles();
		}
		for (int i = 0; i < 150; i++) {
			if (enemyHp[i] >= 0) {
				// Falling particles are relative to the view, so the offset is added for this
				// check. Splashes already include it.
				if (!isClearRect(mapLayers[i][0] + camera.getViewX(),
						mapLayers[i][1] + camera.getViewY(), 10, 10)) {
					for (int j = 0; j < 3; j++) {
						// The three segments shade from 0xCCCCCC through 0xAAAAAA to 0x888888.
						// Each is 2 pixels lower and shifted by lastHitDir.
						g.setColor(13421772 - 2236962 * j);
						g.drawLine(mapLayers[i][0] + j * lastHitDir,
								mapLayers[i][1] + 2 * j,
								mapLayers[i][0] + (j + 1) * lastHitDir,
								mapLayers[i][1] + 2 * (j + 1));
					}
				}
			} else if (!isClearRect(mapLayers[i][0], mapLayers[i][1], 10, 10)) {
				byte yoff = (byte) enemyHp[i];
				g.setColor(8947848);
				// yoff is -1 or -2, so the ellipse grows from 2 by 1 to 4 by 2. The view offset is
				// subtracted to place it on screen.
				g.drawArc(mapLayers[i][0] + yoff - camera.getViewX(), mapLayers[i][1] + 5 + yoff
								- camera.getViewY(), -yoff * 2, -yoff, 0, 360);
			}
		}
		// Painting also advances the particles, so they move once per painted frame.
		updateParticles();
	}

}
