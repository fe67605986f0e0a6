/*
 * A tickable music-category sound that supplies its own audio stream and moves its volume linearly
 * toward a target over a set number of ticks. The controller calls transitionTo for fade-ins,
 * same-track volume changes and fade-outs. The sound engine calls tick each game tick and
 * getStream to obtain decoded audio. Loop points are fixed at construction, so new loop points
 * need a new instance.
 */
package com.example.regionmusic.client;

import com.example.regionmusic.RegionMusicConfig;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

public final class RegionMusicSoundInstance extends AbstractTickableSoundInstance {
    /**
     * Any volume at or below this counts as silent for the stop check.
     */
    private static final float SILENT_EPSILON = 0.0001F;

    private final String soundId;
    private final double loopStartSeconds;
    private final double loopEndSeconds;

    /**
     * Ramp target, ticks left in the ramp, and whether to stop once the ramp reaches silence.
     */
    private float targetVolume;
    private int transitionTicksRemaining;
    private boolean stopWhenSilent;

    public RegionMusicSoundInstance(String soundId, RegionMusicConfig.RegionDefinition definition, float initialVolume) {
        // MUSIC_MENU only supplies a MUSIC-category event; the audio itself comes from getStream().
        super(SoundEvents.MUSIC_MENU.value(), SoundSource.MUSIC, SoundInstance.createUnseededRandom());
        this.soundId = RegionMusicConfig.normalizeSoundId(soundId);
        this.loopStartSeconds = definition.loopStartSeconds();
        this.loopEndSeconds = definition.loopEndSeconds();
        // Looping, with no attenuation and a relative position of 0,0,0, keeps the level the same
        // wherever the player moves.
        this.looping = true;
        this.relative = true;
        this.attenuation = Attenuation.NONE;
        this.volume = Math.max(0.0F, initialVolume);
        this.targetVolume = this.volume;
        this.pitch = 1.0F;
        this.x = 0.0D;
        this.y = 0.0D;
        this.z = 0.0D;
    }

    public String soundId() {
        return soundId;
    }

    /**
     * Replaces any running ramp. stopWhenSilent is set only for a fade to near zero with
     * stopAtZero, so a plain volume drop never ends the sound. Zero ticks applies the volume at
     * once and stops right away if the result is silent.
     */
    public void transitionTo(float newVolume, int ticks, boolean stopAtZero) {
        this.targetVolume = Math.max(0.0F, newVolume);
        this.transitionTicksRemaining = Math.max(0, ticks);
        this.stopWhenSilent = stopAtZero && this.targetVolume <= SILENT_EPSILON;
        if (this.transitionTicksRemaining == 0) {
            this.volume = this.targetVolume;
            if (this.stopWhenSilent && this.volume <= SILENT_EPSILON) {
                this.stop();
            }
        }
    }

    @Override
    public void tick() {
        if (this.isStopped()) {
            return;
        }
        if (this.transitionTicksRemaining > 0) {
            // Each tick covers an equal share of the remaining gap. For example, going from 0.0 to
            // 0.8 over 4 ticks gives 0.2, 0.4, 0.6 and then exactly 0.8.
            float delta = (this.targetVolume - this.volume) / this.transitionTicksRemaining;
            this.volume += delta;
            this.transitionTicksRemaining--;
            if (this.transitionTicksRemaining == 0) {
                this.volume = this.targetVolume;
            }
        }

        // Stop once a fade-out to silence has finished.
        if (this.stopWhenSilent && this.transitionTicksRemaining == 0 && this.volume <= SILENT_EPSILON) {
            this.volume = 0.0F;
            this.stop();
        }
    }

    @Override
    public boolean canStartSilent() {
        return true;
    }

    @Override
    public CompletableFuture<AudioStream> getStream(SoundBufferLibrary soundBuffers, Sound sound, boolean looping) {
        return SegmentedOggAudioStream.create(this.soundId, this.loopStartSeconds, this.loopEndSeconds);
    }
}
