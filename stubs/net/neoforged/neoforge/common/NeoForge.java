// Stand-in for NeoForge's NeoForge class: the game event bus (the real bus from net.neoforged:bus).
// Not final here: each start of the stand-in game builds a fresh bus, as a new game process would.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public final class NeoForge {
    public static IEventBus EVENT_BUS = BusBuilder.builder().build();

    private NeoForge() {
    }
}
