/**
 * The level's world around the player. scrollX is the player's turn, added to every x of the
 * world; targetDefeated is set when a special level's target sinks.
 */
public class Stage {

	public static int scrollX;
	/**
	 * Cleared at each level's load in Game.step.
	 */
	public static boolean targetDefeated;

	/**
	 * The x of a compass angle: 0 is straight ahead and the full turn of 360 degrees spans the
	 * world, wrapped into -wrapWidth..wrapWidth.
	 */
	public static int angleToX(int angle) {
		// With wrap 240, 90 degrees gives 120 and 270 gives 360 - 480 = -120.
		int x = angle * 2 * ScreenInfo.wrapWidth / 360;
		if (x > ScreenInfo.wrapWidth) {
			x -= 2 * ScreenInfo.wrapWidth;
		}
		return x;
	}

	/**
	 * Adds a turn to scrollX and wraps it into -wrapWidth..wrapWidth.
	 */
	public static void turn(int dx) {
		scrollX += dx;
		// Corrects once in each direction, which holds scrollX in range for a turn of at most 2 *
		// wrapWidth.
		if (scrollX > ScreenInfo.wrapWidth) {
			scrollX -= 2 * ScreenInfo.wrapWidth;
		}
		if (scrollX < -ScreenInfo.wrapWidth) {
			scrollX += 2 * ScreenInfo.wrapWidth;
		}
	}
}
