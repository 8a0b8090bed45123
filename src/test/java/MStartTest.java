import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The main version starts: M builds its canvas, the frame loop runs from state 0 through the
 * splashes and loading pages to the sound question, and then to the main menu with its entries.
 */
public class MStartTest {
    @Test
    public void startRunsTheFrameLoopToTheMainMenu() throws Exception {
        Emulator.start("M", 208, 208);
        assertTrue("the canvas is built and current", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() { return MainCanvas.canvas != null && MainCanvas.canvas.isShown(); }
        }, 5000));
        assertTrue("the loop leaves state 0", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() { return MainCanvas.currentState > 0; }
        }, 5000));
        assertTrue("the 2 ms clock runs", MainCanvas.clock > 0);

        Emulator.answerSoundQuestion();
        assertTrue("the dictionary and packs 2 and 3 are loaded", MainCanvas.compressedData != null
                && MainCanvas.pageText(30) != null);
        assertEquals("the eight entries (continue is hidden) are laid out", 8, MainCanvas.visibleCount);
        assertEquals(30, MainCanvas.menuTexts[MainCanvas.currentItem]);
        Emulator.press(Emulator.DOWN);
        assertEquals("the cursor moves", 31, MainCanvas.menuTexts[MainCanvas.currentItem]);
    }
}
