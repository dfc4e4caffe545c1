/*
 * Runs the phone through its first start by pressing keys and waiting between steps. It checks the
 * shown text, the stored settings record and the sound mode.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {

	@BeforeClass
	public static void start() throws Exception {
		// Starts the phone once for the whole class, so the single test below begins at the first
		// start.
		Phone.start();
	}

	@Test
	public void firstStartAsksLanguageAndSoundThenShowsTheSplashScreens() throws Exception {
		Phone.waitFor(8);
		// Moving loads the highlighted language at once
		Phone.key(56);
		assertEquals("S\u00ed", Device.getText(3));
		// Moving back restores the first language, which shows that text 3 follows the highlight.
		Phone.key(50);
		assertEquals("Yes", Device.getText(3));
		Phone.key(53);
		Phone.waitFor(7);
		// Confirming the language with 53 and waiting must have stored the settings record.
		assertNotNull(Device.loadRecord("settings"));
		Phone.key(53);
		// The second press of 53 answers the sound question, which gives mode 3.
		assertEquals(3, Device.getSoundMode());
		Phone.waitFor(24);
		// Key 5 ends the first splash screen, the second one ends with its animation
		Phone.key(53);
		Phone.waitFor(25);
		Phone.waitFor(0);
	}
}
