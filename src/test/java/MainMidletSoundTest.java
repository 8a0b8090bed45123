/*
 * Answers the start-up sound question with off and checks that bit 2 of packedSettings is clear
 * and no player is loaded. It then turns sound on from options (menu 6), which creates the player,
 * and off again, which sets the stop request in playerFlags.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Sound on/off: menu 0 at start, menu 6 in options; the bit gates the music. */
public class MainMidletSoundTest {
    @Test
    public void soundBitGatesTheMusic() throws Exception {
        // On menu 0, RIGHT moves the choice to off before FIRE confirms it.
        MainMidletStartTest.toMainMenu(Emulator.RIGHT);
        assertEquals("off at start clears the sound bit", 0, GameCanvas.packedSettings & 2);
        assertNull("no music is loaded", GameCanvas.player);
        MainMidletStartTest.choose(35);
        assertTrue(MainMidletStartTest.waitMenu(5));
        MainMidletStartTest.choose(7);
        assertTrue(MainMidletStartTest.waitMenu(6));
        // The choice page opens on the current setting, and off is item 6.
        assertEquals("the page opens on off", 6, MainMidletStartTest.item());
        Emulator.press(Emulator.UP);
        // UP leaves the item as it is, so only LEFT and RIGHT change the choice.
        assertEquals("UP does nothing on a choice page", 6, MainMidletStartTest.item());
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.FIRE);
        assertTrue("on goes back to options", MainMidletStartTest.waitMenu(5));
        assertEquals(2, GameCanvas.packedSettings & 2);
        // The player is created only once the bit is set.
        assertNotNull("on starts the music", GameCanvas.player);
        MainMidletStartTest.choose(7);
        assertTrue(MainMidletStartTest.waitMenu(6));
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        assertTrue(MainMidletStartTest.waitMenu(5));
        assertEquals(0, GameCanvas.packedSettings & 2);
        // Turning sound off sets bit 2 of playerFlags as a stop request and leaves the player
        // object in place.
        assertEquals("off asks the music to stop", 2, GameCanvas.playerFlags & 2);
    }
}
