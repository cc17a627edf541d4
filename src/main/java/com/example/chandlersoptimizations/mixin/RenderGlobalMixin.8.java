package com.example.chandlersoptimizations.mixin;

import com.example.chandlersoptimizations.client.ClientProfilerState;
import com.example.chandlersoptimizations.client.ClientToggleState;
import com.example.chandlersoptimizations.client.RenderGlobalDiscoveryAccess;
import com.example.chandlersoptimizations.client.chunk.ActiveFrustumCuller;
import com.example.chandlersoptimizations.client.chunk.ChunkUpdateCoordinator;
import com.example.chandlersoptimizations.client.chunk.FrustumSnapshot;
import com.example.chandlersoptimizations.client.chunk.IdleChunkWorkAccess;
import com.example.chandlersoptimizations.client.terrain.AsyncMultiDrawRebuildAccess;
import com.example.chandlersoptimizations.client.terrain.LegacyTerrainBackend;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.render.RenderGlobal;
import net.minecraft.client.render.culling.CameraFrustum;
import net.minecraft.client.render.terrain.ChunkRenderer;
import net.minecraft.client.render.terrain.TerrainRendererMultiDraw;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(RenderGlobal.class)
public abstract class RenderGlobalMixin implements RenderGlobalDiscoveryAccess,
                                                  IdleChunkWorkAccess,
                                                  ChunkUpdateCoordinator.Context {
    @Shadow
    private ChunkRenderer[] chunkRenderers;

    @Shadow
    private int renderChunksWide;

    @Shadow
    private int renderChunksDeep;

    @Shadow
    @Final
    private Minecraft mc;

    @Shadow
    private boolean occlusionEnabled;

    @Shadow
    private int renderersLoaded;

    @Shadow
    private int renderersBeingClipped;

    @Shadow
    private int renderersBeingOccluded;

    @Shadow
    private int renderersBeingRendered;

    @Shadow
    private int renderersSkippingRenderPass;

    @Shadow
    @Final
    public List<ChunkRenderer> chunkRenderersToUpdate;
    /**
     * The list and the identity index map are updated together through the add and remove helpers.
     */
    @Unique
    private final List<ChunkRenderer> chandlersoptimizations$terrainActiveChunkRenderers = new ArrayList<>();
    @Unique
    private final IdentityHashMap<ChunkRenderer, Integer> chandlersoptimizations$terrainActiveChunkRendererIndices =
        new IdentityHashMap<>();
    @Unique
    private final ActiveFrustumCuller chandlersoptimizations$activeFrustumCuller = new ActiveFrustumCuller();
    /**
     * Only the first count entries of this array are meaningful.
     */
    @Unique
    private ChunkRenderer[] chandlersoptimizations$sortedTerrainActiveChunkRenderers = new ChunkRenderer[0];
    @Unique
    private int chandlersoptimizations$sortedTerrainActiveChunkRendererCount = 0;
    @Unique
    private boolean chandlersoptimizations$terrainActiveOrderDirty = false;
    @Unique
    private ChunkRenderer[] chandlersoptimizations$solidCandidates = new ChunkRenderer[0];
    @Unique
    private ChunkRenderer[] chandlersoptimizations$translucentCandidates = new ChunkRenderer[0];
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
    private CameraFrustum chandlersoptimizations$lastFrustum = null;
    @Unique
    private float chandlersoptimizations$lastFrustumPartialTick = 0.0F;
    @Unique
    private FrustumSnapshot chandlersoptimizations$lastActiveFrustumSnapshot = null;
    /**
     * Starts true so the first frustum pass tests every active renderer.
     */
    @Unique
    private boolean chandlersoptimizations$forceFullActiveFrustumCheck = true;
    @Unique
    private boolean chandlersoptimizations$reseedQueueDuringGridMaintenance = false;
    /**
     * Integer.MIN_VALUE marks that no grid maintenance has run yet.
     */
    @Unique
    private int chandlersoptimizations$lastGridMaintenanceChunkX = Integer.MIN_VALUE;
    @Unique
    private int chandlersoptimizations$lastGridMaintenanceChunkZ = Integer.MIN_VALUE;
    @Unique
    private long chandlersoptimizations$rendererRepositionStartNanos = 0L;
    @Unique
    private boolean chandlersoptimizations$rendererRepositionFullPath = false;
    @Unique
    private int chandlersoptimizations$rendererRepositionExpectedMoved = 0;
    @Unique
    private int chandlersoptimizations$rendererRepositionChangedXs = 0;
    @Unique
    private int chandlersoptimizations$rendererRepositionChangedZs = 0;

    /**
     * Initial rebuild cost guesses of 1.5 ms smoothed and 2.5 ms peak, used before any rebuild has
     * been timed.
     */
    @Unique
    private double chandlersoptimizations$smoothedChunkRebuildTimeNanos = 1_500_000.0D;

    @Unique
    private double chandlersoptimizations$peakChunkRebuildTimeNanos = 2_500_000.0D;

    @Unique
    private boolean chandlersoptimizations$initialQueueSeedingInProgress;

    @Unique
    private int chandlersoptimizations$getMinimumChunkRebuilds(int queueSize) {
        double smoothedFrameTimeMs = ClientProfilerState.getSmoothedFrameTimeMillis();
        // Two rebuilds are guaranteed only when more than 8 are queued and a smoothed frame time
        // between 0 and 3 ms exists. Otherwise one.
        if (queueSize <= 8 || smoothedFrameTimeMs <= 0.0D || smoothedFrameTimeMs > 3.0D) {
            return 1;
        }

        return 2;
    }

    @Unique
    private boolean chandlersoptimizations$isAggressiveMultiDrawLoadSpeedEnabled() {
        return ClientToggleState.isAggressiveLoadSpeedEnabled() && this.mc != null
            && this.mc.terrainRenderer instanceof TerrainRendererMultiDraw;
    }

    @Unique
    private long chandlersoptimizations$scaleAggressiveLoadSpeedBudget(long budgetNanos) {
        if (budgetNanos <= 0L) {
            return 0L;
        }

        // Budget is multiplied by 4, so a 5,000,000 ns budget becomes 20,000,000 ns. Zero or
        // negative budgets come back as 0.
        long scaled = budgetNanos * 4L;
        return scaled < budgetNanos ? Long.MAX_VALUE : scaled;
    }

    @Unique
    private int chandlersoptimizations$scaleAggressiveLoadSpeedLimit(int limit) {
        if (limit <= 0) {
            return limit;
        }

        int maxLimit = 48;
        // Limit is multiplied by 4 and capped at 48. For example, 2 becomes 8, 12 becomes 48, and
        // 20 would be 80 but is capped to 48. Zero and negative limits are returned unchanged.
        int scaled = limit * 4;
        if (scaled < limit) {
            return maxLimit;
        }

        return Math.min(scaled, maxLimit);
    }

    @Unique
    private long chandlersoptimizations$getChunkRebuildBudgetNanos(int queueSize) {
        // With adaptive budgeting off, a fixed 6.5 ms is returned, bypassing the 1 to 5 ms clamp
        // applied to the adaptive path.
        if (!ClientToggleState.isAdaptiveRebuildBudgetEnabled()) {
            return 6_500_000L;
        }

        double smoothedFrameTimeMs = ClientProfilerState.getSmoothedFrameTimeMillis();
        long budgetNanos;
        // A smoothed frame time of zero or below means no sample yet, so a middle budget is used.
        // Faster frames get larger budgets.
        if (smoothedFrameTimeMs <= 0.0D) {
            budgetNanos = 3_000_000L;
        } else if (smoothedFrameTimeMs <= 2.25D) {
            budgetNanos = 5_000_000L;
        } else if (smoothedFrameTimeMs <= 3.0D) {
            budgetNanos = 4_000_000L;
        } else if (smoothedFrameTimeMs <= 4.0D) {
            budgetNanos = 3_000_000L;
        } else if (smoothedFrameTimeMs <= 6.0D) {
            budgetNanos = 2_250_000L;
        } else if (smoothedFrameTimeMs <= 10.0D) {
            budgetNanos = 1_750_000L;
        } else if (smoothedFrameTimeMs <= 16.0D) {
            budgetNanos = 1_250_000L;
        } else {
            budgetNanos = 1_000_000L;
        }

        // Backlog bonus only applies when frames are fast. With a 2.5 ms frame and 25 queued,
        // 4,000,000 becomes 4,500,000. In the 5 ms bracket the bonus is removed again by the 5 ms
        // cap.
        if (queueSize >= 20 && smoothedFrameTimeMs > 0.0D && smoothedFrameTimeMs <= 3.0D) {
            budgetNanos += 500_000L;
        }

        if (budgetNanos < 1_000_000L) {
            return 1_000_000L;
        }

        return Math.min(budgetNanos, 5_000_000L);
    }

    @Unique
    private int chandlersoptimizations$getChunkRebuildLimit(int queueSize, long budgetNanos) {
        // Rebuild count steps down with the budget: 8 at 4.5 ms or more, 6 at 3.5 ms or more, 4 at
        // 2.25 ms or more, else 3 or 2 by queue size. The result never exceeds 12. The fixed 6.5
        // ms budget yields 8.
        if (budgetNanos >= 4_500_000L) {
            return Math.min(12, 8);
        }

        if (budgetNanos >= 3_500_000L) {
            return Math.min(12, 6);
        }

        if (budgetNanos >= 2_250_000L) {
            return Math.min(12, 4);
        }

        return queueSize <= 8 ? Math.min(12, 3) : Math.min(12, 2);
    }

    @Unique
    private long chandlersoptimizations$getConservativeChunkRebuildEstimateNanos() {
        // Estimate is the larger of 125% of the smoothed time and 75% of the peak, never below
        // 350,000 ns. With the initial values this gives max(1,875,000, 1,875,000) = 1,875,000 ns.
        double estimate = Math.max(
            this.chandlersoptimizations$smoothedChunkRebuildTimeNanos * 1.25D,
            this.chandlersoptimizations$peakChunkRebuildTimeNanos * 0.75D
        );
        return Math.max(350_000L, Math.round(estimate));
    }

    @Unique
    private boolean chandlersoptimizations$rebuildRenderer(ChunkRenderer renderer,
                                                            boolean allowAsyncDeferral,
                                                            boolean allowAsyncCapture,
                                                            boolean urgent) {
        // Captured before rebuild because rebuild can change the compiled and empty state, and the
        // before and after values drive the active-set transition.
        boolean wasTerrainActive = this.chandlersoptimizations$isTerrainActiveRenderer(renderer);
        boolean wasDirty = renderer != null && renderer.dirty;
        AsyncMultiDrawRebuildAccess asyncRebuild = renderer instanceof AsyncMultiDrawRebuildAccess
            ? (AsyncMultiDrawRebuildAccess) renderer
            : null;
        if (asyncRebuild != null) {
            asyncRebuild.chandlersoptimizations$setAsyncMeshDeferralAllowed(allowAsyncDeferral);
            asyncRebuild.chandlersoptimizations$setAsyncMeshCaptureAllowed(allowAsyncCapture);
            asyncRebuild.chandlersoptimizations$setAsyncMeshUrgent(urgent);
        }
        // The three async flags are cleared in finally so they cannot carry over to a later
        // rebuild of the same renderer, even if rebuild throws.
        try {
            renderer.rebuild();
        } finally {
            if (asyncRebuild != null) {
                asyncRebuild.chandlersoptimizations$setAsyncMeshDeferralAllowed(false);
                asyncRebuild.chandlersoptimizations$setAsyncMeshCaptureAllowed(false);
                asyncRebuild.chandlersoptimizations$setAsyncMeshUrgent(false);
            }
        }
        // A deferred async mesh returns before any bookkeeping. The dirty flag stays set, the
        // queue entry stays, and the per-renderer diagnostics are not consumed until a rebuild
        // actually commits.
        if (asyncRebuild != null && asyncRebuild.chandlersoptimizations$wasAsyncMeshRebuildDeferred()) {
            return false;
        }

        int queueSource = this.chandlersoptimizations$consumeQueueSource(renderer);
        int holeReason = this.chandlersoptimizations$consumeHoleReason(renderer);
        long blockDirtyLatencyNanos = this.chandlersoptimizations$consumeBlockDirtyLatencyNanos(renderer);
        ClientProfilerState.recordBlockDirtyCommitLatency(blockDirtyLatencyNanos);
        ClientProfilerState.onChunkRendererRebuild();
        this.chandlersoptimizations$consumeColumnBacklog(renderer);
        // Counted as a filled hole only when the renderer was dirty before the rebuild and now has
        // geometry in at least one pass.
        boolean filledHole = wasDirty && this.chandlersoptimizations$hasRenderableGeometry(renderer);
        ClientProfilerState.recordRendererRebuildDiagnostics(queueSource, holeReason, filledHole);
        // Dirty is cleared only after a committed rebuild. The active-set update runs before
        // dequeue.
        renderer.dirty = false;
        this.chandlersoptimizations$candidateCacheValid = false;
        this.chandlersoptimizations$onTerrainRendererRebuilt(renderer, wasTerrainActive);
        this.chandlersoptimizations$dequeueRenderer(renderer);
        return true;
    }

    @Unique
    private boolean chandlersoptimizations$hasRenderableGeometry(ChunkRenderer renderer) {
        // A missing empty array counts as no geometry. Any pass not marked empty counts as
        // geometry.
        if (renderer == null || renderer.empty == null) {
            return false;
        }

        for (int pass = 0; pass < renderer.empty.length; pass++) {
            if (!renderer.empty[pass]) {
                return true;
            }
        }

        return false;
    }

    @Unique
    private void chandlersoptimizations$seedInitialQueue() {
        // Spiral seeding from the camera runs first so nearer sections are queued before the plain
        // grid walk, which stops at 4096 entries.
        try {
            if (this.mc.activeCamera != null) {
                this.chandlersoptimizations$queueSpiralCandidates(
                    this.mc.activeCamera,
                    1.0D,
                    4096,
                    4096,
                    Math.min(this.renderChunksWide * this.renderChunksDeep, 4096)
                );
            }

            if (this.chunkRenderersToUpdate.size() >= 4096) {
                return;
            }

            for (ChunkRenderer chunkRenderer : this.chunkRenderers) {
                if (this.chunkRenderersToUpdate.size() >= 4096) {
                    break;
                }

                this.chandlersoptimizations$queueRenderer(chunkRenderer, 5, 1);
            }
        } finally {
            this.chandlersoptimizations$initialQueueSeedingInProgress = false;
        }
    }

    @Unique
    private boolean chandlersoptimizations$shouldEagerlyQueueRenderer(ChunkRenderer renderer) {
        // With no renderer or no camera, eager queueing is the default. Otherwise only renderers
        // within 128 blocks qualify, compared squared (16,384).
        if (renderer == null || this.mc.activeCamera == null) {
            return true;
        }

        if (!ClientToggleState.isEagerNearQueueEnabled()) {
            return false;
        }

        return renderer.distanceToCameraSquared(this.mc.activeCamera) <= (128.0F * 128.0F);
    }

    /**
     * Runs after the vanilla reposition and does nothing unless the full reposition path flag is
     * set.
     */
    @Inject(method = "markRenderersForNewPosition", at = @At("TAIL"))
    private void chandlersoptimizations$pruneTerrainActiveRenderers(int x, int y, int z, CallbackInfo ci) {
        if (!this.chandlersoptimizations$rendererRepositionFullPath) {
            return;
        }

        // Arithmetic shift floors toward negative infinity, so block -1 maps to chunk -1, not 0.
        int chunkX = x >> 4;
        int chunkZ = z >> 4;

        // The finally block records the last maintained chunk and clears the reposition state even
        // when optimizations are off and the try returns early.
        try {
            if (!ClientToggleState.areRendererOptimizationsEnabled()) {
                return;
            }

            // Renderers have moved, so ordering, cached candidates and incremental frustum results
            // are all stale, and the next frustum pass must test every active renderer.
            this.chandlersoptimizations$terrainActiveOrderDirty = true;
            this.chandlersoptimizations$candidateCacheValid = false;
            this.chandlersoptimizations$forceFullActiveFrustumCheck = true;
            this.chandlersoptimizations$pruneTerrainActiveRendererList();
            this.chandlersoptimizations$prepareChunkScheduler(this.mc.activeCamera);
        } finally {
            this.chandlersoptimizations$lastGridMaintenanceChunkX = chunkX;
            this.chandlersoptimizations$lastGridMaintenanceChunkZ = chunkZ;
            this.chandlersoptimizations$reseedQueueDuringGridMaintenance = false;
            if (this.chandlersoptimizations$rendererRepositionFullPath) {
                ClientProfilerState.recordRendererReposition(
                    System.nanoTime() - this.chandlersoptimizations$rendererRepositionStartNanos,
                    2,
                    this.chandlersoptimizations$rendererRepositionExpectedMoved,
                    this.chandlersoptimizations$rendererRepositionChangedXs,
                    this.chandlersoptimizations$rendererRepositionChangedZs
                );
            }
            this.chandlersoptimizations$rendererRepositionStartNanos = 0L;
            this.chandlersoptimizations$rendererRepositionFullPath = false;
        }
    }

    @Unique
    private void chandlersoptimizations$buildLegacyCandidateCache() {
        long scanStartNanos = System.nanoTime();
        // The sorted active array is refreshed before the scan, so the recorded scan time includes
        // that refresh.
        this.chandlersoptimizations$refreshSortedTerrainActiveChunkRenderers();
        ChunkRenderer[] sortedRenderers = this.chandlersoptimizations$sortedTerrainActiveChunkRenderers;
        int sortedRendererCount = this.chandlersoptimizations$sortedTerrainActiveChunkRendererCount;
        LegacyTerrainBackend.BuildResult result = this.chandlersoptimizations$legacyTerrainBackend.buildCandidateCache(
            sortedRenderers,
            sortedRendererCount,
            this.mc,
            this.occlusionEnabled
        );
        this.chandlersoptimizations$opaqueDrawPlan = result.opaquePlan;
        // Solid candidates are taken from the opaque draw plan, while their count comes from the
        // build result.
        this.chandlersoptimizations$solidCandidates = this.chandlersoptimizations$opaqueDrawPlan.getRenderers();
        this.chandlersoptimizations$solidCandidateCount = result.solidCandidateCount;
        this.chandlersoptimizations$translucentCandidates = result.translucentCandidates;
        this.chandlersoptimizations$translucentCandidateCount = result.translucentCandidateCount;
        this.chandlersoptimizations$cachedRenderersLoaded = result.renderersLoaded;
        this.chandlersoptimizations$cachedRenderersSkippingRenderPass = result.renderersSkippingRenderPass;
        this.chandlersoptimizations$cachedRenderersBeingClipped = result.renderersBeingClipped;
        this.chandlersoptimizations$cachedRenderersBeingOccluded = result.renderersBeingOccluded;
        this.chandlersoptimizations$cachedRenderersBeingRendered = result.renderersBeingRendered;
        this.chandlersoptimizations$cachedSectionsOnscreen = result.sectionsOnscreen;
        this.chandlersoptimizations$cachedSectionsOnscreenBelowY128 = result.sectionsOnscreenBelowY128;
        this.chandlersoptimizations$cachedFarthestRenderedDistanceChunks =
            result.farthestRenderedDistanceChunks;
        ClientProfilerState.recordTerrainScanTime(System.nanoTime() - scanStartNanos);
        ClientProfilerState.recordTerrainActiveSortTime(result.orderTimeNanos);
        this.chandlersoptimizations$candidateCacheValid = true;
    }

    @Unique
    private void chandlersoptimizations$recordCachedLegacyCandidateMetrics() {
        // Cached counts are added to the existing counter values rather than assigned.
        this.renderersLoaded += this.chandlersoptimizations$cachedRenderersLoaded;
        this.renderersSkippingRenderPass += this.chandlersoptimizations$cachedRenderersSkippingRenderPass;
        this.renderersBeingClipped += this.chandlersoptimizations$cachedRenderersBeingClipped;
        this.renderersBeingOccluded += this.chandlersoptimizations$cachedRenderersBeingOccluded;
        this.renderersBeingRendered += this.chandlersoptimizations$cachedRenderersBeingRendered;
        ClientProfilerState.setTerrainActiveRendererCount(this.chandlersoptimizations$terrainActiveChunkRenderers.size());
        ClientProfilerState.setSectionsOnscreenCounts(
            this.chandlersoptimizations$cachedSectionsOnscreen,
            this.chandlersoptimizations$cachedSectionsOnscreenBelowY128
        );
        ClientProfilerState.setFarthestRenderedDistanceChunks(this.chandlersoptimizations$cachedFarthestRenderedDistanceChunks);
        ClientProfilerState.setLegacyTerrainCandidateCounts(
            this.chandlersoptimizations$solidCandidateCount,
            this.chandlersoptimizations$translucentCandidateCount
        );
    }

    @Unique
    private boolean chandlersoptimizations$isTerrainActiveRenderer(ChunkRenderer renderer) {
        // Active means compiled and not empty. Null is never active.
        return renderer != null
            && ((ChunkRendererAccessor) renderer).chandlersoptimizations$isCompiled()
            && !renderer.isEmpty();
    }

    @Unique
    private void chandlersoptimizations$onTerrainRendererRebuilt(ChunkRenderer renderer,
                                                                 boolean wasTerrainActive) {
        boolean isTerrainActive = this.chandlersoptimizations$isTerrainActiveRenderer(renderer);
        // A newly active renderer gets a visibility result straight away. The last frustum
        // snapshot with planes is preferred, then the last vanilla frustum. If neither exists, no
        // cull is done here.
        if (!wasTerrainActive && isTerrainActive) {
            if (this.chandlersoptimizations$lastActiveFrustumSnapshot != null
                && this.chandlersoptimizations$lastActiveFrustumSnapshot.hasPlanes()) {
                ActiveFrustumCuller.updateRendererVisibility(
                    renderer,
                    ActiveFrustumCuller.testRenderer(this.chandlersoptimizations$lastActiveFrustumSnapshot, renderer)
                );
            } else if (this.chandlersoptimizations$lastFrustum != null) {
                renderer.cull(this.chandlersoptimizations$lastFrustum, this.chandlersoptimizations$lastFrustumPartialTick);
            }
            this.chandlersoptimizations$addTerrainActiveRenderer(renderer);
            this.chandlersoptimizations$terrainActiveOrderDirty = true;
            this.chandlersoptimizations$candidateCacheValid = false;
        } else if (wasTerrainActive && !isTerrainActive) {
            this.chandlersoptimizations$removeTerrainActiveRenderer(renderer);
            this.chandlersoptimizations$terrainActiveOrderDirty = true;
            this.chandlersoptimizations$candidateCacheValid = false;
        }
    }

    @Unique
    private void chandlersoptimizations$pruneTerrainActiveRendererList() {
        // The index advances only when nothing was removed.
        for (int i = 0; i < this.chandlersoptimizations$terrainActiveChunkRenderers.size(); ) {
            ChunkRenderer renderer = this.chandlersoptimizations$terrainActiveChunkRenderers.get(i);
            if (!this.chandlersoptimizations$isTerrainActiveRenderer(renderer)) {
                // Removal shifts the list, so the same index is checked again
                this.chandlersoptimizations$removeTerrainActiveRenderer(renderer);
                continue;
            }

            i++;
        }
    }

    @Unique
    private boolean chandlersoptimizations$addTerrainActiveRenderer(ChunkRenderer renderer) {
        // The identity map rejects a renderer already present, so each renderer appears once. True
        // is returned only when it was added.
        if (renderer != null && !this.chandlersoptimizations$terrainActiveChunkRendererIndices.containsKey(renderer)) {
            int index = this.chandlersoptimizations$terrainActiveChunkRenderers.size();
            this.chandlersoptimizations$terrainActiveChunkRenderers.add(renderer);
            // The stored value is the renderer's list position at the time it was added.
            this.chandlersoptimizations$terrainActiveChunkRendererIndices.put(renderer, index);
            this.chandlersoptimizations$activeFrustumCuller.add(renderer);
            this.chandlersoptimizations$addActiveRendererMetrics(renderer);
            return true;
        }

        return false;
    }
}
