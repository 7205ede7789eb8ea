/*
 * Stand-in for the game's cache, which can't be had: writes a small sample cache in the
 * project's own formats. Run from the project root: java stubs/SampleCache.java [folder]
 * (default "cache"). It writes into that folder:
 *   config/           the config archive: {29418} sequences, {29280} spot animations (items),
 *                     {29215} locs, sounds (the sound effects)
 *   version/          the version archive: {29524} the map index, {29553} prefetch priorities
 *   {29489} {29501}   the models: the gzip data and index streams that ModelDecoder reads
 *   {6665}3502{6688}  a frame group that ObjectDef.loadGroup reads from disk
 *   server/G/F        the stand-in update server's folder, each file gzip-compressed: the map
 *                     (group 3, file 7), a streamed frame group (group 1, file 1) and three
 *                     prefetch files (group 0)
 * The local stores (store/0 to store/3) start empty; the client fills them from the server.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public class SampleCache {

	static File dir;

	public static void main(String[] args) throws IOException {
		dir = new File(args.length > 0 ? args[0] : "cache");
		write("config/{29418}", sequences());
		write("config/{29280}", items());
		write("config/{29215}", locs());
		write("config/sounds", sounds());
		writeModels();
		write("{6665}3502{6688}", frameGroup(768));
		write("server/1/1", gzip(frameGroup(256)));
		for (int file = 1; file <= 3; file++)
			write("server/0/" + file, gzip(new byte[] { (byte) file }));
		byte[] map = gzip(map());
		write("server/3/7", map);
		Out index = new Out();
		index.writeShort((50 << 8) + 50);
		index.writeShort(7);
		index.writeShort(map.length);
		write("version/{29524}", index.bytes());
		write("version/{29553}", new byte[] { 0, 2, 1, 2 });
		System.out.println("sample cache written to " + dir);
	}

	static final class Out extends DataOutputStream {
		Out() {
			super(new ByteArrayOutputStream());
		}

		byte[] bytes() {
			return ((ByteArrayOutputStream) out).toByteArray();
		}

		@Override
		public void write(int b) {
			try {
				super.write(b);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static void write(String name, byte[] data) throws IOException {
		File file = new File(dir, name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
	}

	static byte[] gzip(byte[] data) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
			out.write(data);
		}
		return bytes.toByteArray();
	}

	/** One sequence of two frames: entry 0 of streamed group 1, entry 0 of disk group 3502. */
	static byte[] sequences() throws IOException {
		Out out = new Out();
		out.writeShort(1);
		out.writeByte(1);
		out.writeShort(2);
		out.writeInt(1 << 16);
		out.writeInt(3502 << 16);
		out.writeByte(0);
		out.writeByte(0);
		out.writeByte(0);
		return out.bytes();
	}

	/** 1249 spot animations: 0 is the projectile with sequence 0, the rest the item model. */
	static byte[] items() throws IOException {
		Out out = new Out();
		out.writeShort(1249);
		for (int i = 0; i < 1249; i++) {
			out.writeShort(i == 0 ? 0 : 65535);
			out.writeShort(i == 0 ? 3 : 4);
			out.writeByte(128);
			out.writeByte(128);
			out.writeShort(65535);
		}
		return out.bytes();
	}

	static byte[] locs() throws IOException {
		Out out = new Out();
		out.writeShort(2);
		out.write(new byte[] { 1, 1, 5, 0, 1, 0 });
		out.write(new byte[] { 8, 7, 0, 0, 0, 1, 0 });
		return out.bytes();
	}

	/** Sound effect 0: one tone, a 440 Hz square wave fading out over half a second. */
	static byte[] sounds() throws IOException {
		Out out = new Out();
		out.writeShort(0);
		out.writeByte(1);
		out.write(new byte[] { 1, 0, 0, 1, (byte) 184, 0, 0, 1, (byte) 184, 1, 0, 0, 0, 0 });
		out.write(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, -1, -1, -1, -1, 0, 0 });
		out.write(new byte[] { 0, 0, 0, 100, 0, 0, 0, 0 });
		out.write(new byte[20]);
		out.write(new byte[9]);
		out.writeShort(500);
		out.writeShort(0);
		out.write(new byte[9]);
		out.writeShort(0);
		out.writeShort(0);
		out.writeShort(65535);
		return out.bytes();
	}

	/** A frame group: slots of type 0 (origin) and 2 (turn), both on label 1; entry 0 turns by angle. */
	static byte[] frameGroup(int angle) throws IOException {
		Out out = new Out();
		out.write(new byte[] { 2, 0, 2, 1, 1, 1, 1 });
		out.writeShort(1);
		out.writeShort(0);
		out.writeByte(2);
		out.writeByte(0);
		out.writeByte(2);
		out.writeShort(angle + 49152);
		return out.bytes();
	}

	static int hsl(int hue, int saturation, int lightness) {
		return hue << 10 | saturation << 7 | lightness;
	}

	/** A model in the format that Model.get reads. */
	static final class Mesh {
		final List<int[]> vertices = new ArrayList<>();
		final List<int[]> faces = new ArrayList<>();

		int vertex(int x, int y, int z, int label) {
			vertices.add(new int[] { x, y, z, label });
			return vertices.size() - 1;
		}

		void face(int a, int b, int c, int colour, int type) {
			faces.add(new int[] { a, b, c, colour, type });
		}

		void box(int x0, int x1, int y0, int y1, int z0, int z1, int colour) {
			int v = vertices.size();
			for (int i = 0; i < 8; i++)
				vertex((i & 1) == 0 ? x0 : x1, (i & 2) == 0 ? y0 : y1, (i & 4) == 0 ? z0 : z1, 0);
			int[][] quads = { { 0, 2, 3, 1 }, { 4, 5, 7, 6 }, { 0, 1, 5, 4 }, { 2, 6, 7, 3 }, { 0, 4, 6, 2 }, { 1, 3, 7, 5 } };
			for (int[] q : quads) {
				face(v + q[0], v + q[1], v + q[2], colour, 1);
				face(v + q[0], v + q[2], v + q[3], colour, 1);
			}
		}

		/** A four-sided pyramid with its apex at height; smooth-shaded when type is 0. */
		void pyramid(int half, int height, int colour, int label, int type) {
			int v = vertices.size();
			vertex(-half, 0, -half, label);
			vertex(half, 0, -half, label);
			vertex(half, 0, half, label);
			vertex(-half, 0, half, label);
			vertex(0, -height, 0, label);
			for (int i = 0; i < 4; i++)
				face(v + i, v + 4, v + (i + 1) % 4, colour, type);
			face(v, v + 1, v + 2, colour, type);
			face(v, v + 2, v + 3, colour, type);
		}

		byte[] bytes() throws IOException {
			Out out = new Out();
			out.writeShort(vertices.size());
			for (int[] v : vertices) {
				out.writeShort(v[0]);
				out.writeShort(v[1]);
				out.writeShort(v[2]);
				out.writeByte(v[3]);
			}
			out.writeShort(faces.size());
			for (int[] f : faces) {
				for (int i = 0; i < 4; i++)
					out.writeShort(f[i]);
				out.writeByte(f[4]);
			}
			return out.bytes();
		}
	}

	/**
	 * Models: 0 crate, 1 tree, 2 flower, 3 projectile (label 1), 4 item, 5 to 8 walls on the
	 * west, north, east and south edges of a tile, 9 wall decoration.
	 */
	static void writeModels() throws IOException {
		Mesh[] meshes = new Mesh[10];
		for (int i = 0; i < meshes.length; i++)
			meshes[i] = new Mesh();
		meshes[0].box(-40, 40, -80, 0, -40, 40, hsl(7, 3, 60));
		meshes[1].box(-10, 10, -60, 0, -10, 10, hsl(6, 4, 35));
		Mesh tree = meshes[1];
		int top = tree.vertices.size();
		tree.pyramid(60, 200, hsl(20, 5, 45), 0, 0);
		for (int i = top; i < top + 5; i++)
			tree.vertices.get(i)[1] -= 50;
		meshes[2].pyramid(12, 20, hsl(10, 7, 80), 0, 0);
		meshes[3].pyramid(16, 48, hsl(2, 7, 60), 1, 1);
		meshes[4].box(-12, 12, -16, 0, -12, 12, hsl(0, 7, 50));
		meshes[5].box(-64, -56, -192, 0, -64, 64, hsl(5, 1, 70));
		meshes[6].box(-64, 64, -192, 0, 56, 64, hsl(5, 1, 70));
		meshes[7].box(56, 64, -192, 0, -64, 64, hsl(5, 1, 70));
		meshes[8].box(-64, 64, -192, 0, -64, -56, hsl(5, 1, 70));
		meshes[9].box(-12, 12, -24, 0, -12, 12, hsl(40, 6, 55));
		Out data = new Out();
		Out index = new Out();
		data.writeInt(meshes.length);
		for (int id = 0; id < meshes.length; id++) {
			byte[] bytes = meshes[id].bytes();
			data.writeInt(id);
			data.writeInt(bytes.length);
			index.writeByte(1);
			index.writeShort(id);
			index.writeByte(5);
			index.write(bytes);
			index.writeByte(0);
		}
		write("{29489}", gzip(data.bytes()));
		write("{29501}", gzip(index.bytes()));
	}

	static int height(int x, int y) {
		return -(int) (90 * Math.sin(x / 9.0) + 70 * Math.cos(y / 11.0)) - 160;
	}

	/**
	 * The map: 104 x 104 tile records of plane 0, x outer and y inner (short height of the
	 * tile's (x, y) corner, ushort underlay HSL, ushort overlay HSL, ubyte shape, ubyte rotation),
	 * then a ushort object count and per object ubyte kind (0 wall, 1 wall decoration, 2 ground
	 * decoration, 3 object, 4 item), ubyte x, ubyte y, ushort model, ubyte rotation.
	 */
	static byte[] map() throws IOException {
		Out out = new Out();
		for (int x = 0; x < 104; x++)
			for (int y = 0; y < 104; y++) {
				int dx = x - 70;
				int dy = y - 40;
				int distance = dx * dx + dy * dy;
				int overlay = 0;
				int shape = 0;
				int rotation = 0;
				if (distance < 64) {
					overlay = hsl(40, 6, 50);
					shape = 1;
				} else if (distance < 100) {
					overlay = hsl(40, 6, 50);
					shape = 2 + (x + y) % 11;
					rotation = (dx >= 0 ? 0 : 2) + (dy >= 0 ? 0 : 1);
				} else if (x == 52 || y == 52) {
					overlay = hsl(6, 2, 50);
					shape = 1;
				}
				out.writeShort(height(x, y));
				out.writeShort(hsl(21, 5, 40 + (x * 7 + y * 13) % 12));
				out.writeShort(overlay);
				out.writeByte(shape);
				out.writeByte(rotation);
			}
		List<int[]> objects = new ArrayList<>();
		for (int i = 1; i < 3; i++) {
			objects.add(new int[] { 0, 40, 60 + i, 5, 0 });
			objects.add(new int[] { 0, 40 + i, 63, 6, 1 });
			objects.add(new int[] { 0, 43, 60 + i, 7, 2 });
			objects.add(new int[] { 0, 40 + i, 60, 8, 3 });
		}
		objects.add(new int[] { 1, 41, 60, 9, 3 });
		objects.add(new int[] { 1, 43, 62, 9, 2 });
		for (int i = 0; i < 40; i++) {
			int x = (i * 37 + 11) % 100 + 2;
			int y = (i * 53 + 7) % 100 + 2;
			if (x != 52 && y != 52 && (x - 70) * (x - 70) + (y - 40) * (y - 40) > 120 && (x < 39 || x > 44 || y < 59 || y > 64))
				objects.add(new int[] { i % 3 == 0 ? 2 : 3, x, y, i % 3 == 0 ? 2 : 1, i % 4 });
		}
		objects.add(new int[] { 3, 55, 55, 0, 0 });
		objects.add(new int[] { 4, 55, 55, 4, 0 });
		objects.add(new int[] { 4, 56, 54, 4, 0 });
		out.writeShort(objects.size());
		for (int[] o : objects) {
			out.writeByte(o[0]);
			out.writeByte(o[1]);
			out.writeByte(o[2]);
			out.writeShort(o[3]);
			out.writeByte(o[4]);
		}
		return out.bytes();
	}
}
