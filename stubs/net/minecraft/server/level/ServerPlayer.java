// Stand-in for Minecraft's ServerPlayer: a player on the server with its connection, place, inventory and chat.
package net.minecraft.server.level;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import java.util.UUID;

public class ServerPlayer extends Player {
    public final ServerGamePacketListenerImpl connection;
    private final MinecraftServer server;
    private final UUID uuid;
    private final int permissionLevel;
    private final Inventory inventory = new Inventory();
    private Level level;
    private BlockPos position;

    public ServerPlayer(MinecraftServer server, UUID uuid, int permissionLevel, ServerGamePacketListenerImpl connection,
                        Level level, BlockPos position) {
        this.server = server;
        this.uuid = uuid;
        this.permissionLevel = permissionLevel;
        this.connection = connection;
        this.level = level;
        this.position = position;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Level level() {
        return level;
    }

    public BlockPos blockPosition() {
        return position;
    }

    public void teleportTo(Level level, BlockPos position) {
        this.level = level;
        this.position = position;
    }

    public Inventory getInventory() {
        return inventory;
    }

    /**
     * The hand is ignored and both hands give the selected slot, unlike Minecraft, where the off
     * hand gives the off-hand item.
     */
    public ItemStack getItemInHand(InteractionHand hand) {
        return inventory.getSelected();
    }

    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }

    /**
     * Only prints the stack, unlike Minecraft, which spawns an item entity; throwRandomly is
     * ignored.
     */
    public void drop(ItemStack stack, boolean throwRandomly) {
        System.out.println("[world] " + stack + " dropped at " + position.getX() + " " + position.getY() + " " + position.getZ());
    }

    public void sendSystemMessage(Component message) {
        System.out.println("[chat] " + message.getString());
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this, permissionLevel);
    }
}
