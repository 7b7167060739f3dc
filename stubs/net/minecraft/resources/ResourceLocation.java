// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.resources;

/** namespace:path; the namespace defaults to minecraft. Invalid characters throw IllegalArgumentException. */
public class ResourceLocation {
    private final String namespace;
    private final String path;

    public ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
        if (!valid(namespace, false)) {
            // Invalid text throws IllegalArgumentException in this stub, while the game throws
            // ResourceLocationException, which is not an IllegalArgumentException, so a catch
            // written for one type misses the other.
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in namespace of location: " + this);
        }
        if (!valid(path, true)) {
            throw new IllegalArgumentException("Non [a-z0-9/._-] character in path of location: " + this);
        }
    }

    public ResourceLocation(String location) {
        this(location.indexOf(':') < 1 ? "minecraft" : location.substring(0, location.indexOf(':')),
                location.substring(location.indexOf(':') + 1));
    }

    // tryParse: null instead of an exception
    public static ResourceLocation m_135820_(String location) {
        try {
            return new ResourceLocation(location);
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    private static boolean valid(String text, boolean path) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '-' || c == '.'
                    || path && c == '/')) return false;
        }
        return true;
    }

    // getPath
    public String m_135815_() {
        return path;
    }

    // getNamespace
    public String m_135827_() {
        return namespace;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ResourceLocation location
                && location.namespace.equals(namespace) && location.path.equals(path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
