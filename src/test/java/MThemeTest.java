/*
 * Walks settings to colours, checking that moving the selection changes paletteIndex at once, that
 * back undoes the preview, and that confirming keeps the theme, reloads highlightTile and stores
 * it in record 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Settings → colours (page 29): moving previews, back restores, confirming saves and reloads. */
public class MThemeTest {
    @Test
    public void previewRestoreAndConfirm() throws Exception {
        Emulator.startMainVersionAtMenu();
        Emulator.press(new int[] {Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE,
                Emulator.DOWN, Emulator.FIRE});
        assertEquals("colour page", 29, MainCanvas.currentPage);
        Emulator.press(Emulator.RIGHT);
        assertEquals("moving the selection previews the next theme", 1, MainCanvas.paletteIndex);
        Emulator.press(Emulator.SOFT2);
        assertEquals(5, MainCanvas.currentPage);
        assertEquals("back restores the old theme", 0, MainCanvas.paletteIndex);

        // FIRE reopens the colour page, two RIGHTs select theme 2 and FIRE confirms; the reload
        // that follows is why the wait for page 5 allows 10 seconds.
        Emulator.press(new int[] {Emulator.FIRE, Emulator.RIGHT, Emulator.RIGHT, Emulator.FIRE});
        assertEquals(true, Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() { return MainCanvas.currentPage == 5; }
        }, 10000));
        assertEquals("confirmed", 2, MainCanvas.paletteIndex);
        assertEquals("the sprite sheet is reloaded", true, MainCanvas.highlightTile != null);
        // Zeroing paletteIndex first means only the read from record 1 can bring back 2.
        MainCanvas.paletteIndex = 0;
        MainCanvas.loadSaveData(1);
        assertEquals("record 1 holds the new theme for the next start", 2, MainCanvas.paletteIndex);
    }
}
