import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Hot-seat game for two: the "pass the phone" dialog names the next player; a word that covers
 * the other player's letter captures it; `*` shows the scores; when every player passes the hand
 * is dealt anew and play goes on.
 */
public class MGameHotSeatTest {
    @Test
    public void twoPlayersCaptureShowScoresAndRedeal() throws Exception {
        MGameNewTest.startHotSeat(2);
        assertEquals(2, MainCanvas.playerCount);
        assertEquals("both players are human", 0, MainCanvas.playerLevels[1]);
        MGameNewTest.setHand("tenars");
        MGameNewTest.word(2, 3, true, 3);
        Emulator.press(Emulator.SOFT1);
        handOver(1);

        MGameNewTest.setHand("atsrnd");
        MGameNewTest.word(3, 3, false, 3); // "eat" down from player 1's e
        Emulator.press(Emulator.SOFT1);
        handOver(0);
        assertEquals("eat", "" + MGameNewTest.letter(3, 3) + MGameNewTest.letter(3, 4) + MGameNewTest.letter(3, 5));
        assertEquals("the e is captured", 1, MGameNewTest.owner(3, 3));
        assertEquals("player 1 keeps t and n", 2, MainCanvas.playerScores[0]);
        assertEquals("player 2 scores e, a, t", 3, MainCanvas.playerScores[1]);

        Emulator.press('*');
        assertTrue("* shows the scores", MainCanvas.alertShown && MainCanvas.currentPage == 28);
        Emulator.press(Emulator.FIRE);
        assertTrue(!MainCanvas.alertShown);

        Emulator.press(Emulator.SOFT1); // both pass
        handOver(1);
        Emulator.press(Emulator.SOFT1);
        handOver(0);
        assertEquals("a new hand is dealt", 6, MGameNewTest.handSize());
        assertEquals("the board stays", 5, MGameNewTest.letters());
    }

    static void handOver(final int next) throws Exception {
        MGameNewTest.waitFor("pass the phone to player " + (next + 1), new Emulator.Condition() {
            public boolean holds() { return MainCanvas.dialogText == 17; }
        }, 15000);
        assertEquals(next, MainCanvas.currentPlayer);
        Emulator.press(Emulator.FIRE);
        MGameNewTest.waitTurn(next);
    }
}
