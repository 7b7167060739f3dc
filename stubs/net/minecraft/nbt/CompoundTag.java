// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/** Named tags; getters return the type's default (0, "", empty) when a key is absent or of another type. */
public class CompoundTag implements Tag {
    private static final Pattern SIMPLE_KEY = Pattern.compile("[A-Za-z0-9._+-]+");
    private final Map<String, Tag> tags = new HashMap<>();

    public CompoundTag() {
    }

    @Override
    public void m_6434_(DataOutput output) throws IOException {
        for (Map.Entry<String, Tag> entry : tags.entrySet()) {
            output.writeByte(entry.getValue().m_7060_());
            output.writeUTF(entry.getKey());
            entry.getValue().m_6434_(output);
        }
        output.writeByte(0);
    }

    @Override
    public byte m_7060_() {
        return TAG_COMPOUND;
    }

    // getAllKeys: a live view
    public Set<String> m_128431_() {
        return tags.keySet();
    }

    // size
    public int m_128440_() {
        return tags.size();
    }

    // put: returns the tag previously under the key
    public Tag m_128365_(String key, Tag tag) {
        return tags.put(key, tag);
    }

    // putByte
    public void m_128344_(String key, byte value) {
        tags.put(key, new ByteTag(value));
    }

    // putInt
    public void m_128405_(String key, int value) {
        tags.put(key, new IntTag(value));
    }

    // putLong
    public void m_128356_(String key, long value) {
        tags.put(key, new LongTag(value));
    }

    // putString
    public void m_128359_(String key, String value) {
        tags.put(key, StringTag.m_129297_(value));
    }

    // putByteArray: the array is stored, not copied
    public void m_128382_(String key, byte[] value) {
        tags.put(key, new ByteArrayTag(value));
    }

    // putIntArray: the array is stored, not copied
    public void m_128385_(String key, int[] value) {
        tags.put(key, new IntArrayTag(value));
    }

    // putLongArray: the array is stored, not copied
    public void m_128388_(String key, long[] value) {
        tags.put(key, new LongArrayTag(value));
    }

    // putBoolean
    public void m_128379_(String key, boolean value) {
        m_128344_(key, (byte) (value ? 1 : 0));
    }

    // get
    public Tag m_128423_(String key) {
        return tags.get(key);
    }

    // contains
    public boolean m_128441_(String key) {
        return tags.containsKey(key);
    }

    // contains(key, type): type 99 matches any numeric tag
    public boolean m_128425_(String key, int type) {
        Tag tag = tags.get(key);
        if (tag == null) return false;
        int id = tag.m_7060_();
        return id == type || type == TAG_ANY_NUMERIC && tag instanceof NumericTag;
    }

    // getByte
    public byte m_128445_(String key) {
        return tags.get(key) instanceof NumericTag tag ? tag.m_7063_() : 0;
    }

    // getInt
    public int m_128451_(String key) {
        return tags.get(key) instanceof NumericTag tag ? tag.m_7047_() : 0;
    }

    // getLong
    public long m_128454_(String key) {
        return tags.get(key) instanceof NumericTag tag ? tag.m_7046_() : 0L;
    }

    // getBoolean
    public boolean m_128471_(String key) {
        return m_128445_(key) != 0;
    }

    // getString
    public String m_128461_(String key) {
        return tags.get(key) instanceof StringTag tag ? tag.m_7916_() : "";
    }

    // getByteArray: the stored array itself
    public byte[] m_128463_(String key) {
        return tags.get(key) instanceof ByteArrayTag tag ? tag.data : new byte[0];
    }

    // getIntArray: the stored array itself
    public int[] m_128465_(String key) {
        return tags.get(key) instanceof IntArrayTag tag ? tag.data : new int[0];
    }

    // getLongArray: the stored array itself
    public long[] m_128467_(String key) {
        return tags.get(key) instanceof LongArrayTag tag ? tag.data : new long[0];
    }

    // getCompound: the stored compound itself, or a new empty one
    public CompoundTag m_128469_(String key) {
        return tags.get(key) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    // getList: the stored list when it is empty or holds the given type, else a new empty list
    public ListTag m_128437_(String key, int type) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.m_7264_() == type)) {
            return list;
        }
        return new ListTag();
    }

    // remove
    public void m_128473_(String key) {
        tags.remove(key);
    }

    @Override
    public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, tag) -> copy.tags.put(key, tag.m_6426_()));
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof CompoundTag tag && tags.equals(tag.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        List<String> keys = new ArrayList<>(tags.keySet());
        Collections.sort(keys);
        StringBuilder out = new StringBuilder("{");
        for (String key : keys) {
            if (out.length() > 1) out.append(',');
            out.append(SIMPLE_KEY.matcher(key).matches() ? key : StringTag.quote(key));
            out.append(':').append(tags.get(key));
        }
        return out.append('}').toString();
    }
}
