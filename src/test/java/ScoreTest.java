/*
 * Tests the end-of-race submit question and score submission, using a local score server set as
 * the HTTP proxy so that requests for the score host reach it. It covers answering no, the yes
 * path through the name form and country choice to the submit form, a submit with no server, and
 * urlEncode.
 */
import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import javax.microedition.lcdui.Command;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class ScoreTest {
	// a race that the program's own loop ends at once, placed first
	static SpeedDemon raceToTheSubmitQuestion() throws Exception {
		SpeedDemon midlet = Phone.toMenu(true);
		Phone.toRace();
		// The distance is one short of the finish, so the loop's next step ends the race; the
		// opponents start at 0, so the car finishes first.
		midlet.raceCanvas.distance = RaceCanvas.LAPS * RaceCanvas.LAP - 1;
		assertTrue(Phone.waitFor(910, 5));
		Phone.key(53);
		assertEquals(13, SpeedDemon.state);
		return midlet;
	}

	/**
	 * The delimiter \A matches only at the start of input, so next() returns the whole response.
	 */
	static String get(String page) throws Exception {
		InputStream in = new URL("http://www.tidewave.example/backend/" + page).openStream();
		return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
	}

	static HttpServer serve() throws Exception {
		// Port 0 lets the system pick a free port, which the proxy properties then point at.
		HttpServer server = ScoreServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		return server;
	}

	@Test
	public void noKeepsTheScoreInTheTopFive() throws Exception {
		SpeedDemon midlet = raceToTheSubmitQuestion();
		int score = midlet.raceCanvas.score;
		// Key 35 answers no; the race's score lands in slot 0 of the table.
		Phone.key(35);
		assertEquals(2, SpeedDemon.state);
		assertEquals(score, midlet.gameCanvas.scores[0]);
		Phone.key(56);
		Phone.key(56);
		Phone.key(56);
		Phone.key(53);
		assertEquals(23, SpeedDemon.state);
	}

	@Test
	public void yesLeadsThroughNameAndCountryToTheScoreServer() throws Exception {
		HttpServer server = serve();
		SpeedDemon midlet = raceToTheSubmitQuestion();
		Phone.key(42);
		assertSame(midlet.nameForm, midlet.display.getCurrent());
		midlet.nameForm.nameField.setString("Ann Lee");
		// A new OK command works because NameForm.commandAction acts on any command it receives.
		Phone.command(midlet.nameForm, new Command("OK", Command.OK, 1));
		assertEquals(99999, SpeedDemon.state);
		Phone.key(54);
		Phone.key(56);
		Phone.key(53);
		assertEquals("Bangladesh", midlet.nameForm.country);
		assertEquals(11, SpeedDemon.state);
		assertSame(midlet.submitForm, midlet.display.getCurrent());
		Phone.command(midlet.submitForm, midlet.submitForm.submit);
		assertEquals("Score submitted", midlet.submitForm.answer.getText());
		// The server's list must now hold the typed name and the race's score.
		assertEquals("Ann Lee " + midlet.raceCanvas.score + "~~{1", get("globalhighscore1.asp"));
		Phone.command(midlet.submitForm, new Command("Back", Command.BACK, 1));
		assertEquals(2, SpeedDemon.state);
		server.stop(0);
	}

	@Test
	public void submitNamesTheFailureWithoutAServer() throws Exception {
		HttpServer server = serve();
		// The server is stopped at once, so the connection is refused.
		server.stop(0);
		SpeedDemon midlet = Phone.toMenu(true);
		midlet.submitForm.setResult(100, "Ann");
		Phone.command(midlet.submitForm, midlet.submitForm.submit);
		assertTrue(midlet.submitForm.answer.getText().startsWith("Submit failed"));
	}

	@Test
	public void urlEncodeKeepsOnlyUnreservedCharacters() throws Exception {
		// Letters, digits and -_.~ are kept; space becomes %20, & becomes %26, and é becomes its
		// two UTF-8 bytes.
		assertEquals("a%20b-_.~%26%C3%A9", GameCanvas.urlEncode("a b-_.~&\u00e9"));
	}
}
