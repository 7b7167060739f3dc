// Stand-in for Forge (host code that cannot be had here); not part of the mod.
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.fml.loading.moddiscovery.ModInfo;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Forge's part of loading, on the game side: the present mods, the scan of the mods' classes for
 * {@code @Mod} and {@code @Mod.EventBusSubscriber}, the two event buses, and the mod instances.
 */
public final class ModLoader {
    private static final List<Method> FORGE_BUS = new ArrayList<>();
    private static final List<Method> MOD_BUS = new ArrayList<>();
    private static final List<Object> MODS = new ArrayList<>();
    private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";
    /** Classes through which present host mods listen on the Forge bus, as their own jars would. */
    private static final Map<String, String> HOST_SUBSCRIBERS =
            Map.of("map_atlases", "pepjebs.mapatlases.lifecycle.MapAtlasesServerEvents");

    private ModLoader() {
    }

    public static void discover(Collection<String> mods) {
        ModList.get().setLoaded(mods);
        FMLLoader.setLoadingModList(new LoadingModList(mods.stream().map(ModInfo::new).toList()));
    }

    /** Subscribes the mods' subscriber classes on their buses, then constructs the @Mod classes. */
    public static synchronized void load(String modPackage) {
        if (!MODS.isEmpty()) return;
        HOST_SUBSCRIBERS.forEach((mod, name) -> {
            if (!ModList.get().isLoaded(mod)) return;
            try {
                subscribe(Class.forName(name, false, ModLoader.class.getClassLoader()), FORGE_BUS);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        List<Class<?>> mods = new ArrayList<>();
        for (String name : scan(modPackage.replace('.', '/'))) {
            try {
                Class<?> type = Class.forName(name, false, ModLoader.class.getClassLoader());
                Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
                // Only the dist is checked and modid is ignored, whereas Forge also matches a
                // subscriber's modid to the mod it loads it for.
                if (subscriber != null && Arrays.asList(subscriber.value()).contains(FMLLoader.getDist())) {
                    subscribe(type, subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? MOD_BUS : FORGE_BUS);
                }
                if (type.isAnnotationPresent(Mod.class)) mods.add(type);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // Subscribers are already on their buses here, unlike Forge, which constructs each mod
        // first and subscribes that mod's classes after.
        for (Class<?> mod : mods) {
            try {
                MODS.add(mod.getConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Mod " + mod.getName() + " failed to construct", e);
            }
        }
    }

    public static List<Object> mods() {
        return Collections.unmodifiableList(MODS);
    }

    /** Every subscribed method, as Class#method(Event), for what loaded. */
    public static List<String> subscribers() {
        return Stream.concat(FORGE_BUS.stream(), MOD_BUS.stream())
                .map(m -> m.getDeclaringClass().getName() + "#" + m.getName()
                        + "(" + m.getParameterTypes()[0].getSimpleName() + ")")
                .toList();
    }

    /** Delivers an event on the Forge bus to every subscriber that takes its type. */
    public static <E> E post(E event) {
        return post(FORGE_BUS, event);
    }

    public static <E> E postMod(E event) {
        return post(MOD_BUS, event);
    }

    private static <E> E post(List<Method> bus, E event) {
        // Listeners run in subscription order with no priority and no cancellation, unlike Forge's
        // bus, which orders listeners by priority and can skip cancelled events.
        for (Method method : bus) {
            if (!method.getParameterTypes()[0].isInstance(event)) continue;
            try {
                method.invoke(null, event);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException runtime) throw runtime;
                throw new IllegalStateException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return event;
    }

    private static void subscribe(Class<?> type, List<Method> bus) {
        for (Method method : type.getDeclaredMethods()) {
            if (method.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(method.getModifiers())
                    && method.getParameterCount() == 1) {
                method.setAccessible(true);
                bus.add(method);
            }
        }
    }

    /** Names of the classes under the package, in classes folders, that carry either annotation. */
    private static List<String> scan(String path) {
        List<String> found = new ArrayList<>();
        try {
            for (URL url : Collections.list(ModLoader.class.getClassLoader().getResources(path))) {
                // Only classes folders are walked, so annotated classes inside jars are never
                // found, unlike Forge, which reads the scan data of every mod file.
                if (!"file".equals(url.getProtocol())) continue;
                Path root = Path.of(url.toURI());
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path file : files.filter(f -> f.toString().endsWith(".class")).sorted().toList()) {
                        if (annotated(file)) {
                            String relative = root.relativize(file).toString().replace('\\', '/');
                            found.add((path + "/" + relative).replace('/', '.').replaceAll("\\.class$", ""));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return found;
    }

    private static boolean annotated(Path file) throws IOException {
        boolean[] found = new boolean[1];
        try (InputStream in = Files.newInputStream(file)) {
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    if (MOD.equals(descriptor) || SUBSCRIBER.equals(descriptor)) found[0] = true;
                    return null;
                }
            }, ClassReader.SKIP_CODE);
        }
        return found[0];
    }
}
