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
        assertEquals("hard computer", 3, MainCanvas.playerLevels[1]);
        MGameNewTest.computerReplies(); // an empty move passes
        // A word that reaches a bonus cell clears the board afterwards, so the score tells the move.
        assertTrue("a word of two letters or more is scored", MainCanvas.playerScores[1] >= 2);
        assertEquals(0, MainCanvas.playerScores[0]);

        // A word put before a free cell takes in the board letters after it: "ox" before each e
        // (at 2,4 and 3,4, for one) would read "oxe", so this hand has no move.
        MainMidletGameComputerTest.oxePairs(MainCanvas.board);
        MGameNewTest.setHand("xxxooo");
        MGameNewTest.computerReplies();
        assertEquals("the computer passes: no word ending on a board letter", 6, MGameNewTest.letters());

        // Late in the game the bag holds one tile for the hand's four gaps: it alone is dealt.
        lastTile('t');
        handOf("ca");
        Emulator.press(Emulator.SOFT1);
        Emulator.Condition computersTurn = new Emulator.Condition() {
            public boolean holds() { return MainCanvas.currentPlayer == 1 && MainCanvas.nextState == 0 && !MainCanvas.newTurnPending; }
        };
        MGameNewTest.waitFor("the computer's turn", computersTurn, 10000);
        assertEquals("c, a and the last t", 3, MGameNewTest.handSize());

        // A fourth t is dealt when the bag holds nothing else.
        MGameNewTest.waitTurn(0);
        lastTile('t');
        handOf("ttt");
        Emulator.press(Emulator.SOFT1);
        MGameNewTest.waitFor("the computer's turn", computersTurn, 10000);
        assertEquals(4, MGameNewTest.handSize());
    }

    /** Puts the letters into the hand and empties its other slots. */
    static void handOf(String letters) {
        MGameNewTest.setHand(letters);
        for (int i = letters.length(); i < 6; i++) {
            MainCanvas.handTiles[0][i] = 255;
            MainCanvas.handTiles[1][i] = -1;
        }
    }

    /** Leaves one tile in the bag. */
    static void lastTile(char letter) {
        for (int i = 0; i < MainCanvas.cardCounts.length; i++)
            MainCanvas.cardCounts[i] = 0;
        MainCanvas.cardCounts[letter - 'a'] = 1;
    }
}
