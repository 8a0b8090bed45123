/*
 * Walks one human turn against the computer on the 7x7 board: it moves the cursor, picks and
 * cycles a rack tile, takes it back with key 0, then plays "cat" and checks the owner bits, the
 * score and the refilled rack.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A human turn: the arrows move the cursor, FIRE offers a rack tile, RIGHT offers the next one, FIRE places it, key 0 takes the turn back, OK ends the turn. */
public class MainMidletGameTurnTest {
    @Test
    public void placeCycleTakeBackAndConfirm() throws Exception {
        MainMidletGameStartTest.newGame(46);
        MainMidletGameStartTest.setRack("catdog");
        assertEquals("the cursor starts in the centre", 3, GameCanvas.boardCursorCol);
        Emulator.press(Emulator.DOWN);
        // DOWN raises boardCursorRow from the centre row 3 to 4, and UP returns it to 3 before the
        // tile is picked.
        assertEquals(4, GameCanvas.boardCursorRow);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        assertEquals("FIRE on an empty cell offers the first tile", 'c', MainMidletGameStartTest.letterAt(3, 3));
        Emulator.press(Emulator.RIGHT);
        assertEquals("RIGHT offers the next tile", 'a', MainMidletGameStartTest.letterAt(3, 3));
        Emulator.press(Emulator.FIRE);
        // Rack slots are shorts, and an empty slot holds 255, which reads as -1 through the byte
        // cast.
        assertEquals("the placed tile leaves the rack", -1, (byte) GameCanvas.handTiles[0][1]);
        Emulator.press('0');
        assertEquals("key 0 takes it back", ' ', MainMidletGameStartTest.letterAt(3, 3));
        // The take-back puts 'a' into the same slot 1 it left.
        assertEquals('a', GameCanvas.alphabet[GameCanvas.handTiles[0][1]]);
        MainMidletGameStartTest.word(3, 3, true, "cat");
        Emulator.press(Emulator.SOFT1);
        MainMidletGameStartTest.waitTurn(1);
        // Bits 6-7 of a board cell hold the owner, and 0 is player 0.
        assertEquals("the word stays on the board as the player's", 0, (GameCanvas.board[3][5] & 0xC0) >> 6);
        assertEquals("three letters, three points", 3, GameCanvas.playerScores[0]);
        assertEquals("the rack is filled up again for the next turn", 6, MainMidletGameStartTest.rackSize());
    }
}
