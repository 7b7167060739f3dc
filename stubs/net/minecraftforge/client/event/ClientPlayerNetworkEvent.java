// Stand-in for Forge (host code that cannot be had here); not part of the mod.
package net.minecraftforge.client.event;

public class ClientPlayerNetworkEvent {
    protected ClientPlayerNetworkEvent() {}

    public static class LoggingIn extends ClientPlayerNetworkEvent {
        public LoggingIn() {}
    }

    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut() {}
    }
}
