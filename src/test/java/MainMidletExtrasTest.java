/*
 * Opens the extras menu (20), checks that back returns to menu 3 without a platform request, then
 * that FIRE sends exactly one request, an http URL, and the MIDlet is destroyed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Extras (menu 20): asks the platform to open the configured URL, then the MIDlet exits. */
public class MainMidletExtrasTest {
    @Test
    public void extrasOpensTheUrlAndExits() throws Exception {
        MainMidletStartTest.toMainMenu(Emulator.FIRE);
        MainMidletStartTest.choose(32);
        assertTrue(MainMidletStartTest.waitMenu(20));
        Emulator.press(Emulator.SOFT2);
        assertTrue("back leaves without a request", MainMidletStartTest.waitMenu(3));
        // Checking for no request here ties the later count of 1 to the FIRE press alone.
        assertEquals(0, Emulator.requests.size());
        MainMidletStartTest.choose(32);
        assertTrue(MainMidletStartTest.waitMenu(20));
        Emulator.press(Emulator.FIRE);
        assertTrue("the MIDlet exits", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() { return Emulator.destroyed(); }
        }, 5000));
        assertEquals(1, Emulator.requests.size());
        assertTrue(((String) Emulator.requests.get(0)).startsWith("http"));
    }
}
