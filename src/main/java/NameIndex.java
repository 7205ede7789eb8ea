/**
 * Static lookups between a fixed list of 25 names, taken from TextTable, and numeric ids, plus
 * per-entry state arrays of the same length. nameToId maps a name to its id by position, while
 * findKey only tests whether a key is in a fixed list. enabled starts all true and slots starts
 * with every value at -1. text and cursor are plain shared fields.
 */
public final class NameIndex {

	public static String[] encodedNames = { TextTable.instance.get(200), TextTable.instance.get(207), TextTable.instance.get(217), TextTable.instance.get(224), TextTable.instance.get(233), TextTable.instance.get(241), TextTable.instance.get(250), TextTable.instance.get(258), TextTable.instance.get(267), TextTable.instance.get(275), TextTable.instance.get(281), TextTable.instance.get(290), TextTable.instance.get(298), TextTable.instance.get(305), TextTable.instance.get(314), TextTable.instance.get(325), TextTable.instance.get(331), TextTable.instance.get(341), TextTable.instance.get(353), TextTable.instance.get(366), TextTable.instance.get(373), TextTable.instance.get(381), TextTable.instance.get(394), TextTable.instance.get(401), TextTable.instance.get(411) };

	public static final boolean[] enabled = { true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true };

	public static String text = "";

	public static int cursor = -1;

	public static final int findKey(final int key) {
		// Returns the key itself when it is listed, otherwise 0; findKey(4040) gives 4040 and
		// findKey(5) gives 0.
		int[] keys = { 4040, 4076, 4112, 4046, 4082, 4118, 4052, 4088, 4124, 4058, 4094, 4130, 4064, 4100, 4136, 4070, 4106, 4142, 4160, 2832, 13917, 19005, 19006, 19007, 19008 };
		for (int i = 0; i < keys.length; i++) {
			if (keys[i] == key)
				return keys[i];
		}
		return 0;
	}

	public static final int nameToId(final String name) {
		// The input is lowercased and trimmed, and the match ignores case, so capitals and
		// surrounding spaces do not affect the result.
		String normalized = name.toLowerCase().trim();
		// ids is paired with names by position, so the second name gives 3 and the third gives 14.
		// A name not in the list gives 0, the same as the first name's id.
		int[] ids = { 0, 3, 14, 2, 16, 13, 1, 15, 10, 4, 17, 7, 5, 12, 11, 6, 9, 8, 20, 18, 19, 21, 22, 23, 24, 25 };
		String[] names = { TextTable.instance.get(200), TextTable.instance.get(207), TextTable.instance.get(217), TextTable.instance.get(224), TextTable.instance.get(233), TextTable.instance.get(241), TextTable.instance.get(250), TextTable.instance.get(258), TextTable.instance.get(267), TextTable.instance.get(275), TextTable.instance.get(281), TextTable.instance.get(290), TextTable.instance.get(298), TextTable.instance.get(305), TextTable.instance.get(314), TextTable.instance.get(325), TextTable.instance.get(331), TextTable.instance.get(341), TextTable.instance.get(353), TextTable.instance.get(366), TextTable.instance.get(373), TextTable.instance.get(381), TextTable.instance.get(394), TextTable.instance.get(401), TextTable.instance.get(411) };
		for (int i = 0; i < names.length; i++) {
			if (names[i].equalsIgnoreCase(normalized))
				return ids[i];
		}
		return 0;
	}

	/**
	 * One row per listed name, with three values each, all starting at -1.
	 */
	public static final int[][] slots = new int[25][3];

	static {
		for (int i = 0; i < slots.length; i++) {
			slots[i][0] = -1;
			slots[i][1] = -1;
			slots[i][2] = -1;
		}
	}

}
