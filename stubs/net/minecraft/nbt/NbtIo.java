// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Gzip-compressed NBT: a root compound with an empty name. Closes the stream it is given. */
public final class NbtIo {
    private static final int MAX_DEPTH = 512;

    private NbtIo() {
    }

    // writeCompressed
    public static void m_128947_(CompoundTag tag, OutputStream stream) throws IOException {
        try (DataOutputStream output = new DataOutputStream(
                new BufferedOutputStream(new GZIPOutputStream(stream)))) {
            output.writeByte(Tag.TAG_COMPOUND);
            output.writeUTF("");
            tag.m_6434_(output);
        }
    }

    // readCompressed
    public static CompoundTag m_128939_(InputStream stream) throws IOException {
        try (DataInputStream input = new DataInputStream(
                new BufferedInputStream(new GZIPInputStream(stream)))) {
            if (input.readByte() != Tag.TAG_COMPOUND) {
                throw new IOException("Root tag must be a named compound tag");
            }
            input.readUTF();
            return (CompoundTag) read(Tag.TAG_COMPOUND, input, 0);
        }
    }

    private static Tag read(int type, DataInput input, int depth) throws IOException {
        if (depth > MAX_DEPTH) throw new IOException("NBT tag nested deeper than " + MAX_DEPTH);
        switch (type) {
            case Tag.TAG_BYTE: return new ByteTag(input.readByte());
            case Tag.TAG_INT: return new IntTag(input.readInt());
            case Tag.TAG_LONG: return new LongTag(input.readLong());
            case Tag.TAG_STRING: return StringTag.m_129297_(input.readUTF());
            case Tag.TAG_BYTE_ARRAY: {
                byte[] values = new byte[length(input)];
                input.readFully(values);
                return new ByteArrayTag(values);
            }
            case Tag.TAG_INT_ARRAY: {
                int[] values = new int[length(input)];
                for (int i = 0; i < values.length; i++) values[i] = input.readInt();
                return new IntArrayTag(values);
            }
            case Tag.TAG_LONG_ARRAY: {
                long[] values = new long[length(input)];
                for (int i = 0; i < values.length; i++) values[i] = input.readLong();
                return new LongArrayTag(values);
            }
            case Tag.TAG_LIST: {
                byte elementType = input.readByte();
                int size = length(input);
                if (elementType == 0 && size > 0) throw new IOException("Missing type on ListTag");
                ListTag list = new ListTag();
                for (int i = 0; i < size; i++) list.add(read(elementType, input, depth + 1));
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag compound = new CompoundTag();
                for (byte id = input.readByte(); id != 0; id = input.readByte()) {
                    String key = input.readUTF();
                    compound.m_128365_(key, read(id, input, depth + 1));
                }
                return compound;
            }
            // Short, float and double tags, which the game reads, are rejected here with this
            // exception.
            default:
                throw new IOException("Unsupported NBT tag type " + type);
        }
    }

    private static int length(DataInput input) throws IOException {
        int length = input.readInt();
        if (length < 0) throw new IOException("Negative NBT length " + length);
        return length;
    }
}
