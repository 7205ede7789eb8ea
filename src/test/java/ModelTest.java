/*
 * Builds tiny models in a tagged byte format, plus a sequence file, an item table and an ObjectDef
 * frame group. It then checks decoding, recolouring, lighting, drawing order, frame transforms,
 * projectile flight and the scene's merging of normals. load puts the models straight into
 * ModelDecoder.models so Model.get decodes them, and it builds the palette that colour checks
 * compare against. Most checks draw into a 64x64 buffer and read the centre pixel at 32 * 64 + 32.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.BeforeClass;
import org.junit.Test;

public class ModelTest {

	/**
	 * Palette indices used as face colours; item 0's model is drawn in TARGET although model 0
	 * uses SOURCE.
	 */
	static final int SOURCE = 0x2c50, TARGET = 0x9b40, NEAR = 0x0c40, FAR = 0xfd60;
	/**
	 * Frame ids put the ObjectDef group in the high 16 bits: FRAME is group 1, entry 0, and
	 * TURN_FRAME is entry 1.
	 */
	static final int FRAME = 1 << 16, TURN_FRAME = FRAME | 1;

	/**
	 * Values come in pairs of width and value: 1 writes a byte, 2 a short and anything else an
	 * int, all big-endian.
	 */
	static byte[] bytes(int... values) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		for (int i = 0; i < values.length; i += 2) {
			if (values[i] == 1)
				data.writeByte(values[i + 1]);
			else if (values[i] == 2)
				data.writeShort(values[i + 1]);
			else
				data.writeInt(values[i + 1]);
		}
		return out.toByteArray();
	}

	/** Vertices as x, y, z, label; faces as a, b, c, colour, type. */
	static byte[] model(int[] v, int[] f) throws IOException {
		int[] words = new int[4 + v.length * 2 + f.length * 2];
		int n = 0;
		words[n++] = 2;
		words[n++] = v.length / 4;
		for (int i = 0; i < v.length; i++) {
			// The label, the fourth value of each vertex, is one byte; coordinates are shorts, as
			// are face indices and colours, while the fifth face value, the type, is a byte.
			words[n++] = i % 4 == 3 ? 1 : 2;
			words[n++] = v[i];
		}
		words[n++] = 2;
		words[n++] = f.length / 5;
		for (int i = 0; i < f.length; i++) {
			words[n++] = i % 5 == 4 ? 1 : 2;
			words[n++] = f[i];
		}
		return bytes(words);
	}

	static byte[] square(int x, int size, int z, int color) throws IOException {
		// Corners sit at x ± size and y ± size in plane z; the upper two carry label 1, which the
		// frame slots act on.
		return model(new int[] { x - size, -size, z, 0, x + size, -size, z, 0, x + size, size, z, 1, x - size, size, z, 1 },
				new int[] { 0, 1, 2, color, 1, 0, 2, 3, color, 1 });
	}

	static byte[] wall(int x) throws IOException {
		// Four corners lie in the plane at x, with a fifth vertex at (0, -128, 0). The first two
		// faces lie in that plane, and the third reaches the fifth vertex.
		return model(new int[] { x, 0, -64, 0, x, -128, -64, 0, x, -128, 64, 0, x, 0, 64, 0, 0, -128, 0, 0 },
				new int[] { 0, 1, 2, 1000, 0, 0, 2, 3, 1000, 0, 1, 2, 4, 1000, 0 });
	}

	@BeforeClass
	public static void load() throws IOException {
		Rasterizer.buildPalette();
		// Index 2 is null, so Model.get(2) returns null; model 1 is a small near square at z 0 and
		// a larger far one at z 100.
		ModelDecoder.models = new ModelData[] { new ModelData(square(10, 20, 0, SOURCE)), new ModelData(model(
				new int[] { 0, -8, 0, 0, 8, -8, 0, 0, 8, 8, 0, 0, 0, 8, 0, 0, -20, -20, 100, 0, 20, -20, 100, 0, 20, 20, 100, 0, -20, 20, 100, 0 },
				new int[] { 0, 1, 2, NEAR, 1, 0, 2, 3, NEAR, 1, 4, 5, 6, FAR, 1, 4, 6, 7, FAR, 1 })), null, new ModelData(wall(64)), new ModelData(wall(-64)) };
		Path dir = Files.createTempDirectory("models");
		Files.write(dir.resolve("{29418}"), bytes(2, 1, 1, 1, 2, 1, 4, FRAME, 1, 2, 1, 0));
		ByteArrayOutputStream items = new ByteArrayOutputStream();
		items.write(bytes(2, 1249, 2, 0, 2, 0, 1, 128, 1, 128, 2, 1, 2, TARGET, 2, SOURCE));
		for (int i = 1; i < 1249; i++)
			items.write(bytes(2, 65535, 2, 0, 1, 128, 1, 128, 2, 65535));
		Files.write(dir.resolve("{29280}"), items.toByteArray());
		SequenceDefinition.load(new Archive(dir.toFile()));
		ItemDef.load(new Archive(dir.toFile()));
		ObjectDef.init(0);
		// Slots: 0 origin, 1 move, 2 turn, 3 scale, all on label 1. Entry 0 moves by (10, 20, 30);
		// entry 1 turns a quarter about y and doubles z about the centre; entry 2 moves by (-10, -20, -30).
		ObjectDef.loadDefinitions(1, bytes(1, 4, 1, 0, 1, 1, 1, 2, 1, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 3,
				2, 0, 1, 2, 1, 0, 1, 7, 1, 74, 1, 84, 1, 94, 2, 1, 1, 4, 1, 0, 1, 0, 1, 2, 2, 512 + 49152, 1, 4, 2, 256 + 49152,
				2, 2, 1, 2, 1, 0, 1, 7, 1, 54, 1, 44, 1, 34));
	}

	/** Lights the model with a light along z and draws it z ahead of a camera looking along z. */
	static int[] render(Model model, int light, int z) {
		int[] pixels = new int[64 * 64];
		PixelRenderer.setBuffers(64, 64, pixels, null);
		model.applyLighting(64, 768, 0, 0, light, true);
		model.draw(0, 0, 65536, 0, 65536, 0, 0, z, 0, 0);
		return pixels;
	}

	@Test
	public void getDecodesTheProjectFormat() {
		Model model = Model.get(0);
		assertEquals(4, model.vertexCount);
		assertEquals(-20, model.verticesY[0]);
		assertEquals(2, model.faceCount);
		assertEquals(3, model.facesC[1]);
		assertEquals(1, model.faceTypes[1]);
		assertNull(Model.get(2));
		assertNull(Model.get(5));
	}

	@Test
	public void itemModelIsRecolouredAndCached() {
		Model model = ItemDef.instances[0].getModel();
		assertSame(model, ItemDef.instances[0].getModel());
		assertNull(ItemDef.instances[1247].getModel());
		// The centre pixel shows TARGET, so the SOURCE-coloured face was recoloured.
		assertEquals(Rasterizer.colorPalette[TARGET], render(model, 0, 512)[32 * 64 + 32]);
	}

	@Test
	public void nearerFacesAreDrawnOverFartherOnesAndOnlyWhereFacesLie() {
		int[] pixels = render(Model.get(1), 0, 512);
		assertEquals(Rasterizer.colorPalette[NEAR], pixels[32 * 64 + 32]);
		// 12 pixels right of centre is past the near square but still inside the far one.
		assertEquals(Rasterizer.colorPalette[FAR], pixels[32 * 64 + 32 + 12]);
		assertEquals(0, pixels[32 * 64 + 32 + 24]);
		assertEquals(0, pixels[4 * 64 + 32]);
		// At 40 the near face is closer than 50 and skipped.
		assertEquals(Rasterizer.colorPalette[FAR], render(Model.get(1), 0, 40)[32 * 64 + 32]);
		Model hidden = Model.get(1);
		// Type -1 hides both near faces, so the far face shows at the centre.
		hidden.faceTypes[0] = hidden.faceTypes[1] = -1;
		assertEquals(Rasterizer.colorPalette[FAR], render(hidden, 0, 512)[32 * 64 + 32]);
	}

	@Test
	public void lightScalesLightnessByTheNormalWithinSevenBits() {
		// The face normal is +z, length 256: 96 * 256 / 768 = 32, so 80 * (64 - 32) / 64 = 40.
		assertEquals(Rasterizer.colorPalette[SOURCE & ~0x7f | 40], render(Model.get(0), -96, 512)[32 * 64 + 32]);
		// A strong light pushes lightness to 0x7f, the most its seven bits allow.
		assertEquals(Rasterizer.colorPalette[SOURCE | 0x7f], render(Model.get(0), 384, 512)[32 * 64 + 32]);
		// The scene's contrast, 5500 times the light's length / 256, gives a lightness-60 face
		// 60 * (100 +- 11) / 100 at any length.
		int lit = SOURCE & ~0x7f | 60;
		for (int light : new int[] { -142, -71, 71, 142 }) {
			Model model = Model.get(0);
			model.recolor(SOURCE, lit);
			model.applyLighting(64, 768, 0, 0, 0, false);
			// A flat four-level height map, all zero, for the scene.
			TerrainScene scene = new TerrainScene(new int[4][105][105]);
			scene.tryPlaceShape(0, (byte) 0, 0, 1, model, 1, 0, 0, 10, 10, 1);
			scene.applyLighting(0, 0, light);
			int[] pixels = new int[64 * 64];
			PixelRenderer.setBuffers(64, 64, pixels, null);
			model.draw(0, 0, 65536, 0, 65536, 0, 0, 512, 0, 0);
			// 60 * 89 / 100 = 53.4 gives 53 for negative lights, and 60 * 111 / 100 = 66.6 gives
			// 66 for positive ones.
			assertEquals(Rasterizer.colorPalette[lit & ~0x7f | (light < 0 ? 53 : 66)], pixels[32 * 64 + 32]);
		}
	}

	@Test
	public void frameSetsOriginThenTurnsAndScalesAboutIt() {
		Model model = Model.get(0);
		// Groups vertices by label before the frame is applied, so slots acting on label 1 move
		// only vertices 2 and 3.
		model.groupByLabel();
		// About their centre (10, 20, 0), the quarter turn moves the ±20 x offsets of vertices 2
		// and 3 into z. Doubling gives ∓40, and both vertices land on x 10.
		model.applyFrame(TURN_FRAME);
		assertArrayEquals(new int[] { -10, 30, 10, 10 }, model.verticesX);
		assertArrayEquals(new int[] { 0, 0, -40, 40 }, model.verticesZ);
		assertEquals(-20, model.verticesY[0]);
		Model moved = Model.get(0);
		moved.groupByLabel();
		// Entry 2 moves vertices 2 and 3 by (-10, -20, -30): (30, 20, 0) becomes (20, 0, -30), and
		// (-10, 20, 0) becomes (-20, 0, -30).
		moved.applyFrame(FRAME | 2);
		assertArrayEquals(new int[][] { { -10, 30, 20, -20 }, { -20, -20, 0, 0 }, { 0, 0, -30, -30 } },
				new int[][] { moved.verticesX, moved.verticesY, moved.verticesZ });
	}

	@Test
	public void projectileAnimatesItsCopyAndLandsOnTarget() {
		Model source = ItemDef.instances[0].getModel();
		Projectile projectile = new Projectile(16, 0, 0, 10, 0, 0, 0, 5 * 128, 10 * 128 + 64, 1, 0);
		// The copy has item 0's sequence frame applied, so label-1 vertices shift x by 10, 30 to
		// 40 and -10 to 0. The source keeps its decoded x.
		Model copy = projectile.createModel();
		assertArrayEquals(new int[] { -10, 30, 40, 0 }, copy.verticesX);
		assertArrayEquals(new int[] { -10, 30, 30, -10 }, source.verticesX);
		// Eleven one-step advances toward the same target end exactly on it.
		for (int t = 0; t <= 10; t++) {
			projectile.setTarget(t, 10 * 128 + 64, -100, 10 * 128 + 64);
			projectile.advance(1);
		}
		assertEquals(10 * 128 + 64, projectile.posX, 1e-6);
		assertEquals(10 * 128 + 64, projectile.posY, 1e-6);
		assertEquals(-100, projectile.posZ, 1e-6);
		// Pitched along its flight, the flat model leaves the z = 0 plane.
		assertNotEquals(0, projectile.createModel().verticesZ[0]);
		// Item 1 has no sequence; pitching its copies leaves the cached model as decoded.
		Projectile still = new Projectile(16, 0, 0, 10, 0, 0, 0, 5 * 128, 10 * 128 + 64, 1, 1);
		still.setTarget(0, 10 * 128 + 64, -100, 10 * 128 + 64);
		still.advance(1);
		still.createModel();
		assertNotEquals(0, still.createModel().verticesZ[0]);
		assertArrayEquals(new int[4], ItemDef.instances[1].getModel().verticesZ);

		TerrainScene scene = new TerrainScene(new int[4][105][105]);
		int[] pixels = new int[64 * 64];
		PixelRenderer.setBuffers(64, 64, pixels, null);
		TerrainScene.computeVisibility(500, 800, 64, 64, new int[9]);
		scene.tryPlaceBlock(0, projectile.yawAngle, (int) projectile.posZ, -1, (int) projectile.posY, 60, (int) projectile.posX, projectile, false);
		scene.drawScene(10 * 128 + 64, 844, 0, -600, 3, 256);
		int drawn = 0;
		for (int pixel : pixels)
			if (pixel != 0)
				drawn++;
		assertTrue(drawn > 20);
		assertEquals(20, ((Renderable) projectile).height);
	}

	@Test
	public void sceneMergesTheNormalsOfTouchingModels() {
		Model a = Model.get(3), b = Model.get(4);
		a.applyLighting(64, 768, -50, -10, -50, false);
		b.applyLighting(64, 768, -50, -10, -50, false);
		TerrainScene scene = new TerrainScene(new int[4][105][105]);
		scene.tryPlaceShape(0, (byte) 0, 0, 1, a, 1, 0, 0, 10, 10, 1);
		scene.tryPlaceShape(0, (byte) 0, 0, 1, b, 1, 0, 0, 10, 11, 2);
		scene.applyLighting(-50, -10, -50);
		// Each corner of a meets the same-numbered corner of b, so vertices 2 and 0 take the sum
		// of both base normals. Vertex 4, the off-plane point, keeps its own.
		assertEquals(a.baseNormals[2].magnitude + b.baseNormals[2].magnitude, a.normals[2].magnitude);
		assertEquals(a.baseNormals[2].x + b.baseNormals[2].x, a.normals[2].x);
		assertEquals(b.baseNormals[0].magnitude + a.baseNormals[0].magnitude, b.normals[0].magnitude);
		assertEquals(a.baseNormals[4].magnitude, a.normals[4].magnitude);
		// The two in-plane faces of each wall are hidden with -1; the third face stays.
		assertArrayEquals(new int[] { -1, -1, 0 }, a.faceTypes);
		assertArrayEquals(new int[] { -1, -1, 0 }, b.faceTypes);
	}
}
