/*
 * Decodes an OGG from the active resource packs into PCM and loops it within a window given in
 * seconds, converted to frame-aligned byte offsets of decoded audio. Without loop points, read
 * passes decoder output straight through and reopens the file at end of stream. With loop points,
 * read fills a buffer up to the loop end, then restarts by reopening the resource and decoding
 * forward past the loop start. Decoded bytes not yet returned wait in pending between passes, and
 * timelinePosition counts decoded bytes since the file start.
 */
package com.example.regionmusic.client;

import com.example.regionmusic.RegionMusicConfig;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javax.sound.sampled.AudioFormat;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.JOrbisAudioStream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/** JOrbis-backed resource-pack OGG stream with exact loop start/end byte boundaries. */
public final class SegmentedOggAudioStream implements AudioStream {
    /**
     * Largest decode request per call while skipping to the loop start.
     */
    private static final int SKIP_CHUNK_BYTES = 256 * 1024;
    /**
     * Consecutive empty decodes tolerated within one read before it returns what it has, so audio
     * that decodes to nothing cannot loop forever.
     */
    private static final int MAX_EMPTY_RESTARTS_PER_READ = 2;

    private final Resource resource;
    private final AudioFormat format;
    private final int frameSize;
    /**
     * Not final, because it is reset to 0 when the window is empty or the file is shorter than the
     * loop start.
     */
    private long loopStartByte;
    /**
     * Long.MAX_VALUE means no end point, so the audio plays to the end of the file.
     */
    private final long loopEndByte;

    private InputStream input;
    private JOrbisAudioStream decoder;
    private ByteBuffer pending;
    /**
     * Decoded bytes consumed since the start of the file, skipped bytes included; it is compared
     * against loopEndByte.
     */
    private long timelinePosition;

    /**
     * For example, 44100 Hz stereo 16-bit audio gives frameSize 4 and 176400 bytes per second, so
     * a 1.5 s loop start becomes 264600 bytes. A loop end of 0 or less means no end point.
     */
    private SegmentedOggAudioStream(Resource resource, double loopStartSeconds, double loopEndSeconds) throws IOException {
        this.resource = resource;
        // The decoder has to be open before the next line, because the format comes from it.
        openDecoder();
        this.format = decoder.getFormat();
        this.frameSize = Math.max(1, format.getFrameSize());

        double bytesPerSecond = Math.max(1.0D, format.getFrameRate() * frameSize);
        this.loopStartByte = alignToFrameLong(Math.round(Math.max(0.0D, loopStartSeconds) * bytesPerSecond), frameSize);
        this.loopEndByte = loopEndSeconds > 0.0D
                ? alignToFrameLong(Math.round(loopEndSeconds * bytesPerSecond), frameSize)
                : Long.MAX_VALUE;

        // For example, a start of 10 s with an end of 5 s plays 0..5 s on repeat.
        if (loopEndByte != Long.MAX_VALUE && loopStartByte >= loopEndByte) {
            // Empty or inverted loop window: loop from the beginning instead.
            this.loopStartByte = 0L;
        }
    }

    /**
     * The resource lookup runs on the caller's thread and fails fast with a failed future. Only
     * opening the decoder runs on the IO pool, where an IOException is wrapped in a
     * RuntimeException that completes the future exceptionally.
     */
    public static CompletableFuture<AudioStream> create(String soundId, double loopStartSeconds, double loopEndSeconds) {
        ResourceLocation resourceId = RegionMusicConfig.soundResourceLocation(soundId);
        if (resourceId == null) {
            return CompletableFuture.failedFuture(new IOException("Invalid Region Music sound id: " + soundId));
        }

        ResourceManager resourceManager = Minecraft.getInstance().getResourceManager();
        Optional<Resource> resource = resourceManager.getResource(resourceId);
        if (resource.isEmpty()) {
            return CompletableFuture.failedFuture(new IOException("Resource-pack OGG not found: " + resourceId));
        }

        return CompletableFuture.<AudioStream>supplyAsync(() -> {
            try {
                return new SegmentedOggAudioStream(resource.get(), loopStartSeconds, loopEndSeconds);
            } catch (IOException e) {
                throw new RuntimeException("Failed to open Region Music OGG resource: " + resourceId, e);
            }
        }, Util.nonCriticalIoPool());
    }

    /**
     * Same lookup as create; an id that maps to no location counts as missing.
     */
    public static boolean resourceExists(String soundId) {
        ResourceLocation resourceId = RegionMusicConfig.soundResourceLocation(soundId);
        return resourceId != null && Minecraft.getInstance().getResourceManager().getResource(resourceId).isPresent();
    }

    public static void clearCache() {
        // Resource packs stream directly from the ResourceManager; there is no
        // client-side cache to invalidate.
    }

    public static void invalidate(String soundId) {
        // See clearCache(): nothing to invalidate for resource-pack streams.
    }

    @Override
    public AudioFormat getFormat() {
        return format;
    }

    @Override
    public ByteBuffer read(int amount) throws IOException {
        // Returns at most amount bytes; the windowed path may return fewer if decoding keeps
        // coming back empty.
        if (amount <= 0) {
            return ByteBuffer.allocateDirect(0);
        }

        // No explicit end point means the region ogg itself is the loop body.
        // Keep the fast path: read decoded PCM and only restart at EOF.
        if (loopStartByte == 0L && loopEndByte == Long.MAX_VALUE && pending == null) {
            ByteBuffer data = decoder.read(amount);
            if (data == null || !data.hasRemaining()) {
                // At end of file the stream reopens and reads once more; an empty result becomes a
                // zero-length buffer.
                restartAtLoopStart();
                data = decoder.read(amount);
                return data == null ? ByteBuffer.allocateDirect(0) : data;
            }
            return data;
        }

        // Each pass either restarts at the loop end, copies from pending up to the loop end, or
        // decodes more into pending. For example, with loop end 1000, position 900 and amount 400,
        // 100 bytes are copied, the stream restarts, and the other 300 bytes come from the loop
        // start.
        ByteBuffer output = ByteBuffer.allocateDirect(amount);
        int emptyRestarts = 0;
        while (output.hasRemaining()) {
            if (loopEndByte != Long.MAX_VALUE && timelinePosition >= loopEndByte) {
                restartAtLoopStart();
            }

            long bytesUntilLoopEnd = loopEndByte == Long.MAX_VALUE
                    ? Long.MAX_VALUE
                    : loopEndByte - timelinePosition;
            if (bytesUntilLoopEnd <= 0L) {
                // Still at or past the loop end after restarting; restart again.
                restartAtLoopStart();
                continue;
            }

            // The minimum never exceeds output.remaining(), so it fits in an int.
            int allowed = (int) Math.min(output.remaining(), bytesUntilLoopEnd);
            if (pending != null && pending.hasRemaining()) {
                int copied = copyAtMost(pending, output, allowed);
                timelinePosition += copied;
                if (!pending.hasRemaining()) {
                    pending = null;
                }
                continue;
            }

            // Asks for at least one frame so a small allowance still makes progress; any surplus
            // stays in pending for later passes.
            ByteBuffer decoded = decoder.read(Math.max(frameSize, allowed));
            if (decoded == null || !decoded.hasRemaining()) {
                // An empty decode means end of file. The stream restarts and tries again, and
                // after two fruitless restarts it returns whatever was filled.
                if (++emptyRestarts > MAX_EMPTY_RESTARTS_PER_READ) {
                    break;
                }
                restartAtLoopStart();
                continue;
            }

            emptyRestarts = 0;
            pending = decoded;
        }

        // Flips the buffer so the caller reads from 0 to the bytes written.
        output.flip();
        return output;
    }

    /**
     * Reopens the resource because the decoder only moves forward, then decodes and discards
     * loopStartByte bytes. timelinePosition ends at the skipped count, so the loop end stays
     * measured from the file start.
     */
    private void restartAtLoopStart() throws IOException {
        closeDecoderOnly();
        pending = null;
        timelinePosition = 0L;
        openDecoder();

        if (loopStartByte <= 0L) {
            return;
        }

        long remainingToSkip = loopStartByte;
        while (remainingToSkip > 0L) {
            int request = (int) Math.min(SKIP_CHUNK_BYTES, remainingToSkip);
            ByteBuffer decoded = decoder.read(Math.max(frameSize, request));
            if (decoded == null || !decoded.hasRemaining()) {
                // The loop point is past the actual file length: loop from the beginning.
                loopStartByte = 0L;
                closeDecoderOnly();
                timelinePosition = 0L;
                pending = null;
                openDecoder();
                return;
            }

            // When a read returns more than the skip still needs, only the needed part is consumed
            // and the rest becomes pending.
            int consumed = (int) Math.min(remainingToSkip, decoded.remaining());
            decoded.position(decoded.position() + consumed);
            remainingToSkip -= consumed;
            timelinePosition += consumed;
            if (decoded.hasRemaining()) {
                // Keep the first post-loop bytes rather than dropping them.
                pending = decoded;
                return;
            }
        }
    }

    /**
     * Each call opens a fresh InputStream from the resource.
     */
    private void openDecoder() throws IOException {
        this.input = resource.open();
        this.decoder = new JOrbisAudioStream(this.input);
    }

    /**
     * Both fields are nulled, so a second call does nothing.
     */
    private void closeDecoderOnly() throws IOException {
        if (decoder != null) {
            decoder.close();
            decoder = null;
            input = null;
        } else if (input != null) {
            input.close();
            input = null;
        }
    }

    /**
     * Temporarily narrows the source limit so put copies exactly count bytes, then restores it.
     * For example, with 500 bytes remaining and a maximum of 200, 200 bytes are copied and 300
     * stay.
     */
    private static int copyAtMost(ByteBuffer source, ByteBuffer destination, int maxBytes) {
        int count = Math.min(maxBytes, Math.min(source.remaining(), destination.remaining()));
        if (count <= 0) {
            return 0;
        }
        int oldLimit = source.limit();
        source.limit(source.position() + count);
        destination.put(source);
        source.limit(oldLimit);
        return count;
    }

    /**
     * Rounds down to a whole frame, so 264602 with frame size 4 becomes 264600; negative values
     * become 0.
     */
    private static long alignToFrameLong(long value, int frameSize) {
        long nonNegative = Math.max(0L, value);
        long safeFrameSize = Math.max(1, frameSize);
        return nonNegative - (nonNegative % safeFrameSize);
    }

    @Override
    public void close() throws IOException {
        closeDecoderOnly();
        pending = null;
    }
}
