/*
 * Parses a PKCS#11 token description into a key and an attribute table. The text's first line is
 * the Cryptoki library path; the rest is a PEM block holding a DER sequence whose elements are
 * read by fixed position into attributes. The element holding key text then either becomes a
 * parsed certificate, whose key is used, or is loaded as a bare public key. Any exception raised
 * while parsing is rethrown as a ProtocolException that carries its description.
 */
package IxriRo;

import java.util.Hashtable;

class Pkcs11CertificateStore
{
	public ParsedCertificate certificate = null;
	public PrivateKeyParams key = null;
	public Hashtable attributes = new Hashtable();
	
	public void loadCertificateStore( String pkcs11, String fingerprints ) throws ProtocolException
	{		
		try {			
			// Converting CRLF and lone CR to LF lets the first-newline split below work for any
			// line ending.
			String normalizedPCKS11 = pkcs11.replace("\r\n", "\n").replace("\r", "\n");
			int endPKCS = normalizedPCKS11.indexOf("\n");
			if(endPKCS < 0)
				throw new ProtocolException(202, "Invalid PKCS#11 certificate store: PKCS#11 Cryptoki library missed.");
			// first line is the Cryptoki library path, the rest is the encoded token data
			String pkcs11Dll = normalizedPCKS11.substring(0, endPKCS);
			// Everything after the first newline is decoded as the "SECURITY KEY" PEM block.
			byte[] bytes = CertificateStore.decodePem(ByteCodec.slice(normalizedPCKS11, endPKCS +1, normalizedPCKS11.length()), "SECURITY KEY");
			DerElementBuilder decoder = new DerElementBuilder(bytes);
			decoder.enterSequence();
			
			// The reads below use fixed indexes 0 to 13, so a shorter sequence would run past its
			// end.
			if(decoder.getCount() < 14)
				throw new ProtocolException(202, "Invalid PKCS#11 certificate store");

			// Each field is bound to its position, so reordering these reads would change which
			// attribute gets which element.
			int i = 0;
			MapSupport.put(attributes, "PKCS11_DLL_PATH", pkcs11Dll);
			MapSupport.put(attributes, "PKCS11_SLOT_ID", decoder.getElement(i++).getInt());
			MapSupport.put(attributes, "PKCS11_SLOT_DESC", decoder.getElement(i++).getData());
			MapSupport.put(attributes, "PKCS11_MANUFACTURER_ID", decoder.getElement(i++).getData());
			MapSupport.put(attributes, "PKCS11_HARDWARE_VERSION", decoder.getElement(i++).getData());
			MapSupport.put(attributes, "PKCS11_FIRMWARE_VERSION", decoder.getElement(i++).getData());
			MapSupport.put(attributes, "PKCS11_TOKEN_LABEL", decoder.getElement(i++).getData());
			MapSupport.put(attributes, "PKCS11_TOKEN_MANUFACTURER_ID", decoder.getElement(i++).getData());
			MapSupport.put(attributes, "PKCS11_TOKEN_MODEL", decoder.getElement(i++).getData());
			MapSupport.put(attributes, "PKCS11_SERIAL_NUMBER", decoder.getElement(i++).getData());
			
			String certificate = ByteCodec.toText( decoder.getElement(i++).getData());
			MapSupport.put(attributes, "PKCS11_PUBLIC_KEY_PEM", certificate);
			
			MapSupport.put(attributes, "PKCS11_KEY_ID", decoder.getElement(i++).getData());
			MapSupport.put(attributes, "PKCS11_CERT_NAME", ByteCodec.toAscii(decoder.getElement(i++).getData()));
			// Both handles are stored as text and converted to long values.
			MapSupport.put(attributes, "PKCS11_PRIVATE_KEY_HANDLE", ByteCodec.toLong(ByteCodec.toText( decoder.getElement(i++).getData())));
			MapSupport.put(attributes, "PKCS11_PUBLIC_KEY_HANDLE", ByteCodec.toLong(ByteCodec.toText( decoder.getElement(i++).getData())));
			
		    // An optional fifteenth element carries the certificate subject.
		    if (decoder.getCount() > 14) {
		      MapSupport.put(attributes, "PKCS11_CERT_SUBJECT", decoder.getElement(i++).getData());
		    }
		    
		    // A PEM certificate header selects full certificate parsing; any other text is treated
		    // as a public key, and the certificate field stays null.
		    if (certificate.startsWith("-----BEGIN CERTIFICATE-----")) {
		        this.certificate = new ParsedCertificate(ByteCodec.decodePem(ByteCodec.toBytes(certificate), "CERTIFICATE"));
		        key = this.certificate.key;
		    }
		    else {
		    	key = new PrivateKeyParams();
		    	CertificateStore.loadPublicKey(key, certificate);
		    }
		    
		    // The key holds a reference to this same table, not a snapshot.
		    key.properties = attributes;
		}catch(Exception e) {
			 throw new ProtocolException(202, "Failed to parse PKCS11 certificate: " + ProtocolException.describe(e));
		}
	}
}
