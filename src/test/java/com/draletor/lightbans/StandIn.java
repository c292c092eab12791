package com.draletor.lightbans;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Console;

/** The plugin from target/classes on the stand-in console, in a folder of its own; keeps every printed line. */
final class StandIn implements AutoCloseable {
    final List<String> lines = new CopyOnWriteArrayList<>();
    final Path root;
    Console console;

    StandIn(Path root) throws Exception {
        this.root = root;
        start();
    }

    void start() throws Exception {
        console = new Console(root.toFile(), new File("target/classes"), lines::add);
    }

    void run(String... input) {
        for (String line : input) console.line(line);
    }

    List<String> matching(String text) {
        return lines.stream().filter(l -> l.contains(text)).toList();
    }

    String await(String text) {
        return await(text, 1);
    }

    /** Waits up to ten seconds for the n-th printed line that holds the text. */
    String await(String text, int n) {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            List<String> found = matching(text);
            if (found.size() >= n) return found.get(n - 1);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
        return fail("No line " + n + " with '" + text + "' in:\n" + String.join("\n", lines));
    }

    /** Replaces text in a file of the data folder. */
    void edit(String file, String from, String to) throws IOException {
        Path path = root.resolve("plugins/LightBans/" + file);
        String content = Files.readString(path, StandardCharsets.UTF_8);
        if (!content.contains(from)) fail(file + " holds no '" + from + "'");
        Files.writeString(path, content.replace(from, to), StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        console.line("stop");
    }
}
