import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class RaceRulesTest {
	SpeedDemon midlet;
	RaceCanvas race;

	@Before
	public void stopTheLoop() throws Exception {
		midlet = Phone.fresh();
		midlet.running = false;
		Thread.sleep(200);
		race = midlet.raceCanvas;
		race.aiVariant = 2;
	}

	// one step of driving from this state, the opponents starting from standstill
	void step(int trackId, int distance, int x, int speed, int opponent0, int opponent1) {
		race.trackId = trackId;
		race.distance = distance;
		race.x = x;
		race.speed = speed;
		race.opponentDistance = new int[] { opponent0, opponent1 };
		race.opponentSpeed = new int[2];
		race.timer = 0;
		race.step();
	}

	@Test
	public void thePlaceCountsTheOpponentsAhead() {
		step(1, 3000, 0, 50, 4000, 1000);
		assertEquals(2, race.place);
		step(1, 3000, 0, 50, 4000, 4000);
		assertEquals(3, race.place);
		race.aiVariant = 1;
		step(1, 3000, 0, 50, 1000, 4000);
		assertEquals(1, race.place);
	}

	@Test
	public void carStatsCourseAndConditionMoveTheCar() {
		// a curve of 2 at the fourth segment of track 1 pushes the car out, more on snow
		step(1, 1500, 0, 72, 0, 0);
		assertEquals(-7, race.x);
		step(3, 1500, 0, 72, 0, 0);
		assertEquals(-14, race.x);
		step(4, 1500, 0, 72, 0, 0);
		assertEquals(0, race.x);
		// top speed: 72 for the first car, 80 for the second
		step(1, 3000, 0, 100, 0, 0);
		assertEquals(72, race.speed);
		race.carIndex = 1;
		step(1, 3000, 0, 100, 0, 0);
		assertEquals(80, race.speed);
	}

	@Test
	public void leavingTheRoadOrTouchingAnOpponentSlowsTheCar() {
		step(1, 3000, 70, 60, 0, 0);
		assertEquals(56, race.speed);
		assertEquals(0, race.score);
		step(1, 3000, 30, 60, 0, 3059);
		assertEquals(31, race.speed);
	}

	@Test
	public void theEndChoosesTheScreenAndUnlocksOnlyFromTheHighestCondition() {
		GameCanvas front = midlet.gameCanvas;
		front.scores = new int[] { 5000, 4000, 3000, 2000, 1000, 0 };
		// track id, place, score, then the state and the unlocked level that follow
		int[][] races = { { 1, 3, 500, 17, 0 }, { 1, 2, 0, 16, 1 }, { 1, 1, 0, 9999, 1 },
				{ 5, 1, 0, 9999, 2 }, { 6, 2, 0, 16, 2 } };
		for (int i = 0; i < races.length; i++) {
			race.trackId = races[i][0];
			race.place = races[i][1];
			race.score = races[i][2];
			race.finish();
			assertEquals(races[i][3], SpeedDemon.state);
			assertEquals(races[i][4], front.unlockedLevel);
		}
	}
}
