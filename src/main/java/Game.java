/*
 * Runs one level and the session totals around it. restart or newGame comes first, then step(0) to
 * step(7) in order, since step 3 needs the sprites of step 2 and step 4 needs the Animal of step
 * 3. After that, update moves the message phase, the Animal's attack rounds and the bonus timer,
 * keyEvent turns and fires, and paint draws the world and the HUD. The phases run from the intro 1
 * to play 0, then to 2 (cleared) or 3 (game over), and update reports 2 once either has shown for
 * MESSAGE_TIME. The static state methods drive the pre-game screen through a holder array, apart
 * from any instance.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game session and its level. A level is a Stage with one Animal: keys 4 and 6 turn the
 * player, 5 fires at the Animal when it is in front. Its health gone, it sinks and the level is
 * cleared; an attack round of it with no hit on it costs a life. In bonus mode the rounds run
 * against time. update returns 1 for a pause, 2 when the level or the session ends.
 */
public class Game {

	/** The message phase: 0 playing, 1 the level's intro, 2 level cleared, 3 game over. */
	public static int state;
	/** A life was lost: its message shows for a while during play. */
	public static boolean overlayActive;
	/**
	 * The level last started in normal mode, set in step 0.
	 */
	public static int selectedLevel;
	public static int levelNumber;
	public static int score;
	/**
	 * Normal-mode lives: loseLife takes one, and the session ends at zero or below.
	 */
	public static int lives = 2;
	public static int continues = 1;
	public static int combo;
	/**
	 * The best score of each of the 20 levels, indexed by the zero-based level; clearLevel raises
	 * an entry when it is beaten.
	 */
	public static int[] levelScores = new int[20];
	public static boolean gameCompleted;
	public static boolean newRecord;
	public static boolean newBest;
	public static boolean levelCleared;
	/**
	 * Counts the rounds played, and roundTime shortens each bonus round by bonusTimeStep for every
	 * one.
	 */
	public static int bonusRounds;
	/**
	 * Index into Device.bonusStages of the stage that step 0 and nextBonusStage load.
	 */
	public static int bonusStage;
	/**
	 * Goes down by one each time a bonus round's timer runs out; the session ends when it reaches
	 * zero.
	 */
	public static int bonusAttempts;
	public static int bonusTime;
	public static int bonusTimeStep;
	public static int bonusLives;
	public static int bonusContinues;
	public static int bonusScore;

	/** The Animal's sprites by its sprite index, from the game's load group. */
	private static final int[] ANIMAL_SPRITES = { 65608, 65688, 65611, 65617, 65620, 65669, 65667, 65670 };
	/**
	 * Milliseconds that each message phase and the lost-life overlay stay on screen.
	 */
	private static final int MESSAGE_TIME = 1500;

	private Object[] titleLayout;
	private Object[] infoLayout;
	private Object[] textLayout;

	/**
	 * 0 for normal play, 1 for bonus; it picks which lives, score, power flag and timer are used.
	 */
	private int mode;
	private int level;
	/**
	 * Null until step 3 and after release; update and paint do nothing while it is null.
	 */
	private Animal animal;
	private Animation[] animalSprites;
	private Animation post;
	/**
	 * Milliseconds since state last changed; update compares it with MESSAGE_TIME.
	 */
	private int stateTime;
	private int overlayTime;
	/**
	 * Milliseconds until the next attack round; for example, a random value of 4500 gives 1000 +
	 * 4500 % 2000 = 1500.
	 */
	private int waitTime;
	/**
	 * The bonus round's countdown; it is set in every mode but only counted down in mode 1.
	 */
	private int timeLeft;
	private int levelScore;
	/**
	 * +1 while key 4 is held, -1 while key 6 is held, 0 otherwise; update scrolls by turning * ms
	 * / 8, so a 40 ms frame turns 5 px.
	 */
	private int turning;
	/**
	 * Cleared when a round starts and set by any hit, so update can tell a round that ended
	 * without one.
	 */
	private boolean hitInRound;
	private boolean pauseRequested;

	public Game(Object[] titleLayout, Object[] infoLayout, Object[] textLayout) {
		this.titleLayout = titleLayout;
		this.infoLayout = infoLayout;
		this.textLayout = textLayout;
	}

	/** Levels 5, 10, 15 and 20 are special: their own music and the Animal's third mode. */
	public static boolean isSpecialLevel(int i) {
		// Zero-based: levels 4, 9, 14 and 19 give 4 % 5 == 4, which the player sees as 5, 10, 15
		// and 20.
		return i % 5 == 4;
	}

	public int getLoadSteps() {
		// Matches the eight cases of step, 0 to 7.
		return 8;
	}

	public int getMode() {
		return mode;
	}

	/**
	 * Starts play at GameScreen.currentLevel, or the bonus rounds when bonus mode is on.
	 */
	public void restart() {
		mode = GameScreen.bonusMode ? 1 : 0;
		level = GameScreen.currentLevel;
		state = 0;
		overlayActive = false;
	}

	public void newGame() {
		mode = 0;
		score = 0;
		levelNumber = 0;
		combo = 0;
		state = 0;
	}

	public void quit() {
		release();
	}

	public void nextBonusStage() {
		// Only sets level; a load through step 0 reads bonusStage again itself.
		level = Device.bonusStages[bonusStage];
	}

	/**
	 * Builds the level in getLoadSteps() steps.
	 */
	public void step(int n) {
		switch (n) {
		case 0:
			// Frees the previous level's Animal and sprites before anything new is built.
			release();
			level = mode == 1 ? Device.bonusStages[bonusStage] : GameScreen.currentLevel;
			if (mode == 0) {
				selectedLevel = level;
			}
			// The world's half-width equals the screen width, so the world spans two screens and
			// Scene and Stage wrap into -width..width.
			ScreenInfo.wrapWidth = Engine.getWidth();
			Stage.scrollX = 0;
			Stage.targetDefeated = false;
			break;
		case 1:
			post = AnimationRegistry.getAnimation(65592);
			break;
		case 2:
			// These sprites must exist before case 3 hands them to the Animal.
			animalSprites = new Animation[ANIMAL_SPRITES.length];
			for (int i = 0; i < ANIMAL_SPRITES.length; i++) {
				animalSprites[i] = AnimationRegistry.getAnimation(ANIMAL_SPRITES[i]);
			}
			break;
		case 3:
			// The Animal's mode, health and slot count come from the level.
			int animalMode = isSpecialLevel(level) ? 2 : level < 5 ? 0 : 1;
			animal = new Animal(animalMode, animalSprites, 3 + level, animalMode == 0 ? 1 : 3);
			break;
		case 4:
			animal.initLayout();
			break;
		case 5:
			waitTime = 1000 + Engine.random() % 2000;
			break;
		case 6:
			levelScore = 0;
			combo = 0;
			timeLeft = roundTime();
			break;
		case 7:
			levelCleared = false;
			turning = 0;
			pauseRequested = false;
			// The level opens in the intro phase; update switches to play once stateTime reaches
			// MESSAGE_TIME.
			state = 1;
			stateTime = 0;
			break;
		}
	}

	public void release() {
		if (animal != null) {
			animal.release();
			animal = null;
		}
		animalSprites = null;
		post = null;
		// Resets the phase as well, so a released game shows no message.
		state = 0;
		overlayActive = false;
	}

	public int update(int ms) {
		// A pause is reported alone and only once; nothing else advances in that frame.
		if (pauseRequested) {
			pauseRequested = false;
			return 1;
		}
		if (animal == null) {
			return 0;
		}
		stateTime += ms;
		// Play is frozen during messages. The intro returns to play and reports 0, while cleared
		// and game over report 2 on every frame from MESSAGE_TIME on, for example at 1500 ms after
		// clearLevel.
		if (state != 0) {
			if (state == 1 && stateTime >= MESSAGE_TIME) {
				state = 0;
			}
			return state != 0 && stateTime >= MESSAGE_TIME ? 2 : 0;
		}
		// Keeps falling below zero after the overlay ends; overlayActive is true only while it is
		// positive.
		overlayTime -= ms;
		overlayActive = overlayTime > 0;
		Stage.turn(turning * ms / 8);

		// While the Animal waits in state 6, the countdown runs out, sets state 2 to start a
		// round, clears hitInRound and draws a new wait.
		if (animal.state == 6) {
			waitTime -= ms;
			if (waitTime <= 0) {
				animal.state = 2;
				animal.stateTime = 0;
				hitInRound = false;
				waitTime = 1000 + Engine.random() % 2000;
			}
		}
		// A move from state 3 to state 7 in this update ends a round; if no shot hit during it, a
		// life is lost.
		int before = animal.state;
		animal.update(ms);
		if (before == 3 && animal.state == 7 && !hitInRound) {
			loseLife();
		}
		// Stage.targetDefeated turns on the power flag of the current mode, which doubles what
		// fire takes from the Animal's params[0].
		if (Stage.targetDefeated) {
			if (mode == 0) {
				Player.powered = true;
			} else {
				Player.bonusPowered = true;
			}
		}
		// State 9 clears the level, so the bonus timer is not counted down in that frame.
		if (animal.state == 9) {
			clearLevel();
		} else if (mode == 1) {
			timeLeft -= ms;
			if (timeLeft <= 0) {
				// Each expiry uses up one attempt and restarts the timer at the now shorter
				// roundTime; the Animal's round itself is left as it is.
				bonusAttempts--;
				timeLeft = roundTime();
				if (bonusAttempts <= 0) {
					endSession();
				}
			}
		}
		return 0;
	}

	/** A bonus round's time: bonusTime less bonusTimeStep a round played, at least 5 s. */
	private static int roundTime() {
		// For example, bonusTime 20000, step 1500 and 4 rounds give 14000 ms; after 12 rounds 2000
		// would be left, so it is held at 5000.
		return Math.max(bonusTime - bonusTimeStep * bonusRounds, 5000);
	}

	private void loseLife() {
		// Restarts the lost-life message even if one is already showing.
		overlayTime = MESSAGE_TIME;
		overlayActive = true;
		if (mode == 0) {
			lives--;
		} else {
			bonusLives--;
		}
		if ((mode == 0 ? lives : bonusLives) <= 0) {
			endSession();
		}
	}

	private void endSession() {
		levelCleared = false;
		// Game over: update reports 2 after MESSAGE_TIME, and levelCleared stays false.
		state = 3;
		stateTime = 0;
	}

	/**
	 * The level is cleared (1), the next one opens (3) where it was locked, its best score rises
	 * and the session counts it in levelNumber. A bonus round only adds its score.
	 */
	private void clearLevel() {
		levelCleared = true;
		state = 2;
		stateTime = 0;
		// A bonus clear adds only to bonusScore; it does not change levelNumber, the unlocks or
		// the records.
		if (mode == 1) {
			bonusScore += levelScore;
			return;
		}
		levelNumber++;
		score += levelScore;
		GameScreen.levelStatus[level] = 1;
		// Checks the bound so that the last level has no next level to unlock.
		if (level + 1 < GameScreen.levelStatus.length && GameScreen.levelStatus[level + 1] == 2) {
			GameScreen.levelStatus[level + 1] = 3;
		}
		if (levelScore > levelScores[level]) {
			levelScores[level] = levelScore;
			newRecord = true;
		}
		// The last of the 20 levels completes the game.
		if (level == 19) {
			gameCompleted = true;
		}
	}

	/**
	 * A shot hits the Animal when it stands in front, near the screen's centre, and is not
	 * descending or sinking.
	 */
	private void fire() {
		int s = animal.state;
		// The offset of the Animal's drawn x from the crosshair at the screen's centre; with a 40
		// px sprite, |dx| up to 24 hits.
		int dx = animal.drawX - (Engine.getWidth() >> 1);
		if (s != -1 && s != 5 && s != 9 && Math.abs(dx) <= (animal.spriteWidth >> 1) + 4) {
			boolean powered = mode == 0 ? Player.powered : Player.bonusPowered;
			// Health never goes below zero: a powered shot at 1 health leaves 0, not -1.
			animal.params[0] = Math.max(animal.params[0] - (powered ? 2 : 1), 0);
			animal.effectActive = true;
			animal.effectTime = 0;
			hitInRound = true;
			// Consecutive hits raise the reward: hits 1, 2 and 3 in a row give 10, 20 and 30, 60
			// in all, and a miss sets combo back to 0.
			combo++;
			levelScore += 10 * combo;
			// At zero health the Animal goes to state 5, which later shots skip.
			if (animal.params[0] == 0) {
				animal.state = 5;
			}
		} else {
			combo = 0;
		}
	}

	/**
	 * Type 0 is a press, 1 a release and 3 a soft-key command: the pause command pauses.
	 */
	public void keyEvent(int event, int type) {
		int k = Device.getKeyChar(event);
		if (type == 3) {
			// Only action 3 requests a pause; any other command clears a request still pending.
			pauseRequested = Device.getKeyAction(event) == 3;
		} else if (k == Canvas.KEY_NUM4 || k == Canvas.KEY_NUM6) {
			// A press sets the direction, and releasing either key stops the turn, even while the
			// other key is still held.
			turning = type == 0 ? (k == Canvas.KEY_NUM4 ? 1 : -1) : 0;
		} else if (k == Canvas.KEY_NUM5 && type == 0 && animal != null) {
			// Key 5 in the intro jumps stateTime to MESSAGE_TIME, so the next update starts play;
			// in the cleared and game-over phases it does nothing.
			if (state == 1) {
				stateTime = MESSAGE_TIME;
			} else if (state == 0) {
				fire();
			}
		}
	}

	public void paint(Graphics g) {
		int w = Engine.getWidth();
		int h = Engine.getHeight();
		GameScreen.fillGradient(g, 0, 0, w, h, 0x102040, 0x406080, 4);
		if (animal == null) {
			return;
		}
		// Four posts half a wrap apart, shifted by the turn and folded into -wrap..wrap. With wrap
		// 240 and scrollX 0, i = 3 gives 360, then (360 + 720) % 480 - 240 = -120.
		int wrap = ScreenInfo.wrapWidth;
		for (int i = 0; i < 4; i++) {
			int x = (i * wrap >> 1) + Stage.scrollX;
			x = (x + 3 * wrap) % (2 * wrap) - wrap;
			post.draw((w >> 1) + x, h >> 1);
		}
		animal.draw(g);
		g.setColor(0xffffff);
		// The radar box whose corners match the markers that Scene places.
		g.drawRect(4, h - 44, 40, 40);
		g.drawLine((w >> 1) - 6, h >> 1, (w >> 1) + 6, h >> 1);
		g.drawLine(w >> 1, (h >> 1) - 6, w >> 1, (h >> 1) + 6);

		// The score shown includes the level's running score before it is banked.
		Device.drawText(g, Device.getText(32) + " " + (mode == 0 ? score + levelScore : bonusScore + levelScore),
				infoLayout, 2, 2, 0, 0, 0);
		// Bonus time is shown in whole seconds, held at 0 once it runs out; the text is
		// right-aligned by its measured width.
		String right = mode == 0 ? Device.getText(31) + " " + lives
				: Device.getText(33) + " " + Math.max(timeLeft, 0) / 1000;
		Device.drawText(g, right, infoLayout, w - 2 - DefaultView.textWidth(infoLayout, right), 2, 0, 0, 0);
		Device.drawText(g, Device.getText(30) + " " + (level + 1), textLayout, w >> 1, h - 20, 0, 0, 1);

		String message = null;
		// Phase messages win over the lost-life overlay; with none of them, message stays null.
		if (state == 1) {
			message = Device.getText(48);
		} else if (state == 2) {
			message = Device.getText(38);
		} else if (state == 3) {
			message = Device.getText(39);
		} else if (overlayActive) {
			message = Device.getText(41);
		}
		Device.drawText(g, message, titleLayout, 0, 0, w, h, 3);
	}

	/** The pre-game screen keeps {time shown, result} in slot 0 of its holder. */
	public static void initState(Object[] holder) {
		// Slot 0 holds {elapsed ms, pending result}.
		holder[0] = new int[2];
	}

	/**
	 * Returns 2 to go on to the game, 3 to go back, 1 to pause, 0 to stay; a result is handed
	 * out once.
	 */
	public static int updateState(Object[] holder, int ms) {
		int[] s = (int[]) holder[0];
		s[0] += ms;
		// The result is read and cleared, so each key's result is returned by one call only.
		int result = s[1];
		s[1] = 0;
		return result;
	}

	public static void keyState(Object[] holder, int event, int type) {
		int[] s = (int[]) holder[0];
		if (type == 0 && Device.getKeyChar(event) == Canvas.KEY_NUM5) {
			s[1] = 2;
		} else if (type == 3) {
			int action = Device.getKeyAction(event);
			// Commands map action 0 to 2, 1 to 3 and 3 to 1; any other action sets 0, which drops
			// a pending result.
			s[1] = action == 0 ? 2 : action == 1 ? 3 : action == 3 ? 1 : 0;
		}
	}

	public static void paintState(Object[] holder, Graphics g) {
		int w = Engine.getWidth();
		int h = Engine.getHeight();
		GameScreen.fillGradient(g, 0, 0, w, h, 0x000000, 0x203060, 4);
		String title = GameScreen.bonusMode ? Device.getText(18)
				: Device.getText(30) + " " + (GameScreen.currentLevel + 1);
		Device.drawText(g, title, GameScreen.labelsA, 0, h / 4, w, 0, 1);
		String info = GameScreen.bonusMode ? Device.getText(31) + " " + bonusLives
				: Device.getText(31) + " " + lives + "   " + Device.getText(32) + " "
						+ levelScores[GameScreen.currentLevel];
		Device.drawText(g, info, GameScreen.itemLayout, 0, h / 2, w, 0, 1);
		Device.drawText(g, Device.getText(37), GameScreen.selectedLayout, 0, h * 3 / 4, w, 0, 1);
	}
}
