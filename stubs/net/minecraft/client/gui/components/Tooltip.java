// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Tooltip {
    private Tooltip(Component message) {
    }

    public static Tooltip m_257550_(Component message) {
        return new Tooltip(message);
    }
}
