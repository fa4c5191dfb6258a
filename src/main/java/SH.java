/*
 * Boots the game as a MIDlet. The constructor publishes the instance and builds the single
 * GameScreen, and startApp shows it once; pause, resume and exit forward to that screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SH extends MIDlet {

    public static SH instance;
    public static GameScreen canvas;
    public boolean started;

    public SH() {
        try {
            instance = this;
            canvas = new GameScreen();
        } catch (Exception exception) {
            exitApp();
        }
    }

    public void startApp() {
        if (!started) {
            started = true;
            Display.getDisplay(this).setCurrent(canvas);
        } else {
            // Later startApp calls come after a pause, so only the music is resumed and the
            // display is not set again.
            canvas.resumeMusic();
        }
    }

    public static void exitApp() {
        if (canvas != null) {
            GameScreen.animating = false;
        }
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    public void destroyApp(boolean flag) {
    }

    public void pauseApp() {
        canvas.pauseGame();
    }
}
