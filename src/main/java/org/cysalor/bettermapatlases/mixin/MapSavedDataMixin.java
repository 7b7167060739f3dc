/*
 * Attaches a lazily created MapLayer to each MapItemSavedData and keeps it in step with the map's
 * own lifecycle. Before save and before locked run, pending DeferredMapSamples for this map are
 * flushed, so the RETURN injectors that write or copy the layer see current data. The layer is
 * read from and written to an "accurate_maps" compound beside the map's own NBT. A locked copy
 * receives its own copy of the layer. Each setColor invalidates that pixel in MapSampler, and each
 * update packet built for a server player also triggers MapNetwork.sync.
 */
package org.cysalor.bettermapatlases.mixin;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.cysalor.bettermapatlases.DeferredMapSamples;
import org.cysalor.bettermapatlases.MapLayer;
import org.cysalor.bettermapatlases.MapLayerAccess;
import org.cysalor.bettermapatlases.MapNetwork;
import org.cysalor.bettermapatlases.MapSampler;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MapItemSavedData.class)
public abstract class MapSavedDataMixin implements MapLayerAccess {
    /**
     * Stays null until a caller asks with create=true or a saved layer is loaded; while null, save
     * writes no "accurate_maps" entry and locked copies get no layer.
     */
    @Unique
    private MapLayer accurateMaps$layer;

    /**
     * Synchronized so two threads asking with create=true cannot each build a separate layer; with
     * create=false a missing layer is returned as null.
     */
    @Override
    public synchronized MapLayer accurateMaps$getLayer(boolean create) {
        if (accurateMaps$layer == null && create) {
            accurateMaps$layer = new MapLayer();
        }
        return accurateMaps$layer;
    }

    @Override
    public synchronized void accurateMaps$setLayer(MapLayer layer) {
        accurateMaps$layer = layer;
    }

    /**
     * Runs before the RETURN injector on save, so deferred samples are flushed into the layer
     * before it is serialized.
     */
    @Inject(method = "save", at = @At("HEAD"))
    private void accurateMaps$flushSave(CompoundTag tag, CallbackInfoReturnable<CompoundTag> callback) {
        DeferredMapSamples.flush((MapItemSavedData) (Object) this);
    }

    /**
     * Flushes before locked builds its copy, so the layer copied at RETURN already holds the
     * deferred samples.
     */
    @Inject(method = "locked", at = @At("HEAD"))
    private void accurateMaps$flushLock(CallbackInfoReturnable<MapItemSavedData> callback) {
        DeferredMapSamples.flush((MapItemSavedData) (Object) this);
    }

    /**
     * Static because load is static, so the layer is attached to the returned map object rather
     * than to this.
     */
    @Inject(method = "load", at = @At("RETURN"))
    private static void accurateMaps$load(CompoundTag tag, CallbackInfoReturnable<MapItemSavedData> callback) {
        // 10 is the compound tag type
        if (tag.m_128425_("accurate_maps", 10)) {
            ((MapLayerAccess)callback.getReturnValue()).accurateMaps$setLayer(
                    MapLayer.load(tag.m_128469_("accurate_maps")));
        }
    }

    @Inject(method = "save", at = @At("RETURN"))
    private void accurateMaps$save(CompoundTag tag, CallbackInfoReturnable<CompoundTag> callback) {
        if (accurateMaps$layer != null) {
            callback.getReturnValue().m_128365_("accurate_maps", accurateMaps$layer.save());
        }
    }

    /**
     * The locked map gets copy() of the layer rather than this same instance.
     */
    @Inject(method = "locked", at = @At("RETURN"))
    private void accurateMaps$lock(CallbackInfoReturnable<MapItemSavedData> callback) {
        if (accurateMaps$layer != null) {
            ((MapLayerAccess)callback.getReturnValue()).accurateMaps$setLayer(accurateMaps$layer.copy());
        }
    }

    /**
     * At HEAD, the sampled value at x, z is invalidated on every setColor call, before the new
     * color is written.
     */
    @Inject(method = "setColor", at = @At("HEAD"))
    private void accurateMaps$invalidate(int x, int z, byte color, CallbackInfo callback) {
        MapSampler.invalidate((MapItemSavedData) (Object) this, x, z);
    }

    /**
     * The vanilla packet is returned unchanged; the extra sync runs only when the player is a
     * ServerPlayer.
     */
    @Inject(method = "getUpdatePacket", at = @At("RETURN"))
    private void accurateMaps$sync(int id, Player player, CallbackInfoReturnable<Packet<?>> callback) {
        if (player instanceof ServerPlayer serverPlayer) {
            MapNetwork.sync(id, serverPlayer, (MapItemSavedData) (Object) this);
        }
    }
}
