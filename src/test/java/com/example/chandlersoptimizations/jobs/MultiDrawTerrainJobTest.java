package com.example.chandlersoptimizations.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * J6 and J9: with multi-draw on (the default), walking into new terrain rebuilds sections through the
 * mesh-prep worker, whose meshes are committed and drawn; with consumption switched off the worker builds
 * shadow meshes that the mod compares with the main thread's (J9).
 */
class MultiDrawTerrainJobTest {
    private static final Pattern MESH_PREP = Pattern.compile(
            "HUD\\| mesh snapshot [0-9.]+ \\(max [0-9.]+\\) slice [0-9.]+ worker ([0-9.]+)ms submitted (\\d+) completed (\\d+) "
                    + "match (\\d+)/(\\d+) stale \\d+ failed (\\d+)");
    private static final Pattern MESH_CONSUMED = Pattern.compile("HUD\\| mesh consumed (\\d+) ");
    private static final Pattern DRAW_LISTS = Pattern.compile("HUD\\| terrain scan .* lists (\\d+) ");

    @Test
    void workerMeshesAreCommittedAndDrawnWhileWalking() throws Exception {
        String overlay = walkWithProfiler("multidraw", List.of());
        assertTrue(overlay.contains("terrain=modded-multidraw"), "the multi-draw renderer is not in use");
        double[] prep = sumMeshPrep(overlay);
        assertTrue(prep[0] > 0.0D, "no worker time");
        assertTrue(prep[1] > 0 && prep[2] > 0, "no snapshots submitted to or completed by the worker");
        assertTrue(sum(MESH_CONSUMED, overlay, 1) > 0, "no worker mesh was committed");
        assertTrue(sum(DRAW_LISTS, overlay, 1) > 0, "no multi-draw list was drawn");
    }

    @Test
    void shadowMeshesFromTheWorkerMatchTheMainThreadMeshes() throws Exception {
        String overlay = walkWithProfiler("multidraw-shadow", List.of("chandlersoptimizations.asyncMeshPrepConsume=false"));
        double[] prep = sumMeshPrep(overlay);
        assertTrue(prep[3] > 0, "the shadow comparison reported no match");
        assertEquals(0.0D, prep[4], "the shadow comparison reported mismatches");
        assertEquals(0.0D, prep[5], "worker builds failed");
    }

    /**
     * Starts with a save, switches the profiler on, waits until the sections around the spawn are built, walks
     * forward 4 s (40 blocks, into sections not built yet) and returns the log from the walk on.
     */
    private static String walkWithProfiler(String name, List<String> properties) throws Exception {
        Path dir = GameProcess.gameDir(name);
        GameProcess.writeSave(dir, "World1", 42L);
        GameProcess.writeOptions(dir, "renderDistance:4");
        try (GameProcess game = GameProcess.start(dir, properties, "--world", "World1")) {
            game.awaitLog("Game started", 60);
            Thread.sleep(1000L);
            int on = game.logLength();
            game.holdKeyUntil("p", "HUD\\| frame ", 20);
            game.awaitLogAfter(on, "HUD\\| chunks budget .* rebuilt 0 queued 0 delayed 0", 30);
            int walk = game.logLength();
            game.holdKey("w", 4000L);
            Thread.sleep(3000L);
            return game.logFrom(walk);
        }
    }

    /** Worker ms, submitted, completed, matches, mismatches and failures summed over the logged overlays. */
    private static double[] sumMeshPrep(String overlay) {
        double[] sums = new double[6];
        Matcher matcher = MESH_PREP.matcher(overlay);
        while (matcher.find()) {
            for (int i = 0; i < sums.length; i++) {
                sums[i] += Double.parseDouble(matcher.group(i + 1));
            }
        }
        return sums;
    }

    private static long sum(Pattern pattern, String text, int group) {
        long sum = 0L;
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            sum += Long.parseLong(matcher.group(group));
        }
        return sum;
    }
}
