// Stand-in for Forge's channel: delivers each message in-process between the one client and the
// server, encoded and decoded through the registered codec; the handler runs on the sending thread
// (the network thread in the game) and its enqueued work on the receiving side's thread.
package net.minecraftforge.network.simple;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    private record Message<M>(BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {}

    private final Map<Class<?>, Message<?>> messages = new ConcurrentHashMap<>();

    /**
     * The index is ignored and messages are keyed by class, so registering a class twice keeps
     * only the last codec; Forge sends the index as the message id.
     */
    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
        messages.put(type, new Message<>(encoder, decoder, consumer));
    }

    public <M> void sendToServer(M message) {
        Minecraft client = Minecraft.m_91087_();
        ClientPacketListener connection = client == null ? null : client.m_91403_();
        if (connection == null) return;
        deliver(message, new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, connection.player,
                connection.player.f_8924_::execute));
    }

    /**
     * A message for any player other than the in-process client's own is dropped silently, where
     * Forge would send it to that player.
     */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        Minecraft client = Minecraft.m_91087_();
        ClientPacketListener connection = client == null ? null : client.m_91403_();
        if (connection == null || connection.player != target.target()) return;
        deliver(message, new NetworkEvent.Context(NetworkDirection.PLAY_TO_CLIENT, null, client::execute));
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(M message, NetworkEvent.Context context) {
        Message<M> codec = (Message<M>) messages.get(message.getClass());
        FriendlyByteBuf buffer = new FriendlyByteBuf();
        codec.encoder().accept(message, buffer);
        codec.consumer().accept(codec.decoder().apply(buffer), () -> context);
    }
}
