/*
 * Follows lesson 1 from the tutorials page to its end with two helpers the other tutorial tests
 * share: choose opens a menu entry by its text id, and step waits until the lesson shows a given
 * card in a given row. Wrong keys are pressed along the way to check that the lesson stays on its
 * step until the asked input comes; at the end bit 0 of tutorialFlags marks lesson 1 done.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Help → tutorials (page 12) → lesson 1, followed step by step: the board and texts load, the
 * pointer glides to its target, and each step waits for the key or move it asks for.
 */
public class MTutorialStepsTest {
    /**
     * DOWN is pressed at most 12 times, so an id that never appears leaves the cursor where it
     * stopped and FIRE opens that entry rather than looping forever.
     */
    static void choose(int text) throws Exception {
        for (int i = 0; i < 12 && MainCanvas.menuTexts[MainCanvas.currentItem] != text; i++) Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
    }

    /**
     * Waits up to 10 seconds; on timeout the message reports the card, row and turn state actually
     * reached, to show where the lesson stalled.
     */
    static void step(final int card, final int row) throws Exception {
        boolean reached = Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // in turn states 23 and 24 (the hand being dealt) a step takes no keys yet
                return MainCanvas.tutorialStep != null && MainCanvas.tutorialStep[0] == card && MainCanvas.tutorialPhase == row
                        && MainCanvas.nextState != 23 && MainCanvas.nextState != 24;
            }
        }, 10000);
        assertTrue("step " + card + " in row " + row + ", at " + (MainCanvas.tutorialStep == null ? -1 : MainCanvas.tutorialStep[0])
                + " in row " + MainCanvas.tutorialPhase + ", turn state " + MainCanvas.nextState, reached);
    }

    @Test
    public void lessonOneWaitsForEachAskedKeyToItsEnd() throws Exception {
        Emulator.startMainVersionAtMenu();
        choose(76);
        choose(51);
        choose(52);
        step(117, 2);
        assertEquals(5, MainCanvas.stage);
        for (int id = 117; id <= 132; id++) assertNotNull("text " + id, MainCanvas.pageTexts[id]);
        // LEFT, UP and the '0' key are not what card 117 asks for, so the lesson must still be on
        // it afterwards.
        Emulator.press(new int[] {Emulator.LEFT, Emulator.UP, '0'});
        step(117, 2);
        Emulator.press(Emulator.FIRE);
        step(118, 2);
        assertEquals("pointer glided to x", -16, MainCanvas.animLeft);
        assertEquals("pointer glided to y", 104, MainCanvas.animTop);
        for (int card = 119; card <= 123; card++) {
            Emulator.press(Emulator.FIRE);
            step(card, 2);
        }
        Emulator.press(Emulator.FIRE);
        step(124, 26);
        // FIRE off the marked cell picks nothing up and SOFT1 does not end the step, so card 124
        // stays in row 26.
        Emulator.press(new int[] {Emulator.FIRE, Emulator.SOFT1});
        assertEquals("FIRE off the marked cell picks nothing", 0, MainCanvas.holdState);
        step(124, 26);
        Emulator.press(new int[] {Emulator.LEFT, Emulator.UP, Emulator.RIGHT, Emulator.DOWN});
        step(124, 2);
        Emulator.press(Emulator.FIRE);
        step(125, 27);
        Emulator.press(Emulator.FIRE);
        step(125, 2);
        Emulator.press(Emulator.FIRE);
        step(126, 2);
        Emulator.press(Emulator.FIRE);
        step(127, 28);
        // FIRE and one RIGHT do not finish card 127; the second RIGHT and FIRE do.
        Emulator.press(new int[] {Emulator.FIRE, Emulator.RIGHT});
        step(127, 28);
        Emulator.press(new int[] {Emulator.RIGHT, Emulator.FIRE});
        step(127, 2);
        Emulator.press(Emulator.FIRE);
        step(128, 2);
        Emulator.press(Emulator.FIRE);
        step(129, 29);
        Emulator.press(new int[] {Emulator.FIRE, Emulator.RIGHT, Emulator.FIRE});
        step(129, 2);
        for (int card = 130; card <= 132; card++) {
            Emulator.press(card == 131 ? Emulator.SOFT1 : Emulator.FIRE);
            step(card, 2);
        }
        Emulator.press(Emulator.FIRE);
        assertTrue("back on page 12", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() { return MainCanvas.currentState == 7 && MainCanvas.currentPage == 12; }
        }, 10000));
        assertEquals("lesson 1 done", 1, MainCanvas.tutorialFlags & 1);
    }
}
