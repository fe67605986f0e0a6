/*
 * Mod entry point that wires the mod's handlers into NeoForge. Network payloads are registered on
 * the mod bus. Command, server start, player login, logout, tick and block right-click handlers go
 * on the game bus. Client setup runs only on the client distribution. MODID also serves as the
 * default sound namespace, and LOGGER is the logger used by the config code.
 */
package com.example.regionmusic;

import com.example.regionmusic.client.RegionMusicClient;
import com.example.regionmusic.network.RegionMusicConfigSyncPacket;
import com.example.regionmusic.network.RegionMusicStatePacket;
import com.mojang.logging.LogUtils;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.slf4j.Logger;

@Mod(RegionMusicMod.MODID)
public class RegionMusicMod {
    public static final String MODID = "regionmusic";
    public static final Logger LOGGER = LogUtils.getLogger();

    public RegionMusicMod(IEventBus modEventBus) {
        modEventBus.addListener(ModBusEvents::onRegisterPayloads);

        NeoForge.EVENT_BUS.addListener(this::onRegisterCommands);
        NeoForge.EVENT_BUS.addListener(RegionMusicServerEvents::onServerStarting);
        NeoForge.EVENT_BUS.addListener(RegionMusicServerEvents::onPlayerLoggedIn);
        NeoForge.EVENT_BUS.addListener(RegionMusicServerEvents::onPlayerLoggedOut);
        NeoForge.EVENT_BUS.addListener(RegionMusicServerEvents::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(RegionMusicSelections::onRightClickBlock);

        // RegionMusicClient is only referenced when running on the client distribution.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            RegionMusicClient.init(modEventBus);
        }
    }

    /** Payload registration on the mod bus. */
    public static class ModBusEvents {
        @SubscribeEvent
        public static void onRegisterPayloads(RegisterPayloadHandlersEvent event) {
            // Version 1 covers the payloads registered here. optional() lets a player connect even
            // when one side lacks these payloads, which is why the senders check hasChannel first.
            PayloadRegistrar registrar = event.registrar("1").optional();
            RegionMusicConfigSyncPacket.register(registrar);
            RegionMusicStatePacket.register(registrar);
        }
    }

    private void onRegisterCommands(RegisterCommandsEvent event) {
        RegionMusicCommands.register(event.getDispatcher());
    }
}
