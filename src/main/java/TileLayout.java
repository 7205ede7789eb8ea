/**
 * Builds the triangle layout of one 128-unit grid cell from four corner heights and two sets of
 * four corner values. All the work happens in the constructor. It picks a sample-point pattern by
 * shape index and places each point, rotated for the given rotation. It also interpolates a height
 * and both values for each point. It then reads the cell's triangles from the matching SHAPE_TABLE
 * row and gives each triangle the three values at its points, plus a texture when one was given.
 */
final class TileLayout {
    static final int[] SCREEN_X = new int[6];
    static final int[] SCREEN_Y = new int[6];
    static final int[] VIEW_X = new int[6];
    static final int[] VIEW_Y = new int[6];
    static final int[] VIEW_Z = new int[6];
    static final int[] DEPTH = new int[6];

    static final int[] ROOT_PAIR = new int[]{1, 0};
    static final int[] DIAGONAL_PAIR = new int[]{2, 1};
    static final int[] TRIANGLE_PAIR = new int[]{3, 3};

    // Sample points per shape: 1-8 walk the tile border, 9-16 lie inside it.
    private static final int[][] SUBDIVISION_TABLE = new int[][]{
            {1, 3, 5, 7},
            {1, 3, 5, 7},
            {1, 3, 5, 7},
            {1, 3, 5, 7, 6},
            {1, 3, 5, 7, 6},
            {1, 3, 5, 7, 6},
            {1, 3, 5, 7, 6},
            {1, 3, 5, 7, 2, 6},
            {1, 3, 5, 7, 2, 8},
            {1, 3, 5, 7, 2, 8},
            {1, 3, 5, 7, 11, 12},
            {1, 3, 5, 7, 11, 12},
            {1, 3, 5, 7, 13, 14}
    };

    // Four ints per face: which value set to use, then three sample point indices.
    private static final int[][] SHAPE_TABLE = new int[][]{
            {0, 1, 2, 3, 0, 0, 1, 3},
            {1, 1, 2, 3, 1, 0, 1, 3},
            {0, 1, 2, 3, 1, 0, 1, 3},
            {0, 0, 1, 2, 0, 0, 2, 4, 1, 0, 4, 3},
            {0, 0, 1, 4, 0, 0, 4, 3, 1, 1, 2, 4},
            {0, 0, 4, 3, 1, 0, 1, 2, 1, 0, 2, 4},
            {0, 1, 2, 4, 1, 0, 1, 4, 1, 0, 4, 3},
            {0, 4, 1, 2, 0, 4, 2, 5, 1, 0, 4, 5, 1, 0, 5, 3},
            {0, 4, 1, 2, 0, 4, 2, 3, 0, 4, 3, 5, 1, 0, 4, 5},
            {0, 0, 4, 5, 1, 4, 1, 2, 1, 4, 2, 3, 1, 4, 3, 5},
            {0, 0, 1, 5, 0, 1, 4, 5, 0, 1, 2, 4, 1, 0, 5, 3, 1, 5, 4, 3, 1, 4, 2, 3},
            {1, 0, 1, 5, 1, 1, 4, 5, 1, 1, 2, 4, 0, 0, 5, 3, 0, 5, 4, 3, 0, 4, 2, 3},
            {1, 0, 5, 4, 1, 0, 1, 5, 0, 0, 4, 3, 0, 4, 5, 3, 0, 5, 2, 3, 0, 1, 2, 5}
    };

    /**
     * Sample positions in pattern order, so index i matches the i-th entry of the chosen
     * SUBDIVISION_TABLE row. x starts at col*128 and z starts at row*128.
     */
    final int[] sampleX;
    final int[] sampleY;
    final int[] sampleZ;
    /**
     * Per-face values at the face's three points, taken from either the underlay-derived set or
     * the overlay-derived set.
     */
    final int[] faceColorA;
    final int[] faceColorB;
    final int[] faceColorC;
    /**
     * Per-face indices into the sample arrays, one triple for each group of four ints in the
     * SHAPE_TABLE row.
     */
    final int[] facePointA;
    final int[] facePointB;
    final int[] facePointC;
    /**
     * Stays null when the constructor got texture -1; otherwise it has one entry per face.
     */
    int[] faceTextures;
    /**
     * True only when all four corner heights passed to the constructor are equal.
     */
    final boolean uniform;
    final int shape;
    final int rotation;
    final int underlayColor;
    final int overlayColor;
    /**
     * Corner suffixes match the sample placement below: 00 is the (baseX, baseZ) corner, 10 is the
     * +x corner, 11 is the far corner and 01 is the +z corner.
     */
    public int underlay00;
    public int underlay10;
    public int underlay11;
    public int underlay01;
    public int overlay00;
    public int overlay10;
    public int overlay11;
    public int overlay01;

    /**
     * The parameters are not grouped by meaning, so callers must pass them in exactly this order.
     * shapeIndex selects a row in both tables, so it must be 0 to 12, or the array lookups throw.
     */
    public TileLayout(int row, int overlay00, int underlay01, int height11, int texture, int overlay11, int rotation,
                      int underlay00, int underlayRgb, int underlay11, int height01, int height10, int height00,
                      int shapeIndex, int overlay01, int overlay10, int underlay10, int col, int overlayRgb) {
        this.underlay00 = underlay00;
        this.underlay10 = underlay10;
        this.underlay11 = underlay11;
        this.underlay01 = underlay01;
        this.overlay00 = overlay00;
        this.overlay10 = overlay10;
        this.overlay11 = overlay11;
        this.overlay01 = overlay01;

        this.uniform = height00 == height10 && height00 == height11 && height00 == height01;
        this.shape = shapeIndex;
        this.rotation = rotation;
        this.underlayColor = underlayRgb;
        this.overlayColor = overlayRgb;

        // A side of 128 gives half 64, quarter 32 and threeQuarter 96. These place the side
        // midpoints and the inner points.
        int size = 128;
        int half = size / 2;
        int quarter = size / 4;
        int threeQuarter = size * 3 / 4;

        // The row length sets how many sample points are made, from 4 to 6.
        int[] pattern = SUBDIVISION_TABLE[shapeIndex];
        int vertexCount = pattern.length;
        this.sampleX = new int[vertexCount];
        this.sampleY = new int[vertexCount];
        this.sampleZ = new int[vertexCount];

        // valueA collects underlay-derived values and valueB collects overlay-derived values for
        // each point. The faces read them later.
        int[] valueA = new int[vertexCount];
        int[] valueB = new int[vertexCount];

        // Example: col 3 and row 2 put the cell's first corner at x 384, z 256.
        int baseX = col * size;
        int baseZ = row * size;
        for (int i = 0; i < vertexCount; i++) {
            int edge = pattern[i];
            // Rotate the sample point around the tile.
            if ((edge & 1) == 0 && edge <= 8) {
                edge = (edge - rotation - rotation - 1 & 7) + 1;
            }
            // Inner points rotate within their own group of four, so 11 with rotation 1 gives
            // (11-9-1 & 3)+9 = 10. The & masks keep the result in range even when the subtraction
            // goes negative.
            if (edge > 8 && edge <= 12) {
                edge = (edge - 9 - rotation & 3) + 9;
            }
            if (edge > 12 && edge <= 16) {
                edge = (edge - 13 - rotation & 3) + 13;
            }

            int x;
            int z;
            int y;
            int a;
            int b;
            // Each branch sets the point's position, height y and its two values a and b. Border
            // midpoints and points 9 to 12 average the two corners of the nearest side, while
            // points 13 to 16 copy a single corner.
            if (edge == 1) {
                x = baseX;
                z = baseZ;
                y = height00;
                a = underlay00;
                b = overlay00;
            } else if (edge == 2) {
                x = baseX + half;
                z = baseZ;
                // Addition binds tighter than >>, so this is (height00 + height10) >> 1, an
                // average that rounds down: 100 and 51 give 75, and -3 and 0 give -2.
                y = height00 + height10 >> 1;
                a = underlay00 + underlay10 >> 1;
                b = overlay00 + overlay10 >> 1;
            } else if (edge == 3) {
                x = baseX + size;
                z = baseZ;
                y = height10;
                a = underlay10;
                b = overlay10;
            } else if (edge == 4) {
                x = baseX + size;
                z = baseZ + half;
                y = height10 + height11 >> 1;
                a = underlay10 + underlay11 >> 1;
                b = overlay10 + overlay11 >> 1;
            } else if (edge == 5) {
                x = baseX + size;
                z = baseZ + size;
                y = height11;
                a = underlay11;
                b = overlay11;
            } else if (edge == 6) {
                x = baseX + half;
                z = baseZ + size;
                y = height11 + height01 >> 1;
                a = underlay11 + underlay01 >> 1;
                b = overlay11 + overlay01 >> 1;
            } else if (edge == 7) {
                x = baseX;
                z = baseZ + size;
                y = height01;
                a = underlay01;
                b = overlay01;
            } else if (edge == 8) {
                x = baseX;
                z = baseZ + half;
                y = height01 + height00 >> 1;
                a = underlay01 + underlay00 >> 1;
                b = overlay01 + overlay00 >> 1;
            } else if (edge == 9) {
                x = baseX + half;
                z = baseZ + quarter;
                y = height00 + height10 >> 1;
                a = underlay00 + underlay10 >> 1;
                b = overlay00 + overlay10 >> 1;
            } else if (edge == 10) {
                x = baseX + threeQuarter;
                z = baseZ + half;
                y = height10 + height11 >> 1;
                a = underlay10 + underlay11 >> 1;
                b = overlay10 + overlay11 >> 1;
            } else if (edge == 11) {
                x = baseX + half;
                z = baseZ + threeQuarter;
                y = height11 + height01 >> 1;
                a = underlay11 + underlay01 >> 1;
                b = overlay11 + overlay01 >> 1;
            } else if (edge == 12) {
                x = baseX + quarter;
                z = baseZ + half;
                y = height01 + height00 >> 1;
                a = underlay01 + underlay00 >> 1;
                b = overlay01 + overlay00 >> 1;
            } else if (edge == 13) {
                x = baseX + quarter;
                z = baseZ + quarter;
                y = height00;
                a = underlay00;
                b = overlay00;
            } else if (edge == 14) {
                x = baseX + threeQuarter;
                z = baseZ + quarter;
                y = height10;
                a = underlay10;
                b = overlay10;
            } else if (edge == 15) {
                x = baseX + threeQuarter;
                z = baseZ + threeQuarter;
                y = height11;
                a = underlay11;
                b = overlay11;
            } else {
                x = baseX + quarter;
                z = baseZ + threeQuarter;
                y = height01;
                a = underlay01;
                b = overlay01;
            }
            this.sampleX[i] = x;
            this.sampleY[i] = y;
            this.sampleZ[i] = z;
            valueA[i] = a;
            valueB[i] = b;
        }

        // faceCount is the row length divided by 4. Row 0 has 8 ints and so 2 faces, while row 10
        // has 24 ints and so 6 faces.
        int[] shape = SHAPE_TABLE[shapeIndex];
        int faceCount = shape.length / 4;
        this.facePointA = new int[faceCount];
        this.facePointB = new int[faceCount];
        this.facePointC = new int[faceCount];
        this.faceColorA = new int[faceCount];
        this.faceColorB = new int[faceCount];
        this.faceColorC = new int[faceCount];
        // -1 means no texture. The array then stays null, and the per-face assignments below are
        // skipped.
        if (texture != -1) {
            this.faceTextures = new int[faceCount];
        }
        int access = 0;
        for (int i = 0; i < faceCount; i++) {
            int valueSet = shape[access];
            int pointA = shape[access + 1];
            int pointB = shape[access + 2];
            int pointC = shape[access + 3];
            access += 4;
            // Indices 0 to 3 always refer to corner points, since every SUBDIVISION_TABLE row
            // begins 1, 3, 5, 7. The corners stayed in place above, so the face is rotated by
            // re-indexing them: index 0 with rotation 1 becomes (0-1 & 3) = 3. Indices 4 and 5
            // refer to points that were already rotated, so they are kept.
            if (pointA < 4) {
                pointA = pointA - rotation & 3;
            }
            if (pointB < 4) {
                pointB = pointB - rotation & 3;
            }
            if (pointC < 4) {
                pointC = pointC - rotation & 3;
            }
            this.facePointA[i] = pointA;
            this.facePointB[i] = pointB;
            this.facePointC[i] = pointC;
            // Value set 0 faces take the first value set and mark their texture slot -1. Other faces
            // take the second set and the given texture.
            if (valueSet == 0) {
                this.faceColorA[i] = valueA[pointA];
                this.faceColorB[i] = valueA[pointB];
                this.faceColorC[i] = valueA[pointC];
                if (this.faceTextures != null) {
                    this.faceTextures[i] = -1;
                }
            } else {
                this.faceColorA[i] = valueB[pointA];
                this.faceColorB[i] = valueB[pointB];
                this.faceColorC[i] = valueB[pointC];
                if (this.faceTextures != null) {
                    this.faceTextures[i] = texture;
                }
            }
        }

        int minHeight = height00;
        int maxHeight = height10;
        if (height10 < minHeight) {
            minHeight = height10;
        }
        if (height10 > maxHeight) {
            maxHeight = height10;
        }
        if (height11 < minHeight) {
            minHeight = height11;
        }
        if (height11 > maxHeight) {
            maxHeight = height11;
        }
        if (height01 < minHeight) {
            minHeight = height01;
        }
        if (height01 > maxHeight) {
            maxHeight = height01;
        }
        minHeight /= 14;
        maxHeight /= 14;
    }
}
