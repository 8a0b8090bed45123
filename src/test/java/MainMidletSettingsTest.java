/*
 * Opens the game settings (menu 8) from options (menu 5). It raises the turn time one step, pushes
 * points to win below its floor, confirms, and checks how both values are packed into
 * packedSettings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game settings (menu 8): turn time and points to win, changed with LEFT/RIGHT, packed into packedSettings. */
public class MainMidletSettingsTest {
    @Test
    public void settingsStepClampAndPack() throws Exception {
        MainMidletStartTest.toMainMenu(Emulator.FIRE);
        MainMidletStartTest.choose(35);
        assertTrue(MainMidletStartTest.waitMenu(5));
        MainMidletStartTest.choose(42);
        assertTrue(MainMidletStartTest.waitMenu(8));
        assertEquals("1:30", GameCanvas.clockText);
        Emulator.press(Emulator.RIGHT);
        // RIGHT adds 5 seconds: 1:30 becomes 1:35, that is 95 s.
        assertEquals("1:35", GameCanvas.clockText);
        Emulator.press(Emulator.DOWN);
        // Three LEFT presses leave the value at 15, so 15 is the lower limit.
        for (int i = 0; i < 3; i++) Emulator.press(Emulator.LEFT);
        assertEquals("points stop at 15", "15", GameCanvas.countText);
        Emulator.press(Emulator.FIRE);
        assertTrue("confirm returns to options", MainMidletStartTest.waitMenu(5));
        // The time is stored in 5-second units: 95 / 5 = 19.
        assertEquals("time 95 s in bits 2-7", 19, (GameCanvas.packedSettings >> 2) & 0x3f);
        // The points are stored in 5-point units as well: 15 / 5 = 3.
        assertEquals("points 15 in bits 8-12", 3, (GameCanvas.packedSettings >> 8) & 0x1f);
        assertEquals(15, GameCanvas.threshold);
    }
}
