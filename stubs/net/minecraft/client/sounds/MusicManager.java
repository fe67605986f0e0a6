// Stand-in for Minecraft's MusicManager: starts the game's own (vanilla) music a while after the last track stopped.
// It has no OGG here, so it only prints when it starts and stops.
package net.minecraft.client.sounds;

public class MusicManager {
    /**
     * Fixed delay; Minecraft draws a random one per track.
     */
    private static final int NEXT_SONG_DELAY_TICKS = 100;

    private boolean playing;
    private int nextSongDelay = NEXT_SONG_DELAY_TICKS;

    public void tick() {
        if (!playing && --nextSongDelay <= 0) {
            playing = true;
            System.out.println("[sound] play minecraft:music.game (vanilla music)");
        }
    }

    public void stopPlaying() {
        if (playing) {
            playing = false;
            nextSongDelay = NEXT_SONG_DELAY_TICKS;
            System.out.println("[sound] stop minecraft:music.game (vanilla music)");
        }
    }
}
