// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.client.renderer.block;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

public class BlockRenderDispatcher {
    private final Map<Block, BakedModel> models = new HashMap<>();

    // No block models are baked and no textures loaded here: each block gets a model whose top
    // face is one untinted 16 x 16 sprite filled with a colour of its own, taken from its name.
    public BakedModel m_110910_(BlockState state) {
        synchronized (models) {
            return models.computeIfAbsent(state.m_60734_(), BlockRenderDispatcher::model);
        }
    }

    private static BakedModel model(Block block) {
        int abgr = 0xFF000000 | String.valueOf(BuiltInRegistries.f_256975_.m_7981_(block)).hashCode() & 0xFFFFFF;
        NativeImage image = new NativeImage(16, 16, true);
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) image.m_84988_(x, y, abgr);
        TextureAtlasSprite sprite = new TextureAtlasSprite(new SpriteContents(16, 16, image));
        List<BakedQuad> top = List.of(new BakedQuad(-1, Direction.UP, sprite));
        return new BakedModel() {
            @Override
            public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data,
                    RenderType renderType) {
                return side == Direction.UP ? top : List.of();
            }

            @Override
            public TextureAtlasSprite getParticleIcon(ModelData data) {
                return sprite;
            }
        };
    }
}
