/*
 * Launches the game under two launch-property setups and checks, from its log, which mixins of
 * chandlersoptimizations.mixins.json applied. appliedMixins reads the names from the "Applied
 * mixin" log lines, and configuredMixins reads them from the built config. The vanilla-renderer
 * run is a short fixed benchmark whose results file is also checked. The harness run opens World1
 * for 60 frames and expects every configured mixin except two.
 */
package com.example.chandlersoptimizations.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** J11: the launch properties the mixin plugin reads decide which mixins apply. */
class LaunchModesJobTest {
    /**
     * Collects into a TreeSet, so names come back sorted and a mixin logged twice counts once. The
     * result can then be compared with Set.of whatever the log order; \w+ stops at the space
     * before "from mod".
     */
    private static Set<String> appliedMixins(String log) {
        Set<String> names = new TreeSet<>();
        Matcher applied = Pattern.compile("Applied mixin chandlersoptimizations\\.mixins\\.json:(\\w+) from mod ").matcher(log);
        while (applied.find()) {
            names.add(applied.group(1));
        }
        return names;
    }

    private static Set<String> configuredMixins() throws Exception {
        // The path is relative to the test JVM's working directory, so the config must already be
        // copied into target/classes or readString throws.
        String config = Files.readString(Path.of("target", "classes", "chandlersoptimizations.mixins.json"));
        Set<String> names = new TreeSet<>();
        // Takes every quoted string of letters and digits ending in Mixin or Accessor; a name with
        // a dot or underscore, or another ending, is not counted.
        Matcher matcher = Pattern.compile("\"([A-Za-z0-9]+(?:Mixin|Accessor))\"").matcher(config);
        while (matcher.find()) {
            names.add(matcher.group(1));
        }
        return names;
    }

    @Test
    void vanillaRendererModeAppliesOnlyTheVanillaListAndTheBenchmarkStillReports() throws Exception {
        Path work = BenchmarkJobTest.workDir("launch-vanilla");
        // The run subdirectory holds the game directory for this launch, seeded with a World1 save
        // from seed 42.
        GameProcess.writeSave(work.resolve("run"), "World1", 42L);
        // These three properties pick the vanilla renderer, fixed mode and a 40-tick measurement;
        // the results header checked below must echo them back.
        List<String> properties = BenchmarkJobTest.shortBenchmark(
                "chandlersoptimizations.benchmark.rendererMode=vanilla",
                "chandlersoptimizations.benchmark.mode=fixed",
                "chandlersoptimizations.benchmark.measureTicks=40");
        try (GameProcess process = GameProcess.startIn(work, properties)) {
            // The benchmark ends the game itself; a non-zero exit code or no exit within 120 s
            // fails here.
            assertEquals(0, process.awaitExit(120));
            String log = process.log();
            assertFalse(log.contains("MIXIN FAILURE"), process.tail());
            // An exact set comparison, so one extra applied mixin fails as surely as a missing
            // one.
            assertEquals(Set.of("ChunkRendererAccessor", "MinecraftMixin", "RenderGlobalAccessor",
                    "TerrainRendererMultiDrawAccessor"), appliedMixins(log));
            assertTrue(log.contains("Benchmark complete"), process.tail());
        }

        // Read after the try block has closed the process, so the results file is no longer being
        // written.
        String results = Files.readString(BenchmarkJobTest.results(work));
        // Checks the order of the header too: mode comes before rendererMode.
        assertTrue(results.startsWith("benchmark mode=fixed rendererMode=vanilla "), results);
        assertTrue(results.contains(" measureTicks=40 "), results);
        String report = BenchmarkJobTest.scenarioReport(results, "frustum_priority_off");
        // Fixed mode measures for measureTicks and reports no target line.
        assertFalse(report.contains("target result"), report);
        // The section figures come from MinecraftMixin's count of the renderer grid.
        BenchmarkJobTest.assertFrameAndSectionFigures(report);
    }

    @Test
    void benchmarkHarnessPropertyLeavesOutTheHudAndWorldRendererMixins() throws Exception {
        Path dir = GameProcess.gameDir("launch-harness");
        GameProcess.writeSave(dir, "World1", 42L);
        GameProcess.writeOptions(dir, "renderDistance:4");
        // The harness property is the only launch property; --quitAfterFrames 60 makes the game
        // stop by itself, so awaitExit can expect exit code 0.
        try (GameProcess process = GameProcess.start(dir, List.of("chandlersbenchmark.benchmark=true"),
                "--world", "World1", "--quitAfterFrames", "60")) {
            assertEquals(0, process.awaitExit(90));
            String log = process.log();
            assertFalse(log.contains("MIXIN FAILURE"), process.tail());
            assertTrue(log.contains("Opening world World1"), process.tail());
            assertTrue(log.contains("Stopping after 60 frames"), process.tail());
            // remove returning true also asserts that both names are still in the config, so a
            // renamed mixin fails here instead of vanishing from the comparison.
            Set<String> expected = configuredMixins();
            assertTrue(expected.remove("HudIngameMixin"));
            assertTrue(expected.remove("WorldRendererMixin"));
            assertEquals(expected, appliedMixins(log));
        }
    }
}
