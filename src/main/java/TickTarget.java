/**
 * Base type whose onTick does nothing unless a subclass overrides it.
 */
public class TickTarget {

	TickTarget() {
	}

	public void onTick(int tick) {
	}
}
