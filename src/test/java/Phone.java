/*
 * Runs iApp the way the phone runs it: MicroEmulator's Headless phone at 240x320, record stores in
 * memory, and the system class loader, so that the tests and the game share Game's static fields.
 * Keys go to the canvas as the phone delivers them, and screen() returns the texts one frame
 * draws. Each test class runs in its own JVM (see the surefire settings), so each starts afresh.
 */
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

public class Phone {
    public static Game game;

    /** Starts the MIDlet once and waits for its music prompt (state 0). */
    public static Game start() {
        if (game == null) {
            new Thread(() -> Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
                    "--resizableDevice", "240", "320", "iApp"})).start();
            waitFor("the music prompt", () -> iApp.game != null && Game.state == 0);
            game = iApp.game;
            // Quicker frames than the phone's 80 ms, so that walks and text pages take less time.
            Game.frameDelay = 20;
        }
        return game;
    }

    /** From the music prompt, music on (left soft), through the loading bar to the main menu. */
    public static Game toMainMenu() {
        start();
        press(-6);
        waitFor("the start prompt", () -> Game.state == 2);
        press(-5);
        waitFor("the main menu", () -> Game.state == 4);
        return game;
    }

    /** One press and release; returns once the game loop has handled the press. */
    public static void press(int key) {
        waitFor("input", () -> !Game.inputLocked);
        game.keyPressed(key);
        waitFor("the key to be handled", () -> !game.keyPending);
        game.keyReleased(key);
    }

    /** Holds a key down for about n frames, then lets it go. */
    public static void hold(int key, int n) {
        waitFor("input", () -> !Game.inputLocked);
        game.keyPressed(key);
        frames(n);
        game.keyReleased(key);
    }

    /** Starts a new game from the main menu, skips the intro and waits for room 0 to load. */
    public static Game newGame() {
        toMainMenu();
        return startNewGame();
    }

    /** From the main menu, a new game with the intro skipped; waits for room 0 to load. */
    public static Game startNewGame() {
        waitFor("the main menu", () -> Game.state == 4 && game.menuRow == 0);
        press(-5);
        waitFor("the intro", () -> Game.state == 32);
        press(-7);
        waitFor("room 0", () -> Game.state != 32 && Game.state != 9);
        return game;
    }

    /** Fire through the pages of a text scene (33 or 34) until it closes. */
    public static void readText() {
        while (Game.state == 33 || Game.state == 34) {
            press(-5);
            frames(2);
        }
    }

    /** Kills every living enemy of the room, as a fatal hit does, without its rewards. */
    public static void killEnemies() {
        for (int i = 0; i < Game.actorCount; i++) {
            Actor a = Game.actors[i];
            if (a != null && a.typeId > 0 && a.typeId < 11 && !a.dead) {
                a.hp = 0;
                a.dead = true;
            }
        }
    }

    /** The tile under the centre of the hero's box. */
    public static int[] heroTile() {
        return tileOf(Game.player);
    }

    /** The tile under the centre of an actor's box. */
    public static int[] tileOf(Actor a) {
        return new int[] {(a.posX + a.boxX + a.boxW / 2) / 16, (a.posY + a.boxY + a.boxH / 2) / 16};
    }

    /**
     * Keeps walking into an exit, as a player holding the key does, until the room changes; lets
     * go at once, so that the hero stands on its arrival tile once the room has loaded.
     */
    public static void walkThrough(int key, int room) {
        game.keyPressed(key);
        waitFor("room " + room, () -> game.currentRoom == room);
        game.keyReleased(key);
        frames(2);
    }

    /**
     * Walks the hero, one axis after the other, until its tile is (col, row), it is blocked, or
     * the play state or the room changes; returns the last tile walked on.
     */
    public static int[] walkTo(int col, int row, boolean columnFirst) {
        int room = game.currentRoom;
        for (int axis = 0; axis < 2; axis++) {
            boolean cols = (axis == 0) == columnFirst;
            int target = cols ? col : row;
            int at = heroTile()[cols ? 0 : 1];
            if (at == target) {
                continue;
            }
            int key = cols ? (at < target ? -4 : -3) : (at < target ? -2 : -1);
            waitFor("input", () -> !Game.inputLocked);
            game.keyPressed(key);
            // Stops too once the hero has not moved for ten frames (a wall or an actor).
            int lastX = -1, lastY = -1, still = 0, frame = Game.totalFrames;
            while (Game.state == 6 && game.currentRoom == room && heroTile()[cols ? 0 : 1] != target && still < 10) {
                sleep(2);
                if (Game.totalFrames != frame) {
                    frame = Game.totalFrames;
                    still = Game.player.posX == lastX && Game.player.posY == lastY ? still + 1 : 0;
                    lastX = Game.player.posX;
                    lastY = Game.player.posY;
                }
            }
            int[] last = heroTile();
            game.keyReleased(key);
            if (Game.state != 6 || game.currentRoom != room) {
                return last;
            }
        }
        return heroTile();
    }

    public static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (state " + Game.state + ")");
            }
            sleep(5);
        }
    }

    /** Whether done comes true within about n frames. */
    public static boolean within(int n, BooleanSupplier done) {
        int until = Game.totalFrames + n;
        while (!done.getAsBoolean()) {
            if (Game.totalFrames >= until) {
                return false;
            }
            sleep(1);
        }
        return true;
    }

    /** Lets the game loop run about n frames. */
    public static void frames(int n) {
        int until = Game.totalFrames + n;
        waitFor(n + " frames", () -> Game.totalFrames >= until);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /** Paints one frame and returns the texts it drew, in drawing order. */
    public static List<String> screen() {
        Texts g = new Texts();
        game.paint(g);
        return g.texts;
    }

    /** The y at which the last frame drew the HUD's weapon strip. */
    public static int weaponIconY;

    /** A Graphics that keeps the texts drawn on it and draws nothing else. */
    static class Texts extends Graphics {
        final List<String> texts = new ArrayList<String>();
        int color;

        public void drawString(String s, int x, int y, int anchor) { texts.add(s); }
        public void setColor(int rgb) { color = rgb; }
        public void setColor(int r, int g, int b) { color = (r << 16) | (g << 8) | b; }
        public int getColor() { return color; }
        public void setFont(Font font) { }
        public void setClip(int x, int y, int w, int h) { }
        public void fillRect(int x, int y, int w, int h) { }
        public void drawRect(int x, int y, int w, int h) { }
        public void fillArc(int x, int y, int w, int h, int a, int b) { }
        public void drawImage(Image img, int x, int y, int anchor) {
            if (img == Game.weaponIcons) {
                weaponIconY = y;
            }
        }
        public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int anchor) { }
    }
}
