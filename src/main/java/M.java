/*
 * Stores this MIDlet in MainCanvas's static fields, builds the canvas and starts its thread on the
 * first startApp, and later only shows the canvas again; exit runs destroyApp, which stops the
 * game if a canvas exists, then notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class M extends MIDlet {
    public M() {
        MainCanvas.midlet = this;
    }

    public void startApp() {
        // The null check keeps a resumed MIDlet from building a second canvas or thread.
        if (MainCanvas.canvas == null) {
            MainCanvas.display = Display.getDisplay(this);
            MainCanvas.canvas = new MainCanvas(MainCanvas.display);
            MainCanvas.display.setCurrent(MainCanvas.canvas);
            new Thread(MainCanvas.canvas).start();
        } else {
            MainCanvas.display.setCurrent(MainCanvas.canvas);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        if (MainCanvas.canvas != null) MainCanvas.stopGame();
    }
    public static final void exit() {
        try {
            MainCanvas.midlet.destroyApp(true);
            MainCanvas.midlet.notifyDestroyed();
        } catch (Exception e) {
        }
    }

    // Opens the stored URL through the platform.
    public static void launchUrl() {
        // The state is set before the request, so it stays set even if platformRequest throws.
        MainCanvas.currentState = 13;

        try {
            MainCanvas.midlet.platformRequest(MainCanvas.moreGamesUrl);
        } catch (Exception e) {
        }

    }
}
