package IxriRo;

/** Key, IV and MAC key lengths (bytes) of the SSH cipher and MAC names. */
final class CipherInfo {
    private CipherInfo() {
    }

    static int getKeyLength(String cipher) {
        if (cipher == null || cipher.equals("none")) {
            return 0;
        }
        if (cipher.startsWith("chacha20-poly1305")) {
            return 64;
        }
        if (cipher.startsWith("aes256") || cipher.equals("arcfour256")) {
            return 32;
        }
        if (cipher.startsWith("aes192") || cipher.startsWith("3des")) {
            return 24;
        }
        return 16;
    }

    static int getIvLength(String cipher) {
        if (cipher == null || cipher.equals("none") || cipher.startsWith("arcfour") || cipher.startsWith("chacha20")) {
            return 0;
        }
        if (cipher.endsWith("-gcm@openssh.com")) {
            return 12;
        }
        if (cipher.startsWith("3des") || cipher.startsWith("blowfish") || cipher.startsWith("cast128")) {
            return 8;
        }
        return 16;
    }

    /** The key length of the MAC; the old bug-compatible HMAC used 16-byte keys. */
    static int getMacKeyLength(String mac, boolean bugCompatible) {
        if (mac == null || mac.equals("none")) {
            return 0;
        }
        if (bugCompatible) {
            return 16;
        }
        if (mac.startsWith("hmac-sha2-512")) {
            return 64;
        }
        if (mac.startsWith("hmac-sha2-256")) {
            return 32;
        }
        if (mac.startsWith("hmac-sha1")) {
            return 20;
        }
        return 16;
    }
}
