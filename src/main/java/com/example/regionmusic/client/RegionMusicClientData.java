/*
 * Holds the region config most recently parsed from server JSON in a volatile field, so a reader
 * on another thread sees the latest assigned object. Each new JSON replaces the whole object and
 * then notifies the controller.
 */
package com.example.regionmusic.client;

import com.example.regionmusic.RegionMusicConfig;

/** Client-side readonly copy of the server-synchronized region JSON. */
public final class RegionMusicClientData {
    /**
     * Starts as a default-constructed config, so readers have an object before the first sync
     * arrives.
     */
    private static volatile RegionMusicConfig.RegionMusicConfigData syncedConfig = new RegionMusicConfig.RegionMusicConfigData();

    private RegionMusicClientData() {
    }

    public static RegionMusicConfig.RegionMusicConfigData getSyncedConfig() {
        return syncedConfig;
    }

    public static void applyConfigJson(String json) {
        syncedConfig = RegionMusicConfig.fromJson(json);
        RegionMusicController.requestReevaluation();
    }
}
