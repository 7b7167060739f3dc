/*
 * Declares the mod's common config and, on construction, registers that config, the networking and
 * the optional integrations. The static block builds one ForgeConfigSpec, and the rest of the code
 * reads its entries through the public value fields. The constructor registers the spec, then
 * wires modules together only when the mods they depend on are loaded. The nether-map hookup needs
 * moonlight, map_atlases and betternethermap, while the survey atlas and banner pins need only the
 * first two. Client-only hooks run only on the client dist.
 */
package org.cysalor.bettermapatlases;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;

import org.cysalor.bettermapatlases.cartography.BannerPins;
import org.cysalor.bettermapatlases.cartography.client.BannerPinsClient;
import org.cysalor.bettermapatlases.client.ClientSurvey;
import org.cysalor.bettermapatlases.compat.NetherMapCompat;
import org.cysalor.bettermapatlases.dynamic.SurveyAtlas;
import org.cysalor.bettermapatlases.dynamic.SurveyNetwork;

@Mod(BetterMapAtlases.MOD_ID)
public final class BetterMapAtlases {
    public static final String MOD_ID = "better_map_atlases";

    public static final ForgeConfigSpec COMMON;
    public static final ForgeConfigSpec.IntValue SYNC_INTERVAL;
    public static final ForgeConfigSpec.BooleanValue SURVEY_ENABLED;
    public static final ForgeConfigSpec.IntValue SURVEY_RADIUS;
    public static final ForgeConfigSpec.IntValue SURVEY_OBSERVATION_WINDOW;
    public static final ForgeConfigSpec.IntValue SURVEY_SCAN_REACH;
    public static final ForgeConfigSpec.IntValue SURVEY_COLUMNS_PER_TICK;
    public static final ForgeConfigSpec.IntValue SURVEY_BUDGET_MICROS;
    public static final ForgeConfigSpec.IntValue SURVEY_STABILITY_TICKS;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        // Default 5, range 1 to 100 ticks; this entry sits at the root of the config, outside the
        // dynamic_atlas section.
        SYNC_INTERVAL = builder
            .comment("Minimum ticks between changed map-layer updates to one player. First view is immediate.")
            .defineInRange("sync_interval_ticks", 5, 1, 100);
        // Entries defined between push and pop are nested under dynamic_atlas, so their full keys
        // read like dynamic_atlas.radius.
        builder.push("dynamic_atlas");
        SURVEY_ENABLED = builder
            .comment("Survey separate surface and cave pages in carried atlases.")
            .define("enabled", true);
        SURVEY_RADIUS = builder
            .comment("Nearby cave observation radius in blocks; only visible, loaded columns are recorded.")
            .defineInRange("radius", 32, 4, 64);
        // The upper bound equals the default, so 4 is also the largest accepted window.
        SURVEY_OBSERVATION_WINDOW = builder
            .comment("Witness window around an observed local surface; this is not the displayed cave depth.")
            .defineInRange("observation_window", 4, 1, 4);
        // Default 32, range 8 to 32; as with observation_window, the default is also the maximum.
        SURVEY_SCAN_REACH = builder
            .defineInRange("scan_reach", 32, 8, 32);
        SURVEY_COLUMNS_PER_TICK = builder
            .comment("Cave candidate limit; cheap surface columns have their own 1024 cap within the same time budget.")
            .defineInRange("columns_per_tick", 128, 8, 512);
        SURVEY_BUDGET_MICROS = builder
            .comment("Shared sampling time budget per player/tick, in microseconds.")
            .defineInRange("budget_micros", 2_000, 250, 10_000);
        // Range 0 to 20 ticks, default 6.
        SURVEY_STABILITY_TICKS = builder
            .defineInRange("view_stability_ticks", 6, 0, 20);
        builder.pop();
        COMMON = builder.build();
    }

    public BetterMapAtlases() {
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, COMMON);
        // Both network channels are registered in every case, before any optional integration is
        // checked.
        MapNetwork.register();
        SurveyNetwork.register();
        ModList mods = ModList.get();
        if (mods.isLoaded("moonlight") && mods.isLoaded("map_atlases") && mods.isLoaded("betternethermap")) {
            NetherMapCompat.register();
            // Only in this three-mod case does MapSampler get a different height source.
            MapSampler.setHeightProvider(NetherMapCompat::sampleHeight);
        }
        if (mods.isLoaded("moonlight") && mods.isLoaded("map_atlases")) {
            SurveyAtlas.register();
            BannerPins.register();
            // Automatic surveying for a player needs both the enabled switch and the survey
            // channel present on that player's side, so players without it are skipped.
            SurveyAtlas.configureAuto(player ->
                SURVEY_ENABLED.get() && SurveyNetwork.isRemotePresent(player));
            SurveyNetwork.setAtlasAccessCheck(SurveyAtlas::canAccessMap);
            // The nested supplier means the client-only classes referenced inside are reached only
            // when running on the client dist.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                BannerPinsClient.register();
                SurveyAtlas.setViewYProvider(ClientSurvey::viewY);
                ClientSurvey.setDynamicPredicate(SurveyAtlas::isDynamic);
                // Each HistoryUi method forwards its arguments unchanged to ClientSurvey, so
                // SurveyAtlas can drive the client views without referring to ClientSurvey itself.
                SurveyAtlas.configureHistoryUi(new SurveyAtlas.HistoryUi() {
                    @Override public int[] historyHeights(int[] mapIds) {
                        return ClientSurvey.historyHeights(mapIds);
                    }

                    @Override public void showHistory(ResourceKey<Level> dimension, int[] mapIds, int anchorY16) {
                        ClientSurvey.showHistory(dimension, mapIds, anchorY16);
                    }

                    @Override public void showSurface(ResourceKey<Level> dimension, int[] mapIds) {
                        ClientSurvey.showSurface(dimension, mapIds);
                    }

                    @Override public void followPlayer() {
                        ClientSurvey.followPlayer();
                    }
                });
            });
        }
    }
}
