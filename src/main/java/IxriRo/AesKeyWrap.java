/*
 * Wraps and unwraps key material with the AES key wrap algorithm. The algorithm runs six rounds
 * over 64-bit blocks and is checked by an 8-byte integrity value that defaults to eight 0xA6
 * bytes. When Constants.fipsMode is set, both directions go to process and the provider's "AESKW"
 * cipher, which is cached in the cipher field. Otherwise the rounds run here on an AesEngine block
 * transform, and writeLong supplies each step's counter.
 */
package IxriRo;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesKeyWrap{

	private static final byte[] defaultIv = new byte[]{(byte) 0xA6, (byte) 0xA6, (byte) 0xA6, (byte) 0xA6, (byte) 0xA6, (byte) 0xA6, (byte) 0xA6, (byte) 0xA6};

	private Cipher cipher;
	
	/**
	 * Writes value big-endian into the 8 bytes at offset; for example, 12 gives seven zero bytes
	 * and then 12.
	 */
	private static void writeLong(long value, byte[] output, int offset) {
		for (int n = 7; n >= 0; n--) {
			output[offset + n] =(byte) (value & 0xffL);
			value = value >>>8;
		}
	}
	
	public byte[] wrap(byte[] kek, byte[] input, int off, int len) throws Exception{
		return wrap(kek, null, input, off, len);
	}

	/**
	 * Output holds the integrity block A in its first 8 bytes and the blocks R[1..n] after it; a
	 * 16-byte key gives n = 2, counters 1 to 12, and 24 bytes out.
	 */
	public byte[] wrap(byte[] kek, byte[] iv, byte[] input, int off, int len) throws Exception{
		if(Constants.fipsMode){
			return process(kek, iv, input, off, len, true);
		}

		if(iv == null || iv.length == 0){
			iv = defaultIv;
		}
		
		// Input must be at least two 64-bit blocks and a whole number of them, and the IV must be
		// exactly 8 bytes.
		if (len < 16 || (len % 8) != 0 || iv.length != 8) {
			throw new CryptoException("Invalid length.");
		}
		
		AesEngine engine = new AesEngine();
		engine.setMode(1);
		engine.setPadding(2);
		engine.setKey(kek);

		BlockTransform cipher = engine.createEncryptor();

		byte[] output = new byte[len + 8];
	    byte[] buf = new byte[16];
	    
	    int n = len / 8;
	    
	    System.arraycopy(iv, 0, output, 0, 8);
	    System.arraycopy(input, off, output, 8, len);
		
	    for (int j = 0; j <= 5; j++) {
	        for (int i = 1; i <= n; i++) {
	            System.arraycopy(output, 0, buf, 0, 8);
	            System.arraycopy(output, 8 * i, buf, 8, 8);

	            cipher.transform(buf, 0, buf.length, buf, 0);

	            // Each step encrypts A || R[i]. A is overwritten with the counter t = n*j + i and
	            // then XORed with the result's high half, and the low half replaces R[i].
	            writeLong(i + n * j, output, 0);

	            int x;
	            
	            for (x = 0; x < 8; x++) {
	                output[x] ^= buf[x];
	            }

	            System.arraycopy(buf, 8, output, 8 * i, 8);
	        }
	    }

	    return output;
	}
	
	public byte[] unwrap(byte[] kek, byte[] input, int off, int len) throws Exception{
		return unwrap(kek, null, input, off, len);
	}
	
	/**
	 * Reverses wrap: len includes the integrity block, so 24 input bytes give n = 2 and 16 bytes
	 * out.
	 */
	public byte[] unwrap(byte[] kek, byte[] iv, byte[] input, int off, int len) throws Exception{
		if(Constants.fipsMode){
			return process(kek, iv, input, off, len, false);
		}

		if(iv == null || iv.length == 0){
			iv = defaultIv;
		}
		
		if (len < 16 || (len % 8) != 0 || iv.length != 8) {
			throw new CryptoException("Invalid length.");
		}
		
		AesEngine engine = new AesEngine();
		engine.setMode(1);
		engine.setPadding(2);
		engine.setKey(kek);

	    BlockTransform cipher = engine.createDecryptor();
	    byte[] output = new byte[len - 8];
	    byte[] buf = new byte[8];
	    byte[] tmp;
	    byte[] trippleBuf = new byte[16];
		
	    int n = len / 8 - 1;
	    
	    System.arraycopy(input, off, buf, 0, buf.length);
	    System.arraycopy(input, 8 + off, output, 0, output.length);

	    for (int j = 5; j >= 0; j--) {
	        for (int i = n; i > 0; i--) {
	            tmp = new byte[8];
	            // Each step decrypts (A ^ t) || R[i], with t running from 6n down to 1, so every
	            // wrap step is undone in reverse order.
	            writeLong(i + n * j, tmp, 0);

	            int x;
	            
	            for (x = 0; x < 8; x++) {
	                tmp[x] ^= buf[x];
	            }

	            System.arraycopy(tmp, 0, trippleBuf, 0, 8);
	            System.arraycopy(output, 8 * (i - 1), trippleBuf, 8, 8);

	            cipher.transform(trippleBuf, 0, trippleBuf.length, trippleBuf, 0);

	            System.arraycopy(trippleBuf, 0, buf, 0, 8);
	            System.arraycopy(trippleBuf, 8, output, 8 * (i - 1), 8);
	        }
	    }
				    
	    // After all rounds A must equal the IV, otherwise the key or the data does not match.
	    for (int i = 0; i < 8; i++) {
	        if (iv[i] != buf[i]) {
	            throw new CryptoException("Integrity check failed.");
	        }
	    }

		return output;
	}
	
	private byte[] process(byte[] key, byte[] iv, byte[] input, int off, int len, boolean wrap) throws CryptoException{
		// Only an empty, null or default IV passes here. Any failure below is rethrown as a
		// CryptoException that carries the message alone.
		if(iv != null && iv.length != 0 && !Arrays.equals(defaultIv, iv)){
			throw new ProtocolException("IV cannot be used for AES key wrap.");
		}
		
		try{
			if(cipher == null){
				cipher = Cipher.getInstance("AESKW", "BCFIPS");
			}
			
			SecretKeySpec kek = new SecretKeySpec(key, "aes");
			
			if(wrap){
				SecretKeySpec in = new SecretKeySpec(input, off, len, "aes");
				cipher.init(Cipher.WRAP_MODE, kek);
				return cipher.wrap(in);
			}
			else{
				byte[] _input = input;
				
				// Copies the slice only when it is not the whole array.
				if(off != 0 || input.length != len){
					_input = new byte[len];
					System.arraycopy(input, off, _input, 0, len);
				}
				
				cipher.init(Cipher.UNWRAP_MODE, kek);
				return cipher.unwrap(_input, "aes", Cipher.SECRET_KEY).getEncoded();
			}
		}
		catch(Exception t){
			throw new CryptoException(t.getMessage());
		}
	}
	
}
