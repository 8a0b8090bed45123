/*
 * Plays "cat" against the computer at level item 46, puts down one more letter without playing it,
 * and records the board, rack, scores and turn count. It then leaves through the pause menu with a
 * save, continues from the main menu, and compares the restored game with that record. Because the
 * board copy is taken before the pending letter goes down, an equal board proves that the letter
 * was not saved.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Save and continue: leaving a game against the computer through "Main menu" (99, confirmed with
 * 101) saves it to record 3 (menu 24, performAction 6); "Continue" restores board, rack, scores,
 * player and counters.
 */
public class MainMidletGameSaveTest {
    @Test
    public void leaveSavesAndContinueRestores() throws Exception {
        MainMidletGameStartTest.newGame(46);
        MainMidletGameStartTest.setRack("catxxx");
        MainMidletGameStartTest.word(3, 3, true, "cat");
        Emulator.press(Emulator.SOFT1);
        MainMidletGameStartTest.waitTurn(0);
        // A letter put down but not played yet is not saved.
        int cell = 0;
        while (MainMidletGameStartTest.letterAt(cell / 7, cell % 7) != ' ') cell++;
        // The copy is taken before place below, so the restored board must not hold the pending
        // letter.
        short[][] board = new short[7][];
        for (int i = 0; i < 7; i++) board[i] = (short[]) GameCanvas.board[i].clone();
        // The letter is taken from rack slot 0, so it is always a tile the player holds.
        MainMidletGameStartTest.place(cell / 7, cell % 7, (char) ('a' + GameCanvas.handTiles[0][0]));
        // The rack is copied from row 1 after the placement and compared with row 0 after the
        // restore, so row 0 must come back equal to row 1.
        short[] rack = (short[]) GameCanvas.handTiles[1].clone();
        byte[] scores = (byte[]) GameCanvas.playerScores.clone();
        int turns = GameCanvas.humanTurns;
        MainMidletGameMenuTest.openMenu();
        MainMidletStartTest.choose(99);
        assertTrue(MainMidletGameMenuTest.waitMenu(22));
        Emulator.press(Emulator.FIRE);
        assertTrue("save?", MainMidletGameMenuTest.waitMenu(24));
        Emulator.press(Emulator.FIRE);
        assertTrue("back at the main menu", MainMidletStartTest.waitMenu(3));
        // Once a save exists, the main menu opens on Continue (28) rather than on one player (30).
        assertEquals("continue is offered", 28, MainMidletStartTest.item());
        Emulator.press(Emulator.FIRE);
        assertTrue("the points to win again", MainMidletGameStartTest.waitPanel(27));
        Emulator.press(Emulator.FIRE);
        MainMidletGameStartTest.waitTurn(0);
        for (int i = 0; i < 7; i++)
            assertArrayEquals("board row " + i, board[i], GameCanvas.board[i]);
        for (int i = 0; i < 6; i++)
            assertEquals("rack slot " + i, (byte) rack[i], (byte) GameCanvas.handTiles[0][i]);
        assertEquals(scores[0], GameCanvas.playerScores[0]);
        assertEquals(scores[1], GameCanvas.playerScores[1]);
        // Level item 46 gives the computer level 1.
        assertEquals("the computer is still the opponent", 1, GameCanvas.aiLevels[1]);
        // The restore adds one to humanTurns: with 4 turns saved, 5 is expected.
        assertEquals(turns + 1, GameCanvas.humanTurns);
    }
}
