import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

final class DiskLoader {

	/**
	 * The file's bytes, or null when it can't be read.
	 */
	public static final byte[] load(String path) {
		try {
			return Files.readAllBytes(Paths.get(path));
		} catch (IOException e) {
			return null;
		}
	}
}
