/**
 * Plain holder of a renderable model with position, orientation, key, extra and config values; it
 * has no behavior.
 */
public final class SoundEnvelope {
   int height;
   int worldX;
   int worldY;
   int orientationMask;
   int orientation;
   public Renderable model;
   public int key;
   int extra;
   byte config;
}
