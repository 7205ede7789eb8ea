/**
 * Builds the geometry of one 128-unit map tile: sample points, then triangle faces over them,
 * turned by rotation. Values a and b are blended per point and picked per face.
 */
final class TileLayout {
    static final int[] SCRATCH_A = new int[6];
    static final int[] SCRATCH_B = new int[6];
    static final int[] SCRATCH_C = new int[6];
    static final int[] SCRATCH_D = new int[6];
    static final int[] SCRATCH_E = new int[6];
    static final int[] SCRATCH_F = new int[6];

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

    final int[] sampleX;
    final int[] sampleY;
    final int[] sampleZ;
    final int[] vertexA;
    final int[] vertexB;
    final int[] vertexC;
    final int[] cornerIndex;
    final int[] edgeIndexB;
    final int[] edgeIndexC;
    int[] paletteIndex;
    final boolean uniform;
    final int shape;
    final int rotation;
    final int underlayColor;
    final int overlayColor;
    public int underlayHslA;
    public int midX;
    public int edgeX;
    public int cornerB;
    public int overlayHslA;
    public int edgeY;
    public int edgeZ;
    public int cornerD;

    public TileLayout(int row, int cornerC, int cornerB, int yB, int paletteIndex, int edgeZ, int rotation,
                      int cornerA, int flipMask, int edgeX, int yD, int yC, int yA,
                      int shapeIndex, int cornerD, int edgeY, int midX, int col, int seed) {
        this.underlayHslA = cornerA;
        this.midX = midX;
        this.edgeX = edgeX;
        this.cornerB = cornerB;
        this.overlayHslA = cornerC;
        this.edgeY = edgeY;
        this.edgeZ = edgeZ;
        this.cornerD = cornerD;

        this.uniform = yA == yC && yA == yB && yA == yD;
        this.shape = shapeIndex;
        this.rotation = rotation;
        this.underlayColor = flipMask;
        this.overlayColor = seed;

        // All positions below are in these units. With size 128, half is 64, quarter 32 and
        // threeQuarter 96.
        int size = 128;
        int half = size / 2;
        int quarter = size / 4;
        int threeQuarter = size * 3 / 4;

        // shapeIndex must be 0 to 12, the row count of both tables, or the lookup throws.
        int[] pattern = SUBDIVISION_TABLE[shapeIndex];
        int vertexCount = pattern.length;
        this.sampleX = new int[vertexCount];
        this.sampleY = new int[vertexCount];
        this.sampleZ = new int[vertexCount];

        int[] valueA = new int[vertexCount];
        int[] valueB = new int[vertexCount];

        // Tiles sit side by side, so column 3 starts at x 384.
        int baseX = col * size;
        int baseZ = row * size;
        for (int i = 0; i < vertexCount; i++) {
            int edge = pattern[i];
            // Rotate the sample point around the tile.
            if ((edge & 1) == 0 && edge <= 8) {
                edge = (edge - rotation - rotation - 1 & 7) + 1;
            }
            // Codes 9-12 cycle one place back per rotation within their group of four. For
            // example, 9 at rotation 1 becomes 12.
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
            if (edge == 1) {
                x = baseX;
                z = baseZ;
                y = yA;
                a = cornerA;
                b = cornerC;
            } else if (edge == 2) {
                x = baseX + half;
                z = baseZ;
                y = yA + yC >> 1;
                a = cornerA + midX >> 1;
                b = cornerC + edgeY >> 1;
            } else if (edge == 3) {
                x = baseX + size;
                z = baseZ;
                y = yC;
                a = midX;
                b = edgeY;
            } else if (edge == 4) {
                x = baseX + size;
                z = baseZ + half;
                y = yC + yB >> 1;
                a = midX + edgeX >> 1;
                b = edgeY + edgeZ >> 1;
            } else if (edge == 5) {
                x = baseX + size;
                z = baseZ + size;
                y = yB;
                a = edgeX;
                b = edgeZ;
            } else if (edge == 6) {
                x = baseX + half;
                z = baseZ + size;
                y = yB + yD >> 1;
                a = edgeX + cornerB >> 1;
                b = edgeZ + cornerD >> 1;
            } else if (edge == 7) {
                x = baseX;
                z = baseZ + size;
                y = yD;
                a = cornerB;
                b = cornerD;
            } else if (edge == 8) {
                x = baseX;
                z = baseZ + half;
                y = yD + yA >> 1;
                a = cornerB + cornerA >> 1;
                b = cornerD + cornerC >> 1;
            } else if (edge == 9) {
                x = baseX + half;
                z = baseZ + quarter;
                y = yA + yC >> 1;
                a = cornerA + midX >> 1;
                b = cornerC + edgeY >> 1;
            } else if (edge == 10) {
                x = baseX + threeQuarter;
                z = baseZ + half;
                y = yC + yB >> 1;
                a = midX + edgeX >> 1;
                b = edgeY + edgeZ >> 1;
            } else if (edge == 11) {
                x = baseX + half;
                z = baseZ + threeQuarter;
                y = yB + yD >> 1;
                a = edgeX + cornerB >> 1;
                b = edgeZ + cornerD >> 1;
            } else if (edge == 12) {
                x = baseX + quarter;
                z = baseZ + half;
                y = yD + yA >> 1;
                a = cornerB + cornerA >> 1;
                b = cornerD + cornerC >> 1;
            } else if (edge == 13) {
                x = baseX + quarter;
                z = baseZ + quarter;
                y = yA;
                a = cornerA;
                b = cornerC;
            } else if (edge == 14) {
                x = baseX + threeQuarter;
                z = baseZ + quarter;
                y = yC;
                a = midX;
                b = edgeY;
            } else if (edge == 15) {
                x = baseX + threeQuarter;
                z = baseZ + threeQuarter;
                y = yB;
                a = edgeX;
                b = edgeZ;
            } else {
                x = baseX + quarter;
                z = baseZ + threeQuarter;
                y = yD;
                a = cornerB;
                b = cornerD;
            }
            this.sampleX[i] = x;
            this.sampleY[i] = y;
            this.sampleZ[i] = z;
            valueA[i] = a;
            valueB[i] = b;
        }

        // shape.length is always a multiple of four, so faceCount is the row length divided by
        // four.
        int[] shape = SHAPE_TABLE[shapeIndex];
        int faceCount = shape.length / 4;
        this.cornerIndex = new int[faceCount];
        this.edgeIndexB = new int[faceCount];
        this.edgeIndexC = new int[faceCount];
        this.vertexA = new int[faceCount];
        this.vertexB = new int[faceCount];
        this.vertexC = new int[faceCount];
        // -1 means no palette. The array then stays null, and the per-face assignments below are
        // skipped.
        if (paletteIndex != -1) {
            this.paletteIndex = new int[faceCount];
        }
        int access = 0;
        for (int i = 0; i < faceCount; i++) {
            int texture = shape[access];
            int faceType = shape[access + 1];
            int edgeB = shape[access + 2];
            int edgeC = shape[access + 3];
            access += 4;
            // Only indices 0-3 (the corner points at positions 0-3 of every pattern) turn with
            // rotation. Indices 4 and 5 point at the extra sample points, which were already
            // rotated above.
            if (faceType < 4) {
                faceType = faceType - rotation & 3;
            }
            if (edgeB < 4) {
                edgeB = edgeB - rotation & 3;
            }
            if (edgeC < 4) {
                edgeC = edgeC - rotation & 3;
            }
            this.cornerIndex[i] = faceType;
            this.edgeIndexB[i] = edgeB;
            this.edgeIndexC[i] = edgeC;
            // Texture 0 faces take the first value set and mark their palette slot -1. Other faces
            // take the second set and the given paletteIndex.
            if (texture == 0) {
                this.vertexA[i] = valueA[faceType];
                this.vertexB[i] = valueA[edgeB];
                this.vertexC[i] = valueA[edgeC];
                if (this.paletteIndex != null) {
                    this.paletteIndex[i] = -1;
                }
            } else {
                this.vertexA[i] = valueB[faceType];
                this.vertexB[i] = valueB[edgeB];
                this.vertexC[i] = valueB[edgeC];
                if (this.paletteIndex != null) {
                    this.paletteIndex[i] = paletteIndex;
                }
            }
        }

        // Finds the lowest and highest of the four corner heights, then scales them down by 14.
        // Integer division truncates toward zero.
        int minHeight = yA;
        int maxHeight = yC;
        if (yC < minHeight) {
            minHeight = yC;
        }
        if (yC > maxHeight) {
            maxHeight = yC;
        }
        if (yB < minHeight) {
            minHeight = yB;
        }
        if (yB > maxHeight) {
            maxHeight = yB;
        }
        if (yD < minHeight) {
            minHeight = yD;
        }
        if (yD > maxHeight) {
            maxHeight = yD;
        }
        minHeight /= 14;
        maxHeight /= 14;
    }
}
