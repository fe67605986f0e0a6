/*
 * Drives the /regionmusic commands through TestGame and checks both the printed output and
 * regions.json, which saved() reads back through RegionMusicConfig.fromJson. It covers the default
 * file written at start and reloading an edited one, corner selection with the wand, creating,
 * editing and deleting regions, refused commands that must leave the file as it was, and the
 * config sync packet sent at login and after a change.
 */
package com.example.regionmusic;

import static com.example.regionmusic.TestGame.assertInOrder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.example.regionmusic.RegionMusicConfig.RegionDefinition;
import com.example.regionmusic.RegionMusicConfig.RegionMusicConfigData;
import com.example.regionmusic.client.RegionMusicClientData;

class RegionMusicCommandsTest {
    @TempDir
    Path dir;

    private RegionMusicConfigData saved() throws IOException {
        return RegionMusicConfig.fromJson(Files.readString(dir.resolve("config/regionmusic/regions.json")));
    }

    @Test
    void startWritesTheDefaultConfigAndReloadReadsAnEditedOne() throws IOException {
        TestGame game = new TestGame(dir);
        // Starting the game alone writes the file, with no regions in it, or readString in saved()
        // would throw.
        assertTrue(saved().regions.isEmpty());
        assertTrue(game.run("/regionmusic list").contains("No Region Music regions are configured."));

        // A region with only id and sound is accepted; list shows the sound expanded to
        // regionmusic:music/cave and priority 0.
        Files.writeString(dir.resolve("config/regionmusic/regions.json"), "{\"regions\": [{\"id\": \"cave\", \"sound\": \"cave\"}]}");
        assertInOrder(game.run("/regionmusic reload", "/regionmusic list"),
                "Region Music config reloaded", "- cave -> regionmusic:music/cave [priority 0]");
    }

    @Test
    void wandSelectsTwoCornersAndClearDropsThem() {
        TestGame game = new TestGame(dir);
        // Using a position before the wand has been given prints nothing.
        assertEquals("", game.run("use 1 2 3"));

        // Uses alternate between the corners, so the third use starts over at position 1.
        assertInOrder(game.run("/regionmusic wand", "use 0 60 0", "use 20 70 -5", "use 1 1 1"),
                "Given MusicRegionWand", "Position 1 set to 0, 60, 0", "Position 2 set to 20, 70, -5", "Position 1 set to 1, 1, 1");
        // After clear, create is refused even though both corners had been set.
        assertInOrder(game.run("use 2 2 2", "/regionmusic selection clear", "/regionmusic create cave cave"),
                "Position 2 set to 2, 2, 2", "Region Music selection cleared.", "[error] Select two corners first with the MusicRegionWand.");
    }

    @Test
    void regionCommandsCreateEditAndDeleteInTheFile() throws IOException {
        TestGame game = new TestGame(dir);
        // Corners 0 60 0 and 20 70 -5 are stored as min [0, 60, -5] and max [20, 70, 0], so per
        // axis the order of the corners does not matter.
        assertInOrder(game.createRegion("cave", "cave", "0 60 0", "20 70 -5"), "Created music region 'cave' using regionmusic:music/cave.");
        assertInOrder(game.run("/regionmusic info cave"), "Bounds: [0, 60, -5] to [20, 70, 0]", "Sound: regionmusic:music/cave");

        // The two uses select new corners 1 2 3 and -4 -5 -6, which edit bounds takes, giving
        // min_x -4 and max_z 3.
        game.run("/regionmusic edit cave sound hall", "/regionmusic edit cave volume 0.5", "/regionmusic edit cave priority 3",
                "/regionmusic edit cave loopstart 1.5", "/regionmusic edit cave loopend 30", "/regionmusic edit cave fadein 4",
                "/regionmusic edit cave fadeout 5", "use 1 2 3", "use -4 -5 -6", "/regionmusic edit cave bounds");
        RegionDefinition cave = saved().regions.get(0);
        assertEquals("regionmusic:music/hall", cave.sound);
        assertEquals(0.5F, cave.volume);
        assertEquals(3, cave.priority);
        assertEquals(1.5D, cave.loop_start_seconds);
        assertEquals(30.0D, cave.loop_end_seconds);
        assertEquals(4.0D, cave.fade_in_seconds);
        assertEquals(5.0D, cave.fade_out_seconds);
        assertEquals(-4, cave.min_x);
        assertEquals(3, cave.max_z);

        // clear stores null for the loop end rather than a number.
        game.run("/regionmusic edit cave loopend clear");
        assertNull(saved().regions.get(0).loop_end_seconds);
        assertInOrder(game.run("/regionmusic delete cave"), "Deleted music region 'cave'.");
        assertTrue(saved().regions.isEmpty());
    }

    @Test
    void refusedCommandsSayWhyAndChangeNothing() throws IOException {
        TestGame game = new TestGame(dir);
        // Outputs are concatenated so assertInOrder also checks the order of the refusals: create
        // without corners, a duplicate id, a sound id with a space and '!', volume above 1.0, edit
        // and delete of an unknown name, and an unknown subcommand.
        String output = game.run("/regionmusic create cave cave")
                + game.createRegion("cave", "cave", "0 60 0", "20 70 -5")
                + game.createRegion("cave", "other", "1 1 1", "2 2 2")
                + game.run("/regionmusic create odd \"Bad Sound!\"", "/regionmusic edit cave volume 2",
                        "/regionmusic edit nothere priority 3", "/regionmusic delete nothere", "/regionmusic bogus");

        assertInOrder(output, "[error] Select two corners first with the MusicRegionWand.",
                "Created music region 'cave'",
                "[error] A Region Music region named 'cave' already exists.",
                "[error] Invalid sound id.",
                "[error] Double must not be more than 1.0, found 2.0",
                "[error] No Region Music region named 'nothere'.",
                "[error] No Region Music region named 'nothere'.",
                "[error] Unknown or incomplete command");
        // One region remains, still at volume 1.0, so the refused volume 2 and the duplicate
        // create wrote nothing.
        assertEquals(1, saved().regions.size());
        assertEquals(1.0F, saved().regions.get(0).volume);
    }

    @Test
    void clientsGetTheConfigAtLoginAndAfterEachChange() {
        TestGame game = new TestGame(dir);
        // startup holds what the TestGame constructor printed, which is where the login sync
        // shows.
        assertInOrder(game.startup, "[net] RegionMusicConfigSyncPacket[json={");
        assertTrue(RegionMusicClientData.getSyncedConfig().regions.isEmpty());

        // Creating a region sends a new sync packet with that region in its JSON, and the client's
        // synced copy is replaced with it.
        assertInOrder(game.createRegion("synced", "cave", "0 60 0", "1 61 1"), "[net] RegionMusicConfigSyncPacket", "\"id\": \"synced\"");
        assertEquals("synced", RegionMusicClientData.getSyncedConfig().regions.get(0).id);
    }
}
