public class Rasterizer extends PixelRenderer {

	public static int canvasHeight;
	public static int clipMaxX = 0;
	public static int[] scratchBuffer;
	public static int clipMinX = 0;
	public static int canvasWidth;
	public static int[] pixels2;
	public static int clipMinY = 0;
	public static int clipMaxY = 0;
	public static int[] depthScratch;
	/**
	 * The RGB colour of each 16-bit HSL value.
	 */
	public static final int[] colorPalette = new int[65536];
	public static int flags;
	public static boolean clipped;

	public static final void resetBuffers() {
		scratchBuffer = null;
		depthScratch = null;
	}

	/**
	 * Rows outside clipMinY..clipMaxY are skipped, and a width that is 0 or less after clipping
	 * writes nothing. This relies on the clip already lying within the canvas.
	 */
	public static final void fillRowClipped(int x, int y, int width, int color) {
		if (y < clipMinY || y >= clipMaxY) {
			return;
		}

		if (x < clipMinX) {
			width -= clipMinX - x;
			x = clipMinX;
		}

		if (x + width > clipMaxX) {
			width = clipMaxX - x;
		}

		int offset = x + y * canvasWidth;
		for (int index = 0; index < width; index++) {
			pixels2[offset + index] = color;
		}
	}

	/**
	 * Clamps the clip to the canvas without checking min against max, and discards the scratch
	 * buffers.
	 */
	public static final void setClip(int minX, int minY, int maxX, int maxY) {
		if (minX < 0) {
			minX = 0;
		}

		if (minY < 0) {
			minY = 0;
		}

		if (maxX > canvasWidth) {
			maxX = canvasWidth;
		}

		if (maxY > canvasHeight) {
			maxY = canvasHeight;
		}

		clipMinX = minX;
		clipMinY = minY;
		clipMaxX = maxX;
		clipMaxY = maxY;
		resetBuffers();
	}

	public static final void buildPalette() {
		// TODO issue 4
	}

	public static final void drawTriangle(int y0, int y1, int y2, int x0, int x1, int x2, int c0, int c1, int c2) {
		// TODO issue 4
	}

	public static final void drawTriangle(int y0, int y1, int y2, int x0, int x1, int x2, int c0, int c1, int c2, int px0, int px1, int px2, int py0, int py1, int py2, int pz0, int pz1, int pz2, int texture) {
		// TODO issue 4
	}
}
