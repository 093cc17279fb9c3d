/*
 * Builds a symmetric cipher from a case-insensitive name, then stores an encryptor or decryptor in
 * the inherited transform field. configure selects the cipher class and parses keyInfo as
 * comma-separated name=value pairs for algorithm-specific options. It then applies key, IV,
 * feedback size, padding and mode, creates the transform, and finally applies the tweak and
 * data-unit options to that transform. Options that do not fit the chosen cipher are ignored.
 */
package IxriRo;

public class SymmetricCipherFactory extends AbstractCipher {
  public SymmetricCipherFactory() {
  }

  @Override
  public void configure(String cipherType, byte[] key, byte[] initVector, boolean encrypting, int paddingMode, int cipherMode, String keyInfo) throws CryptoException {
    // "AES" and "aes" match alike, and several branches accept two aliases, such as "3des" and
    // "tripledes".
    String type = cipherType.toLowerCase();

    if (type.equals("aes")) {
      cipher = new AesCipher();

    } else if (type.equals("3des") || type.equals("tripledes")) {
      cipher = new TripleDesCipher();

    } else if (type.equals("des")) {
      cipher = new DesCipher();

    } else if (type.equals("rc2")) {
      cipher = new Rc2Cipher();

    } else if (type.equals("cast5") || type.equals("cast128")) {
      cipher = new CastCipher();

    } else if (type.equals("blowfish")) {
      cipher = new BlowfishCipher();

    } else if (type.equals("twofish")) {
      cipher = new TwofishCipher();

    } else if (type.equals("idea")) {
      cipher = new IdeaCipher();

    } else if (type.equals("rc4") || type.equals("arcfour")) {
      cipher = new Rc4Cipher();

    } else if (type.equals("tea")) {
      cipher = new TeaCipher();

    } else if (type.equals("xtea") || type.equals("blocktea")) {
      cipher = new XteaCipher();

    } else if (type.equals("xxtea") || type.equals("correctedblocktea")) {
      cipher = new XxteaCipher();

    } else if (type.equals("rijndael")) {
      cipher = new RijndaelCipher();

    } else if (type.equals("aes-gcm")) {
      cipher = new AesGcmEngineCipher();

    } else if (type.equals("aes-ccm")) {
      cipher = new AesCcmCipher();

    } else if (type.equals("aes-ocb")) {
      cipher = new AesOcbCipher();

    } else if (type.equals("chacha20")) {
      cipher = new ChaCha20Cipher();

    } else if (type.equals("chacha20-poly1305")) {
      cipher = new ChaCha20Poly1305Cipher();

    } else if (type.equals("salsa20")) {
      cipher = new Salsa20Cipher();

    } else {
      // An unknown name throws before any key or option reaches a cipher.
      throw new CryptoException("Could not create symmetric algorithm: \"" + cipherType + "\" not supported.");
    }

    // Zero means unset for each of these three, so only positive values are applied later.
    long initialTweak = 0;
    int dataUnitLength = 0;
    int feedbackSize = 0;

    // For example, "BlockSize=128,FeedbackSize=8" sets the block size at once and holds 8 until
    // after the key is set. Items whose split does not give exactly two parts are skipped, and
    // unrecognised names are ignored.
    if (keyInfo.length() > 0) {
      String[] items = ByteCodec.split(keyInfo, ",");
      for (int i = 0; i < items.length; i++) {
        String[] item = ByteCodec.split(items[i], "=");
        if (item.length == 2) {
          TextBuilder propertyName = new TextBuilder();
          TextBuilder propertyValue = new TextBuilder();
          propertyName.append(item[0]);
          propertyValue.append(item[1]);

          // The XTS tweak and data-unit length are held until the transform exists, because they
          // are set on it rather than on the cipher.
          if (propertyName.isEqualTo("AESXTSInitialTweak"))
            initialTweak = propertyValue.toLong();
          else if (propertyName.isEqualTo("AESXTSDataUnitLength"))
            dataUnitLength = propertyValue.toInt();
          else if (propertyName.isEqualTo("ChaChaInitialCounter")) {
            if (cipher instanceof ChaCha20Cipher)
              ((ChaCha20Cipher)cipher).setInitialCounter(propertyValue.toLong());
            else if (cipher instanceof ChaCha20Poly1305Cipher)
              ((ChaCha20Poly1305Cipher)cipher).setInitialCounter(propertyValue.toLong());
          } else if (propertyName.isEqualTo("ChaCha20Algorithm")) {
            if (cipher instanceof ChaCha20Cipher)
              ((ChaCha20Cipher)cipher).setAlgorithm(propertyValue.toInt());
            else if (cipher instanceof ChaCha20Poly1305Cipher)
              ((ChaCha20Poly1305Cipher)cipher).setAlgorithm(propertyValue.toInt());
          } else if (propertyName.isEqualTo("Salsa20Algorithm")) {
            if (cipher instanceof Salsa20Cipher)
              ((Salsa20Cipher)cipher).setAlgorithm(propertyValue.toInt());
          } else if (propertyName.isEqualTo("SalsaRounds")) {
            if (cipher instanceof Salsa20Cipher)
              ((Salsa20Cipher)cipher).setRounds(propertyValue.toInt());
          } else if (propertyName.isEqualTo("TeaRounds")) {
            if (cipher instanceof TeaCipher)
              ((TeaCipher)cipher).setRounds(propertyValue.toInt());
            else if (cipher instanceof XteaCipher)
              ((XteaCipher)cipher).setRounds(propertyValue.toInt());
          } else if (propertyName.isEqualTo("XTEAAlgorithm")) {
            if (cipher instanceof XteaCipher)
              ((XteaCipher)cipher).setAlgorithm(propertyValue.toInt());
          } else if (propertyName.isEqualTo("BlockSize")) {
            // BlockSize is applied to any cipher type, immediately during parsing.
            cipher.setBlockSize(propertyValue.toInt());
          } else if (propertyName.isEqualTo("FeedbackSize")) {
            feedbackSize = propertyValue.toInt();
          }
        }
      }
    }

    // Setup
    cipher.setKey(key);
    // An empty IV, and zero feedback, padding or mode values, are not passed to the cipher at all.
    if (initVector.length > 0)
      cipher.setIV(initVector);

    if (feedbackSize > 0)
      cipher.setFeedbackSize(feedbackSize);

    if (paddingMode > 0)
      cipher.setPaddingMode(paddingMode);

    if (cipherMode > 0)
      cipher.setCipherMode(cipherMode);

    // Encryption/Decryption
    this.encrypting = encrypting;
    // The transform is created only after key, IV and modes are set on the cipher.
    if (this.encrypting)
      transform = cipher.createEncryptor();
    else
      transform = cipher.createDecryptor();

    // Extended Cipher Options
    if (transform instanceof ParameterizedCipher) {
      // Tweak and data-unit length reach only ParameterizedCipher transforms; for other transforms
      // they are dropped.
      if (initialTweak > 0)
        ((ParameterizedCipher)transform).setInitialTweak(initialTweak);
      if (dataUnitLength > 0)
        ((ParameterizedCipher)transform).setDataUnitLength(dataUnitLength);
    }
  }
}
