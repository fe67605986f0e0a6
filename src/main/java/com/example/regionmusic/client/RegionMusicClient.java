/*
 * Wires the client into two event buses: the game bus calls the music controller after every
 * client tick, and the mod bus registers a reload listener. After any resource reload, that
 * listener makes the controller hard-stop its sounds and replay the desired state on a later tick.
 */
package com.example.regionmusic.client;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client bootstrap: hooks the music controller into the client tick and
 * resource reloads.
 */
public final class RegionMusicClient {
    private RegionMusicClient() {
    }

    public static void init(IEventBus modEventBus) {
        NeoForge.EVENT_BUS.addListener(RegionMusicController::onClientTick);
        modEventBus.addListener(RegionMusicClient::onRegisterReloadListeners);
    }

    private static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener) resourceManager -> RegionMusicController.onResourcesReloaded());
    }
}
