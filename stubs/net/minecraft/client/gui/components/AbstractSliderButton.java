// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

// f_93577_ is the slider position from 0 to 1.
public abstract class AbstractSliderButton extends AbstractWidget {
    protected double f_93577_;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.f_93577_ = value;
    }

    protected abstract void m_5695_();

    protected abstract void m_5697_();

    // The handle is 8 wide, so the track runs from x + 4 to x + width - 4.
    @Override
    public void m_5716_(double mouseX, double mouseY) {
        m_93611_((mouseX - (m_252754_() + 4)) / (f_93618_ - 8));
    }

    private void m_93611_(double value) {
        double previous = f_93577_;
        f_93577_ = Math.max(0.0, Math.min(1.0, value));
        if (previous != f_93577_) m_5697_();
        m_5695_();
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }
}
