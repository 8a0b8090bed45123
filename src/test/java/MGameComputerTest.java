import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A computer turn: after the human passes, the hard computer searches the board with the
 * dictionary and plays a word, scored like a human's, and the turn comes back.
 */
public class MGameComputerTest {
    @Test
    public void computerPlaysAWord() throws Exception {
        MGameNewTest.startGame(2);
        assertEquals("hard computer", 3, MainCanvas.cellFlags[1]);
        MGameNewTest.computerReplies(); // an empty move passes
        // A word that reaches a bonus cell clears the board afterwards, so the score tells the move.
        assertTrue("a word of two letters or more is scored", MainCanvas.bufferA[1] >= 2);
        assertEquals(0, MainCanvas.bufferA[0]);
    }
}
