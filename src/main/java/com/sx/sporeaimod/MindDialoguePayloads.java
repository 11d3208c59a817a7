/*
 * Carries every dialogue message in a single `Frame` payload type, telling them apart by operation
 * code. The codec writes and reads the fields in the same order. Because decoding goes through the
 * validating constructor, out-of-range frames are rejected. Server-bound frames are handed to
 * `MindDialogueTransferServer` on the server thread, and client-bound frames go to a replaceable
 * handler on the client thread.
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

/**
 * Single payload type carrying dialogue status requests, export transfer
 * frames and their acknowledgements in both directions.
 */
public final class MindDialoguePayloads {
  /**
   * Valid frames have an operation code from STATUS through ERROR, a file index from 0 to 65535, a
   * non-negative offset, and at most 8192 data bytes.
   */
  public record Frame(UUID request, UUID mind, int operation, int file, long offset, byte[] data)
      implements CustomPacketPayload {
    public static final Type<Frame> TYPE = new Type<>(
        new ResourceLocation("spore_ai", "mind_dialogue_frame"));
    public static final StreamCodec<FriendlyByteBuf, Frame> CODEC = CustomPacketPayload.codec(
        (f, b) -> { b.m_130077_(f.request); b.m_130077_(f.mind); b.m_130130_(f.operation);
          b.m_130130_(f.file); b.m_130103_(f.offset); b.m_130087_(f.data); },
        b -> new Frame(b.m_130259_(), b.m_130259_(), b.m_130242_(), b.m_130242_(),
            b.m_130258_(), b.m_130101_(8192)));

    public Frame {
      if (request == null || mind == null || operation < STATUS || operation > ERROR
          || file < 0 || file > 0xFFFF || offset < 0 || data == null
          || data.length > 8192) throw new IllegalArgumentException("invalid dialogue frame");
      // A defensive copy, so later changes to the caller's array do not alter a built frame.
      data = data.clone();
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
  }

  /**
   * The client sends 0 to 5 (requests and acknowledgements) and receives 6 to 11. The
   * constructor's range check relies on STATUS being the lowest code and ERROR the highest.
   */
  public static final int STATUS = 0;
  public static final int EXPORT = 1;
  public static final int CANCEL = 2;
  public static final int ACK_HEADER = 3;
  public static final int ACK_DATA = 4;
  public static final int ACK_FILE = 5;
  public static final int INFO = 6;
  public static final int HEADER = 7;
  public static final int DATA = 8;
  public static final int END_FILE = 9;
  public static final int COMPLETE = 10;
  public static final int ERROR = 11;

  /**
   * A no-op until `setClientHandler` is called, so client frames that arrive before then are
   * dropped.
   */
  private static Consumer<Frame> clientHandler = f -> {};

  private MindDialoguePayloads() {}

  public static void register(PayloadRegistrar registrar) {
    registrar.playToServer(Frame.TYPE, Frame.CODEC, (f, c) -> c.enqueueWork(() -> {
      // Frames whose sender is not a `ServerPlayer` are ignored.
      if (c.player() instanceof ServerPlayer player) MindDialogueTransferServer.receive(player, f);
    }));
    registrar.playToClient(Frame.TYPE, Frame.CODEC, (f, c) -> c.enqueueWork(() -> clientHandler.accept(f)));
  }

  public static void setClientHandler(Consumer<Frame> handler) { clientHandler = handler; }
  public static void send(Frame frame) { PacketDistributor.sendToServer(frame); }
  public static void reply(ServerPlayer player, Frame frame) { PacketDistributor.sendToPlayer(player, frame); }
}
