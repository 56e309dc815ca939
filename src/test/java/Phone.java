import java.io.File;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** the real MIDlet in MicroEmulator, headless on the 240x320 device, with file record stores */
final class Phone {
	static File home;
	static SpeedDemon midlet;

	// a new phone: what an earlier test saved is gone
	static SpeedDemon fresh() throws Exception {
		if (home == null) {
			home = File.createTempFile("phone", "");
			home.delete();
			System.setProperty("user.home", home.getPath());
		}
		delete(new File(home, ".microemulator"));
		return start();
	}

	// the MIDlet started again on the same phone
	static SpeedDemon start() throws Exception {
		if (midlet != null) {
			midlet.destroyApp(true);
		}
		Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "--device",
				"org/microemu/device/large/device.xml", "SpeedDemon" });
		midlet = (SpeedDemon) MIDletBridge.getCurrentMIDlet();
		return midlet;
	}

	static SpeedDemon toMenu(boolean fresh) throws Exception {
		SpeedDemon started = fresh ? fresh() : start();
		waitFor(1, 10);
		key(53);
		waitFor(2, 5);
		return started;
	}

	// from the main menu, Start Game with the first car on the first track and condition
	static void toRace() throws Exception {
		key(53);
		waitFor(20, 5);
		key(53);
		key(53);
		waitFor(999, 5);
	}

	static void delete(File file) {
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		file.delete();
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static void key(int code) throws InterruptedException {
		display().keyPressed(code);
		display().keyReleased(code);
		Thread.sleep(200);
	}

	static void command(Displayable on, Command command) throws InterruptedException {
		display().commandAction(command, on);
		Thread.sleep(200);
	}

	static boolean waitFor(int state, int seconds) throws InterruptedException {
		for (int i = 0; i < seconds * 20 && SpeedDemon.state != state; i++) {
			Thread.sleep(50);
		}
		Thread.sleep(100);
		return SpeedDemon.state == state;
	}
}
