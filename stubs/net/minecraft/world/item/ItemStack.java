// Stand-in for Minecraft's ItemStack: one item with its data components.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;

import java.util.HashMap;
import java.util.Map;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null);

    private final Item item;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

    public ItemStack(Item item) {
        this.item = item;
    }

    /**
     * Only a null item counts as empty in this stub, while Minecraft also treats air and a count
     * of zero or less as empty.
     */
    public boolean isEmpty() {
        return item == null;
    }

    public boolean is(Item other) {
        return item != null && item.equals(other);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) {
        return (T) components.get(type);
    }

    public <T> void set(DataComponentType<T> type, T value) {
        components.put(type, value);
    }

    @Override
    public String toString() {
        return isEmpty() ? "nothing" : get(DataComponents.CUSTOM_NAME) != null ? get(DataComponents.CUSTOM_NAME).getString() : item.id().toString();
    }
}
