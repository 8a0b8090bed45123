import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Lesson 2 sets up its board; leaving a lesson (right soft key, confirm) returns to the tutorial menu. */
public class MainMidletTutorialLeaveTest {
    @Test
    public void leavingReturnsToTheTutorialMenu() throws Exception {
        MainMidletTutorialFinishTest.startLesson(1);
        assertEquals(133, GameCanvas.actionQueue[0]);
        assertEquals("the lesson's board: b of beetle", 65, GameCanvas.board[5][1] & 0xff);
        assertEquals("l of able", 11, GameCanvas.board[4][3] & 0xff);
        Emulator.press(Emulator.SOFT2);
        assertEquals("the leave question shows", 21, GameCanvas.actionId);
        Emulator.press(Emulator.FIRE);
        assertTrue("back on the tutorial menu", MainMidletStartTest.waitMenu(12));
        assertEquals("lesson 2 stays selected", 53, MainMidletStartTest.item());
        assertEquals("no lesson counts as done", 0, GameCanvas.flagBits & 7);
        assertTrue(!GameCanvas.inGame);
    }
}
