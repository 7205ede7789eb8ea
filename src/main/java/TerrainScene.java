/**
 * Holds a four-plane grid of 104 by 104 tiles and draws the part of it around a camera, with far
 * content drawn before near content and occluders used to cull. Each tile carries ground geometry,
 * a wall, a wall decoration, a ground decoration, ground items and shapes, and a shape may span
 * several tiles. Placement and removal methods edit the tiles, applyLighting smooths model normals
 * across neighbouring models, and drawMinimapTile paints one tile into a pixel buffer.
 * computeVisibility must run before drawScene, which picks one of its precomputed windows, filters
 * the occluders from addOccluder and feeds the window's tiles to propagateTile. Camera, trig,
 * frame counter, occluders and the flood queue are static, so every instance shares them.
 */
final class TerrainScene {
    /**
     * Records an occluding box on a plane for later culling. World coordinates are kept as given
     * and are also turned into tile bounds by dividing by 128, the world size of a tile; for
     * example minX 300 gives minTileX 2. Each plane holds 500 occluders, the size set in the
     * static block, and a 501st on one plane throws ArrayIndexOutOfBoundsException.
     * collectActiveOccluders only uses types 1, 2 and 4. The parameter order is unusual: maxZ
     * comes third and minY seventh.
     */
    public static final void addOccluder(int plane, int minX, int maxZ, int maxX, int maxY, int minZ, int minY, int type) {
        Interpolator occluder = new Interpolator();
        occluder.minTileX = minX / 128;
        occluder.maxTileX = maxX / 128;
        occluder.minTileY = minY / 128;
        occluder.maxTileY = maxY / 128;
        occluder.type = type;
        occluder.minX = minX;
        occluder.maxX = maxX;
        occluder.minY = minY;
        occluder.maxY = maxY;
        occluder.minZ = minZ;
        occluder.maxZ = maxZ;
        // Appends at the plane's current count and then bumps the count; clearAll resets these
        // counts and nulls the slots.
        occluders[plane][occluderCounts[plane]++] = occluder;
    }

    // Precomputes, for each pitch and yaw step, which tiles around the camera can reach the screen.
    public static final void computeVisibility(int heightAbove, int depthBelow, int width, int height, int[] cameraHeights) {
        // Sets the screen rectangle that projectsInside accepts, the full width and height, and
        // the centre point that projected offsets are added to.
        clipLeft = 0;
        clipTop = 0;
        clipRight = width;
        clipBottom = height;
        halfWidth = width / 2;
        halfHeight = height / 2;
        // Raw samples: 9 pitch steps (128 to 384 in steps of 32), 32 yaw steps (0 to 1984 in steps
        // of 64) and a 53 by 53 grid of tile offsets from -26 to 26. The grid is one wider each
        // way than the cached window, so the later 3 by 3 spread can read past the window's edge.
        boolean[][][][] inView = new boolean[9][32][53][53];
        for (int pitch = 128; pitch <= 384; pitch += 32) {
            for (int yaw = 0; yaw < 2048; yaw += 64) {
                // projectsInside reads these static fields, so they must hold the current angle
                // before the tile loops call it.
                sinPitch = Model.sinTable[pitch];
                cosPitch = Model.cosTable[pitch];
                sinYaw = Model.sinTable[yaw];
                cosYaw = Model.cosTable[yaw];
                // Indices of the sampled angle; for example pitch 192 gives 2 and yaw 640 gives
                // 10. pitchIndex also picks the camera height from cameraHeights, which therefore
                // needs at least 9 entries.
                int pitchIndex = (pitch - 128) / 32;
                int yawIndex = yaw / 64;
                for (int dx = -26; dx <= 26; dx++) {
                    for (int dy = -26; dy <= 26; dy++) {
                        // Offsets in world units from the camera to the tile's corner, 128 units
                        // per tile.
                        int x = dx * 128;
                        int y = dy * 128;
                        boolean visible = false;
                        // Tests heights from the camera height minus heightAbove up to plus
                        // depthBelow, in 128-unit steps. The tile counts as visible as soon as one
                        // sample lands on screen within the depth range; for example heightAbove
                        // 256 and depthBelow 0 try offsets -256, -128 and 0.
                        for (int offset = -heightAbove; offset <= depthBelow; offset += 128) {
                            if (projectsInside(cameraHeights[pitchIndex] + offset,y, x)) {
                                visible = true;
                                break;
                            }
                        }
                        // Offsets -26..26 are shifted by 26 to array indices 0..52.
                        inView[pitchIndex][yawIndex][dx + 25 + 1][dy + 25 + 1] = visible;
                    }
                }
            }
        }
        // The second pass fills the cache. A tile is visible if any of its 3 by 3 neighbours was
        // visible at this sampled angle, at the next yaw step, at the next pitch step or at both,
        // so the cached answer also holds for camera angles between samples. Only pitch indices 0
        // to 7 are built, because index + 1 then reaches the ninth sample.
        for (int pitchIndex = 0; pitchIndex < 8; pitchIndex++) {
            for (int yawIndex = 0; yawIndex < 32; yawIndex++) {
                // dx and dy run from -25 to 24. With the ±1 neighbour offset they read raw indices
                // 0 to 51, inside the 53-wide sample grid.
                for (int dx = -25; dx < 25; dx++) {
                    for (int dy = -25; dy < 25; dy++) {
                        boolean visible = false;
                        for (int ox = -1; ox <= 1; ox++) {
                            for (int oy = -1; oy <= 1; oy++) {
                                if (inView[pitchIndex][yawIndex][dx + ox + 25 + 1][dy + oy + 25 + 1])
                                    {
                                    visible = true;
                                    // This break only leaves the oy loop; the check after the oy
                                    // loop stops the ox loop as well.
                                    break;
                                }
                                // Checks the same neighbour one yaw step on. The index wraps with
                                // % 31, so yawIndex 30 reads step 0.
                                if (inView[pitchIndex][(yawIndex + 1) % 31][dx + ox + 25 + 1][dy + oy + 25 + 1])
                                    {
                                    visible = true;
                                    break;
                                }
                                if (inView[pitchIndex + 1][yawIndex][dx + ox + 25 + 1][dy + oy + 25 + 1]) {
                                    visible = true;
                                    break;
                                }
                                if (inView[pitchIndex + 1][(yawIndex + 1) % 31][dx + ox + 25 + 1][dy + oy + 25 + 1])
                                    {
                                    visible = true;
                                    break;
                                }
                            }
                            if (visible)
                                break;
                        }
                        // Stored with a +25 shift, so cache indices 0..49 match tile offsets
                        // -25..24 from the camera tile; drawScene reads the cache at x -
                        // centerTileX + 25.
                        visibilityCache[pitchIndex][yawIndex][dx + 25][dy + 25] = visible;
                    }
                }
            }
        }
    }

    /**
     * Projects a point given relative to the camera, using the angle held in the static trig
     * fields. It first turns the ground offset by yaw into a sideways value and a forward value,
     * then turns height and forward by pitch into a screen-vertical value and a depth. Each >> 16
     * removes the fixed-point scale of the trig tables. Points with depth under 50 or over 3500
     * fail; otherwise the perspective divide must land inside the clip rectangle, edges included.
     */
    private static boolean projectsInside(int height, int y, int x) {
        int viewX = (y * sinYaw + x * cosYaw) >> 16;
        int forward = (y * cosYaw - x * sinYaw) >> 16;
        int depth = (height * sinPitch + forward * cosPitch) >> 16;
        int viewY = (height * cosPitch - forward * sinPitch) >> 16;
        if (depth < 50 || depth > 3500)
            return false;
        // Perspective divide: with projectionShift 9 the offset is multiplied by 512 before it is
        // divided by depth, so viewX 100 at depth 1024 lands 50 pixels right of the centre.
        int screenX = halfWidth + (viewX << projectionShift) / depth;
        int screenY = halfHeight + (viewY << projectionShift) / depth;
        if (screenX < clipLeft || screenX > clipRight
            || screenY < clipTop || screenY > clipBottom)
            return false;
        return true;
    }

    /**
     * Drops the static shared buffers. Afterwards drawScene, addOccluder, clearAll and the
     * constructor, which calls clearAll, all dereference these fields and throw
     * NullPointerException, because only the static initialiser creates them.
     */
    public static final void dispose() {
        cachedShapes = null;
        occluderCounts = null;
        occluders = null;
        floodQueue = null;
        visibilityCache = null;
        visibleWindow = null;
    }

    /**
     * Removes every shape that placeEntry recorded with trackPending set, that is every shape from
     * tryPlaceBlock and tryPlaceArea, from all tiles it covers, then empties the record. Shapes
     * placed through tryPlaceShape are not recorded and stay in place.
     */
    public final void flushPending() {
        for (int i = 0; i < pendingCount; i++) {
            unplaceShape(pendingShapes[i]);
            pendingShapes[i] = null;
        }
        pendingCount = 0;
    }

    /**
     * Empties the scene: every tile slot, the occluder lists, the pending record and the
     * draw-order scratch array. The occluder lists and cachedShapes are static, so this also
     * clears them for every other instance.
     */
    public final void clearAll() {
        for (int plane = 0; plane < planes; plane++) {
            for (int x = 0; x < sizeX; x++) {
                for (int y = 0; y < sizeY; y++)
                    tiles[plane][x][y] = null;
            }
        }
        // Uses the static planeCount for the static occluder arrays and the instance field planes
        // for the tiles; both are 4 here.
        for (int plane = 0; plane < planeCount; plane++) {
            for (int i = 0; i < occluderCounts[plane]; i++)
                occluders[plane][i] = null;
            occluderCounts[plane] = 0;
        }
        for (int i = 0; i < pendingCount; i++)
            pendingShapes[i] = null;
        pendingCount = 0;
        for (int i = 0; i < cachedShapes.length; i++)
            cachedShapes[i] = null;
    }

    /**
     * Creates an empty Tile in every unused cell of the plane, keeps existing tiles, and makes
     * this plane the lowest one that drawScene and its flood passes visit. With every cell filled,
     * drawScene finds a tile at each visible position on this plane.
     */
    public final void initPlane(int plane) {
        minPlane = plane;
        for (int x = 0; x < sizeX; x++) {
            for (int y = 0; y < sizeY; y++) {
                if (tiles[plane][x][y] == null)
                    tiles[plane][x][y] = new Tile(plane, x, y);
            }
        }
    }

    /**
     * Moves one cell's column of tiles down a plane. Plane p takes the tile from plane p + 1, the
     * old plane-0 tile is kept as the new plane-0 tile's below link, and the top plane becomes
     * empty. propagateTile draws a tile's below link at plane-0 heights before the tile's own
     * content.
     */
    public final void dropTileLevel(int tileY, int tileX) {
        Tile below = tiles[0][tileX][tileY];
        // With four planes this loop copies planes 1, 2 and 3 into 0, 1 and 2.
        for (int plane = 0; plane < planes - 1; plane++) {
            Tile tile = tiles[plane][tileX][tileY] = tiles[plane + 1][tileX][tileY];
            if (tile != null) {
                // The tile's plane field follows its new slot. Shapes keep their own plane field,
                // which unplaceShape uses to find their tiles.
                tile.plane--;
                for (int i = 0; i < tile.shapeCount; i++) {
                    SpriteData shape = tile.shapes[i];
                    // Only shapes whose key holds the value 2 in bits 29 and 30 and whose first
                    // covered cell is this one are lowered. A shape spanning several cells is
                    // therefore lowered only from its anchor cell, not once for each covered cell.
                    if ((shape.key >> 29 & 0x3) == 2
                        && shape.minTileX == tileX
                        && shape.minTileY == tileY)
                        shape.plane--;
                }
            }
        }
        // If plane 1 was empty the new plane 0 is null, so a fresh tile is made to hold the below
        // link.
        if (tiles[0][tileX][tileY] == null)
            tiles[0][tileX][tileY] = new Tile(0, tileX, tileY);
        tiles[0][tileX][tileY].below = below;
        tiles[planes - 1][tileX][tileY] = null;
    }

    public final void setTileDrawLevel(int plane, int tileX, int tileY, int drawLevel) {
        if (tiles[plane][tileX][tileY] != null)
            tiles[plane][tileX][tileY].drawLevel = drawLevel;
    }

    /**
     * Sets the ground of one cell. Shape 0 builds a Face from the underlay colours with texture
     * -1. Shape 1 builds a Face from the overlay colours, the texture and a flag that is true only
     * when all four corner heights are equal. Any other shape builds a TileLayout from every
     * argument. In each case tiles are created on this plane and every lower plane of the cell,
     * and the new ground replaces the face or the layout field, leaving the other field as it was.
     */
    public final void addShape(int plane, int tileX, int tileY, int shape, int rotation, int texture, int height00, int height10, int height11, int height01, int underlay00, int underlay10, int underlay11, int underlay01, int overlay00, int overlay10, int overlay11, int overlay01, int underlayRgb, int overlayRgb) {
        if (shape == 0) {
            Face face = new Face(underlay00,underlay10, underlay11, underlay01, -1, underlayRgb, false);
              for (int lowerPlane = plane; lowerPlane >= 0; lowerPlane--) {
                  if (tiles[lowerPlane][tileX][tileY] == null)
                    tiles[lowerPlane][tileX][tileY] = new Tile(lowerPlane, tileX, tileY);
              }
              tiles[plane][tileX][tileY].face = face;
          } else if (shape == 1) {
              Face face = new Face(overlay00, overlay10, overlay11,overlay01, texture, overlayRgb, (height00 == height10
                                              && height00 == height11
                                              && height00 == height01));
              for (int lowerPlane = plane; lowerPlane >= 0; lowerPlane--) {
                  if (tiles[lowerPlane][tileX][tileY] == null)
                      tiles[lowerPlane][tileX][tileY] = new Tile(lowerPlane, tileX, tileY);
              }
              tiles[plane][tileX][tileY].face = face;
          } else {
              TileLayout layout = new TileLayout(tileY, overlay00, underlay01, height11, texture, overlay11, rotation, underlay00,underlayRgb, underlay11, height01, height10, height00, shape, overlay01,overlay10, underlay10, tileX, overlayRgb);
              for (int lowerPlane = plane; lowerPlane >= 0; lowerPlane--) {
                  if (tiles[lowerPlane][tileX][tileY] == null)
                      tiles[lowerPlane][tileX][tileY] = new Tile(lowerPlane, tileX, tileY);
              }
              tiles[plane][tileX][tileY].layout = layout;
          }

    }

    /**
     * Sets the cell's single ground decoration at the tile centre, tile * 128 + 64, so tile 10
     * gives 1344. A null model is ignored and leaves any existing decoration in place. Unlike
     * walls and ground, only this plane's tile is created, not the tiles below it. propagateTile
     * draws the decoration only when the tile's ground was drawn.
     */
    public final void addGroundDecoration(int plane, int height, int tileY, Renderable model, byte config, int key, int tileX, int extra) {
        if (model == null)
            return;
        TileOverlay groundDecoration = new TileOverlay();
        groundDecoration.model = model;
        groundDecoration.extra = extra;
        groundDecoration.worldX = tileX * 128 + 64;
        groundDecoration.worldY = tileY * 128 + 64;
        groundDecoration.height = height;
        groundDecoration.key = key;
        groundDecoration.config = config;
        if (tiles[plane][tileX][tileY] == null)
            tiles[plane][tileX][tileY] = new Tile(plane, tileX, tileY);
        tiles[plane][tileX][tileY].groundDecoration = groundDecoration;
    }

    /**
     * Sets the cell's ground item stack of up to three models at the tile centre. The elevation is
     * the greatest height of any shape on the tile whose model is a Model, or 0 if there is none.
     * propagateTile draws a stack with elevation 0 together with the ground, and any other stack
     * after the shapes, offset by its elevation. The elevation is taken once here, so shapes added
     * or removed later do not change it.
     */
    public final void addGroundItems(int tileX, int key, Renderable first, int centerZ, Renderable second, Renderable third, int plane, int tileY) {
        Decal items = new Decal();
        items.third = third;
        items.centerX = tileX * 128 + 64;
        items.centerY = tileY * 128 + 64;
        items.centerZ = centerZ;
        items.key = key;
        items.first = first;
        items.second = second;
        int maxHeight = 0;
        Tile tile = tiles[plane][tileX][tileY];
        if (tile != null) {
            for (int i = 0; i < tile.shapeCount; i++) {
                if (tile.shapes[i].model instanceof Model) {
                    int height = tile.shapes[i].model.height;
                    if (height > maxHeight)
                        maxHeight = height;
                }
            }
        }
        items.elevation = maxHeight;
        if (tiles[plane][tileX][tileY] == null)
            tiles[plane][tileX][tileY] = new Tile(plane, tileX, tileY);
        tiles[plane][tileX][tileY].groundItems = items;
    }

    /**
     * Sets the cell's wall: two models at the tile centre, each with its own face mask. The call
     * is ignored only when both models are null. propagateTile matches faceMask and altFaceMask
     * against the camera-sector tables to decide which model draws before the tile's shapes and
     * which after.
     */
    public final void addWall(int faceMask, Renderable primary, int key, int tileY, byte config, int tileX, Renderable secondary, int height, int altFaceMask, int plane, int extra) {
        if (primary == null && secondary == null)
            return;
        TileSprite wall = new TileSprite();
        wall.key = key;
        wall.config = config;
        wall.centerX = tileX * 128 + 64;
        wall.centerY = tileY * 128 + 64;
        wall.centerZ = height;
        wall.primary = primary;
        wall.secondary = secondary;
        wall.extra = extra;
        wall.faceMask = faceMask;
        wall.altFaceMask = altFaceMask;
        for (int lowerPlane = plane; lowerPlane >= 0; lowerPlane--) {
            if (tiles[lowerPlane][tileX][tileY] == null)
                tiles[lowerPlane][tileX][tileY] = new Tile(lowerPlane, tileX, tileY);
        }
        tiles[plane][tileX][tileY].wall = wall;
    }

    /**
     * Sets the cell's wall decoration at the tile centre plus the given offsets; for example tile
     * 10 with offsetX -40 gives x 1304. propagateTile matches orientationMask against the sector
     * masks, and the 0x100 and 0x200 bits select the two diagonal halves, which are drawn using
     * the offset tables.
     */
    public final void addWallDecal(int key, int tileY, int orientation, int plane, int offsetX, int height, Renderable model, int tileX, byte config, int offsetY, int orientationMask) {
        if (model == null)
            return;
        SoundEnvelope wallDecoration = new SoundEnvelope();
        wallDecoration.key = key;
        wallDecoration.config = config;
        wallDecoration.worldX = tileX * 128 + 64 + offsetX;
        wallDecoration.worldY = tileY * 128 + 64 + offsetY;
        wallDecoration.height = height;
        wallDecoration.model = model;
        wallDecoration.orientationMask = orientationMask;
        wallDecoration.orientation = orientation;
        for (int lowerPlane = plane; lowerPlane >= 0; lowerPlane--) {
            if (tiles[lowerPlane][tileX][tileY] == null)
                tiles[lowerPlane][tileX][tileY] = new Tile(lowerPlane, tileX, tileY);
        }
        tiles[plane][tileX][tileY].wallDecoration = wallDecoration;
    }

    /**
     * Places a shape covering spanX by spanY tiles from (tileX, tileY) at the centre of that
     * footprint, tileX * 128 + 64 * spanX; tile 10 with span 2 gives x 1408, the border between
     * tiles 10 and 11. A null model succeeds without placing anything. The shape is not recorded
     * for flushPending. Returns false when the footprint leaves the grid or a covered tile has no
     * free shape slot.
     */
    public final boolean tryPlaceShape(int key, byte config, int height, int spanY, Renderable model, int spanX, int plane, int rotation, int tileY, int tileX, int extra) {
        if (model == null)
            return true;
        return placeEntry(plane, tileX, tileY, spanX, spanY, tileX * 128 + 64 * spanX, tileY * 128 + 64 * spanY, height, model, rotation, false, key, config, extra);
    }

    /**
     * Places a shape given by a world position and a half-size, and records it for flushPending.
     * The box worldX ± halfSize can grow by one tile on the sides the yaw points to, and is then
     * converted to tile bounds by dividing by 128. The shape itself is still drawn at worldX,
     * worldY with the yaw as its rotation, config 0 and extra 0.
     */
    public final boolean tryPlaceBlock(int plane, int yaw, int height, int key, int worldY, int halfSize, int worldX, Renderable model, boolean extendForward) {
        if (model == null)
            return true;
        int minX = worldX - halfSize;
        int minY = worldY - halfSize;
        int maxX = worldX + halfSize;
        int maxY = worldY + halfSize;
        // Yaw runs 0 to 2047 per turn and the ranges overlap, so diagonal yaws grow two sides. For
        // yaw 768 both 640 < yaw < 1408 and 128 < yaw < 896 hold, which adds 128 to maxY and
        // subtracts 128 from minX; for yaw 1024 only maxY grows.
        if (extendForward) {
            if (yaw > 640 && yaw < 1408)
                maxY += 128;
            if (yaw > 1152 && yaw < 1920)
                maxX += 128;
            if (yaw > 1664 || yaw < 384)
                minY -= 128;
            if (yaw > 128 && yaw < 896)
                minX -= 128;
        }
        // Example: worldX 1000 with halfSize 64 gives 936..1064, which is tiles 7 to 8, so the
        // span becomes 2.
        minX /= 128;
        minY /= 128;
        maxX /= 128;
        maxY /= 128;
        return placeEntry(plane, minX, minY, maxX - minX + 1,
                  maxY - minY + 1, worldX, worldY, height, model,
                  yaw, true, key, (byte) 0, 0);
    }

    /**
     * Places a shape over the inclusive tile range startX..endX by startY..endY and records it for
     * flushPending. A null model counts as success; false comes only from placeEntry failing.
     */
    public final boolean tryPlaceArea(int plane, int worldY, Renderable model, int rotation, int endY, int worldX, int height, int startX, int endX, int key, int startY) {
        if (model != null
            && !(placeEntry(plane, startX, startY, endX - startX + 1,
                            endY - startY + 1, worldX, worldY, height,
                            model, rotation, true, key, (byte) 0, 0)))
            return false;
        return true;
    }

    /**
     * Inserts one SpriteData into every tile of the footprint, or into none. The first pass checks
     * that every cell is on the grid and that each existing tile still has a free entry in its
     * shapes array. Only after that are tiles created and the shape added, so a failure never
     * leaves a partly placed shape. Each covered tile also stores an edge mask that tells which of
     * its sides the same shape continues across.
     */
    private boolean placeEntry(int plane, int tileX, int tileY, int spanX, int spanY, int worldX, int worldY, int height, Renderable model, int rotation, boolean trackPending, int key, byte config, int extra) {
        for (int x = tileX; x < tileX + spanX; x++) {
            for (int y = tileY; y < tileY + spanY; y++) {
                // Any cell off the 104 by 104 grid rejects the whole placement.
                if (x < 0 || y < 0 || x >= sizeX || y >= sizeY)
                    return false;
                Tile target = tiles[plane][x][y];
                // A tile that does not exist yet passes this check; the second pass creates it.
                if (target != null && target.shapeCount >= target.shapes.length)
                    return false;
            }
        }
        SpriteData sprite = new SpriteData();
        sprite.key = key;
        sprite.config = config;
        sprite.plane = plane;
        sprite.worldX = worldX;
        sprite.worldY = worldY;
        sprite.extra = extra;
        sprite.height = height;
        sprite.model = model;
        sprite.rotation = rotation;
        sprite.minTileX = tileX;
        sprite.minTileY = tileY;
        sprite.maxTileX = tileX + spanX - 1;
        sprite.maxTileY = tileY + spanY - 1;
        for (int x = tileX; x < tileX + spanX; x++) {
            for (int y = tileY; y < tileY + spanY; y++) {
                // Edge bits for this cell within the footprint: 1 if the shape continues to x - 1,
                // 4 to x + 1, 8 to y - 1 and 2 to y + 1. For a 2 by 1 shape at (5, 7), tile (5, 7)
                // gets 4 and tile (6, 7) gets 1; a single-tile shape gets 0.
                int edges = 0;
                if (x > tileX)
                    edges++;
                if (x < tileX + spanX - 1)
                    edges += 4;
                if (y > tileY)
                    edges += 8;
                if (y < tileY + spanY - 1)
                    edges += 2;
                // As in the other placements, makes sure this cell has a tile on every plane from
                // this one down to 0.
                for (int lowerPlane = plane; lowerPlane >= 0; lowerPlane--) {
                    if (tiles[lowerPlane][x][y] == null)
                        tiles[lowerPlane][x][y] = new Tile(lowerPlane, x, y);
                }
                Tile tile = tiles[plane][x][y];
                tile.shapes[tile.shapeCount] = sprite;
                tile.shapeMasks[tile.shapeCount] = edges;
                // combinedMask is the OR of all shape masks on the tile, and propagateTile uses it
                // to let joined tiles draw their ground together. unplaceShape rebuilds it on
                // removal, because an OR cannot be undone.
                tile.combinedMask |= edges;
                tile.shapeCount++;
            }
        }
        // pendingShapes holds 5000 entries; flushPending empties it.
        if (trackPending)
            pendingShapes[pendingCount++] = sprite;
        return true;
    }

    /**
     * Takes a shape out of every tile in its footprint, on the shape's own plane. On each tile the
     * first matching entry is removed by shifting later entries down one place, which keeps shapes
     * and shapeMasks aligned, and the freed last slot is nulled. Cells whose tile is missing are
     * skipped. The shape object itself is not changed.
     */
    private void unplaceShape(SpriteData sprite) {
        for (int x = sprite.minTileX; x <= sprite.maxTileX; x++) {
            for (int y = sprite.minTileY; y <= sprite.maxTileY; y++) {
                Tile tile = tiles[sprite.plane][x][y];
                if (tile == null) {
                    continue;
                }
                for (int i = 0; i < tile.shapeCount; i++) {
                    if (tile.shapes[i] == sprite) {
                        tile.shapeCount--;
                        for (int j = i; j < tile.shapeCount; j++) {
                            tile.shapes[j] = tile.shapes[j + 1];
                            tile.shapeMasks[j] = tile.shapeMasks[j + 1];
                        }
                        tile.shapes[tile.shapeCount] = null;
                        break;
                    }
                }
                // Rebuilds the combined mask from the remaining entries; with no shapes left it
                // ends at 0.
                tile.combinedMask = 0;
                for (int i = 0; i < tile.shapeCount; i++) {
                    tile.combinedMask |= tile.shapeMasks[i];
                }
            }
        }
    }

    // Pulls the wall decoration's offset towards the tile centre; scale is in sixteenths.
    public final void scaleWallDecalOffset(int tileY, int scale, int tileX, int plane) {
        Tile tile = tiles[plane][tileX][tileY];
        if (tile == null)
            return;
        SoundEnvelope wallDecoration = tile.wallDecoration;
        if (wallDecoration != null) {
            int centerX = tileX * 128 + 64;
            int centerY = tileY * 128 + 64;
            // Scales the offset from the tile centre by scale / 16 using integer division. An
            // offset of 40 at scale 8 becomes 20, and scale 16 leaves the offset unchanged.
            wallDecoration.worldX = centerX + (wallDecoration.worldX - centerX) * scale / 16;
            wallDecoration.worldY = centerY + (wallDecoration.worldY - centerY) * scale / 16;
        }
    }

    /**
     * Clears the cell's wall if the tile exists; the wall decoration and the shapes are untouched.
     */
    public final void removeWall(int tileX, int plane, int tileY, byte check) {
        Tile tile = tiles[plane][tileX][tileY];
        if (check != -119)
            blinking = !blinking;
        if (tile != null)
            tile.wall = null;
    }

    /**
     * Clears only the wall decoration; the wall itself stays.
     */
    public final void removeWallDecal(int tileY, int plane, int tileX) {
        Tile tile = tiles[plane][tileX][tileY];
        if (tile != null)
            tile.wallDecoration = null;
    }

    /**
     * Removes, from every tile it covers, the first shape on this tile whose key holds the value 2
     * in bits 29 and 30 and whose footprint starts at this cell. Other shapes, and shapes that
     * only pass over this cell, stay. Nothing happens if no shape matches.
     */
    public final void removeShape(int plane, int tileX, int tileY) {
        Tile tile = tiles[plane][tileX][tileY];
        if (tile == null)
            return;
        for (int i = 0; i < tile.shapeCount; i++) {
            SpriteData shape = tile.shapes[i];
            if ((shape.key >> 29 & 0x3) == 2
                && shape.minTileX == tileX
                && shape.minTileY == tileY) {
                unplaceShape(shape);
                return;
            }
        }
    }

    /**
     * Clears the ground decoration but leaves the ground items.
     */
    public final void removeGroundDecoration(int plane, int tileY, int tileX) {
        Tile tile = tiles[plane][tileX][tileY];
        if (tile == null)
            return;
        tile.groundDecoration = null;
    }

    /**
     * Clears the whole item stack of the cell.
     */
    public final void removeGroundItems(int plane, int tileX, int tileY) {
        Tile tile = tiles[plane][tileX][tileY];
        if (tile != null)
            tile.groundItems = null;
    }

    /**
     * Null when the tile or its wall is missing.
     */
    public final TileSprite getWall(int plane, int tileX, int tileY) {
        Tile tile = tiles[plane][tileX][tileY];
        if (tile == null)
            return null;
        return tile.wall;
    }

    public final SoundEnvelope getWallDecal(int tileX, int tileY, int plane) {
        Tile tile = tiles[plane][tileX][tileY];
        if (tile == null)
            return null;
        return tile.wallDecoration;
    }

    /**
     * Returns the same shape that removeShape would remove: the first one with value 2 in key bits
     * 29 and 30 that is anchored at this cell, or null.
     */
    public final SpriteData getShape(int tileX, int tileY, int plane) {
        Tile tile = tiles[plane][tileX][tileY];
        if (tile == null)
            return null;
        for (int i = 0; i < tile.shapeCount; i++) {
            SpriteData shape = tile.shapes[i];
            if ((shape.key >> 29 & 0x3) == 2
                && shape.minTileX == tileX
                && shape.minTileY == tileY)
                return shape;
        }
        return null;
    }

    public final TileOverlay getGroundDecoration(int tileY, int tileX, int plane) {
        Tile tile = tiles[plane][tileX][tileY];
        if (tile != null && tile.groundDecoration != null)
            return tile.groundDecoration;
        return null;
    }

    /**
     * Returns 0 when the tile or wall is missing, which is the same value as a wall whose key is
     * 0.
     */
    public final int getWallKey(int plane, int tileX, int tileY) {
        Tile tile = tiles[plane][tileX][tileY];
        if (tile != null && tile.wall != null)
            return tile.wall.key;
        return 0;
    }

    public final int getWallDecalKey(int plane, int tileX, int tileY) {
        Tile tile = tiles[plane][tileX][tileY];
        if (tile != null && tile.wallDecoration != null)
            return tile.wallDecoration.key;
        return 0;
    }

    /**
     * Matches on the same key bits and anchor cell as getShape, and returns 0 when nothing
     * matches.
     */
    public final int getShapeKey(int plane, int tileX, int tileY) {
        Tile tile = tiles[plane][tileX][tileY];
        if (tile == null)
            return 0;
        for (int i = 0; i < tile.shapeCount; i++) {
            SpriteData shape = tile.shapes[i];
            if ((shape.key >> 29 & 0x3) == 2 && shape.minTileX == tileX && shape.minTileY == tileY)
                return shape.key;
        }
        return 0;
    }

    public final int getGroundDecorationKey(int plane, int tileX, int tileY) {
        Tile tile = tiles[plane][tileX][tileY];
        if (tile != null && tile.groundDecoration != null)
            return tile.groundDecoration.key;
        return 0;
    }

    /**
     * Looks up the config byte of whichever object on the tile has exactly this key, trying the
     * wall, the wall decoration, the ground decoration and then the shapes, so the first match
     * wins if keys repeat. The & 0xff gives the byte as 0..255, so a stored -1 returns 255 and -1
     * stays free to mean no tile or no match. Ground items are not searched.
     */
    public final int getConfig(int plane, int tileX, int tileY, int key) {
        Tile tile = tiles[plane][tileX][tileY];
        if (tile == null)
            return -1;
        if (tile.wall != null && tile.wall.key == key)
            return tile.wall.config & 0xff;
        if (tile.wallDecoration != null && tile.wallDecoration.key == key)
            return tile.wallDecoration.config & 0xff;
        if (tile.groundDecoration != null && tile.groundDecoration.key == key)
            return tile.groundDecoration.config & 0xff;
        for (int i = 0; i < tile.shapeCount; i++) {
            if (tile.shapes[i].key == key)
                return tile.shapes[i].config & 0xff;
        }
        return -1;
    }

    /**
     * Lights every wall, shape and ground decoration model on every tile, after merging its vertex
     * normals with those of touching models so that joined surfaces shade smoothly. On each tile a
     * model's merges come before its light call. The first two parameters arrive as lightY, lightX
     * but are passed on to light in x, y order.
     */
    public final void applyLighting(int lightY, int lightX, int lightZ) {
        int ambient = 100;
        int contrast = 5500;
        // The contrast scales with the light vector's length: for (-50, -10, -50) the squares sum
        // to 5100, the root is 71 and 5500 * 71 >> 8 gives 1525.
        int magnitude = (int) Math.sqrt(lightX * lightX + lightY * lightY + lightZ * lightZ);
        int scaledContrast = contrast * magnitude >> 8;
        for (int plane = 0; plane < planes; plane++) {
            for (int x = 0; x < sizeX; x++) {
                for (int y = 0; y < sizeY; y++) {
                    Tile tile = tiles[plane][x][y];
                    if (tile != null) {
                        TileSprite wall = tile.wall;
                        // Only models that have normals are merged and lit, and the casts require
                        // these renderables to be Model instances.
                        if (wall != null && wall.primary != null && wall.primary.normals != null) {
                            mergeNearbyNormals(plane, 1, 1, x, y, (Model) wall.primary);
                            if (wall.secondary != null && wall.secondary.normals != null) {
                                mergeNearbyNormals(plane, 1, 1, x, y, (Model) wall.secondary);
                                // A wall's two models are merged with each other without hiding
                                // faces, after each has been merged with its surroundings.
                                mergeNormals((Model) wall.primary, (Model) wall.secondary, 0, 0, 0, false);
                                ((Model) wall.secondary).light(ambient, scaledContrast, lightX, lightY, lightZ);
                            }
                            ((Model) wall.primary).light(ambient, scaledContrast, lightX, lightY, lightZ);
                        }
                        // A shape covering several tiles is in the list of each covered tile, so
                        // it is merged and lit once for each of them, with tileX and tileY set to
                        // that cell.
                        for (int i = 0; i < tile.shapeCount; i++) {
                            SpriteData shape = tile.shapes[i];
                            if (shape != null && shape.model != null && shape.model.normals != null) {
                                mergeNearbyNormals(plane, shape.maxTileX - shape.minTileX + 1,
                                                   shape.maxTileY - shape.minTileY + 1, x, y, (Model) shape.model);
                                ((Model) shape.model).light(ambient, scaledContrast, lightX, lightY, lightZ);
                            }
                        }
                        TileOverlay groundDecoration = tile.groundDecoration;
                        if (groundDecoration != null && groundDecoration.model.normals != null) {
                            // Ground decorations merge only with other ground decorations, and the
                            // merge hides faces on shared seams.
                            mergeGroundDecorationNormals(x, plane, (Model) groundDecoration.model, y);
                            ((Model) groundDecoration.model).light(ambient, scaledContrast, lightX, lightY, lightZ);
                        }
                    }
                }
            }
        }
    }

    /**
     * Merges with the ground decorations of four neighbours: x + 1, y + 1, and both diagonals that
     * include x + 1. Because applyLighting visits every cell, these four directions cover each
     * pair of touching cells exactly once. The offsets are 128 along the stepped axes, which moves
     * this model's vertices into the neighbour's frame. Neighbours beyond the grid edge are
     * skipped.
     */
    private void mergeGroundDecorationNormals(int tileX, int plane, Model model, int tileY) {
        if (tileX < sizeX - 1) {
            Tile tile = tiles[plane][tileX + 1][tileY];
            if (tile != null && tile.groundDecoration != null && tile.groundDecoration.model.normals != null)
                mergeNormals(model, (Model) tile.groundDecoration.model, 128, 0, 0, true);
        }
        if (tileY < sizeY - 1) {
            Tile tile = tiles[plane][tileX][tileY + 1];
            if (tile != null && tile.groundDecoration != null && tile.groundDecoration.model.normals != null)
                mergeNormals(model, (Model) tile.groundDecoration.model, 0, 0, 128, true);
        }
        if (tileX < sizeX - 1 && tileY < sizeY - 1) {
            Tile tile = tiles[plane][tileX + 1][tileY + 1];
            if (tile != null && tile.groundDecoration != null && tile.groundDecoration.model.normals != null)
                mergeNormals(model, (Model) tile.groundDecoration.model, 128, 0, 128, true);
        }
        if (tileX < sizeX - 1 && tileY > 0) {
            Tile tile = tiles[plane][tileX + 1][tileY - 1];
            if (tile != null && tile.groundDecoration != null && tile.groundDecoration.model.normals != null)
                mergeNormals(model, (Model) tile.groundDecoration.model, 128, 0, -128, true);
        }
    }

    /**
     * Merges a model covering spanX by spanY tiles from (tileX, tileY) with the walls and shapes
     * around it, first on its own plane and then on the plane above, and skips the plane above
     * when it would be past the top plane. Offsets move this model's vertices into each
     * neighbour's frame: for a one-tile wall the centres differ by (x - tileX) * 128 + (1 - spanX)
     * * 64, so a one-tile model beside a wall at x + 1 uses 128. heightMap is read at x + 1 and y
     * + 1.
     */
    private void mergeNearbyNormals(int plane, int spanX, int spanY, int tileX, int tileY, Model model) {
        boolean first = true;
        int startX = tileX;
        int endX = tileX + spanX;
        int startY = tileY - 1;
        int endY = tileY + spanY;
        // On its own plane only some cells are used: the column just past the footprint, the row
        // just past it, and the row before it except that row's first column. Cells inside the
        // footprint are never merged with the model. Only merges on the model's own plane hide
        // shared faces. On the plane above, the scan widens by one column to tileX - 1 and takes
        // every cell.
        for (int level = plane; level <= plane + 1; level++) {
            if (level != planes) {
                for (int x = startX; x <= endX; x++) {
                    if (x >= 0 && x < sizeX) {
                        for (int y = startY; y <= endY; y++) {
                            if (y >= 0 && y < sizeY && (!first || x >= endX || y >= endY || y < tileY && x != tileX)) {
                                Tile tile = tiles[level][x][y];
                                if (tile != null) {
                                    // dy is the average of the other cell's four corners minus
                                    // that of the model's cell; corners 100, 104, 108 and 112 give
                                    // 106 against a flat 100, so dy is 6.
                                    int dy = (heightMap[level][x][y] + heightMap[level][x + 1][y] + heightMap[level][x][y + 1]
                                              + heightMap[level][x + 1][y + 1]) / 4 - (heightMap[plane][tileX][tileY]
                                              + heightMap[plane][tileX + 1][tileY] + heightMap[plane][tileX][tileY + 1]
                                              + heightMap[plane][tileX + 1][tileY + 1]) / 4;
                                    TileSprite wall = tile.wall;
                                    if (wall != null && wall.primary != null && wall.primary.normals != null)
                                        mergeNormals(model, (Model) wall.primary, (x - tileX) * 128 + (1 - spanX) * 64, dy,
                                                     (y - tileY) * 128 + (1 - spanY) * 64, first);
                                    if (wall != null && wall.secondary != null && wall.secondary.normals != null)
                                        mergeNormals(model, (Model) wall.secondary, (x - tileX) * 128 + (1 - spanX) * 64, dy,
                                                     (y - tileY) * 128 + (1 - spanY) * 64, first);
                                    for (int i = 0; i < tile.shapeCount; i++) {
                                        SpriteData shape = tile.shapes[i];
                                        if (shape != null && shape.model != null && shape.model.normals != null) {
                                            int shapeSpanX = shape.maxTileX - shape.minTileX + 1;
                                            int shapeSpanY = shape.maxTileY - shape.minTileY + 1;
                                            // For a shape, its own span enters the difference
                                            // between centres: (minTileX - tileX) * 128 +
                                            // (shapeSpanX - spanX) * 64.
                                            mergeNormals(model, (Model) shape.model,
                                                         (shape.minTileX - tileX) * 128 + (shapeSpanX - spanX) * 64, dy,
                                                         (shape.minTileY - tileY) * 128 + (shapeSpanY - spanY) * 64, first);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                startX--;
                first = false;
            }
        }
    }

    // Shares normals between touching vertices of two models; with hideShared, faces lying fully on the seam are hidden.
    private void mergeNormals(Model model, Model other, int offsetX, int offsetY, int offsetZ, boolean hideShared) {
        // Any exception, such as a vertex index past the 10000-entry mark arrays, ends the merge
        // silently, and the sums already added are kept.
        try {
            // A fresh pass number marks the shared vertices of this call only, so the mark arrays
            // never need clearing; marks from earlier calls hold older numbers.
            passId++;
            int shared = 0;
            int[] otherX = other.verticesX;
            int otherCount = other.vertexCount;
            for (int v = 0; v < model.vertexCount; v++) {
                VertexNormal normal = model.normals[v];
                VertexNormal base = model.baseNormals[v];
                // Vertices whose base normal has magnitude 0 never share.
                if (base.magnitude != 0) {
                    // The vertex is shifted by the offsets into the other model's frame and first
                    // tested against that model's bounds; on y only other.maxY is compared.
                    int y = model.verticesY[v] - offsetY;
                    if (y <= other.maxY) {
                        int x = model.verticesX[v] - offsetX;
                        if (x >= other.minX && x <= other.maxX) {
                            int z = model.verticesZ[v] - offsetZ;
                            if (z >= other.minZ && z <= other.maxZ) {
                                for (int o = 0; o < otherCount; o++) {
                                    VertexNormal otherNormal = other.normals[o];
                                    VertexNormal otherBase = other.baseNormals[o];
                                    // On an exact position match each side adds the other's base
                                    // normal, so both end with the same sum, and the match is
                                    // counted.
                                    if (x == otherX[o] && z == other.verticesZ[o] && y == other.verticesY[o]
                                        && otherBase.magnitude != 0) {
                                        normal.x += otherBase.x;
                                        normal.y += otherBase.y;
                                        normal.z += otherBase.z;
                                        normal.magnitude += otherBase.magnitude;
                                        otherNormal.x += base.x;
                                        otherNormal.y += base.y;
                                        otherNormal.z += base.z;
                                        otherNormal.magnitude += base.magnitude;
                                        shared++;
                                        // vertexMarksA indexes this model's vertices and
                                        // vertexMarksB the other model's; each holds 10000
                                        // entries.
                                        vertexMarksA[v] = passId;
                                        vertexMarksB[o] = passId;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Hiding needs at least three shared vertices and applies only to faces whose three
            // corners were all marked in this call; such faces get type -1 in both models.
            if (shared >= 3 && hideShared) {
                for (int f = 0; f < model.faceCount; f++) {
                    if (vertexMarksA[model.facesA[f]] == passId && vertexMarksA[model.facesB[f]] == passId
                        && vertexMarksA[model.facesC[f]] == passId)
                        model.faceTypes[f] = -1;
                }
                for (int f = 0; f < other.faceCount; f++) {
                    if (vertexMarksB[other.facesA[f]] == passId && vertexMarksB[other.facesB[f]] == passId
                        && vertexMarksB[other.facesC[f]] == passId)
                        other.faceTypes[f] = -1;
                }
            }
        } catch (Exception exception) {
        }
    }

    // Fills a 4x4 block of the minimap pixel buffer (512 pixels wide) for one tile.
    public final void drawMinimapTile(int[] pixels, int offset, int plane, int tileX, int tileY) {
        // enabled selects the shaded path, which interpolates lightness across the 4 by 4 block;
        // otherwise every pixel takes a flat map colour.
        if (enabled) {
            Tile tile = tiles[plane][tileX][tileY];
            if (tile == null)
                return;
            Face face = tile.face;
            if (face != null) {
                // A face colour packs a hue in the bits above bit 6 and a 7-bit lightness in the
                // low bits. When color00 holds 12345678 the face goes to the flat mapColor branch
                // below.
                if (face.color00 != 12345678) {
                    // A mapColor of 0 draws nothing and leaves the buffer as it was.
                    if (face.mapColor == 0)
                        return;
                    int hue = face.color00 & ~0x7f;
                    int lightA = face.color01 & 0x7f;
                    int lightB = face.color11 & 0x7f;
                    int stepA = (face.color00 & 0x7f) - lightA;
                    int stepB = (face.color10 & 0x7f) - lightB;
                    // rowA and rowB hold the left and right lightness times 4. The left edge
                    // starts at color01's lightness and moves towards color00's, the right edge
                    // starts at color11's and moves towards color10's, one step per row.
                    int rowA = lightA << 2;
                    int rowB = lightB << 2;
                    for (int row = 0; row < 4; row++) {
                        // The columns blend the two edges at 0, 1/4, 1/2 and 3/4 of the way
                        // across, so with left 40 and right 80 the first row becomes 40, 50, 60
                        // and 70. + binds tighter than >>, and >> tighter than |, so the lightness
                        // is computed before it is joined to the hue.
                        pixels[offset] = Rasterizer.colorPalette[hue | rowA >> 2];
                        pixels[offset + 1] = Rasterizer.colorPalette[hue | rowA * 3 + rowB >> 4];
                        pixels[offset + 2] = Rasterizer.colorPalette[hue | rowA + rowB >> 3];
                        pixels[offset + 3] = Rasterizer.colorPalette[hue | rowA + rowB * 3 >> 4];
                        rowA += stepA;
                        rowB += stepB;
                        // The buffer is 512 pixels wide, so this moves down one row.
                        offset += 512;
                    }
                    return;
                }
                int color = face.mapColor;
                if (color == 0)
                    return;
                for (int row = 0; row < 4; row++) {
                    pixels[offset] = color;
                    pixels[offset + 1] = color;
                    pixels[offset + 2] = color;
                    pixels[offset + 3] = color;
                    offset += 512;
                }
                return;
            }
            TileLayout layout = tile.layout;
            if (layout == null)
                return;
            int underlay = layout.underlayColor;
            int overlay = layout.overlayColor;
            // subTileMasks gives, for each layout shape, which of the 16 cells of the 4 by 4 block
            // are overlay (1) and which are underlay (0). subTileOrders remaps the cell index for
            // each rotation: row 0 is unchanged, row 2 is reversed and rows 1 and 3 are the two
            // quarter turns. For rotation 1 the top-left pixel reads mask cell 12.
            int[] mask = subTileMasks[layout.shape];
            int[] order = subTileOrders[layout.rotation];
            int index = 0;
            // Shaded overlay: the overlay cells are filled first, then, if there is a visible
            // underlay, the block is walked again for the remaining cells.
            if (layout.overlay00 != 12345678) {
                int hue = layout.overlay00 & ~0x7f;
                int lightA = layout.overlay01 & 0x7f;
                int lightB = layout.overlay11 & 0x7f;
                int stepA = (layout.overlay00 & 0x7f) - lightA;
                int stepB = (layout.overlay10 & 0x7f) - lightB;
                int rowA = lightA << 2;
                int rowB = lightB << 2;
                for (int row = 0; row < 4; row++) {
                    if (mask[order[index++]] != 0)
                        pixels[offset] = Rasterizer.colorPalette[hue | rowA >> 2];
                    if (mask[order[index++]] != 0)
                        pixels[offset + 1] = Rasterizer.colorPalette[hue | rowA * 3 + rowB >> 4];
                    if (mask[order[index++]] != 0)
                        pixels[offset + 2] = Rasterizer.colorPalette[hue | rowA + rowB >> 3];
                    if (mask[order[index++]] != 0)
                        pixels[offset + 3] = Rasterizer.colorPalette[hue | rowA + rowB * 3 >> 4];
                    rowA += stepA;
                    rowB += stepB;
                    offset += 512;
                }
                if (underlay != 0 && layout.underlay00 != 12345678) {
                    // Rewinds the 4 rows just drawn (4 * 512 = 2048) and the 16 mask reads.
                    offset -= 2048;
                    index -= 16;
                    int underHue = layout.underlay00 & ~0x7f;
                    int underLightA = layout.underlay01 & 0x7f;
                    int underLightB = layout.underlay11 & 0x7f;
                    int underStepA = (layout.underlay00 & 0x7f) - underLightA;
                    int underStepB = (layout.underlay10 & 0x7f) - underLightB;
                    int underRowA = underLightA << 2;
                    int underRowB = underLightB << 2;
                    for (int row = 0; row < 4; row++) {
                        if (mask[order[index++]] == 0)
                            pixels[offset] = Rasterizer.colorPalette[underHue | underRowA >> 2];
                        if (mask[order[index++]] == 0)
                            pixels[offset + 1] = Rasterizer.colorPalette[underHue | underRowA * 3 + underRowB >> 4];
                        if (mask[order[index++]] == 0)
                            pixels[offset + 2] = Rasterizer.colorPalette[underHue | underRowA + underRowB >> 3];
                        if (mask[order[index++]] == 0)
                            pixels[offset + 3] = Rasterizer.colorPalette[underHue | underRowA + underRowB * 3 >> 4];
                        underRowA += underStepA;
                        underRowB += underStepB;
                        offset += 512;
                    }
                }
                return;
            }
            // Flat colours: with an underlay every cell is filled, overlay or underlay as its mask
            // cell says; without an underlay only the overlay cells are written.
            if (underlay != 0) {
                for (int row = 0; row < 4; row++) {
                    pixels[offset] = mask[order[index++]] != 0 ? overlay : underlay;
                    pixels[offset + 1] = mask[order[index++]] != 0 ? overlay : underlay;
                    pixels[offset + 2] = mask[order[index++]] != 0 ? overlay : underlay;
                    pixels[offset + 3] = mask[order[index++]] != 0 ? overlay : underlay;
                    offset += 512;
                }
                return;
            }
            for (int row = 0; row < 4; row++) {
                if (mask[order[index++]] != 0)
                    pixels[offset] = overlay;
                if (mask[order[index++]] != 0)
                    pixels[offset + 1] = overlay;
                if (mask[order[index++]] != 0)
                    pixels[offset + 2] = overlay;
                if (mask[order[index++]] != 0)
                    pixels[offset + 3] = overlay;
                offset += 512;
            }
            return;
        }
        // With enabled off only flat map colours are used, following the same rules as the flat
        // branches above.
        Tile tile = tiles[plane][tileX][tileY];
        if (tile == null)
            return;
        Face face = tile.face;
        if (face != null) {
            int color = face.mapColor;
            if (color == 0)
                return;
            for (int row = 0; row < 4; row++) {
                pixels[offset] = color;
                pixels[offset + 1] = color;
                pixels[offset + 2] = color;
                pixels[offset + 3] = color;
                offset += 512;
            }
            return;
        }
        TileLayout layout = tile.layout;
        if (layout == null)
            return;
        int underlay = layout.underlayColor;
        int overlay = layout.overlayColor;
        int[] mask = subTileMasks[layout.shape];
        int[] order = subTileOrders[layout.rotation];
        int index = 0;
        if (underlay != 0) {
            for (int row = 0; row < 4; row++) {
                pixels[offset] = mask[order[index++]] != 0 ? overlay : underlay;
                pixels[offset + 1] = mask[order[index++]] != 0 ? overlay : underlay;
                pixels[offset + 2] = mask[order[index++]] != 0 ? overlay : underlay;
                pixels[offset + 3] = mask[order[index++]] != 0 ? overlay : underlay;
                offset += 512;
            }
            return;
        }
        for (int row = 0; row < 4; row++) {
            if (mask[order[index++]] != 0)
                pixels[offset] = overlay;
            if (mask[order[index++]] != 0)
                pixels[offset + 1] = overlay;
            if (mask[order[index++]] != 0)
                pixels[offset + 2] = overlay;
            if (mask[order[index++]] != 0)
                pixels[offset + 3] = overlay;
            offset += 512;
        }
    }

    /**
     * Requests a ground pick at this screen point for the next drawScene. The result is reset to
     * -1, and drawQuad and drawPolygon set it for any ground triangle that contains the point, the
     * last one drawn winning. drawScene clears the request when it ends, so the result stays -1 if
     * no ground triangle covered the point.
     */
    public final void setPickPoint(int y, int x) {
        pickPending = true;
        pickY = y;
        pickX = x;
        pickedTileX = -1;
        pickedTileY = -1;
    }

    /**
     * Draws one frame from the camera at world (camX, camY) with height camZ. pitch must be
     * 128..383 and yaw 0..2047 so that the cache indices stay inside visibilityCache. maxPlane
     * limits tiles by their drawLevel and picks the occluder list.
     */
    public final void drawScene(int camX, int camY, int yaw, int camZ, int maxPlane, int pitch) {
        // Clamps the camera onto the grid, 0 to sizeX * 128 - 1, so 104 tiles allow values up to
        // 13311.
        if (camX < 0)
            camX = 0;
        else if (camX >= sizeX * 128)
            camX = sizeX * 128 - 1;
        if (camY < 0)
            camY = 0;
        else if (camY >= sizeY * 128)
            camY = sizeY * 128 - 1;
        // A new frame number invalidates the occlusionState cache and every shape's drawnFrame
        // mark at once, without clearing them.
        frameId++;
        sinPitch = Model.sinTable[pitch];
        cosPitch = Model.cosTable[pitch];
        sinYaw = Model.sinTable[yaw];
        cosYaw = Model.cosTable[yaw];
        // Selects the window computed for the nearest lower sampled angle; for example pitch 300
        // and yaw 1000 give [5][15].
        visibleWindow = visibilityCache[(pitch - 128) / 32][yaw / 64];
        cameraX = camX;
        cameraZ = camZ;
        cameraY = camY;
        centerTileX = camX / 128;
        centerTileY = camY / 128;
        TerrainScene.maxPlane = maxPlane;
        // The drawn area runs from centreTile - 25 up to but not including centreTile + 25,
        // clamped to the grid; the max bounds are exclusive.
        minTileX = centerTileX - 25;
        if (minTileX < 0)
            minTileX = 0;
        minTileY = centerTileY - 25;
        if (minTileY < 0)
            minTileY = 0;
        maxTileX = centerTileX + 25;
        if (maxTileX > sizeX)
            maxTileX = sizeX;
        maxTileY = centerTileY + 25;
        if (maxTileY > sizeY)
            maxTileY = sizeY;
        // Occluders must be collected after the camera, the centre tile and the window are set,
        // because their setup reads all three.
        collectActiveOccluders();
        visibleCount = 0;
        // Marks every tile in range. A tile is drawn when its drawLevel is at most maxPlane and
        // either the window says it can reach the screen or its corner height exceeds camZ by 2000
        // or more. queued means the ground step is still to do, and active means the tile is not
        // finished. visibleCount counts the active tiles, and propagateTile decrements it.
        for (int plane = minPlane; plane < planes; plane++) {
            Tile[][] planeTiles = tiles[plane];
            for (int x = minTileX; x < maxTileX; x++) {
                for (int y = minTileY; y < maxTileY; y++) {
                    Tile tile = planeTiles[x][y];
                    if (tile == null)
                        continue;
                    if (tile.drawLevel <= maxPlane
                        && (visibleWindow[x - centerTileX + 25][y - centerTileY + 25]
                            || heightMap[plane][x][y] - camZ >= 2000)) {
                        tile.queued = true;
                        tile.active = true;
                        tile.hasShapes = tile.shapeCount > 0;
                        visibleCount++;
                    } else {
                        tile.queued = false;
                        tile.active = false;
                        // Tiles left out also drop any diagonal wall held back in an earlier
                        // frame.
                        tile.edgeMask = 0;
                    }
                }
            }
        }
        // Starts floods from the edge of the window inward. Each step takes the four tiles
        // mirrored around the camera tile at offsets (±dx, ±dy), from ±25 down to the camera tile,
        // so far tiles are offered first. In this pass propagateTile follows its ordering rules,
        // and tiles it cannot finish yet wait for a neighbour to requeue them.
        for (int plane = minPlane; plane < planes; plane++) {
            Tile[][] planeTiles = tiles[plane];
            for (int dx = -25; dx <= 0; dx++) {
                int ax = centerTileX + dx;
                int bx = centerTileX - dx;
                // Skips a column offset when both mirrored columns are outside the drawn range.
                if (ax < minTileX && bx >= maxTileX)
                    continue;
                for (int dy = -25; dy <= 0; dy++) {
                    int ay = centerTileY + dy;
                    int by = centerTileY - dy;
                    if (ax >= minTileX) {
                        if (ay >= minTileY) {
                            Tile tile = planeTiles[ax][ay];
                            if (tile != null && tile.queued) {
                                propagateTile(tile, true);
                            }
                        }
                        if (by < maxTileY) {
                            Tile tile = planeTiles[ax][by];
                            if (tile != null && tile.queued) {
                                propagateTile(tile, true);
                            }
                        }
                    }
                    if (bx < maxTileX) {
                        if (ay >= minTileY) {
                            Tile tile = planeTiles[bx][ay];
                            if (tile != null && tile.queued) {
                                propagateTile(tile, true);
                            }
                        }
                        if (by < maxTileY) {
                            Tile tile = planeTiles[bx][by];
                            if (tile != null && tile.queued) {
                                propagateTile(tile, true);
                            }
                        }
                    }
                    // Once every active tile is finished the frame is done and the remaining loops
                    // are skipped.
                    if (visibleCount == 0) {
                        pickPending = false;
                        return;
                    }
                }
            }
        }
        // A second sweep with buffered false. For each tile still queued, propagateTile draws the
        // first tile taken without checking its lower and outer neighbours, which ends any wait
        // the first sweep left unresolved, and then continues under the normal rules.
        for (int plane = minPlane; plane < planes; plane++) {
            Tile[][] planeTiles = tiles[plane];
            for (int dx = -25; dx <= 0; dx++) {
                int ax = centerTileX + dx;
                int bx = centerTileX - dx;
                if (ax < minTileX && bx >= maxTileX)
                    continue;
                for (int dy = -25; dy <= 0; dy++) {
                    int ay = centerTileY + dy;
                    int by = centerTileY - dy;
                    if (ax >= minTileX) {
                        if (ay >= minTileY) {
                            Tile tile = planeTiles[ax][ay];
                            if (tile != null && tile.queued) {
                                propagateTile(tile, false);
                            }
                        }
                        if (by < maxTileY) {
                            Tile tile = planeTiles[ax][by];
                            if (tile != null && tile.queued) {
                                propagateTile(tile, false);
                            }
                        }
                    }
                    if (bx < maxTileX) {
                        if (ay >= minTileY) {
                            Tile tile = planeTiles[bx][ay];
                            if (tile != null && tile.queued) {
                                propagateTile(tile, false);
                            }
                        }
                        if (by < maxTileY) {
                            Tile tile = planeTiles[bx][by];
                            if (tile != null && tile.queued) {
                                propagateTile(tile, false);
                            }
                        }
                    }
                    if (visibleCount == 0) {
                        pickPending = false;
                        return;
                    }
                }
            }
        }
        // The pick request lasts only one frame.
        pickPending = false;
    }

    // Draws tiles outward from the given one, each only after its neighbours nearer the camera edge are done.
    private void propagateTile(Tile startTile, boolean buffered) {
        // The queue is static and is drained completely before this method returns, so each call
        // starts with it empty. A tile may sit in the queue several times; entries for inactive
        // tiles are ignored.
        floodQueue.addLast(startTile);
        while (true) {
            Tile tile = (Tile) floodQueue.takeHead();
            if (tile == null) {
                return;
            }
            // Each visit runs up to four steps: ground and walls while the tile is queued, the
            // held-back diagonal wall, the shapes, and finishing. A step that must wait uses
            // continue, leaving the tile for a neighbour to requeue.
            if (tile.active) {
                int tx = tile.tileX;
                int ty = tile.tileY;
                int plane = tile.plane;
                int basePlane = tile.basePlane;
                Tile[][] planeTiles = tiles[plane];
                if (tile.queued) {
                    if (buffered) {
                        // The ground waits while the tile below is still active, so lower planes
                        // are drawn first.
                        if (plane > 0) {
                            Tile lower = tiles[plane - 1][tx][ty];
                            if (lower != null && lower.active)
                                    continue;
                        }
                        // On each axis the neighbour farther from the camera must go first. While
                        // that neighbour is active it blocks as long as its ground is still
                        // queued, and after that it still blocks unless this tile's mask shows a
                        // shape crossing to it. The bit is 1 for x - 1, 4 for x + 1, 8 for y - 1
                        // and 2 for y + 1.
                        if (tx <= centerTileX && tx > minTileX) {
                            Tile adjacent = planeTiles[tx - 1][ty];
                            if (adjacent != null && adjacent.active && (adjacent.queued || (tile.combinedMask & 0x1) == 0))
                                    continue;
                        }
                        if (tx >= centerTileX && tx < maxTileX - 1) {
                            Tile adjacent = planeTiles[tx + 1][ty];
                            if (adjacent != null && adjacent.active && (adjacent.queued || (tile.combinedMask & 0x4) == 0))
                                    continue;
                        }
                        if (ty <= centerTileY && ty > minTileY) {
                            Tile adjacent = planeTiles[tx][ty - 1];
                            if (adjacent != null && adjacent.active && (adjacent.queued || (tile.combinedMask & 0x8) == 0))
                                    continue;
                        }
                        if (ty >= centerTileY && ty < maxTileY - 1) {
                            Tile adjacent = planeTiles[tx][ty + 1];
                            if (adjacent != null && adjacent.active && (adjacent.queued || (tile.combinedMask & 0x2) == 0))
                                    continue;
                        }
                    } else
                        buffered = true;
                    // The ground step is now committed. With buffered false the checks above were
                    // skipped once, and every later tile in this call is checked again.
                    tile.queued = false;
                    // The tile moved under this one by dropTileLevel is drawn first, at plane-0
                    // heights: its ground, its wall's primary model and all its shapes, with no
                    // occlusion test on the models.
                    if (tile.below != null) {
                        Tile below = tile.below;
                        if (below.face != null) {
                            if (!isTileOccluded(0, tx, ty))
                                drawQuad(below.face, 0, sinPitch, cosPitch, sinYaw, cosYaw, tx, ty);
                        } else if (below.layout != null && !isTileOccluded(0, tx, ty))
                            drawPolygon(tx, sinPitch, sinYaw, below.layout, cosPitch, ty, cosYaw);
                        TileSprite wall = below.wall;
                        if (wall != null)
                            wall.primary.draw(0, sinPitch, cosPitch, sinYaw, cosYaw, wall.centerX - cameraX, wall.centerZ - cameraZ, wall.centerY - cameraY, wall.key, wall.extra);
                        for (int i = 0; i < below.shapeCount; i++) {
                            SpriteData shape = below.shapes[i];
                            if (shape != null)
                                shape.model.draw(shape.rotation, sinPitch, cosPitch, sinYaw, cosYaw, shape.worldX - cameraX, shape.height - cameraZ, shape.worldY - cameraY, shape.key, shape.extra);
                        }
                    }
                    // Records whether the ground was drawn. Ground decorations and items without
                    // elevation are drawn only then, so ground that is culled hides them as well.
                    int groundDrawn = 0;
                    if (tile.face != null) {
                        if (!isTileOccluded(basePlane, tx, ty)) {
                            groundDrawn++;
                            drawQuad(tile.face, basePlane, sinPitch, cosPitch, sinYaw, cosYaw, tx, ty);
                        }
                    } else if (tile.layout != null
                               && !isTileOccluded(basePlane, tx, ty)) {
                        groundDrawn++;
                        drawPolygon(tx, sinPitch, sinYaw, tile.layout, cosPitch, ty, cosYaw);
                    }
                    // The sector, 0..8, gives the camera's position relative to the tile: +0, +1
                    // or +2 as centerTileX is greater than, equal to or less than tx, and +0, +3
                    // or +6 as centerTileY is less than, equal to or greater than ty. The camera's
                    // own tile is sector 4, whose edgeMasks entry 255 has every bit set. Tables
                    // indexed by the sector pick which wall faces draw now (sectorMask) and which
                    // draw after the shapes (edgeCover).
                    int sector = 0;
                    int sectorMask = 0;
                    TileSprite wall = tile.wall;
                    SoundEnvelope wallDecoration = tile.wallDecoration;
                    if (wall != null || wallDecoration != null) {
                        if (centerTileX == tx)
                            sector++;
                        else if (centerTileX < tx)
                            sector += 2;
                        if (centerTileY == ty)
                            sector += 3;
                        else if (centerTileY > ty)
                            sector += 6;
                        sectorMask = edgeMasks[sector];
                        tile.edgeCover = cornerValues[sector];
                    }
                    if (wall != null) {
                        // A wall whose face bits meet cornerBits for this sector has its primary
                        // model held back. edgeMask picks two edge bits from the face (16 gives 3,
                        // 32 gives 6, 64 gives 12, any other gives 9), edgeValue comes from the
                        // sector table, and edgeInverse is the remaining bit. For faceMask 16 in
                        // sector 2, edgeValue is 2 and edgeInverse is 1. The held wall is drawn
                        // once the shapes on the edgeValue side are done.
                        if ((wall.faceMask
                             & cornerBits[sector]) != 0) {
                            if (wall.faceMask == 16) {
                                tile.edgeMask = 3;
                                tile.edgeValue = cornerMaskA[sector];
                                tile.edgeInverse = 3 - tile.edgeValue;
                            } else if (wall.faceMask == 32) {
                                tile.edgeMask = 6;
                                tile.edgeValue = cornerMaskB[sector];
                                tile.edgeInverse = 6 - tile.edgeValue;
                            } else if (wall.faceMask == 64) {
                                tile.edgeMask = 12;
                                tile.edgeValue = cornerMaskC[sector];
                                tile.edgeInverse = 12 - tile.edgeValue;
                            } else {
                                tile.edgeMask = 9;
                                tile.edgeValue = cornerMaskD[sector];
                                tile.edgeInverse = 9 - tile.edgeValue;
                            }
                        } else
                            tile.edgeMask = 0;
                        // The primary and secondary models each draw now when their own mask meets
                        // the sector mask and the wall is not hidden by an occluder.
                        if ((wall.faceMask & sectorMask) != 0
                            && !(isWallOccluded(basePlane, tx,
                                             ty, wall.faceMask)))
                            wall.primary.draw(0, sinPitch, cosPitch, sinYaw, cosYaw, wall.centerX - cameraX, wall.centerZ - cameraZ, wall.centerY - cameraY, wall.key, wall.extra);
                        if ((wall.altFaceMask & sectorMask) != 0 && !(isWallOccluded(basePlane, tx, ty, wall.altFaceMask)))
                            wall.secondary.draw(0, sinPitch, cosPitch, sinYaw, cosYaw, wall.centerX - cameraX, wall.centerZ - cameraZ, wall.centerY - cameraY, wall.key, wall.extra);
                    }
                    // A decoration draws now when its mask meets the sector mask. Otherwise its
                    // diagonal halves, bits 0x100 and 0x200, are tested in a frame flipped per
                    // orientation: x flips for orientations 1 and 2, y for 2 and 3. Each half
                    // draws now only when the camera is on one side of the diagonal, and the other
                    // side is left for the step after the shapes.
                    if (wallDecoration != null
                        && !isOccluded(basePlane, tx, ty,
                                          wallDecoration.model.height)) {
                        if ((wallDecoration.orientationMask & sectorMask) != 0)
                            wallDecoration.model.draw(wallDecoration.orientation, sinPitch, cosPitch, sinYaw, cosYaw, wallDecoration.worldX - cameraX, wallDecoration.height - cameraZ, wallDecoration.worldY - cameraY, wallDecoration.key, wallDecoration.extra);
                        else if ((wallDecoration.orientationMask & 0x300) != 0) {
                            int dx = wallDecoration.worldX - cameraX;
                            int dz = wallDecoration.height - cameraZ;
                            int dy = wallDecoration.worldY - cameraY;
                            int orientation = wallDecoration.orientation;
                            int localX;
                            if (orientation == 1 || orientation == 2)
                                localX = -dx;
                            else
                                localX = dx;
                            int localY;
                            if (orientation == 2 || orientation == 3)
                                localY = -dy;
                            else
                                localY = dy;
                            if ((wallDecoration.orientationMask & 0x100) != 0
                                && localY < localX) {
                                int x = dx
                                    + shapeOffsetsX[orientation];
                                int y = dy
                                    + shapeOffsetsY[orientation];
                                // Rotation orientation * 512 + 256 turns the half to sit between
                                // the axis directions; for orientation 1 that is 768, with offset
                                // (-53, -53).
                                wallDecoration.model.draw(orientation * 512 + 256, sinPitch, cosPitch, sinYaw, cosYaw, x, dz, y, wallDecoration.key, wallDecoration.extra);
                            }
                            if ((wallDecoration.orientationMask & 0x200) != 0 && localY > localX) {
                                int x = dx
                                    + shapeOffsetsX2[orientation];
                                int y = dy
                                    + shapeOffsetsY2[orientation];
                                // The other half turns a further 1024, wrapped to 0..2047:
                                // orientation 1 gives 1792, with offset (45, 45).
                                wallDecoration.model.draw((orientation * 512 + 1280 & 0x7ff), sinPitch, cosPitch, sinYaw, cosYaw, x, dz, y, wallDecoration.key, wallDecoration.extra);
                            }
                        }
                    }
                    if (groundDrawn != 0 && tile.groundDecoration != null) {
                        TileOverlay groundDecoration = tile.groundDecoration;
                        groundDecoration.model.draw(0, sinPitch, cosPitch, sinYaw, cosYaw, groundDecoration.worldX - cameraX, groundDecoration.height - cameraZ, groundDecoration.worldY - cameraY, groundDecoration.key, groundDecoration.extra);
                    }
                    if (groundDrawn != 0 && tile.groundItems != null) {
                        Decal items = tile.groundItems;
                        if (items.elevation == 0) {
                            if (items.first != null)
                                items.first.draw(0, sinPitch, cosPitch, sinYaw, cosYaw, items.centerX - cameraX, items.centerZ - cameraZ, items.centerY - cameraY, items.key, items.extra);
                            if (items.second != null)
                                items.second.draw(0, sinPitch, cosPitch, sinYaw, cosYaw, items.centerX - cameraX, items.centerZ - cameraZ, items.centerY - cameraY, items.key, items.extra);
                            if (items.third != null)
                                items.third.draw(0, sinPitch, cosPitch, sinYaw, cosYaw, items.centerX - cameraX, items.centerZ - cameraZ, items.centerY - cameraY, items.key, items.extra);
                        }
                    }
                    // Queues the neighbours nearer the camera that share a multi-tile shape with
                    // this tile, so their ground can be drawn before the shape, which waits until
                    // none of its covered tiles is still queued.
                    int mask = tile.combinedMask;
                    if (mask != 0) {
                        if (tx < centerTileX && (mask & 0x4) != 0) {
                            Tile adjacent = planeTiles[tx + 1][ty];
                            if (adjacent != null && adjacent.active)
                                floodQueue.addLast(adjacent);
                        }
                        if (ty < centerTileY && (mask & 0x2) != 0) {
                            Tile adjacent = planeTiles[tx][ty + 1];
                            if (adjacent != null && adjacent.active)
                                floodQueue.addLast(adjacent);
                        }
                        if (tx > centerTileX && (mask & 0x1) != 0) {
                            Tile adjacent = planeTiles[tx - 1][ty];
                            if (adjacent != null && adjacent.active)
                                floodQueue.addLast(adjacent);
                        }
                        if (ty > centerTileY && (mask & 0x8) != 0) {
                            Tile adjacent = planeTiles[tx][ty - 1];
                            if (adjacent != null && adjacent.active)
                                floodQueue.addLast(adjacent);
                        }
                    }
                }
                // Draws the held-back diagonal wall once no shape on this tile that lies on the
                // held side is still undrawn this frame, then clears the hold.
                if (tile.edgeMask != 0) {
                    boolean objectsDrawn = true;
                    for (int i = 0; i < tile.shapeCount; i++) {
                        // A shape lies on the held side when its mask bits within edgeMask equal
                        // edgeValue.
                        if (tile.shapes[i].drawnFrame != frameId
                            && ((tile.shapeMasks[i]
                                 & tile.edgeMask)
                                == tile.edgeValue)) {
                            objectsDrawn = false;
                            break;
                        }
                    }
                    if (objectsDrawn) {
                        TileSprite wall = tile.wall;
                        if (!(isWallOccluded(basePlane, tx, ty, wall.faceMask)))
                            wall.primary.draw(0, sinPitch, cosPitch, sinYaw, cosYaw, wall.centerX - cameraX, wall.centerZ - cameraZ, wall.centerY - cameraY, wall.key, wall.extra);
                        tile.edgeMask = 0;
                    }
                }
                // The shape step. Every shape on the tile that is undrawn this frame is checked
                // across its footprint, and it waits while any covered tile's ground is still
                // queued or a diagonal wall on a covered tile blocks it. Ready shapes get an
                // ordering distance, and hasShapes stays true if any shape had to wait.
                if (tile.hasShapes) {
                    try {
                        int count = tile.shapeCount;
                        tile.hasShapes = false;
                        int cachedCount = 0;
                        for (int i = 0; i < count; i++) {
                            SpriteData shape = tile.shapes[i];
                            if (shape.drawnFrame != frameId) {
                                boolean waiting = false;
                                for (int x = shape.minTileX;
                                     x <= shape.maxTileX;
                                     x++) {
                                    for (int y = shape.minTileY;
                                         y <= shape.maxTileY;
                                         y++) {
                                        Tile covered = planeTiles[x][y];
                                        // A covered tile's ground is still to be drawn and would
                                        // paint over the shape, so the shape waits.
                                        if (covered.queued) {
                                            tile.hasShapes = true;
                                            waiting = true;
                                            break;
                                        }
                                        // A wall held back on a covered tile blocks the shape when
                                        // the shape's edge bits at that tile, masked by the wall's
                                        // edgeMask, equal this tile's edgeInverse.
                                        if (covered.edgeMask != 0) {
                                            int edges = 0;
                                            if (x > shape.minTileX)
                                                edges++;
                                            if (x < shape.maxTileX)
                                                edges += 4;
                                            if (y > shape.minTileY)
                                                edges += 8;
                                            if (y < shape.maxTileY)
                                                edges += 2;
                                            if ((edges & covered.edgeMask)
                                                == tile.edgeInverse) {
                                                tile.hasShapes = true;
                                                waiting = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (waiting)
                                        break;
                                }
                                if (!waiting) {
                                    // cachedShapes holds 100 entries. An exception here, such as
                                    // more ready shapes than that, is caught below and ends the
                                    // step with hasShapes false.
                                    cachedShapes[cachedCount++] = shape;
                                    // The distance is the larger of the two x extents from the
                                    // centre tile plus the larger of the two y extents: a shape
                                    // over x 45..46 and y 50..51 with the camera at (50, 50) gives
                                    // 5 + 1 = 6. It is never negative, because each footprint has
                                    // one side at or beyond the centre on each axis.
                                    int dx = centerTileX - shape.minTileX;
                                    int farDx = shape.maxTileX - centerTileX;
                                    if (farDx > dx)
                                        dx = farDx;
                                    int dy = centerTileY - shape.minTileY;
                                    int farDy = shape.maxTileY - centerTileY;
                                    if (farDy > dy)
                                        shape.cameraDistance = dx + farDy;
                                    else
                                        shape.cameraDistance = dx + dy;
                                }
                            }
                        }
                        // Draws the ready shapes farthest first. Each round picks the largest
                        // distance not yet drawn this frame, with ties going to the larger squared
                        // world distance from the camera, so nearer shapes paint over farther
                        // ones.
                        while (cachedCount > 0) {
                            int maxDistance = -50;
                            int farthest = -1;
                            for (int i = 0; i < cachedCount; i++) {
                                SpriteData shape = cachedShapes[i];
                                if (shape.drawnFrame != frameId) {
                                    if (shape.cameraDistance > maxDistance) {
                                        maxDistance = shape.cameraDistance;
                                        farthest = i;
                                    } else if (shape.cameraDistance == maxDistance) {
                                        int dx = shape.worldX - cameraX;
                                        int dy = (shape.worldY - cameraY);
                                        int otherDx = (cachedShapes[farthest].worldX - cameraX);
                                        int otherDy = (cachedShapes[farthest].worldY - cameraY);
                                        if (dx * dx + dy * dy > (otherDx * otherDx + otherDy * otherDy))
                                            farthest = i;
                                    }
                                }
                            }
                            if (farthest == -1)
                                break;
                            SpriteData shape = cachedShapes[farthest];
                            // The shape is marked drawn before the occlusion test, so a shape
                            // hidden by an occluder is also done for this frame and no other
                            // covered tile tries it again.
                            shape.drawnFrame = frameId;
                            if (!(isAreaOccluded(basePlane, shape.minTileX, shape.maxTileX, shape.minTileY, shape.maxTileY, shape.model.height)))
                                shape.model.draw(shape.rotation, sinPitch, cosPitch, sinYaw, cosYaw, shape.worldX - cameraX, shape.height - cameraZ, shape.worldY - cameraY, shape.key, shape.extra);
                            // Requeues the covered tiles that hold a held-back wall, and every
                            // other active covered tile, so their own steps can resume now that
                            // the shape is drawn.
                            for (int x = shape.minTileX;
                                 x <= shape.maxTileX;
                                 x++) {
                                for (int y = shape.minTileY;
                                     y <= shape.maxTileY;
                                     y++) {
                                    Tile covered = planeTiles[x][y];
                                    if (covered.edgeMask != 0)
                                        floodQueue.addLast(covered);
                                    else if ((x != tx || y != ty)
                                             && covered.active)
                                        floodQueue.addLast(covered);
                                }
                            }
                        }
                        // A shape is still waiting, so finishing is skipped; the tile comes back
                        // when a neighbour or a covered tile requeues it.
                        if (tile.hasShapes)
                            continue;
                    } catch (Exception exception) {
                        tile.hasShapes = false;
                    }
                }
                // Finishing waits until the neighbours farther from the camera on each axis are
                // finished and no diagonal wall is still held back.
                if (tile.active && tile.edgeMask == 0) {
                    if (tx <= centerTileX && tx > minTileX) {
                        Tile adjacent = planeTiles[tx - 1][ty];
                        if (adjacent != null && adjacent.active)
                            continue;
                    }
                    if (tx >= centerTileX && tx < maxTileX - 1) {
                        Tile adjacent = planeTiles[tx + 1][ty];
                        if (adjacent != null && adjacent.active)
                            continue;
                    }
                    if (ty <= centerTileY && ty > minTileY) {
                        Tile adjacent = planeTiles[tx][ty - 1];
                        if (adjacent != null && adjacent.active)
                            continue;
                    }
                    if (ty >= centerTileY && ty < maxTileY - 1) {
                        Tile adjacent = planeTiles[tx][ty + 1];
                        if (adjacent != null && adjacent.active)
                            continue;
                    }
                    // The tile is finished and no longer counted. Its late content follows: items
                    // with an elevation, offset by it, then the wall decoration and wall faces
                    // that edgeCover leaves for after the shapes.
                    tile.active = false;
                    visibleCount--;
                    Decal items = tile.groundItems;
                    if (items != null && items.elevation != 0) {
                        if (items.first != null)
                            items.first.draw(0, sinPitch, cosPitch, sinYaw, cosYaw, items.centerX - cameraX, items.centerZ - cameraZ - items.elevation, items.centerY - cameraY, items.key, items.extra);
                        if (items.second != null)
                            items.second.draw(0, sinPitch, cosPitch, sinYaw, cosYaw, items.centerX - cameraX, items.centerZ - cameraZ - items.elevation, items.centerY - cameraY, items.key, items.extra);
                        if (items.third != null)
                            items.third.draw(0, sinPitch, cosPitch, sinYaw, cosYaw, items.centerX - cameraX, items.centerZ - cameraZ - items.elevation, items.centerY - cameraY, items.key, items.extra);
                    }
                    if (tile.edgeCover != 0) {
                        SoundEnvelope wallDecoration = tile.wallDecoration;
                        if (wallDecoration != null
                            && !(isOccluded(basePlane, tx, ty,
                                               wallDecoration.model.height))) {
                            if ((wallDecoration.orientationMask
                                 & tile.edgeCover) != 0)
                                wallDecoration.model.draw(wallDecoration.orientation, sinPitch, cosPitch, sinYaw, cosYaw, wallDecoration.worldX - cameraX, wallDecoration.height - cameraZ, wallDecoration.worldY - cameraY, wallDecoration.key, wallDecoration.extra);
                            else if ((wallDecoration.orientationMask & 0x300) != 0) {
                                int dx = wallDecoration.worldX - cameraX;
                                int dz = wallDecoration.height - cameraZ;
                                int dy = wallDecoration.worldY - cameraY;
                                int orientation = wallDecoration.orientation;
                                int localX;
                                if (orientation == 1 || orientation == 2)
                                    localX = -dx;
                                else
                                    localX = dx;
                                int localY;
                                if (orientation == 2 || orientation == 3)
                                    localY = -dy;
                                else
                                    localY = dy;
                                // These conditions are the complements of the ones used before the
                                // shapes, so a half that was skipped there because of its side of
                                // the diagonal is drawn here.
                                if ((wallDecoration.orientationMask
                                     & 0x100) != 0
                                    && localY >= localX) {
                                    int x = (dx
                                                  + shapeOffsetsX[orientation]);
                                    int y = (dy
                                                  + shapeOffsetsY[orientation]);
                                    wallDecoration.model.draw(orientation * 512 + 256, sinPitch, cosPitch, sinYaw, cosYaw,
                                                   x, dz, y, wallDecoration.key,wallDecoration.extra);
                                }
                                if ((wallDecoration.orientationMask & 0x200) != 0
                                    && localY <= localX) {
                                    int x = (dx
                                                  + shapeOffsetsX2[orientation]);
                                    int y = (dy
                                                  + shapeOffsetsY2[orientation]);
                                    wallDecoration.model.draw((orientation * 512 + 1280
                                                    & 0x7ff),
                                                   sinPitch, cosPitch, sinYaw,cosYaw, x, dz,
                                                   y, wallDecoration.key,wallDecoration.extra);
                                }
                            }
                        }
                        TileSprite wall = tile.wall;
                        if (wall != null) {
                            if ((wall.altFaceMask
                                 & tile.edgeCover) != 0
                                && !(isWallOccluded(basePlane, tx, ty, wall.altFaceMask)))
                                wall.secondary.draw(0, sinPitch, cosPitch, sinYaw, cosYaw, wall.centerX - cameraX, wall.centerZ - cameraZ, wall.centerY - cameraY, wall.key, wall.extra);
                            if ((wall.faceMask
                                 & tile.edgeCover) != 0
                                && !(isWallOccluded(basePlane, tx, ty, wall.faceMask)))
                                wall.primary.draw(0, sinPitch, cosPitch, sinYaw, cosYaw, wall.centerX - cameraX, wall.centerZ - cameraZ, wall.centerY - cameraY, wall.key, wall.extra);
                        }
                    }
                    // Hands on to the tile above and to each neighbour nearer the camera, which
                    // may now pass their own waits.
                    if (plane < planes - 1) {
                        Tile above = tiles[plane + 1][tx][ty];
                        if (above != null && above.active)
                            floodQueue.addLast(above);
                    }
                    if (tx < centerTileX) {
                        Tile adjacent = planeTiles[tx + 1][ty];
                        if (adjacent != null && adjacent.active)
                            floodQueue.addLast(adjacent);
                    }
                    if (ty < centerTileY) {
                        Tile adjacent = planeTiles[tx][ty + 1];
                        if (adjacent != null && adjacent.active)
                            floodQueue.addLast(adjacent);
                    }
                    if (tx > centerTileX) {
                        Tile adjacent = planeTiles[tx - 1][ty];
                        if (adjacent != null && adjacent.active)
                            floodQueue.addLast(adjacent);
                    }
                    if (ty > centerTileY) {
                        Tile adjacent = planeTiles[tx][ty - 1];
                        if (adjacent != null && adjacent.active)
                            floodQueue.addLast(adjacent);
                    }
                }
            }
        }
    }

    /**
     * Draws a whole-tile ground face as two triangles. Corners are taken relative to the camera,
     * with tile x as x, tile y as the depth axis and heightMap as height, and are then turned by
     * yaw and pitch as in projectsInside. If any corner is nearer than 50 the whole tile is
     * skipped. Each triangle draws only when its screen winding gives a positive cross product,
     * which drops the back side.
     */
    private void drawQuad(Face face, int plane, int sinPitch, int cosPitch, int sinYaw, int cosYaw, int tileX, int tileY) {
        int x0 = (tileX << 7) - cameraX;
        int z0 = (tileY << 7) - cameraY;
        int x1 = x0 + 128;
        int z1 = z0 + 128;
        int y00 = heightMap[plane][tileX][tileY] - cameraZ;
        int y10 = heightMap[plane][tileX + 1][tileY] - cameraZ;
        int y11 = heightMap[plane][tileX + 1][tileY + 1] - cameraZ;
        int y01 = heightMap[plane][tileX][tileY + 1] - cameraZ;
        // Yaw then pitch rotation; the same formulas repeat for each of the four corners.
        int p00x = (z0 * sinYaw + x0 * cosYaw) >> 16;
        int rotZA = (z0 * cosYaw - x0 * sinYaw) >> 16;
        int p00y = (y00 * cosPitch - rotZA * sinPitch) >> 16;
        int p00z = (y00 * sinPitch + rotZA * cosPitch) >> 16;
        if (p00z < 50)
            return;
        int p10x = (z0 * sinYaw + x1 * cosYaw) >> 16;
        int rotZB = (z0 * cosYaw - x1 * sinYaw) >> 16;
        int p10y = (y10 * cosPitch - rotZB * sinPitch) >> 16;
        int p10z = (y10 * sinPitch + rotZB * cosPitch) >> 16;
        if (p10z < 50)
            return;
        int p11x = (z1 * sinYaw + x1 * cosYaw) >> 16;
        int rotZC = (z1 * cosYaw - x1 * sinYaw) >> 16;
        int p11y = (y11 * cosPitch - rotZC * sinPitch) >> 16;
        int p11z = (y11 * sinPitch + rotZC * cosPitch) >> 16;
        if (p11z < 50)
            return;
        int p01x = (z1 * sinYaw + x0 * cosYaw) >> 16;
        int rotZD = (z1 * cosYaw - x0 * sinYaw) >> 16;
        int p01y = (y01 * cosPitch - rotZD * sinPitch) >> 16;
        int p01z = (y01 * sinPitch + rotZD * cosPitch) >> 16;
        if (p01z < 50)
            return;
        // Screen position from the rasterizer's centre plus the perspective divide.
        int s00x = Rasterizer.centerX + (p00x << projectionShift) / p00z;
        int s00y = Rasterizer.centerY + (p00y << projectionShift) / p00z;
        int s10x = Rasterizer.centerX + (p10x << projectionShift) / p10z;
        int s10y = Rasterizer.centerY + (p10y << projectionShift) / p10z;
        int s11x = Rasterizer.centerX + (p11x << projectionShift) / p11z;
        int s11y = Rasterizer.centerY + (p11y << projectionShift) / p11z;
        int s01x = Rasterizer.centerX + (p01x << projectionShift) / p01z;
        int s01y = Rasterizer.centerY + (p01y << projectionShift) / p01z;
        Rasterizer.flags = 0;
        if ((s11x - s01x) * (s10y - s01y) - (s11y - s01y) * (s10x - s01x) > 0) {
            // clipped tells the rasterizer whether any vertex lies left of 0 or right of
            // clipWidth.
            Rasterizer.clipped = s11x < 0 || s01x < 0 || s10x < 0 || s11x > PixelRenderer.clipWidth || s01x > PixelRenderer.clipWidth || s10x > PixelRenderer.clipWidth;
                  if (pickPending
                      && isInTriangle(pickX, pickY, s11y, s01y, s10y, s11x, s01x, s10x)) {
                          pickedTileX = tileX;
                          pickedTileY = tileY;
                      }
                  // An untextured face skips a triangle whose colour is 12345678. A textured face
                  // is texture-mapped in full detail; in low detail it uses the textureColors
                  // entry for its texture, shaded by each vertex colour through adjustBrightness.
                  if (face.texture == -1) {
                          if (face.color11 != 12345678) {
                            Rasterizer.drawTriangle(s11y, s01y, s10y, s11x, s01x, s10x, face.color11, face.color01, face.color10);
                        }
                    } else {
                        if (!lowDetail) {
                                // For a flat face both triangles use corners 00, 10 and 01 as the
                                // texture frame, so the texture lines up across the tile;
                                // otherwise this triangle uses its own corners.
                                if (face.flat) {
                                        Rasterizer.drawTriangle(s11y, s01y, s10y, s11x, s01x, s10x, face.color11, face.color01, face.color10, p00x, p10x, p01x, p00y, p10y, p01y, p00z, p10z, p01z, face.texture);
                                    } else {
                                        Rasterizer.drawTriangle(s11y, s01y, s10y, s11x, s01x, s10x, face.color11, face.color01, face.color10, p11x, p01x, p10x, p11y, p01y, p10y, p11z, p01z, p10z, face.texture);
                                    }
                            } else {
                                int textureColor = textureColors[face.texture];
                                Rasterizer.drawTriangle(s11y, s01y, s10y, s11x, s01x, s10x, adjustBrightness(textureColor, face.color11), adjustBrightness(textureColor, face.color01), adjustBrightness(textureColor, face.color10));
                            }
                    }
              }
        if ((s00x - s10x) * (s01y - s10y) - (s00y - s10y) * (s01x - s10x) > 0) {
            Rasterizer.clipped = s00x < 0 || s10x < 0 || s01x < 0 || s00x > PixelRenderer.clipWidth || s10x > PixelRenderer.clipWidth || s01x > PixelRenderer.clipWidth;
            if (pickPending
                && isInTriangle(pickX, pickY, s00y, s10y, s01y, s00x, s10x, s01x)) {
                pickedTileX = tileX;
                pickedTileY = tileY;
            }
            if (face.texture == -1) {
                if (face.color00 != 12345678)
                    Rasterizer.drawTriangle(s00y, s10y, s01y, s00x, s10x, s01x, face.color00, face.color10, face.color01);
            } else if (!lowDetail)
                Rasterizer.drawTriangle(s00y, s10y, s01y, s00x, s10x, s01x, face.color00, face.color10, face.color01, p00x, p10x, p01x, p00y, p10y, p01y, p00z, p10z, p01z, face.texture);
            else {
                int textureColor = textureColors[face.texture];
                Rasterizer.drawTriangle(s00y, s10y, s01y, s00x, s10x, s01x, adjustBrightness(textureColor, face.color00), adjustBrightness(textureColor, face.color10), adjustBrightness(textureColor, face.color01));
            }
        }
    }

    /**
     * Draws a shaped ground layout from its sample points and face index lists, transforming the
     * points as drawQuad does and storing them in the static TileLayout scratch arrays, which are
     * shared, so only one layout can be drawn at a time. Any point nearer than 50 skips the whole
     * layout. View coordinates are stored only when the layout has textures.
     */
    private void drawPolygon(int tileX, int sinPitch, int sinYaw, TileLayout layout, int cosPitch, int tileY, int cosYaw) {
        int vertexCount = layout.sampleX.length;
        for (int v = 0; v < vertexCount; v++) {
            int vx = layout.sampleX[v] - cameraX;
            int vy = layout.sampleY[v] - cameraZ;
            int vz = layout.sampleZ[v] - cameraY;
            int rx = (vz * sinYaw + vx * cosYaw) >> 16;
            int rotZA = (vz * cosYaw - vx * sinYaw) >> 16;
            int ry = (vy * cosPitch - rotZA * sinPitch) >> 16;
            int rz = (vy * sinPitch + rotZA * cosPitch) >> 16;
            if (rz < 50)
                return;
            if (layout.faceTextures != null) {
                TileLayout.VIEW_X[v] = rx;
                TileLayout.VIEW_Y[v] = ry;
                TileLayout.VIEW_Z[v] = rz;
            }
            TileLayout.SCREEN_X[v] = Rasterizer.centerX + (rx << projectionShift) / rz;
            TileLayout.SCREEN_Y[v] = Rasterizer.centerY + (ry << projectionShift) / rz;
            TileLayout.DEPTH[v] = rz;
        }
        Rasterizer.flags = 0;
        int faceCount = layout.facePointA.length;
        for (int f = 0; f < faceCount; f++) {
            int a = layout.facePointA[f];
            int b = layout.facePointB[f];
            int c = layout.facePointC[f];
            int s0x = TileLayout.SCREEN_X[a];
            int s1x = TileLayout.SCREEN_X[b];
            int s2x = TileLayout.SCREEN_X[c];
            int s0y = TileLayout.SCREEN_Y[a];
            int s1y = TileLayout.SCREEN_Y[b];
            int s2y = TileLayout.SCREEN_Y[c];
            // The same back-face test, picking and colour rules as in drawQuad; 12345678 in the
            // first colour skips the face.
            if ((s0x - s1x) * (s2y - s1y) - (s0y - s1y) * (s2x - s1x) > 0) {
                Rasterizer.clipped = s0x < 0 || s1x < 0 || s2x < 0 || s0x > PixelRenderer.clipWidth || s1x > PixelRenderer.clipWidth || s2x > PixelRenderer.clipWidth;
                if (pickPending && isInTriangle(pickX, pickY,s0y, s1y, s2y, s0x, s1x, s2x)) {
                    pickedTileX = tileX;
                    pickedTileY = tileY;
                }
                if (layout.faceTextures == null
                    || layout.faceTextures[f] == -1) {
                    if (layout.faceColorA[f] != 12345678) {
                        Rasterizer.drawTriangle(s0y, s1y, s2y, s0x, s1x, s2x,
                                                layout.faceColorA[f],
                                                layout.faceColorB[f],
                                                layout.faceColorC[f]);
                    }
                } else if (!lowDetail) {
                    // A uniform layout maps every face with points 0, 1 and 3 as the texture
                    // frame, so the texture stays continuous; otherwise each face uses its own
                    // corners.
                    if (layout.uniform)
                        Rasterizer.drawTriangle(s0y, s1y, s2y, s0x, s1x, s2x,
                                                layout.faceColorA[f],
                                                layout.faceColorB[f],
                                                layout.faceColorC[f],
                                                TileLayout.VIEW_X[0],
                                                TileLayout.VIEW_X[1],
                                                TileLayout.VIEW_X[3],
                                                TileLayout.VIEW_Y[0],
                                                TileLayout.VIEW_Y[1],
                                                TileLayout.VIEW_Y[3],
                                                TileLayout.VIEW_Z[0],
                                                TileLayout.VIEW_Z[1],
                                                TileLayout.VIEW_Z[3],
                                                layout.faceTextures[f]);
                    else
                        Rasterizer.drawTriangle(s0y, s1y, s2y, s0x, s1x, s2x,
                                                layout.faceColorA[f],
                                                layout.faceColorB[f],
                                                layout.faceColorC[f],
                                                TileLayout.VIEW_X[a],
                                                TileLayout.VIEW_X[b],
                                                TileLayout.VIEW_X[c],
                                                TileLayout.VIEW_Y[a],
                                                TileLayout.VIEW_Y[b],
                                                TileLayout.VIEW_Y[c],
                                                TileLayout.VIEW_Z[a],
                                                TileLayout.VIEW_Z[b],
                                                TileLayout.VIEW_Z[c],
                                                layout.faceTextures[f]);
                } else {
                    int textureColor = textureColors[layout.faceTextures[f]];
                    Rasterizer.drawTriangle(s0y, s1y, s2y, s0x, s1x, s2x,
                                            adjustBrightness(textureColor,
                                                             layout.faceColorA[f]),
                                            adjustBrightness(textureColor,
                                                             layout.faceColorB[f]),
                                            adjustBrightness(textureColor,
                                                             layout.faceColorC[f]));
                }
            }
        }
    }

    /**
     * Shades a low-detail texture colour: the lightness in the low 7 bits is scaled by (127 -
     * brightness) / 160 and clamped to 2..126, and bits 7 to 15 are kept. Lightness 80 with
     * brightness 47 gives 80 * 80 / 160 = 40.
     */
    private int adjustBrightness(int color, int brightness) {
        int level = (127 - brightness) * (color & 0x7f) / 160;
        if (level < 2)
            level = 2;
        else if (level > 126)
            level = 126;
        return (color & 0xff80) + level;
    }

    /**
     * Point-in-triangle test for picking. A bounding-box check rejects most points; after that the
     * point must lie strictly on the same side of all three edges, so points exactly on an edge
     * count as outside. The products are taken as long because multiplying two edge values can
     * overflow int.
     */
    private boolean isInTriangle(int px, int py, int y0, int y1, int y2, int x0, int x1, int x2) {
        if (py < y0 && py < y1 && py < y2)
            return false;
        if (py > y0 && py > y1 && py > y2)
            return false;
        if (px < x0 && px < x1 && px < x2)
            return false;
        if (px > x0 && px > x1 && px > x2)
            return false;
        int t0 = (py - y0) * (x1 - x0) - (px - x0) * (y1 - y0);
        int t1 = (py - y2) * (x0 - x2) - (px - x2) * (y0 - y2);
        int t2 = (py - y1) * (x2 - x1) - (px - x1) * (y2 - y1);
        if ((long) t0 * t2 > 0 && (long) t2 * t1 > 0)
            return true;
        return false;
    }

    /**
     * Builds the frame's active occluder list from the occluders on maxPlane. An occluder is used
     * only if one of its tiles lies in the visible window and the camera is more than 32 units off
     * its plane, or more than 128 for type 4. It then stores which side the camera is on and, for
     * each edge, the slope from camera to edge per unit of distance shifted left by 8, which
     * isPointOccluded uses to grow the box away from the camera.
     */
    private void collectActiveOccluders() {
        int count = occluderCounts[maxPlane];
        Interpolator[] planeOccluders = occluders[maxPlane];
        activeOccluderCount = 0;
        for (int idx = 0; idx < count; idx++) {
            Interpolator occluder = planeOccluders[idx];
            // Type 1 lies at a fixed x, so one window column, scanned along y, must be visible.
            if (occluder.type == 1) {
                int x = occluder.minTileX - centerTileX + 25;
                if (x < 0 || x > 50)
                    continue;
                int y = occluder.minTileY - centerTileY + 25;
                if (y < 0)
                    y = 0;
                int lastY = occluder.maxTileY - centerTileY + 25;
                if (lastY > 50)
                    lastY = 50;
                boolean visible = false;
                while (y <= lastY) {
                    if (visibleWindow[x][y++]) {
                        visible = true;
                        break;
                    }
                }
                if (!visible)
                    continue;
                // A camera x more than 32 past minX gives side 1, more than 32 before it gives
                // side 2, and anything closer skips the occluder. Example: camera y 500, minY 600
                // and a distance of 200 give edgeSlopeY1 = (100 << 8) / 200 = 128.
                int dist = cameraX - occluder.minX;
                if (dist > 32)
                    occluder.side = 1;
                else if (dist >= -32)
                    continue;
                else {
                    occluder.side = 2;
                    dist = -dist;
                }
                occluder.edgeSlopeY1 = (occluder.minY - cameraY << 8) / dist;
                occluder.edgeSlopeY2 = (occluder.maxY - cameraY << 8) / dist;
                occluder.edgeSlopeZ1 = (occluder.minZ - cameraZ << 8) / dist;
                occluder.edgeSlopeZ2 = (occluder.maxZ - cameraZ << 8) / dist;
                activeOccluders[activeOccluderCount++] = occluder;
            } else if (occluder.type == 2) {
                int y = occluder.minTileY - centerTileY + 25;
                if (y < 0 || y > 50)
                    continue;
                int x = occluder.minTileX - centerTileX + 25;
                if (x < 0)
                    x = 0;
                int lastX = occluder.maxTileX - centerTileX + 25;
                if (lastX > 50)
                    lastX = 50;
                boolean visible = false;
                while (x <= lastX) {
                    if (visibleWindow[x++][y]) {
                        visible = true;
                        break;
                    }
                }
                if (!visible)
                    continue;
                int dist = cameraY - occluder.minY;
                if (dist > 32)
                    occluder.side = 3;
                else if (dist >= -32)
                    continue;
                else {
                    occluder.side = 4;
                    dist = -dist;
                }
                occluder.edgeSlopeX1 = (occluder.minX - cameraX << 8) / dist;
                occluder.edgeSlopeX2 = (occluder.maxX - cameraX << 8) / dist;
                occluder.edgeSlopeZ1 = (occluder.minZ - cameraZ << 8) / dist;
                occluder.edgeSlopeZ2 = (occluder.maxZ - cameraZ << 8) / dist;
                activeOccluders[activeOccluderCount++] = occluder;
            } else if (occluder.type == 4) {
                int dist = occluder.minZ - cameraZ;
                if (dist > 128) {
                    int ya = occluder.minTileY - centerTileY + 25;
                    if (ya < 0)
                        ya = 0;
                    int yb = occluder.maxTileY - centerTileY + 25;
                    if (yb > 50)
                        yb = 50;
                    if (ya <= yb) {
                        int xa = occluder.minTileX - centerTileX + 25;
                        if (xa < 0)
                            xa = 0;
                        int xb = occluder.maxTileX - centerTileX + 25;
                        if (xb > 50)
                            xb = 50;
                        boolean visible = false;
                        for (int x = xa; x <= xb; x++) {
                            for (int y = ya; y <= yb; y++) {
                                if (visibleWindow[x][y]) {
                                    visible = true;
                                    break;
                                }
                            }
                            if (visible)
                                break;
                        }
                        if (visible) {
                            occluder.side = 5;
                            occluder.edgeSlopeX1 = (occluder.minX - cameraX << 8) / dist;
                            occluder.edgeSlopeX2 = (occluder.maxX - cameraX << 8) / dist;
                            occluder.edgeSlopeY1 = (occluder.minY - cameraY << 8) / dist;
                            occluder.edgeSlopeY2 = (occluder.maxY - cameraY << 8) / dist;
                            activeOccluders[activeOccluderCount++] = occluder;
                        }
                    }
                }
            }
        }
    }

    /**
     * Tile occlusion is cached per frame: a stored frameId means occluded, -frameId means visible,
     * and any other value means not yet tested. A tile is occluded only when all four corners,
     * pulled 1 unit inwards, are occluded.
     */
    private boolean isTileOccluded(int plane, int tileX, int tileY) {
        int state = occlusionState[plane][tileX][tileY];
        if (state == -frameId)
            return false;
        if (state == frameId)
            return true;
        int worldX = tileX << 7;
        int worldY = tileY << 7;
        if (isPointOccluded(worldX + 1, heightMap[plane][tileX][tileY],
                           worldY + 1)
            && isPointOccluded(worldX + 128 - 1,
                              heightMap[plane][tileX + 1][tileY],worldY + 1)
            && isPointOccluded(worldX + 128 - 1,
                              heightMap[plane][tileX + 1][tileY + 1],
                              worldY + 128 - 1)
            && isPointOccluded(worldX + 1, heightMap[plane][tileX][tileY + 1],
                              worldY + 128 - 1)) {
              occlusionState[plane][tileX][tileY] = frameId;
              return true;
          }
        occlusionState[plane][tileX][tileY] = -frameId;
        return false;
    }

    /**
     * Wall test, reached only when the tile's ground is occluded. Straight walls (masks 1, 2, 4
     * and 8) check both ends of their edge at baseZ, the ground height minus 1, when the camera is
     * on one side of the edge, at baseZ - 120 on planes above 0, and always at baseZ - 230. The
     * edges are x for 1, y + 128 for 2, x + 128 for 4 and y for 8. Diagonal walls (16, 32, 64,
     * 128) check the tile centre at baseZ - 238 and then one corner at baseZ - 230.
     */
    private boolean isWallOccluded(int plane, int tileX, int tileY, int wallMask) {
        if (isTileOccluded(plane, tileX, tileY)) {
            int x = tileX << 7;
            int y = tileY << 7;
            int baseZ = heightMap[plane][tileX][tileY] - 1;
            int midZ = baseZ - 120;
            int topZ = baseZ - 230;
            int peakZ = baseZ - 238;
            if (wallMask < 16) {
                if (wallMask == 1) {
                    if (x > cameraX) {
                        if (!isPointOccluded(x, baseZ, y))
                            return false;
                        if (!isPointOccluded(x, baseZ,
                                            y + 128))
                            return false;
                    }
                    if (plane > 0) {
                        if (!isPointOccluded(x, midZ, y))
                            return false;
                        if (!isPointOccluded(x, midZ,
                                            y + 128))
                            return false;
                    }
                    if ((isPointOccluded(x, topZ, y))
                        && (isPointOccluded(x, topZ,
                                           y + 128)))
                        return true;
                    return false;
                }
                if (wallMask == 2) {
                    if (y < cameraY) {
                        if (!isPointOccluded(x, baseZ,
                                            y + 128))
                            return false;
                        if (!isPointOccluded(x + 128, baseZ,
                                            y + 128))
                            return false;
                    }
                    if (plane > 0) {
                        if (!isPointOccluded(x, midZ,
                                            y + 128))
                            return false;
                        if (!isPointOccluded(x + 128, midZ,
                                            y + 128))
                            return false;
                    }
                    if ((isPointOccluded(x, topZ,
                                        y + 128))
                        && (isPointOccluded(x + 128, topZ,
                                           y + 128)))
                        return true;
                    return false;
                }
                if (wallMask == 4) {
                    if (x < cameraX) {
                        if (!isPointOccluded(x + 128, baseZ,
                                            y))
                            return false;
                        if (!isPointOccluded(x + 128, baseZ,
                                            y + 128))
                            return false;
                    }
                    if (plane > 0) {
                        if (!isPointOccluded(x + 128, midZ,
                                            y))
                            return false;
                        if (!isPointOccluded(x + 128, midZ,
                                            y + 128))
                            return false;
                    }
                    if ((isPointOccluded(x + 128, topZ,
                                        y))
                        && (isPointOccluded(x + 128, topZ,
                                           y + 128)))
                        return true;
                    return false;
                }
                if (wallMask == 8) {
                    if (y > cameraY) {
                        if (!isPointOccluded(x, baseZ, y))
                            return false;
                        if (!isPointOccluded(x + 128, baseZ,
                                            y))
                            return false;
                    }
                    if (plane > 0) {
                        if (!isPointOccluded(x, midZ, y))
                            return false;
                        if (!isPointOccluded(x + 128, midZ,
                                            y))
                            return false;
                    }
                    if ((isPointOccluded(x, topZ, y))
                        && (isPointOccluded(x + 128, topZ, y)))
                        return true;
                    return false;
                }
            }
            if (!isPointOccluded(x + 64, peakZ, y + 64))
                return false;
            if (wallMask == 16)
                return isPointOccluded(x, topZ, y + 128);
            if (wallMask == 32)
                return isPointOccluded(x + 128, topZ,y + 128);
            if (wallMask == 64)
                return isPointOccluded(x + 128, topZ, y);
            if (wallMask == 128)
                return isPointOccluded(x, topZ, y);
            else {
                // Any other mask prints a TextTable entry and counts as occluded.
                System.out.println(TextTable.instance.get(6497));
                return true;
            }
        }
        return false;
    }

    /**
     * Used for wall decorations: occluded when the tile is occluded and all four corners, offset
     * by the model height, are occluded too.
     */
    private boolean isOccluded(int plane, int tileX, int tileY, int height) {
        if (isTileOccluded(plane, tileX, tileY)) {
            int x = tileX << 7;
            int y = tileY << 7;
            return ((isPointOccluded(x + 1,
                                    heightMap[plane][tileX][tileY] - height,
                                    y + 1))
                    && (isPointOccluded(x + 128 - 1,
                                       heightMap[plane][tileX + 1][tileY] -height, y + 1))
                    && (isPointOccluded(x + 128 - 1,
                                       heightMap[plane][tileX + 1][tileY + 1]-height, y + 128 - 1))
                    && (isPointOccluded(x + 1,
                                       heightMap[plane][tileX][tileY + 1]-height, y + 128 - 1)));
        }
        return false;
    }

    /**
     * Shape test. A one-tile footprint uses the tile's own test plus its four corners offset by
     * the height. A larger footprint counts as visible at once if any covered tile is already
     * cached as visible this frame; otherwise four points around the footprint, at the start
     * tile's height offset by the model height, are tested. Covered tiles not yet tested this
     * frame do not count as visible here.
     */
    private boolean isAreaOccluded(int plane, int startX, int endX, int startY, int endY, int height) {
        if (startX == endX && startY == endY) {
            if (!isTileOccluded(plane, startX, startY))
                return false;
            int x = startX << 7;
            int y = startY << 7;
            return ((isPointOccluded(x + 1,
                                    heightMap[plane][startX][startY] - height,
                                    y + 1))
                    && (isPointOccluded(x + 128 - 1,
                                       (heightMap[plane][startX + 1][startY]-height), y + 1))
                    && (isPointOccluded(x + 128 - 1,
                                       (heightMap[plane][startX + 1][startY + 1]-height), y + 128 - 1))
                    && (isPointOccluded(x + 1,
                                       (heightMap[plane][startX][startY + 1]-height), y + 128 - 1)));
        }
        for (int x = startX; x <= endX; x++) {
            for (int y = startY; y <= endY; y++) {
                if (occlusionState[plane][x][y] == -frameId)
                    return false;
            }
        }
        int minX = (startX << 7) + 1;
        int minY = (startY << 7) + 2;
        int z = heightMap[plane][startX][startY] - height;
        if (!isPointOccluded(minX, z, minY))
            return false;
        int maxX = (endX << 7) - 1;
        if (!isPointOccluded(maxX, z, minY))
            return false;
        int maxY = (endY << 7) - 1;
        return ((isPointOccluded(minX, z, maxY))
                && (isPointOccluded(maxX, z, maxY)));
    }

    /**
     * True if any active occluder hides the point. For side 1 the point must lie beyond minX, away
     * from the camera, by dist, and the occluder's edges are moved outward by slope * dist >> 8;
     * with slope 128 and dist 100 the minY edge moves by 50. The other sides do the same along
     * their own axis.
     */
    private boolean isPointOccluded(int x, int z, int y) {
        for (int i = 0; i < activeOccluderCount; i++) {
            Interpolator occluder = activeOccluders[i];
            if (occluder.side == 1) {
                int dist = occluder.minX - x;
                if (dist > 0) {
                    int minY = occluder.minY + ((occluder.edgeSlopeY1 * dist) >> 8);
                    int maxY = occluder.maxY + ((occluder.edgeSlopeY2 * dist) >> 8);
                    int minZ = occluder.minZ + ((occluder.edgeSlopeZ1 * dist) >> 8);
                    int maxZ = occluder.maxZ + ((occluder.edgeSlopeZ2 * dist) >> 8);
                    if (y >= minY && y <= maxY && z >= minZ && z <= maxZ)
                        return true;
                }
            } else if (occluder.side == 2) {
                int dist = x - occluder.minX;
                if (dist > 0) {
                    int minY = occluder.minY + ((occluder.edgeSlopeY1 * dist) >> 8);
                    int maxY = occluder.maxY + ((occluder.edgeSlopeY2 * dist) >> 8);
                    int minZ = occluder.minZ + ((occluder.edgeSlopeZ1 * dist) >> 8);
                    int maxZ = occluder.maxZ + ((occluder.edgeSlopeZ2 * dist) >> 8);
                    if (y >= minY && y <= maxY && z >= minZ && z <= maxZ)
                        return true;
                }
            } else if (occluder.side == 3) {
                int dist = occluder.minY - y;
                if (dist > 0) {
                    int minX = occluder.minX + ((occluder.edgeSlopeX1 * dist) >> 8);
                    int maxX = occluder.maxX + ((occluder.edgeSlopeX2 * dist) >> 8);
                    int minZ = occluder.minZ + ((occluder.edgeSlopeZ1 * dist) >> 8);
                    int maxZ = occluder.maxZ + ((occluder.edgeSlopeZ2 * dist) >> 8);
                    if (x >= minX&& x <= maxX && z >= minZ && z <= maxZ)
                        return true;
                }
            } else if (occluder.side == 4) {
                int dist = y - occluder.minY;
                if (dist > 0) {
                    int minX = occluder.minX + ((occluder.edgeSlopeX1 * dist) >> 8);
                    int maxX = occluder.maxX + ((occluder.edgeSlopeX2 * dist) >> 8);
                    int minZ = occluder.minZ + ((occluder.edgeSlopeZ1 * dist) >> 8);
                    int maxZ = occluder.maxZ + ((occluder.edgeSlopeZ2 * dist) >> 8);
                    if (x >= minX && x <= maxX && z >= minZ && z <= maxZ)
                        return true;
                }
            } else if (occluder.side == 5) {
                int dist = z - occluder.minZ;
                if (dist > 0) {
                    int minX = occluder.minX + ((occluder.edgeSlopeX1 * dist) >> 8);
                    int maxX = occluder.maxX + ((occluder.edgeSlopeX2 * dist) >> 8);
                    int minY = occluder.minY + ((occluder.edgeSlopeY1 * dist) >> 8);
                    int maxY = occluder.maxY + ((occluder.edgeSlopeY2 * dist) >> 8);
                    if (x >= minX && x <= maxX && y >= minY && y <= maxY)
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * When true, drawMinimapTile uses shaded colours.
     */
    public static boolean enabled = true;
    private boolean blinking;
    /**
     * Four planes of 104 by 104 tiles, set in the constructor.
     */
    private final int planes;
    private final int sizeX;
    private final int sizeY;
    /**
     * Corner heights per plane, read at x + 1 and y + 1, so each plane must be at least 105 by
     * 105.
     */
    private final int[][][] heightMap;
    private final Tile[][][] tiles;
    /**
     * The lowest plane drawScene visits, set by initPlane; 0 until then.
     */
    private int minPlane;
    /**
     * Shapes recorded by tryPlaceBlock and tryPlaceArea, kept for flushPending.
     */
    private int pendingCount;
    private final SpriteData[] pendingShapes;
    /**
     * Per-frame occlusion cache indexed by plane and corner cell; see isTileOccluded.
     */
    private final int[][][] occlusionState;
    /**
     * Vertex marks for mergeNormals, compared with passId.
     */
    private final int[] vertexMarksA;
    private final int[] vertexMarksB;
    private int passId;
    /**
     * Minimap tables; see drawMinimapTile.
     */
    private final int[][] subTileMasks;
    private final int[][] subTileOrders;

    /**
     * Takes the shared height map and builds an empty scene; clearAll also resets the static
     * occluder lists.
     */
    public TerrainScene(int[][][] heights) {
        subTileMasks = (new int[][]
                        {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                         {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
                         {1, 0, 0, 0, 1, 1, 0, 0, 1, 1, 1, 0, 1, 1, 1, 1},
                         {1, 1, 0, 0, 1, 1, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0},
                         {0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 0, 1, 0, 0, 0, 1},
                         {0, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
                         {1, 1, 1, 0, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1},
                         {1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0},
                         {0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1, 1, 0, 0},
                         {1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 0, 0, 1, 1},
                         {1, 1, 1, 1, 1, 1, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0},
                         {0, 0, 0, 0, 0, 0, 1, 1, 0, 1, 1, 1, 0, 1, 1, 1},
                         {0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 1, 1, 1, 1}});
        subTileOrders = (new int[][]
                         {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15},
                          {12, 8, 4, 0, 13, 9, 5, 1, 14, 10, 6, 2, 15, 11, 7, 3},
                          {15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0},
                          {3, 7, 11, 15, 2, 6, 10, 14, 1, 5, 9, 13, 0, 4, 8, 12}});
        planes = 4;
        sizeX = 104;
        sizeY = 104;
        tiles = new Tile[planes][sizeX][sizeY];
        pendingShapes = new SpriteData[5000];
        occlusionState = new int[planes][sizeX + 1][sizeY + 1];
        vertexMarksA = new int[10000];
        vertexMarksB = new int[10000];
        heightMap = heights;
        blinking = true;
        clearAll();
    }

    /**
     * Sector tables for propagateTile, each indexed by the camera sector 0..8.
     */
    private static final int[] edgeMasks = { 19, 55, 38, 155, 255, 110, 137, 205, 76 };
    private static final int[] cornerBits = { 160, 192, 80, 96, 0, 144, 80, 48, 160 };
    private static final int[] cornerValues = { 76, 8, 137, 4, 0, 1, 38, 2, 19 };
    private static final int[] cornerMaskA = { 0, 0, 2, 0, 0, 2, 1, 1, 0 };
    private static final int[] cornerMaskB = { 2, 0, 0, 2, 0, 0, 0, 4, 4 };
    private static final int[] cornerMaskC = { 0, 4, 4, 8, 0, 0, 8, 0, 0 };
    private static final int[] cornerMaskD = { 1, 1, 0, 0, 0, 8, 0, 0, 8 };
    /**
     * Low-detail colour for each texture id, used in place of textures by drawQuad and
     * drawPolygon.
     */
    private static final int[] textureColors = { 41, 39248, 41, 4643, 41, 41, 41, 41, 41, 41, 41, 41, 41, 41, 41, 43086, 41, 41, 41, 41, 41, 41, 41, 8602, 41, 28992, 41, 41, 41, 41, 41, 5056, 41, 41, 41, 7079, 41, 41, 41, 41, 41, 41, 41, 41, 41, 41, 3131, 41, 41, 41 };
    /**
     * Per-frame draw state. These fields are static and shared by every instance, so only one
     * scene can draw at a time.
     */
    private static int visibleCount;
    private static int maxPlane;
    private static int frameId;
    private static int minTileX;
    private static int maxTileX;
    private static int minTileY;
    private static int maxTileY;
    private static int centerTileX;
    private static int centerTileY;
    private static int cameraX;
    private static int cameraZ;
    private static int cameraY;
    private static int sinPitch;
    private static int cosPitch;
    private static int sinYaw;
    private static int cosYaw;
    /**
     * Ready shapes of one tile in propagateTile; holds 100.
     */
    private static SpriteData[] cachedShapes = new SpriteData[100];
    /**
     * Textures are replaced by flat colours by default.
     */
    public static boolean lowDetail = true;
    /**
     * Offsets for the two halves of a diagonal wall decoration, one per orientation 0..3.
     */
    private static final int[] shapeOffsetsX = { 53, -53, -53, 53 };
    private static final int[] shapeOffsetsY = { -53, -53, 53, 53 };
    private static final int[] shapeOffsetsX2 = { -45, 45, 45, -45 };
    private static final int[] shapeOffsetsY2 = { 45, 45, -45, -45 };
    /**
     * Pick request and result; see setPickPoint.
     */
    private static boolean pickPending;
    private static int pickX;
    private static int pickY;
    public static int pickedTileX = -1;
    public static int pickedTileY = -1;
    private static final int planeCount;
    private static int[] occluderCounts;
    private static Interpolator[][] occluders;
    private static int activeOccluderCount;
    /**
     * Occluders that passed collectActiveOccluders this frame, at most 500.
     */
    private static final Interpolator[] activeOccluders = new Interpolator[500];
    private static LinkedQueue floodQueue = new LinkedQueue();
    /**
     * Built by computeVisibility and indexed [pitch step][yaw step][x][y].
     */
    private static boolean[][][][] visibilityCache = new boolean[8][32][51][51];
    private static boolean[][] visibleWindow;
    private static int halfWidth;
    private static int halfHeight;
    private static int clipLeft;
    private static int clipTop;
    private static int clipRight;
    private static int clipBottom;
    /**
     * Perspective scale given as a shift: 9 multiplies by 512 before the divide by depth.
     */
    public static int projectionShift = 9;

    static {
        // Four occluder lists of 500 entries each.
        planeCount = 4;
        occluderCounts = new int[planeCount];
        occluders = new Interpolator[planeCount][500];
    }
}
