/*
 * Unit tests of RegionMusicConfig's static helpers, with no game started: sound id and Pokemon key
 * normalization, and how fromJson cleans up, orders and filters regions and battle music entries.
 */
package com.example.regionmusic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.example.regionmusic.RegionMusicConfig.BattleMusicDefinition;
import com.example.regionmusic.RegionMusicConfig.RegionDefinition;
import com.example.regionmusic.RegionMusicConfig.RegionMusicConfigData;

class RegionMusicConfigTest {
    @Test
    void soundIdsMapToTheModsMusicFolderAndRefuseBadIds() {
        assertEquals("regionmusic:music/cave", RegionMusicConfig.normalizeSoundId("cave"));
        assertEquals("regionmusic:music/cave", RegionMusicConfig.normalizeSoundId("regionmusic:music/cave"));
        // The sounds/ folder and .ogg extension are dropped and the name is lowercased; another
        // namespace is kept but lowercased too.
        assertEquals("regionmusic:music/cave", RegionMusicConfig.normalizeSoundId("sounds/music/Cave.ogg"));
        assertEquals("mypack:music/temple", RegionMusicConfig.normalizeSoundId("MyPack:music/temple"));
        // Refused ids, such as a parent step or a space, give an empty string rather than an
        // exception.
        assertEquals("", RegionMusicConfig.normalizeSoundId("../cave"));
        assertEquals("", RegionMusicConfig.normalizeSoundId("bad sound"));
        // A bare name maps to the .ogg file under sounds/, the path the playback test sees in its
        // missing-resource message.
        assertEquals("regionmusic:sounds/music/cave.ogg", RegionMusicConfig.soundResourceLocation("cave").toString());
    }

    @Test
    void pokemonKeysIgnoreCaseSymbolsAndNamespace() {
        // Case, spaces, hyphens and a namespace prefix are all dropped, so the three spellings
        // give one key.
        assertEquals("greattusk", RegionMusicConfig.normalizePokemonKey("Great Tusk"));
        assertEquals("greattusk", RegionMusicConfig.normalizePokemonKey("great-tusk"));
        assertEquals("greattusk", RegionMusicConfig.normalizePokemonKey("pixelmon:GreatTusk"));
    }

    @Test
    void regionsAreNormalizedSortedAndInvalidOnesSkipped() {
        // The low region uses song in place of sound and has swapped bounds and out-of-range
        // values, to show each being repaired.
        RegionMusicConfigData data = RegionMusicConfig.fromJson("""
                {"regions": [
                  {"id": "low", "song": "cave", "min_x": 10, "max_x": 0, "min_y": 70, "max_y": 60,
                   "volume": 3, "fade_in_seconds": -1, "fade_out_seconds": 99},
                  {"id": "high", "sound": "hall", "priority": 5},
                  {"id": "bad", "sound": "hall", "dimension": "Not A Dimension"},
                  {"id": "silent", "sound": "../x"}
                ]}""");

        // high, with priority 5, sorts before low at priority 0; bad, with an unparseable
        // dimension, and silent, with a refused sound, are dropped.
        assertEquals(List.of("high", "low"), data.regions.stream().map(region -> region.id).toList());
        RegionDefinition low = data.regions.get(1);
        assertEquals("regionmusic:music/cave", low.sound);
        // Swapped min and max are put back in order on each axis.
        assertEquals(0, low.min_x);
        assertEquals(10, low.max_x);
        assertEquals(60, low.min_y);
        assertEquals(70, low.max_y);
        // Volume 3 is clamped to 1.0, fade in -1 to 0 and fade out 99 to 60.
        assertEquals(1.0F, low.volume);
        assertEquals(0.0D, low.fade_in_seconds);
        assertEquals(60.0D, low.fade_out_seconds);
        // With no dimension given, the region is put in the overworld.
        assertEquals("minecraft:overworld", low.dimension);
    }

    @Test
    void battleMusicDefaultsToTheBattlesFolderAndPriority100() {
        RegionMusicConfigData data = RegionMusicConfig.fromJson("""
                {"battle_music": {"Great Tusk": {}, "pet": {"sound": "mypack:music/pet", "priority": 7}}}""");

        // Keys are stored normalized, so Great Tusk is found as greattusk; an empty entry gets the
        // battles-folder sound, priority 100 and fades of 1.0 in and 1.5 out.
        BattleMusicDefinition tusk = data.battle_music.get("greattusk");
        assertEquals("regionmusic:music/battles/greattusk", tusk.sound);
        assertEquals(100, tusk.priority);
        assertEquals(1.0D, tusk.fade_in_seconds);
        assertEquals(1.5D, tusk.fade_out_seconds);
        assertEquals(7, data.battle_music.get("pet").priority);
        // toJson writes the normalized key, so the original spelling is gone after a save.
        assertFalse(RegionMusicConfig.toJson(data).contains("Great Tusk"));
    }
}
