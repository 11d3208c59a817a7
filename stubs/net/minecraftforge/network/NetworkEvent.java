// Stand-in for Forge's network event context: work is queued on the receiving side's thread.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.server.level.ServerPlayer;

public class NetworkEvent {
    public static class Context {
        private final NetworkDirection direction;
        private final ServerPlayer sender;
        private final Executor receiver;

        public Context(NetworkDirection direction, ServerPlayer sender, Executor receiver) {
            this.direction = direction; this.sender = sender; this.receiver = receiver;
        }

        public NetworkDirection getDirection() { return direction; }

        public ServerPlayer getSender() { return sender; }

        public CompletableFuture<Void> enqueueWork(Runnable work) { return CompletableFuture.runAsync(work, receiver); }

        /**
         * Ignored here; in Forge this marks the packet as handled.
         */
        public void setPacketHandled(boolean handled) { }
    }
}
