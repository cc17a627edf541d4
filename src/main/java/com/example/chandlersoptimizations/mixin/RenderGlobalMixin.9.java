package com.example.chandlersoptimizations.mixin;

import com.example.chandlersoptimizations.client.ClientProfilerState;
import com.example.chandlersoptimizations.client.RenderGlobalDiscoveryAccess;
import com.example.chandlersoptimizations.client.chunk.ActiveFrustumCuller;
import com.example.chandlersoptimizations.client.chunk.ChunkUpdateCoordinator;
import com.example.chandlersoptimizations.client.chunk.IdleChunkWorkAccess;
import com.example.chandlersoptimizations.client.terrain.LegacyTerrainBackend;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import net.minecraft.client.GLAllocation;
import net.minecraft.client.Minecraft;
import net.minecraft.client.render.DisplayList;
import net.minecraft.client.render.RenderGlobal;
import net.minecraft.client.render.culling.CameraFrustum;
import net.minecraft.client.render.terrain.ChunkRenderer;

import org.lwjgl.opengl.ARBOcclusionQuery;
import org.lwjgl.opengl.GL11;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Adds an incrementally maintained set of active terrain renderers to RenderGlobal, with metrics
 * and a distance-gated sorted snapshot. It also provides the legacy list-based render paths that
 * report to the client profiler.
 */
@Mixin(RenderGlobal.class)
public abstract class RenderGlobalMixin
    implements RenderGlobalDiscoveryAccess,
        IdleChunkWorkAccess,
        ChunkUpdateCoordinator.Context {
    @Shadow
    private ChunkRenderer[] sortedChunkRenderers;

    @Shadow
    private ChunkRenderer[] chunkRenderers;

    @Shadow
    @Final
    private Minecraft mc;

    @Shadow
    private boolean occlusionEnabled;

    @Shadow
    private IntBuffer glOcclusionQueryBase;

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

    /**
     * Insertion-ordered active renderers. The map below must always hold each one's current index.
     */
    @Unique private final List<ChunkRenderer> chandlersoptimizations$terrainActiveChunkRenderers = new ArrayList<>();
    /**
     * Keyed by identity, so renderer equality is never consulted.
     */
    @Unique private final IdentityHashMap<ChunkRenderer, Integer> chandlersoptimizations$terrainActiveChunkRendererIndices = new IdentityHashMap<>();
    @Unique private final ActiveFrustumCuller chandlersoptimizations$activeFrustumCuller = new ActiveFrustumCuller();
    /**
     * Snapshot of the active list, rebuilt only when dirty or after enough camera movement. Only
     * the first count entries are valid.
     */
    @Unique private ChunkRenderer[] chandlersoptimizations$sortedTerrainActiveChunkRenderers = new ChunkRenderer[0];
    @Unique private int chandlersoptimizations$sortedTerrainActiveChunkRendererCount = 0;
    @Unique private boolean chandlersoptimizations$terrainActiveOrderDirty = false;
    @Unique private int chandlersoptimizations$solidCandidateCount = 0;
    @Unique private LegacyTerrainBackend.OpaqueDrawPlan chandlersoptimizations$opaqueDrawPlan = null;
    @Unique private final LegacyTerrainBackend chandlersoptimizations$legacyTerrainBackend = new LegacyTerrainBackend();
    @Unique private float chandlersoptimizations$lastFrustumPartialTick = 0.0f;
    @Unique private int chandlersoptimizations$activeRenderableSections = 0;
    @Unique private int chandlersoptimizations$activeVisibleSections = 0;
    @Unique private int chandlersoptimizations$activeVisibleBelowY128 = 0;
    @Unique private double chandlersoptimizations$activeFarthestVisibleDistanceSq = 0.0D;
    /**
     * NaN marks that no camera position has been recorded yet.
     */
    @Unique private double chandlersoptimizations$lastTerrainOrderX = Double.NaN;
    @Unique private double chandlersoptimizations$lastTerrainOrderY = Double.NaN;
    @Unique private double chandlersoptimizations$lastTerrainOrderZ = Double.NaN;

    @Unique
    private boolean chandlersoptimizations$removeTerrainActiveRenderer(ChunkRenderer renderer) {
        // The list and the identity map mirror each other: the map holds each renderer's slot in
        // the list. A null result means the renderer was never active, so nothing else is touched.
        Integer storedIndex = chandlersoptimizations$terrainActiveChunkRendererIndices.remove(renderer);
        if (storedIndex == null) {
            return false;
        }

        int index = storedIndex.intValue();
        // This is a swap-remove. The last renderer moves into the freed slot and its stored index
        // is rewritten, so removal costs O(1) but list order is not kept.
        int lastIndex = chandlersoptimizations$terrainActiveChunkRenderers.size() - 1;
        ChunkRenderer lastRenderer = chandlersoptimizations$terrainActiveChunkRenderers.remove(lastIndex);
        // When the removed renderer was itself last, its slot is already gone and no entry needs
        // moving.
        if (index < lastIndex) {
            chandlersoptimizations$terrainActiveChunkRenderers.set(index, lastRenderer);
            chandlersoptimizations$terrainActiveChunkRendererIndices.put(lastRenderer, index);
        }
        chandlersoptimizations$activeFrustumCuller.remove(renderer);
        chandlersoptimizations$removeActiveRendererMetrics(renderer);
        return true;
    }

    @Unique
    private void chandlersoptimizations$addActiveRendererMetrics(ChunkRenderer renderer) {
        // Every added renderer counts as renderable, including null or hidden ones. Only visible,
        // unoccluded ones reach the counts below.
        chandlersoptimizations$activeRenderableSections++;
        if (renderer == null || !renderer.visible || !renderer.occlusionVisible) {
            return;
        }

        chandlersoptimizations$activeVisibleSections++;
        if (renderer.posY < 128) {
            chandlersoptimizations$activeVisibleBelowY128++;
        }
        // Distance uses the partial tick of the last frustum pass. Without a camera, the farthest
        // distance is left unchanged.
        if (this.mc.activeCamera != null) {
            double distanceSq = this.chandlersoptimizations$getRendererDistanceSquared(
                renderer,
                this.mc.activeCamera.getX(this.chandlersoptimizations$lastFrustumPartialTick),
                this.mc.activeCamera.getY(this.chandlersoptimizations$lastFrustumPartialTick),
                this.mc.activeCamera.getZ(this.chandlersoptimizations$lastFrustumPartialTick)
            );
            // The farthest distance only grows here, and removal does not lower it.
            chandlersoptimizations$activeFarthestVisibleDistanceSq = Math.max(
                chandlersoptimizations$activeFarthestVisibleDistanceSq,
                distanceSq
            );
        }
    }

    @Unique
    private void chandlersoptimizations$removeActiveRendererMetrics(ChunkRenderer renderer) {
        // All counters are clamped at zero, so an unmatched removal cannot drive them negative.
        if (chandlersoptimizations$activeRenderableSections > 0) {
            chandlersoptimizations$activeRenderableSections--;
        }
        // Only the visibility counters depend on the renderer's current visible and occlusion
        // flags. The renderable count is decremented regardless.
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

    @Unique
    private void chandlersoptimizations$refreshSortedTerrainActiveChunkRenderers() {
        int terrainActiveRendererCount = chandlersoptimizations$terrainActiveChunkRenderers.size();
        ClientProfilerState.setTerrainActiveRendererCount(terrainActiveRendererCount);
        if (!chandlersoptimizations$terrainActiveOrderDirty && !chandlersoptimizations$shouldRefreshTerrainOrder()) {
            return;
        }
        // The snapshot array only grows. Slots at or beyond the stored count may hold stale
        // renderers.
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

    @Unique
    private boolean chandlersoptimizations$shouldRefreshTerrainOrder() {
        // With no camera, only the dirty flag can trigger a re-snapshot.
        if (this.mc.activeCamera == null) {
            return false;
        }
        // A NaN coordinate means no position was recorded, and any comparison with NaN is false.
        // The explicit check forces a refresh instead.
        if (Double.isNaN(chandlersoptimizations$lastTerrainOrderX)
            || Double.isNaN(chandlersoptimizations$lastTerrainOrderY)
            || Double.isNaN(chandlersoptimizations$lastTerrainOrderZ)) {
            return true;
        }

        double deltaX = this.mc.activeCamera.getX() - chandlersoptimizations$lastTerrainOrderX;
        double deltaY = this.mc.activeCamera.getY() - chandlersoptimizations$lastTerrainOrderY;
        double deltaZ = this.mc.activeCamera.getZ() - chandlersoptimizations$lastTerrainOrderZ;
        // A refresh happens only when the camera has moved more than 4 blocks, compared as squared
        // distance against 16. A move of (3, 0, 3) gives 18 and refreshes; (2, 2, 2) gives 12 and
        // does not.
        return deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ > 16.0D;
    }

    @Unique
    private int chandlersoptimizations$submitLegacyCandidates(
        ChunkRenderer[] candidates,
        int count,
        int renderPass,
        double partialTick
    ) {
        // Translucent terrain is handed to the backend. It may draw at once or hold the geometry
        // for a later replay through callAllDisplayLists.
        if (renderPass == 1) {
            boolean fogEnabled = this.mc.gameSettings.fog.value;
            // When the fog setting is off, fog is disabled only around the draw and re-enabled
            // afterwards, so later GL state sees fog on again.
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

        // The opaque pass ignores the candidates and count passed in. It submits the stored plan
        // with the stored solid candidate count.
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
     * Vanilla-style frustum pass over all renderers. Empty renderers are never culled or counted.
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

            // Renderers that are not visible are culled every call. Visible ones are re-checked
            // only once every 16 calls, staggered by index. With an offset of 3, indices 13, 29,
            // 45… are checked.
            if (!renderer.visible || ((i + this.frustumCheckOffset) & 0xF) == 0) {
                renderer.cull(frustum, partialTick);
                checks++;
            }
        }

        // Advancing the offset rotates which sixteenth of the visible renderers gets re-checked.
        // Int overflow keeps the cycle, because only the low four bits are read.
        this.frustumCheckOffset++;
        ClientProfilerState.recordFrustumPhaseTimes(System.nanoTime() - startNanos, 0L, checks);
        ClientProfilerState.recordFrustumChecks(checks, 0, 0);
    }

    /**
     * Straight list-based draw that also records onscreen section counts and the farthest rendered
     * distance for pass 0.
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
            // Per-frame section counters are bumped only on pass 0, so the translucent pass does
            // not count the same renderers twice.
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
                    // Distance is measured from the section centre, 8 blocks in on each axis, and
                    // divided by 16 to give chunks. A centre 40 blocks away is 2.5 chunks.
                    double chunkCenterX = (double) renderer.posX + 8.0D;
                    double chunkCenterY = (double) renderer.posY + 8.0D;
                    double chunkCenterZ = (double) renderer.posZ + 8.0D;
                    double deltaX = chunkCenterX - cameraX;
                    double deltaY = chunkCenterY - cameraY;
                    double deltaZ = chunkCenterZ - cameraZ;
                    double distanceChunks = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) / 16.0D;
                    if (distanceChunks > farthestVisibleDistanceChunks) {
                        farthestVisibleDistanceChunks = distanceChunks;
                    }
                }
            }

            int callList;
            // A renderer is drawn only if it has geometry for this pass, passed frustum and
            // occlusion checks, and has a non-negative list id.
            if (!renderer.empty[renderPass] && renderer.visible && (!this.occlusionEnabled || renderer.occlusionVisible)
                && (callList = renderer.getList(renderPass)) >= 0) {
                this.glRenderLists.add(renderer);
                addedWorldRenderers++;
            }
        }
        ClientProfilerState.recordTerrainScanTime(System.nanoTime() - scanStartNanos);
        ClientProfilerState.setLegacyTerrainCandidateCount(renderPass, addedWorldRenderers);
        if (renderPass == 0) {
            // Clamped so the reported count never goes below zero.
            ClientProfilerState.setTerrainActiveRendererCount(Math.max(0, this.renderersLoaded - this.renderersSkippingRenderPass));
            ClientProfilerState.setSectionsOnscreenCounts(this.renderersBeingRendered, visibleBelowY128);
            ClientProfilerState.setFarthestRenderedDistanceChunks(farthestVisibleDistanceChunks);
        }

        long submitStartNanos = System.nanoTime();
        int activeDisplayLists = 0;

        for (DisplayList displayList : this.allDisplayLists) {
            displayList.clear();
        }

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
     * List-based draw where translucent geometry goes through the backend and solid geometry is
     * batched into display lists.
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

            int callList;
            if (!this.sortedChunkRenderers[i].empty[renderPass] && this.sortedChunkRenderers[i].visible && (!this.occlusionEnabled || this.sortedChunkRenderers[i].occlusionVisible)
                && (callList = this.sortedChunkRenderers[i].getList(renderPass)) >= 0) {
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
        // Display lists are offset by the interpolated camera position for this frame.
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
                // Every display list holds a position, so draw and clear them all, then start
                // again from slot 0. This flush keeps the index inside the array no matter how
                // many distinct positions appear.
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
        // Only pass 0 reaches this point, because pass 1 returned above. Recording solid time
        // unconditionally is therefore correct.
        ClientProfilerState.recordLegacySolidSubmitTime(submitTimeNanos);
        ClientProfilerState.recordTerrainSubmitTime(submitTimeNanos);
        return addedWorldRenderers;
    }

    // Replays pending translucent terrain when the backend holds one; otherwise calls every display list.
    @Overwrite
    public void callAllDisplayLists(int renderPass, double partialTick) {
        // A pending replay stands in for the display list calls. Returning here keeps both from
        // drawing the same pass.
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

    @Unique
    private void chandlersoptimizations$ensureOcclusionQueryCapacity(int requiredChunkRendererCount) {
        // Without occlusion, the query buffer is neither sized nor allocated.
        if (!this.occlusionEnabled) {
            return;
        }

        // A large enough buffer is reused as is, and its existing query names are kept. Only a new
        // buffer gets names generated.
        if (this.glOcclusionQueryBase != null && this.glOcclusionQueryBase.capacity() >= requiredChunkRendererCount) {
            this.glOcclusionQueryBase.clear();
            // The limit bounds both how many query names are generated and how many later readers
            // see.
            this.glOcclusionQueryBase.limit(requiredChunkRendererCount);
            return;
        }

        this.glOcclusionQueryBase = GLAllocation.createDirectIntBuffer(requiredChunkRendererCount);
        this.glOcclusionQueryBase.clear();
        this.glOcclusionQueryBase.limit(requiredChunkRendererCount);
        ARBOcclusionQuery.glGenQueriesARB(this.glOcclusionQueryBase);
        // Position and limit are reset after generation so callers always start at 0 with exactly
        // the required count.
        this.glOcclusionQueryBase.clear();
        this.glOcclusionQueryBase.limit(requiredChunkRendererCount);
    }

}
