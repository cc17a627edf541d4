/*
 * Starts the game with a World1 save for 120 frames and waits for a clean exit. It then checks
 * that each Mixin or Accessor name in the built config shows up in an applied line of the log.
 * Finally it checks that the config lists exactly 21 such names.
 */
package com.example.chandlersoptimizations.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** J1: the game starts with the mod and every mixin of its config applies. */
class ModLoadJobTest {
    @Test
    void everyMixinAppliesWhenTheGameStartsWithASave() throws Exception {
        Path dir = GameProcess.gameDir("modload");
        GameProcess.writeSave(dir, "World1", 42L);
        GameProcess.writeOptions(dir, "renderDistance:4");
        try (GameProcess game = GameProcess.start(dir, List.of(), "--world", "World1", "--quitAfterFrames", "120")) {
            assertEquals(0, game.awaitExit(120));
            String log = game.log();
            assertFalse(log.contains("MIXIN FAILURE"), log);
            String config = Files.readString(Path.of("target", "classes", "chandlersoptimizations.mixins.json"));
            // Same name pattern as the other config readers, so all of them agree on which names
            // count.
            Matcher names = Pattern.compile("\"([A-Za-z0-9]+(?:Mixin|Accessor))\"").matcher(config);
            int count = 0;
            while (names.find()) {
                count++;
                // Matches only the tail of the applied line, config name plus mixin name plus "
                // from mod", so "MinecraftMixin" must appear as ":MinecraftMixin from mod".
                assertTrue(log.contains("chandlersoptimizations.mixins.json:" + names.group(1) + " from mod"),
                        names.group(1) + " was not applied");
            }
            // Without this count, a config in which the pattern finds no names would pass, since
            // the loop body would never run.
            assertEquals(21, count);
        }
    }
}
