/**
 * Decodes a table of entries into the static instances array and builds recoloured models on
 * demand. Each entry holds a model id, an optional animation sequence, two scale values and up to
 * six colour replacement pairs. load must run after SequenceDefinition.instances is filled, or no
 * sequences are linked. getModel caches the recoloured model under the entry's index.
 */
public final class ItemDef {

	public static ItemDef[] instances;
	public static ObjectCache cache = new ObjectCache(30);
	private final int version;
	private int index;
	private int modelId;
	private int sequenceId;
	public SequenceDefinition sequence;
	private final int[] sourceColors;
	private final int[] targetColors;
	public int scaleX;
	public int scaleY;
	public int rotation;
	public int ambient;
	public int contrast;

	public static final void load(Archive archive) {
		ByteBuffer buf = new ByteBuffer(archive.getFile(TextTable.instance.get(29280)));
		int count = buf.readUnsignedShort();
		// An existing array is reused and its entries are decoded again. The array must hold at
		// least count entries and at least 1249 entries, because entries 1247 and 1248 are written
		// below.
		if (instances == null)
			instances = new ItemDef[count];
		for (int i = 0; i < count; i++) {
			if (instances[i] == null)
				instances[i] = new ItemDef();
			instances[i].index = i;
			instances[i].decode(buf);
		}
		
		// After decoding, entries 1247 and 1248 are replaced by fresh objects with fixed model and
		// sequence ids, so the data decoded for them is dropped.
		instances[1247] = new ItemDef();
		instances[1247].index = 1247;
		instances[1247].modelId = 60776;
		instances[1247].sequenceId = 4001;
		instances[1247].sequence = SequenceDefinition.instances[4001];
		
		instances[1248] = new ItemDef();
		instances[1248].index = 1248;
		instances[1248].modelId = 60776;
		instances[1248].sequenceId = 4002;
		instances[1248].sequence = SequenceDefinition.instances[4002];
	}

	private ItemDef() {
		version = 9;
		sequenceId = -1;
		sourceColors = new int[6];
		targetColors = new int[6];
		scaleX = 128;
		scaleY = 128;
	}

	public final Model getModel() {
		Model cached = (Model) cache.get(index);
		if (cached != null)
			return cached;
		Model model = Model.get(modelId);
		if (model == null)
			return null;
		for (int i = 0; i < 6; i++)
			if (sourceColors[0] != 0)
				model.recolor(sourceColors[i], targetColors[i]);
		// Models are cached by entry index, so the recolouring above runs only when the cache
		// misses.
		cache.put(model, index);
		return model;
	}

	private void decode(ByteBuffer buf) {
		sequenceId = buf.readUnsignedShort();
		modelId = buf.readUnsignedShort();
		// A sequence id of 65535 leaves sequence as it was, which on a reused entry is the
		// previously linked sequence.
		if (SequenceDefinition.instances != null && sequenceId != 65535 && sequenceId != -1)
			sequence = SequenceDefinition.instances[sequenceId];

		scaleX = buf.readUnsignedByte();
		scaleY = buf.readUnsignedByte();

		int colorCount = buf.readUnsignedShort();
		// colorCount must be at most 6, the array size; 65535 means none. Target
		// colours come before source colours in the data.
		if (colorCount != 65535) {
			for (int i = 0; i < colorCount; i++) {
				targetColors[i] = buf.readUnsignedShort();
			}
			for (int i = 0; i < colorCount; i++) {
				sourceColors[i] = buf.readUnsignedShort();
			}
		} else {
			return;
		}
	}


}
