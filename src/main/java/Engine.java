/*
 * Runs a screen state machine on static state. initialize fills three tables from /screens.txt,
 * and setRenderer then queues the first start screen. Each update either continues a load, carries
 * out a queued change through leave, loadSome and enter, or passes the current screen's result to
 * follow, which queues the next screen from the transition table. go only queues a change, which
 * takes effect on a later update, so keys are ignored while next or loading is set. activate must
 * run before getWidth, getHeight or setCommand, since it creates the canvas.
 */
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The app glue and the screen flow. Engine owns the Canvas, which hands its frames to the app's
 * paint and its keys to the app's onKey, and it drives the Renderer along the screen table in
 * /screens.txt: load groups with a progress bar, entering and leaving screens, menus built from
 * the table, and each frame's result followed along the screen's transitions.
 */
public class Engine {

	/** The game's clock, advanced by the frame loop; animated menu items read its time. */
	public static class Clock {
		public int time;

		public void advance(int ms) {
			time += ms;
		}
	}

	private static class Screen extends Canvas implements CommandListener {

		protected void paint(Graphics g) {
			app.paint(g);
		}

		protected void keyPressed(int key) {
			// Recorded for the repeat in beginFrame, and the repeat count starts over.
			heldKey = key;
			heldTime = 0;
			app.onKey(0, key);
		}

		protected void keyReleased(int key) {
			heldKey = 0;
			app.onKey(1, key);
		}

		public void commandAction(Command c, Displayable d) {
			for (int slot = 0; slot < commands.length; slot++) {
				// A command comes back to the app as its id, under type 3.
				if (commands[slot] == c) {
					app.onKey(3, commandIds[slot]);
				}
			}
		}
	}

	private static final int MENU = 0;
	/**
	 * 40 ms per frame, so 25 frames a second; refresh sleeps away whatever is left of it.
	 */
	private static final int FRAME_TIME = 40;

	private static GameBase app;
	private static Renderer renderer;
	private static Engine instance = new Engine();
	private static Clock clock = new Clock();
	private static Random random = new Random();
	private static Screen canvas;
	private static Graphics graphics;
	/**
	 * Five slots; enter uses 3 for the left soft key and 4 for the right.
	 */
	private static Command[] commands = new Command[5];
	private static int[] commandIds = new int[5];
	/**
	 * draw paints nothing while this is 0; setting it to 1 also shows the canvas.
	 */
	private static int phase;
	private static int heldKey;
	private static int heldTime;
	private static long frameStart;

	/** Screen id -> {kind, needed group mask, kept group mask, left, right, type, columns, title, anim, style}. */
	private static Hashtable screens = new Hashtable();
	/** Screen id -> Vector of items {choice, index, text, action, target, state or off, anim or on}. */
	private static Hashtable items = new Hashtable();
	/** Screen id -> Vector of {result, target, flags...}; the start screens are under -1. */
	private static Hashtable transitions = new Hashtable();

	private static int screen = -1;
	/**
	 * The screen entered from, used by a target of -1; next holds the queued target, -1 for none.
	 */
	private static int previous = -1;
	private static int next = -1;
	/**
	 * Set when the screen's update returned 0; draw then skips one frame and clears it.
	 */
	private static boolean skipPaint;
	private static DefaultView view;

	/**
	 * One flag per load group; mask bits above 7 are never looked at.
	 */
	private static boolean[] loaded = new boolean[8];
	private static boolean loading;
	private static int[] loadGroups;
	private static int loadIndex;
	private static int groupStep;
	private static int loadDone;
	private static int loadTotal;

	public boolean exitRequested;

	public static Engine getInstance() {
		return instance;
	}

	public static void setApp(GameBase game) {
		app = game;
	}

	/**
	 * Reads the screen table: "start" lines, then for each screen an S line, its I (item) and C
	 * (choice item) lines and its T (transition) lines.
	 */
	public static void initialize() {
		String[] lines = Device.readLines("/screens.txt");
		int id = -1;
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.length() == 0 || line.startsWith("#")) {
				continue;
			}
			char kind = line.charAt(0);
			// Everything after the first space; a line without a space stays whole, since indexOf
			// gives -1.
			String rest = line.substring(line.indexOf(' ') + 1);
			if (line.startsWith("start")) {
				// A result of 0 is put in front, so start lines read like transitions {0, target,
				// flags} under screen -1, which the follow(0) in setRenderer matches.
				add(transitions, -1, Device.parseInts("0 " + rest));
			} else if (kind == 'S') {
				int a = rest.indexOf(' ');
				int b = rest.indexOf(' ', a + 1);
				int c = rest.indexOf(' ', b + 1);
				id = Integer.parseInt(rest.substring(0, a));
				// Example: "S 4 0,1 - M 1 3 5 0 0 2 3" is screen 4, needing groups 0 and 1 and
				// keeping none. It is a menu of type 1 with 3 columns, title 5, no animation,
				// style 0 and soft keys 2 and 3.
				boolean menu = rest.charAt(c + 1) == 'M';
				int[] v = Device.parseInts(rest.substring(c + 3));
				int[] header = new int[10];
				header[0] = menu ? MENU : 1;
				header[1] = mask(rest.substring(a + 1, b));
				header[2] = mask(rest.substring(b + 1, c));
				// The last two numbers are always the soft keys, for drawn screens too.
				header[3] = v[v.length - 2];
				header[4] = v[v.length - 1];
				if (menu) {
					System.arraycopy(v, 0, header, 5, 5);
				}
				screens.put(new Integer(id), header);
			} else if (kind == 'I' || kind == 'C') {
				// Items go under the id of the last S line read; the leading 0 or 1 marks a choice
				// item.
				int[] v = Device.parseInts((kind == 'C' ? "1 " : "0 ") + rest);
				int[] item = new int[7];
				// The default for a short line: an animation id of -1, or for a choice item a text
				// id of -1, which getText turns into "".
				item[6] = -1;
				System.arraycopy(v, 0, item, 0, v.length);
				add(items, id, item);
			} else if (kind == 'T') {
				add(transitions, id, Device.parseInts(rest));
			}
		}
	}

	private static void add(Hashtable table, int id, int[] entry) {
		Vector v = (Vector) table.get(new Integer(id));
		if (v == null) {
			v = new Vector();
			table.put(new Integer(id), v);
		}
		v.addElement(entry);
	}

	private static Vector get(Hashtable table, int id) {
		Vector v = (Vector) table.get(new Integer(id));
		// A fresh, unstored empty Vector for an id with no entries.
		return v == null ? new Vector() : v;
	}

	/**
	 * Takes the screen listener and goes to the first start screen whose flags are active.
	 */
	public static void setRenderer(Renderer r) {
		renderer = r;
		// -1 makes follow(0) read the start lines; the first screen is entered on a later update.
		screen = -1;
		follow(0);
	}

	public static int getScreen() {
		return screen;
	}

	/**
	 * Leaves the current screen for another on the next frame.
	 */
	public static void go(int target) {
		next = target;
	}

	/**
	 * Follows the first transition of the current screen for a result whose flags are all
	 * active. Target -1 goes back where the screen was entered from.
	 */
	private static void follow(int result) {
		Vector v = get(transitions, screen);
		for (int i = 0; i < v.size(); i++) {
			int[] t = (int[]) v.elementAt(i);
			boolean active = t[0] == result;
			// Every number from index 2 on is a flag that must be active; the first matching entry
			// in file order wins.
			for (int f = 2; f < t.length && active; f++) {
				active = renderer.isActive(t[f]);
			}
			if (active) {
				// With previous at -1 this queues -1, which means no change.
				go(t[1] == -1 ? previous : t[1]);
				return;
			}
		}
	}

	public static void activate(boolean on) {
		if (canvas == null) {
			canvas = new Screen();
			canvas.setCommandListener(canvas);
		}
		if (on) {
			GameBase.setDisplay(canvas);
		}
	}

	public static void setPhase(int p) {
		phase = p;
		if (p == 1) {
			activate(true);
		}
	}

	/**
	 * Paints the frame now, then waits out the rest of the frame's time, so the game runs at
	 * the same pace on a fast host.
	 */
	public static void refresh() {
		canvas.repaint();
		canvas.serviceRepaints();
		// Example: a frame that took 15 ms sleeps 25 more; a slower frame does not sleep.
		long wait = FRAME_TIME - (System.currentTimeMillis() - frameStart);
		if (wait > 0) {
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
			}
		}
	}

	public static Clock getClock() {
		return clock;
	}

	/**
	 * Starts a frame: an exit asked for ends the loop after this frame, and a held key repeats
	 * in menus after the screen's key-repeat delay.
	 */
	public static void beginFrame() {
		frameStart = System.currentTimeMillis();
		if (instance.exitRequested) {
			app.exiting = true;
		}
		if (heldKey != 0 && view != null && !loading) {
			heldTime += app.getLastFrameTime();
			// Repeats start once the key has been held over four delays, then come every delay:
			// with a delay of 50, first after 200 ms and then every 50 ms.
			if (heldTime > 4 * renderer.getKeyRepeatDelay(screen)) {
				heldTime -= renderer.getKeyRepeatDelay(screen);
				keyEvent(0, heldKey);
			}
		}
	}

	/**
	 * Forgets a held key, so it does not repeat after the app comes back.
	 */
	public static void suspend() {
		heldKey = 0;
	}

	public static void stopAll() {
		Device.stopMusic();
	}

	public static void shutdown() {
		for (int slot = 0; slot < commands.length; slot++) {
			setCommand(slot, 0);
		}
	}

	public void resume() {
		app.resetTiming();
		activate(true);
	}

	public static int random() {
		// The unsigned shift clears the sign bit, so the result is never negative.
		return random.nextInt() >>> 1;
	}

	public static int getWidth() {
		return canvas.getWidth();
	}

	public static int getHeight() {
		return canvas.getHeight();
	}

	public static int getGameAction(int key) {
		return canvas.getGameAction(key);
	}

	public static Graphics getGraphics() {
		return graphics;
	}

	/**
	 * The image /ID.png, or a blank placeholder of one pixel where none ships.
	 */
	public static Image loadImage(int id) {
		try {
			return Image.createImage("/" + id + ".png");
		} catch (Exception e) {
			// Also used when the image fails to decode.
			return Image.createImage(1, 1);
		}
	}

	public static void setCommand(int slot, int command) {
		if (commands[slot] != null) {
			// The old command is removed first, so a slot never shows two.
			canvas.removeCommand(commands[slot]);
			commands[slot] = null;
		}
		commandIds[slot] = command;
		if (command != 0) {
			// Slot 3 gets an OK command and the others BACK; the label is the text with the
			// command's id.
			commands[slot] = new Command(Device.getText(command), slot == 3 ? Command.OK : Command.BACK, 1);
			canvas.addCommand(commands[slot]);
		}
	}

	/**
	 * One frame of the flow: a load in progress goes on, a queued screen change happens, or the
	 * current screen's result is followed.
	 */
	public static void update(int ms) {
		// Loading comes first, then a queued change; the screen's own update runs only when
		// neither is pending.
		if (loading) {
			loadSome();
		} else if (next != -1) {
			int target = next;
			next = -1;
			leave(target);
		} else if (screen != -1) {
			int result = renderer.update(screen, ms);
			// A result of 0 skips the next paint and -1 does nothing; any other result follows a
			// transition.
			skipPaint = result == 0;
			if (result != -1 && result != 0) {
				follow(result);
			}
		}
	}

	private static int[] header(int id) {
		return (int[]) screens.get(new Integer(id));
	}

	/**
	 * Leaves the current screen: releases the groups the target neither needs nor keeps and
	 * loads those it needs and lacks.
	 */
	private static void leave(int target) {
		if (screen != -1) {
			// The old screen stays current until enter, so screen still holds its id while
			// loading.
			renderer.leave(screen, 0);
		}
		next = target;
		int[] h = header(target);
		Vector groups = new Vector();
		loadTotal = 0;
		for (int g = 0; g < loaded.length; g++) {
			boolean needed = (h[1] & 1 << g) != 0;
			// A group is released only when it is loaded, not needed by the target and not in its
			// kept mask; needed groups already loaded stay.
			if (loaded[g] && !needed && (h[2] & 1 << g) == 0) {
				renderer.unload(g, 0);
				loaded[g] = false;
			} else if (!loaded[g] && needed) {
				groups.addElement(new Integer(g));
				loadTotal += renderer.getLoadSteps(g);
			}
		}
		loadGroups = new int[groups.size()];
		for (int i = 0; i < loadGroups.length; i++) {
			loadGroups[i] = ((Integer) groups.elementAt(i)).intValue();
		}
		loadIndex = 0;
		groupStep = 0;
		loadDone = 0;
		loading = true;
		// With nothing to load, this call enters the target at once.
		loadSome();
	}

	/** The load groups "0,3,2" as a bit mask; "-" is none. */
	private static int mask(String groups) {
		int m = 0;
		for (int i = 0; i < groups.length(); i++) {
			char c = groups.charAt(i);
			if (c >= '0' && c <= '9') {
				// Example: "0,3,2" sets bits 1, 8 and 4, mask 13; other characters are skipped.
				m |= 1 << (c - '0');
			}
		}
		return m;
	}

	/**
	 * Runs load steps for up to 40 ms; the progress bar shows between frames.
	 */
	private static void loadSome() {
		long start = System.currentTimeMillis();
		// A step once begun is not cut short, so a frame can run over 40 ms by the length of one
		// step.
		while (loadIndex < loadGroups.length && System.currentTimeMillis() - start < 40) {
			int g = loadGroups[loadIndex];
			if (groupStep < renderer.getLoadSteps(g)) {
				renderer.loadStep(g, groupStep++);
				loadDone++;
			} else {
				// A group counts as loaded only on the pass after its last step.
				loaded[g] = true;
				loadIndex++;
				groupStep = 0;
			}
		}
		if (loadIndex == loadGroups.length) {
			loading = false;
			int target = next;
			next = -1;
			enter(target);
		}
	}

	/**
	 * Enters a screen: builds its menu, calls enter and the enter steps, then shows it with its
	 * soft keys.
	 */
	private static void enter(int target) {
		int from = screen;
		int[] h = header(target);
		DefaultView v = null;
		if (h[0] == MENU) {
			v = (DefaultView) app.createView();
			build(target, v);
		}
		// previous is the screen just left, so two -1 targets in a row go back and forth between
		// two screens.
		previous = from;
		screen = target;
		view = v;
		renderer.enter(from, target, v);
		int steps = renderer.getEnterSteps(target);
		for (int i = 0; i < steps; i++) {
			renderer.enterStep(target, i);
		}
		// A menu takes its soft keys from the view's options, and a drawn screen from its header.
		setCommand(3, v != null ? v.getOption(0) : h[3]);
		setCommand(4, v != null ? v.getOption(1) : h[4]);
		if (v != null) {
			renderer.applyStep(target, v, 3);
		}
		renderer.skipNextUpdate();
	}

	private static void build(int s, DefaultView v) {
		int[] h = header(s);
		Vector list = get(items, s);
		int count = 0;
		for (int i = 0; i < list.size(); i++) {
			// The count is the highest item index plus one; indexes with no visible line stay
			// empty slots.
			count = Math.max(count, ((int[]) list.elementAt(i))[1] + 1);
		}
		renderer.applyInit(s, v, h[6], count, h[5]);
		String title = renderer.getLabel(s, h[7], -1);
		if (h[8] > 0) {
			renderer.applyAnimatedTitle(s, v, title, AnimationRegistry.createAnimation(h[8]), 0);
		} else {
			renderer.applyTitle(s, v, title, null, 0);
		}
		for (int i = 0; i < list.size(); i++) {
			int[] it = (int[]) list.elementAt(i);
			// Hidden items leave their slot empty, and the view skips it.
			if (!renderer.isVisible(it[4])) {
				continue;
			}
			String label = renderer.getLabel(s, it[2], it[1]);
			if (it[0] == 1) {
				// A choice's two texts come from its last two numbers, for value 0 and value 1.
				String[] choices = { Device.getText(it[5]), Device.getText(it[6]) };
				renderer.applyChoiceItem(s, v, it[1], label, null, null, choices, null, null, it[3]);
			} else {
				renderer.applyItem(s, v, it[1], it[5], label, AnimationRegistry.createAnimation(it[6]), null,
						it[3]);
			}
		}
		renderer.applyOptions(s, v, h[3], h[4]);
		renderer.applyStyle(s, v, h[9]);
		renderer.applyStep(s, v, 1);
		renderer.applyStep(s, v, 2);
		renderer.applyBounds(s, v);
	}

	/**
	 * Builds the current menu again in place, e.g. with the texts of another language.
	 */
	public static void rebuild() {
		if (view != null) {
			int selected = view.getSelectedIndex();
			build(screen, view);
			// The old index is selected again; select ignores it when that slot is now empty.
			view.select(selected);
		}
	}

	/**
	 * Keys and soft-key commands: a menu moves and activates by them first, and every screen gets
	 * them through keyEvent. An activated item's action goes to doAction before its target is
	 * followed; back (or exit) leaves a menu with -3 where the screen has a back key.
	 */
	public static void keyEvent(int type, int key) {
		// Input during a load, or with a change queued, is dropped.
		if (screen == -1 || loading || next != -1) {
			return;
		}
		if (view != null) {
			int activated = -1;
			// A menu of one column or one row goes round from one end to the other.
			int columns = header(screen)[6];
			boolean wrap = renderer.isWrapping(columns, (view.getItemCount() + columns - 1) / columns);
			if (type == 0) {
				activated = view.keyEvent(Device.getKeyChar(key), wrap);
			} else if (type == 3) {
				int action = Device.getKeyAction(key);
				if (action == 0) {
					activated = view.keyEvent(Canvas.KEY_NUM5, wrap);
				} else if ((action == 1 || action == 2) && renderer.hasBackKey(screen)) {
					follow(-3);
				}
			}
			if (activated != -1) {
				renderer.doAction(screen, view.getAction(activated));
				// -2 stays when no item line has this index, and then the screen's -2 transition
				// is followed; a target of -1 stays on the screen.
				int target = -2;
				Vector list = get(items, screen);
				for (int i = 0; i < list.size(); i++) {
					int[] it = (int[]) list.elementAt(i);
					if (it[1] == activated) {
						target = it[4];
					}
				}
				if (target == -2) {
					follow(-2);
				} else if (target != -1) {
					go(target);
				}
			}
		}
		// The renderer sees every key, even one the menu already used.
		renderer.keyEvent(screen, key, type);
	}

	/**
	 * Draws the frame: the progress bar while loading, else the current menu or drawn screen.
	 */
	public static void draw(Graphics g) {
		// Stored first, so Animation.draw and the painter use this frame's Graphics.
		graphics = g;
		Device.getPainter().setGraphics(g);
		if (phase == 0 || renderer == null || skipPaint) {
			skipPaint = false;
			return;
		}
		if (loading) {
			// Percent done: 3 of 12 steps give 25, and no steps give 100.
			renderer.drawProgress(g, loadTotal == 0 ? 100 : loadDone * 100 / loadTotal);
		} else if (view != null) {
			renderer.paint(screen, g, view);
		} else if (screen != -1) {
			renderer.draw(screen, g);
		}
		// The overlay goes over every painted frame, loading frames too.
		app.paintOverlay(g);
	}
}
