// Stand-in for NeoForge's ServerStartingEvent: posted while the server starts.
package net.neoforged.neoforge.event.server;

import net.neoforged.bus.api.Event;

public class ServerStartingEvent extends Event {
}
