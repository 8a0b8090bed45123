import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The first game against the computer offers the tutorial (event 19); accepting starts lesson 1,
 * which then runs on into the next lessons rather than back to the menus.
 */
public class MTutorialOfferTest {
    @Test
    public void firstGameOffersTheTutorialAndYesStartsLessonOne() throws Exception {
        Emulator.startMainVersionAtMenu();
        Emulator.press(new int[] {Emulator.FIRE, Emulator.FIRE});
        assertTrue("event 19 offered", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() { return MainCanvas.busy && MainCanvas.selection == 19; }
        }, 15000));
        assertEquals(9, MainCanvas.currentState);
        Emulator.press(Emulator.FIRE);
        assertTrue("lesson 1 on its first step", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return MainCanvas.cardIds != null && MainCanvas.cardIds[0] == 117 && MainCanvas.cursorRow == 2;
            }
        }, 10000));
        assertEquals(5, MainCanvas.stage);
        assertTrue("tutorial mode", MainCanvas.paused);
        assertFalse("lessons run in a row", MainCanvas.endingFlag);
        assertEquals("the offer is closed", -1, MainCanvas.selection);
    }
}
