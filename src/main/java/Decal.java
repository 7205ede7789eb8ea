final class Decal {

	int centerX;
	int centerY;
	int centerZ;
	int shadeA;
	int shadeB;
	int level;
	Renderable first;
	Renderable second;
	Renderable third;
}
