/**
 * Holds up to capacity nodes by key; once full, a put drops the node used least recently.
 */
final class ObjectCache {

	private int available;
	private final LongHashTable table = new LongHashTable();
	private final LinkedRing order = new LinkedRing();

	public ObjectCache(int capacity) {
		available = capacity;
	}

	public final LinkNode get(long key) {
		LinkNode node = (LinkNode) table.find(key);
		if (node != null)
			order.addLast(node);
		return node;
	}

	public final void put(LinkNode node, long key) {
		if (available == 0)
			order.removeFirst().unlink();
		else
			available--;
		table.put(node, key);
		order.addLast(node);
	}
}
