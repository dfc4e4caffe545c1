/*
 * Runs a static pager. accept resets the links, page and flags; keyEvent changes the page or sets
 * a pending result; update hands that result over once. paint reads the same static page and
 * failure flag, so accept must run before the dialog is shown.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The "more games" pages: one page a link, from the space-separated links of app property 5.
 * Keys 4 and 6 page between them, 5 (or select) opens the shown link, back leaves.
 */
public class ConfirmDialog {

	private static String[] links = new String[0];
	private static int page;
	private static int result;
	private static boolean failed;

	/**
	 * Builds the pages; with no link the pages end at once.
	 */
	public static void accept() {
		String property = Device.getProperty(5);
		String[] pieces = property == null ? new String[0] : Device.split(property, ' ');
		java.util.Vector v = new java.util.Vector();
		for (int i = 0; i < pieces.length; i++) {
			if (pieces[i].length() > 0) {
				v.addElement(pieces[i]);
			}
		}
		links = new String[v.size()];
		v.copyInto(links);
		page = 0;
		failed = false;
		result = links.length == 0 ? 2 : 0;
	}

	/**
	 * 1 once a link was opened, 2 once the player leaves, else 0.
	 */
	public static int update(int ms) {
		int r = result;
		// Cleared on read, so each outcome is reported on one update only.
		result = 0;
		return r;
	}

	public static void keyEvent(int event, int type) {
		int action = type == 3 ? Device.getKeyAction(event) : -1;
		int k = type == 0 ? Device.getKeyChar(event) : 0;
		if (links.length == 0) {
			return;
		}
		if (k == Canvas.KEY_NUM4 || k == Canvas.KEY_NUM6) {
			// Example: with 3 links on page 0, key 4 gives (0 + 2) % 3, page 2, the last.
			page = (page + (k == Canvas.KEY_NUM6 ? 1 : links.length - 1)) % links.length;
			failed = false;
		} else if (k == Canvas.KEY_NUM5 || action == 0) {
			// A failed request keeps the page and shows text 46 until the page changes.
			failed = !GameBase.requestUrl(links[page]);
			if (!failed) {
				result = 1;
			}
		} else if (action == 1) {
			result = 2;
		}
	}

	public static void paint(Graphics g) {
		int w = Engine.getWidth();
		int h = Engine.getHeight();
		Device.drawText(g, Device.getText(14), GameScreen.labelsA, 0, h / 6, w, 0, 1);
		if (links.length > 0) {
			Device.drawText(g, (page + 1) + " / " + links.length, GameScreen.itemLayout, 0, h / 3, w, 0, 1);
			Device.drawText(g, links[page], GameScreen.selectedLayout, 8, h / 2, w - 16, 0, 1);
		}
		Device.drawText(g, Device.getText(failed ? 46 : 47), GameScreen.itemLayout, 8, h * 3 / 4, w - 16, 0, 1);
	}
}
