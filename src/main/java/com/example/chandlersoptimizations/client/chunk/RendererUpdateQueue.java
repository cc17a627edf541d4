/*
 * Tracks which chunk renderers are queued for a rebuild, along with data kept for each renderer:
 * the source that queued it, a hole reason, and when it first became block-dirty. All four
 * collections compare renderers by identity, not by equals. markQueued adds a renderer to the set
 * once and records its source and reason; the consume methods later remove and return each value,
 * or a default when none is stored. Hole reasons and dirty times outlive removeQueuedMetadata and
 * clearUpdateQueue; only clearTracking drops them.
 */
package com.example.chandlersoptimizations.client.chunk;

import com.example.chandlersoptimizations.client.ClientProfilerState;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.render.terrain.ChunkRenderer;

public final class RendererUpdateQueue {
    /**
     * Identity-based set, so two distinct renderers that compare equal are each tracked on their
     * own.
     */
    private final Set<ChunkRenderer> queuedRenderers = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Map<ChunkRenderer, Integer> queueSources = new IdentityHashMap<>();
    private final Map<ChunkRenderer, Integer> holeReasons = new IdentityHashMap<>();
    private final Map<ChunkRenderer, Long> blockDirtySinceNanos = new IdentityHashMap<>();

    public boolean contains(Object renderer) {
        return queuedRenderers.contains(renderer);
    }

    /**
     * Returns false for null or for a renderer already queued, and leaves its stored source
     * unchanged; promoteQueuedMetadata updates a renderer that is already queued.
     */
    public boolean markQueued(ChunkRenderer renderer, int queueSource, int holeReason) {
        if (renderer == null || !queuedRenderers.add(renderer)) {
            return false;
        }

        queueSources.put(renderer, queueSource);
        rememberHoleReason(renderer, holeReason);
        // The profiler count runs only on a first-time queue, because the add above returned true.
        ClientProfilerState.recordRendererQueued(queueSource);
        return true;
    }

    /**
     * The hole reason and dirty timestamp stay, so they can still be consumed after the renderer
     * leaves the queue.
     */
    public void removeQueuedMetadata(ChunkRenderer renderer) {
        if (renderer == null) {
            return;
        }
        queuedRenderers.remove(renderer);
        queueSources.remove(renderer);
    }

    public void clearTracking() {
        queuedRenderers.clear();
        queueSources.clear();
        holeReasons.clear();
        blockDirtySinceNanos.clear();
    }

    /**
     * Empties the caller's list and the queued set together, so contains keeps agreeing with the
     * list.
     */
    public void clearUpdateQueue(List<ChunkRenderer> updateQueue) {
        updateQueue.clear();
        queuedRenderers.clear();
        queueSources.clear();
    }

    /**
     * Zero means no reason and is ignored. Reasons 1 and 5 only fill an empty slot, and any other
     * nonzero value replaces what is stored: stored 3 then 1 keeps 3, but stored 1 then 3 becomes
     * 3.
     */
    public void rememberHoleReason(ChunkRenderer renderer, int holeReason) {
        if (renderer == null || holeReason == 0) {
            return;
        }

        if (holeReasons.containsKey(renderer) && (holeReason == 1 || holeReason == 5)) {
            return;
        }

        holeReasons.put(renderer, holeReason);
    }

    public void rememberBlockDirtyLatency(ChunkRenderer renderer) {
        if (renderer == null || !ClientProfilerState.isProfilerEnabled()) {
            return;
        }
        // putIfAbsent keeps the earliest timestamp, so repeated dirty marks measure from the first
        // one.
        blockDirtySinceNanos.putIfAbsent(renderer, System.nanoTime());
    }

    public void promoteQueuedMetadata(ChunkRenderer renderer, int queueSource, int holeReason) {
        if (renderer == null || !queuedRenderers.contains(renderer)) {
            return;
        }

        // Overwrites the source every time, while the reason still goes through the keep rule of
        // rememberHoleReason.
        queueSources.put(renderer, queueSource);
        rememberHoleReason(renderer, holeReason);
    }

    public boolean hasHoleReason(ChunkRenderer renderer) {
        return renderer != null && holeReasons.containsKey(renderer);
    }

    public int consumeQueueSource(ChunkRenderer renderer) {
        Integer source = renderer != null ? queueSources.remove(renderer) : null;
        // Removes the stored source and returns it, or 0 when none is stored.
        return source != null ? source.intValue() : 0;
    }

    public int consumeHoleReason(ChunkRenderer renderer) {
        Integer reason = renderer != null ? holeReasons.remove(renderer) : null;
        // A missing reason reads as 1.
        return reason != null ? reason.intValue() : 1;
    }

    public long consumeBlockDirtyLatencyNanos(ChunkRenderer renderer) {
        Long dirtySinceNanos = renderer != null ? blockDirtySinceNanos.remove(renderer) : null;
        // Elapsed time since the first dirty mark, clamped at zero, or -1 when no timestamp
        // exists, as when the profiler was off. Stored 1000 and now 4500 gives 3500.
        return dirtySinceNanos != null ? Math.max(0L, System.nanoTime() - dirtySinceNanos.longValue()) : -1L;
    }
}
