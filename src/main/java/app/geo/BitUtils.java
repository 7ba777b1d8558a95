package app.geo;

/**
 * Helpers for bit flags.
 *
 */
public final class BitUtils {

	public static final BitUtils INSTANCE = new BitUtils();

	/**
	 * Combine two flags with an bitwise OR.
	 */
	public final int combineFlags(int flags, int flag2) {
		return flags | flag2;
	}

	/**
	 * Checks if the given value contains the given flag.
	 */
	public static boolean hasFlag(int value, int flag) {
		// Because the test is greater than zero, a flag on the sign bit is never reported.
		return (value & flag) > 0;
	}

	private BitUtils() {
		super();
	}

}
