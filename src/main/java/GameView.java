/*
 * Runs the game's screens: advanceTime moves the screen named by screenId forward by a number of
 * ticks, paintScreen and paintDialog draw it, and onKeyEvent and onPointerEvent turn input into
 * bitmasks, commands or flags that the next advanceTime reads. Each screen hands its work to a
 * helper object: board, infoPanel, the static MenuPager, state (GameState), gameScene (the level
 * map) or optionsScene (the control picker). Progress is shared through static fields
 * (levelStates, currentLevel, cheatActive, GameState and OptionsScene statics). saveGame and
 * loadGame write and read it in the "gamedata" record in one fixed field order, and saveSettings
 * and the constructor do the same for "settings". Assets are loaded in phases: getSlotCount gives
 * the number of loadStep calls a phase needs, and unloadStep frees that phase again.
 */
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameView
{
	/**
	 * Receives setLanguage calls when the language is read from settings or picked in a menu.
	 */
	private DCChivo host;
	/**
	 * Runs the gameplay screen 31, is prepared step by step during loading phase 2, and is
	 * released when a game ends or the phase is unloaded.
	 */
	private GameState state;
	/**
	 * Intro animation for screen 23; created in loading phase 4 step 0 and released by
	 * unloadStep(4).
	 */
	private AnimSprite background;
	/**
	 * Intro animation for screen 24; created in loading phase 4 step 1.
	 */
	private AnimSprite splash;
	/**
	 * Animated sprite drawn by paintBackground behind the main menu and board screens; taken from
	 * SpriteLoader at the end of loading phase 0.
	 */
	private AnimSprite mainMenu;

	/**
	 * Progress bar end caps; drawProgress uses index 0 and 1 only when both this array and
	 * titleLogo are non-null.
	 */
	public static AnimSprite[] sprites;
	/**
	 * When set together with sprites, drawProgress draws the bar inside this logo instead of a
	 * plain rectangle.
	 */
	public static AnimSprite titleLogo;

	/** Se ha pulsado selección en las pantallas de presentación */
	private boolean softKeyPressed;

	/** Menú de la pantalla actual */
	private GameMenu currentScreen;

	/** Identificador de la pantalla actual */
	private int screenId;

	/** Pantallas que requieren que se redibuje todo (no sólo el contenido) */
	private boolean needsReset;

	/** Sonido que se está reproduciendo (-1: ninguno) */
	private int lastMode = -1;

	/** Se ha abierto un enlace desde el menú de enlaces */
	private boolean paused;

	/** Opción guardada en la configuración que alterna los elementos 1 y 7 del menú principal */
	private boolean musicOn;

	/** Último comando recibido al cambiar de pantalla */
	private int lastKeyCode;

	/** Idioma seleccionado (-1: sin elegir) */
	private int selectedLevel = -1;

	/** Secuencia de teclas numéricas (2, 4, 4, 8, 6) del código de trampa */
	private static final int[] cheatCodes = { 50, 52, 52, 56, 54 };

	/** Cheat validado? */
	public static boolean cheatActive;

	/** Array donde se guarda el código que el usuario está introduciendo */
	private int[] cheatBuffer;

	/** Número de teclas pulsadas desde que empezó el código */
	private int cheatIndex;

	/**
	 * Set by handleAction(9), cleared by actions 8 and the reset actions and on every main menu
	 * tick; reported for features 65 and 66.
	 */
	private static boolean helpVisible;

	/** Diálogo que se muestra */
	private GameMenu dialog;

	/** Timer para ocultar el diálogo */
	private int dialogTimer;

	/**
	 * True when device option 5 exists; together with musicOn it decides which of main menu items
	 * 1 and 7 is shown.
	 */
	private boolean hasContinue;

	/**
	 * True when the info panel mode or its last update result is 4; on screen 3 it swaps item 0's
	 * label to text 23.
	 */
	private boolean isHardDifficulty = false;

	/**
	 * Board object behind screens 25, 32 and 35; its menu gets their keys, taps and drawing.
	 */
	private Board board;

	/**
	 * Info panel behind screens 28 to 30, 33 and 34; it also answers features 49 and 50 and gives
	 * main menu item 0 its caption.
	 */
	private InfoPanel infoPanel;

	/**
	 * False on the main menu and screens 4 and 10, true on gameplay screen 31; while false every
	 * advanceTime asks for a full redraw.
	 */
	private boolean inMenu;

	/**
	 * Result of infoPanel.select(2) at construction; reported as feature 46 and needed for step 0
	 * of loading phase 3 to refresh the panel.
	 */
	private boolean canContinue;

	/**
	 * Result of board.select(2) at construction; reported as feature 48 and needed for step 1 of
	 * loading phase 3 to refresh the board.
	 */
	private boolean boardReady;

	/**
	 * Set by requestSkip; the next advanceTime clears it and returns 0 without adding its ticks,
	 * so that interval is dropped.
	 */
	private boolean skipFrame;

	/**
	 * Built from system font 0 in the constructor and given to the forms of screens 7 and 8; it
	 * keeps its previous value if the build throws IOException.
	 */
	private static ImageFont defaultFont;

	/**
	 * Header font passed to the constructor; kept static so other classes can read it.
	 */
	public static ImageFont headerFont;

	/**
	 * Body font used to wrap and draw the map's dialogue, hints and status text.
	 */
	public static ImageFont textFont;

	/** Fuente del elemento animado del menú principal */
	private ImageFont loadingFont;

	/**
	 * Bold font used for map level names, the screen 44 caption, and as the fallback when
	 * loadingFont cannot be built.
	 */
	public static ImageFont labelFont;

	/** Indica si se ha cargado loadingFont */
	private boolean assetsLoaded;

	/** Elemento del menú principal al que se vuelve */
	private int returnScreen = -1;

	/** Indica si se requiere actualizar el sonido de la pantalla actual */
	public static boolean redrawNeeded;

	/**
	 * Level map state, filled by loadMapStep, advanced by updateMap, drawn by paintMap and fed by
	 * the map branches of the input handlers.
	 */
	private MapScene gameScene;

	/**
	 * True after entering screen 42 and false after entering screen 31; reported as feature 57.
	 */
	private boolean inGame;

	/**
	 * Control choice screen state, filled by loadOptionsStep, advanced by updateOptions and drawn
	 * by paintOptions.
	 */
	private OptionsScene optionsScene;

	/**
	 * Index of the selected level, 0 to 19; it is saved and loaded with the game and is changed by
	 * map scrolling and by the level list on screen 65536.
	 */
	public static int currentLevel;
	/**
	 * One state per level: 2 locked, 0 unlocked, 1 drawn with a medal and allowed an outro, 3
	 * drawn with an extra marker and turned into 0 once the cursor reaches it.
	 */
	public static int[] levelStates;
	/**
	 * Set to true by action 4 and false by action 3; it picks touchSelection over keySelection and
	 * changes the frame delay and stage rules of screen 31.
	 */
	public static boolean isTouchDevice;

	/**
	 * Bitmask of keys held on screen 44: key 2 gives 4, key 4 gives 1, key 5 gives 16, key 6 gives
	 * 2 and key 8 gives 8.
	 */
	private int heldKeys;

	/**
	 * Last command received on screen 44; command 15 makes advanceTime leave the screen and reset
	 * this to -1.
	 */
	private int pendingKey = -1;

	/**
	 * Set by key 5 on screen 44 and cleared when advanceTime leaves the screen with -2.
	 */
	private static boolean selectPressed;

	/** Se solicita seleccionar el último nivel jugado */
	private static boolean resumeRequested;

	/**
	 * Sprite loaded by handleSelect(44) and released by releaseKey(44); drawn centred on screen
	 * 44.
	 */
	private AnimSprite pointer;

	/**
	 * True just after the pointer sprite is loaded; the first tick that sees it sets soft key 15
	 * and clears it, so that happens once per load.
	 */
	private boolean pointerActive;

	/** Constructor de la vista principal */
	public GameView(DCChivo par, ImageFont headercc, ImageFont normalcc, ImageFont boldcc)
	{
		// The host is kept so that language changes can be passed back to it.
		host = par;
		state = new GameState();

		gameScene = new MapScene();
		optionsScene = new OptionsScene();
		inGame = false;

		// Twenty entries, one per level, matching the twenty level rectangles and names built in
		// loadMapStep.
		levelStates = new int[20];
		labelFont = boldcc;
		headerFont = headercc;
		textFont = normalcc;
		// Continue is offered only when device option 5 exists; the answer is fixed at
		// construction.
		hasContinue = (Device.getOption(5) != null);

		board = Device.getBoard();
		// Selecting entry 2 of the board and of the info panel also stores whether each is usable,
		// for isFeatureEnabled and loading phase 3.
		boardReady = board.select(2);

		infoPanel = Device.getInfoPanel();
		isHardDifficulty = infoPanel.getMode() == 4;
		canContinue = infoPanel.select(2);

		try
		{
			// Any IOException is ignored, so defaultFont stays null on the first construction and
			// forms 7 and 8 then get null fonts.
			defaultFont = new ImageFont(null, null, Device.getSystemFont(0, 8), 0, -1);
		}
		catch (IOException ex)
		{
		}

		// -1 means no track is playing, so the first updateMusic call starts its track even if it
		// matches an earlier one.
		lastMode = -1;

		// el primer nivel desbloqueado y el resto bloqueados
		if (levelStates.length > 0)
		{
			// Default progress, only level 0 open; loadGame right after overwrites it when a saved
			// game exists.
			levelStates[0] = 0;
			if (levelStates.length > 1)
			{
				for (int i = 1; i < 20; i++)
					levelStates[i] = 2;
			}
		}

		// lee la partida guardada
		loadGame();

		// Alias of this; the settings block below writes through it.
		GameView self = this;
		Game.repaint = true;

		// The language is taken as chosen when option 7 exists or there is only one language;
		// otherwise it stays -1 and feature 45 reports that a choice is still needed.
		if (Device.getOption(7) != null)
			self.selectedLevel = Device.getLanguage();
		else if (Device.getLanguages().length == 1)
			self.selectedLevel = 0;

		SaveData record;
		// Settings hold a language byte and then the musicOn flag, in the order saveSettings
		// writes them; a short record keeps whatever was read before the EOFException.
		if ((record = Device.loadRecord("settings")) != null)
		{
			try
			{
				self.selectedLevel = record.readByte();
				// An out-of-range byte falls back to language 0; a -1 written by saveSettings
				// before any choice ends up here too.
				if (self.selectedLevel < 0 || self.selectedLevel >= Device.getLanguages().length)
					self.selectedLevel = 0;
				self.host.setLanguage(self.selectedLevel);
				self.musicOn = record.readBoolean();
			}
			catch (EOFException e)
			{
			}
		}

		// Map scene setup runs after loadGame, so it can see the restored currentLevel and
		// levelStates.
		gameScene.init();

		// Cleared so the first advanceTime does not run a music update before any screen has been
		// entered.
		redrawNeeded = false;
	}

	/**
	 * Makes the next advanceTime run the needsReset branch; clearing lastMode means updateMusic
	 * restarts the track even if it matches the one before.
	 */
	public final void requestRefresh()
	{
		needsReset = true;
		lastMode = -1;
	}

	/**
	 * Refreshes the helper object that owns the current screen and forces a repaint; screens with
	 * no helper only get the repaint.
	 */
	public final void update()
	{
		Game.repaint = true;
		switch (screenId)
		{
			case 25:
			case 32:
			case 35:
				board.refresh();
				break;
			case 27:
				MenuPager.refresh();
				break;
			case 28:
			case 29:
			case 30:
			case 33:
			case 34:
				infoPanel.refresh();
				break;
			case 31:
				GameState.refresh();
				break;
			default:
				break;
		}
	}

	/**
	 * Advances the screen cmd by ticks and returns -1 to stay on it or a code that makes the
	 * caller move on: -2 or -3 from most screens, 6 or 9 from the map, 9, 10 or 11 from gameplay,
	 * and 0 for a skipped frame.
	 */
	public final int advanceTime(int cmd, int ticks)
	{
		// redrawNeeded is set by changeScreen, so the track is chosen once for each newly entered
		// screen, using the stored screenId.
		if (redrawNeeded)
		{
			updateMusic(screenId);
			redrawNeeded = false;
		}

		if (!inMenu)
			Game.redrawAll = true;

		// A skipped frame returns before Utils.ticks advances, so no timer, animation or scroll
		// moves on this call.
		if (skipFrame)
		{
			skipFrame = false;
			return 0;
		}

		// Utils.ticks is the shared clock that drawScrollingText uses for its scroll phase;
		// updateMap resets it when the selected level changes or input is idle.
		Utils.ticks += ticks;

		// needsReset comes from requestRefresh; while GameState.status is 1, 2 or 3 or the game is
		// interrupted the flag is only cleared, so sound stays as it is.
		if (needsReset)
		{
			// mientras la partida está detenida no se toca el sonido
			if (!(GameState.status == 3 || GameState.status == 1 || GameState.status == 2 || GameState.interrupted))
			{
				needsReset = false;
				// On gameplay the refresh ends the tick with 9 before the game state is updated.
				if (cmd == 31)
					return 9;
				updateMusic(cmd);
			}
			else
				needsReset = false;
		}

		switch (cmd)
		{
			case 0:
			case 40:
			case 41:
				if (helpVisible)
					helpVisible = false;
				mainMenu.update(ticks);
				break;
			case 10:
				mainMenu.update(ticks);
				break;
			// Intro screen 23 plays the background animation until it ends or selection is
			// pressed, then clears the press flag so the next screen starts without it and returns
			// -2.
			case 23:
				if (!softKeyPressed && !background.isFinished())
				{
					background.update(ticks);
					break;
				}
				softKeyPressed = false;
				return -2;
			// Screen 24 returns -2 as soon as selection has been pressed or the splash has
			// finished; the press flag is not cleared on this path.
			case 24:
				if (softKeyPressed)
					return -2;
				if (splash.isFinished())
					return -2;
				splash.update(ticks);
				break;
			// A non-zero board result leaves screen 25 with -3; screens 32 and 35 below use -2 for
			// the same case.
			case 25:
				if (board.update(ticks) != 0)
					return -3;
				mainMenu.update(ticks);
				break;
			case 26:
			case 27:
			{
				int status = updateMenuPager(ticks);
				if (status != 0)
				{
					// Status 1 means a link was opened; paused then makes changeScreen and
					// updateMusic leave the sound alone on the way back through command 27.
					paused = status == 1;
					return -3;
				}
				break;
			}
			// Any non-zero panel result ends these screens; result 4 also turns on the hard
			// difficulty label, and screen 30 leaves with -3 where the others use -2.
			case 28:
			case 29:
			case 30:
			case 33:
			case 34:
			{
				int result;
				if ((result = infoPanel.update(ticks)) != 0)
				{
					isHardDifficulty = result == 4;
					if (cmd == 30)
						return -3;
					return -2;
				}
				break;
			}
			case 31:
			{
				// lastMode is -1 after setPaused(true) or requestRefresh, so the gameplay track
				// restarts on the next gameplay tick.
				if (lastMode == -1)
					updateMusic(31);
				int newState;
				// Game state result 1 leaves with 9; result 2 means the game ended.
				if ((newState = state.update(ticks)) == 1)
					return 9;
				if (newState == 2)
				{
					// With the cheat active the score is neither recorded nor passed to the board,
					// and the state is released at once.
					if (!cheatActive)
					{
						insertScore(GameState.score);
						// When board entry 1 accepts the result the screen leaves with 10 and
						// keeps the state; otherwise the state is released and 11 is returned.
						if (board.select(1))
							return 10;
					}
					state.release();
					return 11;
				}
				break;
			}
			case 32:
			case 35:
				if (board.update(ticks) != 0)
					return -2;
				mainMenu.update(ticks);
				break;
			case 36:
			case 37:
			case 38:
			case 44:
				// These screens stay until key 5 or command 15 arrives; both flags are reset
				// before returning -2 so the next visit starts clean.
				if (!selectPressed && pendingKey != 15)
				{
					// The first tick after handleSelect(44) loads the pointer sets soft key 15
					// once.
					if (pointerActive)
					{
						Device.setSoftKey(15, 3);
						pointerActive = false;
					}
					pointer.update(ticks);
					break;
				}
				selectPressed = false;
				pendingKey = -1;
				return -2;
			case 42:
			{
				// Map results are mapped to return codes: 2 gives -2, 3 gives 6 and 1 gives 9; 0
				// stays on the map.
				int result = updateMap(ticks);
				if (result == 2)
					return -2;
				if (result == 3)
					return 6;
				if (result == 1)
					return 9;
				break;
			}
			case 43:
			{
				// Options results are mapped like the map's, except that result 3 leaves with -3.
				int result = updateOptions(ticks);
				if (result == 2)
					return -2;
				if (result == 3)
					return -3;
				if (result == 1)
					return 9;
				break;
			}
			// The level list is rebuilt every tick from levelStates, so a cheat unlock made with
			// key 7 shows up at once; currentScreen must have at most 20 items.
			case 65536:
				// marca los niveles bloqueados en el menú de selección
				for (int i = 0; i < currentScreen.itemCount; i++)
				{
					// Locked levels get item state 1 and open or new levels get 0; completed
					// levels (state 1) keep the item state they had.
					if (levelStates[i] == 2)
						currentScreen.itemStates[i] = 1;
					else if (levelStates[i] == 0 || levelStates[i] == 3)
						currentScreen.itemStates[i] = 0;
					// While a resume is requested the last played level is highlighted and made
					// current on every tick, until a key or tap on this screen clears
					// resumeRequested.
					if (i == GameState.lastLevel && resumeRequested)
					{
						currentScreen.select(i);
						currentLevel = i;
					}
				}
				break;
			default:
				break;
		}

		// The cheat dialog counts down 2000 tick units from onKeyEvent and is closed and dropped
		// once the count reaches zero.
		if (dialogTimer > 0)
		{
			dialogTimer -= ticks;
			if (dialogTimer <= 0)
			{
				if (dialog != null)
				{
					dialog.close();
					dialog = null;
				}
			}
		}

		return -1;
	}

	/**
	 * Actualiza el menú de páginas con enlaces.
	 *
	 * @return 0 para seguir, 1 si se abrió un enlace, 2 para salir
	 */
	private static int updateMenuPager(int ticks)
	{
		// The pager screen asks for a full redraw on every tick, and MenuPager.time drives the
		// arrow animation in paintScreen.
		Game.redrawAll = true;
		int result = 0;
		MenuPager.time += ticks;
		// With no links at all the pager exits at once with 2.
		if (MenuPager.links.length == 0)
			return 2;

		// page 0 or more picks a link page; -1 is the page shown when a link fails to open, and -2
		// is the page for an entry marked "nolink".
		GameMenu menu = null;
		if (MenuPager.page >= 0)
			menu = MenuPager.pages[MenuPager.page];
		else if (MenuPager.page == -1)
			menu = MenuPager.failPage;
		else if (MenuPager.page == -2)
			menu = MenuPager.noLinkPage;

		// A page change from keys or arrows only updates MenuPager.page; the new menu is activated
		// here on the next tick and receives no update until the tick after.
		if (MenuPager.shown != null && MenuPager.shown == menu)
		{
			int[] selection;
			if ((selection = MenuPager.shown.update(ticks)) != null)
			{
				// Any selection on a message page: on the no-link page it goes back to the page
				// that led there, on the failure page it exits with 2.
				if (MenuPager.shownPage < 0)
				{
					if (MenuPager.shownPage == -2)
						MenuPager.page = MenuPager.returnPage;
					else
						result = 2;
				}
				else if (selection[1] == MenuPager.linkCommand)
				{
					// The link for the current page is stored in MenuPager.link; "nolink" shows
					// the message page and remembers where to return, otherwise a failed openUrl
					// shows the failure page and a successful one returns 1.
					if ((MenuPager.link = MenuPager.links[MenuPager.shownPage]).equals("nolink"))
					{
						MenuPager.returnPage = MenuPager.shownPage;
						MenuPager.page = -2;
					}
					else if (Game.openUrl(MenuPager.link))
						result = 1;
					else
						MenuPager.page = -1;
				}
				else
					result = 2;
			}
		}
		else
		{
			MenuPager.shownPage = MenuPager.page;
			MenuPager.shown = menu;
			menu.activate();
		}

		// On exit everything the pager holds is dropped and the page reset to 0; onKeyEvent reads
		// the now null pages array as a sign not to turn pages.
		if (result != 0)
		{
			MenuPager.shownPage = 0;
			MenuPager.page = 0;
			Device.cleanUp();
			MenuPager.shown = null;
			MenuPager.pages = null;
			MenuPager.failPage = null;
			MenuPager.noLinkPage = null;
			MenuPager.leftArrow = null;
			MenuPager.rightArrow = null;
		}
		return result;
	}

	/** Inserta la puntuación en la primera tabla de récords si supera a la última. */
	private static void insertScore(int score)
	{
		// Before insertion sizes[2] is set to 0 and sizes[4] ends up as the 1-based rank or -1,
		// presumably for the board screen to highlight.
		Board.sizes[2] = 0;
		int[] sizes = Board.sizes;
		int[] entry = { score };
		// pos starts one past the five-entry table and goes down once for every row the new score
		// pushes down, so it ends as the 1-based rank.
		int pos = 6;
		int rank;
		// Only a score strictly above row 4 enters; a score equal to it is left out.
		if (entry[0] > Board.scores[0][4][0])
		{
			for (int i = 4; i >= 0; i--)
			{
				if (entry[0] > Board.scores[0][i][0])
				{
					// Rows move down by reference, so row 5 is written and the table needs at
					// least six rows; the old row 4 ends up in row 5.
					Board.scores[0][i + 1] = Board.scores[0][i];
					pos--;
					if (i == 0)
					{
						Board.scores[0][i] = entry;
						break;
					}
				}
				// Example with rows 100, 80, 60, 40, 20 and score 70: rows 4, 3 and 2 move down
				// (pos 5, 4, 3), 70 is not above 80, so it goes in row 2 and the rank is 3.
				if (entry[0] <= Board.scores[0][i][0])
				{
					Board.scores[0][i + 1] = entry;
					break;
				}
			}
			// The table is saved only when it changed.
			Board.save();
			rank = pos;
		}
		else
			rank = -1;
		sizes[4] = rank;
	}

	/**
	 * Touch mode and keypad mode keep separate choices, so switching modes does not change the
	 * other mode's choice.
	 */
	private static int getControlChoice()
	{
		if (isTouchDevice)
			return OptionsScene.touchSelection;
		return OptionsScene.keySelection;
	}

	/**
	 * Actualiza el mapa de niveles.
	 *
	 * @return 0 para seguir, 2 para volver, 3 para salir
	 */
	private int updateMap(int ticks)
	{
		// Results: 0 stays, 2 goes back or starts the level, 3 leaves after cleanup; command and
		// key input are used up here.
		MapScene scene = gameScene;
		// Each level gets one of five coin sprites, repeating over the twenty levels; any other
		// index uses the first.
		switch (currentLevel)
		{
			case 0:
			case 6:
			case 8:
			case 14:
			case 16:
				scene.coinSprite = scene.coinSprites[0];
				break;
			case 1:
			case 9:
			case 17:
				scene.coinSprite = scene.coinSprites[1];
				break;
			case 2:
			case 4:
			case 10:
			case 12:
			case 18:
				scene.coinSprite = scene.coinSprites[3];
				break;
			case 3:
			case 7:
			case 11:
			case 15:
				scene.coinSprite = scene.coinSprites[2];
				break;
			case 5:
			case 13:
			case 19:
				scene.coinSprite = scene.coinSprites[4];
				break;
			default:
				scene.coinSprite = scene.coinSprites[0];
				break;
		}
		int choice = getControlChoice();
		// A completed level whose outro has pages opens the outro once; outroShown stops it from
		// opening again.
		if (levelStates[currentLevel] == 1 && scene.outroPages[currentLevel] > 0 && !scene.outroShown[currentLevel])
		{
			scene.nextState = 2;
			scene.outroShown[currentLevel] = true;
		}
		scene.cursor.update(ticks);
		scene.arrows[2].update(ticks);
		// The requested state is applied on this tick and the scene refreshed; state -1 (set by
		// action 7 and loadMapStep) lasts only until a different nextState arrives.
		if (scene.nextState != MapScene.state)
		{
			MapScene.state = scene.nextState;
			scene.refresh();
		}
		if (MapScene.state == -1)
			return 0;

		// Soft key commands from type 3 events come first; without one the held and pressed key
		// bits are checked, with select (16) before next (2) and previous (1).
		if (scene.command != -1)
		{
			switch (scene.command)
			{
				// Commands 1 and 2 act as select: in browse (0) or hint (3) state they try to
				// enter the level, on the completed message (4) they return 2, and in the text
				// states they do nothing.
				case 1:
				case 2:
					scene.resetInput();
					if (MapScene.state != 3 && MapScene.state != 0)
					{
						if (MapScene.state == 4)
							return 2;
						break;
					}
					if (MapScene.canEnter())
					{
						scene.page = 1;
						scene.textChanged = true;
						// An intro is shown for a level that is not completed, has intro pages and
						// has not shown its outro; otherwise an open level returns 2 and a
						// completed level shows message state 4.
						if (scene.introPages[currentLevel] != 0 && !scene.outroShown[currentLevel] && levelStates[currentLevel] != 1)
							scene.nextState = 1;
						else
						{
							if (levelStates[currentLevel] != 1)
								return 2;
							scene.nextState = 4;
						}
					}
					break;
				// Command 14 ends an intro by returning 2; from any other state it falls through
				// to command 7, which goes back to browsing.
				case 14:
					scene.command = -1;
					if (MapScene.state == 1)
						return 2;
					scene.nextState = 0;
					// continúa como el comando 7
				case 7:
					scene.refresh();
					scene.command = -1;
					scene.nextState = 0;
					break;
				// Command 12 turns a text page: past the last intro page it returns 2, past the
				// last outro page it goes back to state 0.
				case 12:
					if (MapScene.state == 1)
					{
						if (scene.introPages[currentLevel] <= scene.page)
						{
							scene.command = -1;
							return 2;
						}
						scene.page++;
						scene.textChanged = true;
						scene.refresh();
						scene.command = -1;
					}
					if (MapScene.state == 2)
					{
						if (scene.outroPages[currentLevel] <= scene.page)
						{
							scene.command = -1;
							scene.nextState = 0;
							break;
						}
						scene.page++;
						scene.textChanged = true;
						scene.refresh();
						scene.command = -1;
					}
					break;
				// Command 13 frees device resources and asks to leave the map with 3.
				case 13:
					scene.resetInput();
					Device.cleanUp();
					return 3;
				default:
					break;
			}
		}
		else if ((scene.keysHeld & 0x10) == 0 && (scene.keysPressed & 0x10) == 0)
		{
			if ((scene.keysHeld & 2) == 0 && (scene.keysPressed & 2) == 0)
			{
				if ((scene.keysHeld & 1) == 0 && (scene.keysPressed & 1) == 0)
				{
					// With no key held or pressed the shared clock and scroll timer are cleared on
					// every idle tick, and previousLevel follows the current level.
					if ((scene.keysHeld & 4) == 0 && (scene.keysHeld & 8) == 0 && scene.keysHeld == 0)
					{
						Utils.ticks = 0;
						scene.previousLevel = currentLevel;
						currentLevel = scene.previousLevel;
						scene.scrollTime = 0;
					}
				}
				else
				{
					// nivel anterior
					if (MapScene.state == 0 && currentLevel > 0 && scene.scrollTime == 0)
					{
						// Moving left needs browse state, a level to the left and no scroll in
						// progress; the 600 unit scroll then runs in the animation code below.
						Utils.ticks = 0;
						scene.previousLevel = currentLevel;
						currentLevel--;
						scene.scrollTime = 600;
						scene.refresh();
					}
					scene.resetInput();
				}
			}
			else
			{
				// nivel siguiente
				if (MapScene.state == 0 && currentLevel < levelStates.length - 1 && scene.scrollTime == 0)
				{
					Utils.ticks = 0;
					scene.previousLevel = currentLevel;
					currentLevel++;
					scene.scrollTime = 600;
					scene.refresh();
				}
				scene.resetInput();
			}
		}
		else
		{
			// Select key in browse or hint state acts like commands 1 and 2 but can also open a
			// completed level's unseen outro; in text states it turns pages like command 12.
			scene.resetInput();
			if (MapScene.state != 3 && MapScene.state != 0)
			{
				if (MapScene.state == 1)
				{
					if (scene.introPages[currentLevel] <= scene.page)
					{
						scene.command = -1;
						return 2;
					}
					scene.page++;
					scene.textChanged = true;
					scene.refresh();
					scene.command = -1;
				}
				else if (MapScene.state == 2)
				{
					if (scene.outroPages[currentLevel] > scene.page)
					{
						scene.page++;
						scene.textChanged = true;
						scene.refresh();
						scene.command = -1;
					}
					else
					{
						scene.command = -1;
						scene.nextState = 0;
					}
				}
				else if (MapScene.state == 4)
					return 2;
			}
			else if (MapScene.canEnter())
			{
				scene.page = 1;
				scene.textChanged = true;
				if (scene.introPages[currentLevel] != 0 && !scene.outroShown[currentLevel] && levelStates[currentLevel] != 1)
					scene.nextState = 1;
				else if (levelStates[currentLevel] == 1 && scene.outroPages[currentLevel] != 0 && !scene.outroShown[currentLevel])
					scene.nextState = 2;
				else
				{
					if (levelStates[currentLevel] != 1)
						return 2;
					scene.nextState = 4;
				}
			}
			scene.resetInput();
		}

		// Only browse (0) and hint (3) states go on to scrolling and marker animation; the text
		// states load a new page only when textChanged is set.
		boolean animate = false;
		switch (MapScene.state)
		{
			case 0:
				animate = true;
				break;
			case 1:
				if (scene.textChanged)
					loadIntroText(scene, choice);
				break;
			case 2:
				if (scene.textChanged)
					loadOutroText(scene, choice);
				break;
			case 3:
				scene.refresh();
				animate = true;
				break;
			default:
				break;
		}
		if (!animate)
			return 0;

		scene.arrows[0].update(ticks);
		scene.arrows[1].update(ticks);
		// While hintStage is at most 3, levels 0 and 1 are held in hint state 3; paintMap sets
		// hintStage to 1, 2 or 3 as it shows each hint.
		if (currentLevel < 2 && scene.hintStage <= 3)
			MapScene.state = 3;

		// desplaza el mapa hasta el nivel actual
		int centerX = scene.levelRects[currentLevel][0] + (scene.levelRects[currentLevel][2] >> 1);
		if (scene.scrollTime > 0)
		{
			int dx = centerX - scene.levelRects[scene.previousLevel][0];
			int dy = scene.levelRects[currentLevel][1] - scene.levelRects[scene.previousLevel][1];
			// The step slows down as the scroll goes on: with scrollTime 600 and 40 ticks it is
			// (40>>2)*(100>>3)=10*12=120; at scrollTime 480 it is 10*(80>>3)=100; it never falls
			// below 1.
			if ((ticks = (ticks >> 2) * (scene.scrollTime * 100 / 600 >> 3)) < 1)
				ticks = 1;
			// ticks now holds the scroll step, so on scrolling frames the marker and medal
			// animations below advance by that step.
			scene.scrollTime -= ticks;
			if (scene.scrollTime <= 0)
				scene.scrollTime = 0;
			// The offset moves by the part done, (600-scrollTime)/600 of the distance; after the
			// first step above, 120/600 or one fifth of dx and dy.
			scene.offsetX = -(scene.levelRects[scene.previousLevel][0] - (Device.getWidth() >> 1) + (600 - scene.scrollTime) * dx / 600);
			scene.offsetY = -(scene.levelRects[scene.previousLevel][1] - (Device.getHeight() >> 1) + (600 - scene.scrollTime) * dy / 600);
		}
		else
		{
			// At rest the current level's middle x and top y sit at the screen centre.
			scene.offsetX = -(centerX - (Device.getWidth() >> 1));
			scene.offsetY = -(scene.levelRects[currentLevel][1] - (Device.getHeight() >> 1));
		}

		int newLevel;
		// Finds the first level in state 3; if there is none the index ends at 20 and cannot match
		// currentLevel.
		for (newLevel = 0; newLevel < levelStates.length && levelStates[newLevel] != 3; newLevel++)
		{
		}
		// Once the cursor reaches a state 3 level it becomes an ordinary open level; until then
		// its extra marker keeps animating.
		if (currentLevel == newLevel)
		{
			levelStates[newLevel] = 0;
			scene.refresh();
		}
		else
			scene.markers[1].update(ticks);

		// animación de la medalla obtenida
		if (MapScene.animatingLevel != -1)
		{
			// Medal animation: each stage 0 to 3 waits for markers[3+stage] to finish before
			// moving on, so animStage can reach 4.
			scene.animTime += ticks;
			switch (scene.animStage)
			{
				case 0:
				case 1:
				case 2:
				case 3:
					if (scene.animTime >= scene.markers[3 + scene.animStage].getDuration())
					{
						scene.animStage++;
						scene.animTime = 0;
					}
					break;
				default:
					break;
			}
			// When the stage passes the medal count of the level, the medal is stored for drawing
			// and the animation ends with animatingLevel -1.
			if (scene.animStage > GameState.getMedal(MapScene.animatingLevel))
			{
				scene.levelMedals[MapScene.animatingLevel] = GameState.getMedal(MapScene.animatingLevel);
				scene.animStage = 0;
				scene.animTime = 0;
				MapScene.animatingLevel = -1;
			}
		}
		return 0;
	}

	/** Prepara la página actual del texto de entrada al nivel. */
	private static void loadIntroText(MapScene scene, int choice)
	{
		// Control choice 0 uses portraits 1 and 2 for the two sides, choice 1 uses 3 and 0; some
		// pages also switch text ids with the choice.
		int leftPortrait = choice == 0 ? 1 : 3;
		int rightPortrait = choice == 0 ? 2 : 0;
		int width = Device.getWidth();
		// The portrait's y leaves the text box height plus a quarter of it above the bottom: a 40
		// pixel box on a 320 pixel screen gives 320-(40+10)=270.
		int top = Device.getHeight() - (scene.textBox.getHeight() + (scene.textBox.getHeight() >> 2));
		// Levels without an intro case and pages past the last listed one keep text -1 and
		// portrait 0.
		int portrait = 0, text = -1, x = 0, y = 0;
		// Portraits at x=width belong to the right side and at x=0 to the left; paintMap draws
		// them at that point.
		switch (currentLevel)
		{
			case 0:
				switch (scene.page)
				{
					case 1: portrait = 5; text = 108; x = width; y = top; break;
					case 2: portrait = rightPortrait; text = 109; x = width; y = top; break;
					case 3: portrait = rightPortrait; text = choice == 0 ? 110 : 185; x = width; y = top; break;
					case 4: portrait = leftPortrait; text = 111; x = 0; y = top; break;
					default: break;
				}
				break;
			case 4:
				switch (scene.page)
				{
					case 1: portrait = rightPortrait; text = choice == 0 ? 121 : 191; x = width; y = top; break;
					case 2: portrait = leftPortrait; text = 122; x = 0; y = top; break;
					case 3: portrait = rightPortrait; text = 123; x = width; y = top; break;
					case 4: portrait = leftPortrait; text = 124; x = 0; y = top; break;
					case 5: portrait = rightPortrait; text = 125; x = width; y = top; break;
					case 6: portrait = rightPortrait; text = 126; x = width; y = top; break;
					case 7: portrait = leftPortrait; text = 127; x = 0; y = top; break;
					case 8: portrait = rightPortrait; text = 128; x = width; y = top; break;
					case 9: portrait = leftPortrait; text = choice == 0 ? 129 : 192; x = 0; y = top; break;
					default: break;
				}
				break;
			case 5:
				switch (scene.page)
				{
					case 1: portrait = leftPortrait; text = 131; x = 0; y = top; break;
					case 2: portrait = 5; text = 132; x = width; y = top; break;
					case 3: portrait = leftPortrait; text = 133; x = 0; y = top; break;
					case 4: portrait = 5; text = 142; x = width; y = top; break;
					case 5: portrait = 4; text = 134; x = width; y = top; break;
					case 6: portrait = leftPortrait; text = 135; x = 0; y = top; break;
					default: break;
				}
				break;
			case 7:
				switch (scene.page)
				{
					case 1: portrait = 5; text = choice == 0 ? 143 : 194; x = width; y = top; break;
					case 2: portrait = leftPortrait; text = 144; x = 0; y = top; break;
					case 3: portrait = 5; text = choice == 0 ? 145 : 195; x = width; y = top; break;
					case 4: portrait = leftPortrait; text = choice == 0 ? 146 : 196; x = 0; y = top; break;
					case 5: portrait = 5; text = choice == 0 ? 147 : 197; x = width; y = top; break;
					case 6: portrait = leftPortrait; text = 148; x = 0; y = top; break;
					case 7: portrait = 5; text = 149; x = width; y = top; break;
					default: break;
				}
				break;
			case 11:
				switch (scene.page)
				{
					case 1: portrait = leftPortrait; text = 156; x = 0; y = top; break;
					case 2: portrait = 4; text = 157; x = width; y = top; break;
					case 3: portrait = leftPortrait; text = 158; x = 0; y = top; break;
					default: break;
				}
				break;
			case 14:
				switch (scene.page)
				{
					case 1: portrait = leftPortrait; text = choice == 0 ? 173 : 200; x = 0; y = top; break;
					case 2: portrait = leftPortrait; text = choice == 0 ? 174 : 201; x = 0; y = top; break;
					default: break;
				}
				break;
			case 17:
				switch (scene.page)
				{
					case 1: portrait = 5; text = choice == 0 ? 175 : 202; x = width; y = top; break;
					case 2: portrait = leftPortrait; text = 176; x = 0; y = top; break;
					case 3: portrait = 5; text = choice == 0 ? 177 : 203; x = width; y = top; break;
					case 4: portrait = leftPortrait; text = choice == 0 ? 178 : 204; x = 0; y = top; break;
					case 5: portrait = 5; text = 179; x = width; y = top; break;
					case 6: portrait = 5; text = choice == 0 ? 180 : 205; x = width; y = top; break;
					case 7: portrait = leftPortrait; text = 181; x = 0; y = top; break;
					default: break;
				}
				break;
			case 19:
				switch (scene.page)
				{
					case 1: portrait = rightPortrait; text = choice == 0 ? 166 : 206; x = width; y = top; break;
					case 2: portrait = 5; text = 167; x = width; y = top; break;
					case 3: portrait = leftPortrait; text = 168; x = 0; y = top; break;
					case 4: portrait = 6; text = 169; x = width; y = top; break;
					case 5: portrait = leftPortrait; text = 170; x = 0; y = top; break;
					case 6: portrait = 6; text = 171; x = width; y = top; break;
					case 7: portrait = leftPortrait; text = 172; x = 0; y = top; break;
					default: break;
				}
				break;
			default:
				break;
		}
		// showText wraps the chosen text and stores it on the scene for paintMap.
		showText(scene, portrait, text, x, y);
	}

	/** Prepara la página actual del texto de final de nivel. */
	private static void loadOutroText(MapScene scene, int choice)
	{
		// Same side and portrait rules as loadIntroText.
		int leftPortrait = choice == 0 ? 1 : 3;
		int rightPortrait = choice == 0 ? 2 : 0;
		int width = Device.getWidth();
		int top = Device.getHeight() - (scene.textBox.getHeight() + (scene.textBox.getHeight() >> 2));
		// Levels and pages without an outro entry keep text 0, unlike the intro's -1.
		int portrait = 0, text = 0, x = 0, y = 0;
		switch (currentLevel)
		{
			case 0:
				switch (scene.page)
				{
					case 1: portrait = 5; text = 112; x = width; y = top; break;
					case 2: portrait = leftPortrait; text = choice == 0 ? 113 : 186; x = 0; y = top; break;
					case 3: portrait = 5; text = choice == 0 ? 114 : 187; x = width; y = top; break;
					case 4: portrait = leftPortrait; text = choice == 0 ? 115 : 188; x = 0; y = top; break;
					case 5: portrait = 5; text = 116; x = width; y = top; break;
					case 6: portrait = 5; text = choice == 0 ? 118 : 189; x = width; y = top; break;
					case 7: portrait = leftPortrait; text = 117; x = 0; y = top; break;
					default: break;
				}
				break;
			case 1:
				switch (scene.page)
				{
					case 1: portrait = rightPortrait; text = 119; x = width; y = top; break;
					case 2: portrait = leftPortrait; text = choice == 0 ? 120 : 190; x = 0; y = top; break;
					default: break;
				}
				break;
			case 5:
				switch (scene.page)
				{
					case 1: portrait = 4; text = 136; x = width; y = top; break;
					case 2: portrait = leftPortrait; text = 137; x = 0; y = top; break;
					case 3: portrait = 5; text = choice == 0 ? 138 : 193; x = width; y = top; break;
					case 4: portrait = leftPortrait; text = 139; x = 0; y = top; break;
					case 5: portrait = 5; text = 140; x = width; y = top; break;
					case 6: portrait = leftPortrait; text = 141; x = 0; y = top; break;
					default: break;
				}
				break;
			case 10:
				switch (scene.page)
				{
					case 1: portrait = rightPortrait; text = 150; x = width; y = top; break;
					case 2: portrait = leftPortrait; text = 151; x = 0; y = top; break;
					case 3: portrait = rightPortrait; text = 152; x = width; y = top; break;
					case 4: portrait = leftPortrait; text = 153; x = 0; y = top; break;
					case 5: portrait = rightPortrait; text = 154; x = width; y = top; break;
					case 6: portrait = leftPortrait; text = choice == 0 ? 155 : 198; x = 0; y = top; break;
					default: break;
				}
				break;
			case 11:
				switch (scene.page)
				{
					case 1: portrait = 4; text = 159; x = width; y = top; break;
					case 2: portrait = leftPortrait; text = 160; x = 0; y = top; break;
					case 3: portrait = 5; text = choice == 0 ? 161 : 199; x = width; y = top; break;
					case 4: portrait = leftPortrait; text = 162; x = 0; y = top; break;
					case 5: portrait = 5; text = 163; x = width; y = top; break;
					case 6: portrait = leftPortrait; text = 164; x = 0; y = top; break;
					case 7: portrait = 5; text = 165; x = width; y = top; break;
					default: break;
				}
				break;
			default:
				break;
		}
		showText(scene, portrait, text, x, y);
	}

	/**
	 * Clears textChanged so each page is wrapped once, and stores wrapped lines, portrait index
	 * and position on the scene; lines are wrapped to the width of text area 0.
	 */
	private static void showText(MapScene scene, int portrait, int text, int x, int y)
	{
		scene.textChanged = false;
		scene.textLines = GameMenu.wrapText(Device.getText(text), textFont, scene.textArea[0][2]);
		scene.portrait = portrait;
		scene.portraitX = x;
		scene.portraitY = y;
	}

	/**
	 * Actualiza la pantalla de elección de controles.
	 *
	 * @return 0 para seguir, 2 para volver, 3 para salir
	 */
	private int updateOptions(int ticks)
	{
		// Results: 0 stays, 2 confirms the choice, 3 leaves after cleanup.
		OptionsScene options = optionsScene;
		// The chosen option's highlight animates while the other stays on frame 0.
		if (getControlChoice() == 0)
		{
			options.sprites[9].update(ticks);
			options.sprites[10].setFrame(0);
		}
		else
		{
			options.sprites[10].update(ticks);
			options.sprites[9].setFrame(0);
		}
		options.sprites[13].update(ticks);
		if (getControlChoice() == 0)
			options.sprites[8].update(ticks);
		else
			options.sprites[7].update(ticks);

		// Input is ignored until the intro sprite has run its full duration.
		options.time += ticks;
		if (options.time <= options.sprites[0].getDuration())
		{
			options.sprites[0].update(ticks);
			return 0;
		}
		// Once past the intro the sprite is held on its last frame and soft keys 1 and 13 are set
		// on every later tick.
		options.sprites[0].setFrame(options.sprites[0].getFrameCount() - 1);
		Device.cleanUp();
		Device.setSoftKey(1, 0);
		Device.setSoftKey(13, 0);
		if (options.command != -1)
		{
			if (options.command == 1)
			{
				options.close();
				// On keypad devices confirming locks the choice; after that keys 4 and 6 and taps
				// no longer change keySelection.
				if (!isTouchDevice)
					OptionsScene.controlsChosen = true;
				return 2;
			}
			if (options.command == 13)
			{
				options.close();
				Device.cleanUp();
				return 3;
			}
			return 0;
		}
		// The select key bit confirms like command 1.
		if ((options.keys & 0x10) != 0)
		{
			options.close();
			if (!isTouchDevice)
				OptionsScene.controlsChosen = true;
			return 2;
		}
		return 0;
	}

	public final void paintScreen(int cmd, Graphics graphics)
	{
		// The painter wraps graphics and fills the splash screens; the screens that follow draw on
		// graphics directly.
		ScreenPainter gc;
		(gc = Device.getPainter()).setGraphics(graphics);
		switch (cmd)
		{
			case 23:
				gc.setColor(0xffffff);
				gc.fillRect(0, 0, Device.getWidth(), Device.getHeight());
				// The background animation is centred on a white screen.
				background.draw(Device.getWidth() >> 1, Device.getHeight() >> 1);
				return;
			case 24:
			{
				ScreenPainter gc2 = Device.getPainter();
				gc2.setColor(0xffffff);
				gc2.fillRect(0, 0, Device.getWidth(), Device.getHeight());
				splash.draw(0, 0);
				return;
			}
			// The board screens draw the gradient, the main menu sprite and then the board's menu
			// when it has one.
			case 25:
			case 32:
			case 35:
				paintBackground(graphics, cmd);
				if (board.menu != null)
					board.menu.paint(graphics, 0, 0);
				return;
			case 26:
			case 27:
			{
				paintBackground(graphics, cmd);
				// On a message page only that page is drawn, without arrows.
				if (MenuPager.shownPage < 0)
				{
					if (MenuPager.shownPage == -1)
						MenuPager.failPage.paint(graphics, 0, 0);
					if (MenuPager.shownPage == -2)
						MenuPager.noLinkPage.paint(graphics, 0, 0);
					return;
				}
				if (MenuPager.shown != null)
				{
					// With more than one page the page is shifted right by the arrow width plus 5
					// pixels to make room for the left arrow.
					int offset = 0;
					if (MenuPager.pageCount > 1)
						offset = MenuPager.rightArrow.getWidth() + 5;
					MenuPager.shown.paint(graphics, offset, 0);
					if (MenuPager.shownPage > -1 && MenuPager.pageCount > 1)
					{
						// flechas animadas para cambiar de página
						int shift = MenuPager.time / 120 % 5;
						// The arrows move outward by 0 to 4 pixels, one pixel every 120 units of
						// MenuPager.time: time 360 gives shift 3, time 600 wraps to 0.
						graphics.drawImage(MenuPager.leftArrow, 5 - shift, Device.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
						graphics.drawImage(MenuPager.rightArrow, Device.getWidth() - 5 + shift, Device.getHeight() / 2, Graphics.VCENTER | Graphics.RIGHT);
					}
				}
				return;
			}
			case 28:
			case 29:
			case 30:
			case 33:
			case 34:
			case 40:
			case 41:
				paintBackground(graphics, cmd);
				if (infoPanel.visible && infoPanel.menu != null)
					infoPanel.menu.paint(graphics, 0, 0);
				return;
			case 31:
				state.paint(graphics);
				return;
			case 36:
			case 37:
			case 38:
			case 39:
				// Screens 36 to 39 are cleared to black.
				gc.setColor(0);
				gc.fillRect(0, 0, Device.getWidth(), Device.getHeight());
				return;
			case 42:
				paintMap(graphics);
				return;
			case 43:
				paintOptions(graphics);
				return;
			case 44:
				// The pointer sprite is centred and caption text 222 drawn from a quarter of the
				// width and an eighth of the height.
				pointer.draw(Device.getWidth() >> 1, Device.getHeight() >> 1);
				Utils.drawText(graphics, Device.getText(222), labelFont, Device.getWidth() >> 2, Device.getHeight() >> 3, 0, 0, 3);
				break;
			default:
				break;
		}
	}

	/** Índice del marcador según la medalla (1, 2 o 3; cualquier otro valor usa el básico). */
	private static int markerForRank(int rank)
	{
		// Stages 1 to 3 use markers 4 to 6; every other value, including 0, uses marker 3.
		switch (rank)
		{
			case 1:
				return 4;
			case 2:
				return 5;
			case 3:
				return 6;
			default:
				return 3;
		}
	}

	/**
	 * Draws in layers: black fill, map, current-level marker, stars, level markers, then the text,
	 * hint or message overlay, and in browse and hint states the info box and arrows.
	 */
	private void paintMap(Graphics g)
	{
		MapScene scene = gameScene;
		// Nothing is drawn before updateMap has moved the scene out of state -1.
		if (MapScene.state == -1)
			return;
		int width = Device.getWidth(), height = Device.getHeight();

		g.setColor(0);
		g.fillRect(0, 0, width, height);
		scene.map.draw(scene.offsetX, scene.offsetY);
		// arrows[2] is centred on the current level's rectangle.
		scene.arrows[2].draw(scene.levelRects[currentLevel][0] + (scene.levelRects[currentLevel][2] >> 1) + scene.offsetX,
				scene.levelRects[currentLevel][1] + (scene.levelRects[currentLevel][3] >> 1) + scene.offsetY);
		for (int i = 0; i < scene.stars.length; i++)
		{
			g.setColor(0xffffff);
			// Stars use half of position plus offset, so they move at half the map's speed; with
			// offsetX -200 a star at 300 is drawn at 50.
			g.fillArc(scene.stars[i][0] + scene.offsetX >> 1, scene.stars[i][1] + scene.offsetY >> 1, 2, 2, 0, 360);
		}

		for (int i = 0; i < scene.levelRects.length; i++)
		{
			int x = scene.levelRects[i][0] + scene.offsetX;
			int y = scene.levelRects[i][1] + scene.offsetY;
			// Special levels that are not locked draw the cursor sprite instead of a state marker.
			if (GameState.isSpecialLevel(i) && levelStates[i] != 2)
			{
				scene.cursor.draw(x, y);
				continue;
			}
			switch (levelStates[i])
			{
				case 0:
					scene.markers[0].draw(x, y);
					break;
				case 1:
				{
					// A medal level draws marker 7 and then a medal marker: the one being animated
					// follows animTime, the others are held on their last frame.
					scene.markers[7].draw(x, y);
					int marker;
					if (MapScene.animatingLevel == i)
					{
						marker = markerForRank(scene.animStage);
						scene.markers[marker].setTime(scene.animTime);
					}
					else
					{
						marker = markerForRank(GameState.getMedal(i));
						scene.markers[marker].setFrame(scene.markers[marker].getFrameCount() - 1);
					}
					scene.markers[marker].draw(scene.levelRects[i][0] + (scene.levelRects[i][2] >> 1) + scene.offsetX,
							scene.levelRects[i][1] + (scene.levelRects[i][3] >> 1) + scene.offsetY);
					break;
				}
				case 2:
					if (GameState.isSpecialLevel(i))
					{
						// Locked special levels draw the lock marker moved by (3,5).
						scene.markers[2].draw(x + 3, y + 5);
						break;
					}
					scene.markers[2].draw(x, y);
					break;
				case 3:
					scene.markers[0].draw(x, y);
					// State 3 levels draw the open marker plus the animated marker 1 in their
					// middle.
					scene.markers[1].draw(scene.levelRects[i][0] + (scene.levelRects[i][2] >> 1) + scene.offsetX,
							scene.levelRects[i][1] + (scene.levelRects[i][3] >> 1) + scene.offsetY);
					break;
				default:
					break;
			}
		}

		switch (MapScene.state)
		{
			case 0:
				break;
			case 1:
			case 2:
				// Text states draw the portrait at its stored point and the box at the bottom,
				// with the text area measured from the box's centre and the screen bottom; they
				// return before the info box.
				scene.portraits[scene.portrait].draw(scene.portraitX, scene.portraitY);
				scene.textBox.draw(width >> 1, height - (scene.textBox.getHeight() >> 2));
				Utils.drawText(g, scene.textLines, textFont, scene.textArea[0][0] + (width >> 1), scene.textArea[0][1] + height,
						scene.textArea[0][2], scene.textArea[0][3], 3);
				return;
			case 3:
			{
				// ayuda de los primeros niveles
				int text = 0;
				// Hints: level 0 shows text 58 (stage 1), or text 57 (stage 2) once completed;
				// level 1 shows text 58 (stage 3) while open.
				switch (currentLevel)
				{
					case 0:
						if (levelStates[currentLevel] == 1)
						{
							text = 57;
							scene.hintStage = 2;
							break;
						}
						text = 58;
						scene.hintStage = 1;
						break;
					case 1:
						if (levelStates[currentLevel] == 0)
						{
							text = 58;
							scene.hintStage = 3;
						}
						break;
					default:
						break;
				}
				// A hint is drawn only while level 2 is still locked, the current level is open or
				// completed and a text was picked.
				if (levelStates[currentLevel] != 0 && levelStates[currentLevel] != 1 || text == 0 || levelStates[2] != 2)
					break;
				Utils.drawText(g, GameMenu.wrapText(Device.getText(text), textFont, 200), textFont, (width >> 1) - 100,
						height >> 2, 200, 25, 3);
				break;
			}
			case 4:
				// Message state 4 shows text 207 in the same 200 pixel box and skips the info box.
				Utils.drawText(g, GameMenu.wrapText(Device.getText(207), textFont, 200), textFont, (width >> 1) - 100, height >> 2,
						200, 25, 3);
				return;
			default:
				return;
		}

		// The info box sits at the bottom, and level name and status lie in its areas 0 and 1,
		// measured from the centre and from the box top.
		scene.infoBox.draw(width >> 1, height - scene.infoBox.getHeight());
		if (currentLevel > -1)
		{
			// Open levels show their description, completed and locked levels a shared status
			// line; state 3 keeps the last status text.
			switch (levelStates[currentLevel])
			{
				case 0:
					scene.statusText = scene.levelDescriptions[currentLevel];
					break;
				case 1:
					scene.statusText = scene.statusTexts[1];
					break;
				case 2:
					scene.statusText = scene.statusTexts[0];
					break;
				default:
					break;
			}
			labelFont.drawString(g, scene.levelLabel + " " + scene.levelNames[currentLevel],
					scene.infoAreas[0][0] + (width >> 1), scene.infoAreas[0][1] + height - scene.infoBox.getHeight(), 20);
			drawScrollingText(g, scene.statusText, textFont, scene.infoAreas[1][0] + (width >> 1),
					scene.infoAreas[1][1] + height - scene.infoBox.getHeight(), scene.infoAreas[1][2], scene.infoAreas[1][3]);
		}
		// The coin sprite sits at the box's left edge, placed using the size of coin sprite 2
		// whichever coin is showing.
		scene.coinSprite.draw((width >> 1) - (scene.infoBox.getWidth() >> 1) + (scene.coinSprites[2].getWidth() >> 1),
				height - scene.infoBox.getHeight() - (scene.coinSprites[2].getHeight() >> 1));
		// Side arrows appear only when there is a level on that side, index 0 to 19.
		if (currentLevel > 0)
			scene.arrows[0].draw((scene.arrows[0].getWidth() >> 1) + 4, height >> 1);
		if (currentLevel < 19)
			scene.arrows[1].draw(width - ((scene.arrows[1].getWidth() >> 1) + 4), height >> 1);
	}

	/** Dibuja un texto centrado o, si no cabe, desplazándolo de lado a lado. */
	private static void drawScrollingText(Graphics g, String text, ImageFont font, int x, int y, int width, int height)
	{
		int textWidth;
		// Text that fits is centred in the area and not clipped.
		if ((textWidth = font.stringWidth(text)) <= width)
		{
			font.drawString(g, text, x + (width >> 1), y + (height - font.getHeight() >> 1), 17);
			return;
		}
		// The caller's clip is saved and restored at the end; in between drawing is clipped to the
		// area's width and to the screen height from y.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.setClip(x, y, width, Device.getHeight());
		// Example with 50 pixels of overflow: period 8000; until phase 2000 the text rests, to
		// 4000 it moves left one pixel per 40 units to -50, it rests until 6000, then moves back
		// to 0 by 8000.
		int overflow = textWidth - width;
		int scrollEnd = 2000 + overflow * 40;
		int holdEnd = scrollEnd + 2000;
		int period = holdEnd + overflow * 40;
		int phase;
		int shift;
		// The phase comes from the shared Utils.ticks, so resetting that clock restarts the cycle.
		if ((phase = Utils.ticks % period) < 2000)
			shift = 0;
		else if (phase < scrollEnd)
			shift = -(phase - 2000) / 40;
		else if (phase < holdEnd)
			shift = -overflow;
		else
			shift = -overflow + (phase - holdEnd) / 40;
		font.drawString(g, text, x + shift, y + (height - font.getHeight() >> 1), 20);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private void paintOptions(Graphics g)
	{
		OptionsScene options = optionsScene;
		g.setColor(0xffffff);
		g.fillRect(0, 0, Device.getWidth(), Device.getHeight());
		// Frame sprite 3 also gives the label positions read below.
		options.sprites[3].draw(0, 0);
		int choice = getControlChoice();
		// Option 0 lights the left half and option 1 the right half; the labels swap sprites so
		// the chosen side gets the highlight.
		if (choice == 0)
		{
			options.sprites[1].draw(0, 0);
			options.sprites[12].draw(OptionsScene.labelPositions[0][1], OptionsScene.labelPositions[1][1]);
			options.sprites[13].draw(OptionsScene.labelPositions[0][0], OptionsScene.labelPositions[1][0]);
			options.sprites[9].draw(OptionsScene.labelPositions[0][0], OptionsScene.labelPositions[1][0]);
		}
		if (choice == 1)
		{
			options.sprites[2].draw(Device.getWidth() >> 1, 0);
			options.sprites[11].draw(OptionsScene.labelPositions[0][0], OptionsScene.labelPositions[1][0]);
			options.sprites[13].draw(OptionsScene.labelPositions[0][1], OptionsScene.labelPositions[1][1]);
			options.sprites[10].draw(OptionsScene.labelPositions[0][1], OptionsScene.labelPositions[1][1]);
		}
		// Intro sprite 0 and frame 4 are drawn over both halves.
		options.sprites[0].draw(0, 0);
		options.sprites[4].draw(0, 0);
		// Column 0 of arrowPositions is the left arrow and column 1 the right; each option has its
		// own arrow sprites.
		if (getControlChoice() == 0)
		{
			options.sprites[5].draw(OptionsScene.arrowPositions[0][0], OptionsScene.arrowPositions[1][0]);
			options.sprites[8].draw(OptionsScene.arrowPositions[0][1], OptionsScene.arrowPositions[1][1]);
			return;
		}
		options.sprites[6].draw(OptionsScene.arrowPositions[0][1], OptionsScene.arrowPositions[1][1]);
		options.sprites[7].draw(OptionsScene.arrowPositions[0][0], OptionsScene.arrowPositions[1][0]);
	}

	/**
	 * Records the new screen and its menu for advanceTime and the input handlers, and runs the
	 * side effects of entering it.
	 */
	public final void changeScreen(int command, int screen, GameMenu menu)
	{
		switch (screen)
		{
			case 0:
			case 41:
				inMenu = false;
				// Command 27 on the main menu highlights item 7; otherwise the item saved in
				// returnScreen by handleAction(3) is highlighted once.
				if (command == 27)
				{
					menu.select(7);
					break;
				}
				// vuelve al elemento del menú desde el que se empezó
				if (returnScreen != -1)
				{
					menu.select(returnScreen);
					returnScreen = -1;
				}
				break;
			case 4:
			case 10:
				inMenu = false;
				// Entering screens 4, 10, 39, 42 and 65536 saves the game first, and saveGame
				// skips the save in info panel mode 4 or with the cheat.
				saveGame();
				break;
			case 31:
				// Gameplay turns off the full redraw that advanceTime requests on menu screens.
				inMenu = true;
				inGame = false;
				break;
			case 39:
				saveGame();
				// Screen 39 saves and then asks the running game to reload.
				Game.instance.reloadRequested = true;
				break;
			case 42:
				inGame = true;
				saveGame();
				break;
			case 65536:
				saveGame();
				// The level list then highlights the last played level until a key or tap there.
				resumeRequested = true;
				break;
			default:
				break;
		}

		// Command 4 stores settings on any screen.
		if (command == 4)
			saveSettings();

		this.lastKeyCode = command;
		// After a link was opened, coming back with command 27 does not set redrawNeeded, so the
		// music stays as it is.
		if (!paused || command != 27)
			redrawNeeded = true;
		this.currentScreen = menu;
		this.screenId = screen;
	}

	/**
	 * Procesa la entrada de teclado.
	 * @param screen pantalla actual
	 * @param key tecla pulsada
	 * @param type tipo del evento
	 */
	public final void onKeyEvent(int screen, int key, int type)
	{
		// numKey uses the standard keypad codes, 48 for key 0 up to 57 for key 9.
		int numKey = Device.toNumKey(key);
		// Select is a key 5 press or a type 3 command whose id is 0.
		boolean isSelect = type == 0 && numKey == 53 || type == 3 && Device.getCommandId(key) == 0;

		switch (screen)
		{
			case 0:
				// introduce el código de trampa con el teclado numérico
				if (type == 0 && Device.getOption(16) != null)
				{
					// The cheat buffer is a ring of five keys, created on the first press; only
					// key presses count, and only while device option 5 is... device option 16
					// exists.
					if (cheatBuffer == null)
						cheatBuffer = new int[cheatCodes.length];
					// Each press is written at cheatIndex mod 5, so the slot after it holds the
					// oldest of the last five keys.
					cheatBuffer[cheatIndex % cheatCodes.length] = numKey;
					// The last five keys are compared oldest first: after 2, 4, 4, 8, 6 written at
					// indexes 0 to 4, slots 0 to 4 match the code; a new buffer holds zeros, which
					// never match.
					boolean mismatch = false;
					for (int i = 0; i < cheatCodes.length && !mismatch; i++)
						if (cheatBuffer[(cheatIndex + i + 1) % cheatCodes.length] != cheatCodes[i])
							mismatch = true;
					if (!mismatch)
					{
						cheatActive = true;
						GameView self = this;
						// The dialog takes three quarters of the width and of the height minus the
						// soft key bar, centred; paintDialog draws it on screen 0.
						int width = Device.getWidth() - (Device.getWidth() >> 2);
						int height = Device.getHeight() - (Device.getHeight() >> 2) - Device.getSoftKeyBarHeight();
						int x = Device.getWidth() - width >> 1;
						int y = Device.getHeight() - height >> 1;
						// advanceTime counts this down and closes the dialog.
						self.dialogTimer = 2000;
						self.dialog = new GameMenu();
						self.dialog.init(1, 1, 3);
						self.dialog.setItem(0, 1, Device.getText(25), null, -1);
						self.dialog.values[0] = 1;
						self.dialog.setMode(4);
						self.dialog.setBounds(x, y, width, height);
					}
					// The index grows on every press, match or not, so the code can be entered
					// after any other keys.
					cheatIndex++;
				}
				break;
			case 8:
				// Keys 2 and 8 on the language list switch at once to the highlighted language,
				// using column 1 of that language entry.
				if (type == 0 && (numKey == 50 || numKey == 56))
				{
					int current_menu_item = currentScreen.selectedIndex;
					Device.selectLanguage(Device.getLanguages()[current_menu_item][1]);
					return;
				}
				break;
			case 23:
			case 24:
				// Intro screens only set a flag; advanceTime ends the screen on its next tick.
				if (isSelect)
				{
					softKeyPressed = true;
					return;
				}
				break;
			case 25:
			case 32:
			case 35:
				if (board.menu != null)
					board.menu.keyEvent(key, type);
				return;
			case 26:
			case 27:
				if (MenuPager.shown != null)
				{
					if (MenuPager.pages != null)
					{
						// Only presses turn pages; releases and commands are only passed on to the
						// menu.
						int value = 0;
						if (type == 0)
							value = Device.toNumKey(key);
						// Keys 4 and 6 turn pages with wrap-around, and only on link pages; the
						// menu is swapped in by updateMenuPager.
						if (MenuPager.shownPage >= 0)
						{
							if (value == 52)
							{
								if (--MenuPager.page < 0)
									MenuPager.page = MenuPager.pages.length - 1;
							}
							else if (value == 54 && ++MenuPager.page > MenuPager.pages.length - 1)
								MenuPager.page = 0;
						}
					}
					MenuPager.shown.keyEvent(key, type);
				}
				return;
			case 28:
			case 29:
			case 30:
			case 33:
			case 34:
				// Input reaches the panel menu only while the panel is visible and not locked.
				if (infoPanel.visible && !infoPanel.locked)
				{
					if (infoPanel.menu != null)
						infoPanel.menu.keyEvent(key, type);
				}
				return;
			case 31:
			case 36:
			case 37:
			case 38:
				// Gameplay and the black screens 36 to 38 send keys to the game state.
				state.keyEvent(key, type);
				return;
			case 42:
			{
				MapScene scene = gameScene;
				int value = 0;
				// Press sets held and pressed bits and release clears them (see the bit values on
				// heldKeys); key 7 with the cheat opens every locked level.
				if (type == 0 || type == 1)
				{
					switch (Device.toNumKey(key))
					{
						case 50:
							value = 4;
							break;
						case 52:
							value = 1;
							break;
						case 53:
							value = 16;
							break;
						case 54:
							value = 2;
							break;
						case 55:
							// con la trampa activa desbloquea todos los niveles
							if (cheatActive)
							{
								for (int i = 0; i < levelStates.length; i++)
									if (levelStates[i] == 2)
										levelStates[i] = 0;
							}
							break;
						case 56:
							value = 8;
							break;
						default:
							break;
					}
					if (type == 0)
					{
						scene.keysHeld |= value;
						scene.keysPressed |= value;
					}
					else
					{
						// On release the held mask is cleared in full, not just this key's bit;
						// the pressed bits stay for updateMap.
						scene.keysHeld &= ~value;
						scene.keysReleased |= value;
						scene.keysHeld = 0;
					}
				}
				// Types 1 and 2 clear the held mask; a type 3 command is kept for updateMap, which
				// acts on it and resets it.
				if (type != 1 && type != 2)
				{
					if (type == 3)
						scene.command = key;
					return;
				}
				scene.keysHeld &= ~value;
				scene.keysHeld = 0;
				return;
			}
			case 43:
			{
				OptionsScene options = optionsScene;
				// Commands are kept for updateOptions; only presses and releases change the key
				// mask.
				if (type != 0 && type != 1)
				{
					if (type == 3)
						options.command = key;
					return;
				}
				int value = 0;
				switch (Device.toNumKey(key))
				{
					case 50:
						value = 4;
						break;
					case 52:
						value = 1;
						// Key 4 picks option 0 and key 6 option 1; in touch mode the choice always
						// changes, on keypad only until controlsChosen is set.
						if (isTouchDevice)
						{
							OptionsScene.touchSelection = 0;
							break;
						}
						if (!OptionsScene.controlsChosen)
							OptionsScene.keySelection = 0;
						break;
					case 53:
						value = 16;
						break;
					case 54:
						value = 2;
						if (isTouchDevice)
						{
							OptionsScene.touchSelection = 1;
							break;
						}
						if (!OptionsScene.controlsChosen)
							OptionsScene.keySelection = 1;
						break;
					case 56:
						value = 8;
						break;
					default:
						break;
				}
				if (type == 0)
				{
					options.keys |= value;
					return;
				}
				options.keys &= ~value;
				return;
			}
			case 44:
			{
				// A command is stored for advanceTime to check; other event types leave the screen
				// unchanged.
				if (type != 0 && type != 1)
				{
					if (type == 3)
					{
						pendingKey = key;
						return;
					}
					break;
				}
				int value = 0;
				switch (numKey)
				{
					case 50:
						value = 4;
						break;
					case 52:
						value = 1;
						break;
					case 53:
						value = 16;
						// Key 5 also sets selectPressed, which ends screen 44 on its next tick.
						selectPressed = true;
						break;
					case 54:
						value = 2;
						break;
					case 56:
						value = 8;
						break;
					default:
						break;
				}

				if (type == 0)
				{
					heldKeys |= value;
					return;
				}
				heldKeys &= ~value;
				return;
			}
			case 65536:
				// Any press or release on the level list makes the highlighted item the current
				// level and stops the resume highlight.
				if (type != 0 && type != 1)
					break;
				resumeRequested = false;
				currentLevel = currentScreen.selectedIndex;
				// Key 7 with the cheat unlocks every locked level; advanceTime shows this on its
				// next rebuild of the list.
				if (cheatActive && numKey == 55)
				{
					for (int i = 0; i < levelStates.length; i++)
						if (levelStates[i] == 2)
							levelStates[i] = 0;
				}
				break;
			default:
				break;
		}
	}

	public final void onPointerEvent(int screen, int x, int y, int type)
	{
		switch (screen)
		{
			case 8:
				// A tap on the language list applies the highlighted language just like keys 2 and
				// 8.
				if (type == 0)
				{
					int current_menu_item = currentScreen.selectedIndex;
					Device.selectLanguage(Device.getLanguages()[current_menu_item][1]);
					return;
				}
				break;
			case 23:
			case 24:
				if (type == 0)
				{
					softKeyPressed = true;
					return;
				}
				break;
			case 25:
			case 32:
			case 35:
				if (board.menu != null)
					board.menu.pointerEvent(x, y, type);
				return;
			case 26:
			case 27:
				// Taps in the side bands turn pages; the band is the arrow height centred on the
				// screen middle, so with height 320 and arrow 20 it covers y 150 to 170.
				if (MenuPager.shown != null)
				{
					// las flechas laterales cambian de página
					if (type == 0 && MenuPager.shownPage >= 0 && MenuPager.links.length > 1 && y >= Device.getHeight() - MenuPager.leftArrow.getHeight() >> 1
							&& y <= Device.getHeight() + MenuPager.leftArrow.getHeight() >> 1)
					{
						// The left zone is the arrow width plus 5 pixels from the left edge and
						// wraps to the last page; the right zone wraps to the first.
						if (x <= MenuPager.leftArrow.getWidth() + 5)
						{
							if (--MenuPager.page < 0)
								MenuPager.page = MenuPager.pages.length - 1;
							return;
						}
						if (x >= Device.getWidth() - MenuPager.rightArrow.getWidth() - 5)
						{
							if (++MenuPager.page > MenuPager.pages.length - 1)
								MenuPager.page = 0;
							return;
						}
					}
					// Taps outside the arrows, and all taps when paging does not apply, go to the
					// shown menu.
					MenuPager.shown.pointerEvent(x, y, type);
				}
				return;
			case 28:
			case 29:
			case 30:
			case 33:
			case 34:
				if (infoPanel.visible && !infoPanel.locked)
				{
					if (infoPanel.menu != null)
						infoPanel.menu.pointerEvent(x, y, type);
				}
				return;
			case 31:
				state.pointerEvent(x, y, type);
				return;
			case 40:
			case 41:
				// Screens 40 and 41 ignore taps.
				return;
			case 42:
			{
				MapScene scene = gameScene;
				int value = 0;
				// A press within 30 pixels of the current level's centre acts as select (16); near
				// the right or left arrow, from 60 pixels above to 30 below the middle, it acts as
				// next (2) or previous (1).
				if (type == 0)
				{
					if (x > scene.levelRects[currentLevel][0] + (scene.levelRects[currentLevel][2] >> 1) + scene.offsetX - 30
						&& x < scene.levelRects[currentLevel][0] + (scene.levelRects[currentLevel][2] >> 1) + scene.offsetX + 30
						&& y > scene.levelRects[currentLevel][1] + (scene.levelRects[currentLevel][3] >> 1) + scene.offsetY - 30
						&& y < scene.levelRects[currentLevel][1] + (scene.levelRects[currentLevel][3] >> 1) + scene.offsetY + 30)
						value = 16;
					else if (x > Device.getWidth() - ((scene.arrows[1].getWidth() >> 1) + 4) - 30
						&& y > (Device.getHeight() >> 1) - 60
						&& y < (Device.getHeight() >> 1) + 30)
						value = 2;
					else if (x < (scene.arrows[0].getWidth() >> 1) + 4 + 30
						&& y > (Device.getHeight() >> 1) - 60
						&& y < (Device.getHeight() >> 1) + 30)
						value = 1;

					if (type == 0)
						scene.keysHeld |= value;
					else
					{
						scene.keysHeld &= ~value;
						scene.keysHeld = 0;
					}
				}
				// Types 1 and 2 clear the whole held mask; the else branch above never runs
				// because it sits inside the press check.
				if (type != 1 && type != 2)
				{
					if (type == 1)
					{
						scene.keysHeld &= ~value;
						scene.keysHeld = 0;
					}
					return;
				}
				scene.keysHeld &= ~value;
				scene.keysHeld = 0;
				return;
			}
			case 43:
			{
				OptionsScene options = optionsScene;
				int value = 0;
				if (type != 0 && type != 1 && type != 2)
					break;
				// Taps near the right arrow pick option 1 and near the left arrow option 0, with
				// the same lock rules as keys 4 and 6.
				if (x > OptionsScene.arrowPositions[0][1] - 30 && y > OptionsScene.arrowPositions[1][1] && y < OptionsScene.arrowPositions[1][1] + 30)
				{
					value = 2;
					if (isTouchDevice)
						OptionsScene.touchSelection = 1;
					else if (!OptionsScene.controlsChosen)
						OptionsScene.keySelection = 1;
				}
				else if (x < OptionsScene.arrowPositions[0][0] + 30 && y > OptionsScene.arrowPositions[1][0] && y < OptionsScene.arrowPositions[1][0] + 30)
				{
					value = 1;
					if (isTouchDevice)
						OptionsScene.touchSelection = 0;
					else if (!OptionsScene.controlsChosen)
						OptionsScene.keySelection = 0;
				}

				// A press adds the bit and a release or drag removes it.
				if (type == 0)
				{
					options.keys |= value;
					return;
				}
				options.keys &= ~value;
				break;
			}
			case 65536:
				if (type != 0 && type != 1)
					break;
				resumeRequested = false;
				// A tap on the level list records the highlighted level like a key does, but
				// without the cheat unlock.
				currentLevel = currentScreen.selectedIndex;
				return;
			default:
				break;
		}
	}

	/**
	 * Comprueba diferentes reglas del juego.
	 *
	 * @param feature opción consultada
	 */
	public final boolean isFeatureEnabled(int feature)
	{
		// Answers rule queries by number; any unlisted number gives false.
		switch (feature)
		{
			case 45:
				// True while no language has been picked.
				return selectedLevel == -1;
			case 46:
				return canContinue;
			case 47:
				return true;
			case 48:
				return boardReady;
			case 49:
				// These two ask the info panel on every call instead of using a stored value.
				return infoPanel.select(3);
			case 50:
				return infoPanel.select(5);
			case 51:
				return false;
			case 52:
				return false;
			case 53:
				return true;
			case 54:
			case 55:
			case 56:
				return false;
			case 57:
				return inGame;
			case 58:
				return OptionsScene.controlsChosen;
			case 59:
			case 60:
			case 61:
				return isTouchDevice;
			case 62:
				return GameState.active;
			case 63:
				return GameState.hintVisible;
			case 64:
				return true;
			case 65:
			case 66:
				return helpVisible;
			default:
				return false;
		}
	}

	/**
	 * Dibuja un menú con su fondo.
	 *
	 * @param screen pantalla actual
	 * @param g contexto de dibujado
	 * @param m menú a pintar
	 */
	public final void paintDialog(int screen, Graphics g, GameMenu m)
	{
		// Dialog styles 4 and 5 get a plain white screen; the rest get the gradient and, on menu
		// screens, the main menu sprite.
		if (isLargeDialog(m))
		{
			ScreenPainter g2 = Device.getPainter();
			g2.setColor(0xffffff);
			g2.fillRect(0, 0, Device.getWidth(), Device.getHeight());
		}
		else
			paintBackground(g, screen);
		m.paint(g);
		// The cheat dialog is drawn over the main menu only.
		if (screen == 0 && dialog != null)
			dialog.paint(g);
	}

	/**
	 * Dibuja el fondo degradado.
	 *
	 * @param g contexto de dibujado
	 * @param screen pantalla actual
	 */
	private void paintBackground(Graphics g, int screen)
	{
		// Fills the screen in 2 pixel bands whose colour goes from (7,20,42) at the top to
		// (14,114,163) on the last row; for j equal to height-1 each part gets its full added
		// amount.
		int w = Device.getWidth(), height = Device.getHeight();
		int pixelSize = 2, j;
		for (j = 0; j < height; j += pixelSize)
		{
			// The last band shrinks to fit, so an odd height fills the last row only.
			if (j + pixelSize > height)
				pixelSize = height - j;
			g.setColor(7 + (j * 7) / (height - 1), 20 + (j * 94) / (height - 1), 42 + (j * 121) / (height - 1));
			g.fillRect(0, j, w, pixelSize);
		}

		// The main menu sprite is drawn behind menu screens 0, 10, 40 and 41 and board screens 25,
		// 32 and 35.
		if (screen == 0 || screen == 10 || screen == 41 || screen == 40 || screen == 25 || screen == 32 || screen == 35)
			mainMenu.draw(Device.getWidth() >> 1, Device.getHeight() >> 1);
	}

	/**
	 * Procesa las acciones de los menús.
	 *
	 * @param type código de la acción
	 */
	public final void handleAction(int type)
	{
		// Menu actions come in by number; unlisted numbers do nothing.
		switch (type)
		{
			case 2:
				// musicOn switches main menu items from 1 to 7; it is only stored when
				// saveSettings next runs.
				musicOn = true;
				return;
			case 3:
				// A keypad game remembers the menu item to highlight on return, clears the score
				// and starts; with no lives left they are reset to 2.
				returnScreen = currentScreen.selectedIndex;
				isTouchDevice = false;
				GameState.score = 0;
				state.startNew();
				if (GameState.lives <= 0)
				{
					GameState.lives = 2;
					return;
				}
				break;
			case 4:
				// Touch mode starts with fixed values: stage 1, mode 3, time limit 30000 and bonus
				// 10000.
				isTouchDevice = true;
				GameState.retryCount = 0;
				GameState.stageIndex = 0;
				GameState.mode = 3;
				GameState.timeLimit = 30000;
				GameState.bonusTime = 10000;
				GameState.power = 2;
				GameState.stage = 1;
				Pointer.visible = false;
				OptionsScene.touchSelection = 0;
				GameState.score = 0;
				state.startNew();
				return;
			case 7:
				// The map goes back to state -1 and updateMap moves it to browsing on its next
				// tick.
				MapScene.state = -1;
				gameScene.nextState = 0;
				return;
			case 8:
				state.resetProgress();
				helpVisible = false;
				return;
			case 9:
				helpVisible = true;
				break;
			case 12:
			case 33:
			{
				// Action 33 reads menu option 0 and action 12 option 1; a non-zero value turns
				// sound on, a sound plays as feedback, and settings are saved.
				int option = type == 33 ? 0 : 1;
				int value = currentScreen.options[option];
				setPhoneSetting(value != 0);
				Device.playSound(65542, 1);
				saveSettings();
				return;
			}
			case 13:
			case 14:
			case 15:
			case 34:
			case 35:
			case 36:
			case 38:
				// All these actions wipe progress, scores and the saved game.
				resetGameData();
				helpVisible = false;
				return;
			case 31:
				// A restart restores 2 lives, power 2, checkpoint 1 and stage 1 and turns the
				// pointer off.
				state.restart();
				GameState.lives = 2;
				GameState.power = 2;
				Pointer.enabled = false;
				Pointer.visible = false;
				GameState.checkpoint = 1;
				GameState.stage = 1;
				return;
			case 37:
				// guarda el idioma elegido si ha cambiado
				selectedLevel = currentScreen.selectedIndex;
				// Language entries from screen 9 save only if the pick differs from the current
				// language.
				if (selectedLevel != Device.getLanguage())
				{
					host.setLanguage(selectedLevel);
					saveSettings();
					return;
				}
				break;
			case 39:
				setPhoneSetting(true);
				return;
			case 40:
				setPhoneSetting(false);
				return;
			case 41:
				// Language entries from screen 8 are applied and saved whatever was picked before.
				selectedLevel = currentScreen.selectedIndex;
				host.setLanguage(selectedLevel);
				saveSettings();
				return;
			default:
				break;
		}
	}

	/**
	 * Devuelve el texto de un elemento de menú.
	 *
	 * @param screen pantalla del menú
	 * @param id identificador del texto
	 * @param value elemento del menú
	 */
	public final String getLabel(int screen, int id, int value)
	{
		// Screen 3 item 0 shows text 23 in hard difficulty; on the main menu item 0 shows the
		// panel caption and item 4 text 45.
		if (screen == 3)
		{
			if (value == 0 && isHardDifficulty)
				id = 23;
		}
		else if (screen == 0)
		{
			if (value == 0)
				return infoPanel.getCaption();
			if (value != 11 && value == 4)
				return Device.getText(45);
		}
		String text;
		// An empty text becomes null; a null text is returned as null too.
		if ((text = Device.getText(id)) != null && text.length() == 0)
			return null;

		return text;
	}

	/**
	 * Configura las fuentes o los valores iniciales de un menú.
	 *
	 * @param screen pantalla del menú
	 * @param menu menú que se inicializa
	 * @param menuMode fase de la configuración
	 */
	public final void configureForm(int screen, GameMenu menu, int menuMode)
	{
		// Mode 1 gives screens 7 and 8 the system font; mode 2 sets the sound toggle from the
		// current sound mode; mode 0 does nothing.
		if (menuMode != 0)
		{
			if (menuMode == 1)
			{
				switch (screen)
				{
					case 7:
						menu.setFonts(null, defaultFont, defaultFont);
						break;
					case 8:
						menu.setFonts(null, defaultFont, defaultFont);
						return;
					default:
						break;
				}
				return;
			}
			if (menuMode == 2)
			{
				// Any non-zero sound mode shows as on (1), matching setPhoneSetting's use of 0 for
				// off.
				int soundMode = Device.getSoundMode();
				int value;
				if (soundMode == 0)
					value = 0;
				else
					value = 1;
				// Screen 4 keeps the toggle in option 0 and screen 10 in option 1.
				switch (screen)
				{
					case 4:
						menu.options[0] = value;
						break;
					case 10:
						menu.options[1] = value;
						return;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Property 9 is hidden when only one language exists; every other property is allowed.
	 */
	public static boolean isAllowed(int property)
	{
		switch (property)
		{
			case 9:
				if (Device.getLanguages().length == 1)
					return false;
				break;
			default:
				break;
		}

		return true;
	}

	/**
	 * True when either argument equals 1.
	 */
	public static boolean isEither(int running, int value)
	{
		return value == 1 || running == 1;
	}

	/**
	 * Devuelve el número de pasos de carga de una fase.
	 *
	 * @param code fase de carga
	 */
	public static int getSlotCount(int code)
	{
		// Gives the number of loadStep calls for a phase; it has to match loadStep's steps for
		// each code.
		switch (code)
		{
			case 0:
				// Phase 0: one font step, the sprite steps of group 1, and one step to fetch the
				// main menu sprite.
				return SpriteLoader.stepCount(1) + 2;
			case 2:
				// Phase 2: the sprite steps of group 4 and then eight state.prepare steps, 0 to 7.
				return 8 + SpriteLoader.stepCount(4);
			case 3:
				return 3;
			case 4:
				// Phase 4: background, splash and one empty step, then the sprite steps of group
				// 0.
				return SpriteLoader.stepCount(0) + 3;
			case 5:
				return 0;
			case 6:
				// Phase 6: the sprite steps of group 3 and then loadMapStep 0 to 3.
				return 4 + SpriteLoader.stepCount(3);
			case 7:
				// Phase 7: the sprite steps of group 2 and then loadOptionsStep 0 to 2, of which
				// step 2 does nothing.
				return 3 + SpriteLoader.stepCount(2);
			default:
				return 0;
		}
	}

	/**
	 * Carga un paso de los recursos de una fase.
	 *
	 * @param code fase de carga
	 * @param times paso actual
	 */
	public final void loadStep(int code, int times)
	{
		// Runs one step of a loading phase; the order of steps is shown by getSlotCount.
		Game.repaint = true;
		switch (code)
		{
			case 0:
				if (times == 0)
				{
					// The menu font is built once; later runs of step 0 do nothing until
					// unloadStep(0) clears assetsLoaded.
					if (!assetsLoaded)
					{
						GameView self = this;
						// If opening the resource or building the font throws, loadingFont stays
						// on labelFont.
						self.loadingFont = labelFont;
						try
						{
							ResourceStream stream = ResourceFile.open(65554);
							self.loadingFont = new ImageFont(stream, Device.loadImage(65540), null, 16711680, 0);
						}
						catch (IOException e)
						{
						}

						self.assetsLoaded = true;
						return;
					}
					break;
				}
				// Steps 1 to n load the sprite steps of group 1 with a zero-based index, and the
				// step after them fetches the main menu sprite.
				if ((times -= 1) < SpriteLoader.stepCount(1))
				{
					SpriteLoader.loadStep(1, times);
					return;
				}
				mainMenu = SpriteLoader.get(65594);
				return;
			// Phase 5 shares this code but gets 0 steps from getSlotCount.
			case 2:
			case 5:
				if (times < SpriteLoader.stepCount(4))
				{
					SpriteLoader.loadStep(4, times);
					return;
				}
				// After the sprite steps the index restarts at 0 for state.prepare.
				state.prepare(times - SpriteLoader.stepCount(4));
				return;
			case 3:
				// Phase 3 refreshes the panel on step 0 when continue is possible and the board on
				// step 1 when it is ready; step 2 does nothing.
				if (times == 0 && canContinue)
					infoPanel.refresh();
				if (times == 1)
				{
					if (boardReady)
					{
						board.refresh();
						return;
					}
					break;
				}
				if (times == 2)
					return;
				break;
			case 4:
				if (times == 0)
				{
					background = new AnimSprite(65556);
					return;
				}
				if (times == 1)
				{
					splash = new AnimSprite(65557);
					return;
				}
				// Step 2 is empty; from step 3 the index is moved back by 3 for the sprite steps
				// of group 0.
				if (times != 2)
				{
					SpriteLoader.loadStep(0, times - 3);
					return;
				}
				break;
			// Map and options phases load their sprite groups first and then hand the rest of the
			// index to their own step methods.
			case 6:
				if (times < SpriteLoader.stepCount(3))
				{
					SpriteLoader.loadStep(3, times);
					return;
				}
				loadMapStep(times - SpriteLoader.stepCount(3));
				return;
			// Same pattern for the options phase with sprite group 2.
			case 7:
				if (times < SpriteLoader.stepCount(2))
				{
					SpriteLoader.loadStep(2, times);
					return;
				}
				loadOptionsStep(times - SpriteLoader.stepCount(2));
				return;
			default:
				break;
		}
	}

	/**
	 * Step 0 resets map state, steps 1 and 2 fetch sprites, and step 3 builds geometry and texts;
	 * step 3 needs the map, text box and info box from the steps before it.
	 */
	private void loadMapStep(int step)
	{
		MapScene scene = this.gameScene;
		switch (step)
		{
			case 0:
				// State -1 keeps paintMap and updateMap idle until the first tick applies
				// nextState 0.
				MapScene.state = -1;
				scene.nextState = 0;
				scene.previousLevel = currentLevel;
				scene.animTime = 0;
				scene.animStage = 0;
				return;
			case 1:
				// Marker slots: 0 open, 1 new-level marker, 2 locked, 3 to 6 medal stages, 7 medal
				// base.
				scene.map = SpriteLoader.get(65629);
				scene.markers = new AnimSprite[8];
				scene.markers[0] = SpriteLoader.get(65630);
				scene.markers[1] = SpriteLoader.get(65709);
				scene.markers[2] = SpriteLoader.get(65631);
				scene.markers[3] = SpriteLoader.get(65667);
				scene.markers[4] = SpriteLoader.get(65741);
				scene.markers[5] = SpriteLoader.get(65668);
				scene.markers[6] = SpriteLoader.get(65666);
				scene.markers[7] = SpriteLoader.get(65665);
				scene.cursor = SpriteLoader.get(65640);
				scene.infoBox = SpriteLoader.get(65645);
				scene.arrows = new AnimSprite[3];
				scene.arrows[0] = SpriteLoader.get(65650);
				scene.arrows[1] = SpriteLoader.get(65651);
				scene.arrows[2] = SpriteLoader.get(65664);
				return;
			case 2:
				// Coin slot order matches the per-level choice in updateMap; the scene starts on
				// coin 0.
				scene.coinSprites = new AnimSprite[5];
				scene.coinSprites[0] = SpriteLoader.get(65641);
				scene.coinSprites[1] = SpriteLoader.get(65735);
				scene.coinSprites[2] = SpriteLoader.get(65733);
				scene.coinSprites[3] = SpriteLoader.get(65734);
				scene.coinSprites[4] = SpriteLoader.get(65736);
				// Portrait indexes 0 to 6 are the values loadIntroText and loadOutroText store.
				scene.coinSprite = scene.coinSprites[0];
				scene.portraits = new AnimSprite[7];
				scene.portraits[0] = SpriteLoader.get(65699);
				scene.portraits[1] = SpriteLoader.get(65700);
				scene.portraits[2] = SpriteLoader.get(65698);
				scene.portraits[3] = SpriteLoader.get(65697);
				scene.portraits[4] = SpriteLoader.get(65693);
				scene.portraits[5] = SpriteLoader.get(65695);
				scene.portraits[6] = SpriteLoader.get(65694);
				scene.textBox = SpriteLoader.get(65688);
				return;
			case 3:
			{
				// Eighty stars, and text starts again on page 1.
				scene.stars = new int[80][2];
				scene.page = 1;
				scene.textChanged = true;
				// Map frame 0 must have at least twenty areas; area i becomes level i as x, y,
				// width and height.
				scene.levelRects = new int[20][4];
				scene.map.setFrame(0);
				FrameRect[] tempCoords1 = scene.map.getAreas();
				FrameRect[] tempCoords2 = scene.textBox.getAreas();
				for (int i = 0; i < 20; i++)
				{
					scene.levelRects[i][0] = tempCoords1[i].x;
					scene.levelRects[i][1] = tempCoords1[i].y;
					scene.levelRects[i][2] = tempCoords1[i].width;
					scene.levelRects[i][3] = tempCoords1[i].height;
				}

				// Info box area 0 holds the level name and area 1 the scrolling status.
				scene.infoAreas = new int[2][4];
				FrameRect[] tempCoords5 = scene.infoBox.getAreas();
				scene.infoAreas[0][0] = tempCoords5[0].x;
				scene.infoAreas[0][1] = tempCoords5[0].y;
				scene.infoAreas[0][2] = tempCoords5[0].width;
				scene.infoAreas[0][3] = tempCoords5[0].height;
				scene.infoAreas[1][0] = tempCoords5[1].x;
				scene.infoAreas[1][1] = tempCoords5[1].y;
				scene.infoAreas[1][2] = tempCoords5[1].width;
				scene.infoAreas[1][3] = tempCoords5[1].height;

				// Text box area 0 sets the wrap width and the offset for dialogue text.
				scene.textArea = new int[1][4];
				scene.textArea[0][0] = tempCoords2[0].x;
				scene.textArea[0][1] = tempCoords2[0].y;
				scene.textArea[0][2] = tempCoords2[0].width;
				scene.textArea[0][3] = tempCoords2[0].height;

				// nombres y descripciones de los niveles
				scene.levelNames = new String[20];
				scene.levelDescriptions = new String[20];
				scene.levelNames[0] = Device.getText(65); scene.levelDescriptions[0] = Device.getText(67);
				scene.levelNames[1] = Device.getText(66); scene.levelDescriptions[1] = Device.getText(70);
				scene.levelNames[2] = Device.getText(73); scene.levelDescriptions[2] = Device.getText(71);
				scene.levelNames[3] = Device.getText(74); scene.levelDescriptions[3] = Device.getText(72);
				scene.levelNames[4] = Device.getText(76); scene.levelDescriptions[4] = Device.getText(92);
				scene.levelNames[5] = Device.getText(77); scene.levelDescriptions[5] = Device.getText(93);
				scene.levelNames[6] = Device.getText(78); scene.levelDescriptions[6] = Device.getText(94);
				scene.levelNames[7] = Device.getText(79); scene.levelDescriptions[7] = Device.getText(95);
				scene.levelNames[8] = Device.getText(80); scene.levelDescriptions[8] = Device.getText(96);
				scene.levelNames[9] = Device.getText(81); scene.levelDescriptions[9] = Device.getText(97);
				scene.levelNames[10] = Device.getText(82); scene.levelDescriptions[10] = Device.getText(98);
				scene.levelNames[11] = Device.getText(83); scene.levelDescriptions[11] = Device.getText(99);
				scene.levelNames[12] = Device.getText(84); scene.levelDescriptions[12] = Device.getText(100);
				scene.levelNames[13] = Device.getText(85); scene.levelDescriptions[13] = Device.getText(101);
				scene.levelNames[14] = Device.getText(86); scene.levelDescriptions[14] = Device.getText(102);
				scene.levelNames[15] = Device.getText(87); scene.levelDescriptions[15] = Device.getText(103);
				scene.levelNames[16] = Device.getText(88); scene.levelDescriptions[16] = Device.getText(104);
				scene.levelNames[17] = Device.getText(89); scene.levelDescriptions[17] = Device.getText(105);
				scene.levelNames[18] = Device.getText(90); scene.levelDescriptions[18] = Device.getText(106);
				scene.levelNames[19] = Device.getText(91); scene.levelDescriptions[19] = Device.getText(107);
				scene.levelLabel = Device.getText(75);

				// Status text 0 is for locked levels and 1 for completed ones, as paintMap picks
				// them.
				scene.statusTexts = new String[2];
				scene.statusTexts[0] = Device.getText(68);
				scene.statusTexts[1] = Device.getText(69);

				// estrellas del fondo en posiciones aleatorias
				for (int i = 0; i < scene.stars.length; i++)
				{
					// For non-negative random values stars span one and a half times the map,
					// moved back a quarter: a 400 pixel map gives x from -100 to 499.
					int x = Utils.random() % (scene.map.getWidth() + (scene.map.getWidth() >> 1));
					int y = Utils.random() % (scene.map.getHeight() + (scene.map.getHeight() >> 1));
					scene.stars[i][0] = x - (scene.map.getWidth() >> 2);
					scene.stars[i][1] = y - (scene.map.getHeight() >> 2);
				}

				// Clearing the clock makes status text scrolling start from rest.
				Utils.ticks = 0;
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Step 1 fetches all option sprites and reads label and arrow positions from their areas;
	 * steps 0 and 2 do nothing.
	 */
	private void loadOptionsStep(int step)
	{
		OptionsScene options = this.optionsScene;
		switch (step)
		{
			case 0:
				return;
			case 1:
			{
				// Fourteen slots: 0 intro, 1 and 2 the two halves, 3 frame, 4 arrow layout, 5 to 8
				// arrows, 9 and 10 highlights, 11 to 13 labels.
				options.sprites = new AnimSprite[14];
				options.sprites[0] = SpriteLoader.get(65639);
				options.sprites[5] = SpriteLoader.get(65721);
				options.sprites[6] = SpriteLoader.get(65718);
				options.sprites[7] = SpriteLoader.get(65717);
				options.sprites[8] = SpriteLoader.get(65719);
				options.sprites[11] = SpriteLoader.get(65739);
				options.sprites[12] = SpriteLoader.get(65740);
				options.sprites[13] = SpriteLoader.get(65730);
				options.sprites[3] = SpriteLoader.get(65716);
				options.sprites[1] = SpriteLoader.get(65614);
				options.sprites[2] = SpriteLoader.get(65615);
				options.sprites[9] = SpriteLoader.get(65725);
				options.sprites[10] = SpriteLoader.get(65726);
				options.sprites[4] = SpriteLoader.get(65720);
				// Row 0 holds x and row 1 holds y; column 0 is the left option and column 1 the
				// right.
				OptionsScene.arrowPositions = new int[2][2];
				OptionsScene.labelPositions = new int[2][2];
				// Arrow positions are the top-left corners of areas 0 and 1 of sprite 4.
				FrameRect coords1 = options.sprites[4].getArea(0);
				FrameRect coords2 = options.sprites[4].getArea(1);
				OptionsScene.arrowPositions[0][0] = coords1.x;
				OptionsScene.arrowPositions[0][1] = coords2.x;
				OptionsScene.arrowPositions[1][0] = coords1.y;
				OptionsScene.arrowPositions[1][1] = coords2.y;

				// Label positions are the horizontal centre and top of areas 0 and 1 of sprite 3.
				FrameRect coords3 = options.sprites[3].getArea(0);
				FrameRect coords4 = options.sprites[3].getArea(1);
				OptionsScene.labelPositions[0][0] = coords3.x + (coords3.width >> 1);
				OptionsScene.labelPositions[0][1] = coords4.x + (coords4.width >> 1);
				OptionsScene.labelPositions[1][0] = coords3.y;
				OptionsScene.labelPositions[1][1] = coords4.y;
				return;
			}
			default:
				return;
		}
	}

	/**
	 * Descarga los recursos de una fase.
	 *
	 * @param scene fase de carga
	 */
	public final void unloadStep(int scene)
	{
		// Frees the assets of a loading phase and then asks for garbage collection.
		switch (scene)
		{
			case 0:
			{
				GameView self = this;
				// Clearing assetsLoaded lets loadStep(0) build the font again.
				loadingFont = null;
				self.assetsLoaded = false;
				System.gc();
				return;
			}
			case 2:
				state.release();
				System.gc();
				return;
			// Phase 4 assumes background was loaded; splash is released only when present.
			case 4:
				background.release();
				background = null;
				if (splash != null)
				{
					splash.release();
					splash = null;
				}
				System.gc();
				return;
			case 6:
			{
				MapScene scene2 = gameScene;
				// Map sprites are unloaded by id, the scene's sprite arrays are dropped, and the
				// device cache is released between two collections.
				SpriteLoader.unload(65629);
				SpriteLoader.unload(65630);
				SpriteLoader.unload(65631);
				SpriteLoader.unload(65665);
				SpriteLoader.unload(65645);
				SpriteLoader.unload(65641);
				SpriteLoader.unload(65735);
				SpriteLoader.unload(65733);
				SpriteLoader.unload(65734);
				SpriteLoader.unload(65736);
				SpriteLoader.unload(65640);
				SpriteLoader.unload(65650);
				SpriteLoader.unload(65651);
				SpriteLoader.unload(65664);
				SpriteLoader.unload(65667);
				SpriteLoader.unload(65668);
				SpriteLoader.unload(65666);
				SpriteLoader.unload(65693);
				SpriteLoader.unload(65695);
				SpriteLoader.unload(65694);
				SpriteLoader.unload(65688);
				scene2.coinSprites = null;
				scene2.coinSprite = null;
				scene2.markers = null;
				scene2.arrows = null;

				System.gc();
				Device.releaseCache();
				System.gc();
				return;
			}
			case 7:
			{
				OptionsScene o = optionsScene;
				// Option sprites are unloaded by id and the timer reset, so the intro animation
				// plays again next time.
				SpriteLoader.unload(65639);
				SpriteLoader.unload(65614);
				SpriteLoader.unload(65615);
				SpriteLoader.unload(65716);
				SpriteLoader.unload(65720);
				SpriteLoader.unload(65721);
				SpriteLoader.unload(65718);
				SpriteLoader.unload(65717);
				SpriteLoader.unload(65725);
				SpriteLoader.unload(65726);
				SpriteLoader.unload(65739);
				SpriteLoader.unload(65740);
				SpriteLoader.unload(-1);
				SpriteLoader.unload(-1);
				SpriteLoader.unload(-1);
				SpriteLoader.unload(-1);
				SpriteLoader.unload(-1);
				SpriteLoader.unload(-1);
				o.time = 0;
				o.sprites = null;
				System.gc();
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Devuelve el tiempo de espera entre fotogramas de una pantalla.
	 *
	 * @param code pantalla
	 */
	public static int getEventDelay(int code)
	{
		// Frame delay per screen: 100 for the listed menu screens, 1 or 8 for gameplay, 1 for
		// screen 44 and 0 for the rest.
		switch (code)
		{
			case 25:
			case 26:
			case 27:
			case 30:
			case 38:
				return 100;
			case 31:
				// Touch mode gameplay uses 8 while the game is active.
				if (isTouchDevice && GameState.active)
					return 8;
				return 1;
			case 44:
				return 1;
			default:
				return 0;
		}
	}

	/**
	 * Procesa la pausa o reanudación del juego.
	 *
	 * @param pause true al pausar
	 */
	public final void setPaused(boolean pause)
	{
		// Pausing stops sound and clears lastMode, so the next updateMusic starts the track again;
		// resuming is left to the game instance.
		if (pause)
		{
			Device.stopSound();
			lastMode = -1;
			return;
		}
		Game.instance.resume();
	}

	/**
	 * Procesa la selección de elementos del menú.
	 *
	 * @param code pantalla
	 * @param value elemento seleccionado
	 */
	public final void handleSelect(int code, int value)
	{
		// Selection handling per screen; each one forces a repaint.
		Game.repaint = true;
		switch (code)
		{
			case 25:
				// Item 1 on screen 25 reselects board entry 0 and refreshes it.
				if (value == 1)
				{
					board.select(0);
					board.refresh();
					return;
				}
				break;
			case 26:
			case 27:
				// Item 1 on the pager rebuilds the pages and item 2 saves settings.
				if (value == 1)
				{
					MenuPager.refresh();
					return;
				}
				if (value == 2)
				{
					saveSettings();
					return;
				}
				break;
			case 30:
				if (value == 1)
				{
					infoPanel.select(4);
					infoPanel.refresh();
					return;
				}
				break;
			case 31:
			case 38:
				// In active touch mode item 0 counts a retry and moves to the next stage, wrapping
				// to stage 0 after the last without calling loadStage; every item is then passed
				// to state.prepare.
				if (isTouchDevice && GameState.active)
				{
					if (value == 0)
					{
						GameState.retryCount++;
						if (GameState.stageIndex < StageList.stages.length - 1)
						{
							GameState.stageIndex++;
							GameState.loadStage();
						}
						else
							GameState.stageIndex = 0;
					}
					state.prepare(value);
					if (value == 7)
					{
						System.gc();
						return;
					}
				}
				break;
			case 44:
			{
				GameView self = this;
				// Entering screen 44 loads the pointer sprite; advanceTime then sets its soft key
				// once.
				pointer = SpriteLoader.load(65738);
				self.pointerActive = true;
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Procesa la salida de una pantalla.
	 *
	 * @param code pantalla
	 */
	public final void releaseKey(int code)
	{
		// Leaving screen 44 releases the pointer sprite if loaded and hides the game hint.
		switch (code)
		{
			case 44:
				if (pointer != null)
					pointer.release();
				GameState.hintVisible = false;
				break;
			default:
				break;
		}
	}

	/** Aplica la opción de sonido del móvil (3 activada, 0 desactivada). */
	private static void setPhoneSetting(boolean on)
	{
		// Sound mode 3 is on and 0 off, the same values configureForm tests against 0.
		int mode;
		if (on)
			mode = 3;
		else
			mode = 0;
		Device.setSoundMode(mode);
	}

	/** Cambia el sonido de fondo según la pantalla. */
	private void updateMusic(int mode)
	{
		// After a link was opened, screen 27 and commands 27 leave the sound as it is.
		if (paused && (mode == 27 || lastKeyCode == 27))
			return;

		// Screens not listed stop the sound; all menu, map and option screens share one track and
		// gameplay picks one of two by level.
		int newMode = -1;
		switch (mode)
		{
			case 0:
			case 1:
			case 2:
			case 3:
			case 5:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 20:
			case 21:
			case 22:
			case 25:
			case 32:
			case 35:
			case 42:
			case 43:
			case 65536:
				newMode = 65541;
				break;
			case 31:
				// Special levels get their own gameplay track.
				if (GameState.isSpecialLevel(currentLevel))
				{
					newMode = 65544;
					break;
				}
				newMode = 65543;
				break;
			default:
				break;
		}

		// A track that is already playing is not restarted; requestRefresh and setPaused clear
		// lastMode to force a restart.
		if (newMode == -1)
			Device.stopSound();
		else if (newMode != lastMode)
			Device.playSound(newMode, -1);

		lastMode = newMode;
	}

	/** Almacena las opciones de configuración del jugador. */
	private void saveSettings()
	{
		Game.repaint = true;
		// Writes the language byte and musicOn in the order the constructor reads them; an
		// unchosen -1 is stored and read back as language 0.
		SaveData record;
		(record = SaveData.create()).writeByte(selectedLevel);
		record.writeBoolean(musicOn);
		// The settings record is written with flag 1, as resetGameData does for "gamedata";
		// saveGame uses 0.
		Device.saveRecord("settings", record, 1);
	}

	/** Reinicia los datos de la partida. */
	private void resetGameData()
	{
		// Restores the start state: only level 0 open, no medals, no control choice, 2 lives,
		// checkpoint 1 and a zero score.
		currentLevel = 0;
		GameState.lastLevel = 0;
		if (levelStates.length > 0)
		{
			levelStates[0] = 0;
			if (levelStates.length > 1)
				for (int i = 1; i < 20; i++)
					levelStates[i] = 2;
		}
		// Medal counts are cleared so paintMap draws no medals.
		for (int i = 0; i < GameState.medals.length; i++)
			GameState.medals[i] = 0;
		OptionsScene.keySelection = 0;
		OptionsScene.touchSelection = 0;
		OptionsScene.controlsChosen = false;
		GameState.lives = 2;
		Pointer.enabled = false;
		GameState.checkpoint = 1;
		GameState.stageIndex = 0;
		GameState.score = 0;
		GameState.bonus = 0;
		// borra las tablas de récords
		for (int h = 0; h < Board.sizes[0]; h++)
			for (int i = 0; i < 5; i++)
				for (int j = 0; j < Board.sizes[1]; j++)
					Board.scores[h][i][j] = 0;
		// All score tables are zeroed (sizes[0] tables, five rows, sizes[1] columns) and saved.
		Board.save();
		// A null record clears the saved game, so the next loadGame keeps the defaults.
		Device.saveRecord("gamedata", (SaveData) null, 1);
		// The map scene is set up again to match the reset progress.
		gameScene.init();
	}

	/**
	 * Guarda la situación actual del jugador.
	 */
	private static void saveGame()
	{
		// Saving is skipped in info panel mode 4 and once the cheat is active.
		if (Device.getInfoPanel().getMode() == 4)
			return;
		// para evitar hacer trampas
		if (cheatActive)
			return;
		Game.repaint = true;
		SaveData d;
		(d = SaveData.create()).writeByte(0);
		// Layout: a 0 byte, currentLevel, twenty level states, keySelection, controlsChosen,
		// lives, pointer flag, checkpoint, lastLevel, then the medal counts; loadGame reads in
		// this exact order.
		d.writeInt(currentLevel);

		for (int i = 0; i < levelStates.length; i++)
			d.writeInt(levelStates[i]);

		// Only the keypad choice is saved; touchSelection starts again from its default.
		d.writeInt(OptionsScene.keySelection);
		d.writeBoolean(OptionsScene.controlsChosen);
		d.writeInt(GameState.lives);
		d.writeBoolean(Pointer.enabled);
		d.writeInt(GameState.checkpoint);
		d.writeInt(GameState.lastLevel);

		for (int i = 0; i < GameState.medals.length; i++)
			d.writeInt(GameState.medals[i]);

		// The game record is written with flag 0, unlike the settings record.
		Device.saveRecord("gamedata", d, 0);
	}

	/**
	 * Carga los datos y restaura la partida guardada.
	 */
	private void loadGame()
	{
		// No record leaves the defaults from the constructor; a short record throws EOFException
		// and wipes all progress through resetGameData.
		Game.repaint = true;
		SaveData r;
		if ((r = Device.loadRecord("gamedata")) != null)
		{
			try
			{
				// The leading byte is read and ignored.
				r.readByte();
				currentLevel = r.readInt();

				for (int i = 0; i < levelStates.length; i++)
					levelStates[i] = r.readInt();

				// Fields are read in saveGame's order, so adding a field means changing both
				// methods together.
				OptionsScene.keySelection = r.readInt();
				OptionsScene.controlsChosen = r.readBoolean();
				GameState.lives = r.readInt();
				Pointer.enabled = r.readBoolean();
				GameState.checkpoint = r.readInt();
				GameState.lastLevel = r.readInt();

				for (int i = 0; i < GameState.medals.length; i++)
					GameState.medals[i] = r.readInt();
				return;
			}
			catch (EOFException e)
			{
				resetGameData();
				return;
			}
		}
	}

	/**
	 * Hace que el siguiente paso de actualización no haga nada.
	 */
	public final void requestSkip()
	{
		// Lets the caller drop the next update, for example after a slow step, so its ticks are
		// not counted.
		skipFrame = true;
	}

	/**
	 * Determina si el menú se muestra como ventana centrada sobre fondo blanco.
	 *
	 * @param dialog menú que se comprueba
	 */
	private static boolean isLargeDialog(GameMenu dialog)
	{
		// Styles 4 and 5 are centred and sized to their content by layoutDialog and drawn on white
		// by paintDialog.
		return dialog.style == 4 || dialog.style == 5;
	}

	/**
	 * Determina si un elemento de menú está disponible.
	 *
	 * @param code pantalla del menú
	 * @param command elemento del menú
	 */
	private boolean isCommandEnabled(int code, int command)
	{
		// Items hidden here are never added by addLabeledItem or addItem; unlisted screens and
		// items are shown.
		switch (code)
		{
			case 0:
				if (command == 8)
					return false;
				// Only one of items 1 and 7 appears when continuing is possible, picked by
				// musicOn.
				if (command == 1)
					return hasContinue && !musicOn;
				if (command == 7)
					return hasContinue && musicOn;
				if (command == 4)
					return Device.getText(45) != null;
				if (command == 0)
					return infoPanel.getCaption() != null;
				if (command == 11)
					return false;
				if (command == 5)
					return false;
				break;
			// Screen 4 shows item 0, and item 4 only when there are several languages.
			case 4:
				if (command == 0)
					return true;
				if (command == 1)
					return false;
				if (command == 2)
					return false;
				if (command == 4)
					return Device.getLanguages().length > 1;
				if (command == 3)
					return false;
				break;
			// Screen 10 shows item 1 and hides items 2 to 4.
			case 10:
				if (command == 1)
					return true;
				if (command == 2)
					return false;
				if (command == 3)
					return false;
				if (command == 4)
					return false;
				break;
			default:
				break;
		}

		return true;
	}

	/**
	 * Inicializa un menú; en las pantallas 8 y 9 lo llena con los idiomas disponibles.
	 */
	public final void addMenuItem(int code, GameMenu menu, int id, int count, int style)
	{
		// Screens 8 and 9 ignore count and list one item per language, named by column 0.
		if (code != 8 && code != 9)
		{
			menu.init(id, count, style);
		}
		else
		{
			String files[][] = Device.getLanguages();
			menu.init(id, files.length, style);
			// Screen 8 items trigger action 41 (always saved) and screen 9 items action 37 (saved
			// only if changed).
			int type_files = code == 8 ? 41 : 37;
			for (int i = 0; i < files.length; i++)
				menu.setItem(i, 0, files[i][0], null, type_files);
		}
	}

	/**
	 * Pone el título del menú.
	 *
	 * @param menu el menú a actualizar
	 * @param text el texto
	 * @param text_img imagen que sustituye al texto
	 * @param command estilo del título
	 */
	public final void setFormText(GameMenu menu, String text, AnimSprite text_img, int command)
	{
		// When a title sprite is given the text title is dropped; hasTitleSprite stays true once
		// set.
		menu.setTitle(text_img == null ? text : null, (Image) null, command);
		menu.hasTitleSprite = menu.hasTitleSprite || text_img != null;
		menu.titleSprite = text_img;
	}

	/**
	 * Pone el título del menú.
	 *
	 * @param menu el menú a actualizar
	 * @param text el texto
	 * @param text_img imagen que sustituye al texto
	 * @param command estilo del título
	 */
	public static void setFormTextImage(GameMenu menu, String text, Image text_img, int command)
	{
		// The text is shown only when no image is given.
		menu.setTitle(text_img == null ? text : null, text_img, command);
	}

	public final void setValue(GameMenu menu, int x, int y)
	{
		// The first number is the value and the second the index it is stored at.
		menu.values[y] = x;
	}

	/**
	 * Añade un elemento al menú si está disponible.
	 */
	public final void addLabeledItem(int screen, GameMenu menu, int command, int x, String text, AnimSprite text_img, Image[] images, int menu_type)
	{
		// Hidden items are skipped, and a sprite label replaces the image list.
		if (isCommandEnabled(screen, command))
		{
			if (text_img != null)
			{
				menu.setItem(command, x, text, null, menu_type);
				menu.itemSprites[command] = text_img;
			}
			else
			{
				menu.setItem(command, x, text, images, menu_type);
			}

			if (screen == 0)
			{
				boolean animated = false;
				// Main menu item 1 gets six frame times (300 units, one of 1000) and the loaded
				// menu font; both arrays are created on first use, sized by itemCount.
				if (command == 1)
					animated = true;
				if (animated)
				{
					// elemento animado con su propia fuente
					int[] lengths = { 300, 300, 300, 300, 1000, 300 };
					if (menu.frameTimes == null)
						menu.frameTimes = new int[menu.itemCount][];
					menu.frameTimes[command] = lengths;
					ImageFont fontCollection = loadingFont;
					if (menu.itemFonts == null)
						menu.itemFonts = new ImageFont[menu.itemCount];
					menu.itemFonts[command] = fontCollection;
				}
			}
		}
	}

	/**
	 * Añade un elemento con opciones al menú si está disponible.
	 */
	public final void addItem(int screen, GameMenu menu, int command, String text, AnimSprite text_img, Image[] images, String[] text2, AnimSprite text_img2, Image[] images2, int menu_type)
	{
		// Option items are skipped when hidden; with any sprite the option column is made at least
		// as wide as the widest frame of the option sprite.
		if (isCommandEnabled(screen, command))
		{
			if (text_img != null || text_img2 != null)
			{
				menu.setOptionItem(command, text, null, text2, null, menu_type);
				menu.optionWidths[command] = Math.max(menu.optionWidths[command], text_img2 != null ? text_img2.getMaxWidth() : 0);
				menu.itemSprites[command] = text_img;
				menu.optionSprites[command] = text_img2;
				return;
			}
			menu.setOptionItem(command, text, images, text2, images2, menu_type);
		}
	}

	/**
	 * Sets the menu's mode directly.
	 */
	public static void configureMenu(GameMenu menu, int valor)
	{
		menu.setMode(valor);
	}

	/**
	 * Calcula la posición y el tamaño del menú.
	 *
	 * @param m el menú a colocar
	 */
	public final void layoutDialog(GameMenu m)
	{
		// Ordinary dialogs fill the screen from (0,0); large ones are measured and centred in the
		// area above the soft key bar.
		int width = Device.getWidth(), height = Device.getHeight(), x = 0, y = 0;
		if (isLargeDialog(m))
		{
			int maxWidth = Device.getWidth(), maxHeight = Device.getHeight() - Device.getSoftKeyBarHeight();

			// Measuring with unbounded height gives the natural content size before the width is
			// chosen.
			m.measure(maxWidth, Integer.MAX_VALUE, true);
			int head = 0;
			if (!m.titleHidden)
				head = Math.max(0, m.titleWidth + m.titleMargin);

			int elementX = 0;
			// itemBounds holds four values per item, and the third is the item's width.
			for (int i = 0; i < m.itemCount; i++)
			{
				elementX = Math.max(elementX, m.itemBounds[(i << 2) + 2]);
			}

			// The width is the content width minus unused item space, or the title width if
			// larger: content 200, item width 180 and widest item 150 give 170; 8 more pixels are
			// added for a scrollbar.
			int availableWidth = Math.max(head, m.contentWidth - (m.itemWidth - elementX));
			if (m.scrollable)
				availableWidth += 8;
			width = availableWidth;

			height = m.computeHeight(width, maxHeight);
			x = maxWidth - width >> 1;
			y = maxHeight - height >> 1;
		}

		m.setBounds(x, y, width, height);
	}

	/** Devuelve false para las pantallas 7, 8, 23 y 24. */
	public static boolean isStandardScreen(int state)
	{
		// Screens 7, 8, 23 and 24 are not standard; every other screen is.
		switch (state)
		{
			case 7:
			case 8:
			case 23:
			case 24:
				return false;
			default:
				return true;
		}
	}

	/**
	 * Dibuja el progreso de carga de los recursos.
	 *
	 * @param perc el porcentaje de carga
	 */
	public final void drawProgress(int perc)
	{
		// Clears to black and draws a progress bar for perc from 0 to 100, inside the title logo
		// when its sprites are loaded, otherwise as a plain framed bar.
		int width = Device.getWidth(), height = Device.getHeight();
		ScreenPainter g;
		(g = Device.getPainter()).setColor(0);
		g.fillRect(0, 0, width, height);
		g.setColor(16777215);
		g.setColor(0xbbf2);

		if (titleLogo != null && sprites != null)
		{
			// The bar starts just after the left cap and 3 pixels below the logo's top-left point.
			int logoX = (width >> 1) - (titleLogo.getWidth() >> 1) + sprites[0].getWidth() + 3;
			int logoY = (height >> 1) - (titleLogo.getHeight() >> 1) + 3;
			// Width between the caps times the percentage: logo 200, caps 10 wide and perc 50 give
			// (200-20-4)*50/100=88.
			int progressW = (titleLogo.getWidth() - (sprites[0].getWidth() << 1) - 4) * perc / 100;

			g.fillRect(logoX, logoY, progressW, 5);
			titleLogo.draw(width >> 1, height >> 1);
			sprites[0].draw(logoX, logoY + 2);
			sprites[1].draw(logoX + progressW, logoY + 2);
			return;
		}

		// The fallback bar is half the screen wide, at least 5 pixels high and centred: on 240x320
		// it is 120 by 5 at (60,157), filled up to 116*perc/100 pixels.
		int width2 = width >> 1;
		int h = Math.max(height >> 6, 5);
		int x = width - width2 >> 1;
		int y = height - h >> 1;
		int progressW = (width2 - 4) * perc / 100;

		g.drawRect(x, y, width2 - 1, h - 1);
		g.fillRect(x + 2, y + 2, progressW, h - 4);
	}
}
