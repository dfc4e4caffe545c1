/**
 * The player's power-ups: a powered shot takes twice the health, in normal and in bonus play.
 */
public class Player {

	/**
	 * Set by Game.update when the target is defeated; read by Game.fire.
	 */
	public static boolean powered;
	public static boolean bonusPowered;
}
