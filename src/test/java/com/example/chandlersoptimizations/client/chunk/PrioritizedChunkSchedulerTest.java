/*
 * Checks the scheduler that tracks dirty renderers and hands them out one admission at a time.
 * Urgent entries come first, then the lowest ring of columns around the camera, then the nearest
 * section centre. Renderers found clean are dropped when polled, and complete re-admits one that
 * is dirty again. Frustum priority limits polling to the latest snapshot, and external and
 * grid-reposition events wait in buffers until drained.
 */
package com.example.chandlersoptimizations.client.chunk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.render.terrain.ChunkRenderer;
import org.junit.jupiter.api.Test;

class PrioritizedChunkSchedulerTest {
    private final PrioritizedChunkScheduler scheduler = new PrioritizedChunkScheduler();

    /**
     * Returns null when pollClosest has nothing to admit.
     */
    private ChunkRenderer poll() {
        PrioritizedChunkScheduler.Admission admission = scheduler.pollClosest();
        return admission != null ? admission.renderer() : null;
    }

    @Test
    void onlyDirtyRenderersAreTrackedAndEachOnce() {
        ChunkRenderer clean = TestRenderers.at(0, 0, 0);
        ChunkRenderer dirty = TestRenderers.dirty(16, 0, 0);
        // A clean renderer is refused; a dirty one is accepted once, and marking it again returns
        // false.
        assertFalse(scheduler.markDirty(clean, 1, 1));
        assertTrue(scheduler.markDirty(dirty, 1, 1));
        assertFalse(scheduler.markDirty(dirty, 2, 4));
        assertSame(dirty, poll());
        assertNull(poll());
        // The polled renderer was never completed, so it still counts as admitted.
        assertEquals(1, scheduler.admittedCount());
    }

    @Test
    void urgentFirstThenNearestRingThenNearestCentre() {
        // The camera at 8, 8, 8 lies in column (0, 0).
        scheduler.updateCamera(TestRenderers.camera(8, 8, 8));
        // Ring 0 (same column as the camera) although far above it.
        ChunkRenderer ringZeroHigh = TestRenderers.dirty(0, 160, 0);
        ChunkRenderer ringOneDiagonal = TestRenderers.dirty(16, 0, 16);
        ChunkRenderer ringOneStraight = TestRenderers.dirty(16, 0, 0);
        ChunkRenderer urgentFar = TestRenderers.dirty(-160, 0, 0);
        scheduler.markDirty(ringOneDiagonal, 1, 1);
        scheduler.markDirty(ringOneStraight, 1, 1);
        scheduler.markDirty(ringZeroHigh, 1, 1);
        scheduler.markUrgent(urgentFar, 1, 1);
        // Urgency beats distance: the urgent entry 160 blocks away comes first, and ring 0 beats
        // ring 1 even 152 blocks up.
        assertSame(urgentFar, poll());
        assertSame(ringZeroHigh, poll());
        // Within ring 1, the straight section's centre is 16 blocks from the camera and the
        // diagonal one's is sqrt(16² + 16²) ≈ 22.6.
        assertSame(ringOneStraight, poll());
        assertSame(ringOneDiagonal, poll());
    }

    @Test
    void cleanedEntriesAreDroppedAndRedirtiedCompletionsComeBack() {
        ChunkRenderer stale = TestRenderers.dirty(0, 0, 0);
        ChunkRenderer live = TestRenderers.dirty(16, 0, 0);
        scheduler.markDirty(stale, 1, 1);
        scheduler.markDirty(live, 1, 1);
        // Cleared before polling, so the poll drops it without returning it.
        stale.dirty = false;
        assertSame(live, poll());
        assertFalse(scheduler.contains(stale));
        // Still dirty, so completion puts it back to be polled again.
        scheduler.complete(live);
        assertSame(live, poll());
        live.dirty = false;
        scheduler.complete(live);
        assertFalse(scheduler.contains(live));
        // Both admissions have been completed here, so none are left counted.
        assertEquals(0, scheduler.admittedCount());
    }

    @Test
    void mergingKeepsTheFirstSourceExceptRepositionAndTheFirstStrongHoleReason() {
        ChunkRenderer renderer = TestRenderers.dirty(0, 0, 0);
        scheduler.markDirty(renderer, 1, 1);
        // Traced: source 1 is kept over 2, but reposition source 7 replaces it; hole reason 1
        // gives way to 4, and the later 6 does not replace 4.
        scheduler.markDirty(renderer, 2, 4);
        scheduler.markDirty(renderer, 7, 6);
        PrioritizedChunkScheduler.Admission admission = scheduler.pollClosest();
        assertEquals(7, admission.queueSource());
        assertEquals(4, admission.holeReason());
    }

    @Test
    void frustumPriorityAdmitsOnlyEntriesInsideTheSnapshot() {
        ChunkRenderer inside = TestRenderers.dirty(0, 0, 0);
        ChunkRenderer outside = TestRenderers.dirty(320, 0, 0);
        scheduler.setFrustumPriorityEnabled(true);
        scheduler.markDirty(outside, 1, 1);
        scheduler.markDirty(inside, 1, 1);
        // With frustum priority on and no snapshot yet, nothing is admitted.
        assertNull(poll(), "no snapshot yet");
        double[] planes = {1, 0, 0, 40, -1, 0, 0, 40, 0, 1, 0, 40, 0, -1, 0, 40, 0, 0, 1, 40, 0, 0, -1, 40};
        // Planes at ±40 around the camera at 8, 8, 8 take in the section at 0..16 but not the one
        // at 320; the outside one stays tracked.
        scheduler.updateFrustum(FrustumSnapshot.of(8, 8, 8, 1.0F, planes));
        assertSame(inside, poll());
        assertNull(poll());
        assertTrue(scheduler.contains(outside));
    }

    @Test
    void externalDirtyEventsAreDeduplicatedUntilDrained() {
        ChunkRenderer renderer = TestRenderers.dirty(0, 0, 0);
        scheduler.onRendererDirty(renderer);
        // The repeated event is merged, and the renderer is tracked only once the drain returns 1.
        scheduler.onRendererDirty(renderer);
        assertFalse(scheduler.contains(renderer));
        assertEquals(1, scheduler.drainExternalDirtyEvents());
        assertTrue(scheduler.contains(renderer));
        scheduler.enqueueGridReposition(renderer);
        assertEquals(1, scheduler.drainGridRepositionEvents());
        // A drained grid reposition admits the renderer with source 7.
        assertEquals(7, scheduler.pollClosest().queueSource());
    }
}
