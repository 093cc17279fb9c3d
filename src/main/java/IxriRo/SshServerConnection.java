/*
 * Server side of an SSH transport connection for one client: it answers key exchange (fixed
 * Diffie-Hellman groups, group exchange, NIST ECDH and curve25519), runs user authentication in
 * rounds, and then opens and tracks channels. Incoming packets reach handlePacket, which sends
 * them to handleKexPacket until kexState is 4, then handles service and global requests itself and
 * passes the rest to the base transport. Authentication, channel, forwarding, logging and error
 * events go to the owning SshServerHandler together with the connection key, and the handler
 * answers through one-element arrays that it fills in. resetConnectionState drives the handshake
 * in order: base reset, authentication under the send lock, then session start.
 */
package IxriRo;

import java.math.BigInteger;
import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;

public class SshServerConnection
  extends SshTransport
  implements Cloneable
{
  /**
   * Set only when the owner passed to the constructor is an SshServerHandler; otherwise it stays
   * null.
   */
  private SshServerHandler server = null;
  /**
   * Passed with each event sent to the handler, and used as the prefix of every channel key, in
   * the form connectionKey.localId.
   */
  protected String connectionKey = null;
  
  
  /**
   * Copied onto each channel when it is created; the authentication loop does not change it, only
   * setAuthenticated does.
   */
  private boolean authenticated;
  
  
  
  
  /**
   * Number of failed authentication rounds allowed before disconnecting; zero or less turns the
   * limit off.
   */
  private int maxAuthAttempts;
  
  
  private int timeout = 0;
  private String clientVersion = "";
  private String authMethods = "";
  /**
   * A handler may set this during an authentication check; authenticateAndNotify sends it to the
   * client as a banner and then clears it.
   */
  private String pendingMessage = "";
  
  /**
   * Prompts set for this connection through decodePrompts; when the list is empty, getPrompts
   * falls back to the handler's list.
   */
  private Vector prompts = new Vector();
  
  /**
   * Starts unauthenticated with a limit of three authentication rounds, and marks the transport as
   * not in client mode.
   */
  SshServerConnection(Object owner, Socket socket, String connectionKey)
  {
    super(owner, socket, connectionKey);
    this.authenticated = false;
    this.maxAuthAttempts = 3;
    if ((owner instanceof SshServerHandler)) {
      this.server = ((SshServerHandler)owner);
    }
    this.connectionKey = connectionKey;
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
  
  public void setTimeout(int timeout) { this.timeout = timeout; }
  
  public String getAuthMethods() {
    return this.authMethods;
  }
  
  public void setAuthMethods(String authMethods) { this.authMethods = authMethods; }
  
  public String getClientVersion() {
    return this.clientVersion;
  }
  
  @Override
  public void setRemoteBanner(String banner) { this.clientVersion = banner; setClientIdString(banner); }
  
  public String getPendingMessage() {
    return this.pendingMessage;
  }
  
  public void setPendingMessage(String message) { this.pendingMessage = message; }
  
  public void setMaxAuthAttempts(int maxAttempts) { this.maxAuthAttempts = maxAttempts; }
  
  public boolean isAuthenticated() {
    return this.authenticated;
  }
  public void setAuthenticated(boolean authenticated) { this.authenticated = authenticated; }
  
  
  public boolean isEnabled() { return this.server.isEnabled(); }
  
  
  @Override
  public void setTransportTimeout(int timeout)
  {
    // Only negative values are rejected, with error 202; zero is passed on to the base transport.
    if (timeout < 0) {
      ProtocolException error = new ProtocolException(202, "Timeout must be a positive value.");
      throw error;
    }
    super.setTransportTimeout(timeout);
  }
  

  /**
   * Any exception from the handshake, authentication or session start is logged and the connection
   * is closed; an error while closing is ignored, so this method never throws.
   */
  @Override
  protected void resetConnectionState()
  {
    
    try
    {
      // The handshaking flag is set before the base reset runs.
      setHandshaking(true);
      
      super.resetConnectionState();
      
      // Authentication holds sendLock for its whole exchange; writeChannelBlockingRange takes the
      // same lock before sending channel data.
      synchronized (this.sendLock) {
        authenticateClient();
      }
      
      startSession();
    }
    catch (Exception e) {
      logInfo("SSH handshake failed: " + ProtocolException.describe(e));
      
      try
      {
        closeConnection(false, false);
      }
      catch (ProtocolException ignored) {}
    }
  }
  
  @Override
  public void setDhPublicValue(BigInteger value) {
    // This side's Diffie-Hellman public value is kept in kexF and the client's in kexE, matching
    // the f and e names used by SSH key exchange.
    this.kexF = value;
  }
  
  public void setClientDhValue(BigInteger clientValue) { this.kexE = clientValue; }
  
  public void setLocalPublicValue(byte[] publicKey) {
    this.ecdhServerPublic = publicKey;
  }
  
  public void setPeerPublicValue(byte[] publicKey) { this.ecdhClientPublic = publicKey; }
  
  @Override
  public void prepareExchangeData() {
    byte[] secret = null;
    
    if (KexAlgorithms.isEcdh(this.keyExchangeAlgorithm))
    {
      try
      {
        secret = AeadCipher.computeEcdhSecret(this.ecKeyParams, new EcPublicKeySpec(this.ecKeyParams.params, this.ecdhClientPublic));
      }
      catch (Exception e)
      {
        fireError(1038, ProtocolException.describe(e));
      }
      // Sign argument 1 reads the bytes as a non-negative number, so a secret whose first byte is
      // 0x80 does not become negative.
      this.sharedSecret = new BigInteger(1, secret);
    }
    else
    {
      try
      {
        this.sharedSecret = AeadCipher.computeDhSecret(this.kexE, this.dhPrivate, this.dhPrime, this.dhGenerator);
      }
      catch (Exception e)
      {
        fireError(1034, ProtocolException.describe(e));
      }
    }
  }
  
  @Override
  public void setLocalIdString(String idString) {
    this.serverIdString = idString;
  }
  
  public void setClientIdString(String idString) { this.clientIdString = idString; }
  
  public String getClientIdString() {
    return this.clientIdString;
  }
  
  @Override
  public void setLocalKexInit(byte[] kexInit) { this.serverKexInit = kexInit; }
  
  @Override
  public void setRemoteKexInit(byte[] kexInit) {
    this.clientKexInit = kexInit;
  }
  
  public String getInteractiveName() { return this.server.getKeyboardInteractiveName(); }
  
  public Vector getPrompts() {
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
    ByteTextBuffer out = new ByteTextBuffer();
    for (int i = 0; i < this.prompts.size(); i++)
    {
      if (i > 0) {
        out.append(';');
      }
      Prompt prompt = (Prompt)this.prompts.get(i);
      String text = prompt.getText();
      for (int j = 0; j < text.length(); j++)
      {
        char c = text.charAt(j);
        if ((c == '\\') || (c == ',') || (c == ';')) {
          out.append('\\');
        }
        out.append(c);
      }
      out.appendString(",echo=" + (prompt.isEcho() ? "true" : "false"));
    }
    
    return out.asString();
  }
  
  // Parses the format written by encodePrompts; stops at the first malformed entry.
  public void decodePrompts(String encoded)
  {
    this.prompts.clear();
    
    if (ByteCodec.isNullOrEmpty(encoded)) {
      return;
    }
    encoded = encoded.trim();
    if (encoded.length() == 0) {
      return;
    }
    ByteTextBuffer text = new ByteTextBuffer();
    ByteTextBuffer field = new ByteTextBuffer();
    
    int state = 0;
    
    for (int j = 0; j < encoded.length(); j++)
    {
      char c = encoded.charAt(j);
      
      switch (state)
      {
      case 0: 
        if ((c == '\\') && (j < encoded.length() - 1)) {
          j++;
          text.append(encoded.charAt(j));
        }
        else if (c == ',') {
          state = 1;
        } else {
          text.append(c);
        }
        
        break;
      case 1: 
        if (c == '=')
        {
          field.trim();
          field.toLowerCase();
          if (!field.equals("echo")) {
            return;
          }
          field.clear();
          state = 2;
        }
        else
        {
          field.append(c);
        }
        break;
      case 2: 
        if (c == ';')
        {
          field.trim();
          field.toLowerCase();
          if ((!field.equals("true")) && (!field.equals("false"))) {
            return;
          }
          this.prompts.add(new Prompt(text.asString(), field.equals("true")));
          
          text.clear();
          field.clear();
          state = 0;
        }
        else
        {
          field.append(c);
        }
        
        break;
      }
    }
    if (((field.equals("true")) || (field.equals("false"))) && (state == 2))
    {
      this.prompts.add(new Prompt(text.asString(), field.equals("true")));
    }
  }
  
  // Same search as the transport's, with the two lists swapped.
  @Override
  protected String pickCommonAlgorithm(String[] serverAlgs, String[] clientAlgs)
  {
    return findCommon(clientAlgs, serverAlgs);
  }
  
  @Override
  protected void readAlgorithmList(WireBuffer packet)
  {
    super.readAlgorithmList(packet);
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
        
        byte[] publicKey = EMPTY_BYTES;
        

        // curve25519 sends the raw public key bytes, while the NIST curves send the point returned
        // by encodePublicKey(false).
        if ((this.keyExchangeAlgorithm.equals("curve25519-sha256")) || (this.keyExchangeAlgorithm.equals("curve25519-sha256@libssh.org"))) {
          publicKey = this.ecKeyParams.publicKeyBytes;
        } else
          publicKey = this.ecKeyParams.encodePublicKey(false);
        setLocalPublicValue(publicKey);
      }
      catch (Exception e) {
        // The handshaking flag is cleared before the error propagates, so the failed exchange does
        // not leave it set.
        setHandshaking(false);
        throw new ProtocolException(1038, ProtocolException.describe(e));
      }
      
    } else if (!KexAlgorithms.isGroupExchange(this.keyExchangeAlgorithm)) {
      initDhGroup();
    }
  }
  
  /**
   * The old request form carries only the preferred size, so its minimum and maximum default to
   * 1024 and 8192; the new form carries all three. The reply (31) holds the chosen prime and
   * generator 2.
   */
  protected void handleGexRequest(WireBuffer packet, boolean oldRequest) {
    // Records which request form the client used.
    this.gexFixedSize = oldRequest;
    
    this.dhMinBits = (oldRequest ? 1024 : packet.readInt());
    this.dhPreferredBits = packet.readInt();
    this.dhMaxBits = (oldRequest ? 8192 : packet.readInt());
    
    int groupIndex = -1;
    
    logInfo("Received Diffie-Hellman group exchange request (" + this.dhMinBits + "<" + this.dhPreferredBits + "<" + this.dhMaxBits + ").");
    
    // Pick the smallest known group at least as large as the preferred size.
    for (int i = 0; i < KexAlgorithms.GROUP_BITS.length; i++) {
      if (KexAlgorithms.GROUP_BITS[i] >= this.dhPreferredBits) {
        groupIndex = i;
        break;
      }
    }
    
    // No known group is at least as large as the preference: a preference under 1024 takes the
    // first group, any other the last, so a preference above every entry in GROUP_BITS ends up
    // with the last one.
    if (groupIndex < 0) {
      if (this.dhPreferredBits < 1024) {
        groupIndex = 0;
      } else {
        groupIndex = KexAlgorithms.GROUP_BITS.length - 1;
      }
    }
    
    // The group primes are stored as hexadecimal strings, so radix 16 parses them.
    this.dhPrime = new BigInteger(KexAlgorithms.GROUP_PRIMES[groupIndex], 16);
    this.dhGenerator = new BigInteger("2", 10);
    
    int primeBits = this.dhPrime.bitLength();
    
    // The key pair is sized by the chosen prime's actual bit length, not by the sizes the client
    // asked for.
    setDiffieHellmanGroup(this.dhPrime.bitLength());
    
    logInfo("Sending Diffie-Hellman group exchange init message. Server selected safe prime with order of " + primeBits + " bits.");
    
    WireBuffer reply = newSshPacket((byte)31);
    
    reply.writeBytes(this.dhPrime.toByteArray());
    reply.writeBytes(this.dhGenerator.toByteArray());
    
    sendPacketFlag(reply, true);
  }
  
  protected void setDiffieHellmanGroup(int bits)
  {
    try
    {
      if (this.keyExchangeAlgorithm.equals(KexAlgorithms.GEX_SHA256)) {
        this.kexHash.setAlgorithm("SHA256");
      } else {
        this.kexHash.setAlgorithm("SHA1");
      }
      BigInteger[] keyPair = AeadCipher.generateDhKeyPair(this.dhGenerator, this.dhPrime, bits);
      
      this.dhPrivate = keyPair[0];
      setDhPublicValue(keyPair[1]);
    }
    catch (CryptoException e) {
      String message = "Cannot set diffie-hellman group: " + ProtocolException.describe(e);
      throw new ProtocolException(1006, message);
    }
  }
  
  /**
   * Handles the client's key exchange init: it reads the client's public value, computes the
   * exchange hash, replies with the host key, this side's public value and a signature over the
   * hash, and only after sending the reply derives the new keys.
   */
  protected void handleDhKeyExchange(WireBuffer packet) {
    byte[] hostKeyBlob = selectHostKeyBlob(this.hostKeyAlgorithm);
    int replyType = 31;
    
    setHostKeyBlob(hostKeyBlob);
    
    if (KexAlgorithms.isEcdh(this.keyExchangeAlgorithm)) {
      // ECDH keeps the client's point as raw bytes; classic Diffie-Hellman reads e as an unsigned
      // number.
      setPeerPublicValue(packet.readBytes());
    }
    else {
      setClientDhValue(new BigInteger(1, packet.readBytes()));
    }
    
    // The client's value is stored before the exchange hash is computed, and the hash is computed
    // before the reply is signed.
    computeExchangeHash();
    
    try
    {
      // Group exchange answers with its own reply message type.
      if (KexAlgorithms.isGroupExchange(this.keyExchangeAlgorithm)) {
        replyType = 33;
      }
      
      WireBuffer reply = newSshPacket((byte)replyType);
      reply.writeBytes(hostKeyBlob);
      
      if (KexAlgorithms.isEcdh(this.keyExchangeAlgorithm)) {
        reply.writeBytes(this.ecdhServerPublic);
      }
      else {
        reply.writeBytes(getDhPrivateOut().toByteArray());
      }
      writeSignature(reply, getExchangeHash(), this.hostKeyAlgorithm);
      
      logInfo("Sending Diffie-Hellman key exchange reply.");
      sendPacketFlag(reply, true);
      
      logInfo("Diffie-Hellman key exchange complete.");
      
      deriveKeys();
      
      // When sendLocalKeysAfterRemote is set, this side's new-keys message is held back; otherwise
      // it is sent right after the reply.
      if (!sendLocalKeysAfterRemote) {
        activateOutKeys();
      }
    }
    catch (Exception e) {
      // Any failure while building or sending the reply or deriving keys becomes ProtocolException
      // 1000.
      String message = "Diffie-Hellman key exchange failed: " + ProtocolException.describe(e);
      throw new ProtocolException(1000, message);
    }
  }
  

  @Override
  protected void activateInKeys()
    throws ProtocolException
  {
    logInfo("Received new key packet from client. Setting client keys.");
    // Inbound traffic switches to the client-to-server cipher, IV, key, MAC and compression.
    super.setupInKeys(this.clientCipher, this.ivClientToServer, this.keyClientToServer, this.clientMacAlg, this.macKeyClientToServer, this.clientCompressionAlg);
  }
  
  @Override
  protected void activateOutKeys()
  {
    logInfo("Sending new key packet to client. Setting server keys.");
    
    // The new-keys message (21) is sent before setupOutKeys runs, so it still goes out under the
    // old outbound keys.
    sendPacketFlag(newSshPacket((byte)21), true);
    
    setupOutKeys(this.serverCipher, this.ivServerToClient, this.keyServerToClient, this.serverMacAlg, this.macKeyServerToClient, this.serverCompressionAlg);
    

    // When extInfoClient and useServerSigAlgs are both set, an extension-info message (7) follows
    // with a count of one and the server-sig-algs entry listing the enabled public key algorithms.
    if ((this.extInfoClient) && (this.useServerSigAlgs)) {
      if (getLogLevel() >= 2) {
        logMessage(2, "Sending enabled public key signature algorithms.");
      }
      WireBuffer extInfo = newSshPacket((byte)7);
      extInfo.writeInt(1);
      extInfo.writeString("server-sig-algs");
      extInfo.writeString(getPublicKeyAlgorithms());
      sendPacketFlag(extInfo, true);
    }
  }
  

  @Override
  public ChannelBase openChannel(String channelType)
  {
    // Probes upward from nextChannelId for an unused local id, wrapping at getMaxChannelCount;
    // coming back to the start means every id is taken. With a maximum of 4, nextChannelId 3 and
    // ids 3 and 0 in use, the probe tries 3, then 0, then takes 1.
    int id = this.nextChannelId;
    while (MapSupport.get(this.channels, "" + id) != null) {
      id = (id + 1) % getMaxChannelCount();
      if (id == this.nextChannelId) {
        throw new ProtocolException(1020, "No channels available.");
      }
    }
    
    // nextChannelId stays at the id just used, so the next search starts by probing that id and
    // moves past it.
    this.nextChannelId = id;
    
    String localId = "" + this.nextChannelId;
    String channelKey = this.connectionKey + "." + localId;
    
    logInfo("Attempting to open \"" + channelType + "\" channel [" + channelKey + "].");
    
    ChannelBase channel = createChannel(this, channelType, channelKey);
    
    // The channel starts with this side's id, window size and packet size.
    channel.initLocal(this.nextChannelId, getMaxWindowSize(), getMaxPacketSize());
    
    channel.setAuthenticated(isAuthenticated());
    
    MapSupport.put(this.channels, localId, channel);
    
    return channel;
  }
  
  @Override
  protected void handleChannelOpen(WireBuffer packet)
  {
    // Same id search as openChannel, but running out of ids does not throw here: it is remembered
    // and answered with an open-failure message.
    int id = this.nextChannelId;
    boolean noFreeId = false;
    while (MapSupport.get(this.channels, "" + id) != null) {
      id = (id + 1) % getMaxChannelCount();
      if (id == this.nextChannelId) {
        noFreeId = true;
        break;
      }
    }
    this.nextChannelId = id;
    
    String localId = "" + this.nextChannelId;
    String channelKey = this.connectionKey + "." + localId;
    
    String channelType = packet.readString();
    int remoteId = packet.readInt();
    long remoteWindow = packet.readInt();
    int remoteMaxPacket = packet.readInt();
    
    // Everything after the standard open fields is passed to the handler as channel-type-specific
    // data.
    byte[] extraData = packet.getBytes(packet.getPosition(), packet.getLength() - packet.getPosition());
    
    boolean[] accepted = { false };
    
    // The handler is asked only when a free id exists; it accepts by setting accepted[0].
    if (!noFreeId) {
      authorizeChannel(channelKey, channelType, extraData, accepted);
    }
    
    WireBuffer reply;
    if (!accepted[0])
    {
      // A refusal (92) echoes the client's channel id and gives reason 4 when no id is free and
      // reason 2 when the handler refused, followed by an empty language tag.
      reply = newSshPacket((byte)92);
      reply.writeInt(remoteId);
      if (noFreeId) {
        reply.writeInt(4);
        reply.writeString("No channels available.");
      }
      else {
        reply.writeInt(2);
        reply.writeString("Connection denied by software.");
      }
      reply.writeString("");
    }
    else
    {
      // An accepted channel records both ends, and the confirmation (91) carries the client's id
      // followed by this side's id, window and packet size.
      ChannelBase channel = createChannel(this, channelType, channelKey);
      
      channel.initLocal(this.nextChannelId, getMaxWindowSize(), getMaxPacketSize());
      channel.initRemote(remoteId, remoteWindow, remoteMaxPacket);
      
      channel.setAuthenticated(isAuthenticated());
      
      MapSupport.put(this.channels, localId, channel);
      
      reply = newSshPacket((byte)91);
      reply.writeInt(channel.getRemoteId());
      reply.writeInt(channel.getLocalId());
      reply.writeInt(channel.getWindowSize());
      reply.writeInt(channel.getPacketSize());
      
      onChannelOpened(channel);
    }
    
    // Exactly one reply goes out, either the confirmation or the failure.
    sendPacketSimple(reply);
  }
  
  /**
   * An accepted service is confirmed with message 6 echoing its name; a refused one disconnects
   * the client with reason 7.
   */
  private void handleServiceRequest(WireBuffer packet) {
    String service = packet.readString();
    boolean[] accepted = { false };
    this.server.fireServiceRequest(this.connectionKey, service, accepted);
    
    if (accepted[0]) {
      WireBuffer reply = newSshPacket((byte)6);
      reply.writeString(service);
      sendPacketSimple(reply);
    }
    else {
      disconnectWithLog(7, "Service \"" + service + "\" is not available.");
    }
  }
  
  /**
   * Each round reads a request of type 50 through newPacket and tries its method; success sends
   * message 52 and returns, failure sends message 51 with the allowed-method list and the
   * partial-success flag, then counts one attempt.
   */
  private void authenticateClient() {
    int attempts = 0;
    
    for (;;) {
      WireBuffer request = newPacket((byte)50);
      String user = null;
      if (this.server.useUtf8()) {
        user = request.readEncodedString("UTF8");
      } else
        user = request.readString();
      String service = request.readString();
      // The method name is lowercased, while the comparisons below ignore case anyway.
      String method = request.readString().toLowerCase();
      
      // The allowed-methods list starts from the value set through setAuthMethods. The
      // handler can change it, and every failure message sends it back to the client.
      String[] allowedMethods = { getAuthMethods() };
      boolean[] accepted = { false };
      boolean[] partialSuccess = { false };
      // The handler may accept the none method outright. When it refuses, a failure is sent and
      // the next request is read within the same round, so that refusal alone costs no attempt.
      if (method.equalsIgnoreCase("none"))
      {
        authenticateAndNotify(user, service, method, "", accepted, partialSuccess, allowedMethods, "");
        
        if (!accepted[0])
        {
          sendAuthFailure(allowedMethods, false);
          request = newPacket((byte)50);
          if (this.server.useUtf8()) {
            user = request.readEncodedString("UTF8");
          } else
            user = request.readString();
          service = request.readString();
          method = request.readString();
        }
      }
      if (!method.equalsIgnoreCase("none"))
      {
        int checkSignature = 0;
        // The method must appear in the comma-separated allowed list, which the handler may
        // already have changed during the none check.
        String[] allowedList = ByteCodec.split(allowedMethods[0], ",");
        if (!ByteCodec.contains(allowedList, method)) {
          sendAuthFailure(allowedMethods, false);
        }
        else if (method.equalsIgnoreCase("password"))
        {
          request.readBoolean();
          String password = null;
          if (this.server.useUtf8()) {
            password = request.readEncodedString("UTF8");
          } else
            password = request.readString();
          authenticateAndNotify(user, service, method, password, accepted, partialSuccess, allowedMethods, "");
        }
        else if (method.equalsIgnoreCase("publickey"))
        {
          // checkSignature marks a publickey attempt whose signature algorithm is allowed. Only
          // then is the handler asked and a sigstatus call made. An empty enabled list allows any
          // algorithm.
          checkSignature = 1;
          boolean signed = request.readBoolean();
          String keyAlgorithm = request.readString();
          
          String[] enabledAlgorithms = getPublicKeyAlgorithmArray();
          if ((enabledAlgorithms.length > 0) && (!ByteCodec.contains(enabledAlgorithms, keyAlgorithm)))
          {
            logInfo("Cannot perform public key authentication: Client used a public key signature algorithm that is not enabled (client: " + keyAlgorithm + " server: " + ByteCodec.join(",", enabledAlgorithms) + ")");
            

            checkSignature = 0;
          }
          
          // The key blob is wrapped as a text block, labelled CERTIFICATE for X.509 algorithms and
          // SSH2 PUBLIC KEY otherwise, before it goes to the handler.
          byte[] keyBlob = request.readBytes();
          String keyText;
          if (isX509SignAlgorithm(keyAlgorithm)) {
            keyText = ByteCodec.normalize(ByteCodec.encodeBlock(keyBlob, "CERTIFICATE", 4));
          }
          else {
            keyText = ByteCodec.normalize(ByteCodec.encodeBlock(keyBlob, "SSH2 PUBLIC KEY", 4));
          }
          
          if (checkSignature != 0) {
            authenticateAndNotify(user, service, method, keyText, accepted, partialSuccess, allowedMethods, keyAlgorithm);
          }
          
          // A key the handler accepts, fully or partially, still needs a valid signature before
          // the round can succeed.
          if ((accepted[0]) || (partialSuccess[0]))
          {
            if (!signed)
            {
              // The key is acceptable; ask the client to send the signed request.
              WireBuffer pkOk = newSshPacket((byte)60);
              // An unsigned query is answered with PK_OK (60) echoing the algorithm and key, and
              // the request returned by newPacketWithType is read as the client's signed attempt.
              pkOk.writeString(keyAlgorithm);
              pkOk.writeBytes(keyBlob);
              
              request = newPacketWithType(pkOk, (byte)50);
              String queriedUser = user;
              String queriedService = service;
              String queriedAlgorithm = keyAlgorithm;
              
              if (this.server.useUtf8()) {
                user = request.readEncodedString("UTF8");
              } else {
                user = request.readString();
              }
              service = request.readString();
              String signedMethod = request.readString().toLowerCase();
              signed = request.readBoolean();
              keyAlgorithm = request.readString();
              
              byte[] signedKeyBlob = request.readBytes();
              // The signed request must repeat the user, service, method, algorithm and key that
              // were accepted; otherwise it is treated as unsigned.
              if ((!user.equals(queriedUser)) || (!service.equals(queriedService)) || (!signedMethod.equalsIgnoreCase(method)) || (!keyAlgorithm.equals(queriedAlgorithm)) || (!Arrays.equals(signedKeyBlob, keyBlob))) {
                signed = false;
              }
            }
            
            if (signed) {
              Certificate certificate = null;
              if (isX509SignAlgorithm(keyAlgorithm)) {
                certificate = new Certificate(keyBlob);
              } else {
                certificate = new Certificate(10, keyBlob, "", "*");
              }
              // Signed data: session identifier followed by the request up to the signature.
              WireBuffer signedData = new WireBuffer();
              // The signed bytes are taken up to the current read position before the signature is
              // read, so they end just before the signature field.
              signedData.writeBytes(getSessionId());
              signedData.writeRaw(request.getBytes(0, request.getPosition()));
              
              byte[] signedBytes = signedData.toByteArray();
              
              byte[] signature = request.readBytes();
              // Only the flag the handler set is checked; a bad signature clears it and the round
              // fails.
              if (accepted[0])
              {
                accepted[0] = verifySignature(certificate, keyAlgorithm, signature, signedBytes);
              } else if (partialSuccess[0])
                partialSuccess[0] = verifySignature(certificate, keyAlgorithm, signature, signedBytes);
            } else if (accepted[0]) {
              accepted[0] = false;
            } else if (partialSuccess[0]) {
              partialSuccess[0] = false;
            }
            if ((checkSignature != 0) && (this.server.isSigStatusEnabled()))
            {
              // sigstatus hands the handler the verification outcome, 1 or 0, and the handler may
              // still change both flags in this call.
              String sigStatus = "0";
              if ((accepted[0]) || (partialSuccess[0])) {
                sigStatus = "1";
              }
              authenticateAndNotify(user, service, "sigstatus", sigStatus, accepted, partialSuccess, allowedMethods, keyAlgorithm);
            }
          }
        }
        else if (method.equalsIgnoreCase("keyboard-interactive"))
        {
          // nextPrompt indexes the next prompt not yet sent. answerCount counts answers across
          // rounds, so they are numbered keyboard-interactive-1, -2 and so on. The prompt list is
          // read again each round, so a handler that adds prompts gets another round.
          int nextPrompt = 0;
          int answerCount = 0;
          do
          {
            // The info request carries an empty string, the handler's interactive name, another
            // empty string, then the count and the prompts not yet sent, each with its echo flag.
            WireBuffer infoRequest = newSshPacket((byte)60);
            infoRequest.writeEncodedString("", "UTF8");
            infoRequest.writeEncodedString(getInteractiveName(), "UTF8");
            infoRequest.writeString("");
            Vector promptList = getPrompts();
            int promptCount = promptList.size() - nextPrompt;
            infoRequest.writeInt(promptCount);
            for (; nextPrompt < promptList.size(); nextPrompt++) {
              Prompt prompt = (Prompt)promptList.get(nextPrompt);
              infoRequest.writeEncodedString(prompt.getText(), "UTF8");
              infoRequest.writeBoolean(prompt.isEcho());
            }
            
            WireBuffer infoResponse = newPacketWithType(infoRequest, (byte)61);
            

            int answerTotal = infoResponse.readInt();
            // A response whose answer count differs from the number of prompts just sent fails the
            // method, for example one answer to two prompts.
            if (answerTotal != promptCount) {
              accepted[0] = false;
              break;
            }
            for (int answerIndex = 0; answerIndex < answerTotal; answerIndex++)
            {
              String answer = infoResponse.readEncodedString("UTF8");
              
              // Each answer goes to the handler in turn, and the first refused answer stops the
              // loop.
              authenticateAndNotify(user, service, "keyboard-interactive-" + (answerCount + 1), answer, accepted, partialSuccess, allowedMethods, "");
              
              if (!accepted[0]) {
                break;
              }
              answerCount++;
            }
            
            if (!accepted[0]) {
              break;
            }
            // Once every prompt has an answer, a final keyboard-interactive call with empty data
            // lets the handler decide or add more prompts, which runs the loop again.
            if (nextPrompt >= getPrompts().size())
            {
              authenticateAndNotify(user, service, "keyboard-interactive", "", accepted, partialSuccess, allowedMethods, "");
            }
          }
          while (nextPrompt < getPrompts().size());
        }
      }
      

      // sessionActive follows the outcome of this round.
      this.sessionActive = accepted[0];
      if (accepted[0]) {
        sendPacketSimple(newSshPacket((byte)52));
        if (this.clientCompressionAlg.equals("zlib@openssh.com")) {
          enableCompression();
        }
        return;
      }
      sendAuthFailure(allowedMethods, partialSuccess[0]);
      // Only rounds that end in failure are counted; with the default limit of 3, the third
      // failure sends disconnect reason 11 and throws 1300, which resetConnectionState logs before
      // closing.
      if (this.maxAuthAttempts > 0) {
        attempts++;
        if (attempts >= this.maxAuthAttempts) {
          disconnectWithLog(11, "The maximum number of authentication attempts has been reached.");
          

          throw new ProtocolException(1300, "Could not authenticate client.");
        }
      }
    }
  }
  
  @Override
  protected boolean isReady() {
    // A suspended connection is not ready even when the base transport is.
    return (super.isReady()) && (!this.suspended);
  }
  
  private void sendAuthFailure(String[] allowedMethods, boolean partialSuccess) {
    WireBuffer failure = newSshPacket((byte)51);
    failure.writeString(allowedMethods[0]);
    failure.writeBoolean(partialSuccess);
    sendPacketSimple(failure);
  }
  
  // Runs the authentication check and sends any message the handler set meanwhile as a banner.
  private void authenticateAndNotify(String user, String service, String method, String data, boolean[] accept, boolean[] partialSuccess, String[] availableMethods, String keyAlgorithm) {
    // The message is cleared first, so only a message the handler sets during this check is sent.
    this.pendingMessage = "";
    checkAuthentication(user, service, method, data, accept, partialSuccess, availableMethods, keyAlgorithm);
    
    if (this.pendingMessage.length() > 0) {
      // A trailing newline is added when missing, and the banner (53) is sent with the language
      // tag us-en.
      if (!this.pendingMessage.endsWith("\n")) {
        this.pendingMessage += "\n";
      }
      WireBuffer banner = newSshPacket((byte)53);
      banner.writeBytes(ByteCodec.toBytes(this.pendingMessage));
      banner.writeString("us-en");
      this.pendingMessage = "";
      sendPacketSimple(banner);
    }
  }
  
  @Override
  protected boolean handlePacket(WireBuffer packet)
  {
    // Until kexState is 4, every packet goes to key exchange handling; after that, service
    // requests (5) and global requests (80) are handled here and the rest go to the base
    // transport.
    if (this.kexState != 4)
    {
      return handleKexPacket(packet);
    }
    
    switch (getPacketType(packet))
    {
    case 5: 
      handleServiceRequest(packet);
      break;
    case 80: 
      handleGlobalRequest(packet);
      break;
    default: 
      return super.handlePacket(packet);
    }
    
    return true;
  }
  
  private boolean handleKexPacket(WireBuffer packet)
  {
    // When kexGuessWrong is set in state 1, the first packet of any type other than 2 is dropped
    // and the flag is cleared, so only one packet is discarded.
    if ((this.kexState == 1) && (this.kexGuessWrong))
    {

      if (getPacketType(packet) != 2)
      {
        this.kexGuessWrong = false;
        logInfo("Drop the first key exchanging packet.");
        
        return true;
      }
    }
    // Group exchange takes a request (34, or the old form 30) in state 1 and moves to state 2,
    // then an init (32) in state 2 and moves to state 3. Other algorithms take init (30) in state
    // 1 and move straight to state 3, so type 30 means different messages in the two branches. A
    // message in the wrong state throws 13003.
    if (KexAlgorithms.isGroupExchange(this.keyExchangeAlgorithm)) {
      switch (getPacketType(packet)) {
      case 34: 
        if (this.kexState != 1) {
          throw new ProtocolException(13003, "Received unexpected message SSH_MSG_KEX_DH_GEX_REQUEST from client.");
        }
        

        handleGexRequest(packet, false);
        this.kexState = 2;
        break;
      case 30: 
        if (this.kexState != 1) {
          throw new ProtocolException(13003, "Received unexpected message SSH_MSG_KEX_DH_GEX_REQUEST_OLD from client.");
        }
        

        handleGexRequest(packet, true);
        this.kexState = 2;
        break;
      case 32: 
        if (this.kexState != 2) {
          throw new ProtocolException(13003, "Received unexpected message SSH_MSG_KEX_DH_GEX_INIT from client.");
        }
        

        handleDhKeyExchange(packet);
        this.kexState = 3;
        break;
      default: 
        return super.handlePacket(packet);
      }
    } else {
      switch (getPacketType(packet)) {
      case 30: 
        if (this.kexState != 1) {
          throw new ProtocolException(13003, "Received unexpected message SSH_MSG_KEXDH_INIT from client.");
        }
        

        logInfo("Received Diffie-Hellman key exchange initialization request from client.");
        
        handleDhKeyExchange(packet);
        this.kexState = 3;
        break;
      default: 
        return super.handlePacket(packet);
      }
    }
    return true;
  }
  
  protected void handleGlobalRequest(WireBuffer packet) {
    // The handler may accept tcpip-forward and change the bound port, which a success reply (81)
    // then carries. cancel-tcpip-forward is passed on and answered with success when a reply is
    // wanted. Unknown requests and refused forwards get failure (82) when a reply is wanted.
    String requestName = packet.readString();
    boolean wantReply = packet.readBoolean();
    if (requestName.equals("tcpip-forward")) {
      String address = packet.readString();
      int[] boundPort = { packet.readInt() };
      boolean[] accepted = { false };
      checkForwardRequest(address, 1, boundPort, accepted);
      
      if (accepted[0]) {
        if (wantReply)
        {
          WireBuffer reply = newSshPacket((byte)81);
          reply.writeInt(boundPort[0]);
          sendPacketSimple(reply);
        }
        return;
      }
    } else if (requestName.equals("cancel-tcpip-forward"))
    {
      String address = packet.readString();
      int port = packet.readInt();
      cancelForward(address, port);
      if (wantReply)
        sendPacketSimple(newSshPacket((byte)81));
      return;
    }
    if (wantReply) {
      sendPacketSimple(newSshPacket((byte)82));
    }
  }
  
  @Override
  protected void writeChannelBlockingRange(ChannelBase channel, byte[] data, int offset, int length) {
    // Data goes out in chunks while the remote window is open and nothing is queued; once the
    // window is empty or data is already queued, the rest is added to the channel's queue and the
    // method returns without waiting, which keeps new data behind queued data.
    int sent = 0;
    int chunk;
    while (sent < length) {
      if ((channel.getRemoteWindow() != 0L) && (!channel.hasPendingData()))
      {
        // Each chunk is sized and sent under sendLock, the lock authentication holds.
        synchronized (this.sendLock) {
          chunk = channel.consumeWindow(length - sent, getMaxPacketSize());
          
          sendDataPacket(channel, data, offset + sent, chunk);
          sent += chunk;
        }
      }
      else {
        // Keep the rest on the channel; too much pending data closes the connection.
        synchronized (channel) {
          channel.bufferData(data, offset + sent, length - sent);
          
          // When queued data reaches 134217728 bytes (128 MiB), the handler gets a connection
          // error with code 11, the event is logged and the connection is closed.
          if (channel.getPendingDataSize() >= 134217728) {
            String message = "Pending data has been reached the maximum window, disconnect the connection.";
            
            this.server.fireConnectionError(this.connectionKey, 11, message);
            writeLog(1, message, "Info");
            closeConnection(false, false);
          }
        }
        return;
      }
    }
  }
  

  @Override
  public void onError(int code, String message)
  {
    this.server.fireError(this.connectionKey, code, message);
  }
  
  @Override
  public void notifyDisconnect(int code, String message)
  {
    // sessionActive is cleared before the handler is told, and the handler is checked for null
    // here.
    this.sessionActive = false;
    if (this.server != null) {
      this.server.fireDisconnected(this.connectionKey, code, message);
    }
  }
  
  protected void checkAuthentication(String user, String service, String method, String data, boolean[] accept, boolean[] partialSuccess, String[] availableMethods, String keyAlgorithm) {
    // The handler fills accept and partialSuccess and may replace availableMethods[0], which later
    // failure messages send to the client.
    this.server.fireAuthRequest(this.connectionKey, user, service, method, data, accept, partialSuccess, availableMethods, keyAlgorithm);
  }
  

  @Override
  protected void onChannelOpened(ChannelBase channel)
  {
    this.server.fireChannelOpened(this.connectionKey, channel);
  }
  
  @Override
  protected void onChannelClosed(ChannelBase channel) {
    this.server.fireChannelClosed(this.connectionKey, channel);
  }
  
  @Override
  protected void onChannelData(ChannelBase channel, WireBuffer packet) {
    // Passes the handler the data field read from the packet's current position, keyed by the
    // channel's key.
    this.server.fireChannelData(this.connectionKey, channel.getChannelKey(), packet.readBytes());
  }
  
  @Override
  protected void onChannelRequestCheck(ChannelBase channel, String requestType, WireBuffer packet, boolean[] accept) {
    // The handler gets the whole packet as bytes and answers through accept.
    this.server.fireChannelRequest(this.connectionKey, channel.getChannelKey(), requestType, packet.toByteArray(), accept);
  }
  
  @Override
  protected void onChannelRequestNoReply(ChannelBase channel, String requestType, WireBuffer packet) {
    this.server.fireChannelRequested(this.connectionKey, channel.getChannelKey(), requestType, packet.toByteArray());
  }
  
  public void checkForwardRequest(String address, int paramInt, int[] boundPort, boolean[] accept)
  {
    this.server.fireForwardRequest(this.connectionKey, paramInt, address, boundPort, accept);
  }
  
  public void cancelForward(String address, int port)
  {
    this.server.fireForwardCancel(this.connectionKey, address, port);
  }
  
  @Override
  protected void logToOutput(String message) {
    this.server.fireDebug(this.connectionKey, message);
  }
  
  @Override
  public void writeLog(int level, String message, String type) {
    this.server.fireLog(this.connectionKey, level, message, type);
  }
  
  @Override
  protected void onChannelEof(ChannelBase channel) {
    this.server.fireChannelEof(this.connectionKey, channel.getChannelKey());
  }
  
  @Override
  public Object clone()
  {
    // Cloning is refused in every case with error 702.
    throw new ProtocolException(702, "Clone is not supported by SSHConnection.");
  }
  
  @Override
  protected void authorizeChannel(String channelKey, String channelType, byte[] data, boolean[] accept) {
    this.server.fireChannelOpenRequest(this.connectionKey, channelKey, channelType, data, accept);
  }
  
  protected void onChannelReleased(ChannelBase channel) {
    // The channel key is rebuilt from the local id in the same connectionKey.localId form used
    // when the channel was created.
    this.server.fireChannelReleased(this.connectionKey, this.connectionKey + "." + channel.getLocalId());
  }
}
