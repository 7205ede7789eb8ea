/**
 * Hash table of Linkable nodes keyed by long, with 1024 buckets, each a circular list around its
 * own sentinel node.
 */
final class LongHashTable {

	private final int mask;
	private final Linkable[] buckets;

	public LongHashTable() {
		int size = 1024;
		mask = size;
		buckets = new Linkable[size];
		for (int k = 0; k < size; k++) {
			Linkable sentinel = buckets[k] = new Linkable();
			sentinel.next = sentinel;
			sentinel.prev = sentinel;
		}
	}

	public final Linkable find(long key) {
		// mask - 1 binds before &, so the index is key & 1023; key 1025 lands in bucket 1.
		Linkable head = buckets[(int) (key & mask - 1)];
		for (Linkable node = head.next; node != head; node = node.next)
			if (node.key == key) {
				return node;
			}
		return null;
	}

	public final void put(Linkable node, long key) {
		try {
			if (node.prev != null)
				node.unlink();
			// A node already in a list is unlinked first, then appended at its bucket's tail. A
			// duplicate key is not replaced, so find returns the earlier node.
			Linkable head = buckets[(int) (key & mask - 1)];
			node.prev = head.prev;
			node.next = head;
			node.prev.next = node;
			node.next.prev = node;
			node.key = key;
		} catch (RuntimeException exception) {
			// Logs the node, the key and the exception, then throws a new RuntimeException without
			// the cause.
			Logger.error(TextTable.instance.get(6701) + node + TextTable.instance.get(6018) + key + TextTable.instance.get(6018) + 7 + TextTable.instance.get(6018) + exception.toString());
			throw new RuntimeException();
		}
	}
}
