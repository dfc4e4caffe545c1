/*
 * Chooses the exit item on the main menu and checks that the MIDlet is marked as exiting and that
 * the game record was saved on the way out.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {

	@Test
	public void exitSavesAndEndsTheMidlet() throws Exception {
		Phone.go(0);
		// Saving happens only for a paid game: the test's own call sets it paid.
		Device.getExtraMenu().setStatus(0);
		Device.saveRecord("gamedata", null, 1);
		Phone.choose(9);
		// Polls for up to 300 × 10 ms, about 3 s, because the exit is carried out on the display
		// thread.
		for (int i = 0; i < 300 && !GameBase.getInstance().exiting; i++) {
			Thread.sleep(10);
		}
		assertTrue(GameBase.getInstance().exiting);
		assertNotNull(Device.loadRecord("gamedata"));
		Thread.sleep(500);
	}
}
