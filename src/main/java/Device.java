/*
 * Gathers static state about the phone behind plain calls. loadLanguage reads a file into an array
 * that getText indexes. playMusic only records a request, and tick, called once a frame, opens and
 * starts the player, so a request takes effect on the next tick; stopMusic closes it at once. Each
 * record store holds one entry, written by saveRecord and read by loadRecord, and every failure is
 * swallowed. drawText wraps using the measuring in DefaultView and draws with its drawLine.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * The phone as the game sees it: screen size, texts and languages, app properties, saved records,
 * music, soft keys and key mapping, and the painter.
 */
public class Device {

	/** The level of each bonus stage, one entry a stage. */
	public static int[] bonusStages = { 2, 6, 11, 17 };

	/**
	 * Empty until loadLanguage runs, so getText gives "" for every id until then.
	 */
	private static String[] texts = new String[0];
	private static String languageCode;
	private static int soundMode = 3;
	private static Painter painter = new Painter();
	private static ScoreMenu scoreMenu;
	private static ExtraMenu extraMenu;

	/** The music asked for last, -1 for none; pendingMusic waits for the next tick. */
	public static int music = -1;
	private static int pendingMusic = -1;
	private static int pendingLoops;
	private static javax.microedition.media.Player player;

	public static int getWidth() {
		return Engine.getWidth();
	}

	public static int getHeight() {
		return Engine.getHeight();
	}

	/**
	 * The soft keys are shown by the phone below the canvas, so no part of the canvas is theirs.
	 */
	public static int getSoftKeyHeight() {
		return 0;
	}

	/**
	 * Property 5 holds the more-games links, 7 a language code that overrides the choice, 16
	 * enables the cheat code. Null when the property is absent.
	 */
	public static String getProperty(int n) {
		String name = null;
		switch (n) {
		case 5:
			name = "More-Games";
			break;
		case 7:
			name = "Language";
			break;
		case 16:
			name = "Cheats";
			break;
		}
		if (name == null) {
			return null;
		}
		String value = GameBase.getInstance().getAppProperty(name);
		// A blank value counts as absent.
		if (value != null && value.trim().length() == 0) {
			return null;
		}
		return value;
	}

	public static String[][] getLanguages() {
		return GameBase.getInstance().getTextTable();
	}

	public static int getLanguageIndex() {
		String[][] languages = getLanguages();
		for (int i = 0; i < languages.length; i++) {
			// An unknown code, or no language loaded yet, gives index 0.
			if (languages[i][1].equals(languageCode)) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Loads the texts of a language: line N of /text_CODE.txt is text N.
	 */
	public static void loadLanguage(int group, String code) {
		// A missing file leaves no texts, and every getText then returns "".
		texts = readLines("/text_" + code + ".txt");
		languageCode = code;
	}

	public static String getText(int id) {
		if (id < 0 || id >= texts.length) {
			return "";
		}
		return texts[id];
	}

	public static String[] readLines(String resource) {
		String[] lines = new String[0];
		try {
			InputStream in = Device.class.getResourceAsStream(resource);
			if (in != null) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
				in.close();
				// Decoded as UTF-8 and split on newlines; the carriage returns of CRLF files are
				// stripped below.
				lines = split(new String(out.toByteArray(), "UTF-8"), '\n');
			}
		} catch (IOException e) {
		}
		// A failed read leaves the empty array, since lines is only set after the whole stream has
		// been read.
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].endsWith("\r")) {
				lines[i] = lines[i].substring(0, lines[i].length() - 1);
			}
		}
		return lines;
	}

	/**
	 * The pieces of s between separators, empty ones too; a separator at the end starts no piece.
	 */
	public static String[] split(String s, char separator) {
		Vector pieces = new Vector();
		int start = 0;
		// Example with ' ': "a  b" gives a, "" and b; "a b " gives a and b; "" gives nothing.
		while (start < s.length()) {
			int end = s.indexOf(separator, start);
			if (end < 0) {
				end = s.length();
			}
			pieces.addElement(s.substring(start, end));
			start = end + 1;
		}
		String[] result = new String[pieces.size()];
		pieces.copyInto(result);
		return result;
	}

	/**
	 * The whole numbers of a line separated by spaces; none for a comment line starting with #.
	 */
	public static int[] parseInts(String line) {
		// Double spaces give empty pieces, which are skipped; a piece that is not a number throws
		// NumberFormatException.
		String[] pieces = line.startsWith("#") ? new String[0] : split(line, ' ');
		Vector values = new Vector();
		for (int i = 0; i < pieces.length; i++) {
			if (pieces[i].length() > 0) {
				values.addElement(Integer.valueOf(pieces[i]));
			}
		}
		int[] result = new int[values.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ((Integer) values.elementAt(i)).intValue();
		}
		return result;
	}

	public static Image getAsset(int id) {
		return Engine.loadImage(id);
	}

	public static Record loadRecord(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			// Only record 1 is read. An empty store gives null, and a missing store throws here
			// and also gives null.
			byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
			store.closeRecordStore();
			return data == null ? null : Record.fromBytes(data);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Writes the record as the store's only entry; a null record deletes the store.
	 */
	public static void saveRecord(String name, Record record, int mode) {
		try {
			if (record == null) {
				RecordStore.deleteRecordStore(name);
				return;
			}
			byte[] data = record.toBytes();
			RecordStore store = RecordStore.openRecordStore(name, true);
			// In a fresh store the first record gets id 1, which the later setRecord and
			// loadRecord rely on.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * 0 is off and 3 on, kept in memory only.
	 */
	public static int getSoundMode() {
		return soundMode;
	}

	public static void setSoundMode(int mode) {
		soundMode = mode;
		// Turning the sound back on does not restart a stopped music.
		if (mode == 0) {
			stopMusic();
		}
	}

	/**
	 * Asks for a music, played from /ID.mid on the next tick; loops -1 repeats it for ever. With
	 * the sound off nothing is asked for.
	 */
	public static void playMusic(int id, int loops) {
		// The old music stops even with the sound off, and music then stays -1.
		stopMusic();
		if (getSoundMode() != 0) {
			music = id;
			pendingMusic = id;
			pendingLoops = loops;
		}
	}

	public static void stopMusic() {
		music = -1;
		pendingMusic = -1;
		if (player != null) {
			try {
				player.close();
			} catch (Exception e) {
			}
			player = null;
		}
	}

	/**
	 * Starts the music asked for since the last frame. A missing or unplayable file is ignored.
	 */
	public static void tick(int ms) {
		if (pendingMusic == -1) {
			return;
		}
		int id = pendingMusic;
		// Cleared first, so each request is opened once, even when it fails.
		pendingMusic = -1;
		InputStream in = Device.class.getResourceAsStream("/" + id + ".mid");
		if (in != null) {
			try {
				player = Manager.createPlayer(in, "audio/midi");
				// A loop count of -1 makes the Player loop endlessly.
				player.setLoopCount(pendingLoops);
				player.start();
			} catch (Exception e) {
				// music keeps the id asked for even when no player starts.
				player = null;
			}
		}
	}

	/**
	 * Puts a soft-key command on screen: slot 3 is the left soft key and 4 the right one; command
	 * 0 clears the slot. Its label is the text of the same id.
	 */
	public static void setSoftKey(int command, int slot) {
		Engine.setCommand(slot, command);
	}

	/**
	 * What a soft-key command does: 0 select, 1 back, 2 exit, 3 pause, -1 nothing.
	 */
	public static int getKeyAction(int command) {
		// Maps command ids to actions: 1 and 15 select, 2 back, 6 exit, 7 pause.
		switch (command) {
		case 1:
		case 15:
			return 0;
		case 2:
			return 1;
		case 6:
			return 2;
		case 7:
			return 3;
		}
		return -1;
	}

	/**
	 * The digit a key stands for, '0'..'9' as 48..57; the arrows and fire count as 2, 8, 4, 6
	 * and 5. 0 for any other key.
	 */
	public static int getKeyChar(int key) {
		// MIDP digit key codes equal the characters' codes, so a digit passes through unchanged.
		if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
			return key;
		}
		try {
			// getGameAction throws IllegalArgumentException for an invalid key code, and that key
			// gives 0.
			switch (Engine.getGameAction(key)) {
			case Canvas.UP:
				return Canvas.KEY_NUM2;
			case Canvas.DOWN:
				return Canvas.KEY_NUM8;
			case Canvas.LEFT:
				return Canvas.KEY_NUM4;
			case Canvas.RIGHT:
				return Canvas.KEY_NUM6;
			case Canvas.FIRE:
				return Canvas.KEY_NUM5;
			}
		} catch (IllegalArgumentException e) {
		}
		return 0;
	}

	public static Painter getPainter() {
		return painter;
	}

	/**
	 * Draws text with a layout. A width above 0 wraps the text into lines within it, and the
	 * anchor places the text: bit 1 centres it horizontally on x (or in the box), bit 2
	 * vertically.
	 */
	public static void drawText(Graphics g, String text, Object[] layout, int x, int y, int w, int h,
			int anchor) {
		if (text == null) {
			return;
		}
		Vector lines = new Vector();
		int start = 0;
		while (start < text.length()) {
			int end = text.length();
			// Shrinks the line to the last space before its end, or by one character when there is
			// none. Example: if "Hello world" is too wide but "Hello" fits, the line ends at 5.
			while (w > 0 && end > start && DefaultView.textWidth(layout, text.substring(start, end)) > w) {
				int space = text.lastIndexOf(' ', end - 1);
				end = space > start ? space : end - 1;
			}
			// Each line takes at least one character, so a word wider than w is broken and the
			// loop always advances.
			lines.addElement(text.substring(start, Math.max(end, start + 1)));
			start = Math.max(end, start + 1);
			// Spaces at the start of the next line are skipped.
			while (start < text.length() && text.charAt(start) == ' ') {
				start++;
			}
		}
		int lineHeight = DefaultView.lineHeight(layout);
		int top = y;
		if ((anchor & 2) != 0) {
			// Example: y 0, h 100 and 3 lines of 12 px give top = 50 - 18 = 32. With h 0 the block
			// is centred on y.
			top = (h > 0 ? y + (h >> 1) : y) - lines.size() * lineHeight / 2;
		}
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			int left = x;
			if ((anchor & 1) != 0) {
				// Each line is centred on its own width.
				left = (w > 0 ? x + (w >> 1) : x) - (DefaultView.textWidth(layout, line) >> 1);
			}
			DefaultView.drawLine(g, line, layout, left, top + i * lineHeight, -1);
		}
	}

	public static ScoreMenu getScoreMenu() {
		// Made on first use and kept.
		if (scoreMenu == null) {
			scoreMenu = new ScoreMenu();
		}
		return scoreMenu;
	}

	public static ExtraMenu getExtraMenu() {
		if (extraMenu == null) {
			extraMenu = new ExtraMenu();
		}
		return extraMenu;
	}
}
