/**
 * Stand-in for the program's table of hidden strings. It decodes nothing and holds no text:
 * get(n) returns the key "{n}", and data files are named by these keys.
 */
public final class TextTable {

	public static final TextTable instance = new TextTable();

	public final String get(int n) {
		return "{" + n + "}";
	}
}
