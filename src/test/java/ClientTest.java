/*
 * Runs the whole client against child JVMs. One script builds a sample cache, and a second serves
 * its server folder as an update server on a free port. The test starts the client and checks the
 * definitions loaded at start. It then calls process() until the streamed map scene and a streamed
 * object-definition group appear.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;

public class ClientTest {

	/**
	 * Runs a single-file Java source program in a child JVM from the same java.home, sharing this
	 * process's standard streams.
	 */
	private static Process java(String... args) throws Exception {
		String[] command = new String[args.length + 1];
		command[0] = System.getProperty("java.home") + "/bin/java";
		System.arraycopy(args, 0, command, 1, args.length);
		return new ProcessBuilder(command).inheritIO().start();
	}

	@Test
	public void startLoadsTheSampleCacheAndBuildsTheStreamedMap() throws Exception {
		File cache = Files.createTempDirectory("cache").toFile();
		assertEquals(0, java("stubs/SampleCache.java", cache.getPath()).waitFor());
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Process server = java("stubs/UpdateServer.java", new File(cache, "server").getPath(), String.valueOf(port));
		try {
			// Retries the connection up to 200 times, 100 ms apart, so the client only starts once
			// the server is listening.
			for (int tries = 0;; tries++)
				try (Socket socket = new Socket("localhost", port)) {
					break;
				} catch (Exception e) {
					assertTrue(tries < 200);
					Thread.sleep(100);
				}
			// Passes port - 43594, the same offset ResourceStreamerTest stores in
			// Client.portOffset to reach its server.
			Client client = Client.start(new String[] { cache.getPath(), "localhost", String.valueOf(port - 43594) });
			assertEquals(1249, ItemDef.instances.length);
			assertEquals(2, LocDefinition.instances.length);
			assertEquals(2, SequenceDefinition.instances[0].frameCount);
			assertNotNull(SoundEffect.generate(1, 0));
			assertEquals(8, Model.get(0).vertexCount);
			assertFalse(new File(cache, "store/3/7").exists());
			for (long end = System.currentTimeMillis() + 30000; client.scene == null && System.currentTimeMillis() < end; Thread.sleep(20))
				client.process();
			TerrainScene scene = client.scene;
			assertNotNull(scene);
			assertTrue(new File(cache, "store/3/7").exists());
			// Expected keys put x in the low 7 bits, y from bit 7 and a small number from bit 14;
			// the shape key also sets bit 30.
			assertEquals(40 + (61 << 7), scene.getWallKey(0, 40, 61));
			assertEquals(41 + (60 << 7) + (1 << 14), scene.getWallDecalKey(0, 41, 60));
			assertEquals(13 + (9 << 7) + (2 << 14), scene.getGroundDecorationKey(0, 13, 9));
			assertEquals(0x40000000 | 55 + (55 << 7) + (3 << 14), scene.getShapeKey(0, 55, 55));
			assertNull(scene.getShape(54, 55, 0));
			// Id 1 << 16 names group 1, entry 0; it is not loaded yet, so the loop below calls
			// process() until it is.
			assertNull(ObjectDef.getDefinition(1 << 16));
			for (long end = System.currentTimeMillis() + 30000; ObjectDef.getDefinition(1 << 16) == null && System.currentTimeMillis() < end; Thread.sleep(20))
				client.process();
			assertEquals(256, ObjectDef.getDefinition(1 << 16).values2[1]);
		} finally {
			server.destroy();
		}
	}
}
