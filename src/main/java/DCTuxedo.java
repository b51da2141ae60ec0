/*
 * Runs the whole game as one screen state machine on lcdui Graphics: handleKey, updateScreen and
 * paintScreen each switch on the static screen id. Screen changes are requested through
 * setPendingScreen, queuePanel or startLoading, and take effect only at the start of the next
 * updateScreen, in applyPendingScreen. Menus are Menu panels held in panels by index, and
 * parentPanels gives each one's Back target. startLoading flags the frame sets a target needs,
 * loading screen 1000 reads one set per tick, and loadStep then finishes the setup. The level map
 * (screens 13, 20, 21, 22) walks a player sprite between linked levels in 16.16 fixed point and
 * follows it with a timed camera, while screens 1001, 1002 and 1004 pass their ticks and keys to
 * StageScreen, ProgressScreen and World. Progress is kept in static fields and stored in the "g2"
 * record, and options in "s2".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCTuxedo extends GameCanvas2 {
    /**
     * Set to true when panel 2 returns back action 6, and cleared again when panel 3 returns any
     * result.
     */
    public static boolean pendingExit = false;
    public static boolean musicOn = true;
    public static Image channelImage;
    public static Image moreGamesImage;
    /**
     * Set when panel 3 returns action 2, at the same moment pendingExit is cleared.
     */
    public static boolean moreGamesShown = false;
    /**
     * Set by menu action 104, the item added to panel 2 with string 32.
     */
    public static boolean channelPromptShown = false;
    /**
     * Read from GameScreen in startup step 60, and read again on every drawLoadingBar call, so
     * they follow the display size while screens 1 and 24 are shown.
     */
    public static int screenHeight;
    public static int screenWidth;
    public static boolean soundOn = true;
    private static Image titleImage;
    private static String messageText;
    private static Image[] splashImages;
    /**
     * Set once the full cheatCode sequence has been typed on screen 0. It enables the '*' and key
     * 55 shortcuts, and it stops saveProgress from writing and finishLevel from submitting scores.
     */
    public static boolean cheatEntered = false;
    /**
     * Counts how many keys of cheatCode have matched in a row; handleKey resets it to 0 on any
     * other press.
     */
    private static int cheatIndex;
    // key sequence that unlocks the cheat mode
    private static byte[] cheatCode = new byte[]{'2', '6', '8', '2', '7', '2', '8', '4', '2'};
    /**
     * Makes sure the splash screen requests the sound with id 65547 at most once, the first time
     * screenTimer passes 5000 ms.
     */
    public static boolean splashTuneStarted;
    /**
     * The five intro slides from frame sets 118 to 122, built once by loadStep for target 3 and
     * rewound to frame 0 each time screen 3 is entered.
     */
    private static Sprite[] introSlides;
    /**
     * Sprite drawn behind the text on screens 6 to 9; loadStep rebuilds it from frame set 145.
     */
    private static Sprite introSprite;
    private static int slideIndex;
    /**
     * String 80, wrapped by loadStep to three quarters of the screen width, drawn centred on
     * screens 6 to 9.
     */
    private static String[] introLines;
    /**
     * Screen that applyPendingScreen switches to at the start of the next tick; -1 means no switch
     * is pending. When several requests come in one tick, the last one wins.
     */
    private static int nextScreen;
    /**
     * Current screen id. handleKey, updateScreen and paintScreen each branch on it, and it changes
     * only inside applyPendingScreen.
     */
    public static int screen;
    /**
     * Screen that was current before the last switch. queuePanel, rebuildPauseMenu and the resume
     * and quit actions read it to know where the player came from.
     */
    private static int previousScreen;
    /**
     * Copy of previousScreen taken when a confirm panel 24, 25 or 26 opens, so that cancelling it
     * can restore previousScreen for the pause menu.
     */
    private static int savedScreen;
    /**
     * Last stage, map or menu screen seen before a panel was queued; rebuildPauseMenu uses it in
     * place of previousScreen when that is 0.
     */
    private static int returnScreen;
    /**
     * Index of the frame set the loader is looking at. Index 0 is spent on spinner setup, so real
     * sets start at 1.
     */
    private static int loadedCount;
    /**
     * Number of requested frame sets read so far; with loadStepIndex it fills the loading bar.
     */
    private static int loadedDone;
    /**
     * Number of sets flagged 1 by startLoading, counted once before loading starts.
     */
    private static int loadTotal;
    /**
     * Set by paintScreen once it has drawn the loading bar. Screen 1000 does no loading until
     * then, so the first bar appears before any blocking read.
     */
    private static boolean loadingDrawn;
    /**
     * Target screen of the current or last startLoading call. It also chooses the loadStep branch,
     * the loading picture and the getTimeLimit column.
     */
    private static int loadTarget;
    /**
     * Step counter of loadStep, from 0 to 12; at 12 the target becomes the pending screen.
     */
    private static int loadStepIndex;
    /**
     * Set by play action 102 when the account screen is shown first; when that screen ends, its
     * stateFlags[6] target is loaded through startLoading instead of switched to directly.
     */
    private static boolean loadAfterAccount;
    /**
     * Stored as the second field of the "s2" record by saveMetaState and read back by
     * loadMetaState.
     */
    public static boolean hasSavedGame;
    /**
     * Thirty-four panel slots; the index is the panel id used by queuePanel, by parentPanels and
     * by menu actions 1 to 33.
     */
    private static Menu[] panels;
    /**
     * Set at the end of buildLevelPanels.
     */
    private static boolean panelsBuilt;
    /**
     * Back target of each panel, indexed like panels; loadIntroMenu allocates it, so buildMenus
     * must run after that.
     */
    private static int[] parentPanels;
    /**
     * Panel that activatePanel opens once screen 0 is current; -1 means none.
     */
    private static int queuedPanel;
    /**
     * Panel shown on screen 0; starts at -1 and only activatePanel changes it.
     */
    private static int activePanel = -1;
    /**
     * Four frame sets read in runLoading for the menu particles; spawnParticles picks one of the
     * first three at random.
     */
    private static Frame[][] animFrames;
    /**
     * Five particle slots, where null means free; spawnParticles keeps at most four of them
     * filled.
     */
    private static Sprite[] particles;
    /**
     * Number of filled particle slots, kept in step with the slots by spawnParticles.
     */
    private static int particleCount;
    /**
     * Twenty menu icons loaded in runLoading and attached to menu items by buildMenus,
     * buildOptionPanel and rebuildPauseMenu.
     */
    private static Sprite[] optionSprites;
    /**
     * Input bits set by handleKey: 1 left, 2 right, 4 up, 8 down and 0x10 center or confirm. On
     * screens 1001 and 1002 releases clear them, so they show held keys; elsewhere updateScreen
     * treats any nonzero value as a request to move on. Every screen switch and every panel
     * opening resets it to 0.
     */
    public static int inputFlags;
    /**
     * Made by GameScreen.createRenderer; it drives screen 15 and receives the summed level scores
     * from finishLevel.
     */
    private static Renderer scoreBoard;
    /**
     * Fetched in startup step 10; it drives screen 18 and answers the hasSaveSlot checks that send
     * the player through that screen first.
     */
    private static AudioManager accountPanel;
    /**
     * Milliseconds spent on the splash and intro screens, reset on entry to screens 0, 1, 3, 6 to
     * 9 and 22.
     */
    private static int screenTimer;
    /**
     * Shared small state: [0] sound request (0 none, 1 requested, 2 started), [1] step counter for
     * screens 1, 17, 23 and 24, [2] set when options exist, [3] unsaved options, [4] and [5]
     * transition target screen and panel, [6] and [7] screen and panel to go to after screen 18,
     * [8] selection of panel 0.
     */
    public static int[] stateFlags = new int[9];
    /**
     * Set when the account screen was entered for save slot 2 or returned result 4. While true,
     * saveProgress writes nothing and saveMetaState puts the record write block back after its own
     * write.
     */
    private static boolean fromSave;
    /**
     * Makes buildMenus(false) run only on the first return to the menu from help screen 16.
     */
    private static boolean tutorialShown = false;
    /**
     * Set by updateScreen when an animated screen has stepped; those screens paint only while it
     * is set, and most of them clear it after drawing.
     */
    private boolean needsRedraw;
    /**
     * Milliseconds of tick time not yet given to an animation step. Steps happen only once more
     * than 20 ms have built up, and one step covers at most 200 ms.
     */
    private static int frameAccum;
    /**
     * On screen 1002 it grows by the step time whenever flagP is set or the current level's column
     * 5 is 0.
     */
    public static int ownScore;
    /**
     * Time that drives the hill strips in drawHillBackdrop; spawnParticles and the screen 1002
     * steps advance it.
     */
    public static int backdropTime;
    /**
     * Font.getFont arguments: face, style and size.
     */
    private static final int[][] fontSpecs = new int[][]{
            {Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE},
            {Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM},
            {Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL}
    };
    /**
     * Built from fontSpecs in startup step 30. fonts[0] sizes the intro text and fonts[1] the
     * message panel.
     */
    public static Font[] fonts;
    /**
     * Only slot 3 is used here, as all three skins of panel 1.
     */
    public static MenuIcon[] menuIcons;
    /**
     * Loaded frame sets, indexed like loadFlags and frameSetIds; a slot is null until the loader
     * or loadRankFrames reads it.
     */
    public static Frame[][] spriteFrames;
    public static byte[] loadFlags;
    public static int[] frameSetIds;

    // camera position and velocity in 16.16 fixed point
    private static int cameraX;
    private static int cameraY;
    private static int cameraVelX;
    private static int cameraVelY;
    /**
     * Milliseconds left in the camera glide; clampCamera zeroes the velocity when it runs out.
     */
    private static int cameraTimer;
    /**
     * Camera position that puts the current level in the screen centre, in 16.16 fixed point.
     */
    private static int cameraTargetX;
    private static int cameraTargetY;
    /**
     * Row of World.levelData for the level the player stands on. resetProgress sets it to 61, and
     * level 61 can't be entered from the map.
     */
    public static int currentLevel;
    /**
     * Four map sprites; drawMap picks one by spark kind minus 1.
     */
    public static Sprite[] overlaySprites;
    /**
     * Sixteen map sprites built once by loadStep, with slot 5 left null. The array is null until
     * the first map load and again after unloadFrames, and drawMap then fills the screen with one
     * colour.
     */
    public static Sprite[] mapSprites;
    /**
     * Fade-in time from 0 to 512 ms for the map. While it is below 512 the map is drawn from
     * renderBuffer under shrinking bars. startLoading resets it for map targets, and screen 22
     * forces it to 512 on every tick.
     */
    public static int fadeTimer;
    final int slowSpeed;
    final int halfSpeed;
    /**
     * Player position on the map in 16.16 fixed point; moveCursor sets it to the start level and
     * updateScreen moves it toward cursorTargetX and cursorTargetY.
     */
    private static int cursorX;
    private static int cursorY;
    /**
     * Map position of the current level in 16.16 fixed point; the walk stops there.
     */
    private static int cursorTargetX;
    private static int cursorTargetY;
    /**
     * -1 while the player stands still. 0 moves up, 1 right, 2 down and 3 left, following how
     * updateScreen changes cursorX and cursorY.
     */
    private static int moveDirection;
    final int cameraSpeedConst;
    /**
     * Player sprite on the map, built once by loadStep from the first frame of eight frame sets
     * and dropped by unloadFrames.
     */
    private static Sprite moveSprite;
    /**
     * Wait of the idle animation: positive while sequence 2 runs, and a negative value makes
     * updateScreen play one random sequence from 2 to 5.
     */
    private static int pauseTimer;
    private static Sprite levelSprite;

    /**
     * Set by markStarted, which runs on every screen switch.
     */
    public static long lastTime;
    /**
     * While set, the '*' shortcuts on screens 1001 and 1002 do nothing.
     */
    public static boolean actionLocked;
    public static boolean flagK;
    public static boolean flagL;
    public static boolean flagM;
    /**
     * Read when '*' ends screen 1002; when set, ProgressScreen goes to state 5 and the view
     * scrolls to World.focusTarget.
     */
    public static boolean goalOffScreen;
    public static boolean flagO;
    public static boolean flagP;

    /**
     * Per-level state: 0 and 1 unfinished, 2 to 4 finished with 1 to 3 coins, 5 finished another
     * way. finishLevel writes it, moveCursor tests it, and drawMap picks sprites from it.
     */
    public static byte[] levelStates;
    /**
     * Best score per level; finishLevel submits their sum whenever one of them rises.
     */
    public static int[] levelScores;
    /**
     * Coins to spend; finishLevel adds only the gain over what a level paid before, and
     * nextUpgradeCost is compared against it.
     */
    public static int coins;
    /**
     * Running total of coins earned; nothing here lowers it.
     */
    public static int earnedCoins;
    /**
     * Levels whose column 5 is below this value are drawn on the map. resetProgress sets it to 1,
     * and rank 6 sends a pending cutscene to target 8.
     */
    public static byte playerRank;
    /**
     * Milliseconds spent on screens 6 to 9 and 21, passed to World.drawPanelOverlay; screen 22
     * also uses it for its 5000 ms wait.
     */
    private static int stageTimer;
    /**
     * Number of upgrades bought, from 0 to 9; it picks the price in nextUpgradeCost.
     */
    public static int upgradeCount;
    /**
     * One bit per upgrade, from 1 for choice 0 up to 256 for choice 8, set by addUpgrade.
     */
    public static int upgradeMask;
    /**
     * When set, the next switch to screen 0 calls buildMenus(true) and clears it.
     */
    public static boolean rebuildMenus;
    private boolean touchHeld;
    private boolean touchReleased;

    /**
     * List of upgrades on screen 20, built by buildUpgradeMenu.
     */
    private static Menu menuPanel;
    /**
     * Stage of screen 20, run by updateSubstate: 0 waits, 1 lets the player choose, 2 to 4 show
     * secondaryPanel, 5 waits and returns to the map.
     */
    private static byte panelState;
    /**
     * Milliseconds in the current panelState; changeSubstate resets it.
     */
    private static int panelTimer;
    /**
     * Selection seen on the last key event, so the help text changes only when the selection does.
     */
    private static int lastMenuChoice;
    private static Menu secondaryPanel;

    /**
     * -1 means no blinking hint. showLevelHint starts it at 1, and updateScreen counts it up on
     * screen 13 until it passes 15000 and goes back to -1.
     */
    public static int hintTimer = -1;
    /**
     * 0 hidden, 1 sliding in, 2 shown, 3 sliding out; messageTimer times states 1 to 3.
     */
    public static int messageState;
    /**
     * Height of the message band, set to the fonts[1] height plus 12 in createMessagePanel.
     */
    public static int messageHeight = 0;
    /**
     * Set while the first-level hint is on show; moveCursor then swaps the text on up and down
     * moves, and entering a level clears it.
     */
    public static boolean messageShown;
    public static int messageTimer;
    public static Menu messagePanel;
    /**
     * Thirty-three hint flags saved with progress; showLevelHint uses slots 12 and 27 so each of
     * those hints shows once.
     */
    public static boolean[] hintsShown;
    /**
     * Four slots made when loading starts; only slot 0 is filled here.
     */
    private static Sprite[] introTiles;
    /**
     * Spinner drawn on loading screen 1000; it is null for target 3 and after loadStep finishes.
     */
    private static Sprite loadingSpinner;

    public static String placeholderText = "---";

    private static boolean flagD = false;
    /**
     * Set by any key on help screen 16, except command 5 which clears it. The next menu opening
     * uses it once instead of requesting the sound.
     */
    private static boolean keepState;
    int lastKeyA;
    int lastKeyB;
    boolean wasPressed;

    /**
     * While 0, opening panel 2, 10 to 15 or 22 requests the sound and sets it back to 2.
     */
    public static int sessionState = 2;
    public static boolean debugFlag = false;
    /**
     * Set when upgrade 6 is bought.
     */
    public static boolean upgradeBought;

    /**
     * Price of the next upgrade, based on how many are owned: with 2 owned it is 30, and from 8
     * owned on it is 159. Callers pair it with hasUpgradesLeft and compare it against coins, so
     * with 30 coins and 2 upgrades the shop opens.
     */
    public static final int nextUpgradeCost() {
        switch (upgradeCount) {
            case 0:
                return 7;
            case 1:
                return 15;
            case 2:
                return 30;
            case 3:
                return 45;
            case 4:
                return 60;
            case 5:
                return 75;
            case 6:
                return 90;
            case 7:
                return 120;
            default:
                return 159;
        }
    }

    /**
     * True while upgradeCount is 8 or less, so nine purchases are possible; addUpgrade adds one
     * each time.
     */
    public static final boolean hasUpgradesLeft() {
        if (upgradeCount > 8) {
            return false;
        }
        return true;
    }

    public DCTuxedo() {
        slowSpeed = 7000;
        halfSpeed = 3500;
        cameraSpeedConst = 4500;
        lastKeyA = -1;
        lastKeyB = -1;
        wasPressed = false;
    }

    /**
     * Supplies Menu as the panel type; buildOptionPanel casts its Panel argument back to Menu.
     */
    public Panel createPanel() {
        return new Menu();
    }

    /**
     * Handles one key event: keyType 0 is a press, 1 a release, and 3 a command whose code matches
     * an id given to registerSoftKeys. Nothing is handled while loading screen 1000 runs. Most
     * branches only set inputFlags bits or pass the key to a panel, and updateScreen acts on them
     * on its next tick.
     */
    public void handleKey(int keyCode, int keyType) {
        if (screen == 1000) {
            return;
        }
        int mappedKey = GameScreen.mapGameAction(keyCode);
        switch (screen) {
            case 0:
                if (keyType == 0) {
                    // Compares the raw keyCode, not mappedKey, with the next byte of cheatCode. A
                    // mismatch resets the count to 0 without checking the key against the start of
                    // the sequence, so two matching presses and then a wrong one leave cheatIndex
                    // at 0.
                    if (keyCode == cheatCode[cheatIndex]) {
                        cheatIndex++;
                        if (cheatIndex == cheatCode.length) {
                            cheatIndex = 0;
                            cheatEntered = true;
                            // Shows panel 9, built by buildLevelPanels with string 140.
                            queuePanel(9);
                        }
                    } else {
                        cheatIndex = 0;
                    }
                }
                // Any key on the menu asks for the sound again after onVisibility cleared the
                // request; updateScreen starts it and sets the flag to 2.
                if (stateFlags[0] == 0) {
                    stateFlags[0] = 1;
                }
                if (activePanel != -1) {
                    panels[activePanel].handleKey(keyCode, keyType);
                }
                break;
            case 2:
                // Center or '*' ends the splash: updateScreen sees the bit and jumps screenTimer
                // forward.
                if (keyType == 0 && (mappedKey == 53 || mappedKey == 42)) {
                    inputFlags |= 0x10;
                }
                break;
            case 3:
                // Command 14 is the soft key set on entering screen 3; it and center both end the
                // intro early.
                if (keyType == 3 && keyCode == 14) {
                    inputFlags |= 0x10;
                }
                if (keyType == 0 && mappedKey == 53) {
                    inputFlags |= 0x10;
                }
                break;
            case 6:
            case 7:
            case 8:
            case 9:
                // On screens 6 to 9, command 7 sets bit 1, and commands 2 and 1 set 0x10.
                // updateScreen reads 0x10 as confirm and any other bit as the other choice.
                if (keyType == 3 && keyCode == 7) {
                    inputFlags |= 1;
                    break;
                }
                if (keyType == 3 && keyCode == 2) {
                    inputFlags |= 0x10;
                    break;
                }
                if (keyType == 3 && keyCode == 1) {
                    inputFlags |= 0x10;
                    break;
                }
                // Screens 6, 7, 8 and 9 show panels 16, 17, 18 and 19.
                if (screen == 6) {
                    panels[16].handleKey(keyCode, keyType);
                } else if (screen == 7) {
                    panels[17].handleKey(keyCode, keyType);
                } else if (screen == 9) {
                    panels[19].handleKey(keyCode, keyType);
                } else {
                    panels[18].handleKey(keyCode, keyType);
                }
                if (keyType == 0 && mappedKey == 53) {
                    inputFlags |= 0x10;
                }
                break;
            case 13:
                if (keyType == 0) {
                    switch (mappedKey) {
                        case 42: // *
                            // Under the cheat, an unfinished level is marked done: type 3 levels
                            // get state 5, others state 4 and three coins. The map is then
                            // reloaded, which redraws its markers.
                            if (cheatEntered && levelStates[currentLevel] < 2) {
                                if (World.levelData[currentLevel][4] == 3) {
                                    levelStates[currentLevel] = 5;
                                } else {
                                    levelStates[currentLevel] = 4;
                                    coins += 3;
                                    earnedCoins += 3;
                                }
                                startLoading(13);
                            }
                            break;
                        case 50: // up
                            moveCursor(2);
                            break;
                        case 52: // left
                            moveCursor(0);
                            break;
                        case 53: // center
                            moveCursor(4);
                            break;
                        case 54: // right
                            moveCursor(1);
                            break;
                        case 55:
                            // Under the cheat, key 55 loads target 8, first making sure
                            // World.squadBits exists.
                            if (cheatEntered) {
                                if (World.squadBits == null) {
                                    World.squadBits = new short[32];
                                    World.initSquadBits();
                                }
                                startLoading(8);
                            }
                            break;
                        case 56: // down
                            moveCursor(3);
                            break;
                        default:
                            break;
                    }
                }
                if (keyType == 3) {
                    // Command 9 opens pause panel 4, here and on screens 22, 1001 and 1002.
                    if (keyCode == 9) {
                        queuePanel(4);
                    }
                    // Command 205 enters a level under the same rules as center through
                    // moveCursor(4): the player stands still, the level isn't 61 and its type is
                    // above 0. A finished level goes to screen 21 first, and an unfinished one
                    // loads stage 1001.
                    if (keyCode == 205 && moveDirection == -1 && currentLevel != 61 && World.levelData[currentLevel][4] > 0) {
                        messageState = 0;
                        messageTimer = 0;
                        messageShown = false;
                        if (levelStates[currentLevel] >= 2) {
                            World.needsRender = true;
                            setPendingScreen(21);
                            break;
                        }
                        startLoading(1001);
                    }
                }
                break;
            case 15:
                scoreBoard.handleKey(keyCode, keyType);
                break;
            case 16:
                keepState = true;
                if (keyType == 3 && keyCode == 5) {
                    keepState = false;
                }
                HelpScreen.handleKey(keyCode, keyType);
                break;
            case 18:
                accountPanel.handleKey(keyCode, keyType);
                break;
            case 20: {
                // Keys go to the list only in substate 1, while it can be used.
                if (panelState == 1) {
                    menuPanel.handleKey(keyCode, keyType);
                }
                if (keyType == 0 && panelState == 1) {
                    switch (mappedKey) {
                        // Center buys the selected upgrade and returns to the map without
                        // reloading it, showing a hint there.
                        case 53: { // center
                            messageTimer = 0;
                            messageState = 0;
                            GameScreen.clearSoftKeys();
                            addUpgrade(menuPanel.getSelected());
                            showLevelHint(3);
                            setPendingScreen(13);
                            break;
                        }
                        default:
                            break;
                    }
                }
                if (keyType == 3 && keyCode != 0) {
                    // Command 201 buys and reloads the map through startLoading(13). Command 5
                    // leaves without buying: substate 5 waits 500 ms and then switches to screen
                    // 13.
                    if (keyCode == 201 && panelState == 1) {
                        messageTimer = 0;
                        messageState = 0;
                        GameScreen.clearSoftKeys();
                        addUpgrade(menuPanel.getSelected());
                        startLoading(13);
                    } else if (keyCode == 5 && panelState == 1) {
                        messageTimer = 0;
                        messageState = 0;
                        changeSubstate(5);
                    }
                }
                int selected = menuPanel.getSelected();
                // When the selection changes, the help text follows it, and messageTimer 1 starts
                // the 256 ms squash that drawPanelSlide draws in state 2.
                if (lastMenuChoice != selected) {
                    setMessage(GameScreen.getString(upgradeLabelIndex(selected)));
                    messageTimer = 1;
                    lastMenuChoice = selected;
                }
                break;
            }
            case 21:
                // Command 2 or center sets 0x10, which starts stage 1001; command 7 sets bit 8,
                // which returns to the map.
                if (keyType == 3 && keyCode == 2) {
                    inputFlags |= 0x10;
                    break;
                }
                if (keyType == 3 && keyCode == 7) {
                    inputFlags |= 8;
                    break;
                }
                if (keyType == 0) {
                    switch (mappedKey) {
                        case 53: // center
                            inputFlags |= 0x10;
                            break;
                        default:
                            break;
                    }
                }
                panels[21].handleKey(keyCode, keyType);
                break;
            case 22:
                // Command 14 or center skips the map pan; command 9 pauses.
                if (keyType == 3 && keyCode == 14) {
                    inputFlags |= 0x10;
                }
                if (keyType == 0 && mappedKey == 53) {
                    inputFlags |= 0x10;
                }
                if (keyType == 3 && keyCode == 9) {
                    queuePanel(4);
                }
                break;
            case 1001:
                // Keys first go to whichever overlay is open: stageMenu in mode 2, pageMenu in
                // mode 5 and infoMenu in mode 6.
                if (StageScreen.mode == 2) {
                    StageScreen.stageMenu.handleKey(keyCode, keyType);
                } else if (World.pageMenu != null) {
                    if (StageScreen.mode == 5) {
                        World.pageMenu.handleKey(keyCode, keyType);
                    } else if (StageScreen.mode == 6) {
                        World.infoMenu.handleKey(keyCode, keyType);
                    }
                }
                // Presses set direction and fire bits and releases clear them, so during play
                // inputFlags shows which keys are held.
                if (keyType == 0) {
                    switch (mappedKey) {
                        case 42: // *
                            // Under the cheat, '*' closes the message, copies the stage hits to
                            // ProgressScreen.diveHits and moves StageScreen to mode 3.
                            if (cheatEntered && !actionLocked) {
                                dismissMessage();
                                ProgressScreen.diveHits = StageScreen.hits;
                                StageScreen.mode = 3;
                            }
                            break;
                        case 50: // up
                            inputFlags |= 4;
                            break;
                        case 52: // left
                            inputFlags |= 1;
                            break;
                        case 53: // center
                            inputFlags |= 0x10;
                            StageScreen.fireHeld = true;
                            break;
                        case 54: // right
                            inputFlags |= 2;
                            break;
                        case 56: // down
                            inputFlags |= 8;
                            break;
                        default:
                            break;
                    }
                }
                if (keyType == 1) {
                    switch (mappedKey) {
                        case 50: // up
                            inputFlags &= ~4;
                            break;
                        case 52: // left
                            inputFlags &= ~1;
                            break;
                        case 53: // center
                            inputFlags &= ~0x10;
                            StageScreen.fireHeld = false;
                            break;
                        case 54: // right
                            inputFlags &= ~2;
                            break;
                        case 56: // down
                            inputFlags &= ~8;
                            break;
                        default:
                            break;
                    }
                }
                if (StageScreen.mode == 2) {
                    // In mode 2, command 202 restarts the stage in place and command 203 leaves
                    // for the map; both put the pause soft key back.
                    if (keyType == 3 && keyCode == 202) {
                        GameScreen.clearSoftKeys();
                        GameScreen.setSoftKeyLabel(9, 0);
                        StageScreen.reset();
                        inputFlags &= ~0x10;
                        break;
                    }
                    if (keyType == 3 && keyCode == 203) {
                        GameScreen.clearSoftKeys();
                        GameScreen.setSoftKeyLabel(9, 0);
                        startLoading(13);
                    }
                    break;
                }
                // Outside modes 5 and 6 the only command handled is pause.
                if (StageScreen.mode != 5 && StageScreen.mode != 6) {
                    if (keyType == 3 && keyCode == 9) {
                        queuePanel(4);
                    }
                    break;
                }
                // In modes 5 and 6, command 200 opens the info page and command 5 works out
                // World.levelResult again and opens the page menu, each restarting World.pageTime.
                if (keyCode == 1) {
                    StageScreen.fireHeld = true;
                }
                if (keyCode == 200) {
                    World.pageTime = 0;
                    World.infoMenu.open();
                    StageScreen.mode = 6;
                }
                if (keyCode == 5) {
                    World.levelResult = World.computeCoinsAdded(World.getDiveHits(),
                            World.scrollSpeed, World.getDiveGoal(), 0, true);
                    World.pageTime = 0;
                    World.pageMenu.open();
                    StageScreen.mode = 5;
                }
                break;
            case 1002:
                // Screen 1002 works like 1001, with ProgressScreen.state 3 and 4 in place of modes
                // 5 and 6.
                if (World.pageMenu != null) {
                    if (ProgressScreen.state == 3) {
                        World.pageMenu.handleKey(keyCode, keyType);
                    } else if (ProgressScreen.state == 4) {
                        World.infoMenu.handleKey(keyCode, keyType);
                    }
                }
                if (keyType == 3) {
                    if (keyCode == 9) {
                        dismissMessage();
                        queuePanel(4);
                    }
                    if (ProgressScreen.state == 3 || ProgressScreen.state == 4) {
                        if (keyCode == 1) {
                            ProgressScreen.fireHeld = true;
                        }
                        if (keyCode == 200) {
                            World.pageTime = 0;
                            World.infoMenu.open();
                            ProgressScreen.state = 4;
                        }
                        if (keyCode == 5) {
                            World.levelResult = World.computeCoinsAdded(World.getFishAndBears(),
                                    World.scrollSpeed, World.getSquadsLeft(), 0, true);
                            World.pageTime = 0;
                            World.pageMenu.open();
                            ProgressScreen.state = 3;
                        }
                    }
                }
                if (keyType == 0) {
                    switch (mappedKey) {
                        case 42: // *
                            if (cheatEntered && !actionLocked) {
                                dismissMessage();
                                int remaining = World.getSquadsLeft();
                                // Under the cheat, '*' spawns the remaining units. If goalOffScreen is
                                // set, the camera scrolls so the focus target is centred.
                                for (int i = 0; i < remaining; i++) {
                                    World.spawnUnit(7, 1);
                                }
                                if (goalOffScreen) {
                                    ProgressScreen.stateTime = 0;
                                    ProgressScreen.state = 5;
                                    int focusX = World.focusTarget.focusX;
                                    int focusY = World.focusTarget.focusY;
                                    // Subtracting half the screen puts the focus point in the
                                    // centre of the view.
                                    World.scrollTo(focusX - (screenWidth >> 1), focusY - (screenHeight >> 1), 3500);
                                    break;
                                }
                                ProgressScreen.state = 2;
                            }
                            break;
                        case 50: // up
                            inputFlags |= 4;
                            break;
                        case 52: // left
                            inputFlags |= 1;
                            break;
                        case 53: // center
                            inputFlags |= 0x10;
                            ProgressScreen.fireHeld = true;
                            break;
                        case 54: // right
                            inputFlags |= 2;
                            break;
                        case 56: // down
                            inputFlags |= 8;
                            break;
                        default:
                            break;
                    }
                }
                if (keyType == 1) {
                    switch (mappedKey) {
                        case 50: // up
                            inputFlags &= ~4;
                            break;
                        case 52: // left
                            inputFlags &= ~1;
                            break;
                        case 53: // center
                            inputFlags &= ~0x10;
                            ProgressScreen.fireHeld = false;
                            break;
                        case 54: // right
                            inputFlags &= ~2;
                            break;
                        case 56: // down
                            inputFlags &= ~8;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 1004:
                // World handles every key on screen 1004.
                World.handleKey(keyCode, keyType);
                break;
            default:
                break;
        }
    }

    /**
     * Called from screen 8 on any input: 165 or more coins load target 9, fewer load target 7.
     * Neither target flags frame sets, so startLoading switches to it directly.
     */
    private static void handleDefeat() {
        if (coins >= 165) {
            startLoading(9);
        } else {
            startLoading(7);
        }
    }

    /**
     * Puts the camera centred on the given 16.16 point, then starts a 1024 ms glide toward the
     * current level. screenWidth << 15 is half the screen width in 16.16, so a 240-pixel screen
     * and a point at x 300 give a camera x of 180. The clamp keeps x between 0 and mapWidth minus
     * screenWidth, and y between World.minCameraY and mapHeight minus screenHeight; the upper
     * limits apply only when the map is bigger than the screen.
     */
    public static void setCameraTarget(int x, int y) {
        cursorX = x;
        cursorY = y;
        cameraTargetX = (World.levelData[currentLevel][0] - (screenWidth >> 1)) << 16;
        cameraTargetY = (World.levelData[currentLevel][1] - (screenHeight >> 1)) << 16;
        cursorTargetX = World.levelData[currentLevel][0] << 16;
        cursorTargetY = World.levelData[currentLevel][1] << 16;
        cameraX = cursorX - (screenWidth << 15);
        cameraY = cursorY - (screenHeight << 15);
        updateCameraVelocity(1024);
        if (cameraX < 0) {
            cameraX = 0;
        } else if (World.mapWidth > screenWidth && cameraX >> 16 > World.mapWidth - screenWidth) {
            cameraX = (World.mapWidth - screenWidth) << 16;
        }
        if (cameraY >> 16 < World.minCameraY) {
            cameraY = World.minCameraY << 16;
        } else if (World.mapHeight > screenHeight && cameraY >> 16 > World.mapHeight - screenHeight) {
            cameraY = (World.mapHeight - screenHeight) << 16;
        }
    }

    /**
     * Sets the camera and cursor targets from the current level and divides the distance into a
     * velocity per millisecond. clampCamera applies it for steps ms. Example: 100 pixels is
     * 6553600 in 16.16, and over 1024 steps that is 6400 per ms. Integer division can leave the
     * camera short by less than steps units, which is less than one pixel.
     */
    private static final void updateCameraVelocity(int steps) {
        cameraTargetX = (World.levelData[currentLevel][0] - (screenWidth >> 1)) << 16;
        cameraTargetY = (World.levelData[currentLevel][1] - (screenHeight >> 1)) << 16;
        cursorTargetX = World.levelData[currentLevel][0] << 16;
        cursorTargetY = World.levelData[currentLevel][1] << 16;
        cameraVelX = (cameraTargetX - cameraX) / steps;
        cameraVelY = (cameraTargetY - cameraY) / steps;
        cameraTimer = steps;
    }

    /**
     * Reacts to visibility codes from the base class: 2 reruns the startup steps on screen 24, 0
     * stops the sound and pauses, 1 clears input, and 5 drops frame sets and shows the account
     * screen.
     */
    public void onVisibility(int state) {
        if (screen == 1000) {
            return;
        }
        if (state == 2) {
            setPendingScreen(24);
        }
        if (state == 0) {
            if (!musicOn) {
            }
            SoundPlayer.setMusicActive(false);
            stateFlags[0] = 0;
            Menu.keyRepeat = 0;
            // When hidden during play, pause panel 4 is queued. Menus, the help, score and account
            // screens, and the startup screens are left as they are, except the splash, which goes
            // on to panel 2.
            if (screen != 1 && screen != 1000 && screen != 24) {
                if (screen != 0 && screen != 16 && screen != 14 && screen != 15 && screen != 1 && screen != 24
                        && screen != 18 && screen != 2 && screen != 23 && screen != 1000 && screen != 17) {
                    queuePanel(4);
                } else if (screen == 2) {
                    queuePanel(2);
                }
            }
        }
        if (state == 1) {
            touchHeld = false;
            touchReleased = false;
            // On return, the sound is asked for again on the menu, except on panels 0, 1, 3, 4 and
            // 5, and on the account screen.
            if (screen == 0 && activePanel != 4 && activePanel != 5 && activePanel != 1 && activePanel != 0
                    && activePanel != 3 || screen == 18) {
                stateFlags[0] = 1;
            }
            if (screen == 2) {
                setPendingScreen(2);
            }
            Menu.keyRepeat = 0;
            inputFlags = 0;
        }
        if (state == 5) {
            // With stateFlags[6] at 0 and [7] at 2, the account screen's result later queues panel
            // 2.
            unloadFrames();
            setPendingScreen(18);
            stateFlags[6] = 0;
            stateFlags[7] = 2;
        }
    }

    /**
     * Turns the sound back on, clears the soft keys and opens the help screen.
     */
    private static void openHelpScreen() {
        SoundPlayer.setMusicActive(true);
        GameScreen.clearSoftKeys();
        HelpScreen.open();
    }

    public String[][] getMenuItems() {
        return new String[][]{
                {GameScreen.getString(139)}
        };
    }

    /**
     * Returns value as a decimal string; the other two arguments are not read.
     */
    public String formatLabel(int unusedA, int unusedB, int value) {
        return new StringBuffer().append("").append(value).toString();
    }

    /**
     * Stamps lastTime with the current time; applyPendingScreen calls it after every switch.
     */
    public final void markStarted() {
        lastTime = System.currentTimeMillis();
    }

    /**
     * One game tick of delta ms. It applies any pending screen switch, opens any queued panel, and
     * then steps the current screen. Exceptions are printed and swallowed, which ends the tick
     * early.
     */
    public void updateScreen(int delta) {
        // Keys are cleared on each tick except on screens where held keys steer movement.
        if (screen != 1002 && screen != 13 && screen != 1004 && screen != 1001) {
            GameCanvas2.clearKeys();
        }
        try {
            // The switch comes first, so a screen or panel asked for during the last tick is in
            // place before it is updated.
            applyPendingScreen();
            activatePanel();
            // On the menu, except on the listed quiet panels, a pending sound request is tried on
            // each tick until playSound succeeds and the flag becomes 2.
            if (screen == 0 && activePanel != 4 && activePanel != 5 && activePanel != 1 && activePanel != 0
                    && activePanel != 3 && activePanel != 20 && activePanel != 7 && activePanel != 24
                    && activePanel != 26 && activePanel != 25 && activePanel != 6 && stateFlags[0] == 1
                    && SoundPlayer.playSound(65547, -1, false)) {
                stateFlags[0] = 2;
            }
            switch (screen) {
                case 0:
                    // Panels 2 and up animate the backdrop in steps of over 20 ms; panels 0 and 1
                    // update on every tick and draw no backdrop.
                    if (activePanel >= 2) {
                        frameAccum += delta;
                        // Example: with 16 ms ticks a step runs every second tick with 32 ms, and
                        // after a 500 ms stall one step gets 200 ms.
                        if (frameAccum > 20) {
                            if (frameAccum > 200) {
                                frameAccum = 200;
                            }
                            dispatchPanelAction();
                            spawnParticles(frameAccum);
                            needsRedraw = true;
                            frameAccum = 0;
                        }
                        return;
                    }
                    dispatchPanelAction();
                    needsRedraw = true;
                    return;
                case 1:
                    runLoading(delta);
                    return;
                case 2:
                    screenTimer += delta;
                    // A key before 5000 ms jumps the timer to 5000, and a key after that jumps it
                    // to 9000. Either way the splash leaves on this tick through panel 2.
                    if (inputFlags != 0) {
                        if (screenTimer < 5000) {
                            screenTimer = 5000;
                        } else {
                            screenTimer = 9000;
                        }
                        inputFlags = 0;
                    }
                    // The sound starts only once the timer is strictly above 5000, so a key that
                    // sets it to exactly 5000 moves on without it.
                    if (screenTimer > 5000 && !splashTuneStarted) {
                        SoundPlayer.playSound(65547, -1, false);
                        stateFlags[0] = 2;
                        splashTuneStarted = true;
                    }
                    if (screenTimer >= 5000) {
                        // The two splash images are dropped once they are no longer drawn.
                        splashImages[0] = null;
                        splashImages[2] = null;
                        queuePanel(2);
                    }
                    return;
                case 3: {
                    screenTimer += delta;
                    introSlides[slideIndex].update(delta);
                    int advance = 0;
                    if (introSlides[slideIndex].isFinished()) {
                        // Slides 0 to 3 hand over to the next when they finish; when slide 4
                        // finishes, the intro ends and the map pan loads.
                        switch (slideIndex) {
                            case 4:
                                advance = 1;
                                break;
                            default:
                                slideIndex++;
                                break;
                        }
                    }
                    if (inputFlags != 0) {
                        advance = 1;
                    }
                    if (advance != 0) {
                        startLoading(22);
                    }
                    return;
                }
                case 6:
                case 7:
                case 8:
                case 9:
                    frameAccum += delta;
                    if (frameAccum > 20) {
                        if (frameAccum > 200) {
                            frameAccum = 200;
                        }
                        introSprite.update(frameAccum);
                        if (screen == 6) {
                            panels[16].update(frameAccum);
                        } else if (screen == 9) {
                            panels[19].update(frameAccum);
                        } else if (screen == 8) {
                            panels[18].update(frameAccum);
                        } else {
                            panels[17].update(frameAccum);
                        }
                        clampCamera(frameAccum);
                        stageTimer += frameAccum;
                        // Screen 8 goes through handleDefeat. On screen 6, confirm wipes progress
                        // first and either key returns to menu panel 2. On screens 7 and 9,
                        // confirm ends the level with finishLevel(2) and the other key shows
                        // screen 6.
                        if (inputFlags != 0) {
                            if (screen == 8) {
                                handleDefeat();
                            } else if (screen != 7 && screen != 9) {
                                if (screen == 6) {
                                    if ((inputFlags & 0x10) != 0) {
                                        resetProgress();
                                    }
                                    stateFlags[0] = 1;
                                    queuePanel(2);
                                } else {
                                    startLoading(22);
                                }
                            } else if ((inputFlags & 0x10) != 0) {
                                finishLevel(2);
                            } else {
                                setPendingScreen(6);
                            }
                        }
                        needsRedraw = true;
                        frameAccum = 0;
                    }
                    return;
                case 13:
                    break;
                case 15:
                    // A result of 1 from the score board returns to menu panel 2 and asks for the
                    // sound.
                    if (scoreBoard.update(delta) == 1) {
                        stateFlags[0] = 1;
                        queuePanel(2);
                    }
                    return;
                case 16:
                    if (HelpScreen.update(delta) != 0) {
                        queuePanel(2);
                    }
                    return;
                case 17:
                    updateTransition();
                    return;
                case 18: {
                    int result = accountPanel.update(delta);
                    // A nonzero result leaves the account screen; stateFlags[6] and [7], set by
                    // whoever opened it, say where to go.
                    if (result != 0) {
                        // Result 4 sets fromSave, which stops saveProgress from writing progress.
                        fromSave = result == 4;
                        // Result 3 with target 13 goes back to the menu instead of the map.
                        if (result == 3 && stateFlags[6] == 13) {
                            queuePanel(2);
                            return;
                        }
                        // Target 17 shows loading screen 1, going through the transition screen so
                        // the options are saved.
                        if (stateFlags[6] == 17) {
                            setScreenWithArgs(1, 0);
                            return;
                        }
                        // Target 0 means a menu panel, whose number is in stateFlags[7].
                        if (stateFlags[6] == 0) {
                            queuePanel(stateFlags[7]);
                            return;
                        }
                        // A play request sets loadAfterAccount, so the target goes through
                        // startLoading to get its frame sets.
                        if (loadAfterAccount) {
                            startLoading(stateFlags[6]);
                            loadAfterAccount = false;
                            return;
                        }
                        setPendingScreen(stateFlags[6]);
                    }
                    return;
                }
                case 20:
                    // The camera is clamped before the shop substate runs.
                    if (cameraX < 0) {
                        cameraX = 0;
                    } else if (World.mapWidth > screenWidth && cameraX >> 16 > World.mapWidth - screenWidth) {
                        cameraX = (World.mapWidth - screenWidth) << 16;
                    }
                    if (cameraY >> 16 < World.minCameraY) {
                        cameraY = World.minCameraY << 16;
                    } else if (World.mapHeight > screenHeight && cameraY >> 16 > World.mapHeight - screenHeight) {
                        cameraY = (World.mapHeight - screenHeight) << 16;
                    }
                    updateSubstate(delta);
                    return;
                case 21: {
                    stageTimer += delta;
                    panels[21].update(delta);
                    if (inputFlags != 0) {
                        // Confirm starts the stage; any other input goes back to the map, showing
                        // the first-level hint if level 1 isn't finished.
                        if ((inputFlags & 0x10) != 0) {
                            startLoading(1001);
                            return;
                        }
                        // String 97 is used on every level except 61, which gets string 96.
                        if (levelStates[1] < 2) {
                            if (currentLevel != 61) {
                                setMessage(GameScreen.getString(97));
                            } else {
                                setMessage(GameScreen.getString(96));
                            }
                            slideInMessage();
                            messageShown = true;
                        }
                        World.needsRender = true;
                        setPendingScreen(13);
                    }
                    return;
                }
                case 22:
                    // Screen 22 never fades; the map code after the switch handles it.
                    fadeTimer = 512;
                    break;
                case 23:
                    // Each step takes one tick, so the progress bar moves: 0 to 25, 25 to 75 after
                    // registering soft keys, 75 to 100, then the menus are built and the
                    // transition screen opens panel 5.
                    if (stateFlags[1] == 100) {
                        buildMenus(true);
                        setScreenWithArgs(0, 5);
                        return;
                    }
                    if (stateFlags[1] == 75) {
                        stateFlags[1] = 100;
                        return;
                    }
                    if (stateFlags[1] == 25) {
                        if (Menu.simulatorCheck) {
                            Menu.notSimulator = isNotSimulator();
                        }
                        registerSoftKeys();
                        stateFlags[1] = 75;
                        return;
                    }
                    stateFlags[1] = 25;
                    return;
                case 24:
                    updateCountdown();
                    return;
                case 1000:
                    if (loadingDrawn) {
                        // Loading goes on while requested sets remain and the index is below 147;
                        // after that each tick runs loadStep.
                        if (loadedDone < loadTotal && loadedCount < 147) {
                            if (loadedCount == 0) {
                                if (introTiles == null) {
                                    introTiles = new Sprite[4];
                                }
                                // Target 3 shows splashImages[3] instead of a spinner, so no
                                // spinner is kept for it.
                                if (loadTarget != 3) {
                                    if (loadingSpinner == null) {
                                        // The first pass makes the spinner and returns, so it is
                                        // on screen before any set is read; the next tick moves
                                        // the index past 0.
                                        introTiles[0] = new Sprite(Sprite.loadFrames(131264), false);
                                        loadingSpinner = new Sprite(Sprite.loadFrames(131264), false);
                                        return;
                                    }
                                } else {
                                    loadingSpinner = null;
                                }
                                loadedCount++;
                                return;
                            }
                            // One requested set is read per tick, so the bar can move between
                            // reads; a set that is already present counts as done without being
                            // read again.
                            if (loadFlags[loadedCount] == 1) {
                                if (spriteFrames[loadedCount] == null) {
                                    spriteFrames[loadedCount] = Sprite.loadFrames(frameSetIds[loadedCount]);
                                }
                                loadedDone++;
                                loadFlags[loadedCount] = 2;
                            }
                            // Skips to the next requested set, so the next tick starts with a
                            // read.
                            if (loadedDone < loadTotal) {
                                while (loadedCount < 147 && loadFlags[loadedCount] != 1) {
                                    loadedCount++;
                                }
                            }
                            return;
                        }
                        // All sets are in. From now on loadStep runs once per tick, with loadStepIndex
                        // as its step number.
                        loadStep(loadStepIndex);
                    }
                    return;
                case 1001:
                    frameAccum += delta;
                    if (frameAccum > 20) {
                        if (frameAccum > 200) {
                            frameAccum = 200;
                        }
                        StageScreen.update(frameAccum);
                        needsRedraw = true;
                        frameAccum = 0;
                    }
                    return;
                case 1002:
                    frameAccum += delta;
                    if (frameAccum > 20) {
                        if (frameAccum > 200) {
                            frameAccum = 200;
                        }
                        ProgressScreen.update(frameAccum);
                        // ownScore grows with play time only when flagP is set or the level's
                        // column 5 is 0.
                        if (flagP || World.levelData[currentLevel][5] == 0) {
                            ownScore += frameAccum;
                        }
                        backdropTime += frameAccum;
                        needsRedraw = true;
                        frameAccum = 0;
                    }
                    return;
                case 1004:
                    frameAccum += delta;
                    if (frameAccum > 20) {
                        if (frameAccum > 200) {
                            frameAccum = 200;
                        }
                        World.updateWorld(frameAccum);
                        needsRedraw = true;
                        frameAccum = 0;
                    }
                    return;
                default:
                    return;
            }
            // map screens (13 and 22)
            frameAccum += delta;
            if (frameAccum > 20) {
                if (frameAccum > 200) {
                    frameAccum = 200;
                }
                // During the fade only fadeTimer moves; the map and player stay still until it
                // reaches 512.
                if (fadeTimer < 512) {
                    fadeTimer += frameAccum;
                } else {
                    if (screen == 22) {
                        stageTimer += frameAccum;
                        // After 5000 ms, or on any key, the pan stops: the camera jumps to centre
                        // on the current level and the map screen takes over.
                        if (stageTimer > 5000 || inputFlags != 0) {
                            cameraX = (World.levelData[currentLevel][0] - (screenWidth >> 1)) << 16;
                            cameraY = (World.levelData[currentLevel][1] - (screenHeight >> 1)) << 16;
                            cameraVelX = 0;
                            cameraVelY = 0;
                            cameraTimer = 0;
                            setPendingScreen(13);
                        }
                    }
                    if (screen == 13) {
                        updateMessage(frameAccum);
                        // The blink timer counts only once showLevelHint has started it at 1, and
                        // stops after 15000 ms.
                        if (hintTimer > 0) {
                            if (hintTimer > 15000) {
                                hintTimer = -1;
                            } else {
                                hintTimer += frameAccum;
                            }
                        }
                    }
                    if (mapSprites != null) {
                        mapSprites[2].update(frameAccum);
                        mapSprites[13].update(frameAccum);
                        mapSprites[14].update(frameAccum);
                        mapSprites[15].update(frameAccum);
                        mapSprites[12].update(frameAccum);
                    }
                    if (overlaySprites != null && overlaySprites[3] != null) {
                        overlaySprites[3].update(frameAccum);
                    }
                    clampCamera(frameAccum);
                    switch (moveDirection) {
                        case -1:
                            // Idle animation: when a one-shot finishes, sequence 2 runs for a
                            // random 1000 ms or more; when pauseTimer goes below 0, a random
                            // sequence from 2 to 5 plays once.
                            if (moveSprite.isFinished() && pauseTimer == 0) {
                                moveSprite.setSequence(2, -1, false);
                                pauseTimer = 1000 + World.randomInt(3000);
                                break;
                            }
                            if (pauseTimer < 0) {
                                moveSprite.setSequence(2 + World.randomInt(4), 1, false);
                                pauseTimer = 0;
                                break;
                            }
                            if (pauseTimer > 0) {
                                pauseTimer -= frameAccum;
                            }
                            break;
                        case 0:
                            // 4500 units of 16.16 per ms is about 0.069 pixels per ms, so a
                            // 100-pixel path takes about 1456 ms. On overshoot the player snaps to
                            // the target, stops, gets its soft keys back and plays one random
                            // animation.
                            cursorY -= 4500 * frameAccum;
                            if (cursorY < cursorTargetY) {
                                cursorY = cursorTargetY;
                                moveDirection = -1;
                                updateSoftKeys();
                                moveSprite.setSequence(2 + World.randomInt(4), 1, false);
                            }
                            break;
                        case 1:
                            cursorX += 4500 * frameAccum;
                            if (cursorX > cursorTargetX) {
                                cursorX = cursorTargetX;
                                moveDirection = -1;
                                updateSoftKeys();
                                moveSprite.setSequence(2 + World.randomInt(4), 1, false);
                            }
                            break;
                        case 2:
                            cursorY += 4500 * frameAccum;
                            if (cursorY > cursorTargetY) {
                                cursorY = cursorTargetY;
                                moveDirection = -1;
                                updateSoftKeys();
                                moveSprite.setSequence(2 + World.randomInt(4), 1, false);
                            }
                            break;
                        case 3:
                            cursorX -= 4500 * frameAccum;
                            if (cursorX < cursorTargetX) {
                                cursorX = cursorTargetX;
                                moveDirection = -1;
                                updateSoftKeys();
                                moveSprite.setSequence(2 + World.randomInt(4), 1, false);
                            }
                            break;
                        default:
                            break;
                    }
                    moveSprite.update(frameAccum);
                }
                needsRedraw = true;
                frameAccum = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Per-target setup after the frame sets are in, called once per tick with step equal to
     * loadStepIndex. Targets that finish in one call jump loadStepIndex to 12. Targets 1001, 1002 and 1004
     * take 12 calls, steps 0 to 11, and pass each step to their own loader. At 12 the target
     * becomes the pending screen. The bar counts these steps as well: with 30 sets done and step 4
     * it shows 34 of 42.
     */
    private static void loadStep(int step) {
        // Targets that finish in one call leave this at 1; targets 1001, 1002 and 1004 set it to 0
        // to keep stepping.
        int finished = 1;
        switch (loadTarget) {
            case 3:
                // The slides are built once and kept for later intros.
                if (introSlides == null) {
                    introSlides = new Sprite[5];
                    introSlides[0] = new Sprite(spriteFrames[118], false);
                    introSlides[1] = new Sprite(spriteFrames[119], false);
                    introSlides[2] = new Sprite(spriteFrames[120], false);
                    introSlides[3] = new Sprite(spriteFrames[121], false);
                    introSlides[4] = new Sprite(spriteFrames[122], false);
                }
                break;
            case 6:
            case 7:
            case 8:
            case 9:
                // The text width leaves an eighth of the screen on each side.
                introSprite = new Sprite(spriteFrames[145], true);
                introLines = Menu.wrapText(GameScreen.getString(80), fonts[0], screenWidth - (screenWidth >> 2));
                break;
            case 13:
            case 20:
            case 22:
                // Map targets show the first-level hint before the shared map setup that follows.
                if (levelStates[1] < 2) {
                    if (currentLevel != 61) {
                        setMessage(GameScreen.getString(97));
                    } else {
                        setMessage(GameScreen.getString(96));
                    }
                    slideInMessage();
                    messageShown = true;
                }
                // fall through
            case 1001:
                // Step 0 reads the map resource for all four targets, ignoring errors. Map targets
                // also build the map sprites, only where they are missing, and put the camera on
                // the current level.
                if (step == 0) {
                    try {
                        World.loadMap(GameScreen.openResource(65536), 69, false, 4);
                        GameScreen.clearCachesByMask(4);
                    } catch (Exception e) {
                    }
                    if (loadTarget != 1001) {
                        if (moveSprite == null) {
                            moveSprite = new Sprite(new Frame[]{spriteFrames[74][0], spriteFrames[75][0],
                                    spriteFrames[52][0], spriteFrames[56][0], spriteFrames[57][0],
                                    spriteFrames[54][0], spriteFrames[55][0], spriteFrames[53][0]}, true);
                        }
                        if (World.levelData[currentLevel] != null) {
                            setCameraTarget(World.levelData[currentLevel][0] << 16, World.levelData[currentLevel][1] << 16);
                        }
                        moveDirection = -1;
                        moveSprite.setSequence(2, -1, false);
                        if (mapSprites == null) {
                            mapSprites = new Sprite[16];
                            mapSprites[0] = new Sprite(spriteFrames[83], false);
                            mapSprites[1] = new Sprite(spriteFrames[84], false);
                            mapSprites[2] = new Sprite(spriteFrames[86], true);
                            mapSprites[3] = new Sprite(spriteFrames[85], false);
                            mapSprites[4] = new Sprite(spriteFrames[87], false);
                            mapSprites[6] = new Sprite(spriteFrames[91], false);
                            mapSprites[7] = new Sprite(spriteFrames[134], false);
                            mapSprites[8] = new Sprite(spriteFrames[135], false);
                            mapSprites[9] = new Sprite(spriteFrames[136], false);
                            mapSprites[10] = new Sprite(spriteFrames[137], false);
                            mapSprites[13] = new Sprite(spriteFrames[88], true);
                            mapSprites[14] = new Sprite(spriteFrames[12], true);
                            mapSprites[11] = new Sprite(spriteFrames[92], false);
                            mapSprites[12] = new Sprite(spriteFrames[89], true);
                            mapSprites[15] = new Sprite(spriteFrames[90], true);
                        }
                        if (overlaySprites == null) {
                            overlaySprites = new Sprite[4];
                            overlaySprites[0] = new Sprite(spriteFrames[93], false);
                            overlaySprites[1] = new Sprite(spriteFrames[94], false);
                            overlaySprites[2] = new Sprite(spriteFrames[95], false);
                            overlaySprites[3] = new Sprite(spriteFrames[96], true);
                        }
                        // The level and coin sprites are rebuilt on every map load; the marker and
                        // shadow sprites only when one of them is missing.
                        levelSprite = new Sprite(spriteFrames[29], false);
                        World.coinSprite = new Sprite(spriteFrames[146], false);
                        if (World.markerSprite == null || World.shadowSprite == null) {
                            World.markerSprite = new Sprite(spriteFrames[80], false);
                            World.shadowSprite = new Sprite(spriteFrames[35], false);
                        }
                    }
                }
                if (loadTarget == 1001) {
                    finished = 0;
                    if (step == 0) {
                        GameScreen.clearCachesByMask(4);
                    }
                    // Stage loading gets each step from 0 to 11 in turn.
                    StageScreen.load(step);
                } else if (loadTarget == 20) {
                    buildUpgradeMenu();
                } else if (loadTarget == 22) {
                    // The pan starts on the first unfinished level of type 3 and glides back to
                    // the current level over 5000 ms, the same time screen 22 waits before moving
                    // on.
                    stageTimer = 0;
                    for (int i = 1; i < World.levelCount; i++) {
                        if (World.levelData[i] != null
                                && (levelStates[i] == 1 || levelStates[i] == 0)
                                && World.levelData[i][4] == 3) {
                            cameraX = (World.levelData[i][0] - (screenWidth >> 1)) << 16;
                            cameraY = (World.levelData[i][1] - (screenHeight >> 1)) << 16;
                            if (cameraX < 0) {
                                cameraX = 0;
                            } else if (World.mapWidth > screenWidth && cameraX >> 16 > World.mapWidth - screenWidth) {
                                cameraX = (World.mapWidth - screenWidth) << 16;
                            }
                            if (cameraY >> 16 < World.minCameraY) {
                                cameraY = World.minCameraY << 16;
                            } else if (World.mapHeight > screenHeight && cameraY >> 16 > World.mapHeight - screenHeight) {
                                cameraY = (World.mapHeight - screenHeight) << 16;
                            }
                            updateCameraVelocity(5000);
                            break;
                        }
                    }
                }
                break;
            case 1002: {
                finished = 0;
                ProgressScreen.load(step);
                break;
            }
            case 1004:
                GameScreen.clearSoftKeys();
                finished = 0;
                World.loadWorld(step);
                GameScreen.clearSoftKeys();
                break;
            default:
                break;
        }
        // Targets done in one call jump straight to 12; the others advance by one per tick.
        if (finished != 0) {
            loadStepIndex = 12;
        } else {
            loadStepIndex++;
        }
        // When the last step is done, caches are cleared, the spinner is released, and the target
        // is switched to on the next tick.
        if (loadStepIndex >= 12) {
            GameScreen.clearCaches();
            nextScreen = loadTarget;
            loadingSpinner = null;
        }
    }

    /**
     * Animates the menu backdrop particles and advances backdropTime, which drives the hill scroll.
     * At most 4 are live in 5 slots, so the slot search always finds a free one. On a tick that
     * spawns, nothing ages.
     */
    private void spawnParticles(int delta) {
        backdropTime += delta;
        // When fewer than four particles are live, the gap is refilled, each one placed in the
        // first free slot.
        if (particleCount < 4) {
            int toSpawn = 4 - particleCount;
            particleCount += toSpawn;
            for (int n = 0; n < toSpawn; n++) {
                int slot = 0;
                while (slot < particles.length) {
                    if (particles[slot] != null) {
                        slot++;
                        continue;
                    }
                    particles[slot] = new Sprite(animFrames[World.randomInt(3)], true);
                    particles[slot].lifeTime = 2000 + World.randomInt(2000);
                    particles[slot].posY = World.randomInt(screenHeight >> 1) << 16;
                    int roll = World.randomInt(100);
                    // Rolls above 60 enter from the left edge moving right, rolls from 21 to 60
                    // enter from the right moving left, and the rest start below the bottom edge
                    // and rise fast.
                    if (roll > 60) {
                        particles[slot].posX = -10 << 16;
                        particles[slot].velX = 2500 + World.randomInt(5000);
                        particles[slot].velY = -World.randomInt(500);
                    } else if (roll > 20) {
                        particles[slot].posX = (screenWidth + 10) << 16;
                        particles[slot].velX = -2500 - World.randomInt(5000);
                        particles[slot].velY = -World.randomInt(500);
                    } else {
                        particles[slot].posX = (10 + World.randomInt(screenWidth - 10 - 10)) << 16;
                        particles[slot].posY = (screenHeight + 10 + World.randomInt(50)) << 16;
                        particles[slot].velX = -2500 + World.randomInt(5000);
                        particles[slot].velY = -15000 - World.randomInt(10000);
                    }
                    break;
                }
            }
        } else if (particleCount > 0) {
            for (int slot = 0; slot < particles.length; slot++) {
                if (particles[slot] != null) {
                    particles[slot].lifeTime -= delta;
                    if (particles[slot].lifeTime > 0) {
                        // Movement scales with screen size. For a 240-pixel width, velX 5000 and
                        // 20 ms the x step is 240 × 5000 × 20 >> 7 = 187500, about 2.9 pixels.
                        // velY then gains 25 per ms, which pulls the particle down.
                        particles[slot].posX += ((screenWidth * particles[slot].velX) * delta) >> 7;
                        particles[slot].posY += ((screenHeight * particles[slot].velY) * delta) >> 8;
                        particles[slot].velY += 25 * delta;
                        particles[slot].update(delta);
                    } else {
                        particleCount--;
                        particles[slot] = null;
                    }
                }
            }
        }
    }

    /**
     * Moves the camera by its velocity for delta ms and clamps it to the map the same way
     * setCameraTarget does; when cameraTimer runs out, the glide stops.
     */
    private static void clampCamera(int delta) {
        if (cameraTimer > 0) {
            cameraTimer -= delta;
            if (cameraTimer <= 0) {
                cameraVelX = 0;
                cameraVelY = 0;
                cameraTimer = 0;
            }
        }
        cameraX += cameraVelX * delta;
        cameraY += cameraVelY * delta;
        if (cameraX < 0) {
            cameraX = 0;
        } else if (World.mapWidth > screenWidth && cameraX >> 16 > World.mapWidth - screenWidth) {
            cameraX = (World.mapWidth - screenWidth) << 16;
        }
        if (cameraY >> 16 < World.minCameraY) {
            cameraY = World.minCameraY << 16;
        } else if (World.mapHeight > screenHeight && cameraY >> 16 > World.mapHeight - screenHeight) {
            cameraY = (World.mapHeight - screenHeight) << 16;
        }
    }

    /**
     * Only records the request; applyPendingScreen carries it out on the next tick, and a later
     * request before then replaces it.
     */
    public static final void setPendingScreen(int screenId) {
        nextScreen = screenId;
    }

    /**
     * Switches to menu screen 0 and has activatePanel open that panel there. Any screen already
     * pending is replaced. If the screen before the current one was 0, 13, 1001 or 1002, it is
     * kept in returnScreen for the pause menu.
     */
    public static final void queuePanel(int panel) {
        nextScreen = 0;
        queuedPanel = panel;
        if (previousScreen == 1001 || previousScreen == 1002 || previousScreen == 13 || previousScreen == 0) {
            returnScreen = previousScreen;
        }
    }

    /**
     * Opens the queued panel once the menu screen is current. It also updates the sound request
     * and clears input, so the key that opened the panel isn't used by it.
     */
    private static final void activatePanel() {
        if (queuedPanel != -1 && screen == 0) {
            activePanel = queuedPanel;
            panels[activePanel].open();
            queuedPanel = -1;
            if (activePanel == 0) {
                // The selection of panel 0 is kept in stateFlags[8] at the moment it opens.
                stateFlags[8] = panels[activePanel].getSelected();
            }
            if (activePanel != 1 && activePanel != 0) {
                // Pause, options and confirm panels silence the sound.
                if (activePanel == 4 || activePanel == 5 || activePanel == 20 || activePanel == 6 || activePanel == 3) {
                    SoundPlayer.setMusicActive(false);
                }
                if ((activePanel == 2 || activePanel == 10 || activePanel == 22 || activePanel == 11
                        || activePanel == 12 || activePanel == 13 || activePanel == 14 || activePanel == 15)
                        && sessionState == 0) {
                    // On returning to the main and help panels with sessionState 0, the sound is
                    // asked for again; a keepState left by the help screen is used up instead.
                    if (!keepState) {
                        stateFlags[0] = 1;
                        sessionState = 2;
                    } else {
                        keepState = false;
                    }
                }
            }
            inputFlags = 0;
            Menu.keyRepeat = 0;
            return;
        }
    }

    /**
     * Performs a pending switch and runs the entry setup of the new screen. Afterward frameAccum
     * is reset and markStarted stamps the time, so time spent before the switch doesn't count
     * toward the new screen.
     */
    private static final void applyPendingScreen() {
        if (nextScreen == -1) {
            return;
        }
        // Input is cleared so the key that caused the switch doesn't act on the new screen.
        inputFlags = 0;
        previousScreen = screen;
        screen = nextScreen;
        nextScreen = -1;
        // The pause menu is rebuilt on every switch, so its resume and end-stage items match the
        // new previousScreen.
        rebuildPauseMenu();
        switch (screen) {
            case 0:
                screenTimer = 0;
                inputFlags = 0;
                if (rebuildMenus) {
                    buildMenus(true);
                    rebuildMenus = false;
                }
                // Coming back from help screen 16 asks for the sound unless the help screen kept
                // it, and the first such return rebuilds the menus.
                if (previousScreen == 16 && !keepState) {
                    stateFlags[0] = 1;
                    sessionState = 2;
                }
                if (previousScreen == 16 && !tutorialShown) {
                    buildMenus(false);
                    tutorialShown = true;
                }
                // Panels 2, 4 and 21 need the rank frame sets again, since startLoading may have
                // dropped them.
                if (activePanel != 2 && activePanel != 4 && activePanel != 21) {
                    break;
                }
                loadRankFrames();
                break;
            case 23:
                SoundPlayer.setMusicActive(false);
                // fall through
            case 1:
                stateFlags[1] = 0;
                screenTimer = 0;
                inputFlags = 0;
                GameCanvas2.getInstance().markStarted();
                GameScreen.clearSoftKeys();
                break;
            case 2:
                inputFlags = 0;
                break;
            case 3: {
                GameScreen.clearSoftKeys();
                GameScreen.setSoftKeyLabel(14, 0);
                screenTimer = 0;
                inputFlags = 0;
                // Intro slides restart from their first frame on every entry.
                for (int i = 0; i < 5; i++) {
                    introSlides[i].setFrame(0);
                }
                slideIndex = 0;
                SoundPlayer.playSound(65547, -1, false);
                break;
            }
            case 5:
                stateFlags[1] = 0;
                // fall through
            case 1000:
                inputFlags = 0;
                GameScreen.clearSoftKeys();
                SoundPlayer.setMusicActive(false);
                break;
            case 6:
            case 7:
            case 8:
            case 9:
                screenTimer = 0;
                inputFlags = 0;
                stageTimer = 0;
                // Each of screens 6 to 9 opens its own panel, 16 to 19.
                if (screen == 8) {
                    panels[18].open();
                    break;
                }
                if (screen == 6) {
                    panels[16].open();
                    break;
                }
                if (screen == 7) {
                    panels[17].open();
                    break;
                }
                if (screen == 9) {
                    panels[19].open();
                }
                break;
            case 13: {
                // Entering the map drops the stage page menus and saves progress before anything
                // else.
                World.pageMenu = null;
                World.infoMenu = null;
                saveProgress();
                // A pending cutscene loads target 22, or target 8 at rank 6, instead of showing
                // the map.
                if (World.pendingCutscene) {
                    World.pendingCutscene = false;
                    if (playerRank != 6) {
                        startLoading(22);
                        break;
                    }
                    startLoading(8);
                    break;
                }
                // Without a cutscene, entry to the map has just saved progress through saveProgress.
                SoundPlayer.playSound(65549, -1, false);
                updateSoftKeys();
                break;
            }
            case 15: {
                stateFlags[0] = 1;
                GameScreen.clearSoftKeys();
                scoreBoard.setMode(0);
                break;
            }
            case 16:
                openHelpScreen();
                break;
            case 18:
                SoundPlayer.setMusicActive(true);
                stateFlags[0] = 1;
                GameScreen.clearSoftKeys();
                break;
            case 20:
                if (panelState == 1) {
                    menuPanel.open();
                }
                break;
            case 21:
                stageTimer = 0;
                inputFlags = 0;
                panels[21].open();
                break;
            case 22:
                GameScreen.clearSoftKeys();
                GameScreen.setSoftKeyLabel(14, 0);
                screenTimer = 0;
                inputFlags = 0;
                stageTimer = 0;
                break;
            case 24:
                stateFlags[1] = 0;
                break;
            case 1001: {
                // Only entries from the menu, the transition or the same screen call
                // setLevelType(3); entry from loader 1000 leaves the level type as loading set it.
                if (previousScreen == 0 || previousScreen == 17 || previousScreen == 1001) {
                    World.setLevelType(3);
                }
                // The overlay that was open when the stage was left is opened again.
                if (StageScreen.mode == 2) {
                    StageScreen.stageMenu.open();
                } else if (StageScreen.mode != 4 && StageScreen.mode != 5) {
                    if (StageScreen.mode == 6) {
                        World.infoMenu.open();
                    } else {
                        GameScreen.clearSoftKeys();
                        GameScreen.setSoftKeyLabel(9, 0);
                    }
                } else {
                    World.pageMenu.open();
                }
                SoundPlayer.playSound(131072, -1, false);
                break;
            }
            case 1002: {
                if (previousScreen == 0 || previousScreen == 17 || previousScreen == 1002) {
                    // The level's column 5 gives the variant: 0 and 3 give 2, 1 and 4 give 1,
                    // anything else gives 0.
                    int chapter = World.levelData[currentLevel][5];
                    int variant = 0;
                    if (chapter != 0 && chapter != 3) {
                        if (chapter == 1 || chapter == 4) {
                            variant = 1;
                        }
                    } else {
                        variant = 2;
                    }
                    World.setLevelType(variant);
                }
                if (ProgressScreen.state != 2 && ProgressScreen.state != 3) {
                    if (ProgressScreen.state == 4) {
                        World.infoMenu.open();
                    } else {
                        GameScreen.clearSoftKeys();
                        GameScreen.setSoftKeyLabel(9, 0);
                    }
                } else {
                    World.pageMenu.open();
                }
                SoundPlayer.playSound(65547, -1, false);
                break;
            }
            case 1004: {
                // Screen 1004 puts back World's round soft keys and reopens eventPanel when
                // worldState is 13.
                if (previousScreen == 0 || previousScreen == 17 || previousScreen == 1004) {
                    World.setLevelType(1);
                }
                World.showRoundSoftKeys();
                if (World.worldState == 13) {
                    World.eventPanel.open();
                }
                SoundPlayer.playSound(131073, -1, false);
                break;
            }
            default:
                break;
        }
        frameAccum = 0;
        GameCanvas2.getInstance().markStarted();
    }

    /**
     * Writes progress to record "g2" unless the cheat is on or fromSave is set. The layout is a
     * byte rank, ints for coins, upgradeCount and upgradeMask, a byte per level state, an int per
     * level score, 33 booleans and a byte level, which is 47 + 5 × levelCount bytes, or 357 for 62
     * levels.
     */
    private static void saveProgress() {
        if (!cheatEntered && !fromSave) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(stream);
            try {
                output.writeByte(playerRank);
                output.writeInt(coins);
                output.writeInt(upgradeCount);
                output.writeInt(upgradeMask);
                for (int i = 0; i < levelStates.length; i++) {
                    output.writeByte(levelStates[i]);
                }
                for (int i = 0; i < levelScores.length; i++) {
                    output.writeInt(levelScores[i]);
                }
                for (int i = 0; i < hintsShown.length; i++) {
                    output.writeBoolean(hintsShown[i]);
                }
                // writeByte keeps only the low 8 bits, and loadProgress reads it back signed, so
                // level numbers must stay within -128 to 127 to come back unchanged.
                output.writeByte(currentLevel);
                GameScreen.saveRecord("g2", stream.toByteArray());
            } catch (Exception e) {
                // On a write error the record is replaced by null, so the next loadProgress starts
                // fresh.
                GameScreen.saveRecord("g2", null);
            }
        }
        GameScreen.clearCachesByMask(4);
    }

    /**
     * Wipes progress in memory and replaces record "g2" with null. The player starts at level 61
     * with rank 1, and the score board is reset, being created first if needed.
     */
    private static void resetProgress() {
        if (scoreBoard == null) {
            scoreBoard = GameScreen.createRenderer();
        }
        scoreBoard.reset();
        for (int i = 0; i < levelStates.length; i++) {
            levelStates[i] = 0;
            levelScores[i] = 0;
        }
        for (int i = 0; i < hintsShown.length; i++) {
            hintsShown[i] = false;
        }
        playerRank = 1;
        coins = 0;
        upgradeCount = 0;
        upgradeMask = 0;
        currentLevel = 61;
        GameScreen.saveRecord("g2", null);
    }

    /**
     * Reads the record written by saveProgress, in the same field order. The arrays are sized from
     * World.levelCount at call time. A record written with more levels leaves its trailing bytes
     * unread. A record written with fewer levels runs out of data and throws.
     */
    private static void loadProgress() {
        levelStates = new byte[World.levelCount];
        levelScores = new int[World.levelCount];
        // The hint count is fixed at 33, the same number saveProgress writes.
        hintsShown = new boolean[33];
        byte[] bs = GameScreen.readRecord("g2");
        if (bs != null) {
            try {
                ByteArrayInputStream stream = new ByteArrayInputStream(bs);
                DataInputStream input = new DataInputStream(stream);
                playerRank = input.readByte();
                coins = input.readInt();
                upgradeCount = input.readInt();
                upgradeMask = input.readInt();
                for (int i = 0; i < levelStates.length; i++) {
                    levelStates[i] = input.readByte();
                }
                for (int i = 0; i < levelScores.length; i++) {
                    levelScores[i] = input.readInt();
                }
                for (int i = 0; i < hintsShown.length; i++) {
                    hintsShown[i] = input.readBoolean();
                }
                // A failed read of any field wipes all progress through resetProgress.
                currentLevel = input.readByte();
            } catch (Exception e) {
                resetProgress();
            }
        } else {
            resetProgress();
        }
        GameScreen.clearCachesByMask(4);
    }

    /**
     * Updates the active panel with the tick time and acts on its result. result[0] 1 means an
     * item was chosen and result[1] is that item's action code; result[0] 0 means a command, such
     * as 5 for Back. A null result does nothing.
     */
    private static final void dispatchPanelAction() {
        int[] result = panels[activePanel].update(GameCanvas2.getInstance().getTickTime());
        // The same sound request as in updateScreen, made only when no other panel is queued.
        if (screen == 0 && activePanel != 1 && activePanel != 0 && activePanel != 4 && activePanel != 20
                && activePanel != 6 && activePanel != 5 && activePanel != 26 && activePanel != 24
                && activePanel != 25 && activePanel != 3 && queuedPanel == -1 && stateFlags[0] == 1) {
            SoundPlayer.playSound(65547, -1, false);
        }
        if (result != null) {
            if (result[0] == 1) {
                int action = result[1];
                // Action codes 1 to 33 open that panel with the focus on its first item.
                if (action > 0 && action < 34) {
                    queuePanel(action);
                    if (panels[action] != null) {
                        panels[action].setFocus(0);
                    }
                }
                if (action == 103) {
                    setPendingScreen(15);
                }
                if (action == 104) {
                    channelPromptShown = true;
                }
                // Action 111, the account item, opens screen 18 only when slot 4 is present, and
                // returns to panel 2 afterward.
                if (action == 111 && accountPanel.hasSaveSlot(4)) {
                    stateFlags[6] = 0;
                    stateFlags[7] = 2;
                    setPendingScreen(18);
                }
                if (action == 109) {
                    setPendingScreen(1);
                }
                if (action == 106) {
                    // Action 106 copies the sound option, item 3, into the play state and music
                    // mode and marks the options unsaved; a later transition or back step saves
                    // them.
                    Menu menu = panels[activePanel];
                    GameScreen.setPlayState(menu.getItemValue(3));
                    GameScreen.setMusicMode(menu.getItemValue(3));
                    SoundPlayer.playSound(65548, 1, false);
                    stateFlags[3] = 1;
                    refreshPanelLabels();
                }
                if (action == 102) {
                    // Play chooses where to go: the intro when level 1 is untouched, the shop when
                    // an upgrade is affordable, otherwise the map. With save slot 3 the account
                    // screen comes first and loads that target afterward.
                    if (accountPanel.hasSaveSlot(3)) {
                        loadAfterAccount = true;
                        if (levelStates[1] == 0) {
                            stateFlags[6] = 3;
                        } else if (hasUpgradesLeft() && nextUpgradeCost() <= coins) {
                            stateFlags[6] = 20;
                        } else {
                            stateFlags[6] = 13;
                        }
                        setPendingScreen(18);
                    } else if (levelStates[1] == 0) {
                        startLoading(3);
                    } else if (hasUpgradesLeft() && nextUpgradeCost() <= coins) {
                        startLoading(20);
                    } else {
                        startLoading(13);
                    }
                }
                if (action == 112) {
                    startLoading(1004);
                }
                if (action == 113) {
                    // Unsaved options are saved here, as panel 26 opens straight away and not
                    // through the transition screen that saves them.
                    if (stateFlags[3] == 1) {
                        stateFlags[4] = 1001;
                        saveMetaState();
                    }
                    // savedScreen keeps the stage for the pause menu to return to if panel 26 is
                    // cancelled.
                    savedScreen = previousScreen;
                    queuePanel(26);
                }
                if (action == 108) {
                    // Resume returns to the screen before the pause, going through the transition
                    // when options need saving.
                    if (stateFlags[3] == 1) {
                        setScreenWithArgs(previousScreen, -1);
                    } else {
                        setPendingScreen(previousScreen);
                    }
                }
            }
            if (result[0] == 0) {
                int action = result[1];
                // Back returns to parentPanels[activePanel], which holds each panel's parent index:
                // 11 to 15 go to 10, 29 to 33 go to 28. From panels 4 or 5 with unsaved options it
                // goes through a transition, which saves them.
                if (action == 5) {
                    if (activePanel != 4 && activePanel != 5 || stateFlags[3] != 1) {
                        queuePanel(parentPanels[activePanel]);
                    } else {
                        setScreenWithArgs(0, parentPanels[activePanel]);
                    }
                    if (activePanel == 5) {
                        stateFlags[0] = 1;
                    }
                }
                if (action == 13) {
                    messageState = 0;
                    messageTimer = 0;
                    messageShown = false;
                    // Quit asks for confirmation on panel 25 when the world screen was paused and
                    // on panel 24 from a stage. From anywhere else it goes straight back to menu
                    // panel 2.
                    if (previousScreen == 1004) {
                        savedScreen = previousScreen;
                        returnScreen = previousScreen;
                        queuePanel(25);
                    } else if (previousScreen != 1001 && previousScreen != 1002) {
                        stateFlags[0] = 1;
                        setScreenWithArgs(0, 2);
                    } else {
                        savedScreen = previousScreen;
                        returnScreen = previousScreen;
                        queuePanel(24);
                    }
                }
                switch (activePanel) {
                    case 1:
                        // On panel 1, choice 2 turns the music mode from 0 to 3 and any other
                        // result sets it to 0; loading screen 1 then follows through the
                        // transition, which saves it.
                        if (action == 2) {
                            if (GameScreen.getMusicMode() == 0) {
                                GameScreen.setMusicMode(3);
                            }
                        } else {
                            GameScreen.setMusicMode(0);
                        }
                        setScreenWithArgs(1, 0);
                        break;
                    case 2:
                        if (action == 6) {
                            pendingExit = true;
                        }
                        break;
                    case 3:
                        // Panel 3 clears pendingExit; choice 2 sets moreGamesShown, anything else
                        // returns to panel 2.
                        if (action == 2) {
                            pendingExit = false;
                            moreGamesShown = true;
                            break;
                        }
                        pendingExit = false;
                        queuePanel(2);
                        break;
                    case 7:
                        if (action == 1) {
                            queuePanel(5);
                        }
                        break;
                    case 9:
                        if (action == 5) {
                            queuePanel(parentPanels[activePanel]);
                        }
                        break;
                    case 20:
                        // On panel 20, command 7 goes back to the options and choice 2 wipes
                        // progress before returning to panel 5.
                        if (action == 7) {
                            queuePanel(parentPanels[activePanel]);
                            break;
                        }
                        if (action == 2) {
                            resetProgress();
                            queuePanel(5);
                        }
                        break;
                    case 24:
                    case 25:
                        // Cancelling a quit returns to the pause menu and puts previousScreen and
                        // returnScreen back, so Resume still reaches the stage; confirming goes to
                        // menu panel 2.
                        if (action == 7) {
                            queuePanel(parentPanels[activePanel]);
                            previousScreen = savedScreen;
                            returnScreen = previousScreen;
                            rebuildPauseMenu();
                            break;
                        }
                        if (action == 2) {
                            stateFlags[0] = 1;
                            setScreenWithArgs(0, 2);
                        }
                        break;
                    case 26:
                        // Panel 26 restarts stage 1001 on choice 2, or goes back to the pause menu
                        // on command 7.
                        if (action == 7) {
                            queuePanel(parentPanels[activePanel]);
                            previousScreen = savedScreen;
                            rebuildPauseMenu();
                            break;
                        }
                        if (action == 2) {
                            startLoading(1001);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Startup loading for screen 1, one stage per tick, with stateFlags[1] as both stage and bar
     * value: 25 loads images, sounds and icons, 50 loads progress and the menus, 75 builds the
     * level panels and reads the frame set ids, and 80 hands over to the splash on the next tick.
     */
    private static final void runLoading(int delta) {
        if (delta > 0) {
            screenTimer += delta;
        }
        if (stateFlags[1] == 0) {
            stateFlags[1] = 25;
        } else if (stateFlags[1] == 25) {
            messageText = GameScreen.getString(4);
            loadSplashImages();
            preloadSounds();
            stateFlags[0] = 1;
            // The particle frames are loaded only while particles is still null, so a rerun keeps
            // the old ones.
            if (particles == null) {
                animFrames = new Frame[4][];
                animFrames[0] = Sprite.loadFrames(131095);
                animFrames[1] = Sprite.loadFrames(131078);
                animFrames[2] = Sprite.loadFrames(131138);
                animFrames[3] = Sprite.loadFrames(131123);
            }
            if (optionSprites == null) {
                optionSprites = new Sprite[20];
                optionSprites[0] = loadSpriteFromId(131077);
                optionSprites[1] = loadSpriteFromId(131127);
                optionSprites[2] = loadSpriteFromId(131075);
                optionSprites[3] = loadSpriteFromId(131136);
                optionSprites[4] = loadSpriteFromId(131135);
                optionSprites[5] = loadSpriteFromId(131089);
                optionSprites[6] = loadSpriteFromId(131096);
                optionSprites[7] = loadSpriteFromId(131132);
                optionSprites[8] = loadSpriteFromId(131100);
                optionSprites[9] = loadSpriteFromId(131083);
                optionSprites[10] = loadSpriteFromId(131108);
                optionSprites[11] = loadSpriteFromId(131103);
                optionSprites[12] = loadSpriteFromId(131106);
                optionSprites[13] = loadSpriteFromId(131113);
                optionSprites[14] = loadSpriteFromId(131131);
                optionSprites[15] = loadSpriteFromId(131088);
                optionSprites[16] = loadSpriteFromId(131128);
                optionSprites[17] = loadSpriteFromId(131114);
                optionSprites[18] = loadSpriteFromId(131145);
                optionSprites[19] = loadSpriteFromId(131146);
            }
            if (particles == null) {
                particles = new Sprite[5];
            }
            stateFlags[1] = 50;
        } else if (stateFlags[1] == 50) {
            // Progress is loaded before buildMenus and World.init.
            loadProgress();
            buildMenus(false);
            World.init();
            inputFlags = 0;
            stateFlags[1] = 75;
        } else if (stateFlags[1] == 75) {
            buildLevelPanels();
            // Ids are read for sets 1 to 146; set 0 has none. frameSetIds[i] is what
            // Sprite.loadFrames receives for set i.
            spriteFrames = new Frame[147][];
            loadFlags = new byte[147];
            frameSetIds = new int[147];
            DataInputStream stream = GameScreen.openResource(589950);
            try {
                for (int i = 1; i < 147; i++) {
                    frameSetIds[i] = stream.readInt();
                }
                stream.close();
            } catch (IOException e) {
            }
            GameScreen.clearCachesByMask(4);
            World.clear();
            // The cursor sprite and the rank frame sets are loaded straight away, outside the
            // flagged loader.
            World.setCursorSprite(new Sprite(Sprite.loadFrames(131091), false));
            loadRankFrames();
            stateFlags[1] = 80;
        } else if (stateFlags[1] == 80) {
            stateFlags[1] = 100;
            setPendingScreen(2);
        }
    }

    /**
     * Loads the backdrop frame sets for the player's rank and marks them loaded. Rank 1 or 4 gives
     * variant 2, rank 2 or 5 variant 1, and any other rank variant 0; rank 3, for example, is tier
     * 2 and gets sets 124 and 123. A rank below 1 counts as rank 1.
     */
    private static void loadRankFrames() {
        int tier = playerRank - 1;
        if (tier < 0) {
            tier = 0;
        }
        int variant;
        if (tier != 0 && tier != 3) {
            if (tier != 1 && tier != 4) {
                variant = 0;
            } else {
                variant = 1;
            }
        } else {
            variant = 2;
        }
        switch (variant) {
            case 0:
                spriteFrames[124] = Sprite.loadFrames(131164);
                spriteFrames[123] = Sprite.loadFrames(131165);
                loadFlags[124] = 2;
                loadFlags[123] = 2;
                break;
            case 1:
                spriteFrames[126] = Sprite.loadFrames(131176);
                spriteFrames[125] = Sprite.loadFrames(131175);
                loadFlags[126] = 2;
                loadFlags[125] = 2;
                break;
            default:
                spriteFrames[127] = Sprite.loadFrames(131182);
                loadFlags[127] = 2;
                break;
        }
        World.setLevelType(variant);
    }

    /**
     * Goes to screen 17, which later switches to stateIndex. A stateIndex of 0 means the menu with
     * panel stateValue.
     */
    private static final void setScreenWithArgs(int stateIndex, int stateValue) {
        stateFlags[4] = stateIndex;
        stateFlags[5] = stateValue;
        stateFlags[1] = 0;
        setPendingScreen(17);
    }

    /**
     * Takes two ticks: the first sets stateFlags[1] to 50, the second switches to the stored
     * target and writes the options record, which clears the unsaved mark.
     */
    private static final void updateTransition() {
        if (stateFlags[1] == 0) {
            stateFlags[1] = 50;
        } else {
            if (stateFlags[4] == 0) {
                queuePanel(stateFlags[5]);
            } else {
                setPendingScreen(stateFlags[4]);
            }
            saveMetaState();
        }
    }

    /**
     * Shows the music mode on item 3 of panels 4 and 5, with modes above 1 folded to 1; it does
     * nothing until panel 5 exists.
     */
    private static final void refreshPanelLabels() {
        if (panels != null && panels[5] != null) {
            int min = Math.min(GameScreen.getMusicMode(), 1);
            panels[5].setItemValue(3, min);
            panels[4].setItemValue(3, min);
            return;
        }
    }

    /**
     * Writes record "s2" with the music mode as an int and hasSavedGame as a boolean. The record
     * write block is lifted for this write and set back to fromSave afterward. The unsaved options
     * mark is cleared even if writing the fields failed.
     */
    private static final void saveMetaState() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(stream);
        try {
            output.writeInt(GameScreen.getMusicMode());
            output.writeBoolean(hasSavedGame);
        } catch (Exception e) {
        }
        GameScreen.setRecordWriteBlocked(false);
        GameScreen.saveRecord("s2", stream.toByteArray());
        stateFlags[3] = 0;
        GameScreen.setRecordWriteBlocked(fromSave);
    }

    /**
     * With no "s2" record the music mode stays 3. A record sets both music mode and play state
     * from its first int. stateFlags[2] becomes 1 when the record exists, even if reading it
     * fails, or when config value 7 is present.
     */
    private static final void loadMetaState() {
        byte[] bs = GameScreen.readRecord("s2");
        GameScreen.setMusicMode(3);
        if (bs != null) {
            try {
                ByteArrayInputStream stream = new ByteArrayInputStream(bs);
                DataInputStream input = new DataInputStream(stream);
                int musicMode = input.readInt();
                GameScreen.setMusicMode(musicMode);
                GameScreen.setPlayState(musicMode);
                hasSavedGame = input.readBoolean();
            } catch (Exception e) {
            }
            stateFlags[2] = 1;
        }
        if (GameScreen.getConfigValue(7) != null) {
            stateFlags[2] = 1;
        }
    }

    /**
     * Paints the current screen. Animated screens draw only after updateScreen has stepped them;
     * exceptions are printed and swallowed.
     */
    public void paintScreen(Graphics graphics) {
        try {
            switch (screen) {
                case 0:
                    if (needsRedraw) {
                        // Menu panels 2 and up are drawn over the hill backdrop.
                        if (activePanel >= 2) {
                            drawHillBackdrop(graphics);
                        }
                        panels[activePanel].draw(graphics, 0, 0);
                    }
                    break;
                case 1:
                    drawLoadingBar(graphics);
                    // Screens 1 and 24 draw the startup bar and then call System.gc().
                    System.gc();
                    break;
                case 2:
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    // Nothing is drawn over the white fill until the first tick has counted time;
                    // the picture is splash image 1, else 3, else string 4 wrapped and centred.
                    if (screenTimer > 0) {
                        if (splashImages[1] != null) {
                            // The image is centred on screen.
                            graphics.drawImage(splashImages[1], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                            break;
                        }
                        if (splashImages[3] != null) {
                            graphics.drawImage(splashImages[3], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                            break;
                        }
                        graphics.setColor(0);
                        Font font = graphics.getFont();
                        String[] lines = Menu.wrapText(messageText, font, screenWidth);
                        // The text block is centred: it starts half its total height above the
                        // middle.
                        int y = (screenHeight >> 1) - ((lines.length * font.getHeight()) >> 1);
                        for (int i = 0; i < lines.length; i++) {
                            graphics.drawString(lines[i], screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
                            y += font.getHeight();
                        }
                        break;
                    }
                    break;
                case 3:
                    graphics.setColor(5226992);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    introSlides[slideIndex].draw(graphics, screenWidth >> 1, screenHeight >> 1);
                    break;
                case 5:
                case 23:
                case 1000: {
                    // Screen 1000 counts sets read plus loadStep steps out of loadTotal + 12;
                    // screen 23 shows stateFlags[1] out of 100.
                    int progress = loadedDone + loadStepIndex;
                    int total = loadTotal + 12;
                    if (screen == 23) {
                        progress = stateFlags[1];
                        total = 100;
                    }
                    graphics.setColor(5226992);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    if (loadTarget == 3) {
                        graphics.drawImage(splashImages[3], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    } else if (loadingSpinner != null) {
                        // The spinner frame is stateFlags[1] modulo its frame count.
                        loadingSpinner.setFrame(stateFlags[1] % loadingSpinner.frameCount());
                        loadingSpinner.draw(graphics, screenWidth >> 1, screenHeight >> 1);
                    }
                    // The bar leaves 25 pixels at each side. On a 240-pixel screen the fill width
                    // at 34 of 42 is 189 × 34 / 42 = 153.
                    int barX = 25;
                    int barH = 4;
                    int barY = screenHeight - (screenHeight >> 3) - barH;
                    graphics.setColor(16777215);
                    graphics.drawRect(barX, barY, screenWidth - (barX << 1), barH);
                    graphics.setColor(16552004);
                    graphics.fillRect(barX + 1, barY + 1, ((screenWidth - (barX << 1) - 1) * progress) / total, barH - 1);
                    // The bar is now on screen, so screen 1000 may begin reading sets.
                    loadingDrawn = true;
                    break;
                }
                case 6:
                case 7:
                case 8:
                case 9:
                    if (needsRedraw) {
                        graphics.setColor(5226992);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        introSprite.draw(graphics, screenWidth >> 1, screenHeight >> 1);
                        int cx = screenWidth >> 1;
                        int cy = screenHeight >> 1;
                        int count = introLines.length;
                        int gap = 2;
                        int lineH = fonts[0].getHeight() + gap;
                        // Lines start count / 2 line heights above the centre, so an odd count
                        // sits slightly lower.
                        int ly = cy - (lineH * (count >> 1));
                        for (int i = 0; i < count; i++) {
                            graphics.setColor(16775930);
                            // Each line is drawn at four one-pixel offsets.
                            graphics.drawString(introLines[i], cx, ly - 1, Graphics.BASELINE | Graphics.HCENTER);
                            graphics.drawString(introLines[i], cx - 1, ly, Graphics.BASELINE | Graphics.HCENTER);
                            graphics.drawString(introLines[i], cx + 1, ly, Graphics.BASELINE | Graphics.HCENTER);
                            graphics.drawString(introLines[i], cx, ly + 1, Graphics.BASELINE | Graphics.HCENTER);
                            ly += lineH;
                        }
                        if (screen == 7) {
                            World.drawPanelOverlay(graphics, panels[17], stageTimer);
                        } else if (screen == 6) {
                            World.drawPanelOverlay(graphics, panels[16], stageTimer);
                        } else if (screen == 9) {
                            World.drawPanelOverlay(graphics, panels[19], stageTimer);
                        }
                        needsRedraw = false;
                    }
                    break;
                case 13:
                case 22:
                    if (needsRedraw) {
                        // While fading, the map is drawn once into World.renderBuffer and that
                        // copy is reused on each frame under bars whose cover shrinks. fadeTimer
                        // squared shifted by 8 and then by 18 maps 0 to 512 onto 0 to 256: at 256
                        // ms the amount is 64.
                        if (fadeTimer < 512) {
                            if (World.needsRender) {
                                drawMap(World.renderBuffer.getGraphics());
                                drawHintOverlay(World.renderBuffer.getGraphics());
                                World.needsRender = false;
                            }
                            graphics.drawImage(World.renderBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                            drawEffectBars(graphics, ((fadeTimer * fadeTimer) << 8) >> 18, 0);
                        } else {
                            drawMap(graphics);
                            if (screen == 13) {
                                drawMessage(graphics);
                            }
                            drawHintOverlay(graphics);
                        }
                        needsRedraw = false;
                    }
                    break;
                case 15:
                    drawBackdrop(graphics);
                    scoreBoard.draw(graphics);
                    break;
                case 16:
                    drawBackdrop(graphics);
                    HelpScreen.draw(graphics);
                    break;
                case 18:
                    drawBackdrop(graphics);
                    accountPanel.draw(graphics);
                    break;
                case 20:
                    drawSecondaryPanel(graphics);
                    break;
                case 21:
                    // The backdrop is drawn into the shared buffer only when World.needsRender is
                    // set, and copied on each frame.
                    if (World.needsRender) {
                        drawHillBackdrop(World.renderBuffer.getGraphics());
                        World.needsRender = false;
                    }
                    graphics.drawImage(World.renderBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                    World.drawPanelOverlay(graphics, panels[21], stageTimer);
                    break;
                case 24:
                    drawLoadingBar(graphics);
                    System.gc();
                    break;
                case 1001:
                    if (needsRedraw) {
                        StageScreen.draw(graphics);
                        needsRedraw = false;
                    }
                    break;
                case 1002:
                    if (needsRedraw) {
                        ProgressScreen.draw(graphics);
                        needsRedraw = false;
                    }
                    break;
                case 1004:
                    if (needsRedraw) {
                        World.drawWorld(graphics);
                        needsRedraw = false;
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the level map from the camera position. The order is background, paths between levels,
     * plain markers, level 61, then the level nodes and sparks with the player placed among them.
     * With no map sprites it draws a flat colour instead.
     */
    private static void drawMap(Graphics graphics) {
        if (mapSprites == null) {
            graphics.setColor(5232383);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            return;
        }
        int camX = cameraX >> 16;
        int camY = cameraY >> 16;
        World.drawBackground(graphics, 0, 0, screenWidth, screenHeight, camX, camY);
        int halfW = 5;
        int halfH = 5;
        int fullW = 10;
        int fullH = 10;
        int stepY = 0;
        int stepX = 0;
        if (mapSprites != null) {
            // Path tile sizes come from sprites 9 and 7; halfW and halfH also size the box used to
            // check whether a path end is on screen.
            halfW = mapSprites[9].getWidth();
            fullW = halfW << 1;
            stepY = mapSprites[9].getHeight();
            stepX = mapSprites[7].getWidth();
            halfH = mapSprites[7].getHeight();
            fullH = halfH << 1;
        }
        // paths between connected levels
        for (int i = 1; i < World.levelCount; i++) {
            if (World.levelData[i] != null) {
                if (World.levelData[i][5] < playerRank) {
                    int lx = World.levelData[i][0] - camX;
                    int ly = World.levelData[i][1] - camY;
                    // Column 7 holds the neighbour to the right and column 8 the one below. A path
                    // is drawn when either end's box is visible. Its length is the neighbour's
                    // coordinate minus this level's, in screen space.
                    for (int k = 7; k <= 8; k++) {
                        if (World.levelData[i][k] > 0 && World.levelData[World.levelData[i][k]] != null) {
                            boolean visible = World.isRectVisible(0, 0, screenWidth, screenHeight,
                                    lx - halfW, ly - halfH, fullW, fullH);
                            int segW;
                            int segH;
                            boolean anyVisible;
                            if (k == 8) {
                                segW = 1;
                                segH = World.levelData[World.levelData[i][k]][1] - ly - camY;
                                anyVisible = visible | World.isRectVisible(0, 0, screenWidth, screenHeight,
                                        lx - halfW, ly + segH - halfH, fullW, fullH);
                            } else {
                                segW = World.levelData[World.levelData[i][k]][0] - lx - camX;
                                segH = 1;
                                anyVisible = visible | World.isRectVisible(0, 0, screenWidth, screenHeight,
                                        lx + segW - halfW, ly - halfH, fullW, fullH);
                            }
                            if (anyVisible) {
                                // A path whose two levels are both in a nonzero state uses tiles 7
                                // and 9; otherwise it uses tiles 8 and 10. The clip stops the last
                                // tile at the path end.
                                if (levelStates[i] != 0 && levelStates[World.levelData[i][k]] != 0) {
                                    if (k != 6 && k != 8) {
                                        graphics.setClip(lx, 0, segW, screenHeight);
                                        for (int t = lx; t < lx + segW; t += stepX) {
                                            mapSprites[7].draw(graphics, t, ly);
                                        }
                                    } else {
                                        graphics.setClip(0, ly, screenWidth, segH);
                                        for (int t = ly; t < ly + segH; t += stepY) {
                                            mapSprites[9].draw(graphics, lx, t);
                                        }
                                    }
                                } else if (k != 6 && k != 8) {
                                    graphics.setClip(lx, 0, segW, screenHeight);
                                    for (int t = lx; t < lx + segW; t += stepX) {
                                        mapSprites[8].draw(graphics, t, ly);
                                    }
                                } else {
                                    graphics.setClip(0, ly, screenWidth, segH);
                                    for (int t = ly; t < ly + segH; t += stepY) {
                                        mapSprites[10].draw(graphics, lx, t);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The walk covers levelCount + 20 entries of World.entityIds; ids of 256 and above refer
        // to sparks.
        int entityCount = World.levelCount;
        entityCount += 20;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        for (int i = 1; i < entityCount; i++) {
            int id = World.entityIds[i];
            // Type 0 levels the player has reached get a plain marker, drawn under all the other
            // nodes.
            if (id < 256 && World.levelData[id] != null && World.levelData[id][5] < playerRank && levelStates[id] != 0) {
                int ex = World.levelData[id][0] - camX;
                int ey = World.levelData[id][1] - camY;
                if (World.levelData[id][4] == 0 && id != 61
                        && World.isVisible(0, 0, screenWidth, screenHeight, ex, ey, mapSprites[0])) {
                    mapSprites[0].draw(graphics, ex, ey);
                }
            }
        }
        // The player is drawn 11 pixels right of and 5 pixels below its position.
        int playerX = ((cursorX - cameraX) >> 16) + 11;
        int playerY = ((cursorY - cameraY) >> 16) + 1 + 4;
        int playerDrawn = 0;
        int lastDrawnY = 0;
        int hx = World.levelData[61][0] - camX;
        int hy = World.levelData[61][1] - camY;
        if (mapSprites[15] != null && World.isVisible(0, 0, screenWidth, screenHeight, hx, hy, mapSprites[15])) {
            mapSprites[15].draw(graphics, hx, hy);
        }
        // entities sorted by y; the player sprite is drawn in between
        for (int i = 1; i < entityCount; i++) {
            int id = World.entityIds[i];
            if (id >= 256) {
                // Each spark takes three entries of World.sparks: kind, x and y. Kind 0 is
                // skipped, and kind k uses overlaySprites[k - 1].
                int sp = (id - 256) * 3;
                if (World.sparks[sp + 0] != 0) {
                    int sx = World.sparks[sp + 1] - camX;
                    int sy = World.sparks[sp + 2] - camY;
                    // The player is drawn just before the first node or spark lower on screen than
                    // itself, so nodes in front cover it.
                    if (playerDrawn == 0 && moveSprite != null && lastDrawnY <= playerY && sy > playerY) {
                        moveSprite.draw(graphics, playerX, playerY);
                        playerDrawn = 1;
                    }
                    lastDrawnY = sy;
                    if (World.isVisible(0, 0, screenWidth, screenHeight, sx, sy, overlaySprites[World.sparks[sp + 0] - 1])) {
                        overlaySprites[World.sparks[sp + 0] - 1].draw(graphics, sx, sy);
                    }
                }
            } else if (World.levelData[id] != null && World.levelData[id][5] < playerRank && World.levelData[id][4] != 0) {
                int px = World.levelData[id][0] - camX;
                int py = World.levelData[id][1] - camY;
                // The node sprite depends on the level's state and type; finished levels below
                // state 5 also show a badge whose frame is state - 1, which gives frames 1 to 3.
                switch (levelStates[id]) {
                    case 0:
                        if (World.levelData[id][4] == 3) {
                            if (World.isVisible(0, 0, screenWidth, screenHeight, px, py, mapSprites[13])) {
                                mapSprites[13].draw(graphics, px, py);
                            }
                            break;
                        }
                        if (World.isVisible(0, 0, screenWidth, screenHeight, px, py, mapSprites[3])) {
                            mapSprites[3].draw(graphics, px, py);
                        }
                        break;
                    case 1:
                        if (World.levelData[id][4] == 2) {
                            if (World.isVisible(0, 0, screenWidth, screenHeight, px, py, mapSprites[13])) {
                                mapSprites[13].draw(graphics, px, py);
                            }
                            break;
                        }
                        if (World.levelData[id][4] == 3) {
                            if (World.isVisible(0, 0, screenWidth, screenHeight, px, py, mapSprites[13])) {
                                mapSprites[13].draw(graphics, px, py);
                            }
                            break;
                        }
                        if (World.isVisible(0, 0, screenWidth, screenHeight, px, py, mapSprites[2])) {
                            mapSprites[2].draw(graphics, px, py);
                        }
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        if (World.levelData[id][4] == 2) {
                            if (World.isVisible(0, 0, screenWidth, screenHeight, px, py, mapSprites[13])) {
                                mapSprites[13].draw(graphics, px, py);
                            }
                            if (World.isVisible(0, 0, screenWidth, screenHeight, px, py, mapSprites[11])) {
                                mapSprites[11].draw(graphics, px, py);
                            }
                        } else if (World.isVisible(0, 0, screenWidth, screenHeight, px, py, mapSprites[4])) {
                            mapSprites[4].draw(graphics, px, py);
                        }
                        if (World.levelData[id][4] != 3 && levelStates[id] >= 2 && levelStates[id] <= 4) {
                            mapSprites[6].setFrame(levelStates[id] - 2 + 1);
                            if (World.isVisible(0, 0, screenWidth, screenHeight, px, py, mapSprites[6])) {
                                mapSprites[6].draw(graphics, px, py);
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Type 3 levels get sprite 14 while unfinished and sprite 12 once finished.
                if (World.levelData[id][4] == 3) {
                    if (levelStates[id] != 1 && levelStates[id] != 0) {
                        if (World.isVisible(0, 0, screenWidth, screenHeight, px, py, mapSprites[12])) {
                            mapSprites[12].draw(graphics, px, py);
                        }
                    } else if (World.isVisible(0, 0, screenWidth, screenHeight, px, py, mapSprites[14])) {
                        mapSprites[14].draw(graphics, px, py);
                    }
                }
                if (id != 61 && World.levelData[id][4] == 2
                        && World.isVisible(0, 0, screenWidth, screenHeight, px, py, mapSprites[11])) {
                    mapSprites[11].draw(graphics, px, py);
                }
                if (playerDrawn == 0 && moveSprite != null && lastDrawnY <= playerY && py > playerY) {
                    moveSprite.draw(graphics, playerX, playerY);
                    playerDrawn = 1;
                }
                lastDrawnY = py;
            }
        }
        // If nothing was lower than the player, it is drawn last, on top.
        if (playerDrawn == 0 && moveSprite != null) {
            moveSprite.draw(graphics, playerX, playerY);
        }
    }

    /**
     * Fills the screen with a ten-step gradient between two fixed colours, behind the score, help
     * and account screens.
     */
    private static void drawBackdrop(Graphics graphics) {
        Menu.drawGradient(graphics, 0, 0, screenWidth, screenHeight, 16746538, 16774535, 10);
    }

    /**
     * Hill backdrop. The horizon sits at four fifths of the height. Two 137-pixel gradients start
     * 110 pixels above the horizon and at it, with solid fills beyond them. Two ground strips
     * scroll with backdropTime.
     */
    private static void drawHillBackdrop(Graphics graphics) {
        // Example: at 320 pixels high the horizon is at 256 and the upper band starts at 146; the
        // lower fill starts at 366, below the screen, so it is skipped.
        int horizon = screenHeight - screenHeight / 5;
        int bandHeight = 137;
        int bandSteps = 5;
        int upperY = horizon - 110;
        if (upperY > 0) {
            graphics.setColor(World.skyColors[0]);
            graphics.fillRect(0, 0, screenWidth, upperY);
        }
        int lowerY = horizon + 110;
        if (lowerY < screenHeight) {
            graphics.setColor(World.skyColors[3]);
            graphics.fillRect(0, lowerY, screenWidth, screenHeight - lowerY);
        }
        Menu.drawGradient(graphics, 0, upperY, screenWidth, 137, World.skyColors[0], World.skyColors[1], 5);
        Menu.drawGradient(graphics, 0, horizon, screenWidth, 137, World.skyColors[2], World.skyColors[3], 5);
        int stripW = World.bgSprites[0].getWidth();
        int anchorX = World.bgSprites[0].getAnchorX();
        int sx;
        // The first strip moves one strip width per 4000 ms of backdropTime. For a 64-pixel strip at
        // 1000 ms the offset is -16. The empty loop steps right until the first strip overlaps the
        // screen.
        for (sx = -stripW * (backdropTime % 4000) / 4000; sx + stripW < 0; sx += stripW) {
        }
        for (; sx - anchorX < screenWidth; sx += stripW) {
            World.bgSprites[0].draw(graphics, sx, horizon);
        }
        if (World.bgSprites[1] != null) {
            int sx2;
            // The second strip moves one strip width every 10000 ms, slower than the first.
            for (sx2 = -stripW * (backdropTime % 10000) / 10000; sx2 + stripW < 0; sx2 += stripW) {
            }
            for (; sx2 - anchorX < screenWidth; sx2 += stripW) {
                World.bgSprites[1].draw(graphics, sx2, horizon);
            }
        }
        // Particles are drawn last, over the hills.
        if (particleCount > 0) {
            for (int i = 0; i < particles.length; i++) {
                if (particles[i] != null) {
                    particles[i].draw(graphics, particles[i].posX >> 16, particles[i].posY >> 16);
                }
            }
        }
    }

    /**
     * Startup progress bar: a rectangle half the screen wide, centred, filled by stateFlags[1] out
     * of 100. On a 240-pixel screen it starts at 60 and is 120 wide, and at 50 the fill is 117 ×
     * 50 / 100 = 58. The screen size is read again first, since this runs before startup step 60.
     */
    private static final void drawLoadingBar(Graphics graphics) {
        int barH = 6;
        screenWidth = GameScreen.getScreenWidth();
        screenHeight = GameScreen.getScreenHeight();
        int halfW = screenWidth / 2;
        int barX = screenWidth / 4;
        int barY = (screenHeight - barH) >> 1;
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (stateFlags[1] <= 100) {
            graphics.setColor(0);
            graphics.drawRect(barX, barY, halfW, barH);
            graphics.fillRect(barX + 2, barY + 2, ((halfW - 3) * stateFlags[1]) / 100, barH - 3);
        }
    }

    /**
     * Registers the command ids that handleKey tests with keyType 3 and that the panels and
     * updateSoftKeys assign to soft keys; id 9 also gets image 65540.
     */
    private static final void registerSoftKeys() {
        GameScreen.registerSoftKey(1, 49, null, 0);
        GameScreen.registerSoftKey(0, 51, null, 0);
        GameScreen.registerSoftKey(2, 52, null, 0);
        GameScreen.registerSoftKey(5, 53, null, 2);
        GameScreen.registerSoftKey(6, 54, null, 3);
        GameScreen.registerSoftKey(14, 18, null, 0);
        GameScreen.registerSoftKey(7, 55, null, 2);
        GameScreen.registerSoftKey(9, 56, GameScreen.getImage(65540), 2);
        GameScreen.registerSoftKey(13, 57, null, 2);
        GameScreen.registerSoftKey(200, 20, null, 0);
        GameScreen.registerSoftKey(201, 3, null, 0);
        GameScreen.registerSoftKey(202, 45, null, 0);
        GameScreen.registerSoftKey(203, 111, null, 2);
        GameScreen.registerSoftKey(204, 19, null, 0);
        GameScreen.registerSoftKey(205, 21, null, 0);
    }

    /**
     * Slot 2 is set by loadIntroMenu; slots 0 and 2 are dropped again when the splash ends.
     */
    private static final void loadSplashImages() {
        splashImages[0] = GameScreen.getImage(65537);
        splashImages[1] = GameScreen.getImage(65538);
        splashImages[3] = GameScreen.getImage(65539);
    }

    private static final void preloadSounds() {
        GameScreen.preloadSound(65547);
        GameScreen.preloadSound(65549);
        GameScreen.preloadSound(131072);
        GameScreen.preloadSound(131073);
    }

    /**
     * Builds the main, confirm, pause and options panels. panels may already exist from
     * loadIntroMenu, and parentPanels must already exist.
     */
    private static final void buildMenus(boolean rebuild) {
        // Builds the main menu (panel 2), the exit confirm (3), the pause menu (4), the options
        // (5) and panel 22. The account item goes first in panel 2 when the account state is 0 and
        // last when it is 1; each item's action code is handled by dispatchPanelAction.
        if (Menu.simulatorCheck) {
            Menu.notSimulator = isNotSimulator();
            createMessagePanel();
        }
        if (panels == null) {
            panels = new Menu[34];
        }
        if (scoreBoard == null) {
            scoreBoard = GameScreen.createRenderer();
        }
        panels[2] = new Menu();
        panels[2].setLayout(0, 11, 0);
        if (splashImages[3] != null) {
            panels[2].addTitle(null, splashImages[3], 1);
        } else {
            panels[2].addTitle(GameScreen.getString(4), splashImages[3], 1);
        }
        panels[2].setSoftKey(0, 0);
        panels[2].setSoftKey(6, 1);
        if (accountPanel.getAccountState() == 0) {
            String label = accountPanel.getAccountName();
            if (label != null) {
                panels[2].addIconItem(0, 0, label, optionSprites[2], 111);
            }
        }
        panels[2].addIconItem(2, 0, GameScreen.getString(5), optionSprites[10], 102);
        panels[2].addIconItem(3, 0, GameScreen.getString(15), optionSprites[17], 112);
        panels[2].addIconItem(8, 0, GameScreen.getString(7), optionSprites[3], 10);
        panels[2].addIconItem(6, 0, GameScreen.getString(8), optionSprites[13], 5);
        panels[2].addIconItem(5, 0, scoreBoard.getName(), optionSprites[7], 103);
        panels[2].addIconItem(4, 0, GameScreen.getString(32), optionSprites[2], 104);
        panels[2].addIconItem(9, 0, GameScreen.getString(14), optionSprites[0], 22);
        if (accountPanel.getAccountState() == 1) {
            String label = accountPanel.getAccountName();
            if (label != null) {
                panels[2].addItem(10, 0, label, null, 111);
            }
        }
        panels[2].setSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        panels[2].setFocus(0);
        panels[3] = new Menu();
        panels[3].setLayout(1, 1, 3);
        panels[3].setSoftKey(2, 0);
        panels[3].setSoftKey(7, 1);
        panels[3].addItem(0, 1, GameScreen.getString(-100), null, -1);
        panels[3].addTitle(GameScreen.getString(54), null, 1);
        panels[3].setSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        // Panel 4 is created before rebuildPauseMenu, which does nothing while it is null.
        if (panels[4] == null) {
            panels[4] = new Menu();
        }
        rebuildPauseMenu();
        panels[5] = new Menu();
        parentPanels[5] = 2;
        panels[5].setLayout(0, 8, 0);
        panels[5].setSoftKey(0, 0);
        panels[5].setSoftKey(5, 1);
        panels[5].addTitle(GameScreen.getString(8), null, 1);
        // Options panel 5 gets the sound option and the progress reset item.
        buildOptionPanel(panels[5]);
        panels[5].setSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        panels[22] = new Menu();
        panels[22].setLayout(1, 3, 0);
        panels[22].addTitle(GameScreen.getString(14), null, 1);
        panels[22].addItem(2, 1, GameScreen.getString(25), null, -1);
        panels[22].setSoftKey(5, 1);
        parentPanels[22] = 2;
        panels[22].setSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        // Level panels are rebuilt too when asked; startup step 75 builds them separately.
        if (rebuild) {
            buildLevelPanels();
        }
    }

    /**
     * Panels 10 to 15, reached from the main menu, and 28 to 33, reached from the pause menu, show
     * the same help texts; only their parent panels differ. The confirm panels 9, 20, 21 and 24 to
     * 26 and the screen 6 to 9 panels are built here too.
     */
    private static final void buildLevelPanels() {
        buildNamePanels();
        panels[10] = new Menu();
        panels[10].setLayout(0, 5, 0);
        panels[10].addTitle(GameScreen.getString(7), null, 1);
        panels[10].addItem(0, 0, GameScreen.getString(87), null, 11);
        panels[10].addItem(1, 0, GameScreen.getString(90), null, 12);
        panels[10].addItem(2, 0, GameScreen.getString(88), null, 13);
        panels[10].addItem(3, 0, GameScreen.getString(89), null, 14);
        panels[10].addItem(4, 0, GameScreen.getString(91), null, 15);
        panels[10].setSoftKey(0, 0);
        panels[10].setSoftKey(5, 1);
        parentPanels[10] = 2;
        panels[10].setSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        panels[10].setFocus(0);
        panels[11] = new Menu();
        panels[11].setLayout(1, 1, 0);
        panels[11].addTitle(GameScreen.getString(87), null, 1);
        String label = GameScreen.getString(81);
        String subtitle = new StringBuffer().append(label).append("\\n\\n").append(GameScreen.getString(82)).toString();
        panels[11].addItem(0, 1, subtitle, null, 0);
        parentPanels[11] = 10;
        panels[11].setSoftKey(5, 1);
        panels[11].setSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        panels[12] = new Menu();
        panels[12].setLayout(1, 1, 0);
        panels[12].addTitle(GameScreen.getString(90), null, 1);
        panels[12].addItem(0, 1, GameScreen.getString(84), null, 0);
        parentPanels[12] = 10;
        panels[12].setSoftKey(5, 1);
        panels[12].setSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        panels[13] = new Menu();
        panels[13].setLayout(1, 1, 0);
        panels[13].addTitle(GameScreen.getString(88), null, 1);
        panels[13].addItem(0, 1, GameScreen.getString(85), null, 0);
        parentPanels[13] = 10;
        panels[13].setSoftKey(5, 1);
        panels[13].setSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        panels[14] = new Menu();
        panels[14].setLayout(1, 1, 0);
        panels[14].addTitle(GameScreen.getString(89), null, 1);
        panels[14].addItem(0, 1, GameScreen.getString(86), null, 0);
        parentPanels[14] = 10;
        panels[14].setSoftKey(5, 1);
        panels[14].setSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        panels[15] = new Menu();
        panels[15].setLayout(1, 1, 0);
        panels[15].addTitle(GameScreen.getString(91), null, 1);
        panels[15].addItem(0, 1, GameScreen.getString(83), null, 0);
        parentPanels[15] = 10;
        panels[15].setSoftKey(5, 1);
        panels[15].setSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());

        panels[28] = new Menu();
        panels[28].setLayout(0, 5, 0);
        panels[28].addTitle(GameScreen.getString(7), null, 1);
        panels[28].addItem(0, 0, GameScreen.getString(87), null, 29);
        panels[28].addItem(1, 0, GameScreen.getString(90), null, 30);
        panels[28].addItem(2, 0, GameScreen.getString(88), null, 31);
        panels[28].addItem(3, 0, GameScreen.getString(89), null, 32);
        panels[28].addItem(4, 0, GameScreen.getString(91), null, 33);
        panels[28].setSoftKey(0, 0);
        panels[28].setSoftKey(5, 1);
        parentPanels[28] = 4;
        panels[28].setSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        panels[28].setFocus(0);

        panels[29] = new Menu();
        panels[29].setLayout(1, 1, 0);
        panels[29].addTitle(GameScreen.getString(87), null, 1);
        // The same text as panel 11's.
        panels[29].addItem(0, 1, subtitle, null, 0);
        parentPanels[29] = 28;
        panels[29].setSoftKey(5, 1);
        panels[29].setSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());

        panels[30] = new Menu();
        panels[30].setLayout(1, 1, 0);
        panels[30].addTitle(GameScreen.getString(90), null, 1);
        panels[30].addItem(0, 1, GameScreen.getString(84), null, 0);
        parentPanels[30] = 28;
        panels[30].setSoftKey(5, 1);
        panels[30].setSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());

        panels[31] = new Menu();
        panels[31].setLayout(1, 1, 0);
        panels[31].addTitle(GameScreen.getString(88), null, 1);
        panels[31].addItem(0, 1, GameScreen.getString(85), null, 0);
        parentPanels[31] = 28;
        panels[31].setSoftKey(5, 1);
        panels[31].setSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());

        panels[32] = new Menu();
        panels[32].setLayout(1, 1, 0);
        panels[32].addTitle(GameScreen.getString(89), null, 1);
        panels[32].addItem(0, 1, GameScreen.getString(86), null, 0);
        parentPanels[32] = 28;
        panels[32].setSoftKey(5, 1);
        panels[32].setSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());

        panels[33] = new Menu();
        panels[33].setLayout(1, 1, 0);
        panels[33].addTitle(GameScreen.getString(91), null, 1);
        panels[33].addItem(0, 1, GameScreen.getString(83), null, 0);
        parentPanels[33] = 28;
        panels[33].setSoftKey(5, 1);
        panels[33].setSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());

        panels[20] = new Menu();
        panels[20].setLayout(1, 1, 3);
        panels[20].addTitle(GameScreen.getString(16), null, 1);
        panels[20].addItem(0, 1, GameScreen.getString(17), null, 0);
        parentPanels[20] = 5;
        panels[20].setSoftKey(2, 0);
        panels[20].setSoftKey(7, 1);
        panels[20].setSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());

        // Panel 21 is drawn over the hill backdrop on screen 21 before a finished level is played
        // again.
        panels[21] = buildPanel(null, GameScreen.getString(92));
        panels[21].setSoftKey(2, 0);
        panels[21].setSoftKey(7, 1);

        panels[9] = new Menu();
        panels[9].setLayout(1, 3, 3);
        panels[9].addItem(0, 1, GameScreen.getString(140), null, -1);
        panels[9].setSoftKey(5, 1);
        parentPanels[9] = 2;
        panels[9].setSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());

        panels[24] = new Menu();
        // Panels 24 and 26 share string 136; panel 25, reached from the world screen, uses string
        // 137.
        panels[24].setLayout(1, 1, 3);
        panels[24].addTitle(GameScreen.getString(10), null, 1);
        panels[24].addItem(0, 1, GameScreen.getString(136), null, 0);
        parentPanels[24] = 4;
        panels[24].setSoftKey(2, 0);
        panels[24].setSoftKey(7, 1);
        panels[24].setSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());

        panels[26] = new Menu();
        panels[26].setLayout(1, 1, 3);
        panels[26].addTitle(GameScreen.getString(10), null, 1);
        panels[26].addItem(0, 1, GameScreen.getString(136), null, 0);
        parentPanels[26] = 4;
        panels[26].setSoftKey(2, 0);
        panels[26].setSoftKey(7, 1);
        panels[26].setSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());

        panels[25] = new Menu();
        panels[25].setLayout(1, 1, 3);
        panels[25].addTitle(GameScreen.getString(10), null, 1);
        panels[25].addItem(0, 1, GameScreen.getString(137), null, 0);
        parentPanels[25] = 4;
        panels[25].setSoftKey(2, 0);
        panels[25].setSoftKey(7, 1);
        panels[25].setSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());

        panelsBuilt = true;
        refreshPanelLabels();
        GameScreen.clearSoftKeys();
    }

    /**
     * Builds the panels drawn on screens 6 to 9: 16, 17 and 19 get two soft keys, while 18 has an
     * empty body and keeps only the soft key from buildPanel.
     */
    private static void buildNamePanels() {
        panels[18] = buildPanel(null, "");

        panels[17] = buildPanel(null, GameScreen.getString(79));
        panels[17].setSoftKey(2, 0);
        panels[17].setSoftKey(7, 1);

        panels[19] = buildPanel(null, GameScreen.getString(138));
        panels[19].setSoftKey(2, 0);
        panels[19].setSoftKey(7, 1);

        panels[16] = buildPanel(null, GameScreen.getString(17));
        panels[16].setSoftKey(2, 0);
        panels[16].setSoftKey(7, 1);
    }

    /**
     * Adds the sound option as item 3, showing 0 for music mode 0 and 1 for anything else. Pause
     * panel 4 gains the end-stage item only when paused from screen 1001 or 1002; any other panel
     * gets the progress reset item.
     */
    private static final void buildOptionPanel(Panel panel) {
        if (panel == null) {
            return;
        }
        Menu menu = (Menu) panel;
        String[] options = new String[]{
                GameScreen.getString(39),
                GameScreen.getString(38)
        };
        menu.addOption(3, GameScreen.getString(42), optionSprites[8], options, null, 106);
        menu.setItemValue(3, GameScreen.getMusicMode() == 0 ? 0 : 1);
        if (panels[4] == menu && (previousScreen == 1001 || previousScreen == 1002)) {
            panels[4].addIconItem(6, 0, GameScreen.getString(9), optionSprites[12], 113);
        }
        if (panels[4] != menu) {
            menu.addIconItem(6, 0, GameScreen.getString(16), optionSprites[11], 20);
        }
    }

    /**
     * Builds pause panel 4 again from scratch. A previousScreen of 0 is replaced by returnScreen,
     * so a pause reached through other panels still knows the stage. The resume item appears only
     * when there is a nonzero screen to go back to.
     */
    public static final void rebuildPauseMenu() {
        if (panels == null || panels[4] == null) {
            return;
        }
        if (previousScreen == 0) {
            previousScreen = returnScreen;
        }
        panels[4] = new Menu();
        parentPanels[4] = 2;
        panels[4].setLayout(0, 8, 0);
        panels[4].setSoftKey(0, 0);
        panels[4].setSoftKey(13, 1);
        panels[4].addTitle(GameScreen.getString(56), null, 1);
        if (previousScreen != 0) {
            panels[4].addIconItem(0, 0, GameScreen.getString(6), optionSprites[1], 108);
        }
        panels[4].addIconItem(2, 0, GameScreen.getString(7), optionSprites[3], 28);
        buildOptionPanel(panels[4]);
        panels[4].setSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        refreshPanelLabels();
    }

    /**
     * Creates panels and parentPanels, which buildMenus relies on, and panel 1.
     */
    private static final void loadIntroMenu() {
        if (Menu.simulatorCheck) {
            Menu.notSimulator = false;
        }
        splashImages = new Image[4];
        splashImages[2] = Sprite.loadImageRegion(131112, 0, 1024);
        panels = new Menu[34];
        parentPanels = new int[34];
        panels[1] = new Menu();
        panels[1].setLayout(1, 2, 3);
        panels[1].setSoftKey(2, 0);
        panels[1].setSoftKey(7, 1);
        panels[1].addItem(0, 1, null, new Image[]{splashImages[2]}, -1);
        panels[1].addItem(1, 1, GameScreen.getString(44), null, -1);
        panels[1].setInset(1);
        try {
            panels[1].setSkins(menuIcons[3], menuIcons[3], menuIcons[3]);
        } catch (Exception e) {
        }
        panels[1].setSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
    }

    /**
     * Drops every frame set that isn't 0 or 1 and resets it to 0, including the rank sets from
     * loadRankFrames. It also drops the map, player and coin sprites that use those frames.
     */
    private static final void unloadFrames() {
        for (int i = 0; i < 147; i++) {
            if (loadFlags[i] != 0 && loadFlags[i] != 1) {
                loadFlags[i] = 0;
                spriteFrames[i] = null;
            }
        }
        mapSprites = null;
        moveSprite = null;
        World.coinSprite = null;
    }

    /**
     * Switches to target through loading screen 1000. The 147 frame sets are indexed alike in
     * spriteFrames, loadFlags and frameSetIds. A flag of 0 means not wanted, 1 means requested from
     * the loader, and 2 means in memory. Every loaded set is dropped first, so each target must
     * flag everything it draws, including sets that other targets also use.
     */
    public static void startLoading(int target) {
        SoundPlayer.setMusicActive(false);
        unloadFrames();
        // After unloadFrames only 0 and 1 remain, so this clears requests left over from an
        // earlier load that never finished.
        for (int i = 0; i < 147; i++) {
            if (loadFlags[i] != 2) {
                loadFlags[i] = 0;
            }
        }
        switch (target) {
            case 3:
                loadFlags[118] = 1;
                loadFlags[119] = 1;
                loadFlags[120] = 1;
                loadFlags[121] = 1;
                loadFlags[122] = 1;
                break;
            case 8:
                loadFlags[145] = 1;
                break;
            case 13:
            case 20:
            case 22:
                fadeTimer = 0;
                World.needsRender = true;
                loadFlags[74] = 1;
                loadFlags[75] = 1;
                loadFlags[52] = 1;
                loadFlags[80] = 1;
                loadFlags[35] = 1;
                loadFlags[146] = 1;
                loadFlags[29] = 1;
                loadFlags[80] = 1;
                loadFlags[35] = 1;
                loadFlags[83] = 1;
                loadFlags[84] = 1;
                loadFlags[86] = 1;
                loadFlags[87] = 1;
                loadFlags[91] = 1;
                loadFlags[85] = 1;
                loadFlags[88] = 1;
                loadFlags[92] = 1;
                loadFlags[12] = 1;
                loadFlags[89] = 1;
                loadFlags[90] = 1;
                loadFlags[134] = 1;
                loadFlags[135] = 1;
                loadFlags[136] = 1;
                loadFlags[137] = 1;
                loadFlags[93] = 1;
                loadFlags[94] = 1;
                loadFlags[95] = 1;
                loadFlags[96] = 1;
                loadFlags[55] = 1;
                loadFlags[54] = 1;
                loadFlags[53] = 1;
                loadFlags[57] = 1;
                loadFlags[56] = 1;
                loadFlags[97] = 1;
                break;
            case 1001:
                loadFlags[21] = 1;
                loadFlags[80] = 1;
                loadFlags[35] = 1;
                loadFlags[25] = 1;
                loadFlags[24] = 1;
                loadFlags[83] = 1;
                loadFlags[84] = 1;
                loadFlags[75] = 1;
                loadFlags[58] = 1;
                loadFlags[59] = 1;
                loadFlags[63] = 1;
                loadFlags[47] = 1;
                loadFlags[71] = 1;
                loadFlags[77] = 1;
                loadFlags[78] = 1;
                loadFlags[61] = 1;
                loadFlags[63] = 1;
                loadFlags[64] = 1;
                loadFlags[60] = 1;
                loadFlags[52] = 1;
                loadFlags[81] = 1;
                loadFlags[82] = 1;
                loadFlags[72] = 1;
                loadFlags[73] = 1;
                loadFlags[74] = 1;
                loadFlags[115] = 1;
                loadFlags[117] = 1;
                loadFlags[116] = 1;
                loadFlags[39] = 1;
                loadFlags[70] = 1;
                loadFlags[65] = 1;
                loadFlags[69] = 1;
                loadFlags[50] = 1;
                loadFlags[33] = 1;
                loadFlags[22] = 1;
                loadFlags[36] = 1;
                loadFlags[1] = 1;
                loadFlags[32] = 1;
                loadFlags[31] = 1;
                loadFlags[30] = 1;
                loadFlags[26] = 1;
                loadFlags[76] = 1;
                loadFlags[128] = 1;
                loadFlags[129] = 1;
                loadFlags[146] = 1;
                loadFlags[34] = 1;
                loadFlags[55] = 1;
                loadFlags[54] = 1;
                loadFlags[53] = 1;
                loadFlags[57] = 1;
                loadFlags[56] = 1;
                break;
            case 1002: {
                loadFlags[4] = 1;
                loadFlags[3] = 1;
                loadFlags[7] = 1;
                loadFlags[6] = 1;
                loadFlags[10] = 1;
                loadFlags[9] = 1;
                loadFlags[40] = 1;
                loadFlags[144] = 1;
                loadFlags[41] = 1;
                loadFlags[42] = 1;
                loadFlags[43] = 1;
                loadFlags[44] = 1;
                loadFlags[45] = 1;
                loadFlags[46] = 1;
                loadFlags[2] = 1;
                loadFlags[47] = 1;
                loadFlags[79] = 1;
                loadFlags[48] = 1;
                loadFlags[49] = 1;
                loadFlags[37] = 1;
                loadFlags[38] = 1;
                loadFlags[51] = 1;
                loadFlags[69] = 1;
                loadFlags[62] = 1;
                loadFlags[80] = 1;
                loadFlags[146] = 1;
                loadFlags[28] = 1;
                loadFlags[21] = 1;
                loadFlags[34] = 1;
                loadFlags[81] = 1;
                loadFlags[82] = 1;
                loadFlags[67] = 1;
                loadFlags[36] = 1;
                loadFlags[66] = 1;
                loadFlags[68] = 1;
                loadFlags[13] = 1;
                loadFlags[14] = 1;
                loadFlags[15] = 1;
                loadFlags[16] = 1;
                loadFlags[17] = 1;
                loadFlags[50] = 1;
                loadFlags[65] = 1;
                loadFlags[24] = 1;
                loadFlags[32] = 1;
                loadFlags[31] = 1;
                loadFlags[30] = 1;
                loadFlags[70] = 1;
                loadFlags[27] = 1;
                loadFlags[23] = 1;
                // The levelData[5] value picks one variant, by the same mapping applyPendingScreen
                // uses for screen 1002. Chapters 0 and 3 give 2, chapters 1 and 4 give 1, and
                // anything else gives 0. Only that variant's sets are flagged.
                int chapter = World.levelData[currentLevel][5];
                int variant = 0;
                if (chapter != 0 && chapter != 3) {
                    if (chapter == 1 || chapter == 4) {
                        variant = 1;
                    }
                } else {
                    variant = 2;
                }
                if (variant == 0) {
                    loadFlags[124] = 1;
                    loadFlags[123] = 1;
                } else if (variant == 1) {
                    loadFlags[126] = 1;
                    loadFlags[125] = 1;
                } else {
                    loadFlags[127] = 1;
                }
                loadFlags[18] = 1;
                loadFlags[19] = 1;
                loadFlags[20] = 1;
                loadFlags[5] = 1;
                loadFlags[8] = 1;
                loadFlags[11] = 1;
                break;
            }
            case 1004:
                loadFlags[97] = 1;
                loadFlags[111] = 1;
                loadFlags[113] = 1;
                loadFlags[112] = 1;
                loadFlags[114] = 1;
                loadFlags[138] = 1;
                loadFlags[139] = 1;
                loadFlags[141] = 1;
                loadFlags[140] = 1;
                loadFlags[143] = 1;
                loadFlags[142] = 1;
                loadFlags[125] = 1;
                loadFlags[126] = 1;
                loadFlags[103] = 1;
                loadFlags[104] = 1;
                loadFlags[105] = 1;
                loadFlags[106] = 1;
                loadFlags[107] = 1;
                loadFlags[108] = 1;
                loadFlags[109] = 1;
                loadFlags[110] = 1;
                loadFlags[99] = 1;
                loadFlags[100] = 1;
                loadFlags[101] = 1;
                loadFlags[102] = 1;
                loadFlags[98] = 1;
                loadFlags[80] = 1;
                loadFlags[35] = 1;
                loadFlags[29] = 1;
                break;
            default:
                break;
        }
        // The bar's set count comes from the flags that are still 1.
        loadTotal = 0;
        for (int i = 0; i < 147; i++) {
            if (loadFlags[i] == 1) {
                loadTotal++;
            }
        }
        loadStepIndex = 0;
        loadedDone = 0;
        loadedCount = 0;
        loadingDrawn = false;
        loadTarget = target;
        // A target that needs no frame sets is switched to directly, skipping screen 1000 and
        // loadStep.
        if (loadTotal == 0) {
            setPendingScreen(loadTarget);
        } else {
            setPendingScreen(1000);
        }
    }

    /**
     * Time limit for the level being loaded: column 2 for stage 1001, column 3 for 1002, from
     * level 1 when currentLevel is 0 or less, and -1 for other targets.
     */
    public static int getTimeLimit() {
        switch (loadTarget) {
            case 1001:
                if (currentLevel > 0) {
                    return World.levelData[currentLevel][2];
                }
                return World.levelData[1][2];
            case 1002:
                if (currentLevel > 0) {
                    return World.levelData[currentLevel][3];
                }
                return World.levelData[1][3];
            default:
                return -1;
        }
    }

    /**
     * Message panel placed in a band 5 pixels in from each side, from a quarter down to three
     * quarters of the screen height; the body is item 1.
     */
    public static Menu buildPanel(String title, String body) {
        Menu menu = new Menu();
        menu.setLayout(1, 2, 0);
        if (title != null) {
            menu.addTitle(title, null, 1);
        }
        menu.addItem(1, 1, body, null, -1);
        menu.setInset(2);
        menu.setSoftKey(1, 0);
        setPanelBounds(menu, 5, screenHeight >> 2, screenWidth - 10, screenHeight >> 1);
        return menu;
    }

    /**
     * Creates the message band at messageY with fonts[1] and sets messageHeight from that font. It
     * must run after the fonts exist, and it hides any message.
     */
    public static void createMessagePanel() {
        messagePanel = new Menu();
        messagePanel.setLayout(1, 0, 0);
        messagePanel.addTitle("", null, 1);
        messagePanel.setInset(8);
        messagePanel.setBounds(0, messageY(), screenWidth, screenHeight);
        messagePanel.setItemFonts(fonts[1], null, null);
        messageHeight = fonts[1].getHeight() + 12;
        messagePanel.setFocus(0);
        messageState = 0;
        messageTimer = 0;
    }

    /**
     * Replaces the text and recomputes the position, since messageY depends on messageHeight; the
     * slide state isn't changed.
     */
    public static void setMessage(String text) {
        messagePanel.addTitle(text, null, 1);
        messagePanel.setBounds(0, messageY(), screenWidth, screenHeight);
        messagePanel.setFocus(0);
    }

    /**
     * Starts sliding in from the right edge, even when a message is already showing.
     */
    public static final void slideInMessage() {
        messageTimer = 0;
        messageState = 1;
    }

    public static final void dismissMessage() {
        if (messageState == 1 || messageState == 2) {
            // A fully shown message slides out over the whole 512 ms.
            if (messageState == 2) {
                messageTimer = 512;
            }
            messageState = 3;
        }
    }

    /**
     * In states 1 and 3, messageTimer / 2 gives a slide amount from 0 to 256; state 2 passes 255,
     * which means fully shown.
     */
    public static final void drawMessage(Graphics graphics) {
        if (messageState == 0) {
            return;
        }
        drawPanelSlide(graphics, messagePanel, messageState != 2 ? messageTimer >> 1 : 255);
    }

    public static final int messageY() {
        return screenHeight - GameScreen.getLineHeight() - messageHeight;
    }

    /**
     * State 1 ends after 512 ms. In state 2 a nonzero timer runs a 256 ms pulse and then stops at
     * 0. State 3 counts down to 0 and hides the band.
     */
    public static final void updateMessage(int delta) {
        switch (messageState) {
            case 0:
                return;
            case 1:
                messageTimer += delta;
                if (messageTimer > 512) {
                    messageTimer = 0;
                    messageState = 2;
                }
                break;
            case 2:
                if (messageTimer != 0) {
                    messageTimer += delta;
                    if (messageTimer > 256) {
                        messageTimer = 0;
                    }
                }
                break;
            case 3:
                messageTimer -= delta;
                if (messageTimer < 0) {
                    messageTimer = 0;
                    messageState = 0;
                }
                break;
            default:
                break;
        }
        messagePanel.update(delta);
    }

    /**
     * Draws the message band with tile edges, sliding in from the right in state 1 and out to the
     * left in state 3. Example: in state 1 at alpha 128 the offset is half the screen width. The
     * panel text is drawn only at alpha 255.
     */
    public static final void drawPanelSlide(Graphics graphics, Menu panel, int alpha) {
        if (alpha == 0) {
            return;
        }
        int panelWidth = panel.getWidth();
        int slideHeight = messageHeight;
        int panelX = panel.getX();
        int panelY = panel.getY() - 5;
        World.panelTiles.setSequence(0, 0, false);
        World.panelTiles.setFrame(0);
        int stripW = World.panelTiles.getFrame(0).getWidth();
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int offset = 0;
        if (alpha != 255) {
            switch (messageState) {
                case 1:
                    offset = screenWidth - ((screenWidth * alpha) >> 8);
                    break;
                case 3:
                    offset = -screenWidth + ((screenWidth * alpha) >> 8);
                    break;
                default:
                    break;
            }
        }
        if (messageState == 2 && messageTimer != 0) {
            // During the pulse the band shrinks to half its height at t = 128 and is back to full
            // height at 0 and 256; alpha 254 hides the text meanwhile.
            slideHeight = (slideHeight >> 1) + ((Math.abs(messageTimer - 128) * slideHeight) >> 8);
            alpha = 254;
        }
        graphics.setColor(16777215);
        graphics.fillRect(offset + panelX, panelY + 1, panelWidth, slideHeight - 1);
        int end = panelX + panelWidth;
        for (int px = panelX; px < end; px += stripW) {
            // The last tile is pulled back so it ends at the band edge. For a 100-pixel band with
            // 16-pixel tiles, the tile that would start at 96 is drawn at 84.
            if (px + stripW > end) {
                px = end - stripW;
            }
            World.panelTiles.setFrame(0);
            World.panelTiles.draw(graphics, offset + px, panelY);
            World.panelTiles.setFrame(4);
            World.panelTiles.draw(graphics, offset + px, panelY + slideHeight);
        }
        if (alpha == 255) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            panel.draw(graphics);
        }
    }

    /**
     * Runs the shop substates: 0 waits 500 ms before showing the list, 2 waits 1000 ms before 3, 4
     * waits 1000 ms before returning to 1, and 5 waits 500 ms before switching to the map.
     */
    public static final void updateSubstate(int delta) {
        updateMessage(delta);
        switch (panelState) {
            case 0:
                panelTimer += delta;
                if (panelTimer > 500) {
                    changeSubstate(1);
                }
                break;
            case 1: {
                panelTimer += delta;
                menuPanel.update(delta);
                break;
            }
            case 2: {
                panelTimer += delta;
                if (panelTimer > 1000) {
                    changeSubstate(3);
                }
                secondaryPanel.update(delta);
                break;
            }
            case 3: {
                panelTimer += delta;
                secondaryPanel.update(delta);
                break;
            }
            case 4: {
                panelTimer += delta;
                if (panelTimer > 1000) {
                    changeSubstate(1);
                }
                secondaryPanel.update(delta);
                break;
            }
            case 5:
                panelTimer += delta;
                if (panelTimer > 500) {
                    setPendingScreen(13);
                }
                break;
            default: {
                menuPanel.update(delta);
                break;
            }
        }
    }

    /**
     * Draws the map into the shared buffer only when needed, then the shop or secondary panel and
     * the message over it. Each substate passes its own time value to World.drawPanelOverlay.
     */
    private static final void drawSecondaryPanel(Graphics graphics) {
        if (World.needsRender) {
            drawMap(World.renderBuffer.getGraphics());
            World.needsRender = false;
        }
        graphics.drawImage(World.renderBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        switch (panelState) {
            case 2:
                World.drawPanelOverlay(graphics, secondaryPanel, 1001);
                break;
            case 3:
                World.drawPanelOverlay(graphics, secondaryPanel, panelTimer);
                break;
            case 4:
                World.drawPanelOverlay(graphics, secondaryPanel, 10001 - panelTimer);
                break;
            default:
                World.drawPanelOverlay(graphics, menuPanel, 1001);
                break;
        }
        drawMessage(graphics);
    }

    /**
     * Each substate change slides the message in again, showing the text for the selected upgrade,
     * and resets the substate timer.
     */
    private static final void changeSubstate(int state) {
        slideInMessage();
        setMessage(GameScreen.getString(upgradeLabelIndex(menuPanel.getSelected())));
        if (state == 3) {
            secondaryPanel.open();
        } else if (state == 1) {
            menuPanel.open();
        }
        panelTimer = 0;
        panelState = (byte) state;
    }

    /**
     * Sets the bit for choice 0 to 8, from 1 up to 256. upgradeCount rises for any value, so the
     * next price moves on even for an unknown choice.
     */
    public static final void addUpgrade(int upgrade) {
        switch (upgrade) {
            case 0:
                upgradeMask = ProgressScreen.setBit(upgradeMask, 1);
                break;
            case 1:
                upgradeMask = ProgressScreen.setBit(upgradeMask, 2);
                break;
            case 2:
                upgradeMask = ProgressScreen.setBit(upgradeMask, 4);
                break;
            case 3:
                upgradeMask = ProgressScreen.setBit(upgradeMask, 8);
                break;
            case 4:
                upgradeMask = ProgressScreen.setBit(upgradeMask, 16);
                break;
            case 5:
                upgradeMask = ProgressScreen.setBit(upgradeMask, 32);
                break;
            case 6:
                upgradeBought = true;
                upgradeMask = ProgressScreen.setBit(upgradeMask, 64);
                break;
            case 7:
                upgradeMask = ProgressScreen.setBit(upgradeMask, 128);
                break;
            case 8:
                upgradeMask = ProgressScreen.setBit(upgradeMask, 256);
                break;
            default:
                break;
        }
        upgradeCount++;
    }

    /**
     * Each returned string index is one above the string used for that choice's item in
     * buildUpgradeMenu, so it gives the text shown under the list.
     */
    private static final int upgradeLabelIndex(int choice) {
        switch (choice) {
            case 0:
                return 62;
            case 1:
                return 64;
            case 2:
                return 66;
            case 3:
                return 70;
            case 4:
                return 68;
            case 5:
                return 72;
            case 6:
                return 74;
            case 7:
                return 78;
            case 8:
                return 76;
            default:
                return 0;
        }
    }

    /**
     * Builds the shop list. Items are added with their upgrade number as the first argument, and
     * handleKey passes menuPanel.getSelected() to addUpgrade.
     */
    public static final void buildUpgradeMenu() {
        World.needsRender = true;
        menuPanel = new Menu();
        menuPanel.backColor = 9688060;
        menuPanel.setLayout(0, 9, 0);
        menuPanel.addTitle(GameScreen.getString(60), null, 1);
        menuPanel.setFocus(0);
        // Upgrades come in pairs, where the second shows only after the first is owned: 0 then 7
        // (rank 2 and up), 1 then 2, 4 then 6, and 5 then 8; pair 5 needs rank 2, and 8 also needs
        // rank 3. Upgrade 3 stands alone.
        if (!ProgressScreen.testBit(upgradeMask, 1)) {
            menuPanel.addIconItem(0, 0, GameScreen.getString(61), loadSpriteFromId(131245), 0);
        } else if (playerRank >= 2 && !ProgressScreen.testBit(upgradeMask, 128)) {
            menuPanel.addIconItem(7, 0, GameScreen.getString(77), loadSpriteFromId(131248), 7);
        }
        if (!ProgressScreen.testBit(upgradeMask, 2)) {
            menuPanel.addIconItem(1, 0, GameScreen.getString(63), loadSpriteFromId(131246), 1);
        } else if (!ProgressScreen.testBit(upgradeMask, 4)) {
            menuPanel.addIconItem(2, 0, GameScreen.getString(65), loadSpriteFromId(131242), 2);
        }
        if (!ProgressScreen.testBit(upgradeMask, 8)) {
            menuPanel.addIconItem(3, 0, GameScreen.getString(69), loadSpriteFromId(131244), 3);
        }
        if (!ProgressScreen.testBit(upgradeMask, 16)) {
            menuPanel.addIconItem(4, 0, GameScreen.getString(67), loadSpriteFromId(131247), 4);
        } else if (!ProgressScreen.testBit(upgradeMask, 64)) {
            menuPanel.addIconItem(6, 0, GameScreen.getString(73), loadSpriteFromId(131241), 6);
        }
        if (playerRank >= 2) {
            if (!ProgressScreen.testBit(upgradeMask, 32)) {
                menuPanel.addIconItem(5, 0, GameScreen.getString(71), loadSpriteFromId(131249), 5);
            } else if (playerRank >= 3 && !ProgressScreen.testBit(upgradeMask, 256)) {
                menuPanel.addIconItem(8, 0, GameScreen.getString(75), loadSpriteFromId(131243), 8);
            }
        }
        menuPanel.setInset(2);
        menuPanel.setFocus(0);
        int selected = menuPanel.getSelected();
        lastMenuChoice = selected;
        setMessage(GameScreen.getString(upgradeLabelIndex(selected)));
        // The list takes half the screen height but stops above the message band, centred in the
        // space left. Example: at 320 pixels high with the band top at 240, it is 160 high at y
        // 40; with the band top at 140 it fills 0 to 140.
        int menuHeight = screenHeight >> 1;
        int msgY = messageY() - 5;
        if (msgY < menuHeight) {
            menuHeight = msgY;
        }
        int menuY = msgY == menuHeight ? 0 : (msgY - menuHeight) >> 1;
        setPanelBounds(menuPanel, 5, menuY, screenWidth - 10, menuHeight);
        menuPanel.setSoftKey(201, 0);
        menuPanel.setSoftKey(5, 1);
        changeSubstate(1);
    }

    /**
     * Draws the coin count against the next price, always when no hint is blinking, and otherwise
     * only when hintTimer % 2000 is 1000 or less, so at 1500 it is hidden.
     */
    public static void drawHintOverlay(Graphics graphics) {
        int cost = nextUpgradeCost();
        if (hintTimer == -1 || hintTimer % 2000 > 1000) {
            World.drawCoinLabel(graphics, coins, cost, false, World.coinSprite);
        }
    }

    /**
     * Records a level result: 0 for stage 1001, 1 for screen 1002, 2 for confirming on screens 7
     * and 9. Coins grow only by the gain over what the level paid before, and a higher score
     * submits the sum of all best scores. It then loads the shop when an upgrade is affordable, or
     * the map with a hint.
     */
    public static void finishLevel(int result) {
        // Coins the level paid before: state 3 means 2 coins; states 0 and 1 give 0 after the
        // clamp.
        int threshold = levelStates[currentLevel] - 2 + 1;
        if (threshold < 0) {
            threshold = 0;
        }
        byte earned = 0;
        if (result == 0) {
            earned = World.computeCoins(World.getDiveHits(), World.scrollSpeed, World.getDiveGoal());
            if (earned > threshold) {
                coins -= threshold;
                coins += earned;
                // Example: a level in state 3 that now earns 3 coins adds 1 coin and moves to
                // state 4.
                levelStates[currentLevel] = (byte) (2 + earned - 1);
            }
            earnedCoins += earned;
            // The stage score is five points per World.getDiveHits().
            int score = World.getDiveHits() * 5;
            if (score > levelScores[currentLevel]) {
                levelScores[currentLevel] = score;
                int total = 0;
                for (int i = 0; i < levelScores.length; i++) {
                    total += levelScores[i];
                }
                if (!cheatEntered) {
                    scoreBoard.submit(0, new int[]{total}, "");
                }
            }
        } else if (result == 1) {
            earned = World.computeCoins(World.getFishAndBears(), World.scrollSpeed, World.getSquadsLeft());
            if (earned > threshold) {
                coins -= threshold;
                coins += earned;
                levelStates[currentLevel] = (byte) (2 + earned - 1);
            }
            // Result 1 saves straight away; result 0 waits for the save made when the map is
            // entered.
            saveProgress();
            earnedCoins += earned;
            int score = World.collected * 1 + World.getFishAndBears() * 5 + World.bonusA * 10
                    + World.bonusB * 15 + World.bonusC * 20 + ProgressScreen.diveHits * 10;
            if (score > levelScores[currentLevel]) {
                levelScores[currentLevel] = score;
                int total = 0;
                for (int i = 0; i < levelScores.length; i++) {
                    total += levelScores[i];
                }
                if (!cheatEntered) {
                    scoreBoard.submit(0, new int[]{total}, "");
                }
            }
        } else if (result == 2) {
            earned = World.computeCoins(World.getFishAndBears(), World.scrollSpeed, World.getSquadsLeft());
            if (earned > 0) {
                levelStates[currentLevel] = 5;
            }
            int score = World.collected * 1 + World.getFishAndBears() * 5 + World.bonusA * 10
                    + World.bonusB * 15 + World.bonusC * 20 + ProgressScreen.diveHits * 10;
            if (score > levelScores[currentLevel]) {
                levelScores[currentLevel] = score;
                int total = 0;
                for (int i = 0; i < levelScores.length; i++) {
                    total += levelScores[i];
                }
                if (!cheatEntered) {
                    scoreBoard.submit(0, new int[]{total}, "");
                }
            }
        }
        hintTimer = -1;
        messageTimer = 0;
        messageState = 0;
        if (hasUpgradesLeft() && nextUpgradeCost() <= coins) {
            startLoading(20);
        } else {
            showLevelHint(earned);
            startLoading(13);
        }
        if (moveSprite != null) {
            moveSprite.setSequence(2, -1, false);
        }
        moveDirection = -1;
    }

    /**
     * Picks at most one hint for the map: first a once-only note when coins were earned and the
     * level above is type 2 and not 61, then the first-level hint while level 1 is unfinished,
     * then a once-only blinking note for 1 to 4 coins showing how many more the next upgrade
     * costs.
     */
    private static final void showLevelHint(int earned) {
        if (!hintsShown[27] && earned != 0 && World.levelData[currentLevel][6] != 0
                && World.levelData[World.levelData[currentLevel][6]][4] == 2
                && World.levelData[currentLevel][6] != 61) {
            setMessage(GameScreen.getString(107));
            slideInMessage();
            hintsShown[27] = true;
        } else if (levelStates[1] < 2) {
            if (currentLevel != 61) {
                setMessage(GameScreen.getString(97));
            } else {
                setMessage(GameScreen.getString(96));
            }
            slideInMessage();
            messageShown = true;
        } else if (!hintsShown[12] && coins >= 1 && coins < 5) {
            setMessage(GameScreen.formatString(GameScreen.getString(98),
                    new String[]{Integer.toString(nextUpgradeCost() - coins)}));
            slideInMessage();
            hintsShown[12] = true;
            hintTimer = 1;
        }
    }

    /**
     * Builds a sprite from four frame sets: three copies of spriteId and a fourth that differs for
     * three ids; -1 gives null.
     */
    public static final Sprite loadSpriteFromId(int spriteId) {
        if (spriteId != -1) {
            int resolved = spriteId;
            if (spriteId == 131100) {
                resolved = 131083;
            } else if (spriteId == 131145) {
                resolved = 131146;
            } else if (spriteId == 131131) {
                resolved = 131088;
            }
            return new Sprite(Sprite.loadFrameSet(new int[]{
                    spriteId,
                    spriteId,
                    spriteId,
                    resolved
            }), false);
        }
        return null;
    }

    /**
     * Covers the screen with background-coloured bars that shrink as amount grows from 0 to 256,
     * with a sine wobble at the edge. Mode 0, used by the map fade, draws 5-pixel rows; mode 3
     * draws 4-pixel columns from the bottom; the other modes change the wobble.
     */
    public static final void drawEffectBars(Graphics graphics, int amount, int mode) {
        boolean vertical = false;
        int wave = 0;
        int amp = 20;
        int step = 3;
        if (mode == 1) {
            step = 2;
            amp = 40;
            wave = 256;
        } else if (mode == 2) {
            step = 10;
            amp = 10;
            wave = 24;
        } else if (mode == 3) {
            step = 1;
            amp = 60;
            wave = 43;
            vertical = true;
        } else if (mode == 4) {
            step = 2;
            amp = 14;
            wave = 18;
        }
        int barStep = 4;
        int barSize = 5;
        int barW = screenWidth;
        int barH = screenHeight;
        int phase = wave;
        graphics.setColor(5226992);
        if (!vertical) {
            for (int y = 0; y < screenHeight; y += barSize) {
                phase += step;
                graphics.fillRect(0, y, barW - ((amount * (barW + ((World.sine(phase) * amp) >> 10))) >> 8), barSize);
            }
        } else {
            for (int x = 0; x < screenWidth; x += barStep) {
                phase += step;
                int h = (amount * (barH + ((World.sine(phase) * amp) >> 10))) >> 8;
                graphics.fillRect(x, h, barStep, barH - h);
            }
        }
    }

    /**
     * The map pan shows command 14. The map shows pause and, when the player stands on an
     * enterable level, command 205.
     */
    private static final void updateSoftKeys() {
        GameScreen.clearSoftKeys();
        if (screen == 22) {
            GameScreen.setSoftKeyLabel(14, 0);
        } else {
            GameScreen.setSoftKeyLabel(9, 0);
            if (moveDirection == -1 && currentLevel != 61 && World.levelData[currentLevel][4] > 0) {
                GameScreen.setSoftKeyLabel(205, 0);
            }
        }
    }

    /**
     * Walks to a neighbour: left uses column 9, right 7, up 6 and down 8. The player must be
     * standing still, and the current level or the neighbour must be finished. currentLevel
     * changes at once, the walk starts from the old level, and the camera glides for 1024 ms.
     * Direction 4 enters the current level instead.
     */
    private static final void moveCursor(int direction) {
        switch (direction) {
            case 0:
                if (moveDirection == -1 && World.levelData[currentLevel][9] > 0
                        && (levelStates[currentLevel] >= 2
                        || levelStates[currentLevel] < 2 && levelStates[World.levelData[currentLevel][9]] >= 2)) {
                    cursorX = World.levelData[currentLevel][0] << 16;
                    cursorY = World.levelData[currentLevel][1] << 16;
                    currentLevel = World.levelData[currentLevel][9];
                    moveSprite.setSequence(1, -1, false);
                    moveDirection = 3;
                    updateSoftKeys();
                    updateCameraVelocity(1024);
                }
                break;
            case 1:
                if (moveDirection == -1 && World.levelData[currentLevel][7] > 0
                        && (levelStates[currentLevel] >= 2
                        || levelStates[currentLevel] < 2 && levelStates[World.levelData[currentLevel][7]] >= 2)) {
                    cursorX = World.levelData[currentLevel][0] << 16;
                    cursorY = World.levelData[currentLevel][1] << 16;
                    currentLevel = World.levelData[currentLevel][7];
                    moveSprite.setSequence(0, -1, false);
                    moveDirection = 1;
                    updateSoftKeys();
                    updateCameraVelocity(1024);
                }
                break;
            case 2:
                if (moveDirection == -1 && World.levelData[currentLevel][6] > 0
                        && (levelStates[currentLevel] >= 2
                        || levelStates[currentLevel] < 2 && levelStates[World.levelData[currentLevel][6]] >= 2)) {
                    cursorX = World.levelData[currentLevel][0] << 16;
                    cursorY = World.levelData[currentLevel][1] << 16;
                    currentLevel = World.levelData[currentLevel][6];
                    moveSprite.setSequence(0, -1, false);
                    moveDirection = 0;
                    updateSoftKeys();
                    updateCameraVelocity(1024);
                    // Moving up or down while the first-level hint shows swaps its text.
                    if (messageState != 0 && messageShown) {
                        setMessage(GameScreen.getString(96));
                    }
                }
                break;
            case 3:
                if (moveDirection == -1 && World.levelData[currentLevel][8] > 0
                        && (levelStates[currentLevel] >= 2
                        || levelStates[currentLevel] < 2 && levelStates[World.levelData[currentLevel][8]] >= 2)) {
                    cursorX = World.levelData[currentLevel][0] << 16;
                    cursorY = World.levelData[currentLevel][1] << 16;
                    currentLevel = World.levelData[currentLevel][8];
                    moveSprite.setSequence(1, -1, false);
                    moveDirection = 2;
                    updateSoftKeys();
                    updateCameraVelocity(1024);
                    if (messageState != 0 && messageShown) {
                        setMessage(GameScreen.getString(97));
                    }
                }
                break;
            case 4:
                if (moveDirection == -1 && currentLevel != 61 && World.levelData[currentLevel][4] > 0) {
                    messageState = 0;
                    messageTimer = 0;
                    messageShown = false;
                    if (levelStates[currentLevel] >= 2) {
                        World.needsRender = true;
                        setPendingScreen(21);
                        break;
                    }
                    startLoading(1001);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Startup sequence on screen 24, one step per tick as stateFlags[1] grows by 10: 10 loads
     * options and soft keys, 20 runs Loader.load, 30 makes fonts, 40 title sprites, 60 hands the
     * fonts to Menu and reads the screen size, 80 builds the intro panel, and 90 the message
     * panel.
     */
    private static final void updateCountdown() {
        int step = stateFlags[1];
        if (step != 0) {
            if (step == 10) {
                if (Menu.simulatorCheck) {
                    Menu.notSimulator = isNotSimulator();
                }
                loadMetaState();
                registerSoftKeys();
                accountPanel = GameScreen.getAudioManager();
            } else if (step == 20) {
                try {
                    Loader.load();
                } catch (Exception e) {
                }
            } else if (step == 30) {
                titleImage = GameScreen.getImage(65541);
                fonts = new Font[3];
                fonts[0] = Font.getFont(fontSpecs[0][0], fontSpecs[0][1], fontSpecs[0][2]);
                fonts[1] = Font.getFont(fontSpecs[1][0], fontSpecs[1][1], fontSpecs[1][2]);
                fonts[2] = Font.getFont(fontSpecs[2][0], fontSpecs[2][1], fontSpecs[2][2]);
            } else if (step == 40) {
                Menu.setTitleSprites(new Sprite(Sprite.loadFrameSet(new int[]{
                        131126,
                        131097
                })), new Sprite(Sprite.loadFrameSet(new int[]{
                        131141,
                        131150
                })));
            } else if (step != 50) {
                if (step == 60) {
                    Menu.setFonts(fonts[0], fonts[1], fonts[1]);
                    screenWidth = GameScreen.getScreenWidth();
                    screenHeight = GameScreen.getScreenHeight();
                } else if (step != 70) {
                    if (step == 80) {
                        loadIntroMenu();
                    } else if (step == 90) {
                        createMessagePanel();
                    }
                }
            }
        }
        stateFlags[1] += 10;
        if (stateFlags[1] >= 100) {
            // After ten ticks, save slot 2 shows the account screen with fromSave set, and its
            // result later queues panel 1. Otherwise loading screen 1 follows, with music mode 3
            // when Settings.enabled is set and 0 when it is not.
            if (accountPanel.hasSaveSlot(2)) {
                fromSave = true;
                setPendingScreen(18);
                stateFlags[6] = 0;
                stateFlags[7] = 1;
            } else {
                setPendingScreen(1);
                if (Settings.enabled) {
                    GameScreen.setMusicMode(3);
                } else {
                    GameScreen.setMusicMode(0);
                }
            }
        }
    }

    public static void setPanelBounds(Menu menu, int x, int y, int w, int h) {
        menu.setBounds(x, y, w, h);
    }

    /**
     * False only when GameScreen.getPlatform() returns 6.
     */
    public static boolean isNotSimulator() {
        if (GameScreen.getPlatform() == 6) {
            return false;
        }
        return true;
    }
}
