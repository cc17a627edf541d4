/*
 * Checks the static dispatcher that passes renderer-dirty notifications to a single active
 * listener, and the two kinds of suppression that only that listener may turn on. Thread
 * suppression mutes one thread; a one-shot mutes the next notification for one renderer. Teardown
 * deactivates the listener so no test leaves it active for the next one.
 */
package com.example.chandlersoptimizations.client.chunk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.render.terrain.ChunkRenderer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ChunkDirtyDispatcherTest {
    /**
     * Copy-on-write because the worker thread in the suppression test appends to this list.
     */
    private final List<ChunkRenderer> seen = new CopyOnWriteArrayList<>();
    private final ChunkDirtyDispatcher.Listener listener = seen::add;
    /**
     * A different listener instance, used to show that calls from anyone other than the active
     * listener change nothing.
     */
    private final ChunkDirtyDispatcher.Listener stranger = renderer -> { };
    private final ChunkRenderer first = TestRenderers.at(0, 0, 0);
    private final ChunkRenderer second = TestRenderers.at(16, 0, 0);

    @AfterEach
    void deactivate() {
        ChunkDirtyDispatcher.deactivate(listener);
    }

    @Test
    void onlyTheActiveListenerHearsAndOnlyItCanDeactivate() {
        // Traced: the call before activation is dropped, null is dropped, the stranger's
        // deactivate is ignored, and after the real deactivate nothing arrives, which leaves first
        // and second.
        ChunkDirtyDispatcher.rendererDirty(first);
        ChunkDirtyDispatcher.activate(listener);
        ChunkDirtyDispatcher.rendererDirty(null);
        ChunkDirtyDispatcher.rendererDirty(first);
        ChunkDirtyDispatcher.deactivate(stranger);
        ChunkDirtyDispatcher.rendererDirty(second);
        ChunkDirtyDispatcher.deactivate(listener);
        ChunkDirtyDispatcher.rendererDirty(first);
        assertEquals(List.of(first, second), seen);
    }

    @Test
    void threadSuppressionCoversOnlyTheSuppressedThreadUntilResumedOrReactivated() throws InterruptedException {
        ChunkDirtyDispatcher.activate(listener);
        // Only the active listener may suppress: the stranger gets false and the listener gets
        // true.
        assertFalse(ChunkDirtyDispatcher.suppressCurrentThread(stranger));
        assertTrue(ChunkDirtyDispatcher.suppressCurrentThread(listener));
        ChunkDirtyDispatcher.rendererDirty(first);
        // The notification on another thread is still delivered, so suppression is per thread.
        Thread worker = new Thread(() -> ChunkDirtyDispatcher.rendererDirty(second));
        worker.start();
        worker.join();
        assertEquals(List.of(second), seen);
        ChunkDirtyDispatcher.resumeCurrentThread(listener);
        ChunkDirtyDispatcher.rendererDirty(first);
        ChunkDirtyDispatcher.suppressCurrentThread(listener);
        // Activating again ends the suppression just turned on, so second is delivered; the full
        // trace is second, first, second.
        ChunkDirtyDispatcher.activate(listener);
        ChunkDirtyDispatcher.rendererDirty(second);
        assertEquals(List.of(second, first, second), seen);
    }

    @Test
    void oneShotSuppressionSwallowsOneNotificationOfThatRenderer() {
        ChunkDirtyDispatcher.activate(listener);
        // The one-shot applies to first only: second gets through, the next first is swallowed,
        // and the first after that is delivered.
        ChunkDirtyDispatcher.suppressNextRendererDirty(listener, first);
        ChunkDirtyDispatcher.rendererDirty(second);
        ChunkDirtyDispatcher.rendererDirty(first);
        ChunkDirtyDispatcher.rendererDirty(first);
        // A one-shot is used up by a notification swallowed under thread suppression.
        ChunkDirtyDispatcher.suppressNextRendererDirty(listener, first);
        ChunkDirtyDispatcher.suppressCurrentThread(listener);
        ChunkDirtyDispatcher.rendererDirty(first);
        ChunkDirtyDispatcher.resumeCurrentThread(listener);
        ChunkDirtyDispatcher.rendererDirty(first);
        assertEquals(List.of(second, first, first), seen);
    }
}
