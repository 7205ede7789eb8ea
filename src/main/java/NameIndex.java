public final class NameIndex {

	/**
	 * Same 25 table entries, in the same order, as the names list in nameToId; enabled below has
	 * one flag per entry.
	 */
	public static String[] encodedNames = { Strings.TextTable.get(200), Strings.TextTable.get(207), Strings.TextTable.get(217), Strings.TextTable.get(224), Strings.TextTable.get(233), Strings.TextTable.get(241), Strings.TextTable.get(250), Strings.TextTable.get(258), Strings.TextTable.get(267), Strings.TextTable.get(275), Strings.TextTable.get(281), Strings.TextTable.get(290), Strings.TextTable.get(298), Strings.TextTable.get(305), Strings.TextTable.get(314), Strings.TextTable.get(325), Strings.TextTable.get(331), Strings.TextTable.get(341), Strings.TextTable.get(353), Strings.TextTable.get(366), Strings.TextTable.get(373), Strings.TextTable.get(381), Strings.TextTable.get(394), Strings.TextTable.get(401), Strings.TextTable.get(411) };

	public static final boolean[] enabled = { true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true };

	public static String text = "";

	public static int cursor = -1;

	/**
	 * Returns the key itself when it is in the list and 0 otherwise, so a key of 0 can't be told
	 * apart from a miss.
	 */
	public static final int findKey(final int key) {
		int[] keys = { 4040, 4076, 4112, 4046, 4082, 4118, 4052, 4088, 4124, 4058, 4094, 4130, 4064, 4100, 4136, 4070, 4106, 4142, 4160, 2832, 13917, 19005, 19006, 19007, 19008 };
		for (int i = 0; i < keys.length; i++) {
			if (keys[i] == key)
				return keys[i];
		}
		return 0;
	}

	public static final int nameToId(final String name) {
		// Input is lowercased and trimmed, and the match ignores case, so padding and capitals in
		// the caller's name don't matter.
		String nam = name.toLowerCase().trim();
		int id = 0;
		int[] ids = { 0, 3, 14, 2, 16, 13, 1, 15, 10, 4, 17, 7, 5, 12, 11, 6, 9, 8, 20, 18, 19, 21, 22, 23, 24, 25 };
		String[] names = { Strings.TextTable.get(200), Strings.TextTable.get(207), Strings.TextTable.get(217), Strings.TextTable.get(224), Strings.TextTable.get(233), Strings.TextTable.get(241), Strings.TextTable.get(250), Strings.TextTable.get(258), Strings.TextTable.get(267), Strings.TextTable.get(275), Strings.TextTable.get(281), Strings.TextTable.get(290), Strings.TextTable.get(298), Strings.TextTable.get(305), Strings.TextTable.get(314), Strings.TextTable.get(325), Strings.TextTable.get(331), Strings.TextTable.get(341), Strings.TextTable.get(353), Strings.TextTable.get(366), Strings.TextTable.get(373), Strings.TextTable.get(381), Strings.TextTable.get(394), Strings.TextTable.get(401), Strings.TextTable.get(411) };
		for (int i = 0; i < names.length; i++) {
			if (names[i].equalsIgnoreCase(nam))
				return ids[i];
		}
		// A name that matches nothing returns 0, the same id the first name maps to.
		return id;
	}

	public static final int[][] slots = new int[25][3];

	static {
		// Every cell starts at -1 rather than Java's default 0.
		for (int i = 0; i < slots.length; i++) {
			slots[i][0] = -1;
			slots[i][1] = -1;
			slots[i][2] = -1;
		}
	}

}
