// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.client.gui;

public class Font {
    // Every character is taken as 6 pixels wide (5 plus 1 spacing), like most of the default font.
    public int m_92895_(String text) {
        return text.codePointCount(0, text.length()) * 6;
    }
}
