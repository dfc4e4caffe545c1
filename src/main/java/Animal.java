/*
 * Animates a sprite object through a timed state machine: it descends from above the view, waits
 * idle, plays sprite 2, then plays one to three target slot animations in a random order, then
 * sprites 7 and 4, after which it jumps to a neighbouring angle; state 5 sinks it out of view.
 * update advances the timers and the state, then calls updatePlacement, which turns posX plus the
 * stage scroll into a 16.16 fixed-point x for Scene. draw picks the sprites for the current state
 * and adds a health gauge. The constructor must set sprites[0] before setupSlots, because
 * buildPositions reads its frame rectangles.
 */
import javax.microedition.lcdui.Graphics;

public class Animal extends Scene {

	/**
	 * Shared settings: [0] current health, [1] start y offset and [3] descent distance from
	 * initLayout, [4] current angle in degrees, [5] slot count, [6] slot mode 0 to 2.
	 */
	public int[] params;
	/**
	 * The two angles 45 degrees either side of params[4], refreshed by advanceAngle on every
	 * update and read by chooseAngle.
	 */
	public int prevAngle;
	public int nextAngle;
	/**
	 * Width and height of frame rectangle 1 of sprites[0].
	 */
	public int[] dimensions;
	public boolean active;
	/**
	 * While set, update plays sprites[1] for timings[1] ms and then clears it; nothing in this
	 * class sets it.
	 */
	public boolean effectActive;
	/**
	 * Raised when the effect ends during state 7; the next update in state 7 jumps straight to
	 * state 4.
	 */
	public boolean switchPending;
	public boolean done;
	/**
	 * Indexed by role; the constructor fills indices 0, 1, 2, 4, 5 and 7 from anims, and the rest
	 * stay null.
	 */
	public Animation[] sprites;
	/**
	 * One target animation per slot; in mode 1 slots 1 and 2 hold the same instance.
	 */
	public Animation[] targets;
	public int[] widths;
	/**
	 * Height of frame rectangle 0 of sprites[0], the downward shift used when drawing sprites[1].
	 */
	public int effectOffset;
	public int[] durations;
	/**
	 * Time spent in the current slot step, reset to 0 each time a step finishes.
	 */
	public int elapsed;
	/**
	 * Slot play order, one row of PERMUTATIONS; orderIndex is the position reached within it.
	 */
	public int[] order;
	public int orderIndex;
	public static final int[][] PERMUTATIONS = {
			{ 0, 1, 2 }, { 0, 2, 1 }, { 1, 0, 2 },
			{ 1, 2, 0 }, { 2, 0, 1 }, { 2, 1, 0 }
	};
	/**
	 * Slot draw offsets from buildPositions: row 0 holds x centres, row 1 y tops, one column per
	 * slot.
	 */
	public int[][] positions;
	public int totalTime;
	/**
	 * Indexed like sprites: [1], [2] and [7] hold durations, [4] counts the pause and [5] is the
	 * sinking clock.
	 */
	public int[] timings;
	public int tick;
	public int effectTime;
	/**
	 * Duration of sprites[4], the length of state 4.
	 */
	public int pauseDuration;
	public int stateTime;
	/**
	 * slotDone marks slots finished this round; slotActive marks slots currently playing, which
	 * draw uses to decide what to show.
	 */
	public boolean[] slotDone;
	public boolean[] slotActive;

	/**
	 * Last x handed to Scene.updatePosition, (posX + scrollX) shifted left by 16.
	 */
	private int fixedX;
	private int maxHealth;
	/**
	 * The y where the descent stopped, the base from which state 5 sinks.
	 */
	private int restY;

	private Animation gaugePanel;
	private Animation[] gaugeEnds;

	/**
	 * anims must hold at least eight entries; health becomes both current and maximum health, so
	 * the gauge starts at 100 percent.
	 */
	public Animal(int mode, Animation[] anims, int health, int slotCount) {
		order = PERMUTATIONS[0];
		params = new int[7];
		sprites = new Animation[10];
		timings = new int[10];
		restY = 0;

		params[0] = health;
		params[4] = 0;
		params[5] = slotCount;
		params[6] = mode;

		maxHealth = health;

		gaugeEnds = new Animation[2];
		gaugeEnds[0] = AnimationRegistry.createAnimation(65716);
		gaugeEnds[1] = AnimationRegistry.createAnimation(65714);
		gaugePanel = AnimationRegistry.createAnimation(65662);

		prevAngle = 315;
		nextAngle = 45;

		sprites[0] = anims[0];
		sprites[1] = anims[1];
		sprites[2] = anims[2];
		sprites[7] = anims[7];
		sprites[4] = anims[4];
		sprites[5] = anims[5];

		// Runs after sprites[0] is set, since buildPositions reads its frame rectangles.
		setupSlots(mode, slotCount);

		pauseDuration = sprites[4].getDuration();
		timings[5] = sprites[5].getDuration();
		timings[2] = sprites[2].getDuration();
		timings[7] = sprites[7].getDuration();
		timings[1] = sprites[1].getDuration();
		setBaseAnimation(sprites[0]);

		spriteHeight = sprites[0].getHeight();
		spriteWidth = sprites[0].getWidth();

		dimensions = new int[2];
		dimensions[0] = Animation.rectWidth(sprites[0].getFrameRect(1));
		dimensions[1] = Animation.rectHeight(sprites[0].getFrameRect(1));
	}

	/**
	 * Allocates the per-slot arrays at count length and fills targets, durations and widths: mode
	 * 0 one target, mode 1 one target plus a second instance shared by slots 1 and 2, mode 2 three
	 * separate instances that reuse the first one's duration and width. Modes 1 and 2 write index
	 * 2, so count must be at least 3; in mode 0 update only ever marks slot 0 done.
	 */
	public void setupSlots(int mode, int count) {
		switch (mode) {
		case 0:
			targets = new Animation[count];
			durations = new int[count];
			widths = new int[count];
			positions = new int[count][count];
			slotDone = new boolean[count];
			slotActive = new boolean[count];

			targets[0] = AnimationRegistry.createAnimation(65643);
			durations[0] = targets[0].getDuration();
			widths[0] = Animation.rectWidth(targets[0].getFrameRect(0));
			// widths must already be filled here, because buildPositions centres each slot with
			// them.
			positions = buildPositions(0, count);
			break;

		case 1:
			targets = new Animation[count];
			durations = new int[count];
			widths = new int[count];
			positions = new int[count][count];
			slotDone = new boolean[count];
			slotActive = new boolean[count];

			targets[0] = AnimationRegistry.createAnimation(65643);
			targets[1] = AnimationRegistry.createAnimation(65687);
			targets[2] = targets[1];

			durations[0] = targets[0].getDuration();
			durations[1] = targets[1].getDuration();
			durations[2] = durations[1];

			widths[0] = Animation.rectWidth(targets[0].getFrameRect(0));
			widths[1] = Animation.rectWidth(targets[1].getFrameRect(0));
			widths[2] = widths[1];

			positions = buildPositions(1, count);
			break;

		case 2:
			targets = new Animation[count];
			durations = new int[count];
			widths = new int[count];
			positions = new int[count][count];
			slotDone = new boolean[count];
			slotActive = new boolean[count];

			targets[0] = AnimationRegistry.createAnimation(65643);
			targets[1] = AnimationRegistry.createAnimation(65643);
			targets[2] = AnimationRegistry.createAnimation(65643);

			durations[0] = targets[0].getDuration();
			durations[1] = durations[0];
			durations[2] = durations[0];

			widths[0] = Animation.rectWidth(targets[0].getFrameRect(0));
			widths[1] = widths[0];
			widths[2] = widths[0];

			positions = buildPositions(2, count);
			break;
		}
	}

	/**
	 * Returns a 3x3 table whatever count is; for each slot the mode uses, x is frame rectangle i
	 * of sprites[0] plus half the slot width (rect x 20 and width 16 give 28) and y is that
	 * rectangle's top. It also sets effectOffset as a side effect.
	 */
	public int[][] buildPositions(int mode, int count) {
		int[][] pos = new int[3][3];

		switch (mode) {
		case 0:
			pos[0][0] = Animation.rectX(sprites[0].getFrameRect(0)) + (widths[0] >> 1);
			pos[1][0] = Animation.rectY(sprites[0].getFrameRect(0));
			break;

		case 1:
			pos[0][0] = Animation.rectX(sprites[0].getFrameRect(0)) + (widths[0] >> 1);
			pos[1][0] = Animation.rectY(sprites[0].getFrameRect(0));
			pos[0][1] = Animation.rectX(sprites[0].getFrameRect(1)) + (widths[1] >> 1);
			pos[1][1] = Animation.rectY(sprites[0].getFrameRect(1));
			pos[0][2] = Animation.rectX(sprites[0].getFrameRect(2)) + (widths[2] >> 1);
			pos[1][2] = Animation.rectY(sprites[0].getFrameRect(2));
			break;

		case 2:
			pos[0][0] = Animation.rectX(sprites[0].getFrameRect(0)) + (widths[0] >> 1);
			pos[1][0] = Animation.rectY(sprites[0].getFrameRect(0));
			pos[0][1] = Animation.rectX(sprites[0].getFrameRect(1)) + (widths[1] >> 1);
			pos[1][1] = Animation.rectY(sprites[0].getFrameRect(1));
			pos[0][2] = Animation.rectX(sprites[0].getFrameRect(2)) + (widths[2] >> 1);
			pos[1][2] = Animation.rectY(sprites[0].getFrameRect(2));
			break;
		}

		effectOffset = Animation.rectHeight(sprites[0].getFrameRect(0));
		return pos;
	}

	/**
	 * Places the sprite above the view, 4 pixels right of the horizontal centre, and sets state -1
	 * so updatePlacement starts the descent; with spriteHeight 60, params[1] is -100 and params[3]
	 * is 100, so posY runs from -100 up to 0.
	 */
	public void initLayout() {
		params[1] = -spriteHeight - 40;
		params[3] = spriteHeight + 40;
		posY = -spriteHeight;
		posX = (ScreenInfo.wrapWidth >> 1) + 4;
		state = -1;
	}

	/**
	 * Flow: -1 descends to 6 (idle); 2 goes to 3; 3 goes to 7 when all slots are done; 7 goes to
	 * 4; 4 goes to 6 with a new angle. In 5 the sprite sinks and goes to 9, and isNotSinking()
	 * freezes the other timers.
	 */
	public void update(int dt) {
		// totalTime times the descent in updatePlacement; initLayout does not reset it.
		totalTime += dt;
		// Refresh the neighbour angles from params[4] before any state can call chooseAngle.
		advanceAngle();

		// In state 5 the base sprite is advanced inside case 5 instead.
		if (isNotSinking()) {
			sprites[0].update(dt);
		}

		switch (state) {
		case -1:
		case 6: {
			// Nothing in this class sets state to 2, so leaving the idle state is up to other
			// code.
			done = true;
			break;
		}

		case 7: {
			if (isNotSinking()) {
				stateTime += dt;
				if (stateTime <= timings[7]) {
					sprites[7].update(dt);
				} else {
					stateTime = 0;
					state = 4;
				}
			}
			// Checked after the timer, so an effect that ended on the previous update cuts the
			// follow-up short.
			if (switchPending) {
				state = 4;
				switchPending = false;
			}
			break;
		}

		case 2: {
			if (isNotSinking()) {
				stateTime += dt;
				if (stateTime <= timings[2]) {
					sprites[2].update(dt);
				} else {
					stateTime = 0;
					state = 3;
				}
			}
			break;
		}

		case 3: {
			if (isNotSinking()) {
				// The round is checked before any step runs, so it ends as soon as every flag is
				// set, even if orderIndex has not reached the end of order.
				if (allSlotsDone()) {
					state = 7;
					// Rewind sprites[2] and clear the flags so the next round starts fresh with a
					// new order.
					sprites[2].setTime(0);
					clearSlotDone();
					order = getOrder(randomOrder());
					orderIndex = 0;
					break;
				}

				switch (params[6]) {
				case 0:
					// Mode 0 has a single slot and ignores order.
					elapsed += dt;
					if (elapsed <= durations[0]) {
						targets[0].update(dt);
						slotActive[0] = true;
					} else {
						slotDone[0] = true;
						slotActive[0] = false;
						elapsed = 0;
					}
					break;

				case 1:
					elapsed += dt;
					// In mode 1, slots 1 and 2 play together as one step; they share one Animation,
					// advanced once.
					switch (order[orderIndex]) {
					case 0:
						if (elapsed <= durations[0]) {
							targets[0].update(dt);
							slotActive[0] = true;
						} else {
							orderIndex++;
							slotDone[0] = true;
							slotActive[0] = false;
							elapsed = 0;
						}
						break;

					case 1:
					case 2:
						// Since slots 1 and 2 share a step, an order such as {1, 2, 0} plays the
						// shared step twice before slot 0, because slot 0 is still not done after
						// the first one.
						if (elapsed <= durations[1]) {
							targets[1].update(dt);
							slotActive[1] = true;
							slotActive[2] = true;
						} else {
							orderIndex++;
							slotDone[1] = true;
							slotDone[2] = true;
							slotActive[1] = false;
							slotActive[2] = false;
							elapsed = 0;
						}
						break;
					}
					break;

				case 2:
					elapsed += dt;
					switch (order[orderIndex]) {
					case 0:
						if (elapsed <= durations[0]) {
							targets[0].update(dt);
							slotActive[0] = true;
						} else {
							orderIndex++;
							slotDone[0] = true;
							slotActive[0] = false;
							elapsed = 0;
						}
						break;

					case 1:
						if (elapsed <= durations[1]) {
							targets[1].update(dt);
							slotActive[1] = true;
						} else {
							orderIndex++;
							slotDone[1] = true;
							slotActive[1] = false;
							elapsed = 0;
						}
						break;

					case 2:
						if (elapsed <= durations[2]) {
							targets[2].update(dt);
							slotActive[2] = true;
						} else {
							orderIndex++;
							slotDone[2] = true;
							slotActive[2] = false;
							elapsed = 0;
						}
						break;
					}
					break;
				}
			}
			break;
		}

		case 4: {
			if (isNotSinking()) {
				// When the count passes pauseDuration, the object jumps to a neighbouring angle
				// and rewinds sprites[7] for the next round.
				timings[4] += dt;
				if (timings[4] <= pauseDuration) {
					sprites[4].update(dt);
				} else {
					chooseAngle();
					timings[4] = 0;
					sprites[7].setTime(0);
					done = true;
					state = 6;
				}
			}
			break;
		}

		case 5: {
			// Only sprites 5 and 0 keep animating while sinking; updatePlacement moves the sprite
			// down and sets state 9 once it is out of view.
			sprites[5].update(dt);
			sprites[0].update(dt);
			stateTime = 0;

			// In mode 2 this flag is raised on every update spent in state 5.
			if (params[6] == 2) {
				Stage.targetDefeated = true;
			}
			break;
		}
		}

		// Runs in any state and beside the state timers, so the effect can overlap any of them.
		if (effectActive) {
			effectTime += dt;
			if (effectTime <= timings[1]) {
				sprites[1].update(dt);
			} else {
				effectTime = 0;
				effectActive = false;
				if (state == 7) {
					switchPending = true;
				}
				sprites[1].setTime(0);
			}
		}

		// Placement runs last so it sees the state chosen during this update.
		updatePlacement(dt);
	}

	/**
	 * True when every flag is set; an empty slotDone array also counts as done.
	 */
	public boolean allSlotsDone() {
		int cnt = 0;
		for (int i = 0; i < slotDone.length; i++) {
			if (slotDone[i]) {
				cnt++;
			}
		}
		return cnt == slotDone.length;
	}

	public void clearSlotDone() {
		for (int i = 0; i < slotDone.length; i++) {
			slotDone[i] = false;
		}
	}

	public void updatePlacement(int dt) {
		// Wrap the horizontal position around the view range
		if (posX > ScreenInfo.wrapWidth) {
			// Jumps to the opposite edge, so posX stays between -wrapWidth and wrapWidth.
			posX = -ScreenInfo.wrapWidth;
		}
		if (posX < -ScreenInfo.wrapWidth) {
			posX = ScreenInfo.wrapWidth;
		}

		switch (state) {
		case -1: {
			if (posY < params[3] + params[1]) {
				// Linear descent over 2000 ms of totalTime: with params[1] -100 and params[3] 100,
				// totalTime 1000 gives posY -50, and the branch stops once posY reaches 0.
				posY = params[3] * totalTime / 2000 + params[1];
				// Addition binds tighter than the shift, so this is (posX + scrollX) << 16, a
				// 16.16 fixed-point x.
				fixedX = posX + Stage.scrollX << 16;
				super.updatePosition(fixedX);
			} else {
				restY = posY;
				state = 6;
			}
			break;
		}

		case 5: {
			timings[5] += dt;
			if (posY > -spriteHeight) {
				fixedX = posX + Stage.scrollX << 16;
				// Sinks one full spriteHeight per 5500 ms of timings[5]: spriteHeight 60 and
				// timings[5] 2750 give an offset of 30.
				sinkOffset = spriteHeight * timings[5] / 5500;
				posY = restY - sinkOffset;
			} else {
				timings[5] = 0;
				state = 9;
			}
			super.updatePosition(fixedX);
			break;
		}

		default: {
			fixedX = posX + Stage.scrollX << 16;
			super.updatePosition(fixedX);
			break;
		}
		}
	}

	/**
	 * Maps params[4] to its neighbours 45 degrees either way, wrapping through 0: 0 gives 315 and
	 * 45, 315 gives 270 and 0. A value off the 45-degree grid leaves both angles unchanged.
	 */
	public void advanceAngle() {
		switch (params[4]) {
		case 0:
			prevAngle = 315;
			nextAngle = 45;
			break;
		case 45:
			prevAngle = 0;
			nextAngle = 90;
			break;
		case 90:
			prevAngle = 45;
			nextAngle = 135;
			break;
		case 135:
			prevAngle = 90;
			nextAngle = 180;
			break;
		case 180:
			prevAngle = 135;
			nextAngle = 225;
			break;
		case 225:
			prevAngle = 180;
			nextAngle = 270;
			break;
		case 270:
			prevAngle = 225;
			nextAngle = 315;
			break;
		case 315:
			prevAngle = 270;
			nextAngle = 0;
			break;
		}
	}

	/**
	 * Picks prevAngle or nextAngle by the parity of Engine.random(), moves posX to that angle
	 * through Stage.angleToX and stores it in params[4], so the next advanceAngle centres on it.
	 */
	public void chooseAngle() {
		int choice = Engine.random() % 2;
		if (choice == 0) {
			posX = Stage.angleToX(prevAngle);
			params[4] = prevAngle;
		}
		if (choice == 1) {
			posX = Stage.angleToX(nextAngle);
			params[4] = nextAngle;
		}
	}

	public int randomOrder() {
		// PERMUTATIONS.length - 1 is 5, so the modulus is 5.
		return Engine.random() % (PERMUTATIONS.length - 1);
	}

	/**
	 * Returns the shared PERMUTATIONS row itself, not a copy; an idx outside 0..5 yields a fresh
	 * {0, 0, 0}.
	 */
	public int[] getOrder(int idx) {
		int[] o = new int[3];
		for (int i = 0; i < PERMUTATIONS.length; i++) {
			if (i == idx) {
				o = PERMUTATIONS[i];
			}
		}
		return o;
	}

	public boolean isNotSinking() {
		return state != 5;
	}

	/**
	 * Integer percent of the starting health, e.g. 30 of 120 gives 25.
	 */
	private int getHealthPercent() {
		return params[0] * 100 / maxHealth;
	}

	/**
	 * Draws the panel one sixteenth of the width in from the right edge, vertically centred, and a
	 * bar growing up from the lower end cap; the bar height is the panel height less two caps and
	 * 2 pixels, scaled by pct, so panel 100, caps 10 and pct 50 give 39.
	 */
	public void drawGauge(Graphics g, int pct) {
		int w = Engine.getWidth();
		int h = Engine.getHeight();
		int right = w - (w >> 4);
		int cy = h >> 1;
		int top = cy + (gaugePanel.getHeight() >> 1) - gaugeEnds[0].getHeight();
		int left = right - (gaugePanel.getWidth() >> 1) + 6;
		int fillH = (gaugePanel.getHeight() - gaugeEnds[0].getHeight() * 2 - 2) * pct / 100;

		gaugePanel.draw(right, cy);

		g.setColor(14493478);
		// At 0 percent only the panel is drawn, with no bar or caps.
		if (pct > 0) {
			g.fillRect(left - 5, top - fillH - 2, 8, fillH);
			gaugeEnds[0].draw(left - 1, top);
			gaugeEnds[1].draw(left - 1, top - fillH - 5);
		}
	}

	public void draw(Graphics g) {
		// In states 3, 4 and 7 the base sprite is hidden because the state's own sprite is drawn
		// in its place.
		if (state != 4 && state != 7 && state != 3) {
			sprites[0].draw(drawX, drawY);
		}

		switch (state) {
		case 2:
			sprites[2].draw(drawX, drawY);
			break;

		case 3: {
			sprites[2].draw(drawX, drawY);
			switch (params[6]) {
			// Mode 0 draws its target for the whole of state 3, whatever slotActive says.
			case 0:
				targets[0].draw(positions[0][0] + drawX, positions[1][0] + drawY);
				break;

			case 1:
			case 2:
				if (slotActive[0]) {
					targets[0].draw(positions[0][0] + drawX, positions[1][0] + drawY);
				}
				if (slotActive[1]) {
					targets[1].draw(positions[0][1] + drawX, positions[1][1] + drawY);
				}
				if (slotActive[2]) {
					targets[2].draw(positions[0][2] + drawX, positions[1][2] + drawY);
				}
				break;
			}
			break;
		}

		case 7:
			sprites[7].draw(drawX, drawY);
			break;

		case 4:
			sprites[4].draw(drawX, drawY);
			break;

		case 5: {
			sprites[0].draw(drawX, drawY);
			sprites[5].draw(drawX, drawY);
			break;
		}

		default:
			sprites[0].draw(drawX, drawY);
			break;
		}

		if (effectActive) {
			sprites[1].draw(drawX, drawY + effectOffset);
		}

		// The marker dot is hidden while sinking.
		if (isNotSinking()) {
			g.setColor(16535877);
			g.fillArc(markerX, markerY, 4, 4, 0, 360);
		}

		drawGauge(g, getHealthPercent());
	}

	/**
	 * Afterwards params, timings and gaugeEnds are null, so the object can be neither updated nor
	 * released again.
	 */
	public void release() {
		// Disposes every non-null sprite and target before the references are dropped.
		if (sprites != null) {
			for (int i = 0; i < sprites.length; i++) {
				if (sprites[i] != null) {
					sprites[i].dispose();
				}
			}
		}
		if (targets != null) {
			for (int i = 0; i < targets.length; i++) {
				if (targets[i] != null) {
					targets[i].dispose();
				}
			}
		}
		targets = null;
		durations = null;
		elapsed = 0;
		params = null;
		sprites = null;
		totalTime = 0;
		timings = null;
		tick = 0;
		stateTime = 0;
		restY = 0;
		positions = null;
		slotActive = null;
		slotDone = null;
		effectActive = false;
		switchPending = false;
		gaugeEnds[0].dispose();
		gaugeEnds[1].dispose();
		gaugePanel.dispose();
		gaugePanel = null;
		gaugeEnds = null;
		maxHealth = 0;
		dimensions = null;
	}
}
