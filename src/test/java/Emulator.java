import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test helper: starts a MIDlet of the project in-process on MicroEmulator's headless device, as
 * the emulator's own runner does, and presses keys through the emulator's event queue. The
 * emulator is a static singleton, so each test class (run in its own JVM) starts one MIDlet.
 */
public final class Emulator {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
    /** URLs the MIDlet handed to platformRequest. */
    public static final List requests = new ArrayList();
    public static MIDlet midlet;

    public static MIDlet start(String midletClass, int width, int height) throws Exception {
        final NoUiDisplayComponent screen = new NoUiDisplayComponent();
        EmulatorContext context = new EmulatorContext() {
            final InputMethod inputMethod = new J2SEInputMethod();
            final FontManager fontManager = new J2SEFontManager();
            final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            public DisplayComponent getDisplayComponent() { return screen; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { requests.add(url); return false; }
        };
        MIDletBridge.setThreadMIDletContext(null);
        Common common = new Common(context);
        common.setRecordStoreManager(new MemoryRecordStoreManager());
        List params = new ArrayList();
        params.add("--appclassloader"); params.add("system");
        params.add("--resizableDevice"); params.add("" + width); params.add("" + height);
        params.add(midletClass);
        common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        common.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        settle();
        return midlet;
    }

    /** Starts M and answers the first-start sound question with FIRE (sound on): the main menu. */
    public static void startMainVersionAtMenu() throws Exception {
        start("M", 208, 208);
        answerSoundQuestion();
    }

    public static void answerSoundQuestion() throws Exception {
        if (!waitFor(new Condition() {
            public boolean holds() { return MainCanvas.currentState == 7 && MainCanvas.currentPage == 0; }
        }, 20000)) throw new AssertionError("no sound question, page " + MainCanvas.currentPage);
        Thread.sleep(500);
        press(FIRE);
        if (!waitFor(new Condition() {
            public boolean holds() {
                // menuMusicPlayed is set once the menu music has been started; the key map follows.
                return MainCanvas.currentState == 7 && MainCanvas.currentPage == 3 && MainCanvas.menuMusicPlayed;
            }
        }, 20000)) throw new AssertionError("no main menu, page " + MainCanvas.currentPage);
        Thread.sleep(500);
    }

    /** Presses each key in turn. */
    public static void press(int[] codes) throws InterruptedException {
        for (int i = 0; i < codes.length; i++) press(codes[i]);
    }

    public static boolean destroyed() {
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    /** Waits until everything queued on the emulator's event thread so far has run. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 2 && !destroyed(); i++) {
            final boolean[] ran = new boolean[1];
            Display.getDisplay(midlet).callSerially(new Runnable() {
                public void run() { synchronized (ran) { ran[0] = true; ran.notifyAll(); } }
            });
            synchronized (ran) {
                long end = System.currentTimeMillis() + 5000;
                while (!ran[0] && System.currentTimeMillis() < end) ran.wait(100);
            }
        }
    }

    /** Presses and releases a key, then lets the game's loop see it (a few frames). */
    public static void press(int code) throws InterruptedException {
        MIDletContext context = MIDletBridge.getMIDletContext(midlet);
        DisplayAccess display = context.getMIDletAccess().getDisplayAccess();
        display.keyPressed(code);
        display.keyReleased(code);
        settle();
        waitFrames(3);
    }

    /**
     * Waits until the game loop has finished the given number of frames (it stamps lastFrameTime at
     * the end of each), at most two seconds, so that a key has been handled even on a busy machine.
     */
    public static void waitFrames(int frames) throws InterruptedException {
        try {
            java.lang.reflect.Field stamp = Display.getDisplay(midlet).getCurrent().getClass().getField("lastFrameTime");
            long last = stamp.getLong(null);
            long end = System.currentTimeMillis() + 2000;
            while (frames > 0 && System.currentTimeMillis() < end) {
                Thread.sleep(20);
                long now = stamp.getLong(null);
                if (now != last) {
                    frames--;
                    last = now;
                }
            }
        } catch (Exception e) {
            Thread.sleep(300);
        }
        Thread.sleep(100);
    }

    /** Waits until the condition holds, at most the given time; returns whether it held. */
    public static boolean waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (condition.holds()) return true;
            Thread.sleep(50);
        }
        return condition.holds();
    }

    public interface Condition {
        boolean holds() throws Exception;
    }
}
