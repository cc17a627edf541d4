/*
 * Works out, on a background daemon thread, which chunk sections to queue next from a snapshot of
 * the render grid, columns, backlog and ring cursors, and hands the finished plan back for
 * polling. The main thread calls submit (canAcceptSnapshot says whether it will be taken), then
 * later pollLatestCompletedResult or drainCompletedComparisons. reset raises an epoch so that a
 * plan still running is thrown away. Each plan builds slot-indexed lookup tables, runs optional
 * catch-up and then discovery against a shared queue size and planned set, and returns candidates,
 * counters and the advanced cursors. In shadow mode, worker and main results wait in two bounded
 * deques until they are paired by generation and counted as matches or mismatches.
 */
package com.example.chandlersoptimizations.client.chunk;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plans chunk-section queueing on a daemon worker from a ChunkPlannerSnapshot. A plan replays
 * what ChunkUpdateCoordinator.queueSpiralCandidates does on the main thread: inner-ring catch-up
 * of backlog columns first, then spiral discovery from the saved cursors, with the same limits,
 * flags, section checks and queue sources. One snapshot is worked on at a time and only the
 * latest result is kept. submit, poll, reset and the shadow comparison run on the main thread.
 */
public final class AsyncChunkPlanner {
    /**
     * Used only for the per-pair debug line in compareShadowResults.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("chandlersoptimizations.asyncPlanner");
    /**
     * Shadow results waiting for their counterpart are capped; the oldest is dropped first.
     */
    private static final int MAX_PENDING_COMPARISONS = 8;
    /**
     * Hole reason the main thread gives a section queued by discovery or catch-up.
     */
    private static final int PLANNED_HOLE_REASON = 5;

    /**
     * Monitor for the four guarded fields; the worker also waits on it for a snapshot.
     */
    private final Object lock = new Object();
    /**
     * Created on the first accepted submit, under lock, and never replaced.
     */
    private Thread thread;
    /**
     * The next three are guarded by lock. epoch rises on every reset; a plan started in an older
     * epoch is dropped when it finishes.
     */
    private ChunkPlannerSnapshot pendingSnapshot;
    /**
     * True while the worker runs plan outside the lock, so submit refuses even though
     * pendingSnapshot is already null.
     */
    private boolean busy;
    private long epoch;
    /**
     * Set by the worker only when the epoch is unchanged; cleared by polling and reset.
     */
    private ChunkPlannerResult latestCompletedResult;
    /**
     * The two shadow deques are used outside the lock and hold at most MAX_PENDING_COMPARISONS
     * each.
     */
    private final ArrayDeque<ChunkPlannerResult> shadowWorkerResults = new ArrayDeque<>();
    private final ArrayDeque<ChunkPlannerResult> shadowMainResults = new ArrayDeque<>();
    /**
     * Running totals; reset does not clear them.
     */
    private long shadowMatches;
    private long shadowMismatches;

    /**
     * Only when nothing is waiting and the worker is idle, so a submitted snapshot starts at once.
     */
    public boolean canAcceptSnapshot() {
        synchronized (lock) {
            return pendingSnapshot == null && !busy;
        }
    }

    /**
     * Returns false for null or when the worker cannot take work, and then the snapshot is not
     * kept.
     */
    public boolean submit(ChunkPlannerSnapshot snapshot) {
        if (snapshot == null) {
            return false;
        }
        synchronized (lock) {
            if (pendingSnapshot != null || busy) {
                return false;
            }
            // Called while holding lock, so only one worker thread is ever created.
            ensureStarted();
            pendingSnapshot = snapshot;
            // Wakes the worker blocked in lock.wait in runLoop.
            lock.notifyAll();
            return true;
        }
    }

    /**
     * Returns the newest finished plan once, or null. An older unpolled result is replaced by a
     * newer one.
     */
    public ChunkPlannerResult pollLatestCompletedResult() {
        synchronized (lock) {
            ChunkPlannerResult result = latestCompletedResult;
            // Clearing the field makes each result come back at most once.
            latestCompletedResult = null;
            return result;
        }
    }

    /**
     * Drops the waiting snapshot, any finished result and the shadow state. A plan still running
     * finishes, but its result is discarded.
     */
    public void reset() {
        synchronized (lock) {
            pendingSnapshot = null;
            latestCompletedResult = null;
            // The worker compares this against the epoch it saw when it took its snapshot. busy is
            // left alone, so submit keeps refusing until a running plan ends.
            ++epoch;
        }
        // Cleared outside the lock because only main-thread methods touch these deques.
        shadowWorkerResults.clear();
        shadowMainResults.clear();
    }

    /**
     * Stores the main thread's plan for the same generation, for the shadow comparison.
     */
    public void recordMainThreadResult(ChunkPlannerResult mainResult) {
        // A null main result is ignored and triggers no comparison.
        if (mainResult == null) {
            return;
        }
        addBounded(shadowMainResults, mainResult);
        compareShadowResults();
    }

    /**
     * Takes the latest worker result and compares every worker and main result pair of one
     * generation by their candidate keys, ignoring order. Unpaired results wait, up to a cap.
     */
    public void drainCompletedComparisons() {
        // This consumes the latest result, so a later pollLatestCompletedResult call returns null
        // for it.
        ChunkPlannerResult workerResult = pollLatestCompletedResult();
        if (workerResult != null) {
            addBounded(shadowWorkerResults, workerResult);
        }
        compareShadowResults();
    }

    /**
     * Each worker result takes the first waiting main result of the same generation, and both are
     * removed. A worker result with no partner stays for a later call. Both deques hold at most 8,
     * so the nested scan is small.
     */
    private void compareShadowResults() {
        Iterator<ChunkPlannerResult> workerIterator = shadowWorkerResults.iterator();
        while (workerIterator.hasNext()) {
            ChunkPlannerResult workerResult = workerIterator.next();
            ChunkPlannerResult mainResult = null;
            for (Iterator<ChunkPlannerResult> mainIterator = shadowMainResults.iterator(); mainIterator.hasNext(); ) {
                ChunkPlannerResult candidate = mainIterator.next();
                if (candidate.isForGeneration(workerResult.generation())) {
                    mainResult = candidate;
                    mainIterator.remove();
                    break;
                }
            }
            if (mainResult == null) {
                continue;
            }
            workerIterator.remove();
            // A failed, incomplete worker plan counts as a mismatch even when its keys agree.
            boolean match = workerResult.isComplete() && sameKeys(workerResult, mainResult);
            if (match) {
                ++shadowMatches;
            } else {
                ++shadowMismatches;
            }
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Shadow plan {}: worker {} candidates, main {}, match {} ({} matches, {} mismatches)",
                        workerResult.generation(), workerResult.candidateCount(), mainResult.candidateCount(), match,
                        shadowMatches, shadowMismatches);
            }
        }
    }

    /**
     * Compares the keys as multisets and ignores order, queue source and the other candidate
     * fields. For example, left [A,A,B] gives A=2,B=1. Right [A,B,A] uses them up to an empty map,
     * so the result is true. Right [A,B,B] finds B missing on its second B, so the result is
     * false.
     */
    private static boolean sameKeys(ChunkPlannerResult left, ChunkPlannerResult right) {
        if (left.candidateCount() != right.candidateCount()) {
            return false;
        }
        HashMap<CandidateKey, Integer> counts = new HashMap<>();
        for (ChunkPlannerResult.PlannedCandidate candidate : left.candidates()) {
            counts.merge(candidate.key(), 1, Integer::sum);
        }
        for (ChunkPlannerResult.PlannedCandidate candidate : right.candidates()) {
            Integer count = counts.get(candidate.key());
            if (count == null) {
                return false;
            }
            if (count.intValue() == 1) {
                counts.remove(candidate.key());
            } else {
                counts.put(candidate.key(), count - 1);
            }
        }
        return counts.isEmpty();
    }

    /**
     * At 8 entries the oldest is removed before the new one is appended, so the ninth result
     * evicts the first.
     */
    private static void addBounded(ArrayDeque<ChunkPlannerResult> results, ChunkPlannerResult result) {
        if (results.size() >= MAX_PENDING_COMPARISONS) {
            results.removeFirst();
        }
        results.addLast(result);
    }

    /**
     * The caller holds lock. The daemon flag is set before start.
     */
    private void ensureStarted() {
        if (thread != null) {
            return;
        }
        thread = new Thread(this::runLoop, "Chandlers Async Chunk Planner");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Runs until JVM exit; the daemon flag keeps it from holding the JVM open. A plan that throws
     * yields an incomplete result, which the coordinator treats as stale.
     */
    private void runLoop() {
        while (true) {
            ChunkPlannerSnapshot snapshot;
            long taskEpoch;
            synchronized (lock) {
                // The loop re-checks after every wakeup. An interrupt is swallowed and the thread
                // goes back to waiting.
                while (pendingSnapshot == null) {
                    try {
                        lock.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
                snapshot = pendingSnapshot;
                pendingSnapshot = null;
                // Read in the same locked section that takes the snapshot, so any reset after this
                // point discards this plan's result.
                taskEpoch = epoch;
                busy = true;
            }

            ChunkPlannerResult result;
            // Throwable also catches Errors. The fallback result has the snapshot's generation, no
            // candidates and complete(false).
            try {
                result = plan(snapshot);
            } catch (Throwable failure) {
                result = ChunkPlannerResult.builder(snapshot.generation()).complete(false).build();
            }

            synchronized (lock) {
                // Cleared even for a discarded result, so submit can accept again.
                busy = false;
                if (taskEpoch == epoch) {
                    latestCompletedResult = result;
                }
            }
        }
    }

    /**
     * A function of the snapshot alone. The timing also covers building the lookup tables in the
     * Planning constructor.
     */
    static ChunkPlannerResult plan(ChunkPlannerSnapshot snapshot) {
        long startNanos = System.nanoTime();
        Planning planning = new Planning(snapshot);
        planning.run();
        return planning.toResult(System.nanoTime() - startNanos);
    }

    /**
     * One plan's working state. Grid lookups mirror the main thread: a section is found only in
     * the grid slot its coordinates wrap to, and only if that slot holds exactly that section.
     */
    private static final class Planning {
        private final ChunkPlannerSnapshot snapshot;
        /**
         * Grid sizes in sections along X, Y and Z. Coordinates wrap modulo these sizes.
         */
        private final int wide;
        private final int tall;
        private final int deep;
        /**
         * False unless all three sizes are positive and their product fits an int. Without a grid
         * the plan is empty but complete.
         */
        private final boolean hasGrid;
        /**
         * Indexed by slotOf. When two snapshot sections wrap to the same slot, the later one wins,
         * and planSection's coordinate check rejects the other.
         */
        private final PlannerSectionSnapshot[] sectionsBySlot;
        /**
         * Set for each section this plan queues, so a column visited by both catch-up and
         * discovery cannot queue a section twice.
         */
        private final boolean[] plannedBySlot;
        private final PlannerColumnSnapshot[] columnsByIndex;
        private final HashSet<CandidateKey> queuedKeys = new HashSet<>();
        /**
         * Entry r is true when some backlog candidate lies on Chebyshev ring r around the origin.
         * With wide=deep=33 it has 17 entries, rings 0 to 16. It is empty when there are no column
         * snapshots, and that ends catch-up.
         */
        private final boolean[] backlogByRing;
        /**
         * Null unless frustum priority is on and planes were captured, as on the main thread.
         */
        private final FrustumSnapshot frustum;
        private final SquareRingCursor discoveryCursor = new SquareRingCursor();
        private final SquareRingCursor catchupCursor = new SquareRingCursor();
        private final ArrayList<ChunkPlannerResult.PlannedCandidate> candidates = new ArrayList<>();
        /**
         * Starts at the snapshot's queue size and grows by one per planned candidate. Catch-up and
         * discovery share it.
         */
        private int queueSize;
        private int scannedColumns;
        private int frontierScannedColumns;
        private int scannedSections;
        private int frustumRejected;
        private int cleanRejected;
        private int alreadyQueuedRejected;
        private int outOfRangeRejected;

        private Planning(ChunkPlannerSnapshot snapshot) {
            this.snapshot = snapshot;
            wide = snapshot.renderChunksWide();
            tall = snapshot.renderChunksTall();
            deep = snapshot.renderChunksDeep();
            // Multiplied in long so that large sizes cannot overflow. For example, 2000 per side
            // gives 8e9 slots, so hasGrid is false. When hasGrid is true, wide*deep is no larger
            // than slots, so it fits an int too.
            long slots = wide > 0 && tall > 0 && deep > 0 ? (long) wide * tall * deep : 0L;
            hasGrid = slots > 0L && slots <= Integer.MAX_VALUE;
            sectionsBySlot = new PlannerSectionSnapshot[hasGrid ? (int) slots : 0];
            plannedBySlot = new boolean[sectionsBySlot.length];
            columnsByIndex = new PlannerColumnSnapshot[hasGrid ? wide * deep : 0];
            backlogByRing = new boolean[hasGrid && snapshot.columnSnapshotCount() > 0 ? Math.max(wide / 2, deep / 2) + 1 : 0];
            FrustumSnapshot frustumSnapshot = snapshot.frustumSnapshot();
            frustum = snapshot.isBuildFrustumPriority() && frustumSnapshot != null && frustumSnapshot.hasPlanes()
                    ? frustumSnapshot : null;
            queueSize = snapshot.queueSize();
            // The cursors are restored even without a grid, so toResult then returns the
            // snapshot's cursor state unchanged.
            discoveryCursor.setState(snapshot.discoveryCursorRadius(), snapshot.discoveryCursorPhaseStep(),
                    snapshot.discoveryCursorRingStartStep());
            catchupCursor.setState(snapshot.catchupCursorRadius(), snapshot.catchupCursorPhaseStep(),
                    snapshot.catchupCursorRingStartStep());
            if (!hasGrid) {
                return;
            }
            for (int i = 0; i < snapshot.sectionSnapshotCount(); i++) {
                PlannerSectionSnapshot section = snapshot.sectionSnapshotAt(i);
                CandidateKey key = section.key();
                // slotOf gives -1 only for a Y outside 0..tall-1, and such sections are dropped.
                int slot = slotOf(key.chunkX(), key.chunkY(), key.chunkZ());
                if (slot >= 0) {
                    sectionsBySlot[slot] = section;
                }
            }
            for (int i = 0; i < snapshot.columnSnapshotCount(); i++) {
                PlannerColumnSnapshot column = snapshot.columnSnapshotAt(i);
                // columnIndexOf always lands inside the array because of floorMod; a later column
                // at the same index replaces an earlier one.
                columnsByIndex[columnIndexOf(column.chunkX(), column.chunkZ())] = column;
            }
            for (int i = 0; i < snapshot.queuedCandidateCount(); i++) {
                queuedKeys.add(snapshot.queuedCandidateAt(i));
            }
            for (int i = 0; i < snapshot.backlogCandidateCount(); i++) {
                CandidateKey key = snapshot.backlogCandidateAt(i);
                // Chebyshev distance computed in long so the subtraction cannot overflow. Origin
                // (10,10) and key (13,8) give max(3,2)=3. Rings past the array are ignored.
                long ring = Math.max(Math.abs((long) key.chunkX() - snapshot.originChunkX()),
                        Math.abs((long) key.chunkZ() - snapshot.originChunkZ()));
                if (ring < backlogByRing.length) {
                    backlogByRing[(int) ring] = true;
                }
            }
        }

        private void run() {
            if (!hasGrid) {
                return;
            }
            // Catch-up runs first and only under these conditions. Discovery always follows and
            // sees what catch-up has already planned.
            if (snapshot.isInnerRingCatchup()
                    && !snapshot.isInitialQueueSeeding()
                    && snapshot.catchupBudget() > 0
                    && !snapshot.isColumnBacklogScanExhausted()) {
                planCatchup();
            }
            planDiscovery();
        }

        /**
         * Mirrors the coordinator's catch-up walk, with or without the catch-up cursor.
         */
        private void planCatchup() {
            int budget = snapshot.catchupBudget();
            int scanLimit = snapshot.catchupScanLimit();
            // Limited to the rings backlogByRing covers. A length of 0 gives -1, and the method
            // returns.
            int maxRadius = Math.min(snapshot.catchupMaxRadius(), backlogByRing.length - 1);
            if (snapshot.catchupMaxRadius() <= 0 || maxRadius < 0) {
                return;
            }
            int added = 0;
            int scanned = 0;
            // Without the cursor, every plan rescans from ring 0. Rings with no backlog are
            // skipped, and each ring is walked from the step that faces the view direction.
            if (!snapshot.isCatchupCursor()) {
                for (int radius = 0; radius <= maxRadius && added < budget && scanned < scanLimit; radius++) {
                    if (!backlogByRing[radius]) {
                        continue;
                    }
                    int ringSize = SquareRingCursor.getRingSize(radius);
                    int ringStartStep = SquareRingCursor.getStartStep(radius, snapshot.priorityViewX(), snapshot.priorityViewZ());
                    for (int ringIndex = 0; ringIndex < ringSize && added < budget && scanned < scanLimit; ringIndex++) {
                        int ringStep = Math.floorMod(ringStartStep + SquareRingCursor.getCenteredPerimeterOffset(ringIndex), ringSize);
                        int plannedInColumn = catchupColumn(SquareRingCursor.getDx(radius, ringStep),
                                SquareRingCursor.getDz(radius, ringStep), radius == 0, budget - added);
                        // Only columns not rejected by catchupColumn count toward scanLimit. A
                        // column with no backlog returns 0 and still counts.
                        if (plannedInColumn >= 0) {
                            scanned++;
                            added += plannedInColumn;
                        }
                    }
                }
                scannedColumns += scanned;
                return;
            }
            // With the cursor, the walk resumes from the saved state. Going past maxRadius
            // restarts it at ring 0 once; a second overrun ends the loop.
            boolean wrapped = false;
            while (added < budget && scanned < scanLimit) {
                if (catchupCursor.radius() > maxRadius) {
                    if (wrapped) {
                        break;
                    }
                    wrapped = true;
                    catchupCursor.reset();
                }
                // A ring without backlog is skipped whole and costs no scan.
                if (!backlogByRing[catchupCursor.radius()]) {
                    catchupCursor.advanceToNextRing();
                    continue;
                }
                int dx = 0;
                int dz = 0;
                // At radius 0 the origin column is used without asking the cursor for offsets.
                if (catchupCursor.radius() != 0) {
                    catchupCursor.ensureRingStartStep(snapshot.priorityViewX(), snapshot.priorityViewZ());
                    dx = catchupCursor.currentDx();
                    dz = catchupCursor.currentDz();
                }
                boolean origin = catchupCursor.radius() == 0;
                // The cursor moves on before the column is planned, so the saved state points past
                // this column even when the budget runs out inside it.
                catchupCursor.advance();
                int plannedInColumn = catchupColumn(dx, dz, origin, budget - added);
                if (plannedInColumn >= 0) {
                    scanned++;
                    added += plannedInColumn;
                }
            }
            scannedColumns += scanned;
        }

        /**
         * Returns -1 for a column that does not count as scanned (outside the grid's half extents
         * or outside the catch-up view cone), otherwise how many sections were planned.
         */
        private int catchupColumn(int dx, int dz, boolean origin, int wanted) {
            // The origin column skips the extent and view-cone checks.
            if (!origin) {
                // Half extents: wide=9 allows |dx| up to 4.
                if (Math.abs(dx) > wide / 2 || Math.abs(dz) > deep / 2) {
                    return -1;
                }
                if (!ChunkPriority.shouldScanCatchupColumn(snapshot.isBuildFrustumPriority(), dx, dz,
                        snapshot.priorityViewX(), snapshot.priorityViewZ())) {
                    return -1;
                }
            }
            int chunkX = snapshot.originChunkX() + dx;
            int chunkZ = snapshot.originChunkZ() + dz;
            PlannerColumnSnapshot column = columnAt(chunkX, chunkZ);
            if (column == null || column.backlogCount() <= 0) {
                return 0;
            }
            // Catch-up may fill the queue up to queueTarget, and only columns with backlog reach
            // this call.
            return planColumn(chunkX, chunkZ, wanted, snapshot.queueTarget(), true);
        }

        /**
         * Mirrors spiral discovery: columns outside the half extents advance the cursor without
         * counting, and the cursor may wrap back to the origin once (which also restarts
         * catch-up, as resetDiscoveryCursor does).
         */
        private void planDiscovery() {
            // queueSize already includes sections catch-up planned in this plan. For example,
            // target 64, snapshot size 50 and 4 catch-up sections leave 10; with maxNewEntries 6,
            // maxNew is 6.
            int remaining = snapshot.queueTarget() - queueSize;
            int maxNew = Math.min(remaining, snapshot.maxNewEntries());
            if (remaining <= 0 || maxNew <= 0) {
                return;
            }
            int maxChunkDx = wide / 2;
            int maxChunkDz = deep / 2;
            int maxRadius = Math.max(maxChunkDx, maxChunkDz);
            int used = 0;
            int scanned = 0;
            boolean wrapped = false;
            while (used < maxNew && scanned < snapshot.maxScan()) {
                if (discoveryCursor.radius() > maxRadius) {
                    if (wrapped) {
                        break;
                    }
                    wrapped = true;
                    // Both cursors restart together, so catch-up also starts again from ring 0 in
                    // the next plan.
                    discoveryCursor.reset();
                    catchupCursor.reset();
                }
                discoveryCursor.ensureRingStartStep(snapshot.priorityViewX(), snapshot.priorityViewZ());
                int dx = discoveryCursor.radius() == 0 ? 0 : discoveryCursor.currentDx();
                int dz = discoveryCursor.radius() == 0 ? 0 : discoveryCursor.currentDz();
                discoveryCursor.advance();
                // Ring corners can fall outside a non-square grid. With wide=9 and deep=5,
                // maxRadius is 4, and steps with |dz| of 3 or 4 are skipped without counting as
                // scanned.
                if (Math.abs(dx) > maxChunkDx || Math.abs(dz) > maxChunkDz) {
                    continue;
                }
                scanned++;
                // The capacity passed is Integer.MAX_VALUE, so only maxNew limits discovery here.
                used += planColumn(snapshot.originChunkX() + dx, snapshot.originChunkZ() + dz, maxNew - used,
                        Integer.MAX_VALUE, false);
            }
            // frontierScannedColumns counts discovery only; scannedColumns also includes catch-up.
            frontierScannedColumns = scanned;
            scannedColumns += scanned;
        }

        /**
         * Mirrors the main thread's column queueing: the preferred Y first; catch-up columns then
         * only their backlog sections, other columns a full sweep; both go outward, below before
         * above.
         */
        private int planColumn(int chunkX, int chunkZ, int wanted, int queueCapacity, boolean catchup) {
            if (wanted <= 0) {
                return 0;
            }
            PlannerColumnSnapshot column = columnAt(chunkX, chunkZ);
            // Without a column snapshot, the origin's Y is preferred.
            int preferredChunkY = column != null ? column.preferredChunkY() : snapshot.originChunkY();
            boolean seeding = snapshot.isInitialQueueSeeding();
            // Seeding uses source 5 for both attempts. Otherwise catch-up uses 3 then 4, and
            // discovery uses 1 then 2.
            int primarySource = seeding ? 5 : catchup ? 3 : 1;
            int verticalSource = seeding ? 5 : catchup ? 4 : 2;
            int added = planSection(chunkX, preferredChunkY, chunkZ, queueCapacity, primarySource, catchup);
            // Offsets start at 1 below, so the preferred level is never tried twice whatever this
            // mask holds.
            int attemptedMask = added > 0 ? 1 << preferredChunkY : 0;
            if (added >= wanted) {
                return added;
            }
            int sweepMask = ~attemptedMask;
            if (catchup) {
                // Catch-up visits only backlog levels. With preferred 4 and backlog bits {2,4,7},
                // the sweep is {2,7}: y=2 at offset 2, then y=7 at offset 3.
                sweepMask = (column != null ? column.backlogMask() : 0) & ~(1 << preferredChunkY);
                if (sweepMask == 0) {
                    return added;
                }
            }
            // Far enough to reach both ends. tall=16 and preferred 4 give max(4,11)=11, covering
            // y=0 and y=15.
            int maxYOffset = Math.max(preferredChunkY, tall - 1 - preferredChunkY);
            for (int yOffset = 1; yOffset <= maxYOffset && added < wanted; ++yOffset) {
                int downChunkY = preferredChunkY - yOffset;
                if (downChunkY >= 0 && (sweepMask & (1 << downChunkY)) != 0) {
                    added += planSection(chunkX, downChunkY, chunkZ, queueCapacity, verticalSource, catchup);
                    // Returns straight after a down hit that fills the request; the upper level is
                    // then left for the loop condition to stop.
                    if (added >= wanted) {
                        return added;
                    }
                }
                int upChunkY = preferredChunkY + yOffset;
                if (upChunkY < tall && (sweepMask & (1 << upChunkY)) != 0) {
                    added += planSection(chunkX, upChunkY, chunkZ, queueCapacity, verticalSource, catchup);
                }
            }
            return added;
        }

        /**
         * Same checks and order as the main thread's section queueing: missing, clean, already
         * queued (before or by this plan), frustum unless eager, then queue capacity.
         */
        private int planSection(int chunkX, int chunkY, int chunkZ, int queueCapacity, int queueSource, boolean catchup) {
            // Counted for every attempt, including every rejection below.
            ++scannedSections;
            int slot = slotOf(chunkX, chunkY, chunkZ);
            PlannerSectionSnapshot section = slot >= 0 ? sectionsBySlot[slot] : null;
            CandidateKey key = section != null ? section.key() : null;
            // A missing section, or a slot holding a different section after wrapping, counts as
            // out of range.
            if (key == null || key.chunkX() != chunkX || key.chunkY() != chunkY || key.chunkZ() != chunkZ) {
                ++outOfRangeRejected;
                return 0;
            }
            if (!section.isDirty()) {
                ++cleanRejected;
                return 0;
            }
            // Already queued on the main thread, planned earlier in this plan, or listed among the
            // snapshot's queued keys.
            if (section.isQueued() || plannedBySlot[slot] || queuedKeys.contains(key)) {
                ++alreadyQueuedRejected;
                return 0;
            }
            if (frustum != null && !frustum.intersectsChunk(key) && !section.isEagerQueue()) {
                ++frustumRejected;
                return 0;
            }
            // A full queue returns 0 without raising any reject counter.
            if (queueSize >= queueCapacity) {
                return 0;
            }
            plannedBySlot[slot] = true;
            ++queueSize;
            // The order index is the candidate's position in planning order, taken before the add.
            candidates.add(new ChunkPlannerResult.PlannedCandidate(key, queueSource, PLANNED_HOLE_REASON,
                    candidates.size(), catchup));
            return 1;
        }

        private PlannerColumnSnapshot columnAt(int chunkX, int chunkZ) {
            PlannerColumnSnapshot column = columnsByIndex[columnIndexOf(chunkX, chunkZ)];
            // The lookup wraps, so the stored column must match the exact coordinates.
            return column != null && column.chunkX() == chunkX && column.chunkZ() == chunkZ ? column : null;
        }

        private int columnIndexOf(int chunkX, int chunkZ) {
            // Z-major index. With wide=9, deep=5 and chunk (-1,7): floorMod(7,5)=2 and
            // floorMod(-1,9)=8, giving 2*9+8=26.
            return Math.floorMod(chunkZ, deep) * wide + Math.floorMod(chunkX, wide);
        }

        /**
         * (realZ * tall + y) * wide + realX, or -1 for a Y outside the grid.
         */
        private int slotOf(int chunkX, int chunkY, int chunkZ) {
            if (chunkY < 0 || chunkY >= tall) {
                return -1;
            }
            // With wide=9, tall=16, deep=5 and chunk (-1,3,7): (2*16+3)*9+8 = 323.
            return (Math.floorMod(chunkZ, deep) * tall + chunkY) * wide + Math.floorMod(chunkX, wide);
        }

        private ChunkPlannerResult toResult(long planningNanos) {
            // Always marked complete. The cursor states are passed on so the next plan can
            // continue from where this one stopped.
            return ChunkPlannerResult.builder(snapshot.generation())
                    .candidates(candidates.toArray(new ChunkPlannerResult.PlannedCandidate[candidates.size()]))
                    .complete(true)
                    .scanned(scannedColumns, scannedSections)
                    .frontierScannedColumns(frontierScannedColumns)
                    .rejected(frustumRejected, cleanRejected, alreadyQueuedRejected, outOfRangeRejected)
                    .planningNanos(planningNanos)
                    .cursors(discoveryCursor.radius(), discoveryCursor.phaseStep(), discoveryCursor.ringStartStep(),
                            catchupCursor.radius(), catchupCursor.phaseStep(), catchupCursor.ringStartStep())
                    .build();
        }
    }
}
