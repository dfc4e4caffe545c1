/**
 * The world wraps horizontally: x runs from -wrapWidth to wrapWidth, half the world's width.
 */
public class ScreenInfo {

	/**
	 * Set to the screen width in Game.step; Scene skips wrapping while it is 0.
	 */
	public static int wrapWidth;
}
