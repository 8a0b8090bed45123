import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Pause and turn clock: a call (hideNotify) pauses the game and stops the clock, any key resumes
 * without acting in the game; near its end the clock warns, and when it runs out the turn passes.
 */
public class MGameClockTest {
    @Test
    public void pauseStopsTheClockAndTimeOutEndsTheTurn() throws Exception {
        MGameNewTest.startGame(0);
        Method hide = Canvas.class.getDeclaredMethod("hideNotify");
        hide.setAccessible(true);
        hide.invoke(MainCanvas.canvas);
        assertEquals("paused", 3, MainCanvas.runFlags & 3);
        int seconds = MainCanvas.countdownMinutes * 60 + MainCanvas.countdownSeconds;
        Thread.sleep(2500);
        assertEquals("the clock stands still", seconds, MainCanvas.countdownMinutes * 60 + MainCanvas.countdownSeconds);
        Emulator.press(Emulator.FIRE);
        assertEquals("any key resumes", 5, MainCanvas.runFlags);
        assertEquals("and does nothing else", 0, MainCanvas.holdState);
        Thread.sleep(2500);
        assertTrue("the clock runs again", MainCanvas.countdownMinutes * 60 + MainCanvas.countdownSeconds < seconds);

        MainCanvas.countdownMinutes = 0; // waiting out 1:30 takes too long
        MainCanvas.countdownSeconds = 6;
        MGameNewTest.waitFor("the warning", new Emulator.Condition() {
            public boolean holds() { return MainCanvas.timeWarningDone; }
        }, 5000);
        assertTrue(MainCanvas.countdownSeconds <= 4);
        MGameNewTest.waitFor("the computer's turn with the clock set again", new Emulator.Condition() {
            public boolean holds() { return MainCanvas.currentPlayer == 1 && MainCanvas.countdownMinutes == 1; }
        }, 10000);
        assertEquals("nothing was played", 0, MGameNewTest.letters());
    }
}
