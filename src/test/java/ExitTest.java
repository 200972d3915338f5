/*
 * The exit entry releases the music, stores the sound setting in "SND" and ends the MIDlet.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitStoresTheSoundSettingAndEndsTheMidlet() throws Exception {
        // Phone.start stops at the music prompt, and right soft (-7) picks music off, so the
        // setting stored later is 0.
        Game game = Phone.start();
        Phone.press(-7);
        Phone.waitFor("the start prompt", () -> Game.state == 2);
        Phone.press(-5);
        Phone.waitFor("the main menu", () -> Game.state == 4);
        // From row 0, left (-3) wraps to row 5, the exit entry.
        Phone.press(-3);
        Phone.press(-5);
        Phone.waitFor("the MIDlet to end", () -> iApp.instance == null);
        assertNull(game.bgMusicPlayer);
        RecordStore store = RecordStore.openRecordStore("SND", false);
        // Record 1 holds a single byte, 0 for music off.
        assertArrayEquals(new byte[] {0}, store.getRecord(1));
        store.closeRecordStore();
    }
}
