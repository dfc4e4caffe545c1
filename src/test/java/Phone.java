import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;

/**
 * Starts the game once in this JVM on MicroEmulator, with the app properties of test.jad, and
 * drives it on its display thread, between two frames.
 */
public class Phone {

	private static boolean started;

	public static synchronized void start() throws Exception {
		if (!started) {
			started = true;
			org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--propertiesjad",
					"src/test/resources/test.jad", "--appclassloader", "system", "GameController" });
			for (int i = 0; i < 500 && Engine.getScreen() == -1; i++) {
				Thread.sleep(10);
			}
		}
	}

	public static void run(final Runnable r) throws Exception {
		final Object done = new Object();
		final boolean[] ran = new boolean[1];
		final Throwable[] failure = new Throwable[1];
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
		if (failure[0] instanceof Error) {
			throw (Error) failure[0];
		}
		if (failure[0] != null) {
			throw new RuntimeException(failure[0]);
		}
	}

	/** A key press and release, or a soft-key command for type 3. */
	public static void key(final int key) throws Exception {
		run(() -> GameBase.getInstance().onKey(0, key));
		run(() -> GameBase.getInstance().onKey(1, key));
	}

	public static void command(final int command) throws Exception {
		run(() -> GameBase.getInstance().onKey(3, command));
	}

	public static void waitFor(int screen) throws Exception {
		for (int i = 0; i < 1000 && Engine.getScreen() != screen; i++) {
			Thread.sleep(10);
		}
		assertEquals(screen, Engine.getScreen());
		// One more frame, so the screen has run its first getAttr
		run(() -> { });
		run(() -> { });
	}

	/** Goes to a screen the way a transition of the screen table does. */
	public static void go(final int screen) throws Exception {
		run(() -> Engine.go(screen));
		waitFor(screen);
	}
}
