/*
 * MIDlet entry point that creates the game canvas once, shows it and starts it. It also gives the
 * rest of the program a static exit path, shared sound flags and text slots.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class WF extends MIDlet implements CommandListener {
    /**
     * soundFlags[0] gates every sound request and playback step in SoundPlayer.
     */
    static boolean[] soundFlags = new boolean[]{true, true, true};
    public static String texts[] = new String[24];
    private static WF instance = null;

    public WF() {
        WF.instance = null;
    }

    public void startApp() {
        // startApp also runs on resume after a pause, so the canvas is built only on the first
        // call.
        if (WF.instance == null) {
            WF.instance = this;
            canvas = new GameCanvas();
            canvas.midlet = this;
            WF.clearTexts();
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start();
        }
    }

    private static void clearTexts() {
        for (int i = 0; i < 24; i++) {
            WF.texts[i] = "";
        }
    }

    public void pauseApp() {
        GameCanvas.paused = true;
        this.notifyPaused();
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Uses the instance stored by startApp; destroyApp runs before notifyDestroyed.
     */
    public static void exitApp() {
        WF.instance.destroyApp(true);
        WF.instance.notifyDestroyed();
        WF.instance = null;
    }

    public void commandAction(Command c, Displayable s) {
    }

    private GameCanvas canvas;
}
