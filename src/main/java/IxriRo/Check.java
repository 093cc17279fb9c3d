package IxriRo;

/**
 * Internal consistency checks of the query engine. A failed check is a fault of the engine, not
 * of the query, so it throws IllegalStateException with the given message.
 */
public final class Check {
	private Check() {
	}

	public static void require(boolean condition, String message) {
		if (!condition)
			throw new IllegalStateException(message);
	}

	public static void isTrue(boolean condition) {
		isTrue(condition, "Internal check failed");
	}

	public static void isTrue(boolean condition, String message) {
		require(condition, message);
	}

	public static void assertTrue(boolean condition) {
		isTrue(condition);
	}

	public static void assertTrue(boolean condition, String message) {
		require(condition, message);
	}
}
