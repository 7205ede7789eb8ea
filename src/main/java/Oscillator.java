final class Oscillator {

	int waveform;
	int start;
	int end;
	private final int[] times;
	private final int[] levels;
	private int ticks;
	private int point;

	/**
	 * Reads waveform (ubyte), start and end (ints), then the envelope: a point count (ubyte, at
	 * least 1) and per point its time (ushort, 65536 is the whole run, the first 0, rising) and
	 * level (ushort).
	 */
	Oscillator(ByteBuffer buffer) {
		waveform = buffer.readUnsignedByte();
		start = buffer.readInt();
		end = buffer.readInt();
		times = new int[buffer.readUnsignedByte()];
		levels = new int[times.length];
		for (int k = 0; k < times.length; k++) {
			times[k] = buffer.readUnsignedShort();
			levels[k] = buffer.readUnsignedShort();
		}
	}

	final void reset() {
		ticks = 0;
		point = 0;
	}

	/**
	 * The k-th call of a run of n calls gives the level at time k / n, on straight lines between
	 * the points and the last level after the last point.
	 */
	final int evaluate(int n) {
		long time = ticks++ * 65536L / n;
		while (point < times.length - 1 && time >= times[point + 1])
			point++;
		if (point == times.length - 1)
			return levels[point];
		return (int) (levels[point] + (levels[point + 1] - levels[point]) * (time - times[point]) / (times[point + 1] - times[point]));
	}
}
