/*
 * Drives the menu and setup screens of a racing game as one MIDP Canvas whose behaviour is chosen
 * by the shared static SpeedDemon.state. paint draws the screen for the current state and, for
 * several states, also moves to the next state or Displayable, while keyPressed and handleFire
 * change the state in response to keys. Menu and car-selection images are loaded in loadImages
 * only after the race canvas frees its own, and are released again on the reload states. Saved
 * scores arrive as one delimited string through parseScoreData. A background thread started from
 * the global-scorecard notice downloads entries over HTTP and then switches to the list screen,
 * while fields such as timer, page and carScrollDirection carry per-screen progress between
 * paints.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The Runnable side serves only the score download: handleFire starts run on a new Thread so the
 * HTTP read does not block key handling.
 */
public final class SpeedDemonCanvas extends Canvas implements Runnable {

	SpeedDemon game;
	/**
	 * unlockedTracks is the highest track index that may be chosen (trackSelection <=
	 * unlockedTracks), read from the last character of the saved score string; pageCount is
	 * recomputed on every drawPagedText call; scoreTab picks the array the top-score screen lists
	 * and is reset to 0 whenever the main menu is painted.
	 */
	int unlockedTracks, pageCount, scoreTab;

	Image loadingImage, introImage, mapBackground, carImages[],
			arrowRightImage, arrowLeftImage, starEmptyImage, starFilledImage,
			trackImages[], mapImages[], lockImage;
	/**
	 * 1-based page of the current paged text; handleFire sets it to 0, and drawPagedText pulls it
	 * back into 1..pageCount before use, so values pushed past either end by the arrow keys are
	 * corrected on the next paint.
	 */
	public int page;
	/**
	 * Frame counter for the loading bar and splash screens; it is a byte, and the step of 5 with
	 * the limit of 120 keeps it under the byte maximum of 127.
	 */
	byte timer;
	Random random = new Random();
	/**
	 * switchToCarStats, while true, makes keyPressed ignore fire and every arrow; submitScore
	 * records whether the player chose to submit and is read after the country is picked;
	 * continueGame true makes the car screen go straight to the race canvas.
	 */
	boolean switchToCarStats, submitScore, continueGame;

	String scoreNames[];
	/**
	 * Slots 0 to 4 hold the five saved top scores shown on the score screen; slot 5 receives the
	 * latest race score before a save.
	 */
	int localScores[];
	int activeScores[];
	/**
	 * The first entry is relabelled by the reload states, and handleFire compares that label to
	 * decide whether selecting it starts, restarts or resumes a race.
	 */
	String[] menuItems;
	String[] pauseItems;
	String[] setupHeaders;
	String[] mapNames;
	String[] trackNames;
	String[] statLabels;
	/**
	 * One row per car, indexed by raceCanvas.carIndex, and one column per statLabels entry; each
	 * value is the number of filled stars out of five.
	 */
	int statScores[][];
	String[] messageLines;
	/**
	 * menuSelection indexes menuItems and also gives the target state in handleFire (selection +
	 * 20). targetCanvas is set to 2 each time this class makes raceCanvas current and to 0 on the
	 * reload states that show gameCanvas.
	 */
	int menuSelection, pauseSelection, targetCanvas, setupSelection,
			levelSelection, trackSelection;
	String[] letters;
	/**
	 * Countries grouped by initial letter, one group per entry of letters, so both arrays hold 26
	 * entries and countryGroup indexes each; every group ends in "other", so none is empty and
	 * countryChoice 0 is valid in all of them.
	 */
	String[][] countries;
	/**
	 * carScrollDirection is 0 while the car screen is still, 1 to 4 while sliding to the next car
	 * and -1 to -4 while sliding to the previous one; dialogSelection is the highlighted box, 0 to
	 * 2, of the dialog in state 7777.
	 */
	int countryGroup, countryChoice, carScrollDirection, dialogSelection;
	int scoreCount;
	/**
	 * Filled by parseGlobalScores; scoreCount is its length after clamping, and scoreScroll is the
	 * index of the first entry shown on the list screen.
	 */
	String[] globalScoreEntries;
	String playerName;
	String playerEmail;
	/**
	 * urlData collects the raw response and is consumed piece by piece by parseGlobalScores.
	 */
	private String urlData;
	private String requestUrl;
	/**
	 * Kept in a field so the finally block of the download can close it and clear it.
	 */
	HttpConnection con;
	int scoreScroll;

	static final char[] chars = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L',
		'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2',
		'3', '4', '5', '6', '7', '8', '9' };

	/**
	 * Only the loading and intro images load here, because those two screens appear before
	 * loadImages has run; a failed load is printed and leaves the image null.
	 */
	public SpeedDemonCanvas(SpeedDemon speedDemon) {
		scoreNames = new String[] { "A", "B", "C", "D", "E", "F" };
		localScores = new int[] { 0, 0, 0, 0, 0, 0 };
		activeScores = new int[] { 0, 0, 0, 0, 0, 0 };
		menuItems = new String[] { "Start Game", "Instructions", "Top Score",
				"Global Scorecard", "About Pinegrove", "Exit" };
		pauseItems = new String[] { "Continue", "New Game", "Main Menu", "Exit" };
		setupHeaders = new String[] { "CHOOSE TRACK", "CHOOSE CONDITION" };
		mapNames = new String[] { "TRACK 1", "TRACK 2" };
		trackNames = new String[] { "RACE TRACK", "DESERT TRACK", "SNOW TRACK" };
		statLabels = new String[] { "Engine", "Top Speed", "Traction", "Acceleration" };
		statScores = new int[][] { { 5, 4, 2, 4 }, { 4, 5, 2, 5 },
				{ 3, 5, 3, 5 } };
		letters = new String[] { "a", "b", "c", "d", "e", "f", "g", "h",
				"i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u",
				"v", "w", "x", "y", "z" };
		game = speedDemon;
		countries = new String[][] {
				{ "Algeria", "Argentina", "Armenia", "Australia", "Austria",
						"Azerbaijan", "other" },
				{ "Bahrain", "Bangladesh", "Belgium", "Bolivia", "Bosnia",
						"Botswana", "Brazil", "Brunei", "Bulgaria", "other" },
				{ "Cambodia", "Canada", "Chile", "China", "Colombia", "Croatia",
						"Cuba", "Cyprus", "Czech Republic", "other" },
				{ "Denmark", "other" },
				{ "Ecuador", "Egypt", "Estonia", "Ethiopia", "other" },
				{ "Finland", "France", "other" }, { "Germany", "Ghana", "Greece", "other" },
				{ "Hong Kong", "Hungary", "other" },
				{ "India", "Indonesia", "Iran", "Ireland", "Israel", "Italy",
						"other" }, { "Jamaica", "Japan", "Jordan", "other" },
				{ "Kazakhstan", "Kenya", "Kuwait", "other" },
				{ "Latvia", "Lebanon", "Libya", "Lithuania", "other" },
				{ "Macao", "Macedonia", "Malaysia", "Mauritius", "Mexico",
						"Morocco", "other" },
				{ "Namibia", "Nepal", "Netherlands", "New Zealand", "Nigeria",
						"Norway", "other" }, { "Oman", "other" },
				{ "Pakistan", "Paraguay", "Peru", "Philippines", "Poland",
						"Portugal", "other" }, { "Qatar", "other" },
				{ "Romania", "Russia", "other" },
				{ "Saudi Arabia", "Serbia", "Singapore", "Slovakia", "Slovenia",
						"South Africa", "Spain", "Sri Lanka", "Sweden",
						"Switzerland", "Syria", "other" },
				{ "Taiwan", "Tanzania", "Thailand", "Turkey", "other" },
				{ "Uganda", "Ukraine", "United Arab Emirates", "United Kingdom",
						"United States", "Uruguay", "other" },
				{ "Venezuela", "Vietnam", "other" }, { "other" }, { "other" },
				{ "Yemen", "other" }, { "Zambia", "Zimbabwe", "other" } };
		try {
			loadingImage = Image.createImage("/loading.png");
			introImage = Image.createImage("/intro.png");
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	/**
	 * Drops every image reference, including the loading and intro images that loadImages never
	 * reloads, and requests a collection so the memory can serve the next load.
	 */
	public final void releaseImages() {
		loadingImage = null;
		introImage = null;
		mapBackground = null;
		carImages = null;
		arrowRightImage = null;
		arrowLeftImage = null;
		starEmptyImage = null;
		starFilledImage = null;
		trackImages = null;
		mapImages = null;
		lockImage = null;

		System.gc();
	}

	/**
	 * raceCanvas is freed first so the game's images and these are not held at the same time. One
	 * failed load stops the rest, leaving later images null.
	 */
	private void loadImages() {
		game.raceCanvas.freeImages();
		try {
			mapBackground = Image.createImage("/mbg.png");
			arrowRightImage = Image.createImage("/ar.png");
			arrowLeftImage = Image.createImage("/al.png");
			starEmptyImage = Image.createImage("/star0.png");
			starFilledImage = Image.createImage("/star1.png");

			lockImage = Image.createImage("/imglock.png");

			// The sizes three, three and two match the three cars, the three trackNames entries
			// and the two map slots the paint code indexes; car and track files are numbered from
			// 0 and map files from 1, so i = 0 opens "/smap1.png".
			carImages = new Image[3];
			trackImages = new Image[3];
			mapImages = new Image[2];
			for (int i = 0; i < carImages.length; i++) {
				carImages[i] = Image.createImage("/dcar" + i + ".png");
				trackImages[i] = Image.createImage("/dtrack" + i + ".png");
			}

			for (int i = 0; i < mapImages.length; i++) {
				mapImages[i] = Image.createImage("/smap" + (i + 1) + ".png");
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	/**
	 * Every paint clears to black first and fills the band from y 128 to 177 black last, so
	 * anything a state draws in that band is covered.
	 */
	public final void paint(Graphics g) {
		g.setFont(game.font);
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 250, 320);
		// Some states only draw, while others also change SpeedDemon.state or the current
		// Displayable during paint, so a repaint is what moves them forward.
		switch (SpeedDemon.state) {
		case 0:
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, game.width, game.height);
			// Anchor 3 is HCENTER|VCENTER, so the image is centred on the screen.
			g.drawImage(loadingImage, game.width / 2, game.height / 2, 3);
			g.setColor(255, 255, 255);
			g.fillRect(game.width / 2 - 60, game.height - 10, 120, 8);
			g.setColor(255, 0, 0);
			// Each paint adds 5 pixels to the red bar, so it fills the 120-pixel outline after 24
			// paints.
			timer += 5;
			g.fillRect(game.width / 2 - 60, game.height - 10, timer, 8);
			g.setColor(0, 0, 0);
			g.drawRect(game.width / 2 - 60, game.height - 10, 120, 8);

			// Licence mode 0 leads to the intro, and 1 leads to the fade screen. Any other value
			// keeps state 0 with the timer reset, so the bar starts over.
			if (timer >= 120) {
				timer = 0;
				int locState;
				switch (game.license.mode) {
				case 0:
					locState = 1;
					break;
				case 1:
					locState = 8888;
					break;
				default:
					g.setColor(0, 0, 0);
					g.fillRect(0, 128, 128, 50);
					return;
				}
				SpeedDemon.state = locState;
			}
			break;

		case 1:
			g.drawImage(introImage, 0, 0, 20);
			break;

		case 2:
			// Returning to the main menu always puts the top-score screen back on its first tab.
			if (scoreTab != 0) {
				scoreTab = 0;
			}
			g.setColor(0,0,0);
			g.fillRect(0,0,128,128);
			// Only the selected item uses style 2; items are spaced 15 pixels apart starting at y
			// 20.
			for (int i = 0; i < menuItems.length; i++) {
				if (i != menuSelection)
					game.textRenderer.setStyle(1);
				else
					game.textRenderer.setStyle(2);
				game.textRenderer.drawString(g, menuItems[i], game.width / 2,
						20 + i * 15, 0x11);
			}
			break;

		case 3:
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, 250, 320);
			for (int i = 0; i < setupHeaders.length; i++) {
				if (i != setupSelection)
					game.textRenderer.setStyle(0);
				else
					game.textRenderer.setStyle(2);
				game.textRenderer.drawString(g, setupHeaders[i], game.width / 2,
						5 + i * 65, 0x11);
			}
			for (int i = 0; i < mapNames.length; i++) {
				// The two map slots split the width less a 10-pixel margin in half, and each image
				// is centred in its slot. With width 128 the slots start at x 5 and 64, are 59
				// wide, and the image centres fall at 34 and 93.
				g.drawImage(mapImages[i], 5 + 
						(((game.width) - 10) / 4 + i
								* ((game.width - 10) / 2)), 33, 3);
				g.setColor(255, 255, 255);
				g.drawRect(5 + i * ((game.width - 10) / 2), 15,
						(game.width - 10) / 2, 36);
				if (i != levelSelection)
					game.textRenderer.setStyle(0);
				else
					game.textRenderer.setStyle(1);
				game.textRenderer.drawString(g, mapNames[i], 5
						+ (((game.width) - 10) / 4 + i
								* ((game.width - 10) / 2)), 53, 0x11);
			}
			// The double green outline marks levelSelection; it is drawn after the white frames so
			// it lies on top of them.
			g.setColor(0, 255, 0);
			g.drawRect(5 + levelSelection * (game.width - 10) / 2, 15,
					(game.width - 10) / 2, 36);
			g.drawRect(6 + levelSelection * (game.width - 10) / 2, 16,
					(game.width - 10) / 2 - 2, 34);

			g.drawImage(trackImages[trackSelection], 6, 80, 20);
			g.setColor(0, 255, 0);
			g.drawRect(6, 80, 115, 36);
			g.drawRect(7, 81, 113, 34);

			// The side arrows appear only while the condition row is selected, the row on which
			// left and right cycle trackSelection.
			switch (setupSelection) {
			case 0:
				game.textRenderer.setStyle(0);
				break;
			case 1:
				game.textRenderer.setStyle(1);
				game.textRenderer.drawString(g, ">", game.width, 93, 24);
				game.textRenderer.drawString(g, "<", 1, 93, 0x14);
				game.textRenderer.setStyle(1);
			}
			game.textRenderer.drawString(g, trackNames[trackSelection],
					game.width / 2, 118, 0x11);
			// The lock marker uses the same test that handleFire uses to refuse starting the race.
			if (trackSelection > unlockedTracks) {
				game.textRenderer.setStyle(0);
				game.textRenderer.drawString(g, "TRACK LOCKED", game.width / 2,
						95, 0x11);
				g.drawImage(lockImage, game.width / 2 - 40, 90, 24);
			}

			break;

		case 10:

			g.setColor(0, 0, 0);
			g.fillRect(0, 0, game.width, game.height);
			// Nine lines at nine per page make exactly one page, so drawPagedText draws no page
			// markers here.
			messageLines = new String[] { "Submit your", "score to compete",
					"with gamers all", "round the globe.", "(This feature",
					"will depend on", "carrier networks", "and handset",
					"compatibility.)" };

			drawPagedText(g, messageLines, game.width / 2, 70, 9, 10, 1);

			game.textRenderer.setStyle(1);
			// Star accepts and # declines, matching the keyPressed handlers for these prompt
			// states.
			game.textRenderer.drawString(g, "Yes(*)", 2, game.height - 4, 36);
			game.textRenderer.drawString(g, "No(#)", game.width - 2,
					game.height - 4, 40);
			break;

		case 13:
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, game.width, game.height);
			messageLines = new String[] { "Submit your", "score to compete",
					"with gamers all", "round the globe.", "(This feature",
					"will depend on", "carrier networks", "and handset",
					"compatibility.)" };

			// Same text and keys as state 10, drawn from y 15 instead of 70.
			drawPagedText(g, messageLines, game.width / 2, 15, 9, 10, 1);

			game.textRenderer.setStyle(1);
			game.textRenderer.drawString(g, "Yes(*)", 2, game.height - 4, 36);
			game.textRenderer.drawString(g, "No(#)", game.width - 2,
					game.height - 4, 40);
			break;

		// States 15 to 19 and 9999 each draw the loading text, rebuild the menu images, relabel
		// the first menu item and move to another state within a single paint; state 15 leads to
		// the pause menu, 16, 18 and 19 to the submit prompt, 17 to state 9 and 9999 to state 910.
		case 15:
			drawLoadingScreen(g);
			loadImages();

			// "Continue" makes the first menu item resume the race in handleFire instead of
			// starting a new one.
			menuItems[0] = "Continue";
			continueGame = true;
			pauseSelection = 0;
			SpeedDemon.state = 100;
			targetCanvas = 0;
			game.display.setCurrent(game.gameCanvas);
			break;

		case 16:
			drawLoadingScreen(g);
			releaseImages();
			loadImages();

			menuItems[0] = "Play Again";

			SpeedDemon.state = 13;
			targetCanvas = 0;
			game.display.setCurrent(game.gameCanvas);
			break;

		case 17:

			releaseImages();
			loadImages();
			drawLoadingScreen(g);
			menuItems[0] = "Play Again";
			targetCanvas = 0;
			SpeedDemon.state = 9;
			game.display.setCurrent(game.gameCanvas);

			break;

		case 18:
			drawLoadingScreen(g);
			releaseImages();
			loadImages();

			menuItems[0] = "Continue";

			targetCanvas = 0;
			SpeedDemon.state = 13;
			game.display.setCurrent(game.gameCanvas);
			break;

		case 19:
			drawLoadingScreen(g);
			releaseImages();
			loadImages();

			menuItems[0] = "Play Again";
			targetCanvas = 0;
			SpeedDemon.state = 13;
			game.display.setCurrent(game.gameCanvas);
			break;

		case 20:
			if (!continueGame) {
				// Tiles the background in a staggered pattern: two rows of four at a 34-pixel
				// pitch, each copy repeated 17 pixels left and down; the black fill below y 39
				// then hides all but the strip behind the car.
				for (int i = 0; i < 4; i++) {
					for (int k = 0; k < 2; k++) {
						g.drawImage(mapBackground, 0 + i * 34, 0 + k * 34, 20);
						g.drawImage(mapBackground, 0 + i * 34 - 17, 17 + k * 34,
								20);
					}
				}

				// Car selection slides a quarter screen per frame in either direction
				switch (carScrollDirection) {
				// Each paint moves the current car a further quarter width left and draws the
				// previous car one screen width to its right, wrapping from index 0 to car 2. At
				// step -4 the incoming car sits at x 49 and carIndex is decremented before the
				// direction resets. With width 128, step -2 draws the current car at x -15 and the
				// incoming one at 113.
				case -4:
					if (game.raceCanvas.carIndex > 0) {
						g.drawImage(carImages[game.raceCanvas.carIndex], 49
								- game.width, 9, 20);
						g.drawImage(carImages[game.raceCanvas.carIndex - 1], 49
								- game.width + game.width, 9, 20);
					} else {
						g.drawImage(carImages[game.raceCanvas.carIndex], 49
								- game.width, 9, 20);
						g.drawImage(carImages[2], 49 - game.width + game.width,
								9, 20);
					}

					game.raceCanvas.carIndex = game.raceCanvas.carIndex > 0 ? game.raceCanvas.carIndex - 1
							: carImages.length - 1;
					carScrollDirection = 0;
					break;
				case -3:
					if (game.raceCanvas.carIndex > 0) {
						g.drawImage(carImages[game.raceCanvas.carIndex], 49
								- game.width * 3 / 4, 9, 20);
						g.drawImage(carImages[game.raceCanvas.carIndex - 1], 49
								- game.width * 3 / 4 + game.width, 9, 20);
					} else {
						g.drawImage(carImages[game.raceCanvas.carIndex], 49
								- game.width * 3 / 4, 9, 20);
						g.drawImage(carImages[2], 49 - game.width * 3 / 4
								+ game.width, 9, 20);
					}
					carScrollDirection = -4;
					break;
				case -2:
					if (game.raceCanvas.carIndex > 0) {
						g.drawImage(carImages[game.raceCanvas.carIndex], 49
								- game.width / 2, 9, 20);
						g.drawImage(carImages[game.raceCanvas.carIndex - 1], 49
								- game.width / 2 + game.width, 9, 20);
					} else {
						g.drawImage(carImages[game.raceCanvas.carIndex], 49
								- game.width / 2, 9, 20);
						g.drawImage(carImages[2], 49 - game.width / 2
								+ game.width, 9, 20);
					}
					carScrollDirection = -3;
					break;
				case -1:
					if (game.raceCanvas.carIndex > 0) {
						g.drawImage(carImages[game.raceCanvas.carIndex], 49
								- game.width / 4, 9, 20);
						g.drawImage(carImages[game.raceCanvas.carIndex - 1], 49
								- game.width / 4 + game.width, 9, 20);
					} else {
						g.drawImage(carImages[game.raceCanvas.carIndex], 49
								- game.width / 4, 9, 20);
						g.drawImage(carImages[2], 49 - game.width / 4
								+ game.width, 9, 20);
					}
					carScrollDirection = -2;

					break;
				case 0:
					// Resting frame: the car sits at x 49, the left arrow's right edge at x 34
					// (anchor 10, VCENTER|RIGHT) and the right arrow's left edge 15 pixels past
					// the car (anchor 6, VCENTER|LEFT), both centred on the car's height.
					g.drawImage(carImages[game.raceCanvas.carIndex], 49, 9, 20);
					g.drawImage(arrowLeftImage, 34,
							carImages[0].getHeight() / 2 + 9, 10);
					g.drawImage(arrowRightImage, 49 + carImages[0].getWidth()
							+ 15, carImages[0].getHeight() / 2 + 9, 6);
					break;
				// Mirror of the left slide: the current car moves right a quarter width per paint
				// while the next car, wrapping from index 2 to 0, enters one screen width to its
				// left, and at step 4 carIndex is incremented. The fixed indices 2 and 0 rely on
				// the three cars that loadImages creates.
				case 1:
					if (game.raceCanvas.carIndex < 2) {
						g.drawImage(carImages[game.raceCanvas.carIndex], 49
								+ game.width / 4, 9, 20);
						g.drawImage(carImages[game.raceCanvas.carIndex + 1], 49
								+ game.width / 4 - game.width, 9, 20);
					} else {
						g.drawImage(carImages[game.raceCanvas.carIndex], 49
								+ game.width / 4, 9, 20);
						g.drawImage(carImages[0], 49 + game.width / 4
								- game.width, 9, 20);
					}
					carScrollDirection = 2;
					break;
				case 2:
					if (game.raceCanvas.carIndex < 2) {
						g.drawImage(carImages[game.raceCanvas.carIndex], 49
								+ game.width / 2, 9, 20);
						g.drawImage(carImages[game.raceCanvas.carIndex + 1], 49
								+ game.width / 2 - game.width, 9, 20);
					} else {
						g.drawImage(carImages[game.raceCanvas.carIndex], 49
								+ game.width / 2, 9, 20);
						g.drawImage(carImages[0], 49 + game.width / 2
								- game.width, 9, 20);
					}
					carScrollDirection = 3;
					break;
				case 3:
					if (game.raceCanvas.carIndex < 2) {
						g.drawImage(carImages[game.raceCanvas.carIndex], 49
								+ game.width * 3 / 4, 9, 20);
						g.drawImage(carImages[game.raceCanvas.carIndex + 1], 49
								+ game.width * 3 / 4 - game.width, 9, 20);
					} else {
						g.drawImage(carImages[game.raceCanvas.carIndex], 49
								+ game.width * 3 / 4, 9, 20);
						g.drawImage(carImages[0], 49 + game.width * 3 / 4
								- game.width, 9, 20);
					}
					carScrollDirection = 4;
					break;
				case 4:
					if (game.raceCanvas.carIndex < 2) {
						g.drawImage(carImages[game.raceCanvas.carIndex],
								49 + game.width, 9, 20);
						g.drawImage(carImages[game.raceCanvas.carIndex + 1],
								49 + game.width - game.width, 9, 20);
					} else {
						g.drawImage(carImages[game.raceCanvas.carIndex],
								49 + game.width, 9, 20);
						g.drawImage(carImages[0],
								49 + game.width - game.width, 9, 20);
					}
					game.raceCanvas.carIndex = game.raceCanvas.carIndex < carImages.length - 1 ? game.raceCanvas.carIndex + 1
							: 0;
					carScrollDirection = 0;
					break;
				}

				g.setColor(0, 0, 0);
				g.fillRect(0, 39, game.width, game.height - 39);

				// The stats are drawn after the slide switch, so on the final slide frame they
				// already show the car whose index was just updated; five empty stars are drawn
				// first and the filled ones over them.
				for (int i = 0; i < 4; i++) {
					g.setColor(80, 80, 80);
					g.fillRect(0, 46 + i * 20, game.width, 15);
					game.textRenderer.setStyle(1);
					game.textRenderer.drawString(g, statLabels[i], 5, 46 + i * 20 + 4, 0x14);
					for (int k = 0; k < 5; k++) {
						g.drawImage(starEmptyImage, (game.width / 2) + 5 + k * 10, 50
								+ i * 20,20);
					}
					for (int k = 0; k < statScores[game.raceCanvas.carIndex][i]; k++) {
						g.drawImage(starFilledImage, (game.width / 2) + 5 + k * 10, 50
								+ i * 20, 20);
					}
				}
			} else {
				// When resuming, the car stats screen is skipped and the display goes straight to
				// raceCanvas.
				targetCanvas = 2;
				game.display.setCurrent(game.raceCanvas);
			}
			break;

		case 21:
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, 128, 128);
			game.textRenderer.setStyle(2);
			game.textRenderer.drawString(g, "Instructions", game.width / 2, 20, 0x11);
			messageLines = new String[] { "Use 4 & 6 to",
					"control your car.", "Each race is for",
					"5 laps and you need", "to be placed either",
					"1st or 2nd for the", "next track to unlock." };

			drawPagedText(g, messageLines, game.width / 2, 35, 7, 10, 1);
			break;
		case 22:
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, 128, 128);
			int y = 50;
			game.textRenderer.setStyle(2);
			game.textRenderer.drawString(g, "Top Score", game.width / 2, 20, 0x11);
			game.textRenderer.setStyle(1);
			game.textRenderer.drawString(g, "Top5", 20, 35, 20);
			game.textRenderer.drawString(g, "Score", 70, 35, 20);
			// localScores.length - 1 gives five rows, so slot 5 is never listed.
			for (int i = 0; i < localScores.length - 1; i++) {
				game.textRenderer
						.drawString(g, "" + (i + 1), 25, y + 1, 20);
				switch (scoreTab) {
				case 0:
					game.textRenderer.drawString(g, "" + localScores[i], 70, y + 1,
							20);
					break;
				case 1:
					game.textRenderer.drawString(g, "" + activeScores[i], 70, y + 1,
							20);
					break;
				}
				g.setColor(255, 255, 255);
				g.drawLine(10, y - 1, game.width - 10, y - 1);
				y += 10;
			}
			break;

		case 23:
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, 128, 128);
			game.textRenderer.setStyle(2);
			game.textRenderer.drawString(g, "Global Scorecard", game.width / 2, 20, 0x11);
			messageLines = new String[] { "Retrieval of",
					"Global Scorecard", "will depend on",
					"carrier networks", "and handset",
					"compatibility" };

			drawPagedText(g, messageLines, game.width / 2, 35, 6, 10, 1);

			game.textRenderer.setStyle(1);
			game.textRenderer.drawString(g, "Continue(*)", 2, game.height - 4, 36);
			game.textRenderer.drawString(g, "Back(#)", game.width - 2,
					game.height - 4, 40);
			break;
		case 24:
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, 128, 128);
			game.textRenderer.setStyle(2);
			game.textRenderer.drawString(g, "About Pinegrove", game.width / 2, 20, 0x11);
			messageLines = new String[] { "Did you know",
					"that Fugu is a", "fatal delicacy?",
					"Now experience", "the same heart",
					"pounding but yet", "deliciously prepared",
					"menu of games @", "www.pinegrove.example.",
					"What are you waiting", "for? Get Hooked!" };

			drawPagedText(g, messageLines, game.width / 2, 40, 6, 10, 1);

			break;
		case 25:
			// Reached from the last main-menu item (selection 5 + 20) and from Exit on the pause
			// menu; the licence is saved before the MIDlet is destroyed.
			game.license.save();
			game.destroyApp(false);
			game.notifyDestroyed();
			break;

		case 100:
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, 128, 128);
			for (int i = 0; i < pauseItems.length; i++) {
				if (i != pauseSelection)
					game.textRenderer.setStyle(1);
				else
					game.textRenderer.setStyle(2);
				game.textRenderer.drawString(g, pauseItems[i], game.width / 2,
						20 + i * 20, 0x11);
			}
			break;

		case 255:
			// Global high scores
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, 128, 128);
			y = 40;
			game.textRenderer.setStyle(2);
			game.textRenderer.drawString(g, "Global Scorecard", game.width / 2, 20, 0x11);
			game.textRenderer.setStyle(1);
			// Shows at most five entries starting at scoreScroll; the second bound stops at the
			// end of the array when fewer than five remain.
			for (int i = 0; i < 5 && i + scoreScroll < globalScoreEntries.length; i++) {
				game.textRenderer.drawString(g, "" + globalScoreEntries[i + scoreScroll],
						game.width / 2, y + 1, 0x11);
				g.setColor(255, 255, 255);
				g.drawLine(10, y - 1 + 10, game.width - 10, y - 1 + 10);
				y += 10;
			}
			if (scoreScroll > 0) {
				game.textRenderer.drawString(g, "{", game.width / 2, game.height - 10,
						0x21);
			}
			// Scrolling stops at scoreCount - 5, the same limit the down key uses, and the "}"
			// marker shows only while more scrolling is allowed.
			if (scoreScroll < scoreCount - 5) {
				game.textRenderer.drawString(g, "}", game.width / 2, game.height - 10,
						0x11);
			}
			break;
		case 910:
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, 128, 128);

			// Selecting on this screen moves to the submit prompt, state 13, through handleFire.
			TextHelper.drawText(g, "scorecard", game.width / 2, 100, 20, 0, TextHelper.normalFont);
			break;
		case 999:
			drawLoadingScreen(g);
			break;
		case 7777:
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, 240, 320);
			g.setColor(255, 0, 0);
			// The red fill behind one of the three boxes marks dialogSelection, which the up and
			// down keys cycle with wrap-around.
			switch (dialogSelection) {
			case 0:
				g.fillRect(5, 10, game.width - 10, 60);
				break;
			case 1:
				g.fillRect(5, 90, game.width - 10, 60);
				break;
			case 2:
				g.fillRect(5, 170, game.width - 10, 20);
				break;
			}
			game.textRenderer.setStyle(1);
			game.textRenderer.drawString(g, "Thoi gian su dung da het,",
					game.width / 2, 25, 0x11);
			game.textRenderer.drawString(g, "de choi tiep hay bam vao",
					game.width / 2, 35, 0x11);
			game.textRenderer.drawString(g, "day de gui tin nhan kich,",
					game.width / 2, 45, 0x11);
			game.textRenderer.drawString(g, "hoat.", game.width / 2, 55, 0x11);
			game.textRenderer.drawString(g, "Nhap ma so vao day de tiep",
					game.width / 2, 115, 0x11);
			game.textRenderer.drawString(g, "tuc choi", game.width / 2,
					125, 0x11);
			game.textRenderer.drawString(g, "Thoat", game.width / 2, 175, 0x11);
			g.setColor(255, 255, 255);
			g.drawRect(5, 10, game.width - 10, 60);
			g.drawRect(5, 90, game.width - 10, 60);
			g.drawRect(5, 170, game.width - 10, 20);

			break;
		case 7778:
			g.setColor(255, 255, 255);
			g.drawString("LOADING...", game.width / 2, game.height - 18, 0x11);
			// nextInt() % 2 is -1, 0 or 1, so Math.abs gives 0 or 1 and aiVariant becomes 1 or 2.
			game.raceCanvas.aiVariant = Math.abs(random.nextInt() % 2) + 1;
			// The setup selections are cleared before the race starts, so the next visit to the
			// setup screen begins at the first map and track.
			levelSelection = 0;
			trackSelection = 0;
			setupSelection = 0;
			game.raceCanvas.score = 0;
			game.raceCanvas.timer = 20;
			targetCanvas = 2;
			game.display.setCurrent(game.raceCanvas);
			break;

		case 8888:
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, game.width, game.height);
			g.drawImage(game.license.splashImage, game.width / 2, game.height
					/ 2, 3);
			// Same 24-paint count as the loading bar, after which the intro screen follows.
			timer += 5;
			if (timer >= 120) {
				timer = 0;
				SpeedDemon.state = 1;
				// Both fade screens run for 24 paints and count each fade in splashCount.
				game.license.splashCount++;
			}
			break;

		case 9999:
			drawLoadingScreen(g);
			releaseImages();
			loadImages();

			menuItems[0] = "Play Again";
			targetCanvas = 0;
			SpeedDemon.state = 910;
			game.display.setCurrent(game.gameCanvas);
			break;

		// Reached by selecting on the intro; the timer is cleared and all menu images are rebuilt
		// before the main menu, and nothing but the black background is drawn on this frame.
		case 11112:
			timer = 0;
			releaseImages();
			loadImages();
			SpeedDemon.state = 2;
			break;

		case 88888:
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, game.width, game.height);
			g.drawImage(game.license.splashImage, game.width / 2, game.height
					/ 2, 3);
			timer += 5;
			if (timer >= 120) {
				timer = 0;
				// Unlike 8888, this fade leads to the car screen, the route a new game takes under
				// licence mode 1.
				SpeedDemon.state = 20;
				game.license.splashCount++;
			}
			break;

		case 99999:
			// Country picker: letter row on top, countries of that letter below
			TextHelper.drawText(g, "your country", game.width / 2, 5, 20, 0, TextHelper.highlightFont);
			TextHelper.drawText(g, "{", 5, 17, 20, 0, TextHelper.highlightFont);
			TextHelper.drawText(g, "}", game.width - 4, 17, 20, 0, TextHelper.highlightFont);

			// The letter row shows eleven letters. While countryGroup is below 11 it shows a to k,
			// and beyond that the window shifts so the chosen letter sits in the last slot; for
			// countryGroup 15 the row shows f to p with p highlighted.
			for (int i = 0; i < 11; i++) {
				if (countryGroup < 11) {
					if (i == countryGroup)
						TextHelper.drawText(g, letters[i], 13 + i * 10, 17, 20, 0, TextHelper.highlightFont);
					else
						TextHelper.drawText(g, letters[i], 13 + i * 10, 17, 20, 0, TextHelper.normalFont);
				} else {
					if (i == 10)
						TextHelper.drawText(g, letters[i + (countryGroup - 10)], 13 + i * 10, 17, 20, 0, TextHelper.highlightFont);
					else
						TextHelper.drawText(g, letters[i + (countryGroup - 10)], 13 + i * 10, 17, 20, 0, TextHelper.normalFont);
				}
			}
			// Lists of five or fewer are drawn whole. Longer ones show five lines, the first five
			// until countryChoice passes 4 and then a window ending at the chosen country; with
			// countryChoice 7 the lines are entries 3 to 7.
			if (countries[countryGroup].length <= 5)
			{
				for (int i = 0; i < countries[countryGroup].length; i++) {
					if (i == countryChoice)
						TextHelper.drawText(g,
								countries[countryGroup][i], game.width / 2, 37 + i
										* 10, 20, 0, TextHelper.highlightFont);
					else
						TextHelper.drawText(g,
								countries[countryGroup][i], game.width / 2, 37 + i
										* 10, 20, 0, TextHelper.normalFont);
				}
			} else
			{
				for (int i = 0; i < 5; i++) {
					if (countryChoice < 5) {

						if (i == countryChoice)
							TextHelper.drawText(g,
									countries[countryGroup][i], game.width / 2,
									37 + i * 10, 20, 0, TextHelper.highlightFont);
						else
							TextHelper.drawText(g,
									countries[countryGroup][i], game.width / 2,
									37 + i * 10, 20, 0, TextHelper.normalFont);
					} else {
						if (i == 4)
							TextHelper.drawText(g, countries[countryGroup][i
									+ (countryChoice - 4)], game.width / 2, 37 + i
									* 10, 20, 0, TextHelper.highlightFont);
						else
							TextHelper.drawText(g, countries[countryGroup][i
									+ (countryChoice - 4)], game.width / 2, 37 + i
									* 10, 20, 0, TextHelper.normalFont);
					}

				}
				// The "{" and "}" markers appear only for lists longer than five.
				game.textRenderer.drawString(g, "}", game.width / 2, 88, 0x11);
				game.textRenderer.drawString(g, "{", game.width / 2, 27, 0x11);
			}
			break;
		}
		g.setColor(0, 0, 0);
		g.fillRect(0,128,128,50);
	}

	/**
	 * Lets other classes request a redraw; repaint only queues the request, and paint runs later.
	 */
	public final void requestRepaint() {
		repaint();
	}

	/**
	 * Cases that set nextState break out of the switch into the shared tail, which stores the
	 * state and shows gameCanvas; every other path returns before reaching it, so nextState is
	 * always assigned when the tail runs.
	 */
	public final void keyPressed(int keyCode) {
		int nextState;
		switch (keyCode) {
		// Right soft key or #
		case -7:
		case KEY_POUND:
			// On the global-scorecard notice, # returns to the main menu.
			if (SpeedDemon.state == 23) {
				SpeedDemon.state = 2;
				return;
			}
			if (SpeedDemon.state == 13) {
				// Declining still keeps the race score. It goes into slot 5 and, when it is at
				// least one of the five saved scores, into gameCanvas slot 5 with the player's
				// name before nameForm.save. For saved scores 50, 40, 30, 20 and 10, a score of 15
				// passes because 15 >= 10.
				submitScore = false;
				localScores[5] = game.raceCanvas.score;
				if (game.raceCanvas.score >= localScores[0]
						|| game.raceCanvas.score >= localScores[1]
						|| game.raceCanvas.score >= localScores[2]
						|| game.raceCanvas.score >= localScores[3]
						|| game.raceCanvas.score >= localScores[4]) {
					game.gameCanvas.scores[5] = game.raceCanvas.score;
					game.gameCanvas.names[5] = game.nameForm.playerName;
					game.nameForm.save();
				}
				nextState = 2;
				break;
			}
			return;

		// Left soft key or *
		case -6:
		case KEY_STAR:
			// In state 13 star opens nameForm with submitScore set, so the country step later
			// sends the score; in state 11 it reopens submitForm.
			if (SpeedDemon.state == 11) {
				submitScore = true;
				game.display.setCurrent(game.submitForm);
			} else if (SpeedDemon.state == 13) {
				submitScore = true;
				game.display.setCurrent(game.nameForm);
			}
			// The prompt states are left out so that star does not also run the select action on
			// them.
			if (SpeedDemon.state != 10 && SpeedDemon.state != 7 && SpeedDemon.state != 13
					&& SpeedDemon.state != 11) {
				handleFire();
			}
			return;

		// Fire
		case -5:
		case KEY_NUM5:
			// In state 9, fire moves to the submit prompt (state 13) through the shared tail;
			// states 7, 10, 11 and 13 ignore it.
			if (!switchToCarStats) {
				if (SpeedDemon.state != 10 && SpeedDemon.state != 7 && SpeedDemon.state != 13
						&& SpeedDemon.state != 11 && SpeedDemon.state != 9) {
					handleFire();
					return;
				}
				if (SpeedDemon.state == 9) {
					nextState = 13;
					break;
				}
			}
			return;

		// Right arrow
		case -4:
		case KEY_NUM6:
			if (!switchToCarStats) {
				if (SpeedDemon.state == 99999) {
					// Wraps from group 25 back to 0; the choice resets because groups differ in
					// length.
					countryGroup = countryGroup >= 25 ? 0 : countryGroup + 1;
					countryChoice = 0;
					return;
				}
				if (SpeedDemon.state == 20) {
					// A new slide starts only after the previous one has finished, so repeated
					// presses cannot skip cars mid-animation.
					if (carScrollDirection == 0) {
						carScrollDirection = 1;
					}
					return;
				}
				if (SpeedDemon.state == 3) {
					switch (setupSelection) {
					case 0:
						levelSelection = levelSelection >= mapNames.length - 1 ? 0
								: levelSelection + 1;
						return;
					case 1:
						trackSelection = trackSelection >= trackNames.length - 1 ? 0
								: trackSelection + 1;
						break;
					}
					return;
				}
			}
			return;

		// Left arrow
		case -3:
		case KEY_NUM4:
			if (!switchToCarStats) {
				if (SpeedDemon.state == 99999) {
					// Mirror of the right key: group 0 wraps to 25.
					countryGroup = countryGroup <= 0 ? countryGroup + 25 : countryGroup - 1;
					countryChoice = 0;
					return;
				}
				if (SpeedDemon.state == 20) {
					if (carScrollDirection == 0) {
						carScrollDirection = -1;
					}
					return;
				}
				if (SpeedDemon.state == 3) {
					switch (setupSelection) {
					case 0:
						levelSelection = levelSelection <= 0 ? levelSelection + (mapNames.length - 1)
								: levelSelection - 1;
						return;
					case 1:
						trackSelection = trackSelection <= 0 ? trackSelection + (trackNames.length - 1)
								: trackSelection - 1;
						break;
					}
					return;
				}
			}
			return;

		// Down arrow
		case -2:
		case KEY_NUM8:
			if (!switchToCarStats) {
				if (SpeedDemon.state == 2) {
					menuSelection = menuSelection >= menuItems.length - 1 ? 0
							: menuSelection + 1;
					return;
				}
				if (SpeedDemon.state == 3) {
					setupSelection = setupSelection >= setupHeaders.length - 1 ? 0
							: setupSelection + 1;
					return;
				}
				if (SpeedDemon.state == 100) {
					pauseSelection = pauseSelection >= pauseItems.length - 1 ? 0
							: pauseSelection + 1;
					return;
				}
				if (SpeedDemon.state == 255) {
					// Same bound that paint uses for the "}" marker, so the furthest scroll shows
					// the final five entries.
					if (scoreScroll < scoreCount - 5) {
						scoreScroll++;
					}
					return;
				}
				if (SpeedDemon.state == 99999) {
					countryChoice = countryChoice >= countries[countryGroup].length - 1 ? 0
							: countryChoice + 1;
					return;
				}
				if (SpeedDemon.state == 7777) {
					if (dialogSelection < 2) {
						dialogSelection++;
						return;
					}
					dialogSelection = 0;
					return;
				}
				// Only these states page their text, and other states ignore the key;
				// drawPagedText corrects an out-of-range page on the next paint.
				if (SpeedDemon.state != 13 && SpeedDemon.state != 211
						&& SpeedDemon.state != 212 && SpeedDemon.state != 213
						&& SpeedDemon.state != 214 && SpeedDemon.state != 24) {
					return;
				}
				page++;
			}
			return;

		// Up arrow
		case -1:
		case KEY_NUM2:
			if (!switchToCarStats) {
				if (SpeedDemon.state == 2) {
					menuSelection = menuSelection <= 0 ? menuSelection + (menuItems.length - 1)
							: menuSelection - 1;
					return;
				}
				if (SpeedDemon.state == 3) {
					setupSelection = setupSelection <= 0 ? setupSelection + (setupHeaders.length - 1)
							: setupSelection - 1;
					return;
				}
				if (SpeedDemon.state == 100) {
					pauseSelection = pauseSelection <= 0 ? pauseSelection + (pauseItems.length - 1)
							: pauseSelection - 1;
					return;
				}
				if (SpeedDemon.state == 99999) {
					countryChoice = countryChoice <= 0 ? countryChoice + (countries[countryGroup].length - 1)
							: countryChoice - 1;
					return;
				}
				if (SpeedDemon.state == 255) {
					if (scoreScroll > 0) {
						scoreScroll--;
					}
					return;
				}
				if (SpeedDemon.state == 7777) {
					if (dialogSelection > 0) {
						dialogSelection--;
						return;
					}
					dialogSelection = 2;
					return;
				}
				if (SpeedDemon.state != 13 && SpeedDemon.state != 211
						&& SpeedDemon.state != 212 && SpeedDemon.state != 213
						&& SpeedDemon.state != 214 && SpeedDemon.state != 24) {
					return;
				}
				page--;
			}
			return;

		default:
			return;
		}
		SpeedDemon.state = nextState;
		game.display.setCurrent(game.gameCanvas);
	}

	/**
	 * Runs the select action for the current state, then resets scroll and page so the next paged
	 * screen starts at its top. The read-only screens listed first, such as instructions, scores
	 * and about, all return to the main menu.
	 */
	private void handleFire() {
		if (SpeedDemon.state != 24 && SpeedDemon.state != 22 && SpeedDemon.state != 21
				&& SpeedDemon.state != 210 && SpeedDemon.state != 211
				&& SpeedDemon.state != 212 && SpeedDemon.state != 213
				&& SpeedDemon.state != 214 && SpeedDemon.state != 255) {
			if (SpeedDemon.state == 1) {
				SpeedDemon.state = 11112;

			} else if (SpeedDemon.state == 2) {
				if (menuSelection > 0) {
					// Menu order maps directly onto states: Instructions 21, Top Score 22, Global
					// Scorecard 23, About 24 and Exit 25, so reordering menuItems changes which
					// screen each item opens.
					SpeedDemon.state = menuSelection + 20;

				} else {
					// The first item's label, set by the reload states, picks among restart, first
					// start and resume.
					if (menuItems[0].equals("Play Again")) {
						continueGame = false;
						if (game.license.mode == 1) {
							SpeedDemon.state = 88888;
						} else {
							SpeedDemon.state = 20;
							game.display.setCurrent(game.gameCanvas);
						}
					}
					if (menuItems[0].equals("Start Game")) {
						SpeedDemon.state = 20;
						game.display.setCurrent(game.gameCanvas);
					}
					if (menuItems[0].equals("Continue")) {
						SpeedDemon.state = 999;
						game.raceCanvas.resume();
						targetCanvas = 2;
						game.display.setCurrent(game.raceCanvas);
					}
				}
			} else if (SpeedDemon.state == 20) {
				SpeedDemon.state = 3;
			} else if (SpeedDemon.state == 3) {

				// A locked track, with an index above unlockedTracks, leaves the state unchanged.
				if (trackSelection <= unlockedTracks) {

					switch (levelSelection) {
					case 0:

						// Map 0 gives trackId 1 to 3 and map 1 gives 4 to 6, one for each
						// condition; map 1 with the snow condition (trackSelection 2) gives
						// trackId 6.
						game.raceCanvas.trackId = 1 + trackSelection;
						break;
					case 1:

						game.raceCanvas.trackId = 4 + trackSelection;
						break;
					}

					// In trial mode only a limited number of races may be started
					if (game.license.activated == 0) {
						// The count is increased and saved before each permitted race; with the
						// limit of 7, the eighth attempt shows the dialog in state 7777.
						if (game.license.playCount < 7) {
							game.license.playCount++;
							game.license.save();
							SpeedDemon.state = 7778;
						} else {
							SpeedDemon.state = 7777;
							game.display.setCurrent(game.gameCanvas);
						}
					} else {
						SpeedDemon.state = 7778;
						game.display.setCurrent(game.gameCanvas);
					}

				}
			} else if (SpeedDemon.state == 23) {
				new Thread(this).start(); // the download runs off the key event thread
			} else if (SpeedDemon.state == 240) {
				// Starts the same download from state 240.
				new Thread(this).start();
			} else if (SpeedDemon.state == 100) {
				switch (pauseSelection) {
				case 0:
					// Resume: state 999 shows the loading text while raceCanvas becomes current.
					SpeedDemon.state = 999;
					targetCanvas = 2;
					game.display.setCurrent(game.raceCanvas);
					break;
				case 1:
					continueGame = false;
					// A new game replays the fade screen when the licence mode is 1, as Play Again
					// does.
					SpeedDemon.state = game.license.mode == 1 ? 88888 : 20;
					game.display.setCurrent(game.gameCanvas);
					break;
				case 2:
					SpeedDemon.state = 2;

					game.display.setCurrent(game.gameCanvas);
					break;
				case 3:
					SpeedDemon.state = 25;
					break;
				}
			} else if (SpeedDemon.state == 910) {

				SpeedDemon.state = 13;
				game.display.setCurrent(game.gameCanvas);
			} else if (SpeedDemon.state == 99999) {
				// After the country is chosen, the score is stored exactly as on the decline path
				// in keyPressed, and submitScore then decides between the submit form and the main
				// menu.
				game.nameForm.country = countries[countryGroup][countryChoice];
				localScores[5] = game.raceCanvas.score;
				if (game.raceCanvas.score >= localScores[0]
						|| game.raceCanvas.score >= localScores[1]
						|| game.raceCanvas.score >= localScores[2]
						|| game.raceCanvas.score >= localScores[3]
						|| game.raceCanvas.score >= localScores[4]) {
					game.gameCanvas.scores[5] = game.raceCanvas.score;
					game.gameCanvas.names[5] = game.nameForm.playerName;
					game.nameForm.save();
				}

				if (submitScore) {
					SpeedDemon.state = 11;
					game.submitForm.setResult(game.raceCanvas.score,
							game.nameForm.playerName);
					game.display.setCurrent(game.submitForm);
				} else {
					SpeedDemon.state = 2;
					game.display.setCurrent(game.gameCanvas);
				}
			}
		} else {
			SpeedDemon.state = 2;
		}
		scoreScroll = 0;
		page = 0;
	}

	/**
	 * Uses the Graphics default font through g.drawString rather than textRenderer, anchored
	 * TOP|HCENTER (0x11) 18 pixels above the bottom edge.
	 */
	private void drawLoadingScreen(Graphics g) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, game.width, game.height);
		g.setColor(255, 255, 255);
		g.drawString("LOADING...", game.width / 2, game.height - 18, 0x11);
	}

	private void drawPagedText(Graphics g, String[] textLines, int x, int y,
			int linesPerPage, int lineSpacing, int fontColor) {
		// The page count is the ceiling of lines over lines per page: 11 lines at 6 per page give
		// 2 pages, and 9 at 9 give 1.
		if (textLines.length % linesPerPage == 0) {
			pageCount = textLines.length / linesPerPage;
		} else {
			pageCount = textLines.length / linesPerPage + 1;
		}
		if (page < 1) {
			page = 1;
		}
		if (page > pageCount) {
			page = pageCount;
		}
		game.textRenderer.setStyle(fontColor);
		for (int i = page * linesPerPage - linesPerPage; i < page
				* linesPerPage; i++) {

			game.textRenderer.drawString(g, textLines[i], x,
					y + ((i - page * linesPerPage + linesPerPage) * lineSpacing),
					0x11);

			// Stop after the last line of a partly filled page
			if (i == textLines.length - 1) {
				// Setting i to 100 ends the loop only while page * linesPerPage is at most 101,
				// which holds for the texts paged here.
				i = 100;
			}
		}

		// The first of several pages shows only "}", the last only "{", and middle pages both; a
		// single page shows no marker.
		if (page == 1 && pageCount != 1) {
			game.textRenderer.drawString(g, "}", game.width / 2, game.height - 12, 0x11);
		} else if (page == pageCount && pageCount != 1) {
			game.textRenderer.drawString(g, "{", game.width / 2, game.height - 12, 0x21);
		} else if (pageCount > 1) {
			game.textRenderer.drawString(g, "}", game.width / 2, game.height - 12, 0x11);
			game.textRenderer.drawString(g, "{", game.width / 2, game.height - 12, 0x21);
		}
	}

	// Parses saved records: name@score/name*score~name^score(name)score!name#score%name&score[$country]
	// with the number of unlocked tracks as the last character
	final void parseScoreData(String input) {
		// Each field lies between the first occurrences of its two delimiters, so names must not
		// contain @ / * ~ ^ ( ) ! # % & $. "A@10/B*9~C^8(D)7!E#6%F&5$UK2" gives names A to F,
		// scores 10, 9, 8, 7, 6 and 5, savedText "UK" and unlockedTracks 2. A parse failure is
		// printed: fields assigned before it keep their new values and later ones keep their old
		// ones.
		try {

			scoreNames[0] = input.substring(0, input.indexOf('@'));

			localScores[0] = Integer.parseInt(input.substring(input
					.indexOf('@') + 1, input.indexOf('/')));

			scoreNames[1] = input.substring(input.indexOf('/') + 1, input
					.indexOf('*'));
			localScores[1] = Integer.parseInt(input.substring(input
					.indexOf('*') + 1, input.indexOf('~')));

			scoreNames[2] = input
					.substring(input.indexOf('~') + 1, input.indexOf('^'));
			localScores[2] = Integer.parseInt(input.substring(input
					.indexOf('^') + 1, input.indexOf('(')));
			scoreNames[3] = input
					.substring(input.indexOf('(') + 1, input.indexOf(')'));

			localScores[3] = Integer.parseInt(input.substring(input
					.indexOf(')') + 1, input.indexOf('!')));

			scoreNames[4] = input
					.substring(input.indexOf('!') + 1, input.indexOf('#'));

			localScores[4] = Integer.parseInt(input.substring(input
					.indexOf('#') + 1, input.indexOf('%')));

			scoreNames[5] = input
					.substring(input.indexOf('%') + 1, input.indexOf('&'));

			if (input.indexOf("$") != -1) {
				localScores[5] = Integer.parseInt(input.substring(input
						.indexOf('&') + 1, input.indexOf('$')));

				// The last character is the number of unlocked tracks, read below.
				game.savedText = input.substring(input.indexOf('$') + 1, input
						.length() - 1);
			} else {
				// Without "$", slot 5's score runs from "&" to just before the last character, so
				// "...&52" gives score 5 and unlockedTracks 2.
				localScores[5] = Integer.parseInt(input.substring(input
						.indexOf('&') + 1, input.length() - 1));

			}

			// Only one trailing digit is read, so unlockedTracks ranges from 0 to 9.
			unlockedTracks = Integer.parseInt(input.substring(input.length() - 1));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// the global scorecard download, started by select on its notice
	public void run() {
		fetchGlobalScores();
	}

	/**
	 * Synchronized on this canvas, so a second select while a download runs waits for the first to
	 * finish instead of sharing urlData and con with it.
	 */
	private synchronized void fetchGlobalScores() {
		InputStream is = null;
		try {
			// A null input becomes "", so the query always carries both parameters, each passed
			// through GameCanvas.urlEncode.
			if (game.nameForm.inputs[0] != null
					&& game.nameForm.inputs[0] != "")
				playerName = game.nameForm.inputs[0];
			else
				playerName = "";
			if (game.nameForm.inputs[1] != null
					&& game.nameForm.inputs[1] != "")
				playerEmail = game.nameForm.inputs[1];
			else
				playerEmail = "";
			urlData = "";
			requestUrl = "http://www.pinegrove.example/backend/globalhighscore1.asp?game=SpeedDemon&name="
					+ GameCanvas.urlEncode(playerName) + "&email=" + GameCanvas.urlEncode(playerEmail);

			con = (HttpConnection) Connector.open(requestUrl);
			is = con.openInputStream();
			con.getLength();
			con.getResponseCode();
			int ch;
			// Each byte read becomes one char, so the response is handled as single-byte text,
			// with the string growing by one character per read.
			while ((ch = is.read()) != -1) {
				urlData = urlData + (char) ch;
			}
			parseGlobalScores();
		} catch (Exception ex) {
			// A failure in connecting, reading or parsing returns to the main menu.
			SpeedDemon.state = 2;
			ex.printStackTrace();

		} finally {
			// The stream and connection are closed and con is cleared on every path, after both
			// success and failure.
			try {
				if (is != null) {
					is.close();
				}
				con.close();
				con = null;
				System.gc();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// Response: entries separated by "~~", followed by "{" and the entry count
	private void parseGlobalScores() throws Exception {
		try {
			// The count is everything after the first '{' up to the end. Text that is not a number
			// throws, and the caller falls back to the main menu.
			scoreCount = Integer.parseInt(urlData.substring(urlData.indexOf('{') + 1, urlData.length()));
			// Counts "~~" separators without overlap, because each search resumes two characters
			// after the previous match; "~~~~" counts as two.
			int available = 0;
			for (int p = urlData.indexOf("~~"); p != -1; p = urlData.indexOf("~~", p + 2)) {
				available++;
			}
			// Limits the array to the number of "~~" separators found.
			if (scoreCount > available) {
				scoreCount = available;
			}
			// Slots fill in order, and i stops advancing at the last slot, so when the stated
			// count is below the separators found, later entries overwrite that slot:
			// "A~~B~~C~~{2" leaves A and C. A count of 0 with any separator present fails on the
			// first store and also lands on the main menu.
			globalScoreEntries = new String[scoreCount];
			int i = 0;
			// The text after the last "~~", which holds "{" and the count, is never stored. For
			// "A~~B~~C~~{3" the entries are A, B and C.
			while (urlData.indexOf("~~") != -1) {

				// Each pass cuts the leading entry and its separator off urlData, so the loop ends
				// once only the "{count" tail remains.
				globalScoreEntries[i] = urlData
						.substring(0, urlData.indexOf("~~"));
				urlData = urlData.substring(urlData.indexOf("~~") + 2);
				if (i < scoreCount - 1) {
					i++;
				}
			}
			// The list screen opens once the response has been read, whatever the count.
			SpeedDemon.state = 255;
			game.display.setCurrent(game.gameCanvas);
		} catch (Exception e) {
			// the caller falls back to the main menu
			throw e;
		}
	}
}
