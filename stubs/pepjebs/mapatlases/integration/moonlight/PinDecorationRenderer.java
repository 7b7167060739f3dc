// Stand-in for Map Atlases (host code that cannot be had here); not part of the mod.
package pepjebs.mapatlases.integration.moonlight;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.mehvahdjukaar.moonlight.api.map.client.MapDecorationRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;

/** Draws pin decorations; drawing is a no-op here. */
public class PinDecorationRenderer extends MapDecorationRenderer<PinDecoration> {
    public PinDecorationRenderer(ResourceLocation texture) {
        super(texture);
    }

    @Override
    public void renderDecorationSprite(PoseStack pose, MultiBufferSource buffers, VertexConsumer vertices,
                                       int light, int index, int color, int alpha, boolean outline) {
    }
}
