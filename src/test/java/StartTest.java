import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	@Test
	public void startReachesTheSplashScreensAndTheMainMenu() throws Exception {
		Phone.waitFor(8);
		Phone.key(53);
		Phone.waitFor(7);
		Phone.key(53);
		Phone.waitFor(24);
		Phone.waitFor(25);
		Phone.waitFor(0);
	}

	@Test
	public void pauseStopsTheMusicAndResumeChoosesItAgain() throws Exception {
		Phone.go(0);
		assertEquals(65541, Device.music);
		Phone.run(() -> GameBase.getInstance().pauseApp());
		assertEquals(-1, Device.music);
		Thread.sleep(200);
		Phone.run(() -> GameBase.getInstance().startApp());
		Phone.waitFor(0);
		assertEquals(65541, Device.music);
	}
}
