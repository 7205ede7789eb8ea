/**
 * Holds four edge coordinates plus depth and layer as final ints. Only the visible flag can change
 * after the constructor sets it.
 */
final class Region {
    final int left;
    final int top;
    final int right;
    final int bottom;
    final int depth;
    final int layer;
    boolean visible = true;

    public Region(int left, int top, int right, int bottom, int depth, int layer, boolean visible) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.depth = depth;
        this.layer = layer;
        this.visible = visible;
    }
}
