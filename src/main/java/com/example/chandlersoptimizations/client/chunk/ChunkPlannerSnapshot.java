/*
 * Collects the inputs of one planning pass into an immutable object that can be handed to another
 * thread. Callers start with builder(generation), call the setters in any order, and finish with
 * build(). The scalar setters store values exactly as given, while the four array setters
 * immediately replace the stored array with a compacted copy. build() copies every builder field
 * into final fields. The snapshot never returns its arrays; callers read them one element at a
 * time through count and indexed-read pairs, so no caller can write into them.
 */
package com.example.chandlersoptimizations.client.chunk;

import java.util.Arrays;

/**
 * Immutable input of one async planning pass: camera, view, grid, queue limits, cursors, flags and
 * copies of the grid state. Arrays are copied when handed to the builder and read element-wise,
 * so the worker never sees later main-thread changes. Camera, view, the queue-guard flag and the
 * eager flag are recorded but not exposed: the planner tests the frustum snapshot, which carries
 * its own camera, the guard is already applied to catchupBudget, and the eager rule to each
 * section's eagerQueue.
 */
public final class ChunkPlannerSnapshot {
    /**
     * Zero-length arrays cannot be written, so every snapshot can share these. copyNonNull returns
     * them for null or empty input, and the builder starts with them, so an array that is never
     * set reads as length 0 rather than null.
     */
    private static final CandidateKey[] NO_KEYS = new CandidateKey[0];
    private static final PlannerSectionSnapshot[] NO_SECTIONS = new PlannerSectionSnapshot[0];
    private static final PlannerColumnSnapshot[] NO_COLUMNS = new PlannerColumnSnapshot[0];

    /**
     * This is the only value fixed when the builder is created; no setter changes it, so every
     * snapshot from one builder carries the same generation.
     */
    private final long generation;
    private final double cameraX;
    private final double cameraY;
    private final double cameraZ;
    private final double viewX;
    private final double viewY;
    private final double viewZ;
    /**
     * Only the horizontal components are kept, separately from the three-component view, which has
     * no accessor.
     */
    private final double priorityViewX;
    private final double priorityViewZ;
    private final int originChunkX;
    private final int originChunkY;
    private final int originChunkZ;
    private final int renderChunksWide;
    private final int renderChunksTall;
    private final int renderChunksDeep;
    /**
     * No field is clamped or validated here: negative, zero or inconsistent limits such as
     * queueSize above queueTarget pass through unchanged to whatever reads them.
     */
    private final int queueTarget;
    private final int queueSize;
    private final int maxNewEntries;
    private final int maxScan;
    private final int catchupBudget;
    private final int catchupScanLimit;
    private final int catchupMaxRadius;
    private final int discoveryCursorRadius;
    private final int discoveryCursorPhaseStep;
    /**
     * Each cursor is stored as a radius, phase step and ring start step triple. The ring start
     * step is -1 unless the matching builder setter was called.
     */
    private final int discoveryCursorRingStartStep;
    private final int catchupCursorRadius;
    private final int catchupCursorPhaseStep;
    private final int catchupCursorRingStartStep;
    private final boolean buildFrustumPriority;
    private final boolean innerRingCatchup;
    /**
     * Stored without an accessor; of the seven flags, only this one and eagerNearQueue cannot be
     * read back.
     */
    private final boolean catchupQueueGuard;
    private final boolean catchupCursor;
    private final boolean eagerNearQueue;
    private final boolean initialQueueSeeding;
    private final boolean columnBacklogScanExhausted;
    /**
     * Null when none was captured; the planner then tests no frustum.
     */
    private final FrustumSnapshot frustumSnapshot;
    /**
     * These four arrays are never null and never contain null elements. The builder's initial
     * values and copyNonNull guarantee both, so the indexed readers need no null checks.
     */
    private final CandidateKey[] queuedCandidates;
    private final CandidateKey[] backlogCandidates;
    private final PlannerSectionSnapshot[] sectionSnapshots;
    private final PlannerColumnSnapshot[] columnSnapshots;

    /**
     * Each scalar is copied by value, so a setter called on the builder after build() does not
     * change a snapshot that was already built.
     */
    private ChunkPlannerSnapshot(final Builder builder) {
        generation = builder.generation;
        cameraX = builder.cameraX;
        cameraY = builder.cameraY;
        cameraZ = builder.cameraZ;
        viewX = builder.viewX;
        viewY = builder.viewY;
        viewZ = builder.viewZ;
        priorityViewX = builder.priorityViewX;
        priorityViewZ = builder.priorityViewZ;
        originChunkX = builder.originChunkX;
        originChunkY = builder.originChunkY;
        originChunkZ = builder.originChunkZ;
        renderChunksWide = builder.renderChunksWide;
        renderChunksTall = builder.renderChunksTall;
        renderChunksDeep = builder.renderChunksDeep;
        queueTarget = builder.queueTarget;
        queueSize = builder.queueSize;
        maxNewEntries = builder.maxNewEntries;
        maxScan = builder.maxScan;
        catchupBudget = builder.catchupBudget;
        catchupScanLimit = builder.catchupScanLimit;
        catchupMaxRadius = builder.catchupMaxRadius;
        discoveryCursorRadius = builder.discoveryCursorRadius;
        discoveryCursorPhaseStep = builder.discoveryCursorPhaseStep;
        discoveryCursorRingStartStep = builder.discoveryCursorRingStartStep;
        catchupCursorRadius = builder.catchupCursorRadius;
        catchupCursorPhaseStep = builder.catchupCursorPhaseStep;
        catchupCursorRingStartStep = builder.catchupCursorRingStartStep;
        buildFrustumPriority = builder.buildFrustumPriority;
        innerRingCatchup = builder.innerRingCatchup;
        catchupQueueGuard = builder.catchupQueueGuard;
        catchupCursor = builder.catchupCursor;
        eagerNearQueue = builder.eagerNearQueue;
        initialQueueSeeding = builder.initialQueueSeeding;
        columnBacklogScanExhausted = builder.columnBacklogScanExhausted;
        frustumSnapshot = builder.frustumSnapshot;
        // The builder's arrays are private copies that are replaced, never written, so snapshots
        // built from one builder can share them.
        queuedCandidates = builder.queuedCandidates;
        backlogCandidates = builder.backlogCandidates;
        sectionSnapshots = builder.sectionSnapshots;
        columnSnapshots = builder.columnSnapshots;
    }

    /**
     * The builder's constructor is private, so this method is the only way to create a Builder.
     */
    public static Builder builder(final long generation) {
        return new Builder(generation);
    }

    public long generation() {
        return generation;
    }

    public double priorityViewX() {
        return priorityViewX;
    }

    public double priorityViewZ() {
        return priorityViewZ;
    }

    public int originChunkX() {
        return originChunkX;
    }

    public int originChunkY() {
        return originChunkY;
    }

    public int originChunkZ() {
        return originChunkZ;
    }

    public int renderChunksWide() {
        return renderChunksWide;
    }

    public int renderChunksTall() {
        return renderChunksTall;
    }

    public int renderChunksDeep() {
        return renderChunksDeep;
    }

    public int queueTarget() {
        return queueTarget;
    }

    public int queueSize() {
        return queueSize;
    }

    public int maxNewEntries() {
        return maxNewEntries;
    }

    public int maxScan() {
        return maxScan;
    }

    public int catchupBudget() {
        return catchupBudget;
    }

    public int catchupScanLimit() {
        return catchupScanLimit;
    }

    public int catchupMaxRadius() {
        return catchupMaxRadius;
    }

    public int discoveryCursorRadius() {
        return discoveryCursorRadius;
    }

    public int discoveryCursorPhaseStep() {
        return discoveryCursorPhaseStep;
    }

    public int discoveryCursorRingStartStep() {
        return discoveryCursorRingStartStep;
    }

    public int catchupCursorRadius() {
        return catchupCursorRadius;
    }

    public int catchupCursorPhaseStep() {
        return catchupCursorPhaseStep;
    }

    public int catchupCursorRingStartStep() {
        return catchupCursorRingStartStep;
    }

    public boolean isBuildFrustumPriority() {
        return buildFrustumPriority;
    }

    public boolean isInnerRingCatchup() {
        return innerRingCatchup;
    }

    public boolean isCatchupCursor() {
        return catchupCursor;
    }

    public boolean isInitialQueueSeeding() {
        return initialQueueSeeding;
    }

    public boolean isColumnBacklogScanExhausted() {
        return columnBacklogScanExhausted;
    }

    /**
     * May return null, as noted on the field, so callers must check before testing against it.
     */
    public FrustumSnapshot frustumSnapshot() {
        return frustumSnapshot;
    }

    /**
     * Each count method gives the exclusive upper bound for its matching at method. For example,
     * with 3 queued candidates, queuedCandidateAt(3) throws ArrayIndexOutOfBoundsException.
     */
    public int queuedCandidateCount() {
        return queuedCandidates.length;
    }

    public CandidateKey queuedCandidateAt(final int index) {
        return queuedCandidates[index];
    }

    public int backlogCandidateCount() {
        return backlogCandidates.length;
    }

    public CandidateKey backlogCandidateAt(final int index) {
        return backlogCandidates[index];
    }

    public int sectionSnapshotCount() {
        return sectionSnapshots.length;
    }

    public PlannerSectionSnapshot sectionSnapshotAt(final int index) {
        return sectionSnapshots[index];
    }

    public int columnSnapshotCount() {
        return columnSnapshots.length;
    }

    public PlannerColumnSnapshot columnSnapshotAt(final int index) {
        return columnSnapshots[index];
    }

    /**
     * Null arrays become empty. Null elements are dropped, so every element read later is
     * non-null.
     */
    private static <T> T[] copyNonNull(final T[] values, final T[] empty) {
        // Returning the shared empty array here avoids allocating a new array for the common case
        // of nothing to copy.
        if (values == null || values.length == 0) {
            return empty;
        }
        // Compaction happens in this copy rather than in values, so the caller's array is never
        // modified.
        final T[] copy = Arrays.copyOf(values, values.length);
        int count = 0;
        // Non-null elements are shifted left in their original order. Because count never exceeds
        // i, each write lands on a slot that has already been read. For example, [a, null, b]
        // first becomes [a, b, b] with count 2.
        for (int i = 0; i < copy.length; i++) {
            if (copy[i] != null) {
                copy[count++] = copy[i];
            }
        }
        // With no nulls, the first copy is returned as is. Otherwise it is trimmed, so [a, b, b]
        // with count 2 becomes [a, b]. An all-null input yields a new zero-length array rather
        // than the shared empty one.
        return count == copy.length ? copy : Arrays.copyOf(copy, count);
    }

    /**
     * Not thread-safe. Each setter overwrites the previous value; unset values are 0, false, null
     * or empty.
     */
    public static final class Builder {
        /**
         * Final because it is fixed when the builder is created; all other builder fields are set
         * later by the setters.
         */
        private final long generation;
        private double cameraX;
        private double cameraY;
        private double cameraZ;
        private double viewX;
        private double viewY;
        private double viewZ;
        private double priorityViewX;
        private double priorityViewZ;
        private int originChunkX;
        private int originChunkY;
        private int originChunkZ;
        private int renderChunksWide;
        private int renderChunksTall;
        private int renderChunksDeep;
        private int queueTarget;
        private int queueSize;
        private int maxNewEntries;
        private int maxScan;
        private int catchupBudget;
        private int catchupScanLimit;
        private int catchupMaxRadius;
        private int discoveryCursorRadius;
        private int discoveryCursorPhaseStep;
        /**
         * The -1 default applies only until discoveryCursor is called; catchupCursorRingStartStep
         * below works the same way.
         */
        private int discoveryCursorRingStartStep = -1;
        private int catchupCursorRadius;
        private int catchupCursorPhaseStep;
        private int catchupCursorRingStartStep = -1;
        private boolean buildFrustumPriority;
        private boolean innerRingCatchup;
        private boolean catchupQueueGuard;
        private boolean catchupCursor;
        private boolean eagerNearQueue;
        private boolean initialQueueSeeding;
        private boolean columnBacklogScanExhausted;
        private FrustumSnapshot frustumSnapshot;
        private CandidateKey[] queuedCandidates = NO_KEYS;
        private CandidateKey[] backlogCandidates = NO_KEYS;
        private PlannerSectionSnapshot[] sectionSnapshots = NO_SECTIONS;
        private PlannerColumnSnapshot[] columnSnapshots = NO_COLUMNS;

        /**
         * Private; callers go through ChunkPlannerSnapshot.builder.
         */
        private Builder(final long generation) {
            this.generation = generation;
        }

        /**
         * Every setter returns this, so calls can be chained before build().
         */
        public Builder camera(final double x, final double y, final double z) {
            this.cameraX = x;
            this.cameraY = y;
            this.cameraZ = z;
            return this;
        }

        public Builder view(final double x, final double y, final double z) {
            this.viewX = x;
            this.viewY = y;
            this.viewZ = z;
            return this;
        }

        /**
         * Only x and z are taken; there is no vertical component to set.
         */
        public Builder priorityView(final double x, final double z) {
            this.priorityViewX = x;
            this.priorityViewZ = z;
            return this;
        }

        public Builder originChunk(final int x, final int y, final int z) {
            this.originChunkX = x;
            this.originChunkY = y;
            this.originChunkZ = z;
            return this;
        }

        public Builder renderGrid(final int wide, final int tall, final int deep) {
            this.renderChunksWide = wide;
            this.renderChunksTall = tall;
            this.renderChunksDeep = deep;
            return this;
        }

        /**
         * All four arguments are ints passed by position, so swapping any two compiles without
         * error and silently stores the wrong limits.
         */
        public Builder queueLimits(final int queueTarget, final int queueSize, final int maxNewEntries, final int maxScan) {
            this.queueTarget = queueTarget;
            this.queueSize = queueSize;
            this.maxNewEntries = maxNewEntries;
            this.maxScan = maxScan;
            return this;
        }

        /**
         * Only the budget and scan limit are set here; the maximum radius has its own setter,
         * catchupMaxRadius.
         */
        public Builder catchupLimits(final int catchupBudget, final int catchupScanLimit) {
            this.catchupBudget = catchupBudget;
            this.catchupScanLimit = catchupScanLimit;
            return this;
        }

        public Builder catchupMaxRadius(final int catchupMaxRadius) {
            this.catchupMaxRadius = catchupMaxRadius;
            return this;
        }

        /**
         * Same order as SquareRingCursor.setState: radius, phase step, ring start step.
         */
        public Builder discoveryCursor(final int radius, final int phaseStep, final int ringStartStep) {
            this.discoveryCursorRadius = radius;
            this.discoveryCursorPhaseStep = phaseStep;
            this.discoveryCursorRingStartStep = ringStartStep;
            return this;
        }

        /**
         * Same argument order as discoveryCursor; calling it replaces all three catchup cursor
         * values together.
         */
        public Builder catchupCursor(final int radius, final int phaseStep, final int ringStartStep) {
            this.catchupCursorRadius = radius;
            this.catchupCursorPhaseStep = phaseStep;
            this.catchupCursorRingStartStep = ringStartStep;
            return this;
        }

        /**
         * Seven positional booleans, stored in the same order as the fields. catchupQueueGuard
         * (third) and eagerNearQueue (fifth) are recorded but cannot be read back from the
         * snapshot.
         */
        public Builder flags(
                final boolean buildFrustumPriority,
                final boolean innerRingCatchup,
                final boolean catchupQueueGuard,
                final boolean catchupCursor,
                final boolean eagerNearQueue,
                final boolean initialQueueSeeding,
                final boolean columnBacklogScanExhausted) {
            this.buildFrustumPriority = buildFrustumPriority;
            this.innerRingCatchup = innerRingCatchup;
            this.catchupQueueGuard = catchupQueueGuard;
            this.catchupCursor = catchupCursor;
            this.eagerNearQueue = eagerNearQueue;
            this.initialQueueSeeding = initialQueueSeeding;
            this.columnBacklogScanExhausted = columnBacklogScanExhausted;
            return this;
        }

        /**
         * Passing null is accepted and clears any frustum set earlier.
         */
        public Builder frustumSnapshot(final FrustumSnapshot frustumSnapshot) {
            this.frustumSnapshot = frustumSnapshot;
            return this;
        }

        /**
         * The copy is taken at call time, so later writes to the passed array are not seen.
         * Calling the setter again replaces the stored array without modifying the old one.
         */
        public Builder queuedCandidates(final CandidateKey[] queuedCandidates) {
            this.queuedCandidates = copyNonNull(queuedCandidates, NO_KEYS);
            return this;
        }

        public Builder backlogCandidates(final CandidateKey[] backlogCandidates) {
            this.backlogCandidates = copyNonNull(backlogCandidates, NO_KEYS);
            return this;
        }

        /**
         * Same copy-and-drop-nulls handling as the key arrays, but an empty result falls back to
         * the section-typed empty array.
         */
        public Builder sectionSnapshots(final PlannerSectionSnapshot[] sectionSnapshots) {
            this.sectionSnapshots = copyNonNull(sectionSnapshots, NO_SECTIONS);
            return this;
        }

        /**
         * Same handling as the other array setters, with the column-typed empty array as the
         * fallback.
         */
        public Builder columnSnapshots(final PlannerColumnSnapshot[] columnSnapshots) {
            this.columnSnapshots = copyNonNull(columnSnapshots, NO_COLUMNS);
            return this;
        }

        /**
         * Can be called more than once. Each snapshot captures the builder's values at that
         * moment, and because array setters replace the stored reference instead of writing into
         * it, an earlier snapshot keeps the arrays it was built with.
         */
        public ChunkPlannerSnapshot build() {
            return new ChunkPlannerSnapshot(this);
        }
    }
}
