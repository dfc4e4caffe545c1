/**
 * A sprite placed in the wrapping world. updatePosition turns a 16.16 world x into the screen
 * position drawX/drawY and into the radar marker markerX/markerY.
 */
public class Scene {

	/**
	 * Only posY feeds drawY here; updatePosition takes the x as an argument.
	 */
	public int posX;
	public int posY;
	public int state;
	public int spriteWidth;
	public int spriteHeight;
	public int drawX;
	public int drawY;
	public int markerX;
	public int markerY;
	public int sinkOffset;

	protected Animation base;

	public void setBaseAnimation(Animation anim) {
		base = anim;
	}

	public void updatePosition(int fixedX) {
		// Keeps the integer part of the 16.16 value; for example, 0x00A00000 gives 160.
		int x = fixedX >> 16;
		int wrap = ScreenInfo.wrapWidth;
		if (wrap > 0) {
			// Folds x into -wrap..wrap; with wrap 240, x 500 becomes 20. A wrap of 0 skips the
			// loops, which would otherwise never end.
			while (x > wrap) {
				x -= 2 * wrap;
			}
			while (x < -wrap) {
				x += 2 * wrap;
			}
		}
		drawX = (Engine.getWidth() >> 1) + x;
		drawY = (Engine.getHeight() >> 2) + posY;
		// The radar sits in the bottom left corner; the world's width maps onto its 40 px.
		markerX = 24 + (wrap > 0 ? x * 20 / wrap : 0) - 2;
		markerY = Engine.getHeight() - 24 - 2;
	}
}
