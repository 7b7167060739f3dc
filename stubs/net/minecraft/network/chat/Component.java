// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.network.chat;

import com.google.gson.JsonParser;

public interface Component {
    String getString();

    // copy
    MutableComponent m_6881_();

    // literal
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text, null, null, new Object[0]);
    }

    // translatable
    static MutableComponent m_237115_(String key) {
        return new MutableComponent(null, key, null, new Object[0]);
    }

    // translatable with arguments
    static MutableComponent m_237110_(String key, Object... args) {
        return new MutableComponent(null, key, null, args);
    }

    // translatableWithFallback
    static MutableComponent m_264568_(String key, String fallback) {
        return new MutableComponent(null, key, fallback, new Object[0]);
    }

    // empty
    static MutableComponent m_237119_() {
        return m_237113_("");
    }

    /** Components as JSON text, e.g. {"text":"Hi","color":"gold"}. */
    final class Serializer {
        private Serializer() {
        }

        // toJson
        public static String m_130703_(Component component) {
            return component.m_6881_().toJson().toString();
        }

        // fromJson
        public static MutableComponent m_130701_(String json) {
            return MutableComponent.fromJson(JsonParser.parseString(json));
        }
    }
}
