import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/** the trial licence, kept in its own record store, and the form for the activation code
 */
public final class License extends Form implements CommandListener {
	SpeedDemon midlet;
	// 1 shows the splash screen before the intro and before each new game, 0 goes straight on
	int mode;
	// 0 for a trial copy
	int activated;
	// races started by a trial copy
	int playCount;
	int splashCount;
	Image splashImage;
	TextField code = new TextField("Activation code", "", 20, TextField.ANY);
	Command ok = new Command("OK", Command.OK, 1);

	public License(SpeedDemon speedDemon) {
		super("Activation");
		midlet = speedDemon;
		append(code);
		addCommand(ok);
		addCommand(new Command("Back", Command.BACK, 1));
		setCommandListener(this);
		try {
			RecordStore store = RecordStore.openRecordStore("license", true);
			if (store.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				activated = in.readInt();
				playCount = in.readInt();
				splashCount = in.readInt();
			}
			store.closeRecordStore();
			splashImage = Image.createImage("/splash.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
		mode = activated == 0 ? 1 : 0;
	}

	public final void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(activated);
			out.writeInt(playCount);
			out.writeInt(splashCount);
			RecordStore store = RecordStore.openRecordStore("license", true);
			if (store.getNumRecords() > 0) {
				store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
			} else {
				store.addRecord(bytes.toByteArray(), 0, bytes.size());
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// the expired screen's choice: 0 sends the activation SMS, 1 asks for the code, 2 exits
	final void choose(int choice) {
		if (choice == 0) {
			activate(SmsBilling.sendActivation());
		} else if (choice == 1) {
			code.setString("");
			midlet.display.setCurrent(this);
		} else {
			SpeedDemon.state = 26;
		}
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == ok) {
			activate(LicenseServer.check(code.getString()));
		}
		midlet.display.setCurrent(midlet.gameCanvas);
	}

	private void activate(boolean paid) {
		if (paid) {
			activated = 1;
			mode = 0;
			save();
			SpeedDemon.state = 2;
		}
	}
}
