// Stand-in for Minecraft's Items: the item kinds that the mod uses.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;

public final class Items {
    public static final Item IRON_SHOVEL = new Item(ResourceLocation.fromNamespaceAndPath("minecraft", "iron_shovel"));

    private Items() {
    }
}
