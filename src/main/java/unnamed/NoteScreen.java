/*
 * Runs a full-screen in-game menu with pages for equipment, an item grid, mission text, a system
 * menu with save slots, volume and help, script-driven notes, a return menu, and buy and sell
 * shops. screenState selects the page: handleInput sends keys to that page's handler and draw
 * sends drawing to its drawer. The open and enter methods lay out the boxes and cell positions
 * that both sides read, and the drawers write selectedItem for the handlers to act on. Leaving
 * goes through setNextState, which parks screenState at 100 so that the end of the next draw sets
 * closing and passes nextState to the listener. Much of the state, including the dialog, the cue,
 * the menu list and the note script sessions, is static and shared by all instances; scripts drive
 * the notes through runScript and can start a text message send whose result update hands back to
 * the waiting script. saveGame and loadGame keep a few Item and GameScene fields in the record
 * store "note12".
 */
package unnamed;

import basic.BeginMidlet;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Full-screen menu entity whose page is chosen by screenState. Input runs through onInput and
 * handleInput, drawing through draw. Much of its state is static and shared between instances. It
 * is also the Runnable that sends a text message on its own thread.
 */
public class NoteScreen extends BaseScene implements Runnable, ScriptHandler {

    /**
     * Set by every constructor call; because it is static, the last screen built replaces it for
     * all instances.
     */
    private static MainCanvas canvas;
    /**
     * Copied from GameScene.player by enter(). The equip page reads its level and stats, so enter
     * must run before that page draws or acts.
     */
    private Monster player;
    /**
     * Once true, onInput, update and draw return at once. draw sets it when it issues the scene
     * switch, and enter() and clearState() clear it.
     */
    public static boolean closing = false;
    /**
     * Target that draw passes to listener.onSceneEvent after setNextState has moved screenState to
     * 100.
     */
    public static byte nextState;
    /**
     * Checked on the save list before the save dialog opens; when false, a cue is shown instead of
     * the dialog.
     */
    public static boolean canSave = true;
    // Set by the map command "useProp".
    public static boolean canUseProp;
    public static boolean dirty = false;
    /**
     * Set together with a progress cue. The next handleInput pass runs
     * GameScene.saveRecord(cursorRow) and swaps in a done cue, so the progress cue gets at least
     * one frame on screen before the save runs.
     */
    private boolean savePending;
    /**
     * Text drawn in the centered cue box while cueShown is true.
     */
    private static String cueText;
    /**
     * While true, handleInput skips the page handlers and only waits for key 393280 to clear it.
     */
    public static boolean cueShown;
    /**
     * Top-left corner of the menu panel inside the entity, set by setSize. The open methods add it
     * to their box offsets, so setSize must run before them.
     */
    public static short originX;
    public static short originY;
    /**
     * Panel size from setSize. It is static like originX and originY, so all instances share one
     * layout.
     */
    private static short screenWidth;
    private static short screenHeight;
    /**
     * 1 equipped view (enterEquip), 2 item grid (openItemGrid), 3 mission, 4 system menu with the
     * save/load list, 6 notes, 8 return menu, 12 buy, 13 sell, 100 closing.
     */
    public static byte screenState = 101;
    /**
     * Zero-based tab index. runMenuItem receives it plus one, and drawTopBar draws the tab strip
     * around it.
     */
    private byte menuIndex;
    public static byte lastSelect = 0;
    /**
     * Number of tabs that the left and right keys cycle through; with 4, stepping left from index
     * 0 wraps to 3.
     */
    private byte menuCount = 4;
    /**
     * When true, the note list draws no highlighted row. enter and resetSelection set it, openMenu
     * clears it, and openNoteList copies allowBack into it.
     */
    private boolean refreshPending;
    /**
     * False hides the tab strip in drawTopBar and blocks tab switching in handleInput. The shop
     * screens set it false, openMission, openNoteList and openSystemMenu take it from their
     * argument, and clearState restores true.
     */
    public static boolean allowBack = true;
    private boolean[] tabEnabled;
    /**
     * Cell positions for the current page, indexed [group][cell], with a different meaning per
     * page. Equip uses [0] for two slots and [1] for four inventory cells; the item grid uses [0]
     * for nine cells; the system menu uses [0] for three save rows in panel coordinates; the shops
     * use [0] for the type row and [1] for grid cells relative to box 0.
     */
    private short[][] itemX;
    private short[][] itemY;
    /**
     * Type of each entry in the shop type row. Its length bounds cursorRow when the cursor moves
     * along that row.
     */
    private byte[] slotTypes;
    /**
     * Columns per grid row. The grid arithmetic divides by it and takes remainders, so with 3
     * columns cell 7 is row 2, column 1.
     */
    private byte gridCols = 3;
    /**
     * Grid rows visible per page. openNoteList sets 5 and the shop screens set 2, and openItemGrid
     * sizes its cell arrays from whatever value it finds here.
     */
    private byte rowVisible = 3;
    /**
     * Boxes of the current page, as parallel arrays indexed by box. Each open method fills them,
     * and most then add originX and originY so the drawers can use them as screen coordinates.
     */
    private static short[] infoBoxX;
    private static short[] infoBoxY;
    private static short[] infoBoxWidth;
    private static short[] infoBoxHeight;
    /**
     * Offsets of the four stat rows on the equip page, relative to box 0.
     */
    private short[] statX;
    private short[] statY;
    /**
     * Seven entries. Entries 0 to 3 hold the change in damage, bullet, damage reduction and max-HP
     * bonus that the highlighted item would bring, and entry 6 marks that the change has been
     * computed. Moving the selection allocates a fresh array, which makes applyStats compute
     * again.
     */
    public short[] statDelta;
    /**
     * Meaning depends on the page: inventory row (0 to 2) on the item grid, equip slot (0 or 1),
     * save slot (0 to 2), or type position on the shops.
     */
    private short cursorRow;
    /**
     * Cell index within the current row or list, counted from its start rather than from the
     * visible page. The equip strip is the exception: there pageIndex is added to it.
     */
    private short selectedIndex;
    /**
     * Sub-mode of the current page. For example, on the item grid 0 picks a row and 1 moves
     * through the cells; on the shops 3 is the type row and 1 the grid.
     */
    private byte subState;
    /**
     * On grids, the first visible row; on the equip strip, the first visible inventory index.
     */
    private byte pageIndex = 0;
    private byte spare = 0;
    /**
     * First note list row that is drawn. handleNoteList moves it so that the cursor stays inside
     * the rowVisible window.
     */
    private byte scrollOffset;
    /**
     * Text for the system menu's help page, drawn through RandomUtil.drawWrapped.
     */
    public static String controlHelp = "\u6309\u952e\u63a7\u5236/n\u79fb\u52a8\uff1a/n\u65b9\u5411\u952e\u4e0a\u3001\u4e0b\u3001\u5de6\u3001\u53f3\u6216\u6570\u5b572\u30014\u30016\u30018/n\u9009\u5b9a\u6216\u653b\u51fb\uff1a/n\u786e\u5b9a\u952e\u6216\u6570\u5b575/n\u6e38\u620f\u83dc\u5355\uff1a/n\u5de6\u8f6f\u952e/n\u7cfb\u7edf\u83dc\u5355\uff1a/n\u53f3\u8f6f\u952e";
    /**
     * Chooses what a confirmed dialog does. Save dialogs are opened with 1 and load dialogs with 0
     * on the system menu, the equip dialog with 0, the buy dialog with 1 and the sell dialog with
     * 0, the item grid dialog with 2, and the quick-key choice from showConfirm with 100.
     */
    public static short dialogKind;
    /**
     * Shared cursor: the selected dialog option while a dialog is open, and the selected note
     * action or item on the note page.
     */
    public static byte dialogSel;
    public static boolean dialogOpen;
    /**
     * Item under the cursor, written by the drawers every frame. The input handlers act on
     * whatever the last frame left here, and it is null on empty cells.
     */
    private Item selectedItem;
    /**
     * Set by runMenuItem. On the note list and the mission page, a back press while it is set only
     * resets the selection; the note list also clears it, so the next press leaves.
     */
    public boolean returnPending;
    /**
     * Tag and argument passed on to GameScene.setQuickKey when the quick-key dialog is confirmed.
     */
    private static byte confirmTag;
    private static byte confirmArg;
    /**
     * True while the quick-key dialog is up, so that drawDialog draws shortLabelTexts instead of
     * menuLabels.
     */
    private static boolean useShortLabels;
    /**
     * One label per quick key; showConfirm opens one option per entry.
     */
    public static String[] shortLabelTexts = {"1", "3", "7", "9"};
    /**
     * Indices into menuLabels for the open dialog. moveDialogCursor wraps over its length.
     */
    private static int[] dialogOptions;
    /**
     * Dialog labels; a dialog opened with options {5, 1} shows entries 5 and 1, in that order.
     */
    static String[] menuLabels = {"\u88c5\u5907", "\u53d6\u6d88", "\u4f7f\u7528", "\u8bf4\u660e", "\u9500\u6bc1",
            "\u5b58\u6863", "\u8bfb\u6863", "\u65b0\u6e38\u620f", "\u8d2d\u4e70", "\u51fa\u552e", "\u5408\u6210",
            "\u5347\u7ea7", "\u9576\u5d4c", "\u5feb\u6377\u952e", "\u786e\u5b9a"};
    // Dialog box: center x, top y, width, height
    private static short[] dialogBox = new short[4];
    /**
     * Script session for "/gamess/sms.s", loaded on the first sendMessage. sendSms replaces it
     * with the calling stream so that update can hand the send result back to that stream.
     */
    public static ScriptReader smsSession;
    public static boolean drawn;
    /**
     * Buy-screen items for each type position. Each row is padded with nulls to a whole number of
     * grid rows.
     */
    private Item[][] shopItems;
    /**
     * Number of frames a direction key has been held on a grid. moveGridSelection resets it to 0
     * when none of its keys is down.
     */
    public int holdTicks;
    /**
     * Two points 25 px above the panel bottom, one at its left edge and one 140 px to the right,
     * set by setSize.
     */
    public static short[][] touchPoints;
    /**
     * Note id for each row of the note list, in the same order as menuEntries. Filled by the
     * "setNoteOption" command.
     */
    public static byte[] noteIds;
    /**
     * -1 while the note list is shown. Otherwise it is the id of the note whose detail is shown,
     * set by "setNoteInfo"; notes 4 and 10 are drawn differently.
     */
    public static byte noteState = -1;
    public static boolean drawNotes = true;
    /**
     * Set by enterNote so that the next openNoteList keeps dialogSel, noteState and returnState
     * instead of starting the list over. openNoteList clears it.
     */
    static boolean keepState;
    /**
     * Where the back key goes from a note detail: 6 returns to the list, -1 resumes pendingStream
     * and leaves the screen, and any other value becomes screenState.
     */
    public static byte returnState = 0;
    /**
     * Script stream paused by "initNote" or "toNote". handleBackKey resumes it and drops it when
     * the screen is left.
     */
    public static ScriptReader pendingStream;
    /**
     * When false, the grid handler ignores the direction and back keys.
     */
    public static boolean inputEnabled = true;
    boolean blackWhiteMode;
    public static boolean reviveFlag;
    public static boolean spareFlag = true;

    /**
     * Animation of the note item under dialogSel, taken from noteItems while note 4 is drawn.
     */
    static Animation scrollBar;
    /**
     * Set true by run() on the send thread and cleared by update once the result has been handed
     * back. While it is set and no result exists yet, handleInput ignores every key.
     */
    public static boolean sending;
    /**
     * Set by the "returnSend" command. The next update on the note page clears it and sends
     * "main".
     */
    public boolean returnSend;
    public static Thread sendThread;
    public byte stateCount;
    /**
     * Two palettes of four colors for drawButton, used in order as outer fill, inner fill with its
     * second color, and inset fill. Selected rows and cells use palette 0 and the others palette
     * 1.
     */
    static int[][] buttonColors = {{3481606, 6963469, 14982208, 12744989}, {2036484, 4138504, 8870950, 7555089}};
    /**
     * Image id whose frames 0 to 3 drawBorderedFrame places at the four corners.
     */
    static short cornerImage = 78;
    /**
     * One color per pixel of border width, drawn from the outer edge inward; its length of three
     * sets the border width.
     */
    static int[] borderColors = {6444415, 11970773, 2761782};
    /**
     * Static list shared by the return menu, the system menu and the note list. setMenuItems and
     * "setNoteOption" replace its contents.
     */
    static Vector menuEntries = new Vector();
    /**
     * Items built by "setNoteInfo" for note 4, one per action, shown side by side.
     */
    static Item[] noteItems;
    /**
     * Action labels of the current note, split on '|'. For note 4 each label is a "type,id" pair.
     * Null when the script gave no actions.
     */
    public String[] noteActions;
    /**
     * One description per action, split on '|' and indexed by dialogSel.
     */
    public String[] noteDescriptions;
    /**
     * Digits taken from the money value given by "setNoteInfo", read back by getMoney.
     */
    public byte[] moneyDigits;
    public static byte selectedNote = 0;
    /**
     * Shared cursor for the return menu, the system menu list, the note list and the mission page.
     */
    private static byte menuCursor;
    /**
     * Result of the send thread: -1 while pending, 0 on failure, 1 when sent.
     */
    public byte sendResult = -1;
    private String sms;
    private String smsText;

    /**
     * Keeps canvas in a static field, so every NoteScreen shares the last canvas passed in.
     */
    public NoteScreen(int w, int h, MainCanvas canvas) {
        super(w, h);
        NoteScreen.canvas = canvas;
    }

    /**
     * Centers a panel of width by height inside the entity. For example, a 240 by 320 entity with
     * a 176 by 208 panel gives an origin of (32, 56). The fields written here are static, so the
     * layout applies to every instance.
     */
    public void setSize(int width, int height) {
        this.screenWidth = (short) width;
        this.screenHeight = (short) height;
        this.originX = (short) ((entityWidth - width) / 2);
        this.originY = (short) ((this.entityHeight - height) / 2);
        this.touchPoints = (new short[][] {
            {
                this.originX, (short) (this.originY + this.screenHeight - 25)
            }, {
                (short) (this.originX + 140), (short) (this.originY + this.screenHeight - 25)
            }
        });
    }

    /**
     * Starts on tab 0 with the map scene paused. refreshPending makes the first list shown start
     * without a highlighted row.
     */
    public void enter() {
        this.player = GameScene.player;
        this.menuIndex = 0;
        MainCanvas.mapScene.active = false;
        this.refreshPending = true;
        setEntityState(1);
        this.closing = false;
    }

    public void release() {}

    /** Drops what the last game left before a save is loaded: the held script streams and revival. */
    public static void reset() {
        smsSession = null;
        pendingStream = null;
        reviveFlag = false;
        // note12 sets extraSlots back to the stored extra slots, to which readState adds the row.
        loadGame();
    }

    /**
     * Input reaches the page handlers only while the screen is not closing, is in entity state 1,
     * and GameScene.inputReady is set.
     */
    public void onInput() {
        if (this.closing) {
            return;
        } else if ((!this.closing)
                && (this.entityState == 1)) {
            if (GameScene.inputReady) {
                this.handleInput();
            }
        }
    }

    /**
     * The order of checks matters: a pending send swallows every key, then a pending save runs,
     * then a cue or timed text blocks the pages until it is dismissed.
     */
    public void handleInput() {
        if ((this.sending)
                && (this.sendResult == -1)) {
            return;
        } else if (this.savePending) {
            GameScene.saveRecord(cursorRow);
            this.savePending = false;
            showCue("\u5b58\u6863\u6210\u529f");
            return;
        } else if ((!this.cueShown)
                && (!MainCanvas.textActive)) {
            switch (this.entityState) {
                case 1: {
                    // Tabs switch only at the top level of a page (subState 0), with tabs shown
                    // and no dialog or hint up. The new page's handler below then runs on the same
                    // pass.
                    if (this.subState == 0) {
                        if (this.allowBack) {
                            if (!this.dialogOpen) {
                                if (!MainCanvas.hintActive) {
                                    if (MainCanvas.consumeKey(32800)) {
                                        // Stepping left wraps: from index 0 with 4 tabs, menuIndex
                                        // becomes 3 and runMenuItem(4) opens the system menu.
                                        --this.menuIndex;
                                        if (this.menuIndex < 0) {
                                            this.menuIndex = (byte) (this.menuCount - 1);
                                        }
                                        this.runMenuItem(this.menuIndex + 1);
                                    } else if (MainCanvas.consumeKey(65664)) {
                                        ++this.menuIndex;
                                        if (this.menuIndex >= this.menuCount) {
                                            this.menuIndex = 0;
                                        }
                                        this.runMenuItem(this.menuIndex + 1);
                                    } else if (MainCanvas.consumeKey(524288)) {
                                        this.setNextState(0);
                                    }
                                }
                            }
                        }
                    }
                    // The shops (12 and 13) share the item grid handler. Case 6 has no break, but
                    // it is the last case, so nothing follows it.
                    switch (this.screenState) {
                        case 8: {
                            this.handleExitMenu();
                            break;
                        }
                        case 12:
                        case 13:
                        case 2: {
                            this.handleItemPick();
                            break;
                        }
                        case 1: {
                            this.handleEquip();
                            break;
                        }
                        case 3: {
                            this.handleMission();
                            break;
                        }
                        case 4: {
                            this.handleSystemMenu();
                            break;
                        }
                        case 6: {
                            this.handleNoteList();
                        }
                    }
                    return;
                }
                default: {
                    return;
                }
            }
        } else if (MainCanvas.textActive) {
            MainCanvas.updateTimedText();
        } else if (MainCanvas.consumeKey(393280)) {
            this.cueShown = false;
        }
    }

    /**
     * On hint confirm, hintType 1 goes to state 1 and any other type calls BeginMidlet.exit().
     * menuCursor is passed as the hint's second argument, so cursor 1 returns to the main menu and
     * cursor 2 exits.
     */
    private void handleExitMenu() {
        if (MainCanvas.hintActive) {
            if ((!MainCanvas.consumeKey(262144))
                    && (!MainCanvas.consumeKey(131136))) {
                if (MainCanvas.consumeKey(524288)) {
                    MainCanvas.hideHint(false);
                }
            } else {
                if (MainCanvas.hintType == 1) {
                    this.setNextState(1);
                } else {
                    BeginMidlet.exit();
                }
                MainCanvas.hideHint(false);
            }
        } else {
            // Cursor 0 resumes the game at once; cursors 1 and 2 ask first through a hint.
            this.moveMenuCursor();
            if ((!MainCanvas.consumeKey(262144))
                    && (!MainCanvas.consumeKey(131136))) {
                if (MainCanvas.consumeKey(524288)) {
                    this.resetSelection();
                }
            } else if (menuCursor == 0) {
                this.setNextState(0);
            } else if (menuCursor == 1) {
                MainCanvas.showHint("\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", menuCursor);
            } else if (menuCursor == 2) {
                MainCanvas.showHint("\u662f\u5426\u9000\u51fa\u6e38\u620f\uff1f", menuCursor);
            }
        }
    }

    /**
     * Only the step-back key moves menuCursor, clamped at 0. The other direction key is consumed
     * without effect, so it cannot reach the leave check below.
     */
    private void handleMission() {
        if (MainCanvas.consumeKey(8200)) {
            --menuCursor;
            if (menuCursor < 0) {
                menuCursor = 0;
                this.resetSelection();
            }
        } else if (!MainCanvas.consumeKey(16896)) {
            // Leaves with state 0, unless returnPending is set; in that case only the selection is
            // reset.
            if (MainCanvas.consumeKey(524290)) {
                if (!this.returnPending) {
                    this.setNextState(0);
                } else {
                    this.resetSelection();
                }
            }
        }
    }

    /**
     * Handles three layers in order of priority: an open dialog, then a hint, then the list and
     * its sub-pages (1 save slots, 2 load slots, 3 volume, 4 help).
     */
    private void handleSystemMenu() {
        if (this.dialogOpen) {
            moveDialogCursor();
            if ((!MainCanvas.consumeKey(131136))
                    && (!MainCanvas.consumeKey(262144))) {
                if (MainCanvas.consumeKey(524288)) {
                    showDialog(null, 0);
                }
            } else {
                // Option 0 confirms. Kind 0 loads the slot and tells the listener state 0 only
                // when loadRecord succeeds. Kind 1 saves straight into an empty slot, but asks
                // through a hint of type 0 before overwriting a used one.
                if (dialogSel == 0) {
                    if (dialogKind == 0) {
                        RandomUtil.reset();
                        if (MainCanvas.mapScene.loadRecord(cursorRow)) {
                            listener.onSceneEvent(sceneId, 0, 0, "");
                        }
                    } else if (dialogKind == 1) {
                        if (GameScene.choiceTexts[cursorRow].equals("")) {
                            showCue("\u5b58\u6863\u4e2d...");
                            this.savePending = true;
                        } else {
                            MainCanvas.showHint("\u662f\u5426\u8986\u76d6\u5b58\u6863", 0);
                        }
                    }
                }
                // Closes the dialog for every option, including when a save has just been started.
                showDialog(null, 0);
            }
        } else if (MainCanvas.hintActive) {
            if ((!MainCanvas.consumeKey(262144))
                    && (!MainCanvas.consumeKey(131136))) {
                if (MainCanvas.consumeKey(524288)) {
                    MainCanvas.hideHint(false);
                }
            } else {
                // Type 0 is the overwrite hint from the save dialog; the other hint here is the
                // return question raised by list entry 5 with type 1.
                if (MainCanvas.hintType == 0) {
                    showCue("\u5b58\u6863\u4e2d...");
                    this.savePending = true;
                } else {
                    this.setNextState(1);
                }
                MainCanvas.hideHint(false);
            }
        } else {
            if (this.subState == 0) {
                this.moveMenuCursor();
            }

            // Save and load rows are clamped to 0 to 2, one row per save slot.
            if (MainCanvas.consumeKey(8200)) {
                if ((this.subState == 1) || (this.subState == 2)) {
                    --this.cursorRow;
                    if (this.cursorRow < 0) {
                        this.cursorRow = 0;
                    }
                }
            } else if (MainCanvas.consumeKey(16896)) {
                if ((this.subState == 1) || (this.subState == 2)) {
                    ++this.cursorRow;
                    if (this.cursorRow > 2) {
                        this.cursorRow = 2;
                    }
                }
            } else if (MainCanvas.consumeKey(65664)) {
                // Volume moves in steps of 10 within 0 to 100; from 95, a step up gives 105, which
                // is clamped to 100.
                if (this.subState == 3) {
                    if (MainCanvas.musicVolume < 100) {
                        MainCanvas.musicVolume += 10;
                        if (MainCanvas.musicVolume >= 100) {
                            MainCanvas.musicVolume = 100;
                        }
                        MainCanvas.setMusicVolume(MainCanvas.musicVolume);
                    }
                }
            } else if (MainCanvas.consumeKey(32800)) {
                if (this.subState == 3) {
                    if (MainCanvas.musicVolume > 0) {
                        MainCanvas.musicVolume -= 10;
                        if (MainCanvas.musicVolume < 0) {
                            MainCanvas.musicVolume = 0;
                        }
                        MainCanvas.setMusicVolume(MainCanvas.musicVolume);
                    }
                }
            } else if ((!MainCanvas.consumeKey(262144))
                    && (!MainCanvas.consumeKey(131136))) {
                // 返回
                if (MainCanvas.consumeKey(524288)) {
                    // At the top level with tabs shown, handleInput has already consumed this key,
                    // so here it only leaves when tabs are hidden. In a sub-page it returns to the
                    // list.
                    if (this.subState == 0) {
                        if (!this.allowBack) {
                            this.setNextState(0);
                        }
                    } else {
                        this.subState = 0;
                    }
                }
            } else if (this.subState == 0) {
                // Entry 5 is the last of five and asks through a hint. Entries 1..4 map directly
                // to subStates 1..4 (save, load, volume, help), as drawSystemMenu draws them.
                if (menuCursor + 1 == 5) {
                    MainCanvas.showHint("\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", 1);
                } else {
                    this.subState = (byte) (menuCursor + 1);
                    this.cursorRow = 0;
                }
            } else if (this.subState == 1) {
                // Saving is refused while canSave is false.
                if (NoteScreen.canSave) {
                    showDialog(new int[] {
                                   5, 1
                               }, 1);
                } else {
                    showCue("\u5267\u60c5\u4e2d\u4e0d\u53ef\u5b58\u6863");
                }
            } else if (this.subState == 2) {
                // Loading needs a non-empty slot text; for an empty slot only a cue is shown.
                if (GameScene.choiceTexts[cursorRow].equals("")) {
                    showCue("\u6ca1\u6709\u5b58\u6863");
                } else {
                    showDialog(new int[] {
                                   6, 1
                               }, 0);
                }
            }
        }
    }

    /**
     * With a dialog open, option 0 acts according to the dialog kind and the dialog then closes.
     * With no dialog open, keys move through the grid.
     */
    private void handleItemPick() {
        if (this.dialogOpen) {
            moveDialogCursor();
            if ((!MainCanvas.consumeKey(131136))
                    && (!MainCanvas.consumeKey(262144))) {
                if (MainCanvas.consumeKey(524288)) {
                    showDialog(null, 0);
                }
            } else {
                if (this.dialogKind == 100) {
                    // dialogSel is the quick-key index chosen in the short-label dialog.
                    GameScene.setQuickKey(this.dialogSel, confirmTag, confirmArg);
                } else if (this.dialogSel == 0) {
                    if (this.dialogKind == 2) {
                        // Returns without closing the dialog, because showConfirm has just
                        // replaced it with the quick-key dialog.
                        this.showConfirm(1, selectedIndex);
                        return;
                    } else if (this.screenState == 12) {
                        // 购买: pays the price shown (cooldown) and adds a fresh copy.
                        if (Item.gold < this.selectedItem.cooldown) {
                            showCue("\u91d1\u94b1\u4e0d\u8db3");
                        } else if (Item.buyCopy(this.selectedItem)) {
                            Item.addGold(-this.selectedItem.cooldown);
                        } else {
                            showCue("\u7269\u54c1\u680f\u5df2\u6ee1");
                        }
                    } else if (this.screenState == 13) {
                        // 出售: takes one from the cell and pays the value shown (sellValue).
                        Item.consume(this.cursorRow, this.selectedIndex, 1);
                        Item.addGold(this.selectedItem.sellValue);
                        // Cleared so that a second confirm cannot sell again before the next frame
                        // picks up the cell's item.
                        this.selectedItem = null;
                    }
                } else if (this.dialogSel == 1) {
                    ;
                }

                showDialog(null, 0);
            }
        } else {
            this.moveGridSelection();
        }
    }

    /**
     * In subState 0 the keys pick one of two equip slots. Confirming the slot dialog switches to
     * subState 1, which browses inventory row cursorRow in a four-cell window and equips the
     * highlighted item on confirm.
     */
    private void handleEquip() {
        if (this.dialogOpen) {
            moveDialogCursor();
            if ((!MainCanvas.consumeKey(131136))
                    && (!MainCanvas.consumeKey(262144))) {
                if (MainCanvas.consumeKey(524288)) {
                    showDialog(null, 0);
                }
            } else {
                if ((this.dialogSel == 0)
                        && (this.dialogKind == 0)) {
                    this.subState = 1;
                    this.selectedIndex = 0;
                    this.statDelta = new short[7];
                }

                showDialog(null, 0);
            }
        } else if (MainCanvas.consumeKey(8200)) {
            if (this.subState == 0) {
                --this.cursorRow;
                if (this.cursorRow < 0) {
                    this.cursorRow = 0;
                }
            }
        } else if (MainCanvas.consumeKey(16896)) {
            if (this.subState == 0) {
                // There are only two equip slots, so cursorRow stays at 0 or 1.
                if (this.cursorRow < 1) {
                    ++this.cursorRow;
                }
            }
        } else if (MainCanvas.consumeKey(32800)) {
            if (this.subState == 1) {
                this.statDelta = new short[7];
                // Each move allocates a fresh statDelta so that applyStats computes the change for
                // the new cell.
                --this.selectedIndex;
                if (this.selectedIndex < 0) {
                    if (this.pageIndex > 0) {
                        --this.pageIndex;
                    }
                    this.selectedIndex = 0;
                }
            }
        } else if (MainCanvas.consumeKey(65664)) {
            if (this.subState == 1) {
                this.statDelta = new short[7];
                // At the right edge the window scrolls: from selectedIndex 3 with pageIndex 0 and
                // more than 3 extra slots, a step right makes pageIndex 1, so the highlighted
                // inventory index becomes 4.
                ++this.selectedIndex;
                if (this.selectedIndex > 3) {
                    if (this.pageIndex < Item.extraSlots - 3) {
                        ++this.pageIndex;
                    }
                    this.selectedIndex = 3;
                }
            }
        } else if (MainCanvas.consumeKey(393280)) {
            if (this.subState == 0) {
                showDialog(new int[] {
                               0, 1
                           }, 0);
            } else if (this.subState == 1) {
                if (this.selectedItem != null) {
                    // Equipping requires the player's level to reach the item's requiredLevel.
                    // Otherwise a cue is shown and nothing changes.
                    if (this.selectedItem.requiredLevel <= this.player.level) {
                        // The inventory index is the window position plus pageIndex.
                        Item.swapEquipped(this.player, this.cursorRow, this.selectedIndex + this.pageIndex);
                        this.selectedItem = null;
                        this.subState = 0;
                        this.statDelta = new short[7];
                    } else {
                        showCue("\u7b49\u7ea7\u4e0d\u8db3,\u65e0\u6cd5\u88c5\u5907");
                    }
                }
            }
        } else if (MainCanvas.consumeKey(524288)) {
            if (this.subState == 1) {
                this.subState = 0;
            }
        }
    }

    /**
     * Item numbers are one-based: 1 equip, 2 item grid, 3 mission, 4 system menu, 6 notes
     * (also sends "init"), 8 return menu. Any call leaves returnPending set.
     */
    private void runMenuItem(int item) {
        switch (item) {
            case 2: {
                this.openItemGrid();
                break;
            }
            case 1: {
                this.enterEquip();
                break;
            }
            case 3: {
                this.openMission(true);
                break;
            }
            case 4: {
                this.openSystemMenu(true);
                break;
            }
            case 6: {
                this.openNoteList(true);
                sendMessage("init");
                break;
            }
            case 8: {
                this.showReturnMenu();
            }
        }
        this.returnPending = true;
    }

    /**
     * Fills the shared list with three choices, which handleExitMenu maps to cursors 0, 1 and 2.
     */
    private void showReturnMenu() {
        this.screenState = 8;
        this.setMenuItems(new String[] {
                              "\u8fd4\u56de\u6e38\u620f", "\u8fd4\u56de\u4e3b\u83dc\u5355", "\u9000\u51fa\u6e38\u620f"
                          });
    }

    /**
     * In list mode (noteState -1) the keys move menuCursor and open notes. Inside a note, the
     * direction keys change the action in dialogSel (note 4 uses left and right, the other notes
     * up and down), and the confirm keys show the description or send.
     */
    private void handleNoteList() {
        if (MainCanvas.consumeKey(8200)) {
            if (this.noteState == -1) {
                --menuCursor;
                // Scrolls back so that the cursor stays on the third visible row while there are
                // rows above the window.
                if ((this.scrollOffset > 0) && (menuCursor - this.scrollOffset < 2)) {
                    --this.scrollOffset;
                }
                if (menuCursor < 0) {
                    menuCursor = 0;
                    this.resetSelection();
                }
            } else if ((this.subState == 0)
                       && (this.noteState != 4)) {
                --this.dialogSel;
                if (this.dialogSel < 0) {
                    this.dialogSel = (byte) (this.noteActions.length - 1);
                }
            }
        } else if (MainCanvas.consumeKey(16896)) {
            if (this.noteState == -1) {
                ++menuCursor;
                // Scrolls once the cursor passes row 2 and more rows remain below. For example,
                // with 8 entries and 5 visible, moving from 2 to 3 makes scrollOffset 1. Past the
                // last entry the cursor wraps to 0 and scrollOffset is reset.
                if ((menuCursor > 2)
                        && (this.scrollOffset + this.rowVisible < this.menuEntries.size())) {
                    ++this.scrollOffset;
                }
                if (menuCursor > this.menuEntries.size() - 1) {
                    menuCursor = 0;
                    this.scrollOffset = 0;
                }
            } else if ((this.subState == 0)
                       && (this.noteState != 4)) {
                ++this.dialogSel;
                if (this.dialogSel > this.noteActions.length - 1) {
                    this.dialogSel = 0;
                }
            }
        } else if (MainCanvas.consumeKey(32800)) {
            if (this.subState == 0) {
                if (this.noteState == 4) {
                    --this.dialogSel;
                    if (this.dialogSel < 0) {
                        this.dialogSel = (byte) (this.noteActions.length - 1);
                    }
                }
            }
        } else if (MainCanvas.consumeKey(65664)) {
            if (this.subState == 0) {
                if (this.noteState == 4) {
                    ++this.dialogSel;
                    if (this.dialogSel > this.noteActions.length - 1) {
                        this.dialogSel = 0;
                    }
                }
            }
        } else if (MainCanvas.consumeKey(131136)) {
            // 确定
            if (this.noteState == -1) {
                // Opens the note of this row, with returnState set to the list (screenState 6), so
                // back comes here.
                this.selectedNote = this.noteIds[menuCursor];
                enterNote(this.selectedNote, this.screenState);
            } else if (this.subState == 0) {
                this.subState = 1;
            }
        } else if (MainCanvas.consumeKey(524288)) {
            // 返回
            this.handleBackKey();
        } else if (MainCanvas.consumeKey(262144)) {
            // The first press shows the description; a second press asks the script to run its
            // "send" entry.
            if (this.noteState != -1) {
                if (this.subState == 0) {
                    this.subState = 1;
                } else {
                    sendMessage("send");
                }
            }
        }
    }

    /**
     * Drops the item on the tile the player faces. If that tile is not walkable, it tries
     * directions 0..2 other than the facing one, each with a random offset from random(-5, 5),
     * and stops at the first walkable spot. When none is found, the last position tried is used.
     */
    public static void placeItem(Item item) {
        int x = GameScene.hitTable[GameScene.player.direction][0];
        int y = GameScene.hitTable[GameScene.player.direction][1];

        if (!GameScene.isWalkable(x, y)) {
            // When the facing direction is outside 0 to 2, none of the three directions is
            // skipped, so all three are tried.
            for (int i = 0; i < 3; ++i) {
                if (i != GameScene.player.direction) {
                    x = GameScene.hitTable[i][0] + RandomUtil.random(-5, 5);
                    y = GameScene.hitTable[i][1] + RandomUtil.random(-5, 5);

                    if (GameScene.isWalkable(x, y)) {
                        break;
                    }
                }
            }
        }

        // Sets both the position and the target to the chosen spot before handing the item to the
        // scene.
        item.setPosition(x, y);
        item.targetX = (short) x;
        item.targetY = (short) y;
        GameScene.addItem(item);
        GameScene.onEffect(item, false);

        // Removes the item's first match from the quick keys after adding it, so it is not kept
        // in both places.
        for (int i = 0; i < GameScene.quickKeyItems.length; ++i) {
            if (GameScene.quickKeyItems[i] == item) {
                GameScene.clearQuickKey(i);
                break;
            }
        }
    }

    /**
     * In the list, the first back press after a tab switch only resets the selection; otherwise
     * the paused script is resumed and the screen leaves with state 6. Inside a note, a shown
     * description goes back to the actions first, and then returnState decides where to go.
     */
    private void handleBackKey() {
        if (this.noteState == -1) {
            if (this.returnPending) {
                this.resetSelection();
                this.returnPending = false;
            } else {
                if (pendingStream != null) {
                    pendingStream.setRunning(true);
                    pendingStream = null;
                }
                this.setNextState(6);
            }
        } else {
            System.out.println("-----------   " + returnState);

            if (this.subState == 1) {
                this.subState = 0;
            } else if (this.returnState == 6) {
                this.noteState = -1;
            } else if (this.returnState == -1) {
                if (pendingStream != null) {
                    pendingStream.setRunning(true);
                    pendingStream = null;
                }
                this.setNextState(6);
            } else {
                this.screenState = this.returnState;
            }
        }
    }

    /**
     * With tabs shown, focus returns to the tab level: subState and cursorRow go to 0, and the
     * note list drops its highlight. Without tabs, only refreshPending is cleared.
     */
    public void resetSelection() {
        if (this.allowBack) {
            this.refreshPending = true;
            this.subState = 0;
            this.cursorRow = 0;
        } else {
            this.refreshPending = false;
        }
    }

    /**
     * Opens page index (one-based, as in runMenuItem) and sets the tab strip to match. It clears
     * refreshPending before opening; openNoteList sets it again from its argument.
     */
    public void openMenu(int index) {
        this.refreshPending = false;
        this.menuIndex = (byte) (index - 1);
        this.runMenuItem(index);
    }

    /**
     * Wraps over dialogOptions; with 2 options, a step back from 0 gives 1. A dialog must have
     * been opened first, because dialogOptions starts as null.
     */
    public static void moveDialogCursor() {
        if (MainCanvas.consumeKey(8200)) {
            --dialogSel;
            if (dialogSel < 0) {
                dialogSel = (byte) (dialogOptions.length - 1);
            }
        } else if (MainCanvas.consumeKey(16896)) {
            ++dialogSel;
            if (dialogSel >= dialogOptions.length) {
                dialogSel = 0;
            }
        }
    }

    // Grid navigation with key repeat after a short hold
    private void moveGridSelection() {
        // Each direction acts on the first held frame, skips frames 2 to 9, and then acts on every
        // frame from 10 on.
        if (MainCanvas.isKeyDown(8200)) {
            if (!inputEnabled) {
                return;
            }
            this.holdTicks++;
            if (this.holdTicks != 1 && this.holdTicks < 10) {
                return;
            }
            // subState 0 picks one of the three inventory rows; subState 1 moves within the cells.
            if (this.subState == 0) {
                this.cursorRow--;
                if (this.cursorRow < 0) {
                    this.cursorRow = 0;
                }
            } else if (this.subState == 1) {
                // Moving up from the top cell row does nothing. Crossing above the first visible
                // row scrolls up a page: with pageIndex 1, index 3 moves to 0 and pageIndex
                // becomes 0.
                if (this.selectedIndex >= this.gridCols) {
                    this.selectedIndex -= this.gridCols;
                    if (this.selectedIndex < this.pageIndex * this.gridCols) {
                        this.pageIndex--;
                    }
                }
            } else if (this.subState == 3) {}
        } else if (MainCanvas.isKeyDown(16896)) {
            if (!inputEnabled) {
                return;
            }
            this.holdTicks++;
            if (this.holdTicks != 1 && this.holdTicks < 10) {
                return;
            }
            if (this.subState == 0) {
                this.cursorRow++;
                if (this.cursorRow > 2) {
                    this.cursorRow = 2;
                }
            } else if (this.subState == 1) {
                this.selectedIndex += this.gridCols;
                int last = Item.extraSlots - 1;
                // The buy screen (state 12) limits the cursor to the list of the current type.
                // Other screens use Item.extraSlots.
                if (this.screenState == 12) {
                    last = this.shopItems[this.cursorRow].length - 1;
                }
                if (this.selectedIndex > last) {
                    // Past the last cell, the cursor jumps to the top of the next column. With
                    // last 8 and index 7, the index becomes 10, and 10 % 3 + 1 = 2 with pageIndex
                    // 0. From the last column (index 8 to 11) the result is 3, beyond the columns,
                    // so the cursor stays on the last cell.
                    this.selectedIndex = (short) (this.selectedIndex % this.gridCols + 1);
                    if (this.selectedIndex > this.gridCols - 1) {
                        this.selectedIndex = (short) last;
                    } else {
                        this.pageIndex = 0;
                    }
                } else if (this.selectedIndex >= (this.rowVisible + this.pageIndex) * this.gridCols) {
                    // Passing the bottom visible row scrolls down one row; with 3 visible rows and
                    // pageIndex 0, reaching index 9 makes pageIndex 1.
                    this.pageIndex++;
                }
            } else if (this.subState == 3) {}
        } else if (MainCanvas.isKeyDown(32800)) {
            if (!inputEnabled) {
                return;
            }
            this.holdTicks++;
            if (this.holdTicks != 1 && this.holdTicks < 10) {
                return;
            }
            if (this.subState == 1) {
                this.selectedIndex--;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = 0;
                } else if (this.selectedIndex < this.pageIndex * this.gridCols
                        && this.selectedIndex % this.gridCols == this.gridCols - 1) {
                    // Scrolls up only when the move went from the first column of a row to the
                    // last column of the row above it, and that row is above the visible page.
                    this.pageIndex--;
                }
            } else if (this.subState == 3 && this.cursorRow > 0) {
                // The shops' type row: the next type shows its grid from the start.
                this.cursorRow--;
                this.selectedIndex = this.pageIndex = 0;
            }
        } else if (MainCanvas.isKeyDown(65664)) {
            if (!inputEnabled) {
                return;
            }
            this.holdTicks++;
            if (this.holdTicks != 1 && this.holdTicks < 10) {
                return;
            }
            if (this.subState == 1) {
                int last = Item.extraSlots - 1;
                if (this.screenState == 12) {
                    last = this.shopItems[this.cursorRow].length - 1;
                }
                this.selectedIndex++;
                // Clamps at the last cell. It scrolls down when the move goes from a last column
                // into the first column of a row below the page.
                if (this.selectedIndex > last) {
                    this.selectedIndex = (short) last;
                } else if (this.selectedIndex >= (this.rowVisible + this.pageIndex) * this.gridCols
                        && this.selectedIndex % this.gridCols == 0) {
                    this.pageIndex++;
                }
            } else if (this.subState == 3 && this.cursorRow < this.slotTypes.length - 1) {
                // Moving along the type row to another type restarts that type's grid at the first
                // cell and page.
                this.cursorRow++;
                this.selectedIndex = this.pageIndex = 0;
            }
        } else if (MainCanvas.consumeKey(393280)) {
            if (this.subState == 0) {
                this.subState = 1;
            } else if (this.subState == 1) {
                // On the item grid only row 2 has an action; its dialog (kind 2) leads to the
                // quick-key choice.
                if (this.screenState == 2) {
                    if (this.cursorRow == 2) {
                        showDialog(new int[] {13, 1}, 2);
                    }
                } else if (this.screenState == 12) {
                    // State 12 acts only on an item with sellValue above 0. State 13 acts only on
                    // one with cooldown above 0. Both open a dialog and set stateCount.
                    if (this.selectedItem != null && this.selectedItem.sellValue > 0) {
                        showDialog(new int[] {8, 1}, 1);
                        this.stateCount = 1;
                    }
                } else if (this.screenState == 13 && this.selectedItem != null && this.selectedItem.cooldown > 0) {
                    showDialog(new int[] {9, 1}, 0);
                    this.stateCount = 1;
                }
            } else if (this.subState == 3) {
                this.subState = 1;
            } else if (this.subState == 2) {
                this.subState = 1;
            }
        } else if (MainCanvas.consumeKey(524288)) {
            if (!inputEnabled) {
                return;
            }
            // The buy and sell screens step back from the grid (subState 1) to the type row
            // (subState 3). From anywhere else they close into state 12.
            if (this.screenState != 12 && this.screenState != 13) {
                if (this.subState == 1) {
                    this.subState = 0;
                    this.selectedItem = null;
                } else if (this.subState == 2) {
                    this.subState = 1;
                }
            } else if (this.subState == 1) {
                this.subState = 3;
            } else {
                this.setNextState(12);
            }
        } else {
            this.holdTicks = 0;
        }
    }

    /**
     * Drops the layout arrays, the sessions and the per-visit flags so that the next open starts
     * from defaults; allowBack returns to true.
     */
    public void clearState() {
        smsSession = null;
        showCue(null);
        this.cueShown = false;
        this.itemX = null;
        this.itemY = null;
        this.statX = null;
        this.statY = null;
        this.returnPending = false;
        this.closing = false;
        this.drawn = false;
        this.selectedItem = null;
        this.blackWhiteMode = false;
        this.allowBack = true;
        this.shopItems = null;
        noteItems = null;
        keepState = false;
    }

    /**
     * The switch itself happens at the end of the next draw, which sees state 100.
     */
    public void setNextState(int state) {
        this.nextState = (byte) state;
        this.screenState = 100;
    }

    /**
     * Only the note page has per-frame work. It sends "main" once when asked, and once the send
     * thread has a result, it returns that result as a boolean to the paused smsSession and
     * resumes it.
     */
    public void update() {
        if (this.closing) {
            return;
        }
        switch (this.screenState) {
            case 6: {
                if (this.returnSend) {
                    this.returnSend = false;
                    sendMessage("main");
                }

                if ((this.sending)
                        && (this.sendResult != -1)) {
                    if (this.sendResult == 1) {
                        this.smsSession.returnBoolean(true);
                    } else {
                        this.smsSession.returnBoolean(false);
                    }
                    this.smsSession.setRunning(true);
                    this.sending = false;
                    this.sendThread = null;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Puts the screen into its input state and pauses the map scene when the screen is shown.
     */
    public void onShow(Graphics g) {
        this.entityState = 1;
        MainCanvas.mapScene.active = false;
    }

    /**
     * Draws the page chosen by screenState, then the common bottom bar, then the cue box on top,
     * and last issues any pending switch.
     */
    public void draw(Graphics g) {
        if (this.closing) {
            return;
        }
        this.drawn = true;

        switch (this.screenState) {
            case 2: {
                this.drawItemGrid(g);
                break;
            }
            case 1: {
                this.drawEquipView(g);
                break;
            }
            case 8: {
                this.drawReturnMenu(g);
                break;
            }
            case 3: {
                this.drawMission(g);
                break;
            }
            case 4: {
                this.drawSystemMenu(g);
                break;
            }
            case 6: {
                this.drawNoteDetail(g);
                break;
            }
            case 13:
            case 12: {
                this.drawShop(g);
            }
        }

        // Enough tiles of image 72 to cover 104 px. With a 32 px frame, 104 / 32 + 1 = 4 tiles, at
        // x offsets 36, 68, 100 and 132.
        int count = 104 / ResourceLoader.frameWidth(72) + 1;
        for (int i = 0; i < count; ++i) {
            ResourceLoader.drawSimple(72, this.originX + 36 + 32 * i, this.originY + this.screenHeight - 19, 20);
        }

        ResourceLoader.draw(31, this.originX, this.originY + this.screenHeight, 36, 2, 2000);
        ResourceLoader.drawSimple(31, this.originX + this.screenWidth, this.originY + this.screenHeight, 40);
        ResourceLoader.drawImageRegion(32, this.originX + 5, this.originY + this.screenHeight - 18, 0, 0, 27, 14, 0);
        ResourceLoader.drawImageRegion(32, this.originX + this.screenWidth - 5, this.originY + this.screenHeight - 18, 0, 14, 27, 14, 24);

        if (this.cueShown) {
            // The cue box spans the panel width, starts 24 px above the vertical middle, and is
            // one text line plus 10 px high.
            MainCanvas.drawBox(this.originX, this.originY + this.screenHeight / 2 - 24, this.screenWidth,
                                   MainCanvas.fontHeight + 10);
            ResourceLoader.drawString(this.cueText, this.originX + this.screenWidth / 2, this.originY + this.screenHeight / 2 - 20,
                        17, 16777215, 2000);
        }

        // The switch runs after the frame is drawn. Setting closing first makes onInput, update and
        // draw return at once from here on, so the switch can only be issued once.
        if (this.screenState == 100) {
            this.closing = true;
            listener.onSceneEvent(sceneId, this.nextState, 0, "");
        }
    }

    private void drawReturnMenu(Graphics g) {
        this.drawTopBar(g);
        this.drawMenuItems(g);
    }

    /**
     * Buy (12) lists shopItems and sell (13) lists Item.inventory, which needs a row for each of
     * the six type positions that openSellScreen lays out.
     */
    private void drawShop(Graphics g) {
        this.drawTopBar(g);

        Item[][] items = this.shopItems;
        if (this.screenState == 12) {
            items = this.shopItems;
        } else if (this.screenState == 13) {
            items = Item.inventory;
        }

        // The type row above the grid (its first item as the icon), the page of the chosen type's
        // grid, and the gold. selectedItem follows the cursor, as in drawItemGrid.
        for (int i = 0; i < this.slotTypes.length; ++i) {
            drawButton(i == this.cursorRow ? 0 : 1, this.itemX[0][i], this.infoBoxY[0] - 26, 22, 22);
            if (items[i].length > 0 && items[i][0] != null) {
                items[i][0].paint(this.itemX[0][i] + 11, this.infoBoxY[0] - 8);
            }
        }
        drawOutline(this.infoBoxX[0], this.infoBoxY[0], this.infoBoxWidth[0], this.infoBoxHeight[0]);
        drawOutline(this.infoBoxX[1], this.infoBoxY[1], this.infoBoxWidth[1], this.infoBoxHeight[1]);
        ResourceLoader.drawString("\u91d1\u94b1" + Item.gold, this.infoBoxX[0] + this.infoBoxWidth[0] - 6,
                                  this.infoBoxY[0] + 6, 24, 16773205, 2000);
        // Cleared before the loop, so a cursor on a cell past the end of the list leaves no item
        // selected.
        this.selectedItem = null;
        // First item of the visible page. With pageIndex 1 and 3 columns, the page starts at item
        // 3 and shows up to itemX[1].length cells.
        int first = this.pageIndex * this.gridCols;
        for (int j = 0; j < this.itemX[1].length && first + j < items[this.cursorRow].length; ++j) {
            final int x = this.infoBoxX[0] + this.itemX[1][j];
            final int y = this.infoBoxY[0] + this.itemY[1][j];
            final boolean underCursor = this.subState == 1 && this.selectedIndex == first + j;
            drawButton(underCursor ? 0 : 1, x, y, 24, 24);
            if (underCursor) {
                this.selectedItem = items[this.cursorRow][first + j];
            }
            if (items[this.cursorRow][first + j] != null) {
                items[this.cursorRow][first + j].paint(x + 12, y + 20);
            }
        }

        if (this.selectedItem != null) {
            RandomUtil.drawWrapped(this.selectedItem.describe(),
                                   infoBoxX[1] + 4, infoBoxY[1] + 4,
                                   infoBoxWidth[1] - 8,
                                   infoBoxHeight[1] - 8 - MainCanvas.fontHeight,
                                   0, 13631388);

            // The price shown matches what handleItemPick charges or pays: cooldown when buying,
            // sellValue when selling.
            if (this.screenState == 12) {
                ResourceLoader.drawString(new StringBuffer().append("\u4ef7\u503c").append(
                                this.selectedItem.cooldown).append("\u91d1").toString(),
                            infoBoxX[1] + infoBoxWidth[1] - 2,
                            infoBoxY[1] + infoBoxHeight[1] - 2,
                            40,
                            16773205,
                            2000);
            } else if (this.screenState == 13) {
                ResourceLoader.drawString(new StringBuffer().append("\u4ef7\u503c").append(
                                this.selectedItem.sellValue).append("\u91d1").toString(),
                            infoBoxX[1] + infoBoxWidth[1] - 2,
                            infoBoxY[1] + infoBoxHeight[1] - 2,
                            40,
                            16773205,
                            2000);
            }
        }

        drawDialog(g);
    }

    /**
     * Computes the stat change once per selection. It subtracts the item now in equip slot i, adds
     * the candidate, then sets statDelta[6] so that later frames do not add it again. For example,
     * equipped damage 5 and candidate damage 8 give statDelta[0] = 3. With no candidate, a delta
     * that was already computed is cleared.
     */
    private void applyStats(int i, Item item) {
        if (item != null) {
            if (this.statDelta[6] == 0) {
                if (Item.equippedItems[i] != null) {
                    this.statDelta[0] -= Item.equippedItems[i].damage;
                    this.statDelta[1] -= Item.equippedItems[i].bulletMax;
                    this.statDelta[2] -= Item.equippedItems[i].damageReductionBonus;
                    this.statDelta[3] -= Item.equippedItems[i].maxHpBonus;
                }

                this.statDelta[0] += item.damage;
                this.statDelta[1] += item.bulletMax;
                this.statDelta[2] += item.damageReductionBonus;
                this.statDelta[3] += item.maxHpBonus;
                this.statDelta[6] = 1;
            }
        } else if (this.statDelta[6] != 0) {
            for (int n = 0; n < this.statDelta.length; ++n) {
                this.statDelta[n] = 0;
            }
        }
    }

    private void drawSystemMenu(Graphics g) {
        this.drawTopBar(g);
        if (this.subState == 0) {
            // List rows are 30 px apart, starting 30 px below the panel top. The selected row gets
            // the highlighted button and two extra icons.
            int listTop = this.originY + 30;
            int size = this.menuEntries.size();
            for (int i = 0; i < size; ++i) {
                int color = 12628382;
                int rowY = i * 30 + listTop;
                if (menuCursor == i) {
                    color = 16776959;
                    drawButton(0, this.originX + 28, rowY, 118, 23);
                    ResourceLoader.drawSimple(98, this.originX + 86, rowY - 2, 20);
                    ResourceLoader.drawSimple(95, this.originX + 33, rowY + 2, 20);
                } else {
                    drawButton(1, this.originX + 28, rowY, 118, 23);
                    ResourceLoader.drawSimple(96, this.originX + 86, rowY - 2, 20);
                }
                ResourceLoader.drawString((String) this.menuEntries.elementAt(i), MainCanvas.screenWidth >> 1, rowY + 5,
                            17, color, 2000);
            }
        } else if ((this.subState != 1)
                   && (this.subState != 2)) {
            if (this.subState == 3) {
                drawVolumeBar(MainCanvas.screenWidth >> 1, 150);
            } else if (this.subState == 4) {
                RandomUtil.drawWrapped(controlHelp,
                                       this.originX + 10, this.originY + 30,
                                       this.screenWidth - 20, this.screenHeight - 55,
                                       0, 16777215);
            }
        } else {
            // Expects itemX[0] to have one row per save slot, as openSystemMenu sets up three.
            for (int i = 0; i < this.itemX[0].length; ++i) {
                if (this.cursorRow == i) {
                    drawButton(0, this.itemX[0][i] + 11, this.itemY[0][i], 107, 46);
                    drawButton(0, this.itemX[0][i], this.itemY[0][i], 13, 46);
                } else {
                    drawButton(1, this.itemX[0][i] + 11, this.itemY[0][i], 107, 46);
                    drawButton(1, this.itemX[0][i], this.itemY[0][i], 13, 46);
                }
                // An empty slot text shows a placeholder; the same empty check decides loading and
                // overwriting.
                if (GameScene.choiceTexts[i].equals("")) {
                    ResourceLoader.drawString("- \u7a7a -", this.originX + (this.screenWidth >> 1),
                                this.itemY[0][i] + 12,
                                17, 16777215, 2000);
                } else {
                    RandomUtil.drawWrapped(GameScene.choiceTexts[i],
                                           this.originX + (this.screenWidth >> 1),
                                           this.itemY[0][i] + 4,
                                           100,
                                           17,
                                           16777215);
                }
            }
        }
        drawDialog(g);
        MainCanvas.drawHint(g);
    }

    /**
     * The filled part is musicVolume pixels of image 100, so volume 0 to 100 maps to 0 to 100 px
     * inside the 102 px gauge.
     */
    public static void drawVolumeBar(int x, int y) {
        drawButton(0, originX + 33, y, 112, 18);
        RandomUtil.drawGauge(originX + 38, y + 5, 102, 10, new int[] {
                                                             0
                                                         }, 2240561);
        ResourceLoader.drawImageRegion(100, originX + 39, y + 6, 0, 0, MainCanvas.musicVolume, 8, 20);
        ResourceLoader.drawImageRegion(76, originX + 23, y + 4, 0, 0, 10, 10, 20);
        ResourceLoader.drawImageRegion(76, originX + screenWidth - 23, y + 4, 10, 0, 10, 10, 24);
    }

    private void drawItemGrid(Graphics g) {
        this.drawTopBar(g);
        // Two horizontal and two vertical lines split box 0 into the 3 by 3 grid, at 35 px and 43
        // px steps.
        drawBorderedFrame(this.infoBoxX[0], this.infoBoxY[0], this.infoBoxWidth[0],
                          this.infoBoxHeight[0],
                          0, 2000);
        for (int i = 0; i < 2; ++i) {
            ResourceLoader.fillBox((byte) 1, this.infoBoxX[0] + 2,
                        this.infoBoxY[0] + 2 + 35 * (i + 1),
                        this.infoBoxWidth[0] - 4, 1, true,
                        20, 4470098, 2000);
            ResourceLoader.fillBox((byte) 1, this.infoBoxX[0] + 2 + 43 * (i + 1),
                        this.infoBoxY[0] + 2, 1, this.infoBoxHeight[0] - 4,
                        true,
                        20, 4470098, 2000);
        }
        // Scroll bar for the current cell row out of the number of rows; for example, index 7 with
        // 3 columns is row 2 out of extraSlots / 3.
        drawProgressBar(this.infoBoxX[0] + this.infoBoxWidth[0] - 15,
                        this.infoBoxY[0] + 2, this.infoBoxHeight[0] - 4,
                        this.selectedIndex / this.gridCols, Item.extraSlots / this.gridCols);

        // Visible cells run from the page's first index to the end of the page or of the slots,
        // whichever comes first. For example, extraSlots 15 with pageIndex 2 draws indices 6 to 14
        // in cells 0 to 8.
        int end = Math.min(Item.extraSlots,
                           this.gridCols * this.rowVisible +
                           this.gridCols * this.pageIndex);
        for (int j = this.gridCols * this.pageIndex; j < end; ++j) {
            int i = j - this.gridCols * this.pageIndex;
            final short cellX = (short) (this.infoBoxX[0] + this.itemX[0][i]);
            final short cellY = (short) (this.infoBoxY[0] + this.itemY[0][i]);
            if ((this.subState == 1)
                    && (this.selectedIndex == j)) {
                this.selectedItem = Item.inventory[this.cursorRow][j];
                ResourceLoader.drawSimple(97, cellX + 3, cellY + 1, 0);
            }
            if (Item.inventory[this.cursorRow][j] != null) {
                Item.inventory[this.cursorRow][j].paint(cellX + 20, cellY + 30);
            }
        }

        // Row tabs: the tabs before cursorRow are drawn at the top and those after it lower down,
        // then the selected row's tab is drawn with its icon.
        for (int i = 0; i < this.cursorRow; ++i) {
            ResourceLoader.draw(94, this.infoBoxX[0], this.infoBoxY[0] + 2 + 14 * i, 24, 1, 2000);
        }
        for (int i = 2; i > this.cursorRow; --i) {
            ResourceLoader.drawSimple(94, this.infoBoxX[0], this.infoBoxY[0] + 18 + 18 * i, 24);
        }

        if (this.cursorRow == 0) {
            ResourceLoader.drawSimple(93, this.infoBoxX[0] + 2, this.infoBoxY[0], 24);
            ResourceLoader.drawSimple(88, this.infoBoxX[0] - 15, this.infoBoxY[0] + 5, 20);
        } else {
            ResourceLoader.draw(93, this.infoBoxX[0] + 2,
                        this.infoBoxY[0] + 2 + 15 * this.cursorRow, 0, 10, 23,
                        36,
                        24, 1, 2000);
            ResourceLoader.draw(93, this.infoBoxX[0] + 2,
                        this.infoBoxY[0] + 58 + 15 * this.cursorRow, 0, 10,
                        23, 36,
                        40, 0, 2000);
            if (this.cursorRow == 1) {
                ResourceLoader.drawSimple(99, this.infoBoxX[0] - 15,
                                  this.infoBoxY[0] + 15 * this.cursorRow + 20,
                                  20);
            } else if (this.cursorRow == 2) {
                ResourceLoader.drawSimple(82, this.infoBoxX[0] - 15,
                                  this.infoBoxY[0] + 15 * this.cursorRow + 20,
                                  20);
            }
        }

        drawOutline(this.infoBoxX[1], this.infoBoxY[1],
                    this.infoBoxWidth[1], this.infoBoxHeight[1]);
        if (this.selectedItem != null) {
            RandomUtil.drawWrapped(this.selectedItem.describe(),
                                   this.infoBoxX[1] + 12,
                                   this.infoBoxY[1] + 5,
                                   this.infoBoxWidth[1] - 24,
                                   this.infoBoxHeight[1] - 10,
                                   20,
                                   16777215);
        }
        drawDialog(g);
    }

    /**
     * Draws the two equip slots and the stat column over the backdrop loaded by enterEquip, then
     * the four-cell inventory strip of row cursorRow, then the description.
     */
    private void drawEquipView(Graphics g) {
        this.drawTopBar(g);

        ResourceLoader.drawSimple(89, this.infoBoxX[0], this.infoBoxY[0], 0);
        for (int slot = 0; slot < this.itemX[0].length; ++slot) {
            final int slotX = this.infoBoxX[0] + this.itemX[0][slot];
            final int slotY = this.infoBoxY[0] + this.itemY[0][slot];
            ResourceLoader.drawSimple(73, slotX, slotY, 20);
            if ((this.subState == 0)
                    && (this.cursorRow == slot)) {
                ResourceLoader.drawSimple(97, slotX, slotY, 0);
                // In subState 0 the candidate is the equipped item itself, so a freshly computed
                // delta subtracts and adds the same values and each change comes out as 0.
                this.selectedItem = Item.equippedItems[slot];
            }
            if (Item.equippedItems[slot] != null) {
                Item.equippedItems[slot].paint(slotX + 18, slotY + 30);
            }
        }

        // Base values for the four stat rows; statDelta adds the candidate's change to them.
        final int[] baseStats = new int[] {
            this.player.maxDamage,
            (Item.equippedItems[0] != null) ? Item.equippedItems[0].bullet : 0,
            this.player.damageReduction,
            (Item.equippedItems[1] != null) ?
            Item.equippedItems[1].maxHpBonus : 0
        };
        for (int stat = 0; stat < this.statX.length; ++stat) {
            final int left = this.infoBoxX[0] + this.statX[stat];
            final int top = this.infoBoxY[0] + this.statY[stat];
            ResourceLoader.drawImageRegion(104, left, top, 0, 13 * stat, 26, 13, 20);
            RandomUtil.fillRect(left + 26, top, 26, 13, 9207976, 0);
            // The style and the arrow follow the sign of the change: style 2 with the arrow frame
            // at x 9 for a drop, style 1 with the frame at 0 for a gain, and style 0 with no arrow
            // when the value is unchanged.
            RandomUtil.drawNumber(
                this.statDelta[stat] < 0 ?
                2 :
                this.statDelta[stat] == 0 ?
                0 :
                1,
                new StringBuffer().append("").append(
                    baseStats[stat] + this.statDelta[stat]).toString(),
                left + 50, top + 2,
                2000);
            if (this.statDelta[stat] < 0) {
                ResourceLoader.draw(90, left + 50,
                            top + 1, 9, 0, 9, 11, 0, 0, 2000);
            } else if (this.statDelta[stat] > 0) {
                ResourceLoader.draw(90, left + 50,
                            top + 1, 0, 0, 9, 11, 0, 0, 2000);
            }
        }

        ResourceLoader.fillBox((byte) 1, this.infoBoxX[1], this.infoBoxY[1],
                    this.infoBoxWidth[1], this.infoBoxHeight[1],
                    true, 0, 0, 2000);

        // The dividers at x 49, 85 and 121 sit at the left edges of the second to fourth inventory
        // cells that enterEquip places at 13, 49, 85 and 121.
        for (int n = 0; n < 3; ++n) {
            ResourceLoader.fillBox((byte) 1, this.infoBoxX[1] + 49 + 36 * n,
                        this.infoBoxY[1] + 3, 1,
                        this.infoBoxHeight[1], true, 0, 4274261,
                        2000);
        }

        for (int n = 0; n < this.borderColors.length; ++n) {
            ResourceLoader.fillBox((byte) 1, this.infoBoxX[1],
                        this.infoBoxY[1] + n,
                        this.infoBoxWidth[1], 1,
                        true, 0, this.borderColors[n], 2000);
        }
        for (int n = 0; n < this.borderColors.length; ++n) {
            ResourceLoader.fillBox((byte) 1, this.infoBoxX[1],
                        this.infoBoxY[1] + this.infoBoxHeight[1] - n,
                        this.infoBoxWidth[1],
                        1, true, 0, this.borderColors[n],
                        2000);
        }

        ResourceLoader.drawSimple(101, this.infoBoxX[1] + 1, this.infoBoxY[1] + 4, 20);
        ResourceLoader.draw(101, this.infoBoxX[1] + this.infoBoxWidth[1] - 1,
                    this.infoBoxY[1] + 4, 24, 2, 2000);

        for (int cell = 0; cell < this.itemX[1].length; ++cell) {
            final int cellX = this.infoBoxX[1] + this.itemX[1][cell];
            final int cellY = this.infoBoxY[1] + this.itemY[1][cell];
            if ((this.subState == 1)
                    && (this.selectedIndex == cell)) {
                ResourceLoader.drawSimple(97, cellX, cellY - 1, 0);
                // The highlighted window cell maps to inventory index cell + pageIndex.
                this.selectedItem = Item.inventory[this.cursorRow][cell + this.pageIndex];
            }
            if (Item.inventory[this.cursorRow][cell + this.pageIndex] != null) {
                Item.inventory[this.cursorRow][cell + this.pageIndex].paint(cellX + 18, cellY + 30);
            }
        }

        // Runs after the cells are drawn, so the delta reflects this frame's selection.
        this.applyStats(this.cursorRow, this.selectedItem);
        drawOutline(this.infoBoxX[2], this.infoBoxY[2],
                    this.infoBoxWidth[2], this.infoBoxHeight[2]);
        if (this.selectedItem != null) {
            RandomUtil.drawWrapped(this.selectedItem.describe(),
                                   this.infoBoxX[2] + 12,
                                   this.infoBoxY[2] + 5,
                                   this.infoBoxWidth[2] - 24,
                                   this.infoBoxHeight[2] - 10,
                                   0,
                                   16777215);
        }
        drawDialog(g);
    }

    /**
     * Fills a box, then draws an outline in the given color over the same area.
     */
    public static void drawFrame(int x, int y, int w, int h, int color) {
        ResourceLoader.fillBox((byte) 8, x, y, w, h, true, 0, -1728053248, 2000);
        ResourceLoader.fillBox((byte) 1, x, y, w, h, false, 0, color, 2000);
    }

    /**
     * Draws three layers: the outer rectangle, a rectangle inset 1 px using colors 1 and 2 of the
     * palette, and a box inset 3 px at the sides, 5 px at the top and 3 px at the bottom.
     */
    public static void drawButton(int kind, int x, int y, int w, int h) {
        RandomUtil.fillRect(x, y, w, h, buttonColors[kind][0], -1);
        RandomUtil.fillRect(x + 1, y + 1, w - 2, h - 2,
                            buttonColors[kind][1], buttonColors[kind][2]);
        ResourceLoader.fillBox((byte) 1, x + 3, y + 5, w - 6, h - 8, true, 0,
                    buttonColors[kind][3], 2000);
    }

    public static void drawOutline(int x, int y, int w, int h) {
        drawBorderedFrame(x, y, w, h, 4274261, 2000);
    }

    public static void drawOutlineDefault(int x, int y, int w, int h, int color) {
        drawBorderedFrame(x, y, w, h, 4274261, 2000);
    }

    /**
     * Fills the inside inset by 3 px, draws each side as three 1 px lines from borderColors, outer
     * to inner, and leaves 3 by 3 squares for the corner frames. For example, with w 100 and h 50
     * the side lines are 44 px long from y + 3, and the top and bottom lines are 94 px wide from x
     * + 3.
     */
    public static void drawBorderedFrame(int x, int y, int w, int h, int color, int anchor) {
        int borderInset = 3;
        int cornerSize = 3;
        short sideLength = (short) (h - cornerSize - cornerSize);
        short topWidth = (short) (w - borderInset - borderInset);
        short leftX = (short) x;
        short topYLeft = (short) y;
        short bottomXLeft = (short) x;
        short bottomYLeft = (short) (y + h - cornerSize);
        short topXRight = (short) (x + w - borderInset);
        short topYRight = (short) y;
        short bottomXRight = (short) (x + w - borderInset);
        short bottomYRight = (short) (y + h - cornerSize);

        // 内部填充
        ResourceLoader.fillBox((byte) 1, x + 3, y + 3, w - 6, h - 6, true, 0, color, anchor);

        // 左边框
        int borderY = y + cornerSize;
        for (int i = 0; i < borderColors.length; i++) {
            ResourceLoader.fillBox((byte) 1, x + i, borderY, 1, sideLength, true, 0, borderColors[i], 2000);
        }

        // 顶边框
        int borderX = x + borderInset;
        for (int i = 0; i < borderColors.length; i++) {
            ResourceLoader.fillBox((byte) 1, borderX, y + i, topWidth, 1, true, 0, borderColors[i], 2000);
        }

        // 底边框
        borderX = x + borderInset;
        borderY = y + h - 1;
        for (int i = 0; i < borderColors.length; i++) {
            ResourceLoader.fillBox((byte) 1, borderX, borderY - i, topWidth, 1, true, 0, borderColors[i], 2000);
        }

        // 右边框
        borderX = x + w - 1;
        borderY = y + cornerSize;
        for (int i = 0; i < borderColors.length; i++) {
            ResourceLoader.fillBox((byte) 1, borderX - i, borderY, 1, sideLength, true, 0, borderColors[i], 2000);
        }

        // 绘制四个角
        ResourceLoader.draw(cornerImage, leftX, topYLeft, 20, 0, anchor);
        ResourceLoader.draw(cornerImage, bottomXLeft, bottomYLeft, 20, 1, anchor);
        ResourceLoader.draw(cornerImage, topXRight, topYRight, 20, 2, anchor);
        ResourceLoader.draw(cornerImage, bottomXRight, bottomYRight, 20, 3, anchor);
    }

    /**
     * The box is centered horizontally on dialogBox[0], with image 77 drawn at its top and bottom.
     * Option rows are 19 px apart starting 13 px below the top, and the selected one uses the
     * brighter color.
     */
    public static void drawDialog(Graphics g) {
        if (dialogOpen) {
            MainCanvas.drawBox(dialogBox[0] - dialogBox[2] / 2, dialogBox[1], dialogBox[2], dialogBox[3]);
            ResourceLoader.draw(77, dialogBox[0], dialogBox[1] + 5, 17, 5, 2000);
            ResourceLoader.draw(77, dialogBox[0], dialogBox[1] + dialogBox[3] - 5, 33, 6, 2000);
            for (int i = 0; i < dialogOptions.length; i++) {
                int color = 10856358;
                if (dialogSel == i) {
                    color = 16769043;
                }
                if (useShortLabels) {
                    ResourceLoader.drawString(shortLabelTexts[i], dialogBox[0], dialogBox[1] + 13 + 19 * i, 17, color, 2000);
                } else {
                    ResourceLoader.drawString(menuLabels[dialogOptions[i]], dialogBox[0], dialogBox[1] + 13 + 19 * i, 17, color,
                                2000);
                }
            }
        }
    }

    /**
     * Centers the box on the panel, with the top 10 px per option above the middle. For example, 2
     * options put the top 20 px above the middle with a height of 19 * 2 + 26 = 64. Null options
     * close the dialog.
     */
    public static void showDialog(int[] options, int kind) {
        if (options != null) {
            showDialogAt(options,
                         kind,
                         originX + screenWidth / 2,
                         originY + screenHeight / 2 - 10 * options.length);
        } else {
            showDialogAt(null, kind, 0, 0);
        }
    }

    /**
     * x is the horizontal center and y the top. The width is fixed at 55 and the height grows by
     * 19 per option.
     */
    public static void showDialogAt(int[] options, int kind, int x, int y) {
        if (options != null) {
            useShortLabels = false;
            dialogKind = (short) kind;
            dialogSel = 0;
            dialogOpen = true;
            dialogOptions = options;
            dialogBox[0] = (short) x;
            dialogBox[2] = 55;
            dialogBox[3] = (short) (19 * dialogOptions.length + 26);
            dialogBox[1] = (short) y;
        } else {
            dialogOpen = false;
        }
    }

    /**
     * Opens the quick-key choice with one option per shortLabelTexts entry. The option values stay
     * zero, because drawDialog draws the short labels by position. With 4 options the box is 102
     * px high and centered vertically.
     */
    public void showConfirm(int tag, int arg) {
        useShortLabels = true;
        confirmTag = (byte) tag;
        confirmArg = (byte) arg;
        dialogOpen = true;
        dialogKind = 100;
        dialogSel = 0;
        dialogOptions = new int[shortLabelTexts.length];
        dialogBox[0] = (short) (originX + screenWidth / 2);
        dialogBox[2] = 20;
        dialogBox[3] = (short) (19 * dialogOptions.length + 26);
        dialogBox[1] = (short) (originY + screenHeight / 2 - dialogBox[3] / 2);
    }

    /**
     * The cue stays up until cueShown is cleared; handleInput waits for the dismiss key in the
     * meantime.
     */
    public static void showCue(String message) {
        cueText = message;
        cueShown = true;
    }

    /**
     * Vertical scroll bar, height px tall, for position current out of max. With max at 0 or below
     * nothing is drawn, which also avoids dividing by zero.
     */
    private void drawProgressBar(int x, int y, int height, int current, int max) {
        if (max <= 0) {
            return;
        }

        if (current < 0) {
            current = 0;
        }

        ResourceLoader.fillBox((byte) 1, x, y, 13, height, true, 0, 6444416, 2000);
        ResourceLoader.fillBox((byte) 1, x + 2, y + 1, 8, height - 2, false, 0, 3748922, 2000);
        ResourceLoader.fillBox((byte) 1, x + 3, y + 9, 7, height - 16, true, 0, 590856, 2000);
        ResourceLoader.drawSimple(75, x + 2, y + 1, 0);
        ResourceLoader.draw(75, x + 2, y + height, 36, 1, 2000);

        int frameHeight = ResourceLoader.frameHeight(74);
        // The thumb offset is proportional to current, and the thumb length is the track divided
        // by max; the last position is pinned to the bottom. For example, with height 106 and max
        // 3 the length is 85 / 3 = 28; current 1 gives an offset of 86 / 3 = 28, and current 2
        // gives 106 - 20 - 28 = 58.
        int thumbOffset = (height - 20) * current / max;
        int thumbLength = (height - 21) / max;
        if (current + 1 == max) {
            thumbOffset = height - 20 - thumbLength;
        }

        // Whole frames of image 74 come first, then a cropped strip for the remaining pixels.
        int tiles = thumbLength / frameHeight;
        for (int i = 0; i < tiles; ++i) {
            ResourceLoader.drawSimple(74, x + 4, y + 10 + thumbOffset + frameHeight * i, 0);
        }

        ResourceLoader.drawImageRegion(74, x + 4, y + 10 + thumbOffset + frameHeight * tiles,
                    0, 0, 5, thumbLength - frameHeight * tiles, 0);
    }

    /**
     * With tabs shown, draws the tabs before menuIndex at 25 px steps from the left and those
     * after it 27 px further right, the panel outline below them, and the current tab with label
     * row 16 * menuIndex of image 103. Without tabs, it draws only an outline around the whole
     * panel.
     */
    public void drawTopBar(Graphics g) {
        if (this.allowBack) {
            for (int i = 0; i < this.menuIndex; ++i) {
                ResourceLoader.draw(92, this.originX + 3 + 25 * i, this.originY + 4, 20, 2, 2000);
            }

            for (int i = this.menuCount - 1; i > this.menuIndex; --i) {
                ResourceLoader.drawSimple(92, this.originX + 30 + 25 * i, this.originY + 4, 20);
            }

            drawOutline(this.originX, this.originY + 21, this.screenWidth, this.screenHeight - 21);
            if (this.menuIndex == 0) {
                ResourceLoader.drawSimple(91, this.originX, this.originY, 20);
                ResourceLoader.drawSimple(81, this.originX + 3, this.originY + 5, 20);
                ResourceLoader.drawImageRegion(103, this.originX + 20, this.originY + 5, 0,
                            0, 35,
                            16, 20);
            } else {
                ResourceLoader.draw(91, this.originX + 25 * this.menuIndex, this.originY, 20,
                            0, 51,
                            24, 20, 2, 2000);
                ResourceLoader.draw(91, this.originX + 90 + 25 * this.menuIndex, this.originY, 20,
                            0, 51,
                            24, 24, 0, 2000);
                ResourceLoader.drawSimple(81, this.originX + 25 * this.menuIndex + 18,
                                  this.originY + 5, 20);
                ResourceLoader.drawImageRegion(103, this.originX + 25 * this.menuIndex + 34, this.originY + 5,
                            0, 16 * this.menuIndex, 35, 16, 20);
            }
        } else {
            drawOutline(this.originX, this.originY, this.screenWidth,
                        this.screenHeight);
        }
    }

    /**
     * After Item.compact(), lays out box 0 for the 3 by 3 grid and box 1 for the description below
     * it. Box 1 grows with the panel and is 51 px high at a panel height of 208.
     */
    public void openItemGrid() {
        this.screenState = 2;
        this.selectedItem = null;
        this.cursorRow = 0;
        this.selectedIndex = 0;
        this.subState = 0;
        this.pageIndex = 0;
        Item.compact();
        this.infoBoxX = new short[] {
            26, 3
        };
        this.infoBoxY = new short[] {
            26, 138
        };
        this.infoBoxWidth = new short[] {
            145, (short) (this.screenWidth - 6)
        };
        this.infoBoxHeight = new short[] {
            110, (short) (51 + this.screenHeight - 208)
        };
        for (int i = 0; i < this.infoBoxX.length; ++i) {
            this.infoBoxX[i] += this.originX;
            this.infoBoxY[i] += this.originY;
        }
        this.itemX = new short[1][];
        this.itemY = new short[1][];
        this.itemX[0] = new short[this.rowVisible * this.gridCols];
        this.itemY[0] = new short[this.rowVisible * this.gridCols];
        for (int j = 0; j < this.itemX[0].length; ++j) {
            // A 3 by 3 grid of cells 43 px wide and 35 px high, matching the divider lines in
            // drawItemGrid.
            this.itemX[0][j] = (short) (2 + 43 * (j % 3));
            this.itemY[0][j] = (short) (2 + 35 * (j / 3));
        }
    }

    /**
     * Box 0 is only an origin for the slots and stats drawn over image 89; box 1 is the 37 px
     * inventory strip and box 2 the description. The stat rows land at y 4, 23, 42 and 61, from 4
     * + 8 * j / 2 + 15 * j.
     */
    public void enterEquip() {
        this.selectedItem = null;
        this.screenState = 1;
        this.subState = 0;
        this.cursorRow = 0;
        this.selectedIndex = 0;
        this.pageIndex = 0;
        Item.compact();
        this.statDelta = new short[7];
        this.tabEnabled = new boolean[2];
        this.infoBoxX = new short[] {
            5, 3, 3
        };
        this.infoBoxY = new short[] {
            25, 100, 138
        };
        this.infoBoxWidth = new short[] {
            0, (short) (this.screenWidth - 6), (short) (this.screenWidth - 6)
        };
        this.infoBoxHeight = new short[] {
            0, 37, (short) (51 + this.screenHeight - 208)
        };
        for (int i = 0; i < this.infoBoxX.length; ++i) {
            this.infoBoxX[i] += this.originX;
            this.infoBoxY[i] += this.originY;
        }
        this.statX = new short[4];
        this.statY = new short[4];
        for (int j = 0; j < 4; ++j) {
            this.statX[j] = 115;
            this.statY[j] = (short) (4 + 8 * j / 2 + 15 * j);
        }
        this.itemX = new short[2][];
        this.itemY = new short[2][];
        this.itemX[0] = new short[2];
        this.itemY[0] = new short[2];
        for (int k = 0; k < this.itemX[0].length; ++k) {
            this.itemX[0][k] = 77;
            this.itemY[0][k] = (short) (1 + 37 * k);
        }
        this.itemX[1] = new short[4];
        this.itemY[1] = new short[4];
        for (int l = 0; l < this.itemX[1].length; ++l) {
            this.itemX[1][l] = (short) (13 + 36 * l);
            this.itemY[1][l] = 3;
        }
        ResourceLoader.loadImage(89);
    }

    /**
     * Unless enterNote has set keepState, the list starts over: list mode, the first action, and a
     * return to the list.
     */
    public void openNoteList(boolean allowBack) {
        this.screenState = 6;
        menuCursor = 0;
        if (!this.keepState) {
            this.dialogSel = 0;
            this.noteState = -1;
            this.returnState = this.screenState;
            // A fresh store (e.g. "toNoteMenu") gets its note list from sms.s.
            sendMessage("init");
        }
        this.keepState = false;
        this.scrollOffset = 0;
        // Five rows fit in box 0, leaving a margin of (156 - 5 * 25) / 2 = 15 px above the first
        // row in drawNoteDetail.
        this.rowVisible = 5;
        NoteScreen.allowBack = allowBack;
        this.refreshPending = NoteScreen.allowBack;
        this.infoBoxX = new short[] {
            24, 1, 12 // within the panel, as openMission
        };
        this.infoBoxY = new short[] {
            27, 53, 115
        };
        this.infoBoxWidth = new short[] {
            128, 174, 152
        };
        this.infoBoxHeight = new short[] {
            156, 62, 61
        };
        for (int i = 0; i < this.infoBoxX.length; ++i) {
            this.infoBoxX[i] += this.originX;
            this.infoBoxY[i] += this.originY;
        }
    }

    /**
     * A single text box under the title button, 132 px high at a panel height of 208 and growing
     * with the panel.
     */
    public void openMission(boolean allowBack) {
        NoteScreen.allowBack = allowBack;
        this.screenState = 3;
        this.infoBoxX = new short[] {
            3
        };
        this.infoBoxY = new short[] {
            57
        };
        this.infoBoxWidth = new short[] {
            (short) (this.screenWidth - 6)
        };
        this.infoBoxHeight = new short[] {
            (short) (132 + this.screenHeight - 208)
        };
        for (int i = 0; i < this.infoBoxX.length; ++i) {
            this.infoBoxX[i] += this.originX;
            this.infoBoxY[i] += this.originY;
        }
    }

    /**
     * Draws the title in the button and the info text wrapped in the box, both taken from
     * GameScene.
     */
    private void drawMission(Graphics g) {
        this.drawTopBar(g);

        drawOutline(this.infoBoxX[0], this.infoBoxY[0], this.infoBoxWidth[0], this.infoBoxHeight[0]);

        drawButton(0, this.originX + 30, this.originY + 29, 116, 25);
        ResourceLoader.drawSimple(95, this.originX + 38, this.originY + 32, 20);
        ResourceLoader.drawString(GameScene.titleText, this.originX + 100, this.originY + 34, 17, 16777215,
                    2000);
        RandomUtil.drawWrapped(GameScene.infoText, this.infoBoxX[0] + 12, this.infoBoxY[0] + 10,
                               this.infoBoxWidth[0] - 24,
                               this.infoBoxHeight[0] - 20, 20, 16777215);
    }

    /**
     * List mode draws menuEntries in box 0 with a scroll bar. Inside a note, subState 0 shows the
     * actions (note 4 shows them as items in boxes 1 and 2), and subStates 1 and 2 show the
     * description for dialogSel.
     */
    private void drawNoteDetail(Graphics g) {
        this.drawTopBar(g);

        if (this.noteState == -1) {
            drawFrame(this.infoBoxX[0], this.infoBoxY[0], this.infoBoxWidth[0],
                      this.infoBoxHeight[0], 16777215);
            ResourceLoader.draw(77, MainCanvas.screenWidth / 2, this.infoBoxY[0] + 5, 17,
                        5, 2000);
            ResourceLoader.draw(77, MainCanvas.screenWidth / 2, this.infoBoxY[0] + this.infoBoxHeight[0] - 5, 33, 6,
                        2000);
            drawProgressBar(this.infoBoxX[0] + this.infoBoxWidth[0] - 14,
                            this.infoBoxY[0], this.infoBoxHeight[0], menuCursor,
                            this.menuEntries.size());
            // Top margin that centers the visible rows; the shift binds more loosely than the
            // subtraction, so this is (height - rowVisible * 25) halved.
            final int n = this.infoBoxHeight[0] - this.rowVisible * 25 >> 1;
            int n2 = Math.min(this.scrollOffset + this.rowVisible,
                              this.menuEntries.size());
            for (int row = this.scrollOffset; row < n2; ++row) {
                int color = 10790563;
                int n4 = (row - this.scrollOffset) * 25 + this.infoBoxY[0] + n;
                // No row is highlighted while refreshPending keeps focus on the tab level.
                if ((!this.refreshPending)
                        && (menuCursor == row)) {
                    color = 16771894;
                }
                ResourceLoader.drawString((String) this.menuEntries.elementAt(row),
                            MainCanvas.screenWidth >> 1,
                            n4, 17, color, 2000);
            }
        } else {
            this.drawn = true;
            if (this.subState == 0) {
                if (this.noteActions != null) {
                    if (this.noteState == 4) {
                        for (int n5 = 1; n5 < 3; ++n5) {
                            drawFrame(this.infoBoxX[n5], this.infoBoxY[n5],
                                      this.infoBoxWidth[n5],
                                      this.infoBoxHeight[n5], 16777215);
                        }
                        // noteItems has one item per action, so dialogSel indexes both arrays.
                        scrollBar = noteItems[this.dialogSel].animation;
                        scrollBar.setFrame(scrollBar.getFrame() - 1);
                        scrollBar.update();
                        scrollBar.paint(this.screenWidth >> 1, this.infoBoxY[1] + 55, 2000);
                        ResourceLoader.drawSimple(77, this.infoBoxX[1] + 37, this.infoBoxY[1] + 26, 0);
                        ResourceLoader.draw(77, this.infoBoxX[1] + 133, this.infoBoxY[1] + 26,
                                    0, 2, 2000);
                        RandomUtil.drawWrapped(noteItems[this.dialogSel].describe(),
                                               this.infoBoxX[2] + 4, this.infoBoxY[2] + 4,
                                               this.infoBoxWidth[2] - 8,
                                               this.infoBoxHeight[2] - 8,
                                               0,
                                               13631388);
                    } else {
                        drawFrame(this.infoBoxX[0], this.infoBoxY[0],
                                  this.infoBoxWidth[0], this.infoBoxHeight[0],
                                  16777215);
                        ResourceLoader.draw(77, MainCanvas.screenWidth / 2, this.infoBoxY[0] + 5, 17,
                                    5, 2000);
                        ResourceLoader.draw(77, MainCanvas.screenWidth / 2,
                                    this.infoBoxY[0] + this.infoBoxHeight[0] - 5, 33, 6, 2000);
                        for (int n6 = 0; n6 < this.noteActions.length; ++n6) {
                            int n7 = 0;
                            int n8 = 10790563;
                            final int n9 = n6 * 25 + this.infoBoxY[0] + 15;
                            // The selected action is drawn 1 px higher and in the brighter color.
                            if (this.dialogSel == n6) {
                                n8 = 16771894;
                                n7 = -1;
                            }
                            ResourceLoader.drawString(this.noteActions[n6],
                                        this.originX + this.screenWidth / 2,
                                        n9 + 4 + n7,
                                        17, n8, 2000);
                        }
                    }
                }
            } else if ((this.subState == 1)
                       || (this.subState == 2)) {
                if (this.noteState == 10) {
                    drawOutline(this.infoBoxX[0], this.infoBoxY[0],
                                this.infoBoxWidth[0], this.infoBoxHeight[0]);
                } else {
                    drawFrame(this.infoBoxX[0], this.infoBoxY[0],
                              this.infoBoxWidth[0],
                              this.infoBoxHeight[0], 16777215);
                }
                RandomUtil.drawWrapped(this.noteDescriptions[this.dialogSel],
                                       this.infoBoxX[0] + 4, this.infoBoxY[0] + 4,
                                       this.infoBoxWidth[0] - 8,
                                       this.infoBoxHeight[0] - 8 - MainCanvas.fontHeight, 20, 16777215);
                ResourceLoader.drawString("\u70b9\u64ad", this.infoBoxX[0] + 3, this.infoBoxY[0] + this.infoBoxHeight[0] - 3,
                            36, 16777215, 2000);
                ResourceLoader.drawString("\u8fd4\u56de", this.infoBoxX[0] + this.infoBoxWidth[0] - 3,
                            this.infoBoxY[0] + this.infoBoxHeight[0] - 3, 40, 16777215, 2000);
            }
        }
    }

    /**
     * Replaces the shared list and moves menuCursor back to the first entry.
     */
    private void setMenuItems(String[] items) {
        menuCursor = 0;
        this.menuEntries.removeAllElements();
        for (int i = 0; i < items.length; ++i) {
            this.menuEntries.addElement(items[i]);
        }
    }

    /**
     * Wraps both ways over menuEntries; with 3 entries, a step back from 0 gives 2.
     */
    public void moveMenuCursor() {
        if (MainCanvas.consumeKey(8200)) {
            --menuCursor;
            if (menuCursor < 0) {
                menuCursor = (byte) (this.menuEntries.size() - 1);
            }
        } else if (MainCanvas.consumeKey(16896)) {
            ++menuCursor;
            if (menuCursor >= this.menuEntries.size()) {
                menuCursor = 0;
            }
        }
    }

    /**
     * Rows are 40 px apart and centered on the full canvas height. For example, 3 entries on a 320
     * px screen start at 100 and are drawn at 105, 145 and 185.
     */
    private void drawMenuItems(Graphics g) {
        int rowHeight = 40;
        int totalHeight = rowHeight * this.menuEntries.size();

        int startY = (MainCanvas.screenHeight - totalHeight) / 2;
        int size = this.menuEntries.size();
        for (int n = 0; n < size; ++n) {
            ResourceLoader.drawString((String) this.menuEntries.elementAt(n), MainCanvas.screenWidth >> 1,
                        n * rowHeight + startY + 5, 17, 10790563, 2000);
        }
    }

    /**
     * Loads the script on first use and keeps it in smsSession. Each call starts the script entry
     * named by message, such as "init", "main" or "send".
     */
    public static void sendMessage(String message) {
        if (smsSession == null) {
            smsSession = ResourceLoader.loadScript("/gamess/sms.s");
        }

        smsSession.start(message);
    }

    /**
     * Five entries for the system list, and three save rows 51 px apart, stored in panel
     * coordinates that drawSystemMenu uses as they are.
     */
    public void openSystemMenu(boolean allowBack) {
        this.screenState = 4;
        this.cursorRow = 0;
        this.selectedIndex = 0;
        this.subState = 0;
        this.lastSelect = 0;
        NoteScreen.allowBack = allowBack;
        if (!NoteScreen.allowBack) {
            this.refreshPending = false;
        }
        this.setMenuItems(new String[] {
                              "\u5b58\u6863", "\u8bfb\u6863", "\u97f3\u4e50\u8bbe\u7f6e", "\u5e2e\u52a9", "\u8fd4\u56de\u4e3b\u83dc\u5355"
                          });
        this.itemX = new short[1][];
        this.itemY = new short[1][];
        this.itemX[0] = new short[3];
        this.itemY[0] = new short[3];
        for (int i = 0; i < this.itemX[0].length; ++i) {
            this.itemX[0][i] = (short) (this.originX + 29);
            this.itemY[0][i] = (short) (this.originY + 31 + 51 * i);
        }
    }

    /**
     * Each character of types selects a type position; a single type goes straight to the grid,
     * and several types start on the type row. Each type filters its database by a tier within min
     * to max, inclusive. Type 1 also needs its shop-type column to equal 1, and types other than
     * 0, 1 and 4 get an empty list.
     */
    public void openBuyScreen(String types, int min, int max) {
        this.allowBack = false;
        this.screenState = 12;
        this.cursorRow = 0;
        this.selectedIndex = 0;
        this.pageIndex = 0;
        this.rowVisible = 2;
        this.stateCount = 1;
        this.itemX = new short[2][];
        this.itemY = new short[2][];
        final Vector matchingIds = new Vector();
        final int length = types.length();
        if (length == 1) {
            this.subState = 1;
        } else {
            this.subState = 3;
        }
        this.shopItems = new Item[length][];
        this.itemX[0] = new short[length];
        this.itemY[0] = new short[length];
        this.slotTypes = new byte[length];
        // Centers the type buttons, spaced 26 px apart. For example, 3 types on a 176 px panel
        // give 88 - 9 - 26 = 53, so the buttons sit at 53, 79 and 105.
        final int firstX = this.screenWidth / 2 - 9 - (length - 1) * 13;
        for (int i = 0; i < length; ++i) {
            // each character of types is an item type digit
            final int type = types.charAt(i) - 48;
            this.itemX[0][i] = (short) (this.originX + firstX + i * 26);
            this.itemY[0][i] = (short) (this.originY + 74);
            this.slotTypes[i] = (byte) type;
            matchingIds.removeAllElements();
            switch (type) {
                case 0: {
                    final String[] ids = RandomUtil.column(Item.getWeaponDb(), 0);
                    final String[] tiers = RandomUtil.column(Item.getWeaponDb(), 2);
                    for (int j = 0; j < ids.length; ++j) {
                        // A tier that is not a number throws NumberFormatException out of this
                        // method.
                        final int tier = Integer.parseInt(tiers[j]);
                        if ((tier >= min)
                                && (tier <= max)) {
                            matchingIds.addElement(ids[j]);
                        }
                    }
                    break;
                }
                case 1: {
                    final String[] ids = RandomUtil.column(Item.getRecoveryDb(), 0);
                    final String[] shopTypes = RandomUtil.column(Item.getRecoveryDb(), 2);
                    final String[] tiers = RandomUtil.column(Item.getRecoveryDb(), 3);
                    for (int k = 0; k < ids.length; ++k) {
                        final int tier = Integer.parseInt(tiers[k]);
                        if ((Integer.parseInt(shopTypes[k]) == type)
                                && (tier >= min)
                                && (tier <= max)) {
                            matchingIds.addElement(ids[k]);
                        }
                    }
                    break;
                }
                case 4: {
                    final String[] ids = RandomUtil.column(Item.getPhysicDb(), 0);
                    final String[] tiers = RandomUtil.column(Item.getPhysicDb(), 2);
                    for (int l = 0; l < ids.length; ++l) {
                        final int tier = Integer.parseInt(tiers[l]);
                        if ((tier >= min)
                                && (tier <= max)) {
                            matchingIds.addElement(ids[l]);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            final int size = matchingIds.size();
            // Rounds up to whole grid rows: 7 matches make 9 cells, the last two of them null.
            this.shopItems[i] = new Item[((size % this.gridCols == 0) ?
                                          (size / this.gridCols) :
                                          (size / this.gridCols + 1)) * this.gridCols];
            for (int j = 0; j < size; ++j) {
                this.shopItems[i][j] = Item.createItem(type, Integer.parseInt((String) matchingIds.elementAt(j)));
            }
        }
        this.infoBoxX = new short[] {
            33, 43
        };
        this.infoBoxY = new short[] {
            109, 171
        };
        this.infoBoxWidth = new short[] {
            176, 149
        };
        this.infoBoxHeight = new short[] {
            62, 66
        };
        this.itemX[1] = new short[this.gridCols * this.rowVisible];
        this.itemY[1] = new short[this.gridCols * this.rowVisible];
        // Six cells in two rows of three, 26 px apart, relative to box 0.
        for (int j = 0; j < this.itemX[1].length; ++j) {
            this.itemX[1][j] = (short) (6 + j % this.gridCols * 26);
            this.itemY[1][j] = (short) (6 + j / this.gridCols * 26);
        }
    }

    /**
     * Starts on the type row with six positions, type i at position i, spaced 26 px apart from
     * originX + 49. drawShop takes the items for this screen from Item.inventory.
     */
    public void openSellScreen() {
        this.allowBack = false;
        this.screenState = 13;
        this.cursorRow = 0;
        this.selectedIndex = 0;
        this.subState = 3;
        this.pageIndex = 0;
        this.rowVisible = 2;
        this.stateCount = 1;
        this.itemX = new short[2][];
        this.itemY = new short[2][];
        this.itemX[0] = new short[6];
        this.itemY[0] = new short[6];
        this.slotTypes = new byte[6];
        for (int i = 0; i < this.itemX[0].length; ++i) {
            this.slotTypes[i] = (byte) i;
            this.itemX[0][i] = (short) (this.originX + 49 + i * 26);
            this.itemY[0][i] = (short) (this.originY + 74);
        }
        this.infoBoxX = new short[] {
            33, 43
        };
        this.infoBoxY = new short[] {
            109, 171
        };
        this.infoBoxWidth = new short[] {
            176, 149
        };
        this.infoBoxHeight = new short[] {
            62, 61
        };
        this.itemX[1] = new short[this.gridCols * this.rowVisible];
        this.itemY[1] = new short[this.gridCols * this.rowVisible];
        for (int j = 0; j < this.itemX[1].length; ++j) {
            this.itemX[1][j] = (short) (6 + j % this.gridCols * 26);
            this.itemY[1][j] = (short) (6 + j / this.gridCols * 26);
        }
    }

    /**
     * Commands from the note scripts. Each command reads its arguments from stream in a fixed
     * order, and the commands that pause stream leave it to be resumed by handleBackKey or update.
     */
    public void runScript(final ScriptReader stream, final String s) {
        if (s.equals("setNoteOption")) {
            final int int1 = stream.readInt();
            this.noteIds = new byte[int1];
            this.menuEntries.removeAllElements();
            // i counts down while the target index n - i - 1 counts up, so the rows keep the
            // script's order.
            for (int i = int1 - 1; i >= 0; --i) {
                this.noteIds[int1 - i - 1] = (byte) stream.readInt();
                this.menuEntries.addElement(stream.readString());
            }
            this.screenState = 6;
        } else if (s.equals("initNote")) {
            // Reads the return state, then the note, and pauses the script until back resumes it
            // through pendingStream.
            returnState = (byte) stream.readInt();
            menuCursor = (byte) stream.readInt();
            enterNote(menuCursor, returnState);
            pendingStream = stream;
            stream.setRunning(false);
        } else if (s.equals("getSelect")) {
            stream.returnInt(selectedNote);
        } else if (s.equals("getNoteState")) {
            stream.returnInt(this.noteState);
        } else if (s.equals("toNote")) {
            // The action index is read first but set only after enterNote, which resets dialogSel
            // to 0. returnState -1 makes back leave the screen.
            final int int3 = stream.readInt();
            enterNote(stream.readInt(), -1);
            this.dialogSel = (byte) int3;
            pendingStream = stream;
            stream.setRunning(false);
        } else if (s.equals("getNoteSelect")) {
            stream.returnInt(this.dialogSel);
        } else if (s.equals("setNoteInfo")) {
            final String string = stream.readString();
            final String string2 = stream.readString();
            // No actions means the note shows its description only (subState 2); otherwise the
            // action list comes first (subState 0).
            if (string2.equals("")) {
                this.noteActions = null;
                this.subState = 2;
            } else {
                this.noteActions = RandomUtil.split(string2, '|');
                this.subState = 0;
                // Note 4 offers items side by side: each of its actions is the "type,id" of one.
                if (selectedNote == 4) {
                    noteItems = new Item[this.noteActions.length];
                    for (int i = 0; i < noteItems.length; ++i) {
                        final String[] ref = RandomUtil.split(this.noteActions[i], ',');
                        // An action without a comma, or with parts that are not numbers, throws
                        // here.
                        noteItems[i] = Item.createItem(Integer.parseInt(ref[0]), Integer.parseInt(ref[1]));
                    }
                }
            }

            this.noteDescriptions = RandomUtil.split(string, '|');
            final int int4 = stream.readInt();
            // The array length is value / 10 + 1, and at most the first two entries are filled: 7
            // gives [7], and 37 gives [3, 7, 0, 0].
            this.moneyDigits = new byte[int4 / 10 + 1];
            if (this.moneyDigits.length == 1) {
                this.moneyDigits[0] = (byte) (int4 % 10);
            } else {
                this.moneyDigits[0] = (byte) (int4 / 10);
                this.moneyDigits[1] = (byte) (int4 % 10);
            }

            this.noteState = selectedNote;
            this.screenState = 6;
        } else if (s.equals("updateInfo")) {
            final String string3 = stream.readString();
            final String string4 = stream.readString();
            if (string4.equals("")) {
                this.noteActions = null;
            } else {
                this.noteActions = RandomUtil.split(string4, '|');
            }

            this.noteDescriptions = RandomUtil.split(string3, '|');
        } else if (s.equals("setCue")) {
            // Once a send result exists, the sending cue is hidden before the script's text is
            // pushed.
            if (this.sendResult != -1) {
                this.cueShown = false;
            }
            MainCanvas.pushText(stream.readString(), 2000, 200);
        } else if (s.equals("sendSms")) {
            // The stream waits, held as smsSession, until update hands it the result. The message
            // text is read before the address.
            stream.setRunning(false);
            smsSession = stream;
            this.smsText = stream.readString();
            this.sms = stream.readString();
            this.startSend();
            showCue("\u53d1\u9001\u4e2d...");
        } else if (s.equals("return")) {
            this.handleBackKey();
        } else if (s.equals("setRevival")) {
            // When the flag is set, the player becomes revivable with cooldown 20.
            this.reviveFlag = stream.readBoolean();
            if (this.reviveFlag) {
                this.player.setRevivable(true);
                this.player.cooldown = 20;
            }
        } else if (s.equals("setReturnState")) {
            this.returnState = (byte) stream.readInt();
        } else if (s.equals("getReturnState")) {
            stream.returnInt(this.returnState);
        } else if (s.equals("getNoteMoney")) {
            stream.returnInt(this.getMoney());
        } else if (s.equals("returnSend")) {
            this.returnSend = true;
        } else if (s.equals("blackWhite")) {
            this.blackWhiteMode = true;
        } else if (s.equals("isDrawNote")) {
            drawNotes = stream.readBoolean();
        }
    }

    /**
     * Sets the note and the return target, then asks the script's "main" entry to run. keepState
     * makes the following openNoteList keep these values, and the script can read the note through
     * "getSelect".
     */
    public static void enterNote(int note, int returnTo) {
        returnState = (byte) returnTo;
        selectedNote = (byte) note;
        dialogSel = 0;
        keepState = true;
        sendMessage("main");
    }

    /**
     * Returns the entry at dialogSel, or the first entry when dialogSel is past the end of the
     * array.
     */
    public int getMoney() {
        byte b = this.moneyDigits[0];
        if (this.dialogSel < this.moneyDigits.length) {
            b = this.moneyDigits[this.dialogSel];
        }
        return b;
    }

    /**
     * sendResult goes back to -1 before the thread starts, so handleInput blocks and update waits
     * until run() writes a result.
     */
    public void startSend() {
        this.sendResult = -1;
        this.sendThread = new Thread(this);
        this.sendThread.start();
    }

    /**
     * Runs on sendThread and uses the Wireless Messaging API: it opens a MessageConnection to the
     * address and sends smsText as a text message. It reports 1 only after both sending and
     * closing succeed; any exception reports 0.
     */
    public void run() {
        this.sending = true;
        MessageConnection connection;
        try {
            final String s = this.sms.startsWith("sms://") ?
                             this.sms :
                             new StringBuffer().append("sms://").append(this.sms).toString();
            connection = (MessageConnection) Connector.open(s);
            final TextMessage message = (TextMessage) connection.newMessage("text");
            if (connection.newMessage("text") == null || !(connection instanceof MessageConnection)) {
                this.sendResult = 0;
                return;
            }
            message.setAddress(s);
            message.setPayloadText(this.smsText);
            connection.send(message);
        } catch (IOException ex) {
            this.sendResult = 0;
            return;
        } catch (Throwable t) {
            this.sendResult = 0;
            return;
        }

        if (connection != null) {
            try {
                connection.close();
            } catch (Exception ex2) {
                this.sendResult = 0;
                return;
            }
            this.sendResult = 1;
            return;
        }
        this.sendResult = 0;
    }

    /**
     * Deletes "note12", then writes the fields in a fixed order that loadGame reads back; any
     * exception while writing is ignored. The slot count is stored as extraSlots - slotsPerType.
     */
    public static void saveGame() {
        final RecordStore saveStore = new RecordStore();
        RecordStore.removeStore("note12");
        saveStore.open("note12", 6);
        try {
            saveStore.writeInt(Item.extraSlots - Item.slotsPerType);
            saveStore.writeByte(Item.skillType);
            saveStore.writeByte(Item.weaponType);
            saveStore.writeByte(Item.physicType);
            saveStore.writeBoolean(Item.changed);
            saveStore.writeBoolean(Item.dirty);
            saveStore.writeBoolean(GameScene.canFly);
            saveStore.writeByte(GameScene.killNum);
            saveStore.close();
        } catch (Exception ex) {}
    }

    /**
     * Reads the same fields in the same order as saveGame, and only when the store opens. If a
     * read fails, the fields read before it keep their new values and the rest keep their old
     * ones.
     */
    public static void loadGame() {
        final RecordStore loadStore = new RecordStore();
        if (loadStore.open("note12", 1)) {
            try {
                Item.extraSlots = (short) loadStore.readInt();
                Item.skillType = loadStore.readByte();
                Item.weaponType = loadStore.readByte();
                Item.physicType = loadStore.readByte();
                Item.changed = loadStore.readBoolean();
                Item.dirty = loadStore.readBoolean();
                GameScene.canFly = loadStore.readBoolean();
                GameScene.killNum = loadStore.readByte();
                loadStore.close();
            } catch (Exception ex) {}
        }
    }
}
