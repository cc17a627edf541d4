/*
 * Checks per-column backlog counts over a 3 x 2 x 3 section grid built in the constructor.
 * refreshIfNeeded scans for sections that are dirty but not in the update queue and records
 * per-column counts, a bit per section height, ring occupancy around the origin column and the
 * candidate list. consume takes back one section's share. A rescan runs only after markDirty, and
 * clear resets everything.
 */
package com.example.chandlersoptimizations.client.chunk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.render.terrain.ChunkRenderer;
import org.junit.jupiter.api.Test;

class ColumnBacklogTrackerTest {
    /**
     * Grid size in sections: 3 along x, 2 along y, 3 along z.
     */
    private static final int WIDE = 3;
    private static final int TALL = 2;
    private static final int DEEP = 3;

    private final ColumnBacklogTracker tracker = new ColumnBacklogTracker();
    private final RendererUpdateQueue queue = new RendererUpdateQueue();
    /**
     * Slot (x, y, z) holds the section at chunk (x, y, z); the discovery origin is column (1, 1).
     */
    private final ChunkRenderer[] grid = new ChunkRenderer[WIDE * TALL * DEEP];

    /**
     * Sections sit at block origins of 16 times their slot; five are dirty, but (2, 0, 0) is also
     * queued, so 4 count as backlog.
     */
    ColumnBacklogTrackerTest() {
        for (int z = 0; z < DEEP; z++) {
            for (int y = 0; y < TALL; y++) {
                for (int x = 0; x < WIDE; x++) {
                    grid[(z * TALL + y) * WIDE + x] = TestRenderers.at(x * 16, y * 16, z * 16);
                }
            }
        }
        dirty(0, 0, 0);
        dirty(0, 1, 0);
        dirty(1, 0, 1);
        dirty(2, 1, 2);
        dirty(2, 0, 0);
        queue.markQueued(section(2, 0, 0), 1, 1);
    }

    private ChunkRenderer section(int x, int y, int z) {
        return grid[(z * TALL + y) * WIDE + x];
    }

    private void dirty(int x, int y, int z) {
        section(x, y, z).dirty = true;
    }

    private void refresh(boolean catchup) {
        // The last two ints are the origin column (1, 1) that ring distances are measured from.
        tracker.refreshIfNeeded(catchup, grid, WIDE, TALL, DEEP, 1, 1, queue);
    }

    private void consume(int x, int y, int z) {
        tracker.consume(section(x, y, z), true, grid, WIDE, TALL, DEEP, 1, 1, queue);
    }

    private int count(int chunkX, int chunkZ) {
        return tracker.countAt(tracker.getColumnIndexAtChunkCoords(chunkX, chunkZ, grid, WIDE, TALL, DEEP));
    }

    private int mask(int chunkX, int chunkZ) {
        return tracker.getColumnBacklogMaskAtChunkCoords(chunkX, chunkZ, grid, WIDE, TALL, DEEP);
    }

    @Test
    void scanCountsDirtyUnqueuedSectionsPerColumnYAndRing() {
        // Traced: column (0, 0) holds dirty sections at y 0 and 1, giving a count of 2 and mask
        // 0b11; column (2, 2) has only y 1, giving 0b10; column (1, 1) is ring 0; the other two
        // candidates are ring 1; nothing is at ring 2.
        refresh(true);
        assertEquals(WIDE * DEEP, tracker.countLength());
        assertEquals(2, tracker.ringCountLength());
        assertEquals(2, count(0, 0));
        assertEquals(0b11, mask(0, 0));
        assertEquals(0b10, mask(2, 2));
        assertEquals(0, count(2, 0), "queued sections are not backlog");
        assertTrue(tracker.hasBacklogAtRadius(0));
        assertTrue(tracker.hasBacklogAtRadius(1));
        assertFalse(tracker.hasBacklogAtRadius(2));
        assertEquals(4, tracker.snapshotTrackedCandidates().length);
        // Chunk 3 wraps onto slot 0, which holds chunk 0, so the column does not match.
        assertEquals(-1, tracker.getColumnIndexAtChunkCoords(3, 0, grid, WIDE, TALL, DEEP));
        assertEquals(0, mask(3, 0));
        // The -1 returned for a column that does not match reads as an empty count.
        assertEquals(0, tracker.countAt(-1));
    }

    @Test
    void consumeRemovesExactlyWhatTheSectionAdded() {
        refresh(true);
        // Removing the y 1 section leaves column (0, 0) with a count of 1 and mask 0b01.
        consume(0, 1, 0);
        assertEquals(1, count(0, 0));
        assertEquals(0b01, mask(0, 0));
        // (1, 0, 1) was the only ring 0 candidate.
        consume(1, 0, 1);
        assertFalse(tracker.hasBacklogAtRadius(0));
        // (1, 1, 1) was never dirty, and (0, 1, 0) has already been consumed, so neither call
        // changes anything; ring 1 still holds (0, 0, 0) and (2, 1, 2).
        consume(1, 1, 1);
        consume(0, 1, 0);
        assertEquals(1, count(0, 0));
        assertTrue(tracker.hasBacklogAtRadius(1));
        assertEquals(2, tracker.snapshotTrackedCandidates().length);
    }

    @Test
    void rescanHappensOnlyWhenStaleAndTracksNothingWithCatchupOff() {
        refresh(true);
        // While the scan is marked exhausted, refresh leaves the new dirty section uncounted until
        // markDirty requests a rescan.
        tracker.markScanExhaustedForView();
        dirty(1, 1, 0);
        refresh(true);
        assertEquals(0, count(1, 0));
        tracker.markDirty();
        refresh(true);
        assertEquals(1, count(1, 0));
        assertTrue(tracker.isScanExhaustedForView());
        // With catch-up off, the rescan tracks nothing, yet the count array keeps its 9 slots
        // until clear.
        refresh(false);
        assertEquals(0, count(0, 0));
        assertEquals(WIDE * DEEP, tracker.countLength());
        tracker.clear();
        assertFalse(tracker.isScanExhaustedForView());
        assertEquals(0, tracker.countLength());
    }
}
