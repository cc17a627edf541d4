package com.example.chandlersoptimizations.jobs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the game with the mod in a child JVM, as the README's start command does, and reads its log.
 * Needs a display (DISPLAY, e.g. Xvfb) and, for key presses, xdotool.
 */
final class GameProcess implements AutoCloseable {
    private final Process process;
    private final StringBuffer log = new StringBuffer();
    private final Thread reader;

    private GameProcess(Process process) {
        this.process = process;
        this.reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    this.log.append(line).append('\n');
                }
            } catch (IOException ignored) {
                // The process ended.
            }
        });
        this.reader.setDaemon(true);
        this.reader.start();
    }

    /** A fresh game directory under target/jobs. */
    static Path gameDir(String name) throws IOException {
        Path dir = Path.of("target", "jobs", name).toAbsolutePath();
        if (Files.exists(dir)) {
            try (var paths = Files.walk(dir)) {
                paths.sorted((a, b) -> b.getNameCount() - a.getNameCount()).forEach(p -> p.toFile().delete());
            }
        }
        Files.createDirectories(dir);
        return dir;
    }

    /** A save as a user makes one: saves/FOLDER/level.txt with name, seed and last played time. */
    static void writeSave(Path gameDir, String folder, long seed) throws IOException {
        Path save = Files.createDirectories(gameDir.resolve("saves").resolve(folder));
        Files.writeString(save.resolve("level.txt"),
                "name=" + folder + "\nseed=" + seed + "\nlastPlayed=" + System.currentTimeMillis() + "\n");
    }

    static void writeOptions(Path gameDir, String... lines) throws IOException {
        Files.writeString(gameDir.resolve("options.txt"), String.join("\n", lines) + "\n");
    }

    /** Starts standin.loader.Launch with the given -D properties (without "-D") and game arguments. */
    static GameProcess start(Path gameDir, List<String> properties, String... args) throws IOException {
        return launch(null, gameDir.toString(), properties, args);
    }

    /**
     * As start, but runs the game in workDir with "--gameDir run", as the README's start command does from a folder;
     * the game dir is workDir/run, and files the game writes relative to its working directory land in workDir.
     */
    static GameProcess startIn(Path workDir, List<String> properties, String... args) throws IOException {
        return launch(workDir.toFile(), "run", properties, args);
    }

    private static GameProcess launch(File workDir, String gameDirArg, List<String> properties, String... args)
            throws IOException {
        String classPath = Path.of("target", "classes").toAbsolutePath() + File.pathSeparator
                + Path.of("target", "lib").toAbsolutePath() + File.separator + "*";
        List<String> command = new ArrayList<>();
        command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        command.add("-Xmx2g");
        for (String property : properties) {
            command.add("-D" + property);
        }
        command.addAll(Arrays.asList("-cp", classPath, "standin.loader.Launch", "--gameDir", gameDirArg));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(workDir).redirectErrorStream(true);
        return new GameProcess(builder.start());
    }

    String log() {
        return this.log.toString();
    }

    /** The log from a position (see logLength) on. */
    String logFrom(int from) {
        return this.log.substring(Math.min(from, this.log.length()));
    }

    /** The current length of the log, a position for logFrom and awaitLogAfter. */
    int logLength() {
        return this.log.length();
    }

    /** Waits until the log matches the pattern; returns the first match. */
    Matcher awaitLog(String regex, long timeoutSeconds) throws InterruptedException {
        return awaitLogAfter(0, regex, timeoutSeconds);
    }

    /** As awaitLog, but only log text from the given position (see logLength) on counts. */
    Matcher awaitLogAfter(int from, String regex, long timeoutSeconds) throws InterruptedException {
        Pattern pattern = Pattern.compile(regex);
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(timeoutSeconds);
        while (System.nanoTime() < deadline) {
            Matcher matcher = pattern.matcher(this.log);
            if (matcher.find(Math.min(from, this.log.length()))) {
                return matcher;
            }
            if (!this.process.isAlive() && !this.reader.isAlive()) {
                break;
            }
            Thread.sleep(100L);
        }
        throw new AssertionError("log never matched " + regex + "\n--- log tail ---\n" + tail());
    }

    /** Sends keys to the game window as a user types them (xdotool key names, e.g. "p", "Escape"). */
    void pressKeys(String... keys) throws IOException, InterruptedException {
        for (String key : keys) {
            xdotool("key", "--delay", "50", key);
            Thread.sleep(300L);
        }
    }

    /** Holds a key down for a while (xdotool keydown/keyup). */
    void holdKey(String key, long millis) throws IOException, InterruptedException {
        xdotool("keydown", key);
        Thread.sleep(millis);
        xdotool("keyup", key);
    }

    /** Holds a key down until the log, from the key press on, matches the pattern; returns the match. */
    Matcher holdKeyUntil(String key, String regex, long timeoutSeconds) throws IOException, InterruptedException {
        int from = logLength();
        xdotool("keydown", key);
        try {
            return awaitLogAfter(from, regex, timeoutSeconds);
        } finally {
            xdotool("keyup", key);
        }
    }

    private void xdotool(String... args) throws IOException, InterruptedException {
        // With no window manager, keys go to the window under the pointer.
        new ProcessBuilder("xdotool", "mousemove", "200", "200").inheritIO().start().waitFor();
        List<String> command = new ArrayList<>();
        command.add("xdotool");
        command.addAll(Arrays.asList(args));
        int code = new ProcessBuilder(command).inheritIO().start().waitFor();
        if (code != 0) {
            throw new AssertionError("xdotool " + String.join(" ", args) + " exited " + code);
        }
    }

    /** Waits for the game to close by itself and returns its exit code. */
    int awaitExit(long timeoutSeconds) throws InterruptedException {
        if (!this.process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
            this.process.destroyForcibly();
            throw new AssertionError("the game did not close within " + timeoutSeconds + " s\n--- log tail ---\n" + tail());
        }
        this.reader.join(5000L);
        return this.process.exitValue();
    }

    String tail() {
        String text = this.log.toString();
        return text.substring(Math.max(0, text.length() - 4000));
    }

    @Override
    public void close() {
        if (this.process.isAlive()) {
            this.process.destroyForcibly();
        }
    }
}
