// Stand-in for NeoForge's PacketDistributor: sends a payload to a player's client. One JVM, as in singleplayer:
// the payload is encoded with its codec, decoded again and handed to the client's handler, and printed as [net].
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static <T extends CustomPacketPayload> void sendToPlayer(ServerPlayer player, T payload) {
        if (!NetworkRegistry.hasChannel(player.connection, payload.type().id())) {
            throw new UnsupportedOperationException("Payload " + payload.type().id() + " may not be sent to the client: it has no such channel");
        }
        NetworkRegistry.Channel<T> channel = NetworkRegistry.channel(payload.type().id());
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        channel.codec().encode(buffer, payload);
        T received = channel.codec().decode(buffer);
        System.out.println("[net] " + received.toString().replaceAll("\\s*\\R\\s*", " "));
        channel.handler().handle(received, Runnable::run);
    }
}
