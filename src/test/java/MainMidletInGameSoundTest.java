import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Sound on/off in game: in-game menu 18, sound page 19, back to 18 with the bit cleared. */
public class MainMidletInGameSoundTest {
    @Test
    public void inGameSoundPageClearsTheBit() throws Exception {
        MainMidletGameStartTest.newGame(47);
        Emulator.press(Emulator.SOFT2);
        assertTrue("the in-game menu (18) opens", inMenu(18));
        MainMidletStartTest.choose(7);
        assertTrue("the sound page (19) opens", inMenu(19));
        assertEquals("on is focused", 5, MainMidletStartTest.item());
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        assertTrue("back to the in-game menu", inMenu(18));
        assertEquals(0, GameCanvas.flags2 & 2);
        assertEquals(7, MainMidletStartTest.item());
    }

    static boolean inMenu(final int menu) throws Exception {
        return Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() { return GameCanvas.current == menu && GameCanvas.paused && !GameCanvas.busyFlag; }
        }, 5000);
    }
}
