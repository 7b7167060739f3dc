// Stand-in for Moonlight (host code that cannot be had here); not part of the mod.
package net.mehvahdjukaar.moonlight.api.map.type;

import java.util.function.BiFunction;
import java.util.function.Function;

import net.mehvahdjukaar.moonlight.api.map.CustomMapDecoration;
import net.mehvahdjukaar.moonlight.api.map.markers.MapBlockMarker;
import net.minecraft.network.FriendlyByteBuf;

// A decoration type defined in code by a marker factory and a decoration decoder.
public final class CustomDecorationType<D extends CustomMapDecoration, M extends MapBlockMarker<D>>
        extends MapDecorationType<D, M> {
    private final Function<MapDecorationType<D, M>, M> markerFactory;
    private final BiFunction<MapDecorationType<D, M>, FriendlyByteBuf, D> decorationFactory;

    private CustomDecorationType(Function<MapDecorationType<D, M>, M> markerFactory,
            BiFunction<MapDecorationType<D, M>, FriendlyByteBuf, D> decorationFactory) {
        this.markerFactory = markerFactory;
        this.decorationFactory = decorationFactory;
    }

    public static <D extends CustomMapDecoration, M extends MapBlockMarker<D>> CustomDecorationType<D, M> simple(
            Function<MapDecorationType<D, M>, M> markerFactory,
            BiFunction<MapDecorationType<D, M>, FriendlyByteBuf, D> decorationFactory) {
        return new CustomDecorationType<>(markerFactory, decorationFactory);
    }

    @Override
    public M createEmptyMarker() {
        return markerFactory.apply(this);
    }

    @Override
    public D loadDecorationFromBuffer(FriendlyByteBuf buffer) {
        return decorationFactory.apply(this, buffer);
    }
}
