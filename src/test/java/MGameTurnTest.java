import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A human turn and the word check: FIRE takes a tile from the hand onto a free cell, LEFT/RIGHT
 * cycle the hand while it is held, key 0 takes the turn's tiles back; a move that is not a word,
 * not in one line or not on the centre opens its error dialog and is taken back (easy computer:
 * the player tries again); a valid word is scored.
 */
public class MGameTurnTest {
    @Test
    public void placeTakeBackAndCheckWords() throws Exception {
        MGameNewTest.startGame(0);
        MGameNewTest.setHand("tenars");
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.FIRE);
        assertEquals("FIRE offers the first tile", 't', MGameNewTest.letter(2, 3));
        Emulator.press(Emulator.RIGHT);
        assertEquals("RIGHT offers the next one", 'e', MGameNewTest.letter(2, 3));
        Emulator.press(Emulator.FIRE);
        assertEquals("the placed tile leaves the hand", 5, MGameNewTest.handSize());
        Emulator.press('0');
        assertEquals("key 0 takes it back", ' ', MGameNewTest.letter(2, 3));
        assertEquals(6, MGameNewTest.handSize());

        rejected(2, 3, true, 2, 14);   // "te": not in the dictionary
        rejected(0, 0, true, 3, 16);   // "ten" away from the centre
        rejected(4, 6, true, 3, 16);   // and in the last row and column
        MGameNewTest.word(3, 3, true, 1); // t on the centre
        MGameNewTest.word(4, 4, true, 1); // e beside it, not in its line
        Emulator.press(Emulator.SOFT1);
        expectDialog(16);
        MGameNewTest.waitTurn(0);

        MGameNewTest.word(2, 3, true, 3);
        Emulator.press(Emulator.SOFT1);
        MGameNewTest.waitFor("the computer's turn", new Emulator.Condition() {
            public boolean holds() { return MainCanvas.currentPlayer == 1; }
        }, 10000);
        assertEquals("ten", "" + MGameNewTest.letter(2, 3) + MGameNewTest.letter(3, 3) + MGameNewTest.letter(4, 3));
        assertEquals("the word is the player's", 0, MGameNewTest.owner(3, 3));
        assertEquals("three letters, three points", 3, MainCanvas.playerScores[0]);
    }

    static void rejected(int x, int y, boolean across, int length, int dialog) throws Exception {
        MGameNewTest.word(x, y, across, length);
        Emulator.press(Emulator.SOFT1);
        expectDialog(dialog);
        for (int i = 0; i < 7; i++)
            for (int j = 0; j < 7; j++)
                if ((MainCanvas.board[i][j] & 0x20) != 0)
                    assertTrue("each rejected tile is marked", (MainCanvas.board[i][j] & 0x400) != 0);
        MGameNewTest.waitTurn(0);
        assertEquals("the move is taken back", 0, MGameNewTest.letters());
        assertEquals(6, MGameNewTest.handSize());
    }

    static void expectDialog(final int dialog) throws Exception {
        MGameNewTest.waitFor("error dialog " + dialog, new Emulator.Condition() {
            public boolean holds() { return MainCanvas.dialogText == dialog; }
        }, 5000);
    }
}
