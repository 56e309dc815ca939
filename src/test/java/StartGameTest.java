/*
 * Walks from the main menu through the car carousel and the track and condition choice into a
 * race. It checks that a locked condition is refused and that only a started race counts as a
 * play.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartGameTest {
	@Test
	public void carouselTrackAndConditionLeadToTheRace() throws Exception {
		SpeedDemon midlet = Phone.toMenu(true);
		Phone.key(53);
		assertTrue(Phone.waitFor(20, 5));
		Phone.key(54);
		Thread.sleep(300);
		assertEquals(1, midlet.raceCanvas.carIndex);
		Phone.key(53);
		assertEquals(3, SpeedDemon.state);
		// the desert condition is locked: select is refused
		Phone.key(56);
		Phone.key(54);
		Phone.key(53);
		assertEquals(3, SpeedDemon.state);
		assertEquals(0, midlet.license.playCount);
		Phone.key(52);
		// Moving back and choosing again gives track id 4 = 1 + 3 × 1 + 0: the second track, first
		// condition.
		Phone.key(50);
		Phone.key(54);
		Phone.key(53);
		assertTrue(Phone.waitFor(999, 5));
		assertSame(midlet.raceCanvas, midlet.display.getCurrent());
		assertEquals(4, midlet.raceCanvas.trackId);
		assertEquals(1, midlet.license.playCount);
		// The number of opponents is either 1 or 2.
		assertTrue(midlet.raceCanvas.aiVariant == 1 || midlet.raceCanvas.aiVariant == 2);
	}
}
