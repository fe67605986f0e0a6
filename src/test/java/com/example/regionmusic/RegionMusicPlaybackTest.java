/*
 * Checks region music end to end: the server tracker that sends RegionMusicStatePacket as the
 * player moves, and the client that plays, fades, crossfades and stops RegionMusicSoundInstance
 * sounds. caveAndHall builds two overlapping regions, hall at the higher priority, with the player
 * starting outside both. Assertions read the [net] and [sound] lines TestGame captured, and
 * playing() maps each playing sound id to its current volume.
 */
package com.example.regionmusic;

import static com.example.regionmusic.TestGame.assertInOrder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.example.regionmusic.client.RegionMusicSoundInstance;

import net.minecraft.client.resources.sounds.SoundInstance;

class RegionMusicPlaybackTest {
    private static final String CAVE = "regionmusic:music/cave";
    private static final String HALL = "regionmusic:music/hall";

    @TempDir
    Path dir;

    /**
     * Cave spans 0 to 20 and hall 10 to 30 on x and z, so 15 65 15 lies in both and hall wins on
     * priority 5, 5 65 5 lies only in cave and 100 65 100 in neither.
     */
    private static TestGame caveAndHall(Path dir) {
        TestGame game = new TestGame(dir);
        game.run("tp 100 65 100");
        game.createRegion("cave", "cave", "0 60 0", "20 70 20");
        game.createRegion("hall", "hall", "10 60 10", "30 70 30");
        game.run("/regionmusic edit hall priority 5");
        return game;
    }

    private static List<SoundInstance> sounds(TestGame game) {
        return game.main.client().getSoundManager().getPlayingSounds();
    }

    /**
     * Only meaningful once vanilla music has stopped, since every playing sound is cast to
     * RegionMusicSoundInstance; toMap also needs each id to play at most once.
     */
    private static Map<String, Float> playing(TestGame game) {
        return sounds(game).stream().collect(Collectors.toMap(
                sound -> ((RegionMusicSoundInstance) sound).soundId(), SoundInstance::getVolume));
    }

    @Test
    void trackerSendsTheRegionPlayersAreIn() {
        TestGame game = caveAndHall(dir);
        game.run("/regionmusic edit cave fadeout 3");

        assertInOrder(game.run("tp 5 65 5", "tick 5"), "[net] RegionMusicStatePacket[active=true, soundId=" + CAVE);
        assertInOrder(game.run("tp 15 65 15", "tick 5"), "[net] RegionMusicStatePacket[active=true, soundId=" + HALL);
        // Leaving hall sends 2.0 seconds, as hall's fade out was never edited, while leaving cave
        // below sends the 3.0 set above.
        assertInOrder(game.run("tp 15 65 15 minecraft:the_nether", "tick 5"), "[net] RegionMusicStatePacket[active=false", "fadeOutSeconds=2.0]");
        assertInOrder(game.run("tp 5 65 5", "tick 5"), "active=true, soundId=" + CAVE);
        assertInOrder(game.run("tp 100 65 100", "tick 5"), "[net] RegionMusicStatePacket[active=false", "fadeOutSeconds=3.0]");
        game.run("tp 5 65 5", "tick 5");
        // Spectator mode counts as outside every region, and survival brings cave back.
        assertInOrder(game.run("gamemode spectator", "tick 5"), "[net] RegionMusicStatePacket[active=false");
        assertInOrder(game.run("gamemode survival", "tick 5"), "active=true, soundId=" + CAVE);
    }

    @Test
    void clientFadesCrossfadesStopsAndFollowsTheMusicVolume() throws IOException {
        // Both regions play the same test tones.ogg, copied into a resource pack before the game
        // starts.
        TestGame.addOgg(dir, "cave");
        TestGame.addOgg(dir, "hall");
        TestGame game = caveAndHall(dir);
        game.run("/regionmusic edit cave volume 0.5");
        // With no region, vanilla game music starts within 100 ticks.
        assertInOrder(game.run("tick 100"), "[sound] play minecraft:music.game");

        // Entering cave starts sound #1 at volume 0 and stops vanilla music; after 45 ticks it has
        // faded up to cave's volume 0.5.
        assertInOrder(game.run("tp 5 65 5", "tick 45"), "[sound] play #1 volume 0.00", "[sound] stop minecraft:music.game");
        assertEquals(Map.of(CAVE, 0.5F), playing(game));
        game.run("tp 15 65 15", "tick 20");
        Map<String, Float> crossfade = playing(game);
        assertEquals(Set.of(CAVE, HALL), crossfade.keySet());
        // Midway through the crossfade cave is below its 0.5 and hall is between 0 and 1.
        assertTrue(crossfade.get(CAVE) < 0.5F && crossfade.get(HALL) > 0.0F && crossfade.get(HALL) < 1.0F, crossfade::toString);
        assertInOrder(game.run("tick 25"), "[sound] stop #1");
        assertEquals(Map.of(HALL, 1.0F), playing(game));
        assertInOrder(game.run("tp 100 65 100", "tick 45"), "[sound] stop #2");
        assertEquals(Map.of(), playing(game));

        game.run("tp 5 65 5", "tick 45");
        // Music volume 0 stops the region sound outright rather than leaving it silent, and volume
        // 1 starts it again.
        assertInOrder(game.run("volume 0", "tick 1"), "[sound] stop");
        assertEquals(Map.of(), playing(game));
        assertInOrder(game.run("volume 1", "tick 1"), "[sound] play");
        assertInOrder(game.run("gamemode spectator", "tick 45", "gamemode survival", "tick 10"), "[sound] stop", "[sound] play");
        assertEquals(Set.of(CAVE), playing(game).keySet());

        // Editing the loop end keeps the same sound instance; only a resource reload replaces it,
        // and more than four split pieces means the cave file was opened at least four times.
        SoundInstance before = sounds(game).get(0);
        game.run("/regionmusic edit cave loopend 0.5", "tick 5");
        assertSame(before, sounds(game).get(0));
        String output = game.run("reload", "tick 41");
        assertNotSame(before, sounds(game).get(0));
        assertTrue(output.split("open regionmusic:sounds/music/cave.ogg", -1).length > 4, output);

        game.createRegion("silent", "nothing", "-10 60 -10", "-5 70 -5");
        output = game.run("tp -7 65 -7", "tick 45", "tp 100 65 100", "tick 10", "tp -7 65 -7", "tick 45");
        // Entering the region with a missing sound file twice logs the missing resource exactly
        // once, and nothing plays.
        assertEquals(2, output.split("Expected resource: regionmusic:sounds/music/nothing.ogg", -1).length, output);
        assertEquals(Map.of(), playing(game));
    }
}
