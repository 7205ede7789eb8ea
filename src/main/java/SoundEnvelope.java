public final class SoundEnvelope {
   int startValue;
   int endValue;
   int sustainValue;
   int attack;
   int decay;
   public Renderable curve;
   public int loops;
   int releaseTime;
   byte mode;
}
