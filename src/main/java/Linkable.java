public class Linkable {

	/**
	 * The key used in cache linked lists
	 */
	public long key;

	/**
	 * The next reference of this <code>Linkable</code>
	 */
	public Linkable next;

	/**
	 * The previous reference of this <code>Linkable</code>
	 */
	public Linkable prev;

	/**
	 * Separates this node from the <code>Linkable</code> list
	 */
	public final void unlink() {
		// A null prev means the node is not linked, so unlinking it twice does nothing. A linked
		// node must have both neighbours set.
		if (prev != null) {
			prev.next = next;
			next.prev = prev;
			next = null;
			prev = null;
		}
	}
}
