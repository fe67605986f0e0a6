// Stand-in for Pixelmon's BattleRegistry: the battle each player is in. The start begins and ends battles here.
package com.pixelmonmod.pixelmon.battles;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

public final class BattleRegistry {
    private static final Map<UUID, BattleController> BATTLES = new ConcurrentHashMap<>();

    private BattleRegistry() {
    }

    public static BattleController getBattle(ServerPlayer player) {
        return BATTLES.get(player.getUUID());
    }

    public static BattleController startBattle(ServerPlayer player, BattleParticipant opponent) {
        BattleController battle = new BattleController(List.of(new BattleParticipant(player, false, List.of()), opponent));
        BATTLES.put(player.getUUID(), battle);
        return battle;
    }

    public static void endBattle(ServerPlayer player) {
        BATTLES.remove(player.getUUID());
    }
}
