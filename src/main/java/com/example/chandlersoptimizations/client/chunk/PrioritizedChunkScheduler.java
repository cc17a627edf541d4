/*
 * Schedules dirty chunk renderers for rebuilding, nearest first, and hands them out one at a time
 * as Admission records. Each tracked renderer gets an Entry in an identity map and in a flat list.
 * Entries waiting to be built sit in an array-backed binary min-heap ordered by compare. An entry
 * leaves the heap when pollClosest or pollUrgent admits it, and release, complete or forget later
 * return it to the heap or drop it. When the camera moves to a new chunk or a new frustum snapshot
 * arrives, the entries are not re-sorted all at once: epoch counters and cursors over the flat
 * list spread the work across calls, with count and time budgets. Dirty notifications from the
 * listener go into a lock-guarded queue, and grid repositions into an unlocked queue; both queues
 * are merged in by their drain methods. recordProfilerState reports the per-frame counters.
 */
package com.example.chandlersoptimizations.client.chunk;

import com.example.chandlersoptimizations.client.ClientProfilerState;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;

import net.minecraft.client.render.camera.ICamera;
import net.minecraft.client.render.terrain.ChunkRenderer;

public final class PrioritizedChunkScheduler implements ChunkDirtyDispatcher.Listener {

    /**
     * An entry is READY while it waits in the heap (heapIndex >= 0). It is ADMITTED after a poll
     * has handed it out and before release, complete or forget.
     */
    private static final int STATE_READY = 0;
    private static final int STATE_ADMITTED = 1;

    /**
     * Each limit is read from a system property and raised to a floor. Setting the camera refresh
     * limit property to 10, for example, still gives 64.
     */
    private static final int CAMERA_PRIORITY_REFRESH_LIMIT = Math.max(64,
        Integer.getInteger("chandlersoptimizations.schedulerCameraRefreshLimit", 2048));
    private static final int FRUSTUM_PRIORITY_REFRESH_LIMIT = Math.max(64,
        Integer.getInteger("chandlersoptimizations.schedulerFrustumRefreshLimit", 4096));
    /**
     * Time budgets are compared against System.nanoTime deltas. This one cannot go below 100
     * microseconds.
     */
    private static final long FRUSTUM_PRIORITY_REFRESH_BUDGET_NANOS = Math.max(100_000L,
        Long.getLong("chandlersoptimizations.schedulerFrustumRefreshBudgetNanos", 500_000L));
    private static final int FRUSTUM_PRIORITY_POLL_LIMIT = Math.max(8,
        Integer.getInteger("chandlersoptimizations.schedulerFrustumPollLimit", 128));
    private static final long FRUSTUM_PRIORITY_POLL_BUDGET_NANOS = Math.max(50_000L,
        Long.getLong("chandlersoptimizations.schedulerFrustumPollBudgetNanos", 250_000L));
    private static final int GRID_REPOSITION_DRAIN_LIMIT = Math.max(32,
        Integer.getInteger("chandlersoptimizations.gridRepositionDrainLimit", 256));
    private static final int EXTERNAL_DIRTY_DRAIN_LIMIT = Math.max(32,
        Integer.getInteger("chandlersoptimizations.externalDirtyDrainLimit", 512));
    private static final long EXTERNAL_DIRTY_DRAIN_BUDGET_NANOS = Math.max(100_000L,
        Long.getLong("chandlersoptimizations.externalDirtyDrainBudgetNanos", 500_000L));

    /**
     * Immutable result of a poll: the renderer plus the queue source and hole reason as they had
     * been merged up to the moment of admission.
     */
    public static final class Admission {
        private final ChunkRenderer renderer;
        private final int queueSource;
        private final int holeReason;

        private Admission(ChunkRenderer renderer, int queueSource, int holeReason) {
            this.renderer = renderer;
            this.queueSource = queueSource;
            this.holeReason = holeReason;
        }

        public ChunkRenderer renderer() {
            return renderer;
        }

        public int queueSource() {
            return queueSource;
        }

        public int holeReason() {
            return holeReason;
        }
    }

    /**
     * Per-renderer scheduling state. heapIndex is -1 whenever the entry is not in the heap, and
     * trackedIndex is its slot in trackedEntries, which lets removal swap in the last element
     * instead of shifting the list. The two epoch fields match the scheduler's current epochs once
     * a camera or frustum sweep has visited the entry.
     */
    private static final class Entry {
        private final ChunkRenderer renderer;
        private final long sequence;
        private int state = STATE_READY;
        private int heapIndex = -1;
        private int queueSource = 0;
        private int holeReason = 1;
        private int ringDistance;
        private int verticalDistance;
        private double distanceSquared;
        /**
         * Starts true so that an entry that has not yet been tested sorts with the visible ones.
         */
        private boolean frustumVisible = true;
        private boolean urgent;
        private long urgentSinceNanos;
        private int trackedIndex = -1;
        private int priorityEpoch;
        private int frustumPriorityEpoch;

        private Entry(ChunkRenderer renderer, long sequence) {
            this.renderer = renderer;
            this.sequence = sequence;
        }
    }

    /**
     * Keyed by identity, so two renderers that compare equal are still tracked separately.
     */
    private final IdentityHashMap<ChunkRenderer, Entry> entries = new IdentityHashMap<>();
    /**
     * Only READY entries are held here, and each one's heapIndex must stay equal to its position
     * in this list.
     */
    private final ArrayList<Entry> heap = new ArrayList<>();
    /**
     * Holds every tracked entry, READY or ADMITTED. Both sweep cursors walk this list.
     */
    private final ArrayList<Entry> trackedEntries = new ArrayList<>();
    private final ArrayDeque<ChunkRenderer> gridRepositionEvents = new ArrayDeque<>();
    /**
     * The companion identity sets keep the queues free of duplicates, so a renderer is queued at
     * most once until it is drained.
     */
    private final IdentityHashMap<ChunkRenderer, Boolean> gridRepositionEventSet = new IdentityHashMap<>();
    /**
     * Guards both external dirty collections and the three externalDirty counters. Every access to
     * them in this class is made under this lock.
     */
    private final Object externalDirtyLock = new Object();
    private final ArrayDeque<ChunkRenderer> externalDirtyEvents = new ArrayDeque<>();
    private final IdentityHashMap<ChunkRenderer, Boolean> externalDirtyEventSet = new IdentityHashMap<>();

    /**
     * MIN_VALUE means no camera has been seen yet. In that state updatePriority gives every entry
     * zero distances, and the first updateCamera always counts as a chunk change.
     */
    private int cameraChunkX = Integer.MIN_VALUE;
    private int cameraChunkY = Integer.MIN_VALUE;
    private int cameraChunkZ = Integer.MIN_VALUE;
    private double cameraX;
    private double cameraY;
    private double cameraZ;
    private long nextSequence;
    private int admittedCount;
    private int urgentCount;
    private int urgentAdmittedCount;
    private int eventsDrainedThisFrame;
    private int admissionsThisFrame;
    private int urgentAdmissionsThisFrame;
    private int urgentPromotionsThisFrame;
    private int completionsThisFrame;
    private int staleDropsThisFrame;
    private long heapRebuildNanosThisFrame;
    private int externalDirtyMergedThisFrame;
    private int externalDirtyDrainedThisFrame;
    private long externalDirtyDrainNanosThisFrame;
    /**
     * Epochs start at 1, and a wrap resets entries to 0. An entry's epoch therefore matches only
     * after it has been visited in the current sweep.
     */
    private int cameraPriorityEpoch = 1;
    private int cameraPriorityCursor;
    /**
     * Number of tracked entries the current camera sweep has not yet visited.
     */
    private int cameraPriorityPending;
    private boolean frustumPriorityEnabled;
    /**
     * frustumSnapshot is the snapshot currently used for tests. The sweep snapshot is the one the
     * running sweep is classifying against. The classified snapshot is the one that the last
     * finished sweep fully applied to every entry.
     */
    private FrustumSnapshot frustumSnapshot;
    private FrustumSnapshot frustumSweepSnapshot;
    private FrustumSnapshot frustumClassifiedSnapshot;
    private int frustumPriorityEpoch = 1;
    private int frustumPriorityCursor;
    private int frustumPriorityPending;
    private boolean frustumSweepInvalidated;
    private int frustumRefreshChecked;
    private int frustumRefreshFiltered;

    @Override
    public void onRendererDirty(ChunkRenderer renderer) {
        if (renderer == null) {
            return;
        }

        synchronized (externalDirtyLock) {
            if (externalDirtyEventSet.containsKey(renderer)) {
                if (externalDirtyMergedThisFrame < Integer.MAX_VALUE) {
                    ++externalDirtyMergedThisFrame;
                }
                return;
            }

            externalDirtyEventSet.put(renderer, Boolean.TRUE);
            externalDirtyEvents.addLast(renderer);
        }
    }

    /**
     * Drops all tracking and returns every cursor, epoch, sentinel and counter to its initial
     * value. The external queue is cleared under its lock so that a concurrent onRendererDirty
     * cannot interleave.
     */
    public void reset() {
        this.entries.clear();
        this.heap.clear();
        this.trackedEntries.clear();
        this.gridRepositionEvents.clear();
        this.gridRepositionEventSet.clear();
        synchronized (externalDirtyLock) {
            this.externalDirtyEvents.clear();
            this.externalDirtyEventSet.clear();
            this.externalDirtyMergedThisFrame = 0;
            this.externalDirtyDrainedThisFrame = 0;
            this.externalDirtyDrainNanosThisFrame = 0L;
        }
        this.cameraChunkX = Integer.MIN_VALUE;
        this.cameraChunkY = Integer.MIN_VALUE;
        this.cameraChunkZ = Integer.MIN_VALUE;
        this.cameraX = 0.0D;
        this.cameraY = 0.0D;
        this.cameraZ = 0.0D;
        this.nextSequence = 0L;
        this.admittedCount = 0;
        this.urgentCount = 0;
        this.urgentAdmittedCount = 0;
        this.cameraPriorityEpoch = 1;
        this.cameraPriorityCursor = 0;
        this.cameraPriorityPending = 0;
        this.frustumPriorityEnabled = false;
        this.frustumSnapshot = null;
        this.frustumSweepSnapshot = null;
        this.frustumClassifiedSnapshot = null;
        this.frustumPriorityEpoch = 1;
        this.frustumPriorityCursor = 0;
        this.frustumPriorityPending = 0;
        this.frustumSweepInvalidated = false;
        this.frustumRefreshChecked = 0;
        this.frustumRefreshFiltered = 0;
        this.resetFrameCounters();
    }

    /**
     * The comparator's first key depends on this flag, so the whole heap is re-ordered whenever
     * the flag changes. Disabling also discards all snapshots and any sweep in progress.
     */
    public void setFrustumPriorityEnabled(boolean enabled) {
        if (this.frustumPriorityEnabled == enabled) {
            return;
        }

        this.frustumPriorityEnabled = enabled;
        this.frustumPriorityCursor = 0;
        if (!enabled) {
            this.frustumSnapshot = null;
            this.frustumSweepSnapshot = null;
            this.frustumClassifiedSnapshot = null;
            this.frustumPriorityPending = 0;
            this.frustumSweepInvalidated = false;
        }
        this.heapify();
    }

    /**
     * Advances an incremental frustum re-classification of the tracked entries. A null snapshot,
     * or one without planes, turns frustum priority off for now. If a new snapshot arrives while a
     * sweep is running, the sweep carries on and is restarted once it finishes. Otherwise a sweep
     * begins only when the snapshot differs, by identity, from the last one fully classified.
     */
    public void updateFrustum(FrustumSnapshot snapshot) {
        // The checked and filtered counts describe only this call, so they are cleared even when
        // frustum priority is disabled.
        this.frustumRefreshChecked = 0;
        this.frustumRefreshFiltered = 0;
        if (!this.frustumPriorityEnabled) {
            return;
        }

        FrustumSnapshot nextSnapshot = snapshot != null && snapshot.hasPlanes() ? snapshot : null;
        this.frustumSnapshot = nextSnapshot;
        if (nextSnapshot == null) {
            this.frustumSweepSnapshot = null;
            this.frustumClassifiedSnapshot = null;
            this.frustumPriorityCursor = 0;
            this.frustumPriorityPending = 0;
            this.frustumSweepInvalidated = false;
            return;
        }

        // When a sweep is already running it is not restarted mid-way. It is only flagged, so that
        // every entry still gets visited.
        if (this.frustumPriorityPending > 0) {
            if (nextSnapshot != this.frustumSweepSnapshot) {
                this.frustumSweepSnapshot = nextSnapshot;
                this.frustumSweepInvalidated = true;
            }
        } else if (nextSnapshot != this.frustumClassifiedSnapshot) {
            this.beginFrustumPriorityRefresh(nextSnapshot);
        }
        // With nothing tracked, the snapshot counts as fully applied straight away.
        if (this.trackedEntries.isEmpty()) {
            this.frustumPriorityCursor = 0;
            this.frustumPriorityPending = 0;
            this.frustumSweepInvalidated = false;
            this.frustumClassifiedSnapshot = nextSnapshot;
            return;
        }
        if (this.frustumPriorityPending <= 0) {
            return;
        }

        long startNanos = System.nanoTime();
        int checked = 0;
        int filtered = 0;
        int updated = 0;
        // Bounds the scan to one full pass plus the update limit so already-refreshed entries cannot stall the loop.
        int scanned = 0;
        // For example, with 1000 tracked entries and the default limit of 4096, scanLimit is 5096,
        // so the sweep can finish in one call unless the time budget runs out first.
        int scanLimit = this.trackedEntries.size() + FRUSTUM_PRIORITY_REFRESH_LIMIT;
        while (updated < FRUSTUM_PRIORITY_REFRESH_LIMIT
            && this.frustumPriorityPending > 0
            && !this.trackedEntries.isEmpty()
            && scanned < scanLimit) {
            // The cursor wraps around, because a sweep can begin in the middle of the list, where
            // the previous one stopped.
            if (this.frustumPriorityCursor >= this.trackedEntries.size()) {
                this.frustumPriorityCursor = 0;
            }
            Entry entry = this.trackedEntries.get(this.frustumPriorityCursor++);
            ++scanned;
            // Entries already visited in this epoch, such as ones re-prioritised by markDirty or
            // release, are skipped without using up the update limit.
            if (entry.frustumPriorityEpoch == this.frustumPriorityEpoch) {
                continue;
            }

            entry.frustumPriorityEpoch = this.frustumPriorityEpoch;
            --this.frustumPriorityPending;
            ++updated;

            // Only entries that are in the heap are tested. ADMITTED entries are just stamped, and
            // they are tested when they return to the heap.
            if (entry.state == STATE_READY && entry.heapIndex >= 0) {
                boolean visible = this.testFrustum(entry);
                ++checked;
                if (!visible) {
                    ++filtered;
                }
                // The heap is repaired only when visibility actually flips, which keeps unchanged
                // entries cheap.
                if (entry.frustumVisible != visible) {
                    entry.frustumVisible = visible;
                    this.heapFix(entry.heapIndex);
                }
            }

            // The clock is read only on every 64th update to keep the overhead low. The break
            // leaves the remaining entries pending for the next call.
            if ((updated & 63) == 0 && System.nanoTime() - startNanos >= FRUSTUM_PRIORITY_REFRESH_BUDGET_NANOS) {
                break;
            }
        }
        // Once the sweep is finished, a flagged newer snapshot starts a fresh sweep. Otherwise
        // this snapshot is recorded as fully classified, so that the same snapshot next frame
        // causes no work.
        if (this.frustumPriorityPending <= 0) {
            if (this.frustumSweepInvalidated) {
                this.beginFrustumPriorityRefresh(nextSnapshot);
            } else {
                this.frustumPriorityCursor = 0;
                this.frustumClassifiedSnapshot = nextSnapshot;
            }
        }
        this.frustumRefreshChecked = checked;
        this.frustumRefreshFiltered = filtered;
    }

    public int frustumRefreshChecked() {
        return this.frustumRefreshChecked;
    }

    public int frustumRefreshFiltered() {
        return this.frustumRefreshFiltered;
    }

    /**
     * A null array is ignored, and each element goes through the public markDirty, which skips
     * null renderers and renderers that are not dirty.
     */
    public void seed(ChunkRenderer[] renderers, int queueSource, int holeReason) {
        if (renderers == null) {
            return;
        }

        for (ChunkRenderer renderer : renderers) {
            this.markDirty(renderer, queueSource, holeReason);
        }
    }

    /**
     * Accepts only renderers whose dirty flag is already set. Returns true only when a new entry
     * was created.
     */
    public boolean markDirty(ChunkRenderer renderer, int queueSource, int holeReason) {
        return this.markDirty(renderer, queueSource, holeReason, false, false);
    }

    /**
     * Skips the dirty-flag check, so a renderer can be registered before its flag is set.
     */
    public boolean markDirtyBeforeRendererSetDirty(ChunkRenderer renderer, int queueSource, int holeReason, boolean urgent) {
        return this.markDirty(renderer, queueSource, holeReason, urgent, true);
    }

    public boolean markUrgent(ChunkRenderer renderer, int queueSource, int holeReason) {
        return this.markDirty(renderer, queueSource, holeReason, true, false);
    }

    /**
     * Creates an entry or merges into the existing one. Returns true only for a new entry, and
     * false for a merge or a rejected renderer.
     */
    private boolean markDirty(ChunkRenderer renderer, int queueSource, int holeReason, boolean urgent, boolean acceptCleanRenderer) {
        if (renderer == null || !acceptCleanRenderer && !renderer.dirty) {
            return false;
        }

        Entry entry = this.entries.get(renderer);
        if (entry == null) {
            // New entries take the current epochs, so a sweep already running, whose pending count
            // was fixed when it began, neither visits them nor counts them. Their priority and
            // visibility are computed right here instead.
            entry = new Entry(renderer, this.nextSequence++);
            entry.trackedIndex = this.trackedEntries.size();
            entry.priorityEpoch = this.cameraPriorityEpoch;
            entry.frustumPriorityEpoch = this.frustumPriorityEpoch;
            this.trackedEntries.add(entry);
            entry.queueSource = queueSource;
            entry.holeReason = holeReason;
            if (urgent) {
                entry.urgent = true;
                entry.urgentSinceNanos = System.nanoTime();
                ++this.urgentCount;
                ++this.urgentPromotionsThisFrame;
            }
            this.entries.put(renderer, entry);
            this.updatePriority(entry);
            this.updateFrustumPriority(entry);
            this.heapAdd(entry);
            return true;
        }

        // Repeated marks never downgrade an entry. Both merge helpers keep the existing value
        // except in the cases they single out.
        entry.queueSource = mergeQueueSource(entry.queueSource, queueSource);
        entry.holeReason = mergeHoleReason(entry.holeReason, holeReason);
        if (urgent && !entry.urgent) {
            entry.urgent = true;
            entry.urgentSinceNanos = System.nanoTime();
            ++this.urgentCount;
            // Counting an already admitted entry as urgent-admitted keeps the decrement in
            // release, complete or forget balanced.
            if (entry.state == STATE_ADMITTED) {
                ++this.urgentAdmittedCount;
            }
            ++this.urgentPromotionsThisFrame;
        }
        // ADMITTED entries are not in the heap. They are re-prioritised when release or complete
        // puts them back.
        if (entry.state == STATE_READY) {
            this.updatePriorityForCurrentCamera(entry);
            this.updateFrustumPriority(entry);
            this.heapFix(entry.heapIndex);
        }

        return false;
    }

    /**
     * Moves up to EXTERNAL_DIRTY_DRAIN_LIMIT queued renderers into the scheduler, in arrival
     * order, and returns how many it took. The lock is held for the whole drain, so concurrent
     * onRendererDirty calls wait until it ends. The renderer goes through the public markDirty, so
     * renderers whose dirty flag has since been cleared are dropped.
     */
    public int drainExternalDirtyEvents() {
        long startNanos = System.nanoTime();
        int drained = 0;

        synchronized (externalDirtyLock) {
            while (drained < EXTERNAL_DIRTY_DRAIN_LIMIT && !externalDirtyEvents.isEmpty()) {
                ChunkRenderer renderer = externalDirtyEvents.removeFirst();
                externalDirtyEventSet.remove(renderer);
                this.markDirty(renderer, 0, 1);
                ++drained;

                // The clock is checked on every 16th item. The default budget of 500 microseconds
                // can therefore be overshot by up to 15 markDirty calls.
                if ((drained & 15) == 0 && System.nanoTime() - startNanos >= EXTERNAL_DIRTY_DRAIN_BUDGET_NANOS) {
                    break;
                }
            }
        }

        this.eventsDrainedThisFrame += drained;
        this.externalDirtyDrainedThisFrame += drained;
        this.externalDirtyDrainNanosThisFrame += System.nanoTime() - startNanos;
        return drained;
    }

    /**
     * Drops nulls and renderers that are already queued. Unlike the external queue, this one has
     * no lock.
     */
    public void enqueueGridReposition(ChunkRenderer renderer) {
        if (renderer == null || this.gridRepositionEventSet.containsKey(renderer)) {
            return;
        }

        this.gridRepositionEventSet.put(renderer, Boolean.TRUE);
        this.gridRepositionEvents.addLast(renderer);
    }

    /**
     * Bounded by count only, with no time budget. Each renderer is marked with queue source 7 and
     * hole reason 2, and markDirty drops any renderer that is not dirty.
     */
    public int drainGridRepositionEvents() {
        int drained = 0;
        while (drained < GRID_REPOSITION_DRAIN_LIMIT && !this.gridRepositionEvents.isEmpty()) {
            ChunkRenderer renderer = this.gridRepositionEvents.removeFirst();
            this.gridRepositionEventSet.remove(renderer);
            this.markDirty(renderer, 7, 2);
            ++drained;
        }

        this.eventsDrainedThisFrame += drained;
        return drained;
    }

    /**
     * Stores the camera position on every call, but starts a new priority sweep only when the
     * camera's chunk coordinates change. Returns true only in that case. The values are sampled at
     * partial tick 1.0.
     */
    public boolean updateCamera(ICamera camera) {
        if (camera == null) {
            return false;
        }

        double nextCameraX = camera.getX(1.0F);
        double nextCameraY = camera.getY(1.0F);
        double nextCameraZ = camera.getZ(1.0F);
        int nextChunkX = floorToChunk(nextCameraX);
        int nextChunkY = floorToChunk(nextCameraY);
        int nextChunkZ = floorToChunk(nextCameraZ);

        boolean changed = nextChunkX != this.cameraChunkX
            || nextChunkY != this.cameraChunkY
            || nextChunkZ != this.cameraChunkZ;

        this.cameraX = nextCameraX;
        this.cameraY = nextCameraY;
        this.cameraZ = nextCameraZ;
        if (!changed) {
            // Continue any pending priority sweep in bounded steps while the camera stays in the same chunk.
            this.refreshCameraPriorities(CAMERA_PRIORITY_REFRESH_LIMIT);
            return false;
        }
        this.cameraChunkX = nextChunkX;
        this.cameraChunkY = nextChunkY;
        this.cameraChunkZ = nextChunkZ;
        // A new epoch marks every tracked entry as stale, and a first bounded slice of the sweep
        // then runs straight away.
        this.beginCameraPriorityRefresh();
        this.refreshCameraPriorities(CAMERA_PRIORITY_REFRESH_LIMIT);
        return true;
    }

    public Admission pollClosest() {
        return this.pollClosest(false);
    }

    /**
     * Returns the best ready entry as an Admission, or null. With frustum priority on, visible
     * entries sort first, so an invisible root means no visible entry is left. Urgency is the next
     * key, so in urgent-only mode a non-urgent root means no eligible urgent entry is left. A
     * cached visible flag can be stale, so the root is re-tested, and a failing root is marked
     * invisible and sunk. After 128 such failures, or 250 microseconds by default, this call gives
     * up with null.
     */
    private Admission pollClosest(boolean urgentOnly) {
        long frustumStartNanos = 0L;
        int frustumChecked = 0;
        int frustumFiltered = 0;
        while (!this.heap.isEmpty()) {
            Entry root = this.heap.get(0);
            if (this.frustumPriorityEnabled) {
                if (this.frustumSnapshot == null || !root.frustumVisible) {
                    // Frustum timing starts only at the first test, so early exits report zero
                    // nanoseconds.
                    this.recordFrustumWork(frustumChecked, frustumFiltered, frustumStartNanos == 0L ? 0L : System.nanoTime() - frustumStartNanos);
                    return null;
                }
                if (urgentOnly && !root.urgent) {
                    this.recordFrustumWork(frustumChecked, frustumFiltered, frustumStartNanos == 0L ? 0L : System.nanoTime() - frustumStartNanos);
                    return null;
                }
                if (frustumStartNanos == 0L) {
                    frustumStartNanos = System.nanoTime();
                }
                ++frustumChecked;
                if (!this.testFrustum(root)) {
                    ++frustumFiltered;
                    root.frustumVisible = false;
                    this.heapFix(0);
                    if (frustumChecked >= FRUSTUM_PRIORITY_POLL_LIMIT
                        || System.nanoTime() - frustumStartNanos >= FRUSTUM_PRIORITY_POLL_BUDGET_NANOS) {
                        this.recordFrustumWork(frustumChecked, frustumFiltered, System.nanoTime() - frustumStartNanos);
                        return null;
                    }
                    continue;
                }
            } else if (urgentOnly && !root.urgent) {
                return null;
            }

            // Only a renderer that is still dirty is handed out. Stale ones are dropped from
            // tracking, and the loop moves on to the next root.
            Entry entry = this.heapRemoveRoot();
            if (entry == null) {
                this.recordFrustumWork(frustumChecked, frustumFiltered, frustumStartNanos == 0L ? 0L : System.nanoTime() - frustumStartNanos);
                return null;
            }
            if (!entry.renderer.dirty) {
                this.removeTrackedEntry(entry);
                ++this.staleDropsThisFrame;
                continue;
            }

            // The entry stays tracked while ADMITTED, so that release or complete can find it
            // again.
            entry.state = STATE_ADMITTED;
            entry.heapIndex = -1;
            ++this.admittedCount;
            if (entry.urgent) {
                ++this.urgentAdmittedCount;
                ++this.urgentAdmissionsThisFrame;
            }
            ++this.admissionsThisFrame;
            this.recordFrustumWork(frustumChecked, frustumFiltered, frustumStartNanos == 0L ? 0L : System.nanoTime() - frustumStartNanos);
            return new Admission(entry.renderer, entry.queueSource, entry.holeReason);
        }

        this.recordFrustumWork(frustumChecked, frustumFiltered, frustumStartNanos == 0L ? 0L : System.nanoTime() - frustumStartNanos);
        return null;
    }

    /**
     * Gives an admitted renderer back without finishing it. Calls for untracked or READY renderers
     * are ignored. A renderer whose dirty flag has cleared is dropped as stale. Otherwise it is
     * re-scored against the current camera and frustum, and put back in the heap.
     */
    public void release(ChunkRenderer renderer) {
        Entry entry = this.entries.get(renderer);
        if (entry == null || entry.state != STATE_ADMITTED) {
            return;
        }

        --this.admittedCount;
        if (entry.urgent) {
            --this.urgentAdmittedCount;
        }
        if (!renderer.dirty) {
            this.removeTrackedEntry(entry);
            ++this.staleDropsThisFrame;
            return;
        }

        entry.state = STATE_READY;
        this.updatePriorityForCurrentCamera(entry);
        this.updateFrustumPriority(entry);
        this.heapAdd(entry);
    }

    /**
     * Finishes a renderer in either state. A READY entry is pulled out of the heap first, so it is
     * never in the heap twice. If the renderer is dirty again, the entry goes back into the heap.
     * Only a renderer that is not dirty counts as a completion and stops being tracked.
     */
    public void complete(ChunkRenderer renderer) {
        Entry entry = this.entries.get(renderer);
        if (entry == null) {
            return;
        }

        if (entry.state == STATE_ADMITTED) {
            --this.admittedCount;
            if (entry.urgent) {
                --this.urgentAdmittedCount;
            }
        } else if (entry.heapIndex >= 0) {
            this.heapRemoveAt(entry.heapIndex);
        }

        if (renderer.dirty) {
            entry.state = STATE_READY;
            this.updatePriorityForCurrentCamera(entry);
            this.updateFrustumPriority(entry);
            this.heapAdd(entry);
            return;
        }

        this.removeTrackedEntry(entry);
        ++this.completionsThisFrame;
    }

    /**
     * Stops tracking a renderer in any state, adjusting the admitted counters, without counting a
     * completion or a stale drop.
     */
    public void forget(ChunkRenderer renderer) {
        Entry entry = this.entries.get(renderer);
        if (entry == null) {
            return;
        }

        if (entry.state == STATE_ADMITTED) {
            --this.admittedCount;
            if (entry.urgent) {
                --this.urgentAdmittedCount;
            }
        } else if (entry.heapIndex >= 0) {
            this.heapRemoveAt(entry.heapIndex);
        }

        this.removeTrackedEntry(entry);
    }

    public int trackedCount() {
        // The sum of tracked entries and queued grid repositions. A renderer that is both tracked
        // and queued counts twice.
        return this.entries.size() + this.gridRepositionEvents.size();
    }

    public int readyCount() {
        return this.heap.size();
    }

    public int admittedCount() {
        return this.admittedCount;
    }

    public int urgentCount() {
        return this.urgentCount;
    }

    public int urgentReadyCount() {
        // Clamped at zero, so a transient mismatch between the two counters never yields a
        // negative result.
        return Math.max(0, this.urgentCount - this.urgentAdmittedCount);
    }

    public int urgentAdmittedCount() {
        return this.urgentAdmittedCount;
    }

    public boolean isUrgent(ChunkRenderer renderer) {
        Entry entry = this.entries.get(renderer);
        return entry != null && entry.urgent;
    }

    /**
     * Returns -1 for a renderer that is untracked, not urgent, or has no recorded timestamp.
     * Otherwise it returns the elapsed time, floored at zero.
     */
    public long urgentAgeNanos(ChunkRenderer renderer, long nowNanos) {
        Entry entry = this.entries.get(renderer);
        if (entry == null || !entry.urgent || entry.urgentSinceNanos <= 0L) {
            return -1L;
        }

        return Math.max(0L, nowNanos - entry.urgentSinceNanos);
    }

    public Admission pollUrgent() {
        return this.pollClosest(true);
    }

    public boolean contains(ChunkRenderer renderer) {
        return this.entries.containsKey(renderer);
    }

    /**
     * Hands the per-frame counters to the profiler and then clears them, so each report covers
     * what happened since the previous call. The external counters are read and cleared together
     * under the lock, so that increments from other threads are not lost between the read and the
     * clear.
     */
    public void recordProfilerState() {
        int externalDirtyPending;
        int externalDirtyMerged;
        int externalDirtyDrained;
        long externalDirtyDrainNanos;

        synchronized (externalDirtyLock) {
            externalDirtyPending = this.externalDirtyEvents.size();
            externalDirtyMerged = this.externalDirtyMergedThisFrame;
            externalDirtyDrained = this.externalDirtyDrainedThisFrame;
            externalDirtyDrainNanos = this.externalDirtyDrainNanosThisFrame;

            this.externalDirtyMergedThisFrame = 0;
            this.externalDirtyDrainedThisFrame = 0;
            this.externalDirtyDrainNanosThisFrame = 0L;
        }

        ClientProfilerState.recordChunkSchedulerState(
            this.trackedCount(),
            this.readyCount(),
            this.admittedCount(),
            this.eventsDrainedThisFrame,
            this.admissionsThisFrame,
            this.completionsThisFrame,
            this.staleDropsThisFrame,
            this.heapRebuildNanosThisFrame,
            this.urgentCount(),
            this.urgentReadyCount(),
            this.urgentAdmittedCount(),
            this.urgentAdmissionsThisFrame,
            this.urgentPromotionsThisFrame,
            this.cameraPriorityPending,
            this.gridRepositionEvents.size()
        );
        ClientProfilerState.recordExternalDirtyQueueState(
            externalDirtyPending,
            externalDirtyMerged,
            externalDirtyDrained,
            externalDirtyDrainNanos
        );
        this.resetFrameCounters();
    }

    /**
     * The external dirty counters are left alone here, because they must be cleared under
     * externalDirtyLock.
     */
    private void resetFrameCounters() {
        this.eventsDrainedThisFrame = 0;
        this.admissionsThisFrame = 0;
        this.urgentAdmissionsThisFrame = 0;
        this.urgentPromotionsThisFrame = 0;
        this.completionsThisFrame = 0;
        this.staleDropsThisFrame = 0;
        this.heapRebuildNanosThisFrame = 0L;
    }

    /**
     * At Integer.MAX_VALUE the epoch wraps to 1, and every entry is reset to 0, so that no entry
     * falsely matches the new epoch.
     */
    private void beginCameraPriorityRefresh() {
        if (this.cameraPriorityEpoch == Integer.MAX_VALUE) {
            this.cameraPriorityEpoch = 1;
            for (Entry entry : this.trackedEntries) {
                entry.priorityEpoch = 0;
            }
        } else {
            ++this.cameraPriorityEpoch;
        }
        this.cameraPriorityCursor = 0;
        this.cameraPriorityPending = this.trackedEntries.size();
    }

    /**
     * Same wrap rule as the camera epoch. The cursor is kept where it is unless it is out of
     * range, so the new sweep resumes from the position the last one reached.
     */
    private void beginFrustumPriorityRefresh(FrustumSnapshot snapshot) {
        if (this.frustumPriorityEpoch == Integer.MAX_VALUE) {
            this.frustumPriorityEpoch = 1;
            for (Entry entry : this.trackedEntries) {
                entry.frustumPriorityEpoch = 0;
            }
        } else {
            ++this.frustumPriorityEpoch;
        }
        if (this.frustumPriorityCursor >= this.trackedEntries.size()) {
            this.frustumPriorityCursor = 0;
        }
        this.frustumPriorityPending = this.trackedEntries.size();
        this.frustumSweepSnapshot = snapshot;
        this.frustumClassifiedSnapshot = null;
        this.frustumSweepInvalidated = false;
    }

    /**
     * Visits up to updateLimit unvisited entries, re-computes their distances and repairs their
     * heap positions. The time spent is added to heapRebuildNanosThisFrame. There is no time
     * budget here, only the count limit.
     */
    private void refreshCameraPriorities(int updateLimit) {
        if (this.cameraPriorityPending <= 0 || this.trackedEntries.isEmpty()) {
            this.cameraPriorityPending = 0;
            this.cameraPriorityCursor = 0;
            return;
        }

        long startNanos = System.nanoTime();
        int updated = 0;
        // Bounds the scan to one full pass plus the update limit so already-refreshed entries cannot stall the loop.
        int scanned = 0;
        // Math.max(1, ...) keeps the scan limit above the list size even for a non-positive
        // updateLimit.
        int scanLimit = this.trackedEntries.size() + Math.max(1, updateLimit);
        while (updated < updateLimit
            && this.cameraPriorityPending > 0
            && !this.trackedEntries.isEmpty()
            && scanned < scanLimit) {
            if (this.cameraPriorityCursor >= this.trackedEntries.size()) {
                this.cameraPriorityCursor = 0;
            }
            Entry entry = this.trackedEntries.get(this.cameraPriorityCursor++);
            ++scanned;
            if (entry.priorityEpoch == this.cameraPriorityEpoch) {
                continue;
            }

            entry.priorityEpoch = this.cameraPriorityEpoch;
            --this.cameraPriorityPending;
            this.updatePriority(entry);
            if (entry.state == STATE_READY && entry.heapIndex >= 0) {
                this.heapFix(entry.heapIndex);
            }
            ++updated;
        }

        this.heapRebuildNanosThisFrame += System.nanoTime() - startNanos;
    }

    /**
     * Stamps the entry with the current epoch and takes it off the sweep's pending count, so that
     * the sweep neither re-computes nor double-counts it.
     */
    private void updatePriorityForCurrentCamera(Entry entry) {
        if (entry.priorityEpoch != this.cameraPriorityEpoch) {
            entry.priorityEpoch = this.cameraPriorityEpoch;
            if (this.cameraPriorityPending > 0) {
                --this.cameraPriorityPending;
            }
        }
        this.updatePriority(entry);
    }

    /**
     * Same stamping rule as for the camera epoch. Does nothing while frustum priority is off or no
     * snapshot is present, leaving frustumVisible unchanged.
     */
    private void updateFrustumPriority(Entry entry) {
        if (!this.frustumPriorityEnabled || this.frustumSnapshot == null) {
            return;
        }

        if (entry.frustumPriorityEpoch != this.frustumPriorityEpoch) {
            entry.frustumPriorityEpoch = this.frustumPriorityEpoch;
            if (this.frustumPriorityPending > 0) {
                --this.frustumPriorityPending;
            }
        }
        entry.frustumVisible = this.testFrustum(entry);
    }

    /**
     * Counts as not visible when there is no snapshot.
     */
    private boolean testFrustum(Entry entry) {
        return this.frustumSnapshot != null && ActiveFrustumCuller.testRenderer(this.frustumSnapshot, entry.renderer);
    }

    /**
     * Skips reporting when no work happened. The zero arguments fill the first slot of each
     * profiler call.
     */
    private void recordFrustumWork(int checked, int filtered, long nanos) {
        if (checked <= 0 && nanos <= 0L) {
            return;
        }

        ClientProfilerState.recordFrustumPhaseTimes(0L, nanos, checked);
        ClientProfilerState.recordFrustumChecks(0, checked, filtered);
    }

    /**
     * Computes the three distance keys used by compare. For example, a renderer at chunk (5,2,-3)
     * with the camera at chunk (2,4,1) gets ringDistance max(3,4)=4 and verticalDistance 2.
     * distanceSquared uses the renderer's xm/ym/zm against the exact camera position.
     */
    private void updatePriority(Entry entry) {
        ChunkRenderer renderer = entry.renderer;
        int chunkX = renderer.posX >> 4;
        int chunkY = renderer.posY >> 4;
        int chunkZ = renderer.posZ >> 4;

        if (this.cameraChunkX == Integer.MIN_VALUE
            || this.cameraChunkY == Integer.MIN_VALUE
            || this.cameraChunkZ == Integer.MIN_VALUE) {
            entry.ringDistance = 0;
            entry.verticalDistance = 0;
            entry.distanceSquared = 0.0D;
            return;
        }

        entry.ringDistance = Math.max(Math.abs(chunkX - this.cameraChunkX), Math.abs(chunkZ - this.cameraChunkZ));
        entry.verticalDistance = Math.abs(chunkY - this.cameraChunkY);

        double dx = renderer.xm - this.cameraX;
        double dy = renderer.ym - this.cameraY;
        double dz = renderer.zm - this.cameraZ;
        entry.distanceSquared = dx * dx + dy * dy + dz * dz;
    }

    /**
     * Appends the entry at the end and sifts it up. The entry's heapIndex is kept up to date
     * throughout.
     */
    private void heapAdd(Entry entry) {
        entry.heapIndex = this.heap.size();
        this.heap.add(entry);
        this.heapSiftUp(entry.heapIndex);
    }

    private Entry heapRemoveRoot() {
        return this.heapRemoveAt(0);
    }

    /**
     * Moves the tail into the vacated slot. Since the tail can belong either above or below an
     * arbitrary position, heapFix picks the direction. Returns null for an out-of-range index,
     * including -1.
     */
    private Entry heapRemoveAt(int index) {
        int size = this.heap.size();
        if (index < 0 || index >= size) {
            return null;
        }

        Entry removed = this.heap.get(index);
        Entry tail = this.heap.remove(size - 1);
        removed.heapIndex = -1;

        if (index < this.heap.size()) {
            this.heap.set(index, tail);
            tail.heapIndex = index;
            this.heapFix(index);
        }

        return removed;
    }

    /**
     * Re-establishes order after one entry's keys changed: it sifts up if the entry now beats its
     * parent, and down otherwise. Out-of-range indices, including -1 for entries that are not in
     * the heap, are ignored.
     */
    private void heapFix(int index) {
        if (index < 0 || index >= this.heap.size()) {
            return;
        }

        int parent = (index - 1) >>> 1;
        if (index > 0 && this.compare(this.heap.get(index), this.heap.get(parent)) < 0) {
            this.heapSiftUp(index);
        } else {
            this.heapSiftDown(index);
        }
    }

    /**
     * Uses the hole technique: parents move down into the hole, and the entry is written once at
     * its final slot, with each moved entry's heapIndex updated.
     */
    private void heapSiftUp(int index) {
        Entry entry = this.heap.get(index);

        while (index > 0) {
            int parent = (index - 1) >>> 1;
            Entry parentEntry = this.heap.get(parent);
            if (this.compare(entry, parentEntry) >= 0) {
                break;
            }

            this.heap.set(index, parentEntry);
            parentEntry.heapIndex = index;
            index = parent;
        }

        this.heap.set(index, entry);
        entry.heapIndex = index;
    }

    /**
     * Indices at or above size/2 are leaves. The smaller child is chosen, and ties between
     * children go to the left child.
     */
    private void heapSiftDown(int index) {
        int size = this.heap.size();
        Entry entry = this.heap.get(index);
        int half = size >>> 1;

        while (index < half) {
            int childIndex = (index << 1) + 1;
            Entry child = this.heap.get(childIndex);
            int rightChildIndex = childIndex + 1;
            if (rightChildIndex < size && this.compare(this.heap.get(rightChildIndex), child) < 0) {
                childIndex = rightChildIndex;
                child = this.heap.get(rightChildIndex);
            }

            if (this.compare(entry, child) <= 0) {
                break;
            }

            this.heap.set(index, child);
            child.heapIndex = index;
            index = childIndex;
        }

        this.heap.set(index, entry);
        entry.heapIndex = index;
    }

    /**
     * Bottom-up rebuild in linear time, starting from the last non-leaf node.
     */
    private void heapify() {
        for (int index = (this.heap.size() >>> 1) - 1; index >= 0; --index) {
            this.heapSiftDown(index);
        }
    }

    /**
     * Orders entries by visibility (only while frustum priority is on), then urgency, ring
     * distance, exact squared distance, vertical distance, renderer id and insertion sequence. For
     * example, two visible non-urgent entries at ring 2 are ordered by their squared distances,
     * say 100.0 before 400.0. The sequence tiebreak returns 0 only when an entry is compared with
     * itself.
     */
    private int compare(Entry left, Entry right) {
        if (this.frustumPriorityEnabled && left.frustumVisible != right.frustumVisible) {
            return left.frustumVisible ? -1 : 1;
        }

        if (left.urgent != right.urgent) {
            return left.urgent ? -1 : 1;
        }

        if (left.ringDistance != right.ringDistance) {
            return left.ringDistance < right.ringDistance ? -1 : 1;
        }

        if (left.distanceSquared != right.distanceSquared) {
            return left.distanceSquared < right.distanceSquared ? -1 : 1;
        }

        if (left.verticalDistance != right.verticalDistance) {
            return left.verticalDistance < right.verticalDistance ? -1 : 1;
        }

        if (left.renderer.id != right.renderer.id) {
            return left.renderer.id < right.renderer.id ? -1 : 1;
        }

        return left.sequence < right.sequence ? -1 : left.sequence == right.sequence ? 0 : 1;
    }

    /**
     * Incoming 0 never changes the value, and a current 0 is always replaced. Incoming 6 or 7
     * overrides any other value, and otherwise the first value is kept. For example, current 3
     * with incoming 7 gives 7, while current 3 with incoming 4 gives 3.
     */
    private static int mergeQueueSource(int current, int incoming) {
        if (incoming == 0) {
            return current;
        }

        if (current == 0) {
            return incoming;
        }

        if (incoming == 6 || incoming == 7) {
            return incoming;
        }

        return current;
    }

    /**
     * Values 0, 1 and 5 give way to any other value, and otherwise the first value is kept. For
     * example, current 1 with incoming 2 gives 2, while current 2 with incoming 3 stays 2.
     */
    private static int mergeHoleReason(int current, int incoming) {
        if (incoming == 0 || incoming == 1 || incoming == 5) {
            return current;
        }

        if (current == 0 || current == 1 || current == 5) {
            return incoming;
        }

        return current;
    }

    /**
     * Flooring before the arithmetic shift keeps negative coordinates in the right chunk. For
     * example, -0.5 floors to -1, which shifts to chunk -1, and 17.9 gives block 17, which is
     * chunk 1.
     */
    private static int floorToChunk(double coordinate) {
        int block = (int) Math.floor(coordinate);
        return block >> 4;
    }

    /**
     * Precondition: the entry must already be out of the heap, since this touches only the map,
     * the list and the counters. An entry not yet visited is taken off each sweep's pending count.
     * The last list element fills the vacated slot, and the cursors are clamped to the new size.
     */
    private void removeTrackedEntry(Entry entry) {
        this.entries.remove(entry.renderer);
        if (entry.priorityEpoch != this.cameraPriorityEpoch && this.cameraPriorityPending > 0) {
            --this.cameraPriorityPending;
        }
        if (entry.frustumPriorityEpoch != this.frustumPriorityEpoch && this.frustumPriorityPending > 0) {
            --this.frustumPriorityPending;
        }

        int lastIndex = this.trackedEntries.size() - 1;
        Entry lastEntry = this.trackedEntries.remove(lastIndex);
        if (entry.trackedIndex < lastIndex) {
            this.trackedEntries.set(entry.trackedIndex, lastEntry);
            lastEntry.trackedIndex = entry.trackedIndex;
        }
        entry.trackedIndex = -1;
        // Clamping to size, not to 0, lets the sweep wrap naturally on its next step.
        if (this.cameraPriorityCursor > this.trackedEntries.size()) {
            this.cameraPriorityCursor = this.trackedEntries.size();
        }
        if (this.frustumPriorityCursor > this.trackedEntries.size()) {
            this.frustumPriorityCursor = this.trackedEntries.size();
        }

        if (entry.urgent) {
            --this.urgentCount;
        }
    }
}
