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

	/**
	 * Reads the sound file; all numbers big-endian, ushort 2 bytes, int 4 bytes (signed).
	 * <pre>
	 * file:       effect*, then ushort 65535
	 * effect:     index (ushort, below 5000); 10 tone slots, each a ubyte 0 (empty) or 1 then a
	 *             tone; loopStart, loopEnd (ushorts, ms; a range outside the sound or not rising
	 *             plays once). A sound with its loops must fit in 20 s.
	 * tone:       primary (frequency) oscillator; secondary (amplitude) oscillator;
	 *             then three times a ubyte 0, or 1 then two oscillators: the vibrato pair, the
	 *             tremolo pair, the gate pair (each pair: rate oscillator, whose waveform and
	 *             start, end are used, then the depth envelope; for the gate: the muted
	 *             stretches, whose start, end scale both, then the audible ones);
	 *             5 voices, each: level (ubyte, 0 off, 1 to 100 percent), detune (ushort read
	 *             as signed 16-bit, in 1/120 octave), delay (ushort, ms);
	 *             echo delay (ushort, ms); echo feedback (ubyte, percent);
	 *             filter; when either pole count is above 0, the filter's envelope oscillator (0 to 65535 blends
	 *             setting 0 to setting 1);
	 *             duration (ushort, ms, 10 to 10000); offset (ushort, start offset ms).
	 * oscillator: waveform (ubyte: 0 none, 1 square, 2 triangle, 3 saw, 4 noise); start, end
	 *             (ints, Hz for primary, vibrato and tremolo rate); point count (ubyte, 1 or more);
	 *             per point: time (ushort, 0 to 65535 over the tone, the first 0, rising) and
	 *             level (ushort, 0 to 65535; lines join the points). The envelope blends start
	 *             to end, or is the amplitude.
	 * filter:     pole counts for direction 0 (forward) and 1 (feedback) (ubytes, 0 to 4); gain levels at setting 0
	 *             and 1 (ushorts, 1/327.68 dB cut); then direction 0's poles, then direction
	 *             1's, each: frequency at setting 0, attenuation at setting 0, frequency at
	 *             setting 1, attenuation at setting 1 (ushorts; frequency in 1/8192 octave above
	 *             32.7032 Hz; attenuation a gives pole radius 1 - 10^(-a / 655.36 / 20)).
	 * </pre>
	 */
	public static final void load(ByteBuffer buffer) {
		for (int index; (index = buffer.readUnsignedShort()) != 65535;) {
			SoundEffect effect = instances[index] = new SoundEffect();
			for (int k = 0; k < 10; k++)
				if (buffer.readUnsignedByte() != 0) {
					effect.tones[k] = new Synthesizer();
					effect.tones[k].read(buffer);
				}
			effect.loopStart = buffer.readUnsignedShort();
			effect.loopEnd = buffer.readUnsignedShort();
		}
		SoundEffect.buffer = new byte[441044];
		output = new ByteBuffer(SoundEffect.buffer);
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
			if (tones[k] != null && tones[k].duration + tones[k].offset > maxEnd)
				maxEnd = tones[k].duration + tones[k].offset;
		if (maxEnd == 0)
			return 0;
		// Milliseconds to samples at 22050 Hz: 1000 ms gives 22050 samples.
		int totalSamples = 22050 * maxEnd / 1000;
		int loopStartSamples = 22050 * loopStart / 1000;
		int loopEndSamples = 22050 * loopEnd / 1000;
		if (loopStartSamples < 0 || loopStartSamples > totalSamples || loopEndSamples < 0 || loopEndSamples > totalSamples || loopStartSamples >= loopEndSamples)
			loops = 1;
		// Example: 22050 samples with a loop from 1000 to 3000 and 3 loops gives 22050 + 2000 * 2
		// = 26050.
		int outLength = totalSamples + (loopEndSamples - loopStartSamples) * (loops - 1);
		// The data starts after the 44-byte header. A byte of -128 is 0x80, the midpoint of
		// unsigned 8-bit audio.
		for (int k = 44; k < outLength + 44; k++)
			buffer[k] = -128;
		for (int k = 0; k < 10; k++)
			if (tones[k] != null) {
				int toneSamples = tones[k].duration * 22050 / 1000;
				int offset = tones[k].offset * 22050 / 1000;
				int[] samples = tones[k].render(toneSamples, tones[k].duration);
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
