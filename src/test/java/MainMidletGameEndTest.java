import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/**
 * End of a game against the computer: the player who reaches the points to win ends it, the
 * result and final score pages follow, and the best score is saved in record 2.
 */
public class MainMidletGameEndTest {
    @Test
    public void reachingPointsToWinEndsGameAndSavesBest() throws Exception {
        MainMidletGameStartTest.newGame(46);
        // Many turns would be needed to get there; the score is set just below the points to win.
        GameCanvas.playerScores[0] = (byte) (GameCanvas.threshold - 3);
        MainMidletGameStartTest.setRack("catxxx");
        MainMidletGameStartTest.word(3, 3, true, "cat");
        Emulator.press(Emulator.SOFT1);
        assertTrue("the win page", MainMidletGameStartTest.waitPanel(22));
        assertEquals(GameCanvas.threshold, GameCanvas.playerScores[0]);
        int best = GameCanvas.highScore;
        assertTrue("a final score", best > 0);
        assertEquals("text 22 shows it", "" + GameCanvas.scoreValue, GameCanvas.getLabel(1));
        Emulator.press(Emulator.FIRE);
        assertTrue("the final score page", MainMidletGameStartTest.waitPanel(25));
        Emulator.press(Emulator.FIRE);
        assertTrue("back to the main menu", MainMidletStartTest.waitMenu(3));
        DataInputStream in = new DataInputStream(GameCanvas.loadRecord(2));
        assertEquals("best score in record 2", best, in.readInt());
        assertEquals("no saved game offered", 0, GameCanvas.packedSettings & 0x2000);
    }
}
