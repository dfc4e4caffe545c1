/*
 * The Engine sends a view its key characters, maps the chosen item to an action, reads the two
 * soft-key commands, has the view paint itself and closes it when it leaves.
 */
import javax.microedition.lcdui.Graphics;

/**
 * What the Engine needs of a menu view: keys, the action of an item, its soft keys, drawing.
 */
public interface View {

	/**
	 * Handles a key character: 2 and 8 move, round from one end to the other where wrap is set,
	 * and 5 activates. Returns the activated item or -1.
	 */
	public int keyEvent(int keyChar, boolean wrap);

	public int getAction(int item);

	/**
	 * The soft-key command of slot 0 (left) or 1 (right); 0 for none.
	 */
	public int getOption(int slot);

	public void paint(Graphics g);

	public void close();
}
