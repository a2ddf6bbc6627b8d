package unnamed;

import java.util.Vector;

/**
 * Handles script commands for the map and the player. Each command reads its own arguments from
 * the ScriptReader and may push a result back onto it.
 */
public class GameScene extends BaseScene implements Updatable, Updatable2
{
    public static TileMap camera;

    /**
     * The byte cast in setCameraSpeed wraps values above 127.
     */
    public static byte cameraSpeed = 50;

    private static short viewTileX;

    private static short viewTileY;

    public static Monster player;

    public static Vector npcList = new Vector();

    public static Vector enemyList = new Vector();

    private static Vector particles2 = new Vector();

    private static Vector traps = new Vector();

    private static Vector arrowList = new Vector();

    private static Vector dirtyObjects = new Vector();

    public static ScriptReader dialog;

    public static boolean autoMove;

    private static Vector eventSpriteList = new Vector();

    private static byte mapToning;

    static Actor cursorSprite;

    static short cameraTargetY;

    static short cameraTargetX;

    static short cameraY2;

    static short cameraX;

    public static boolean paused = false;

    public boolean autoMoveDefault;

    public static SkillProjectile activeSkill;

    static boolean busy;

    public static boolean eventActive;

    public static boolean continuanceActive;

    public static Vector continuances;

    /**
     * -1 means no slot has been recorded yet.
     */
    public static short lastSlot = (short)-1;

    public static boolean isQuestDone;

    private static String fightScreenId = "";

    private static byte commandCount = -1;

    public short hintY;

    public short hintX;

    public short hintTimer;

    public boolean hintActive;

    public static boolean blackScreenFlag;

    public static boolean blackScreenOn;

    public static short blackScreenTimer;

    public static short blackScreenFrom = 3;

    public static short blackScreenTo = 50;

    public static boolean active = true;

    public static boolean arrowVisible;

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
            viewTileX = (short)reader.readInt();
            viewTileY = (short)tileY;

            if (!keepView)
            {
                // Centres the view on the tile and clamps it to the map. With tile 10 and a view
                // 240 wide, left = 168 - 120 = 48.
                int left = ((16 * viewTileX) + 8) - (camera.getViewWidth() / 2);
                int top = ((16 * viewTileY) + 8) - (camera.getViewHeight() / 2);
                int clampedLeft = Math.max(left, 0);
                int clampedTop = Math.max(top, 0);
                int viewX = Math.min(clampedLeft, (camera.getColumns() * 16) - camera.getViewWidth());
                int viewY = Math.min(clampedTop, (camera.getRows() * 16) - camera.getViewHeight());
                camera.setViewPosition(viewX, viewY);
            }

            setMode(1);
            setPendingAction(reader, keepView);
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
            RandomUtil.reset(reader);
            exitGame();
        }
        else if (command.equals("saveRMS"))
        {
            saveRecord(reader.readInt());
        }
        else if (command.equals("loadRMS"))
        {
            int slot = reader.readInt();
            RandomUtil.reset(reader);
            loadRecord(slot);
        }
        else if (command.equals("isHaveRMS"))
        {
            int slot = reader.readInt();
            RecordStorage storage = new RecordStorage();
            // The record name is the prefix followed by the slot number, so slot 3 checks
            // "record123". The answer is pushed back onto the reader for the script to test.
            boolean exists = storage.exists("record12" + slot, 1);
            storage = null;
            reader.pushBoolean(exists);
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
            setMissionStep(reader.readInt(), reader.readInt(), reader.readInt());
        }
        else if (command.equals("mapToning"))
        {
            mapToning = (byte)reader.readInt();
        }
        else if (command.equals("setCamera"))
        {
            cameraX = (short)(reader.readInt() * 16);
            cameraY2 = (short)(reader.readInt() * 16);
            cameraTargetX = (short)(reader.readInt() * 16);
            cameraTargetY = (short)(reader.readInt() * 16);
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
            // Centres the hint on the tile on both axes. The hint lasts 20 timer ticks.
            hintX = (short)((reader.readInt() * 16) + 8);
            hintY = (short)((reader.readInt() * 16) + 8);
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
            item.spawnX = (short)itemX;
            item.spawnY = (short)itemY;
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
            RecordStorage.delete("event");
        }
        else if (command.equals("loadEvent"))
        {
            startNewGame();
        }
        else if (command.equals("setWantTime"))
        {
            setPendingMap(reader.readInt());
        }
        else if (command.equals("setNowCamera"))
        {
            cameraX = (short)(camera.getScrollX() + MainCanvas.screenHeight);
            cameraY2 = (short)(camera.getScrollY() + MainCanvas.screenWidth);
            cameraTargetX = (short)camera.getScrollX();
            cameraTargetY = (short)camera.getScrollY();
        }
        else
        {
            if (!command.equals("setOldCamera"))
            {
                // Returning false means the command is not a map command, which lets the caller
                // try another handler. Every handled command falls through to return true.
                return false;
            }

            cameraX = camera.pixelWidth;
            cameraY2 = camera.pixelHeight;
            cameraTargetX = 0;
            cameraTargetY = 0;
        }

        return true;
    }

    private boolean runPlayerCommand(ScriptReader reader, String command)
    {
        if (command.equals("initPlayer"))
        {
            player.initState();
        }
        else if (command.equals("drawPlayerState"))
        {
            active = reader.readBoolean();
        }
        else if (command.equals("setPlayerCartoon"))
        {
            boolean waitForEnd = reader.readBoolean();
            int arg1 = reader.readInt();
            int arg2 = reader.readInt();
            int arg3 = reader.readInt();
            int arg4 = reader.readInt();
            int arg5 = reader.readInt();

            if (waitForEnd)
            {
                // The call passes the reads in the reverse of the order they were read. Passing
                // the reader lets the cartoon hold the script until it ends; null lets the script
                // continue at once.
                player.playCartoon(10, arg5, arg4, arg3, arg2, arg1, reader);
            }
            else
            {
                player.playCartoon(10, arg5, arg4, arg3, arg2, arg1, null);
            }
        }
        else if (command.equals("setPlayerTo"))
        {
            boolean keepView = reader.readBoolean();
            int direction = reader.readInt();
            int tileY = reader.readInt();
            placePlayer(reader.readInt(), tileY);

            // A negative direction moves the player without changing which way they face.
            if (direction >= 0)
            {
                player.direction = (byte)direction;
                player.updateDirection(true);
            }

            if (!keepView)
            {
                centerCameraOn((Actor)player);
            }
        }
        else if (command.equals("getPlayerMapX"))
        {
            reader.pushInt(player.getMapX());
        }
        else if (command.equals("getPlayerMapY"))
        {
            reader.pushInt(player.getMapY());
        }
        else if (command.equals("getPlayerX"))
        {
            reader.pushInt(player.xPos);
        }
        else if (command.equals("getPlayerY"))
        {
            reader.pushInt(player.yPos);
        }
        else if (command.equals("setPlayerAction"))
        {
            int action = reader.readInt();
            player.setAction(action);
            player.setState(0);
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
            player.setRoute(reader, route, direction, waitForEnd, true);
        }
        else if (command.equals("setPlayerNoDirRoute"))
        {
            boolean waitForEnd = reader.readBoolean();
            String route = reader.readString();
            autoMoveDefault = autoMove;
            autoMove = false;
            player.setRoute(reader, route, -1, waitForEnd, true);
            // Set after setRoute, so this value is the one that stays in effect.
            player.followRouteDirection = false;
        }
        else if (command.equals("setPlayerAthwartR"))
        {
            int direction = reader.readInt();
            boolean waitForEnd = reader.readBoolean();
            String route = reader.readString();
            autoMoveDefault = autoMove;
            autoMove = false;
            player.setRoute(reader, route, direction, waitForEnd, false);
        }
        else if (command.equals("setPlayerLook"))
        {
            int lookType = reader.readInt();
            setLookSprite(0, reader.readInt(), lookType);
        }
        else if (command.equals("closePlayerLook"))
        {
            // This is the only player command here that tolerates a null player.
            if (player != null)
            {
                player.setLookTarget(null, 0, -1);
            }
        }
        else if (command.equals("setPlayerSpeed"))
        {
            int speedY = reader.readInt();
            int speedX = reader.readInt();
            player.setSpeed(speedX, speedY);
        }
        else if (command.equals("addPlayerSkill"))
        {
            activeSkill = new SkillProjectile(this, player);
            activeSkill.setType(13);
            player.setState(3);
            player.skillEffectId = activeSkill.effectId;
            player.skillTimer = 20;
        }
        else if (command.equals("getPlayerHp"))
        {
            fightScreenId = reader.scriptId;
            // commandCount starts at -1, so the first call brings it to 0. This command pushes
            // nothing back to the script.
            ++commandCount;
            lastSlot = (short)reader.readInt();
        }
        else if (command.equals("setPlayerDir"))
        {
            player.direction = (byte)reader.readInt();
            player.updateDirection(true);
        }
        else if (command.equals("getPlayerDir"))
        {
            reader.pushInt(player.direction);
        }
        else if (command.equals("setPlayerInv"))
        {
            player.invincible = reader.readBoolean();
        }
        else if (command.equals("getPlayerLevel"))
        {
            reader.pushInt(player.level);
        }
        else if (command.equals("setPlayerLevel"))
        {
            player.setLevel(reader.readInt());
        }
        else if (command.equals("isPlayerTouch"))
        {
            // The script receives isQuestDone as the result.
            reader.pushBoolean(isQuestDone);
        }
        else if (command.equals("addPlayerHp"))
        {
            player.addHp(reader.readInt());
        }
        else
        {
            if (!command.equals("addPlayerMp"))
            {
                return false;
            }

            player.addMp(reader.readInt());
        }

        return true;
    }
}
