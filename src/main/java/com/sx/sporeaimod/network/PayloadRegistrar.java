/*
 * Carries every payload as a single Forge message, index 0, whose bytes are the payload's type id
 * followed by that type's codec output. playToServer and playToClient fill a static table keyed by
 * id, so a type must be registered before any of its payloads is encoded or decoded. On receipt
 * the table picks the handler for the direction the packet arrived from.
 */
package com.sx.sporeaimod.network;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Registers payload types on one Forge channel. Every payload travels in a {@link Packet} that
 * names its type, so one type can have a handler on each side.
 */
public final class PayloadRegistrar {
    /**
     * Client and server each accept only version "1" from the other side.
     */
    static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("spore_ai", "payloads"), () -> "1", "1"::equals, "1"::equals);
    /**
     * Static, so every registrar instance shares this one table.
     */
    private static final Map<ResourceLocation, Handlers<?>> TYPES = new ConcurrentHashMap<>();

    record Packet(CustomPacketPayload payload) {}

    public record Context(NetworkEvent.Context network) {
        public void enqueueWork(Runnable work) { network.enqueueWork(work); }

        /** The sending player on the server; null on the client. */
        public Player player() { return network.getSender(); }
    }

    private static final class Handlers<T extends CustomPacketPayload> {
        final StreamCodec<FriendlyByteBuf, T> codec;
        BiConsumer<T, Context> toServer;
        BiConsumer<T, Context> toClient;

        Handlers(StreamCodec<FriendlyByteBuf, T> codec) { this.codec = codec; }
    }

    public PayloadRegistrar() {
        CHANNEL.registerMessage(0, Packet.class, PayloadRegistrar::encode, PayloadRegistrar::decode, PayloadRegistrar::handle);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<FriendlyByteBuf, T> codec, BiConsumer<T, Context> handler) {
        handlers(type, codec).toServer = handler;
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<FriendlyByteBuf, T> codec, BiConsumer<T, Context> handler) {
        handlers(type, codec).toClient = handler;
        return this;
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> Handlers<T> handlers(CustomPacketPayload.Type<T> type,
            StreamCodec<FriendlyByteBuf, T> codec) {
        // computeIfAbsent keeps the codec from the first registration of an id, so registering the
        // other direction reuses that entry and ignores the codec passed in the later call.
        return (Handlers<T>) TYPES.computeIfAbsent(type.id(), ignored -> new Handlers<>(codec));
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void encode(Packet packet, FriendlyByteBuf buffer) {
        ResourceLocation id = packet.payload().type().id();
        // The id goes ahead of the payload bytes so that decode can find the codec before reading
        // anything else; encode needs the type to be registered already.
        buffer.m_130070_(id.toString());
        ((Handlers<T>) TYPES.get(id)).codec.encode(buffer, (T) packet.payload());
    }

    private static Packet decode(FriendlyByteBuf buffer) {
        // Splits at the first colon back into namespace and path, as the id's toString wrote them;
        // an unknown id throws instead of yielding a packet.
        String[] id = buffer.m_130277_().split(":", 2);
        Handlers<?> handlers = TYPES.get(new ResourceLocation(id[0], id[1]));
        if (handlers == null) throw new IllegalArgumentException("unknown payload " + id[0] + ":" + id[1]);
        return new Packet(handlers.codec.decode(buffer));
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void handle(Packet packet, Supplier<NetworkEvent.Context> context) {
        Handlers<T> handlers = (Handlers<T>) TYPES.get(packet.payload().type().id());
        // A type registered for only one direction has its packets from the other direction
        // dropped, yet they are still marked handled. Handlers are called directly here, so
        // game-state work should go through Context.enqueueWork.
        BiConsumer<T, Context> handler = context.get().getDirection() == NetworkDirection.PLAY_TO_SERVER
                ? handlers.toServer : handlers.toClient;
        if (handler != null) handler.accept((T) packet.payload(), new Context(context.get()));
        context.get().setPacketHandled(true);
    }
}
