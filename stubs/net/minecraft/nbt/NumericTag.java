// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    // getAsLong
    public abstract long m_7046_();

    // getAsInt
    public int m_7047_() {
        return (int) m_7046_();
    }

    // getAsByte
    public byte m_7063_() {
        return (byte) m_7046_();
    }
}
