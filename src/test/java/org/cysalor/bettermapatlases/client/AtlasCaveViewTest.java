/*
 * Opens the atlas screen on a client with a dynamic map page selected at auto height. It checks
 * that Page Up and Page Down move the shown cave height one block at a time, clamped to the
 * dimension's build range of 0 to 16. Closing the screen in finally makes the view follow the
 * player again, after which the height is unknown.
 */
package org.cysalor.bettermapatlases.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.Window;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

import org.cysalor.bettermapatlases.dynamic.SurveyAtlas;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import pepjebs.mapatlases.MapAtlasesMod;
import pepjebs.mapatlases.client.screen.AtlasOverviewScreen;
import pepjebs.mapatlases.item.MapAtlasItem;
import pepjebs.mapatlases.utils.MapType;
import pepjebs.mapatlases.utils.Slice;

class AtlasCaveViewTest {
    @Test
    void pageKeysMoveTheShownCaveHeightWithinTheBuildRange() {
        var minecraft = new Minecraft(new Window(854, 480));
        var level = new ClientLevel(Level.f_46428_, new DimensionType(false, 0, 16),
                new RegistryAccess.ImmutableRegistryAccess(List.of()));
        minecraft.f_91073_ = level;
        minecraft.f_91074_ = new LocalPlayer(level);
        // The player stands at y 5, inside the 0 to 16 range, which is the height the screen
        // starts from.
        minecraft.f_91074_.m_6034_(8, 5, 8);
        var atlas = new ItemStack(MapAtlasesMod.MAP_ATLAS.get());
        var page = MapItem.m_42886_(level, 8, 8, (byte) 0, true, false);
        SurveyAtlas.markDynamic(MapItem.m_42853_(page, level));
        MapAtlasItem.getMaps(atlas, level).add(MapItem.m_151131_(page), level);
        // The auto height slice is selected before the screen opens, so the screen starts from the
        // player's position rather than a fixed height.
        MapAtlasItem.setSelectedSlice(atlas, Slice.of(MapType.VANILLA, SurveyAtlas.AUTO_HEIGHT, Level.f_46428_));
        try {
            // Opening the cave tab shows it at the reader's feet, y 5.
            minecraft.m_91152_(new AtlasOverviewScreen(atlas, null, false));
            assertEquals(5.0, ClientSurvey.viewY(Level.f_46428_));
            var screen = minecraft.f_91080_;
            screen.m_7933_(GLFW.GLFW_KEY_PAGE_UP, 0, 0);
            assertEquals(6.0, ClientSurvey.viewY(Level.f_46428_));
            // Ten presses from 6 would reach -4, but the view stops at the bottom of the build
            // range, 0.
            for (int press = 0; press < 10; press++) screen.m_7933_(GLFW.GLFW_KEY_PAGE_DOWN, 0, 0);
            assertEquals(0.0, ClientSurvey.viewY(Level.f_46428_));
        } finally {
            // Closing the atlas follows the player again; with no live view the height is unknown.
            minecraft.m_91152_(null);
        }
        // This is checked after the finally block, so it sees the state that closing the screen
        // left behind.
        assertTrue(Double.isNaN(ClientSurvey.viewY(Level.f_46428_)));
    }
}
