package com.example.chandlersoptimizations.mixin;

import com.example.chandlersoptimizations.client.ClientProfilerState;
import com.example.chandlersoptimizations.client.ClientToggleState;
import com.example.chandlersoptimizations.client.RenderGlobalDiscoveryAccess;
import com.example.chandlersoptimizations.client.chunk.ActiveFrustumCuller;
import com.example.chandlersoptimizations.client.chunk.BlockUpdateContext;
import com.example.chandlersoptimizations.client.chunk.ChunkDirtyDispatcher;
import com.example.chandlersoptimizations.client.chunk.ChunkUpdateCoordinator;
import com.example.chandlersoptimizations.client.chunk.ColumnBacklogTracker;
import com.example.chandlersoptimizations.client.chunk.FrustumSnapshot;
import com.example.chandlersoptimizations.client.chunk.IdleChunkWorkAccess;
import com.example.chandlersoptimizations.client.chunk.PrioritizedChunkScheduler;
import com.example.chandlersoptimizations.client.chunk.RendererUpdateQueue;
import com.example.chandlersoptimizations.client.terrain.AsyncMultiDrawMeshPrep;
import com.example.chandlersoptimizations.client.terrain.LegacyTerrainBackend;
import com.example.chandlersoptimizations.client.terrain.MultiDrawRemovalBatch;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;

import net.minecraft.client.GLAllocation;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.options.ScreenOptions;
import net.minecraft.client.render.CameraSorter;
import net.minecraft.client.render.RenderGlobal;
import net.minecraft.client.render.block.model.BlockModelLeaves;
import net.minecraft.client.render.camera.ICamera;
import net.minecraft.client.render.terrain.ChunkRenderer;
import net.minecraft.client.render.terrain.TerrainRendererLegacy;
import net.minecraft.client.render.terrain.TerrainRendererMultiDraw;
import net.minecraft.client.world.WorldClient;
import net.minecraft.core.block.entity.TileEntity;
import net.minecraft.core.util.helper.MathHelper;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(RenderGlobal.class)
public abstract class RenderGlobalMixin implements RenderGlobalDiscoveryAccess, IdleChunkWorkAccess, ChunkUpdateCoordinator.Context {
	@Shadow
	public List<TileEntity> tileEntities;
	@Shadow
	private WorldClient worldObj;
	@Shadow
	private ChunkRenderer[] sortedChunkRenderers;

	@Shadow
	private ChunkRenderer[] chunkRenderers;

	@Shadow
	private int renderChunksWide;
	@Shadow
	private int renderChunksTall;
	@Shadow
	private int renderChunksDeep;
	@Shadow
	private int glRenderListBase;

	@Shadow
	@Final
	private Minecraft mc;
	@Shadow
	private boolean occlusionEnabled;
	@Shadow
	private IntBuffer glOcclusionQueryBase;

	@Shadow
	private int minBlockX;
	@Shadow
	private int minBlockY;
	@Shadow
	private int minBlockZ;

	@Shadow
	private int maxBlockX;
	@Shadow
	private int maxBlockY;
	@Shadow
	private int maxBlockZ;

	@Shadow
	private Integer renderDistance;
	@Shadow
	private int renderEntitiesStartupCounter;

	@Shadow
	@Final
	public List<ChunkRenderer> chunkRenderersToUpdate;

	@Unique
	private final RendererUpdateQueue chandlersoptimizations$updateQueue = new RendererUpdateQueue();
	@Unique
	private final List<ChunkRenderer> chandlersoptimizations$terrainActiveChunkRenderers = new ArrayList<>();
	/**
	 * Keyed by identity, to stay in step with the list above. Both are cleared together on reload.
	 */
	@Unique
	private final IdentityHashMap<ChunkRenderer, Integer> chandlersoptimizations$terrainActiveChunkRendererIndices = new IdentityHashMap<>();
	@Unique
	private final ActiveFrustumCuller chandlersoptimizations$activeFrustumCuller = new ActiveFrustumCuller();
	@Unique
	private final ColumnBacklogTracker chandlersoptimizations$columnBacklog = new ColumnBacklogTracker();
	@Unique
	private final PrioritizedChunkScheduler chandlersoptimizations$chunkScheduler = new PrioritizedChunkScheduler();
	@Unique
	private int chandlersoptimizations$sortedTerrainActiveChunkRendererCount = 0;
	@Unique
	private boolean chandlersoptimizations$terrainActiveOrderDirty = false;
	@Unique
	private int chandlersoptimizations$solidCandidateCount = 0;
	@Unique
	private int chandlersoptimizations$translucentCandidateCount = 0;
	@Unique
	private int chandlersoptimizations$cachedRenderersLoaded = 0;
	@Unique
	private int chandlersoptimizations$cachedRenderersSkippingRenderPass = 0;
	@Unique
	private int chandlersoptimizations$cachedRenderersBeingClipped = 0;
	@Unique
	private int chandlersoptimizations$cachedRenderersBeingOccluded = 0;
	@Unique
	private int chandlersoptimizations$cachedRenderersBeingRendered = 0;
	@Unique
	private int chandlersoptimizations$cachedSectionsOnscreen = 0;
	@Unique
	private int chandlersoptimizations$cachedSectionsOnscreenBelowY128 = 0;
	@Unique
	private double chandlersoptimizations$cachedFarthestRenderedDistanceChunks = 0.0D;
	@Unique
	private boolean chandlersoptimizations$candidateCacheValid = false;
	@Unique
	private LegacyTerrainBackend.OpaqueDrawPlan chandlersoptimizations$opaqueDrawPlan = null;
	@Unique
	private final LegacyTerrainBackend chandlersoptimizations$legacyTerrainBackend = new LegacyTerrainBackend();
	@Unique
	private FrustumSnapshot chandlersoptimizations$lastActiveFrustumSnapshot = null;
	@Unique
	private boolean chandlersoptimizations$forceFullActiveFrustumCheck = true;
	@Unique
	private int chandlersoptimizations$activeRenderableSections = 0;
	@Unique
	private int chandlersoptimizations$activeVisibleSections = 0;
	@Unique
	private int chandlersoptimizations$activeVisibleBelowY128 = 0;
	@Unique
	private double chandlersoptimizations$activeFarthestVisibleDistanceSq = 0.0D;
	@Unique
	private long chandlersoptimizations$lastChunkSchedulerAuditNanos = Long.MIN_VALUE;
	@Unique
	private int chandlersoptimizations$lastGridMaintenanceChunkX = Integer.MIN_VALUE;
	@Unique
	private int chandlersoptimizations$lastGridMaintenanceChunkZ = Integer.MIN_VALUE;
	@Unique
	private long chandlersoptimizations$rendererRepositionStartNanos = 0L;
	@Unique
	private boolean chandlersoptimizations$rendererRepositionFullPath = false;
	@Unique
	private double chandlersoptimizations$lastTerrainOrderX = Double.NaN;
	@Unique
	private double chandlersoptimizations$lastTerrainOrderY = Double.NaN;
	@Unique
	private double chandlersoptimizations$lastTerrainOrderZ = Double.NaN;
	@Unique
	private double chandlersoptimizations$smoothedChunkRebuildTimeNanos = 1_500_000D;

	@Overwrite
	public void loadRenderers() {
		ScreenOptions.queueReload = false;
		this.updateStars();
		BlockModelLeaves.setGraphicsLevel((Integer) this.mc.gameSettings.fancyGraphics.value == 1);
		this.renderDistance = (Integer) this.mc.gameSettings.renderDistance.value;
		// The dispatcher is deactivated before the scheduler is reset. It is activated again only
		// once the new grid is built, so no dirty marks reach a half-reset scheduler.
		ChunkDirtyDispatcher.deactivate(this.chandlersoptimizations$chunkScheduler);
		this.chandlersoptimizations$chunkScheduler.reset();
		// Pending removals are flushed before they are cleared, so queued work for the old
		// renderers is carried out rather than dropped.
		MultiDrawRemovalBatch.flushPending();
		MultiDrawRemovalBatch.clearPending();
		this.chandlersoptimizations$resetDirectDirtyQueue();
		this.chandlersoptimizations$resetLightingDirtyQueue();
		// The queues are reset even without a world, but the renderer grid is rebuilt only when a
		// world exists.
		if (this.worldObj == null) {
			return;
		}
		if (this.chunkRenderers != null) {
			for (ChunkRenderer chunkRenderer : this.chunkRenderers) {
				chunkRenderer.delete();
			}
		}
		// renderDistance 8 gives 8*16*2 = 256 blocks, so 256/16+1 = 17 renderers wide and deep.
		int renderDiameterBlocks = this.renderDistance.intValue() * 16 * 2;
		this.renderChunksWide = renderDiameterBlocks / 16 + 1;
		this.renderChunksTall = this.worldObj.getHeightBlocks() / 16;
		this.renderChunksDeep = renderDiameterBlocks / 16 + 1;
		int chunkRendererCount = this.renderChunksWide * this.renderChunksTall * this.renderChunksDeep;
		this.deleteRenderListBase();
		// Each renderer gets three consecutive display lists. renderListOffset grows by 3 per
		// renderer to match, so renderer n starts at base + 3n.
		this.glRenderListBase = GLAllocation.generateDisplayLists(chunkRendererCount * 3);
		// Must run before the loop, which reads one query id per renderer by chunkIndex.
		chandlersoptimizations$ensureOcclusionQueryCapacity(chunkRendererCount);
		this.chunkRenderers = new ChunkRenderer[chunkRendererCount];
		this.sortedChunkRenderers = new ChunkRenderer[chunkRendererCount];
		this.chandlersoptimizations$updateQueue.clearTracking();
		this.chandlersoptimizations$terrainActiveChunkRenderers.clear();
		this.chandlersoptimizations$terrainActiveChunkRendererIndices.clear();
		this.chandlersoptimizations$activeFrustumCuller.reset();
		this.chandlersoptimizations$columnBacklog.clear();
		this.chandlersoptimizations$sortedTerrainActiveChunkRendererCount = 0;
		this.chandlersoptimizations$terrainActiveOrderDirty = false;
		this.chandlersoptimizations$candidateCacheValid = false;
		this.chandlersoptimizations$solidCandidateCount = 0;
		this.chandlersoptimizations$translucentCandidateCount = 0;
		this.chandlersoptimizations$opaqueDrawPlan = null;
		this.chandlersoptimizations$cachedRenderersLoaded = 0;
		this.chandlersoptimizations$cachedRenderersSkippingRenderPass = 0;
		this.chandlersoptimizations$cachedRenderersBeingClipped = 0;
		this.chandlersoptimizations$cachedRenderersBeingOccluded = 0;
		this.chandlersoptimizations$cachedRenderersBeingRendered = 0;
		this.chandlersoptimizations$cachedSectionsOnscreen = 0;
		this.chandlersoptimizations$cachedSectionsOnscreenBelowY128 = 0;
		this.chandlersoptimizations$cachedFarthestRenderedDistanceChunks = 0.0D;
		this.chandlersoptimizations$activeRenderableSections = 0;
		this.chandlersoptimizations$activeVisibleSections = 0;
		this.chandlersoptimizations$activeVisibleBelowY128 = 0;
		this.chandlersoptimizations$activeFarthestVisibleDistanceSq = 0.0D;
		this.chandlersoptimizations$lastActiveFrustumSnapshot = null;
		this.chandlersoptimizations$lastChunkSchedulerAuditNanos = Long.MIN_VALUE;
		this.chandlersoptimizations$legacyTerrainBackend.reset();
		this.chandlersoptimizations$resetDiscoveryState();
		this.chandlersoptimizations$lastGridMaintenanceChunkX = Integer.MIN_VALUE;
		this.chandlersoptimizations$lastGridMaintenanceChunkZ = Integer.MIN_VALUE;
		this.chandlersoptimizations$lastTerrainOrderX = Double.NaN;
		this.chandlersoptimizations$lastTerrainOrderY = Double.NaN;
		this.chandlersoptimizations$lastTerrainOrderZ = Double.NaN;
		// There is no previous frustum snapshot after a reload, so the first frame does a full
		// check.
		this.chandlersoptimizations$forceFullActiveFrustumCheck = true;
		this.chandlersoptimizations$clearActiveFrustumCameraState();
		chandlersoptimizations$ensureRepositionScratchCapacity();
		this.chandlersoptimizations$rendererRepositionStartNanos = 0L;
		this.chandlersoptimizations$rendererRepositionFullPath = false;
		this.chandlersoptimizations$initialQueueSeedingInProgress = false;
		// Rebuild-time estimates go back to their starting values of 1.5 ms and 2.5 ms.
		this.chandlersoptimizations$smoothedChunkRebuildTimeNanos = 1_500_000D;
		this.chandlersoptimizations$peakChunkRebuildTimeNanos = 2_500_000D;
		this.chandlersoptimizations$columnBacklog.markDirty();

		int renderListOffset = 0;
		int chunkIndex = 0;

		this.minBlockX = 0;
		this.minBlockY = 0;
		this.minBlockZ = 0;
		this.maxBlockX = this.renderChunksWide;
		this.maxBlockY = this.renderChunksTall;
		this.maxBlockZ = this.renderChunksDeep;

		// Dirty flags are cleared before the list is emptied, so no renderer is left flagged dirty
		// without being queued.
		for (ChunkRenderer chunkRenderer : chunkRenderersToUpdate) {
			chunkRenderer.dirty = false;
		}

		this.chunkRenderersToUpdate.clear();
		this.tileEntities.clear();
		// Sets the flag before any renderer is created, so the markDirty redirect drops the
		// setDirty calls made during construction. The finally block clears it even if creation
		// throws, so later dirty marks are not lost.
		boolean alternatePath = ClientToggleState.areRendererOptimizationsEnabled();
		chandlersoptimizations$loadingRenderers = alternatePath;

		try {
			for (int x = 0; x < this.renderChunksWide; ++x) {
				for (int y = 0; y < this.renderChunksTall; ++y) {
					for (int z = 0; z < this.renderChunksDeep; ++z) {
						// Renderers are stored x-fastest, then y, then z. For example, with 17
						// wide and 16 tall, the renderer at x=1, y=2, z=3 lands at (3*16+2)*17+1 =
						// 851.
						int index = (z * this.renderChunksTall + y) * this.renderChunksWide + x;

						this.chunkRenderers[index] = this.mc.terrainRenderer.createChunkRenderer(this.worldObj,
							this.tileEntities, x * 16, y * 16, z * 16, 16, this.glRenderListBase + renderListOffset);

						if (this.occlusionEnabled) {
							this.chunkRenderers[index].occlusionId = this.glOcclusionQueryBase.get(chunkIndex);
						}

						this.chunkRenderers[index].occlusionQuerying = false;
						this.chunkRenderers[index].occlusionVisible = true;
						this.chunkRenderers[index].visible = true;
						this.chunkRenderers[index].id = chunkIndex++;
						this.chunkRenderers[index].setDirty();
						this.sortedChunkRenderers[index] = this.chunkRenderers[index];

						// The vanilla path queues every renderer here. The alternate path leaves
						// the list empty and seeds the scheduler after the loop.
						if (!alternatePath) {
							this.chunkRenderersToUpdate.add(this.chunkRenderers[index]);
						}

						renderListOffset += 3;
					}
				}
			}
		} finally {
			chandlersoptimizations$loadingRenderers = false;
		}

		// With no camera, the sorted array stays in creation order and the scheduler gets no
		// camera update.
		if (this.mc.activeCamera != null) {
			this.markRenderersForNewPosition(
				MathHelper.floor(this.mc.activeCamera.getX()),
				MathHelper.floor(this.mc.activeCamera.getY()),
				MathHelper.floor(this.mc.activeCamera.getZ()));
			Arrays.sort(this.sortedChunkRenderers, new CameraSorter(this.mc.activeCamera));
		}

		// Runs after markRenderersForNewPosition and the sort, so the seeded renderers already sit
		// at their camera-relative positions.
		if (alternatePath) {
			ChunkDirtyDispatcher.activate(this.chandlersoptimizations$chunkScheduler);
			this.chandlersoptimizations$chunkScheduler.setFrustumPriorityEnabled(chandlersoptimizations$shouldApplyBuildFrustumPriority());
			if (this.mc.activeCamera != null) {
				this.chandlersoptimizations$chunkScheduler.updateCamera(this.mc.activeCamera);
			}
			this.chandlersoptimizations$chunkScheduler.seed(this.chunkRenderers, 5, 1);
			chandlersoptimizations$prepareChunkScheduler(this.mc.activeCamera);
		}

		this.renderEntitiesStartupCounter = 2;
	}

	@Overwrite
	public boolean updateRenderers(ICamera camera) {
		// With queue optimizations on, the prioritized path is used with no deadline and outside
		// idle mode, and this always reports true.
		if (!ClientToggleState.areQueueOptimizationsEnabled()) {
			return chandlersoptimizations$updateRenderersVanilla(camera);
		}

		chandlersoptimizations$updateRenderersPrioritized(camera, 0L, false);
		return true;
	}

	@Override
	public void chandlersoptimizations$beginChunkRenderFrame() {
		this.chandlersoptimizations$urgentFallbacksThisRenderFrame = 0;
		// Both estimates decay every frame down to a floor. The peak shrinks 15% per frame, so 10
		// ms falls to the 2 ms floor after about ten frames. The smoothed value shrinks 5% per
		// frame down to 0.5 ms.
		this.chandlersoptimizations$smoothedIdleChunkOperationTimeNanos =
			Math.max(500_000D, this.chandlersoptimizations$smoothedIdleChunkOperationTimeNanos * 0.95D);
		this.chandlersoptimizations$peakIdleChunkOperationTimeNanos =
			Math.max(2_000_000D, this.chandlersoptimizations$peakIdleChunkOperationTimeNanos * 0.85D);
	}

	@Override
	public void chandlersoptimizations$runIdleChunkWork(ICamera camera, long deadlineNanos, long offeredBudgetNanos) throws InterruptedException {
		long idleStartNanos = System.nanoTime();
		long workNanos = 0L;
		long waitNanos = 0L;
		int slices = 0;
		int rebuilt = 0;
		AsyncMultiDrawMeshPrep meshPrep = AsyncMultiDrawMeshPrep.shared();
		boolean asyncConsumption = meshPrep.isConsumptionEnabled() && this.mc != null && this.mc.terrainRenderer instanceof TerrainRendererMultiDraw;

		try {
			// Stops as soon as the camera is null, queue optimizations are turned off, nothing is
			// tracked, or the deadline is near.
			while (camera != null
				&& ClientToggleState.areQueueOptimizationsEnabled()
				&& this.chandlersoptimizations$chunkScheduler.trackedCount() > 0
				&& !chandlersoptimizations$shouldStopForIdleDeadline(deadlineNanos)) {
				// This waits only when async consumption has nothing completed and cannot take
				// another capture. If no builds are pending, nothing would ever complete, so the
				// loop ends instead.
				if (asyncConsumption && meshPrep.completedConsumptionCount() <= 0 && !meshPrep.canAcceptConsumptionCapture()) {
					if (meshPrep.pendingBuildCount() <= 0) {
						break;
					}
					long waitBudgetNanos = chandlersoptimizations$getIdleWorkerWaitBudget(deadlineNanos);
					if (waitBudgetNanos <= 0L) {
						break;
					}
					long waitStartNanos = System.nanoTime();
					meshPrep.awaitConsumptionWork(waitBudgetNanos);
					// Wait time is kept apart from work time so the profiler can tell blocking
					// from rebuilding.
					waitNanos += Math.max(0L, System.nanoTime() - waitStartNanos);
					continue;
				}

				long sliceStartNanos = System.nanoTime();
				chandlersoptimizations$updateRenderersPrioritized(camera, deadlineNanos, true);
				workNanos += Math.max(0L, System.nanoTime() - sliceStartNanos);
				slices++;
				rebuilt += this.chandlersoptimizations$lastPrioritizedSliceRebuilt;
				if (!this.chandlersoptimizations$lastPrioritizedSliceMadeProgress) {
					// No progress: only wait when async mesh builds are still pending and none has completed yet.
					if (asyncConsumption
						&& meshPrep.completedConsumptionCount() <= 0
						&& meshPrep.pendingBuildCount() > 0) {
						long waitBudgetNanos = chandlersoptimizations$getIdleWorkerWaitBudget(deadlineNanos);
						if (waitBudgetNanos <= 0L) {
							break;
						}
						long waitStartNanos = System.nanoTime();
						meshPrep.awaitConsumptionWork(waitBudgetNanos);
						waitNanos += Math.max(0L, System.nanoTime() - waitStartNanos);
						continue;
					}
					break;
				}
			}
		} finally {
			// Recorded in finally, so an interrupted wait is still counted. The last value is the
			// overrun past the deadline, never negative.
			long idleStopNanos = System.nanoTime();
			ClientProfilerState.recordIdleChunkWork(
				offeredBudgetNanos,
				Math.max(0L, idleStopNanos - idleStartNanos),
				workNanos,
				waitNanos,
				slices,
				rebuilt,
				Math.max(0L, idleStopNanos - deadlineNanos));
		}
	}

	@Overwrite
	private int renderSortedRenderers(int min, int max, int renderPass, double partialTick) {
		if (!ClientToggleState.areTerrainOptimizationsEnabled()) {
			return chandlersoptimizations$renderSortedRenderersOriginal(min, max, renderPass, partialTick);
		}

		// The cache is used only for the full renderer range with the legacy terrain renderer, and
		// not when occlusion queries are active with advanced OpenGL.
		boolean optimized = ClientToggleState.isTerrainCandidateCacheEnabled()
			&& this.mc.terrainRenderer instanceof TerrainRendererLegacy
			&& min == 0
			&& max == this.sortedChunkRenderers.length
			&& (!this.occlusionEnabled || !(Boolean) this.mc.gameSettings.advancedOpenGL.value);

		if (!optimized) {
			return chandlersoptimizations$renderSortedRenderersVanilla(min, max, renderPass, partialTick);
		}

		// The candidate lists are rebuilt when invalid, when the active order changed, or when the
		// terrain order needs refreshing, before either pass reads them.
		if (!this.chandlersoptimizations$candidateCacheValid
			|| this.chandlersoptimizations$terrainActiveOrderDirty
			|| chandlersoptimizations$shouldRefreshTerrainOrder()) {
			chandlersoptimizations$buildLegacyCandidateCache();
		}

		// Metrics are recorded on pass 0 only, so each frame is counted once. Any pass other than
		// 0 draws the translucent list as pass 1.
		if (renderPass == 0) {
			chandlersoptimizations$recordCachedLegacyCandidateMetrics();
			return chandlersoptimizations$submitLegacyCandidates(
				this.chandlersoptimizations$solidCandidates,
				this.chandlersoptimizations$solidCandidateCount,
				0,
				partialTick);
		}

		return chandlersoptimizations$submitLegacyCandidates(
			this.chandlersoptimizations$translucentCandidates,
			this.chandlersoptimizations$translucentCandidateCount,
			1,
			partialTick);
	}

	@Inject(method = "blockChanged", at = @At("HEAD"), cancellable = true)
	private void chandlersoptimizations$prioritizeDirectBlockChange(int x, int y, int z, CallbackInfo ci) {
		if (!ClientToggleState.areQueueOptimizationsEnabled()) {
			return;
		}

		// Lighting changes and direct block changes go to separate queues. Either way, vanilla's
		// handling is cancelled.
		if (BlockUpdateContext.isLightingUpdate()) {
			chandlersoptimizations$queueLightingDirtyRegion(x, y, z);
			ci.cancel();
			return;
		}

		chandlersoptimizations$queueDirectDirtyRegion(x, y, z);
		ci.cancel();
	}

	@Redirect(
		method = "markDirty",
		at = @At(value = "INVOKE", target = "Ljava/util/List;add(Ljava/lang/Object;)Z")
	)
	private boolean chandlersoptimizations$trackDirtyQueueAdd(List<ChunkRenderer> queuedRenderers, Object rendererObject) {
		if (!ClientToggleState.areQueueOptimizationsEnabled()) {
			return queuedRenderers.add((ChunkRenderer) rendererObject);
		}

		// Renderers created during loadRenderers are seeded into the scheduler afterwards.
		if (this.chandlersoptimizations$loadingRenderers) {
			return false;
		}

		ChunkRenderer renderer = (ChunkRenderer) rendererObject;
		// The returned value stands in for List.add's result to markDirty. The renderer is never
		// added to chunkRenderersToUpdate on this path.
		boolean scheduled = this.chandlersoptimizations$chunkScheduler.markDirtyBeforeRendererSetDirty(
			renderer,
			6,
			7,
			false);
		// Runs after the scheduler has recorded the renderer, so the renderer's own next dirty
		// notification is not queued a second time.
		ChunkDirtyDispatcher.suppressNextRendererDirty(this.chandlersoptimizations$chunkScheduler, renderer);
		return scheduled;
	}

}
