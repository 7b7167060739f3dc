/*
 * Checks that nether map heights are picked from the player, stored on each page, imported from
 * another mod's yLevel tag, and used when the page is drawn. It also checks that the mixin plugin
 * rewrites exactly one merged handler. The first test runs a real server, level and player against
 * one hand-built chunk and asserts on page pixels and diagnostics. The second test feeds synthetic
 * ASM method nodes straight into NetherCompatMixinPlugin.postApply, with no game running.
 */
package org.cysalor.bettermapatlases.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.CartographyTableMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraftforge.network.LocalConnection;

import org.cysalor.bettermapatlases.Diagnostics;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

import pepjebs.mapatlases.MapAtlasesMod;
import pepjebs.mapatlases.item.MapAtlasItem;
import pepjebs.mapatlases.utils.MapAtlasesAccessUtils;
import pepjebs.mapatlases.utils.MapDataHolder;
import pepjebs.mapatlases.utils.MapType;
import pepjebs.mapatlases.utils.Slice;

/**
 * Both tests build everything they need themselves and share no state.
 */
class NetherMapCompatTest {
    @Test
    void netherHeightsAreChosenStoredImportedAndUsedBySamplerAndBetterNetherMap() {
        // The chunk constructor needs a biome, so a registry holding one nether_wastes entry is
        // built to supply it.
        var biomes = new MappedRegistry<Biome>(Registries.f_256952_);
        var wastes = biomes.m_255290_(ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("nether_wastes")),
                new Biome());
        var server = new MinecraftServer(Thread.currentThread());
        var nether = new ServerLevel(server, Level.f_46429_, new DimensionType(true, 0, 128));
        // One loaded chunk: stone floor at y 40, red wool at y 80, a blue wool roof at y 120.
        var chunk = new LevelChunk(nether, 0, 0, wastes);
        nether.m_7726_().loadChunk(0, 0, chunk);
        // Every column of chunk (0, 0) gets the same three blocks, so any pixel over x and z 0 to
        // 15 sees the same stack.
        for (int x = 0; x < 16; x++)
            for (int z = 0; z < 16; z++) {
                chunk.m_6978_(new BlockPos(x, 40, z), Blocks.f_50069_.m_49966_(), false);
                chunk.m_6978_(new BlockPos(x, 80, z), Blocks.f_50108_.m_49966_(), false);
                chunk.m_6978_(new BlockPos(x, 120, z), Blocks.f_50105_.m_49966_(), false);
            }
        var player = new ServerPlayer(server, nether);
        // The height 64 set here is what the atlas tick picks as the slice height asserted below.
        player.m_6034_(8, 64, 8);
        var atlas = new ItemStack(MapAtlasesMod.MAP_ATLAS.get());
        MapAtlasItem.setEmptyMaps(atlas, 8);
        player.m_150109_().m_6836_(0, atlas);
        // The second argument is the flag CaveWorld passes as withMod; this player logs in with it
        // false.
        LocalConnection.login(player, false);
        try {
            // The atlas tick picks the player's layer as the initial slice; its new page keeps it.
            server.m_5705_(() -> true);
            assertEquals(Slice.of(MapType.VANILLA, 64, Level.f_46429_), MapAtlasItem.getSelectedSlice(atlas, Level.f_46429_));
            MapDataHolder page = MapAtlasItem.getMaps(atlas, nether).getAll().get(0);
            assertEquals(64, NetherMapCompat.getHeight(page.data));

            // Better Nether Map alone would draw the layer at the player's height (the red wool).
            player.m_6034_(8, 100, 8);
            ((MapItem) Items.f_42573_).m_42893_(nether, player, page.data);
            // Pixels are stored row-major, so (68, 68) is index 68 + 68 * 128; it shows world
            // column (4, 4), as the position check confirms.
            assertEquals(MapColor.STONE.m_284523_(MapColor.Brightness.NORMAL), page.data.f_77891_[68 + 68 * 128]);
            assertEquals(String.valueOf(Blocks.f_50069_.m_49966_()), Diagnostics.pixel(page.data, 68, 68).get("state"));
            assertEquals("4, 40, 4", Diagnostics.pixel(page.data, 68, 68).get("position"));

            // Better Nether Map's yLevel tag is taken over when the map is put on the table...
            ItemStack tabled = MapItem.m_42886_(nether, 1000, 0, (byte) 0, true, false);
            tabled.m_41784_().m_128405_("yLevel", 50);
            var menu = new CartographyTableMenu(0, player.m_150109_(), ContainerLevelAccess.m_39289_(nether, player.m_20183_()));
            // Putting the tagged map into slot 0 of the table is what triggers the import of its
            // yLevel value of 50.
            menu.m_38853_(0).m_5852_(tabled);
            assertEquals(50, NetherMapCompat.getHeight(MapItem.m_42853_(tabled, nether)));
            // ... and when the atlas looks the map up.
            ItemStack carried = MapItem.m_42886_(nether, 2000, 0, (byte) 0, true, false);
            carried.m_41784_().m_128405_("yLevel", 30);
            // The lookup result is ignored; the call matters only because it copies the tag's
            // height of 30 onto the map data.
            MapAtlasesAccessUtils.findMapFromItemStack(nether, carried);
            assertEquals(30, NetherMapCompat.getHeight(MapItem.m_42853_(carried, nether)));
        } finally {
            // Logout and server stop run even when an assertion fails, so the connection and
            // server are always released.
            LocalConnection.logout(player);
            server.m_7041_();
        }
    }

    private static MethodNode handler(String mixin) {
        var method = new MethodNode(Opcodes.ACC_PRIVATE, "handler",
                "(Lnet/minecraft/world/level/chunk/LevelChunk;Lnet/minecraft/world/level/levelgen/Heightmap$Types;"
                        + "IILnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/Entity;"
                        + "Lnet/minecraft/world/level/saveddata/maps/MapItemSavedData;)I", null, null);
        var merged = new AnnotationNode("Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;");
        // AnnotationNode.values alternates keys and values, so this is the single pair mixin = the
        // given name.
        merged.values = List.of("mixin", mixin);
        method.visibleAnnotations = List.of(merged);
        method.instructions.add(new InsnNode(Opcodes.ICONST_0));
        method.instructions.add(new InsnNode(Opcodes.IRETURN));
        return method;
    }

    /**
     * Wraps the handlers in an otherwise empty class node and runs the plugin's post-apply step on
     * it, as if it were the target class with BnmMapItemMixin applied.
     */
    private static void postApply(MethodNode... methods) {
        var target = new ClassNode();
        target.methods.addAll(List.of(methods));
        new NetherCompatMixinPlugin().postApply("net.minecraft.world.item.MapItem", target,
                "org.cysalor.bettermapatlases.compat.mixin.BnmMapItemMixin", null);
    }

    @Test
    void pluginPatchesExactlyOneBetterNetherMapHandler() {
        String bnm = "com.syric.betternethermap.mixin.MixinMapItem";
        var patched = handler(bnm);
        postApply(patched, handler("some.other.mixin.MapItemMixin"));
        // Only the named handler is patched; its new first instruction reads local 5, the Level
        // parameter.
        assertEquals(5, assertInstanceOf(VarInsnNode.class, patched.instructions.getFirst()).var);

        // Both no match and two matches are refused with IllegalStateException, so the plugin
        // needs exactly one matching handler.
        assertThrows(IllegalStateException.class, () -> postApply(handler("some.other.mixin.MapItemMixin")));
        assertThrows(IllegalStateException.class, () -> postApply(handler(bnm), handler(bnm)));
    }
}
