final class LinkedQueue {

	/**
	 * The marker node for the head and tail of the list
	 */
	private final Linkable sentinel = new Linkable();

	/**
	 * The currently referenced node in the list
	 */
	private Linkable cursor;

	/**
	 * Constructs a new instance of <code>LinkedQueue</code>.<br>
	 * <br>
	 * This constructor creates the sentinel <code>Linkable</code> and links it to itself, setting the head and next to
	 * itself.
	 */
	public LinkedQueue() {
		sentinel.next = sentinel;
		sentinel.prev = sentinel;
	}

	/**
	 * Returns the last node in the list for iteration, but moves upwards
	 * 
	 * @return Linkable previous <code>Linkable</code> in the list
	 */
	public final Linkable startFromTail() {
		Linkable prev = sentinel.prev;
		if (prev == sentinel) {
			cursor = null;
			return null;
		}
		// The cursor already points past the returned node, so removing that node mid-iteration is
		// allowed.
		cursor = prev.prev;
		return prev;
	}

	/**
	 * Gets the previous item from the current position and iterates upwards
	 * 
	 * @return Linkable object in the list
	 */
	public final Linkable getPrev() {
		Linkable node = cursor;
		// Call a start method first: a null cursor here throws.
		if (node == sentinel) {
			cursor = null;
			return null;
		}
		cursor = node.prev;
		return node;
	}

	/**
	 * Links the new <code>Node</code> to the tail of the list
	 * 
	 * @param node
	 *            The new <code>Linkable</code>
	 */
	public final void addLast(Linkable node) {
		// A node can sit in only one list, so it is first removed from any list it is in.
		if (node.prev != null)
			node.unlink();
		node.prev = sentinel.prev;
		node.next = sentinel;
		node.prev.next = node;
		node.next.prev = node;
	}

	/**
	 * Links the new <code>Node</code> to the head of the list
	 * 
	 * @param node
	 *            The new <code>Linkable</code>
	 */
	public final void addFirst(Linkable node) {
		if (node.prev != null)
			node.unlink();
		node.prev = sentinel;
		node.next = sentinel.next;
		node.prev.next = node;
		node.next.prev = node;
	}

	/**
	 * Removes the head of the list
	 * 
	 * @return The next <code>Node</code> in the list
	 */
	public final Linkable takeHead() {
		Linkable node = sentinel.next;
		if (node == sentinel)
			return null;
		node.unlink();
		return node;
	}

	/**
	 * Removes every item from the list
	 */
	public final void clear() {
		if (sentinel.next == sentinel)
			return;
		// Each unlink nulls the node's links, so cleared nodes can be reused at once.
		while (true) {
			Linkable node = sentinel.next;
			if (node == sentinel)
				return;
			node.unlink();
		}
	}

	/**
	 * Starts iterating from the beginning of the list upwards
	 * 
	 * @return <code>Linkable</code> at the beginning of the list
	 */
	public final Linkable startFromHead() {
		Linkable node = sentinel.next;
		if (node == sentinel) {
			cursor = null;
			return null;
		}
		// The cursor moves past the returned node first, so that node may be unlinked before
		// getNext is called.
		cursor = node.next;
		return node;
	}

	/**
	 * Gets the next objects in the list and iterates upwards
	 * 
	 * @return <code>Linkable</code> next node in the list
	 */
	public final Linkable getNext() {
		Linkable node = cursor;
		if (node == sentinel) {
			cursor = null;
			return null;
		}
		cursor = node.next;
		return node;
	}
}
