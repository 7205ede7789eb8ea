/**
 * Holds a type, a side, tile and world bounds on each axis, and six edge slopes.
 */
final class Interpolator {

	int type;
	int side;
	int minTileX;
	int maxTileX;
	int maxTileY;
	int minTileY;
	int minX;
	int maxX;
	int maxY;
	int minY;
	int minZ;
	int maxZ;
	int edgeSlopeY1;
	int edgeSlopeY2;
	int edgeSlopeX1;
	int edgeSlopeX2;
	int edgeSlopeZ1;
	int edgeSlopeZ2;
}
