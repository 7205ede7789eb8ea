/**
 * Holds a renderable with its key, position, height, extra and config byte.
 */
public final class TileOverlay {
   int height;
   int worldX;
   int worldY;
   public Renderable model;
   public int key;
   int extra;
   byte config;
}
