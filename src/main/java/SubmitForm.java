/*
 * Sends the score, the name and the name form's e-mail and country to the score server as the
 * query of one HTTP GET, and shows the server's reply, or the failure, under the score line.
 * setResult sets what is sent and must run before Submit. Back sends nothing and returns to state
 * 2 on the front-end canvas.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/** the form that sends the race's score to the score server
 */
public final class SubmitForm extends Form implements CommandListener {
	SpeedDemon midlet;
	int score;
	String name;
	/**
	 * Shows the last values passed to setResult as "name: score".
	 */
	StringItem result = new StringItem("", "");
	/**
	 * Holds the server's reply or the failure message.
	 */
	StringItem answer = new StringItem("", "");
	Command submit = new Command("Submit", Command.OK, 1);

	public SubmitForm(SpeedDemon speedDemon) {
		super("Submit score");
		midlet = speedDemon;
		append(result);
		append(answer);
		addCommand(submit);
		addCommand(new Command("Back", Command.BACK, 1));
		setCommandListener(this);
	}

	/**
	 * Clearing the reply keeps an earlier submit's answer from showing next to a new score.
	 */
	public final void setResult(int score, String name) {
		this.score = score;
		this.name = name;
		result.setText(name + ": " + score);
		answer.setText("");
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command != submit) {
			SpeedDemon.state = 2;
			midlet.display.setCurrent(midlet.gameCanvas);
			return;
		}
		HttpConnection connection = null;
		try {
			// The name, e-mail and country pass through urlEncode, so a space becomes %20; the
			// score is a number and is appended as it is.
			connection = (HttpConnection) Connector.open(
					"http://www.tidewave.example/backend/submithighscore1.asp?game=SpeedDemon&name="
					+ GameCanvas.urlEncode(name) + "&email="
					+ GameCanvas.urlEncode(midlet.nameForm.inputs[1]) + "&country="
					+ GameCanvas.urlEncode(midlet.nameForm.country) + "&score=" + score);
			InputStream stream = connection.openInputStream();
			StringBuffer text = new StringBuffer();
			int read;
			// Each byte read becomes one char until the stream returns -1.
			while ((read = stream.read()) != -1) {
				text.append((char) read);
			}
			answer.setText(text.toString());
		} catch (Exception e) {
			// Any exception, including a refused connection, shows "Submit failed: " and its
			// message.
			answer.setText("Submit failed: " + e.getMessage());
		} finally {
			try {
				connection.close();
			} catch (Exception e) {
			}
		}
	}
}
