// Stand-in for the game's buffer: writes and reads the values the mod's codecs use, in the
// game's wire format (var-ints, length-prefixed arrays and UTF-8 strings).
package net.minecraft.network;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public class FriendlyByteBuf {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private byte[] in;
    private int position;

    public FriendlyByteBuf m_130077_(UUID value) {
        m_130103_(value.getMostSignificantBits());
        m_130103_(value.getLeastSignificantBits());
        return this;
    }

    public FriendlyByteBuf m_130130_(int value) { return m_130103_(value & 0xFFFFFFFFL); }

    public FriendlyByteBuf m_130103_(long value) {
        while ((value & ~0x7FL) != 0) {
            out.write((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write((int) value);
        return this;
    }

    public FriendlyByteBuf m_130087_(byte[] value) {
        m_130130_(value.length);
        out.writeBytes(value);
        return this;
    }

    public FriendlyByteBuf m_130070_(String value) { return m_130087_(value.getBytes(StandardCharsets.UTF_8)); }

    public FriendlyByteBuf writeBoolean(boolean value) { out.write(value ? 1 : 0); return this; }

    public UUID m_130259_() { return new UUID(m_130258_(), m_130258_()); }

    /**
     * The value goes through the 64-bit loop and is then cut to an int, so more than five bytes
     * are accepted; the game's buffer rejects var-ints longer than five bytes.
     */
    public int m_130242_() { return (int) m_130258_(); }

    public long m_130258_() {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 70) throw new IllegalArgumentException("VarLong too big");
            int next = readByte();
            value |= (long) (next & 0x7F) << shift;
            if ((next & 0x80) == 0) return value;
        }
    }

    public byte[] m_130101_(int maxSize) {
        int size = m_130242_();
        if (size < 0 || size > maxSize) throw new IllegalArgumentException("ByteArray with size " + size + " is bigger than allowed " + maxSize);
        if (position + size > readable().length) throw new IndexOutOfBoundsException("short buffer");
        byte[] value = Arrays.copyOfRange(in, position, position + size);
        position += size;
        return value;
    }

    public String m_130277_() { return new String(m_130101_(32767 * 3), StandardCharsets.UTF_8); }

    public boolean readBoolean() { return readByte() != 0; }

    private int readByte() {
        if (position >= readable().length) throw new IndexOutOfBoundsException("short buffer");
        return in[position++] & 0xFF;
    }

    /**
     * Reads see a copy of the bytes taken at the first read, so anything written afterwards can't
     * be read, unlike the game's buffer, where reads and writes share one buffer.
     */
    private byte[] readable() {
        if (in == null) in = out.toByteArray();
        return in;
    }
}
