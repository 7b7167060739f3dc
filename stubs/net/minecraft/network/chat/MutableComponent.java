// Stand-in for Minecraft 1.20.1 (host code that cannot be had here); not part of the mod.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Arrays;
import java.util.Locale;
import java.util.EnumSet;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;

/**
 * Literal text, or a translation key with arguments and an optional fallback, plus formatting.
 * No language is loaded here, so a translation shows its fallback or its key, with %s / %1$s
 * filled from the arguments.
 */
public class MutableComponent implements Component {
    private static final Pattern ARGUMENT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");
    private final String text;
    private final String key;
    private final String fallback;
    private final Object[] args;
    private final EnumSet<ChatFormatting> style = EnumSet.noneOf(ChatFormatting.class);

    MutableComponent(String text, String key, String fallback, Object[] args) {
        this.text = text;
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    // withStyle: a colour replaces the previous colour, RESET clears everything
    public MutableComponent m_130940_(ChatFormatting format) {
        if (format == ChatFormatting.RESET) {
            style.clear();
            return this;
        }
        if (format.m_126664_()) style.removeIf(ChatFormatting::m_126664_);
        style.add(format);
        return this;
    }

    @Override
    public MutableComponent m_6881_() {
        MutableComponent copy = new MutableComponent(text, key, fallback, args);
        copy.style.addAll(style);
        return copy;
    }

    @Override
    public String getString() {
        if (text != null) return text;
        String pattern = fallback != null ? fallback : key;
        StringBuilder out = new StringBuilder();
        Matcher matcher = ARGUMENT.matcher(pattern);
        int end = 0;
        int next = 0;
        while (matcher.find()) {
            out.append(pattern, end, matcher.start());
            end = matcher.end();
            String type = matcher.group(2);
            if (type.equals("%")) {
                out.append('%');
                continue;
            }
            int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
            if (!type.equals("s") || index < 0 || index >= args.length) {
                // An unsupported specifier or an index out of range leaves only that match as
                // written in this stub, while the game shows the whole pattern unformatted.
                out.append(matcher.group());
            } else {
                out.append(args[index] instanceof Component component ? component.getString() : String.valueOf(args[index]));
            }
        }
        return out.append(pattern.substring(end)).toString();
    }

    JsonObject toJson() {
        JsonObject json = new JsonObject();
        if (text != null) json.addProperty("text", text);
        else json.addProperty("translate", key);
        if (fallback != null) json.addProperty("fallback", fallback);
        if (args.length > 0) {
            JsonArray with = new JsonArray();
            for (Object arg : args) {
                with.add(arg instanceof Component component ? component.m_6881_().toJson() : new JsonPrimitive(String.valueOf(arg)));
            }
            json.add("with", with);
        }
        for (ChatFormatting format : style) {
            if (format.m_126664_()) json.addProperty("color", format.name().toLowerCase(Locale.ROOT));
            else json.addProperty(styleKey(format), true);
        }
        return json;
    }

    // Non-component arguments come back as strings, as in the game.
    static MutableComponent fromJson(JsonElement element) {
        if (element.isJsonPrimitive()) return Component.m_237113_(element.getAsString());
        JsonObject json = element.getAsJsonObject();
        Object[] args = new Object[0];
        if (json.has("with")) {
            JsonArray with = json.getAsJsonArray("with");
            args = new Object[with.size()];
            for (int i = 0; i < args.length; i++) {
                JsonElement arg = with.get(i);
                args[i] = arg.isJsonPrimitive() ? arg.getAsString() : fromJson(arg);
            }
        }
        // An object with neither "text" nor "translate" gives a component with both null in this
        // stub, while the game throws a JsonParseException.
        MutableComponent component = new MutableComponent(
                json.has("text") ? json.get("text").getAsString() : null,
                json.has("translate") ? json.get("translate").getAsString() : null,
                json.has("fallback") ? json.get("fallback").getAsString() : null, args);
        for (ChatFormatting format : ChatFormatting.values()) {
            if (format.m_126664_() ? json.has("color") && json.get("color").getAsString().equals(format.name().toLowerCase(Locale.ROOT))
                    : json.has(styleKey(format)) && json.get(styleKey(format)).getAsBoolean()) {
                component.style.add(format);
            }
        }
        return component;
    }

    private static String styleKey(ChatFormatting format) {
        return format == ChatFormatting.UNDERLINE ? "underlined" : format.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MutableComponent component && Objects.equals(text, component.text)
                && Objects.equals(key, component.key) && Objects.equals(fallback, component.fallback)
                && Arrays.equals(args, component.args) && style.equals(component.style);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, key, fallback, Arrays.hashCode(args), style);
    }

    @Override
    public String toString() {
        return text != null ? "literal{" + text + "}" + style
                : "translation{key='" + key + "', fallback='" + fallback + "', args=" + Arrays.toString(args) + "}" + style;
    }
}
