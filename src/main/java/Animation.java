/*
 * Turns a line of /animations.txt into frame size, timing and areas, and plays it from an image.
 * getDescriptors parses the whole file once, on first use, into a static table that loadData and
 * loadFrames both read. The constructor takes loadData's array and loads the image into a holder
 * through GameBase. After that, time grows by update or is set by setTime, and draw derives the
 * frame from it, so the same time always gives the same frame. draw draws nothing until Engine has
 * stored a Graphics.
 */
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite animation loaded by id. Its descriptor in /animations.txt gives the frame size, the
 * frame count and time and the areas of a frame; an id without one is a blank placeholder of one
 * frame and no size. Frames are read side by side from the image of the same id, and where that
 * image is missing they are blank. draw centres the current frame on the given point, and the
 * frame areas are relative to that centre.
 */
public class Animation {

	/**
	 * Maps an id to the line's numbers after the id: width, height, frame count and frame time,
	 * then four numbers per area. It stays null until the first lookup.
	 */
	private static Hashtable descriptors;

	/**
	 * Null when the frame size is zero or after release, and draw then returns at once.
	 */
	private Object[] holder;
	private int width;
	private int height;
	private int frames;
	private int frameTime;
	private int[][] areas;
	private int time;
	private boolean shared;

	public Animation(Object[] data) {
		this(data, false);
	}

	/**
	 * A shared Animation belongs to AnimationRegistry: dispose leaves it alone and only release
	 * frees it.
	 */
	public Animation(Object[] data, boolean shared) {
		this.shared = shared;
		int[] size = (int[]) data[1];
		width = size[0];
		height = size[1];
		// At least one frame, so the modulo in draw never divides by zero; a count of 0 still
		// gives a duration of one frameTime.
		frames = Math.max(size[2], 1);
		frameTime = size[3];
		areas = (int[][]) data[2];
		if (width > 0 && height > 0) {
			holder = new Object[5];
			GameBase.initFromId(holder, ((Integer) data[0]).intValue());
			// An image smaller than one frame is swapped for a blank one of the frame size. A
			// narrower image would also make the column count in draw zero.
			if (GameBase.getImageWidth(holder) < width || GameBase.getImageHeight(holder) < height) {
				GameBase.initBlank(holder, width, height);
			}
		}
	}

	public Animation(int id) {
		this(loadData(id));
	}

	/**
	 * Returns {id, {width, height, frames, frame time}, areas}; zeros and no areas for an id
	 * without a descriptor.
	 */
	public static Object[] loadData(int id) {
		int[] line = (int[]) getDescriptors().get(new Integer(id));
		if (line == null) {
			return new Object[] { new Integer(id), new int[4], new int[0][] };
		}
		// Values after the four sizes that do not complete an area are dropped: 9 more values give
		// 2 areas.
		int[][] rects = new int[(line.length - 4) / 4][];
		for (int i = 0; i < rects.length; i++) {
			rects[i] = new int[] { line[4 + i * 4], line[5 + i * 4], line[6 + i * 4], line[7 + i * 4] };
		}
		return new Object[] { new Integer(id), new int[] { line[0], line[1], line[2], line[3] }, rects };
	}

	/**
	 * The frame areas of an id, for a layout drawn from an image; an id without a descriptor has
	 * none to read.
	 */
	public static Object[] loadFrames(int id) throws IOException {
		if (getDescriptors().get(new Integer(id)) == null) {
			throw new IOException("No frames for " + id);
		}
		int[][] rects = (int[][]) loadData(id)[2];
		// The areas are copied into an Object[] so they can serve as a layout's glyph table, one
		// entry per character from 32 on.
		Object[] result = new Object[rects.length];
		for (int i = 0; i < rects.length; i++) {
			result[i] = rects[i];
		}
		return result;
	}

	private static Hashtable getDescriptors() {
		if (descriptors == null) {
			descriptors = new Hashtable();
			String[] lines = Device.readLines("/animations.txt");
			for (int i = 0; i < lines.length; i++) {
				int[] values = Device.parseInts(lines[i]);
				// Comment lines parse to nothing and lines under five numbers are skipped; a
				// repeated id replaces the earlier line.
				if (values.length >= 5) {
					int[] rest = new int[values.length - 1];
					System.arraycopy(values, 1, rest, 0, rest.length);
					descriptors.put(new Integer(values[0]), rest);
				}
			}
		}
		return descriptors;
	}

	public static int rectX(int[] r) {
		return r[0];
	}

	public static int rectY(int[] r) {
		return r[1];
	}

	public static int rectWidth(int[] r) {
		return r[2];
	}

	public static int rectHeight(int[] r) {
		return r[3];
	}

	public int getDuration() {
		return frames * frameTime;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * The i-th area of the current frame as {x, y, w, h}; an area the descriptor lacks is empty.
	 */
	public int[] getFrameRect(int i) {
		// The stored array itself is returned, so changing it changes the animation.
		if (i < areas.length) {
			return areas[i];
		}
		return new int[4];
	}

	public void update(int ms) {
		time += ms;
	}

	public void setTime(int ms) {
		time = ms;
	}

	public boolean isFinished() {
		return time >= getDuration();
	}

	/**
	 * The frames loop while the animation is drawn; isFinished tells when the first round ended.
	 */
	public void draw(int x, int y) {
		Graphics g = Engine.getGraphics();
		if (holder == null || GameBase.getImage(holder) == null || g == null) {
			return;
		}
		// Example: frameTime 100, frames 4 and time 730 give 7 % 4, frame 3. A frame time of 0
		// stays on frame 0.
		int frame = frameTime > 0 ? time / frameTime % frames : 0;
		// Frames come from the top row only: with a 64-wide image and width 16 there are 4
		// columns, and frame 5 reads at x 16.
		int columns = GameBase.getImage(holder).getWidth() / width;
		GameBase.setClipRect(holder, frame % columns * width, 0, width, height);
		g.drawRegion(GameBase.getImage(holder), GameBase.getClipX(holder), GameBase.getClipY(holder),
				width, height, Sprite.TRANS_NONE, x - (width >> 1), y - (height >> 1),
				Graphics.TOP | Graphics.LEFT);
	}

	public void dispose() {
		// Only an unshared animation drops its image here.
		if (!shared) {
			release();
		}
	}

	public void release() {
		holder = null;
	}
}
