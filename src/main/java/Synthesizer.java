/**
 * Synthesizes one tone into samples in the signed 16-bit range. read loads the parameters and
 * envelopes from a buffer and must run before render, which needs the primary and secondary
 * oscillators and the filter that read creates. render mixes up to five delayed, detuned voices
 * whose pitch and loudness follow the envelopes, with optional vibrato and tremolo. It then
 * applies, in order, the on/off gate, the echo, the time-varying IIR filter and clamping. All
 * instances share the static output buffer and per-voice scratch arrays, so each render overwrites
 * the array a previous call returned.
 */
final class Synthesizer {
   /**
    * Shared result buffer of 220500 samples; render fills and returns this same array, so the next
    * render on any instance overwrites it.
    */
   private static int[] output;
   private static int[] noiseTable;
   /**
    * One triangle cycle over 32768 phase units, going from +16384 down to -16384 and back up.
    */
   private static int[] triangleTable;
   /**
    * Per-voice scratch state, static and so shared by all instances; render rebuilds the entries
    * of each voice with a nonzero volume before using them.
    */
   private static final int[] voicePhase = new int[5];
   private static final int[] voiceOffset = new int[5];
   private static final int[] voiceAmplitude = new int[5];
   private static final int[] voiceIncrement = new int[5];
   private static final int[] voiceIncrementBase = new int[5];
   private Oscillator primaryOscillator;
   private Oscillator secondaryOscillator;
   private Oscillator vibratoRate;
   private Oscillator vibratoDepth;
   private Oscillator tremoloRate;
   private Oscillator tremoloDepth;
   /**
    * Optional pair whose values set the lengths of the gate's muted and audible stretches; both
    * stay null unless their flag byte is nonzero.
    */
   private Oscillator gateMuted;
   private Oscillator gateAudible;
   /**
    * Per-voice settings from the buffer; a voice with volume 0 is skipped entirely in render.
    */
   private final int[] voiceVolume = new int[5];
   private final int[] voiceDetune = new int[5];
   private final int[] voiceDelay = new int[5];
   /**
    * Echo delay in the same unit as render's duration, and feedback as a percentage; echo is
    * applied only when both are positive.
    */
   private int echoDelay;
   private int echoFeedback;
   private IirFilter filter;
   /**
    * Created only when a filter count is positive, the same test render makes before using it.
    */
   private Oscillator filterEnvelope;
   int duration;
   int offset;

   static {
      output = new int[220500];
      noiseTable = new int[32768];
      triangleTable = new int[32768];
      // The fixed seed makes the noise table identical on every run; nextInt() & 2 yields 0 or 2,
      // so each entry is -1 or +1.
      java.util.Random random = new java.util.Random(0L);
      for(int index = 0; index < 32768; index++) {
         noiseTable[index] = (random.nextInt() & 2) - 1;
         // Example: index 0 gives 16384, index 16384 gives -16384 and index 32767 gives 16382.
         triangleTable[index] = Math.abs(index - 16384) * 2 - 16384;
      }
   }

   public Synthesizer() {
      // Defaults that hold until read replaces them.
      this.echoFeedback = 100;
      this.duration = 500;
   }

   // The tone's format is told in SoundEffect.load.
   final void read(ByteBuffer buffer) {
      this.primaryOscillator = new Oscillator(buffer);
      this.secondaryOscillator = new Oscillator(buffer);
      // Each optional oscillator pair is preceded by a flag byte; the buffer carries no tags, so
      // the fields must be read in exactly this order.
      if(buffer.readUnsignedByte() != 0) {
         this.vibratoRate = new Oscillator(buffer);
         this.vibratoDepth = new Oscillator(buffer);
      }

      if(buffer.readUnsignedByte() != 0) {
         this.tremoloRate = new Oscillator(buffer);
         this.tremoloDepth = new Oscillator(buffer);
      }

      if(buffer.readUnsignedByte() != 0) {
         this.gateMuted = new Oscillator(buffer);
         this.gateAudible = new Oscillator(buffer);
      }

      for(int voice = 0; voice < 5; voice++) {
         this.voiceVolume[voice] = buffer.readUnsignedByte();
         // The cast to short makes detune signed, so a stored 65535 becomes -1.
         this.voiceDetune[voice] = (short)buffer.readUnsignedShort();
         this.voiceDelay[voice] = buffer.readUnsignedShort();
      }

      this.echoDelay = buffer.readUnsignedShort();
      this.echoFeedback = buffer.readUnsignedByte();
      this.filter = new IirFilter();
      this.filter.read(buffer);
      if(this.filter.counts[0] > 0 || this.filter.counts[1] > 0) {
         this.filterEnvelope = new Oscillator(buffer);
      }

      this.duration = buffer.readUnsignedShort();
      this.offset = buffer.readUnsignedShort();
   }

   public final int[] render(int sampleCount, int duration) {
      // Only the first sampleCount entries are cleared and used; a sampleCount above 220500 throws
      // ArrayIndexOutOfBoundsException.
      for(int index = 0; index < sampleCount; index++) {
         output[index] = 0;
      }

      // A duration under 10 returns the cleared buffer, that is, silence.
      if(duration < 10) {
         return output;
      } else {
         // Example: 11025 samples over a duration of 500 gives 22.05 samples per unit of duration.
         double samplesPerMs = (double)sampleCount / duration;
         this.primaryOscillator.reset();
         this.secondaryOscillator.reset();
         int vibratoRange = 0;
         int vibratoBase = 0;
         int vibratoPhase = 0;
         if(this.vibratoRate != null) {
            this.vibratoRate.reset();
            this.vibratoDepth.reset();
            // Turns the rate span into a per-sample phase step, where 32768 units make one cycle;
            // with samplesPerMs 22.05, a start of 440 gives a base step of 653, about 50 samples
            // per cycle.
            vibratoRange = (int)(((double)this.vibratoRate.end - (double)this.vibratoRate.start) * 32.768D / samplesPerMs);
            vibratoBase = (int)(this.vibratoRate.start * 32.768D / samplesPerMs);
         }

         int tremoloRange = 0;
         int tremoloBase = 0;
         int tremoloPhase = 0;
         if(this.tremoloRate != null) {
            this.tremoloRate.reset();
            this.tremoloDepth.reset();
            tremoloRange = (int)(((double)this.tremoloRate.end - (double)this.tremoloRate.start) * 32.768D / samplesPerMs);
            tremoloBase = (int)(this.tremoloRate.start * 32.768D / samplesPerMs);
         }

         for(int voice = 0; voice < 5; voice++) {
            if(this.voiceVolume[voice] != 0) {
               voicePhase[voice] = 0;
               // The delay becomes a sample offset; a voice delayed past the end adds nothing.
               voiceOffset[voice] = (int)(this.voiceDelay[voice] * samplesPerMs);
               // Volume 100 maps to 16384, which with the later >> 15 halves the envelope
               // amplitude.
               voiceAmplitude[voice] = (this.voiceVolume[voice] << 14) / 100;
               // Detune scales the frequency span exponentially: each unit multiplies it by the
               // same constant, and negative detune narrows it.
               voiceIncrement[voice] = (int)(((double)this.primaryOscillator.end - (double)this.primaryOscillator.start) * 32.768D * Math.pow(1.0057929410678534D, this.voiceDetune[voice]) / samplesPerMs);
               voiceIncrementBase[voice] = (int)(this.primaryOscillator.start * 32.768D / samplesPerMs);
            }
         }

         for(int sample = 0; sample < sampleCount; sample++) {
            int frequency = this.primaryOscillator.evaluate(sampleCount);
            int amplitude = this.secondaryOscillator.evaluate(sampleCount);
            if(this.vibratoRate != null) {
               int rate = this.vibratoRate.evaluate(sampleCount);
               frequency += this.waveform(this.vibratoDepth.evaluate(sampleCount), vibratoPhase, this.vibratoRate.waveform) >> 1;
               // The phase advances by the rate envelope's share of the range (value times range
               // >> 16) plus the base step; the vibrato wave is halved before it is added to the
               // pitch.
               vibratoPhase += (rate * vibratoRange >> 16) + vibratoBase;
            }

            if(this.tremoloRate != null) {
               int rate = this.tremoloRate.evaluate(sampleCount);
               // This multiplies the amplitude by 1 + wave/65536, so a zero tremolo wave leaves it
               // unchanged.
               amplitude = amplitude * ((this.waveform(this.tremoloDepth.evaluate(sampleCount), tremoloPhase, this.tremoloRate.waveform) >> 1) + 32768) >> 15;
               tremoloPhase += (rate * tremoloRange >> 16) + tremoloBase;
            }

            for(int voice = 0; voice < 5; voice++) {
               if(this.voiceVolume[voice] != 0) {
                  int position = sample + voiceOffset[voice];
                  // A voice writes at its shifted position, and its phase advances only while that
                  // position is inside the buffer.
                  if(position < sampleCount) {
                     output[position] += this.waveform(amplitude * voiceAmplitude[voice] >> 15, voicePhase[voice], this.primaryOscillator.waveform);
                     voicePhase[voice] += (frequency * voiceIncrement[voice] >> 16) + voiceIncrementBase[voice];
                  }
               }
            }
         }

         if(this.gateMuted != null) {
            this.gateMuted.reset();
            this.gateAudible.reset();
            int gateCounter = 0;
            // The gate starts in the muted state.
            int muted = 1;

            // toggles between silenced and audible stretches
            for(int sample = 0; sample < sampleCount; sample++) {
               int mutedLength = this.gateMuted.evaluate(sampleCount);
               int audibleLength = this.gateAudible.evaluate(sampleCount);
               int threshold;
               if(muted != 0) {
                  // Both branches scale between gateMuted's start and end and differ only in which
                  // envelope value picks the point; the counter gains 256 per sample, so a
                  // threshold of 2560 lasts 10 samples.
                  threshold = this.gateMuted.start + ((this.gateMuted.end - this.gateMuted.start) * mutedLength >> 8);
               } else {
                  threshold = this.gateMuted.start + ((this.gateMuted.end - this.gateMuted.start) * audibleLength >> 8);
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

         // This runs forward in place, so each sample adds an earlier sample that already holds
         // its own echo; the echoes repeat and decay, and feedback 50 halves each repeat.
         if(this.echoDelay > 0 && this.echoFeedback > 0) {
            int delaySamples = (int)(this.echoDelay * samplesPerMs);
            for(int sample = delaySamples; sample < sampleCount; sample++) {
               output[sample] += output[sample - delaySamples] * this.echoFeedback / 100;
            }
         }

         if(this.filter.counts[0] > 0 || this.filter.counts[1] > 0) {
            this.filterEnvelope.reset();
            // The envelope value divided by 65536 is the fraction passed to computeCoefficients,
            // which returns the order of the forward or the feedback part.
            int modulation = this.filterEnvelope.evaluate(sampleCount + 1);
            int forwardOrder = this.filter.computeCoefficients(0, modulation / 65536.0F);
            int feedbackOrder = this.filter.computeCoefficients(1, modulation / 65536.0F);
            // Filtering is skipped when the buffer is shorter than the two orders combined.
            if(sampleCount >= forwardOrder + feedbackOrder) {
               int sample = 0;
               int limit = feedbackOrder;
               if(limit > sampleCount - forwardOrder) {
                  limit = sampleCount - forwardOrder;
               }

               // warm-up: feedback only over the samples already produced
               for(; sample < limit; sample++) {
                  // The filter works in place: input is read forwardOrder samples ahead, where it
                  // is not yet overwritten, while the feedback taps read earlier outputs that are
                  // already filtered.
                  int value = (int)((long)output[sample + forwardOrder] * IirFilter.gainFixed >> 16);

                  for(int tap = 0; tap < forwardOrder; tap++) {
                     value += (int)((long)output[sample + forwardOrder - 1 - tap] * IirFilter.fixedCoefficients[0][tap] >> 16);
                  }

                  // Only sample earlier outputs exist so far, so the feedback taps stop there to
                  // keep the indexes non-negative.
                  for(int tap = 0; tap < sample; tap++) {
                     value -= (int)((long)output[sample - 1 - tap] * IirFilter.fixedCoefficients[1][tap] >> 16);
                  }

                  output[sample] = value;
                  // The newest envelope value feeds the next coefficient update.
                  modulation = this.filterEnvelope.evaluate(sampleCount + 1);
               }

               // filter orders are recomputed every block of 128 samples
               int blockSize = 128;
               int blockEnd = blockSize;

               while(true) {
                  // A block never runs past the point where the look-ahead input runs out.
                  if(blockEnd > sampleCount - forwardOrder) {
                     blockEnd = sampleCount - forwardOrder;
                  }

                  for(; sample < blockEnd; sample++) {
                     int value = (int)((long)output[sample + forwardOrder] * IirFilter.gainFixed >> 16);

                     for(int tap = 0; tap < forwardOrder; tap++) {
                        value += (int)((long)output[sample + forwardOrder - 1 - tap] * IirFilter.fixedCoefficients[0][tap] >> 16);
                     }

                     for(int tap = 0; tap < feedbackOrder; tap++) {
                        value -= (int)((long)output[sample - 1 - tap] * IirFilter.fixedCoefficients[1][tap] >> 16);
                     }

                     output[sample] = value;
                     modulation = this.filterEnvelope.evaluate(sampleCount + 1);
                  }

                  // In the last forwardOrder samples the look-ahead input would run past the end,
                  // so the gain term is dropped and the forward taps begin at the first tap whose
                  // index stays below sampleCount.
                  if(sample >= sampleCount - forwardOrder) {
                     for(; sample < sampleCount; sample++) {
                        int value = 0;

                        // Example: with sampleCount 100 and forwardOrder 4, sample 98 starts at
                        // tap 2 and reads output[99] and output[98].
                        for(int tap = sample + forwardOrder - sampleCount; tap < forwardOrder; tap++) {
                           value += (int)((long)output[sample + forwardOrder - 1 - tap] * IirFilter.fixedCoefficients[0][tap] >> 16);
                        }

                        for(int tap = 0; tap < feedbackOrder; tap++) {
                           value -= (int)((long)output[sample - 1 - tap] * IirFilter.fixedCoefficients[1][tap] >> 16);
                        }

                        output[sample] = value;
                        this.filterEnvelope.evaluate(sampleCount + 1);
                     }
                     break;
                  }

                  // The coefficients are recomputed from the newest envelope value before the next
                  // block of 128 samples.
                  forwardOrder = this.filter.computeCoefficients(0, modulation / 65536.0F);
                  feedbackOrder = this.filter.computeCoefficients(1, modulation / 65536.0F);
                  blockEnd += blockSize;
               }
            }
         }

         // Clamps each sample to the signed 16-bit range.
         for(int sample = 0; sample < sampleCount; ++sample) {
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

   /**
    * Maps a phase, at 32768 units per cycle, and an amplitude to one sample: shape 1 gives a
    * square wave, 2 a triangle, 3 a sawtooth and 4 noise, and any other shape gives 0.
    */
   private int waveform(int amplitude, int phase, int shape) {
      if(shape == 1) {
         // The wave is high for the first half of the cycle and low for the second.
         return (phase & 32767) < 16384?amplitude:-amplitude;
      } else if(shape == 2) {
         return triangleTable[phase & 32767] * amplitude >> 14;
      } else if(shape == 3) {
         // The wave rises linearly from -amplitude at phase 0 to just under +amplitude.
         return ((phase & 32767) * amplitude >> 14) - amplitude;
      } else if(shape == 4) {
         // Dividing the phase by 2607 holds each noise value for 2607 phase units.
         return noiseTable[phase / 2607 & 32767] * amplitude;
      } else {
         return 0;
      }
   }
}
