package com.example.chandlersoptimizations.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The benchmark's aggregation of one scenario's frames (ScenarioMetrics, private to the runner), fed with frames of
 * known length. This JVM sets no benchmark properties, so the runner is in its default target mode: target 12000
 * renderable sections, a 5 s last window.
 */
class ClientBenchmarkRunnerTest {
    private static final long MS = 1_000_000L;
    private static final long BASE = 1_000_000_000L;

    @BeforeEach
    void enable() {
        if (ClientProfilerState.isProfilerEnabled()) {
            ClientProfilerState.toggleProfiler(null);
        }
        ClientProfilerState.setFrameSampleListener(null);
        ClientProfilerState.toggleProfiler(null);
        ClientProfilerState.endFrame(null, BASE);
    }

    @AfterEach
    void disable() {
        if (ClientProfilerState.isProfilerEnabled()) {
            ClientProfilerState.toggleProfiler(null);
        }
    }

    private static ClientProfilerState.FrameSample frameEndingAt(long millis, int renderableSections) {
        ClientProfilerState.setTerrainActiveRendererCount(renderableSections);
        ClientProfilerState.endFrame(null, BASE + millis * MS);
        return ClientProfilerState.getLatestSample();
    }

    private static String line(List<String> report, String prefix) {
        for (String line : report) {
            if (line.startsWith(prefix)) {
                return line;
            }
        }
        throw new AssertionError("no line starting with '" + prefix + "' in " + report);
    }

    @Test
    void targetFiguresEndAtTheHitFrameAndTheLastWindowKeepsOnlyItsFinalSeconds() throws Exception {
        Class<?> metricsClass = Class.forName(ClientBenchmarkRunner.class.getName() + "$ScenarioMetrics");
        Constructor<?> constructor = metricsClass.getDeclaredConstructor(String.class);
        constructor.setAccessible(true);
        Method add = metricsClass.getDeclaredMethod("add", ClientProfilerState.FrameSample.class, int.class);
        add.setAccessible(true);
        Method buildReport = metricsClass.getDeclaredMethod("buildReport");
        buildReport.setAccessible(true);
        Object metrics = constructor.newInstance("frustum_priority_off");

        // Frame lengths 10, 6000, 10, 10, 40 ms; the fifth frame (measurement tick 7) reaches the target,
        // and one more 7000 ms frame arrives before the scenario ends on the next tick.
        add.invoke(metrics, frameEndingAt(10, 100), 0);
        add.invoke(metrics, frameEndingAt(6_010, 100), 1);
        add.invoke(metrics, frameEndingAt(6_020, 100), 2);
        add.invoke(metrics, frameEndingAt(6_030, 100), 3);
        add.invoke(metrics, frameEndingAt(6_070, 12_000), 7);
        add.invoke(metrics, frameEndingAt(13_070, 12_000), 8);

        @SuppressWarnings("unchecked")
        List<String> report = (List<String>) buildReport.invoke(metrics);
        assertTrue(line(report, "scenario ").endsWith(" frames=6"), report.toString());
        // Four frame intervals over the 6.06 s from the first frame to the hit: 0.66 fps. The 5 s window before the
        // hit holds the last four of those frames (three intervals in 60 ms: 50 fps).
        String target = line(report, "target result ");
        assertTrue(target.startsWith("target result reached=true targetRenderable=12000 elapsed=6.1s ticks=7 frames=5"
                + " avgFps=0.7 last5.0sFps=50.0 finalRenderable=12000 "), target);
        // Percentiles stop at the hit frame (6000 ms, not the later 7000 ms one); the window's mean is
        // (6000 + 10 + 10 + 40) / 4.
        String times = line(report, "frame times ");
        assertTrue(times.contains(" worst1pct(p99)=6000.00ms worst0.1pct(p99.9)=6000.00ms "), times);
        assertTrue(times.endsWith(" last5.0sAvg=1515.00ms last5.0sP99=6000.00ms last5.0sP99.9=6000.00ms"), times);
    }
}
