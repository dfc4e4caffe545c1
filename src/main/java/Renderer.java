/*
 * Declares the callbacks a screen-based menu system calls on its implementation, each keyed by a
 * screen, group or target number: staged loading through getLoadSteps and loadStep, entering
 * through getEnterSteps and enterStep, per-frame update, draw and paint, key events, and leave and
 * unload. The apply methods fill a DefaultView with a screen's layout, title, options and items,
 * and drawProgress draws progress for a percent value.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public interface Renderer {

	/**
	 * Takes the elapsed milliseconds for the given screen and returns an int result to the caller.
	 */
	public int update(int screen, int ms);

	public void enter(int from, int screen, DefaultView menu);

	public boolean isActive(int condition);

	public void doAction(int screen, int action);

	public void draw(int screen, Graphics g);

	public void paint(int screen, Graphics g, DefaultView menu);

	public void keyEvent(int screen, int key, int type);

	public String getLabel(int screen, int textId, int item);

	public boolean isWrapping(int columns, int rows);

	public int getKeyRepeatDelay(int screen);

	public int getEnterSteps(int screen);

	public int getLoadSteps(int group);

	public void setPaused(int screen, boolean paused);

	public void loadStep(int group, int step);

	public void enterStep(int screen, int step);

	public void unload(int group, int mode);

	public void leave(int screen, int mode);

	public boolean hasBackKey(int screen);

	public void reset();

	public void skipNextUpdate();

	/**
	 * The apply methods write to the view of the screen. Their mode argument is passed through
	 * unchanged to the implementation.
	 */
	public void applyStep(int screen, DefaultView view, int step);

	public boolean isVisible(int target);

	public void applyInit(int screen, DefaultView view, int columns, int count,
			int type);

	public void applyAnimatedTitle(int screen, DefaultView view, String label,
			Animation anim, int mode);

	public void applyTitle(int screen, DefaultView view, String label,
			Image img, int mode);

	public void applyOptions(int screen, DefaultView view, int left,
			int right);

	public void applyItem(int screen, DefaultView view, int item, int state,
			String label, Animation anim, Image[] imgs, int action);

	public void applyChoiceItem(int screen, DefaultView view, int item,
			String label, Animation anim, Image[] imgs, String[] choiceLabels,
			Animation choiceAnim, Image[] choiceImgs, int action);

	public void applyStyle(int screen, DefaultView view, int style);

	public void applyBounds(int screen, DefaultView view);

	/**
	 * percent is passed as a plain int from the caller.
	 */
	public void drawProgress(Graphics g, int percent);
}
