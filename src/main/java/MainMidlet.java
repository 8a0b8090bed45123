/*
 * Glue between the MIDlet lifecycle and GameCanvas, which holds the shared state in static fields.
 * The constructor registers the midlet. The first startApp builds the canvas, shows it and runs it
 * on its own thread, and later calls only show it again. quit and openExtras reach the platform
 * through the stored midlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {

    /**
     * Static quit and openExtras need this instance for notifyDestroyed and platformRequest.
     */
    public MainMidlet() {
        GameCanvas.midlet = this;
    }

    public void startApp() {
        // After a pause, resuming reuses the existing canvas rather than starting a second game
        // thread.
        if (GameCanvas.canvasInstance == null) {
            GameCanvas.display = Display.getDisplay(this);
            GameCanvas.canvasInstance = new GameCanvas(GameCanvas.display);
            GameCanvas.display.setCurrent(GameCanvas.canvasInstance);
            new Thread(GameCanvas.canvasInstance).start();
        } else {
            GameCanvas.display.setCurrent(GameCanvas.canvasInstance);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // Zeroing runState afterwards makes any later call return here, so the reset runs once.
        if (GameCanvas.canvasInstance == null || (GameCanvas.runState & 1) != 1) {
            return;
        }
        GameCanvas.shutdownGame();
        GameCanvas.runState = 0;
    }

    public static final void quit() {
        try {
            if (GameCanvas.canvasInstance != null) {
                // The canvas shuts down before notifyDestroyed, and any exception is swallowed so
                // quit never throws.
                GameCanvas.shutdown();
            }
            GameCanvas.midlet.notifyDestroyed();
        } catch (Exception e) {
        }
    }

    // Opens the extras URL that loadConfig read, through the platform.
    public static void openExtras() {
        // appState is set before the request, so it stays 13 even if platformRequest fails.
        GameCanvas.appState = 13;

        try {
            GameCanvas.midlet.platformRequest(GameCanvas.extrasUrl);
        } catch (Exception e) {
        }

    }
}
