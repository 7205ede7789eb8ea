/**
 * A plain tile: HSL colours at its corners (x0,z0), (x1,z0), (x1,z1), (x0,z1), its texture (-1 for
 * none), its minimap RGB colour and whether it is flat.
 */
final class Face {

	final int right;
	final int top;
	final int left;
	final int bottom;
	final int shade;
	final int mapColor;
	final boolean visible;

	Face(int right, int top, int left, int bottom, int shade, int mapColor, boolean visible) {
		this.right = right;
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.shade = shade;
		this.mapColor = mapColor;
		this.visible = visible;
	}
}
