package IxriRo;

import java.security.KeyPair;
import java.util.Hashtable;

/** The key of a certificate by algorithm: one of the pairs is set (private key may be null). */
public class PrivateKeyParams {
    public KeyPair rsaKey;
    public KeyPair eccKey;
    public KeyPair dsaKey;
    public KeyPair edDsaKey;
    public Hashtable properties;

    public boolean isRsa() { return rsaKey != null; }
    public boolean isEcc() { return eccKey != null; }
    public boolean isDsa() { return dsaKey != null; }
    public boolean isEdDsa() { return edDsaKey != null; }

    /** Whether a private key is present. */
    public boolean hasKey() {
        KeyPair k = rsaKey != null ? rsaKey : eccKey != null ? eccKey : dsaKey != null ? dsaKey : edDsaKey;
        return k != null && k.getPrivate() != null;
    }
}
