/*
 * Draws atlas pin decorations as flat banner icons cut from the vanilla map icon sheet, not from
 * each decoration's own texture. register() installs BannerPinRenderer for the BannerPins factory.
 * Each renderer fixes its icon cell once, from the dye colour named in its texture. Each render
 * call then writes up to nine textured quads into the buffer of the shared BANNERS type.
 */
package org.cysalor.bettermapatlases.cartography.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.mehvahdjukaar.moonlight.api.map.client.MapDecorationClientManager;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.saveddata.maps.MapBanner;

import org.joml.Matrix4f;
import org.cysalor.bettermapatlases.cartography.BannerPins;

import pepjebs.mapatlases.integration.moonlight.PinDecorationRenderer;

// Draw Atlas pin widgets as flat banner icons from the vanilla map icon sheet.
public final class BannerPinsClient {
    /**
     * One render type bound to the map icon sheet, shared by every pin renderer.
     */
    private static final RenderType BANNERS = RenderType.m_110497_(new ResourceLocation(
            "textures/map/map_icons.png"));

    private BannerPinsClient() {}

    public static void register() {
        // Registers BannerPinRenderer, built from a decoration's texture, as the custom renderer
        // for decorations of BannerPins.FACTORY.
        MapDecorationClientManager.registerCustomRenderer(BannerPins.FACTORY,
                BannerPinRenderer::new);
    }

    private static final class BannerPinRenderer extends PinDecorationRenderer {
        private final int icon;

        private BannerPinRenderer(ResourceLocation texture) {
            super(texture);
            // Falls back to white when no colour's banner_pin_ suffix ends the texture name; the
            // first match wins.
            DyeColor selected = DyeColor.WHITE;
            for (DyeColor color : DyeColor.values()) {
                if (texture.m_135815_().endsWith("banner_pin_" + color.m_41065_())) {
                    selected = color;
                    break;
                }
            }
            // The unsigned value of a byte read from a MapBanner of the chosen colour, used below
            // as a cell index into the 16 by 16 icon sheet.
            this.icon = Byte.toUnsignedInt(
                    new MapBanner(BlockPos.f_121853_, selected, null).m_77782_().m_77853_());
        }

        @Override
        public void renderDecorationSprite(PoseStack pose,
                MultiBufferSource buffers,
                VertexConsumer ignored,
                int light,
                int index,
                int color,
                int alpha,
                boolean outline) {
            // A fully transparent pin draws nothing, not even its outline.
            if (alpha == 0) {
                return;
            }

            // The passed-in consumer is unused; vertices go to the icon sheet buffer instead.
            VertexConsumer vertices = buffers.m_6299_(BANNERS);
            // The outline is eight dark grey copies, one per neighbouring offset of 0.1 units,
            // shifted 0.001 in z and drawn before the coloured quad.
            if (outline) {
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dy = -1; dy <= 1; dy++) {
                        if (dx == 0 && dy == 0) {
                            continue;
                        }
                        pose.m_85836_();
                        pose.m_85837_(dx * 0.1, dy * 0.1, 0.001);
                        quad(pose.m_85850_().m_252922_(),
                                vertices,
                                light,
                                index,
                                0xFF202020,
                                alpha);
                        pose.m_85849_();
                    }
                }
            }
            quad(pose.m_85850_().m_252922_(), vertices, light, index, color, alpha);
        }

        private void quad(Matrix4f matrix,
                VertexConsumer vertices,
                int light,
                int index,
                int color,
                int alpha) {
            // Cells are 1/16 of the sheet: icon 18 is column 2, row 1, so u runs 0.125 to 0.1875
            // and v runs 0.0625 to 0.125.
            float u0 = (icon % 16) / 16.0F;
            float v0 = (icon / 16) / 16.0F;
            float u1 = u0 + 0.0625F;
            float v1 = v0 + 0.0625F;
            int red = (color >>> 16) & 0xFF;
            int green = (color >>> 8) & 0xFF;
            int blue = color & 0xFF;
            // Each decoration index gets its own depth, e.g. index 3 gives -0.003, so overlapping
            // pins layer by index.
            float z = -index * 0.001F;

            vertices.m_252986_(matrix, -1.0F, 1.0F, z)
                    .m_6122_(red, green, blue, alpha)
                    .m_7421_(u0, v1)
                    .m_85969_(light)
                    .m_5752_();
            vertices.m_252986_(matrix, 1.0F, 1.0F, z)
                    .m_6122_(red, green, blue, alpha)
                    .m_7421_(u1, v1)
                    .m_85969_(light)
                    .m_5752_();
            vertices.m_252986_(matrix, 1.0F, -1.0F, z)
                    .m_6122_(red, green, blue, alpha)
                    .m_7421_(u1, v0)
                    .m_85969_(light)
                    .m_5752_();
            vertices.m_252986_(matrix, -1.0F, -1.0F, z)
                    .m_6122_(red, green, blue, alpha)
                    .m_7421_(u0, v0)
                    .m_85969_(light)
                    .m_5752_();
        }
    }
}
