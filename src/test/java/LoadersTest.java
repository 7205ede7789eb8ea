/*
 * Writes tiny config, model and object-definition files into a temporary folder and checks what
 * each loader decodes. Sequences, items and locs load once per class from one Archive, and models
 * come from two gzip files. ObjectDef groups load from a byte array and, when a sequence frame is
 * looked up, from disk. Loader arrays are static, so forgetLoads runs both before loading and
 * after the class.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoadersTest {

	@ClassRule
	public static TemporaryFolder cache = new TemporaryFolder();

	// Base: 3 slots typed 0, 1, 3 with labels {1, 2}, {}, {3}; then 2 entries: id 4 sets value1 200
	// (a two-byte smart) on slot 1 and value2 5 on slot 2; id 0 sets value1 3 on slot 0.
	static final byte[] GROUP = bytes(3, 0, 1, 3, 2, 1, 2, 0, 1, 3, 0, 2, 0, 4, 3, 0, 1, 192, 200, 2, 69, 0, 0, 1, 1, 67);

	/**
	 * Keeps the low 8 bits of each int, so values such as 192 or 255 become negative bytes.
	 */
	static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) values[i];
		return b;
	}

	static void write(String name, byte[] data) throws IOException {
		Files.write(new File(cache.getRoot(), name).toPath(), data);
	}

	// Loaders reuse arrays from an earlier load, so each test class starts them afresh.
	@AfterClass
	public static void forgetLoads() {
		SequenceDefinition.instances = null;
		ItemDef.instances = null;
		LocDefinition.instances = null;
		ModelDecoder.decoders = null;
		ModelDecoder.models = null;
	}

	@BeforeClass
	public static void loadConfigArchive() throws IOException {
		forgetLoads();
		Logger.directory = cache.getRoot().getPath() + File.separator;
		// 885 sequences: 0 has groups, frames and primaryFrame 65535; 1 has an unknown opcode and
		// idleAnim 5; 884 sets primaryFrame 5; the rest are empty.
		ByteArrayOutputStream seq = new ByteArrayOutputStream();
		seq.write(bytes(3, 117, 1, 0, 2, 13, 174, 0, 4, 0, 0, 0, 16, 0, 3, 3, 1, 7, 6, 255, 255, 4, 0, 99, 9, 5, 0));
		for (int i = 2; i < 884; i++)
			seq.write(0);
		seq.write(bytes(6, 0, 5, 0));
		write("{29418}", seq.toByteArray());
		// 1249 items: 0 has sequence 0, scale 64x32 and one colour pair; the rest no sequence, 10x20.
		ByteArrayOutputStream items = new ByteArrayOutputStream();
		items.write(bytes(4, 225, 0, 0, 0, 5, 64, 32, 0, 1, 0, 100, 0, 200));
		for (int i = 1; i < 1249; i++)
			items.write(bytes(255, 255, 0, 0, 10, 20, 255, 255));
		write("{29280}", items.toByteArray());
		write("{29215}", bytes(0, 2, 5, 1, 44, 10, 97, 98, 0, 7, 1, 2, 3, 4, 1, 9, 4, 0, 8, 3, 0));
		Archive archive = new Archive(cache.getRoot());
		// Sequences load first; item 0 is later checked to hold the very object stored as sequence
		// 0.
		SequenceDefinition.load(archive);
		ItemDef.load(archive);
		LocDefinition.load(archive);
	}

	@Test
	public void configArchiveLoadsSequencesItemsAndLocs() {
		SequenceDefinition[] seqs = SequenceDefinition.instances;
		// The array holds 6885 sequences although the file lists 885.
		assertEquals(6885, seqs.length);
		SequenceDefinition s = seqs[0];
		// Bytes 13, 174, 0, 4 give 0x0DAE0004, the id of group 3502, entry 4, which the disk test
		// below resolves through getDefinition.
		assertArrayEquals(new int[] { 0x0DAE0004, 16 }, s.frameIds);
		assertArrayEquals(new int[] { 0, 3 }, s.frameDurations);
		assertArrayEquals(new int[] { 7, 9999999 }, s.frameList);
		assertTrue(s.loopable);
		assertEquals(0, s.primaryFrame);
		assertEquals(2, s.idleAnim);
		assertEquals(2, s.walkAnim);
		s = seqs[1];
		assertArrayEquals(new int[] { -1 }, s.frameIds);
		assertEquals(5, s.idleAnim);
		assertEquals(0, s.walkAnim);
		assertEquals(-1, seqs[884].primaryFrame);

		ItemDef[] items = ItemDef.instances;
		assertEquals(1249, items.length);
		assertSame(seqs[0], items[0].sequence);
		assertEquals(64, items[0].scaleX);
		assertEquals(32, items[0].scaleY);
		assertNull(items[1].sequence);
		assertEquals(20, items[1246].scaleY);
		assertEquals(128, items[1248].scaleY);

		assertEquals(300, LocDefinition.instances[0].sizeZ);
		assertFalse(LocDefinition.instances[0].hasTransparency);
		assertTrue(LocDefinition.instances[1].hasTransparency);
	}

	@Test
	public void modelArchiveLoadsFromItsTwoGzipFiles() throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream(), index = new ByteArrayOutputStream();
		try (DataOutputStream d = new DataOutputStream(new GZIPOutputStream(data)); DataOutputStream x = new DataOutputStream(new GZIPOutputStream(index))) {
			// Model 0 has all tags; model 1 names id 2; model 2 has no id, which stops the load.
			for (int v : new int[] { 3, 0, 3, 1, 2 })
				d.writeInt(v);
			x.write(bytes(1, 0, 0, 2, 0, 1, 109, 3, 0, 7, 4, 255, 254, 5, 1, 2, 3, 0, 1, 0, 2, 0, 0));
		}
		write("{29489}", data.toByteArray());
		write("{29501}", index.toByteArray());
		// Loads with a null archive; the two files written above supply the models.
		ModelDecoder.loadArchive(null);
		ModelData m = ModelDecoder.models[0];
		assertArrayEquals(bytes(1, 2, 3), m.data);
		assertEquals(7, m.paramB);
		assertEquals(-2, m.paramD);
		assertEquals("m", ModelDecoder.decoders[0].name);
		// Model 1 stays null, while model 2 gets an object with null data.
		assertNull(ModelDecoder.models[1]);
		assertNull(ModelDecoder.models[2].data);
	}

	static void assertGroup(ObjectDef[] group) {
		// Six entries fit ids 0 to 5, but GROUP fills only 0 and 4.
		assertEquals(6, group.length);
		ObjectDef def = group[4];
		assertArrayEquals(new int[] { 0, 1, 3 }, def.base.types);
		assertArrayEquals(new int[][] { { 1, 2 }, {}, { 3 } }, def.base.labels);
		assertEquals(3, def.slotCount);
		assertArrayEquals(new int[] { 0, 1, 2 }, def.slots);
		// Slot 2 is typed 3 and, when unset, holds 128 in values1 and values3; slot 1 carries the
		// 200 read as a smart.
		assertArrayEquals(new int[] { 0, 200, 128 }, def.values1);
		assertArrayEquals(new int[] { 0, 0, 5 }, def.values2);
		assertArrayEquals(new int[] { 0, 0, 128 }, def.values3);
		def = group[0];
		assertArrayEquals(new int[] { 0 }, def.slots);
		assertArrayEquals(new int[] { 3 }, def.values1);
		assertArrayEquals(new int[] { 0 }, def.values3);
		assertNull(group[1]);
	}

	@Test
	public void objectDefsLoadFromBytesAndFromDiskThroughGetGroupId() throws IOException {
		// init(0) sets up the definition table before any group is loaded.
		ObjectDef.init(0);
		ObjectDef.loadDefinitions(7, GROUP);
		assertGroup(ObjectDef.definitions[7]);
		// An id at 3 * count stops the group after the entries read so far.
		ObjectDef.loadDefinitions(8, bytes(0, 0, 2, 0, 1, 0, 0, 6, 0));
		assertNotNull(ObjectDef.definitions[8][1]);

		// Names the file for group 3502, so a look-up of a frame in that group can read it from
		// disk.
		write("{6665}3502{6688}", GROUP);
		SequenceDefinition s = SequenceDefinition.instances[0];
		assertEquals(3, s.getFrameDuration(1));
		// Group 3502 is read from disk, but this first look-up still finds nothing.
		assertEquals(1, s.getFrameDuration(0));
		assertGroup(ObjectDef.definitions[3502]);
		// getDefinition takes the group from the high 16 bits and the entry from the low 16. Entry
		// 9 is past the six entries, and 16 is group 0, which was never loaded.
		assertSame(ObjectDef.definitions[3502][4], ObjectDef.getDefinition(0x0DAE0004));
		assertNull(ObjectDef.getDefinition(0x0DAE0009));
		assertNull(ObjectDef.getDefinition(16));
		// clear drops the loaded groups, so the same id now gives null.
		ObjectDef.clear();
		assertNull(ObjectDef.getDefinition(0x0DAE0004));
	}
}
