/*
 * Runs a MIDP canvas game on a worker thread, keeps the player role in a record store, and loads
 * each room's map, images and actors. The run loop advances the counters and calls the updater
 * chosen by state. It then asks for a repaint and waits until frameReady turns nonzero before it
 * pads the frame out to frameDelay. enterLevel must go in order: saved role or fresh bag arrays,
 * then loadPak (which creates the GameContext in player), then loadMapData (which reads through
 * player), then the UI images, actor spawning and indexTable. saveRole and loadRole write and read
 * one record in the same fixed field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class Game extends Canvas implements Runnable {
    public boolean busy;
    public boolean confirmed;
    public int azimuth;
    public int lastKey2;
    private String[] helpTexts;
    public static int cursorX = 70;
    public static int baseDamage = 55;
    public static byte cursorIndex = 0;
    public static boolean musicOn = true;
    public Image backBuffer;
    public static String forwardUrl = "http://portal.example/forward.jsp?from=kjavagame&bid=4";
    public static boolean active = false;
    public static final String[] statNames = new String[] { "\u91d1\u94b1", "\u7b49\u7ea7", "\u7ecf\u9a8c", "\u751f\u547d", "\u653b\u51fb", "\u9632\u5fa1" };
    public int cameraX;
    private String[] textLines = null;
    public int cameraY;
    public int mapCols;
    public int mapRows;
    public int cellWidth;
    public int cellHeight;
    /**
     * Count of tile columns that loadMapData derives from screenWidth; it sizes mapBuffer and
     * scratchImage.
     */
    public int gold2;
    /**
     * Count of tile rows that loadMapData derives from screenHeight; it sizes mapBuffer.
     */
    public int hitCount;
    /**
     * Number of filled slots in cachedKeys and cachedImages; slot i of each array belongs to the
     * same path.
     */
    public static byte cachedImageTotal;
    public static byte maxImageCache = 30;
    public static String[] cachedKeys = new String[maxImageCache];
    public static Image[] cachedImages = new Image[maxImageCache];
    /**
     * Filled-slot count for pakKeys and pakImages; clearPakCache resets it to zero.
     */
    public static byte pakCount;
    public static byte maxPakCache = 30;
    public static String[] pakKeys = new String[maxPakCache];
    public static Image[][] pakImages = new Image[maxPakCache][];
    /**
     * Indexed [col][row] and filled by loadMapData with the first byte of each cell pair; rooms 0
     * and 6 spawn actors from its codes.
     */
    public byte[][] mapTiles;
    /**
     * Indexed [col][row] and filled with the second byte of each cell pair; rooms 1, 3 and 5 spawn
     * actors from its codes.
     */
    public byte[][] blockMap;
    private boolean autoFight = false;
    private int selectedIndex = 0;
    /**
     * Set to 1 by enterLevel when a room's gated fight is spawned, and kept across sessions by
     * saveRole and loadRole.
     */
    public static int pendingAction = 0;
    public static Actor player2;
    public static int actorCount;
    public static int entityCount;
    public static boolean gameOver = false;
    public static int frameCount = 0;
    public static final String[] actionLabels = new String[] { "使用", "取消" };
    public static final String[] greetingTexts = new String[] { "你好!请先去完成新手任务吧!" };
    /**
     * Chooses the updater that run calls each frame; enterLevel sets it to 9, which run does not
     * dispatch, so no updater runs while a level loads.
     */
    public static byte state;
    public static boolean loading;
    /**
     * Holds actorCount live entries; loadMapData appends player2 at actors[actorCount++].
     */
    public static Actor[] actors = new Actor[200];
    private Thread gameThread;
    public static Effect[] effects = new Effect[90];
    public static int frameDelay;
    public static GameContext player;
    /**
     * Read cursor into the map bytes while loadMapData parses them.
     */
    public int dataPos;
    public static int screenWidth;
    public static int screenHeight;
    public String currentName;
    public static Random random = new Random();
    public int level;
    /**
     * Cycles through 0..500: it increments up to 500, then the next frame sets it back to 0.
     */
    public static int tick;
    public static Image backgroundImage;
    public static int frameCount2;
    public static Image logoImage = null;
    public static Image[] actorFrames = null;
    public static Image[] cornerImages = null;
    public static Image[] attackFrames = null;
    public static Image[] centerLeftImages = null;
    public static Image[] centerRightImages = null;
    public static Image[] centerImages = null;
    public boolean isFlashing = false;
    public static Image[] cornerImages2 = null;
    public static Image[] bossImages = null;
    public static Image arrowImage = null;
    public static Image frameImage = null;
    public static Image buttonImage = null;
    public static Image bridgeImage = null;
    public static Image mazeImage = null;
    public static Image[] boxImages = null;
    public static Image[] boxIndexImages = null;
    public static Image armImage = null;
    public int heroType;
    public static boolean hasSaved = false;
    public int exitCode;
    public static int chaseCounter;
    public static int lastAction;
    public static int gold;
    public static String[] creditLines;
    public int currentRoom;
    /**
     * Loading progress from 0 to 20, raised between refreshScreen calls in enterLevel.
     */
    public int loadStep;
    /**
     * Four arrays of linear tile indices (col + row * mapCols) that enterLevel builds for the
     * current room.
     */
    public int[][] indexTable;
    /**
     * Saved tile position as {col, row}; enterLevel passes it to centerOnTile.
     */
    public int[] gridSize;
    public byte animSpeed;
    public static Image loadIcon = null;
    public static Image barSprite = null;
    public static Image equipImage = null;
    public static Image armImageSource;
    public static Image[] buttonImages2;
    public Image mapBuffer;
    public Image scratchImage;
    public Graphics bufferGraphics;
    public Graphics screenGraphics;
    public boolean inGame;
    public static byte[] bagCounts;
    public static byte[] bagFlags;
    public static byte[] bagStock;
    public static byte[] enemyData;
    public static byte[] bagData;
    public static byte[] equipItems;
    public static byte[] effectData;
    public boolean firstLoad = true;
    /**
     * Frame handshake: run yields until this becomes nonzero, then clears it before starting the
     * next frame.
     */
    public static int frameReady = 0;
    public boolean running = true;
    public int fightPower;
    public boolean forceRefresh;
    /**
     * Number of whole cells in the backBuffer tile sheet, computed in loadMapData.
     */
    public int mapTileTotal;

    /**
     * Loops forever; when running is false it keeps cycling without updating, repainting or
     * waiting on a frame.
     */
    public void run() {
        while (true) {
            if (this.running) {
                long frameStart = System.currentTimeMillis();
                if (tick < 500) {
                    ++tick;
                } else {
                    tick = 0;
                }
                ++frameCount2;
                // preUpdate runs before the state updater and postUpdate after it, so both wrap
                // whatever per-state work the frame does.
                this.preUpdate();
                switch (state) {
                    case 1:
                        this.updateStartScreen();
                        break;
                    case 2:
                        this.updateMenu();
                        break;
                    case 6:
                        // In state 6, updateGame runs before updateWorld within the same frame.
                        this.updateGame();
                        this.updateWorld();
                        break;
                    case 31:
                        this.updateDialog();
                        break;
                    case 33:
                    case 34:
                        this.updateScene();
                        break;
                    default:
                        break;
                }
                this.postUpdate();
                this.repaint();
                // wait until the frame has been painted
                while (frameReady == 0) {
                    Thread.yield();
                }
                frameReady = 0;
                // hold the frame rate
                while (System.currentTimeMillis() - frameStart < frameDelay) {
                    Thread.yield();
                }
            }
        }
    }

    /**
     * Reads record 1 of the "ROLE" store in exactly the order saveRole writes it. Opening with
     * create set to true means a missing store is made empty and nothing is read. Any exception is
     * caught and only printed, so fields read before the failure keep their new values.
     */
    public void loadRole() {
        try {
            RecordStore store = RecordStore.openRecordStore("ROLE", true);
            if (store.getNumRecords() > 0) {
                ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(1));
                DataInputStream in = new DataInputStream(bytes);
                this.azimuth = in.readInt();
                this.exitCode = in.readInt();
                this.heroType = in.readInt();
                hasSaved = in.readBoolean();
                this.currentRoom = in.readInt();
                gold = in.readInt();
                // The saved tile column and row become gridSize, which enterLevel later hands to
                // centerOnTile.
                this.gridSize = new int[2];
                this.gridSize[0] = in.readInt();
                this.gridSize[1] = in.readInt();
                player2.gauge = in.readInt();
                player2.sheetIndex = in.readInt();
                player2.drawOffset = in.readInt();
                player2.flipCount = in.readInt();
                player2.hp = in.readInt();
                player2.maxHp = in.readInt();
                pendingAction = in.readInt();
                this.selectedIndex = in.readInt();
                this.autoFight = in.readBoolean();
                active = in.readBoolean();
                player2.detectRange = in.readInt();
                player2.attackRange = in.readInt();

                // Each array comes as an int length and then that many bytes. The bytes go into
                // arrays that must already exist and be at least that long.
                int bagCount = in.readInt();
                for (int idx = 0; idx < bagCount; ++idx) {
                    bagCounts[idx] = in.readByte();
                }
                int stockCount = in.readInt();
                for (int idx = 0; idx < stockCount; ++idx) {
                    bagStock[idx] = in.readByte();
                }
                int dataCount = in.readInt();
                for (int i = 0; i < dataCount; ++i) {
                    bagData[i] = in.readByte();
                }

                in.close();
                bytes.close();
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("Can't load Role RMS");
        }
    }

    /**
     * Writes the role as one record in the field order that loadRole reads. If the store already
     * holds a record it overwrites record 1; otherwise it adds the first record, which the record
     * store numbers 1.
     */
    public void saveRole() {
        try {
            RecordStore record = RecordStore.openRecordStore("ROLE", true);
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bout);
            out.writeInt(this.azimuth);
            out.writeInt(this.exitCode);
            out.writeInt(this.heroType);
            out.writeBoolean(hasSaved);
            out.writeInt(this.currentRoom);
            out.writeInt(gold);
            // Pixel position becomes a tile position; for example, posX 100 with cellWidth 24
            // gives column 4, and posY 50 with cellHeight 24 gives row 2 + 1 = 3.
            out.writeInt(player2.posX / this.cellWidth);
            out.writeInt(player2.posY / this.cellHeight + 1);
            out.writeInt(player2.gauge);
            out.writeInt(player2.sheetIndex);
            out.writeInt(player2.drawOffset);
            out.writeInt(player2.flipCount);
            out.writeInt(player2.hp);
            out.writeInt(player2.maxHp);
            out.writeInt(pendingAction);
            out.writeInt(this.selectedIndex);
            out.writeBoolean(this.autoFight);
            out.writeBoolean(active);
            out.writeInt(player2.detectRange);
            out.writeInt(player2.attackRange);
            // Each array is written with its length first, so loadRole knows how many bytes
            // follow.
            out.writeInt(bagCounts.length);
            for (int idx = 0; idx < bagCounts.length; ++idx) {
                out.writeByte(bagCounts[idx]);
            }
            out.writeInt(bagStock.length);
            for (int idx = 0; idx < bagStock.length; ++idx) {
                out.writeByte(bagStock[idx]);
            }
            out.writeInt(bagData.length);
            for (int idx = 0; idx < bagData.length; ++idx) {
                out.writeByte(bagData[idx]);
            }
            byte[] data = bout.toByteArray();
            // Updating record 1 in place keeps a single role record, so loadRole always reads ID
            // 1.
            if (record.getNumRecords() > 0) {
                record.setRecord(1, data, 0, data.length);
            } else {
                record.addRecord(data, 0, data.length);
            }
            out.close();
            bout.close();
            record.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("Can't save Role RMS");
        }
    }

    /**
     * Loads the current room. With replayCurrent true, the role comes from loadRole; otherwise, on
     * the first load only, the bag arrays are newly allocated. Each loadStep change followed by
     * refreshScreen lets the loading screen show progress.
     */
    public void enterLevel(boolean replayCurrent) {
        Actor.busy = false;
        Actor.attacking = false;
        // State 9 is not dispatched by run, so no updater runs while the room loads.
        state = 9;
        lastAction = 0;
        frameCount = 0;
        // While loading is true, keyPressed ignores all input.
        loading = true;
        loadStep = 0;
        chaseCounter = 0;

        if (loadIcon == null) {
            loadIcon = loadImage("/loadIcon.png");
        }
        if (barSprite == null) {
            barSprite = loadImage("/loadIcon2.png");
        }
        refreshScreen();
        if (!hasSaved) {
            this.isFlashing = true;
        }
        loadStep = 1;
        refreshScreen();
        busy = false;
        creditLines = null;
        // Dropping credit text and collecting here frees memory before the pak and map are loaded.
        System.gc();
        loadStep = 2;
        refreshScreen();
        // The player actor is created only once and reused across rooms; loadMapData resets it.
        if (player2 == null) {
            player2 = new Actor(0, 0);
            player2.kind = 1;
        }
        this.cameraX = 0;
        this.cameraY = 0;
        loadStep = 3;
        refreshScreen();
        if (!replayCurrent) {
            if (this.firstLoad) {
                bagCounts = new byte[4];
                bagStock = new byte[36];
                bagData = new byte[36];
                effectData = new byte[12];
            }
        } else {
            this.loadRole();
        }
        // Only rooms 0 to 8 pick a pak. Rooms that share a tile set load the same pak: 1 and 2, 3
        // and 4, and 6, 7 and 8.
        this.showMessage("");
        switch (this.currentRoom) {
            case 0:
                this.loadPak("/map/0.pak");
                break;
            case 1:
                this.loadPak("/map/1.pak");
                break;
            case 2:
                this.loadPak("/map/1.pak");
                break;
            case 3:
                this.loadPak("/map/2.pak");
                break;
            case 4:
                this.loadPak("/map/2.pak");
                break;
            case 5:
                this.loadPak("/map/3.pak");
                break;
            case 6:
                this.loadPak("/map/4.pak");
                break;
            case 7:
                this.loadPak("/map/4.pak");
                break;
            case 8:
                this.loadPak("/map/4.pak");
                break;
        }
        loadStep = 4;
        refreshScreen();

        // Must follow loadPak, because loadMapData reads the map bytes through the GameContext
        // that loadPak stores in player. Rooms 2, 4, 7 and 8 use boss map files with their group's
        // tile image.
        switch (currentRoom) {
            case 0:
                loadMapData("/0.map", "/map/0.png");
                break;
            case 1:
                loadMapData("/1.map", "/map/1.png");
                break;
            case 2:
                loadMapData("/boss1.map", "/map/1.png");
                break;
            case 3:
                loadMapData("/2.map", "/map/2.png");
                break;
            case 4:
                loadMapData("/boss2.map", "/map/2.png");
                break;
            case 5:
                loadMapData("/3.map", "/map/3.png");
                break;
            case 6:
                loadMapData("/4.map", "/map/4.png");
                break;
            case 7:
                loadMapData("/boss3.map", "/map/4.png");
                break;
            case 8:
                loadMapData("/boss4.map", "/map/4.png");
                break;
        }
        loadStep = 5;
        refreshScreen();
        bossImages = new Image[1];

        int idx;
        for (idx = 0; idx < bossImages.length; ++idx) {
            bossImages[idx] = loadImage(new StringBuffer().append("/ui/m").append(idx).append("1.png").toString());
        }
        cornerImages2 = new Image[2];
        cornerImages2[0] = loadImage("/ui/hp0.png");
        cornerImages2[1] = loadImage("/ui/hp1.png");
        logoImage = loadImage("/ui/wq.png");
        actorFrames = new Image[2];
        actorFrames[0] = loadImage("/ui/b0.png");
        actorFrames[1] = loadImage("/ui/b1.png");
        cornerImages = new Image[2];
        cornerImages[0] = loadImage("/ui/c0.png");
        cornerImages[1] = loadImage("/ui/c1.png");
        attackFrames = new Image[2];
        attackFrames[0] = loadImage("/ui/d0.png");
        attackFrames[1] = loadImage("/ui/d1.png");
        centerLeftImages = new Image[2];
        centerLeftImages[0] = loadImage("/ui/e0.png");
        centerLeftImages[1] = loadImage("/ui/e1.png");
        centerRightImages = new Image[2];
        centerRightImages[0] = loadImage("/ui/f0.png");
        centerRightImages[1] = loadImage("/ui/f1.png");
        centerImages = new Image[2];
        centerImages[0] = loadImage("/ui/g0.png");
        centerImages[1] = loadImage("/ui/g1.png");
        frameImage = loadImage("/title.png");
        loadStep = 6;
        buttonImages2 = loadPanelImages();
        bridgeImage = loadImage("/ui/number.png");
        mazeImage = loadImage("/ui/number1.png");
        buttonImage = loadImage("/ui/role.png");
        loadStep = 7;
        equipImage = loadImage("/equipImg.png");
        backgroundImage = loadImage("/ui/dao.png");
        armImageSource = loadImage("/arm.png");
        loadStep = 8;
        armImage = armImageSource;
        boxImages = new Image[1];
        boxIndexImages = new Image[1];
        boxImages[0] = loadImage("/ui/box1.png");
        arrowImage = loadImage("/ui/box1.png");
        boxIndexImages[0] = loadImage("/ui/boxIndex1.png");
        loadStep = 9;
        // gridSize comes from loadRole on a replay; otherwise it keeps the value it already had.
        centerOnTile(this.gridSize[0], this.gridSize[1]);
        player2.setDirection(this.animSpeed);
        loadStep = 10;
        refreshScreen();
        int col;
        int row;

        if (this.currentRoom == 0) {
            // In room 0, selectedIndex 0 spawns the fight from tile codes 1 and 2 as kinds 1 and
            // 2. Any other value spawns codes 3 to 5 as kinds 11 to 13. lastAction counts every
            // actor spawned.
            if (this.selectedIndex == 0) {
                pendingAction = 1;
                this.autoFight = false;
                for (col = 0; col < this.mapCols; ++col) {
                    for (row = 0; row < this.mapRows; ++row) {
                        if (this.mapTiles[col][row] == 1 || this.mapTiles[col][row] == 2) {
                            // The unsigned shift clears the sign bit, so the direction is always 1
                            // to 4; for example, nextInt -7 shifts to 2147483644, and % 4 + 1
                            // gives 1.
                            spawnActor(this.mapTiles[col][row], (random.nextInt() >>> 1) % 4 + 1, col, row);
                            ++lastAction;
                        }
                    }
                }
            } else {
                for (col = 0; col < this.mapCols; ++col) {
                    for (row = 0; row < this.mapRows; ++row) {
                        if (this.mapTiles[col][row] == 3 || this.mapTiles[col][row] == 4 || this.mapTiles[col][row] == 5) {
                            spawnActor(this.mapTiles[col][row] + 8, 1, col, row);
                            ++lastAction;
                        }
                    }
                }
            }
        }

        if (this.currentRoom == 1) {
            // Room 1 spawns its fight only while selectedIndex is below 2, mapping block codes 25
            // and 26 to kinds 1 and 2 (25 - 24 = 1). Otherwise each block code 42 becomes a kind
            // 13 actor.
            if (this.selectedIndex < 2) {
                pendingAction = 1;
                this.autoFight = false;
                for (col = 0; col < this.mapCols; ++col) {
                    for (row = 0; row < this.mapRows; ++row) {
                        if (this.blockMap[col][row] == 25 || this.blockMap[col][row] == 26) {
                            spawnActor(this.blockMap[col][row] - 24, (random.nextInt() >>> 1) % 4 + 1, col, row);
                            ++lastAction;
                        }
                    }
                }
            } else {
                for (col = 0; col < this.mapCols; ++col) {
                    for (row = 0; row < this.mapRows; ++row) {
                        if (this.blockMap[col][row] == 42) {
                            spawnActor(13, 1, col, row);
                            ++lastAction;
                        }
                    }
                }
            }
        }

        loadStep = 11;

        // Rooms 2, 4, 7 and 8 each spawn one actor at tile (10, 10), of kind 7, 8, 9 or 10. Each
        // does so only while selectedIndex is below 3, 5, 6 or 7 respectively.
        if (this.currentRoom == 2 && this.selectedIndex < 3) {
            pendingAction = 1;
            this.autoFight = false;
            spawnActor(7, (random.nextInt() >>> 1) % 4 + 1, 10, 10);
            ++lastAction;
        }

        if (this.currentRoom == 3) {
            // While selectedIndex is below 4, block codes 30 and 37 spawn kinds 3 and 4; otherwise
            // block code 35 spawns kind 13.
            if (this.selectedIndex < 4) {
                pendingAction = 1;
                this.autoFight = false;

                for (col = 0; col < this.mapCols; ++col) {
                    for (row = 0; row < this.mapRows; ++row) {
                        if (this.blockMap[col][row] == 30) {
                            spawnActor(3, (random.nextInt() >>> 1) % 4 + 1, col, row);
                            ++lastAction;
                        }

                        if (this.blockMap[col][row] == 37) {
                            spawnActor(4, (random.nextInt() >>> 1) % 4 + 1, col, row);
                            ++lastAction;
                        }
                    }
                }
            } else {
                for (col = 0; col < this.mapCols; ++col) {
                    for (row = 0; row < this.mapRows; ++row) {
                        if (this.blockMap[col][row] == 35) {
                            spawnActor(13, 1, col, row);
                            ++lastAction;
                        }
                    }
                }
            }
        }

        loadStep = 12;

        if (this.currentRoom == 4 && this.selectedIndex < 5) {
            pendingAction = 1;
            this.autoFight = false;

            spawnActor(8, (random.nextInt() >>> 1) % 4 + 1, 10, 10);
            ++lastAction;
        }

        // Rooms 5 and 6 spawn kinds 5 and 6 on every entry without touching pendingAction. Room 5
        // reads block codes 35 and 42, and room 6 reads tile codes 1 and 2.
        if (this.currentRoom == 5) {
            for (col = 0; col < this.mapCols; ++col) {
                for (row = 0; row < this.mapRows; ++row) {
                    if (this.blockMap[col][row] == 35) {
                        spawnActor(5, (random.nextInt() >>> 1) % 4 + 1, col, row);
                        ++lastAction;
                    }

                    if (this.blockMap[col][row] == 42) {
                        spawnActor(6, (random.nextInt() >>> 1) % 4 + 1, col, row);
                        ++lastAction;
                    }
                }
            }
        }

        if (this.currentRoom == 6) {
            for (col = 0; col < this.mapCols; ++col) {
                for (row = 0; row < this.mapRows; ++row) {
                    if (this.mapTiles[col][row] == 1) {
                        spawnActor(5, (random.nextInt() >>> 1) % 4 + 1, col, row);
                        ++lastAction;
                    }

                    if (this.mapTiles[col][row] == 2) {
                        spawnActor(6, (random.nextInt() >>> 1) % 4 + 1, col, row);
                        ++lastAction;
                    }
                }
            }
        }

        if (this.currentRoom == 7 && this.selectedIndex < 6) {
            pendingAction = 1;
            this.autoFight = false;
            spawnActor(9, (random.nextInt() >>> 1) % 4 + 1, 10, 10);
            ++lastAction;
        }

        if (this.currentRoom == 8 && this.selectedIndex < 7) {
            pendingAction = 1;
            this.autoFight = false;
            spawnActor(10, (random.nextInt() >>> 1) % 4 + 1, 10, 10);
            ++lastAction;
        }

        loadStep = 13;
        refreshScreen();
        // When both conditions hold, a kind 17 actor is placed two columns left of the saved tile
        // position.
        if (this.forceRefresh && this.fightPower >= 1) {
            spawnActor(17, 1, this.gridSize[0] - 2, this.gridSize[1]);
        }

        loadStep = 14;
        refreshScreen();
        // Needs mapCols from loadMapData. Each per-room [col, row] pair becomes col + row *
        // mapCols; for example, with mapCols 40, the pair (3, 5) becomes 203.
        this.indexTable = new int[4][];
        this.indexTable[0] = new int[this.upperTiles[this.currentRoom].length];

        for (idx = 0; idx < this.indexTable[0].length; ++idx) {
            this.indexTable[0][idx] = this.upperTiles[this.currentRoom][idx][0] + this.upperTiles[this.currentRoom][idx][1] * this.mapCols;
        }

        loadStep = 15;
        refreshScreen();
        this.indexTable[1] = new int[this.lowerTiles[this.currentRoom].length];

        for (idx = 0; idx < this.indexTable[1].length; ++idx) {
            this.indexTable[1][idx] = this.lowerTiles[this.currentRoom][idx][0] + this.lowerTiles[this.currentRoom][idx][1] * this.mapCols;
        }

        this.indexTable[2] = new int[this.leftTiles[this.currentRoom].length];

        for (idx = 0; idx < this.indexTable[2].length; ++idx) {
            this.indexTable[2][idx] = this.leftTiles[this.currentRoom][idx][0] + this.leftTiles[this.currentRoom][idx][1] * this.mapCols;
        }

        this.indexTable[3] = new int[this.rightTiles[this.currentRoom].length];

        for (idx = 0; idx < this.indexTable[3].length; ++idx) {
            this.indexTable[3][idx] = this.rightTiles[this.currentRoom][idx][0] + this.rightTiles[this.currentRoom][idx][1] * this.mapCols;
        }

        this.hideMessage();
        loadStep = 16;
        // After this point the pak loader is released and player is null, so nothing later in this
        // load can read pak data.
        loadIcon = null;
        barSprite = null;
        player.release();
        player = null;
        System.gc();
        // These arrays are allocated only on the first load; clearing firstLoad makes later rooms
        // keep their contents.
        if (this.firstLoad) {
            bagFlags = new byte[3];
            enemyData = new byte[9];
            equipItems = new byte[6];
            this.firstLoad = false;
        }
        // Steps 17 to 19 pass with no refresh, so the next screen update shows step 20 directly.
        loadStep = 17;
        loadStep = 18;
        loadStep = 19;
        loadStep = 20;
        refreshScreen();
        // Clearing loading lets keyPressed take input again.
        loading = false;
    }

    /**
     * Nulls the first actorCount actor slots but leaves actorCount unchanged. It then replaces
     * both cache arrays, collecting in between so the old images can be freed before new arrays
     * are allocated.
     */
    public static void clearImageCache() {
        int idx;
        for (idx = 0; idx < actorCount; ++idx) {
            actors[idx] = null;
        }

        cachedKeys = null;
        cachedImages = null;
        System.gc();
        cachedKeys = new String[maxImageCache];
        cachedImages = new Image[maxImageCache];
        cachedImageTotal = 0;
    }

    /**
     * Looks up path with a linear compareTo search over the filled slots only, so no null key is
     * compared. On a miss it stores the path and its image in the next slot; for example, the
     * first "/a.png" goes to slot 0, and a second call for it returns slot 0. The context argument
     * is not used.
     */
    public static Image loadCachedImage(GameContext context, String path) {
        boolean found = false;

        int idx;
        for (idx = 0; idx < cachedImageTotal; ++idx) {
            if (path.compareTo(cachedKeys[idx]) == 0) {
                found = true;
                break;
            }
        }

        if (!found) {
            cachedKeys[cachedImageTotal] = path;
            cachedImages[cachedImageTotal] = iApp.game.loadImage(path);
            ++cachedImageTotal;
            return cachedImages[cachedImageTotal - 1];
        } else {
            return cachedImages[idx];
        }
    }

    /**
     * Same pattern as clearImageCache: drop both arrays, collect, and reallocate at maxPakCache
     * capacity.
     */
    public static void clearPakCache() {
        pakKeys = null;
        pakImages = null;
        System.gc();
        pakKeys = new String[maxPakCache];
        pakImages = new Image[maxPakCache][];
        pakCount = 0;
    }

    /**
     * Frees the map images and image cache before creating the new GameContext, so the old images
     * can be collected before the new pak is opened.
     */
    public void loadPak(String pakPath) {
        this.clearMapImages();
        clearImageCache();
        System.gc();
        player = new GameContext(pakPath);
    }

    /**
     * Map bytes start with four header bytes (cols, rows, cell width, cell height), each read as a
     * signed byte and so at most 127. Then come rows × cols cell pairs in row-major order. For
     * example, 20 × 15 cells take 4 + 600 = 604 bytes.
     */
    public boolean loadMapData(String mapPath, String imagePath) {
        this.cameraX = 0;
        this.cameraY = 0;
        this.inGame = true;
        clearImageCache();
        System.gc();
        this.level = 0;
        // player2 is appended after the existing actorCount entries and reset before the map is
        // read.
        actors[actorCount++] = player2;
        player2.reset();
        this.dataPos = 0;
        // backBuffer must be loaded here, because mapTileTotal below is computed from its size.
        this.loadMapImage(imagePath);
        byte[] mapData = player.loadData(mapPath);
        this.mapCols = mapData[this.dataPos++];
        this.mapRows = mapData[this.dataPos++];
        this.cellWidth = mapData[this.dataPos++];
        this.cellHeight = mapData[this.dataPos++];
        this.mapTiles = new byte[this.mapCols][this.mapRows];
        this.blockMap = new byte[this.mapCols][this.mapRows];

        for (int row = 0; row < this.mapRows; ++row) {
            for (int col = 0; col < this.mapCols; ++col) {
                this.mapTiles[col][row] = mapData[this.dataPos++];
                this.blockMap[col][row] = mapData[this.dataPos++];
            }
        }

        mapData = null;
        this.currentName = imagePath;

        // Adds one spare column unless the screen is narrower than one cell; for example, 176 / 24
        // = 7 becomes 8, but 20 / 24 stays 0.
        if (screenWidth / this.cellWidth == 0) {
            this.gold2 = screenWidth / this.cellWidth;
        } else {
            this.gold2 = screenWidth / this.cellWidth + 1;
        }

        if (screenHeight / this.cellHeight == 0) {
            this.hitCount = screenHeight / this.cellHeight;
        } else {
            this.hitCount = screenHeight / this.cellHeight + 1;
        }

        // The buffers use a fixed 24-pixel cell and are created only once, so later maps reuse the
        // first map's size; for example, 8 columns and 9 rows give a 216 × 240 image.
        if (this.mapBuffer == null) {
            this.mapBuffer = Image.createImage((this.gold2 + 1) * 24, (this.hitCount + 1) * 24);
        }

        // The scratch image is one cell row tall and as wide as mapBuffer.
        if (this.scratchImage == null) {
            this.scratchImage = Image.createImage((this.gold2 + 1) * 24, this.cellHeight);
        }

        this.bufferGraphics = this.mapBuffer.getGraphics();
        this.screenGraphics = this.scratchImage.getGraphics();
        // Counts whole cells in the tile sheet; for example, a 240 × 96 image with 24-pixel cells
        // holds 10 × 4 = 40.
        this.mapTileTotal = this.backBuffer.getWidth() / this.cellWidth * (this.backBuffer.getHeight() / this.cellHeight);
        return true;
    }

    /**
     * Nulls the first entityCount effect slots without changing entityCount, then drops backBuffer
     * and collects.
     */
    public void clearMapImages() {
        for (int idx = 0; idx < entityCount; ++idx) {
            effects[idx] = null;
        }

        backBuffer = null;
        System.gc();
    }

    public void loadMapImage(String imagePath) {
        this.clearMapImages();
        backBuffer = loadImage(imagePath);
        System.gc();
    }

    /**
     * Maps key codes to the negative codes the game uses. Digit keys follow their character codes:
     * '2' (50) maps to -1, '8' (56) to -2, '4' (52) to -3, '6' (54) to -4, and '5' (53) to -5. -6
     * also gives -5, and -7 passes through. Any unlisted code gives -1, the same as '2'.
     */
    public static int toGameKey(int keyCode) {
        int gameKey;
        switch (keyCode) {
            case -7:
                gameKey = -7;
                break;
            case -6:
            case -5:
            case 53:
                gameKey = -5;
                break;
            case -4:
            case 54:
                gameKey = -4;
                break;
            case -3:
            case 52:
                gameKey = -3;
                break;
            case -2:
            case 56:
                gameKey = -2;
                break;
            case -1:
            case 50:
                gameKey = -1;
                break;
            default:
                gameKey = -1;
        }

        return gameKey;
    }

    /**
     * Ignored while loading. Otherwise it sets both confirmed and gameOver and stores
     * translateKey's result, not toGameKey's.
     */
    public void keyPressed(int keyCode) {
        if (!loading) {
            this.confirmed = true;
            gameOver = true;
            this.lastKey2 = translateKey(keyCode);
        }
    }
}
