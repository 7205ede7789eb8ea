/**
 * Keeps nodes in a circular doubly linked list around a sentinel head, so an empty ring is the
 * head pointing at itself and inserts and removals need no null checks. Nodes join at the tail and
 * leave from the front. A stored cursor lets callers walk the ring one node per call.
 */
final class LinkedRing {
    private final LinkNode head = new LinkNode();
    private LinkNode cursor;

    public LinkedRing() {
        this.head.next = this.head;
        this.head.prev = this.head;
    }

    public final int size() {
        int count = 0;
        LinkNode node = this.head.next;
        // Counts by walking the whole ring, so the cost grows with the number of nodes.
        while (node != this.head) {
            node = node.next;
            count++;
        }
        return count;
    }

    public final void addLast(LinkNode node) {
        // A non-null prev marks a node already in a ring, so it is unlinked first and never sits
        // in two rings.
        if (node.prev != null) {
            node.unlinkRing();
        }
        node.prev = this.head.prev;
        node.next = this.head;
        node.prev.next = node;
        node.next.prev = node;
    }

    public final LinkNode removeFirst() {
        LinkNode node = this.head.next;
        if (node == this.head) {
            return null;
        }
        node.unlinkRing();
        return node;
    }

    // Starts an iteration without removing anything.
    public final LinkNode startFromHead() {
        LinkNode node = this.head.next;
        if (node == this.head) {
            this.cursor = null;
            return null;
        }
        // The cursor already holds the following node, so the caller may unlink the returned node
        // without breaking the walk.
        this.cursor = node.next;
        return node;
    }

    // Continues the iteration started by startFromHead.
    public final LinkNode getNext() {
        LinkNode node = this.cursor;
        if (node == this.head) {
            this.cursor = null;
            return null;
        }
        this.cursor = node.next;
        return node;
    }
}
