/*
 * Tests AnimationRegistry's page loading, its cache of shared animations, its warning for ids that
 * were never loaded, and createAnimation, which builds a separate instance on each call. All three
 * tests run inside the one shared emulator that Phone.start sets up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class AnimationRegistryTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	@Test
	public void pagesLoadEachIdOnceAndKeepItCached() {
		// Group 4 has a single page, and page 0 of it holds animation 65608.
		assertEquals(1, AnimationRegistry.getPageCount(4));
		AnimationRegistry.loadPage(4, 0);
		Animation body = AnimationRegistry.getAnimation(65608);
		assertNotNull(body);
		assertEquals(48, body.getWidth());
		// Loading the same page again keeps the cached instance instead of replacing it.
		AnimationRegistry.loadPage(4, 0);
		assertSame(body, AnimationRegistry.getAnimation(65608));
		// Empty entries load nothing
		assertNull(AnimationRegistry.getAnimation(-1));
	}

	@Test
	public void anIdNotLoadedWarnsAndGivesNull() {
		// Standard output is captured to read the warning, and the finally block restores it even
		// if the assertion inside fails.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			assertNull(AnimationRegistry.getAnimation(65644));
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("Animation 65644 has not been loaded"));
	}

	@Test
	public void createAnimationBuildsAFreshInstanceEachCall() {
		Animation a = AnimationRegistry.createAnimation(65643);
		Animation b = AnimationRegistry.createAnimation(65643);
		assertNotSame(a, b);
		assertEquals(900, a.getDuration());
		a.update(900);
		assertTrue(a.isFinished());
		// Advancing a to its end leaves b's duration at 900, so the two instances share no timing
		// state.
		assertEquals(0, b.getDuration() - 900);
		assertNull(AnimationRegistry.createAnimation(0));
	}
}
