/*
 * Starts the game and then forwards paint, update and key events to the Engine. loadLevel picks a
 * start, pause, resume or music stop from its code. start loads the texts in the language named by
 * device property 7, or in English when it is missing, and builds the large title, the yellow
 * selected item and the plain item layouts for the GameScreen. setLanguage reloads the texts and
 * lets the Engine rebuild the shown menu.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The MIDlet. At start it loads the texts, builds the three text layouts and the GameScreen, and
 * hands the screen listener to the Engine, which runs the screens from then on.
 */
public class GameController extends GameBase {

	/** The languages: {name, code}; the texts of each are in /text_CODE.txt. */
	private static final String[][] LANGUAGES = { { "English", "en" }, { "Espa\u00f1ol", "es" } };

	private GameScreen screen;

	/**
	 * 2 starts the game, 1 resumes it, 0 pauses it and 3 ends it.
	 */
	public void loadLevel(int level) {
		switch (level) {
		case 2:
			start();
			break;
		case 1:
			screen.setPaused(Engine.getScreen(), false);
			// After unpausing, the screen is also reset.
			screen.reset();
			break;
		case 0:
			screen.setPaused(Engine.getScreen(), true);
			break;
		case 3:
			Device.stopMusic();
			break;
		}
	}

	private void start() {
		String code = Device.getProperty(7);
		// A null property falls back to the first language's code.
		Device.loadLanguage(0, code != null ? code : LANGUAGES[0][1]);
		Object[] title = new Object[11];
		Object[] selected = new Object[11];
		Object[] items = new Object[11];
		try {
			DefaultView.createLayout(title, null, null, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
					Font.SIZE_LARGE), 0xffffff, 0x000000);
			DefaultView.createLayout(selected, null, null, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
					Font.SIZE_MEDIUM), 0xffff00, 0x000000);
			DefaultView.createLayout(items, null, null, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					Font.SIZE_MEDIUM), 0xffffff, -1);
		} catch (IOException e) {
		}
		screen = new GameScreen(this, title, selected, items);
		// From here on, the Engine draws and updates through this screen.
		Engine.setRenderer(screen);
	}

	/**
	 * Loads the texts of language i and builds the current menu again with them.
	 */
	public void setLanguage(int i) {
		// i indexes LANGUAGES, so only 0 and 1 are valid.
		Device.loadLanguage(0, LANGUAGES[i][1]);
		Engine.rebuild();
	}

	public void paint(Graphics g) {
		Engine.draw(g);
	}

	public void update(int ms) {
		Engine.update(ms);
	}

	public void onKey(int action, int keycode) {
		Engine.keyEvent(action, keycode);
	}

	public String[][] getTextTable() {
		return LANGUAGES;
	}

	/**
	 * group and variant are ignored; only index selects the text.
	 */
	public String getText(int index, int group, int variant) {
		return Device.getText(index);
	}
}
