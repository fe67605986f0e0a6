// Stand-in for Minecraft's AbstractSoundInstance: the fields of a sound instance.
package net.minecraft.client.resources.sounds;

import java.util.Random;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected final ResourceLocation location;
    protected final SoundSource source;
    protected final Random random;
    protected float volume = 1.0F;
    protected float pitch = 1.0F;
    protected double x;
    protected double y;
    protected double z;
    protected boolean looping;
    protected boolean relative;
    /**
     * This starts null here, while Minecraft defaults it to LINEAR, a value this stub's enum
     * lacks.
     */
    protected SoundInstance.Attenuation attenuation;

    protected AbstractSoundInstance(SoundEvent event, SoundSource source, Random random) {
        this.location = event.location();
        this.source = source;
        this.random = random;
    }

    @Override
    public float getVolume() {
        return volume;
    }

    @Override
    public boolean isLooping() {
        return looping;
    }
}
