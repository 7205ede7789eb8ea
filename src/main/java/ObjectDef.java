/**
 * Decodes groups of definitions and serves them by a packed id. Each definition is a list of slot
 * indices with three values per slot, tied to a TransformBase shared by its group. init must run
 * first: it creates 4000 empty group arrays, and an empty array marks a group as not yet loaded.
 * getDefinition splits the id into group and entry. For an unloaded group it either parses a disk
 * file through loadGroup or asks Client.resourceProvider for the group, and returns null in both
 * cases. loadDefinitions parses bytes handed to it, and loadGroup reads from a file; both use the
 * same format.
 */
public final class ObjectDef {

	public static byte[][] rawData = null;
	public static byte[][] rawIndex = null;

	static ObjectDef[][] definitions;
	public int duration;
	public TransformBase base;
	public int slotCount;
	public int[] slots;
	public int[] values1;
	public int[] values2;
	public int[] values3;

	public static final void loadDefinitions(int group, byte[] data) {
		try {
			// Any exception, such as a read past the end, is swallowed. definitions[group] then
			// keeps the entries decoded so far, and the rest stay null.
			ByteBuffer buffer = new ByteBuffer(data);
			TransformBase base = new TransformBase(buffer);
			int count = buffer.readUnsignedShort();
			// Ids are used directly as indices, so every id must be below count * 3. The 500-entry
			// buffers cap one definition's slots, including inserted ones.
			definitions[group] = new ObjectDef[count * 3];
			int[] slotBuffer = new int[500];
			int[] values1Buffer = new int[500];
			int[] values2Buffer = new int[500];
			int[] values3Buffer = new int[500];

			for (int entry = 0; entry < count; ++entry) {
				int id = buffer.readUnsignedShort();
				ObjectDef def = definitions[group][id] = new ObjectDef();
				def.base = base;
				int length = buffer.readUnsignedByte();
				int size = 0;
				int lastSlot = -1;

				for (int slot = 0; slot < length; ++slot) {
					int flags = buffer.readUnsignedByte();
					if (flags > 0) {
						// Example: types 0, 0, 2 with flags set only on slot 2 and no earlier slot
						// kept. The scan finds slot 1, so the slots become 1 (with zero values)
						// and then 2. The scan stops at lastSlot, so a type 0 slot already passed
						// is never added twice.
						if (base.types[slot] != 0) {
							// Insert the nearest earlier type 0 slot with zero values
							for (int prior = slot - 1; prior > lastSlot; --prior) {
								if (base.types[prior] != 0) {
									continue;
								}

								slotBuffer[size] = prior;
								values1Buffer[size] = 0;
								values2Buffer[size] = 0;
								values3Buffer[size] = 0;
								++size;
								break;
							}
						}

						slotBuffer[size] = slot;
						int defaultValue = 0;
						// Values without a flag bit default to 128 for type 3 slots and to 0
						// otherwise.
						if (base.types[slot] == 3)
							defaultValue = 128;

						// Only the first value is narrowed to a signed 16-bit value, which every
						// smart fits; the other two keep the full smart value.
						if ((flags & 1) != 0)
							values1Buffer[size] = (short) buffer.readSmart();
						else
							values1Buffer[size] = defaultValue;

						if ((flags & 2) != 0)
							values2Buffer[size] = buffer.readSmart();
						else
							values2Buffer[size] = defaultValue;

						if ((flags & 4) != 0)
							values3Buffer[size] = buffer.readSmart();
						else
							values3Buffer[size] = defaultValue;

						// lastSlot bounds the next backward scan.
						lastSlot = slot;
						++size;
					}
				}

				// The buffers are copied into arrays of exactly size entries, so a definition with
				// no flagged slot gets empty arrays.
				def.slotCount = size;
				def.slots = new int[size];
				def.values1 = new int[size];
				def.values2 = new int[size];
				def.values3 = new int[size];

				for (int k = 0; k < size; ++k) {
					def.slots[k] = slotBuffer[k];
					def.values1[k] = values1Buffer[k];
					def.values2[k] = values2Buffer[k];
					def.values3[k] = values3Buffer[k];
				}
			}

			return;
		} catch (Exception e) {
		}

	}

	public static final void loadGroup(final int group) {
		try {
			// If reading the file fails, the exception is swallowed before definitions[group] is
			// assigned. The group stays empty, so the next getDefinition call tries to load it
			// again.
			ByteBuffer buffer = new ByteBuffer(DiskLoader.load(Logger.getDirectory() + TextTable.instance.get(6665) + group + TextTable.instance.get(6688)));
			TransformBase base = new TransformBase(buffer);
			int count = buffer.readUnsignedShort();
			definitions[group] = new ObjectDef[count * 3];
			int[] slotBuffer = new int[500];
			int[] values1Buffer = new int[500];
			int[] values2Buffer = new int[500];
			int[] values3Buffer = new int[500];

			for (int entry = 0; entry < count; ++entry) {
				int id = buffer.readUnsignedShort();
				ObjectDef def = definitions[group][id] = new ObjectDef();
				def.base = base;
				int length = buffer.readUnsignedByte();
				int size = 0;
				int lastSlot = -1;

				for (int slot = 0; slot < length; ++slot) {
					int flags = buffer.readUnsignedByte();
					if (flags > 0) {
						if (base.types[slot] != 0) {
							// Insert the nearest earlier type 0 slot with zero values
							for (int prior = slot - 1; prior > lastSlot; --prior) {
								if (base.types[prior] != 0) {
									continue;
								}

								slotBuffer[size] = prior;
								values1Buffer[size] = 0;
								values2Buffer[size] = 0;
								values3Buffer[size] = 0;
								++size;
								break;
							}
						}

						slotBuffer[size] = slot;
						int defaultValue = 0;
						if (base.types[slot] == 3)
							defaultValue = 128;

						if ((flags & 1) != 0)
							values1Buffer[size] = (short) buffer.readSmart();
						else
							values1Buffer[size] = defaultValue;

						if ((flags & 2) != 0)
							values2Buffer[size] = buffer.readSmart();
						else
							values2Buffer[size] = defaultValue;

						if ((flags & 4) != 0)
							values3Buffer[size] = buffer.readSmart();
						else
							values3Buffer[size] = defaultValue;

						lastSlot = slot;
						++size;
					}
				}

				def.slotCount = size;
				def.slots = new int[size];
				def.values1 = new int[size];
				def.values2 = new int[size];
				def.values3 = new int[size];

				for (int k = 0; k < size; ++k) {
					def.slots[k] = slotBuffer[k];
					def.values1[k] = values1Buffer[k];
					def.values2[k] = values2Buffer[k];
					def.values3[k] = values3Buffer[k];
				}
			}

			return;
		} catch (Exception e) {
		}

	}

	public static final void init(int flag) {
		// Every group starts as a zero-length array, which getDefinition treats as not loaded.
		// This also discards any groups loaded earlier.
		definitions = new ObjectDef[4000][0];
	}

	public static final ObjectDef getDefinition(int id) {
		try {
			String hex = Integer.toHexString(id);
			// The last four hex digits give the entry and the remaining digits give the group;
			// 0x12345 gives group 1 and entry 0x2345 (9029). An id below 0x10000 leaves no group
			// digits, so the parse throws and null is returned after the stack trace.
			int group = Integer.parseInt(hex.substring(0, hex.length() - 4), 16);
			int entry = Integer.parseInt(hex.substring(hex.length() - 4), 16);
			if (definitions[group].length == 0) {
				// These five groups are read from disk synchronously, and all other groups are
				// requested through resourceProvider. Both paths return null on this call, so
				// callers must ask again after the group has loaded.
				if (group == 3502 || group == 3403 || group == 3353 || group == 3605 || group == 3604) {
					loadGroup(group);
					return null;
				}

				Client.resourceProvider.request(1, group);
				return null;
			}
			// An entry that was never decoded in a loaded group is null. An entry at or past the
			// array length throws, which also yields null.
			return definitions[group][entry];
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static final boolean isNullId(int id) {
		if (id == -1)
			return true;
		else
			return false;
	}

	public static final void clear() {
		// After this, getDefinition throws inside its try and returns null until init runs again.
		definitions = null;
	}

	private ObjectDef() {
	}
}
