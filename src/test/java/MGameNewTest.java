import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * New game against the computer: main menu, new game, difficulty, then the board, the hand and
 * the clock of the human's first turn. The static helpers are shared by the other MGame tests.
 */
public class MGameNewTest {
    @Test
    public void newGameShowsBoardHandAndClock() throws Exception {
        startGame(1);
        assertEquals("in game", 9, MainCanvas.currentState);
        assertEquals("the human and a computer of level 2", 0, MainCanvas.playerLevels[0]);
        assertEquals(2, MainCanvas.playerLevels[1]);
        assertEquals(2, MainCanvas.playerCount);
        assertEquals("the board starts empty", 0, letters());
        assertEquals("the hand is dealt", 6, handSize());
        assertEquals("the clock shows the default 1:30", 1, MainCanvas.countdownMinutes);
        int seconds = MainCanvas.countdownSeconds;
        assertTrue(seconds > 20 && seconds <= 30);
        Thread.sleep(2500);
        assertTrue("and runs down", MainCanvas.countdownSeconds < seconds);
    }

    // ---- helpers for the MGame tests ----

    /** Starts M and waits for the main menu (page 3). */
    public static void toMenu() throws Exception {
        Emulator.start("M", 208, 208);
        waitFor("sound page", new Emulator.Condition() {
            public boolean holds() { return MainCanvas.currentState == 7 && MainCanvas.currentPage == 0; }
        }, 15000);
        Thread.sleep(1000);
        press(Emulator.FIRE, new Emulator.Condition() {
            public boolean holds() { return MainCanvas.currentPage != 0; }
        });
        waitFor("main menu", new Emulator.Condition() {
            public boolean holds() { return MainCanvas.currentState == 7 && MainCanvas.currentPage == 3; }
        }, 15000);
        Thread.sleep(1000);
    }

    /** Main menu, new game, difficulty (0..2 steps down), declines the tutorial, waits for the turn. */
    public static void startGame(int downs) throws Exception {
        toMenu();
        press(Emulator.FIRE, onPage(17));
        Thread.sleep(500);
        for (int i = 0; i < downs; i++) Emulator.press(Emulator.DOWN);
        press(Emulator.FIRE, new Emulator.Condition() {
            public boolean holds() { return MainCanvas.currentPage != 17; }
        });
        waitFor("tutorial offer", new Emulator.Condition() {
            public boolean holds() { return MainCanvas.currentState == 9 && MainCanvas.dialogText == 19; }
        }, 15000);
        press(Emulator.SOFT2, new Emulator.Condition() { // no tutorial
            public boolean holds() { return MainCanvas.dialogText == 20; }
        });
        press(Emulator.FIRE, new Emulator.Condition() {
            public boolean holds() { return MainCanvas.dialogText != 20; }
        });
        waitTurn(0);
    }

    /** Main menu, multiplayer, number of players (2..4), waits for the first turn. */
    public static void startHotSeat(int players) throws Exception {
        toMenu();
        Emulator.press(Emulator.DOWN);
        press(Emulator.FIRE, onPage(4));
        Thread.sleep(500);
        for (int i = 2; i < players; i++) Emulator.press(Emulator.DOWN);
        press(Emulator.FIRE, new Emulator.Condition() {
            public boolean holds() { return MainCanvas.currentPage != 4; }
        });
        waitTurn(0);
    }

    /** Ends the human's move with the left soft key and waits until the computer has moved and the turn is back. */
    public static void computerReplies() throws Exception {
        Emulator.press(Emulator.SOFT1);
        waitFor("the computer's turn", new Emulator.Condition() {
            public boolean holds() { return MainCanvas.currentPlayer == 1; }
        }, 10000);
        waitTurn(0);
    }

    /** Presses a key until it takes effect: a key can be lost between two frames of the game loop. */
    public static void press(int key, Emulator.Condition done) throws Exception {
        for (int i = 0; i < 3; i++) {
            Emulator.press(key);
            if (Emulator.waitFor(done, 2000)) return;
        }
        waitFor("key " + key + " to take effect", done, 0);
    }

    public static Emulator.Condition onPage(final int page) {
        return new Emulator.Condition() {
            public boolean holds() { return MainCanvas.currentPage == page; }
        };
    }

    /** Waits for a menu page and lets it settle before keys. */
    public static void toPage(final int page) throws Exception {
        waitFor("page " + page, new Emulator.Condition() {
            public boolean holds() { return MainCanvas.currentPage == page; }
        }, 10000);
        Thread.sleep(500);
    }

    /** Waits until player p may move: no dialog, no animation, state 0. */
    public static void waitTurn(final int p) throws Exception {
        waitFor("turn of player " + p, new Emulator.Condition() {
            public boolean holds() {
                return MainCanvas.currentState == 9 && MainCanvas.nextState == 0 && MainCanvas.dialogText == -1
                        && MainCanvas.currentPlayer == p && MainCanvas.delayMs == 0 && !MainCanvas.newTurnPending;
            }
        }, 20000);
    }

    public static void waitFor(String what, Emulator.Condition c, long ms) throws Exception {
        assertTrue("waited for " + what + " (state " + MainCanvas.currentState + ", page " + MainCanvas.currentPage
                + ", turn state " + MainCanvas.nextState + ", dialog " + MainCanvas.dialogText + ")", Emulator.waitFor(c, ms));
    }

    /** Puts the letters of s into the hand (the hand is dealt at random). */
    public static void setHand(String s) {
        for (int i = 0; i < s.length(); i++) {
            short v = (short) ((MainCanvas.handTiles[0][i] & 0xFF00) | (s.charAt(i) - 'a'));
            MainCanvas.handTiles[0][i] = v;
            MainCanvas.handTiles[1][i] = (short) (s.charAt(i) - 'a');
        }
    }

    /** Moves the cursor to (x, y) and puts the hand's tiles, in order, on the free cells of a line. */
    public static void word(int x, int y, boolean across, int length) throws Exception {
        while (MainCanvas.boardCursorRow != x) Emulator.press(MainCanvas.boardCursorRow < x ? Emulator.RIGHT : Emulator.LEFT);
        while (MainCanvas.boardCursorCol != y) Emulator.press(MainCanvas.boardCursorCol < y ? Emulator.DOWN : Emulator.UP);
        for (int i = 0; i < length; i++) {
            if (i > 0) Emulator.press(across ? Emulator.RIGHT : Emulator.DOWN);
            if ((MainCanvas.board[MainCanvas.boardCursorRow][MainCanvas.boardCursorCol] & 0x1F) == 31) {
                Emulator.press(Emulator.FIRE);
                Emulator.press(Emulator.FIRE);
            }
        }
    }

    public static char letter(int x, int y) {
        int v = MainCanvas.board[x][y] & 0x1F;
        return v == 31 ? ' ' : (char) ('a' + v);
    }

    public static int owner(int x, int y) {
        return (MainCanvas.board[x][y] & 0xC0) >> 6;
    }

    public static int letters() {
        int n = 0;
        for (int x = 0; x < 7; x++) for (int y = 0; y < 7; y++) if (letter(x, y) != ' ') n++;
        return n;
    }

    public static int handSize() {
        int n = 0;
        for (int i = 0; i < 6; i++) if ((byte) MainCanvas.handTiles[0][i] != -1) n++;
        return n;
    }
}
