/*
 * Tests LegacyTerrainBackend without a GL context. buildCandidateCache counts the input renderers
 * by state and fills solid and translucent candidate arrays, ordered by distance from the camera.
 * The tests check that equal distances and a missing camera keep the input order. A replay
 * prepared for a render pass stays pending across new caches, empty prepares and replays until
 * reset. Section, FixedCamera and minecraftAt build the inputs without a world.
 */
package com.example.chandlersoptimizations.client.terrain;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.render.camera.ICamera;
import net.minecraft.client.render.terrain.ChunkRenderer;
import net.minecraft.core.util.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Only the paths that need no GL context: classification, ordering and replay bookkeeping. */
class LegacyTerrainBackendTest {
    @Test
    void classifiesLikeTheUncachedScanAndOrdersNearestFirst() {
        // The camera sits at the centre of the section at (0, 64, 0).
        Minecraft mc = minecraftAt(8.0D, 72.0D, 8.0D);
        // Distances are measured from section centres, origin plus 8. The camera sits on near's
        // centre, and far's centre lies 48 blocks along x, so 48 / 16 = 3 chunks.
        Section far = new Section(48, 64, 0, true, true, 0);
        // Has only translucent geometry, so it counts as skipping the render pass, not as
        // rendered, yet it is still a translucent candidate.
        Section skipping = new Section(0, 64, 32, false, true, 0);
        // At y 128 it is onscreen but not counted below y 128. Its centre is 64 blocks above the
        // camera, which gives the farthest distance of 64 / 16 = 4 chunks.
        Section high = new Section(0, 128, 0, true, false, 0);
        Section clipped = new Section(0, 64, -32, true, true, 0);
        clipped.visible = false;
        Section near = new Section(0, 64, 0, true, true, 0);
        Section occluded = new Section(0, 64, -16, true, true, 0);
        occluded.occlusionVisible = false;
        // Has solid geometry but no list id: rendered, yet no candidate.
        Section noList = new Section(16, 64, 0, true, false, -1);
        // The trailing null is not counted, so 8 entries give 7 loaded.
        ChunkRenderer[] input = {far, skipping, high, clipped, near, occluded, noList, null};

        LegacyTerrainBackend.BuildResult result = new LegacyTerrainBackend().buildCandidateCache(input, input.length, mc, true);

        assertEquals(7, result.renderersLoaded);
        assertEquals(1, result.renderersSkippingRenderPass);
        assertEquals(1, result.renderersBeingClipped);
        assertEquals(1, result.renderersBeingOccluded);
        // With occlusion on, rendered means far, high, near and noList: clipped and occluded drop
        // out, and skipping is counted separately.
        assertEquals(4, result.renderersBeingRendered);
        assertEquals(4, result.sectionsOnscreen);
        assertEquals(3, result.sectionsOnscreenBelowY128);
        assertEquals(4.0D, result.farthestRenderedDistanceChunks, 1.0E-9);
        assertEquals(3, result.solidCandidateCount);
        // Ordered by distance in chunks: near 0, far 3, high 4.
        assertArrayEquals(new ChunkRenderer[] {near, far, high},
            Arrays.copyOf(result.opaquePlan.getRenderers(), result.solidCandidateCount));
        assertEquals(3, result.translucentCandidateCount);
        // skipping's centre is 32 blocks along z, 2 chunks away, so it falls between near and far.
        assertArrayEquals(new ChunkRenderer[] {near, skipping, far},
            Arrays.copyOf(result.translucentCandidates, result.translucentCandidateCount));

        // Without occlusion the occluded section is rendered and drawn.
        LegacyTerrainBackend.BuildResult open = new LegacyTerrainBackend().buildCandidateCache(input, input.length, mc, false);
        assertEquals(0, open.renderersBeingOccluded);
        assertEquals(5, open.renderersBeingRendered);
        // occluded lies 16 blocks behind, 1 chunk, so it falls between near and far.
        assertArrayEquals(new ChunkRenderer[] {near, occluded, far, high},
            Arrays.copyOf(open.opaquePlan.getRenderers(), open.solidCandidateCount));
    }

    @Test
    void equalDistancesAndMissingCameraKeepInputOrder() {
        Section east = new Section(16, 64, 0, true, false, 0);
        Section west = new Section(-16, 64, 0, true, false, 0);
        Section north = new Section(0, 64, -16, true, false, 0);
        ChunkRenderer[] input = {west, north, east};
        LegacyTerrainBackend backend = new LegacyTerrainBackend();

        // All three sections are 16 blocks from the camera, so the tie keeps west, north, east as
        // given.
        LegacyTerrainBackend.BuildResult tie = backend.buildCandidateCache(input, 3, minecraftAt(8.0D, 72.0D, 8.0D), false);
        assertArrayEquals(input, Arrays.copyOf(tie.opaquePlan.getRenderers(), tie.solidCandidateCount));

        // Only the first count entries are read.
        LegacyTerrainBackend.BuildResult noCamera = backend.buildCandidateCache(input, 2, minecraftAt(Double.NaN, 0.0D, 0.0D), false);
        assertEquals(2, noCamera.renderersLoaded);
        assertArrayEquals(new ChunkRenderer[] {west, north},
            Arrays.copyOf(noCamera.opaquePlan.getRenderers(), noCamera.solidCandidateCount));
        // With no camera no distance is measured and the farthest distance stays 0.
        assertEquals(0.0D, noCamera.farthestRenderedDistanceChunks);
    }

    @Test
    void pendingReplayLastsUntilTheNextPrepareOrReset() {
        Minecraft mc = minecraftAt(8.0D, 72.0D, 8.0D);
        Section a = new Section(0, 64, 0, false, true, 0);
        Section b = new Section(16, 64, 0, false, true, 0);
        LegacyTerrainBackend backend = new LegacyTerrainBackend();
        assertFalse(backend.hasPendingTranslucentReplay(1));

        LegacyTerrainBackend.TranslucentReplayResult first =
            backend.prepareTranslucentReplay(new ChunkRenderer[] {a, null, b, a}, 3, 1, mc);
        assertTrue(first.drawImmediately);
        assertEquals(2, first.addedWorldRenderers);
        assertTrue(backend.hasPendingTranslucentReplay(1));
        // The pending replay belongs only to pass 1.
        assertFalse(backend.hasPendingTranslucentReplay(0));
        assertFalse(backend.hasPendingTranslucentReplay(2));

        // Building a new cache leaves the replay alone.
        backend.buildCandidateCache(new ChunkRenderer[] {a, b}, 2, mc, false);
        assertTrue(backend.hasPendingTranslucentReplay(1));

        // The list is copied; clearing it afterwards changes nothing.
        List<ChunkRenderer> list = new ArrayList<>(List.of(a, b));
        LegacyTerrainBackend.TranslucentReplayResult second = backend.prepareTranslucentReplay(list, 1, mc);
        list.clear();
        assertTrue(second.drawImmediately);
        assertEquals(2, second.addedWorldRenderers);

        // An empty prepare still stands in for the display lists, but asks for no draw.
        LegacyTerrainBackend.TranslucentReplayResult empty = backend.prepareTranslucentReplay(list, 1, mc);
        assertFalse(empty.drawImmediately);
        assertEquals(0, empty.addedWorldRenderers);
        assertTrue(backend.hasPendingTranslucentReplay(1));
        // A replay leaves the pending state set. Only reset clears it.
        backend.replayPendingTranslucent(1, 0.5D, mc);
        assertTrue(backend.hasPendingTranslucentReplay(1));

        backend.reset();
        assertFalse(backend.hasPendingTranslucentReplay(1));
    }

    /** A NaN x leaves the camera out. */
    private static Minecraft minecraftAt(double x, double y, double z) {
        Minecraft mc = new Minecraft(new File("build-test-unused"));
        // A NaN x asks for no camera, which drives the missing-camera path.
        mc.activeCamera = Double.isNaN(x) ? null : new FixedCamera(x, y, z);
        return mc;
    }

    /** A compiled section placed directly, without the GL work of the real setPos. */
    private static final class Section extends ChunkRenderer {
        /**
         * empty[0] and empty[1] are set from the solid and translucent flags. With compiled set,
         * the backend treats the section as built without compiling anything.
         */
        Section(int x, int y, int z, boolean solid, boolean translucent, int lists) {
            super(null, null, x, y, z, 16, lists);
            this.posX = x;
            this.posY = y;
            this.posZ = z;
            this.empty[0] = !solid;
            this.empty[1] = !translucent;
            this.compiled = true;
        }

        /**
         * Left empty so the superclass constructor places nothing and does no GL work. The
         * constructor sets the position fields itself.
         */
        @Override
        public void setPos(int x, int y, int z) {
        }
    }

    private static final class FixedCamera implements ICamera {
        private final double x;
        private final double y;
        private final double z;

        FixedCamera(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public double getX() { return this.x; }
        public double getY() { return this.y; }
        public double getZ() { return this.z; }
        public double getX(float partialTick) { return this.x; }
        public double getY(float partialTick) { return this.y; }
        public double getZ(float partialTick) { return this.z; }
        /**
         * The tests here need only the camera position, so no view vector is given.
         */
        public Vec3 getViewVector(float partialTick) { return null; }
        public float getYRot(float partialTick) { return 0.0F; }
        public float getXRot(float partialTick) { return 0.0F; }
    }
}
