import java.util.Arrays;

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
	public int[][] labelGroups;
	public int[][] faceLabels;
	public int minX;
	public int maxX;
	public int minZ;
	public int maxZ;
	public int maxY;
	private int[] vertexLabels;
	private int[] faceColors;
	private VertexNormal[] faceNormals;
	private int[] shadesA;
	private int[] shadesB;
	private int[] shadesC;

	/**
	 * Decodes ModelDecoder.models[id].data; null when the models are not loaded, id is past their
	 * end or the slot is empty. Format, big-endian: ushort vertex count, then per vertex x, y and z
	 * as signed shorts (y grows downwards) and a ubyte label; ushort face count, then per face
	 * three ushort vertex indices, a ushort HSL colour (hue in the top 6 bits, saturation the next
	 * 3, lightness the low 7) and a ubyte type (0 smooth-shaded from the vertex normals, 1
	 * flat-shaded from the face normal). Faces carry no labels.
	 */
	public static final Model get(int id) {
		if (ModelDecoder.models == null || id >= ModelDecoder.models.length || ModelDecoder.models[id] == null)
			return null;
		return new Model(new ByteBuffer(ModelDecoder.models[id].data));
	}

	private Model(ByteBuffer buf) {
		vertexCount = buf.readUnsignedShort();
		verticesX = new int[vertexCount];
		verticesY = new int[vertexCount];
		verticesZ = new int[vertexCount];
		vertexLabels = new int[vertexCount];
		for (int v = 0; v < vertexCount; v++) {
			verticesX[v] = (short) buf.readUnsignedShort();
			verticesY[v] = (short) buf.readUnsignedShort();
			verticesZ[v] = (short) buf.readUnsignedShort();
			vertexLabels[v] = buf.readUnsignedByte();
		}
		faceCount = buf.readUnsignedShort();
		facesA = new int[faceCount];
		facesB = new int[faceCount];
		facesC = new int[faceCount];
		faceColors = new int[faceCount];
		faceTypes = new int[faceCount];
		for (int f = 0; f < faceCount; f++) {
			facesA[f] = buf.readUnsignedShort();
			facesB[f] = buf.readUnsignedShort();
			facesC[f] = buf.readUnsignedShort();
			faceColors[f] = buf.readUnsignedShort();
			faceTypes[f] = buf.readUnsignedByte();
		}
	}

	/**
	 * A copy that shares each part whose flag is set and takes its own copy of the others: the
	 * face colours, the vertex labels, the face types. The vertices are always its own, since the
	 * caller changes them, and the faces' vertex indices are always shared; normals, bounds and
	 * shades are left for applyLighting.
	 */
	public Model(boolean shareColors, boolean shareLabels, boolean shareTypes, Model model) {
		vertexCount = model.vertexCount;
		faceCount = model.faceCount;
		facesA = model.facesA;
		facesB = model.facesB;
		facesC = model.facesC;
		vertexLabels = shareLabels ? model.vertexLabels : model.vertexLabels.clone();
		verticesX = model.verticesX.clone();
		verticesY = model.verticesY.clone();
		verticesZ = model.verticesZ.clone();
		faceColors = shareColors ? model.faceColors : model.faceColors.clone();
		faceTypes = shareTypes ? model.faceTypes : model.faceTypes.clone();
	}

	public final void recolor(int from, int to) {
		for (int f = 0; f < faceCount; f++)
			if (faceColors[f] == from)
				faceColors[f] = to;
	}

	/**
	 * Groups the vertex indices by their label (0 to 255) into labelGroups.
	 */
	public final void groupByLabel() {
		int[] counts = new int[256];
		for (int v = 0; v < vertexCount; v++)
			counts[vertexLabels[v]]++;
		labelGroups = new int[256][];
		for (int label = 0; label < 256; label++) {
			labelGroups[label] = new int[counts[label]];
			counts[label] = 0;
		}
		for (int v = 0; v < vertexCount; v++)
			labelGroups[vertexLabels[v]][counts[vertexLabels[v]]++] = v;
	}

	/**
	 * Applies the frame's slots in order to the vertices whose labels the slot lists. Type 0 sets
	 * the origin to their centre (its values are ignored), 1 moves them by the three values, 2
	 * turns them about the origin by the first value about the x axis, then the second about the
	 * y axis, then the third about the z axis (2048ths of a turn), 3 scales them about the origin
	 * by value / 128 on each axis. Needs groupByLabel first.
	 */
	public final void applyFrame(int frame) {
		ObjectDef def = ObjectDef.getDefinition(frame);
		if (def == null)
			return;
		int originX = 0;
		int originY = 0;
		int originZ = 0;
		for (int k = 0; k < def.slotCount; k++) {
			int type = def.base.types[def.slots[k]];
			int[] labels = def.base.labels[def.slots[k]];
			int v1 = def.values1[k];
			int v2 = def.values2[k];
			int v3 = def.values3[k];
			int count = 0;
			if (type == 0)
				originX = originY = originZ = 0;
			for (int l = 0; l < labels.length; l++) {
				int[] vertices = labelGroups[labels[l]];
				for (int i = 0; i < vertices.length; i++) {
					int v = vertices[i];
					if (type == 0) {
						originX += verticesX[v];
						originY += verticesY[v];
						originZ += verticesZ[v];
						count++;
					} else if (type == 1) {
						verticesX[v] += v1;
						verticesY[v] += v2;
						verticesZ[v] += v3;
					} else if (type == 2) {
						int x = verticesX[v] - originX;
						int y = verticesY[v] - originY;
						int z = verticesZ[v] - originZ;
						int sin = sinTable[v1 & 0x7ff];
						int cos = cosTable[v1 & 0x7ff];
						int t = y * cos - z * sin >> 16;
						z = y * sin + z * cos >> 16;
						y = t;
						sin = sinTable[v2 & 0x7ff];
						cos = cosTable[v2 & 0x7ff];
						t = x * cos + z * sin >> 16;
						z = z * cos - x * sin >> 16;
						x = t;
						sin = sinTable[v3 & 0x7ff];
						cos = cosTable[v3 & 0x7ff];
						t = x * cos - y * sin >> 16;
						y = x * sin + y * cos >> 16;
						verticesX[v] = t + originX;
						verticesY[v] = y + originY;
						verticesZ[v] = z + originZ;
					} else if (type == 3) {
						verticesX[v] = originX + (verticesX[v] - originX) * v1 / 128;
						verticesY[v] = originY + (verticesY[v] - originY) * v2 / 128;
						verticesZ[v] = originZ + (verticesZ[v] - originZ) * v3 / 128;
					}
				}
			}
			if (count > 0) {
				originX /= count;
				originY /= count;
				originZ /= count;
			}
		}
	}

	public final void scale(int x, int y, int z) {
		for (int v = 0; v < vertexCount; v++) {
			verticesX[v] = verticesX[v] * x / 128;
			verticesY[v] = verticesY[v] * y / 128;
			verticesZ[v] = verticesZ[v] * z / 128;
		}
	}

	/**
	 * Turns the model about its x axis by angle, in 2048ths of a turn.
	 */
	public final void setPitch(int angle) {
		int sin = sinTable[angle];
		int cos = cosTable[angle];
		for (int v = 0; v < vertexCount; v++) {
			int y = verticesY[v] * cos - verticesZ[v] * sin >> 16;
			verticesZ[v] = verticesY[v] * sin + verticesZ[v] * cos >> 16;
			verticesY[v] = y;
		}
	}

	/**
	 * Computes the face normals (length 256), the vertex normals as the sum of their faces'
	 * normals with magnitude the number of faces (baseNormals, and normals, a copy the scene may
	 * add to) and the bounds. With now set it lights the model at once and drops normals.
	 */
	public final void applyLighting(int ambient, int contrast, int x, int y, int z, boolean now) {
		baseNormals = new VertexNormal[vertexCount];
		for (int v = 0; v < vertexCount; v++)
			baseNormals[v] = new VertexNormal();
		faceNormals = new VertexNormal[faceCount];
		for (int f = 0; f < faceCount; f++) {
			int a = facesA[f];
			int b = facesB[f];
			int c = facesC[f];
			int abX = verticesX[b] - verticesX[a];
			int abY = verticesY[b] - verticesY[a];
			int abZ = verticesZ[b] - verticesZ[a];
			int acX = verticesX[c] - verticesX[a];
			int acY = verticesY[c] - verticesY[a];
			int acZ = verticesZ[c] - verticesZ[a];
			double nx = (double) abY * acZ - (double) abZ * acY;
			double ny = (double) abZ * acX - (double) abX * acZ;
			double nz = (double) abX * acY - (double) abY * acX;
			double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
			if (length == 0)
				length = 1;
			VertexNormal normal = faceNormals[f] = new VertexNormal();
			normal.x = (int) (nx * 256 / length);
			normal.y = (int) (ny * 256 / length);
			normal.z = (int) (nz * 256 / length);
			normal.magnitude = 1;
			addNormal(baseNormals[a], normal);
			addNormal(baseNormals[b], normal);
			addNormal(baseNormals[c], normal);
		}
		minX = minZ = Integer.MAX_VALUE;
		maxX = maxZ = maxY = height = Integer.MIN_VALUE;
		for (int v = 0; v < vertexCount; v++) {
			minX = Math.min(minX, verticesX[v]);
			maxX = Math.max(maxX, verticesX[v]);
			minZ = Math.min(minZ, verticesZ[v]);
			maxZ = Math.max(maxZ, verticesZ[v]);
			maxY = Math.max(maxY, verticesY[v]);
			height = Math.max(height, -verticesY[v]);
		}
		if (now) {
			normals = baseNormals;
			light(ambient, contrast, x, y, z);
			normals = null;
		} else {
			normals = new VertexNormal[vertexCount];
			for (int v = 0; v < vertexCount; v++)
				addNormal(normals[v] = new VertexNormal(), baseNormals[v]);
		}
	}

	private static void addNormal(VertexNormal to, VertexNormal from) {
		to.x += from.x;
		to.y += from.y;
		to.z += from.z;
		to.magnitude += from.magnitude;
	}

	/**
	 * Gives each face its shaded colours: smooth faces one per corner from the vertex normals,
	 * flat faces one from the face normal.
	 */
	public final void light(int ambient, int contrast, int x, int y, int z) {
		shadesA = new int[faceCount];
		shadesB = new int[faceCount];
		shadesC = new int[faceCount];
		for (int f = 0; f < faceCount; f++) {
			int color = faceColors[f];
			if (faceTypes[f] == 1) {
				shadesA[f] = shadesB[f] = shadesC[f] = shade(color, ambient, contrast, x, y, z, faceNormals[f]);
			} else {
				shadesA[f] = shade(color, ambient, contrast, x, y, z, normals[facesA[f]]);
				shadesB[f] = shade(color, ambient, contrast, x, y, z, normals[facesB[f]]);
				shadesC[f] = shade(color, ambient, contrast, x, y, z, normals[facesC[f]]);
			}
		}
	}

	/**
	 * The lightness times (ambient + light . normal / contrast) / ambient, within 0..127: a light
	 * across the face leaves it as it is. The normal averages length 256 and the light vector is
	 * not normalised, so the dot product grows with the light's length and contrast is chosen
	 * against it and ambient (850 with the length 66 light of a projectile gives about +-20 of 64;
	 * the scene scales its 5500 by the light's length / 256, which gives about +-11 of 100).
	 */
	private static int shade(int color, int ambient, int contrast, int x, int y, int z, VertexNormal normal) {
		int lightness = (color & 0x7f) * (ambient + (x * normal.x + y * normal.y + z * normal.z) / (contrast * normal.magnitude)) / ambient;
		return (color & ~0x7f) | (lightness < 0 ? 0 : lightness > 127 ? 127 : lightness);
	}

	/**
	 * Turns the model by rotation about its vertical axis, moves it by (x, y, z) from the camera,
	 * turns it by the camera as TerrainScene.drawQuad does, and draws its faces farthest first.
	 * Faces with a corner nearer than 50 and faces of type -1 are skipped.
	 */
	@Override
	public final void draw(int rotation, int sinPitch, int cosPitch, int sinYaw, int cosYaw, int x, int y, int z, int key, int extra) {
		int[] screenX = new int[vertexCount];
		int[] screenY = new int[vertexCount];
		int[] depth = new int[vertexCount];
		int sin = sinTable[rotation];
		int cos = cosTable[rotation];
		for (int v = 0; v < vertexCount; v++) {
			int vx = (verticesZ[v] * sin + verticesX[v] * cos >> 16) + x;
			int vz = (verticesZ[v] * cos - verticesX[v] * sin >> 16) + z;
			int vy = verticesY[v] + y;
			int rx = vz * sinYaw + vx * cosYaw >> 16;
			int rz = vz * cosYaw - vx * sinYaw >> 16;
			int ry = vy * cosPitch - rz * sinPitch >> 16;
			depth[v] = vy * sinPitch + rz * cosPitch >> 16;
			if (depth[v] >= 50) {
				screenX[v] = Rasterizer.centerX + (rx << TerrainScene.projectionShift) / depth[v];
				screenY[v] = Rasterizer.centerY + (ry << TerrainScene.projectionShift) / depth[v];
			}
		}
		long[] order = new long[faceCount];
		int count = 0;
		for (int f = 0; f < faceCount; f++)
			if (faceTypes[f] != -1 && depth[facesA[f]] >= 50 && depth[facesB[f]] >= 50 && depth[facesC[f]] >= 50)
				order[count++] = (long) (depth[facesA[f]] + depth[facesB[f]] + depth[facesC[f]]) << 32 | f;
		Arrays.sort(order, 0, count);
		for (int i = count - 1; i >= 0; i--) {
			int f = (int) order[i];
			int a = facesA[f];
			int b = facesB[f];
			int c = facesC[f];
			Rasterizer.clipped = screenX[a] < 0 || screenX[b] < 0 || screenX[c] < 0 || screenX[a] > PixelRenderer.clipWidth || screenX[b] > PixelRenderer.clipWidth || screenX[c] > PixelRenderer.clipWidth;
			Rasterizer.drawTriangle(screenY[a], screenY[b], screenY[c], screenX[a], screenX[b], screenX[c], shadesA[f], shadesB[f], shadesC[f]);
		}
	}
}
