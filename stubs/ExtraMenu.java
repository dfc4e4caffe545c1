import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the purchase (try-and-buy) module, which these machines cannot have. It always
 * answers unpaid: getStatus() is 4, the demo status, and nothing here can pay or unlock. Its
 * screens show that buying is not available, and a key press leaves them.
 */
public class ExtraMenu {

	private int status = 4;
	private boolean keyPressed;

	/** Only a test's own call changes the status; the program never calls this. */
	void setStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}

	/** Feature 2, the offer, is there; no other feature is. */
	public boolean hasFeature(int n) {
		return n == 2;
	}

	public String getLabel() {
		return Device.getText(34);
	}

	public void open() {
		keyPressed = false;
	}

	public void keyEvent(int event, int type) {
		if (type == 0 || type == 3) {
			keyPressed = true;
		}
	}

	/** The status, once a key was pressed; 0 before. */
	public int update(int ms) {
		if (keyPressed) {
			keyPressed = false;
			return status;
		}
		return 0;
	}

	public void paint(Graphics g) {
		Device.drawText(g, Device.getText(35), GameScreen.labelsA, 8, 0, Engine.getWidth() - 16,
				Engine.getHeight(), 3);
	}
}
