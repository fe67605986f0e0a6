/*
 * Holds the mod's region and battle music config in memory and on disk as JSON. loadFromDisk reads
 * config/regionmusic/regions.json, or seeds it from the bundled default when that file is absent.
 * Every assignment to CURRENT goes through normalize, which copies input into a fresh object with
 * defaults, clamps, sorted regions and normalized battle keys. Writers are synchronized and swap
 * the whole CURRENT reference, while getCurrent, findById and findBattleMusic read the volatile
 * field without locking. toJson and fromJson use the same JSON form as the saved file, and the
 * sound and Pokemon key helpers serve both normalize and lookups.
 */
package com.example.regionmusic;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.fml.loading.FMLPaths;

/**
 * External config file: config/regionmusic/regions.json
 *
 * Keys in battle_music are case-insensitive for lookup and ignore spaces/symbols,
 * for example Great Tusk, great-tusk, and GreatTusk all match.
 *
 * Region sound ids can be written as divine_agate_plateau or
 * regionmusic:music/divine_agate_plateau.
 * The mod maps that id to sounds/music/divine_agate_plateau.ogg.
 */
public final class RegionMusicConfig {
    /**
     * Pretty printing applies both to the saved file and to every string returned by toJson.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Classpath location of the default config that is copied out on first run; loadBundledDefault
     * prefixes it with a slash so the lookup is absolute.
     */
    private static final String BUNDLED_DEFAULT_JSON = "regionmusic/regions.json";

    /**
     * Holds a normalized instance after any load or replace, but the initial value is an
     * unnormalized empty object whose battle_music is null until the first load. Volatile so
     * unlocked readers see each new reference; this class replaces the object and never edits it
     * in place.
     */
    private static volatile RegionMusicConfigData CURRENT = new RegionMusicConfigData();

    private RegionMusicConfig() {
    }

    public static Path configDirectory() {
        return FMLPaths.CONFIGDIR.get().resolve("regionmusic");
    }

    public static Path configFile() {
        return configDirectory().resolve("regions.json");
    }

    /**
     * There are three outcomes. A missing file gives bundled defaults, which are normalized, saved
     * and returned. An existing file is parsed and normalized, and an empty file parses to null,
     * which normalize turns into an empty config. Any read, parse or save failure gives an empty
     * config. Because saveCurrentToDisk sits inside the try, an IOException while writing the
     * defaults also ends with an empty CURRENT.
     */
    public static synchronized RegionMusicConfigData loadFromDisk() {
        Path file = configFile();
        try {
            Files.createDirectories(file.getParent());
            if (!Files.exists(file)) {
                RegionMusicConfigData defaults = loadBundledDefault();
                CURRENT = normalize(defaults);
                saveCurrentToDisk();
                RegionMusicMod.LOGGER.info("Created external Region Music config at {}", file.toAbsolutePath());
                return CURRENT;
            }

            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                RegionMusicConfigData parsed = GSON.fromJson(reader, RegionMusicConfigData.class);
                CURRENT = normalize(parsed);
            }
        } catch (IOException | JsonParseException ex) {
            RegionMusicMod.LOGGER.error("Failed to read Region Music config '{}'. Keeping an empty config.", file, ex);
            CURRENT = normalize(new RegionMusicConfigData());
        }
        return CURRENT;
    }

    public static RegionMusicConfigData getCurrent() {
        return CURRENT;
    }

    /**
     * Round-trips CURRENT through JSON to get a normalized deep copy that shares no lists, maps or
     * definitions with CURRENT, so editing it does not touch the live config.
     */
    public static synchronized RegionMusicConfigData copyCurrent() {
        return fromJson(toJson(CURRENT));
    }

    /**
     * The argument is normalized into a fresh object, so later edits to it do not affect CURRENT.
     * CURRENT is swapped before the write, so if saving throws, the in-memory config is already
     * replaced.
     */
    public static synchronized void replaceAndSave(RegionMusicConfigData data) throws IOException {
        CURRENT = normalize(data);
        saveCurrentToDisk();
    }

    public static synchronized void saveCurrentToDisk() throws IOException {
        Path file = configFile();
        Files.createDirectories(file.getParent());
        // Writing to a sibling regions.json.tmp and then moving it over the real file means
        // regions.json is only ever replaced by a fully written file.
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(temp, GSON.toJson(normalize(CURRENT)), StandardCharsets.UTF_8);
        try {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomicMoveFailed) {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Ids are compared case-insensitively, and normalize does not remove duplicate ids. Regions
     * are sorted by priority descending and then id, so the first hit is the highest-priority
     * region with that id.
     */
    public static Optional<RegionDefinition> findById(String id) {
        if (id == null) {
            return Optional.empty();
        }
        for (RegionDefinition region : CURRENT.regions) {
            if (region != null && id.equalsIgnoreCase(region.id)) {
                return Optional.of(region);
            }
        }
        return Optional.empty();
    }

    public static synchronized RegionMusicConfigData fromJson(String json) {
        // A null string is read as empty input, which Gson parses to null and normalize turns into
        // an empty config.
        try (Reader reader = new StringReader(json == null ? "" : json)) {
            RegionMusicConfigData parsed = GSON.fromJson(reader, RegionMusicConfigData.class);
            return normalize(parsed);
        } catch (JsonParseException | IOException ex) {
            RegionMusicMod.LOGGER.error("Failed to parse synced Region Music config JSON.", ex);
            return normalize(new RegionMusicConfigData());
        }
    }

    public static String toJson(RegionMusicConfigData data) {
        return GSON.toJson(normalize(data));
    }

    /**
     * The result is lower-case namespace:path with no sounds/ prefix or .ogg suffix, or an empty
     * string for null, blank, anything containing .., or an unparsable id. For example,
     * divine_agate_plateau becomes regionmusic:music/divine_agate_plateau, and
     * sounds/music/Boss.OGG becomes regionmusic:music/boss. regionmusic:my_boss keeps the path
     * my_boss, because music/ is only added when no namespace is given.
     */
    public static String normalizeSoundId(String raw) {
        if (raw == null) {
            return "";
        }
        String value = raw.replace('\\', '/').trim();
        while (value.startsWith("/")) {
            value = value.substring(1);
        }
        if (value.isEmpty() || value.contains("..")) {
            return "";
        }

        String namespace;
        String path;
        int colon = value.indexOf(':');
        if (colon >= 0) {
            namespace = value.substring(0, colon);
            path = value.substring(colon + 1);
        } else {
            namespace = RegionMusicMod.MODID;
            path = value;
            if (!path.startsWith("music/") && !path.startsWith("sounds/")) {
                path = "music/" + path;
            }
        }

        namespace = namespace.toLowerCase(Locale.ROOT);
        path = path.toLowerCase(Locale.ROOT);
        // These steps run after lowercasing, so SOUNDS/ and .OGG are stripped too. They also apply
        // to namespaced input such as regionmusic:sounds/music/x.ogg, which becomes
        // regionmusic:music/x.
        if (path.startsWith("sounds/")) {
            path = path.substring("sounds/".length());
        }
        if (path.endsWith(".ogg")) {
            path = path.substring(0, path.length() - 4);
        }
        while (path.startsWith("/")) {
            path = path.substring(1);
        }

        // tryParse rejects characters not allowed in resource locations, such as spaces, so my
        // song ends up as an empty string.
        ResourceLocation id = ResourceLocation.tryParse(namespace + ":" + path);
        return id == null ? "" : id.toString();
    }

    /**
     * Maps a configured sound to its resource file path: divine_agate_plateau becomes
     * regionmusic:sounds/music/divine_agate_plateau.ogg. Returns null only when the normalized
     * string fails to parse.
     */
    public static ResourceLocation soundResourceLocation(String configuredSoundId) {
        String normalized = normalizeSoundId(configuredSoundId);
        ResourceLocation id = ResourceLocation.tryParse(normalized);
        if (id == null) {
            return null;
        }
        return ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "sounds/" + id.getPath() + ".ogg");
    }

    /**
     * Lowercases the name, drops any namespace prefix and keeps only letters and digits, so
     * cobblemon:Great-Tusk and Great Tusk both give greattusk. A colon at the very end does not
     * strip the prefix, so abc: gives abc.
     */
    public static String normalizePokemonKey(String raw) {
        if (raw == null) {
            return "";
        }
        String value = raw.trim().toLowerCase(Locale.ROOT);
        int colon = value.indexOf(':');
        if (colon >= 0 && colon + 1 < value.length()) {
            value = value.substring(colon + 1);
        }
        StringBuilder normalized = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                normalized.append(c);
            }
        }
        return normalized.toString();
    }

    /**
     * The looked-up name and the stored keys both pass through normalizePokemonKey, so spelling
     * variants reach the same entry. A null name, or one with no letters or digits, finds nothing.
     */
    public static Optional<BattleMusicDefinition> findBattleMusic(String pokemonName) {
        String key = normalizePokemonKey(pokemonName);
        if (key.isBlank() || CURRENT.battle_music == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(CURRENT.battle_music.get(key));
    }

    /**
     * Returns raw parsed data that is not yet normalized; the caller normalizes it. A missing
     * resource, an empty resource or a parse error each give an empty config.
     */
    private static RegionMusicConfigData loadBundledDefault() {
        try (InputStream in = RegionMusicConfig.class.getResourceAsStream("/" + BUNDLED_DEFAULT_JSON)) {
            if (in == null) {
                return new RegionMusicConfigData();
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                RegionMusicConfigData parsed = GSON.fromJson(reader, RegionMusicConfigData.class);
                return parsed == null ? new RegionMusicConfigData() : parsed;
            }
        } catch (IOException | JsonParseException ex) {
            RegionMusicMod.LOGGER.error("Failed to read bundled default Region Music config.", ex);
            return new RegionMusicConfigData();
        }
    }

    /**
     * Builds a new object and leaves the input untouched, and running it again on its own output
     * gives the same values. Null regions are dropped, as are regions whose sound normalizes to
     * empty or whose dimension does not parse. Every kept region gets defaults and clamps.
     */
    private static RegionMusicConfigData normalize(RegionMusicConfigData data) {
        RegionMusicConfigData normalized = new RegionMusicConfigData();
        normalized.regions = new ArrayList<>();
        normalized.battle_music = new LinkedHashMap<>();

        // Battle music is copied below even when there are no top-level regions.
        if (data != null && data.regions != null) {
            for (RegionDefinition region : data.regions) {
                if (region == null) {
                    continue;
                }
                String sound = normalizeSoundId(region.sound);
                if (sound.isBlank()) {
                    continue;
                }
                RegionDefinition copy = new RegionDefinition();
                // A region without an id is named after its normalized sound id.
                copy.id = region.id == null || region.id.isBlank() ? sound : region.id.trim();
                copy.dimension = region.dimension == null || region.dimension.isBlank() ? "minecraft:overworld" : region.dimension.trim();
                // Min and max are swapped per axis, so bounds may be written in either order:
                // min_x 10 with max_x -5 becomes -5 to 10. matches() relies on min being no
                // greater than max.
                copy.min_x = Math.min(region.min_x, region.max_x);
                copy.min_y = Math.min(region.min_y, region.max_y);
                copy.min_z = Math.min(region.min_z, region.max_z);
                copy.max_x = Math.max(region.min_x, region.max_x);
                copy.max_y = Math.max(region.min_y, region.max_y);
                copy.max_z = Math.max(region.min_z, region.max_z);
                copy.sound = sound;
                copy.loop_start_seconds = region.loop_start_seconds == null ? 0.0D : Math.max(0.0D, region.loop_start_seconds);
                // Copied unclamped; loopEndSeconds clamps it on read and maps null to -1.
                copy.loop_end_seconds = region.loop_end_seconds;
                copy.volume = region.volume == null ? 1.0f : Mth.clamp(region.volume, 0.0f, 1.0f);
                copy.priority = region.priority == null ? 0 : region.priority;
                copy.fade_in_seconds = region.fade_in_seconds == null ? 2.0D : Mth.clamp(region.fade_in_seconds, 0.0D, 60.0D);
                copy.fade_out_seconds = region.fade_out_seconds == null ? 2.0D : Mth.clamp(region.fade_out_seconds, 0.0D, 60.0D);

                // The dimension is checked after the copy is built, so the warning shows the
                // defaulted id and the trimmed dimension.
                ResourceLocation parsedDim = ResourceLocation.tryParse(copy.dimension);
                if (parsedDim == null) {
                    RegionMusicMod.LOGGER.warn("Skipping region '{}' because dimension '{}' is invalid.", copy.id, copy.dimension);
                    continue;
                }
                normalized.regions.add(copy);
            }
        }

        // Highest priority comes first, with ties ordered by id in case-sensitive String order.
        // Saved files and synced JSON keep this order.
        normalized.regions.sort(Comparator.comparingInt(RegionDefinition::priorityValue).reversed()
                .thenComparing(region -> region.id == null ? "" : region.id));

        if (data != null && data.battle_music != null) {
            // Entries are visited in case-insensitive key order, so when two keys normalize to the
            // same name the later one wins. Great Tusk and great-tusk both become greattusk, and
            // great-tusk sorts after Great Tusk because '-' follows the space, so great-tusk
            // replaces it. The LinkedHashMap keeps this order for output.
            data.battle_music.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey(String.CASE_INSENSITIVE_ORDER))
                    .forEach(entry -> {
                        String pokemonKey = normalizePokemonKey(entry.getKey());
                        BattleMusicDefinition source = entry.getValue();
                        if (pokemonKey.isBlank() || source == null) {
                            return;
                        }
                        BattleMusicDefinition battleCopy = new BattleMusicDefinition();
                        String configuredSound = source.sound;
                        // A blank or missing sound defaults to a per-species file; for example,
                        // key greattusk uses regionmusic:music/battles/greattusk.
                        if (configuredSound == null || configuredSound.isBlank()) {
                            configuredSound = RegionMusicMod.MODID + ":music/battles/" + pokemonKey;
                        }
                        battleCopy.sound = normalizeSoundId(configuredSound);
                        if (battleCopy.sound.isBlank()) {
                            return;
                        }
                        battleCopy.loop_start_seconds = source.loop_start_seconds == null ? 0.0D : Math.max(0.0D, source.loop_start_seconds);
                        battleCopy.loop_end_seconds = source.loop_end_seconds;
                        battleCopy.volume = source.volume == null ? 1.0f : Mth.clamp(source.volume, 0.0f, 1.0f);
                        // Battle defaults differ from region ones: priority 100, fade in 1 second,
                        // fade out 1.5 seconds.
                        battleCopy.priority = source.priority == null ? 100 : source.priority;
                        battleCopy.fade_in_seconds = source.fade_in_seconds == null ? 1.0D : Mth.clamp(source.fade_in_seconds, 0.0D, 60.0D);
                        battleCopy.fade_out_seconds = source.fade_out_seconds == null ? 1.5D : Mth.clamp(source.fade_out_seconds, 0.0D, 60.0D);
                        normalized.battle_music.put(pokemonKey, battleCopy);
                    });
        }

        return normalized;
    }

    public static final class RegionMusicConfigData {
        /**
         * regions starts as an empty list, but battle_music starts null; only objects returned by
         * normalize are sure to have both non-null.
         */
        public List<RegionDefinition> regions = new ArrayList<>();
        public Map<String, BattleMusicDefinition> battle_music;
    }

    /** Per-Pokemon battle music. The battle_music map key is the species name. */
    public static final class BattleMusicDefinition extends RegionDefinition {
        public BattleMusicDefinition() {
            // Left unset so that normalize() applies the battle defaults, not the region ones.
            priority = null;
            fade_in_seconds = null;
            fade_out_seconds = null;
        }
    }

    /**
     * One region entry: an inclusive block box in a single dimension plus playback settings. Gson
     * also accepts song as the JSON name for sound but writes sound. Boxed fields allow null from
     * JSON, and the accessors apply the region defaults and clamps themselves, so even
     * unnormalized instances give usable values.
     */
    public static class RegionDefinition {
        public String id = "";
        public String dimension = "minecraft:overworld";
        public int min_x;
        public int min_y;
        public int min_z;
        public int max_x;
        public int max_y;
        public int max_z;

        /** Preferred key. Examples: regionmusic:music/my_boss, regionmusic:my_boss, generated:my_boss. */
        @SerializedName(value = "sound", alternate = {"song"})
        public String sound = "";
        public Double loop_start_seconds = 0.0D;
        public Double loop_end_seconds;
        public Float volume = 1.0f;
        public Integer priority = 0;
        public Double fade_in_seconds = 2.0D;
        public Double fade_out_seconds = 2.0D;

        /**
         * Bounds are inclusive at both ends: with min_x 0 and max_x 10, x of 10 matches and 11
         * does not. The dimension string is parsed on every call, and an unparsable one never
         * matches.
         */
        public boolean matches(ResourceLocation dimensionId, int x, int y, int z) {
            if (dimensionId == null) {
                return false;
            }
            ResourceLocation ownDimension = ResourceLocation.tryParse(dimension);
            if (ownDimension == null || !ownDimension.equals(dimensionId)) {
                return false;
            }
            return x >= min_x && x <= max_x
                    && y >= min_y && y <= max_y
                    && z >= min_z && z <= max_z;
        }

        public double loopStartSeconds() {
            return loop_start_seconds == null ? 0.0D : Math.max(0.0D, loop_start_seconds);
        }

        /**
         * Returns -1 for an unset end; a configured value can never produce -1 because it is
         * clamped to at least 0.
         */
        public double loopEndSeconds() {
            return loop_end_seconds == null ? -1.0D : Math.max(0.0D, loop_end_seconds);
        }

        public float volumeValue() {
            return volume == null ? 1.0f : Mth.clamp(volume, 0.0f, 1.0f);
        }

        public int priorityValue() {
            return priority == null ? 0 : priority;
        }

        public double fadeInSeconds() {
            return fade_in_seconds == null ? 2.0D : Mth.clamp(fade_in_seconds, 0.0D, 60.0D);
        }

        public double fadeOutSeconds() {
            return fade_out_seconds == null ? 2.0D : Mth.clamp(fade_out_seconds, 0.0D, 60.0D);
        }
    }
}
