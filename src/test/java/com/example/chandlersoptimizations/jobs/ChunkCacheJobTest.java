package com.example.chandlersoptimizations.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * J8: the client chunk cache holds the view plus a border, sized by the render distance; chunks load around
 * the player and a chunk left behind is found again (with its change) on coming back. Figures from the debug
 * lines (F3: position, "ChunkCache: slots") and the profiler overlay (P).
 */
class ChunkCacheJobTest {
    private static final long SEED = 42L;

    @Test
    void cacheIsSizedByRenderDistanceAndKeepsChunksAcrossAMove() throws Exception {
        Path dir = GameProcess.gameDir("chunk-cache");
        GameProcess.writeSave(dir, "World1", SEED);

        // Render distance 6: a 17 x 17 cache (6 + 2 border rings each side); every section of the view has
        // its chunk and its neighbours loaded, so the view holds what the stand-in's renderer would make.
        GameProcess.writeOptions(dir, "renderDistance:6");
        try (GameProcess game = GameProcess.start(dir, List.of(), "--world", "World1")) {
            game.awaitLog("Game started", 60);
            game.holdKey("p", 300);
            game.pressKeys("F3");
            ViewFigures.Frame view = ViewFigures.awaitSettled(game, 0, 40);
            assertEquals(17 * 17, view.chunkCache());
            assertEquals(ViewFigures.sectionsWithGeometry(SEED, 0, 0, 6), view.renderable());
        }

        // Render distance 2: a 9 x 9 cache. A block removed in chunk 0 (in solid stone, so its section gains
        // faces) is still there after going 3 chunks away, out of the view but not out of the cache, and back.
        GameProcess.writeOptions(dir, "renderDistance:2");
        try (GameProcess game = GameProcess.start(dir, List.of(), "--world", "World1")) {
            game.awaitLog("Game started", 60);
            game.holdKey("p", 300);
            game.pressKeys("F3");
            int view = ViewFigures.sectionsWithGeometry(SEED, 0, 0, 2);
            ViewFigures.Frame start = ViewFigures.awaitSettled(game, 0, 30);
            assertEquals(9 * 9, start.chunkCache());
            assertEquals(view, start.renderable());

            game.holdKeyUntil("Shift_L", "HUD\\| x 8\\.5 y (3[89]|4[01])\\.", 20);
            ViewFigures.awaitSettled(game, game.logLength(), 20);
            game.pressKeys("b");
            assertEquals(view + 1, ViewFigures.awaitSettled(game, game.logLength(), 20).renderable(), "block removed");

            game.holdKeyUntil("w", "HUD\\| x 8\\.5 y [\\d.]+ z (6\\d)\\.", 20);
            ViewFigures.Frame away = ViewFigures.awaitSettled(game, game.logLength(), 20);
            assertEquals(ViewFigures.sectionsWithGeometry(SEED, 0, 3, 2), away.renderable(), "view on chunks z 1-5");

            game.holdKeyUntil("s", "HUD\\| x 8\\.5 y [\\d.]+ z [0-9]\\.", 20);
            ViewFigures.Frame back = ViewFigures.awaitSettled(game, game.logLength(), 20);
            assertEquals(view + 1, back.renderable(), "back on chunk z 0, with the block still removed");
        }
    }
}
