/**
 * Holds one group and file request; Client.process logs it as missing when data is null.
 */
public final class ResourceRequest extends LinkNode {

	public int group;
	public int file;
	public boolean urgent = true;
	public byte[] data;
	public int waitTicks;
}
