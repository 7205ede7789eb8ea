/*
 * Streams cache files from a server on a thread of its own and serves them from local archives
 * when those already hold them. Callers queue urgent requests through request or onTick and
 * prefetches through requestPrefetch, then poll takeCompleted, which inflates the gzip data. The
 * run loop, started by init, sorts new requests into local hits and misses. It sends the misses
 * and ranked prefetches over one socket and reads 6-byte headers and chunks of up to 500 bytes
 * into each request's data, writing finished files back to the archives. Requests left waiting too
 * long are sent again, and the socket is dropped and reopened after failures or long silence.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.zip.GZIPInputStream;

public final class ResourceStreamer extends TickTarget implements Runnable {

	public int loadedCount;
	private int prefetchTotal;
	/**
	 * inFlight and missQueue are touched only by run and the private methods it calls, so they
	 * take no lock. newRequests, completedQueue, outstanding and prefetchQueue are shared with
	 * caller threads and locked on each use.
	 */
	private final LinkedQueue inFlight;
	/**
	 * Rank of the prefetch sweep now running; it counts down, and at 0 prefetching is over and run
	 * sleeps 50 ms per tick.
	 */
	private int prefetchRank;
	public String status;
	private int keepAliveTicks;
	private long lastConnectAttempt;
	private int[] fileSizes;
	private final byte[] headerBuffer;
	public int tickCount;
	/**
	 * One rank byte per group and file. A byte of 0 means the file has been sent or was never to
	 * be prefetched.
	 */
	private final byte[][] prefetchRanks;
	private Client client;
	private final LinkedQueue prefetchQueue;
	private int chunkOffset;
	/**
	 * Nonzero once a header has been read and its chunk body is still awaited.
	 */
	private int chunkLength;
	private int[] priorities;
	public int sendFailures;
	private int[] fileIds;
	private int prefetchSent;
	private boolean running;
	private OutputStream socketOut;
	private boolean dirty;
	private final LinkedQueue completedQueue;
	private final byte[] inflateBuffer;
	private final LinkedRing outstanding;
	private InputStream socketIn;
	private Socket socket;
	private int pauseCounter;
	/**
	 * Prefetches sent and not yet finished, kept at or below 10 by dispatchPending.
	 */
	private int prefetchInFlight;
	private final LinkedQueue missQueue;
	private ResourceRequest currentRequest;
	private final LinkedQueue newRequests;
	private int[] fileKeys;
	private int ticksWithoutResponse;

	/**
	 * A local hit goes to completedQueue with its data and a miss goes to missQueue, from which it
	 * is sent to the server and kept in inFlight. While archives[0] is null nothing is read, so every
	 * request is sent. The archive read happens outside the lock.
	 */
	private void processNewRequests() {
		ResourceRequest request;
		synchronized (this.newRequests) {
			request = (ResourceRequest) this.newRequests.takeHead();
		}
		while (request != null) {
			this.dirty = true;
			byte[] data = null;
			// Group g is read from archives[g + 1].
			if (this.client.archives[0] != null)
				data = this.client.archives[request.group + 1].read(request.file);
			synchronized (this.newRequests) {
				if (data == null) {
					this.missQueue.addLast(request);
				} else {
					request.data = data;
					synchronized (this.completedQueue) {
						this.completedQueue.addLast(request);}
				}
				request = (ResourceRequest) this.newRequests.takeHead();
			}
		}
		// Misses are drained with no lock held on missQueue.
		for (request = (ResourceRequest) this.missQueue.takeHead(); request != null; request = (ResourceRequest) this.missQueue.takeHead()) {
			this.inFlight.addLast(request);
			this.sendRequest(request);
		}
	}

	private void sendRequest(ResourceRequest request) {
		try {
			if (this.socket == null) {
				long now = System.currentTimeMillis();
				// Reconnects happen at most once per 4000 ms. A request skipped here is still in
				// inFlight, and run's wait-tick loop sends it again.
				if (now - this.lastConnectAttempt < 4000L) {
					return;
				}

				this.lastConnectAttempt = now;
				this.socket = this.client.openSocket(43594 + Client.portOffset);
				this.socketIn = this.socket.getInputStream();
				this.socketOut = this.socket.getOutputStream();
				// Opening the connection writes byte 15 and reads and discards 8 reply bytes
				// before any request goes out.
				this.socketOut.write(15);

				for (int i = 0; i < 8; i++) {
					this.socketIn.read();
				}

				this.ticksWithoutResponse = 0;
			}

			// Header is the group byte, then the file as two big-endian bytes; file 300 goes out
			// as 1, 44.
			this.headerBuffer[0] = (byte) request.group;
			this.headerBuffer[1] = (byte) (request.file >> 8);
			this.headerBuffer[2] = (byte) request.file;
			// The fourth byte is 2 for urgent requests, otherwise 1, or 0 under lowMemory.
			if (request.urgent) {
				this.headerBuffer[3] = 2;
			} else if (!Client.lowMemory) {
				this.headerBuffer[3] = 1;
			} else {
				this.headerBuffer[3] = 0;
			}

			this.socketOut.write(this.headerBuffer, 0, 4);
			this.keepAliveTicks = 0;
			// sendFailures returns to -10000 on every successful write and rises by one per failure.
			this.sendFailures = -10000;
		} catch (IOException e) {
			try {
				this.socket.close();
			} catch (Exception exception) {
			}

			this.socket = null;
			this.socketIn = null;
			this.socketOut = null;
			// Dropping the socket also drops any chunk only partly read, so the next header is
			// read afresh.
			this.chunkLength = 0;
			++this.sendFailures;
		}

	}

	public final void stop() {
		this.running = false;
	}

	public final int getOpcodeA() {
		return 29192;
	}

	public final int getOpcodeB() {
		return 41761;
	}

	public final int getMaxSize(int index) {
		return 32767;
	}

	/**
	 * Returns the next finished request with its gzip data inflated, or null. The request is
	 * unlinked from outstanding so the same file can be asked for again. Null data (server size 0)
	 * is returned as is.
	 */
	public final ResourceRequest takeCompleted() {
		ResourceRequest request;
		synchronized (this.completedQueue) {
			request = (ResourceRequest) this.completedQueue.takeHead();
		}

		if (request == null) {
			return null;
		} else {
			synchronized (this.outstanding) {
				// Leaving outstanding lets request queue the same group and file again.
				request.unlinkRing();
			}

			if (request.data == null) {
				return request;
			} else {
				int size = 0;

				try {
					GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(request.data));

					while (true) {
						// inflateBuffer caps inflated files. A file that fills all 465000 bytes
						// throws, even if the stream ends just there.
						if (size == this.inflateBuffer.length) {
							throw new RuntimeException(TextTable.instance.get(12793));
						}

						int read = gzip.read(this.inflateBuffer, size, this.inflateBuffer.length - size);
						if (read == -1) {
							break;
						}

						size += read;
					}
					gzip.close();
				} catch (IOException e) {
					throw new RuntimeException(TextTable.instance.get(12810));
				}

				// Only the inflated bytes are copied out because inflateBuffer is reused by the
				// next call, so calls must not overlap.
				request.data = new byte[size];
				System.arraycopy(this.inflateBuffer, 0, request.data, 0, size);
				return request;
			}
		}
	}

	public final int getQueueSize() {
		synchronized (this.outstanding) {
			// Counts urgent requests made through request and not yet taken by takeCompleted.
			return this.outstanding.size();
		}
	}

	@Override
	public final void onTick(int file) {
		request(0, file);
	}

	/**
	 * Urgent request; returns early if outstanding already holds this group and file. Locks
	 * outstanding before newRequests.
	 */
	public final void request(int group, int file) {
		synchronized (this.outstanding) {
			for (ResourceRequest request = (ResourceRequest) this.outstanding.startFromHead(); request != null; request = (ResourceRequest) this.outstanding.getNext()) {
					if (request.group == group && request.file == file) {
						return;
					}
			}

			ResourceRequest request = new ResourceRequest();
			request.group = group;
			request.file = file;
			request.urgent = true;
			synchronized (this.newRequests) {
				this.newRequests.addLast(request);
			}

			this.outstanding.addLast(request);
		}
	}

	/**
	 * Ignored when there is no local archive or prefetchRank is 0. The priority goes into key and
	 * group keeps its default.
	 */
	public final void requestPrefetch(int id, int priority) {
		if (this.client.archives[0] == null) {
			return;
		}
		if (this.prefetchRank == 0) {
			return;
		}
		ResourceRequest request = new ResourceRequest();
		request.key = priority;
		request.file = id;
		request.urgent = false;
		synchronized (this.prefetchQueue) {
			this.prefetchQueue.addLast(request);
		}
	}

	public final int lookupFile(int field, int file, int group) {
		// Key packs group and file, so group 2, file 5 gives 517. field 0 returns the id, any
		// other field the size, and -1 means no match.
		int key = (group << 8) + file;
		for (int i = 0; i < this.fileKeys.length; i++) {
			if (this.fileKeys[i] == key) {
				if (field == 0) {
					return this.fileIds[i];
				} else {
					return this.fileSizes[i];
				}
			}
		}

		return -1;
	}

	public final boolean hasFileSize(int size) {
		for (int i = 0; i < this.fileKeys.length; i++) {
			if (this.fileSizes[i] == size) {
				return true;
			}
		}

		return false;
	}

	public final void clearPending() {
		synchronized (this.prefetchQueue) {
			this.prefetchQueue.clear();
		}
	}

	/**
	 * At most 10 requests are in flight. Queued prefetches are sent only if their rank byte is
	 * nonzero, and that byte is cleared so each goes out once. Then every file whose byte equals
	 * prefetchRank is sent, and prefetchRank drops by one, so higher values go first. Nothing is
	 * sent while pauseCounter is nonzero.
	 */
	private void dispatchPending() {
		while (pauseCounter == 0 && prefetchInFlight < 10 && prefetchRank != 0) {
			ResourceRequest request;

			synchronized (prefetchQueue) {
				request = (ResourceRequest) prefetchQueue.takeHead();
			}

			while (request != null) {
				// Requests from requestPrefetch are looked up under their default group.
				if (prefetchRanks[request.group][request.file] != 0) {
					prefetchRanks[request.group][request.file] = 0;
					inFlight.addLast(request);
					sendRequest(request);
					dirty = true;

					// prefetchSent is capped at prefetchTotal, so the percentage never passes 100;
					// 25 of 200 shows 12.
					if (prefetchSent < prefetchTotal) {
						prefetchSent++;
					}

					status =
							new StringBuilder(TextTable.instance.get(6642))
							.append((prefetchSent * 100) / prefetchTotal)
							.append(TextTable.instance.get(3336))
							.toString();

					prefetchInFlight++;
					if (prefetchInFlight == 10) {
						return;
					}
				}

				synchronized (prefetchQueue) {
					request = (ResourceRequest) prefetchQueue.takeHead();
				}
			}

			// Sweeps every group for files at the current rank; after init only group 0 has rank
			// bytes.
			for (int group = 0; group < prefetchRanks.length; group++) {
				final byte[] bucket = prefetchRanks[group];
				final int length = bucket.length;

				for (int i = 0; i < length; i++) {
					if (bucket[i] == prefetchRank) {
						bucket[i] = 0;

						ResourceRequest prefetch = new ResourceRequest();
						prefetch.group = group;
						prefetch.file = i;
						prefetch.urgent = false;
						inFlight.addLast(prefetch);
						sendRequest(prefetch);
						dirty = true;

						if (prefetchSent < prefetchTotal) {
							prefetchSent++;
						}

						status =
								new StringBuilder(TextTable.instance.get(6642))
								.append((prefetchSent * 100) / prefetchTotal)
								.append(TextTable.instance.get(3336))
								.toString();

						prefetchInFlight++;
						if (prefetchInFlight == 10) {
							return;
						}
					}
				}
			}

			// Returning at 10 in flight leaves prefetchRank as it is, and files already sent have
			// byte 0, so the next call carries on from there.
			prefetchRank--;
		}
	}
	private void readResponse() {
		try {
			int available = this.socketIn.available();

			// A new header is read only after the previous chunk is fully consumed and 6 bytes are
			// waiting.
			if (this.chunkLength == 0 && available >= 6) {
				this.dirty = true;

				for (int i = 0; i < 6; i += this.socketIn.read(this.headerBuffer, i, 6 - i)) {
					;
				}

				// Header bytes are the group, the file in two bytes, the total size in two bytes
				// and the chunk number.
				int group = this.headerBuffer[0] & 255;
				int file = ((this.headerBuffer[1] & 255) << 8) + (this.headerBuffer[2] & 255);
				int size = ((this.headerBuffer[3] & 255) << 8) + (this.headerBuffer[4] & 255);
				int chunk = this.headerBuffer[5] & 255;
				this.currentRequest = null;

				// The last match becomes currentRequest, and waitTicks is cleared for it and every
				// request after it in inFlight.
				for (ResourceRequest request = (ResourceRequest) this.inFlight.startFromHead(); request != null; request = (ResourceRequest) this.inFlight.getNext()) {
					if (request.group == group && request.file == file) {
						this.currentRequest = request;
					}

					if (this.currentRequest != null) {
						request.waitTicks = 0;
					}
				}

				if (this.currentRequest != null) {
					this.ticksWithoutResponse = 0;
					if (size == 0) {
						Logger.log(new StringBuilder(TextTable.instance.get(6536)).append(group).append(TextTable.instance.get(6542)).append(file).toString());
						this.currentRequest.data = null;

						if (this.currentRequest.urgent) {
							synchronized (this.completedQueue) {
								this.completedQueue.addLast(this.currentRequest);
							}
						} else {
							this.currentRequest.unlink();
							this.prefetchInFlight--;
						}

						this.currentRequest = null;
					} else {
						if (this.currentRequest.data == null && chunk == 0) {
							this.currentRequest.data = new byte[size];
						}

						// A later chunk for a request with no data array means chunk 0 was missed,
						// and the IOException resets the connection.
						if (this.currentRequest.data == null && chunk != 0) {
							throw new IOException(TextTable.instance.get(6544));
						}
					}
				}

				// Chunk n covers bytes n*500 onward, at most 500 of them. Size 1234, chunk 2 gives
				// offset 1000 and length 234.
				this.chunkOffset = chunk * 500;
				this.chunkLength = 500;

				if (this.chunkLength > size - chunk * 500) {
					this.chunkLength = size - chunk * 500;
				}

				if (this.currentRequest != null && this.currentRequest.data != null && this.chunkLength > 0 && this.chunkOffset + this.chunkLength > this.currentRequest.data.length) {
					throw new IOException();
				}
			}

			if (this.chunkLength > 0 && available >= this.chunkLength) {
				this.dirty = true;
				// An unmatched chunk is still read, into headerBuffer at offset 0, so the stream
				// stays aligned; headerBuffer's 500 bytes fit a whole chunk.
				byte[] target = this.headerBuffer;
				int offset = 0;
				if (this.currentRequest != null) {
					target = this.currentRequest.data;
					offset = this.chunkOffset;
				}

				for (int pos = 0; pos < this.chunkLength; pos += this.socketIn.read(target, pos + offset, this.chunkLength - pos)) {
					;
				}

				// Reaching the end of the data array means this chunk was the last one.
				if (this.chunkLength + this.chunkOffset >= target.length && this.currentRequest != null) {
					if (this.client.archives[0] != null) {
						// The archive write uses the group as received, before the change from 3
						// to 93 below.
						this.client.archives[this.currentRequest.group + 1].write(target.length, target, this.currentRequest.file);
					}

					// A non-urgent group-3 file becomes urgent group 93, so it goes to
					// completedQueue instead of being finished.
					if (!this.currentRequest.urgent && this.currentRequest.group == 3) {
						this.currentRequest.urgent = true;
						this.currentRequest.group = 93;
						this.prefetchInFlight--;
					}

					if (this.currentRequest.urgent) {
						synchronized (this.completedQueue) {
							this.completedQueue.addLast(this.currentRequest);
						}
					} else {
						this.currentRequest.unlink();
						this.prefetchInFlight--;
					}
				}

				this.chunkLength = 0;
			}
		} catch (IOException e) {
			try {
				this.socket.close();
			} catch (Exception exception) {
			}

			this.socket = null;
			this.socketIn = null;
			this.socketOut = null;
			this.chunkLength = 0;
		}
	}

	@Override
	public final void run() {
		try {
			while (this.running) {
				++this.tickCount;
				int delay = 20;
				// Ticks slow to 50 ms once no prefetch rank remains and a local archive exists.
				if (this.prefetchRank == 0 && this.client.archives[0] != null) {
					delay = 50;
				}

				try {
					Thread.sleep(delay);
				} catch (Exception exception) {
				}

				this.dirty = true;

				// With pauseCounter 0, passes 0-4 run all three steps and pass 5 only takes new
				// requests before the loop ends.
				for (int passes = 0; passes < 100; ++passes) {
					if (!this.dirty) {
						break;
					}

					this.dirty = false;
					this.processNewRequests();
					if (this.pauseCounter == 0 && passes >= 5) {
						break;
					}

					this.dispatchPending();
					if (this.socketIn != null) {
						this.readResponse();
					}
				}

				boolean busy = false;

				// An urgent request is sent again after 51 ticks with no header matched at or
				// before it.
				for (ResourceRequest request = (ResourceRequest) this.inFlight.startFromHead(); request != null; request = (ResourceRequest) this.inFlight.getNext()) {
					if (request.urgent) {
						busy = true;
						++request.waitTicks;
						if (request.waitTicks > 50) {
							request.waitTicks = 0;
							this.sendRequest(request);
						}
					}
				}

				// Non-urgent requests are aged and resent only on ticks when no urgent request is
				// in flight.
				if (!busy) {
					for (ResourceRequest request = (ResourceRequest) this.inFlight.startFromHead(); request != null; request = (ResourceRequest) this.inFlight.getNext()) {
						busy = true;
						++request.waitTicks;
						if (request.waitTicks > 50) {
							request.waitTicks = 0;
							this.sendRequest(request);
						}
					}
				}

				if (busy) {
					++this.ticksWithoutResponse;
					// ticksWithoutResponse resets on each matched header. 750 busy ticks without one
					// (about 15 s at 20 ms) close the socket.
					if (this.ticksWithoutResponse > 750) {
						try {
							this.socket.close();
						} catch (Exception exception) {
						}

						this.socket = null;
						this.socketIn = null;
						this.socketOut = null;
						this.chunkLength = 0;
					}
				} else {
					this.ticksWithoutResponse = 0;
					this.status = "";
				}

				// Under lowMemory, every 500 ticks a 4-byte message with zero group and file and
				// byte 10 is sent. A failed write sets ticksWithoutResponse to 5000, so the next busy
				// tick closes the socket.
				if (Client.lowMemory && this.socket != null && this.socketOut != null && (this.prefetchRank > 0 || this.client.archives[0] == null)) {
					++this.keepAliveTicks;
					if (this.keepAliveTicks > 500) {
						this.keepAliveTicks = 0;
						this.headerBuffer[0] = 0;
						this.headerBuffer[1] = 0;
						this.headerBuffer[2] = 0;
						this.headerBuffer[3] = 10;

						try {
							this.socketOut.write(this.headerBuffer, 0, 4);
						} catch (IOException e) {
							this.ticksWithoutResponse = 5000;
						}
					}
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}

	}

	public final void init(Archive archive, Client client) {
		byte[] data = archive.getFile(TextTable.instance.get(29524));
		ByteBuffer buffer = new ByteBuffer(data);
		// The index holds 6-byte records of three unsigned shorts: key, id and size.
		int count = data.length / 6;
		this.fileKeys = new int[count];
		this.fileIds = new int[count];
		this.fileSizes = new int[count];

		for (int i = 0; i < count; i++) {
			this.fileKeys[i] = buffer.readUnsignedShort();
			this.fileIds[i] = buffer.readUnsignedShort();
			this.fileSizes[i] = buffer.readUnsignedShort();
			this.loadedCount++;
		}

		System.out.println(TextTable.instance.get(29534) + this.loadedCount);
		data = archive.getFile(TextTable.instance.get(29553));
		buffer = new ByteBuffer(data);
		count = data.length;
		this.priorities = new int[count];
		// Group 0's rank bytes hold each priority's rank among the nonzero priorities present,
		// as a byte holds no more than 127; the highest is fetched first.
		this.prefetchRanks[0] = new byte[count];
		int[] ranks = new int[256];

		for (int i = 0; i < count; i++) {
			this.priorities[i] = buffer.readUnsignedByte();
			ranks[this.priorities[i]] = 1;
			if (this.priorities[i] != 0) {
				this.prefetchTotal++;
			}
		}
		// Zeroing ranks[0] gives priority-0 files rank byte 0, so they are never prefetched. With
		// priorities 0, 3 and 7 present, 3 maps to rank 1, 7 to rank 2, and prefetchRank starts at
		// 2.
		ranks[0] = 0;
		for (int priority = 1; priority < 256; priority++) {
			ranks[priority] += ranks[priority - 1];
		}
		for (int i = 0; i < count; i++) {
			this.prefetchRanks[0][i] = (byte) ranks[this.priorities[i]];
		}
		this.prefetchRank = ranks[255];

		// client is set before the thread starts because run reads client.archives at once.
		this.client = client;
		this.running = true;
		this.client.startThread(this, 2);
	}

	public ResourceStreamer() {
		this.loadedCount = 0;
		this.status = "";
		this.lastConnectAttempt = 0L;
		// 500 bytes so that one buffer holds both headers and whole unmatched chunks.
		this.headerBuffer = new byte[500];
		// Four groups start with empty rank arrays, so sweeps find nothing in groups init does not
		// fill.
		this.prefetchRanks = new byte[4][0];
		this.running = true;
		this.chunkLength = 0;
		this.inflateBuffer = new byte[465000];
		this.outstanding = new LinkedRing();
		this.newRequests = new LinkedQueue();
		this.completedQueue = new LinkedQueue();
		this.inFlight = new LinkedQueue();
		this.missQueue = new LinkedQueue();
		this.prefetchQueue = new LinkedQueue();
		this.prefetchTotal = 0;
		this.prefetchSent = 0;
		this.prefetchRank = 0;
		this.dirty = false;
		this.prefetchInFlight = 0;
		this.pauseCounter = 0;
	}
}
