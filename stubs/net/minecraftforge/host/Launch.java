// Stand-in for Forge (host code that cannot be had here); not part of the mod.
package net.minecraftforge.host;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.jar.Manifest;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.service.MixinService;

/**
 * The launcher's part of loading: builds the game class loader, hands the present mods to the
 * game side, and applies every present mod's mixin configs to the classes as they load. One boot
 * per JVM, as in a real launch.
 */
public final class Launch {
    /** Mixin configs of host mods, which their own jars would name. */
    private static final Map<String, String> HOST_CONFIGS = Map.of("betternethermap", "betternethermap.mixins.json");
    private static HostClassLoader loader;
    private static final List<Config> configs = new ArrayList<>();

    private Launch() {
    }

    public static synchronized ClassLoader boot(Collection<String> mods) {
        if (loader != null) return loader;
        try {
            loader = new HostClassLoader(Launch.class.getClassLoader());
            MixinHost.loader = loader;
            Class.forName("net.minecraftforge.fml.ModLoader", true, loader)
                    .getMethod("discover", Collection.class).invoke(null, mods);

            MixinBootstrap.init();
            MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
            List<String> names = modConfigs();
            for (String mod : mods) if (HOST_CONFIGS.containsKey(mod)) names.add(HOST_CONFIGS.get(mod));
            for (String name : names) Mixins.addConfiguration(name);
            // Mixin keeps only the configs not yet selected, so they are kept here for what loaded.
            configs.addAll(Mixins.getConfigs());
            // gotoPhase is package-private; without it the configs are never selected.
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
            loader.setTransformer(((MixinHost) MixinService.getService()).createTransformer());
            MixinExtrasBootstrap.init();
            return loader;
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException("The host could not boot", e);
        }
    }

    /** Every class the game loader has loaded, in order. */
    public static List<String> loadedClasses() {
        return Collections.unmodifiableList(loader.defined);
    }

    public static List<Config> configs() {
        return Collections.unmodifiableList(configs);
    }

    /** The MixinConfigs of the manifests in classes folders, as Forge reads them from mod jars. */
    private static List<String> modConfigs() throws IOException {
        List<String> found = new ArrayList<>();
        for (URL url : Collections.list(loader.getResources("META-INF/MANIFEST.MF"))) {
            if (!"file".equals(url.getProtocol())) continue;
            try (InputStream in = url.openStream()) {
                String names = new Manifest(in).getMainAttributes().getValue("MixinConfigs");
                if (names != null) for (String name : names.split(",")) found.add(name.trim());
            }
        }
        return found;
    }
}
