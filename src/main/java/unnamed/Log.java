package unnamed;

/**
 * Writes the application's log lines to standard output. The message-less calls mark a point in
 * the flow and only flush what was written so far.
 */
public final class Log {

	public static Settings settings;

	public static void info(String tag, String message) {
		print("INFO", tag, message);
	}

	public static void warn(String tag, String message) {
		print("WARN", tag, message);
	}

	public static void error(String tag, String message) {
		print("ERROR", tag, message);
	}

	public static void debug(String tag, String message) {
		print("DEBUG", tag, message);
	}

	public static void debug() {
		flush();
	}

	public static void trace() {
		flush();
	}

	public static void flush() {
		System.out.flush();
	}

	private static void print(String level, String tag, String message) {
		System.out.println(level + " [" + tag + "] " + message);
	}
}
