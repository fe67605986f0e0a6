/*
 * Tracks, for each player on the server, which region or battle track their client should play,
 * and sends start, stop and battle-override messages only when that choice changes. A player is
 * registered at login, or later by a once-per-second tick check, but only if their client supports
 * the advanced protocol. Each tracked player is then evaluated every five ticks, or on the next
 * tick when flagged as forced. An evaluation handles spectator mode first, then the battle probe
 * with a short miss tolerance, then block or dimension changes that pick the first matching
 * configured region. Per-player state lives in a concurrent map keyed by UUID and is dropped on
 * logout, server start, or loss of client support.
 */
package com.example.regionmusic;

import static com.example.regionmusic.RegionMusicConfig.normalizeSoundId;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.example.regionmusic.RegionMusicConfig.BattleMusicDefinition;
import com.example.regionmusic.RegionMusicConfig.RegionDefinition;
import com.example.regionmusic.RegionMusicConfig.RegionMusicConfigData;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class RegionMusicPlayerTracker {

    /**
     * An entry exists only for players whose client passed the advanced-client check; players
     * without one get no region or battle messages from this class.
     */
    private static final Map<UUID, TrackingState> TRACKING = new ConcurrentHashMap<>();
    /**
     * Evaluations run on ticks where tickCount is a multiple of 5, so a player who keeps moving is
     * rechecked four times per 20 ticks.
     */
    private static final int CHECK_INTERVAL_TICKS = 5;

    private RegionMusicPlayerTracker() {
    }

    /**
     * Setting force makes the first tick evaluate at once, whatever the player's tickCount.
     */
    public static void onPlayerLoggedIn(ServerPlayer player) {
        if (RegionMusicNetworking.supportsAdvancedClient(player)) {
            TrackingState state = new TrackingState();
            state.force = true;
            TRACKING.put(player.getUUID(), state);
        }
    }

    public static void onPlayerLoggedOut(ServerPlayer player) {
        TRACKING.remove(player.getUUID());
    }

    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        TrackingState state = TRACKING.get(player.getUUID());
        if (state == null) {
            // Registration for players who were not tracked at login; support is probed only on
            // every 20th tick to keep the per-tick cost low.
            if (player.tickCount % 20 != 0) {
                return;
            }

            if (!RegionMusicNetworking.supportsAdvancedClient(player)) {
                return;
            }

            state = new TrackingState();
            state.force = true;
            TRACKING.put(player.getUUID(), state);
        }

        // A forced state skips the interval check, so forced re-evaluations never wait up to five
        // ticks.
        if (player.tickCount % CHECK_INTERVAL_TICKS != 0 && !state.force) {
            return;
        }

        evaluate(player, state);
    }

    /**
     * Only players who already have an entry are flagged; untracked players wait for the
     * tick-based registration. The flag makes the next tick rerun region matching even if the
     * player has not moved.
     */
    public static void forceReevaluateAll(MinecraftServer server) {
        if (server == null) {
            return;
        }

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            TrackingState state = TRACKING.get(player.getUUID());
            if (state != null) {
                state.force = true;
            }
        }
    }

    public static void clearAll() {
        TRACKING.clear();
    }

    private static void evaluate(ServerPlayer player, TrackingState state) {
        // The force flag is used up here, so one request causes exactly one evaluation; later
        // branches may set the local forced flag again for this pass only.
        boolean forced = state.force;
        state.force = false;

        // Losing support drops the entry; the once-per-second check in onPlayerTick can register
        // the player again later.
        if (!RegionMusicNetworking.supportsAdvancedClient(player)) {
            TRACKING.remove(player.getUUID());
            return;
        }

        // Minecraft spectator mode counts as "not in live battle": stop any
        // playing music and drop all tracked state while spectating.
        if (player.isSpectator()) {
            // Cleanup runs only on the first evaluation after entering spectator mode; later
            // spectating ticks return at once. A stop is sent only if a battle or region track was
            // recorded, using the fade from currentFadeOut.
            if (!state.spectator) {
                double fadeOut = currentFadeOut(state);
                if (state.lastBattleMusic != null || state.lastRegion != null) {
                    RegionMusicNetworking.sendStop(player, fadeOut);
                }

                state.spectator = true;

                if (state.battleOverrideActive) {
                    RegionMusicNetworking.sendBattleOverride(player, false);
                    state.battleOverrideActive = false;
                }

                clearBattleState(state);
                clearRegionPositionState(state);

                state.lastRegion = null;
                state.lastRegionKey = null;
            }

            return;
        }

        if (state.spectator) {
            state.spectator = false;
            forced = true;

            // Do not trust any block/region/battle state from before spectate.
            // Start fresh from the player's current position.
            clearBattleState(state);
            clearRegionPositionState(state);
            state.lastRegion = null;
            state.lastRegionKey = null;
        }

        PixelmonBattleMusicIntegration.BattleProbe battleProbe =
                PixelmonBattleMusicIntegration.probe(player);

        // Both values are captured before the probe updates the state; previousBattleMusic later
        // supplies the fade-out when the battle ends with no region to resume.
        boolean wasInBattle = state.pixelmonBattleHandle != null;
        BattleMusicDefinition previousBattleMusic = state.lastBattleMusic;

        // Tolerate a few consecutive missed battle probes before treating the
        // battle as ended, keeping the battle music playing during the gap.
        if (!battleProbe.inBattle() && wasInBattle && state.battleProbeMissChecks < BATTLE_PROBE_MISS_GRACE_CHECKS) {
            // With 8 allowed misses and an evaluation every 5 ticks, battle music keeps playing
            // for about 40 ticks of failed probes before the battle counts as ended.
            state.battleProbeMissChecks++;

            // The grace only holds while a battle track is recorded; without one, control falls
            // through to the battle-ended branch on the first miss.
            if (state.lastBattleMusic != null) {
                return;
            }
        }

        if (battleProbe.inBattle()) {
            state.battleProbeMissChecks = 0;
            // Handles are compared by reference, so a different handle object counts as a new
            // battle and clears the old track, letting a lower-priority track be chosen.
            boolean newBattle = state.pixelmonBattleHandle != battleProbe.battleHandle();
            state.pixelmonBattleHandle = battleProbe.battleHandle();
            if (newBattle) {
                state.lastBattleMusic = null;
                state.lastBattleKey = null;
            }

            BattleMusicDefinition battleMusic = battleProbe.music();
            // A probed track replaces the current one only when none is set or its priority is
            // strictly higher; for example, current 5 and probe 5 keeps the current track, while
            // probe 7 switches.
            if (battleMusic != null && (
                    state.lastBattleMusic == null
                            || battleMusic.priorityValue() > state.lastBattleMusic.priorityValue())) {
                String battleKey = battleStateKey(battleMusic);
                state.lastBattleMusic = battleMusic;

                if (!state.battleOverrideActive) {
                    RegionMusicNetworking.sendBattleOverride(player, true);
                    state.battleOverrideActive = true;
                }

                // Comparing keys rather than objects avoids resending a track whose definition
                // object changed but whose playback settings are identical.
                if (!Objects.equals(state.lastBattleKey, battleKey)) {
                    state.lastBattleKey = battleKey;
                    RegionMusicNetworking.sendRegion(player, battleMusic);
                }
            }

            // While a battle track is chosen, region matching is skipped entirely.
            if (state.lastBattleMusic != null) {
                return;
            }

            // In a battle with no track, the override is lifted and region logic continues below.
            if (state.battleOverrideActive) {
                RegionMusicNetworking.sendBattleOverride(player, false);
                state.battleOverrideActive = false;
            }
        } else if (wasInBattle) {
            if (state.battleOverrideActive) {
                RegionMusicNetworking.sendBattleOverride(player, false);
                state.battleOverrideActive = false;
            }

            // Battle ended: force a position re-evaluation once so a matching
            // region track resumes instead of staying silent.
            clearBattleState(state);
            clearRegionPositionState(state);
            // Only the key is cleared, so any matching region compares unequal and is resent; when
            // no region matches, both keys are null, and the equal-key branch below stops the
            // battle track.
            state.lastRegionKey = null;
            forced = true;
        }

        BlockPos currentPos = player.blockPosition();
        ResourceLocation currentDimension = player.level().dimension().location();

        // A null lastPos, left by any of the clear steps above, always counts as a move.
        boolean movedBlock = state.lastPos == null || !state.lastPos.equals(currentPos);
        boolean changedDimension = !Objects.equals(state.lastDimension, currentDimension);

        if (!forced && !movedBlock && !changedDimension) {
            return;
        }

        // The stored position is made immutable so the comparison on later ticks cannot be altered
        // through a mutable position object.
        state.lastPos = currentPos.immutable();
        state.lastDimension = currentDimension;

        // The config is read on every evaluation, and regions are tried in config order, so the
        // first match wins over any later overlapping region.
        RegionDefinition matchedRegion = findMatchingRegion(RegionMusicConfig.getCurrent(), currentPos, currentDimension);
        String matchedKey = stateKey(matchedRegion);

        // Equal keys mean the same region with the same settings, so nothing is resent; editing a
        // region's volume or fades changes the key and resends it.
        if (Objects.equals(state.lastRegionKey, matchedKey)) {
            if (wasInBattle && previousBattleMusic != null && matchedRegion == null) {
                RegionMusicNetworking.sendStop(player, previousBattleMusic.fadeOutSeconds());
            }

            return;
        }

        RegionDefinition previousRegion = state.lastRegion;
        state.lastRegion = matchedRegion;
        state.lastRegionKey = matchedKey;

        // With no region matched, the stop uses the battle track's fade if a battle just ended,
        // else the previous region's fade; if neither applies, nothing is sent.
        if (matchedRegion == null) {
            if (wasInBattle && previousBattleMusic != null) {
                RegionMusicNetworking.sendStop(player, previousBattleMusic.fadeOutSeconds());
            } else if (previousRegion != null) {
                RegionMusicNetworking.sendStop(player, previousRegion.fadeOutSeconds());
            }
        } else {
            RegionMusicNetworking.sendRegion(player, matchedRegion);
        }
    }

    /**
     * Null entries in the region list are skipped; a missing config or list means no region
     * matches.
     */
    private static RegionDefinition findMatchingRegion(RegionMusicConfigData config, BlockPos position, ResourceLocation dimension) {
        if (config == null || config.regions == null) {
            return null;
        }

        int x = position.getX();
        int y = position.getY();
        int z = position.getZ();

        for (RegionDefinition region : config.regions) {
            if (region != null && region.matches(dimension, x, y, z)) {
                return region;
            }
        }

        return null;
    }

    /**
     * The key joins the id, normalized sound and playback settings with "|", so any changed
     * setting yields a different key and the region is resent to the client.
     */
    private static String stateKey(RegionDefinition region) {
        if (region == null) {
            return null;
        }

        return String.join(
                "|",
                region.id == null ? "" : region.id,
                normalizeSoundId(region.sound),
                Double.toString(region.loopStartSeconds()),
                Double.toString(region.loopEndSeconds()),
                Float.toString(region.volumeValue()),
                Double.toString(region.fadeInSeconds()),
                Double.toString(region.fadeOutSeconds()),
                Integer.toString(region.priorityValue())
        );
    }

    /**
     * Unlike stateKey there is no id, so two battle definitions with identical sound and settings
     * count as the same track and are not resent.
     */
    private static String battleStateKey(BattleMusicDefinition battle) {
        if (battle == null) {
            return null;
        }

        return String.join(
                "|",
                normalizeSoundId(battle.sound),
                Double.toString(battle.loopStartSeconds()),
                Double.toString(battle.loopEndSeconds()),
                Float.toString(battle.volumeValue()),
                Double.toString(battle.fadeInSeconds()),
                Double.toString(battle.fadeOutSeconds()),
                Integer.toString(battle.priorityValue())
        );
    }

    /**
     * A battle track's fade takes precedence over the region's; 2 seconds is used when neither is
     * recorded.
     */
    private static double currentFadeOut(TrackingState state) {
        if (state.lastBattleMusic != null) {
            return state.lastBattleMusic.fadeOutSeconds();
        }

        if (state.lastRegion != null) {
            return state.lastRegion.fadeOutSeconds();
        }

        return 2.0D;
    }

    /**
     * The miss counter is reset as well, so a later battle starts with the full grace allowance.
     */
    private static void clearBattleState(TrackingState state) {
        state.pixelmonBattleHandle = null;
        state.lastBattleMusic = null;
        state.lastBattleKey = null;
        state.battleProbeMissChecks = 0;
    }

    /**
     * Clearing both fields makes the next evaluation treat the player as moved and rerun region
     * matching.
     */
    private static void clearRegionPositionState(TrackingState state) {
        state.lastPos = null;
        state.lastDimension = null;
    }

    private static final int BATTLE_PROBE_MISS_GRACE_CHECKS = 8;

    /**
     * Mutable per-player state, written only through evaluate and the helpers it calls, plus the
     * force flag set from login and tick handlers.
     */
    private static final class TrackingState {
        private BlockPos lastPos;
        private ResourceLocation lastDimension;
        private RegionDefinition lastRegion;
        private String lastRegionKey;
        private Object pixelmonBattleHandle;
        private BattleMusicDefinition lastBattleMusic;
        private String lastBattleKey;
        private int battleProbeMissChecks;
        /**
         * Mirrors the override state last sent to the client, so override on and off messages are
         * sent only on transitions.
         */
        private boolean battleOverrideActive;
        private boolean spectator;
        /**
         * Requests one evaluation on the next tick regardless of the tick interval or movement.
         */
        private boolean force;
    }
}
