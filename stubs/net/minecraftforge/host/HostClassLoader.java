// Stand-in for Forge (host code that cannot be had here); not part of the mod.
package net.minecraftforge.host;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * The game's class loader: every class compiled into a classes folder (the game, the mods and
 * their tests) is loaded here, child-first, after the mixin transformer has run over it. The
 * served libraries in jars, and this loader's own package, come from the parent.
 */
public final class HostClassLoader extends ClassLoader {
    static {
        registerAsParallelCapable();
    }

    private IMixinTransformer transformer;
    final List<String> defined = new CopyOnWriteArrayList<>();

    HostClassLoader(ClassLoader parent) {
        super("game", parent);
    }

    void setTransformer(IMixinTransformer transformer) {
        this.transformer = transformer;
    }

    /** Whether the class file sits in a classes folder rather than in a library jar. */
    boolean isGameClass(String name) {
        if (name.startsWith("net.minecraftforge.host.")) return false;
        URL url = getParent().getResource(name.replace('.', '/') + ".class");
        return url != null && "file".equals(url.getProtocol());
    }

    byte[] readClass(String name) throws ClassNotFoundException {
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) throw new ClassNotFoundException(name);
            return in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                if (!isGameClass(name)) return super.loadClass(name, resolve);
                byte[] bytes = readClass(name);
                if (transformer != null) bytes = transformer.transformClassBytes(name, name, bytes);
                loaded = defineClass(name, bytes, 0, bytes.length);
                defined.add(name);
            }
            if (resolve) resolveClass(loaded);
            return loaded;
        }
    }
}
