/*
 * Checks main-menu navigation on page 3 by reading the text id under the cursor: the cursor wraps
 * both ways past the hidden continue entry, back is ignored on the top menu, SOFT1 and FIRE both
 * open help (page 7), and destroyApp from the host stops the frame loop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Main menu (page 3): moving wraps, FIRE and the left soft key open entries, back returns. */
public class MMainMenuTest {
    /**
     * Maps the cursor index to the entry's text id, so the asserts compare ids such as 30 or 76
     * rather than positions that shift when an entry is hidden.
     */
    static int entry() { return MainCanvas.menuTexts[MainCanvas.currentItem]; }

    @Test
    public void entriesMoveWrapOpenAndGoBack() throws Exception {
        Emulator.startMainVersionAtMenu();
        assertEquals("new game is first: continue is hidden without a saved game", 30, entry());
        Emulator.press(Emulator.UP);
        assertEquals("UP from the top wraps to exit", 60, entry());
        Emulator.press(Emulator.DOWN);
        assertEquals("DOWN from the bottom wraps past the hidden continue", 30, entry());
        Emulator.press(Emulator.SOFT2);
        assertEquals("back on the main menu, which has no back, stays", 3, MainCanvas.currentPage);
        Emulator.press(new int[] {Emulator.DOWN, Emulator.DOWN, Emulator.DOWN});
        assertEquals(76, entry());
        Emulator.press(Emulator.SOFT1);
        assertEquals("the left soft key opens help", 7, MainCanvas.currentPage);
        Emulator.press(Emulator.SOFT2);
        assertEquals(3, MainCanvas.currentPage);
        Emulator.press(Emulator.FIRE);
        assertEquals("FIRE opens help", 7, MainCanvas.currentPage);
        // Each of the six DOWN presses is checked, so id 105 must not come up wherever the cursor
        // lands.
        for (int i = 0; i < 6; i++) {
            Emulator.press(Emulator.DOWN);
            assertFalse("the hint entry shows only in a game", entry() == 105);
        }
        MIDletBridge.getMIDletContext(Emulator.midlet).getMIDletAccess().destroyApp(true);
        assertEquals("destroyApp from the host stops the loop", 0, MainCanvas.runFlags);
        assertEquals(13, MainCanvas.currentState);
    }
}
