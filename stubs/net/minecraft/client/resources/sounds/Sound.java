// Stand-in for Minecraft's Sound, one file entry of sounds.json. This stand-in keeps no sound registry,
// so the sound manager hands null to SoundInstance.getStream; the mod's instance opens its own stream.
package net.minecraft.client.resources.sounds;

public class Sound {
}
