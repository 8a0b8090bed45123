import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Captures and scoring: the word takes the other player's letters it covers with their points,
 * and a placed letter on a bonus cell earns a bonus point; a word over an anchor cell (a corner or
 * an edge middle) moves the bonus into the score and clears the board.
 */
public class MainMidletGameCaptureTest {
    @Test
    public void wordTakesLettersAndAnchorPaysBonusAndClearsBoard() throws Exception {
        MainMidletGameStartTest.newGame(46);
        // The computer's "at" in the centre row (cells it owns, 2 points).
        GameCanvas.board[3][3] = (short) ((1 << 6) + 'a' - 'a');
        GameCanvas.board[3][4] = (short) ((1 << 6) + 't' - 'a');
        GameCanvas.playerScores[1] = 2;
        MainMidletGameStartTest.setRack("agxxxx");
        MainMidletGameStartTest.word(4, 4, false, "ag");
        Emulator.press(Emulator.SOFT1);
        MainMidletGameStartTest.waitTurn(1);
        assertEquals("tag: a and g, and t taken over", 3, GameCanvas.playerScores[0]);
        assertEquals(1, GameCanvas.playerScores[1]);
        assertEquals("t is now the player's", 0, (GameCanvas.board[3][4] & 0xC0) >> 6);
        assertEquals("g on the bonus cell (5,4)", 1, GameCanvas.pendingPoints[0]);

        // Back to the human: "cas" from the left edge (anchor cell 3,0) onto the computer's t.
        MainMidletGameStartTest.waitTurn(0);
        GameCanvas.board = new short[7][7];
        for (int i = 0; i < 7; i++)
            for (int j = 0; j < 7; j++)
                GameCanvas.board[i][j] = 255;
        GameCanvas.board[3][3] = (short) ((1 << 6) + 't' - 'a');
        GameCanvas.playerScores[0] = 0;
        GameCanvas.playerScores[1] = 1;
        GameCanvas.pendingPoints[0] = 1;
        MainMidletGameStartTest.setRack("casxxx");
        MainMidletGameStartTest.word(3, 0, true, "cas");
        Emulator.press(Emulator.SOFT1);
        MainMidletGameStartTest.waitTurn(1);
        assertEquals("cast: 3 letters placed, t taken and the bonus point", 5, GameCanvas.playerScores[0]);
        assertEquals(0, GameCanvas.pendingPoints[0]);
        for (int i = 0; i < 7; i++)
            for (int j = 0; j < 7; j++)
                assertEquals("the anchor cleared the board", 31, GameCanvas.board[i][j] & 31);
    }
}
