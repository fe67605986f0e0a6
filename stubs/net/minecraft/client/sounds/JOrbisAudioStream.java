// Stand-in for Minecraft's JOrbisAudioStream: decodes Ogg Vorbis with JOrbis (org.jcraft:jorbis from Maven Central)
// to 16-bit little-endian PCM.
package net.minecraft.client.sounds;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

public class JOrbisAudioStream implements AudioStream {
    private static final int READ_CHUNK = 4096;

    private final InputStream input;
    private final SyncState sync = new SyncState();
    private final StreamState stream = new StreamState();
    private final Page page = new Page();
    private final Packet packet = new Packet();
    private final Info info = new Info();
    private final DspState dsp = new DspState();
    private final Block block = new Block(dsp);
    private final AudioFormat format;
    private boolean streamStarted;

    public JOrbisAudioStream(InputStream input) throws IOException {
        this.input = input;
        Comment comment = new Comment();
        info.init();
        comment.init();
        for (int header = 0; header < 3; header++) {
            if (!readPacket() || info.synthesis_headerin(comment, packet) < 0) {
                input.close();
                throw new IOException("Not an Ogg Vorbis stream");
            }
        }
        dsp.synthesis_init(info);
        block.init(dsp);
        format = new AudioFormat(info.rate, 16, info.channels, true, false);
    }

    @Override
    public AudioFormat getFormat() {
        return format;
    }

    /** At least amount bytes of whole frames where the stream has them; fewer at its end, then an empty buffer. */
    @Override
    public ByteBuffer read(int amount) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(amount);
        float[][][] pcm = new float[1][][];
        int[] offsets = new int[info.channels];
        while (out.size() < amount) {
            int samples = dsp.synthesis_pcmout(pcm, offsets);
            if (samples > 0) {
                for (int i = 0; i < samples; i++) {
                    for (int channel = 0; channel < info.channels; channel++) {
                        int value = Math.max(-32768, Math.min(32767, Math.round(pcm[0][channel][offsets[channel] + i] * 32767.0F)));
                        out.write(value);
                        out.write(value >> 8);
                    }
                }
                dsp.synthesis_read(samples);
            } else if (!readPacket()) {
                break;
            } else if (block.synthesis(packet) == 0) {
                dsp.synthesis_blockin(block);
            }
        }
        return ByteBuffer.allocateDirect(out.size()).put(out.toByteArray()).flip();
    }

    private boolean readPacket() throws IOException {
        while (!streamStarted || stream.packetout(packet) != 1) {
            if (!readPage()) {
                return false;
            }
        }
        return true;
    }

    private boolean readPage() throws IOException {
        while (sync.pageout(page) != 1) {
            int offset = sync.buffer(READ_CHUNK);
            int count = input.read(sync.data, offset, READ_CHUNK);
            if (count <= 0) {
                return false;
            }
            sync.wrote(count);
        }
        if (!streamStarted) {
            stream.init(page.serialno());
            streamStarted = true;
        }
        stream.pagein(page);
        return true;
    }

    @Override
    public void close() throws IOException {
        input.close();
    }
}
