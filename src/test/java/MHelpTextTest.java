/*
 * Drives the main version into help's rules page and checks scrolling: UP at the top is clamped at
 * 0, each DOWN adds one to textScroll, UP takes one back, and leaving with two backs and opening
 * the about entry starts that page at 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Help → rules (page 11) and about (page 14): text laid out in lines, scrolled with UP/DOWN. */
public class MHelpTextTest {
    @Test
    public void longTextScrollsWithinItsLines() throws Exception {
        Emulator.startMainVersionAtMenu();
        Emulator.press(new int[] {Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE, Emulator.DOWN, Emulator.FIRE});
        assertEquals("rules page", 11, MainCanvas.currentPage);
        // maxScroll above 0 is a precondition here, since without it DOWN could not move
        // textScroll and the later counts would fail.
        assertTrue("longer than the page", MainCanvas.maxScroll > 0);
        Emulator.press(Emulator.UP);
        assertEquals("UP at the top stays", 0, MainCanvas.textScroll);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        assertEquals("DOWN scrolls a line each", 2, MainCanvas.textScroll);
        Emulator.press(Emulator.UP);
        assertEquals(1, MainCanvas.textScroll);
        Emulator.press(new int[] {Emulator.SOFT2, Emulator.SOFT2, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE});
        assertEquals("about page", 14, MainCanvas.currentPage);
        assertEquals("a new page starts at its top", 0, MainCanvas.textScroll);
    }
}
