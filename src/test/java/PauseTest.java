/*
 * Checks that a race paused with key 42 stands still and frees its car images. Both the pause
 * menu's Continue and the main menu's Continue show the same race canvas again, and it moves on
 * from where it stopped.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest {
	@Test
	public void pauseMenuContinueAndMainMenuContinueResumeTheRace() throws Exception {
		SpeedDemon midlet = Phone.toMenu(true);
		Phone.toRace();
		RaceCanvas race = midlet.raceCanvas;
		Thread.sleep(2000);
		Phone.key(42);
		assertTrue(Phone.waitFor(100, 5));
		int distance = race.distance;
		assertTrue(distance > 0);
		// The images are freed; paint reloads them through resume once the race is shown again.
		assertNull(race.cars);
		Thread.sleep(300);
		assertEquals(distance, race.distance);
		// Continue
		Phone.key(53);
		assertSame(race, midlet.display.getCurrent());
		Thread.sleep(500);
		assertTrue(race.distance > distance);
		assertNotNull(race.cars);
		// Main Menu, then its Continue
		Phone.key(35);
		assertTrue(Phone.waitFor(100, 5));
		Phone.key(56);
		Phone.key(56);
		Phone.key(53);
		assertEquals(2, SpeedDemon.state);
		distance = race.distance;
		assertEquals("Continue", midlet.gameCanvas.mainMenuQuotes[0]);
		Phone.key(53);
		assertSame(race, midlet.display.getCurrent());
		Thread.sleep(500);
		assertTrue(race.distance > distance);
		// Less than 2000 further after 500 ms shows that the race carried on from its old
		// distance.
		assertTrue(race.distance < distance + 2000);
	}
}
