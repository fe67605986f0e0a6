// Stand-in for Minecraft's Level: a world, known by its dimension.
package net.minecraft.world.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Level {
    private final ResourceKey<Level> dimension;

    public Level(ResourceLocation dimension) {
        this.dimension = new ResourceKey<>(dimension);
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }
}
