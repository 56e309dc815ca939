import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** draws the game's text: as midlet.textRenderer in one of three styles, and with a shadow
 * through drawText
 */
public final class TextHelper {
	static Font normalFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	static Font highlightFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	// colours of the styles: 0 dim, 1 normal, 2 highlighted
	int[] styleColours = { 0x808080, 0xFFFFFF, 0xFFCC00 };
	int colour = 0xFFFFFF;

	public final void setStyle(int style) {
		colour = styleColours[style];
	}

	public final void drawString(Graphics g, String text, int x, int y, int anchor) {
		g.setColor(colour);
		g.drawString(text, x, y, anchor);
	}

	// text over a one-pixel shadow in shadowColour; the highlighted font is drawn in yellow
	static void drawText(Graphics g, String text, int x, int y, int anchor, int shadowColour,
			Font font) {
		g.setFont(font);
		g.setColor(shadowColour);
		g.drawString(text, x + 1, y + 1, anchor);
		g.setColor(font == highlightFont ? 0xFFCC00 : 0xFFFFFF);
		g.drawString(text, x, y, anchor);
	}
}
