/*
 * Saves a game, then starts lesson 2 and leaves it midway through the in-game menu, checking that
 * tutorial mode ends without marking the lesson done and that records 2 and 3 are byte for byte
 * unchanged. leaveToMainMenu opens the in-game menu and picks its main-menu entry, and record
 * snapshots a record's raw bytes before and after.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/**
 * Leaving lesson 2 through the in-game menu (right soft key → main menu → yes) returns to the main
 * menu and leaves the saved game (record 3) and the best score (record 2) as they were.
 */
public class MTutorialLeaveTest {
    /**
     * Fails with the given label when the condition does not hold within 15 seconds.
     */
    static void waitUntil(String what, Emulator.Condition condition) throws Exception {
        assertTrue(what, Emulator.waitFor(condition, 15000));
    }

    /**
     * Ends with the FIRE that answers yes; in a normal game one more question follows, which the
     * test answers with FIRE to save, while the lesson goes straight to the main menu.
     */
    static void leaveToMainMenu() throws Exception {
        Emulator.press(Emulator.SOFT2);
        waitUntil("in-game menu", new Emulator.Condition() {
            public boolean holds() { return MainCanvas.inGameMenu && MainCanvas.currentPage == 20; }
        });
        MTutorialStepsTest.choose(99);
        Emulator.press(Emulator.FIRE);
    }

    static final Emulator.Condition MAIN_MENU = new Emulator.Condition() {
        public boolean holds() { return MainCanvas.currentState == 7 && MainCanvas.currentPage == 3; }
    };

    /**
     * available() on a ByteArrayInputStream is the remaining length, so one read fills the array
     * with the whole record.
     */
    static byte[] record(int id) throws Exception {
        ByteArrayInputStream in = MainCanvas.readRecord(id);
        byte[] bytes = new byte[in.available()];
        in.read(bytes);
        return bytes;
    }

    @Test
    public void leavingLessonTwoKeepsSavedGameAndBestScore() throws Exception {
        Emulator.startMainVersionAtMenu();
        // a game against the computer, saved on the way out: tutorial offer declined, then menu → save
        Emulator.press(new int[] {Emulator.FIRE, Emulator.FIRE});
        waitUntil("tutorial offer", new Emulator.Condition() {
            public boolean holds() { return MainCanvas.dialogText == 19; }
        });
        Emulator.press(Emulator.SOFT2);
        Emulator.press(Emulator.FIRE);
        waitUntil("the player's turn", new Emulator.Condition() {
            public boolean holds() { return MainCanvas.nextState == 0 && !MainCanvas.dialogOpen && MainCanvas.softKeyMode == 7; }
        });
        leaveToMainMenu();
        Emulator.press(Emulator.FIRE);
        waitUntil("main menu after saving", MAIN_MENU);
        // Taken after saving, these snapshots are the baseline the final asserts compare with.
        byte[] bestScore = record(2), savedGame = record(3);
        assertTrue("a saved game", savedGame.length > 0);

        MTutorialStepsTest.choose(76);
        MTutorialStepsTest.choose(51);
        MTutorialStepsTest.choose(53);
        MTutorialStepsTest.step(133, 2);
        for (int card = 134; card <= 138; card++) {
            Emulator.press(Emulator.FIRE);
            MTutorialStepsTest.step(card, 2);
        }
        Emulator.press(Emulator.FIRE);
        MTutorialStepsTest.step(139, 30);
        leaveToMainMenu();
        waitUntil("main menu after the lesson", MAIN_MENU);
        assertFalse("tutorial mode ended", MainCanvas.tutorialActive);
        assertEquals("lesson 2 not marked done", 0, MainCanvas.tutorialFlags & 2);
        // Bit 0x2000 of settingsFlags marks that a saved game can be continued; leaving the lesson
        // must not clear it.
        assertEquals("saved game still offered", 0x2000, MainCanvas.settingsFlags & 0x2000);
        assertArrayEquals("best score record", bestScore, record(2));
        assertArrayEquals("saved game record", savedGame, record(3));
    }
}
