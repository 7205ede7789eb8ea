/*
 * Draws colour-blended triangles into a 64x64 buffer under a narrowed clip, once with clipped set
 * and once without. It checks the interpolated palette colours and that nothing lands outside the
 * clip.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RasterizerTest {

	@Test
	public void triangleBlendsColoursAndKeepsToTheClip() {
		Rasterizer.buildPalette();
		int[] px = new int[64 * 64];
		PixelRenderer.setBuffers(64, 64, px, null);
		PixelRenderer.setClip(40, 0, 30, 10);
		// Corners (0,0), (0,64) and (64,0), wound clockwise on screen: the colour is 64 + x.
		Rasterizer.clipped = true;
		Rasterizer.drawTriangle(0, 64, 0, 0, 0, 64, 64, 64, 128);
		assertEquals(Rasterizer.colorPalette[64 + 5], px[5 + 20 * 64]);
		assertEquals(Rasterizer.colorPalette[64 + 29], px[29 + 34 * 64]);
		assertEquals(0, px[29 + 35 * 64]);
		assertEquals(0, px[30 + 20 * 64]);
		assertEquals(0, px[5 + 9 * 64]);
		assertEquals(0, px[5 + 40 * 64]);
		Rasterizer.clipped = false;
		Rasterizer.drawTriangle(0, 0, 64, 0, 64, 0, 64, 128, 64);
		assertEquals(Rasterizer.colorPalette[64 + 40], px[40 + 20 * 64]);
		assertEquals(0, px[5 + 9 * 64]);
	}
}
