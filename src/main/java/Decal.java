/**
 * Holds a centre point, a key, extra, elevation and up to three renderables.
 */
final class Decal {

	int centerX;
	int centerY;
	int centerZ;
	int key;
	int extra;
	int elevation;
	Renderable first;
	Renderable second;
	Renderable third;
}
