package IxriRo;

import java.math.BigInteger;
import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;

public class SshServerConnection
  extends SshTransport
  implements Cloneable
{
  private SshServerHandler server = null;
  protected String connectionKey = null;
  
  
  private boolean authenticated;
  
  
  
  
  private int maxAuthAttempts;
  
  
  private int timeout = 0;
  private String clientVersion = "";
  private String authMethods = "";
  private String pendingMessage = "";
  
  private Vector prompts = new Vector();
  
  SshServerConnection(Object paramObject, Socket paramSocket, String paramString)
  {
    super(paramObject, paramSocket, paramString);
    this.authenticated = false;
    this.maxAuthAttempts = 3;
    // server stays null unless the owner is an SshServerHandler. Only onDisconnected checks for
    // that; the other callbacks need such an owner.
    if ((paramObject instanceof SshServerHandler)) {
      this.server = ((SshServerHandler)paramObject);
    }
    this.connectionKey = paramString;
    setClientMode(false);
  }
  
  /** Whether channel data can be sent now: keys are in place and no key exchange runs. */
  protected boolean isChannelReady() {
    return isKeyExchangeDone() && !isKeyExchanging();
  }

  public String getConnectionKey()
  {
    return this.connectionKey;
  }
  
  
  public String getPeerAddress()
  {
    return getRemoteAddress();
  }
  
  public void setTimeout(int paramInt) { this.timeout = paramInt; }
  
  public String getAuthMethods() {
    return this.authMethods;
  }
  
  public void setAuthMethods(String paramString) { this.authMethods = paramString; }
  
  public String getClientVersion() {
    return this.clientVersion;
  }
  
  @Override
  public void setRemoteBanner(String paramString) { this.clientVersion = paramString; setClientIdString(paramString); }
  
  public String getPendingMessage() {
    return this.pendingMessage;
  }
  
  public void setPendingMessage(String paramString) { this.pendingMessage = paramString; }
  
  public void setMaxAuthAttempts(int paramInt) { this.maxAuthAttempts = paramInt; }
  
  public boolean isAuthenticated() {
    return this.authenticated;
  }
  public void setAuthenticated(boolean paramBoolean) { this.authenticated = paramBoolean; }
  
  
  public boolean isEnabled() { return this.server.isEnabled(); }
  
  
  @Override
  public void setTransportTimeout(int paramInt)
  {
    // Zero is accepted; only negative values are refused.
    if (paramInt < 0) {
      ProtocolException localProtocolException = new ProtocolException(202, "Timeout must be a positive value.");
      throw localProtocolException;
    }
    super.setTransportTimeout(paramInt);
  }
  

  @Override
  protected void resetConnectionState()
  {
    
    try
    {
      // The order is fixed: key exchange, then authentication, then the session. Any failure is
      // logged and the connection is closed. Errors raised while closing are dropped.
      setHandshaking(true);
      
      super.resetConnectionState();
      
      // Authentication holds sendLock, so channel data writes, which take the same lock, wait
      // until it finishes.
      synchronized (this.sendLock) {
        authenticateClient();
      }
      
      startSession();
    }
    catch (Exception localException) {
      logInfo("SSH handshake failed: " + ProtocolException.describe(localException));
      
      try
      {
        closeConnection(false, false);
      }
      catch (ProtocolException localException1) {}
    }
  }
  
  @Override
  public void setDhPublicValue(BigInteger paramBigInteger) {
    this.kexF = paramBigInteger;
  }
  
  public void setDhModulus(BigInteger paramBigInteger) { this.kexE = paramBigInteger; }
  
  public void setLocalPublicValue(byte[] paramArrayOfByte) {
    this.ecdhServerPublic = paramArrayOfByte;
  }
  
  public void setPeerPublicValue(byte[] paramArrayOfByte) { this.ecdhClientPublic = paramArrayOfByte; }
  
  @Override
  public void prepareExchangeData() {
    byte[] arrayOfByte = null;
    
    if (KexAlgorithms.isEcdh(this.keyExchangeAlgorithm))
    {
      try
      {
        arrayOfByte = AeadCipher.computeEcdhSecret(this.ecKeyParams, new EcPublicKeySpec(this.ecKeyParams.params, this.ecdhClientPublic));
      }
      catch (Exception localException)
      {
        fireError(1038, ProtocolException.describe(localException));
      }
      // The secret bytes are read as an unsigned big-endian number, so a set high bit does not
      // make it negative.
      this.sharedSecret = new BigInteger(1, arrayOfByte);
    }
    else
    {
      try
      {
        this.sharedSecret = AeadCipher.computeDhSecret(this.kexE, this.dhPrivate, this.dhPrime, this.dhGenerator);
      }
      catch (Exception localException1)
      {
        fireError(1034, ProtocolException.describe(localException1));
      }
    }
  }
  
  @Override
  public void setClientVersion(String paramString) {
    this.serverIdString = paramString;
  }
  
  public void setClientIdString(String paramString) { this.clientIdString = paramString; }
  
  public String getClientIdString() {
    return this.clientIdString;
  }
  
  @Override
  public void setLocalKexInit(byte[] paramArrayOfByte) { this.serverKexInit = paramArrayOfByte; }
  
  @Override
  public void setRemoteKexInit(byte[] paramArrayOfByte) {
    this.clientKexInit = paramArrayOfByte;
  }
  
  public String getInteractiveName() { return this.server.getKeyboardInteractiveName(); }
  
  public Vector getPrompts() {
    // A non-empty list set on this connection takes precedence over the handler's prompts.
    if ((this.prompts != null) && (this.prompts.size() > 0)) {
      return this.prompts;
    }
    
    return this.server.getKeyboardInteractivePrompts();
  }
  
  
  // Format: text,echo=true;text,echo=false with '\', ',' and ';' in the text escaped by a backslash.
  public String encodePrompts()
  {
    if ((this.prompts == null) && (this.prompts.size() == 0)) {
      return "";
    }
    ByteTextBuffer localByteBuffer3 = new ByteTextBuffer();
    for (int i = 0; i < this.prompts.size(); i++)
    {
      if (i > 0) {
        localByteBuffer3.append(';');
      }
      Prompt localPrompt = (Prompt)this.prompts.get(i);
      String str = localPrompt.getText();
      for (int j = 0; j < str.length(); j++)
      {
        char c = str.charAt(j);
        if ((c == '\\') || (c == ',') || (c == ';')) {
          localByteBuffer3.append('\\');
        }
        localByteBuffer3.append(c);
      }
      localByteBuffer3.appendString(",echo=" + (localPrompt.isEcho() ? "true" : "false"));
    }
    
    return localByteBuffer3.asString();
  }
  
  // Parses the format written by encodePrompts; stops at the first malformed entry.
  public void decodePrompts(String paramString)
  {
    // Prompts are cleared first, so empty or malformed input leaves only the entries parsed before
    // the problem.
    this.prompts.clear();
    
    if (ByteCodec.isNullOrEmpty(paramString)) {
      return;
    }
    paramString = paramString.trim();
    if (paramString.length() == 0) {
      return;
    }
    ByteTextBuffer localByteBuffer31 = new ByteTextBuffer();
    ByteTextBuffer localByteBuffer32 = new ByteTextBuffer();
    
    int i = 0;
    
    for (int j = 0; j < paramString.length(); j++)
    {
      char c = paramString.charAt(j);
      
      switch (i)
      {
      // State 0 reads the prompt text, state 1 the key, which must be "echo", and state 2 the
      // value, which must be true or false.
      case 0: 
        // A backslash takes the next character literally; a trailing backslash is kept as text.
        if ((c == '\\') && (j < paramString.length() - 1)) {
          j++;
          localByteBuffer31.append(paramString.charAt(j));
        }
        else if (c == ',') {
          i = 1;
        } else {
          localByteBuffer31.append(c);
        }
        
        break;
      case 1: 
        if (c == '=')
        {
          localByteBuffer32.trim();
          localByteBuffer32.toLowerCase();
          if (!localByteBuffer32.equals("echo")) {
            return;
          }
          localByteBuffer32.clear();
          i = 2;
        }
        else
        {
          localByteBuffer32.append(c);
        }
        break;
      case 2: 
        if (c == ';')
        {
          localByteBuffer32.trim();
          localByteBuffer32.toLowerCase();
          if ((!localByteBuffer32.equals("true")) && (!localByteBuffer32.equals("false"))) {
            return;
          }
          this.prompts.add(new Prompt(localByteBuffer31.asString(), localByteBuffer32.equals("true")));
          
          localByteBuffer31.clear();
          localByteBuffer32.clear();
          i = 0;
        }
        else
        {
          localByteBuffer32.append(c);
        }
        
        break;
      }
    }
    // The last entry needs no closing ';'.
    if (((localByteBuffer32.equals("true")) || (localByteBuffer32.equals("false"))) && (i == 2))
    {
      this.prompts.add(new Prompt(localByteBuffer31.asString(), localByteBuffer32.equals("true")));
    }
  }
  
  // Same search as the transport's, with the two lists swapped.
  @Override
  protected String pickCommonAlgorithm(String[] paramArrayOfString1, String[] paramArrayOfString2)
  {
    return findCommon(paramArrayOfString2, paramArrayOfString1);
  }
  
  @Override
  protected void readAlgorithmList(WireBuffer paramByteReader2)
  {
    super.readAlgorithmList(paramByteReader2);
    if (KexAlgorithms.isEcdh(this.keyExchangeAlgorithm))
    {
      try
      {
        if (this.keyExchangeAlgorithm.equals("ecdh-sha2-nistp256"))
        {
          this.ecKeyParams = AeadCipher.createEcdhKey(0);
          this.kexHash.setAlgorithm("SHA256");
        }
        else if (this.keyExchangeAlgorithm.equals("ecdh-sha2-nistp384"))
        {
          this.ecKeyParams = AeadCipher.createEcdhKey(1);
          this.kexHash.setAlgorithm("SHA384");
        }
        else if (this.keyExchangeAlgorithm.equals("ecdh-sha2-nistp521"))
        {
          this.ecKeyParams = AeadCipher.createEcdhKey(2);
          this.kexHash.setAlgorithm("SHA512");
        }
        else if ((this.keyExchangeAlgorithm.equals("curve25519-sha256")) || (this.keyExchangeAlgorithm.equals("curve25519-sha256@libssh.org")))
        {
          this.ecKeyParams = AeadCipher.createEcdhKey(5);
          this.kexHash.setAlgorithm("SHA256");
        }
        
        // curve25519 sends the raw public key bytes; the NIST curves send the encoded point.
        byte[] arrayOfByte = EMPTY_BYTES;
        

        if ((this.keyExchangeAlgorithm.equals("curve25519-sha256")) || (this.keyExchangeAlgorithm.equals("curve25519-sha256@libssh.org"))) {
          arrayOfByte = this.ecKeyParams.publicKeyBytes;
        } else
          arrayOfByte = this.ecKeyParams.encodePublicKey(false);
        setLocalPublicValue(arrayOfByte);
      }
      catch (Exception localException) {
        // The handshaking flag is cleared before the error leaves.
        setHandshaking(false);
        throw new ProtocolException(1038, ProtocolException.describe(localException));
      }
      
    } else if (!KexAlgorithms.isGroupExchange(this.keyExchangeAlgorithm)) {
      initDhGroup();
    }
  }
  
  protected void logPacket(WireBuffer paramByteReader2, boolean paramBoolean) {
    this.gexFixedSize = paramBoolean;
    
    // The old request (type 30) carries only the preferred size, so min and max are set to 1024
    // and 8192. The bounds are logged and stored, but selection uses only the preferred size.
    this.dhMinBits = (paramBoolean ? 1024 : paramByteReader2.readInt());
    this.dhPreferredBits = paramByteReader2.readInt();
    this.dhMaxBits = (paramBoolean ? 8192 : paramByteReader2.readInt());
    
    int k = -1;
    
    logInfo("Received Diffie-Hellman group exchange request (" + this.dhMinBits + "<" + this.dhPreferredBits + "<" + this.dhMaxBits + ").");
    
    // Pick the smallest known group at least as large as the preferred size.
    for (int i = 0; i < KexAlgorithms.GROUP_BITS.length; i++) {
      if (KexAlgorithms.GROUP_BITS[i] >= this.dhPreferredBits) {
        k = i;
        break;
      }
    }
    
    // If no group reaches the preferred size, the last one is used, or the first when the
    // preferred size is below 1024. The loop takes the first fitting entry, which is the smallest
    // only if GROUP_BITS ascends. Example: with 2048, 4096 and 8192, a preferred 3072 picks 4096
    // and 9000 picks 8192.
    if (k < 0) {
      if (this.dhPreferredBits < 1024) {
        k = 0;
      } else {
        k = KexAlgorithms.GROUP_BITS.length - 1;
      }
    }
    
    this.dhPrime = new BigInteger(KexAlgorithms.GROUP_PRIMES[k], 16);
    // The generator is always 2.
    this.dhGenerator = new BigInteger("2", 10);
    
    int j = this.dhPrime.bitLength();
    
    setDiffieHellmanGroup(this.dhPrime.bitLength());
    
    logInfo("Sending Diffie-Hellman group exchange init message. Server selected safe prime with order of " + j + " bits.");
    
    WireBuffer localByteReader2 = newSshPacket((byte)31);
    
    // toByteArray gives two's complement with a leading zero byte when the top bit is set, which
    // is the SSH mpint form.
    localByteReader2.writeBytes(this.dhPrime.toByteArray());
    localByteReader2.writeBytes(this.dhGenerator.toByteArray());
    
    sendPacketFlag(localByteReader2, true);
  }
  
  protected void setDiffieHellmanGroup(int paramInt)
  {
    try
    {
      // Any other group-exchange name hashes with SHA-1.
      if (this.keyExchangeAlgorithm.equals(KexAlgorithms.GEX_SHA256)) {
        this.kexHash.setAlgorithm("SHA256");
      } else {
        this.kexHash.setAlgorithm("SHA1");
      }
      BigInteger[] arrayOfBigInteger = AeadCipher.generateDhKeyPair(this.dhGenerator, this.dhPrime, paramInt);
      
      // Element 0 is the private exponent and element 1 the public value.
      this.dhPrivate = arrayOfBigInteger[0];
      setDhPublicValue(arrayOfBigInteger[1]);
    }
    catch (CryptoException localCryptoException) {
      String str = "Cannot set diffie-hellman group: " + ProtocolException.describe(localCryptoException);
      throw new ProtocolException(1006, str);
    }
  }
  
  protected void handleDhKeyExchange(WireBuffer paramByteReader2) {
    // The same host key blob is stored for the exchange hash and written into the reply.
    byte[] arrayOfByte = selectHostKeyBlob(this.hostKeyAlgorithm);
    int i = 31;
    
    setHostKeyBlob(arrayOfByte);
    
    if (KexAlgorithms.isEcdh(this.keyExchangeAlgorithm)) {
      setPeerPublicValue(paramByteReader2.readBytes());
    }
    else {
      // The client's value is read as unsigned.
      setDhModulus(new BigInteger(1, paramByteReader2.readBytes()));
    }
    
    // The hash needs the client's value, so it is computed only after reading that value and
    // before the reply is built.
    computeExchangeHash();
    
    try
    {
      // Group exchange answers with its own reply message type.
      if (KexAlgorithms.isGroupExchange(this.keyExchangeAlgorithm)) {
        i = 33;
      }
      
      WireBuffer localByteReader2 = newSshPacket((byte)i);
      localByteReader2.writeBytes(arrayOfByte);
      
      if (KexAlgorithms.isEcdh(this.keyExchangeAlgorithm)) {
        localByteReader2.writeBytes(this.ecdhServerPublic);
      }
      else {
        localByteReader2.writeBytes(getDhPrivateOut().toByteArray());
      }
      writeSignature(localByteReader2, getExchangeHash(), this.hostKeyAlgorithm);
      
      logInfo("Sending Diffie-Hellman key exchange reply.");
      sendPacketFlag(localByteReader2, true);
      
      logInfo("Diffie-Hellman key exchange complete.");
      
      // Keys are derived after the reply is sent. SSH_MSG_NEWKEYS goes out now unless
      // sendLocalKeysAfterRemote defers it.
      deriveKeys();
      
      if (!sendLocalKeysAfterRemote) {
        activateOutKeys();
      }
    }
    catch (Exception localException) {
      String str = "Diffie-Hellman key exchange failed: " + ProtocolException.describe(localException);
      throw new ProtocolException(1000, str);
    }
  }
  

  @Override
  protected void activateInKeys()
    throws ProtocolException
  {
    logInfo("Received new key packet from client. Setting client keys.");
    // Inbound keys change only when the client's SSH_MSG_NEWKEYS arrives, separately from the
    // outbound switch.
    super.setupInKeys(this.clientCipher, this.ivClientToServer, this.keyClientToServer, this.clientMacAlg, this.macKeyClientToServer, this.clientCompressionAlg);
  }
  
  @Override
  protected void activateOutKeys()
  {
    logInfo("Sending new key packet to client. Setting server keys.");
    
    // SSH_MSG_NEWKEYS goes out under the old keys; only the packets after it use the new
    // server-to-client keys.
    sendPacketFlag(newSshPacket((byte)21), true);
    
    setupOutKeys(this.serverCipher, this.ivServerToClient, this.keyServerToClient, this.serverMacAlg, this.macKeyServerToClient, this.serverCompressionAlg);
    

    // SSH_MSG_EXT_INFO with a single server-sig-algs entry is sent only after the key switch, and
    // only when the client asked for extension info.
    if ((this.extInfoClient) && (this.useServerSigAlgs)) {
      if (getLogLevel() >= 2) {
        logMessage(2, "Sending enabled public key signature algorithms.");
      }
      WireBuffer localByteReader2 = newSshPacket((byte)7);
      localByteReader2.writeInt(1);
      localByteReader2.writeString("server-sig-algs");
      localByteReader2.writeString(getPublicKeyAlgorithms());
      sendPacketFlag(localByteReader2, true);
    }
  }
  

  @Override
  public ChannelBase openChannel(String paramString)
  {
    // Ids are searched from nextChannelId upward, wrapping at getMaxChannelCount. A full cycle
    // with every id taken throws. nextChannelId keeps the id just used, so the next search starts
    // there and steps past it while that channel exists.
    int i = this.nextChannelId;
    while (MapSupport.get(this.channels, "" + i) != null) {
      i = (i + 1) % getMaxChannelCount();
      if (i == this.nextChannelId) {
        throw new ProtocolException(1020, "No channels available.");
      }
    }
    
    this.nextChannelId = i;
    
    String str1 = "" + this.nextChannelId;
    // The channel key is connectionKey.id, the same form onChannelReleased builds.
    String str2 = this.connectionKey + "." + str1;
    
    logInfo("Attempting to open \"" + paramString + "\" channel [" + str2 + "].");
    
    ChannelBase localChannelBase = createChannel(this, paramString, str2);
    
    localChannelBase.initLocal(this.nextChannelId, getMaxWindowSize(), getMaxPacketSize());
    
    localChannelBase.setAuthenticated(isAuthenticated());
    
    MapSupport.put(this.channels, str1, localChannelBase);
    
    return localChannelBase;
  }
  
  @Override
  protected void handleChannelOpen(WireBuffer paramByteReader2)
  {
    int i = this.nextChannelId;
    boolean bool = false;
    // This is the same search, but when every id is taken the handler is not asked and the open is
    // refused with reason 4 (resource shortage).
    while (MapSupport.get(this.channels, "" + i) != null) {
      i = (i + 1) % getMaxChannelCount();
      if (i == this.nextChannelId) {
        bool = true;
        break;
      }
    }
    this.nextChannelId = i;
    
    String str1 = "" + this.nextChannelId;
    String str2 = this.connectionKey + "." + str1;
    
    String str3 = paramByteReader2.readString();
    int j = paramByteReader2.readInt();
    long l = paramByteReader2.readInt();
    int k = paramByteReader2.readInt();
    
    // The bytes after the four standard fields are the type-specific data passed to the handler.
    byte[] arrayOfByte = paramByteReader2.getBytes(paramByteReader2.getPosition(), paramByteReader2.getLength() - paramByteReader2.getPosition());
    
    boolean[] arrayOfBoolean = { false };
    
    if (!bool) {
      authorizeChannel(str2, str3, arrayOfByte, arrayOfBoolean);
    }
    
    WireBuffer localByteReader2;
    if (!arrayOfBoolean[0])
    {
      localByteReader2 = newSshPacket((byte)92);
      localByteReader2.writeInt(j);
      if (bool) {
        localByteReader2.writeInt(4);
        localByteReader2.writeString("No channels available.");
      }
      else {
        // A handler refusal uses reason 2 (connect failed).
        localByteReader2.writeInt(2);
        localByteReader2.writeString("Connection denied by software.");
      }
      localByteReader2.writeString("");
    }
    else
    {
      ChannelBase localChannelBase = createChannel(this, str3, str2);
      
      localChannelBase.initLocal(this.nextChannelId, getMaxWindowSize(), getMaxPacketSize());
      localChannelBase.initRemote(j, l, k);
      
      localChannelBase.setAuthenticated(isAuthenticated());
      
      MapSupport.put(this.channels, str1, localChannelBase);
      
      localByteReader2 = newSshPacket((byte)91);
      // The confirmation names the client's channel first, then the local one.
      localByteReader2.writeInt(localChannelBase.getRemoteId());
      localByteReader2.writeInt(localChannelBase.getLocalId());
      localByteReader2.writeInt(localChannelBase.getWindowSize());
      localByteReader2.writeInt(localChannelBase.getPacketSize());
      
      // The handler is notified before the confirmation is sent.
      onChannelOpened(localChannelBase);
    }
    
    sendPacketSimple(localByteReader2);
  }
  
  private void handleServiceRequest(WireBuffer paramByteReader2) {
    String str = paramByteReader2.readString();
    boolean[] arrayOfBoolean = { false };
    this.server.fireServiceRequest(this.connectionKey, str, arrayOfBoolean);
    
    if (arrayOfBoolean[0]) {
      WireBuffer localByteReader2 = newSshPacket((byte)6);
      localByteReader2.writeString(str);
      sendPacketSimple(localByteReader2);
    }
    else {
      // A refused service ends the connection with disconnect reason 7 (service not available).
      disconnectWithLog(7, "Service \"" + str + "\" is not available.");
    }
  }
  
  /**
   * Each pass handles one authentication request. A failed pass counts as one attempt. Success
   * sends SSH_MSG_USERAUTH_SUCCESS and returns. Otherwise the loop is left only by an exception,
   * including the one thrown at the attempt limit.
   */
  private void authenticateClient() {
    int i = 0;
    
    for (;;) {
      WireBuffer localByteReader2 = newPacket((byte)50);
      String str1 = null;
      if (this.server.useUtf8()) {
        str1 = localByteReader2.readEncodedString("UTF8");
      } else
        str1 = localByteReader2.readString();
      String str2 = localByteReader2.readString();
      String str3 = localByteReader2.readString().toLowerCase();
      
      // The allowed-methods list starts from the value set through setAuthMethods. The
      // handler can change it, and every failure message sends it back to the client.
      String[] arrayOfString1 = { getAuthMethods() };
      boolean[] arrayOfBoolean1 = { false };
      boolean[] arrayOfBoolean2 = { false };
      if (str3.equalsIgnoreCase("none"))
      {
        // A refused "none" request is answered, and the next request is read within the same pass,
        // so it does not count as an attempt.
        authenticateAndNotify(str1, str2, str3, "", arrayOfBoolean1, arrayOfBoolean2, arrayOfString1, "");
        
        if (!arrayOfBoolean1[0])
        {
          sendAuthFailure(arrayOfString1, false);
          localByteReader2 = newPacket((byte)50);
          if (this.server.useUtf8()) {
            str1 = localByteReader2.readEncodedString("UTF8");
          } else
            str1 = localByteReader2.readString();
          str2 = localByteReader2.readString();
          str3 = localByteReader2.readString();
        }
      }
      if (!str3.equalsIgnoreCase("none"))
      {
        int k = 0;
        String[] arrayOfString2 = ByteCodec.split(arrayOfString1[0], ",");
        // A method that is not in the allowed list fails without asking the handler.
        if (!ByteCodec.contains(arrayOfString2, str3)) {
          sendAuthFailure(arrayOfString1, false);
        }
        else if (str3.equalsIgnoreCase("password"))
        {
          // The boolean before the password is read and ignored, so a password-change request is
          // checked like a plain one.
          localByteReader2.readBoolean();
          String str6 = null;
          if (this.server.useUtf8()) {
            str6 = localByteReader2.readEncodedString("UTF8");
          } else
            str6 = localByteReader2.readString();
          authenticateAndNotify(str1, str2, str3, str6, arrayOfBoolean1, arrayOfBoolean2, arrayOfString1, "");
        }
        else if (str3.equalsIgnoreCase("publickey"))
        {
          // k marks a publickey attempt whose signature algorithm is allowed. Only then is the
          // handler asked and a sigstatus call made. An empty enabled list allows any algorithm.
          k = 1;
          boolean bool = localByteReader2.readBoolean();
          String str7 = localByteReader2.readString();
          
          String[] arrayOfString3 = getPublicKeyAlgorithmArray();
          if ((arrayOfString3.length > 0) && (!ByteCodec.contains(arrayOfString3, str7)))
          {
            logInfo("Cannot perform public key authentication: Client used a public key signature algorithm that is not enabled (client: " + str7 + " server: " + ByteCodec.join(",", arrayOfString3) + ")");
            

            k = 0;
          }
          
          byte[] arrayOfByte1 = localByteReader2.readBytes();
          String str10;
          // The handler receives the key as a text block, headed CERTIFICATE for certificate
          // algorithms.
          if (isX509SignAlgorithm(str7)) {
            str10 = ByteCodec.normalize(ByteCodec.encodeBlock(arrayOfByte1, "CERTIFICATE", 4));
          }
          else {
            str10 = ByteCodec.normalize(ByteCodec.encodeBlock(arrayOfByte1, "SSH2 PUBLIC KEY", 4));
          }
          
          if (k != 0) {
            authenticateAndNotify(str1, str2, str3, str10, arrayOfBoolean1, arrayOfBoolean2, arrayOfString1, str7);
          }
          
          if ((arrayOfBoolean1[0]) || (arrayOfBoolean2[0]))
          {
            // Without a signature the request is only a query. It is answered with
            // SSH_MSG_USERAUTH_PK_OK, and the client's follow-up request is then read in its
            // place.
            if (!bool)
            {
              // The key is acceptable; ask the client to send the signed request.
              WireBuffer localByteReader21 = newSshPacket((byte)60);
              localByteReader21.writeString(str7);
              localByteReader21.writeBytes(arrayOfByte1);
              
              localByteReader2 = newPacketWithType(localByteReader21, (byte)50);
              String str4 = str1;
              String str5 = str2;
              String str11 = str7;
              
              if (this.server.useUtf8()) {
                str1 = localByteReader2.readEncodedString("UTF8");
              } else {
                str1 = localByteReader2.readString();
              }
              str2 = localByteReader2.readString();
              String str12 = localByteReader2.readString().toLowerCase();
              bool = localByteReader2.readBoolean();
              str7 = localByteReader2.readString();
              
              byte[] arrayOfByte2 = localByteReader2.readBytes();
              // The signed request must repeat the user, service, method, algorithm and key that
              // were accepted; otherwise it is treated as unsigned.
              if ((!str1.equals(str4)) || (!str2.equals(str5)) || (!str12.equalsIgnoreCase(str3)) || (!str7.equals(str11)) || (!Arrays.equals(arrayOfByte2, arrayOfByte1))) {
                bool = false;
              }
            }
            
            if (bool) {
              Certificate localCertificate = null;
              if (isX509SignAlgorithm(str7)) {
                localCertificate = new Certificate(arrayOfByte1);
              } else {
                localCertificate = new Certificate(10, arrayOfByte1, "", "*");
              }
              // Signed data: session identifier followed by the request up to the signature.
              WireBuffer localByteReader22 = new WireBuffer();
              localByteReader22.writeBytes(getSessionId());
              localByteReader22.writeRaw(localByteReader2.getBytes(0, localByteReader2.getPosition()));
              
              byte[] arrayOfByte3 = localByteReader22.toByteArray();
              
              // The signature comes right after the signed part, so it is read only after the
              // bytes up to the current position have been copied.
              byte[] arrayOfByte4 = localByteReader2.readBytes();
              // Only the flag the handler set is replaced by the verification result, so
              // acceptance needs a valid signature.
              if (arrayOfBoolean1[0])
              {
                arrayOfBoolean1[0] = verifySignature(localCertificate, str7, arrayOfByte4, arrayOfByte3);
              } else if (arrayOfBoolean2[0])
                arrayOfBoolean2[0] = verifySignature(localCertificate, str7, arrayOfByte4, arrayOfByte3);
            } else if (arrayOfBoolean1[0]) {
              arrayOfBoolean1[0] = false;
            } else if (arrayOfBoolean2[0]) {
              arrayOfBoolean2[0] = false;
            }
            // The verification outcome goes to the handler as "1" or "0" under the method
            // "sigstatus". The handler can still change both flags.
            if ((k != 0) && (this.server.isSigStatusEnabled()))
            {
              String str8 = "0";
              if ((arrayOfBoolean1[0]) || (arrayOfBoolean2[0])) {
                str8 = "1";
              }
              authenticateAndNotify(str1, str2, "sigstatus", str8, arrayOfBoolean1, arrayOfBoolean2, arrayOfString1, str7);
            }
          }
        }
        else if (str3.equalsIgnoreCase("keyboard-interactive"))
        {
          // m indexes the next prompt not yet sent. i3 counts answers across rounds, so they are
          // numbered keyboard-interactive-1, -2 and so on. The prompt list is read again each
          // round, so a handler that adds prompts gets another round.
          int m = 0;
          int i3 = 0;
          do
          {
            WireBuffer localByteReader23 = newSshPacket((byte)60);
            localByteReader23.writeEncodedString("", "UTF8");
            localByteReader23.writeEncodedString(getInteractiveName(), "UTF8");
            localByteReader23.writeString("");
            Vector localVector = getPrompts();
            int i6 = localVector.size() - m;
            localByteReader23.writeInt(i6);
            for (; m < localVector.size(); m++) {
              Prompt localPrompt = (Prompt)localVector.get(m);
              localByteReader23.writeEncodedString(localPrompt.getText(), "UTF8");
              localByteReader23.writeBoolean(localPrompt.isEcho());
            }
            
            WireBuffer localByteReader24 = newPacketWithType(localByteReader23, (byte)61);
            

            int i4 = localByteReader24.readInt();
            // A reply with a different number of answers than prompts sent fails the attempt.
            if (i4 != i6) {
              arrayOfBoolean1[0] = false;
              break;
            }
            for (int i5 = 0; i5 < i4; i5++)
            {
              String str9 = localByteReader24.readEncodedString("UTF8");
              
              authenticateAndNotify(str1, str2, "keyboard-interactive-" + (i3 + 1), str9, arrayOfBoolean1, arrayOfBoolean2, arrayOfString1, "");
              
              // Each answer must be accepted before the next one is checked.
              if (!arrayOfBoolean1[0]) {
                break;
              }
              i3++;
            }
            
            if (!arrayOfBoolean1[0]) {
              break;
            }
            // After the last prompt, the handler gets one call with the plain method name and an
            // empty answer, which gives the final decision.
            if (m >= getPrompts().size())
            {
              authenticateAndNotify(str1, str2, "keyboard-interactive", "", arrayOfBoolean1, arrayOfBoolean2, arrayOfString1, "");
            }
          }
          while (m < getPrompts().size());
        }
      }
      

      // sessionActive reflects only the latest request's outcome.
      this.sessionActive = arrayOfBoolean1[0];
      if (arrayOfBoolean1[0]) {
        sendPacketSimple(newSshPacket((byte)52));
        if (this.clientCompressionAlg.equals("zlib@openssh.com")) {
          enableCompression();
        }
        return;
      }
      sendAuthFailure(arrayOfString1, arrayOfBoolean2[0]);
      // A limit of zero or less allows unlimited attempts; the constructor sets 3. On reaching the
      // limit, the client is disconnected with reason 11 and the handshake fails.
      if (this.maxAuthAttempts > 0) {
        i++;
        if (i >= this.maxAuthAttempts) {
          disconnectWithLog(11, "The maximum number of authentication attempts has been reached.");
          

          throw new ProtocolException(1300, "Could not authenticate client.");
        }
      }
    }
  }
  
  @Override
  protected boolean isReady() {
    // A suspended connection reports not ready.
    return (super.isReady()) && (!this.suspended);
  }
  
  private void sendAuthFailure(String[] paramArrayOfString, boolean paramBoolean) {
    WireBuffer localByteReader2 = newSshPacket((byte)51);
    localByteReader2.writeString(paramArrayOfString[0]);
    localByteReader2.writeBoolean(paramBoolean);
    sendPacketSimple(localByteReader2);
  }
  
  // Runs the authentication check and sends any message the handler set meanwhile as a banner.
  private void authenticateAndNotify(String paramString1, String paramString2, String paramString3, String paramString4, boolean[] paramArrayOfBoolean1, boolean[] paramArrayOfBoolean2, String[] paramArrayOfString, String paramString5) {
    // The message is cleared first so that only one set during this check is sent.
    this.pendingMessage = "";
    checkAuthentication(paramString1, paramString2, paramString3, paramString4, paramArrayOfBoolean1, paramArrayOfBoolean2, paramArrayOfString, paramString5);
    
    if (this.pendingMessage.length() > 0) {
      if (!this.pendingMessage.endsWith("\n")) {
        this.pendingMessage += "\n";
      }
      WireBuffer localByteReader2 = newSshPacket((byte)53);
      localByteReader2.writeBytes(ByteCodec.toBytes(this.pendingMessage));
      localByteReader2.writeString("us-en");
      this.pendingMessage = "";
      sendPacketSimple(localByteReader2);
    }
  }
  
  @Override
  protected boolean handlePacket(WireBuffer paramByteReader2)
  {
    // Until kexState reaches 4, every packet goes through the key-exchange handler.
    if (this.kexState != 4)
    {
      return handleKexPacket(paramByteReader2);
    }
    
    switch (getPacketType(paramByteReader2))
    {
    case 5: 
      handleServiceRequest(paramByteReader2);
      break;
    case 80: 
      handleGlobalRequest(paramByteReader2);
      break;
    default: 
      return super.handlePacket(paramByteReader2);
    }
    
    return true;
  }
  
  private boolean handleKexPacket(WireBuffer paramByteReader2)
  {
    // When the client's guessed first key-exchange packet was wrong, that packet is dropped once.
    // SSH_MSG_IGNORE (2) passes through without using up the drop.
    if ((this.kexState == 1) && (this.kexGuessWrong))
    {

      if (getPacketType(paramByteReader2) != 2)
      {
        this.kexGuessWrong = false;
        logInfo("Drop the first key exchanging packet.");
        
        return true;
      }
    }
    // Group exchange moves kexState from 1 to 2 on the size request and from 2 to 3 on GEX_INIT.
    // Plain DH moves from 1 to 3. Type 30 is the old size request here and KEXDH_INIT otherwise.
    if (KexAlgorithms.isGroupExchange(this.keyExchangeAlgorithm)) {
      switch (getPacketType(paramByteReader2)) {
      case 34: 
        if (this.kexState != 1) {
          throw new ProtocolException(13003, "Received unexpected message SSH_MSG_KEX_DH_GEX_REQUEST from client.");
        }
        

        logPacket(paramByteReader2, false);
        this.kexState = 2;
        break;
      case 30: 
        if (this.kexState != 1) {
          throw new ProtocolException(13003, "Received unexpected message SSH_MSG_KEX_DH_GEX_REQUEST_OLD from client.");
        }
        

        logPacket(paramByteReader2, true);
        this.kexState = 2;
        break;
      case 32: 
        if (this.kexState != 2) {
          throw new ProtocolException(13003, "Received unexpected message SSH_MSG_KEX_DH_GEX_INIT from client.");
        }
        

        handleDhKeyExchange(paramByteReader2);
        this.kexState = 3;
        break;
      default: 
        return super.handlePacket(paramByteReader2);
      }
    } else {
      switch (getPacketType(paramByteReader2)) {
      case 30: 
        if (this.kexState != 1) {
          throw new ProtocolException(13003, "Received unexpected message SSH_MSG_KEXDH_INIT from client.");
        }
        

        logInfo("Received Diffie-Hellman key exchange initialization request from client.");
        
        handleDhKeyExchange(paramByteReader2);
        this.kexState = 3;
        break;
      default: 
        return super.handlePacket(paramByteReader2);
      }
    }
    return true;
  }
  
  protected void handleGlobalRequest(WireBuffer paramByteReader2) {
    String str = paramByteReader2.readString();
    boolean bool1 = paramByteReader2.readBoolean();
    if (str.equals("tcpip-forward")) {
      String str1 = paramByteReader2.readString();
      // The port is passed in an array so the handler can change it; the success reply carries
      // that port.
      int[] arrayOfInt = { paramByteReader2.readInt() };
      boolean[] arrayOfBoolean = { false };
      checkForwardRequest(str1, 1, arrayOfInt, arrayOfBoolean);
      
      if (arrayOfBoolean[0]) {
        if (bool1)
        {
          WireBuffer localByteReader21 = newSshPacket((byte)81);
          localByteReader21.writeInt(arrayOfInt[0]);
          sendPacketSimple(localByteReader21);
        }
        return;
      }
    } else if (str.equals("cancel-tcpip-forward"))
    {
      String str2 = paramByteReader2.readString();
      int j = paramByteReader2.readInt();
      // Cancellation always reports success when a reply is wanted.
      cancelForward(str2, j);
      if (bool1)
        sendPacketSimple(newSshPacket((byte)81));
      return;
    }
    // Unknown or refused requests get SSH_MSG_REQUEST_FAILURE when the client wants a reply.
    if (bool1) {
      sendPacketSimple(newSshPacket((byte)82));
    }
  }
  
  @Override
  protected void writeChannelBlockingRange(ChannelBase paramChannelBase, byte[] paramArrayOfByte, int paramInt1, int paramInt2) {
    int i = 0;
    int k;
    while (i < paramInt2) {
      // Data is sent while the peer window is open and nothing is queued. Once either condition
      // fails, the rest is queued on the channel to keep byte order, and the method returns.
      if ((paramChannelBase.getRemoteWindow() != 0L) && (!paramChannelBase.hasPendingData()))
      {
        synchronized (this.sendLock) {
          // Each chunk is capped by the remaining window and by getMaxPacketSize.
          k = paramChannelBase.consumeWindow(paramInt2 - i, getMaxPacketSize());
          
          sendDataPacket(paramChannelBase, paramArrayOfByte, paramInt1 + i, k);
          i += k;
        }
      }
      else {
        // Keep the rest on the channel; too much pending data closes the connection.
        synchronized (paramChannelBase) {
          paramChannelBase.bufferData(paramArrayOfByte, paramInt1 + i, paramInt2 - i);
          
          // 134217728 bytes is 128 MiB of queued data. Reaching it reports error 11 to the handler
          // and closes the connection.
          if (paramChannelBase.getPendingDataSize() >= 134217728) {
            String str = "Pending data has been reached the maximum window, disconnect the connection.";
            
            this.server.fireConnectionError(this.connectionKey, 11, str);
            writeLog(1, str, "Info");
            closeConnection(false, false);
          }
        }
        return;
      }
    }
  }
  

  @Override
  public void onError(int paramInt, String paramString)
  {
    this.server.fireError(this.connectionKey, paramInt, paramString);
  }
  
  @Override
  public void notifyDisconnect(int paramInt, String paramString)
  {
    this.sessionActive = false;
    if (this.server != null) {
      this.server.fireDisconnected(this.connectionKey, paramInt, paramString);
    }
  }
  
  protected void checkAuthentication(String paramString1, String paramString2, String paramString3, String paramString4, boolean[] paramArrayOfBoolean1, boolean[] paramArrayOfBoolean2, String[] paramArrayOfString, String paramString5) {
    this.server.fireAuthRequest(this.connectionKey, paramString1, paramString2, paramString3, paramString4, paramArrayOfBoolean1, paramArrayOfBoolean2, paramArrayOfString, paramString5);
  }
  

  @Override
  protected void onChannelOpened(ChannelBase paramChannelBase)
  {
    this.server.fireChannelOpened(this.connectionKey, paramChannelBase);
  }
  
  @Override
  protected void onChannelClosed(ChannelBase paramChannelBase) {
    this.server.fireChannelClosed(this.connectionKey, paramChannelBase);
  }
  
  @Override
  protected void onChannelData(ChannelBase paramChannelBase, WireBuffer paramByteReader2) {
    this.server.fireChannelData(this.connectionKey, paramChannelBase.getChannelKey(), paramByteReader2.readBytes());
  }
  
  @Override
  protected void onChannelRequestCheck(ChannelBase paramChannelBase, String paramString, WireBuffer paramByteReader2, boolean[] paramArrayOfBoolean) {
    this.server.fireChannelRequest(this.connectionKey, paramChannelBase.getChannelKey(), paramString, paramByteReader2.toByteArray(), paramArrayOfBoolean);
  }
  
  @Override
  protected void onChannelRequestNoReply(ChannelBase paramChannelBase, String paramString, WireBuffer paramByteReader2) {
    this.server.fireChannelRequested(this.connectionKey, paramChannelBase.getChannelKey(), paramString, paramByteReader2.toByteArray());
  }
  
  public void checkForwardRequest(String paramString, int paramInt, int[] paramArrayOfInt, boolean[] paramArrayOfBoolean)
  {
    this.server.fireForwardRequest(this.connectionKey, paramInt, paramString, paramArrayOfInt, paramArrayOfBoolean);
  }
  
  public void cancelForward(String paramString, int paramInt)
  {
    this.server.fireForwardCancel(this.connectionKey, paramString, paramInt);
  }
  
  @Override
  protected void logToOutput(String paramString) {
    this.server.fireDebug(this.connectionKey, paramString);
  }
  
  @Override
  public void writeLog(int paramInt, String paramString1, String paramString2) {
    this.server.fireLog(this.connectionKey, paramInt, paramString1, paramString2);
  }
  
  @Override
  protected void onChannelEof(ChannelBase paramChannelBase) {
    this.server.fireChannelEof(this.connectionKey, paramChannelBase.getChannelKey());
  }
  
  @Override
  public Object clone()
  {
    // Cloning always throws.
    throw new ProtocolException(702, "Clone is not supported by SSHConnection.");
  }
  
  @Override
  protected void authorizeChannel(String paramString1, String paramString2, byte[] paramArrayOfByte, boolean[] paramArrayOfBoolean) {
    this.server.fireChannelOpenRequest(this.connectionKey, paramString1, paramString2, paramArrayOfByte, paramArrayOfBoolean);
  }
  
  protected void onChannelReleased(ChannelBase paramChannelBase) {
    this.server.fireChannelReleased(this.connectionKey, this.connectionKey + "." + paramChannelBase.getLocalId());
  }
}
