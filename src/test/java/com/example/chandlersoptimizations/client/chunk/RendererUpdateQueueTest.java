/*
 * Checks the metadata kept per queued renderer: queue membership, queue source, hole reason and
 * block-dirty latency. Each consume call returns the stored value and removes it, so a second call
 * gets the default. Hole reasons are kept apart from membership, so clearing the list keeps them
 * until clearTracking.
 */
package com.example.chandlersoptimizations.client.chunk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.render.terrain.ChunkRenderer;
import org.junit.jupiter.api.Test;

class RendererUpdateQueueTest {
    private final RendererUpdateQueue queue = new RendererUpdateQueue();
    private final ChunkRenderer renderer = TestRenderers.at(0, 0, 0);
    private final ChunkRenderer other = TestRenderers.at(16, 0, 0);

    @Test
    void firstQueueingWinsAndConsumingFallsBackToDefaults() {
        // The first markQueued wins and later ones return false; a null renderer is refused.
        assertTrue(queue.markQueued(renderer, 3, 4));
        assertFalse(queue.markQueued(renderer, 1, 6));
        assertFalse(queue.markQueued(null, 1, 6));
        assertTrue(queue.contains(renderer));
        assertEquals(3, queue.consumeQueueSource(renderer));
        // Once consumed, the defaults are source 0, hole reason 1 and latency -1.
        assertEquals(0, queue.consumeQueueSource(renderer));
        assertEquals(4, queue.consumeHoleReason(renderer));
        assertEquals(1, queue.consumeHoleReason(renderer));
        assertEquals(-1L, queue.consumeBlockDirtyLatencyNanos(renderer));
    }

    @Test
    void reasonsOneAndFiveNeverReplaceAStoredReason() {
        // Traced: 1 is stored; 5 does not replace it; 6 does; neither 0 nor 5 then replaces 6.
        // After the consume, 5 is stored and 4 replaces it.
        queue.rememberHoleReason(renderer, 1);
        queue.rememberHoleReason(renderer, 5);
        assertTrue(queue.hasHoleReason(renderer));
        queue.rememberHoleReason(renderer, 6);
        queue.rememberHoleReason(renderer, 0);
        queue.rememberHoleReason(renderer, 5);
        assertEquals(6, queue.consumeHoleReason(renderer));
        queue.rememberHoleReason(renderer, 5);
        queue.rememberHoleReason(renderer, 4);
        assertEquals(4, queue.consumeHoleReason(renderer));
        assertFalse(queue.hasHoleReason(other));
    }

    @Test
    void promotionNeedsQueueMembershipAndClearingTheListKeepsHoleReasons() {
        // A renderer that is not queued is ignored by promotion, so no hole reason is recorded.
        queue.promoteQueuedMetadata(other, 7, 2);
        assertFalse(queue.hasHoleReason(other));
        queue.markQueued(renderer, 1, 5);
        queue.promoteQueuedMetadata(renderer, 7, 2);
        List<ChunkRenderer> list = new ArrayList<>(List.of(renderer));
        // Clearing empties the list and drops membership and source but keeps the hole reason;
        // only clearTracking removes it.
        queue.clearUpdateQueue(list);
        assertTrue(list.isEmpty());
        assertFalse(queue.contains(renderer));
        assertEquals(0, queue.consumeQueueSource(renderer));
        assertTrue(queue.hasHoleReason(renderer));
        queue.clearTracking();
        assertFalse(queue.hasHoleReason(renderer));
    }
}
