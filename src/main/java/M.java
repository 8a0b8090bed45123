import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class M extends MIDlet {
    public M() {
        // The instance is kept in a static field so the static exit and launchUrl methods can
        // reach it.
        a.app = this;
    }

    public void startApp() {
        // startApp also runs on every resume, so only the first call builds the canvas and starts
        // its thread; later calls just show it again.
        if (a.canvas == null) {
            a.display = Display.getDisplay(this);
            a.canvas = new a(a.display);
            a.display.setCurrent(a.canvas);
            new Thread(a.canvas).start();
        } else {
            a.display.setCurrent(a.canvas);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        if (a.canvas != null) a.h();
    }
    public static final void exit() {
        try {
            // Any exception is swallowed, so exit never throws.
            a.app.destroyApp(true);
            ((MIDlet)a.app).notifyDestroyed();
        } catch (Exception e) {
        }
    }

    // Opens the stored URL through the platform.
    public static void launchUrl() {
        a.code = 13;

        try {
            ((MIDlet)a.app).platformRequest(a.url);
        } catch (Exception e) {
        }

    }
}
