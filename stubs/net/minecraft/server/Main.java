// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.server;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.host.Launch;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.network.LocalConnection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;

/**
 * The game's start once the mods are loaded: prints what loaded, then runs a server with one
 * level and one player for a few ticks.
 */
public final class Main {
    private Main() {
    }

    /**
     * The game's server main parses options, reads its properties and EULA files and ticks until
     * stopped, while this one prints loaded configs, channels, subscribers and applied mixins,
     * then runs five ticks.
     */
    public static void main(String[] args) {
        for (ModConfig config : ModLoadingContext.get().getConfigs()) {
            System.out.println("config " + config.getType());
            for (Map.Entry<String, ForgeConfigSpec.ConfigValue<?>> value : config.getSpec().getValues().entrySet()) {
                System.out.println("  " + value.getKey() + " = " + value.getValue().get());
            }
        }
        for (SimpleChannel channel : NetworkRegistry.channels()) {
            System.out.println("channel " + channel.getName() + " protocol " + channel.getProtocolVersion());
            for (String message : channel.messages()) System.out.println("  " + message);
        }
        for (String subscriber : ModLoader.subscribers()) System.out.println("subscriber " + subscriber);

        // Loads every class a mixin targets, so each mixin is applied now or fails loudly.
        MixinEnvironment.getCurrentEnvironment().audit();
        Map<String, Set<String>> applied = new TreeMap<>();
        for (String name : Launch.loadedClasses()) {
            try {
                for (Method method : Class.forName(name, false, Main.class.getClassLoader()).getDeclaredMethods()) {
                    MixinMerged merged = method.getAnnotation(MixinMerged.class);
                    if (merged != null) applied.computeIfAbsent(merged.mixin(), m -> new TreeSet<>()).add(name);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        for (Config config : Launch.configs()) {
            System.out.println("mixins " + config.getName());
            applied.forEach((mixin, targets) -> {
                if (mixin.startsWith(config.getConfig().getMixinPackage())) {
                    System.out.println("  " + mixin.substring(mixin.lastIndexOf('.') + 1) + " -> " + targets);
                }
            });
        }

        MinecraftServer server = new MinecraftServer(Thread.currentThread());
        ServerLevel level = new ServerLevel(server, Level.f_46428_, new DimensionType(false, -64, 384));
        ServerPlayer player = new ServerPlayer(server, level);
        LocalConnection.login(player, true);
        for (int tick = 0; tick < 5; tick++) {
            // A supplier that is always true gives each tick an unlimited time budget, unlike the
            // game's timed loop.
            server.m_5705_(() -> true);
            LocalConnection.flush();
        }
        System.out.println("server ran " + server.m_129921_() + " ticks with " + level.m_6907_().size() + " player");
        LocalConnection.logout(player);
        server.m_7041_();
    }
}
