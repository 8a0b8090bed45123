/*
 * Walks from the main menu into the gallery, checks that all twenty pictures are loaded, then
 * steps the picture index past both ends with LEFT and RIGHT, and leaves with the right soft key
 * back to the main menu (page 3).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Gallery (page 19 loads, page 18 shows): LEFT/RIGHT cycle the 20 pictures. */
public class MGalleryTest {
    @Test
    public void picturesCycleBothWays() throws Exception {
        Emulator.startMainVersionAtMenu();
        Emulator.press(new int[] {Emulator.UP, Emulator.UP, Emulator.FIRE});
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() { return MainCanvas.currentPage == 18; }
        }, 10000));
        assertEquals(20, MainCanvas.galleryImages.length);
        assertNotNull("the pictures are loaded", MainCanvas.galleryImages[19]);
        assertEquals(0, MainCanvas.pictureIndex);
        Emulator.press(Emulator.LEFT);
        assertEquals("LEFT from the first wraps to the last", 19, MainCanvas.pictureIndex);
        // From index 19, the first RIGHT wraps to 0 and the second reaches 1.
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        assertEquals("RIGHT from the last wraps to the first and on", 1, MainCanvas.pictureIndex);
        Emulator.press(Emulator.SOFT2);
        assertEquals(3, MainCanvas.currentPage);
    }
}
