import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A folder of files: named ones (getFile) in the config and version archives, numbered ones (read,
 * write) in the local stores of the streamed groups.
 */
public final class Archive {

	private final File folder;

	public Archive(File folder) {
		this.folder = folder;
	}

	public final byte[] getFile(String name) {
		return DiskLoader.load(new File(folder, name).getPath());
	}

	public final byte[] read(int file) {
		return getFile(String.valueOf(file));
	}

	public final void write(int length, byte[] data, int file) {
		folder.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(folder, String.valueOf(file)))) {
			out.write(data, 0, length);
		} catch (IOException e) {
			Logger.error(e.toString());
		}
	}
}
