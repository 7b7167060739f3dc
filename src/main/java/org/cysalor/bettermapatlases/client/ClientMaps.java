/*
 * Keeps the client's received copies of per-map layers, keyed by map id, and uses them to repaint
 * map textures with colors taken from block textures. accept merges network updates into a
 * MapLayer and records each update's revision. overlay and pixel read the layer back, rebuild each
 * pixel's block and biome in a StoredRenderView, and ask TextureColors for its color. On resource
 * reloads, and on login or logout, the texture caches are cleared and resourceEpoch is bumped;
 * login and logout also drop the map data.
 */
package org.cysalor.bettermapatlases.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.cysalor.bettermapatlases.MapLayer;
import org.cysalor.bettermapatlases.MapNetwork;

public final class ClientMaps {
    /**
     * Each entry pairs a layer with the revision of the last update applied to it; ids with no
     * entry report revision -1.
     */
    private static final Map<Integer, Received> MAPS = new HashMap<>();
    /**
     * Grows by one each time this class clears TextureColors, so a reading that differs from an
     * earlier one means cached colors may have changed.
     */
    private static long resourceEpoch;

    private ClientMaps() {
    }

    public static void accept(MapNetwork.Update update) {
        // A reset update starts from an empty layer at revision -1, so it applies whatever its own
        // revision is; any other update needs a layer already stored for the id.
        var received = update.reset() ? new Received(new MapLayer(), -1) : MAPS.get(update.mapId());
        // Non-reset updates must be strictly newer: with revision 5 stored, an update at 5 is
        // dropped and one at 6 is applied.
        if (received == null || !update.reset() && update.revision() <= received.revision) return;

        var layer = received.layer;
        for (int index = 0; index < update.indices().length; index++) {
            // A negative biome entry means no biome; otherwise it indexes the update's palette.
            int biome = update.biomes()[index];
            layer.set(
                update.indices()[index],
                Block.m_49803_(update.states()[index]),
                biome < 0 ? null : update.palette().get(biome),
                update.positions()[index]);
        }
        // The layer was changed in place; the record is replaced only to store the new revision.
        MAPS.put(update.mapId(), new Received(layer, update.revision()));
    }

    public static long revision(int id) {
        var found = MAPS.get(id);
        return found == null ? -1 : found.revision;
    }

    public static long resourceEpoch() {
        return resourceEpoch;
    }

    public static void overlay(int id, MapItemSavedData saved, NativeImage image) {
        var received = MAPS.get(id);
        var minecraft = Minecraft.m_91087_();
        var level = minecraft.f_91073_;
        if (received == null || level == null || image == null) return;

        var layer = received.layer;
        var biomes = level.m_9598_().m_175515_(Registries.f_256952_);
        // One view is reused for every pixel; set overwrites its block, position and biome before
        // each color lookup.
        var view = new StoredRenderView(level.m_141937_(), level.m_141928_());
        // MapLayer.SIZE = 128 * 128, in row-major order. Index 300 is x = 300 & 127 = 44,
        // row 300 >> 7 = 2.
        for (int index = 0; index < MapLayer.SIZE; index++) {
            // The vanilla byte holds a color index times four plus a brightness in its low two
            // bits, so 34 is index 8 at brightness 2; pixels with index 0, or with no stored state
            // or biome, keep the vanilla color.
            if (layer.state(index) == null || (saved.f_77891_[index] & 255) / 4 == 0
                    || layer.biome(index) == null) continue;
            var biome = biomes.m_7745_(layer.biome(index));
            // Biomes are looked up by key in the level's registry; a key the registry lacks skips
            // the pixel.
            if (biome == null) continue;

            var position = BlockPos.m_122022_(layer.position(index));
            view.set(layer.state(index), position, biome);
            var color = TextureColors.color(layer.state(index), view, position);
            // A null color, from a state TextureColors can't sample, leaves the vanilla pixel in
            // place.
            if (color != null) {
                image.m_84988_(index & 127, index >> 7,
                    TextureColors.shade(color, saved.f_77891_[index] & 3));
            }
        }
    }

    public static Map<String, Object> describe(int id) {
        var received = MAPS.get(id);
        var description = new LinkedHashMap<String, Object>();
        description.put("present", received != null);
        // revision gives -1 when no layer is stored.
        description.put("revision", revision(id));
        description.put("resourceEpoch", resourceEpoch);
        description.put("layer", received == null ? null : received.layer.describe());
        return description;
    }

    public static Map<String, Object> pixel(int id, int x, int z) {
        var received = MAPS.get(id);
        var minecraft = Minecraft.m_91087_();
        var level = minecraft.f_91073_;
        if (received == null || level == null) return Map.of("present", false);

        var description = new LinkedHashMap<String, Object>(received.layer.pixel(x, z));
        // Same row-major layout as overlay: x 44, z 2 gives index 300.
        int index = x + z * 128;
        var layer = received.layer;
        if (layer.state(index) != null && layer.biome(index) != null) {
            var biome = level.m_9598_().m_175515_(Registries.f_256952_).m_7745_(layer.biome(index));
            if (biome != null) {
                var position = BlockPos.m_122022_(layer.position(index));
                var view = new StoredRenderView(level.m_141937_(), level.m_141928_());
                view.set(layer.state(index), position, biome);
                var color = TextureColors.color(layer.state(index), view, position);
                // The unshaded texture color as six hex digits; accurateAbgr below holds the
                // shaded value overlay would write for the same pixel.
                description.put("textureTintRgb", color == null ? null : "#%06x".formatted(color));
                var saved = level.m_7489_(MapItem.m_42848_(id));
                if (saved != null) {
                    description.put("vanillaByte", saved.f_77891_[index] & 255);
                    description.put("accurateAbgr", color == null ? null : "%08x".formatted(
                        TextureColors.shade(color, saved.f_77891_[index] & 3)));
                }
            }
        }
        return description;
    }

    /**
     * Drops all map layers, survey state and texture colors, so nothing received on one connection
     * carries into the next.
     */
    private static void reset() {
        MAPS.clear();
        ClientSurvey.reset();
        TextureColors.clear();
        resourceEpoch++;
    }

    private record Received(MapLayer layer, long revision) {
    }

    @Mod.EventBusSubscriber(modid = "better_map_atlases", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class ReloadEvents {
        @SubscribeEvent
        public static void register(RegisterClientReloadListenersEvent event) {
            // A resource reload keeps the map layers and only drops cached texture colors, as the
            // sprites and models they came from may have been replaced.
            event.registerReloadListener((ResourceManagerReloadListener) manager -> {
                TextureColors.clear();
                resourceEpoch++;
            });
        }
    }

    @Mod.EventBusSubscriber(modid = "better_map_atlases", value = Dist.CLIENT)
    public static final class ConnectionEvents {
        /**
         * Both logging in and logging out reset, so a switch between worlds is covered from either
         * side.
         */
        @SubscribeEvent
        public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
            reset();
        }

        @SubscribeEvent
        public static void login(ClientPlayerNetworkEvent.LoggingIn event) {
            reset();
        }
    }
}
