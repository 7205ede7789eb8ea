final class TerrainScene {
    public static final void addSelectionEntry(int i, int i_8_, int i_9_, int i_10_, int i_11_, int i_12_, int i_13_, int i_14_) {
        Interpolator interpolator = new Interpolator();
        interpolator.minTileX = i_8_ / 128;
        interpolator.maxTileX = i_10_ / 128;
        interpolator.maxTileY = i_13_ / 128;
        interpolator.minTileY = i_11_ / 128;
        interpolator.kind = i_14_;
        interpolator.minX = i_8_;
        interpolator.maxX = i_10_;
        interpolator.maxY = i_13_;
        interpolator.minY = i_11_;
        interpolator.minZ = i_12_;
        interpolator.maxZ = i_9_;
        tileBuckets[i][tileCounts[i]++] = interpolator;
    }

    // Precomputes, for each pitch and yaw step, which tiles around the camera can reach the screen.
    public static final void computeVisibility(int i, int i_15_, int i_16_, int i_17_, int[] is) {
        clipLeft = 0;
        clipTop = 0;
        clipRight = i_16_;
        clipBottom = i_17_;
        halfWidth = i_16_ / 2;
        halfHeight = i_17_ / 2;
        boolean[][][][] bools = new boolean[9][32][53][53];
        for (int i_18_ = 128; i_18_ <= 384; i_18_ += 32) {
            for (int i_19_ = 0; i_19_ < 2048; i_19_ += 64) {
                sinYaw = Model.sinTable[i_18_];
                cosYaw = Model.cosTable[i_18_];
                sinPitch = Model.sinTable[i_19_];
                cosPitch = Model.cosTable[i_19_];
                int i_20_ = (i_18_ - 128) / 32;
                int i_21_ = i_19_ / 64;
                for (int i_22_ = -26; i_22_ <= 26; i_22_++) {
                    for (int i_23_ = -26; i_23_ <= 26; i_23_++) {
                        int i_24_ = i_22_ * 128;
                        int i_25_ = i_23_ * 128;
                        boolean bool = false;
                        for (int i_26_ = -i; i_26_ <= i_15_; i_26_ += 128) {
                            if (projectsInside(is[i_20_] + i_26_,i_25_, i_24_)) {
                                bool = true;
                                break;
                            }
                        }
                        bools[i_20_][i_21_][i_22_ + 25 + 1][i_23_ + 25 + 1] = bool;
                    }
                }
            }
        }
        for (int i_27_ = 0; i_27_ < 8; i_27_++) {
            for (int i_28_ = 0; i_28_ < 32; i_28_++) {
                for (int i_29_ = -25; i_29_ < 25; i_29_++) {
                    for (int i_30_ = -25; i_30_ < 25; i_30_++) {
                        boolean bool = false;
                        for (int i_31_ = -1; i_31_ <= 1; i_31_++) {
                            for (int i_32_ = -1; i_32_ <= 1; i_32_++) {
                                if (bools[i_27_][i_28_][i_29_ + i_31_ + 25 + 1][i_30_ + i_32_ + 25 + 1])
                                    {
                                    bool = true;
                                    break;
                                }
                                if (bools[i_27_][(i_28_ + 1) % 31][i_29_ + i_31_ + 25 + 1][i_30_ + i_32_ + 25 + 1])
                                    {
                                    bool = true;
                                    break;
                                }
                                if (bools[i_27_ + 1][i_28_][i_29_ + i_31_ + 25 + 1][i_30_ + i_32_ + 25 + 1]) {
                                    bool = true;
                                    break;
                                }
                                if (bools[i_27_ + 1][(i_28_ + 1) % 31][i_29_ + i_31_ + 25 + 1][i_30_ + i_32_ + 25 + 1])
                                    {
                                    bool = true;
                                    break;
                                }
                            }
                            if (bool)
                                break;
                        }
                        visibilityCache[i_27_][i_28_][i_29_ + 25][i_30_ + 25] = bool;
                    }
                }
            }
        }
    }

    private static boolean projectsInside(int i, int i_33_, int i_34_) {
        int i_35_ = (i_33_ * sinPitch + i_34_ * cosPitch) >> 16;
        int i_36_ = (i_33_ * cosPitch - i_34_ * sinPitch) >> 16;
        int i_37_ = (i * sinYaw + i_36_ * cosYaw) >> 16;
        int i_38_ = (i * cosYaw - i_36_ * sinYaw) >> 16;
        if (i_37_ < 50 || i_37_ > 3500)
            return false;
        int i_39_ = halfWidth + (i_35_ << projectionShift) / i_37_;
        int i_40_ = halfHeight + (i_38_ << projectionShift) / i_37_;
        if (i_39_ < clipLeft || i_39_ > clipRight
            || i_40_ < clipTop || i_40_ > clipBottom)
            return false;
        return true;
    }

    public static final void dispose() {
        cachedShapes = null;
        tileCounts = null;
        tileBuckets = null;
        floodQueue = null;
        visibilityCache = null;
        visibleWindow = null;
    }

    public final void flushPending() {
        for (int i = 0; i < pendingCount; i++) {
            unplaceShape(pendingShapes[i]);
            pendingShapes[i] = null;
        }
        pendingCount = 0;
    }

    public final void clearAll() {
        for (int i = 0; i < planes; i++) {
            for (int i_41_ = 0; i_41_ < sizeX; i_41_++) {
                for (int i_42_ = 0; i_42_ < sizeY; i_42_++)
                    tiles[i][i_41_][i_42_] = null;
            }
        }
        for (int i = 0; i < planeCount; i++) {
            for (int i_43_ = 0; i_43_ < tileCounts[i]; i_43_++)
                tileBuckets[i][i_43_] = null;
            tileCounts[i] = 0;
        }
        for (int i = 0; i < pendingCount; i++)
            pendingShapes[i] = null;
        pendingCount = 0;
        for (int i = 0; i < cachedShapes.length; i++)
            cachedShapes[i] = null;
    }

    public final void initPlane(int i) {
        minPlane = i;
        for (int i_44_ = 0; i_44_ < sizeX; i_44_++) {
            for (int i_45_ = 0; i_45_ < sizeY; i_45_++) {
                if (tiles[i][i_44_][i_45_] == null)
                    tiles[i][i_44_][i_45_] = new Tile(i, i_44_, i_45_);
            }
        }
    }

    public final void dropTileLevel(int i, int i_46_) {
        Tile tile = tiles[0][i_46_][i];
        for (int i_47_ = 0; i_47_ < 3; i_47_++) {
            Tile tile_48_ = tiles[i_47_][i_46_][i] = tiles[i_47_ + 1][i_46_][i];
            if (tile_48_ != null) {
                tile_48_.plane--;
                for (int i_49_ = 0; i_49_ < tile_48_.shapeCount; i_49_++) {
                    SpriteData shape = tile_48_.shapes[i_49_];
                    if ((shape.paddingBottom >> 29 & 0x3) == 2
                        && shape.frameCount == i_46_
                        && shape.atlasIndex == i)
                        shape.originX--;
                }
            }
        }
        if (tiles[0][i_46_][i] == null)
            tiles[0][i_46_][i] = new Tile(0, i_46_, i);
        tiles[0][i_46_][i].neighbor = tile;
        tiles[3][i_46_][i] = null;
    }

    public final void setTileFlag(int i, int i_50_, int i_51_, int i_52_) {
        if (tiles[i][i_50_][i_51_] != null)
            tiles[i][i_50_][i_51_].level = i_52_;
    }

    public final void addShape(int i, int i_53_, int i_54_, int i_55_, int i_56_, int i_57_, int i_58_, int i_59_, int i_60_, int i_61_, int i_62_, int i_63_, int i_64_, int i_65_, int i_66_, int i_67_, int i_68_, int i_69_, int i_70_, int i_71_) {
        if (i_55_ == 0) {
            Face face = new Face(i_62_,i_63_, i_64_, i_65_, -1, i_70_, false);
              for (int i_72_ = i; i_72_ >= 0; i_72_--) {
                  if (tiles[i_72_][i_53_][i_54_] == null)
                    tiles[i_72_][i_53_][i_54_] = new Tile(i_72_, i_53_, i_54_);
              }
              tiles[i][i_53_][i_54_].face = face;
          } else if (i_55_ == 1) {
              Face face = new Face(i_66_, i_67_, i_68_,i_69_, i_57_, i_71_, (i_58_ == i_59_
                                              && i_58_ == i_60_
                                              && i_58_ == i_61_));
              for (int i_73_ = i; i_73_ >= 0; i_73_--) {
                  if (tiles[i_73_][i_53_][i_54_] == null)
                      tiles[i_73_][i_53_][i_54_] = new Tile(i_73_, i_53_, i_54_);
              }
              tiles[i][i_53_][i_54_].face = face;
          } else {
              TileLayout layout = new TileLayout(i_54_, i_66_, i_65_, i_60_, i_57_, i_68_, i_56_, i_62_,i_70_, i_64_, i_61_, i_59_, i_58_, i_55_, i_69_,i_67_, i_63_, i_53_, i_71_);
              for (int i_74_ = i; i_74_ >= 0; i_74_--) {
                  if (tiles[i_74_][i_53_][i_54_] == null)
                      tiles[i_74_][i_53_][i_54_] = new Tile(i_74_, i_53_, i_54_);
              }
              tiles[i][i_53_][i_54_].layout = layout;
          }

    }

    public final void addTileOverlay(int i, int i_75_, int i_76_, Renderable shape, byte i_78_, int i_79_, int i_80_, int i_81_) {
        if (shape == null)
            return;
        TileOverlay segment = new TileOverlay();
        segment.shape = shape;
        segment.stepCount = i_81_;
        segment.endLevel = i_80_ * 128 + 64;
        segment.midLevel = i_76_ * 128 + 64;
        segment.startLevel = i_75_;
        segment.repeatCount = i_79_;
        segment.flags = i_78_;
        if (tiles[i][i_80_][i_76_] == null)
            tiles[i][i_80_][i_76_] = new Tile(i, i_80_, i_76_);
        tiles[i][i_80_][i_76_].overlay = segment;
    }

    public final void addTileSprite(int off, int shadeA, Renderable first, int centerZ, Renderable second, Renderable third, int plane, int tileY) {
        Decal decal = new Decal();
        decal.third = third;
        decal.centerX = off * 128 + 64;
        decal.centerY = tileY * 128 + 64;
        decal.centerZ = centerZ;
        decal.shadeA = shadeA;
        decal.first = first;
        decal.second = second;
        int maxLevel = 0;
        Tile tile = tiles[plane][off][tileY];
        if (tile != null) {
            for (int shape = 0; shape < tile.shapeCount; shape++) {
                if (tile.shapes[shape].texture instanceof Model) {
                    int level = ((Model) tile.shapes[shape].texture).height;
                    if (level > maxLevel)
                        maxLevel = level;
                }
            }
        }
        decal.level = maxLevel;
        if (tiles[plane][off][tileY] == null)
            tiles[plane][off][tileY] = new Tile(plane, off, tileY);
        tiles[plane][off][tileY].decal = decal;
    }

    public final void addSpecialTile(int i, Renderable shape, int i_84_, int i_85_, byte i_86_, int i_87_, Renderable shape_88_, int i_89_, int i_90_, int i_91_, int i_92_) {
        if (shape == null && shape_88_ == null)
            return;
        TileSprite tileSpr = new TileSprite();
        tileSpr.key = i_84_;
        tileSpr.value = i_86_;
        tileSpr.centerX = i_87_ * 128 + 64;
        tileSpr.centerY = i_85_ * 128 + 64;
        tileSpr.centerZ = i_89_;
        tileSpr.primary = shape;
        tileSpr.secondary = shape_88_;
        tileSpr.lightLevel = i_92_;
        tileSpr.faceMask = i;
        tileSpr.altFaceMask = i_90_;
        for (int plane = i_91_; plane >= 0; plane--) {
            if (tiles[plane][i_87_][i_85_] == null)
                tiles[plane][i_87_][i_85_] = new Tile(plane, i_87_, i_85_);
        }
        tiles[i_91_][i_87_][i_85_].tileSprite = tileSpr;
    }

    public final void addWallDecal(int i, int i_93_, int i_94_, int i_95_, int i_96_, int i_97_, Renderable shape, int i_98_, byte i_99_, int i_100_, int i_101_) {
        if (shape == null)
            return;
        SoundEnvelope env = new SoundEnvelope();
        env.loops = i;
        env.mode = i_99_;
        env.endValue = i_98_ * 128 + 64 + i_96_;
        env.sustainValue = i_93_ * 128 + 64 + i_100_;
        env.startValue = i_97_;
        env.curve = shape;
        env.attack = i_101_;
        env.decay = i_94_;
        for (int plane = i_95_; plane >= 0; plane--) {
            if (tiles[plane][i_98_][i_93_] == null)
                tiles[plane][i_98_][i_93_] = new Tile(plane, i_98_, i_93_);
        }
        tiles[i_95_][i_98_][i_93_].lightSource = env;
    }

    public final boolean tryPlaceShape(int mask, byte config, int height, int spanY, Renderable model, int spanX, int plane, int rotation, int tileY, int tileX, int key) {
        if (model == null)
            return true;
        return placeEntry(plane, tileX, tileY, spanX, spanY, tileX * 128 + 64 * spanX, tileY * 128 + 64 * spanY, height, model, rotation, false, mask, config, key);
    }

    public final boolean tryPlaceBlock(int plane, int yaw, int i_110_, int i_111_, int worldY, int halfSize, int worldX, Renderable i_114_, boolean bool) {
        if (i_114_ == null)
            return true;
        int minX = worldX - halfSize;
        int minY = worldY - halfSize;
        int maxX = worldX + halfSize;
        int maxY = worldY + halfSize;
        if (bool) {
            if (yaw > 640 && yaw < 1408)
                maxY += 128;
            if (yaw > 1152 && yaw < 1920)
                maxX += 128;
            if (yaw > 1664 || yaw < 384)
                minY -= 128;
            if (yaw > 128 && yaw < 896)
                minX -= 128;
        }
        minX /= 128;
        minY /= 128;
        maxX /= 128;
        maxY /= 128;
        return placeEntry(plane, minX, minY, maxX - minX + 1,
                  maxY - minY + 1, worldX, worldY, i_110_, i_114_,
                  yaw, true, i_111_, (byte) 0, 0);
    }

    public final boolean tryPlaceArea(int i, int i_115_, Renderable i_116_, int i_117_, int i_118_, int i_119_, int i_120_, int i_121_, int i_122_, int i_123_, int i_124_) {
        if (i_116_ != null
            && !(placeEntry(i, i_121_, i_124_, i_122_ - i_121_ + 1,
                            i_118_ - i_124_ + 1, i_119_, i_115_, i_120_,
                            i_116_, i_117_, true, i_123_, (byte) 0, 0)))
            return false;
        return true;
    }

    private boolean placeEntry(int plane, int tileX, int tileY, int spanX, int spanY, int worldX, int worldY, int rotation, Renderable texture, int flags, boolean trackPending, int mask, byte paddingRight, int paddingLeft) {
        for (int x = tileX; x < tileX + spanX; x++) {
            for (int y = tileY; y < tileY + spanY; y++) {
                if (x < 0 || y < 0 || x >= sizeX || y >= sizeY)
                    return false;
                Tile target = tiles[plane][x][y];
                if (target != null && target.shapeCount >= 5)
                    return false;
            }
        }
        SpriteData sprite = new SpriteData();
        sprite.paddingBottom = mask;
        sprite.paddingRight = paddingRight;
        sprite.originX = plane;
        sprite.pitch = worldX;
        sprite.bitsPerPixel = worldY;
        sprite.paddingLeft = paddingLeft;
        sprite.originY = rotation;
        sprite.texture = texture;
        sprite.flags = flags;
        sprite.frameCount = tileX;
        sprite.atlasIndex = tileY;
        sprite.sourceOffset = tileX + spanX - 1;
        sprite.width = tileY + spanY - 1;
        for (int x = tileX; x < tileX + spanX; x++) {
            for (int y = tileY; y < tileY + spanY; y++) {
                int edges = 0;
                if (x > tileX)
                    edges++;
                if (x < tileX + spanX - 1)
                    edges += 4;
                if (y > tileY)
                    edges += 8;
                if (y < tileY + spanY - 1)
                    edges += 2;
                for (int lowerPlane = plane; lowerPlane >= 0; lowerPlane--) {
                    if (tiles[lowerPlane][x][y] == null)
                        tiles[lowerPlane][x][y] = new Tile(lowerPlane, x, y);
                }
                Tile tile = tiles[plane][x][y];
                tile.shapes[tile.shapeCount] = sprite;
                tile.shapeMasks[tile.shapeCount] = edges;
                tile.combinedMask |= edges;
                tile.shapeCount++;
            }
        }
        if (trackPending)
            pendingShapes[pendingCount++] = sprite;
        return true;
    }

    private void unplaceShape(SpriteData sprite) {
        for (int x = sprite.frameCount; x <= sprite.sourceOffset; x++) {
            for (int y = sprite.atlasIndex; y <= sprite.width; y++) {
                Tile tile = tiles[sprite.originX][x][y];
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
        SoundEnvelope env = tile.lightSource;
        if (env != null) {
            int centerX = tileX * 128 + 64;
            int centerY = tileY * 128 + 64;
            env.endValue = centerX + (env.endValue - centerX) * scale / 16;
            env.sustainValue = centerY + (env.sustainValue - centerY) * scale / 16;
        }
    }

    public final void removeTileSprite(int tileX, int plane, int tileY, byte check) {
        Tile tile = tiles[plane][tileX][tileY];
        if (check != -119)
            blinking = !blinking;
        if (tile != null)
            tile.tileSprite = null;
    }

    public final void removeWallDecal(int tileY, int plane, int tileX) {
        Tile tile = tiles[plane][tileX][tileY];
        if (tile != null)
            tile.lightSource = null;
    }

    public final void removeShape(int plane, int tileX, int tileY) {
        Tile tile = tiles[plane][tileX][tileY];
        if (tile == null)
            return;
        for (int i = 0; i < tile.shapeCount; i++) {
            SpriteData shape = tile.shapes[i];
            if ((shape.paddingBottom >> 29 & 0x3) == 2
                && shape.frameCount == tileX
                && shape.atlasIndex == tileY) {
                unplaceShape(shape);
                return;
            }
        }
    }

    public final void removeTileOverlay(int plane, int tileY, int tileX) {
        Tile tile = tiles[plane][tileX][tileY];
        if (tile == null)
            return;
        tile.overlay = null;
    }

    public final void removeDecal(int plane, int tileX, int tileY) {
        Tile tile = tiles[plane][tileX][tileY];
        if (tile != null)
            tile.decal = null;
    }

    public final TileSprite getTileSprite(int plane, int tileX, int tileY) {
        Tile tile = tiles[plane][tileX][tileY];
        if (tile == null)
            return null;
        return tile.tileSprite;
    }

    public final SoundEnvelope getWallDecal(int tileX, int tileY, int plane) {
        Tile tile = tiles[plane][tileX][tileY];
        if (tile == null)
            return null;
        return tile.lightSource;
    }

    public final SpriteData getShape(int tileX, int tileY, int plane) {
        Tile tile = tiles[plane][tileX][tileY];
        if (tile == null)
            return null;
        for (int i = 0; i < tile.shapeCount; i++) {
            SpriteData shape = tile.shapes[i];
            if ((shape.paddingBottom >> 29 & 0x3) == 2
                && shape.frameCount == tileX
                && shape.atlasIndex == tileY)
                return shape;
        }
        return null;
    }

    public final TileOverlay getTileOverlay(int tileY, int tileX, int plane) {
        Tile tile = tiles[plane][tileX][tileY];
        if (tile != null && tile.overlay != null)
            return tile.overlay;
        return null;
    }

    public final int getTileSpriteKey(int plane, int tileX, int tileY) {
        Tile tile = tiles[plane][tileX][tileY];
        if (tile != null && tile.tileSprite != null)
            return tile.tileSprite.key;
        return 0;
    }

    public final int getWallDecalKey(int plane, int tileX, int tileY) {
        Tile tile = tiles[plane][tileX][tileY];
        if (tile != null && tile.lightSource != null)
            return tile.lightSource.loops;
        return 0;
    }

    public final int getShapeKey(int plane, int tileX, int tileY) {
        Tile tile = tiles[plane][tileX][tileY];
        if (tile == null)
            return 0;
        for (int i = 0; i < tile.shapeCount; i++) {
            SpriteData shape = tile.shapes[i];
            if ((shape.paddingBottom >> 29 & 0x3) == 2 && shape.frameCount == tileX && shape.atlasIndex == tileY)
                return shape.paddingBottom;
        }
        return 0;
    }

    public final int getTileOverlayKey(int plane, int tileX, int tileY) {
        Tile tile = tiles[plane][tileX][tileY];
        if (tile != null && tile.overlay != null)
            return tile.overlay.repeatCount;
        return 0;
    }

    public final int getConfig(int plane, int tileX, int tileY, int key) {
        Tile tile = tiles[plane][tileX][tileY];
        if (tile == null)
            return -1;
        if (tile.tileSprite != null && tile.tileSprite.key == key)
            return tile.tileSprite.value & 0xff;
        if (tile.lightSource != null && tile.lightSource.loops == key)
            return tile.lightSource.mode & 0xff;
        if (tile.overlay != null && tile.overlay.repeatCount == key)
            return tile.overlay.flags & 0xff;
        for (int i = 0; i < tile.shapeCount; i++) {
            if (tile.shapes[i].paddingBottom == key)
                return tile.shapes[i].paddingRight & 0xff;
        }
        return -1;
    }

    public final void applyLighting(int lightX, int lightY, int lightZ) {
        int ambient = 100;
        int contrast = 5500;
        int magnitude = (int) Math.sqrt(lightY * lightY + lightX * lightX + lightZ * lightZ);
        int scaledContrast = contrast * magnitude >> 8;
        for (int plane = 0; plane < planes; plane++) {
            for (int x = 0; x < sizeX; x++) {
                for (int y = 0; y < sizeY; y++) {
                    Tile tile = tiles[plane][x][y];
                    if (tile != null) {
                        TileSprite sprite = tile.tileSprite;
                        if (sprite != null && sprite.primary != null && sprite.primary.normals != null) {
                            mergeNearbyNormals(plane, 1, 1, x, y, (Model) sprite.primary);
                            if (sprite.secondary != null && sprite.secondary.normals != null) {
                                mergeNearbyNormals(plane, 1, 1, x, y, (Model) sprite.secondary);
                                mergeNormals((Model) sprite.primary, (Model) sprite.secondary, 0, 0, 0, false);
                                ((Model) sprite.secondary).light(ambient, scaledContrast, lightY, lightX, lightZ);
                            }
                            ((Model) sprite.primary).light(ambient, scaledContrast, lightY, lightX, lightZ);
                        }
                        for (int i = 0; i < tile.shapeCount; i++) {
                            SpriteData shape = tile.shapes[i];
                            if (shape != null && shape.texture != null && shape.texture.normals != null) {
                                mergeNearbyNormals(plane, shape.sourceOffset - shape.frameCount + 1,
                                                   shape.width - shape.atlasIndex + 1, x, y, (Model) shape.texture);
                                ((Model) shape.texture).light(ambient, scaledContrast, lightY, lightX, lightZ);
                            }
                        }
                        TileOverlay segment = tile.overlay;
                        if (segment != null && segment.shape.normals != null) {
                            mergeOverlayNormals(x, plane, (Model) segment.shape, y);
                            ((Model) segment.shape).light(ambient, scaledContrast, lightY, lightX, lightZ);
                        }
                    }
                }
            }
        }
    }

    private void mergeOverlayNormals(int tileX, int plane, Model model, int tileY) {
        if (tileX < sizeX - 1) {
            Tile tile = tiles[plane][tileX + 1][tileY];
            if (tile != null && tile.overlay != null && tile.overlay.shape.normals != null)
                mergeNormals(model, (Model) tile.overlay.shape, 128, 0, 0, true);
        }
        if (tileY < sizeY - 1) {
            Tile tile = tiles[plane][tileX][tileY + 1];
            if (tile != null && tile.overlay != null && tile.overlay.shape.normals != null)
                mergeNormals(model, (Model) tile.overlay.shape, 0, 0, 128, true);
        }
        if (tileX < sizeX - 1 && tileY < sizeY - 1) {
            Tile tile = tiles[plane][tileX + 1][tileY + 1];
            if (tile != null && tile.overlay != null && tile.overlay.shape.normals != null)
                mergeNormals(model, (Model) tile.overlay.shape, 128, 0, 128, true);
        }
        if (tileX < sizeX - 1 && tileY > 0) {
            Tile tile = tiles[plane][tileX + 1][tileY - 1];
            if (tile != null && tile.overlay != null && tile.overlay.shape.normals != null)
                mergeNormals(model, (Model) tile.overlay.shape, 128, 0, -128, true);
        }
    }

    private void mergeNearbyNormals(int plane, int spanX, int spanY, int tileX, int tileY, Model model) {
        boolean first = true;
        int startX = tileX;
        int endX = tileX + spanX;
        int startY = tileY - 1;
        int endY = tileY + spanY;
        for (int level = plane; level <= plane + 1; level++) {
            if (level != planes) {
                for (int x = startX; x <= endX; x++) {
                    if (x >= 0 && x < sizeX) {
                        for (int y = startY; y <= endY; y++) {
                            if (y >= 0 && y < sizeY && (!first || x >= endX || y >= endY || y < tileY && x != tileX)) {
                                Tile tile = tiles[level][x][y];
                                if (tile != null) {
                                    int dy = (heightMap[level][x][y] + heightMap[level][x + 1][y] + heightMap[level][x][y + 1]
                                              + heightMap[level][x + 1][y + 1]) / 4 - (heightMap[plane][tileX][tileY]
                                              + heightMap[plane][tileX + 1][tileY] + heightMap[plane][tileX][tileY + 1]
                                              + heightMap[plane][tileX + 1][tileY + 1]) / 4;
                                    TileSprite sprite = tile.tileSprite;
                                    if (sprite != null && sprite.primary != null && sprite.primary.normals != null)
                                        mergeNormals(model, (Model) sprite.primary, (x - tileX) * 128 + (1 - spanX) * 64, dy,
                                                     (y - tileY) * 128 + (1 - spanY) * 64, first);
                                    if (sprite != null && sprite.secondary != null && sprite.secondary.normals != null)
                                        mergeNormals(model, (Model) sprite.secondary, (x - tileX) * 128 + (1 - spanX) * 64, dy,
                                                     (y - tileY) * 128 + (1 - spanY) * 64, first);
                                    for (int i = 0; i < tile.shapeCount; i++) {
                                        SpriteData shape = tile.shapes[i];
                                        if (shape != null && shape.texture != null && shape.texture.normals != null) {
                                            int shapeSpanX = shape.sourceOffset - shape.frameCount + 1;
                                            int shapeSpanY = shape.width - shape.atlasIndex + 1;
                                            mergeNormals(model, (Model) shape.texture,
                                                         (shape.frameCount - tileX) * 128 + (shapeSpanX - spanX) * 64, dy,
                                                         (shape.atlasIndex - tileY) * 128 + (shapeSpanY - spanY) * 64, first);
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
        try {
            passId++;
            int shared = 0;
            int[] otherX = other.verticesX;
            int otherCount = other.vertexCount;
            for (int v = 0; v < model.vertexCount; v++) {
                VertexNormal normal = model.normals[v];
                VertexNormal base = model.baseNormals[v];
                if (base.magnitude != 0) {
                    int y = model.verticesY[v] - offsetY;
                    if (y <= other.maxY) {
                        int x = model.verticesX[v] - offsetX;
                        if (x >= other.minX && x <= other.maxX) {
                            int z = model.verticesZ[v] - offsetZ;
                            if (z >= other.minZ && z <= other.maxZ) {
                                for (int o = 0; o < otherCount; o++) {
                                    VertexNormal otherNormal = other.normals[o];
                                    VertexNormal otherBase = other.baseNormals[o];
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
                                        sortKeysA[v] = passId;
                                        sortKeysB[o] = passId;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (shared >= 3 && hideShared) {
                for (int f = 0; f < model.faceCount; f++) {
                    if (sortKeysA[model.facesA[f]] == passId && sortKeysA[model.facesB[f]] == passId
                        && sortKeysA[model.facesC[f]] == passId)
                        model.faceTypes[f] = -1;
                }
                for (int f = 0; f < other.faceCount; f++) {
                    if (sortKeysB[other.facesA[f]] == passId && sortKeysB[other.facesB[f]] == passId
                        && sortKeysB[other.facesC[f]] == passId)
                        other.faceTypes[f] = -1;
                }
            }
        } catch (Exception exception) {
        }
    }

    // Fills a 4x4 block of the minimap pixel buffer (512 pixels wide) for one tile.
    public final void drawMinimapTile(int[] pixels, int offset, int plane, int tileX, int tileY) {
        if (enabled) {
            Tile tile = tiles[plane][tileX][tileY];
            if (tile == null)
                return;
            Face face = tile.face;
            if (face != null) {
                if (face.right != 12345678) {
                    if (face.mapColor == 0)
                        return;
                    int hue = face.right & ~0x7f;
                    int lightA = face.bottom & 0x7f;
                    int lightB = face.left & 0x7f;
                    int stepA = (face.right & 0x7f) - lightA;
                    int stepB = (face.top & 0x7f) - lightB;
                    int rowA = lightA << 2;
                    int rowB = lightB << 2;
                    for (int row = 0; row < 4; row++) {
                        pixels[offset] = Rasterizer.colorPalette[hue | rowA >> 2];
                        pixels[offset + 1] = Rasterizer.colorPalette[hue | rowA * 3 + rowB >> 4];
                        pixels[offset + 2] = Rasterizer.colorPalette[hue | rowA + rowB >> 3];
                        pixels[offset + 3] = Rasterizer.colorPalette[hue | rowA + rowB * 3 >> 4];
                        rowA += stepA;
                        rowB += stepB;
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
            int shape = layout.shape;
            int rotation = layout.rotation;
            int underlay = layout.underlayColor;
            int overlay = layout.overlayColor;
            int[] mask = subTileMasks[shape];
            int[] order = subTileOrders[rotation];
            int index = 0;
            if (layout.overlayHslA != 12345678) {
                int hue = layout.overlayHslA & ~0x7f;
                int lightA = layout.cornerD & 0x7f;
                int lightB = layout.edgeZ & 0x7f;
                int stepA = (layout.overlayHslA & 0x7f) - lightA;
                int stepB = (layout.edgeY & 0x7f) - lightB;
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
                if (underlay != 0 && layout.underlayHslA != 12345678) {
                    offset -= 2048;
                    index -= 16;
                    int underHue = layout.underlayHslA & ~0x7f;
                    int underLightA = layout.cornerB & 0x7f;
                    int underLightB = layout.edgeX & 0x7f;
                    int underStepA = (layout.underlayHslA & 0x7f) - underLightA;
                    int underStepB = (layout.midX & 0x7f) - underLightB;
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
        int shape = layout.shape;
        int rotation = layout.rotation;
        int underlay = layout.underlayColor;
        int overlay = layout.overlayColor;
        int[] mask = subTileMasks[shape];
        int[] order = subTileOrders[rotation];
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

    public final void setPickPoint(int y, int x) {
        pickPending = true;
        pickY = y;
        pickX = x;
        pickedTileX = -1;
        pickedTileY = -1;
    }

    public final void drawScene(int camX, int camY, int pitch, int camZ, int maxPlane, int yaw) {
        if (camX < 0)
            camX = 0;
        else if (camX >= sizeX * 128)
            camX = sizeX * 128 - 1;
        if (camY < 0)
            camY = 0;
        else if (camY >= sizeY * 128)
            camY = sizeY * 128 - 1;
        frameId++;
        sinYaw = Model.sinTable[yaw];
        cosYaw = Model.cosTable[yaw];
        sinPitch = Model.sinTable[pitch];
        cosPitch = Model.cosTable[pitch];
        visibleWindow = visibilityCache[(yaw - 128) / 32][pitch / 64];
        cameraX = camX;
        cameraZ = camZ;
        cameraY = camY;
        centerTileX = camX / 128;
        centerTileY = camY / 128;
        TerrainScene.maxPlane = maxPlane;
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
        collectSelected();
        visibleCount = 0;
        for (int plane = minPlane; plane < planes; plane++) {
            Tile[][] planeTiles = tiles[plane];
            for (int x = minTileX; x < maxTileX; x++) {
                for (int y = minTileY; y < maxTileY; y++) {
                    Tile tile = planeTiles[x][y];
                    if (tile == null)
                        continue;
                    if (tile.level <= maxPlane
                        && (visibleWindow[x - centerTileX + 25][y - centerTileY + 25]
                            || heightMap[plane][x][y] - camZ >= 2000)) {
                        tile.queued = true;
                        tile.active = true;
                        tile.hasShapes = tile.shapeCount > 0;
                        visibleCount++;
                    } else {
                        tile.queued = false;
                        tile.active = false;
                        tile.edgeMask = 0;
                    }
                }
            }
        }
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
                    if (visibleCount == 0) {
                        pickPending = false;
                        return;
                    }
                }
            }
        }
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
        pickPending = false;
    }

    // Draws tiles outward from the given one, each only after its neighbours nearer the camera edge are done.
    private void propagateTile(Tile startTile, boolean buffered) {
        floodQueue.addLast(startTile);
        while (true) {
            Tile tile = (Tile) floodQueue.takeHead();
            if (tile == null) {
                return;
            }
            if (tile.active) {
                int tx = tile.tileX;
                int ty = tile.tileY;
                int plane = tile.plane;
                int i_147_ = tile.basePlane;
                Tile[][] planeTiles = tiles[plane];
                if (tile.queued) {
                    if (buffered) {
                        if (plane > 0) {
                            Tile tile_148_ = tiles[plane - 1][tx][ty];
                            if (tile_148_ != null && tile_148_.active)
                                    continue;
                        }
                        if (tx <= centerTileX && tx > minTileX) {
                            Tile tile_149_ = planeTiles[tx - 1][ty];
                            if (tile_149_ != null && tile_149_.active && (tile_149_.queued || (tile.combinedMask & 0x1) == 0))
                                    continue;
                        }
                        if (tx >= centerTileX && tx < maxTileX - 1) {
                            Tile tile_150_ = planeTiles[tx + 1][ty];
                            if (tile_150_ != null && tile_150_.active && (tile_150_.queued || (tile.combinedMask & 0x4) == 0))
                                    continue;
                        }
                        if (ty <= centerTileY && ty > minTileY) {
                            Tile tile_151_ = planeTiles[tx][ty - 1];
                            if (tile_151_ != null && tile_151_.active && (tile_151_.queued || (tile.combinedMask & 0x8) == 0))
                                    continue;
                        }
                        if (ty >= centerTileY && ty < maxTileY - 1) {
                            Tile tile_152_ = planeTiles[tx][ty + 1];
                            if (tile_152_ != null && tile_152_.active && (tile_152_.queued || (tile.combinedMask & 0x2) == 0))
                                    continue;
                        }
                    } else
                        buffered = true;
                    tile.queued = false;
                    if (tile.neighbor != null) {
                        Tile tile_153_ = tile.neighbor;
                        if (tile_153_.face != null) {
                            if (!isTileVisible(0, tx, ty))
                                drawQuad(tile_153_.face, 0, sinYaw, cosYaw, sinPitch, cosPitch, tx, ty);
                        } else if (tile_153_.layout != null && !isTileVisible(0, tx, ty))
                            drawPolygon(tx, sinYaw, sinPitch, tile_153_.layout, cosYaw, ty, cosPitch);
                        TileSprite sprite = tile_153_.tileSprite;
                        if (sprite != null)
                            sprite.primary.draw(0, sinYaw, cosYaw, sinPitch, cosPitch, sprite.centerX - cameraX, sprite.centerZ - cameraZ, sprite.centerY - cameraY, sprite.key, sprite.lightLevel);
                        for (int i_154_ = 0; i_154_ < tile_153_.shapeCount; i_154_++) {
                            SpriteData shape = tile_153_.shapes[i_154_];
                            if (shape != null)
                                shape.texture.draw(shape.flags, sinYaw, cosYaw, sinPitch, cosPitch, shape.pitch - cameraX, shape.originY - cameraZ, shape.bitsPerPixel - cameraY, shape.paddingBottom, shape.paddingLeft);
                        }
                    }
                    int i_155_ = 0;
                    if (tile.face != null) {
                        if (!isTileVisible(i_147_, tx, ty)) {
                            i_155_++;
                            drawQuad(tile.face, i_147_, sinYaw, cosYaw, sinPitch, cosPitch, tx, ty);
                        }
                    } else if (tile.layout != null
                               && !isTileVisible(i_147_, tx, ty)) {
                        i_155_++;
                        drawPolygon(tx, sinYaw, sinPitch, tile.layout, cosYaw, ty, cosPitch);
                    }
                    int i_157_ = 0;
                    int i_158_ = 0;
                    TileSprite sprite = tile.tileSprite;
                    SoundEnvelope env = tile.lightSource;
                    if (sprite != null || env != null) {
                        if (centerTileX == tx)
                            i_157_++;
                        else if (centerTileX < tx)
                            i_157_ += 2;
                        if (centerTileY == ty)
                            i_157_ += 3;
                        else if (centerTileY > ty)
                            i_157_ += 6;
                        i_158_ = edgeMasks[i_157_];
                        tile.edgeCover = cornerValues[i_157_];
                    }
                    if (sprite != null) {
                        if ((sprite.faceMask
                             & cornerBits[i_157_]) != 0) {
                            if (sprite.faceMask == 16) {
                                tile.edgeMask = 3;
                                tile.edgeValue = cornerMaskA[i_157_];
                                tile.edgeInverse = 3 - tile.edgeValue;
                            } else if (sprite.faceMask == 32) {
                                tile.edgeMask = 6;
                                tile.edgeValue = cornerMaskB[i_157_];
                                tile.edgeInverse = 6 - tile.edgeValue;
                            } else if (sprite.faceMask == 64) {
                                tile.edgeMask = 12;
                                tile.edgeValue = cornerMaskC[i_157_];
                                tile.edgeInverse = 12 - tile.edgeValue;
                            } else {
                                tile.edgeMask = 9;
                                tile.edgeValue = cornerMaskD[i_157_];
                                tile.edgeInverse = 9 - tile.edgeValue;
                            }
                        } else
                            tile.edgeMask = 0;
                        if ((sprite.faceMask & i_158_) != 0
                            && !(isBlockFree(i_147_, tx,
                                             ty, sprite.faceMask)))
                            sprite.primary.draw(0, sinYaw, cosYaw, sinPitch, cosPitch, sprite.centerX - cameraX, sprite.centerZ - cameraZ, sprite.centerY - cameraY, sprite.key, sprite.lightLevel);
                        if ((sprite.altFaceMask & i_158_) != 0 && !(isBlockFree(i_147_, tx, ty, sprite.altFaceMask)))
                            sprite.secondary.draw(0, sinYaw, cosYaw, sinPitch, cosPitch, sprite.centerX - cameraX, sprite.centerZ - cameraZ, sprite.centerY - cameraY, sprite.key, sprite.lightLevel);
                    }
                    if (env != null
                        && !isTileBlocked(i_147_, tx, ty,
                                          env.curve.height)) {
                        if ((env.attack & i_158_) != 0)
                            env.curve.draw(env.decay, sinYaw, cosYaw, sinPitch, cosPitch, env.endValue - cameraX, env.startValue - cameraZ, env.sustainValue - cameraY, env.loops, env.releaseTime);
                        else if ((env.attack & 0x300) != 0) {
                            int i_159_ = env.endValue - cameraX;
                            int i_160_ = env.startValue - cameraZ;
                            int i_161_ = env.sustainValue - cameraY;
                            int i_162_ = env.decay;
                            int i_163_;
                            if (i_162_ == 1 || i_162_ == 2)
                                i_163_ = -i_159_;
                            else
                                i_163_ = i_159_;
                            int i_164_;
                            if (i_162_ == 2 || i_162_ == 3)
                                i_164_ = -i_161_;
                            else
                                i_164_ = i_161_;
                            if ((env.attack & 0x100) != 0
                                && i_164_ < i_163_) {
                                int i_165_ = i_159_
                                    + shapeOffsetsX[i_162_];
                                int i_166_ = i_161_
                                    + shapeOffsetsY[i_162_];
                                env.curve.draw(i_162_ * 512 + 256, sinYaw, cosYaw, sinPitch, cosPitch, i_165_, i_160_, i_166_, env.loops, env.releaseTime);
                            }
                            if ((env.attack & 0x200) != 0 && i_164_ > i_163_) {
                                int i_167_ = i_159_
                                    + shapeOffsetsX2[i_162_];
                                int i_168_ = i_161_
                                    + shapeOffsetsY2[i_162_];
                                env.curve.draw((i_162_ * 512 + 1280 & 0x7ff), sinYaw, cosYaw, sinPitch, cosPitch, i_167_, i_160_, i_168_, env.loops, env.releaseTime);
                            }
                        }
                    }
                    if (i_155_ != 0 && tile.overlay != null) {
                        TileOverlay segment = tile.overlay;
                        segment.shape.draw(0, sinYaw, cosYaw, sinPitch, cosPitch, segment.endLevel - cameraX, segment.startLevel - cameraZ, segment.midLevel - cameraY, segment.repeatCount, segment.stepCount);
                    }
                    if (i_155_ != 0 && tile.decal != null) {
                        Decal decal = tile.decal;
                        if (decal.level == 0) {
                            if (decal.first != null)
                                decal.first.draw(0, sinYaw, cosYaw, sinPitch, cosPitch, decal.centerX - cameraX, decal.centerZ - cameraZ, decal.centerY - cameraY, decal.shadeA, decal.shadeB);
                            if (decal.second != null)
                                decal.second.draw(0, sinYaw, cosYaw, sinPitch, cosPitch, decal.centerX - cameraX, decal.centerZ - cameraZ, decal.centerY - cameraY, decal.shadeA, decal.shadeB);
                            if (decal.third != null)
                                decal.third.draw(0, sinYaw, cosYaw, sinPitch, cosPitch, decal.centerX - cameraX, decal.centerZ - cameraZ, decal.centerY - cameraY, decal.shadeA, decal.shadeB);
                        }
                    }
                    int i_169_ = tile.combinedMask;
                    if (i_169_ != 0) {
                        if (tx < centerTileX && (i_169_ & 0x4) != 0) {
                            Tile tile_170_ = planeTiles[tx + 1][ty];
                            if (tile_170_ != null && tile_170_.active)
                                floodQueue.addLast(tile_170_);
                        }
                        if (ty < centerTileY && (i_169_ & 0x2) != 0) {
                            Tile tile_171_ = planeTiles[tx][ty + 1];
                            if (tile_171_ != null && tile_171_.active)
                                floodQueue.addLast(tile_171_);
                        }
                        if (tx > centerTileX && (i_169_ & 0x1) != 0) {
                            Tile tile_172_ = planeTiles[tx - 1][ty];
                            if (tile_172_ != null && tile_172_.active)
                                floodQueue.addLast(tile_172_);
                        }
                        if (ty > centerTileY && (i_169_ & 0x8) != 0) {
                            Tile tile_173_ = planeTiles[tx][ty - 1];
                            if (tile_173_ != null && tile_173_.active)
                                floodQueue.addLast(tile_173_);
                        }
                    }
                }
                if (tile.edgeMask != 0) {
                    boolean bool = true;
                    for (int i_174_ = 0; i_174_ < tile.shapeCount; i_174_++) {
                        if (tile.shapes[i_174_].paddingTop != frameId
                            && ((tile.shapeMasks[i_174_]
                                 & tile.edgeMask)
                                == tile.edgeValue)) {
                            bool = false;
                            break;
                        }
                    }
                    if (bool) {
                        TileSprite sprite = tile.tileSprite;
                        if (!(isBlockFree(i_147_, tx, ty, sprite.faceMask)))
                            sprite.primary.draw(0, sinYaw, cosYaw, sinPitch, cosPitch, sprite.centerX - cameraX, sprite.centerZ - cameraZ, sprite.centerY - cameraY, sprite.key, sprite.lightLevel);
                        tile.edgeMask = 0;
                    }
                }
                if (tile.hasShapes) {
                    try {
                        int i_175_ = tile.shapeCount;
                        tile.hasShapes = false;
                        int i_176_ = 0;
                        for (int i_177_ = 0; i_177_ < i_175_; i_177_++) {
                            SpriteData shape = tile.shapes[i_177_];
                            if (shape.paddingTop != frameId) {
                                boolean bool = false;
                                for (int i_179_ = shape.frameCount;
                                     i_179_ <= shape.sourceOffset;
                                     i_179_++) {
                                    for (int i_180_ = shape.atlasIndex;
                                         i_180_ <= shape.width;
                                         i_180_++) {
                                        Tile tile_181_ = planeTiles[i_179_][i_180_];
                                        if (tile_181_.queued) {
                                            tile.hasShapes = true;
                                            bool = true;
                                            break;
                                        }
                                        if (tile_181_.edgeMask != 0) {
                                            int i_182_ = 0;
                                            if (i_179_ > shape.frameCount)
                                                i_182_++;
                                            if (i_179_ < shape.sourceOffset)
                                                i_182_ += 4;
                                            if (i_180_ > shape.atlasIndex)
                                                i_182_ += 8;
                                            if (i_180_ < shape.width)
                                                i_182_ += 2;
                                            if ((i_182_ & tile_181_.edgeMask)
                                                == tile.edgeInverse) {
                                                tile.hasShapes = true;
                                                bool = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (bool)
                                        break;
                                }
                                if (!bool) {
                                    cachedShapes[i_176_++] = shape;
                                    int i_183_ = centerTileX - shape.frameCount;
                                    int i_184_ = shape.sourceOffset - centerTileX;
                                    if (i_184_ > i_183_)
                                        i_183_ = i_184_;
                                    int i_185_ = centerTileY - shape.atlasIndex;
                                    int i_178_ = shape.width - centerTileY;
                                    if (i_178_ > i_185_)
                                        shape.height = i_183_ + i_178_;
                                    else
                                        shape.height = i_183_ + i_185_;
                                }
                            }
                        }
                        while (i_176_ > 0) {
                            int i_186_ = -50;
                            int i_187_ = -1;
                            for (int i_188_ = 0; i_188_ < i_176_; i_188_++) {
                                SpriteData shape = cachedShapes[i_188_];
                                if (shape.paddingTop != frameId) {
                                    if (shape.height > i_186_) {
                                        i_186_ = shape.height;
                                        i_187_ = i_188_;
                                    } else if (shape.height == i_186_) {
                                        int i_189_ = shape.pitch - cameraX;
                                        int i_190_ = (shape.bitsPerPixel - cameraY);
                                        int i_191_ = (cachedShapes[i_187_].pitch - cameraX);
                                        int i_192_ = (cachedShapes[i_187_].bitsPerPixel - cameraY);
                                        if (i_189_ * i_189_ + i_190_ * i_190_ > (i_191_ * i_191_ + i_192_ * i_192_))
                                            i_187_ = i_188_;
                                    }
                                }
                            }
                            if (i_187_ == -1)
                                break;
                            SpriteData shape = cachedShapes[i_187_];
                            shape.paddingTop = frameId;
                            if (!(isAreaFree(i_147_, shape.frameCount, shape.sourceOffset, shape.atlasIndex, shape.width, shape.texture.height)))
                                shape.texture.draw(shape.flags, sinYaw, cosYaw, sinPitch, cosPitch, shape.pitch - cameraX, shape.originY - cameraZ, shape.bitsPerPixel - cameraY, shape.paddingBottom, shape.paddingLeft);
                            for (int i_193_ = shape.frameCount;
                                 i_193_ <= shape.sourceOffset;
                                 i_193_++) {
                                for (int i_194_ = shape.atlasIndex;
                                     i_194_ <= shape.width;
                                     i_194_++) {
                                    Tile tile_195_ = planeTiles[i_193_][i_194_];
                                    if (tile_195_.edgeMask != 0)
                                        floodQueue.addLast(tile_195_);
                                    else if ((i_193_ != tx || i_194_ != ty)
                                             && tile_195_.active)
                                        floodQueue.addLast(tile_195_);
                                }
                            }
                        }
                        if (tile.hasShapes)
                            continue;
                    } catch (Exception exception) {
                        tile.hasShapes = false;
                    }
                }
                if (tile.active && tile.edgeMask == 0) {
                    if (tx <= centerTileX && tx > minTileX) {
                        Tile tile_196_ = planeTiles[tx - 1][ty];
                        if (tile_196_ != null && tile_196_.active)
                            continue;
                    }
                    if (tx >= centerTileX && tx < maxTileX - 1) {
                        Tile tile_197_ = planeTiles[tx + 1][ty];
                        if (tile_197_ != null && tile_197_.active)
                            continue;
                    }
                    if (ty <= centerTileY && ty > minTileY) {
                        Tile tile_198_ = planeTiles[tx][ty - 1];
                        if (tile_198_ != null && tile_198_.active)
                            continue;
                    }
                    if (ty >= centerTileY && ty < maxTileY - 1) {
                        Tile tile_199_ = planeTiles[tx][ty + 1];
                        if (tile_199_ != null && tile_199_.active)
                            continue;
                    }
                    tile.active = false;
                    visibleCount--;
                    Decal decal = tile.decal;
                    if (decal != null && decal.level != 0) {
                        if (decal.first != null)
                            decal.first.draw(0, sinYaw, cosYaw, sinPitch, cosPitch, decal.centerX - cameraX, decal.centerZ - cameraZ - decal.level, decal.centerY - cameraY, decal.shadeA, decal.shadeB);
                        if (decal.second != null)
                            decal.second.draw(0, sinYaw, cosYaw, sinPitch, cosPitch, decal.centerX - cameraX, decal.centerZ - cameraZ - decal.level, decal.centerY - cameraY, decal.shadeA, decal.shadeB);
                        if (decal.third != null)
                            decal.third.draw(0, sinYaw, cosYaw, sinPitch, cosPitch, decal.centerX - cameraX, decal.centerZ - cameraZ - decal.level, decal.centerY - cameraY, decal.shadeA, decal.shadeB);
                    }
                    if (tile.edgeCover != 0) {
                        SoundEnvelope env = tile.lightSource;
                        if (env != null
                            && !(isTileBlocked(i_147_, tx, ty,
                                               env.curve.height))) {
                            if ((env.attack
                                 & tile.edgeCover) != 0)
                                env.curve.draw(env.decay, sinYaw, cosYaw, sinPitch, cosPitch, env.endValue - cameraX, env.startValue - cameraZ, env.sustainValue - cameraY, env.loops, env.releaseTime);
                            else if ((env.attack & 0x300) != 0) {
                                int i_200_ = env.endValue - cameraX;
                                int i_201_ = env.startValue - cameraZ;
                                int i_202_ = env.sustainValue - cameraY;
                                int i_203_ = env.decay;
                                int i_204_;
                                if (i_203_ == 1 || i_203_ == 2)
                                    i_204_ = -i_200_;
                                else
                                    i_204_ = i_200_;
                                int i_205_;
                                if (i_203_ == 2 || i_203_ == 3)
                                    i_205_ = -i_202_;
                                else
                                    i_205_ = i_202_;
                                if ((env.attack
                                     & 0x100) != 0
                                    && i_205_ >= i_204_) {
                                    int i_206_ = (i_200_
                                                  + shapeOffsetsX[i_203_]);
                                    int i_207_ = (i_202_
                                                  + shapeOffsetsY[i_203_]);
                                    env.curve.draw(i_203_ * 512 + 256, sinYaw, cosYaw, sinPitch, cosPitch,
                                                   i_206_, i_201_, i_207_, env.loops,env.releaseTime);
                                }
                                if ((env.attack & 0x200) != 0
                                    && i_205_ <= i_204_) {
                                    int i_208_ = (i_200_
                                                  + shapeOffsetsX2[i_203_]);
                                    int i_209_ = (i_202_
                                                  + shapeOffsetsY2[i_203_]);
                                    env.curve.draw((i_203_ * 512 + 1280
                                                    & 0x7ff),
                                                   sinYaw, cosYaw, sinPitch,cosPitch, i_208_, i_201_,
                                                   i_209_, env.loops,env.releaseTime);
                                }
                            }
                        }
                        TileSprite sprite = tile.tileSprite;
                        if (sprite != null) {
                            if ((sprite.altFaceMask
                                 & tile.edgeCover) != 0
                                && !(isBlockFree(i_147_, tx, ty, sprite.altFaceMask)))
                                sprite.secondary.draw(0, sinYaw, cosYaw, sinPitch, cosPitch, sprite.centerX - cameraX, sprite.centerZ - cameraZ, sprite.centerY - cameraY, sprite.key, sprite.lightLevel);
                            if ((sprite.faceMask
                                 & tile.edgeCover) != 0
                                && !(isBlockFree(i_147_, tx, ty, sprite.faceMask)))
                                sprite.primary.draw(0, sinYaw, cosYaw, sinPitch, cosPitch, sprite.centerX - cameraX, sprite.centerZ - cameraZ, sprite.centerY - cameraY, sprite.key, sprite.lightLevel);
                        }
                    }
                    if (plane < planes - 1) {
                        Tile tile_210_ = tiles[plane + 1][tx][ty];
                        if (tile_210_ != null && tile_210_.active)
                            floodQueue.addLast(tile_210_);
                    }
                    if (tx < centerTileX) {
                        Tile tile_211_ = planeTiles[tx + 1][ty];
                        if (tile_211_ != null && tile_211_.active)
                            floodQueue.addLast(tile_211_);
                    }
                    if (ty < centerTileY) {
                        Tile tile_212_ = planeTiles[tx][ty + 1];
                        if (tile_212_ != null && tile_212_.active)
                            floodQueue.addLast(tile_212_);
                    }
                    if (tx > centerTileX) {
                        Tile tile_213_ = planeTiles[tx - 1][ty];
                        if (tile_213_ != null && tile_213_.active)
                            floodQueue.addLast(tile_213_);
                    }
                    if (ty > centerTileY) {
                        Tile tile_214_ = planeTiles[tx][ty - 1];
                        if (tile_214_ != null && tile_214_.active)
                            floodQueue.addLast(tile_214_);
                    }
                }
            }
        }
    }

    private void drawQuad(Face face, int tileLevel, int sinYaw, int cosYaw, int sinPitch, int cosPitch, int worldX, int worldZ) {
        int x0 = (worldX << 7) - cameraX;
        int z0 = (worldZ << 7) - cameraY;
        int x1 = x0 + 128;
        int z1 = z0 + 128;
        int y00 = heightMap[tileLevel][worldX][worldZ] - cameraZ;
        int y10 = heightMap[tileLevel][worldX + 1][worldZ] - cameraZ;
        int y11 = heightMap[tileLevel][worldX + 1][worldZ + 1] - cameraZ;
        int y01 = heightMap[tileLevel][worldX][worldZ + 1] - cameraZ;
        int rotXA = (z0 * sinPitch + x0 * cosPitch) >> 16;
        int rotZA = (z0 * cosPitch - x0 * sinPitch) >> 16;
        int p00x = rotXA;
        int p00y = (y00 * cosYaw - rotZA * sinYaw) >> 16;
        int p00z = (y00 * sinYaw + rotZA * cosYaw) >> 16;
        if (p00z < 50)
            return;
        int rotXB = (z0 * sinPitch + x1 * cosPitch) >> 16;
        int rotZB = (z0 * cosPitch - x1 * sinPitch) >> 16;
        int p10x = rotXB;
        int p10y = (y10 * cosYaw - rotZB * sinYaw) >> 16;
        int p10z = (y10 * sinYaw + rotZB * cosYaw) >> 16;
        if (p10z < 50)
            return;
        int rotXC = (z1 * sinPitch + x1 * cosPitch) >> 16;
        int rotZC = (z1 * cosPitch - x1 * sinPitch) >> 16;
        int p11x = rotXC;
        int p11y = (y11 * cosYaw - rotZC * sinYaw) >> 16;
        int p11z = (y11 * sinYaw + rotZC * cosYaw) >> 16;
        if (p11z < 50)
            return;
        int rotXD = (z1 * sinPitch + x0 * cosPitch) >> 16;
        int rotZD = (z1 * cosPitch - x0 * sinPitch) >> 16;
        int p01x = rotXD;
        int p01y = (y01 * cosYaw - rotZD * sinYaw) >> 16;
        int p01z = (y01 * sinYaw + rotZD * cosYaw) >> 16;
        if (p01z < 50)
            return;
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
            Rasterizer.clipped = s11x < 0 || s01x < 0 || s10x < 0 || s11x > PixelRenderer.clipWidth || s01x > PixelRenderer.clipWidth || s10x > PixelRenderer.clipWidth;
                  if (pickPending
                      && isInTriangle(pickX, pickY, s11y, s01y, s10y, s11x, s01x, s10x)) {
                          pickedTileX = worldX;
                          pickedTileY = worldZ;
                      }
                  if (face.shade == -1) {
                          if (face.left != 12345678) {
                            Rasterizer.drawTriangle(s11y, s01y, s10y, s11x, s01x, s10x, face.left, face.bottom, face.top);
                        }
                    } else {
                        if (!lowDetail) {
                                if (face.visible) {
                                        Rasterizer.drawTriangle(s11y, s01y, s10y, s11x, s01x, s10x, face.left, face.bottom, face.top, p00x, p10x, p01x, p00y, p10y, p01y, p00z, p10z, p01z, face.shade);
                                    } else {
                                        Rasterizer.drawTriangle(s11y, s01y, s10y, s11x, s01x, s10x, face.left, face.bottom, face.top, p11x, p01x, p10x, p11y, p01y, p10y, p11z, p01z, p10z, face.shade);
                                    }
                            } else {
                                int brightness = shadeTable[face.shade];
                                Rasterizer.drawTriangle(s11y, s01y, s10y, s11x, s01x, s10x, adjustBrightness(brightness, face.left), adjustBrightness(brightness, face.bottom), adjustBrightness(brightness, face.top));
                            }
                    }
              }
        if ((s00x - s10x) * (s01y - s10y) - (s00y - s10y) * (s01x - s10x) > 0) {
            Rasterizer.clipped = s00x < 0 || s10x < 0 || s01x < 0 || s00x > PixelRenderer.clipWidth || s10x > PixelRenderer.clipWidth || s01x > PixelRenderer.clipWidth;
            if (pickPending
                && isInTriangle(pickX, pickY, s00y, s10y, s01y, s00x, s10x, s01x)) {
                pickedTileX = worldX;
                pickedTileY = worldZ;
            }
            if (face.shade == -1) {
                if (face.right != 12345678)
                    Rasterizer.drawTriangle(s00y, s10y, s01y, s00x, s10x, s01x, face.right, face.top, face.bottom);
            } else if (!lowDetail)
                Rasterizer.drawTriangle(s00y, s10y, s01y, s00x, s10x, s01x, face.right, face.top, face.bottom, p00x, p10x, p01x, p00y, p10y, p01y, p00z, p10z, p01z, face.shade);
            else {
                int brightness = shadeTable[face.shade];
                Rasterizer.drawTriangle(s00y, s10y, s01y, s00x, s10x, s01x, adjustBrightness(brightness, face.right), adjustBrightness(brightness, face.top), adjustBrightness(brightness, face.bottom));
            }
        }
    }

    private void drawPolygon(int worldX, int sinYaw, int sinPitch, TileLayout layout, int cosYaw, int worldZ, int cosPitch) {
        int vertexCount = layout.sampleX.length;
        for (int v = 0; v < vertexCount; v++) {
            int vx = layout.sampleX[v] - cameraX;
            int vy = layout.sampleY[v] - cameraZ;
            int vz = layout.sampleZ[v] - cameraY;
            int rotXA = (vz * sinPitch + vx * cosPitch) >> 16;
            int rotZA = (vz * cosPitch - vx * sinPitch) >> 16;
            int rx = rotXA;
            int ry = (vy * cosYaw - rotZA * sinYaw) >> 16;
            int rz = (vy * sinYaw + rotZA * cosYaw) >> 16;
            if (rz < 50)
                return;
            if (layout.paletteIndex != null) {
                TileLayout.SCRATCH_C[v] = rx;
                TileLayout.SCRATCH_D[v] = ry;
                TileLayout.SCRATCH_E[v] = rz;
            }
            TileLayout.SCRATCH_A[v] = Rasterizer.centerX + (rx << projectionShift) / rz;
            TileLayout.SCRATCH_B[v] = Rasterizer.centerY + (ry << projectionShift) / rz;
            TileLayout.SCRATCH_F[v] = rz;
        }
        Rasterizer.flags = 0;
        int shapeCount = layout.cornerIndex.length;
        for (int s = 0; s < shapeCount; s++) {
            int ci = layout.cornerIndex[s];
            int ei = layout.edgeIndexB[s];
            int mi = layout.edgeIndexC[s];
            int s0x = TileLayout.SCRATCH_A[ci];
            int s1x = TileLayout.SCRATCH_A[ei];
            int s2x = TileLayout.SCRATCH_A[mi];
            int s0y = TileLayout.SCRATCH_B[ci];
            int s1y = TileLayout.SCRATCH_B[ei];
            int s2y = TileLayout.SCRATCH_B[mi];
            if ((s0x - s1x) * (s2y - s1y) - (s0y - s1y) * (s2x - s1x) > 0) {
                Rasterizer.clipped = s0x < 0 || s1x < 0 || s2x < 0 || s0x > PixelRenderer.clipWidth || s1x > PixelRenderer.clipWidth || s2x > PixelRenderer.clipWidth;
                if (pickPending && isInTriangle(pickX, pickY,s0y, s1y, s2y, s0x, s1x, s2x)) {
                    pickedTileX = worldX;
                    pickedTileY = worldZ;
                }
                if (layout.paletteIndex == null
                    || layout.paletteIndex[s] == -1) {
                    if (layout.vertexA[s] != 12345678) {
                        Rasterizer.drawTriangle(s0y, s1y, s2y, s0x, s1x, s2x,
                                                layout.vertexA[s],
                                                layout.vertexB[s],
                                                layout.vertexC[s]);
                    }
                } else if (!lowDetail) {
                    if (layout.uniform)
                        Rasterizer.drawTriangle(s0y, s1y, s2y, s0x, s1x, s2x,
                                                layout.vertexA[s],
                                                layout.vertexB[s],
                                                layout.vertexC[s],
                                                TileLayout.SCRATCH_C[0],
                                                TileLayout.SCRATCH_C[1],
                                                TileLayout.SCRATCH_C[3],
                                                TileLayout.SCRATCH_D[0],
                                                TileLayout.SCRATCH_D[1],
                                                TileLayout.SCRATCH_D[3],
                                                TileLayout.SCRATCH_E[0],
                                                TileLayout.SCRATCH_E[1],
                                                TileLayout.SCRATCH_E[3],
                                                layout.paletteIndex[s]);
                    else
                        Rasterizer.drawTriangle(s0y, s1y, s2y, s0x, s1x, s2x,
                                                layout.vertexA[s],
                                                layout.vertexB[s],
                                                layout.vertexC[s],
                                                TileLayout.SCRATCH_C[ci],
                                                TileLayout.SCRATCH_C[ei],
                                                TileLayout.SCRATCH_C[mi],
                                                TileLayout.SCRATCH_D[ci],
                                                TileLayout.SCRATCH_D[ei],
                                                TileLayout.SCRATCH_D[mi],
                                                TileLayout.SCRATCH_E[ci],
                                                TileLayout.SCRATCH_E[ei],
                                                TileLayout.SCRATCH_E[mi],
                                                layout.paletteIndex[s]);
                } else {
                    int brightness = shadeTable[layout.paletteIndex[s]];
                    Rasterizer.drawTriangle(s0y, s1y, s2y, s0x, s1x, s2x,
                                            adjustBrightness(brightness,
                                                             layout.vertexA[s]),
                                            adjustBrightness(brightness,
                                                             layout.vertexB[s]),
                                            adjustBrightness(brightness,
                                                             layout.vertexC[s]));
                }
            }
        }
    }

    private int adjustBrightness(int color, int brightness) {
        int level = (127 - brightness) * (color & 0x7f) / 160;
        if (level < 2)
            level = 2;
        else if (level > 126)
            level = 126;
        return (color & 0xff80) + level;
    }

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

    private void collectSelected() {
        int bucketCount = tileCounts[maxPlane];
        Interpolator[] bucket = tileBuckets[maxPlane];
        selectedCount = 0;
        for (int idx = 0; idx < bucketCount; idx++) {
            Interpolator entry = bucket[idx];
            if (entry.kind == 1) {
                int xa = entry.minTileX - centerTileX + 25;
                if (xa < 0 || xa > 50)
                    continue;
                int xb = entry.maxTileY - centerTileY + 25;
                if (xb < 0)
                    xb = 0;
                int yb = entry.minTileY - centerTileY + 25;
                if (yb > 50)
                    yb = 50;
                boolean bool = false;
                while (xb <= yb) {
                    if (visibleWindow[xa][xb++]) {
                        bool = true;
                        break;
                    }
                }
                if (!bool)
                    continue;
                int dist = cameraX - entry.minX;
                if (dist > 32)
                    entry.mode = 1;
                else if (dist >= -32)
                    continue;
                else {
                    entry.mode = 2;
                    dist = -dist;
                }
                entry.edgeSlopeX1 = (entry.maxY - cameraY << 8) / dist;
                entry.edgeSlopeX2 = (entry.minY - cameraY << 8) / dist;
                entry.edgeSlopeZ1 = (entry.minZ - cameraZ << 8) / dist;
                entry.edgeSlopeZ2 = (entry.maxZ - cameraZ << 8) / dist;
                selectedTiles[selectedCount++] = entry;
            } else if (entry.kind == 2) {
                int ya = entry.maxTileY - centerTileY + 25;
                if (ya < 0 || ya > 50)
                    continue;
                int xa = entry.minTileX - centerTileX + 25;
                if (xa < 0)
                    xa = 0;
                int xb = entry.maxTileX - centerTileX + 25;
                if (xb > 50)
                    xb = 50;
                boolean bool = false;
                while (xa <= xb) {
                    if (visibleWindow[xa++][ya]) {
                        bool = true;
                        break;
                    }
                }
                if (!bool)
                    continue;
                int dist = cameraY - entry.maxY;
                if (dist > 32)
                    entry.mode = 3;
                else if (dist >= -32)
                    continue;
                else {
                    entry.mode = 4;
                    dist = -dist;
                }
                entry.edgeSlopeY1 = (entry.minX - cameraX << 8) / dist;
                entry.edgeSlopeY2 = (entry.maxX - cameraX << 8) / dist;
                entry.edgeSlopeZ1 = (entry.minZ - cameraZ << 8) / dist;
                entry.edgeSlopeZ2 = (entry.maxZ - cameraZ << 8) / dist;
                selectedTiles[selectedCount++] = entry;
            } else if (entry.kind == 4) {
                int dist = entry.minZ - cameraZ;
                if (dist > 128) {
                    int ya = entry.maxTileY - centerTileY + 25;
                    if (ya < 0)
                        ya = 0;
                    int yb = entry.minTileY - centerTileY + 25;
                    if (yb > 50)
                        yb = 50;
                    if (ya <= yb) {
                        int xa = entry.minTileX - centerTileX + 25;
                        if (xa < 0)
                            xa = 0;
                        int xb = entry.maxTileX - centerTileX + 25;
                        if (xb > 50)
                            xb = 50;
                        boolean bool = false;
                        for (int x = xa; x <= xb; x++) {
                            for (int y = ya; y <= yb; y++) {
                                if (visibleWindow[x][y]) {
                                    bool = true;
                                    break;
                                }
                            }
                            if (bool)
                                break;
                        }
                        if (bool) {
                            entry.mode = 5;
                            entry.edgeSlopeY1 = (entry.minX - cameraX << 8) / dist;
                            entry.edgeSlopeY2 = (entry.maxX - cameraX << 8) / dist;
                            entry.edgeSlopeX1 = (entry.maxY - cameraY << 8) / dist;
                            entry.edgeSlopeX2 = (entry.minY - cameraY << 8) / dist;
                            selectedTiles[selectedCount++] = entry;
                        }
                    }
                }
            }
        }
    }

    private boolean isTileVisible(int plane, int tileX, int tileY) {
        int state = visibilityState[plane][tileX][tileY];
        if (state == -frameId)
            return false;
        if (state == frameId)
            return true;
        int worldX = tileX << 7;
        int worldZ = tileY << 7;
        if (isPointBlocked(worldX + 1, heightMap[plane][tileX][tileY],
                           worldZ + 1)
            && isPointBlocked(worldX + 128 - 1,
                              heightMap[plane][tileX + 1][tileY],worldZ + 1)
            && isPointBlocked(worldX + 128 - 1,
                              heightMap[plane][tileX + 1][tileY + 1],
                              worldZ + 128 - 1)
            && isPointBlocked(worldX + 1, heightMap[plane][tileX][tileY + 1],
                              worldZ + 128 - 1)) {
              visibilityState[plane][tileX][tileY] = frameId;
              return true;
          }
        visibilityState[plane][tileX][tileY] = -frameId;
        return false;
    }

    private boolean isBlockFree(int i, int i_350_, int i_351_, int i_352_) {
        if (isTileVisible(i, i_350_, i_351_)) {
            int i_353_ = i_350_ << 7;
            int i_354_ = i_351_ << 7;
            int i_355_ = heightMap[i][i_350_][i_351_] - 1;
            int i_356_ = i_355_ - 120;
            int i_357_ = i_355_ - 230;
            int i_358_ = i_355_ - 238;
            if (i_352_ < 16) {
                if (i_352_ == 1) {
                    if (i_353_ > cameraX) {
                        if (!isPointBlocked(i_353_, i_355_, i_354_))
                            return false;
                        if (!isPointBlocked(i_353_, i_355_,
                                            i_354_ + 128))
                            return false;
                    }
                    if (i > 0) {
                        if (!isPointBlocked(i_353_, i_356_, i_354_))
                            return false;
                        if (!isPointBlocked(i_353_, i_356_,
                                            i_354_ + 128))
                            return false;
                    }
                    if ((isPointBlocked(i_353_, i_357_, i_354_))
                        && (isPointBlocked(i_353_, i_357_,
                                           i_354_ + 128)))
                        return true;
                    return false;
                }
                if (i_352_ == 2) {
                    if (i_354_ < cameraY) {
                        if (!isPointBlocked(i_353_, i_355_,
                                            i_354_ + 128))
                            return false;
                        if (!isPointBlocked(i_353_ + 128, i_355_,
                                            i_354_ + 128))
                            return false;
                    }
                    if (i > 0) {
                        if (!isPointBlocked(i_353_, i_356_,
                                            i_354_ + 128))
                            return false;
                        if (!isPointBlocked(i_353_ + 128, i_356_,
                                            i_354_ + 128))
                            return false;
                    }
                    if ((isPointBlocked(i_353_, i_357_,
                                        i_354_ + 128))
                        && (isPointBlocked(i_353_ + 128, i_357_,
                                           i_354_ + 128)))
                        return true;
                    return false;
                }
                if (i_352_ == 4) {
                    if (i_353_ < cameraX) {
                        if (!isPointBlocked(i_353_ + 128, i_355_,
                                            i_354_))
                            return false;
                        if (!isPointBlocked(i_353_ + 128, i_355_,
                                            i_354_ + 128))
                            return false;
                    }
                    if (i > 0) {
                        if (!isPointBlocked(i_353_ + 128, i_356_,
                                            i_354_))
                            return false;
                        if (!isPointBlocked(i_353_ + 128, i_356_,
                                            i_354_ + 128))
                            return false;
                    }
                    if ((isPointBlocked(i_353_ + 128, i_357_,
                                        i_354_))
                        && (isPointBlocked(i_353_ + 128, i_357_,
                                           i_354_ + 128)))
                        return true;
                    return false;
                }
                if (i_352_ == 8) {
                    if (i_354_ > cameraY) {
                        if (!isPointBlocked(i_353_, i_355_, i_354_))
                            return false;
                        if (!isPointBlocked(i_353_ + 128, i_355_,
                                            i_354_))
                            return false;
                    }
                    if (i > 0) {
                        if (!isPointBlocked(i_353_, i_356_, i_354_))
                            return false;
                        if (!isPointBlocked(i_353_ + 128, i_356_,
                                            i_354_))
                            return false;
                    }
                    if ((isPointBlocked(i_353_, i_357_, i_354_))
                        && (isPointBlocked(i_353_ + 128, i_357_, i_354_)))
                        return true;
                    return false;
                }
            }
            if (!isPointBlocked(i_353_ + 64, i_358_, i_354_ + 64))
                return false;
            if (i_352_ == 16)
                return isPointBlocked(i_353_, i_357_, i_354_ + 128);
            if (i_352_ == 32)
                return isPointBlocked(i_353_ + 128, i_357_,i_354_ + 128);
            if (i_352_ == 64)
                return isPointBlocked(i_353_ + 128, i_357_, i_354_);
            if (i_352_ == 128)
                return isPointBlocked(i_353_, i_357_, i_354_);
            else {
                System.out.println(TextTable.instance.get(6497));
                return true;
            }
        }
        return false;
    }

    private boolean isTileBlocked(int i, int i_362_, int i_363_, int i_364_) {
        if (isTileVisible(i, i_362_, i_363_)) {
            int i_365_ = i_362_ << 7;
            int i_366_ = i_363_ << 7;
            return ((isPointBlocked(i_365_ + 1,
                                    heightMap[i][i_362_][i_363_] - i_364_,
                                    i_366_ + 1))
                    && (isPointBlocked(i_365_ + 128 - 1,
                                       heightMap[i][i_362_ + 1][i_363_] -i_364_, i_366_ + 1))
                    && (isPointBlocked(i_365_ + 128 - 1,
                                       heightMap[i][i_362_ + 1][i_363_ + 1]-i_364_, i_366_ + 128 - 1))
                    && (isPointBlocked(i_365_ + 1,
                                       heightMap[i][i_362_][i_363_ + 1]-i_364_, i_366_ + 128 - 1)));
        }
        return false;
    }

    private boolean isAreaFree(int i, int i_367_, int i_368_, int i_369_, int i_370_, int i_371_) {
        if (i_367_ == i_368_ && i_369_ == i_370_) {
            if (!isTileVisible(i, i_367_, i_369_))
                return false;
            int i_372_ = i_367_ << 7;
            int i_373_ = i_369_ << 7;
            return ((isPointBlocked(i_372_ + 1,
                                    heightMap[i][i_367_][i_369_] - i_371_,
                                    i_373_ + 1))
                    && (isPointBlocked(i_372_ + 128 - 1,
                                       (heightMap[i][i_367_ + 1][i_369_]-i_371_), i_373_ + 1))
                    && (isPointBlocked(i_372_ + 128 - 1,
                                       (heightMap[i][i_367_ + 1][i_369_ + 1]-i_371_), i_373_ + 128 - 1))
                    && (isPointBlocked(i_372_ + 1,
                                       (heightMap[i][i_367_][i_369_ + 1]-i_371_), i_373_ + 128 - 1)));
        }
        for (int i_374_ = i_367_; i_374_ <= i_368_; i_374_++) {
            for (int i_375_ = i_369_; i_375_ <= i_370_; i_375_++) {
                if (visibilityState[i][i_374_][i_375_] == -frameId)
                    return false;
            }
        }
        int i_376_ = (i_367_ << 7) + 1;
        int i_377_ = (i_369_ << 7) + 2;
        int i_378_ = heightMap[i][i_367_][i_369_] - i_371_;
        if (!isPointBlocked(i_376_, i_378_, i_377_))
            return false;
        int i_379_ = (i_368_ << 7) - 1;
        if (!isPointBlocked(i_379_, i_378_, i_377_))
            return false;
        int i_380_ = (i_370_ << 7) - 1;
        return ((isPointBlocked(i_376_, i_378_, i_380_))
                && (isPointBlocked(i_379_, i_378_, i_380_)));
    }

    private boolean isPointBlocked(int i, int i_381_, int i_382_) {
        for (int i_383_ = 0; i_383_ < selectedCount; i_383_++) {
            Interpolator interpolator = selectedTiles[i_383_];
            if (interpolator.mode == 1) {
                int i_384_ = interpolator.minX - i;
                if (i_384_ > 0) {
                    int i_385_ = interpolator.maxY + ((interpolator.edgeSlopeX1 * i_384_) >> 8);
                    int i_386_ = interpolator.minY + ((interpolator.edgeSlopeX2 * i_384_) >> 8);
                    int i_387_ = interpolator.minZ + ((interpolator.edgeSlopeZ1 * i_384_) >> 8);
                    int i_388_ = interpolator.maxZ + ((interpolator.edgeSlopeZ2 * i_384_) >> 8);
                    if (i_382_ >= i_385_ && i_382_ <= i_386_ && i_381_ >= i_387_ && i_381_ <= i_388_)
                        return true;
                }
            } else if (interpolator.mode == 2) {
                int i_389_ = i - interpolator.minX;
                if (i_389_ > 0) {
                    int i_390_ = interpolator.maxY + ((interpolator.edgeSlopeX1 * i_389_) >> 8);
                    int i_391_ = interpolator.minY + ((interpolator.edgeSlopeX2 * i_389_) >> 8);
                    int i_392_ = interpolator.minZ + ((interpolator.edgeSlopeZ1 * i_389_) >> 8);
                    int i_393_ = interpolator.maxZ + ((interpolator.edgeSlopeZ2 * i_389_) >> 8);
                    if (i_382_ >= i_390_ && i_382_ <= i_391_ && i_381_ >= i_392_ && i_381_ <= i_393_)
                        return true;
                }
            } else if (interpolator.mode == 3) {
                int i_394_ = interpolator.maxY - i_382_;
                if (i_394_ > 0) {
                    int i_395_ = interpolator.minX + ((interpolator.edgeSlopeY1 * i_394_) >> 8);
                    int i_396_ = interpolator.maxX + ((interpolator.edgeSlopeY2 * i_394_) >> 8);
                    int i_397_ = interpolator.minZ + ((interpolator.edgeSlopeZ1 * i_394_) >> 8);
                    int i_398_ = interpolator.maxZ + ((interpolator.edgeSlopeZ2 * i_394_) >> 8);
                    if (i >= i_395_&& i <= i_396_ && i_381_ >= i_397_ && i_381_ <= i_398_)
                        return true;
                }
            } else if (interpolator.mode == 4) {
                int i_399_ = i_382_ - interpolator.maxY;
                if (i_399_ > 0) {
                    int i_400_ = interpolator.minX + ((interpolator.edgeSlopeY1 * i_399_) >> 8);
                    int i_401_ = interpolator.maxX + ((interpolator.edgeSlopeY2 * i_399_) >> 8);
                    int i_402_ = interpolator.minZ + ((interpolator.edgeSlopeZ1 * i_399_) >> 8);
                    int i_403_ = interpolator.maxZ + ((interpolator.edgeSlopeZ2 * i_399_) >> 8);
                    if (i >= i_400_ && i <= i_401_ && i_381_ >= i_402_ && i_381_ <= i_403_)
                        return true;
                }
            } else if (interpolator.mode == 5) {
                int i_404_ = i_381_ - interpolator.minZ;
                if (i_404_ > 0) {
                    int i_405_ = interpolator.minX + ((interpolator.edgeSlopeY1 * i_404_) >> 8);
                    int i_406_ = interpolator.maxX + ((interpolator.edgeSlopeY2 * i_404_) >> 8);
                    int i_407_ = interpolator.maxY + ((interpolator.edgeSlopeX1 * i_404_) >> 8);
                    int i_408_ = interpolator.minY + ((interpolator.edgeSlopeX2 * i_404_) >> 8);
                    if (i >= i_405_ && i <= i_406_ && i_382_ >= i_407_ && i_382_ <= i_408_)
                        return true;
                }
            }
        }
        return false;
    }

    public static boolean enabled = true;
    private boolean blinking;
    private final int planes;
    private final int sizeX;
    private final int sizeY;
    private final int[][][] heightMap;
    private final Tile[][][] tiles;
    private int minPlane;
    private int pendingCount;
    private final SpriteData[] pendingShapes;
    private final int[][][] visibilityState;
    private final int[] sortKeysA;
    private final int[] sortKeysB;
    private int passId;
    private final int[][] subTileMasks;
    private final int[][] subTileOrders;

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
        visibilityState = new int[planes][sizeX + 1][sizeY + 1];
        sortKeysA = new int[10000];
        sortKeysB = new int[10000];
        heightMap = heights;
        blinking = true;
        clearAll();
    }

    private static final int[] edgeMasks = { 19, 55, 38, 155, 255, 110, 137, 205, 76 };
    private static final int[] cornerBits = { 160, 192, 80, 96, 0, 144, 80, 48, 160 };
    private static final int[] cornerValues = { 76, 8, 137, 4, 0, 1, 38, 2, 19 };
    private static final int[] cornerMaskA = { 0, 0, 2, 0, 0, 2, 1, 1, 0 };
    private static final int[] cornerMaskB = { 2, 0, 0, 2, 0, 0, 0, 4, 4 };
    private static final int[] cornerMaskC = { 0, 4, 4, 8, 0, 0, 8, 0, 0 };
    private static final int[] cornerMaskD = { 1, 1, 0, 0, 0, 8, 0, 0, 8 };
    private static final int[] shadeTable = { 41, 39248, 41, 4643, 41, 41, 41, 41, 41, 41, 41, 41, 41, 41, 41, 43086, 41, 41, 41, 41, 41, 41, 41, 8602, 41, 28992, 41, 41, 41, 41, 41, 5056, 41, 41, 41, 7079, 41, 41, 41, 41, 41, 41, 41, 41, 41, 41, 3131, 41, 41, 41 };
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
    private static int sinYaw;
    private static int cosYaw;
    private static int sinPitch;
    private static int cosPitch;
    private static SpriteData[] cachedShapes = new SpriteData[100];
    public static boolean lowDetail = true;
    private static final int[] shapeOffsetsX = { 53, -53, -53, 53 };
    private static final int[] shapeOffsetsY = { -53, -53, 53, 53 };
    private static final int[] shapeOffsetsX2 = { -45, 45, 45, -45 };
    private static final int[] shapeOffsetsY2 = { 45, 45, -45, -45 };
    private static boolean pickPending;
    private static int pickX;
    private static int pickY;
    public static int pickedTileX = -1;
    public static int pickedTileY = -1;
    private static final int planeCount;
    private static int[] tileCounts;
    private static Interpolator[][] tileBuckets;
    private static int selectedCount;
    private static final Interpolator[] selectedTiles = new Interpolator[500];
    private static LinkedQueue floodQueue = new LinkedQueue();
    private static boolean[][][][] visibilityCache = new boolean[8][32][51][51];
    private static boolean[][] visibleWindow;
    private static int halfWidth;
    private static int halfHeight;
    private static int clipLeft;
    private static int clipTop;
    private static int clipRight;
    private static int clipBottom;
    public static int projectionShift = 9;

    static {
        planeCount = 4;
        tileCounts = new int[planeCount];
        tileBuckets = new Interpolator[planeCount][500];
    }
}
