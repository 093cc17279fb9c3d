/*
 * Holds the settings of a symmetric block cipher with a fixed 128-bit key and 64-bit block. It
 * hands those settings, together with the two byte arrays passed in, to new XteaEncryptor or
 * XteaDecryptor engines.
 */
package IxriRo;

public class XteaCipherBase extends SymmetricAlgorithm {
   private int rounds = 0;
   private int algorithm = 0;

   public XteaCipherBase() {
      this.legalKeySizes = new KeySize[]{new KeySize(128, 128, 0)};
      this.legalBlockSizes = new KeySize[]{new KeySize(64, 64, 0)};
      this.rounds = 64;
      this.blockSize = 64;
      this.feedbackSize = 64;
      this.keySize = 128;
      this.mode = 1;
      this.padding = 1;
   }

   public void generateKey() throws CryptoException {
      // keySize / 8 gives 16 random bytes here; generateIV likewise gives 8 from the 64-bit block
      // size.
      this.setKey(RandomBytes.generate(this.keySize / 8));
   }

   public void generateIV() throws CryptoException {
      this.setIV(RandomBytes.generate(this.blockSize / 8));
   }

   public void setRounds(int value) {
      // Not checked here; the value is passed to engines created afterwards, while engines already
      // created keep the int they received.
      this.rounds = value;
   }

   public void setAlgorithm(int value) {
      this.algorithm = value;
   }

   /**
    * rounds and algorithm are passed through as last set. rounds starts at 64.
    */
   public BlockCipherEngine createDecryptor(byte[] bytes, byte[] initkey) throws CryptoException {
      return new XteaDecryptor(bytes, initkey, this.mode, this.padding, this.rounds, this.algorithm, this.feedbackSize);
   }

   public BlockCipherEngine createEncryptor(byte[] bytes, byte[] initkey) throws CryptoException {
      return new XteaEncryptor(bytes, initkey, this.mode, this.padding, this.rounds, this.algorithm, this.feedbackSize);
   }
}
