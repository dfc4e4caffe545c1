/*
 * Tests the menu screens through Phone: settings records, sound and language choices, main menu
 * items and where each leads, resetting progress, music per screen, help, the cheat code and the
 * gradient fill. Several tests build a GameScreen directly, because its constructor reads the
 * settings and game records back. Tests that change the language, sound or cheat set them back
 * before ending, since all tests share one running MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	/**
	 * The constructor reads the settings and game records, so a new screen shows what was saved.
	 */
	private static GameScreen newScreen() {
		return new GameScreen((GameController) GameBase.getInstance(), GameScreen.labelsA, GameScreen.selectedLayout,
				GameScreen.itemLayout);
	}

	private static Object field(GameScreen s, String name) throws Exception {
		return Phone.field(GameScreen.class, s, name);
	}

	/**
	 * Writes a settings record of a language byte followed by the more-games flag; the cut-short
	 * form leaves the flag out.
	 */
	private static void saveSettings(int language, boolean moreGamesSeen, boolean cutShort) {
		Record r = Record.create();
		r.writeByte(language);
		if (!cutShort) {
			r.writeBoolean(moreGamesSeen);
		}
		Device.saveRecord("settings", r, 1);
	}

	@Test
	public void settingsAreReadBackAndABadLanguageBecomesTheFirst() throws Exception {
		Record saved = Device.loadRecord("settings");
		GameScreen s = newScreen();
		java.lang.reflect.Field index = GameScreen.class.getDeclaredField("languageIndex");
		java.lang.reflect.Field flag = GameScreen.class.getDeclaredField("moreGamesSeen");
		index.setAccessible(true);
		flag.setAccessible(true);
		index.set(s, new Integer(1));
		flag.set(s, Boolean.TRUE);
		// saveSettings is private and is called through reflection to write the chosen values.
		java.lang.reflect.Method save = GameScreen.class.getDeclaredMethod("saveSettings");
		save.setAccessible(true);
		save.invoke(s);

		GameScreen again = newScreen();
		assertEquals(1, index.get(again));
		assertEquals(Boolean.TRUE, flag.get(again));
		assertEquals(1, Device.getLanguageIndex());
		// A later start with the record does not ask for the language
		assertFalse(again.isActive(44));

		// Languages 7 and -1 are out of range and fall back to index 0.
		saveSettings(7, true, false);
		assertEquals(0, index.get(newScreen()));
		saveSettings(-1, true, false);
		assertEquals(0, index.get(newScreen()));

		// A cut-short record keeps what was read before its end
		saveSettings(1, true, true);
		GameScreen cut = newScreen();
		assertEquals(1, index.get(cut));
		assertEquals(Boolean.FALSE, flag.get(cut));

		// Language 0 puts English text back for the tests that follow.
		saveSettings(0, false, false);
		newScreen();
		assertEquals("Yes", Device.getText(3));
	}

	@Test
	public void soundNoTurnsTheSoundOff() throws Exception {
		// Screen 7 asks about sound. Item 1 (no) sets mode 0, item 0 sets mode 3, and both go on
		// to screen 24.
		Phone.go(7);
		Phone.choose(1);
		assertEquals(0, Device.getSoundMode());
		Phone.waitFor(24);
		Phone.go(7);
		Phone.choose(0);
		assertEquals(3, Device.getSoundMode());
		Phone.waitFor(24);
	}

	@Test
	public void mainMenuShowsItsItemsByTheRulesAndEachLeadsToItsScreen() throws Exception {
		Phone.go(0);
		assertEquals(Arrays.asList(0, 1, 2, 3, 4, 6, 9), Phone.items());
		// Pairs of main menu item and the screen it opens. Item 0 goes to screen 29, whose back
		// command leads to screen 31, which needs a second back.
		int[][] targets = { { 0, 29 }, { 2, 3 }, { 3, 4 }, { 4, 26 }, { 6, 65536 }, { 1, 27 } };
		for (int i = 0; i < targets.length; i++) {
			Phone.choose(targets[i][0]);
			Phone.waitFor(targets[i][1]);
			Phone.command(2);
			if (Engine.getScreen() == 29) {
				Phone.waitFor(31);
				Phone.command(2);
			}
			Phone.waitFor(0);
		}
		// Once the more-games pages were opened, item 7 stands in for item 1
		assertEquals(Arrays.asList(0, 2, 3, 4, 6, 7, 9), Phone.items());
		Phone.choose(7);
		Phone.waitFor(28);
		Phone.command(2);
		Phone.waitFor(0);
		assertEquals(7, Phone.view().getSelectedIndex());
	}

	@Test
	public void soundChoiceSwitchesTheMusicOffAndOn() throws Exception {
		Phone.go(4);
		// Item 0's value 1 means the sound is on. Each choice toggles between mode 0, with the
		// music stopped, and mode 3, with music 65542 playing.
		assertEquals(1, Phone.view().getItemValue(0));
		Phone.choose(0);
		assertEquals(0, Device.getSoundMode());
		assertEquals(-1, Device.music);
		Phone.choose(0);
		assertEquals(3, Device.getSoundMode());
		assertEquals(65542, Device.music);
	}

	@Test
	public void languageChangesTheMenusAndIsSavedOnlyOnARealChange() throws Exception {
		Phone.go(4);
		Phone.choose(4);
		Phone.waitFor(9);
		// Choosing the language already in use leaves the cleared record empty, so nothing was
		// saved.
		Device.saveRecord("settings", null, 1);
		Phone.choose(0);
		Phone.waitFor(4);
		assertNull(Device.loadRecord("settings"));

		Phone.choose(4);
		Phone.waitFor(9);
		// Choosing language 1 saves it and rebuilds the options labels in that language. Choosing
		// 0 afterwards restores English for later tests.
		Phone.choose(1);
		Phone.waitFor(4);
		assertEquals(1, Device.loadRecord("settings").readByte());
		assertEquals("Opciones", Phone.field(DefaultView.class, Phone.view(), "title"));
		assertEquals("Idioma", ((String[]) Phone.field(DefaultView.class, Phone.view(), "labels"))[4]);

		Phone.choose(4);
		Phone.waitFor(9);
		Phone.choose(0);
		Phone.waitFor(4);
		assertEquals("Language", ((String[]) Phone.field(DefaultView.class, Phone.view(), "labels"))[4]);
	}

	@Test
	public void leavingOptionsSavesTheSettings() throws Exception {
		Phone.go(4);
		// The record is cleared first, so the record found after the back command comes from
		// leaving the options.
		Device.saveRecord("settings", null, 1);
		Phone.command(2);
		Phone.waitFor(0);
		assertNotNull(Device.loadRecord("settings"));
	}

	@Test
	public void resetProgressAsksAndOnlyYesDeletesTheSavedGameAndTheScores() throws Exception {
		// A score entry and a game record exist before the reset, so each can be seen going away.
		Device.getScoreMenu().submit(0, new int[] { 4 }, "Lvl.");
		Record game = Record.create();
		game.writeByte(0);
		Device.saveRecord("gamedata", game, 0);
		Phone.go(4);
		Phone.choose(5);
		Phone.waitFor(17);
		// Screen 17 asks for confirmation: item 1 (no) keeps the game record, and item 0 (yes)
		// deletes it and empties the score table.
		Phone.choose(1);
		Phone.waitFor(4);
		assertNotNull(Device.loadRecord("gamedata"));
		Phone.choose(5);
		Phone.waitFor(17);
		Phone.choose(0);
		Phone.waitFor(4);
		assertNull(Device.loadRecord("gamedata"));
		assertEquals(0, Device.loadRecord("scores").readByte());
	}

	@Test
	public void musicFollowsTheScreenAndPauseStopsIt() throws Exception {
		Phone.go(3);
		// Screens 3 and 0 play 65541 and screen 4 plays nothing. A MIDlet pause stops the music,
		// and resuming brings it back once the screen has run again.
		assertEquals(65541, Device.music);
		Phone.go(4);
		assertEquals(-1, Device.music);
		Phone.go(0);
		assertEquals(65541, Device.music);
		Phone.run(() -> GameBase.getInstance().pauseApp());
		assertEquals(-1, Device.music);
		Phone.run(() -> GameBase.getInstance().startApp());
		Phone.waitFor(0);
		assertEquals(65541, Device.music);
	}

	@Test
	public void helpOpensAndReturnsWhereItCameFrom() throws Exception {
		Phone.go(0);
		Phone.choose(6);
		Phone.waitFor(65536);
		Phone.command(2);
		Phone.waitFor(0);
	}

	@Test
	public void cheatCodeOnTheMainMenuShowsAPopupForTwoSeconds() throws Exception {
		Phone.go(0);
		// The five-key cheat code. The popup lasts about 2 s, so after sleeping 2.5 s one more
		// frame clears it.
		int[] keys = { 50, 52, 52, 56, 54 };
		for (int i = 0; i < keys.length; i++) {
			Phone.key(keys[i]);
		}
		assertTrue(GameScreen.cheatUnlocked);
		assertNotNull(field(Phone.screen(), "popup"));
		Thread.sleep(2500);
		Phone.run(() -> { });
		assertNull(field(Phone.screen(), "popup"));
		GameScreen.cheatUnlocked = false;

		// Without the app property the keys do nothing
		Phone.property("Cheats", null);
		try {
			for (int i = 0; i < keys.length; i++) {
				Phone.key(keys[i]);
			}
			assertFalse(GameScreen.cheatUnlocked);
		} finally {
			Phone.property("Cheats", "on");
		}
	}

	@Test
	public void cheatCodeNeedsFiveKeysInARow() throws Exception {
		GameScreen s = newScreen();
		// Across both arrays the keys run 52 52 56 54 50 52 53 52 56 54, which never contains the
		// five-key code, because the 53 breaks the only run that starts with 50.
		int[] tooFew = { 52, 52, 56, 54 };
		int[] broken = { 50, 52, 53, 52, 56, 54 };
		for (int i = 0; i < tooFew.length; i++) {
			s.keyEvent(0, tooFew[i], 0);
		}
		for (int i = 0; i < broken.length; i++) {
			s.keyEvent(0, broken[i], 0);
		}
		assertFalse(GameScreen.cheatUnlocked);
		int[] right = { 50, 52, 52, 56, 54 };
		for (int i = 0; i < right.length; i++) {
			s.keyEvent(0, right[i], 0);
		}
		assertTrue(GameScreen.cheatUnlocked);
		GameScreen.cheatUnlocked = false;
	}

	@Test
	public void gradientCutsItsLastBandToTheRowsLeft() throws Exception {
		Image img = Image.createImage(4, 12);
		// Fills 10 of the 12 rows in bands of 4: rows 0 to 3, 4 to 7, and 8 to 9, the last band
		// cut to the two rows left. Rows 10 and 11 stay white.
		GameScreen.fillGradient(img.getGraphics(), 0, 0, 4, 10, 0x000000, 0x0000ff, 4);
		int[] column = new int[12];
		img.getRGB(column, 0, 1, 0, 0, 1, 12);
		// Bands start at rows 0, 4 and 8 with the colour of their top row: 255 * row / 9
		assertEquals(0, column[3] & 0xff);
		// 255 × 4 / 9 = 113 and 255 × 8 / 9 = 226 in integer division.
		assertEquals(255 * 4 / 9, column[4] & 0xff);
		assertEquals(255 * 8 / 9, column[9] & 0xff);
		assertEquals(0xffffff, column[10] & 0xffffff);
	}
}
