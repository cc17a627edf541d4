/*
 * Replaces RenderGlobal's renderer loading, rebuild scheduling, grid repositioning, frustum
 * culling and legacy terrain submission, and runs copies of the vanilla logic whenever the
 * matching client toggle is off. Block and lighting notifications go into two deduplicated queues.
 * Each frame's updateRenderers drains them into the prioritized scheduler, which admits a bounded
 * working set into chunkRenderersToUpdate for budgeted synchronous or async-mesh rebuilds.
 * Committed rebuilds maintain an identity-indexed set of terrain-active renderers, which the
 * frustum pass culls and the legacy candidate cache draws from. loadRenderers must run first: it
 * resets all of this shared state and seeds the scheduler with the whole grid.
 */
package com.example.chandlersoptimizations.mixin;

import com.example.chandlersoptimizations.client.ClientProfilerState;
import com.example.chandlersoptimizations.client.ClientToggleState;
import com.example.chandlersoptimizations.client.RenderGlobalDiscoveryAccess;
import com.example.chandlersoptimizations.client.chunk.ActiveFrustumCuller;
import com.example.chandlersoptimizations.client.chunk.BlockUpdateContext;
import com.example.chandlersoptimizations.client.chunk.CandidateKey;
import com.example.chandlersoptimizations.client.chunk.ChunkDirtyDispatcher;
import com.example.chandlersoptimizations.client.chunk.ChunkUpdateCoordinator;
import com.example.chandlersoptimizations.client.chunk.ColumnBacklogTracker;
import com.example.chandlersoptimizations.client.chunk.FrustumSnapshot;
import com.example.chandlersoptimizations.client.chunk.IdleChunkWorkAccess;
import com.example.chandlersoptimizations.client.chunk.PlannerColumnSnapshot;
import com.example.chandlersoptimizations.client.chunk.PlannerSectionSnapshot;
import com.example.chandlersoptimizations.client.chunk.PrioritizedChunkScheduler;
import com.example.chandlersoptimizations.client.chunk.RendererRepositionContext;
import com.example.chandlersoptimizations.client.chunk.RendererUpdateQueue;
import com.example.chandlersoptimizations.client.terrain.AsyncMultiDrawMeshPrep;
import com.example.chandlersoptimizations.client.terrain.AsyncMultiDrawRebuildAccess;
import com.example.chandlersoptimizations.client.terrain.LegacyTerrainBackend;
import com.example.chandlersoptimizations.client.terrain.MultiDrawRemovalBatch;

import java.nio.IntBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import net.minecraft.client.GLAllocation;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.options.ScreenOptions;
import net.minecraft.client.render.CameraSorter;
import net.minecraft.client.render.ChunkRendererComparator;
import net.minecraft.client.render.DisplayList;
import net.minecraft.client.render.RenderGlobal;
import net.minecraft.client.render.block.model.BlockModelLeaves;
import net.minecraft.client.render.camera.ICamera;
import net.minecraft.client.render.culling.CameraFrustum;
import net.minecraft.client.render.culling.FrustumData;
import net.minecraft.client.render.terrain.ChunkRenderer;
import net.minecraft.client.render.terrain.TerrainRendererLegacy;
import net.minecraft.client.render.terrain.TerrainRendererMultiDraw;
import net.minecraft.client.world.WorldClient;
import net.minecraft.core.block.entity.TileEntity;
import net.minecraft.core.util.helper.MathHelper;
import net.minecraft.core.util.phys.Vec3;
import org.lwjgl.opengl.ARBOcclusionQuery;
import org.lwjgl.opengl.GL11;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin into RenderGlobal that adds the front-facing chunk discovery hook and the state the
 * terrain, scheduling and dirty-queue paths share. Fields marked Unique live on every RenderGlobal
 * instance.
 *
 * Mixin on RenderGlobal that keeps two deduplicated renderer queues, one for lighting changes and
 * one for direct block changes, and feeds them into the prioritized scheduler. Each drain is
 * bounded by a renderer count and a time budget, so a burst of notifications is spread over
 * several drains.
 *
 * Mixin into RenderGlobal that exposes renderer grid state to the chunk update planner as
 * read-only snapshots. It also lets the planner queue individual sections, subject to dirty,
 * duplicate, frustum and capacity checks.
 *
 * Adds an incrementally maintained set of active terrain renderers to RenderGlobal, with metrics
 * and a distance-gated sorted snapshot. It also provides the legacy list-based render paths that
 * report to the client profiler.
 */
@Mixin(RenderGlobal.class)
public abstract class RenderGlobalMixin implements
    com.example.chandlersoptimizations.client.RenderGlobalDiscoveryAccess,
    com.example.chandlersoptimizations.client.chunk.IdleChunkWorkAccess,
    ChunkUpdateCoordinator.Context {
    @Unique
    private static final int MIN_REBUILDS_PER_FRAME = 2;
    /**
     * Upper clamp applied to each tier in getChunkRebuildLimit; every tier there is already at or
     * below it.
     */
    @Unique
    private static final int MAX_REBUILDS_PER_FRAME = 12;
    /**
     * Multiplier for the aggressive multi-draw load mode. It scales the frame rebuild budget, the
     * rebuild limit (capped at 48) and the scheduler working-set target.
     */
    @Unique
    private static final int AGGRESSIVE_LOAD_SPEED_MULTIPLIER = 4;
    /** Per-frame budget reserved for synchronous chunk rebuilds. */
    @Unique
    private static final long REBUILD_BUDGET_STARTUP_NANOS = 3_000_000L;
    /**
     * Floor for the adaptive rebuild budget returned by getChunkRebuildBudgetNanos; the lowest
     * tier there already equals it.
     */
    @Unique
    private static final long REBUILD_BUDGET_MIN_NANOS = 1_000_000L;
    /**
     * Ceiling for the adaptive budget. The 5 ms tier plus the 0.5 ms large-queue bonus gives 5.5
     * ms, which is cut back to 5 ms here.
     */
    @Unique
    private static final long REBUILD_BUDGET_MAX_NANOS = 5_000_000L;
    /**
     * Working-set size limit and total spiral target used by seedInitialQueue; the spiral scan
     * there also covers at most this many columns.
     */
    @Unique
    private static final int INITIAL_QUEUE_LIMIT = 4_096;
    /** Squared distance of 128 blocks (eight chunks). */
    @Unique
    private static final float EAGER_QUEUE_DISTANCE_SQ = 128.0F * 128.0F;
    /**
     * Discovery settings returned unchanged by the getDiscovery helpers near the end of the class.
     * The batch and scan getters ignore their argument.
     */
    @Unique
    private static final int DISCOVERY_QUEUE_TARGET = 20;
    @Unique
    private static final int DISCOVERY_BATCH_LIMIT = 16;
    @Unique
    private static final int DISCOVERY_SCAN_LIMIT = 768;
    /**
     * Bounds for the scheduler working-set target: the async build capacity times the multiplier
     * below, raised to at least 64, optionally scaled for aggressive loading, then capped at 512.
     */
    @Unique
    private static final int CHUNK_SCHEDULER_MIN_WORKING_SET = 64;
    @Unique
    private static final int CHUNK_SCHEDULER_MAX_WORKING_SET = 512;
    @Unique
    private static final int CHUNK_SCHEDULER_WORKING_SET_MULTIPLIER = 4;
    /** Per-frame budget for draining the async multi-draw mesh-prep queue. */
    @Unique
    private static final long ASYNC_MESH_FEED_BUDGET_NANOS = 2_000_000L;
    /**
     * System-property values are read once at class load, and each Math.max floor replaces smaller
     * or negative settings, so a value of 5 becomes 12. This limit caps the rebuilds per idle
     * slice in updateRenderersPrioritized.
     */
    @Unique
    private static final int IDLE_CHUNK_REBUILD_LIMIT = Math.max(
        12,
        Integer.getInteger("chandlersoptimizations.idleChunkRebuildLimit", 256)
    );
    /**
     * Safety margin kept before an idle deadline. shouldStopForIdleDeadline stops when the
     * remaining time is at most the next-rebuild estimate plus this margin, and
     * getIdleWorkerWaitBudget subtracts it before waiting.
     */
    @Unique
    private static final long IDLE_CHUNK_DEADLINE_HEADROOM_NANOS = Math.max(
        250_000L,
        Long.getLong("chandlersoptimizations.idleChunkDeadlineHeadroomNanos", 750_000L)
    );
    /**
     * Longest single wait on the async mesh worker in the idle loop. A 3 ms remainder with 0.75 ms
     * headroom still waits only 0.5 ms per round, then checks again for work.
     */
    @Unique
    private static final long IDLE_CHUNK_WORKER_WAIT_QUANTUM_NANOS = Math.max(
        100_000L,
        Long.getLong("chandlersoptimizations.idleChunkWorkerWaitQuantumNanos", 500_000L)
    );
    /**
     * The per-operation estimate ceiling has a floor of 1 ms. The default is 8 ms.
     *
     * Caps the idle estimate so one slow sample cannot stop idle work for good.
     */
    @Unique
    private static final long IDLE_CHUNK_OPERATION_ESTIMATE_CEILING_NANOS = Math.max(
        1_000_000L,
        Long.getLong("chandlersoptimizations.idleChunkOperationEstimateCeilingNanos", 8_000_000L)
    );
    /**
     * Per-drain cap on lighting renderers. With the floor of 16 and the time check every 16
     * renderers in drainLightingDirtyQueue, a drain with at least 16 queued always processes 16
     * before it can stop on time.
     */
    @Unique
    private static final int LIGHTING_DIRTY_DRAIN_LIMIT = Math.max(
        16,
        Integer.getInteger("chandlersoptimizations.lightingDirtyDrainLimit", 256)
    );
    /**
     * Time budget for one lighting drain. It is compared only after every 16th renderer, so a
     * drain can run past it by up to 15 renderers' worth of work.
     */
    @Unique
    private static final long LIGHTING_DIRTY_DRAIN_BUDGET_NANOS = Math.max(
        100_000L,
        Long.getLong("chandlersoptimizations.lightingDirtyDrainBudgetNanos", 500_000L)
    );
    /**
     * Cap for a bulk, non-urgent direct drain; urgent drains use the renderer limit below instead.
     */
    @Unique
    private static final int DIRECT_DIRTY_DRAIN_LIMIT = Math.max(
        16,
        Integer.getInteger("chandlersoptimizations.directDirtyDrainLimit", 256)
    );
    /**
     * Time budget for a bulk direct drain, checked every 16 renderers; urgent drains ignore it.
     */
    @Unique
    private static final long DIRECT_DIRTY_DRAIN_BUDGET_NANOS = Math.max(
        100_000L,
        Long.getLong("chandlersoptimizations.directDirtyDrainBudgetNanos", 500_000L)
    );
    /**
     * A drain counts as urgent only when at most this many block notifications arrived since the
     * queue was last emptied and at most the renderer limit below are queued. With the defaults, 4
     * notifications that touch 12 renderers still qualify.
     */
    @Unique
    private static final int DIRECT_DIRTY_URGENT_NOTIFICATION_LIMIT = Math.max(
        1,
        Integer.getInteger("chandlersoptimizations.directDirtyUrgentNotificationLimit", 4)
    );
    /**
     * In an urgent drain this is both the queue-size ceiling for qualifying and the drain cap, so
     * an urgent drain always empties the queue.
     */
    @Unique
    private static final int DIRECT_DIRTY_URGENT_RENDERER_LIMIT = Math.max(
        1,
        Integer.getInteger("chandlersoptimizations.directDirtyUrgentRendererLimit", 12)
    );
    /**
     * Per-frame cap and time budget passed to MultiDrawRemovalBatch.drainPending at the start of
     * each frame's prioritized update.
     */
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
     *
     * Zero makes every urgent renderer eligible for the synchronous fallback at once.
     */
    @Unique
    private static final long URGENT_BLOCK_UPDATE_FALLBACK_NANOS = Math.max(
        0L,
        Long.getLong("chandlersoptimizations.urgentBlockUpdateFallbackNanos", 50_000_000L)
    );
    /**
     * Per-frame count of urgent renderers allowed to bypass async deferral and the budget. The
     * counter resets in beginChunkRenderFrame, and a value of 0 turns the fallback off because the
     * count check can never pass.
     */
    @Unique
    private static final int URGENT_BLOCK_UPDATE_FALLBACKS_PER_FRAME = Math.max(
        0,
        Integer.getInteger("chandlersoptimizations.urgentBlockUpdateFallbacksPerFrame", 1)
    );
    /**
     * Enables the once-per-second sweep in auditChunkSchedulerIfEnabled, which marks again any
     * dirty renderers that the scheduler is not tracking.
     */
    @Unique
    private static final boolean CHUNK_SCHEDULER_AUDIT_ENABLED = Boolean.parseBoolean(
        System.getProperty("chandlersoptimizations.chunkSchedulerAudit", "false")
    );
    @Unique
    private static final long CHUNK_SCHEDULER_AUDIT_INTERVAL_NANOS = 1_000_000_000L;
    /**
     * Chebyshev distance in chunks that shouldReseedQueueAfterGridMove treats as a grid move. With
     * 1, any change of camera chunk on X or Z counts.
     */
    @Unique
    private static final int REPOSITION_QUEUE_RESEED_DISTANCE_CHUNKS = 1;
    /**
     * Above this many changed X or Z slices, the incremental reposition gives up and the vanilla
     * full reposition runs. A step of one chunk changes exactly one slice on each axis moved.
     */
    @Unique
    private static final int MAX_INCREMENTAL_REPOSITION_EDGES = Math.max(
        1,
        Integer.getInteger("chandlersoptimizations.maxIncrementalRepositionEdges", 4)
    );
    @Unique
    private static final int ACTIVE_FRUSTUM_RECHECK_MASK = 15;
    @Unique
    private static final int STABLE_INVISIBLE_FRUSTUM_RECHECK_MASK = 63;
    /**
     * Squared tolerances for treating the camera as unchanged. 1.0E-4 allows 0.01 blocks of
     * movement, and 1.0E-8 allows a view-vector change of 1.0E-4 in length.
     */
    @Unique
    private static final double ACTIVE_FRUSTUM_CAMERA_EPSILON_SQ = 1.0E-4D;
    @Unique
    private static final double ACTIVE_FRUSTUM_VIEW_EPSILON_SQ = 1.0E-8D;
    /**
     * Cleared in loadRenderers and handed to every new ChunkRenderer at creation.
     */
    @Shadow
    public List<TileEntity> tileEntities;
    @Shadow
    private WorldClient worldObj;
    /**
     * Holds the same renderers as chunkRenderers. loadRenderers fills it index for index and then
     * sorts it with CameraSorter, and the legacy scan paths read it in this order.
     */
    @Shadow
    private ChunkRenderer[] sortedChunkRenderers;
    /**
     * Flat grid indexed (z * renderChunksTall + y) * renderChunksWide + x, so x varies fastest.
     * All index math in this class uses that layout.
     */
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
    /**
     * Grid bounds. loadRenderers sets them to 0 and the grid sizes, while the incremental
     * reposition sets the X and Z pairs to the smallest and largest renderer origins in blocks.
     */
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
    /**
     * Frame counter that staggers the vanilla recheck of visible renderers once every 16 frames.
     * It is advanced once per call on both the optimized and the vanilla frustum paths.
     */
    @Shadow
    private int frustumCheckOffset;
    @Shadow
    @Final
    private List<ChunkRenderer> glRenderLists;
    @Shadow
    @Final
    private DisplayList[] allDisplayLists;
    /**
     * With queue optimizations on, the vanilla add calls are redirected away and renderers enter
     * this list through admitSchedulerRenderer. The list then holds the scheduler's bounded
     * working set, not every dirty renderer.
     */
    @Shadow
    @Final
    public List<ChunkRenderer> chunkRenderersToUpdate;

    /**
     * Per-renderer side data for the working set: queued membership (used instead of
     * List.contains), queue source, hole code and block-dirty latency. rebuildRenderer consumes
     * this data once a rebuild commits.
     */
    @Unique
    private final RendererUpdateQueue chandlersoptimizations$updateQueue = new RendererUpdateQueue();
    /**
     * The list and the identity index map are updated together through the add and remove helpers.
     *
     * Insertion-ordered active renderers. The map below must always hold each one's current index.
     */
    @Unique
    private final java.util.List<ChunkRenderer> chandlersoptimizations$terrainActiveChunkRenderers =
        new java.util.ArrayList<>();
    /**
     * Keyed by identity, so ChunkRenderer equals and hashCode play no part. Each entry is meant to
     * hold the renderer's index in the active list above.
     *
     * Keyed by identity, to stay in step with the list above. Both are cleared together on reload.
     *
     * Keyed by identity, so renderer equality is never consulted.
     *
     * Identity keys, used only for membership tests on terrain-active renderers in the queue
     * sweep.
     */
    @Unique
    private final java.util.IdentityHashMap<ChunkRenderer, Integer> chandlersoptimizations$terrainActiveChunkRendererIndices =
        new java.util.IdentityHashMap<>();
    /**
     * Kept in step with the terrain-active list: the add and remove helpers below update both, and
     * loadRenderers resets both.
     */
    @Unique
    private final ActiveFrustumCuller chandlersoptimizations$activeFrustumCuller =
        new ActiveFrustumCuller();
    /**
     * Per-column counts of dirty sections, used by catch-up discovery. Each of its helpers below
     * receives the live grid arrays and the coordinator's discovery origin.
     */
    @Unique
    private final ColumnBacklogTracker chandlersoptimizations$columnBacklog =
        new ColumnBacklogTracker();
    /**
     * The coordinator receives this while field initializers are still running, so the scheduler
     * and every later field is still null at that point. Its constructor must not call back into
     * the context.
     *
     * The coordinator is given this mixin as its Context, so every planning query below reads the
     * live RenderGlobal fields rather than copies.
     */
    @Unique
    private final ChunkUpdateCoordinator chandlersoptimizations$chunkUpdateCoordinator =
        new ChunkUpdateCoordinator(this);
    /**
     * Tracks dirty renderers with their priority. chunkRenderersToUpdate receives only the slice
     * the scheduler hands out through pollUrgent and pollClosest.
     */
    @Unique
    private final PrioritizedChunkScheduler chandlersoptimizations$chunkScheduler =
        new PrioritizedChunkScheduler();
    /**
     * Arrays start empty, and the companion count gives the valid prefix length. Slots past the
     * count are not live entries.
     *
     * Only the first count entries of this array are meaningful.
     *
     * Snapshot of the active list, rebuilt only when dirty or after enough camera movement. Only
     * the first count entries are valid.
     */
    @Unique
    private ChunkRenderer[] chandlersoptimizations$sortedTerrainActiveChunkRenderers = new ChunkRenderer[0];
    @Unique
    private int chandlersoptimizations$sortedTerrainActiveChunkRendererCount = 0;
    @Unique
    private boolean chandlersoptimizations$terrainActiveOrderDirty = false;
    /**
     * Per-pass draw lists from the last buildLegacyCandidateCache. The solid array is the opaque
     * plan's renderer array, and the counts give the valid prefixes.
     */
    @Unique
    private ChunkRenderer[] chandlersoptimizations$solidCandidates = new ChunkRenderer[0];
    @Unique
    private ChunkRenderer[] chandlersoptimizations$translucentCandidates = new ChunkRenderer[0];
    @Unique
    private int chandlersoptimizations$solidCandidateCount = 0;
    @Unique
    private int chandlersoptimizations$translucentCandidateCount = 0;
    /**
     * Counts and distances from the last candidate build. recordCachedLegacyCandidateMetrics
     * replays them into the vanilla counters and the profiler on every solid pass until the cache
     * is rebuilt.
     */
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
     *
     * Cleared only when a cull pass changes some renderer's visible flag.
     */
    @Unique
    private boolean chandlersoptimizations$candidateCacheValid = false;
    /**
     * Opaque draw plan built together with the candidate cache and submitted whole by
     * submitLegacyCandidates in pass 0. It is null after loadRenderers until the first build.
     */
    @Unique
    private com.example.chandlersoptimizations.client.terrain.LegacyTerrainBackend
        .OpaqueDrawPlan chandlersoptimizations$opaqueDrawPlan = null;
    @Unique
    private final com.example.chandlersoptimizations.client.terrain.LegacyTerrainBackend
        chandlersoptimizations$legacyTerrainBackend =
            new com.example.chandlersoptimizations.client.terrain.LegacyTerrainBackend();
    /**
     * Frustum and partial tick from the most recent optimized clipRenderersByFrustum call.
     * Discovery, the sort-queue redirect and newly active renderers reuse them for their own
     * culls.
     */
    @Unique
    private CameraFrustum chandlersoptimizations$lastFrustum = null;
    @Unique
    private float chandlersoptimizations$lastFrustumPartialTick = 0.0f;
    /**
     * Last plane snapshot taken in clipRenderersByFrustum. It is compared with the live planes to
     * decide whether a cull can be skipped, and is reused for the queue refresh and for testing
     * renderers that just became active.
     */
    @Unique
    private FrustumSnapshot chandlersoptimizations$lastActiveFrustumSnapshot = null;
    /**
     * NaN until a camera position is recorded. NaN equals no value, not even itself, so no real
     * position can match the initial state.
     *
     * NaN means no camera state is recorded. Any NaN makes the stability check fail, which forces
     * a full cull.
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
     *
     * Starts true so the first call always culls in full. It is cleared after every optimized
     * pass.
     *
     * Starts true so the first frustum pass tests every active renderer.
     */
    @Unique
    private boolean chandlersoptimizations$forceFullActiveFrustumCheck = true;
    /**
     * Running metrics for the terrain-active set, with the farthest distance squared and in
     * blocks. They are recounted on every full cull in clipRenderersByFrustum and adjusted by the
     * add and remove metric helpers between culls.
     */
    @Unique
    private int chandlersoptimizations$activeRenderableSections = 0;
    @Unique
    private int chandlersoptimizations$activeVisibleSections = 0;
    @Unique
    private int chandlersoptimizations$activeVisibleBelowY128 = 0;
    @Unique
    private double chandlersoptimizations$activeFarthestVisibleDistanceSq = 0.0D;
    /**
     * Long.MIN_VALUE means no audit has run yet, so the one-second interval does not hold back the
     * first audit.
     */
    @Unique
    private long chandlersoptimizations$lastChunkSchedulerAuditNanos = Long.MIN_VALUE;
    /**
     * Set at the start of every markRenderersForNewPosition call from
     * shouldReseedQueueAfterGridMove, and cleared when that call finishes on any path.
     */
    @Unique
    private boolean chandlersoptimizations$reseedQueueDuringGridMaintenance = false;
    /**
     * Integer.MIN_VALUE marks that grid maintenance has not yet recorded a camera chunk.
     *
     * Integer.MIN_VALUE means no grid position has been recorded yet. While either coordinate
     * holds it, repositioning takes the vanilla full path and no reseed is requested.
     *
     * Integer.MIN_VALUE marks that no grid maintenance has run yet.
     */
    @Unique
    private int chandlersoptimizations$lastGridMaintenanceChunkX = Integer.MIN_VALUE;
    @Unique
    private int chandlersoptimizations$lastGridMaintenanceChunkZ = Integer.MIN_VALUE;
    /**
     * Scratch arrays sized to the grid width and depth by ensureRepositionScratchCapacity. The
     * prepare methods fill in target origins and changed flags, and repositionChangedRendererEdges
     * reads them.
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
     * State carried from the HEAD handler of markRenderersForNewPosition to its TAIL handler: the
     * start time, whether the vanilla full path ran, and the expected moved and changed-slice
     * counts passed to the profiler.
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
     * Camera position at the last sorted-snapshot refresh. NaN forces a refresh, and
     * shouldRefreshTerrainOrder asks for one after more than 4 blocks of movement.
     */
    @Unique
    private double chandlersoptimizations$lastTerrainOrderX = Double.NaN;
    @Unique
    private double chandlersoptimizations$lastTerrainOrderY = Double.NaN;
    @Unique
    private double chandlersoptimizations$lastTerrainOrderZ = Double.NaN;
    /**
     * Seed estimates used before any rebuild is measured: 1.5 ms smoothed and 2.5 ms peak.
     *
     * Seeds for the rebuild estimates before any rebuild has been timed.
     *
     * Initial rebuild cost guesses of 1.5 ms smoothed and 2.5 ms peak, used before any rebuild has
     * been timed.
     */
    @Unique
    private double chandlersoptimizations$smoothedChunkRebuildTimeNanos = 1_500_000.0D;
    @Unique
    private double chandlersoptimizations$peakChunkRebuildTimeNanos = 2_500_000.0D;
    /**
     * Idle-operation estimates, seeded at 0.5 ms smoothed and 2 ms peak; beginChunkRenderFrame
     * decays them back toward these floors every frame.
     */
    @Unique
    private double chandlersoptimizations$smoothedIdleChunkOperationTimeNanos = 500_000.0D;
    @Unique
    private double chandlersoptimizations$peakIdleChunkOperationTimeNanos = 2_000_000.0D;
    /**
     * Urgent synchronous fallbacks used this frame. It is compared with
     * URGENT_BLOCK_UPDATE_FALLBACKS_PER_FRAME and reset by beginChunkRenderFrame.
     */
    @Unique
    private int chandlersoptimizations$urgentFallbacksThisRenderFrame;
    /**
     * Outputs of the latest updateRenderersPrioritized call, reset at its start. runIdleChunkWork
     * reads them to count rebuilds and to decide whether to continue, wait or stop.
     */
    @Unique
    private int chandlersoptimizations$lastPrioritizedSliceRebuilt;
    @Unique
    private boolean chandlersoptimizations$lastPrioritizedSliceMadeProgress;
    /**
     * While true, queueSpiralColumn tags both primary and vertical sections with queue source 5,
     * and the planner can read the flag. seedInitialQueue clears it in finally.
     */
    @Unique
    private boolean chandlersoptimizations$initialQueueSeedingInProgress;
    /**
     * True only inside the creation loop of loadRenderers when the alternate path is on; during
     * that time the markDirty redirect leaves renderers unqueued.
     */
    @Unique
    private boolean chandlersoptimizations$loadingRenderers;
    /**
     * The deque keeps arrival order, and the identity set beside it lets a renderer already queued
     * be counted as merged instead of queued twice.
     *
     * The deque keeps FIFO order and the identity map makes membership checks O(1). Every enqueue,
     * dequeue and reset touches both, so they always hold the same renderers.
     */
    @Unique
    private final java.util.ArrayDeque<ChunkRenderer> chandlersoptimizations$lightingDirtyRenderers =
        new java.util.ArrayDeque<>();
    @Unique
    private final java.util.IdentityHashMap<ChunkRenderer, Boolean> chandlersoptimizations$lightingDirtyRendererSet =
        new java.util.IdentityHashMap<>();
    /**
     * Counts of new and merged lighting notifications since the last drain. Both stop at
     * Integer.MAX_VALUE, and drainLightingDirtyQueue reports them and then sets them to zero.
     */
    @Unique
    private int chandlersoptimizations$lightingDirtyQueuedSinceDrain;
    @Unique
    private int chandlersoptimizations$lightingDirtyMergedSinceDrain;
    /**
     * Direct block-change queue, using the same deque-plus-identity-set pairing as the lighting
     * queue.
     */
    @Unique
    private final java.util.ArrayDeque<ChunkRenderer> chandlersoptimizations$directDirtyRenderers =
        new java.util.ArrayDeque<>();
    @Unique
    private final java.util.IdentityHashMap<ChunkRenderer, Boolean> chandlersoptimizations$directDirtyRendererSet =
        new java.util.IdentityHashMap<>();
    /**
     * Block notifications since the queue was last emptied, used to classify the next drain as
     * urgent. Unlike the two counters below, it is not zeroed after a drain that leaves work
     * behind.
     */
    @Unique
    private int chandlersoptimizations$directDirtyNotificationsSinceDrain;
    @Unique
    private int chandlersoptimizations$directDirtyQueuedSinceDrain;
    @Unique
    private int chandlersoptimizations$directDirtyMergedSinceDrain;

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
        MultiDrawRemovalBatch.flushPending();
        MultiDrawRemovalBatch.clearPending();
        chandlersoptimizations$resetDirectDirtyQueue();
        chandlersoptimizations$resetLightingDirtyQueue();
    }

    /**
     * Only the renderPass 0 call of sortAndRender runs discovery, so the translucent call does not
     * prepare the scheduler a second time.
     */
    @Inject(method = "sortAndRender", at = @At("HEAD"))
    private void chandlersoptimizations$discoverFrontFacingChunks(
        ICamera camera,
        int renderPass,
        double partialTick,
        CallbackInfoReturnable<Integer> cir
    ) {
        if (renderPass != 0 || !ClientToggleState.areRendererOptimizationsEnabled()) {
            return;
        }
        chandlersoptimizations$runDiscoveryPass(camera, partialTick);
    }

    /**
     * Times prepareChunkScheduler as legacy discovery time, recording it in finally so a pass that
     * throws is still measured. A null camera records nothing.
     */
    @Unique
    private void chandlersoptimizations$runDiscoveryPass(ICamera camera, double partialTick) {
        if (camera == null) {
            return;
        }
        long startNanos = System.nanoTime();
        try {
            chandlersoptimizations$prepareChunkScheduler(camera);
        } finally {
            com.example.chandlersoptimizations.client.ClientProfilerState.recordLegacyDiscoveryTime(
                System.nanoTime() - startNanos
            );
        }
    }

    /**
     * Lets the terrain side trigger the same discovery pass outside sortAndRender.
     */
    @Override
    public void chandlersoptimizations$runDiscoveryPassForTerrain(ICamera camera, double partialTick) {
        chandlersoptimizations$runDiscoveryPass(camera, partialTick);
    }

	/**
	 * Rebuilds the whole renderer grid and resets all optimization state tied to it. The scheduler
	 * is detached and emptied before any old renderer is deleted, and it is attached and seeded
	 * only after the new grid exists.
	 */
	@Overwrite
	public void loadRenderers() {
		ScreenOptions.queueReload = false;
		this.updateStars();
		BlockModelLeaves.setGraphicsLevel(this.mc.gameSettings.fancyGraphics.value == 1);
		this.renderDistance = this.mc.gameSettings.renderDistance.value;
		// The scheduler is detached from the dispatcher and emptied before the grid is torn down.
		// It is attached again at the end, and only on the alternate path.
		ChunkDirtyDispatcher.deactivate(this.chandlersoptimizations$chunkScheduler);
		this.chandlersoptimizations$chunkScheduler.reset();
		MultiDrawRemovalBatch.flushPending();
		MultiDrawRemovalBatch.clearPending();
		this.chandlersoptimizations$resetDirectDirtyQueue();
		this.chandlersoptimizations$resetLightingDirtyQueue();
		// With no world, the queues are already cleared, but the old grid and GL lists stay as
		// they are.
		if (this.worldObj == null) {
			return;
		}
		if (this.chunkRenderers != null) {
			for (ChunkRenderer chunkRenderer : this.chunkRenderers) {
				chunkRenderer.delete();
			}
		}
		// Worked example: render distance 8 gives a 256-block diameter, so the grid is 17
		// renderers wide and deep. A 256-block-tall world gives 16 layers, for 17 * 16 * 17 = 4624
		// renderers.
		int renderDiameterBlocks = this.renderDistance.intValue() * 16 * 2;
		this.renderChunksWide = renderDiameterBlocks / 16 + 1;
		this.renderChunksTall = this.worldObj.getHeightBlocks() / 16;
		this.renderChunksDeep = renderDiameterBlocks / 16 + 1;
		int chunkRendererCount = this.renderChunksWide * this.renderChunksTall * this.renderChunksDeep;
		this.deleteRenderListBase();
		// Three display lists per renderer, used up through renderListOffset += 3 below; 4624
		// renderers need 13,872 lists.
		this.glRenderListBase = GLAllocation.generateDisplayLists(chunkRendererCount * 3);
		// Must run before the creation loop, which reads one occlusion query name per renderer by
		// absolute index.
		chandlersoptimizations$ensureOcclusionQueryCapacity(chunkRendererCount);
		this.chunkRenderers = new ChunkRenderer[chunkRendererCount];
		this.sortedChunkRenderers = new ChunkRenderer[chunkRendererCount];
		// Tracking keyed by the old renderer objects is dropped here, since those renderers were
		// just deleted.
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
		this.chandlersoptimizations$forceFullActiveFrustumCheck = true;
		this.chandlersoptimizations$clearActiveFrustumCameraState();
		// Resizes the reposition scratch arrays to the new width and depth, so the first
		// incremental reposition indexes within bounds.
		chandlersoptimizations$ensureRepositionScratchCapacity();
		this.chandlersoptimizations$rendererRepositionStartNanos = 0L;
		this.chandlersoptimizations$rendererRepositionFullPath = false;
		this.chandlersoptimizations$initialQueueSeedingInProgress = false;
		// The rebuild-time estimates return to their seeds; the idle estimates are left to decay
		// in beginChunkRenderFrame.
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

		// Renderers still in the old working set lose their dirty flag before the list is cleared.
		for (ChunkRenderer chunkRenderer : chunkRenderersToUpdate) {
			chunkRenderer.dirty = false;
		}

		this.chunkRenderersToUpdate.clear();
		this.tileEntities.clear();
		// alternatePath decides both whether new renderers go straight into chunkRenderersToUpdate
		// and whether the scheduler is seeded afterwards.
		boolean alternatePath = ClientToggleState.areRendererOptimizationsEnabled();
		chandlersoptimizations$loadingRenderers = alternatePath;

		try {
			for (int x = 0; x < this.renderChunksWide; ++x) {
				for (int y = 0; y < this.renderChunksTall; ++y) {
					for (int z = 0; z < this.renderChunksDeep; ++z) {
						// Same flat layout as everywhere else. With width 17 and 16 layers, x=2,
						// y=3, z=1 lands at (1 * 16 + 3) * 17 + 2 = 325.
						int index = (z * this.renderChunksTall + y) * this.renderChunksWide + x;

						this.chunkRenderers[index] = this.mc.terrainRenderer.createChunkRenderer(this.worldObj,
							this.tileEntities, x * 16, y * 16, z * 16, 16, this.glRenderListBase + renderListOffset);

						// chunkIndex counts creation order (x outermost, z innermost), which
						// differs from the array index. It selects both the occlusion query name
						// and the renderer id.
						if (this.occlusionEnabled) {
							this.chunkRenderers[index].occlusionId = this.glOcclusionQueryBase.get(chunkIndex);
						}

						this.chunkRenderers[index].occlusionQuerying = false;
						this.chunkRenderers[index].occlusionVisible = true;
						this.chunkRenderers[index].visible = true;
						this.chunkRenderers[index].id = chunkIndex++;
						this.chunkRenderers[index].setDirty();
						this.sortedChunkRenderers[index] = this.chunkRenderers[index];

						if (!alternatePath) {
							this.chunkRenderersToUpdate.add(this.chunkRenderers[index]);
						}

						renderListOffset += 3;
					}
				}
			}
		} finally {
			// Cleared in finally, so an exception during creation cannot leave the markDirty
			// redirect ignoring renderers.
			chandlersoptimizations$loadingRenderers = false;
		}

		// Grid maintenance was reset to Integer.MIN_VALUE above, so this call always takes the
		// vanilla full reposition, and its TAIL handler records the camera chunk. The sort then
		// orders renderers by CameraSorter.
		if (this.mc.activeCamera != null) {
			this.markRenderersForNewPosition(
				MathHelper.floor(this.mc.activeCamera.getX()),
				MathHelper.floor(this.mc.activeCamera.getY()),
				MathHelper.floor(this.mc.activeCamera.getZ()));
			Arrays.sort(this.sortedChunkRenderers, new CameraSorter(this.mc.activeCamera));
		}

		if (alternatePath) {
			ChunkDirtyDispatcher.activate(this.chandlersoptimizations$chunkScheduler);
			this.chandlersoptimizations$chunkScheduler.setFrustumPriorityEnabled(chandlersoptimizations$shouldApplyBuildFrustumPriority());
			if (this.mc.activeCamera != null) {
				this.chandlersoptimizations$chunkScheduler.updateCamera(this.mc.activeCamera);
			}
			// Every renderer in the new grid goes to the scheduler with queue source 5 and hole
			// code 1. prepareChunkScheduler then moves the first working set into
			// chunkRenderersToUpdate.
			this.chandlersoptimizations$chunkScheduler.seed(this.chunkRenderers, 5, 1);
			chandlersoptimizations$prepareChunkScheduler(this.mc.activeCamera);
		}

		this.renderEntitiesStartupCounter = 2;
	}

	/**
	 * With queue optimizations on, a frame update is one prioritized slice with no deadline, and
	 * it always returns true. The vanilla copy instead returns whether every queued renderer was
	 * handled.
	 */
	@Overwrite
	public boolean updateRenderers(ICamera camera) {
		if (!ClientToggleState.areQueueOptimizationsEnabled()) {
			return chandlersoptimizations$updateRenderersVanilla(camera);
		}

		chandlersoptimizations$updateRenderersPrioritized(camera, 0L, false);
		return true;
	}

	/**
	 * Called at the start of a frame's chunk work. It resets the urgent fallback count and decays
	 * the idle estimates by 5% and 15%, floored at their seeds; an 8 ms peak reaches the 2 ms
	 * floor after 9 frames.
	 */
	@Override
	public void chandlersoptimizations$beginChunkRenderFrame() {
		this.chandlersoptimizations$urgentFallbacksThisRenderFrame = 0;
		this.chandlersoptimizations$smoothedIdleChunkOperationTimeNanos =
			Math.max(500_000D, this.chandlersoptimizations$smoothedIdleChunkOperationTimeNanos * 0.95D);
		this.chandlersoptimizations$peakIdleChunkOperationTimeNanos =
			Math.max(2_000_000D, this.chandlersoptimizations$peakIdleChunkOperationTimeNanos * 0.85D);
	}

	/**
	 * Spends an idle window on prioritized slices until the scheduler is empty, the toggle is off
	 * or the deadline is near. When the async mesh worker is the bottleneck, it waits on it in
	 * short quanta, and it reports totals to the profiler in finally.
	 */
	@Override
	public void chandlersoptimizations$runIdleChunkWork(ICamera camera, long deadlineNanos, long offeredBudgetNanos) throws InterruptedException {
		long idleStartNanos = System.nanoTime();
		long workNanos = 0L;
		long waitNanos = 0L;
		int slices = 0;
		int rebuilt = 0;
		AsyncMultiDrawMeshPrep meshPrep = AsyncMultiDrawMeshPrep.shared();
		// Waiting only applies when the multi-draw renderer consumes async meshes. Otherwise every
		// slice is synchronous, and a slice that makes no progress ends the loop.
		boolean asyncConsumption = meshPrep.isConsumptionEnabled() && this.mc != null && this.mc.terrainRenderer instanceof TerrainRendererMultiDraw;

		try {
			while (camera != null
				&& ClientToggleState.areQueueOptimizationsEnabled()
				&& this.chandlersoptimizations$chunkScheduler.trackedCount() > 0
				&& !chandlersoptimizations$shouldStopForIdleDeadline(deadlineNanos)) {
				// No finished mesh to commit and no free capture slot. If nothing is building
				// either, no later slice can make progress and the loop stops; otherwise it waits
				// up to one quantum and checks again.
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
					waitNanos += Math.max(0L, System.nanoTime() - waitStartNanos);
					continue;
				}

				long sliceStartNanos = System.nanoTime();
				// deadlineNanos is passed as the hard deadline, so the slice itself stops before
				// it overruns.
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
			long idleStopNanos = System.nanoTime();
			// The last value is the overrun past the deadline, floored at 0; a loop that ends 0.3
			// ms late reports 300,000 ns.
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

	/**
	 * Takes the cached candidate path only for a full-range call on the legacy terrain renderer
	 * without active occlusion queries. Otherwise it uses one of the two scan copies below.
	 */
	@Overwrite
	private int renderSortedRenderers(int min, int max, int renderPass, double partialTick) {
		if (!ClientToggleState.areTerrainOptimizationsEnabled()) {
			return chandlersoptimizations$renderSortedRenderersOriginal(min, max, renderPass, partialTick);
		}

		// The last clause rejects the cache only when occlusion is enabled and advancedOpenGL is
		// also on.
		boolean optimized = ClientToggleState.isTerrainCandidateCacheEnabled()
			&& this.mc.terrainRenderer instanceof TerrainRendererLegacy
			&& min == 0
			&& max == this.sortedChunkRenderers.length
			&& (!this.occlusionEnabled || !this.mc.gameSettings.advancedOpenGL.value);

		if (!optimized) {
			return chandlersoptimizations$renderSortedRenderersVanilla(min, max, renderPass, partialTick);
		}

		// The cache is rebuilt when a rebuild or cull invalidated it, when the active set changed,
		// or when the camera has moved more than 4 blocks since the last sorted snapshot.
		if (!this.chandlersoptimizations$candidateCacheValid
			|| this.chandlersoptimizations$terrainActiveOrderDirty
			|| chandlersoptimizations$shouldRefreshTerrainOrder()) {
			chandlersoptimizations$buildLegacyCandidateCache();
		}

		if (renderPass == 0) {
			// Metrics are added on the solid pass only, so the translucent pass does not count the
			// same renderers twice.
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

	/**
	 * Takes over blockChanged when queue optimizations are on: the position is only queued here,
	 * and the vanilla marking is cancelled. Lighting-driven changes, recognised through
	 * BlockUpdateContext, go to their own queue.
	 */
	@Inject(method = "blockChanged", at = @At("HEAD"), cancellable = true)
	private void chandlersoptimizations$prioritizeDirectBlockChange(int x, int y, int z, CallbackInfo ci) {
		if (!ClientToggleState.areQueueOptimizationsEnabled()) {
			return;
		}

		if (BlockUpdateContext.isLightingUpdate()) {
			chandlersoptimizations$queueLightingDirtyRegion(x, y, z);
			ci.cancel();
			return;
		}

		chandlersoptimizations$queueDirectDirtyRegion(x, y, z);
		ci.cancel();
	}

	/**
	 * Replaces the working-list add in markDirty. The renderer goes to the scheduler instead, and
	 * the scheduler's answer is returned as the add result while the vanilla list stays unchanged.
	 */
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
		// Uses queue source 6 and hole code 7, the same pair the block-change drains use.
		boolean scheduled = this.chandlersoptimizations$chunkScheduler.markDirtyBeforeRendererSetDirty(
			renderer,
			6,
			7,
			false);
		ChunkDirtyDispatcher.suppressNextRendererDirty(this.chandlersoptimizations$chunkScheduler, renderer);
		return scheduled;
	}

    /**
     * Moved renderers are recorded with hole code 2 and passed to the scheduler under queue source
     * 7; returning false keeps them out of the vanilla list.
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
     * Membership comes from updateQueue's identity tracking instead of a linear List.contains over
     * the working set.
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

    /**
     * When build frustum priority is on, the renderer is culled against the last frustum before
     * scheduling, so the scheduler sees current visibility. The scheduler's result is counted as a
     * background frustum check.
     */
    @Redirect(
            method = "sortAndRender",
            at = @At(value = "INVOKE", target = "Ljava/util/List;add(Ljava/lang/Object;)Z")
    )
    private boolean chandlersoptimizations$trackSortQueueAdd(List<ChunkRenderer> queuedRenderers, Object rendererObject) {
        if (!ClientToggleState.areQueueOptimizationsEnabled()) {
            return queuedRenderers.add((ChunkRenderer) rendererObject);
        }

        ChunkRenderer renderer = (ChunkRenderer) rendererObject;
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
        this.markRenderersForNewPosition(x, y, z);
    }

    /**
     * With queue optimizations on, the full sort of sortedChunkRenderers in sortAndRender is
     * skipped, so that array keeps its previous order.
     */
    @Redirect(
            method = "sortAndRender",
            at = @At(value = "INVOKE", target = "Ljava/util/Arrays;sort([Ljava/lang/Object;Ljava/util/Comparator;)V")
    )
    private void chandlersoptimizations$skipFullRendererSort(Object[] renderers, Comparator comparator) {
        if (!ClientToggleState.areQueueOptimizationsEnabled()) {
            Arrays.sort(renderers, comparator);
        }
    }

    /**
     * Tries to move only the grid slices whose target origin changed, and cancels the vanilla
     * reposition when it does. It returns without cancelling, so the vanilla body and the TAIL
     * handler run, when toggles are off, no previous camera chunk is recorded, the grid shape is
     * unsuitable, or more slices changed than the edge limit allows.
     */
    @Inject(
            method = "markRenderersForNewPosition",
            at = @At("HEAD"),
            cancellable = true
    )
    private void chandlersoptimizations$beginRendererReposition(int x, int y, int z, CallbackInfo ci) {
        long startNanos = System.nanoTime();
        this.chandlersoptimizations$rendererRepositionStartNanos = startNanos;
        this.chandlersoptimizations$rendererRepositionFullPath = true;
        // The defaults describe the full path, where every renderer moves and every slice changes;
        // the incremental branch overwrites them.
        this.chandlersoptimizations$rendererRepositionExpectedMoved =
                this.chunkRenderers != null ? this.chunkRenderers.length : 0;
        this.chandlersoptimizations$rendererRepositionChangedXs = this.renderChunksWide;
        this.chandlersoptimizations$rendererRepositionChangedZs = this.renderChunksDeep;

        // Arithmetic shift floors toward negative infinity: block -1 is chunk -1 and block -17 is
        // chunk -2.
        int chunkX = x >> 4;
        int chunkZ = z >> 4;

        if (this.worldObj != null && this.worldObj.chunkProvider != null) {
            this.worldObj.chunkProvider.setCurrentChunkOver(chunkX, chunkZ);
        }

        this.chandlersoptimizations$reseedQueueDuringGridMaintenance =
                chandlersoptimizations$shouldReseedQueueAfterGridMove(chunkX, chunkZ);

        if (!ClientToggleState.areRendererOptimizationsEnabled() || !ClientToggleState.areQueueOptimizationsEnabled()
                || this.chandlersoptimizations$lastGridMaintenanceChunkX == Integer.MIN_VALUE
                || this.chandlersoptimizations$lastGridMaintenanceChunkZ == Integer.MIN_VALUE
                || !chandlersoptimizations$canIncrementallyReposition()) {
            return;
        }

        // Both calls also rewrite minBlockX/maxBlockX and minBlockZ/maxBlockZ, even when the
        // method later falls back to the vanilla path.
        int changedXCount = chandlersoptimizations$prepareRepositionTargetsX(x);
        int changedZCount = chandlersoptimizations$prepareRepositionTargetsZ(z);

        // The camera moved within the same grid alignment. Nothing needs to move, so the
        // reposition is recorded as path 0 and the vanilla body is skipped.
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

        this.chandlersoptimizations$rendererRepositionChangedXs = changedXCount;
        this.chandlersoptimizations$rendererRepositionChangedZs = changedZCount;
        // The Z pass skips slices already moved by the X pass. With width and depth 17, 16 layers
        // and one changed slice on each axis, this gives 1 * 16 * 17 + 1 * 16 * 16 = 528
        // renderers.
        this.chandlersoptimizations$rendererRepositionExpectedMoved =
                (changedXCount * this.renderChunksTall * this.renderChunksDeep)
                        + (changedZCount * this.renderChunksTall * (this.renderChunksWide - changedXCount));
        this.chandlersoptimizations$rendererRepositionFullPath = false;
        int moved = chandlersoptimizations$repositionChangedRendererEdges();
        chandlersoptimizations$finishRendererReposition(chunkX, chunkZ, startNanos, 1, moved, changedXCount,
                changedZCount);
        ci.cancel();
    }

    /**
     * Requires a complete, square grid whose array length equals width * tall * deep, computed as
     * a long to avoid int overflow. The Z target math uses renderChunksWide as its span, which the
     * square check makes valid.
     */
    @Unique
    private boolean chandlersoptimizations$canIncrementallyReposition() {
        if (this.chunkRenderers == null || this.renderChunksWide <= 0 || this.renderChunksTall <= 0
                || this.renderChunksDeep <= 0 || this.renderChunksWide != this.renderChunksDeep) {
            return false;
        }

        long expectedLength = (long) this.renderChunksWide * this.renderChunksTall * this.renderChunksDeep;
        if (expectedLength != this.chunkRenderers.length) {
            return false;
        }

        chandlersoptimizations$ensureRepositionScratchCapacity();
        return true;
    }

    /**
     * Reallocates only when a size changes, so repeated repositions reuse the same arrays;
     * negative sizes become empty arrays.
     */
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

    /**
     * Computes each X slice's target origin in blocks and flags slices whose representative
     * renderer (y = 0, z = 0) is missing or sits elsewhere. The whole slice is taken to share that
     * renderer's posX.
     */
    @Unique
    private int chandlersoptimizations$prepareRepositionTargetsX(int cameraBlockX) {
        // The 8-block shift feeds the window math in wrappedRendererCoordinate: targets fall in
        // [cameraX - 8 - halfSpan, cameraX - 8 + halfSpan).
        int adjustedCameraX = cameraBlockX - 8;
        int span = this.renderChunksWide * 16;
        int halfSpan = span / 2;
        int changedCount = 0;
        this.minBlockX = Integer.MAX_VALUE;
        this.maxBlockX = Integer.MIN_VALUE;

        for (int xIndex = 0; xIndex < this.renderChunksWide; ++xIndex) {
            int targetX = chandlersoptimizations$wrappedRendererCoordinate(
                    xIndex, adjustedCameraX, span, halfSpan);
            this.chandlersoptimizations$repositionTargetXs[xIndex] = targetX;
            this.minBlockX = Math.min(this.minBlockX, targetX);
            this.maxBlockX = Math.max(this.maxBlockX, targetX);

            ChunkRenderer representative = this.chunkRenderers[xIndex];
            boolean changed = representative == null || representative.posX != targetX;
            this.chandlersoptimizations$repositionChangedXs[xIndex] = changed;
            if (changed) {
                changedCount++;
            }
        }

        return changedCount;
    }

    /**
     * Mirror of the X pass. The representative of a Z slice is the renderer at x = 0, y = 0, at
     * index zIndex * tall * wide.
     */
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
     * Returns the origin congruent to index * 16 modulo span that lies in [adjusted - halfSpan,
     * adjusted + halfSpan). Example with span 272, halfSpan 136 and adjusted 992: index 0 gives
     * offset -856, floored quotient -4 and result 1088; index 16 gives offset -600, quotient -3
     * and result 1072.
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

    /**
     * Moves every renderer in the changed slices while dirty-dispatcher events are suppressed on
     * this thread and GL removals are batched. The Y bounds are reset to the full column, 0 to 240
     * for 16 layers.
     */
    @Unique
    private int chandlersoptimizations$repositionChangedRendererEdges() {
        this.minBlockY = 0;
        this.maxBlockY = (this.renderChunksTall - 1) * 16;

        int moved = 0;
        boolean dirtyEventsSuppressed =
                ChunkDirtyDispatcher.suppressCurrentThread(chandlersoptimizations$chunkScheduler);
        boolean removalBatchStarted = false;
        boolean boundingBoxListsDeferred = false;
        try {
            boolean occlusionQueriesEnabled = this.occlusionEnabled
                    && this.mc != null
                    && this.mc.gameSettings != null
                    && this.mc.gameSettings.advancedOpenGL.value;
            // Bounding-box list work is deferred only when occlusion queries are not in use.
            if (!occlusionQueriesEnabled) {
                RendererRepositionContext.enterDeferredBoundingBoxLists();
                boundingBoxListsDeferred = true;
            }
            MultiDrawRemovalBatch.begin();
            removalBatchStarted = true;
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
            // The nested finally blocks undo the three scopes in reverse order, and each undo runs
            // even if an earlier one throws. The flags make sure only scopes that were actually
            // entered are exited.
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

    /**
     * The renderer leaves the terrain-active set before it moves. It joins again only when a later
     * rebuild in rebuildRenderer finds it compiled and non-empty, and the scheduler learns of the
     * move through enqueueGridReposition.
     */
    @Unique
    private void chandlersoptimizations$repositionRenderer(ChunkRenderer renderer, int targetX, int targetY,
                                                           int targetZ) {
        if (renderer == null) {
            return;
        }

        chandlersoptimizations$removeTerrainActiveRenderer(renderer);
        renderer.setPos(targetX, targetY, targetZ);
        chandlersoptimizations$rememberHoleReason(renderer, 2);
        chandlersoptimizations$chunkScheduler.enqueueGridReposition(renderer);
    }

    /**
     * Path codes passed to the profiler: 0 means no slice changed, 1 means incremental, and 2 is
     * the vanilla full path, recorded by the TAIL handler. The camera chunk is stored in finally
     * for the next call to compare against.
     */
    @Unique
    private void chandlersoptimizations$finishRendererReposition(int chunkX, int chunkZ, long startNanos,
                                                                 int path, int moved, int changedXCount,
                                                                 int changedZCount) {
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
     * False before any grid position is recorded. Otherwise true when the camera chunk moved at
     * least the reseed distance on X or Z.
     */
    @Unique
    private boolean chandlersoptimizations$shouldReseedQueueAfterGridMove(int chunkX, int chunkZ) {
        if (this.chandlersoptimizations$lastGridMaintenanceChunkX == Integer.MIN_VALUE
                || this.chandlersoptimizations$lastGridMaintenanceChunkZ == Integer.MIN_VALUE) {
            return false;
        }

        int deltaX = Math.abs(chunkX - this.chandlersoptimizations$lastGridMaintenanceChunkX);
        int deltaZ = Math.abs(chunkZ - this.chandlersoptimizations$lastGridMaintenanceChunkZ);
        return Math.max(deltaX, deltaZ) >= REPOSITION_QUEUE_RESEED_DISTANCE_CHUNKS;
    }

    /**
     * Build frustum priority needs both the frustum optimizations toggle and the build frustum
     * culling toggle.
     */
    @Unique
    private boolean chandlersoptimizations$shouldApplyBuildFrustumPriority() {
        return ClientToggleState.areFrustumOptimizationsEnabled()
                && ClientToggleState.isBuildFrustumCullingEnabled();
    }

    /**
     * Active-frustum culling, skipped while the camera and frustum planes are unchanged,
     * followed by a frustum refresh of the queued renderers when build priority applies.
     */
    @Overwrite
    public void clipRenderersByFrustum(net.minecraft.client.render.culling.CameraFrustum frustum, float partialTicks) {
        if (!ClientToggleState.areFrustumOptimizationsEnabled()) {
            chandlersoptimizations$clipRenderersByFrustumVanilla(frustum, partialTicks);
            return;
        }

        chandlersoptimizations$lastFrustum = frustum;
        chandlersoptimizations$lastFrustumPartialTick = partialTicks;

        int activeChecks = 0;
        int queueChecks = 0;
        int pruned = 0;
        int queueSwept = 0;
        boolean activeSetChanged = false;
        long snapshotNs = 0L;
        // Camera position and view vector at this partial tick. With no active camera they fall
        // back to the origin and null, and a null view vector always fails the stability check.
        double cameraX = mc.activeCamera != null ? mc.activeCamera.getX(partialTicks) : 0.0D;
        double cameraY = mc.activeCamera != null ? mc.activeCamera.getY(partialTicks) : 0.0D;
        double cameraZ = mc.activeCamera != null ? mc.activeCamera.getZ(partialTicks) : 0.0D;
        net.minecraft.core.util.phys.Vec3 viewVector =
            mc.activeCamera != null ? mc.activeCamera.getViewVector(partialTicks) : null;
        // The shortcut needs both an unchanged camera and frustum planes equal to the last
        // snapshot within 1.0E-7. When it holds, no active renderer is tested and the active
        // metrics keep their previous values.
        boolean sameCamera = chandlersoptimizations$isActiveFrustumCameraStable(cameraX, cameraY, cameraZ, viewVector);
        if (sameCamera && !chandlersoptimizations$frustumPlanesMatchSnapshot(frustum, chandlersoptimizations$lastActiveFrustumSnapshot)) {
            sameCamera = false;
        }
        long activeStart = System.nanoTime();
        ActiveFrustumCuller.CullResult activeResult = null;
        if (!sameCamera) {
            long activeSnapshotStart = System.nanoTime();
            FrustumSnapshot activeSnapshot = chandlersoptimizations$createFrustumSnapshot(frustum, partialTicks);
            snapshotNs = System.nanoTime() - activeSnapshotStart;
            chandlersoptimizations$lastActiveFrustumSnapshot = activeSnapshot;
            // When the culler's result is not available, the loop below culls each active renderer
            // through ChunkRenderer.cull and recounts the metrics itself.
            activeResult = chandlersoptimizations$activeFrustumCuller.cull(activeSnapshot, occlusionEnabled);
            if (activeResult.available) {
                activeChecks = activeResult.sectionTests;
                activeSetChanged = activeResult.visibilityChanges > 0;
                chandlersoptimizations$activeRenderableSections = activeResult.activeRenderers;
                chandlersoptimizations$activeVisibleSections = activeResult.visibleRenderers;
                chandlersoptimizations$activeVisibleBelowY128 = activeResult.visibleBelowY128;
                chandlersoptimizations$activeFarthestVisibleDistanceSq = activeResult.farthestVisibleDistanceSq;
            } else {
                int activeRenderable = 0;
                int activeVisible = 0;
                int activeVisibleBelow128 = 0;
                double farthestVisibleDistanceSq = 0.0D;
                for (int i = 0; i < chandlersoptimizations$terrainActiveChunkRenderers.size(); ++i) {
                    ChunkRenderer chunkRenderer = chandlersoptimizations$terrainActiveChunkRenderers.get(i);
                    if (chunkRenderer != null) {
                        activeRenderable++;
                        boolean wasVisible = chunkRenderer.visible;
                        chunkRenderer.cull(frustum, partialTicks);
                        activeChecks++;
                        // Visible counts need both frustum and occlusion visibility, matching
                        // addActiveRendererMetrics.
                        if (chunkRenderer.visible && chunkRenderer.occlusionVisible) {
                            activeVisible++;
                            if (chunkRenderer.posY < 128) {
                                activeVisibleBelow128++;
                            }
                            double distanceSq =
                                chandlersoptimizations$getRendererDistanceSquared(chunkRenderer, cameraX, cameraY, cameraZ);
                            if (distanceSq > farthestVisibleDistanceSq) {
                                farthestVisibleDistanceSq = distanceSq;
                            }
                        }
                        if (wasVisible != chunkRenderer.visible) {
                            activeSetChanged = true;
                        }
                    }
                }
                chandlersoptimizations$activeRenderableSections = activeRenderable;
                chandlersoptimizations$activeVisibleSections = activeVisible;
                chandlersoptimizations$activeVisibleBelowY128 = activeVisibleBelow128;
                chandlersoptimizations$activeFarthestVisibleDistanceSq = farthestVisibleDistanceSq;
            }
        }
        // Advanced even when the shortcut is taken, as the vanilla path does on every call.
        ++frustumCheckOffset;
        long activeNs = System.nanoTime() - activeStart;
        // Camera state is stored and the force flag cleared after every call, so a single forced
        // pass is enough.
        chandlersoptimizations$rememberActiveFrustumCameraState(cameraX, cameraY, cameraZ, viewVector);
        chandlersoptimizations$forceFullActiveFrustumCheck = false;
        long queueStart = System.nanoTime();
        boolean frustumPriority = chandlersoptimizations$shouldApplyBuildFrustumPriority();
        chandlersoptimizations$chunkScheduler.setFrustumPriorityEnabled(frustumPriority);
        // The queue refresh reuses the active snapshot and takes a new one only if none with
        // planes exists. The scheduler then updates its own tracked renderers, and working-set
        // renderers outside the terrain-active set, which the active cull does not test, are
        // tested again here.
        if (frustumPriority) {
            FrustumSnapshot queueSnapshot = chandlersoptimizations$lastActiveFrustumSnapshot;
            if (queueSnapshot == null || !queueSnapshot.hasPlanes()) {
                long queueSnapshotStart = System.nanoTime();
                queueSnapshot = chandlersoptimizations$createFrustumSnapshot(frustum, partialTicks);
                snapshotNs += System.nanoTime() - queueSnapshotStart;
                chandlersoptimizations$lastActiveFrustumSnapshot = queueSnapshot;
            }
            chandlersoptimizations$chunkScheduler.updateFrustum(queueSnapshot);
            queueChecks += chandlersoptimizations$chunkScheduler.frustumRefreshChecked();
            pruned += chandlersoptimizations$chunkScheduler.frustumRefreshFiltered();
            queueSwept += chandlersoptimizations$chunkScheduler.frustumRefreshChecked();
            for (ChunkRenderer chunkRenderer : chunkRenderersToUpdate) {
                if (chunkRenderer == null) {
                    continue;
                }
                queueSwept++;
                boolean inTerrain = chandlersoptimizations$terrainActiveChunkRendererIndices.containsKey(chunkRenderer);
                if (!inTerrain) {
                    if (queueSnapshot.hasPlanes()) {
                        ActiveFrustumCuller.updateRendererVisibility(
                            chunkRenderer,
                            ActiveFrustumCuller.testRenderer(queueSnapshot, chunkRenderer));
                    } else {
                        chunkRenderer.cull(frustum, partialTicks);
                    }
                    queueChecks++;
                }
            }
        }

        // Only a visibility change in the active set invalidates the candidate cache; culls of
        // queued renderers do not.
        if (activeSetChanged) {
            chandlersoptimizations$candidateCacheValid = false;
        }
        ClientProfilerState.recordFrustumPhaseTimes(activeNs, System.nanoTime() - queueStart, queueSwept);
        ClientProfilerState.recordFrustumChecks(activeChecks, queueChecks, pruned);
        ClientProfilerState.recordActiveFrustumDiagnostics(snapshotNs, activeResult);
        ClientProfilerState.setTerrainActiveRendererCount(chandlersoptimizations$activeRenderableSections);
        ClientProfilerState.setSectionsOnscreenCounts(
            chandlersoptimizations$activeVisibleSections,
            chandlersoptimizations$activeVisibleBelowY128);
        // Distance is converted to chunks: a squared distance of 65,536 is 256 blocks, reported as
        // 16 chunks.
        ClientProfilerState.setFarthestRenderedDistanceChunks(
            Math.sqrt(chandlersoptimizations$activeFarthestVisibleDistanceSq) / 16.0D);
    }

    /**
     * Squared distance from the camera to the renderer's section centre, 8 blocks in from its
     * origin on each axis.
     */
    @Unique
    private double chandlersoptimizations$getRendererDistanceSquared(
        ChunkRenderer chunkRenderer,
        double cameraX,
        double cameraY,
        double cameraZ
    ) {
        double dx = chunkRenderer.posX + 8.0D - cameraX;
        double dy = chunkRenderer.posY + 8.0D - cameraY;
        double dz = chunkRenderer.posZ + 8.0D - cameraZ;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Fails whenever a full check is forced, no view vector exists or no state was recorded.
     * Otherwise it compares squared movement and view change with the epsilons.
     */
    @Unique
    private boolean chandlersoptimizations$isActiveFrustumCameraStable(
        double cameraX,
        double cameraY,
        double cameraZ,
        net.minecraft.core.util.phys.Vec3 viewVector
    ) {
        if (chandlersoptimizations$forceFullActiveFrustumCheck
            || viewVector == null
            || Double.isNaN(chandlersoptimizations$lastActiveFrustumCameraX)
            || Double.isNaN(chandlersoptimizations$lastActiveFrustumViewX)) {
            return false;
        }
        double dx = cameraX - chandlersoptimizations$lastActiveFrustumCameraX;
        double dy = cameraY - chandlersoptimizations$lastActiveFrustumCameraY;
        double dz = cameraZ - chandlersoptimizations$lastActiveFrustumCameraZ;
        if (dx * dx + dy * dy + dz * dz > ACTIVE_FRUSTUM_CAMERA_EPSILON_SQ) {
            return false;
        }
        double viewDx = viewVector.x - chandlersoptimizations$lastActiveFrustumViewX;
        double viewDy = viewVector.y - chandlersoptimizations$lastActiveFrustumViewY;
        double viewDz = viewVector.z - chandlersoptimizations$lastActiveFrustumViewZ;
        return viewDx * viewDx + viewDy * viewDy + viewDz * viewDz <= ACTIVE_FRUSTUM_VIEW_EPSILON_SQ;
    }

    @Unique
    private void chandlersoptimizations$rememberActiveFrustumCameraState(
        double cameraX,
        double cameraY,
        double cameraZ,
        net.minecraft.core.util.phys.Vec3 viewVector
    ) {
        chandlersoptimizations$lastActiveFrustumCameraX = cameraX;
        chandlersoptimizations$lastActiveFrustumCameraY = cameraY;
        chandlersoptimizations$lastActiveFrustumCameraZ = cameraZ;
        if (viewVector == null) {
            chandlersoptimizations$lastActiveFrustumViewX = Double.NaN;
            chandlersoptimizations$lastActiveFrustumViewY = Double.NaN;
            chandlersoptimizations$lastActiveFrustumViewZ = Double.NaN;
            return;
        }
        chandlersoptimizations$lastActiveFrustumViewX = viewVector.x;
        chandlersoptimizations$lastActiveFrustumViewY = viewVector.y;
        chandlersoptimizations$lastActiveFrustumViewZ = viewVector.z;
    }

    @Unique
    private void chandlersoptimizations$clearActiveFrustumCameraState() {
        chandlersoptimizations$lastActiveFrustumCameraX = Double.NaN;
        chandlersoptimizations$lastActiveFrustumCameraY = Double.NaN;
        chandlersoptimizations$lastActiveFrustumCameraZ = Double.NaN;
        chandlersoptimizations$lastActiveFrustumViewX = Double.NaN;
        chandlersoptimizations$lastActiveFrustumViewY = Double.NaN;
        chandlersoptimizations$lastActiveFrustumViewZ = Double.NaN;
    }

    /**
     * Compares the six live frustum planes with the snapshot value by value. A missing or short
     * plane array counts as a mismatch, which forces a new cull.
     */
    @Unique
    private boolean chandlersoptimizations$frustumPlanesMatchSnapshot(
        net.minecraft.client.render.culling.CameraFrustum frustum,
        FrustumSnapshot snapshot
    ) {
        if (frustum == null || snapshot == null || !snapshot.hasPlanes()) {
            return false;
        }
        net.minecraft.client.render.culling.FrustumData frustumData =
            ((CameraFrustumAccessor) frustum).chandlersoptimizations$getFrustumData();
        if (frustumData == null || frustumData.frustumData == null || frustumData.frustumData.length < 6) {
            return false;
        }
        for (int plane = 0; plane < 6; ++plane) {
            float[] values = frustumData.frustumData[plane];
            if (values == null || values.length < 4) {
                return false;
            }
            for (int value = 0; value < 4; ++value) {
                if (Math.abs(values[value] - snapshot.planeValue(plane, value)) > 0.0000001D) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Default queueing uses source 0 and hole code 1, the same pair the audit and the lighting
     * drain use.
     */
    @Unique
    private boolean chandlersoptimizations$queueRenderer(ChunkRenderer chunkRenderer) {
        return chandlersoptimizations$queueRenderer(chunkRenderer, 0, 1);
    }

    @Unique
    private boolean chandlersoptimizations$queueRenderer(ChunkRenderer chunkRenderer, int queueSource, int holeReason) {
        return chandlersoptimizations$chunkScheduler.markDirty(chunkRenderer, queueSource, holeReason);
    }

    /**
     * Only drops updateQueue metadata; the renderer stays in chunkRenderersToUpdate and in the
     * scheduler.
     */
    @Unique
    private void chandlersoptimizations$dequeueRenderer(ChunkRenderer chunkRenderer) {
        chandlersoptimizations$updateQueue.removeQueuedMetadata(chunkRenderer);
    }

    /**
     * Empties the working set. Each renderer's incremental async capture is cancelled and the
     * renderer is released back to the scheduler before updateQueue clears the list and its
     * metadata.
     */
    @Unique
    private void chandlersoptimizations$clearRendererUpdateQueue() {
        for (ChunkRenderer queued : chunkRenderersToUpdate) {
            chandlersoptimizations$cancelIncrementalCapture(queued);
            chandlersoptimizations$chunkScheduler.release(queued);
        }
        chandlersoptimizations$updateQueue.clearUpdateQueue(chunkRenderersToUpdate);
    }

    /**
     * Refreshes the working set in a fixed order: apply the frustum setting, take in grid moves,
     * optionally audit, and update the camera, releasing admissions without a pending async mesh
     * when it reports a change. It then drops renderers that are no longer dirty, admits urgent
     * ones, fills up to the target with the closest, and moves urgent entries to the front.
     */
    @Unique
    private void chandlersoptimizations$prepareChunkScheduler(ICamera camera) {
        chandlersoptimizations$chunkScheduler.setFrustumPriorityEnabled(
            chandlersoptimizations$shouldApplyBuildFrustumPriority());
        chandlersoptimizations$chunkScheduler.drainGridRepositionEvents();
        chandlersoptimizations$auditChunkSchedulerIfEnabled();
        if (chandlersoptimizations$chunkScheduler.updateCamera(camera)) {
            chandlersoptimizations$releaseFreshSchedulerAdmissions();
        }
        chandlersoptimizations$pruneSchedulerWorkingSet();
        // Urgent admission stops at the first refusal, which is released back so it is not lost.
        // The closest-first loop below instead skips refusals and keeps polling.
        while (chandlersoptimizations$chunkScheduler.urgentReadyCount() > 0) {
            PrioritizedChunkScheduler.Admission admission = chandlersoptimizations$chunkScheduler.pollUrgent();
            if (admission == null) {
                break;
            }
            if (!chandlersoptimizations$admitSchedulerRenderer(admission)) {
                chandlersoptimizations$chunkScheduler.release(admission.renderer());
                break;
            }
        }
        int target = chandlersoptimizations$getSchedulerWorkingSetTarget();
        // A refused admission is released and the loop polls again; it ends only when the list
        // reaches the target or pollClosest returns null.
        while (chunkRenderersToUpdate.size() < target) {
            PrioritizedChunkScheduler.Admission admission = chandlersoptimizations$chunkScheduler.pollClosest();
            if (admission == null) {
                break;
            }
            if (!chandlersoptimizations$admitSchedulerRenderer(admission)) {
                chandlersoptimizations$chunkScheduler.release(admission.renderer());
            }
        }
        chandlersoptimizations$promoteUrgentSchedulerWork();
        chandlersoptimizations$recordAsyncMeshPipelineState();
        chandlersoptimizations$chunkScheduler.recordProfilerState();
    }

    /**
     * A refusal from markQueued leaves chunkRenderersToUpdate untouched, and the caller then
     * releases the admission.
     */
    @Unique
    private boolean chandlersoptimizations$admitSchedulerRenderer(PrioritizedChunkScheduler.Admission admission) {
        ChunkRenderer chunkRenderer = admission.renderer();
        if (!chandlersoptimizations$updateQueue.markQueued(
            chunkRenderer,
            admission.queueSource(),
            admission.holeReason())) {
            return false;
        }
        chunkRenderersToUpdate.add(chunkRenderer);
        return true;
    }

    /**
     * Moves urgent renderers to the front with swaps, keeping the urgent order but not the order
     * of the rest: [a, U1, b, U2] becomes [U1, a, b, U2] and then [U1, U2, b, a].
     */
    @Unique
    private void chandlersoptimizations$promoteUrgentSchedulerWork() {
        if (chandlersoptimizations$chunkScheduler.urgentCount() <= 0) {
            return;
        }
        int write = 0;
        for (int read = 0; read < chunkRenderersToUpdate.size(); ++read) {
            ChunkRenderer renderer = chunkRenderersToUpdate.get(read);
            if (chandlersoptimizations$chunkScheduler.isUrgent(renderer)) {
                if (read != write) {
                    Collections.swap(chunkRenderersToUpdate, write, read);
                }
                write++;
            }
        }
    }

    /**
     * Runs at most one sweep per second. Every dirty renderer the scheduler does not contain is
     * marked with source 0 and hole code 1, and the count and sweep time go to the profiler.
     */
    @Unique
    private void chandlersoptimizations$auditChunkSchedulerIfEnabled() {
        if (!CHUNK_SCHEDULER_AUDIT_ENABLED || chunkRenderers == null) {
            return;
        }
        long now = System.nanoTime();
        if (chandlersoptimizations$lastChunkSchedulerAuditNanos != Long.MIN_VALUE
            && now - chandlersoptimizations$lastChunkSchedulerAuditNanos < CHUNK_SCHEDULER_AUDIT_INTERVAL_NANOS) {
            return;
        }
        long startedAt = now;
        int missing = 0;
        for (ChunkRenderer chunkRenderer : chunkRenderers) {
            if (chunkRenderer == null || !chunkRenderer.dirty || chandlersoptimizations$chunkScheduler.contains(chunkRenderer)) {
                continue;
            }
            missing++;
            chandlersoptimizations$chunkScheduler.markDirty(chunkRenderer, 0, 1);
        }
        chandlersoptimizations$lastChunkSchedulerAuditNanos = now;
        ClientProfilerState.recordChunkSchedulerAudit(missing, System.nanoTime() - startedAt);
    }

    /**
     * Walks backwards so removals do not shift entries not yet visited. Renderers with a pending
     * async mesh stay; the rest lose any incremental capture and are handed back through release
     * rather than complete.
     */
    @Unique
    private void chandlersoptimizations$releaseFreshSchedulerAdmissions() {
        for (int i = chunkRenderersToUpdate.size() - 1; i >= 0; i--) {
            ChunkRenderer chunkRenderer = chunkRenderersToUpdate.get(i);
            AsyncMultiDrawRebuildAccess access =
                chunkRenderer instanceof AsyncMultiDrawRebuildAccess
                    ? (AsyncMultiDrawRebuildAccess) chunkRenderer
                    : null;
            if (access != null && access.chandlersoptimizations$hasPendingAsyncMesh()) {
                continue;
            }
            if (access != null) {
                access.chandlersoptimizations$cancelIncrementalAsyncMeshCapture();
            }
            chunkRenderersToUpdate.remove(i);
            chandlersoptimizations$updateQueue.removeQueuedMetadata(chunkRenderer);
            chandlersoptimizations$chunkScheduler.release(chunkRenderer);
        }
    }

    /**
     * Renderers that are null or no longer dirty are finished: captures cancelled, entry and
     * metadata removed, and the scheduler told they completed, unlike the release path above.
     */
    @Unique
    private void chandlersoptimizations$pruneSchedulerWorkingSet()
    {
        for (int i = this.chunkRenderersToUpdate.size() - 1; i >= 0; --i)
        {
            ChunkRenderer renderer = this.chunkRenderersToUpdate.get(i);

            if (renderer == null || !renderer.dirty)
            {
                this.chandlersoptimizations$cancelIncrementalCapture(renderer);
                this.chunkRenderersToUpdate.remove(i);
                this.chandlersoptimizations$updateQueue.removeQueuedMetadata(renderer);
                this.chandlersoptimizations$chunkScheduler.complete(renderer);
            }
        }
    }

    /**
     * Worked example: a build capacity of 8 gives max(64, 32) = 64, or 256 with aggressive
     * loading; a capacity of 40 gives 160, and the aggressive 640 is capped at 512.
     */
    @Unique private int chandlersoptimizations$getSchedulerWorkingSetTarget()
    {
        int buildCapacity = AsyncMultiDrawMeshPrep.pendingBuildCapacity();

        int minimum = Math.max(CHUNK_SCHEDULER_MIN_WORKING_SET, buildCapacity * CHUNK_SCHEDULER_WORKING_SET_MULTIPLIER);

        if (this.chandlersoptimizations$isAggressiveMultiDrawLoadSpeedEnabled())
        {
            minimum *= AGGRESSIVE_LOAD_SPEED_MULTIPLIER;
        }

        return Math.min(CHUNK_SCHEDULER_MAX_WORKING_SET, minimum);
    }

    /**
     * Reads pipeline counters through the first renderer in the grid, so nothing is recorded when
     * the grid is empty or that renderer lacks the async accessor.
     */
    @Unique private void chandlersoptimizations$recordAsyncMeshPipelineState()
    {
        if (this.chunkRenderers != null && this.chunkRenderers.length != 0)
        {
            ChunkRenderer renderer = this.chunkRenderers[0];

            if (!(renderer instanceof AsyncMultiDrawRebuildAccess))
            {
                return;
            }

            AsyncMultiDrawRebuildAccess async = (AsyncMultiDrawRebuildAccess) renderer;

            ClientProfilerState.recordAsyncMeshPipelineState(
                    async.chandlersoptimizations$getAsyncMeshPendingBuilds(),
                    async.chandlersoptimizations$getAsyncMeshCompletedBuilds(),
                    async.chandlersoptimizations$getAsyncMeshAvailableSlots(),
                    async.chandlersoptimizations$isAsyncMeshWorkerBusy());
        }
    }

    @Unique private void chandlersoptimizations$rememberHoleReason(ChunkRenderer renderer, int holeReason)
    {
        this.chandlersoptimizations$updateQueue.rememberHoleReason(renderer, holeReason);
    }

    /**
     * A notification marks every section within one block of the position. x = 16 covers
     * floorDiv(15, 16) = 0 to floorDiv(17, 16) = 1, while x = 20 covers only section 1, so one
     * call queues between 1 and 8 renderers.
     */
    @Unique
    private void chandlersoptimizations$queueLightingDirtyRegion(int x, int y, int z)
    {
        int minChunkX = Math.floorDiv(x - 1, 16);
        int maxChunkX = Math.floorDiv(x + 1, 16);
        int minChunkY = Math.floorDiv(y - 1, 16);
        int maxChunkY = Math.floorDiv(y + 1, 16);
        int minChunkZ = Math.floorDiv(z - 1, 16);
        int maxChunkZ = Math.floorDiv(z + 1, 16);

        for (int chunkX = minChunkX; chunkX <= maxChunkX; ++chunkX)
        {
            for (int chunkY = minChunkY; chunkY <= maxChunkY; ++chunkY)
            {
                for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; ++chunkZ)
                {
                    // Sections outside the current grid window resolve to null and are skipped.
                    ChunkRenderer renderer = this.chandlersoptimizations$getChunkRendererAtChunkCoords(chunkX, chunkY, chunkZ);

                    if (renderer == null)
                    {
                        continue;
                    }

                    // A renderer already queued is counted as merged and not queued twice; the
                    // counters stop at Integer.MAX_VALUE instead of wrapping.
                    if (this.chandlersoptimizations$lightingDirtyRendererSet.containsKey(renderer))
                    {
                        if (this.chandlersoptimizations$lightingDirtyMergedSinceDrain < Integer.MAX_VALUE)
                        {
                            ++this.chandlersoptimizations$lightingDirtyMergedSinceDrain;
                        }

                        continue;
                    }

                    this.chandlersoptimizations$lightingDirtyRendererSet.put(renderer, Boolean.TRUE);
                    this.chandlersoptimizations$lightingDirtyRenderers.addLast(renderer);

                    if (this.chandlersoptimizations$lightingDirtyQueuedSinceDrain < Integer.MAX_VALUE)
                    {
                        ++this.chandlersoptimizations$lightingDirtyQueuedSinceDrain;
                    }
                }
            }
        }
    }

    /**
     * Moves queued lighting renderers in FIFO order into the scheduler, marking each dirty and
     * cancelling its pending async mesh, until the cap or the time budget is reached. Leftovers
     * stay queued for the next frame.
     */
    @Unique
    private void chandlersoptimizations$drainLightingDirtyQueue()
    {
        long startNanos = System.nanoTime();
        int drained = 0;
        // Dirty-dispatcher events are suppressed on this thread for the loop, and resumed in
        // finally only when this call did the suppressing.
        boolean dispatcherSuppressed = ChunkDirtyDispatcher.suppressCurrentThread(
                this.chandlersoptimizations$chunkScheduler);

        try
        {
            while (drained < LIGHTING_DIRTY_DRAIN_LIMIT && !this.chandlersoptimizations$lightingDirtyRenderers.isEmpty())
            {
                ChunkRenderer renderer = this.chandlersoptimizations$lightingDirtyRenderers.removeFirst();
                this.chandlersoptimizations$lightingDirtyRendererSet.remove(renderer);
                renderer.setDirty();
                this.chandlersoptimizations$chunkScheduler.markDirty(renderer, 0, 1);
                this.chandlersoptimizations$cancelPendingAsyncMesh(renderer);

                ++drained;

                // The time budget is only checked every 16 renderers
                if ((drained & 15) == 0 && System.nanoTime() - startNanos >= LIGHTING_DIRTY_DRAIN_BUDGET_NANOS)
                {
                    break;
                }
            }
        }
        finally
        {
            if (dispatcherSuppressed)
            {
                ChunkDirtyDispatcher.resumeCurrentThread(this.chandlersoptimizations$chunkScheduler);
            }
        }

        // The backlog size, new and merged counts since the previous drain, this drain's count and
        // its time are reported before the counters are zeroed.
        ClientProfilerState.recordLightingDirtyQueueState(
                this.chandlersoptimizations$lightingDirtyRenderers.size(),
                this.chandlersoptimizations$lightingDirtyQueuedSinceDrain,
                this.chandlersoptimizations$lightingDirtyMergedSinceDrain,
                drained,
                System.nanoTime() - startNanos);

        this.chandlersoptimizations$lightingDirtyQueuedSinceDrain = 0;
        this.chandlersoptimizations$lightingDirtyMergedSinceDrain = 0;
    }

    @Unique
    private void chandlersoptimizations$resetLightingDirtyQueue()
    {
        this.chandlersoptimizations$lightingDirtyRenderers.clear();
        this.chandlersoptimizations$lightingDirtyRendererSet.clear();
        this.chandlersoptimizations$lightingDirtyQueuedSinceDrain = 0;
        this.chandlersoptimizations$lightingDirtyMergedSinceDrain = 0;
    }

    /**
     * Uses the same neighbourhood mapping as the lighting queue, but every call first increments
     * the notification counter that decides whether the next drain is urgent.
     */
    @Unique
    private void chandlersoptimizations$queueDirectDirtyRegion(int x, int y, int z)
    {
        if (this.chandlersoptimizations$directDirtyNotificationsSinceDrain < Integer.MAX_VALUE)
        {
            ++this.chandlersoptimizations$directDirtyNotificationsSinceDrain;
        }

        int minChunkX = Math.floorDiv(x - 1, 16);
        int maxChunkX = Math.floorDiv(x + 1, 16);
        int minChunkY = Math.floorDiv(y - 1, 16);
        int maxChunkY = Math.floorDiv(y + 1, 16);
        int minChunkZ = Math.floorDiv(z - 1, 16);
        int maxChunkZ = Math.floorDiv(z + 1, 16);

        for (int chunkX = minChunkX; chunkX <= maxChunkX; ++chunkX)
        {
            for (int chunkY = minChunkY; chunkY <= maxChunkY; ++chunkY)
            {
                for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; ++chunkZ)
                {
                    ChunkRenderer renderer = this.chandlersoptimizations$getChunkRendererAtChunkCoords(
                            chunkX, chunkY, chunkZ);

                    if (renderer == null)
                    {
                        continue;
                    }

                    if (this.chandlersoptimizations$directDirtyRendererSet.containsKey(renderer))
                    {
                        if (this.chandlersoptimizations$directDirtyMergedSinceDrain < Integer.MAX_VALUE)
                        {
                            ++this.chandlersoptimizations$directDirtyMergedSinceDrain;
                        }

                        continue;
                    }

                    this.chandlersoptimizations$directDirtyRendererSet.put(renderer, Boolean.TRUE);
                    this.chandlersoptimizations$directDirtyRenderers.addLast(renderer);

                    if (this.chandlersoptimizations$directDirtyQueuedSinceDrain < Integer.MAX_VALUE)
                    {
                        ++this.chandlersoptimizations$directDirtyQueuedSinceDrain;
                    }
                }
            }
        }
    }

    /**
     * A small burst, at most 4 notifications and 12 queued renderers by default, is drained fully
     * as urgent. Anything larger is drained as normal work under the bulk cap and time budget.
     */
    @Unique
    private void chandlersoptimizations$drainDirectDirtyQueue()
    {
        long startNanos = System.nanoTime();
        int drained = 0;
        int bulkDrained = 0;
        // Example: 3 notifications that queued 10 renderers form an urgent batch; 5 notifications,
        // or 13 renderers, do not.
        boolean urgentBatch = this.chandlersoptimizations$directDirtyNotificationsSinceDrain
                <= DIRECT_DIRTY_URGENT_NOTIFICATION_LIMIT
                && this.chandlersoptimizations$directDirtyRenderers.size()
                <= DIRECT_DIRTY_URGENT_RENDERER_LIMIT;
        int drainLimit = urgentBatch ? DIRECT_DIRTY_URGENT_RENDERER_LIMIT
                : DIRECT_DIRTY_DRAIN_LIMIT;
        boolean dispatcherSuppressed = ChunkDirtyDispatcher.suppressCurrentThread(
                this.chandlersoptimizations$chunkScheduler);

        try
        {
            while (drained < drainLimit && !this.chandlersoptimizations$directDirtyRenderers.isEmpty())
            {
                ChunkRenderer renderer = this.chandlersoptimizations$directDirtyRenderers.removeFirst();
                this.chandlersoptimizations$directDirtyRendererSet.remove(renderer);

                // Urgent renderers get the scheduler's urgent handling; normal ones go through
                // markDirty, and only these count as bulk for the profiler.
                if (urgentBatch)
                {
                    this.chandlersoptimizations$markUrgentBlockRenderer(renderer);
                }
                else
                {
                    this.chandlersoptimizations$markNormalBlockRenderer(renderer);
                    ++bulkDrained;
                }

                ++drained;

                // Urgent batches ignore the time budget
                if (!urgentBatch
                        && (drained & 15) == 0
                        && System.nanoTime() - startNanos >= DIRECT_DIRTY_DRAIN_BUDGET_NANOS)
                {
                    break;
                }
            }
        }
        finally
        {
            if (dispatcherSuppressed)
            {
                ChunkDirtyDispatcher.resumeCurrentThread(this.chandlersoptimizations$chunkScheduler);
            }
        }

        ClientProfilerState.recordDirectDirtyQueueState(
                this.chandlersoptimizations$directDirtyRenderers.size(),
                this.chandlersoptimizations$directDirtyQueuedSinceDrain,
                this.chandlersoptimizations$directDirtyMergedSinceDrain,
                drained,
                bulkDrained,
                System.nanoTime() - startNanos);

        this.chandlersoptimizations$directDirtyQueuedSinceDrain = 0;
        this.chandlersoptimizations$directDirtyMergedSinceDrain = 0;

        // An emptied queue starts the next burst from zero. A partly drained bulk queue keeps the
        // notification count above the urgent limit, so its leftovers are drained as bulk again.
        if (this.chandlersoptimizations$directDirtyRenderers.isEmpty())
        {
            this.chandlersoptimizations$directDirtyNotificationsSinceDrain = 0;
        }
        else if (!urgentBatch)
        {
            this.chandlersoptimizations$directDirtyNotificationsSinceDrain =
                    DIRECT_DIRTY_URGENT_NOTIFICATION_LIMIT + 1;
        }
    }

    /**
     * Marks the renderer dirty. If the scheduler does not already treat it as urgent, it raises it
     * with source 6 and hole code 7, starts its block-dirty latency clock and promotes any queued
     * metadata. The pending async mesh is cancelled in every case, and counted when the cancel
     * returns true.
     */
    @Unique
    private void chandlersoptimizations$markUrgentBlockRenderer(ChunkRenderer renderer)
    {
        renderer.setDirty();

        if (!this.chandlersoptimizations$chunkScheduler.isUrgent(renderer))
        {
            this.chandlersoptimizations$chunkScheduler.markUrgent(renderer, 6, 7);
            this.chandlersoptimizations$updateQueue.rememberBlockDirtyLatency(renderer);
            this.chandlersoptimizations$updateQueue.promoteQueuedMetadata(renderer, 6, 7);
            this.chandlersoptimizations$rememberHoleReason(renderer, 7);
            ClientProfilerState.recordUrgentBlockRendererMarked();
        }

        if (this.chandlersoptimizations$cancelPendingAsyncMesh(renderer))
        {
            ClientProfilerState.recordUrgentBlockPendingCancellation();
        }
    }

    /**
     * Normal path for the same renderer: dirty, scheduled with source 6 and hole code 7, metadata
     * promoted and any pending async mesh cancelled, without latency tracking.
     */
    @Unique
    private void chandlersoptimizations$markNormalBlockRenderer(ChunkRenderer renderer)
    {
        renderer.setDirty();
        this.chandlersoptimizations$chunkScheduler.markDirty(renderer, 6, 7);
        this.chandlersoptimizations$updateQueue.promoteQueuedMetadata(renderer, 6, 7);
        this.chandlersoptimizations$rememberHoleReason(renderer, 7);
        this.chandlersoptimizations$cancelPendingAsyncMesh(renderer);
    }

    @Unique
    private void chandlersoptimizations$resetDirectDirtyQueue()
    {
        this.chandlersoptimizations$directDirtyRenderers.clear();
        this.chandlersoptimizations$directDirtyRendererSet.clear();
        this.chandlersoptimizations$directDirtyNotificationsSinceDrain = 0;
        this.chandlersoptimizations$directDirtyQueuedSinceDrain = 0;
        this.chandlersoptimizations$directDirtyMergedSinceDrain = 0;
    }

    /**
     * Renderers without the async accessor have nothing to cancel and return false.
     */
    @Unique
    private boolean chandlersoptimizations$cancelPendingAsyncMesh(ChunkRenderer renderer)
    {
        if (!(renderer instanceof AsyncMultiDrawRebuildAccess))
        {
            return false;
        }

        AsyncMultiDrawRebuildAccess async = (AsyncMultiDrawRebuildAccess) renderer;
        return async.chandlersoptimizations$cancelPendingAsyncMesh();
    }

    @Unique
    private boolean chandlersoptimizations$cancelIncrementalCapture(ChunkRenderer renderer)
    {
        if (!(renderer instanceof AsyncMultiDrawRebuildAccess))
        {
            return false;
        }

        AsyncMultiDrawRebuildAccess async = (AsyncMultiDrawRebuildAccess) renderer;
        return async.chandlersoptimizations$cancelIncrementalAsyncMeshCapture();
    }

    /**
     * The consume helpers read and clear updateQueue's per-renderer data; rebuildRenderer calls
     * them only after a rebuild commits.
     */
    @Unique
    private int chandlersoptimizations$consumeQueueSource(ChunkRenderer renderer)
    {
        return this.chandlersoptimizations$updateQueue.consumeQueueSource(renderer);
    }

    @Unique
    private int chandlersoptimizations$consumeHoleReason(ChunkRenderer renderer)
    {
        return this.chandlersoptimizations$updateQueue.consumeHoleReason(renderer);
    }

    @Unique
    private long chandlersoptimizations$consumeBlockDirtyLatencyNanos(ChunkRenderer renderer)
    {
        return this.chandlersoptimizations$updateQueue.consumeBlockDirtyLatencyNanos(renderer);
    }

    @Unique
    private void chandlersoptimizations$queueSpiralCandidates(ICamera camera, double partialTick,
            int targetQueueSize, int maxNewEntries, int maxColumnsToScan)
    {
        this.chandlersoptimizations$chunkUpdateCoordinator.queueSpiralCandidates(
                camera,
                partialTick,
                targetQueueSize,
                maxNewEntries,
                maxColumnsToScan);
    }

    /**
     * Queues up to the wanted number of dirty sections in one column, starting at the section that
     * holds the surface height. With catch-up on it then visits only the column's backlog
     * sections; otherwise it spirals outward, alternating down and up. Returns how many sections
     * the scheduler accepted.
     */
    @Unique
    private int chandlersoptimizations$queueSpiralColumn(
            int chunkX,
            int fallbackChunkY,
            int chunkZ,
            int wanted,
            int queueCapacity,
            ICamera camera)
    {
        if (wanted <= 0)
        {
            return 0;
        }

        int preferredChunkY = this.chandlersoptimizations$getPreferredChunkY(chunkX, chunkZ, fallbackChunkY);
        boolean catchupColumn = camera != null && ClientToggleState.isInnerRingCatchupEnabled();
        // Queue sources are 5 for everything during initial seeding, otherwise 3 and 4 for
        // catch-up columns or 1 and 2 for ordinary ones, the first of each pair for the preferred
        // section.
        int primaryQueueSource = this.chandlersoptimizations$initialQueueSeedingInProgress ? 5
                : catchupColumn ? 3 : 1;
        int verticalQueueSource = this.chandlersoptimizations$initialQueueSeedingInProgress ? 5
                : catchupColumn ? 4 : 2;
        // Bit y records that section y has been tried. The preferred bit is set only if that
        // section queued something, and backlog bits are set after the backlog pass.
        int attemptedMask = 0;
        int added = this.chandlersoptimizations$queueSpiralSection(
                chunkX,
                preferredChunkY,
                chunkZ,
                queueCapacity,
                camera,
                primaryQueueSource);

        if (added > 0)
        {
            attemptedMask |= 1 << preferredChunkY;

            if (added >= wanted)
            {
                return added;
            }
        }

        if (catchupColumn)
        {
            // Backlog sections other than the preferred one. A catch-up column returns after this
            // pass even if it fell short of the wanted count.
            int backlogMask = this.chandlersoptimizations$getColumnBacklogMaskAtChunkCoords(chunkX, chunkZ)
                    & ~(1 << preferredChunkY);

            if (backlogMask != 0)
            {
                added += this.chandlersoptimizations$queueBacklogMaskSections(
                        chunkX,
                        preferredChunkY,
                        chunkZ,
                        wanted - added,
                        queueCapacity,
                        camera,
                        backlogMask,
                        verticalQueueSource);
                attemptedMask |= backlogMask;

                if (added >= wanted)
                {
                    return added;
                }
            }

            return added;
        }

        // Example: preferred section 4 in a 16-layer grid gives maxYOffset 11, so the visit order
        // is 3, 5, 2, 6, 1, 7, 0, 8, then 9 to 15 once the downward side runs out.
        int maxYOffset = Math.max(preferredChunkY, this.renderChunksTall - 1 - preferredChunkY);

        for (int yOffset = 1; yOffset <= maxYOffset && added < wanted; ++yOffset)
        {
            int downChunkY = preferredChunkY - yOffset;

            if (downChunkY >= 0)
            {
                if ((attemptedMask & (1 << downChunkY)) == 0)
                {
                    added += this.chandlersoptimizations$queueSpiralSection(
                            chunkX,
                            downChunkY,
                            chunkZ,
                            queueCapacity,
                            camera,
                            verticalQueueSource);
                }

                if (added >= wanted)
                {
                    return added;
                }
            }

            int upChunkY = preferredChunkY + yOffset;

            if (upChunkY < this.renderChunksTall
                    && (attemptedMask & (1 << upChunkY)) == 0)
            {
                added += this.chandlersoptimizations$queueSpiralSection(
                        chunkX,
                        upChunkY,
                        chunkZ,
                        queueCapacity,
                        camera,
                        verticalQueueSource);
            }
        }

        return added;
    }

    /**
     * Same outward order as the spiral, but only for sections whose bit is set in backlogMask; the
     * preferred section is never visited here.
     */
    @Unique
    private int chandlersoptimizations$queueBacklogMaskSections(
            int chunkX,
            int preferredChunkY,
            int chunkZ,
            int wanted,
            int queueCapacity,
            ICamera camera,
            int backlogMask,
            int queueSource)
    {
        if (wanted <= 0 || backlogMask == 0)
        {
            return 0;
        }

        int added = 0;
        int maxYOffset = Math.max(preferredChunkY, this.renderChunksTall - 1 - preferredChunkY);

        for (int yOffset = 1; yOffset <= maxYOffset && added < wanted; ++yOffset)
        {
            int downChunkY = preferredChunkY - yOffset;

            if (downChunkY >= 0 && (backlogMask & (1 << downChunkY)) != 0)
            {
                added += this.chandlersoptimizations$queueSpiralSection(
                        chunkX,
                        downChunkY,
                        chunkZ,
                        queueCapacity,
                        camera,
                        queueSource);

                if (added >= wanted)
                {
                    return added;
                }
            }

            int upChunkY = preferredChunkY + yOffset;

            if (upChunkY < this.renderChunksTall && (backlogMask & (1 << upChunkY)) != 0)
            {
                added += this.chandlersoptimizations$queueSpiralSection(
                        chunkX,
                        upChunkY,
                        chunkZ,
                        queueCapacity,
                        camera,
                        queueSource);
            }
        }

        return added;
    }

    /**
     * Section holding the top block at the column centre: a height value of 70 gives (70 - 1) >> 4
     * = 4, clamped to the grid. With no world or a non-positive height, the fallback is used.
     */
    @Unique
    private int chandlersoptimizations$getPreferredChunkY(int chunkX, int chunkZ, int fallbackChunkY) {
        if (this.worldObj == null) {
            return fallbackChunkY;
        }
        int blockX = (chunkX << 4) + 8;
        int blockZ = (chunkZ << 4) + 8;
        int heightValue = this.worldObj.getHeightValue(blockX, blockZ);
        if (heightValue <= 0) {
            return fallbackChunkY;
        }
        return MathHelper.clamp((heightValue - 1) >> 4, 0, this.renderChunksTall - 1);
    }

    /**
     * Returns 1 only when the scheduler accepts the section. A missing, clean or already queued
     * renderer returns 0 without a code; an invisible one outside the eager radius is rejected
     * with hole code 4, and a full working set records hole code 6.
     */
    @Unique
    private int chandlersoptimizations$queueSpiralSection(int chunkX, int chunkY, int chunkZ, int queueCapacity, ICamera camera, int queueSource) {
        ChunkRenderer renderer = this.chandlersoptimizations$getChunkRendererAtChunkCoords(chunkX, chunkY, chunkZ);
        if (renderer == null || !renderer.dirty || this.chandlersoptimizations$updateQueue.contains(renderer)) {
            return 0;
        }
        if (this.chandlersoptimizations$shouldApplyBuildFrustumPriority() && this.chandlersoptimizations$lastFrustum != null) {
            long cullStartNanos = System.nanoTime();
            renderer.cull(this.chandlersoptimizations$lastFrustum, this.chandlersoptimizations$lastFrustumPartialTick);
            if (camera != null) {
                ClientProfilerState.recordLegacyDiscoveryCatchupCullTime(System.nanoTime() - cullStartNanos);
            }
            if (!renderer.visible && !this.chandlersoptimizations$shouldEagerlyQueueRenderer(renderer)) {
                this.chandlersoptimizations$rememberHoleReason(renderer, 4);
                ClientProfilerState.recordDiscoveryFrustumRejected(queueSource);
                return 0;
            }
        }
        // Capacity is measured against the working-set size, not the scheduler's tracked count.
        if (this.chunkRenderersToUpdate.size() >= queueCapacity) {
            this.chandlersoptimizations$rememberHoleReason(renderer, 6);
            return 0;
        }
        return this.chandlersoptimizations$queueRenderer(renderer, queueSource, 5) ? 1 : 0;
    }

    @Unique
    private boolean chandlersoptimizations$isCatchupQueueSource(int queueSource) {
        return queueSource == 3 || queueSource == 4;
    }

    /**
     * Maps world chunk coordinates to a grid slot by wrapping modulo the width and depth: with
     * width 17, chunk X -3 gives -3 % 17 = -3, corrected to 14. The slot's renderer is returned
     * only if it currently sits at that exact section.
     */
    @Unique
    private ChunkRenderer chandlersoptimizations$getChunkRendererAtChunkCoords(int chunkX, int chunkY, int chunkZ) {
        if (this.chunkRenderers == null || chunkY < 0 || chunkY >= this.renderChunksTall) {
            return null;
        }
        int realChunkX = chunkX % this.renderChunksWide;
        if (realChunkX < 0) {
            realChunkX += this.renderChunksWide;
        }
        int realChunkZ = chunkZ % this.renderChunksDeep;
        if (realChunkZ < 0) {
            realChunkZ += this.renderChunksDeep;
        }
        int index = (realChunkZ * this.renderChunksTall + chunkY) * this.renderChunksWide + realChunkX;
        if (index < 0 || index >= this.chunkRenderers.length) {
            return null;
        }
        ChunkRenderer renderer = this.chunkRenderers[index];
        if (renderer == null) {
            return null;
        }
        if (renderer.posX != (chunkX << 4) || renderer.posY != (chunkY << 4) || renderer.posZ != (chunkZ << 4)) {
            return null;
        }
        return renderer;
    }

    /**
     * The backlog helpers pass the live grid and the coordinator's discovery origin, so the
     * tracker always works on current state.
     */
    @Unique
    private int chandlersoptimizations$getColumnIndexAtChunkCoords(int chunkX, int chunkZ) {
        return this.chandlersoptimizations$columnBacklog.getColumnIndexAtChunkCoords(chunkX, chunkZ, this.chunkRenderers, this.renderChunksWide, this.renderChunksTall, this.renderChunksDeep);
    }

    @Unique
    private int chandlersoptimizations$getColumnBacklogMaskAtChunkCoords(int chunkX, int chunkZ) {
        return this.chandlersoptimizations$columnBacklog.getColumnBacklogMaskAtChunkCoords(chunkX, chunkZ, this.chunkRenderers, this.renderChunksWide, this.renderChunksTall, this.renderChunksDeep);
    }

    @Unique
    private int chandlersoptimizations$getColumnBacklogCount(int columnIndex) {
        return this.chandlersoptimizations$columnBacklog.countAt(columnIndex);
    }

    /**
     * When tracking changes the backlog, the coordinator is told that its dirty candidates
     * changed.
     */
    @Unique
    private void chandlersoptimizations$trackColumnBacklog(ChunkRenderer renderer) {
        if (this.chandlersoptimizations$columnBacklog.track(renderer, ClientToggleState.isInnerRingCatchupEnabled(), this.chunkRenderers, this.renderChunksWide, this.renderChunksTall, this.renderChunksDeep, this.chandlersoptimizations$chunkUpdateCoordinator.discoveryOriginChunkX(), this.chandlersoptimizations$chunkUpdateCoordinator.discoveryOriginChunkZ(), this.chandlersoptimizations$updateQueue)) {
            this.chandlersoptimizations$chunkUpdateCoordinator.markDirtyCandidatesChanged();
        }
    }

    @Unique
    private void chandlersoptimizations$consumeColumnBacklog(ChunkRenderer renderer) {
        this.chandlersoptimizations$columnBacklog.consume(renderer, ClientToggleState.isInnerRingCatchupEnabled(), this.chunkRenderers, this.renderChunksWide, this.renderChunksTall, this.renderChunksDeep, this.chandlersoptimizations$chunkUpdateCoordinator.discoveryOriginChunkX(), this.chandlersoptimizations$chunkUpdateCoordinator.discoveryOriginChunkZ(), this.chandlersoptimizations$updateQueue);
    }

    @Unique
    private void chandlersoptimizations$refreshColumnBacklogStateIfNeeded() {
        this.chandlersoptimizations$columnBacklog.refreshIfNeeded(ClientToggleState.isInnerRingCatchupEnabled(), this.chunkRenderers, this.renderChunksWide, this.renderChunksTall, this.renderChunksDeep, this.chandlersoptimizations$chunkUpdateCoordinator.discoveryOriginChunkX(), this.chandlersoptimizations$chunkUpdateCoordinator.discoveryOriginChunkZ(), this.chandlersoptimizations$updateQueue);
    }

    /**
     * A full resync always notifies the coordinator, whether or not anything changed.
     */
    @Unique
    private void chandlersoptimizations$resyncColumnBacklogState() {
        this.chandlersoptimizations$columnBacklog.resync(ClientToggleState.isInnerRingCatchupEnabled(), this.chunkRenderers, this.renderChunksWide, this.renderChunksTall, this.renderChunksDeep, this.chandlersoptimizations$chunkUpdateCoordinator.discoveryOriginChunkX(), this.chandlersoptimizations$chunkUpdateCoordinator.discoveryOriginChunkZ(), this.chandlersoptimizations$updateQueue);
        this.chandlersoptimizations$chunkUpdateCoordinator.markDirtyCandidatesChanged();
    }

    @Unique
    private boolean chandlersoptimizations$hasColumnBacklogAtRadius(int radius) {
        return this.chandlersoptimizations$columnBacklog.hasBacklogAtRadius(radius);
    }

    /**
     * The planning accessors expose live fields and tracker values to the coordinator without
     * copying them.
     */
    @Override
    @Unique
    public boolean chandlersoptimizations$hasChunkRenderersForPlanning() {
        return this.chunkRenderers != null;
    }

    @Override
    @Unique
    public int chandlersoptimizations$renderChunksWideForPlanning() {
        return this.renderChunksWide;
    }

    @Override
    @Unique
    public int chandlersoptimizations$renderChunksTallForPlanning() {
        return this.renderChunksTall;
    }

    @Override
    @Unique
    public int chandlersoptimizations$renderChunksDeepForPlanning() {
        return this.renderChunksDeep;
    }

    @Override
    @Unique
    public int chandlersoptimizations$updateQueueSizeForPlanning() {
        return this.chunkRenderersToUpdate.size();
    }

    @Override
    @Unique
    public boolean chandlersoptimizations$isInitialQueueSeedingInProgressForPlanning() {
        return this.chandlersoptimizations$initialQueueSeedingInProgress;
    }

    @Override
    @Unique
    public boolean chandlersoptimizations$shouldApplyBuildFrustumPriorityForPlanning() {
        return this.chandlersoptimizations$shouldApplyBuildFrustumPriority();
    }

    @Override
    @Unique
    public boolean chandlersoptimizations$isColumnBacklogScanExhaustedForView() {
        return this.chandlersoptimizations$columnBacklog.isScanExhaustedForView();
    }

    @Override
    @Unique
    public int chandlersoptimizations$columnBacklogCountLengthForPlanning() {
        return this.chandlersoptimizations$columnBacklog.countLength();
    }

    @Override
    @Unique
    public int chandlersoptimizations$columnBacklogRingCountLengthForPlanning() {
        return this.chandlersoptimizations$columnBacklog.ringCountLength();
    }

    @Override
    @Unique
    public boolean chandlersoptimizations$hasColumnBacklogAtRadiusForPlanning(int radius) {
        return this.chandlersoptimizations$hasColumnBacklogAtRadius(radius);
    }

    @Override
    @Unique
    public int chandlersoptimizations$getColumnBacklogCountForPlanning(int columnIndex) {
        return this.chandlersoptimizations$getColumnBacklogCount(columnIndex);
    }

    @Override
    @Unique
    public int chandlersoptimizations$getColumnIndexAtChunkCoordsForPlanning(int chunkX, int chunkZ) {
        return this.chandlersoptimizations$getColumnIndexAtChunkCoords(chunkX, chunkZ);
    }

    @Override
    @Unique
    public void chandlersoptimizations$resetColumnBacklogForDiscovery() {
        this.chandlersoptimizations$columnBacklog.resetForDiscovery();
    }

    @Override
    @Unique
    public void chandlersoptimizations$clearColumnBacklogScanExhaustedForView() {
        this.chandlersoptimizations$columnBacklog.clearScanExhaustedForView();
    }

    @Override
    @Unique
    public void chandlersoptimizations$markColumnBacklogScanExhaustedForView() {
        this.chandlersoptimizations$columnBacklog.markScanExhaustedForView();
    }

    @Override
    @Unique
    public void chandlersoptimizations$refreshColumnBacklogStateIfNeededForPlanning() {
        this.chandlersoptimizations$refreshColumnBacklogStateIfNeeded();
    }

    /**
     * Keys of the working set in list order, skipping nulls. A null or empty list yields an empty
     * array, and the array is trimmed only when nulls were skipped.
     */
    @Override
    @Unique
    public CandidateKey[] chandlersoptimizations$snapshotQueuedCandidatesForPlanning() {
        if (this.chunkRenderersToUpdate == null || this.chunkRenderersToUpdate.isEmpty()) {
            return new CandidateKey[0];
        }
        CandidateKey[] candidates = new CandidateKey[this.chunkRenderersToUpdate.size()];
        int count = 0;
        for (ChunkRenderer renderer : this.chunkRenderersToUpdate) {
            if (renderer == null) {
                continue;
            }
            candidates[count++] = CandidateKey.fromRenderer(renderer);
        }
        return count == candidates.length ? candidates : Arrays.copyOf(candidates, count);
    }

    @Override
    @Unique
    public CandidateKey[] chandlersoptimizations$snapshotBacklogCandidatesForPlanning() {
        return this.chandlersoptimizations$columnBacklog.snapshotTrackedCandidates();
    }

    /**
     * One snapshot per non-null renderer, with its key, its dirty, queued, visible and eager-queue
     * flags, and its id, so the planner can work without touching renderers.
     */
    @Override
    @Unique
    public PlannerSectionSnapshot[] chandlersoptimizations$snapshotSectionStatesForPlanning() {
        if (this.chunkRenderers == null || this.chunkRenderers.length == 0) {
            return new PlannerSectionSnapshot[0];
        }
        PlannerSectionSnapshot[] snapshots = new PlannerSectionSnapshot[this.chunkRenderers.length];
        int count = 0;
        for (ChunkRenderer renderer : this.chunkRenderers) {
            if (renderer == null) {
                continue;
            }
            snapshots[count++] = new PlannerSectionSnapshot(
                    CandidateKey.fromRenderer(renderer),
                    renderer.dirty,
                    this.chandlersoptimizations$updateQueue.contains(renderer),
                    renderer.visible,
                    this.chandlersoptimizations$shouldEagerlyQueueRenderer(renderer),
                    renderer.id);
        }
        return count == snapshots.length ? snapshots : Arrays.copyOf(snapshots, count);
    }

    /**
     * One snapshot per grid column, read from its bottom renderer (y = 0), with world chunk
     * coordinates taken from that renderer's position plus the preferred section, the backlog mask
     * and the backlog count.
     */
    @Override
    @Unique
    public PlannerColumnSnapshot[] chandlersoptimizations$snapshotColumnStatesForPlanning(int fallbackChunkY) {
        if (this.chunkRenderers == null || this.renderChunksWide <= 0 || this.renderChunksTall <= 0 || this.renderChunksDeep <= 0) {
            return new PlannerColumnSnapshot[0];
        }
        PlannerColumnSnapshot[] snapshots = new PlannerColumnSnapshot[this.renderChunksWide * this.renderChunksDeep];
        int count = 0;
        for (int realChunkZ = 0; realChunkZ < this.renderChunksDeep; ++realChunkZ) {
            for (int realChunkX = 0; realChunkX < this.renderChunksWide; ++realChunkX) {
                int rendererIndex = realChunkZ * this.renderChunksTall * this.renderChunksWide + realChunkX;
                if (rendererIndex < 0 || rendererIndex >= this.chunkRenderers.length) {
                    continue;
                }
                ChunkRenderer renderer = this.chunkRenderers[rendererIndex];
                if (renderer == null) {
                    continue;
                }
                int chunkX = renderer.posX >> 4;
                int chunkZ = renderer.posZ >> 4;
                int columnIndex = this.chandlersoptimizations$getColumnIndexAtChunkCoords(chunkX, chunkZ);
                int backlogCount = this.chandlersoptimizations$getColumnBacklogCount(columnIndex);
                snapshots[count++] = new PlannerColumnSnapshot(
                        chunkX,
                        chunkZ,
                        this.chandlersoptimizations$getPreferredChunkY(chunkX, chunkZ, fallbackChunkY),
                        this.chandlersoptimizations$getColumnBacklogMaskAtChunkCoords(chunkX, chunkZ),
                        backlogCount);
            }
        }
        return count == snapshots.length ? snapshots : Arrays.copyOf(snapshots, count);
    }

    /**
     * Uses the frustum and partial tick recorded by the last clip pass; the argument is used only
     * in the unavailable case.
     */
    @Override
    @Unique
    public FrustumSnapshot chandlersoptimizations$createFrustumSnapshotForPlanning(float partialTick) {
        if (this.chandlersoptimizations$lastFrustum == null) {
            return FrustumSnapshot.unavailable(0.0D, 0.0D, 0.0D, partialTick);
        }
        return this.chandlersoptimizations$createFrustumSnapshot(this.chandlersoptimizations$lastFrustum, this.chandlersoptimizations$lastFrustumPartialTick);
    }

    /**
     * Copies the six planes into a flat array of 24 doubles, plane i at offset i * 4. A missing
     * camera, plane array or short plane yields an unavailable snapshot, which still carries
     * camera coordinates when a camera exists.
     */
    @Unique
    private FrustumSnapshot chandlersoptimizations$createFrustumSnapshot(CameraFrustum frustum, float partialTick) {
        if (frustum == null) {
            return FrustumSnapshot.unavailable(0.0D, 0.0D, 0.0D, partialTick);
        }
        CameraFrustumAccessor accessor = (CameraFrustumAccessor)frustum;
        // The frustum's own camera is preferred, and the active camera is the fallback.
        ICamera camera = accessor.chandlersoptimizations$getCamera();
        if (camera == null) {
            camera = this.mc.activeCamera;
        }
        if (camera == null) {
            return FrustumSnapshot.unavailable(0.0D, 0.0D, 0.0D, partialTick);
        }
        FrustumData data = accessor.chandlersoptimizations$getFrustumData();
        if (data == null || data.frustumData == null || data.frustumData.length < 6) {
            return FrustumSnapshot.unavailable(camera.getX(partialTick), camera.getY(partialTick), camera.getZ(partialTick), partialTick);
        }
        double[] planes = new double[24];
        for (int planeIndex = 0; planeIndex < 6; ++planeIndex) {
            float[] plane = data.frustumData[planeIndex];
            if (plane == null || plane.length < 4) {
                return FrustumSnapshot.unavailable(camera.getX(partialTick), camera.getY(partialTick), camera.getZ(partialTick), partialTick);
            }
            int offset = planeIndex * 4;
            planes[offset] = plane[0];
            planes[offset + 1] = plane[1];
            planes[offset + 2] = plane[2];
            planes[offset + 3] = plane[3];
        }
        return FrustumSnapshot.of(camera.getX(partialTick), camera.getY(partialTick), camera.getZ(partialTick), partialTick, planes);
    }

    @Override
    @Unique
    public int chandlersoptimizations$queueSpiralColumnForPlanning(int chunkX, int fallbackChunkY, int chunkZ, int wanted, int queueCapacity, ICamera camera) {
        return this.chandlersoptimizations$queueSpiralColumn(chunkX, fallbackChunkY, chunkZ, wanted, queueCapacity, camera);
    }

    /**
     * A planned section goes through the same checks as spiral sections; a null key queues
     * nothing.
     */
    @Override
    @Unique
    public int chandlersoptimizations$queuePlannedSectionForPlanning(CandidateKey key, int queueCapacity, int queueSource, ICamera camera) {
        if (key == null) {
            return 0;
        }
        return this.chandlersoptimizations$queueSpiralSection(key.chunkX(), key.chunkY(), key.chunkZ(), queueCapacity, camera, queueSource);
    }

    @Unique
    private void chandlersoptimizations$resetDiscoveryState() {
        this.chandlersoptimizations$chunkUpdateCoordinator.resetDiscoveryState();
    }

    @Unique
    private void chandlersoptimizations$resetDiscoveryState(int centerChunkX, int centerChunkZ) {
        this.chandlersoptimizations$chunkUpdateCoordinator.resetDiscoveryState(centerChunkX, centerChunkZ);
    }

    @Unique
    private void chandlersoptimizations$restartDiscoveryAtCurrentFrontier() {
        this.chandlersoptimizations$chunkUpdateCoordinator.restartDiscoveryAtCurrentFrontier();
    }

    @Unique
    private void chandlersoptimizations$resetCatchupCursor() {
        this.chandlersoptimizations$chunkUpdateCoordinator.resetCatchupCursor();
    }

    /**
     * The discovery limits are fixed; the arguments of the batch and scan getters do not change
     * their result.
     */
    @Unique
    private int chandlersoptimizations$getDiscoveryQueueTarget() {
        return DISCOVERY_QUEUE_TARGET;
    }

    @Unique
    private int chandlersoptimizations$getDiscoveryBatchLimit(int discoveryQueueTarget) {
        return DISCOVERY_BATCH_LIMIT;
    }

    @Unique
    private int chandlersoptimizations$getDiscoveryScanLimit(int discoveryQueueTarget) {
        return DISCOVERY_SCAN_LIMIT;
    }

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
				// A squared distance over 256, more than 16 blocks, makes a renderer far; far
				// renderers only compete for the far slots through the comparator.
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
					// Nulling the slot marks the entry as handled, and the compaction below
					// removes null entries.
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
		// The far slots are walked from slot 1 down. An invisible renderer found in slot 0 is
		// cleared from the slot and ends the walk, so the compaction keeps it queued.
		for (int layer = 1; layer >= 0; layer--) {
			ChunkRenderer renderer = farRenderers[layer];
			if (renderer != null) {
				if (!renderer.visible && layer != 1) {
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
		// Compaction keeps non-null entries not held in a far slot, in their order. Example:
		// [null, B in slot 1, C] leaves C at index 0, and then indexes 2 and 1 are removed from
		// the end.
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
		// Removing from the end avoids shifting the surviving prefix.
		while (--readIndex >= writeIndex) {
			chunkRenderersToUpdate.remove(readIndex);
		}

		// The vanilla path has no budget or sort phase, so both are reported as 0.
		ClientProfilerState.setChunkBudgetTime(0L);
		ClientProfilerState.recordChunkSortTime(0L);
		ClientProfilerState.recordChunkWorkTime(System.nanoTime() - workStartNanos);
		// True only when every queued renderer was rebuilt: 3 queued with 1 near and 1 far rebuilt
		// gives false.
		return queuedCount == nearRendererCount + farUpdated;
	}

	/**
	 * Synchronous rebuild with no async flags and no metadata handling; only the profiler is told
	 * about it.
	 */
	@Unique private void chandlersoptimizations$rebuildRendererVanilla(ChunkRenderer renderer) {
		ClientProfilerState.onChunkRendererRebuild();
		long singleRebuildStartNanos = System.nanoTime();
		renderer.rebuild();
		renderer.dirty = false;
		ClientProfilerState.recordChunkRebuildTime(System.nanoTime() - singleRebuildStartNanos);
	}

	/**
	 * One budgeted slice of rebuild work. A frame slice first drains grid cleanup and both dirty
	 * queues. Both kinds of slice then refresh the working set, handle renderers with a pending
	 * async mesh, feed new async captures or synchronous rebuilds, and refresh again. Idle slices
	 * replace the frame budget with the hard deadline.
	 */
	@Unique private boolean chandlersoptimizations$updateRenderersPrioritized(ICamera camera, long hardDeadlineNanos,
			boolean idleWork) {
		chandlersoptimizations$lastPrioritizedSliceRebuilt = 0;
		chandlersoptimizations$lastPrioritizedSliceMadeProgress = false;

		// Queue draining and cleanup run on frame slices only, so idle slices spend their time on
		// rebuilds.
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
		// With nothing tracked, zero times are reported and the slice ends as finished; a frame
		// slice also zeroes the budget.
		if (totalDirty <= 0) {
			if (!idleWork) {
				ClientProfilerState.setChunkBudgetTime(0L);
			}
			ClientProfilerState.recordChunkSortTime(0L);
			ClientProfilerState.recordChunkWorkTime(0L);
			return true;
		}

		ClientProfilerState.recordChunkSortTime(0L);

		// Idle slices always use the adaptive exhaustion check, measured against the deadline
		// budget; aggressive loading applies to frame slices only.
		boolean adaptiveBudgetEnabled = idleWork || ClientToggleState.isAdaptiveRebuildBudgetEnabled();
		boolean aggressiveLoadSpeedEnabled = !idleWork
				&& chandlersoptimizations$isAggressiveMultiDrawLoadSpeedEnabled();

		long budgetNanos;
		int rebuildLimit;
		int minRebuilds;
		if (idleWork) {
			budgetNanos = Math.max(0L, hardDeadlineNanos - System.nanoTime());
			rebuildLimit = IDLE_CHUNK_REBUILD_LIMIT;
			minRebuilds = 0;
		} else {
			// Worked example with adaptive budgeting, a 2.5 ms smoothed frame and 30 tracked
			// renderers: budget 4 + 0.5 = 4.5 ms, limit 8, minimum 2. With aggressive loading
			// these become 18 ms, 32 and 8. Without adaptive budgeting it is 6.5 ms, limit 12 and
			// minimum 12.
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
			minRebuilds = aggressiveLoadSpeedEnabled
					? Math.min(rebuildLimit, chandlersoptimizations$scaleAggressiveLoadSpeedLimit(baseMinRebuilds))
					: baseMinRebuilds;
			ClientProfilerState.setChunkBudgetTime(budgetNanos);
		}

		long rebuildStartNanos = System.nanoTime();
		int rebuilt = 0;
		int index = 0;
		// First pass: only renderers with a pending async mesh are rebuilt, so pending meshes are
		// handled before new work is fed; all other renderers are stepped over.
		while (index < chunkRenderersToUpdate.size() && rebuilt < rebuildLimit &&
				(!idleWork || !chandlersoptimizations$shouldStopForIdleDeadline(hardDeadlineNanos))) {
			ChunkRenderer renderer = chunkRenderersToUpdate.get(index);
			if (renderer == null) {
				chandlersoptimizations$removeSchedulerWorkingRenderer(index, null);
				continue;
			}

			AsyncMultiDrawRebuildAccess async = renderer instanceof AsyncMultiDrawRebuildAccess
					? (AsyncMultiDrawRebuildAccess) renderer : null;
			if (async == null || !async.chandlersoptimizations$hasPendingAsyncMesh()) {
				index++;
				continue;
			}

			// An urgent renderer that has waited at least the fallback time, 50 ms by default, may
			// bypass the budget within the per-frame allowance and rebuild synchronously after its
			// pending mesh is cancelled.
			boolean urgent = chandlersoptimizations$chunkScheduler.isUrgent(renderer);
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
			// Async deferral is allowed unless this is an urgent fallback, and capture is never
			// allowed in this pass.
			boolean completed = chandlersoptimizations$rebuildRenderer(renderer, !urgentFallback, false, urgent);
			long singleRebuildTimeNanos = System.nanoTime() - singleRebuildStartNanos;
			if (idleWork) {
				chandlersoptimizations$recordIdleChunkOperation(singleRebuildTimeNanos);
			}
			if (urgentFallback) {
				ClientProfilerState.recordUrgentBlockSynchronousFallback();
				chandlersoptimizations$urgentFallbacksThisRenderFrame++;
			}
			// Progress means something committed, a fallback ran, or the pending mesh is gone;
			// runIdleChunkWork waits or stops when a slice makes none.
			if (completed || urgentFallback
					|| !async.chandlersoptimizations$hasPendingAsyncMesh()) {
				chandlersoptimizations$lastPrioritizedSliceMadeProgress = true;
			}
			// A deferred rebuild leaves the renderer in place for a later pass.
			if (!completed) {
				index++;
				continue;
			}

			chandlersoptimizations$recordCompletedChunkRebuild(singleRebuildTimeNanos);
			// The entry at index is removed, so index is not advanced.
			chandlersoptimizations$removeSchedulerWorkingRenderer(index, renderer);
			rebuilt++;
		}

		// Refreshed between the passes, so committed renderers are replaced by new admissions
		// before feeding starts.
		chandlersoptimizations$prepareChunkScheduler(camera);

		long feedStartNanos = System.nanoTime();
		// Scheduling async mesh work has its own small budget; idle work may use the rest of its deadline.
		long feedBudgetNanos = idleWork
				? Math.max(0L, hardDeadlineNanos - feedStartNanos)
				: aggressiveLoadSpeedEnabled ? 8_000_000L : ASYNC_MESH_FEED_BUDGET_NANOS;

		// Second pass: clean renderers are retired as completed and renderers still waiting on a
		// mesh are skipped. The rest are sent as async captures or, without async consumption,
		// rebuilt synchronously under the rebuild limit and budget.
		index = 0;
		while (index < chunkRenderersToUpdate.size() &&
				(!idleWork || !chandlersoptimizations$shouldStopForIdleDeadline(hardDeadlineNanos))) {
			ChunkRenderer renderer = chunkRenderersToUpdate.get(index);
			if (renderer == null) {
				chandlersoptimizations$removeSchedulerWorkingRenderer(index, null);
				continue;
			}

			if (!renderer.dirty) {
				chandlersoptimizations$removeSchedulerWorkingRenderer(index, renderer);
				continue;
			}

			// With async consumption off every rebuild is synchronous and bounded like one.
			AsyncMultiDrawRebuildAccess async = renderer instanceof AsyncMultiDrawRebuildAccess
					&& AsyncMultiDrawMeshPrep.shared().isConsumptionEnabled()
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
			if (!urgentFallback && async != null && async.chandlersoptimizations$hasPendingAsyncMesh()) {
				index++;
				continue;
			}
			// When the async pipeline cannot take the renderer, the renderer waits unless the
			// pipeline reports a stall. In that case it is rebuilt synchronously and counted as a
			// stall fallback.
			boolean synchronousStallFallback = false;
			if (!urgentFallback && async != null
					&& !async.chandlersoptimizations$canScheduleAsyncMesh(urgent)) {
				if (!async.chandlersoptimizations$isAsyncMeshPipelineStalled()) {
					index++;
					continue;
				}
				synchronousStallFallback = true;
			}

			// Async feeding stops on the feed budget alone (2 ms, 8 ms when aggressive, or the
			// rest of an idle deadline); synchronous rebuilds stop on the rebuild limit or the
			// adaptive budget. Urgent fallbacks pass both checks.
			if ((!urgentFallback && async != null && System.nanoTime() - feedStartNanos >= feedBudgetNanos)
					|| (!urgentFallback && async == null && (rebuilt >= rebuildLimit || chandlersoptimizations$chunkBudgetExhausted(
					adaptiveBudgetEnabled, rebuilt, minRebuilds, rebuildStartNanos, budgetNanos)))) {
				break;
			}

			long singleRebuildStartNanos = System.nanoTime();
			// Progress is recorded before the call, so even a deferred async capture counts.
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
			// Only committed rebuilds count toward the limit, which is shared with the first pass.
			if (++rebuilt >= rebuildLimit) {
				break;
			}
		}

		chandlersoptimizations$prepareChunkScheduler(camera);

		// Delayed is the tracked count after the final refresh minus this slice's commits, floored
		// at 0.
		int delayed = Math.max(0, chandlersoptimizations$chunkScheduler.trackedCount() - rebuilt);
		ClientProfilerState.recordRebuildBudgetDelayed(delayed);
		ClientProfilerState.recordChunkWorkTime(System.nanoTime() - rebuildStartNanos);
		chandlersoptimizations$lastPrioritizedSliceRebuilt = rebuilt;
		return true;
	}

	/**
	 * Exhaustion is checked only with adaptive budgeting and once the minimum is met: it adds
	 * elapsed time, the next estimate and max(0.25 ms, a quarter of that estimate). With a 1.875
	 * ms estimate and a 4.5 ms budget, the margin is 0.469 ms, so work stops once about 2.16 ms
	 * have elapsed.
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
	 * A deadline of 0 or less means no deadline, which is how frame slices call it. With the seed
	 * estimates (rebuild 1.875 ms, idle max(0.75, 2) = 2 ms) and 0.75 ms headroom, work stops once
	 * 2.75 ms or less remain; the estimate is capped at the ceiling constant.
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
		return remainingNanos <= estimatedNextRebuildNanos + IDLE_CHUNK_DEADLINE_HEADROOM_NANOS;
	}

	/**
	 * Time that may be spent waiting: the remaining time minus the headroom, capped at one
	 * quantum. 1 ms remaining with 0.75 ms headroom allows 0.25 ms, and 0.75 ms or less allows
	 * none.
	 */
	@Unique private long chandlersoptimizations$getIdleWorkerWaitBudget(long deadlineNanos) {
		long remainingNanos = deadlineNanos - System.nanoTime() - IDLE_CHUNK_DEADLINE_HEADROOM_NANOS;
		if (remainingNanos <= 0L) {
			return 0L;
		}
		return Math.min(IDLE_CHUNK_WORKER_WAIT_QUANTUM_NANOS, remainingNanos);
	}

	/**
	 * Exponential average with weight 0.2 for the new sample, and a peak that decays by 10% per
	 * sample unless exceeded; negative durations count as 0.
	 */
	@Unique private void chandlersoptimizations$recordIdleChunkOperation(long operationNanos) {
		long sanitizedNanos = Math.max(0L, operationNanos);
		chandlersoptimizations$smoothedIdleChunkOperationTimeNanos = (chandlersoptimizations$smoothedIdleChunkOperationTimeNanos * 0.80D) + (sanitizedNanos * 0.20D);
		chandlersoptimizations$peakIdleChunkOperationTimeNanos = Math.max(sanitizedNanos, chandlersoptimizations$peakIdleChunkOperationTimeNanos * 0.90D);
		ClientProfilerState.recordIdleChunkOperationTime(sanitizedNanos);
	}

	/**
	 * The larger of 1.5 times the smoothed idle time and the peak; with the seeds this is max(0.75
	 * ms, 2 ms) = 2 ms.
	 */
	@Unique private long chandlersoptimizations$getConservativeIdleChunkOperationEstimateNanos() {
		return Math.max(
				(long) (chandlersoptimizations$smoothedIdleChunkOperationTimeNanos * 1.5D),
				(long) chandlersoptimizations$peakIdleChunkOperationTimeNanos
		);
	}

	@Unique private boolean chandlersoptimizations$isUrgentBlockUpdateExpired(ChunkRenderer renderer) {
		long ageNanos = chandlersoptimizations$chunkScheduler.urgentAgeNanos(renderer, System.nanoTime());
		return ageNanos >= URGENT_BLOCK_UPDATE_FALLBACK_NANOS;
	}

	/**
	 * Example: a smoothed 1.5 ms and a 4 ms rebuild give 1.2 + 0.8 = 2 ms, and the peak becomes
	 * max(4 ms, 2.25 ms) = 4 ms. Only committed rebuilds are sampled.
	 */
	@Unique private void chandlersoptimizations$recordCompletedChunkRebuild(long rebuildNanos) {
		chandlersoptimizations$smoothedChunkRebuildTimeNanos = (chandlersoptimizations$smoothedChunkRebuildTimeNanos * 0.80D) + (rebuildNanos * 0.20D);
		chandlersoptimizations$peakChunkRebuildTimeNanos = Math.max(
				rebuildNanos,
				chandlersoptimizations$peakChunkRebuildTimeNanos * 0.90D
		);
		ClientProfilerState.recordChunkRebuildTime(rebuildNanos);
	}

	/**
	 * Calls complete rather than release, so the scheduler stops tracking the renderer; a null
	 * renderer still removes its slot.
	 */
	@Unique private void chandlersoptimizations$removeSchedulerWorkingRenderer(int index, ChunkRenderer renderer) {
		chunkRenderersToUpdate.remove(index);
		chandlersoptimizations$updateQueue.removeQueuedMetadata(renderer);
		chandlersoptimizations$chunkScheduler.complete(renderer);
	}

    /**
     * Two rebuilds are guaranteed only with more than 8 tracked renderers and a known smoothed
     * frame time of at most 3 ms; otherwise the minimum is one.
     */
    @Unique
    private int chandlersoptimizations$getMinimumChunkRebuilds(int queueSize) {
        double smoothedFrameTimeMs = ClientProfilerState.getSmoothedFrameTimeMillis();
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

    /**
     * A product smaller than the input is treated as overflow and saturates to Long.MAX_VALUE; a
     * non-positive budget becomes 0.
     */
    @Unique
    private long chandlersoptimizations$scaleAggressiveLoadSpeedBudget(long budgetNanos) {
        if (budgetNanos <= 0L) {
            return 0L;
        }

        long scaled = budgetNanos * AGGRESSIVE_LOAD_SPEED_MULTIPLIER;
        return scaled < budgetNanos ? Long.MAX_VALUE : scaled;
    }

    /**
     * Scales by 4 and caps at 48: a limit of 8 becomes 32 and 12 becomes 48, while non-positive
     * limits pass through unchanged.
     */
    @Unique
    private int chandlersoptimizations$scaleAggressiveLoadSpeedLimit(int limit) {
        if (limit <= 0) {
            return limit;
        }

        int maxLimit = 48;
        int scaled = limit * AGGRESSIVE_LOAD_SPEED_MULTIPLIER;
        if (scaled < limit) {
            return maxLimit;
        }

        return Math.min(scaled, maxLimit);
    }

    /**
     * Maps the smoothed frame time to a budget tier. An unknown time gets the 3 ms startup value,
     * 2.25 ms or faster gets 5 ms, and anything slower than 16 ms gets 1 ms. Fast frames with 20
     * or more tracked renderers get 0.5 ms extra before clamping, so 2.5 ms frames with 25
     * renderers give 4.5 ms.
     */
    @Unique
    private long chandlersoptimizations$getChunkRebuildBudgetNanos(int queueSize) {
        if (!ClientToggleState.isAdaptiveRebuildBudgetEnabled()) {
            return 6_500_000L;
        }

        double smoothedFrameTimeMs = ClientProfilerState.getSmoothedFrameTimeMillis();
        long budgetNanos;
        if (smoothedFrameTimeMs <= 0.0D) {
            budgetNanos = REBUILD_BUDGET_STARTUP_NANOS;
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

        if (queueSize >= 20 && smoothedFrameTimeMs > 0.0D && smoothedFrameTimeMs <= 3.0D) {
            budgetNanos += 500_000L;
        }

        if (budgetNanos < REBUILD_BUDGET_MIN_NANOS) {
            return REBUILD_BUDGET_MIN_NANOS;
        }

        return Math.min(budgetNanos, REBUILD_BUDGET_MAX_NANOS);
    }

    /**
     * Rebuild count by budget tier: 4.5 ms or more allows 8, 3.5 ms allows 6, 2.25 ms allows 4,
     * and smaller budgets allow 3 for queues of 8 or fewer, otherwise 2.
     */
    @Unique
    private int chandlersoptimizations$getChunkRebuildLimit(int queueSize, long budgetNanos) {
        if (budgetNanos >= 4_500_000L) {
            return Math.min(MAX_REBUILDS_PER_FRAME, 8);
        }

        if (budgetNanos >= 3_500_000L) {
            return Math.min(MAX_REBUILDS_PER_FRAME, 6);
        }

        if (budgetNanos >= 2_250_000L) {
            return Math.min(MAX_REBUILDS_PER_FRAME, 4);
        }

        return queueSize <= 8 ? Math.min(MAX_REBUILDS_PER_FRAME, 3) : Math.min(MAX_REBUILDS_PER_FRAME, 2);
    }

    /**
     * The larger of 1.25 times the smoothed time and 0.75 times the peak, at least 0.35 ms; the
     * seeds give max(1.875 ms, 1.875 ms) = 1.875 ms.
     */
    @Unique
    private long chandlersoptimizations$getConservativeChunkRebuildEstimateNanos() {
        double estimate = Math.max(
            this.chandlersoptimizations$smoothedChunkRebuildTimeNanos * 1.25D,
            this.chandlersoptimizations$peakChunkRebuildTimeNanos * 0.75D
        );
        return Math.max(350_000L, Math.round(estimate));
    }

    /**
     * Rebuilds one renderer with the async flags for this call and returns whether the rebuild
     * committed. A deferred async rebuild returns false and leaves queue metadata, backlog and
     * dirty state in place. A committed one consumes that metadata, reports diagnostics, clears
     * dirty, invalidates the candidate cache and updates terrain-active membership.
     */
    @Unique
    private boolean chandlersoptimizations$rebuildRenderer(ChunkRenderer renderer,
                                                            boolean allowAsyncDeferral,
                                                            boolean allowAsyncCapture,
                                                            boolean urgent) {
        // Membership is read before the rebuild, which can change the compiled and empty state
        // that the check uses.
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
        try {
            renderer.rebuild();
        } finally {
            // The flags go back to false in finally, so a rebuild that throws does not leave them
            // set for the next call.
            if (asyncRebuild != null) {
                asyncRebuild.chandlersoptimizations$setAsyncMeshDeferralAllowed(false);
                asyncRebuild.chandlersoptimizations$setAsyncMeshCaptureAllowed(false);
                asyncRebuild.chandlersoptimizations$setAsyncMeshUrgent(false);
            }
        }
        if (asyncRebuild != null && asyncRebuild.chandlersoptimizations$wasAsyncMeshRebuildDeferred()) {
            return false;
        }

        int queueSource = this.chandlersoptimizations$consumeQueueSource(renderer);
        int holeReason = this.chandlersoptimizations$consumeHoleReason(renderer);
        long blockDirtyLatencyNanos = this.chandlersoptimizations$consumeBlockDirtyLatencyNanos(renderer);
        ClientProfilerState.recordBlockDirtyCommitLatency(blockDirtyLatencyNanos);
        ClientProfilerState.onChunkRendererRebuild();
        this.chandlersoptimizations$consumeColumnBacklog(renderer);
        // A hole counts as filled when the renderer was dirty beforehand and now has geometry in
        // some pass.
        boolean filledHole = wasDirty && this.chandlersoptimizations$hasRenderableGeometry(renderer);
        ClientProfilerState.recordRendererRebuildDiagnostics(queueSource, holeReason, filledHole);
        renderer.dirty = false;
        this.chandlersoptimizations$candidateCacheValid = false;
        this.chandlersoptimizations$onTerrainRendererRebuilt(renderer, wasTerrainActive);
        this.chandlersoptimizations$dequeueRenderer(renderer);
        return true;
    }

    /**
     * True when any render pass is non-empty; a null renderer or a null array reports none.
     */
    @Unique
    private boolean chandlersoptimizations$hasRenderableGeometry(ChunkRenderer renderer) {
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

    /**
     * Runs spiral discovery from the active camera with a 4096 target first, then sweeps the whole
     * grid with source 5 and hole code 1 while the working set is below 4096. The seeding flag is
     * cleared in finally either way.
     */
    @Unique
    private void chandlersoptimizations$seedInitialQueue() {
        try {
            if (this.mc.activeCamera != null) {
                this.chandlersoptimizations$queueSpiralCandidates(
                    this.mc.activeCamera,
                    1.0D,
                    INITIAL_QUEUE_LIMIT,
                    INITIAL_QUEUE_LIMIT,
                    Math.min(this.renderChunksWide * this.renderChunksDeep, INITIAL_QUEUE_LIMIT)
                );
            }

            if (this.chunkRenderersToUpdate.size() >= INITIAL_QUEUE_LIMIT) {
                return;
            }

            for (ChunkRenderer chunkRenderer : this.chunkRenderers) {
                if (this.chunkRenderersToUpdate.size() >= INITIAL_QUEUE_LIMIT) {
                    break;
                }

                this.chandlersoptimizations$queueRenderer(chunkRenderer, 5, 1);
            }
        } finally {
            this.chandlersoptimizations$initialQueueSeedingInProgress = false;
        }
    }

    /**
     * No renderer or no camera counts as eager. Otherwise, with the toggle on, renderers within
     * 128 blocks (squared 16,384) are queued even when they are outside the frustum.
     */
    @Unique
    private boolean chandlersoptimizations$shouldEagerlyQueueRenderer(ChunkRenderer renderer) {
        if (renderer == null || this.mc.activeCamera == null) {
            return true;
        }

        if (!ClientToggleState.isEagerNearQueueEnabled()) {
            return false;
        }

        return renderer.distanceToCameraSquared(this.mc.activeCamera) <= EAGER_QUEUE_DISTANCE_SQ;
    }

    /**
     * Runs after the vanilla reposition body, and only when HEAD left the full-path flag set,
     * meaning the body really ran. It forces a full active cull, prunes renderers no longer active
     * and refreshes the working set, then records the camera chunk and the full-path timing in
     * finally.
     */
    @Inject(method = "markRenderersForNewPosition", at = @At("TAIL"))
    private void chandlersoptimizations$pruneTerrainActiveRenderers(int x, int y, int z, CallbackInfo ci) {
        if (!this.chandlersoptimizations$rendererRepositionFullPath) {
            return;
        }

        int chunkX = x >> 4;
        int chunkZ = z >> 4;

        try {
            if (!ClientToggleState.areRendererOptimizationsEnabled()) {
                return;
            }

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

    /**
     * Refreshes the sorted snapshot, then lets the legacy backend split it into the opaque plan
     * and the translucent candidates and count the frame metrics. The cache is marked valid only
     * after every field is copied.
     */
    @Unique
    private void chandlersoptimizations$buildLegacyCandidateCache() {
        long scanStartNanos = System.nanoTime();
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

    /**
     * Adds the cached counts to the vanilla counters, the same way the scan copies increment them,
     * and publishes the cached profiler values again.
     */
    @Unique
    private void chandlersoptimizations$recordCachedLegacyCandidateMetrics() {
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

    /**
     * Active means compiled and not empty; the renderer is cast to the accessor mixin to read the
     * compiled flag.
     */
    @Unique
    private boolean chandlersoptimizations$isTerrainActiveRenderer(ChunkRenderer renderer) {
        return renderer != null
            && ((ChunkRendererAccessor) renderer).chandlersoptimizations$isCompiled()
            && !renderer.isEmpty();
    }

    /**
     * Joining renderers are tested against the last snapshot, or against the last frustum when the
     * snapshot has no planes, before being added, so the metric helpers count them with current
     * visibility.
     */
    @Unique
    private void chandlersoptimizations$onTerrainRendererRebuilt(ChunkRenderer renderer,
                                                                 boolean wasTerrainActive) {
        boolean isTerrainActive = this.chandlersoptimizations$isTerrainActiveRenderer(renderer);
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

    /**
     * Drops every entry that is no longer compiled and non-empty; it runs after a full vanilla
     * reposition.
     */
    @Unique
    private void chandlersoptimizations$pruneTerrainActiveRendererList() {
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

    /**
     * Appends the renderer, records its index and mirrors the change into the culler and the
     * metrics. A null or already present renderer is ignored and returns false.
     */
    @Unique
    private boolean chandlersoptimizations$addTerrainActiveRenderer(ChunkRenderer renderer) {
        if (renderer != null && !this.chandlersoptimizations$terrainActiveChunkRendererIndices.containsKey(renderer)) {
            int index = this.chandlersoptimizations$terrainActiveChunkRenderers.size();
            this.chandlersoptimizations$terrainActiveChunkRenderers.add(renderer);
            this.chandlersoptimizations$terrainActiveChunkRendererIndices.put(renderer, index);
            this.chandlersoptimizations$activeFrustumCuller.add(renderer);
            this.chandlersoptimizations$addActiveRendererMetrics(renderer);
            return true;
        }

        return false;
    }

    /**
     * Swap-remove in constant time: the last entry fills the hole and its index is rewritten.
     * Removing A from [A, B, C] gives [C, B] with C mapped to 0; removing the last entry just
     * drops it.
     */
    @Unique
    private boolean chandlersoptimizations$removeTerrainActiveRenderer(ChunkRenderer renderer) {
        Integer storedIndex = chandlersoptimizations$terrainActiveChunkRendererIndices.remove(renderer);
        if (storedIndex == null) {
            return false;
        }

        int index = storedIndex.intValue();
        int lastIndex = chandlersoptimizations$terrainActiveChunkRenderers.size() - 1;
        ChunkRenderer lastRenderer = chandlersoptimizations$terrainActiveChunkRenderers.remove(lastIndex);
        if (index < lastIndex) {
            chandlersoptimizations$terrainActiveChunkRenderers.set(index, lastRenderer);
            chandlersoptimizations$terrainActiveChunkRendererIndices.put(lastRenderer, index);
        }
        chandlersoptimizations$activeFrustumCuller.remove(renderer);
        chandlersoptimizations$removeActiveRendererMetrics(renderer);
        return true;
    }

    /**
     * Every added renderer counts as renderable. Visible ones also update the visible counts and
     * the farthest squared distance, using the camera position at the last frustum partial tick.
     */
    @Unique
    private void chandlersoptimizations$addActiveRendererMetrics(ChunkRenderer renderer) {
        chandlersoptimizations$activeRenderableSections++;
        if (renderer == null || !renderer.visible || !renderer.occlusionVisible) {
            return;
        }

        chandlersoptimizations$activeVisibleSections++;
        if (renderer.posY < 128) {
            chandlersoptimizations$activeVisibleBelowY128++;
        }
        if (this.mc.activeCamera != null) {
            double distanceSq = this.chandlersoptimizations$getRendererDistanceSquared(
                renderer,
                this.mc.activeCamera.getX(this.chandlersoptimizations$lastFrustumPartialTick),
                this.mc.activeCamera.getY(this.chandlersoptimizations$lastFrustumPartialTick),
                this.mc.activeCamera.getZ(this.chandlersoptimizations$lastFrustumPartialTick)
            );
            chandlersoptimizations$activeFarthestVisibleDistanceSq = Math.max(
                chandlersoptimizations$activeFarthestVisibleDistanceSq,
                distanceSq
            );
        }
    }

    /**
     * The counters never go below 0. The farthest distance is not lowered; only a full cull in
     * clipRenderersByFrustum recomputes it.
     */
    @Unique
    private void chandlersoptimizations$removeActiveRendererMetrics(ChunkRenderer renderer) {
        if (chandlersoptimizations$activeRenderableSections > 0) {
            chandlersoptimizations$activeRenderableSections--;
        }
        if (renderer == null || !renderer.visible || !renderer.occlusionVisible) {
            return;
        }

        if (chandlersoptimizations$activeVisibleSections > 0) {
            chandlersoptimizations$activeVisibleSections--;
        }
        if (renderer.posY < 128 && chandlersoptimizations$activeVisibleBelowY128 > 0) {
            chandlersoptimizations$activeVisibleBelowY128--;
        }
    }

    /**
     * Does nothing unless the order is dirty or the camera moved far enough. The array only grows,
     * and the stored camera position uses getX() without a partial tick.
     */
    @Unique
    private void chandlersoptimizations$refreshSortedTerrainActiveChunkRenderers() {
        int terrainActiveRendererCount = chandlersoptimizations$terrainActiveChunkRenderers.size();
        ClientProfilerState.setTerrainActiveRendererCount(terrainActiveRendererCount);
        if (!chandlersoptimizations$terrainActiveOrderDirty && !chandlersoptimizations$shouldRefreshTerrainOrder()) {
            return;
        }
        if (chandlersoptimizations$sortedTerrainActiveChunkRenderers.length < terrainActiveRendererCount) {
            chandlersoptimizations$sortedTerrainActiveChunkRenderers = new ChunkRenderer[terrainActiveRendererCount];
        }

        chandlersoptimizations$sortedTerrainActiveChunkRendererCount = terrainActiveRendererCount;
        for (int i = 0; i < terrainActiveRendererCount; i++) {
            chandlersoptimizations$sortedTerrainActiveChunkRenderers[i] = chandlersoptimizations$terrainActiveChunkRenderers.get(i);
        }
        if (this.mc.activeCamera != null) {
            chandlersoptimizations$lastTerrainOrderX = this.mc.activeCamera.getX();
            chandlersoptimizations$lastTerrainOrderY = this.mc.activeCamera.getY();
            chandlersoptimizations$lastTerrainOrderZ = this.mc.activeCamera.getZ();
        } else {
            chandlersoptimizations$lastTerrainOrderX = Double.NaN;
            chandlersoptimizations$lastTerrainOrderY = Double.NaN;
            chandlersoptimizations$lastTerrainOrderZ = Double.NaN;
        }
        chandlersoptimizations$terrainActiveOrderDirty = false;
    }

    /**
     * Example: a 3-block move gives 9, so no refresh; a 5-block move gives 25, above 16, so the
     * snapshot is refreshed. No camera means no refresh, and a NaN position means one is due.
     */
    @Unique
    private boolean chandlersoptimizations$shouldRefreshTerrainOrder() {
        if (this.mc.activeCamera == null) {
            return false;
        }
        if (Double.isNaN(chandlersoptimizations$lastTerrainOrderX)
            || Double.isNaN(chandlersoptimizations$lastTerrainOrderY)
            || Double.isNaN(chandlersoptimizations$lastTerrainOrderZ)) {
            return true;
        }

        double deltaX = this.mc.activeCamera.getX() - chandlersoptimizations$lastTerrainOrderX;
        double deltaY = this.mc.activeCamera.getY() - chandlersoptimizations$lastTerrainOrderY;
        double deltaZ = this.mc.activeCamera.getZ() - chandlersoptimizations$lastTerrainOrderZ;
        return deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ > 16.0D;
    }

    /**
     * Pass 1 replays translucent candidates through the backend, with fog disabled around it when
     * the fog setting is off, and calls the display lists at once only if the backend asks. Pass 0
     * submits the prepared opaque plan.
     */
    @Unique
    private int chandlersoptimizations$submitLegacyCandidates(
        ChunkRenderer[] candidates,
        int count,
        int renderPass,
        double partialTick
    ) {
        if (renderPass == 1) {
            boolean fogEnabled = this.mc.gameSettings.fog.value;
            if (!fogEnabled) {
                GL11.glDisable(GL11.GL_FOG);
            }
            LegacyTerrainBackend.TranslucentReplayResult replayResult =
                chandlersoptimizations$legacyTerrainBackend.prepareTranslucentReplay(candidates, count, renderPass, this.mc);
            if (replayResult.drawImmediately) {
                this.callAllDisplayLists(renderPass, partialTick);
            }
            if (!fogEnabled) {
                GL11.glEnable(GL11.GL_FOG);
            }
            ClientProfilerState.recordTerrainSubmitTime(replayResult.submitTimeNanos);
            return replayResult.addedWorldRenderers;
        }

        LegacyTerrainBackend.SubmitResult submitResult =
            chandlersoptimizations$legacyTerrainBackend.submitOpaquePlan(
                chandlersoptimizations$opaqueDrawPlan,
                chandlersoptimizations$solidCandidateCount,
                partialTick,
                this.mc
            );
        ClientProfilerState.recordLegacySolidSubmitTime(submitResult.submitTimeNanos);
        ClientProfilerState.recordTerrainSubmitTime(submitResult.submitTimeNanos);
        return submitResult.addedWorldRenderers;
    }

    /**
     * Vanilla frustum rule: empty renderers are skipped, invisible ones are tested every frame,
     * and visible ones once every 16 frames, staggered by index. Renderer 5 is tested when
     * frustumCheckOffset is 11, since (5 + 11) & 15 = 0.
     */
    @Unique
    private void chandlersoptimizations$clipRenderersByFrustumVanilla(CameraFrustum frustum, float partialTick) {
        int checks = 0;
        long startNanos = System.nanoTime();
        for (int i = 0; i < this.chunkRenderers.length; i++) {
            ChunkRenderer renderer = this.chunkRenderers[i];
            if (renderer.isEmpty()) {
                continue;
            }

            if (!renderer.visible || ((i + this.frustumCheckOffset) & 0xF) == 0) {
                renderer.cull(frustum, partialTick);
                checks++;
            }
        }

        this.frustumCheckOffset++;
        ClientProfilerState.recordFrustumPhaseTimes(System.nanoTime() - startNanos, 0L, checks);
        ClientProfilerState.recordFrustumChecks(checks, 0, 0);
    }

    /**
     * Vanilla scan with extra metrics: solid-pass counters, sections below Y 128 and the farthest
     * rendered distance in chunks. Draw calls are then grouped into display lists by render
     * origin.
     */
    @Unique
    private int chandlersoptimizations$renderSortedRenderersOriginal(
        int min,
        int max,
        int renderPass,
        double partialTick
    ) {
        this.glRenderLists.clear();
        int addedWorldRenderers = 0;
        int visibleBelowY128 = 0;
        double farthestVisibleDistanceChunks = 0.0D;
        double cameraX = this.mc.activeCamera.getX((float)partialTick);
        double cameraY = this.mc.activeCamera.getY((float)partialTick);
        double cameraZ = this.mc.activeCamera.getZ((float)partialTick);

        long scanStartNanos = System.nanoTime();
        for (int i = min; i < max; ++i) {
            ChunkRenderer renderer = this.sortedChunkRenderers[i];
            if (renderPass == 0) {
                this.renderersLoaded++;
                if (renderer.empty[renderPass]) {
                    this.renderersSkippingRenderPass++;
                } else if (!renderer.visible) {
                    this.renderersBeingClipped++;
                } else if (this.occlusionEnabled && !renderer.occlusionVisible) {
                    this.renderersBeingOccluded++;
                } else {
                    this.renderersBeingRendered++;
                    if (renderer.posY < 128) {
                        visibleBelowY128++;
                    }
                    double chunkCenterX = renderer.posX + 8.0D;
                    double chunkCenterY = renderer.posY + 8.0D;
                    double chunkCenterZ = renderer.posZ + 8.0D;
                    double deltaX = chunkCenterX - cameraX;
                    double deltaY = chunkCenterY - cameraY;
                    double deltaZ = chunkCenterZ - cameraZ;
                    double distanceChunks = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) / 16.0D;
                    if (distanceChunks > farthestVisibleDistanceChunks) {
                        farthestVisibleDistanceChunks = distanceChunks;
                    }
                }
            }

            // A renderer is drawn only with a non-empty pass, frustum visibility, occlusion
            // visibility when enabled, and a list id of at least 0.
            if (!renderer.empty[renderPass] && renderer.visible && (!this.occlusionEnabled || renderer.occlusionVisible)
                && renderer.getList(renderPass) >= 0) {
                this.glRenderLists.add(renderer);
                addedWorldRenderers++;
            }
        }
        ClientProfilerState.recordTerrainScanTime(System.nanoTime() - scanStartNanos);
        ClientProfilerState.setLegacyTerrainCandidateCount(renderPass, addedWorldRenderers);
        if (renderPass == 0) {
            ClientProfilerState.setTerrainActiveRendererCount(Math.max(0, this.renderersLoaded - this.renderersSkippingRenderPass));
            ClientProfilerState.setSectionsOnscreenCounts(this.renderersBeingRendered, visibleBelowY128);
            ClientProfilerState.setFarthestRenderedDistanceChunks(farthestVisibleDistanceChunks);
        }

        long submitStartNanos = System.nanoTime();
        int activeDisplayLists = 0;

        for (DisplayList displayList : this.allDisplayLists) {
            displayList.clear();
        }

        // Renderers that share a render origin share one display list; the search keeps the last
        // matching slot.
        for (ChunkRenderer chunkRenderer : this.glRenderLists) {
            int displayListIndex = -1;
            for (int i = 0; i < activeDisplayLists; i++) {
                if (this.allDisplayLists[i].isSetToPos(chunkRenderer.xRender, chunkRenderer.yRender, chunkRenderer.zRender)) {
                    displayListIndex = i;
                }
            }

            if (displayListIndex < 0) {
                displayListIndex = activeDisplayLists++;
                this.allDisplayLists[displayListIndex].setToPos(chunkRenderer.xRender, chunkRenderer.yRender, chunkRenderer.zRender, cameraX, cameraY, cameraZ);
            }

            this.allDisplayLists[displayListIndex].addCallToList(chunkRenderer.getList(renderPass));
        }

        if (!this.mc.gameSettings.fog.value) {
            GL11.glDisable(GL11.GL_FOG);
        }

        this.callAllDisplayLists(renderPass, partialTick);
        if (!this.mc.gameSettings.fog.value) {
            GL11.glEnable(GL11.GL_FOG);
        }
        long submitTimeNanos = System.nanoTime() - submitStartNanos;
        if (renderPass == 0) {
            ClientProfilerState.recordLegacySolidSubmitTime(submitTimeNanos);
        }
        ClientProfilerState.recordTerrainSubmitTime(submitTimeNanos);
        return addedWorldRenderers;
    }

    /**
     * Scan without the distance metrics. Translucent lists go through the backend replay, and
     * solid lists are grouped into display lists by render origin, with a flush whenever every
     * list is in use.
     */
    @Unique
    private int chandlersoptimizations$renderSortedRenderersVanilla(
        int min,
        int max,
        int renderPass,
        double partialTick
    ) {
        this.glRenderLists.clear();
        int addedWorldRenderers = 0;

        long scanStartNanos = System.nanoTime();
        for (int i = min; i < max; ++i) {
            if (renderPass == 0) {
                this.renderersLoaded++;
                if (this.sortedChunkRenderers[i].empty[renderPass]) {
                    this.renderersSkippingRenderPass++;
                } else if (!this.sortedChunkRenderers[i].visible) {
                    this.renderersBeingClipped++;
                } else if (this.occlusionEnabled && !this.sortedChunkRenderers[i].occlusionVisible) {
                    this.renderersBeingOccluded++;
                } else {
                    this.renderersBeingRendered++;
                }
            }

            if (!this.sortedChunkRenderers[i].empty[renderPass] && this.sortedChunkRenderers[i].visible && (!this.occlusionEnabled || this.sortedChunkRenderers[i].occlusionVisible)
                && this.sortedChunkRenderers[i].getList(renderPass) >= 0) {
                this.glRenderLists.add(this.sortedChunkRenderers[i]);
                addedWorldRenderers++;
            }
        }
        ClientProfilerState.recordTerrainScanTime(System.nanoTime() - scanStartNanos);
        ClientProfilerState.setLegacyTerrainCandidateCount(renderPass, addedWorldRenderers);
        if (renderPass == 0) {
            ClientProfilerState.setTerrainActiveRendererCount(Math.max(0, this.renderersLoaded - this.renderersSkippingRenderPass));
        }

        if (renderPass == 1) {
            boolean fogEnabled = this.mc.gameSettings.fog.value;
            if (!fogEnabled) {
                GL11.glDisable(GL11.GL_FOG);
            }
            LegacyTerrainBackend.TranslucentReplayResult replayResult =
                chandlersoptimizations$legacyTerrainBackend.prepareTranslucentReplay(
                    this.glRenderLists,
                    renderPass,
                    this.mc
                );
            if (replayResult.drawImmediately) {
                this.callAllDisplayLists(renderPass, partialTick);
            }
            if (!fogEnabled) {
                GL11.glEnable(GL11.GL_FOG);
            }
            ClientProfilerState.recordTerrainSubmitTime(replayResult.submitTimeNanos);
            return replayResult.addedWorldRenderers;
        }

        long submitStartNanos = System.nanoTime();
        double posX = this.mc.activeCamera.getX((float)partialTick);
        double posY = this.mc.activeCamera.getY((float)partialTick);
        double posZ = this.mc.activeCamera.getZ((float)partialTick);
        int activeDisplayLists = 0;
        boolean fogEnabled = this.mc.gameSettings.fog.value;

        chandlersoptimizations$clearDisplayLists();

        if (!fogEnabled) {
            GL11.glDisable(GL11.GL_FOG);
        }

        for (ChunkRenderer chunkRenderer : this.glRenderLists) {
            int displayListIndex = chandlersoptimizations$findDisplayListIndex(activeDisplayLists, chunkRenderer);

            if (displayListIndex < 0) {
                // When all display lists are in use, the current batch is drawn, the lists are
                // cleared and filling restarts at slot 0, so more origins than lists are drawn in
                // several batches.
                if (activeDisplayLists >= this.allDisplayLists.length) {
                    this.callAllDisplayLists(renderPass, partialTick);
                    chandlersoptimizations$clearDisplayLists();
                    activeDisplayLists = 0;
                }

                displayListIndex = activeDisplayLists++;
                this.allDisplayLists[displayListIndex].setToPos(chunkRenderer.xRender, chunkRenderer.yRender, chunkRenderer.zRender, posX, posY, posZ);
            }

            this.allDisplayLists[displayListIndex].addCallToList(chunkRenderer.getList(renderPass));
        }

        this.callAllDisplayLists(renderPass, partialTick);
        if (!fogEnabled) {
            GL11.glEnable(GL11.GL_FOG);
        }
        long submitTimeNanos = System.nanoTime() - submitStartNanos;
        ClientProfilerState.recordLegacySolidSubmitTime(submitTimeNanos);
        ClientProfilerState.recordTerrainSubmitTime(submitTimeNanos);
        return addedWorldRenderers;
    }

    // Replays pending translucent terrain when the backend holds one; otherwise calls every display list.
    @Overwrite
    public void callAllDisplayLists(int renderPass, double partialTick) {
        if (renderPass == 1 && chandlersoptimizations$legacyTerrainBackend.hasPendingTranslucentReplay(renderPass)) {
            chandlersoptimizations$legacyTerrainBackend.replayPendingTranslucent(renderPass, partialTick, this.mc);
            return;
        }

        for (DisplayList displayList : this.allDisplayLists) {
            displayList.call();
        }
    }

    @Unique
    private void chandlersoptimizations$clearDisplayLists() {
        chandlersoptimizations$clearDisplayLists(this.allDisplayLists);
    }

    @Unique
    private int chandlersoptimizations$findDisplayListIndex(int activeDisplayLists, ChunkRenderer chunkRenderer) {
        return chandlersoptimizations$findDisplayListIndex(this.allDisplayLists, activeDisplayLists, chunkRenderer);
    }

    @Unique
    private void chandlersoptimizations$clearDisplayLists(DisplayList[] displayLists) {
        for (DisplayList displayList : displayLists) {
            displayList.clear();
        }
    }

    /**
     * Linear search over the active prefix for a list set to the renderer's render origin; -1
     * means none matches.
     */
    @Unique
    private int chandlersoptimizations$findDisplayListIndex(
        DisplayList[] displayLists,
        int activeDisplayLists,
        ChunkRenderer chunkRenderer
    ) {
        for (int i = 0; i < activeDisplayLists; i++) {
            if (displayLists[i].isSetToPos(chunkRenderer.xRender, chunkRenderer.yRender, chunkRenderer.zRender)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reuses the query buffer when it is large enough, only resetting its position and limit.
     * Otherwise it deletes the old query names, allocates a buffer of exactly the required size
     * and generates new names into it. The limit is left at the required count, so the absolute
     * gets in loadRenderers stay within it.
     */
    @Unique
    private void chandlersoptimizations$ensureOcclusionQueryCapacity(int requiredChunkRendererCount) {
        if (!this.occlusionEnabled) {
            return;
        }

        if (this.glOcclusionQueryBase != null && this.glOcclusionQueryBase.capacity() >= requiredChunkRendererCount) {
            this.glOcclusionQueryBase.clear();
            this.glOcclusionQueryBase.limit(requiredChunkRendererCount);
            return;
        }

        // The old buffer's query names are deleted before it is replaced.
        if (this.glOcclusionQueryBase != null) {
            // clear() restores the full range, so every name in the old buffer is deleted, not
            // just the limited prefix.
            this.glOcclusionQueryBase.clear();
            ARBOcclusionQuery.glDeleteQueriesARB(this.glOcclusionQueryBase);
        }
        this.glOcclusionQueryBase = GLAllocation.createDirectIntBuffer(requiredChunkRendererCount);
        this.glOcclusionQueryBase.clear();
        this.glOcclusionQueryBase.limit(requiredChunkRendererCount);
        ARBOcclusionQuery.glGenQueriesARB(this.glOcclusionQueryBase);
        this.glOcclusionQueryBase.clear();
        this.glOcclusionQueryBase.limit(requiredChunkRendererCount);
    }

}
