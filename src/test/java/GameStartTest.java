/*
 * Checks the order of screens at start-up and the main menu's keys. It covers which menu item
 * opens bike select with which career flag, how the marker wraps, and how the music item toggles.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameStartTest {
    @Test
    public void splashGivesWayToMenuWhoseRacesOpenBikeSelect() throws Exception {
        Emulator.menu();
        // The shown list is filled from the first start in the run, so splash then menu holds
        // whichever test starts the game.
        assertEquals(SplashCanvas.class, Emulator.shown.elementAt(0));
        assertEquals(MenuCanvas.class, Emulator.shown.elementAt(1));

        Emulator.press(-2);
        Emulator.press(-5);
        Emulator.waitFor(BikeSelectCanvas.class, 3000);
        assertFalse(Moto.getInstance().career);

        Emulator.press(-6);
        Emulator.waitFor(MenuCanvas.class, 3000);
        Emulator.press(-5);
        Emulator.waitFor(BikeSelectCanvas.class, 3000);
        assertTrue(Moto.getInstance().career);
    }

    @Test
    public void musicItemTogglesTheFlagAndMarkerWraps() throws Exception {
        MenuCanvas menu = Emulator.menu();
        // Up (-1) from Career wraps to Exit, item 3. The three downs then go 3, 0, 1, 2, ending on
        // the music item.
        Emulator.press(-1);
        assertEquals(3, menu.menuItem);
        Emulator.press(-2);
        Emulator.press(-2);
        Emulator.press(-2);
        boolean before = Moto.getInstance().musicOn;
        Emulator.press(53);
        assertTrue(before != Moto.getInstance().musicOn);
        Emulator.press(-26);
        assertTrue(before == Moto.getInstance().musicOn);
    }
}
