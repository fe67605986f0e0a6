// Stand-in for Minecraft's SoundInstance: one playing sound as the sound manager sees it.
package net.minecraft.client.resources.sounds;

import java.util.Random;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;

public interface SoundInstance {
    static Random createUnseededRandom() {
        return new Random();
    }

    float getVolume();

    boolean isLooping();

    /** A sound at volume 0 is only started when it says so. */
    default boolean canStartSilent() {
        return false;
    }

    CompletableFuture<AudioStream> getStream(SoundBufferLibrary soundBuffers, Sound sound, boolean looping);

    enum Attenuation {
        NONE
    }
}
