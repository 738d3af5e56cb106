/*
 * Runs single races and checks lap counting and the end of the race after the third lap, with the
 * best lap kept. It also checks that time spent in the pause menu is left out of the race time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SingleRaceTest {
    private static void moveTo(final RaceCanvas race, final float x, final float y) throws InterruptedException {
        Emulator.run(() -> {
            race.posX = x;
            race.posY = y;
        });
    }

    @Test
    public void lapCountsOnlyAfterTheFarGateAndTheThirdEndsTheRaceKeepingTheBestLap() throws Exception {
        final RaceCanvas race = Emulator.race(false);
        // Reaching the start line before the far gate should only give stage 1, with no lap
        // counted.
        moveTo(race, -137, -14);
        Thread.sleep(200);
        assertEquals(1, race.currentStage);

        // The lap lengths differ so the best lap is a real minimum. It is taken from lastLapDelta,
        // not from these sleeps, because presses and polling add time.
        int[] lapMillis = {700, 300, 500};
        int best = Integer.MAX_VALUE;
        for (int lap = 1; lap <= 3; lap++) {
            moveTo(race, 700, 400);
            Emulator.until(() -> race.pastFarGate, 2000);
            Thread.sleep(lapMillis[lap - 1]);
            moveTo(race, -137, -14);
            Emulator.until(() -> !race.pastFarGate, 2000);
            best = Math.min(best, race.lastLapDelta);
            assertEquals(lap < 3 ? lap + 1 : 3, race.currentStage);
            assertEquals(lap == 3, race.raceOver);
        }
        assertTrue(race.lapDone);
        assertEquals(best, race.bestLapTime);

        Emulator.press(-5);
        Emulator.waitFor(MenuCanvas.class, 3000);
    }

    @Test
    public void pauseMenuContinueLeavesThePausedTimeOutOfTheRaceTime() throws Exception {
        final RaceCanvas race = Emulator.race(false);
        Thread.sleep(300);
        Emulator.press(-6);
        assertTrue(race.inMenu);
        int frozen = race.elapsedTime;
        Thread.sleep(1500);
        assertEquals(frozen, race.elapsedTime);

        Emulator.press(-5);
        assertFalse(race.inMenu);
        Thread.sleep(200);
        assertTrue(race.pausedDuration >= 1500);
        // About 300 ms before the pause and 200 ms after resuming give a gain well under 1000 ms;
        // counting the 1500 ms pause would go past it.
        assertTrue(race.elapsedTime > frozen && race.elapsedTime - frozen < 1000);
    }
}
