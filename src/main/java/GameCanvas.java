/*
 * Runs the game's menu-side screens as one state machine keyed on the shared static
 * SpeedDemon.state. paint draws the screen for the current state, and for transition states it
 * loads images, sets the next state and switches the display. keyPressed and handleSelect change
 * that state and the selection indices the next paint reads. The local top-score table lives in
 * names and scores, filled from a saved string by parseSaveData, with slot 5 holding the player's
 * latest result. Selecting on the global-scorecard notice starts run on a new thread, which
 * downloads the list over HTTP, splits it into globalScores and opens the scrolling list state.
 */
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** the frontend canvas class for the SpeedDemon
 * main flow controlled by key, see function keyPressed
 */
public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * Owning app object; every screen reaches the display, font, sound state, race canvas, forms
	 * and licence through it.
	 */
	SpeedDemon midlet;
	// highest track condition that is unlocked
	int unlockedLevel;
	/**
	 * Recomputed by each drawPagedList call from the text length and the page size.
	 */
	int page_count;
	/**
	 * Picks which array the top-score screen shows: 0 shows scores, 1 shows altScores. The main
	 * menu paint sets it back to 0.
	 */
	int scoreView;
	
	Image loadingImage;
	Image introImage;
	Image menuBackground;
	Image tileBackground;
	Image[] carImages;
	Image arrowRight;
	Image arrowLeft;
	Image star0;
	Image star1;
	Image[] trackImages;
	Image[] mapImages;
	Image imglock;
	/**
	 * One-based page for drawPagedList. Up and down keys move it on the text screens,
	 * drawPagedList clamps it into range, and handleSelect sets it to 0, which the clamp turns
	 * into page 1.
	 */
	public int page;
	/**
	 * Width in pixels of the loading bar, also used as the splash timer. Each paint adds 5 and it
	 * resets at 120, so a loading or splash screen lasts 24 paints; 120 still fits in a byte.
	 */
	byte progress;
	Random random = new Random();
	
	/**
	 * While true, the select, arrow and number keys are ignored; the soft keys, star and pound
	 * still act.
	 */
	boolean can_block_user_input;
	/**
	 * Set by the star key on states 11 and 13 and cleared by pound on state 13. After the country
	 * pick it decides between the submit form and the main menu.
	 */
	boolean submitOnline;
	/**
	 * Set when a race is paused into the pause menu and cleared by new game or play again. While
	 * it is set, the car-selection state hands the display back to the race canvas.
	 */
	boolean paused;
	/**
	 * Six slots each: entries 0 to 4 are the top five shown, and entry 5 holds the player's latest
	 * name and score. altScores is shown instead of scores when scoreView is 1.
	 */
	String[] names;
	int[] scores;
	int[] altScores;
	/**
	 * Labels also act as state. Entry 0 is rewritten to "Continue" or "Play Again" by the
	 * transition states, and entry 2 toggles between "Sound On" and "Sound Off"; handleSelect
	 * compares these exact strings. Any other index k maps to state 20 + k, so Instructions goes
	 * to 21 and Exit to 26.
	 */
	String[] mainMenuQuotes = { "Start Game", "Instructions", "Sound On","Top Score","Global Scorecard","About Tidewave", "Exit" };
	String[] pauseMenuQuotes = { "Continue", "New Game", "Main Menu", "Exit" };
	String[] setupHeaders = { "CHOOSE TRACK", "CHOOSE CONDITION" };
	String[] tracks = { "TRACK 1", "TRACK 2" };
	String[] condition = { "RACE TRACK", "DESERT TRACK",
			"SNOW TRACK" };
	/**
	 * statNames labels the four columns of carStats. Each carStats row belongs to one car, picked
	 * by raceCanvas.carIndex, and each value is a number of filled stars out of five.
	 */
	String[] statNames = { "Engine", "Top Speed", "Traction",
			"Acceleration" };
	// car stats: engine, top speed, traction, acceleration
	int[][] carStats = {
			{ 5, 4, 2, 4 }, // RCAR
			{ 4, 5, 2, 5 }, // YCAR
			{ 3, 5, 3, 5 }, // BCAR
	};
	/**
	 * Rebuilt by each text screen's paint before it is passed to drawPagedList.
	 */
	String[] textLines;
	
	int mainMenuIndex;
	int pauseMenuIndex;
	/**
	 * Set to 0 when the menus come back and to 2 when the race canvas takes the display.
	 */
	int activeScreen;
	/**
	 * 0 while the track row is active and 1 while the condition row is active; left and right act
	 * on the active row.
	 */
	int trackRow;
	int trackIndex;
	int conditionIndex;
	
	// first letters for the country picker
	String[] alph = { "a", "b", "c", "d", "e", "f", "g", "h", "i", "j",
			"k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v",
			"w", "x", "y", "z" };
	/**
	 * One row per letter of alph, so letterIndex picks both the letter and the list. Every row
	 * ends with "other", so no row is empty and countryIndex 0 is always valid.
	 */
	String[][] countries;
	int letterIndex;
	int countryIndex;
	// car carousel animation step, 0 when idle
	int carSlide;
	/**
	 * Highlighted box on the play-limit screen, 0 to 2 with wraparound. Select passes it to
	 * license.choose.
	 */
	int expiredMenuIndex;
	/**
	 * Entry count reported by the server. It limits how far the global list can scroll.
	 */
	int scoreCount;
	String[] globalScores;
	String playerName;
	String playerEmail;
	private String response;
	private String url;
	HttpConnection connection;
	/**
	 * Index of the first global score shown. handleSelect resets it to 0.
	 */
	int scrollOffset;

	/**
	 * Seeds placeholder names and zero scores so the table works before any save data is parsed,
	 * builds the country table, and loads just the loading and intro images. If loading fails, the
	 * stack trace is printed and the image fields stay null.
	 */
	public GameCanvas(SpeedDemon speedDemon) {
		names = new String[] { "A", "B", "C", "D", "E", "F" };
		scores = new int[] { 0, 0, 0, 0, 0, 0 };
		altScores = new int[] { 0, 0, 0, 0, 0, 0 };

		midlet = speedDemon;
		countries = new String[][] {
				new String[] { "Algeria", "Argentina", "Armenia",
						"Australia", "Austria", "Azerbaijan", "other" }, // A
				new String[] { "Bahrain", "Bangladesh", "Belgium",
						"Bolivia", "Bosnia", "Botswana", "Brazil",
						"Brunei", "Bulgaria", "other" }, // B
				new String[] { "Cambodia", "Canada", "Chile", "China",
						"Colombia", "Croatia", "Cuba", "Cyprus",
						"Czech Republic", "other" }, // C
				new String[] { "Denmark", "other" }, // D
				new String[] { "Ecuador", "Egypt", "Estonia",
						"Ethiopia", "other" }, // E
				new String[] { "Finland", "France", "other" }, // F
				new String[] { "Germany", "Ghana", "Greece", "other" }, // G
				new String[] { "Hong Kong", "Hungary", "other" }, // H
				new String[] { "India", "Indonesia", "Iran", "Ireland",
						"Israel", "Italy", "other" }, // I
				new String[] { "Jamaica", "Japan", "Jordan", "other" }, // J
				new String[] { "Kazakhstan", "Kenya", "Kuwait", "other" }, // K
				new String[] { "Latvia", "Lebanon", "Libya",
						"Lithuania", "other" }, // L
				new String[] { "Macao", "Macedonia", "Malaysia",
						"Mauritius", "Mexico", "Morocco", "other" }, // M
				new String[] { "Namibia", "Nepal", "Netherlands",
						"New Zealand", "Nigeria", "Norway", "other" }, // N
				new String[] { "Oman", "other" }, // O
				new String[] { "Pakistan", "Paraguay", "Peru",
						"Philippines", "Poland", "Portugal", "other" }, // P
				new String[] { "Qatar", "other" }, // Q
				new String[] { "Romania", "Russia", "other" }, // R
				new String[] { "Saudi Arabia", "Serbia", "Singapore",
						"Slovakia", "Slovenia", "South Africa", "Spain",
						"Sri Lanka", "Sweden", "Switzerland", "Syria",
						"other" }, // S
				new String[] { "Taiwan", "Tanzania", "Thailand",
						"Turkey", "other" }, // T
				new String[] { "Uganda", "Ukraine",
						"United Arab Emirates", "United Kingdom",
						"United States", "Uruguay", "other" }, // U
				new String[] { "Venezuela", "Vietnam", "other" }, // V
				new String[] { "other" }, // W
				new String[] { "other" }, // X
				new String[] { "Yemen", "other" }, // Y
				new String[] { "Zambia", "Zimbabwe", "other" }, // Z
		};

		try {
			loadingImage = Image.createImage("/loading.png");
			introImage = Image.createImage("/intro.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drops the references to every menu image and asks for garbage collection, so the memory is
	 * free before loadMenuImages or the race canvas loads its own images. Menu states must not be
	 * painted again until loadMenuImages has run.
	 */
	public final void releaseImages() {
		loadingImage = null;
		introImage = null;
		menuBackground = null;
		tileBackground = null;
		carImages = null;
		arrowRight = null;
		arrowLeft = null;
		star0 = null;
		star1 = null;
		trackImages = null;
		mapImages = null;
		imglock = null;
		System.gc();
	}

	/**
	 * Frees the race canvas images first, so the two image sets are never held together. A failure
	 * stops loading at that image: images loaded before it stay set and the rest remain null.
	 */
	private void loadMenuImages() {
		midlet.raceCanvas.freeImages();

		try {
			menuBackground = Image.createImage("/menubg.png");
			tileBackground = Image.createImage("/mbg.png");
			arrowRight = Image.createImage("/ar.png");
			arrowLeft = Image.createImage("/al.png");

			star0 = Image.createImage("/star0.png");
			star1 = Image.createImage("/star1.png");
			imglock = Image.createImage("/imglock.png");

			carImages = new Image[3];
			trackImages = new Image[3];
			mapImages = new Image[2];
            // One loop fills both arrays because each holds three images, numbered 0 to 2 in their
            // names. Map images are numbered from 1, so map k loads image k + 1.
            for (int i = 0; i < carImages.length; i++) {
				carImages[i] = Image
						.createImage("/dcar" + i + ".png");
				trackImages[i] = Image
						.createImage("/dtrack" + i + ".png");
			}
			for (int i = 0; i < mapImages.length; i++) {
				mapImages[i] = Image
						.createImage("/smap" + (i + 1) + ".png");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears the screen, then switches on the shared state. Drawing states only draw. Transition
	 * states draw at most the loading text, reload images, set the next state and call setCurrent,
	 * so the new screen appears on the next repaint. Anchors are the MIDP Graphics bit flags: 20
	 * is TOP|LEFT, 17 HCENTER|TOP, 3 HCENTER|VCENTER, 36 BOTTOM|LEFT, 40 BOTTOM|RIGHT and 33
	 * BOTTOM|HCENTER.
	 */
	public final void paint(Graphics g){
		g.setFont(midlet.font);
		g.setColor(0, 0, 0);
		// Clears a fixed 250 by 320 area whatever the screen size.
		g.fillRect(0, 0, 250, 320);
		switch (SpeedDemon.state) { 
		case 0: // loading bar
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, midlet.width, 320);
			g.drawImage(loadingImage, midlet.width / 2, midlet.height / 2, 3);
			g.setColor(255, 255, 255);
			g.fillRect(midlet.width / 2 - 60, midlet.height - 20, 120, 10);
			g.setColor(255, 0, 0);
			// The bar fills 5 pixels per paint across its 120-pixel frame.
			progress = (byte) (progress + 5);
			g.fillRect(midlet.width / 2 - 60, midlet.height - 20, progress, 10);
			g.setColor(0, 0, 0);
			g.drawRect(midlet.width / 2 - 60, midlet.height - 20, 120, 10);
			if (progress >= 120) {
				progress = 0;
				// Licence mode 0 goes straight to the intro (state 1), and mode 1 shows the splash
				// (state 8888) first. Any other mode stays in state 0 with the bar restarting from
				// empty.
				switch (midlet.license.mode) {
				case 0:
					SpeedDemon.state = 1;
					break;
				case 1:
					SpeedDemon.state = 8888;
					break;
				default:
					break;
				}
			}
			break;

		case 1: // intro screen and sound
			// Music is started on each paint while sound is on; any exception from the player is
			// ignored.
			if (midlet.soundState == 0) {
				try {
					midlet.music.start();
				} catch (Exception e) {
				}
			}
			g.drawImage(introImage, 0, 0, 20);
			break;

		case 2: // main menu
			if (midlet.soundState == 0) {
				try {
					midlet.music.start();
				} catch (Exception e) {
				}
			}
			// Resets the top-score view, so that screen always opens on the main scores.
			if (scoreView != 0) {
				scoreView = 0;
			}
			g.drawImage(menuBackground, 0, 0, 20);
			// Rows are 20 pixels apart from y 130; the selected row uses style 2 and the others
			// style 1.
			for (int k = 0; k < mainMenuQuotes.length; k++) {
				if ((k != mainMenuIndex)) {
					midlet.textRenderer.setStyle(1);
				} else {
					midlet.textRenderer.setStyle(2);
				}
				midlet.textRenderer.drawString(g, mainMenuQuotes[k], midlet.width / 2, 130 + k * 20, 17);
			}
			break;

		// Header rows sit at y 130 and 210. Track k's box starts at x 48 + 72k and is 72 wide. The
		// highlight uses trackIndex * 144 / 2, which equals 72 * trackIndex, so it lands on the
		// same box; for example, trackIndex 1 gives a box from x 120 to 192.
		case 3: // track and condition selection
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, 250, 320);
			g.drawImage(menuBackground, 0, 0, 20);
			for (int k = 0; k < setupHeaders.length; k++) {
				if (k != trackRow) {
					midlet.textRenderer.setStyle(0);
				} else {
					midlet.textRenderer.setStyle(2);
				}
				midlet.textRenderer.drawString(g, setupHeaders[k], midlet.width / 2, 40 + k * 80 + 90, 17);
			}
			
			for (int k = 0; k < tracks.length; k++) {
				g.drawImage(mapImages[k], (48 + 4) + k * 72 + 32, 160, 3);
				g.setColor(255, 255, 255);
				g.drawRect((48 - 32) + k * 72 + 32, 142, 72, 36);
				if (k != trackIndex) {
					midlet.textRenderer.setStyle(0);
				} else {
					midlet.textRenderer.setStyle(1);
				}
				midlet.textRenderer.drawString(g, tracks[k], (48 + 4) + k * 72 + 32,
						182, 17);
			}
			g.setColor(0, 255, 0);
			g.drawRect((48 - 32) + trackIndex * 144 / 2 + 32, 142, 72,
					36);
			g.drawRect((48 - 32) + trackIndex * 144 / 2 + 32 + 1, 143, 70,
					34);
			// Shows the image of the chosen condition inside a 145 by 36 frame.
			g.drawImage(trackImages[conditionIndex], 48, 220, 20);
			g.setColor(0, 255, 0);
			g.drawRect(48, 220, 145, 36);
			g.drawRect(48 + 1, 220 + 1, 143, 34);
			// The condition arrows are drawn only while the condition row is active.
			switch (trackRow) {
			case 0:
				midlet.textRenderer.setStyle(0);
				break;
			case 1:
				midlet.textRenderer.setStyle(1);
				g.drawImage(arrowLeft, 48 - 2, 238, 10);
				g.drawImage(arrowRight, 196, 238, 6);
				break;
			default:
				break;
			}
			midlet.textRenderer.drawString(g, condition[conditionIndex], midlet.width / 2, 260, 17);
			// Conditions above unlockedLevel are marked locked. For example, with unlockedLevel 0
			// the desert and snow tracks show the lock, and handleSelect refuses to start them.
			if (conditionIndex > unlockedLevel) {
				midlet.textRenderer.setStyle(0);
				midlet.textRenderer.drawString(g, "TRACK LOCKED", midlet.width / 2, 275, 17);
				g.drawImage(imglock, midlet.width / 2 - 40, 270, 24);
			}
			break;

		// Only the background is drawn here; select moves on to the submit question (state 13).
		case 9:
			g.drawImage(menuBackground, midlet.width / 2, midlet.height / 2, 3);
			break;

		// Shows the same submit text as state 13 but higher up, from y 80 with 12-pixel lines.
		case 10:
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, midlet.width, midlet.height);
			g.drawImage(menuBackground, 0, 0, 20);
			textLines = new String[] { "Submit your", "score to compete",
					"with gamers all", "round the globe.", "(This feature", "will depend on",
					"carrier networks", "and handset", "compatibility.)" };
			drawPagedList(g, textLines, midlet.width / 2, 80, 9, 12, 1);
			midlet.textRenderer.setStyle(1);
			midlet.textRenderer.drawString(g, "Yes(*)", 2, midlet.height - 4, 36);
			midlet.textRenderer.drawString(g, "No(#)", midlet.width - 2, midlet.height - 4, 40);
			break;

		// Yes (star) sets submitOnline and opens the name form; No (pound) keeps the score locally
		// and returns to the main menu.
		case 13: // ask to submit the score
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, midlet.width, midlet.height);
			g.drawImage(menuBackground, 0, 0, 20);
			textLines = new String[] { "Submit your", "score to compete",
					"with gamers all", "round the globe.", "(This feature", "will depend on",
					"carrier networks", "and handset", "compatibility.)" };
			drawPagedList(g, textLines, midlet.width / 2, 130, 9, 15, 1);
			midlet.textRenderer.setStyle(1);
			midlet.textRenderer.drawString(g, "Yes(*)", 2, midlet.height - 4, 36);
			midlet.textRenderer.drawString(g, "No(#)", midlet.width - 2, midlet.height - 4, 40);
			break;

		// Entered from a paused race. Reloading the menu images also frees the race images. The
		// first main-menu entry becomes "Continue" so the race can be resumed from there, and the
		// pause menu opens on its first row.
		case 15: // game paused, go to the pause menu
			drawLoading(g);
			loadMenuImages();
			mainMenuQuotes[0] = "Continue";
			paused = true;
			pauseMenuIndex = 0;
			SpeedDemon.state = 100;
			activeScreen = 0;
			midlet.display.setCurrent(midlet.gameCanvas);
			break;

		// After a race: releases and reloads the menu images, relabels the first menu entry, and
		// asks whether to submit the score. States 18 and 19 do the same with their own labels;
		// state 17 goes to state 9 instead.
		case 16:
			drawLoading(g);
			releaseImages();
			loadMenuImages();
			mainMenuQuotes[0] = "Play Again";
			SpeedDemon.state = 13;
			activeScreen = 0;
			midlet.display.setCurrent(midlet.gameCanvas);
			break;

		case 17:
			releaseImages();
			loadMenuImages();
			drawLoading(g);
			mainMenuQuotes[0] = "Play Again";
			activeScreen = 0;
			SpeedDemon.state = 9;
			midlet.display.setCurrent(midlet.gameCanvas);
			break;

		case 18:
			drawLoading(g);
			releaseImages();
			loadMenuImages();
			mainMenuQuotes[0] = "Continue";
			activeScreen = 0;
			SpeedDemon.state = 13;
			midlet.display.setCurrent(midlet.gameCanvas);
			break;

		case 19:
			drawLoading(g);
			releaseImages();
			loadMenuImages();
			mainMenuQuotes[0] = "Play Again";
			activeScreen = 0;
			SpeedDemon.state = 13;
			midlet.display.setCurrent(midlet.gameCanvas);
			break;

		// Car selection. While paused is set, nothing is drawn and the race canvas is shown again.
		case 20: // car selection
			if (!paused) {
				// Two grids of 34-pixel tiles, the second shifted by 17 in both directions, cover
				// the background.
				for (int k = 0; k < 8; k++) {
					for (int j1 = 0; j1 < 5; j1++) {
						g.drawImage(tileBackground, 0 + k * 34, 0 + j1 * 34, 20);
						g.drawImage(tileBackground, 0 + k * 34 - 17, 17 + j1 * 34,
								20);
					}
				}
				// Each paint advances the slide one step. At a negative step k, the current car
				// moves left by |k|/4 of the width while the previous car (car 2 when the current
				// is car 0) follows one width to its right; at -4 the index steps back and the
				// slide ends. Example: car 0 with left pressed gives four paints, car 2 slides in,
				// and carIndex becomes 2. Positive steps mirror this with the next car, wrapping
				// from 2 to 0.
				switch (carSlide) {
				case -4:
					if (midlet.raceCanvas.carIndex > 0) {
						g.drawImage(carImages[(midlet.raceCanvas.carIndex)], 54 - midlet.width, 42, 20);
						g.drawImage(carImages[(midlet.raceCanvas.carIndex - 1)], 54 - midlet.width + midlet.width, 42, 20);
					} else {
						g.drawImage(carImages[(midlet.raceCanvas.carIndex)], 54 - midlet.width, 42, 20);
						g.drawImage(carImages[2], 54 - midlet.width + midlet.width, 42, 20);
					}
					if (midlet.raceCanvas.carIndex > 0) { 
						midlet.raceCanvas.carIndex = (midlet.raceCanvas.carIndex - 1);
					} else {
						midlet.raceCanvas.carIndex = (carImages.length - 1);
					}
					carSlide = 0;
					break;
				case -3:
					if (midlet.raceCanvas.carIndex > 0) {
						g.drawImage(carImages[midlet.raceCanvas.carIndex], 54 - midlet.width * 3 / 4, 42, 20);
						g.drawImage(carImages[(midlet.raceCanvas.carIndex - 1)], 54 - midlet.width * 3 / 4
								+ midlet.width, 42, 20);
					} else {
						g.drawImage(carImages[midlet.raceCanvas.carIndex], 54 - midlet.width * 3 / 4, 42, 20);
						g.drawImage(carImages[2], 54 - midlet.width * 3 / 4 + midlet.width, 42, 20);
					}
					carSlide = -4;
					break;
				case -2:
					if (midlet.raceCanvas.carIndex > 0) {
						g.drawImage(carImages[midlet.raceCanvas.carIndex], 54 - midlet.width / 2, 42, 20);
						g.drawImage(carImages[(midlet.raceCanvas.carIndex - 1)], 54 - midlet.width / 2 + midlet.width, 42,
								20);
					} else {
						g.drawImage(carImages[midlet.raceCanvas.carIndex], 54 - midlet.width / 2, 42, 20);
						g.drawImage(carImages[2], 54 - midlet.width / 2 + midlet.width, 42, 20);
					}
					carSlide = -3;
					break;
				case -1:
					if (midlet.raceCanvas.carIndex > 0) {
						g.drawImage(carImages[midlet.raceCanvas.carIndex], 54 - midlet.width / 4, 42, 20);
						g.drawImage(carImages[(midlet.raceCanvas.carIndex - 1)], 54 - midlet.width / 4 + midlet.width, 42,
								20);
					} else {
						g.drawImage(carImages[midlet.raceCanvas.carIndex], 54 - midlet.width / 4, 42, 20);
						g.drawImage(carImages[2], 54 - midlet.width / 4 + midlet.width, 42, 20);
					}
					carSlide = -2;
					break;
				case 0:
					g.drawImage(carImages[midlet.raceCanvas.carIndex], 54, 42, 20);
					g.drawImage(arrowLeft, 49, carImages[0].getHeight() / 2 + 42, 10);
					g.drawImage(arrowRight, 54 + carImages[0].getWidth() + 5,
							carImages[0].getHeight() / 2 + 42, 6);
					break;
				case 1:
					if (midlet.raceCanvas.carIndex < 2) {
						g.drawImage(carImages[midlet.raceCanvas.carIndex], 54 + midlet.width / 4, 42, 20);
						g.drawImage(carImages[(midlet.raceCanvas.carIndex + 1)], 54 + midlet.width / 4 - midlet.width, 42,
								20);
					} else {
						g.drawImage(carImages[midlet.raceCanvas.carIndex], 54 + midlet.width / 4, 42, 20);
						g.drawImage(carImages[0], 54 + midlet.width / 4 - midlet.width, 42, 20);
					}
					carSlide = 2;
					break;
				case 2:
					if (midlet.raceCanvas.carIndex < 2) {
						g.drawImage(carImages[midlet.raceCanvas.carIndex], 54 + midlet.width / 2, 42, 20);
						g.drawImage(carImages[(midlet.raceCanvas.carIndex + 1)], 54 + midlet.width / 2 - midlet.width, 42, 20);
					} else {
						g.drawImage(carImages[midlet.raceCanvas.carIndex], 54 + midlet.width / 2, 42, 20);
						g.drawImage(carImages[0], 54 + midlet.width / 2 - midlet.width, 42, 20);
					}
					carSlide = 3;
					break;
				case 3:
					if (midlet.raceCanvas.carIndex < 2) {
						g.drawImage(carImages[midlet.raceCanvas.carIndex], 54 + midlet.width * 3 / 4, 42, 20);
						g.drawImage(carImages[(midlet.raceCanvas.carIndex + 1)], 54 + midlet.width * 3 / 4 - midlet.width,
								42, 20);
					} else {
						g.drawImage(carImages[midlet.raceCanvas.carIndex], 54 + midlet.width * 3 / 4, 42, 20);
						g.drawImage(carImages[0], 54 + midlet.width * 3 / 4 - midlet.width, 42, 20);
					}
					carSlide = 4;
					break;
				case 4:
					if (midlet.raceCanvas.carIndex < 2) {
						g.drawImage(carImages[midlet.raceCanvas.carIndex], 54 + midlet.width, 42, 20);
						g.drawImage(carImages[(midlet.raceCanvas.carIndex + 1)], 54 + midlet.width - midlet.width, 42, 20);
					} else {
						g.drawImage(carImages[midlet.raceCanvas.carIndex], 54 + midlet.width, 42, 20);
						g.drawImage(carImages[0], 54 + midlet.width - midlet.width, 42, 20);
					}
					if (midlet.raceCanvas.carIndex < carImages.length - 1) {
						midlet.raceCanvas.carIndex = (midlet.raceCanvas.carIndex + 1);
					} else {
						midlet.raceCanvas.carIndex = 0;
					}
					carSlide = 0;
					break;
				default:
					break;
				}
	            // A black panel from y 187 down holds the stat rows.
	            g.setColor(0, 0, 0);
				g.fillRect(0, 126 + 61, midlet.width, midlet.height - (126 + 61));
	             
				// Each of the four stats gets a grey bar 20 pixels below the last, its name, five
				// empty stars, then as many filled stars as carStats gives. For example, car 0's
				// Engine value of 5 fills all five.
				for (int j1 = 0; j1 < 4; j1++) {
					g.setColor(80, 80, 80);
					g.fillRect(0, 126 + j1 * 20 + 61 + 7, midlet.width, 15);
					midlet.textRenderer.setStyle(1);
					midlet.textRenderer.drawString(g, statNames[j1], 20, 126 + j1 * 20 + 4 + 61 + 7, 20);

					for (int k3 = 0; k3 < 5; k3++) {
						g.drawImage(star0, midlet.width / 2 + 10 + k3 * 10, 130 + j1
								* 20 + 61 + 7, 20);
					}
					for (int k3 = 0; k3 < carStats[(midlet.raceCanvas.carIndex)][j1]; k3++) {
						g.drawImage(star1, midlet.width / 2 + 10 + k3 * 10, 130 + j1
								* 20 + 61 + 7, 20);
					}
				}
				
			} else {
				activeScreen = 2;
				midlet.display.setCurrent(midlet.raceCanvas);
			}
			break;

		// Seven lines at seven per page, so the instructions fit on one page and no page markers
		// appear.
		case 21: // game instructions
			if (midlet.soundState == 0) {
				try {
					midlet.music.start();
				} catch (Exception e) {
				}
			}
			g.drawImage(menuBackground, 0, 0, 20);
			midlet.textRenderer.setStyle(2);
			midlet.textRenderer.drawString(g, "Instructions", midlet.width / 2, 130, 17);
			textLines = new String[] {
					"Use 4 & 6 to",
					"control your car.",
					"Each race is for",
					"5 laps and you need",
					"to be placed either",
					"1st or 2nd for the",
					"next track to unlock."};
			drawPagedList(g, textLines, midlet.width / 2, 160, 7, 13, 1);
			break;

		// The loop stops at scores.length - 1, so only slots 0 to 4 appear; slot 5, the player's
		// latest entry, is never listed. Rows are 15 pixels apart from y 165.
		case 23: // top scores
		{
			g.drawImage(menuBackground, 0, 0, 20);
			int j = 165;
			midlet.textRenderer.setStyle(2);
			midlet.textRenderer.drawString(g, "Top Score", midlet.width / 2, 130, 17);

			midlet.textRenderer.setStyle(1);
			midlet.textRenderer.drawString(g, "Top5", 40, 150, 20);
			midlet.textRenderer.drawString(g, "Score", 120, 150, 20);

			for (int k = 0; k < scores.length - 1; k++) {
				midlet.textRenderer.drawString(g, "" + (k + 1), 45, j + 2, 20);
				switch (scoreView) {
				case 0:
					midlet.textRenderer.drawString(g, "" + scores[k], 120, j + 2, 20);
					break;
				case 1:
					midlet.textRenderer.drawString(g, "" + altScores[k], 120, j + 2, 20);
					break;
				default:
					break;
				}

				g.setColor(255, 255, 255);
				g.drawLine(20, j - 2, midlet.width - 20, j - 2);
				j = j + 15;
			}
			break;
		}

		// Continue (star) goes through handleSelect, which starts the download thread; Back
		// (pound) returns to the main menu.
		case 24: // global scorecard notice
			if (midlet.soundState == 0) {
				try {
					midlet.music.start();
				} catch (Exception e) {
				}
			}
			g.drawImage(menuBackground, 0, 0, 20);
			midlet.textRenderer.setStyle(2);
			midlet.textRenderer.drawString(g, "Global Scorecard", midlet.width / 2, 130, 17);
			textLines = new String[] { "Retrieval of",
					"Global Scorecard", "will depend on",
					"carrier networks", "and handset",
					"compatibility" };
			drawPagedList(g, textLines, midlet.width / 2, 160, 6, 15, 1);
			midlet.textRenderer.setStyle(1);
			midlet.textRenderer.drawString(g, "Continue(*)", 2, midlet.height - 4, 36);
			midlet.textRenderer.drawString(g, "Back(#)", midlet.width - 2, midlet.height - 4, 40);
			break;

		// Nine lines at nine per page, so the text fits on one page.
		case 25: // game info
			if (midlet.soundState == 0) {
				try {
					midlet.music.start();
				} catch (Exception e) {
				}
			}
			g.drawImage(menuBackground, 0, 0, 20);
			midlet.textRenderer.setStyle(2);
			midlet.textRenderer.drawString(g, "About Tidewave", midlet.width / 2, 130, 17);
			
			textLines = new String[] { "Did you know that Fugu", "is a fatal delicacy?", "Now experience the",
					"same heart pounding", "but yet deliciously", "prepared menu of games",
					"@ www.tidewave.example.", "What are you waiting", "for? Get Hooked!" };
			drawPagedList(g, textLines, midlet.width / 2, 150, 9, 15, 1);
			break;

		// Stops the music, saves the licence data and destroys the app.
		case 26: // exit
			if (midlet.soundState == 0) {
				try {
					midlet.music.stop();
				} catch (Exception e) {
				}
			}
			midlet.license.save();
			midlet.destroyApp(false);
			new VSERV_BCI_CLASS_000(midlet).showAtEnd();
			break;
		
		// Pause menu rows are 20 pixels apart from y 140; the selected row uses style 2.
		case 100: // pause menu
			if (midlet.soundState == 0) {
				try {
					midlet.music.start();
				} catch (Exception e) {
				}
			}
			g.drawImage(menuBackground, 0, 0, 20);
			for (int k = 0; k < pauseMenuQuotes.length; k++) {
				if (k != pauseMenuIndex) {
					midlet.textRenderer.setStyle(1);
				} else {
					midlet.textRenderer.setStyle(2);
				}
				midlet.textRenderer.drawString(g, pauseMenuQuotes[k], midlet.width / 2, 140 + k * 20, 17);
			}
			break;

		// Shows up to five rows starting at scrollOffset and stops early at the end of the array.
		// "{" marks earlier rows and "}" marks later ones. For example, with scoreCount 8 the
		// offset can run from 0 to 3.
		case 255: // global scorecard list
		{
			g.drawImage(menuBackground, 0, 0, 20);

			int j = 160;

			midlet.textRenderer.setStyle(2);
			midlet.textRenderer.drawString(g, "Global Scorecard", midlet.width / 2, 130, 17);

			midlet.textRenderer.setStyle(1);
			for (int k = 0; k < 5 && k + scrollOffset < globalScores.length; k++) {
				
				midlet.textRenderer.drawString(g, "" + globalScores[(k + scrollOffset)], midlet.width / 2, j + 2, 17);
				g.setColor(255, 255, 255);
				g.drawLine(10, j - 2 + 15, midlet.width - 10, j - 2
						+ 15);
				j = j + 15;
			}

			if (scrollOffset > 0) {
				midlet.textRenderer.drawString(g, "{", midlet.width / 2, midlet.height - 12, 33);
			}
			if (scrollOffset < scoreCount - 5) {
				midlet.textRenderer.drawString(g, "}", midlet.width / 2, midlet.height - 12, 17);
			}
			break;
		}

		// Select on this screen moves on to the submit question (state 13).
		case 910: // high score screen
			g.drawImage(menuBackground, 0, 0, 20);
			TextHelper.drawText(g, "scorecard", midlet.width / 2, 100, 20, 0,
					TextHelper.normalFont);
			break;

		// Shows only the loading text while the race canvas resumes.
		case 999:
			drawLoading(g);
			break;

		// Play-limit screen with three boxes at y 10, 90 and 170. The selected box is filled red,
		// the rest are outlined, and select hands the index to the licence.
		case 7777: // play limit reached
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, 240, 320);
			g.setColor(255, 0, 0);

			if (expiredMenuIndex == 0) {
				g.fillRect(5, 10, midlet.width - 10, 60);
			} else if (expiredMenuIndex == 1) {
				g.fillRect(5, 90, midlet.width - 10, 60);
			} else if (expiredMenuIndex == 2) {
				g.fillRect(5, 170, midlet.width - 10, 20);
			}
			midlet.textRenderer.setStyle(1);
			midlet.textRenderer.drawString(g, "Thoi gian su dung da het,", midlet.width / 2,
					25, 17);
			midlet.textRenderer.drawString(g, "de choi tiep hay bam vao", midlet.width / 2,
					25 + 10, 17);
			midlet.textRenderer.drawString(g, "day de gui tin nhan kich,", midlet.width / 2,
					25 + 20, 17);
			midlet.textRenderer.drawString(g, "hoat.", midlet.width / 2, 25 + 30, 17);
			midlet.textRenderer.drawString(g, "Nhap ma so vao day de tiep", midlet.width / 2,
					25 + 90, 17);
			midlet.textRenderer.drawString(g, "tuc choi", midlet.width / 2, 25 + 90 + 10, 17);
			midlet.textRenderer.drawString(g, "Thoat", midlet.width / 2, 25 + 90 + 60, 17);

			g.setColor(255, 255, 255);
			g.drawRect(5, 10, midlet.width - 10, 60);
			g.drawRect(5, 90, midlet.width - 10, 60);
			g.drawRect(5, 170, midlet.width - 10, 20);
			break;

		// Music stops for the race. nextInt() % 2 is -1, 0 or 1, so its absolute value plus 1
		// picks aiVariant 1 or 2. trackId was already set by handleSelect, so the selection
		// indices can be reset here for the next setup before the race canvas takes over with
		// score 0 and timer 20.
		case 7778: // start the race
			drawLoading(g);
			if (midlet.soundState == 0) {
				try {
					midlet.music.stop();
				} catch (Exception e) {
				}
			}
			midlet.raceCanvas.aiVariant = Math.abs(random.nextInt() % 2) + 1;
			trackIndex = 0;
			conditionIndex = 0;
			trackRow = 0;
			midlet.raceCanvas.score = 0;
			midlet.raceCanvas.timer = 20;
			activeScreen = 2;
			midlet.display.setCurrent(midlet.raceCanvas);
			break;

		// Same 24-paint timer as the loading bar, after which the intro opens and the licence's
		// splash count goes up by one.
		case 8888: // splash screen, then intro
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, midlet.width, midlet.height);
			g.drawImage(midlet.license.splashImage, midlet.width / 2, midlet.height / 2, 3);
			progress = (byte) (progress + 5);
			if (progress >= 120) {
				progress = 0;
				SpeedDemon.state = 1;
				midlet.license.splashCount = 1 + midlet.license.splashCount;
			}
			break;

		// Reloads the menu images, then shows the high-score screen (state 910).
		case 9999:
			drawLoading(g);
			releaseImages();
			loadMenuImages();
			mainMenuQuotes[0] = "Play Again";
			activeScreen = 0;
			SpeedDemon.state = 910;
			midlet.display.setCurrent(midlet.gameCanvas);
			break;

		// Reached from the intro. It draws nothing itself; the main menu is painted on the next
		// repaint with freshly loaded images.
		case 11112:
			progress = 0;
			releaseImages();
			loadMenuImages();
			SpeedDemon.state = 2;
			break;

		// Same splash timer as state 8888, but it leads to car selection; used by play again and
		// new game in licence mode 1.
		case 88888: // splash screen, then car selection
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, midlet.width, midlet.height);
			g.drawImage(midlet.license.splashImage, midlet.width / 2, midlet.height / 2, 3);
			progress = (byte) (progress + 5);
			if (progress >= 120) {
				progress = 0;
				SpeedDemon.state = 20;
				midlet.license.splashCount = 1 + midlet.license.splashCount;
			}
			break;

		// The letter strip shows 15 of the 26 letters. For letterIndex below 15 it shows a to o
		// with the chosen letter highlighted. Otherwise the window shifts so the chosen letter
		// sits in the last slot; for example, letterIndex 20 shows letters 6 to 20 with the last
		// highlighted.
		case 99999: // country selection
			TextHelper.drawText(g, "select your country", midlet.width / 2, 10, 20,
					0, TextHelper.highlightFont);
			TextHelper.drawText(g, "{", 10, 30, 20,
					0, TextHelper.highlightFont);
			
			TextHelper.drawText(g, "}", midlet.width - 9, 30, 20,
					0, TextHelper.highlightFont);

			for (int k3 = 0; k3 < 15; k3++) {
				if (letterIndex < 15) {
					if (k3 == letterIndex) {
						TextHelper.drawText(g, ""
								+ alph[k3],
								18 + k3 * 10 + 32, 30, 20, 0,
												TextHelper.highlightFont);
					} else {
						TextHelper.drawText(g, ""
								+ alph[k3],
								18 + k3 * 10 + 32, 30, 20, 0,
												TextHelper.normalFont);
					}
				} else {
					if (k3 == 14) {
						TextHelper.drawText(g,
								"" + alph[k3 + (letterIndex - 14)], 18 + k3 * 10 + 32, 30, 20, 0,
										TextHelper.highlightFont);
					} else {
						TextHelper.drawText(g,
								"" + alph[k3 + (letterIndex - 14)], 18 + k3 * 10 + 32, 30, 20, 0,
										TextHelper.normalFont);
					}

				}                           	
			}
			// The countries for the chosen letter are listed 10 pixels apart from y 50, with
			// countryIndex highlighted.
			for (int k3 = 0; k3 < countries[letterIndex].length; k3++) {
				if (k3 == countryIndex) {
					TextHelper.drawText(g, countries[letterIndex][k3], midlet.width / 2, 50 + k3 * 10,
							20, 0, TextHelper.highlightFont);
				} else {
					TextHelper.drawText(g, countries[letterIndex][k3], midlet.width / 2, 50 + k3 * 10,
							20, 0, TextHelper.normalFont);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Lets other classes request a redraw, which paints the current state.
	 */
	public final void refresh() {
		repaint();
	}

	/**
	 * Each case pairs a digit or MIDP key constant with the negative code used for the soft and
	 * navigation keys (-1 up, -2 down, -3 left, -4 right, -5 select, -6 left soft, -7 right soft).
	 * Only the current state decides what a key does, and presses in states with no matching
	 * branch are ignored.
	 */
	public final void keyPressed(int keyCode) {
		switch (keyCode) {
		case -7: // right soft key
		case KEY_POUND:
			if (SpeedDemon.state == 24) {
				SpeedDemon.state = 2;
			} else if (SpeedDemon.state == 13) {
				// declined online submit, keep the score locally
				submitOnline = false;
				// Slot 5 takes the new score first. The name is stored only if the score ties or
				// beats one of the top five; placing it into the table is left to nameForm.save.
				scores[5] = midlet.raceCanvas.score;
				if (midlet.raceCanvas.score >= scores[0]
						|| midlet.raceCanvas.score >= scores[1]
						|| midlet.raceCanvas.score >= scores[2]
						|| midlet.raceCanvas.score >= scores[3]
						|| midlet.raceCanvas.score >= scores[4]) {

					midlet.gameCanvas.scores[5] = midlet.raceCanvas.score;
					midlet.gameCanvas.names[5] = midlet.nameForm.playerName;
					midlet.nameForm.save();
				}
				SpeedDemon.state = 2;
				midlet.display.setCurrent(midlet.gameCanvas);
			}
			break;

		case -6: // left soft key
		case KEY_STAR:
			if (SpeedDemon.state == 11) {
				submitOnline = true;
				midlet.display.setCurrent(midlet.submitForm);
			} else if (SpeedDemon.state == 13) {
				submitOnline = true;
				midlet.display.setCurrent(midlet.nameForm);
			}
			// On any other state, star acts as select. On states 10, 7, 13 and 11 it does only
			// what the lines above do.
			if (SpeedDemon.state != 10 && SpeedDemon.state != 7
					&& SpeedDemon.state != 13
					&& SpeedDemon.state != 11) {
				handleSelect();
			}
			break;

		case -5: // SELECT
		case KEY_NUM5:
			// Of the prompt states, only state 9 reacts to select, by moving to the submit
			// question. Every other state goes through handleSelect.
			if (!can_block_user_input) {
				if (SpeedDemon.state == 10 || SpeedDemon.state == 7
						|| SpeedDemon.state == 13
						|| SpeedDemon.state == 11
						|| SpeedDemon.state == 9) {
					if (SpeedDemon.state == 9) {
						SpeedDemon.state = 13;
						midlet.display.setCurrent(midlet.gameCanvas);
					}
				} else {
						handleSelect();
				}
			}
			break;
		case KEY_NUM6: // right
		case -4:
			if (!can_block_user_input) {
				if (SpeedDemon.state == 99999) {
					// The letter wraps from z to a. The country index resets because the new
					// letter's list may be shorter.
					letterIndex = (letterIndex >= 25) ? 0 : letterIndex + 1;
					countryIndex = 0;
				} else if (SpeedDemon.state == 20) {
					// A slide starts only when none is running, so presses during the four-paint
					// animation are dropped.
					if (carSlide == 0) {
						carSlide = 1;
					}
				} else if (SpeedDemon.state == 3) {
					switch (trackRow) {
					case 0:
						// Both rows wrap past their last entry; for example, trackIndex 1 goes
						// back to 0.
						trackIndex = (trackIndex >= tracks.length - 1) ? 0 : trackIndex + 1; 		// track
																			// select
						break;
					case 1:
						conditionIndex = (conditionIndex >= condition.length - 1) ? 0 : conditionIndex + 1; 	// condition
																			// select
						break;
					default:
						break;
					}
				}
			}
			break;
		case KEY_NUM4: // left
		case -3: 
			if (!can_block_user_input) {
				if (SpeedDemon.state == 99999) {
					// From a, left adds 25 and lands on z.
					letterIndex = (letterIndex <= 0) ? (letterIndex + 25) : letterIndex - 1;
					countryIndex = 0;
				} else if (SpeedDemon.state == 20) {
					if (carSlide == 0) {
						carSlide = -1;
					}
				} else if (SpeedDemon.state == 3) {
					switch (trackRow) {
					case 0:
						trackIndex = (trackIndex <= 0) ? (trackIndex + (tracks.length - 1)) : trackIndex - 1; 
						// track select
						break;
					case 1:
						conditionIndex = (conditionIndex <= 0) ? (conditionIndex + (condition.length - 1)) : conditionIndex - 1; 
						// condition select
						break;
					default:
						break;
					}
				}
			}
			break;
		case KEY_NUM2: // up
		case -1:
			if (!can_block_user_input) {
				if (SpeedDemon.state == 2) {
					// Up from the first menu row wraps to the last, index 6.
					mainMenuIndex = (mainMenuIndex <= 0) ? (mainMenuIndex + (mainMenuQuotes.length - 1)) : mainMenuIndex - 1;
				} 
				else if (SpeedDemon.state == 3) {
					trackRow = (trackRow <= 0) ? (trackRow + (setupHeaders.length - 1)) : trackRow - 1;
				} else if (SpeedDemon.state == 100) {
					pauseMenuIndex = (pauseMenuIndex <= 0) ? (pauseMenuIndex + (pauseMenuQuotes.length - 1))
							: pauseMenuIndex - 1;
				} else if (SpeedDemon.state == 99999) {
					countryIndex = (countryIndex <= 0) ? (countryIndex + (countries[letterIndex].length - 1))
							: countryIndex - 1;
				} else if (SpeedDemon.state == 255) { 
					// Scrolling stops at the first entry.
					if (scrollOffset > 0) {
						scrollOffset = scrollOffset - 1;
					}
				} else if (SpeedDemon.state == 7777) {
					if (expiredMenuIndex > 0) {
						expiredMenuIndex = expiredMenuIndex - 1;
					} else {
						expiredMenuIndex = 2;
					}
				} else if (SpeedDemon.state == 210 || SpeedDemon.state == 211
						|| SpeedDemon.state == 212
						|| SpeedDemon.state == 213
						|| SpeedDemon.state == 214
						|| SpeedDemon.state == 25) {
					// Text pages go back one; drawPagedList keeps the page at least 1.
					page = page - 1;
				} 
			}
			break;
		case KEY_NUM8: // down
		case -2:
			if (!can_block_user_input) {
				if (SpeedDemon.state == 2) {
					mainMenuIndex = (mainMenuIndex >= mainMenuQuotes.length - 1) ? 0 : mainMenuIndex + 1;
				} 				
				else if (SpeedDemon.state == 3) {
					trackRow = (trackRow >= setupHeaders.length - 1) ? 0 : trackRow + 1;
				} else if (SpeedDemon.state == 100) {
					pauseMenuIndex = (pauseMenuIndex >= pauseMenuQuotes.length - 1) ? 0 : pauseMenuIndex + 1;
				} else if (SpeedDemon.state == 255) { 
					// global scorecard list
					if (scrollOffset < scoreCount - 5) {
						// Scrolling stops at scoreCount - 5, so the last of the five rows shown is
						// the last entry. For example, with scoreCount 10 the offset stops at 5.
						scrollOffset = scrollOffset + 1;
					}
				} else if (SpeedDemon.state == 99999) {
					countryIndex = (countryIndex >= countries[letterIndex].length - 1) ? 0
							: countryIndex + 1;
				} else if (SpeedDemon.state == 7777) {
					if (expiredMenuIndex < 2) {
						expiredMenuIndex = expiredMenuIndex + 1;
					} else {
						expiredMenuIndex = 0;
					}
				} else if (SpeedDemon.state == 210 || SpeedDemon.state == 211
						|| SpeedDemon.state == 212
						|| SpeedDemon.state == 213
						|| SpeedDemon.state == 214
						|| SpeedDemon.state == 25) {
					// Text pages go forward one; drawPagedList keeps the page within page_count.
					page = page + 1;
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Shared by select and star. It acts only on the current state and, whatever branch ran, ends
	 * by resetting scrollOffset and page so the next list or text screen starts at the top. For
	 * example, with state 2 and mainMenuIndex 3, the state becomes 23, the top-score screen.
	 */
	private void handleSelect() {
		// Info screens and the global list all return to the main menu.
		if (SpeedDemon.state == 25 || SpeedDemon.state == 23 || SpeedDemon.state == 21
				|| SpeedDemon.state == 210 || SpeedDemon.state == 211
				|| SpeedDemon.state == 212
				|| SpeedDemon.state == 213
				|| SpeedDemon.state == 214
				|| SpeedDemon.state == 255) {
			SpeedDemon.state = 2;
		} else if (SpeedDemon.state == 1) { 
			// The intro moves to the state that reloads the menu images and then opens the main
			// menu.
			SpeedDemon.state = 11112;

		} else if (SpeedDemon.state == 2) { // main menu
			if (mainMenuIndex > 0) { 
				// The label, not soundState, decides the toggle. When sound is turned back on,
				// soundState is still 1 here, so the music actually starts on the next main-menu
				// paint once soundState is 0.
				if (mainMenuIndex == 2) {
					if (mainMenuQuotes[2].equals("Sound On")) { // SHOW SOUND STATE
						mainMenuQuotes[2] = "Sound Off";
						if (midlet.soundState == 0) {
							try {
								midlet.music.stop();
							} catch (Exception e) {
							}
						}
						midlet.soundState = 1;
					} else if (mainMenuQuotes[2].equals("Sound Off")) {
						mainMenuQuotes[2] = "Sound On";
						if (midlet.soundState == 0) {
							try {
								midlet.music.start();
							} catch (Exception e) {
							}
						}
						midlet.soundState = 0;
					}
				} else {
					SpeedDemon.state = 20 + mainMenuIndex;
				}
			} else {
				// The first entry's label picks the action. Play again clears paused and goes to
				// car selection, through the splash in licence mode 1. Start game goes to car
				// selection. Continue shows the loading state and resumes the race canvas.
				if (mainMenuQuotes[0].equals("Play Again")) {
					paused = false;
					if (midlet.license.mode == 1) {
						SpeedDemon.state = 88888;
					} else {
						SpeedDemon.state = 20;
						midlet.display.setCurrent(midlet.gameCanvas);
					}
				}
				if (mainMenuQuotes[0].equals("Start Game")) {
					SpeedDemon.state = 20;
					midlet.display.setCurrent(midlet.gameCanvas);
				}
				if (mainMenuQuotes[0].equals("Continue")) {
					SpeedDemon.state = 999;
					if (midlet.soundState == 0) {
						try {
							midlet.music.stop();
						} catch (Exception e) {
						}
					}
					midlet.raceCanvas.resume();
					activeScreen = 2;
					midlet.display.setCurrent(midlet.raceCanvas);
				}
			}
		} else if (SpeedDemon.state == 20) {
			// Confirming a car opens track and condition selection.
			SpeedDemon.state = 3;
		} else if (SpeedDemon.state == 3) { 				// selecting track & condition 
			// Locked conditions ignore select. Track 0 uses trackId 1 to 3 and track 1 uses 4 to
			// 6; for example, track 1 on the snow track (condition 2) gives 1 + 3 + 2 = 6.
			if (conditionIndex <= unlockedLevel) {
				switch (trackIndex) {
				case 0:
					midlet.raceCanvas.trackId = (1 + conditionIndex);
					break;
				case 1:
					midlet.raceCanvas.trackId = (1 + 3 + conditionIndex);
					break;
				default:
					break;
				}
				// Without activation, each started race adds one to the saved play count. With
				// playCount 6, the race starts and the count becomes 7; at 7, the play-limit
				// screen opens instead.
				if (midlet.license.activated == 0) {
					if (midlet.license.playCount < 7) {
						midlet.license.playCount = 1 + midlet.license.playCount;
						midlet.license.save();
						SpeedDemon.state = 7778;
					} else {
						SpeedDemon.state = 7777;
						midlet.display.setCurrent(midlet.gameCanvas);
					}
				} else {
					SpeedDemon.state = 7778;
					midlet.display.setCurrent(midlet.gameCanvas);
				}
			}
		} else if (SpeedDemon.state == 24) { 
			new Thread(this).start(); // the download runs off the key event thread
		} else if (SpeedDemon.state == 240) { 	
			// Starts the same download thread as the scorecard notice.
			new Thread(this).start();

		} else if (SpeedDemon.state == 100) { // pause menu
			// Rows: 0 resumes the race, 1 starts a new game, 2 returns to the main menu, and 3
			// exits.
			switch (pauseMenuIndex) {
			case 0:
				if (midlet.soundState == 0) {
					try {
						midlet.music.stop();
					} catch (Exception e) {
					}
				}
				SpeedDemon.state = 999;
				activeScreen = 2;
				midlet.display.setCurrent(midlet.raceCanvas);
				break;
			case 1:
				paused = false;
				SpeedDemon.state = midlet.license.mode == 1 ? 88888 : 20;
				midlet.display.setCurrent(midlet.gameCanvas);
				break;
			case 2:
				SpeedDemon.state = 2; // main menu
				midlet.display.setCurrent(midlet.gameCanvas);
				break;
			case 3:
				SpeedDemon.state = 26; // exit
				break;
			default:
				break;
			}
		} else if (SpeedDemon.state == 7777) { // play limit reached, the licence takes the choice
			midlet.license.choose(expiredMenuIndex);
		} else if (SpeedDemon.state == 910) { 	
			// Leaving the high-score screen asks whether to submit the score.
			SpeedDemon.state = 13; // back screen
			midlet.display.setCurrent(midlet.gameCanvas);
		} else if (SpeedDemon.state == 99999) { 
			// Stores the picked country and ranks the score the same way the pound key does on the
			// submit question. The online choice made earlier then picks the submit form or the
			// main menu.
			midlet.nameForm.country = countries[letterIndex][countryIndex]; // set country
			scores[5] = midlet.raceCanvas.score;
			if (midlet.raceCanvas.score >= scores[0]
					|| midlet.raceCanvas.score >= scores[1]
					|| midlet.raceCanvas.score >= scores[2]
					|| midlet.raceCanvas.score >= scores[3]
					|| midlet.raceCanvas.score >= scores[4]) {

				midlet.gameCanvas.scores[5] = midlet.raceCanvas.score;
				midlet.gameCanvas.names[5] = midlet.nameForm.playerName;
				midlet.nameForm.save();
			}

			if (submitOnline) {
				SpeedDemon.state = 11;
				midlet.submitForm.setResult(midlet.raceCanvas.score, midlet.nameForm.playerName);
				midlet.display.setCurrent(midlet.submitForm);
			} else {
				SpeedDemon.state = 2;
				midlet.display.setCurrent(midlet.gameCanvas);
			}
		}
		scrollOffset = 0;
		page = 0;
	}

	/**
	 * Blank black screen with "LOADING..." near the bottom, in the font paint has set.
	 */
	private void drawLoading(Graphics g) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, midlet.width, midlet.height);
		g.setColor(255, 255, 255);
		g.drawString("LOADING...", midlet.width / 2, midlet.height - 18, 17);
	}

	/**
	 * Splits text into pages of itemPerPage lines and draws only the current page. The page is
	 * clamped into 1 to page_count, so the 0 left by handleSelect shows page 1. The markers
	 * follow: the first of several pages shows "}" only, the last shows "{" only, middle pages
	 * show both, and a single page shows none.
	 */
	private void drawPagedList(Graphics g, String[] text, int x, int y,
			int itemPerPage, int lineHeight, int fontType) {
		// Page count is the ceiling of lines over page size; for example, 9 lines at 7 per page
		// gives 2 pages.
		page_count = (text.length % itemPerPage) == 0 ? (text.length / itemPerPage)
				: (text.length / itemPerPage) + 1;

		if (page < 1) {
			page = 1;
		}
		if (page > page_count) {
			page = page_count;
		}
		midlet.textRenderer.setStyle(fontType);
		for (int i = (page * itemPerPage) - itemPerPage; i < (page  * itemPerPage); i++) {
			midlet.textRenderer.drawString(g, text[i], x, y
					+ ((i - (page * itemPerPage) + itemPerPage) * lineHeight),
					17);
			// After the last line of the text, i jumps to 100, which ends the loop on a short
			// final page.
			if (i == ((text.length) - 1)) {
				i = 100;
			}
		}
		
		// "}" marks a next page, "{" a previous page
		if (page == 1 && page_count != 1) { 
			midlet.textRenderer.drawString(g, "}", midlet.width / 2, midlet.height - 12, 17);
		} else if (page == page_count && page_count != 1) {
		} else {
			if (page_count <= 1) {
				return;
			}
			midlet.textRenderer.drawString(g, "}", midlet.width / 2, midlet.height - 12, 17);
		}
		if (page == page_count && page_count != 1) {
			midlet.textRenderer.drawString(g, "{", midlet.width / 2, midlet.height - 12, 33);
		} else if (page == 1 && page_count != 1) { 
		} else {
			if (page_count <= 1) {
				return;
			}
			midlet.textRenderer.drawString(g, "{", midlet.width / 2, midlet.height - 12, 33);
		}
	}

	/**
	 * Reads the saved table as
	 * name0@score0/name1*score1~name2^score2(name3)score3!name4#score4%name5&score5, then an
	 * optional $text, then one final character for the unlocked level. Each field is found by the
	 * first occurrence of its delimiter, so names must not contain any delimiter character. Any
	 * failure is printed, and the fields parsed before it keep their new values.
	 */
	final void parseSaveData(String loadData)
	{
		try {
			String s2 = loadData;
			names[0] = (s2.substring(0, s2.indexOf('@')));
			scores[0] = Integer.parseInt(s2.substring(s2.indexOf('@') + 1,
					s2.indexOf('/')));
			names[1] = (s2.substring(s2.indexOf('/') + 1, s2.indexOf('*')));
			scores[1] = Integer.parseInt(s2.substring(s2.indexOf('*') + 1,
					s2.indexOf('~')));

			names[2] = (s2.substring(s2.indexOf('~') + 1, s2.indexOf('^')));
			scores[2] = Integer.parseInt(s2.substring(s2.indexOf('^') + 1,
					s2.indexOf('(')));

			names[3] = (s2.substring(s2.indexOf('(') + 1, s2.indexOf(')')));
			scores[3] = Integer.parseInt(s2.substring(s2.indexOf(')') + 1,
					s2.indexOf('!')));

			names[4] = (s2.substring(s2.indexOf('!') + 1, s2.indexOf('#')));
			scores[4] = Integer.parseInt(s2.substring(s2.indexOf('#') + 1,
					s2.indexOf('%')));

			// Slot 5's name sits between '%' and '&'.
			names[5] = (s2.substring(s2.indexOf('%') + 1, s2.indexOf('&')));
			// 5 is player high score

			if (s2.indexOf("$") != -1) {
				// With '$' present, slot 5's score ends at '$' and the text up to the last
				// character goes to savedText. For example, "…&5$x1" gives score 5, savedText "x"
				// and level 1.
				scores[5] = Integer.parseInt(s2.substring(s2.indexOf('&') + 1,
						s2.indexOf('$')));

				// last character is the unlocked level
				midlet.savedText = (s2.substring(s2.indexOf('$') + 1, s2.length() - 1));
			} else {
				// Without '$', the score runs to the character before the last; for example,
				// "…&51" gives score 5 and level 1.
				scores[5] = Integer.parseInt(s2.substring(s2.indexOf('&') + 1,
						s2.length() - 1));
			}

			// The last character must be a single digit, the highest unlocked condition index.
			this.unlockedLevel = Integer.parseInt(s2.substring(s2.length() - 1));

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// the global scorecard download, started by select on its notice
	public void run() {
		// Thread body started by select on the scorecard notice.
		fetchGlobalScores();
	}

	/**
	 * Synchronized, so a second thread started by another select waits until the first download
	 * finishes; both would share response and connection.
	 */
	private synchronized void fetchGlobalScores() { // downloads the global scorecard
		InputStream stream = null;
		try {
			// The name form's first two inputs become the name and email; null gives an empty
			// string.
			playerName = midlet.nameForm.inputs[0] != null && midlet.nameForm.inputs[0] != "" ? midlet.nameForm.inputs[0]
					: "";
			playerEmail = midlet.nameForm.inputs[1] != null && midlet.nameForm.inputs[1] != "" ? midlet.nameForm.inputs[1]
					: "";

			response = "";
			// Both values are percent-encoded before they go into the query string.
			url = "http://www.tidewave.example/backend/globalhighscore1.asp?game=SpeedDemon&name="
					+ urlEncode(playerName) + "&email=" + urlEncode(playerEmail);
			connection = (HttpConnection) Connector.open(url);
			stream = connection.openInputStream();
			connection.getLength();
			connection.getResponseCode();
			int read;
			// Each byte read becomes one char with a value from 0 to 255, appended to response
			// until the end of the stream.
			while ((read = stream.read()) != -1) {
				response += (char) read;
			}
			parseScores();

		} catch (Exception e) {
			// Any failure while connecting, reading or parsing returns to the main menu.
			SpeedDemon.state = 2;
			e.printStackTrace();
		} finally {
			// Closes the stream and connection whatever happened; failures while closing are only
			// printed.
			try {
				if (stream != null) {
					stream.close();
				}
				connection.close();
				connection = null;
				System.gc();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	// percent-encodes a query parameter value
	static String urlEncode(String text) throws UnsupportedEncodingException {
		// Encodes the text as UTF-8 and keeps letters, digits and -_.~ as they are. Every other
		// byte becomes % followed by two uppercase hex digits; for example, "a b" becomes "a%20b".
		String hex = "0123456789ABCDEF";
		byte[] bytes = text.getBytes("UTF-8");
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			// The mask turns bytes above 127 into 128 to 255, so ch >> 4 and ch & 0x0F both index
			// within the 16 hex digits.
			int ch = bytes[i] & 0xFF;
			if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')
					|| ch == '-' || ch == '_' || ch == '.' || ch == '~') {
				out.append((char) ch);
			} else {
				out.append('%');
				out.append(hex.charAt(ch >> 4));
				out.append(hex.charAt(ch & 0x0F));
			}
		}
		return out.toString();
	}

	private void parseScores() throws Exception {
		try {      
			// entry count follows '{', entries are separated by "~~"
			int parsedCount = Integer.parseInt(response.substring(
					response.indexOf('{') + 1, response.length()));
			// The count is the text after the first '{' up to the end of the response.
			int entries = 0;
			// Each entry ends with "~~", so there are as many entries as separators. For example,
			// "a~~b~~c~~{3" counts 3.
			for (int p = response.indexOf("~~"); p != -1; p = response.indexOf("~~", p + 2)) {
				entries++;
			}
			// A count above the number of separators is rejected, so every slot of the array gets
			// an entry.
			if (parsedCount < 0 || parsedCount > entries) {
				throw new IllegalArgumentException("entry count " + parsedCount);
			}
			// For example, "a~~b~~{2" gives a count of 2 with two separators and stores "a" and
			// "b"; the leftover "{2" is not stored.
			this.scoreCount = parsedCount;
			globalScores = new String[scoreCount];
			int i = 0;
			// Each pass stores the text before the next "~~" and cuts it off the response. Once i
			// reaches the last slot it stays there, so entries beyond the count overwrite that
			// slot. With a count of 0 and any entry present, the first store fails and the
			// exception goes to the caller.
			while (response.indexOf("~~") != -1) {
				globalScores[i] = response.substring(0, response
						.indexOf("~~"));
				response = response.substring(response
						.indexOf("~~") + 2);
				if (i < scoreCount - 1) {
					i = i + 1;
				}
			}
			// The list screen opens once the response has been read, whatever the count.
			SpeedDemon.state = 255;
			// Shows this canvas with the list state, so the next paint draws the downloaded
			// scores.
			midlet.display
					.setCurrent(midlet.gameCanvas);

		} catch (Exception e) {
			// the caller falls back to the main menu
			throw e;
		}
	}

}
