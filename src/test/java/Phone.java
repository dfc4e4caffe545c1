/*
 * Test driver for the game on a headless MicroEmulator. start launches GameController once per
 * JVM, and every other call goes through run, which queues work on the display thread with
 * callSerially and blocks until it finishes, so test code always acts between two frames. key,
 * command and choose feed the MIDlet's onKey. waitFor, until and go poll Engine's private fields
 * by reflection. play and shootDown combine these into a whole level.
 */
import javax.microedition.lcdui.Display;

/**
 * Starts the game once in this JVM on MicroEmulator, with the app properties of test.jad, and
 * drives it on its display thread, between two frames.
 */
public class Phone {

	/**
	 * Guarded by the synchronized start, so the test classes share the one emulator.
	 */
	private static boolean started;

	public static synchronized void start() throws Exception {
		if (!started) {
			started = true;
			// Uses an in-memory record store, the properties of test.jad, and the system class
			// loader, so the tests see the same static fields the game uses.
			org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--propertiesjad",
					"src/test/resources/test.jad", "--appclassloader", "system", "GameController" });
			// Waits up to 500 × 10 ms for the engine to enter its first screen.
			for (int i = 0; i < 500 && Engine.getScreen() == -1; i++) {
				Thread.sleep(10);
			}
		}
	}

	public static void run(final Runnable r) throws Exception {
		final Object done = new Object();
		final boolean[] ran = new boolean[1];
		final Throwable[] failure = new Throwable[1];
		// The lock is held before queueing, and the queued code must take it to notify. The notify
		// therefore cannot come before wait releases the lock, and the ran flag covers wakeups
		// that happen early.
		synchronized (done) {
			Display.getDisplay(GameBase.getInstance()).callSerially(new Runnable() {
				public void run() {
					try {
						r.run();
					} catch (Throwable t) {
						failure[0] = t;
					}
					synchronized (done) {
						ran[0] = true;
						done.notify();
					}
				}
			});
			while (!ran[0]) {
				done.wait(5000);
			}
		}
		// Failures from the display thread are raised on the test thread. Errors, assertion
		// failures among them, keep their own type, and anything else is wrapped.
		if (failure[0] instanceof Error) {
			throw (Error) failure[0];
		}
		if (failure[0] != null) {
			throw new RuntimeException(failure[0]);
		}
	}

	/** A key press and release, or a soft-key command for type 3. */
	public static void key(final int key) throws Exception {
		// The press and the release are two separate queued calls.
		run(() -> GameBase.getInstance().onKey(0, key));
		run(() -> GameBase.getInstance().onKey(1, key));
	}

	public static void command(final int command) throws Exception {
		run(() -> GameBase.getInstance().onKey(3, command));
	}

	/** Waits for a screen to be entered and to have run its first frames. */
	public static void waitFor(int screen) throws Exception {
		// The screen must be current, with no next screen pending and nothing loading. Three empty
		// calls then let it run its first frames.
		until(() -> Engine.getScreen() == screen && ((Integer) field(Engine.class, null, "next")).intValue() == -1
				&& !((Boolean) field(Engine.class, null, "loading")).booleanValue());
		run(() -> { });
		run(() -> { });
		run(() -> { });
	}

	/** A private static field of Engine, or of the running GameScreen for a name in it. */
	public static Object field(Class<?> type, Object owner, String name) throws Exception {
		java.lang.reflect.Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** Sets, or with null removes, an app property of the running MIDlet. */
	public static void property(String name, String value) throws Exception {
		// Changes the emulator's jad manifest in place, so later reads of the property by the
		// running MIDlet see the change.
		Object common = field(org.microemu.app.Common.class, null, "instance");
		java.util.jar.Manifest jad = (java.util.jar.Manifest) field(org.microemu.app.Common.class, common, "jad");
		if (value == null) {
			jad.getMainAttributes().remove(new java.util.jar.Attributes.Name(name));
		} else {
			jad.getMainAttributes().putValue(name, value);
		}
	}

	public static DefaultView view() throws Exception {
		return (DefaultView) field(Engine.class, null, "view");
	}

	public static GameScreen screen() throws Exception {
		return (GameScreen) field(Engine.class, null, "renderer");
	}

	/** The items a menu shows, found by moving down through them once from the first. */
	public static java.util.List<Integer> items() throws Exception {
		java.util.List<Integer> shown = new java.util.ArrayList<Integer>();
		run(() -> { });
		// Key 56 moves the selection down, and the loop stops when it comes back to the first
		// item. A menu that did not wrap would never end the loop.
		int first = view().getSelectedIndex();
		do {
			shown.add(view().getSelectedIndex());
			key(56);
		} while (view().getSelectedIndex() != first);
		return shown;
	}

	/** Selects an item of the current menu and activates it, within one frame. */
	public static void choose(int item) throws Exception {
		run(() -> {
			try {
				// Selecting and pressing key 53 happen in the same call, so no frame can change
				// the selection in between.
				view().select(item);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			GameBase.getInstance().onKey(0, 53);
			GameBase.getInstance().onKey(1, 53);
		});
	}

	public interface Check {
		boolean holds() throws Exception;
	}

	/** Waits up to 20 s for a check to hold, testing it between frames. */
	public static void until(Check check) throws Exception {
		final boolean[] held = new boolean[1];
		// Up to 2000 checks with a 10 ms sleep between them; if the check still fails, the
		// assertion ends the test.
		for (int i = 0; i < 2000 && !held[0]; i++) {
			run(() -> {
				try {
					held[0] = check.holds();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			if (!held[0]) {
				Thread.sleep(10);
			}
		}
		org.junit.Assert.assertTrue(held[0]);
	}

	/** Goes to a screen the way a transition of the screen table does. */
	public static void go(final int screen) throws Exception {
		run(() -> Engine.go(screen));
		waitFor(screen);
	}

	public static Animal animal() throws Exception {
		return (Animal) Phone.field(Game.class, GameScreen.gameLogic, "animal");
	}

	/** Plays a level from the play menu's continue, past the pre-game screen and the intro. */
	public static void play(int level) throws Exception {
		// Setting status 0 opens the level, so it can be chosen from the level menu (15). Key 53
		// ends the intro (65537) and then starts play once the animal exists.
		GameScreen.levelStatus[level] = 0;
		Phone.go(3);
		Phone.choose(0);
		Phone.waitFor(15);
		Phone.choose(level);
		Phone.waitFor(65537);
		Phone.key(53);
		Phone.waitFor(32);
		Phone.until(() -> animal() != null);
		Phone.key(53);
		Phone.until(() -> Game.state == 0);
	}

	/** Turns to the Animal and fires until it sinks and the level ends. */
	public static void shootDown() throws Exception {
		// Waits for the animal to leave its opening state -1. Each round scrolls the stage to the
		// animal's position, lets a frame pass, and fires with key 53 until params[0] reaches 0.
		Phone.until(() -> animal().state != -1);
		while (animal().params[0] > 0) {
			Phone.run(() -> {
				try {
					Stage.scrollX = -animal().posX;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			Phone.run(() -> { });
			Phone.key(53);
		}
		// Ends when the game leaves screen 32 or the level is marked cleared.
		Phone.until(() -> Engine.getScreen() != 32 || Game.levelCleared);
	}
}
