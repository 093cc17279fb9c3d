/*
 * Tests the text in the cipher settings buffer for AES cipher tokens.
 */
package IxriRo;

class AesCipherCheck extends CipherCheckBase {
	protected ByteTextBuffer cipherSettings = new ByteTextBuffer();

	public AesCipherCheck(Object o, Object other) {
		super(o, other);
	}
	
	/**
	 * True when any plain AES key-size token is present, or when hasAesGcmCipher finds a GCM
	 * token; the text is fetched again for each token test.
	 */
	protected boolean hasAesCipher() {
		return containsToken(this.cipherSettings.getText(), "AES128") || 
			containsToken(this.cipherSettings.getText(), "AES192") || 
			containsToken(this.cipherSettings.getText(), "AES256") ||
			hasAesGcmCipher();
	}
	
	protected boolean hasAesGcmCipher() {
		return containsToken(this.cipherSettings.getText(), "AES128GCM") || 
	    containsToken(this.cipherSettings.getText(), "AES192GCM") || 
	    containsToken(this.cipherSettings.getText(), "AES256GCM");
	}
}
