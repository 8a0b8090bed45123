import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A new game against the computer: main menu, one player, level (menu 17), loader 15, then the
 * tutorial offer, the points-to-win text and the first turn with board, rack, clock and scores.
 * Also the helpers the other game tests use.
 */
public class MainMidletGameStartTest {
    @Test
    public void newGameAgainstComputerStartsFirstTurn() throws Exception {
        MainMidletStartTest.toMainMenu(Emulator.FIRE);
        MainMidletStartTest.choose(30);
        assertTrue("the level menu", MainMidletStartTest.waitMenu(17));
        MainMidletStartTest.choose(47);
        assertTrue("a single-player game first offers the tutorial", waitPanel(19));
        assertEquals("in game", 9, GameCanvas.appState);
        Emulator.press(Emulator.SOFT2);
        assertTrue("declined: where to find it later", waitPanel(20));
        Emulator.press(Emulator.FIRE);
        assertTrue("then the points to win", waitPanel(27));
        Emulator.press(Emulator.FIRE);
        waitTurn(0);
        assertEquals("the human and the computer", 2, GameCanvas.playerCount);
        assertEquals(0, GameCanvas.aiLevels[0]);
        assertEquals("the computer plays level 2", 2, GameCanvas.aiLevels[1]);
        assertEquals("six tiles dealt", 6, rackSize());
        assertEquals("scores start at 0", 0, GameCanvas.playerScores[0] + GameCanvas.playerScores[1]);
        assertEquals("the clock starts at the set 1:30", 1, GameCanvas.clockMinutes);
        assertTrue(GameCanvas.clockSeconds > 25);
        Thread.sleep(2200);
        assertTrue("and runs down", GameCanvas.clockSeconds < 30 && GameCanvas.clockMinutes == 1);
    }

    /** From a fresh start: one player against the computer at level 46/47/48, up to the first turn. */
    static void newGame(int levelItem) throws Exception {
        MainMidletStartTest.toMainMenu(Emulator.FIRE);
        MainMidletStartTest.choose(30);
        assertTrue(MainMidletStartTest.waitMenu(17));
        MainMidletStartTest.choose(levelItem);
        assertTrue(waitPanel(19));
        Emulator.press(Emulator.SOFT2);
        assertTrue(waitPanel(20));
        Emulator.press(Emulator.FIRE);
        assertTrue(waitPanel(27));
        Emulator.press(Emulator.FIRE);
        waitTurn(0);
    }

    /** Waits until the message panel with the given text is open. */
    static boolean waitPanel(final int text) throws Exception {
        boolean open = Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() { return GameCanvas.actionPending && GameCanvas.actionId == text; }
        }, 15000);
        Thread.sleep(300);
        return open;
    }

    /** Waits until the given player's turn waits for a move. */
    static void waitTurn(final int player) throws Exception {
        assertTrue("turn of player " + player + " (now " + GameCanvas.currentPlayer + ", state " + GameCanvas.turnState + ")",
                Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.appState == 9 && GameCanvas.turnState == 0 && !GameCanvas.actionPending
                        && !GameCanvas.canAct && GameCanvas.currentPlayer == player;
            }
        }, 20000));
        Thread.sleep(200);
    }

    static int rackSize() {
        int n = 0;
        for (int i = 0; i < 7; i++)
            if ((byte) GameCanvas.handTiles[0][i] != -1) n++;
        return n;
    }

    /** Gives the player to move these letters (a tile bag draw no key can choose). */
    static void setRack(String letters) {
        for (int i = 0; i < 7; i++) {
            short tile = i < letters.length() ? (short) (letters.charAt(i) - 'a') : 255;
            GameCanvas.handTiles[0][i] = tile;
            GameCanvas.handTiles[1][i] = tile;
        }
    }

    static char letterAt(int row, int col) {
        int v = GameCanvas.board[row][col] & 31;
        return v == 31 ? ' ' : GameCanvas.alphabet[v];
    }

    static void moveTo(int row, int col) throws Exception {
        while (GameCanvas.boardCursorCol != row) Emulator.press(Emulator.RIGHT);
        while (GameCanvas.boardCursorRow != col) Emulator.press(Emulator.DOWN);
    }

    /** Moves the cursor to the cell, picks a rack tile with FIRE, cycles to the letter with RIGHT, FIRE. */
    static void place(int row, int col, char letter) throws Exception {
        moveTo(row, col);
        Emulator.press(Emulator.FIRE);
        for (int i = 0; i < 7 && letterAt(row, col) != letter; i++) Emulator.press(Emulator.RIGHT);
        assertEquals(letter, letterAt(row, col));
        Emulator.press(Emulator.FIRE);
    }

    /** Places the word from (row, col), down (across false) or across. */
    static void word(int row, int col, boolean across, String letters) throws Exception {
        for (int i = 0; i < letters.length(); i++)
            place(across ? row : row + i, across ? col + i : col, letters.charAt(i));
    }
}
