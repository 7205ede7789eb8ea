/**
 * The base a group of frames is read against. Format: a ubyte slot count, one ubyte type per slot,
 * then per slot a ubyte label count and that many ubyte vertex labels.
 */
final class TransformBase {

	public final int[] types;
	public final int[][] labels;

	public TransformBase(ByteBuffer buffer) {
		int count = buffer.readUnsignedByte();
		types = new int[count];
		labels = new int[count][];
		for (int i = 0; i < count; i++)
			types[i] = buffer.readUnsignedByte();
		for (int i = 0; i < count; i++) {
			labels[i] = new int[buffer.readUnsignedByte()];
			for (int j = 0; j < labels[i].length; j++)
				labels[i][j] = buffer.readUnsignedByte();
		}
	}
}
