/*
 * Hands each session-cipher operation to a CipherEngine2 held in a field. initialize replaces that
 * engine with a new instance before seeding it, so state from an earlier initialize is discarded.
 * reset, by contrast, clears the current engine's state in place. openSession prepares the engine
 * for the given context and returns a state that the engine creates.
 */
package IxriRo;

public class SecureChannel implements SessionCipher {

  /**
   * It is created up front so the delegating methods have an engine even before initialize runs.
   */
  CipherEngine2 engine = new CipherEngine2();


  @Override
  public void initialize(CipherState seed) throws CryptoException {
    this.engine = new CipherEngine2();
    this.engine.initialize(seed);
  }


  @Override
  public void reset() {
    this.engine.getState().reset();
  }


  @Override
  public CipherState getState() {
    return this.engine.getState();
  }


  public CipherState openSession(int context) throws CryptoException {
    this.engine.prepareSession(context);
    return this.engine.createState(true);
  }



  @Override
  public void setMode(int cipherMode) {
    this.engine.setMode(cipherMode);
  }



  @Override
  public byte[] transform(byte[] data) throws CryptoException {
    return this.engine.transform(data);
  }



  @Override
  public boolean verify(byte[] data, byte[] signature) throws CryptoException {
    return this.engine.verify(data,signature);
  }



  @Override
  public byte[] process(byte[] input, boolean encrypt, byte[] integrity) throws CryptoException {
    return this.engine.process(input,encrypt,integrity);
  }


  @Override
  public boolean verifyWith(byte[] dataToVerify, byte[] encryptedSignature, boolean flag, byte[] hmac) throws CryptoException {
    return this.engine.verifyWith(dataToVerify,encryptedSignature,flag,hmac);
  }


  @Override
  public byte[] deriveKey(CipherState state, int keyBits, byte[] extraData1, byte[] extraData2, byte[] extraData3) throws CryptoException {
    return this.engine.deriveKey(state,keyBits,extraData1,extraData2,extraData3);
  }


  @Override
  public byte[] deriveKeyNamed(CipherState state, String keyName, byte[] info1, byte[] info2, byte[] info3, byte[] info4, byte[] info5) throws CryptoException {
    return this.engine.deriveKeyNamed(state,keyName,info1,info2,info3,info4,info5);
  }
}
