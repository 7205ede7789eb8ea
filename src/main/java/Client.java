import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.Timer;

/**
 * The start: java -jar target/tilescene-1.0.jar [cache folder] [server host] [port offset].
 */
public final class Client {

	public static boolean paused;
	public static boolean lowMemory;
	public static int portOffset;
	public static String host = "localhost";
	public static ResourceStreamer resourceProvider;
	/**
	 * [0] is non-null when there is a local cache; [1] to [4] are the local stores of groups 0 to 3.
	 */
	public final Archive[] archives = new Archive[5];
	public TerrainScene scene;
	private int[][][] heights;
	private int yaw;
	private int pitch = 256;
	private Projectile projectile;
	private int flight;

	public final Socket openSocket(int port) throws IOException {
		return new Socket(host, port);
	}

	public final void startThread(Runnable runnable, int priority) {
		Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		thread.setPriority(priority);
		thread.start();
	}

	/**
	 * Stand-in: nothing in the code says what the keep-alive keeps alive beyond the name it is
	 * handed, and this program has no hosting page or session, so it only logs the name.
	 */
	public static final void handleKeepAlive(Client client, String name) {
		Logger.log(name);
	}

	/**
	 * Loads the definitions, models and sounds from the cache folder, opens the local stores,
	 * starts the streamer and asks it for the map of region (50, 50).
	 */
	public static final Client start(String[] args) {
		String cache = args.length > 0 ? args[0] : "cache";
		if (args.length > 1)
			host = args[1];
		if (args.length > 2)
			portOffset = Integer.parseInt(args[2]);
		Logger.directory = cache + File.separator;
		Rasterizer.buildPalette();
		Archive config = new Archive(new File(cache, "config"));
		SequenceDefinition.load(config);
		ItemDef.load(config);
		LocDefinition.load(config);
		SoundEffect.load(new ByteBuffer(config.getFile("sounds")));
		ModelDecoder.loadArchive(config);
		ObjectDef.init(0);
		Client client = new Client();
		client.archives[0] = new Archive(new File(cache));
		for (int group = 0; group < 4; group++)
			client.archives[group + 1] = new Archive(new File(cache, "store" + File.separator + group));
		resourceProvider = new ResourceStreamer();
		resourceProvider.init(new Archive(new File(cache, "version")), client);
		new Timer(true).schedule(new KeepAliveTask(client), 0, 60000);
		resourceProvider.request(3, resourceProvider.lookupFile(0, 50, 50));
		return client;
	}

	/**
	 * Takes the completed requests: frame groups go to ObjectDef, the map builds the scene.
	 */
	public final void process() {
		for (ResourceRequest request = resourceProvider.takeCompleted(); request != null; request = resourceProvider.takeCompleted()) {
			if (request.data == null)
				Logger.error("missing " + request.group + "/" + request.file);
			else if (request.group == 1)
				ObjectDef.loadDefinitions(request.file, request.data);
			else if (request.group == 3)
				loadMap(request.data);
		}
	}

	/**
	 * The map: 104 x 104 tile records of plane 0, x outer and y inner (short height of the tile's
	 * (x, y) corner, ushort underlay HSL, ushort overlay HSL, ubyte shape: 0 underlay only, 1 plain
	 * overlay, 2 to 12 a shaped overlay; ubyte rotation), then a ushort object count and per object
	 * ubyte kind (0 wall, 1 wall decoration, 2 ground decoration, 3 object, 4 item), ubyte x,
	 * ubyte y, ushort model, ubyte rotation (quarter turns; for walls and wall decorations the
	 * edge: west, north, east, south).
	 */
	private void loadMap(byte[] data) {
		ByteBuffer buffer = new ByteBuffer(data);
		heights = new int[4][105][105];
		int[] tiles = new int[104 * 104 * 4];
		for (int x = 0; x < 104; x++)
			for (int y = 0; y < 104; y++) {
				heights[0][x][y] = (short) buffer.readUnsignedShort();
				for (int k = 0; k < 4; k++)
					tiles[(x * 104 + y) * 4 + k] = k < 2 ? buffer.readUnsignedShort() : buffer.readUnsignedByte();
			}
		for (int i = 0; i < 105; i++) {
			heights[0][104][i] = heights[0][103][Math.min(i, 103)];
			heights[0][i][104] = heights[0][Math.min(i, 103)][103];
		}
		TerrainScene scene = new TerrainScene(heights);
		for (int x = 0; x < 104; x++)
			for (int y = 0; y < 104; y++) {
				int index = (x * 104 + y) * 4;
				int underlay = tiles[index];
				int overlay = tiles[index + 1];
				scene.addShape(0, x, y, tiles[index + 2], tiles[index + 3], -1, heights[0][x][y], heights[0][x + 1][y], heights[0][x + 1][y + 1], heights[0][x][y + 1], underlay, underlay, underlay, underlay, overlay, overlay, overlay, overlay, Rasterizer.colorPalette[underlay], Rasterizer.colorPalette[overlay]);
			}
		int[] offsetX = { -48, 0, 48, 0 };
		int[] offsetY = { 0, 48, 0, -48 };
		for (int count = buffer.readUnsignedShort(); count > 0; count--) {
			int kind = buffer.readUnsignedByte();
			int x = buffer.readUnsignedByte();
			int y = buffer.readUnsignedByte();
			Model model = Model.get(buffer.readUnsignedShort());
			int rotation = buffer.readUnsignedByte();
			if (model == null)
				continue;
			// TerrainScene.applyLighting merges and lights all but wall decorations and items.
			model.applyLighting(64, 768, -50, -10, -50, kind == 1 || kind == 4);
			int height = (heights[0][x][y] + heights[0][x + 1][y] + heights[0][x + 1][y + 1] + heights[0][x][y + 1]) / 4;
			int key = x + (y << 7) + (kind << 14);
			if (kind == 0)
				scene.addWall(1 << rotation, model, key, y, (byte) 0, x, null, height, 0, 0, 0);
			else if (kind == 1)
				scene.addWallDecal(key, y, rotation, 0, offsetX[rotation], height - 96, model, x, (byte) 0, offsetY[rotation], 1 << rotation);
			else if (kind == 2)
				scene.addGroundDecoration(0, height, y, model, (byte) 0, key, x, 0);
			else if (kind == 3)
				scene.tryPlaceShape(0x40000000 | key, (byte) 0, height, 1, model, 1, 0, rotation * 512, y, x, 0);
			else
				scene.addGroundItems(x, key, model, height, null, null, 0, y);
		}
		scene.applyLighting(-50, -10, -50);
		this.scene = scene;
	}

	/**
	 * Flies a projectile (spot animation 0) across the middle of the map, again and again.
	 */
	private void moveProjectile() {
		if (projectile == null || flight > projectile.durationFrames) {
			projectile = new Projectile(16, 0, 0, 60, 0, 0, heights[0][48][52] - 100, 52 * 128, 48 * 128, 0, 0);
			flight = 0;
		}
		projectile.setTarget(flight++, 52 * 128, heights[0][56][52] - 100, 56 * 128);
		projectile.advance(1);
		scene.flushPending();
		scene.tryPlaceBlock(0, projectile.yawAngle, (int) projectile.posZ, 0, (int) projectile.posY, 60, (int) projectile.posX, projectile, false);
	}

	/**
	 * Draws the scene from a camera that looks at the middle of the map, turned by yaw and tilted
	 * by pitch.
	 */
	private void drawScene() {
		double turn = yaw * Math.PI / 1024;
		double tilt = pitch * Math.PI / 1024;
		int x = 52 * 128 + (int) (1500 * Math.sin(turn) * Math.cos(tilt));
		int y = 52 * 128 - (int) (1500 * Math.cos(turn) * Math.cos(tilt));
		int z = heights[0][52][52] - (int) (1500 * Math.sin(tilt));
		scene.drawScene(x, y, yaw, z, 3, pitch);
	}

	public static void main(String[] args) throws Exception {
		Client client = start(args);
		int width = 640;
		int height = 480;
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		PixelRenderer.setBuffers(height, width, ((DataBufferInt) image.getRaster().getDataBuffer()).getData(), new float[width * height]);
		BufferedImage minimap = new BufferedImage(512, 416, BufferedImage.TYPE_INT_RGB);
		int[] minimapPixels = ((DataBufferInt) minimap.getRaster().getDataBuffer()).getData();
		int[] cameraHeights = new int[9];
		for (int i = 0; i < 9; i++)
			cameraHeights[i] = 1500 * Model.sinTable[128 + i * 32] >> 16;
		TerrainScene.computeVisibility(500, 800, width, height, cameraHeights);
		Frame frame = new Frame();
		Canvas canvas = new Canvas();
		canvas.setPreferredSize(new Dimension(width, height));
		frame.add(canvas);
		frame.pack();
		frame.setVisible(true);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowIconified(WindowEvent event) {
				paused = true;
			}

			@Override
			public void windowDeiconified(WindowEvent event) {
				paused = false;
			}

			@Override
			public void windowClosing(WindowEvent event) {
				resourceProvider.stop();
				System.exit(0);
			}
		});
		canvas.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent event) {
				if (event.getKeyCode() == KeyEvent.VK_LEFT)
					client.yaw = client.yaw + 32 & 2047;
				else if (event.getKeyCode() == KeyEvent.VK_RIGHT)
					client.yaw = client.yaw - 32 & 2047;
				else if (event.getKeyCode() == KeyEvent.VK_UP)
					client.pitch = Math.min(client.pitch + 16, 383);
				else if (event.getKeyCode() == KeyEvent.VK_DOWN)
					client.pitch = Math.max(client.pitch - 16, 128);
			}
		});
		canvas.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent event) {
				canvas.requestFocus();
				if (client.scene != null)
					client.scene.setPickPoint(event.getY(), event.getX());
			}
		});
		canvas.requestFocus();
		boolean mapped = false;
		while (true) {
			client.process();
			PixelRenderer.fillRect(height, 0, 0, 0x7090c0, width);
			if (client.scene != null) {
				if (!mapped)
					for (int x = 0; x < 104; x++)
						for (int y = 0; y < 104; y++)
							client.scene.drawMinimapTile(minimapPixels, x * 4 + (103 - y) * 4 * 512, 0, x, y);
				mapped = true;
				client.moveProjectile();
				client.drawScene();
				frame.setTitle(TerrainScene.pickedTileX + ", " + TerrainScene.pickedTileY);
			}
			image.getGraphics().drawImage(minimap, width - 212, 4, width - 4, 212, 0, 0, 416, 416, null);
			Graphics graphics = canvas.getGraphics();
			graphics.drawImage(image, 0, 0, null);
			graphics.dispose();
			Thread.sleep(20);
		}
	}
}
