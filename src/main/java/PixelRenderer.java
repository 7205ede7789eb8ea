/**
 * Draws into a shared software frame buffer: an int array of packed RGB pixels laid out row by row
 * with a stride of width, plus a matching float depth array. setBuffers must run before any
 * drawing, since it installs both arrays and the clip rectangle. Every fill, line and blend
 * routine first trims its area to clipLeft/clipTop (inclusive) and clipRight/clipBottom
 * (exclusive), then writes by linear index. Blending weighs each 8-bit channel of the source
 * colour by alpha and of the existing pixel by 256 minus alpha, then shifts right by 8.
 */
public class PixelRenderer extends LinkNode {
  /**
   * clear sets every entry to Float.MAX_VALUE, so any later depth tests as nearer; it indexes this
   * array over the same width*height range as pixels.
   */
  public static float[] depthBuffer;
  /**
   * Pixel (x, y) sits at x + y * width; red is bits 16-23, green bits 8-15 and blue bits 0-7.
   */
  public static int[] pixels;
  public static int width;
  public static int height;
  public static int clipTop;
  public static int clipBottom;
  public static int clipLeft;
  public static int clipRight;
  /**
   * Both clip setters make this equal to clipRight, not to clipRight - clipLeft.
   */
  public static int clipWidth;
  /**
   * Half of clipRight, like centerY from clipBottom; the clip's left and top edges are ignored.
   */
  public static int centerX;
  public static int centerY;

  public static final void resetClip() {
    clipLeft = 0;
    clipTop = 0;
    clipRight = width;
    clipBottom = height;
    clipWidth = clipRight;
    centerX = clipRight / 2;
    centerY = clipBottom / 2;
  }

  /**
   * step is computed from the unclipped height, so a clipped gradient keeps its full colour range;
   * a zero rectHeight throws ArithmeticException here.
   */
  public static final void blendVerticalGradient(int x, int y, int rectWidth, int rectHeight, int colorTop, int colorBottom, int alpha) {
    int fraction = 0;
    int step = 65536 / rectHeight;
    if(x < clipLeft) {
      rectWidth -= clipLeft - x;
      x = clipLeft;
    }

    if(y < clipTop) {
      // Skipping clipped rows advances the 16.16 fraction, so the first visible row gets the
      // colour it would have had unclipped.
      fraction += (clipTop - y) * step;
      rectHeight -= clipTop - y;
      y = clipTop;
    }

    if(x + rectWidth > clipRight) {
      rectWidth = clipRight - x;
    }

    if(y + rectHeight > clipBottom) {
      rectHeight = clipBottom - y;
    }

    int rowSkip = width - rectWidth;
    int invAlpha = 256 - alpha;
    int index = x + y * width;

    // Counts up from -rectHeight to 0; a height that is zero or negative after clipping draws
    // nothing.
    for(int row = -rectHeight; row < 0; row++) {
      // With rectHeight 4, step is 16384, and the rows get weightTop 256, 192, 128, 64 against
      // weightBottom 0, 64, 128, 192.
      int weightTop = 65536 - fraction >> 8;
      int weightBottom = fraction >> 8;
      // Interpolate between the two colours for this row, then premultiply by alpha
      int rowColor = ((colorTop & 16711935) * weightTop + (colorBottom & 16711935) * weightBottom & -16711936) + ((colorTop & 0xff00) * weightTop + (colorBottom & 0xff00) * weightBottom & 16711680) >>> 8;
      // The 16711935 mask keeps red and blue so both scale in one multiply, and the 0xff00 mask
      // keeps green; masking after the shift drops bits that spill between channels.
      int src = ((rowColor & 16711935) * alpha >> 8 & 16711935) + ((rowColor & 0xff00) * alpha >> 8 & 0xff00);

      for(int col = -rectWidth; col < 0; col++) {
        int dst = pixels[index];
        // src is already alpha-weighted, so only the existing pixel is scaled, by invAlpha.
        pixels[index++] = src + (((dst & 16711935) * invAlpha >> 8 & 16711935) + ((dst & 0xff00) * invAlpha >> 8 & 0xff00));
      }

      // Moves from the end of this row's span to the start of the span on the next row.
      index += rowSkip;
      fraction += step;
    }

  }

  /**
   * The fade is computed over the width left after clipping, so a line cut at the left starts at
   * full startAlpha at the clip edge.
   */
  public static final void drawFadingHLine(int x, int y, int rectWidth, int color, int startAlpha) {
    if(y >= clipTop && y < clipBottom) {
      if(x < clipLeft) {
        rectWidth -= clipLeft - x;
        x = clipLeft;
      }

      if(x + rectWidth > clipRight) {
        rectWidth = clipRight - x;
      }

      int index = x + y * width;

      for(int col = 0; col < rectWidth; col++) {
        // Colour weight decreases towards the right end of the line
        int weight = (rectWidth - col) * startAlpha / rectWidth;
        int invWeight = 256 - weight;
        int blended = ((color >> 16 & 255) * weight + (pixels[index] >> 16 & 255) * invWeight >> 8 << 16) + ((color >> 8 & 255) * weight + (pixels[index] >> 8 & 255) * invWeight >> 8 << 8) + ((color & 255) * weight + (pixels[index] & 255) * invWeight >> 8);
        pixels[index++] = blended;
      }
    }
  }

  /**
   * The argument order is height, y, x, color, width.
   */
  public static final void fillRect(int rectHeight, int y, int x, int color, int rectWidth) {
    if(x < clipLeft) {
      rectWidth -= clipLeft - x;
      x = clipLeft;
    }

    if(y < clipTop) {
      rectHeight -= clipTop - y;
      y = clipTop;
    }

    if(x + rectWidth > clipRight) {
      rectWidth = clipRight - x;
    }

    if(y + rectHeight > clipBottom) {
      rectHeight = clipBottom - y;
    }

    int rowSkip = width - rectWidth;
    int index = x + y * width;

    for(int row = -rectHeight; row < 0; row++) {
      for(int col = -rectWidth; col < 0; col++) {
        pixels[index++] = color;
      }

      index += rowSkip;
    }

  }

  /**
   * Corners are written twice, which is harmless for opaque colour.
   */
  public static final void drawRect(int x, int rectWidth, int rectHeight, int color, int y) {
    drawHLine(y, color, rectWidth, x);
    drawHLine(y + rectHeight - 1, color, rectWidth, x);
    drawVLine(y, color, rectHeight, x);
    drawVLine(y, color, rectHeight, x + rectWidth - 1);
  }

  public static final void clear() {
    int count = width * height;

    for(int i = 0; i < count; i++) {
      pixels[i] = 0;
      depthBuffer[i] = Float.MAX_VALUE;
    }

  }

  /**
   * Only clamps the edges to the buffer; arguments go bottom, left, right, top.
   */
  public static void setClip(int bottom, int left, int right, int top) {
    if(left < 0) {
      left = 0;
    }

    if(top < 0) {
      top = 0;
    }

    if(right > width) {
      right = width;
    }

    if(bottom > height) {
      bottom = height;
    }

    clipLeft = left;
    clipTop = top;
    clipRight = right;
    clipBottom = bottom;
    clipWidth = clipRight;
    centerX = clipRight / 2;
    centerY = clipBottom / 2;
  }

  /**
   * Both arrays must hold at least width * height entries, as clear and the drawing loops index
   * that far.
   */
  public static final void setBuffers(int height, int width, int[] pixels, float[] depthBuffer) {
    PixelRenderer.pixels = pixels;
    PixelRenderer.depthBuffer = depthBuffer;
    PixelRenderer.width = width;
    PixelRenderer.height = height;
    setClip(height, 0, width, 0);
  }

  /**
   * Side edges start one row down and are two rows shorter, so no corner pixel is blended twice,
   * which would make it darker than the rest of the frame.
   */
  public static final void drawFrame(int y, int rectHeight, int alpha, int color, int rectWidth, int x) {
    blendHLine(color, rectWidth, y, alpha, x);
    blendHLine(color, rectWidth, y + rectHeight - 1, alpha, x);
    // Below height 3 the top and bottom lines already cover every row.
    if(rectHeight >= 3) {
      blendVLine(color, x, alpha, y + 1, rectHeight - 2);
      blendVLine(color, x + rectWidth - 1, alpha, y + 1, rectHeight - 2);
    }

  }

  public static final void drawHLine(int y, int color, int rectWidth, int x) {
    if(y >= clipTop && y < clipBottom) {
      if(x < clipLeft) {
        rectWidth -= clipLeft - x;
        x = clipLeft;
      }

      if(x + rectWidth > clipRight) {
        rectWidth = clipRight - x;
      }

      int index = x + y * width;

      for(int col = 0; col < rectWidth; ++col) {
        pixels[index + col] = color;
      }

    }
  }

  /**
   * The source channels are multiplied by alpha once, outside the loop.
   */
  private static final void blendHLine(int color, int rectWidth, int y, int alpha, int x) {
    if(y >= clipTop && y < clipBottom) {
      if(x < clipLeft) {
        rectWidth -= clipLeft - x;
        x = clipLeft;
      }

      if(x + rectWidth > clipRight) {
        rectWidth = clipRight - x;
      }

      int invAlpha = 256 - alpha;
      int redWeight = (color >> 16 & 255) * alpha;
      int greenWeight = (color >> 8 & 255) * alpha;
      int blueWeight = (color & 255) * alpha;
      int index = x + y * width;

      for(int col = 0; col < rectWidth; ++col) {
        // Alpha 128, source red 200 and destination red 100 give (25600 + 12800) >> 8 = 150.
        int blended = (redWeight + (pixels[index] >> 16 & 255) * invAlpha >> 8 << 16) + (greenWeight + (pixels[index] >> 8 & 255) * invAlpha >> 8 << 8) + (blueWeight + (pixels[index] & 255) * invAlpha >> 8);
        pixels[index++] = blended;
      }

    }
  }

  public static final void drawVLine(int y, int color, int rectHeight, int x) {
    if(x >= clipLeft && x < clipRight) {
      if(y < clipTop) {
        rectHeight -= clipTop - y;
        y = clipTop;
      }

      if(y + rectHeight > clipBottom) {
        rectHeight = clipBottom - y;
      }

      int index = x + y * width;

      // Steps down one row per pixel by adding width to the index.
      for(int row = 0; row < rectHeight; ++row) {
        pixels[index + row * width] = color;
      }

    }
  }

  public static final void blendRectAlpha(int color, int y, int rectWidth, int rectHeight, int alpha, int x) {
    if(x < clipLeft) {
      rectWidth -= clipLeft - x;
      x = clipLeft;
    }

    if(y < clipTop) {
      rectHeight -= clipTop - y;
      y = clipTop;
    }

    if(x + rectWidth > clipRight) {
      rectWidth = clipRight - x;
    }

    if(y + rectHeight > clipBottom) {
      rectHeight = clipBottom - y;
    }

    int invAlpha = 256 - alpha;
    int redWeight = (color >> 16 & 255) * alpha;
    int greenWeight = (color >> 8 & 255) * alpha;
    int blueWeight = (color & 255) * alpha;
    int rowSkip = width - rectWidth;
    int index = x + y * width;

    // Counts row up from 0 and col up from -rectWidth, but both only set how many times each loop
    // runs.
    for(int row = 0; row < rectHeight; ++row) {
      for(int col = -rectWidth; col < 0; ++col) {
        int blended = (redWeight + (pixels[index] >> 16 & 255) * invAlpha >> 8 << 16) + (greenWeight + (pixels[index] >> 8 & 255) * invAlpha >> 8 << 8) + (blueWeight + (pixels[index] & 255) * invAlpha >> 8);
        pixels[index++] = blended;
      }

      index += rowSkip;
    }

  }

  private static void blendVLine(int color, int x, int alpha, int y, int rectHeight) {
    if(x >= clipLeft && x < clipRight) {
      if(y < clipTop) {
        rectHeight -= clipTop - y;
        y = clipTop;
      }

      if(y + rectHeight > clipBottom) {
        rectHeight = clipBottom - y;
      }

      int invAlpha = 256 - alpha;
      int redWeight = (color >> 16 & 255) * alpha;
      int greenWeight = (color >> 8 & 255) * alpha;
      int blueWeight = (color & 255) * alpha;

      for(int row = 0; row < rectHeight; row++) {
        // The index is recomputed from y each row, not carried forward.
        int index = x + (y + row) * width;
        int blended = (redWeight + (pixels[index] >> 16 & 255) * invAlpha >> 8 << 16) + (greenWeight + (pixels[index] >> 8 & 255) * invAlpha >> 8 << 8) + (blueWeight + (pixels[index] & 255) * invAlpha >> 8);
        pixels[index] = blended;
      }

    }
  }

  /**
   * All drawing state and methods are static, so no instance is needed to draw.
   */
  PixelRenderer() {}
}
