public final class SpriteData {
    int originX;
    int originY;
    int pitch;
    int bitsPerPixel;
    public Renderable texture;
    public int flags;
    int frameCount;
    int sourceOffset;
    int atlasIndex;
    int width;
    int height;
    int paddingTop;
    public int paddingBottom;
    int paddingLeft;
    byte paddingRight;
}
