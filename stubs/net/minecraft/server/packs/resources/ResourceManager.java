// Stand-in for Minecraft's ResourceManager: serves <packs>/<pack>/assets/<namespace>/<path> from the folder
// resource packs; a pack later in name order wins, as a pack higher in the list does.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

public class ResourceManager {
    private final Path packs;

    public ResourceManager(Path packs) {
        this.packs = packs;
    }

    public Optional<Resource> getResource(ResourceLocation id) {
        try (Stream<Path> list = Files.list(packs)) {
            return list.sorted(Comparator.reverseOrder())
                    .map(pack -> pack.resolve("assets").resolve(id.getNamespace()).resolve(id.getPath()))
                    .filter(Files::isRegularFile)
                    .findFirst()
                    .map(file -> new Resource(id, file));
        } catch (IOException ex) {
            return Optional.empty();
        }
    }
}
