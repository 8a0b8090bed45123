import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Pause: hideNotify pauses and shows text 9; any key resumes; destroyApp stops the loop. */
public class MainMidletPauseTest {
    @Test
    public void hidePausesKeyResumesDestroyStops() throws Exception {
        MainMidletStartTest.toMainMenu(Emulator.FIRE);
        int item = GameCanvas.selectedAction;
        GameCanvas.canvasInstance.hideNotify();
        assertEquals("paused", 3, GameCanvas.runState & 3);
        assertTrue("the pause text is loaded", GameCanvas.texts[9] != null);
        Emulator.press(Emulator.DOWN);
        assertEquals("a key resumes", 1, GameCanvas.runState & 3);
        assertEquals("the resuming key moves nothing", item, GameCanvas.selectedAction);
        ((MainMidlet) Emulator.midlet).destroyApp(true);
        assertEquals("destroyApp stops the loop", 0, GameCanvas.runState);
        assertEquals(13, GameCanvas.dialogCode);
    }
}
