import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The other version starts: boot, splashes, loaders and the sound question lead to the main menu. */
public class MainMidletStartTest {
    @Test
    public void startReachesMainMenuAndCursorMoves() throws Exception {
        toMainMenu(Emulator.FIRE);
        int item = GameCanvas.selectedItem;
        Emulator.press(Emulator.DOWN);
        assertTrue("DOWN moves the cursor", GameCanvas.selectedItem != item);
    }

    /** Starts MainMidlet, answers the sound question with the given key and FIRE, waits for menu 3. */
    static void toMainMenu(int soundKey) throws Exception {
        Emulator.start("MainMidlet", 128, 160);
        assertTrue("the sound question (menu 0) shows", waitMenu(0));
        if (soundKey != Emulator.FIRE) Emulator.press(soundKey);
        Emulator.press(Emulator.FIRE);
        assertTrue("the main menu (menu 3) shows", waitMenu(3));
    }

    /** Waits until the menu shows and the frame that opened it has ended. */
    static boolean waitMenu(final int menu) throws Exception {
        boolean shown = Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() { return GameCanvas.appState == 7 && GameCanvas.currentMenu == menu; }
        }, 10000);
        for (int frame = 0; frame < 2; frame++) {
            final long time = GameCanvas.clockTime;
            Emulator.waitFor(new Emulator.Condition() {
                public boolean holds() { return GameCanvas.clockTime != time; }
            }, 2000);
        }
        return shown && GameCanvas.currentMenu == menu;
    }

    /** The text id of the selected item. */
    static int item() {
        return GameCanvas.menuTable[GameCanvas.selectedItem];
    }

    /** Moves down to the item with the given text id and selects it with FIRE. */
    static void choose(int itemId) throws Exception {
        for (int i = 0; i < 10 && item() != itemId; i++) Emulator.press(Emulator.DOWN);
        assertEquals(itemId, item());
        Emulator.press(Emulator.FIRE);
    }
}
