// Stand-in for Moonlight (host code that cannot be had here); not part of the mod.
package net.mehvahdjukaar.moonlight.api.map.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.mehvahdjukaar.moonlight.api.map.CustomMapDecoration;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;

// Draws decorations of one type; drawing is a no-op here.
public class MapDecorationRenderer<T extends CustomMapDecoration> {
    public MapDecorationRenderer(ResourceLocation texture) {
    }

    public void renderDecorationSprite(PoseStack pose, MultiBufferSource buffers, VertexConsumer vertices,
            int light, int index, int color, int alpha, boolean outline) {
    }
}
