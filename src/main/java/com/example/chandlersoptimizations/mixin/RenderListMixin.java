/*
 * Replaces the render list's removal and drawing so entries spread over several VBO pages are
 * drawn with one glMultiDrawArrays call per page that has visible entries. Removals made while a
 * MultiDrawRemovalBatch is active only update the visible set and are deferred; the batch later
 * calls the flush method, which compacts the entry list in one pass. Drawing keeps per-page
 * position and size buffers, rebuilt only when the visible set changes or the vertex buffer's
 * layout version moves, with page zero sharing the vanilla posBuffer and sizeBuffer fields. Each
 * draw reports its timings to ClientProfilerState.
 */
package com.example.chandlersoptimizations.mixin;

import com.example.chandlersoptimizations.client.ClientProfilerState;
import com.example.chandlersoptimizations.client.terrain.BatchedRenderListRemovalAccess;
import com.example.chandlersoptimizations.client.terrain.MultiDrawRemovalBatch;
import com.example.chandlersoptimizations.client.terrain.MutableVertexBufferEntry;
import com.example.chandlersoptimizations.client.terrain.VertexBufferLayoutAccess;

import java.nio.IntBuffer;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.client.render.terrain.RenderList;
import net.minecraft.client.render.terrain.VertexBuffer;
import net.minecraft.client.render.terrain.VertexConfig;
import net.minecraft.core.util.helper.Buffer;

import org.lwjgl.opengl.GL15;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Mixin(RenderList.class)
public abstract class RenderListMixin implements BatchedRenderListRemovalAccess {

    /*
     * Minimum capacity of newly created per-page position/size buffers; configurable via a system property.
     */
    @Unique
    private static final int CHANDLERSOPTIMIZATIONS_PAGE_BUFFER_MIN_CAPACITY =
            Math.max(16, Integer.getInteger("chandlersoptimizations.multidrawPageRenderListCapacity", 4096));

    @Shadow
    public @Final VertexBuffer vertexBuffer;

    @Shadow
    private VertexConfig vertexConfig;

    @Shadow
    private IntBuffer posBuffer;

    @Shadow
    private IntBuffer sizeBuffer;

    @Shadow
    private List<VertexBuffer.Entry> entryList;

    @Shadow
    private Set<VertexBuffer.Entry> visibleEntries;

    @Shadow
    private boolean visibleEntriesUpdated;

    /**
     * Starts at Long.MIN_VALUE so the first draw sees any other layout version as a change and
     * rebuilds the page buffers.
     */
    @Unique
    private long chandlersoptimizations$lastVertexBufferLayoutVersion = Long.MIN_VALUE;

    /**
     * Indexed by page number and only ever grown; a slot stays null until that page first has
     * visible entries. Each pos buffer holds first-vertex indices and the matching size buffer
     * holds vertex counts.
     */
    @Unique
    private IntBuffer[] chandlersoptimizations$pagePosBuffers;

    @Unique
    private IntBuffer[] chandlersoptimizations$pageSizeBuffers;

    /**
     * Only the first activePageCount slots are valid; they list, in ascending order, the pages
     * that had visible entries at the last rebuild.
     */
    @Unique
    private int[] chandlersoptimizations$activePages;

    @Unique
    private int chandlersoptimizations$activePageCount;

    /**
     * @reason Defer removals while a batch is active and compact the entry list once per batch.
     */
    @Overwrite
    public boolean remove(VertexBuffer.Entry entry) {
        // Inside a batch the entry leaves the visible set at once so it is no longer drawn, but
        // its removal from entryList and the vertex buffer is handed to the batch; true is
        // returned even if the entry was not in the list.
        if (MultiDrawRemovalBatch.isActive()) {
            this.visibleEntries.remove(entry);
            this.visibleEntriesUpdated = true;
            MultiDrawRemovalBatch.defer((RenderList) (Object) this, this.vertexBuffer, entry);
            return true;
        }

        // Outside a batch, an entry not in the list returns false without touching the vertex
        // buffer.
        if (!this.entryList.remove(entry)) {
            return false;
        }

        this.vertexBuffer.removeEntry(entry);
        this.visibleEntries.remove(entry);
        this.visibleEntriesUpdated = true;
        return true;
    }

    @Override
    public void chandlersoptimizations$flushBatchedRemovals(IdentityHashMap<VertexBuffer.Entry, Boolean> removedEntries) {
        // Stable in-place compaction that keeps surviving entries in order in a single pass; the
        // identity map compares references, not equals(). Example: list [A, B, C, D] with B
        // removed writes C to index 1 and D to index 2, then clears index 3, giving [A, C, D].
        // With nothing removed, write always equals read and nothing is set or cleared.
        int write = 0;
        int size = this.entryList.size();
        for (int read = 0; read < size; ++read) {
            VertexBuffer.Entry entry = this.entryList.get(read);
            if (removedEntries.containsKey(entry)) {
                continue;
            }

            if (write != read) {
                this.entryList.set(write, entry);
            }
            ++write;
        }

        if (write < size) {
            this.entryList.subList(write, size).clear();
        }
    }

    /**
     * @reason Issue one multi-draw call per active VBO page.
     */
    @Overwrite
    public void draw() {
        // Both timings are reported from the finally block, so early returns and exceptions still
        // record a sample; glSubmitNanos counts only time spent inside the GL calls.
        long drawStart = System.nanoTime();
        long glSubmitNanos = 0L;
        try {
            if (this.entryList.isEmpty()) {
                return;
            }

            VertexBufferLayoutAccess bufferLayout = (VertexBufferLayoutAccess) this.vertexBuffer;
            long vertexBufferLayoutVersion = bufferLayout.chandlersoptimizations$getLayoutVersion();
            // A new layout version means entries may have moved or changed page, so the cached
            // page buffers are marked stale even if the visible set is unchanged.
            if (vertexBufferLayoutVersion != this.chandlersoptimizations$lastVertexBufferLayoutVersion) {
                this.chandlersoptimizations$lastVertexBufferLayoutVersion = vertexBufferLayoutVersion;
                this.visibleEntriesUpdated = true;
            }

            int pageCount = bufferLayout.chandlersoptimizations$getPageCount();
            // The arrays must be sized for pageCount before the rebuild indexes them by page.
            this.chandlersoptimizations$ensurePageArrays(pageCount);
            if (this.visibleEntriesUpdated) {
                this.chandlersoptimizations$rebuildVisiblePageBuffers(pageCount);
            }
            if (this.chandlersoptimizations$activePageCount <= 0) {
                return;
            }

            for (int activeIndex = 0; activeIndex < this.chandlersoptimizations$activePageCount; ++activeIndex) {
                int page = this.chandlersoptimizations$activePages[activeIndex];
                // With a single page no VBO switch is made here, so the buffer set up before
                // draw() is used.
                if (pageCount > 1) {
                    this.vertexConfig.enableVBO(bufferLayout.chandlersoptimizations$getPageVbo(page));
                }
                long submitStart = System.nanoTime();
                // LWJGL takes the draw count from the remaining elements of the buffers, which the
                // flip in the rebuild limits to the entries written for this page.
                GL15.glMultiDrawArrays(
                        this.vertexConfig.drawMode,
                        this.chandlersoptimizations$pagePosBuffers[page],
                        this.chandlersoptimizations$pageSizeBuffers[page]
                );
                glSubmitNanos += Math.max(0L, System.nanoTime() - submitStart);
            }
        } finally {
            long totalNanos = Math.max(0L, System.nanoTime() - drawStart);
            ClientProfilerState.recordMultiDrawRenderListTime(totalNanos, glSubmitNanos);
        }
    }

    @Unique
    private void chandlersoptimizations$ensurePageArrays(int pageCount) {
        // The arrays only grow; a page count no larger than the current length leaves them as they
        // are.
        if (this.chandlersoptimizations$pagePosBuffers != null
                && this.chandlersoptimizations$pagePosBuffers.length >= pageCount) {
            return;
        }

        IntBuffer[] previousPosBuffers = this.chandlersoptimizations$pagePosBuffers;
        IntBuffer[] previousSizeBuffers = this.chandlersoptimizations$pageSizeBuffers;
        int[] previousActivePages = this.chandlersoptimizations$activePages;
        this.chandlersoptimizations$pagePosBuffers = new IntBuffer[pageCount];
        this.chandlersoptimizations$pageSizeBuffers = new IntBuffer[pageCount];
        this.chandlersoptimizations$activePages = new int[pageCount];

        if (previousPosBuffers != null) {
            System.arraycopy(previousPosBuffers, 0, this.chandlersoptimizations$pagePosBuffers, 0, previousPosBuffers.length);
            System.arraycopy(previousSizeBuffers, 0, this.chandlersoptimizations$pageSizeBuffers, 0, previousSizeBuffers.length);
            // Only the valid prefix of activePages is copied.
            System.arraycopy(previousActivePages, 0, this.chandlersoptimizations$activePages, 0, this.chandlersoptimizations$activePageCount);
        }

        /* Page zero shares the vanilla posBuffer/sizeBuffer fields. */
        this.chandlersoptimizations$pagePosBuffers[0] = this.posBuffer;
        this.chandlersoptimizations$pageSizeBuffers[0] = this.sizeBuffer;
    }

    @Unique
    private void chandlersoptimizations$rebuildVisiblePageBuffers(int pageCount) {
        // The first pass counts visible entries per page and rejects any page outside 0 to
        // pageCount - 1 before any buffer is touched.
        int[] pageItemCounts = new int[pageCount];
        for (VertexBuffer.Entry entry : this.visibleEntries) {
            int page = ((MutableVertexBufferEntry) entry).chandlersoptimizations$getPage();
            if (page < 0 || page >= pageCount) {
                throw new IllegalStateException("Visible MultiDraw entry references invalid VBO page " + page);
            }
            ++pageItemCounts[page];
        }

        this.chandlersoptimizations$activePageCount = 0;
        for (int page = 0; page < pageCount; ++page) {
            int itemCount = pageItemCounts[page];
            if (itemCount <= 0) {
                continue;
            }

            IntBuffer posBuffer = this.chandlersoptimizations$pagePosBuffers[page];
            IntBuffer sizeBuffer = this.chandlersoptimizations$pageSizeBuffers[page];
            // A page seen for the first time gets fresh buffers sized by bufferCapacity, at four
            // bytes per int; an existing one grows only if too small. Example: 5000 entries with
            // the default minimum of 4096 gives 8192 ints, 32768 bytes. Pages that now have no
            // entries keep their buffers but are not listed as active.
            if (posBuffer == null) {
                posBuffer = Buffer.createBuffer(chandlersoptimizations$bufferCapacity(itemCount) << 2).asIntBuffer();
                sizeBuffer = Buffer.createBuffer(chandlersoptimizations$bufferCapacity(itemCount) << 2).asIntBuffer();
            } else {
                posBuffer = RenderList.expandIfNecessary(posBuffer, itemCount);
                sizeBuffer = RenderList.expandIfNecessary(sizeBuffer, itemCount);
            }
            this.chandlersoptimizations$pagePosBuffers[page] = posBuffer;
            this.chandlersoptimizations$pageSizeBuffers[page] = sizeBuffer;
            // Page zero's buffers are written back to the vanilla fields so both keep pointing at
            // the same buffers after a grow.
            if (page == 0) {
                this.posBuffer = posBuffer;
                this.sizeBuffer = sizeBuffer;
            }
            posBuffer.clear();
            sizeBuffer.clear();
            this.chandlersoptimizations$activePages[this.chandlersoptimizations$activePageCount++] = page;
        }

        // Entry position and size are in bytes and are divided by the vertex size to give a first
        // vertex and a vertex count; with a 32-byte vertex, position 1024 and size 96 become 32
        // and 3.
        int vertexStride = this.vertexConfig.getVertexSize();
        for (VertexBuffer.Entry entry : this.visibleEntries) {
            int page = ((MutableVertexBufferEntry) entry).chandlersoptimizations$getPage();
            this.chandlersoptimizations$pagePosBuffers[page].put(entry.position / vertexStride);
            this.chandlersoptimizations$pageSizeBuffers[page].put(entry.size / vertexStride);
        }

        // Flipping sets each limit to the number of values written, which is what the multi-draw
        // call reads.
        for (int activeIndex = 0; activeIndex < this.chandlersoptimizations$activePageCount; ++activeIndex) {
            int page = this.chandlersoptimizations$activePages[activeIndex];
            this.chandlersoptimizations$pagePosBuffers[page].flip();
            this.chandlersoptimizations$pageSizeBuffers[page].flip();
        }

        this.visibleEntriesUpdated = false;
    }

    @Unique
    private static int chandlersoptimizations$bufferCapacity(int needed) {
        // Doubles the minimum until it reaches needed, stopping before a doubling could overflow;
        // the final max covers the case where doubling stopped short. Example: with the default
        // minimum, needed 10 gives 4096 and needed 5000 gives 8192.
        int capacity = CHANDLERSOPTIMIZATIONS_PAGE_BUFFER_MIN_CAPACITY;
        while (capacity < needed && capacity <= Integer.MAX_VALUE / 2) {
            capacity <<= 1;
        }
        return Math.max(needed, capacity);
    }

    /**
     * @reason Clamp the doubled capacity so it cannot overflow.
     */
    @Overwrite
    public static IntBuffer expandIfNecessary(IntBuffer buffer, int required) {
        if (buffer.capacity() >= required) {
            return buffer;
        }

        // Capacities above half of Integer.MAX_VALUE go straight to Integer.MAX_VALUE instead of
        // doubling into a negative int. Example: capacity 4096 with required 5000 gives 8192, with
        // required 20000 gives 20000. The returned buffer is new and empty; the rebuild clears and
        // rewrites it anyway.
        int doubledCapacity = buffer.capacity() <= Integer.MAX_VALUE / 2
                ? buffer.capacity() * 2
                : Integer.MAX_VALUE;
        int newCapacity = Math.max(doubledCapacity, required);
        return Buffer.createBuffer(newCapacity << 2).asIntBuffer();
    }
}
