public final class Model extends Renderable {

	/**
	 * 2048 steps to a turn, scaled by 65536.
	 */
	public static final int[] sinTable = new int[2048];
	public static final int[] cosTable = new int[2048];

	static {
		for (int i = 0; i < 2048; i++) {
			sinTable[i] = (int) (65536D * Math.sin(i * Math.PI / 1024D));
			cosTable[i] = (int) (65536D * Math.cos(i * Math.PI / 1024D));
		}
	}

	public int vertexCount;
	public int[] verticesX;
	public int[] verticesY;
	public int[] verticesZ;
	public int faceCount;
	public int[] facesA;
	public int[] facesB;
	public int[] facesC;
	public int[] faceTypes;
	public VertexNormal[] baseNormals;
	public int[][] boneLabels;
	public int[][] faceLabels;
	public int minX;
	public int maxX;
	public int minZ;
	public int maxZ;
	public int maxY;

	public static final Model get(int id) {
		return null; // TODO issue 3
	}

	public Model(boolean shareA, boolean shareVertices, boolean shareC, Model model) {
		// TODO issue 3
	}

	public final void recolor(int from, int to) {
	}

	public final void reset() {
	}

	public final void applyFrame(int frame) {
	}

	public final void scale(int x, int y, int z) {
	}

	public final void setPitch(int angle) {
	}

	public final void applyLighting(int ambient, int contrast, int x, int y, int z, boolean now) {
	}

	public final void light(int ambient, int contrast, int x, int y, int z) {
	}

	@Override
	public final void draw(int rotation, int sinYaw, int cosYaw, int sinPitch, int cosPitch, int x, int y, int z, int key, int extra) {
	}
}
