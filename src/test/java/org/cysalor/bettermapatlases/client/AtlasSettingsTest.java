/*
 * Tests the client HUD settings. It checks that the settings screen opened from the atlas writes
 * its choices to a file, that hand-edited values are validated when read, and that switching
 * dimension recentres the atlas view. Before each test the game directory points at a JUnit
 * temporary directory and the cached settings are cleared, so the next get reads from there.
 * Afterwards the old directory is restored, the cache is cleared again and ClientSurvey is reset,
 * so no state leaks into other tests.
 */
package org.cysalor.bettermapatlases.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.mojang.blaze3d.platform.Window;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pepjebs.mapatlases.MapAtlasesMod;
import pepjebs.mapatlases.client.Anchoring;
import pepjebs.mapatlases.client.screen.AtlasOverviewScreen;
import pepjebs.mapatlases.client.screen.MapWidget;
import pepjebs.mapatlases.item.MapAtlasItem;

class AtlasSettingsTest {
    @TempDir
    Path gameDir;
    /**
     * Kept so that the shared game directory can be restored after each test.
     */
    private Path previousGameDir;

    @BeforeEach
    void useTemporaryConfig() throws ReflectiveOperationException {
        previousGameDir = FMLPaths.GAMEDIR.get();
        FMLPaths.setGameDir(gameDir);
        restartClient();
    }

    @AfterEach
    void restoreConfig() throws ReflectiveOperationException {
        FMLPaths.setGameDir(previousGameDir);
        restartClient();
        ClientSurvey.reset();
    }

    /** The settings are read once per client run; forgetting them makes the next get() read the file. */
    private static void restartClient() throws ReflectiveOperationException {
        // Reflection clears the private static cache; without this step, get() would keep
        // returning settings loaded from the previous directory.
        var instance = AtlasHudSettings.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static <T> T widget(Screen screen, Class<T> type) {
        // Returns the first child of the given type and throws if the screen has none.
        return type.cast(screen.m_6702_().stream().filter(type::isInstance).findFirst().orElseThrow());
    }

    @Test
    void settingsScreenSavesTheHudSettingsAndTheAtlasRecentresOnADimensionSwitch() throws ReflectiveOperationException {
        var minecraft = new Minecraft(new Window(854, 480));
        var level = new ClientLevel(Level.f_46428_, new DimensionType(false, 0, 16),
                new RegistryAccess.ImmutableRegistryAccess(List.of()));
        minecraft.f_91073_ = level;
        minecraft.f_91074_ = new LocalPlayer(level);
        // The overworld page is created at the player's position, 800, -1600; the nether page is
        // built separately at 100, -200.
        minecraft.f_91074_.m_6034_(800, 5, -1600);
        var atlas = new ItemStack(MapAtlasesMod.MAP_ATLAS.get());
        int overworldPage = MapItem.m_151131_(MapItem.m_42886_(level, 800, -1600, (byte) 0, true, false));
        int netherPage = level.m_7354_();
        // The nether page is stored directly under a fresh id, so it exists without a player in
        // that dimension.
        level.m_142325_(MapItem.m_42848_(netherPage), MapItemSavedData.m_164780_(100, -200, (byte) 0, true, false, Level.f_46429_));
        MapAtlasItem.getMaps(atlas, level).add(overworldPage, level);
        MapAtlasItem.getMaps(atlas, level).add(netherPage, level);
        try {
            minecraft.m_91152_(new AtlasOverviewScreen(atlas, null, false));
            Screen atlasScreen = minecraft.f_91080_;
            // Clicking the settings button opens the settings screen, whose children are then read
            // by position.
            widget(atlasScreen, AtlasSettingsButton.class).m_5716_(0, 0);
            List<? extends GuiEventListener> controls = minecraft.f_91080_.m_6702_();
            // The controls are fixed in order: size and zoom sliders first, then buttons at
            // indexes 2, 3 and 9.
            var size = (AbstractSliderButton) controls.get(0);
            var zoom = (AbstractSliderButton) controls.get(1);
            // Clicking far beyond either end of a slider clamps it, so size goes to its top, 320,
            // and zoom to its bottom, 0.25.
            size.m_5716_(size.m_252754_() + 1000, 0);
            zoom.m_5716_(zoom.m_252754_() - 1000, 0);
            ((Button) controls.get(2)).m_5691_();
            ((Button) controls.get(3)).m_5691_();
            ((Button) controls.get(9)).m_5691_();
            // After the last click, the same atlas screen instance is current again, so the
            // settings screen returns to its parent.
            assertSame(atlasScreen, minecraft.f_91080_);

            // Clearing the cache forces the values to be read from the file just saved, which
            // shows they were written.
            restartClient();
            AtlasHudSettings reloaded = AtlasHudSettings.get();
            assertEquals(List.of(320, 0.25, false, Anchoring.UPPER_RIGHT),
                    List.of(reloaded.size(), reloaded.zoom(), reloaded.northUp(), reloaded.position()));

            // The overworld page is centred on 768, -1536; the nether view opens at an eighth.
            ((AtlasOverviewScreen) atlasScreen).selectDimension(Level.f_46429_);
            // 768 / 8 = 96 and -1536 / 8 = -192: the nether view takes the overworld centre scaled
            // by one eighth.
            assertEquals(new AtlasDimensionNavigation.Center(96, -192),
                    ((AtlasViewport) widget(atlasScreen, MapWidget.class)).betterMapAtlases$center());
        } finally {
            minecraft.m_91152_(null);
        }
    }

    @Test
    void handEditedSettingsAreValidatedWhenRead() throws Exception {
        // The file sits under config in the temporary game directory set up before each test.
        Path file = gameDir.resolve("config/better_map_atlases-client.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, """
                {"size": 5000, "zoom": NaN, "iconScale": 0.1, "textScale": 9, "position": null,
                 "coordinateLinks": [{"from": "minecraft:overworld", "to": "", "scale": 2},
                                     {"from": "a:b", "to": "c:d", "scale": -1},
                                     {"from": "minecraft:overworld", "to": "minecraft:the_end", "scale": 4}]}
                """);
        AtlasHudSettings edited = AtlasHudSettings.get();
        // Each bad value is clamped or replaced: size 5000 becomes 320, a NaN zoom becomes 0.5,
        // iconScale 0.1 rises to 0.35, textScale 9 falls to 1.5, and a null position becomes upper
        // left.
        assertEquals(List.of(320, 0.5, 0.35, 1.5, Anchoring.UPPER_LEFT),
                List.of(edited.size(), edited.zoom(), edited.iconScale(), edited.textScale(), edited.position()));
        // Links with an empty target or a negative scale are dropped, so only the overworld to end
        // link with scale 4 remains.
        assertEquals(List.of(new AtlasDimensionNavigation.Link("minecraft:overworld", "minecraft:the_end", 4)),
                edited.coordinateLinks());

        // An unreadable file leaves the atlas mod's minimap settings in place.
        Files.writeString(file, "{\"size\": ");
        restartClient();
        // A truncated file yields 64 rather than the 320 clamp limit, so parsing failed and
        // nothing from the file was used.
        assertEquals(64, AtlasHudSettings.get().size());
    }
}
