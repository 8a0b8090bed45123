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
            public boolean holds() { return MainCanvas.dialogOpen && MainCanvas.dialogText == 19; }
        }, 15000));
        assertEquals(9, MainCanvas.currentState);
        Emulator.press(Emulator.FIRE);
        assertTrue("lesson 1 on its first step", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return MainCanvas.tutorialStep != null && MainCanvas.tutorialStep[0] == 117 && MainCanvas.tutorialPhase == 2;
            }
        }, 10000));
        assertEquals(5, MainCanvas.stage);
        assertTrue("tutorial mode", MainCanvas.tutorialActive);
        assertFalse("lessons run in a row", MainCanvas.tutorialFromMenu);
        assertEquals("the offer is closed", -1, MainCanvas.dialogText);
    }
}
