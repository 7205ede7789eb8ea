/*
 * Draws into small pixel buffers through PixelRenderer and Rasterizer, then compares a text
 * picture of each buffer to check clipping, alpha blending, gradients and fading lines.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DrawingTest {

	/**
	 * Makes a fresh buffer and hands it to PixelRenderer, height first, with a float buffer of the
	 * same size.
	 */
	static int[] screen(int width, int height) {
		int[] pixels = new int[width * height];
		PixelRenderer.setBuffers(height, width, pixels, new float[width * height]);
		return pixels;
	}

	/**
	 * Each row starts with | and its pixels are hex values split by spaces.
	 */
	static String picture(int[] pixels, int width) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < pixels.length; i++)
			s.append(i % width == 0 ? "|" : " ").append(Integer.toHexString(pixels[i]));
		return s.toString();
	}

	@Test
	public void rectsAndLinesStayInsideTheClip() {
		int[] p = screen(6, 5);
		PixelRenderer.fillRect(2, -1, -2, 1, 4);
		PixelRenderer.drawRect(2, 4, 3, 2, 2);
		PixelRenderer.setClip(3, 1, 4, 1);
		PixelRenderer.fillRect(10, 0, 0, 3, 10);
		PixelRenderer.drawHLine(3, 9, 9, 0);
		PixelRenderer.drawHLine(2, 5, 9, -5);
		PixelRenderer.drawVLine(0, 4, 9, 3);
		PixelRenderer.drawVLine(0, 9, 9, 4);
		assertEquals("|1 1 0 0 0 0|0 3 3 4 0 0|0 5 5 4 2 2|0 0 2 0 0 2|0 0 2 2 2 2", picture(p, 6));
	}

	@Test
	public void blendsMixColoursByAlpha() {
		int[] p = screen(4, 3);
		PixelRenderer.blendRectAlpha(0xff0000, -1, 9, 2, 128, 1);
		PixelRenderer.drawFrame(0, 3, 128, 0x00ff00, 4, 0);
		// The top row holds both blends. Half red gives 0x7f0000; the half green frame then halves
		// that to 0x3f0000 and adds 0x7f00.
		assertEquals("|7f00 3f7f00 3f7f00 3f7f00|7f00 0 0 7f00|7f00 7f00 7f00 7f00", picture(p, 4));

		p = screen(2, 3);
		PixelRenderer.blendVerticalGradient(0, -1, 5, 4, 0x0000ff, 0x00ff00, 256);
		// The gradient covers rows -1 to 2, so the visible rows are a quarter, a half and three
		// quarters of the way from blue to green.
		assertEquals("|3fbf 3fbf|7f7f 7f7f|bf3f bf3f", picture(p, 2));

		p = screen(256, 1);
		PixelRenderer.drawFadingHLine(0, 0, 256, 0xffffff, 256);
		PixelRenderer.drawFadingHLine(0, 1, 256, 0xff, 256);
		assertEquals(0xffffff, p[0]);
		assertEquals(0x7f7f7f, p[128]);
		assertEquals(0, p[255]);
		p = screen(100, 1);
		PixelRenderer.drawFadingHLine(0, 0, 100, 0xffffff, 256);
		assertEquals(0xffffff, p[0]);
		assertEquals(0x7f7f7f, p[50]);
	}

	@Test
	public void rasterizerFillsRowsInsideItsClampedClip() {
		Rasterizer.canvasWidth = 4;
		Rasterizer.canvasHeight = 3;
		Rasterizer.canvasPixels = new int[12];
		Rasterizer.scratchBuffer = new int[1];
		Rasterizer.setClip(-2, 1, 9, 9);
		// setClip clamps the clip to the canvas and drops the scratch buffer.
		assertNull(Rasterizer.scratchBuffer);
		Rasterizer.fillRowClipped(-3, 1, 5, 1);
		Rasterizer.fillRowClipped(3, 2, 5, 2);
		Rasterizer.fillRowClipped(0, 0, 4, 3);
		Rasterizer.fillRowClipped(0, 3, 4, 3);
		assertEquals("|0 0 0 0|1 1 0 0|0 0 0 2", picture(Rasterizer.canvasPixels, 4));
	}
}
