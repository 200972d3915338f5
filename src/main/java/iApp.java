/*
 * MIDlet entry point that builds one shared g screen and display in its constructor and shows the
 * screen on start. Both exit paths call h() then t() on the screen unless g.i_5 equals 3.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class iApp extends MIDlet {

    public  static g    screen;
    public  static Display display;
    public  static iApp  instance;

    public iApp() {
        instance  = this;
        screen    = new g();
        display   = Display.getDisplay(this);
    }

    protected void startApp() throws MIDletStateChangeException {
        display.setCurrent(screen);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // exit() passes false because it has already made these calls, so they are not repeated.
        if(unconditional && g.i_5 != 3)
        {
            screen.h();
            screen.t();
        }
    }

    public static void exit() {
        if(g.i_5 != 3)
        {
            screen.h();
            screen.t();
        }

        instance.destroyApp(false);
        instance.notifyDestroyed();
        // Cleared last, since the two calls above still dereference it.
        instance = null;
    }

}
