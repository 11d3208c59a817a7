/*
 * Each payload names its Type, whose id keys its codec and handlers in PayloadRegistrar.
 */
package com.sx.sporeaimod.network;

import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

/** A message of the mod, sent through the channel of {@link PayloadRegistrar}. */
public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    record Type<T extends CustomPacketPayload>(ResourceLocation id) {}

    /**
     * Adapts an encoder and a decoder into a StreamCodec; the encoder takes the value first, so
     * encode swaps the arguments.
     */
    static <T extends CustomPacketPayload> StreamCodec<FriendlyByteBuf, T> codec(
            BiConsumer<T, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, T> decoder) {
        return new StreamCodec<>() {
            @Override public T decode(FriendlyByteBuf buffer) { return decoder.apply(buffer); }

            @Override public void encode(FriendlyByteBuf buffer, T value) { encoder.accept(value, buffer); }
        };
    }
}
