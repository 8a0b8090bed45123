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
        assertTrue("and scored", GameCanvas.cellTally[1] >= 2);
        String across = "", down = "";
        for (int i = 0; i < 7; i++) {
            across += MainMidletGameStartTest.letterAt(3, i);
            down += MainMidletGameStartTest.letterAt(i, 3);
        }
        String word = (across.trim().length() > 1 ? across : down).trim();
        byte[] b = word.getBytes();
        GameCanvas.startDecode(b, b.length);
        assertEquals(word + " is in the dictionary", 1, GameCanvas.decodeStatus);
    }
}
