/*
 * Drives one game session through three P-key phases and checks the "HUD| " lines logged after
 * each. First, after P, the overlay must show changing frame lines, five named sections and
 * non-zero display, event-polling and swap times. Second, a further P must log one empty overlay
 * and then no frame line. Third, P under the pause screen must not bring the overlay back. Each
 * phase takes logLength before acting and reads logFrom that offset, so output from an earlier
 * phase cannot pass a later check.
 */
package com.example.chandlersoptimizations.jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * J3 and J10: P toggles the profiler overlay, whose lines the stand-in font renderer logs as "HUD| ..."; the
 * window timing (GameWindowGLFWMixin) shows in its display line. P while a screen is open does nothing.
 */
class ProfilerOverlayJobTest {
    /**
     * [^\n]* keeps the match to one line, so the whole frame line is compared in the set below.
     */
    private static final Pattern FRAME_LINE = Pattern.compile("HUD\\| frame [^\\n]*");
    /**
     * Captures six timings; only display (1), events (2) and swap (5) are asserted.
     */
    private static final Pattern DISPLAY_LINE = Pattern.compile(
            "HUD\\| display ([0-9.]+)ms events ([0-9.]+) keyboard ([0-9.]+) mouse ([0-9.]+) swap ([0-9.]+) other ([0-9.]+)");

    @Test
    void pTogglesTheOverlayWithLiveFiguresAndDoesNothingWhileAScreenIsOpen() throws Exception {
        Path dir = GameProcess.gameDir("profiler");
        GameProcess.writeSave(dir, "World1", 42L);
        GameProcess.writeOptions(dir, "renderDistance:4");
        try (GameProcess game = GameProcess.start(dir, List.of(), "--world", "World1")) {
            game.awaitLog("Game started", 60);
            Thread.sleep(1000L);
            // Reads the whole log, one second after "Game started", before any key has been
            // pressed.
            assertFalse(FRAME_LINE.matcher(game.log()).find(), "the overlay is off until P is pressed");

            int on = game.logLength();
            game.pressKeys("p");
            // Waits for a frame reporting world=loaded, so the figures checked next come from a
            // loaded world.
            game.awaitLogAfter(on, "HUD\\| frame .*world=loaded", 20);
            Thread.sleep(2000L);
            String overlay = game.logFrom(on);
            // Identical frame lines collapse in the LinkedHashSet, so two or more entries mean the
            // figures really changed between frames.
            Set<String> frames = new LinkedHashSet<>();
            Matcher frame = FRAME_LINE.matcher(overlay);
            while (frame.find()) {
                frames.add(frame.group());
            }
            assertTrue(frames.size() >= 2, "the frame figures change from frame to frame: " + frames);
            for (String part : List.of("HUD| prep ", "HUD| world sky ", "HUD| sections renderable ", "HUD| gpu sky ",
                    "HUD| jvm heap ")) {
                assertTrue(overlay.contains(part), part + " is missing from the overlay");
            }
            List<double[]> display = new ArrayList<>();
            Matcher displayLine = DISPLAY_LINE.matcher(overlay);
            while (displayLine.find()) {
                // Stores display, events and swap as d[0], d[1] and d[2].
                display.add(new double[] {Double.parseDouble(displayLine.group(1)), Double.parseDouble(displayLine.group(2)),
                        Double.parseDouble(displayLine.group(5))});
            }
            assertFalse(display.isEmpty(), "no display line in the overlay");
            // anyMatch lets one non-zero sample pass, so frames that read 0 do not fail the test.
            assertTrue(display.stream().anyMatch(d -> d[0] > 0.0D), "display time stays 0");
            assertTrue(display.stream().anyMatch(d -> d[1] > 0.0D), "event polling time stays 0");
            assertTrue(display.stream().anyMatch(d -> d[2] > 0.0D), "buffer swap time stays 0");

            // P again: the overlay empties once and no profiler line follows.
            int off = game.logLength();
            game.pressKeys("p");
            // An overlay with zero lines is logged as "HUD lines (0):", which marks the
            // switch-off.
            game.awaitLogAfter(off, "HUD lines \\(0\\):", 20);
            // Taken after the empty overlay was logged, so only output after the switch-off is
            // searched for frame lines.
            int afterOff = game.logLength();
            Thread.sleep(2000L);
            assertFalse(FRAME_LINE.matcher(game.logFrom(afterOff)).find(), "overlay lines after the second P");

            // Escape opens the pause screen; P under it must not switch the overlay on.
            int paused = game.logLength();
            game.pressKeys("Escape");
            // The pause screen's title shows in the log as a "HUD| Paused" line, which proves the
            // screen is open before P is pressed.
            game.awaitLogAfter(paused, "HUD\\| Paused", 20);
            int underScreen = game.logLength();
            game.pressKeys("p");
            // A fixed wait is used because the check is for absence: no line is expected to
            // appear.
            Thread.sleep(2500L);
            assertFalse(FRAME_LINE.matcher(game.logFrom(underScreen)).find(), "P toggled the overlay under a screen");
        }
    }
}
