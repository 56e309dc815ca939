import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** the race: 5 laps against 1 or 2 opponents, stepped by the MIDlet's loop while it holds the
 * display
 */
public final class RaceCanvas extends Canvas {
	static final int LAPS = 5;
	static final int LAP = 6000;
	static final int SEGMENT = 500;
	// half the width of the road
	static final int ROAD = 60;
	// the curve of each segment of a lap, one row a track; a curve pushes the car outwards
	static final int[][] COURSE = {
			{ 0, 0, 1, 2, 1, 0, 0, -1, -2, -1, 0, 0 },
			{ 0, 1, 1, 0, -2, -2, 0, 2, 1, 0, -1, 0 } };
	// ground colour of the race, desert and snow condition
	static final int[] GROUND = { 0x208020, 0xD8B060, 0xF0F0FF };
	SpeedDemon midlet;
	int carIndex;
	// 1 + 3 x track + condition
	int trackId;
	// the number of opponents
	int aiVariant;
	int score;
	// ticks of countdown before the start
	int timer;
	int place;
	int distance;
	int speed;
	// the car's place across the road, 0 in the middle
	int x;
	// -1 left, 1 right, 0 straight on
	int steer;
	int[] opponentDistance = new int[2];
	int[] opponentSpeed = new int[2];
	Image[] cars;

	public RaceCanvas(SpeedDemon speedDemon) {
		midlet = speedDemon;
		setFullScreenMode(true);
	}

	public final void freeImages() {
		cars = null;
	}

	// loads the race's images again, so the race goes on where it stopped
	public final void resume() {
		try {
			Image[] images = new Image[3];
			for (int i = 0; i < images.length; i++) {
				images[i] = Image.createImage("/car" + i + ".png");
			}
			cars = images;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	final void step() {
		if (SpeedDemon.state == 7778) {
			// state 7778 has handed over a new race
			SpeedDemon.state = 999;
			distance = 0;
			speed = 0;
			x = 0;
			steer = 0;
			place = 1;
			for (int i = 0; i < 2; i++) {
				opponentDistance[i] = 0;
				opponentSpeed[i] = 0;
			}
		}
		if (timer > 0) {
			timer--;
		} else {
			drive();
		}
		repaint();
	}

	private void drive() {
		// engine, top speed, traction, acceleration
		int[] stats = midlet.gameCanvas.carStats[carIndex];
		int condition = (trackId - 1) % 3;
		int grip = stats[2] + 2 - condition;
		int curve = COURSE[(trackId - 1) / 3][distance % LAP / SEGMENT];
		speed = Math.min(40 + 8 * stats[1], speed + (stats[0] + stats[3]) / 3);
		x = x + steer * 8 - curve * speed / (grip * 5);
		if (x < -ROAD || x > ROAD) {
			// off the road the car slows down
			speed = speed - speed / 8;
			x = Math.max(-ROAD - 30, Math.min(ROAD + 30, x));
		} else {
			score = score + speed / 10;
		}
		distance = distance + speed;
		place = 1;
		for (int i = 0; i < aiVariant; i++) {
			opponentSpeed[i] = Math.min(64 + 6 * i - 4 * condition, opponentSpeed[i] + 2);
			opponentDistance[i] = opponentDistance[i] + opponentSpeed[i];
			// the opponents keep to their lanes, -35 and 35; touching one slows the car
			if (Math.abs(opponentDistance[i] - distance) < 40 && Math.abs(70 * i - 35 - x) < 20) {
				speed = speed / 2;
			}
			if (opponentDistance[i] > distance) {
				place++;
			}
		}
		if (distance >= LAPS * LAP) {
			finish();
		}
	}

	// the place's bonus, the unlock and the screen that follows the race
	final void finish() {
		GameCanvas front = midlet.gameCanvas;
		score = score + (3 - place) * 500;
		if (place <= 2 && (trackId - 1) % 3 == front.unlockedLevel && front.unlockedLevel < 2) {
			front.unlockedLevel++;
			midlet.nameForm.save();
		}
		SpeedDemon.state = place <= 2 ? 16 : 17;
		for (int i = 0; i < 5; i++) {
			if (score >= front.scores[i]) {
				SpeedDemon.state = 9999;
			}
		}
		front.activeScreen = 0;
		midlet.display.setCurrent(front);
	}

	protected void paint(Graphics g) {
		if (cars == null) {
			resume();
		}
		int width = getWidth();
		g.setColor(GROUND[(trackId - 1) % 3]);
		g.fillRect(0, 0, width, getHeight());
		// the road in bands 40 pixels high, each a quarter of the distance, bending with the course
		int middle = width / 2 - x;
		for (int k = -2; k < 7; k++) {
			int ahead = distance + 160 * k;
			g.setColor(ahead / 160 % 2 == 0 ? 0x606060 : 0x707070);
			g.fillRect(middle - ROAD - 10, 220 - 40 * k, 2 * ROAD + 20, 40);
			middle = middle + COURSE[(trackId - 1) / 3][(ahead + LAP) % LAP / SEGMENT] * 8;
		}
		for (int i = 0; i < aiVariant; i++) {
			g.drawImage(cars[(carIndex + 1 + i) % 3], width / 2 - x + 70 * i - 35,
					240 - (opponentDistance[i] - distance) / 4, 3);
		}
		g.drawImage(cars[carIndex], width / 2, 240, 3);
		g.setFont(midlet.font);
		midlet.textRenderer.setStyle(2);
		midlet.textRenderer.drawString(g, "Lap " + Math.min(LAPS, distance / LAP + 1) + "/" + LAPS,
				4, 4, 20);
		midlet.textRenderer.drawString(g, "Place " + place, width / 2, 4, 17);
		midlet.textRenderer.drawString(g, "" + score, width - 4, 4, 24);
		if (timer > 0) {
			midlet.textRenderer.drawString(g, "" + (timer + 6) / 7, width / 2, 120, 17);
		}
	}

	protected void keyPressed(int keyCode) {
		if (keyCode == KEY_NUM4 || keyCode == -3) {
			steer = -1;
		} else if (keyCode == KEY_NUM6 || keyCode == -4) {
			steer = 1;
		} else if (keyCode == -6 || keyCode == -7 || keyCode == KEY_STAR || keyCode == KEY_POUND) {
			// pause: the front end shows the pause menu
			steer = 0;
			SpeedDemon.state = 15;
			midlet.gameCanvas.activeScreen = 0;
			midlet.display.setCurrent(midlet.gameCanvas);
		}
	}

	protected void keyReleased(int keyCode) {
		steer = 0;
	}
}
