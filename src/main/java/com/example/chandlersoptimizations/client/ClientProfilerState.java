/*
 * Collects per-frame client render timings and counters into one double slot per Metric, then
 * turns them into immutable samples. Render-path code calls the record and set methods during a
 * frame, which add, max or overwrite slots, while markGameLoopStart opens each loop pass and
 * endFrame closes it. endFrame derives frame time, fps, prep and display remainders and averages,
 * pulls in GPU, JVM and staging-pool figures, clones the array into a FrameSample, clears the
 * non-gauge slots and hands the sample to the optional listener. formatProfilerLines renders a
 * sample as overlay text, and SectionTally gathers section counts for launches that report them
 * through MinecraftMixin.
 */
package com.example.chandlersoptimizations.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import com.example.chandlersoptimizations.client.chunk.ActiveFrustumCuller;
import com.example.chandlersoptimizations.client.terrain.AsyncMultiDrawMeshPrep;

import net.minecraft.client.Minecraft;
import net.minecraft.client.render.terrain.TerrainRendererLegacy;
import net.minecraft.client.render.terrain.TerrainRendererMultiDraw;

/**
 * Per-frame profiler. Recorders add to accumulators for the current frame, endFrame turns them
 * into an immutable FrameSample and clears them again. Every recorder returns at once while the
 * profiler is off, because most callers do not check isProfilerEnabled() first.
 *
 * <p>All state is static and unsynchronized and belongs to the render thread. The one exception
 * is recordAsyncMeshPrepOrphanedResultsDropped, which the mesh-prep worker calls; it counts into
 * an atomic that endFrame drains.
 *
 * <p>Three kinds of value exist. Frame values (times, counts and maxima) are summed over the frame
 * and cleared after each sample. Gauges (queue and pipeline sizes, section counts) keep the last
 * value set, across frames too, because several of them are not set on every frame. Derived
 * values (frame time, fps, prep remainder, averages) are computed by endFrame.
 */
public final class ClientProfilerState {
    /**
     * Divisor that converts System.nanoTime differences to the milliseconds every time metric is
     * stored in, for example 2_500_000 ns becomes 2.5 ms.
     */
    private static final double NANOS_PER_MILLI = 1_000_000.0D;
    /**
     * Divisor for the staging-pool byte figures, so 3_145_728 bytes is reported as 3.0 MiB.
     */
    private static final double BYTES_PER_MEBIBYTE = 1024.0D * 1024.0D;
    /**
     * Weight of the newest frame in the smoothed frame time. With 0.1, a jump from 10 ms to 20 ms
     * frames moves the smoothed value to 11 ms after one frame.
     */
    private static final double FRAME_TIME_SMOOTHING = 0.1D;
    /**
     * Read once, when the class initializes, into VANILLA_LAUNCH, so changing the system property
     * after that has no effect on this class.
     */
    private static final String RENDERER_MODE_PROPERTY = "chandlersoptimizations.benchmark.rendererMode";
    /**
     * Same test as the mixin plugin's launch check: in a vanilla launch RenderGlobalMixin is not
     * applied, so nothing else reports the section figures.
     */
    private static final boolean VANILLA_LAUNCH =
            isVanillaRendererMode(System.getProperty(RENDERER_MODE_PROPERTY, ""));

    /**
     * Cached because values() returns a fresh array on each call, and clearFrameValues walks the
     * constants on every profiled frame.
     */
    private static final Metric[] METRICS = Metric.values();
    /**
     * Must stay below METRICS: static fields initialize in text order, and createKeyIndex iterates
     * METRICS, which would still be null if this line came first.
     */
    private static final Map<String, Integer> KEY_INDEX = createKeyIndex();

    /**
     * One slot per Metric, indexed by ordinal; FrameSample.get reaches the same slot through
     * KEY_INDEX, so keys stay stable even if constants are reordered.
     */
    private static final double[] VALUES = new double[METRICS.length];
    /**
     * Counted by the mesh-prep worker and drained by endFrame; an atomic is used so that the
     * worker's additions and the render thread's reset do not lose counts.
     */
    private static final AtomicLong ORPHANED_RESULTS_DROPPED = new AtomicLong();

    /**
     * Volatile because the worker thread reads it in recordAsyncMeshPrepOrphanedResultsDropped,
     * while toggleProfiler writes it on the render thread.
     */
    private static volatile boolean enabled = false;
    /**
     * Read once per profiled frame at the end of endFrame; only the render thread is expected to
     * set it.
     */
    private static Consumer<FrameSample> frameSampleListener = null;
    private static FrameSample latestSample = null;

    /**
     * Without this flag the first frame end would be measured against 0, and since System.nanoTime
     * has an arbitrary origin, the first interval would be a meaningless number.
     */
    private static boolean hasPreviousFrameEnd = false;
    private static long previousFrameEndNanos = 0L;
    private static double smoothedFrameTimeMillis = 0.0D;
    /**
     * Cleared by every endFrame, so an endFrame that had no markGameLoopStart since the last one
     * makes prep_ms fall back to the sum of the timed steps.
     */
    private static boolean gameLoopStarted = false;
    private static long gameLoopStartNanos = 0L;

    /**
     * Holder for static state only; no instances are made.
     */
    private ClientProfilerState() {
    }

    /**
     * Lets callers skip measuring work before they call a recorder; the recorders check the same
     * flag themselves.
     */
    public static boolean isProfilerEnabled() {
        return enabled;
    }

    /**
     * Switching on clears all accumulators and gauges and resets the JVM and GPU profilers, so the
     * first sample holds only this frame's data and zero JVM deltas. Switching off stops sampling
     * and frees the outstanding GPU queries, which would otherwise never be polled. The client is
     * not needed; null is accepted.
     */
    public static void toggleProfiler(Minecraft minecraft) {
        // The client argument is not read in either branch.
        if (!enabled) {
            // Gauges keep their last value across frames, so values from an earlier session would
            // otherwise leak into the first new sample; clearAll also drops the previous
            // latestSample.
            clearAll();
            ClientJvmProfiler.reset();
            ClientGpuProfiler.reset();
            // Set only after the resets, so recorders that check the flag do not write into state
            // that is still being cleared.
            enabled = true;
        } else {
            // The accumulators are left as they are here; they are zeroed by clearAll on the next
            // switch-on instead.
            enabled = false;
            latestSample = null;
            ClientGpuProfiler.reset();
        }
    }

    /**
     * Replaces the listener; null removes it. Samples reach the listener only while the profiler
     * is on.
     */
    public static void setFrameSampleListener(Consumer<FrameSample> listener) {
        // The listener is invoked synchronously inside endFrame on the render thread, so work it
        // does adds to the frame that ends there.
        frameSampleListener = listener;
    }

    /**
     * The last sample built while the profiler was on, or null before the first one and after the
     * profiler is switched off.
     */
    public static FrameSample getLatestSample() {
        return latestSample;
    }

    /**
     * Exponentially smoothed interval between frame ends, kept current whether or not the
     * profiler is on. Zero or below means no interval has been measured yet.
     */
    public static double getSmoothedFrameTimeMillis() {
        return smoothedFrameTimeMillis;
    }

    /**
     * True when the launch selected the vanilla renderer mode, the same check the mixin plugin
     * makes. RenderGlobalMixin is then not applied, and MinecraftMixin reports the section figures
     * through SectionTally instead.
     */
    public static boolean isVanillaLaunch() {
        return VANILLA_LAUNCH;
    }

    /**
     * A missing property reads as empty (not vanilla); "vanilla" in any case and with surrounding
     * spaces counts.
     */
    static boolean isVanillaRendererMode(String rendererMode) {
        // Examples: " Vanilla " and "VANILLA" both give true, "modded" and "" give false, and null
        // gives false without throwing.
        return rendererMode != null && "vanilla".equalsIgnoreCase(rendererMode.trim());
    }

    /**
     * Marks the start of one game loop pass. endFrame measures prep_ms from here. Cheap and called
     * whether or not the profiler is on.
     */
    public static void markGameLoopStart() {
        markGameLoopStart(System.nanoTime());
    }

    /**
     * The timestamp must come from System.nanoTime, because endFrame subtracts it from its own
     * frame-end time to get the loop length.
     */
    static void markGameLoopStart(long nanos) {
        gameLoopStartNanos = nanos;
        // Set together with the time, so endFrame only uses gameLoopStartNanos when a start was
        // actually marked in this pass.
        gameLoopStarted = true;
    }

    /**
     * Time of the frame's world part (the renderer update and updateCameraAndRender calls in the
     * game loop). It is left out of prep_ms.
     */
    public static void recordGameLoopRenderTime(long nanos) { addNanos(Metric.LOOP_RENDER_MS, nanos); }

    /**
     * Like the other time recorders, it goes through addNanos, which returns while the profiler is
     * off, and several calls in one frame sum into one value.
     */
    public static void recordPrepHousekeepingTime(long nanos) { addNanos(Metric.PREP_HOUSEKEEPING_MS, nanos); }

    public static void recordPrepTimerTime(long nanos) { addNanos(Metric.PREP_TIMER_MS, nanos); }

    public static void recordPrepInputTime(long nanos) { addNanos(Metric.PREP_INPUT_MS, nanos); }

    public static void recordPrepNetworkTime(long nanos) { addNanos(Metric.PREP_NETWORK_MS, nanos); }

    public static void recordPrepLightingTime(long nanos) { addNanos(Metric.PREP_LIGHTING_MS, nanos); }

    public static void recordPrepAudioTime(long nanos) { addNanos(Metric.PREP_AUDIO_MS, nanos); }

    public static void recordPrepRenderSetupTime(long nanos) { addNanos(Metric.PREP_RENDER_SETUP_MS, nanos); }

    public static void recordPrepOverlayTime(long nanos) { addNanos(Metric.PREP_OVERLAY_MS, nanos); }

    public static void recordPrepRenderFinishTime(long nanos) { addNanos(Metric.PREP_RENDER_FINISH_MS, nanos); }

    public static void recordPrepGlCheckTime(long nanos) { addNanos(Metric.PREP_GL_CHECK_MS, nanos); }

    /**
     * The whole window update. Its parts come from the four recordPrepDisplay*Time recorders, and
     * prep_display_other_ms is the rest.
     */
    public static void recordPrepDisplayTime(long nanos) { addNanos(Metric.PREP_DISPLAY_MS, nanos); }

    public static void recordPrepBenchmarkTime(long nanos) { addNanos(Metric.PREP_BENCHMARK_MS, nanos); }

    /**
     * The profiler's own frame-end cost. It is measured after endFrame has built its sample, so it
     * lands in the next frame's sample.
     */
    public static void recordPrepProfilerTime(long nanos) { addNanos(Metric.PREP_PROFILER_MS, nanos); }

    public static void recordPrepDisplayEventsTime(long nanos) { addNanos(Metric.PREP_DISPLAY_EVENTS_MS, nanos); }

    public static void recordPrepDisplayKeyboardTime(long nanos) { addNanos(Metric.PREP_DISPLAY_KEYBOARD_MS, nanos); }

    public static void recordPrepDisplayMouseTime(long nanos) { addNanos(Metric.PREP_DISPLAY_MOUSE_MS, nanos); }

    public static void recordPrepDisplaySwapTime(long nanos) { addNanos(Metric.PREP_DISPLAY_SWAP_MS, nanos); }

    /**
     * Ends one rendered frame. Call once per frame on the render thread.
     */
    public static void endFrame(Minecraft minecraft) {
        // Uses the current time as the frame end; the package-private overload takes it as a
        // parameter.
        endFrame(minecraft, System.nanoTime());
    }

    /**
     * frame_ms is the interval since the previous frame end, so it covers the whole loop pass
     * including this method. The smoothed frame time is updated first and always; the rest runs
     * only while the profiler is on.
     */
    static void endFrame(Minecraft minecraft, long frameEndNanos) {
        // The first call yields 0 because there is no earlier end to compare with; an
        // earlier-than-previous timestamp is clamped to 0 instead of going negative. Example: ends
        // at 1_000_000_000 and 1_016_666_667 ns give 16.67 ms.
        double frameMillis = hasPreviousFrameEnd
                ? Math.max(0L, frameEndNanos - previousFrameEndNanos) / NANOS_PER_MILLI
                : 0.0D;
        // Tracked even while the profiler is off, so the first sample after switching on has a
        // real frame_ms rather than 0.
        hasPreviousFrameEnd = true;
        previousFrameEndNanos = frameEndNanos;
        // A zero interval leaves the smoothed value unchanged, and the first positive interval
        // seeds it directly instead of blending with the initial 0.
        if (frameMillis > 0.0D) {
            smoothedFrameTimeMillis = smoothedFrameTimeMillis <= 0.0D
                    ? frameMillis
                    : smoothedFrameTimeMillis + FRAME_TIME_SMOOTHING * (frameMillis - smoothedFrameTimeMillis);
        }
        // Read and cleared before the enabled check, so a loop start marked while the profiler was
        // off cannot be reused by a later frame.
        boolean loopStarted = gameLoopStarted;
        long loopStartNanos = gameLoopStartNanos;
        gameLoopStarted = false;

        // Everything after this point only builds samples; the frame-time bookkeeping above has
        // already run.
        if (!enabled) {
            return;
        }

        // Polled first, so GPU results that arrive now are part of this frame's sample.
        ClientGpuProfiler.pollCompletedQueries();
        set(Metric.GPU_PENDING_QUERIES, ClientGpuProfiler.getPendingQueryCount());
        set(Metric.GPU_DISABLED, ClientGpuProfiler.isDisabled() ? 1.0D : 0.0D);

        // The shared mesh-prep instance supplies both the worker thread id, used for its
        // allocation figure, and the staging-pool counts.
        AsyncMultiDrawMeshPrep meshPrep = AsyncMultiDrawMeshPrep.shared();
        recordJvmSnapshot(ClientJvmProfiler.capture(meshPrep.workerThreadId()));
        recordStagingBufferSnapshot(meshPrep.stagingBufferSnapshot());
        // getAndSet reads and zeroes in one step, so a drop counted by the worker just after this
        // lands in the next sample rather than being lost.
        add(Metric.ASYNC_MESH_PREP_ORPHANS_DROPPED, ORPHANED_RESULTS_DROPPED.getAndSet(0L));

        set(Metric.FRAME_MS, frameMillis);
        set(Metric.FPS, frameMillis > 0.0D ? 1000.0D / frameMillis : 0.0D);
        // -1 tells computePrepTimes that no loop start was marked. Example: a loop started at
        // 1_000_000_000 ns and ending at 1_020_000_000 ns passes 20.0 ms.
        computePrepTimes(loopStarted ? Math.max(0L, frameEndNanos - loopStartNanos) / NANOS_PER_MILLI : -1.0D);
        // Only the four sub-steps are summed; the remainder is clamped at 0, and if no display
        // time was recorded at all the remainder is 0. Example: display 5.0 ms with parts 4.2 ms
        // gives 0.8 ms.
        double displayParts = value(Metric.PREP_DISPLAY_EVENTS_MS) + value(Metric.PREP_DISPLAY_KEYBOARD_MS)
                + value(Metric.PREP_DISPLAY_MOUSE_MS) + value(Metric.PREP_DISPLAY_SWAP_MS);
        set(Metric.PREP_DISPLAY_OTHER_MS, value(Metric.PREP_DISPLAY_MS) > 0.0D
                ? Math.max(0.0D, value(Metric.PREP_DISPLAY_MS) - displayParts)
                : 0.0D);
        set(Metric.SECTIONS_RENDERED_PER_SECOND, value(Metric.SECTIONS_ONSCREEN) * value(Metric.FPS));
        // The average needs the count, so with no commits it is reported as 0 instead of dividing
        // by zero. Example: 30 ms total latency over 3 commits gives 10 ms.
        double commits = value(Metric.BLOCK_DIRTY_COMMIT_COUNT);
        set(Metric.BLOCK_DIRTY_LATENCY_AVG_MS, commits > 0.0D ? value(Metric.BLOCK_DIRTY_LATENCY_TOTAL_MS) / commits : 0.0D);

        // The clone gives the sample its own array, so clearing VALUES below does not change it;
        // world is reported loaded only with a non-null client and a non-null current world.
        FrameSample sample = new FrameSample(
                VALUES.clone(),
                minecraft != null && minecraft.currentWorld != null,
                describeTerrainPath(minecraft),
                frameEndNanos);
        // Stored before clearing and before the listener runs, so getLatestSample already returns
        // this sample while the listener is being called.
        latestSample = sample;
        // Gauges are kept, so a gauge that is not set on the next frame still carries this value
        // into the next sample.
        clearFrameValues();

        // The field is read once into a local, so the same listener is both tested for null and
        // called.
        Consumer<FrameSample> listener = frameSampleListener;
        if (listener != null) {
            listener.accept(sample);
        }
    }

    /**
     * prep_ms is the loop pass minus its world render, plus the previous frame end's own cost
     * (prep_profiler_ms), which ran outside this pass. It is never less than the sum of the timed
     * steps; prep_other_ms is what the steps do not cover, such as client ticks.
     */
    private static void computePrepTimes(double loopMillis) {
        // The display sub-steps are not added because they are parts of PREP_DISPLAY_MS; adding
        // them as well would count that time twice.
        double steps = value(Metric.PREP_HOUSEKEEPING_MS) + value(Metric.PREP_TIMER_MS)
                + value(Metric.PREP_INPUT_MS) + value(Metric.PREP_NETWORK_MS)
                + value(Metric.PREP_LIGHTING_MS) + value(Metric.PREP_DISPLAY_MS)
                + value(Metric.PREP_AUDIO_MS) + value(Metric.PREP_RENDER_SETUP_MS)
                + value(Metric.PREP_OVERLAY_MS) + value(Metric.PREP_RENDER_FINISH_MS)
                + value(Metric.PREP_GL_CHECK_MS) + value(Metric.PREP_BENCHMARK_MS)
                + value(Metric.PREP_PROFILER_MS);
        double prep = steps;
        // Example: loop 20 ms, world render 12 ms and profiler 0.5 ms give 8.5 ms; with steps of 7
        // ms, prep_other_ms is 1.5. If the steps summed to 9 ms, prep would be 9 and other 0.
        if (loopMillis >= 0.0D) {
            prep = Math.max(steps, loopMillis - value(Metric.LOOP_RENDER_MS) + value(Metric.PREP_PROFILER_MS));
        }
        set(Metric.PREP_MS, prep);
        set(Metric.PREP_OTHER_MS, prep - steps);
    }

    /**
     * Writes use the unguarded set, which is only valid because endFrame has already returned when
     * the profiler is off; these slots are not gauges, so they are re-filled on every profiled
     * frame.
     */
    private static void recordJvmSnapshot(ClientJvmProfiler.Snapshot jvm) {
        set(Metric.JVM_GC_EVENTS, jvm.gcCount);
        set(Metric.JVM_GC_MS, jvm.gcTimeMillis);
        set(Metric.JVM_SAFEPOINT_EVENTS, jvm.safepointCount);
        set(Metric.JVM_SAFEPOINT_MS, jvm.safepointTimeMillis);
        set(Metric.JVM_SAFEPOINT_SYNC_MS, jvm.safepointSyncTimeMillis);
        set(Metric.JVM_SAFEPOINT_SUPPORTED, jvm.safepointSupported ? 1.0D : 0.0D);
        set(Metric.JVM_HEAP_USED_MIB, jvm.heapUsedMebibytes);
        set(Metric.JVM_HEAP_USED_DELTA_MIB, jvm.heapUsedDeltaMebibytes);
        set(Metric.JVM_HEAP_COMMITTED_MIB, jvm.heapCommittedMebibytes);
        set(Metric.JVM_HEAP_MAX_MIB, jvm.heapMaxMebibytes);
        set(Metric.JVM_MAIN_THREAD_ALLOCATED_MIB, jvm.mainThreadAllocatedDeltaMebibytes);
        set(Metric.JVM_MESH_THREAD_ALLOCATED_MIB, jvm.workerThreadAllocatedDeltaMebibytes);
        set(Metric.JVM_THREAD_ALLOCATION_SUPPORTED, jvm.threadAllocationSupported ? 1.0D : 0.0D);
        set(Metric.JVM_DIRECT_BUFFER_COUNT, jvm.directBufferCount);
        set(Metric.JVM_DIRECT_BUFFER_COUNT_DELTA, jvm.directBufferCountDelta);
        set(Metric.JVM_DIRECT_USED_MIB, jvm.directMemoryMebibytes);
        set(Metric.JVM_DIRECT_USED_DELTA_MIB, jvm.directMemoryDeltaMebibytes);
        set(Metric.JVM_DIRECT_CAPACITY_MIB, jvm.directCapacityMebibytes);
        set(Metric.JVM_DIRECT_SUPPORTED, jvm.directBufferSupported ? 1.0D : 0.0D);
        set(Metric.JVM_PROBE_MS, jvm.probeNanos / NANOS_PER_MILLI);
    }

    /**
     * The pool totals are stored with set, not add, so each sample shows the pool's running totals
     * rather than this frame's change; byte figures are converted to MiB.
     */
    private static void recordStagingBufferSnapshot(AsyncMultiDrawMeshPrep.StagingBufferSnapshot staging) {
        set(Metric.ASYNC_MESH_STAGE_POOL_HITS_TOTAL, staging.totalHits);
        set(Metric.ASYNC_MESH_STAGE_POOL_MISSES_TOTAL, staging.totalMisses);
        set(Metric.ASYNC_MESH_STAGE_POOL_DROPS_TOTAL, staging.totalDrops);
        set(Metric.ASYNC_MESH_STAGE_POOL_LEASED_BUFFERS, staging.leasedBuffers);
        set(Metric.ASYNC_MESH_STAGE_POOL_LEASED_MIB, staging.leasedBytes / BYTES_PER_MEBIBYTE);
        set(Metric.ASYNC_MESH_STAGE_POOL_RETAINED_BUFFERS, staging.retainedBuffers);
        set(Metric.ASYNC_MESH_STAGE_POOL_RETAINED_MIB, staging.retainedBytes / BYTES_PER_MEBIBYTE);
        set(Metric.ASYNC_MESH_STAGE_POOL_RETAINED_LIMIT_MIB, staging.maximumRetainedBytes / BYTES_PER_MEBIBYTE);
    }

    /**
     * Example results: "unknown" without a client or terrain renderer, "modded-multidraw", and
     * "vanilla-legacy" on a vanilla launch using the legacy renderer.
     */
    private static String describeTerrainPath(Minecraft minecraft) {
        if (minecraft == null || minecraft.terrainRenderer == null) {
            return "unknown";
        }
        String backend;
        if (minecraft.terrainRenderer instanceof TerrainRendererMultiDraw) {
            backend = "multidraw";
        } else if (minecraft.terrainRenderer instanceof TerrainRendererLegacy) {
            backend = "legacy";
        } else {
            // Any other renderer is labelled by its class's simple name, which is empty for an
            // anonymous class, giving a bare "modded-" or "vanilla-".
            backend = minecraft.terrainRenderer.getClass().getSimpleName();
        }
        // "vanilla" covers both the launch-level mode and the benchmark's vanilla scenario.
        boolean vanilla = VANILLA_LAUNCH || ClientToggleState.isVanillaRendererBenchmarkMode();
        return (vanilla ? "vanilla-" : "modded-") + backend;
    }

    /**
     * The render-path time recorders all sum milliseconds through addNanos and are no-ops while
     * the profiler is off.
     */
    public static void recordRenderTime(long nanos) { addNanos(Metric.RENDER_MS, nanos); }

    public static void recordWorldTime(long nanos) { addNanos(Metric.WORLD_MS, nanos); }

    public static void recordWorldTailTime(long nanos) { addNanos(Metric.WORLD_TAIL_MS, nanos); }

    public static void recordWorldSetupTime(long nanos) { addNanos(Metric.WORLD_SETUP_MS, nanos); }

    public static void recordWorldPhaseOverheadTime(long nanos) { addNanos(Metric.WORLD_OVERHEAD_MS, nanos); }

    public static void recordHudTime(long nanos) { addNanos(Metric.HUD_MS, nanos); }

    public static void recordGuiTime(long nanos) { addNanos(Metric.GUI_MS, nanos); }

    public static void recordSkyTime(long nanos) { addNanos(Metric.SKY_MS, nanos); }

    public static void recordChunksTime(long nanos) { addNanos(Metric.CHUNKS_MS, nanos); }

    public static void recordFrustumTime(long nanos) { addNanos(Metric.FRUSTUM_MS, nanos); }

    public static void recordTerrainTime(long nanos) { addNanos(Metric.TERRAIN_MS, nanos); }

    public static void recordEntitiesTime(long nanos) { addNanos(Metric.ENTITIES_MS, nanos); }

    public static void recordParticlesTime(long nanos) { addNanos(Metric.PARTICLES_MS, nanos); }

    public static void recordWaterTime(long nanos) { addNanos(Metric.WATER_MS, nanos); }

    public static void recordWeatherTime(long nanos) { addNanos(Metric.WEATHER_MS, nanos); }

    public static void recordCloudsTime(long nanos) { addNanos(Metric.CLOUDS_MS, nanos); }

    /**
     * add does not check the flag, so the early return is what keeps the count untouched while the
     * profiler is off.
     */
    public static void recordFrustumPhaseTimes(long activeNanos, long queueNanos, int sweptOrChecked) {
        if (!enabled) return;
        addNanos(Metric.FRUSTUM_ACTIVE_MS, activeNanos);
        addNanos(Metric.FRUSTUM_QUEUE_MS, queueNanos);
        // Summed as given; the name allows the caller to pass either swept or checked counts.
        add(Metric.FRUSTUM_SWEPT, sweptOrChecked);
    }

    /**
     * Three counters, each summed over every call in the frame.
     */
    public static void recordFrustumChecks(int activeChecks, int queueChecks, int pruned) {
        if (!enabled) return;
        add(Metric.FRUSTUM_ACTIVE_CHECKS, activeChecks);
        add(Metric.FRUSTUM_QUEUE_CHECKS, queueChecks);
        add(Metric.FRUSTUM_PRUNED, pruned);
    }

    /**
     * A null result means culling was skipped for an unchanged camera; an unavailable one means
     * the fallback loop culled instead. Neither carries culler figures.
     */
    public static void recordActiveFrustumDiagnostics(long snapshotNanos, ActiveFrustumCuller.CullResult result) {
        if (!enabled) return;
        // Snapshot time is recorded before the result is examined, so it is counted for skipped
        // and unavailable results as well.
        addNanos(Metric.FRUSTUM_SNAPSHOT_MS, snapshotNanos);
        if (result == null) {
            add(Metric.FRUSTUM_ACTIVE_SKIPPED, 1.0D);
            return;
        }
        // An unavailable result still contributed its snapshot time above but adds nothing to the
        // culler counters.
        if (!result.available) {
            return;
        }
        // Main, worker, wasted and wait times are summed separately, and each count below is
        // summed over every result received in the frame.
        addNanos(Metric.FRUSTUM_ACTIVE_MAIN_MS, result.mainNanos);
        addNanos(Metric.FRUSTUM_ACTIVE_WORKER_MS, result.workerNanos);
        addNanos(Metric.FRUSTUM_ACTIVE_WORKER_WASTED_MS, result.workerWastedNanos);
        addNanos(Metric.FRUSTUM_ACTIVE_WORKER_WAIT_MS, result.workerWaitNanos);
        add(Metric.FRUSTUM_CELLS_CHECKED, result.cellsChecked);
        add(Metric.FRUSTUM_CELLS_INSIDE, result.cellsInside);
        add(Metric.FRUSTUM_CELLS_OUTSIDE, result.cellsOutside);
        add(Metric.FRUSTUM_CELLS_BOUNDARY, result.cellsBoundary);
        add(Metric.FRUSTUM_SECTIONS_DIRECT, result.sectionTests);
        add(Metric.FRUSTUM_SECTIONS_COARSE, result.coarseSections);
        add(Metric.FRUSTUM_VISIBILITY_CHANGES, result.visibilityChanges);
        add(Metric.FRUSTUM_WORKER_SUBMITTED, result.workerSubmitted);
        add(Metric.FRUSTUM_WORKER_COMPLETED, result.workerCompleted);
        add(Metric.FRUSTUM_WORKER_FALLBACKS, result.workerFallback);
        add(Metric.FRUSTUM_WORKER_STALE, result.workerStale);
    }

    /**
     * Each call is one background check; newly tracked sections are a subset, so
     * frustum_background_new never exceeds frustum_background_checks within a frame.
     */
    public static void recordBackgroundFrustumCheck(boolean newlyTracked) {
        if (!enabled) return;
        add(Metric.FRUSTUM_BACKGROUND_CHECKS, 1.0D);
        if (newlyTracked) {
            add(Metric.FRUSTUM_BACKGROUND_NEW, 1.0D);
        }
    }

    /**
     * Gauge setters pass checkEnabled true, so while the profiler is off the previous value is
     * kept.
     */
    public static void setTerrainActiveRendererCount(int count) { set(Metric.SECTIONS_RENDERABLE, count, true); }

    /**
     * The two-argument set does not check the flag, so this method checks it once for both values.
     */
    public static void setSectionsOnscreenCounts(int onscreen, int onscreenBelowY128) {
        if (!enabled) return;
        set(Metric.SECTIONS_ONSCREEN, onscreen);
        set(Metric.SECTIONS_ONSCREEN_BELOW_Y128, onscreenBelowY128);
    }

    /**
     * The distance arrives in chunks, such as the value SectionTally.getFarthestChunks computes,
     * and is kept as a gauge.
     */
    public static void setFarthestRenderedDistanceChunks(double chunks) {
        set(Metric.FARTHEST_RENDERED_CHUNKS, chunks, true);
    }

    /**
     * Both draw counts are gauges, so the last call in a frame wins instead of being summed.
     */
    public static void setLegacyTerrainCandidateCounts(int solid, int translucent) {
        if (!enabled) return;
        set(Metric.SOLID_DRAWS, solid);
        set(Metric.TRANSLUCENT_DRAWS, translucent);
    }

    /**
     * Pass 0 is solid and pass 1 translucent; other passes are ignored.
     */
    public static void setLegacyTerrainCandidateCount(int renderPass, int count) {
        // For example, pass 2 changes neither count, but the call still returns early when the
        // profiler is off.
        if (!enabled) return;
        if (renderPass == 0) {
            set(Metric.SOLID_DRAWS, count);
        } else if (renderPass == 1) {
            set(Metric.TRANSLUCENT_DRAWS, count);
        }
    }

    public static void recordTerrainScanTime(long nanos) { addNanos(Metric.TERRAIN_SCAN_MS, nanos); }

    public static void recordTerrainActiveSortTime(long nanos) { addNanos(Metric.TERRAIN_ACTIVE_SORT_MS, nanos); }

    public static void recordTerrainSubmitTime(long nanos) { addNanos(Metric.TERRAIN_SUBMIT_MS, nanos); }

    public static void recordLegacySolidSubmitTime(long nanos) { addNanos(Metric.TERRAIN_SOLID_SUBMIT_MS, nanos); }

    /**
     * Each call counts one list, so multidraw_lists is the number of render lists processed in the
     * frame.
     */
    public static void recordMultiDrawRenderListTime(long totalNanos, long glSubmitNanos) {
        if (!enabled) return;
        addNanos(Metric.MULTIDRAW_LIST_MS, totalNanos);
        addNanos(Metric.MULTIDRAW_GL_SUBMIT_MS, glSubmitNanos);
        add(Metric.MULTIDRAW_LISTS, 1.0D);
    }

    /**
     * path is 0 for a skipped reposition, 1 for the incremental edge path and 2 for a full one.
     */
    public static void recordRendererReposition(long nanos, int path, int moved, int changedX, int changedZ) {
        // Every call counts in calls, moved and the edge counters, but a path outside 0 to 2 has
        // no path counter, so the three path counts can sum to less than calls.
        if (!enabled) return;
        addNanos(Metric.RENDERER_REPOSITION_MS, nanos);
        add(Metric.RENDERER_REPOSITION_CALLS, 1.0D);
        if (path == 0) {
            add(Metric.RENDERER_REPOSITION_SKIPPED, 1.0D);
        } else if (path == 1) {
            add(Metric.RENDERER_REPOSITION_INCREMENTAL, 1.0D);
        } else if (path == 2) {
            add(Metric.RENDERER_REPOSITION_FULL, 1.0D);
        }
        add(Metric.RENDERER_REPOSITION_MOVED, moved);
        add(Metric.RENDERER_REPOSITION_X_EDGES, changedX);
        add(Metric.RENDERER_REPOSITION_Z_EDGES, changedZ);
    }

    /**
     * A gauge converted to milliseconds; a frame that does not set it keeps showing the last
     * budget.
     */
    public static void setChunkBudgetTime(long nanos) { set(Metric.CHUNK_BUDGET_MS, nanos / NANOS_PER_MILLI, true); }

    public static void recordChunkSortTime(long nanos) { addNanos(Metric.CHUNK_SORT_MS, nanos); }

    public static void recordChunkWorkTime(long nanos) { addNanos(Metric.CHUNK_WORK_MS, nanos); }

    /**
     * count adds one per call and is a no-op while the profiler is off.
     */
    public static void onChunkRendererRebuild() { count(Metric.REBUILT_CHUNKS); }

    public static void recordChunkRebuildTime(long nanos) { addNanos(Metric.CHUNK_REBUILD_MS, nanos); }

    public static void recordChunkUploadTime(long nanos) { addNanos(Metric.CHUNK_UPLOAD_MS, nanos); }

    public static void recordChunkFinalizeTime(long nanos) { addNanos(Metric.CHUNK_FINALIZE_MS, nanos); }

    public static void recordChunkOtherTime(long nanos) { addNanos(Metric.CHUNK_OTHER_MS, nanos); }

    /**
     * A gauge despite the record name: the last delayed count reported is kept, not a sum.
     */
    public static void recordRebuildBudgetDelayed(int delayed) { set(Metric.REBUILD_BUDGET_DELAYED, delayed, true); }

    public static void recordIdleChunkWork(long offeredBudgetNanos, long totalNanos, long workNanos, long waitNanos,
                                           int slices, int rebuilt, long overrunNanos) {
        if (!enabled) return;
        // All times are summed over the frame; dividing chunk_idle_overrun_ms by
        // chunk_idle_overrun_events gives the mean overrun of the calls that overran.
        addNanos(Metric.CHUNK_IDLE_BUDGET_MS, offeredBudgetNanos);
        addNanos(Metric.CHUNK_IDLE_TOTAL_MS, totalNanos);
        addNanos(Metric.CHUNK_IDLE_WORK_MS, workNanos);
        addNanos(Metric.CHUNK_IDLE_WAIT_MS, waitNanos);
        add(Metric.CHUNK_IDLE_SLICES, slices);
        add(Metric.CHUNK_IDLE_REBUILT, rebuilt);
        addNanos(Metric.CHUNK_IDLE_OVERRUN_MS, overrunNanos);
        // Only a positive overrun counts as an event, so zero or negative overruns add only their
        // nanos.
        if (overrunNanos > 0L) {
            add(Metric.CHUNK_IDLE_OVERRUN_EVENTS, 1.0D);
        }
    }

    /**
     * A per-frame maximum: the slot is not a gauge, so it is reset to 0 after each sample, and a
     * negative duration never exceeds the 0 start.
     */
    public static void recordIdleChunkOperationTime(long nanos) { maxNanos(Metric.CHUNK_IDLE_OPERATION_MAX_MS, nanos); }

    /**
     * Every queued renderer counts in queued_chunks. Sources 1 and 2 are normal discovery, 3 and 4
     * catch-up; other sources (initial seeding, vanilla paths) count only in the total.
     */
    public static void recordRendererQueued(int queueSource) {
        if (!enabled) return;
        // Example: source 2 bumps queued_chunks and normal discovery, source 4 queued_chunks and
        // catch-up, source 0 only queued_chunks.
        add(Metric.QUEUED_CHUNKS, 1.0D);
        if (isNormalSource(queueSource)) {
            add(Metric.NORMAL_DISCOVERY_QUEUED, 1.0D);
        } else if (isCatchupSource(queueSource)) {
            add(Metric.CATCHUP_DISCOVERY_QUEUED, 1.0D);
        }
    }

    /**
     * Only rebuilds that filled a hole are counted. Hole reasons: 2 grid reposition, 3 frustum
     * pruned, 4 frustum rejected, 5 (queued by discovery) and 6 (queue full) frontier delay.
     */
    public static void recordRendererRebuildDiagnostics(int queueSource, int holeReason, boolean filledHole) {
        // A rebuild with a normal or catch-up source but an unlisted reason counts by source only,
        // so the reason counters can sum to less than the source counters.
        if (!enabled || !filledHole) return;
        if (isNormalSource(queueSource)) {
            add(Metric.HOLES_FILLED_NORMAL, 1.0D);
        } else if (isCatchupSource(queueSource)) {
            add(Metric.HOLES_FILLED_CATCHUP, 1.0D);
        }
        // Reasons 5 and 6 share one counter; 0, 1 and any other value are not counted by reason.
        switch (holeReason) {
            case 2:
                add(Metric.HOLES_FILLED_REASON_GRID_REPOSITION, 1.0D);
                break;
            case 3:
                add(Metric.HOLES_FILLED_REASON_FRUSTUM_PRUNED, 1.0D);
                break;
            case 4:
                add(Metric.HOLES_FILLED_REASON_FRUSTUM_REJECTED, 1.0D);
                break;
            case 5:
            case 6:
                add(Metric.HOLES_FILLED_REASON_FRONTIER_DELAY, 1.0D);
                break;
            default:
                break;
        }
    }

    /**
     * -1 means the renderer had no dirty timestamp; such commits are not counted.
     */
    public static void recordBlockDirtyCommitLatency(long nanos) {
        // A latency of 0 is still counted; only negative values are skipped.
        if (!enabled || nanos < 0L) return;
        add(Metric.BLOCK_DIRTY_COMMIT_COUNT, 1.0D);
        addNanos(Metric.BLOCK_DIRTY_LATENCY_TOTAL_MS, nanos);
        // Per-frame maximum, reset after each sample like the other non-gauge slots.
        maxNanos(Metric.BLOCK_DIRTY_LATENCY_MAX_MS, nanos);
    }

    public static void recordUrgentBlockRendererMarked() { count(Metric.BLOCK_URGENT_MARKED); }

    public static void recordUrgentBlockPendingCancellation() { count(Metric.BLOCK_URGENT_PENDING_CANCELLED); }

    public static void recordUrgentBlockSynchronousFallback() { count(Metric.BLOCK_URGENT_SYNC_FALLBACKS); }

    /**
     * The pending unit count is a gauge, while the drained count and drain time are summed across
     * calls.
     */
    public static void recordGridCleanupState(int pendingUnits, int drained, long nanos) {
        if (!enabled) return;
        set(Metric.GRID_CLEANUP_PENDING, pendingUnits);
        add(Metric.GRID_CLEANUP_DRAINED, drained);
        addNanos(Metric.GRID_CLEANUP_DRAIN_MS, nanos);
    }

    /**
     * Pending is the queue size at report time; the since-drain counts are added, so several
     * drains in one frame sum.
     */
    public static void recordLightingDirtyQueueState(int pending, int queuedSinceDrain, int mergedSinceDrain,
                                                     int drained, long nanos) {
        if (!enabled) return;
        set(Metric.LIGHTING_DIRTY_PENDING, pending);
        add(Metric.LIGHTING_DIRTY_QUEUED, queuedSinceDrain);
        add(Metric.LIGHTING_DIRTY_MERGED, mergedSinceDrain);
        add(Metric.LIGHTING_DIRTY_DRAINED, drained);
        addNanos(Metric.LIGHTING_DIRTY_DRAIN_MS, nanos);
    }

    /**
     * Same split: pending is a gauge and every other figure is summed over the frame.
     */
    public static void recordDirectDirtyQueueState(int pending, int queued, int merged, int drained,
                                                   int bulkDrained, long nanos) {
        if (!enabled) return;
        set(Metric.DIRECT_DIRTY_PENDING, pending);
        add(Metric.DIRECT_DIRTY_QUEUED, queued);
        add(Metric.DIRECT_DIRTY_MERGED, merged);
        add(Metric.DIRECT_DIRTY_DRAINED, drained);
        add(Metric.DIRECT_DIRTY_BULK_DRAINED, bulkDrained);
        addNanos(Metric.DIRECT_DIRTY_DRAIN_MS, nanos);
    }

    /**
     * The audit runs periodically, so both figures are summed over the frame and read 0 on frames
     * without an audit.
     */
    public static void recordChunkSchedulerAudit(int missing, long nanos) {
        // Missing counts are summed across audits in the frame.
        if (!enabled) return;
        add(Metric.CHUNK_SCHEDULER_AUDIT_MISSING, missing);
        addNanos(Metric.CHUNK_SCHEDULER_AUDIT_MS, nanos);
    }

    /**
     * Sizes are gauges (last report wins); the per-frame counters the scheduler resets after each
     * report are summed, since it reports several times per frame.
     */
    public static void recordChunkSchedulerState(int tracked, int ready, int admitted, int eventsDrained,
                                                 int admissions, int completions, int staleDrops, long heapNanos,
                                                 int urgent, int urgentReady, int urgentAdmitted,
                                                 int urgentAdmissions, int urgentPromotions,
                                                 int cameraPriorityPending, int gridRepositionPending) {
        // Sizes use set and counters use add, matching the gauge flags on their Metric constants.
        if (!enabled) return;
        set(Metric.CHUNK_SCHEDULER_DIRTY, tracked);
        set(Metric.CHUNK_SCHEDULER_READY, ready);
        set(Metric.CHUNK_SCHEDULER_ADMITTED, admitted);
        add(Metric.CHUNK_SCHEDULER_EVENTS, eventsDrained);
        add(Metric.CHUNK_SCHEDULER_ADMISSIONS, admissions);
        add(Metric.CHUNK_SCHEDULER_COMPLETIONS, completions);
        add(Metric.CHUNK_SCHEDULER_STALE, staleDrops);
        addNanos(Metric.CHUNK_SCHEDULER_HEAP_MS, heapNanos);
        set(Metric.CHUNK_SCHEDULER_URGENT, urgent);
        set(Metric.CHUNK_SCHEDULER_URGENT_READY, urgentReady);
        set(Metric.CHUNK_SCHEDULER_URGENT_ADMITTED, urgentAdmitted);
        add(Metric.CHUNK_SCHEDULER_URGENT_ADMISSIONS, urgentAdmissions);
        add(Metric.CHUNK_SCHEDULER_URGENT_PROMOTIONS, urgentPromotions);
        set(Metric.CHUNK_SCHEDULER_PRIORITY_PENDING, cameraPriorityPending);
        set(Metric.CHUNK_SCHEDULER_GRID_PENDING, gridRepositionPending);
    }

    /**
     * Pending is kept as a gauge; merged, drained and drain time are summed.
     */
    public static void recordExternalDirtyQueueState(int pending, int merged, int drained, long drainNanos) {
        if (!enabled) return;
        set(Metric.CHUNK_SCHEDULER_EXTERNAL_PENDING, pending);
        add(Metric.CHUNK_SCHEDULER_EXTERNAL_MERGED, merged);
        add(Metric.CHUNK_SCHEDULER_EXTERNAL_DRAINED, drained);
        addNanos(Metric.CHUNK_SCHEDULER_EXTERNAL_DRAIN_MS, drainNanos);
    }

    /**
     * All four values are gauges; busy is stored as 1 or 0 so it fits the double array.
     */
    public static void recordAsyncMeshPipelineState(int pending, int completed, int available, boolean workerBusy) {
        if (!enabled) return;
        set(Metric.ASYNC_MESH_PIPELINE_PENDING, pending);
        set(Metric.ASYNC_MESH_PIPELINE_COMPLETED, completed);
        set(Metric.ASYNC_MESH_PIPELINE_AVAILABLE, available);
        set(Metric.ASYNC_MESH_WORKER_BUSY, workerBusy ? 1.0D : 0.0D);
    }

    /**
     * Sums discovery time through addNanos, which checks the flag itself.
     */
    public static void recordLegacyDiscoveryTime(long nanos) { addNanos(Metric.DISCOVERY_MS, nanos); }

    public static void recordLegacyDiscoveryCatchupTime(long nanos) { addNanos(Metric.DISCOVERY_CATCHUP_MS, nanos); }

    /**
     * Catch-up cull time is summed separately from the catch-up total above.
     */
    public static void recordLegacyDiscoveryCatchupCullTime(long nanos) {
        addNanos(Metric.DISCOVERY_CATCHUP_CULL_MS, nanos);
    }

    /**
     * Each part is summed over every catch-up pass in the frame.
     */
    public static void recordLegacyDiscoveryCatchupBreakdown(long refreshNanos, long walkNanos, long queueNanos,
                                                             int scanned, int added) {
        if (!enabled) return;
        addNanos(Metric.DISCOVERY_CATCHUP_REFRESH_MS, refreshNanos);
        addNanos(Metric.DISCOVERY_CATCHUP_WALK_MS, walkNanos);
        addNanos(Metric.DISCOVERY_CATCHUP_QUEUE_MS, queueNanos);
        add(Metric.DISCOVERY_CATCHUP_SCANNED, scanned);
        add(Metric.DISCOVERY_CATCHUP_ADDED, added);
    }

    /**
     * Unlike recordRendererQueued, any source that is not catch-up, including 0, counts as normal
     * here.
     */
    public static void recordDiscoveryFrustumRejected(int queueSource) {
        if (!enabled) return;
        if (isCatchupSource(queueSource)) {
            add(Metric.CATCHUP_FRUSTUM_REJECTED, 1.0D);
        } else {
            add(Metric.NORMAL_FRUSTUM_REJECTED, 1.0D);
        }
    }

    /**
     * Snapshot time is summed through addNanos, like the other planner times.
     */
    public static void recordAsyncPlannerSnapshotTime(long nanos) { addNanos(Metric.ASYNC_PLANNER_SNAPSHOT_MS, nanos); }

    public static void recordAsyncPlannerShadowSkipped() { count(Metric.ASYNC_PLANNER_SKIPPED); }

    /**
     * Every completed result is counted; stale ones are also counted in async_planner_stale, so
     * stale is a subset of completed.
     */
    public static void recordAsyncPlannerCompletedResult(long planningNanos, int candidateCount, boolean stale) {
        if (!enabled) return;
        addNanos(Metric.ASYNC_PLANNER_WORKER_MS, planningNanos);
        add(Metric.ASYNC_PLANNER_COMPLETED, 1.0D);
        add(Metric.ASYNC_PLANNER_ASYNC_CANDIDATES, candidateCount);
        if (stale) {
            add(Metric.ASYNC_PLANNER_STALE, 1.0D);
        }
    }

    /**
     * The stale argument is stored under the invalid-candidates key.
     */
    public static void recordAsyncPlannerConsumption(int added, int stale, boolean synchronousFallback) {
        if (!enabled) return;
        add(Metric.ASYNC_PLANNER_CONSUMED_CANDIDATES, added);
        add(Metric.ASYNC_PLANNER_INVALID_CANDIDATES, stale);
        if (synchronousFallback) {
            add(Metric.ASYNC_PLANNER_FALLBACKS, 1.0D);
        }
    }

    /**
     * The snapshot time is both summed and tracked as the frame's largest single snapshot.
     */
    public static void recordAsyncMeshPrepSnapshot(long snapshotNanos, long poolNanos, long setupNanos,
                                                   long lookupNanos, long climateNanos, long copyNanos) {
        if (!enabled) return;
        addNanos(Metric.ASYNC_MESH_PREP_SNAPSHOT_MS, snapshotNanos);
        maxNanos(Metric.ASYNC_MESH_PREP_SNAPSHOT_MAX_MS, snapshotNanos);
        addNanos(Metric.ASYNC_MESH_PREP_SNAPSHOT_POOL_MS, poolNanos);
        addNanos(Metric.ASYNC_MESH_PREP_SNAPSHOT_SETUP_MS, setupNanos);
        addNanos(Metric.ASYNC_MESH_PREP_SNAPSHOT_LOOKUP_MS, lookupNanos);
        addNanos(Metric.ASYNC_MESH_PREP_SNAPSHOT_CLIMATE_MS, climateNanos);
        addNanos(Metric.ASYNC_MESH_PREP_SNAPSHOT_COPY_MS, copyNanos);
    }

    /**
     * Slice times are summed and maxed like full snapshots; a slice that did not finish counts as
     * partial.
     */
    public static void recordAsyncMeshPrepSnapshotSlice(long sliceNanos, boolean complete) {
        if (!enabled) return;
        addNanos(Metric.ASYNC_MESH_PREP_SNAPSHOT_SLICE_MS, sliceNanos);
        maxNanos(Metric.ASYNC_MESH_PREP_SNAPSHOT_SLICE_MAX_MS, sliceNanos);
        if (!complete) {
            add(Metric.ASYNC_MESH_PREP_SNAPSHOT_PARTIAL, 1.0D);
        }
    }

    public static void recordAsyncMeshPrepSnapshotCancelled() { count(Metric.ASYNC_MESH_PREP_SNAPSHOT_CANCELLED); }

    /**
     * Pending is a gauge, while queue-full reports are counted one per call that saw a full queue.
     */
    public static void recordAsyncMeshPrepPendingQueue(int pendingSnapshots, boolean queueFull) {
        if (!enabled) return;
        set(Metric.ASYNC_MESH_PREP_PENDING, pendingSnapshots);
        if (queueFull) {
            add(Metric.ASYNC_MESH_PREP_QUEUE_FULL, 1.0D);
        }
    }

    public static void recordAsyncMeshPrepShadowSkipped() { count(Metric.ASYNC_MESH_PREP_SKIPPED); }

    public static void recordAsyncMeshPrepShadowSubmitted() { count(Metric.ASYNC_MESH_PREP_SUBMITTED); }

    /**
     * A result whose main-thread counterpart is missing counts as stale; otherwise it is a match or
     * a mismatch. An incomplete worker result counts as a failure.
     */
    public static void recordAsyncMeshPrepShadowComparison(long workerNanos, int workerCandidates,
                                                           int mainCandidates, boolean exactMatch,
                                                           boolean mainResultMissing, boolean incomplete) {
        // The incomplete flag is counted as a failure inside recordWorkerResult.
        if (!enabled) return;
        recordWorkerResult(workerNanos, workerCandidates, incomplete);
        add(Metric.ASYNC_MESH_PREP_MAIN_CANDIDATES, mainCandidates);
        // A missing main result takes precedence, so exactMatch is ignored in that case.
        if (mainResultMissing) {
            add(Metric.ASYNC_MESH_PREP_STALE, 1.0D);
        } else if (exactMatch) {
            add(Metric.ASYNC_MESH_PREP_MATCHES, 1.0D);
        } else {
            add(Metric.ASYNC_MESH_PREP_MISMATCHES, 1.0D);
        }
    }

    /**
     * Counts a worker result without any match or mismatch comparison.
     */
    public static void recordAsyncMeshPrepWorkerCompleted(long workerNanos, int candidateCount, boolean failed) {
        if (!enabled) return;
        recordWorkerResult(workerNanos, candidateCount, failed);
    }

    /**
     * Shared by both worker-result recorders; it does not check the flag, so both callers check it
     * first.
     */
    private static void recordWorkerResult(long workerNanos, int candidates, boolean failed) {
        addNanos(Metric.ASYNC_MESH_PREP_WORKER_MS, workerNanos);
        add(Metric.ASYNC_MESH_PREP_COMPLETED, 1.0D);
        add(Metric.ASYNC_MESH_PREP_WORKER_CANDIDATES, candidates);
        if (failed) {
            add(Metric.ASYNC_MESH_PREP_FAILURES, 1.0D);
        }
    }

    /**
     * The flags are independent, so one call can bump several counters, or none.
     */
    public static void recordAsyncMeshPrepConsumption(boolean consumed, boolean fallback, boolean invalid,
                                                      boolean unsafe) {
        if (!enabled) return;
        if (consumed) add(Metric.ASYNC_MESH_PREP_CONSUMED, 1.0D);
        if (fallback) add(Metric.ASYNC_MESH_PREP_FALLBACKS, 1.0D);
        if (invalid) add(Metric.ASYNC_MESH_PREP_INVALID, 1.0D);
        if (unsafe) add(Metric.ASYNC_MESH_PREP_UNSAFE, 1.0D);
    }

    public static void recordAsyncMeshPrepDeferred() { count(Metric.ASYNC_MESH_PREP_DEFERRED); }

    public static void recordAsyncMeshPrepStallFallback() { count(Metric.ASYNC_MESH_PREP_STALL_FALLBACKS); }

    public static void recordAsyncMeshPrepRendererCancellation() {
        count(Metric.ASYNC_MESH_PREP_RENDERER_CANCELLATIONS);
    }

    /**
     * Resets are counted once per call and the dropped results are summed.
     */
    public static void recordAsyncMeshPrepWorldReset(int dropped) {
        if (!enabled) return;
        add(Metric.ASYNC_MESH_PREP_WORLD_RESETS, 1.0D);
        add(Metric.ASYNC_MESH_PREP_WORLD_RESET_DROPPED, dropped);
    }

    /**
     * Called from the mesh-prep worker thread, so it counts into an atomic that endFrame drains
     * into the sample on the render thread.
     */
    public static void recordAsyncMeshPrepOrphanedResultsDropped(int count) {
        // Zero or negative counts are ignored, so the atomic only grows until endFrame drains it.
        if (!enabled || count <= 0) return;
        ORPHANED_RESULTS_DROPPED.addAndGet(count);
    }

    /**
     * GPU query counters use count, which is a no-op while the profiler is off.
     */
    public static void recordGpuQueryStarted() { count(Metric.GPU_QUERIES_STARTED); }

    public static void recordGpuQuerySkipped() { count(Metric.GPU_QUERIES_SKIPPED); }

    public static void recordGpuQueryFailed() { count(Metric.GPU_QUERIES_FAILED); }

    public static void recordGpuQueryCompleted() { count(Metric.GPU_QUERIES_COMPLETED); }

    /**
     * Results arrive frames after their queries, so a sample holds the GPU time of the results
     * polled at its frame end. Phases: 1 sky, 2 solid terrain, 3 entities, 4 particles, 5
     * translucent terrain, 6 weather, 7 clouds.
     */
    public static void recordGpuPhaseTime(int phase, long elapsedNanos) {
        if (!enabled) return;
        // Every phase also adds to the total, so gpu_total_ms is the sum of the seven named phases
        // plus gpu_other_ms.
        addNanos(gpuPhaseMetric(phase), elapsedNanos);
        addNanos(Metric.GPU_TOTAL_MS, elapsedNanos);
    }

    /**
     * Any phase outside 1 to 7, for example 9, maps to gpu_other_ms rather than being dropped.
     */
    private static Metric gpuPhaseMetric(int phase) {
        switch (phase) {
            case 1: return Metric.GPU_SKY_MS;
            case 2: return Metric.GPU_SOLID_TERRAIN_MS;
            case 3: return Metric.GPU_ENTITIES_MS;
            case 4: return Metric.GPU_PARTICLES_MS;
            case 5: return Metric.GPU_TRANSLUCENT_TERRAIN_MS;
            case 6: return Metric.GPU_WEATHER_MS;
            case 7: return Metric.GPU_CLOUDS_MS;
            default: return Metric.GPU_OTHER_MS;
        }
    }

    /**
     * Overlay lines for one sample. Reads only the sample, so the same sample always gives the
     * same lines.
     */
    public static List<String> formatProfilerLines(FrameSample sample) {
        // A null sample yields an empty, modifiable list.
        ArrayList<String> lines = new ArrayList<>();
        if (sample == null) {
            return lines;
        }
        FrameSample s = sample;
        // Every value is read by key through FrameSample.get, so a misspelt key would show 0
        // instead of failing.
        lines.add(format("frame %.2fms fps %.1f terrain=%s world=%s",
                s.get("frame_ms"), s.get("fps"), s.getTerrainPath(), s.isWorldLoaded() ? "loaded" : "none"));
        lines.add(format("prep %.2fms housekeeping %.2f timer %.2f input %.2f network %.2f lighting %.2f audio %.2f",
                s.get("prep_ms"), s.get("prep_housekeeping_ms"), s.get("prep_timer_ms"), s.get("prep_input_ms"),
                s.get("prep_network_ms"), s.get("prep_lighting_ms"), s.get("prep_audio_ms")));
        lines.add(format("prep setup %.2f overlay %.2f finish %.2f glCheck %.2f bench %.2f profiler %.2f other %.2f",
                s.get("prep_render_setup_ms"), s.get("prep_overlay_ms"), s.get("prep_render_finish_ms"),
                s.get("prep_gl_check_ms"), s.get("prep_benchmark_ms"), s.get("prep_profiler_ms"),
                s.get("prep_other_ms")));
        lines.add(format("display %.2fms events %.2f keyboard %.2f mouse %.2f swap %.2f other %.2f",
                s.get("prep_display_ms"), s.get("prep_display_events_ms"), s.get("prep_display_keyboard_ms"),
                s.get("prep_display_mouse_ms"), s.get("prep_display_swap_ms"), s.get("prep_display_other_ms")));
        lines.add(format("render %.2fms world %.2f setup %.2f overhead %.2f tail %.2f hud %.2f gui %.2f",
                s.get("render_ms"), s.get("world_ms"), s.get("world_setup_ms"), s.get("world_overhead_ms"),
                s.get("world_tail_ms"), s.get("hud_ms"), s.get("gui_ms")));
        lines.add(format("world sky %.2f chunks %.2f frustum %.2f terrain %.2f entities %.2f particles %.2f water %.2f weather %.2f clouds %.2f",
                s.get("sky_ms"), s.get("chunks_ms"), s.get("frustum_ms"), s.get("terrain_ms"), s.get("entities_ms"),
                s.get("particles_ms"), s.get("water_ms"), s.get("weather_ms"), s.get("clouds_ms")));
        // Counts are stored as doubles, so %.0f prints them as whole numbers.
        lines.add(format("frustum active %.2f queue %.2f snapshot %.2fms checks %.0f/%.0f pruned %.0f cells %.0f in/out/edge %.0f/%.0f/%.0f changes %.0f skipped %.0f",
                s.get("frustum_active_ms"), s.get("frustum_queue_ms"), s.get("frustum_snapshot_ms"),
                s.get("frustum_active_checks"), s.get("frustum_queue_checks"), s.get("frustum_pruned"),
                s.get("frustum_cells_checked"), s.get("frustum_cells_inside"), s.get("frustum_cells_outside"),
                s.get("frustum_cells_boundary"), s.get("frustum_visibility_changes"), s.get("frustum_active_skipped")));
        lines.add(format("chunks budget %.2f work %.2f rebuild %.2f upload %.2f finalize %.2f other %.2fms rebuilt %.0f queued %.0f delayed %.0f",
                s.get("chunk_budget_ms"), s.get("chunk_work_ms"), s.get("chunk_rebuild_ms"), s.get("chunk_upload_ms"),
                s.get("chunk_finalize_ms"), s.get("chunk_other_ms"), s.get("rebuilt_chunks"), s.get("queued_chunks"),
                s.get("rebuild_budget_delayed")));
        lines.add(format("idle budget %.2f total %.2f work %.2f wait %.2f overrun %.2fms slices %.0f rebuilt %.0f opMax %.2fms",
                s.get("chunk_idle_budget_ms"), s.get("chunk_idle_total_ms"), s.get("chunk_idle_work_ms"),
                s.get("chunk_idle_wait_ms"), s.get("chunk_idle_overrun_ms"), s.get("chunk_idle_slices"),
                s.get("chunk_idle_rebuilt"), s.get("chunk_idle_operation_max_ms")));
        lines.add(format("sections renderable %.0f onscreen %.0f (<y128 %.0f) farthest %.1fc draws solid/trans %.0f/%.0f",
                s.get("sections_renderable"), s.get("sections_onscreen"), s.get("sections_onscreen_below_y128"),
                s.get("farthest_rendered_chunks"), s.get("solid_draws"), s.get("translucent_draws")));
        lines.add(format("terrain scan %.2f sort %.2f submit %.2f solidSubmit %.2f lists %.0f list %.2f glSubmit %.2fms",
                s.get("terrain_scan_ms"), s.get("terrain_active_sort_ms"), s.get("terrain_submit_ms"),
                s.get("terrain_solid_submit_ms"), s.get("multidraw_lists"), s.get("multidraw_list_ms"),
                s.get("multidraw_gl_submit_ms")));
        lines.add(format("reposition %.3fms calls %.0f skip/edge/full %.0f/%.0f/%.0f moved %.0f",
                s.get("renderer_reposition_ms"), s.get("renderer_reposition_calls"), s.get("renderer_reposition_skipped"),
                s.get("renderer_reposition_incremental"), s.get("renderer_reposition_full"),
                s.get("renderer_reposition_moved")));
        lines.add(format("discovery %.2f catchup %.2f cull %.2fms queued normal/catchup %.0f/%.0f rejected %.0f/%.0f holes %.0f/%.0f",
                s.get("discovery_ms"), s.get("discovery_catchup_ms"), s.get("discovery_catchup_cull_ms"),
                s.get("normal_discovery_queued"), s.get("catchup_discovery_queued"), s.get("normal_frustum_rejected"),
                s.get("catchup_frustum_rejected"), s.get("holes_filled_normal"), s.get("holes_filled_catchup")));
        lines.add(format("blocks commits %.0f latency avg/max %.2f/%.2fms urgent %.0f cancelled %.0f sync %.0f",
                s.get("block_dirty_commit_count"), s.get("block_dirty_latency_avg_ms"), s.get("block_dirty_latency_max_ms"),
                s.get("block_urgent_marked"), s.get("block_urgent_pending_cancelled"), s.get("block_urgent_sync_fallbacks")));
        lines.add(format("scheduler dirty %.0f ready %.0f admitted %.0f urgent %.0f/%.0f/%.0f events %.0f admissions %.0f completions %.0f stale %.0f heap %.2fms",
                s.get("chunk_scheduler_dirty"), s.get("chunk_scheduler_ready"), s.get("chunk_scheduler_admitted"),
                s.get("chunk_scheduler_urgent"), s.get("chunk_scheduler_urgent_ready"),
                s.get("chunk_scheduler_urgent_admitted"), s.get("chunk_scheduler_events"),
                s.get("chunk_scheduler_admissions"), s.get("chunk_scheduler_completions"),
                s.get("chunk_scheduler_stale"), s.get("chunk_scheduler_heap_ms")));
        lines.add(format("queues external %.0f lighting %.0f direct %.0f grid %.0f priority %.0f gridMove %.0f drain %.2f/%.2f/%.2f/%.2fms",
                s.get("chunk_scheduler_external_pending"), s.get("lighting_dirty_pending"), s.get("direct_dirty_pending"),
                s.get("grid_cleanup_pending"), s.get("chunk_scheduler_priority_pending"),
                s.get("chunk_scheduler_grid_pending"), s.get("chunk_scheduler_external_drain_ms"),
                s.get("lighting_dirty_drain_ms"), s.get("direct_dirty_drain_ms"), s.get("grid_cleanup_drain_ms")));
        lines.add(format("planner snapshot %.2f worker %.2fms completed %.0f stale %.0f consumed %.0f invalid %.0f fallbacks %.0f skipped %.0f",
                s.get("async_planner_snapshot_ms"), s.get("async_planner_worker_ms"), s.get("async_planner_completed"),
                s.get("async_planner_stale"), s.get("async_planner_consumed_candidates"),
                s.get("async_planner_invalid_candidates"), s.get("async_planner_fallbacks"),
                s.get("async_planner_skipped")));
        lines.add(format("mesh snapshot %.2f (max %.2f) slice %.2f worker %.2fms submitted %.0f completed %.0f match %.0f/%.0f stale %.0f failed %.0f",
                s.get("async_mesh_prep_snapshot_ms"), s.get("async_mesh_prep_snapshot_max_ms"),
                s.get("async_mesh_prep_snapshot_slice_ms"), s.get("async_mesh_prep_worker_ms"),
                s.get("async_mesh_prep_submitted"), s.get("async_mesh_prep_completed"),
                s.get("async_mesh_prep_matches"), s.get("async_mesh_prep_mismatches"),
                s.get("async_mesh_prep_stale"), s.get("async_mesh_prep_failures")));
        lines.add(format("mesh consumed %.0f deferred %.0f fallbacks %.0f invalid %.0f unsafe %.0f pipeline %.0f/%.0f/%.0f busy %.0f",
                s.get("async_mesh_prep_consumed"), s.get("async_mesh_prep_deferred"), s.get("async_mesh_prep_fallbacks"),
                s.get("async_mesh_prep_invalid"), s.get("async_mesh_prep_unsafe"), s.get("async_mesh_pipeline_pending"),
                s.get("async_mesh_pipeline_completed"), s.get("async_mesh_pipeline_available"),
                s.get("async_mesh_worker_busy")));
        lines.add(format("staging hits/misses/drops %.0f/%.0f/%.0f leased %.0f (%.1fMiB) retained %.0f (%.1f/%.1fMiB)",
                s.get("async_mesh_stage_pool_hits_total"), s.get("async_mesh_stage_pool_misses_total"),
                s.get("async_mesh_stage_pool_drops_total"), s.get("async_mesh_stage_pool_leased_buffers"),
                s.get("async_mesh_stage_pool_leased_mib"), s.get("async_mesh_stage_pool_retained_buffers"),
                s.get("async_mesh_stage_pool_retained_mib"), s.get("async_mesh_stage_pool_retained_limit_mib")));
        lines.add(format("gpu sky %.2f solid %.2f entities %.2f particles %.2f translucent %.2f weather %.2f clouds %.2f total %.2fms",
                s.get("gpu_sky_ms"), s.get("gpu_solid_terrain_ms"), s.get("gpu_entities_ms"), s.get("gpu_particles_ms"),
                s.get("gpu_translucent_terrain_ms"), s.get("gpu_weather_ms"), s.get("gpu_clouds_ms"),
                s.get("gpu_total_ms")));
        // The DISABLED suffix appears when the gpu_disabled flag is not 0.
        lines.add(format("gpu queries pending %.0f started %.0f completed %.0f skipped %.0f failed %.0f%s",
                s.get("gpu_pending_queries"), s.get("gpu_queries_started"), s.get("gpu_queries_completed"),
                s.get("gpu_queries_skipped"), s.get("gpu_queries_failed"),
                s.get("gpu_disabled") != 0.0D ? " DISABLED" : ""));
        lines.add(format("jvm heap %.1f/%.1f/%.1fMiB delta %.2f gc %.0f (%.0fms) safepoints %.0f (%.0fms) alloc main/mesh %.2f/%.2fMiB",
                s.get("jvm_heap_used_mib"), s.get("jvm_heap_committed_mib"), s.get("jvm_heap_max_mib"),
                s.get("jvm_heap_used_delta_mib"), s.get("jvm_gc_events"), s.get("jvm_gc_ms"),
                s.get("jvm_safepoint_events"), s.get("jvm_safepoint_ms"), s.get("jvm_main_thread_allocated_mib"),
                s.get("jvm_mesh_thread_allocated_mib")));
        // %+ prints deltas with an explicit sign, for example +3 or -2, so growth and shrinkage
        // are easy to tell apart.
        lines.add(format("jvm direct %.0f buffers (%+.0f) %.1fMiB (%+.2f) capacity %.1fMiB probe %.3fms",
                s.get("jvm_direct_buffer_count"), s.get("jvm_direct_buffer_count_delta"), s.get("jvm_direct_used_mib"),
                s.get("jvm_direct_used_delta_mib"), s.get("jvm_direct_capacity_mib"), s.get("jvm_probe_ms")));
        return lines;
    }

    /**
     * Locale.US fixes the decimal separator to a point, so 16.67 does not become 16,67 under a
     * locale that uses commas.
     */
    private static String format(String pattern, Object... args) {
        return String.format(Locale.US, pattern, args);
    }

    /**
     * Sources 1 and 2 are normal discovery; the two helpers never both match the same value.
     */
    private static boolean isNormalSource(int queueSource) {
        return queueSource == 1 || queueSource == 2;
    }

    private static boolean isCatchupSource(int queueSource) {
        return queueSource == 3 || queueSource == 4;
    }

    /**
     * Each call is converted to milliseconds before summing, so the totals are in the units that
     * samples report.
     */
    private static void addNanos(Metric metric, long nanos) {
        if (!enabled) return;
        VALUES[metric.ordinal()] += nanos / NANOS_PER_MILLI;
    }

    /**
     * Keeps the larger value, in milliseconds, so the slot holds the frame's maximum.
     */
    private static void maxNanos(Metric metric, long nanos) {
        if (!enabled) return;
        double millis = nanos / NANOS_PER_MILLI;
        if (millis > VALUES[metric.ordinal()]) {
            VALUES[metric.ordinal()] = millis;
        }
    }

    private static void count(Metric metric) {
        if (!enabled) return;
        VALUES[metric.ordinal()] += 1.0D;
    }

    /**
     * Callers have already checked enabled.
     */
    private static void add(Metric metric, double amount) {
        // No enabled check: callers check it first, or, from endFrame, have already returned while
        // off.
        VALUES[metric.ordinal()] += amount;
    }

    /**
     * Unguarded overwrite, used by endFrame and by recorders that have already checked the flag.
     */
    private static void set(Metric metric, double value) {
        VALUES[metric.ordinal()] = value;
    }

    /**
     * With checkEnabled false this behaves exactly like the two-argument set.
     */
    private static void set(Metric metric, double value, boolean checkEnabled) {
        if (checkEnabled && !enabled) return;
        VALUES[metric.ordinal()] = value;
    }

    private static double value(Metric metric) {
        return VALUES[metric.ordinal()];
    }

    /**
     * Only non-gauge slots are zeroed; gauges carry their last value into the next sample.
     */
    private static void clearFrameValues() {
        for (Metric metric : METRICS) {
            if (!metric.gauge) {
                VALUES[metric.ordinal()] = 0.0D;
            }
        }
    }

    /**
     * Unlike clearFrameValues this also zeroes gauges and the orphan counter, so the first sample
     * after switching on starts from nothing.
     */
    private static void clearAll() {
        Arrays.fill(VALUES, 0.0D);
        ORPHANED_RESULTS_DROPPED.set(0L);
        latestSample = null;
    }

    /**
     * Keys come from unique constant names, so no entry overwrites another.
     */
    private static Map<String, Integer> createKeyIndex() {
        HashMap<String, Integer> index = new HashMap<>();
        for (Metric metric : METRICS) {
            index.put(metric.key, metric.ordinal());
        }
        // Read-only and shared by every sample's get, so samples need no copy of the key table.
        return Collections.unmodifiableMap(index);
    }

    /**
     * One rendered frame's figures. Immutable: the values are a private copy taken at frame end.
     * Times are in milliseconds, sizes in MiB; keys that nothing fed, and unknown keys, read 0.
     */
    public static final class FrameSample {
        /**
         * Same length and ordinal order as METRICS, so KEY_INDEX lookups stay in range.
         */
        private final double[] values;
        private final boolean worldLoaded;
        private final String terrainPath;
        private final long captureTimeNanos;

        private FrameSample(double[] values, boolean worldLoaded, String terrainPath, long captureTimeNanos) {
            this.values = values;
            this.worldLoaded = worldLoaded;
            this.terrainPath = terrainPath;
            this.captureTimeNanos = captureTimeNanos;
        }

        /**
         * Example: "fps" finds its slot, while "FPS", an unknown key and null all return 0 because
         * keys are lower case.
         */
        public double get(String key) {
            Integer index = key != null ? KEY_INDEX.get(key) : null;
            return index != null ? values[index.intValue()] : 0.0D;
        }

        public boolean isWorldLoaded() {
            return worldLoaded;
        }

        public String getTerrainPath() {
            return terrainPath;
        }

        /**
         * System.nanoTime() of the frame end.
         */
        public long getCaptureTimeNanos() {
            return captureTimeNanos;
        }
    }

    /**
     * Section figures for a launch where RenderGlobalMixin is not applied. The caller visits each
     * renderer once per frame between begin and publish; publish hands the counts to the same
     * setters RenderGlobalMixin uses. Renderable means compiled with geometry, onscreen means
     * renderable and passing the frustum and occlusion tests. Distances are measured to the
     * section centre, 8 blocks in on each axis. Render thread only.
     */
    public static final class SectionTally {
        private double cameraX;
        private double cameraY;
        private double cameraZ;
        private boolean hasCamera;
        private int renderable;
        private int onscreen;
        private int onscreenBelowY128;
        private double farthestDistanceSq;

        /**
         * Without a camera, sections are counted but the farthest distance stays 0.
         */
        public void begin(boolean hasCamera, double cameraX, double cameraY, double cameraZ) {
            // Resets every count, so begin must run at the start of each tally or the counts carry
            // over from the previous frame.
            this.hasCamera = hasCamera;
            this.cameraX = cameraX;
            this.cameraY = cameraY;
            this.cameraZ = cameraZ;
            this.renderable = 0;
            this.onscreen = 0;
            this.onscreenBelowY128 = 0;
            this.farthestDistanceSq = 0.0D;
        }

        public void add(boolean compiled, boolean empty, boolean visible, boolean occlusionVisible,
                        int posX, int posY, int posZ) {
            // A section counts as renderable before visibility is tested, so onscreen can never
            // exceed renderable.
            if (!compiled || empty) {
                return;
            }
            renderable++;
            if (!visible || !occlusionVisible) {
                return;
            }
            onscreen++;
            // The test uses the section's stored Y coordinate, the same one the centre offset
            // below starts from.
            if (posY < 128) {
                onscreenBelowY128++;
            }
            if (hasCamera) {
                // Example: a section at X 32 with the camera at X 0 gives dx 40, since the centre
                // is 8 blocks in.
                double dx = posX + 8.0D - cameraX;
                double dy = posY + 8.0D - cameraY;
                double dz = posZ + 8.0D - cameraZ;
                // Squared distances are compared so that the square root is taken only once, in
                // getFarthestChunks.
                farthestDistanceSq = Math.max(farthestDistanceSq, dx * dx + dy * dy + dz * dz);
            }
        }

        /**
         * The setters used here return early while the profiler is off, so published counts are
         * then dropped and the gauges keep their previous values.
         */
        public void publish() {
            setTerrainActiveRendererCount(renderable);
            setSectionsOnscreenCounts(onscreen, onscreenBelowY128);
            setFarthestRenderedDistanceChunks(getFarthestChunks());
        }

        public int getRenderable() {
            return renderable;
        }

        public int getOnscreen() {
            return onscreen;
        }

        public int getOnscreenBelowY128() {
            return onscreenBelowY128;
        }

        /**
         * Converts the largest squared block distance to chunks of 16 blocks; for example 25600
         * gives 160 blocks, which is 10 chunks.
         */
        public double getFarthestChunks() {
            return Math.sqrt(farthestDistanceSq) / 16.0D;
        }
    }

    /**
     * Every key a sample can hold. The key is the constant's name in lower case. Gauges keep their
     * last value across frames; everything else is cleared after each sample.
     */
    private enum Metric {
        /**
         * Declaration order sets the slot indices, and each constant adds its lower-case key
         * automatically, with no other list to update.
         */
        FRAME_MS, FPS,
        PREP_MS, PREP_HOUSEKEEPING_MS, PREP_TIMER_MS, PREP_INPUT_MS, PREP_NETWORK_MS, PREP_LIGHTING_MS,
        PREP_DISPLAY_MS, PREP_DISPLAY_EVENTS_MS, PREP_DISPLAY_KEYBOARD_MS, PREP_DISPLAY_MOUSE_MS,
        PREP_DISPLAY_SWAP_MS, PREP_DISPLAY_OTHER_MS, PREP_AUDIO_MS, PREP_RENDER_SETUP_MS, PREP_OVERLAY_MS,
        PREP_RENDER_FINISH_MS, PREP_GL_CHECK_MS, PREP_BENCHMARK_MS, PREP_PROFILER_MS, PREP_OTHER_MS,
        LOOP_RENDER_MS,

        JVM_GC_EVENTS, JVM_GC_MS, JVM_SAFEPOINT_EVENTS, JVM_SAFEPOINT_MS, JVM_SAFEPOINT_SYNC_MS,
        JVM_SAFEPOINT_SUPPORTED, JVM_HEAP_USED_MIB, JVM_HEAP_USED_DELTA_MIB, JVM_HEAP_COMMITTED_MIB,
        JVM_HEAP_MAX_MIB, JVM_MAIN_THREAD_ALLOCATED_MIB, JVM_MESH_THREAD_ALLOCATED_MIB,
        JVM_THREAD_ALLOCATION_SUPPORTED, JVM_DIRECT_BUFFER_COUNT, JVM_DIRECT_BUFFER_COUNT_DELTA,
        JVM_DIRECT_USED_MIB, JVM_DIRECT_USED_DELTA_MIB, JVM_DIRECT_CAPACITY_MIB, JVM_DIRECT_SUPPORTED,
        JVM_PROBE_MS,

        RENDER_MS, WORLD_MS, WORLD_SETUP_MS, WORLD_OVERHEAD_MS, WORLD_TAIL_MS, HUD_MS, GUI_MS, SKY_MS,
        CHUNKS_MS, FRUSTUM_MS, TERRAIN_MS, ENTITIES_MS, PARTICLES_MS, WATER_MS, WEATHER_MS, CLOUDS_MS,

        FRUSTUM_ACTIVE_MS, FRUSTUM_QUEUE_MS, FRUSTUM_SWEPT, FRUSTUM_ACTIVE_CHECKS, FRUSTUM_QUEUE_CHECKS,
        FRUSTUM_PRUNED, FRUSTUM_SNAPSHOT_MS, FRUSTUM_ACTIVE_SKIPPED, FRUSTUM_ACTIVE_MAIN_MS,
        FRUSTUM_ACTIVE_WORKER_MS, FRUSTUM_ACTIVE_WORKER_WASTED_MS, FRUSTUM_ACTIVE_WORKER_WAIT_MS,
        FRUSTUM_CELLS_CHECKED, FRUSTUM_CELLS_INSIDE, FRUSTUM_CELLS_OUTSIDE, FRUSTUM_CELLS_BOUNDARY,
        FRUSTUM_SECTIONS_DIRECT, FRUSTUM_SECTIONS_COARSE, FRUSTUM_VISIBILITY_CHANGES, FRUSTUM_WORKER_SUBMITTED,
        FRUSTUM_WORKER_COMPLETED, FRUSTUM_WORKER_FALLBACKS, FRUSTUM_WORKER_STALE, FRUSTUM_BACKGROUND_CHECKS,
        FRUSTUM_BACKGROUND_NEW,

        /**
         * Constants given true are gauges; constants without an argument use the no-argument
         * constructor and are per-frame values.
         */
        SECTIONS_RENDERABLE(true), SECTIONS_ONSCREEN(true), SECTIONS_ONSCREEN_BELOW_Y128(true),
        FARTHEST_RENDERED_CHUNKS(true), SECTIONS_RENDERED_PER_SECOND, SOLID_DRAWS(true), TRANSLUCENT_DRAWS(true),
        TERRAIN_SCAN_MS, TERRAIN_ACTIVE_SORT_MS, TERRAIN_SUBMIT_MS, TERRAIN_SOLID_SUBMIT_MS, MULTIDRAW_LIST_MS,
        MULTIDRAW_GL_SUBMIT_MS, MULTIDRAW_LISTS, RENDERER_REPOSITION_MS, RENDERER_REPOSITION_CALLS,
        RENDERER_REPOSITION_SKIPPED, RENDERER_REPOSITION_INCREMENTAL, RENDERER_REPOSITION_FULL,
        RENDERER_REPOSITION_MOVED, RENDERER_REPOSITION_X_EDGES, RENDERER_REPOSITION_Z_EDGES,

        CHUNK_BUDGET_MS(true), CHUNK_SORT_MS, CHUNK_WORK_MS, CHUNK_REBUILD_MS, CHUNK_UPLOAD_MS, CHUNK_FINALIZE_MS,
        CHUNK_OTHER_MS, REBUILT_CHUNKS, QUEUED_CHUNKS, REBUILD_BUDGET_DELAYED(true), CHUNK_IDLE_BUDGET_MS,
        CHUNK_IDLE_TOTAL_MS, CHUNK_IDLE_WORK_MS, CHUNK_IDLE_WAIT_MS, CHUNK_IDLE_SLICES, CHUNK_IDLE_REBUILT,
        CHUNK_IDLE_OVERRUN_MS, CHUNK_IDLE_OVERRUN_EVENTS, CHUNK_IDLE_OPERATION_MAX_MS,

        HOLES_FILLED_NORMAL, HOLES_FILLED_CATCHUP, HOLES_FILLED_REASON_GRID_REPOSITION,
        HOLES_FILLED_REASON_FRUSTUM_PRUNED, HOLES_FILLED_REASON_FRUSTUM_REJECTED,
        HOLES_FILLED_REASON_FRONTIER_DELAY, NORMAL_DISCOVERY_QUEUED, CATCHUP_DISCOVERY_QUEUED,
        NORMAL_FRUSTUM_REJECTED, CATCHUP_FRUSTUM_REJECTED, DIRTY_BACKLOG_TOTAL(true), DIRTY_BACKLOG_VISIBLE(true),
        DISCOVERY_MS, DISCOVERY_CATCHUP_MS, DISCOVERY_CATCHUP_CULL_MS, DISCOVERY_CATCHUP_REFRESH_MS,
        DISCOVERY_CATCHUP_WALK_MS, DISCOVERY_CATCHUP_QUEUE_MS, DISCOVERY_CATCHUP_SCANNED, DISCOVERY_CATCHUP_ADDED,

        BLOCK_DIRTY_COMMIT_COUNT, BLOCK_DIRTY_LATENCY_TOTAL_MS, BLOCK_DIRTY_LATENCY_AVG_MS,
        BLOCK_DIRTY_LATENCY_MAX_MS, BLOCK_URGENT_MARKED, BLOCK_URGENT_PENDING_CANCELLED,
        BLOCK_URGENT_SYNC_FALLBACKS,

        ASYNC_PLANNER_SNAPSHOT_MS, ASYNC_PLANNER_WORKER_MS, ASYNC_PLANNER_SUBMITTED, ASYNC_PLANNER_SKIPPED,
        ASYNC_PLANNER_COMPLETED, ASYNC_PLANNER_MATCHES, ASYNC_PLANNER_MISMATCHES, ASYNC_PLANNER_STALE,
        ASYNC_PLANNER_ASYNC_CANDIDATES, ASYNC_PLANNER_MAIN_CANDIDATES, ASYNC_PLANNER_CONSUMED_CANDIDATES,
        ASYNC_PLANNER_INVALID_CANDIDATES, ASYNC_PLANNER_FALLBACKS,

        ASYNC_MESH_PREP_SNAPSHOT_MS, ASYNC_MESH_PREP_SNAPSHOT_MAX_MS, ASYNC_MESH_PREP_SNAPSHOT_SLICE_MS,
        ASYNC_MESH_PREP_SNAPSHOT_SLICE_MAX_MS, ASYNC_MESH_PREP_SNAPSHOT_PARTIAL, ASYNC_MESH_PREP_SNAPSHOT_CANCELLED,
        ASYNC_MESH_PREP_SNAPSHOT_POOL_MS, ASYNC_MESH_PREP_SNAPSHOT_SETUP_MS, ASYNC_MESH_PREP_SNAPSHOT_LOOKUP_MS,
        ASYNC_MESH_PREP_SNAPSHOT_CLIMATE_MS, ASYNC_MESH_PREP_SNAPSHOT_COPY_MS, ASYNC_MESH_PREP_WORKER_MS,
        ASYNC_MESH_PREP_SUBMITTED, ASYNC_MESH_PREP_SKIPPED, ASYNC_MESH_PREP_COMPLETED, ASYNC_MESH_PREP_MATCHES,
        ASYNC_MESH_PREP_MISMATCHES, ASYNC_MESH_PREP_STALE, ASYNC_MESH_PREP_FAILURES,
        ASYNC_MESH_PREP_WORKER_CANDIDATES, ASYNC_MESH_PREP_MAIN_CANDIDATES, ASYNC_MESH_PREP_CONSUMED,
        ASYNC_MESH_PREP_DEFERRED, ASYNC_MESH_PREP_FALLBACKS, ASYNC_MESH_PREP_INVALID, ASYNC_MESH_PREP_UNSAFE,
        ASYNC_MESH_PREP_PENDING(true), ASYNC_MESH_PREP_QUEUE_FULL, ASYNC_MESH_PREP_STALL_FALLBACKS,
        ASYNC_MESH_PREP_RENDERER_CANCELLATIONS, ASYNC_MESH_PREP_WORLD_RESETS, ASYNC_MESH_PREP_WORLD_RESET_DROPPED,
        ASYNC_MESH_PREP_ORPHANS_DROPPED,

        ASYNC_MESH_STAGE_POOL_HITS_TOTAL, ASYNC_MESH_STAGE_POOL_MISSES_TOTAL, ASYNC_MESH_STAGE_POOL_DROPS_TOTAL,
        ASYNC_MESH_STAGE_POOL_LEASED_BUFFERS, ASYNC_MESH_STAGE_POOL_LEASED_MIB,
        ASYNC_MESH_STAGE_POOL_RETAINED_BUFFERS, ASYNC_MESH_STAGE_POOL_RETAINED_MIB,
        ASYNC_MESH_STAGE_POOL_RETAINED_LIMIT_MIB,
        ASYNC_MESH_PIPELINE_PENDING(true), ASYNC_MESH_PIPELINE_COMPLETED(true), ASYNC_MESH_PIPELINE_AVAILABLE(true),
        ASYNC_MESH_WORKER_BUSY(true),

        CHUNK_SCHEDULER_DIRTY(true), CHUNK_SCHEDULER_READY(true), CHUNK_SCHEDULER_ADMITTED(true),
        CHUNK_SCHEDULER_EVENTS, CHUNK_SCHEDULER_ADMISSIONS, CHUNK_SCHEDULER_COMPLETIONS, CHUNK_SCHEDULER_STALE,
        CHUNK_SCHEDULER_URGENT(true), CHUNK_SCHEDULER_URGENT_READY(true), CHUNK_SCHEDULER_URGENT_ADMITTED(true),
        CHUNK_SCHEDULER_URGENT_ADMISSIONS, CHUNK_SCHEDULER_URGENT_PROMOTIONS, CHUNK_SCHEDULER_HEAP_MS,
        CHUNK_SCHEDULER_PRIORITY_PENDING(true), CHUNK_SCHEDULER_GRID_PENDING(true),
        CHUNK_SCHEDULER_EXTERNAL_PENDING(true), CHUNK_SCHEDULER_EXTERNAL_MERGED, CHUNK_SCHEDULER_EXTERNAL_DRAINED,
        CHUNK_SCHEDULER_EXTERNAL_DRAIN_MS, LIGHTING_DIRTY_PENDING(true), LIGHTING_DIRTY_QUEUED,
        LIGHTING_DIRTY_MERGED, LIGHTING_DIRTY_DRAINED, LIGHTING_DIRTY_DRAIN_MS, DIRECT_DIRTY_PENDING(true),
        DIRECT_DIRTY_QUEUED, DIRECT_DIRTY_MERGED, DIRECT_DIRTY_DRAINED, DIRECT_DIRTY_BULK_DRAINED,
        DIRECT_DIRTY_DRAIN_MS, GRID_CLEANUP_PENDING(true), GRID_CLEANUP_DRAINED, GRID_CLEANUP_DRAIN_MS,
        CHUNK_SCHEDULER_AUDIT_MISSING, CHUNK_SCHEDULER_AUDIT_MS,

        GPU_QUERIES_STARTED, GPU_QUERIES_SKIPPED, GPU_QUERIES_FAILED, GPU_QUERIES_COMPLETED, GPU_PENDING_QUERIES,
        GPU_DISABLED, GPU_SKY_MS, GPU_SOLID_TERRAIN_MS, GPU_ENTITIES_MS, GPU_PARTICLES_MS,
        GPU_TRANSLUCENT_TERRAIN_MS, GPU_WEATHER_MS, GPU_CLOUDS_MS, GPU_OTHER_MS, GPU_TOTAL_MS;

        /**
         * Locale.ROOT keeps keys independent of the default locale, so a locale with different
         * casing rules cannot change the letter i in a key.
         */
        private final String key = name().toLowerCase(Locale.ROOT);
        private final boolean gauge;

        /**
         * Non-gauge by default, which makes a value cleared after each sample unless the constant
         * is declared with true.
         */
        Metric() {
            this(false);
        }

        Metric(boolean gauge) {
            this.gauge = gauge;
        }
    }
}
