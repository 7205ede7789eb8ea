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
		position += 2;
		return ((bytes[position - 2] & 0xff) << 8) + (bytes[position - 1] & 0xff);
	}

	public final int readInt() {
		position += 4;
		return ((bytes[position - 4] & 0xff) << 24) + ((bytes[position - 3] & 0xff) << 16) + ((bytes[position - 2] & 0xff) << 8) + (bytes[position - 1] & 0xff);
	}

	/**
	 * One byte for values below 128; otherwise two bytes holding the value plus 32768.
	 */
	public final int readSmart() {
		if ((bytes[position] & 0xff) < 128)
			return readUnsignedByte();
		return readUnsignedShort() - 32768;
	}

	/**
	 * Bytes up to a terminating 0, one character each.
	 */
	public final String readString() {
		int start = position;
		while (bytes[position++] != 0)
			;
		return new String(bytes, start, position - start - 1, java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	public final void writeInt(int value) {
		bytes[position++] = (byte) (value >> 24);
		bytes[position++] = (byte) (value >> 16);
		bytes[position++] = (byte) (value >> 8);
		bytes[position++] = (byte) value;
	}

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
