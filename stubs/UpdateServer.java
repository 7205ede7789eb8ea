import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/**
 * Stand-in for the update server (a game's server is not rebuilt), written from ResourceStreamer's
 * side of the protocol. Start it with `java stubs/UpdateServer.java <folder> [port]` (port 43594 by
 * default). It listens on 127.0.0.1 only and serves the files <folder>/<group>/<file>, already
 * gzip-compressed, as they lie. A connection opens with byte 15, answered with 8 bytes; each
 * 4-byte request (group, file high byte, file low byte, priority) is answered with the file in
 * chunks of 500 bytes, each after a 6-byte header (group, file as 2 bytes, total size as 2 bytes,
 * chunk number), or with one header of size 0 when the folder lacks the file or the file is larger
 * than the 65535 bytes that the size can tell (said on standard error). The keep-alive
 * (group 0, file 0, priority 10) gets no answer.
 */
public final class UpdateServer {

	public static void main(String[] args) throws IOException {
		File folder = new File(args[0]);
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 43594;
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> serve(socket, folder)).start();
		}
	}

	private static void serve(Socket socket, File folder) {
		try (socket) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			if (in.read() != 15) {
				return;
			}
			out.write(new byte[8]);
			byte[] request = new byte[4];
			while (true) {
				in.readFully(request);
				int group = request[0] & 255;
				int file = ((request[1] & 255) << 8) + (request[2] & 255);
				if (group == 0 && file == 0 && request[3] == 10) {
					continue;
				}
				File path = new File(folder, group + "/" + file);
				byte[] data = path.isFile() ? Files.readAllBytes(path.toPath()) : new byte[0];
				if (data.length > 65535) {
					System.err.println(path + ": " + data.length + " bytes, more than a response can carry; answered as missing");
					data = new byte[0];
				}
				for (int chunk = 0; chunk == 0 || chunk * 500 < data.length; chunk++) {
					int length = Math.min(500, data.length - chunk * 500);
					byte[] message = new byte[6 + length];
					message[0] = (byte) group;
					message[1] = (byte) (file >> 8);
					message[2] = (byte) file;
					message[3] = (byte) (data.length >> 8);
					message[4] = (byte) data.length;
					message[5] = (byte) chunk;
					System.arraycopy(data, chunk * 500, message, 6, length);
					out.write(message);
				}
			}
		} catch (IOException e) {
			// The client closed the connection.
		}
	}
}
