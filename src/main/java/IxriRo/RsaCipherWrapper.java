package IxriRo;

import java.util.Vector;

/**
 * Public key operations backed by an internal RSA engine.
 */
public class RsaCipherWrapper extends SignerBase {

	/**
	 * Internal RSA engine.
	 */
	RsaHelper engine;

	/**
	 * Creates an RsaCipherWrapper and its engine from the given objects.
	 */
	public RsaCipherWrapper(Object userKey, Object context) {
		super(userKey, context);
		// The engine is built from the same objects as the base class.
		engine = new RsaHelper(userKey, context);
	}

	/**
	 * Sets the public key to use during execution.
	 */
	public void setPublicKey(Certificate publicKey) {
		engine.setPublicKey(publicKey);
	}

	/**
	 * Gets the public key used during execution.
	 */
	public Certificate getPublicKey() {
		return engine.getPublicKey();
	}

	/**
	 * Sets the private key to use during execution.
	 */
	public void setPrivateKey(Certificate privateKey) {
		engine.setPrivateKey(privateKey);
	}

	/**
	 * Gets the private key used during execution.
	 */
	public Certificate getPrivateKey() {
		return engine.getPrivateKey();
	}

	/**
	 * Returns the attributes held by the engine.
	 */
	public Vector getAttributes() {
		return engine.getAttributes();
	}

	/**
	 * Sets the label.
	 */
	public void setLabel(String label) {
		engine.setLabel(label);
	}

	/**
	 * Returns the current label value.
	 */
	public String getLabel() {
		return engine.getLabel();
	}

	/**
	 * With no hash value yet, one is computed first; the hash, not the original data, goes to the
	 * engine. Errors are reported and give false instead of being thrown.
	 */
	public boolean verifyPss() {
		try {
			String sig = getHashValue();
			if (sig.length() == 0) {
				computeHashValue();
				sig = getHashValue();
			}
			engine.setData(sig);
			engine.setResult(getResult());
			return engine.verifyPss();
		} catch (ProtocolException e) {
			reportError(e);
		}
		return false;
	}

	public boolean verifyPkcs1() {
		try {
			String sig = getHashValue();
			if (sig.length() == 0) {
				computeHashValue();
				sig = getHashValue();
			}
			engine.setData(sig);
			engine.setResult(getResult());
			return engine.verifyPkcs1();
		} catch (ProtocolException e) {
			reportError(e);
		}
		return false;
	}

	/**
	 * verify uses PKCS #1 v1.5 checking, while checkSignature uses PSS.
	 */
	public boolean verify() {
		return verifyPkcs1();
	}

	public boolean checkSignature() {
		return verifyPss();
	}

	/**
	 * Data and hash must be set on the engine before signing. Afterwards the private key is
	 * replaced with the engine's signing key, and the result is copied to the base class.
	 */
	public void sign() throws ProtocolException {
		engine.setData(getData());
		engine.setHashValue(getHashValue());
		engine.sign();
		setPrivateKey(engine.getSigningKey());
		setResult(engine.getResult());
	}

	public void signWithPss() throws ProtocolException {
		engine.setData(getData());
		engine.setHashValue(getHashValue());
		engine.signWithPss();
		setPrivateKey(engine.getSigningKey());
		setResult(engine.getResult());
	}

	public void encryptWithOaep() throws ProtocolException {
		engine.setData(getData());
		engine.setHashValue(getHashValue());
		engine.encryptWithOaep();
		setPrivateKey(engine.getSigningKey());
		setResult(engine.getResult());
	}

	/**
	 * Handles a configuration setting, passing the RSA-specific ones to the engine.
	 */
	@Override
	protected String resolveAlgorithm(PropertyRequest dh) throws ProtocolException {
		//Crypto API settings that are not queries go to both the engine and the base class.
		if (!dh.isGet() && (dh.hasName("UseCryptoAPI") || dh.hasName("UseInternalSecurityAPI"))) {
			engine.handleSetting(dh);
			return super.resolveAlgorithm(dh);
		} else if (dh.hasName("UseCryptoAPI") || dh.hasName("UseInternalSecurityAPI") || dh.hasName("UsePSS") || dh.hasName("UseOAEP") || dh.hasName("RequirePSS") || dh.hasName("RequireOAEP")
				|| dh.hasName("OAEPRSAHashAlgorithm")
				|| dh.hasName("OAEPMGF1HashAlgorithm") || dh.hasName("OAEPParams") || dh.hasName("NormalizeMIC")) {
			// Queries of the crypto API settings and all RSA-specific settings are answered by the
			// engine alone.
			return engine.handleSetting(dh);
		}
		// Everything else is left to the base class.
		return super.resolveAlgorithm(dh);
	}
}
