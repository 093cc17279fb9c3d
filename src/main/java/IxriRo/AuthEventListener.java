package IxriRo;

/** Authentication and log events of an SSH client; each does nothing unless overridden. */
public interface AuthEventListener {
    default void onAuthPrompt(String[] challenge) { }
    /** The server's host key: set accept[0] to trust it. */
    default void onHostKeyVerify(byte[] hostKey, String fingerprint, String hostKeyAlgorithm, String subject,
            String issuer, String rootSubject, boolean[] accept) { }
    default void onKeyboardPrompt(String name, String instruction, String prompt, String[] response, boolean echo) { }
    default void onLogDebug(String message) { }
    default void onAuthResult(int level, String message, String type) { }
}
