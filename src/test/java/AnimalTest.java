/*
 * Tests the Animal's timed state machine by building one from eight animations and stepping its
 * update in fixed time slices. The helpers share one pattern: create an animal, set the public
 * fields state, order, effectActive or params directly, then call update and read the fields back.
 * The cases cover the opening descent, attack slot order in each mode, sinking, the cut-short
 * round end, out-of-range orders and health percentage. Stage.targetDefeated is static and shared
 * across tests, so the sinking case clears it before and after use.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

public class AnimalTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	/**
	 * Every animal is built from the same eight animation ids, in the same order, so the sprite
	 * list always matches what the constructor expects.
	 */
	private static Animal animal(int mode, int health) {
		int[] ids = { 65608, 65688, 65611, 65617, 65620, 65669, 65667, 65670 };
		Animation[] sprites = new Animation[ids.length];
		for (int i = 0; i < ids.length; i++) {
			sprites[i] = AnimationRegistry.createAnimation(ids[i]);
		}
		// The wrap width is fixed before construction and layout, so every test lays out the
		// animal at the same width.
		ScreenInfo.wrapWidth = 176;
		Animal a = new Animal(mode, sprites, health, mode == 0 ? 1 : 3);
		a.initLayout();
		return a;
	}

	/**
	 * Steps in 100 ms slices; for example, run(a, 2200) makes 22 calls.
	 */
	private static void run(Animal a, int ms) {
		for (int t = 0; t < ms; t += 100) {
			a.update(100);
		}
	}

	@Test
	public void descendsForTwoSecondsThenIdles() {
		Animal a = animal(0, 3);
		run(a, 1000);
		// After 1 s the animal is still in its opening state -1, and it reaches state 6 only once
		// a further 1.2 s has passed.
		assertEquals(-1, a.state);
		run(a, 1200);
		assertEquals(6, a.state);
		assertTrue(a.posY >= 0);
	}

	/** The slots an attack shows, in order, each change once. */
	private static String attack(int mode, int[] order) {
		Animal a = animal(mode, 3);
		a.state = 3;
		a.order = order;
		StringBuilder seen = new StringBuilder();
		String last = "";
		// At most 100 steps of 100 ms, so 10 s, before the state-7 assertion below fails a stalled
		// attack. A result such as "12 0" means slots 1 and 2 were active together, then slot 0
		// alone.
		for (int i = 0; i < 100 && a.state == 3; i++) {
			a.update(100);
			String now = "";
			for (int s = 0; s < a.slotActive.length; s++) {
				now += a.slotActive[s] ? s : "";
			}
			if (now.length() > 0 && !now.equals(last)) {
				seen.append(seen.length() > 0 ? " " : "").append(now);
			}
			last = now;
		}
		assertEquals(7, a.state);
		return seen.toString();
	}

	@Test
	public void attackSlotsRunInOrderPerMode() {
		assertEquals("0", attack(0, Animal.PERMUTATIONS[0]));
		assertEquals("12 0", attack(1, Animal.PERMUTATIONS[2]));
		assertEquals("1 2 0", attack(2, Animal.PERMUTATIONS[3]));

		// In mode 1 slots 1 and 2 share one animation, which a step advances once
		Animal shared = animal(1, 3);
		shared.state = 3;
		shared.order = Animal.PERMUTATIONS[3];
		shared.update(500);
		assertTrue(shared.slotActive[1]);
		assertFalse(shared.targets[1].isFinished());
	}

	@Test
	public void sinkingEndsInState9AndDefeatsOnlyTheSpecialTarget() {
		Stage.targetDefeated = false;
		Animal a = animal(0, 3);
		run(a, 2200);
		// The animal has idled for 2.2 s before state 5 is forced. It is still sinking 3 s later
		// and reaches state 9 after 2 s more.
		a.state = 5;
		run(a, 3000);
		assertEquals(5, a.state);
		assertTrue(a.posY < 0);
		run(a, 2000);
		assertEquals(9, a.state);
		assertFalse(Stage.targetDefeated);

		Animal special = animal(2, 3);
		special.state = 5;
		special.update(100);
		assertTrue(Stage.targetDefeated);
		Stage.targetDefeated = false;
	}

	@Test
	public void hitEffectEndingCutsTheRoundEndShort() {
		Animal a = animal(0, 3);
		a.state = 7;
		// Without the hit effect, 510 ms in state 7 is not enough to leave it.
		a.update(500);
		a.update(10);
		assertEquals(7, a.state);

		Animal hit = animal(0, 3);
		hit.state = 7;
		hit.effectActive = true;
		// Once the effect ends during this step, the very next 10 ms step moves the animal on to
		// state 4.
		hit.update(500);
		assertFalse(hit.effectActive);
		hit.update(10);
		assertEquals(4, hit.state);
	}

	@Test
	public void anOrderOutOfRangeIsAFreshZeroOrder() {
		Animal a = animal(0, 3);
		// An index in range returns the shared PERMUTATIONS row itself. Index 6 gets a new zeroed
		// array of length 3 on every call.
		assertSame(Animal.PERMUTATIONS[2], a.getOrder(2));
		int[] out = a.getOrder(6);
		assertArrayEquals(new int[3], out);
		assertNotSame(out, a.getOrder(6));
	}

	@Test
	public void healthPercentTruncates() throws Exception {
		Animal a = animal(0, 120);
		a.params[0] = 37;
		// getHealthPercent is private, so the test calls it through reflection.
		Method percent = Animal.class.getDeclaredMethod("getHealthPercent");
		percent.setAccessible(true);
		// 37 of 120 is 30.8 percent, which comes back as 30.
		assertEquals(30, percent.invoke(a));
	}
}
