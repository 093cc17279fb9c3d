package IxriRo;

import java.math.BigInteger;
import java.net.Socket;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Abstract base: subclasses supply algorithm preference through pickCommonAlgorithm, the
 * identification and KEXINIT setters, prepareExchangeData, key activation and the channel
 * callbacks, while socket I/O, error events and the lock object are inherited.
 */
abstract class SshTransport extends BaseConnection
{
    /**
     * Written once at the head of the outgoing compressed stream: sendPacket copies these two
     * bytes in front of the first deflated block and then sets outCompressStarted; the inbound
     * path checks for a zlib header on the first compressed payload it receives.
     */
    private static final byte[] zlibHeader = { 0x78, (byte) 0x9c };
    /**
     * Inbound packets for which handlePacket returned false, oldest first; readNextPacket takes
     * from the head, and drainPendingPackets replays them after a key exchange finishes.
     */
    private Vector pendingPackets = new Vector();
    /**
     * When true, a remote identification line that fails sshVersionPattern aborts
     * exchangeVersions; when false it is only reported through fireError and the connection goes
     * on.
     */
    protected boolean failOnBadVersion = true;
    /**
     * This side's identification line; setLocalVersion accepts only text that matches
     * sshVersionPattern, and exchangeVersions sends it.
     */
    protected String localVersion = null;
    /**
     * Negotiated kex and host key algorithm names, filled by readAlgorithmList; they stay empty
     * until the peer's first KEXINIT is parsed, which describePacket checks before applying GSS
     * message names.
     */
    protected String keyExchangeAlgorithm = "";
    protected String hostKeyAlgorithm = "";
    /**
     * Open channels keyed by the decimal text of the local channel id, e.g. "3", as stored by
     * openChannel and handleChannelOpen.
     */
    protected Hashtable channels = new Hashtable();
    /**
     * Start of the next free-id search; openChannel and handleChannelOpen leave it on the id they
     * just allocated, which the next search skips because that id is now taken.
     */
    protected int nextChannelId = 0;
    /**
     * Local receive window in bytes (2 MiB by default): new channels start with it,
     * sendWindowAdjust tops windows back up to it, and checkPacketLength uses it to bound inbound
     * packet sizes.
     */
    private int maxWindowSize = 2097152;
    /**
     * Largest chunk of channel data put into one packet, passed to nextChunkSize, and the local
     * maximum packet size given to new channels.
     */
    private int maxPacketSize = 32768;
    /**
     * Key exchange progress: 0 once this side's KEXINIT is built, 1 after the peer's KEXINIT is
     * parsed, 3 required before NEWKEYS is accepted, 4 when keys are active; isKeyExchangeDone
     * tests for 4, and sendPacket holds ordinary traffic until then.
     */
    protected int kexState = 0;
    /**
     * When true, receiving NEWKEYS activates the outbound keys together with the inbound ones.
     */
    protected boolean sendLocalKeysAfterRemote = false;
    /**
     * Set by readAlgorithmList when the peer announced a guessed first kex packet whose kex or
     * host key algorithm differs from the negotiated one.
     */
    protected boolean kexGuessWrong = false;
    /**
     * Byte count after key exchange at which onDataReceived starts a renegotiation (2^30 by
     * default); 0 turns the check off, which the winadj channel request does when puttyCompatible
     * is set.
     */
    private long rekeyThreshold = 1073741824L;
    /**
     * Running total of packet lengths sent and received since the last NEWKEYS, compared with
     * rekeyThreshold and reset to 0 whenever keys change.
     */
    private long bytesSinceRekey = 0L;
    private boolean logDebug = false;
    private boolean puttyCompatible = true;
    private boolean openSSHCompatible = true;
    /**
     * Preference lists offered in KEXINIT; the setters store them after normalising through
     * AlgorithmNames, and most getters normalise again on the way out.
     */
    private String[] keyExchangeAlgs = AlgorithmNames.DEFAULT_KEX_ALGORITHMS;
    private String[] hostKeyAlgs = AlgorithmNames.DEFAULT_HOST_KEY_ALGORITHMS;
    private String[] encryptionAlgs = AlgorithmNames.DEFAULT_ENCRYPTION_ALGORITHMS;
    private String[] macAlgs = AlgorithmNames.DEFAULT_MAC_ALGORITHMS;
    private String[] compressionAlgs = AlgorithmNames.DEFAULT_COMPRESSION_ALGORITHMS;
    /**
     * Certificate whose private key signs data in writeSignature; selectHostKeyBlob may replace it
     * with a matching entry from publicKeyChain.
     */
    private Certificate hostKey = null;
    /**
     * Diffie-Hellman state: prime and generator chosen by initDhGroup, the private exponent, the
     * shared secret K, and the e and f values that computeExchangeHash writes into the hash.
     */
    protected BigInteger dhPrime = null;
    protected BigInteger dhGenerator = null;
    protected BigInteger dhPrivate = null;
    protected BigInteger sharedSecret = null;
    protected BigInteger kexE = null;
    protected BigInteger kexF = null;
    protected BigInteger dhUnused = null;
    /**
     * Group-exchange sizes in bits; the preferred size selects the prime in initDhGroup, and all
     * three are hashed for group-exchange algorithms, min and max only while gexFixedSize is
     * false.
     */
    protected int dhPreferredBits = 2048;
    protected int dhMinBits = 1024;
    protected int dhMaxBits = 8192;
    protected boolean gexFixedSize = false;
    /**
     * Hash engine of the negotiated kex algorithm: resetConnectionState creates it, initDhGroup
     * sets its digest, and it then computes the exchange hash and every derived key.
     */
    protected AeadCipher kexHash = null;
    /**
     * exchangeHash is the hash of the latest key exchange; sessionId keeps the first one, because
     * computeExchangeHash fills it only while it is null.
     */
    protected byte[] exchangeHash = null;
    protected byte[] sessionId = null;
    /**
     * Identification strings and raw KEXINIT payloads of both sides plus the host key blob, fed
     * into the exchange hash in that order.
     */
    protected String clientIdString = "";
    protected String serverIdString = "";
    protected byte[] clientKexInit = null;
    protected byte[] serverKexInit = null;
    protected byte[] hostKeyBlob = null;
    /**
     * Set while one thread encodes and writes a packet inside sendPacket; other senders and
     * interrupt wait on the lock until it is cleared.
     */
    private boolean keyExchanging = false;
    /**
     * True while readPacketUntil waits for a reply; interrupt waits for it to drop before
     * interrupting the connection.
     */
    private boolean awaitingReply = false;
    /**
     * Set by interrupt so that a nested interrupt does not wait again for keyExchanging or
     * awaitingReply.
     */
    protected boolean interrupting = false;
    /**
     * Negotiated client-to-server cipher, MAC and compression names and the IV, key and MAC key
     * derived for them, the material setupOutKeys and setupInKeys take.
     */
    protected String clientCipher = null;
    protected byte[] keyClientToServer = null;
    protected byte[] ivClientToServer = null;
    protected String clientMacAlg = null;
    protected byte[] macKeyClientToServer = null;
    /**
     * Per-direction nonce: a copy of the IV for GCM, the counter block that cryptBlocks advances
     * for CTR, or the sequence number as 8 bytes for chacha20-poly1305; null for all other
     * ciphers.
     */
    protected byte[] inNonce = null;
    protected byte[] outNonce = null;
    public String clientCompressionAlg = null;
    protected String serverCipher = null;
    protected byte[] keyServerToClient = null;
    protected byte[] ivServerToClient = null;
    protected String serverMacAlg = null;
    protected byte[] macKeyServerToClient = null;
    /**
     * ECDH parameters and the raw public values of both sides; the public values are hashed for
     * ECDH and curve algorithms and start as empty arrays.
     */
    protected EcKeyParams ecKeyParams = null;
    protected byte[] ecdhServerPublic = EMPTY_BYTES;
    protected byte[] ecdhClientPublic = EMPTY_BYTES;
    public String serverCompressionAlg = null;
    /**
     * Active cipher objects; they are null until the first keys are installed, and packets then
     * travel unencrypted.
     */
    private AeadCipher outCipher = null;
    private AeadCipher inCipher = null;
    /**
     * Second 32 bytes of a chacha20-poly1305 key, used only by decryptPacketLength to encrypt or
     * decrypt the 4-byte length field.
     */
    private byte[] headerKeyOut = null;
    private byte[] headerKeyIn = null;
    /**
     * Cipher block size in bytes, 8 before keys are active; padding is rounded to it and the
     * inbound header is read one block at a time.
     */
    private int outBlockSize = 0;
    private int inBlockSize = 0;
    /**
     * Assembly buffer for the inbound packet, starting at its length field; grown in
     * onDataReceived for longer packets and replaced by an exact-size array for each
     * encrypt-then-MAC packet.
     */
    private byte[] inBuffer = new byte[65536];
    /**
     * Receive state: 0 start of packet, 1 first block or length, 2 body, 3 MAC, 4 clear length of
     * an encrypt-then-MAC packet.
     */
    private int readState = 0;
    /**
     * inPacketLength is the byte count expected in inBuffer, including an AEAD tag but not a
     * separate MAC; inBytesRead counts what has arrived, inDecrypted how much of it is already
     * plaintext.
     */
    private int inPacketLength = 0;
    private int inBytesRead = 0;
    private int inDecrypted = 0;
    /**
     * MAC engines per direction; at most one is used per packet, with HMAC tried first when
     * sending and UMAC first when receiving.
     */
    private AeadCipher outHmac = null;
    private AeadCipher outUmac = null;
    private AeadCipher inHmac = null;
    private AeadCipher inUmac = null;
    private boolean outEncryptThenMac = false;
    private boolean inEncryptThenMac = false;
    /**
     * MAC lengths in bytes after truncation, e.g. 12 for a -96 variant.
     */
    private int outMacLength = 0;
    private int inMacLength = 0;
    /**
     * Received MAC bytes gathered across calls to onDataReceived; inMacIndex counts how many have
     * arrived.
     */
    private byte[] inMacBytes = EMPTY_BYTES;
    private int inMacIndex = 0;
    /**
     * Packet sequence numbers used in MAC input and chacha nonces; they wrap as int and are reset
     * to 0 at key activation only under strict kex.
     */
    private int outSequence = 0;
    private int inSequence = 0;
    /**
     * zlib state per direction; the Started flags record whether the stream header has been
     * written or checked yet.
     */
    private ZlibDeflater outCompressor = null;
    private byte[] outCompressBuf = EMPTY_BYTES;
    private boolean outCompressStarted = false;
    private ZlibInflater inDecompressor = null;
    private byte[] inDecompressBuf = EMPTY_BYTES;
    private boolean inDecompressStarted = false;
    /**
     * When true verifySignature takes the whole blob as the signature instead of parsing a name
     * and an inner blob.
     */
    private boolean expectRawSignature = false;
    /**
     * Passed to CipherInfo.getMacKeyLength when deriving MAC keys.
     */
    private boolean useBugCompatibleHmac = false;
    /**
     * Set when this side starts renegotiation after crossing the byte threshold; handlePacket then
     * defers everything except the peer's KEXINIT, and sendPacket holds ordinary traffic.
     */
    protected boolean rekeying = false;
    /**
     * Count of completed key exchanges; strict kex is offered and decided only while it is 0.
     */
    protected int kexCount = 0;
    /**
     * handlePacket accepts CHANNEL_OPEN and starts delayed zlib only while this is true;
     * resetConnectionState clears it.
     */
    protected boolean sessionActive = false;
    /**
     * When true closeChannel sends EOF before closing.
     */
    private boolean sendEofBeforeClose = true;
    /**
     * When true, packets naming an unknown channel id are dropped instead of raising 1023.
     */
    private boolean ignoreInvalidPackets = false;
    /**
     * Keep-alive interval in seconds, 0 meaning off, and how many unanswered sends are allowed
     * before the connection is closed, 0 meaning no limit.
     */
    private int keepAliveInterval = 0;
    private int keepAliveCountMax = 5;
    /**
     * Wall-clock millisecond after which a keep-alive is due; keepAliveCount counts sends since
     * the last inbound packet and keepAliveSending stops overlapping sends.
     */
    protected long nextKeepAliveTime = 0L;
    protected int keepAliveCount = 0;
    private boolean keepAliveSending = false;
    /**
     * Channel ids are taken modulo this value, so no more than this many channels can be open at
     * once.
     */
    private int maxChannelCount = 1024;
    /**
     * Idle timeout given to channels the peer opens; 0 leaves them without one.
     */
    private int defaultChannelIdleTimeout = 0;
    private boolean logChannelData = true;
    private boolean logSftpFileData = false;
    /**
     * 1 logs info lines, 2 adds packet headers and algorithm lists, 3 adds hex dumps of packet
     * bytes.
     */
    private int logLevel = 1;
    /**
     * Strict kex mode: 0 never offers it, any non-zero value offers it on the first exchange, 2
     * also refuses chacha20-poly1305 and the listed EtM MACs when the peer lacks it, and 3 refuses
     * any peer that lacks it.
     */
    private int useStrictKex = 1;
    private boolean packetChecksEnabled = false;
    /**
     * Encoded bytes a non-blocking write could not push out; flushOutputBuffer sends them before
     * any later packet so the wire order holds.
     */
    private ByteQueue pendingOutput = new ByteQueue();
    /**
     * Raw input held back after USERAUTH_SUCCESS when delayed zlib is negotiated;
     * enableCompression feeds it back through onDataReceived.
     */
    private ByteQueue pendingInput = new ByteQueue();
    /**
     * Comma-separated wildcard patterns that the local line and the remote line are each checked
     * against.
     */
    private String sshVersionPattern = "*SSH-1.99-*,*SSH-2.0-*";
    /**
     * Signature algorithm list received in the peer's server-sig-algs extension.
     */
    protected String serverSigAlgs = "";
    protected String[] publicKeyAlgs = AlgorithmNames.DEFAULT_PUBLIC_KEY_ALGORITHMS;
    /**
     * True when the peer's KEXINIT listed ext-info-c.
     */
    protected boolean extInfoClient = false;
    /**
     * True when the peer offered the strict-kex marker for its role on the first exchange;
     * sequence numbers then restart at each key activation, and IGNORE or DEBUG during the first
     * exchange are fatal.
     */
    protected boolean strictKexSupported = false;
    protected boolean sendExtInfo = true;
    protected boolean useServerSigAlgs = true;
    protected boolean maskPublicKeys = true;
    /**
     * Further certificates selectHostKeyBlob may choose from when the main host key does not fit
     * the negotiated algorithm.
     */
    private Vector publicKeyChain = new Vector();
    
    /**
     * Splits patternList on commas and returns true at the first pattern WildcardMatcher accepts;
     * "SSH-2.0-x" against "*SSH-1.99-*,*SSH-2.0-*" fails the first pattern and matches the second.
     */
    public static boolean matchesAny(final String text, final String patternList) {
        final String[] patterns = DataUtil.split(patternList, ",", true);
        for (int i = 0; i < patterns.length; ++i) {
            if (WildcardMatcher.matches(text, patterns[i])) {
                return true;
            }
        }
        return false;
    }
    
    public SshTransport(final Object eventTarget, final Socket socket, final Object cookie) {
        // resetState runs before initHook, so an overriding hook sees the default settings and can
        // change them.
        super(eventTarget, socket, cookie);
        this.resetState();
        this.initHook();
    }
    
    /**
     * Restores configuration and per-connection state to the field defaults; called from the
     * constructor and from reset(). Some settings, among them useStrictKex, sshVersionPattern,
     * maskPublicKeys and publicKeyChain, are not touched and keep their values across reset().
     */
    private void resetState() {
        this.pendingPackets = new Vector();
        this.failOnBadVersion = true;
        this.localVersion = null;
        this.keyExchangeAlgorithm = "";
        this.hostKeyAlgorithm = "";
        this.channels = new Hashtable();
        this.nextChannelId = 0;
        this.maxWindowSize = 2097152;
        this.maxPacketSize = 32768;
        this.kexState = 0;
        this.sendLocalKeysAfterRemote = false;
        this.kexGuessWrong = false;
        this.rekeyThreshold = 1073741824L;
        this.bytesSinceRekey = 0L;
        this.logDebug = false;
        this.puttyCompatible = true;
        this.openSSHCompatible = true;
        this.keyExchangeAlgs = AlgorithmNames.DEFAULT_KEX_ALGORITHMS;
        this.hostKeyAlgs = AlgorithmNames.DEFAULT_HOST_KEY_ALGORITHMS;
        this.encryptionAlgs = AlgorithmNames.DEFAULT_ENCRYPTION_ALGORITHMS;
        this.macAlgs = AlgorithmNames.DEFAULT_MAC_ALGORITHMS;
        this.compressionAlgs = AlgorithmNames.DEFAULT_COMPRESSION_ALGORITHMS;
        this.publicKeyAlgs = AlgorithmNames.DEFAULT_PUBLIC_KEY_ALGORITHMS;
        this.hostKey = null;
        this.dhPrime = null;
        this.dhGenerator = null;
        this.dhPrivate = null;
        this.sharedSecret = null;
        this.kexE = null;
        this.kexF = null;
        this.dhUnused = null;
        this.dhPreferredBits = 2048;
        this.dhMinBits = 1024;
        this.dhMaxBits = 8192;
        this.gexFixedSize = false;
        this.kexHash = null;
        this.exchangeHash = null;
        this.sessionId = null;
        this.clientIdString = "";
        this.serverIdString = "";
        this.clientKexInit = null;
        this.serverKexInit = null;
        this.hostKeyBlob = null;
        this.keyExchanging = false;
        this.awaitingReply = false;
        this.interrupting = false;
        this.clientCipher = null;
        this.keyClientToServer = null;
        this.ivClientToServer = null;
        this.clientMacAlg = null;
        this.macKeyClientToServer = null;
        this.inNonce = null;
        this.outNonce = null;
        this.clientCompressionAlg = null;
        this.serverCipher = null;
        this.keyServerToClient = null;
        this.ivServerToClient = null;
        this.ecdhServerPublic = EMPTY_BYTES;
        this.ecdhClientPublic = EMPTY_BYTES;
        this.serverMacAlg = null;
        this.macKeyServerToClient = null;
        this.serverCompressionAlg = null;
        this.outCipher = null;
        this.headerKeyOut = null;
        this.outBlockSize = 0;
        this.inCipher = null;
        this.headerKeyIn = null;
        this.inBlockSize = 0;
        this.inBuffer = new byte[65536];
        this.readState = 0;
        this.inPacketLength = 0;
        this.inBytesRead = 0;
        this.inDecrypted = 0;
        this.outHmac = null;
        this.inHmac = null;
        this.outEncryptThenMac = false;
        this.inEncryptThenMac = false;
        this.outMacLength = 0;
        this.inMacLength = 0;
        this.inMacBytes = EMPTY_BYTES;
        this.inMacIndex = 0;
        this.outSequence = 0;
        this.inSequence = 0;
        this.outCompressor = null;
        this.outCompressBuf = EMPTY_BYTES;
        this.outCompressStarted = false;
        this.inDecompressor = null;
        this.inDecompressBuf = EMPTY_BYTES;
        this.inDecompressStarted = false;
        this.expectRawSignature = false;
        this.useBugCompatibleHmac = false;
        this.rekeying = false;
        this.kexCount = 0;
        this.sendEofBeforeClose = true;
        this.ignoreInvalidPackets = false;
        // Connection settings: binary mode, a 64 KiB buffer, reading switched off until
        // startKeyExchange turns it on after sending KEXINIT, automatic flushing, and a timeout of
        // 60 in the base connection's unit.
        this.setTextMode(false);
        this.setBufferSize(65536);
        this.setReadEnabled(false);
        this.setAutoFlush(true);
        this.setTimeout(60);
        this.nextKeepAliveTime = 0L;
        this.keepAliveInterval = 0;
        this.keepAliveCountMax = 5;
        this.keepAliveCount = 0;
        this.keepAliveSending = false;
        this.maxChannelCount = 1024;
        this.defaultChannelIdleTimeout = 0;
        this.logLevel = 1;
        this.sessionActive = false;
    }
    
    public int getKeepAliveInterval() {
        return this.keepAliveInterval;
    }
    
    public int getKeepAliveCountMax() {
        return this.keepAliveCountMax;
    }
    
    public String getKexAlgorithmList() {
        return this.getHostValue();
    }
    
    public int getHostKeyAlgorithmList() {
        return this.getPortValue();
    }
    
    @Override
    public int getLogLevel() {
        return this.logLevel;
    }
    
    public boolean isLogSftpFileData() {
        return this.logSftpFileData;
    }
    
    /**
     * Comma-joined forms used by configure; the array getters normalise through AlgorithmNames,
     * except compression, which is returned as stored.
     */
    public String getCompressionAlgorithms() {
        return DataUtil.joinWith(",", this.getCompressionAlgorithmArray());
    }
    
    public String getEncryptionAlgorithms() {
        return DataUtil.joinWith(",", this.getEncryptionAlgorithmArray());
    }
    
    public String getKeyExchangeAlgorithms() {
        return DataUtil.joinWith(",", this.getKeyExchangeAlgorithmArray());
    }
    
    public String getMacAlgorithms() {
        return DataUtil.joinWith(",", this.getMacAlgorithmArray());
    }
    
    public String getHostKeyAlgorithms() {
        return DataUtil.joinWith(",", this.getHostKeyAlgorithmArray());
    }
    
    public String getPublicKeyAlgorithms() {
        return DataUtil.joinWith(",", this.getPublicKeyAlgorithmArray());
    }
    
    /**
     * Returns the stored array itself, so changes made by a caller alter what KEXINIT offers and
     * what readAlgorithmList negotiates.
     */
    public String[] getCompressionAlgorithmArray() {
        return this.compressionAlgs;
    }
    
    public String[] getEncryptionAlgorithmArray() {
        return AlgorithmNames.normalizeEncryption(this.encryptionAlgs);
    }
    
    public String[] getKeyExchangeAlgorithmArray() {
        return AlgorithmNames.normalizeKeyExchange(this.keyExchangeAlgs);
    }
    
    public String[] getMacAlgorithmArray() {
        return AlgorithmNames.normalizeMac(this.macAlgs);
    }
    
    public String[] getHostKeyAlgorithmArray() {
        return AlgorithmNames.normalizeHostKey(this.hostKeyAlgs);
    }
    
    public String[] getPublicKeyAlgorithmArray() {
        return AlgorithmNames.normalizePublicKey(this.publicKeyAlgs);
    }
    
    public Certificate getHostKey() {
        return this.hostKey;
    }
    
    public String getLocalVersion() {
        return this.localVersion;
    }
    
    public Hashtable getChannels() {
        return this.channels;
    }
    
    public int getMaxPacketSize() {
        return this.maxPacketSize;
    }
    
    public int getMaxWindowSize() {
        return this.maxWindowSize;
    }
    
    public boolean isOpenSSHCompatible() {
        return this.openSSHCompatible;
    }
    
    public boolean isKeyExchanging() {
        return this.keyExchanging;
    }
    
    public int getMaxChannelCount() {
        return this.maxChannelCount;
    }
    
    public int getDefaultChannelIdleTimeout() {
        return this.defaultChannelIdleTimeout;
    }
    
    public boolean isPacketChecksEnabled() {
        return this.packetChecksEnabled;
    }
    
    public boolean isStrictKexSupported() {
        return this.strictKexSupported;
    }
    
    public void setMaxPacketSize(final int maxPacketSize) {
        this.maxPacketSize = maxPacketSize;
    }
    
    public void setKeepAliveInterval(final int keepAliveInterval) {
        this.keepAliveInterval = keepAliveInterval;
    }
    
    public void setKeepAliveCountMax(final int keepAliveCountMax) {
        this.keepAliveCountMax = keepAliveCountMax;
    }
    
    /**
     * Maps to the base connection's inactivity timeout; per-channel idle timeouts are separate.
     */
    public void setIdleTimeout(final int idleTimeout) {
        this.setInactivityTimeout(idleTimeout);
    }
    
    @Override
    public void setLogLevel(final int logLevel) {
        this.logLevel = logLevel;
    }
    
    public void setLogChannelData(final boolean logChannelData) {
        this.logChannelData = logChannelData;
    }
    
    public void setPacketChecksEnabled(final boolean packetChecksEnabled) {
        this.packetChecksEnabled = packetChecksEnabled;
    }
    
    public void setUseStrictKex(final int useStrictKex) {
        this.useStrictKex = useStrictKex;
    }
    
    /**
     * The text forms split on commas and defer to the array setters, which normalise through
     * AlgorithmNames.
     */
    public void setCompressionAlgorithms(final String algorithms) {
        this.setCompressionAlgorithms(DataUtil.split(algorithms, ",", true));
    }
    
    public void setEncryptionAlgorithms(final String algorithms) {
        this.setEncryptionAlgorithms(DataUtil.split(algorithms, ",", true));
    }
    
    public void setKeyExchangeAlgorithms(final String algorithms) {
        this.setKeyExchangeAlgorithms(DataUtil.split(algorithms, ",", true));
    }
    
    public void setMacAlgorithms(final String algorithms) {
        this.setMacAlgorithms(DataUtil.split(algorithms, ",", true));
    }
    
    public void setHostKeyAlgorithms(final String algorithms) {
        this.setHostKeyAlgorithms(DataUtil.split(algorithms, ",", true));
    }
    
    public void setPublicKeyAlgorithms(final String algorithms) {
        this.setPublicKeyAlgorithms(DataUtil.split(algorithms, ",", true));
    }
    
    public void setCompressionAlgorithms(final String[] algorithms) {
        this.compressionAlgs = AlgorithmNames.normalizeCompression(algorithms);
    }
    
    public void setEncryptionAlgorithms(final String[] algorithms) {
        this.encryptionAlgs = AlgorithmNames.normalizeEncryption(algorithms);
    }
    
    public void setKeyExchangeAlgorithms(final String[] algorithms) {
        this.keyExchangeAlgs = AlgorithmNames.normalizeKeyExchange(algorithms);
    }
    
    public void setMacAlgorithms(final String[] algorithms) {
        this.macAlgs = AlgorithmNames.normalizeMac(algorithms);
    }
    
    public void setHostKeyAlgorithms(final String[] algorithms) {
        this.hostKeyAlgs = AlgorithmNames.normalizeHostKey(algorithms);
    }
    
    public void setPublicKeyAlgorithms(final String[] algorithms) {
        this.publicKeyAlgs = AlgorithmNames.normalizePublicKey(algorithms);
    }
    
    public void setUseServerSigAlgs(final boolean useServerSigAlgs) {
        this.useServerSigAlgs = useServerSigAlgs;
    }
    
    public void setMaskPublicKeys(final boolean maskPublicKeys) {
        this.maskPublicKeys = maskPublicKeys;
    }
    
    /**
     * The key signs data in writeSignature, so a certificate without a private key is refused with
     * 223; null clears it.
     */
    public void setHostKey(final Certificate hostKey) {
        if (hostKey != null && !hostKey.hasPrivateKey()) {
            throw new ProtocolException(223, "SSHCert must have a private key.");
        }
        this.hostKey = hostKey;
    }
    
    public void setPublicKeyChain(final Vector vector) {
        // A shallow copy, so later changes to the caller's Vector do not alter the chain.
        this.publicKeyChain = (Vector)vector.clone();
    }
    
    public void clearPublicKeyChain() {
        this.publicKeyChain.clear();
    }
    
    /**
     * A version not matching sshVersionPattern throws 1002 and leaves the old value in place.
     */
    public void setLocalVersion(final String version) {
        if (!matchesAny(version, this.sshVersionPattern)) {
            throw new ProtocolException(1002, "Unrecognized remote SSH version string format: " + version);
        }
        this.localVersion = version;
    }
    
    /**
     * True from crossing the rekey threshold until the peer's KEXINIT arrives.
     */
    public boolean isReexchangeRequested() {
        return this.rekeying;
    }
    
    @Override
    public void reset() {
        super.reset();
        this.resetState();
    }
    
    @Override
    void onTick(final int n) throws ProtocolException {
        super.onTick(n);
        this.checkChannelTimeouts();
    }
    
    protected void checkChannelTimeouts() {
        // Nothing is checked before keys exist, while a packet is being sent, or when
        // disconnected; later ticks retry.
        if (!this.isKeyExchangeDone() || this.keyExchanging || !this.isConnected()) {
            return;
        }
        // Keep-alives are sent under the lock so they do not interleave with other connection
        // work.
        if (this.getKeepAliveInterval() > 0) {
            synchronized (this.lock) {
                this.sendKeepAliveIfDue();
            }
        }
        synchronized (this.lock) {
            // Channels whose idle timeout and deadline are both positive and whose deadline has
            // passed are gathered first and closed in a second loop, after the key enumeration has
            // finished.
            final ValueSource keys = MapSupport.keys(this.channels);
            final Vector<Object> vector = new Vector<Object>();
            final long currentTimeMillis = System.currentTimeMillis();
            while (keys.isReady()) {
                final ChannelBase channelBase = (ChannelBase)MapSupport.get(this.channels, keys.getValue());
                if (channelBase != null && channelBase.getIdleTimeout() > 0 && channelBase.getIdleDeadline() > 0L && currentTimeMillis > channelBase.getIdleDeadline()) {
                    vector.add(channelBase);
                }
            }
            // A failing close is reported through fireError and the loop moves on to the remaining
            // channels.
            for (int i = 0; i < vector.size(); ++i) {
                try {
                    this.closeChannel((ChannelBase)vector.get(i));
                }
                catch (ProtocolException ex) {
                    this.fireError(ex);
                }
            }
        }
    }
    
    public void sendKeepAlive(final boolean wantReply) {
        final WireBuffer sshPacket = newSshPacket((byte)80);
        sshPacket.writeString("keepalive@openssh.com");
        sshPacket.writeBoolean(wantReply);
        this.sendPacketSimple(sshPacket);
    }
    
    /**
     * Runs at most once per interval: the next due time is set before sending, and
     * keepAliveSending keeps a concurrent call out while a send is blocked.
     */
    protected void sendKeepAliveIfDue() {
        if (!this.keepAliveSending && System.currentTimeMillis() > this.nextKeepAliveTime) {
            this.nextKeepAliveTime = System.currentTimeMillis() + this.getKeepAliveInterval() * 1000;
            this.keepAliveSending = true;
            // keepAliveCount drops back to 0 only when handlePacket sees inbound traffic. With
            // interval 10 and keepAliveCountMax 5, five sends may go unanswered; at the sixth due
            // time the count reaches 6, error 1039 fires and the connection closes.
            ++this.keepAliveCount;
            try {
                if (this.getKeepAliveCountMax() > 0 && this.keepAliveCount > this.getKeepAliveCountMax()) {
                    this.fireError(1039, "SSH keep alive limit reached.");
                    this.closeConnection(false, false);
                }
                else {
                    this.logChannelMessage("Begin to send keepAlive packet", "KeepAlive");
                    this.sendKeepAlive(true);
                }
            }
            catch (Exception e) {
                // Failures become error events instead of exceptions, so the tick that called this
                // keeps running.
                this.fireError(ProtocolException.codeOf(e), ProtocolException.messageOf(e));
            }
            finally {
                this.keepAliveSending = false;
            }
        }
    }
    
    @Override
    protected String configure(final PropertyRequest propertyRequest) throws ProtocolException {
        // "X" exposes the Diffie-Hellman private exponent as hex; setting it recomputes the public
        // value, which needs the group already chosen.
        if (propertyRequest.is("X")) {
            if (propertyRequest.isGet()) {
                return this.getDhPrivateHex();
            }
            this.setDhPrivateHex(propertyRequest.getString());
        }
        else if (propertyRequest.is("SendLocalKeysAfterRemoteKeys")) {
            if (propertyRequest.isGet()) {
                return this.isSendLocalKeysAfterRemote() + "";
            }
            this.setSendLocalKeysAfterRemote(propertyRequest.getBoolean());
        }
        else if (propertyRequest.is("FailOnBadSSHVersion")) {
            if (propertyRequest.isGet()) {
                return this.failOnBadVersion + "";
            }
            this.failOnBadVersion = propertyRequest.getBoolean();
        }
        else if (propertyRequest.is("SSHVersion")) {
            if (propertyRequest.isGet()) {
                return this.getLocalVersion();
            }
            this.setLocalVersion(propertyRequest.getString());
        }
        else if (propertyRequest.is("KeyRenegotiationThreshold")) {
            if (propertyRequest.isGet()) {
                return "" + this.getRekeyThreshold();
            }
            this.setRekeyThreshold(propertyRequest.getLong());
        }
        else if (propertyRequest.is("MaxWindowSize")) {
            if (propertyRequest.isGet()) {
                return "" + this.maxWindowSize;
            }
            this.maxWindowSize = propertyRequest.getInt();
        }
        else if (propertyRequest.is("MaxPacketSize")) {
            if (propertyRequest.isGet()) {
                return "" + this.maxPacketSize;
            }
            this.maxPacketSize = propertyRequest.getInt();
        }
        else if (propertyRequest.is("SSHKeyRenegotiate") && propertyRequest.isGet()) {
            this.startKeyExchange();
        }
        else if (propertyRequest.is("SSHEncryptionAlgorithms")) {
            if (propertyRequest.isGet()) {
                return this.getEncryptionAlgorithms();
            }
            this.setEncryptionAlgorithms(propertyRequest.getString());
        }
        else if (propertyRequest.is("SSHMacAlgorithms")) {
            if (propertyRequest.isGet()) {
                return this.getMacAlgorithms();
            }
            this.setMacAlgorithms(propertyRequest.getString());
        }
        else if (propertyRequest.is("SSHCompressionAlgorithms")) {
            if (propertyRequest.isGet()) {
                return this.getCompressionAlgorithms();
            }
            this.setCompressionAlgorithms(propertyRequest.getString());
        }
        else if (propertyRequest.is("SSHKeyExchangeAlgorithms")) {
            if (propertyRequest.isGet()) {
                return this.getKeyExchangeAlgorithms();
            }
            this.setKeyExchangeAlgorithms(propertyRequest.getString());
        }
        else if (propertyRequest.is("SSHPublicKeyAlgorithms")) {
            if (propertyRequest.isGet()) {
                return this.getHostKeyAlgorithms();
            }
            this.setHostKeyAlgorithms(propertyRequest.getString());
        }
        else if (propertyRequest.is("PuttyCompatible")) {
            if (propertyRequest.isGet()) {
                return this.puttyCompatible + "";
            }
            this.puttyCompatible = propertyRequest.getBoolean();
        }
        else if (propertyRequest.is("OpenSSHCompatible")) {
            if (propertyRequest.isGet()) {
                return this.openSSHCompatible + "";
            }
            this.openSSHCompatible = propertyRequest.getBoolean();
        }
        else if (propertyRequest.is("LogSSHPackets")) {
            if (propertyRequest.isGet()) {
                return (this.logLevel > 1) + "";
            }
            // Turning it on raises logLevel to 3; turning it off lowers it to at most 1, so 3
            // becomes 1 and 0 stays 0.
            if (propertyRequest.getBoolean()) {
                this.logLevel = 3;
            }
            else {
                this.logLevel = ((this.logLevel < 1) ? this.logLevel : 1);
            }
        }
        else if (propertyRequest.is("LogSSHPacketsBytes")) {
            if (propertyRequest.isGet()) {
                return (this.logLevel > 2) + "";
            }
            // Same scheme with a cap of 2 when turned off, so level 3 becomes 2.
            if (propertyRequest.getBoolean()) {
                this.logLevel = 3;
            }
            else {
                this.logLevel = ((this.logLevel < 2) ? this.logLevel : 2);
            }
        }
        else if (propertyRequest.is("LogSFTPPackets")) {
            if (propertyRequest.isGet()) {
                return (this.logLevel > 1) + "";
            }
            if (propertyRequest.getBoolean()) {
                this.logLevel = 3;
            }
            else {
                this.logLevel = ((this.logLevel < 1) ? this.logLevel : 1);
            }
        }
        else if (propertyRequest.is("LogSFTPFileData")) {
            if (propertyRequest.isGet()) {
                return this.logSftpFileData + "";
            }
            this.logSftpFileData = propertyRequest.getBoolean();
        }
        else if (propertyRequest.is("LogDebug")) {
            if (propertyRequest.isGet()) {
                return this.logDebug + "";
            }
            this.logDebug = propertyRequest.getBoolean();
        }
        else if (propertyRequest.is("ExpectRawSignature")) {
            if (propertyRequest.isGet()) {
                return this.expectRawSignature + "";
            }
            this.expectRawSignature = propertyRequest.getBoolean();
        }
        else if (propertyRequest.is("UseBugCompatibleHMAC")) {
            if (propertyRequest.isGet()) {
                return this.useBugCompatibleHmac + "";
            }
            this.useBugCompatibleHmac = propertyRequest.getBoolean();
        }
        else if (propertyRequest.is("SSHHostIP") && propertyRequest.isGet()) {
            return this.getRemoteAddress();
        }
        else if (propertyRequest.is("SendEOFBeforeCloseChannel")) {
            if (propertyRequest.isGet()) {
                return this.sendEofBeforeClose + "";
            }
            this.sendEofBeforeClose = propertyRequest.getBoolean();
        }
        else if (propertyRequest.is("IgnoreInvalidPackets")) {
            if (propertyRequest.isGet()) {
                return this.ignoreInvalidPackets + "";
            }
            this.ignoreInvalidPackets = propertyRequest.getBoolean();
        }
        else if (propertyRequest.is("SSHKeepAliveInterval")) {
            if (propertyRequest.isGet()) {
                return this.keepAliveInterval + "";
            }
            this.keepAliveInterval = propertyRequest.getInt();
        }
        else if (propertyRequest.is("SSHKeepAliveCountMax")) {
            if (propertyRequest.isGet()) {
                return this.keepAliveCountMax + "";
            }
            this.keepAliveCountMax = propertyRequest.getInt();
        }
        else if (propertyRequest.is("MaxChannelCount")) {
            if (propertyRequest.isGet()) {
                return this.maxChannelCount + "";
            }
            this.maxChannelCount = propertyRequest.getInt();
        }
        else if (propertyRequest.is("DefaultChannelIdleTimeout")) {
            if (propertyRequest.isGet()) {
                return this.defaultChannelIdleTimeout + "";
            }
            this.defaultChannelIdleTimeout = propertyRequest.getInt();
        }
        else if (propertyRequest.is("LogLevel")) {
            if (propertyRequest.isGet()) {
                return this.logLevel + "";
            }
            this.logLevel = propertyRequest.getInt();
        }
        else if (propertyRequest.is("AcceptData") && !DataUtil.isEmpty(propertyRequest.getIndex())) {
            if (propertyRequest.isGet()) {
                return this.getChannel(propertyRequest.getIndex()).isAcceptData() + "";
            }
            this.getChannel(propertyRequest.getIndex()).setAcceptData(propertyRequest.getBoolean());
        }
        else if (propertyRequest.is("SSHVersionPattern")) {
            if (propertyRequest.isGet()) {
                return this.sshVersionPattern;
            }
            // Applied by setLocalVersion and exchangeVersions on their next check.
            this.sshVersionPattern = propertyRequest.getRawString();
        }
        else if (propertyRequest.is("MaxChannelDataLength") && !DataUtil.isEmpty(propertyRequest.getIndex())) {
            if (propertyRequest.isGet()) {
                return this.getChannel(propertyRequest.getIndex()).getMaxDataLength() + "";
            }
            this.getChannel(propertyRequest.getIndex()).setMaxDataLength(propertyRequest.getInt());
        }
        else if (propertyRequest.is("ChannelDataEOL") && !DataUtil.isEmpty(propertyRequest.getIndex())) {
            if (propertyRequest.isGet()) {
                return this.getChannel(propertyRequest.getIndex()).getDataEol();
            }
            this.getChannel(propertyRequest.getIndex()).setDataEol(propertyRequest.getString());
        }
        else if (propertyRequest.is("ChannelDataEOLFound") && !DataUtil.isEmpty(propertyRequest.getIndex()) && propertyRequest.isGet()) {
            return this.getChannel(propertyRequest.getIndex()).isDataEolFound() + "";
        }
        else if (propertyRequest.is("UseStrictKeyExchange")) {
            if (propertyRequest.isGet()) {
                return this.useStrictKex + "";
            }
            this.useStrictKex = propertyRequest.getInt();
        }
        else if (propertyRequest.is("NegotiatedStrictKex") && propertyRequest.isGet()) {
            return this.isStrictKexSupported() + "";
        }
        else if (propertyRequest.is("MaskPublicKeys")) {
            if (propertyRequest.isGet()) {
                // Answers "True" or "False" capitalised, unlike the other flags, which use Java's
                // "true" and "false".
                return this.maskPublicKeys ? "True" : "False";
            }
            this.maskPublicKeys = propertyRequest.getBoolean();
        }
        else if (propertyRequest.is("Interrupt") && propertyRequest.isGet()) {
            this.interrupt();
        }
        else {
            return super.configure(propertyRequest);
        }
        return "";
    }
    
    /**
     * The channel helpers look the id up with getChannel, so an unknown id throws 1021.
     */
    public void setChannelValue(final String channelId, final int value) {
        this.getChannel(channelId).setIntValue(value);
    }
    
    public void setChannelBytes(final String channelId, final byte[] data) {
        this.getChannel(channelId).setData(data);
    }
    
    public void writeChannelData(final String channelId, final byte[] data, final int offset, final int length) {
        this.getChannel(channelId).writeData(data, offset, length);
    }
    
    public void setChannelText(final String channelId, final String text) {
        // Text is turned into bytes with the connection's charset before reaching the channel.
        this.setChannelBytes(channelId, DataUtil.toBytes(text, this.getCharset()));
    }
    
    public void sendChannelBytes(final String channelId, final byte[] data) {
        final ChannelBase channel = this.getChannel(channelId);
        // A positive timeout selects the blocking path that waits for window space; with timeout 0
        // the non-blocking path may stop early with 135 and leave the reason in the channel flags.
        if (this.getTimeout() > 0) {
            this.writeChannelBlocking(channel, data);
        }
        else {
            this.writeChannelNonBlocking(channel, data);
        }
    }
    
    public void closeChannelById(final String channelId) {
        this.closeChannel(this.getChannel(channelId));
    }
    
    public byte[] encodeBytes(final byte[] data, final String charset) {
        return PacketCodec.encode(data, charset);
    }
    
    public String decodeBytes(final byte[] data, final String charset) {
        return PacketCodec.decode(data, charset);
    }
    
    public byte[] encodeBytesWithCharset(final byte[] data, final String fromCharset, final String toCharset) {
        return PacketCodec.convert(data, fromCharset, toCharset);
    }
    
    public String toBase64(final byte[] data) {
        return PacketCodec.toBase64(data);
    }
    
    public byte[] fromBase64(final String base64) {
        return PacketCodec.fromBase64(base64);
    }
    
    public void sendGlobalRequest(final String channelId, final int packetType, final byte[] payload) {
        final WireBuffer sshPacket = newSshPacket((byte)packetType);
        // An empty channelId sends the payload as given; otherwise the channel's remote id is
        // written before it.
        if (!channelId.equals("")) {
            sshPacket.writeInt(this.getChannel(channelId).getRemoteId());
        }
        sshPacket.writeRaw(payload);
        this.sendPacketSimple(sshPacket);
    }
    
    public static WireBuffer newSshPacket(final byte packetType) {
        return PacketCodec.newPacket(packetType);
    }
    
    /**
     * Subclass hook run once at the end of the constructor, after defaults are set.
     */
    protected void initHook() {
    }
    
    protected void sendPacketSimple(final WireBuffer packet) {
        // Ordinary packets: blocking, and held until key exchange is complete.
        this.sendPacketFlag(packet, false);
    }
    
    protected void sendPacketFlag(final WireBuffer packet, final boolean kexPacket) {
        // kexPacket true lets key exchange messages pass the wait for kex completion.
        this.sendPacket(packet, kexPacket, false);
    }
    
    protected boolean isKeyExchangeDone() {
        // State 4 means keys are active and ordinary traffic may flow.
        return this.kexState == 4;
    }
    
    /**
     * Frames one packet from a WireBuffer whose payload starts at offset 5, the first five bytes
     * being room for the length and padding-length fields, then compresses, pads, encrypts and
     * MACs it and writes it out.
     */
    protected void sendPacket(final WireBuffer packet, final boolean kexPacket, final boolean nonBlocking) {
        synchronized (this.lock) {
            // One packet at a time: sequence numbers, nonces and the compressor are shared across
            // senders.
            while (this.keyExchanging) {
                this.waitForEvents();
            }
            // Ordinary traffic also waits until kex is done and no rekey is pending; a
            // non-blocking caller gets 1133 instead, and a disconnect while waiting gives 1001.
            if (!kexPacket) {
                while (!this.isKeyExchangeDone() || this.rekeying) {
                    if (nonBlocking) {
                        throw new ProtocolException(1133, "would block, reason: key reExchange");
                    }
                    this.waitForEvents();
                    if (!this.isConnected()) {
                        throw new ProtocolException(1001, "Encountered error while waiting for keyexchange done: remote end disconnected.");
                    }
                }
            }
            // The slot is claimed inside the lock, so the encoding below runs without holding the
            // lock yet still exclusively; every exit path clears it again.
            this.keyExchanging = true;
        }
        try {
            // Leftover bytes from an earlier partial write must reach the socket before this
            // packet.
            this.flushOutputBuffer(nonBlocking);
        }
        catch (ProtocolException ex) {
            this.keyExchanging = false;
            throw ex;
        }
        this.logPacket(packet, true);
        // length counts the five reserved header bytes plus the payload, e.g. 25 for a 20-byte
        // payload.
        int length = packet.getLength();
        int packetLength;
        byte[] encoded;
        try {
            // Payload bytes from offset 5 are deflated in blocks of at most 65530 bytes into
            // outCompressBuf, which grows by 64 KiB whenever it fills; finishBlock ends each block
            // so this packet's output is complete, and length becomes 5 plus the compressed size.
            if (this.outCompressor != null) {
                int compressed = 0;
                if (!this.outCompressStarted) {
                    System.arraycopy(SshTransport.zlibHeader, 0, this.outCompressBuf, 0, SshTransport.zlibHeader.length);
                    compressed += SshTransport.zlibHeader.length;
                    this.outCompressStarted = true;
                }
                final byte[] payload = packet.getBuffer();
                int chunk;
                for (int i = 5; i < length; i += chunk) {
                    this.outCompressor.beginBlock();
                    chunk = ((length - i < 65530) ? (length - i) : 65530);
                    this.outCompressor.setInput(payload, i, chunk);
                    do {
                        if (this.outCompressBuf.length == compressed) {
                            final byte[] outCompressBuf = new byte[compressed + 65536];
                            System.arraycopy(this.outCompressBuf, 0, outCompressBuf, 0, compressed);
                            this.outCompressBuf = outCompressBuf;
                        }
                        this.outCompressor.prepare();
                        compressed += this.outCompressor.deflate(this.outCompressBuf, compressed, this.outCompressBuf.length - compressed);
                    } while (!this.outCompressor.needsInput());
                    compressed += this.outCompressor.finishBlock(this.outCompressBuf, compressed, this.outCompressBuf.length - compressed);
                }
                length = 5 + compressed;
            }
            // AEAD framing: padded body rounded to the block size, plus 4 length bytes and a
            // 16-byte tag. With length 25 and 16-byte blocks, max(29,16)=29 rounds to 32,
            // packetLength=4+32+16=52, padding=52-25-16=11, and the length field holds 32.
            if (this.isOutEncrypted()) {
                packetLength = 4 + DataUtil.roundUp(Math.max(length + 4, 16), this.outBlockSize) + 16;
                final int padding = packetLength - length - 16;
                encoded = new byte[packetLength];
                DataUtil.writeNumber((long)(packetLength - 4 - 16), encoded, 0, 4);
                encoded[4] = (byte)padding;
                if (this.outCompressor != null) {
                    System.arraycopy(this.outCompressBuf, 0, encoded, 5, length - 5);
                }
                else {
                    packet.copyTo(5, length - 5, encoded, 5);
                }
                // Random padding fills the gap between the payload and the tag.
                AeadCipher.fillRandom(encoded, packetLength - padding - 16, padding);
                try {
                    // Cipher id 16 takes the separate length-encryption path of
                    // decryptPacketLength, whose header key initCipher sets only for
                    // chacha20-poly1305; the encrypted length overwrites the clear one in place.
                    if (this.outCipher.getAlgorithmId() == 16) {
                        this.decryptPacketLength(encoded, 0, this.outNonce, encoded, 0, false);
                    }
                    // For cipher id 15 the sealed part must be a whole number of 16-byte blocks,
                    // otherwise the packet stops with 1014.
                    if (this.outCipher.getAlgorithmId() == 15 && (packetLength - 4 - 16) % 16 != 0) {
                        throw new ProtocolException(1014, "Invalid packet.");
                    }
                    // The four length bytes as they now stand go to the cipher with the current
                    // nonce, the body from offset 4 is sealed, and the output, body plus tag,
                    // overwrites it; the nonce then advances once per packet.
                    final byte[] lengthBytes = new byte[4];
                    System.arraycopy(encoded, 0, lengthBytes, 0, 4);
                    this.outCipher.initNonce(this.outNonce, 16, lengthBytes, true);
                    final byte[] sealed = this.outCipher.encryptFinal(encoded, 4, packetLength - 4 - 16, true);
                    System.arraycopy(sealed, 0, encoded, 4, sealed.length);
                    SshTransport.incrementCounter(this.outNonce);
                }
                catch (Exception e) {
                    throw new ProtocolException(1014, "Packet encryption failed: " + ProtocolException.messageOf(e));
                }
            }
            else {
                // With encrypt-then-MAC the length field stays clear, so only what follows it is
                // rounded: length 25, block 16 gives 32, plus 4 makes packetLength 36 and padding
                // 11. Otherwise the whole packet is rounded: length 25, block 8 gives
                // roundUp(29)=32 and padding 7.
                if (this.outEncryptThenMac) {
                    packetLength = DataUtil.roundUp(Math.max(length - 4 + 4, 12), this.outBlockSize) + 4;
                }
                else {
                    packetLength = DataUtil.roundUp(Math.max(length + 4, 16), this.outBlockSize);
                }
                final int padding = packetLength - length;
                // The MAC goes after the first packetLength bytes, so the array holds both.
                encoded = new byte[packetLength + this.outMacLength];
                DataUtil.writeNumber((long)(packetLength - 4), encoded, 0, 4);
                encoded[4] = (byte)padding;
                if (this.outCompressor != null) {
                    System.arraycopy(this.outCompressBuf, 0, encoded, 5, length - 5);
                }
                else {
                    packet.copyTo(5, length - 5, encoded, 5);
                }
                AeadCipher.fillRandom(encoded, packetLength - padding, padding);
                // Encrypt-then-MAC: everything after the length field is encrypted before the MAC
                // is taken, so the MAC covers ciphertext.
                if (this.outCipher != null && this.outEncryptThenMac) {
                    this.cryptBlocks(this.outNonce, encoded, 4, packetLength - 4, encoded, 4, false);
                }
                if (this.outHmac != null) {
                    // MAC input is the 4-byte sequence number followed by the packet bytes as they
                    // stand at this point.
                    this.outHmac.resetMac();
                    this.outHmac.updateMac(DataUtil.intToBytes(this.outSequence), false);
                    this.outHmac.updateMac(encoded, 0, packetLength, true);
                    System.arraycopy(this.outHmac.getMac(), 0, encoded, packetLength, this.outMacLength);
                }
                else if (this.outUmac != null) {
                    // UMAC takes the sequence number as an 8-byte nonce.
                    this.outUmac.updateUmac(encoded, 0, packetLength);
                    this.outUmac.setUmacNonce(DataUtil.longToBytes((long)this.outSequence));
                    final byte[] mac = this.outUmac.finishUmac();
                    System.arraycopy(mac, 0, encoded, packetLength, this.outMacLength);
                }
                // Otherwise the whole packet, length field included, is encrypted after the MAC
                // was computed over the plaintext; the MAC bytes stay unencrypted.
                if (this.outCipher != null && !this.outEncryptThenMac) {
                    this.cryptBlocks(this.outNonce, encoded, 0, packetLength, encoded, 0, false);
                }
            }
        }
        catch (Exception e) {
            final String message = "Error encrypting packet: " + ProtocolException.messageOf(e);
            try {
                this.closeConnection(false, false);
            }
            finally {
                synchronized (this.lock) {
                    this.keyExchanging = false;
                    MapSupport.notifyWaiters(this.lock);
                }
            }
            throw new ProtocolException(e, 1014, message);
        }
        synchronized (this.lock) {
            ProtocolException deferred = null;
            try {
                // Non-blocking writes go through writeRaw, which queues what it could not write; a
                // resulting 135 still counts the packet as sent, so the sequence number and byte
                // count advance before it is rethrown.
                if (nonBlocking) {
                    this.writeRaw(encoded, packetLength + this.outMacLength);
                }
                else {
                    this.sendBytes(encoded, 0, packetLength + this.outMacLength, 1);
                }
            }
            catch (Exception e) {
                if (e instanceof ProtocolException && ((ProtocolException)e).getCode() == 135) {
                    deferred = (ProtocolException)e;
                }
                else {
                    // Any other write failure closes the connection and raises 1000.
                    try {
                        this.closeConnection(false, false);
                    }
                    finally {
                        this.keyExchanging = false;
                    }
                    throw new ProtocolException(e, 1000, "Error sending packet: " + ProtocolException.messageOf(e));
                }
            }
            // Advanced for every packet handed to the socket, matching the count the peer uses
            // when checking MACs.
            ++this.outSequence;
            this.keyExchanging = false;
            // Only traffic after key exchange counts toward renegotiation.
            if (this.kexState == 4) {
                this.bytesSinceRekey += (long)packetLength;
            }
            if (deferred != null) {
                throw deferred;
            }
            MapSupport.notifyWaiters(this.lock);
        }
    }
    
    @Override
    void interrupt() {
        // Waits for a packet in progress and any readPacketUntil wait to end before interrupting,
        // unless an interrupt is already underway; when not connected nothing happens.
        if (!this.isConnected()) {
            return;
        }
        synchronized (this.lock) {
            if (!this.interrupting) {
                this.interrupting = true;
                while (this.keyExchanging || this.awaitingReply) {
                    this.waitForEvents();
                }
            }
            super.interrupt();
            this.interrupting = false;
            MapSupport.notifyWaiters(this.lock);
        }
    }
    
    protected WireBuffer readNextPacket() {
        synchronized (this.lock) {
            // Blocks until a deferred packet exists; the head is removed even if reading it fails,
            // so a bad entry cannot block the queue.
            while (this.pendingPackets.size() == 0) {
                this.waitForEvents();
                if (!this.isConnected()) {
                    throw new ProtocolException(1001, "Encountered error while waiting for packet: remote end disconnected.");
                }
            }
            WireBuffer packet;
            try {
                packet = (WireBuffer) this.pendingPackets.elementAt(0);
            }
            finally {
                this.pendingPackets.removeElementAt(0);
            }
            return packet;
        }
    }
    
    protected void sendDisconnect(final int reason, final String description) {
        this.logInfo("Disconnecting: [" + reason + "] " + description);
        // DISCONNECT payload: reason code, description and an empty language tag.
        final WireBuffer sshPacket = newSshPacket((byte)1);
        sshPacket.writeInt(reason);
        sshPacket.writeString(description);
        sshPacket.writeString("");
        this.sendPacketSimple(sshPacket);
    }
    
    protected void disconnectWithLog(final int reason, final String description) {
        // Sends first, then closes, so the peer can read the reason.
        this.sendDisconnect(reason, description);
        this.closeConnection(false, false);
    }
    
    protected boolean verifySignature(final Certificate certificate, final String algorithm, final byte[] signatureBlob, final byte[] signedData) {
        // Unless expectRawSignature is set, the blob holds an algorithm name and an inner
        // signature blob; a non-empty expected algorithm must equal that name or 1010 is thrown.
        final WireBuffer blobReader = new WireBuffer(signatureBlob);
        byte[] signature = null;
        if (this.expectRawSignature) {
            signature = signatureBlob;
        }
        else {
            final String blobAlgorithm = blobReader.readString();
            if (algorithm.length() > 0 && !algorithm.equals(blobAlgorithm)) {
                throw new ProtocolException(1010, "Cannot verify signature: found public key algorithm \"" + blobAlgorithm + "\" while parsing signature blob; " + "expected \"" + algorithm + "\".");
            }
            signature = blobReader.readBlob();
        }
        // SHA1 unless the algorithm names one of the RSA SHA-2 variants.
        String hashAlgorithm = "SHA1";
        if (algorithm.equals("rsa-sha2-256")) {
            hashAlgorithm = "SHA256";
        }
        else if (algorithm.equals("rsa-sha2-512")) {
            hashAlgorithm = "SHA512";
        }
        // Key type 3 is the EC case, as buildKeyParams treats it: the digest follows curve id 0, 1
        // or 2, and the two mpints of the inner blob are padded to the field size and joined,
        // giving the fixed-length form SignatureUtil receives.
        if (certificate.getKeyType() == 3) {
            final EcKeyParams ecParams = (EcKeyParams)KeyConverter.getEcParams(certificate);
            if (ecParams.curveId == 0) {
                hashAlgorithm = "SHA256";
            }
            else if (ecParams.curveId == 1) {
                hashAlgorithm = "SHA384";
            }
            else if (ecParams.curveId == 2) {
                hashAlgorithm = "SHA512";
            }
            final WireBuffer ecSignature = new WireBuffer(signature);
            final ByteQueue byteQueue = new ByteQueue();
            byteQueue.write(EcKeyParams.pad(ecSignature.readBlob(), ecParams.getFieldSize()));
            byteQueue.write(EcKeyParams.pad(ecSignature.readBlob(), ecParams.getFieldSize()));
            signature = byteQueue.toByteArray();
        }
        return SignatureUtil.verify(certificate, signature, signedData, hashAlgorithm);
    }
    
    /**
     * Strips the leading sign byte BigInteger adds when the top bit is set: 255 gives {0x00,0xFF},
     * returned as {0xFF}. Zero yields an empty array and null yields null.
     */
    private static byte[] toMpintBytes(final BigInteger bigInteger) {
        if (bigInteger == null) {
            return null;
        }
        byte[] bytes = bigInteger.toByteArray();
        if (bytes[0] == 0) {
            bytes = DataUtil.copyOf(bytes, 1, bytes.length - 1);
        }
        return bytes;
    }
    
    /**
     * Gathers a certificate's key material into the parameter object for its type: 1 RSA, 3 EC, 4
     * Edwards, anything else DSA. With publicOnly false a private key is required and null is
     * returned without one; an exception or wrong type from getPrivateKey counts as no private
     * key.
     */
    public static Object buildKeyParams(final Certificate certificate, final boolean publicOnly) {
        if (certificate.getKeyType() == 1) {
            RSAPrivateKey rsaPrivateKey = null;
            if (!publicOnly) {
                try {
                    rsaPrivateKey = (RSAPrivateKey)certificate.getPrivateKey();
                }
                catch (Exception ex) {}
                if (rsaPrivateKey == null) {
                    return null;
                }
            }
            final RSAPublicKey rsaPublicKey = (RSAPublicKey)certificate.getPublicKey();
            if (rsaPrivateKey == null && rsaPublicKey == null) {
                return null;
            }
            final RsaKeyParams rsaParams = new RsaKeyParams();
            if (rsaPublicKey != null) {
                rsaParams.modulus = toMpintBytes(rsaPublicKey.getModulus());
                rsaParams.publicExponent = toMpintBytes(rsaPublicKey.getPublicExponent());
            }
            // Private-key values win over the public ones; a CRT key also supplies the public
            // exponent, both primes and the CRT values.
            if (rsaPrivateKey != null) {
                rsaParams.modulus = toMpintBytes(rsaPrivateKey.getModulus());
                rsaParams.privateExponent = toMpintBytes(rsaPrivateKey.getPrivateExponent());
                if (rsaPrivateKey instanceof RSAPrivateCrtKey) {
                    final RSAPrivateCrtKey rsaPrivateCrtKey = (RSAPrivateCrtKey)rsaPrivateKey;
                    rsaParams.publicExponent = toMpintBytes(rsaPrivateCrtKey.getPublicExponent());
                    rsaParams.primeP = toMpintBytes(rsaPrivateCrtKey.getPrimeP());
                    rsaParams.primeQ = toMpintBytes(rsaPrivateCrtKey.getPrimeQ());
                    rsaParams.primeExponentP = toMpintBytes(rsaPrivateCrtKey.getPrimeExponentP());
                    rsaParams.primeExponentQ = toMpintBytes(rsaPrivateCrtKey.getPrimeExponentQ());
                    rsaParams.crtCoefficient = toMpintBytes(rsaPrivateCrtKey.getCrtCoefficient());
                }
            }
            return rsaParams;
        }
        if (certificate.getKeyType() == 3) {
            ECPrivateKey ecPrivateKey = null;
            if (!publicOnly) {
                try {
                    ecPrivateKey = (ECPrivateKey)certificate.getPrivateKey();
                }
                catch (Exception ex) {}
                if (ecPrivateKey == null) {
                    return null;
                }
            }
            final ECPublicKey ecPublicKey = (ECPublicKey)certificate.getPublicKey();
            if (ecPrivateKey == null && ecPublicKey == null) {
                return null;
            }
            return KeyConverter.fromEcKeys(ecPrivateKey, ecPublicKey);
        }
        else if (certificate.getKeyType() == 4) {
            java.security.interfaces.EdECPrivateKey edPrivateKey = null;
            if (!publicOnly) {
                try {
                    edPrivateKey = (java.security.interfaces.EdECPrivateKey)certificate.getPrivateKey();
                }
                catch (Exception ex) {}
                if (edPrivateKey == null) {
                    return null;
                }
            }
            final java.security.interfaces.EdECPublicKey edPublicKey = (java.security.interfaces.EdECPublicKey)certificate.getPublicKey();
            if (edPrivateKey == null && edPublicKey == null) {
                return null;
            }
            return KeyConverter.fromEdKeys(edPrivateKey, edPublicKey);
        }
        else {
            DSAPrivateKey dsaPrivateKey = null;
            if (!publicOnly) {
                try {
                    dsaPrivateKey = (DSAPrivateKey)certificate.getPrivateKey();
                }
                catch (Exception ex) {}
                if (dsaPrivateKey == null) {
                    return null;
                }
            }
            final DSAPublicKey dsaPublicKey = (DSAPublicKey)certificate.getPublicKey();
            if (dsaPrivateKey == null && dsaPublicKey == null) {
                return null;
            }
            final DsaKeyParams dsaParams = new DsaKeyParams();
            DSAParams params = null;
            // DSA domain parameters come from the public key when present, otherwise from the
            // private key.
            if (dsaPublicKey != null) {
                dsaParams.y = toMpintBytes(dsaPublicKey.getY());
                params = dsaPublicKey.getParams();
            }
            if (dsaPrivateKey != null) {
                dsaParams.x = toMpintBytes(dsaPrivateKey.getX());
                if (dsaPublicKey == null) {
                    params = dsaPrivateKey.getParams();
                }
            }
            if (params != null) {
                dsaParams.p = toMpintBytes(params.getP());
                dsaParams.g = toMpintBytes(params.getG());
                dsaParams.q = toMpintBytes(params.getQ());
            }
            return dsaParams;
        }
    }
    
    /**
     * Signs data with hostKey and appends an SSH signature: a 4-byte outer length, the signature
     * name and the signature blob; any failure becomes 1013.
     */
    protected void writeSignature(final WireBuffer packet, final byte[] data, String algorithm) {
        try {
            byte[] signature = null;
            String hashAlgName = "SHA1";
            // Certificate names map to the plain RSA name and digest: the ssh-rsa certificate form
            // signs with SHA1, the rsa-sha2 forms with SHA256 or SHA512.
            if (algorithm.equals("ssh-rsa-cert-v01@openssh.com")) {
                algorithm = "ssh-rsa";
            }
            else if (algorithm.equals("rsa-sha2-256-cert-v01@openssh.com") || algorithm.equals("rsa-sha2-256")) {
                hashAlgName = "SHA256";
                algorithm = "rsa-sha2-256";
            }
            else if (algorithm.equals("rsa-sha2-512-cert-v01@openssh.com") || algorithm.equals("rsa-sha2-512")) {
                hashAlgName = "SHA512";
                algorithm = "rsa-sha2-512";
            }
            String signatureName = "";
            // RSA and DSA keys use the requested name, falling back to ssh-rsa or ssh-dss when it
            // is empty; EC and Edwards keys take a name from their curve id, and for curve ids 3
            // and 4 the digest name stays as chosen above.
            if (this.hostKey.getKeyType() == 1) {
                signatureName = (DataUtil.isEmpty(algorithm) ? "ssh-rsa" : algorithm);
            }
            else if (this.hostKey.getKeyType() != 3 && this.hostKey.getKeyType() != 4) {
                signatureName = (DataUtil.isEmpty(algorithm) ? "ssh-dss" : algorithm);
            }
            else {
                EcKeyParams ecParams;
                if (this.hostKey.getKeyType() == 3) {
                    ecParams = (EcKeyParams)KeyConverter.getEcParams(this.hostKey);
                }
                else {
                    ecParams = (EcKeyParams)KeyConverter.getEdParams(this.hostKey);
                }
                if (ecParams.curveId == 0) {
                    signatureName = "ecdsa-sha2-nistp256";
                    hashAlgName = "SHA256";
                }
                else if (ecParams.curveId == 1) {
                    signatureName = "ecdsa-sha2-nistp384";
                    hashAlgName = "SHA384";
                }
                else if (ecParams.curveId == 2) {
                    signatureName = "ecdsa-sha2-nistp521";
                    hashAlgName = "SHA512";
                }
                else if (ecParams.curveId == 3) {
                    signatureName = "ssh-ed25519";
                }
                else if (ecParams.curveId == 4) {
                    signatureName = "ssh-ed448";
                }
            }
            signature = SignatureUtil.sign(this.hostKey, data, hashAlgName);
            // EC signatures come back as r followed by s of equal size; each half becomes an mpint
            // inside the inner blob.
            if (this.hostKey.getKeyType() == 3) {
                final WireBuffer ecSignature = new WireBuffer();
                final int half = signature.length / 2;
                ecSignature.writeBlob(MpintUtil.toMpint(DataUtil.copyOf(signature, 0, half)));
                ecSignature.writeBlob(MpintUtil.toMpint(DataUtil.copyOf(signature, half, half)));
                signature = ecSignature.toByteArray();
            }
            // Outer length = name bytes + signature bytes + 8 for the two 4-byte length prefixes:
            // "ssh-rsa" with a 256-byte signature gives 7+256+8=271. The name length counts chars,
            // which equals bytes for these ASCII names.
            packet.writeInt(signatureName.length() + signature.length + 8);
            packet.writeString(signatureName);
            packet.writeBlob(signature);
        }
        catch (Exception ex) {
            throw new ProtocolException(1013, "Cannot sign data: " + ProtocolException.messageOf(ex));
        }
    }
    
    /**
     * Sends one CHANNEL_DATA packet, charges its length against the peer's window, and pushes the
     * idle deadline forward by the channel timeout in timeUnitMillis units.
     */
    protected void sendDataPacket(final ChannelBase channelBase, final byte[] data, final int offset, final int length) {
        final WireBuffer sshPacket = newSshPacket((byte)94);
        sshPacket.writeInt(channelBase.getRemoteId());
        sshPacket.writeBlob(data, offset, length);
        this.sendPacketSimple(sshPacket);
        channelBase.consumeRemoteWindow(length);
        if (channelBase.getIdleTimeout() > 0) {
            channelBase.setIdleDeadline(System.currentTimeMillis() + channelBase.getIdleTimeout() * this.timeUnitMillis);
        }
    }
    
    /**
     * Sends the range in chunks sized by nextChunkSize from the remaining count and maxPacketSize,
     * waiting while the peer's window is 0; a disconnect or channel close during that wait gives
     * 1001. Each chunk is sent under the lock so window accounting and sending stay together.
     */
    protected void writeChannelBlockingRange(final ChannelBase channelBase, final byte[] data, final int offset, final int length) {
        int sent = 0;
        int chunk = 0;
        while (sent < length) {
            while (channelBase.getRemoteWindow() == 0L) {
                this.waitForEvents();
                if (!this.isConnected() || channelBase.isClosed()) {
                    throw new ProtocolException(1001, "Cannot send channel data: remote end disconnected before adjusting window.");
                }
            }
            synchronized (this.lock) {
                chunk = channelBase.nextChunkSize(length - sent, this.maxPacketSize);
                this.sendDataPacket(channelBase, data, offset + sent, chunk);
                sent += chunk;
            }
        }
    }
    
    protected void writeChannelBlocking(final ChannelBase channelBase, final byte[] data) {
        this.writeChannelBlockingRange(channelBase, data, 0, data.length);
    }
    
    protected void writeChannelNonBlocking(final ChannelBase channelBase, final byte[] data) {
        this.writeChannelNonBlockingRange(channelBase, data, 0, data.length);
    }
    
    /**
     * Non-blocking send that records progress in the channel's bytesSent and, when it must stop,
     * sets a flag for the reason and throws 135: 0x1 zero window (cleared in adjustChannelWindow),
     * 0x2 key exchange (cleared after NEWKEYS), 0x4 blocked socket (cleared from onWritable). A
     * channel that is not writable is refused at once.
     */
    protected void writeChannelNonBlockingRange(final ChannelBase channelBase, final byte[] data, final int offset, final int length) {
        channelBase.setBytesSent(0);
        if (!channelBase.isWritable()) {
            throw new ProtocolException(135, "The channel is blocked. Please try to send later.");
        }
        while (channelBase.getBytesSent() < length) {
            if (!this.isKeyExchangeDone()) {
                channelBase.setFlags(channelBase.getFlags() | 0x2);
                throw new ProtocolException(135, "The channel key-reexchange is started. Please try to send later.");
            }
            if (channelBase.getRemoteWindow() == 0L) {
                channelBase.setFlags(channelBase.getFlags() | 0x1);
                throw new ProtocolException(135, "The channel's remote window is 0. Please try to send later.");
            }
            final int chunk = channelBase.nextChunkSize(length - channelBase.getBytesSent(), this.maxPacketSize);
            final WireBuffer sshPacket = newSshPacket((byte)94);
            sshPacket.writeInt(channelBase.getRemoteId());
            sshPacket.writeBlob(data, offset + channelBase.getBytesSent(), chunk);
            try {
                this.sendPacket(sshPacket, false, true);
            }
            catch (ProtocolException ex) {
                if (ex.getCode() == 135) {
                    channelBase.consumeRemoteWindow(chunk);
                    channelBase.setBytesSent(channelBase.getBytesSent() + chunk);
                    channelBase.setFlags(channelBase.getFlags() | 0x4);
                }
                else {
                    // 1133 (rekey pending) and 1130 (earlier queued bytes still blocked) become
                    // 135 with the matching flag set.
                    if (ex.getCode() == 1133) {
                        channelBase.setFlags(channelBase.getFlags() | 0x2);
                        throw new ProtocolException(135, "Operation would block");
                    }
                    if (ex.getCode() == 1130) {
                        channelBase.setFlags(channelBase.getFlags() | 0x4);
                        throw new ProtocolException(135, "Operation would block.");
                    }
                }
                throw ex;
            }
            channelBase.consumeRemoteWindow(chunk);
            channelBase.setBytesSent(channelBase.getBytesSent() + chunk);
        }
    }
    
    /**
     * On would-block every channel is flagged 0x4 and the bytes past getBytesWritten are queued in
     * pendingOutput; the exception still propagates.
     */
    protected void writeRaw(final byte[] data, final int length) {
        try {
            this.writeNonBlocking(data, 0, length);
        }
        catch (ProtocolException ex) {
            if (ex.getCode() == 135) {
                final ValueSource keys = MapSupport.keys(this.channels);
                while (keys.isReady()) {
                    final ChannelBase channelBase = (ChannelBase)MapSupport.get(this.channels, keys.getValue());
                    channelBase.setFlags(channelBase.getFlags() | 0x4);
                }
                this.pendingOutput.append(data, this.getBytesWritten(), length - this.getBytesWritten());
            }
            throw ex;
        }
    }
    
    /**
     * Reads packets until one has a type in types, or takes the first packet when types is empty,
     * and returns it; packets of other types go to handlePacket and are not requeued even when it
     * declines them. awaitingReply is cleared and waiters woken on every exit.
     */
    protected WireBuffer readPacketUntil(final byte[] types) {
        this.awaitingReply = true;
        WireBuffer packet = null;
        synchronized (this.lock) {
            try {
                while (this.awaitingReply) {
                    packet = this.readNextPacket();
                    if (packet != null) {
                        for (int i = 0; i < types.length && this.awaitingReply; ++i) {
                            this.awaitingReply = (getPacketType(packet) != types[i]);
                        }
                        if (types.length == 0) {
                            this.awaitingReply = false;
                        }
                        if (this.awaitingReply) {
                            this.handlePacket(packet);
                        }
                    }
                }
            }
            finally {
                this.awaitingReply = false;
                MapSupport.notifyWaiters(this.lock);
            }
        }
        return packet;
    }
    
    protected WireBuffer newPacket(final byte type) {
        // Waits for one inbound packet of the given type.
        return this.readPacketUntil(new byte[] { type });
    }
    
    protected WireBuffer newPacketWithType(final WireBuffer packet, final byte type) {
        return this.sendAndWait(packet, new byte[] { type });
    }
    
    protected WireBuffer sendAndWait(final WireBuffer packet, final byte[] types) {
        // Sends and then waits, holding the lock across both steps.
        synchronized (this.lock) {
            this.sendPacketSimple(packet);
            return this.readPacketUntil(types);
        }
    }
    
    /**
     * Starts a connection: clears sequence numbers, ciphers, MACs, compression, read state, DH
     * values, ids, channels and deferred packets, uses 8-byte blocks until keys exist, then starts
     * reading, exchanges identification lines and runs the first key exchange, returning only once
     * it completes or throws.
     */
    protected void resetConnectionState() {
        this.sessionActive = false;
        if (Constants.fipsMode) {
            this.logInfo("Using FIPS compliant API (BCFIPS provider).");
        }
        this.outSequence = 0;
        this.inSequence = 0;
        this.outCipher = null;
        this.inCipher = null;
        this.headerKeyOut = null;
        this.headerKeyIn = null;
        this.outHmac = null;
        this.inHmac = null;
        this.inEncryptThenMac = false;
        this.outEncryptThenMac = false;
        this.outMacLength = 0;
        this.inMacLength = 0;
        this.inMacIndex = 0;
        this.outCompressBuf = EMPTY_BYTES;
        this.inDecompressBuf = EMPTY_BYTES;
        this.inMacBytes = EMPTY_BYTES;
        this.outCompressor = null;
        this.inDecompressor = null;
        this.outCompressStarted = false;
        this.inDecompressStarted = false;
        this.readState = 0;
        this.inPacketLength = 0;
        this.inBytesRead = 0;
        this.inDecrypted = 0;
        this.outBlockSize = 8;
        this.inBlockSize = 8;
        this.dhPrime = null;
        this.dhGenerator = null;
        this.dhPrivate = null;
        this.kexE = null;
        this.kexF = null;
        this.sharedSecret = null;
        this.kexHash = new AeadCipher();
        this.exchangeHash = null;
        this.sessionId = null;
        this.clientIdString = "";
        this.serverIdString = "";
        this.clientKexInit = null;
        this.serverKexInit = null;
        this.hostKeyBlob = null;
        this.nextChannelId = 0;
        this.channels.clear();
        this.pendingPackets.clear();
        this.kexCount = 0;
        this.serverSigAlgs = "";
        this.extInfoClient = false;
        this.startReading();
        this.exchangeVersions();
        this.startKeyExchange();
    }
    
    /**
     * Sends the local line, then reads lines of up to 1024 chars until one starts with "SSH-" or
     * the gathered text reaches 65536 chars. Earlier lines, joined with CRLF, are kept in front of
     * the version line as the remote banner. A line failing sshVersionPattern throws 1002 when
     * failOnBadVersion is set, otherwise it is only reported. Binary framing follows.
     */
    protected void exchangeVersions() {
        this.setLocalIdString(this.localVersion);
        this.logInfo("Sending local version: \"" + this.localVersion + "\".");
        this.writeLine(this.localVersion);
        String precedingLines = "";
        String line;
        String banner;
        while (true) {
            line = this.readLine(1024);
            banner = precedingLines + line;
            if (line.startsWith("SSH-") || banner.length() >= 65536) {
                break;
            }
            precedingLines = banner + "\r\n";
        }
        if (!matchesAny(line, this.sshVersionPattern)) {
            final ProtocolException ex = new ProtocolException(1002, "Unrecognized remote SSH version string format: " + line);
            if (this.failOnBadVersion) {
                throw ex;
            }
            this.fireError(ex);
        }
        this.logInfo("Read remote version string: \"" + line + "\".");
        this.setRemoteBanner(banner);
        this.setSingleLineMode(false);
        this.setEolBytes(EMPTY_BYTES);
    }
    
    /**
     * Builds and sends KEXINIT: 16 random cookie bytes, kex list, host key list, then cipher, MAC
     * and compression lists each written twice (one per direction), two empty language lists, a
     * false guess flag and a zero reserved word. ext-info-c is added for a client with
     * sendExtInfo; the strict-kex marker for this side's role is added only on the first exchange
     * when useStrictKex is non-zero.
     */
    protected void sendAlgorithmList() {
        this.logInfo("Preparing algorithm negotiation.");
        final String kexAlgorithms = this.getKexAlgorithmsWithGss() + (this.isClient() && this.sendExtInfo ? ",ext-info-c" : "");
        String offeredKexAlgorithms = (this.kexCount != 0 || this.useStrictKex == 0)?kexAlgorithms:kexAlgorithms + (this.isClient() ? (",kex-strict-c-" + "v00@openssh.com") : (",kex-strict-s-" + "v00@openssh.com"));
        final String hostKeyAlgorithms = this.getHostKeyAlgorithms();
        final String encryptionAlgorithms = this.getEncryptionAlgorithms();
        final String macAlgorithms = this.getMacAlgorithms();
        final WireBuffer sshPacket = newSshPacket((byte)20);
        sshPacket.writeRandom(16);
        sshPacket.writeString(offeredKexAlgorithms);
        sshPacket.writeString(hostKeyAlgorithms);
        sshPacket.writeString(encryptionAlgorithms);
        sshPacket.writeString(encryptionAlgorithms);
        sshPacket.writeString(macAlgorithms);
        sshPacket.writeString(macAlgorithms);
        sshPacket.writeString(DataUtil.join(this.compressionAlgs, ","));
        sshPacket.writeString(DataUtil.join(this.compressionAlgs, ","));
        sshPacket.writeString("");
        sshPacket.writeString("");
        sshPacket.writeBoolean(false);
        sshPacket.writeBlob(EMPTY_BYTES);
        // The payload from the type byte on is kept for the exchange hash.
        this.setLocalKexInit(sshPacket.getBytesFrom(5));
        this.kexState = 0;
        this.logInfo("Sending local enabled algorithm list.");
        this.logAlgorithms(true, DataUtil.split(offeredKexAlgorithms, ",", true), DataUtil.split(hostKeyAlgorithms, ",", true), DataUtil.split(encryptionAlgorithms, ",", true), DataUtil.split(macAlgorithms, ",", true), this.compressionAlgs);
        // Sent as a kex packet so it passes the gate that holds ordinary traffic until kex
        // completes.
        this.sendPacketFlag(sshPacket, true);
    }
    
    /**
     * Receives the public value g^x mod p computed from dhPrivate.
     */
    public abstract void setDhPublicValue(final BigInteger value);
    
    public abstract void setLocalIdString(final String idString);
    
    public abstract void setRemoteBanner(final String banner);
    
    public abstract void setLocalKexInit(final byte[] kexInit);
    
    public abstract void setRemoteKexInit(final byte[] kexInit);
    
    public abstract void prepareExchangeData();
    
    public void setHostKeyBlob(final byte[] hostKeyBlob) {
        this.hostKeyBlob = hostKeyBlob;
    }
    
    public BigInteger getDhPrime() {
        return this.kexE;
    }
    
    public BigInteger getDhPrivateOut() {
        return this.kexF;
    }
    
    public void setDhPrivateHex(final String hex) {
        // Parses hex; setDhPrivate then needs dhGenerator and dhPrime already set by initDhGroup.
        this.setDhPrivate(new BigInteger(hex, 16));
    }
    
    public String getDhPrivateHex() {
        return (this.dhPrivate != null) ? this.dhPrivate.toString(16) : "";
    }
    
    /**
     * Picks prime, generator 2 and the exchange-hash digest from keyExchangeAlgorithm, then makes
     * a fresh key pair and passes its public half to setDhPublicValue. Fixed groups use the
     * constant prime for each name with its stated bit size; generation failures become 1006.
     */
    public void initDhGroup() {
        int primeBits = 0;
        try {
            if (this.keyExchangeAlgorithm.equals(AlgorithmNames.DH_GROUP1_SHA1)) {
                this.dhPrime = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF", 16);
                this.dhGenerator = new BigInteger("2", 10);
                primeBits = 1024;
                this.kexHash.setHashAlgorithm("SHA1");
            }
            else if (this.keyExchangeAlgorithm.equals(AlgorithmNames.DH_GROUP14_SHA1) || this.keyExchangeAlgorithm.equals(AlgorithmNames.GSS_GROUP14_SHA1)) {
                this.dhPrime = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AACAA68FFFFFFFFFFFFFFFF", 16);
                this.dhGenerator = new BigInteger("2", 10);
                primeBits = 2048;
                this.kexHash.setHashAlgorithm("SHA1");
            }
            else if (this.keyExchangeAlgorithm.equals(AlgorithmNames.DH_GROUP14_SHA256) || this.keyExchangeAlgorithm.equals(AlgorithmNames.GSS_GROUP14_SHA256)) {
                this.dhPrime = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AACAA68FFFFFFFFFFFFFFFF", 16);
                this.dhGenerator = new BigInteger("2", 10);
                primeBits = 2048;
                this.kexHash.setHashAlgorithm("SHA256");
            }
            else if (this.keyExchangeAlgorithm.equals(AlgorithmNames.DH_GROUP16_SHA512) || this.keyExchangeAlgorithm.equals(AlgorithmNames.GSS_GROUP16_SHA512)) {
                this.dhPrime = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AAAC42DAD33170D04507A33A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864D87602733EC86A64521F2B18177B200CBBE117577A615D6C770988C0BAD946E208E24FA074E5AB3143DB5BFCE0FD108E4B82D120A92108011A723C12A787E6D788719A10BDBA5B2699C327186AF4E23C1A946834B6150BDA2583E9CA2AD44CE8DBBBC2DB04DE8EF92E8EFC141FBECAA6287C59474E6BC05D99B2964FA090C3A2233BA186515BE7ED1F612970CEE2D7AFB81BDD762170481CD0069127D5B05AA993B4EA988D8FDDC186FFB7DC90A6C08F4DF435C934063199FFFFFFFFFFFFFFFF", 16);
                this.dhGenerator = new BigInteger("2", 10);
                primeBits = 4096;
                this.kexHash.setHashAlgorithm("SHA512");
            }
            else if (this.keyExchangeAlgorithm.equals(AlgorithmNames.DH_GROUP18_SHA512)) {
                this.dhPrime = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AAAC42DAD33170D04507A33A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864D87602733EC86A64521F2B18177B200CBBE117577A615D6C770988C0BAD946E208E24FA074E5AB3143DB5BFCE0FD108E4B82D120A92108011A723C12A787E6D788719A10BDBA5B2699C327186AF4E23C1A946834B6150BDA2583E9CA2AD44CE8DBBBC2DB04DE8EF92E8EFC141FBECAA6287C59474E6BC05D99B2964FA090C3A2233BA186515BE7ED1F612970CEE2D7AFB81BDD762170481CD0069127D5B05AA993B4EA988D8FDDC186FFB7DC90A6C08F4DF435C93402849236C3FAB4D27C7026C1D4DCB2602646DEC9751E763DBA37BDF8FF9406AD9E530EE5DB382F413001AEB06A53ED9027D831179727B0865A8918DA3EDBEBCF9B14ED44CE6CBACED4BB1BDB7F1447E6CC254B332051512BD7AF426FB8F401378CD2BF5983CA01C64B92ECF032EA15D1721D03F482D7CE6E74FEF6D55E702F46980C82B5A84031900B1C9E59E7C97FBEC7E8F323A97A7E36CC88BE0F1D45B7FF585AC54BD407B22B4154AACC8F6D7EBF48E1D814CC5ED20F8037E0A79715EEF29BE32806A1D58BB7C5DA76F550AA3D8A1FBFF0EB19CCB1A313D55CDA56C9EC2EF29632387FE8D76E3C0468043E8F663F4860EE12BF2D5B0B7474D6E694F91E6DBE115974A3926F12FEE5E438777CB6A932DF8CD8BEC4D073B931BA3BC832B68D9DD300741FA7BF8AFC47ED2576F6936BA424663AAB639C5AE4F5683423B4742BF1C978238F16CBE39D652DE3FDB8BEFC848AD922222E04A4037C0713EB57A81A23F0C73473FC646CEA306B4BCBC8862F8385DDFA9D4B7FA2C087E879683303ED5BDD3A062B3CF5B3A278A66D2A13F83F44F82DDF310EE074AB6A364597E899A0255DC164F31CC50846851DF9AB48195DED7EA1B1D510BD7EE74D73FAF36BC31ECFA268359046F4EB879F924009438B481C6CD7889A002ED5EE382BC9190DA6FC026E479558E4475677E9AA9E3050E2765694DFC81F56E880B96E7160C980DD98EDD3DFFFFFFFFFFFFFFFFF", 16);
                this.dhGenerator = new BigInteger("2", 10);
                primeBits = 8192;
                this.kexHash.setHashAlgorithm("SHA512");
            }
            else if (this.keyExchangeAlgorithm.equals(AlgorithmNames.DH_GEX_SHA1) || this.keyExchangeAlgorithm.equals(AlgorithmNames.DH_GEX_SHA256) || this.keyExchangeAlgorithm.equals(AlgorithmNames.GSS_GEX_SHA1)) {
                // Group exchange takes the first prime whose GEX_PRIME_SIZES entry is at least
                // dhPreferredBits; if none is, the first entry is used when the preference is
                // below 1024 and the last otherwise. The bit size then comes from the chosen prime
                // itself.
                int length = -1;
                for (int i = 0; i < AlgorithmNames.GEX_PRIME_SIZES.length; ++i) {
                    if (AlgorithmNames.GEX_PRIME_SIZES[i] >= this.dhPreferredBits) {
                        length = i;
                        break;
                    }
                }
                if (length < 0) {
                    if (this.dhPreferredBits < 1024) {
                        length = 0;
                    }
                    else {
                        length = AlgorithmNames.GEX_PRIME_SIZES.length - 1;
                    }
                }
                this.dhPrime = new BigInteger(AlgorithmNames.GEX_PRIMES[length], 16);
                this.dhGenerator = new BigInteger("2", 10);
                primeBits = this.dhPrime.bitLength();
                try {
                    if (this.keyExchangeAlgorithm.equals(AlgorithmNames.DH_GEX_SHA256)) {
                        this.kexHash.setHashAlgorithm("SHA256");
                    }
                    else {
                        this.kexHash.setHashAlgorithm("SHA1");
                    }
                }
                catch (CryptoException ex) {
                    throw new ProtocolException(1034, "Cannot set diffie-hellman group: " + ProtocolException.messageOf(ex));
                }
            }
            final BigInteger[] keyPair = AeadCipher.generateKeyPair(this.dhGenerator, this.dhPrime, primeBits);
            this.dhPrivate = keyPair[0];
            this.setDhPublicValue(keyPair[1]);
        }
        catch (CryptoException ex) {
            throw new ProtocolException(1006, "Cannot generate X: " + ProtocolException.messageOf(ex));
        }
    }
    
    /**
     * Replaces the private exponent and recomputes the public value g^x mod p.
     */
    public void setDhPrivate(final BigInteger dhPrivate) {
        this.dhPrivate = dhPrivate;
        this.setDhPublicValue(this.dhGenerator.modPow(this.dhPrivate, this.dhPrime));
    }
    
    /**
     * Parses the peer's KEXINIT, stored whole for the exchange hash, skips its 16-byte cookie, and
     * negotiates each category through pickCommonAlgorithm; a category without a common entry
     * throws 1003.
     */
    protected void readAlgorithmList(final WireBuffer packet) {
        this.logInfo("Reading remote enabled algorithm list.");
        this.setRemoteKexInit(packet.toByteArray());
        packet.skip(16);
        final String[] kexAlgs = DataUtil.tokenize(packet.readString(), ",");
        final String[] hostKeyAlgs = DataUtil.tokenize(packet.readString(), ",");
        final String[] clientCiphers = DataUtil.tokenize(packet.readString(), ",");
        final String[] serverCiphers = DataUtil.tokenize(packet.readString(), ",");
        final String[] clientMacs = DataUtil.tokenize(packet.readString(), ",");
        final String[] serverMacs = DataUtil.tokenize(packet.readString(), ",");
        final String[] clientCompressions = DataUtil.tokenize(packet.readString(), ",");
        final String[] serverCompressions = DataUtil.tokenize(packet.readString(), ",");
        this.logAlgorithms(false, kexAlgs, hostKeyAlgs, clientCiphers, clientMacs, clientCompressions);
        this.extInfoClient = DataUtil.contains(kexAlgs, "ext-info-c");
        this.keyExchangeAlgorithm = this.negotiateAlgorithm(DataUtil.tokenize(this.getKexAlgorithmsWithGss(), ","), kexAlgs, "key exchange");
        this.hostKeyAlgorithm = this.negotiateAlgorithm(this.getHostKeyAlgorithmArray(), hostKeyAlgs, "server host key");
        this.clientCipher = this.negotiateAlgorithm(this.getEncryptionAlgorithmArray(), clientCiphers, "client encryption");
        this.serverCipher = this.negotiateAlgorithm(this.getEncryptionAlgorithmArray(), serverCiphers, "server encryption");
        // AEAD ciphers carry their own tag, so that direction's MAC is fixed to "none" instead of
        // negotiated.
        if (this.isAeadCipher(this.clientCipher)) {
            this.clientMacAlg = "none";
        }
        else {
            this.clientMacAlg = this.negotiateAlgorithm(this.getMacAlgorithmArray(), clientMacs, "client MAC");
        }
        if (this.isAeadCipher(this.serverCipher)) {
            this.serverMacAlg = "none";
        }
        else {
            this.serverMacAlg = this.negotiateAlgorithm(this.getMacAlgorithmArray(), serverMacs, "server MAC");
        }
        this.clientCompressionAlg = this.negotiateAlgorithm(this.compressionAlgs, clientCompressions, "client compression");
        this.serverCompressionAlg = this.negotiateAlgorithm(this.compressionAlgs, serverCompressions, "server compression");
        // Strict kex is decided only on the first exchange: the peer must list the marker for the
        // opposite role.
        if (this.kexCount == 0 && this.useStrictKex != 0) {
            this.strictKexSupported = DataUtil.contains(kexAlgs, this.isClient() ? ("kex-strict-s-" + "v00@openssh.com") : ("kex-strict-c-" + "v00@openssh.com"));
            if (this.strictKexSupported) {
                this.logInfo("Remote host supports strict kex.");
            }
            else {
                this.logInfo("Remote host does not support strict kex.");
                // Mode 2 refuses, for the direction the peer sends in, chacha20-poly1305 and the
                // listed EtM MACs; mode 3 refuses any peer without strict kex.
                if (this.useStrictKex == 2) {
                    final String cipher = this.isClient() ? this.serverCipher : this.clientCipher;
                    final String macAlg = this.isClient() ? this.serverMacAlg : this.clientMacAlg;
                    if (cipher.equals("chacha20-poly1305@openssh.com")) {
                        throw new ProtocolException(1001, "Remote host does not support strict kex and the selected encryption algorithm '" + cipher + "' is not allowed by the current UseStrictKeyExchange setting.");
                    }
                    if (macAlg.equals("umac-64-etm@openssh.com") || macAlg.equals("umac-128-etm@openssh.com") || macAlg.equals("hmac-sha2-256-etm@openssh.com") || macAlg.equals("hmac-sha2-512-etm@openssh.com") || macAlg.equals("hmac-sha2-256-96-etm@openssh.com") || macAlg.equals("hmac-sha2-512-96-etm@openssh.com")) {
                        throw new ProtocolException(1001, "Remote host does not support strict kex and the selected MAC algorithm '" + macAlg + "' is not allowed by the current UseStrictKeyExchange setting.");
                    }
                }
                else if (this.useStrictKex == 3) {
                    throw new ProtocolException(1001, "Remote host does not support strict kex.");
                }
            }
        }
        // The two language lists are read and ignored.
        packet.readString();
        packet.readString();
        this.kexGuessWrong = false;
        // A true guess flag with a first-choice kex or host key algorithm differing from the
        // negotiated one marks the guessed packet wrong.
        if (packet.readBoolean() && (!DataUtil.equalsIgnoreCase(this.keyExchangeAlgorithm, kexAlgs[0]) || !DataUtil.equalsIgnoreCase(this.hostKeyAlgorithm, hostKeyAlgs[0]))) {
            this.kexGuessWrong = true;
        }
        this.logInfo("Algorithm negotiation complete.");
    }
    
    public void setSendLocalKeysAfterRemote(final boolean sendLocalKeysAfterRemote) {
        this.sendLocalKeysAfterRemote = sendLocalKeysAfterRemote;
    }
    
    public boolean isSendLocalKeysAfterRemote() {
        return this.sendLocalKeysAfterRemote;
    }
    
    public void setRekeyThreshold(final long rekeyThreshold) {
        this.rekeyThreshold = rekeyThreshold;
    }
    
    public long getRekeyThreshold() {
        return this.rekeyThreshold;
    }
    
    /**
     * Sends KEXINIT, enables reading so inbound processing can advance kexState, and waits on the
     * lock until it reaches 4; a disconnect throws 1001.
     */
    protected void startKeyExchange() {
        if (!this.isConnected()) {
            throw new ProtocolException(1001, "Action impossible while not connected.");
        }
        synchronized (this.lock) {
            this.logInfo("Beginning key exchange.");
            this.sendAlgorithmList();
            this.setReadEnabled(true);
            while (this.kexState != 4) {
                if (!this.isConnected()) {
                    throw new ProtocolException(1001, "Other end disconnected during key negotiation.");
                }
                this.waitForEvents();
            }
        }
    }
    
    /**
     * Drops text before the first "SSH-" found case-insensitively: "hello\r\nSSH-2.0-x" becomes
     * "SSH-2.0-x"; text starting with it or lacking it comes back unchanged.
     */
    private String stripPrefixBeforeSsh(String substring) {
        final int index = substring.toUpperCase().indexOf("SSH-");
        if (index > 0) {
            substring = substring.substring(index);
        }
        return substring;
    }
    
    /**
     * Hashes both identification strings, both KEXINIT payloads, the host key blob (empty for GSS
     * kex without one) and the algorithm values: group exchange adds sizes, p, g, e, f and K; ECDH
     * and curve methods add both public points and K; fixed groups add e, f and K.
     * prepareExchangeData runs first so the subclass can fill these fields.
     */
    protected void computeExchangeHash() {
        this.prepareExchangeData();
        final WireBuffer hashInput = new WireBuffer();
        hashInput.writeString(this.stripPrefixBeforeSsh(this.clientIdString));
        hashInput.writeString(this.stripPrefixBeforeSsh(this.serverIdString));
        hashInput.writeBlob(this.clientKexInit);
        hashInput.writeBlob(this.serverKexInit);
        if (AlgorithmNames.isGss(this.keyExchangeAlgorithm) && this.hostKeyBlob == null) {
            hashInput.writeBlob(EMPTY_BYTES);
        }
        else {
            hashInput.writeBlob(this.hostKeyBlob);
        }
        if (AlgorithmNames.isGroupExchange(this.keyExchangeAlgorithm)) {
            // Min and max are hashed only for the variable-size request.
            if (!this.gexFixedSize) {
                hashInput.writeInt(this.dhMinBits);
            }
            hashInput.writeInt(this.dhPreferredBits);
            if (!this.gexFixedSize) {
                hashInput.writeInt(this.dhMaxBits);
            }
            // BigInteger.toByteArray is two's complement with a sign byte when needed, which
            // matches the mpint encoding.
            hashInput.writeBlob(this.dhPrime.toByteArray());
            hashInput.writeBlob(this.dhGenerator.toByteArray());
            hashInput.writeBlob(this.kexE.toByteArray());
            hashInput.writeBlob(this.kexF.toByteArray());
            hashInput.writeBlob(this.sharedSecret.toByteArray());
        }
        else if (AlgorithmNames.isEcdh(this.keyExchangeAlgorithm) || AlgorithmNames.isCurve(this.keyExchangeAlgorithm)) {
            hashInput.writeBlob(this.ecdhClientPublic);
            hashInput.writeBlob(this.ecdhServerPublic);
            hashInput.writeBlob(this.sharedSecret.toByteArray());
        }
        else {
            hashInput.writeBlob(this.kexE.toByteArray());
            hashInput.writeBlob(this.kexF.toByteArray());
            hashInput.writeBlob(this.sharedSecret.toByteArray());
        }
        try {
            this.exchangeHash = this.kexHash.hash(hashInput.toByteArray());
        }
        catch (CryptoException ex) {
            throw new ProtocolException(1011, "Failed to generate exchange hash: " + ProtocolException.messageOf(ex));
        }
        // The first exchange hash becomes the session id and stays through later rekeys.
        if (this.sessionId == null) {
            this.sessionId = this.exchangeHash;
        }
    }
    
    public byte[] getExchangeHash() {
        // Computed on first use when no key exchange has produced one yet.
        if (this.exchangeHash == null) {
            this.computeExchangeHash();
        }
        return this.exchangeHash;
    }
    
    public byte[] getSessionId() {
        if (this.sessionId == null) {
            this.computeExchangeHash();
        }
        return this.sessionId;
    }
    
    /**
     * Derives IVs, keys and MAC keys with letters A to F: A, C and E for client to server, B, D
     * and F for server to client; MAC keys are skipped for AEAD ciphers. Lengths come from
     * CipherInfo.
     */
    protected void deriveKeys() {
        this.ivClientToServer = this.deriveKeyBytes('A', CipherInfo.getIvLength(this.clientCipher));
        this.keyClientToServer = this.deriveKeyBytes('C', CipherInfo.getKeyLength(this.clientCipher));
        if (!this.isAeadCipher(this.clientCipher)) {
            this.macKeyClientToServer = this.deriveKeyBytes('E', CipherInfo.getMacKeyLength(this.clientMacAlg, this.useBugCompatibleHmac));
        }
        this.ivServerToClient = this.deriveKeyBytes('B', CipherInfo.getIvLength(this.serverCipher));
        this.keyServerToClient = this.deriveKeyBytes('D', CipherInfo.getKeyLength(this.serverCipher));
        if (!this.isAeadCipher(this.serverCipher)) {
            this.macKeyServerToClient = this.deriveKeyBytes('F', CipherInfo.getMacKeyLength(this.serverMacAlg, this.useBugCompatibleHmac));
        }
    }
    
    /**
     * First block HASH(K || H || letter || session_id), extended by HASH(K || H || key so far)
     * until keyLength bytes exist. With a 32-byte digest and keyLength 64, the first hash fills
     * bytes 0-31 and one extension fills 32-63; keyLength 20 just takes the first 20 bytes. K is
     * written length-prefixed, H and the letter raw.
     */
    public byte[] deriveKeyBytes(final char letter, final int keyLength) throws ProtocolException {
        try {
            final byte[] key = new byte[keyLength];
            final byte[] exchangeHash = this.getExchangeHash();
            final byte[] secret = this.sharedSecret.toByteArray();
            final WireBuffer hashInput = new WireBuffer();
            hashInput.writeBlob(secret);
            hashInput.writeRaw(exchangeHash);
            hashInput.writeByte((byte)letter);
            hashInput.writeRaw(this.sessionId);
            byte[] digest = this.kexHash.hash(hashInput.toByteArray());
            int length = Math.min(digest.length, keyLength);
            System.arraycopy(digest, 0, key, 0, length);
            while (length < key.length) {
                final WireBuffer moreInput = new WireBuffer();
                moreInput.writeBlob(secret);
                moreInput.writeRaw(exchangeHash);
                moreInput.writeRaw(key, 0, length);
                digest = this.kexHash.hash(moreInput.toByteArray());
                System.arraycopy(digest, 0, key, length, Math.min(keyLength - length, digest.length));
                length += digest.length;
            }
            return key;
        }
        catch (CryptoException ex) {
            throw new ProtocolException(1012, "Failed to calculate key '" + letter + "': " + ProtocolException.messageOf(ex));
        }
    }
    
    protected abstract void activateOutKeys() throws ProtocolException;
    
    /**
     * Installs outbound cipher, MAC and compression from negotiated names and derived material;
     * under strict kex the sequence number restarts at 0.
     */
    protected void setupOutKeys(final String cipher, final byte[] iv, final byte[] key, final String macAlg, final byte[] macKey, final String compression) throws ProtocolException {
        try {
            if (this.strictKexSupported) {
                this.outSequence = 0;
            }
            this.outNonce = null;
            this.initCipher(cipher, false, key, iv);
            // Block size from the bit size of the cipher id.
            this.outBlockSize = AeadCipher.blockSizeBits(this.outCipher.getAlgorithmId()) / 8;
            // arcfour128 and arcfour256 discard their first 1536 keystream bytes.
            if (cipher.equals("arcfour128") || cipher.equals("arcfour256")) {
                try {
                    this.outCipher.encrypt(new byte[1536], 0, 1536, false);
                }
                catch (Exception ex) {}
            }
            if (macAlg.equals("none")) {
                this.outHmac = null;
                this.outMacLength = 0;
            }
            else {
                final String[] macParts = DataUtil.tokenize(macAlg, "-");
                String macName = DataUtil.joinRange("", macParts, 0, 2);
                if (macName.equals("hmacsha2")) {
                    if (macParts.length >= 3 && !macParts[2].equals("256")) {
                        macName = "hmacsha" + macParts[2];
                    }
                    else {
                        macName = "hmacsha256";
                    }
                }
                this.outEncryptThenMac = macParts[macParts.length - 1].equals("etm@openssh.com");
                this.outHmac = null;
                this.outUmac = null;
                // UMAC length comes from the name, 64 bits for umac64 and 128 otherwise; HMAC uses
                // the engine's size. Any name containing "-96" is cut to 96 bits, and the final
                // division converts to bytes, e.g. 96 to 12 and 128 to 16. UMAC is refused in FIPS
                // mode.
                if (macName.startsWith("umac")) {
                    if (Constants.fipsMode) {
                        throw new CryptoException("UMAC algorithm is not supported in FIPS compliant mode.");
                    }
                    this.outMacLength = (macName.startsWith("umac64") ? 64 : 128);
                    (this.outUmac = new AeadCipher()).initUmac(macKey, this.outMacLength);
                }
                else {
                    this.outHmac = new AeadCipher();
                    this.outHmac.initMac(macName, macKey);
                    this.outMacLength = 8 * this.outHmac.getMacSize();
                }
                if (macAlg.indexOf("-96") > -1) {
                    this.outMacLength = 96;
                }
                this.outMacLength /= 8;
            }
            // Only "zlib" compresses from now on; every other name, the delayed form included,
            // leaves compression off until enableCompression.
            if (compression.equals("zlib")) {
                this.outCompressor = new ZlibDeflater();
                this.outCompressBuf = new byte[65536];
            }
            else {
                this.outCompressor = null;
                this.outCompressBuf = null;
            }
            this.outCompressStarted = false;
        }
        catch (CryptoException ex) {
            throw new ProtocolException(1006, "Error calculating encryption keyset: " + ProtocolException.messageOf(ex));
        }
    }
    
    /**
     * Creates the direction's cipher: GCM names keep a copy of the IV as nonce; chacha20-poly1305
     * splits a 64-byte key into a 32-byte payload key and a 32-byte header key, nonce from the
     * sequence number; -ctr names keep the counter in the nonce for cryptBlocks; other names use
     * the IV directly after stripping -cbc and collapsing aes and arcfour variants: "aes256-ctr"
     * gives "aes", "3des-cbc" gives "3des".
     */
    protected void initCipher(final String cipher, final boolean inbound, final byte[] key, final byte[] iv) throws CryptoException {
        if (inbound) {
            this.inCipher = new AeadCipher();
        }
        else {
            this.outCipher = new AeadCipher();
        }
        if ((cipher.endsWith("-gcm@openssh.com") && cipher.startsWith("aes")) || (cipher.endsWith("_GCM") && cipher.startsWith("AEAD_AES_"))) {
            if (inbound) {
                this.inNonce = iv.clone();
                this.inCipher.init("aes-gcm", key, iv, true, 1, 1);
            }
            else {
                this.outNonce = iv.clone();
                this.outCipher.init("aes-gcm", key, iv, false, 1, 1);
            }
        }
        else if (cipher.toLowerCase().equals("chacha20-poly1305@openssh.com")) {
            // FIPS mode refuses chacha20-poly1305 with 702.
            if (Constants.fipsMode) {
                throw new ProtocolException(702, "Could not create symmetric algorithm: " + cipher + ". Not supported in FIPS mode.");
            }
            final byte[] chachaKey = new byte[32];
            System.arraycopy(key, 0, chachaKey, 0, 32);
            if (inbound) {
                this.inNonce = DataUtil.longToBytes((long)(this.inSequence & ~0));
                this.inCipher.init("chacha20-poly1305", chachaKey, iv, true, 1, 1);
                this.headerKeyIn = DataUtil.copyOf(key, 32, 32);
            }
            else {
                this.outNonce = DataUtil.longToBytes((long)(this.outSequence & ~0));
                this.outCipher.init("chacha20-poly1305", chachaKey, iv, false, 1, 1);
                this.headerKeyOut = DataUtil.copyOf(key, 32, 32);
            }
        }
        else {
            String baseName = cipher;
            if (baseName.endsWith("-ctr")) {
                baseName = baseName.substring(0, baseName.length() - 4);
                if (baseName.startsWith("aes")) {
                    baseName = "aes";
                }
                if (inbound) {
                    this.inNonce = iv.clone();
                    this.inCipher.init(baseName, key, Constants.EMPTY_BYTES, false, 2, 1);
                }
                else {
                    this.outNonce = iv.clone();
                    this.outCipher.init(baseName, key, Constants.EMPTY_BYTES, false, 2, 1);
                }
            }
            else {
                if (baseName.endsWith("-cbc")) {
                    baseName = baseName.substring(0, baseName.length() - 4);
                }
                if (baseName.startsWith("aes")) {
                    baseName = "aes";
                }
                if (baseName.startsWith("arcfour")) {
                    baseName = "arcfour";
                }
                if (inbound) {
                    this.inNonce = null;
                    this.inCipher.init(baseName, key, iv, true, 1, 1);
                }
                else {
                    this.outNonce = null;
                    this.outCipher.init(baseName, key, iv, false, 1, 1);
                }
            }
        }
    }
    
    protected abstract void activateInKeys() throws ProtocolException;
    
    /**
     * Inbound counterpart of setupOutKeys, with the same name parsing and length rules, plus the
     * receive buffer for MAC bytes.
     */
    protected void setupInKeys(final String cipher, final byte[] iv, final byte[] key, final String macAlg, final byte[] macKey, final String compression) throws ProtocolException {
        try {
            if (this.strictKexSupported) {
                this.inSequence = 0;
            }
            this.inNonce = null;
            this.initCipher(cipher, true, key, iv);
            this.inBlockSize = AeadCipher.blockSizeBits(this.inCipher.getAlgorithmId()) / 8;
            if (cipher.equals("arcfour128") || cipher.equals("arcfour256")) {
                try {
                    this.inCipher.decrypt(new byte[1536], 0, 1536, false);
                }
                catch (Exception ex) {}
            }
            if (macAlg.equals("none")) {
                this.inHmac = null;
                this.inMacLength = 0;
            }
            else {
                final String[] macParts = DataUtil.tokenize(macAlg, "-");
                String macName = DataUtil.joinRange("", macParts, 0, 2);
                if (macName.equals("hmacsha2")) {
                    if (macParts.length >= 3 && !macParts[2].equals("256")) {
                        macName = "hmacsha" + macParts[2];
                    }
                    else {
                        macName = "hmacsha256";
                    }
                }
                this.inEncryptThenMac = macParts[macParts.length - 1].equals("etm@openssh.com");
                this.inHmac = null;
                this.inUmac = null;
                if (macName.startsWith("umac")) {
                    if (Constants.fipsMode) {
                        throw new CryptoException("UMAC algorithm is not supported in FIPS compliant mode.");
                    }
                    this.inMacLength = (macName.startsWith("umac64") ? 64 : 128);
                    (this.inUmac = new AeadCipher()).initUmac(macKey, this.inMacLength);
                }
                else {
                    this.inHmac = new AeadCipher();
                    this.inHmac.initMac(macName, macKey);
                    this.inMacLength = 8 * this.inHmac.getMacSize();
                }
                if (macAlg.indexOf("-96") > -1) {
                    this.inMacLength = 96;
                }
                this.inMacLength /= 8;
            }
            // Sized so onDataReceived can collect the received MAC across calls.
            this.inMacBytes = new byte[this.inMacLength];
            // Only "zlib" starts decompression here; the delayed form waits for enableCompression.
            if (compression.equals("zlib")) {
                this.inDecompressor = new ZlibInflater();
                this.inDecompressBuf = new byte[65536];
            }
            else {
                this.inDecompressor = null;
                this.inDecompressBuf = null;
            }
            this.inDecompressStarted = false;
        }
        catch (CryptoException ex) {
            throw new ProtocolException(1006, "Error calculating decryption keyset: " + ProtocolException.messageOf(ex));
        }
    }
    
    /**
     * With a counter, encrypts ceil(length / counter size) successive counter blocks into
     * keystream and XORs it over the data, advancing the counter once per block: length 32 with a
     * 16-byte counter uses 2 blocks. Callers in this class pass whole-block lengths, so no
     * keystream is skipped. Without a counter the cipher processes the bytes directly.
     */
    protected int cryptBlocks(final byte[] counter, final byte[] input, final int inputOffset, final int length, final byte[] output, final int outputOffset, final boolean inbound) throws Exception {
        if (counter != null) {
            // counter mode: encrypt successive counter blocks and XOR them over the data
            final int blockCount = (length + counter.length - 1) / counter.length;
            final byte[] counterBlocks = new byte[blockCount * counter.length];
            for (int i = 0; i < blockCount; ++i) {
                System.arraycopy(counter, 0, counterBlocks, counter.length * i, counter.length);
                SshTransport.incrementCounter(counter);
            }
            byte[] keyStream;
            if (inbound) {
                keyStream = this.inCipher.decrypt(counterBlocks, 0, counterBlocks.length, false);
            }
            else {
                keyStream = this.outCipher.encrypt(counterBlocks, 0, counterBlocks.length, false);
            }
            for (int j = 0; j < length; ++j) {
                output[outputOffset + j] = (byte)(keyStream[j] ^ input[inputOffset + j]);
            }
            return length;
        }
        byte[] result;
        if (inbound) {
            result = this.inCipher.decrypt(input, inputOffset, length, false);
        }
        else {
            result = this.outCipher.encrypt(input, inputOffset, length, false);
        }
        System.arraycopy(result, 0, output, outputOffset, result.length);
        return result.length;
    }
    
    /**
     * Big-endian increment with carry: {0x00,0xFF} becomes {0x01,0x00}, and all 0xFF bytes wrap to
     * all zeros.
     */
    public static void incrementCounter(final byte[] counter) {
        for (int i = counter.length - 1; i >= 0; --i) {
            final int value = counter[i] & 0xFF;
            if (value == 255) {
                counter[i] = 0;
            }
            else {
                ++counter[i];
                break;
            }
        }
    }
    
    protected int getHostKeyType() {
        // 0 when there is no host key or it lacks a private key.
        if (this.hostKey != null && this.hostKey.hasPrivateKey()) {
            return this.hostKey.getKeyType();
        }
        return 0;
    }
    
    /**
     * Builds the SSH public key blob for the certificate's key type; new BigInteger(1,
     * bytes).toByteArray restores the sign byte toMpintBytes removed, giving mpint form. Edwards
     * curve 3 is named ssh-ed25519, any other ssh-ed448.
     */
    protected byte[] encodePublicKey(final Certificate certificate) {
        final WireBuffer keyBlob = new WireBuffer();
        final Object keyParams = buildKeyParams(certificate, true);
        if (keyParams instanceof RsaKeyParams) {
            final RsaKeyParams rsaParams = (RsaKeyParams)keyParams;
            keyBlob.writeString("ssh-rsa");
            keyBlob.writeBlob(new BigInteger(1, rsaParams.publicExponent).toByteArray());
            keyBlob.writeBlob(new BigInteger(1, rsaParams.modulus).toByteArray());
        }
        else if (keyParams instanceof EcKeyParams) {
            if (((EcKeyParams)keyParams).isEdwards()) {
                final EcKeyParams edParams = (EcKeyParams)keyParams;
                keyBlob.writeString((edParams.curveId == 3) ? "ssh-ed25519" : "ssh-ed448");
                keyBlob.writeBlob(edParams.publicKey);
            }
            else {
                final EcKeyParams ecParams = (EcKeyParams)keyParams;
                final String curveName = CurveNames.getName(ecParams.curveId);
                keyBlob.writeString("ecdsa-sha2-" + curveName);
                keyBlob.writeString(curveName);
                keyBlob.writeBlob(ecParams.encodePoint(false));
            }
        }
        else {
            final DsaKeyParams dsaParams = (DsaKeyParams)keyParams;
            keyBlob.writeString("ssh-dss");
            keyBlob.writeBlob(new BigInteger(1, dsaParams.p).toByteArray());
            keyBlob.writeBlob(new BigInteger(1, dsaParams.q).toByteArray());
            keyBlob.writeBlob(new BigInteger(1, dsaParams.g).toByteArray());
            keyBlob.writeBlob(new BigInteger(1, dsaParams.y).toByteArray());
        }
        return keyBlob.toByteArray();
    }
    
    /**
     * Looks at the main host key and then each chain entry for the first whose key type fits the
     * algorithm; x509v3 names match only certificates that are not plain SSH keys. A match becomes
     * hostKey, so writeSignature later signs with it.
     */
    protected byte[] selectHostKeyBlob(final String algorithm) {
        Certificate hostKey = null;
        for (int i = 0; i < this.publicKeyChain.size() + 1; ++i) {
            hostKey = ((i == 0) ? this.hostKey : ((Certificate)this.publicKeyChain.get(i - 1)));
            if (hostKey.getKeyType() == 1) {
                if (algorithm.equals("ssh-rsa") || algorithm.equals("rsa-sha2-256") || algorithm.equals("rsa-sha2-512") || (!hostKey.isSshKey() && algorithm.equals("x509v3-sign-rsa"))) {
                    break;
                }
            }
            else if (hostKey.getKeyType() == 3) {
                if (algorithm.equals("ecdsa-sha2-nistp256") || algorithm.equals("ecdsa-sha2-nistp384") || algorithm.equals("ecdsa-sha2-nistp521")) {
                    break;
                }
            }
            else if (hostKey.getKeyType() == 4) {
                if (algorithm.equals("ssh-ed25519") || algorithm.equals("ssh-ed448")) {
                    break;
                }
            }
            else if (algorithm.equals("ssh-dss") || (!hostKey.isSshKey() && algorithm.equals("x509v3-sign-dss"))) {
                break;
            }
            hostKey = null;
        }
        if (hostKey != null) {
            this.hostKey = hostKey;
        }
        // Plain RSA and DSA names and EC or Edwards host keys are encoded here; other cases, such
        // as the x509v3 names, use the certificate's own public key blob.
        if (DataUtil.equalsIgnoreCase("ssh-rsa", algorithm) || DataUtil.equalsIgnoreCase("rsa-sha2-256", algorithm) || DataUtil.equalsIgnoreCase("rsa-sha2-512", algorithm) || DataUtil.equalsIgnoreCase("rsa-sha2-256-cert-v01@openssh.com", algorithm) || DataUtil.equalsIgnoreCase("rsa-sha2-512-cert-v01@openssh.com", algorithm) || DataUtil.equalsIgnoreCase("ssh-dss", algorithm) || this.getHostKeyType() == 3 || this.getHostKeyType() == 4) {
            return this.encodePublicKey(this.hostKey);
        }
        return this.getHostKey().getPublicKeyBlob();
    }
    
    /**
     * Opens a direct-tcpip channel and sends its open request with target and originator
     * addresses.
     */
    public ChannelBase openChannelWithPorts(final String host, final int port, final String originatorHost, final int originatorPort) {
        final ChannelBase channel = this.newDirectChannel();
        this.configureChannel(channel, host, port, originatorHost, originatorPort);
        return channel;
    }
    
    public void configureChannel(final ChannelBase channelBase, final String host, final int port, final String originatorHost, final int originatorPort) {
        this.sendChannelOpen(channelBase, new Object[] { host, new Integer(port), originatorHost, new Integer(originatorPort) });
    }
    
    protected ChannelBase openChannelByName(final String channelType) {
        return this.openChannelWith(channelType, (Object[])null);
    }
    
    protected ChannelBase openChannelWith(final String channelType, final Object[] openParams) {
        final ChannelBase channel = this.openChannel(channelType);
        this.sendChannelOpen(channel, openParams);
        return channel;
    }
    
    /**
     * Sends CHANNEL_OPEN with the local id, window and max packet, then waits for confirmation
     * (91) or failure (92). tcpip types add host, port, originator host and port; the streamlocal
     * type adds two strings and an int from openParams.
     */
    public void sendChannelOpen(final ChannelBase channelBase, final Object[] openParams) {
        if (!this.isConnected()) {
            throw new ProtocolException(1001, "Action impossible while not connected.");
        }
        final String channelType = channelBase.getType();
        final WireBuffer sshPacket = newSshPacket((byte)90);
        sshPacket.writeString(channelType);
        sshPacket.writeInt(channelBase.getLocalId());
        sshPacket.writeInt(channelBase.getLocalWindow());
        sshPacket.writeInt(channelBase.getLocalMaxPacket());
        if (channelType.equalsIgnoreCase("direct-tcpip") || channelType.equalsIgnoreCase("forwarded-tcpip")) {
            sshPacket.writeString((String)openParams[0]);
            sshPacket.writeInt(((Integer)openParams[1]).intValue());
            sshPacket.writeString((String)openParams[2]);
            sshPacket.writeInt(((Integer)openParams[3]).intValue());
        }
        if (channelType.equalsIgnoreCase("direct-streamlocal@openssh.com")) {
            sshPacket.writeString((String)openParams[0]);
            sshPacket.writeString((String)openParams[1]);
            sshPacket.writeInt(((Integer)openParams[2]).intValue());
        }
        final WireBuffer sendAndWait = this.sendAndWait(sshPacket, new byte[] { 91, 92 });
        switch (getPacketType(sendAndWait)) {
            case 91: {
                final ChannelBase channel = this.findChannel(sendAndWait, false);
                if (channel == null) {
                    break;
                }
                // Confirmation carries the peer's channel id, its window as an unsigned 32-bit
                // value, and its max packet size.
                channel.setRemoteParams(sendAndWait.readInt(), sendAndWait.readUnsigned(4), sendAndWait.readInt());
                this.logInfo("Successfully opened \"" + channel.getType() + "\" channel [" + channel.getId() + "].");
                this.onChannelOpened(channel);
                this.onChannelReady(channel);
                break;
            }
            case 92: {
                final ChannelBase channel = this.findChannel(sendAndWait, false);
                if (channel == null) {
                    break;
                }
                // On failure the channel entry is removed before 1020 is thrown, so its id is free
                // again.
                this.channels.remove("" + channel.getId());
                throw new ProtocolException(1020, "Could not open channel.");
            }
            default:
                break;
        }
    }
    
    public ChannelBase newDirectChannel() {
        return this.openChannel("direct-tcpip");
    }
    
    /**
     * Finds a free id from nextChannelId, wrapping modulo maxChannelCount, and throws 1020 after a
     * full circle. With max 4, next 2 and ids 2 and 3 taken, the search tries 3 and then settles
     * on 0.
     */
    public ChannelBase openChannel(final String channelType) {
        int nextChannelId = this.nextChannelId;
        while (MapSupport.get(this.channels, "" + nextChannelId) != null) {
            nextChannelId = (nextChannelId + 1) % this.getMaxChannelCount();
            if (nextChannelId == this.nextChannelId) {
                throw new ProtocolException(1020, "No channels available.");
            }
        }
        this.nextChannelId = nextChannelId;
        this.logInfo("Attempting to open \"" + channelType + "\" channel [" + nextChannelId + "].");
        final ChannelBase channel = this.createChannel(this, channelType, "" + nextChannelId);
        channel.initLocal(nextChannelId, this.getMaxWindowSize(), this.getMaxPacketSize());
        MapSupport.put(this.channels, "" + nextChannelId, channel);
        return channel;
    }
    
    /**
     * Answers a peer's CHANNEL_OPEN: allocates an id like openChannel, reads type, peer id, window
     * and max packet, and hands the type-specific rest to authorizeChannel. A refusal sends
     * OPEN_FAILURE with reason 2; acceptance stores the channel and sends OPEN_CONFIRMATION.
     */
    protected void handleChannelOpen(final WireBuffer packet) {
        int nextChannelId = this.nextChannelId;
        while (MapSupport.get(this.channels, "" + nextChannelId) != null) {
            nextChannelId = (nextChannelId + 1) % this.getMaxChannelCount();
            if (nextChannelId == this.nextChannelId) {
                throw new ProtocolException(1020, "No channels available.");
            }
        }
        this.nextChannelId = nextChannelId;
        final String channelType = packet.readString();
        final int remoteId = packet.readInt();
        final long remoteWindow = packet.readUnsigned(4);
        final int maxPacket = packet.readInt();
        final byte[] typeData = packet.copyRange(packet.getPosition(), packet.getLength() - packet.getPosition());
        final boolean[] accept = { false };
        this.authorizeChannel("" + nextChannelId, channelType, typeData, accept);
        WireBuffer sshPacket;
        if (!accept[0]) {
            sshPacket = newSshPacket((byte)92);
            sshPacket.writeInt(remoteId);
            sshPacket.writeInt(2);
            sshPacket.writeString("Connection denied by software.");
            sshPacket.writeString("");
        }
        else {
            final ChannelBase channel = this.createChannel(this, channelType, "" + nextChannelId);
            channel.initLocal(this.nextChannelId, this.getMaxWindowSize(), this.getMaxPacketSize());
            channel.setRemoteParams(remoteId, remoteWindow, maxPacket);
            MapSupport.put(this.channels, "" + nextChannelId, channel);
            sshPacket = newSshPacket((byte)91);
            sshPacket.writeInt(channel.getRemoteId());
            sshPacket.writeInt(channel.getLocalId());
            sshPacket.writeInt(channel.getLocalWindow());
            sshPacket.writeInt(channel.getLocalMaxPacket());
            this.onChannelOpened(channel);
        }
        this.sendPacketSimple(sshPacket);
    }
    
    /**
     * Factory hook so subclasses can supply their own channel type.
     */
    protected ChannelBase createChannel(final SshTransport sshTransport, final String channelType, final String channelId) {
        return new ChannelBase(sshTransport, channelType, "" + channelId);
    }
    
    protected ChannelBase getChannel(final String channelId) {
        if (!this.channels.containsKey(channelId)) {
            throw new ProtocolException(1021, "Invalid channel id.");
        }
        return (ChannelBase)MapSupport.get(this.channels, channelId);
    }
    
    /**
     * Reads the recipient id and maps it to a channel; unknown ids throw 1023 or return null when
     * ignoreInvalidPackets is set.
     */
    protected ChannelBase findChannel(final WireBuffer packet, final boolean consumesWindow) {
        final String channelId = "" + packet.readInt();
        if (!this.channels.containsKey(channelId)) {
            if (this.ignoreInvalidPackets) {
                return null;
            }
            throw new ProtocolException(1023, "Received channel message with an invalid channel id.");
        }
        else {
            final ChannelBase channel = (ChannelBase)MapSupport.get(this.channels, channelId);
            if (consumesWindow) {
                // Data bytes = payload minus type, recipient id and string length: 100 data bytes
                // make a 109-byte payload and 109-5-4=100. Extended data also subtracts its 4-byte
                // type code.
                int dataLength = packet.getLength() - 5 - 4;
                if (packet.byteAt(0) == 95) {
                    dataLength -= 4;
                }
                channel.consumeLocalWindow(dataLength);
                // The window is refilled once it falls to half the maximum, but not during a
                // rekey, before keys exist, or while the channel declines data; NEWKEYS handling
                // later tops up the ones skipped.
                if (channel.getLocalWindow() <= this.getMaxWindowSize() / 2 && !this.rekeying && this.isKeyExchangeDone() && channel.isAcceptData()) {
                    this.sendWindowAdjust(channel);
                }
            }
            return channel;
        }
    }
    
    protected void sendWindowAdjust(final ChannelBase channelBase) {
        // Tops the window back to maxWindowSize: 1,000,000 left of 2,097,152 gives an increment of
        // 1,097,152.
        final int increment = this.maxWindowSize - channelBase.getLocalWindow();
        final WireBuffer sshPacket = newSshPacket((byte)93);
        sshPacket.writeInt(channelBase.getRemoteId());
        sshPacket.writeInt(increment);
        this.sendPacketSimple(sshPacket);
        channelBase.addLocalWindow(increment);
    }
    
    public void closeChannel(final ChannelBase channelBase) {
        // EOF first when sendEofBeforeClose is set.
        if (this.sendEofBeforeClose) {
            channelBase.sendEof();
        }
        channelBase.close();
    }
    
    /**
     * Sends SERVICE_REQUEST and blocks for SERVICE_ACCEPT (6).
     */
    protected void requestService(final String serviceName) {
        this.logInfo("Requesting service: \"" + serviceName + "\".");
        final WireBuffer sshPacket = newSshPacket((byte)5);
        sshPacket.writeString(serviceName);
        this.newPacketWithType(sshPacket, (byte)6);
        this.logInfo("Service request \"" + serviceName + "\" accepted.");
    }
    
    /**
     * Throws 1003 listing the peer's algorithms when pickCommonAlgorithm finds nothing.
     */
    private String negotiateAlgorithm(final String[] localAlgs, final String[] remoteAlgs, final String purpose) {
        final String chosen = this.pickCommonAlgorithm(localAlgs, remoteAlgs);
        if (chosen == null) {
            throw new ProtocolException(1003, "Could not negotiate " + purpose + " algorithm. " + "Remote host supports the following algorithms: \"" + DataUtil.join(remoteAlgs, ",") + "\".");
        }
        this.logInfo("Selected " + purpose + " algorithm: \"" + chosen + "\".");
        return chosen;
    }
    
    protected abstract String pickCommonAlgorithm(final String[] localAlgs, final String[] remoteAlgs);
    
    /**
     * Returns the first preferred entry that appears in offered, compared case-insensitively,
     * keeping the preferred spelling: preferred {a,b} against offered {B,c} gives "b".
     */
    protected static String findCommon(final String[] preferred, final String[] offered) {
        for (int i = 0; i < preferred.length; ++i) {
            for (int j = 0; j < offered.length; ++j) {
                if (DataUtil.equalsIgnoreCase(preferred[i], offered[j])) {
                    return preferred[i];
                }
            }
        }
        return null;
    }
    
    public static int getPacketType(final WireBuffer packet) {
        // The byte is signed, so types above 127 come back negative; every type handled here is
        // below 128.
        return packet.byteAt(0);
    }
    
    /**
     * Adds window credit, sends any data held for lack of window, and in non-blocking mode clears
     * flag 0x1 and reports the channel ready when it is writable again.
     */
    protected void adjustChannelWindow(final ChannelBase channelBase, final long bytesToAdd) {
        channelBase.addRemoteWindow(bytesToAdd);
        this.flushChannelWindow(channelBase);
        if (channelBase.getRemoteWindow() > 0L && this.getTimeout() == 0) {
            channelBase.setFlags(channelBase.getFlags() & 0xFFFFFFFE);
            if (channelBase.isWritable()) {
                this.onChannelReady(channelBase);
            }
        }
    }
    
    /**
     * Sends the channel's pending data in chunks until nextChunkSize returns 0, then drops the
     * sent prefix.
     */
    private void flushChannelWindow(final ChannelBase channelBase) {
        int i;
        int chunk;
        for (i = 0; i <= channelBase.getPendingLength(); i += chunk) {
            chunk = channelBase.nextChunkSize(channelBase.getPendingLength() - i, this.maxPacketSize);
            if (chunk <= 0) {
                break;
            }
            this.sendDataPacket(channelBase, channelBase.getPendingData(), i, chunk);
        }
        if (i > 0) {
            channelBase.removePending(i);
        }
    }
    
    /**
     * Non-blocking: everything pending is taken out and written through writeRaw, which re-queues
     * an unsent tail; a would-block then becomes 1130 so callers can tell it from a block on their
     * own packet. Blocking: sends all, then clears.
     */
    private void flushOutputBuffer(final boolean nonBlocking) {
        if (this.pendingOutput.size() > 0) {
            if (nonBlocking) {
                try {
                    final byte[] pending = this.pendingOutput.toByteArray();
                    this.pendingOutput.clear();
                    this.writeRaw(pending, pending.length);
                }
                catch (ProtocolException ex) {
                    if (ex.getCode() == 135) {
                        throw new ProtocolException(1130, "operation would block");
                    }
                    throw ex;
                }
            }
            else {
                this.sendBytes(this.pendingOutput.toByteArray(), 1);
                this.pendingOutput.clear();
            }
        }
    }
    
    /**
     * Runs with 1 from onWritable to clear flag 0x4 and with 2 after NEWKEYS to clear 0x2; queued
     * output is flushed first, and if that still would block the call returns quietly to try again
     * later. Writable channels are then reported ready.
     */
    void handleKeyExchangeDone(final int n) {
        try {
            this.flushOutputBuffer(true);
        }
        catch (ProtocolException ex) {
            if (ex.getCode() == 135) {
                return;
            }
            throw ex;
        }
        final ValueSource keys = MapSupport.keys(this.channels);
        while (keys.isReady()) {
            final ChannelBase channelBase = (ChannelBase)MapSupport.get(this.channels, keys.getValue());
            if (n == 1) {
                channelBase.setFlags(channelBase.getFlags() & 0xFFFFFFFB);
            }
            else if (n == 2) {
                channelBase.setFlags(channelBase.getFlags() & 0xFFFFFFFD);
            }
            if (channelBase.isWritable()) {
                this.onChannelReady(channelBase);
            }
        }
    }
    
    /**
     * Processes one inbound packet and returns true when consumed; false makes callers defer it.
     * Any inbound packet restarts the keep-alive timer and count.
     */
    protected boolean handlePacket(final WireBuffer packet) {
        ChannelBase openedChannel = null;
        this.nextKeepAliveTime = System.currentTimeMillis() + this.getKeepAliveInterval() * 1000;
        this.keepAliveCount = 0;
        // While this side is rekeying only the peer's KEXINIT is processed, which resets kexState
        // to 0 and ends the rekey flag; everything else is deferred until NEWKEYS.
        if (this.rekeying && getPacketType(packet) == 20) {
            this.kexState = 0;
            this.rekeying = false;
        }
        else if (this.rekeying) {
            return false;
        }
        switch (getPacketType(packet)) {
            case 1: {
                final int reasonCode = packet.readInt();
                final String description = packet.readString();
                packet.readString();
                this.logInfo("Disconnected: [" + reasonCode + "] " + description);
                this.closeConnection(false, false);
                break;
            }
            case 2:
            case 4: {
                // Under strict kex, IGNORE or DEBUG during the first exchange are fatal; a server
                // also closes the connection.
                if (this.strictKexSupported && this.kexCount == 0 && this.kexState != 4) {
                    if (!this.isClient()) {
                        this.logWarning("Received unexpected message SSH_MSG_IGNORE during key exchange, disconnecting the connection.");
                        this.closeConnection(false, false);
                    }
                    throw new ProtocolException(1024, "Received unexpected message SSH_MSG_IGNORE.");
                }
                break;
            }
            case 7: {
                // EXT_INFO is accepted only after kex; only server-sig-algs is recorded.
                if (this.kexState != 4) {
                    throw new ProtocolException(13003, "Received unexpected message SSH_MSG_EXT_INFO.");
                }
                for (int extensionCount = packet.readInt(), i = 0; i < extensionCount; ++i) {
                    final String extensionName = packet.readString();
                    final String extensionValue = packet.readString();
                    if (extensionName.equals("server-sig-algs")) {
                        this.serverSigAlgs = extensionValue;
                        if (this.logLevel >= 2) {
                            final String[] sigAlgs = DataUtil.split(this.serverSigAlgs, ",", true);
                            this.logMessage(2, "Reading remote enabled public key signature algorithms: \r\n        " + DataUtil.join(sigAlgs, ",\r\n        "));
                        }
                    }
                }
                break;
            }
            case 20: {
                // With keys already active this is a peer-started rekey, so this side's KEXINIT
                // goes out first; a KEXINIT when state is 1 or higher but not 4 is rejected.
                if (this.kexState == 4) {
                    this.logInfo("Server requested renegotiation of SSH session keys. Beginning key exchange.");
                    this.sendAlgorithmList();
                }
                else if (this.kexState != 0) {
                    throw new ProtocolException(13003, "Received unexpected message SSH_MSG_KEXINIT during kex exchange.");
                }
                this.readAlgorithmList(packet);
                this.kexState = 1;
                break;
            }
            case 21: {
                // NEWKEYS is valid only in state 3.
                if (this.kexState != 3) {
                    throw new ProtocolException(13003, "Received unexpected message SSH_MSG_NEWKEYS.");
                }
                this.activateInKeys();
                if (this.sendLocalKeysAfterRemote) {
                    this.activateOutKeys();
                }
                this.logInfo("Key exchange complete.");
                // Delayed zlib starts at the first NEWKEYS after the session is active.
                if (this.sessionActive && this.serverCompressionAlg.equals("zlib@openssh.com")) {
                    this.enableCompression();
                }
                ++this.kexCount;
                this.kexState = 4;
                this.bytesSinceRekey = 0L;
                // Releases channels blocked by key exchange, refills windows skipped during the
                // rekey, and replays deferred packets.
                this.handleKeyExchangeDone(2);
                final ValueSource values = MapSupport.iterate(this.channels.values());
                while (values.isReady()) {
                    final ChannelBase channel = (ChannelBase)values.getValue();
                    if (channel.getLocalWindow() <= this.getMaxWindowSize() / 2) {
                        this.sendWindowAdjust(channel);
                    }
                }
                this.drainPendingPackets();
                break;
            }
            case 80: {
                final int start = packet.getPosition();
                final String requestName = packet.readString();
                final boolean wantReply = packet.readBoolean();
                // Keepalive requests get REQUEST_FAILURE (82) when a reply is wanted; other global
                // requests are rewound and returned unhandled for the subclass.
                if (DataUtil.equalsIgnoreCase(requestName, "keepalive@openssh.com")) {
                    if (wantReply) {
                        this.sendPacketSimple(newSshPacket((byte)82));
                    }
                    break;
                }
                packet.setPosition(start);
                return false;
            }
            case 90: {
                // Channel opens from the peer are deferred until the session is active.
                if (!this.sessionActive) {
                    return false;
                }
                this.handleChannelOpen(packet);
                try {
                    // handleChannelOpen left nextChannelId on the new channel, so this finds it;
                    // after a refusal getChannel throws and the error is reported.
                    openedChannel = this.getChannel(this.nextChannelId + "");
                    if (this.getDefaultChannelIdleTimeout() > 0) {
                        openedChannel.setIdleTimeout(this.getDefaultChannelIdleTimeout());
                        openedChannel.setIdleDeadline(System.currentTimeMillis() + openedChannel.getIdleTimeout() * this.timeUnitMillis);
                    }
                }
                catch (ProtocolException e) {
                    this.fireError(e);
                }
                if (openedChannel != null) {
                    this.onChannelReady(openedChannel);
                }
                break;
            }
            case 93: {
                final ChannelBase channel = this.findChannel(packet, false);
                if (channel != null) {
                    this.adjustChannelWindow(channel, packet.readUnsigned(4));
                }
                break;
            }
            case 94: {
                // Channel data waits in the queue until keys are active.
                if (this.kexState != 4) {
                    return false;
                }
                final ChannelBase channel = this.findChannel(packet, true);
                if (channel != null) {
                    if (channel.getIdleTimeout() > 0) {
                        channel.setIdleDeadline(System.currentTimeMillis() + channel.getIdleTimeout() * this.timeUnitMillis);
                    }
                    // Pending reads receive the data directly; channels with neither a max data
                    // length nor an EOL marker dispatch each packet, and the rest buffer it for
                    // length or line handling.
                    if (channel.getPendingReads() > 0) {
                        channel.queueData(packet.readBlob());
                        break;
                    }
                    if (channel.getMaxDataLength() <= 0 && channel.getDataEol().length() <= 0) {
                        if (channel.selfHandlesData) {
                            channel.handleData(packet);
                        }
                        else {
                            this.onChannelData(channel, packet);
                        }
                        break;
                    }
                    channel.appendData(packet.readBlob());
                }
                break;
            }
            case 95: {
                final ChannelBase channel = this.findChannel(packet, true);
                if (channel != null) {
                    this.onChannelDataHook(channel, packet);
                }
                break;
            }
            case 96: {
                final ChannelBase channel = this.findChannel(packet, false);
                if (channel == null) {
                    break;
                }
                this.logInfo("Reached end of data channel [" + channel.getId() + "].");
                this.onChannelEof(channel);
                break;
            }
            case 97: {
                final ChannelBase channel = this.findChannel(packet, false);
                if (channel == null) {
                    break;
                }
                this.closeChannel(channel);
                // Removed by local id after closing this side, so the id can be reused.
                this.channels.remove("" + channel.getLocalId());
                this.logInfo("SSH channel [" + channel.getId() + "] closed.");
                this.onChannelClosed(channel);
                break;
            }
            case 98: {
                final ChannelBase channel = this.findChannel(packet, false);
                if (channel == null) {
                    break;
                }
                final String requestType = packet.readString();
                final boolean wantReply = packet.readBoolean();
                final boolean[] accepted = { false };
                final boolean keepAlive = requestType.equalsIgnoreCase("keepalive@openssh.com");
                // The winadj request, when puttyCompatible is set, sets rekeyThreshold to 0, which
                // stops threshold rekeys, and is answered with failure; keepalive is accepted and
                // everything else is decided by onChannelRequestCheck.
                if (this.puttyCompatible && requestType.equalsIgnoreCase("winadj@putty.projects.tartarus.org")) {
                    this.rekeyThreshold = 0L;
                }
                else if (keepAlive) {
                    accepted[0] = true;
                }
                else {
                    this.onChannelRequestCheck(channel, requestType, packet, accepted);
                }
                // Replies carry the peer's channel id: CHANNEL_SUCCESS (99) or CHANNEL_FAILURE
                // (100).
                if (wantReply) {
                    WireBuffer reply;
                    if (accepted[0]) {
                        reply = newSshPacket((byte)99);
                    }
                    else {
                        reply = newSshPacket((byte)100);
                    }
                    reply.writeInt(channel.getRemoteId());
                    channel.sendReply(reply);
                }
                if (accepted[0] && !keepAlive) {
                    this.onChannelRequestNoReply(channel, requestType, packet);
                }
                break;
            }
            default: {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Handles deferred packets in order, removing each one handled or of type 82
     * (REQUEST_FAILURE); the first packet not handled stays at the head for readNextPacket. A
     * packet whose handling throws is removed too.
     */
    private void drainPendingPackets() {
        synchronized (this.lock) {
            while (this.pendingPackets.size() > 0) {
                boolean consumed = true;
                try {
                    final WireBuffer packet = (WireBuffer) this.pendingPackets.elementAt(0);
                    if (this.handlePacket(packet) || getPacketType(packet) == 82) {
                        continue;
                    }
                    consumed = false;
                }
                finally {
                    if (consumed) {
                        this.pendingPackets.removeElementAt(0);
                    }
                }
                return;
            }
        }
    }
    
    /**
     * Starts zlib in both directions for the delayed form, replays input held back after
     * USERAUTH_SUCCESS so it is decompressed, and turns reading back on.
     */
    protected void enableCompression() {
        this.inDecompressor = new ZlibInflater();
        this.inDecompressBuf = new byte[65536];
        this.inDecompressStarted = false;
        this.outCompressor = new ZlibDeflater();
        this.outCompressBuf = new byte[65536];
        this.outCompressStarted = false;
        if (this.pendingInput.size() > 0) {
            this.onDataReceived(this.pendingInput.toByteArray(), false);
            this.pendingInput.clear();
        }
        this.setReadEnabled(true);
    }
    
    /**
     * Runs chacha20 with the header key and the sequence nonce over 4 bytes, which encrypts or
     * decrypts the length alike. With out given, the result is written there and 0 returned;
     * otherwise the decoded length is returned.
     */
    private int decryptPacketLength(final byte[] packet, final int offset, final byte[] nonce, final byte[] out, final int outOffset, final boolean inbound) throws Exception {
        if (Constants.fipsMode) {
            throw new ProtocolException("Chacha is not supported in FIPS compliance mode.");
        }
        final byte[] lengthBytes = DataUtil.copyOf(packet, offset, 4);
        final AeadCipher lengthCipher = new AeadCipher();
        lengthCipher.init("chacha20", inbound ? this.headerKeyIn : this.headerKeyOut, nonce, false, 1, 1);
        final byte[] decoded = lengthCipher.encrypt(lengthBytes, 0, 4, true);
        if (out != null) {
            System.arraycopy(decoded, 0, out, outOffset, 4);
            return 0;
        }
        return DataUtil.readNumber(decoded, 0, 4);
    }
    
    private void appendInput(final byte[] data, final int offset, final int length) throws Exception {
        try {
            // Bytes that do not fit inBuffer surface as 1015.
            System.arraycopy(data, offset, this.inBuffer, this.inBytesRead, length);
        }
        catch (Exception ex) {
            throw new ProtocolException(ex, 1015, "Packet processing failed: " + ProtocolException.messageOf(ex));
        }
        this.inBytesRead += length;
    }
    
    /**
     * AEAD: nothing happens until the whole packet and tag are buffered, then the body from offset
     * 4 is authenticated and decrypted in place, with a bad tag giving 1015. Other ciphers decrypt
     * every whole block that has arrived: block 16, 40 read and 16 done gives 16 more.
     */
    private void decryptPacket() throws Exception {
        if (this.isInEncrypted()) {
            if (this.inBytesRead < this.inPacketLength) {
                return;
            }
            try {
                if (this.inCipher.getAlgorithmId() == 15 && (this.inPacketLength - 4 - 16) % 16 != 0) {
                    throw new ProtocolException(1014, "Invalid packet.");
                }
                final byte[] lengthField = new byte[4];
                System.arraycopy(this.inBuffer, 0, lengthField, 0, lengthField.length);
                this.inCipher.initNonce(this.inNonce, 16, lengthField, true);
                final byte[] decrypted = this.inCipher.decryptFinal(this.inBuffer, 4, this.inBytesRead - this.inDecrypted - 4, true);
                System.arraycopy(decrypted, 0, this.inBuffer, this.inDecrypted + 4, decrypted.length);
                SshTransport.incrementCounter(this.inNonce);
                this.inDecrypted += decrypted.length;
            }
            catch (Exception ex) {
                throw new ProtocolException(1015, "Packet decryption failed: " + ProtocolException.messageOf(ex));
            }
            return;
        }
        if (this.inCipher != null && !this.inCipher.isNone()) {
            final int blockBytes = (this.inBytesRead - this.inDecrypted) / this.inBlockSize * this.inBlockSize;
            if (blockBytes > 0) {
                try {
                    this.inDecrypted += this.cryptBlocks(this.inNonce, this.inBuffer, this.inDecrypted, blockBytes, this.inBuffer, this.inDecrypted, true);
                }
                catch (Exception ex) {
                    throw new ProtocolException(1015, "Packet decryption failed: " + ProtocolException.messageOf(ex));
                }
            }
        }
    }
    
    @Override
    public void onDataReceived(final byte[] data, final boolean all) {
        try {
            if (this.logDebug) {
                this.logDebugMessage("Received " + data.length + " bytes:\r\n" + this.dumpBytes(data));
                this.logDebugMessage("Parameters:\r\n  SingleLineMode:  " + this.isSingleLineMode() + "\r\n" + "  ProcessState:    " + this.readState + "\r\n" + "  InRead:          " + this.inBytesRead + "\r\n" + "  InDecrypted:     " + this.inDecrypted + "\r\n" + "  InPacketLength:  " + this.inPacketLength + "\r\n" + "  BlockSize:       " + this.inBlockSize + "\r\n" + "  InMacLength:     " + this.inMacLength + "\r\n" + "  InMacIndex:      " + this.inMacIndex + "\r\n");
            }
            // Single-line mode belongs to the identification exchange, so binary parsing waits.
            if (this.isSingleLineMode()) {
                return;
            }
            int remaining = data.length;
            int offset = 0;
            // Consumes the chunk through the receive states; the state persists across calls, so a
            // packet may span many calls and one call may finish several packets.
            while (remaining > 0) {
                int count = 0;
                // read states: 0 new packet, 1 header, 2 body, 3 MAC, 4 encrypt-then-MAC length
                switch (this.readState) {
                    case 0: {
                        this.inMacIndex = 0;
                        this.inDecrypted = 0;
                        this.inBytesRead = 0;
                        this.inPacketLength = 0;
                        // Encrypt-then-MAC starts the MAC with the sequence number and reads the
                        // clear length in state 4.
                        if (this.inEncryptThenMac) {
                            if (this.inHmac != null) {
                                this.inHmac.resetMac();
                                this.inHmac.updateMac(DataUtil.intToBytes(this.inSequence), false);
                            }
                            this.readState = 4;
                            continue;
                        }
                        this.readState = 1;
                        continue;
                    }
                    case 1: {
                        int chunk;
                        // AEAD: read the 4 length bytes, decrypting them for chacha; packetLength
                        // = 4 + length + 16-byte tag, so 32 gives 52.
                        if (this.isInEncrypted()) {
                            chunk = Math.min(remaining, 4 - this.inBytesRead);
                            this.appendInput(data, offset, chunk);
                            offset += chunk;
                            remaining -= chunk;
                            if (this.inBytesRead < 4) {
                                continue;
                            }
                            if (this.inCipher.getAlgorithmId() == 16) {
                                this.inPacketLength = 4 + this.decryptPacketLength(this.inBuffer, 0, this.inNonce, null, 0, true) + 16;
                            }
                            else {
                                this.inPacketLength = 4 + DataUtil.readNumber(this.inBuffer, 0, 4) + 16;
                            }
                        }
                        else {
                            // Other ciphers: read one block and decrypt it to reveal the length;
                            // packetLength = length + 4, e.g. 28 gives 32, and the MAC is read
                            // separately.
                            chunk = Math.min(remaining, this.inBlockSize - this.inBytesRead);
                            this.appendInput(data, offset, chunk);
                            offset += chunk;
                            remaining -= chunk;
                            if (this.inBytesRead < this.inBlockSize) {
                                continue;
                            }
                            if (this.inCipher != null) {
                                this.decryptPacket();
                            }
                            this.inPacketLength = DataUtil.readInt(this.inBuffer, 0) + 4;
                        }
                        if (this.logDebug) {
                            this.logDebugMessage("Header Read(" + this.inBytesRead + ") bytes, Decrypted(" + this.inDecrypted + ") bytes:\r\n" + this.hexDump(this.inBuffer, 0, this.inBytesRead) + "\r\nPacket Length: " + this.inPacketLength);
                        }
                        this.checkPacketLength(this.inPacketLength);
                        if (this.inPacketLength > this.inBuffer.length) {
                            final byte[] inBuffer = new byte[this.inPacketLength];
                            System.arraycopy(this.inBuffer, 0, inBuffer, 0, this.inBytesRead);
                            this.inBuffer = inBuffer;
                        }
                        // No break: control falls into state 2 so the rest of this call's bytes go
                        // to the body.
                        this.readState = 2;
                    }
                    case 2: {
                        final int chunk = Math.min(remaining, this.inPacketLength - this.inBytesRead);
                        // In encrypt-then-MAC mode the ciphertext feeds the MAC as it arrives,
                        // before decryption.
                        if (this.inEncryptThenMac) {
                            if (this.inUmac != null) {
                                this.inUmac.updateUmac(data, offset, chunk);
                            }
                            else if (this.inHmac != null) {
                                this.inHmac.updateMac(data, offset, chunk, false);
                            }
                        }
                        this.appendInput(data, offset, chunk);
                        if (this.inCipher != null) {
                            this.decryptPacket();
                        }
                        offset += chunk;
                        remaining -= chunk;
                        if (this.logDebug) {
                            this.logDebugMessage("Body Read(" + this.inBytesRead + ") bytes, Decrypted(" + this.inDecrypted + ") bytes:\r\n" + this.hexDump(this.inBuffer, 0, this.inBytesRead));
                        }
                        if (this.inBytesRead < this.inPacketLength) {
                            continue;
                        }
                        this.readState = 3;
                        break;
                    }
                    // Clear 4-byte length of an encrypt-then-MAC packet, fed to the MAC and
                    // counted as decrypted so decryptPacket starts after it; an exact-size buffer
                    // is then allocated.
                    case 4: {
                        final int chunk = Math.min(4 - this.inBytesRead, remaining);
                        if (this.inUmac != null) {
                            this.inUmac.updateUmac(data, offset, chunk);
                            System.arraycopy(data, offset, this.inBuffer, this.inBytesRead, chunk);
                        }
                        else if (this.inHmac != null) {
                            this.inHmac.updateMac(data, offset, chunk, false);
                            System.arraycopy(data, offset, this.inBuffer, this.inBytesRead, chunk);
                        }
                        this.inBytesRead += chunk;
                        this.inDecrypted += chunk;
                        remaining -= chunk;
                        offset += chunk;
                        if (this.inBytesRead < 4) {
                            continue;
                        }
                        this.inPacketLength = DataUtil.readInt(this.inBuffer, 0) + 4;
                        if (this.logDebug) {
                            this.logDebugMessage("ETM Header Read(" + this.inBytesRead + ") bytes, Packet Length: " + this.inPacketLength);
                        }
                        this.checkPacketLength(this.inPacketLength);
                        final byte[] inBuffer2 = new byte[this.inPacketLength];
                        System.arraycopy(this.inBuffer, 0, inBuffer2, 0, 4);
                        this.inBuffer = inBuffer2;
                        this.readState = 2;
                        continue;
                    }
                    default:
                        break;
                }
                // State 3, reached also through default on a later call: collect MAC bytes, which
                // may span calls.
                if (this.inMacLength > 0) {
                    count = Math.min(remaining, this.inMacLength - this.inMacIndex);
                    System.arraycopy(data, offset, this.inMacBytes, this.inMacIndex, count);
                    this.inMacIndex += count;
                    offset += count;
                    remaining -= count;
                }
                if (this.inMacIndex < this.inMacLength) {
                    continue;
                }
                // UMAC covers the plaintext packet unless encrypt-then-MAC already fed it; its
                // nonce is the sequence number. Any mismatch gives 1015.
                if (this.inUmac != null) {
                    if (!this.inEncryptThenMac) {
                        this.inUmac.updateUmac(this.inBuffer, 0, this.inPacketLength);
                    }
                    this.inUmac.setUmacNonce(DataUtil.longToBytes((long)this.inSequence));
                    if (!ByteQueue.bytesEqual(this.inUmac.finishUmac(), this.inMacBytes)) {
                        throw new ProtocolException(1015, "SSH packet verification failed: UMAC mismatch (sequence number " + this.inSequence + ").");
                    }
                }
                else if (this.inHmac != null) {
                    // HMAC over sequence number and plaintext for encrypt-and-MAC;
                    // encrypt-then-MAC already fed ciphertext. Only the first inMacLength bytes
                    // are compared.
                    if (!this.inEncryptThenMac) {
                        this.inHmac.resetMac();
                        this.inHmac.updateMac(DataUtil.intToBytes(this.inSequence), false);
                        this.inHmac.updateMac(this.inBuffer, 0, this.inPacketLength, false);
                    }
                    this.inHmac.updateMac(Constants.EMPTY_BYTES, true);
                    final byte[] computedMac = this.inHmac.getMac();
                    for (int i = 0; i < this.inMacLength; ++i) {
                        if (computedMac[i] != this.inMacBytes[i]) {
                            throw new ProtocolException(1015, "SSH packet verification failed: HMAC mismatch (sequence number " + this.inSequence + ").");
                        }
                    }
                }
                ++this.inSequence;
                // Payload = packet after the 5-byte header, minus padding and any AEAD tag:
                // packetLength 32 with padding 7 gives 20 bytes, and AEAD packetLength 52 with
                // padding 11 gives 52-5-11-16=20.
                byte[] payload = DataUtil.copyOf(this.inBuffer, 5, this.inPacketLength - 5 - (this.inBuffer[4] & 0xFF) - (this.isInEncrypted() ? 16 : 0));
                int payloadStart = 0;
                if (this.inDecompressor != null) {
                    // The first compressed payload must open with a zlib header: compression
                    // method 8, window field at most 7, no preset dictionary, and the 16-bit
                    // header divisible by 31; otherwise 1016.
                    if (!this.inDecompressStarted) {
                        String zlibError = null;
                        final int cmf = payload[payloadStart++] & 0xFF;
                        final int flg = payload[payloadStart++] & 0xFF;
                        if ((cmf & 0xF) != 0x8) {
                            zlibError = "Unsupported compression algorithm, or stream is not in zlib format.";
                        }
                        else if (cmf > 127) {
                            zlibError = "Unsupported LZ77 window size.";
                        }
                        else if ((flg & 0x20) == 0x20) {
                            zlibError = "Dictionaries are not supported.";
                        }
                        else if (((cmf << 8) + flg) % 31 != 0) {
                            zlibError = "FCHECK value is incorrect.";
                        }
                        if (zlibError != null) {
                            throw new ProtocolException(1016, zlibError);
                        }
                        this.inDecompressStarted = true;
                    }
                    this.inDecompressor.setInput(payload, payloadStart, payload.length - payloadStart);
                    count = 0;
                    // Inflates into inDecompressBuf, growing it by 64 KiB whenever it fills, until
                    // input is used up.
                    do {
                        if (this.inDecompressBuf.length == count) {
                            final byte[] inDecompressBuf = new byte[count + 65536];
                            System.arraycopy(this.inDecompressBuf, 0, inDecompressBuf, 0, count);
                            this.inDecompressBuf = inDecompressBuf;
                        }
                        count += this.inDecompressor.inflate(this.inDecompressBuf, count, this.inDecompressBuf.length - count);
                    } while (this.inDecompressor.getRemaining() > 0);
                    payload = DataUtil.copyOf(this.inDecompressBuf, 0, count);
                }
                this.readState = 0;
                final WireBuffer packet = new WireBuffer(payload);
                // Skips the type byte so handlers read fields directly; getPacketType still reads
                // byte 0.
                packet.readByte();
                this.logPacket(packet, false);
                if (!this.handlePacket(packet)) {
                    this.pendingPackets.addElement(packet);
                }
                MapSupport.notifyWaiters(this.lock);
                // After USERAUTH_SUCCESS (52) is queued under delayed zlib, the rest of this input
                // is held and reading paused until enableCompression, because later packets are
                // compressed.
                if (this.pendingPackets.size() > 0 && this.serverCompressionAlg.equals("zlib@openssh.com") && getPacketType(packet) == 52) {
                    if (remaining > 0) {
                        this.pendingInput.appendRange(data, offset, data.length);
                    }
                    this.setReadEnabled(false);
                    return;
                }
                // Inbound bytes count toward renegotiation; crossing a positive threshold while
                // neither rekeying nor sending starts a rekey with this side's KEXINIT.
                if (this.kexState == 4) {
                    this.bytesSinceRekey += (long)this.inPacketLength;
                    if (this.bytesSinceRekey >= this.rekeyThreshold && this.rekeyThreshold > 0L && !this.rekeying && !this.keyExchanging) {
                        this.rekeying = true;
                        this.kexState = 4;
                        this.logInfo("Key renegotiation threshold exceeded. Beginning key renegotiation.");
                        this.sendAlgorithmList();
                    }
                }
            }
        }
        catch (Exception ex) {
            // Errors are reported as events rather than thrown to the reader.
            this.fireError(ex instanceof ProtocolException ? ((ProtocolException)ex) : new ProtocolException(ex));
        }
    }
    
    private void checkPacketLength(final int packetLength) {
        // Allowed range: at least 5, at least what is already read, at most max(window, 65536) +
        // max(packet size, 0), which is 2,129,920 with the defaults.
        final int max = Math.max(this.getMaxWindowSize(), 65536) + Math.max(this.getMaxPacketSize(), 0);
        if (packetLength < 5 || packetLength > max || packetLength < this.inBytesRead) {
            throw new ProtocolException(1015, "Invalid packet length: " + packetLength + ".");
        }
    }
    
    private boolean isOutEncrypted() {
        // True for AEAD ciphers only, which selects the tag-based framing.
        return this.outCipher != null && this.outCipher.isAead();
    }
    
    private boolean isInEncrypted() {
        return this.inCipher != null && this.inCipher.isAead();
    }
    
    private boolean isAeadCipher(final String cipherName) {
        return cipherName.equals("aes128-gcm@openssh.com") || cipherName.equals("aes256-gcm@openssh.com") || cipherName.equals("AEAD_AES_128_GCM") || cipherName.equals("AEAD_AES_256_GCM") || cipherName.equals("chacha20-poly1305@openssh.com");
    }
    
    /**
     * Copies the packet and overwrites secrets with '*' for logging: for USERAUTH_REQUEST with the
     * password method, the password and, when changing, the new one; for types 31 and 33, the
     * first length-prefixed field after the type. Other auth methods return the original array.
     */
    private byte[] maskSecrets(final byte[] packet, final int start) {
        final byte[] masked = new byte[packet.length];
        System.arraycopy(packet, 0, masked, 0, masked.length);
        final WireBuffer reader = new WireBuffer(masked);
        reader.skip(start);
        final byte packetType = reader.readByte();
        if (packetType == 50) {
            reader.readString();
            reader.readString();
            if (reader.remaining() == 0) {
                return packet;
            }
            final String method = reader.readString();
            if (!method.equals("password")) {
                return packet;
            }
            final boolean changePassword = reader.readBoolean();
            final int passwordLength = reader.readInt();
            for (int i = 0; i < passwordLength; ++i) {
                masked[reader.getPosition() + i] = 42;
            }
            if (changePassword) {
                reader.skip(passwordLength);
                final int newPasswordLength = reader.readInt();
                for (int j = 0; j < newPasswordLength; ++j) {
                    masked[reader.getPosition() + j] = 42;
                }
            }
        }
        else if (packetType == 31 || packetType == 33 || packetType == 33) {
            final int blobLength = reader.readInt();
            for (int i = 0; i < blobLength; ++i) {
                masked[reader.getPosition() + i] = 42;
            }
        }
        return masked;
    }
    
    /**
     * Logs packets from level 2; level 3 adds a hex dump.
     */
    private void logPacket(final WireBuffer packet, final boolean outgoing) {
        if (this.logLevel > 1) {
            this.writeLog(this.logLevel, this.describePacket(packet, outgoing, this.logLevel == 3), "Info");
        }
    }
    
    /**
     * Level 2 and above: lists each algorithm category one per line; the local list also shows
     * public key signature algorithms.
     */
    private void logAlgorithms(final boolean local, final String[] kexAlgs, final String[] hostKeyAlgs, final String[] ciphers, final String[] macs, final String[] compressions) {
        if (this.logLevel >= 2) {
            String str = local ? "Local Algorithms: " : "Remote Algorithms: ";
            str += "\r\n    Key exchange algorithms: \r\n        ";
            str += DataUtil.join(kexAlgs, ",\r\n        ");
            str += "\r\n    Server host key algorithms: \r\n        ";
            str += DataUtil.join(hostKeyAlgs, ",\r\n        ");
            str += "\r\n    Encryption algorithms: \r\n        ";
            str += DataUtil.join(ciphers, ",\r\n        ");
            str += "\r\n    MAC algorithms: \r\n        ";
            str += DataUtil.join(macs, ",\r\n        ");
            str += "\r\n    Compression algorithms: \r\n        ";
            str += DataUtil.join(compressions, ",\r\n        ");
            if (local) {
                final String[] signatureAlgs = DataUtil.tokenize(this.getPublicKeyAlgorithms(), ",");
                str += "\r\n    Public key signature algorithms: \r\n        ";
                str += DataUtil.join(signatureAlgs, ",\r\n        ");
            }
            this.logMessage(2, str);
        }
    }
    
    /**
     * Formats a one-line packet summary, with hex dump when asked. Outgoing buffers hold the type
     * at offset 5, after the reserved header; inbound at 0. Secrets are masked first, GSS kex
     * relabels types 30-34 and 40-41, and the name column is padded so types 5, 20 and 100 line
     * up.
     */
    private String describePacket(final WireBuffer packet, final boolean outgoing, boolean withDump) {
        final TextBuilder textBuilder = new TextBuilder();
        int typeOffset = outgoing ? 5 : 0;
        byte[] bytes = packet.getBuffer();
        if (this.isMaskSensitiveData() && bytes[typeOffset] == 50) {
            bytes = this.maskSecrets(bytes, typeOffset);
        }
        if (this.maskPublicKeys && (bytes[typeOffset] == 31 || bytes[typeOffset] == 33 || bytes[typeOffset] == 33)) {
            bytes = this.maskSecrets(bytes, typeOffset);
        }
        String str = "Unknown";
        switch (bytes[typeOffset]) {
            case 1: {
                str = "SSH_MSG_DISCONNECT";
                break;
            }
            case 2: {
                str = "SSH_MSG_IGNORE";
                break;
            }
            case 3: {
                str = "SSH_MSG_UNIMPLEMENTED";
                break;
            }
            case 4: {
                str = "SSH_MSG_DEBUG";
                break;
            }
            case 5: {
                str = "SSH_MSG_SERVICE_REQUEST";
                break;
            }
            case 6: {
                str = "SSH_MSG_SERVICE_ACCEPT";
                break;
            }
            case 7: {
                str = "SSH_MSG_EXT_INFO";
                break;
            }
            case 20: {
                str = "SSH_MSG_KEXINIT";
                break;
            }
            case 21: {
                str = "SSH_MSG_NEWKEYS";
                break;
            }
            case 30: {
                str = "SSH_MSG_KEXDH_INIT";
                break;
            }
            case 31: {
                str = "SSH_MSG_KEXDH_REPLY";
                break;
            }
            case 32: {
                str = "SSH_MSG_KEX_DH_GEX_INIT";
                break;
            }
            case 33: {
                str = "SSH_MSG_KEX_DH_GEX_REPLY";
                break;
            }
            case 34: {
                str = "SSH_MSG_KEX_DH_GEX_REQUEST";
                break;
            }
            case 50: {
                str = "SSH_MSG_USERAUTH_REQUEST";
                break;
            }
            case 51: {
                str = "SSH_MSG_USERAUTH_FAILURE";
                break;
            }
            case 52: {
                str = "SSH_MSG_USERAUTH_SUCCESS";
                break;
            }
            case 53: {
                str = "SSH_MSG_USERAUTH_BANNER";
                break;
            }
            case 60: {
                str = "SSH_MSG_USERAUTH_PK_OK (or SSH_MSG_USERAUTH_INFO_REQUEST)";
                break;
            }
            case 61: {
                str = "SSH_MSG_USERAUTH_INFO_RESPONSE";
                break;
            }
            case 63: {
                str = "SSH_MSG_USERAUTH_GSSAPI_EXCHANGE_COMPLETE";
                break;
            }
            case 64: {
                str = "SSH_MSG_USERAUTH_GSSAPI_ERROR";
                break;
            }
            case 65: {
                str = "SSH_MSG_USERAUTH_GSSAPI_ERRTOK";
                break;
            }
            case 66: {
                str = "SSH_MSG_USERAUTH_GSSAPI_MIC";
                break;
            }
            case 80: {
                str = "SSH_MSG_GLOBAL_REQUEST";
                break;
            }
            case 81: {
                str = "SSH_MSG_REQUEST_SUCCESS";
                break;
            }
            case 82: {
                str = "SSH_MSG_REQUEST_FAILURE";
                break;
            }
            case 90: {
                str = "SSH_MSG_CHANNEL_OPEN";
                break;
            }
            case 91: {
                str = "SSH_MSG_CHANNEL_OPEN_CONFIRMATION";
                break;
            }
            case 92: {
                str = "SSH_MSG_CHANNEL_OPEN_FAILURE";
                break;
            }
            case 93: {
                str = "SSH_MSG_CHANNEL_WINDOW_ADJUST";
                break;
            }
            case 94: {
                str = "SSH_MSG_CHANNEL_DATA";
                break;
            }
            case 95: {
                str = "SSH_MSG_CHANNEL_EXTENDED_DATA";
                break;
            }
            case 96: {
                str = "SSH_MSG_CHANNEL_EOF";
                break;
            }
            case 97: {
                str = "SSH_MSG_CHANNEL_CLOSE";
                break;
            }
            case 98: {
                str = "SSH_MSG_CHANNEL_REQUEST";
                break;
            }
            case 99: {
                str = "SSH_MSG_CHANNEL_SUCCESS";
                break;
            }
            case 100: {
                str = "SSH_MSG_CHANNEL_FAILURE";
                break;
            }
        }
        if (this.keyExchangeAlgorithm.length() > 0 && AlgorithmNames.isGss(this.keyExchangeAlgorithm)) {
            switch (bytes[typeOffset]) {
                case 30: {
                    str = "SSH_MSG_KEXGSS_INIT";
                    break;
                }
                case 31: {
                    str = "SSH_MSG_KEXGSS_CONTINUE";
                    break;
                }
                case 32: {
                    str = "SSH_MSG_KEXGSS_COMPLETE";
                    break;
                }
                case 33: {
                    str = "SSH_MSG_KEXGSS_HOSTKEY";
                    break;
                }
                case 34: {
                    str = "SSH_MSG_KEXGSS_ERROR";
                    break;
                }
                case 40: {
                    str = "SSH_MSG_KEXGSS_GROUPREQ";
                    break;
                }
                case 41: {
                    str = "SSH_MSG_KEXGSS_GROUP";
                    break;
                }
            }
        }
        if (bytes[typeOffset] == 94 && !this.logChannelData) {
            withDump = false;
        }
        final String padding = (bytes[typeOffset] >= 100) ? "" : ((bytes[typeOffset] >= 10) ? " " : "  ");
        textBuilder.appendFormat("[SSH] %s packet type (%d)%s%s.", outgoing ? "Outgoing" : "Incoming", bytes[typeOffset], padding, str);
        if (withDump) {
            textBuilder.appendFormat("\r\n");
            textBuilder.appendHex(bytes, typeOffset, bytes.length - typeOffset);
        }
        return textBuilder.getText();
    }
    
    private void logDebugMessage(String message) {
        // Only active when LogDebug is set; a trailing CRLF is added when missing.
        if (!this.logDebug) {
            return;
        }
        if (!message.endsWith("\r\n")) {
            message += "\r\n";
        }
        this.logToOutput("[Debug] " + message);
    }
    
    private String dumpBytes(final byte[] data) {
        return this.hexDump(data, 0, data.length);
    }
    
    /**
     * Hex dump with 16 bytes per line.
     */
    private String hexDump(final byte[] data, final int offset, final int length) {
        final StringBuffer sb = new StringBuffer();
        int i = offset;
        final int min = Math.min(data.length, offset + length);
        while (i < min) {
            for (int j = 0; j < 16 && i < data.length; ++j, ++i) {
                sb.append(DataUtil.toHex(data[i], 1, true));
                sb.append(" ");
            }
            sb.append("\r\n");
        }
        return sb.toString();
    }
    
    /**
     * Swaps short GSS names in the normalised list for the full names AlgorithmNames defines, then
     * joins them.
     */
    private String getKexAlgorithmsWithGss() {
        final String[] keyExchangeAlgorithmArray = this.getKeyExchangeAlgorithmArray();
        for (int i = 0; i < keyExchangeAlgorithmArray.length; ++i) {
            if (keyExchangeAlgorithmArray[i].equals("gss-group14-sha256")) {
                keyExchangeAlgorithmArray[i] = AlgorithmNames.GSS_GROUP14_SHA256;
            }
            else if (keyExchangeAlgorithmArray[i].equals("gss-group16-sha512")) {
                keyExchangeAlgorithmArray[i] = AlgorithmNames.GSS_GROUP16_SHA512;
            }
            else if (keyExchangeAlgorithmArray[i].equals("gss-nistp256-sha256")) {
                keyExchangeAlgorithmArray[i] = AlgorithmNames.GSS_NISTP256_SHA256;
            }
            else if (keyExchangeAlgorithmArray[i].equals("gss-curve25519-sha256")) {
                keyExchangeAlgorithmArray[i] = AlgorithmNames.GSS_CURVE25519_SHA256;
            }
            else if (keyExchangeAlgorithmArray[i].equals("gss-group14-sha1")) {
                keyExchangeAlgorithmArray[i] = AlgorithmNames.GSS_GROUP14_SHA1;
            }
            else if (keyExchangeAlgorithmArray[i].equals("gss-gex-sha1")) {
                keyExchangeAlgorithmArray[i] = AlgorithmNames.GSS_GEX_SHA1;
            }
        }
        return DataUtil.join(keyExchangeAlgorithmArray, ",");
    }
    
    public void logInfo(final String message) {
        this.logMessage(1, message);
    }
    
    /**
     * Level-filtered log entry plus an unconditional copy to logToOutput.
     */
    public void logMessage(final int level, final String message) {
        this.logAt(level, message, "Info");
        this.logToOutput(message);
    }
    
    public void logWarning(final String message) {
        this.logAt(1, message, "Info");
    }
    
    public void logChannelMessage(final String message, final String type) {
        this.logAt(2, message, type);
    }
    
    public void logAt(final int level, final String message, final String type) {
        // Drops messages above the current logLevel.
        if (level > this.logLevel) {
            return;
        }
        this.writeLog(level, message, type);
    }
    
    protected static boolean isX509SignAlgorithm(final String algorithm) {
        return !DataUtil.isEmpty(algorithm) && (algorithm.equalsIgnoreCase("x509v3-sign-rsa") || algorithm.equalsIgnoreCase("x509v3-sign-dss"));
    }
    
    @Override
    public void notifyDisconnect(final int code, final String description) {
        // Clears keep-alive count and kex state so a later connection starts fresh.
        super.notifyDisconnect(code, description);
        this.keepAliveCount = 0;
        this.kexState = 0;
    }
    
    @Override
    public void notifyConnected(final int code, final String description) {
        super.notifyConnected(code, description);
        this.keepAliveCount = 0;
    }
    
    @Override
    public void onWritable() {
        // The socket can take data again, so blocked output is flushed and flag 0x4 cleared on
        // channels.
        this.handleKeyExchangeDone(1);
    }
    
    /**
     * Channel and logging callbacks supplied by the subclass.
     */
    protected abstract void onChannelClosed(final ChannelBase channel);
    
    protected abstract void onChannelData(final ChannelBase channel, final WireBuffer packet);
    
    protected abstract void authorizeChannel(final String channelKey, final String channelType, final byte[] data, final boolean[] accept);
    
    protected abstract void onChannelOpened(final ChannelBase channel);
    
    protected abstract void onChannelRequestCheck(final ChannelBase channel, final String requestType, final WireBuffer packet, final boolean[] accept);
    
    protected abstract void onChannelRequestNoReply(final ChannelBase channel, final String requestType, final WireBuffer packet);
    
    protected abstract void logToOutput(final String message);
    
    /**
     * Optional hooks with empty defaults.
     */
    protected void onChannelEof(final ChannelBase channelBase) {
    }
    
    protected void onChannelDataHook(final ChannelBase channelBase, final WireBuffer packet) {
    }
    
    protected void onChannelReady(final ChannelBase channelBase) {
    }
}
