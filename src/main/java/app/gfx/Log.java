/*
 * Writes messages to android.util.Log at info, verbose, debug and error levels under one shared
 * tag. setEnabled and setTag change static state that every later call reads, whichever class made
 * the change.
 */
package app.gfx;

/**
 * Logging to the system log under one tag; nothing is written while disabled.
 */
public abstract class Log {
	/**
	 * Starts as true, so messages are written until setEnabled(false) is called.
	 */
	private static boolean enabled = true;
	private static String tag = "app";

	public static void setEnabled(boolean value) {
		enabled = value;
	}

	public static void setTag(String value) {
		tag = value;
	}

	public static void print(String message) {
		if (enabled) android.util.Log.i(tag, message);
	}

	public static void log(String message) {
		if (enabled) android.util.Log.v(tag, message);
	}

	public static void debug(String message) {
		if (enabled) android.util.Log.d(tag, message);
	}

	public static void error(String message) {
		if (enabled) android.util.Log.e(tag, message);
	}
}
