/**
 * Holds one map tile by plane and position: its face and layout, decorations, wall, up to five
 * shapes with masks, and drawing flags.
 */
final class Tile extends Linkable {

	int plane;
	final int basePlane;
	final int tileX;
	final int tileY;
	int drawLevel;
	Face face;
	TileLayout layout;
	TileOverlay groundDecoration;
	Decal groundItems;
	TileSprite wall;
	SoundEnvelope wallDecoration;
	final SpriteData[] shapes = new SpriteData[5];
	final int[] shapeMasks = new int[5];
	int shapeCount;
	int combinedMask;
	Tile below;
	boolean queued;
	boolean active;
	boolean hasShapes;
	int edgeMask;
	int edgeValue;
	int edgeInverse;
	int edgeCover;

	Tile(int plane, int x, int y) {
		// basePlane is final, so it keeps this first plane if plane changes later.
		this.plane = basePlane = plane;
		tileX = x;
		tileY = y;
	}
}
