package com.example.regionmusic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.main.Main;

/** The start, driven line by line, with what it prints (log lines included) captured. */
final class TestGame {
    final Path dir;
    final Main main;
    final String startup;

    TestGame(Path dir) {
        this.dir = dir;
        // The array holder lets the lambda hand out the instance, since capture discards the
        // supplier's result.
        Main[] started = new Main[1];
        this.startup = capture(() -> started[0] = new Main(dir));
        this.main = started[0];
    }

    /** Copies the test OGG into a resource pack as regionmusic:music/<name>. */
    static void addOgg(Path dir, String name) throws IOException {
        Path target = dir.resolve("resourcepacks/test/assets/regionmusic/sounds/music/" + name + ".ogg");
        Files.createDirectories(target.getParent());
        // Files.copy without REPLACE_EXISTING throws if the target exists, so each name can be
        // added only once per directory.
        try (InputStream in = TestGame.class.getResourceAsStream("/tones.ogg")) {
            Files.copy(in, target);
        }
    }

    String run(String... lines) {
        return capture(() -> {
            for (String line : lines) {
                main.run(line);
            }
            return null;
        });
    }

    /** Selects the box between the two corners with the wand and creates a region there. */
    String createRegion(String name, String sound, String first, String second) {
        return run("/regionmusic wand", "use " + first, "use " + second, "/regionmusic create " + name + " " + sound);
    }

    /** Fails unless every part stands in the output, in this order. */
    static void assertInOrder(String output, String... parts) {
        int from = 0;
        for (String part : parts) {
            int at = output.indexOf(part, from);
            assertTrue(at >= 0, "missing after position " + from + ": " + part + "\n" + output);
            // The next search starts after this match, so parts cannot overlap and a repeated part
            // needs a repeated occurrence.
            from = at + part.length();
        }
    }

    private static String capture(Supplier<?> action) {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // out and err share one buffer, so their lines interleave in print order.
        PrintStream captured = new PrintStream(buffer, true, StandardCharsets.UTF_8);
        System.setOut(captured);
        System.setErr(captured);
        // The finally block restores the real streams even when the action throws.
        try {
            action.get();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }
}
