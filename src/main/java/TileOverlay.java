public final class TileOverlay {
   int startLevel;
   int endLevel;
   int midLevel;
   public Renderable shape;
   public int repeatCount;
   int stepCount;
   byte flags;
}
