package com.example.chandlersoptimizations.client.terrain;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.render.camera.ICamera;
import net.minecraft.client.render.terrain.ChunkRenderer;

import org.lwjgl.opengl.GL11;

/**
 * Display-list terrain backend for the legacy renderer. One instance belongs to one RenderGlobal
 * and is used on the render thread only.
 *
 * buildCandidateCache orders the terrain-active renderers by distance to the camera and sorts them
 * into solid and translucent candidates, counting them as the uncached pass-0 scan does. The
 * opaque plan it returns holds renderers only, no camera position, so it stays drawable across
 * frames while the caller keeps its cache. submitOpaquePlan and replayPendingTranslucent are the
 * only methods that touch GL; everything else is plain bookkeeping.
 *
 * A translucent prepare stores the candidates as the pending replay of that pass. Until the next
 * prepare or reset, every callAllDisplayLists of that pass replays them instead of the shared
 * display lists.
 */
public class LegacyTerrainBackend {
    private static final int PASS_COUNT = 2;

    private final ChunkRenderer[][] pendingRenderers = new ChunkRenderer[PASS_COUNT][];
    private final int[] pendingCounts = new int[PASS_COUNT];
    private final boolean[] pendingReplays = new boolean[PASS_COUNT];
    private final LegacyTerrainBackend.TranslucentReplayResult[] pendingResults =
        new LegacyTerrainBackend.TranslucentReplayResult[PASS_COUNT];
    /**
     * Scratch for the distance order: squared distance as float bits in the high half, input index
     * in the low half. Only grows.
     */
    private long[] orderKeys = new long[0];

    public LegacyTerrainBackend() {
        for (int pass = 0; pass < PASS_COUNT; pass++) {
            this.pendingRenderers[pass] = new ChunkRenderer[0];
        }
    }

    /**
     * Drops every pending replay. Called when the renderers are reloaded, so no replay can reach a
     * renderer that is gone.
     */
    public void reset() {
        for (int pass = 0; pass < PASS_COUNT; pass++) {
            this.clearPending(pass);
        }
        this.orderKeys = new long[0];
    }

    /**
     * Orders the first sortedRendererCount renderers nearest first (distance from the section
     * centre to the camera's current position; ties keep input order) and classifies each exactly
     * as the uncached pass-0 scan does. Null entries are skipped and not counted. Without a camera
     * the input order is kept and the farthest distance stays 0.
     */
    public LegacyTerrainBackend.BuildResult buildCandidateCache(
        ChunkRenderer[] sortedRenderers,
        int sortedRendererCount,
        Minecraft mc,
        boolean occlusionEnabled
    ) {
        int inputCount = sortedRenderers == null ? 0 : Math.max(0, Math.min(sortedRendererCount, sortedRenderers.length));
        ICamera camera = mc == null ? null : mc.activeCamera;
        double cameraX = camera == null ? 0.0D : camera.getX();
        double cameraY = camera == null ? 0.0D : camera.getY();
        double cameraZ = camera == null ? 0.0D : camera.getZ();

        long orderStartNanos = System.nanoTime();
        ChunkRenderer[] ordered = new ChunkRenderer[inputCount];
        int orderedCount = 0;
        if (camera == null) {
            for (int i = 0; i < inputCount; i++) {
                if (sortedRenderers[i] != null) {
                    ordered[orderedCount++] = sortedRenderers[i];
                }
            }
        } else {
            if (this.orderKeys.length < inputCount) {
                this.orderKeys = new long[inputCount];
            }
            int keyCount = 0;
            for (int i = 0; i < inputCount; i++) {
                ChunkRenderer renderer = sortedRenderers[i];
                if (renderer == null) {
                    continue;
                }
                // A non-negative float's bit pattern orders like the float itself, and the index
                // in the low half breaks ties in input order.
                float distanceSq = (float) distanceSquaredToCentre(renderer, cameraX, cameraY, cameraZ);
                this.orderKeys[keyCount++] = ((long) Float.floatToIntBits(distanceSq) << 32) | i;
            }
            Arrays.sort(this.orderKeys, 0, keyCount);
            for (int k = 0; k < keyCount; k++) {
                ordered[orderedCount++] = sortedRenderers[(int) this.orderKeys[k]];
            }
        }
        long orderTimeNanos = System.nanoTime() - orderStartNanos;

        LegacyTerrainBackend.BuildResult result = new LegacyTerrainBackend.BuildResult();
        ChunkRenderer[] solid = new ChunkRenderer[orderedCount];
        ChunkRenderer[] translucent = new ChunkRenderer[orderedCount];
        int solidCount = 0;
        int translucentCount = 0;
        double farthestDistanceChunks = 0.0D;
        for (int i = 0; i < orderedCount; i++) {
            ChunkRenderer renderer = ordered[i];
            result.renderersLoaded++;
            if (renderer.empty[0]) {
                result.renderersSkippingRenderPass++;
            } else if (!renderer.visible) {
                result.renderersBeingClipped++;
            } else if (occlusionEnabled && !renderer.occlusionVisible) {
                result.renderersBeingOccluded++;
            } else {
                result.renderersBeingRendered++;
                result.sectionsOnscreen++;
                if (renderer.posY < 128) {
                    result.sectionsOnscreenBelowY128++;
                }
                if (camera != null) {
                    double distanceChunks = Math.sqrt(distanceSquaredToCentre(renderer, cameraX, cameraY, cameraZ)) / 16.0D;
                    if (distanceChunks > farthestDistanceChunks) {
                        farthestDistanceChunks = distanceChunks;
                    }
                }
            }

            if (isDrawCandidate(renderer, 0, occlusionEnabled)) {
                solid[solidCount++] = renderer;
            }
            if (isDrawCandidate(renderer, 1, occlusionEnabled)) {
                translucent[translucentCount++] = renderer;
            }
        }

        result.opaquePlan = new LegacyTerrainBackend.OpaqueDrawPlan(solid, solidCount);
        result.solidCandidateCount = solidCount;
        result.translucentCandidates = translucent;
        result.translucentCandidateCount = translucentCount;
        result.farthestRenderedDistanceChunks = farthestDistanceChunks;
        result.orderTimeNanos = orderTimeNanos;
        return result;
    }

    /**
     * Draws the pass-0 lists of the plan's first solidCandidateCount renderers, offset from the
     * camera interpolated at partialTick. Fog is switched off around the draw when the fog setting
     * is off, as the other list paths do.
     */
    public LegacyTerrainBackend.SubmitResult submitOpaquePlan(
        LegacyTerrainBackend.OpaqueDrawPlan plan,
        int solidCandidateCount,
        double partialTick,
        Minecraft mc
    ) {
        long startNanos = System.nanoTime();
        LegacyTerrainBackend.SubmitResult result = new LegacyTerrainBackend.SubmitResult();
        ICamera camera = mc == null ? null : mc.activeCamera;
        int count = plan == null ? 0 : Math.max(0, Math.min(solidCandidateCount, plan.count));
        if (camera != null && count > 0) {
            boolean fogEnabled = mc.gameSettings.fog.value;
            if (!fogEnabled) {
                GL11.glDisable(GL11.GL_FOG);
            }
            try {
                result.addedWorldRenderers = drawLists(plan.renderers, count, 0, camera, partialTick);
            } finally {
                if (!fogEnabled) {
                    GL11.glEnable(GL11.GL_FOG);
                }
            }
        }
        result.submitTimeNanos = System.nanoTime() - startNanos;
        return result;
    }

    /**
     * Cached path: holds the first count candidates as the pending replay of renderPass.
     */
    public LegacyTerrainBackend.TranslucentReplayResult prepareTranslucentReplay(
        ChunkRenderer[] candidates,
        int count,
        int renderPass,
        Minecraft mc
    ) {
        long startNanos = System.nanoTime();
        int size = candidates == null ? 0 : Math.max(0, Math.min(count, candidates.length));
        ChunkRenderer[] target = this.beginPending(renderPass, size);
        int stored = 0;
        for (int i = 0; i < size; i++) {
            if (candidates[i] != null) {
                target[stored++] = candidates[i];
            }
        }
        return this.finishPending(renderPass, stored, startNanos);
    }

    /**
     * List path: holds the listed renderers as the pending replay of renderPass. The list is
     * copied, so the caller may clear it afterwards.
     */
    public LegacyTerrainBackend.TranslucentReplayResult prepareTranslucentReplay(
        List<ChunkRenderer> renderers,
        int renderPass,
        Minecraft mc
    ) {
        long startNanos = System.nanoTime();
        int size = renderers == null ? 0 : renderers.size();
        ChunkRenderer[] target = this.beginPending(renderPass, size);
        int stored = 0;
        for (int i = 0; i < size; i++) {
            ChunkRenderer renderer = renderers.get(i);
            if (renderer != null) {
                target[stored++] = renderer;
            }
        }
        return this.finishPending(renderPass, stored, startNanos);
    }

    public boolean hasPendingTranslucentReplay(int renderPass) {
        return renderPass >= 0 && renderPass < PASS_COUNT && this.pendingReplays[renderPass];
    }

    /**
     * Draws the pending renderers of renderPass, offset from the camera interpolated at
     * partialTick. The replay stays pending, so a later call draws it again. The draw time is
     * added to the result its prepare returned, so a caller that replays at once and then reads
     * submitTimeNanos sees the draw included. Fog is left to the caller.
     */
    public void replayPendingTranslucent(int renderPass, double partialTick, Minecraft mc) {
        if (!this.hasPendingTranslucentReplay(renderPass)) {
            return;
        }
        ICamera camera = mc == null ? null : mc.activeCamera;
        int count = this.pendingCounts[renderPass];
        if (camera == null || count == 0) {
            return;
        }
        long startNanos = System.nanoTime();
        drawLists(this.pendingRenderers[renderPass], count, renderPass, camera, partialTick);
        LegacyTerrainBackend.TranslucentReplayResult result = this.pendingResults[renderPass];
        if (result != null) {
            result.submitTimeNanos += System.nanoTime() - startNanos;
        }
    }

    private ChunkRenderer[] beginPending(int renderPass, int size) {
        // The previous replay is dropped first; the array is reused and only grows.
        this.clearPending(renderPass);
        if (this.pendingRenderers[renderPass].length < size) {
            this.pendingRenderers[renderPass] = new ChunkRenderer[size];
        }
        return this.pendingRenderers[renderPass];
    }

    /**
     * An empty prepare still leaves a pending (empty) replay, so the shared display lists, which
     * this backend never fills, cannot draw stale geometry for the pass. drawImmediately is false
     * only when there is nothing to draw.
     */
    private LegacyTerrainBackend.TranslucentReplayResult finishPending(int renderPass, int stored, long startNanos) {
        this.pendingCounts[renderPass] = stored;
        this.pendingReplays[renderPass] = true;
        LegacyTerrainBackend.TranslucentReplayResult result = new LegacyTerrainBackend.TranslucentReplayResult();
        result.drawImmediately = stored > 0;
        result.addedWorldRenderers = stored;
        result.submitTimeNanos = System.nanoTime() - startNanos;
        this.pendingResults[renderPass] = result;
        return result;
    }

    private void clearPending(int renderPass) {
        Arrays.fill(this.pendingRenderers[renderPass], 0, this.pendingCounts[renderPass], null);
        this.pendingCounts[renderPass] = 0;
        this.pendingReplays[renderPass] = false;
        this.pendingResults[renderPass] = null;
    }

    /**
     * Same test as the uncached scan: geometry in the pass, inside the frustum, not occluded when
     * occlusion is on, and a list id.
     */
    private static boolean isDrawCandidate(ChunkRenderer renderer, int renderPass, boolean occlusionEnabled) {
        return !renderer.empty[renderPass]
            && renderer.visible
            && (!occlusionEnabled || renderer.occlusionVisible)
            && renderer.getList(renderPass) >= 0;
    }

    /**
     * The section centre is 8 blocks in from the renderer's origin on each axis.
     */
    private static double distanceSquaredToCentre(ChunkRenderer renderer, double cameraX, double cameraY, double cameraZ) {
        double deltaX = renderer.posX + 8.0D - cameraX;
        double deltaY = renderer.posY + 8.0D - cameraY;
        double deltaZ = renderer.posZ + 8.0D - cameraZ;
        return deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
    }

    /**
     * Calls each renderer's list for the pass, translated like a shared display list: by the
     * renderer's render origin minus the interpolated camera. Consecutive renderers with the same
     * origin share one matrix push. Renderers whose list id is negative by now are skipped.
     */
    private static int drawLists(ChunkRenderer[] renderers, int count, int renderPass, ICamera camera, double partialTick) {
        double cameraX = camera.getX((float) partialTick);
        double cameraY = camera.getY((float) partialTick);
        double cameraZ = camera.getZ((float) partialTick);
        int drawn = 0;
        boolean pushed = false;
        int originX = 0;
        int originY = 0;
        int originZ = 0;
        try {
            for (int i = 0; i < count; i++) {
                ChunkRenderer renderer = renderers[i];
                if (renderer == null) {
                    continue;
                }
                int list = renderer.getList(renderPass);
                if (list < 0) {
                    continue;
                }
                if (!pushed || renderer.xRender != originX || renderer.yRender != originY || renderer.zRender != originZ) {
                    if (pushed) {
                        GL11.glPopMatrix();
                    }
                    originX = renderer.xRender;
                    originY = renderer.yRender;
                    originZ = renderer.zRender;
                    GL11.glPushMatrix();
                    pushed = true;
                    GL11.glTranslated(originX - cameraX, originY - cameraY, originZ - cameraZ);
                }
                GL11.glCallList(list);
                drawn++;
            }
        } finally {
            if (pushed) {
                GL11.glPopMatrix();
            }
        }
        return drawn;
    }

    /**
     * Solid candidates of one cache build, nearest first. The first count entries are valid. It
     * holds no camera position, so it can be submitted on later frames.
     */
    public static class OpaqueDrawPlan {
        private final ChunkRenderer[] renderers;
        private final int count;

        OpaqueDrawPlan(ChunkRenderer[] renderers, int count) {
            this.renderers = renderers;
            this.count = count;
        }

        public ChunkRenderer[] getRenderers() {
            return this.renderers;
        }
    }

    /**
     * Candidates and pass-0 counters of one cache build. The counters are per build; the caller
     * adds them to RenderGlobal's counters each frame.
     */
    public static class BuildResult {
        /**
         * Never null.
         */
        public LegacyTerrainBackend.OpaqueDrawPlan opaquePlan;
        public int solidCandidateCount;
        public ChunkRenderer[] translucentCandidates;
        public int translucentCandidateCount;
        public int renderersLoaded;
        public int renderersSkippingRenderPass;
        public int renderersBeingClipped;
        public int renderersBeingOccluded;
        public int renderersBeingRendered;
        public int sectionsOnscreen;
        public int sectionsOnscreenBelowY128;
        public double farthestRenderedDistanceChunks;
        public long orderTimeNanos;
    }

    public static class SubmitResult {
        public long submitTimeNanos;
        /**
         * Lists actually called.
         */
        public int addedWorldRenderers;
    }

    public static class TranslucentReplayResult {
        /**
         * True when the caller should call callAllDisplayLists for the pass now, which replays the
         * pending renderers.
         */
        public boolean drawImmediately;
        /**
         * Bookkeeping time of the prepare, plus the draw time of any replay run since.
         */
        public long submitTimeNanos;
        /**
         * Renderers held for the replay.
         */
        public int addedWorldRenderers;
    }
}
