package com.example.chandlersoptimizations.client.chunk;

/**
 * Immutable state of one renderer slot, taken on the main thread for the async planner. The
 * visible flag and renderer id are recorded only; the planner tests the frustum itself.
 */
public final class PlannerSectionSnapshot {
    private final CandidateKey key;
    private final boolean dirty;
    private final boolean queued;
    private final boolean visible;
    /**
     * True when the section may be queued although it is outside the frustum (near the camera, or
     * no camera).
     */
    private final boolean eagerQueue;
    private final int rendererId;

    public PlannerSectionSnapshot(final CandidateKey key, final boolean dirty, final boolean queued,
                                  final boolean visible, final boolean eagerQueue, final int rendererId) {
        this.key = key;
        this.dirty = dirty;
        this.queued = queued;
        this.visible = visible;
        this.eagerQueue = eagerQueue;
        this.rendererId = rendererId;
    }

    public CandidateKey key() {
        return key;
    }

    public boolean isDirty() {
        return dirty;
    }

    public boolean isQueued() {
        return queued;
    }

    public boolean isEagerQueue() {
        return eagerQueue;
    }
}
