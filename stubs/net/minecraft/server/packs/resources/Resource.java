// Stand-in for Minecraft's Resource: one file of a resource pack; each open is printed as [resources].
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.resources.ResourceLocation;

public class Resource {
    private final ResourceLocation id;
    private final Path file;

    public Resource(ResourceLocation id, Path file) {
        this.id = id;
        this.file = file;
    }

    public InputStream open() throws IOException {
        // Prints each open, which Minecraft's Resource does not.
        System.out.println("[resources] open " + id);
        return Files.newInputStream(file);
    }
}
