// Stand-in for Minecraft's server-side player connection: the payload channels that the player's client registered.
package net.minecraft.server.network;

import net.minecraft.resources.ResourceLocation;

import java.util.Set;

public record ServerGamePacketListenerImpl(Set<ResourceLocation> channels) {
}
