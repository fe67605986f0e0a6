// Stand-in for Minecraft's SoundEvents: the sound events that the mod uses.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final Holder<SoundEvent> MUSIC_MENU =
            new Holder<>(new SoundEvent(ResourceLocation.fromNamespaceAndPath("minecraft", "music.menu")));

    private SoundEvents() {
    }
}
