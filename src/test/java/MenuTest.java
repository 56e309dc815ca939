/*
 * Menu tests on a fresh phone: rows 1, 3 and 5 open states 21, 23 and 25 and select returns to
 * state 2, the sound row stops and starts the music player, and exit ends the MIDlet.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
	@Test
	public void instructionsTopScoreAndAboutGoBackToTheMenu() throws Exception {
		Phone.toMenu(true);
		// The cursor stays on the last chosen row, so one press reaches row 1 and two more presses
		// reach each following row.
		int[] rows = { 1, 3, 5 };
		for (int i = 0; i < rows.length; i++) {
			Phone.key(56);
			if (i > 0) {
				Phone.key(56);
			}
			Phone.key(53);
			assertEquals(20 + rows[i], SpeedDemon.state);
			Phone.key(53);
			assertEquals(2, SpeedDemon.state);
		}
	}

	@Test
	public void soundOffStopsTheMusicAndSoundOnStartsIt() throws Exception {
		SpeedDemon midlet = Phone.toMenu(true);
		Phone.key(56);
		Phone.key(56);
		Phone.key(53);
		assertEquals("Sound Off", midlet.gameCanvas.mainMenuQuotes[2]);
		assertEquals(1, midlet.soundState);
		// In state PREFETCHED the player is stopped but not closed, so Sound On can start it
		// again.
		Thread.sleep(200);
		assertEquals(Player.PREFETCHED, midlet.music.getState());
		Phone.key(53);
		assertEquals("Sound On", midlet.gameCanvas.mainMenuQuotes[2]);
		assertEquals(0, midlet.soundState);
		assertEquals(Player.STARTED, midlet.music.getState());
	}

	@Test
	public void exitSavesTheLicenceAndEndsTheMidlet() throws Exception {
		SpeedDemon midlet = Phone.toMenu(true);
		assertEquals(1, midlet.license.splashCount);
		Phone.key(50);
		Phone.key(53);
		Thread.sleep(500);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
		assertFalse(midlet.running);
		// Clearing the field keeps start() from destroying the ended MIDlet a second time.
		Phone.midlet = null;
		// The splash count read back from the licence record after the restart is still 1.
		assertEquals(1, Phone.start().license.splashCount);
	}
}
