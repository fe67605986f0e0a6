/*
 * Sends region music packets from the server to individual players. Each sender first checks that
 * the player's connection has the payload's channel, so players without it are skipped silently
 * rather than sent unknown packets. Config sync serializes the current normalized config to JSON.
 * Broadcasts push it to every online player and then have the player tracker re-evaluate everyone.
 */
package com.example.regionmusic;

import com.example.regionmusic.network.RegionMusicBattleOverridePacket;
import com.example.regionmusic.network.RegionMusicConfigSyncPacket;
import com.example.regionmusic.network.RegionMusicStatePacket;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class RegionMusicNetworking {
    private RegionMusicNetworking() {
    }

    /**
     * The state packet's channel is the test for a client that can take region playback packets; a
     * null player or connection counts as unsupported.
     */
    public static boolean supportsAdvancedClient(ServerPlayer player) {
        return player != null
                && player.connection != null
                && NetworkRegistry.hasChannel(player.connection, RegionMusicStatePacket.TYPE.id());
    }

    /**
     * A null region sends nothing; it does not fall back to a stop packet.
     */
    public static void sendRegion(ServerPlayer player, RegionMusicConfig.RegionDefinition region) {
        if (region == null || !supportsAdvancedClient(player)) {
            return;
        }
        PacketDistributor.sendToPlayer(player, RegionMusicStatePacket.playing(region));
    }

    public static void sendStop(ServerPlayer player, double fadeOutSeconds) {
        if (!supportsAdvancedClient(player)) {
            return;
        }
        PacketDistributor.sendToPlayer(player, RegionMusicStatePacket.stopped(fadeOutSeconds));
    }

    public static void sendBattleOverride(ServerPlayer player, boolean active) {
        if (player == null
                || player.connection == null
                || !NetworkRegistry.hasChannel(player.connection, RegionMusicBattleOverridePacket.TYPE.id())) {
            return;
        }
        PacketDistributor.sendToPlayer(player, new RegionMusicBattleOverridePacket(active));
    }

    public static void sendConfig(ServerPlayer player) {
        if (player == null
                || player.connection == null
                || !NetworkRegistry.hasChannel(player.connection, RegionMusicConfigSyncPacket.TYPE.id())) {
            return;
        }
        PacketDistributor.sendToPlayer(player, new RegionMusicConfigSyncPacket(RegionMusicConfig.toJson(RegionMusicConfig.getCurrent())));
    }

    /**
     * Re-evaluation runs only after every online player has been sent the new config.
     */
    public static void broadcastConfig(MinecraftServer server) {
        server.getPlayerList().getPlayers().forEach(RegionMusicNetworking::sendConfig);
        RegionMusicPlayerTracker.forceReevaluateAll(server);
    }

    /**
     * Sends exactly what broadcastConfig sends.
     */
    public static void broadcastConfigAndFiles(MinecraftServer server) {
        broadcastConfig(server);
    }
}
