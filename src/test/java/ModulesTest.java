/*
 * Tests ScoreMenu's high-score table, whose record holds a count byte followed by one int per
 * entry, together with the more-games pages of ConfirmDialog and the purchase screens. table
 * decodes the record so each test can compare the order directly. The cheat test checks that a
 * cheated session never reaches the table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ModulesTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	/** The table as its record holds it. */
	private static String table() throws Exception {
		Record r = Device.loadRecord("scores");
		StringBuilder s = new StringBuilder();
		for (int n = r.readByte(), i = 0; i < n; i++) {
			s.append(i > 0 ? " " : "").append(r.readInt());
		}
		return s.toString();
	}

	/**
	 * Submits each value as its own single-value entry under the label "Lvl.".
	 */
	private static void submit(int... values) {
		for (int i = 0; i < values.length; i++) {
			Device.getScoreMenu().submit(0, new int[] { values[i] }, "Lvl.");
		}
	}

	@Test
	public void highScoresShowTheTableInOrderAndLeaveWithBack() throws Exception {
		Device.getScoreMenu().reset();
		// Submitted 3, 5, 1, the values are stored highest first.
		submit(3, 5, 1);
		assertEquals("5 3 1", table());
		Phone.go(0);
		Phone.choose(4);
		Phone.waitFor(26);
		Phone.command(2);
		Phone.waitFor(0);
	}

	@Test
	public void aFullTableKeepsEqualEntriesAboveAndDropsItsLastRow() throws Exception {
		ScoreMenu scores = Device.getScoreMenu();
		scores.reset();
		// A full table has five rows. The second 3 goes in below the existing 3 and pushes out 1,
		// and hasFeature(1) shows it was entered. A new 2 ties the last row, and since ties stay
		// below older entries it is not entered, nor is 0.
		submit(5, 4, 3, 2, 1);
		submit(3);
		assertTrue(scores.hasFeature(1));
		assertEquals("5 4 3 3 2", table());
		submit(2);
		assertFalse(scores.hasFeature(1));
		submit(0);
		assertFalse(scores.hasFeature(1));
		// A new table reads the same entries back from the record
		new ScoreMenu().submit(0, new int[] { 9 }, "Lvl.");
		assertEquals("9 5 4 3 3", table());
	}

	@Test
	public void theCheatKeepsASessionOutOfTheTable() throws Exception {
		Device.getScoreMenu().reset();
		GameScreen.cheatUnlocked = true;
		try {
			Game.levelNumber = 0;
			Game.levelScores[0] = 0;
			Phone.play(0);
			Phone.shootDown();
			// Not submitted (13), with a new best score for the level: the new-record screen
			Phone.waitFor(43);
			assertEquals("", table());
			// Key 53 moves from the new-record screen to screen 33, then to the level menu (15).
			Phone.key(53);
			Phone.waitFor(33);
			Phone.key(53);
			Phone.waitFor(15);
		} finally {
			GameScreen.cheatUnlocked = false;
		}
	}

	@Test
	public void moreGamesPagesBrowseAndOpenALink() throws Exception {
		Phone.go(0);
		// The settings record is cleared, so the record found after opening the pages shows that
		// opening them saved the settings.
		Device.saveRecord("settings", null, 1);
		Phone.go(27);
		assertTrue(Device.loadRecord("settings") != null);
		// Key 54 goes forward and key 52 goes back. With the two links of the property, page 1
		// wraps to 0 in both directions.
		Phone.key(54);
		assertEquals(1, Phone.field(ConfirmDialog.class, null, "page"));
		Phone.key(54);
		assertEquals(0, Phone.field(ConfirmDialog.class, null, "page"));
		Phone.key(52);
		assertEquals(1, Phone.field(ConfirmDialog.class, null, "page"));

		// A link that fails to open keeps the page, with a message
		Phone.run(() -> {
			try {
				// Clearing the MIDlet instance makes opening the link fail. The instance is
				// restored straight away, on the same display-thread call.
				java.lang.reflect.Field app = GameBase.class.getDeclaredField("instance");
				app.setAccessible(true);
				Object midlet = app.get(null);
				app.set(null, null);
				ConfirmDialog.keyEvent(53, 0);
				app.set(null, midlet);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertEquals(Boolean.TRUE, Phone.field(ConfirmDialog.class, null, "failed"));
		assertEquals(27, Engine.getScreen());

		Phone.go(28);
		int music = Device.music;
		// On the last page, key 53 opens the link and returns to the main menu with item 7
		// selected.
		Phone.key(53);
		Phone.waitFor(0);
		assertEquals(7, Phone.view().getSelectedIndex());
		// An opened link keeps the music as it was
		assertEquals(music, Device.music);
	}

	@Test
	public void noLinksEndThePagesAtOnce() throws Exception {
		// Without the More-Games property there are no pages, and screen 27 passes straight on to
		// screen 0. The finally block restores the property for other tests.
		Phone.property("More-Games", null);
		try {
			Phone.go(27);
			Phone.waitFor(0);
		} finally {
			Phone.property("More-Games", "http://localhost:9/first http://localhost:9/second");
		}
	}

	@Test
	public void purchaseScreensAnswerUnpaidAndTheGameStaysADemo() throws Exception {
		Phone.go(0);
		Phone.choose(0);
		Phone.waitFor(29);
		// Both purchase screens are passed with key 53. Status 4 means still unpaid, so the play
		// menu's first label remains text 24.
		Phone.key(53);
		Phone.waitFor(31);
		Phone.key(53);
		Phone.waitFor(0);
		assertEquals(4, Device.getExtraMenu().getStatus());
		Phone.choose(2);
		Phone.waitFor(3);
		assertEquals(Device.getText(24), ((String[]) Phone.field(DefaultView.class, Phone.view(), "labels"))[0]);
	}
}
