/**
 * Reads and writes big-endian integers, smarts and zero-terminated strings at one cursor,
 * position, which each call moves past the bytes it used. Reading past the end of bytes throws
 * ArrayIndexOutOfBoundsException.
 */
public final class ByteBuffer {

	public byte[] bytes;
	public int position;

	public ByteBuffer(byte[] bytes) {
		this.bytes = bytes;
	}

	public final int readUnsignedByte() {
		return bytes[position++] & 0xff;
	}

	public final int readUnsignedShort() {
		// Moves first, then reads the two bytes back high one first: 0x01 0x02 gives 258.
		position += 2;
		return ((bytes[position - 2] & 0xff) << 8) + (bytes[position - 1] & 0xff);
	}

	public final int readInt() {
		position += 4;
		return ((bytes[position - 4] & 0xff) << 24) + ((bytes[position - 3] & 0xff) << 16) + ((bytes[position - 2] & 0xff) << 8) + (bytes[position - 1] & 0xff);
	}

	/**
	 * -64 to 63 in one byte holding the value plus 64; otherwise -16384 to 16383 in two bytes
	 * holding the value plus 49152.
	 */
	public final int readSmart() {
		// Checks the first byte without consuming it: 0x41 gives 65 - 64 = 1, while 0x80 0x00
		// gives 32768 - 49152 = -16384.
		if ((bytes[position] & 0xff) < 128)
			return readUnsignedByte() - 64;
		return readUnsignedShort() - 49152;
	}

	/**
	 * Bytes up to a terminating 0, one character each.
	 */
	public final String readString() {
		int start = position;
		while (bytes[position++] != 0)
			;
		// The length leaves out the terminating 0, which position has already passed.
		return new String(bytes, start, position - start - 1, java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	public final void writeInt(int value) {
		bytes[position++] = (byte) (value >> 24);
		bytes[position++] = (byte) (value >> 16);
		bytes[position++] = (byte) (value >> 8);
		bytes[position++] = (byte) value;
	}

	/**
	 * Low byte first, the reverse of writeInt.
	 */
	public final void writeIntLE(int value) {
		bytes[position++] = (byte) value;
		bytes[position++] = (byte) (value >> 8);
		bytes[position++] = (byte) (value >> 16);
		bytes[position++] = (byte) (value >> 24);
	}

	public final void writeShortLE(int value) {
		bytes[position++] = (byte) value;
		bytes[position++] = (byte) (value >> 8);
	}
}
