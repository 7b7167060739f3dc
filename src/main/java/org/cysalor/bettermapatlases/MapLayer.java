/*
 * Holds the block state, biome and block position of each pixel of a 128 by 128 map, plus a
 * revision counter. Pixels are indexed x + z * 128, and every instance method synchronizes on the
 * layer. set is the only method that changes an existing layer's pixels; it bumps revision and
 * stamps changedAt when something differs. load rebuilds a layer through set, and save writes a
 * palette-compressed NBT form that describe also hashes.
 */
package org.cysalor.bettermapatlases;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

/** Per-pixel block, biome and position data for one map. A null state marks an unknown gap. */
public final class MapLayer {
    public static final int SIZE = 128 * 128;
    public static final String TAG = "accurate_maps";

    private final BlockState[] states = new BlockState[SIZE];
    private final ResourceLocation[] biomes = new ResourceLocation[SIZE];
    private final long[] positions = new long[SIZE];
    /**
     * Revision at which each pixel last changed; it stays 0 until set changes that pixel.
     */
    private final long[] changedAt = new long[SIZE];
    private long revision;

    public synchronized long revision() { return revision; }

    public synchronized BlockState state(int index) { return states[index]; }
    public synchronized ResourceLocation biome(int index) { return biomes[index]; }
    public synchronized long position(int index) { return positions[index]; }
    public synchronized long changedAt(int index) { return changedAt[index]; }

    public synchronized boolean set(int index, BlockState state, ResourceLocation biome, long pos) {
        // A state for which m_60795_ is true is stored as a gap, and a gap always has a null biome
        // and position 0, so equal gaps compare equal below.
        if (state != null && state.m_60795_()) state = null;
        if (state == null) { biome = null; pos = 0L; }
        // Unchanged input returns false and leaves revision alone; on a fresh layer two differing
        // sets give changedAt 1 and 2 and revision 2.
        if (this.states[index] == state && Objects.equals(this.biomes[index], biome) &&
            this.positions[index] == pos) return false;
        this.states[index] = state;
        this.biomes[index] = biome;
        this.positions[index] = pos;
        changedAt[index] = ++revision;
        return true;
    }

    public synchronized int validPixels() {
        int count = 0;
        for (BlockState state : states) if (state != null) count++;
        return count;
    }

    /**
     * The arrays are copied element by element, so the new layer holds the same BlockState and
     * ResourceLocation references but can be changed on its own.
     */
    public synchronized MapLayer copy() {
        MapLayer out = new MapLayer();
        System.arraycopy(states, 0, out.states, 0, SIZE);
        System.arraycopy(biomes, 0, out.biomes, 0, SIZE);
        System.arraycopy(positions, 0, out.positions, 0, SIZE);
        System.arraycopy(changedAt, 0, out.changedAt, 0, SIZE);
        out.revision = revision;
        return out;
    }

    public synchronized CompoundTag save() {
        CompoundTag out = new CompoundTag();
        out.m_128405_("version", 1);
        // Store palette indices instead of repeating block and biome names per pixel.
        Map<BlockState, Integer> statePalette = new LinkedHashMap<>();
        Map<ResourceLocation, Integer> biomePalette = new LinkedHashMap<>();
        int[] stateIndices = new int[SIZE];
        int[] biomeIndices = new int[SIZE];
        for (int i = 0; i < SIZE; i++) {
            // A pixel is written only when it has both a state and a biome; otherwise both of its
            // indices stay 0.
            if (states[i] == null || biomes[i] == null) continue;
            // size() is read before the insert, so indices start at 1: states A, B, A become
            // palette [A, B] and indices 1, 2, 1.
            stateIndices[i] = statePalette.computeIfAbsent(states[i],
                ignored -> statePalette.size() + 1);
            biomeIndices[i] = biomePalette.computeIfAbsent(biomes[i],
                ignored -> biomePalette.size() + 1);
        }

        ListTag stateTags = new ListTag();
        statePalette.keySet().forEach(state -> stateTags.add(NbtUtils.m_129202_(state)));
        ListTag biomeTags = new ListTag();
        biomePalette.keySet().forEach(biome -> biomeTags.add(StringTag.m_129297_(
            biome.toString())));

        out.m_128365_("state_palette", stateTags);
        out.m_128365_("biome_palette", biomeTags);
        out.m_128385_("states", stateIndices); // 0 is reserved for an unknown gap.
        out.m_128385_("biomes", biomeIndices);
        // Positions are written for every pixel, gaps included; revision and changedAt are not
        // written.
        out.m_128388_("positions", positions.clone());
        return out;
    }

    public static MapLayer load(CompoundTag tag) {
        MapLayer layer = new MapLayer();
        // A version or array-length mismatch yields an empty layer rather than an error.
        if (tag.m_128451_("version") != 1) return layer;
        int[] stateIndices = tag.m_128465_("states");
        int[] biomeIndices = tag.m_128465_("biomes");
        long[] pos = tag.m_128467_("positions");
        if (stateIndices.length != SIZE || biomeIndices.length != SIZE || pos.length != SIZE) {
            return layer;
        }
        // 10 and 8 select compound and string list entries, matching how save writes the two
        // palettes.
        ListTag stateTags = tag.m_128437_("state_palette", 10);
        ListTag biomeTags = tag.m_128437_("biome_palette", 8);
        // A palette longer than 16384 entries makes the whole tag load as an empty layer.
        if (stateTags.size() > SIZE || biomeTags.size() > SIZE) return layer;
        List<BlockState> statePalette = new ArrayList<>();
        for (int i = 0; i < stateTags.size(); i++) {
            statePalette.add(NbtUtils.m_247651_(
                BuiltInRegistries.f_256975_.m_255303_(), stateTags.m_128728_(i)));
        }
        List<ResourceLocation> biomePalette = new ArrayList<>();
        for (int i = 0; i < biomeTags.size(); i++) {
            biomePalette.add(ResourceLocation.m_135820_(biomeTags.m_128778_(i)));
        }
        for (int i = 0; i < SIZE; i++) {
            int stateIndex = stateIndices[i] - 1;
            int biomeIndex = biomeIndices[i] - 1;
            // Index 0, or any index past the end of its palette, leaves that pixel a gap; going
            // through set rebuilds revision and changedAt from the restored pixels.
            if (stateIndex < 0 || stateIndex >= statePalette.size() || biomeIndex < 0 ||
                biomeIndex >= biomePalette.size() || biomePalette.get(biomeIndex) == null) continue;
            layer.set(i, statePalette.get(stateIndex), biomePalette.get(biomeIndex), pos[i]);
        }
        return layer;
    }

    public synchronized Map<String, Object> describe() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("format", 1);
        out.put("validPixels", validPixels());
        out.put("revision", revision);
        out.put("statePaletteSize", Arrays.stream(states)
            .filter(Objects::nonNull).distinct().count());
        out.put("biomePaletteSize", Arrays.stream(biomes)
            .filter(Objects::nonNull).distinct().count());
        // The hash covers the full saved form, so each call rebuilds the palettes, and the hash
        // depends on palette order and on positions.
        out.put("contentHash", save().hashCode());
        return out;
    }

    public synchronized Map<String, Object> pixel(int x, int z) {
        if (x < 0 || z < 0 || x >= 128 || z >= 128) {
            throw new IllegalArgumentException("Pixel outside map");
        }
        int i = x + z * 128;
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("state", String.valueOf(states[i]));
        out.put("biome", String.valueOf(biomes[i]));
        // A position is reported only for pixels that are not gaps.
        out.put("position", states[i] == null ? null : BlockPos.m_122022_(positions[i]).m_123344_());
        return out;
    }
}
