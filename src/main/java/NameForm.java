import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/** the form for the player's name and e-mail address; save() keeps the score table
 */
public final class NameForm extends Form implements CommandListener {
	SpeedDemon midlet;
	// name and e-mail address as typed
	String[] inputs = { "", "" };
	String playerName = "";
	String country;
	TextField nameField = new TextField("Name", "", 12, TextField.ANY);
	TextField emailField = new TextField("E-mail", "", 40, TextField.EMAILADDR);

	public NameForm(SpeedDemon speedDemon) {
		super("Your name");
		midlet = speedDemon;
		country = midlet.savedText;
		append(nameField);
		append(emailField);
		addCommand(new Command("OK", Command.OK, 1));
		setCommandListener(this);
	}

	public void commandAction(Command command, Displayable displayable) {
		inputs[0] = nameField.getString();
		inputs[1] = emailField.getString();
		playerName = inputs[0];
		SpeedDemon.state = 99999;
		midlet.display.setCurrent(midlet.gameCanvas);
	}

	/**
	 * Orders the six name/score slots by score, highest first, and writes them with the country
	 * and the unlocked level in the form parseSaveData reads.
	 */
	public final void save() {
		String[] names = midlet.gameCanvas.names;
		int[] scores = midlet.gameCanvas.scores;
		for (int i = 1; i < scores.length; i++) {
			for (int j = i; j > 0 && scores[j] > scores[j - 1]; j--) {
				int score = scores[j];
				scores[j] = scores[j - 1];
				scores[j - 1] = score;
				String name = names[j];
				names[j] = names[j - 1];
				names[j - 1] = name;
			}
		}
		String separators = "@/*~^()!#%&$";
		StringBuffer table = new StringBuffer();
		for (int i = 0; i < 6; i++) {
			table.append(names[i]).append(separators.charAt(2 * i)).append(scores[i])
					.append(separators.charAt(2 * i + 1));
		}
		table.append(country).append(midlet.gameCanvas.unlockedLevel);
		try {
			byte[] data = table.toString().getBytes();
			RecordStore store = RecordStore.openRecordStore("scores", true);
			if (store.getNumRecords() > 0) {
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
