/*
 * MIDlet entry point that builds one shared Game canvas and display in its constructor and shows
 * the canvas on start. Both exit paths call releaseMusic() then saveSoundSetting() on the game
 * unless Game.deviceProfile equals 3.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class iApp extends MIDlet {

    public  static Game game;
    public  static Display display;
    public  static iApp  instance;

    public iApp() {
        instance  = this;
        game      = new Game();
        display   = Display.getDisplay(this);
    }

    protected void startApp() throws MIDletStateChangeException {
        display.setCurrent(game);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // exit() passes false because it has already made these calls, so they are not repeated.
        if(unconditional && Game.deviceProfile != 3)
        {
            game.releaseMusic();
            game.saveSoundSetting();
        }
    }

    public static void exit() {
        if(Game.deviceProfile != 3)
        {
            game.releaseMusic();
            game.saveSoundSetting();
        }

        instance.destroyApp(false);
        instance.notifyDestroyed();
        // Cleared last, since the two calls above still dereference it.
        instance = null;
    }

}
