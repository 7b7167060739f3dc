// Stand-in for Forge (host code that cannot be had here); not part of the mod.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ForgeConfigSpec {
    private final Map<String, ConfigValue<?>> values;

    private ForgeConfigSpec(Map<String, ConfigValue<?>> values) {
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    /** All values in definition order, keyed by their dotted path such as "dynamic_atlas.radius". */
    public Map<String, ConfigValue<?>> getValues() {
        return values;
    }

    public static class Builder {
        private final List<String> section = new ArrayList<>();
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();
        private String comment;

        /** The comment belongs to the next value defined. */
        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public Builder push(String path) {
            section.addAll(split(path));
            // A comment set before push is discarded here, unlike Forge, which keeps it as the
            // comment of the pushed section.
            comment = null;
            return this;
        }

        public Builder pop() {
            if (section.isEmpty()) {
                throw new IllegalArgumentException("Attempted to pop more sections than were pushed");
            }
            section.remove(section.size() - 1);
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(fullPath(path), defaultValue, takeComment()));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(fullPath(path), defaultValue, takeComment(), min, max));
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(values);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            String key = String.join(".", value.getPath());
            if (values.putIfAbsent(key, value) != null) {
                throw new IllegalArgumentException("Config value already defined: " + key);
            }
            return value;
        }

        private List<String> fullPath(String path) {
            List<String> full = new ArrayList<>(section);
            full.addAll(split(path));
            return full;
        }

        private String takeComment() {
            String taken = comment;
            comment = null;
            return taken;
        }

        private static List<String> split(String path) {
            return Arrays.asList(path.split("\\."));
        }
    }

    public static class ConfigValue<T> {
        private final List<String> path;
        private final T defaultValue;
        private volatile T value;

        /**
         * The comment argument is ignored, unlike Forge, which keeps it in the spec and writes it
         * above the value in the config file.
         */
        ConfigValue(List<String> path, T defaultValue, String comment) {
            this.path = List.copyOf(path);
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        public List<String> getPath() {
            return path;
        }

        /**
         * The stored field is returned at once, unlike Forge, which reads from the loaded config
         * and rejects a read before its spec is built.
         */
        public T get() {
            return value;
        }

        /** Values are corrected as a loaded config file would be: null gives the default, ranges clamp. */
        public void set(T newValue) {
            // Forge's own set stores the value as given and leaves correction to loading the file.
            value = newValue == null ? defaultValue : correct(newValue);
        }

        protected T correct(T newValue) {
            return newValue;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue, String comment) {
            super(path, defaultValue, comment);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(List<String> path, int defaultValue, String comment, int min, int max) {
            super(path, defaultValue, comment);
            this.min = min;
            this.max = max;
        }

        @Override
        protected Integer correct(Integer newValue) {
            return Math.max(min, Math.min(max, newValue));
        }
    }
}
