package com.example.chandlersoptimizations.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * J2: the mod's video options. They load from and save to options.txt, the video page (O) shows the mod's category
 * with four on/off options (keys 1-9 click them, Escape closes and saves), multi-draw swaps the terrain renderer,
 * and the stored values reach ClientToggleState (seen in the profiler overlay, P).
 */
class VideoOptionsJobTest {
    private static final String HUD = "FontRenderer - HUD\\| ";

    @Test
    void optionsFileLoadsThePageTogglesAndTheRendererSwaps() throws Exception {
        Path dir = GameProcess.gameDir("video-options");
        GameProcess.writeSave(dir, "World1", 42L);
        // renderDistance 6 differs from the mod's default (12) and the game's (8); buildFrustumCulling is off by default.
        GameProcess.writeOptions(dir, "renderDistance:6", "holeFilling:false", "buildFrustumCulling:true", "customFpsLimit:60");
        try (GameProcess game = GameProcess.start(dir, List.of(), "--world", "World1")) {
            game.awaitLog("Game started", 60);
            // The profiler shows the stored build-frustum-culling value in effect: the build queue is frustum-checked.
            game.holdKey("p", 300);
            game.awaitLog(HUD + "frame .* terrain=modded-multidraw", 20);
            game.awaitLog(HUD + "frustum .* checks \\d+/[1-9]\\d* ", 20);

            game.pressKeys("o");
            game.awaitLog(HUD + "\\[Chandlers Optimizations\\]\\R"
                    + ".*" + HUD + "4\\. options\\.enableMultiDrawRendering: true\\R"
                    + ".*" + HUD + "5\\. Build Frustum Culling: true\\R"
                    + ".*" + HUD + "6\\. Hole Filling: false\\R"
                    + ".*" + HUD + "7\\. Aggressive Load Speed: true", 20);

            // Multi-draw off: the terrain renderer becomes the legacy one.
            game.pressKeys("4");
            game.awaitLog(HUD + "4\\. options\\.enableMultiDrawRendering: false", 20);
            game.awaitLog(HUD + "frame .* terrain=modded-legacy", 20);
            // Build frustum culling off: from then on the queue is not frustum-checked.
            game.pressKeys("5");
            game.awaitLog("(?s)5\\. Build Frustum Culling: false.*" + HUD + "frustum [^\n]* checks \\d+/0 ", 20);

            // Closing the page saves options.txt; the test waits for the file, then ends the game.
            game.pressKeys("Escape");
            List<String> expected = List.of("renderDistance:6", "enableMultiDrawRendering:false", "buildFrustumCulling:false",
                    "holeFilling:false", "aggressiveLoadSpeed:true");
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
            List<String> saved = Files.readAllLines(dir.resolve("options.txt"));
            while (!saved.containsAll(expected) && System.nanoTime() < deadline) {
                Thread.sleep(100L);
                saved = Files.readAllLines(dir.resolve("options.txt"));
            }
            assertTrue(saved.containsAll(expected), saved.toString());
        }
    }

    @Test
    void withoutAnOptionsFileTheModsDefaultsAreWritten() throws Exception {
        Path dir = GameProcess.gameDir("video-options-defaults");
        try (GameProcess game = GameProcess.start(dir, List.of(), "--quitAfterFrames", "5")) {
            assertEquals(0, game.awaitExit(60));
        }
        List<String> saved = Files.readAllLines(dir.resolve("options.txt"));
        assertTrue(saved.containsAll(List.of("renderDistance:12", "enableMultiDrawRendering:true", "buildFrustumCulling:false",
                "holeFilling:true", "aggressiveLoadSpeed:true")), saved.toString());
        assertEquals(1, saved.stream().filter(line -> line.startsWith("renderDistance:")).count(), saved.toString());
    }
}
