/*
 * Keeps up to five scores, sorted high to low, plus one unit label, in the record "scores". The
 * constructor reads them back, submit inserts a new entry and saves, and reset empties the table.
 * paint highlights the row of the last entry, and keyEvent and update report once that the player
 * left.
 */
import java.io.EOFException;

import javax.microedition.lcdui.Graphics;

/**
 * The local high-score table: the best five entries, kept in the record "scores" and shown on its
 * own screen, which a key press leaves.
 */
public class ScoreMenu {

	private static final int ROWS = 5;

	private int[] scores = new int[0];
	private String label = "";
	private boolean entered;
	private int lastRow = -1;
	private boolean left;

	public ScoreMenu() {
		// With no saved record the table starts empty.
		Record r = Device.loadRecord("scores");
		if (r != null) {
			try {
				// A count byte, the ints, then a label length byte and one byte per char, in the
				// order save writes them.
				int[] read = new int[r.readByte()];
				for (int i = 0; i < read.length; i++) {
					read[i] = r.readInt();
				}
				char[] chars = new char[r.readByte()];
				for (int i = 0; i < chars.length; i++) {
					chars[i] = (char) r.readByte();
				}
				// Assigned only after a full read, so a short record leaves both defaults.
				scores = read;
				label = new String(chars);
			} catch (EOFException e) {
				// A cut-short table starts empty.
			}
		}
	}

	private void save() {
		Record r = Record.create();
		r.writeByte(scores.length);
		for (int i = 0; i < scores.length; i++) {
			r.writeInt(scores[i]);
		}
		r.writeByte(label.length());
		for (int i = 0; i < label.length(); i++) {
			// Each char is stored as its low byte only.
			r.writeByte(label.charAt(i));
		}
		Device.saveRecord("scores", r, 1);
	}

	/**
	 * Enters values[0] below every entry that is at least as high; in a full table the last row
	 * drops out. An entry below all five does not enter, and neither does 0 (nothing reached).
	 */
	public void submit(int table, int[] values, String unit) {
		int pos = 0;
		// Skips every entry at least as high; with {50, 40, 40, 10} a 40 gets pos 3, after both
		// 40s.
		while (pos < scores.length && scores[pos] >= values[0]) {
			pos++;
		}
		entered = pos < ROWS && values[0] > 0;
		if (!entered) {
			return;
		}
		// The table grows by one up to five. j skips the new row, so in a full table the old fifth
		// entry is not copied.
		int[] next = new int[Math.min(scores.length + 1, ROWS)];
		for (int i = 0, j = 0; i < next.length; i++) {
			next[i] = i == pos ? values[0] : scores[j++];
		}
		scores = next;
		// The whole table shares one label, the unit of the latest entry.
		label = unit;
		lastRow = pos;
		save();
	}

	/**
	 * 0 shows the first table, 1 tells whether the last submit entered the table, 2 that the
	 * table is there.
	 */
	public boolean hasFeature(int n) {
		switch (n) {
		case 0:
			// Keeps the highlight only if the last submit entered the table.
			lastRow = entered ? lastRow : -1;
			return true;
		case 1:
			return entered;
		case 2:
			return true;
		}
		return false;
	}

	public String getLabel() {
		return Device.getText(12);
	}

	public void open() {
		left = false;
	}

	/**
	 * Non-zero once, after the player pressed a key to leave.
	 */
	public int update(int ms) {
		if (left) {
			left = false;
			entered = false;
			return 1;
		}
		return 0;
	}

	public void keyEvent(int event, int type) {
		// Any key press with a character, or any command with a non-negative action, leaves the
		// screen.
		if ((type == 0 && Device.getKeyChar(event) != 0) || (type == 3 && Device.getKeyAction(event) >= 0)) {
			left = true;
		}
	}

	public void paint(Graphics g) {
		int w = Engine.getWidth();
		int lineHeight = DefaultView.lineHeight(GameScreen.itemLayout) + 4;
		int y = Engine.getHeight() / 6;
		Device.drawText(g, getLabel(), GameScreen.labelsA, 0, y, w, 0, 1);
		// An empty table shows a text of its own in place of rows.
		if (scores.length == 0) {
			Device.drawText(g, Device.getText(45), GameScreen.itemLayout, 0, y + 2 * lineHeight, w, 0, 1);
		}
		for (int i = 0; i < scores.length; i++) {
			Device.drawText(g, (i + 1) + ".  " + scores[i] + " " + label,
					i == lastRow ? GameScreen.selectedLayout : GameScreen.itemLayout, 0, y + (i + 2) * lineHeight, w, 0, 1);
		}
	}

	public void reset() {
		scores = new int[0];
		entered = false;
		lastRow = -1;
		// Saves the empty table; the label stays as it was.
		save();
	}
}
