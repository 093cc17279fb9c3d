/*
 * Encrypts or decrypts the body of a tag 9 packet with a symmetric block cipher, behind a
 * fixed-length random prefix. Encryption builds a prefix of blockSize + 2 random bytes whose last
 * two repeat the two before them, and encrypts it under a zero IV. It then restarts the cipher
 * with encrypted bytes 2 through blockSize + 1 as the IV for the body. Decryption reverses these
 * steps and rejects the key when the repeated bytes differ. initEncryption or initDecryption must
 * run before any streaming, since they set blockSize, the cipher and the direction.
 */
package IxriRo;

public class SymEncryptedDataPacket
  extends StreamBase
{
  /**
   * Derived as the algorithm's key bits divided by 8, so 128 bits gives 16. It sets both the
   * prefix length, blockSize + 2, and the alignment used for chunked processing.
   */
  private int blockSize;
  private BlockCipher cipher;
  /**
   * Selects decrypt or encrypt in every streaming method, and is set by whichever init method ran
   * last.
   */
  private boolean decrypting;
  private ByteBuilder header = new ByteBuilder();
  /**
   * Source bytes not yet processed because they do not fill a whole block.
   */
  private ByteBuilder pending = new ByteBuilder();
  /**
   * Holds the encrypted prefix and, after encrypt, the encrypted body as well. writeHeader emits
   * it and resetHeader reloads it.
   */
  private ByteBuilder encryptedHeader = new ByteBuilder();
  
  public SymEncryptedDataPacket()
  {
    setTag(9);
  }
  
  @Override
  public int getFlags()
  {
    return 0;
  }
  
  public void initDecryption(byte[] key, int options, int algorithm)
    throws DataException
  {
    try
    {
      this.decrypting = true;
      
      this.blockSize = (CommonUtil.getKeyBits(algorithm) / 8);
      
      // This first cipher uses a zero IV and serves only to decrypt the prefix.
      this.cipher = CommonUtil.createCipher(algorithm, key, new byte[this.blockSize], true, 4, 1);
      
      int read = 0;
      
      int headerLength = this.blockSize + 2;
      
      // With blockSize 16, headerLength is 18 and up to 32 bytes are taken, which leaves up to 14
      // body bytes past the prefix.
      int maxLength = this.blockSize * 2;
      
      byte[] data = new byte[maxLength];
      if (isInputStream()) {
        read = CommonUtil.min(maxLength, readFromSource(data, maxLength));
      } else {
        read = CommonUtil.min(maxLength, getDataLength());
        CommonUtil.arrayCopy(getData(), 0, data, 0, read);
      }
      // The catch rewraps every exception here, including this one and the key check below, as
      // code 130 with the original as its cause.
      if (read < headerLength) {
        throw new DataException(130, "Not enough data.");
      }
      ByteBuilder decryptedHeader = new ByteBuilder();
      // The prefix is decrypted without the final flag. With blockSize 16 the check compares bytes
      // 14 and 15 with bytes 16 and 17.
      decryptedHeader.setBytes(this.cipher.decrypt(data, 0, read, false));
      // the last two header bytes must repeat the two bytes before them
      if ((decryptedHeader.getByte(headerLength - 3) != decryptedHeader.getByte(headerLength - 1)) || (decryptedHeader.getByte(headerLength - 4) != decryptedHeader.getByte(headerLength - 2))) {
        throw new DataException(130, "The key is invalid.");
      }
      // The body cipher is rebuilt with ciphertext bytes 2 through blockSize + 1 as its IV, the
      // same slice initEncryption uses. A different offset would garble every later byte.
      this.cipher = CommonUtil.createCipher(algorithm, key, ArrayUtil.subArray(data, 2, this.blockSize), true, 4, 1);
      
      // For in-memory data the header keeps the first headerLength raw bytes, and decryptTo skips
      // them by offset.
      this.header.assign(data, read);
      this.header.setLength(headerLength);
      // For input streams the body bytes already taken from the source past the header are queued
      // in pending so fillBuffer sees them first.
      if (isInputStream()) {
        this.pending.append(ArrayUtil.subArray(data, headerLength, read - headerLength), read - headerLength);
        this.header.clear();
      }
    }
    catch (Exception e)
    {
      throw new DataException(e, 130, CommonUtil.getErrorMessage(130));
    }
  }
  
  public void decryptTo(byte[] key, int options, int algorithm, ByteSink output)
    throws DataException
  {
    try
    {
      initDecryption(key, options, algorithm);
      
      // Decrypts everything after the blockSize + 2 prefix in one final call. This reads getData,
      // so it covers in-memory packets.
      output.write(this.cipher.decrypt(getData(), this.blockSize + 2, getDataLength() - this.blockSize - 2, true));
    }
    catch (Exception e)
    {
      throw new DataException(e, 130, CommonUtil.getErrorMessage(130));
    }
  }
  
  public void initEncryption(byte[] key, int options, int algorithm)
  {
    try
    {
      this.decrypting = false;
      
      this.blockSize = (CommonUtil.getKeyBits(algorithm) / 8);
      
      ByteBuilder randomHeader = new ByteBuilder();
      
      // random header whose last two bytes repeat the two bytes before them, checked on decryption
      CommonUtil.appendRandom(randomHeader, this.blockSize + 2);
      // With blockSize 16, bytes 17 and 16 are copied from bytes 15 and 14, which is what
      // initDecryption checks.
      randomHeader.setByte(randomHeader.length() - 1, randomHeader.getByte(randomHeader.length() - 3));
      randomHeader.setByte(randomHeader.length() - 2, randomHeader.getByte(randomHeader.length() - 4));
      this.header.append(randomHeader);
      
      this.cipher = CommonUtil.createCipher(algorithm, key, new byte[this.blockSize], false, 4, 1);
      // Encrypting the prefix under a zero IV, with the final flag set, produces the bytes whose
      // slice becomes the body IV below.
      this.encryptedHeader.setBytes(this.cipher.encrypt(this.header.getBytes(), 0, this.header.length(), true));
      
      this.cipher = CommonUtil.createCipher(algorithm, key, ArrayUtil.subArray(this.encryptedHeader.getBytes(), 2, this.blockSize), false, 4, 1);
    }
    catch (Exception e)
    {
      throw new DataException(e, 130, CommonUtil.getErrorMessage(130));
    }
  }
  
  public void encrypt(byte[] key, int options, int algorithm, byte[] data, int length)
  {
    try
    {
      initEncryption(key, options, algorithm);
      // The body is encrypted in one final call and appended after the encrypted prefix, so
      // encryptedHeader holds the whole output that writeHeader emits.
      this.encryptedHeader.append(this.cipher.encrypt(data, 0, length, true));
    }
    catch (Exception e)
    {
      throw new DataException(e, 130, CommonUtil.getErrorMessage(130));
    }
  }
  
  @Override
  protected void fillBuffer()
    throws DataException
  {
    this.bufferOffset = (this.bufferLength = 0);
    byte[] chunk = new byte[131072];
    
    // last is decided before the read, and is also forced when the source reports zero input
    // length.
    boolean last = !hasMoreData();
    int read = 0;
    read = readFromSource(chunk, 131072);
    
    if ((!last) && (getInputLength() == 0L)) {
      last = true;
    }
    if (read > 0) {
      this.pending.append(chunk, read);
    }
    if (this.pending.length() > 0)
    {
      try
      {
        // Only whole blocks are processed before the end. With blockSize 16 and 100 pending bytes,
        // 96 are processed and 4 wait for the next call.
        int aligned = this.pending.length() / this.blockSize * this.blockSize;
        ByteBuilder output = new ByteBuilder();
        // bufferLength was reset to 0 above, so the final branch runs whenever the aligned length
        // is under 131072. It then processes every pending byte with the final flag set.
        if ((last) && (this.bufferLength + aligned < 131072))
        {
          if (this.decrypting) {
            output.setBytes(this.cipher.decrypt(this.pending.getBytes(), 0, this.pending.length(), true));
          } else {
            output.setBytes(this.cipher.encrypt(this.pending.getBytes(), 0, this.pending.length(), true));
          }
          this.pending.clear();
          CommonUtil.arrayCopy(output.getBytes(), 0, this.buffer, this.bufferLength, output.length());
          this.bufferLength += output.length();
        }
        else
        {
          if (this.decrypting) {
            output.setBytes(this.cipher.decrypt(this.pending.getBytes(), 0, aligned, false));
          } else {
            output.setBytes(this.cipher.encrypt(this.pending.getBytes(), 0, aligned, false));
          }
          this.pending.setBytes(ArrayUtil.subArray(this.pending.getBytes(), aligned, this.pending.length() - aligned));
          CommonUtil.arrayCopy(output.getBytes(), 0, this.buffer, this.bufferLength, output.length());
          this.bufferLength += aligned;
        }
      }
      catch (Exception e)
      {
        throw new DataException(e, 130, CommonUtil.getErrorMessage(130));
      }
    }
  }
  
  @Override
  protected void flushBuffer()
    throws DataException
  {
    // The plain header is discarded before any body bytes are written.
    if (this.header.length() > 0) {
      this.header.clear();
    }
    // Only whole blocks are written. With bufferLength 50 and blockSize 16, 48 bytes go out and
    // the last 2 move to the buffer start for the next flush or for flushFinal.
    int aligned = this.bufferLength / this.blockSize * this.blockSize;
    if (aligned > 0) {
      byte[] output;
      try
      {
        if (this.decrypting) {
          output = this.cipher.decrypt(this.buffer, 0, aligned, false);
        } else {
          output = this.cipher.encrypt(this.buffer, 0, aligned, false);
        }
      }
      catch (Exception e)
      {
        throw new DataException(e, 123, CommonUtil.getErrorMessage(123));
      }
      writeChunk(output, aligned);
    }
    
    this.bufferLength -= aligned;
    CommonUtil.arrayCopy(this.buffer, aligned, this.buffer, 0, this.bufferLength);
  }
  
  @Override
  protected void flushFinal()
    throws DataException
  {
    ByteBuilder output = new ByteBuilder();
    try
    {
      ByteBuilder remaining = new ByteBuilder();
      // Whatever partial block flushBuffer left behind is processed with the final flag set, even
      // when nothing remains.
      if (this.bufferLength > 0) {
        remaining.append(this.buffer, this.bufferLength);
      }
      if (this.decrypting) {
        output.setBytes(this.cipher.decrypt(remaining.getBytes(), 0, remaining.length(), true));
      } else {
        output.setBytes(this.cipher.encrypt(remaining.getBytes(), 0, remaining.length(), true));
      }
    }
    catch (Exception e)
    {
      throw new DataException(e, 123, CommonUtil.getErrorMessage(123));
    }
    writeChunk(output.getBytes(), output.length());
  }
  
  @Override
  protected void writeHeader(ByteBuilder output)
    throws DataException
  {
    // A non-streaming packet must have been encrypted first; otherwise the header is empty and
    // error 113 is raised.
    if ((!isOutputStream()) && (this.encryptedHeader.length() <= 0)) {
      throw new DataException(113, CommonUtil.getErrorMessage(113));
    }
    output.append(this.encryptedHeader.getBytes(), this.encryptedHeader.length());
  }
  
  @Override
  protected void resetHeader()
    throws DataException
  {
    this.encryptedHeader.clear();
    
    loadHeader(this.encryptedHeader, -1);
  }
  
  @Override
  public String toString()
  {
    // super.toString fills description, which this method appends to and then returns as text.
    super.toString();
    this.description.append("\r\n\tEncrypted Data: ");
    if ((isInputStream()) || (isOutputStream()))
    {
      this.description.append("[Dynamic Data]");
      if (isInputStream())
      {
        this.description.append(", len = ");
        this.description.append(getInputLength());
      }
    }
    else
    {
      CommonUtil.appendDump(getData(), getDataLength(), this.description);
    }
    return this.description.getText();
  }
}
