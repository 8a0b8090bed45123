/*
 * Drives lesson 2 through the emulator by key presses: it places each letter the lesson asks for,
 * submits the word, waits for the opponent's turn, then leaves the lesson and checks the tutorial
 * menu. It reuses startLesson and ok from the finish test, moveTo from the game-start test and
 * waitMenu and item from the start test, reading GameCanvas statics directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Lesson 2 sets up its board; the word asked at text 139 scores for the player, takes the
 * opponent's letter and passes the turn; leaving a lesson (right soft key, confirm) returns to
 * the tutorial menu.
 */
public class MainMidletTutorialLeaveTest {
    @Test
    public void leavingReturnsToTheTutorialMenu() throws Exception {
        MainMidletTutorialFinishTest.startLesson(1);
        assertEquals(133, GameCanvas.lessonTextIds[0]);
        assertEquals("the lesson's board: b of beetle", 65, GameCanvas.board[5][1] & 0xff);
        assertEquals("l of able", 11, GameCanvas.board[4][3] & 0xff);
        MainMidletTutorialFinishTest.ok(6);
        assertEquals("text 139 asks for a word", 30, GameCanvas.lessonStep);
        // Places at most three letters, stopping early once lessonTargetSlot is -1; each pass
        // moves to the target cell, picks it, then steps right up to six times until the asked
        // hand slot is selected.
        for (int n = 0; n < 3 && GameCanvas.lessonTargetSlot != -1; n++) {
            int slot = GameCanvas.lessonTargetSlot;
            MainMidletGameStartTest.moveTo(GameCanvas.lessonTargetCol, GameCanvas.lessonTargetRow);
            Emulator.press(Emulator.FIRE);
            for (int i = 0; i < 6 && GameCanvas.handSlot != slot; i++) Emulator.press(Emulator.RIGHT);
            Emulator.press(Emulator.FIRE);
        }
        // The opponent's reply comes later, so the check polls for up to 5000 ms.
        Emulator.press(Emulator.SOFT1);
        assertTrue("the turn passes to the opponent", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() { return GameCanvas.currentPlayer == 1 && GameCanvas.lessonStep == 2; }
        }, 5000));
        assertEquals("four letters score, one of them the opponent's", 7, GameCanvas.playerScores[0]);
        assertEquals(5, GameCanvas.playerScores[1]);
        Emulator.press(Emulator.SOFT2);
        assertEquals("the leave question shows", 21, GameCanvas.actionId);
        Emulator.press(Emulator.FIRE);
        assertTrue("back on the tutorial menu", MainMidletStartTest.waitMenu(12));
        assertEquals("lesson 2 stays selected", 53, MainMidletStartTest.item());
        // Only the low three bits are checked.
        assertEquals("no lesson counts as done", 0, GameCanvas.tutorialFlags & 7);
        assertTrue(!GameCanvas.inTutorial);
    }
}
