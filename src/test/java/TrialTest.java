/*
 * Drives the trial limit through the Phone harness. One test counts seven races and expects the
 * eighth start to end in state 7777, even after Phone.toMenu(false) with playCount still 7. The
 * other checks that each choice on state 7777 leaves activated at 0.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TrialTest {
	// from the carousel through the track screen, to the race or the expired screen
	static void startRace() throws Exception {
		Phone.waitFor(20, 5);
		Phone.key(53);
		Phone.key(53);
		Phone.waitFor(999, 2);
	}

	@Test
	public void sevenRacesThenTheExpiredScreenAlsoAfterARestart() throws Exception {
		SpeedDemon midlet = Phone.toMenu(true);
		assertEquals(1, midlet.license.mode);
		Phone.key(53);
		// The eighth pass breaks before the race checks, since playCount is then 7 and the start
		// is expected to stop at state 7777.
		for (int i = 1; i <= 8; i++) {
			startRace();
			if (i == 8) {
				break;
			}
			assertEquals(999, SpeedDemon.state);
			assertEquals(i, midlet.license.playCount);
			// pause, then New Game: the splash shows before the carousel
			Phone.key(42);
			Phone.waitFor(100, 5);
			Phone.key(56);
			Phone.key(53);
			assertEquals(88888, SpeedDemon.state);
		}
		assertEquals(7777, SpeedDemon.state);
		midlet = Phone.toMenu(false);
		assertEquals(7, midlet.license.playCount);
		Phone.key(53);
		startRace();
		assertEquals(7777, SpeedDemon.state);
	}

	@Test
	public void theExpiredScreenSendsTheSmsAsksForTheCodeOrExits() throws Exception {
		SpeedDemon midlet = Phone.toMenu(true);
		License license = midlet.license;
		// Setting the count to 7 directly skips seven real races, so the next start reaches state
		// 7777.
		license.playCount = 7;
		Phone.key(53);
		startRace();
		assertEquals(7777, SpeedDemon.state);
		// the billing stand-in answers unpaid
		Phone.key(53);
		assertEquals(7777, SpeedDemon.state);
		assertEquals(0, license.activated);
		Phone.key(56);
		Phone.key(53);
		assertSame(license, midlet.display.getCurrent());
		license.code.setString("1234-5678");
		Phone.command(license, license.ok);
		assertSame(midlet.gameCanvas, midlet.display.getCurrent());
		assertEquals(7777, SpeedDemon.state);
		assertEquals(0, license.activated);
		Phone.key(53);
		Phone.command(license, new Command("Back", Command.BACK, 1));
		assertSame(midlet.gameCanvas, midlet.display.getCurrent());
		Phone.key(56);
		Phone.key(53);
		// Gives the exit time to finish; Phone.midlet is cleared because this instance has ended.
		Thread.sleep(500);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
		Phone.midlet = null;
	}
}
