// Stand-in for Moonlight (host code that cannot be had here); not part of the mod.
package net.mehvahdjukaar.moonlight.api.platform.network;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class ChannelHandler {
    public ChannelHandler(ResourceLocation name) {
    }

    // There is no server connection here: the message is only encoded, then dropped.
    public void sendToServer(Message message) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            message.writeToBuffer(buffer);
        } finally {
            buffer.release();
        }
    }

    public interface Message {
        void writeToBuffer(FriendlyByteBuf buffer);

        void handle(Context context);
    }

    public static final class Context {
        @Nullable
        private final Player sender;

        // sender is the player who sent a serverbound message, null for clientbound ones.
        public Context(@Nullable Player sender) {
            this.sender = sender;
        }

        @Nullable
        public Player getSender() {
            return sender;
        }
    }
}
