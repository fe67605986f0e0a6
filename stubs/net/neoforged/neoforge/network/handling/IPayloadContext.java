// Stand-in for NeoForge's IPayloadContext: lets a payload handler run work on the receiving side's main thread.
package net.neoforged.neoforge.network.handling;

@FunctionalInterface
public interface IPayloadContext {
    void enqueueWork(Runnable task);
}
