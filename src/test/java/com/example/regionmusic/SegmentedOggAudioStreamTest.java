package com.example.regionmusic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.example.regionmusic.client.SegmentedOggAudioStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.JOrbisAudioStream;
import net.minecraft.server.packs.resources.ResourceManager;

/** tones.ogg: 22050 Hz mono 16-bit, one second of 440 Hz then one of 880 Hz. */
class SegmentedOggAudioStreamTest {
    /**
     * 22050 samples per second × 2 bytes gives 44100 bytes per second of mono 16-bit audio.
     */
    private static final int SECOND = 22050 * 2;
    /**
     * 4000 bytes is about 0.09 s, which lies within one tone.
     */
    private static final int COMPARED = 4000;

    @TempDir
    static Path dir;
    private static byte[] file;

    @BeforeAll
    static void servePack() throws IOException {
        TestGame.addOgg(dir, "tones");
        // This is the reference decode of the whole file. Integer.MAX_VALUE reads until the stream
        // returns an empty chunk.
        try (AudioStream whole = new JOrbisAudioStream(Files.newInputStream(dir.resolve("resourcepacks/test/assets/regionmusic/sounds/music/tones.ogg")))) {
            file = read(whole, Integer.MAX_VALUE);
        }
    }

    private static byte[] read(AudioStream stream, int bytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (out.size() < bytes) {
            // 4410 bytes is 0.05 s. An empty chunk means the end of the stream.
            ByteBuffer chunk = stream.read(4410);
            if (!chunk.hasRemaining()) {
                break;
            }
            byte[] data = new byte[chunk.remaining()];
            chunk.get(data);
            out.write(data);
        }
        return out.toByteArray();
    }

    /** What the stream plays from the given position, as many bytes as the check compares. */
    private static byte[] played(double loopStart, double loopEnd, int from) throws IOException {
        new Minecraft(new ResourceManager(dir.resolve("resourcepacks")));
        try (AudioStream stream = SegmentedOggAudioStream.create("tones", loopStart, loopEnd).join()) {
            // Reads up to from + COMPARED bytes and keeps only the last COMPARED.
            return Arrays.copyOfRange(read(stream, from + COMPARED), from, from + COMPARED);
        }
    }

    private static byte[] fileAt(int from) {
        return Arrays.copyOfRange(file, from, from + COMPARED);
    }

    @Test
    void loopsGoBackToTheRightPlace() throws IOException {
        // After loop_end come the bytes at loop_start.
        assertArrayEquals(fileAt(SECOND / 2), played(0.5, 1.5, SECOND * 3 / 2));
        // At the 1.5 s loop end, playback returns to 1.0 s, which is the start of the 880 Hz tone.
        assertArrayEquals(fileAt(SECOND), played(1.0, 1.5, SECOND * 3 / 2));
        // Without a loop end the whole file plays, then again from 0.
        assertArrayEquals(fileAt(SECOND), played(0.0, -1.0, SECOND));
        // Past the 2 s file end, playback wraps to 0.
        assertArrayEquals(fileAt(0), played(0.0, -1.0, file.length));
        // An empty or inverted window loops from 0.
        assertArrayEquals(fileAt(0), played(1.5, 0.5, SECOND / 2));
        // The loop end still cuts, but the start falls back to 0: the inverted window jumps back
        // to 0 at 0.5 s.
        assertArrayEquals(fileAt(0), played(1.0, 1.0, SECOND));
        // A loop start past the end of the file loops from 0.
        assertArrayEquals(fileAt(0), played(5.0, -1.0, file.length));
    }
}
