import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Help → tutorials (menu 12) → lesson 1: its texts load (pack 5), each text waits for OK, other keys do not advance it. */
public class MainMidletTutorialStepsTest {
    @Test
    public void lessonTextsWaitForOk() throws Exception {
        startLesson(0);
        assertEquals("the lesson's first text shows", 117, GameCanvas.actionQueue[0]);
        assertTrue("pack 5 is loaded", GameCanvas.getString(117).length() > 0);
        int[] wrong = {Emulator.LEFT, Emulator.DOWN, '0', '#'};
        Emulator.press(wrong);
        assertEquals("other keys do not advance", 117, GameCanvas.actionQueue[0]);
        for (int id = 118; id <= 123; id++) {
            Emulator.press(Emulator.FIRE);
            assertEquals("OK shows the next text", id, GameCanvas.actionQueue[0]);
            assertEquals(2, GameCanvas.levelId);
        }
        Emulator.press(Emulator.FIRE);
        assertEquals("text 124 asks for a move to the marked cell", 26, GameCanvas.levelId);
        assertEquals(2, GameCanvas.cursorCol);
        assertEquals(3, GameCanvas.cursorRow);
        Emulator.press(Emulator.FIRE);
        assertEquals("OK is not the move asked for", 26, GameCanvas.levelId);
    }

    /** From a fresh start: help → tutorials → the lesson at the given index (0-2), until its first text shows. */
    static void startLesson(int index) throws Exception {
        MainMidletStartTest.toMainMenu(Emulator.FIRE);
        MainMidletStartTest.choose(76);
        assertTrue(MainMidletStartTest.waitMenu(7));
        MainMidletStartTest.choose(51);
        assertTrue(MainMidletStartTest.waitMenu(12));
        MainMidletStartTest.choose(52 + index);
        assertTrue("the lesson's first text shows", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() { return GameCanvas.dialogCode == 9 && GameCanvas.levelId == 2; }
        }, 10000));
    }
}
