/*
 * Carries the compaction screen's traffic in a single Frame type, registered for both directions.
 * On the server, a received frame runs through enqueueWork and reaches MindCompactionServer only
 * when the sender is a ServerPlayer. On the client, each frame goes to whichever handler the
 * screen installed last.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.network.CustomPacketPayload;
import com.sx.sporeaimod.network.PacketDistributor;
import com.sx.sporeaimod.network.PayloadRegistrar;
import com.sx.sporeaimod.network.StreamCodec;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** The compaction screen's requests (operation 0 status, 1 compact now, 2 switch) and the status replies (3). */
public final class MindCompactionPayloads {
    public record Frame(UUID request, UUID mind, int operation, boolean enabled, String json) implements CustomPacketPayload {
        public static final Type<Frame> TYPE = new Type<>(new ResourceLocation("spore_ai", "mind_compaction_frame"));
        /**
         * The writer and the reader must keep the same field order: request, mind, operation,
         * enabled, json.
         */
        public static final StreamCodec<FriendlyByteBuf, Frame> CODEC = CustomPacketPayload.codec(
                (f, b) -> { b.m_130077_(f.request); b.m_130077_(f.mind); b.m_130130_(f.operation);
                    b.writeBoolean(f.enabled); b.m_130070_(f.json); },
                b -> new Frame(b.m_130259_(), b.m_130259_(), b.m_130242_(), b.readBoolean(), b.m_130277_()));

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** A no-op until the screen sets one; the last call replaces it. */
    private static Consumer<Frame> clientHandler = f -> {};

    private MindCompactionPayloads() {}

    public static void register(PayloadRegistrar registrar) {
        registrar.playToServer(Frame.TYPE, Frame.CODEC, (f, c) -> c.enqueueWork(() -> {
            // Frames whose context yields no ServerPlayer are ignored.
            if (c.player() instanceof ServerPlayer player) MindCompactionServer.receive(player, f);
        }));
        // The field is read when the work runs, not when the frame is registered, so a later
        // setClientHandler takes effect at once.
        registrar.playToClient(Frame.TYPE, Frame.CODEC, (f, c) -> c.enqueueWork(() -> clientHandler.accept(f)));
    }

    public static void setClientHandler(Consumer<Frame> handler) { clientHandler = handler; }
    public static void send(Frame frame) { PacketDistributor.sendToServer(frame); }
    public static void reply(ServerPlayer player, Frame frame) { PacketDistributor.sendToPlayer(player, frame); }
}
