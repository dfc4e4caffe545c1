import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Methods take integer action, flag and index codes whose meanings are set by implementations.
 * enter, paint and the apply methods receive the DefaultView they act on.
 */
public interface Renderer {

	public int getAttr(int mode, int index);

	public void enter(int action, int flag, DefaultView result);

	public boolean isActive(int flag);

	public void setAttr(int a, int b);

	public void drawLayer(int action, Graphics ct);

	public void paint(int action, Graphics ct, DefaultView result);

	public void setCell(int t, int col, int row);

	public String getLabel(int index, int x, int y);

	public boolean isSet(int b, int q);

	public int getCount(int x);

	public int getStatus(int a);

	public int getKind(int a);

	public void setFlag(int flag, boolean value);

	public void adjust(int target, int delta);

	public void adjustTo(int a, int v);

	public void swap(int a, int b);

	public void shift(int a, int b);

	public boolean isEnabled(int flag);

	public void reset();

	public void clear();

	/**
	 * The apply methods write to the view entry at index. Their mode argument is passed through
	 * unchanged to the implementation.
	 */
	public void applyStep(int index, DefaultView view, int step);

	public boolean isVisible(int flag);

	public void applyRect(int index, DefaultView view, int x, int y,
			int mode);

	public void applySprite(int index, DefaultView view, String label,
			Animation anim, int mode);

	public void applyImage(int index, DefaultView view, String name,
			Image img, int mode);

	public void applyPair(int index, DefaultView view, int count,
			int total);

	public void applyFull(int index, DefaultView view, int x, int y,
			String label, Animation anim, Image[] imgs, int mode);

	public void applyComplex(int index, DefaultView view, int param,
			String tag, Animation anim, Image[] imgs, String[] labels,
			Animation anim2, Image[] imgs2, int mode);

	public void applyOffset(int index, DefaultView view, int offset);

	public void applyTo(int index, DefaultView view);

	public void drawScene(Graphics ct, int mode);
}
