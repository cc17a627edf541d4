package com.example.chandlersoptimizations.mixin;

import com.example.chandlersoptimizations.client.ClientProfilerState;
import com.example.chandlersoptimizations.client.ClientToggleState;
import com.example.chandlersoptimizations.client.RenderGlobalDiscoveryAccess;
import com.example.chandlersoptimizations.client.chunk.CandidateKey;
import com.example.chandlersoptimizations.client.chunk.ChunkUpdateCoordinator;
import com.example.chandlersoptimizations.client.chunk.ColumnBacklogTracker;
import com.example.chandlersoptimizations.client.chunk.FrustumSnapshot;
import com.example.chandlersoptimizations.client.chunk.IdleChunkWorkAccess;
import com.example.chandlersoptimizations.client.chunk.PlannerColumnSnapshot;
import com.example.chandlersoptimizations.client.chunk.PlannerSectionSnapshot;
import com.example.chandlersoptimizations.client.chunk.RendererUpdateQueue;
import java.util.Arrays;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.render.RenderGlobal;
import net.minecraft.client.render.camera.ICamera;
import net.minecraft.client.render.culling.CameraFrustum;
import net.minecraft.client.render.culling.FrustumData;
import net.minecraft.client.render.terrain.ChunkRenderer;
import net.minecraft.client.world.WorldClient;
import net.minecraft.core.util.helper.MathHelper;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Mixin into RenderGlobal that exposes renderer grid state to the chunk update planner as
 * read-only snapshots. It also lets the planner queue individual sections, subject to dirty,
 * duplicate, frustum and capacity checks.
 */
@Mixin(RenderGlobal.class)
public abstract class RenderGlobalMixin implements RenderGlobalDiscoveryAccess, IdleChunkWorkAccess, ChunkUpdateCoordinator.Context {
    @Shadow
    private WorldClient worldObj;
    @Shadow
    private ChunkRenderer[] chunkRenderers;
    @Shadow
    private int renderChunksWide;
    @Shadow
    private int renderChunksTall;
    @Shadow
    private int renderChunksDeep;
    @Shadow
    @Final
    private Minecraft mc;
    @Shadow
    @Final
    public List<ChunkRenderer> chunkRenderersToUpdate;
    @Unique
    private final RendererUpdateQueue chandlersoptimizations$updateQueue = new RendererUpdateQueue();
    @Unique
    private final ColumnBacklogTracker chandlersoptimizations$columnBacklog = new ColumnBacklogTracker();
    /**
     * The coordinator is given this mixin as its Context, so every planning query below reads the
     * live RenderGlobal fields rather than copies.
     */
    @Unique
    private final ChunkUpdateCoordinator chandlersoptimizations$chunkUpdateCoordinator = new ChunkUpdateCoordinator(this);
    /**
     * Stays null until a frustum has been stored; while null, queued sections skip the frustum
     * test and frustum snapshots report unavailable.
     */
    @Unique
    private CameraFrustum chandlersoptimizations$lastFrustum = null;
    /**
     * Partial tick that belongs to the stored frustum; culls and snapshots reuse it so they match
     * the frame the frustum came from.
     */
    @Unique
    private float chandlersoptimizations$lastFrustumPartialTick = 0.0F;
    @Unique
    private boolean chandlersoptimizations$initialQueueSeedingInProgress;

    /**
     * Picks the section Y nearest the terrain surface at the column centre. For example, a height
     * value of 64 gives (64 - 1) >> 4 = 3. A result past the grid is clamped to renderChunksTall -
     * 1.
     */
    @Unique
    private int chandlersoptimizations$getPreferredChunkY(int chunkX, int chunkZ, int fallbackChunkY) {
        if (this.worldObj == null) {
            return fallbackChunkY;
        }
        // Samples the middle block of the column (offset 8) rather than its corner.
        int blockX = (chunkX << 4) + 8;
        int blockZ = (chunkZ << 4) + 8;
        int heightValue = this.worldObj.getHeightValue(blockX, blockZ);
        // A height of zero or less carries no usable surface, so the caller's fallback Y is kept.
        if (heightValue <= 0) {
            return fallbackChunkY;
        }
        int preferredChunkY = MathHelper.clamp((heightValue - 1) >> 4, 0, this.renderChunksTall - 1);
        return preferredChunkY;
    }

    /**
     * Tries to queue one section and returns how many were queued, 0 or 1. The checks run in
     * order: missing, clean or already queued; then frustum; then queue capacity. Each rejection
     * past the first records its own hole reason.
     */
    @Unique
    private int chandlersoptimizations$queueSpiralSection(int chunkX, int chunkY, int chunkZ, int queueCapacity, ICamera camera, int queueSource) {
        ChunkRenderer renderer = this.chandlersoptimizations$getChunkRendererAtChunkCoords(chunkX, chunkY, chunkZ);
        if (renderer == null || !renderer.dirty || this.chandlersoptimizations$updateQueue.contains(renderer)) {
            return 0;
        }
        // Culling runs before the capacity check so a frustum rejection is recorded as reason 4
        // even when the queue is also full.
        if (this.chandlersoptimizations$shouldApplyBuildFrustumPriority() && this.chandlersoptimizations$lastFrustum != null) {
            long cullStartNanos = System.nanoTime();
            renderer.cull(this.chandlersoptimizations$lastFrustum, this.chandlersoptimizations$lastFrustumPartialTick);
            // Cull time is profiled only when a camera was passed in.
            if (camera != null) {
                ClientProfilerState.recordLegacyDiscoveryCatchupCullTime(System.nanoTime() - cullStartNanos);
            }
            // A section outside the frustum is still queued if it qualifies for eager queueing.
            if (!renderer.visible && !this.chandlersoptimizations$shouldEagerlyQueueRenderer(renderer)) {
                this.chandlersoptimizations$rememberHoleReason(renderer, 4);
                ClientProfilerState.recordDiscoveryFrustumRejected(queueSource);
                return 0;
            }
        }
        // Capacity is measured against the vanilla update list, not the unique queue.
        if (this.chunkRenderersToUpdate.size() >= queueCapacity) {
            this.chandlersoptimizations$rememberHoleReason(renderer, 6);
            return 0;
        }
        return this.chandlersoptimizations$queueRenderer(renderer, queueSource, 5) ? 1 : 0;
    }

    /**
     * Queue sources 3 and 4 are the ones treated as catch-up work.
     */
    @Unique
    private boolean chandlersoptimizations$isCatchupQueueSource(int queueSource) {
        return queueSource == 3 || queueSource == 4;
    }

    /**
     * Maps world chunk coordinates onto the wrapping renderer grid. Returns null when the Y is
     * outside the grid, the index is out of range, or the slot currently holds a different
     * section.
     */
    @Unique
    private ChunkRenderer chandlersoptimizations$getChunkRendererAtChunkCoords(int chunkX, int chunkY, int chunkZ) {
        if (this.chunkRenderers == null || chunkY < 0 || chunkY >= this.renderChunksTall) {
            return null;
        }
        // Java's % keeps the sign of the dividend, so negative coordinates are shifted back into
        // range. With renderChunksWide = 16, chunkX = -1 gives -1 and then 15.
        int realChunkX = chunkX % this.renderChunksWide;
        if (realChunkX < 0) {
            realChunkX += this.renderChunksWide;
        }
        int realChunkZ = chunkZ % this.renderChunksDeep;
        if (realChunkZ < 0) {
            realChunkZ += this.renderChunksDeep;
        }
        // Layout is Z-major, then Y, then X: (z * tall + y) * wide + x. With wide 16 and tall 8,
        // (x 3, y 2, z 1) gives (8 + 2) * 16 + 3 = 163.
        int index = (realChunkZ * this.renderChunksTall + chunkY) * this.renderChunksWide + realChunkX;
        if (index < 0 || index >= this.chunkRenderers.length) {
            return null;
        }
        ChunkRenderer renderer = this.chunkRenderers[index];
        if (renderer == null) {
            return null;
        }
        // Several world positions share one slot as the grid wraps. Only a renderer whose block
        // origin equals this chunk times 16 is returned.
        if (renderer.posX != (chunkX << 4) || renderer.posY != (chunkY << 4) || renderer.posZ != (chunkZ << 4)) {
            return null;
        }
        return renderer;
    }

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
     * The coordinator is told its dirty candidates changed only when track reports a change.
     * Resync below always tells it.
     */
    @Unique
    private void chandlersoptimizations$trackColumnBacklog(ChunkRenderer renderer) {
        // All backlog calls pass the coordinator's discovery origin, so ring distances are
        // measured from the discovery centre and not from the camera.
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

    @Unique
    private void chandlersoptimizations$resyncColumnBacklogState() {
        this.chandlersoptimizations$columnBacklog.resync(ClientToggleState.isInnerRingCatchupEnabled(), this.chunkRenderers, this.renderChunksWide, this.renderChunksTall, this.renderChunksDeep, this.chandlersoptimizations$chunkUpdateCoordinator.discoveryOriginChunkX(), this.chandlersoptimizations$chunkUpdateCoordinator.discoveryOriginChunkZ(), this.chandlersoptimizations$updateQueue);
        this.chandlersoptimizations$chunkUpdateCoordinator.markDirtyCandidatesChanged();
    }

    @Unique
    private boolean chandlersoptimizations$hasColumnBacklogAtRadius(int radius) {
        return this.chandlersoptimizations$columnBacklog.hasBacklogAtRadius(radius);
    }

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

    @Override
    @Unique
    public CandidateKey[] chandlersoptimizations$snapshotQueuedCandidatesForPlanning() {
        // Returns an empty array on a null or empty list. Null entries are skipped and the result
        // trimmed, so its length can be smaller than the list size.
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

    @Override
    @Unique
    public PlannerSectionSnapshot[] chandlersoptimizations$snapshotSectionStatesForPlanning() {
        // One snapshot per non-null renderer slot, in array order. The queued flag comes from the
        // unique update queue.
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

    @Override
    @Unique
    public PlannerColumnSnapshot[] chandlersoptimizations$snapshotColumnStatesForPlanning(int fallbackChunkY) {
        // A grid with any non-positive dimension yields no columns rather than a zero-sized
        // division or index.
        if (this.chunkRenderers == null || this.renderChunksWide <= 0 || this.renderChunksTall <= 0 || this.renderChunksDeep <= 0) {
            return new PlannerColumnSnapshot[0];
        }
        // Sized for one entry per X/Z column; it is trimmed when a slot is out of range or null.
        PlannerColumnSnapshot[] snapshots = new PlannerColumnSnapshot[this.renderChunksWide * this.renderChunksDeep];
        int count = 0;
        for (int realChunkZ = 0; realChunkZ < this.renderChunksDeep; ++realChunkZ) {
            for (int realChunkX = 0; realChunkX < this.renderChunksWide; ++realChunkX) {
                // With y = 0 the index reduces to z * tall * wide + x, the bottom section of each
                // column. With wide 16 and tall 8, z 2 and x 3 give 2 * 8 * 16 + 3 = 259.
                int rendererIndex = realChunkZ * this.renderChunksTall * this.renderChunksWide + realChunkX;
                if (rendererIndex < 0 || rendererIndex >= this.chunkRenderers.length) {
                    continue;
                }
                ChunkRenderer renderer = this.chunkRenderers[rendererIndex];
                if (renderer == null) {
                    continue;
                }
                // World chunk coordinates are taken from the renderer's position, not from the
                // loop indices, because the grid wraps.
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
     * Once a frustum is stored, the snapshot uses the partial tick stored with it and ignores the
     * argument. The argument is used only for the unavailable result.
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
     * Flattens the six frustum planes into 24 doubles, four per plane at offset planeIndex * 4.
     * Any missing or short plane makes the whole snapshot unavailable.
     */
    @Unique
    private FrustumSnapshot chandlersoptimizations$createFrustumSnapshot(CameraFrustum frustum, float partialTick) {
        if (frustum == null) {
            return FrustumSnapshot.unavailable(0.0D, 0.0D, 0.0D, partialTick);
        }
        CameraFrustumAccessor accessor = (CameraFrustumAccessor)frustum;
        ICamera camera = accessor.chandlersoptimizations$getCamera();
        // The frustum's own camera is preferred; the client's active camera is used only when it
        // has none.
        if (camera == null) {
            camera = this.mc.activeCamera;
        }
        if (camera == null) {
            return FrustumSnapshot.unavailable(0.0D, 0.0D, 0.0D, partialTick);
        }
        FrustumData data = accessor.chandlersoptimizations$getFrustumData();
        if (data == null || data.frustumData == null || data.frustumData.length < 6) {
            // Once a camera is known, unavailable snapshots still carry its position; with no
            // camera the position is the origin.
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
     * A null key queues nothing; otherwise the key is handled like any other spiral section, under
     * the given source.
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
     * Discovery keeps the update list topped up to 20 renderers.
     */
    @Unique
    private int chandlersoptimizations$getDiscoveryQueueTarget() {
        int queueLimit = 20;
        return queueLimit;
    }

    /**
     * At most 16 sections are added per discovery batch.
     */
    @Unique
    private int chandlersoptimizations$getDiscoveryBatchLimit(int discoveryQueueTarget) {
        int totalCap = 16;
        return totalCap;
    }

    /**
     * At most 768 positions are scanned per discovery pass.
     */
    @Unique
    private int chandlersoptimizations$getDiscoveryScanLimit(int discoveryQueueTarget) {
        int totalLimit = 768;
        return totalLimit;
    }
}
