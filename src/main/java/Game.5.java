/*
 * Turns each confirmed key press into a change of screen or game data, using the static byte state
 * as a state machine that covers the title, main menu, help pages, free play, the pause menu, the
 * tabbed status, equipment, item and mission panels, two shops, text pages and several prompts
 * gated on GameHost. Something outside handleKey stores the press in lastKey and sets confirmed.
 * handleKey then runs exactly one state branch and clears confirmed. Cursors, inventory arrays and
 * the player reference are static, so they survive every state change. The instance field
 * totalKills is reused as the highlighted row in both the main menu and the pause menu.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Most UI and inventory data lives in static fields, so every Game instance reads and writes the
 * same values. Only room, menu objects, tap timing and prompt flags are kept per instance.
 */
public class Game extends Canvas implements Runnable {
    /**
     * Read only as 0 or 1. At 0, the star key opens prompt state 44 and key 7 is allowed. After
     * state 44 gets a successful host connection it becomes 1, and from then on the star key
     * cycles Actor.autoMode directly.
     */
    public int azimuth;
    private String[] introText;
    public Image screenImage;
    /**
     * Holds the result of host.isConnected() for the current prompt. Every branch that grants
     * something sets it back to false, so the next prompt creates and connects a new host.
     */
    public boolean loaded = false;
    /**
     * Top-left corner of the 4x4 shop grid in state 41. X moves in 24-pixel steps over 70, 94, 118
     * and 142; Y moves over 55, 79, 103 and 127.
     */
    public static int cursorX = 70;
    public static int cursorY = 55;
    /**
     * Row-major cell index in the state 41 grid, kept in step with cursorX and cursorY: moving
     * sideways adds or subtracts 1, moving up or down adds or subtracts 4, giving 0..15. For
     * example x=118 and y=79 is column 2, row 1, which is index 6.
     */
    public static byte cursorIndex = 0;
    /**
     * Lets a purchase go through on fire. A successful purchase flips it to false, so the next
     * fire press only flips it back. Any cursor move sets it to true again.
     */
    public static boolean buyReady = true;
    public GameHost host;
    /**
     * One price per state 41 grid cell, indexed by cursorIndex. Index 6 costs 4000 and index 15
     * costs 9000.
     */
    public static final int[] itemPrices = {1000, 2500, 5000, 1500, 2000, 3000, 4000, 5000, 3000, 4000, 5000, 6000, 7000,
            8000, 8500, 9000};
    /**
     * Read when the last line of a state 33 text page is dismissed: true ends the current
     * transition with finishTransition(-1), and false returns to play state 6.
     */
    public static boolean transitioning = false;
    /**
     * charsPerLine, pageLine, lineOffset, hasMoreText and textLines page through text in states 33
     * and 34. Pages advance two lines at a time, and keys are ignored while hasMoreText is false.
     */
    private int charsPerLine;
    private int pageLine;
    private int lineOffset;
    private boolean hasMoreText = false;
    private String[] textLines = null;
    /**
     * Chooses what mission tab 3 shows: the completion text when true, otherwise
     * missionGoals[currentRoom].
     */
    private boolean missionComplete = false;
    /**
     * Reset to 0 when the state 45 prompt succeeds.
     */
    public static int reviveCounter = 0;
    public Runtime runtime;
    /**
     * Six main menu labels indexed by totalKills in state 4. Entry 2 toggles sound, and entries 3
     * and 4 open text pages from infoTexts[0] and infoTexts[1].
     */
    public static String[] mainMenuItems = {"新的开始", "旧的回忆", "声音：", "游戏帮助", "关于游戏", "退出游戏"};
    public static String noRecordText = "没有记录";
    public static final String[] menuTabs = {"状态", "装备", "物品", "技能"};
    public static final String[] equipSlotNames = {"颈链", "战靴", "胸甲", "戒指", "装备"};
    public static final String[] shopNames = {"物品店铺", "装备店铺"};
    public static final String[] actionLabels = {"使用", "取消"};
    /**
     * The four pause menu rows in state 11, in the order the fire handler tests them: resume,
     * sound, save and quit.
     */
    public static String[] menuOptions = {"返回游戏", "声音：", "保存游戏", "退出游戏"};
    public static final String[] statNames = {"生命", "攻击", "防御", "内力提升", "需要等级"};
    public static final String[] resourceNames = {"血", "内力"};
    public static final String[] greetingTexts = {"你好!请先去完成新手任务吧!"};
    public static final byte[] indexRange = {0, 1, 1, 4, 5};
    /**
     * Holds the values 0..15, so indexRange16[n] + 1 is n + 1. State 41 uses it to turn grid cell
     * n into item id n + 1.
     */
    public static final byte[] indexRange16 = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
    public static byte cursorIndex_menu;
    /**
     * Index 0 is set when fire is pressed in play with player.areaId 1, and index 1 when areaId is
     * 2. Nothing here clears them.
     */
    public static boolean[] achievedFlags = new boolean[2];
    /**
     * Set when the same direction key is pressed again within 300 ms of its previous press, as
     * tracked in lastTapTime.
     */
    public static boolean doubleTap = false;
    public static byte shopState;
    /**
     * The state that the popups in states 24 to 28 return to when closed.
     */
    public static byte cursorTimer;
    /**
     * The screen currently active, and the value that handleKey switches on.
     */
    public static byte state;
    /**
     * isBattle, downPressed, isGameOver and downHeld are set in play by the up, down, left and
     * right keys respectively, whatever their names suggest. They are set only when no Effect is
     * enabled and no Actor is attacking.
     */
    public static boolean isBattle;
    public static boolean downPressed;
    public static boolean isGameOver;
    public static boolean downHeld;
    /**
     * While true, handleKey ignores every key. Opening a tab panel in state 15 sets it.
     */
    public static boolean loading;
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final int fontHeight = font.getHeight();
    public static int screenWidth;
    public static int screenHeight;
    public static String separator = " ";
    public static Image bgImage2 = null;
    public static Image[] menuImages;
    public static Image[] buttonImages;
    public static Image[] panelImages;
    public static byte currentDirection = 1;
    public static Actor player;
    public int nearbyActorId;
    public boolean borderDone = false;
    public int[] choiceValues = new int[4];
    public int speedTimer;
    public boolean lastMissionStarted = false;
    public static boolean canDraw = false;
    public boolean finished = false;
    public static boolean actionPressed = false;
    public boolean modeChanged = false;
    /**
     * Time in milliseconds of the last press of each direction, used for double-tap detection:
     * index 0 up, 1 down, 2 left, 3 right.
     */
    public long[] lastTapTime = new long[4];
    /**
     * Used as the selected row in the main menu (state 4) and the pause menu (state 11). Every
     * entry into those menus resets it to 0.
     */
    public int totalKills = 0;
    public static String[] creditLines;
    /**
     * Tall enough for five text lines plus 26 pixels of padding. With a 14-pixel font that is 96
     * pixels.
     */
    public static final int boxHeight = fontHeight * 5 + 26;
    /**
     * pauseMenuWidth and pauseMenuHeight are recomputed each time right soft opens the pause menu
     * from play.
     */
    public static int pauseMenuWidth;
    public static int pauseMenuHeight;
    public int currentRoom;
    /**
     * A two-element pair set just before a level is entered: 1,28 for a new game and 7,9 when a
     * typeId 17 actor sends the player back to room 0.
     */
    public int[] gridSize;
    /**
     * A new press is handled only while confirmed is true. handleKey sets it to false at the end,
     * so each press is processed once.
     */
    public boolean confirmed;
    public int lastKey;
    public Menu dialogMenu;
    public Menu tabMenu;
    public Menu statusPanel;
    public Menu equipPanel;
    public Menu itemPanel;
    public Menu shopPanel;
    public Menu missionPanel;
    public static final byte[] indexSequence = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
    /**
     * Four worn slots. Quitting to the title replaces it with a new zeroed array, along with
     * itemCounts and bagData (36 entries each) and savedFlags (12 entries).
     */
    public static byte[] equippedItems;
    public static byte[] equipList;
    public static byte[] itemCounts;
    /**
     * The visible window of the bag in the item panel: nine cells, a 3x3 block whose first entry
     * is set by loadItemGrid.
     */
    public static byte[] itemGrid;
    public static byte[] bagData;
    public static byte[] sellList;
    public static byte[] savedFlags;
    /**
     * Cursor and scroll positions for the equipment panel, the item panel, the action choice in
     * the info popups, and the two panes of the shop in states 22 and 23.
     */
    public static int equipOffset;
    public static int equipCursor;
    public static int equipListCursor;
    public static int equipListScroll;
    public static int itemScroll;
    public static int itemCursor;
    public static int actionCursor;
    /**
     * bagSlot and cursorRow are the cursor index and top visible row of shop pane 0. alternateSlot
     * and alternateRow hold the same for pane 1.
     */
    public static int bagSlot;
    public static int cursorRow;
    public static int alternateSlot;
    public static int alternateRow;
    public int animationCounter = 0;
    public boolean hasRecord = false;
    public boolean warping;
    public boolean autoEnabled = false;

    // Key codes: -1 up, -2 down, -3 left, -4 right, -5 fire, -6 left soft key, -7 right soft key.
    public void handleKey() {
        // Handles only a press that has not been consumed yet, and none while a panel is loading.
        if (confirmed && !loading) {
            switch (state) {
                // On the title screen, each soft key sets currentDirection (right soft to 0, left
                // soft to 1) and then starts transition 31.
                case 0:
                    switch (lastKey) {
                        case -7:
                            currentDirection = 0;
                            startTransition((byte) 31);
                            break;
                        case -6:
                            currentDirection = 1;
                            startTransition((byte) 31);
                            break;
                        default:
                            break;
                    }
                    break;
                // Any key on this screen resets the menu row to 0 and opens the main menu.
                case 2:
                    totalKills = 0;
                    state = 4;
                    break;
                // Help or about page: right soft or a key that maps to fire drops the wrapped
                // lines and returns to the main menu. The repaint runs on every key, even those
                // that do not close the page.
                case 3:
                    if (lastKey == -7 || getMappedKey(lastKey) == -5) {
                        creditLines = null;
                        state = 4;
                    }
                    repaint();
                    break;
                case 4:
                    switch (getMappedKey(lastKey)) {
                        case -5:
                            switch (totalKills) {
                                // New game: drops the menu images, starts in room 0 with gridSize
                                // 1,28, and asks for garbage collection before transition 32. In
                                // state 32, right soft then calls enterLevel(false).
                                case 0:
                                    buttonImages = null;
                                    menuImages = null;
                                    currentRoom = 0;
                                    speedTimer = 0;
                                    canDraw = false;
                                    gridSize = new int[2];
                                    gridSize[0] = 1;
                                    gridSize[1] = 28;
                                    System.gc();
                                    startTransition((byte) 32);
                                    break;
                                case 1:
                                    // Loading is available only when hasRecord is true; otherwise
                                    // the fire press does nothing.
                                    if (hasRecord) {
                                        buttonImages = null;
                                        menuImages = null;
                                        enterLevel(true);
                                    }
                                    break;
                                case 2:
                                    toggleSound();
                                    break;
                                case 3:
                                case 4:
                                    // Rows 3 and 4 map to infoTexts[0] and infoTexts[1], wrapped
                                    // to the screen width minus a 20-pixel margin.
                                    // animationCounter restarts at 0 for the new page.
                                    creditLines = wrapText(infoTexts[totalKills - 3], screenWidth - 20);
                                    animationCounter = 0;
                                    state = 3;
                                    break;
                                case 5:
                                    iApp.exit();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case -4:
                            // Right and left wrap around the six entries: from row 5, right goes
                            // to 0, and from row 0, left goes to 5.
                            if (++totalKills > mainMenuItems.length - 1) {
                                totalKills = 0;
                            }
                            break;
                        case -3:
                            if (--totalKills < 0) {
                                totalKills = mainMenuItems.length - 1;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // Free play: soft keys open the pause menu or the tab menu, fire interacts,
                // direction keys set movement flags, and number keys open the shop and prompts.
                case 6:
                    switch (lastKey) {
                        case -7:
                            // The box is the widest option plus 8 pixels wide, and one font line
                            // per option plus 10 pixels high. With a 14-pixel font that is 4 × 14
                            // + 10 = 66 pixels.
                            pauseMenuWidth = font.stringWidth(menuOptions[0]);
                            for (int i = 0; i < menuOptions.length; i++) {
                                if (font.stringWidth(menuOptions[i]) > pauseMenuWidth) {
                                    pauseMenuWidth = font.stringWidth(menuOptions[i]);
                                }
                            }
                            pauseMenuWidth += 8;
                            pauseMenuHeight = fontHeight * menuOptions.length + 10;
                            totalKills = 0;
                            state = 11;
                            break;
                        case -6:
                            initMenuPanel();
                            break;
                        // Fire first marks the area achievements, then acts on the actor recorded
                        // in nearbyActorId if one is set (id above 0) and not dead. Types 11..16
                        // open dialogue, 17 warps, 20 is interacted with when reachable, and any
                        // other case makes the player idle.
                        case -5:
                        case KEY_NUM5:
                            actionPressed = true;
                            if (player.areaId == 1) {
                                achievedFlags[0] = true;
                            }
                            if (player.areaId == 2) {
                                achievedFlags[1] = true;
                            }
                            if (nearbyActorId > 0 && !findActorById(nearbyActorId).dead) {
                                if (findActorById(nearbyActorId).typeId >= 11 && findActorById(nearbyActorId).typeId <= 16) {
                                    findActorById(nearbyActorId);
                                    startTransition((byte) 34);
                                    // Talking to an actor of types 11..16 while in room 7 also
                                    // records lastMissionStarted.
                                    if (currentRoom == 7) {
                                        lastMissionStarted = true;
                                    }
                                    break;
                                }
                                if (findActorById(nearbyActorId).typeId == 17) {
                                    // Type 17 sends the player back to room 0 with gridSize 7,9,
                                    // but only from a room above 0. warping stays true just for
                                    // the clearLevel and enterLevel pair.
                                    if (currentRoom > 0) {
                                        warping = true;
                                        currentRoom = 0;
                                        gridSize = new int[2];
                                        gridSize[0] = 7;
                                        gridSize[1] = 9;
                                        clearLevel(false);
                                        enterLevel(false);
                                        warping = false;
                                    }
                                    break;
                                }
                                if (findActorById(nearbyActorId).typeId == 20) {
                                    player.setState((byte) 1);
                                    Actor target = findActorById(nearbyActorId);
                                    // The target is turned to the player's direction, then
                                    // interactWith runs only if the two boxes overlap and canReach
                                    // agrees.
                                    target.faceTo((int) player.direction);
                                    if (player.intersects(target.x, target.y, target.width, target.height) && canReach(target)) {
                                        interactWith(target);
                                    }
                                    break;
                                }
                                player.setState((byte) 1);
                                Actor.busy = false;
                                break;
                            }
                            // With no valid nearby actor, fire sets player state 1 and clears
                            // Actor.busy, the same as the fallback above.
                            player.setState((byte) 1);
                            Actor.busy = false;
                            break;
                        case -4:
                        case KEY_NUM6:
                            // Movement input is dropped while an Effect is enabled or an Actor
                            // attack is running. A second press within 300 ms sets doubleTap:
                            // presses at 1000 ms and 1250 ms are 250 ms apart, which counts.
                            if (!Effect.enabled && !Actor.attacking) {
                                downHeld = true;
                                if (System.currentTimeMillis() - lastTapTime[3] < 300L) {
                                    doubleTap = true;
                                }
                                lastTapTime[3] = System.currentTimeMillis();
                            }
                            break;
                        case -3:
                        case KEY_NUM4:
                            if (!Effect.enabled && !Actor.attacking) {
                                isGameOver = true;
                                if (System.currentTimeMillis() - lastTapTime[2] < 300L) {
                                    doubleTap = true;
                                }
                                lastTapTime[2] = System.currentTimeMillis();
                            }
                            break;
                        case -2:
                        case KEY_NUM8:
                            if (!Effect.enabled && !Actor.attacking) {
                                downPressed = true;
                                if (System.currentTimeMillis() - lastTapTime[1] < 300L) {
                                    doubleTap = true;
                                }
                                lastTapTime[1] = System.currentTimeMillis();
                            }
                            break;
                        case -1:
                        case KEY_NUM2:
                            if (!Effect.enabled && !Actor.attacking) {
                                isBattle = true;
                                if (System.currentTimeMillis() - lastTapTime[0] < 300L) {
                                    doubleTap = true;
                                }
                                lastTapTime[0] = System.currentTimeMillis();
                            }
                            break;
                        // The pound key opens the state 43 prompt, which grants experience.
                        case KEY_POUND:
                            state = 43;
                            break;
                        // Once azimuth is 1, the star key cycles Actor.autoMode through 0, 1, 2
                        // and back to 0. From 2 the increment gives 3, which the next test resets
                        // to 0. Before that, the star key opens prompt 44.
                        case KEY_STAR:
                            if (azimuth == 1) {
                                modeChanged = true;
                                if (Actor.autoMode < 3) {
                                    Actor.autoMode++;
                                }
                                if (Actor.autoMode == 3) {
                                    Actor.autoMode = 0;
                                }
                                break;
                            }
                            state = 44;
                            break;
                        // Key 1 opens the grid shop in state 41 with the cursor on cell 0.
                        case KEY_NUM1:
                            state = 41;
                            cursorX = 70;
                            cursorY = 55;
                            cursorIndex = 0;
                            break;
                        // Key 7 opens prompt 44 only while azimuth is still 0.
                        case KEY_NUM7:
                            if (azimuth == 0) {
                                state = 44;
                            }
                            break;
                        case KEY_NUM9:
                            state = 40;
                            break;
                        default:
                            break;
                    }
                    break;
                // When the dialog menu is done and the key is not right soft, borderDone and all
                // four choiceValues are cleared before the key reaches the menu.
                case 8:
                    if (lastKey != -7 && dialogMenu.done) {
                        borderDone = false;
                        for (int i = 0; i < choiceValues.length; i++) {
                            choiceValues[i] = 0;
                        }
                    }
                    dialogMenu.handleInput(lastKey);
                    break;
                // Pause menu: right soft resumes. Fire acts on row 0 resume, 1 sound toggle, 2
                // finishTransition(4), or 3 quit to the title. Up and down wrap over the four
                // rows.
                case 11:
                    switch (getMappedKey(lastKey)) {
                        case -7:
                            totalKills = 0;
                            state = 6;
                            break;
                        case -5:
                            switch (totalKills) {
                                case 0:
                                    totalKills = 0;
                                    state = 6;
                                    break;
                                case 1:
                                    toggleSound();
                                    break;
                                case 2:
                                    finishTransition(4);
                                    break;
                                case 3:
                                    // Quitting replaces the inventory and flag arrays with new
                                    // zeroed ones and clears the level before transition 31, so
                                    // nothing from this session remains in them.
                                    equippedItems = new byte[4];
                                    itemCounts = new byte[36];
                                    bagData = new byte[36];
                                    savedFlags = new byte[12];
                                    clearLevel(true);
                                    startTransition((byte) 31);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case -2:
                            if (++totalKills > menuOptions.length - 1) {
                                totalKills = 0;
                            }
                            break;
                        case -1:
                            if (--totalKills < 0) {
                                totalKills = menuOptions.length - 1;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // Defeat screen: right soft quits to the title the same way the pause menu does.
                // Left soft, once the host reports a connection, restores hp, mp and power to
                // their maximums, marks the player alive and resumes play.
                case 13:
                    switch (lastKey) {
                        case -7:
                            equippedItems = new byte[4];
                            itemCounts = new byte[36];
                            bagData = new byte[36];
                            savedFlags = new byte[12];
                            clearLevel(true);
                            startTransition((byte) 31);
                            break;
                        case -6:
                            if (!loaded) {
                                host = GameHost.create();
                                host.connect("5550100000", "0000000000");
                                loaded = host.isConnected();
                            }
                            if (loaded) {
                                player.hp = player.maxHp;
                                player.mp = player.maxMp;
                                player.power = player.maxPower;
                                player.dead = false;
                                state = 6;
                                loaded = false;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // The key goes to tabMenu first. Right soft then sends -6 so the menu closes
                // itself. Fire sets loading, builds the panel for the selected tab at
                // -screenHeight, closes the tab menu and stores the panel's state in nextState.
                case 15:
                    tabMenu.handleInput(lastKey);
                    switch (getMappedKey(lastKey)) {
                        case -7:
                            tabMenu.handleInput(-6);
                            break;
                        case -5:
                            loading = true;
                            switch (tabMenu.selectedIndex) {
                                case 0:
                                    statusPanel = new Menu(panelImages, null, 0, -screenHeight, 0, 0, 0, 8, 20, (byte) 2);
                                    tabMenu.handleInput(-6);
                                    state = 16;
                                    tabMenu.nextState = 16;
                                    break;
                                case 1:
                                    // The equipment panel opens with the cursor on the first worn
                                    // slot and the list window starting at entry 0.
                                    equipOffset = 0;
                                    equipCursor = 0;
                                    loadEquipList(0);
                                    equipPanel = new Menu(panelImages, null, 0, -screenHeight, 0, 0, 0, 8, 20, (byte) 2);
                                    tabMenu.handleInput(-6);
                                    state = 17;
                                    tabMenu.nextState = 17;
                                    break;
                                case 2:
                                    itemScroll = 0;
                                    itemCursor = 0;
                                    // The item panel opens at row 0, with a fresh nine-cell window
                                    // filled from bag index 0.
                                    itemGrid = new byte[9];
                                    loadItemGrid(0);
                                    itemPanel = new Menu(panelImages, null, 0, -screenHeight, 0, 0, 0, 8, 20, (byte) 2);
                                    tabMenu.handleInput(-6);
                                    state = 19;
                                    tabMenu.nextState = 19;
                                    break;
                                case 3:
                                    // The mission tab wraps either the completion text or the
                                    // current room's goal into creditLines, the same way the help
                                    // pages are wrapped.
                                    creditLines = wrapText(missionComplete ? "任务完成！" : missionGoals[currentRoom], screenWidth - 20);
                                    missionPanel = new Menu(panelImages, null, 0, -screenHeight, 0, 0, 0, 8, 20, (byte) 2);
                                    tabMenu.handleInput(-6);
                                    state = 21;
                                    tabMenu.nextState = 21;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // Right soft rebuilds the tab menu through initMenuPanel and closes the status
                // panel with nextState 15, so control returns to the tab menu.
                case 16:
                    if (lastKey == -7) {
                        initMenuPanel();
                        statusPanel.handleInput(-6);
                        statusPanel.nextState = 15;
                    }
                    break;
                case 17:
                    // lastKey is replaced by getMappedKey's result, so every test below compares
                    // the mapped code.
                    lastKey = getMappedKey(lastKey);
                    if (lastKey == -7) {
                        initMenuPanel();
                        equipPanel.handleInput(-6);
                        equipPanel.nextState = 15;
                        tabMenu.selectedIndex = 1;
                        break;
                    }
                    // equipCursor 0..3 are the four worn slots and 4 means the list below them. In
                    // the slots, up stops at 0; from the list, up jumps back to slot 3.
                    if (lastKey == -1) {
                        if (equipCursor < 4) {
                            if (--equipCursor < 0) {
                                equipCursor = 0;
                            }
                            break;
                        }
                        equipCursor = 3;
                        break;
                    }
                    // Down moves through the slots, and from slot 3 it enters the list at value 4.
                    // Once in the list it does not move further.
                    if (lastKey == -2) {
                        if (equipCursor < 4) {
                            equipCursor++;
                        }
                        break;
                    }
                    // In the slots, left behaves like up. In the list it moves one entry back,
                    // stopping at 0, and scrolls the three-entry window up when the cursor passes
                    // its top.
                    if (lastKey == -3) {
                        if (equipCursor < 4) {
                            if (--equipCursor < 0) {
                                equipCursor = 0;
                            }
                            break;
                        }
                        if (--equipListCursor < 0) {
                            equipListCursor = 0;
                        }
                        if (equipListCursor < equipListScroll) {
                            equipListScroll--;
                            if (equipListScroll < 0) {
                                equipListScroll = 0;
                            }
                            loadEquipList(equipListScroll);
                        }
                        break;
                    }
                    if (lastKey == -4) {
                        if (equipCursor < 4) {
                            if (equipCursor < 4) {
                                equipCursor++;
                            }
                            break;
                        }
                        // The list has 36 entries and shows three, so the scroll stops at 33.
                        // Example: scroll 0 and cursor 2 to 3 gives 3 - 0 = 3 > 2, so scroll
                        // becomes 1 and loadEquipList(1) refills the window.
                        if (++equipListCursor > 35) {
                            equipListCursor = 35;
                        }
                        if (equipListCursor - equipListScroll > 2) {
                            equipListScroll++;
                            if (equipListScroll > 33) {
                                equipListScroll = 33;
                            }
                            loadEquipList(equipListScroll);
                        }
                        break;
                    }
                    // Fire opens the info popup only if the chosen worn slot, or the list entry at
                    // its position relative to the window, holds a value of 1 or more.
                    if (lastKey == -5) {
                        boolean hasItem = false;
                        if (equipCursor < 4) {
                            if (equippedItems[equipCursor] >= 1) {
                                hasItem = true;
                            }
                        } else if (equipList[equipListCursor - equipListScroll] >= 1) {
                            hasItem = true;
                        }
                        if (hasItem) {
                            showItemInfo(0);
                            state = 18;
                        }
                    }
                    break;
                // Info popup: left and right choose action 0 or 1, left soft applies it through
                // updateState, and right soft returns to the list.
                case 18:
                    if (lastKey == -7) {
                        state = 17;
                        break;
                    }
                    if (lastKey == -3) {
                        actionCursor = 0;
                        break;
                    }
                    if (lastKey == -4) {
                        actionCursor = 1;
                        break;
                    }
                    if (lastKey == -6) {
                        updateState();
                    }
                    break;
                case 19:
                    // The item grid is three columns wide. Up moves back three cells and undoes
                    // the move if that would go below 0.
                    lastKey = getMappedKey(lastKey);
                    if (lastKey == -7) {
                        initMenuPanel();
                        itemPanel.handleInput(-6);
                        itemPanel.nextState = 15;
                        tabMenu.selectedIndex = 2;
                        break;
                    }
                    if (lastKey == -1) {
                        itemCursor -= 3;
                        if (itemCursor < 0) {
                            itemCursor += 3;
                        }
                        // When the cursor's row (itemCursor / 3) goes above the first visible row,
                        // the window scrolls up one row and reloads from itemScroll * 3.
                        if (itemCursor / 3 < itemScroll) {
                            itemScroll--;
                            if (itemScroll < 0) {
                                itemScroll = 0;
                            }
                            loadItemGrid(itemScroll * 3);
                        }
                        break;
                    }
                    // Down moves three cells and is undone past bagData's last index. Example:
                    // cursor 6 to 9 is row 3, and 3 - 0 > 2, so itemScroll becomes 1 and the
                    // window reloads from index 3. Scroll is capped at (36 - 1) / 3 = 11.
                    if (lastKey == -2) {
                        itemCursor += 3;
                        if (itemCursor > bagData.length - 1) {
                            itemCursor -= 3;
                        }
                        if (itemCursor / 3 - itemScroll > 2) {
                            itemScroll++;
                            if (itemScroll > (bagData.length - 1) / 3) {
                                itemScroll = (bagData.length - 1) / 3;
                            }
                            loadItemGrid(itemScroll * 3);
                        }
                        break;
                    }
                    // Left and right stay inside the current row. For cursor 7 the row runs from 6
                    // to 8, so left stops at 6 and right stops at 8.
                    if (lastKey == -3) {
                        if (itemCursor > itemCursor / 3 * 3) {
                            itemCursor--;
                        }
                        break;
                    }
                    if (lastKey == -4) {
                        if (itemCursor < itemCursor / 3 * 3 + 2) {
                            itemCursor++;
                        }
                        break;
                    }
                    // The grid cell is found relative to the window (cursor - itemScroll * 3), and
                    // only a value of 1 or more opens the popup.
                    if (lastKey == -5 && itemGrid[itemCursor - itemScroll * 3] >= 1) {
                        showItemInfo(1);
                        state = 20;
                    }
                    break;
                // Same popup handling as state 18, but closing returns to the item grid.
                case 20:
                    if (lastKey == -7) {
                        state = 19;
                        break;
                    }
                    if (lastKey == -3) {
                        actionCursor = 0;
                        break;
                    }
                    if (lastKey == -4) {
                        actionCursor = 1;
                        break;
                    }
                    if (lastKey == -6) {
                        updateState();
                    }
                    break;
                // Right soft closes the mission panel back to the tab menu with tab 3 still
                // selected.
                case 21:
                    if (lastKey == -7) {
                        initMenuPanel();
                        missionPanel.handleInput(-6);
                        missionPanel.nextState = 15;
                        tabMenu.selectedIndex = 3;
                    }
                    break;
                // Shop lists: state 22 loads items and 23 loads equipment. There are two panes, 0
                // and 1; each is two columns wide with rows of index / 2 and a three-row window.
                // The working index and row are copied from the active pane, changed, then written
                // back.
                case 22:
                case 23:
                {
                    lastKey = getMappedKey(lastKey);
                    int accumulated = 0;
                    int unusedOffset = 0;
                    int itemListSize;
                    int currentRow;
                    if (cursorIndex_menu == 0) {
                        itemListSize = bagSlot;
                        currentRow = cursorRow;
                    } else {
                        itemListSize = alternateSlot;
                        currentRow = alternateRow;
                    }
                    // saveButton keeps the index from before the move, so saveButton / 2 * 2 is
                    // the first cell of the original row. For example, index 5 gives row start 4.
                    int saveButton = itemListSize;
                    switch (lastKey) {
                        case -7:
                            shopPanel.handleInput(-6);
                            break;
                        // Fire tests the cell relative to the window (index - row * 2). In pane 0
                        // it reads itemGrid or equipList depending on shopState; in pane 1 it
                        // reads sellList. The popup mode is 2..5.
                        case -5:
                            if (cursorIndex_menu == 0) {
                                if (shopState == 22) {
                                    if (itemGrid[itemListSize - currentRow * 2] >= 1) {
                                        showItemInfo(2);
                                    }
                                    break;
                                }
                                if (shopState == 23 && equipList[itemListSize - currentRow * 2] >= 1) {
                                    showItemInfo(4);
                                }
                                break;
                            }
                            if (cursorIndex_menu == 1 && sellList[itemListSize - currentRow * 2] >= 1) {
                                if (shopState == 22) {
                                    showItemInfo(3);
                                } else if (shopState == 23) {
                                    showItemInfo(5);
                                }
                            }
                            break;
                        // Right from the second column of pane 0 moves to pane 1 on the same
                        // visible line. Example: bagSlot 5, cursorRow 1, alternateRow 0 gives
                        // alternateSlot 0 + (2 - 1) * 2 = 2.
                        case -4:
                            if (itemListSize < saveButton / 2 * 2 + 2) {
                                itemListSize++;
                            }
                            if (cursorIndex_menu == 0) {
                                if (itemListSize >= saveButton / 2 * 2 + 2) {
                                    bagSlot = saveButton / 2 * 2 + 1;
                                    cursorRow = currentRow;
                                    alternateSlot = alternateRow * 2 + (bagSlot / 2 - cursorRow) * 2;
                                    cursorIndex_menu = 1;
                                    break;
                                }
                                bagSlot = itemListSize;
                                cursorRow = currentRow;
                                break;
                            }
                            // In pane 1, right at the second column is pulled back to row start +
                            // 1, so the cursor stays there.
                            if (itemListSize >= saveButton / 2 * 2 + 2) {
                                itemListSize = saveButton / 2 * 2 + 1;
                            }
                            alternateSlot = itemListSize;
                            alternateRow = currentRow;
                            break;
                        case -3:
                            // Left from the first column of pane 1 moves to pane 0's second column
                            // on the same visible line: cursorRow * 2 + visible offset * 2 + 1. In
                            // pane 0 the cursor is held at the row start.
                            if (itemListSize >= saveButton / 2 * 2) {
                                itemListSize--;
                            }
                            if (cursorIndex_menu == 1) {
                                if (itemListSize < saveButton / 2 * 2) {
                                    alternateSlot = saveButton / 2 * 2;
                                    alternateRow = currentRow;
                                    bagSlot = cursorRow * 2 + (alternateSlot / 2 - alternateRow) * 2 + 1;
                                    cursorIndex_menu = 0;
                                    break;
                                }
                                alternateSlot = itemListSize;
                                alternateRow = currentRow;
                                break;
                            }
                            if (itemListSize < saveButton / 2 * 2) {
                                itemListSize = saveButton / 2 * 2;
                            }
                            bagSlot = itemListSize;
                            cursorRow = currentRow;
                            break;
                        case -2:
                            // Down adds one row and is undone past index 35. When the row moves
                            // more than two below the window, the window scrolls, capped at (35 /
                            // 2) - 2 = 15. Both panes use bagData.length as their bound.
                            itemListSize += 2;
                            if (itemListSize > bagData.length - 1) {
                                itemListSize -= 2;
                            }
                            if (itemListSize / 2 - currentRow > 2) {
                                currentRow++;
                                if (currentRow > (bagData.length - 1) / 2 - 2) {
                                    currentRow = (bagData.length - 1) / 2 - 2;
                                }
                                // The loader depends on both pane and screen: pane 0 refills
                                // equipList or itemGrid, and pane 1 refills the matching sell
                                // list.
                                if (cursorIndex_menu == 0) {
                                    if (state == 23) {
                                        loadEquipList(currentRow * 2);
                                    } else {
                                        loadItemGrid(currentRow * 2);
                                    }
                                } else if (state == 23) {
                                    loadEquipSellList(currentRow * 2);
                                } else {
                                    loadItemSellList(currentRow * 2);
                                }
                            }
                            if (cursorIndex_menu == 0) {
                                bagSlot = itemListSize;
                                cursorRow = currentRow;
                                break;
                            }
                            alternateSlot = itemListSize;
                            alternateRow = currentRow;
                            break;
                        case -1:
                            // Up subtracts one row and is undone below 0. When the row goes above
                            // the window, the window scrolls up, stopping at 0, and reloads
                            // through the same choice of loader.
                            itemListSize -= 2;
                            if (itemListSize < 0) {
                                itemListSize += 2;
                            }
                            if (itemListSize / 2 < currentRow) {
                                if (--currentRow < 0) {
                                    currentRow = 0;
                                }
                                if (cursorIndex_menu == 0) {
                                    if (state == 23) {
                                        loadEquipList(currentRow * 2);
                                    } else {
                                        loadItemGrid(currentRow * 2);
                                    }
                                } else if (state == 23) {
                                    loadEquipSellList(currentRow * 2);
                                } else {
                                    loadItemSellList(currentRow * 2);
                                }
                            }
                            if (cursorIndex_menu == 0) {
                                bagSlot = itemListSize;
                                cursorRow = currentRow;
                                break;
                            }
                            alternateSlot = itemListSize;
                            alternateRow = currentRow;
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // Shop info popup: the same action choice as states 18 and 20, but right soft
                // returns to the state saved in cursorTimer.
                case 24:
                case 25:
                    if (lastKey == -7) {
                        state = cursorTimer;
                        break;
                    }
                    if (lastKey == -3) {
                        actionCursor = 0;
                        break;
                    }
                    if (lastKey == -4) {
                        actionCursor = 1;
                        break;
                    }
                    if (lastKey == -6) {
                        updateState();
                    }
                    break;
                // Message screens close only on fire, returning to cursorTimer.
                case 26:
                case 27:
                case 28:
                    if (lastKey == -5) {
                        state = cursorTimer;
                    }
                    break;
                case 32:
                    switch (lastKey) {
                        case -7:
                            enterLevel(false);
                            break;
                        default:
                            break;
                    }
                    break;
                // Text page: it counts as the last page once pageLine + lineOffset reaches the
                // last line index. For 5 lines, pageLine 2 plus lineOffset 2 gives 4 ≥ 4. Earlier
                // pages advance two lines and reset the reveal counters.
                case 33:
                    if (hasMoreText) {
                        if (pageLine + lineOffset >= textLines.length - 1) {
                            switch (lastKey) {
                                case -5:
                                case KEY_NUM5:
                                    if (!transitioning) {
                                        state = 6;
                                        break;
                                    }
                                    finishTransition(-1);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        switch (lastKey) {
                            case -5:
                            case KEY_NUM5:
                                hasMoreText = false;
                                pageLine += 2;
                                lineOffset = 0;
                                charsPerLine = 0;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                // Dialogue paging works the same way as state 33. On the last page, fire opens
                // shop 0 when the nearby actor has type 12; any other type returns to play.
                case 34:
                    if (hasMoreText) {
                        if (pageLine + lineOffset >= textLines.length - 1) {
                            switch (lastKey) {
                                case -5:
                                case KEY_NUM5:
                                    if (findActorById(nearbyActorId).typeId == 12) {
                                        openShop(0);
                                        break;
                                    }
                                    state = 6;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        switch (lastKey) {
                            case -5:
                            case KEY_NUM5:
                                hasMoreText = false;
                                pageLine += 2;
                                lineOffset = 0;
                                charsPerLine = 0;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                // Right soft cancels. Fire or left soft adds 10000 money after the host reports a
                // connection.
                case 40:
                    switch (lastKey) {
                        case -7:
                            state = 6;
                            break;
                        case -6:
                        case -5:
                            if (!loaded) {
                                host = GameHost.create();
                                host.connect("5550100000", "0000000000");
                                loaded = host.isConnected();
                            }
                            if (loaded) {
                                player.money += 10000;
                                state = 6;
                                loaded = false;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 41:
                    switch (lastKey) {
                        case -7:
                            state = 6;
                            cursorX = 70;
                            cursorY = 55;
                            cursorIndex = 0;
                            break;
                        case -6:
                        case -5:
                        {
                            byte selected = cursorIndex;
                            // The price must be affordable, and buyReady must be true, before any
                            // money is taken.
                            if (buyReady && player.money >= itemPrices[cursorIndex]) {
                                player.money -= itemPrices[cursorIndex];
                                // Every case follows one pattern: cell n adds item id n + 1 and
                                // names itemTable[n][0], because indexRange16 and indexSequence
                                // both map n to n. For example, cell 3 costs 1500 and calls
                                // addItem(4).
                                switch (selected) {
                                    case 0:
                                        addItem((byte) (indexRange16[0] + 1));
                                        player.message = new StringBuffer().append("得到").append(itemTable[indexSequence[0]][0])
                                                .toString();
                                        break;
                                    case 1:
                                        addItem((byte) (indexRange16[1] + 1));
                                        player.message = new StringBuffer().append("得到").append(itemTable[indexSequence[1]][0])
                                                .toString();
                                        break;
                                    case 2:
                                        addItem((byte) (indexRange16[2] + 1));
                                        player.message = new StringBuffer().append("得到").append(itemTable[indexSequence[2]][0])
                                                .toString();
                                        break;
                                    case 3:
                                        addItem((byte) (indexRange16[3] + 1));
                                        player.message = new StringBuffer().append("得到").append(itemTable[indexSequence[3]][0])
                                                .toString();
                                        break;
                                    case 4:
                                        addItem((byte) (indexRange16[4] + 1));
                                        player.message = new StringBuffer().append("得到").append(itemTable[indexSequence[4]][0])
                                                .toString();
                                        break;
                                    case 5:
                                        addItem((byte) (indexRange16[5] + 1));
                                        player.message = new StringBuffer().append("得到").append(itemTable[indexSequence[5]][0])
                                                .toString();
                                        break;
                                    case 6:
                                        addItem((byte) (indexRange16[6] + 1));
                                        player.message = new StringBuffer().append("得到").append(itemTable[indexSequence[6]][0])
                                                .toString();
                                        break;
                                    case 7:
                                        addItem((byte) (indexRange16[7] + 1));
                                        player.message = new StringBuffer().append("得到").append(itemTable[indexSequence[7]][0])
                                                .toString();
                                        break;
                                    case 8:
                                        addItem((byte) (indexRange16[8] + 1));
                                        player.message = new StringBuffer().append("得到").append(itemTable[indexSequence[8]][0])
                                                .toString();
                                        break;
                                    case 9:
                                        addItem((byte) (indexRange16[9] + 1));
                                        player.message = new StringBuffer().append("得到").append(itemTable[indexSequence[9]][0])
                                                .toString();
                                        break;
                                    case 10:
                                        addItem((byte) (indexRange16[10] + 1));
                                        player.message = new StringBuffer().append("得到").append(itemTable[indexSequence[10]][0])
                                                .toString();
                                        break;
                                    case 11:
                                        addItem((byte) (indexRange16[11] + 1));
                                        player.message = new StringBuffer().append("得到").append(itemTable[indexSequence[11]][0])
                                                .toString();
                                        break;
                                    case 12:
                                        addItem((byte) (indexRange16[12] + 1));
                                        player.message = new StringBuffer().append("得到").append(itemTable[indexSequence[12]][0])
                                                .toString();
                                        break;
                                    case 13:
                                        addItem((byte) (indexRange16[13] + 1));
                                        player.message = new StringBuffer().append("得到").append(itemTable[indexSequence[13]][0])
                                                .toString();
                                        break;
                                    case 14:
                                        addItem((byte) (indexRange16[14] + 1));
                                        player.message = new StringBuffer().append("得到").append(itemTable[indexSequence[14]][0])
                                                .toString();
                                        break;
                                    case 15:
                                        addItem((byte) (indexRange16[15] + 1));
                                        player.message = new StringBuffer().append("得到").append(itemTable[indexSequence[15]][0])
                                                .toString();
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Runs whether or not the purchase succeeded, so a failed attempt also
                            // flips buyReady. The cursor always returns to cell 0.
                            buyReady = !buyReady;
                            cursorX = 70;
                            cursorY = 55;
                            cursorIndex = 0;
                            break;
                        }
                        case -4:
                        case KEY_NUM6:
                            // Each move is bounded to the four columns or four rows, and
                            // cursorIndex changes by 1 per column or 4 per row so it stays equal
                            // to column + 4 × row.
                            if (cursorX < 142) {
                                cursorX += 24;
                                cursorIndex++;
                            }
                            buyReady = true;
                            break;
                        case -3:
                        case KEY_NUM4:
                            if (cursorX > 70) {
                                cursorX -= 24;
                                cursorIndex--;
                            }
                            buyReady = true;
                            break;
                        case -2:
                        case KEY_NUM8:
                            if (cursorY < 107) {
                                cursorY += 24;
                                cursorIndex += 4;
                            }
                            buyReady = true;
                            break;
                        case -1:
                        case KEY_NUM2:
                            if (cursorY > 55) {
                                cursorY -= 24;
                                cursorIndex -= 4;
                            }
                            buyReady = true;
                            break;
                        default:
                            break;
                    }
                    break;
                // After a connection, expGain is set to requiredExp for the current level and
                // added to exp, then levelUp is called with the level from before the gain.
                case 43:
                    switch (lastKey) {
                        case -7:
                            state = 6;
                            break;
                        case -6:
                        case -5:
                            if (!loaded) {
                                host = GameHost.create();
                                host.connect("5550100000", "0000000000");
                                loaded = host.isConnected();
                            }
                            if (loaded) {
                                player.expGain = requiredExp(player.level);
                                player.exp = player.expGain + player.exp;
                                levelUp(player.level);
                                state = 6;
                                loaded = false;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // The first successful use while azimuth is 0 needs a connection. It sets azimuth
                // to 1, enables auto, and moves autoMode one step through 0, 1, 2. After that,
                // confirming cycles the mode with no connection.
                case 44:
                    switch (lastKey) {
                        case -7:
                            state = 6;
                            break;
                        case -6:
                        case -5:
                        case KEY_NUM5:
                            if (azimuth == 0) {
                                if (!loaded) {
                                    host = GameHost.create();
                                    host.connect("5550100000", "0000000000");
                                    loaded = host.isConnected();
                                }
                                if (loaded) {
                                    azimuth = 1;
                                    autoEnabled = true;
                                    modeChanged = true;
                                    if (Actor.autoMode < 3) {
                                        Actor.autoMode++;
                                    }
                                    if (Actor.autoMode == 3) {
                                        Actor.autoMode = 0;
                                    }
                                    loaded = false;
                                    state = 6;
                                }
                                break;
                            }
                            autoEnabled = true;
                            modeChanged = true;
                            if (Actor.autoMode < 3) {
                                Actor.autoMode++;
                            }
                            if (Actor.autoMode == 3) {
                                Actor.autoMode = 0;
                            }
                            state = 6;
                            break;
                        default:
                            break;
                    }
                    break;
                // Right soft quits to the title with fresh inventory arrays. Fire or left soft,
                // once connected, starts transition 33 and resets reviveCounter.
                case 45:
                    switch (lastKey) {
                        case -7:
                            equippedItems = new byte[4];
                            itemCounts = new byte[36];
                            bagData = new byte[36];
                            savedFlags = new byte[12];
                            clearLevel(true);
                            startTransition((byte) 31);
                            break;
                        case -6:
                        case -5:
                            if (!loaded) {
                                host = GameHost.create();
                                host.connect("5550100000", "0000000000");
                                loaded = host.isConnected();
                            }
                            if (loaded) {
                                startTransition((byte) 33);
                                reviveCounter = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            // Marks the press as consumed, so it is not handled again.
            confirmed = false;
            return;
        }
    }
}
