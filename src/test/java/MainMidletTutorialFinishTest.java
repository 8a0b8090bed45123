import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/** Lesson 1 followed to its end: its bit in record 1, then back on the tutorial menu with lesson 2 selected. */
public class MainMidletTutorialFinishTest {
    @Test
    public void finishingLessonOneMarksItDone() throws Exception {
        MainMidletTutorialStepsTest.startLesson(0);
        assertEquals("the lesson's rack is dealt", 9, GameCanvas.boardFlags[0][0] & 0xff);
        ok(7);
        // The marked cell walks (2,3), (2,2), (3,2), (3,3).
        Emulator.press(new int[] {Emulator.LEFT, Emulator.UP, Emulator.RIGHT, Emulator.DOWN});
        assertEquals("the walk ends the step", 124, GameCanvas.actionQueue[0]);
        assertEquals(2, GameCanvas.levelId);
        ok(1);
        Emulator.press(Emulator.FIRE);
        assertEquals("picking up on the marked cell ends 125", 2, GameCanvas.levelId);
        ok(2);
        Emulator.press(new int[] {Emulator.FIRE, Emulator.RIGHT});
        assertEquals("the wrong letter is refused", 28, GameCanvas.levelId);
        Emulator.press(new int[] {Emulator.RIGHT, Emulator.FIRE});
        assertEquals("letter 2 put down ends 127", 2, GameCanvas.levelId);
        ok(2);
        Emulator.press(new int[] {Emulator.FIRE, Emulator.RIGHT, Emulator.FIRE});
        assertEquals("letter 3 in its place ends 129", 2, GameCanvas.levelId);
        // OK through the closing texts (up to 132) until the lesson ends.
        for (int i = 0; i < 6 && GameCanvas.actionQueue != null; i++) Emulator.press(Emulator.FIRE);
        assertTrue("back on the tutorial menu", MainMidletStartTest.waitMenu(12));
        assertEquals("lesson 2 is selected", 53, MainMidletStartTest.item());
        assertEquals("lesson 1 is marked done", 1, GameCanvas.flagBits & 7);
        ByteArrayInputStream record = GameCanvas.loadRecord(1);
        record.skip(4);
        assertEquals("record 1 keeps the mark for the next start", 1, record.read() & 7);
    }

    static void ok(int times) throws Exception {
        for (int i = 0; i < times; i++) Emulator.press(Emulator.FIRE);
    }
}
