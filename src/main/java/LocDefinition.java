/**
 * Reads location definitions from one archive file, which holds a count and then, per entry, an
 * opcode stream ending in 0. Entries live in the static instances array, and later calls to load
 * reuse them. decode keeps sizeZ and a transparency flag, and for opcode 3 it records the entry's
 * index in outIndices; other operands are read only to step past them. A message is printed when
 * bytes remain after the last entry.
 */
public final class LocDefinition {

	public static LocDefinition[] instances = null;
	private static int outCount = 0;
	private static int[] outIndices = null;
	public int sizeZ;
	public boolean hasTransparency = false;

	public static final void load(Archive archive) {
		ByteBuffer buffer = new ByteBuffer(archive.getFile(TextTable.instance.get(29215)));
		outCount = 0;
		int count = buffer.readUnsignedShort();

		if (instances == null) {
			instances = new LocDefinition[count];
		}

		if (outIndices == null) {
			outIndices = new int[count];
		}

		for (int index = 0; index < count; index++) {
			if (instances[index] == null) {
				instances[index] = new LocDefinition();
			}

			instances[index].decode(buffer, index);
		}

		if (buffer.position != buffer.bytes.length) {
			System.out.println(TextTable.instance.get(29224));
		}
	}

	private LocDefinition() {
	}

	private void decode(ByteBuffer buffer, int index) {
		while (true) {
			int opcode = buffer.readUnsignedByte();

			if (opcode == 0) {
				return;
			}

			if (opcode == 1) {
				buffer.readUnsignedByte();
			} else if (opcode == 2) {
				buffer.readUnsignedByte();
			} else if (opcode == 3) {
				outIndices[outCount++] = index;
			} else if (opcode == 4) {
				opcode = 2;
			} else if (opcode == 5) {
				this.sizeZ = buffer.readUnsignedShort();
			} else if (opcode == 6) {
				opcode = 2;
			} else if (opcode == 7) {
				buffer.readInt();
			} else if (opcode == 8) {
				this.hasTransparency = true;
			} else if (opcode == 10) {
				buffer.readString();
			} else if (opcode == 11) {
				this.hasTransparency = true;
			} else if (opcode == 12) {
				buffer.readInt();
			} else if (opcode == 13) {
				opcode = 2;
			} else {
				// Any other opcode is printed, and no operand is skipped, so the byte after it is
				// read as the next opcode.
				System.out.println(new StringBuilder(TextTable.instance.get(29247)).append(opcode).toString());
			}
		}
	}
}
