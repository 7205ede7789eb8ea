/*
 * Writes sound data by hand in the big-endian layout that SoundEffect.load and Synthesizer.read
 * consume. It then checks the WAV that generate returns: 8-bit mono at 22050 Hz, loop repeats, the
 * filter's effect, sounding triangle and noise waveforms, and linear envelope steps.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class SoundEffectTest {

	/**
	 * Layout: a waveform byte, the rate written twice as ints, a count of points, then each
	 * point's two shorts.
	 */
	private static void oscillator(DataOutputStream out, int waveform, int hz, int... points) throws IOException {
		out.writeByte(waveform);
		out.writeInt(hz);
		out.writeInt(hz);
		out.writeByte(points.length / 2);
		for (int point : points)
			out.writeShort(point);
	}

	/** A 440 Hz square tone at half level; with a filter, a feedback pole pair at about 1 kHz. */
	private static void tone(DataOutputStream out, boolean filter, int duration, int offset) throws IOException {
		out.writeByte(1);
		oscillator(out, 1, 440, 0, 0);
		oscillator(out, 0, 0, 0, 65535);
		out.write(new byte[3]);
		for (int voice = 0; voice < 5; voice++) {
			out.writeByte(voice == 0 ? 50 : 0);
			out.writeShort(0);
			out.writeShort(0);
		}
		out.writeShort(0);
		out.writeByte(0);
		out.write(new byte[] { 0, (byte) (filter ? 1 : 0), 0, 0, 0, 0 });
		if (filter) {
			for (int setting = 0; setting < 2; setting++) {
				out.writeShort(40400);
				out.writeShort(3932);
			}
			oscillator(out, 0, 0, 0, 0);
		}
		out.writeShort(duration);
		out.writeShort(offset);
	}

	/** Loads effect 1 with the given tones (filter, duration, offset per tone) and loop. */
	private static void load(int loopStart, int loopEnd, Object... tones) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Effect id 1, then ten tone slots; an empty slot is a single zero byte.
		out.writeShort(1);
		for (int k = 0; k < 10; k++)
			if (k * 3 < tones.length)
				tone(out, (Boolean) tones[k * 3], (Integer) tones[k * 3 + 1], (Integer) tones[k * 3 + 2]);
			else
				out.writeByte(0);
		out.writeShort(loopStart);
		out.writeShort(loopEnd);
		out.writeShort(65535);
		SoundEffect.load(new ByteBuffer(bytes.toByteArray()));
	}

	private static int intLE(byte[] b, int at) {
		// Reads a little-endian int; the top byte is left signed.
		return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | b[at + 3] << 24;
	}

	private static byte[] data(ByteBuffer wav) {
		// Samples follow the 44-byte header up to the buffer's position.
		return java.util.Arrays.copyOfRange(wav.bytes, 44, wav.position);
	}

	@Test
	public void generatesLoopedWavOfTheTones() throws IOException {
		// Tones end at 500 ms and 400 + 200 ms: 600 ms is 13230 samples; the loop 100..300 ms
		// is 4410 samples, played 3 times.
		load(100, 300, false, 500, 0, false, 200, 400);
		ByteBuffer wav = SoundEffect.generate(3, 1);
		byte[] b = wav.bytes;
		assertEquals("RIFFWAVEfmt data", new String(b, 0, 4) + new String(b, 8, 8) + new String(b, 36, 4));
		assertEquals(1, intLE(b, 20) & 0xffff);
		assertEquals(1, intLE(b, 22) & 0xffff);
		assertEquals(22050, intLE(b, 24));
		assertEquals(8, intLE(b, 34) & 0xffff);
		// 13230 samples plus two more copies of the 4410-sample loop make 22050.
		assertEquals(13230 + 4410 * 2, intLE(b, 40));
		// The RIFF size counts the 36 header bytes after its own field plus the data.
		assertEquals(36 + 22050, intLE(b, 4));
		assertEquals(44 + 22050, wav.position);
		byte[] data = data(wav);
		int loud = 0;
		for (int k = 0; k < 4410; k++) {
			// 100 ms is sample 2205, where the loop starts; each copy repeats the first one sample
			// for sample.
			assertEquals(data[2205 + k], data[2205 + 4410 + k]);
			// -128 is byte 0x80, the midpoint of unsigned 8-bit samples, so loud counts samples
			// away from silence.
			if (data[k] != -128)
				loud++;
		}
		assertTrue(loud > 4000);
		// A loop count of 1 adds no copies.
		assertEquals(13230, intLE(SoundEffect.generate(1, 1).bytes, 40));
	}

	@Test
	public void loopOutsideTheSoundPlaysOnce() throws IOException {
		load(100, 2000, false, 500, 0);
		// 500 ms is 11025 samples; a loop ending past the sound plays once.
		assertEquals(11025, intLE(SoundEffect.generate(3, 1).bytes, 40));
		load(300, 100, false, 500, 0);
		// A loop whose end comes before its start also plays once.
		assertEquals(11025, intLE(SoundEffect.generate(3, 1).bytes, 40));
	}

	@Test
	public void filterChangesTheTone() throws IOException {
		load(0, 0, false, 500, 0);
		byte[] plain = data(SoundEffect.generate(1, 1));
		load(0, 0, true, 500, 0);
		byte[] filtered = data(SoundEffect.generate(1, 1));
		assertEquals(plain.length, filtered.length);
		assertFalse(java.util.Arrays.equals(plain, filtered));
	}

	@Test
	public void triangleAndNoiseTonesSound() throws IOException {
		for (int waveform = 2; waveform <= 4; waveform += 2) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			tone(new DataOutputStream(bytes), false, 500, 0);
			byte[] b = bytes.toByteArray();
			// Byte 0 is the 1 that tone writes first, so byte 1 is the waveform, and read gets the
			// bytes after byte 0.
			b[1] = (byte) waveform;
			Synthesizer synthesizer = new Synthesizer();
			synthesizer.read(new ByteBuffer(java.util.Arrays.copyOfRange(b, 1, b.length)));
			// Asks for 11025 samples of the 500 ms tone.
			int[] samples = synthesizer.render(11025, 500);
			int loud = 0;
			for (int k = 0; k < 11025; k++)
				if (samples[k] != 0)
					loud++;
			assertTrue(loud > 10000);
		}
	}

	@Test
	public void envelopeRunsOnLinesBetweenPoints() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Two points: (0, 0) and (32768, 65534).
		oscillator(new DataOutputStream(bytes), 0, 0, 0, 0, 32768, 65534);
		Oscillator envelope = new Oscillator(new ByteBuffer(bytes.toByteArray()));
		for (int pass = 0; pass < 2; pass++) {
			// The second pass checks that reset rewinds the envelope to its first point.
			envelope.reset();
			assertEquals(0, envelope.evaluate(4));
			assertEquals(32767, envelope.evaluate(4));
			assertEquals(65534, envelope.evaluate(4));
			assertEquals(65534, envelope.evaluate(4));
		}
	}
}
