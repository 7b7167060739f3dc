// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.nbt;

/** A number tag; numbers are immutable, so a copy is the tag itself. */
public abstract class NumericTag implements Tag {
    @Override
    public NumericTag m_6426_() {
        return this;
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && ((NumericTag) other).m_7046_() == m_7046_();
    }

    @Override
    public int hashCode() {
        return Long.hashCode(m_7046_());
    }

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
