/*
 * Plays career races by writing the saved career bytes and then placing the player or the rivals
 * directly. It checks what progress a won or a lost race saves, and how the crash-limited run
 * ends. It also checks when a hidden rival is shown again, and that saved settings read back
 * unchanged.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CareerTest {
    /** Sets the career to a track (1..3) and to the crash-limited run or the race there. */
    private static void careerAt(int track, boolean run) throws InterruptedException {
        Emulator.menu();
        // Only the in-memory array is changed here; nothing in this helper calls save.
        byte[] saved = SettingsStore.getInstance().savedBytes;
        saved[3] = 0;
        saved[4] = 0;
        // Byte 7 holds the track number less one, so careerAt(3, …) stores 2, and the race then
        // reports trackId 2.
        saved[7] = (byte) (track - 1);
        saved[8] = (byte) (run ? 1 : 0);
    }

    private static void reachCareerFinishOnTrackThree(final RaceCanvas race) throws InterruptedException {
        Emulator.run(() -> {
            race.posX = 1940;
            race.posY = -55;
        });
        Emulator.until(() -> race.raceOver, 2000);
        // Lets the frames after raceOver run before the caller reads the saved bytes.
        Thread.sleep(100);
    }

    @Test
    public void wonRaceOnTrackThreeUnlocksTheSecondBikeAndMovesToTrackTwo() throws Exception {
        careerAt(3, false);
        final RaceCanvas race = Emulator.race(true);
        assertEquals(2, race.trackId);
        reachCareerFinishOnTrackThree(race);
        assertTrue(race.firstPlace);
        byte[] saved = SettingsStore.getInstance().savedBytes;
        assertEquals(1, saved[3]);
        // The win moves byte 7 from 2 to 1, which is track 2, and sets byte 8, the
        // crash-limited-run flag.
        assertEquals(1, saved[7]);
        assertEquals(1, saved[8]);

        Emulator.press(-5);
        Emulator.waitFor(BikeSelectCanvas.class, 3000);
    }

    @Test
    public void raceLostToTheRivalSavesNoProgressAndFireLeadsToTheMenu() throws Exception {
        careerAt(3, false);
        final RaceCanvas race = Emulator.race(true);
        // Putting the rival on the finish point first makes it finish ahead, so the player's later
        // arrival is not first place.
        Emulator.run(() -> race.opponentGroup.setTranslation(1940, -55, 0));
        Emulator.until(() -> race.finished, 2000);
        assertFalse(race.firstPlace);
        reachCareerFinishOnTrackThree(race);
        assertEquals(0, SettingsStore.getInstance().savedBytes[3]);
        assertEquals(2, SettingsStore.getInstance().savedBytes[7]);

        Emulator.press(-5);
        Emulator.waitFor(MenuCanvas.class, 3000);
    }

    @Test
    public void crashLimitedRunEndsOnItsThirdHitCountedASecondApart() throws Exception {
        careerAt(3, true);
        final RaceCanvas race = Emulator.race(true);
        assertTrue(Moto.getInstance().crashLimitedRun);
        Emulator.run(() -> race.posX += 100);
        Emulator.until(() -> race.hitCount == 1, 3000);
        // Half a second after the first hit the count must still be 1. With hits a second apart,
        // the third falls inside the 4 s wait.
        Thread.sleep(500);
        assertEquals(1, race.hitCount);
        assertFalse(race.outOfHits);
        Emulator.until(() -> race.hitCount == 3, 4000);
        Thread.sleep(100);
        assertTrue(race.outOfHits && race.inMenu);

        Emulator.press(-5);
        Emulator.waitFor(MenuCanvas2.class, 3000);
    }

    @Test
    public void secondRivalHiddenAtTheEndOfItsPathShowsAgainWhenItStartsItOver() throws Exception {
        careerAt(2, false);
        final RaceCanvas race = Emulator.race(true);
        Emulator.run(() -> {
            race.posX = 340;
            race.posY = 1319;
        });
        Emulator.until(() -> race.cursorB == 0, 3000);
        assertFalse(race.rivalGroup.isRenderingEnabled());
        // The rival is put on the last point of its own path for this track, while the player is
        // moved away, so that it starts the path over.
        final int last = race.offsetPathX[race.trackId].length - 1;
        Emulator.run(() -> {
            race.posX = 505;
            race.posY = -1600;
            race.rivalGroup.setTranslation(race.offsetPathX[race.trackId][last], race.offsetPathY[race.trackId][last], 0);
        });
        Emulator.until(() -> race.rivalGroup.isRenderingEnabled(), 2000);
    }

    @Test
    public void settingsSavedAreWhatANewStoreReadsBack() throws Exception {
        Emulator.menu();
        final byte[][] read = new byte[2][];
        Emulator.run(() -> {
            SettingsStore store = SettingsStore.getInstance();
            store.savedBytes[4] = 1;
            store.savedBytes[7] = 0;
            store.save();
            // The copy is taken so the comparison is against the bytes as saved, not against the
            // live array.
            read[0] = (byte[]) store.savedBytes.clone();
            read[1] = new SettingsStore().savedBytes;
        });
        assertArrayEquals(read[0], read[1]);
    }
}
