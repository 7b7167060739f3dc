// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.client.renderer.block;

import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

public class BlockRenderDispatcher {
    // No block models are baked here, so every state gets the missing model: no quads, no sprite.
    private static final BakedModel MISSING = new BakedModel() {
        @Override
        public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data,
                RenderType renderType) {
            return List.of();
        }

        @Override
        public TextureAtlasSprite getParticleIcon(ModelData data) {
            return null;
        }
    };

    public BakedModel m_110910_(BlockState state) {
        return MISSING;
    }
}
