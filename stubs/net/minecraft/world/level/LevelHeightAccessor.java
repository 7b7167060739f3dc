// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    int m_141928_();

    int m_141937_();

    // One above the highest buildable y.
    default int m_151558_() {
        return m_141937_() + m_141928_();
    }
}
