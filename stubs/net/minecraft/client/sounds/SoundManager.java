// Stand-in for Minecraft's SoundManager and sound engine: opens each played sound's stream, ticks tickable
// sounds and reads a tick's worth of PCM from each stream every tick (the audio "heard"); prints play and stop.
package net.minecraft.client.sounds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionException;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

public class SoundManager {
    private final Map<SoundInstance, Channel> playing = new LinkedHashMap<>();
    private int nextId = 1;

    private record Channel(int id, AudioStream stream) {
    }

    public void play(SoundInstance sound) {
        if (sound.getVolume() <= 0.0F && !sound.canStartSilent()) {
            return;
        }
        try {
            AudioStream stream = sound.getStream(null, null, sound.isLooping()).join();
            Channel channel = new Channel(nextId++, stream);
            playing.put(sound, channel);
            System.out.printf("[sound] play #%d volume %.2f%n", channel.id(), sound.getVolume());
        } catch (CompletionException ex) {
            System.out.println("[sound] failed to open the stream: " + ex.getCause().getMessage());
        }
    }

    public void stop(SoundInstance sound) {
        Channel channel = playing.remove(sound);
        if (channel != null) {
            close(channel);
        }
    }

    public void tick() {
        Iterator<Map.Entry<SoundInstance, Channel>> iterator = playing.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<SoundInstance, Channel> entry = iterator.next();
            if (finished(entry.getKey(), entry.getValue())) {
                iterator.remove();
                close(entry.getValue());
            }
        }
    }

    /** Ticks the sound and reads a tick's worth of its stream; true once it stopped, ran out or failed. */
    private static boolean finished(SoundInstance sound, Channel channel) {
        if (sound instanceof TickableSoundInstance tickable) {
            tickable.tick();
            if (tickable.isStopped()) {
                return true;
            }
        }
        try {
            AudioFormat format = channel.stream().getFormat();
            int tickBytes = (int) (format.getFrameRate() / 20.0F) * format.getFrameSize();
            return !channel.stream().read(tickBytes).hasRemaining();
        } catch (IOException ex) {
            System.out.println("[sound] stream of #" + channel.id() + " failed: " + ex.getMessage());
            return true;
        }
    }

    /** The sounds now playing, each with its channel number and volume. */
    public List<String> describePlaying() {
        List<String> lines = new ArrayList<>();
        playing.forEach((sound, channel) -> lines.add(String.format("#%d volume %.2f", channel.id(), sound.getVolume())));
        return lines;
    }

    public List<SoundInstance> getPlayingSounds() {
        return new ArrayList<>(playing.keySet());
    }

    private static void close(Channel channel) {
        System.out.println("[sound] stop #" + channel.id());
        try {
            channel.stream().close();
        } catch (IOException ex) {
            System.out.println("[sound] closing #" + channel.id() + " failed: " + ex.getMessage());
        }
    }
}
