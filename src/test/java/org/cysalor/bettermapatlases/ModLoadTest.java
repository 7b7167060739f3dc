/*
 * Boots the mod in the test runtime and checks that loading wired everything up. The mod class is
 * the first loaded mod, and a common config holding the sync interval and dynamic atlas keys is
 * registered. The layer and survey channels exist, every mixin applies, map data gains both access
 * interfaces, and two custom map data types are registered with Moonlight. OptionalModsAbsentTest
 * reuses customDataTypes and expects it to be empty when Moonlight is absent.
 */
package org.cysalor.bettermapatlases;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.mehvahdjukaar.moonlight.api.map.CustomMapData;
import net.mehvahdjukaar.moonlight.api.map.MapDataRegistry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.network.NetworkRegistry;

import org.cysalor.bettermapatlases.dynamic.SurveyAccess;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.MixinEnvironment;

class ModLoadTest {
    /**
     * Collects the id of every custom map data type registered with Moonlight as a string such as
     * accurate_maps:page_kind, so tests can compare against plain string sets.
     */
    static Set<String> customDataTypes() {
        return MapDataRegistry.getCustomMapDataTypes().stream()
                .map(CustomMapData.Type::id).map(ResourceLocation::toString).collect(Collectors.toSet());
    }

    @Test
    void modLoadsThroughItsModClassWithConfigChannelsMixinsAndIntegrations() {
        assertInstanceOf(BetterMapAtlases.class, ModLoader.mods().get(0));
        ModConfig config = ModLoadingContext.get().getConfigs().get(0);
        assertEquals(ModConfig.Type.COMMON, config.getType());
        // Only containment is checked, so further keys can be added without breaking this
        // assertion.
        assertTrue(config.getSpec().getValues().keySet().containsAll(List.of("sync_interval_ticks",
                "dynamic_atlas.enabled", "dynamic_atlas.radius", "dynamic_atlas.budget_micros")));
        for (String channel : List.of("layer", "survey")) {
            assertTrue(NetworkRegistry.findChannel(new ResourceLocation(BetterMapAtlases.MOD_ID, channel)).isPresent());
        }

        // Every mixin of every config applies to its target now, or this throws.
        MixinEnvironment.getCurrentEnvironment().audit();
        // A freshly created map data object must implement both access interfaces, which shows the
        // mixins reached the vanilla class.
        MapItemSavedData map = MapItemSavedData.m_164780_(0, 0, (byte) 0, false, false, Level.f_46428_);
        assertInstanceOf(MapLayerAccess.class, map);
        assertInstanceOf(SurveyAccess.class, map);

        assertTrue(customDataTypes().containsAll(Set.of("accurate_maps:page_kind", "accurate_maps:nether_height")));
    }
}
