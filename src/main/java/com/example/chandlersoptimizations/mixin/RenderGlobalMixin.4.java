package com.example.chandlersoptimizations.mixin;

import com.example.chandlersoptimizations.client.ClientProfilerState;
import com.example.chandlersoptimizations.client.ClientToggleState;
import com.example.chandlersoptimizations.client.RenderGlobalDiscoveryAccess;
import com.example.chandlersoptimizations.client.chunk.ActiveFrustumCuller;
import com.example.chandlersoptimizations.client.chunk.ChunkUpdateCoordinator;
import com.example.chandlersoptimizations.client.chunk.FrustumSnapshot;
import com.example.chandlersoptimizations.client.chunk.IdleChunkWorkAccess;
import com.example.chandlersoptimizations.client.chunk.PrioritizedChunkScheduler;
import com.example.chandlersoptimizations.client.chunk.RendererUpdateQueue;
import com.example.chandlersoptimizations.client.terrain.AsyncMultiDrawRebuildAccess;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.render.RenderGlobal;
import net.minecraft.client.render.camera.ICamera;
import net.minecraft.client.render.culling.CameraFrustum;
import net.minecraft.client.render.culling.FrustumData;
import net.minecraft.client.render.terrain.ChunkRenderer;
import net.minecraft.core.util.phys.Vec3;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Mixin(RenderGlobal.class)
public abstract class RenderGlobalMixin
    implements RenderGlobalDiscoveryAccess, IdleChunkWorkAccess, ChunkUpdateCoordinator.Context {
    /**
     * Read once at class load, so changing the system property later has no effect. It is off
     * unless set to "true".
     */
    @Unique
    private static final boolean CHUNK_SCHEDULER_AUDIT_ENABLED =
        Boolean.parseBoolean(System.getProperty("chandlersoptimizations.chunkSchedulerAudit", "false"));

    @Shadow
    private ChunkRenderer[] chunkRenderers;

    @Shadow
    @Final
    private Minecraft mc;

    @Shadow
    private boolean occlusionEnabled;

    @Shadow
    private int frustumCheckOffset;

    @Shadow
    @Final
    public List<ChunkRenderer> chunkRenderersToUpdate;

    @Unique
    private final RendererUpdateQueue chandlersoptimizations$updateQueue = new RendererUpdateQueue();

    @Unique
    private final List<ChunkRenderer> chandlersoptimizations$terrainActiveChunkRenderers = new ArrayList<>();

    /**
     * Identity keys, used only for membership tests on terrain-active renderers in the queue
     * sweep.
     */
    @Unique
    private final IdentityHashMap<ChunkRenderer, Integer> chandlersoptimizations$terrainActiveChunkRendererIndices =
        new IdentityHashMap<>();

    @Unique
    private final ActiveFrustumCuller chandlersoptimizations$activeFrustumCuller =
        new ActiveFrustumCuller();

    @Unique
    private final PrioritizedChunkScheduler chandlersoptimizations$chunkScheduler =
        new PrioritizedChunkScheduler();

    /**
     * Cleared only when a cull pass changes some renderer's visible flag.
     */
    @Unique
    private boolean chandlersoptimizations$candidateCacheValid = false;

    @Unique
    private net.minecraft.client.render.culling.CameraFrustum chandlersoptimizations$lastFrustum = null;

    @Unique
    private float chandlersoptimizations$lastFrustumPartialTick = 0.0F;

    @Unique
    private FrustumSnapshot chandlersoptimizations$lastActiveFrustumSnapshot = null;

    /**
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
     * Starts true so the first call always culls in full. It is cleared after every optimized
     * pass.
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

    /**
     * Marks that the audit has never run. It is checked explicitly because now minus
     * Long.MIN_VALUE would overflow.
     */
    @Unique
    private long chandlersoptimizations$lastChunkSchedulerAuditNanos = Long.MIN_VALUE;

    /**
     * Active-frustum culling, skipped while the camera and frustum planes are unchanged,
     * followed by a frustum refresh of the queued renderers when build priority applies.
     */
    @Overwrite
    public void clipRenderersByFrustum(net.minecraft.client.render.culling.CameraFrustum frustum, float partialTicks) {
        // With the optimizations off, none of the cached camera, snapshot or count state is
        // updated.
        if (!ClientToggleState.areFrustumOptimizationsEnabled()) {
            chandlersoptimizations$clipRenderersByFrustumVanilla(frustum, partialTicks);
            return;
        }

        // Stored before the skip decision, so it always holds the latest frustum even when culling
        // is skipped.
        chandlersoptimizations$lastFrustum = frustum;
        chandlersoptimizations$lastFrustumPartialTick = partialTicks;

        int activeChecks = 0;
        int queueChecks = 0;
        int pruned = 0;
        int queueSwept = 0;
        boolean activeSetChanged = false;
        long snapshotNs = 0L;
        // With no active camera, the position falls back to the origin and the view vector is
        // null. A null view makes the stability check fail, so culling always runs.
        double cameraX = mc.activeCamera != null ? mc.activeCamera.getX(partialTicks) : 0.0D;
        double cameraY = mc.activeCamera != null ? mc.activeCamera.getY(partialTicks) : 0.0D;
        double cameraZ = mc.activeCamera != null ? mc.activeCamera.getZ(partialTicks) : 0.0D;
        net.minecraft.core.util.phys.Vec3 viewVector =
            mc.activeCamera != null ? mc.activeCamera.getViewVector(partialTicks) : null;
        // Skipping needs both an unchanged camera and frustum planes equal to the stored snapshot.
        // Either check alone can miss a change.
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
            activeResult = chandlersoptimizations$activeFrustumCuller.cull(activeSnapshot, occlusionEnabled);
            // The fallback loop below runs vanilla culling on every terrain-active renderer and
            // recomputes the same counts. Null entries are skipped and not counted.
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
                        // A renderer counts as onscreen only if it passes both the frustum and the
                        // occlusion test. The change flag below tracks only the frustum flag.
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
        // Advanced on every optimized call, including calls that skip culling.
        ++frustumCheckOffset;
        long activeNs = System.nanoTime() - activeStart;
        // Recorded after culling so the next call compares against the camera this cull used. A
        // null view is stored as NaN, which keeps the next call from skipping.
        chandlersoptimizations$rememberActiveFrustumCameraState(cameraX, cameraY, cameraZ, viewVector);
        chandlersoptimizations$forceFullActiveFrustumCheck = false;
        long queueStart = System.nanoTime();
        boolean frustumPriority = chandlersoptimizations$shouldApplyBuildFrustumPriority();
        chandlersoptimizations$chunkScheduler.setFrustumPriorityEnabled(frustumPriority);
        if (frustumPriority) {
            // The active snapshot is reused for the queue, including a stale-but-matching one when
            // culling was skipped. A new one is built only if it is missing or has no planes.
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
            // The swept total includes the scheduler's refreshed entries plus each non-null list
            // entry below.
            queueSwept += chandlersoptimizations$chunkScheduler.frustumRefreshChecked();
            for (ChunkRenderer chunkRenderer : chunkRenderersToUpdate) {
                if (chunkRenderer == null) {
                    continue;
                }
                queueSwept++;
                // Terrain-active renderers were already culled above, or are unchanged since the
                // last cull when the camera is stable. Only the rest are tested here.
                boolean inTerrain = chandlersoptimizations$terrainActiveChunkRendererIndices.containsKey(chunkRenderer);
                if (!inTerrain) {
                    if (queueSnapshot.hasPlanes()) {
                        ActiveFrustumCuller.updateRendererVisibility(
                            chunkRenderer,
                            ActiveFrustumCuller.testRenderer(queueSnapshot, chunkRenderer));
                    } else {
                        // Without snapshot planes, this falls back to the renderer's own cull.
                        chunkRenderer.cull(frustum, partialTicks);
                    }
                    queueChecks++;
                }
            }
        }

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
        ClientProfilerState.setFarthestRenderedDistanceChunks(
            Math.sqrt(chandlersoptimizations$activeFarthestVisibleDistanceSq) / 16.0D);
    }

    @Unique
    private double chandlersoptimizations$getRendererDistanceSquared(
        ChunkRenderer chunkRenderer,
        double cameraX,
        double cameraY,
        double cameraZ
    ) {
        // Measures to the centre of a 16-block section. For example, posX 32 with camera x 40
        // gives dx = 0.
        double dx = chunkRenderer.posX + 8.0D - cameraX;
        double dy = chunkRenderer.posY + 8.0D - cameraY;
        double dz = chunkRenderer.posZ + 8.0D - cameraZ;
        return dx * dx + dy * dy + dz * dz;
    }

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
        // A squared movement limit of 0.0001 means moving more than 0.01 blocks counts as a
        // change.
        if (dx * dx + dy * dy + dz * dz > 0.0001D) {
            return false;
        }
        double viewDx = viewVector.x - chandlersoptimizations$lastActiveFrustumViewX;
        double viewDy = viewVector.y - chandlersoptimizations$lastActiveFrustumViewY;
        double viewDz = viewVector.z - chandlersoptimizations$lastActiveFrustumViewZ;
        // A squared limit of 1e-8 allows a view-vector change of at most 1e-4.
        return viewDx * viewDx + viewDy * viewDy + viewDz * viewDz <= 0.00000001D;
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

    @Unique
    private boolean chandlersoptimizations$frustumPlanesMatchSnapshot(
        net.minecraft.client.render.culling.CameraFrustum frustum,
        FrustumSnapshot snapshot
    ) {
        // Missing data, fewer than 6 planes, or fewer than 4 values per plane counts as a
        // mismatch. That forces a full cull instead of a skip.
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
                // Each plane coefficient must be within 1e-7 of the snapshot value.
                if (Math.abs(values[value] - snapshot.planeValue(plane, value)) > 0.0000001D) {
                    return false;
                }
            }
        }
        return true;
    }

    @Unique
    private boolean chandlersoptimizations$queueRenderer(ChunkRenderer chunkRenderer) {
        // Uses queue source 0 and hole reason 1, the same values the audit uses.
        return chandlersoptimizations$queueRenderer(chunkRenderer, 0, 1);
    }

    @Unique
    private boolean chandlersoptimizations$queueRenderer(ChunkRenderer chunkRenderer, int queueSource, int holeReason) {
        return chandlersoptimizations$chunkScheduler.markDirty(chunkRenderer, queueSource, holeReason);
    }

    /**
     * Removes only the queue metadata. The renderer stays in chunkRenderersToUpdate.
     */
    @Unique
    private void chandlersoptimizations$dequeueRenderer(ChunkRenderer chunkRenderer) {
        chandlersoptimizations$updateQueue.removeQueuedMetadata(chunkRenderer);
    }

    @Unique
    private void chandlersoptimizations$clearRendererUpdateQueue() {
        // Each queued renderer must be cancelled and released before the list is cleared.
        // Otherwise the scheduler keeps holding entries that are no longer in the list.
        for (ChunkRenderer queued : chunkRenderersToUpdate) {
            chandlersoptimizations$cancelIncrementalCapture(queued);
            chandlersoptimizations$chunkScheduler.release(queued);
        }
        chandlersoptimizations$updateQueue.clearUpdateQueue(chunkRenderersToUpdate);
    }

    /**
     * Order matters. Priority and grid events are settled before the camera update, and a camera
     * change releases stale admissions before pruning and refilling. Urgent work is admitted
     * before closest work and then moved to the front of the list.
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
        // Urgent admissions are not bounded by the working-set target. The first failed admission
        // stops urgent intake for this call.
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
        // Unlike the urgent loop, a failed admission here is released and polling continues until
        // the target is reached or the scheduler is empty.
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
     * Returns false without touching the list if the update queue refuses the renderer. The caller
     * must then release it back to the scheduler.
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
     * Swap partition moves urgent renderers to the front while keeping their relative order.
     * Non-urgent order can change. For example, [A,u1,B,u2] becomes [u1,u2,B,A].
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

    @Unique
    private void chandlersoptimizations$auditChunkSchedulerIfEnabled() {
        // Runs only when the property is enabled, and at most once per second.
        if (!CHUNK_SCHEDULER_AUDIT_ENABLED || chunkRenderers == null) {
            return;
        }
        long now = System.nanoTime();
        if (chandlersoptimizations$lastChunkSchedulerAuditNanos != Long.MIN_VALUE
            && now - chandlersoptimizations$lastChunkSchedulerAuditNanos < 1_000_000_000L) {
            return;
        }
        long startedAt = now;
        int missing = 0;
        for (ChunkRenderer chunkRenderer : chunkRenderers) {
            // Re-marks renderers that are dirty but not tracked by the scheduler. The count of
            // such renderers is reported to the profiler.
            if (chunkRenderer == null || !chunkRenderer.dirty || chandlersoptimizations$chunkScheduler.contains(chunkRenderer)) {
                continue;
            }
            missing++;
            chandlersoptimizations$chunkScheduler.markDirty(chunkRenderer, 0, 1);
        }
        chandlersoptimizations$lastChunkSchedulerAuditNanos = now;
        ClientProfilerState.recordChunkSchedulerAudit(missing, System.nanoTime() - startedAt);
    }

    @Unique
    private void chandlersoptimizations$releaseFreshSchedulerAdmissions() {
        // Iterates backwards so removing by index does not skip entries.
        for (int i = chunkRenderersToUpdate.size() - 1; i >= 0; i--) {
            ChunkRenderer chunkRenderer = chunkRenderersToUpdate.get(i);
            AsyncMultiDrawRebuildAccess access =
                chunkRenderer instanceof AsyncMultiDrawRebuildAccess
                    ? (AsyncMultiDrawRebuildAccess) chunkRenderer
                    : null;
            // Renderers with a pending async mesh keep their slot. All others have their capture
            // cancelled and are removed from the list, the metadata and the scheduler.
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

}
