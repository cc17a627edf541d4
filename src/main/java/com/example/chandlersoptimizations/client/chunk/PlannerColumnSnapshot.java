package com.example.chandlersoptimizations.client.chunk;

/**
 * Immutable state of one grid column in world chunk coordinates: the preferred (surface) section
 * Y and the column's backlog, one mask bit per section Y.
 */
public final class PlannerColumnSnapshot {
    private final int chunkX;
    private final int chunkZ;
    private final int preferredChunkY;
    private final int backlogMask;
    private final int backlogCount;

    public PlannerColumnSnapshot(final int chunkX, final int chunkZ, final int preferredChunkY,
                                 final int backlogMask, final int backlogCount) {
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.preferredChunkY = preferredChunkY;
        this.backlogMask = backlogMask;
        this.backlogCount = backlogCount;
    }

    public int chunkX() {
        return chunkX;
    }

    public int chunkZ() {
        return chunkZ;
    }

    public int preferredChunkY() {
        return preferredChunkY;
    }

    public int backlogMask() {
        return backlogMask;
    }

    public int backlogCount() {
        return backlogCount;
    }
}
