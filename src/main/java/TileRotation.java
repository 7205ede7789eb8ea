/**
 * Rotates coordinates inside an 8 by 8 grid (0 to 7) by rotation & 3 quarter turns. The span
 * versions shift the result by the footprint, so an object covering several tiles keeps covering
 * the same cells.
 */
final class TileRotation {

	public static final int rotatedX(int rotation, int x, int y) {
		int r = rotation & 3;
		if (r == 0)
			return x;
		else if (r == 1)
			return y;
		else if (r == 2)
			return 7 - x;
		else
			return 7 - y;
	}

	public static final int rotatedY(int x, int rotation, int y) {
		int r = rotation & 3;
		if (r == 0)
			return y;
		else if (r == 1)
			return 7 - x;
		else if (r == 2)
			return 7 - y;
		else
			return x;
	}

	/**
	 * The parameter order differs from rotatedYSpan. For example, rotation 2, x 1 and width 3 give
	 * 7 - 1 - 2 = 4, so cells 4 to 6 mirror cells 1 to 3.
	 */
	public static final int rotatedXSpan(int rotation, int height, int x, int y, int width) {
		int r = rotation & 3;
		if (r == 0)
			return x;
		else if (r == 1)
			return y;
		else if (r == 2)
			return 7 - x - (width - 1);
		else
			return 7 - y - (height - 1);
	}

	public static final int rotatedYSpan(int x, int width, int rotation, int height, int y) {
		int r = rotation & 3;
		if (r == 0)
			return y;
		else if (r == 1)
			return 7 - x - (width - 1);
		else if (r == 2)
			return 7 - y - (height - 1);
		else
			return x;
	}
}
