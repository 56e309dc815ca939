import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/** the SpeedDemon MIDlet: it creates the canvases and forms, and its loop moves them on
 * about 20 times a second
 */
public final class SpeedDemon extends MIDlet implements Runnable {
	static int state;
	Display display;
	Font font;
	int width;
	int height;
	GameCanvas gameCanvas;
	RaceCanvas raceCanvas;
	License license;
	TextHelper textRenderer;
	NameForm nameForm;
	SubmitForm submitForm;
	Player music;
	// 0 sound on, 1 sound off
	int soundState;
	// the saved country
	String savedText = "";
	volatile boolean running;

	protected void startApp() {
		if (gameCanvas != null) {
			return;
		}
		display = Display.getDisplay(this);
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		textRenderer = new TextHelper();
		license = new License(this);
		raceCanvas = new RaceCanvas(this);
		gameCanvas = new GameCanvas(this);
		gameCanvas.setFullScreenMode(true);
		width = gameCanvas.getWidth();
		height = gameCanvas.getHeight();
		try {
			RecordStore store = RecordStore.openRecordStore("scores", true);
			if (store.getNumRecords() > 0) {
				gameCanvas.parseSaveData(new String(store.getRecord(1)));
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		nameForm = new NameForm(this);
		submitForm = new SubmitForm(this);
		try {
			music = Manager.createPlayer(getClass().getResourceAsStream("/music.mid"), "audio/midi");
			music.setLoopCount(-1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		state = 0;
		display.setCurrent(gameCanvas);
		running = true;
		new Thread(this).start();
	}

	public void run() {
		while (running) {
			// the race steps itself while it holds the display, the front end moves only when painted
			if (gameCanvas.activeScreen == 2) {
				raceCanvas.step();
			} else {
				gameCanvas.refresh();
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		running = false;
		if (music != null) {
			music.close();
		}
	}
}
