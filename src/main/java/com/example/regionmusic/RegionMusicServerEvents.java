/*
 * Routes server start, player login, logout and tick events to the tracker, selection store,
 * config loader and networking. On login the config is sent before the tracker registers the
 * player; on logout both the tracking entry and any pending selection are dropped.
 */
package com.example.regionmusic;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class RegionMusicServerEvents {

    private RegionMusicServerEvents() {
    }

    public static void onServerStarting(ServerStartingEvent event) {
        // Tracking entries are cleared before the config reloads, so no state from an earlier
        // server run carries into the new one.
        RegionMusicPlayerTracker.clearAll();
        RegionMusicConfig.loadFromDisk();
    }

    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            RegionMusicNetworking.sendConfig(player);
            RegionMusicPlayerTracker.onPlayerLoggedIn(player);
        }
    }

    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            RegionMusicPlayerTracker.onPlayerLoggedOut(player);
            RegionMusicSelections.clear(player.getUUID());
        }
    }

    public static void onPlayerTick(PlayerTickEvent.Post event) {
        RegionMusicPlayerTracker.onPlayerTick(event);
    }
}
