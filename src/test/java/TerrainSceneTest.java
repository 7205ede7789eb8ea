/*
 * Tests of TerrainScene that render into one shared 256 x 128 pixel buffer from a fixed camera,
 * then check single pixels on the centre row, the picked tile, draw counts and lookups. The static
 * setup runs once and binds the buffer for every test. Each test gets a new scene, but the buffer
 * and TerrainScene's static fields are shared. So tests that flip lowDetail or enabled set them
 * back, and draw clears the buffer so only the latest frame is checked.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.Test;

public class TerrainSceneTest {

	/**
	 * UNDER and OVER are used as indexes into Rasterizer.colorPalette, so the expected colour of a
	 * plain tile is the palette entry at its colour index.
	 */
	static final int W = 256, H = 128, UNDER = 0x1240 | 100, OVER = 0x8a00 | 60;
	static final int[] px = new int[W * H];
	/**
	 * Four planes of 105 x 105 corner heights, all zero, so every tile is flat at ground level 0.
	 */
	final TerrainScene scene = new TerrainScene(new int[4][105][105]);

	/**
	 * Counts draw calls, so a test can tell how many times the scene drew an object across frames.
	 */
	static class Probe extends Renderable {
		int draws;

		@Override
		public void draw(int rotation, int sinPitch, int cosPitch, int sinYaw, int cosYaw, int x, int y, int z, int key, int extra) {
			draws++;
		}
	}

	@BeforeClass
	public static void start() {
		Rasterizer.buildPalette();
		PixelRenderer.setBuffers(H, W, px, null);
		int[] heights = new int[9];
		Arrays.fill(heights, 500);
		TerrainScene.computeVisibility(500, 800, W, H, heights);
	}

	// A flat tile in row 50; shape 0 is plain underlay, 1 plain overlay, 2 to 12 a TileLayout.
	void tile(int plane, int x, int shape, int rotation, int texture, int over) {
		scene.addShape(plane, x, 50, shape, rotation, texture, 0, 0, 0, 0, UNDER, UNDER, UNDER, UNDER, over, over, over, over, 0x111111, 0x222222);
	}

	// The camera is 1000 above the ground and south of tile (50, 50), looking north 45 degrees
	// down, so the screen centre falls on the middle of that tile, which is about 46 pixels wide.
	void draw() {
		Arrays.fill(px, 0);
		scene.drawScene(50 * 128 + 64, 50 * 128 - 936, 0, -1000, 0, 256);
	}

	static int at(int x) {
		// Reads the centre screen row, H / 2 = 64; for example at(W / 2) reads px[128 + 64 * 256].
		return px[x + H / 2 * W];
	}

	@Test
	public void drawsTilesInPaletteColours() {
		tile(0, 49, 0, 0, -1, OVER);
		tile(0, 50, 1, 0, -1, OVER);
		tile(0, 51, 7, 0, -1, OVER);
		draw();
		// Each tile is about 46 pixels wide, so 46 pixels left of centre lands on tile 49, which
		// is plain underlay.
		assertEquals(Rasterizer.colorPalette[UNDER], at(W / 2 - 46));
		assertEquals(Rasterizer.colorPalette[OVER], at(W / 2));
		// Tile 51 spans roughly W / 2 + 23 to W / 2 + 69; its shape-7 layout shows overlay at +38
		// but underlay at +54.
		assertEquals(Rasterizer.colorPalette[OVER], at(W / 2 + 38));
		assertEquals(Rasterizer.colorPalette[UNDER], at(W / 2 + 54));
	}

	@Test
	public void drawsTexturedTilesInBothDetails() {
		tile(0, 50, 1, 0, 1, 60);
		draw();
		// Low detail uses a palette colour: 39248 & 0xff80 is 39168, and (127 - 60) * 80 / 160 is
		// 33, so the index is 39201.
		assertEquals(Rasterizer.colorPalette[(39248 & 0xff80) + (127 - 60) * 80 / 160], at(W / 2));
		TerrainScene.lowDetail = false;
		draw();
		// Set back before the assert, so a failure can't leave the scene in high detail for later
		// tests.
		TerrainScene.lowDetail = true;
		assertEquals(0x3c3c3c, at(W / 2));
	}

	@Test
	public void pickPointGivesTheTileUnderIt() {
		for (int x = 49; x < 52; x++)
			tile(0, x, 0, 0, -1, OVER);
		// One tile width (46 pixels) right of centre, so the pick must report tile 51.
		scene.setPickPoint(H / 2, W / 2 + 46);
		draw();
		assertEquals(51, TerrainScene.pickedTileX);
		assertEquals(50, TerrainScene.pickedTileY);
		// Close above the tile it fills the screen, and the edge products pass the int range.
		scene.setPickPoint(48, W / 2);
		scene.drawScene(50 * 128 + 64, 50 * 128, 0, -100, 0, 383);
		assertEquals(50, TerrainScene.pickedTileX);
	}

	@Test
	public void occluderHidesTheTileBehindIt() {
		tile(0, 50, 0, 0, -1, OVER);
		draw();
		assertNotEquals(0, at(W / 2));
		// A wall along the tile's south edge, from 300 above the ground down to it.
		TerrainScene.addOccluder(0, 45 * 128, 0, 56 * 128, 50 * 128, -300, 50 * 128, 2);
		draw();
		// Behind the wall the tile is no longer drawn, and the buffer was cleared, so the centre
		// stays 0.
		assertEquals(0, at(W / 2));
	}

	@Test
	public void minimapBlockFollowsMaskAndRotation() {
		tile(0, 1, 2, 1, -1, OVER);
		int[] map = new int[512 * 4];
		scene.drawMinimapTile(map, 0, 0, 1, 50);
		// Disabled, the minimap takes the raw RGB values passed to addShape instead of palette
		// entries. The mask must come out the same either way.
		TerrainScene.enabled = false;
		scene.drawMinimapTile(map, 4, 0, 1, 50);
		TerrainScene.enabled = true;
		assertEquals("oooo|ooou|oouu|ouuu|", block(map, 0, Rasterizer.colorPalette[OVER], Rasterizer.colorPalette[UNDER]));
		assertEquals("oooo|ooou|oouu|ouuu|", block(map, 4, 0x222222, 0x111111));
	}

	static String block(int[] map, int offset, int over, int under) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < 16; i++) {
			// i % 4 is the column and i / 4 the row, with rows of the minimap 512 pixels apart.
			int pixel = map[offset + i % 4 + i / 4 * 512];
			b.append(pixel == over ? 'o' : pixel == under ? 'u' : '?').append(i % 4 == 3 ? "|" : "");
		}
		return b.toString();
	}

	@Test
	public void pendingObjectsGoOnFlush() {
		Probe probe = new Probe();
		// Type 2 in bits 29 and 30, with 5 in the low bits.
		int key = 2 << 29 | 5;
		assertTrue(scene.tryPlaceShape(key, (byte) 3, 0, 1, probe, 1, 0, 0, 50, 50, 0));
		assertTrue(scene.tryPlaceBlock(0, 0, 0, 6, 51 * 128 + 64, 60, 49 * 128 + 64, probe, false));
		assertTrue(scene.tryPlaceArea(0, 52 * 128 + 64, probe, 0, 52, 48 * 128 + 64, 0, 48, 48, 7, 52));
		// A block centred on row 104 is refused.
		assertFalse(scene.tryPlaceBlock(0, 0, 0, 6, 64, 60, 104 * 128 + 64, probe, false));
		draw();
		// Before flushPending, each of the three placed objects is drawn once; after it, the next
		// frame draws just one of them.
		assertEquals(3, probe.draws);
		assertEquals(3, scene.getConfig(0, 50, 50, key));
		// Only scenery objects (type 2 in bits 29 and 30) answer getShapeKey.
		assertEquals(0, scene.getShapeKey(0, 49, 51));
		assertEquals(0, scene.getShapeKey(0, 48, 52));
		scene.flushPending();
		draw();
		assertEquals(4, probe.draws);
		assertSame(probe, scene.getShape(50, 50, 0).model);
		scene.removeShape(0, 50, 50);
		assertNull(scene.getShape(50, 50, 0));
	}

	@Test
	public void queriesFindWhatWasAdded() {
		Probe[] probes = { new Probe(), new Probe(), new Probe(), new Probe() };
		tile(0, 50, 0, 0, -1, OVER);
		scene.addGroundDecoration(0, 0, 50, probes[0], (byte) 1, 11, 50, 0);
		scene.addWall(1, probes[1], 12, 50, (byte) 2, 50, null, 0, 0, 0, 0);
		scene.addWallDecal(13, 50, 0, 0, 32, 0, probes[2], 50, (byte) 3, -32, 1);
		scene.addGroundItems(50, 14, probes[3], 0, null, null, 0, 50);
		draw();
		assertEquals(11, scene.getGroundDecorationKey(0, 50, 50));
		assertEquals(12, scene.getWallKey(0, 50, 50));
		assertEquals(13, scene.getWallDecalKey(0, 50, 50));
		assertEquals(1, scene.getConfig(0, 50, 50, 11));
		assertEquals(2, scene.getConfig(0, 50, 50, 12));
		assertEquals(3, scene.getConfig(0, 50, 50, 13));
		assertEquals(-1, scene.getConfig(0, 50, 50, 99));
		assertSame(probes[0], scene.getGroundDecoration(50, 50, 0).model);
		assertSame(probes[1], scene.getWall(0, 50, 50).primary);
		scene.scaleWallDecalOffset(50, 8, 50, 0);
		assertEquals(50 * 128 + 80, scene.getWallDecal(50, 50, 0).worldX);
		assertEquals(50 * 128 + 48, scene.getWallDecal(50, 50, 0).worldY);
		scene.removeGroundDecoration(0, 50, 50);
		scene.removeWall(50, 0, 50, (byte) -119);
		scene.removeWallDecal(50, 0, 50);
		scene.removeGroundItems(0, 50, 50);
		assertNull(scene.getGroundDecoration(50, 50, 0));
		assertNull(scene.getWall(0, 50, 50));
		assertNull(scene.getWallDecal(50, 50, 0));
		draw();
		for (Probe probe : probes)
			assertEquals(1, probe.draws);
	}

	@Test
	public void levelsChooseWhatIsDrawn() {
		tile(1, 50, 0, 0, -1, OVER);
		draw();
		assertEquals(Rasterizer.colorPalette[UNDER], at(W / 2));
		scene.setTileDrawLevel(1, 50, 50, 1);
		draw();
		// With draw level 1 set, the plane-1 tile no longer shows; initPlane(2) hides it as well.
		assertEquals(0, at(W / 2));
		scene.setTileDrawLevel(1, 50, 50, 0);
		scene.initPlane(2);
		draw();
		assertEquals(0, at(W / 2));
		scene.initPlane(0);
		assertTrue(scene.tryPlaceShape(2 << 29, (byte) 0, 0, 1, new Renderable(), 1, 1, 0, 50, 50, 0));
		scene.dropTileLevel(50, 50);
		// The plane-0 object can still be found after dropTileLevel.
		assertEquals(2 << 29, scene.getShapeKey(0, 50, 50));
		scene.removeShape(0, 50, 50);
		assertEquals(0, scene.getShapeKey(0, 50, 50));
		draw();
		assertEquals(Rasterizer.colorPalette[UNDER], at(W / 2));
		scene.clearAll();
		draw();
		assertEquals(0, at(W / 2));
	}
}
