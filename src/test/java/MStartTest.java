import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The main version starts: M builds its canvas, and the frame loop runs from state 0 on. */
public class MStartTest {
    @Test
    public void startRunsTheFrameLoopPastState0() throws Exception {
        Emulator.start("M", 208, 208);
        assertTrue("the canvas is built and current", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() { return MainCanvas.canvas != null && MainCanvas.canvas.isShown(); }
        }, 5000));
        assertTrue("the loop leaves state 0", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() { return MainCanvas.currentState > 0; }
        }, 5000));
        assertTrue("the 2 ms clock runs", MainCanvas.clock > 0);
    }
}
