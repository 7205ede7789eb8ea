/**
 * Holds a normal as integer x, y, z and magnitude; no behaviour.
 */
final class VertexNormal {

	int x;
	int y;
	int z;
	int magnitude;
}
