/*
 * Implements the Renderer callbacks that run the game's menus, splash screens, score and extra
 * menus, confirm dialogs, the game screen and a record screen. Callers use enter when a screen is
 * shown, update and draw or paint on each frame, keyEvent for input, and getLoadSteps/loadStep,
 * getEnterSteps/enterStep and unload/leave for staged loading and release. The integer that update
 * returns tells the caller whether to stay on the screen or move on. Level progress, layouts and
 * mode flags live in static fields that Game, Player and the menus also read. Progress is kept in
 * the "gamedata" record and the language plus one flag in the "settings" record, and the
 * constructor reads both. Music is picked on a later frame through musicPending, and lastMusic
 * makes sure a track restarts only when the choice changes.
 */
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu and screen callbacks of the game: drawing, input, saved progress and settings.
 */
public class GameScreen implements Renderer {
    /**
     * In this class the controller is used only to switch the language, from doAction and
     * loadSettings.
     */
    private GameController controller;
    /**
     * Built by the constructor and driven by update, draw and keyEvent on screen 32. Its resources
     * are released by unload for id 2, and by update when a game ends with result 2 and no score
     * is submitted.
     */
    public static Game gameLogic;
    private Animation firstSplash;
    private Animation secondSplash;
    private int idleTimeout = 5000;
    private Animation mainPanel;
    public static Animation[] sliderSprites;
    public static Animation sliderTrack;
    /**
     * Set by keyEvent when select is pressed on splash screens 24 or 25; update reads it to leave
     * those screens early with -2.
     */
    private boolean splashSkipped;
    /**
     * Menu and screen id from the latest enter call. The menu gives the selected index for
     * doAction and keyEvent and the item count for update on screen 15.
     */
    private DefaultView currentMenu;
    private int currentScreen;
    /**
     * Set by reset() and consumed on the next update that reaches the reset check.
     */
    private boolean pendingReset;
    /**
     * Music id from the last chooseMusic call, or -1 when nothing has been chosen since reset() or
     * setPaused(true). A -1 makes the next choice start playback.
     */
    private int lastMusic = -1;
    /**
     * Set from a confirm dialog result on screens 27 and 28; while true, music changes that
     * involve menu 28 are suppressed.
     */
    private boolean linkOpened;
    /**
     * Persisted in the "settings" record; it decides whether item 1 or item 7 of menu 0 is shown.
     * Action 2 sets it.
     */
    private boolean moreGamesSeen;
    /**
     * The from argument of the last enter call; chooseMusic checks it against 28.
     */
    private int previousScreen;
    /**
     * -1 until a language is known from property 7, a single available language, a saved record or
     * a language action. isActive(44) reports true while it stays -1. It is saved as one byte.
     */
    private int languageIndex = -1;
    /**
     * Matched against the last five key characters typed on screen 0, oldest first.
     */
    private static final int[] cheatSequence = new int[]{Canvas.KEY_NUM2, Canvas.KEY_NUM4, Canvas.KEY_NUM4, Canvas.KEY_NUM8,
            Canvas.KEY_NUM6};
    public static boolean cheatUnlocked;
    /**
     * Ring buffer of the latest key characters on screen 0, allocated on the first press;
     * keyHistoryPos modulo the sequence length picks the slot for the newest key.
     */
    private int[] keyHistory;
    private int keyHistoryPos;
    /**
     * Set by action 11 and cleared by actions 6 and the reset actions, and by update on screens 0,
     * 41 and 42; isActive(62) and isActive(63) report it.
     */
    private static boolean pausedFlag;
    /**
     * Message view opened by openPopup; paint draws it only on screen 0.
     */
    private DefaultView popup;
    /**
     * Milliseconds left before update closes the popup.
     */
    private int popupTimer;
    private boolean ready;
    /**
     * Taken once in the constructor from whether property 5 exists; it gates items 1 and 7 of menu
     * 0.
     */
    private boolean hasMoreGames;
    /**
     * True when the extra menu reports status 4, and refreshed from the extra menu's result in
     * update; it swaps the label of item 0 on menu 3.
     */
    private boolean isCompact = false;
    private ScoreMenu scoreMenu;
    private ExtraMenu extraMenu;
    /**
     * Set true only by entering screen 32 and false by entering screens 0, 42, 10 or 4; other
     * screens leave it as it was.
     */
    private boolean isPlaying;
    /**
     * Taken once from extra menu feature 2; it gates opening that menu at load time and
     * isActive(45).
     */
    private boolean canSave;
    /**
     * Taken once from score menu feature 2; it gates opening that menu at load time and
     * isActive(47).
     */
    private boolean hasScores;
    private boolean skipPending;
    /**
     * Monospace small-font layout used by menus 7 and 8. If createLayout throws, it keeps its
     * previous value.
     */
    public static Object[] smallLayout;
    public static Object[] labelsA;
    public static Object[] selectedLayout;
    /**
     * Layout for item 1 of menu 0, built by loadAltLayout and cleared by resetAltLayout when id 0
     * is unloaded.
     */
    private Object[] alternateLayout;
    public static Object[] itemLayout;
    private boolean altReady;
    /**
     * Selected index saved by action 3 so that enter can select it again; -1 means there is
     * nothing to restore.
     */
    private int restoreIndex = -1;
    /**
     * Static, so one instance's pending request is visible to the next; the constructor clears it.
     */
    public static boolean musicPending;
    /**
     * Set when screen 65536 is entered and cleared when screen 32 is entered; isActive(56) reports
     * it.
     */
    private boolean helpShown;
    /**
     * Two-slot state passed to Game.initState, updateState, paintState and keyState for screen
     * 65537.
     */
    private Object[] stateHolder;
    public static int currentLevel;
    /**
     * One status per level, 20 entries. Status 2 shows a level item in state 1, and statuses 0 and
     * 3 show state 0.
     */
    public static int[] levelStatus;
    public static boolean bonusMode;
    /**
     * Direction and fire bits on screen 43: 1 for key 4, 2 for key 6, 4 for key 2, 8 for key 8, 16
     * for key 5.
     */
    private int heldKeys;
    /**
     * Last soft-key command received on screen 43, reset to -1 once update consumes a command 15.
     */
    private int lastCommand = -1;
    private static boolean fireHeld;
    /**
     * While set, update on screen 15 keeps selecting the entry at Game.selectedLevel; any key
     * event on that screen clears it.
     */
    private static boolean selectLastLevel;
    private Animation recordSprite;
    /**
     * Set by initRecordScreen and cleared by the first update on screens 37, 38, 39 or 43 that
     * assigns the soft key.
     */
    private boolean softKeyPending;

    /**
     * The level defaults are written before loadGame, so they remain in place when no "gamedata"
     * record exists and are overwritten when one is read.
     */
    public GameScreen(GameController controller, Object[] labelsAIn, Object[] selectedLayoutIn, Object[] itemLayoutIn) {
        this.controller = controller;
        gameLogic = new Game(labelsAIn, selectedLayoutIn, itemLayoutIn);
        stateHolder = new Object[2];
        // Fills the two slots used later by the screen 65537 branches of update, draw and
        // keyEvent.
        Game.initState(stateHolder);
        helpShown = false;
        // Init level status
        levelStatus = new int[20];
        itemLayout = itemLayoutIn;
        labelsA = labelsAIn;
        selectedLayout = selectedLayoutIn;
        ready = false;

        // Only the presence of property 5 matters, not its value.
        hasMoreGames = Device.getProperty(5) != null;

        scoreMenu = Device.getScoreMenu();
        hasScores = scoreMenu.hasFeature(2);

        extraMenu = Device.getExtraMenu();
        // The same status-4 test that makes saveGame return early, read here for the label of menu
        // 3.
        isCompact = extraMenu.getStatus() == 4;
        canSave = extraMenu.hasFeature(2);

        try {
            Object[] layout = new Object[11];
            DefaultView.createLayout(layout, null, null, Font.getFont(Font.FACE_MONOSPACE,
                    Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
            smallLayout = layout;
        } catch (IOException e) {
        }

        lastMusic = -1;
        // Level 0 gets status 0 and every other level status 2; update shows status 2 as item
        // state 1 and status 0 or 3 as item state 0.
        if (levelStatus.length > 0) {
            levelStatus[0] = 0;
            if (levelStatus.length > 1) {
                for (int i = 1; i < 20; i++) {
                    levelStatus[i] = 2;
                }
            }
        }

        // Restore persisted progress
        loadGame();

        // Runs after loadGame; the two records are independent, and this one may switch the
        // language through controller.
        loadSettings();
        // Clears a request that an earlier instance may have left in this static field, because no
        // screen has been entered yet.
        musicPending = false;
    }

    /**
     * Closing before dropping the reference, so a later openPopup never leaves an earlier view
     * open.
     */
    private void closePopup() {
        if (popup != null) {
            popup.close();
            popup = null;
        }
    }

    /**
     * Centres a popup covering three quarters of the screen, minus the soft-key strip in height.
     * Shift binds looser than minus, so x is (screen width - popup width) >> 1; a 240 px wide
     * screen gives width 180 and x 30. The popup closes itself once update has counted popupTimer
     * down from 2000.
     */
    private void openPopup() {
        int width = Device.getWidth() - (Device.getWidth() >> 2);
        int height = Device.getHeight() - (Device.getHeight() >> 2) - Device.getSoftKeyHeight();
        int x = Device.getWidth() - width >> 1;
        int y = Device.getHeight() - height >> 1;
        popupTimer = 2000;
        DefaultView popup = new DefaultView();
        popup.init(1, 1, 3);
        popup.setItem(0, 1, Device.getText(26), null, -1);
        popup.setOption(1, 0);
        popup.setStyle(4);
        popup.setBounds(x, y, width, height);
        this.popup = popup;
    }

    /**
     * Used by update to decide whether a pending reset should restart the music or simply be
     * dropped.
     */
    public boolean isShowingMessage() {
        return (Game.state == 3) || (Game.state == 1) || (Game.state == 2) || Game.overlayActive;
    }

    public void reset() {
        pendingReset = true;
        lastMusic = -1;
    }

    /**
     * Per-frame update for the given screen. Returns -1 to stay on the screen; -2, -3,
     * 11, 12 and 13 are the results the branches below hand back.
     */
    public int update(int screen, int elapsed) {
        // Music asked for by enter is chosen here on the following frame rather than during
        // the menu switch itself.
        if (musicPending) {
            chooseMusic(currentScreen);
            musicPending = false;
        }

        // Runs on every frame, before the skip check, whenever screen 32 has not been entered
        // since the last menu screen.
        if (!isPlaying) {
            GameBase.skipFrame();
        }
        // Set by skipNextUpdate(): the next frame returns 0 before Device.tick, so that frame's elapsed
        // time is never applied.
        if (skipPending) {
            skipPending = false;
            return 0;
        }
        Device.tick(elapsed);

        // While a message is showing, the flag is dropped and no music is chosen. Otherwise screen
        // 32 returns 11 before the game logic runs that frame, and other screens have their music
        // chosen again.
        if (pendingReset) {
            if (!isShowingMessage()) {
                pendingReset = false;
                if (screen == 32) {
                    return 11;
                }
                chooseMusic(screen);
            } else {
                pendingReset = false;
            }
        }

        // Screens without a case here fall through to the popup countdown and return -1.
        switch (screen) {
            case 0:
            case 41:
            case 42:
                if (pausedFlag) {
                    pausedFlag = false;
                }
                // mainPanel is assigned by the last load step of id 0, so these screens need that
                // group loaded first.
                mainPanel.update(elapsed);
                break;
            case 24:
                // Clearing the flag here keeps it from ending screen 25 on that screen's first
                // frame.
                if (splashSkipped || firstSplash.isFinished()) {
                    splashSkipped = false;
                    return -2;
                }
                firstSplash.update(elapsed);
                break;
            case 25:
                if (splashSkipped) {
                    return -2;
                }
                if (secondSplash.isFinished()) {
                    return -2;
                }
                secondSplash.update(elapsed);
                break;
            case 10:
                mainPanel.update(elapsed);
                break;
            case 26:
                // Any non-zero result from the score menu leaves screen 26 with -3; screens 33 and
                // 36 below leave with -2 instead.
                int r = scoreMenu.update(elapsed);
                if (r != 0) {
                    return -3;
                }
                mainPanel.update(elapsed);
                break;
            case 33:
            case 36:
                if (scoreMenu.update(elapsed) != 0) {
                    return -2;
                }
                mainPanel.update(elapsed);
                break;
            case 15:
                // Relies on the menu having no more items than levelStatus has entries. The entry
                // equal to Game.selectedLevel is selected only while selectLastLevel is set by
                // entering screen 15.
                for (int i = 0; i < currentMenu.getItemCount(); i++) {
                    if (levelStatus[i] == 2) {
                        currentMenu.setItemState(i, 1);
                    } else if (levelStatus[i] == 0 || levelStatus[i] == 3) {
                        currentMenu.setItemState(i, 0);
                    }
                    if (i == Game.selectedLevel && selectLastLevel) {
                        currentMenu.select(i);
                        currentLevel = i;
                    }
                }
                break;
            case 28:
            case 27:
                int dialogResult = ConfirmDialog.update(elapsed);
                if (dialogResult != 0) {
                    // Remembers whether the dialog ended with 1; while set, enter and
                    // chooseMusic leave the music alone for menu 28.
                    linkOpened = (dialogResult == 1);
                    return -3;
                }
                break;
            case 29:
            case 30:
            case 31:
            case 34:
            case 35:
                // Any non-zero result ends these screens and records whether that result was 4.
                // Screen 31 leaves with -3 and the rest with -2.
                int m = extraMenu.update(elapsed);
                if (m != 0) {
                    isCompact = (m == 4);
                    if (screen == 31) {
                        return -3;
                    }
                    return -2;
                }
                break;
            case 32:
                // lastMusic is -1 after reset() or setPaused(true), so the game music is restarted
                // on the first game frame after either.
                if (lastMusic == -1) {
                    chooseMusic(32);
                }
                // Game result 1 leaves with 11. Result 2 submits the level number unless the key
                // sequence was entered; it returns 12 when score menu feature 1 exists, without
                // releasing the game, and otherwise releases it and returns 13.
                int g = gameLogic.update(elapsed);
                if (g == 1) {
                    return 11;
                }
                if (g == 2) {
                    if (!cheatUnlocked) {
                        int levelNum = Game.levelNumber;
                        scoreMenu.submit(0, new int[]{levelNum}, "Lvl.");
                        if (scoreMenu.hasFeature(1)) {
                            return 12;
                        }
                    }
                    gameLogic.release();
                    return 13;
                }
                break;
            case 65537:
                // State results map 2 to -2, 3 to -3 and 1 to 11; any other value stays on the
                // screen.
                int result = Game.updateState(stateHolder, elapsed);
                if (result == 2) {
                    return -2;
                }
                if (result == 3) {
                    return -3;
                }
                if (result == 1) {
                    return 11;
                }
                break;
            case 37:
            case 38:
            case 39:
            case 43:
                // Fire (set by keyEvent) or an event 15 recorded in lastCommand ends these screens;
                // both are consumed so the next visit starts clear.
                if (fireHeld || lastCommand == 15) {
                    fireHeld = false;
                    lastCommand = -1;
                    return -2;
                }
                // The soft key is set once per initRecordScreen call, on the first frame that reaches
                // here.
                if (softKeyPending) {
                    Device.setSoftKey(15, 3);
                    softKeyPending = false;
                }
                recordSprite.update(elapsed);
                break;
        }

        // Counts down on every screen, not only on screen 0 where the popup is painted. With 50 ms
        // frames the 2000 ms popup closes on the 40th frame.
        if (popupTimer > 0) {
            popupTimer -= elapsed;

            if (popupTimer <= 0) {
                closePopup();
            }
        }

        return -1;
    }

    /**
     * Called by enterStep for screen 43. The sprite created here is released by leave(43).
     */
    public void initRecordScreen() {
        recordSprite = AnimationRegistry.createAnimation(65713);
        softKeyPending = true;
    }

    /**
     * The sprite is centred and the text starts a quarter of the way across and an eighth of the
     * way down plus 10; a 240 x 320 screen puts the text at (60, 50).
     */
    public void paintRecordScreen(Graphics g) {
        recordSprite.draw(Device.getWidth() >> 1, Device.getHeight() >> 1);
        Device.drawText(g, Device.getText(102), itemLayout,
                Device.getWidth() >> 2, (Device.getHeight() >> 3) + 10, 0, 0, 3);
    }

    /**
     * Draws the sprite at a fixed (85, 70) whatever the screen size, after filling the whole
     * screen.
     */
    private void paintSecondSplash(Graphics g) {
        Painter graphics = Device.getPainter();
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, Device.getWidth(), Device.getHeight());
        secondSplash.draw(85, 70);
    }

    /**
     * Covers splash, dialog, score, extra, game, record and state screens; ordinary menu screens
     * are drawn through paint. Screens 37 to 40 get only a fill.
     */
    public void draw(int screen, Graphics graphics) {
        Painter canvas = Device.getPainter();
        canvas.setGraphics(graphics);
        switch (screen) {
            case 24:
                canvas.setColor(16777215);
                canvas.fillRect(0, 0, Device.getWidth(), Device.getHeight());
                firstSplash.draw(Device.getWidth() >> 1, Device.getHeight() >> 1);
                break;
            case 25:
                this.paintSecondSplash(graphics);
                break;
            case 26:
            case 33:
            case 36:
                paintFrame(graphics, screen);
                scoreMenu.paint(graphics);
                break;
            case 27:
            case 28:
                paintFrame(graphics, screen);
                ConfirmDialog.paint(graphics);
                break;
            case 29:
            case 30:
            case 31:
            case 34:
            case 35:
            case 41:
            case 42:
                paintFrame(graphics, screen);
                extraMenu.paint(graphics);
                break;
            case 32:
                gameLogic.paint(graphics);
                break;
            case 37:
            case 38:
            case 39:
            case 40:
                canvas.setColor(0);
                canvas.fillRect(0, 0, Device.getWidth(), Device.getHeight());
                break;
            case 43:
                paintRecordScreen(graphics);
                break;
            case 65537:
                Game.paintState(stateHolder, graphics);
                break;
        }
    }

    /**
     * Called when a screen is shown, with from as the screen being left. It saves progress on the
     * screens that need it and arranges for music to be chosen on the next update.
     */
    public void enter(int from, int screen, DefaultView menu) {
        if (screen == 0 || screen == 42) {
            isPlaying = false;
            // Coming back from dialog menu 28 selects item 7; otherwise a selection saved by
            // action 3 is restored once.
            if (from == 28) {
                menu.select(7);
            } else if (restoreIndex != -1) {
                menu.select(restoreIndex);
                restoreIndex = -1;
            }
        } else if (screen == 10 || screen == 4) {
            isPlaying = false;
            saveGame();
        } else if (screen == 15) {
            saveGame();
            selectLastLevel = true;
        } else if (screen == 32) {
            isPlaying = true;
            helpShown = false;
        } else if (screen == 65536) {
            helpShown = true;
            saveGame();
        } else if (screen == 40) {
            saveGame();
            // Progress is saved before the exit request so the record is written first.
            Engine.getInstance().exitRequested = true;
        }

        // Leaving screen 4 saves the language and the flag in case they changed there.
        if (from == 4) {
            saveSettings();
        }

        previousScreen = from;
        if (!linkOpened || from != 28) {
            // Choose the music on the next frame
            musicPending = true;
        }
        currentMenu = menu;
        currentScreen = screen;
    }

    /**
     * Builds the alternate item layout once. If loading fails, alternateLayout stays as
     * itemLayout, and altReady is still set so the load is not retried until resetAltLayout.
     */
    private void loadAltLayout(int i) {
        // Only index 0 does anything. The fallback assignment comes first so that a failed load
        // still leaves a usable layout.
        if (i == 0 && !altReady) {
            alternateLayout = itemLayout;
            try {
                Object[] altData = Animation.loadFrames(
                        65554
                );
                Object[] graphicMenuData = new Object[11];
                DefaultView.createLayout(
                        graphicMenuData,
                        altData,
                        Device.getAsset(65540),
                        null,
                        16711680, 0
                );
                alternateLayout = graphicMenuData;
            } catch (IOException e) {
            }
            altReady = true;
        }
    }

    private void resetAltLayout() {
        alternateLayout = null;
        altReady = false;
    }

    /**
     * Key handler. type 0 is a press, 1 a release and 3 a soft-key command whose id is in key;
     * keyChar is the key character.
     */
    public void keyEvent(int screen, int key, int type) {
        // type 3 events carry a command id in key, so keyChar is meaningful only for presses and
        // releases.
        int keyChar = Device.getKeyChar(key);
        // select is set by a press of character 53 or by a type 3 event whose key action is 0;
        // screens 24 and 25 use it to leave.
        boolean select = (type == 0 && keyChar == Canvas.KEY_NUM5) || (type == 3 && Device.getKeyAction(key) == 0);

        switch (screen) {
            case 0:
                // Cheat code: keys 2, 4, 4, 8, 6
                if (type == 0 && Device.getProperty(16) != null) {
                    if (keyHistory == null) {
                        keyHistory = new int[cheatSequence.length];
                    }
                    keyHistory[keyHistoryPos % cheatSequence.length] = keyChar;
                    boolean mismatch = false;
                    for (int i = 0; i < cheatSequence.length && !mismatch; i++) {
                        if (keyHistory[(keyHistoryPos + i + 1) % cheatSequence.length] != cheatSequence[i]) {
                            mismatch = true;
                        }
                    }
                    if (!mismatch) {
                        cheatUnlocked = true;
                        openPopup();
                    }
                    // The position advances after the check, so the next press overwrites the
                    // oldest slot.
                    keyHistoryPos++;
                }
                break;
            case 7:
                // Soft command 6 on screen 7 asks the engine to exit.
                if (type == 3 && key == 6) {
                    Engine.getInstance().exitRequested = true;
                }
                break;
            case 8:
                // Pressing 2 or 8 on menu 8 loads the language at the index selected when the key
                // event arrives, using the second column of the language table.
                if (type == 0 && (keyChar == Canvas.KEY_NUM2 || keyChar == Canvas.KEY_NUM8)) {
                    int index = currentMenu.getSelectedIndex();
                    Device.loadLanguage(0, Device.getLanguages()[index][1]);
                }
                if (type == 3 && key == 6) {
                    Engine.getInstance().exitRequested = true;
                }
                break;
            case 43:
                if (type == 0 || type == 1) {
                    // Direction and fire bits held down
                    int bit = 0;
                    // Press sets the key's bit in heldKeys and release clears it, so several
                    // directions can be held at once. Character 53 sets fireHeld on both press and
                    // release.
                    switch (keyChar) {
                        case Canvas.KEY_NUM4: {
                            bit = 1;
                            break;
                        }
                        case Canvas.KEY_NUM2:{
                            bit = 4;
                            break;
                        }
                        case Canvas.KEY_NUM6:{
                            bit = 2;
                            break;
                        }
                        case Canvas.KEY_NUM8:{
                            bit = 8;
                            break;
                        }
                        case Canvas.KEY_NUM5:{
                            bit = 16;
                            fireHeld = true;
                            break;
                        }
                    }
                    if (bit != 0 && type == 0) {
                        heldKeys |= bit;
                    } else if (bit != 0) {
                        heldKeys &= ~bit;
                    }
                    break;
                }
                if (type == 3) {
                    lastCommand = key;
                    break;
                }
                break;
            case 15:
                if (type == 0 || type == 1) {
                    // Any press or release stops update from forcing the selection back to
                    // Game.selectedLevel.
                    selectLastLevel = false;
                    currentLevel = currentMenu.getSelectedIndex();
                    // Key 7 after the key sequence turns every status-2 level into status 0, which
                    // update then shows as item state 0.
                    if (cheatUnlocked && keyChar == Canvas.KEY_NUM7) {
                        for (int i = 0; i < levelStatus.length; i++) {
                            if (levelStatus[i] == 2) {
                                levelStatus[i] = 0;
                            }
                        }
                    }
                }
                break;
            case 24:
            case 25:
                if (select) {
                    splashSkipped = true;
                }
                if (type == 3 && key == 6) {
                    Engine.getInstance().exitRequested = true;
                    break;
                }
                break;
            case 27:
            case 28:
                // Dialog, game, score and extra menu screens hand their keys on unchanged.
                ConfirmDialog.keyEvent(key, type);
                break;
            case 32:
                gameLogic.keyEvent(key, type);
                break;
            case 26:
            case 33:
            case 36:
                scoreMenu.keyEvent(key, type);
                break;
            case 29:
            case 30:
            case 31:
            case 34:
            case 35:
                extraMenu.keyEvent(key, type);
                break;
            case 37:
            case 38:
            case 39:
                gameLogic.keyEvent(key, type);
                break;
            case 65537:
                Game.keyState(stateHolder, key, type);
                break;
        }
    }

    /**
     * Answers visibility and enable conditions by id; ids not listed are false.
     */
    public boolean isActive(int condition) {
        switch (condition) {
            default: {
                return false;
            }
            case 49: {
                return extraMenu.hasFeature(5);
            }
            case 48: {
                return extraMenu.hasFeature(3);
            }
            case 47: {
                return hasScores;
            }
            case 46: {
                return true;
            }
            case 45: {
                return canSave;
            }
            case 65541:
            case 58:
            case 57: {
                return bonusMode;
            }
            case 52: {
                return true;
            }
            case 60: {
                return Game.newRecord || Game.newBest;
            }
            case 59: {
                return Game.levelCleared;
            }
            case 50:
            case 51:
            case 53:
            case 54:
            case 55:
            case 61: {
                return false;
            }
            case 56: {
                return helpShown;
            }
            case 62:
            case 63: {
                return pausedFlag;
            }
            case 65539: {
                return Game.gameCompleted;
            }
            case 44: {
                return languageIndex == -1;
            }
        }
    }

    /**
     * Views of type 4 or 5 get a plain fill behind them instead of the gradient frame.
     */
    public void paint(int screen, Graphics graphics, DefaultView v) {
        if (this.isListMode(v)) {
            Painter painter = Device.getPainter();
            painter.setColor(16777215);
            painter.fillRect(0, 0, Device.getWidth(), Device.getHeight());
        } else {
            paintFrame(graphics, screen);
        }
        v.paint(graphics);
        if (screen == 0 && popup != null) {
            popup.paint(graphics);
        }
    }

    /**
     * The gradient fills the whole screen in two-row bands; the main panel sprite is added only on
     * the main, score and related screens listed.
     */
    private void paintFrame(Graphics g, int screen) {
        fillGradient(g, 0, 0, Device.getWidth(), Device.getHeight(), 463914, 946851, 2);
        if (screen == 0 || screen == 10 || screen == 42 || screen == 41 || screen == 26 || screen == 33 || screen == 36) {
            mainPanel.draw(Device.getWidth() >> 1, Device.getHeight() >> 1);
        }
    }

    /**
     * Fills a rectangle at (x, y), width by height pixels, blending from topColor at the top towards
     * bottomColor, in bands of band rows. Equal colours give one solid fill.
     */
    public static void fillGradient(Graphics g, int x, int y, int width, int height, int topColor, int bottomColor, int band) {
        // With height 100 and band 2 there are 50 bands, and the band at row 98 uses start + 98 *
        // delta / 99. A negative delta rounds towards zero in integer division.
        if (topColor != bottomColor) {
            // Vertical gradient drawn in bands of band rows
            int red = (topColor & 16711680) >> 16;
            int green = (topColor & 65280) >> 8;
            int blue = topColor & 255;
            int redDelta = ((bottomColor & 16711680) >> 16) - red;
            int greenDelta = ((bottomColor & 65280) >> 8) - green;
            int blueDelta = (bottomColor & 255) - blue;
            int i = 0;
            while (i < height) {
                // The last band is cut to the remaining rows: height 10 and band 4 gives bands at rows
                // 0, 4 and 8 with heights 4, 4 and 2.
                if (i + band > height) {
                    band = height - i;
                }
                // Each band uses the colour of its top row, start + i * delta / (height - 1), so row
                // height - 1 would get exactly bottomColor.
                g.setColor(red + i * redDelta / (height - 1), green + i * greenDelta / (height - 1), blue + i * blueDelta / (height - 1));
                g.fillRect(x, y + i, width, band);
                i += band;
            }
        } else {
            g.setColor(topColor);
            g.fillRect(x, y, width, height);
        }
    }

    /**
     * Applies menu actions by id; unknown ids do nothing.
     */
    public void doAction(int screen, int action) {
        switch (action) {
            case 2: {
                moreGamesSeen = true;
                break;
            }
            case 3: {
                // restoreIndex is picked up by enter on the next visit to screen 0 or 42, so the
                // same item is selected again.
                restoreIndex = currentMenu.getSelectedIndex();
                // Action 3 starts a normal game from level 0 and refills lives to 2 only if they
                // are spent.
                bonusMode = false;
                Game.levelNumber = 0;
                gameLogic.restart();
                if (Game.lives <= 0) {
                    Game.lives = 2;
                }
                break;
            }
            case 4: {
                // Action 4 starts a bonus run from stage 0 with fresh attempts, time, lives,
                // continues and score before restarting the game.
                bonusMode = true;
                Game.bonusRounds = 0;
                Game.bonusStage = 0;
                Game.bonusAttempts = 3;
                Game.bonusTime = 30000;
                Game.bonusTimeStep = 5000;
                Game.bonusLives = 2;
                Game.bonusContinues = 1;
                Player.bonusPowered = false;
                Game.bonusScore = 0;
                Game.levelNumber = 0;
                gameLogic.restart();
                break;
            }
            case 6: {
                gameLogic.quit();
                pausedFlag = false;
                break;
            }
            case 11: {
                pausedFlag = true;
                break;
            }
            case 14:
            case 35: {
                // Action 35 reads item 0 and action 14 reads item 1, which match the items that
                // applyStep step 2 fills on menus 4 and 10.
                int item = (action == 35) ? 0 : 1;
                setMusicOn(currentMenu.getItemValue(item) != 0);
                Device.playMusic(65542, 1);
                saveSettings();
                break;
            }
            case 39: {
                // The index is stored before the comparison, so it is saved only when the language
                // actually changes.
                languageIndex = currentMenu.getSelectedIndex();
                if (languageIndex != Device.getLanguageIndex()) {
                    controller.setLanguage(languageIndex);
                    saveSettings();
                }
                break;
            }
            case 44: {
                languageIndex = currentMenu.getSelectedIndex();
                controller.setLanguage(languageIndex);
                saveSettings();
                break;
            }
            case 15:
            case 16:
            case 17:
            case 36:
            case 37:
            case 38:
            case 41: {
                // These actions wipe all progress, including the stored game record, and clear the
                // pause flag.
                this.resetGame();
                pausedFlag = false;
                break;
            }
            case 33: {
                // Action 33 starts a new game with fresh lives, continues and power flags for both
                // normal and bonus play, but keeps level progress.
                gameLogic.newGame();
                Game.lives = 2;
                Game.bonusLives = 2;
                Player.powered = false;
                Player.bonusPowered = false;
                Game.continues = 1;
                Game.bonusContinues = 1;
                break;
            }
            case 42: {
                setMusicOn(true);
                break;
            }
            case 43: {
                setMusicOn(false);
                break;
            }
        }
    }

    /**
     * Menu 0 items 0 and 4 take their labels from the extra and score menus. Menu 3 item 0 uses
     * text 24 in compact mode.
     */
    public String getLabel(int screen, int textId, int item) {
        if (screen == 3) {
            if (item == 0 && isCompact) {
                textId = 24;
            }
        } else if (screen == 0) {
            if (item == 0) {
                return extraMenu.getLabel();
            }
            if (item == 4) {
                return scoreMenu.getLabel();
            }
        }
        String label = Device.getText(textId);
        // An empty text becomes null; for menu 0 items 0 and 4 a null label also hides the item
        // through isItemEnabled.
        if (label != null && label.length() == 0) {
            return null;
        }
        return label;
    }

    /**
     * Step 1 sets font layouts on the language menus, step 2 fills the sound item from the sound
     * mode (mode 0 gives 0, any other mode 1), and step 3 sets a soft key.
     */
    public void applyStep(int screen, DefaultView menu, int step) {
        if (step != 0) {
            if (step == 1) {
                switch (screen) {
                    case 7: {
                        menu.setLayouts(smallLayout, smallLayout, smallLayout);
                        break;
                    }
                    case 8: {
                        menu.setLayouts(null, smallLayout, smallLayout);
                        break;
                    }
                }
            } else if (step == 2) {
                int value;
                if (Device.getSoundMode() == 0) {
                    value = 0;
                } else {
                    value = 1;
                }
                switch (screen) {
                    case 4: {
                        menu.setItemValue(0, value);
                        break;
                    }
                    case 10: {
                        menu.setItemValue(1, value);
                        break;
                    }
                }
            } else if (step == 3) {
                switch (screen){
                    case 8:
                    case 7:{
                        Device.setSoftKey(6, 4);
                        break;
                    }
                }
            }
        }
    }

    public boolean isVisible(int target) {
        switch (target) {
            default: {
                return true;
            }
            case 9: {
                // Target 9 is hidden when only one language is available.
                return Device.getLanguages().length != 1;
            }
        }
    }

    /**
     * Single-row or single-column views report true.
     */
    public boolean isWrapping(int columns, int rows) {
        return rows == 1 || columns == 1;
    }

    /**
     * Number of load steps for each id; loadStep is then called with offsets 0 up to this count
     * minus one, and the branches there must cover exactly that range.
     */
    public int getLoadSteps(int group) {
        switch (group) {
            default: {
                return 0;
            }
            case 0: {
                // One step for the alternate layout, one per page and one for the main panel: 3
                // pages give 5 steps, with offset 0 for the layout, offsets 1 to 3 for pages 0 to
                // 2 and offset 4 for the panel.
                return AnimationRegistry.getPageCount(1) + 2;
            }
            case 2: {
                // Pages come first in loadStep, then the game's own steps, so the game receives
                // offsets starting at 0.
                return gameLogic.getLoadSteps() + AnimationRegistry.getPageCount(4);
            }
            case 3: {
                // Offset 0 may open the extra menu and offset 1 the score menu; offset 2 does
                // nothing.
                return 3;
            }
            case 4: {
                return AnimationRegistry.getPageCount(0) + 3;
            }
            case 5:
            case 6:
            case 7: {
                return 0;
            }
        }
    }

    public void loadStep(int group, int offset) {
        switch (group) {
            default: {
                break;
            }
            case 4: {
                if (offset == 0) {
                    firstSplash = new Animation(65556);
                    break;
                }
                if (offset == 1) {
                    createSecondSplash();
                    break;
                }
                if (offset == 2) {
                    onNoop();
                    break;
                }
                // Offsets 0 to 2 are the fixed steps above, so offset 3 becomes step 0 of group 0;
                // in total the steps of group 0 plus 3, as getLoadSteps(4) reports.
                AnimationRegistry.loadPage(0, offset - 3);
                break;
            }
            case 3: {
                // Both checks run for every offset, so offset 0 does not end the case early.
                if (offset == 0 && canSave) {
                    extraMenu.open();
                }
                if (offset == 1 && hasScores) {
                    scoreMenu.open();
                    break;
                }
                break;
            }
            case 0:
                if (offset == 0) {
                    if (!altReady) {
                        this.loadAltLayout(offset);
                    }
                    break;
                }
                // The alternate layout takes offset 0, so offset 1 loads page 0; the step after
                // the last page fetches the main panel.
                offset--;
                if (offset < AnimationRegistry.getPageCount(1)) {
                    AnimationRegistry.loadPage(1, offset);
                    break;
                }
                mainPanel = AnimationRegistry.getAnimation(65594);
                break;
            case 2:
            case 5: {
                // Group 4 steps come first and the game's own load steps follow, matching
                // getLoadSteps(2).
                if (offset < AnimationRegistry.getPageCount(4)) {
                    AnimationRegistry.loadPage(4, offset);
                    break;
                }
                offset -= AnimationRegistry.getPageCount(4);
                gameLogic.step(offset);
                break;
            }
        }
    }

    /**
     * Releases what loadStep loaded for the same id. firstSplash is released without a null check, so
     * id 4 expects its loading to have run.
     */
    public void unload(int group, int mode) {
        switch (group) {
            case 0: {
                resetAltLayout();
                AnimationRegistry.unload(1);
                // After references are dropped, a collection is requested to free the released
                // images.
                System.gc();
                break;
            }
            case 2: {
                gameLogic.release();
                AnimationRegistry.unload(4);
                System.gc();
                break;
            }
            case 4: {
                firstSplash.release();
                firstSplash = null;
                if (secondSplash != null) {
                    secondSplash.release();
                    secondSplash = null;
                }
                System.gc();
                break;
            }
            case 6: {
                System.gc();
                break;
            }
            case 7: {
                System.gc();
                break;
            }
        }
    }

    /**
     * The count returned here bounds the steps passed to enterStep for the same screen.
     */
    public int getEnterSteps(int screen) {
        switch (screen) {
            default: {
                return 0;
            }
            case 32: {
                if (bonusMode && Game.levelCleared) {
                    // Eight steps match enterStep's bonus branch, which advances the stage at step
                    // 0 and collects garbage at step 7.
                    return 8;
                }
                return 1;
            }
            case 39:
            case 31:
            case 28:
            case 27:
            case 26: {
                // These screens return 100 steps, but enterStep acts only at steps 1 and 2.
                return 100;
            }
            case 43: {
                return 1;
            }
        }
    }

    /**
     * Every screen uses 75.
     */
    public int getKeyRepeatDelay(int screen) {
        return 75;
    }

    /**
     * true stops the music and clears lastMusic so the next chooseMusic plays again; false
     * resumes the engine.
     */
    public void setPaused(int screen, boolean paused) {
        if (paused) {
            Device.stopMusic();
            lastMusic = -1;
        } else {
            Engine.getInstance().resume();
        }
    }

    /**
     * Runs each entry step of a screen. Score menu 26 and extra menu 31 are opened at step 1, and
     * dialogs accept at step 1 and save settings at step 2.
     */
    public void enterStep(int screen, int step) {
        switch (screen) {
            default: {
                break;
            }
            case 26: {
                if (step == 1) {
                    scoreMenu.hasFeature(0);
                    scoreMenu.open();
                    break;
                }
                break;
            }
            case 28:
            case 27: {
                if (step == 1) {
                    ConfirmDialog.accept();
                    break;
                }
                if (step == 2) {
                    saveSettings();
                    break;
                }
                break;
            }
            case 31: {
                if (step == 1) {
                    extraMenu.hasFeature(4);
                    extraMenu.open();
                    break;
                }
                break;
            }
            case 32:
            case 39: {
                // Only a cleared bonus level does work here. Step 0 counts the round and advances
                // the stage, wrapping to 0 after the last one: with 3 stages the order is 0, 1, 2,
                // 0.
                if (bonusMode && Game.levelCleared) {
                    if (step == 0) {
                        Game.bonusRounds++;
                        if (Game.bonusStage < Device.bonusStages.length - 1) {
                            Game.bonusStage++;
                            gameLogic.nextBonusStage();
                        } else {
                            Game.bonusStage = 0;
                        }
                    }
                    // Every step, including step 0 after the stage change, is also passed to the
                    // game.
                    gameLogic.step(step);
                    if (step == 7) {
                        System.gc();
                    }
                }
                break;
            }
            case 43: {
                initRecordScreen();
                break;
            }
        }
    }

    private void onNoop() {
    }

    private void createSecondSplash() {
        secondSplash = new Animation(65557);
    }

    /**
     * Only screen 43 has cleanup. Clearing the record flags makes isActive(60) false afterwards.
     */
    public void leave(int screen, int mode) {
        switch (screen) {
            default: {
                return;
            }
            case 43: {
                if (recordSprite != null) {
                    recordSprite.release();
                }
                Game.newRecord = false;
                Game.newBest = false;
            }
        }
    }

    /**
     * Mode 3 turns music on and 0 off; applyStep step 2 reads mode 0 as off and any other mode as
     * on.
     */
    private void setMusicOn(boolean on) {
        Device.setSoundMode(on ? 3 : 0);
    }

    /**
     * Chooses the music for screen n and restarts it only when it differs from the last choice
     * kept in lastMusic. Screens without a choice stop the music.
     */
    private void chooseMusic(int screen) {
        // Both entering and leaving menu 28 keep the current music while linkOpened is set, and
        // lastMusic is not touched.
        if (linkOpened && (screen == 28 || previousScreen == 28)) {
            return;
        }
        int music = -1;
        switch (screen) {
            default: {
                break;
            }
            case 32: {
                // The game screen picks one of two tracks depending on whether the current level
                // is special.
                if (Game.isSpecialLevel(currentLevel)) {
                    music = 65544;
                    break;
                }
                music = 65543;
                break;
            }
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 21:
            case 22:
            case 23:
            case 26:
            case 33:
            case 36:
            case 65536:
            case 65537: {
                // All these menu screens share one track, so moving between them, say from 0 to
                // 15, keeps the music playing without a restart.
                music = 65541;
                break;
            }
        }
        // Stopping and then storing -1 makes the next screen with music start its track again.
        if (music == -1) {
            Device.stopMusic();
        } else if (music != lastMusic) {
            Device.playMusic(music, -1);
        }
        lastMusic = music;
    }

    /**
     * Writes the language as one byte followed by the flag; loadSettings reads them back in the
     * same order.
     */
    private void saveSettings() {
        Record settings = Record.create();
        settings.writeByte(languageIndex);
        settings.writeBoolean(moreGamesSeen);
        Device.saveRecord("settings", settings, 1);
    }

    /**
     * Property 7 or a single language gives a default, and a saved record overrides it. A saved
     * index outside the language list becomes 0.
     */
    private void loadSettings() {
        if (Device.getProperty(7) != null) {
            languageIndex = Device.getLanguageIndex();
        } else if (Device.getLanguages().length == 1) {
            languageIndex = 0;
        }
        Record settings = Device.loadRecord("settings");
        if (settings != null) {
            try {
                languageIndex = settings.readByte();
                if (languageIndex < 0 || languageIndex >= Device.getLanguages().length) {
                    languageIndex = 0;
                }
                // The language is applied only when a record exists. An EOF after the byte keeps
                // that language and leaves moreGamesSeen unchanged.
                controller.setLanguage(languageIndex);
                moreGamesSeen = settings.readBoolean();
            } catch (EOFException e) {
                // Corrupted settings record
            }
        }
    }

    /**
     * Returns level progress to the constructor's defaults and clears scores, lives, continues and
     * stage, then overwrites the stored game record with null.
     */
    private void resetGame() {
        currentLevel = 0;
        Game.selectedLevel = 0;
        if (levelStatus.length > 0) {
            levelStatus[0] = 0;
            if (levelStatus.length > 1) {
                for (int j = 1; j < 20; j++) {
                    levelStatus[j] = 2;
                }
            }
        }
        for (int j = 0; j < Game.levelScores.length; j++) {
            Game.levelScores[j] = 0;
        }
        Game.score = 0;
        Game.bonusScore = 0;
        Game.gameCompleted = false;
        Game.lives = 2;
        Player.powered = false;
        Game.continues = 1;
        Game.bonusStage = 0;
        Game.levelNumber = 0;
        Game.combo = 0;
        scoreMenu.reset();
        // Clear the stored game data
        Device.saveRecord("gamedata", null, 1);
    }

    /**
     * Skipped when the extra menu reports status 4 at call time or the key sequence was entered.
     * The field order here must match loadGame exactly.
     */
    private void saveGame() {
        if (Device.getExtraMenu().getStatus() == 4) {
            return;
        }
        if (cheatUnlocked) {
            return;
        }
        Record data = Record.create();

        // A leading byte that loadGame reads and ignores.
        data.writeByte(0);
        data.writeInt(currentLevel);
        // All 20 level statuses are written in index order.
        for (int i = 0; i < levelStatus.length; i++) {
            data.writeInt(levelStatus[i]);
        }
        data.writeInt(Game.score);
        data.writeBoolean(Game.gameCompleted);
        data.writeInt(Game.lives);
        data.writeBoolean(Player.powered);
        data.writeInt(Game.continues);
        data.writeInt(Game.selectedLevel);

        for (int i = 0; i < Game.levelScores.length; i++) {
            data.writeInt(Game.levelScores[i]);
        }

        Device.saveRecord("gamedata", data, 0);
    }

    /**
     * Reads the fields in the order saveGame writes them. A record that ends early leaves partial
     * values, which resetGame then overwrites along with the stored record.
     */
    private void loadGame() {
        Record data = Device.loadRecord("gamedata");
        if (data == null) {
            return;
        }
        try {
            data.readByte();
            currentLevel = data.readInt();
            for (int i = 0; i < levelStatus.length; i++) {
                levelStatus[i] = data.readInt();
            }
            Game.score = data.readInt();
            Game.gameCompleted = data.readBoolean();
            Game.lives = data.readInt();
            Player.powered = data.readBoolean();
            Game.continues = data.readInt();
            Game.selectedLevel = data.readInt();
            for (int i = 0; i < Game.levelScores.length; i++) {
                Game.levelScores[i] = data.readInt();
            }
        } catch (EOFException e) {
            // Truncated record: start over
            resetGame();
        }
    }

    /**
     * Consumed by the next update, which then returns 0 without ticking the device.
     */
    public void skipNextUpdate() {
        skipPending = true;
    }

    /**
     * Types 4 and 5 are sized to their content by applyBounds and drawn over a plain fill by
     * paint.
     */
    private boolean isListMode(DefaultView v) {
        return v.getType() == 4 || v.getType() == 5;
    }

    /**
     * Items reported false here are never added to the view by applyItem or applyChoiceItem; ids not
     * listed default to true.
     */
    private boolean isItemEnabled(int screen, int item) {
        switch (screen) {
            case 4: {
                if (item == 0) {
                    return true;
                }
                if (item == 1) {
                    return false;
                }
                if (item == 2) {
                    return false;
                }
                if (item == 4) {
                    // The language item appears only when there is more than one language to
                    // choose from.
                    return Device.getLanguages().length > 1;
                }
                if (item == 3) {
                    return false;
                }
                break;
            }
            case 0: {
                if (item == 8) {
                    return false;
                }
                if (item == 1) {
                    // Items 1 and 7 of menu 0 exclude each other: moreGamesSeen decides which one
                    // appears, and only when property 5 was present at start.
                    return hasMoreGames && !moreGamesSeen;
                }
                if (item == 7) {
                    return hasMoreGames && moreGamesSeen;
                }
                if (item == 4) {
                    return scoreMenu.getLabel() != null;
                }
                if (item == 0) {
                    return extraMenu.getLabel() != null;
                }
                if (item == 11) {
                    return false;
                }
                if (item == 5) {
                    return false;
                }
                break;
            }
            case 10: {
                if (item == 1) {
                    return true;
                }
                if (item == 2) {
                    return false;
                }
                if (item == 3) {
                    return false;
                }
                if (item == 4) {
                    return false;
                }
                break;
            }
        }
        return true;
    }

    /**
     * Language menus 8 and 9 ignore the given count and get one item per language, labelled from
     * the first column of the language table.
     */
    public void applyInit(int screen, DefaultView v, int columns, int count, int type) {
        if (screen == 8 || screen == 9) {
            String[][] languages = Device.getLanguages();
            v.init(columns, languages.length, type);
            // Language menu 8 uses action 44 and menu 9 action 39; doAction handles 39 by switching
            // only on an actual change and 44 by always switching.
            int action = ((screen == 8) ? 44 : 39);
            for (int i = 0; i < languages.length; ++i) {
                v.setItem(i, 0, languages[i][0], null, action);
            }
        } else {
            v.init(columns, count, type);
        }
    }

    public void applyAnimatedTitle(int screen, DefaultView v, String label, Animation anim, int mode) {
        // The text label is passed only when there is no animation, so the view shows one or the
        // other.
        v.setAnimatedTitle((anim == null) ? label : null, anim, mode);
    }

    public void applyTitle(int screen, DefaultView v, String label, Image image, int mode) {
        v.setTitle((image == null) ? label : null, image, mode);
    }

    public void applyOptions(int screen, DefaultView v, int left, int right) {
        v.setOption(left, right);
    }

    /**
     * A disabled item is skipped entirely, so its slot in the view is never filled.
     */
    public void applyItem(int screen, DefaultView v, int item, int state, String label, Animation anim, Image[] images, int action) {
        if (isItemEnabled(screen, item)) {
            if (anim != null) {
                v.setAnimatedItem(item, state, label, anim, action);
            } else {
                v.setItem(item, state, label, images, action);
            }
            // Only item 1 of menu 0 gets the alternate layout with its six frame times;
            // alternateLayout must be loaded by then, which loadStep does at offset 0 of id 0.
            if (screen == 0) {
                if (item == 1) {
                    v.setFrameTimes(item, new int[]{300, 300, 300, 300, 1000, 300});
                    v.setItemLayout(item, alternateLayout);
                }
            }
        }
    }

    public void applyChoiceItem(int screen, DefaultView v, int item, String label, Animation anim, Image[] images, String[] choiceLabels, Animation choiceAnim, Image[] choiceImages, int action) {
        if (isItemEnabled(screen, item)) {
            // The animated form is used when either the item or its choices are animated; images
            // are dropped in that case.
            if (anim != null || choiceAnim != null) {
                v.setAnimatedChoiceItem(item, label, anim, choiceLabels, choiceAnim, action);
            } else {
                v.setChoiceItem(item, label, images, choiceLabels, choiceImages, action);
            }
        }
    }

    public void applyStyle(int screen, DefaultView v, int style) {
        v.setStyle(style);
    }

    /**
     * Views fill the whole screen unless they are list views. Those are centred in the area above
     * the soft keys: an area of 240 x 300 with a preferred size of 200 x 120 gives (20, 90).
     */
    public void applyBounds(int screen, DefaultView v) {
        int width = Device.getWidth();
        int height = Device.getHeight();
        int x = 0;
        int y = 0;
        if (isListMode(v)) {
            int areaWidth = Device.getWidth();
            int areaHeight = Device.getHeight() - Device.getSoftKeyHeight();
            width = v.getPreferredWidth(areaWidth);
            height = v.getPreferredHeight(width, areaHeight);
            x = areaWidth - width >> 1;
            y = areaHeight - height >> 1;
        }
        v.setBounds(x, y, width, height);
    }

    /**
     * Splash screens 24 and 25 and language menus 7 and 8 have no back key; every other screen has
     * one.
     */
    public boolean hasBackKey(int screen) {
        switch (screen) {
            default: {
                return true;
            }
            case 24:
            case 25:
            case 7:
            case 8: {
                return false;
            }
        }
    }

    /**
     * percent is scaled against the available width, so values from 0 to 100 keep the fill inside
     * the bar.
     */
    public void drawProgress(Graphics g, int percent) {
        int width = Device.getWidth();
        int height = Device.getHeight();
        Painter painter = Device.getPainter();
        painter.setColor(0);
        painter.fillRect(0, 0, width, height);
        painter.setColor(48114);
        if (sliderTrack != null && sliderSprites != null) {
            // The fill starts 3 px after the first end sprite. For a 200 px track with 10 px end
            // sprites, percent 50 fills (200 - 20 - 4) * 50 / 100 = 88 px.
            int x = (width >> 1) - (sliderTrack.getWidth() >> 1) + sliderSprites[0].getWidth() + 3;
            int y = (height >> 1) - (sliderTrack.getHeight() >> 1) + 3;
            // The fill spans the track width minus both end sprites and 4 px, scaled by percent; the
            // second end sprite is drawn where the fill ends.
            int fill = (sliderTrack.getWidth() - sliderSprites[0].getWidth() * 2 - 4) * percent / 100;
            painter.fillRect(x, y, fill, 5);
            sliderTrack.draw(width >> 1, height >> 1);
            sliderSprites[0].draw(x, y + 2);
            sliderSprites[1].draw(x + fill, y + 2);
        } else {
            // Without slider sprites, a half-width bar at least 5 px tall. A 240 x 320 screen
            // gives a 120 x 5 outline at (60, 157), and percent 50 fills (120 - 4) * 50 / 100 = 58 px, 2
            // px inside the outline.
            int barWidth = width >> 1;
            int barHeight = Math.max(height >> 6, 5);
            int barX = width - barWidth >> 1;
            int barY = height - barHeight >> 1;
            int barFill = (barWidth - 4) * percent / 100;
            painter.drawRect(barX, barY, barWidth - 1, barHeight - 1);
            painter.fillRect(barX + 2, barY + 2, barFill, barHeight - 4);
        }
    }
}
