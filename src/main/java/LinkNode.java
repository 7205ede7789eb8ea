/**
 * Node of a doubly linked ring; unlinkRing joins its two neighbours and nulls both links, and does
 * nothing while prev is null.
 */
public class LinkNode extends Linkable {
    protected int weight = 186;
    public LinkNode next;
    LinkNode prev;

    public final void unlinkRing() {
        if (this.prev != null) {
            this.prev.next = this.next;
            this.next.prev = this.prev;
            this.next = null;
            this.prev = null;
        }
    }
}
