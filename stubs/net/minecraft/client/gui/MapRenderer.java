// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.client.gui;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.joml.Matrix4f;

// Keeps one 128 x 128 texture per map id and refreshes it from the map colours when needed.
public class MapRenderer implements AutoCloseable {
    private final Map<Integer, MapInstance> maps = new HashMap<>();

    public void render(PoseStack pose, MultiBufferSource buffers, int id, MapItemSavedData data, boolean active,
            int light) {
        MapInstance instance = maps.computeIfAbsent(id, key -> new MapInstance(key, data));
        instance.replaceMapData(data);
        instance.m_93291_(pose, buffers, active, light);
    }

    // The texture drawn for a map id, as the texture manager hands it out; null before its first
    // render.
    public DynamicTexture texture(int id) {
        MapInstance instance = maps.get(id);
        return instance == null ? null : instance.texture;
    }

    @Override
    public void close() {
        maps.values().forEach(MapInstance::close);
        maps.clear();
    }

    private static void vertex(VertexConsumer vertices, Matrix4f matrix, float x, float y, int light) {
        vertices.m_252986_(matrix, x, y, -0.01F).m_6122_(255, 255, 255, 255).m_7421_(x / 128.0F, y / 128.0F)
                .m_85969_(light).m_5752_();
    }

    class MapInstance implements AutoCloseable {
        private MapItemSavedData f_93280_;
        private final DynamicTexture texture;
        private final RenderType renderType;
        private boolean f_182565_ = true;

        MapInstance(int id, MapItemSavedData data) {
            this.f_93280_ = data;
            this.texture = new DynamicTexture(128, 128, true);
            this.renderType = RenderType.m_110497_(new ResourceLocation("map/" + id));
        }

        void replaceMapData(MapItemSavedData data) {
            if (data != f_93280_) f_182565_ = true;
            f_93280_ = data;
        }

        // mixin target: updateTexture
        private void m_93290_() {
            for (int y = 0; y < 128; y++) {
                for (int x = 0; x < 128; x++) {
                    texture.m_117991_().m_84988_(x, y, MapColor.m_284315_(f_93280_.f_77891_[x + y * 128]));
                }
            }
            texture.m_117985_();
        }

        // Draws the map as one quad from (0, 0) to (128, 128); map decorations are not drawn here.
        // mixin target: draw
        void m_93291_(PoseStack pose, MultiBufferSource buffers, boolean active, int light) {
            if (f_182565_) {
                m_93290_();
                f_182565_ = false;
            }
            Matrix4f matrix = pose.m_85850_().m_252922_();
            VertexConsumer vertices = buffers.m_6299_(renderType);
            vertex(vertices, matrix, 0.0F, 128.0F, light);
            vertex(vertices, matrix, 128.0F, 128.0F, light);
            vertex(vertices, matrix, 128.0F, 0.0F, light);
            vertex(vertices, matrix, 0.0F, 0.0F, light);
        }

        @Override
        public void close() {
            texture.close();
        }
    }
}
