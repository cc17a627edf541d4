/*
 * Forwards renderer dirty notifications to one registered listener, with two ways to swallow them:
 * suppression of a whole thread, and a one-shot suppression for a single renderer on a single
 * thread. Ownership is checked by listener identity, so only the current listener can suppress or
 * deactivate. State lives in volatile statics; there is one suppressed thread and one one-shot
 * pair at a time, and a new call overwrites them.
 */
package com.example.chandlersoptimizations.client.chunk;

import net.minecraft.client.render.terrain.ChunkRenderer;

/**
 * Stable adapter boundary for ChunkRenderer dirty transitions.
 */
public final class ChunkDirtyDispatcher {
    private static volatile Listener listener;
    private static volatile Thread suppressedThread;
    private static volatile Thread oneShotSuppressedThread;
    private static volatile ChunkRenderer oneShotSuppressedRenderer;

    private ChunkDirtyDispatcher() {
    }

    /**
     * Clears any suppression left from a previous listener before publishing the new one.
     */
    public static void activate(final Listener newListener) {
        suppressedThread = null;
        oneShotSuppressedThread = null;
        oneShotSuppressedRenderer = null;
        listener = newListener;
    }

    /**
     * A caller passing an older listener leaves the current registration intact.
     */
    public static void deactivate(final Listener expectedListener) {
        if (listener == expectedListener) {
            listener = null;
            suppressedThread = null;
            oneShotSuppressedThread = null;
            oneShotSuppressedRenderer = null;
        }
    }

    public static boolean suppressCurrentThread(final Listener expectedListener) {
        if (listener != expectedListener) {
            return false;
        }
        suppressedThread = Thread.currentThread();
        return true;
    }

    public static void resumeCurrentThread(final Listener expectedListener) {
        if (suppressedThread == Thread.currentThread()) {
            suppressedThread = null;
        }
    }

    public static void suppressNextRendererDirty(final Listener expectedListener, final ChunkRenderer expectedRenderer) {
        if (listener != expectedListener || expectedRenderer == null) {
            return;
        }
        oneShotSuppressedRenderer = expectedRenderer;
        oneShotSuppressedThread = Thread.currentThread();
    }

    /**
     * A call on the suppressed thread is dropped, and a matching one-shot is consumed at the same
     * time, so it can't swallow a later unsuppressed notification. Otherwise a one-shot match
     * drops only this one call.
     */
    public static void rendererDirty(final ChunkRenderer renderer) {
        final Listener activeListener = listener;
        if (activeListener == null || renderer == null) {
            return;
        }

        final Thread currentThread = Thread.currentThread();
        if (suppressedThread == currentThread) {
            if (oneShotSuppressedThread == currentThread && oneShotSuppressedRenderer == renderer) {
                oneShotSuppressedThread = null;
                oneShotSuppressedRenderer = null;
            }
            return;
        }
        if (oneShotSuppressedThread == currentThread && oneShotSuppressedRenderer == renderer) {
            oneShotSuppressedThread = null;
            oneShotSuppressedRenderer = null;
            return;
        }

        activeListener.onRendererDirty(renderer);
    }

    public interface Listener {
        void onRendererDirty(final ChunkRenderer renderer);
    }
}
