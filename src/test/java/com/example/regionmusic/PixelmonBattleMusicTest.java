/*
 * Tests battle music from two sides: a full TestGame run where a Pixelmon battle replaces the cave
 * region's music until the battle has ended, and direct calls to
 * PixelmonBattleMusicIntegration.probe that check which sound is chosen for given opponents. Both
 * read the regions.json that gameWithBattleMusic writes into the temp directory before TestGame
 * starts, so the probe cases call it first even though they drive no game. music() registers a
 * battle with BattleRegistry for a fresh player and then probes that player.
 */
package com.example.regionmusic;

import static com.example.regionmusic.TestGame.assertInOrder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.example.regionmusic.RegionMusicConfig.BattleMusicDefinition;
import com.example.regionmusic.client.PixelmonBattleMusicSuppressor;
import com.pixelmonmod.pixelmon.battles.BattleParticipant;
import com.pixelmonmod.pixelmon.battles.BattleRegistry;
import com.pixelmonmod.pixelmon.battles.PixelmonWrapper;
import com.pixelmonmod.pixelmon.battles.Species;

import net.minecraft.server.level.ServerPlayer;

class PixelmonBattleMusicTest {
    @TempDir
    Path dir;

    private TestGame gameWithBattleMusic() throws IOException {
        Path file = dir.resolve("config/regionmusic/regions.json");
        Files.createDirectories(file.getParent());
        // Entries are keyed by species or nickname; those without a sound end up under
        // regionmusic:music/battles/ with the normalized key, as greattusk and pikachu below show.
        Files.writeString(file, """
                {"regions": [{"id": "cave", "sound": "cave", "min_x": 0, "min_y": 60, "min_z": 0, "max_x": 20, "max_y": 70, "max_z": 20}],
                 "battle_music": {"Great Tusk": {"priority": 150}, "Sparky": {"sound": "regionmusic:music/battles/pet"},
                                  "Pikachu": {}, "Eevee": {"priority": 120}}}""");
        return new TestGame(dir);
    }

    @Test
    void battleMusicOverridesTheRegionUntilTheBattleHasEnded() throws IOException {
        TestGame game = gameWithBattleMusic();
        game.run("tp 5 65 5", "tick 5");

        // The override packet is sent before the state packet carrying the battle sound; the
        // command's GreatTusk and the config's Great Tusk both normalize to greattusk.
        assertInOrder(game.run("battle GreatTusk wild", "tick 5"), "[net] RegionMusicBattleOverridePacket[active=true]",
                "[net] RegionMusicStatePacket[active=true, soundId=regionmusic:music/battles/greattusk");
        assertTrue(PixelmonBattleMusicSuppressor.isOverrideActive());
        // No packet goes out in the first 40 ticks after the battle ends; the switch back to the
        // cave music only shows in the next 5.
        assertFalse(game.run("battle end", "tick 40").contains("[net]"));
        assertInOrder(game.run("tick 5"), "[net] RegionMusicBattleOverridePacket[active=false]",
                "[net] RegionMusicStatePacket[active=true, soundId=regionmusic:music/cave");
        assertFalse(PixelmonBattleMusicSuppressor.isOverrideActive());
    }

    private static PixelmonWrapper pokemon(String species) {
        return new PixelmonWrapper(new Species(species, false, false), null, null);
    }

    private static PixelmonWrapper legendary(String species, String form) {
        return new PixelmonWrapper(new Species(species, true, false), null, form);
    }

    /** A species with no getStrippedName, and a Pokemon with no getPokemonName: both names are optional. */
    record NameOnlySpecies(String name) {
        public String getName() {
            return name;
        }
    }

    record SpeciesOnlyPokemon(NameOnlySpecies species) {
        public NameOnlySpecies getSpecies() {
            return species;
        }
    }

    /**
     * The unchecked double cast lets objects that are not PixelmonWrapper, such as
     * SpeciesOnlyPokemon, into the opponent list; the case below expects those to be matched by
     * their species name alone.
     */
    @SuppressWarnings("unchecked")
    private static String music(boolean wild, Object... opponents) {
        ServerPlayer player = new ServerPlayer(null, UUID.randomUUID(), 0, null, null, null);
        BattleRegistry.startBattle(player, new BattleParticipant(null, wild, (List<PixelmonWrapper>) (List<?>) List.of(opponents)));
        BattleMusicDefinition music = PixelmonBattleMusicIntegration.probe(player).music();
        // Cuts the prefix from the chosen sound, so regionmusic:music/battles/pet gives pet; null
        // means no music was chosen.
        return music == null ? null : music.sound.substring("regionmusic:music/battles/".length());
    }

    @Test
    void battleMusicIsChosenFromTheOpponents() throws IOException {
        gameWithBattleMusic();
        // The entry for the nickname Sparky is chosen over the species entry; with the unlisted
        // nickname Buddy the Pikachu entry applies.
        assertEquals("pet", music(false, new PixelmonWrapper(new Species("Pikachu", false, false), "Sparky", null)));
        assertEquals("pikachu", music(false, new PixelmonWrapper(new Species("Pikachu", false, false), "Buddy", null)));
        assertEquals("pikachu", music(false, new SpeciesOnlyPokemon(new NameOnlySpecies("Pikachu"))));
        // Opponent order does not decide: Great Tusk at priority 150 beats Eevee at 120 and
        // Pikachu at the default 100.
        assertEquals("greattusk", music(false, pokemon("Pikachu"), pokemon("Great Tusk"), pokemon("Eevee")));
        // None of these species is in battle_music, yet each gets a sound named after it, with the
        // form prepended for galarian Articuno; Arceus gets one even with both Species flags
        // false.
        assertEquals("mewtwo", music(false, legendary("Mewtwo", null)));
        assertEquals("mew", music(false, new PixelmonWrapper(new Species("Mew", false, true), null, null)));
        assertEquals("arceus", music(false, pokemon("Arceus")));
        assertEquals("galarianarticuno", music(false, legendary("Articuno", "galarian")));
        assertEquals("zapdos", music(false, legendary("Zapdos", null)));
        // A wild battle against an unlisted species falls back to wild, while an empty species
        // name, or a non-wild battle against an unlisted species, gives no music.
        assertEquals("wild", music(true, pokemon("Pidgey")));
        assertNull(music(true, pokemon("")));
        assertNull(music(false, pokemon("Pidgey")));
    }
}
