/*
 * Forwards colour and rectangle calls to the Graphics that setGraphics binds, which must happen
 * before any drawing because g starts null.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Draws plain shapes on the Graphics of the current frame, which setGraphics binds.
 */
public class Painter {

	private Graphics g;

	public void setGraphics(Graphics g) {
		this.g = g;
	}

	public void setColor(int rgb) {
		g.setColor(rgb);
	}

	public void fillRect(int x, int y, int w, int h) {
		g.fillRect(x, y, w, h);
	}

	public void drawRect(int x, int y, int w, int h) {
		g.drawRect(x, y, w, h);
	}
}
