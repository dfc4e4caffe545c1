/*
 * Runs the game as a MIDlet whose loop is one Runnable pass per frame, re-queued through
 * Display.callSerially until the app pauses or exits. startApp, pauseApp and destroyApp mostly set
 * flags; run acts on them at the start of its next pass, so a resume reloads level 1 before the
 * next frame. Each frame records its time in an 8-entry ring, passes the capped average to update
 * and the raw last time to the engine clock. The static helpers treat an Object[] as an image
 * holder.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class GameBase extends MIDlet implements Runnable {

	private long lastFrameTime;
	private int frameIndex;
	/**
	 * Ring of the last 8 raw frame times; frameTimeSum holds their sum with each value capped at
	 * 500.
	 */
	private int[] frameTimes;
	private int frameTimeSum;

	private boolean started;
	private boolean initialized;

	protected boolean exiting;
	private boolean forcedDestroy;
	private boolean paused;
	private boolean resumePending;
	/**
	 * Guarded by this object's monitor so startApp never queues a second pass while one is
	 * pending.
	 */
	private boolean repaintScheduled;

	private static GameBase instance;
	private static Thread thread;
	private static boolean skipNextFrame;

	private boolean finished = false;
	private static boolean pendingRestart;

	protected GameBase() {
		GameBase.instance = this;
		Engine.setApp(this);
	}

	public static GameBase getInstance() {
		return instance;
	}

	public void run() {
		try {
			if (!finished) {
				// The first pass sets up timing, Engine and level 2 once.
				if (!initialized) {
					frameTimes = new int[8];
					resetTiming();
					Engine.initialize();
					loadLevel(2);
					initialized = true;
				}

				if (resumePending) {
					loadLevel(1);
					Engine.setPhase(1);
					paused = false;
					resumePending = false;
					Engine.refresh();
				}

				if (pendingRestart) {
				}

				if (!paused && !exiting) {
					// Must run before getLastFrameTime, which reads the entry this call has just
					// written.
					int avgFrameTime = getAverageFrameTime();

					if (!skipNextFrame) {
						// The clock gets the raw, uncapped time, so a long stall advances it in
						// full while update sees at most 500 per ring slot.
						Engine.getClock().advance(getLastFrameTime());
					}
					skipNextFrame = false;

					Engine.beginFrame();
					update(avgFrameTime);
					Engine.setPhase(2);
					Engine.refresh();
				}

				Thread.yield();
			} else {
				Engine.stopAll();
				Engine.shutdown();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Keep the loop going by re-queuing this runnable unless paused or exiting
			if (!exiting && !paused) {
				Display.getDisplay(this).callSerially(this);
			} else {
				synchronized (this) {
					repaintScheduled = false;
				}
			}
		}

		// Reached after the finally block; a non-forced exit ends here, since destroyApp(false)
		// does not call notifyDestroyed.
		if (exiting && !forcedDestroy) {
			Engine.stopAll();
			Engine.shutdown();
			loadLevel(3);
			notifyDestroyed();
		}
	}

	/**
	 * Setting exiting stops run from re-queuing itself; a forced destroy also loads level 3 and
	 * waits for the static thread if one is set.
	 */
	protected void destroyApp(boolean force) {
		Engine.stopAll();
		Engine.shutdown();
		forcedDestroy = force;
		exiting = true;

		if (force) {
			loadLevel(3);

			try {
				if (thread != null) {
					thread.join();
					thread = null;
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Acts only once per pause; with paused set, the next run pass stops re-queuing and clears
	 * repaintScheduled.
	 */
	protected void pauseApp() {
		if (!paused) {
			Engine.suspend();
			Engine.stopAll();
			loadLevel(0);
			Engine.setPhase(0);
			paused = true;
		}
	}

	/**
	 * The first call activates Engine and queues the first pass; a later call while paused resets
	 * lastFrameTime so the paused interval is not counted as a frame, and lets run reload level 1.
	 */
	protected void startApp() {
		if (started && paused) {
			lastFrameTime = System.currentTimeMillis();
			resumePending = true;

			synchronized (this) {
				if (paused && !repaintScheduled) {
					repaintScheduled = true;
					Display.getDisplay(this).callSerially(this);
				}
			}
		} else if (!started) {
			Engine.activate(true);

			synchronized (this) {
				if (!repaintScheduled) {
					repaintScheduled = true;
					Display.getDisplay(this).callSerially(this);
				}
			}

			started = true;
		}
	}

	public abstract void paint(Graphics g);

	public abstract void update(int ms);

	public abstract void onKey(int action, int keycode);

	public abstract void loadLevel(int level);

	public abstract String[][] getTextTable();

	public abstract String getText(int index, int group, int variant);

	public View createView() {
		return new DefaultView();
	}

	public void resetTiming() {
		lastFrameTime = System.currentTimeMillis();
		frameIndex = 0;

		for (int i = 0; i < 8; i++) {
			frameTimes[i] = 0;
		}

		frameTimeSum = 0;
	}

	// Average over the last 8 frame times, each capped at 500 ms in the sum
	protected int getAverageFrameTime() {
		long currentTime = System.currentTimeMillis();
		int elapsed = (int) (currentTime - lastFrameTime);
		lastFrameTime = currentTime;

		frameTimeSum -= Math.min(frameTimes[frameIndex], 500);
		// With seven 40 ms frames and one 2000 ms frame the sum is 280 + 500 = 780, and 780 >> 3
		// gives 97.
		frameTimeSum += Math.min(elapsed, 500);
		frameTimes[frameIndex] = elapsed;
		frameIndex = (frameIndex + 1) & 7;

		return frameTimeSum >> 3;
	}

	public int getLastFrameTime() {
		// frameIndex already points past the newest entry, so step back one, wrapping 0 to 7.
		int idx = frameIndex - 1;
		if (idx < 0) {
			idx = 7;
		}
		return frameTimes[idx];
	}

	public void paintOverlay(Graphics g) {
	}

	public static void setDisplay(Displayable d) {
		Display.getDisplay(instance).setCurrent(d);
	}

	/**
	 * Under MIDP, platformRequest returns true when the MIDlet must exit before the request can be
	 * served, so the app starts exiting; false comes back only when the request throws.
	 */
	public static boolean requestUrl(String url) {
		boolean result = true;
		try {
			if (instance.platformRequest(url)) {
				instance.destroyApp(false);
			}
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	/**
	 * The next frame still runs update but does not advance the engine clock.
	 */
	public static void skipFrame() {
		skipNextFrame = true;
	}

	// Image holder slots: 0 graphics, 1 table, 2 image, 3 buffer, 4 clip rect
	public static void initWithImage(Object[] obj, Image img) {
		obj[4] = new int[4];
		obj[2] = img;
		// Graphics exist only for mutable images, so obj[0] stays unset for an immutable one.
		if (img.isMutable()) {
			obj[0] = img.getGraphics();
		}
	}

	public static void initBlank(Object[] obj, int w, int h) {
		obj[4] = new int[4];
		obj[2] = Image.createImage(w, h);
		obj[0] = ((Image) obj[2]).getGraphics();
	}

	public static void initFromId(Object[] obj, int id) {
		obj[4] = new int[4];
		initWithImage(obj, Engine.loadImage(id));
	}

	public static void initFromIdWithFlag(Object[] obj, int id, byte flag) {
		obj[4] = new int[4];
		initWithImage(obj, Engine.loadImage(id));
	}

	public static void setTable(Object[] obj, int[][] tbl) {
		obj[1] = tbl;
	}

	public static int[][] getTable(Object[] obj) {
		return (int[][]) obj[1];
	}

	public static int[] getBuffer(Object[] obj) {
		return (int[]) obj[3];
	}

	/**
	 * Copies into the existing buffer when there is one, so it must be at least data.length long;
	 * null clears the slot.
	 */
	public static void setBuffer(Object[] obj, int[] data) {
		if (data != null) {
			int len = data.length;
			if (obj[3] == null) {
				obj[3] = new int[len];
			}
			int i = len;
			while (--i >= 0) {
				((int[]) obj[3])[i] = data[i];
			}
		} else {
			obj[3] = null;
		}
	}

	public static void setClipRect(Object[] obj, int x, int y, int w, int h) {
		((int[]) obj[4])[0] = x;
		((int[]) obj[4])[1] = y;
		((int[]) obj[4])[2] = w;
		((int[]) obj[4])[3] = h;

		// A zero width or height means no clip: the stored rect is kept, and for a mutable image
		// the Graphics clip is reset to the whole image.
		if (isMutableImage(obj)) {
			if (hasClip(obj)) {
				((Graphics) obj[0]).setClip(x, y, w, h);
			} else {
				((Graphics) obj[0]).setClip(0, 0, ((Image) obj[2]).getWidth(),
						((Image) obj[2]).getHeight());
			}
		}
	}

	public static void resetClip(Object[] obj) {
		setClipRect(obj, 0, 0, 0, 0);
	}

	public static boolean hasClip(Object[] obj) {
		return ((int[]) obj[4])[2] != 0 && ((int[]) obj[4])[3] != 0;
	}

	public static int getClipX(Object[] obj) {
		return ((int[]) obj[4])[0];
	}

	public static int getClipY(Object[] obj) {
		return ((int[]) obj[4])[1];
	}

	public static int getClipWidth(Object[] obj) {
		return ((int[]) obj[4])[2];
	}

	public static int getClipHeight(Object[] obj) {
		return ((int[]) obj[4])[3];
	}

	public static Image getImage(Object[] obj) {
		return (Image) obj[2];
	}

	public static Graphics getGraphics(Object[] obj) {
		return (Graphics) obj[0];
	}

	/**
	 * When a clip is set, its size stands in for the image size, here and in getImageWidth.
	 */
	public static int getImageHeight(Object[] obj) {
		if (((int[]) obj[4])[3] != 0) {
			return ((int[]) obj[4])[3];
		}
		return ((Image) obj[2]).getHeight();
	}

	public static void getRgbData(Object[] obj, int[] rgb, int off, int scan,
			int x, int y, int w, int h) {
		// With a clip set, x and y are relative to its origin: a clip at (10, 20) and x 5 read
		// from x 15.
		if (hasClip(obj)) {
			x += ((int[]) obj[4])[0];
			y += ((int[]) obj[4])[1];
		}
		((Image) obj[2]).getRGB(rgb, off, scan, x, y, w, h);
	}

	public static int getImageWidth(Object[] obj) {
		if (((int[]) obj[4])[2] != 0) {
			return ((int[]) obj[4])[2];
		}
		return ((Image) obj[2]).getWidth();
	}

	public static boolean isMutableImage(Object[] obj) {
		return ((Image) obj[2]).isMutable();
	}
}
