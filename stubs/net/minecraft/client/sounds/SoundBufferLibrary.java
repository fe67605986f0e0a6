// Stand-in for Minecraft's SoundBufferLibrary, the cache of sound files. This stand-in keeps no sound
// registry, so the sound manager hands null to SoundInstance.getStream; the mod's instance opens its own stream.
package net.minecraft.client.sounds;

public class SoundBufferLibrary {
}
