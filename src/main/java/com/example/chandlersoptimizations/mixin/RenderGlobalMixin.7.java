package com.example.chandlersoptimizations.mixin;

import com.example.chandlersoptimizations.client.ClientProfilerState;
import com.example.chandlersoptimizations.client.ClientToggleState;
import com.example.chandlersoptimizations.client.RenderGlobalDiscoveryAccess;
import com.example.chandlersoptimizations.client.chunk.ChunkUpdateCoordinator;
import com.example.chandlersoptimizations.client.chunk.IdleChunkWorkAccess;
import com.example.chandlersoptimizations.client.chunk.PrioritizedChunkScheduler;
import com.example.chandlersoptimizations.client.chunk.RendererUpdateQueue;
import com.example.chandlersoptimizations.client.terrain.AsyncMultiDrawMeshPrep;
import com.example.chandlersoptimizations.client.terrain.AsyncMultiDrawRebuildAccess;
import com.example.chandlersoptimizations.client.terrain.MultiDrawRemovalBatch;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.render.ChunkRendererComparator;
import net.minecraft.client.render.RenderGlobal;
import net.minecraft.client.render.camera.ICamera;
import net.minecraft.client.render.terrain.ChunkRenderer;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Mixin(RenderGlobal.class)
public abstract class RenderGlobalMixin implements RenderGlobalDiscoveryAccess, IdleChunkWorkAccess, ChunkUpdateCoordinator.Context {
	/**
	 * Each Math.max floor applies to the system property too, so a limit set to 5 still gives 12.
	 */
	@Unique private static final int IDLE_CHUNK_REBUILD_LIMIT = Math.max(12, Integer.getInteger("chandlersoptimizations.idleChunkRebuildLimit", 256));

	@Unique private static final long IDLE_CHUNK_DEADLINE_HEADROOM_NANOS = Math.max(250_000L,
			Long.getLong("chandlersoptimizations.idleChunkDeadlineHeadroomNanos", 750_000L));
	@Unique private static final long IDLE_CHUNK_WORKER_WAIT_QUANTUM_NANOS = Math.max(100_000L,
			Long.getLong("chandlersoptimizations.idleChunkWorkerWaitQuantumNanos", 500_000L));
	/**
	 * Caps the idle estimate so one slow sample cannot stop idle work for good.
	 */
	@Unique private static final long IDLE_CHUNK_OPERATION_ESTIMATE_CEILING_NANOS = Math.max(1_000_000L,
			Long.getLong("chandlersoptimizations.idleChunkOperationEstimateCeilingNanos", 8_000_000L));

	@Unique private static final int GRID_CLEANUP_DRAIN_LIMIT = Math.max(1, Integer.getInteger(
			"chandlersoptimizations.gridCleanupDrainLimit", 4));

	@Unique private static final long GRID_CLEANUP_DRAIN_BUDGET_NANOS = Math.max(100_000L, Long.getLong(
			"chandlersoptimizations.gridCleanupDrainBudgetNanos", 500_000L));

	/**
	 * Zero makes every urgent renderer eligible for the synchronous fallback at once.
	 */
	@Unique private static final long URGENT_BLOCK_UPDATE_FALLBACK_NANOS = Math.max(0L,
			Long.getLong("chandlersoptimizations.urgentBlockUpdateFallbackNanos", 50_000_000L));

	/**
	 * Zero turns the urgent synchronous fallback off.
	 */
	@Unique private static final int URGENT_BLOCK_UPDATE_FALLBACKS_PER_FRAME = Math.max(0,
			Integer.getInteger("chandlersoptimizations.urgentBlockUpdateFallbacksPerFrame", 1));

	@Shadow @Final public List<ChunkRenderer> chunkRenderersToUpdate;

	@Unique private final RendererUpdateQueue chandlersoptimizations$updateQueue = new RendererUpdateQueue();
	@Unique private final PrioritizedChunkScheduler chandlersoptimizations$chunkScheduler = new PrioritizedChunkScheduler();

	/**
	 * Seeds for the rebuild estimates before any rebuild has been timed.
	 */
	@Unique private double chandlersoptimizations$smoothedChunkRebuildTimeNanos = 1_500_000.0D;
	@Unique private double chandlersoptimizations$peakChunkRebuildTimeNanos = 2_500_000.0D;
	@Unique private double chandlersoptimizations$smoothedIdleChunkOperationTimeNanos = 500_000.0D;
	@Unique private double chandlersoptimizations$peakIdleChunkOperationTimeNanos = 2_000_000.0D;
	@Unique private int chandlersoptimizations$urgentFallbacksThisRenderFrame;
	@Unique private int chandlersoptimizations$lastPrioritizedSliceRebuilt;
	@Unique private boolean chandlersoptimizations$lastPrioritizedSliceMadeProgress;

	// Vanilla update order: every near renderer is rebuilt, plus at most two far ones.
	@Unique private boolean chandlersoptimizations$updateRenderersVanilla(ICamera camera) {
		int numLayers = 2;
		ChunkRendererComparator comparator = new ChunkRendererComparator(camera);
		ChunkRenderer[] farRenderers = new ChunkRenderer[2];
		ArrayList<ChunkRenderer> nearRenderers = null;
		int queuedCount = chunkRenderersToUpdate.size();
		int nearRendererCount = 0;
		for (int i = 0; i < queuedCount; i++) {
			ChunkRenderer chunkRenderer = chunkRenderersToUpdate.get(i);
			if (chunkRenderer != null) {
				// 256 is a squared distance, so near means within 16 units of the camera.
				if (chunkRenderer.distanceToCameraSquared(camera) > 256.0F) {
					int layer;
					for (layer = 0; layer < numLayers && (farRenderers[layer] == null
							|| comparator.compare(farRenderers[layer], chunkRenderer) <= 0); layer++) {}
					if (--layer > 0) {
						int shift = layer;
						while (--shift != 0) {
							farRenderers[shift - 1] = farRenderers[shift];
						}
						farRenderers[layer] = chunkRenderer;
					}
				} else {
					if (nearRenderers == null) {
						nearRenderers = new ArrayList<>();
					}
					nearRendererCount++;
					nearRenderers.add(chunkRenderer);
					// Nulling the slot lets the compaction below drop the near renderers already
					// taken.
					chunkRenderersToUpdate.set(i, null);
				}
			}
		}

		long workStartNanos = System.nanoTime();
		int rebuilt = 0;
		if (nearRenderers != null) {
			if (nearRenderers.size() > 1) {
				nearRenderers.sort(comparator);
			}
			for (ChunkRenderer renderer : nearRenderers) {
				chandlersoptimizations$rebuildRendererVanilla(renderer);
				rebuilt++;
			}
		}

		int farUpdated = 0;
		for (int layer = 1; layer >= 0; layer--) {
			ChunkRenderer renderer = farRenderers[layer];
			if (renderer != null) {
				if (!renderer.visible && layer != 1) {
					// A far renderer cleared here is no longer matched below, so it stays queued
					// for a later pass.
					farRenderers[layer] = null;
					break;
				}
				chandlersoptimizations$rebuildRendererVanilla(renderer);
				farUpdated++;
				rebuilt++;
			}
		}

		// Compact the queue, dropping cleared entries and the far renderers just rebuilt.
		int writeIndex = 0;
		int queueSize = chunkRenderersToUpdate.size();
		int readIndex;
		for (readIndex = 0; readIndex != queueSize; readIndex++) {
			ChunkRenderer renderer = chunkRenderersToUpdate.get(readIndex);
			if (renderer != null) {
				int layer = 0;
				while (true) {
					if (layer >= numLayers) {
						if (writeIndex != readIndex) {
							chunkRenderersToUpdate.set(writeIndex, renderer);
						}
						writeIndex++;
						break;
					}
					if (renderer == farRenderers[layer]) {
						break;
					}
					layer++;
				}
			}
		}
		// Trailing slots are removed from the end backwards so the remaining indices stay valid.
		while (--readIndex >= writeIndex) {
			chunkRenderersToUpdate.remove(readIndex);
		}

		ClientProfilerState.setChunkBudgetTime(0L);
		ClientProfilerState.recordChunkSortTime(0L);
		ClientProfilerState.recordChunkWorkTime(System.nanoTime() - workStartNanos);
		// True only when every entry counted at the start was rebuilt; any null entry in the queue
		// makes this false.
		return queuedCount == nearRendererCount + farUpdated;
	}

	@Unique private void chandlersoptimizations$rebuildRendererVanilla(ChunkRenderer renderer) {
		ClientProfilerState.onChunkRendererRebuild();
		long singleRebuildStartNanos = System.nanoTime();
		renderer.rebuild();
		// Clearing dirty lets the prioritized scheduling pass drop the renderer.
		renderer.dirty = false;
		ClientProfilerState.recordChunkRebuildTime(System.nanoTime() - singleRebuildStartNanos);
	}

	@Unique private boolean chandlersoptimizations$updateRenderersPrioritized(ICamera camera, long hardDeadlineNanos,
			boolean idleWork) {
		// Reset before any early return so callers never read counts left from an earlier slice.
		chandlersoptimizations$lastPrioritizedSliceRebuilt = 0;
		chandlersoptimizations$lastPrioritizedSliceMadeProgress = false;

		// Cleanup and dirty-queue drains run only on frame passes, never in idle slices.
		if (!idleWork) {
			long gridCleanupStartNanos = System.nanoTime();
			int gridCleanupDrained = MultiDrawRemovalBatch.drainPending(
					GRID_CLEANUP_DRAIN_LIMIT,
					GRID_CLEANUP_DRAIN_BUDGET_NANOS
			);
			ClientProfilerState.recordGridCleanupState(
					MultiDrawRemovalBatch.pendingUnits(),
					gridCleanupDrained,
					System.nanoTime() - gridCleanupStartNanos
			);
			chandlersoptimizations$drainDirectDirtyQueue();
			chandlersoptimizations$drainLightingDirtyQueue();
			chandlersoptimizations$chunkScheduler.drainExternalDirtyEvents();
		}
		chandlersoptimizations$prepareChunkScheduler(camera);

		int totalDirty = chandlersoptimizations$chunkScheduler.trackedCount();
		if (totalDirty <= 0) {
			// Only frame passes publish a budget, so an idle slice leaves the frame reading in
			// place.
			if (!idleWork) {
				ClientProfilerState.setChunkBudgetTime(0L);
			}
			ClientProfilerState.recordChunkSortTime(0L);
			ClientProfilerState.recordChunkWorkTime(0L);
			return true;
		}

		ClientProfilerState.recordChunkSortTime(0L);

		// Idle work is always budgeted against its deadline. Without the adaptive budget the limit
		// and minimum are a fixed 12 and chunkBudgetExhausted never stops the loop.
		boolean adaptiveBudgetEnabled = idleWork || ClientToggleState.isAdaptiveRebuildBudgetEnabled();
		boolean aggressiveLoadSpeedEnabled = !idleWork
				&& chandlersoptimizations$isAggressiveMultiDrawLoadSpeedEnabled();

		long budgetNanos;
		int rebuildLimit;
		int minRebuilds;
		if (idleWork) {
			// The whole time left before the deadline, never negative; with no minimum, idle work
			// stops as soon as the estimate no longer fits.
			budgetNanos = Math.max(0L, hardDeadlineNanos - System.nanoTime());
			rebuildLimit = IDLE_CHUNK_REBUILD_LIMIT;
			minRebuilds = 0;
		} else {
			budgetNanos = chandlersoptimizations$getChunkRebuildBudgetNanos(totalDirty);
			int baseRebuildLimit = adaptiveBudgetEnabled
					? chandlersoptimizations$getChunkRebuildLimit(totalDirty, budgetNanos)
					: 12;
			if (aggressiveLoadSpeedEnabled) {
				budgetNanos = chandlersoptimizations$scaleAggressiveLoadSpeedBudget(budgetNanos);
			}
			rebuildLimit = aggressiveLoadSpeedEnabled
					? chandlersoptimizations$scaleAggressiveLoadSpeedLimit(baseRebuildLimit)
					: baseRebuildLimit;
			int baseMinRebuilds = adaptiveBudgetEnabled
					? chandlersoptimizations$getMinimumChunkRebuilds(totalDirty)
					: 12;
			// Clamped so that scaling cannot push the minimum above the limit.
			minRebuilds = aggressiveLoadSpeedEnabled
					? Math.min(rebuildLimit, chandlersoptimizations$scaleAggressiveLoadSpeedLimit(baseMinRebuilds))
					: baseMinRebuilds;
			ClientProfilerState.setChunkBudgetTime(budgetNanos);
		}

		long rebuildStartNanos = System.nanoTime();
		int rebuilt = 0;
		int index = 0;
		while (index < chunkRenderersToUpdate.size() && rebuilt < rebuildLimit &&
				(!idleWork || !chandlersoptimizations$shouldStopForIdleDeadline(hardDeadlineNanos))) {
			ChunkRenderer renderer = chunkRenderersToUpdate.get(index);
			// Removing shifts the next entry into this index, so the index is not advanced.
			if (renderer == null) {
				chandlersoptimizations$removeSchedulerWorkingRenderer(index, null);
				continue;
			}

			AsyncMultiDrawRebuildAccess async = renderer instanceof AsyncMultiDrawRebuildAccess
					? (AsyncMultiDrawRebuildAccess) renderer : null;
			// This pass only finishes renderers whose async mesh is already pending; everything
			// else is left for the scheduling pass below.
			if (async == null || !async.chandlersoptimizations$hasPendingAsyncMesh()) {
				index++;
				continue;
			}

			boolean urgent = chandlersoptimizations$chunkScheduler.isUrgent(renderer);
			// An urgent renderer that has waited past the fallback age skips the budget check and
			// is rebuilt synchronously, at most URGENT_BLOCK_UPDATE_FALLBACKS_PER_FRAME times per
			// render frame.
			boolean urgentFallback = urgent
					&& chandlersoptimizations$urgentFallbacksThisRenderFrame
							< URGENT_BLOCK_UPDATE_FALLBACKS_PER_FRAME
					&& chandlersoptimizations$isUrgentBlockUpdateExpired(renderer);
			if (!urgentFallback && chandlersoptimizations$chunkBudgetExhausted(adaptiveBudgetEnabled, rebuilt,
					minRebuilds, rebuildStartNanos, budgetNanos)) {
				break;
			}

			if (urgentFallback && async.chandlersoptimizations$cancelPendingAsyncMesh()) {
				ClientProfilerState.recordUrgentBlockPendingCancellation();
			}

			long singleRebuildStartNanos = System.nanoTime();
			boolean completed = chandlersoptimizations$rebuildRenderer(renderer, !urgentFallback, false, urgent);
			long singleRebuildTimeNanos = System.nanoTime() - singleRebuildStartNanos;
			if (idleWork) {
				chandlersoptimizations$recordIdleChunkOperation(singleRebuildTimeNanos);
			}
			if (urgentFallback) {
				ClientProfilerState.recordUrgentBlockSynchronousFallback();
				chandlersoptimizations$urgentFallbacksThisRenderFrame++;
			}
			// Progress also counts when a pending mesh was consumed without the rebuild
			// completing.
			if (completed || urgentFallback
					|| !async.chandlersoptimizations$hasPendingAsyncMesh()) {
				chandlersoptimizations$lastPrioritizedSliceMadeProgress = true;
			}
			// An unfinished renderer stays queued and is stepped over; a completed one is removed
			// and the index stays put.
			if (!completed) {
				index++;
				continue;
			}

			chandlersoptimizations$recordCompletedChunkRebuild(singleRebuildTimeNanos);
			chandlersoptimizations$removeSchedulerWorkingRenderer(index, renderer);
			rebuilt++;
		}

		// Run again because the pass above removed finished renderers from the queue.
		chandlersoptimizations$prepareChunkScheduler(camera);

		long feedStartNanos = System.nanoTime();
		// Scheduling async mesh work has its own small budget; idle work may use the rest of its deadline.
		long feedBudgetNanos = idleWork
				? Math.max(0L, hardDeadlineNanos - feedStartNanos)
				: aggressiveLoadSpeedEnabled ? 8_000_000L : 2_000_000L;

		index = 0;
		while (index < chunkRenderersToUpdate.size() &&
				(!idleWork || !chandlersoptimizations$shouldStopForIdleDeadline(hardDeadlineNanos))) {
			ChunkRenderer renderer = chunkRenderersToUpdate.get(index);
			if (renderer == null) {
				chandlersoptimizations$removeSchedulerWorkingRenderer(index, null);
				continue;
			}

			// Renderers already rebuilt elsewhere are no longer dirty and are dropped from the
			// queue here.
			if (!renderer.dirty) {
				chandlersoptimizations$removeSchedulerWorkingRenderer(index, renderer);
				continue;
			}

			AsyncMultiDrawRebuildAccess async = renderer instanceof AsyncMultiDrawRebuildAccess
					? (AsyncMultiDrawRebuildAccess) renderer : null;
			boolean urgent = chandlersoptimizations$chunkScheduler.isUrgent(renderer);
			boolean urgentFallback = urgent
					&& chandlersoptimizations$urgentFallbacksThisRenderFrame
							< URGENT_BLOCK_UPDATE_FALLBACKS_PER_FRAME
					&& chandlersoptimizations$isUrgentBlockUpdateExpired(renderer);
			if (urgentFallback && async != null && async.chandlersoptimizations$hasPendingAsyncMesh()
					&& async.chandlersoptimizations$cancelPendingAsyncMesh()) {
				ClientProfilerState.recordUrgentBlockPendingCancellation();
			}
			// A mesh still in flight is left alone unless the urgent fallback cancelled it above.
			if (!urgentFallback && async != null && async.chandlersoptimizations$hasPendingAsyncMesh()) {
				index++;
				continue;
			}
			boolean synchronousStallFallback = false;
			// When async scheduling is refused, the renderer waits its turn unless the pipeline is
			// stalled, in which case it is rebuilt synchronously.
			if (!urgentFallback && async != null
					&& !async.chandlersoptimizations$canScheduleAsyncMesh(urgent)) {
				if (!async.chandlersoptimizations$isAsyncMeshPipelineStalled()) {
					index++;
					continue;
				}
				synchronousStallFallback = true;
			}

			// Async renderers are bounded only by the feed budget, synchronous ones by the rebuild
			// limit and chunk budget, and an urgent fallback by neither.
			if ((!urgentFallback && async != null && System.nanoTime() - feedStartNanos >= feedBudgetNanos)
					|| (!urgentFallback && async == null && (rebuilt >= rebuildLimit || chandlersoptimizations$chunkBudgetExhausted(
					adaptiveBudgetEnabled, rebuilt, minRebuilds, rebuildStartNanos, budgetNanos)))) {
				break;
			}

			long singleRebuildStartNanos = System.nanoTime();
			chandlersoptimizations$lastPrioritizedSliceMadeProgress = true;
			boolean completed = chandlersoptimizations$rebuildRenderer(renderer,
					!synchronousStallFallback && !urgentFallback,
					!synchronousStallFallback && !urgentFallback,
					urgent);
			long singleRebuildTimeNanos = System.nanoTime() - singleRebuildStartNanos;
			if (idleWork) {
				chandlersoptimizations$recordIdleChunkOperation(singleRebuildTimeNanos);
			}
			if (synchronousStallFallback) {
				AsyncMultiDrawMeshPrep.shared().recordStallFallback();
				ClientProfilerState.recordAsyncMeshPrepStallFallback();
			}
			if (urgentFallback) {
				ClientProfilerState.recordUrgentBlockSynchronousFallback();
				chandlersoptimizations$urgentFallbacksThisRenderFrame++;
			}
			if (!completed) {
				index++;
				continue;
			}

			chandlersoptimizations$recordCompletedChunkRebuild(singleRebuildTimeNanos);
			chandlersoptimizations$removeSchedulerWorkingRenderer(index, renderer);
			if (++rebuilt >= rebuildLimit) {
				break;
			}
		}

		chandlersoptimizations$prepareChunkScheduler(camera);

		// Clamped at zero, since rebuilt can exceed what is still tracked.
		int delayed = Math.max(0, chandlersoptimizations$chunkScheduler.trackedCount() - rebuilt);
		ClientProfilerState.recordRebuildBudgetDelayed(delayed);
		ClientProfilerState.recordChunkWorkTime(System.nanoTime() - rebuildStartNanos);
		chandlersoptimizations$lastPrioritizedSliceRebuilt = rebuilt;
		// The prioritized path always reports true; leftovers are reported as delayed instead.
		return true;
	}

	/**
	 * Returns false when the budget is off or the minimum is not met yet. Otherwise it stops once
	 * the next rebuild would overrun: with a 2.5 ms estimate the margin is max(0.25, 0.625) =
	 * 0.625 ms, so 1 ms elapsed against a 4 ms budget gives 4.125 ms and stops.
	 */
	@Unique private boolean chandlersoptimizations$chunkBudgetExhausted(boolean adaptiveBudgetEnabled, int rebuilt, int minRebuilds, long rebuildStartNanos, long budgetNanos) {
		if (!adaptiveBudgetEnabled || rebuilt < minRebuilds) {
			return false;
		}

		long elapsedNanos = System.nanoTime() - rebuildStartNanos;
		long estimatedNextRebuildNanos = chandlersoptimizations$getConservativeChunkRebuildEstimateNanos();
		long safetyMarginNanos = Math.max(250_000L, estimatedNextRebuildNanos / 4L);
		return elapsedNanos + estimatedNextRebuildNanos + safetyMarginNanos >= budgetNanos;
	}

	/**
	 * A deadline of zero or less means no deadline, so idle work never stops on time.
	 */
	@Unique private boolean chandlersoptimizations$shouldStopForIdleDeadline(long deadlineNanos) {
		if (deadlineNanos <= 0L) {
			return false;
		}

		long remainingNanos = deadlineNanos - System.nanoTime();
		long estimatedNextRebuildNanos = Math.min(
				IDLE_CHUNK_OPERATION_ESTIMATE_CEILING_NANOS,
				Math.max(
						chandlersoptimizations$getConservativeChunkRebuildEstimateNanos(),
						chandlersoptimizations$getConservativeIdleChunkOperationEstimateNanos()
				)
		);
		// With 3 ms left, a 2.5 ms estimate and the 0.75 ms default headroom, 3 <= 3.25, so no
		// further rebuild starts.
		return remainingNanos <= estimatedNextRebuildNanos + IDLE_CHUNK_DEADLINE_HEADROOM_NANOS;
	}

	@Unique private long chandlersoptimizations$getIdleWorkerWaitBudget(long deadlineNanos) {
		// Headroom is reserved first. With 1 ms left and 0.75 ms headroom, the wait is 0.25 ms; it
		// is never longer than one quantum.
		long remainingNanos = deadlineNanos - System.nanoTime() - IDLE_CHUNK_DEADLINE_HEADROOM_NANOS;
		if (remainingNanos <= 0L) {
			return 0L;
		}
		return Math.min(IDLE_CHUNK_WORKER_WAIT_QUANTUM_NANOS, remainingNanos);
	}

	@Unique private void chandlersoptimizations$recordIdleChunkOperation(long operationNanos) {
		long sanitizedNanos = Math.max(0L, operationNanos);
		// Exponential average with weight 0.2: 500,000 ns smoothed and a 1,000,000 ns sample give
		// 600,000 ns. Negative readings count as zero.
		chandlersoptimizations$smoothedIdleChunkOperationTimeNanos = (chandlersoptimizations$smoothedIdleChunkOperationTimeNanos * 0.80D) + (sanitizedNanos * 0.20D);
		// The peak decays by 10% per sample unless the new sample is higher.
		chandlersoptimizations$peakIdleChunkOperationTimeNanos = Math.max(sanitizedNanos, chandlersoptimizations$peakIdleChunkOperationTimeNanos * 0.90D);
		ClientProfilerState.recordIdleChunkOperationTime(sanitizedNanos);
	}

	@Unique private long chandlersoptimizations$getConservativeIdleChunkOperationEstimateNanos() {
		// With a 600,000 ns average, 1.5 times that is 900,000, so a 2,000,000 ns peak wins.
		return Math.max(
				(long) (chandlersoptimizations$smoothedIdleChunkOperationTimeNanos * 1.5D),
				(long) chandlersoptimizations$peakIdleChunkOperationTimeNanos
		);
	}

	@Unique private boolean chandlersoptimizations$isUrgentBlockUpdateExpired(ChunkRenderer renderer) {
		long ageNanos = chandlersoptimizations$chunkScheduler.urgentAgeNanos(renderer, System.nanoTime());
		return ageNanos >= URGENT_BLOCK_UPDATE_FALLBACK_NANOS;
	}

	@Unique private void chandlersoptimizations$recordCompletedChunkRebuild(long rebuildNanos) {
		chandlersoptimizations$smoothedChunkRebuildTimeNanos = (chandlersoptimizations$smoothedChunkRebuildTimeNanos * 0.80D) + (rebuildNanos * 0.20D);
		chandlersoptimizations$peakChunkRebuildTimeNanos = Math.max(
				rebuildNanos,
				chandlersoptimizations$peakChunkRebuildTimeNanos * 0.90D
		);
		ClientProfilerState.recordChunkRebuildTime(rebuildNanos);
	}

	/**
	 * Callers do not advance their index after this, since removal shifts the next entry into
	 * place.
	 */
	@Unique private void chandlersoptimizations$removeSchedulerWorkingRenderer(int index, ChunkRenderer renderer) {
		chunkRenderersToUpdate.remove(index);
		chandlersoptimizations$updateQueue.removeQueuedMetadata(renderer);
		chandlersoptimizations$chunkScheduler.complete(renderer);
	}

}
