/*
 * Runs the other version's colour menu (26) from options: RIGHT previews a scheme in colorIndex,
 * back restores it, and confirming goes through the loader back to options, reloads the tinted
 * images and stores the scheme as the second short of record 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/** Colour scheme: moving previews, back restores, confirming reloads and saves record 1. */
public class MainMidletColourTest {
    @Test
    public void colourPreviewsRestoresAndSaves() throws Exception {
        MainMidletStartTest.toMainMenu(Emulator.FIRE);
        MainMidletStartTest.choose(35);
        assertTrue(MainMidletStartTest.waitMenu(5));
        MainMidletStartTest.choose(41);
        assertTrue(MainMidletStartTest.waitMenu(26));
        Emulator.press(Emulator.RIGHT);
        assertEquals("moving previews scheme 1", 1, GameCanvas.colorIndex);
        Emulator.press(Emulator.SOFT2);
        assertTrue(MainMidletStartTest.waitMenu(5));
        assertEquals("back restores the old scheme", 0, GameCanvas.colorIndex);
        Emulator.press(Emulator.FIRE);
        assertTrue(MainMidletStartTest.waitMenu(26));
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        // Waiting for menu 5 covers the loader step, and the cursor is back on the colours entry,
        // id 41.
        assertTrue("the loader (menu 27) returns to options", MainMidletStartTest.waitMenu(5));
        assertEquals(41, MainMidletStartTest.item());
        assertEquals(2, GameCanvas.colorIndex);
        assertTrue("the tinted images are loaded again", GameCanvas.selectionFrameImage != null);
        // The first short of record 1 holds the settings; the scheme follows it.
        DataInputStream record = new DataInputStream(GameCanvas.loadRecord(1));
        record.readShort();
        assertEquals("record 1 holds the scheme", 2, record.readShort());
    }
}
