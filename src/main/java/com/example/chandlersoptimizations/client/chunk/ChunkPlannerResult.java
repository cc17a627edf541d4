/*
 * Immutable record of one chunk planning pass: the chosen candidates, whether the pass finished,
 * scan and rejection counters, time spent, and the positions of two cursors. It is assembled
 * through Builder and tagged with a generation number, which isForGeneration compares so callers
 * can ignore results from a different pass. Candidate arrays are copied on the way into the
 * builder, again into the result, and again on every read, so no caller can change a built result;
 * null entries are rejected at the builder.
 */
package com.example.chandlersoptimizations.client.chunk;

import java.util.Arrays;

public final class ChunkPlannerResult {
    /**
     * Shared zero-length array returned for null or empty input; an empty array holds nothing that
     * could be modified.
     */
    private static final PlannedCandidate[] NO_CANDIDATES = new PlannedCandidate[0];

    /**
     * Assigned by whoever builds the result; isForGeneration matches it exactly, so a result for
     * generation 4 is not accepted for generation 5.
     */
    private final long generation;
    private final PlannedCandidate[] candidates;
    /**
     * Set only through Builder.complete and false by default; empty() sets it true.
     */
    private final boolean complete;
    /**
     * Counters are stored as given; nothing here checks that they are non-negative or consistent
     * with each other.
     */
    private final int scannedColumns;
    private final int frontierScannedColumns;
    private final int scannedSections;
    private final int frustumRejected;
    private final int cleanRejected;
    private final int alreadyQueuedRejected;
    private final int outOfRangeRejected;
    private final long planningNanos;
    /**
     * Cursor values come unchanged from Builder.cursors; the result only reports them.
     */
    private final int discoveryCursorRadius;
    private final int discoveryCursorPhaseStep;
    private final int discoveryCursorRingStartStep;
    private final int catchupCursorRadius;
    private final int catchupCursorPhaseStep;
    private final int catchupCursorRingStartStep;

    /**
     * The result keeps its own copy of the candidates, separate from the builder's array.
     */
    private ChunkPlannerResult(final Builder builder) {
        generation = builder.generation;
        candidates = copyCandidates(builder.candidates);
        complete = builder.complete;
        scannedColumns = builder.scannedColumns;
        frontierScannedColumns = builder.frontierScannedColumns;
        scannedSections = builder.scannedSections;
        frustumRejected = builder.frustumRejected;
        cleanRejected = builder.cleanRejected;
        alreadyQueuedRejected = builder.alreadyQueuedRejected;
        outOfRangeRejected = builder.outOfRangeRejected;
        planningNanos = builder.planningNanos;
        discoveryCursorRadius = builder.discoveryCursorRadius;
        discoveryCursorPhaseStep = builder.discoveryCursorPhaseStep;
        discoveryCursorRingStartStep = builder.discoveryCursorRingStartStep;
        catchupCursorRadius = builder.catchupCursorRadius;
        catchupCursorPhaseStep = builder.catchupCursorPhaseStep;
        catchupCursorRingStartStep = builder.catchupCursorRingStartStep;
    }

    /**
     * A finished pass with no candidates and every counter and cursor at zero.
     */
    public static ChunkPlannerResult empty(final long generation) {
        return builder(generation).complete(true).build();
    }

    public static Builder builder(final long generation) {
        return new Builder(generation);
    }

    public long generation() {
        return generation;
    }

    public boolean isForGeneration(final long generation) {
        return this.generation == generation;
    }

    /**
     * Reads the length without copying, unlike candidates().
     */
    public int candidateCount() {
        return candidates.length;
    }

    /**
     * Each call allocates a new array, except for the shared empty one; the PlannedCandidate
     * objects inside are shared, and they have only final fields.
     */
    public PlannedCandidate[] candidates() {
        return copyCandidates(candidates);
    }

    public boolean isComplete() {
        return complete;
    }

    public int scannedColumns() {
        return scannedColumns;
    }

    public int frontierScannedColumns() {
        return frontierScannedColumns;
    }

    public int scannedSections() {
        return scannedSections;
    }

    public int frustumRejected() {
        return frustumRejected;
    }

    public int cleanRejected() {
        return cleanRejected;
    }

    public int alreadyQueuedRejected() {
        return alreadyQueuedRejected;
    }

    public int outOfRangeRejected() {
        return outOfRangeRejected;
    }

    public long planningNanos() {
        return planningNanos;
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

    /**
     * Turns null and empty input into the shared empty array. The copy is taken before the null
     * scan, so the check runs on the array that will be kept. Example: a three-element array with
     * null at index 1 throws IllegalArgumentException, and a length-0 array returns NO_CANDIDATES.
     */
    private static PlannedCandidate[] copyCandidates(final PlannedCandidate[] candidates) {
        if (candidates == null || candidates.length == 0) {
            return NO_CANDIDATES;
        }
        final PlannedCandidate[] copy = Arrays.copyOf(candidates, candidates.length);
        for (int i = 0; i < copy.length; i++) {
            if (copy[i] == null) {
                throw new IllegalArgumentException("candidates must not contain null entries");
            }
        }
        return copy;
    }

    /**
     * One planned chunk: its key, a queue source, hole reason and priority stored as raw ints, and
     * a catchup flag. Only the key is validated.
     */
    public static final class PlannedCandidate {
        private final CandidateKey key;
        private final int queueSource;
        private final int holeReason;
        private final int priority;
        private final boolean catchup;

        public PlannedCandidate(
                final CandidateKey key,
                final int queueSource,
                final int holeReason,
                final int priority,
                final boolean catchup) {
            // Rejecting a missing key here means key() never returns null.
            if (key == null) {
                throw new IllegalArgumentException("key must not be null");
            }

            this.key = key;
            this.queueSource = queueSource;
            this.holeReason = holeReason;
            this.priority = priority;
            this.catchup = catchup;
        }

        public CandidateKey key() {
            return key;
        }

        public int queueSource() {
            return queueSource;
        }

        public int holeReason() {
            return holeReason;
        }

        public int priority() {
            return priority;
        }

        public boolean isCatchup() {
            return catchup;
        }
    }

    /**
     * Unset fields keep their Java defaults, so complete is false and every counter zero unless
     * set.
     */
    public static final class Builder {
        private final long generation;
        private PlannedCandidate[] candidates = NO_CANDIDATES;
        private boolean complete;
        private int scannedColumns;
        private int frontierScannedColumns;
        private int scannedSections;
        private int frustumRejected;
        private int cleanRejected;
        private int alreadyQueuedRejected;
        private int outOfRangeRejected;
        private long planningNanos;
        private int discoveryCursorRadius;
        private int discoveryCursorPhaseStep;
        private int discoveryCursorRingStartStep;
        private int catchupCursorRadius;
        private int catchupCursorPhaseStep;
        private int catchupCursorRingStartStep;

        private Builder(final long generation) {
            this.generation = generation;
        }

        /**
         * Validates and copies at once, so a null entry throws here rather than at build, and
         * later changes to the caller's array have no effect.
         */
        public Builder candidates(final PlannedCandidate[] candidates) {
            this.candidates = copyCandidates(candidates);
            return this;
        }

        public Builder complete(final boolean complete) {
            this.complete = complete;
            return this;
        }

        /**
         * Columns and sections are set together; frontier columns have their own setter.
         */
        public Builder scanned(final int scannedColumns, final int scannedSections) {
            this.scannedColumns = scannedColumns;
            this.scannedSections = scannedSections;
            return this;
        }

        public Builder frontierScannedColumns(final int frontierScannedColumns) {
            this.frontierScannedColumns = frontierScannedColumns;
            return this;
        }

        /**
         * Sets all four rejection counters together; calling it again overwrites all four.
         */
        public Builder rejected(
                final int frustumRejected,
                final int cleanRejected,
                final int alreadyQueuedRejected,
                final int outOfRangeRejected) {
            this.frustumRejected = frustumRejected;
            this.cleanRejected = cleanRejected;
            this.alreadyQueuedRejected = alreadyQueuedRejected;
            this.outOfRangeRejected = outOfRangeRejected;
            return this;
        }

        public Builder planningNanos(final long planningNanos) {
            this.planningNanos = planningNanos;
            return this;
        }

        /**
         * Takes three values per cursor, discovery first and then catchup, each in radius, phase
         * step, ring start step order.
         */
        public Builder cursors(
                final int discoveryCursorRadius,
                final int discoveryCursorPhaseStep,
                final int discoveryCursorRingStartStep,
                final int catchupCursorRadius,
                final int catchupCursorPhaseStep,
                final int catchupCursorRingStartStep) {
            this.discoveryCursorRadius = discoveryCursorRadius;
            this.discoveryCursorPhaseStep = discoveryCursorPhaseStep;
            this.discoveryCursorRingStartStep = discoveryCursorRingStartStep;
            this.catchupCursorRadius = catchupCursorRadius;
            this.catchupCursorPhaseStep = catchupCursorPhaseStep;
            this.catchupCursorRingStartStep = catchupCursorRingStartStep;
            return this;
        }

        /**
         * May be called more than once; each call builds an independent result from the builder's
         * current values.
         */
        public ChunkPlannerResult build() {
            return new ChunkPlannerResult(this);
        }
    }
}
