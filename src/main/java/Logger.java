public final class Logger {

	/**
	 * The cache folder with its separator; the start sets it.
	 */
	public static String directory = "";

	public static final void error(String message) {
		System.err.println(message);
	}

	public static final void log(String message) {
		System.out.println(message);
	}

	public static final String getDirectory() {
		return directory;
	}
}
