/*
 * Builds chunk meshes on one background daemon thread from world snapshots copied on the calling
 * thread, in one of two modes chosen by system properties. In shadow mode a Capture records the
 * caller's own block and mesh results, submit queues its snapshot, the worker rebuilds the same
 * mesh, and drainCompletedComparisons pairs the two by generation for profiling. In consumption
 * mode a Capture or IncrementalCapture goes to submitForConsumption, which returns a generation
 * that the caller later passes to pollConsumptionResult or discardConsumptionResult. All queues,
 * maps and counters are shared under one lock, and resetForWorldChange bumps an epoch so work from
 * the previous world is dropped.
 */
package com.example.chandlersoptimizations.client.terrain;

import com.example.chandlersoptimizations.client.ClientProfilerState;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.render.RenderBlocks;
import net.minecraft.client.render.block.model.BlockModel;
import net.minecraft.client.render.block.model.BlockModelDispatcher;
import net.minecraft.client.render.tessellator.TessellatorStandard;
import net.minecraft.core.block.Block;
import net.minecraft.core.block.Blocks;
import net.minecraft.core.world.World;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AsyncMultiDrawMeshPrep {
    private static final Logger LOGGER = LoggerFactory.getLogger("chandlersoptimizations.asyncMeshPrep");
    /**
     * One process-wide instance, so every caller shares the same worker thread, queues and staging
     * buffer pool.
     */
    private static final AsyncMultiDrawMeshPrep SHARED = new AsyncMultiDrawMeshPrep();
    /**
     * Read once at class load and defaults to true. Boolean.parseBoolean ignores case, and any
     * other value turns consumption off. While it is on, every shadow entry point returns early.
     */
    private static final boolean CONSUMPTION_ENABLED = Boolean.parseBoolean(
            System.getProperty("chandlersoptimizations.asyncMeshPrepConsume", "true")
    );
    /**
     * Shadow comparison also needs consumption off and the profiler enabled; shouldCapture and
     * tryBeginCapture check all three.
     */
    private static final boolean SHADOW_ENABLED = Boolean.parseBoolean(
            System.getProperty("chandlersoptimizations.asyncMeshPrepShadow", "true")
    );
    /**
     * Cap on caller-built shadow results kept for comparison; trimMainResultsLocked evicts the
     * oldest beyond it.
     */
    private static final int MAX_RETAINED_MAIN_RESULTS = 64;
    /**
     * Cap on finished consumption results waiting to be polled. It is also the upper clamp for the
     * pending-queue limit below.
     */
    private static final int MAX_RETAINED_COMPLETED_RESULTS = 64;
    /**
     * The property defaults to 16 and is clamped to 1..64, so a setting of 100 becomes 64 and a
     * setting of 0 becomes 1.
     */
    private static final int MAX_PENDING_SNAPSHOTS = Math.max(
        1,
        Math.min(
            MAX_RETAINED_COMPLETED_RESULTS,
            Integer.getInteger("chandlersoptimizations.asyncMeshPrepPendingLimit", 16)
        )
    );
    /**
     * Defaults to the pending limit plus 16, which is 32 by default, then clamped to at least
     * pending limit + 1 and at most 96. For example, a pending limit of 64 gives max(65, min(96,
     * 80)) = 80.
     */
    private static final int MAX_CONSUMPTION_PIPELINE_DEPTH = Math.max(
        MAX_PENDING_SNAPSHOTS + 1,
        Math.min(
            MAX_RETAINED_COMPLETED_RESULTS + 32,
            Integer.getInteger(
                "chandlersoptimizations.asyncMeshPrepPipelineLimit",
                MAX_PENDING_SNAPSHOTS + 16
            )
        )
    );
    /**
     * One free slot is held back for urgent captures. A non-urgent request needs more than this
     * many free slots, while an urgent one needs just one.
     */
    private static final int URGENT_RESERVED_SLOTS = 1;
    /**
     * Time budget for each IncrementalCapture.advance call. It defaults to 500 µs and is clamped
     * to 100 µs..2 ms.
     */
    private static final long INCREMENTAL_CAPTURE_SLICE_NANOS = Math.max(
        100_000L,
		Math.min(
			2_000_000L,
			Long.getLong("chandlersoptimizations.asyncMeshCaptureSliceNanos", 500_000L)
		)
    );
    /**
     * Number of mismatch warnings logged until the next world reset. Negative settings become 0,
     * which turns the warnings off.
     */
    private static final int MISMATCH_LOG_LIMIT = Math.max(
        0,
        Integer.getInteger("chandlersoptimizations.asyncMeshPrepMismatchLogLimit", 8)
    );
    /**
     * Two seconds without progress; used only by the stall check.
     */
    private static final long STALLED_PIPELINE_NANOS = 2_000_000_000L;

    /**
     * Guards every mutable field below. It is also the monitor for wait/notifyAll between callers
     * and the worker.
     */
    private final Object lock = new Object();
    /**
     * Shadow results built on the caller's thread, keyed by generation. Insertion order lets
     * trimming evict the oldest first.
     */
    private final Map<Long, MultiDrawMeshPrepResult> mainThreadResults = new LinkedHashMap<>();
    /**
     * Finished consumption results waiting for pollConsumptionResult. Each one counts toward
     * pipeline depth until it is polled or cancelled.
     */
    private final Map<Long, MultiDrawMeshPrepResult> consumptionResults = new LinkedHashMap<>();
    /**
     * Generations registered by callers. In this class the set is only added to, removed from,
     * counted in the health snapshot and cleared on reset.
     */
    private final Set<Long> consumptionOwners = new HashSet<>();
    /**
     * Generations cancelled while the worker was building them. The worker drops such a result
     * when it finishes, instead of storing it.
     */
    private final Set<Long> discardedConsumptionGenerations = new HashSet<>();
    /**
     * Worker results for shadow snapshots, waiting for drainCompletedComparisons.
     */
    private final ArrayDeque<MultiDrawMeshPrepResult> completedResults = new ArrayDeque<>();
    /**
     * Snapshots waiting for the worker. Urgent consumption snapshots are pushed to the front,
     * everything else to the back.
     */
    private final ArrayDeque<MultiDrawMeshPrepSnapshot> pendingSnapshots = new ArrayDeque<>();
    /**
     * Supplies the worker's staging buffers for finished mesh passes; its counters feed both
     * snapshot methods.
     */
    private final MultiDrawStagingBufferPool stagingBufferPool = MultiDrawStagingBufferPool.createConfigured();

    /**
     * Started lazily by the first accepted submission and then kept.
     */
    private Thread workerThread;
    private boolean running = true;
    /**
     * True while the worker builds outside the lock. It counts as one pending build and one unit
     * of pipeline depth.
     */
    private boolean workerBusy;
    /**
     * Generation the worker is building right now, or 0 when it is idle. discardConsumptionResult
     * compares against it.
     */
    private long workerGeneration;
    /**
     * Starts at 1 so that 0 can mean "not submitted" to callers of submitForConsumption, poll and
     * discard.
     */
    private long nextGeneration = 1L;
	/**
	 * Each snapshot carries the epoch current at submit. The worker drops any result whose epoch
	 * no longer matches.
	 */
	private long worldEpoch = 1L;
	/**
	 * First generation of the current world. Older generations are ignored by
	 * registerConsumptionOwner and discardConsumptionResult.
	 */
	private long oldestCurrentGeneration = 1L;
    /**
     * Touched on submit, poll, cancel, worker completion and reset. The stall check measures the
     * time elapsed since it.
     */
    private long lastProgressNanos = System.nanoTime();
    private long totalWorldResets;
    private long totalRendererCancellations;
    private long totalPipelineDrops;
    private long totalStallFallbacks;
    private int mismatchLogCount;

    public static AsyncMultiDrawMeshPrep shared() {
        return SHARED;
    }

    /**
     * Size of the pending queue only; a build already running on the worker is not counted.
     */
    public static int pendingBuildCapacity() {
        return MAX_PENDING_SNAPSHOTS;
    }

    public boolean isConsumptionEnabled() {
        return CONSUMPTION_ENABLED;
    }

    public boolean canAcceptConsumptionCapture() {
        return canAcceptConsumptionCapture(false);
    }

    /**
     * Example: with exactly one free slot, a non-urgent capture is refused and an urgent one
     * accepted. The answer is not a reservation, so the later submit checks again.
     */
    public boolean canAcceptConsumptionCapture(boolean urgent) {
        if (!CONSUMPTION_ENABLED) {
            return false;
        }
        synchronized (lock) {
            int available = availableConsumptionSlotsLocked();
            return urgent ? available > 0 : available > URGENT_RESERVED_SLOTS;
        }
    }

    /**
     * Counts queued snapshots plus the one the worker is building, if any.
     */
    public int pendingBuildCount() {
        synchronized (lock) {
            return pendingSnapshots.size() + (workerBusy ? 1 : 0);
        }
    }

    public int completedConsumptionCount() {
        synchronized (lock) {
            return consumptionResults.size();
        }
    }

    public int availableConsumptionSlots() {
        synchronized (lock) {
            return availableConsumptionSlotsLocked();
        }
    }

    public boolean isWorkerBusy() {
        synchronized (lock) {
            return workerBusy;
        }
    }

    /**
     * Returns true at once if a consumption result is already waiting. It returns false without
     * waiting when the timeout is not positive, the worker is stopped, or nothing is queued or
     * building. Otherwise it waits once and reports whether a result arrived, so callers must
     * loop.
     */
    public boolean awaitConsumptionWork(long maxWaitNanos) throws InterruptedException {
        synchronized (lock) {
            if (!consumptionResults.isEmpty()) {
                return true;
            }
            if (maxWaitNanos <= 0L || !running || (!workerBusy && pendingSnapshots.isEmpty())) {
                return false;
            }
            // Object.wait takes millis plus a nanos part below one million. For example, 2_500_000
            // ns becomes 2 ms and 500_000 ns.
            long waitMillis = maxWaitNanos / 1_000_000L;
            int waitNanos = (int) (maxWaitNanos % 1_000_000L);
            // Waiting releases the lock so the worker can store its result. The worker's
            // notifyAll, a submit or a reset can wake it, as can the timeout, so the result map is
            // checked again.
            lock.wait(waitMillis, waitNanos);
            return !consumptionResults.isEmpty();
        }
    }

	public long workerThreadId() {
		synchronized (lock) {
			// Returns -1 until the first accepted submission has started the worker.
			return this.workerThread != null ? this.workerThread.getId() : -1L;
		}
	}

	public void registerConsumptionOwner(long generation) {
		// Non-positive generations mean "not submitted" and are ignored. Generations from before
		// the last world reset are not registered either.
		if (generation <= 0L) return;
		synchronized (this.lock) {
			if (generation >= this.oldestCurrentGeneration) {
				this.consumptionOwners.add(generation);
			}
		}
	}

	public void releaseConsumptionOwner(long generation) {
		if (generation <= 0L) return;
		synchronized (this.lock) {
			this.consumptionOwners.remove(generation);
		}
	}

	/**
	 * Only increments a counter; callers call it when they fall back from a stalled pipeline.
	 */
	public void recordStallFallback() {
		synchronized (this.lock) {
			this.totalStallFallbacks++;
		}
	}

	/**
	 * Every value is read in one locked section, so the counts agree with each other. The progress
	 * age is clamped at zero.
	 */
	public HealthSnapshot healthSnapshot() {
		synchronized (this.lock) {
			MultiDrawStagingBufferPool.Stats staging = this.stagingBufferPool.snapshot();
			long now = System.nanoTime();
			return new HealthSnapshot(
				this.worldEpoch,
				this.pendingSnapshots.size() + (this.workerBusy ? 1 : 0),
				this.consumptionResults.size(),
				availableConsumptionSlotsLocked(),
				this.consumptionOwners.size(),
				this.workerBusy,
				Math.max(0L, now - this.lastProgressNanos),
				isConsumptionPipelineStalledLocked(now),
				this.totalWorldResets,
				this.totalRendererCancellations,
				this.totalPipelineDrops,
				this.totalStallFallbacks,
				staging.totalHits,
				staging.totalMisses,
				staging.totalDrops,
				staging.leasedBuffers,
				staging.leasedBytes,
				staging.retainedBuffers,
				staging.retainedBytes,
				staging.maximumRetainedBytes
			);
		}
	}

	/**
	 * Reads only the pool's own snapshot and does not take this class's lock.
	 */
	public StagingBufferSnapshot stagingBufferSnapshot() {
		MultiDrawStagingBufferPool.Stats stats = this.stagingBufferPool.snapshot();
		return new StagingBufferSnapshot(
			stats.totalHits,
			stats.totalMisses,
			stats.totalDrops,
			stats.leasedBuffers,
			stats.leasedBytes,
			stats.retainedBuffers,
			stats.retainedBytes,
			stats.maximumRetainedBytes,
			stats.minimumCapacity,
			stats.maximumPooledCapacity
		);
	}

	/**
	 * Everything is collected under the lock and released after it, so buffer releases don't block
	 * other threads. A snapshot the worker is building right now is not touched here; the epoch
	 * bump makes the worker drop its result.
	 */
	public void resetForWorldChange() {
		ArrayDeque<MultiDrawMeshPrepSnapshot> droppedSnapshots = new ArrayDeque<>();
		ArrayDeque<MultiDrawMeshPrepResult> droppedResults = new ArrayDeque<>();
		int droppedSnapshotCount;
		int droppedResultCount;
		synchronized (this.lock) {
			this.worldEpoch++;
			// Every generation handed out from now on belongs to the new world; everything below
			// this value is treated as stale.
			this.oldestCurrentGeneration = this.nextGeneration;
			droppedSnapshots.addAll(this.pendingSnapshots);
			droppedSnapshotCount = this.pendingSnapshots.size();
			this.pendingSnapshots.clear();
			droppedResultCount = this.mainThreadResults.size()
				+ this.consumptionResults.size()
				+ this.completedResults.size();
			droppedResults.addAll(this.mainThreadResults.values());
			droppedResults.addAll(this.consumptionResults.values());
			droppedResults.addAll(this.completedResults);
			this.mainThreadResults.clear();
			this.consumptionResults.clear();
			this.completedResults.clear();
			this.consumptionOwners.clear();
			this.discardedConsumptionGenerations.clear();
			this.lastProgressNanos = System.nanoTime();
			this.totalWorldResets++;
			// Queued snapshots and stored results all count as pipeline drops.
			this.totalPipelineDrops += droppedResultCount + droppedSnapshotCount;
			this.mismatchLogCount = 0;
			// Wakes awaitConsumptionWork callers so they see the emptied maps instead of waiting
			// out their timeout.
			this.lock.notifyAll();
		}
		while (!droppedSnapshots.isEmpty()) {
			droppedSnapshots.removeFirst().worldSnapshot().releaseBuffers();
		}
		releaseResults(droppedResults);
		ClientProfilerState.recordAsyncMeshPrepWorldReset(droppedResultCount + droppedSnapshotCount);
	}

    public boolean isConsumptionPipelineStalled() {
        synchronized (lock) {
            return isConsumptionPipelineStalledLocked(System.nanoTime());
        }
    }

	/**
	 * A stall means the pipeline is full only because finished results are not being polled: no
	 * free slots, worker idle, queue empty, results waiting, and no progress for two seconds.
	 */
	private boolean isConsumptionPipelineStalledLocked(long now) {
		return this.running
			&& availableConsumptionSlotsLocked() <= 0
			&& !this.workerBusy
			&& this.pendingSnapshots.isEmpty()
			&& !this.consumptionResults.isEmpty()
			&& now - this.lastProgressNanos >= STALLED_PIPELINE_NANOS;
	}

    public boolean shouldCapture() {
        // Shadow captures only run with consumption off, shadow on and the profiler enabled.
        if (CONSUMPTION_ENABLED || !SHADOW_ENABLED || !ClientProfilerState.isProfilerEnabled()) {
            return false;
        }
        synchronized (lock) {
            boolean queueFull = pendingSnapshots.size() >= MAX_PENDING_SNAPSHOTS;
            // The queue state is recorded even when capture is allowed.
            ClientProfilerState.recordAsyncMeshPrepPendingQueue(pendingSnapshots.size(), queueFull);
            if (!running || queueFull) {
                ClientProfilerState.recordAsyncMeshPrepShadowSkipped();
                return false;
            }
        }
        return true;
    }

    public Capture tryBeginCapture(
            World world,
            int minX,
            int minY,
            int minZ,
            int sizeX,
            int sizeY,
            int sizeZ,
            int translationX,
            int translationZ,
            boolean lightmapEnabled,
            int initialLightmapCoordinate
    ) {
        // Snapshot volume; zero or negative sizes make the method return null.
        int blockCount = sizeX * sizeY * sizeZ;
        if (CONSUMPTION_ENABLED || !SHADOW_ENABLED || !ClientProfilerState.isProfilerEnabled() || blockCount <= 0) {
            return null;
        }

        return tryBeginCaptureInternal(
                world,
                minX,
                minY,
                minZ,
                sizeX,
                sizeY,
                sizeZ,
                translationX,
                translationZ,
                lightmapEnabled,
                initialLightmapCoordinate
        );
    }

    public Capture tryBeginConsumptionCapture(
            World world,
            int minX,
            int minY,
            int minZ,
            int sizeX,
            int sizeY,
            int sizeZ,
            int translationX,
            int translationZ,
            boolean lightmapEnabled,
            int initialLightmapCoordinate
    ) {
        return tryBeginConsumptionCapture(
            world,
            minX,
            minY,
            minZ,
            sizeX,
            sizeY,
            sizeZ,
            translationX,
            translationZ,
            lightmapEnabled,
            initialLightmapCoordinate,
            false
        );
    }

    /**
     * Returns null when consumption is off, the volume is empty, or no slot is free for this
     * urgency. Otherwise it captures the whole volume synchronously.
     */
    public Capture tryBeginConsumptionCapture(
            World world,
            int minX,
            int minY,
            int minZ,
            int sizeX,
            int sizeY,
            int sizeZ,
            int translationX,
            int translationZ,
            boolean lightmapEnabled,
            int initialLightmapCoordinate,
            boolean urgent
    ) {
        int blockCount = sizeX * sizeY * sizeZ;
        if (!CONSUMPTION_ENABLED || blockCount <= 0) {
            return null;
        }
        if (!canAcceptConsumptionCapture(urgent)) {
            return null;
        }

        return tryBeginCaptureInternal(
                world,
                minX,
                minY,
                minZ,
                sizeX,
                sizeY,
                sizeZ,
                translationX,
                translationZ,
                lightmapEnabled,
                initialLightmapCoordinate
        );
    }

    /**
     * Like tryBeginConsumptionCapture, but it starts the world copy and returns an
     * IncrementalCapture. The caller then drives it with advance until that returns a Capture.
     */
    public IncrementalCapture tryBeginIncrementalConsumptionCapture(
        World world,
        int minX,
        int minY,
        int minZ,
        int sizeX,
        int sizeY,
        int sizeZ,
        int translationX,
        int translationZ,
        boolean lightmapEnabled,
        int initialLightmapCoordinate,
        boolean urgent
    ) {
        int blockCount = sizeX * sizeY * sizeZ;
        if (!CONSUMPTION_ENABLED || blockCount <= 0 || !canAcceptConsumptionCapture(urgent)) {
            return null;
        }
        synchronized (this.lock) {
            int available = availableConsumptionSlotsLocked();
            // Same threshold as canAcceptConsumptionCapture, checked again under the lock so the
            // queue state can be recorded with it.
            boolean queueFull = urgent ? available <= 0 : available <= URGENT_RESERVED_SLOTS;
            ClientProfilerState.recordAsyncMeshPrepPendingQueue(this.pendingSnapshots.size(), queueFull);
            if (!this.running || queueFull) {
                return null;
            }
        }
        // Time spent in beginCapture is handed to the IncrementalCapture, which adds it to the
        // first slice it reports.
        long startNanos = System.nanoTime();
        MultiDrawWorldSnapshot.CaptureState captureState = MultiDrawWorldSnapshot.beginCapture(
            world,
            minX,
            minY,
            minZ,
            sizeX,
            sizeY,
            sizeZ
        );
        long initialNanos = System.nanoTime() - startNanos;
        return new IncrementalCapture(
            captureState,
            translationX,
            translationZ,
            lightmapEnabled,
            initialLightmapCoordinate,
            initialNanos
        );
    }

    private Capture tryBeginCaptureInternal(
            World world,
            int minX,
            int minY,
            int minZ,
            int sizeX,
            int sizeY,
            int sizeZ,
            int translationX,
            int translationZ,
            boolean lightmapEnabled,
            int initialLightmapCoordinate
    ) {
        // The queue is checked before the copy so a full queue skips the cost of capturing. submit
        // checks again, because the queue can fill in between.
        synchronized (lock) {
            boolean queueFull = pendingSnapshots.size() >= MAX_PENDING_SNAPSHOTS;
            ClientProfilerState.recordAsyncMeshPrepPendingQueue(pendingSnapshots.size(), queueFull);
            if (!running || queueFull) {
                ClientProfilerState.recordAsyncMeshPrepShadowSkipped();
                return null;
            }
        }

        // The world copy runs outside the lock and may take a while; its phase timings are
        // reported to the profiler.
        long startNanos = System.nanoTime();
        MultiDrawWorldSnapshot worldSnapshot = MultiDrawWorldSnapshot.capture(
                world,
                minX,
                minY,
                minZ,
                sizeX,
                sizeY,
                sizeZ
        );
        long snapshotNanos = System.nanoTime() - startNanos;
        Capture capture = new Capture(
                worldSnapshot,
                translationX,
                translationZ,
                lightmapEnabled,
                initialLightmapCoordinate
        );
        ClientProfilerState.recordAsyncMeshPrepSnapshot(
                snapshotNanos,
                worldSnapshot.bufferAcquireTimeNanos(),
                worldSnapshot.setupTimeNanos(),
                worldSnapshot.chunkLookupTimeNanos(),
                worldSnapshot.climateCopyTimeNanos(),
                worldSnapshot.blockCopyTimeNanos()
        );
        return capture;
    }

    /**
     * Shadow path: a rejected capture is released here, so the caller must not use it after this
     * call.
     */
    public void submit(Capture capture) {
        if (capture == null) {
            return;
        }

        synchronized (lock) {
            boolean queueFull = pendingSnapshots.size() >= MAX_PENDING_SNAPSHOTS;
            ClientProfilerState.recordAsyncMeshPrepPendingQueue(pendingSnapshots.size(), queueFull);
            if (!running || queueFull) {
                ClientProfilerState.recordAsyncMeshPrepShadowSkipped();
                capture.release();
                return;
            }

            // Generations increase by one per accepted submission, across both modes.
            long generation = nextGeneration++;
            MultiDrawMeshPrepSnapshot meshSnapshot = new MultiDrawMeshPrepSnapshot(
                    generation,
                    worldEpoch,
                    capture.takeWorldSnapshot(),
                    capture.translationX,
                    capture.translationZ,
                    capture.lightmapEnabled,
                    capture.initialLightmapCoordinate,
                    false
            );
            // The caller's own result is built now from what it recorded. recordBlock and
            // recordMesh must therefore run before submit, and later calls throw.
            mainThreadResults.put(generation, capture.resultBuilder.build(generation, 0L, true));
            trimMainResultsLocked();
            // The worker is started before queuing so the notifyAll below has a thread to wake.
            ensureWorkerStartedLocked();
            pendingSnapshots.addLast(meshSnapshot);
            this.lastProgressNanos = System.nanoTime();
            ClientProfilerState.recordAsyncMeshPrepPendingQueue(pendingSnapshots.size(), false);
            lock.notifyAll();
            ClientProfilerState.recordAsyncMeshPrepShadowSubmitted();
        }
    }

    public long submitForConsumption(Capture capture) {
        return submitForConsumption(capture, false);
    }

    /**
     * Returns the generation to poll later, or 0 when the capture was refused. A refused capture
     * is always released. Captures with tile entities are refused outright.
     */
    public long submitForConsumption(Capture capture, boolean urgent) {
        if (capture == null) {
            return 0L;
        }
        if (!CONSUMPTION_ENABLED || !capture.isSafeForConsumption()) {
            capture.release();
            return 0L;
        }

        synchronized (lock) {
            int available = availableConsumptionSlotsLocked();
            // For example, with one free slot only urgent work fits, because the last slot is kept
            // for it.
            boolean queueFull = urgent ? available <= 0 : available <= URGENT_RESERVED_SLOTS;
            ClientProfilerState.recordAsyncMeshPrepPendingQueue(pendingSnapshots.size(), queueFull);
            if (!running || queueFull) {
                ClientProfilerState.recordAsyncMeshPrepShadowSkipped();
                capture.release();
                return 0L;
            }

            long generation = nextGeneration++;
            MultiDrawMeshPrepSnapshot meshSnapshot = new MultiDrawMeshPrepSnapshot(
                    generation,
                    worldEpoch,
                    capture.takeWorldSnapshot(),
                    capture.translationX,
                    capture.translationZ,
                    capture.lightmapEnabled,
                    capture.initialLightmapCoordinate,
                    true
            );
            ensureWorkerStartedLocked();
            if (urgent) {
                // Urgent snapshots jump the queue and are the next one the worker takes.
                pendingSnapshots.addFirst(meshSnapshot);
            } else {
                pendingSnapshots.addLast(meshSnapshot);
            }
            this.lastProgressNanos = System.nanoTime();
            ClientProfilerState.recordAsyncMeshPrepPendingQueue(pendingSnapshots.size(), false);
            lock.notifyAll();
            ClientProfilerState.recordAsyncMeshPrepShadowSubmitted();
            return generation;
        }
    }

    /**
     * Hands over ownership of a finished result and removes it from the pipeline. It returns null
     * while the result is still queued or building, after cancellation, or after a reset.
     */
    public ConsumptionResult pollConsumptionResult(long generation) {
        if (generation <= 0L) {
            return null;
        }

        synchronized (lock) {
            MultiDrawMeshPrepResult result = consumptionResults.remove(generation);
            if (result == null) {
                return null;
            }
            this.lastProgressNanos = System.nanoTime();
            return new ConsumptionResult(result);
        }
    }

    /**
     * Cancels a consumption generation wherever it is: a stored result is released, a queued
     * snapshot is removed and its buffers released, and a build in progress is marked so the
     * worker drops it. The cancellation is counted even when the generation is stale or already
     * polled.
     */
    public void discardConsumptionResult(long generation) {
        if (generation <= 0L) {
            return;
        }
		MultiDrawMeshPrepResult removed = null;
		MultiDrawMeshPrepSnapshot cancelledSnapshot = null;
		ClientProfilerState.recordAsyncMeshPrepRendererCancellation();
		synchronized (this.lock) {
			Long owner = generation;
			this.totalRendererCancellations++;
			this.consumptionOwners.remove(owner);
			// Generations from before the last reset were already dropped by the reset, so there
			// is nothing left to remove.
			if (generation < this.oldestCurrentGeneration) {
				return;
			}
			removed = this.consumptionResults.remove(owner);
			if (removed == null) {
				for (Iterator<MultiDrawMeshPrepSnapshot> iterator = this.pendingSnapshots.iterator(); iterator.hasNext(); ) {
					MultiDrawMeshPrepSnapshot snapshot = iterator.next();
					if (snapshot.generation() == generation) {
						iterator.remove();
						cancelledSnapshot = snapshot;
						ClientProfilerState.recordAsyncMeshPrepPendingQueue(this.pendingSnapshots.size(), false);
						this.lastProgressNanos = System.nanoTime();
						this.totalPipelineDrops++;
						break;
					}
				}
				// If the worker is building this generation now, the marker makes it throw the
				// result away on completion.
				if (cancelledSnapshot == null && this.workerGeneration == generation) {
					this.discardedConsumptionGenerations.add(owner);
				}
			} else {
				this.lastProgressNanos = System.nanoTime();
				this.totalPipelineDrops++;
			}
		}
		// Releases happen after the lock is dropped.
		if (removed != null) {
			removed.releaseMesh();
		}
		if (cancelledSnapshot != null) {
			cancelledSnapshot.worldSnapshot().releaseBuffers();
		}
	}

    /**
     * Pairs each worker shadow result with the caller's result for the same generation and records
     * the comparison. It runs until the completed queue is empty and releases every worker mesh.
     */
    public void drainCompletedComparisons() {
        while (true) {
            MultiDrawMeshPrepResult result;
            MultiDrawMeshPrepResult mainResult = null;
            synchronized (lock) {
                result = completedResults.pollFirst();
                if (result == null) {
                    return;
                }
                // Removing the caller's result here means each pair is compared only once.
                mainResult = mainThreadResults.remove(result.generation());
            }

            try {
                // No caller result exists, for example because trimming already evicted it, so
                // this is recorded as a missing comparison with zero main candidates.
                if (mainResult == null) {
                    ClientProfilerState.recordAsyncMeshPrepShadowComparison(
                        result.workerNanos(),
                        result.candidateCount(),
                        0,
                        false,
                        true,
                        !result.isComplete()
                    );
                    continue;
                }

                boolean exactMatch = result.matches(mainResult);
                // Only the first MISMATCH_LOG_LIMIT mismatches since the last reset are logged;
                // every mismatch is still counted.
                if (!exactMatch && mismatchLogCount < MISMATCH_LOG_LIMIT) {
                    mismatchLogCount++;
                    LOGGER.warn(
                        "Async MultiDraw mesh-prep mismatch for generation {} (worker candidates={}, main candidates={}, complete={})",
                        result.generation(),
                        result.candidateCount(),
                        mainResult.candidateCount(),
                        result.isComplete()
                    );
                    LOGGER.warn(
                        "Async MultiDraw mesh mismatch details for generation {} (worker vertices={}/{}, main vertices={}/{}, worker hash={}/{}, main hash={}/{}, tileEntities={})",
                        result.generation(),
                        result.solidVertices(),
                        result.translucentVertices(),
                        mainResult.solidVertices(),
                        mainResult.translucentVertices(),
                        Long.toHexString(result.solidHash()),
                        Long.toHexString(result.translucentHash()),
                        Long.toHexString(mainResult.solidHash()),
                        Long.toHexString(mainResult.translucentHash()),
                        result.containsTileEntities()
                    );
                }
                ClientProfilerState.recordAsyncMeshPrepShadowComparison(
                    result.workerNanos(),
                    result.candidateCount(),
                    mainResult.candidateCount(),
                    exactMatch,
                    false,
                    !result.isComplete()
                );
            } finally {
                // The worker mesh is released whether the comparison succeeded or threw.
                result.releaseMesh();
            }
        }
    }

	private void ensureWorkerStartedLocked() {
		if (this.workerThread != null) {
			return;
		}
		this.workerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				AsyncMultiDrawMeshPrep.this.workerLoop();
			}
		}, "Chandlers MultiDraw Mesh Prep");
		// As a daemon thread it does not keep the JVM alive at exit.
		this.workerThread.setDaemon(true);
		this.workerThread.start();
	}

	/**
	 * Takes snapshots in queue order, builds each one outside the lock, then files the result
	 * under the lock according to mode and epoch. A single build context is reused for every
	 * snapshot on this thread.
	 */
	private void workerLoop() {
		MultiDrawMeshBuildContext buildContext = new MultiDrawMeshBuildContext();
		while (true) {
			MultiDrawMeshPrepSnapshot snapshot;
			synchronized (this.lock) {
				// The condition is re-checked after every wake, including interrupts, which are
				// swallowed.
				while (this.running && this.pendingSnapshots.isEmpty()) {
					try {
						this.lock.wait();
					} catch (InterruptedException ignored) {
					}
				}
				if (!this.running) {
					return;
				}
				snapshot = this.pendingSnapshots.removeFirst();
				this.workerBusy = true;
				this.workerGeneration = snapshot.generation();
			}

			MultiDrawMeshPrepResult result;
			try {
				result = buildShadowMesh(snapshot, buildContext);
			} catch (Throwable throwable) {
				LOGGER.warn("Async MultiDraw mesh-prep pass failed", throwable);
				// A failed build still produces a result, marked incomplete, so consumers and
				// comparisons see isComplete false instead of never getting a result.
				result = new MultiDrawMeshPrepResult.Builder().build(snapshot.generation(), 0L, false);
			} finally {
				// Snapshot buffers are released whether the build succeeded or threw.
				snapshot.worldSnapshot().releaseBuffers();
			}

			boolean retainedResult = false;
			synchronized (this.lock) {
				this.workerBusy = false;
				this.workerGeneration = 0L;
				this.lastProgressNanos = System.nanoTime();
				// The world changed during the build; the result is dropped rather than stored
				// among the new world's results.
				if (snapshot.worldEpoch() != this.worldEpoch) {
					this.totalPipelineDrops++;
					ClientProfilerState.recordAsyncMeshPrepOrphanedResultsDropped(1);
				} else if (!snapshot.consumption()) {
					this.completedResults.addLast(result);
					retainedResult = true;
				} else {
					Long owner = result.generation();
					// Removing the marker both drops this result and keeps the set from growing.
					if (this.discardedConsumptionGenerations.remove(owner)) {
						this.totalPipelineDrops++;
					} else {
						this.consumptionResults.put(owner, result);
						trimConsumptionResultsLocked();
						retainedResult = true;
					}
				}
				this.lock.notifyAll();
			}
			// Results that were not stored are released outside the lock.
			if (!retainedResult) {
				result.releaseMesh();
			}
		}
	}

    /**
     * Free slots are the lower of queue room and total pipeline room. With the defaults, 4 queued,
     * worker busy and 20 results waiting gives min(12, 32 - 25) = 7. With 26 results waiting the
     * answer is 1, which only an urgent capture can use.
     */
    private int availableConsumptionSlotsLocked() {
		if (!this.running) {
			return 0;
		}
		int pendingCapacity = MAX_PENDING_SNAPSHOTS - this.pendingSnapshots.size();
		int pipelineDepth = this.pendingSnapshots.size() + this.consumptionResults.size() + (this.workerBusy ? 1 : 0);
		int pipelineCapacity = MAX_CONSUMPTION_PIPELINE_DEPTH - pipelineDepth;
		return Math.max(0, Math.min(pendingCapacity, pipelineCapacity));
	}

	/**
	 * Immutable copy of the pipeline and staging-pool counters, filled by healthSnapshot under the
	 * lock.
	 */
	public static final class HealthSnapshot {
		public final long epoch;
		public final int pending;
		public final int completed;
		public final int available;
		public final int owners;
		public final boolean workerBusy;
		public final long progressAgeNanos;
		public final boolean stalled;
		public final long totalWorldResets;
		public final long totalRendererCancellations;
		public final long totalPipelineDrops;
		public final long totalStallFallbacks;
		public final long stagingHits;
		public final long stagingMisses;
		public final long stagingDrops;
		public final int stagingLeasedBuffers;
		public final long stagingLeasedBytes;
		public final int stagingRetainedBuffers;
		public final long stagingRetainedBytes;
		public final long stagingMaximumRetainedBytes;

		private HealthSnapshot(
			long epoch,
			int pending,
			int completed,
			int available,
			int owners,
			boolean workerBusy,
			long progressAgeNanos,
			boolean stalled,
			long totalWorldResets,
			long totalRendererCancellations,
			long totalPipelineDrops,
			long totalStallFallbacks,
			long stagingHits,
			long stagingMisses,
			long stagingDrops,
			int stagingLeasedBuffers,
			long stagingLeasedBytes,
			int stagingRetainedBuffers,
			long stagingRetainedBytes,
			long stagingMaximumRetainedBytes
		) {
			this.epoch = epoch;
			this.pending = pending;
			this.completed = completed;
			this.available = available;
			this.owners = owners;
			this.workerBusy = workerBusy;
			this.progressAgeNanos = progressAgeNanos;
			this.stalled = stalled;
			this.totalWorldResets = totalWorldResets;
			this.totalRendererCancellations = totalRendererCancellations;
			this.totalPipelineDrops = totalPipelineDrops;
			this.totalStallFallbacks = totalStallFallbacks;
			this.stagingHits = stagingHits;
			this.stagingMisses = stagingMisses;
			this.stagingDrops = stagingDrops;
			this.stagingLeasedBuffers = stagingLeasedBuffers;
			this.stagingLeasedBytes = stagingLeasedBytes;
			this.stagingRetainedBuffers = stagingRetainedBuffers;
			this.stagingRetainedBytes = stagingRetainedBytes;
			this.stagingMaximumRetainedBytes = stagingMaximumRetainedBytes;
		}
	}

	/**
	 * Immutable copy of the staging pool's counters and capacity limits.
	 */
	public static final class StagingBufferSnapshot {
		public final long totalHits;
		public final long totalMisses;
		public final long totalDrops;
		public final int leasedBuffers;
		public final long leasedBytes;
		public final int retainedBuffers;
		public final long retainedBytes;
		public final long maximumRetainedBytes;
		public final int minimumCapacity;
		public final int maximumPooledCapacity;

		private StagingBufferSnapshot(
			long totalHits,
			long totalMisses,
			long totalDrops,
			int leasedBuffers,
			long leasedBytes,
			int retainedBuffers,
			long retainedBytes,
			long maximumRetainedBytes,
			int minimumCapacity,
			int maximumPooledCapacity
		) {
			this.totalHits = totalHits;
			this.totalMisses = totalMisses;
			this.totalDrops = totalDrops;
			this.leasedBuffers = leasedBuffers;
			this.leasedBytes = leasedBytes;
			this.retainedBuffers = retainedBuffers;
			this.retainedBytes = retainedBytes;
			this.maximumRetainedBytes = maximumRetainedBytes;
			this.minimumCapacity = minimumCapacity;
			this.maximumPooledCapacity = maximumPooledCapacity;
		}
	}

    /**
     * Builds one snapshot's mesh in two passes on the worker's tessellator. Layer-0 blocks are
     * drawn as they are found and layer-1 blocks afterwards, each pass finished into a pooled
     * staging buffer. Blocks of any other layer are recorded but not drawn.
     */
    private MultiDrawMeshPrepResult buildShadowMesh(
            MultiDrawMeshPrepSnapshot snapshot,
            MultiDrawMeshBuildContext buildContext
    ) {
        long startNanos = System.nanoTime();
        MultiDrawMeshPrepResult.Builder resultBuilder = new MultiDrawMeshPrepResult.Builder();
        resultBuilder.recordSnapshot(snapshot.worldSnapshot());
        // The lit-chunk flag is cleared before rendering so the mesh receives only what this build
        // touched.
        snapshot.worldSnapshot().resetAccessedLitChunk();
        BlockModelDispatcher dispatcher = BlockModelDispatcher.getInstance();
        Block<?>[] blocksList = Blocks.blocksList;
        MultiDrawStagingBufferPool.Lease solidStagingBuffer = null;
        MultiDrawStagingBufferPool.Lease translucentStagingBuffer = null;
        boolean releaseStagingBuffers = true;
        try {
            boolean rendered0 = false;
            boolean rendered1 = false;

            // The scope is closed in the finally below even if a block fails to render.
            BlockRenderContext.Scope renderScope = buildContext.open(snapshot.worldSnapshot());
            try {
                TessellatorStandard tessellator = buildContext.tessellator();
                RenderBlocks renderBlocks = buildContext.renderBlocks();
                // Layer-1 block indices are stored because that pass can start only after the
                // solid pass has finished with the tessellator.
                int[] renderPass1Slots = buildContext.translucentCandidates(snapshot.blockCount());
                int renderPass1Count = 0;
                boolean renderPass0Started = false;
                for (int localIndex = 0; localIndex < snapshot.blockCount(); ++localIndex) {
                    int blockId = snapshot.blockIdAt(localIndex);
                    // Block ids of zero or less are skipped and are neither recorded nor rendered.
                    if (blockId <= 0) {
                        continue;
                    }

                    Block<?> block = blocksList[blockId];
                    BlockModel<?> blockModel = dispatcher.getDispatch(block);
                    int renderLayer = blockModel.renderLayer();
                    resultBuilder.record(localIndex, blockId, renderLayer);
                    if (renderLayer == 0) {
                        // The solid pass begins only when the first layer-0 block is found, so a
                        // volume without solid blocks gets no solid buffer.
                        if (!renderPass0Started) {
                            renderPass0Started = true;
                            startDrawing(tessellator, snapshot);
                        }
                        rendered0 |= renderBlock(
                                tessellator,
                                renderBlocks,
                                blockModel,
                                snapshot.worldSnapshot().coreXAt(localIndex),
                                snapshot.worldSnapshot().coreYAt(localIndex),
                                snapshot.worldSnapshot().coreZAt(localIndex)
                        );
                    } else if (renderLayer == 1) {
                        renderPass1Slots[renderPass1Count++] = localIndex;
                    }
                }
                if (renderPass0Started) {
                    // The translation is reset after finishing so the next pass or build starts
                    // from zero.
                    solidStagingBuffer = MultiDrawVertexData.finishPooledMeshPass(tessellator, this.stagingBufferPool);
                    tessellator.setTranslation(0.0, 0.0, 0.0);
                }

                if (renderPass1Count > 0) {
                    startDrawing(tessellator, snapshot);
                    for (int i = 0; i < renderPass1Count; ++i) {
                        int localIndex = renderPass1Slots[i];
                        int blockId = snapshot.blockIdAt(localIndex);
                        BlockModel<?> blockModel = dispatcher.getDispatch(blocksList[blockId]);
                        // The layer is read again from the dispatcher; only blocks still on layer
                        // 1 are drawn.
                        if (blockModel.renderLayer() == 1) {
                            rendered1 |= renderBlock(
                                    tessellator,
                                    renderBlocks,
                                    blockModel,
                                    snapshot.worldSnapshot().coreXAt(localIndex),
                                    snapshot.worldSnapshot().coreYAt(localIndex),
                                    snapshot.worldSnapshot().coreZAt(localIndex)
                            );
                        }
                    }
                    translucentStagingBuffer = MultiDrawVertexData.finishPooledMeshPass(tessellator, this.stagingBufferPool);
                    tessellator.setTranslation(0.0, 0.0, 0.0);
                }
            } finally {
                renderScope.close();
            }

            MultiDrawChunkMesh shadowMesh = new MultiDrawChunkMesh(
                solidStagingBuffer,
                translucentStagingBuffer,
                rendered0,
                rendered1,
                Collections.emptyList(),
                snapshot.worldSnapshot().accessedLitChunk()
            );
            // Shadow meshes are needed only for what the builder records about them, so their
            // staging buffers are released at once. Consumption meshes keep theirs for the caller.
            boolean retainMesh = snapshot.consumption();
            resultBuilder.recordMesh(shadowMesh, retainMesh);
            MultiDrawMeshPrepResult result = resultBuilder.build(snapshot.generation(), System.nanoTime() - startNanos, true);
            if (!retainMesh) {
                shadowMesh.releaseStagingBuffers();
            }
            // From here the buffers belong to the mesh or were already released, so the finally
            // must not release them again.
            releaseStagingBuffers = false;
            return result;
        } finally {
            // Reached with the flag still set only when something threw, in which case any leased
            // buffers go back to the pool.
            if (releaseStagingBuffers) {
                if (solidStagingBuffer != null) {
                    solidStagingBuffer.release();
                }
                if (translucentStagingBuffer != null) {
                    translucentStagingBuffer.release();
                }
            }
        }
    }

    /**
     * Resets the tessellator for one pass: the chunk translation, the lightmap coordinate when
     * lightmapping is on, white colour and zero UV.
     */
    private static void startDrawing(TessellatorStandard tessellator, MultiDrawMeshPrepSnapshot snapshot) {
        tessellator.startDrawingQuads();
        tessellator.setTranslation(snapshot.translationX(), 0.0, snapshot.translationZ());
        if (snapshot.lightmapEnabled()) {
            tessellator.setLightmapCoord(snapshot.initialLightmapCoordinate());
        }
        tessellator.setColorRGBA(255, 255, 255, 255);
        tessellator.setTextureUV(0.0, 0.0);
    }

    private static boolean renderBlock(
            TessellatorStandard tessellator,
            RenderBlocks renderBlocks,
            BlockModel<?> blockModel,
            int x,
            int y,
            int z
    ) {
        return BlockRenderContext.renderBlock(tessellator, renderBlocks, blockModel, x, y, z);
    }

    /**
     * LinkedHashMap iteration starts at the oldest generation, so each loop evicts the oldest
     * entry and releases its mesh.
     */
    private void trimMainResultsLocked() {
        while (mainThreadResults.size() > MAX_RETAINED_MAIN_RESULTS) {
            Iterator<Long> iterator = mainThreadResults.keySet().iterator();
            if (!iterator.hasNext()) {
                break;
            }
            Long generation = iterator.next();
            // The value is read before iterator.remove because the removal does not return it.
            MultiDrawMeshPrepResult removed = mainThreadResults.get(generation);
            iterator.remove();
            if (removed != null) {
                removed.releaseMesh();
            }
        }
    }

    private void trimConsumptionResultsLocked() {
        while (consumptionResults.size() > MAX_RETAINED_COMPLETED_RESULTS) {
            Iterator<Long> iterator = consumptionResults.keySet().iterator();
            if (!iterator.hasNext()) {
                break;
            }
            Long generation = iterator.next();
            MultiDrawMeshPrepResult removed = consumptionResults.get(generation);
            iterator.remove();
            if (removed != null) {
                removed.releaseMesh();
            }
        }
    }

    /**
     * Empties the deque, releasing each result in order.
     */
    private static void releaseResults(ArrayDeque<MultiDrawMeshPrepResult> results) {
        while (!results.isEmpty()) {
            results.removeFirst().releaseMesh();
        }
    }

    /**
     * Copies a volume across several calls to advance, each limited to the slice budget, then
     * yields a Capture for submitForConsumption. It reports each slice's timing deltas to the
     * profiler, and its methods are synchronized on the instance.
     */
    public static final class IncrementalCapture {
        private MultiDrawWorldSnapshot.CaptureState state;
        private final int translationX;
        private final int translationZ;
        private final boolean lightmapEnabled;
        private final int initialLightmapCoordinate;
        /**
         * Time spent in beginCapture, added to the first reported slice and then zeroed.
         */
        private long unreportedInitialNanos;
        /**
         * Cumulative timer values already reported; recordSlice sends only the growth since the
         * previous report.
         */
        private long recordedPoolNanos;
        private long recordedSetupNanos;
        private long recordedLookupNanos;
        private long recordedClimateNanos;
        private long recordedCopyNanos;
        /**
         * Only true while advance holds this monitor, so release sees it only when called
         * re-entrantly on the same thread. It then defers the release to advance's finally.
         */
        private boolean advancing;
        private boolean releaseRequested;

        private IncrementalCapture(
            MultiDrawWorldSnapshot.CaptureState state,
            int translationX,
            int translationZ,
            boolean lightmapEnabled,
            int initialLightmapCoordinate,
            long initialNanos
        ) {
            this.state = state;
            this.translationX = translationX;
            this.translationZ = translationZ;
            this.lightmapEnabled = lightmapEnabled;
            this.initialLightmapCoordinate = initialLightmapCoordinate;
            this.unreportedInitialNanos = Math.max(0L, initialNanos);
        }

        /**
         * Returns null while the copy is unfinished or was cancelled, and a Capture once it
         * completes. Calling it after completion or release throws. On a failed slice the state is
         * released and the exception rethrown.
         */
        public synchronized Capture advance() {
            if (this.state == null) {
                throw new IllegalStateException("Incremental mesh snapshot already finished");
            }
            MultiDrawWorldSnapshot.CaptureState activeState = this.state;
            this.advancing = true;
            long startNanos = System.nanoTime();
            try {
                boolean complete;
                try {
                    complete = activeState.advance(INCREMENTAL_CAPTURE_SLICE_NANOS);
                } catch (RuntimeException exception) {
                    long failedSliceNanos = System.nanoTime() - startNanos + this.unreportedInitialNanos;
                    this.unreportedInitialNanos = 0L;
                    try {
                        // A metrics failure is attached to the original exception so it does not
                        // hide the cause.
                        this.recordSlice(activeState, failedSliceNanos, false);
                    } catch (RuntimeException metricsException) {
                        exception.addSuppressed(metricsException);
                    }
                    activeState.release();
                    if (this.state == activeState) {
                        this.state = null;
                    }
                    throw exception;
                }
                long sliceNanos = System.nanoTime() - startNanos;
                sliceNanos += this.unreportedInitialNanos;
                this.unreportedInitialNanos = 0L;
                // A release requested during this slice counts as a cancellation even if the copy
                // finished.
                boolean cancelled = this.releaseRequested || this.state != activeState;
                this.recordSlice(activeState, sliceNanos, complete && !cancelled);
                if (cancelled || !complete) {
                    return null;
                }
                MultiDrawWorldSnapshot snapshot = activeState.finish();
                this.state = null;
                return new Capture(
                    snapshot,
                    this.translationX,
                    this.translationZ,
                    this.lightmapEnabled,
                    this.initialLightmapCoordinate
                );
            } finally {
                this.advancing = false;
                // A deferred release is carried out here, after the slice, by releasing whatever
                // state is still held.
                if (this.releaseRequested) {
                    this.releaseRequested = false;
                    if (this.state != null) {
                        this.state.release();
                        this.state = null;
                    }
                }
            }
        }

        /**
         * Safe to call twice or after completion, since null state returns at once. Unreported
         * setup time is still recorded before the state is released.
         */
        public synchronized void release() {
            if (this.state == null) {
                return;
            }
            if (this.advancing) {
                this.releaseRequested = true;
                return;
            }
			MultiDrawWorldSnapshot.CaptureState activeState = this.state;
			try {
				if (this.unreportedInitialNanos > 0L) {
					this.recordSlice(activeState, this.unreportedInitialNanos, false);
				}
			} finally {
				this.unreportedInitialNanos = 0L;
                activeState.release();
                if (this.state == activeState) {
                    this.state = null;
                }
            }
        }

        /**
         * Reports slice time plus each phase's growth since the last report, clamped at zero. For
         * example, copy timers of 300 µs and then 700 µs report 300 and 400.
         */
        private void recordSlice(
            MultiDrawWorldSnapshot.CaptureState captureState,
            long sliceNanos,
            boolean complete
        ) {
            MultiDrawWorldSnapshot snapshot = captureState.snapshotForMetrics();
            long poolNanos = snapshot.bufferAcquireTimeNanos();
            long setupNanos = snapshot.setupTimeNanos();
            long lookupNanos = snapshot.chunkLookupTimeNanos();
            long climateNanos = snapshot.climateCopyTimeNanos();
            long copyNanos = snapshot.blockCopyTimeNanos();
            ClientProfilerState.recordAsyncMeshPrepSnapshot(
                sliceNanos,
                Math.max(0L, poolNanos - this.recordedPoolNanos),
                Math.max(0L, setupNanos - this.recordedSetupNanos),
                Math.max(0L, lookupNanos - this.recordedLookupNanos),
                Math.max(0L, climateNanos - this.recordedClimateNanos),
                Math.max(0L, copyNanos - this.recordedCopyNanos)
            );
            ClientProfilerState.recordAsyncMeshPrepSnapshotSlice(sliceNanos, complete);
            this.recordedPoolNanos = poolNanos;
            this.recordedSetupNanos = setupNanos;
            this.recordedLookupNanos = lookupNanos;
            this.recordedClimateNanos = climateNanos;
            this.recordedCopyNanos = copyNanos;
        }
    }

    /**
     * Holds one captured snapshot and its draw settings until it is submitted or released. In
     * shadow mode it also gathers the caller's own block and mesh records for later comparison.
     */
    public static final class Capture {
        private MultiDrawWorldSnapshot worldSnapshot;
        private final int translationX;
        private final int translationZ;
        private final boolean lightmapEnabled;
        private final int initialLightmapCoordinate;
        /**
         * Records from the caller in shadow mode; submit builds the caller's result from them.
         */
        private final MultiDrawMeshPrepResult.Builder resultBuilder = new MultiDrawMeshPrepResult.Builder();

        private Capture(
                MultiDrawWorldSnapshot worldSnapshot,
                int translationX,
                int translationZ,
                boolean lightmapEnabled,
                int initialLightmapCoordinate
        ) {
            this.worldSnapshot = worldSnapshot;
            this.resultBuilder.recordSnapshot(worldSnapshot);
            this.translationX = translationX;
            this.translationZ = translationZ;
            this.lightmapEnabled = lightmapEnabled;
            this.initialLightmapCoordinate = initialLightmapCoordinate;
        }

        /**
         * Throws once the snapshot has been taken by submit or released.
         */
        public void recordBlock(int localIndex, int blockId, int renderPass) {
            if (worldSnapshot == null) {
                throw new IllegalStateException("Mesh-prep capture already submitted");
            }
            resultBuilder.record(localIndex, blockId, renderPass);
        }

        /**
         * Records the mesh without retaining it; only what the builder extracts is kept.
         */
        public void recordMesh(MultiDrawChunkMesh mesh) {
            if (worldSnapshot == null) {
                throw new IllegalStateException("Mesh-prep capture already submitted");
            }
            resultBuilder.recordMesh(mesh, false);
        }

        /**
         * Captures containing tile entities are refused by submitForConsumption.
         */
        public boolean isSafeForConsumption() {
            return worldSnapshot != null && !worldSnapshot.containsTileEntities();
        }

        /**
         * Idempotent: after the first call the snapshot reference is null and later calls do
         * nothing.
         */
        public void release() {
            if (worldSnapshot != null) {
                worldSnapshot.releaseBuffers();
                worldSnapshot = null;
            }
        }

        /**
         * Hands the snapshot to the queued job exactly once; every later record or take call
         * throws.
         */
        private MultiDrawWorldSnapshot takeWorldSnapshot() {
            if (worldSnapshot == null) {
                throw new IllegalStateException("Mesh-prep capture already submitted");
            }
            MultiDrawWorldSnapshot capturedSnapshot = worldSnapshot;
            worldSnapshot = null;
            return capturedSnapshot;
        }
    }

    /**
     * Wraps a result that pollConsumptionResult has removed from the pipeline. Nothing in this
     * class releases it afterwards, so the caller must call release.
     */
    public static final class ConsumptionResult {
        private final MultiDrawMeshPrepResult result;

        private ConsumptionResult(MultiDrawMeshPrepResult result) {
            this.result = result;
        }

        public boolean isComplete() {
            return result.isComplete();
        }

        /**
         * The mesh should be used only when the build completed, saw no tile entities and produced
         * a mesh.
         */
        public boolean isSafeForConsumption() {
            return result.isComplete() && !result.containsTileEntities() && result.shadowMesh() != null;
        }

        public MultiDrawChunkMesh mesh() {
            return result.shadowMesh();
        }

        /**
         * Releases the wrapped result's mesh.
         */
        public void release() {
            result.releaseMesh();
        }

        public long workerNanos() {
            return result.workerNanos();
        }

        public int candidateCount() {
            return result.candidateCount();
        }
    }
}
