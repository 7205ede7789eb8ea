public final class SoundSegment {
   int startLevel;
   int endLevel;
   int midLevel;
   public text.TextTable shape;
   public int repeatCount;
   int stepCount;
   byte flags;
}
