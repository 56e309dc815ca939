/*
 * Checks that NameForm.save sorts the six score slots highest first, and that the scores, names,
 * unlocked level and country come back after a restart.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SavedDataTest {
	@Test
	public void topFiveNamesCountryAndUnlockedConditionSurviveARestart() throws Exception {
		SpeedDemon midlet = Phone.toMenu(true);
		GameCanvas front = midlet.gameCanvas;
		int[] scores = { 500, 400, 300, 200, 100 };
		for (int i = 0; i < 5; i++) {
			front.scores[i] = scores[i];
			front.names[i] = "N" + i;
		}
		// a qualifying score, put into slot 5 as the submit question does
		front.scores[5] = 250;
		front.names[5] = "Ann";
		front.unlockedLevel = 2;
		midlet.nameForm.country = "Peru";
		midlet.nameForm.save();
		// A second save must replace record 1 rather than add another record.
		midlet.nameForm.save();
		front = Phone.start().gameCanvas;
		// 250 moves from slot 5 to slot 3, and the lower scores shift down one slot.
		assertArrayEquals(new int[] { 500, 400, 300, 250, 200, 100 }, front.scores);
		assertArrayEquals(new String[] { "N0", "N1", "N2", "Ann", "N3", "N4" }, front.names);
		assertEquals(2, front.unlockedLevel);
		assertEquals("Peru", Phone.midlet.savedText);
		assertEquals("Peru", Phone.midlet.nameForm.country);
	}
}
