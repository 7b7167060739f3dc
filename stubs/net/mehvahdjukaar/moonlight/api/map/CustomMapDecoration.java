// Stand-in for Moonlight (host code that cannot be had here); not part of the mod.
package net.mehvahdjukaar.moonlight.api.map;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

import net.mehvahdjukaar.moonlight.api.map.type.MapDecorationType;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

// A decoration drawn on a map: position in map pixel halves (-128..127), rotation 0..15.
public class CustomMapDecoration {
    private final MapDecorationType<?, ?> type;
    private final byte x;
    private final byte y;
    private final byte rot;
    @Nullable
    private final Component displayName;

    public CustomMapDecoration(MapDecorationType<?, ?> type, byte x, byte y, byte rot, @Nullable Component displayName) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.rot = rot;
        this.displayName = displayName;
    }

    // Reads what saveToBuffer wrote; the type itself travels separately.
    public CustomMapDecoration(MapDecorationType<?, ?> type, FriendlyByteBuf buffer) {
        this(type, buffer.readByte(), buffer.readByte(), (byte) (buffer.readByte() & 15), readName(buffer));
    }

    public void saveToBuffer(FriendlyByteBuf buffer) {
        buffer.writeByte(x);
        buffer.writeByte(y);
        buffer.writeByte(rot & 15);
        buffer.writeBoolean(displayName != null);
        if (displayName != null) {
            byte[] json = Component.Serializer.m_130703_(displayName).getBytes(StandardCharsets.UTF_8);
            buffer.m_130130_(json.length);
            buffer.writeBytes(json);
        }
    }

    @Nullable
    private static Component readName(FriendlyByteBuf buffer) {
        if (!buffer.readBoolean()) {
            return null;
        }
        byte[] json = new byte[buffer.m_130242_()];
        buffer.readBytes(json);
        return Component.Serializer.m_130701_(new String(json, StandardCharsets.UTF_8));
    }

    public MapDecorationType<?, ?> getType() {
        return type;
    }

    @Nullable
    public Component getDisplayName() {
        return displayName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CustomMapDecoration other && other.getClass() == getClass()
                && type == other.type && x == other.x && y == other.y && rot == other.rot
                && Objects.equals(displayName, other.displayName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, x, y, rot, displayName);
    }
}
