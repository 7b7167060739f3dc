// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.SwappedByteBuf;

import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import net.minecraft.resources.ResourceLocation;

/** A ByteBuf view sharing the source's bytes and indices, with Minecraft's encodings on top. */
@SuppressWarnings("deprecation")
public class FriendlyByteBuf extends SwappedByteBuf {
    private static final int MAX_STRING_LENGTH = 32767;

    public FriendlyByteBuf(ByteBuf source) {
        // Netty's public delegating buffer swaps the byte order, so it wraps a little-endian view of
        // the source: the two swaps cancel and every call reaches the source in big-endian order.
        super(source.order(ByteOrder.LITTLE_ENDIAN));
    }

    // writeVarInt: 7 bits per byte, low bits first, high bit set while more follow
    public FriendlyByteBuf m_130130_(int value) {
        while ((value & -128) != 0) {
            writeByte(value & 127 | 128);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    // writeVarLong
    public FriendlyByteBuf m_130103_(long value) {
        while ((value & -128L) != 0L) {
            writeByte((int) (value & 127) | 128);
            value >>>= 7;
        }
        writeByte((int) value);
        return this;
    }

    // readVarInt
    public int m_130242_() {
        int value = 0;
        for (int count = 0; ; count++) {
            if (count == 5) throw new IllegalStateException("VarInt too big");
            byte next = readByte();
            value |= (next & 127) << count * 7;
            if ((next & 128) == 0) return value;
        }
    }

    // readVarLong
    public long m_130258_() {
        long value = 0;
        for (int count = 0; ; count++) {
            if (count == 10) throw new IllegalStateException("VarLong too big");
            byte next = readByte();
            value |= (long) (next & 127) << count * 7;
            if ((next & 128) == 0) return value;
        }
    }

    // writeUtf: var-int byte length, then UTF-8 bytes; at most 32767 chars
    public FriendlyByteBuf m_130070_(String text) {
        if (text.length() > MAX_STRING_LENGTH) {
            throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + MAX_STRING_LENGTH + ")");
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        m_130130_(bytes.length);
        writeBytes(bytes);
        return this;
    }

    // readUtf
    public String m_130277_() {
        int length = m_130242_();
        if (length < 0 || length > MAX_STRING_LENGTH * 3) {
            throw new IllegalStateException("Encoded string length " + length + " outside 0.." + MAX_STRING_LENGTH * 3);
        }
        if (length > readableBytes()) throw new IllegalStateException("Encoded string longer than the buffer");
        String text = toString(readerIndex(), length, StandardCharsets.UTF_8);
        skipBytes(length);
        if (text.length() > MAX_STRING_LENGTH) {
            throw new IllegalStateException("String too big (was " + text.length() + " characters, max " + MAX_STRING_LENGTH + ")");
        }
        return text;
    }

    // writeResourceLocation
    public FriendlyByteBuf m_130085_(ResourceLocation location) {
        return m_130070_(location.toString());
    }

    // readResourceLocation
    public ResourceLocation m_130281_() {
        return new ResourceLocation(m_130277_());
    }
}
