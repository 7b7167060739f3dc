// Stand-in for Map Atlases (host code that cannot be had here); not part of the mod.
package pepjebs.mapatlases.client.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

/** The text box asking for a pin name; it holds the typed text. */
public class PinNameBox extends AbstractWidget {
    private String value = "";

    public PinNameBox(int x, int y, int width, int height) {
        super(x, y, width, height, Component.m_237115_("message.map_atlases.pin_name"));
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280056_(Minecraft.m_91087_().f_91062_, value, m_252754_() + 4, m_252907_() + 4, 0xE0E0E0, true);
    }
}
