/*
 * Checks the packaged metadata: neoforge.mods.toml on the test classpath must name
 * RegionMusicMod.MODID as its first [[mods]] modId and point through [[mixins]] to a JSON mixin
 * config. Every class listed in that config's mixins, client or server arrays must exist as a
 * .class resource under the config's package and carry the @Mixin annotation descriptor.
 */
package com.example.regionmusic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class ModMetadataTest {
    /**
     * A missing resource fails the test with the path as message before readAllBytes can throw a
     * NullPointerException.
     */
    private static byte[] resource(String path) throws IOException {
        try (InputStream in = ModMetadataTest.class.getResourceAsStream(path)) {
            assertNotNull(in, path);
            return in.readAllBytes();
        }
    }

    @Test
    void modsTomlNamesTheModAndAMixinConfigOfMixins() throws IOException {
        String toml = new String(resource("/META-INF/neoforge.mods.toml"), StandardCharsets.UTF_8);
        // The lazy [^\[]* keeps the match inside one table, so a modId is only taken if no '['
        // comes between [[mods]] and it.
        Matcher mod = Pattern.compile("\\[\\[mods]][^\\[]*?modId\\s*=\\s*\"([^\"]+)\"").matcher(toml);
        assertTrue(mod.find(), toml);
        assertEquals(RegionMusicMod.MODID, mod.group(1));
        Matcher mixins = Pattern.compile("\\[\\[mixins]]\\s*config\\s*=\\s*\"([^\"]+)\"").matcher(toml);
        assertTrue(mixins.find(), toml);

        JsonObject config = JsonParser.parseString(new String(resource("/" + mixins.group(1)), StandardCharsets.UTF_8)).getAsJsonObject();
        List<String> classes = new ArrayList<>();
        for (String side : List.of("mixins", "client", "server")) {
            if (config.has(side)) {
                config.getAsJsonArray(side).forEach((JsonElement name) -> classes.add(name.getAsString()));
            }
        }
        assertFalse(classes.isEmpty());
        for (String name : classes) {
            // Package and entry are joined, then dots become slashes: package com.example.mix and
            // entry client.Sound give /com/example/mix/client/Sound.class.
            String file = "/" + (config.get("package").getAsString() + "." + name).replace('.', '/') + ".class";
            // ISO-8859-1 maps each byte to one char, so the ASCII annotation descriptor can be
            // searched in the raw class bytes.
            String bytes = new String(resource(file), StandardCharsets.ISO_8859_1);
            assertTrue(bytes.contains("Lorg/spongepowered/asm/mixin/Mixin;"), file + " has no @Mixin");
        }
    }
}
