import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * In-game menu and saved game: the right soft key opens the menu (page 20), Resume goes back;
 * after a word and a round of passes, Main menu saves the game in record 3; New game then asks
 * before overwriting it; Continue restores board, hand, scores and player; Exit saves and quits.
 */
public class MGameSaveTest {
    @Test
    public void menuSaveContinueAndExit() throws Exception {
        MGameNewTest.startGame(0);
        MGameNewTest.setHand("tenars");
        MGameNewTest.word(2, 3, true, 3);
        MGameNewTest.computerReplies();
        int rounds = 0;
        do { // both pass: the next turn redeals the hand; again while the computer finds a word
            MGameNewTest.setHand("qxzqxz");
            MGameNewTest.computerReplies();
        } while (MainCanvas.passesInRow != MainCanvas.playerCount && ++rounds < 6);
        assertEquals("a round of passes", MainCanvas.playerCount, MainCanvas.passesInRow);
        short[][] board = new short[7][];
        for (int i = 0; i < 7; i++) board[i] = (short[]) MainCanvas.board[i].clone();
        short[] hand = (short[]) MainCanvas.handTiles[0].clone();
        byte[] scores = (byte[]) MainCanvas.playerScores.clone();

        openMenu();
        Emulator.press(Emulator.FIRE); // Resume
        assertTrue("back in the game", !MainCanvas.inGameMenu);
        openMenu();
        for (int i = 0; i < 4; i++) Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE); // Main menu
        MGameNewTest.toPage(25);
        Emulator.press(Emulator.FIRE);
        MGameNewTest.toPage(27);
        Emulator.press(Emulator.FIRE); // the game is saved
        MGameNewTest.waitFor("main menu", new Emulator.Condition() {
            public boolean holds() { return MainCanvas.currentState == 7 && MainCanvas.currentPage == 3; }
        }, 10000);
        Thread.sleep(2500);
        assertTrue("record 3 is written", MainCanvas.readRecord(3) != null);
        assertEquals("Continue is offered", 28, MainCanvas.menuTexts[MainCanvas.currentItem]);

        Emulator.press(Emulator.DOWN);
        MGameNewTest.press(Emulator.FIRE, new Emulator.Condition() { // New game
            public boolean holds() { return MainCanvas.dialogText == 64; } // overwrite?
        });
        Emulator.press(Emulator.SOFT2);
        assertEquals(3, MainCanvas.currentPage);
        Emulator.press(Emulator.UP);
        MGameNewTest.press(Emulator.FIRE, new Emulator.Condition() { // Continue
            public boolean holds() { return MainCanvas.currentPage != 3; }
        });
        MGameNewTest.waitTurn(0);
        for (int i = 0; i < 7; i++) assertTrue("board row " + i, Arrays.equals(board[i], MainCanvas.board[i]));
        for (int i = 0; i < 6; i++) assertEquals("hand slot " + i, (byte) hand[i], (byte) MainCanvas.handTiles[0][i]);
        assertTrue("scores", Arrays.equals(scores, MainCanvas.playerScores));

        openMenu();
        for (int i = 0; i < 5; i++) Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE); // Exit
        MGameNewTest.toPage(26);
        Emulator.press(Emulator.FIRE);
        MGameNewTest.toPage(27);
        Emulator.press(Emulator.FIRE);
        assertTrue("the MIDlet quits", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() { return Emulator.destroyed(); }
        }, 5000));
    }

    static void openMenu() throws Exception {
        Emulator.press(Emulator.SOFT2);
        MGameNewTest.waitFor("in-game menu", new Emulator.Condition() {
            public boolean holds() { return MainCanvas.inGameMenu && MainCanvas.currentPage == 20; }
        }, 5000);
        Thread.sleep(300);
    }
}
