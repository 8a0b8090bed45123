/*
 * Calls hideNotify and checks that the low two bits of runState read 3 and that lastFrameTime
 * stops changing. A key press then sets them to 1 without moving the menu, and destroyApp clears
 * runState and sets appState 13.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Pause: hideNotify pauses the frame loop; any key resumes it; destroyApp stops the loop. */
public class MainMidletPauseTest {
    @Test
    public void hidePausesKeyResumesDestroyStops() throws Exception {
        MainMidletStartTest.toMainMenu(Emulator.FIRE);
        int item = GameCanvas.selectedItem;
        GameCanvas.canvasInstance.hideNotify();
        assertEquals("paused", 3, GameCanvas.runState & 3);
        // The 200 ms wait lets a frame already running finish before lastFrameTime is read.
        Thread.sleep(200);
        long frame = GameCanvas.lastFrameTime;
        Thread.sleep(500);
        assertEquals("no frame runs while paused", frame, GameCanvas.lastFrameTime);
        Emulator.press(Emulator.DOWN);
        assertEquals("a key resumes", 1, GameCanvas.runState & 3);
        // The key that resumes is used up, so selectedItem stays where it was.
        assertEquals("the resuming key moves nothing", item, GameCanvas.selectedItem);
        ((MainMidlet) Emulator.midlet).destroyApp(true);
        assertEquals("destroyApp stops the loop", 0, GameCanvas.runState);
        assertEquals(13, GameCanvas.appState);
    }
}
