// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    // mixin target: mouseClicked
    default boolean m_6375_(double mouseX, double mouseY, int button) {
        return false;
    }
}
