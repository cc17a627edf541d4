/*
 * Rebuilds one terrain section for the multi-draw renderer in two stages: it first produces vertex
 * data for the solid and translucent passes as a MultiDrawChunkMesh, and only then hands that data
 * to the terrain renderer. rebuild() first asks the async path for a finished mesh. That path can
 * capture the section incrementally and submit it to the shared AsyncMultiDrawMeshPrep worker. It
 * then stores the returned generation id with a snapshot of world, position, sky darkness, dirty
 * version and lightmap state, and defers until a result can be polled. When the async path returns
 * nothing without deferring, buildMeshData renders synchronously. commitMeshData then swaps in the
 * new data, uploads each pass and syncs renderable tile entities with the global list, while reset
 * clears all async state.
 */
package com.example.chandlersoptimizations.mixin;

import com.example.chandlersoptimizations.client.ClientProfilerState;
import com.example.chandlersoptimizations.client.terrain.AsyncMultiDrawMeshPrep;
import com.example.chandlersoptimizations.client.terrain.AsyncMultiDrawRebuildAccess;
import com.example.chandlersoptimizations.client.terrain.AsyncMultiDrawRendererVersionAccess;
import com.example.chandlersoptimizations.client.terrain.BlockRenderContext;
import com.example.chandlersoptimizations.client.terrain.MultiDrawChunkMesh;
import com.example.chandlersoptimizations.client.terrain.MultiDrawVertexData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.minecraft.client.render.LightmapHelper;
import net.minecraft.client.render.RenderBlocks;
import net.minecraft.client.render.TileEntityRenderDispatcher;
import net.minecraft.client.render.block.model.BlockModel;
import net.minecraft.client.render.block.model.BlockModelDispatcher;
import net.minecraft.client.render.terrain.ChunkRenderer;
import net.minecraft.client.render.terrain.ChunkRendererMultiDraw;
import net.minecraft.client.render.terrain.RenderRegion;
import net.minecraft.client.render.terrain.TerrainRendererMultiDraw;
import net.minecraft.client.render.terrain.VertexData;
import net.minecraft.client.render.tessellator.Tessellator;
import net.minecraft.client.render.tessellator.TessellatorStandard;
import net.minecraft.core.block.Block;
import net.minecraft.core.block.Blocks;
import net.minecraft.core.block.entity.TileEntity;
import net.minecraft.core.world.World;
import net.minecraft.core.world.chunk.Chunk;
import net.minecraft.core.world.chunk.ChunkCache;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Replaces MultiDraw chunk rebuilding with a mesh that is built as data (either directly or through the async mesh
// prep worker) and then committed to the terrain renderer from rebuild().
@Mixin(ChunkRendererMultiDraw.class)
public abstract class ChunkRendererMultiDrawMixin extends ChunkRenderer implements AsyncMultiDrawRebuildAccess {
    /**
     * Static, so every section renderer instance shares this one worker for captures, submissions,
     * polling and the statistics the getters below report.
     */
    @Unique
    private static final AsyncMultiDrawMeshPrep chandlersoptimizations$asyncMeshPrep = AsyncMultiDrawMeshPrep.shared();

    @Shadow
    @Final
    public TerrainRendererMultiDraw terrainRenderer;

    /**
     * Static scratch buffer shared by every instance, holding local block indices of translucent
     * blocks between the two passes of buildMeshData. It starts at 4096 entries for a 16x16x16
     * section and only grows, so one build at a time may use it.
     */
    @Unique
    private static int[] chandlersoptimizations$passOneCandidates = new int[16 * 16 * 16];

    /**
     * Set through the access interface; when false, the async path is skipped entirely and any
     * in-progress incremental capture is released.
     */
    @Unique
    private boolean chandlersoptimizations$asyncMeshDeferralAllowed;

    /**
     * When false and no result is pending, the rebuild is deferred instead of starting a capture
     * or building synchronously.
     */
    @Unique
    private boolean chandlersoptimizations$asyncMeshCaptureAllowed;

    /**
     * Forwarded to the worker's admission check, to the capture start and to the submission.
     */
    @Unique
    private boolean chandlersoptimizations$asyncMeshUrgent;

    /**
     * Cleared at the start of each rebuild and set only by deferAsyncMeshRebuild, so
     * wasAsyncMeshRebuildDeferred reports whether the latest rebuild returned without committing a
     * mesh.
     */
    @Unique
    private boolean chandlersoptimizations$asyncMeshRebuildDeferred;

    /**
     * Generation id returned by submitForConsumption; 0 means nothing is pending, and every
     * pending check in this class tests against 0.
     */
    @Unique
    private long chandlersoptimizations$pendingAsyncMeshGeneration;

    /**
     * This and the fields down to the lightmap coordinate form the snapshot taken when a capture
     * is submitted; isPendingAsyncMeshCurrent compares it with live state before a polled result
     * is used.
     */
    @Unique
    private long chandlersoptimizations$pendingAsyncMeshDirtyVersion;

    @Unique
    private World chandlersoptimizations$pendingAsyncMeshWorld;

    @Unique
    private int chandlersoptimizations$pendingAsyncMeshPosX;

    @Unique
    private int chandlersoptimizations$pendingAsyncMeshPosY;

    @Unique
    private int chandlersoptimizations$pendingAsyncMeshPosZ;

    @Unique
    private int chandlersoptimizations$pendingAsyncMeshSkyDarken;

    @Unique
    private boolean chandlersoptimizations$pendingAsyncMeshLightmapEnabled;

    /**
     * Holds the full-light lightmap coordinate only when the lightmap was enabled at submission,
     * otherwise 0, and is compared only while the lightmap is enabled.
     */
    @Unique
    private int chandlersoptimizations$pendingAsyncMeshLightmapCoordinate;

    /**
     * Capture still being advanced across rebuilds; non-null means one is underway, which also
     * lets canScheduleAsyncMesh skip the worker's admission check.
     */
    @Unique
    private AsyncMultiDrawMeshPrep.IncrementalCapture chandlersoptimizations$incrementalCapture;

    /**
     * Snapshot taken when the incremental capture began, with the fields below it;
     * isIncrementalCaptureCurrent compares them with live state on each later rebuild.
     */
    @Unique
    private long chandlersoptimizations$incrementalCaptureDirtyVersion;

    @Unique
    private World chandlersoptimizations$incrementalCaptureWorld;

    @Unique
    private int chandlersoptimizations$incrementalCapturePosX;

    @Unique
    private int chandlersoptimizations$incrementalCapturePosY;

    @Unique
    private int chandlersoptimizations$incrementalCapturePosZ;

    @Unique
    private int chandlersoptimizations$incrementalCaptureSkyDarken;

    @Unique
    private boolean chandlersoptimizations$incrementalCaptureLightmapEnabled;

    @Unique
    private int chandlersoptimizations$incrementalCaptureLightmapCoordinate;

    /**
     * Present only so the class compiles against ChunkRenderer's constructor; nothing in this
     * class calls it.
     */
    private ChunkRendererMultiDrawMixin(World world, List<TileEntity> globalRenderableTileEntities, int x, int y, int z, int size, int lists) {
        super(world, globalRenderableTileEntities, x, y, z, size, lists);
    }

    /**
     * @reason Build the chunk mesh as data before committing it to the terrain renderer.
     */
    @Override
    @Overwrite
    public void rebuild() {
        // Reset before anything else so an early return for a clean section, or a synchronous
        // build, never reports the previous call's deferral.
        chandlersoptimizations$asyncMeshRebuildDeferred = false;
        if (!dirty) {
            return;
        }

        // The start time covers polling, building and upload; recordRebuildTiming later splits off
        // the upload share.
        long rebuildStartNanos = System.nanoTime();
        // Null with the deferred flag set means wait for the worker, and null without it means
        // build synchronously right now.
        MultiDrawChunkMesh mesh = chandlersoptimizations$tryConsumeOrScheduleAsyncMesh();
        // Deferred: nothing is committed, updates is not incremented and dirty is left as it is,
        // so the section comes back through rebuild later.
        if (chandlersoptimizations$asyncMeshRebuildDeferred) {
            return;
        }
        if (mesh == null) {
            mesh = chandlersoptimizations$buildMeshData();
        }

        // Counted once per committed mesh, whether it came from the worker or the synchronous
        // build.
        this.updates++;
        long uploadTimeNanos;
        // The finally block releases the mesh's staging buffers after the commit, even when the
        // commit throws.
        try {
            uploadTimeNanos = chandlersoptimizations$commitMeshData(mesh);
        } finally {
            mesh.releaseStagingBuffers();
        }

        // Runs after every commit, in addition to the call at the start of buildMeshData.
        chandlersoptimizations$asyncMeshPrep.drainCompletedComparisons();
        chandlersoptimizations$recordRebuildTiming(rebuildStartNanos, uploadTimeNanos);
    }

    @Override
    public void chandlersoptimizations$setAsyncMeshDeferralAllowed(boolean allowed) {
        this.chandlersoptimizations$asyncMeshDeferralAllowed = allowed;
    }

    @Override
    public void chandlersoptimizations$setAsyncMeshCaptureAllowed(boolean allowed) {
        this.chandlersoptimizations$asyncMeshCaptureAllowed = allowed;
    }

    @Override
    public void chandlersoptimizations$setAsyncMeshUrgent(boolean urgent) {
        this.chandlersoptimizations$asyncMeshUrgent = urgent;
    }

    /**
     * Drops a submitted result and any capture in progress. Returns true if either existed, so
     * with only a capture underway it releases that capture and still returns true.
     */
    @Override
    public boolean chandlersoptimizations$cancelPendingAsyncMesh() {
        boolean cancelled = false;
        if (this.chandlersoptimizations$pendingAsyncMeshGeneration != 0L) {
            this.chandlersoptimizations$asyncMeshPrep.discardConsumptionResult(this.chandlersoptimizations$pendingAsyncMeshGeneration);
            this.chandlersoptimizations$clearPendingAsyncMesh();
            cancelled = true;
        }
        if (this.chandlersoptimizations$cancelIncrementalCapture()) {
            cancelled = true;
        }
        this.chandlersoptimizations$asyncMeshRebuildDeferred = false;
        return cancelled;
    }

    /**
     * Cancels only the incremental capture; a result already submitted to the worker stays
     * pending.
     */
    @Override
    public boolean chandlersoptimizations$cancelIncrementalAsyncMeshCapture() {
        return chandlersoptimizations$cancelIncrementalCapture();
    }

    @Override
    public boolean chandlersoptimizations$wasAsyncMeshRebuildDeferred() {
        return this.chandlersoptimizations$asyncMeshRebuildDeferred;
    }

    @Override
    public boolean chandlersoptimizations$hasPendingAsyncMesh() {
        return this.chandlersoptimizations$pendingAsyncMeshGeneration != 0L;
    }

    /**
     * A section may have only one submission in flight. If it already holds a capture, it can keep
     * advancing that capture without asking the worker for a new slot.
     */
    @Override
    public boolean chandlersoptimizations$canScheduleAsyncMesh(boolean urgent) {
        return this.chandlersoptimizations$pendingAsyncMeshGeneration == 0L
                && (this.chandlersoptimizations$incrementalCapture != null
                || chandlersoptimizations$asyncMeshPrep.canAcceptConsumptionCapture(urgent));
    }

    @Override
    public boolean chandlersoptimizations$isAsyncMeshPipelineStalled() {
        return chandlersoptimizations$asyncMeshPrep.isConsumptionPipelineStalled();
    }

    /**
     * Injected at HEAD so the old section's worker result and capture are dropped before reset
     * runs. All three permission flags are turned off until the caller enables them again.
     */
    @Inject(method = "reset", at = @At("HEAD"))
    private void chandlersoptimizations$cancelPendingMeshOnReset(CallbackInfo ci) {
        if (this.chandlersoptimizations$pendingAsyncMeshGeneration != 0L) {
            this.chandlersoptimizations$asyncMeshPrep.discardConsumptionResult(this.chandlersoptimizations$pendingAsyncMeshGeneration);
            this.chandlersoptimizations$clearPendingAsyncMesh();
        }
        this.chandlersoptimizations$cancelIncrementalCapture();
        this.chandlersoptimizations$asyncMeshRebuildDeferred = false;
        this.chandlersoptimizations$asyncMeshDeferralAllowed = false;
        this.chandlersoptimizations$asyncMeshCaptureAllowed = false;
        this.chandlersoptimizations$asyncMeshUrgent = false;
    }

    /**
     * These getters report the shared worker's totals, not figures for this section.
     */
    @Override
    public int chandlersoptimizations$getAsyncMeshPendingBuilds() {
        return chandlersoptimizations$asyncMeshPrep.pendingBuildCount();
    }

    @Override
    public int chandlersoptimizations$getAsyncMeshCompletedBuilds() {
        return chandlersoptimizations$asyncMeshPrep.completedConsumptionCount();
    }

    @Override
    public int chandlersoptimizations$getAsyncMeshAvailableSlots() {
        return chandlersoptimizations$asyncMeshPrep.availableConsumptionSlots();
    }

    @Override
    public boolean chandlersoptimizations$isAsyncMeshWorkerBusy() {
        return chandlersoptimizations$asyncMeshPrep.isWorkerBusy();
    }

    /**
     * Decides this rebuild's source. A ready and still-current worker result is returned as the
     * mesh. A stale result is discarded, then the code either starts again or defers. Otherwise it
     * advances or begins a capture and submits it once finished, deferring while work is
     * outstanding. Any refusal or unsafe data returns null without deferring, which makes rebuild
     * build synchronously.
     */
    @Unique
    private MultiDrawChunkMesh chandlersoptimizations$tryConsumeOrScheduleAsyncMesh() {
        // Disabled: the capture is released so it is not held across calls, and null without
        // deferral makes rebuild build synchronously.
        if (!this.chandlersoptimizations$asyncMeshDeferralAllowed || !chandlersoptimizations$asyncMeshPrep.isConsumptionEnabled()) {
            this.chandlersoptimizations$cancelIncrementalCapture();
            return null;
        }

        if (this.chandlersoptimizations$pendingAsyncMeshGeneration != 0L) {
            // The result was produced for a different world, position, sky darkness, dirty version
            // or lightmap state, so it is discarded.
            if (!chandlersoptimizations$isPendingAsyncMeshCurrent()) {
                chandlersoptimizations$asyncMeshPrep.discardConsumptionResult(this.chandlersoptimizations$pendingAsyncMeshGeneration);
                this.chandlersoptimizations$clearPendingAsyncMesh();
                ClientProfilerState.recordAsyncMeshPrepConsumption(false, true, true, false);
                // After discarding, the code continues to start a fresh capture in this call when
                // the worker has room; otherwise it defers.
                if (!chandlersoptimizations$asyncMeshPrep.canAcceptConsumptionCapture(this.chandlersoptimizations$asyncMeshUrgent)) {
                    this.chandlersoptimizations$deferAsyncMeshRebuild();
                    return null;
                }
            } else {
                // Returns null while the worker has not finished this generation.
                AsyncMultiDrawMeshPrep.ConsumptionResult result = chandlersoptimizations$asyncMeshPrep.pollConsumptionResult(this.chandlersoptimizations$pendingAsyncMeshGeneration);
                if (result == null) {
                    chandlersoptimizations$deferAsyncMeshRebuild();
                    return null;
                }
                // The generation is cleared before the checks, so its owner registration is
                // released whether or not the result is used.
                this.chandlersoptimizations$clearPendingAsyncMesh();
                boolean failed = !result.isComplete();
                ClientProfilerState.recordAsyncMeshPrepWorkerCompleted(result.workerNanos(), result.candidateCount(), failed);
                // A failed or unsafe result is released and the section is built synchronously in
                // this same call.
                if (failed || !result.isSafeForConsumption()) {
                    result.release();
                    ClientProfilerState.recordAsyncMeshPrepConsumption(false, true, false, !failed);
                    return null;
                }
                ClientProfilerState.recordAsyncMeshPrepConsumption(true, false, false, false);
                // rebuild releases this mesh's staging buffers after committing it.
                return result.mesh();
            }
        }

        // Nothing is pending and captures are not allowed, so the rebuild waits instead of
        // building synchronously.
        if (!this.chandlersoptimizations$asyncMeshCaptureAllowed) {
            chandlersoptimizations$deferAsyncMeshRebuild();
            return null;
        }

        // A capture begun before the section's state changed is released, and a new one is started
        // further down in the same call.
        if (this.chandlersoptimizations$incrementalCapture != null
                && !chandlersoptimizations$isIncrementalCaptureCurrent()) {
            this.chandlersoptimizations$cancelIncrementalCapture();
            ClientProfilerState.recordAsyncMeshPrepConsumption(false, true, true, false);
        }
        if (this.chandlersoptimizations$incrementalCapture == null) {
            // A null result means the worker refused the capture, so the section is built
            // synchronously now.
            this.chandlersoptimizations$incrementalCapture = chandlersoptimizations$tryBeginIncrementalAsyncMeshCapture();
            if (this.chandlersoptimizations$incrementalCapture == null) {
                ClientProfilerState.recordAsyncMeshPrepConsumption(false, true, false, false);
                return null;
            }
            // The snapshot is taken right after the capture begins, so later calls can detect
            // changes made while it advances.
            chandlersoptimizations$rememberIncrementalCaptureState();
        }

        // Returns null until the capture is complete; the rebuild defers, and the next call
        // resumes from this same object.
        AsyncMultiDrawMeshPrep.Capture capture = this.chandlersoptimizations$incrementalCapture.advance();
        if (capture == null) {
            chandlersoptimizations$deferAsyncMeshRebuild();
            return null;
        }
        // The fields are cleared without release, so cancelIncrementalCapture will neither release
        // this finished capture nor record it as cancelled.
        this.chandlersoptimizations$incrementalCapture = null;
        this.chandlersoptimizations$incrementalCaptureWorld = null;
        if (!capture.isSafeForConsumption()) {
            capture.release();
            ClientProfilerState.recordAsyncMeshPrepConsumption(false, true, false, true);
            return null;
        }

        // A generation of 0 means the worker rejected the submission.
        long generation = chandlersoptimizations$asyncMeshPrep.submitForConsumption(capture, this.chandlersoptimizations$asyncMeshUrgent);
        if (generation == 0L) {
            ClientProfilerState.recordAsyncMeshPrepConsumption(false, true, false, false);
            return null;
        }
        // The owner is registered and the snapshot is taken before deferring; the result is polled
        // on a later rebuild.
        chandlersoptimizations$rememberPendingAsyncMesh(generation);
        chandlersoptimizations$deferAsyncMeshRebuild();
        return null;
    }

    /**
     * Passes the same region-local translation that startDrawing applies and the full-light
     * lightmap coordinate (0 when the lightmap is off), so the worker sees the same parameters the
     * synchronous path uses.
     */
    @Unique
    private AsyncMultiDrawMeshPrep.IncrementalCapture chandlersoptimizations$tryBeginIncrementalAsyncMeshCapture() {
        RenderRegion region = this.terrainRenderer.getRenderRegionAtBlockPos(this.posX, this.posZ);
        boolean lightmapEnabled = LightmapHelper.isLightmapEnabled();
        return chandlersoptimizations$asyncMeshPrep.tryBeginIncrementalConsumptionCapture(
                this.world,
                this.posX,
                this.posY,
                this.posZ,
                this.sizeX,
                this.sizeY,
                this.sizeZ,
                -(region.posX << RenderRegion.SHIFT),
                -(region.posZ << RenderRegion.SHIFT),
                lightmapEnabled,
                lightmapEnabled ? LightmapHelper.getLightmapCoord(15, 15) : 0,
                this.chandlersoptimizations$asyncMeshUrgent
        );
    }

    /**
     * Reads this.world.skyDarken, so the caller must have a non-null world; in practice the call
     * follows a successful capture start for that world.
     */
    @Unique
    private void chandlersoptimizations$rememberIncrementalCaptureState() {
        this.chandlersoptimizations$incrementalCaptureDirtyVersion = ((AsyncMultiDrawRendererVersionAccess) this)
                .chandlersoptimizations$getDirtyVersion();
        this.chandlersoptimizations$incrementalCaptureWorld = this.world;
        this.chandlersoptimizations$incrementalCapturePosX = this.posX;
        this.chandlersoptimizations$incrementalCapturePosY = this.posY;
        this.chandlersoptimizations$incrementalCapturePosZ = this.posZ;
        this.chandlersoptimizations$incrementalCaptureSkyDarken = this.world.skyDarken;
        this.chandlersoptimizations$incrementalCaptureLightmapEnabled = LightmapHelper.isLightmapEnabled();
        this.chandlersoptimizations$incrementalCaptureLightmapCoordinate =
                this.chandlersoptimizations$incrementalCaptureLightmapEnabled
                ? LightmapHelper.getLightmapCoord(15, 15) : 0;
    }

    /**
     * Any mismatch returns false. For example, skyDarken was 0 at capture and is 3 now, or the
     * dirty version moved on. The lightmap coordinate is compared only while the lightmap is
     * enabled, because 0 is stored otherwise.
     */
    @Unique
    private boolean chandlersoptimizations$isIncrementalCaptureCurrent() {
        if (this.world == null
                || this.world != this.chandlersoptimizations$incrementalCaptureWorld
                || this.posX != this.chandlersoptimizations$incrementalCapturePosX
                || this.posY != this.chandlersoptimizations$incrementalCapturePosY
                || this.posZ != this.chandlersoptimizations$incrementalCapturePosZ
                || this.world.skyDarken != this.chandlersoptimizations$incrementalCaptureSkyDarken
                || ((AsyncMultiDrawRendererVersionAccess) this).chandlersoptimizations$getDirtyVersion()
                != this.chandlersoptimizations$incrementalCaptureDirtyVersion) {
            return false;
        }
        boolean lightmapEnabled = LightmapHelper.isLightmapEnabled();
        return lightmapEnabled == this.chandlersoptimizations$incrementalCaptureLightmapEnabled
                && (!lightmapEnabled
                || LightmapHelper.getLightmapCoord(15, 15) == this.chandlersoptimizations$incrementalCaptureLightmapCoordinate);
    }

    /**
     * Returns whether a capture existed. The world reference is dropped with it, and only actual
     * cancellations are counted by the profiler.
     */
    @Unique
    private boolean chandlersoptimizations$cancelIncrementalCapture() {
        if (this.chandlersoptimizations$incrementalCapture == null) {
            return false;
        }
        this.chandlersoptimizations$incrementalCapture.release();
        this.chandlersoptimizations$incrementalCapture = null;
        this.chandlersoptimizations$incrementalCaptureWorld = null;
        ClientProfilerState.recordAsyncMeshPrepSnapshotCancelled();
        return true;
    }

    /**
     * Registers this section as the owner of the generation with the worker; clearPendingAsyncMesh
     * later releases that registration.
     */
    @Unique
    private void chandlersoptimizations$rememberPendingAsyncMesh(long generation) {
        this.chandlersoptimizations$pendingAsyncMeshGeneration = generation;
        chandlersoptimizations$asyncMeshPrep.registerConsumptionOwner(generation);
        this.chandlersoptimizations$pendingAsyncMeshDirtyVersion = ((AsyncMultiDrawRendererVersionAccess) this)
                .chandlersoptimizations$getDirtyVersion();
        this.chandlersoptimizations$pendingAsyncMeshWorld = this.world;
        this.chandlersoptimizations$pendingAsyncMeshPosX = this.posX;
        this.chandlersoptimizations$pendingAsyncMeshPosY = this.posY;
        this.chandlersoptimizations$pendingAsyncMeshPosZ = this.posZ;
        this.chandlersoptimizations$pendingAsyncMeshSkyDarken = this.world.skyDarken;
        this.chandlersoptimizations$pendingAsyncMeshLightmapEnabled = LightmapHelper.isLightmapEnabled();
        this.chandlersoptimizations$pendingAsyncMeshLightmapCoordinate =
                this.chandlersoptimizations$pendingAsyncMeshLightmapEnabled
                ? LightmapHelper.getLightmapCoord(15, 15) : 0;
    }

    /**
     * Uses the same rules as isIncrementalCaptureCurrent, applied to the snapshot of the submitted
     * capture.
     */
    @Unique
    private boolean chandlersoptimizations$isPendingAsyncMeshCurrent() {
        if (this.world == null
                || this.world != this.chandlersoptimizations$pendingAsyncMeshWorld
                || this.posX != this.chandlersoptimizations$pendingAsyncMeshPosX
                || this.posY != this.chandlersoptimizations$pendingAsyncMeshPosY
                || this.posZ != this.chandlersoptimizations$pendingAsyncMeshPosZ
                || this.world.skyDarken != this.chandlersoptimizations$pendingAsyncMeshSkyDarken
                || ((AsyncMultiDrawRendererVersionAccess) this).chandlersoptimizations$getDirtyVersion()
                != this.chandlersoptimizations$pendingAsyncMeshDirtyVersion) {
            return false;
        }
        boolean lightmapEnabled = LightmapHelper.isLightmapEnabled();
        return lightmapEnabled == this.chandlersoptimizations$pendingAsyncMeshLightmapEnabled
                && (!lightmapEnabled
                || LightmapHelper.getLightmapCoord(15, 15) == this.chandlersoptimizations$pendingAsyncMeshLightmapCoordinate);
    }

    /**
     * Releases the owner registration before zeroing the id, so the worker is told which
     * generation is no longer owned; the world reference is dropped too.
     */
    @Unique
    private void chandlersoptimizations$clearPendingAsyncMesh() {
        chandlersoptimizations$asyncMeshPrep.releaseConsumptionOwner(this.chandlersoptimizations$pendingAsyncMeshGeneration);
        this.chandlersoptimizations$pendingAsyncMeshGeneration = 0L;
        this.chandlersoptimizations$pendingAsyncMeshWorld = null;
    }

    @Unique
    private void chandlersoptimizations$deferAsyncMeshRebuild() {
        this.chandlersoptimizations$asyncMeshRebuildDeferred = true;
        ClientProfilerState.recordAsyncMeshPrepDeferred();
    }

    /**
     * Synchronous build. It walks the section in y, z, x order and renders solid blocks
     * immediately. Translucent block indices are collected and rendered in a second batch, and
     * both passes plus tile entities and the lit flag are wrapped into a mesh. When the worker
     * asks for it, each block and the finished mesh are also recorded into a capture.
     */
    @Unique
    private MultiDrawChunkMesh chandlersoptimizations$buildMeshData() {
        chandlersoptimizations$asyncMeshPrep.drainCompletedComparisons();
        int minX = this.posX;
        int minY = this.posY;
        int minZ = this.posZ;
        int maxX = this.posX + this.sizeX;
        int maxY = this.posY + this.sizeY;
        int maxZ = this.posZ + this.sizeZ;

        // Reset before rendering and read back into the mesh as skyLit after both passes, so it
        // cannot carry over from a previous build.
        Chunk.isLit = false;

        // The cache extends one block past the section on every side, so lookups of neighbours of
        // edge blocks stay inside it.
        ChunkCache chunkCache = new ChunkCache(this.world, minX - 1, minY - 1, minZ - 1, maxX + 1, maxY + 1, maxZ + 1);
        RenderBlocks renderBlocks = new RenderBlocks(chunkCache);
        // Global render state; the pushed BlockRenderContext is closed in the finally block, even
        // if rendering throws.
        BlockModel.setRenderBlocks(renderBlocks);

        BlockRenderContext.Scope renderContext = BlockRenderContext.push(renderBlocks);
        try {
            TessellatorStandard tessellator = (TessellatorStandard) Tessellator.instance;
            BlockModelDispatcher blockModelDispatcher = BlockModelDispatcher.getInstance();
            Block<?>[] blocksList = Blocks.blocksList;
            boolean[] tileEntityBlocks = Blocks.isEntityTile;
            List<TileEntity> meshTileEntities = new ArrayList<>();
            // For a 16x16x16 section this is 4096, the capacity the translucent-index buffer must
            // reach.
            int blockCount = this.sizeX * this.sizeY * this.sizeZ;
            AsyncMultiDrawMeshPrep.Capture meshPrepCapture = null;
            // This capture only records blocks and the finished mesh for the worker; the mesh
            // returned from here is always built on this thread.
            if (chandlersoptimizations$asyncMeshPrep.shouldCapture()) {
                RenderRegion meshPrepRegion = this.terrainRenderer.getRenderRegionAtBlockPos(this.posX, this.posZ);
                boolean meshPrepLightmapEnabled = LightmapHelper.isLightmapEnabled();
                meshPrepCapture = chandlersoptimizations$asyncMeshPrep.tryBeginCapture(
                        this.world,
                        minX,
                        minY,
                        minZ,
                        this.sizeX,
                        this.sizeY,
                        this.sizeZ,
                        -(meshPrepRegion.posX << RenderRegion.SHIFT),
                        -(meshPrepRegion.posZ << RenderRegion.SHIFT),
                        meshPrepLightmapEnabled,
                        meshPrepLightmapEnabled ? LightmapHelper.getLightmapCoord(15, 15) : 0
                );
            }
            // Unused slots may hold stale indices; only the first passOneCandidateCount entries
            // are read.
            int[] passOneCandidates = chandlersoptimizations$ensurePassOneCapacity(blockCount);
            int passOneCandidateCount = 0;
            boolean hasRenderedSolidBlock = false;
            // Solid drawing starts lazily, so a section without solid blocks leaves solidData null
            // and never starts a tessellator batch for that pass.
            boolean hasStartedSolidDrawing = false;
            VertexData solidData = null;
            VertexData translucentData = null;

            for (int y = minY; y < maxY; y++) {
                int localY = y - minY;
                for (int z = minZ; z < maxZ; z++) {
                    int localZ = z - minZ;
                    for (int x = minX; x < maxX; x++) {
                        // Ids of 0 or less are skipped without tile-entity, capture or render
                        // handling.
                        int blockId = chunkCache.getBlockId(x, y, z);
                        if (blockId <= 0) {
                            continue;
                        }

                        // Tile entities are collected whatever render layer their block uses, as
                        // long as a renderer exists for them.
                        if (tileEntityBlocks[blockId]) {
                            TileEntity tileEntity = chunkCache.getTileEntity(x, y, z);
                            if (tileEntity != null && TileEntityRenderDispatcher.instance.hasRenderer(tileEntity)) {
                                meshTileEntities.add(tileEntity);
                            }
                        }

                        BlockModel<?> model = blockModelDispatcher.getDispatch(blocksList[blockId]);
                        int blockRenderPass = model.renderLayer();
                        if (meshPrepCapture != null) {
                            int localX = x - minX;
                            // Index in y-major, then z, then x order; in a 16x16x16 section, local
                            // (x=2, y=1, z=3) gives (1*16+3)*16+2 = 306.
                            int localIndex = (localY * this.sizeZ + localZ) * this.sizeX + localX;
                            meshPrepCapture.recordBlock(localIndex, blockId, blockRenderPass);
                        }
                        // Only layers 0 and 1 are rendered; a block on any other layer is still
                        // recorded in the capture but produces no geometry.
                        if (blockRenderPass == 0) {
                            if (!hasStartedSolidDrawing) {
                                hasStartedSolidDrawing = true;
                                this.chandlersoptimizations$startDrawing(tessellator);
                            }
                            // renderBlock reports whether it emitted geometry; the OR keeps the
                            // flag true once any solid block drew something.
                            hasRenderedSolidBlock |= BlockRenderContext.renderBlock(tessellator, renderBlocks, model, x, y, z);
                        } else if (blockRenderPass == 1) {
                            // Translucent blocks are rendered in a second pass after all solid blocks.
                            int localX = x - minX;
                            passOneCandidates[passOneCandidateCount++] = (localY * this.sizeZ + localZ) * this.sizeX + localX;
                        }
                    }
                }
            }

            // The translation is reset after each finished pass, so the next batch and later users
            // of the shared tessellator do not inherit the region offset.
            if (hasStartedSolidDrawing) {
                solidData = MultiDrawVertexData.finishMeshPass(tessellator);
                tessellator.setTranslation(0.0, 0.0, 0.0);
            }

            if (passOneCandidateCount > 0) {
                boolean hasRenderedTranslucentBlock = false;
                this.chandlersoptimizations$startDrawing(tessellator);
                for (int i = 0; i < passOneCandidateCount; i++) {
                    int localIndex = passOneCandidates[i];
                    // Reverses the index: 306 % 16 = 2 gives x, 306 / 16 = 19, 19 % 16 = 3 gives
                    // z, and 19 / 16 = 1 gives y.
                    int x = minX + localIndex % this.sizeX;
                    int yz = localIndex / this.sizeX;
                    int z = minZ + yz % this.sizeZ;
                    int y = minY + yz / this.sizeZ;
                    // Only the index was stored, so the id is read again from the cache and the
                    // layer check is repeated before rendering.
                    int blockId = chunkCache.getBlockId(x, y, z);
                    if (blockId <= 0) {
                        continue;
                    }

                    BlockModel<?> model = blockModelDispatcher.getDispatch(blocksList[blockId]);
                    if (model.renderLayer() == 1) {
                        hasRenderedTranslucentBlock |= BlockRenderContext.renderBlock(tessellator, renderBlocks, model, x, y, z);
                    }
                }

                translucentData = MultiDrawVertexData.finishMeshPass(tessellator);
                tessellator.setTranslation(0.0, 0.0, 0.0);

                return this.chandlersoptimizations$finishCapturedMesh(new MultiDrawChunkMesh(
                        solidData,
                        translucentData,
                        hasRenderedSolidBlock,
                        hasRenderedTranslucentBlock,
                        meshTileEntities,
                        Chunk.isLit
                ), meshPrepCapture);
            }

            // No translucent candidates: the translucent data stays null and its rendered flag is
            // false, so commit skips that pass.
            return this.chandlersoptimizations$finishCapturedMesh(new MultiDrawChunkMesh(
                    solidData,
                    null,
                    hasRenderedSolidBlock,
                    false,
                    meshTileEntities,
                    Chunk.isLit
            ), meshPrepCapture);
        } finally {
            renderContext.close();
        }
    }

    /**
     * Order matters. Old tile entities are copied before the list is cleared, chunkDeleted removes
     * the section's previous data before either pass is uploaded, and compiled is set last. The
     * return value is the summed upload time of the passes actually committed.
     */
    @Unique
    private long chandlersoptimizations$commitMeshData(MultiDrawChunkMesh mesh) {
        ChunkRendererMultiDraw self = (ChunkRendererMultiDraw)(Object)this;
        TessellatorStandard tessellator = (TessellatorStandard)Tessellator.instance;
        long uploadTimeNanos = 0L;
        // The copy is needed because renderableBlockEntities is cleared below;
        // syncGlobalTileEntities uses it to compute what changed.
        boolean hadSpecialTileEntities = !this.renderableBlockEntities.isEmpty();
        HashSet<TileEntity> lastSpecialTileEntities = hadSpecialTileEntities
                ? new HashSet<TileEntity>(this.renderableBlockEntities)
                : null;

        this.terrainRenderer.chunkDeleted(self);
        if (mesh.solidData != null) {
            uploadTimeNanos += chandlersoptimizations$commitMeshPass(self, tessellator, mesh.solidData, 0);
        }
        // The empty flags are only cleared here, and only for a pass that produced geometry; a
        // pass with data but no rendered block leaves its flag unchanged.
        if (mesh.hasRenderedSolidBlock) {
            this.empty[0] = false;
        }
        if (mesh.translucentData != null) {
            uploadTimeNanos += chandlersoptimizations$commitMeshPass(self, tessellator, mesh.translucentData, 1);
        }
        if (mesh.hasRenderedTranslucentBlock) {
            this.empty[1] = false;
        }

        this.renderableBlockEntities.clear();
        this.renderableBlockEntities.addAll(mesh.renderableBlockEntities);
        this.chandlersoptimizations$syncGlobalTileEntities(lastSpecialTileEntities);
        this.skyLit = mesh.skyLit;
        this.compiled = true;
        return uploadTimeNanos;
    }

    /**
     * Grows to exactly the required size when it is too small and never shrinks, returning the
     * shared static array.
     */
    @Unique
    private static int[] chandlersoptimizations$ensurePassOneCapacity(int requiredCapacity) {
        if (chandlersoptimizations$passOneCandidates.length < requiredCapacity) {
            chandlersoptimizations$passOneCandidates = new int[requiredCapacity];
        }
        return chandlersoptimizations$passOneCandidates;
    }

    /**
     * Temporarily installs the prebuilt vertex data as the tessellator's current drawing, so
     * chunkRendered uploads it as if it had just been drawn. The finally block restores the
     * previous data and drawing flag, and the elapsed time is clamped at 0.
     */
    @Unique
    private long chandlersoptimizations$commitMeshPass(ChunkRendererMultiDraw self, TessellatorStandard tessellator, VertexData vertexData, int renderPass) {
        VertexData previousData = tessellator.data;
        boolean previousDrawing = tessellator.drawing;
        long uploadStartNanos = System.nanoTime();
        try {
            tessellator.data = vertexData;
            tessellator.drawing = true;
            this.terrainRenderer.chunkRendered(self, tessellator, renderPass);
            return Math.max(0L, System.nanoTime() - uploadStartNanos);
        } finally {
            tessellator.data = previousData;
            tessellator.drawing = previousDrawing;
        }
    }

    @Unique
    private MultiDrawChunkMesh chandlersoptimizations$finishCapturedMesh(
            MultiDrawChunkMesh mesh,
            AsyncMultiDrawMeshPrep.Capture capture
    ) {
        if (capture != null) {
            capture.recordMesh(mesh);
        }
        // submit is called in both cases, passing either the filled capture or null.
        chandlersoptimizations$asyncMeshPrep.submit(capture);
        return mesh;
    }

    /**
     * Starts a quad batch with the region-local translation, the full-light lightmap coordinate
     * when enabled, opaque white colour and zero UV as starting vertex state.
     */
    @Unique
    private void chandlersoptimizations$startDrawing(TessellatorStandard tessellator) {
        tessellator.startDrawingQuads();
        RenderRegion region = this.terrainRenderer.getRenderRegionAtBlockPos(this.posX, this.posZ);
        // Offset vertices into the render region's local coordinate space.
        tessellator.setTranslation(
                -(region.posX << RenderRegion.SHIFT),
                0.0,
                -(region.posZ << RenderRegion.SHIFT)
        );
        if (LightmapHelper.isLightmapEnabled()) {
            tessellator.setLightmapCoord(LightmapHelper.getLightmapCoord(15, 15));
        }
        tessellator.setColorRGBA(255, 255, 255, 255);
        tessellator.setTextureUV(0.0, 0.0);
    }

    /**
     * Keeps globalRenderableBlockEntities in step with this section. For example, old {A, B} and
     * new {B, C} adds C and removes A. With no old set, all new entries are added, and with
     * neither, nothing changes.
     */
    @Unique
    private void chandlersoptimizations$syncGlobalTileEntities(HashSet<TileEntity> lastSpecialTileEntities) {
        if (lastSpecialTileEntities == null && this.renderableBlockEntities.isEmpty()) {
            return;
        }

        if (lastSpecialTileEntities == null) {
            this.globalRenderableBlockEntities.addAll(this.renderableBlockEntities);
            return;
        }

        // Entries in the new set that were absent before are added to the global list.
        HashSet<TileEntity> newSpecialTileEntities = new HashSet<TileEntity>(this.renderableBlockEntities);
        newSpecialTileEntities.removeAll(lastSpecialTileEntities);
        this.globalRenderableBlockEntities.addAll(newSpecialTileEntities);

        // Removing every current entry from the old copy leaves only those that disappeared, which
        // are then removed globally.
        for (TileEntity tileEntity : this.renderableBlockEntities) {
            lastSpecialTileEntities.remove(tileEntity);
        }
        this.globalRenderableBlockEntities.removeAll(lastSpecialTileEntities);
    }

    /**
     * Example: 5 ms total with 2 ms upload records 2 ms upload, 2 ms finalize and 3 ms other. The
     * clamps keep every figure at 0 or above.
     */
    @Unique
    private static void chandlersoptimizations$recordRebuildTiming(long rebuildStartNanos, long uploadTimeNanos) {
        long totalNanos = Math.max(0L, System.nanoTime() - rebuildStartNanos);
        long sanitizedUploadNanos = Math.max(0L, uploadTimeNanos);
        long cpuBuildNanos = Math.max(0L, totalNanos - sanitizedUploadNanos);
        // Upload time is reported for both the upload and finalize phases; the rest of the rebuild counts as other.
        ClientProfilerState.recordChunkUploadTime(sanitizedUploadNanos);
        ClientProfilerState.recordChunkFinalizeTime(sanitizedUploadNanos);
        ClientProfilerState.recordChunkOtherTime(cpuBuildNanos);
    }
}
