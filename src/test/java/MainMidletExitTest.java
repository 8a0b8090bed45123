/*
 * Opens the exit question (menu 13), checks that back returns to menu 3, then confirms and waits
 * for the MIDlet to be destroyed before checking the loop flag, record 2 and the settings short at
 * the head of record 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/** Exit (menu 13 → state 12 → 13): settings and best score are saved, then the MIDlet is destroyed. */
public class MainMidletExitTest {
    @Test
    public void exitSavesAndDestroys() throws Exception {
        MainMidletStartTest.toMainMenu(Emulator.RIGHT);
        MainMidletStartTest.choose(60);
        assertTrue(MainMidletStartTest.waitMenu(13));
        Emulator.press(Emulator.SOFT2);
        assertTrue("back from the question keeps the game", MainMidletStartTest.waitMenu(3));
        MainMidletStartTest.choose(60);
        assertTrue(MainMidletStartTest.waitMenu(13));
        Emulator.press(Emulator.FIRE);
        assertTrue("the MIDlet is destroyed", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() { return Emulator.destroyed(); }
        }, 5000));
        assertEquals("the loop is stopped", 0, GameCanvas.runState);
        assertNotNull("record 2 (best score) is saved", GameCanvas.loadRecord(2));
        short saved = GameCanvas.packedSettings;
        // Bit 1 (value 2) of the first short in record 1 is the sound flag, expected clear here.
        assertEquals("sound off is in record 1", 0, new DataInputStream(GameCanvas.loadRecord(1)).readShort() & 2);
        // The saved value has bit 1 clear, so it cannot equal 2, and the assert passes only if
        // loadState(1) overwrote it.
        GameCanvas.packedSettings = 2;
        GameCanvas.loadState(1);
        assertEquals("the next start reads the settings back", saved, GameCanvas.packedSettings);
    }
}
