package IxriRo;

/** AES with 128-bit blocks and 128-, 192- or 256-bit keys (BouncyCastle's AESEngine). */
public class AesEngine extends AesCipher {
}
