// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    // nextInt
    int m_188502_();

    // create(seed)
    static RandomSource m_216335_(long seed) {
        Random random = new Random(seed);
        return random::nextInt;
    }
}
