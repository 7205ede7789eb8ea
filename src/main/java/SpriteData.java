/**
 * Holds per-object world placement, tile bounds, camera distance and a model reference for
 * drawing.
 */
public final class SpriteData {
    int plane;
    int height;
    int worldX;
    int worldY;
    public Renderable model;
    public int rotation;
    int minTileX;
    int maxTileX;
    int minTileY;
    int maxTileY;
    int cameraDistance;
    int drawnFrame;
    public int key;
    int extra;
    byte config;
}
