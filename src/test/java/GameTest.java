/*
 * Plays the game end to end through Phone on the shared emulator: level select and locking,
 * clearing and losing a level, the pause menu, bonus rounds, special levels, saved progress and
 * the held frame clock. Each test sets the static fields of Game, GameScreen and Player that it
 * depends on, then drives screens by number. The @After method sets the game back to unpaid and
 * the cheat off, because saving and the score table depend on these two.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class GameTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	/**
	 * Status 4 is the unpaid state, so later tests only save progress when they set the paid state
	 * themselves.
	 */
	@After
	public void unpaid() {
		Device.getExtraMenu().setStatus(4);
		GameScreen.cheatUnlocked = false;
	}

	/**
	 * Game's level field is private and is read from the live gameLogic.
	 */
	private static int level() throws Exception {
		return ((Integer) Phone.field(Game.class, GameScreen.gameLogic, "level")).intValue();
	}

	private static GameScreen newScreen() {
		return new GameScreen((GameController) GameBase.getInstance(), GameScreen.labelsA, GameScreen.selectedLayout,
				GameScreen.itemLayout);
	}

	@Test
	public void levelSelectShowsLockedLevelsAndTheLastPlayed() throws Exception {
		// Level 2 is open and level 3 has status 2. In the view, status 2 shows as state 1, and
		// choosing level 3 stays on screen 15.
		GameScreen.levelStatus[2] = 0;
		GameScreen.levelStatus[3] = 2;
		Game.selectedLevel = 2;
		Phone.go(15);
		assertEquals(2, Phone.view().getSelectedIndex());
		assertEquals(1, ((int[]) Phone.field(DefaultView.class, Phone.view(), "states"))[3]);
		Phone.choose(3);
		Phone.run(() -> { });
		assertEquals(15, Engine.getScreen());

		GameScreen.cheatUnlocked = true;
		// With the cheat on, key 55 opens every level, so no entry has status 2 left.
		Phone.key(55);
		for (int i = 0; i < 20; i++) {
			assertTrue(GameScreen.levelStatus[i] != 2);
		}
	}

	@Test
	public void aClearedLevelOpensTheNextAndShowsTheTable() throws Exception {
		// Level 1 starts at status 2. Clearing level 0 sets level 0 to 1 and level 1 to 3, adds to
		// the level count and costs no life.
		GameScreen.levelStatus[1] = 2;
		Game.levelScores[0] = 0;
		Game.levelNumber = 0;
		Phone.play(0);
		assertEquals(0, Phone.animal().params[6]);
		assertEquals(65543, Device.music);
		int lives = Game.lives;
		Phone.shootDown();
		assertEquals(1, GameScreen.levelStatus[0]);
		assertEquals(3, GameScreen.levelStatus[1]);
		assertTrue(Game.levelScores[0] > 0);
		assertEquals(1, Game.levelNumber);
		assertEquals(lives, Game.lives);
		// The level count entered the high-score table, which shows next
		Phone.waitFor(36);
		Phone.key(53);
		Phone.waitFor(15);
	}

	@Test
	public void attacksWithNoHitCostTheLivesAndEndTheSession() throws Exception {
		// Two lives and no firing: each attack takes one, and the session ends when they run out.
		Game.lives = 2;
		Phone.play(1);
		Phone.until(() -> Game.lives == 1);
		Phone.until(() -> Engine.getScreen() != 32);
		assertEquals(0, Game.lives);
		assertFalse(Game.levelCleared);
		assertNull(Phone.animal());
		// The lost session goes back to the play menu, whose continue gives the lives back
		Phone.waitFor(3);
		Phone.play(0);
		assertEquals(2, Game.lives);
		// A lost session whose level count ranks goes through the table to the play menu too
		Game.lives = 1;
		Game.levelNumber = 99;
		Phone.waitFor(36);
		Phone.key(53);
		Phone.waitFor(3);
	}

	@Test
	public void pauseMenuResumesTogglesSoundShowsHelpAndQuits() throws Exception {
		Phone.play(0);
		// Command 7 opens the pause menu (screen 10), and item 0 resumes play on screen 32.
		Phone.command(7);
		Phone.waitFor(10);
		Phone.choose(0);
		Phone.waitFor(32);
		// A pause of the MIDlet during play comes back on the pause menu
		Phone.run(() -> GameBase.getInstance().pauseApp());
		Phone.run(() -> GameBase.getInstance().startApp());
		Phone.waitFor(10);
		// Item 1 toggles the sound between mode 0, with the music stopped, and mode 3.
		Phone.choose(1);
		assertEquals(0, Device.getSoundMode());
		assertEquals(-1, Device.music);
		Phone.choose(1);
		assertEquals(3, Device.getSoundMode());
		// Help (screen 65536) goes back to the pause menu, and item 6 quits to the main menu,
		// releasing the animal.
		Phone.choose(5);
		Phone.waitFor(65536);
		Phone.command(2);
		Phone.waitFor(10);
		Phone.choose(6);
		Phone.waitFor(0);
		assertNull(Phone.animal());
	}

	@Test
	public void aPauseDuringTheIntroStaysInTheGame() throws Exception {
		GameScreen.levelStatus[0] = 0;
		Phone.go(3);
		Phone.choose(0);
		Phone.waitFor(15);
		Phone.choose(0);
		Phone.waitFor(65537);
		Phone.key(53);
		Phone.waitFor(32);
		// Game.state 1 is the intro; the two empty frames after resume give any screen change time
		// to show.
		assertEquals(1, Game.state);
		Phone.run(() -> GameBase.getInstance().pauseApp());
		Phone.run(() -> GameBase.getInstance().startApp());
		Phone.run(() -> { });
		Phone.run(() -> { });
		assertEquals(32, Engine.getScreen());
		Phone.command(7);
		Phone.waitFor(10);
		Phone.choose(6);
		Phone.waitFor(0);
	}

	@Test
	public void bonusRoundsGoOnWhenClearedAndEndWhenLost() throws Exception {
		Phone.go(3);
		// Item 2 of the play menu starts bonus mode, whose first level is bonusStages[0].
		Phone.choose(2);
		Phone.waitFor(65537);
		Phone.key(53);
		Phone.waitFor(32);
		Phone.until(() -> Phone.animal() != null);
		assertEquals(1, GameScreen.gameLogic.getMode());
		assertEquals(Device.bonusStages[0], level());
		Phone.key(53);
		Phone.shootDown();
		// A cleared bonus round stays on screen 32 and moves on to the next bonus stage. The round
		// that follows is not fired on, so it is lost and returns to screen 3 with no bonus lives
		// left.
		Phone.until(() -> Game.bonusRounds == 1 && Phone.animal() != null);
		assertEquals(32, Engine.getScreen());
		assertEquals(Device.bonusStages[1], level());
		Phone.until(() -> Engine.getScreen() == 3);
		assertEquals(0, Game.bonusLives);
	}

	@Test
	public void bonusStagesWrapAfterTheLast() throws Exception {
		AnimationRegistry.loadPage(4, 0);
		GameScreen.bonusMode = true;
		Phone.run(() -> GameScreen.gameLogic.restart());
		Game.levelCleared = true;
		// The last bonus stage is cleared, so stepping through screen 32's entry steps 0 to 7 must
		// wrap to stage 0 and count one more round.
		Game.bonusStage = Device.bonusStages.length - 1;
		int rounds = Game.bonusRounds;
		GameScreen screen = Phone.screen();
		Phone.run(() -> {
			for (int n = 0; n < 8; n++) {
				screen.enterStep(32, n);
			}
		});
		assertEquals(0, Game.bonusStage);
		assertEquals(rounds + 1, Game.bonusRounds);
		assertEquals(Device.bonusStages[0], level());
		assertFalse(Game.levelCleared);
		// Releases the game and leaves bonus mode, so later tests start in normal play.
		Phone.run(() -> GameScreen.gameLogic.release());
		GameScreen.bonusMode = false;
	}

	@Test
	public void specialLevelsHaveTheirMusicAndAnimalAndTheLastCompletesTheGame() throws Exception {
		Game.gameCompleted = false;
		// Level 19 has its own music, an animal with params[6] of 2, and clearing it sets
		// gameCompleted and Player.powered.
		Phone.play(19);
		assertEquals(65544, Device.music);
		assertEquals(2, Phone.animal().params[6]);
		Phone.shootDown();
		assertTrue(Game.gameCompleted);
		assertTrue(Player.powered);
		Player.powered = false;
		Phone.until(() -> Engine.getScreen() != 32);
	}

	@Test
	public void progressIsSavedOnlyWhenPaidAndReadBackFieldForField() throws Exception {
		// A null record clears the saved game, so a record found later proves that a save took
		// place. While unpaid, going to screens 0 and 15 writes nothing.
		Device.saveRecord("gamedata", null, 1);
		Phone.go(0);
		Phone.go(15);
		assertNull(Device.loadRecord("gamedata"));

		Device.getExtraMenu().setStatus(0);
		GameScreen.currentLevel = 3;
		GameScreen.levelStatus[3] = 3;
		Game.score = 1234;
		Game.gameCompleted = true;
		Game.lives = 4;
		Player.powered = true;
		Game.continues = 2;
		Game.selectedLevel = 3;
		Game.levelScores[3] = 77;
		// With the game paid, entering screen 4 saves. The fields are then zeroed so that a new
		// GameScreen can only get them back from the record.
		Phone.go(4);
		assertNotNull(Device.loadRecord("gamedata"));

		GameScreen.currentLevel = 0;
		GameScreen.levelStatus[3] = 2;
		Game.score = 0;
		Game.gameCompleted = false;
		Game.lives = 0;
		Player.powered = false;
		Game.continues = 0;
		Game.selectedLevel = 0;
		Game.levelScores[3] = 0;
		newScreen();
		assertEquals(3, GameScreen.currentLevel);
		assertEquals(3, GameScreen.levelStatus[3]);
		assertEquals(1234, Game.score);
		assertTrue(Game.gameCompleted);
		assertEquals(4, Game.lives);
		assertTrue(Player.powered);
		assertEquals(2, Game.continues);
		assertEquals(3, Game.selectedLevel);
		assertEquals(77, Game.levelScores[3]);

		// A cut-short record starts over and is deleted
		Record cut = Record.create();
		cut.writeByte(0);
		cut.writeInt(5);
		Device.saveRecord("gamedata", cut, 0);
		newScreen();
		assertEquals(0, GameScreen.currentLevel);
		assertEquals(0, GameScreen.levelStatus[0]);
		assertEquals(2, GameScreen.levelStatus[3]);
		assertEquals(0, Game.score);
		assertEquals(0, Game.levelScores[3]);
		assertNull(Device.loadRecord("gamedata"));
		Player.powered = false;
		Phone.go(0);
	}

	@Test
	public void skipFrameHoldsTheGameClockForOneFrame() throws Exception {
		Phone.play(0);
		final int[] times = new int[4];
		// The 60 ms sleeps make real time pass, so a clock that was not held would have moved by
		// the next frame.
		Phone.run(() -> {
			sleep();
			GameBase.skipFrame();
			times[0] = Engine.getClock().time;
		});
		Phone.run(() -> times[1] = Engine.getClock().time);
		Phone.run(() -> {
			sleep();
			times[2] = Engine.getClock().time;
		});
		Phone.run(() -> times[3] = Engine.getClock().time);
		assertEquals(times[0], times[1]);
		assertTrue(times[3] > times[2]);
		// Leaves play through the pause menu's quit, so later tests start from the main menu.
		Phone.command(7);
		Phone.waitFor(10);
		Phone.choose(6);
		Phone.waitFor(0);
	}

	private static void sleep() {
		try {
			Thread.sleep(60);
		} catch (InterruptedException e) {
		}
	}
}
