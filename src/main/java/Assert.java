/**
 * Development checks: a failed check and a warning are reported on the console, and the game goes
 * on.
 */
public class Assert {

	/**
	 * Only prints; the caller carries on after a false condition.
	 */
	public static void check(boolean condition, String message) {
		if (!condition) {
			System.out.println("Assertion failed: " + message);
		}
	}

	/**
	 * Printed as given, with no prefix.
	 */
	public static void warn(String message) {
		System.out.println(message);
	}
}
