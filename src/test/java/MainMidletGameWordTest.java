import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The word check (checkPlayerMove): the centre alone, a first word off the centre, a word not in the
 * dictionary each show their panel and the letters go back (the easy level lets the player try
 * again); a valid word is scored. At level 2 a failed word passes the turn.
 */
public class MainMidletGameWordTest {
    @Test
    public void failedChecksShowTheirPanelAndTakeTheMoveBack() throws Exception {
        MainMidletGameStartTest.newGame(46);
        MainMidletGameStartTest.setRack("catdog");
        MainMidletGameStartTest.place(3, 3, 'c');
        check(15, 5);
        MainMidletGameStartTest.word(0, 0, true, "cat");
        check(16, 1);
        MainMidletGameStartTest.word(3, 3, true, "ct");
        check(14, 2);
        assertEquals("text 14 names the word", "CT", GameCanvas.getLabel(9));
        MainMidletGameStartTest.word(2, 3, false, "dog");
        Emulator.press(Emulator.SOFT1);
        MainMidletGameStartTest.waitTurn(1);
        assertEquals(0, GameCanvas.moveResult);
        assertEquals('g', MainMidletGameStartTest.letterAt(4, 3));
        assertEquals(3, GameCanvas.playerScores[0]);
    }

    /** OK sends the move: the panel shows, the letters go back, and the same player tries again. */
    static void check(int text, int outcome) throws Exception {
        Emulator.press(Emulator.SOFT1);
        assertTrue("panel " + text, MainMidletGameStartTest.waitPanel(text));
        assertEquals(outcome, GameCanvas.moveResult);
        Emulator.press(Emulator.FIRE);
        MainMidletGameStartTest.waitTurn(0);
        assertEquals("the rack is whole again", 6, MainMidletGameStartTest.rackSize());
        for (int i = 0; i < 7; i++)
            for (int j = 0; j < 7; j++)
                assertEquals(' ', MainMidletGameStartTest.letterAt(i, j));
    }
}
