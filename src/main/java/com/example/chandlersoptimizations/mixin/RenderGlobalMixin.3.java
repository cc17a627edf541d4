package com.example.chandlersoptimizations.mixin;

import com.example.chandlersoptimizations.client.ClientProfilerState;
import com.example.chandlersoptimizations.client.ClientToggleState;
import com.example.chandlersoptimizations.client.RenderGlobalDiscoveryAccess;
import com.example.chandlersoptimizations.client.chunk.ChunkDirtyDispatcher;
import com.example.chandlersoptimizations.client.chunk.ChunkUpdateCoordinator;
import com.example.chandlersoptimizations.client.chunk.IdleChunkWorkAccess;
import com.example.chandlersoptimizations.client.chunk.PrioritizedChunkScheduler;
import com.example.chandlersoptimizations.client.chunk.RendererRepositionContext;
import com.example.chandlersoptimizations.client.chunk.RendererUpdateQueue;
import com.example.chandlersoptimizations.client.terrain.MultiDrawRemovalBatch;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.render.RenderGlobal;
import net.minecraft.client.render.culling.CameraFrustum;
import net.minecraft.client.render.terrain.ChunkRenderer;
import net.minecraft.client.world.WorldClient;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(RenderGlobal.class)
public abstract class RenderGlobalMixin implements RenderGlobalDiscoveryAccess,
        IdleChunkWorkAccess, ChunkUpdateCoordinator.Context {

    @Shadow private WorldClient worldObj;
    @Shadow private ChunkRenderer[] chunkRenderers;
    @Shadow private int renderChunksWide;
    @Shadow private int renderChunksTall;
    @Shadow private int renderChunksDeep;
    @Shadow @Final private Minecraft mc;
    @Shadow private boolean occlusionEnabled;
    @Shadow private int minBlockX;
    @Shadow private int minBlockY;
    @Shadow private int minBlockZ;
    @Shadow private int maxBlockX;
    @Shadow private int maxBlockY;
    @Shadow private int maxBlockZ;

    /**
     * Read once when the class loads. Values below 1 are raised to 1, so at least one changed edge
     * per axis can always be moved in place.
     */
    @Unique
    private static final int MAX_INCREMENTAL_REPOSITION_EDGES =
            Math.max(1, Integer.getInteger("chandlersoptimizations.maxIncrementalRepositionEdges", 4));

    @Unique
    private final RendererUpdateQueue chandlersoptimizations$updateQueue = new RendererUpdateQueue();

    @Unique
    private final PrioritizedChunkScheduler chandlersoptimizations$chunkScheduler = new PrioritizedChunkScheduler();

    @Unique
    private boolean chandlersoptimizations$terrainActiveOrderDirty = false;

    @Unique
    private boolean chandlersoptimizations$candidateCacheValid = false;

    @Unique
    private CameraFrustum chandlersoptimizations$lastFrustum = null;

    @Unique
    private float chandlersoptimizations$lastFrustumPartialTick = 0.0F;

    @Unique
    private boolean chandlersoptimizations$reseedQueueDuringGridMaintenance = false;

    /**
     * Integer.MIN_VALUE means no grid position has been recorded yet. While either coordinate
     * holds it, repositioning takes the vanilla full path and no reseed is requested.
     */
    @Unique
    private int chandlersoptimizations$lastGridMaintenanceChunkX = Integer.MIN_VALUE;

    @Unique
    private int chandlersoptimizations$lastGridMaintenanceChunkZ = Integer.MIN_VALUE;

    /**
     * The scratch arrays start empty and are resized only when the grid's width or depth changes.
     * See ensureRepositionScratchCapacity.
     */
    @Unique
    private int[] chandlersoptimizations$repositionTargetXs = new int[0];

    @Unique
    private int[] chandlersoptimizations$repositionTargetZs = new int[0];

    @Unique
    private boolean[] chandlersoptimizations$repositionChangedXs = new boolean[0];

    @Unique
    private boolean[] chandlersoptimizations$repositionChangedZs = new boolean[0];

    /**
     * These values are set at the start of every reposition and describe only the most recent
     * call.
     */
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
     * When queue optimizations are on, moved renderers go to the scheduler instead of the vanilla
     * list. Returning false leaves that list empty.
     */
    @Redirect(
            method = "markRenderersForNewPosition",
            at = @At(value = "INVOKE", target = "Ljava/util/List;add(Ljava/lang/Object;)Z")
    )
    private boolean chandlersoptimizations$trackMovedQueueAdd(List<ChunkRenderer> queuedRenderers, Object rendererObject) {
        if (!ClientToggleState.areQueueOptimizationsEnabled()) {
            return queuedRenderers.add((ChunkRenderer) rendererObject);
        }

        ChunkRenderer renderer = (ChunkRenderer) rendererObject;
        chandlersoptimizations$rememberHoleReason(renderer, 2);
        chandlersoptimizations$chunkScheduler.markDirty(renderer, 7, 2);
        return false;
    }

    /**
     * The vanilla list stays empty while queue optimizations are on, so membership has to be
     * checked against the update queue instead.
     */
    @Redirect(
            method = "sortAndRender",
            at = @At(value = "INVOKE", target = "Ljava/util/List;contains(Ljava/lang/Object;)Z")
    )
    private boolean chandlersoptimizations$useQueuedRendererSet(List<ChunkRenderer> queuedRenderers, Object renderer) {
        if (!ClientToggleState.areQueueOptimizationsEnabled()) {
            return queuedRenderers.contains(renderer);
        }
        return chandlersoptimizations$updateQueue.contains(renderer);
    }

    @Redirect(
            method = "sortAndRender",
            at = @At(value = "INVOKE", target = "Ljava/util/List;add(Ljava/lang/Object;)Z")
    )
    private boolean chandlersoptimizations$trackSortQueueAdd(List<ChunkRenderer> queuedRenderers, Object rendererObject) {
        if (!ClientToggleState.areQueueOptimizationsEnabled()) {
            return queuedRenderers.add((ChunkRenderer) rendererObject);
        }

        ChunkRenderer renderer = (ChunkRenderer) rendererObject;
        // Culls against the frustum from the last frame before marking the renderer dirty. This is
        // skipped until a frustum has been captured.
        if (chandlersoptimizations$shouldApplyBuildFrustumPriority() && chandlersoptimizations$lastFrustum != null) {
            renderer.cull(chandlersoptimizations$lastFrustum, chandlersoptimizations$lastFrustumPartialTick);
        }

        boolean tracked = chandlersoptimizations$chunkScheduler.markDirty(renderer, 1, 5);
        ClientProfilerState.recordBackgroundFrustumCheck(tracked);

        return false;
    }

    @Redirect(
            method = "sortAndRender",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/render/RenderGlobal;markRenderersForNewPosition(III)V")
    )
    private void chandlersoptimizations$timeRendererReposition(RenderGlobal renderGlobal, int x, int y, int z) {
        // The call goes through this instance, so the HEAD injection on
        // markRenderersForNewPosition runs with the same coordinates.
        this.markRenderersForNewPosition(x, y, z);
    }

    @Redirect(
            method = "sortAndRender",
            at = @At(value = "INVOKE", target = "Ljava/util/Arrays;sort([Ljava/lang/Object;Ljava/util/Comparator;)V")
    )
    private void chandlersoptimizations$timeFullRendererSort(Object[] renderers, Comparator comparator) {
        // With queue optimizations on, the full sort is skipped entirely, because the scheduler
        // orders the work.
        if (!ClientToggleState.areQueueOptimizationsEnabled()) {
            Arrays.sort(renderers, comparator);
        }
    }

    @Inject(
            method = "markRenderersForNewPosition",
            at = @At("HEAD"),
            cancellable = true
    )
    private void chandlersoptimizations$beginRendererReposition(int x, int y, int z, CallbackInfo ci) {
        long startNanos = System.nanoTime();
        this.chandlersoptimizations$rendererRepositionStartNanos = startNanos;
        // These defaults describe the vanilla full path. They are overwritten only when the
        // incremental path is chosen.
        this.chandlersoptimizations$rendererRepositionFullPath = true;
        this.chandlersoptimizations$rendererRepositionExpectedMoved =
                this.chunkRenderers != null ? this.chunkRenderers.length : 0;
        this.chandlersoptimizations$rendererRepositionChangedXs = this.renderChunksWide;
        this.chandlersoptimizations$rendererRepositionChangedZs = this.renderChunksDeep;

        // An arithmetic shift gives floor division, so block -1 maps to chunk -1, not 0.
        int chunkX = x >> 4;
        int chunkZ = z >> 4;

        if (this.worldObj != null && this.worldObj.chunkProvider != null) {
            this.worldObj.chunkProvider.setCurrentChunkOver(chunkX, chunkZ);
        }

        // Must be computed before finishRendererReposition overwrites the last grid position.
        this.chandlersoptimizations$reseedQueueDuringGridMaintenance =
                chandlersoptimizations$shouldReseedQueueAfterGridMove(chunkX, chunkZ);

        if (!ClientToggleState.areRendererOptimizationsEnabled() || !ClientToggleState.areQueueOptimizationsEnabled()
                || this.chandlersoptimizations$lastGridMaintenanceChunkX == Integer.MIN_VALUE
                || this.chandlersoptimizations$lastGridMaintenanceChunkZ == Integer.MIN_VALUE
                || !chandlersoptimizations$canIncrementallyReposition()) {
            return;
        }

        int changedXCount = chandlersoptimizations$prepareRepositionTargetsX(x);
        int changedZCount = chandlersoptimizations$prepareRepositionTargetsZ(z);
        this.chandlersoptimizations$rendererRepositionChangedXs = changedXCount;
        this.chandlersoptimizations$rendererRepositionChangedZs = changedZCount;
        // Columns whose X changed are counted once, in the X term. The Z term excludes them,
        // matching the skip in the second pass. For example, with 16 wide, 8 tall, 16 deep and one
        // changed edge on each axis: 1*8*16 + 1*8*15 = 248.
        this.chandlersoptimizations$rendererRepositionExpectedMoved =
                (changedXCount * this.renderChunksTall * this.renderChunksDeep)
                        + (changedZCount * this.renderChunksTall * (this.renderChunksWide - changedXCount));

        // Nothing moved, so the vanilla method is cancelled and the run is recorded as path 0 with
        // zero moves.
        if (changedXCount == 0 && changedZCount == 0) {
            this.chandlersoptimizations$rendererRepositionFullPath = false;
            chandlersoptimizations$finishRendererReposition(chunkX, chunkZ, startNanos, 0, 0, 0, 0);
            ci.cancel();
            return;
        }

        // Too many changed edges: let the vanilla full reposition run.
        if (changedXCount > MAX_INCREMENTAL_REPOSITION_EDGES || changedZCount > MAX_INCREMENTAL_REPOSITION_EDGES) {
            return;
        }

        this.chandlersoptimizations$rendererRepositionFullPath = false;
        int moved = chandlersoptimizations$repositionChangedRendererEdges();
        chandlersoptimizations$finishRendererReposition(chunkX, chunkZ, startNanos, 1, moved, changedXCount,
                changedZCount);
        ci.cancel();
    }

    @Unique
    private boolean chandlersoptimizations$canIncrementallyReposition() {
        // Requires a square horizontal grid, because prepareRepositionTargetsZ uses
        // renderChunksWide for its span.
        if (this.chunkRenderers == null || this.renderChunksWide <= 0 || this.renderChunksTall <= 0
                || this.renderChunksDeep <= 0 || this.renderChunksWide != this.renderChunksDeep) {
            return false;
        }

        // Multiplied in long so a large grid cannot overflow before the comparison.
        long expectedLength = (long) this.renderChunksWide * this.renderChunksTall * this.renderChunksDeep;
        if (expectedLength != this.chunkRenderers.length) {
            return false;
        }

        chandlersoptimizations$ensureRepositionScratchCapacity();
        return true;
    }

    @Unique
    private void chandlersoptimizations$ensureRepositionScratchCapacity() {
        if (this.chandlersoptimizations$repositionTargetXs.length != this.renderChunksWide) {
            this.chandlersoptimizations$repositionTargetXs = new int[Math.max(0, this.renderChunksWide)];
            this.chandlersoptimizations$repositionChangedXs = new boolean[Math.max(0, this.renderChunksWide)];
        }
        if (this.chandlersoptimizations$repositionTargetZs.length != this.renderChunksDeep) {
            this.chandlersoptimizations$repositionTargetZs = new int[Math.max(0, this.renderChunksDeep)];
            this.chandlersoptimizations$repositionChangedZs = new boolean[Math.max(0, this.renderChunksDeep)];
        }
    }

    @Unique
    private int chandlersoptimizations$prepareRepositionTargetsX(int cameraBlockX) {
        // Shifts the camera by half a chunk, so targets are centred on the middle of each chunk.
        int adjustedCameraX = cameraBlockX - 8;
        int span = this.renderChunksWide * 16;
        int halfSpan = span / 2;
        int changedCount = 0;
        // Starts at the opposite extremes so the first target always replaces them.
        this.minBlockX = Integer.MAX_VALUE;
        this.maxBlockX = Integer.MIN_VALUE;

        for (int xIndex = 0; xIndex < this.renderChunksWide; ++xIndex) {
            int targetX = chandlersoptimizations$wrappedRendererCoordinate(
                    xIndex, adjustedCameraX, span, halfSpan);
            this.chandlersoptimizations$repositionTargetXs[xIndex] = targetX;
            this.minBlockX = Math.min(this.minBlockX, targetX);
            this.maxBlockX = Math.max(this.maxBlockX, targetX);

            // Index xIndex is the renderer at z 0, y 0 in this column. All renderers in the column
            // are assumed to share its posX. A null renderer counts as changed.
            ChunkRenderer representative = this.chunkRenderers[xIndex];
            boolean changed = representative == null || representative.posX != targetX;
            this.chandlersoptimizations$repositionChangedXs[xIndex] = changed;
            if (changed) {
                changedCount++;
            }
        }

        return changedCount;
    }

    @Unique
    private int chandlersoptimizations$prepareRepositionTargetsZ(int cameraBlockZ) {
        int adjustedCameraZ = cameraBlockZ - 8;
        int span = this.renderChunksWide * 16;
        int halfSpan = span / 2;
        int changedCount = 0;
        this.minBlockZ = Integer.MAX_VALUE;
        this.maxBlockZ = Integer.MIN_VALUE;

        for (int zIndex = 0; zIndex < this.renderChunksDeep; ++zIndex) {
            int targetZ = chandlersoptimizations$wrappedRendererCoordinate(
                    zIndex, adjustedCameraZ, span, halfSpan);
            this.chandlersoptimizations$repositionTargetZs[zIndex] = targetZ;
            this.minBlockZ = Math.min(this.minBlockZ, targetZ);
            this.maxBlockZ = Math.max(this.maxBlockZ, targetZ);

            // (zIndex * tall + 0) * wide + 0 is the renderer at x 0, y 0 in this row. It stands
            // for the row's posZ.
            int representativeIndex = zIndex * this.renderChunksTall * this.renderChunksWide;
            ChunkRenderer representative = this.chunkRenderers[representativeIndex];
            boolean changed = representative == null || representative.posZ != targetZ;
            this.chandlersoptimizations$repositionChangedZs[zIndex] = changed;
            if (changed) {
                changedCount++;
            }
        }

        return changedCount;
    }

    /**
     * Returns the coordinate congruent to base modulo span that lies in [camera - halfSpan, camera
     * + halfSpan). For example, with span 256, halfSpan 128, index 0 and adjusted camera 200:
     * offset is -72, which becomes -327. -327 / 256 = -1, so the result is 256.
     */
    @Unique
    private int chandlersoptimizations$wrappedRendererCoordinate(int index, int adjustedCameraCoordinate,
                                                                 int span, int halfSpan) {
        int base = index * 16;
        int offset = base + halfSpan - adjustedCameraCoordinate;
        // Round the division toward negative infinity for negative offsets.
        if (offset < 0) {
            offset -= span - 1;
        }
        return base - (offset / span) * span;
    }

    @Unique
    private int chandlersoptimizations$repositionChangedRendererEdges() {
        // Repositioned renderers get y = yIndex * 16, so the Y bounds always cover the full
        // height.
        this.minBlockY = 0;
        this.maxBlockY = (this.renderChunksTall - 1) * 16;

        int moved = 0;
        // Dirty events raised on this thread while renderers move are held back for the scheduler,
        // and resumed in the innermost finally.
        boolean dirtyEventsSuppressed =
                ChunkDirtyDispatcher.suppressCurrentThread(chandlersoptimizations$chunkScheduler);
        boolean removalBatchStarted = false;
        boolean boundingBoxListsDeferred = false;
        try {
            boolean occlusionQueriesEnabled = this.occlusionEnabled
                    && this.mc != null
                    && this.mc.gameSettings != null
                    && (Boolean) this.mc.gameSettings.advancedOpenGL.value;
            // Bounding box lists are deferred only when occlusion queries are off.
            if (!occlusionQueriesEnabled) {
                RendererRepositionContext.enterDeferredBoundingBoxLists();
                boundingBoxListsDeferred = true;
            }
            MultiDrawRemovalBatch.begin();
            removalBatchStarted = true;
            // X pass: every changed X column is moved across all Z rows and all heights.
            for (int xIndex = 0; xIndex < this.renderChunksWide; ++xIndex) {
                if (!this.chandlersoptimizations$repositionChangedXs[xIndex]) {
                    continue;
                }

                int targetX = this.chandlersoptimizations$repositionTargetXs[xIndex];
                for (int zIndex = 0; zIndex < this.renderChunksDeep; ++zIndex) {
                    int targetZ = this.chandlersoptimizations$repositionTargetZs[zIndex];
                    for (int yIndex = 0; yIndex < this.renderChunksTall; ++yIndex) {
                        int rendererIndex =
                                (zIndex * this.renderChunksTall + yIndex) * this.renderChunksWide + xIndex;
                        chandlersoptimizations$repositionRenderer(this.chunkRenderers[rendererIndex], targetX,
                                yIndex * 16, targetZ);
                        // Counts slots visited, so null renderers are included.
                        moved++;
                    }
                }
            }

            // Columns already moved in the X pass are skipped here.
            for (int zIndex = 0; zIndex < this.renderChunksDeep; ++zIndex) {
                if (!this.chandlersoptimizations$repositionChangedZs[zIndex]) {
                    continue;
                }

                int targetZ = this.chandlersoptimizations$repositionTargetZs[zIndex];
                for (int xIndex = 0; xIndex < this.renderChunksWide; ++xIndex) {
                    if (this.chandlersoptimizations$repositionChangedXs[xIndex]) {
                        continue;
                    }

                    int targetX = this.chandlersoptimizations$repositionTargetXs[xIndex];
                    for (int yIndex = 0; yIndex < this.renderChunksTall; ++yIndex) {
                        int rendererIndex =
                                (zIndex * this.renderChunksTall + yIndex) * this.renderChunksWide + xIndex;
                        chandlersoptimizations$repositionRenderer(this.chunkRenderers[rendererIndex], targetX,
                                yIndex * 16, targetZ);
                        moved++;
                    }
                }
            }
            return moved;
        } finally {
            try {
                if (removalBatchStarted) {
                    MultiDrawRemovalBatch.end();
                }
            } finally {
                try {
                    if (boundingBoxListsDeferred) {
                        RendererRepositionContext.exitDeferredBoundingBoxLists();
                    }
                } finally {
                    if (dirtyEventsSuppressed) {
                        ChunkDirtyDispatcher.resumeCurrentThread(chandlersoptimizations$chunkScheduler);
                    }
                }
            }
        }
    }

    @Unique
    private void chandlersoptimizations$repositionRenderer(ChunkRenderer renderer, int targetX, int targetY,
                                                           int targetZ) {
        if (renderer == null) {
            return;
        }

        // Removed from the active terrain set before its position changes.
        chandlersoptimizations$removeTerrainActiveRenderer(renderer);
        renderer.setPos(targetX, targetY, targetZ);
        chandlersoptimizations$rememberHoleReason(renderer, 2);
        chandlersoptimizations$chunkScheduler.enqueueGridReposition(renderer);
    }

    @Unique
    private void chandlersoptimizations$finishRendererReposition(int chunkX, int chunkZ, long startNanos,
                                                                 int path, int moved, int changedXCount,
                                                                 int changedZCount) {
        // Only an actual move marks the active order dirty and drops the candidate cache. Path 0
        // and zero moves leave both as they are.
        try {
            if (moved > 0) {
                this.chandlersoptimizations$terrainActiveOrderDirty = true;
                this.chandlersoptimizations$candidateCacheValid = false;
            }
        } finally {
            this.chandlersoptimizations$lastGridMaintenanceChunkX = chunkX;
            this.chandlersoptimizations$lastGridMaintenanceChunkZ = chunkZ;
            this.chandlersoptimizations$reseedQueueDuringGridMaintenance = false;
            ClientProfilerState.recordRendererReposition(
                    System.nanoTime() - startNanos,
                    path,
                    moved,
                    changedXCount,
                    changedZCount
            );
        }
    }

    /**
     * Returns false until a position has been recorded. Otherwise any change of one chunk or more
     * on either axis requests a reseed.
     */
    @Unique
    private boolean chandlersoptimizations$shouldReseedQueueAfterGridMove(int chunkX, int chunkZ) {
        if (this.chandlersoptimizations$lastGridMaintenanceChunkX == Integer.MIN_VALUE
                || this.chandlersoptimizations$lastGridMaintenanceChunkZ == Integer.MIN_VALUE) {
            return false;
        }

        int deltaX = Math.abs(chunkX - this.chandlersoptimizations$lastGridMaintenanceChunkX);
        int deltaZ = Math.abs(chunkZ - this.chandlersoptimizations$lastGridMaintenanceChunkZ);
        return Math.max(deltaX, deltaZ) >= 1;
    }

    @Unique
    private boolean chandlersoptimizations$shouldApplyBuildFrustumPriority() {
        return ClientToggleState.areFrustumOptimizationsEnabled()
                && ClientToggleState.isBuildFrustumCullingEnabled();
    }
}
