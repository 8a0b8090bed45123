import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A two-player game ends when a player reaches the points to win: the winner's result, then the menu. */
public class MGameHotSeatEndTest {
    @Test
    public void reachingPointsToWinEndsTheGame() throws Exception {
        MGameNewTest.startHotSeat(2);
        MGameNewTest.setHand("tenars");
        MGameNewTest.word(2, 3, true, 3);
        Emulator.press(Emulator.SOFT1);
        MGameHotSeatTest.handOver(1);
        MainCanvas.pointsToWin = 3; // the options go no lower than 15
        MGameNewTest.setHand("atsrnd");
        MGameNewTest.word(3, 3, false, 3);
        Emulator.press(Emulator.SOFT1);
        MGameNewTest.waitFor("the result", new Emulator.Condition() {
            public boolean holds() { return MainCanvas.dialogText == 24; }
        }, 15000);
        assertEquals("player 2 has won", 1, MainCanvas.currentPlayer);
        Emulator.press(Emulator.FIRE);
        MGameNewTest.waitFor("main menu", new Emulator.Condition() {
            public boolean holds() { return MainCanvas.currentState == 7 && MainCanvas.currentPage == 3; }
        }, 15000);
    }
}
