import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A two-player game (menu 4): each player in turn with the hand-over page (text 17), a failed
 * word passes the turn (no second try outside the easy level), and the first to the points to win
 * ends the game with text 24, then the main menu.
 */
public class MainMidletGameMultiTest {
    @Test
    public void twoPlayersTakeTurnsToTheEnd() throws Exception {
        MainMidletStartTest.toMainMenu(Emulator.FIRE);
        MainMidletStartTest.choose(31);
        assertTrue(MainMidletStartTest.waitMenu(4));
        MainMidletStartTest.choose(38);
        assertTrue("no tutorial offer, the points to win", MainMidletGameStartTest.waitPanel(27));
        Emulator.press(Emulator.FIRE);
        MainMidletGameStartTest.waitTurn(0);
        assertEquals(2, GameCanvas.playerCount);
        assertEquals("two humans", 0, GameCanvas.aiLevels[0] + GameCanvas.aiLevels[1]);
        MainMidletGameStartTest.setRack("catxxx");
        MainMidletGameStartTest.word(3, 3, true, "ct");
        Emulator.press(Emulator.SOFT1);
        assertTrue(MainMidletGameStartTest.waitPanel(14));
        Emulator.press(Emulator.FIRE);
        assertTrue("pass the phone", MainMidletGameStartTest.waitPanel(17));
        assertEquals("to player 2", "Player 2", GameCanvas.getLabel(12));
        Emulator.press(Emulator.FIRE);
        MainMidletGameStartTest.waitTurn(1);
        MainMidletGameStartTest.setRack("catxxx");
        MainMidletGameStartTest.word(3, 3, true, "cat");
        Emulator.press(Emulator.SOFT1);
        assertTrue(MainMidletGameStartTest.waitPanel(17));
        assertEquals(3, GameCanvas.playerScores[1]);
        Emulator.press(Emulator.FIRE);
        MainMidletGameStartTest.waitTurn(0);
        // Player 1 needs 2 points; "at" down onto player 2's t gives them.
        GameCanvas.playerScores[0] = (byte) (GameCanvas.threshold - 2);
        MainMidletGameStartTest.setRack("axxxxx");
        MainMidletGameStartTest.place(2, 5, 'a');
        Emulator.press(Emulator.SOFT1);
        assertTrue("player 1 wins", MainMidletGameStartTest.waitPanel(24));
        assertEquals("Player 1", GameCanvas.getLabel(12));
        assertEquals(2, GameCanvas.playerScores[1]);
        Emulator.press(Emulator.FIRE);
        assertTrue("back to the main menu", MainMidletStartTest.waitMenu(3));
    }
}
