/**
 * Decodes animation sequences from one archive file into the static instances array. Each entry is
 * an opcode stream ending in 0 that sets frame ids, durations and the other fields. load creates
 * missing entries and decodes them in order. getFrameDuration later resolves durations that are
 * still 0 through ObjectDef and caches them.
 */
public final class SequenceDefinition {

	public static int[] scratchIndices = new int[3000];
	public static SequenceDefinition[] instances;
	public int frameCount;
	public int[] frameIds;
	public int[] groupIndexCache;
	public int[] frameDurations;
	public int frameCountOverride = -1;
	public int[] frameList;
	public boolean loopable = false;
	public int defaultFrame = 5;
	public int primaryFrame = -1;
	public int secondaryFrame = -1;
	public int threshold = 99;
	public int idleAnim = -1;
	public int walkAnim = -1;
	public int animationLoops = 2;

	public static final void load(Archive archive) {
		ByteBuffer buffer = new ByteBuffer(archive.getFile(TextTable.instance.get(29418)));
		int count = buffer.readUnsignedShort();
		System.out.println(TextTable.instance.get(29426) + count);
		if (instances == null) {
			// The array is sized count + 6000 on the first load only. Later loads reuse it and
			// decode into the existing objects, which keep fields their opcodes do not set.
			instances = new SequenceDefinition[count + 6000];
		}

		for (int index = 0; index < count; index++) {
			if (instances[index] == null) {
				instances[index] = new SequenceDefinition();
			}

			instances[index].decode(buffer);
			// Entry 884 loses any primaryFrame and secondaryFrame set by its opcodes 6 and 7.
			if (index == 884) {
				instances[index].primaryFrame = -1;
				instances[index].secondaryFrame = -1;
			}
		}
	}

	private SequenceDefinition() {
	}

	/**
	 * Duration 0 means unresolved. It is looked up through ObjectDef and cached in frameDurations,
	 * and a result still 0 becomes 1, so the return is never 0.
	 */
	public final int getFrameDuration(int index) {
		int duration = this.frameDurations[index];
		if (duration == 0) {
			ObjectDef definition = ObjectDef.getDefinition(frameIds[index]);
			if (definition != null) {
				duration = frameDurations[index] = definition.duration;
			}
		}

		// The placeholder frame's -1 is returned as is, since only 0 is replaced.
		if (duration == 0) {
			duration = 1;
		}

		return duration;
	}

	private void decode(ByteBuffer buffer) {
		while (true) {
			int opcode = buffer.readUnsignedByte();
			if (opcode == 0) {
				// With no frames, one placeholder frame with id -1 is created.
				if (frameCount == 0) {
					frameCount = 1;
					frameIds = new int[1];
					frameIds[0] = -1;
					groupIndexCache = new int[1];
					groupIndexCache[0] = -1;
					frameDurations = new int[1];
					frameDurations[0] = -1;
				}

				// An unset idleAnim or walkAnim becomes 2 when opcode 3 gave a frameList, and 0
				// otherwise.
				if (idleAnim == -1) {
					if (frameList != null) {
						idleAnim = 2;
					} else {
						idleAnim = 0;
					}
				}

				if (walkAnim == -1) {
					if (frameList != null) {
						walkAnim = 2;
					} else {
						walkAnim = 0;
					}
				}

				// A value of 65535 read by opcode 6 or 7 becomes 0.
				if (primaryFrame == 65535) {
					primaryFrame = 0;
				}

				if (secondaryFrame == 65535) {
					secondaryFrame = 0;
				}

				return;
			}

			if (opcode == 1) {
				frameCount = buffer.readUnsignedShort();
				frameIds = new int[frameCount];
				groupIndexCache = new int[frameCount];
				frameDurations = new int[frameCount];

				// All ids come before all durations, matching the data layout.
				for (int i = 0; i < frameCount; i++) {
					frameIds[i] = buffer.readInt();
					groupIndexCache[i] = -1;
				}

				for (int i = 0; i < frameCount; i++) {
					frameDurations[i] = buffer.readUnsignedByte();
				}
			} else if (opcode == 2) {
				frameCountOverride = buffer.readUnsignedShort();
			} else if (opcode == 3) {
				int length = buffer.readUnsignedByte();
				frameList = new int[length + 1];

				for (int i = 0; i < length; i++) {
					frameList[i] = buffer.readUnsignedByte();
				}

				// frameList gets one extra slot holding 9999999 after the values read, so a length
				// of 3 gives four entries.
				frameList[length] = 9999999;
			} else if (opcode == 4) {
				loopable = true;
			} else if (opcode == 5) {
				defaultFrame = buffer.readUnsignedByte();
			} else if (opcode == 6) {
				primaryFrame = buffer.readUnsignedShort();
			} else if (opcode == 7) {
				secondaryFrame = buffer.readUnsignedShort();
			} else if (opcode == 8) {
				threshold = buffer.readUnsignedByte();
			} else if (opcode == 9) {
				idleAnim = buffer.readUnsignedByte();
			} else if (opcode == 10) {
				walkAnim = buffer.readUnsignedByte();
			} else if (opcode == 11) {
				animationLoops = buffer.readUnsignedByte();
			} else if (opcode == 12) {
				buffer.readInt();
			} else {
				// An unknown opcode is printed and no operand is skipped, so the byte after it is
				// read as the next opcode.
				System.out.println(TextTable.instance.get(29452) + opcode);
			}
		}
	}
}
