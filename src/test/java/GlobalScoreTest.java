/*
 * Tests the Global Scorecard download against a local score server that is set as the HTTP proxy.
 * The tests cover the list's contents and scrolling, a one-entry list, the key-event thread
 * staying free during a slow download, and the fall-back to the menu when no server answers. Each
 * test starts a fresh phone at the main menu and reaches the notice through toTheNotice.
 */
import static org.junit.Assert.*;

import java.io.IOException;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class GlobalScoreTest {
	// from the main menu to the Global Scorecard notice
	static void toTheNotice() throws Exception {
		// Key 56 moves four rows down the menu, then key 53 selects that row.
		for (int i = 0; i < 4; i++) {
			Phone.key(56);
		}
		Phone.key(53);
		assertEquals(24, SpeedDemon.state);
	}

	@Test
	public void continueDownloadsTheListAndScrollsIt() throws Exception {
		HttpServer server = ScoreTest.serve();
		// The scores are submitted to the server first, so the list holds eight entries, which
		// come back highest first.
		for (int i = 1; i <= 8; i++) {
			ScoreTest.get("submithighscore1.asp?game=SpeedDemon&name=P" + i + "&score=" + i * 100);
		}
		SpeedDemon midlet = Phone.toMenu(true);
		toTheNotice();
		// Key 42 on the notice starts the download.
		Phone.key(42);
		assertTrue(Phone.waitFor(255, 5));
		GameCanvas front = midlet.gameCanvas;
		assertEquals(8, front.scoreCount);
		assertEquals("P8 800", front.globalScores[0]);
		assertEquals("P1 100", front.globalScores[7]);
		// With five rows shown and eight entries, scrolling stops at 8 - 5 = 3, even though four
		// presses are made.
		for (int i = 0; i < 4; i++) {
			Phone.key(56);
		}
		// the five rows shown end with the last entry
		assertEquals(3, front.scrollOffset);
		Phone.key(50);
		assertEquals(2, front.scrollOffset);
		// the 128x128 version's canvas stops at the same offset
		SpeedDemonCanvas small = new SpeedDemonCanvas(midlet);
		// Only the entry count is copied, which is enough for the same stop of 3.
		small.scoreCount = front.scoreCount;
		for (int i = 0; i < 4; i++) {
			small.keyPressed(56);
		}
		assertEquals(3, small.scoreScroll);
		Phone.key(53);
		assertEquals(2, SpeedDemon.state);
		server.stop(0);
	}

	@Test
	public void aOneEntryListOpens() throws Exception {
		HttpServer server = ScoreTest.serve();
		ScoreTest.get("submithighscore1.asp?game=SpeedDemon&name=Jo&score=2327");
		SpeedDemon midlet = Phone.toMenu(true);
		toTheNotice();
		Phone.key(42);
		assertTrue(Phone.waitFor(255, 5));
		assertEquals("Jo 2327", midlet.gameCanvas.globalScores[0]);
		server.stop(0);
	}

	@Test
	public void otherEventsRunWhileTheListDownloads() throws Exception {
		HttpServer server = ScoreTest.serve();
		final ScoreServer scores = new ScoreServer();
		// The handler waits 2 seconds before answering, so the download is still running when the
		// checks below run.
		server.createContext("/backend/globalhighscore1.asp", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
				}
				scores.handle(exchange);
			}
		});
		final boolean[] served = new boolean[1];
		SpeedDemon midlet = Phone.toMenu(true);
		toTheNotice();
		Phone.key(42);
		// the key event thread is free again while the list downloads
		midlet.display.callSerially(new Runnable() {
			public void run() {
				served[0] = true;
			}
		});
		Thread.sleep(500);
		assertTrue(served[0]);
		assertEquals(24, SpeedDemon.state);
		assertTrue(Phone.waitFor(255, 5));
		server.stop(0);
	}

	@Test
	public void aFailedDownloadFallsBackToTheMenu() throws Exception {
		// The proxy is left pointing at a closed port, so the download fails and the test expects
		// state 2.
		ScoreTest.serve().stop(0);
		Phone.toMenu(true);
		toTheNotice();
		Phone.key(42);
		assertTrue(Phone.waitFor(2, 5));
	}
}
