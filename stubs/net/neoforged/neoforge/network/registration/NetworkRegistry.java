// Stand-in for NeoForge's NetworkRegistry: the registered payload channels, and which ones a connection has.
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class NetworkRegistry {
    private static final Map<ResourceLocation, Channel<?>> CHANNELS = new LinkedHashMap<>();

    private NetworkRegistry() {
    }

    static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        // A second registration of the same id silently replaces the first in this stub, unlike
        // NeoForge, which throws on a duplicate payload id.
        CHANNELS.put(type.id(), new Channel<>(codec, handler));
    }

    /** The channels that a client with the same mods as this side registers. */
    public static Set<ResourceLocation> registeredChannels() {
        return Set.copyOf(CHANNELS.keySet());
    }

    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> Channel<T> channel(ResourceLocation id) {
        return (Channel<T>) CHANNELS.get(id);
    }

    public static boolean hasChannel(ServerGamePacketListenerImpl connection, ResourceLocation id) {
        return connection.channels().contains(id) && CHANNELS.containsKey(id);
    }

    public record Channel<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler) {
    }
}
