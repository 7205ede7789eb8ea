final class Oscillator {

	int waveform;
	int start;
	int end;

	final void reset() {
		// TODO issue 5
	}

	final int evaluate(int n) {
		return 0; // TODO issue 5
	}
}
