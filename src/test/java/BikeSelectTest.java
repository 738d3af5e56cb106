/*
 * Drives the game from the main menu into bike select and the briefing screen. It checks that a
 * locked bike is refused while an unlocked one leads on to a race. It also checks that the
 * briefing's word wrap keeps a word wider than its box in one piece.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class BikeSelectTest {
    private static void slide(BikeSelectCanvas select, int key) throws InterruptedException {
        Emulator.press(key);
        // Waits for the slide to end, so the next press or assertion sees the bike it settled on.
        Emulator.until(() -> !select.sliding, 6000);
    }

    @Test
    public void lockedBikeIsRefusedAndUnlockedOneLeadsThroughBriefingToRace() throws Exception {
        Emulator.menu();
        SettingsStore.getInstance().savedBytes[4] = 0;
        Emulator.press(-2);
        Emulator.press(-5);
        BikeSelectCanvas select = (BikeSelectCanvas) Emulator.waitFor(BikeSelectCanvas.class, 3000);

        // Left (-3) from bike 0 wraps round to bike 2. With saved byte 4 cleared, the test expects
        // that bike to be refused, so fire leaves the same screen up.
        slide(select, -3);
        assertEquals(2, Moto.getInstance().selectedBike);
        Emulator.press(-5);
        assertSame(select, Emulator.current());

        slide(select, -4);
        assertEquals(0, Moto.getInstance().selectedBike);
        Emulator.press(-5);
        Emulator.waitFor(MenuCanvas2.class, 3000);
        Emulator.press(-7);
        Emulator.waitFor(RaceCanvas.class, 5000);
    }

    @Test
    public void briefingPutsAWordWiderThanItsBoxOnALineOfItsOwn() throws Exception {
        Emulator.menu();
        Emulator.press(-2);
        Emulator.press(-5);
        Emulator.waitFor(BikeSelectCanvas.class, 3000);
        Emulator.press(-5);
        final MenuCanvas2 briefing = (MenuCanvas2) Emulator.waitFor(MenuCanvas2.class, 3000);
        // The table entry and the flag change together on the event thread, so no paint sees one
        // without the other.
        Emulator.run(() -> {
            briefing.textTable[28] = "Win the Championship-qualification run";
            briefing.linesPending = true;
        });
        Emulator.until(() -> !briefing.linesPending, 2000);
        assertArrayEquals(new String[] {"Win the", "Championship-qualification", "run"}, briefing.wrappedLines);
    }
}
