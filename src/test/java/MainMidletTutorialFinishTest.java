import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/**
 * Help → tutorials (menu 12) → lesson 1 followed to its end: its texts load (pack 5) and wait for
 * OK, other keys do not advance them; its bit in record 1, then back on the tutorial menu with
 * lesson 2 selected.
 */
public class MainMidletTutorialFinishTest {
    @Test
    public void finishingLessonOneMarksItDone() throws Exception {
        startLesson(0);
        assertEquals("the lesson's first text shows", 117, GameCanvas.lessonTextIds[0]);
        assertTrue("pack 5 is loaded", GameCanvas.getString(117).length() > 0);
        assertEquals("the lesson's rack is dealt", 9, GameCanvas.handTiles[0][0] & 0xff);
        Emulator.press(new int[] {Emulator.LEFT, Emulator.DOWN, '0', '#'});
        assertEquals("other keys do not advance", 117, GameCanvas.lessonTextIds[0]);
        ok(7);
        assertEquals("text 124 asks for a move to the marked cell", 26, GameCanvas.lessonStep);
        Emulator.press(Emulator.FIRE);
        assertEquals("OK is not the move asked for", 26, GameCanvas.lessonStep);
        // The marked cell walks (2,3), (2,2), (3,2), (3,3).
        Emulator.press(new int[] {Emulator.LEFT, Emulator.UP, Emulator.RIGHT, Emulator.DOWN});
        assertEquals("the walk ends the step", 124, GameCanvas.lessonTextIds[0]);
        assertEquals(2, GameCanvas.lessonStep);
        ok(1);
        Emulator.press(Emulator.FIRE);
        assertEquals("picking up on the marked cell ends 125", 2, GameCanvas.lessonStep);
        ok(2);
        Emulator.press(new int[] {Emulator.FIRE, Emulator.RIGHT});
        assertEquals("the wrong letter is refused", 28, GameCanvas.lessonStep);
        Emulator.press(new int[] {Emulator.RIGHT, Emulator.FIRE});
        assertEquals("letter 2 put down ends 127", 2, GameCanvas.lessonStep);
        ok(2);
        Emulator.press(new int[] {Emulator.FIRE, Emulator.RIGHT, Emulator.FIRE});
        assertEquals("letter 3 in its place ends 129", 2, GameCanvas.lessonStep);
        // OK through the closing texts (up to 132) until the lesson ends.
        for (int i = 0; i < 6 && GameCanvas.lessonTextIds != null; i++) Emulator.press(Emulator.FIRE);
        assertTrue("back on the tutorial menu", MainMidletStartTest.waitMenu(12));
        assertEquals("lesson 2 is selected", 53, MainMidletStartTest.item());
        assertEquals("lesson 1 is marked done", 1, GameCanvas.tutorialFlags & 7);
        ByteArrayInputStream record = GameCanvas.loadRecord(1);
        record.skip(4);
        assertEquals("record 1 keeps the mark for the next start", 1, record.read() & 7);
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
            public boolean holds() { return GameCanvas.appState == 9 && GameCanvas.lessonStep == 2; }
        }, 10000));
    }

    static void ok(int times) throws Exception {
        for (int i = 0; i < times; i++) Emulator.press(Emulator.FIRE);
    }
}
