/*
 * Registers the operator-only /regionmusic command tree and carries out each subcommand against
 * the region config. Commands that change regions read the data from
 * RegionMusicConfig.copyCurrent, find a region by case-insensitive id, change it, then pass it to
 * persistAndSync, which saves it and only then broadcasts it to clients. Create and bounds edits
 * take their box from the player's two-corner wand selection and clear that selection only after a
 * successful save. Each handler returns 1 on success and 0 on failure, except list, which returns
 * the region count.
 */
package com.example.regionmusic;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.io.IOException;
import java.util.Iterator;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class RegionMusicCommands {
    private RegionMusicCommands() {
    }

    /**
     * Builds one literal root whose every branch inherits the permission check, so a single
     * requires call guards all subcommands. Argument types enforce ranges before any handler runs:
     * volume 0 to 1, fades 0 to 60 seconds, loop points at least 0, and priority any int. Names
     * use word(), so they are one unquoted token. Sounds use string(), so a quoted value is also
     * accepted.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("regionmusic")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("reload")
                        .executes(ctx -> {
                            // The disk load must finish before the broadcast so that clients
                            // receive the freshly loaded data rather than the previous config.
                            RegionMusicConfig.loadFromDisk();
                            RegionMusicNetworking.broadcastConfig(ctx.getSource().getServer());
                            ctx.getSource().sendSuccess(() -> Component.literal("Region Music config reloaded from " + RegionMusicConfig.configFile()), true);
                            return 1;
                        }))
                .then(Commands.literal("wand")
                        .executes(ctx -> giveWand(ctx.getSource())))
                .then(Commands.literal("selection")
                        .then(Commands.literal("clear")
                                .executes(ctx -> clearSelection(ctx.getSource()))))
                .then(Commands.literal("create")
                        .then(Commands.argument("name", StringArgumentType.word())
                                .then(Commands.argument("sound", StringArgumentType.string())
                                        .executes(ctx -> createRegion(
                                                ctx.getSource(),
                                                StringArgumentType.getString(ctx, "name"),
                                                StringArgumentType.getString(ctx, "sound"))))))
                .then(Commands.literal("delete")
                        .then(Commands.argument("name", StringArgumentType.word())
                                .executes(ctx -> deleteRegion(ctx.getSource(), StringArgumentType.getString(ctx, "name")))))
                .then(Commands.literal("list")
                        .executes(ctx -> listRegions(ctx.getSource())))
                .then(Commands.literal("info")
                        .then(Commands.argument("name", StringArgumentType.word())
                                .executes(ctx -> showInfo(ctx.getSource(), StringArgumentType.getString(ctx, "name")))))
                .then(Commands.literal("edit")
                        .then(Commands.argument("name", StringArgumentType.word())
                                .then(Commands.literal("sound")
                                        .then(Commands.argument("sound", StringArgumentType.string())
                                                .executes(ctx -> editSound(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "name"),
                                                        StringArgumentType.getString(ctx, "sound")))))
                                .then(Commands.literal("volume")
                                        .then(Commands.argument("value", DoubleArgumentType.doubleArg(0.0D, 1.0D))
                                                .executes(ctx -> editVolume(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "name"),
                                                        DoubleArgumentType.getDouble(ctx, "value")))))
                                .then(Commands.literal("priority")
                                        .then(Commands.argument("value", IntegerArgumentType.integer())
                                                .executes(ctx -> editPriority(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "name"),
                                                        IntegerArgumentType.getInteger(ctx, "value")))))
                                .then(Commands.literal("loopstart")
                                        .then(Commands.argument("seconds", DoubleArgumentType.doubleArg(0.0D))
                                                .executes(ctx -> editLoopStart(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "name"),
                                                        DoubleArgumentType.getDouble(ctx, "seconds")))))
                                .then(Commands.literal("loopend")
                                        .then(Commands.argument("seconds", DoubleArgumentType.doubleArg(0.0D))
                                                .executes(ctx -> editLoopEnd(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "name"),
                                                        DoubleArgumentType.getDouble(ctx, "seconds"))))
                                        .then(Commands.literal("clear")
                                                .executes(ctx -> editLoopEnd(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "name"),
                                                        null))))
                                .then(Commands.literal("fadein")
                                        .then(Commands.argument("seconds", DoubleArgumentType.doubleArg(0.0D, 60.0D))
                                                .executes(ctx -> editFadeIn(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "name"),
                                                        DoubleArgumentType.getDouble(ctx, "seconds")))))
                                .then(Commands.literal("fadeout")
                                        .then(Commands.argument("seconds", DoubleArgumentType.doubleArg(0.0D, 60.0D))
                                                .executes(ctx -> editFadeOut(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "name"),
                                                        DoubleArgumentType.getDouble(ctx, "seconds")))))
                                .then(Commands.literal("bounds")
                                        .executes(ctx -> editBounds(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "name")))))));
    }

    /**
     * Puts the selection wand into the player's inventory. A non-player source makes
     * getPlayerOrException throw, which the catch turns into the player-only failure message.
     */
    private static int giveWand(CommandSourceStack source) {
        try {
            ServerPlayer player = source.getPlayerOrException();
            ItemStack wand = RegionMusicSelections.createWand();
            // When add returns false, for example with a full inventory, the wand is dropped in
            // the world instead, so the command still succeeds.
            if (!player.getInventory().add(wand)) {
                player.drop(wand, false);
            }
            source.sendSuccess(() -> Component.literal("Given MusicRegionWand. Right-click two blocks to select opposite corners."), false);
            return 1;
        } catch (Exception ex) {
            source.sendFailure(Component.literal("This command must be run by a player."));
            return 0;
        }
    }

    private static int clearSelection(CommandSourceStack source) {
        try {
            ServerPlayer player = source.getPlayerOrException();
            // Selections are keyed by player UUID, so clearing affects only the caller's own
            // corners.
            RegionMusicSelections.clear(player.getUUID());
            source.sendSuccess(() -> Component.literal("Region Music selection cleared."), false);
            return 1;
        } catch (Exception ex) {
            source.sendFailure(Component.literal("This command must be run by a player."));
            return 0;
        }
    }

    /**
     * Creates a region from the caller's completed selection. It checks, in order, that a
     * selection exists, that the sound id is valid and that the name is free, and stops at the
     * first failure without saving.
     */
    private static int createRegion(CommandSourceStack source, String name, String rawSound) {
        try {
            ServerPlayer player = source.getPlayerOrException();
            RegionMusicSelections.Selection selection = RegionMusicSelections.getSelection(player.getUUID());
            // A null selection means no corner was clicked yet; an incomplete one has only one
            // corner. Both cases abort before any config is touched.
            if (selection == null || !selection.complete()) {
                source.sendFailure(Component.literal("Select two corners first with the MusicRegionWand."));
                return 0;
            }

            // The normalised id is what gets stored. A blank result is taken to mean the raw input
            // was unusable.
            String sound = RegionMusicConfig.normalizeSoundId(rawSound);
            if (sound.isBlank()) {
                source.sendFailure(Component.literal("Invalid sound id. Example: mypack:music/ancient_temple"));
                return 0;
            }

            RegionMusicConfig.RegionMusicConfigData data = RegionMusicConfig.copyCurrent();
            // The lookup ignores case, so creating "Temple" fails when "temple" already exists.
            if (findMutable(data, name) != null) {
                source.sendFailure(Component.literal("A Region Music region named '" + name + "' already exists."));
                return 0;
            }

            BlockPos a = selection.first();
            BlockPos b = selection.second();
            RegionMusicConfig.RegionDefinition region = new RegionMusicConfig.RegionDefinition();
            region.id = name;
            region.dimension = selection.dimension().toString();
            // Corners are sorted per axis so that min is never greater than max whichever order
            // the blocks were clicked. For example, corners (10, 64, -5) and (3, 70, 2) give min
            // (3, 64, -5) and max (10, 70, 2).
            region.min_x = Math.min(a.getX(), b.getX());
            region.min_y = Math.min(a.getY(), b.getY());
            region.min_z = Math.min(a.getZ(), b.getZ());
            region.max_x = Math.max(a.getX(), b.getX());
            region.max_y = Math.max(a.getY(), b.getY());
            region.max_z = Math.max(a.getZ(), b.getZ());
            region.sound = sound;
            // The new region holds only id, dimension, bounds and sound; other settings keep
            // whatever defaults RegionDefinition sets.
            data.regions.add(region);

            if (!persistAndSync(source, data)) {
                return 0;
            }
            // The selection is cleared only after a successful save, so a failed write leaves the
            // corners in place for a retry.
            RegionMusicSelections.clear(player.getUUID());
            source.sendSuccess(() -> Component.literal("Created music region '" + name + "' using " + sound + "."), true);
            return 1;
        } catch (Exception ex) {
            source.sendFailure(Component.literal("This command must be run by a player."));
            return 0;
        }
    }

    /**
     * Removes the first region whose id matches the name, ignoring case. When several regions
     * differ only in case, only one is deleted per call.
     */
    private static int deleteRegion(CommandSourceStack source, String name) {
        RegionMusicConfig.RegionMusicConfigData data = RegionMusicConfig.copyCurrent();
        boolean removed = false;
        Iterator<RegionMusicConfig.RegionDefinition> it = data.regions.iterator();
        while (it.hasNext()) {
            RegionMusicConfig.RegionDefinition region = it.next();
            if (region != null && name.equalsIgnoreCase(region.id)) {
                // Removing through the iterator avoids a ConcurrentModificationException. The
                // break stops after the first match.
                it.remove();
                removed = true;
                break;
            }
        }
        if (!removed) {
            source.sendFailure(Component.literal("No Region Music region named '" + name + "'."));
            return 0;
        }
        if (!persistAndSync(source, data)) {
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Deleted music region '" + name + "'."), true);
        return 1;
    }

    private static int listRegions(CommandSourceStack source) {
        // Only reads and never changes the data, so the current config is used directly instead of
        // a copy.
        RegionMusicConfig.RegionMusicConfigData data = RegionMusicConfig.getCurrent();
        if (data.regions.isEmpty()) {
            source.sendSuccess(() -> Component.literal("No Region Music regions are configured."), false);
            return 1;
        }
        source.sendSuccess(() -> Component.literal("Region Music regions (" + data.regions.size() + "):"), false);
        for (RegionMusicConfig.RegionDefinition region : data.regions) {
            // Each line is built from the loop variable captured by the lambda, so one chat line
            // is sent per region in list order.
            source.sendSuccess(() -> Component.literal("- " + region.id + " -> " + region.sound + " [priority " + region.priorityValue() + "]"), false);
        }
        // The result is the number of regions listed, so a caller reading the command result gets
        // the count. An empty config returns 1 above instead of 0.
        return data.regions.size();
    }

    private static int showInfo(CommandSourceStack source, String name) {
        // Uses RegionMusicConfig.findById rather than findMutable, because info only reads the
        // region.
        RegionMusicConfig.RegionDefinition region = RegionMusicConfig.findById(name).orElse(null);
        if (region == null) {
            source.sendFailure(Component.literal("No Region Music region named '" + name + "'."));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Region: " + region.id), false);
        source.sendSuccess(() -> Component.literal("Dimension: " + region.dimension), false);
        source.sendSuccess(() -> Component.literal("Bounds: [" + region.min_x + ", " + region.min_y + ", " + region.min_z + "] to [" + region.max_x + ", " + region.max_y + ", " + region.max_z + "]"), false);
        source.sendSuccess(() -> Component.literal("Sound: " + region.sound), false);
        source.sendSuccess(() -> Component.literal("Volume: " + region.volumeValue() + ", Priority: " + region.priorityValue() + ", Fade in/out: " + region.fadeInSeconds() + "s / " + region.fadeOutSeconds() + "s"), false);
        // A negative loop end is shown as "end" instead of a number of seconds.
        source.sendSuccess(() -> Component.literal("Loop: " + region.loopStartSeconds() + "s -> " + (region.loopEndSeconds() < 0.0D ? "end" : region.loopEndSeconds() + "s")), false);
        return 1;
    }

    private static int editSound(CommandSourceStack source, String name, String rawSound) {
        // The sound is checked before edit is called, so an invalid id fails without loading or
        // saving the config.
        String sound = RegionMusicConfig.normalizeSoundId(rawSound);
        if (sound.isBlank()) {
            source.sendFailure(Component.literal("Invalid sound id. Example: mypack:music/ancient_temple"));
            return 0;
        }
        return edit(source, name, region -> region.sound = sound, "sound = " + sound);
    }

    private static int editVolume(CommandSourceStack source, String name, double value) {
        // Narrowed to float for storage. The argument range is 0 to 1, so the value is already
        // limited before the cast.
        return edit(source, name, region -> region.volume = (float) value, "volume = " + value);
    }

    private static int editPriority(CommandSourceStack source, String name, int value) {
        return edit(source, name, region -> region.priority = value, "priority = " + value);
    }

    private static int editLoopStart(CommandSourceStack source, String name, double value) {
        return edit(source, name, region -> region.loop_start_seconds = value, "loop start = " + value + "s");
    }

    /**
     * A null value comes from the "loopend clear" branch and is stored as is. The confirmation
     * then reads "end of file" instead of a number.
     */
    private static int editLoopEnd(CommandSourceStack source, String name, Double value) {
        return edit(source, name, region -> region.loop_end_seconds = value, value == null ? "loop end = end of file" : "loop end = " + value + "s");
    }

    private static int editFadeIn(CommandSourceStack source, String name, double value) {
        return edit(source, name, region -> region.fade_in_seconds = value, "fade in = " + value + "s");
    }

    private static int editFadeOut(CommandSourceStack source, String name, double value) {
        return edit(source, name, region -> region.fade_out_seconds = value, "fade out = " + value + "s");
    }

    /**
     * Replaces an existing region's dimension and bounds with the caller's current selection and
     * leaves sound, volume and the other settings untouched. As with create, the selection is
     * checked before the config is read and is cleared only after the save succeeds.
     */
    private static int editBounds(CommandSourceStack source, String name) {
        try {
            ServerPlayer player = source.getPlayerOrException();
            RegionMusicSelections.Selection selection = RegionMusicSelections.getSelection(player.getUUID());
            if (selection == null || !selection.complete()) {
                source.sendFailure(Component.literal("Select two corners first with the MusicRegionWand."));
                return 0;
            }
            RegionMusicConfig.RegionMusicConfigData data = RegionMusicConfig.copyCurrent();
            RegionMusicConfig.RegionDefinition region = findMutable(data, name);
            if (region == null) {
                source.sendFailure(Component.literal("No Region Music region named '" + name + "'."));
                return 0;
            }
            BlockPos a = selection.first();
            BlockPos b = selection.second();
            // The dimension is overwritten too, so a region can be moved to another dimension by
            // selecting corners there.
            region.dimension = selection.dimension().toString();
            region.min_x = Math.min(a.getX(), b.getX());
            region.min_y = Math.min(a.getY(), b.getY());
            region.min_z = Math.min(a.getZ(), b.getZ());
            region.max_x = Math.max(a.getX(), b.getX());
            region.max_y = Math.max(a.getY(), b.getY());
            region.max_z = Math.max(a.getZ(), b.getZ());
            if (!persistAndSync(source, data)) {
                return 0;
            }
            RegionMusicSelections.clear(player.getUUID());
            source.sendSuccess(() -> Component.literal("Updated bounds for music region '" + name + "'."), true);
            return 1;
        } catch (Exception ex) {
            source.sendFailure(Component.literal("This command must be run by a player."));
            return 0;
        }
    }

    // Applies a single field change to a mutable copy of a region.
    @FunctionalInterface
    private interface RegionEditor {
        /**
         * Called once, only after the named region has been found, and before the data is saved
         * and broadcast.
         */
        void apply(RegionMusicConfig.RegionDefinition region);
    }

    /**
     * Shared path for single-field edits: look up the region, apply the editor, then save and
     * sync. The description only feeds the confirmation message. An unknown name fails before the
     * editor runs, so nothing is saved.
     */
    private static int edit(CommandSourceStack source, String name, RegionEditor editor, String description) {
        RegionMusicConfig.RegionMusicConfigData data = RegionMusicConfig.copyCurrent();
        RegionMusicConfig.RegionDefinition region = findMutable(data, name);
        if (region == null) {
            source.sendFailure(Component.literal("No Region Music region named '" + name + "'."));
            return 0;
        }
        // The editor changes the region object held inside data, so the change reaches
        // persistAndSync without anything being returned.
        editor.apply(region);
        if (!persistAndSync(source, data)) {
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Updated '" + name + "': " + description + "."), true);
        return 1;
    }

    /**
     * Returns the region object held in the given data, so changes to it are saved with that data.
     * A null data or a null region list yields null, as does a missing name. Null entries in the
     * list are skipped, and the first id that matches while ignoring case wins.
     */
    private static RegionMusicConfig.RegionDefinition findMutable(RegionMusicConfig.RegionMusicConfigData data, String name) {
        if (data == null || data.regions == null) {
            return null;
        }
        for (RegionMusicConfig.RegionDefinition region : data.regions) {
            if (region != null && name.equalsIgnoreCase(region.id)) {
                return region;
            }
        }
        return null;
    }

    /**
     * Saves the data and then broadcasts it to the server's clients, returning whether both steps
     * were reached. Only an IOException is caught; it is logged and reported to the caller, and
     * nothing is broadcast. Callers return 0 on false and skip their success message and selection
     * clearing.
     */
    private static boolean persistAndSync(CommandSourceStack source, RegionMusicConfig.RegionMusicConfigData data) {
        try {
            RegionMusicConfig.replaceAndSave(data);
            // The broadcast comes after the save, so clients are sent the config only once it has
            // been written.
            RegionMusicNetworking.broadcastConfig(source.getServer());
            return true;
        } catch (IOException ex) {
            RegionMusicMod.LOGGER.error("Failed to save Region Music config.", ex);
            source.sendFailure(Component.literal("Failed to save Region Music config: " + ex.getMessage()));
            return false;
        }
    }
}
