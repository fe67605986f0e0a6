/*
 * Lets players with permission level 2 mark the two corners of a selection by right-clicking
 * blocks with a tagged iron shovel, keeping one pending selection per player in memory. The wand
 * is recognized by item type plus a boolean marker in its custom data, so an ordinary renamed iron
 * shovel does not count. Clicks alternate between the first and second corner, and callers read
 * the result through getSelection and remove it with clear.
 */
package com.example.regionmusic;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class RegionMusicSelections {
    private static final String WAND_MARKER = "regionmusic_wand";
    private static final Map<UUID, Selection> SELECTIONS = new ConcurrentHashMap<>();

    private RegionMusicSelections() {
    }

    public static ItemStack createWand() {
        ItemStack wand = new ItemStack(Items.IRON_SHOVEL);
        wand.set(DataComponents.CUSTOM_NAME, Component.literal("MusicRegionWand"));
        // The custom-data marker, not the display name, is what isWand checks.
        CustomData.update(DataComponents.CUSTOM_DATA, wand, tag -> tag.putBoolean(WAND_MARKER, true));
        return wand;
    }

    public static boolean isWand(ItemStack stack) {
        if (stack == null || stack.isEmpty() || !stack.is(Items.IRON_SHOVEL)) {
            return false;
        }

        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) {
            return false;
        }

        // A tag without the marker reads as false, so a shovel carrying other custom data is not a
        // wand.
        CompoundTag tag = data.copyTag();
        return tag.getBoolean(WAND_MARKER);
    }

    public static Selection getSelection(UUID playerId) {
        return SELECTIONS.get(playerId);
    }

    public static void clear(UUID playerId) {
        SELECTIONS.remove(playerId);
    }

    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // The event can fire once per hand; handling only the main hand stops one click from
        // setting both corners.
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }

        if (!player.hasPermissions(2)) {
            return;
        }

        ItemStack held = player.getItemInHand(event.getHand());
        if (!isWand(held)) {
            return;
        }

        ResourceLocation dimension = player.level().dimension().location();
        BlockPos clicked = event.getPos().immutable();
        Selection current = SELECTIONS.get(player.getUUID());

        // A new first corner is started when there is no selection, when the last one is complete,
        // or when the player changed dimension; for example, clicks on A, B, C give first A, then
        // A and B, then C alone.
        if (current == null || current.second() != null || !current.dimension().equals(dimension)) {
            Selection next = new Selection(dimension, clicked, null);
            SELECTIONS.put(player.getUUID(), next);
            player.sendSystemMessage(Component.literal(
                    "Region Music: Position 1 set to " + clicked.getX() + ", " + clicked.getY() + ", " + clicked.getZ()
            ));
        } else {
            Selection next = new Selection(dimension, current.first(), clicked);
            SELECTIONS.put(player.getUUID(), next);
            player.sendSystemMessage(Component.literal(
                    "Region Music: Position 2 set to " + clicked.getX() + ", " + clicked.getY() + ", " + clicked.getZ()
                            + ". Use /regionmusic create <name> <sound>."
            ));
        }

        // Cancelling with SUCCESS keeps the shovel from also acting on the clicked block.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    /**
     * Both corners belong to the one dimension; second is null until the second click.
     */
    public record Selection(ResourceLocation dimension, BlockPos first, BlockPos second) {
        public boolean complete() {
            return first != null && second != null;
        }
    }
}
