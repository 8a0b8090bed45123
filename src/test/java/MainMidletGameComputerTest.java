import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A computer turn: after the human passes, the computer (level 3, which never passes at random)
 * searches the board over several frames with the dictionary and plays a word through the centre
 * (a short one, so no anchor cell clears the board).
 */
public class MainMidletGameComputerTest {
    @Test
    public void computerSearchesAndPlaysAWord() throws Exception {
        MainMidletGameStartTest.newGame(48);
        // Level 3 still passes at once on 1 roll in 101: then it gets a second turn.
        for (int turn = 0; turn < 2 && MainMidletGameStartTest.letterAt(3, 3) == ' '; turn++) {
            MainMidletGameStartTest.setRack("catxxx");
            long start = System.currentTimeMillis();
            Emulator.press(Emulator.SOFT1);
            MainMidletGameStartTest.waitTurn(0);
            assertTrue("the computer takes its time", System.currentTimeMillis() - start > 2700);
        }
        assertTrue("its word covers the centre", MainMidletGameStartTest.letterAt(3, 3) != ' ');
        assertEquals("owned by the computer", 1, (GameCanvas.board[3][3] & 0xC0) >> 6);
        assertTrue("and scored", GameCanvas.playerScores[1] >= 2);
        String across = "", down = "";
        for (int i = 0; i < 7; i++) {
            across += MainMidletGameStartTest.letterAt(3, i);
            down += MainMidletGameStartTest.letterAt(i, 3);
        }
        String word = (across.trim().length() > 1 ? across : down).trim();
        byte[] b = word.getBytes();
        GameCanvas.lookUpWord(b, b.length);
        assertEquals(word + " is in the dictionary", 1, GameCanvas.decodeStatus);

        // A word put before a free cell takes in the board letters after it: "ox" before each e
        // (at 2,4 and 3,4, for one) would read "oxe", so this rack has no move.
        MainMidletGameStartTest.waitTurn(0);
        oxePairs(GameCanvas.board);
        MainMidletGameStartTest.setRack("xxxooo");
        Emulator.press(Emulator.SOFT1);
        MainMidletGameStartTest.waitTurn(1);
        MainMidletGameStartTest.waitTurn(0);
        int letters = 0;
        for (int i = 0; i < 7; i++)
            for (int j = 0; j < 7; j++)
                if (MainMidletGameStartTest.letterAt(i, j) != ' ') letters++;
        assertEquals("the computer passes: no word ending on a board letter", 6, letters);

        // Late in the game the bag holds one tile for the rack's four gaps: it alone is dealt.
        lastTile('t');
        MainMidletGameStartTest.setRack("ca");
        Emulator.press(Emulator.SOFT1);
        MainMidletGameStartTest.waitTurn(1);
        assertEquals("c, a and the last t", 3, MainMidletGameStartTest.rackSize());

        // A fourth t is dealt when the bag holds nothing else.
        MainMidletGameStartTest.waitTurn(0);
        lastTile('t');
        MainMidletGameStartTest.setRack("ttt");
        Emulator.press(Emulator.SOFT1);
        MainMidletGameStartTest.waitTurn(1);
        assertEquals(4, MainMidletGameStartTest.rackSize());
    }

    /** Empties the board (either version's) but for three pairs of an o and an e diagonally below it. */
    static void oxePairs(short[][] board) {
        for (int i = 0; i < 7; i++)
            for (int j = 0; j < 7; j++)
                board[i][j] = 255;
        board[3][3] = board[5][1] = board[1][5] = (short) ('o' - 'a');
        board[4][4] = board[6][2] = board[2][6] = (short) ('e' - 'a');
    }

    /** Leaves one tile in the bag. */
    static void lastTile(char letter) {
        for (int i = 0; i < GameCanvas.tilePool.length; i++)
            GameCanvas.tilePool[i] = 0;
        GameCanvas.tilePool[letter - 'a'] = 1;
    }
}
