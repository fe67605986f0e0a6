// Stand-in for Minecraft's Player: what the server's and the client's player share (ticks and game mode).
package net.minecraft.world.entity.player;

public class Player {
    public int tickCount;
    private boolean spectator;

    /**
     * Settable flag here; in Minecraft the game mode decides this.
     */
    public boolean isSpectator() {
        return spectator;
    }

    public void setSpectator(boolean spectator) {
        this.spectator = spectator;
    }
}
