// Stand-in for Map Atlases (host code that cannot be had here); not part of the mod.
package pepjebs.mapatlases.client;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import pepjebs.mapatlases.utils.MapAtlasesAccessUtils;

public final class MapAtlasesClient {
    public static final ResourceLocation ATLAS_BACKGROUND_TEXTURE =
            new ResourceLocation("map_atlases", "textures/gui/screen/atlas_background.png");
    public static final ResourceLocation MAP_HUD_BACKGROUND_TEXTURE =
            new ResourceLocation("map_atlases", "textures/gui/hud/map_background.png");

    private static ItemStack currentActiveAtlas = ItemStack.f_41583_;

    private MapAtlasesClient() {}

    public static ItemStack getCurrentActiveAtlas() {
        return currentActiveAtlas;
    }

    /** Remembers the atlas the local player uses this tick. */
    public static void cachePlayerState(Player player) {
        currentActiveAtlas = MapAtlasesAccessUtils.getAtlasFromPlayerByConfig(player);
    }

    public static void setDecorationsScale(float scale) {
    }

    public static void setDecorationsTextScale(float scale) {
    }
}
