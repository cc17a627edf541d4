/*
 * Chooses which render sections to queue for rebuilding each frame by walking square rings of
 * chunk columns outward from the camera's chunk, reading and changing renderer state only through
 * the Context callbacks. queueSpiralCandidates is the per-frame entry point: it refreshes origin
 * and view-priority state, may fill the queue from a finished AsyncChunkPlanner result, and
 * otherwise runs a synchronous catch-up pass over columns with backlog and then a spiral discovery
 * pass. Two SquareRingCursor instances keep their position across frames, and accepted planner
 * results overwrite them, so background and main-thread planning continue from the same place.
 * Each submission gets a generation number, and resets raise a minimum consumable generation so
 * results planned against older state are discarded.
 */
package com.example.chandlersoptimizations.client.chunk;

import com.example.chandlersoptimizations.client.ClientProfilerState;
import com.example.chandlersoptimizations.client.ClientToggleState;

import java.util.ArrayList;
import java.util.HashSet;

import net.minecraft.client.render.camera.ICamera;
import net.minecraft.core.util.helper.MathHelper;
import net.minecraft.core.util.phys.Vec3;

public final class ChunkUpdateCoordinator {
    /**
     * Read once from system properties. When consumption is on, background plans actually fill the
     * queue; shadow planning can only be on while consumption is off.
     */
    private static final boolean ASYNC_PLAN_CONSUMPTION_ENABLED =
            Boolean.parseBoolean(System.getProperty("chandlersoptimizations.asyncPlannerConsume", "true"));
    private static final boolean ASYNC_SHADOW_PLANNING_ENABLED =
            !ASYNC_PLAN_CONSUMPTION_ENABLED
                    && Boolean.parseBoolean(System.getProperty("chandlersoptimizations.asyncPlannerShadow", "true"));
    /**
     * The default throttle is 0 ms while consuming and 100 ms in shadow mode. The general interval
     * property overrides it, is clamped to at least 0 and converted to nanoseconds; for example
     * 100 becomes 100,000,000.
     */
    private static final long DEFAULT_ASYNC_PLAN_INTERVAL_MILLIS =
            Long.getLong("chandlersoptimizations.asyncPlannerShadowIntervalMs",
                    ASYNC_PLAN_CONSUMPTION_ENABLED ? 0L : 100L);
    private static final long ASYNC_PLAN_MIN_INTERVAL_NANOS =
            Math.max(0L, Long.getLong("chandlersoptimizations.asyncPlannerIntervalMs", DEFAULT_ASYNC_PLAN_INTERVAL_MILLIS)) * 1_000_000L;
    /**
     * Both values are clamped to at least 1. The lookahead multiplies the per-frame new-entry
     * limit for background plans, and the cap limits how full the main thread fills the queue
     * while consuming.
     */
    private static final int ASYNC_PLAN_LOOKAHEAD_BATCHES =
            Math.max(1, Integer.getInteger("chandlersoptimizations.asyncPlannerLookaheadBatches", 4));
    private static final int ASYNC_PLAN_CONSUMPTION_TARGET_CAP =
            Math.max(1, Integer.getInteger("chandlersoptimizations.asyncPlannerConsumeQueueTarget", 12));

    /**
     * Callbacks the renderer implements so the coordinator can read grid size, queue size and
     * backlog counts, take snapshots for the planner and queue sections. Every planning decision
     * below goes through these methods.
     */
    public interface Context {
        boolean chandlersoptimizations$hasChunkRenderersForPlanning();

        int chandlersoptimizations$renderChunksWideForPlanning();

        int chandlersoptimizations$renderChunksTallForPlanning();

        int chandlersoptimizations$renderChunksDeepForPlanning();

        int chandlersoptimizations$updateQueueSizeForPlanning();

        boolean chandlersoptimizations$isInitialQueueSeedingInProgressForPlanning();

        boolean chandlersoptimizations$shouldApplyBuildFrustumPriorityForPlanning();

        boolean chandlersoptimizations$isColumnBacklogScanExhaustedForView();

        int chandlersoptimizations$columnBacklogCountLengthForPlanning();

        int chandlersoptimizations$columnBacklogRingCountLengthForPlanning();

        boolean chandlersoptimizations$hasColumnBacklogAtRadiusForPlanning(int radius);

        int chandlersoptimizations$getColumnBacklogCountForPlanning(int colIdx);

        int chandlersoptimizations$getColumnIndexAtChunkCoordsForPlanning(int chunkX, int chunkZ);

        void chandlersoptimizations$resetColumnBacklogForDiscovery();

        void chandlersoptimizations$clearColumnBacklogScanExhaustedForView();

        void chandlersoptimizations$markColumnBacklogScanExhaustedForView();

        void chandlersoptimizations$refreshColumnBacklogStateIfNeededForPlanning();

        CandidateKey[] chandlersoptimizations$snapshotQueuedCandidatesForPlanning();

        CandidateKey[] chandlersoptimizations$snapshotBacklogCandidatesForPlanning();

        PlannerSectionSnapshot[] chandlersoptimizations$snapshotSectionStatesForPlanning();

        PlannerColumnSnapshot[] chandlersoptimizations$snapshotColumnStatesForPlanning(int centerChunkY);

        FrustumSnapshot chandlersoptimizations$createFrustumSnapshotForPlanning(float partialTick);

        /**
         * Returns how many entries were queued for the column, bounded by maxNewEntries and
         * queueCapacity. A null camera is passed for discovery and for non-catch-up planned
         * candidates.
         */
        int chandlersoptimizations$queueSpiralColumnForPlanning(int chunkX, int fallbackChunkY, int chunkZ, int maxNewEntries,
                                                                int queueCapacity, ICamera camera);

        int chandlersoptimizations$queuePlannedSectionForPlanning(CandidateKey key, int queueTarget, int queueSource, ICamera camera);
    }

    private final Context context;
    /**
     * The discovery cursor drives the outward spiral. The catch-up cursor revisits rings inside
     * the discovery radius that still have backlog. Both persist between frames.
     */
    private final SquareRingCursor discoveryCursor = new SquareRingCursor();
    private final SquareRingCursor catchupCursor = new SquareRingCursor();
    private final AsyncChunkPlanner asyncPlanner = new AsyncChunkPlanner();

    /**
     * Integer.MIN_VALUE marks "no origin yet". A camera chunk coordinate is a floor value shifted
     * right by 4, so it stays within about ±2^27 and can never equal this sentinel; the first call
     * therefore always sees the origin as changed.
     */
    private int discoveryOriginChunkX = Integer.MIN_VALUE;
    private int discoveryOriginChunkZ = Integer.MIN_VALUE;
    /**
     * NaN marks "no previous camera state", set again by clearDiscoveryCameraState after every
     * reset.
     */
    private double lastDiscoveryCameraX = Double.NaN;
    private double lastDiscoveryCameraY = Double.NaN;
    private double lastDiscoveryCameraZ = Double.NaN;
    private double lastDiscoveryViewX = Double.NaN;
    private double lastDiscoveryViewY = Double.NaN;
    private double lastDiscoveryViewZ = Double.NaN;
    /**
     * The horizontal view direction used to order ring steps. It is fixed when priority is
     * refreshed, not read live each frame.
     */
    private double priorityViewX = Double.NaN;
    private double priorityViewZ = Double.NaN;
    private long lastChunkPriorityRefreshNanos = Long.MIN_VALUE;
    private boolean chunkQueuePriorityOrderDirty = true;
    /**
     * Accumulates time spent inside queueCatchupColumn during one catch-up pass.
     * queueVisibleCatchupCandidates saves and restores the previous value around its own use.
     */
    private long catchupProfileQueueNanos = 0L;
    /**
     * Incremented before each submission, so the first generation is 1. The minimum consumable
     * generation starts at 1 and is raised past the current generation on each reset, which turns
     * results submitted before the reset into stale results.
     */
    private long asyncPlannerGeneration = 0L;
    private long minimumConsumableAsyncGeneration = 1L;
    private long lastAsyncPlannerSubmitNanos = Long.MIN_VALUE;
    /**
     * A non-empty accepted plan can take several frames to use up. The index marks the next
     * candidate to queue.
     */
    private ChunkPlannerResult pendingAsyncPlan = null;
    private int pendingAsyncPlanIndex = 0;
    /**
     * Counts columns scanned by consecutive empty plans. Once it reaches the total column count,
     * asyncPlanExhausted stops synchronous discovery and replanning until something clears it.
     */
    private int emptyAsyncFrontierScannedColumns = 0;
    private boolean asyncPlanExhausted = false;
    private boolean asyncPlanningAllowedLastPass = false;

    public ChunkUpdateCoordinator(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        this.context = context;
    }

    /**
     * Per-frame entry point. queueTarget is the desired queue size, maxNew limits entries added by
     * discovery, and maxScan limits the number of in-grid columns discovery examines. It returns
     * quietly without a camera or before the renderer has chunk renderers.
     */
    public void queueSpiralCandidates(ICamera camera, double partialTick, int queueTarget, int maxNew, int maxScan) {
        if (camera == null || !context.chandlersoptimizations$hasChunkRenderersForPlanning()) {
            return;
        }

        // Shifting right by 4 turns a block coordinate into a chunk coordinate, and it rounds
        // toward negative infinity. For example, camera X -3.5 floors to -4 and gives chunk -1.
        final int originChunkX = MathHelper.floor(camera.getX((float) partialTick)) >> 4;
        final int originChunkY = MathHelper.floor(camera.getY((float) partialTick)) >> 4;
        final int originChunkZ = MathHelper.floor(camera.getZ((float) partialTick)) >> 4;
        final int maxChunkY = context.chandlersoptimizations$renderChunksTallForPlanning();
        // Y is clamped into [0, tall - 1]. With 8 sections tall, a camera at Y 300 (chunk 18) uses
        // section 7, and a camera at Y -3.5 (chunk -1) uses section 0.
        final int clampedCenterChunkY =
                originChunkY < 0 ? 0 : (originChunkY >= maxChunkY ? maxChunkY - 1 : originChunkY);

        final Vec3 viewVector = camera.getViewVector((float) partialTick);
        // Half the grid size in each axis limits column offsets. The larger half is the last ring
        // the cursors may reach.
        final int maxChunkDx = context.chandlersoptimizations$renderChunksWideForPlanning() / 2;
        final int maxChunkDz = context.chandlersoptimizations$renderChunksDeepForPlanning() / 2;
        final int maxRadius = Math.max(maxChunkDx, maxChunkDz);

        int scanned = 0;
        // Checked against the camera state stored last frame, before updateDiscoveryCameraState
        // overwrites it further down.
        final boolean cameraMoved = hasDiscoveryCameraMoved(camera, partialTick, viewVector);
        final long nowNanos = System.nanoTime();
        boolean originChanged = discoveryOriginChunkX != originChunkX
                || discoveryOriginChunkZ != originChunkZ;
        boolean priorityViewChanged =
                updateChunkPriorityRefresh(cameraMoved, nowNanos, viewVector, originChanged);
        double currentPriorityViewX = getPriorityViewX(viewVector);
        double currentPriorityViewZ = getPriorityViewZ(viewVector);
        boolean buildFrustumPriorityEnabled =
                context.chandlersoptimizations$shouldApplyBuildFrustumPriorityForPlanning();
        boolean asyncPlanConsumptionEnabled = ASYNC_PLAN_CONSUMPTION_ENABLED
                && buildFrustumPriorityEnabled;
        boolean asyncShadowPlanningEnabled = ASYNC_SHADOW_PLANNING_ENABLED
                && buildFrustumPriorityEnabled;
        // While consuming async plans, the main thread fills the queue only up to the capped
        // target. For example, a queueTarget of 64 becomes 12 unless initial seeding is in
        // progress.
        int mainThreadQueueTarget = asyncPlanConsumptionEnabled
                ? getAsyncPlanConsumptionTargetQueueSize(queueTarget)
                : queueTarget;
        // Called every frame so that switching async planning off, for example when frustum
        // priority is disabled, discards planner state and pending plans.
        updateAsyncPlanningGate(asyncPlanConsumptionEnabled || asyncShadowPlanningEnabled);
        if (asyncShadowPlanningEnabled) {
            asyncPlanner.drainCompletedComparisons();
        }
        // A new origin chunk resets cursors, backlog and camera state, which sets priorityView
        // back to NaN. The forced refresh then takes the current view, and its result replaces the
        // one computed above.
        if (originChanged) {
            resetDiscoveryState(originChunkX, originChunkZ);
            priorityViewChanged = updateChunkPriorityRefresh(true, nowNanos, viewVector, true);
            currentPriorityViewX = getPriorityViewX(viewVector);
            currentPriorityViewZ = getPriorityViewZ(viewVector);
        }
        // A new priority direction changes which ring step comes first, so catch-up restarts from
        // the centre. This also clears the backlog-exhausted flag.
        if (priorityViewChanged) {
            resetCatchupCursor();
        }
        updateDiscoveryCameraState(camera, partialTick, viewVector);

        final boolean innerRingCatchupEnabled = ClientToggleState.isInnerRingCatchupEnabled();
        final int catchupBatchSize = 16;
        // The catch-up budget is at most 16 per frame, and with the queue guard on it is also
        // limited by the space left below the main-thread target.
        int catchupBudget = getCatchupWanted(mainThreadQueueTarget, catchupBatchSize);
        // An exhausted async frontier counts as accepted, so the frame skips synchronous discovery
        // without consuming. Otherwise the result says whether a plan was applied.
        boolean asyncPlanResultAccepted = asyncPlanConsumptionEnabled
                && (asyncPlanExhausted || consumeLatestAsyncPlanIfAvailable(mainThreadQueueTarget, camera));
        long submittedAsyncGeneration = Long.MIN_VALUE;
        CandidateKey[] queuedBeforeForAsyncShadow = null;
        // In shadow mode the planner gets the same inputs the main thread is about to use, and the
        // queue snapshot taken before discovery is later compared against the queue after it.
        if (asyncShadowPlanningEnabled) {
            queuedBeforeForAsyncShadow = context.chandlersoptimizations$snapshotQueuedCandidatesForPlanning();
            submittedAsyncGeneration = submitAsyncPlanIfReady(camera, partialTick, originChunkX, clampedCenterChunkY, originChunkZ,
                    viewVector, currentPriorityViewX, currentPriorityViewZ, mainThreadQueueTarget, maxNew, maxScan,
                    catchupBudget, queuedBeforeForAsyncShadow);
            // When nothing was submitted, the snapshot is dropped so the finally block does not
            // record a main-thread result with no matching plan.
            if (submittedAsyncGeneration == Long.MIN_VALUE) {
                queuedBeforeForAsyncShadow = null;
            }
        }
        // Without consumption the synchronous path always runs. With consumption it runs only as a
        // fallback when no plan was accepted and the queue is still below the main-thread target,
        // and that fallback is recorded for profiling.
        boolean runSynchronousDiscovery = !asyncPlanConsumptionEnabled
                || (!asyncPlanResultAccepted
                && context.chandlersoptimizations$updateQueueSizeForPlanning() < mainThreadQueueTarget);
        if (asyncPlanConsumptionEnabled && runSynchronousDiscovery) {
            ClientProfilerState.recordAsyncPlannerConsumption(0, 0, true);
        }

        try {
            // Catch-up runs only in the synchronous path, outside initial seeding, with budget
            // left and while the current view has not been marked as having no reachable backlog.
            if (runSynchronousDiscovery
                    && innerRingCatchupEnabled
                    && !context.chandlersoptimizations$isInitialQueueSeedingInProgressForPlanning()
                    && catchupBudget > 0
                    && !context.chandlersoptimizations$isColumnBacklogScanExhaustedForView()) {
                long catchupStartNanos = System.nanoTime();
                try {
                    // The catch-up radius is limited to the discovery cursor's radius, so it only
                    // revisits rings that discovery has already passed.
                    queueVisibleCatchupCandidates(clampedCenterChunkY, maxChunkDx, maxChunkDz,
                            Math.min(discoveryCursor.radius(), maxRadius), catchupBudget,
                            ChunkPriority.getCatchupScanLimit(
                                    buildFrustumPriorityEnabled,
                                    viewVector,
                                    context.chandlersoptimizations$renderChunksWideForPlanning()
                                            * context.chandlersoptimizations$renderChunksDeepForPlanning()),
                            mainThreadQueueTarget, camera, currentPriorityViewX, currentPriorityViewZ);
                } finally {
                    ClientProfilerState.recordLegacyDiscoveryCatchupTime(System.nanoTime() - catchupStartNanos);
                }
            }

            // Discovery may add only up to the main-thread target, measured after catch-up has
            // already queued its entries.
            int remainingQueueCapacity = runSynchronousDiscovery
                    ? mainThreadQueueTarget - context.chandlersoptimizations$updateQueueSizeForPlanning()
                    : 0;
            if (runSynchronousDiscovery && remainingQueueCapacity > 0) {
                int maxNewSafe = Math.min(remainingQueueCapacity, maxNew);
                if (maxNewSafe > 0) {
                    int used = 0;
                    boolean wrapped = false;
                    // Only columns inside the grid count toward maxScan. When the cursor passes
                    // the outermost ring it restarts from the centre once; passing it a second
                    // time in the same frame ends the loop, so out-of-grid offsets cannot loop
                    // forever.
                    while (used < maxNewSafe && scanned < maxScan) {
                        if (discoveryCursor.radius() > maxRadius) {
                            if (wrapped) {
                                break;
                            }
                            wrapped = true;
                            resetDiscoveryCursor();
                        }
                        // Recomputes the ring's starting step from the priority view after a ring
                        // change or after invalidation by a priority refresh.
                        discoveryCursor.ensureRingStartStep(currentPriorityViewX, currentPriorityViewZ);
                        int added = queueCurrentSpiralColumn(maxChunkDx, maxChunkDz, clampedCenterChunkY, maxNewSafe - used);
                        // The cursor advances before the result is checked, so a skipped
                        // out-of-grid column is never revisited at the same step.
                        discoveryCursor.advance();
                        if (added < 0) {
                            continue;
                        }
                        scanned++;
                        used += added;
                    }
                }
            }
        } finally {
            // Runs even if discovery throws, so every shadow submission gets a main-thread result
            // to compare and finished comparisons are drained.
            if (submittedAsyncGeneration != Long.MIN_VALUE && queuedBeforeForAsyncShadow != null) {
                asyncPlanner.recordMainThreadResult(createMainThreadPlanResult(submittedAsyncGeneration,
                        queuedBeforeForAsyncShadow));
            }
            if (asyncShadowPlanningEnabled) {
                asyncPlanner.drainCompletedComparisons();
            }
        }

        // After this frame's work, a new lookahead plan is requested only when nothing is left to
        // consume. Passing a null snapshot makes submitAsyncPlanIfReady take a fresh queue
        // snapshot that includes this frame's additions.
        if (asyncPlanConsumptionEnabled && !asyncPlanExhausted && !hasPendingAsyncPlan()) {
            // For example, maxNew 8 with 4 lookahead batches allows 32 new entries, and a
            // main-thread target of 12 becomes a planning target of 44, so one plan can cover
            // several frames.
            int asyncMaxNewEntries = getAsyncPlanMaxNewEntries(maxNew);
            int asyncQueueTarget = getAsyncPlanTargetQueueSize(mainThreadQueueTarget, asyncMaxNewEntries);
            submitAsyncPlanIfReady(camera, partialTick, originChunkX, clampedCenterChunkY, originChunkZ,
                    viewVector, currentPriorityViewX, currentPriorityViewZ, asyncQueueTarget, asyncMaxNewEntries,
                    maxScan, getCatchupWanted(asyncQueueTarget, catchupBatchSize), null);
        }
    }

    /**
     * Only the transition to disallowed, or leftover async state, triggers a reset. Repeated
     * disallowed frames with nothing pending do no work.
     */
    private void updateAsyncPlanningGate(boolean asyncPlanningAllowed) {
        if (asyncPlanningAllowed) {
            asyncPlanningAllowedLastPass = true;
            return;
        }
        if (asyncPlanningAllowedLastPass
                || pendingAsyncPlan != null
                || pendingAsyncPlanIndex != 0
                || asyncPlanExhausted) {
            asyncPlanner.reset();
            // Any result still in flight now has a generation below this minimum, so
            // consumeLatestAsyncPlanIfAvailable treats it as stale.
            minimumConsumableAsyncGeneration = asyncPlannerGeneration + 1L;
            pendingAsyncPlan = null;
            pendingAsyncPlanIndex = 0;
            emptyAsyncFrontierScannedColumns = 0;
            asyncPlanExhausted = false;
        }
        asyncPlanningAllowedLastPass = false;
    }

    /**
     * A submission needs one of the two async modes, the minimum interval since the last
     * successful submit, and a planner that can accept another snapshot. A busy planner is counted
     * as a skip.
     */
    private boolean shouldSubmitAsyncPlan() {
        if (!ASYNC_PLAN_CONSUMPTION_ENABLED && !ASYNC_SHADOW_PLANNING_ENABLED) {
            return false;
        }
        long now = System.nanoTime();
        // Long.MIN_VALUE means nothing has been submitted yet, so the first request is never
        // throttled.
        if (lastAsyncPlannerSubmitNanos != Long.MIN_VALUE
                && now - lastAsyncPlannerSubmitNanos < ASYNC_PLAN_MIN_INTERVAL_NANOS) {
            return false;
        }
        if (!asyncPlanner.canAcceptSnapshot()) {
            ClientProfilerState.recordAsyncPlannerShadowSkipped();
            return false;
        }
        return true;
    }

    /**
     * With the guard on, for example, a target of 12 and a queue of 9 give 3, and a full queue
     * gives 0. With the guard off the result ignores the current queue size, so the same case
     * gives 12.
     */
    private int getCatchupWanted(int queueTarget, int catchupBatchSize) {
        int queueRemaining = queueTarget - context.chandlersoptimizations$updateQueueSizeForPlanning();
        boolean queueGuardEnabled = ClientToggleState.isCatchupQueueGuardEnabled();
        boolean queueHasCapacity = queueRemaining > 0;
        if (queueGuardEnabled) {
            return queueHasCapacity ? Math.min(catchupBatchSize, queueRemaining) : 0;
        }
        return Math.min(catchupBatchSize, queueTarget);
    }

    /**
     * The cap applies only after initial seeding, so seeding can still fill the whole requested
     * queue in one go.
     */
    private int getAsyncPlanConsumptionTargetQueueSize(int queueTarget) {
        if (context.chandlersoptimizations$isInitialQueueSeedingInProgressForPlanning()) {
            return queueTarget;
        }
        return Math.min(queueTarget, ASYNC_PLAN_CONSUMPTION_TARGET_CAP);
    }

    /**
     * Adds the lookahead to the target unless that would pass Integer.MAX_VALUE, in which case the
     * plain target is used.
     */
    private int getAsyncPlanTargetQueueSize(int queueTarget, int maxNewEntries) {
        if (maxNewEntries <= 0 || queueTarget > Integer.MAX_VALUE - maxNewEntries) {
            return queueTarget;
        }
        return queueTarget + maxNewEntries;
    }

    /**
     * Saturates at Integer.MAX_VALUE instead of overflowing when the multiplication would go past
     * the int range.
     */
    private int getAsyncPlanMaxNewEntries(int maxNewEntries) {
        if (maxNewEntries <= 0) {
            return 0;
        }
        if (maxNewEntries > Integer.MAX_VALUE / ASYNC_PLAN_LOOKAHEAD_BATCHES) {
            return Integer.MAX_VALUE;
        }
        return maxNewEntries * ASYNC_PLAN_LOOKAHEAD_BATCHES;
    }

    private boolean hasPendingAsyncPlan() {
        return pendingAsyncPlan != null && pendingAsyncPlanIndex < pendingAsyncPlan.candidateCount();
    }

    /**
     * Returns true when the frame's queue needs no synchronous fill: either the queue reached
     * queueTarget, or an accepted empty plan had scanned columns. It returns false when there is
     * no usable result, the result is stale or incomplete, or an empty plan scanned nothing.
     */
    private boolean consumeLatestAsyncPlanIfAvailable(int queueTarget, ICamera camera) {
        if (!ASYNC_PLAN_CONSUMPTION_ENABLED) {
            return false;
        }

        // A new result is polled only after the pending plan is used up. Older completed results
        // the planner may hold are not looked at here.
        if (!hasPendingAsyncPlan()) {
            pendingAsyncPlan = null;
            pendingAsyncPlanIndex = 0;
            ChunkPlannerResult latest = asyncPlanner.pollLatestCompletedResult();
            if (latest == null) {
                return false;
            }

            boolean stale = latest.generation() < minimumConsumableAsyncGeneration
                    || !latest.isComplete();
            ClientProfilerState.recordAsyncPlannerCompletedResult(latest.planningNanos(),
                    latest.candidateCount(), stale);
            if (stale) {
                return false;
            }
            pendingAsyncPlan = latest;
            pendingAsyncPlanIndex = 0;
            // Once a result is accepted, both cursors jump to where the planner stopped, so a
            // later synchronous fallback continues from the planner's frontier instead of
            // rescanning.
            applyAsyncCursorState(latest);
            if (latest.candidateCount() == 0) {
                pendingAsyncPlan = null;
                int scannedColumns = Math.max(0, latest.frontierScannedColumns());
                if (scannedColumns <= 0) {
                    ClientProfilerState.recordAsyncPlannerConsumption(0, 0, false);
                    return false;
                }

                int totalColumns = getTotalPlanningColumnCount();
                // Written to avoid overflow: scannedColumns is compared with the remaining
                // distance to the total. For example, with 400 columns, 300 already counted and
                // 150 newly scanned, 150 ≥ 100 saturates at 400, sets exhaustion and resets the
                // count to 0.
                emptyAsyncFrontierScannedColumns = scannedColumns >= totalColumns - emptyAsyncFrontierScannedColumns
                        ? totalColumns
                        : emptyAsyncFrontierScannedColumns + scannedColumns;
                if (emptyAsyncFrontierScannedColumns >= totalColumns) {
                    asyncPlanExhausted = true;
                    emptyAsyncFrontierScannedColumns = 0;
                }
                ClientProfilerState.recordAsyncPlannerConsumption(0, 0, false);
                return true;
            }
            // A plan with candidates breaks the streak of empty plans, so exhaustion needs a fresh
            // full sweep.
            emptyAsyncFrontierScannedColumns = 0;
        }

        ChunkPlannerResult.PlannedCandidate[] planned = pendingAsyncPlan.candidates();
        int added = 0;
        int stale = 0;
        // The queue size is checked again before every candidate, so a partly used plan stays
        // pending for later frames. The index also advances past candidates the renderer rejects,
        // and those are counted as stale.
        while (pendingAsyncPlanIndex < planned.length
                && context.chandlersoptimizations$updateQueueSizeForPlanning() < queueTarget) {
            ChunkPlannerResult.PlannedCandidate candidate = planned[pendingAsyncPlanIndex++];
            int result = context.chandlersoptimizations$queuePlannedSectionForPlanning(candidate.key(), queueTarget,
                    candidate.queueSource(), candidate.isCatchup() ? camera : null);
            if (result > 0) {
                added += result;
            } else {
                stale++;
            }
        }
        if (pendingAsyncPlanIndex >= planned.length) {
            pendingAsyncPlan = null;
            pendingAsyncPlanIndex = 0;
        }
        ClientProfilerState.recordAsyncPlannerConsumption(added, stale, false);
        return context.chandlersoptimizations$updateQueueSizeForPlanning() >= queueTarget;
    }

    private void applyAsyncCursorState(ChunkPlannerResult result) {
        discoveryCursor.setState(result.discoveryCursorRadius(), result.discoveryCursorPhaseStep(),
                result.discoveryCursorRingStartStep());
        catchupCursor.setState(result.catchupCursorRadius(), result.catchupCursorPhaseStep(),
                result.catchupCursorRingStartStep());
    }

    /**
     * Returns the new generation, or Long.MIN_VALUE when throttled, busy or rejected. The
     * generation counter is incremented before submitting, so a rejected snapshot still uses up a
     * number.
     */
    private long submitAsyncPlanIfReady(ICamera camera, double partialTick, int originChunkX, int originChunkY, int originChunkZ,
                                        Vec3 viewVector, double priorityViewX, double priorityViewZ,
                                        int queueTarget, int maxNewEntries, int maxScan, int catchupBudget,
                                        CandidateKey[] queuedBeforeSnapshot) {
        if (!shouldSubmitAsyncPlan()) {
            return Long.MIN_VALUE;
        }

        long generation = ++asyncPlannerGeneration;
        CandidateKey[] queuedCandidates = queuedBeforeSnapshot != null
                ? queuedBeforeSnapshot
                : context.chandlersoptimizations$snapshotQueuedCandidatesForPlanning();
        long snapshotStartNanos = System.nanoTime();
        // Refreshes the backlog state under the same conditions that let synchronous catch-up run,
        // so the snapshot's backlog candidates reflect current counts.
        refreshBacklogForAsyncSnapshotIfNeeded(catchupBudget);
        // The catch-up scan limit and maximum radius are computed the same way as on the main
        // thread, so both paths are bounded identically.
        ChunkPlannerSnapshot snapshot = createAsyncPlannerSnapshot(generation, camera, (float) partialTick, originChunkX,
                originChunkY, originChunkZ, viewVector, priorityViewX, priorityViewZ, queueTarget, maxNewEntries,
                maxScan, catchupBudget,
                ChunkPriority.getCatchupScanLimit(context.chandlersoptimizations$shouldApplyBuildFrustumPriorityForPlanning(),
                        viewVector,
                        context.chandlersoptimizations$renderChunksWideForPlanning()
                                * context.chandlersoptimizations$renderChunksDeepForPlanning()),
                Math.min(discoveryCursor.radius(),
                        Math.max(context.chandlersoptimizations$renderChunksWideForPlanning() / 2,
                                context.chandlersoptimizations$renderChunksDeepForPlanning() / 2)),
                queuedCandidates);
        ClientProfilerState.recordAsyncPlannerSnapshotTime(System.nanoTime() - snapshotStartNanos);
        if (asyncPlanner.submit(snapshot)) {
            lastAsyncPlannerSubmitNanos = System.nanoTime();
            return generation;
        }
        ClientProfilerState.recordAsyncPlannerShadowSkipped();
        return Long.MIN_VALUE;
    }

    private void refreshBacklogForAsyncSnapshotIfNeeded(int catchupBudget) {
        if (!ClientToggleState.isInnerRingCatchupEnabled()
                || context.chandlersoptimizations$isInitialQueueSeedingInProgressForPlanning()
                || catchupBudget <= 0
                || context.chandlersoptimizations$isColumnBacklogScanExhaustedForView()) {
            return;
        }

        context.chandlersoptimizations$refreshColumnBacklogStateIfNeededForPlanning();
    }

    /**
     * Collects camera, view, grid, queue limits, both cursor states, toggle flags, frustum, queued
     * and backlog candidates, and section and column states at one point in the frame. The planner
     * then works from this snapshot instead of calling back into the renderer.
     */
    private ChunkPlannerSnapshot createAsyncPlannerSnapshot(long generation, ICamera camera, float partialTick,
                                                           int originChunkX, int originChunkY, int originChunkZ,
                                                           Vec3 viewVector,
                                                           double priorityViewX, double priorityViewZ,
                                                           int queueTarget, int maxNewEntries, int maxScan,
                                                           int catchupBudget, int catchupScanLimit, int catchupMaxRadius,
                                                           CandidateKey[] queuedCandidates) {
        return ChunkPlannerSnapshot.builder(generation)
                .camera(camera.getX(partialTick), camera.getY(partialTick), camera.getZ(partialTick))
                .view(viewVector.x, viewVector.y, viewVector.z)
                .priorityView(priorityViewX, priorityViewZ)
                .originChunk(originChunkX, originChunkY, originChunkZ)
                .renderGrid(context.chandlersoptimizations$renderChunksWideForPlanning(),
                        context.chandlersoptimizations$renderChunksTallForPlanning(),
                        context.chandlersoptimizations$renderChunksDeepForPlanning())
                .queueLimits(queueTarget, context.chandlersoptimizations$updateQueueSizeForPlanning(),
                        maxNewEntries, maxScan)
                .catchupLimits(catchupBudget, catchupScanLimit)
                .catchupMaxRadius(catchupMaxRadius)
                .discoveryCursor(discoveryCursor.radius(), discoveryCursor.phaseStep(), discoveryCursor.ringStartStep())
                .catchupCursor(catchupCursor.radius(), catchupCursor.phaseStep(), catchupCursor.ringStartStep())
                .flags(context.chandlersoptimizations$shouldApplyBuildFrustumPriorityForPlanning(),
                        ClientToggleState.isInnerRingCatchupEnabled(),
                        ClientToggleState.isCatchupQueueGuardEnabled(),
                        ClientToggleState.isCatchupCursorEnabled(),
                        ClientToggleState.isEagerNearQueueEnabled(),
                        context.chandlersoptimizations$isInitialQueueSeedingInProgressForPlanning(),
                        context.chandlersoptimizations$isColumnBacklogScanExhaustedForView())
                .frustumSnapshot(context.chandlersoptimizations$createFrustumSnapshotForPlanning(partialTick))
                .queuedCandidates(queuedCandidates)
                .backlogCandidates(context.chandlersoptimizations$snapshotBacklogCandidatesForPlanning())
                .sectionSnapshots(context.chandlersoptimizations$snapshotSectionStatesForPlanning())
                .columnSnapshots(context.chandlersoptimizations$snapshotColumnStatesForPlanning(originChunkY))
                .build();
    }

    /**
     * Builds the shadow comparison result by listing keys present in the queue after the frame but
     * not before, in queue order. Keys that left the queue during the frame are ignored. The
     * result is marked complete and carries the submitted generation so it can be paired with the
     * background plan.
     */
    private ChunkPlannerResult createMainThreadPlanResult(long generation, CandidateKey[] queuedBeforeSnapshot) {
        CandidateKey[] queuedAfter = context.chandlersoptimizations$snapshotQueuedCandidatesForPlanning();
        HashSet<CandidateKey> beforeKeys = new HashSet<>();
        if (queuedBeforeSnapshot != null) {
            for (int i = 0; i < queuedBeforeSnapshot.length; i++) {
                beforeKeys.add(queuedBeforeSnapshot[i]);
            }
        }

        ArrayList<ChunkPlannerResult.PlannedCandidate> added = new ArrayList<>();
        for (int i = 0; i < queuedAfter.length; i++) {
            CandidateKey key = queuedAfter[i];
            if (!beforeKeys.contains(key)) {
                added.add(new ChunkPlannerResult.PlannedCandidate(key, 0, 1,
                        added.size(), false));
            }
        }
        return ChunkPlannerResult.builder(generation)
                .candidates(added.toArray(new ChunkPlannerResult.PlannedCandidate[added.size()]))
                .complete(true)
                .build();
    }

    /**
     * Origin of the last discovery reset, or Integer.MIN_VALUE before the first one or after
     * resetDiscoveryState().
     */
    public int discoveryOriginChunkX() {
        return discoveryOriginChunkX;
    }

    public int discoveryOriginChunkZ() {
        return discoveryOriginChunkZ;
    }

    public boolean isQueuePriorityOrderDirty() {
        return chunkQueuePriorityOrderDirty;
    }

    /**
     * A new priority order or a change in dirty candidates can create work the exhausted frontier
     * did not see, so both clear async exhaustion.
     */
    public void markQueuePriorityOrderDirty() {
        chunkQueuePriorityOrderDirty = true;
        clearAsyncPlanExhaustion();
    }

    public void markQueuePriorityOrderClean() {
        chunkQueuePriorityOrderDirty = false;
    }

    public void markDirtyCandidatesChanged() {
        clearAsyncPlanExhaustion();
    }

    /**
     * Resetting with the sentinel origin forces the next queueSpiralCandidates call to treat the
     * origin as changed and reset again with the real camera chunk.
     */
    public void resetDiscoveryState() {
        discoveryOriginChunkX = Integer.MIN_VALUE;
        discoveryOriginChunkZ = Integer.MIN_VALUE;
        asyncPlanner.reset();
        minimumConsumableAsyncGeneration = asyncPlannerGeneration + 1L;
        pendingAsyncPlan = null;
        pendingAsyncPlanIndex = 0;
        emptyAsyncFrontierScannedColumns = 0;
        asyncPlanExhausted = false;
        clearDiscoveryCameraState();
        context.chandlersoptimizations$resetColumnBacklogForDiscovery();
        resetDiscoveryCursor();
    }

    /**
     * Throws away pending and in-flight async work, raising the minimum generation past every
     * submission so far. It then clears camera and priority state, empties the renderer's column
     * backlog and restarts both cursors from the centre.
     */
    public void resetDiscoveryState(int originChunkX, int originChunkZ) {
        discoveryOriginChunkX = originChunkX;
        discoveryOriginChunkZ = originChunkZ;
        asyncPlanner.reset();
        minimumConsumableAsyncGeneration = asyncPlannerGeneration + 1L;
        pendingAsyncPlan = null;
        pendingAsyncPlanIndex = 0;
        emptyAsyncFrontierScannedColumns = 0;
        asyncPlanExhausted = false;
        clearDiscoveryCameraState();
        context.chandlersoptimizations$resetColumnBacklogForDiscovery();
        resetDiscoveryCursor();
    }

    /**
     * Unlike a full reset, the discovery cursor keeps its frontier, while catch-up restarts and
     * backlog exhaustion is cleared.
     */
    public void restartDiscoveryAtCurrentFrontier() {
        clearAsyncPlanExhaustion();
        discoveryCursor.restartAtCurrentFrontier();
        resetCatchupCursor();
    }

    /**
     * Clears the renderer's backlog-exhausted flag so catch-up is allowed again for the current
     * view.
     */
    public void resetCatchupCursor() {
        clearAsyncPlanExhaustion();
        catchupCursor.reset();
        context.chandlersoptimizations$clearColumnBacklogScanExhaustedForView();
    }

    /**
     * A discovery reset always resets catch-up too, because catch-up is limited to the discovery
     * radius.
     */
    private void resetDiscoveryCursor() {
        clearAsyncPlanExhaustion();
        discoveryCursor.reset();
        resetCatchupCursor();
    }

    private void clearAsyncPlanExhaustion() {
        emptyAsyncFrontierScannedColumns = 0;
        asyncPlanExhausted = false;
    }

    /**
     * Grid columns as wide × deep, at least 1; for example 24 × 24 gives 576. Non-positive or
     * overflowing sizes return Integer.MAX_VALUE, which in practice stops exhaustion from ever
     * being reached.
     */
    private int getTotalPlanningColumnCount() {
        int wide = context.chandlersoptimizations$renderChunksWideForPlanning();
        int deep = context.chandlersoptimizations$renderChunksDeepForPlanning();
        if (wide <= 0 || deep <= 0 || wide > Integer.MAX_VALUE / deep) {
            return Integer.MAX_VALUE;
        }
        return Math.max(1, wide * deep);
    }

    /**
     * Returns -1 for offsets outside the grid's half-widths, so the caller does not count them as
     * scanned. Otherwise it returns the number of entries queued, with the real limit coming from
     * maxNewEntries and no queue-capacity limit.
     */
    private int queueCurrentSpiralColumn(int maxChunkDx, int maxChunkDz, int centerChunkY, int maxNewEntries) {
        final int dx;
        final int dz;
        // At radius 0 the cursor's offsets are not used, and the origin column itself is taken.
        if (discoveryCursor.radius() == 0) {
            dx = 0;
            dz = 0;
        } else {
            dx = discoveryCursor.currentDx();
            dz = discoveryCursor.currentDz();
        }
        if (Math.abs(dx) > maxChunkDx || Math.abs(dz) > maxChunkDz) {
            return -1;
        }

        int chunkX = discoveryOriginChunkX + dx;
        int chunkZ = discoveryOriginChunkZ + dz;
        return context.chandlersoptimizations$queueSpiralColumnForPlanning(chunkX, centerChunkY, chunkZ, maxNewEntries,
                Integer.MAX_VALUE, null);
    }

    /**
     * Walks rings with backlog from the centre out to maxRadius, queuing sections within
     * catchupBudget and catchupScanLimit, and records a timing breakdown for each early exit and
     * for the normal exit. A maxRadius of 0 returns before refreshing, so the centre column alone
     * is never caught up here.
     */
    private int queueVisibleCatchupCandidates(int centerChunkY, int maxChunkDx, int maxChunkDz, int maxRadius,
                                              int catchupBudget, int catchupScanLimit, int maxQueueSize,
                                              ICamera camera, double viewX, double viewZ) {
        long totalStartNanos = System.nanoTime();
        long columnRefreshNanos = 0L;
        // queueCatchupColumn adds into this field, so it is zeroed for this pass and the caller's
        // value is restored on every return path.
        long previousQueueProfileNanos = catchupProfileQueueNanos;
        catchupProfileQueueNanos = 0L;
        int added = 0;
        int scanned = 0;
        if (catchupBudget <= 0 || maxRadius <= 0) {
            catchupProfileQueueNanos = previousQueueProfileNanos;
            return 0;
        }
        long columnRefreshStartNanos = System.nanoTime();
        context.chandlersoptimizations$refreshColumnBacklogStateIfNeededForPlanning();
        columnRefreshNanos = System.nanoTime() - columnRefreshStartNanos;
        if (context.chandlersoptimizations$columnBacklogCountLengthForPlanning() == 0) {
            ClientProfilerState.recordLegacyDiscoveryCatchupBreakdown(columnRefreshNanos,
                    System.nanoTime() - totalStartNanos - columnRefreshNanos, 0L, 0, 0);
            catchupProfileQueueNanos = previousQueueProfileNanos;
            return 0;
        }
        // The walk is limited to the rings the backlog tracks. With no ring counts this becomes
        // -1, and the method returns.
        maxRadius = Math.min(maxRadius, context.chandlersoptimizations$columnBacklogRingCountLengthForPlanning() - 1);
        if (maxRadius < 0) {
            ClientProfilerState.recordLegacyDiscoveryCatchupBreakdown(columnRefreshNanos,
                    System.nanoTime() - totalStartNanos - columnRefreshNanos, 0L, 0, 0);
            catchupProfileQueueNanos = previousQueueProfileNanos;
            return 0;
        }
        boolean wrapped = false;
        // With the cursor toggle off, each call rescans from the centre instead of continuing
        // where the last call stopped.
        if (!ClientToggleState.isCatchupCursorEnabled()) {
            long fromStartWalkStartNanos = System.nanoTime();
            added = queueVisibleCatchupCandidatesFromStart(centerChunkY, maxChunkDx, maxChunkDz, maxRadius,
                    catchupBudget, catchupScanLimit, maxQueueSize, camera, viewX, viewZ);
            long queueNanos = catchupProfileQueueNanos;
            long fromStartWalkNanos = System.nanoTime() - fromStartWalkStartNanos - queueNanos;
            ClientProfilerState.recordLegacyDiscoveryCatchupBreakdown(columnRefreshNanos, fromStartWalkNanos,
                    queueNanos, 0, added);
            catchupProfileQueueNanos = previousQueueProfileNanos;
            return added;
        }
        // Like discovery, the cursor may pass the outermost ring and restart once per call. A
        // second pass beyond the limit ends the loop.
        while (added < catchupBudget && scanned < catchupScanLimit) {
            if (catchupCursor.radius() > maxRadius) {
                if (wrapped) {
                    break;
                }
                wrapped = true;
                resetCatchupCursor();
            }
            // Rings whose backlog count is zero are skipped as a whole without using scan budget.
            if (!context.chandlersoptimizations$hasColumnBacklogAtRadiusForPlanning(catchupCursor.radius())) {
                catchupCursor.advanceToNextRing();
                continue;
            }

            if (catchupCursor.radius() == 0) {
                scanned++;
                int columnIndex = context.chandlersoptimizations$getColumnIndexAtChunkCoordsForPlanning(discoveryOriginChunkX,
                        discoveryOriginChunkZ);
                if (context.chandlersoptimizations$getColumnBacklogCountForPlanning(columnIndex) > 0) {
                    added += queueCatchupColumn(discoveryOriginChunkX, centerChunkY, discoveryOriginChunkZ,
                            catchupBudget - added, maxQueueSize, camera);
                }
                catchupCursor.advance();
                continue;
            }

            catchupCursor.ensureRingStartStep(viewX, viewZ);
            int dx = catchupCursor.currentDx();
            int dz = catchupCursor.currentDz();
            // The cursor advances before filtering, so columns outside the grid or outside the
            // priority cone are stepped over and not counted as scanned.
            catchupCursor.advance();
            if (Math.abs(dx) > maxChunkDx || Math.abs(dz) > maxChunkDz) {
                continue;
            }
            if (!ChunkPriority.shouldScanCatchupColumn(context.chandlersoptimizations$shouldApplyBuildFrustumPriorityForPlanning(), dx, dz, viewX, viewZ)) {
                continue;
            }

            scanned++;
            int chunkX = discoveryOriginChunkX + dx;
            int chunkZ = discoveryOriginChunkZ + dz;
            int columnIndex = context.chandlersoptimizations$getColumnIndexAtChunkCoordsForPlanning(chunkX, chunkZ);
            if (context.chandlersoptimizations$getColumnBacklogCountForPlanning(columnIndex) <= 0) {
                continue;
            }

            added += queueCatchupColumn(chunkX, centerChunkY, chunkZ, catchupBudget - added, maxQueueSize, camera);
        }
        long queueNanos = catchupProfileQueueNanos;
        ClientProfilerState.recordLegacyDiscoveryCatchupBreakdown(columnRefreshNanos,
                System.nanoTime() - totalStartNanos - columnRefreshNanos - queueNanos,
                queueNanos, scanned, added);
        // A full wrap with nothing added under frustum priority means there is no reachable
        // backlog for this view. The flag stops catch-up until a cursor reset clears it.
        if (context.chandlersoptimizations$shouldApplyBuildFrustumPriorityForPlanning() && wrapped && added <= 0) {
            context.chandlersoptimizations$markColumnBacklogScanExhaustedForView();
        }
        catchupProfileQueueNanos = previousQueueProfileNanos;
        return added;
    }

    /**
     * Stateless version of the catch-up walk. Each ring is visited starting from the step nearest
     * the view direction, with steps taken in centred perimeter order.
     */
    private int queueVisibleCatchupCandidatesFromStart(int centerChunkY, int maxChunkDx, int maxChunkDz, int maxRadius,
                                                       int catchupBudget, int catchupScanLimit, int maxQueueSize,
                                                       ICamera camera, double viewX, double viewZ) {
        int added = 0;
        int scanned = 0;
        for (int radius = 0; radius <= maxRadius && added < catchupBudget && scanned < catchupScanLimit; radius++) {
            if (!context.chandlersoptimizations$hasColumnBacklogAtRadiusForPlanning(radius)) {
                continue;
            }
            if (radius == 0) {
                scanned++;
                int columnIndex = context.chandlersoptimizations$getColumnIndexAtChunkCoordsForPlanning(discoveryOriginChunkX,
                        discoveryOriginChunkZ);
                if (context.chandlersoptimizations$getColumnBacklogCountForPlanning(columnIndex) > 0) {
                    added += queueCatchupColumn(discoveryOriginChunkX, centerChunkY, discoveryOriginChunkZ,
                            catchupBudget - added, maxQueueSize, camera);
                }
                continue;
            }

            int ringSize = SquareRingCursor.getRingSize(radius);
            int ringStartStep = SquareRingCursor.getStartStep(radius, viewX, viewZ);
            for (int ringIndex = 0; ringIndex < ringSize && added < catchupBudget && scanned < catchupScanLimit;
                 ringIndex++) {
                int centeredOffset = SquareRingCursor.getCenteredPerimeterOffset(ringIndex);
                // floorMod keeps the step inside the ring even when the centred offset is
                // negative. For example, start 6 with offset 3 in a ring of 8 gives step 1.
                int ringStep = Math.floorMod(ringStartStep + centeredOffset, ringSize);
                int dx = SquareRingCursor.getDx(radius, ringStep);
                int dz = SquareRingCursor.getDz(radius, ringStep);
                if (Math.abs(dx) > maxChunkDx || Math.abs(dz) > maxChunkDz) {
                    continue;
                }
                if (!ChunkPriority.shouldScanCatchupColumn(context.chandlersoptimizations$shouldApplyBuildFrustumPriorityForPlanning(), dx, dz, viewX, viewZ)) {
                    continue;
                }

                scanned++;
                int chunkX = discoveryOriginChunkX + dx;
                int chunkZ = discoveryOriginChunkZ + dz;
                int columnIndex = context.chandlersoptimizations$getColumnIndexAtChunkCoordsForPlanning(chunkX, chunkZ);
                if (context.chandlersoptimizations$getColumnBacklogCountForPlanning(columnIndex) <= 0) {
                    continue;
                }

                added += queueCatchupColumn(chunkX, centerChunkY, chunkZ, catchupBudget - added, maxQueueSize, camera);
            }
        }
        return added;
    }

    /**
     * The elapsed time is added in a finally block, so a call that throws is still counted in the
     * profile.
     */
    private int queueCatchupColumn(int chunkX, int centerChunkY, int chunkZ, int maxNewEntries, int maxQueueSize,
                                   ICamera camera) {
        long queueStartNanos = System.nanoTime();
        try {
            return context.chandlersoptimizations$queueSpiralColumnForPlanning(chunkX, centerChunkY, chunkZ,
                    maxNewEntries, maxQueueSize, camera);
        } finally {
            catchupProfileQueueNanos += System.nanoTime() - queueStartNanos;
        }
    }

    /**
     * Compares the current camera with the state stored last frame. After a reset those fields are
     * NaN.
     */
    private boolean hasDiscoveryCameraMoved(ICamera camera, double partialTick, Vec3 viewVector) {
        return ChunkPriority.hasDiscoveryCameraMoved(camera, partialTick, viewVector, lastDiscoveryCameraX,
                lastDiscoveryCameraY, lastDiscoveryCameraZ, lastDiscoveryViewX, lastDiscoveryViewY, lastDiscoveryViewZ);
    }

    private void updateDiscoveryCameraState(ICamera camera, double partialTick, Vec3 viewVector) {
        lastDiscoveryCameraX = camera.getX((float) partialTick);
        lastDiscoveryCameraY = camera.getY((float) partialTick);
        lastDiscoveryCameraZ = camera.getZ((float) partialTick);
        lastDiscoveryViewX = viewVector.x;
        lastDiscoveryViewY = viewVector.y;
        lastDiscoveryViewZ = viewVector.z;
    }

    /**
     * Returns true when the priority view was replaced. Without a view vector nothing changes.
     * Forced calls, and calls with no earlier priority view or timestamp, always replace it;
     * otherwise it is replaced only when the camera moved.
     */
    private boolean updateChunkPriorityRefresh(boolean cameraMoved, long nowNanos, Vec3 viewVector,
                                               boolean forceImmediate) {
        if (viewVector == null) {
            return false;
        }

        if (!forceImmediate
                && !Double.isNaN(priorityViewX)
                && !Double.isNaN(priorityViewZ)
                && lastChunkPriorityRefreshNanos != Long.MIN_VALUE) {
            if (cameraMoved) {
                setChunkPriorityView(nowNanos, viewVector);
                return true;
            }
            return false;
        }

        setChunkPriorityView(nowNanos, viewVector);
        return true;
    }

    /**
     * Replacing the view marks the queue order dirty, which also clears async exhaustion, and
     * invalidates the discovery ring start so the next ensureRingStartStep re-aims the spiral.
     */
    private void setChunkPriorityView(long nowNanos, Vec3 viewVector) {
        priorityViewX = viewVector.x;
        priorityViewZ = viewVector.z;
        lastChunkPriorityRefreshNanos = nowNanos;
        markQueuePriorityOrderDirty();
        discoveryCursor.invalidateRingStart();
    }

    private double getPriorityViewX(Vec3 fallbackViewVector) {
        return ChunkPriority.getPriorityViewX(priorityViewX, fallbackViewVector);
    }

    private double getPriorityViewZ(Vec3 fallbackViewVector) {
        return ChunkPriority.getPriorityViewZ(priorityViewZ, fallbackViewVector);
    }

    /**
     * Setting everything to NaN and the timestamp to its sentinel makes the next priority refresh
     * behave like the first one, and the queue order is marked dirty for re-sorting.
     */
    private void clearDiscoveryCameraState() {
        lastDiscoveryCameraX = Double.NaN;
        lastDiscoveryCameraY = Double.NaN;
        lastDiscoveryCameraZ = Double.NaN;
        lastDiscoveryViewX = Double.NaN;
        lastDiscoveryViewY = Double.NaN;
        lastDiscoveryViewZ = Double.NaN;
        priorityViewX = Double.NaN;
        priorityViewZ = Double.NaN;
        lastChunkPriorityRefreshNanos = Long.MIN_VALUE;
        markQueuePriorityOrderDirty();
    }
}
