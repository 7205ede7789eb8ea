public class Renderable extends LinkNode {

	public VertexNormal[] normals;
	/**
	 * How far the model reaches up.
	 */
	public int height;

	public Model createModel() {
		return null;
	}

	/**
	 * Draws the model that createModel returns and takes its height; Model draws itself.
	 */
	public void draw(int rotation, int sinPitch, int cosPitch, int sinYaw, int cosYaw, int x, int y, int z, int key, int extra) {
		Model model = createModel();
		if (model != null) {
			height = model.height;
			model.draw(rotation, sinPitch, cosPitch, sinYaw, cosYaw, x, y, z, key, extra);
		}
	}
}
