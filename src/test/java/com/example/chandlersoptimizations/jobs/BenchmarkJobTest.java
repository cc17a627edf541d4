/*
 * Runs the game in benchmark mode in a child process and checks its log and results file.
 * shortBenchmark builds short phase settings, workDir prepares the folder and options, GameProcess
 * runs the game, and scenarioReport with number pull figures out of latest.txt. The three cases
 * are: the latest save loaded with unknown scenario names dropped, no usable save, and a filter
 * that selects nothing. In the last two cases no results file is written.
 */
package com.example.chandlersoptimizations.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * J4: with -Dchandlersoptimizations.benchmark=true the client loads the latest usable save, runs each selected
 * scenario, writes run/benchmark-results/latest.txt (relative to the working directory) and closes itself.
 */
class BenchmarkJobTest {
    /**
     * Short phases and yaw script, and a camera low enough to see the terrain (the world is 128 high), looking down.
     */
    static List<String> shortBenchmark(String... more) {
        List<String> properties = new ArrayList<>(Arrays.asList(
                "chandlersoptimizations.benchmark=true",
                "chandlersoptimizations.benchmark.settleTicks=10",
                "chandlersoptimizations.benchmark.warmupTicks=10",
                "chandlersoptimizations.benchmark.initialHoldTicks=5",
                "chandlersoptimizations.benchmark.rotateRightTicks=10",
                "chandlersoptimizations.benchmark.rotateLeftTicks=10",
                "chandlersoptimizations.benchmark.finalHoldTicks=5",
                "chandlersoptimizations.benchmark.y=80",
                "chandlersoptimizations.benchmark.pitch=30"));
        properties.addAll(Arrays.asList(more));
        return properties;
    }

    /** A working folder holding the game dir run/ with a small render distance. */
    static Path workDir(String name) throws Exception {
        Path work = GameProcess.gameDir(name);
        GameProcess.writeOptions(Files.createDirectories(work.resolve("run")), "renderDistance:4");
        return work;
    }

    static Path results(Path work) {
        return work.resolve("run").resolve("benchmark-results").resolve("latest.txt");
    }

    /** One scenario's block of the results file, from its "scenario NAME " line to the next blank line. */
    static String scenarioReport(String results, String name) {
        // The leading newline and trailing space match only a line that begins the named report.
        // The space keeps "vanilla" from matching a longer name that starts with it.
        int start = results.indexOf("\nscenario " + name + " ");
        assertTrue(start >= 0, "no report for scenario " + name + ":\n" + results);
        // The search starts past the leading newline, and substring drops that newline too. With
        // no blank line after it, the report runs to the end of the file.
        int end = results.indexOf("\n\n", start + 1);
        return end < 0 ? results.substring(start + 1) : results.substring(start + 1, end);
    }

    /**
     * Returns the first capture group as a double. The test fails with the searched text when the
     * pattern does not match.
     */
    static double number(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        assertTrue(matcher.find(), "no match for " + regex + " in:\n" + text);
        return Double.parseDouble(matcher.group(1));
    }

    /** Frame, section and last-profiler-frame figures every report holds. */
    static void assertFrameAndSectionFigures(String report) {
        // Without MULTILINE the ^ anchors to the report's start, which is its scenario line.
        assertTrue(number(report, "^scenario \\S+ terrain=\\S+ frames=(\\d+)") > 0, report);
        assertTrue(number(report, "frame times avg=([0-9.]+)ms") > 0, report);
        assertTrue(number(report, "visibility estimate avg visibleSections=([0-9.]+)") > 0, report);
        // Profiler figures are read only from the last-frame block, so earlier lines with the same
        // wording cannot satisfy them.
        int last = report.indexOf("last profiler frame:\n");
        assertTrue(last >= 0, report);
        String frame = report.substring(last);
        assertTrue(number(frame, "\n  frame ([0-9.]+)ms fps") > 0, frame);
        assertTrue(number(frame, "\n  sections renderable (\\d+) onscreen") > 0, frame);
    }

    @Test
    void runsEachSelectedScenarioOnTheLatestSaveThenWritesTheResultsAndCloses() throws Exception {
        Path work = workDir("benchmark");
        Path game = work.resolve("run");
        Path older = Files.createDirectories(game.resolve("saves").resolve("Older"));
        Files.writeString(older.resolve("level.txt"), "name=Older\nseed=7\nlastPlayed=1000\n");
        GameProcess.writeSave(game, "Latest", 42L);
        List<String> properties = shortBenchmark(
                "chandlersoptimizations.benchmark.scenarios=frustum_priority_off, nosuch ,vanilla",
                "chandlersoptimizations.benchmark.targetRenderableSections=40",
                "chandlersoptimizations.benchmark.targetMaxTicks=300");
        try (GameProcess process = GameProcess.startIn(work, properties)) {
            // Exit code 0 within the timeout shows the client closed itself after the run.
            assertEquals(0, process.awaitExit(120));
            String log = process.log();
            assertTrue(log.contains("Benchmark loading latest world Latest"), process.tail());
            assertTrue(log.contains("Benchmark complete"), process.tail());
        }

        String results = Files.readString(results(work));
        String[] lines = results.split("\n");
        assertTrue(lines[0].startsWith("benchmark mode=target rendererMode=modded save=latest x=19.5 y=80.0"), lines[0]);
        assertTrue(lines[0].contains(" targetRenderableSections=40 targetMaxTicks=300 "), lines[0]);
        assertEquals("scenarios=frustum_priority_off, vanilla", lines[1]);

        String modded = scenarioReport(results, "frustum_priority_off");
        String vanilla = scenarioReport(results, "vanilla");
        assertTrue(modded.startsWith("scenario frustum_priority_off terrain=modded-multidraw "), modded);
        assertTrue(modded.contains("\ntoggles renderer=modded multiDraw=true frustumPriority=false "), modded);
        assertTrue(vanilla.startsWith("scenario vanilla terrain=vanilla-legacy "), vanilla);
        assertTrue(vanilla.contains("\ntoggles renderer=vanilla "), vanilla);
        for (String report : List.of(modded, vanilla)) {
            assertFrameAndSectionFigures(report);
            // The capture is the figure after the slash in the world figures.
            assertTrue(number(report, "summary fps=[0-9.]+/[0-9.]+ world=[0-9.]+/([0-9.]+)ms") > 0, report);
            // Target mode: the scenario ends at the tick its renderable sections reach 40, well before the limit.
            assertTrue(report.contains("\ntarget result reached=true targetRenderable=40 "), report);
            // A tick count under targetMaxTicks (300) shows the target was hit before the limit.
            assertTrue(number(report, "target result .* ticks=(\\d+) ") < 300, report);
            assertTrue(number(report, "targetRenderableAtHit=([0-9]+)") >= 40, report);
        }
    }

    @Test
    void withNoUsableSaveItLogsTheErrorAndCloses() throws Exception {
        Path work = workDir("benchmark-nosave");
        // A save whose level file cannot be read is not usable.
        Path broken = Files.createDirectories(work.resolve("run").resolve("saves").resolve("Broken"));
        // A seed that is not a number makes the level file unreadable, so no save is usable and no
        // world opens.
        Files.writeString(broken.resolve("level.txt"), "name=Broken\nseed=not-a-number\nlastPlayed=1000\n");
        try (GameProcess process = GameProcess.startIn(work, shortBenchmark())) {
            assertEquals(0, process.awaitExit(60));
            String log = process.log();
            assertTrue(log.contains("ERROR chandlersoptimizations.benchmark - Benchmark found no usable save"), process.tail());
            assertFalse(log.contains("Opening world"), process.tail());
        }
        assertFalse(Files.exists(results(work)));
    }

    @Test
    void anUnknownScenarioAloneSelectsNothingAndStops() throws Exception {
        Path work = workDir("benchmark-unknown");
        GameProcess.writeSave(work.resolve("run"), "World1", 42L);
        try (GameProcess process = GameProcess.startIn(work,
                shortBenchmark("chandlersoptimizations.benchmark.scenarios=nosuch"))) {
            assertEquals(0, process.awaitExit(60));
            String log = process.log();
            // Only an unknown name is given, so no world is loaded and no results are written.
            assertTrue(log.contains("Benchmark selected no scenarios from filter 'nosuch'"), process.tail());
            assertFalse(log.contains("Benchmark loading latest world"), process.tail());
            assertFalse(log.contains("Opening world"), process.tail());
        }
        assertFalse(Files.exists(results(work)));
    }
}
