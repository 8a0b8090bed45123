import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** More games (page 23) asks the platform to open the URL read from /gmg, then the game exits. */
public class MMoreGamesTest {
    @Test
    public void moreGamesOpensTheUrlAndExits() throws Exception {
        Emulator.startMainVersionAtMenu();
        Emulator.press(new int[] {Emulator.DOWN, Emulator.DOWN, Emulator.FIRE});
        assertEquals("more games page", 23, MainCanvas.currentPage);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() { return Emulator.destroyed(); }
        }, 5000));
        assertEquals("[http://localhost/games]", Emulator.requests.toString());
        assertEquals("the loop has stopped", 0, MainCanvas.runFlags);
    }
}
