/**
 * Draws flat-shaded and textured triangles through a 65536-entry HSL-to-RGB table, and fills
 * single rows inside a separate clip rectangle. buildPalette must run before any triangle is
 * drawn, because fillTriangle looks up every pixel's colour in colorPalette. Both drawTriangle
 * overloads go through fillTriangle. It interpolates the HSL value linearly in screen space and,
 * for textured calls, divides by a per-pixel depth to pick texels from the shared 64x64 texture.
 */
public class Rasterizer extends PixelRenderer {

	public static int canvasHeight;
	public static int clipMaxX = 0;
	public static int[] scratchBuffer;
	public static int clipMinX = 0;
	public static int canvasWidth;
	public static int[] canvasPixels;
	public static int clipMinY = 0;
	public static int clipMaxY = 0;
	public static int[] depthScratch;
	/**
	 * The RGB colour of each 16-bit HSL value.
	 */
	public static final int[] colorPalette = new int[65536];
	public static int flags;
	public static boolean clipped;
	/**
	 * Stand-in for the missing texture art: one flat grey 64x64 texture serves every id.
	 */
	static final int[] texture = new int[4096];
	/**
	 * Leftmost and rightmost crossings of the current row, reset for each row and narrowed by
	 * edge.
	 */
	private static double spanLeft;
	private static double spanRight;

	static {
		java.util.Arrays.fill(texture, 0x808080);
	}

	public static final void resetBuffers() {
		scratchBuffer = null;
		depthScratch = null;
	}

	/**
	 * Columns are clamped to clipMinX..clipMaxX. A row lying wholly left or right of the clip ends
	 * with width at or below 0, so nothing is written.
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
			canvasPixels[offset + index] = color;
		}
	}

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
		// Scratch buffers are dropped on every clip change.
		resetBuffers();
	}

	public static final void buildPalette() {
		// Bits 10-15 give one of 64 hues, bits 7-9 one of 8 saturations and bits 0-6 the
		// lightness. Hue and saturation are offset half a step to the middle of their bucket.
		for (int hsl = 0; hsl < 65536; hsl++) {
			double hue = (hsl >> 10) / 64D + 1 / 128D;
			double saturation = (hsl >> 7 & 7) / 8D + 1 / 16D;
			double light = (hsl & 0x7f) / 128D;
			// With lightness 0, q and p are both 0, so every lightness-0 entry is black whatever
			// its hue.
			double q = light < 0.5 ? light * (1 + saturation) : light + saturation - light * saturation;
			double p = 2 * light - q;
			colorPalette[hsl] = channel(p, q, hue + 1 / 3D) << 16 | channel(p, q, hue) << 8 | channel(p, q, hue - 1 / 3D);
		}
	}

	private static int channel(double p, double q, double t) {
		// t is brought back into 0..1 after the plus or minus one third shift, then mapped
		// piecewise to a channel value of 0..255.
		t = t < 0 ? t + 1 : t > 1 ? t - 1 : t;
		double value = t < 1 / 6D ? p + (q - p) * 6 * t : t < 0.5 ? q : t < 2 / 3D ? p + (q - p) * (2 / 3D - t) * 6 : p;
		return (int) (value * 255);
	}

	public static final void drawTriangle(int y0, int y1, int y2, int x0, int x1, int x2, int c0, int c1, int c2) {
		fillTriangle(y0, y1, y2, x0, x1, x2, c0, c1, c2, null, null, null);
	}

	/**
	 * The points (px0,py0,pz0), (px1,py1,pz1) and (px2,py2,pz2) in camera space fix the texture:
	 * its u axis runs from the first to the second, its v axis from the first to the third.
	 */
	public static final void drawTriangle(int y0, int y1, int y2, int x0, int x1, int x2, int c0, int c1, int c2, int px0, int px1, int px2, int py0, int py1, int py2, int pz0, int pz1, int pz2, int texture) {
		double[] origin = { px0, py0, pz0 };
		double[] axisU = { px1 - px0, py1 - py0, pz1 - pz0 };
		double[] axisV = { px2 - px0, py2 - py0, pz2 - pz0 };
		fillTriangle(y0, y1, y2, x0, x1, x2, c0, c1, c2, cross(axisV, origin), cross(origin, axisU), cross(axisU, axisV));
	}

	private static double[] cross(double[] a, double[] b) {
		return new double[] { a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0] };
	}

	/**
	 * Fills the rows clipTop..clipBottom that the triangle covers, blending the HSL colours. With
	 * the texture vectors set, the texture coordinates u and v of the view ray D through a pixel
	 * are D.u / D.w and D.v / D.w, and each texel is shaded by the blended lightness.
	 */
	private static void fillTriangle(int y0, int y1, int y2, int x0, int x1, int x2, int c0, int c1, int c2, double[] u, double[] v, double[] w) {
		// det is twice the triangle's signed screen area. Zero means the points are in a line, and
		// nothing is drawn.
		double det = (x1 - x0) * (double) (y2 - y0) - (x2 - x0) * (double) (y1 - y0);
		if (det == 0) {
			return;
		}

		// Colour gradients per pixel in x and in y, by Cramer's rule. For (0,0), (10,0), (0,10)
		// with colours 0, 100, 0: det is 100, stepX is 10 and stepY is 0.
		double stepX = ((c1 - c0) * (double) (y2 - y0) - (c2 - c0) * (double) (y1 - y0)) / det;
		double stepY = ((c2 - c0) * (double) (x1 - x0) - (c1 - c0) * (double) (x2 - x0)) / det;
		int focal = 1 << TerrainScene.projectionShift;
		// Rows run from the top vertex, clamped to clipTop, up to but not including the bottom
		// vertex, clamped to clipBottom.
		int top = Math.max(Math.min(y0, Math.min(y1, y2)), clipTop);
		int bottom = Math.min(Math.max(y0, Math.max(y1, y2)), clipBottom);
		for (int y = top; y < bottom; y++) {
			spanLeft = Double.MAX_VALUE;
			spanRight = -Double.MAX_VALUE;
			edge(y, y0, y1, x0, x1);
			edge(y, y1, y2, x1, x2);
			edge(y, y2, y0, x2, x0);
			// Rounding both ends up draws pixel x when spanLeft <= x < spanRight, so triangles
			// sharing an edge do not both fill it.
			int start = (int) Math.ceil(spanLeft);
			int end = (int) Math.ceil(spanRight);
			if (clipped) {
				start = Math.max(start, clipLeft);
				end = Math.min(end, clipRight);
			}

			for (int x = start; x < end; x++) {
				// Adding 0.5 before the cast rounds the blended HSL value to the nearest entry.
				int hsl = (int) (c0 + stepX * (x - x0) + stepY * (y - y0) + 0.5);
				if (u == null) {
					pixels[x + y * width] = colorPalette[hsl];
					continue;
				}

				int dx = x - centerX;
				int dy = y - centerY;
				double depth = dx * w[0] + dy * w[1] + focal * w[2];
				// The mask 63 wraps coordinates, so the texture tiles beyond the u and v range
				// 0..1.
				int texelU = (int) ((dx * u[0] + dy * u[1] + focal * u[2]) * 64 / depth) & 63;
				int texelV = (int) ((dx * v[0] + dy * v[1] + focal * v[2]) * 64 / depth) & 63;
				int texel = Rasterizer.texture[texelU + (texelV << 6)];
				int light = hsl & 0x7f;
				// Each texel channel is multiplied by lightness 0..127 and shifted down 7. A 0x80
				// channel at lightness 64 becomes 0x40.
				pixels[x + y * width] = ((texel >> 16 & 0xff) * light >> 7) << 16 | ((texel >> 8 & 0xff) * light >> 7) << 8 | (texel & 0xff) * light >> 7;
			}
		}
	}

	private static void edge(int y, int ya, int yb, int xa, int xb) {
		// The half-open test counts a vertex lying on the row in only one of its two edges and
		// never takes a flat edge, whose division by yb - ya would be by zero.
		if (y >= ya != y >= yb) {
			double x = xa + (xb - xa) * (double) (y - ya) / (yb - ya);
			spanLeft = Math.min(spanLeft, x);
			spanRight = Math.max(spanRight, x);
		}
	}
}
