/*
 * Splits the terrain vertex buffer into a list of pages, each with its own VBO and byte capacity,
 * in place of one growing buffer. The page list is built lazily from the existing vbo, capacity
 * and entries, and that buffer becomes page 0. addVertexData places each entry in the first gap,
 * searching the pages in order, and creates a new page when no page has room. Each entry is
 * recorded twice: once in the shared entries list, and once in its page's list, which is kept
 * sorted by position. Removal, whether single or batched, must update both lists. Repacking a page
 * moves its entries into a new VBO and increments layoutVersion.
 */
package com.example.chandlersoptimizations.mixin;

import com.example.chandlersoptimizations.client.terrain.BatchedVertexBufferRemovalAccess;
import com.example.chandlersoptimizations.client.terrain.MutableVertexBufferEntry;
import com.example.chandlersoptimizations.client.terrain.VertexBufferLayoutAccess;
import com.example.chandlersoptimizations.client.terrain.VertexBufferPage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import net.minecraft.client.render.OpenGLHelper;
import net.minecraft.client.render.terrain.VertexBuffer;
import net.minecraft.client.render.terrain.VertexData;

import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL31;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Mixin(VertexBuffer.class)
public abstract class VertexBufferMixin implements VertexBufferLayoutAccess, BatchedVertexBufferRemovalAccess {
	@Unique
	private static final Logger chandlersoptimizations$LOGGER = LoggerFactory.getLogger("chandlersoptimizations.vertexBuffer");
	/**
	 * Entry positions are stored as int, so no allocated range may end past this offset.
	 */
	@Unique
	private static final long chandlersoptimizations$MAX_ADDRESSABLE_END = Integer.MAX_VALUE;
	@Unique
	private static final long chandlersoptimizations$DEFAULT_PAGE_CAPACITY = 1024L * 1024L * 1024L;
	@Unique
	private static final long chandlersoptimizations$DEFAULT_NEW_PAGE_CAPACITY = 256L * 1024L * 1024L;
	/**
	 * Computed once at class load from a system property.
	 */
	@Unique
	private static final long chandlersoptimizations$MAXIMUM_PAGE_CAPACITY = chandlersoptimizations$calculateMaximumPageCapacity();

	@Shadow
	private int vbo;
	@Shadow
	private long capacity;
	@Shadow
	@Final
	public List<VertexBuffer.Entry> entries;

	/**
	 * Stays null until ensurePages runs; index 0 always wraps the buffer's original vbo.
	 */
	@Unique
	private java.util.List<VertexBufferPage> chandlersoptimizations$pages;
	/**
	 * Taken from the original capacity, and at least 1; it is a lower bound for the capacity of
	 * new pages.
	 */
	@Unique
	private long chandlersoptimizations$initialPageCapacity;
	/**
	 * Incremented on each repack, so callers can detect that entry positions or page VBO ids have
	 * changed.
	 */
	@Unique
	private long chandlersoptimizations$layoutVersion;

	/**
	 * @reason Allocate terrain entries into paged VBOs with bounded capacity.
	 */
	@Overwrite
	public VertexBuffer.Entry addVertexData(VertexData vertexData) {
		// An empty mesh gets no entry, and the caller receives null.
		if (vertexData.vertexCount <= 0)
			return null;

		// The buffer has not been flipped yet, so its position is the number of bytes written;
		// insert does the flip.
		int bytes = vertexData.buffer.position();
		if (bytes < 0)
			throw new IllegalArgumentException("Negative terrain vertex-data size");
		// An entry larger than the page maximum could never fit, even in a fresh page.
		if (bytes > chandlersoptimizations$MAXIMUM_PAGE_CAPACITY)
			throw new IllegalStateException("One MultiDraw terrain entry exceeds the VBO page limit: " + bytes + " bytes");

		chandlersoptimizations$ensurePages();

		// First fit: the earliest page with a large enough gap wins.
		for (int pageIndex = 0; pageIndex < chandlersoptimizations$pages.size(); pageIndex++) {
			var entry = chandlersoptimizations$insertIntoFreeRange(vertexData, pageIndex, bytes);
			if (entry != null)
				return entry;
		}

		// No existing page had room, so the entry goes at offset 0 of a new empty page.
		int pageIndex = chandlersoptimizations$createPage(bytes);
		return chandlersoptimizations$insert(vertexData, pageIndex, 0, 0L, bytes);
	}

	/**
	 * @reason Keep logical terrain ownership and the page that physically owns this entry's VBO range in sync.
	 */
	@Overwrite
	public boolean removeEntry(VertexBuffer.Entry entry) {
		// An entry the buffer does not track leaves every page list untouched.
		if (!entries.remove(entry))
			return false;

		chandlersoptimizations$ensurePages();
		int pageIndex = ((MutableVertexBufferEntry) entry).chandlersoptimizations$getPage();
		if (pageIndex < 0 || pageIndex >= chandlersoptimizations$pages.size())
			throw new IllegalStateException("Invalid MultiDraw VBO page on removed entry: " + pageIndex);

		if (!chandlersoptimizations$pages.get(pageIndex).entries.remove(entry))
			throw new IllegalStateException("MultiDraw VBO page did not contain removed entry");

		return true;
	}

	@Override
	public int chandlersoptimizations$getBatchedRemovalUnitCount() {
		chandlersoptimizations$ensurePages();
		// Unit 0 is the shared entries list, and unit k is page k-1, so each list can be compacted
		// on its own.
		return 1 + chandlersoptimizations$pages.size();
	}

	@Override
	public void chandlersoptimizations$flushBatchedRemovalUnit(IdentityHashMap<VertexBuffer.Entry, Boolean> removedEntries, int unitIndex) {
		chandlersoptimizations$ensurePages();
		// Unit 0 is the shared entry list; the following units are the pages.
		if (unitIndex == 0) {
			chandlersoptimizations$compactRemovedEntries(entries, removedEntries);
			return;
		}

		int pageIndex = unitIndex - 1;
		if (pageIndex < 0 || pageIndex >= chandlersoptimizations$pages.size())
			throw new IllegalArgumentException("Invalid batched VBO removal unit " + unitIndex);

		chandlersoptimizations$compactRemovedEntries(chandlersoptimizations$pages.get(pageIndex).entries, removedEntries);
	}

	@Unique
	private void chandlersoptimizations$compactRemovedEntries(List<VertexBuffer.Entry> source, IdentityHashMap<VertexBuffer.Entry, Boolean> removedEntries) {
		// Stable in-place filter that uses identity lookups and makes one tail clear. Example:
		// [A,B,C,D] with B removed gives write=3, and the list becomes [A,C,D].
		int write = 0;
		int size = source.size();
		for (int read = 0; read < size; read++) {
			VertexBuffer.Entry entry = source.get(read);
			if (!removedEntries.containsKey(entry)) {
				if (write != read)
					source.set(write, entry);
				write++;
			}
		}

		if (write < size)
			source.subList(write, size).clear();
	}

	@Override
	public long chandlersoptimizations$getLayoutVersion() {
		return chandlersoptimizations$layoutVersion;
	}

	@Override
	public int chandlersoptimizations$getPageCount() {
		chandlersoptimizations$ensurePages();
		return chandlersoptimizations$pages.size();
	}

	@Override
	public int chandlersoptimizations$getPageVbo(int page) {
		chandlersoptimizations$ensurePages();
		if (page < 0 || page >= chandlersoptimizations$pages.size())
			throw new IllegalArgumentException("Invalid MultiDraw VBO page: " + page);
		return chandlersoptimizations$pages.get(page).vbo;
	}

	@Unique
	private void chandlersoptimizations$ensurePages() {
		if (chandlersoptimizations$pages != null)
			return;

		// A capacity of 0 becomes 1, so the doubling in chooseCapacity starts from a positive
		// value.
		chandlersoptimizations$initialPageCapacity = Math.max(1L, capacity);
		chandlersoptimizations$pages = new ArrayList<>();

		var firstPage = new VertexBufferPage(vbo, capacity);
		// Existing entries are copied in their current order, and the gap search assumes that
		// order is ascending by position.
		firstPage.entries.addAll(entries);
		chandlersoptimizations$pages.add(firstPage);
	}

	@Unique
	private VertexBuffer.Entry chandlersoptimizations$insertIntoFreeRange(VertexData vertexData, int pageIndex, int bytes) {
		var page = chandlersoptimizations$pages.get(pageIndex);
		// cursor is the furthest end reached by any entry seen so far. Example: with entries
		// [0,100) and [300,400) and bytes=150, the check 300-100 ≥ 150 places the entry at 100
		// with list index 1.
		long cursor = 0L;

		for (int index = 0; index < page.entries.size(); index++) {
			var entry = page.entries.get(index);
			chandlersoptimizations$validateEntry(entry, pageIndex);

			long entryPosition = entry.position;
			if (entryPosition - cursor >= bytes)
				return chandlersoptimizations$insert(vertexData, pageIndex, index, cursor, bytes);

			cursor = Math.max(cursor, entryPosition + entry.size);
		}

		// If no interior gap fits, the entry must go after the last one, within both the page
		// capacity and the int range.
		long requiredEnd = cursor + bytes;
		if (requiredEnd > page.capacity || requiredEnd > chandlersoptimizations$MAX_ADDRESSABLE_END)
			return null;

		return chandlersoptimizations$insert(vertexData, pageIndex, page.entries.size(), cursor, bytes);
	}

	@Unique
	private VertexBuffer.Entry chandlersoptimizations$insert(VertexData vertexData, int pageIndex, int listIndex, long position, int bytes) {
		var page = chandlersoptimizations$pages.get(pageIndex);
		long end = position + bytes;

		// A range that fails these bounds throws rather than writing out of range.
		if (position < 0L || position > chandlersoptimizations$MAX_ADDRESSABLE_END || end > page.capacity || end > chandlersoptimizations$MAX_ADDRESSABLE_END) {
			throw new IllegalStateException("Invalid MultiDraw VBO page allocation: page="
					+ pageIndex + " range=" + position + ".." + end + " capacity=" + page.capacity);
		}

		// The neighbour checks rely on the page list being sorted by position.
		if (listIndex > 0) {
			var previous = page.entries.get(listIndex - 1);
			long previousEnd = (long) previous.position + previous.size;
			if (previousEnd > position)
				throw new IllegalStateException("MultiDraw VBO entry collision before page allocation at " + position);
		}
		if (listIndex < page.entries.size()) {
			var next = page.entries.get(listIndex);
			if (next.position < end)
				throw new IllegalStateException("MultiDraw VBO entry collision after page allocation ending at " + end);
		}

		// The cast keeps the position's value, because position was bounded by MAX_ADDRESSABLE_END
		// above.
		var entry = new VertexBuffer.Entry((VertexBuffer) (Object) this, (int) position, bytes);
		((MutableVertexBufferEntry) entry).chandlersoptimizations$setPage(pageIndex);

		// Flipping sets the limit to the bytes written, so exactly that many bytes are uploaded at
		// position.
		vertexData.buffer.flip();
		GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, page.vbo);
		GL15.glBufferSubData(GL15.GL_ARRAY_BUFFER, position, vertexData.buffer);
		GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);

		// The page list gets the entry at listIndex to stay sorted; the shared list only gets it
		// appended.
		page.entries.add(listIndex, entry);
		entries.add(entry);
		return entry;
	}

	@Unique
	private long chandlersoptimizations$getPackedSize(VertexBufferPage page, int pageIndex) {
		long packedSize = 0L;
		for (var entry : page.entries) {
			chandlersoptimizations$validateEntry(entry, pageIndex);
			packedSize += entry.size;
		}
		return packedSize;
	}

	@Unique
	private long chandlersoptimizations$chooseCapacity(long currentCapacity, long requiredCapacity) {
		long maximumPageCapacity = chandlersoptimizations$MAXIMUM_PAGE_CAPACITY;
		long targetCapacity = Math.max(1L, currentCapacity);

		while (targetCapacity < requiredCapacity) {
			long doubled = targetCapacity * 2L;
			if (doubled <= targetCapacity || doubled > maximumPageCapacity) {
				targetCapacity = maximumPageCapacity;
				break;
			}
			targetCapacity = doubled;
		}

		if (targetCapacity < requiredCapacity)
			throw new IllegalStateException("Unable to allocate " + requiredCapacity + " bytes in a MultiDraw VBO page");
		return targetCapacity;
	}

	@Unique
	private int chandlersoptimizations$createPage(int requiredBytes) {
		// Example: an original capacity of 64 MiB with the default 256 MiB for new pages starts at
		// 256 MiB. addVertexData has already capped the required bytes at the maximum, so on this
		// path chooseCapacity does not throw.
		long initialCapacity = Math.min(
				Math.max(chandlersoptimizations$initialPageCapacity, chandlersoptimizations$getNewPageCapacity()),
				chandlersoptimizations$MAXIMUM_PAGE_CAPACITY);
		long pageCapacity = chandlersoptimizations$chooseCapacity(initialCapacity, requiredBytes);

		int pageVbo = GL15.glGenBuffers();
		GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, pageVbo);
		// Reserves the storage without uploading data; entries are written later with
		// glBufferSubData.
		GL15.glBufferData(GL15.GL_ARRAY_BUFFER, pageCapacity, GL15.GL_STATIC_DRAW);
		GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
		OpenGLHelper.checkError("create paged terrain buffer");

		int pageIndex = chandlersoptimizations$pages.size();
		chandlersoptimizations$pages.add(new VertexBufferPage(pageVbo, pageCapacity));
		chandlersoptimizations$LOGGER.info("Created MultiDraw VBO page {} with capacity {} bytes", pageIndex, pageCapacity);
		return pageIndex;
	}

	@Unique
	private static long chandlersoptimizations$getNewPageCapacity() {
		// The property is in MiB with a default of 256, and is clamped to 32..2047; shifting left
		// by 20 converts MiB to bytes.
		long configuredMiB = Long.getLong("chandlersoptimizations.multidrawVboNewPageMiB", 256L);
		long clampedMiB = Math.max(32L, Math.min(2047L, configuredMiB));
		return Math.min(chandlersoptimizations$MAXIMUM_PAGE_CAPACITY, clampedMiB << 20);
	}

	@Unique
	private void chandlersoptimizations$reallocateAndCompact(int pageIndex, long newCapacity) {
		var page = chandlersoptimizations$pages.get(pageIndex);
		int oldVbo = page.vbo;
		int newVbo = GL15.glGenBuffers();

		// Entries are laid out back to back from offset 0 in their list order, which closes every
		// gap.
		long packedPosition = 0L;

		chandlersoptimizations$LOGGER.info("Repacking MultiDraw VBO page {}: capacity {} -> {}, live entries {}",
				pageIndex, page.capacity, newCapacity, page.entries.size());

		GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, newVbo);
		GL15.glBufferData(GL15.GL_ARRAY_BUFFER, newCapacity, GL15.GL_STATIC_DRAW);
		GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
		OpenGLHelper.checkError("create compacted terrain buffer page");

		// On GL 3.1 the copy stays on the GPU, and entries that are contiguous in the old buffer
		// merge into one copy. Example: [0,10), [10,30) and [50,60) become a 30-byte copy to 0 and
		// a 10-byte copy to 30.
		if (OpenGLHelper.gl31) {
			GL15.glBindBuffer(GL31.GL_COPY_READ_BUFFER, oldVbo);
			GL15.glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, newVbo);

			// A copySource of -1 means no run is open yet.
			long copySource = -1L;
			long copyTarget = 0L;
			long copyLength = 0L;
			for (var entry : page.entries) {
				chandlersoptimizations$validateEntry(entry, pageIndex);

				long oldPosition = entry.position;

				if (entry.size > 0 && copySource < 0L) {
					copySource = oldPosition;
					copyTarget = packedPosition;
					copyLength = entry.size;
				} else if (entry.size > 0 && oldPosition == copySource + copyLength) {
					copyLength += entry.size;
				} else if (entry.size > 0) {
					GL31.glCopyBufferSubData(GL31.GL_COPY_READ_BUFFER, GL31.GL_COPY_WRITE_BUFFER, copySource, copyTarget, copyLength);
					copySource = oldPosition;
					copyTarget = packedPosition;
					copyLength = entry.size;
				}

				((MutableVertexBufferEntry) entry).chandlersoptimizations$setPosition((int) packedPosition);
				// Zero-size entries open no run, but they still get the current packed position.
				packedPosition += entry.size;
			}

			// Flushes the last open run.
			if (copySource >= 0L && copyLength > 0L)
				GL31.glCopyBufferSubData(GL31.GL_COPY_READ_BUFFER, GL31.GL_COPY_WRITE_BUFFER, copySource, copyTarget, copyLength);

			GL15.glBindBuffer(GL31.GL_COPY_READ_BUFFER, 0);
			GL15.glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, 0);
		} else {
			// Without GL 3.1, each entry goes through a direct buffer sized to the largest entry:
			// it is read back to the CPU, then written to the new VBO.
			int largestEntry = 0;
			for (var entry : page.entries) {
				chandlersoptimizations$validateEntry(entry, pageIndex);
				largestEntry = Math.max(largestEntry, entry.size);
			}

			var copyBuffer = ByteBuffer.allocateDirect(Math.max(1, largestEntry)).order(ByteOrder.nativeOrder());
			for (var entry : page.entries) {
				if (entry.size > 0) {
					copyBuffer.clear();
					copyBuffer.limit(entry.size);

					GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, oldVbo);
					GL15.glGetBufferSubData(GL15.GL_ARRAY_BUFFER, entry.position, copyBuffer);

					// The position and limit are reset so that the upload covers exactly
					// entry.size bytes from the start.
					copyBuffer.position(0);
					copyBuffer.limit(entry.size);
					GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, newVbo);
					GL15.glBufferSubData(GL15.GL_ARRAY_BUFFER, packedPosition, copyBuffer);
				}

				((MutableVertexBufferEntry) entry).chandlersoptimizations$setPosition((int) packedPosition);

				packedPosition += entry.size;
			}

			GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
		}

		OpenGLHelper.checkError("copy compacted terrain buffer page");

		page.vbo = newVbo;
		page.capacity = newCapacity;
		// Page 0 mirrors the buffer's own vbo and capacity fields, so those fields must follow the
		// new buffer.
		if (pageIndex == 0) {
			vbo = newVbo;
			capacity = newCapacity;
		}
		chandlersoptimizations$layoutVersion++;
		// The old buffer is deleted only after every copy out of it has been issued.
		GL15.glDeleteBuffers(oldVbo);
	}

	@Unique
	private void chandlersoptimizations$validateEntry(VertexBuffer.Entry entry, int expectedPage) {
		// Rejects null entries, negative ranges, and entries whose recorded page differs from the
		// page being scanned.
		if (entry == null || entry.position < 0 || entry.size < 0)
			throw new IllegalStateException("Corrupt MultiDraw VBO entry: " + entry);

		int actualPage = ((MutableVertexBufferEntry) entry).chandlersoptimizations$getPage();
		if (actualPage != expectedPage) {
			throw new IllegalStateException("MultiDraw VBO entry page mismatch: expected " + expectedPage
					+ ", got " + actualPage);
		}
	}

	@Unique
	private static long chandlersoptimizations$calculateMaximumPageCapacity() {
		// The property is in MiB with a default of 1024, and is clamped to 32..2047; the result is
		// then capped at Integer.MAX_VALUE bytes.
		long configuredMiB = Long.getLong("chandlersoptimizations.multidrawVboPageMiB", 1024L);
		long clampedMiB = Math.max(32L, Math.min(2047L, configuredMiB));
		return Math.min(Integer.MAX_VALUE, clampedMiB << 20);
	}
}
