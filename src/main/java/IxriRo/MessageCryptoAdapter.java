package IxriRo;

/**
 * <p>Implements the SignatureProvider interface.</p>
 */
public class MessageCryptoAdapter implements SignatureProvider {

    SignatureEngine cipher = new SignatureEngine();
    KeyInfo keyInfo = new KeyInfo();

    /**
     * <p>Implements the setKeyInfo method.</p>
     */
    @Override
    public void setKeyInfo(KeyInfo keyInfo) throws CryptoException {
        // A fresh engine is created on each call, so a key chosen earlier through selectKey or a
        // mode set earlier does not carry over.
        cipher = new SignatureEngine();
        cipher.setKeyInfo(keyInfo);
        this.keyInfo = keyInfo;
    }

    /**
     * <p>Implements the getKeyInfo method.</p>
     */
    @Override
    public KeyInfo getKeyInfo() {
        return keyInfo;
    }

    /**
     * <p>Selects a key and returns its key information.</p>
     */
    public KeyInfo selectKey(int index) throws CryptoException {
        cipher.selectKey(index);
        // Returns the selected key's info but does not update the stored keyInfo field.
        return cipher.extractKeyInfo(true, false);
    }

    /**
     * <p>Implements the reset method.</p>
     */
    @Override
    public void reset() {
        cipher.reset();
    }

    /**
     * <p>Implements the signMessage method.</p>
     */
    @Override
    public byte[] signMessage(byte[] message, String algo, int keyIndex) throws CryptoException {
        // The key index is passed to the engine as its mode before signing.
        cipher.setMode(keyIndex);
        return cipher.sign(message, algo);
    }

    /**
     * <p>Implements the verifySignature method.</p>
     */
    @Override
    public boolean verifySignature(byte[] signature, byte[] message, String algo) throws CryptoException {
        // The engine's argument order differs from this method's: message, algorithm, then
        // signature.
        return cipher.verify(message, algo, signature);
    }

}
