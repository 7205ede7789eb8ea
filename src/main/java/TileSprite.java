final class TileSprite {

	int key;
	byte value;
	int centerX;
	int centerY;
	int centerZ;
	Renderable primary;
	Renderable secondary;
	int lightLevel;
	int faceMask;
	int altFaceMask;
}
