/*
 * Start, the main menu, the sound switch and the help and about pages.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MainMenuTest {
    static Game game;

    /**
     * Runs once for the class; the tests are in no fixed order, so each one puts the cursor back
     * on row 0 before it ends.
     */
    @BeforeClass
    public static void start() {
        game = Phone.start();
        assertTrue(Phone.screen().contains("是否开启音乐？"));
        // toMainMenu answers the prompt with left soft, which turns the music on.
        game = Phone.toMainMenu();
    }

    @Test
    public void startWithMusicReachesTheMainMenu() {
        assertEquals(4, Game.state);
        assertEquals(1, Game.soundSetting);
        assertNotNull("/bg.mid is loaded into the player", game.bgMusicPlayer);
        assertTrue(Phone.screen().contains("新的开始"));
    }

    @Test
    public void menuCyclesSixEntriesAndShowsNoRecordWithoutASave() {
        // Left from row 0 wraps to the last row, 5.
        Phone.press(-3);
        assertEquals(5, game.menuRow);
        assertTrue(Phone.screen().contains("退出游戏"));
        // The first right wraps from 5 to 0, and the second moves to 1.
        Phone.press(-4);
        Phone.press(-4);
        assertEquals(1, game.menuRow);
        assertFalse(game.hasRecord);
        assertTrue(Phone.screen().contains("没有记录"));
        Phone.press(-5);
        assertEquals("load does nothing without a record", 4, Game.state);
        // Back to row 0 for the next test.
        Phone.press(-3);
    }

    @Test
    public void soundEntrySwitchesTheMusicAndItsLabel() {
        Phone.press(-4);
        Phone.press(-4);
        assertTrue(Phone.screen().contains("声音：开"));
        Phone.press(-5);
        assertEquals(0, Game.soundSetting);
        assertTrue(Phone.screen().contains("声音：关"));
        Phone.press(-5);
        assertEquals(1, Game.soundSetting);
        Phone.press(-3);
        Phone.press(-3);
    }

    @Test
    public void helpAndAboutPagesReturnToTheMenu() {
        // Entry 3 closes with fire and entry 4 with right soft; both must lead back to state 4.
        for (int entry = 3; entry <= 4; entry++) {
            while (game.menuRow != entry) {
                Phone.press(-4);
            }
            Phone.press(-5);
            assertEquals(3, Game.state);
            assertTrue(Phone.screen().contains(Game.pageLines[1]));
            Phone.press(entry == 3 ? -5 : -7);
            assertEquals(4, Game.state);
        }
        // Leaves the cursor on row 0, where startNewGame expects it.
        while (game.menuRow != 0) {
            Phone.press(-4);
        }
    }
}
