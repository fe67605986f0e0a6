package com.example.regionmusic.client;

/**
 * Compatibility hook placeholder for Pixelmon's battle music.
 *
 * Currently it only tracks whether an override is active; it does not stop any
 * sound by itself.
 */
public final class PixelmonBattleMusicSuppressor {
    /**
     * Cleared by reset() when the client has no player or level, and by the controller when the
     * player becomes a spectator.
     */
    private static boolean overrideActive;

    private PixelmonBattleMusicSuppressor() {
    }

    public static void setOverrideActive(boolean active) {
        overrideActive = active;
    }

    public static boolean isOverrideActive() {
        return overrideActive;
    }

    /**
     * Always reports ready, so an active override never holds back region playback.
     */
    public static boolean isReadyForOverrideAudio() {
        return true;
    }

    public static void tick() {
    }

    public static void reset() {
        overrideActive = false;
    }
}
