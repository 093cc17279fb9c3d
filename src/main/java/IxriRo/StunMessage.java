/*
 * Builds, parses and inspects STUN/TURN messages in either the classic RFC 3489 layout or the
 * magic-cookie layout, chosen by the bRfc3489 flag. All methods share one mutable state: the
 * message type, transaction id, an ordered attribute list and the credential byte fields
 * (username, password, realm, nonce, HMAC key). parse() resets that state and fills it from raw
 * bytes while checking MESSAGE-INTEGRITY, MESSAGE-INTEGRITY-SHA256 and FINGERPRINT; failures are
 * recorded in errorMessage rather than thrown. encode() first folds the credential fields back
 * into attributes, then serializes them and appends integrity and fingerprint attributes as
 * needed. The typed getters decode single attributes, and the mandatory ones throw when the
 * attribute is missing.
 */
package IxriRo;

import java.net.InetAddress;
import java.util.Vector;

public class StunMessage
{
	public static final byte[] EMPTY;
	private int messageType;
	private byte[] transactionId;
	private Vector attributes;
	private byte[] username;
	private byte[] password;
	private byte[] realm;
	private byte[] nonce;
	/**
	 * Holds the value of attribute 32814 after parsing; it is only stored and copied here.
	 */
	private byte[] otherBytes;
	/**
	 * One-shot long-term key; when non-empty, computeIntegrityKey uses it instead of deriving a
	 * key, and encode clears it after signing.
	 */
	private byte[] hmacKey;
	/**
	 * Empty unless parse found a bad or missing integrity or fingerprint value.
	 */
	private String errorMessage;

	static
	{
		EMPTY = Constants.EMPTY_BYTES;
	}

	public StunMessage()
	{
		messageType = 1;
		transactionId = EMPTY;
		attributes = ( new Vector( ) );
		username = EMPTY;
		password = EMPTY;
		realm = EMPTY;
		nonce = EMPTY;
		otherBytes = EMPTY;
		hmacKey = EMPTY;
		errorMessage = "";
		reset( );
	}

	public boolean hasAttribute( int attributeType )
	{
		for ( int i = 0; i < attributes.size( ); i++ )
			if ( ( (StunAttribute) attributes.get( i ) ).getType( ) == attributeType )
				return true;

		return false;
	}

	public int getMessageType( )
	{
		return messageType;
	}

	public void setMessageType( int newType )
	{
		messageType = newType;
	}

	public byte[] getTransactionId( )
	{
		return transactionId;
	}

	public void setTransactionId( byte[] newTransactionId )
	{
		transactionId = newTransactionId;
	}

	public Vector getAttributes( )
	{
		return attributes;
	}

	/**
	 * Attributes are cloned and the byte fields are copied through ByteCodec.copy, but the
	 * transaction id is the original's array reference. hmacKey and errorMessage stay empty from
	 * reset.
	 */
	public void copyFrom( StunMessage orignial )
	{
		reset( );
		messageType = orignial.getMessageType( );
		transactionId = orignial.getTransactionId( );
		Vector att = orignial.getAttributes( );
		for ( int i = 0; i < att.size( ); i++ )
		{
			StunAttribute stunatt = (StunAttribute) att.get( i );
			attributes.add( stunatt.clone( ) );
		}

		nonce = ByteCodec.copy( orignial.getNonce( ) );
		realm = ByteCodec.copy( orignial.getRealm( ) );
		username = ByteCodec.copy( orignial.getUsername( ) );
		password = ByteCodec.copy( orignial.getPassword( ) );
		otherBytes = ByteCodec.copy( orignial.getOtherBytes( ) );
	}

	public void reset( )
	{
		messageType = 1;
		transactionId = EMPTY;
		attributes = ( new Vector( ) );
		username = EMPTY;
		password = EMPTY;
		realm = EMPTY;
		nonce = EMPTY;
		otherBytes = EMPTY;
		hmacKey = EMPTY;
		errorMessage = "";
	}

	/**
	 * The password argument is the verification key and shadows the field; the field is filled
	 * from attribute 7 instead. Structural errors throw ProtocolException, while a bad signature
	 * or fingerprint sets errorMessage and stops parsing.
	 */
	public void parse( byte rawMsg[], boolean bRfc3489, byte password[] )
	{
		reset( );
		// Parsing works on a clone, so rewriting the length field during integrity checks never
		// changes the caller's array.
		WireBuffer br = new WireBuffer( rawMsg = rawMsg.clone( ) );
		messageType = br.readShort( ) & 0xffff;
		if ( !isValidType( messageType, bRfc3489 ) )
		{
			throw new ProtocolException( 2006, "Invalid STUN message type value:" + messageType );
		} else
		{
			int len = br.readShort( ) & 0xffff;
			// The length field must equal everything after the 20-byte header; e.g. a 52-byte
			// datagram needs length 32.
			if ( br.size( ) - 20 != len )
				throw new ProtocolException( 2007, "Invalid STUN message length." );
			transactionId = br.readBytes( 16 );
			// without the classic format the first 4 bytes are the magic cookie
			if ( !bRfc3489 )
				transactionId = ByteCodec.subarray( transactionId, 4, 12 );
			attributes.clear( );
			boolean hasSignature = false;
			while ( br.available( ) > 0 ) 
			{
				int type = br.readShort( ) & 0xffff;
				int attlen = br.readShort( ) & 0xffff;
				byte attvalue[] = br.readBytes( attlen );
				// Padding is skipped but not stored, so attvalue keeps the declared length.
				if ( attlen % 4 != 0 )
				{
					// skip padding to a 4-byte boundary
					br.readBytes( 4 - attlen % 4 );
				}
				attributes.add( new StunAttribute( type, attvalue ) );
				switch ( type )
				{
				case 6: // '\006'
					username = attvalue;
					break;

				case 7: // '\007'
					this.password = attvalue;
					break;

				case 32814: 
					otherBytes = attvalue;
					break;

				case 20: // '\024'
					realm = attvalue;
					break;

				case 21: // '\025'
					nonce = attvalue;
					break;

				case 28: // '\034'
				{
					hasSignature = true;
					// The hashed range below ends at the start of this attribute's 4-byte header
					// whenever the value length is a multiple of 4.
					int alignedLength = attlen + attlen % 4;
					WireBuffer rawWriter = new WireBuffer( rawMsg );
					// Integrity is computed as if the message ended after this attribute, so the
					// length field of the copy is rewritten to the current position minus the
					// header before hashing.
					rawWriter.writeAt( 2, br.position( ) - 20 );
					// The key is the password argument as given, not a value derived through
					// computeIntegrityKey.
					byte hmac256[] = computeHmac( rawWriter.getBuffer( ), 0, br.position( ) - alignedLength - 4, password, bRfc3489, "HMAC256" );
					if ( !ByteQueue.bytesEqual( attvalue, hmac256 ) )
					{
						errorMessage = "INVALID MESSAGE-INTEGRITY-SHA256 value.";
						return;
					}
					break;
				}

				case 8: // '\b'
				{
					hasSignature = true;
					WireBuffer rawWriter = new WireBuffer( rawMsg );
					rawWriter.writeAt( 2, br.position( ) - 20 );
					// Minus 24 removes this attribute's 4-byte header and 20-byte HMAC-SHA1 value,
					// so the hash covers everything before it.
					byte hmac[] = computeHmac( rawWriter.getBuffer( ), 0, br.position( ) - 24, password, bRfc3489, "HMACSHA1" );
					if ( !ByteQueue.bytesEqual( attvalue, hmac ) )
					{
						errorMessage = "INVALID MESSAGE-INTEGRITY value.";
						return;
					}
					break;
				}

				case 32808: 
				{
					WireBuffer rawWriter = new WireBuffer( rawMsg );
					rawWriter.writeAt( 2, br.position( ) - 20 );
					java.util.zip.CRC32 crc32 = new java.util.zip.CRC32( );
					// Minus 8 stops the CRC at this attribute's header, because the 4-byte header
					// and 4-byte value come last. The range is read through br, not through the
					// copy whose length was rewritten.
					crc32.update( br.getBytes( 0, br.position( ) - 8 ) );
					int finger = (int) (crc32.getValue( ) & 0xffffffffL);
					int expected = finger ^ 0x5354554e;
					int received = ByteCodec.toInt( attvalue, 0, attvalue.length );
					if ( expected != received )
						errorMessage = "INVALID FINGERPRINT value.";
					else if ( password != null && password.length != 0 && !hasSignature )
						errorMessage = "MESSAGE-INTEGRITY/MESSAGE-INTEGRITY-SHA256 expected but not exists.";
					// Parsing ends at the fingerprint, so any attributes after it are ignored and
					// the final missing-signature check is repeated above.
					return;
				}
				}
			}

			if ( password != null && password.length != 0 && !hasSignature )
				errorMessage = "MESSAGE-INTEGRITY/MESSAGE-INTEGRITY-SHA256 expected but not exists.";
		}
	}

	/**
	 * Order matters: credentials become attributes first, the length field is patched before each
	 * hash, the integrity attribute is written next, and the fingerprint goes last. An existing
	 * attribute 8 is written as is and is not recomputed.
	 */
	public byte[] encode( boolean bRfc3489 )
	{
		boolean hasMessageIntegrity = false;
		// Starting at true means classic mode never appends a fingerprint.
		boolean hasFingerPrint = bRfc3489;
		// Empty credential fields are skipped by putAttribute, so they never produce zero-length
		// attributes.
		setAttribute( 6, username );
		setAttribute( 20, realm );
		setAttribute( 21, nonce );
		WireBuffer message = new WireBuffer( 1024 );
		message.writeShort( messageType );
		message.writeShort( 0 );
		if ( !bRfc3489 )
			message.writeInt( 0x2112a442 );
		message.writeRaw( transactionId );
		for ( int i = 0; i < attributes.size( ); i++ )
		{
			StunAttribute attr = (StunAttribute) attributes.get( i );
			if ( attr.getType( ) == 8 )
				hasMessageIntegrity = true;
			if ( !bRfc3489 && attr.getType( ) == 32808 )
				hasFingerPrint = true;
			// Attribute 7 (password) stays in the list but is never serialized.
			if ( attr.getType( ) == 7 ) 
				continue;
			writeAttribute( message, attr );
		}

		int payloadLen = message.size( ) - 20;
		boolean needAuthentication = false;
		// Signing needs a username plus either a password or attribute 27.
		if ( username != null && username.length > 0 && ( ( password != null && password.length > 0 ) || hasAttribute( 27 ) ) )
			needAuthentication = true;
		if ( needAuthentication )
		{
			// room for the MESSAGE-INTEGRITY attribute: 4-byte header and 20-byte HMAC
			if ( !hasMessageIntegrity )
				payloadLen += 24;
			message.writeAt( 2, payloadLen );
		} else
		if ( message.size( ) > 20 )
			message.writeAt( 2, payloadLen );
		if ( !hasMessageIntegrity && needAuthentication )
		{
			StunAttribute messageIntegrity = new StunAttribute( );
			messageIntegrity.setType( 8 );
			byte password[] = computeIntegrityKey( getRealm( ), getUsername( ), getPassword( ), getHmacKey( ), bRfc3489 );
			messageIntegrity.setValue( computeHmac( message.toByteArray( ), 0, message.size( ), password, bRfc3489, "HMACSHA1" ) );
			writeAttribute( message, messageIntegrity );
			// The key is cleared after one use, so later encodes derive the key again.
			setHmacKey( EMPTY );
		}
		if ( !hasFingerPrint )
		{
			// The length must already include the 8-byte fingerprint attribute before the CRC;
			// e.g. a 52-byte message is written with length 40.
			message.writeAt( 2, message.size( ) - 20 + 8 );
			StunAttribute fp = new StunAttribute( );
			fp.setType( 32808 );
			java.util.zip.CRC32 crc32 = new java.util.zip.CRC32( );
			crc32.update( message.toByteArray( ) );
			int finger = (int) (crc32.getValue( ) & 0xffffffffL);
			finger ^= 0x5354554e;
			WireBuffer fingerprintValue = new WireBuffer( 4 );
			fingerprintValue.writeInt( finger );
			fp.setValue( fingerprintValue.toByteArray( ) );
			writeAttribute( message, fp );
		}
		return message.toByteArray( );
	}

	public boolean hasErrorCode( )
	{
		return hasAttribute( 9 );
	}

	public String getErrorReason( )
	{
		int err[] = new int[1];
		return readErrorCode( err );
	}

	public int getErrorCode( )
	{
		int err[] = new int[1];
		readErrorCode( err );
		return err[0];
	}

	/**
	 * The err array is an out-parameter for the numeric code, and the return value is the reason
	 * text.
	 */
	private String readErrorCode( int err[] )
	{
		if ( !hasErrorCode( ) )
		{
			err[0] = 0;
			return "";
		}
		byte errorValue[] = getAttributeBytes( 9, "Error code" );
		WireBuffer errorReader = new WireBuffer( errorValue );
		int error = errorReader.readInt( );
		// Class is taken from bits 8-10 and number from the low 8 bits; e.g. 0x00000401 gives
		// 4*100+1 = 401.
		err[0] = 100 * ( ( error & 0x700 ) >> 8 ) + ( error & 0xff );
		// Everything after the 4-byte code field is the reason phrase.
		byte reasonBytes[] = errorReader.readBytes( errorReader.size( ) - 4 );
		String errorMessage = ByteCodec.decodeString( reasonBytes );
		return errorMessage;
	}

	public byte[] getUsername( )
	{
		return username;
	}

	public void setUsername( byte newUsername[] )
	{
		username = newUsername;
	}

	public byte[] getPassword( )
	{
		return password;
	}

	public void setPassword( byte newPassword[] )
	{
		password = newPassword;
	}

	public byte[] getRealm( )
	{
		return realm;
	}

	public void setRealm( byte newRealm[] )
	{
		realm = newRealm;
	}

	public byte[] getNonce( )
	{
		return nonce;
	}

	public void setNonce( byte newNonce[] )
	{
		nonce = newNonce;
	}

	public byte[] getOtherBytes( )
	{
		return otherBytes;
	}

	public void setOtherBytes( byte newOtherBytes[] )
	{
		otherBytes = newOtherBytes;
	}

	public byte[] getHmacKey( )
	{
		return hmacKey;
	}

	public void setHmacKey( byte hmacKey[] )
	{
		this.hmacKey = hmacKey;
	}

	public String getChangedAddress( int port[] )
	{
		return readAddress( 5, "Changed address", port );
	}

	public String getMappedAddress( int port[] )
	{
		return readAddress( 1, "Mapped address", port );
	}

	public String getAlternateServer( int port[] )
	{
		return readAddress( 32803, "Alternate server", port );
	}

	/**
	 * Builds the 4-byte attribute 3; e.g. both flags give value 6 (4 | 2).
	 */
	public void setFlags( boolean newAddress, boolean newPort )
	{
		int attvalue = 0;
		if ( newAddress )
			attvalue |= 4;
		if ( newPort )
			attvalue |= 2;
		WireBuffer flagBytes = new WireBuffer( );
		flagBytes.writeInt( attvalue );
		setAttribute( 3, flagBytes.toByteArray( ) );
	}

	public String getErrorMessage( )
	{
		return errorMessage;
	}

	public void addAddressAttribute( int attributeType, String address, int port )
	{
		addAddressAttribute( attributeType, address, port, false );
	}

	/**
	 * The address is always encoded in XOR form as IPv4, whatever attributeType is.
	 */
	public void addAddressAttribute( int attributeType, String address, int port, boolean bForce )
	{
		byte addr[] = parseIpv4( address );
		byte attvalue[] = buildXorAddress( addr, port );
		putAttribute( attributeType, attvalue, bForce );
	}

	public void setAttribute( int attributeType, byte attributeValue[] )
	{
		putAttribute( attributeType, attributeValue, false );
	}

	/**
	 * A null or empty value is ignored, so this cannot clear an attribute. bForce appends a
	 * duplicate entry instead of overwriting the first entry of that type.
	 */
	public void putAttribute( int attributeType, byte attributeValue[], boolean bForce )
	{
		if ( attributeValue == null || attributeValue.length == 0 )
			return;
		StunAttribute attribute = null;
		if ( !bForce )
			attribute = findAttribute( attributeType );
		if ( attribute == null )
		{
			attribute = new StunAttribute( attributeType, null );
			attributes.add( attribute );
		}
		attribute.setValue( attributeValue );
	}

	/**
	 * Unlike putAttribute, this stores a zero-length value, and it always reuses an existing
	 * entry.
	 */
	public void addEmptyAttribute( int attributeType )
	{
		StunAttribute attribute = findAttribute( attributeType );
		if ( attribute == null )
		{
			attribute = new StunAttribute( attributeType, null );
			attributes.add( attribute );
		}
		attribute.setValue( EMPTY );
	}

	/**
	 * Big-endian 4-byte attribute 13; e.g. 600 becomes 00 00 02 58.
	 */
	public void setLifetime( int lifeTime )
	{
		byte attvalue[] = new byte[4];
		attvalue[0] = (byte) ( 255 & lifeTime >> 24 );
		attvalue[1] = (byte) ( 255 & lifeTime >> 16 );
		attvalue[2] = (byte) ( 255 & lifeTime >> 8 );
		attvalue[3] = (byte) ( 255 & lifeTime );
		setAttribute( 13, attvalue );
	}

	/**
	 * The port goes in the first two bytes big-endian, followed by two zero bytes.
	 */
	public void setPort( int port )
	{
		byte attvalue[] = new byte[4];
		attvalue[0] = (byte) ( 255 & port >> 8 );
		attvalue[1] = (byte) ( 255 & port );
		attvalue[2] = 0;
		attvalue[3] = 0;
		setAttribute( 12, attvalue );
	}

	/**
	 * Removes only the first attribute of the given type.
	 */
	public void removeAttribute( int attributeType )
	{
		int index = -1;
		for ( int i = 0; i < attributes.size( ); i++ )
		{
			StunAttribute stunAttribute = (StunAttribute) attributes.get( i );
			if ( stunAttribute.getType( ) == attributeType )
			{
				index = i;
				break;
			}
		}

		if ( index != -1 )
			attributes.remove( index );
	}

	// IPv4 address value with port and address XOR-ed with the magic cookie
	private static byte[] buildXorAddress( byte addr[], int port )
	{
		byte xorAddress[] = new byte[8];
		xorAddress[0] = 0;
		xorAddress[1] = 1;
		port ^= 0x2112;
		port &= 0xffff;
		xorAddress[2] = (byte) ( 255 & port >> 8 );
		xorAddress[3] = (byte) ( 255 & port );
		// 0x42 >> 1 evaluates to 0x21, so the four address bytes are XOR-ed with 0x21, 0x12, 0xA4
		// and 0x42 in turn, which is the cookie 0x2112A442.
		xorAddress[4] = (byte) ( addr[0] ^ 0x42 >> 1 );
		xorAddress[5] = (byte) ( addr[1] ^ 0x12 );
		xorAddress[6] = (byte) ( addr[2] ^ 0xa4 );
		xorAddress[7] = (byte) ( addr[3] ^ 0x42 );
		return xorAddress;
	}

	/**
	 * Chooses the integrity key in this order: the password in classic mode, then the first 16
	 * bytes of a stored hmacKey, then the plain password when there is no realm. Otherwise it
	 * returns MD5 of "username:realm:password".
	 */
	public static byte[] computeIntegrityKey( byte realm[], byte username[], byte password[], byte hmacKey[], boolean bRfc3489 )
	{
		if ( bRfc3489 )
			return password;
		if ( hmacKey != null && hmacKey.length > 0 )
			return ByteCodec.subarray( hmacKey, 0, 16 );
		if ( realm == null || realm.length == 0 )
		{
			return password;
		} else
		{
			ByteQueue credential = new ByteQueue( );
			credential.append( username );
			credential.append( ":" );
			credential.append( realm );
			credential.append( ":" );
			credential.append( password );
			return AeadCipher.digest( "md5", credential.toByteArray( ) );
		}
	}

	public static byte[] computeHmac( byte content[], int offset, int length, byte key[], boolean bRfc3489, String sig )
	{
		ByteQueue q = new ByteQueue( );
		q.append( content, offset, length );
		// Padding size follows length, so 100 hashed bytes get 28 zero bytes.
		if ( bRfc3489 && length % 64 != 0 )
			q.append( new byte[64 - length % 64] );
		return AeadCipher.hmac( sig, key, q.toByteArray( ) );
	}

	/**
	 * The declared length excludes padding, and zero bytes pad the value to a 4-byte boundary;
	 * e.g. a 5-byte value gets 3 padding bytes.
	 */
	private void writeAttribute( WireBuffer writer, StunAttribute attr )
	{
		int length = attr.getLength( );
		writer.writeShort( attr.getType( ) );
		writer.writeShort( length );
		writer.writeRaw( attr.getValue( ) );
		if ( length % 4 != 0 )
		{
			byte paddingValue[] = new byte[4 - length % 4];
			writer.writeRaw( paddingValue );
		}
	}

	private String formatIpv4( byte addr[] )
	{
		if ( addr == null || addr.length != 4 )
			return null;
		String address = "";
		for ( int i = 0; i < addr.length; i++ )
		{
			if ( address.length( ) > 0 )
				address = address + ".";
			address = address + ( addr[i] & 0xff );
		}

		return address;
	}

	/**
	 * Returns null for a null input, anything other than four tokens, a value outside 0-255, or a
	 * token that does not parse as a number.
	 */
	private byte[] parseIpv4( String addr )
	{
		if ( addr == null )
			return null;
		try
		{
			String tokens[] = ByteCodec.split( addr, "." );
			if ( tokens.length != 4 )
				return null;
			byte bytes[] = new byte[4];
			for ( int i = 0; i < tokens.length; i++ )
			{
				int value = Integer.parseInt( tokens[i] );
				if ( value < 0 || value > 255 )
					return null;
				bytes[i] = (byte) ( value & 0xff );
			}

			return bytes;
		}
		catch ( Exception ex )
		{
			return null;
		}
	}

	private boolean isValidType( int messageType, boolean bRfc3489 )
	{
		// Accepts only the six classic codes 1, 2, 257, 258, 273 and 274.
		if ( bRfc3489 )
			return messageType == 1 || messageType == 257 || messageType == 273 || messageType == 2 || messageType == 258 || messageType == 274;
		else
			return StunMessageTypes.isBindingMessage( messageType ) || StunMessageTypes.isAllocateMessage( messageType ) || StunMessageTypes.isRefreshMessage( messageType ) || StunMessageTypes.isPermissionMessage( messageType ) || StunMessageTypes.isChannelBindMessage( messageType );
	}

	public StunAttribute findAttribute( int atttype )
	{
		for ( int i = 0; i < attributes.size( ); i++ )
		{
			StunAttribute attr = (StunAttribute) attributes.get( i );
			if ( attr.getType( ) == atttype )
				return attr;
		}

		return null;
	}

	/**
	 * Reads the plain, non-XOR form: it skips the reserved and family bytes, takes the port, and
	 * treats the rest as the address, so anything but 4 address bytes yields null.
	 */
	private String readAddress( int type, String name, int port[] )
	{
		if ( !hasAttribute( type ) )
			return "";
		byte attvalue[] = getAttributeBytes( type, name );
		WireBuffer br = new WireBuffer( attvalue );
		br.readShort( );
		int portValue = br.readShort( ) & 0xffff;
		if ( port != null )
			port[0] = portValue;
		byte addr[] = br.readBytes( br.size( ) - 4 );
		return formatIpv4( addr );
	}

	public String readXorAddress( int type, String name, int port[] )
	{
		if ( !hasAttribute( type ) )
			return "";
		byte attvalue[] = getAttributeBytes( type, name );
		WireBuffer br = new WireBuffer( attvalue );
		br.readByte( );
		byte family = br.readByte( );
		// The port is unmasked with the top 16 bits of the cookie; e.g. 0x3D14 ^ 0x2112 = 0x1C06,
		// which is port 7174.
		int xorPort = br.readShort( ) & 0xffff;
		if ( port != null )
			port[0] = ( xorPort ^ 0x2112 ) & 0xffff;
		if ( family == 1 )
		{
			int xorAddress = br.readInt( );
			int realAddress = xorAddress ^ 0x2112a442;
			byte address[] = new byte[4];
			address[0] = (byte) ( 255 & realAddress >> 24 );
			address[1] = (byte) ( 255 & realAddress >> 16 );
			address[2] = (byte) ( 255 & realAddress >> 8 );
			address[3] = (byte) ( 255 & realAddress );
			return formatIpv4( address );
		} else
		{
			// IPv6: first 4 bytes XOR-ed with the magic cookie, the rest with the transaction id
			int xorAddress = br.readInt( );
			byte address[] = new byte[16];
			ByteCodec.writeNumber( xorAddress ^ 0x2112a442, address, 0, 4 );
			for ( int i = 0; i < 12; i++ )
			{
				// This expects transactionId to hold the 12 bytes that follow the cookie, as parse
				// stores them in non-classic mode.
				int addressByte = br.readByte( ) ^ transactionId[i];
				address[4 + i] = (byte) addressByte;
			}

			InetAddress ipAddr = null;
			try
			{
				ipAddr = InetAddress.getByAddress( address );
			}
			catch ( Exception ex )
			{
				throw new ProtocolException( 2010, "IPV6 address invalid." );
			}
			return ipAddr.getHostAddress( );
		}
	}

	public String getSoftware( )
	{
		byte attvalue[] = getAttributeBytes( 32802, "Software" );
		return ByteCodec.toText( attvalue );
	}

	public int getLifetime( )
	{
		byte attvalue[] = getAttributeBytes( 13, "Lifetime" );
		// The value must have at least 4 bytes, which are read big-endian.
		return ( attvalue[0] & 0xff ) << 24 | ( attvalue[1] & 0xff ) << 16 | ( attvalue[2] & 0xff ) << 8 | ( attvalue[3] & 0xff );
	}

	public byte[] getData( )
	{
		return getAttributeBytes( 19, "Data Indication" );
	}

	private byte[] getAttributeBytes( int attributeType, String name )
	{
		return getAttributeBytes( attributeType, name, true );
	}

	/**
	 * A missing attribute throws with code 2005 when mandatory, or else returns EMPTY. The stored
	 * array itself is returned, not a copy.
	 */
	private byte[] getAttributeBytes( int attributeType, String name, boolean mandatory )
	{
		StunAttribute attribute = findAttribute( attributeType );
		if ( attribute == null )
		{
			if ( mandatory )
				throw new ProtocolException( 2005, name + " cannot be found in the response." );
			else
				return EMPTY;
		} else
		{
			byte attvalue[] = attribute.getValue( );
			return attvalue;
		}
	}
}
