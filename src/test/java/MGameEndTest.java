import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/**
 * End of game: the human's word reaches the points to win (lowered to 3 here), the win shows with
 * the final score from computeFinalScore, the best score is saved in record 2, and the game goes
 * back to the main menu.
 */
public class MGameEndTest {
    @Test
    public void winComputesAndSavesTheScore() throws Exception {
        MGameNewTest.startGame(0);
        MainCanvas.pointsToWin = 3; // the options go no lower than 15
        MGameNewTest.setHand("tenars");
        MGameNewTest.word(2, 3, true, 3);
        Emulator.press(Emulator.SOFT1);
        MGameNewTest.waitFor("the result", new Emulator.Condition() {
            public boolean holds() { return MainCanvas.dialogText == 22 || MainCanvas.dialogText == 23; }
        }, 10000);
        assertEquals("you win", 22, MainCanvas.dialogText);
        assertEquals(0, MainCanvas.currentPlayer);
        assertTrue("the final score is computed", MainCanvas.currentScore > 0);
        assertEquals("and is the best", MainCanvas.currentScore, MainCanvas.highScore);
        int score = MainCanvas.highScore;
        Emulator.press(Emulator.FIRE);
        MGameNewTest.waitFor("game over", new Emulator.Condition() {
            public boolean holds() { return MainCanvas.dialogText == 25; }
        }, 5000);
        Emulator.press(Emulator.FIRE);
        MGameNewTest.waitFor("main menu", new Emulator.Condition() {
            public boolean holds() { return MainCanvas.currentState == 7 && MainCanvas.currentPage == 3; }
        }, 10000);
        DataInputStream in = new DataInputStream(MainCanvas.readRecord(2));
        assertEquals("record 2 holds the best score", score, in.readInt());
    }
}
