/*
 * Writes a value to a buffer and reads the same value back.
 */
package com.sx.sporeaimod.network;

public interface StreamCodec<B, V> {
    V decode(B buffer);

    void encode(B buffer, V value);
}
