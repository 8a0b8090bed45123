/*
 * Steps the turn time and points to win on page 8 to their limits and back, then checks that the
 * shown texts, the packed settingsFlags bits and the next game's pointsToWin agree.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Settings → game options (page 8): turn time and points to win change in steps and are kept. */
public class MOptionsTest {
    /**
     * Turn time sits in bits 2 to 7 in units of 5 seconds: the default 90 seconds is field value
     * 18, stored as 18 << 2 = 0x48 within the mask 0xFC.
     */
    static int seconds() { return ((MainCanvas.settingsFlags & 0xFC) >> 2) * 5; }
    /**
     * Points to win use bits 8 to 12, also in fives: 25 is field value 5, stored as 0x500.
     */
    static int points() { return ((MainCanvas.settingsFlags & 0x1F00) >> 8) * 5; }

    @Test
    public void turnTimeAndPointsToWinStepWithinTheirRanges() throws Exception {
        Emulator.startMainVersionAtMenu();
        assertEquals("default turn time 1:30", 90, seconds());
        assertEquals("default points to win", 25, points());
        Emulator.press(new int[] {Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE,
                Emulator.DOWN, Emulator.DOWN, Emulator.FIRE});
        assertEquals("options page", 8, MainCanvas.currentPage);
        // Going from 1:30 to 0:25 takes 13 steps of 5 seconds, so the last three of the 16 presses
        // only test the floor.
        for (int i = 0; i < 16; i++) Emulator.press(Emulator.LEFT);
        assertEquals("the turn time stops at 0:25", "0:25", MainCanvas.clockText);
        Emulator.press(Emulator.RIGHT);
        assertEquals("and steps by 5 seconds", "0:30", MainCanvas.clockText);
        Emulator.press(Emulator.DOWN);
        for (int i = 0; i < 10; i++) Emulator.press(Emulator.RIGHT);
        assertEquals("points to win stop at 60", "60", MainCanvas.pointsText);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.SOFT1);
        assertEquals(5, MainCanvas.currentPage);
        assertEquals("kept in settingsFlags", 30, seconds());
        assertEquals(55, points());
        assertEquals("used as the next game's target", 55, MainCanvas.pointsToWin);
    }
}
