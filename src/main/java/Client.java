import java.io.IOException;
import java.net.Socket;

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

	public static void main(String[] args) {
		// TODO issue 7
	}
}
