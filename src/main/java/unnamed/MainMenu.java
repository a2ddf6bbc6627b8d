/*
 * Runs a script-driven title and menu scene whose behaviour depends on a mode value. The
 * constructor registers the scene as "menu" and runs the script's "init" label. Script commands
 * then come back through runScript(ScriptReader, String), which reads the selection, sets modes,
 * URLs and help text, or closes the menu. onInput and draw both switch on the same mode, so a mode
 * chosen by the script changes both how keys are handled and what is painted. closeMenu ends the
 * scene: it drops the script, notifies the listener and releases images.
 */
package unnamed;

import basic.BeginMidlet;

import javax.microedition.lcdui.Graphics;

public class MainMenu extends BaseScene implements ScriptHandler {
    /**
     * Mode values as handled here: 0 closed, 1 blinking title prompt, 2 main list, 3 save slot
     * list, 4 help text, 5 exit question, 6 question before opening moreUrl, 7 exit page with
     * exitUrl, 8 music volume.
     */
    private byte mode;
    /**
     * Counts painted frames in mode 1 and wraps modulo 100. onInput reads it to delay the confirm
     * key.
     */
    byte tick = 0;
    /**
     * Set by the script's setMenuNum command, and it bounds the wrap of selected in mode 2.
     */
    short itemCount;
    private byte selected;
    /**
     * Index 0 to 2 into GameScene.choiceTexts, and the record loaded on confirm.
     */
    private byte slot;
    private ScriptReader script;
    public static String startScript;
    private String helpText;
    private String moreUrl;
    private String exitUrl;
    private Animation cursorAnim;
    private byte pulse;

    public MainMenu(int width, int height) {
        super(width, height);
        // Runs "init" through runScript, so startScript must already hold the script path when a
        // menu is built.
        // Registered before "init", whose commands go to "menu" at once.
        SceneManager.getInstance().register(this, "menu");
        this.runScript("init");
        this.pulse = 1;
    }

    /**
     * Returns to the main list with the first item selected. Dropping the script makes the next
     * runScript reload it. The cursor animation starts on its last frame.
     */
    public void enter() {
        this.selected = 0;
        this.mode = 2;
        this.script = null;
        this.cursorAnim = ResourceLoader.loadAnimation("/mainmenu.sprite", "/mainmenu.png");
        this.cursorAnim.setFrame(this.cursorAnim.getTotalFrameCount() - 1);
        this.tick = 0;
    }

    /**
     * Within each mode the checks form an else-if chain, so at most one key branch acts per call.
     */
    public void onInput() {
        switch(this.mode) {
            case 1:
                // Ignores the confirm key until tick passes 6. tick only advances in draw, so
                // this waits at least seven painted frames.
                if (this.tick > 6 && MainCanvas.consumeKey(131136)) {
                    this.tick = 0;
                    this.mode = 2;
                    // Clearing the shared key state here keeps this press from being read again
                    // once mode 2 takes over.
                    MainCanvas.keyState = 0;
                }
                break;
            case 2:
                if (MainCanvas.consumeKey(16896)) {
                    // Wraps forward: with itemCount 4, selected 3 becomes 0.
                    if (this.selected < this.itemCount - 1) {
                        ++this.selected;
                    } else {
                        this.selected = 0;
                    }

                    // The cursor animation's action index follows the selected item.
                    this.cursorAnim.setAction(this.selected);
                } else if (MainCanvas.consumeKey(8200)) {
                    if (this.selected > 0) {
                        --this.selected;
                    } else {
                        this.selected = (byte)(this.itemCount - 1);
                    }

                    this.cursorAnim.setAction(this.selected);
                } else if (MainCanvas.consumeKey(393280)) {
                    // The script's "main" label decides what the choice does and reads it back
                    // with getSelect.
                    this.runScript("main");
                    if (this.selected == 0) {
                    }
                }
                break;
            case 3:
                // save slot list
                if (NoteScreen.dialogOpen) {
                    NoteScreen.moveDialogCursor();
                    // Only dialog kind 0 is handled. Choice 0 loads the slot's record and closes
                    // the menu, and either choice then hides the dialog.
                    if (MainCanvas.consumeKey(393280)) {
                        if (NoteScreen.dialogKind == 0) {
                            if (NoteScreen.dialogSel == 0) {
                                MainCanvas.mapScene.loadRecord(this.slot);
                                this.closeMenu();
                            }
                            NoteScreen.showDialog(null, 0);
                        }
                    } else if (MainCanvas.consumeKey(524288)) {
                        NoteScreen.showDialog(null, 0);
                    }
                } else if (MainCanvas.consumeKey(16896)) {
                    // Cycles through the three slots: slot 2 wraps to 0, and below slot 0 wraps to
                    // 2.
                    if (this.slot < 2) {
                        ++this.slot;
                    } else {
                        this.slot = 0;
                    }
                } else if (MainCanvas.consumeKey(8200)) {
                    if (this.slot > 0) {
                        --this.slot;
                    } else {
                        this.slot = 2;
                    }
                } else if (MainCanvas.consumeKey(393280)) {
                    // A slot with empty text cannot be confirmed, so no dialog opens for it.
                    if (GameScene.choiceTexts[this.slot].equals("")) {
                        return;
                    }

                    // The dialog's answer is handled on later calls by the dialogOpen branch
                    // above.
                    NoteScreen.showDialog(new int[]{6, 1}, 0);
                } else if (MainCanvas.consumeKey(524288)) {
                    this.setMode(2, true);
                }
                break;
            case 4:
                if (MainCanvas.consumeKey(524288)) {
                    this.setMode(2, true);
                }
                break;
            case 5:
                if (MainCanvas.consumeKey(262144)) {
                    this.setMode(2, true);
                } else if (MainCanvas.consumeKey(524288)) {
                    this.setMode(7, false);
                }
                break;
            case 6:
                if (MainCanvas.consumeKey(262144)) {
                    BeginMidlet.openUrl(this.moreUrl, true);
                } else if (MainCanvas.consumeKey(524288)) {
                    this.setMode(2, true);
                }
                break;
            case 7:
                if (MainCanvas.consumeKey(262144)) {
                    BeginMidlet.openUrl(this.exitUrl, true);
                } else if (MainCanvas.consumeKey(524288)) {
                    BeginMidlet.exit();
                }
                break;
            case 8:
                // isKeyDown is used here instead of consumeKey, so a held key keeps changing the
                // volume on every call. Going up, any result of 90 or more snaps to 100, giving 0,
                // 30, 60, 100. Going down, 100, 70, 40, 10, then -20 is clamped to 0.
                if (MainCanvas.isKeyDown(65664)) {
                    if (MainCanvas.musicVolume < 100) {
                        MainCanvas.musicVolume += 30;
                        if (MainCanvas.musicVolume >= 90) {
                            MainCanvas.musicVolume = 100;
                        }
                        MainCanvas.setMusicVolume(MainCanvas.musicVolume);
                    }
                } else if (MainCanvas.isKeyDown(32800)) {
                    if (MainCanvas.musicVolume > 0) {
                        MainCanvas.musicVolume -= 30;
                        if (MainCanvas.musicVolume < 0) {
                            MainCanvas.musicVolume = 0;
                        }
                        MainCanvas.setMusicVolume(MainCanvas.musicVolume);
                    }
                } else if (MainCanvas.consumeKey(524288)) {
                    this.setMode(2, true);
                }
        }

    }

    /**
     * Loads the script lazily. enter and closeMenu drop it, so the next call reloads it from
     * startScript.
     */
    public void runScript(String label) {
        if (this.script == null) {
            this.script = ResourceLoader.loadScript(startScript);
        }

        this.script.start(label);
    }

    /**
     * Mode 0 leaves both onInput and draw with nothing to do. Image 64 is the menu
     * background released here.
     */
    public void closeMenu() {
        this.script = null;
        this.cursorAnim = null;
        // The listener hears event 0 before mode drops to 0 and the shared state is reset.
        this.listener.onSceneEvent(this.sceneId, 0, 0, "");
        this.mode = 0;
        MainCanvas.resetState();
        ResourceLoader.releaseImage(69);
        ResourceLoader.releaseImage(64);
        ResourceLoader.releaseImage(34);
    }

    public void release() {
    }

    public void paintOverlay(Graphics graphics) {
    }

    /**
     * Modes 1 and 2 paint the background image 64 through ResourceLoader, and mode 3 draws the
     * same image directly onto the Graphics. Mode 2 then reaches none of the later branches.
     */
    public void draw(Graphics graphics) {
        if (this.mode == 1) {
            ResourceLoader.drawSimple(64, 0, 0, 0);
            // tick runs 1 to 99 and then 0. The prompt is hidden while tick is 0 to 2 and whenever
            // tick mod 10 is 0 or 1; for example, 10 and 11 are hidden and 12 to 19 are shown,
            // which makes it blink.
            this.tick = (byte)(++this.tick % 100);
            if (this.tick > 2 && this.tick % 10 > 1) {
                int bottomMargin = 13;
                String prompt = "按确定键进入游戏";
                // The four one-pixel offsets in colour 0, with the white copy drawn last on top,
                // give the text an outline.
                ResourceLoader.drawString(prompt, MainCanvas.screenWidth / 2 - 1, MainCanvas.screenHeight - bottomMargin, 33, 0, 2000);
                ResourceLoader.drawString(prompt, MainCanvas.screenWidth / 2, MainCanvas.screenHeight - bottomMargin - 1, 33, 0, 2000);
                ResourceLoader.drawString(prompt, MainCanvas.screenWidth / 2 + 1, MainCanvas.screenHeight - bottomMargin, 33, 0, 2000);
                ResourceLoader.drawString(prompt, MainCanvas.screenWidth / 2, MainCanvas.screenHeight - bottomMargin + 1, 33, 0, 2000);
                ResourceLoader.drawString(prompt, MainCanvas.screenWidth / 2, MainCanvas.screenHeight - bottomMargin, 33, 16777215, 2000);
            }
        } else {
            int top;
            if (this.mode == 2) {
                ResourceLoader.drawSimple(64, 0, 0, 0);
                if (!this.cursorAnim.isPaused()) {
                    this.cursorAnim.update();
                }

                // pulse starts at 1 in the constructor and enter never resets it. It goes 14,
                // 27, then clamps to 37, so the logo and cursor first appear on the third painted
                // frame after construction and on every frame after that.
                this.pulse += 13;
                if (this.pulse > 37) {
                    this.pulse = 37;
                    ResourceLoader.draw(102, MainCanvas.screenWidth >> 1, MainCanvas.screenHeight - 50, 24, 2, 2001);
                    ResourceLoader.draw(102, MainCanvas.screenWidth >> 1, MainCanvas.screenHeight - 50, 20, 0, 2001);
                    this.cursorAnim.paint(MainCanvas.screenWidth >> 1, MainCanvas.screenHeight - 30, 2001);
                }
            }

            // Subtraction binds before the shift, so this centres a 176-pixel-wide area; a
            // 240-pixel screen gives 32.
            int left = MainCanvas.screenWidth - 176 >> 1;
            if (this.mode == 3) {
                MainCanvas.drawImage(graphics, ResourceLoader.getImage(64), 0, 0, 20);
                top = 56;

                // The box tops are 70, 131 and 192. The selected box is drawn 5 pixels wider and
                // starts 2 pixels further left than the others.
                for(int index = 0; index < 3; ++index) {
                    int boxX = left + 11;
                    int boxY = top + 14 + index * 61;
                    if (this.slot == index) {
                        NoteScreen.drawButton(0, boxX - 2, boxY, 159, 59);
                    } else {
                        NoteScreen.drawButton(1, boxX, boxY, 154, 59);
                    }

                    if (GameScene.choiceTexts[index].equals("")) {
                        ResourceLoader.drawString("- 空 -", boxX + 77, boxY + 20, 17, 16777215, 2000);
                    } else {
                        // The x of boxX + 77 centres the text on the 154-wide box.
                        RandomUtil.drawWrapped(GameScene.choiceTexts[index], boxX + 77, boxY + 8, 150, 17, 16777215);
                    }
                }

                // Drawn after the slots so an open dialog appears over them.
                NoteScreen.drawDialog(graphics);
            } else if (this.mode == 4) {
                RandomUtil.drawWrapped(this.helpText, 5, 5, MainCanvas.screenWidth - 10, MainCanvas.screenHeight - 20, 20, 16777215);
                this.drawShadowText("返回", MainCanvas.screenWidth - 8, MainCanvas.screenHeight - 5, 40, 16777215, 2000, 0);
            } else if (this.mode == 6) {
                RandomUtil.drawWrapped("是否连接网址/n退出游戏", MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, MainCanvas.screenWidth, MainCanvas.screenHeight, 17, 16777215);
                this.drawShadowText("确定", 5, MainCanvas.screenHeight - 5, 36, 16777215, 2000, 0);
                this.drawShadowText("返回", MainCanvas.screenWidth - 5, MainCanvas.screenHeight - 5, 40, 16777215, 2000, 0);
            } else if (this.mode == 8) {
                NoteScreen.drawVolumeBar(MainCanvas.screenWidth >> 1, (MainCanvas.screenHeight >> 1) - 10);
                this.drawShadowText("返回", MainCanvas.screenWidth - 5, MainCanvas.screenHeight - 5, 40, 16777215, 2000, 0);
            } else if (this.mode == 5) {
                this.drawShadowText("确定退出", MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, 33, 16777215, 2000, 0);
                this.drawShadowText("否", 5, MainCanvas.screenHeight - 5, 36, 16777215, 2000, 0);
                this.drawShadowText("是", MainCanvas.screenWidth - 5, MainCanvas.screenHeight - 5, 40, 16777215, 2000, 0);
            } else if (this.mode == 7) {
                ResourceLoader.fillBox((byte) 1, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, true, 0, 0, 2000);
                ResourceLoader.drawSimple(4, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2 + 40, 33);
                RandomUtil.drawWrapped("更多精彩游戏/n尽在游戏频道/nwap.games.example", MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2 - MainCanvas.fontHeight * 2, MainCanvas.screenWidth, 17, 16777215);
                this.drawShadowText("确认", 5, MainCanvas.screenHeight - 5, 36, 16777215, 2000, 0);
                this.drawShadowText("退出", MainCanvas.screenWidth - 5, MainCanvas.screenHeight - 5, 40, 16777215, 2000, 0);
            }
        }

    }

    /**
     * Each command reads its own arguments from the reader in order, and unknown commands are
     * ignored. getSelect and getState hand values back to the script through returnInt.
     */
    public void runScript(ScriptReader reader, String command) {
        if (command.equals("setMore")) {
            // When the flag is true the scene switches to mode 6 to ask before opening the URL.
            // Otherwise the URL opens at once.
            boolean askFirst = reader.readBoolean();
            this.moreUrl = reader.readString();
            if (askFirst) {
                this.setMode(6, false);
            } else {
                BeginMidlet.openUrl(this.moreUrl, true);
            }
        } else if (command.equals("getSelect")) {
            reader.returnInt(this.selected);
        } else if (command.equals("clearMenu")) {
            this.closeMenu();
        } else if (command.equals("setState")) {
            this.setMode(reader.readInt(), false);
        } else if (command.equals("getState")) {
            reader.returnInt(this.mode);
        } else if (command.equals("setMenuNum")) {
            this.itemCount = (short)reader.readInt();
        } else if (command.equals("setText")) {
            // The mode changes before the string is read, and the text shows on the next draw.
            this.setMode(4, false);
            this.helpText = reader.readString();
        } else if (command.equals("toHelp")) {
            this.setMode(4, false);
            this.helpText = NoteScreen.controlHelp;
        } else if (command.equals("setExitUrl")) {
            this.exitUrl = reader.readString();
        } else if (command.equals("initState")) {
            // Assigns the mode directly without going through setMode.
            this.mode = (byte)reader.readInt();
        } else if (command.equals("setHelpText")) {
            NoteScreen.controlHelp = reader.readString();
        }

    }

    private void setMode(int newMode, boolean back) {
        this.mode = (byte)newMode;
    }

    /**
     * The shadow copy is drawn first, one pixel to the right, so the main text covers it. Every
     * call site here passes shadow colour 0.
     */
    private void drawShadowText(String text, int x, int y, int anchor, int color, int layer, int shadowColor) {
        ResourceLoader.drawString(text, x + 1, y, anchor, shadowColor, layer);
        ResourceLoader.drawString(text, x, y, anchor, color, layer);
    }
}
