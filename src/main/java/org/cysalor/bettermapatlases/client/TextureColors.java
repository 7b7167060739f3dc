/*
 * Derives a single RGB color for a block state from the textures it renders with, for painting map
 * pixels. Liquid blocks average their fluid's still texture and multiply it by the fluid tint;
 * other blocks average each upward-facing model quad, tint it through the block color handlers and
 * take the mean over quads. Per-state face lists, per-sprite averages and states that threw are
 * cached by identity until clear, which ClientMaps calls on resource reload and on login or
 * logout. shade then turns a color and a map brightness into an opaque ABGR pixel.
 */
package org.cysalor.bettermapatlases.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.extensions.common.IClientFluidTypeExtensions;
import net.minecraftforge.client.model.data.ModelData;

public final class TextureColors {
    private static final Map<BlockState, List<FaceColor>> STATES = new IdentityHashMap<>();
    private static final Map<TextureAtlasSprite, Integer> SPRITES = new IdentityHashMap<>();
    /**
     * A state whose lookup threw once makes color return null without retrying until clear.
     */
    private static final Set<BlockState> FAILED = Collections.newSetFromMap(new IdentityHashMap<>());

    private TextureColors() {
    }

    public static void clear() {
        STATES.clear();
        SPRITES.clear();
        FAILED.clear();
    }

    public static Integer color(BlockState state, BlockAndTintGetter level, BlockPos position) {
        if (FAILED.contains(state)) return null;
        try {
            // Fluid results are not stored in STATES; the tint is fetched on every call with the
            // given view and position, and only the sprite average is cached.
            if (state.m_60734_() instanceof LiquidBlock) {
                var fluid = state.m_60819_();
                var properties = IClientFluidTypeExtensions.of(fluid);
                var texture = properties.getStillTexture(fluid, level, position);
                if (texture == null) return null;

                var sprite = Minecraft.m_91087_()
                    .m_91258_(InventoryMenu.f_39692_)
                    .apply(texture);
                var base = average(sprite);
                if (base == null) return null;
                return multiply(base, properties.getTintColor(fluid, level, position));
            }

            var faces = STATES.computeIfAbsent(state, TextureColors::sampleState);
            if (faces.isEmpty()) return null;
            long red = 0;
            long green = 0;
            long blue = 0;
            for (var face : faces) {
                int tint = face.tintIndex < 0
                    ? 0xffffff
                    : Minecraft.m_91087_().m_91298_().m_92577_(state, level, position, face.tintIndex);
                // A tint of -1 is taken as white, like an untinted face, so it leaves the texture
                // color unchanged.
                if (tint == -1) tint = 0xffffff;
                // Each channel is scaled by the tint channel over 255, then averaged over faces:
                // face 0x808080 with tint 0x40ff40 gives 0x208020.
                red += (face.rgb >> 16 & 255) * (tint >> 16 & 255) / 255;
                green += (face.rgb >> 8 & 255) * (tint >> 8 & 255) / 255;
                blue += (face.rgb & 255) * (tint & 255) / 255;
            }
            return (int) (red / faces.size()) << 16 | (int) (green / faces.size()) << 8 | (int) (blue / faces.size());
        } catch (RuntimeException error) {
            FAILED.add(state);
            return null;
        }
    }

    /**
     * Same per-channel scaling as the face loop in color; the tint's top byte is ignored.
     */
    private static int multiply(int color, int tint) {
        return (color >> 16 & 255) * (tint >> 16 & 255) / 255 << 16
            | (color >> 8 & 255) * (tint >> 8 & 255) / 255 << 8
            | (color & 255) * (tint & 255) / 255;
    }

    private static List<FaceColor> sampleState(BlockState state) {
        var model = Minecraft.m_91087_().m_91289_().m_110910_(state);
        // A fixed seed makes models that choose among random variants pick the same quads on every
        // sample.
        var random = RandomSource.m_216335_(42);
        var quads = new ArrayList<>(model.getQuads(state, Direction.UP, random, ModelData.EMPTY, null));
        // Quads culled against UP come first; if there are none, unculled quads whose m_111306_ is
        // UP are used instead.
        if (quads.isEmpty()) {
            for (var quad : model.getQuads(state, null, RandomSource.m_216335_(42), ModelData.EMPTY, null)) {
                if (quad.m_111306_() == Direction.UP) quads.add(quad);
            }
        }

        var faces = new ArrayList<FaceColor>();
        for (var quad : quads) {
            var average = average(quad.m_173410_());
            // Tint index -1 marks a quad without tinting, which color then treats as white.
            if (average != null) faces.add(new FaceColor(average, quad.m_111304_() ? quad.m_111305_() : -1));
        }
        // A model with no usable top quads falls back to its particle sprite, tinted with index 0.
        if (faces.isEmpty()) {
            var average = average(model.getParticleIcon(ModelData.EMPTY));
            if (average != null) faces.add(new FaceColor(average, 0));
        }
        // An empty list is cached too, so such a state is not sampled again and color returns null
        // for it.
        return List.copyOf(faces);
    }

    // Alpha-weighted average over all unique frames, cached per sprite.
    private static Integer average(TextureAtlasSprite sprite) {
        // containsKey is checked rather than a null result of get, so a cached null from a fully
        // transparent sprite is not recomputed.
        if (SPRITES.containsKey(sprite)) return SPRITES.get(sprite);
        int width = sprite.m_245424_().m_246492_();
        int height = sprite.m_245424_().m_245330_();
        var frames = sprite.m_245424_().m_245638_().toArray();
        // With no frames listed, frame 0 is sampled.
        if (frames.length == 0) frames = new int[] {0};
        long red = 0;
        long green = 0;
        long blue = 0;
        long weight = 0;
        for (var frame : frames) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    var pixel = sprite.getPixelRGBA(frame, x, y);
                    // The packed pixel keeps red in the low byte and blue in bits 16 to 23; the
                    // sums are long because pixel counts times 255 squared can pass the int range.
                    int alpha = pixel >>> 24;
                    weight += alpha;
                    red += (pixel & 255) * alpha;
                    green += (pixel >> 8 & 255) * alpha;
                    blue += (pixel >> 16 & 255) * alpha;
                }
            }
        }
        // Fully transparent sprites give null; otherwise each channel is its alpha-weighted mean,
        // so one opaque red pixel and one transparent blue pixel average to 0xff0000.
        var result = weight == 0 ? null
            : (int) (red / weight) << 16 | (int) (green / weight) << 8 | (int) (blue / weight);
        SPRITES.put(sprite, result);
        return result;
    }

    // Applies the map brightness level and returns an opaque ABGR pixel.
    public static int shade(int color, int brightness) {
        // Brightness 0, 1 and 2 scale by 180, 220 and 255 over 255; 3 and any other value use 135.
        int factor = switch (brightness) {
            case 0 -> 180;
            case 1 -> 220;
            case 2 -> 255;
            default -> 135;
        };
        int red = (color >> 16 & 255) * factor / 255;
        int green = (color >> 8 & 255) * factor / 255;
        int blue = (color & 255) * factor / 255;
        // Red goes in the low byte and alpha is fixed at 255: 0x208020 at brightness 0 becomes
        // 0xff165a16.
        return 0xff000000 | blue << 16 | green << 8 | red;
    }

    /**
     * rgb is the averaged sprite color of one quad; tintIndex is -1 for untinted quads.
     */
    private record FaceColor(int rgb, int tintIndex) {
    }
}
