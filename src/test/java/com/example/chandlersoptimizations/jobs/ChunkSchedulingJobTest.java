package com.example.chandlersoptimizations.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * J5: with the mod's scheduler the renderable sections rise to the whole view, show a block change and follow
 * the camera across chunk borders. Figures from the profiler overlay (P) and the position line (F3); the view
 * figure is what the stand-in's own renderer makes of the generated world.
 */
class ChunkSchedulingJobTest {
    private static final long SEED = 42L;

    @Test
    void renderableSectionsFillTheViewShowABlockChangeAndFollowTheCamera() throws Exception {
        Path dir = GameProcess.gameDir("chunk-scheduling");
        GameProcess.writeSave(dir, "World1", SEED);
        // An FPS cap gives the scheduler its idle time in the cap's sleep.
        GameProcess.writeOptions(dir, "renderDistance:4", "enableVsync:false", "customFpsLimit:30");
        int view = ViewFigures.sectionsWithGeometry(SEED, 0, 0, 4);
        try (GameProcess game = GameProcess.start(dir, List.of(), "--world", "World1")) {
            game.awaitLog("Game started", 60);
            game.holdKey("p", 300);
            game.pressKeys("F3");

            ViewFigures.Frame start = ViewFigures.awaitSettled(game, 0, 40);
            assertEquals(8.5, start.z());
            assertEquals(view, start.renderable(), "renderable sections at the start");

            // Down into solid stone (section 2, y 32-47, has no faces there); B removes the block below the
            // feet, so that section gets faces: one renderable section more. B again puts the stone back.
            game.holdKeyUntil("Shift_L", "HUD\\| x 8\\.5 y (3[89]|4[01])\\.", 20);
            ViewFigures.Frame below = ViewFigures.awaitSettled(game, game.logLength(), 20);
            int feetBlockY = (int) Math.floor(below.y()) - 1;
            assertTrue(feetBlockY > 32 && feetBlockY < 47, "block below the feet inside section 2: " + feetBlockY);
            assertEquals(view, below.renderable());
            int from = game.logLength();
            game.pressKeys("b");
            game.awaitLogAfter(from, "HUD\\| blocks commits [1-9]", 10);
            assertEquals(view + 1, ViewFigures.awaitSettled(game, game.logLength(), 20).renderable(), "after removing the block");
            from = game.logLength();
            game.pressKeys("b");
            game.awaitLogAfter(from, "HUD\\| blocks commits [1-9]", 10);
            assertEquals(view, ViewFigures.awaitSettled(game, game.logLength(), 20).renderable(), "after putting it back");

            // Forward (+Z) into chunk z 1: the grid moves one row and the new row is built.
            from = game.logLength();
            game.holdKeyUntil("w", "HUD\\| x 8\\.5 y [\\d.]+ z (2[4-9]|3\\d)\\.", 20);
            game.awaitLogAfter(from, "HUD\\| reposition [\\d.]+ms calls 1 skip/edge/full \\d+/\\d+/\\d+ moved [1-9]", 10);
            ViewFigures.Frame ahead = ViewFigures.awaitSettled(game, game.logLength(), 20);
            assertEquals(ViewFigures.sectionsWithGeometry(SEED, 0, 1, 4), ahead.renderable(), "in chunk z 1");

            // Back to the first block of chunk z 1 (z 16.0 or 16.5). From there the grid is centred on chunk z 0
            // (it reaches one chunk further back than the render distance from the player's chunk); rising
            // makes it move there, and its new back row must be built with its real neighbours.
            game.holdKeyUntil("s", "HUD\\| x 8\\.5 y [\\d.]+ z (1[6-9]|20)\\.", 20);
            double z = ViewFigures.awaitSettled(game, game.logLength(), 20).z();
            for (int step = 0; step < 30 && (z < 16.0 || z >= 17.0); ++step) {
                game.holdKey(z < 16.0 ? "w" : "s", 40);
                Thread.sleep(300L);
                z = ViewFigures.latest(game).z();
            }
            assertTrue(z >= 16.0 && z < 17.0, "stopped on the first block of chunk z 1: " + z);
            game.holdKey("space", 700);
            ViewFigures.Frame back = ViewFigures.awaitSettled(game, game.logLength(), 20);
            assertEquals(z, back.z());
            assertEquals(view, back.renderable(), "grid back on chunk z 0");
        }
    }
}
