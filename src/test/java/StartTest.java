/*
 * Boots a fresh MIDlet, checks the 240x320 screen and state 0, waits through states 8888 and 1,
 * presses key 5, then expects state 2, the game canvas and started music.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class StartTest {
	@Test
	public void loadingSplashAndIntroLeadToTheMainMenuWithMusic() throws Exception {
		SpeedDemon midlet = Phone.fresh();
		assertEquals(240, midlet.width);
		assertEquals(320, midlet.height);
		assertEquals(0, SpeedDemon.state);
		assertTrue(Phone.waitFor(8888, 5));
		assertTrue(Phone.waitFor(1, 5));
		Phone.key(53);
		assertTrue(Phone.waitFor(2, 5));
		assertSame(midlet.gameCanvas, midlet.display.getCurrent());
		assertEquals(Player.STARTED, midlet.music.getState());
	}
}
