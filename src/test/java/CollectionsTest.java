/*
 * Exercises the linked collections and two helpers: LongHashTable chaining, LinkedQueue and
 * LinkedRing cursors, ObjectCache eviction, NameIndex look-ups and TileRotation.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CollectionsTest {

	@Test
	public void hashTableFindsKeysThatShareABucket() {
		LongHashTable table = new LongHashTable();
		Linkable a = new Linkable(), b = new Linkable(), c = new Linkable(), d = new Linkable();
		table.put(a, 5);
		// 1029 is 5 + 1024, so find must compare whole keys, not just the bucket.
		table.put(b, 5 + 1024);
		// With key 5 held twice, find returns the first one put, a.
		table.put(c, 5);
		table.put(d, -1);
		assertSame(a, table.find(5));
		assertSame(b, table.find(1029));
		assertSame(d, table.find(-1));
		assertNull(table.find(1023));
		// Putting a again under 7 takes it off key 5, leaving c as the match there.
		table.put(a, 7);
		assertSame(c, table.find(5));
		assertSame(a, table.find(7));
		a.unlink();
		assertNull(table.find(7));
	}

	@Test
	public void queueKeepsOrderWhileTheReturnedNodeIsRemoved() {
		LinkedQueue q = new LinkedQueue(), other = new LinkedQueue();
		Linkable a = new Linkable(), b = new Linkable(), c = new Linkable();
		q.addLast(a);
		q.addLast(b);
		// addFirst puts c ahead of a, giving the order c, a, b.
		q.addFirst(c);
		assertSame(c, q.startFromHead());
		// Unlinking the node the cursor just returned does not lose the walk; getNext still
		// reaches a and then b.
		c.unlink();
		assertSame(a, q.getNext());
		assertSame(b, q.getNext());
		assertNull(q.getNext());
		q.addLast(c);
		assertSame(c, q.startFromTail());
		assertSame(b, q.getPrev());
		assertSame(a, q.getPrev());
		assertNull(q.getPrev());
		// Adding a to another queue takes it out of q, so q's head becomes b.
		other.addLast(a);
		assertSame(b, q.takeHead());
		// clear unlinks the nodes still in q, here c, resetting their links.
		q.clear();
		assertNull(q.takeHead());
		assertNull(c.prev);
		assertSame(a, other.takeHead());
		assertNull(other.startFromTail());
	}

	@Test
	public void ringMovesAReaddedNodeToTheEnd() {
		LinkedRing ring = new LinkedRing();
		LinkNode a = new LinkNode(), b = new LinkNode(), c = new LinkNode();
		ring.addLast(a);
		ring.addLast(b);
		ring.addLast(c);
		// Adding a node already in the ring moves it to the tail rather than adding it twice.
		ring.addLast(a);
		assertEquals(3, ring.size());
		assertSame(b, ring.startFromHead());
		b.unlinkRing();
		assertSame(c, ring.getNext());
		assertSame(a, ring.getNext());
		assertNull(ring.getNext());
		assertSame(c, ring.removeFirst());
		assertSame(a, ring.removeFirst());
		assertNull(ring.removeFirst());
		assertNull(ring.startFromHead());
	}

	@Test
	public void cacheDropsTheLeastRecentlyUsedNodeOnceFull() {
		ObjectCache cache = new ObjectCache(2);
		LinkNode a = new LinkNode(), b = new LinkNode(), c = new LinkNode();
		cache.put(a, 1);
		cache.put(b, 2);
		assertSame(a, cache.get(1));
		// The get above made a the most recent, so this put evicts b.
		cache.put(c, 3);
		assertNull(cache.get(2));
		assertSame(a, cache.get(1));
		assertSame(c, cache.get(3));
		// After get(3), a is the least recent and is evicted.
		cache.put(b, 2);
		assertNull(cache.get(1));
	}

	@Test
	public void nameIndexMapsListedNamesAndKeys() {
		assertEquals(0, NameIndex.nameToId("{200}"));
		assertEquals(3, NameIndex.nameToId(" {207}  "));
		assertEquals(24, NameIndex.nameToId("{411}"));
		assertEquals(0, NameIndex.nameToId("{412}"));
		assertEquals(4160, NameIndex.findKey(4160));
		assertEquals(0, NameIndex.findKey(4041));
		assertEquals(-1, NameIndex.slots[24][2]);
	}

	@Test
	public void tileRotationTurnsPointsAndObjectsAQuarterPerStep() {
		// Point (2, 5), and an object 2 wide and 3 deep at (1, 4), in the 8x8 area.
		int[][] points = { { 2, 5 }, { 5, 5 }, { 5, 2 }, { 2, 2 } }, spans = { { 1, 4 }, { 4, 5 }, { 5, 1 }, { 1, 1 } };
		// r runs to 7, so the r & 3 look-ups check that rotations repeat every four steps.
		for (int r = 0; r < 8; r++) {
			assertEquals(points[r & 3][0], TileRotation.rotatedX(r, 2, 5));
			assertEquals(points[r & 3][1], TileRotation.rotatedY(2, r, 5));
			assertEquals(spans[r & 3][0], TileRotation.rotatedXSpan(r, 3, 1, 4, 2));
			assertEquals(spans[r & 3][1], TileRotation.rotatedYSpan(1, 2, r, 3, 4));
		}
	}
}
