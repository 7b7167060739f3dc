// Stand-in for Better Nether Map (host code that cannot be had here); not part of the mod.
package com.syric.betternethermap;

import com.syric.betternethermap.config.BNMConfig;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** The height a newly made map records; UNMAPPED means an ordinary surface map. */
public final class getMapHeight {
    public static final int UNMAPPED = -1000;

    private getMapHeight() {}

    /** In a dimension with a ceiling the map shows the layer at the player's block height. */
    public static int getVanillaMapHeight(Player player, Level level) {
        return level.m_6042_().f_63856_() ? playerHeight(player, level) : UNMAPPED;
    }

    /** Alternate maps may also record the player's height elsewhere when overworld mapping is enabled. */
    public static int getAltMapHeight(ItemStack blank, Player player, Level level) {
        return level.m_6042_().f_63856_() || BNMConfig.enableOverworldMapping.get()
            ? playerHeight(player, level) : UNMAPPED;
    }

    private static int playerHeight(Player player, Level level) {
        return Mth.m_14045_(player.m_20183_().m_123342_(), level.m_141937_(), level.m_151558_() - 1);
    }
}
