package IxriRo;

/** Events of an SSH client connection and its channels; each does nothing unless overridden. */
public interface SshEventListener {
    default void onError(int code, String message) { }
    default void onWarning(int code, String description) { }
    default void onServerMessage(String message, int code, String language) { }
    default void onDisconnect(int code, String description) { }
    default void onChannelOpen(String channelId) { }
    default void onChannelClose(String channelId) { }
    default void onChannelClosed(String channelId) { }
    default void onChannelReady(String channelId) { }
    /** Data arrived on a channel. */
    default void onChannelData(String channelId, byte[] data, long remoteWindow) { }
    /** A channel request that wants an answer: set accept[0]. */
    default void onChannelCommand(String channelId, String requestType, byte[] data, boolean[] accept) { }
    default void onChannelRequest(String channelId, String requestType, byte[] data) { }
    /** The server opens a channel: set accept[0] to allow it. */
    default void onDataRequest(String channelId, String channelType, byte[] data, boolean[] accept) { }
}
