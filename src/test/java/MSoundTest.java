/*
 * Turns sound off through settings and checks that playSound then leaves player null, and that
 * exiting writes the cleared sound bit to record 1 and the best score to record 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/**
 * Settings → sound (page 6) clears the sound bit and sounds stop playing; exit (page 13) saves the
 * settings (record 1) and the best score (record 2), then the MIDlet is destroyed.
 */
public class MSoundTest {
    @Test
    public void soundOffGatesPlaybackAndIsSavedOnExit() throws Exception {
        Emulator.startMainVersionAtMenu();
        // Bit 1 (value 2) of settingsFlags is the sound flag, set by the yes answer at start.
        assertEquals("sound on was answered at the start", 2, MainCanvas.settingsFlags & 2);
        MainCanvas.resetAudio();
        MainCanvas.playSound("a3.mid");
        assertNotNull("a sound plays while the bit is set", MainCanvas.player);

        Emulator.press(new int[] {Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE});
        assertEquals("settings", 5, MainCanvas.currentPage);
        Emulator.press(Emulator.FIRE);
        assertEquals("sound page", 6, MainCanvas.currentPage);
        Emulator.press(new int[] {Emulator.RIGHT, Emulator.FIRE});
        assertEquals("back in settings", 5, MainCanvas.currentPage);
        assertEquals("sound bit cleared", 0, MainCanvas.settingsFlags & 2);
        MainCanvas.resetAudio();
        MainCanvas.playSound("a3.mid");
        assertNull("no sound while the bit is clear", MainCanvas.player);

        // A known best score, 123, is set just before exit so record 2 can be read back as that
        // int.
        MainCanvas.highScore = 123;
        // SOFT2 backs out of settings, three DOWNs reach exit, and two FIREs open the exit page
        // and confirm it.
        Emulator.press(new int[] {Emulator.SOFT2, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE, Emulator.FIRE});
        assertTrue("exit destroys the MIDlet", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() { return Emulator.destroyed(); }
        }, 5000));
        assertEquals("best score saved", 123, new DataInputStream(MainCanvas.readRecord(2)).readInt());
        // 0x54B has bit 1 set, so the assert can pass only if loadSaveData(1) overwrote
        // settingsFlags from record 1.
        MainCanvas.settingsFlags = 0x54B;
        MainCanvas.loadSaveData(1);
        assertEquals("the next start reads sound off from record 1", 0, MainCanvas.settingsFlags & 2);
    }
}
