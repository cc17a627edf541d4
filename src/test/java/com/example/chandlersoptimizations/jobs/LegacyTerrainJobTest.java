/*
 * Starts a world with multi-draw switched off in options.txt and turns the profiler overlay on
 * with P. From the log written after that press, it checks that the legacy renderer is reported
 * and that frames count non-zero solid and translucent draws. At least one frame must also show
 * solid work submitted.
 */
package com.example.chandlersoptimizations.jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * J7: with multi-draw switched off in the options file, sections are drawn through the legacy display-list
 * backend, and the profiler overlay counts its solid and translucent draws.
 */
class LegacyTerrainJobTest {
    /**
     * Group 1 is the solidSubmit figure, a decimal such as 0.12.
     */
    private static final Pattern SOLID_SUBMIT = Pattern.compile("HUD\\| terrain scan .* solidSubmit ([0-9.]+) ");

    @Test
    void sectionsAreDrawnThroughTheLegacyBackendWhenMultiDrawIsOff() throws Exception {
        Path dir = GameProcess.gameDir("legacy");
        GameProcess.writeSave(dir, "World1", 42L);
        GameProcess.writeOptions(dir, "renderDistance:4", "enableMultiDrawRendering:false");
        try (GameProcess game = GameProcess.start(dir, List.of(), "--world", "World1")) {
            game.awaitLog("Game started", 60);
            Thread.sleep(1000L);
            // The log offset before the key press; every later check reads only from here on, so
            // startup output cannot satisfy it.
            int on = game.logLength();
            game.holdKeyUntil("p", "HUD\\| frame .*terrain=modded-legacy", 20);
            // [1-9]\d* on both sides demands non-zero counts: "3/1" matches, "3/0" or "0/2" does
            // not.
            game.awaitLogAfter(on, "HUD\\| sections renderable .* draws solid/trans [1-9]\\d*/[1-9]\\d*", 30);
            String overlay = game.logFrom(on);
            assertTrue(!overlay.contains("terrain=modded-multidraw"), "the multi-draw renderer was used");
            boolean submitted = false;
            Matcher matcher = SOLID_SUBMIT.matcher(overlay);
            while (matcher.find()) {
                // OR-ing over all frames means a single frame with a figure above zero is enough.
                submitted |= Double.parseDouble(matcher.group(1)) > 0.0D;
            }
            assertTrue(submitted, "the backend's opaque plan was never submitted");
        }
    }
}
