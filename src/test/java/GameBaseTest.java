/*
 * Tests GameBase's frame-time bookkeeping and its image holder helpers. The timing test writes the
 * private fields frameTimes, frameTimeSum, frameIndex and lastFrameTime on the singleton through
 * reflection, then reads the results on the display thread so no frame runs in between. The clip
 * test uses a five-slot holder array whose slot 0 is the Graphics object.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameBaseTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	/**
	 * Writes a private field of the running GameBase singleton, bypassing access checks.
	 */
	private static void set(String name, Object value) throws Exception {
		Field f = GameBase.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(GameBase.getInstance(), value);
	}

	private static Object get(String name) throws Exception {
		Field f = GameBase.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(GameBase.getInstance());
	}

	@Test
	public void frameTimeAverageCapsEachFrameAt500AndWrapsItsEightSlots() throws Exception {
		final int[] result = new int[3];
		// Runs on the display thread, so no real frame can change the planted fields between
		// writing them and reading them back.
		Phone.run(() -> {
			try {
				GameBase app = GameBase.getInstance();
				set("frameTimes", new int[] { 16, 16, 16, 16, 16, 16, 16, 900 });
				set("frameTimeSum", new Integer(16 * 7 + 500));
				set("frameIndex", new Integer(7));
				set("lastFrameTime", new Long(System.currentTimeMillis() - 700));
				// Slot 7 held 900, of which only 500 counted; the new 700 counts 500 too.
				result[0] = app.getAverageFrameTime();
				result[1] = ((Integer) get("frameIndex")).intValue();
				result[2] = app.getLastFrameTime();
				// Clears the planted timing so that later frames and tests start afresh.
				app.resetTiming();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// (16 × 7 + 500) >> 3 = 612 >> 3 = 76. Index 7 wraps round to slot 0, and the last frame
		// time is the roughly 700 ms gap that was planted.
		assertEquals((16 * 7 + 500) >> 3, result[0]);
		assertEquals(0, result[1]);
		assertTrue(result[2] >= 700 && result[2] < 800);
	}

	@Test
	public void clipIsSetAndResetAndPixelsAreReadRelativeToIt() throws Exception {
		Image img = Image.createImage(40, 40);
		Graphics g = img.getGraphics();
		g.setColor(0xff0000);
		g.fillRect(15, 25, 1, 1);
		Object[] holder = new Object[5];
		GameBase.initWithImage(holder, img);

		// The clip starts at (10, 20) and is 10 × 10, so the red pixel at (15, 25) is read at (5,
		// 5) relative to the clip.
		GameBase.setClipRect(holder, 10, 20, 10, 10);
		assertTrue(GameBase.hasClip(holder));
		assertEquals(10, GameBase.getImageWidth(holder));
		assertEquals(10, ((Graphics) holder[0]).getClipX());
		int[] rgb = new int[1];
		GameBase.getRgbData(holder, rgb, 0, 1, 5, 5, 1, 1);
		assertEquals(0xff0000, rgb[0] & 0xffffff);

		GameBase.resetClip(holder);
		assertFalse(GameBase.hasClip(holder));
		assertEquals(40, GameBase.getImageHeight(holder));
		assertEquals(40, ((Graphics) holder[0]).getClipWidth());
		// Without the clip, (5, 5) is absolute, and that pixel keeps the white a new mutable image
		// starts with.
		GameBase.getRgbData(holder, rgb, 0, 1, 5, 5, 1, 1);
		assertEquals(0xffffff, rgb[0] & 0xffffff);
	}
}
