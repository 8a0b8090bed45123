/*
 * Starts a game against the easy computer with the hand t, e, n, a, r, s and opens the hint
 * through the in-game menu and help page 7. It then checks that the ten-entry list holds TEN but
 * not TEE, which needs two e's on an empty board.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Hint (in-game menu, help, hint) against an easy computer: lists words the hand can play now. */
public class MGameHintTest {
    @Test
    public void hintListsPlayableWords() throws Exception {
        MGameNewTest.startGame(0);
        MGameNewTest.setHand("tenars");
        MGameSaveTest.openMenu();
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE); // Help
        MGameNewTest.toPage(7);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE); // Hint
        MGameNewTest.waitFor("the hint list", new Emulator.Condition() {
            // The wait ends only on page 22 with a non-empty upper-case first entry.
            public boolean holds() { String w = MainCanvas.hintWords[0];
                return MainCanvas.currentPage == 22 && w.length() > 0 && w.equals(w.toUpperCase()); }
        }, 10000);
        assertTrue(Arrays.asList(MainCanvas.hintWords).toString(), Arrays.asList(MainCanvas.hintWords).contains("TEN"));
        assertEquals("up to ten words", 10, MainCanvas.hintWords.length);
        assertTrue(!Arrays.asList(MainCanvas.hintWords).contains("TEE"));
    }
}
