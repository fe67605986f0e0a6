// Stand-in for Pixelmon's BattleParticipant: one side of a battle (a player, a trainer or a wild Pokemon).
// No Pokemon faints in this stand-in, so every Pokemon of a side is active and unfainted.
package com.pixelmonmod.pixelmon.battles;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

public record BattleParticipant(ServerPlayer player, boolean wild, List<PixelmonWrapper> pokemon) {
    public boolean isWild() {
        return wild;
    }

    public List<PixelmonWrapper> getActiveUnfaintedPokemon() {
        return pokemon;
    }
}
