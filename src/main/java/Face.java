/**
 * A plain tile: HSL colours at its corners (x0,z0), (x1,z0), (x1,z1), (x0,z1), its texture (-1 for
 * none), its minimap RGB colour and whether it is flat.
 */
final class Face {

	final int color00;
	final int color10;
	final int color11;
	final int color01;
	final int texture;
	final int mapColor;
	final boolean flat;

	Face(int color00, int color10, int color11, int color01, int texture, int mapColor, boolean flat) {
		this.color00 = color00;
		this.color10 = color10;
		this.color11 = color11;
		this.color01 = color01;
		this.texture = texture;
		this.mapColor = mapColor;
		this.flat = flat;
	}
}
