/*
 * Defines a one-flag clientbound payload that switches the client's Pixelmon battle-music override
 * on or off. The codec writes and reads a single boolean, and the handler defers the change to the
 * client's main thread. Its register method is called from RegionMusicStatePacket.register.
 */
package com.example.regionmusic.network;

import com.example.regionmusic.client.PixelmonBattleMusicSuppressor;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public record RegionMusicBattleOverridePacket(boolean active) implements CustomPacketPayload {
    /**
     * The id regionmusic:battle_override must be the same on both sides for the payload to be
     * routed here.
     */
    public static final Type<RegionMusicBattleOverridePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("regionmusic", "battle_override"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RegionMusicBattleOverridePacket> STREAM_CODEC =
            StreamCodec.ofMember((packet, buf) -> packet.encode(buf),
                    buf -> decode(buf));

    public static RegionMusicBattleOverridePacket decode(RegistryFriendlyByteBuf buf) {
        return new RegionMusicBattleOverridePacket(buf.readBoolean());
    }

    public void encode(RegistryFriendlyByteBuf buf) {
        buf.writeBoolean(active);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(RegionMusicBattleOverridePacket packet, IPayloadContext context) {
        // enqueueWork applies the flag on the main thread instead of the network thread.
        context.enqueueWork(() -> PixelmonBattleMusicSuppressor.setOverrideActive(packet.active()));
    }

    public static void register(PayloadRegistrar registrar) {
        // playToClient registers the payload as clientbound only.
        registrar.playToClient(TYPE, STREAM_CODEC, (payload, context) -> handle(payload, context));
    }
}
