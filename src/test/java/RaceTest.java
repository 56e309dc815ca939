/*
 * Drives a whole race through the real loop, pressing 4 or 6 to steer back toward the middle. It
 * checks that the race ends in first place past five laps, with a score over 1000, and that the
 * unlocked level survives a restart.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RaceTest {
	// steers back to the middle of the road, as a player would, until the race ends
	static void drive(RaceCanvas race) throws InterruptedException {
		// At most 1000 rounds of 30 ms; the loop stops once the state leaves 999.
		for (int i = 0; i < 1000 && SpeedDemon.state == 999; i++) {
			if (race.x > 4) {
				Phone.display().keyPressed(52);
			} else if (race.x < -4) {
				Phone.display().keyPressed(54);
			} else {
				Phone.display().keyReleased(52);
			}
			Thread.sleep(30);
		}
	}

	@Test
	public void aSteeredRaceEndsFirstAndUnlocksTheNextCondition() throws Exception {
		SpeedDemon midlet = Phone.toMenu(true);
		Phone.toRace();
		RaceCanvas race = midlet.raceCanvas;
		assertEquals(1, race.trackId);
		drive(race);
		// The target is 5 × 6000 = 30000; the last step can run past it by one step's speed.
		assertEquals(RaceCanvas.LAPS * RaceCanvas.LAP, race.distance, 100);
		assertEquals(1, race.place);
		assertTrue(race.score > 1000);
		assertEquals(1, midlet.gameCanvas.unlockedLevel);
		assertTrue(Phone.waitFor(910, 5));
		assertSame(midlet.gameCanvas, midlet.display.getCurrent());
		assertEquals(1, Phone.start().gameCanvas.unlockedLevel);
	}
}
