import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The turn clock blinks in its last seconds and, when it runs out, sends the letters placed as the move. */
public class MainMidletGameClockTest {
    @Test
    public void clockBlinksAndEndsTheTurn() throws Exception {
        MainMidletGameStartTest.newGame(46);
        MainMidletGameStartTest.setRack("catxxx");
        MainMidletGameStartTest.word(3, 3, true, "cat");
        // The shortest settable time is 0:25; the clock is put near its end instead of waiting.
        GameCanvas.clockMinutes = 0;
        GameCanvas.clockSeconds = 3;
        assertTrue("the digits blink", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() { return GameCanvas.clockDigitsHidden; }
        }, 2000));
        MainMidletGameStartTest.waitTurn(1);
        assertEquals("without OK the letters placed were played", 3, GameCanvas.playerScores[0]);
    }
}
