import static org.junit.Assert.*;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class GlobalScoreTest {
	// from the main menu to the Global Scorecard notice
	static void toTheNotice() throws Exception {
		for (int i = 0; i < 4; i++) {
			Phone.key(56);
		}
		Phone.key(53);
		assertEquals(24, SpeedDemon.state);
	}

	@Test
	public void continueDownloadsTheListAndScrollsIt() throws Exception {
		HttpServer server = ScoreTest.serve();
		for (int i = 1; i <= 8; i++) {
			ScoreTest.get("submithighscore1.asp?game=SpeedDemon&name=P" + i + "&score=" + i * 100);
		}
		SpeedDemon midlet = Phone.toMenu(true);
		toTheNotice();
		Phone.key(42);
		assertEquals(255, SpeedDemon.state);
		GameCanvas front = midlet.gameCanvas;
		assertEquals(8, front.scoreCount);
		assertEquals("P8 800", front.globalScores[0]);
		assertEquals("P1 100", front.globalScores[7]);
		for (int i = 0; i < 4; i++) {
			Phone.key(56);
		}
		assertEquals(2, front.scrollOffset);
		Phone.key(50);
		assertEquals(1, front.scrollOffset);
		Phone.key(53);
		assertEquals(2, SpeedDemon.state);
		server.stop(0);
	}

	@Test
	public void aFailedDownloadFallsBackToTheMenu() throws Exception {
		ScoreTest.serve().stop(0);
		Phone.toMenu(true);
		toTheNotice();
		Phone.key(42);
		assertEquals(2, SpeedDemon.state);
	}
}
