/*
 * Plays one game against the computer at level item 47 through the key help popup and every branch
 * of the pause menu. Each branch ends back on menu 18, and each step starts from the screen the
 * step before it left. The local waitMenu reads the static GameCanvas fields paused and
 * currentMenu. Restart must keep the computer opponent. Exit must offer to save before the midlet
 * is destroyed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The key help (*, menu 25) opens and closes. The in-game menu (right soft key, menu 18): resume
 * (performAction 0); sound (menu 19) and help (menu 7) come back to it; restart (98, confirmed
 * with 100: performAction 5) keeps the computer opponent; exit (103, confirmed with 104:
 * performAction 1) first asks to save a game against the computer (menu 24) and then quits.
 */
public class MainMidletGameMenuTest {
    @Test
    public void resumeRestartAndExit() throws Exception {
        MainMidletGameStartTest.newGame(47);
        Emulator.press('*');
        assertTrue("* opens the key help", GameCanvas.helpPopupOpen && GameCanvas.currentMenu == 25);
        Emulator.press(Emulator.FIRE);
        assertEquals("a key closes it", false, GameCanvas.helpPopupOpen);
        openMenu();
        Emulator.press(Emulator.FIRE);
        assertEquals("resume", false, GameCanvas.paused);
        openMenu();
        // Sound in the pause menu opens menu 19, not the options page 6 used from the main menu.
        MainMidletStartTest.choose(7);
        assertTrue(waitMenu(19));
        // RIGHT moves the choice to off, so FIRE clears bit 2 of packedSettings.
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        assertEquals("sound off", 0, GameCanvas.packedSettings & 2);
        assertTrue("back in the in-game menu", waitMenu(18));
        MainMidletStartTest.choose(76);
        assertTrue(waitMenu(7));
        // The selected item is checked before each of six DOWN presses, so six positions of the
        // help list are visited.
        for (int i = 0; i < 6; i++) {
            assertTrue("the tutorials and tips are hidden in a game", MainMidletStartTest.item() != 51
                    && MainMidletStartTest.item() != 50);
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.SOFT2);
        assertTrue("help goes back to it", waitMenu(18));
        MainMidletStartTest.choose(98);
        assertTrue(waitMenu(21));
        Emulator.press(Emulator.FIRE);
        // Restart goes straight to the points-to-win panel 27, because the tutorial offer (panel
        // 19) was declined when the game began.
        assertTrue("the game starts again (the tutorial was declined once)", MainMidletGameStartTest.waitPanel(27));
        assertEquals("still against the computer", 2, GameCanvas.playerCount);
        // Level 2 is what level item 47 gave in newGame.
        assertEquals(2, GameCanvas.aiLevels[1]);
        // FIRE closes panel 27, and then the first turn belongs to player 0 again.
        Emulator.press(Emulator.FIRE);
        MainMidletGameStartTest.waitTurn(0);
        openMenu();
        MainMidletStartTest.choose(103);
        assertTrue(waitMenu(23));
        Emulator.press(Emulator.FIRE);
        assertTrue("save first?", waitMenu(24));
        Emulator.press(Emulator.SOFT2);
        // SOFT2 is ignored on the save question, so only FIRE can answer it.
        assertEquals("the question has no back", 24, GameCanvas.currentMenu);
        Emulator.press(Emulator.FIRE);
        assertTrue("quits", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() { return Emulator.destroyed(); }
        }, 10000));
        // Bit 0x2000 of packedSettings marks a saved game; the game-end test expects it cleared.
        assertEquals("saved", 0x2000, GameCanvas.packedSettings & 0x2000);
    }

    /** The right soft key slides the menu in. */
    static void openMenu() throws Exception {
        Emulator.press(Emulator.SOFT2);
        assertTrue("menu 18", waitMenu(18));
    }

    /**
     * The pause menu is shown while paused, so this checks the paused flag rather than appState 7,
     * and it waits a fixed 300 ms instead of counting frames.
     */
    static boolean waitMenu(final int menu) throws Exception {
        boolean shown = Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() { return GameCanvas.paused && GameCanvas.currentMenu == menu; }
        }, 10000);
        Thread.sleep(300);
        return shown;
    }
}
