/**
 * Holds up to two renderables with a key, a centre, a config byte and two face masks.
 */
final class TileSprite {

	int key;
	byte config;
	int centerX;
	int centerY;
	int centerZ;
	Renderable primary;
	Renderable secondary;
	int extra;
	int faceMask;
	int altFaceMask;
}
