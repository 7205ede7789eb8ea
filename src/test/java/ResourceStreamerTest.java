/*
 * Runs ResourceStreamer against the update-server script in a child JVM, which serves gzip files
 * from a shared temporary folder. Each test writes a fresh version archive and five local
 * archives, asks for files with request or requestPrefetch and polls takeCompleted. Files fetched
 * from the server land, still gzipped, in the local archive at group + 1. The streamer is stopped
 * after every test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResourceStreamerTest {

	@ClassRule
	public static TemporaryFolder served = new TemporaryFolder();
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private static Process server;
	/**
	 * JUnit makes a new instance per test, so each test gets its own client and streamer.
	 */
	private final Client client = new Client();
	private final ResourceStreamer streamer = new ResourceStreamer();

	/** Starts the stand-in as the README does, on a free port reached through portOffset. */
	@BeforeClass
	public static void startServer() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UpdateServer.java",
				served.getRoot().getPath(), String.valueOf(port)).inheritIO().start();
		// Static, so every test's streamer reaches the chosen port as 43594 plus this offset.
		Client.portOffset = port - 43594;
		// Up to 300 retries 100 ms apart before the connection error is rethrown.
		for (int i = 0;; i++) {
			try (Socket socket = new Socket(Client.host, port)) {
				return;
			} catch (IOException e) {
				if (i == 300) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	@After
	public void stopStreamer() {
		streamer.stop();
	}

	/** Version archive with index records (key, id, size) 258/40/300 and 5/41/7, then init. */
	private void start(int... priorities) throws IOException {
		File version = tmp.newFolder();
		// Each record is three big-endian shorts: 1, 2 is 258; 0, 40 is 40; and 1, 44 is 300.
		Files.write(new File(version, "{29524}").toPath(), new byte[] { 1, 2, 0, 40, 1, 44, 0, 5, 0, 41, 0, 7 });
		byte[] bytes = new byte[priorities.length];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) priorities[i];
		}
		Files.write(new File(version, "{29553}").toPath(), bytes);
		// Archives 0 to 4 each get their own empty folder.
		for (int i = 0; i < 5; i++) {
			client.archives[i] = new Archive(tmp.newFolder());
		}
		streamer.init(new Archive(version), client);
	}

	private static byte[] gzip(byte[] data) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
			out.write(data);
		}
		return bytes.toByteArray();
	}

	/** Puts the gzip of data on the server as group/file and returns the gzip bytes. */
	private static byte[] serve(int group, int file, byte[] data) throws IOException {
		byte[] packed = gzip(data);
		File path = new File(served.getRoot(), group + "/" + file);
		path.getParentFile().mkdirs();
		Files.write(path.toPath(), packed);
		return packed;
	}

	private ResourceRequest take() throws InterruptedException {
		// Waits up to about 10 seconds, 1000 polls 10 ms apart.
		for (int i = 0; i < 1000; i++) {
			ResourceRequest request = streamer.takeCompleted();
			if (request != null) {
				return request;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("nothing completed");
	}

	@Test
	public void missingLocallyArrivesFromServerAndIsStored() throws Exception {
		byte[] data = new byte[1200];
		new Random(1).nextBytes(data);
		byte[] packed = serve(1, 5, data);
		start(0);
		streamer.request(1, 5);
		ResourceRequest request = take();
		assertEquals(1, request.group);
		assertEquals(5, request.file);
		assertArrayEquals(data, request.data);
		// The stored copy is the gzip from the server, in archive 2 for group 1.
		assertArrayEquals(packed, client.archives[2].read(5));
	}

	@Test
	public void serverLacksFileAndLocalHit() throws Exception {
		start(0);
		streamer.request(0, 6);
		ResourceRequest request = take();
		assertEquals(6, request.file);
		// A file neither served nor stored still completes, with null data.
		assertNull(request.data);
		// A file only in the local store, which the server lacks.
		byte[] packed = gzip(new byte[] { 9, 8 });
		// Arguments are length, bytes, then file id.
		client.archives[1].write(packed.length, packed, 7);
		streamer.request(0, 7);
		assertArrayEquals(new byte[] { 9, 8 }, take().data);
	}

	@Test
	public void prefetchFetchesHigherPriorityFirst() throws Exception {
		// File 13 (priority 200), file 1 (priority 2, ten chunks) and files 2 to 12 (priority 1):
		// more than the ten requests in flight at once, so finished requests must give their slots
		// back. File 0 has priority 0, so asking for it is ignored.
		byte[] data = new byte[5000];
		new Random(2).nextBytes(data);
		byte[] high = serve(0, 1, data);
		serve(0, 0, new byte[1]);
		byte[] top = serve(0, 13, new byte[] { 13 });
		int[] priorities = new int[14];
		priorities[13] = 200;
		priorities[1] = 2;
		for (int file = 2; file <= 12; file++) {
			serve(0, file, new byte[] { (byte) file });
			priorities[file] = 1;
		}
		start(priorities);
		streamer.requestPrefetch(0, 2);
		for (int i = 0; i < 10000 && client.archives[1].read(2) == null; i++) {
			Thread.sleep(1);
		}
		// Answers come in the order asked, so both are stored before the first of priority 1.
		assertArrayEquals(top, client.archives[1].read(13));
		assertArrayEquals(high, client.archives[1].read(1));
		// Gives the priority-1 files time to finish after file 2 is stored.
		Thread.sleep(200);
		for (int file = 2; file <= 12; file++) {
			assertArrayEquals(gzip(new byte[] { (byte) file }), client.archives[1].read(file));
		}
		// File 0 is served but never stored, since requests at priority 0 are ignored.
		assertNull(client.archives[1].read(0));
	}

	@Test
	public void lookupAnswersFromIndex() throws Exception {
		start(0);
		// Read the key as the second argument plus the third shifted left 8. 2 + 256 = 258 finds
		// the first record and 5 finds the second, while 5 + 256 = 261 finds none, giving -1. A
		// first argument of 0 gives the id, and 1 gives the size.
		assertEquals(40, streamer.lookupFile(0, 2, 1));
		assertEquals(300, streamer.lookupFile(1, 2, 1));
		assertEquals(41, streamer.lookupFile(0, 5, 0));
		assertEquals(-1, streamer.lookupFile(0, 5, 1));
		// True for 7, the size in the second record; no record has size 8.
		assertTrue(streamer.hasFileSize(7));
		assertFalse(streamer.hasFileSize(8));
	}
}
