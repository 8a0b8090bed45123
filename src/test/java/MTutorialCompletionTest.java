import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/**
 * Lesson 3 followed to its end sets its completion bit (bit 2 of flags), saves it in record 1 and
 * so marks entry 54 on page 12, also when the record is read again at the next start.
 */
public class MTutorialCompletionTest {
    @Test
    public void lessonThreeEndsWithItsBitSavedInRecord1() throws Exception {
        Emulator.startMainVersionAtMenu();
        MTutorialStepsTest.choose(76);
        MTutorialStepsTest.choose(51);
        MTutorialStepsTest.choose(54);
        MTutorialStepsTest.step(143, 2);
        Emulator.press(Emulator.FIRE);
        MTutorialStepsTest.step(144, 2);
        Emulator.press(Emulator.FIRE);
        MTutorialStepsTest.step(145, 17);
        // f, a, (t), a, l down column 4, each from the hand slot the marker asks for
        Emulator.press(new int[] {Emulator.RIGHT, Emulator.UP, Emulator.UP, Emulator.FIRE, Emulator.RIGHT, Emulator.RIGHT,
                Emulator.FIRE, Emulator.DOWN, Emulator.FIRE, Emulator.LEFT, Emulator.LEFT, Emulator.FIRE, Emulator.DOWN,
                Emulator.DOWN, Emulator.FIRE, Emulator.FIRE, Emulator.DOWN, Emulator.FIRE, Emulator.FIRE, Emulator.SOFT1});
        MTutorialStepsTest.step(145, 2);
        Emulator.press(Emulator.FIRE);
        MTutorialStepsTest.step(146, 2);
        Emulator.press(Emulator.FIRE);
        MTutorialStepsTest.step(147, 2);
        Emulator.press(Emulator.FIRE);
        MTutorialStepsTest.step(148, 19);
        // a, (n), d down column 6 across the other player's word
        Emulator.press(new int[] {Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.UP, Emulator.UP, Emulator.UP,
                Emulator.FIRE, Emulator.RIGHT, Emulator.RIGHT, Emulator.FIRE, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE,
                Emulator.FIRE, Emulator.SOFT1});
        MTutorialStepsTest.step(148, 2);
        for (int card = 149; card <= 151; card++) {
            Emulator.press(Emulator.FIRE);
            MTutorialStepsTest.step(card, 2);
        }
        Emulator.press(Emulator.FIRE);
        assertTrue("back on page 12", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() { return MainCanvas.currentState == 7 && MainCanvas.currentPage == 12; }
        }, 10000));
        assertEquals("lesson 3 done", 4, MainCanvas.tutorialFlags & 4);
        assertNotNull("the check mark", MainCanvas.lockIcon);
        DataInputStream record = new DataInputStream(MainCanvas.readRecord(1));
        record.skipBytes(4);
        assertEquals("saved in record 1", 4, record.readByte() & 4);
        // a new start begins with flags 0 and reads record 1 on its loading page
        MainCanvas.tutorialFlags = 0;
        MainCanvas.loadSaveData(1);
        assertEquals("marked again after a restart", 4, MainCanvas.tutorialFlags & 4);
    }
}
