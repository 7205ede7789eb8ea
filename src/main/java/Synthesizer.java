final class Synthesizer {
   private static int[] output;
   private static int[] sineTable;
   private static int[] triangleTable;
   private static final int[] voicePhase = new int[5];
   private static final int[] voiceOffset = new int[5];
   private static final int[] voiceAmplitude = new int[5];
   private static final int[] voiceIncrement = new int[5];
   private static final int[] voiceIncrementBase = new int[5];
   private Oscillator primaryOscillator;
   private Oscillator secondaryOscillator;
   private Oscillator vibratoOscillator;
   private Oscillator vibratoLfo;
   private Oscillator tremoloOscillator;
   private Oscillator tremoloLfo;
   private Oscillator gateOscillator;
   private Oscillator gateLfo;
   private final int[] voiceEnabled = new int[5];
   private final int[] voiceDetune = new int[5];
   private final int[] voiceDelay = new int[5];
   private int echoDelay;
   private int echoFeedback;
   private IirFilter filter;
   private Oscillator noiseSource;
   int maxLength;
   int length;

   static {
      output = new int[220500];
      sineTable = new int[32768];
      triangleTable = new int[32768];
      java.util.Random random = new java.util.Random(0L);
      for(int index = 0; index < 32768; index++) {
         sineTable[index] = (random.nextInt() & 2) - 1;
         triangleTable[index] = Math.abs(index - 16384) * 2 - 16384;
      }
   }

   public Synthesizer() {
      this.echoFeedback = 100;
      this.maxLength = 500;
   }

   // The tone's format is told in SoundEffect.load.
   final void read(ByteBuffer buffer) {
      this.primaryOscillator = new Oscillator(buffer);
      this.secondaryOscillator = new Oscillator(buffer);
      if(buffer.readUnsignedByte() != 0) {
         this.vibratoOscillator = new Oscillator(buffer);
         this.vibratoLfo = new Oscillator(buffer);
      }

      if(buffer.readUnsignedByte() != 0) {
         this.tremoloOscillator = new Oscillator(buffer);
         this.tremoloLfo = new Oscillator(buffer);
      }

      if(buffer.readUnsignedByte() != 0) {
         this.gateOscillator = new Oscillator(buffer);
         this.gateLfo = new Oscillator(buffer);
      }

      for(int voice = 0; voice < 5; voice++) {
         this.voiceEnabled[voice] = buffer.readUnsignedByte();
         this.voiceDetune[voice] = (short)buffer.readUnsignedShort();
         this.voiceDelay[voice] = buffer.readUnsignedShort();
      }

      this.echoDelay = buffer.readUnsignedShort();
      this.echoFeedback = buffer.readUnsignedByte();
      this.filter = new IirFilter();
      this.filter.read(buffer);
      if(this.filter.counts[0] > 0 || this.filter.counts[1] > 0) {
         this.noiseSource = new Oscillator(buffer);
      }

      this.maxLength = buffer.readUnsignedShort();
      this.length = buffer.readUnsignedShort();
   }

   public final int[] render(int sampleRate, int length) {
      for(int index = 0; index < sampleRate; index++) {
         output[index] = 0;
      }

      if(length < 10) {
         return output;
      } else {
         double samplesPerMs = ((double)sampleRate + (double)0.0F) / (double)length;
         this.primaryOscillator.reset();
         this.secondaryOscillator.reset();
         int vibratoRange = 0;
         int vibratoBase = 0;
         int vibratoPhase = 0;
         if(this.vibratoOscillator != null) {
            this.vibratoOscillator.reset();
            this.vibratoLfo.reset();
            vibratoRange = (int)(((double)this.vibratoOscillator.end - (double)this.vibratoOscillator.start) * 32.768D / samplesPerMs);
            vibratoBase = (int)((double)this.vibratoOscillator.start * 32.768D / samplesPerMs);
         }

         int tremoloRange = 0;
         int tremoloBase = 0;
         int tremoloPhase = 0;
         if(this.tremoloOscillator != null) {
            this.tremoloOscillator.reset();
            this.tremoloLfo.reset();
            tremoloRange = (int)(((double)this.tremoloOscillator.end - (double)this.tremoloOscillator.start) * 32.768D / samplesPerMs);
            tremoloBase = (int)((double)this.tremoloOscillator.start * 32.768D / samplesPerMs);
         }

         for(int voice = 0; voice < 5; voice++) {
            if(this.voiceEnabled[voice] != 0) {
               voicePhase[voice] = 0;
               voiceOffset[voice] = (int)((double)this.voiceDelay[voice] * samplesPerMs);
               voiceAmplitude[voice] = (this.voiceEnabled[voice] << 14) / 100;
               voiceIncrement[voice] = (int)(((double)this.primaryOscillator.end - (double)this.primaryOscillator.start) * 32.768D * Math.pow(1.0057929410678534D, (double)this.voiceDetune[voice]) / samplesPerMs);
               voiceIncrementBase[voice] = (int)((double)this.primaryOscillator.start * 32.768D / samplesPerMs);
            }
         }

         for(int sample = 0; sample < sampleRate; sample++) {
            int frequency = this.primaryOscillator.evaluate(sampleRate);
            int amplitude = this.secondaryOscillator.evaluate(sampleRate);
            if(this.vibratoOscillator != null) {
               int rate = this.vibratoOscillator.evaluate(sampleRate);
               frequency += this.waveform(this.vibratoLfo.evaluate(sampleRate), vibratoPhase, this.vibratoOscillator.waveform) >> 1;
               vibratoPhase += (rate * vibratoRange >> 16) + vibratoBase;
            }

            if(this.tremoloOscillator != null) {
               int rate = this.tremoloOscillator.evaluate(sampleRate);
               amplitude = amplitude * ((this.waveform(this.tremoloLfo.evaluate(sampleRate), tremoloPhase, this.tremoloOscillator.waveform) >> 1) + '耀') >> 15;
               tremoloPhase += (rate * tremoloRange >> 16) + tremoloBase;
            }

            for(int voice = 0; voice < 5; voice++) {
               if(this.voiceEnabled[voice] != 0) {
                  int position = sample + voiceOffset[voice];
                  if(position < sampleRate) {
                     output[position] += this.waveform(amplitude * voiceAmplitude[voice] >> 15, voicePhase[voice], this.primaryOscillator.waveform);
                     voicePhase[voice] += (frequency * voiceIncrement[voice] >> 16) + voiceIncrementBase[voice];
                  }
               }
            }
         }

         if(this.gateOscillator != null) {
            this.gateOscillator.reset();
            this.gateLfo.reset();
            int gateCounter = 0;
            int muted = 1;

            // toggles between silenced and audible stretches
            for(int sample = 0; sample < sampleRate; sample++) {
               int onValue = this.gateOscillator.evaluate(sampleRate);
               int offValue = this.gateLfo.evaluate(sampleRate);
               int threshold;
               if(muted != 0) {
                  threshold = this.gateOscillator.start + ((this.gateOscillator.end - this.gateOscillator.start) * onValue >> 8);
               } else {
                  threshold = this.gateOscillator.start + ((this.gateOscillator.end - this.gateOscillator.start) * offValue >> 8);
               }

               gateCounter += 256;
               if(gateCounter >= threshold) {
                  gateCounter = 0;
                  muted = muted != 0?0:1;
               }

               if(muted != 0) {
                  output[sample] = 0;
               }
            }
         }

         if(this.echoDelay > 0 && this.echoFeedback > 0) {
            int delaySamples = (int)((double)this.echoDelay * samplesPerMs);
            for(int sample = delaySamples; sample < sampleRate; sample++) {
               output[sample] += output[sample - delaySamples] * this.echoFeedback / 100;
            }
         }

         if(this.filter.counts[0] > 0 || this.filter.counts[1] > 0) {
            this.noiseSource.reset();
            int modulation = this.noiseSource.evaluate(sampleRate + 1);
            int forwardOrder = this.filter.computeCoefficients(0, (float)modulation / 65536.0F);
            int feedbackOrder = this.filter.computeCoefficients(1, (float)modulation / 65536.0F);
            if(sampleRate >= forwardOrder + feedbackOrder) {
               int sample = 0;
               int limit = feedbackOrder;
               if(limit > sampleRate - forwardOrder) {
                  limit = sampleRate - forwardOrder;
               }

               // warm-up: feedback only over the samples already produced
               for(; sample < limit; sample++) {
                  int value = (int)((long)output[sample + forwardOrder] * (long)IirFilter.gainFixed >> 16);

                  for(int tap = 0; tap < forwardOrder; tap++) {
                     value += (int)((long)output[sample + forwardOrder - 1 - tap] * (long)IirFilter.fixedCoefficients[0][tap] >> 16);
                  }

                  for(int tap = 0; tap < sample; tap++) {
                     value -= (int)((long)output[sample - 1 - tap] * (long)IirFilter.fixedCoefficients[1][tap] >> 16);
                  }

                  output[sample] = value;
                  modulation = this.noiseSource.evaluate(sampleRate + 1);
               }

               // filter orders are recomputed every block of 128 samples
               int blockSize = 128;
               int blockEnd = blockSize;

               while(true) {
                  if(blockEnd > sampleRate - forwardOrder) {
                     blockEnd = sampleRate - forwardOrder;
                  }

                  for(; sample < blockEnd; sample++) {
                     int value = (int)((long)output[sample + forwardOrder] * (long)IirFilter.gainFixed >> 16);

                     for(int tap = 0; tap < forwardOrder; tap++) {
                        value += (int)((long)output[sample + forwardOrder - 1 - tap] * (long)IirFilter.fixedCoefficients[0][tap] >> 16);
                     }

                     for(int tap = 0; tap < feedbackOrder; tap++) {
                        value -= (int)((long)output[sample - 1 - tap] * (long)IirFilter.fixedCoefficients[1][tap] >> 16);
                     }

                     output[sample] = value;
                     modulation = this.noiseSource.evaluate(sampleRate + 1);
                  }

                  if(sample >= sampleRate - forwardOrder) {
                     for(; sample < sampleRate; sample++) {
                        int value = 0;

                        for(int tap = sample + forwardOrder - sampleRate; tap < forwardOrder; tap++) {
                           value += (int)((long)output[sample + forwardOrder - 1 - tap] * (long)IirFilter.fixedCoefficients[0][tap] >> 16);
                        }

                        for(int tap = 0; tap < feedbackOrder; tap++) {
                           value -= (int)((long)output[sample - 1 - tap] * (long)IirFilter.fixedCoefficients[1][tap] >> 16);
                        }

                        output[sample] = value;
                        this.noiseSource.evaluate(sampleRate + 1);
                     }
                     break;
                  }

                  forwardOrder = this.filter.computeCoefficients(0, (float)modulation / 65536.0F);
                  feedbackOrder = this.filter.computeCoefficients(1, (float)modulation / 65536.0F);
                  blockEnd += blockSize;
               }
            }
         }

         for(int sample = 0; sample < sampleRate; ++sample) {
            if(output[sample] < -32768) {
               output[sample] = -32768;
            }

            if(output[sample] > 32767) {
               output[sample] = 32767;
            }
         }

         return output;
      }
   }

   private int waveform(int amplitude, int phase, int shape) {
      if(shape == 1) {
         return (phase & 32767) < 16384?amplitude:-amplitude;
      } else if(shape == 2) {
         return triangleTable[phase & 32767] * amplitude >> 14;
      } else if(shape == 3) {
         return ((phase & 32767) * amplitude >> 14) - amplitude;
      } else if(shape == 4) {
         return sineTable[phase / '\u0a2f' & 32767] * amplitude;
      } else {
         return 0;
      }
   }
}
