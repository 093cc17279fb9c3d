/*
 * Decrypts bytes with AES (plain or GCM), DES or triple DES, chosen from the algorithm name passed
 * to start, which must run first because it builds the engine and sets blockSize. In the
 * incremental path, update decodes text into pendingInput. processPending then takes the first
 * blockSize bytes as the IV, hands them to the engine, and transforms everything after them;
 * finish does a last pass with lastBlock set. Plaintext goes to the target as text, or to the
 * output queue read by getResult. decrypt is a streaming alternative that reads the IV from the
 * stream itself.
 */
package IxriRo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class CipherDecryptor extends AesCipherCheck
{
	private DecryptTarget target;
	private DesCipher desCipher;
	private AesCipherEngine aesEngine;
	private TripleDesCipher tripleDesCipher;

	private int blockSize;

	/**
	 * Decoded bytes not yet handed to the cipher; processPending empties it on every call.
	 */
	private ByteArrayBuilder pendingInput = new ByteArrayBuilder();
	/**
	 * Collects IV bytes across calls, since one update may deliver fewer than blockSize bytes.
	 */
	private ByteArrayBuilder ivBuffer = new ByteArrayBuilder ();


	/**
	 * 0 while the IV is incomplete, 1 once it has been set; any other value makes processPending
	 * drop the input.
	 */
	private int state;

	/**
	 * Grows only while the logger level is 3; finish writes it out at debug level.
	 */
	private ByteTextBuffer decryptLog = new ByteTextBuffer();
	private ByteQueue output = new ByteQueue();


	public CipherDecryptor()
	{
		super(null, new Object());
	}


	/**
	 * Only the engine field for the chosen algorithm is replaced; the other engine fields keep
	 * whatever they held before.
	 */
	public void start(DecryptTarget cipher, ByteArrayBuilder key, String cipherName)
	{
		target = cipher;
		output.clear();

		if (cipher != null)
		{
			setLogger(cipher.getLogger());
		}

		cipherSettings.setAlgorithm(cipherName);

		ivBuffer.clear();
		decryptLog.clear();

		logInfo("Starting to decrypt data.");
		logInfo(format("Algorithm: {0}.", cipherName));

		state = 0;

		if (hasAesCipher())//AES
		{
			aesEngine = new AesCipherEngine(null, new Object());

			// The checks run in order, so the last match wins, e.g. "AES256-GCM" gives 256 and a
			// name with no size gives 128.
			int keySize = 128;
			if (containsIgnoreCase(cipherSettings.getAlgorithm(), "AES192")) keySize = 192;
			if (containsIgnoreCase(cipherSettings.getAlgorithm(), "AES256")) keySize = 256;

			aesEngine.setOperation(4);
			aesEngine.setKeySize(keySize);
			aesEngine.setKey(key.toByteArray());
			blockSize = 16;

			if (hasAesGcmCipher())
			{
				// GCM takes a 12-byte IV, so processPending waits for 12 bytes instead of 16
				// before decrypting.
				blockSize = 12;
				aesEngine.setAuthenticated(true);
				aesEngine.setTagBits(128);
				aesEngine.setMode(6);
			}
		}
		else if (equalsIgnoreCase(cipherSettings.getAlgorithm(), "DES"))//DES
		{
			if (EmptyBytes.fipsMode)
			{
				throw new CodecException("DES is not supported in FIPS compliant mode.");
			}

			desCipher = new DesCipher(null, new Object());

			desCipher.setOperation(4);
			desCipher.setKey(key.toByteArray());
			blockSize = 8;
		}
		else//3DES
		{
			if (!AeadCipher.isTripleDesAllowed())
			{
				throw new CodecException("3DES is not supported in FIPS compliant mode.");
			}

			tripleDesCipher = new TripleDesCipher(null, new Object());

			tripleDesCipher.setOperation(4);
			tripleDesCipher.setKey(key.toByteArray());
			blockSize = 8;
		}
	}


	@Override
	public void update(String input)
	{
		DataDecoder buffer = new DataDecoder(null, syncRoot);

		buffer.setInput(ByteUtils.toBytes(input));
		buffer.setFormat(1);
		buffer.decode();

		pendingInput.append(buffer.getOutput());

		processPending(false);
	}



	public void decrypt(InputStream input, OutputStream output) throws IOException
	{
		// The IV length comes from start; a single short read throws rather than retrying.
		byte[] iv = new byte[blockSize];

		if (input.read(iv) != iv.length)
		{
			throw new CodecException("Cannot read IV");
		}

		if (hasAesCipher())//AES
		{
			aesEngine.setIv(iv);
			aesEngine.setInputStream(input);
			aesEngine.setOutputStream(output);
			aesEngine.process();
		}
		else if (equalsIgnoreCase(cipherSettings.getAlgorithm(), "DES")) //DES
		{
			if (EmptyBytes.fipsMode)
			{
				throw new CodecException("DES is not supported in FIPS compliant mode.");
			}

			desCipher.setIv(iv);
			desCipher.setInputStream(input);
			desCipher.setOutputStream(output);
			desCipher.process();
		}
		else//3DES
		{
			if (!AeadCipher.isTripleDesAllowed())
			{
				throw new CodecException("3DES is not supported in FIPS compliant mode.");
			}

			tripleDesCipher.setIv(iv);
			tripleDesCipher.setInputStream(input);
			tripleDesCipher.setOutputStream(output);
			tripleDesCipher.process();
		}
	}


	@Override
	public void finish()
	{
		// With lastBlock true the engine may emit its final block; if the IV never completed,
		// nothing is decrypted.
		processPending(true);

		logInfo("Decrypting finished.");

		logDebug(format("Decrypt result: {0}", decryptLog.getText()));
	}


	/**
	 * Holds data only when start had no target, because otherwise decryptBlock writes to the
	 * target.
	 */
	public byte[] getResult()
	{
		return output.toByteArray();
	}


	/**
	 * Example with blockSize 16: an update of 10 bytes fills ivBuffer to 10 and returns. A second
	 * update of 20 bytes takes 6 more, sets the IV, and passes the other 14 bytes to decryptBlock.
	 */
	private void processPending(boolean lastBlock)
	{
		int length = pendingInput.length();

		ByteArrayBuilder result  = new ByteArrayBuilder();

		result.assign(pendingInput.toByteArray(), length);

		consume(pendingInput, length);

		switch (state)
		{
			case 0:
			{
				// Takes the smaller of the bytes available and the bytes the IV still lacks.
				int count = result.length() > blockSize-ivBuffer.length() ? blockSize-ivBuffer.length() : result.length();

				if (count > 0)
				{
					ivBuffer.append(result.toByteArray(), count);
					consume(result, count);
				}

				if (ivBuffer.length() == blockSize)
				{
					feedIv(ivBuffer.toByteArray());
					state = 1;
				}
				else
				{
					return;
				}
			}
			break;

			case 1:
			{
				;
			}
			break;

			default:
			{
				return;
			}
		}

		// In state 1 all pending bytes go straight to the engine.
		decryptBlock(result.toByteArray(), lastBlock);
	}

	private void feedIv(byte[] iv)
	{
		if (hasAesCipher())//AES
		{
			aesEngine.setIv(iv);
		}
		else if (equalsIgnoreCase(cipherSettings.getAlgorithm(), "DES")) //DES
		{
			if (EmptyBytes.fipsMode)
			{
				throw new CodecException("DES is not supported in FIPS compliant mode.");
			}

			desCipher.setIv(iv);
		}
		else//3DES
		{
			if (!AeadCipher.isTripleDesAllowed())
			{
				throw new CodecException("3DES is not supported in FIPS compliant mode.");
			}

			tripleDesCipher.setIv(iv);
		}
	}

	private void decryptBlock(byte[] data, boolean lastBlock)
	{
		byte[] result = null;

		if (hasAesCipher())//AES
		{
			result = aesEngine.transform(data, lastBlock);
		}
		else if (equalsIgnoreCase(cipherSettings.getAlgorithm(), "DES")) //DES
		{
			if (EmptyBytes.fipsMode)
			{
				throw new CodecException("DES is not supported in FIPS compliant mode.");
			}

			result = desCipher.transform(data, lastBlock);
		}
		else//3DES
		{
			if (!AeadCipher.isTripleDesAllowed())
			{
				throw new CodecException("3DES is not supported in FIPS compliant mode.");
			}

			result = tripleDesCipher.transform(data, lastBlock);
		}


		// Empty transform results write nothing to the target or to the queue.
		if (result.length > 0)
		{
			logDecrypted(result);

			if (target != null)
			{
				target.write(0, ByteUtils.toText(result));
			}
			else
			{
				output.write(result);
			}
		}
	}

	private void logDecrypted(byte[] data)
	{
		if ((getLogger() != null) && (getLogger().getLevel() == 3))
		{
			decryptLog.append(ByteUtils.toText(data));
		}
	}

}
