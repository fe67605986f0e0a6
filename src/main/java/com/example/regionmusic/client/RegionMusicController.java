/*
 * Plays region music on the client as the server dictates. Packets reach applyServerState, which
 * records the desired state and, when the player, music volume and override hook allow it, applies
 * it at once; otherwise a reapply flag lets the tick handler apply it later. Applying a state has
 * three outcomes: it fades the current sound out, retunes its volume when the sound id is
 * unchanged, or crossfades by parking the old instance in a fading-out list and starting a fresh
 * one. Each tick prunes finished fades, handles spectator mode and a muted music slider, and
 * periodically stops vanilla music while any region sound is live.
 */
package com.example.regionmusic.client;

import com.example.regionmusic.RegionMusicConfig;
import com.example.regionmusic.RegionMusicMod;
import com.example.regionmusic.network.RegionMusicStatePacket;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Server-driven music state player.
 *
 * On a region change the old sound fades out while a new sound instance starts
 * and fades in; faded-out sounds stop themselves once they reach zero volume.
 */
public final class RegionMusicController {
    /**
     * Ticks used to glide to a new volume when a packet keeps the same sound id; 10 ticks is half
     * a second at 20 ticks per second.
     */
    private static final int SAME_TRACK_VOLUME_TRANSITION_TICKS = 10;
    /**
     * After each vanilla stop the counter is set to this value and decremented once per call, so
     * the next stop happens on the 21st call.
     */
    private static final int VANILLA_MUSIC_SUPPRESS_INTERVAL_TICKS = 20;

    /**
     * Last state received from the server, kept even while it cannot play so the tick handler can
     * apply it later. It is cleared on spectator entry and exit, on leaving the world, and by
     * stopCurrent.
     */
    private static RegionMusicStatePacket desiredState;
    /**
     * State and instance of the sound that is fading in or playing; every path that clears one
     * also clears the other.
     */
    private static RegionMusicStatePacket activeState;
    private static RegionMusicSoundInstance activeSound;
    /**
     * Old instances still ramping to zero; each one stops itself at silence and is then dropped by
     * cleanupFinishedFades. Every new fade-out first stops and clears this list, so at most one
     * old instance overlaps the current one.
     */
    private static final List<RegionMusicSoundInstance> FADING_OUT = new ArrayList<>();

    private static boolean spectatorSuspended;
    /**
     * Set once the music slider hits zero and playback has been hard-stopped; when the slider
     * returns, this flag triggers a replay.
     */
    private static boolean pausedForMutedMusic;
    private static boolean reapplyDesired;
    /**
     * -1 makes the first audible tick after a reset count as volume appearing, which requests a
     * replay.
     */
    private static float lastMusicVolume = -1.0F;
    private static int vanillaMusicSuppressTicks;
    /**
     * Sound id last reported as missing. A missing resource is logged once until a different id, a
     * successful start or a reload resets this field.
     */
    private static String lastMissingSoundWarning;

    private RegionMusicController() {
    }

    /**
     * Order matters here. The handler prunes finished fades and forgets an instance that stopped
     * on its own. The override hold, spectator and mute checks then each return early, and only
     * after all of them can a pending reapply start audio.
     */
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // With no player, level or sound manager, such as after leaving a world, everything stops
        // and desiredState is cleared, so the next world waits for a fresh packet.
        if (mc.player == null || mc.level == null || mc.getSoundManager() == null) {
            stopAllImmediately();
            resetTransientState(true);
            return;
        }

        cleanupFinishedFades();
        PixelmonBattleMusicSuppressor.tick();

        // The instance stopped outside the fade-out path; forget it and replay an active desired
        // state so the region does not stay silent.
        if (activeSound != null && activeSound.isStopped()) {
            activeSound = null;
            activeState = null;
            if (desiredState != null && desiredState.active()) {
                reapplyDesired = true;
            }
        }

        if (PixelmonBattleMusicSuppressor.isOverrideActive() && !PixelmonBattleMusicSuppressor.isReadyForOverrideAudio()) {
            // Hold region playback while an override is not ready yet; retry later.
            if (activeSound != null) {
                stopAllImmediately();
            }
            if (desiredState != null && desiredState.active()) {
                reapplyDesired = true;
            }
            suppressVanillaMusicPeriodically(mc);
            return;
        }

        // Spectators hear no region music: fade out once on entry.
        if (mc.player.isSpectator()) {
            if (!spectatorSuspended) {
                spectatorSuspended = true;
                PixelmonBattleMusicSuppressor.setOverrideActive(false);
                desiredState = null;
                // The 2-second fallback only matters when activeState is missing; if nothing is
                // playing, beginFadeOutActive just clears the state.
                beginFadeOutActive(activeState == null ? 2.0D : activeState.fadeOutSeconds());
            }
            suppressVanillaMusicPeriodically(mc);
            return;
        } else if (spectatorSuspended) {
            // Do not resume a stale region. The next server packet is authoritative.
            spectatorSuspended = false;
            desiredState = null;
        }

        float currentVolume = mc.options.getSoundSourceVolume(SoundSource.MUSIC);
        // True only on the tick the slider moves from 0, or the unset -1, to audible. For example,
        // 0.0 then 0.4 gives true, while 0.4 then 0.5 gives false.
        boolean volumeAppeared = lastMusicVolume <= 0.0F && currentVolume > 0.0F;
        lastMusicVolume = currentVolume;

        // A zero slider stops every region sound outright once, with no fade; desiredState is kept
        // for when the slider comes back.
        if (currentVolume <= 0.0F) {
            if (!pausedForMutedMusic) {
                pausedForMutedMusic = true;
                stopAllImmediately();
            }
            return;
        }

        if (pausedForMutedMusic) {
            pausedForMutedMusic = false;
            // The muted instance was stopped outright, so resuming restarts the desired track from
            // the beginning.
            reapplyDesired = desiredState != null && desiredState.active();
        }

        // This also covers the first tick after a reset, since lastMusicVolume starts at -1.
        if (volumeAppeared) {
            reapplyDesired = desiredState != null && desiredState.active();
        }

        if (reapplyDesired) {
            // The flag is cleared before applying, so a start that fails on a missing resource is
            // not retried every tick.
            reapplyDesired = false;
            if (desiredState != null) {
                applyStateNow(desiredState);
            }
        }

        suppressVanillaMusicPeriodically(mc);
    }

    /**
     * Records the packet as desired even when it cannot play yet; each early return leaves it for
     * the tick handler. A null packet is ignored and changes nothing.
     */
    public static void applyServerState(RegionMusicStatePacket newState) {
        if (newState == null) {
            return;
        }

        desiredState = newState;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.getSoundManager() == null) {
            return;
        }
        if (mc.player.isSpectator()) {
            // Keep the desired state, but play nothing while spectating.
            return;
        }
        if (mc.options.getSoundSourceVolume(SoundSource.MUSIC) <= 0.0F) {
            // The tick handler sees this flag when the volume returns and replays the stored
            // state.
            pausedForMutedMusic = true;
            return;
        }

        // While an override is not ready, keep the desired state and apply it
        // from the tick handler later.
        if (newState.active() && PixelmonBattleMusicSuppressor.isOverrideActive()
                && !PixelmonBattleMusicSuppressor.isReadyForOverrideAudio()) {
            reapplyDesired = true;
            return;
        }

        applyStateNow(newState);
    }

    public static void requestReevaluation() {
        // Intentionally a no-op: playback follows server state packets, so a
        // config sync does not restart the current track.
    }

    /**
     * A reload can replace or remove the OGG, so instances built on the old resources are stopped
     * outright. The active flag is captured before stopAllImmediately and replayed on the next
     * audible tick, and the missing-sound warning is reset so a still-missing id logs again.
     */
    public static void onResourcesReloaded() {
        SegmentedOggAudioStream.clearCache();
        boolean shouldReapply = desiredState != null && desiredState.active();
        stopAllImmediately();
        reapplyDesired = shouldReapply;
        lastMissingSoundWarning = null;
    }

    /**
     * Hard stop with no fade; clearing desiredState first keeps the tick handler from replaying
     * it.
     */
    public static void stopCurrent() {
        desiredState = null;
        stopAllImmediately();
    }

    /**
     * An inactive state or a blank sound id fades the current sound out. If nothing is playing, a
     * new instance starts. The same normalized id keeps the running instance and only ramps its
     * volume over 10 ticks, so that instance keeps its original loop points. A different id
     * crossfades.
     */
    private static void applyStateNow(RegionMusicStatePacket newState) {
        if (!newState.active()) {
            beginFadeOutActive(newState.fadeOutSeconds());
            return;
        }

        String normalized = RegionMusicConfig.normalizeSoundId(newState.soundId());
        if (normalized.isBlank()) {
            beginFadeOutActive(newState.fadeOutSeconds());
            return;
        }

        if (activeSound == null) {
            startIncoming(newState);
            return;
        }

        if (Objects.equals(activeSound.soundId(), normalized)) {
            // Same OGG, different intro/outro/config. Keep core playback alive.
            activeState = newState;
            activeSound.transitionTo(newState.volume(), SAME_TRACK_VOLUME_TRANSITION_TICKS, false);
            return;
        }

        crossfadeTo(newState);
    }

    /**
     * The old sound fades over its own state's fade-out time, or 2 s if none is known; for
     * example, 3.0 s becomes 60 ticks. Meanwhile the new sound fades in over its own fade-in, and
     * any earlier fade still running is cut off first.
     */
    private static void crossfadeTo(RegionMusicStatePacket newState) {
        RegionMusicStatePacket oldState = activeState;
        RegionMusicSoundInstance oldSound = activeSound;
        activeState = null;
        activeSound = null;

        stopAndClearFadingOut();

        if (oldSound != null) {
            int fadeTicks = secondsToTicks(oldState == null ? 2.0D : oldState.fadeOutSeconds());
            oldSound.transitionTo(0.0F, fadeTicks, true);
            FADING_OUT.add(oldSound);
        }

        startIncoming(newState);
    }

    /**
     * Checks for the resource before building an instance, so a missing OGG leaves nothing active.
     * With a fade-in of 0 the instance starts at the target volume; otherwise it starts at 0 and
     * ramps up, for example over 30 ticks for 1.5 s.
     */
    private static void startIncoming(RegionMusicStatePacket newState) {
        Minecraft mc = Minecraft.getInstance();
        String soundId = RegionMusicConfig.normalizeSoundId(newState.soundId());
        if (!SegmentedOggAudioStream.resourceExists(soundId)) {
            if (!Objects.equals(lastMissingSoundWarning, soundId)) {
                ResourceLocation resourceId = RegionMusicConfig.soundResourceLocation(soundId);
                RegionMusicMod.LOGGER.warn("Region Music resource '{}' is missing from the client's active resource packs. Expected resource: {}",
                        soundId, resourceId);
                lastMissingSoundWarning = soundId;
            }
            activeState = null;
            activeSound = null;
            return;
        }
        lastMissingSoundWarning = null;

        RegionMusicConfig.RegionDefinition region = toRegionDefinition(newState);
        int fadeInTicks = secondsToTicks(newState.fadeInSeconds());
        float startVolume = fadeInTicks <= 0 ? newState.volume() : 0.0F;

        RegionMusicSoundInstance newSound = new RegionMusicSoundInstance(soundId, region, startVolume);
        activeState = newState;
        activeSound = newSound;
        mc.getSoundManager().play(newSound);

        if (fadeInTicks > 0) {
            newSound.transitionTo(newState.volume(), fadeInTicks, false);
        }
        // Zeroing the counter makes the next suppress call stop vanilla music at once.
        vanillaMusicSuppressTicks = 0;
    }

    /**
     * Moves the current instance into the fading list with a ramp to zero that stops it at
     * silence. A 0-second fade makes transitionTo stop it immediately.
     */
    private static void beginFadeOutActive(double fadeOutSeconds) {
        if (activeSound == null) {
            activeState = null;
            return;
        }
        RegionMusicSoundInstance old = activeSound;
        activeSound = null;
        activeState = null;
        stopAndClearFadingOut();
        int ticks = secondsToTicks(fadeOutSeconds);
        old.transitionTo(0.0F, ticks, true);
        FADING_OUT.add(old);
    }

    /**
     * Carries the packet values into the sound instance with clamping. A negative loop end becomes
     * null, volume is clamped to 0..1, and the loop start and fade times are raised to at least 0.
     */
    private static RegionMusicConfig.RegionDefinition toRegionDefinition(RegionMusicStatePacket state) {
        RegionMusicConfig.RegionDefinition region = new RegionMusicConfig.RegionDefinition();
        region.sound = RegionMusicConfig.normalizeSoundId(state.soundId());
        region.loop_start_seconds = Math.max(0.0D, state.loopStartSeconds());
        region.loop_end_seconds = state.loopEndSeconds() < 0.0D ? null : state.loopEndSeconds();
        region.volume = Math.max(0.0F, Math.min(1.0F, state.volume()));
        region.fade_in_seconds = Math.max(0.0D, state.fadeInSeconds());
        region.fade_out_seconds = Math.max(0.0D, state.fadeOutSeconds());
        return region;
    }

    private static void suppressVanillaMusicPeriodically(Minecraft mc) {
        // This only runs while a region sound is playing or fading. With none, the counter resets
        // so the next region start stops vanilla music immediately.
        if (activeSound == null && FADING_OUT.isEmpty()) {
            vanillaMusicSuppressTicks = 0;
            return;
        }
        if (vanillaMusicSuppressTicks <= 0) {
            // Vanilla music can start after our play request, so stop it periodically.
            mc.getMusicManager().stopPlaying();
            vanillaMusicSuppressTicks = VANILLA_MUSIC_SUPPRESS_INTERVAL_TICKS;
        } else {
            vanillaMusicSuppressTicks--;
        }
    }

    /**
     * Uses the iterator's remove to drop stopped or null entries during the walk.
     */
    private static void cleanupFinishedFades() {
        Iterator<RegionMusicSoundInstance> iterator = FADING_OUT.iterator();
        while (iterator.hasNext()) {
            RegionMusicSoundInstance sound = iterator.next();
            if (sound == null || sound.isStopped()) {
                iterator.remove();
            }
        }
    }

    /**
     * Stops the fading instances outright; the list is cleared even without a sound manager.
     */
    private static void stopAndClearFadingOut() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.getSoundManager() != null) {
            for (RegionMusicSoundInstance sound : FADING_OUT) {
                if (sound != null) {
                    mc.getSoundManager().stop(sound);
                }
            }
        }
        FADING_OUT.clear();
    }

    /**
     * Stops the active and fading instances with no fade. desiredState is left alone, so each
     * caller decides whether it replays.
     */
    private static void stopAllImmediately() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.getSoundManager() != null) {
            if (activeSound != null) {
                mc.getSoundManager().stop(activeSound);
            }
            for (RegionMusicSoundInstance sound : FADING_OUT) {
                if (sound != null) {
                    mc.getSoundManager().stop(sound);
                }
            }
        }
        activeSound = null;
        activeState = null;
        FADING_OUT.clear();
        vanillaMusicSuppressTicks = 0;
    }

    /**
     * Returns every flag to its start value; lastMusicVolume goes back to -1 so the next audible
     * tick counts as volume appearing.
     */
    private static void resetTransientState(boolean clearDesired) {
        if (clearDesired) {
            desiredState = null;
        }
        spectatorSuspended = false;
        pausedForMutedMusic = false;
        reapplyDesired = false;
        lastMusicVolume = -1.0F;
        lastMissingSoundWarning = null;
        vanillaMusicSuppressTicks = 0;
        PixelmonBattleMusicSuppressor.reset();
    }

    /**
     * Converts at 20 ticks per second, and any positive time gives at least one tick. For example,
     * 0.02 s rounds to 0 but returns 1, and 2.5 s returns 50. Zero or negative input returns 0,
     * which means instant.
     */
    private static int secondsToTicks(double seconds) {
        if (seconds <= 0.0D) {
            return 0;
        }
        return Math.max(1, (int) Math.round(seconds * 20.0D));
    }
}
