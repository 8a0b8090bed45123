/*
 * Drives the main menu without a saved game: the list starts at item 30, UP wraps from the first
 * item to exit (60), SOFT1 selects and SOFT2 returns with the same item still selected.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Main menu: UP wraps, the left soft key selects, the right soft key goes back, no "Continue" without a save. */
public class MainMidletMenuTest {
    @Test
    public void mainMenuMovesSelectsAndGoesBack() throws Exception {
        MainMidletStartTest.toMainMenu(Emulator.FIRE);
        assertEquals("without a saved game the list starts at one player, not continue", 30, MainMidletStartTest.item());
        Emulator.press(Emulator.SOFT2);
        // SOFT2 on menu 3 leaves currentMenu at 3, since there is nothing to go back to.
        assertEquals("back on the main menu (no history) stays there", 3, GameCanvas.currentMenu);
        Emulator.press(Emulator.UP);
        assertEquals("UP from the first item wraps to exit", 60, MainMidletStartTest.item());
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        // Two more UP presses from exit (60) land on options (35).
        assertEquals(35, MainMidletStartTest.item());
        Emulator.press(Emulator.SOFT1);
        assertTrue("the left soft key opens options (menu 5)", MainMidletStartTest.waitMenu(5));
        Emulator.press(Emulator.SOFT2);
        assertTrue("the right soft key goes back to menu 3", MainMidletStartTest.waitMenu(3));
        // Coming back keeps the selection on options rather than resetting it to the first item.
        assertEquals("with options selected again", 35, MainMidletStartTest.item());
    }
}
