/*
 * Carries the mod's configuration as one JSON string from server to client and hands it to
 * RegionMusicClientData on the client's main thread. Both encoding and decoding cap the string at
 * 1048576 characters, so a larger config fails to encode.
 */
package com.example.regionmusic.network;

import com.example.regionmusic.client.RegionMusicClientData;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public record RegionMusicConfigSyncPacket(String json) implements CustomPacketPayload {
    public static final Type<RegionMusicConfigSyncPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("regionmusic", "config_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RegionMusicConfigSyncPacket> STREAM_CODEC =
            StreamCodec.ofMember((pkt, buf) -> pkt.encode(buf), buf -> RegionMusicConfigSyncPacket.decode(buf));

    public static RegionMusicConfigSyncPacket decode(RegistryFriendlyByteBuf buf) {
        // The read limit equals the write limit. A lower value here would reject payloads the
        // server can legally send.
        return new RegionMusicConfigSyncPacket(buf.readUtf(1048576));
    }

    public void encode(RegistryFriendlyByteBuf buf) {
        buf.writeUtf(json, 1048576);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(RegionMusicConfigSyncPacket pkt, IPayloadContext ctx) {
        // The JSON is applied inside the queued main-thread task, not on the network thread.
        ctx.enqueueWork(() -> RegionMusicClientData.applyConfigJson(pkt.json));
    }

    public static void register(PayloadRegistrar registrar) {
        registrar.playToClient(TYPE, STREAM_CODEC, (payload, context) -> handle(payload, context));
    }
}
