/*
 * Holds each item in parallel arrays indexed by item number, sized by init and filled by the set
 * calls. A null label marks an unset slot, which paint skips and keyEvent steps over. Text is
 * measured and drawn through five-slot layouts, either with a system font or glyph by glyph from
 * an image. keyEvent moves the selection or returns the activated index. paint lays out the title,
 * then scrolls the rows so the selection stays visible. Item animations and blinking take their
 * time from the wall clock since construction, so a new view restarts them.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The menu widget: a title and a column of items, of which one is selected. An item may be
 * locked (state 1: it can be selected but not activated), a choice (it flips its value when
 * activated) or animated. Empty slots are hidden items. Types 4 and 5 are lists sized to their
 * content; style 4 draws the view as a box.
 */
public class DefaultView implements View {

	private int columns;
	private int type;
	private int style;
	/**
	 * The left and right soft-key commands, which Engine reads back through getOption.
	 */
	private int[] options = new int[2];

	private String[] labels;
	private int[] states;
	private int[] actions;
	private Animation[] anims;
	private String[][] choices;
	private int[] values;
	private Object[][] itemLayouts;
	private int[][] frameTimes;

	private String title;
	private Image titleImage;
	private Animation titleAnim;

	private Object[] titleLayout;
	private Object[] itemLayout;
	private Object[] selectedLayout;

	private int x;
	private int y;
	private int width;
	private int height;
	private int selected = -1;
	/**
	 * The position of the first shown row among the non-empty items, not an item index; paint
	 * keeps it a multiple of columns.
	 */
	private int top;
	private long shownSince = System.currentTimeMillis();

	public DefaultView() {
		titleLayout = GameScreen.labelsA;
		itemLayout = GameScreen.itemLayout;
		selectedLayout = GameScreen.selectedLayout;
	}

	/**
	 * Fills a layout: slot 0 font, 1 colour, 2 shadow colour (-1 for none), 3 the glyph areas of
	 * characters from 32 on and 4 their image. A layout is made from a system font, or from frames
	 * and an image.
	 */
	public static void createLayout(Object[] layout, Object[] frames, Image image, Font font, int color,
			int shadow) throws IOException {
		if (font == null && (frames == null || image == null)) {
			throw new IOException("No font for the layout");
		}
		layout[0] = font;
		layout[1] = new Integer(color);
		layout[2] = new Integer(shadow);
		// A font layout leaves slots 3 and 4 null, and that is how textWidth, lineHeight and
		// drawLine pick the font path.
		layout[3] = font == null ? frames : null;
		layout[4] = font == null ? image : null;
	}

	private static Font fontOf(Object[] layout) {
		return layout == null || layout[0] == null ? Font.getDefaultFont() : (Font) layout[0];
	}

	private static int[] glyph(Object[] layout, char c) {
		Object[] frames = (Object[]) layout[3];
		int i = c - 32;
		// Example: 'A' (65) is glyph 33. A character below 32 or past the table uses glyph 0.
		return i >= 0 && i < frames.length ? (int[]) frames[i] : (int[]) frames[0];
	}

	public static int textWidth(Object[] layout, String s) {
		if (layout == null || layout[3] == null) {
			return fontOf(layout).stringWidth(s);
		}
		int w = 0;
		for (int i = 0; i < s.length(); i++) {
			w += Animation.rectWidth(glyph(layout, s.charAt(i)));
		}
		return w;
	}

	public static int lineHeight(Object[] layout) {
		if (layout == null || layout[3] == null) {
			return fontOf(layout).getHeight();
		}
		// Every glyph is taken to be as tall as 'A'.
		return Animation.rectHeight(glyph(layout, 'A'));
	}

	/**
	 * Draws one line at its top left corner; color -1 takes the layout's colour.
	 */
	public static void drawLine(Graphics g, String s, Object[] layout, int x, int y, int color) {
		// Image glyphs ignore color and the layout's colours, so the greying of locked items has
		// no effect here.
		if (layout != null && layout[3] != null) {
			Image image = (Image) layout[4];
			for (int i = 0; i < s.length(); i++) {
				int[] r = glyph(layout, s.charAt(i));
				g.drawRegion(image, r[0], r[1], r[2], r[3], Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
				x += r[2];
			}
			return;
		}
		g.setFont(fontOf(layout));
		// The shadow goes first, one pixel down and to the right, so the text covers it. A null
		// layout draws white with no shadow.
		int shadow = layout == null ? -1 : ((Integer) layout[2]).intValue();
		if (shadow != -1) {
			g.setColor(shadow);
			g.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(color != -1 ? color : layout == null ? 0xffffff : ((Integer) layout[1]).intValue());
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public void init(int columns, int count, int type) {
		// At least one column, so the divisions by columns in paint and getPreferredHeight stay
		// defined.
		this.columns = Math.max(columns, 1);
		this.type = type;
		labels = new String[count];
		states = new int[count];
		actions = new int[count];
		anims = new Animation[count];
		choices = new String[count][];
		values = new int[count];
		itemLayouts = new Object[count][];
		frameTimes = new int[count][];
		selected = -1;
		top = 0;
	}

	public void setItem(int i, int state, String label, Image[] images, int action) {
		labels[i] = label == null ? "" : label;
		states[i] = state;
		actions[i] = action;
		// Only the first item set becomes the selection; init resets it to -1.
		if (selected == -1) {
			selected = i;
		}
	}

	public void setAnimatedItem(int i, int state, String label, Animation anim, int action) {
		setItem(i, state, label, null, action);
		anims[i] = anim;
	}

	public void setChoiceItem(int i, String label, Image[] images, String[] choiceLabels,
			Image[] choiceImages, int action) {
		setItem(i, 0, label, images, action);
		choices[i] = choiceLabels;
	}

	public void setAnimatedChoiceItem(int i, String label, Animation anim, String[] choiceLabels,
			Animation choiceAnim, int action) {
		setChoiceItem(i, label, null, choiceLabels, null, action);
		// The item's own animation wins over the choice animation.
		anims[i] = anim != null ? anim : choiceAnim;
	}

	public void setTitle(String text, Image image, int mode) {
		title = text;
		titleImage = image;
	}

	public void setAnimatedTitle(String text, Animation anim, int mode) {
		title = text;
		titleAnim = anim;
	}

	public void setOption(int left, int right) {
		options[0] = left;
		options[1] = right;
	}

	public int getOption(int slot) {
		return options[slot];
	}

	public void setStyle(int style) {
		this.style = style;
	}

	public int getType() {
		return type;
	}

	/**
	 * The layouts of the title, the items and the selected item; null keeps the one there.
	 */
	public void setLayouts(Object[] titleLayout, Object[] itemLayout, Object[] selectedLayout) {
		if (titleLayout != null) {
			this.titleLayout = titleLayout;
		}
		if (itemLayout != null) {
			this.itemLayout = itemLayout;
		}
		if (selectedLayout != null) {
			this.selectedLayout = selectedLayout;
		}
	}

	public void setItemLayout(int i, Object[] layout) {
		itemLayouts[i] = layout;
	}

	/**
	 * An item with frame times blinks: it changes between its own and the selected layout's
	 * colour at the end of each time, in a loop from the view's creation. (The Engine's clock
	 * stands still in the menus.)
	 */
	public void setFrameTimes(int i, int[] times) {
		frameTimes[i] = times;
	}

	public void setBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	private int rowHeight() {
		// The taller of the item and selected line heights plus four pixels, raised to the height
		// of the tallest item animation.
		int h = Math.max(lineHeight(itemLayout), lineHeight(selectedLayout)) + 4;
		for (int i = 0; i < anims.length; i++) {
			if (anims[i] != null) {
				h = Math.max(h, anims[i].getHeight());
			}
		}
		return h;
	}

	private int titleHeight() {
		int h = title != null ? lineHeight(titleLayout) + 6 : 0;
		if (titleAnim != null) {
			h += titleAnim.getHeight();
		}
		if (titleImage != null) {
			h += titleImage.getHeight();
		}
		return h;
	}

	private String text(int i) {
		return choices[i] == null ? labels[i] : labels[i] + ": " + choices[i][values[i]];
	}

	public int getPreferredWidth(int maxWidth) {
		int w = title != null ? textWidth(titleLayout, title) : 0;
		for (int i = 0; i < labels.length; i++) {
			if (labels[i] != null) {
				// In paint each column gets width / columns, so the widest item text, measured in
				// the selected layout, is multiplied by the column count. The 16 is the margin.
				w = Math.max(w, textWidth(selectedLayout, text(i)) * columns);
			}
		}
		return Math.min(w + 16, maxWidth);
	}

	public int getPreferredHeight(int width, int maxHeight) {
		int rows = 0;
		for (int i = 0; i < labels.length; i++) {
			if (labels[i] != null) {
				rows++;
			}
		}
		// Rows round up: 5 items in 2 columns take 3 rows. The 8 is the margin.
		return Math.min(titleHeight() + (rows + columns - 1) / columns * rowHeight() + 8, maxHeight);
	}

	public void select(int i) {
		// An out-of-range or empty index leaves the selection as it was.
		if (i >= 0 && i < labels.length && labels[i] != null) {
			selected = i;
		}
	}

	public int getSelectedIndex() {
		return selected;
	}

	public int getItemCount() {
		return labels.length;
	}

	public void setItemState(int i, int state) {
		states[i] = state;
	}

	public int getItemValue(int i) {
		return values[i];
	}

	public void setItemValue(int i, int value) {
		values[i] = value;
	}

	public int getAction(int i) {
		return actions[i];
	}

	public int keyEvent(int keyChar, boolean wrap) {
		if (labels == null || selected == -1) {
			return -1;
		}
		if (keyChar == Canvas.KEY_NUM2 || keyChar == Canvas.KEY_NUM8) {
			int step = keyChar == Canvas.KEY_NUM2 ? -1 : 1;
			int i = selected;
			// Steps one item index at a time, also across columns, and skips empty slots. With
			// wrap the loop always ends, since the selected slot itself is non-empty.
			do {
				i += step;
				// Without wrap, stepping past either end returns -1 and keeps the selection.
				if (!wrap && (i < 0 || i >= labels.length)) {
					return -1;
				}
				i = (i + labels.length) % labels.length;
			} while (labels[i] == null);
			selected = i;
		} else if (keyChar == Canvas.KEY_NUM5 && states[selected] != 1) {
			if (choices[selected] != null) {
				// The choice advances before the index is returned; with two choices, value 1 goes
				// back to 0.
				values[selected] = (values[selected] + 1) % choices[selected].length;
			}
			return selected;
		}
		return -1;
	}

	public void paint(Graphics g) {
		if (labels == null) {
			return;
		}
		if ((style & 4) != 0) {
			g.setColor(0x8090b0);
			g.fillRect(x, y, width, height);
			g.setColor(0xffffff);
			g.drawRect(x, y, width - 1, height - 1);
		}
		int cx = x + (width >> 1);
		int ty = y + 4;
		if (titleImage != null) {
			g.drawImage(titleImage, cx, ty, Graphics.TOP | Graphics.HCENTER);
			ty += titleImage.getHeight();
		}
		if (titleAnim != null) {
			titleAnim.draw(cx, ty + (titleAnim.getHeight() >> 1));
			ty += titleAnim.getHeight();
		}
		if (title != null) {
			drawLine(g, title, titleLayout, cx - (textWidth(titleLayout, title) >> 1), ty, -1);
			ty += lineHeight(titleLayout) + 6;
		}

		// Rows scroll so that the selected one stays in view.
		int rowH = rowHeight();
		// The rows that fit below the title, at least one, times the columns: the number of items
		// shown.
		int visible = Math.max((y + height - ty) / rowH, 1) * columns;
		int[] shown = new int[labels.length];
		int count = 0;
		int selectedRow = 0;
		for (int i = 0; i < labels.length; i++) {
			if (labels[i] != null) {
				if (i == selected) {
					selectedRow = count;
				}
				shown[count++] = i;
			}
		}
		// Scrolling up snaps top to the start of the selected row.
		if (selectedRow < top) {
			top = selectedRow - selectedRow % columns;
		}
		// Scrolling down puts the selected row last. Example: with 2 columns, 6 shown and
		// selectedRow 7, top = 7 - 6 + 2 - 1 = 2, which shows items 2 to 7.
		if (selectedRow >= top + visible) {
			top = selectedRow - visible + columns - selectedRow % columns;
		}
		int columnWidth = width / columns;
		for (int n = top; n < count && n < top + visible; n++) {
			int i = shown[n];
			int rx = x + (n % columns) * columnWidth;
			int ry = ty + (n - top) / columns * rowH;
			Object[] layout = i == selected ? selectedLayout : itemLayouts[i] != null ? itemLayouts[i] : itemLayout;
			// Odd blink phases draw with the selected layout.
			if (frameTimes[i] != null && blinkPhase(frameTimes[i]) % 2 == 1) {
				layout = selectedLayout;
			}
			if (i == selected) {
				// A dark bar behind light text, a white one behind dark text
				int c = selectedLayout == null ? 0xffffff : ((Integer) selectedLayout[1]).intValue();
				// The mean of the red, green and blue bytes decides. 0x808080 averages 128, which
				// is not above 128, so it gets the white bar.
				g.setColor(((c >> 16 & 255) + (c >> 8 & 255) + (c & 255)) / 3 > 128 ? 0x304070 : 0xffffff);
				g.fillRect(rx + 2, ry, columnWidth - 4, rowH);
			}
			String s = text(i);
			// The text is centred in its column, and the animation sits just left of it, centred
			// on the row.
			int lx = rx + (columnWidth >> 1) - (textWidth(layout, s) >> 1);
			if (anims[i] != null) {
				// Animations are driven from the wall clock rather than by update calls.
				anims[i].setTime((int) (System.currentTimeMillis() - shownSince));
				anims[i].draw(lx - anims[i].getWidth(), ry + (rowH >> 1));
			}
			// Locked items are drawn grey; -1 takes the layout's colour.
			drawLine(g, s, layout, lx, ry + 2, states[i] == 1 ? 0x808080 : -1);
		}
	}

	private int blinkPhase(int[] times) {
		int total = 0;
		for (int i = 0; i < times.length; i++) {
			total += times[i];
		}
		int t = total > 0 ? (int) ((System.currentTimeMillis() - shownSince) % total) : 0;
		int phase = 0;
		// Example: times {300, 200} total 500. At 1200 ms t is 200, phase 0; at 1350 ms t is 350,
		// phase 1. The last phase takes any remainder.
		while (phase < times.length - 1 && t >= times[phase]) {
			t -= times[phase++];
		}
		return phase;
	}

	public void close() {
		// With labels null, paint and keyEvent do nothing until init is called again.
		labels = null;
	}
}
