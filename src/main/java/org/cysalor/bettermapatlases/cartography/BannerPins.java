/*
 * Registers a custom map decoration type and builds per-color type ids made of "banner_pin_" and
 * the color's m_41065_ value. BannerMarker instances are made persistent in their constructor.
 * Each BannerDecoration built from a marker copies that marker's focused state. CartographyActions
 * looks up a type by these ids to create the markers it places as pins.
 */
package org.cysalor.bettermapatlases.cartography;

import net.mehvahdjukaar.moonlight.api.map.MapDataRegistry;
import net.mehvahdjukaar.moonlight.api.map.type.CustomDecorationType;
import net.mehvahdjukaar.moonlight.api.map.type.MapDecorationType;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.DyeColor;

import org.jetbrains.annotations.Nullable;

import pepjebs.mapatlases.integration.moonlight.PinDecoration;
import pepjebs.mapatlases.integration.moonlight.PinMarker;

public final class BannerPins {

    public static final ResourceLocation FACTORY =
            new ResourceLocation("better_map_atlases", "banner_pin");

    /**
     * Guards register so that repeated calls register FACTORY only on the first call.
     */
    private static boolean registered;

    private BannerPins() {}

    public static void register() {
        if (registered) return;
        registered = true;

        MapDataRegistry.registerCustomType(FACTORY,
                () -> CustomDecorationType.simple(BannerMarker::new, BannerDecoration::new));
    }

    public static ResourceLocation id(DyeColor color) {
        return new ResourceLocation(FACTORY.m_135827_(), "banner_pin_" + color.m_41065_());
    }

    public static final class BannerMarker extends PinMarker {

        public BannerMarker(MapDecorationType<PinDecoration, ?> type) {
            super(type);
            setPersistent(true);
        }

        @Nullable
        @Override
        public PinDecoration doCreateDecoration(byte originX, byte originZ, byte rotation) {
            BannerDecoration decoration = new BannerDecoration(this, originX, originZ, rotation, getName());
            // Copies the marker's focus onto the new decoration, and forceFocused writes the same
            // value back to the marker.
            decoration.forceFocused(isFocused());
            return decoration;
        }
    }

    public static final class BannerDecoration extends PinDecoration {

        private boolean focused;

        public BannerDecoration(PinMarker marker, byte x, byte y, byte rotation, @Nullable Component name) {
            super(marker, x, y, rotation, name);
        }

        /**
         * The buffer constructor does not set focused, so a decoration built this way starts
         * unfocused.
         */
        public BannerDecoration(MapDecorationType<?, ?> type, FriendlyByteBuf buffer) {
            super(type, buffer);
        }

        public boolean isFocused() {
            return focused;
        }

        /**
         * Keeps the decoration and its marker in step; the null check skips the write-back when no
         * marker is attached.
         */
        public void forceFocused(boolean value) {
            this.focused = value;
            if (this.marker != null) {
                this.marker.setFocused(value);
            }
        }
    }
}
