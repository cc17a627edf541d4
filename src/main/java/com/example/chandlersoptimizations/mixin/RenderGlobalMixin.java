package com.example.chandlersoptimizations.mixin;

import com.example.chandlersoptimizations.client.ClientProfilerState;
import com.example.chandlersoptimizations.client.ClientToggleState;
import com.example.chandlersoptimizations.client.RenderGlobalDiscoveryAccess;
import com.example.chandlersoptimizations.client.chunk.ActiveFrustumCuller;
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
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.render.DisplayList;
import net.minecraft.client.render.RenderGlobal;
import net.minecraft.client.render.camera.ICamera;
import net.minecraft.client.render.culling.CameraFrustum;
import net.minecraft.client.render.terrain.ChunkRenderer;
import net.minecraft.client.world.WorldClient;
import net.minecraft.core.block.entity.TileEntity;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin into RenderGlobal that adds the front-facing chunk discovery hook and the state the
 * terrain, scheduling and dirty-queue paths share. Fields marked Unique live on every RenderGlobal
 * instance.
 */
@Mixin(RenderGlobal.class)
public abstract class RenderGlobalMixin implements
    com.example.chandlersoptimizations.client.RenderGlobalDiscoveryAccess,
    com.example.chandlersoptimizations.client.chunk.IdleChunkWorkAccess,
    ChunkUpdateCoordinator.Context {
    @Unique
    private static final int MIN_REBUILDS_PER_FRAME = 2;
    @Unique
    private static final int MAX_REBUILDS_PER_FRAME = 12;
    @Unique
    private static final int AGGRESSIVE_LOAD_SPEED_MULTIPLIER = 4;
    /** Per-frame budget reserved for synchronous chunk rebuilds. */
    @Unique
    private static final long REBUILD_BUDGET_STARTUP_NANOS = 3_000_000L;
    @Unique
    private static final long REBUILD_BUDGET_MIN_NANOS = 1_000_000L;
    @Unique
    private static final long REBUILD_BUDGET_MAX_NANOS = 5_000_000L;
    @Unique
    private static final int INITIAL_QUEUE_LIMIT = 4_096;
    /** Squared distance of 128 blocks (eight chunks). */
    @Unique
    private static final float EAGER_QUEUE_DISTANCE_SQ = 128.0F * 128.0F;
    @Unique
    private static final int DISCOVERY_QUEUE_TARGET = 20;
    @Unique
    private static final int DISCOVERY_BATCH_LIMIT = 16;
    @Unique
    private static final int DISCOVERY_SCAN_LIMIT = 768;
    @Unique
    private static final int CHUNK_SCHEDULER_MIN_WORKING_SET = 64;
    @Unique
    private static final int CHUNK_SCHEDULER_MAX_WORKING_SET = 512;
    @Unique
    private static final int CHUNK_SCHEDULER_WORKING_SET_MULTIPLIER = 4;
    /** Per-frame budget for draining the async multi-draw mesh-prep queue. */
    @Unique
    private static final long ASYNC_MESH_FEED_BUDGET_NANOS = 2_000_000L;
    @Unique
    private static final int IDLE_CHUNK_REBUILD_LIMIT = Math.max(
        12,
        Integer.getInteger("chandlersoptimizations.idleChunkRebuildLimit", 256)
    );
    /**
     * Headroom has a floor of 0.25 ms. The default is 0.75 ms.
     */
    @Unique
    private static final long IDLE_CHUNK_DEADLINE_HEADROOM_NANOS = Math.max(
        250_000L,
        Long.getLong("chandlersoptimizations.idleChunkDeadlineHeadroomNanos", 750_000L)
    );
    @Unique
    private static final long IDLE_CHUNK_WORKER_WAIT_QUANTUM_NANOS = Math.max(
        100_000L,
        Long.getLong("chandlersoptimizations.idleChunkWorkerWaitQuantumNanos", 500_000L)
    );
    /**
     * The per-operation estimate ceiling has a floor of 1 ms. The default is 8 ms.
     */
    @Unique
    private static final long IDLE_CHUNK_OPERATION_ESTIMATE_CEILING_NANOS = Math.max(
        1_000_000L,
        Long.getLong("chandlersoptimizations.idleChunkOperationEstimateCeilingNanos", 8_000_000L)
    );
    @Unique
    private static final int LIGHTING_DIRTY_DRAIN_LIMIT = Math.max(
        16,
        Integer.getInteger("chandlersoptimizations.lightingDirtyDrainLimit", 256)
    );
    @Unique
    private static final long LIGHTING_DIRTY_DRAIN_BUDGET_NANOS = Math.max(
        100_000L,
        Long.getLong("chandlersoptimizations.lightingDirtyDrainBudgetNanos", 500_000L)
    );
    @Unique
    private static final int DIRECT_DIRTY_DRAIN_LIMIT = Math.max(
        16,
        Integer.getInteger("chandlersoptimizations.directDirtyDrainLimit", 256)
    );
    @Unique
    private static final long DIRECT_DIRTY_DRAIN_BUDGET_NANOS = Math.max(
        100_000L,
        Long.getLong("chandlersoptimizations.directDirtyDrainBudgetNanos", 500_000L)
    );
    @Unique
    private static final int DIRECT_DIRTY_URGENT_NOTIFICATION_LIMIT = Math.max(
        1,
        Integer.getInteger("chandlersoptimizations.directDirtyUrgentNotificationLimit", 4)
    );
    @Unique
    private static final int DIRECT_DIRTY_URGENT_RENDERER_LIMIT = Math.max(
        1,
        Integer.getInteger("chandlersoptimizations.directDirtyUrgentRendererLimit", 12)
    );
    @Unique
    private static final int GRID_CLEANUP_DRAIN_LIMIT = Math.max(
        1,
        Integer.getInteger("chandlersoptimizations.gridCleanupDrainLimit", 4)
    );
    @Unique
    private static final long GRID_CLEANUP_DRAIN_BUDGET_NANOS = Math.max(
        100_000L,
        Long.getLong("chandlersoptimizations.gridCleanupDrainBudgetNanos", 500_000L)
    );
    /**
     * The floor of 0 turns negative property values into 0. The default is 50,000,000 ns, or 50
     * ms.
     */
    @Unique
    private static final long URGENT_BLOCK_UPDATE_FALLBACK_NANOS = Math.max(
        0L,
        Long.getLong("chandlersoptimizations.urgentBlockUpdateFallbackNanos", 50_000_000L)
    );
    @Unique
    private static final int URGENT_BLOCK_UPDATE_FALLBACKS_PER_FRAME = Math.max(
        0,
        Integer.getInteger("chandlersoptimizations.urgentBlockUpdateFallbacksPerFrame", 1)
    );
    @Unique
    private static final boolean CHUNK_SCHEDULER_AUDIT_ENABLED = Boolean.parseBoolean(
        System.getProperty("chandlersoptimizations.chunkSchedulerAudit", "false")
    );
    @Unique
    private static final long CHUNK_SCHEDULER_AUDIT_INTERVAL_NANOS = 1_000_000_000L;
    @Unique
    private static final int REPOSITION_QUEUE_RESEED_DISTANCE_CHUNKS = 1;
    @Unique
    private static final int MAX_INCREMENTAL_REPOSITION_EDGES = Math.max(
        1,
        Integer.getInteger("chandlersoptimizations.maxIncrementalRepositionEdges", 4)
    );
    /**
     * 15 is 2^4 - 1 and 63 is 2^6 - 1. ANDed with a counter, they select one value in 16 and one
     * in 64, respectively.
     */
    @Unique
    private static final int ACTIVE_FRUSTUM_RECHECK_MASK = 15;
    @Unique
    private static final int STABLE_INVISIBLE_FRUSTUM_RECHECK_MASK = 63;
    /**
     * These are squared thresholds. 1.0E-4 is a movement of 0.01 blocks, and 1.0E-8 is a
     * view-vector change of 1.0E-4.
     */
    @Unique
    private static final double ACTIVE_FRUSTUM_CAMERA_EPSILON_SQ = 1.0E-4D;
    @Unique
    private static final double ACTIVE_FRUSTUM_VIEW_EPSILON_SQ = 1.0E-8D;
    /**
     * Shadow fields bind to RenderGlobal fields by name and type. A field renamed or retyped in
     * RenderGlobal makes the mixin fail to apply.
     */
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
    private int frustumCheckOffset;
    @Shadow
    @Final
    private List<ChunkRenderer> glRenderLists;
    @Shadow
    @Final
    private DisplayList[] allDisplayLists;
    @Shadow
    @Final
    public List<ChunkRenderer> chunkRenderersToUpdate;

    @Unique
    private final RendererUpdateQueue chandlersoptimizations$updateQueue = new RendererUpdateQueue();
    @Unique
    private final java.util.List<ChunkRenderer> chandlersoptimizations$terrainActiveChunkRenderers =
        new java.util.ArrayList<>();
    /**
     * Keyed by identity, so ChunkRenderer equals and hashCode play no part. Each entry is meant to
     * hold the renderer's index in the active list above.
     */
    @Unique
    private final java.util.IdentityHashMap<ChunkRenderer, Integer> chandlersoptimizations$terrainActiveChunkRendererIndices =
        new java.util.IdentityHashMap<>();
    @Unique
    private final ActiveFrustumCuller chandlersoptimizations$activeFrustumCuller =
        new ActiveFrustumCuller();
    @Unique
    private final ColumnBacklogTracker chandlersoptimizations$columnBacklog =
        new ColumnBacklogTracker();
    /**
     * The coordinator receives this while field initializers are still running, so the scheduler
     * and every later field is still null at that point. Its constructor must not call back into
     * the context.
     */
    @Unique
    private final ChunkUpdateCoordinator chandlersoptimizations$chunkUpdateCoordinator =
        new ChunkUpdateCoordinator(this);
    @Unique
    private final PrioritizedChunkScheduler chandlersoptimizations$chunkScheduler =
        new PrioritizedChunkScheduler();
    /**
     * Arrays start empty, and the companion count gives the valid prefix length. Slots past the
     * count are not live entries.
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
    /**
     * False until the candidate arrays and cached counters below are filled. Readers must not
     * trust those values while it is false.
     */
    @Unique
    private boolean chandlersoptimizations$candidateCacheValid = false;
    @Unique
    private com.example.chandlersoptimizations.client.terrain.LegacyTerrainBackend
        .OpaqueDrawPlan chandlersoptimizations$opaqueDrawPlan = null;
    @Unique
    private final com.example.chandlersoptimizations.client.terrain.LegacyTerrainBackend
        chandlersoptimizations$legacyTerrainBackend =
            new com.example.chandlersoptimizations.client.terrain.LegacyTerrainBackend();
    @Unique
    private CameraFrustum chandlersoptimizations$lastFrustum = null;
    @Unique
    private float chandlersoptimizations$lastFrustumPartialTick = 0.0f;
    @Unique
    private FrustumSnapshot chandlersoptimizations$lastActiveFrustumSnapshot = null;
    /**
     * NaN until a camera position is recorded. NaN equals no value, not even itself, so no real
     * position can match the initial state.
     */
    @Unique
    private double chandlersoptimizations$lastActiveFrustumCameraX = Double.NaN;
    @Unique
    private double chandlersoptimizations$lastActiveFrustumCameraY = Double.NaN;
    @Unique
    private double chandlersoptimizations$lastActiveFrustumCameraZ = Double.NaN;
    @Unique
    private double chandlersoptimizations$lastActiveFrustumViewX = Double.NaN;
    @Unique
    private double chandlersoptimizations$lastActiveFrustumViewY = Double.NaN;
    @Unique
    private double chandlersoptimizations$lastActiveFrustumViewZ = Double.NaN;
    /**
     * Starts true so the first active-frustum pass is a full check instead of an incremental one.
     */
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
    private boolean chandlersoptimizations$reseedQueueDuringGridMaintenance = false;
    /**
     * Integer.MIN_VALUE marks that grid maintenance has not yet recorded a camera chunk.
     */
    @Unique
    private int chandlersoptimizations$lastGridMaintenanceChunkX = Integer.MIN_VALUE;
    @Unique
    private int chandlersoptimizations$lastGridMaintenanceChunkZ = Integer.MIN_VALUE;
    @Unique
    private int[] chandlersoptimizations$repositionTargetXs = new int[0];
    @Unique
    private int[] chandlersoptimizations$repositionTargetZs = new int[0];
    @Unique
    private boolean[] chandlersoptimizations$repositionChangedXs = new boolean[0];
    @Unique
    private boolean[] chandlersoptimizations$repositionChangedZs = new boolean[0];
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
    @Unique
    private double chandlersoptimizations$lastTerrainOrderX = Double.NaN;
    @Unique
    private double chandlersoptimizations$lastTerrainOrderY = Double.NaN;
    @Unique
    private double chandlersoptimizations$lastTerrainOrderZ = Double.NaN;
    /**
     * Seed estimates used before any rebuild is measured: 1.5 ms smoothed and 2.5 ms peak.
     */
    @Unique
    private double chandlersoptimizations$smoothedChunkRebuildTimeNanos = 1_500_000.0D;
    @Unique
    private double chandlersoptimizations$peakChunkRebuildTimeNanos = 2_500_000.0D;
    /**
     * Idle-operation seeds are 0.5 ms smoothed and 2 ms peak.
     */
    @Unique
    private double chandlersoptimizations$smoothedIdleChunkOperationTimeNanos = 500_000.0D;
    @Unique
    private double chandlersoptimizations$peakIdleChunkOperationTimeNanos = 2_000_000.0D;
    @Unique
    private int chandlersoptimizations$urgentFallbacksThisRenderFrame;
    @Unique
    private int chandlersoptimizations$lastPrioritizedSliceRebuilt;
    @Unique
    private boolean chandlersoptimizations$lastPrioritizedSliceMadeProgress;
    @Unique
    private boolean chandlersoptimizations$initialQueueSeedingInProgress;
    @Unique
    private boolean chandlersoptimizations$loadingRenderers;
    /**
     * The deque keeps arrival order, and the identity set beside it lets a renderer already queued
     * be counted as merged instead of queued twice.
     */
    @Unique
    private final java.util.ArrayDeque<ChunkRenderer> chandlersoptimizations$lightingDirtyRenderers =
        new java.util.ArrayDeque<>();
    @Unique
    private final java.util.IdentityHashMap<ChunkRenderer, Boolean> chandlersoptimizations$lightingDirtyRendererSet =
        new java.util.IdentityHashMap<>();
    @Unique
    private int chandlersoptimizations$lightingDirtyQueuedSinceDrain;
    @Unique
    private int chandlersoptimizations$lightingDirtyMergedSinceDrain;
    /**
     * The direct-dirty queue uses the same deque-plus-identity-set pairing as the lighting queue
     * above.
     */
    @Unique
    private final java.util.ArrayDeque<ChunkRenderer> chandlersoptimizations$directDirtyRenderers =
        new java.util.ArrayDeque<>();
    @Unique
    private final java.util.IdentityHashMap<ChunkRenderer, Boolean> chandlersoptimizations$directDirtyRendererSet =
        new java.util.IdentityHashMap<>();
    @Unique
    private int chandlersoptimizations$directDirtyNotificationsSinceDrain;
    @Unique
    private int chandlersoptimizations$directDirtyQueuedSinceDrain;
    @Unique
    private int chandlersoptimizations$directDirtyMergedSinceDrain;

    /**
     * Shadow methods are declared abstract, which is why this class is abstract. Calls go to
     * RenderGlobal's own implementations.
     */
    @Shadow
    public abstract void updateStars();

    @Shadow
    public abstract void deleteRenderListBase();

    @Shadow
    public abstract void markRenderersForNewPosition(int x, int y, int z);

    @Inject(method = "changeWorld", at = @At("HEAD"))
    private void chandlersoptimizations$resetAsyncMeshPipelineForWorld(
        WorldClient world,
        CallbackInfo ci
    ) {
        // Reset async mesh prep, flush and clear pending removals, and drop
        // queued dirty renderers before the world changes.
        AsyncMultiDrawMeshPrep.shared().resetForWorldChange();
        // Pending removals are flushed before they are cleared. In the reverse order the clear
        // would empty the batch first and the queued removals would never be submitted.
        MultiDrawRemovalBatch.flushPending();
        MultiDrawRemovalBatch.clearPending();
        chandlersoptimizations$resetDirectDirtyQueue();
        chandlersoptimizations$resetLightingDirtyQueue();
    }

    @Inject(method = "sortAndRender", at = @At("HEAD"))
    private void chandlersoptimizations$discoverFrontFacingChunks(
        ICamera camera,
        int renderPass,
        double partialTick,
        CallbackInfoReturnable<Integer> cir
    ) {
        // Only render pass 0 runs discovery, so other passes of the same sortAndRender sequence do
        // not repeat it. With optimizations toggled off, the vanilla method runs untouched.
        if (renderPass != 0 || !ClientToggleState.areRendererOptimizationsEnabled()) {
            return;
        }
        chandlersoptimizations$runDiscoveryPass(camera, partialTick);
    }

    @Unique
    private void chandlersoptimizations$runDiscoveryPass(ICamera camera, double partialTick) {
        // A null camera returns before timing starts, so no discovery time is recorded for that
        // call.
        if (camera == null) {
            return;
        }
        long startNanos = System.nanoTime();
        // The finally block records the elapsed time even when scheduler preparation throws. A
        // failing frame still shows up in the profiler.
        try {
            chandlersoptimizations$prepareChunkScheduler(camera);
        } finally {
            com.example.chandlersoptimizations.client.ClientProfilerState.recordLegacyDiscoveryTime(
                System.nanoTime() - startNanos
            );
        }
    }

    /**
     * Entry point for terrain code through RenderGlobalDiscoveryAccess. Unlike the sortAndRender
     * hook, it checks neither the render pass nor the optimization toggle, so callers decide when
     * it applies.
     */
    @Override
    public void chandlersoptimizations$runDiscoveryPassForTerrain(ICamera camera, double partialTick) {
        chandlersoptimizations$runDiscoveryPass(camera, partialTick);
    }

}
