/*
 * Describes the region music a client should play or stop, sent from server to client. playing()
 * builds an active state from a RegionDefinition, and stopped() builds an inactive one that
 * carries a fade-out time. The client's RegionMusicController applies either state on the main
 * thread. encode and decode handle the seven fields in the same fixed order. register also
 * registers the battle-override payload, so one call sets up both.
 */
package com.example.regionmusic.network;

import com.example.regionmusic.RegionMusicConfig;
import com.example.regionmusic.client.RegionMusicController;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public record RegionMusicStatePacket(
        boolean active,
        String soundId,
        double loopStartSeconds,
        double loopEndSeconds,
        float volume,
        double fadeInSeconds,
        double fadeOutSeconds
) implements CustomPacketPayload {
    public static final Type<RegionMusicStatePacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("regionmusic", "music_state"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RegionMusicStatePacket> STREAM_CODEC =
            StreamCodec.ofMember(
                    (packet, buf) -> packet.encode(buf),
                    buf -> decode(buf)
            );

    /**
     * The sound id is normalized before sending. The loop, volume and fade values come from the
     * region's accessor methods.
     */
    public static RegionMusicStatePacket playing(RegionMusicConfig.RegionDefinition region) {
        return new RegionMusicStatePacket(
                true,
                RegionMusicConfig.normalizeSoundId(region.sound),
                region.loopStartSeconds(),
                region.loopEndSeconds(),
                region.volumeValue(),
                region.fadeInSeconds(),
                region.fadeOutSeconds()
        );
    }

    public static RegionMusicStatePacket stopped(double fadeOutSeconds) {
        // A negative fade-out is clamped to zero. For example, stopped(-2.0) sends 0.0 and
        // stopped(3.5) sends 3.5.
        return new RegionMusicStatePacket(false, "", 0.0D, -1.0D, 0.0F, 0.0D, Math.max(0.0D, fadeOutSeconds));
    }

    public static RegionMusicStatePacket decode(RegistryFriendlyByteBuf buf) {
        return new RegionMusicStatePacket(
                buf.readBoolean(),
                buf.readUtf(Short.MAX_VALUE),
                buf.readDouble(),
                buf.readDouble(),
                buf.readFloat(),
                buf.readDouble(),
                buf.readDouble()
        );
    }

    public void encode(RegistryFriendlyByteBuf buf) {
        buf.writeBoolean(active);
        // A null soundId is written as an empty string because writeUtf needs a value, so a
        // decoded packet never carries null.
        buf.writeUtf(soundId == null ? "" : soundId, Short.MAX_VALUE);
        buf.writeDouble(loopStartSeconds);
        buf.writeDouble(loopEndSeconds);
        buf.writeFloat(volume);
        buf.writeDouble(fadeInSeconds);
        buf.writeDouble(fadeOutSeconds);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(RegionMusicStatePacket packet, IPayloadContext context) {
        context.enqueueWork(() -> RegionMusicController.applyServerState(packet));
    }

    public static void register(PayloadRegistrar registrar) {
        registrar.playToClient(TYPE, STREAM_CODEC, (payload, context) -> handle(payload, context));
        // Registering the battle-override payload here ties both clientbound payloads to a single
        // registration call.
        RegionMusicBattleOverridePacket.register(registrar);
    }
}
