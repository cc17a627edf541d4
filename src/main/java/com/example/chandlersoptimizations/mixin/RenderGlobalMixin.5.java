package com.example.chandlersoptimizations.mixin;

import com.example.chandlersoptimizations.client.ClientProfilerState;
import com.example.chandlersoptimizations.client.ClientToggleState;
import com.example.chandlersoptimizations.client.RenderGlobalDiscoveryAccess;
import com.example.chandlersoptimizations.client.chunk.ChunkDirtyDispatcher;
import com.example.chandlersoptimizations.client.chunk.ChunkUpdateCoordinator;
import com.example.chandlersoptimizations.client.chunk.IdleChunkWorkAccess;
import com.example.chandlersoptimizations.client.chunk.PrioritizedChunkScheduler;
import com.example.chandlersoptimizations.client.chunk.RendererUpdateQueue;
import com.example.chandlersoptimizations.client.terrain.AsyncMultiDrawMeshPrep;
import com.example.chandlersoptimizations.client.terrain.AsyncMultiDrawRebuildAccess;
import java.util.ArrayDeque;
import java.util.IdentityHashMap;
import java.util.List;
import net.minecraft.client.render.RenderGlobal;
import net.minecraft.client.render.camera.ICamera;
import net.minecraft.client.render.terrain.ChunkRenderer;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Mixin on RenderGlobal that keeps two deduplicated renderer queues, one for lighting changes and
 * one for direct block changes, and feeds them into the prioritized scheduler. Each drain is
 * bounded by a renderer count and a time budget, so a burst of notifications is spread over
 * several drains.
 */
@Mixin(RenderGlobal.class)
public abstract class RenderGlobalMixin implements RenderGlobalDiscoveryAccess, IdleChunkWorkAccess, ChunkUpdateCoordinator.Context
{
    /**
     * Each limit can be overridden by a system property, but is clamped to a floor. For example, a
     * property value of 8 still yields 16, and a budget below 100000 ns (0.1 ms) is raised to
     * that. The default budget of 500000 ns is 0.5 ms.
     */
    @Unique private static final int LIGHTING_DIRTY_DRAIN_LIMIT =
            Math.max(16, Integer.getInteger("chandlersoptimizations.lightingDirtyDrainLimit", 256).intValue());
    @Unique private static final long LIGHTING_DIRTY_DRAIN_BUDGET_NANOS =
            Math.max(100000L, Long.getLong("chandlersoptimizations.lightingDirtyDrainBudgetNanos", 500000L).longValue());
    @Unique private static final int DIRECT_DIRTY_DRAIN_LIMIT =
            Math.max(16, Integer.getInteger("chandlersoptimizations.directDirtyDrainLimit", 256).intValue());
    @Unique private static final long DIRECT_DIRTY_DRAIN_BUDGET_NANOS =
            Math.max(100000L, Long.getLong("chandlersoptimizations.directDirtyDrainBudgetNanos", 500000L).longValue());
    /**
     * A direct drain counts as urgent only when both limits hold: at most 4 notifications since
     * the last drain and at most 12 queued renderers, by default.
     */
    @Unique private static final int DIRECT_DIRTY_URGENT_NOTIFICATION_LIMIT =
            Math.max(1, Integer.getInteger("chandlersoptimizations.directDirtyUrgentNotificationLimit", 4).intValue());
    @Unique private static final int DIRECT_DIRTY_URGENT_RENDERER_LIMIT =
            Math.max(1, Integer.getInteger("chandlersoptimizations.directDirtyUrgentRendererLimit", 12).intValue());

    @Shadow private ChunkRenderer[] chunkRenderers;

    @Shadow private int renderChunksTall;

    @Shadow @Final public List<ChunkRenderer> chunkRenderersToUpdate;

    @Unique private final RendererUpdateQueue chandlersoptimizations$updateQueue = new RendererUpdateQueue();

    @Unique private final ChunkUpdateCoordinator chandlersoptimizations$chunkUpdateCoordinator = new ChunkUpdateCoordinator(this);

    @Unique private final PrioritizedChunkScheduler chandlersoptimizations$chunkScheduler = new PrioritizedChunkScheduler();

    @Unique private boolean chandlersoptimizations$initialQueueSeedingInProgress;
    /**
     * The deque keeps FIFO order and the identity map makes membership checks O(1). Every enqueue,
     * dequeue and reset touches both, so they always hold the same renderers.
     */
    @Unique private final ArrayDeque<ChunkRenderer> chandlersoptimizations$lightingDirtyRenderers = new ArrayDeque<>();
    @Unique private final IdentityHashMap<ChunkRenderer, Boolean> chandlersoptimizations$lightingDirtyRendererSet =
            new IdentityHashMap<>();
    /**
     * These counters feed the profiler only. They saturate at Integer.MAX_VALUE instead of
     * wrapping, and are zeroed after every drain.
     */
    @Unique private int chandlersoptimizations$lightingDirtyQueuedSinceDrain;
    @Unique private int chandlersoptimizations$lightingDirtyMergedSinceDrain;
    @Unique private final ArrayDeque<ChunkRenderer> chandlersoptimizations$directDirtyRenderers = new ArrayDeque<>();
    @Unique private final IdentityHashMap<ChunkRenderer, Boolean> chandlersoptimizations$directDirtyRendererSet =
            new IdentityHashMap<>();
    @Unique private int chandlersoptimizations$directDirtyNotificationsSinceDrain;
    @Unique private int chandlersoptimizations$directDirtyQueuedSinceDrain;
    @Unique private int chandlersoptimizations$directDirtyMergedSinceDrain;

    /**
     * Drops entries that are null or no longer dirty from the update list, together with their
     * queue metadata and scheduler state. The loop walks backwards so remove(i) never shifts an
     * entry that has not been visited yet. A null entry is passed to the cancel call, which
     * returns false because null fails the instanceof check.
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
     * Working-set size is max(64, 4 * build capacity), quadrupled in aggressive load mode, then
     * capped at 512. Capacity 8 gives 64, or 256 when aggressive. Capacity 40 gives 160, and 640
     * in aggressive mode is cut to 512.
     */
    @Unique private int chandlersoptimizations$getSchedulerWorkingSetTarget()
    {
        int buildCapacity = AsyncMultiDrawMeshPrep.pendingBuildCapacity();

        int minimum = Math.max(64, buildCapacity * 4);

        if (this.chandlersoptimizations$isAggressiveMultiDrawLoadSpeedEnabled())
        {
            minimum *= 4;
        }

        return Math.min(512, minimum);
    }

    /**
     * Pipeline counters are read through renderer 0 only. This is a no-op when the array is null
     * or empty, or when that renderer does not expose async access.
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

    @Unique
    private void chandlersoptimizations$queueLightingDirtyRegion(int x, int y, int z)
    {
        // The block is widened by one in each direction so that edge blocks also dirty the
        // neighbouring section. At x=16, chunks floorDiv(15,16)=0 to floorDiv(17,16)=1 are
        // covered, while x=8 covers chunk 0 only. floorDiv rounds toward negative infinity, so
        // x=-1 spans chunks -1 to 0. One call can enqueue at most 27 renderers.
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
                    ChunkRenderer renderer = this.chandlersoptimizations$getChunkRendererAtChunkCoords(chunkX, chunkY, chunkZ);

                    if (renderer == null)
                    {
                        continue;
                    }

                    // A renderer that is already queued keeps its original position and is only
                    // counted as merged.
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

    @Unique
    private void chandlersoptimizations$drainLightingDirtyQueue()
    {
        long startNanos = System.nanoTime();
        int drained = 0;
        // The dispatcher is suppressed on this thread while the drain marks renderers itself. It
        // is resumed only if this call did the suppressing, so an outer suppression is left in
        // place.
        boolean dispatcherSuppressed = ChunkDirtyDispatcher.suppressCurrentThread(
                this.chandlersoptimizations$chunkScheduler);

        try
        {
            while (drained < LIGHTING_DIRTY_DRAIN_LIMIT && !this.chandlersoptimizations$lightingDirtyRenderers.isEmpty())
            {
                ChunkRenderer renderer = this.chandlersoptimizations$lightingDirtyRenderers.removeFirst();
                // Membership is cleared on dequeue, so a later notification can queue the renderer
                // again.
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

        // The remaining queue size is reported after the loop. Renderers that were left over
        // because of the count or time limit stay queued for the next drain.
        ClientProfilerState.recordLightingDirtyQueueState(
                this.chandlersoptimizations$lightingDirtyRenderers.size(),
                this.chandlersoptimizations$lightingDirtyQueuedSinceDrain,
                this.chandlersoptimizations$lightingDirtyMergedSinceDrain,
                drained,
                System.nanoTime() - startNanos);

        this.chandlersoptimizations$lightingDirtyQueuedSinceDrain = 0;
        this.chandlersoptimizations$lightingDirtyMergedSinceDrain = 0;
    }

    /**
     * Both structures and the counters are cleared together, so the set never refers to renderers
     * that are no longer in the deque.
     */
    @Unique
    private void chandlersoptimizations$resetLightingDirtyQueue()
    {
        this.chandlersoptimizations$lightingDirtyRenderers.clear();
        this.chandlersoptimizations$lightingDirtyRendererSet.clear();
        this.chandlersoptimizations$lightingDirtyQueuedSinceDrain = 0;
        this.chandlersoptimizations$lightingDirtyMergedSinceDrain = 0;
    }

    @Unique
    private void chandlersoptimizations$queueDirectDirtyRegion(int x, int y, int z)
    {
        // Every call counts as one notification, even when none of its sections has a renderer.
        // This count decides whether the next drain is urgent.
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

    @Unique
    private void chandlersoptimizations$drainDirectDirtyQueue()
    {
        long startNanos = System.nanoTime();
        int drained = 0;
        int bulkDrained = 0;
        // An urgent batch has a limit of DIRECT_DIRTY_URGENT_RENDERER_LIMIT and the queue size is
        // already at or below it. An urgent drain therefore empties the queue with no time check,
        // and its renderers are marked urgent instead of normal.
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

                if (urgentBatch)
                {
                    this.chandlersoptimizations$markUrgentBlockRenderer(renderer);
                }
                else
                {
                    this.chandlersoptimizations$markNormalBlockRenderer(renderer);
                    // bulkDrained counts only renderers that took the normal, non-urgent path.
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

        // Once the queue is empty, the next drain may be urgent again. If a bulk drain leaves
        // renderers behind, the notification count is forced past the limit. The leftovers then
        // stay on the bulk path even if only a few new notifications arrive.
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
     * Scheduler promotion, latency tracking, metadata promotion and the hole reason are applied
     * only the first time a renderer becomes urgent. setDirty and the pending-mesh cancellation
     * run on every call.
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

        // A cancellation is recorded only when the renderer actually reported cancelling pending
        // async work.
        if (this.chandlersoptimizations$cancelPendingAsyncMesh(renderer))
        {
            ClientProfilerState.recordUrgentBlockPendingCancellation();
        }
    }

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
     * Returns false for renderers without async access, and for null.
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
     * Queues sections of one column, starting with the preferred Y. Catch-up columns then visit
     * only their backlog sections, while other columns sweep outward up and down until wanted is
     * reached. The returned count can exceed wanted, because a single section call may add more
     * than one entry. Queue source 5 during initial seeding overrides the catch-up (3 and 4) and
     * normal (1 and 2) sources.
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
        int primaryQueueSource = this.chandlersoptimizations$initialQueueSeedingInProgress ? 5
                : catchupColumn ? 3 : 1;
        int verticalQueueSource = this.chandlersoptimizations$initialQueueSeedingInProgress ? 5
                : catchupColumn ? 4 : 2;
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
            // The masks hold one bit per section Y. Java masks shift counts to five bits, so this
            // relies on section indices below 32; Y=32 would alias bit 0.
            attemptedMask |= 1 << preferredChunkY;

            if (added >= wanted)
            {
                return added;
            }
        }

        if (catchupColumn)
        {
            // The preferred Y is removed from the backlog because it was already tried above.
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

            // Catch-up columns never fall through to the full vertical sweep, even when fewer than
            // wanted were added.
            return added;
        }

        // The offset range reaches both ends of the column. With 16 sections and preferred Y 3,
        // this is max(3, 12) = 12, which covers Y 0 through 15.
        int maxYOffset = Math.max(preferredChunkY, this.renderChunksTall - 1 - preferredChunkY);

        // At each offset the section below is tried before the one above, so nearer sections are
        // queued first and ties go downward. The up step has no early return of its own; the loop
        // condition stops the sweep.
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
     * Uses the same outward, down-first order as the column sweep, but queues only sections whose
     * bit is set in backlogMask. Returns 0 when nothing is wanted or the mask is empty.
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
}
