import javax.microedition.midlet.MIDlet;

/** Stand-in for the ad service's end-of-game class (the service is not rebuilt): it shows no ad
 * and ends the MIDlet, as the service does after its ad.
 */
public class VSERV_BCI_CLASS_000 {
	MIDlet midlet;

	public VSERV_BCI_CLASS_000(MIDlet midlet) {
		this.midlet = midlet;
	}

	public void showAtEnd() {
		midlet.notifyDestroyed();
	}
}
