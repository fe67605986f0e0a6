// Stand-in for Pixelmon's BattleController: one battle and its sides.
package com.pixelmonmod.pixelmon.battles;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

public class BattleController {
    private final List<BattleParticipant> participants;

    public BattleController(List<BattleParticipant> participants) {
        this.participants = participants;
    }

    public BattleParticipant getPlayer(ServerPlayer player) {
        return participants.stream().filter(p -> p.player() == player).findFirst().orElse(null);
    }

    public List<BattleParticipant> getOpponents(BattleParticipant participant) {
        return participants.stream().filter(p -> p != participant).toList();
    }

    public List<PixelmonWrapper> getOpponentPokemon(BattleParticipant participant) {
        return getOpponents(participant).stream().flatMap(p -> p.pokemon().stream()).toList();
    }
}
