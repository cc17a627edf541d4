/*
 * Drives the profiler's shared static state through its per-frame cycle: record and set calls
 * accumulate values for the current frame, endFrame(null, nanos) closes that frame into a
 * FrameSample read by string key, and the installed listener receives each sample. Because the
 * state outlives each test, setup forces the profiler off, installs the collecting listener, turns
 * it back on and ends one throwaway frame. Teardown leaves the listener null and the profiler off.
 * Time comes only from the now field, so each frame's length is exactly the value the test passes.
 */
package com.example.chandlersoptimizations.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ClientProfilerStateTest {
    private static final long MS = 1_000_000L;

    /**
     * Filled by the listener installed in setup; it is cleared after the throwaway frame, so the
     * size checks count only frames the test ends.
     */
    private final List<ClientProfilerState.FrameSample> samples = new ArrayList<>();
    /**
     * Fake nanosecond clock starting at one second; endFrame moves it forward, so a 16 * MS step
     * gives a frame of exactly 16 ms.
     */
    private long now = 1_000_000_000L;

    @BeforeEach
    void enable() {
        // toggleProfiler flips the state, so it is called here only when the profiler is on; the
        // toggle below then always turns it on.
        if (ClientProfilerState.isProfilerEnabled()) {
            ClientProfilerState.toggleProfiler(null);
        }
        ClientProfilerState.setFrameSampleListener(samples::add);
        ClientProfilerState.toggleProfiler(null);
        // Drops whatever was recorded before this test's first frame.
        endFrame(0L);
        // The throwaway frame's sample was already handed to the listener, so it is dropped here.
        samples.clear();
    }

    @AfterEach
    void disable() {
        // The listener is removed before the profiler is turned off, leaving both in the state the
        // next setup expects.
        ClientProfilerState.setFrameSampleListener(null);
        if (ClientProfilerState.isProfilerEnabled()) {
            ClientProfilerState.toggleProfiler(null);
        }
    }

    /**
     * Returns the sample this call produced, which getLatestSample holds only while the profiler
     * is on.
     */
    private ClientProfilerState.FrameSample endFrame(long frameNanos) {
        now += frameNanos;
        ClientProfilerState.endFrame(null, now);
        return ClientProfilerState.getLatestSample();
    }

    @Test
    void aggregatesOverOneFrame() {
        // Traced: world time adds up to 2 + 3 = 5 ms, two rebuild calls count 2, and the idle
        // operation figure keeps the larger value, max(4, 1) = 4 ms.
        ClientProfilerState.recordWorldTime(2 * MS);
        ClientProfilerState.recordWorldTime(3 * MS);
        ClientProfilerState.onChunkRendererRebuild();
        ClientProfilerState.onChunkRendererRebuild();
        ClientProfilerState.recordIdleChunkOperationTime(4 * MS);
        ClientProfilerState.recordIdleChunkOperationTime(1 * MS);
        // chunk_scheduler_dirty takes the second call's 8, while chunk_scheduler_heap_ms adds the
        // two MS arguments to 2 ms.
        ClientProfilerState.recordChunkSchedulerState(10, 5, 2, 1, 1, 1, 0, MS, 0, 0, 0, 0, 0, 0, 0);
        ClientProfilerState.recordChunkSchedulerState(8, 4, 2, 2, 3, 1, 0, MS, 0, 0, 0, 0, 0, 0, 0);
        // The -1 latency is not counted: two commits, average (2 + 4) / 2 = 3 ms, maximum 4 ms.
        ClientProfilerState.recordBlockDirtyCommitLatency(-1L);
        ClientProfilerState.recordBlockDirtyCommitLatency(2 * MS);
        ClientProfilerState.recordBlockDirtyCommitLatency(4 * MS);
        ClientProfilerState.recordAsyncMeshPrepOrphanedResultsDropped(2);

        ClientProfilerState.FrameSample sample = endFrame(10 * MS);
        assertEquals(5.0D, sample.get("world_ms"), 1e-9);
        assertEquals(2.0D, sample.get("rebuilt_chunks"));
        assertEquals(4.0D, sample.get("chunk_idle_operation_max_ms"), 1e-9);
        // Sizes are gauges (last wins), per-frame counters are summed.
        assertEquals(8.0D, sample.get("chunk_scheduler_dirty"));
        assertEquals(4.0D, sample.get("chunk_scheduler_admissions"));
        assertEquals(2.0D, sample.get("chunk_scheduler_heap_ms"), 1e-9);
        assertEquals(2.0D, sample.get("block_dirty_commit_count"));
        assertEquals(3.0D, sample.get("block_dirty_latency_avg_ms"), 1e-9);
        assertEquals(4.0D, sample.get("block_dirty_latency_max_ms"), 1e-9);
        assertEquals(2.0D, sample.get("async_mesh_prep_orphans_dropped"));

        // Frame values are cleared after the sample; gauges carry over.
        ClientProfilerState.FrameSample next = endFrame(10 * MS);
        // world_ms and rebuilt_chunks start again at 0, the dirty gauge still reads 8, and the
        // sample already returned keeps its 5 ms.
        assertEquals(0.0D, next.get("world_ms"));
        assertEquals(0.0D, next.get("rebuilt_chunks"));
        assertEquals(8.0D, next.get("chunk_scheduler_dirty"));
        assertEquals(5.0D, sample.get("world_ms"), 1e-9, "earlier sample must not change");
    }

    @Test
    void mapsKeys() {
        // Three calls give queued_chunks 3; the argument splits them by source, and normal and
        // catch-up discovery each get one.
        ClientProfilerState.recordRendererQueued(1);
        ClientProfilerState.recordRendererQueued(3);
        ClientProfilerState.recordRendererQueued(5);
        // Of the two diagnostics calls, only one becomes a catch-up hole fill, which is filed
        // under frontier_delay and not grid_reposition.
        ClientProfilerState.recordRendererRebuildDiagnostics(4, 6, true);
        ClientProfilerState.recordRendererRebuildDiagnostics(1, 2, false);
        // The third and second arguments appear as renderer_reposition_moved 7 and
        // renderer_reposition_incremental 1.
        ClientProfilerState.recordRendererReposition(MS, 1, 7, 1, 2);
        ClientProfilerState.setLegacyTerrainCandidateCount(1, 9);
        ClientProfilerState.recordAsyncMeshPrepShadowComparison(MS, 3, 4, false, false, true);
        // GPU phase index 2 is reported as gpu_solid_terrain_ms.
        ClientProfilerState.recordGpuPhaseTime(2, 3 * MS);
        // prep_display_other_ms is display prep minus its swap part: 5 - 3 = 2 ms.
        ClientProfilerState.recordPrepDisplayTime(5 * MS);
        ClientProfilerState.recordPrepDisplaySwapTime(3 * MS);

        ClientProfilerState.FrameSample sample = endFrame(20 * MS);
        assertEquals(3.0D, sample.get("queued_chunks"));
        assertEquals(1.0D, sample.get("normal_discovery_queued"));
        assertEquals(1.0D, sample.get("catchup_discovery_queued"));
        assertEquals(1.0D, sample.get("holes_filled_catchup"));
        assertEquals(1.0D, sample.get("holes_filled_reason_frontier_delay"));
        assertEquals(0.0D, sample.get("holes_filled_reason_grid_reposition"));
        assertEquals(1.0D, sample.get("renderer_reposition_incremental"));
        assertEquals(7.0D, sample.get("renderer_reposition_moved"));
        assertEquals(9.0D, sample.get("translucent_draws"));
        assertEquals(1.0D, sample.get("async_mesh_prep_mismatches"));
        assertEquals(1.0D, sample.get("async_mesh_prep_failures"));
        assertEquals(3.0D, sample.get("gpu_solid_terrain_ms"), 1e-9);
        assertEquals(2.0D, sample.get("prep_display_other_ms"), 1e-9);
        // Reading an unknown key or null gives 0 and does not throw, while jvm_heap_max_mib is
        // filled in with no record call at all.
        assertEquals(0.0D, sample.get("no_such_key"));
        assertEquals(0.0D, sample.get(null));
        assertTrue(sample.get("jvm_heap_max_mib") > 0.0D);
    }

    @Test
    void frameEndDeliversSamplesAndPrepTimes() {
        // The loop starts at the current clock, so endFrame 16 ms later gives a 16 ms loop;
        // prep_other_ms is then 12 - 1 - 1 = 10 ms.
        ClientProfilerState.markGameLoopStart(now);
        ClientProfilerState.recordPrepHousekeepingTime(MS);
        ClientProfilerState.recordPrepBenchmarkTime(MS);
        ClientProfilerState.recordGameLoopRenderTime(4 * MS);
        // sections_rendered_per_second uses the first count: 100 sections * 62.5 fps = 6250.
        ClientProfilerState.setSectionsOnscreenCounts(100, 40);
        long before = now;
        ClientProfilerState.FrameSample sample = endFrame(16 * MS);

        assertEquals(1, samples.size());
        // The listener receives the same object that getLatestSample returns.
        assertSame(sample, samples.get(0));
        assertEquals(16.0D, sample.get("frame_ms"), 1e-9);
        assertEquals(62.5D, sample.get("fps"), 1e-9);
        assertEquals(6250.0D, sample.get("sections_rendered_per_second"), 1e-6);
        assertEquals(before + 16 * MS, sample.getCaptureTimeNanos());
        // With null as the first endFrame argument, the sample reports no world loaded and the
        // terrain path "unknown".
        assertFalse(sample.isWorldLoaded());
        assertEquals("unknown", sample.getTerrainPath());
        // The 16 ms loop minus its 4 ms world render; 2 ms of it are timed steps.
        assertEquals(12.0D, sample.get("prep_ms"), 1e-9);
        assertEquals(10.0D, sample.get("prep_other_ms"), 1e-9);
        assertTrue(ClientProfilerState.getSmoothedFrameTimeMillis() > 0.0D);
        assertEquals("frame 16.00ms fps 62.5 terrain=unknown world=none", ClientProfilerState.formatProfilerLines(sample).get(0));

        // After the listener is removed, frames are still ended but none are delivered.
        ClientProfilerState.setFrameSampleListener(null);
        endFrame(16 * MS);
        assertEquals(1, samples.size());
    }

    @Test
    void togglingStopsSamplingButKeepsSmoothing() {
        endFrame(10 * MS);
        assertNotNull(ClientProfilerState.getLatestSample());
        // Turning the profiler off also drops the latest sample.
        ClientProfilerState.toggleProfiler(null);
        assertFalse(ClientProfilerState.isProfilerEnabled());
        assertNull(ClientProfilerState.getLatestSample());
        int delivered = samples.size();

        // This 5 ms is recorded while the profiler is off; the check after turning it back on
        // shows it never reaches a sample.
        ClientProfilerState.recordWorldTime(5 * MS);
        // Two hundred 20 ms frames pull the smoothed frame time to within 0.01 ms of 20, showing
        // that smoothing runs while sampling is off.
        for (int i = 0; i < 200; i++) {
            endFrame(20 * MS);
        }
        assertEquals(delivered, samples.size());
        assertNull(ClientProfilerState.getLatestSample());
        assertEquals(20.0D, ClientProfilerState.getSmoothedFrameTimeMillis(), 0.01D);

        ClientProfilerState.toggleProfiler(null);
        assertTrue(ClientProfilerState.isProfilerEnabled());
        assertEquals(0.0D, endFrame(20 * MS).get("world_ms"), "recorded while off must not count");
    }

    @Test
    void talliesVanillaSections() {
        // Surrounding spaces and this capitalisation are accepted; empty and null are rejected.
        assertTrue(ClientProfilerState.isVanillaRendererMode(" Vanilla "));
        assertFalse(ClientProfilerState.isVanillaRendererMode(""));
        assertFalse(ClientProfilerState.isVanillaRendererMode(null));

        ClientProfilerState.SectionTally tally = new ClientProfilerState.SectionTally();
        // With the point 8, 72, 8 given to begin, the expected farthest value matches the second
        // section's origin plus 8 on each axis: offsets 32 and 64 blocks, sqrt(32² + 64²) / 16 ≈
        // 4.47 chunks.
        tally.begin(true, 8.0D, 72.0D, 8.0D);
        tally.add(true, false, true, true, 0, 64, 0);      // renderable, onscreen, below 128
        tally.add(true, false, true, true, 32, 128, 0);    // onscreen, 64 blocks up, 32 across
        tally.add(true, false, false, true, 512, 64, 0);   // outside the frustum
        tally.add(true, true, true, true, 0, 0, 0);        // empty
        tally.add(false, false, true, true, 0, 16, 0);     // not compiled
        tally.publish();
        // Traced per row: the first three rows are compiled and not empty, so 3 are renderable; 2
        // of them are onscreen; and only the y = 64 one is below 128, since y = 128 is not.
        assertEquals(3, tally.getRenderable());
        assertEquals(2, tally.getOnscreen());
        assertEquals(1, tally.getOnscreenBelowY128());
        double expected = Math.sqrt(32.0D * 32.0D + 64.0D * 64.0D) / 16.0D;
        assertEquals(expected, tally.getFarthestChunks(), 1e-9);

        // publish on the tally is what makes these counts show up in the next frame's sample.
        ClientProfilerState.FrameSample sample = endFrame(10 * MS);
        assertEquals(3.0D, sample.get("sections_renderable"));
        assertEquals(2.0D, sample.get("sections_onscreen"));
        assertEquals(1.0D, sample.get("sections_onscreen_below_y128"));
        assertEquals(expected, sample.get("farthest_rendered_chunks"), 1e-9);
    }
}
