final class Interpolator {

	int kind;
	int mode;
	int minTileX;
	int maxTileX;
	int minTileY;
	int maxTileY;
	int minX;
	int maxX;
	int minY;
	int maxY;
	int minZ;
	int maxZ;
	int edgeSlopeX1;
	int edgeSlopeX2;
	int edgeSlopeY1;
	int edgeSlopeY2;
	int edgeSlopeZ1;
	int edgeSlopeZ2;
}
