/**
 * Holds a pole filter with two directions, read from a buffer. For a blend position f between two
 * settings, it turns the filter into polynomial coefficients, both as floats and in 16.16 fixed
 * point. read fills the per-instance counts, levels, frequencies and attenuations, and
 * computeCoefficients then builds direction i's polynomial from its poles. The results go into
 * static arrays and static gain fields that every instance shares, so each call overwrites the
 * previous call's output. Direction 0 must be computed for gain and gainFixed to match the current
 * f.
 */
final class IirFilter {

	private static final float[][] coefficients = new float[2][8];
	static final int[][] fixedCoefficients = new int[2][8];
	private static float gain;

	static int gainFixed;

	final int[] counts = new int[2];

	private final int[][][] frequencies = new int[2][2][4];
	private final int[][][] attenuations = new int[2][2][4];
	private final int[] levels = new int[2];

	public IirFilter() {
	}

	/**
	 * Reads counts[0] and counts[1] (ubytes, 0 to 4), levels[0] and levels[1] (ushorts), then
	 * for direction 0 and then 1, per pole: frequency and attenuation at setting 0, then at
	 * setting 1 (ushorts).
	 */
	final void read(ByteBuffer buffer) {
		counts[0] = buffer.readUnsignedByte();
		counts[1] = buffer.readUnsignedByte();
		levels[0] = buffer.readUnsignedShort();
		levels[1] = buffer.readUnsignedShort();
		for (int i = 0; i < 2; i++)
			for (int j = 0; j < counts[i]; j++)
				for (int k = 0; k < 2; k++) {
					frequencies[i][k][j] = buffer.readUnsignedShort();
					attenuations[i][k][j] = buffer.readUnsignedShort();
				}
	}

	private float levelCoefficient(int direction, int pole, float f) {
		// Blends the attenuation by f, scales it by 1/655.36 into dB, and returns radius 1 -
		// 10^(-dB/20). For example, 13107 gives about 20 dB and a radius of 0.9.
		return 1.0F - (float) Math.pow(10D, -((attenuations[direction][0][pole] + f * (attenuations[direction][1][pole] - attenuations[direction][0][pole])) * 0.001525879F) / 20.0F);
	}

	private float toOmega(float f) {
		// Converts octaves above 32.7032 Hz into an angular step at 22050 Hz; f = 0 gives about
		// 0.0093 radians.
		return 32.7032F * (float) Math.pow(2D, f) * 3.141593F / 11025F;
	}

	private float frequencyOmega(float f, int pole, int direction) {
		return toOmega((frequencies[direction][0][pole] + f * (frequencies[direction][1][pole] - frequencies[direction][0][pole])) * 0.0001220703F);
	}

	public final int computeCoefficients(int i, float f) {
		if (i == 0) {
			// The level is blended by f in units of 1/327.68 dB. For example, 6554 gives a 20 dB
			// cut, a gain of about 0.1 and a gainFixed of 6553.
			gain = (float) Math.pow(0.1D, (levels[0] + (levels[1] - levels[0]) * f) * 0.003051758F / 20.0F);
			gainFixed = (int) (gain * 65536F);
		}
		if (counts[i] == 0)
			return 0;
		float level = levelCoefficient(i, 0, f);
		// Each pole pair multiplies in the factor 1 + linear z^-1 + quadratic z^-2. Slot k holds
		// the coefficient of z^-(k+1), and the leading 1 is implied.
		coefficients[i][0] = -2F * level * (float) Math.cos(frequencyOmega(f, 0, i));
		coefficients[i][1] = level * level;
		for (int j = 1; j < counts[i]; j++) {
			float poleLevel = levelCoefficient(i, j, f);
			float linear = -2F * poleLevel * (float) Math.cos(frequencyOmega(f, j, i));
			float quadratic = poleLevel * poleLevel;
			// The two top terms of the product are set first, then the middle terms run downward
			// so each one reads lower slots that have not yet changed.
			coefficients[i][j * 2 + 1] = coefficients[i][j * 2 - 1] * quadratic;
			coefficients[i][j * 2] = coefficients[i][j * 2 - 1] * linear + coefficients[i][j * 2 - 2] * quadratic;
			for (int k = j * 2 - 1; k >= 2; k--)
				coefficients[i][k] += coefficients[i][k - 1] * linear + coefficients[i][k - 2] * quadratic;
			coefficients[i][1] += coefficients[i][0] * linear + quadratic;
			coefficients[i][0] += linear;
		}
		if (i == 0) {
			for (int j = 0; j < counts[0] * 2; j++)
				coefficients[0][j] *= gain;
		}
		for (int j = 0; j < counts[i] * 2; j++)
			fixedCoefficients[i][j] = (int) (coefficients[i][j] * 65536F);
		return counts[i] * 2;
	}
}
