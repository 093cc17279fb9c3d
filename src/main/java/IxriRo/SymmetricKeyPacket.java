/*
 * Models a symmetric-key encrypted session key packet (tag 3) in version 4, or in version 5 or 6
 * with AEAD. Every getter calls ensureParsed first, and parseBody reads the fields that writeBody
 * emits in the same order. Setters call markModified only when a value actually changes. decrypt
 * first writes a passphrase-derived key into the caller's buffer through the S2K spec. It then
 * unwraps the stored session key, with a block cipher for version 4 or with an AEAD cipher for
 * version 6. For a version 6 AEAD packet with no stored key, it encrypts the buffer instead and
 * stores the ciphertext and tag.
 */
package IxriRo;

public class SymmetricKeyPacket
    extends BasePacket {
  /**
   * Defaults to 4; setAeadAlgorithm with a nonzero id raises it to 6.
   */
  private int version;
  private byte symmetricAlgorithm;
  private byte aeadAlgorithm;
  private S2KSpec s2k;
  /**
   * Holds the wrapped key without its AEAD tag, which aeadTag holds separately.
   */
  private ByteTextBuffer encryptedSessionKey;
  private ByteTextBuffer aeadTag;
  private ByteTextBuffer aeadNonce;

  public SymmetricKeyPacket() {
    s2k = new S2KSpec();
    encryptedSessionKey = new ByteTextBuffer();
    aeadTag = new ByteTextBuffer();
    aeadNonce = new ByteTextBuffer();

    setTag(3);
    version = 4;
    symmetricAlgorithm = 3;
    aeadAlgorithm = 0;
  }

  public int getVersion() {
    ensureParsed();
    return version;
  }

  public void setVersion(int version) {
    // Setting the same value leaves the packet unmodified.
    if (this.version != version) {
      this.version = version;
      markModified();
    }
  }

  public byte getSymmetricAlgorithm() {
    ensureParsed();
    return symmetricAlgorithm;
  }

  public void setSymmetricAlgorithm(byte symmetricAlgorithm) {
    if (this.symmetricAlgorithm != symmetricAlgorithm) {
      this.symmetricAlgorithm = symmetricAlgorithm;
      markModified();
    }
  }

  public S2KSpec getS2k() {
    ensureParsed();
    return s2k;
  }

  public byte[] getEncryptedSessionKey() {
    ensureParsed();
    return encryptedSessionKey.getData();
  }

  public int getEncryptedSessionKeyLength() {
    ensureParsed();
    return encryptedSessionKey.length();
  }

  public int getAeadAlgorithm() {
    ensureParsed();
    return aeadAlgorithm;
  }

  public void setAeadAlgorithm(byte aeadAlgorithm) {
    if (this.aeadAlgorithm != aeadAlgorithm) {
      this.aeadAlgorithm = aeadAlgorithm;
      // This only raises the version; setting the id back to 0 leaves it at 6.
      if (this.aeadAlgorithm != 0) {
        version = 6;
      }
      markModified();
    }
  }

  /**
   * Derives the key from the passphrase and decrypts the encrypted session key
   * into the given buffer; an AEAD packet without an encrypted session key
   * instead gets the buffer's key encrypted into it.
   *
   * @param passPhrase the passphrase
   * @param decrypted the key buffer (overwritten by the decryption result)
   */
  public void decrypt(String passPhrase, ByteArrayBuilder decrypted) throws ProtocolException {
    try {
      // The caller's buffer is overwritten with the S2K-derived key before either branch runs.
      getS2k().deriveKey(decrypted, passPhrase, CipherUtil.getKeySize(symmetricAlgorithm));
      if (getEncryptedSessionKey() != null && getEncryptedSessionKeyLength() > 0) {
        if (version == 4) {
          // The IV is one cipher block long; getBlockSize is divided by 8 here, so it counts bits.
          byte[] temp = CipherUtil.createCipher(symmetricAlgorithm, decrypted.toByteArray(),
              new byte[CipherUtil.getBlockSize(symmetricAlgorithm) / 8], true,
              4, 1).decipher(getEncryptedSessionKey(), 0,
                                              getEncryptedSessionKeyLength(), true);
          // The first plaintext byte is the session key's algorithm id and replaces
          // symmetricAlgorithm without markModified. subarray takes an offset and a length, so 33
          // bytes give an id plus a 32-byte key.
          symmetricAlgorithm = temp[0];
          decrypted.setBytes(ByteCodec.subarray(temp, 1, temp.length - 1));
        } else if (version == 6) {
          // The header holds the tag byte, version, cipher id and AEAD id. It is used both for key
          // derivation and as the AEAD associated data, so wrapping and unwrapping must build it
          // from the same field values.
          byte[] header = buildHeader();
          byte[] derivedKey = CipherUtil.deriveKey(3, header, Constants.hkdfSalt,
              decrypted.toByteArray(),
              CipherUtil.getKeySize(symmetricAlgorithm) / 8);
          AeadCipher aeadCipher = CipherUtil.createAeadCipher(
              symmetricAlgorithm, aeadAlgorithm, derivedKey,
              aeadNonce.getData(),
              header, CipherUtil.getAeadTagLength(aeadAlgorithm), true);
          decrypted.clear();
          ByteArrayBuilder builder = new ByteArrayBuilder();
          // The ciphertext and tag, which parseBody split apart, are joined again because the AEAD
          // decrypt takes them as one input.
          builder.append(getEncryptedSessionKey(), getEncryptedSessionKeyLength());
          builder.append(aeadTag.getData(), aeadTag.length());
          decrypted.setBytes(aeadCipher.decrypt(builder.toByteArray(), 0, builder.length(), true));
        } else {
          throw new ProtocolException(108,
              "Unsupport version of Session key Packet.");
        }
      } else {
        // Only a version 6 packet with a nonzero AEAD id wraps a key; any other packet without a
        // stored key is left unchanged.
        if (aeadAlgorithm != 0 && version == 6) {
          int tagLen = CipherUtil.getAeadTagLength(aeadAlgorithm);
          int nonceLen = CipherUtil.getAeadNonceLength(aeadAlgorithm);
          // A new random nonce is drawn on each wrap and stored in aeadNonce, which writeBody
          // emits.
          CipherUtil.fillRandom(aeadNonce, nonceLen);
          byte[] header = buildHeader();
          byte[] derivedKey = CipherUtil.deriveKey(3, header, Constants.hkdfSalt,
              decrypted.toByteArray(),
              CipherUtil.getKeySize(symmetricAlgorithm) / 8);
          byte[] encrypted = CipherUtil.createAeadCipher(
              symmetricAlgorithm, aeadAlgorithm, derivedKey,
              aeadNonce.getData(),
              header, tagLen, false).encrypt(decrypted.toByteArray(), 0,
                                                        decrypted.length(),
                                                        true);
          // The AEAD output is ciphertext followed by the tag: a 32-byte key with a 16-byte tag
          // gives 48 bytes, split at 32.
          encryptedSessionKey.setData(ByteCodec.subarray(
              encrypted, 0, encrypted.length - tagLen));
          aeadTag.setData(ByteCodec.subarray(
              encrypted, encrypted.length - tagLen, tagLen));
          markModified();
        }
      }

    } catch (Exception ex) {
      // Every failure, including the code 108 thrown above for an unknown version, is rethrown as
      // code 130.
      throw new ProtocolException(ex, 130, CipherUtil.getErrorMessage(130));
    }
  }

  @Override
  protected void writeBody(ByteTextBuffer buffer) throws
      ProtocolException {
    // A version 4 body is the version, cipher id and S2K, with the wrapped key taking the rest.
    if (version == 4) {
      writeValue(buffer, version, 1);
      writeValue(buffer, symmetricAlgorithm & 0xFF, 1);
      writeS2K(buffer, s2k);
      if (encryptedSessionKey.length() >= 0) {
        buffer.append(encryptedSessionKey.getData(),
                                 encryptedSessionKey.length());
      }
    } else {
      writeValue(buffer, version, 1);
      ByteTextBuffer s2kBuffer = new ByteTextBuffer();
      writeS2K(s2kBuffer, s2k);
      int s2kLen = s2kBuffer.length();
      // The count byte covers the three one-byte fields after it plus the S2K and the nonce: a
      // 10-byte S2K and a 16-byte nonce give 29.
      writeValue(buffer, 3 + s2kLen + aeadNonce.length(), 1);
      writeValue(buffer, symmetricAlgorithm, 1);
      writeValue(buffer, aeadAlgorithm, 1);
      writeValue(buffer, s2kLen, 1);
      buffer.append(s2kBuffer.getData(), s2kBuffer.length());
      buffer.append(aeadNonce.getData(), aeadNonce.length());
      buffer.append(encryptedSessionKey.getData(),
                               encryptedSessionKey.length());
      buffer.append(aeadTag.getData(), aeadTag.length());
    }

  }

  @Override
  protected void parseBody() throws
      ProtocolException {
    version = readValue(1);
    if (version == 4) {
      symmetricAlgorithm = (byte) readValue(1);
      readS2K(s2k);
      encryptedSessionKey.clear();
      readBytes(encryptedSessionKey, -1);
    } else if (version == 5 || version == 6) {
      int pktLength = readValue(1);
      symmetricAlgorithm = (byte) readValue(1);
      aeadAlgorithm = (byte) readValue(1);
      // Only AEAD ids 2 and 3 are accepted on read.
      if (aeadAlgorithm != 2 &&
          aeadAlgorithm != 3) {
        String s = "Do not support AEAD Algorithm ID " +
            aeadAlgorithm;
        throw new ProtocolException(108, s);
      }
      int s2kLen = readValue(1);
      readS2K(s2k);
      // The reverse of the count in writeBody: 29 - 3 - 10 leaves a 16-byte nonce.
      int nonceLen = pktLength - 3 - s2kLen;
      aeadNonce.clear();
      readBytes(aeadNonce, nonceLen);
      ByteTextBuffer temp = new ByteTextBuffer();
      readBytes(temp, -1);
      // The trailing bytes are split by tag length: 48 bytes with a 16-byte tag give a key in
      // bytes 0..31 and a tag from index 32.
      int tagLen = CipherUtil.getAeadTagLength(aeadAlgorithm);
      int keyLen = temp.length() - tagLen;
      encryptedSessionKey.setData(temp.getData(), keyLen);
      aeadTag.setData(temp.tail(keyLen));
    } else {
      ByteTextBuffer sb = new ByteTextBuffer();
      sb.setText("Do not support version ");
      sb.appendInt(version);
      sb.appendText(" symmetric key encrypted session key packet.");
      String s = sb.getText();
      throw new ProtocolException(108, s);
    }
  }

  private byte[] buildHeader() {
    byte[] header = new byte[4];
    // OR-ing the tag with 0xC0 gives the OpenPGP new-format packet header byte.
    header[0] = (byte) (getTag() | 0xC0);
    header[1] = (byte) version;
    header[2] = (symmetricAlgorithm);
    header[3] = (aeadAlgorithm);
    return header;
  }

  @Override
  public String toString() {
    // Called for the text it leaves in description; its return value is not used.
    super.toString();
    int version = getVersion();

    description.appendText("\r\n\tVersion: ");
    description.appendInt(version);

    description.appendText("\r\n\tSymmetric Algorithm: ");
    description.appendText(CipherUtil.getSymmetricAlgorithmName(getSymmetricAlgorithm()));

    description.appendText("\r\n\tS2K: ");
    description.appendText(s2k.toString());

    description.appendText("\r\n\tEncrypted Session Key: ");
    CipherUtil.appendHex(getEncryptedSessionKey(),
                                             getEncryptedSessionKeyLength(), description);

    // The AEAD fields are shown only for versions above 4.
    if (version > 4) {
      description.appendText("\r\n\tAEAD algorithm: ");
      description.appendText(CipherUtil.getAeadAlgorithmName(getAeadAlgorithm()));

      description.appendText("\r\n\tAEAD Nonce: ");
      CipherUtil.appendHex(aeadNonce.getData(), aeadNonce.length(), description);

      description.appendText("\r\n\tAEAD Tag: ");
      CipherUtil.appendHex(aeadTag.getData(), aeadTag.length(), description);

    }
    return description.getText();
  }

}
