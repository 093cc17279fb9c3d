/*
 * Derives key, IV or MAC bytes from a password and salt by the PKCS#12 iterated-hash method. A
 * 64-byte block filled with 1, 2 or 3 selects the key, IV or MAC derivation. The salt and password
 * are each repeated to fill whole 64-byte blocks, then hashed with that block and rehashed. The
 * input is updated between output blocks. The setters must be called before deriving; the defaults
 * are MD5, an empty password and an empty salt.
 */
package IxriRo;

public class Pkcs12Kdf
{
  private String algorithm = "MD5";
  private String password = "";
  private byte[] salt = new byte[0];
  public void setAlgorithm(String algorithm) {
    this.algorithm = algorithm;
  }
  public void setPassword(String password) {
    this.password = password;
  }
  public void setSalt(byte[] salt) {
    this.salt = salt;
  }
  public byte[] deriveKey(int iterations, int size) throws Exception {
    byte[] tag = new byte[64];
    for (int i = 0; i < 64; i++)
      tag[i] = 0x01;
    return derive(iterations, tag, size);
  }
  public byte[] deriveIv(int iterations, int size) throws Exception {
    byte[] tag = new byte[64];
    for (int i = 0; i < 64; i++)
      tag[i] = 0x02;
    return derive(iterations, tag, size);
  }
  public byte[] deriveMac(int iterations, int size) throws Exception {
    byte[] tag = new byte[64];
    for (int i = 0; i < 64; i++)
      tag[i] = 0x03;
    return derive(iterations, tag, size);
  }
  private byte[] derive(int iteration, byte[] tag, int size) throws Exception {
    // In FIPS mode every derivation fails here, before any hashing is done.
    if (Constants.fipsMode) throw new ProtocolFailureException(9999,
        "PKCS12KDF is not supported in FIPS mode.");
    int HLEN = AeadCipher.digestLength(algorithm);
    byte[] S = null;
    if (salt != null && salt.length != 0) {
      // The salt is repeated to fill whole 64-byte blocks. For example, a 20-byte salt gives a
      // 64-byte S: the salt three times, then its first 4 bytes.
      S = new byte[64 * (int)Math.ceil(salt.length / 64.0d)];
      for (int i = 0; i < S.length; i++)
        S[i] = salt[i % salt.length];
    } else {
      S = Constants.EMPTY_BYTES;
    } 
    byte[] P = null;
    byte[] temp = passwordBytes();
    if (temp != null && temp.length != 0) {
      P = new byte[64 * (int)Math.ceil(temp.length / 64.0d)];
      for (int i = 0; i < P.length; i++)
        P[i] = temp[i % temp.length];
    } else {
      P = Constants.EMPTY_BYTES;
    } 
    ByteQueue input = new  ByteQueue();
    input.append(S);
    input.append(P);
    byte[] I = input.toArray();
    // This is the number of digest blocks needed. For example, size 24 with a 20-byte digest gives
    // c = 2; 40 bytes are produced and the first 24 are returned.
    int c = (int)Math.ceil((double)size / HLEN);
    byte[] last = Constants.EMPTY_BYTES;
    AeadCipher hash = new  AeadCipher();
    hash.setAlgorithm(algorithm);
    for (int i = 0; i < c; i++) {
      hash.reset();
      hash.update(tag, false);
      hash.update(I, true);
      byte[] A = hash.digest();
      // The iteration count is the total number of hashings, so a count of 1 uses the first digest
      // unchanged.
      for (int j = 1; j < iteration; j++)
        A = hash.hash(A);
      byte[] B = new byte[64];
      for (int j = 0; j < B.length; j++)
        B[j] = A[j % A.length];
      // Each 64-byte block of I becomes (I_j + B + 1) mod 2^512.
      for (int j = 0; j < I.length / 64; j++) {
        // The carry starts at 1 to supply the "+ 1". Any carry out of byte 0 is dropped, which
        // keeps the result within 64 bytes.
        int c1 = 1;
        for (int k = 63; k >= 0; k--) {
          int t = c1 + (I[j * 64 + k] & 0xff)
                + (B[k] & 0xff);
          I[j * 64 + k] = (byte) t;
          c1 = t >> 8;
        } 
      } 
      byte[] newBuffer = ByteCodec.copy(last);
      last = new byte[newBuffer.length + A.length];
      System.arraycopy(newBuffer, 0, last, 0, newBuffer.length);
      System.arraycopy(A, 0, last, newBuffer.length, A.length);
    } 
    ByteQueue output = new  ByteQueue();
    output.append(last);
    return output.copyRange(0, size);
  }
  private byte[] passwordBytes() throws Exception {
    if (password.length() == 0) {
      return Constants.EMPTY_BYTES;
    } 
    // The password is encoded as UTF-16BE, followed by two zero bytes. For example, "ab" gives 4
    // text bytes in a 6-byte array.
    byte[] pw = new byte[(password.length() + 1) * 2];
    byte[] pass = password.getBytes("UTF-16BE");
    System.arraycopy(pass, 0, pw, 0, pass.length);
    return pw;
  }
}
