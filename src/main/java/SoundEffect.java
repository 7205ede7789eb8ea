final class SoundEffect {

	private static final SoundEffect[] instances = new SoundEffect[5000];

	public static final int[] sampleRates = new int[5000];
	private static byte[] buffer;
	private static ByteBuffer output;
	private final Synthesizer[] tones = new Synthesizer[10];
	private int loopStart;

	private int loopEnd;

	/**
	 * The index must be below 5000; a slot with no effect gives null.
	 */
	public static final ByteBuffer generate(int loops, int index) {
		if (instances[index] != null)
			return instances[index].buildWav(loops);
		else
			return null;
	}

	private SoundEffect() {
	}

	private ByteBuffer buildWav(int loops) {
		int length = renderSamples(loops);
		// output is shared and overwritten by the next call. The returned position marks the end
		// of the WAV data.
		output.position = 0;
		output.writeInt(1380533830); // "RIFF"
		// 36 covers "WAVE" (4 bytes), the fmt chunk (24) and the data chunk header (8).
		output.writeIntLE(36 + length);
		output.writeInt(1463899717); // "WAVE"
		output.writeInt(1718449184); // "fmt "
		output.writeIntLE(16); // Sub-chunk size
		output.writeShortLE(1); // Audio format (PCM)
		output.writeShortLE(1); // Channels
		output.writeIntLE(22050); // Sample rate
		// At 8-bit mono each sample is one byte, so the byte rate equals the sample rate.
		output.writeIntLE(22050); // Byte rate
		output.writeShortLE(1); // Block align (channels * (bits / 8))
		output.writeShortLE(8); // Bits per sample
		output.writeInt(1684108385); // "data"
		output.writeIntLE(length); // Data size
		output.position += length; // Data
		return output;
	}

	private int renderSamples(int loops) {
		int maxEnd = 0;
		for (int k = 0; k < 10; k++)
			if (tones[k] != null && tones[k].maxLength + tones[k].length > maxEnd)
				maxEnd = tones[k].maxLength + tones[k].length;
		if (maxEnd == 0)
			return 0;
		// Milliseconds to samples at 22050 Hz: 1000 ms gives 22050 samples.
		int totalSamples = 22050 * maxEnd / 1000;
		int loopStartSamples = 22050 * loopStart / 1000;
		int loopEndSamples = 22050 * loopEnd / 1000;
		if (loopStartSamples < 0 || loopStartSamples > totalSamples || loopEndSamples < 0 || loopEndSamples > totalSamples || loopStartSamples >= loopEndSamples)
			loops = 0;
		// Example: 22050 samples with a loop from 1000 to 3000 and 3 loops gives 22050 + 2000 * 2
		// = 26050.
		int outLength = totalSamples + (loopEndSamples - loopStartSamples) * (loops - 1);
		// The data starts after the 44-byte header. A byte of -128 is 0x80, the midpoint of
		// unsigned 8-bit audio.
		for (int k = 44; k < outLength + 44; k++)
			buffer[k] = -128;
		for (int k = 0; k < 10; k++)
			if (tones[k] != null) {
				int toneSamples = tones[k].maxLength * 22050 / 1000;
				int offset = tones[k].length * 22050 / 1000;
				int[] samples = tones[k].render(toneSamples, tones[k].maxLength);
				for (int j = 0; j < toneSamples; j++) {
					// Samples are scaled down by 8 bits, and tones are mixed by byte addition,
					// which wraps rather than clips.
					int sample = samples[j] >> 8;
					buffer[j + offset + 44] += (byte) sample;
				}
			}
		if (loops > 1) {
			// Sample positions are shifted into buffer offsets past the header.
			loopStartSamples += 44;
			loopEndSamples += 44;
			totalSamples += 44;
			outLength += 44;
			int shift = outLength - totalSamples;
			// The tail is moved last byte first so that no unread byte is overwritten; after that
			// the loop span is copied loops - 1 times.
			for (int j = totalSamples - 1; j >= loopEndSamples; j--)
				buffer[j + shift] = buffer[j];
			for (int j = 1; j < loops; j++)
				System.arraycopy(buffer, loopStartSamples, buffer, loopStartSamples + (loopEndSamples - loopStartSamples) * j, loopEndSamples - loopStartSamples);
			return outLength - 44;
		} else
			return outLength;
	}
}
