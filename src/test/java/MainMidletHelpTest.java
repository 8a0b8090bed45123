/*
 * Opens the help texts (menu 11) through help (menu 7), checks that scrolling stops at the top and
 * moves one line per DOWN, then goes back twice to the main menu and opens about (menu 14).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Help texts and about: laid out in lines, scrolling with UP/DOWN. */
public class MainMidletHelpTest {
    @Test
    public void helpPageScrollsAndAboutShows() throws Exception {
        MainMidletStartTest.toMainMenu(Emulator.FIRE);
        MainMidletStartTest.choose(76);
        assertTrue(MainMidletStartTest.waitMenu(7));
        MainMidletStartTest.choose(78);
        assertTrue(MainMidletStartTest.waitMenu(11));
        // listMaxScroll above 0 means the lines do not fit on one page, so DOWN has room to
        // scroll.
        assertTrue("the help texts run past the page", GameCanvas.listMaxScroll > 0);
        Emulator.press(Emulator.UP);
        assertEquals("UP at the top stays", 0, GameCanvas.listTopLine);
        Emulator.press(Emulator.DOWN);
        assertEquals("DOWN scrolls a line", 1, GameCanvas.listTopLine);
        Emulator.press(Emulator.FIRE);
        // FIRE on a page without selectable items leaves currentMenu at 11.
        assertEquals("OK on a page with nothing to select stays", 11, GameCanvas.currentMenu);
        // Each SOFT2 goes back one level: 11 to 7, then 7 to 3.
        Emulator.press(Emulator.SOFT2);
        assertTrue(MainMidletStartTest.waitMenu(7));
        Emulator.press(Emulator.SOFT2);
        assertTrue(MainMidletStartTest.waitMenu(3));
        MainMidletStartTest.choose(34);
        assertTrue(MainMidletStartTest.waitMenu(14));
        assertTrue("the about text is laid out in lines", GameCanvas.listLineCount > 1);
    }
}
