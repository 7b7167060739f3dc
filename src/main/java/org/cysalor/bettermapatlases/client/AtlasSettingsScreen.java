/*
 * Builds a centered column of sliders and cycling buttons bound directly to the shared
 * AtlasHudSettings, so each change reaches the settings as it is made. m_7379_ switches back to
 * the screen this one was opened from. m_7861_ calls save(), which writes the file only when a
 * control has marked the settings dirty.
 */
package org.cysalor.bettermapatlases.client;

import java.util.Locale;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import pepjebs.mapatlases.client.Anchoring;

/** Client-only atlas UI settings shown as a list. */
public final class AtlasSettingsScreen extends Screen {

    private final Screen parent;

    public AtlasSettingsScreen(Screen parent) {
        super(Component.m_237115_("better_map_atlases.settings.title"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        AtlasHudSettings settings = AtlasHudSettings.get();
        // The column is at most 260 wide and keeps at least 12 pixels of margin on each side. Its
        // top centers a 200-pixel-tall block but stays at least 24 from the edge, and the rows
        // step by 22 pixels.
        int w = Math.min(260, this.f_96543_ - 24);
        int x = (this.f_96543_ - w) / 2;
        int y = Math.max(24, (this.f_96544_ - 200) / 2);

        // The size slider snaps to steps of 8 and rounds to an int before storing.
        this.m_142416_(new SettingSlider(x, y, w, 48, 320, settings.size(), 8,
            v -> Component.m_237110_("better_map_atlases.settings.size", (int) Math.round(v)),
            v -> settings.size((int) Math.round(v))));
        // The label shows the reciprocal of the stored zoom, so 0.5 displays as 2.00.
        this.m_142416_(new SettingSlider(x, y + 22, w, 0.25, 4, settings.zoom(), 0.25,
            v -> Component.m_237110_("better_map_atlases.settings.zoom", String.format(Locale.ROOT, "%.2f", 1 / v)),
            settings::zoom));
        this.m_142416_(Button.m_253074_(directionLabel(), b -> {
            settings.northUp(!settings.northUp());
            b.m_93666_(directionLabel());
        }).m_252987_(x, y + 44, w, 20).m_253136_());
        this.m_142416_(Button.m_253074_(positionLabel(), b -> {
            Anchoring[] values = Anchoring.values();
            // Advances to the next Anchoring constant and wraps from the last back to the first.
            settings.position(values[(settings.position().ordinal() + 1) % values.length]);
            b.m_93666_(positionLabel());
        }).m_252987_(x, y + 66, w, 20).m_253136_());
        // The scale labels are percentages, so 0.65 displays as 65.
        this.m_142416_(new SettingSlider(x, y + 88, w, 0.35, 1.5, settings.iconScale(), 0.05,
            v -> Component.m_237110_("better_map_atlases.settings.icons", (int) Math.round(v * 100)), settings::iconScale));
        this.m_142416_(new SettingSlider(x, y + 110, w, 0.35, 1.5, settings.playerIconScale(), 0.05,
            v -> Component.m_237110_("better_map_atlases.settings.player_icon", (int) Math.round(v * 100)),
            settings::playerIconScale));
        this.m_142416_(new SettingSlider(x, y + 132, w, 0.5, 1.5, settings.textScale(), 0.05,
            v -> Component.m_237110_("better_map_atlases.settings.text", (int) Math.round(v * 100)), settings::textScale));
        this.m_142416_(Button.m_253074_(borderLabel(), b -> {
            settings.pageBorders(!settings.pageBorders());
            b.m_93666_(borderLabel());
        }).m_252987_(x, y + 154, w, 20).m_253136_());
        // The last row splits the width into two halves with a 6-pixel gap: w = 260 gives two
        // 127-wide buttons, at x and at x + 133.
        this.m_142416_(Button.m_253074_(Component.m_237115_("controls.reset"), b -> {
            settings.reset();
            this.m_232761_();
        }).m_252987_(x, y + 180, (w - 6) / 2, 20).m_253136_());
        this.m_142416_(Button.m_253074_(CommonComponents.f_130655_, b -> this.m_7379_())
            .m_252987_(x + (w + 6) / 2, y + 180, (w - 6) / 2, 20).m_253136_());
    }

    private Component directionLabel() {
        return Component.m_237110_("better_map_atlases.settings.orientation",
            Component.m_237115_(AtlasHudSettings.get().northUp()
                ? "better_map_atlases.settings.north_up" : "better_map_atlases.settings.player_up"));
    }

    private Component positionLabel() {
        return Component.m_237110_("better_map_atlases.settings.position", Component.m_237115_(
            "better_map_atlases.settings.position." + AtlasHudSettings.get().position().name().toLowerCase(Locale.ROOT)));
    }

    private Component borderLabel() {
        return Component.m_237110_("better_map_atlases.settings.page_borders",
            Component.m_237115_(AtlasHudSettings.get().pageBorders() ? "options.on" : "options.off"));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        // The title sits 18 pixels above the control block, at y no less than 8, and is drawn
        // before super's drawing.
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2,
            Math.max(8, (this.f_96544_ - 200) / 2 - 18), 0xFFFFFF);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        this.f_96541_.m_91152_(this.parent);
    }

    @Override
    public void m_7861_() {
        AtlasHudSettings.get().save();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Maps the slider's 0–1 position onto [minimum, maximum] with a fixed step, and hands each
     * chosen value to a setter.
     */
    private static final class SettingSlider extends AbstractSliderButton {
        private final double minimum;
        private final double maximum;
        private final double step;
        private final DoubleFunction<Component> label;
        private final DoubleConsumer setter;

        SettingSlider(int x, int y, int width, double min, double max, double initial, double step,
                      DoubleFunction<Component> label, DoubleConsumer setter) {
            // The starting fraction is the initial value's position in the range: size 96 in
            // 48–320 gives 48 / 272 ≈ 0.176.
            super(x, y, width, 20, Component.m_237119_(), (initial - min) / (max - min));
            this.minimum = min; this.maximum = max; this.step = step; this.label = label; this.setter = setter;
            // label must be assigned before this call. The call replaces the empty message passed
            // to super with the formatted value.
            m_5695_();
        }

        /**
         * Treats f_93577_ as a fraction of the range, rounds to the nearest multiple of step, then
         * bounds the result. Example: 0.176 in 48–320 gives 95.9, and 95.9 / 8 rounds to 12, so
         * the value is 96.
         */
        private double settingValue() {
            return Math.max(minimum, Math.min(maximum,
                Math.round((minimum + f_93577_ * (maximum - minimum)) / step) * step));
        }

        @Override
        protected void m_5695_() {
            this.m_93666_(label.apply(settingValue()));
        }

        /**
         * Each pushed value goes through the settings setter, which bounds it again and marks the
         * settings dirty.
         */
        @Override
        protected void m_5697_() {
            setter.accept(settingValue());
        }
    }
}
