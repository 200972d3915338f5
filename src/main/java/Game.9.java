/*
 * Implements a tile-map game screen on a MIDP Canvas, with most of its state held in static fields
 * that all instances share. Walking runs through walkPlayer, which checks exit tiles against
 * indexTable and then asks canMove to probe the map and nearby actors before movePlayer chooses
 * between scrolling the camera and moving the player on screen. A room change goes through
 * clearLevel, which drops the actors, effects, images and maps, and then enterLevel, so the map
 * arrays are only usable between those two calls. The remaining methods draw the nine-slice menu
 * border and the framed panel, and set the message flags read by the game loop.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Game extends Canvas implements Runnable
{
    private String[] helpTexts;
    public static int frameDelay = 70;
    public static byte subState = 0;
    public static boolean running = true;
    public MainMidlet midlet;
    public static String moreGamesUrl = "http://games.example/forward.jsp?from=kjavagame&bid=4";
    public static final String[] statNames = { "\u91d1\u94b1", "\u7b49\u7ea7", "\u7ecf\u9a8c", "\u751f\u547d", "\u653b\u51fb", "\u9632\u5fa1" };
    private boolean autoFight = false;
    public static int pendingAction = 0;
    public Runtime runtime;
    public static String noRecordText = "\u6ca1\u6709\u8bb0\u5f55";
    public static String[] menuOptions = { "\u8fd4\u56de\u6e38\u620f", "\u58f0\u97f3\uff1a", "\u4fdd\u5b58\u6e38\u620f", "\u9000\u51fa\u6e38\u620f" };
    public static final String[] onOffLabels = { "\u5173", "\u5f00" };
    public static final String[] resourceNames = { "\u8840", "\u5185\u529b" };
    /**
     * Read by the game loop; hideMessage sets it to 6.
     */
    public static byte state;
    public static boolean loading;
    public static final int fontHeight = ((Game)null).font.getHeight();
    public static int screenWidth;
    public static int screenHeight;
    public static Image backgroundImage;
    public static Image[] actorFrames = null;
    public static Image[] cornerImages = null;
    public static Image[] attackFrames = null;
    public static Image[] centerLeftImages = null;
    public static Image[] centerRightImages = null;
    public static Image[] centerImages = null;
    public static Image[] cornerImages2;
    public static Image[] bossImages;
    public static Image arrowImage;
    public static Image frameImage;
    public static Image buttonImage;
    public static Image bridgeImage;
    public static Image mazeImage;
    public static Image[] boxImages;
    public static Image[] boxIndexImages;
    public static Image armImage;
    public static Image armImageSource;
    public static Image equipImage;
    public static Image[] buttonImages2;
    /**
     * Starts at 1 and is used by drawMenu as an index into onOffLabels, so it must stay 0 or 1.
     */
    public static byte currentDirection;
    /**
     * Indexed [column][row], as isWalkable reads it; a cell counts as walkable only when its value
     * here is positive and its blockMap entry is not negative.
     */
    public byte[][] mapTiles;
    public byte[][] blockMap;
    public Image backBuffer;
    public static Actor player2;
    public static int actorCount;
    public static int entityCount;
    /**
     * Fixed capacity of 200 slots, filled from index 0 up to actorCount by spawnActor.
     */
    public static Actor[] actors;
    public static Effect[] effects;
    /**
     * Camera offsets stay at or below 0 while they are changed in whole steps; isOnScreen takes
     * their absolute values as the world coordinates of the view's top-left corner.
     */
    public int cameraX;
    public int cameraY;
    public int mapCols;
    public int mapRows;
    public int cellWidth;
    public int cellHeight;
    /**
     * Holds the slot of the actor that canMove last ran into, or -1 when no actor was hit.
     */
    public int selectedIndex2;
    public int checkIndex;
    /**
     * canMove sets this to true when a tile probe fails, so callers can tell a wall hit from an
     * actor hit, which leaves it false.
     */
    public boolean aggressive;
    public boolean isJumping;
    /**
     * Tile index from the previous walk step, so an exit tile fires only once on the step that
     * enters it and not again while the player stays on it.
     */
    public int lastTile;
    public String currentName;
    /**
     * Running counter that spawnActor increments and passes to every new Actor, so each spawn
     * receives a larger value.
     */
    public int level;
    public static boolean inputEnabled;
    public String message;
    public static int tick;
    public boolean isCharging = false;
    public boolean isBlocking = false;
    public int kills = 0;
    public static int bgOffset;
    public static int cloudOffset;
    public int currentRoom;
    /**
     * Each row is indexed by currentRoom and each column by the exit group number found in
     * indexTable; the value in the cell becomes the next currentRoom.
     */
    public int[][] roomTransitions = { { 1, -1, -1, -1 }, { 2, 2, 0, 0 }, { 1, 1, 3, 3 }, { 2, 4, 4, -1 }, { 3, 3, 5, -1 }, { 4, 4, 6, -1 },
            { 5, 5, 7, 7 }, { 8, 6, -1, -1 }, { -1, -1, -1, -1 } };
    /**
     * Each row lists tile indices (row*mapCols+col) that make up one exit group; the row number is
     * the group walkPlayer uses to pick a column in roomTransitions.
     */
    public int[][] indexTable;
    /**
     * walkPlayer reads this at currentRoom*2 + group; for example, room 1 with group 1 reads index
     * 3, which holds 3.
     */
    public final byte[] frameCounts = { 2, 2, 2, 3, 3, 4, 1, 2, 2, 2, 3, 3, 2, 2, 2, 3, 3, 4, 1, 2, 2, 2, 3, 3 };
    public int[] gridSize;
    public byte animSpeed;
    public Image mapBuffer;
    public Image scratchImage;
    public static int layout;
    
    static {
        // Start value 1 makes drawMenu show onOffLabels[1] next to the sound option.
        Game.currentDirection = 1;
        // Capacities are fixed here: spawnActor throws ArrayIndexOutOfBoundsException when it adds
        // a 201st actor before clearLevel resets the count.
        Game.actors = new Actor[200];
        Game.effects = new Effect[90];
        Game.inputEnabled = true;
    }
    
    /**
     * Draws the border 5 pixels outside the area, then clips text to the bgOffset by cloudOffset
     * rectangle at (n, n2); those two statics serve as the menu's width and height here.
     */
    public void drawMenu(final Graphics g, final int n, final int n2) {
        drawBorderImage(g, Game.arrowImage, n - 5, n2 - 5, Game.bgOffset + 10, Game.cloudOffset + 10);
        g.setClip(n, n2, Game.bgOffset, Game.cloudOffset);
        String s = "";
        for (int i = 0; i < Game.menuOptions.length; ++i) {
            g.setColor(16777215);
            String s2 = "";
            String s3 = Game.menuOptions[i];
            // Option 1 gets the current on/off label appended, except when layout is 3.
            if (Game.layout != 3 && i == 1) {
                s3 = new StringBuffer().append(Game.menuOptions[i]).append(Game.onOffLabels[Game.currentDirection]).toString();
            }
            // The row whose index equals kills is the highlighted one and is drawn with
            // drawOutlinedText; rows are fontHeight apart, starting 5 pixels below n2 with anchor
            // 20 (TOP|LEFT).
            if (i == this.kills) {
                drawOutlinedText(g, s3, n + 4, n2 + 5 + i * Game.fontHeight, 13434624, 4866324, 20);
            }
            else {
                g.drawString(s3, n + 4, n2 + 5 + i * Game.fontHeight, 20);
            }
        }
    }
    
    /**
     * Makes up to n single steps in direction d and stops early only when an exit tile triggers a
     * room change. selectedIndex2 is cleared first so that only a collision found in this call is
     * reported.
     */
    public void walkPlayer(final int d, final int n) {
        Game.player2.turn(d);
        this.selectedIndex2 = -1;
        for (int i = 0; i < n; ++i) {
            // tile index under the centre of the player's collision box
            final int n2 = (Game.player2.posY + Game.player2.boxY + Game.player2.boxH / 2) / this.cellHeight * this.mapCols + (Game.player2.posX + Game.player2.boxX + Game.player2.boxW / 2) / this.cellWidth;
            int n3 = 0;
            int n4 = -1;
            for (int j = 0; j < this.indexTable.length; ++j) {
                for (int k = 0; k < this.indexTable[j].length; ++k) {
                    if (n2 == this.indexTable[j][k]) {
                        n3 = 1;
                        n4 = j;
                        // The break leaves only the inner loop, so when an index appears in more
                        // than one row, the last matching row sets n4.
                        break;
                    }
                }
            }
            if (n3 != 0 && this.lastTile != n2) {
                // With autoFight set, the exit changes room at once; otherwise pendingAction 3 is
                // left for the game loop.
                if (this.autoFight) {
                    (this.gridSize = new int[2])[0] = this.tileCoords[this.currentRoom * 4 + n4][0];
                    this.gridSize[1] = this.tileCoords[this.currentRoom * 4 + n4][1];
                    this.animSpeed = this.frameCounts[this.currentRoom * 2 + n4];
                    // gridSize and animSpeed are read with the old currentRoom, so they must be
                    // taken before this line replaces it.
                    this.currentRoom = this.roomTransitions[this.currentRoom][n4];
                    this.clearLevel(false);
                    this.enterLevel(false);
                    // The level was just rebuilt, so the rest of the loop, which would use the old
                    // position and maps, is skipped.
                    return;
                }
                Game.pendingAction = 3;
            }
            this.lastTile = n2;
            // The player moves only when nothing blocks the way and neither isBlocking nor
            // isCharging is set; a blocked step still counts toward n.
            if (this.canMove(Game.player2) && !this.isBlocking && !this.isCharging) {
                this.movePlayer(d);
            }
        }
    }
    
    /**
     * Tests the actor's position one moveStep ahead without changing it. It fails on the map
     * bounds, then on nine points of the moved collision box (the four corners, the four edge
     * midpoints and the centre) checked with isWalkable, and then on nearby actors. The side flags
     * aggressive, isJumping, checkIndex and selectedIndex2 tell the caller why the move failed.
     */
    public boolean canMove(final Actor actor) {
        this.checkIndex = -1;
        this.aggressive = false;
        this.isJumping = false;
        int n = 0;
        int n2 = actor.posX + actor.boxX;
        int n3 = actor.posY + actor.boxY;
        int posX = actor.posX;
        int posY = actor.posY;
        switch (actor.direction) {
            case 1: {
                n3 -= actor.moveStep;
                posY -= actor.moveStep;
                break;
            }
            case 2: {
                n3 += actor.moveStep;
                posY += actor.moveStep;
                break;
            }
            case 3: {
                n2 -= actor.moveStep;
                posX -= actor.moveStep;
                break;
            }
            case 4: {
                n2 += actor.moveStep;
                posX += actor.moveStep;
                break;
            }
        }
        // The bounds test uses the full frame size, not the collision box, and the far edge is
        // exclusive; for example, with 20 columns of 16 pixels a 24-wide frame can reach posX 295
        // but not 296.
        if (posX < 0 || posY < 0 || posX + actor.frameW >= this.mapCols * this.cellWidth || posY + actor.frameH >= this.mapRows * this.cellHeight) {
            if (actor.slot == 0) {
                this.selectedIndex2 = -1;
            }
            return false;
        }
        this.checkIndex = ((n == 1) ? 1 : 0);
        if (!this.isWalkable((n2 + actor.boxW / 2) / this.cellWidth, n3 / this.cellHeight)) {
            this.aggressive = true;
            return false;
        }
        this.checkIndex = ((n == 1) ? 1 : 0);
        if (!this.isWalkable((n2 + actor.boxW / 2) / this.cellWidth, (n3 + actor.boxH) / this.cellHeight)) {
            this.aggressive = true;
            return false;
        }
        this.checkIndex = ((n == 1) ? 1 : 0);
        if (!this.isWalkable(n2 / this.cellWidth, (n3 + actor.boxH / 2) / this.cellHeight)) {
            this.aggressive = true;
            return false;
        }
        this.checkIndex = ((n == 1) ? 1 : 0);
        if (!this.isWalkable((n2 + actor.boxW) / this.cellWidth, (n3 + actor.boxH / 2) / this.cellHeight)) {
            this.aggressive = true;
            return false;
        }
        this.checkIndex = ((n == 1) ? 1 : 0);
        if (!this.isWalkable(n2 / this.cellWidth, n3 / this.cellHeight)) {
            this.aggressive = true;
            return false;
        }
        this.checkIndex = ((n == 1) ? 1 : 0);
        if (!this.isWalkable((n2 + actor.boxW) / this.cellWidth, n3 / this.cellHeight)) {
            this.aggressive = true;
            return false;
        }
        this.checkIndex = ((n == 1) ? 1 : 0);
        if (!this.isWalkable((n2 + actor.boxW) / this.cellWidth, (n3 + actor.boxH) / this.cellHeight)) {
            this.aggressive = true;
            return false;
        }
        this.checkIndex = ((n == 1) ? 1 : 0);
        if (!this.isWalkable(n2 / this.cellWidth, (n3 + actor.boxH) / this.cellHeight)) {
            this.aggressive = true;
            return false;
        }
        this.checkIndex = ((n == 1) ? 1 : 0);
        if (!this.isWalkable((n2 + actor.boxW / 2) / this.cellWidth, (n3 + actor.boxH / 2) / this.cellHeight)) {
            this.aggressive = true;
            return false;
        }
        // Only visible actors within 4 cells on both axes are probed, which keeps the test to
        // those close enough to touch.
        int n4 = 1;
        for (int i = 0; i < Game.actorCount; ++i) {
            if (this.isOnScreen(Game.actors[i])) {
                final int n5 = Math.abs(Game.actors[i].posX - actor.posX) / this.cellWidth;
                final int n6 = Math.abs(Game.actors[i].posY - actor.posY) / this.cellHeight;
                if (Game.actors[i].slot != actor.slot && n5 < 4 && n6 < 4) {
                    // probe points on and inside the moved collision box against the nearby actor
                    if (Game.actors[i].contains(n2 + actor.boxW / 4, n3)) {
                        n4 = 0;
                    }
                    else if (Game.actors[i].contains(n2 + 3 * actor.boxW / 4, n3)) {
                        n4 = 0;
                    }
                    else if (Game.actors[i].contains(n2 + actor.boxW / 4, n3 + actor.boxH)) {
                        n4 = 0;
                    }
                    else if (Game.actors[i].contains(n2 + 3 * actor.boxW / 4, n3 + actor.boxH)) {
                        n4 = 0;
                    }
                    else if (Game.actors[i].contains(n2, n3)) {
                        n4 = 0;
                    }
                    else if (Game.actors[i].contains(n2 + actor.boxW, n3)) {
                        n4 = 0;
                    }
                    else if (Game.actors[i].contains(n2, n3 + actor.boxH)) {
                        n4 = 0;
                    }
                    else if (Game.actors[i].contains(n2 + actor.boxW, n3 + actor.boxH)) {
                        n4 = 0;
                    }
                    else if (Game.actors[i].contains(n2 + actor.boxW / 2, n3 + actor.boxH / 2)) {
                        n4 = 0;
                    }
                    else if (Game.actors[i].contains(n2, n3 + actor.boxH / 2)) {
                        n4 = 0;
                    }
                    else if (Game.actors[i].contains(n2 + actor.boxW, n3 + actor.boxH / 2)) {
                        n4 = 0;
                    }
                    else if (Game.actors[i].contains(n2 + actor.boxW / 2, n3)) {
                        n4 = 0;
                    }
                    else if (Game.actors[i].contains(n2 + actor.boxW / 2, n3 + actor.boxH)) {
                        n4 = 0;
                    }
                    else if (Game.actors[i].contains(n2 + actor.boxW, n3 + actor.boxH / 4)) {
                        n4 = 0;
                    }
                    else if (Game.actors[i].contains(n2, n3 + actor.boxH / 4)) {
                        n4 = 0;
                    }
                    else if (Game.actors[i].contains(n2 + actor.boxW, n3 + 3 * actor.boxH / 4)) {
                        n4 = 0;
                    }
                    else if (Game.actors[i].contains(n2, n3 + 3 * actor.boxH / 4)) {
                        n4 = 0;
                    }
                    if (n4 == 0) {
                        // A kind 1 mover records the living actor it hit; any other kind that hits
                        // actor index 0 while alive sets isJumping and records its own slot.
                        if (actor.kind == 1 && Game.actors[i].hp > 0) {
                            this.selectedIndex2 = Game.actors[i].slot;
                        }
                        else if (actor.kind != 1 && i == 0 && actor.hp > 0) {
                            this.isJumping = true;
                            this.selectedIndex2 = actor.slot;
                        }
                        return false;
                    }
                }
            }
        }
        return true;
    }
    
    /**
     * Passes directions 1 to 4 straight to setDirection and ignores any other value.
     */
    public void setActorDirection(final Actor actor, final byte b) {
        switch (b) {
            case 1: {
                actor.setDirection(1);
                break;
            }
            case 2: {
                actor.setDirection(2);
                break;
            }
            case 3: {
                actor.setDirection(3);
                break;
            }
            case 4: {
                actor.setDirection(4);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Advances the actor's tick on every call, but moves it one moveStep only while it is active;
     * there is no map or collision test here, since canMove does that.
     */
    public void advanceActor(final Actor actor) {
        if (actor == null) {
            return;
        }
        ++actor.tick;
        if (actor.active) {
            switch (actor.direction) {
                case 1: {
                    final Actor actor2 = actor;
                    actor2.posY -= actor.moveStep;
                    break;
                }
                case 2: {
                    final Actor actor3 = actor;
                    actor3.posY += actor.moveStep;
                    break;
                }
                case 3: {
                    final Actor actor4 = actor;
                    actor4.posX -= actor.moveStep;
                    break;
                }
                case 4: {
                    final Actor actor5 = actor;
                    actor5.posX += actor.moveStep;
                    break;
                }
            }
        }
    }
    
    /**
     * Returns false for coordinates outside the map, so the edge probes in canMove count off-map
     * cells as walls instead of raising an index error.
     */
    public boolean isWalkable(final int n, final int n2) {
        return n >= 0 && n < this.mapCols && n2 >= 0 && n2 < this.mapRows && this.mapTiles[n][n2] > 0 && this.blockMap[n][n2] >= 0;
    }
    
    public boolean isOnScreen(final Actor actor) {
        // Tests whether the frame rectangle overlaps the view, with strict edges; null or dead
        // actors always count as off screen.
        return actor != null && !actor.dead && actor.posX + actor.frameW > Math.abs(this.cameraX) && actor.posY + actor.frameH > Math.abs(this.cameraY) && actor.posX < Math.abs(this.cameraX) + Game.screenWidth && actor.posY < Math.abs(this.cameraY) + Game.screenHeight;
    }
    
    /**
     * Compares the centre of the player's travelX/travelY frame with the screen centre along the
     * axis of direction n; directions other than 1 to 4 return true.
     */
    public boolean isPlayerPastCenter(final int n) {
        final int n2 = Game.player2.travelX + Game.player2.frameW / 2;
        final int n3 = Game.player2.travelY + Game.player2.frameH / 2;
        final int n4 = Game.screenWidth / 2;
        final int n5 = Game.screenHeight / 2;
        if (n == 3) {
            return n2 >= n4;
        }
        if (n == 4) {
            return n2 <= n4;
        }
        if (n == 1) {
            return n3 >= n5;
        }
        if (n == 2) {
            return n3 <= n5;
        }
        return true;
    }
    
    /**
     * Linear search by slot that returns the first match; it returns null for negative ids or when
     * nothing matches.
     */
    public Actor findActorById(final int n) {
        if (n < 0) {
            return null;
        }
        for (int i = 0; i < Game.actorCount; ++i) {
            if (Game.actors[i].slot == n) {
                return Game.actors[i];
            }
        }
        return null;
    }
    
    /**
     * Moves the camera by n2 in direction n and reports whether it moved. For direction 1 the test
     * reduces to cameraY > screenHeight - mapHeight; for example, with a 220-pixel screen and 20
     * rows of 16 pixels, cameraY can fall only while it is above -100. Directions 2 and 4 move the
     * camera only while its offset is below 0, and unknown directions return true without moving
     * it.
     */
    public boolean scrollCamera(final int n, final int n2) {
        switch (n) {
            case 1: {
                if (this.cameraY - n2 > Game.screenHeight - this.mapRows * this.cellHeight - n2) {
                    this.cameraY -= n2;
                    return true;
                }
                return false;
            }
            case 2: {
                if (this.cameraY < 0) {
                    this.cameraY = this.cameraY + n2;
                    return true;
                }
                return false;
            }
            case 3: {
                if (this.cameraX - n2 > Game.screenWidth - this.mapCols * this.cellWidth - n2) {
                    this.cameraX -= n2;
                    return true;
                }
                return false;
            }
            case 4: {
                if (this.cameraX < 0) {
                    this.cameraX = this.cameraX + n2;
                    return true;
                }
                return false;
            }
            default: {
                return true;
            }
        }
    }
    
    /**
     * Scrolls the world when the player has passed the screen centre and the camera can still
     * move; otherwise the player walks inside the screen rectangle.
     */
    public void movePlayer(final int n) {
        if (this.isPlayerPastCenter(n)) {
            if (this.scrollCamera(n, Game.player2.moveStep)) {
                Game.player2.moveByDir(n);
            }
            else {
                Game.player2.moveWithin(n, 0, 0, Game.screenWidth, Game.screenHeight);
            }
        }
        else {
            Game.player2.moveWithin(n, 0, 0, Game.screenWidth, Game.screenHeight);
        }
    }
    
    /**
     * Places the player by replaying steps from the top-left corner, so the camera ends up
     * scrolled just as if the player had walked there. It needs a positive moveStep, or the loops
     * never end. Example: tile column 2, 16-pixel cells, a 12-wide frame and step 4 give a target
     * of 34, reached after 9 calls (36 pixels).
     */
    public void centerOnTile(final int n, final int n2) {
        this.cameraX = (this.cameraY = 0);
        Game.player2.reset();
        for (int i = 0; i < n * this.cellWidth + (this.cellWidth - Game.player2.frameW) / 2; i += Game.player2.moveStep) {
            this.movePlayer(3);
        }
        for (int j = 0; j < n2 * this.cellHeight - Game.player2.frameH + this.cellHeight / 2; j += Game.player2.moveStep) {
            this.movePlayer(1);
        }
    }
    
    /**
     * With b true the player is dropped as well; with false it is kept across a room change. The
     * map arrays are null afterwards, so isWalkable and canMove cannot be used until the next
     * level is loaded.
     */
    public void clearLevel(final boolean b) {
        if (b) {
            Game.player2 = null;
        }
        // Only the slots below the counts are cleared, which covers every entry that spawnActor
        // filled.
        for (int i = 0; i < Game.actorCount; ++i) {
            Game.actors[i] = null;
        }
        for (int j = 0; j < Game.entityCount; ++j) {
            Game.effects[j] = null;
        }
        Game.actorCount = 0;
        Game.entityCount = 0;
        Game.bridgeImage = null;
        Game.mazeImage = null;
        Game.buttonImages2 = null;
        Game.equipImage = null;
        this.currentName = null;
        this.backBuffer = null;
        Game.cornerImages2 = null;
        Game.actorFrames = null;
        Game.cornerImages = null;
        Game.attackFrames = null;
        Game.centerLeftImages = null;
        Game.centerRightImages = null;
        Game.centerImages = null;
        Game.frameImage = null;
        this.mapBuffer = null;
        this.scratchImage = null;
        Game.buttonImage = null;
        Game.bossImages = null;
        Game.backgroundImage = null;
        clearImageCache();
        clearPakCache();
        this.blockMap = (byte[][])null;
        this.mapTiles = (byte[][])null;
        Game.armImage = null;
        Game.armImageSource = null;
        Game.boxImages = null;
        Game.boxIndexImages = null;
        Game.arrowImage = null;
        // Requests a collection so the released images can be reclaimed before the next level
        // loads.
        System.gc();
    }
    
    /**
     * Creates actor type n facing n2 on tile (n3, n4). It is centred across the cell, with the
     * frame bottom at the cell's vertical middle; for example, with 16x16 cells and a 12x24 frame
     * on tile (2, 3), posX = 32+2 = 34 and posY = 48-24+8 = 32.
     */
    public Actor spawnActor(final int n, final int n2, final int n3, final int n4) {
        ++this.level;
        final Actor actor = new Actor(n, this.level);
        actor.setDirection(n2);
        actor.posX = n3 * this.cellWidth + (this.cellWidth - actor.frameW) / 2;
        actor.posY = n4 * this.cellHeight - actor.frameH + this.cellHeight / 2;
        Game.actors[Game.actorCount++] = actor;
        return actor;
    }
    
    /**
     * Blocks input until hideMessage is called; tick is reset so the message display starts
     * counting from 0.
     */
    public void showMessage(final String message) {
        Game.loading = true;
        Game.tick = 0;
        this.message = message;
        Game.inputEnabled = false;
    }
    
    public void hideMessage() {
        Game.state = 6;
        Game.inputEnabled = true;
        Game.loading = false;
    }
    
    // nine-slice border: the image is split into a 3x3 grid of tiles
    public static void drawBorderImage(final Graphics g, final Image image, final int n, final int n2, final int n3, final int n4) {
        g.setClip(n, n2, n3, n4);
        g.setColor(7093770);
        g.fillRect(n, n2, n3, n4);
        // Each tile is one third of the image; for example, a 24x24 image gives 8x8 tiles.
        final int width = image.getWidth() / 3;
        final int height = image.getHeight() / 3;
        // Edge tiles start after the corner, and the count rounds up: a 60-pixel width with
        // 8-pixel tiles draws (60-16)/8+1 = 6 tiles. The overlap with the right corner is painted
        // over later, because corners are drawn last.
        for (int i = 0; i < (n3 - 2 * width) / width + 1; ++i) {
            g.setClip(n + width + width * i, n2, width, height);
            // Shifting the image left by one tile puts its middle column inside the clip; the
            // bottom edge is also shifted up two tiles to show the bottom row.
            g.drawImage(image, n + width + width * i - width, n2, 20);
            g.setClip(n + width + width * i, n2 + n4 - height, width, height);
            g.drawImage(image, n + width + width * i - width, n2 + n4 - height - 2 * height, 20);
        }
        for (int j = 0; j < (n4 - 2 * height) / height + 1; ++j) {
            g.setClip(n, n2 + height + height * j, width, height);
            g.drawImage(image, n, n2 + height + height * j - height, 20);
            g.setClip(n + n3 - width, n2 + height + height * j, width, height);
            g.drawImage(image, n + n3 - width - 2 * width, n2 + height + height * j - height, 20);
        }
        // The clip is left set to the last corner, so callers must set their own clip afterwards,
        // as drawMenu does.
        g.setClip(n, n2, width, height);
        g.drawImage(image, n, n2, 20);
        g.setClip(n + n3 - width, n2, width, height);
        g.drawImage(image, n + n3 - width - width * 2, n2, 20);
        g.setClip(n, n2 + n4 - height, width, height);
        g.drawImage(image, n, n2 + n4 - height - 2 * height, 20);
        g.setClip(n + n3 - width, n2 + n4 - height, width, height);
        g.drawImage(image, n + n3 - width - 2 * width, n2 + n4 - height - 2 * height, 20);
    }
    
    /**
     * array[1] supplies the top and bottom strips from its upper and lower halves, array[2] the
     * side strips from its left and right halves, and array[0] the four corners from its
     * quadrants. All of these are drawn over a filled background, before the interior.
     */
    public void drawPanel(final Graphics graphics, final Image[] array, final int n, final int n2, final int n3, final int n4) {
        graphics.setColor(9207079);
        graphics.fillRect(n, n2, n3, n4);
        final int width = array[1].getWidth();
        final int n5 = array[1].getHeight() / 2;
        // Integer division drops any remainder narrower than one strip, so that gap shows only the
        // fill colour unless a corner covers it.
        for (int i = 0; i < n3 / width; ++i) {
            graphics.setClip(n + i * width, n2, width, n5);
            graphics.drawImage(array[1], n + i * width, n2, 20);
            graphics.setClip(n + i * width, n2 + n4 - n5, width, n5);
            graphics.drawImage(array[1], n + i * width, n2 + n4 - n5 * 2, 20);
        }
        final int n6 = array[1].getWidth() / 2;
        final int n7 = array[1].getHeight() / 2;
        for (int j = 0; j < n4 / n7; ++j) {
            graphics.setClip(n, n2 + j * n7, n6, n7);
            graphics.drawImage(array[2], n, n2 + j * n7, 20);
            graphics.setClip(n + n3 - n6, n2 + j * n7, n6, n7);
            graphics.drawImage(array[2], n + n3 - n6 - n6, n2 + j * n7, 20);
        }
        final int n8 = array[0].getWidth() / 2;
        final int n9 = array[0].getHeight() / 2;
        graphics.setClip(n, n2, n8, n9);
        graphics.drawImage(array[0], n, n2, 20);
        graphics.setClip(n + n3 - n8, n2, n8, n9);
        graphics.drawImage(array[0], n + n3 - n8 - n8, n2, 20);
        graphics.setClip(n, n2 + n4 - n9, n8, n9);
        graphics.drawImage(array[0], n, n2 + n4 - n9 - n9, 20);
        graphics.setClip(n + n3 - n8, n2 + n4 - n9, n8, n9);
        graphics.drawImage(array[0], n + n3 - n8 - n8, n2 + n4 - n9 - n9, 20);
        this.drawPanelInterior(graphics, n, n2, n3, n4);
        // Resets the clip to a fixed 176x220 area, no matter what size the canvas is.
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(16777215);
        // The label is drawn only while the panel's top is below -20. Each label is drawn twice:
        // once in the first colour offset by one pixel as a shadow, then in the second colour at
        // the spot itself.
        if (n2 > -20) {
            graphics.setClip(0, 0, 176, 220);
            // Layout 1 puts the label at the bottom-left; every other layout puts it 44 pixels in
            // from the right edge.
            if (Game.layout == 1) {
                graphics.setColor(0);
                graphics.drawString("\u8fd4\u56de", 1, this.getHeight() - 22 + 1, 0);
                graphics.setColor(13434624);
                graphics.drawString("\u8fd4\u56de", 0, this.getHeight() - 22, 0);
            }
            else {
                graphics.setColor(0);
                graphics.drawString("\u8fd4\u56de", this.getWidth() - 44 + 1, this.getHeight() - 22 + 1, 0);
                graphics.setColor(13434624);
                graphics.drawString("\u8fd4\u56de", this.getWidth() - 44, this.getHeight() - 22, 0);
            }
        }
    }
}
