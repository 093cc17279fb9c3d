/*
 * Implements an SFTP channel that runs in one of two modes, chosen when it is constructed. As a
 * client, each public operation becomes a StreamContext request: readCount says which operation it
 * is and writeCount says which step it has reached. As a server, the channel decodes incoming
 * requests and passes them to an SftpFileOperations handler. handleData rebuilds length-prefixed
 * packets from the byte stream and queues them; in client mode poll hands each packet to the
 * request that sent its id, and processPendingRequests then advances every pending request by one
 * step. Synchronous callers loop on poll until writeCount reaches 99. The lock object guards the
 * request and packet queues, so it must be set by the host constructor or by attach before any of
 * this runs.
 */
package IxriRo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

/**
 * SFTP channel. Client operations are queued as requests and advanced step by step while packets
 * arrive; when attached to a file operations host the channel answers SFTP requests instead.
 */
public class SftpChannel extends SubsystemChannel {

  /** When true, packets are numbered and sent as client requests. */
  private boolean directTransport = true;

  /** Whether existing remote or local files may be overwritten. */
  private boolean forceWrite = false;

  /** Passed to the path helpers when building and joining paths. */
  private boolean followSymlinks = false;

  /** Negotiated protocol version. */
  private int protocolVersion = 0;

  /** Maximum SFTP protocol version offered. */
  private int maxProtocolVersion = 3;

  /** File open mode flags. */
  private int modeFlags = 0;

  /** Size of a single read or write chunk in bytes. */
  private int bufferSize = 0;

  /**
   * Local line-ending bytes. When the mode flags equal 1, downloads use FileUtils.replaceInStream
   * to swap the server sequence for this one, and writes pass both sequences to
   * FileUtils.createWritePacket.
   */
  private byte[] commandBytes = Constants.DEFAULT_LOCAL_EOL;

  /** Newline sequence; replaced by the one the server announces. */
  private byte[] newlineBytes = Constants.DEFAULT_SERVER_EOL;

  /** Set while one thread is processing requests. */
  private boolean processing = false;

  /** Last request identifier handed out. */
  private int requestCounter = 0;

  /** Pending requests together with their current state. */
  private Vector requests = new Vector<>();

  /** Received packets waiting to be processed in order. */
  private Vector incomingPackets = new Vector<>();

  /** Object used for locking when synchronizing threads. */
  private Object lock = null;

  /** Number of milliseconds until an unused cached handle expires. */
  private int cacheExpiryMillis = 5000;

  /** Next time to clean up cache entries (in milliseconds). */
  private long nextCacheCleanup = 0L;

  /** Cache of recently used handles, keyed by path and direction. */
  private Hashtable cache = new Hashtable<>();

  /** 0 while reading the packet length, 1 while reading the packet data. */
  private int readState = 0;

  /** Buffer holding the packet length. */
  private byte[] headerBuffer = null;

  /** Number of bytes read into the header buffer. */
  private int headerBytesRead = 0;

  /** Length of the packet being received. */
  private int packetLength = 0;

  /** Storage for the packet bytes as they are received. */
  private byte[] packetBuffer = null;

  /** Offset in the packet buffer where the next byte goes. */
  private int packetOffset = 0;

  /** If true, incoming packets are being dispatched. */
  private boolean draining = false;

  /** Protocol version negotiated in server mode. */
  private int negotiatedVersion;

  /** Language tag added to status responses. */
  private String languageTag = "";

  /** Handler that serves requests in server mode. */
  private SftpFileOperations serverHandler = null;

  /** Receives events about running operations. */
  private TransferListener transferListener = null;

  /**
   * Copied into each request. For uploads it sets the percentage to -1, restarts a TimePoint after
   * every acknowledged write, and keeps the write step retrying empty reads while that TimePoint
   * reports time remaining.
   */
  private boolean checksumEnabled = false;

  /** If true, file modification times are kept on transfer. */
  private boolean preserveTimestamps = false;

  /** Selects lstat instead of stat when reading attributes. */
  private boolean useStat = false;

  /** If true, remote directories are canonicalized by the server. */
  private boolean resolvePaths = true;

  /** If true, name matching is case sensitive. */
  private boolean caseSensitive = true;

  /** Control byte sent with realpath requests (used when 2 or 3). */
  private int canonicalMode = 1;

  /**
   * Passed to TimePoint.start when checksum handling is on during uploads; the rest of this class
   * does not read it.
   */
  private int pipelineDepth = 1;

  /** Number of requests kept in flight during transfers. */
  private int maxPendingRequests = 8;

  /** Offset at which transfers start. */
  private long startOffset = 0L;

  /** When greater than zero, downloads stop after this many bytes. */
  private long transferLimit = 0L;

  /**
   * Filled from the statvfs or space-available reply as blocks times block size; reset to 0 when
   * both queries fail.
   */
  private long totalSpace = 0L;

  /**
   * Filled from the same replies as totalSpace, and reset to 0 alongside it.
   */
  private long freeSpace = 0L;

  /**
   * Base directory for relative remote paths. configureRequest copies it into request.host, and
   * changeDirectory and attach replace it with the server's canonical form when resolvePaths is
   * set.
   */
  private String currentDirectory = "";

  /**
   * Remote file name that configureRequest copies into request.database. Most operations join it
   * onto the current directory unless it already starts with the remote root.
   */
  private String statPath = "";

  /**
   * Copied into request.comment and used there as the local file path for downloads, uploads and
   * timestamp handling.
   */
  private String localPath = "";

  /**
   * Copied into request.filter. Directory listings use it to split the name pattern into
   * alternatives.
   */
  private String filterPattern = "";

  /**
   * Copied into request.timeZone and used to format the modification times of directory entries.
   */
  private String timeZone = "";

  /** Command executed when the sftp subsystem is not available. */
  private String fallbackCommand = "";

  /**
   * getAttributes returns this value, while it is non-null, without sending a stat. setStatPath
   * and clearCachedAttributes reset it.
   */
  private SftpAttributes cachedAttributes = null;

  /**
   * When non-null, downloads write here instead of opening the local file, and the listener's
   * shouldCloseStreams decides whether it is closed at the end.
   */
  private OutputStream outputStream = null;

  /**
   * When non-null, uploads read from this stream instead of opening the local file; its
   * available() count sets the expected size.
   */
  private InputStream inputStream = null;

  /** Attributes of the directory entry being reported. */
  private SftpAttributes currentEntry = null;

  /**
   * Handle kept between openDirectory and closeDirectory; closeDirectory clears it.
   */
  private byte[] directoryHandle = null;

  /** Number of milliseconds between cache cleanups. */
  private int cleanupIntervalMillis = 2000;

  /** Offset of the chunk being reported while progress is fired. */
  private long currentTransferOffset = 0L;

  /** Path of the chunk being reported while progress is fired. */
  private String currentTransferPath = "";

  /**
   * Builds a standalone client channel with no transport. The lock stays null until attach
   * supplies the connection's syncRoot, so no queued work may run before that.
   */
  SftpChannel(String id) {
    super(id);

    requests.clear();
    incomingPackets.clear();
    cache.clear();

    subsystem = true;
    // Holds the 4-byte big-endian length prefix, which may arrive split across several handleData
    // calls.
    headerBuffer = new byte[4];

    // Sets the chunk size to 32768 and allocates the packet buffer that handleData fills.
    setBufferSize(32768);

    directTransport = true;
    currentDirectory = ".";
  }

  /**
   * Builds a channel bound to a transport. The host's type decides the mode: a host that is an
   * SftpFileOperations makes this a server channel that answers requests through it.
   */
  SftpChannel(SshTransport host, String id, String type) {
    super(host, id, type);

    requests.clear();
    incomingPackets.clear();
    cache.clear();

    subsystem = true;
    headerBuffer = new byte[4];

    lock = host.syncRoot;
    // A false value turns off request numbering in sendPacket and makes handleData answer each
    // packet as soon as it is complete.
    directTransport = !(host instanceof SftpFileOperations);
    if (host instanceof TransferListener) {
      transferListener = (TransferListener) host;
    }
    if (host instanceof SftpFileOperations) {
      serverHandler = (SftpFileOperations) host;
    }
  }

  public void setForceWrite(boolean forced) {
    forceWrite = forced;
  }

  public void setFollowSymlinks(boolean followSymlinks) {
    this.followSymlinks = followSymlinks;
  }

  /**
   * Offered in the init packet and used as the upper bound in both client and server negotiation,
   * so it has to be set before attach to have any effect.
   */
  public void setMaxProtocolVersion(int version) {
    maxProtocolVersion = version;
  }

  /**
   * Copied into request.subpacketCount and passed to every open and write packet; the value 1 also
   * turns on newline translation in downloads.
   */
  public void setModeFlags(int value) {
    modeFlags = value;
  }

  public void setBufferSize(int bufferSize) {
    // Clamps the chunk size to the range 4096 to 131072. For example, 200000 becomes 131072 and
    // 1000 becomes 4096.
    this.bufferSize = Math.max(4096, Math.min(bufferSize, 131072));
    // The receive buffer starts at the chunk size plus 256 bytes, with a floor of 32768. So 131072
    // gives 131328, while 4096 gives 32768; handleData grows it further if a larger packet
    // arrives.
    packetBuffer = new byte[Math.max(this.bufferSize + 256, 32768)];
  }

  public void setCommandBytes(byte[] bytes) {
    commandBytes = bytes;
  }

  public void setCommandBytes(String command) {
    // Takes a textual byte description, parsed by ByteUtils.parseBytes, as the string setter for
    // newlines does.
    commandBytes = ByteUtils.parseBytes(command);
  }

  public void setNewlineBytes(byte[] bytes) {
    newlineBytes = bytes;
  }

  public void setNewlineBytes(String newline) {
    newlineBytes = ByteUtils.parseBytes(newline);
  }

  public void setCurrentDirectory(String path) {
    currentDirectory = path;
  }

  public void setStatPath(String path) {
    // The stored attributes describe the old path, so they are dropped and the next getAttributes
    // call asks the server again.
    statPath = path;
    cachedAttributes = null;
  }

  public void setFallbackCommand(String command) {
    fallbackCommand = command;
  }

  public void setChecksumEnabled(boolean enabled) {
    this.checksumEnabled = enabled;
  }

  public void setPreserveTimestamps(boolean enabled) {
    preserveTimestamps = enabled;
  }

  public void setUseStat(boolean enabled) {
    this.useStat = enabled;
  }

  public void setResolvePaths(boolean enabled) {
    resolvePaths = enabled;
  }

  public void setCaseSensitive(boolean enabled) {
    this.caseSensitive = enabled;
  }

  public void setFilterPattern(String pattern) {
    filterPattern = pattern;
  }

  public void setTimeZone(String value) {
    timeZone = value;
  }

  public void setMaxPendingRequests(int count) {
    // Caps how many read requests a download, or write requests an upload, keeps outstanding. The
    // single-chunk methods use a fixed cap of 5 instead.
    maxPendingRequests = count;
  }

  public void setTransferLimit(long limit) {
    // Read by downloads only: once the bytes received would pass this value, the chunk is cut at
    // the limit and the transfer stops.
    transferLimit = limit;
  }

  public void setPipelineDepth(int depth) {
    pipelineDepth = depth;
  }

  public void setCleanupIntervalMillis(int cleanupMillis) {
    cleanupIntervalMillis = cleanupMillis;
  }

  public boolean isFollowSymlinks() {
    return followSymlinks;
  }

  public String getCurrentDirectory() {
    return currentDirectory;
  }

  public String getStatPath() {
    return statPath;
  }

  public boolean isChecksumEnabled() {
    return checksumEnabled;
  }

  public boolean isPreserveTimestamps() {
    return preserveTimestamps;
  }

  public boolean isUseStat() {
    return useStat;
  }

  public boolean isResolvePaths() {
    return resolvePaths;
  }

  public boolean isCaseSensitive() {
    return caseSensitive;
  }

  public String getCommandString() {
    // Renders the local line-ending bytes back into the textual form that the string setter
    // accepts.
    return ByteUtils.formatBytes(commandBytes);
  }

  public String getNewlineString() {
    return ByteUtils.formatBytes(newlineBytes);
  }

  public String getFilterPattern() {
    return filterPattern;
  }

  public String getTimeZone() {
    return timeZone;
  }

  public String getFallbackCommand() {
    return fallbackCommand;
  }

  public int getModeFlags() {
    return modeFlags;
  }

  public int getMaxPendingRequests() {
    return maxPendingRequests;
  }

  public long getTransferLimit() {
    return transferLimit;
  }

  public long getTotalSpace() {
    return totalSpace;
  }

  public long getFreeSpace() {
    return freeSpace;
  }

  public int getPipelineDepth() {
    return pipelineDepth;
  }

  public int getBufferSize() {
    return bufferSize;
  }

  public int getMaxProtocolVersion() {
    return maxProtocolVersion;
  }

  public int getProtocolVersion() {
    return protocolVersion;
  }

  public SftpAttributes getCurrentEntry() {
    return currentEntry;
  }

  public void resetPacketReader() {
    // Returns the reader to its length-reading state, so the next handleData starts a new packet.
    readState = 0;
    headerBuffer = new byte[4];
    headerBytesRead = 0;
    packetLength = 0;
    // The buffer is dropped first, and setBufferSize then allocates a fresh one; it also sets the
    // chunk size back to 32768.
    packetBuffer = null;
    setBufferSize(32768);
  }

  public void clearCachedAttributes() {
    cachedAttributes = null;
  }

  /** Queues a received SFTP packet for later processing. */
  public void queueIncomingPacket(WireBuffer packet) {
    // handleData may call this from the transport's receive path while another thread drains the
    // queue, so additions take the shared lock.
    synchronized (lock) {
      incomingPackets.addElement(packet);
    }
  }

  /** Closes and forgets the cached read and write handles for the given path. */
  public void invalidateCache(String path) {
    // With an empty cache there is nothing to close, so no request is sent.
    if (cache.size() == 0) {
      return;
    }
    // Keys are the path followed by the direction flag; reads use true and writes use false, so
    // one path can hold two handles.
    byte[] readHandle = getCache(path, true);
    if (readHandle != null) {
      // The entry is removed before the close is sent, so a chunk request started meanwhile cannot
      // pick up a handle that is being closed.
      cache.remove(path + true);
      synchronized (lock) {
        // closeHandle waits in awaitRequest until the server answers, so this call blocks for a
        // full round trip per handle.
        closeHandle(readHandle);
      }
    }
    byte[] writeHandle = getCache(path, false);
    if (writeHandle != null) {
      cache.remove(path + false);
      synchronized (lock) {
        closeHandle(writeHandle);
      }
    }
  }

  /** Removes a file, relative to the given directory unless it is rooted, from the cache. */
  public void invalidateCachedPath(String path, String filename) {
    String fullPath = filename;
    // Names that already start with the remote root are used as they are; any other name is joined
    // onto the given directory first, matching how the chunk methods built the cache key.
    if (!fullPath.startsWith(FileUtils.toPosixSeparator(followSymlinks, remoteRoot))) {
      fullPath = FileUtils.combinePath(followSymlinks, path, filename);
    }
    invalidateCache(fullPath);
  }

  /** Deletes the first incoming packet. */
  private void removeFirstIncoming() {
    synchronized (lock) {
      incomingPackets.removeElementAt(0);
    }
  }

  /** Returns the first incoming SFTP packet without removing it. */
  private WireBuffer peekIncoming() {
    // Callers must check incomingCount first, because elementAt throws on an empty vector.
    return (WireBuffer) incomingPackets.elementAt(0);
  }

  /** Returns the number of incoming packets. */
  private int incomingCount() {
    return incomingPackets.size();
  }

  /** Stores a handle in the cache. */
  private void putCache(String path, boolean input, byte[] entry) {
    // Each new entry gets a fresh expiry cacheExpiryMillis ahead and its use count raised once;
    // the chunk method's finally block later releases that use.
    CacheEntry value = new CacheEntry(entry);
    value.expiresAt = System.currentTimeMillis() + cacheExpiryMillis;
    value.useCount++;
    // The key is the path with the direction flag appended as text, so a path P reading and a path
    // P writing never share an entry.
    MapSupport.put(cache, path + input, value);
  }

  /** Retrieves a handle from the cache. */
  private byte[] getCache(String path, boolean input) {
    // Returns null when no entry exists; the chunk methods treat that as a reason to open the file
    // again.
    CacheEntry value = (CacheEntry) MapSupport.get(cache, path + input);
    if (value == null) {
      return null;
    }
    return value.handle;
  }

  /** Resets the expiration time of a cache entry. */
  private void touchCache(String path, boolean input) {
    CacheEntry value = (CacheEntry) MapSupport.get(cache, path + input);
    // Called each time a chunk is sent on a handle, so a handle in steady use keeps moving its
    // expiry forward.
    if (value != null) {
      value.expiresAt = System.currentTimeMillis() + cacheExpiryMillis;
    }
  }

  /** Increases the usage count of a cache entry. */
  private void acquireCache(String path, boolean input) {
    CacheEntry value = (CacheEntry) MapSupport.get(cache, path + input);
    // Called when createReadRequest or createWriteRequest reuses a cached handle, which keeps
    // eviction from closing it while the chunk is in progress.
    if (value != null) {
      value.useCount++;
    }
  }

  /** Decreases the usage count of a cache entry. */
  private void releaseCache(String path, boolean input) {
    CacheEntry value = (CacheEntry) MapSupport.get(cache, path + input);
    // Balances either acquireCache, on a cache hit, or the initial increment in putCache, on a
    // miss; eviction needs the count back at zero.
    if (value != null) {
      value.useCount--;
    }
  }

  /**
   * Removes unused expired entries from the cache and returns their handles, or null when no
   * cleanup is due. Cleanup runs once the interval has passed or the cache holds 500 or more
   * entries; it repeats with a growing margin until at most 500 entries remain.
   */
  private Vector evictExpiredCache() {
    // Returns quickly until the cleanup time arrives, unless the cache has grown to 500 entries,
    // which forces a pass at once.
    if (System.currentTimeMillis() < nextCacheCleanup && cache.size() < 500) {
      return null;
    }
    // The margin shifts each later pass forward in time. With 500 added after each pass, the
    // second pass also evicts idle entries due to expire within half a second, and so on, until
    // the size drops to 500.
    long offset = 0L;
    Vector entries = new Vector<>();
    do {
      ValueSource keys = MapSupport.keys(cache);
      while (keys.isReady()) {
        String key = (String) keys.getValue();
        CacheEntry value = (CacheEntry) MapSupport.get(cache, key);
        // Only entries with no active users are taken; an entry held by a running chunk survives
        // whatever its expiry.
        if (value.useCount == 0 && System.currentTimeMillis() + offset > value.expiresAt) {
          cache.remove(key);
          entries.add(value.handle);
        }
      }
      offset += 500L;
    } while (cache.size() > 500);

    // The next regular cleanup is scheduled relative to the end of this pass.
    nextCacheCleanup = System.currentTimeMillis() + cleanupIntervalMillis;
    return entries;
  }

  /** Adds the specified request to the top of the list. */
  private void addFirstRequest(StreamContext request) {
    synchronized (lock) {
      // New requests go to index 0, so the vector runs from newest to oldest, and loops that walk
      // it backward handle the oldest first.
      requests.add(0, request);
    }
  }

  private StreamContext getRequest(int index) {
    return (StreamContext) requests.elementAt(index);
  }

  private void removeRequest(StreamContext request) {
    synchronized (lock) {
      requests.removeElement(request);
    }
  }

  private int requestCount() {
    return requests.size();
  }

  /** Evicts expired handles from the cache and sends close requests for them. */
  private void closeEvictedHandles() {
    // A null result means no cleanup was due; the loop guard covers that case.
    Vector handles = evictExpiredCache();
    for (int i = 0; handles != null && i < handles.size(); i++) {
      sendCloseHandle((byte[]) handles.get(i));
    }
  }

  /** Queues a close request for a handle without waiting for it. */
  private void sendCloseHandle(byte[] handle) {
    // Close requests for evicted handles are queued without waiting, so cache upkeep never blocks
    // the request loop.
    StreamContext request = new StreamContext();
    // Kind 19 matches no case in processPendingRequests; poll finishes these requests itself
    // through processPendingClose as soon as their reply arrives.
    request.readCount = 19;
    WireBuffer packet = FileUtils.createPacket((byte) 4);
    packet.writeByteString(handle);
    request.pushCode(sendPacket(packet));
    // Starts at step 2 because the packet has already been sent; only the reply is still
    // outstanding.
    request.writeCount = 2;
    addFirstRequest(request);
  }

  @Override
  public void handleData(WireBuffer buffer) {
    // Each call carries a length-prefixed block of channel data. The loop consumes all of it, and
    // packet boundaries may fall anywhere inside it.
    int remaining = buffer.readInt();

    while (remaining > 0) {
      switch (readState) {
        case 0:
          {
            // Read the packet length.
            int copy = Math.min(remaining, 4 - headerBytesRead);
            // Copies only the bytes still missing from the 4-byte prefix. If 1 byte arrived in an
            // earlier call and 10 arrive now, 3 fill the header and the other 7 are left for the
            // data state.
            buffer.read(headerBuffer, headerBytesRead, copy);
            headerBytesRead += copy;
            remaining -= copy;
            if (headerBytesRead < 4) {
              continue;
            }
            // A negative length means the top bit of the prefix was set; it is rejected, because
            // it cannot be used as a packet size.
            packetLength = ByteUtils.readInt(headerBuffer, 0);
            if (packetLength < 0) {
              throw new ProtocolException(1105, "Received invalid SFTP packet length: " + packetLength + ".");
            }
            packetOffset = 0;
            readState = 1;
            continue;
          }
        default:
          {
            // Read the packet data.
            int copy = Math.min(remaining, packetLength - packetOffset);
            // The buffer is only enlarged as data actually arrives. For example, a 32768-byte
            // buffer receiving a 100000-byte packet doubles to 65536 once byte 32769 arrives, and
            // later to at most 100000.
            if (packetOffset + copy > packetBuffer.length) {
              // Grow the buffer as data arrives rather than trusting the announced length up front.
              long grown = Math.max((long) packetBuffer.length * 2, (long) (packetOffset + copy));
              // The new size is capped at the announced length, so the buffer never grows past the
              // packet being read.
              packetBuffer = Arrays.copyOf(packetBuffer, (int) Math.min((long) packetLength, grown));
            }
            buffer.read(packetBuffer, packetOffset, copy);
            packetOffset += copy;
            remaining -= copy;
            if (packetOffset == packetLength) {
              // The packet keeps the type byte at offset 0 and the request id at offsets 1 to 4,
              // which is why poll reads the id with getInt(1) and the status checks read the
              // status with getInt(5).
              WireBuffer packet = new WireBuffer(packetBuffer, 0, packetLength);
              packet.readByte(); // Position past the packet type.
              queueIncomingPacket(packet);

              // In server mode, requests are answered right away.
              if (!directTransport) {
                // Server replies must follow each request in order, so the packet is answered
                // before the next one is parsed.
                dispatchIncoming();
              }

              // Reset only once a whole packet is complete; a partial packet keeps state 1 across
              // calls until its last byte arrives.
              headerBytesRead = 0;
              readState = 0;
            }
            continue;
          }
      }
    }
  }

  /** Answers queued SFTP requests in server mode, one thread at a time. */
  private void dispatchIncoming() {
    // The draining flag lets only one thread work through the queue; a second caller returns at
    // once and leaves its packet to the thread already looping.
    synchronized (lock) {
      if (draining) {
        return;
      }
      draining = true;
    }
    try {
      // Each packet is taken off the queue before it is handled, so a failing handler does not
      // leave it at the head to be handled again.
      while (incomingCount() > 0) {
        WireBuffer packet = peekIncoming();
        removeFirstIncoming();

        if (serverHandler != null) {
          // Incoming requests are logged through the handler before dispatch; outgoing replies are
          // logged in sendPacket.
          serverHandler.tracePacket(packet, false);
        }

        // The type byte was consumed in handleData, so every handler starts reading at the request
        // id.
        switch (getPacketType(packet)) {
          // -56 is the unsigned byte 200 read as a signed Java byte; such requests are consumed
          // and get no reply.
          case -56:
            ignoreExtended(packet);
            continue;
          case 1:
            handleVersion(packet);
            continue;
          case 3:
            handleOpen(packet);
            continue;
          case 4:
            handleClose(packet);
            continue;
          case 5:
            handleRead(packet);
            continue;
          case 6:
            handleWrite(packet);
            continue;
          case 7:
          case 8:
          case 17:
            handleStat(packet);
            continue;
          case 9:
          case 10:
            handleSetAttributes(packet);
            continue;
          case 11:
            handleOpenDirectory(packet);
            continue;
          case 12:
            ignoreReadDirectory(packet);
            continue;
          case 13:
            handleRemove(packet);
            continue;
          case 14:
            handleMkdir(packet);
            continue;
          case 15:
            handleRmdir(packet);
            continue;
          case 16:
            ignoreRealPath(packet);
            continue;
          case 18:
            handleRename(packet);
            continue;
          default:
            transport().log("Received unsupported SFTP packet type: " + getPacketType(packet) + ".");
            // readInt returns the request id, since the type byte is already consumed; the client
            // receives status code 8 for that id.
            sendStatusError(packet.readInt(), 8);
            continue;
        }
      }
    } finally {
      synchronized (lock) {
        // Cleared in finally so that a handler that throws does not leave the server unable to
        // answer later requests.
        draining = false;
      }
    }
  }

  /**
   * Matches received packets to their requests and advances the pending requests. Only one thread
   * processes at a time; others wait briefly and return.
   */
  @Override
  public void poll() {
    // Without a transport nothing can be sent or received, so no work is attempted.
    if (transport() == null) {
      return;
    }

    synchronized (lock) {
      if (processing) {
        // Another thread is already processing. This caller waits up to 20 ms for a signal and
        // returns, and its own loop calls poll again.
        MapSupport.await(lock, 20);
        return;
      }
      processing = true;
    }
    boolean complete;
    try {
      while (incomingCount() > 0) {
        WireBuffer packet = peekIncoming();
        removeFirstIncoming();

        // The id sits right after the type byte. The packet goes to the request whose list of sent
        // ids includes it, and a packet that no pending request claims is dropped.
        int id = packet.getInt(1);
        for (int i = 0; i < requestCount(); i++) {
          StreamContext request = getRequest(i);
          if (request.containsCode(id)) {
            request.queuePacket(packet);
            // Close requests for evicted handles have no step function in processPendingRequests,
            // so their reply is handled as soon as it is matched.
            if (request.readCount == 19) {
              processPendingClose(request);
            }
            break;
          }
        }
      }

      // Run after routing, so every request sees all the replies received so far within this same
      // pass.
      complete = processPendingRequests();
    } finally {
      // Reset in finally so an exception from a request step does not lock out every later poll.
      processing = false;
    }

    // When a chunk request is still waiting, the thread sleeps up to 20 ms on the lock, or until
    // sendPacket signals, and then the onIdle hook runs.
    if (!complete) {
      synchronized (lock) {
        MapSupport.await(lock, 20);
      }
      onIdle();
    }
  }

  /** Cancels all pending SFTP requests. */
  public void cancelOperations() {
    // The error is given to every pending request during the next pass and then cleared, so it
    // does not affect requests queued later.
    pendingError = new ProtocolException(1040, "Operation has been canceled.");
    processPendingRequests();
  }

  /** Called when processing left chunk requests unfinished. */
  protected void onIdle() {}

  /** Writes a chunk to the remote file and waits until it is acknowledged. */
  public void writeRemoteChunk(String connectionId, String request, long j, int bufferSize, byte[] inputBuffer) {
    // Offset j and length bufferSize describe the remote range; the bytes come from inputBuffer
    // starting at its index 0.
    StreamContext streamContext = createWriteRequest(connectionId, request, j, bufferSize, inputBuffer);
    try {
      // Step 99 means processWriteChunk has received every acknowledgement and removed the
      // request.
      while (streamContext.writeCount != 99) {
        if (isClosed()) {
          throw new ProtocolException("Channel is closed.");
        }
        if (!transport().isConnected()) {
          throw new ProtocolException("Connection disconnected.");
        }
        poll();
      }
    } catch (ProtocolException e) {
      // Remove the pending request before passing along the exception.
      removeRequest(streamContext);
      throw e;
    } finally {
      // Runs on success and on failure alike, so the use taken by putCache or acquireCache is
      // always given back and the handle can later be evicted.
      releaseCache(connectionId + request, false);
    }
  }

  /** Queues a request that writes a single chunk. */
  public StreamContext createWriteRequest(String connectionId, String request, long j, int bufferSize, byte[] inputBuffer) {
    StreamContext streamContext = new StreamContext();
    // Kind 18 sends this request to processWriteChunk, which returns false while it waits and so
    // keeps poll's idle pause short.
    streamContext.readCount = 18;
    streamContext.host = connectionId;
    streamContext.database = request;
    streamContext.endOffset = j;
    // Both offsets start at j: endOffset moves forward with each chunk sent, while startOffset
    // keeps the range start for progress reporting.
    streamContext.startOffset = j;
    // Here packetLength is the total number of bytes to write, and bytesWritten counts up to it.
    streamContext.packetLength = bufferSize;
    streamContext.payload = inputBuffer;
    // A cached write handle lets the request skip the open and go straight to sending data.
    streamContext.keyData = getCache(connectionId + request, false);
    if (streamContext.keyData != null) {
      acquireCache(connectionId + request, false);
    }
    streamContext.writeCount = 0;
    addFirstRequest(streamContext);
    return streamContext;
  }

  /** Reads a chunk from the remote file and returns the number of bytes read. */
  public int readRemoteChunk(String connectionId, String request, long j, int bufferSize, byte[] outputBuffer) {
    // Same loop as writeRemoteChunk, but using the read-direction cache entry.
    StreamContext streamContext = createReadRequest(connectionId, request, j, bufferSize, outputBuffer);
    try {
      while (streamContext.writeCount != 99) {
        if (isClosed()) {
          throw new ProtocolException("Channel is closed.");
        }
        if (!transport().isConnected()) {
          throw new ProtocolException("Connection disconnected.");
        }
        poll();
      }
    } catch (ProtocolException e) {
      removeRequest(streamContext);
      throw e;
    } finally {
      releaseCache(connectionId + request, true);
    }
    // packetType counts the bytes actually received. It can be less than bufferSize when the file
    // ends inside the range.
    return streamContext.packetType;
  }

  /** Queues a request that reads a single chunk. */
  public StreamContext createReadRequest(String connectionId, String request, long j, int bufferSize, byte[] outputBuffer) {
    StreamContext streamContext = new StreamContext();
    streamContext.readCount = 17;
    streamContext.host = connectionId;
    streamContext.database = request;
    streamContext.endOffset = j;
    streamContext.startOffset = j;
    streamContext.packetLength = bufferSize;
    streamContext.payload = outputBuffer;
    // The read-direction entry is used, so a file can have an open read handle and an open write
    // handle at the same time.
    streamContext.keyData = getCache(connectionId + request, true);
    if (streamContext.keyData != null) {
      acquireCache(connectionId + request, true);
    }
    streamContext.writeCount = 0;
    addFirstRequest(streamContext);
    return streamContext;
  }

  /** Changes the current remote directory. */
  public void changeDirectory(String path) {
    // An empty path means the current directory itself.
    if (path == null || path.length() == 0) {
      path = ".";
    }
    if (!ByteUtils.isEmpty(currentDirectory)) {
      // A relative path is resolved against the current directory before it is sent to the server.
      path = FileUtils.combinePath(followSymlinks, currentDirectory, path);
    }
    if (transport() != null && transport().isConnected() && resolvePaths) {
      // The path gets a trailing slash and is then canonicalized by a realpath round trip. Without
      // a live connection, or with resolvePaths off, the joined path is stored as it is.
      path = resolveRemotePath(normalizeDirectory(path));
    }
    setCurrentDirectory(path);
  }

  /** Requests cancelation of the operation with the given request id. */
  public void cancelRequestsFor(String passphrase) {
    synchronized (lock) {
      // Walks from the oldest request to the newest and marks only the first match; that request
      // then ends with the cancel error at its next step.
      for (int i = requestCount() - 1; i >= 0; i--) {
        StreamContext request = getRequest(i);
        if (passphrase.equals(request.passphrase)) {
          request.exceptionHandler = new ProtocolException(1040, "Operation has been canceled.");
          break;
        }
      }
    }
  }

  /**
   * Opens and closes the configured remote file.
   *
   * @param asyncMode when true, the request is only queued and its id is returned.
   */
  public String openFile(boolean asyncMode) {
    // Kind 14 is processOpenFile, which opens the configured file and closes the handle again.
    StreamContext streamContext = createRequest(14);
    if (asyncMode) {
      // In async mode the caller receives the request id that listener events carry, and the work
      // happens during later polls.
      return streamContext.passphrase;
    }
    // awaitRequest clears the id before waiting, so a synchronous call gets no completion event
    // and reports errors by throwing instead.
    awaitRequest(streamContext);
    return "";
  }

  /**
   * Advances every pending request by one step.
   *
   * @return false if a chunk request is still waiting for data
   */
  private boolean processPendingRequests() {
    // Only the chunk kinds 17 and 18 can clear this flag; every other kind uses
    // transport().waitForData() inside its own step while it waits.
    boolean complete = true;
    synchronized (lock) {
      // Walks backward so that a request removing itself during its step does not shift the
      // indexes still to be visited.
      for (int i = requestCount() - 1; i >= 0; i--) {
        StreamContext request = getRequest(i);

        // A pending cancelation applies to every request.
        if (pendingError != null) {
          request.exceptionHandler = pendingError;
        }

        // Kinds missing from this switch, such as 19, are skipped here and finished elsewhere.
        switch (request.readCount) {
          case 3:
            processDownload(request);
            break;
          case 4:
          case 5:
            processUpload(request);
            break;
          case 6:
            processFileDelete(request);
            break;
          case 7:
            processFileRename(request);
            break;
          case 8:
            processReadDirectory(request);
            break;
          case 9:
            processMakeDirectory(request);
            break;
          case 10:
            processRemoveDirectory(request);
            break;
          case 12:
            processSetFileProperties(request);
            break;
          case 13:
            processFileStat(request);
            break;
          case 14:
            processOpenFile(request);
            break;
          case 16:
            processStatVfs(request);
            break;
          case 17:
            if (!processReadChunk(request)) {
              complete = false;
            }
            break;
          case 18:
            if (!processWriteChunk(request)) {
              complete = false;
            }
            break;
          case 20:
            processFileProperties(request);
            break;
          case 21:
            processReadLink(request);
            break;
          case 22:
            processCanonicalizePath(request);
            break;
          case 23:
            processOpenDirectory(request);
            break;
          case 24:
            processOpenHandle(request);
            break;
          case 25:
            processCloseHandle(request);
            break;
          default:
            break;
        }
      }

      // Cleared after a single pass, so a cancel affects only the requests pending at the time it
      // was issued.
      pendingError = null;
      // Expired, unused handles are closed here, inside the lock, after all requests have had
      // their step.
      closeEvictedHandles();
    }
    return complete;
  }

  /**
   * Opens the remote file and closes the handle again.
   *
   * <p>Step 0: Send the open request. Step 2: Read the handle. Step 7: Send the close request.
   * Step 8: Read the close response.
   */
  private void processOpenFile(StreamContext request) {
    try {
      // A stored error ends the request at once, through the catch block, without sending anything
      // further.
      if (request.exceptionHandler != null) {
        throw request.exceptionHandler;
      }

      switch (request.writeCount) {
        case 0:
          {
            String file = request.database;
            // Paths that already begin with the remote root are sent as they are; any other path
            // is joined onto request.host, which holds the current directory.
            if (!request.database.startsWith(FileUtils.toPosixSeparator(request.verified, remoteRoot))) {
              file = FileUtils.combinePath(request.verified, request.host, request.database);
            }
            request.pushCode(
                sendPacket(
                    FileUtils.createOpenPacket(
                        request.host,
                        file,
                        request.readCount,
                        0L,
                        protocolVersion,
                        request.subpacketCount,
                        request.eof,
                        request.verified,
                        remoteRoot,
                        transport().getCharset())));
            // The open has been sent; falling through means the reply is read in this same pass if
            // it has already arrived.
            request.writeCount = 2;
          }
          // fall through
        case 2:
          {
            if (request.packetCount() == 0) {
              // No reply yet, so the step stays at 2 and the next poll picks it up here again.
              transport().waitForData();
              break;
            }
            int code = request.peekCode();
            WireBuffer packet = request.peekPacket();
            // Accepts only a handle reply (102) with the expected id; a status reply with a
            // nonzero code throws with code 1103.
            checkResponse(packet, 102, 0, code, "Open remote file");
            // checkResponse leaves the packet positioned just after the id, so the next read is
            // the handle string.
            request.keyData = packet.readByteString();
            request.popCode();
            request.popPacket();
            // The handle is closed right away; this operation only checks that the file can be
            // opened.
            request.writeCount = 7;
          }
          // fall through
        case 7:
          {
            WireBuffer packet = FileUtils.createPacket((byte) 4);
            packet.writeByteString(request.keyData);
            request.pushCode(sendPacket(packet));
            request.writeCount = 8;
          }
          // fall through
        case 8:
          {
            if (request.packetCount() == 0) {
              transport().waitForData();
              break;
            }
            int code = request.peekCode();
            // Only status OK is accepted for the close.
            checkResponse(request.peekPacket(), 101, 0, code, "Close file handle");
            request.popCode();
            request.popPacket();
            request.writeCount = 11;
            break;
          }
        default:
          break;
      }
    } catch (Exception e) {
      if (e instanceof ProtocolException) {
        request.exceptionHandler = (ProtocolException) e;
      } else {
        request.exceptionHandler = new ProtocolException(e);
      }
      // The listener hears about the failure at once, and the request then goes to the finish step
      // below in this same call.
      transferListener.onTransferError(
          request.passphrase,
          request.exceptionHandler.getCode(),
          request.exceptionHandler.getMessage(),
          request.comment,
          request.database);
      request.writeCount = 11;
    }
    // Step 11 is the shared finishing point: it sends the end event for async requests and then
    // removes the request.
    if (request.writeCount == 11) {
      // Only async requests keep a non-empty id, so synchronous calls get no end event.
      if (!ByteUtils.isEmpty(request.passphrase)) {
        int error = request.exceptionHandler == null ? 0 : request.exceptionHandler.getCode();
        String messageStr = request.exceptionHandler == null ? "" : request.exceptionHandler.getMessage();
        transferListener.onRequestEnded(request.passphrase, error, messageStr, request.database, request.host);
      }
      // Setting 99 before removal releases any caller waiting in awaitRequest on this request.
      request.writeCount = 99;
      removeRequest(request);
    }
  }

  /**
   * Deletes the configured remote file.
   *
   * @param asyncMode when true, the request is only queued and its id is returned.
   */
  public String deleteFile(boolean asyncMode) {
    // Kind 6 is processFileDelete.
    StreamContext streamContext = createRequest(6);
    if (asyncMode) {
      return streamContext.passphrase;
    }
    awaitRequest(streamContext);
    return "";
  }

  /** Step 0: Send the remove request. Step 2: Read the response. */
  private void processFileDelete(StreamContext request) {
    try {
      if (request.exceptionHandler != null) {
        throw request.exceptionHandler;
      }

      switch (request.writeCount) {
        case 0:
          {
            String file = request.database;
            if (!request.database.startsWith(FileUtils.toPosixSeparator(request.verified, remoteRoot))) {
              file = FileUtils.combinePath(request.verified, request.host, request.database);
            }
            WireBuffer packet = FileUtils.createPacket((byte) 13);
            // Sent as a remove request (13) with the path encoded in the transport's charset.
            packet.writeEncodedString(file, transport().getCharset());
            request.pushCode(sendPacket(packet));
            request.writeCount = 2;
          }
          // fall through
        case 2:
          {
            if (request.packetCount() == 0) {
              transport().waitForData();
              break;
            }
            int code = request.peekCode();
            // Only status OK counts as success; any other status becomes error 1103 with the
            // server's message.
            checkResponse(request.peekPacket(), 101, 0, code, "File delete");
            request.popCode();
            request.popPacket();
            request.writeCount = 11;
            break;
          }
        default:
          break;
      }
    } catch (Exception e) {
      if (e instanceof ProtocolException) {
        request.exceptionHandler = (ProtocolException) e;
      } else {
        request.exceptionHandler = new ProtocolException(e);
      }
      transferListener.onTransferError(
          request.passphrase,
          request.exceptionHandler.getCode(),
          request.exceptionHandler.getMessage(),
          request.comment,
          request.database);
      request.writeCount = 11;
    }
    if (request.writeCount == 11) {
      int error = request.exceptionHandler == null ? 0 : request.exceptionHandler.getCode();
      String messageStr = request.exceptionHandler == null ? "" : request.exceptionHandler.getMessage();
      if (!ByteUtils.isEmpty(request.passphrase)) {
        transferListener.onRequestEnded(request.passphrase, error, messageStr, request.database, request.host);
      }
      request.writeCount = 99;
      removeRequest(request);
    }
  }

  /**
   * Renames the configured remote file.
   *
   * @param asyncMode when true, the request is only queued and its id is returned.
   */
  public String renameFile(String newPath, boolean asyncMode) {
    StreamContext streamContext = createRequest(7);
    // fileName carries the new name through to processFileRename.
    streamContext.fileName = newPath;
    if (asyncMode) {
      return streamContext.passphrase;
    }
    awaitRequest(streamContext);
    return "";
  }

  /** Step 0: Send the rename request. Step 2: Read the response. */
  private void processFileRename(StreamContext request) {
    try {
      if (request.exceptionHandler != null) {
        throw request.exceptionHandler;
      }

      switch (request.writeCount) {
        case 0:
          {
            String newPath = request.fileName;
            // The new name follows the same rule as other paths: it is joined onto the current
            // directory unless it already starts with the remote root.
            if (!request.fileName.startsWith(FileUtils.toPosixSeparator(request.verified, remoteRoot))) {
              newPath = FileUtils.combinePath(request.verified, request.host, request.fileName);
            }
            // The old name, unlike the new one, is always joined onto the current directory.
            String file = FileUtils.combinePath(request.verified, request.host, request.database);

            WireBuffer packet = FileUtils.createPacket((byte) 18);
            packet.writeEncodedString(file, transport().getCharset());
            packet.writeEncodedString(newPath, transport().getCharset());
            request.pushCode(sendPacket(packet));
            request.writeCount = 2;
          }
          // fall through
        case 2:
          {
            if (request.packetCount() == 0) {
              transport().waitForData();
              break;
            }
            int code = request.peekCode();
            checkResponse(request.peekPacket(), 101, 0, code, "File rename");
            request.popCode();
            request.popPacket();
            request.writeCount = 11;
            break;
          }
        default:
          break;
      }
    } catch (Exception e) {
      if (e instanceof ProtocolException) {
        request.exceptionHandler = (ProtocolException) e;
      } else {
        request.exceptionHandler = new ProtocolException(e);
      }
      transferListener.onTransferError(
          request.passphrase,
          request.exceptionHandler.getCode(),
          request.exceptionHandler.getMessage(),
          request.comment,
          request.database);
      request.writeCount = 11;
    }
    if (request.writeCount == 11) {
      int error = request.exceptionHandler == null ? 0 : request.exceptionHandler.getCode();
      String messageStr = request.exceptionHandler == null ? "" : request.exceptionHandler.getMessage();
      if (!ByteUtils.isEmpty(request.passphrase)) {
        // Renames report through onOperationEnded, which also receives the new name.
        transferListener.onOperationEnded(
            request.passphrase, error, messageStr, request.database, request.host, request.fileName);
      }
      request.writeCount = 99;
      removeRequest(request);
    }
  }

  /**
   * Checks whether the configured remote file exists.
   *
   * @param asyncMode when true, the request is only queued and false is returned.
   */
  public boolean fileExists(boolean asyncMode) {
    // Kind 20 is processFileProperties, which records whether the file exists.
    StreamContext streamContext = createRequest(20);
    if (asyncMode) {
      return false;
    }
    awaitRequest(streamContext);
    // The isDirectory field carries the existence result; it is not checked whether the path is a
    // directory.
    return streamContext.isDirectory;
  }

  /** Step 0: Send a stat request. Step 2: Read the response; a missing file is not an error. */
  private void processFileProperties(StreamContext request) {
    try {
      switch (request.writeCount) {
        case 0:
          {
            String file = request.database;
            if (!file.startsWith(FileUtils.toPosixSeparator(request.verified, remoteRoot))) {
              file = FileUtils.combinePath(request.verified, request.host, file);
            }
            WireBuffer packet = FileUtils.createPacket((byte) 17);
            packet.writeEncodedString(file, transport().getCharset());
            // From version 4 on, stat carries a flags word; 0 is sent because only whether the
            // file exists matters here.
            if (protocolVersion >= 4) {
              packet.writeInt(0);
            }
            request.pushCode(sendPacket(packet));
            request.writeCount = 2;
          }
          // fall through
        case 2:
          {
            if (request.packetCount() == 0) {
              transport().waitForData();
              break;
            }
            int code = request.peekCode();
            WireBuffer packet = request.peekPacket();
            // Status 2 is allowed, so a missing file does not raise an error.
            checkResponse(packet, 105, 2, code, "Get file properties");
            if (getPacketType(packet) == 101) {
              // For a status reply, the status code sits at offset 5; any value other than 2 that
              // got past the check counts as the file existing.
              request.isDirectory = packet.getInt(5) != 2;
            } else {
              // An attributes reply (105) means the file exists.
              request.isDirectory = getPacketType(packet) == 105;
            }
            request.popCode();
            request.popPacket();
            request.writeCount = 11;
            break;
          }
        default:
          break;
      }
    } catch (Exception e) {
      if (e instanceof ProtocolException) {
        request.exceptionHandler = (ProtocolException) e;
      } else {
        request.exceptionHandler = new ProtocolException(e);
      }
      transferListener.onTransferError(
          request.passphrase,
          request.exceptionHandler.getCode(),
          request.exceptionHandler.getMessage(),
          request.comment,
          request.database);
      request.writeCount = 11;
    }
    if (request.writeCount == 11) {
      request.writeCount = 99;
      removeRequest(request);
    }
  }

  /**
   * Retrieves the attributes of the configured remote file.
   *
   * @param asyncMode when true, the request is only queued and null is returned.
   */
  public SftpAttributes getAttributes(boolean asyncMode) {
    // Attributes stored earlier are returned without a round trip, even in async mode.
    if (cachedAttributes != null) {
      return cachedAttributes;
    }
    StreamContext streamContext = createRequest(13);
    if (asyncMode) {
      return null;
    }
    awaitRequest(streamContext);
    return streamContext.connectionInfo;
  }

  /** Step 0: Send a stat or lstat request. Step 2: Read the attributes. */
  private void processFileStat(StreamContext request) {
    try {
      switch (request.writeCount) {
        case 0:
          {
            String file = request.database;
            if (!file.startsWith(FileUtils.toPosixSeparator(request.verified, remoteRoot))) {
              file = FileUtils.combinePath(request.verified, request.host, file);
            }
            // Sends lstat (7) when useStat is set, and stat (17) otherwise.
            WireBuffer packet = FileUtils.createPacket(request.signed ? (byte) 7 : (byte) 17);
            packet.writeEncodedString(file, transport().getCharset());
            if (protocolVersion >= 4) {
              packet.writeInt(65535);
            }
            request.pushCode(sendPacket(packet));
            request.writeCount = 2;
          }
          // fall through
        case 2:
          {
            if (request.packetCount() == 0) {
              transport().waitForData();
              break;
            }
            int code = request.peekCode();
            WireBuffer packet = request.peekPacket();
            checkResponse(packet, 105, 0, code, "Get file properties");
            // The attributes are decoded from the packet's current position, which checkResponse
            // left just after the id.
            request.connectionInfo = new SftpAttributes(packet, protocolVersion);
            request.popCode();
            request.popPacket();
            request.writeCount = 11;
            break;
          }
        default:
          break;
      }
    } catch (Exception e) {
      if (e instanceof ProtocolException) {
        request.exceptionHandler = (ProtocolException) e;
      } else {
        request.exceptionHandler = new ProtocolException(e);
      }
      transferListener.onTransferError(
          request.passphrase,
          request.exceptionHandler.getCode(),
          request.exceptionHandler.getMessage(),
          request.comment,
          request.database);
      request.writeCount = 11;
    }
    if (request.writeCount == 11) {
      request.writeCount = 99;
      removeRequest(request);
    }
  }

  /**
   * Sets attributes of the configured remote file.
   *
   * @param asyncMode when true, the request is only queued and its id is returned.
   */
  public String setAttributes(SftpAttributes attributes, boolean asyncMode) {
    StreamContext streamContext = createRequest(12);
    // The attributes to apply travel on the request until step 9 writes them.
    streamContext.connectionInfo = attributes;
    if (asyncMode) {
      return streamContext.passphrase;
    }
    awaitRequest(streamContext);
    return "";
  }

  /**
   * Step 3: Open the remote file. Step 4: Read the handle. Step 9: Send the new attributes, by
   * handle when there is one. Step 10: Read the response. Step 7: Close the handle. Step 8: Read the
   * close response.
   */
  private void processSetFileProperties(StreamContext request) {
    try {
      if (request.exceptionHandler != null) {
        throw request.exceptionHandler;
      }

      switch (request.writeCount) {
        case 0:
          // Version 4 and later open the file and set the attributes by handle; earlier versions
          // start at step 9, where a missing handle selects setstat by path.
          if (protocolVersion >= 4) {
            request.writeCount = 3;
          } else {
            request.writeCount = 9;
          }
          // fall through: the file is opened in both cases
        case 3:
          // Opens the configured file using the channel's current settings rather than the
          // request's copies.
          request.pushCode(
              sendPacket(
                  FileUtils.createOpenPacket(
                      currentDirectory,
                      statPath,
                      14,
                      startOffset,
                      protocolVersion,
                      modeFlags,
                      forceWrite,
                      followSymlinks,
                      remoteRoot,
                      transport().getCharset())));
          request.writeCount = 4;
          // fall through
        case 4:
          {
            if (request.packetCount() == 0) {
              transport().waitForData();
              break;
            }
            int code = request.peekCode();
            WireBuffer packet = request.peekPacket();
            checkResponse(packet, 102, 0, code, "Open remote file");
            request.keyData = packet.readByteString();
            request.popCode();
            request.popPacket();
            request.writeCount = 9;
          }
          // fall through
        case 9:
          {
            WireBuffer packet;
            // With a handle the request is fsetstat (10); without one it is setstat (9) by path.
            if (request.keyData != null) {
              packet = FileUtils.createPacket((byte) 10);
              packet.writeByteString(request.keyData);
            } else {
              String file = FileUtils.combinePath(followSymlinks, currentDirectory, statPath);
              packet = FileUtils.createPacket((byte) 9);
              packet.writeEncodedString(file, charset());
            }
            // readFrom puts the attributes into the outgoing packet, as handleStat does for its
            // replies.
            request.connectionInfo.readFrom(packet, protocolVersion);
            request.pushCode(sendPacket(packet));
            request.writeCount = 10;
          }
          // fall through
        case 10:
          {
            if (request.packetCount() == 0) {
              transport().waitForData();
              break;
            }
            int code = request.peekCode();
            checkResponse(request.peekPacket(), 101, 0, code, "Set file properties");
            request.popCode();
            request.popPacket();
            // Only a request that opened a handle has to close it; otherwise the request is
            // finished.
            if (request.keyData != null) {
              request.writeCount = 7;
            } else {
              request.writeCount = 11;
            }
          }
          // fall through
        case 7:
          {
            WireBuffer packet = FileUtils.createPacket((byte) 4);
            packet.writeByteString(request.keyData);
            request.pushCode(sendPacket(packet));
            request.writeCount = 8;
          }
          // fall through
        case 8:
          {
            if (request.packetCount() == 0) {
              transport().waitForData();
              break;
            }
            int code = request.peekCode();
            checkResponse(request.peekPacket(), 101, 0, code, "Close file handle");
            request.popCode();
            request.popPacket();
            request.writeCount = 11;
            break;
          }
        default:
          break;
      }
    } catch (Exception e) {
      if (e instanceof ProtocolException) {
        request.exceptionHandler = (ProtocolException) e;
      } else {
        request.exceptionHandler = new ProtocolException(e);
      }
      transferListener.onTransferError(
          request.passphrase,
          request.exceptionHandler.getCode(),
          request.exceptionHandler.getMessage(),
          request.comment,
          request.database);
      request.writeCount = 11;
    }
    if (request.writeCount == 11) {
      int error = request.exceptionHandler == null ? 0 : request.exceptionHandler.getCode();
      String messageStr = request.exceptionHandler == null ? "" : request.exceptionHandler.getMessage();
      if (!ByteUtils.isEmpty(request.passphrase)) {
        transferListener.onRequestEnded(request.passphrase, error, messageStr, request.database, request.host);
      }
      request.writeCount = 99;
      removeRequest(request);
    }
  }

  /**
   * Creates a remote directory together with its missing parents.
   *
   * @param asyncMode when true, the request is only queued and its id is returned.
   */
  public String makeDirectory(String directory, boolean asyncMode) {
    StreamContext streamContext = createRequest(9);
    // The directory to create travels in targetPath; step 0 splits it into parts.
    streamContext.targetPath = directory;
    if (asyncMode) {
      return streamContext.passphrase;
    }
    awaitRequest(streamContext);
    return "";
  }

  /**
   * Step 0: Split the path into its parts. Step 1: Stat the next part. Step 2: Read the stat
   * response. Step 5: Create the directory. Step 6: Read the response and go back to step 1.
   */
  private void processMakeDirectory(StreamContext request) {
    try {
      if (request.exceptionHandler != null) {
        throw request.exceptionHandler;
      }

      switch (request.writeCount) {
        case 0:
          {
            String root;
            // An absolute path is built up from "/", a relative one from the current directory.
            if (request.targetPath.startsWith(PathConstants.SEPARATOR)) {
              root = "/";
            } else {
              root = request.host;
            }
            String[] subpaths = ByteUtils.split(request.targetPath, PathConstants.SEPARATOR);
            // targetPath is reused as the prefix built so far, growing by one part in each pass
            // through step 1.
            request.targetPath = root;
            for (int i = 0; i < subpaths.length; i++) {
              request.pending.add(subpaths[i]);
            }
            request.writeCount = 1;
          }
          // fall through
        case 1:
          {
            // Once every part has been checked or created, the request is finished.
            if (request.pending.size() == 0) {
              request.writeCount = 11;
              break;
            }
            // Adds the next part to the prefix. For "a/b" under the current directory, the first
            // pass checks the path ending in "a" and the second the one ending in "a/b".
            request.targetPath =
                FileUtils.combinePath(request.verified, request.targetPath, (String) request.pending.get(0));
            request.pending.removeElementAt(0);
            if (!request.targetPath.startsWith(FileUtils.toPosixSeparator(request.verified, remoteRoot))) {
              request.targetPath = FileUtils.combinePath(request.verified, request.host, request.targetPath);
            }
            // A stat with flags 0 on version 4 and later only tests whether the part exists.
            WireBuffer packet = FileUtils.createPacket((byte) 17);
            packet.writeEncodedString(request.targetPath, transport().getCharset());
            if (protocolVersion >= 4) {
              packet.writeInt(0);
            }
            request.pushCode(sendPacket(packet));
            request.writeCount = 2;
          }
          // fall through
        case 2:
          {
            if (request.packetCount() == 0) {
              transport().waitForData();
              break;
            }
            int code = request.peekCode();
            WireBuffer packet = request.peekPacket();
            // Status 2 is accepted, so a missing part leads to mkdir rather than to an error.
            checkResponse(packet, 105, 2, code, "Get file properties");
            request.popCode();
            request.popPacket();
            if (getPacketType(packet) == 101) {
              if (packet.getInt(5) != 2) {
                request.writeCount = 1;
              } else {
                request.writeCount = 5;
              }
            }
            // Attributes mean the directory exists already.
            if (getPacketType(packet) == 105) {
              request.writeCount = 1;
            } else {
              // Any reply other than attributes leads on to the mkdir step.
              request.writeCount = 5;
            }
            // An existing part needs no mkdir; the next poll goes on with the following part.
            if (request.writeCount == 1) {
              break;
            }
          }
          // fall through
        case 5:
          {
            WireBuffer packet = FileUtils.createPacket((byte) 14);
            packet.writeEncodedString(request.targetPath, transport().getCharset());
            // An attributes block with flags 0 carries no values; version 4 and later also need a
            // type byte after the flags.
            packet.writeInt(0);
            if (protocolVersion >= 4) {
              packet.writeByteValue(2);
            }
            request.pushCode(sendPacket(packet));
            request.writeCount = 6;
            // fall through
          }
        case 6:
          {
            if (request.packetCount() == 0) {
              transport().waitForData();
              break;
            }
            int code = request.peekCode();
            checkResponse(request.peekPacket(), 101, 0, code, "Make directory");
            request.popCode();
            request.popPacket();
            // Back to step 1 for the next part, which the next poll handles.
            request.writeCount = 1;
            break;
          }
        default:
          break;
      }
    } catch (Exception e) {
      if (e instanceof ProtocolException) {
        request.exceptionHandler = (ProtocolException) e;
      } else {
        request.exceptionHandler = new ProtocolException(e);
      }
      transferListener.onTransferError(
          request.passphrase,
          request.exceptionHandler.getCode(),
          request.exceptionHandler.getMessage(),
          request.comment,
          request.database);
      request.writeCount = 11;
    }
    if (request.writeCount == 11) {
      int error = request.exceptionHandler == null ? 0 : request.exceptionHandler.getCode();
      String messageStr = request.exceptionHandler == null ? "" : request.exceptionHandler.getMessage();
      if (!ByteUtils.isEmpty(request.passphrase)) {
        // Directory creation reports through onReply, which carries the current directory rather
        // than the created path.
        transferListener.onReply(request.passphrase, error, messageStr, request.host);
      }
      request.writeCount = 99;
      removeRequest(request);
    }
  }

  /**
   * Removes a remote directory.
   *
   * @param path remote directory path.
   * @param asyncMode when true, the request is only queued and its id is returned.
   */
  public String removeDirectory(String path, boolean asyncMode) {
    StreamContext streamContext = createRequest(10);
    streamContext.targetPath = path;
    if (asyncMode) {
      return streamContext.passphrase;
    }
    awaitRequest(streamContext);
    return "";
  }

  /** Step 0: Send the rmdir request. Step 2: Read the response. */
  private void processRemoveDirectory(StreamContext request) {
    try {
      if (request.exceptionHandler != null) {
        throw request.exceptionHandler;
      }

      switch (request.writeCount) {
        case 0:
          {
            String file;
            // A path that starts with the separator is sent as it is; any other path is joined
            // onto the current directory.
            if (request.targetPath.startsWith(PathConstants.SEPARATOR)) {
              file = request.targetPath;
            } else {
              file = FileUtils.combinePath(request.verified, request.host, request.targetPath);
            }
            WireBuffer packet = FileUtils.createPacket((byte) 15);
            packet.writeEncodedString(file, transport().getCharset());
            request.pushCode(sendPacket(packet));
            request.writeCount = 2;
          }
          // fall through
        case 2:
          {
            if (request.packetCount() == 0) {
              transport().waitForData();
              break;
            }
            int code = request.peekCode();
            checkResponse(request.peekPacket(), 101, 0, code, "Remove directory");
            request.popCode();
            request.popPacket();
            request.writeCount = 11;
            break;
          }
        default:
          break;
      }
    } catch (Exception e) {
      if (e instanceof ProtocolException) {
        request.exceptionHandler = (ProtocolException) e;
      } else {
        request.exceptionHandler = new ProtocolException(e);
      }
      transferListener.onTransferError(
          request.passphrase,
          request.exceptionHandler.getCode(),
          request.exceptionHandler.getMessage(),
          request.comment,
          request.database);
      request.writeCount = 11;
    }
    if (request.writeCount == 11) {
      int error = request.exceptionHandler == null ? 0 : request.exceptionHandler.getCode();
      String messageStr = request.exceptionHandler == null ? "" : request.exceptionHandler.getMessage();
      if (!ByteUtils.isEmpty(request.passphrase)) {
        // The end event reports the path as the caller gave it, not the joined form.
        transferListener.onRequestEnded(
            request.passphrase, error, messageStr, request.targetPath, request.host);
      }
      request.writeCount = 99;
      removeRequest(request);
    }
  }

  /**
   * Lists the current remote directory, reporting each matching entry to the listener.
   *
   * @param asyncMode when true, the request is only queued and its id is returned.
   */
  public String listDirectory(boolean asyncMode) {
    // Kind 8 is processReadDirectory, which lists request.host and filters the names by
    // request.database.
    StreamContext streamContext = createRequest(8);
    if (asyncMode) {
      return streamContext.passphrase;
    }
    awaitRequest(streamContext);
    return "";
  }

  /**
   * Step 3: Open the directory. Step 4: Read the handle. Step 1: Request the next names. Step 2:
   * Read the names; go back to step 1 until the end is reached. Step 7: Close the handle. Step 8:
   * Read the close response.
   */
  private void processReadDirectory(StreamContext request) {
    try {
      if (request.exceptionHandler != null) {
        throw request.exceptionHandler;
      }

      switch (request.writeCount) {
        case 0:
          // There is no separate preparation step, so the request goes straight to opening the
          // directory.
          request.writeCount = 3;
          // fall through
        case 3:
          {
            WireBuffer packet = FileUtils.createPacket((byte) 11);
            // Opens the current directory itself; the configured file name is used as a name
            // pattern, not as a path.
            packet.writeEncodedString(request.host, transport().getCharset());
            request.pushCode(sendPacket(packet));
            request.writeCount = 4;
          }
          // fall through
        case 4:
          {
            if (request.packetCount() == 0) {
              transport().waitForData();
              break;
            }
            int code = request.peekCode();
            WireBuffer packet = request.peekPacket();
            checkResponse(packet, 102, 0, code, "Open remote directory");
            request.keyData = packet.readByteString();
            request.popCode();
            request.popPacket();
            String[] directoryNames = {""};
            // The listing is framed as transfer 1, with the listener told when it starts and when
            // it completes.
            transferListener.onTransferStarted(
                request.passphrase, 1, "", request.database, request.host, directoryNames);
            request.writeCount = 1;
          }
          // fall through
        case 1:
          {
            // One readdir request is sent at a time, and the next one only after the previous
            // reply has been handled.
            WireBuffer packet = FileUtils.createPacket((byte) 12);
            packet.writeByteString(request.keyData);
            request.pushCode(sendPacket(packet));
            request.writeCount = 2;
          }
          // fall through
        case 2:
          {
            if (request.packetCount() == 0) {
              transport().waitForData();
              break;
            }
            int code = request.peekCode();
            WireBuffer packet = request.peekPacket();
            // Status 1 is allowed, so the server's end-of-listing status is accepted instead of
            // failing.
            checkResponse(packet, 104, 1, code, "Read remote directory");
            request.popCode();
            request.popPacket();
            if (getPacketType(packet) == 104) {
              // A name reply holds a count followed by that many entries, each decoded in turn
              // from the same packet.
              int count = packet.readInt();
              for (int i = 0; i < count; i++) {
                String filename = packet.readEncodedString(transport().getCharset());
                // Versions up to 3 also send a long name.
                String longName = filename;
                // Only versions up to 3 send a separate long name; later versions reuse the short
                // name for it.
                if (protocolVersion <= 3) {
                  longName = packet.readEncodedString(transport().getCharset());
                }
                SftpAttributes attributes = new SftpAttributes(packet, protocolVersion);
                // Exposed through getCurrentEntry while the listener is handling this entry, and
                // cleared right after.
                currentEntry = attributes;
                DirectoryEntry entry =
                    new DirectoryEntry(
                        longName,
                        filename,
                        attributes.directory,
                        attributes.symlink,
                        attributes.size,
                        FileUtils.formatModifiedTime(attributes.modifiedTime, request.timeZone, "MM/dd/yyyy HH:mm:ss"));

                // Filter the names by the configured pattern(s).
                boolean validFile = request.database == null || request.database.length() == 0;
                // An empty pattern lets every name through.
                if (!validFile) {
                  if (!ByteUtils.isEmpty(request.filter)) {
                    // The pattern is split using the filter string, and a name passes if any part
                    // matches it.
                    String[] filters = ByteUtils.splitTokens(request.database, request.filter, true);
                    int j = 0;
                    while (j < filters.length && !validFile) {
                      validFile = WildcardMatcher.matches(filename, filters[j], request.caseSensitive);
                      j++;
                    }
                  } else {
                    validFile = WildcardMatcher.matches(filename, request.database, request.caseSensitive);
                  }
                }
                if (validFile) {
                  transferListener.onDirectoryEntry(request.passphrase, entry);
                }
                currentEntry = null;
              }
            } else if (getPacketType(packet) == 101) {
              // A status reply here is the end of the listing, so the handle gets closed.
              request.writeCount = 7;
            }
            if (request.writeCount != 7) {
              // More names may follow, so the next poll sends another readdir.
              request.writeCount = 1;
              break;
            }
          }
          // fall through
        case 7:
          {
            WireBuffer packet = FileUtils.createPacket((byte) 4);
            packet.writeByteString(request.keyData);
            request.pushCode(sendPacket(packet));
            request.writeCount = 8;
          }
          // fall through
        case 8:
          {
            if (request.packetCount() == 0) {
              transport().waitForData();
              break;
            }
            int code = request.peekCode();
            checkResponse(request.peekPacket(), 101, 0, code, "Close file handle");
            request.popCode();
            request.popPacket();
            request.writeCount = 11;
            break;
          }
        default:
          break;
      }
    } catch (Exception e) {
      if (e instanceof ProtocolException) {
        request.exceptionHandler = (ProtocolException) e;
      } else {
        request.exceptionHandler = new ProtocolException(e);
      }
      transferListener.onTransferError(
          request.passphrase,
          request.exceptionHandler.getCode(),
          request.exceptionHandler.getMessage(),
          request.comment,
          request.database);
      request.writeCount = 11;
    }
    if (request.writeCount == 11) {
      int error = request.exceptionHandler == null ? 0 : request.exceptionHandler.getCode();
      String messageStr = request.exceptionHandler == null ? "" : request.exceptionHandler.getMessage();
      // The completion event is sent even when the listing failed; the error then arrives through
      // onReply for async requests.
      transferListener.onTransferComplete(request.passphrase, 1, "", request.database, request.host);
      if (!ByteUtils.isEmpty(request.passphrase)) {
        transferListener.onReply(request.passphrase, error, messageStr, request.host);
      }
      request.writeCount = 99;
      removeRequest(request);
    }
  }

  /**
   * Reads the target of a symbolic link.
   *
   * @param asyncMode when true, the request is only queued and an empty string is returned.
   */
  public String readLink(String path, boolean asyncMode) {
    StreamContext streamContext = createRequest(21);
    // For this kind, request.host holds the link path instead of the current directory.
    streamContext.host = path;
    if (asyncMode) {
      return "";
    }
    awaitRequest(streamContext);
    return streamContext.targetPath;
  }

  /** Step 0: Send the readlink request. Step 2: Read the link target. */
  private void processReadLink(StreamContext request) {
    try {
      switch (request.writeCount) {
        case 0:
          {
            // Versions below 3 do not support readlink, so the request fails before anything is
            // sent.
            if (protocolVersion < 3) {
              throw new ProtocolException(1103, "Not supported for SFTP version " + protocolVersion);
            }
            WireBuffer packet = FileUtils.createPacket((byte) 19);
            packet.writeEncodedString(request.host, charset());
            request.pushCode(sendPacket(packet));
            request.writeCount = 2;
          }
          // fall through
        case 2:
          {
            if (request.packetCount() == 0) {
              transport().waitForData();
              break;
            }
            int code = request.peekCode();
            WireBuffer packet = request.peekPacket();
            // Status 2 passes the check only so that it can be turned into error 1106 with a
            // message naming the link.
            checkResponse(packet, 104, 2, code, "Read link.");
            if (packet.getInt(5) == 2) {
              String messageStr =
                  "Cannot resolve symbol link \"" + request.host + "\": link target does not exist.";
              throw new ProtocolException(1106, messageStr);
            }
            packet.readInt(); // Name count.
            // The first name in the reply is the link target, returned to the caller through
            // targetPath.
            request.targetPath = packet.readEncodedString(charset());
            request.popCode();
            request.popPacket();
            request.writeCount = 11;
            break;
          }
        default:
          break;
      }
    } catch (Exception e) {
      if (e instanceof ProtocolException) {
        request.exceptionHandler = (ProtocolException) e;
      } else {
        request.exceptionHandler = new ProtocolException(e);
      }
      transferListener.onTransferError(
          request.passphrase,
          request.exceptionHandler.getCode(),
          request.exceptionHandler.getMessage(),
          request.comment,
          request.database);
      request.writeCount = 11;
    }
    if (request.writeCount == 11) {
      request.writeCount = 99;
      removeRequest(request);
    }
  }

  /** Opens a remote directory and keeps its handle for {@link #closeDirectory()}. */
  public void openDirectory(String path) {
    // Always synchronous; the handle is kept on the channel rather than being returned.
    StreamContext streamContext = createRequest(23);
    streamContext.host = path;
    awaitRequest(streamContext);
  }

  /** Step 0: Send the opendir request. Step 2: Read the handle. */
  private void processOpenDirectory(StreamContext request) {
    try {
      switch (request.writeCount) {
        case 0:
          {
            WireBuffer packet = FileUtils.createPacket((byte) 11);
            packet.writeEncodedString(request.host, charset());
            request.pushCode(sendPacket(packet));
            request.writeCount = 2;
          }
          // fall through
        case 2:
          {
            if (request.packetCount() == 0) {
              transport().waitForData();
              break;
            }
            int code = request.peekCode();
            WireBuffer packet = request.peekPacket();
            checkResponse(packet, 102, 0, code, "Open remote directory");
            // Stored on the channel for closeDirectory; a second call replaces it without closing
            // the first.
            directoryHandle = packet.readByteString();
            request.popCode();
            request.popPacket();
            request.writeCount = 11;
            break;
          }
        default:
          break;
      }
    } catch (Exception e) {
      if (e instanceof ProtocolException) {
        request.exceptionHandler = (ProtocolException) e;
      } else {
        request.exceptionHandler = new ProtocolException(e);
      }
      transferListener.onTransferError(
          request.passphrase,
          request.exceptionHandler.getCode(),
          request.exceptionHandler.getMessage(),
          request.comment,
          request.database);
      request.writeCount = 11;
    }
    if (request.writeCount == 11) {
      request.writeCount = 99;
      removeRequest(request);
    }
  }

  /** Opens a remote file for reading or writing and returns its handle. */
  public byte[] readFileBytes(String filename, String method, boolean forWriting) {
    StreamContext streamContext = createRequest(24);
    // host holds the directory and database the file name, as in the other open requests.
    streamContext.host = filename;
    streamContext.database = method;
    // Selects open mode 4 for writing and 3 for reading, the same values that upload with replace
    // and download pass to createOpenPacket.
    streamContext.forWriting = forWriting;
    awaitRequest(streamContext);
    // digest carries the opened handle back to the caller, who must later release it, for example
    // with closeHandle.
    return streamContext.digest;
  }

  /** Step 0: Send the open request. Step 2: Read the handle. */
  private void processOpenHandle(StreamContext request) {
    try {
      switch (request.writeCount) {
        case 0:
          request.pushCode(
              sendPacket(
                  FileUtils.createOpenPacket(
                      request.host,
                      request.database,
                      request.forWriting ? 4 : 3,
                      0L,
                      protocolVersion,
                      request.subpacketCount,
                      request.eof,
                      request.verified,
                      remoteRoot,
                      transport().getCharset())));
          request.writeCount = 2;
          // fall through
        case 2:
          {
            if (request.packetCount() == 0) {
              transport().waitForData();
              break;
            }
            int code = request.peekCode();
            WireBuffer packet = request.peekPacket();
            checkResponse(packet, 102, 0, code, "Open remote file");
            request.digest = packet.readByteString();
            request.popCode();
            request.popPacket();
            request.writeCount = 11;
            break;
          }
        default:
          break;
      }
    } catch (Exception e) {
      if (e instanceof ProtocolException) {
        request.exceptionHandler = (ProtocolException) e;
      } else {
        request.exceptionHandler = new ProtocolException(e);
      }
      transferListener.onTransferError(
          request.passphrase,
          request.exceptionHandler.getCode(),
          request.exceptionHandler.getMessage(),
          request.comment,
          request.database);
      request.writeCount = 11;
    }
    if (request.writeCount == 11) {
      request.writeCount = 99;
      removeRequest(request);
    }
  }

  /** Closes the handle opened by {@link #openDirectory(String)}. */
  public void closeDirectory() {
    StreamContext streamContext = createRequest(25);
    // The stored handle is closed synchronously and then forgotten.
    streamContext.digest = directoryHandle;
    awaitRequest(streamContext);
    directoryHandle = null;
  }

  /** Closes the given remote handle. */
  public void closeHandle(byte[] handle) {
    StreamContext streamContext = createRequest(25);
    streamContext.digest = handle;
    awaitRequest(streamContext);
  }

  /** Step 0: Send the close request. Step 2: Read the response. */
  private void processCloseHandle(StreamContext request) {
    try {
      switch (request.writeCount) {
        case 0:
          {
            WireBuffer packet = FileUtils.createPacket((byte) 4);
            packet.writeByteString(request.digest);
            request.pushCode(sendPacket(packet));
            request.writeCount = 2;
          }
          // fall through
        case 2:
          {
            if (request.packetCount() == 0) {
              transport().waitForData();
              break;
            }
            int code = request.peekCode();
            checkResponse(request.peekPacket(), 101, 0, code, "Close Handle");
            request.popCode();
            request.popPacket();
            request.writeCount = 11;
            break;
          }
        default:
          break;
      }
    } catch (Exception e) {
      if (e instanceof ProtocolException) {
        request.exceptionHandler = (ProtocolException) e;
      } else {
        request.exceptionHandler = new ProtocolException(e);
      }
      transferListener.onTransferError(
          request.passphrase,
          request.exceptionHandler.getCode(),
          request.exceptionHandler.getMessage(),
          request.comment,
          request.database);
      request.writeCount = 11;
    }
    if (request.writeCount == 11) {
      request.writeCount = 99;
      removeRequest(request);
    }
  }

  /**
   * Queries the disk space of the current remote directory.
   *
   * @param asyncMode when true, the request is only queued and its id is returned.
   */
  public String queryDiskSpace(boolean asyncMode) {
    StreamContext streamContext = createRequest(16);
    // The query applies to the current directory.
    streamContext.host = currentDirectory;
    if (asyncMode) {
      return streamContext.passphrase;
    }
    awaitRequest(streamContext);
    return "";
  }

  /**
   * Step 0: Send a "statvfs@openssh.com" request. Step 2: Read it. Steps 3 and 4: When that fails,
   * try the "space-available" extension.
   */
  private void processStatVfs(StreamContext request) {
    try {
      switch (request.writeCount) {
        case 0:
          {
            WireBuffer packet = FileUtils.createPacket((byte) -56);
            // The extension request carries its name and then the path.
            packet.writeString("statvfs@openssh.com");
            packet.writeEncodedString(request.host, charset());
            request.pushCode(sendPacket(packet));
            request.writeCount = 2;
          }
          // fall through
        case 2:
          {
            if (request.packetCount() == 0) {
              transport().waitForData();
              break;
            }
            int code = request.peekCode();
            WireBuffer packet = request.peekPacket();
            try {
              checkResponse(packet, -55, 0, code, "Statvfs");
              // The reply holds 11 64-bit fields; only the block size, the block count and the
              // free block count are kept, and the rest are read past.
              long bsize = packet.readLong();
              packet.readLong();
              long blocks = packet.readLong();
              long bfree = packet.readLong();
              packet.readLong();
              packet.readLong();
              packet.readLong();
              packet.readLong();
              packet.readLong();
              packet.readLong();
              packet.readLong();
              // For example, a block size of 4096 and 1000000 blocks give 4096000000 bytes in
              // total.
              totalSpace = blocks * bsize;
              freeSpace = bfree * bsize;
              request.writeCount = 11;
            } catch (ProtocolException e) {
              freeSpace = 0L;
              totalSpace = 0L;
              // The failure is only a warning at this point, because the space-available extension
              // is tried next.
              transferListener.onWarning(e.getCode(), e.getMessage());
              request.exceptionHandler = e;
            }
            request.popCode();
            request.popPacket();

            if (request.exceptionHandler == null) {
              request.writeCount = 11;
              break;
            }
            // The fallback decides the outcome.
            request.exceptionHandler = null;
            request.writeCount = 3;
          }
          // fall through
        case 3:
          {
            WireBuffer packet = FileUtils.createPacket((byte) -56);
            // The fallback query uses the same path.
            packet.writeString("space-available");
            packet.writeEncodedString(request.host, charset());
            request.pushCode(sendPacket(packet));
            request.writeCount = 4;
          }
          // fall through
        case 4:
          {
            if (request.packetCount() == 0) {
              transport().waitForData();
              break;
            }
            int code = request.peekCode();
            WireBuffer packet = request.peekPacket();
            try {
              checkResponse(packet, -55, 0, code, "Query avaliable space");
              long bytesOnDevice = packet.readLong();
              long unusedBytesOnDevice = packet.readLong();
              long bytesAvailableToUser = packet.readLong();
              long unusedBytesAvailableToUser = packet.readLong();
              packet.readInt();
              // Device-wide counts are used when they are greater than zero; otherwise the counts
              // for the user are used.
              totalSpace = bytesOnDevice > 0L ? bytesOnDevice : bytesAvailableToUser;
              freeSpace = unusedBytesOnDevice > 0L ? unusedBytesOnDevice : unusedBytesAvailableToUser;
            } catch (ProtocolException e) {
              freeSpace = 0L;
              totalSpace = 0L;
              request.exceptionHandler = e;
            }
            request.popCode();
            request.popPacket();
            request.writeCount = 11;
          }
          // fall through
        case 11:
          // An error from the fallback query is raised here, so it reaches the listener through
          // the catch block.
          if (request.exceptionHandler != null) {
            throw request.exceptionHandler;
          }
          break;
        default:
          break;
      }
    } catch (Exception e) {
      if (e instanceof ProtocolException) {
        request.exceptionHandler = (ProtocolException) e;
      } else {
        request.exceptionHandler = new ProtocolException(e);
      }
      transferListener.onTransferError(
          request.passphrase,
          request.exceptionHandler.getCode(),
          request.exceptionHandler.getMessage(),
          request.comment,
          request.database);
      request.writeCount = 11;
    }
    if (request.writeCount == 11) {
      request.writeCount = 99;
      removeRequest(request);
    }
  }

  /**
   * Downloads the configured remote file.
   *
   * @param async when true, the request is only queued and its id is returned.
   */
  public String download(boolean async) {
    // Kind 3 is processDownload.
    StreamContext streamContext = createRequest(3);
    if (async) {
      return streamContext.passphrase;
    }
    awaitRequest(streamContext);
    return "";
  }

  /**
   * Uploads to the configured remote file.
   *
   * @param replace true to upload from the start byte, false to append after the remote size.
   * @param async when true, the request is only queued and its id is returned.
   */
  public String upload(boolean replace, boolean async) {
    // Kind 4 writes from startOffset and kind 5 appends after the remote file's current size.
    StreamContext streamContext = createRequest(replace ? 4 : 5);
    if (async) {
      return streamContext.passphrase;
    }
    awaitRequest(streamContext);
    return "";
  }

  /**
   * Step 0: Prepare the local target. Step 1: Stat the remote file. Step 2: Read its size. Step 3:
   * Open it. Step 4: Read the handle. Step 5: Send read requests. Step 6: Read the data. Step 7:
   * Close the handle. Step 8: Read the close response.
   */
  private void processDownload(StreamContext request) {
    try {
      if (request.exceptionHandler != null) {
        throw request.exceptionHandler;
      }

      // The loop lets a step that sets a new writeCount run it in the same call through continue;
      // a plain break leaves both the switch and the loop.
      boolean workflowLoop = true;
      while (workflowLoop) {
        switch (request.writeCount) {
          case 0:
            {
              try {
                // endOffset is the next remote offset to request, starting at the resume position.
                request.endOffset = request.startByte;
                if (request.outputSink != null) {
                  // A caller-supplied stream is written to directly; the listener decides whether
                  // it is closed at the end.
                  request.autoClose = transferListener.shouldCloseStreams();
                } else if (request.comment.length() > 0) {
                  File file = new File(request.comment);
                  // Without overwrite, an existing local file is refused, unless the download
                  // resumes at a nonzero start byte.
                  if (!request.eof && file.exists() && request.startByte == 0L) {
                    throw new ProtocolException(
                        1108, "Cannot download file: LocalFile exists and Overwrite is set to false.");
                  }
                  // Resuming requires the partial local file, so a missing file with a nonzero
                  // start byte is an error.
                  if (request.startByte > 0L && !file.exists()) {
                    throw new ProtocolException(
                        1107, "Cannot download file: LocalFile does not exist and StartByte > 0");
                  }
                  try {
                    // Appends whenever overwrite is off or the download resumes; a fresh download
                    // with overwrite on truncates the file.
                    request.outputSink =
                        new FileOutputStream(request.comment, !request.eof || request.startByte > 0L);
                  } catch (IOException e) {
                    String messageStr = "Cannot create file: " + ProtocolException.describe(e);
                    throw new ProtocolException(306, messageStr);
                  }
                }
              } catch (ProtocolException e) {
                try {
                  // The stream may already be partly set up, so it is closed before the error is
                  // raised again.
                  request.closeStreams();
                } catch (ProtocolException ignored) {
                }
                throw e;
              }

              String[] countArray = {""};
              transferListener.onTransferStarted(
                  request.passphrase, 1, request.comment, request.database, request.host, countArray);
              // The channel-wide start offset is used once per transfer and reset, so the next
              // request starts at 0 unless it is set again.
              startOffset = 0L;
              request.writeCount = 1;
            }
            // fall through
          case 1:
            {
              String file = request.database;
              if (!file.startsWith(FileUtils.toPosixSeparator(request.verified, remoteRoot))) {
                file = FileUtils.combinePath(request.verified, request.host, file);
              }
              // Stats the remote file first to learn its size, which drives the number of read
              // requests and the progress.
              WireBuffer packet = FileUtils.createPacket(request.signed ? (byte) 7 : (byte) 17);
              packet.writeEncodedString(file, transport().getCharset());
              if (protocolVersion >= 4) {
                packet.writeInt(65535);
              }
              request.pushCode(sendPacket(packet));
              request.writeCount = 2;
            }
            // fall through
          case 2:
            {
              if (request.packetCount() == 0) {
                transport().waitForData();
                break;
              }
              int code = request.peekCode();
              WireBuffer packet = request.peekPacket();
              checkResponse(packet, 105, 0, code, "Get file properties");
              request.connectionInfo = new SftpAttributes(packet, protocolVersion);
              if (request.connectionInfo != null) {
                // totalSize becomes the remote size; 0 switches the read loop into its
                // one-request-at-a-time mode.
                request.totalSize = request.connectionInfo.size;
              }
              request.popCode();
              request.popPacket();
              request.writeCount = 3;
            }
            // fall through
          case 3:
            // Open mode 3 is used for reading, with the start byte passed along.
            request.pushCode(
                sendPacket(
                    FileUtils.createOpenPacket(
                        request.host,
                        request.database,
                        3,
                        request.startByte,
                        protocolVersion,
                        request.subpacketCount,
                        request.eof,
                        request.verified,
                        remoteRoot,
                        transport().getCharset())));
            request.writeCount = 4;
            // fall through
          case 4:
            {
              if (request.packetCount() == 0) {
                transport().waitForData();
                break;
              }
              int code = request.peekCode();
              WireBuffer packet = request.peekPacket();
              checkResponse(packet, 102, 0, code, "Open remote file");
              request.keyData = packet.readByteString();
              request.popCode();
              request.popPacket();
              request.writeCount = 5;
            }
            // fall through
          case 5:
            // Fill the pipeline with read requests; an unknown size gets one request at a time.
            while (request.codeCount() < request.maxPending && request.endOffset < request.totalSize
                || request.totalSize == 0L) {
              // Each request asks for one chunk or the remainder. With 100000 bytes, 32768-byte
              // chunks and 8 allowed, reads go out at 0, 32768, 65536 and 98304, the last for 1696
              // bytes.
              int length =
                  (int) (request.chunkSize < request.totalSize - request.endOffset
                      ? request.chunkSize
                      : request.totalSize - request.endOffset);
              int code = sendPacket(FileUtils.createDataPacket(request.keyData, request.endOffset, length));
              request.endOffset += (long) length;
              request.pushCode(code);
              // With an unknown size only one read is outstanding, and the loop returns here again
              // after each reply.
              if (request.totalSize == 0L) {
                break;
              }
            }
            request.writeCount = 6;
            // fall through
          case 6:
            // With no reply yet, the step stays at 6 for the next poll.
            if (request.packetCount() == 0) {
              transport().waitForData();
            } else {
              int code = request.peekCode();
              WireBuffer packet = request.peekPacket();
              // Status 1 is allowed, so the end-of-file status can reach the check below.
              checkResponse(packet, 103, 1, code, "Read remote file");
              request.popCode();
              request.popPacket();
              boolean[] responseArray = null;
              if (packet.getByte(0) == 103) {
                boolean cancelTransfer = false;
                // The data reply holds a length-prefixed byte string, read here as a count
                // followed by that many bytes.
                byte[] result = packet.readBytes(packet.readInt());

                // Truncate the chunk at the transfer limit.
                if (request.transferLimit > 0L && result.length + request.packetType > request.transferLimit) {
                  // For example, with a limit of 50000, 32768 bytes already received and a
                  // 32768-byte chunk, only 17232 bytes are kept and the transfer stops after this
                  // chunk.
                  result = ByteUtils.copyRange(result, 0, (int) (request.transferLimit - request.packetType));
                  cancelTransfer = true;
                }
                // packetType serves as the running count of bytes received.
                request.packetType += result.length;

                OutputStream output = request.outputSink;
                if (output != null) {
                  try {
                    // Newline translation applies only when the mode flags are 1 and FileUtils
                    // accepts the pair of sequences.
                    if (request.subpacketCount == 1
                        && FileUtils.isValidPattern(request.commandBytes, request.newlineBytes)) {
                      FileUtils.replaceInStream(output, result, request.newlineBytes, request.commandBytes);
                    } else {
                      output.write(result);
                    }
                  } catch (IOException e) {
                    String messageStr = "Cannot write LocalFile: " + ProtocolException.describe(e);
                    throw new ProtocolException(304, messageStr);
                  }
                }

                // For example, 65536 of 100000 bytes gives 65; an unknown size reports -1.
                int percent =
                    request.totalSize != 0L
                        ? (int) ((double) request.packetType / request.totalSize * 100.0)
                        : -1;
                // The one-element array lets the listener ask for the transfer to stop by setting
                // its entry to true.
                responseArray = new boolean[] {cancelTransfer};
                transferListener.onTransferProgress(
                    request.passphrase,
                    1,
                    request.comment,
                    request.database,
                    request.host,
                    request.packetType,
                    percent,
                    result,
                    responseArray);
              } else if (getPacketType(packet) == 101 && packet.getInt(5) == 1) {
                // End of file.
                request.writeCount = 7;
                // The server reported end of file, so the handle is closed.
                continue;
              }

              // New reads are only sent once every outstanding reply has been handled, so each
              // refill starts from an empty pipeline.
              if (request.codeCount() == 0) {
                // A transfer that is neither cancelled nor finished goes back to step 5 to send
                // more reads.
                if (!responseArray[0] && request.endOffset != request.totalSize) {
                  request.writeCount = 5;
                  continue;
                }
                request.writeCount = 7;
                continue;
              }
            }
            // Replies are still outstanding, so the next poll goes on reading them.
            break;
          case 7:
            {
              WireBuffer packet = FileUtils.createPacket((byte) 4);
              packet.writeByteString(request.keyData);
              request.pushCode(sendPacket(packet));
              request.writeCount = 8;
            }
            // fall through
          case 8:
            {
              if (request.packetCount() == 0) {
                transport().waitForData();
                break;
              }
              int code = request.peekCode();
              checkResponse(request.peekPacket(), 101, 0, code, "Close file handle");
              request.popCode();
              request.popPacket();
              request.writeCount = 11;
              break;
            }
          default:
            break;
        }
        // Reached after any plain break, which ends this call's work on the request.
        workflowLoop = false;
      }
    } catch (Exception e) {
      if (e instanceof ProtocolException) {
        request.exceptionHandler = (ProtocolException) e;
      } else {
        request.exceptionHandler = new ProtocolException(e);
      }
      transferListener.onTransferError(
          request.passphrase,
          request.exceptionHandler.getCode(),
          request.exceptionHandler.getMessage(),
          request.comment,
          request.database);
      request.writeCount = 11;
    }
    if (request.writeCount == 11) {
      // Local streams are closed before events are fired, so listeners see the finished file.
      request.closeStreams();
      // An error that came from a server status (code 1103) also deletes the local file.
      if (request.exceptionHandler != null && request.exceptionHandler.getCode() == 1103) {
        new File(request.comment).delete();
      }
      transferListener.onTransferComplete(request.passphrase, 1, request.comment, request.database, request.host);
      // The remote times are applied to the local file only when they were read and preservation
      // is on.
      if (request.preserveTimestamps && request.connectionInfo != null) {
        applyLastModified(
            request.comment,
            request.connectionInfo.modifiedTime,
            request.connectionInfo.accessTime,
            request.connectionInfo.createdTime);
      }
      if (!ByteUtils.isEmpty(request.passphrase)) {
        int error = request.exceptionHandler == null ? 0 : request.exceptionHandler.getCode();
        String messageStr = request.exceptionHandler == null ? "" : request.exceptionHandler.getMessage();
        transferListener.onOperationEnded(
            request.passphrase, error, messageStr, request.comment, request.database, request.host);
      }
      request.writeCount = 99;
      removeRequest(request);
    }
  }

  /**
   * Step 0: Prepare the local source. Steps 1 and 2 (append only): Stat the remote file. Step 3:
   * Open it. Step 4: Read the handle. Step 5: Send write requests. Step 6: Read the responses. Step
   * 7: Close the handle. Step 8: Read the close response. Steps 9 and 10: Set the remote times.
   */
  private void processUpload(StreamContext request) {
    try {
      if (request.exceptionHandler != null) {
        throw request.exceptionHandler;
      }

      boolean workflowLoop = true;
      while (workflowLoop) {
        switch (request.writeCount) {
          case 0:
            {
              // openInput fills offset[0] with a value that is used below to compute totalSize.
              long[] offset = {0L};
              InputStream input = null;
              try {
                if (request.inputSource == null) {
                  input = LocalFiles.openInput(request.comment, offset, request.startByte);
                }
              } catch (ProtocolException e) {
                if (input != null) {
                  try {
                    input.close();
                  } catch (IOException ignored) {
                  }
                }
                throw e;
              }
              // Writes start at the start byte; appends move this to the remote size once the file
              // is open.
              request.endOffset = request.startByte;

              // Uploads open the file directly, appends stat it first.
              if (request.readCount == 4) {
                // Replace uploads skip the stat and open the file at once.
                request.writeCount = 3;
              } else if (request.readCount == 5) {
                request.writeCount = 1;
              }

              try {
                if (request.inputSource != null) {
                  try {
                    // The caller's stream is advanced past the start byte, so the data it yields
                    // begins at the resume point.
                    if (request.startByte > 0L) {
                      request.inputSource.skip(request.startByte);
                    }
                  } catch (IOException e) {
                    transferListener.onWarning(
                        305, "Failed to skip '" + request.startByte + "' bytes for upload stream.");
                  }
                  request.autoClose = transferListener.shouldCloseStreams();
                  try {
                    // available() estimates the bytes left; for replace uploads the skipped start
                    // is added so the percentage covers the whole file.
                    request.totalSize =
                        request.inputSource.available() + (request.readCount == 4 ? request.startByte : 0L);
                  } catch (Exception e) {
                  }
                } else {
                  request.inputSource = input;
                  request.autoClose = true;
                  // For appends, the start byte is taken away from the value openInput returned.
                  request.totalSize = offset[0] - (request.readCount == 4 ? 0L : request.startByte);
                }
                if (request.readCount == 4) {
                  // Counting from the start byte keeps bytesWritten and totalSize on the same
                  // scale for replace uploads.
                  request.bytesWritten = request.startByte;
                }
              } catch (ProtocolException e) {
                try {
                  request.closeStreams();
                } catch (ProtocolException ex) {
                }
                throw e;
              }
              String[] moreArray = {""};
              transferListener.onTransferStarted(
                  request.passphrase, 0, request.comment, request.database, request.host, moreArray);
              // This step does not fall through; the stat or open begins on the next poll.
              break;
            }
          case 1:
            {
              String file = request.database;
              if (!file.startsWith(FileUtils.toPosixSeparator(request.verified, remoteRoot))) {
                file = FileUtils.combinePath(request.verified, request.host, request.database);
              }
              // Appends stat the remote file to learn where to continue.
              WireBuffer packet = FileUtils.createPacket((byte) 17);
              packet.writeEncodedString(file, transport().getCharset());
              if (protocolVersion >= 4) {
                packet.writeInt(65535);
              }
              request.pushCode(sendPacket(packet));
              request.writeCount = 2;
            }
            // fall through
          case 2:
            {
              if (request.packetCount() == 0) {
                transport().waitForData();
                break;
              }
              int code = request.peekCode();
              WireBuffer packet = request.peekPacket();
              try {
                // Any failure is ignored here; connectionInfo stays null and the append then
                // starts at the start byte.
                checkResponse(packet, 105, 0, code, "Get file properties");
                request.connectionInfo = new SftpAttributes(packet, protocolVersion);
              } catch (ProtocolException ignored) {
                // The remote file does not exist yet.
              }
              request.popCode();
              request.popPacket();
              request.writeCount = 3;
            }
            // fall through
          case 3:
            // The request kind is passed as the open mode, giving 4 for replace and 5 for append.
            request.pushCode(
                sendPacket(
                    FileUtils.createOpenPacket(
                        request.host,
                        request.database,
                        request.readCount,
                        request.startByte,
                        protocolVersion,
                        request.subpacketCount,
                        request.eof,
                        request.verified,
                        remoteRoot,
                        transport().getCharset())));
            request.writeCount = 4;
            // fall through
          case 4:
            {
              if (request.packetCount() == 0) {
                transport().waitForData();
                break;
              }
              int code = request.peekCode();
              WireBuffer packet = request.peekPacket();
              checkResponse(packet, 102, 0, code, "Open remote file");
              request.keyData = packet.readByteString();
              // Appends continue after the remote size.
              if (request.readCount == 5 && request.connectionInfo != null) {
                // For example, a remote file of 5000 bytes makes the first write go to offset
                // 5000.
                request.endOffset = request.connectionInfo.size;
              }
              // The channel-wide start offset is reset after use, as downloads do.
              startOffset = 0L;
              request.popCode();
              request.popPacket();
              request.writeCount = 5;
            }
            // fall through
          case 5:
            // Fills the pipeline with up to maxPending write requests, each carrying one chunk
            // read from the source.
            while (request.codeCount() < request.maxPending) {
              // Started once per batch; while it reports time remaining, an empty read keeps the
              // loop waiting for more input.
              if (request.checksumEnabled && request.protocolState == null) {
                request.protocolState = new TimePoint().start(request.pipelineDepth);
              }
              // A fresh array for each chunk keeps the data of writes already queued from being
              // overwritten.
              request.payload = new byte[request.chunkSize];
              try {
                int read = request.inputSource.read(request.payload, 0, request.payload.length);
                if (read > 0) {
                  request.pushCode(
                      sendPacket(
                          FileUtils.createWritePacket(
                              request.keyData,
                              request.endOffset,
                              request.payload,
                              0,
                              read,
                              request.subpacketCount,
                              request.commandBytes,
                              request.newlineBytes)));
                  // The remote offset and the byte count both move by the amount actually read.
                  request.endOffset += (long) read;
                  request.bytesWritten += (long) read;
                  continue;
                }
                if (request.checksumEnabled && request.protocolState.remaining(TimePoint.now()) > 0) {
                  continue;
                }
                // The source is exhausted: close at once if nothing is outstanding, otherwise wait
                // for the remaining acknowledgements.
                if (request.codeCount() == 0) {
                  request.writeCount = 7;
                } else {
                  request.writeCount = 6;
                }
              } catch (IOException e) {
                String messageStr = "Cannot read LocalFile: " + ProtocolException.describe(e);
                throw new ProtocolException(305, messageStr);
              }
              break;
            }
            // The exhausted-source branch set step 6 or 7; continue runs that step in this same
            // call.
            if (request.writeCount != 5) {
              continue;
            }
            request.writeCount = 6;
            // fall through
          case 6:
            if (request.packetCount() == 0) {
              transport().waitForData();
            } else {
              int code = request.peekCode();
              // Every write must be answered with status OK.
              checkResponse(request.peekPacket(), 101, 0, code, "Write remote file");
              request.popCode();
              request.popPacket();

              // Checksum mode reports -1 because the final size is not known in advance.
              int percent =
                  request.totalSize != 0L && !request.checksumEnabled
                      ? (int) ((double) request.bytesWritten / request.totalSize * 100.0)
                      : -1;
              boolean[] responseArray = {false};
              transferListener.onTransferProgress(
                  request.passphrase,
                  0,
                  request.comment,
                  request.database,
                  request.host,
                  request.bytesWritten,
                  percent,
                  request.payload,
                  responseArray);
              if (request.checksumEnabled) {
                // The timer restarts after every acknowledgement, so the window is counted from
                // the last activity.
                request.protocolState = new TimePoint().start(request.pipelineDepth);
              }

              // More data is read only once every outstanding write has been acknowledged.
              if (request.codeCount() == 0) {
                if (!responseArray[0]
                    && (request.bytesWritten != request.totalSize || request.checksumEnabled)) {
                  request.writeCount = 5;
                  continue;
                }
                request.writeCount = 7;
                continue;
              }
            }
            break;
          case 7:
            {
              WireBuffer packet = FileUtils.createPacket((byte) 4);
              packet.writeByteString(request.keyData);
              request.pushCode(sendPacket(packet));
              request.writeCount = 8;
            }
            // fall through
          case 8:
            {
              if (request.packetCount() == 0) {
                transport().waitForData();
                break;
              }
              int code = request.peekCode();
              WireBuffer packet = request.peekPacket();
              checkResponse(packet, 101, 0, code, "Close file handle");
              request.popCode();
              request.popPacket();
              if (getPacketType(packet) == 101) {
                // The handle is closed, so the times are set by path through setstat rather than
                // by handle.
                request.keyData = null;
                if (request.preserveTimestamps) {
                  request.writeCount = 9;
                  continue;
                }
                request.writeCount = 11;
                continue;
              }
              break;
            }
          case 9:
            // The times come from the local file's last-modified time.
            request.pushCode(sendPacket(buildTimesPacket(request)));
            request.writeCount = 10;
            // fall through
          case 10:
            {
              if (request.packetCount() == 0) {
                transport().waitForData();
                break;
              }
              int code = request.peekCode();
              checkResponse(request.peekPacket(), 101, 0, code, "Set file properties");
              request.popCode();
              request.popPacket();
              request.writeCount = 11;
              break;
            }
          default:
            break;
        }
        workflowLoop = false;
      }
    } catch (Exception e) {
      if (e instanceof ProtocolException) {
        request.exceptionHandler = (ProtocolException) e;
      } else {
        request.exceptionHandler = new ProtocolException(e);
      }
      transferListener.onTransferError(
          request.passphrase,
          request.exceptionHandler.getCode(),
          request.exceptionHandler.getMessage(),
          request.comment,
          request.database);
      request.writeCount = 11;
    }
    if (request.writeCount == 11) {
      request.closeStreams();
      transferListener.onTransferComplete(request.passphrase, 0, request.comment, request.database, request.host);
      if (!ByteUtils.isEmpty(request.passphrase)) {
        int error = request.exceptionHandler == null ? 0 : request.exceptionHandler.getCode();
        String messageStr = request.exceptionHandler == null ? "" : request.exceptionHandler.getMessage();
        // Both upload kinds report through onOperationEnded with the same arguments.
        if (request.readCount == 5) {
          transferListener.onOperationEnded(
              request.passphrase, error, messageStr, request.comment, request.database, request.host);
        }
        if (request.readCount == 4) {
          transferListener.onOperationEnded(
              request.passphrase, error, messageStr, request.comment, request.database, request.host);
        }
      }
      request.writeCount = 99;
      removeRequest(request);
    }
  }

  /** Returns the packet type for the specified packet. */
  protected byte getPacketType(WireBuffer packet) {
    // Received packets keep the type at offset 0; only outgoing packets carry the length prefix
    // before it.
    return packet.getByte(0);
  }

  // Server implementation

  /** Sends a status response with the given code. */
  private void sendStatusError(int requestId, int statusCode) {
    // The text comes from FileUtils.errorMessage for the code and is sent in UTF-8, followed by
    // the language tag.
    String errorText = FileUtils.errorMessage(statusCode);
    WireBuffer packet = FileUtils.createPacket((byte) 101);
    // Outgoing packets have the 4-byte length and the type in front, so the id sits at offset 5.
    packet.putInt(5, (long) requestId);
    packet.writeInt(statusCode);
    packet.writeEncodedString(errorText, "UTF8");
    packet.writeString(languageTag);
    sendPacket(packet);
  }

  private void handleVersion(WireBuffer packet) {
    // A version of 0 or below is treated as 1.
    int requestedVersion = packet.readInt();
    if (requestedVersion <= 0) {
      requestedVersion = 1;
    }
    // For example, a client asking for 6 with a maximum of 3 gets 3.
    negotiatedVersion = Math.min(requestedVersion, maxProtocolVersion);
    transport().log("Negotiated SFTP protocol draft version: " + negotiatedVersion);

    WireBuffer reply = FileUtils.createPacket((byte) 2);
    reply.writeInt(negotiatedVersion);
    // Only versions above 3 announce the newline extension, carrying the local newline bytes as a
    // raw string.
    if (negotiatedVersion > 3) {
      reply.writeString("newline");
      reply.writeString(ByteUtils.toRawString(newlineBytes));
    }
    sendPacket(reply);
  }

  private void ignoreRealPath(WireBuffer packet) {}

  private void handleOpenDirectory(WireBuffer packet) {
    int requestId = packet.readInt();
    String path = packet.readEncodedString("UTF8");
    // The handler returns the handle and the status through these one-element arrays.
    String[] handle = {""};
    int[] status = {0};

    if (serverHandler != null) {
      serverHandler.openDirectory(path, handle, status);
    }

    // Status 0 sends a handle reply; any other value becomes a status reply with that code.
    if (status[0] == 0) {
      WireBuffer reply = FileUtils.createPacket((byte) 102);
      reply.putInt(5, (long) requestId);
      reply.writeString(handle[0]);
      sendPacket(reply);
    } else {
      sendStatusError(requestId, status[0]);
    }
  }

  private void ignoreReadDirectory(WireBuffer packet) {}

  private void handleClose(WireBuffer packet) {
    int requestId = packet.readInt();
    String handle = packet.readString();
    int[] status = {0};

    if (serverHandler != null) {
      serverHandler.closeHandle(handle, status);
    }
    // A close is always answered with a status, 0 on success.
    sendStatusError(requestId, status[0]);
  }

  private void handleStat(WireBuffer packet) {
    int requestId = packet.readInt();
    String file = packet.readEncodedString("UTF8");
    // Versions up to 3 carry no flags word, so every attribute is requested.
    int flags = 65535;
    if (negotiatedVersion > 3) {
      flags = packet.readInt();
    }
    // Type 8 asks by handle, while 7 and 17 ask by path; all three come here.
    boolean byHandle = getPacketType(packet) == 8;

    int[] status = {0};
    SftpAttributes attributes = new SftpAttributes();

    if (serverHandler != null) {
      serverHandler.getAttributes(file, byHandle, flags, attributes, status);
    }

    if (status[0] == 0) {
      WireBuffer reply = FileUtils.createPacket((byte) 105);
      reply.putInt(5, (long) requestId);
      // readFrom puts the attributes into the reply packet.
      attributes.readFrom(reply, negotiatedVersion);
      sendPacket(reply);
    } else {
      sendStatusError(requestId, status[0]);
    }
  }

  private void handleRemove(WireBuffer packet) {
    int requestId = packet.readInt();
    String path = packet.readEncodedString("UTF8");
    int[] status = {0};

    if (serverHandler != null) {
      serverHandler.removeFile(path, status);
    }
    sendStatusError(requestId, status[0]);
  }

  private void handleRename(WireBuffer packet) {
    int requestId = packet.readInt();
    String oldPath = packet.readEncodedString("UTF8");
    String newPath = packet.readEncodedString("UTF8");
    int flags = 0;
    // The rename flags word exists only above version 4.
    if (negotiatedVersion > 4) {
      flags = packet.readInt();
    }
    int[] status = {0};

    if (serverHandler != null) {
      serverHandler.rename(oldPath, newPath, flags, status);
    }
    sendStatusError(requestId, status[0]);
  }

  private void handleRmdir(WireBuffer packet) {
    int requestId = packet.readInt();
    String path = packet.readEncodedString("UTF8");
    int[] status = {0};

    if (serverHandler != null) {
      serverHandler.removeDirectory(path, status);
    }
    sendStatusError(requestId, status[0]);
  }

  private void handleMkdir(WireBuffer packet) {
    int requestId = packet.readInt();
    String path = packet.readEncodedString("UTF8");
    // The attributes follow the path in the request.
    SftpAttributes attributes = new SftpAttributes(packet, negotiatedVersion);
    int[] status = {0};

    if (serverHandler != null) {
      serverHandler.makeDirectory(path, attributes, status);
    }
    sendStatusError(requestId, status[0]);
  }

  private void handleSetAttributes(WireBuffer packet) {
    int requestId = packet.readInt();
    String path = packet.readEncodedString("UTF8");
    // Type 10 asks by handle and type 9 by path.
    boolean byHandle = getPacketType(packet) == 10;
    SftpAttributes attributes = new SftpAttributes(packet, negotiatedVersion);
    int[] status = {0};

    if (serverHandler != null) {
      serverHandler.setAttributes(path, byHandle, attributes, status);
    }
    sendStatusError(requestId, status[0]);
  }

  private void handleOpen(WireBuffer packet) {
    int requestId = packet.readInt();
    String file = packet.readEncodedString("UTF8");
    int access = 0;
    // The access word comes before the flags only from version 5 on.
    if (negotiatedVersion >= 5) {
      access = packet.readInt();
    }
    int flags = packet.readInt();
    SftpAttributes attributes = new SftpAttributes(packet, negotiatedVersion);

    int[] status = {0};
    String[] handle = {""};

    if (serverHandler != null) {
      serverHandler.openFile(file, access, flags, attributes, handle, status);
    }

    if (status[0] == 0) {
      WireBuffer reply = FileUtils.createPacket((byte) 102);
      reply.putInt(5, (long) requestId);
      reply.writeString(handle[0]);
      sendPacket(reply);
    } else {
      sendStatusError(requestId, status[0]);
    }
  }

  private void handleRead(WireBuffer packet) {
    int requestId = packet.readInt();
    String handle = packet.readString();
    long offset = packet.readLong();
    int length = packet.readInt();
    if (length < 0) {
      // A negative length cannot be served, so the client receives status 5.
      sendStatusError(requestId, 5);
      return;
    }
    // Reads may return fewer bytes than requested; serve at most one chunk.
    if (bufferSize > 0 && length > bufferSize) {
      // For example, a request for 200000 bytes with a 32768-byte chunk size gets at most 32768.
      length = bufferSize;
    }

    int[] status = {0};
    byte[] buffer = new byte[length];
    // Without a handler the read yields 0 bytes and status 0, so an empty data reply is sent.
    int read = serverHandler == null ? 0 : serverHandler.read(handle, offset, length, buffer, status);

    if (status[0] == 0) {
      WireBuffer reply = FileUtils.createPacket((byte) 103);
      reply.putInt(5, (long) requestId);
      // Only the bytes actually read are sent, so a short read at the end of the file gives a
      // shorter reply.
      reply.writeBytes(buffer, 0, read);
      sendPacket(reply);
    } else {
      sendStatusError(requestId, status[0]);
    }
  }

  private void handleWrite(WireBuffer packet) {
    int requestId = packet.readInt();
    String handle = packet.readString();
    long offset = packet.readLong();
    // The data is a length-prefixed byte string taken whole from the request.
    byte[] writeBuffer = packet.readByteString();

    int[] status = {0};

    if (serverHandler != null) {
      serverHandler.write(handle, writeBuffer, offset, status);
    }
    sendStatusError(requestId, status[0]);
  }

  private void ignoreExtended(WireBuffer packet) {}

  /**
   * Advances a chunk write request. Returns false while it is waiting for a response.
   */
  private boolean processWriteChunk(StreamContext request) {
    // Each call advances the request by at most one step; false means it is waiting for a reply.
    boolean result = true;
    switch (request.writeCount) {
      case 0:
        // Reuse a cached handle when there is one.
        if (request.keyData == null) {
          // Without a cached handle the file is opened first.
          request.writeCount = 1;
          break;
        }
        request.writeCount = 3;
        break;
      case 1:
        // The open uses the channel's mode flags and the request's current offset.
        request.pushCode(
            sendPacket(
                FileUtils.createOpenPacket(
                    request.host,
                    request.database,
                    request.readCount,
                    request.endOffset,
                    protocolVersion,
                    modeFlags,
                    2,
                    followSymlinks,
                    remoteRoot,
                    transport().getCharset())));
        request.writeCount = 2;
        break;
      case 2:
        {
          if (request.packetCount() == 0) {
            result = false;
            break;
          }
          int code = request.peekCode();
          boolean flag = true;
          WireBuffer packet = request.peekPacket();
          try {
            checkResponse(packet, 102, 0, code, "Open remote file");
          } catch (ProtocolException e) {
            // A failed open drops any cached handle for the path and tries again, giving up after
            // the sixth failure in a row.
            flag = false;
            request.retryCount++;
            invalidateCachedPath(request.host, request.database);
            if (request.retryCount > 5) {
              throw e;
            }
          }
          if (flag) {
            request.retryCount = 0;
            // A successful open resets the retry count and keeps the handle for this request.
            request.keyData = packet.readByteString();
          }
          request.popCode();
          request.popPacket();
          if (flag) {
            request.writeCount = 3;
          } else {
            request.writeCount = 1;
          }
          if (flag) {
            // The new handle is cached and counted as in use until writeRemoteChunk releases it.
            putCache(request.host + request.database, false, request.keyData);
          }
          break;
        }
      case 3:
        while (request.codeCount() < 5 && request.bytesWritten < request.packetLength) {
          try {
            // Up to 5 writes are in flight. For example, 70000 bytes with a 32768-byte chunk size
            // go out as 32768, 32768 and 4464.
            int count =
                request.packetLength - (int) request.bytesWritten > bufferSize
                    ? bufferSize
                    : request.packetLength - (int) request.bytesWritten;
            int code =
                sendPacket(
                    FileUtils.createWritePacket(
                        request.keyData,
                        request.endOffset,
                        request.payload,
                        (int) request.bytesWritten,
                        count,
                        modeFlags,
                        commandBytes,
                        newlineBytes));
            // Each send pushes the handle's expiry forward.
            touchCache(request.host + request.database, false);
            request.endOffset += (long) count;
            request.bytesWritten += (long) count;
            request.pushCode(code);
          } catch (IOException e) {
          }
        }
        request.writeCount = 4;
        break;
      case 4:
        {
          if (request.packetCount() == 0) {
            result = false;
            break;
          }
          int code = request.peekCode();
          // When the oldest outstanding id is lower than the id of the first queued reply, the
          // reply is left in place and the request waits.
          if (code < request.peekPacket().getInt(1)) {
            result = false;
            break;
          }
          checkResponse(request.peekPacket(), 101, 0, code, "Write remote file");
          request.popCode();
          request.popPacket();

          int percent = -1;
          boolean[] errorArray = {false};
          try {
            // Lets listeners tell which chunk is being reported.
            currentTransferOffset = request.startOffset;
            // Set only during the callback and reset in finally, so the fields are empty at all
            // other times.
            currentTransferPath = request.host;
            transferListener.onTransferProgress(
                request.passphrase,
                0,
                request.comment,
                request.database,
                request.host,
                request.bytesWritten,
                percent,
                request.payload,
                errorArray);
          } finally {
            currentTransferOffset = 0L;
            currentTransferPath = "";
          }

          if (request.codeCount() == 0) {
            // Every byte has been acknowledged: the request is marked done and removed, which ends
            // writeRemoteChunk's loop.
            if (request.bytesWritten == request.packetLength) {
              request.writeCount = 99;
              removeRequest(request);
              break;
            }
            // Bytes remain, so step 3 sends the next batch.
            request.writeCount = 3;
          }
          break;
        }
      default:
        break;
    }
    return result;
  }

  /**
   * Advances a chunk read request. Returns false while it is waiting for a response.
   */
  private boolean processReadChunk(StreamContext request) {
    boolean result = true;
    switch (request.writeCount) {
      case 0:
        // Reuse a cached handle when there is one.
        if (request.keyData == null) {
          // Without a cached handle the file is opened first.
          request.writeCount = 1;
          break;
        }
        request.writeCount = 3;
        break;
      case 1:
        // The read open takes the channel's overwrite flag, while the write open takes a constant.
        request.pushCode(
            sendPacket(
                FileUtils.createOpenPacket(
                    request.host,
                    request.database,
                    request.readCount,
                    request.endOffset,
                    protocolVersion,
                    modeFlags,
                    forceWrite,
                    followSymlinks,
                    remoteRoot,
                    transport().getCharset())));
        request.writeCount = 2;
        break;
      case 2:
        {
          if (request.packetCount() == 0) {
            result = false;
            break;
          }
          int code = request.peekCode();
          boolean flag = true;
          WireBuffer packet = request.peekPacket();
          try {
            checkResponse(packet, 102, 0, code, "Open remote file");
          } catch (ProtocolException e) {
            flag = false;
            // As with writes, a failed open drops the cached handle and retries, giving up after
            // the sixth failure in a row.
            invalidateCachedPath(request.host, request.database);
            request.retryCount++;
            if (request.retryCount > 5) {
              throw e;
            }
          }
          if (flag) {
            request.retryCount = 0;
            request.keyData = packet.readByteString();
          }
          request.popCode();
          request.popPacket();
          if (flag) {
            request.writeCount = 3;
          } else {
            request.writeCount = 1;
          }
          if (flag) {
            // The read handle is cached under the read direction.
            putCache(request.host + request.database, true, request.keyData);
          }
          break;
        }
      case 3:
        while (request.codeCount() < 5 && request.endOffset - request.startOffset < request.packetLength) {
          // Each read asks for one chunk or the remainder. From start 1000 with 70000 bytes and
          // 32768-byte chunks, reads go to 1000, 33768 and 66536, the last for 4464 bytes.
          int length =
              (int) (bufferSize < request.packetLength + request.startOffset - request.endOffset
                  ? bufferSize
                  : request.packetLength + request.startOffset - request.endOffset);
          int code = sendPacket(FileUtils.createDataPacket(request.keyData, request.endOffset, length));
          // Each send pushes the read handle's expiry forward.
          touchCache(request.host + request.database, true);
          request.endOffset += (long) length;
          request.pushCode(code);
        }
        request.writeCount = 4;
        break;
      case 4:
        {
          if (request.packetCount() == 0) {
            result = false;
            break;
          }
          int code = request.peekCode();
          // Same ordering check as for writes: a reply whose id is newer than the oldest
          // outstanding one makes the request wait.
          if (code < request.peekPacket().getInt(1)) {
            result = false;
            break;
          }
          WireBuffer packet = request.peekPacket();
          // Status 1 is accepted, so a read past the end of the file is not an error.
          checkResponse(packet, 103, 1, code, "Read remote file");
          if (packet.getByte(0) == 103) {
            int length = packet.readInt();
            // The data is copied into the caller's buffer at the running byte count, so the chunks
            // land back to back.
            packet.read(request.payload, request.packetType, length);
            request.packetType += length;
          }
          request.popPacket();
          request.popCode();

          if (request.codeCount() == 0) {
            if (request.packetType != request.packetLength
                && request.endOffset - request.startOffset != request.packetLength) {
              request.writeCount = 3;
              break;
            }
            request.writeCount = 99;
            removeRequest(request);
          }
          break;
        }
      default:
        break;
    }
    return result;
  }

  /** Makes sure a non-empty directory path ends with a slash. */
  private String normalizeDirectory(String path) {
    // For example, "docs" becomes "docs/", while an empty string and "docs/" stay as they are.
    return !ByteUtils.isEmpty(path) && !path.endsWith("/") ? path + "/" : path;
  }

  /** Returns the canonical remote form of the specified path. */
  private String resolveRemotePath(String path) {
    // Kind 22 is processCanonicalizePath, and the canonical path comes back in host.
    StreamContext streamContext = createRequest(22);
    streamContext.host = path;
    awaitRequest(streamContext);
    return streamContext.host;
  }

  /** Step 0: Send the realpath request. Step 2: Read the canonical path. */
  private void processCanonicalizePath(StreamContext request) {
    try {
      switch (request.writeCount) {
        case 0:
          {
            WireBuffer packet = FileUtils.createPacket((byte) 16);
            packet.writeEncodedString(request.host, transport().getCharset());
            // The control byte is sent only for modes 2 and 3; the default of 1 sends the path
            // alone.
            if (request.canonicalMode == 2 || request.canonicalMode == 3) {
              packet.writeByte((byte) request.canonicalMode);
            }
            request.pushCode(sendPacket(packet));
            request.writeCount = 2;
          }
          // fall through
        case 2:
          {
            if (request.packetCount() == 0) {
              transport().waitForData();
              break;
            }
            int code = request.peekCode();
            WireBuffer packet = request.peekPacket();
            // Status 2 passes the check only so that it can be turned into error 1106 naming the
            // path.
            checkResponse(packet, 104, 2, code, "Canonicalize path");
            request.popCode();
            request.popPacket();
            if (packet.getInt(5) == 2) {
              String messageStr = "Cannot resolve path \"" + request.host + "\": path does not exist.";
              throw new ProtocolException(1106, messageStr);
            }
            packet.readInt(); // Name count.
            request.host = packet.readEncodedString(transport().getCharset());
            // A trailing separator is added so the result can serve directly as a directory
            // prefix.
            if (!request.host.endsWith(PathConstants.SEPARATOR)) {
              request.host = request.host + PathConstants.SEPARATOR;
            }
            request.writeCount = 11;
            break;
          }
        default:
          break;
      }
    } catch (Exception e) {
      if (e instanceof ProtocolException) {
        request.exceptionHandler = (ProtocolException) e;
      } else {
        request.exceptionHandler = new ProtocolException(e);
      }
      transferListener.onTransferError(
          request.passphrase,
          request.exceptionHandler.getCode(),
          request.exceptionHandler.getMessage(),
          request.comment,
          request.database);
      request.writeCount = 11;
    }
    if (request.writeCount == 11) {
      request.writeCount = 99;
      removeRequest(request);
    }
  }

  /** Reads the response to a close request queued for an evicted cache handle. */
  private void processPendingClose(StreamContext request) {
    switch (request.writeCount) {
      case 2:
        // Without a reply the close stays pending until a later poll.
        if (request.packetCount() == 0) {
          break;
        }
        int code = request.peekCode();
        WireBuffer packet = request.peekPacket();
        checkResponse(packet, 101, 0, code, "Close file handle");
        request.popCode();
        request.popPacket();
        // The request is removed without setting step 99, since no caller waits on it.
        removeRequest(request);
        break;
      default:
        break;
    }
  }

  /** Builds a request that sets the remote modification time from the local file. */
  private WireBuffer buildTimesPacket(StreamContext request) {
    WireBuffer packet = null;
    try {
      // Uses the handle only for version 4 and later while a handle is still held; otherwise the
      // path is joined onto the current directory.
      if (protocolVersion >= 4 && request.keyData != null) {
        packet = FileUtils.createPacket((byte) 10);
        packet.writeByteString(request.keyData);
      } else {
        String file = FileUtils.combinePath(followSymlinks, currentDirectory, request.database);
        packet = FileUtils.createPacket((byte) 9);
        packet.writeEncodedString(file, transport().getCharset());
      }
      SftpAttributes connectionInfo = new SftpAttributes();
      File fileToCheck = new File(request.comment);
      // The local file's last-modified time goes into the attributes, which readFrom then adds to
      // the packet.
      connectionInfo.setFlags(56);
      connectionInfo.setModifiedTime(fileToCheck.lastModified());
      connectionInfo.readFrom(packet, protocolVersion);
    } catch (Exception e) {
      transferListener.onWarning(1100, "Failed to set remote file times. (" + ProtocolException.describe(e) + ")");
    }
    return packet;
  }

  private void applyLastModified(String localFile, long modifiedTime, long lastAccessTime, long creationTime) {
    File file = new File(localFile);
    // Only the modification time is applied, and only when it is positive.
    if (modifiedTime > 0L) {
      try {
        file.setLastModified(modifiedTime);
      } catch (Exception e) {
        transferListener.onWarning(1100, "Failed to set last modified time. (file: " + localFile + ")");
      }
    }
  }

  /** Frames and sends a packet, numbering client requests, and returns the request id. */
  private int sendPacket(WireBuffer packet) {
    int messageId;
    synchronized (lock) {
      // Blocks until the transport can send, waiting for data on each pass.
      while (!transport().canSend()) {
        if (transport() != null) {
          transport().waitForData();
        }
      }
      messageId = 0;
    }
    try {
      // The length prefix excludes its own 4 bytes, so a 30-byte packet announces 26.
      packet.putInt(0, (long) (packet.size() - 4));
      // In client mode every packet except init (type 1) gets the next id; init and all server
      // replies leave the id as it was built.
      if (directTransport && packet.getByte(4) != 1) {
        messageId = ++requestCounter;
        packet.putInt(5, (long) messageId);
      }
      // The whole framed packet is written to the channel in one call.
      writeRaw(packet.array(), 0, packet.size());
      return messageId;
    } finally {
      if (directTransport) {
        if (transport() instanceof SftpClient) {
          ((SftpClient) transport()).logPacket(packet, true);
        } else {
          ((SftpClient) transport()).logPacket(packet, true);
        }
      } else if (serverHandler != null) {
        serverHandler.tracePacket(packet, true);
      }
      synchronized (lock) {
        // Wakes any thread waiting in poll, so it can look for replies to the packet just sent.
        MapSupport.signalAll(lock);
      }
    }
  }

  /**
   * Checks a response packet.
   *
   * @param expectedType expected packet type.
   * @param allowedStatus status code accepted besides OK; -1 skips the type and status checks.
   * @param expectedId expected request id (not checked for version packets).
   * @param action operation name used in error messages.
   */
  private void checkResponse(WireBuffer packet, int expectedType, int allowedStatus, int expectedId, String action) {
    // Reading starts again from the type byte, whatever position the caller left the packet at.
    packet.rewind();
    byte packetType = packet.readByte();
    try {
      // Version replies (type 2) have no id, so for them the id check is skipped.
      if (packetType != 2) {
        int packetId = packet.readInt();
        if (packetId != expectedId) {
          String messageStr =
              action + " failed: received invalid response from server (expected response id " + expectedId
                  + "; received " + packetId + ").";
          throw new ProtocolException(1105, messageStr);
        }
      }

      // -1 skips the type and status checks; otherwise a status reply must be OK or the one extra
      // allowed code.
      if (allowedStatus != -1) {
        if (packetType == 101) {
          int statusCode = packet.readInt();
          if (statusCode != 0 && statusCode != allowedStatus) {
            String detail;
            // Versions above 2 carry the server's message; older ones use FileUtils' text for the
            // code.
            if (protocolVersion > 2) {
              detail = packet.readEncodedString(transport().getCharset());
            } else {
              detail = FileUtils.errorMessage(statusCode);
            }
            // For example, action "File delete" with status 2 and no detail gives "File delete
            // failed [2]."
            String messageStr = action + " failed [" + statusCode + "]";
            if (detail != null && detail.length() > 0) {
              messageStr = messageStr + ": " + detail;
            }
            if (!messageStr.endsWith(".")) {
              messageStr = messageStr + ".";
            }
            throw new ProtocolException(1103, messageStr);
          }
        } else if (packetType != expectedType) {
          String messageStr =
              action + " failed: received invalid response from server (expected response type " + expectedType
                  + "; received " + packetType + ").";
          throw new ProtocolException(1105, messageStr);
        }
      }

      // Waits while the remote window is empty, so the caller's next send has room.
      while (remoteWindow() <= 0L) {
        if (transport() != null) {
          transport().waitForData();
        }
      }
    } finally {
      // Every checked packet is logged, whether or not the checks passed.
      if (directTransport) {
        if (transport() instanceof SftpClient) {
          ((SftpClient) transport()).logPacket(packet, false);
        } else {
          ((SftpClient) transport()).logPacket(packet, false);
        }
      } else if (serverHandler != null) {
        serverHandler.tracePacket(packet, false);
      }
    }
  }

  // SubsystemChannel implementation

  /** Attaches the channel to a connection and opens the SFTP subsystem. */
  @Override
  public void attach(SftpClient currentConnection) {
    // The base attach runs first, then the listener, the lock and the UTF-8 encoding are taken
    // from the connection before any queue is touched.
    super.attach(currentConnection);
    transferListener = currentConnection;
    lock = currentConnection.syncRoot;
    currentConnection.setEncoding("UTF8");
    requests.clear();
    incomingPackets.clear();
    cache.clear();
    // Opens the subsystem and negotiates the version before any path is resolved.
    openSftpSubsystem((SshClient) currentConnection);

    if (resolvePaths) {
      try {
        // The initial directory is canonicalized; a failure keeps its error code but gets a
        // message naming the path.
        currentDirectory = resolveRemotePath(normalizeDirectory(currentDirectory));
      } catch (ProtocolException e) {
        String messageStr =
            "Could not resolve initial remote path \"" + currentDirectory + "\": " + e.getMessage();
        throw new ProtocolException(e.getCode(), messageStr);
      }
    }
  }

  public StreamContext createRequest(int systemId) {
    StreamContext streamContext = new StreamContext();
    streamContext.readCount = systemId;
    // The request takes the channel's current settings, so later setter calls do not change
    // requests already queued.
    configureRequest(streamContext);
    addFirstRequest(streamContext);
    return streamContext;
  }

  /** Processes requests until the given one is finished, and throws its error if it failed. */
  public void awaitRequest(StreamContext request) {
    // Clearing the id keeps synchronous requests from firing async end events; errors are thrown
    // from here instead.
    request.passphrase = "";
    try {
      // Each pass runs poll and checks that the channel and the connection are still up.
      while (request.writeCount != 99) {
        if (isClosed()) {
          throw new ProtocolException("Channel is closed.");
        }
        if (!transport().isConnected()) {
          throw new ProtocolException("Connection disconnected.");
        }
        poll();
      }
    } catch (ProtocolException e) {
      removeRequest(request);
      throw e;
    }
    // A request that ended with an error is removed and its error thrown to the caller.
    if (request.exceptionHandler != null) {
      removeRequest(request);
      throw request.exceptionHandler;
    }
  }

  /** Copies the current channel settings into the request. */
  public void configureRequest(StreamContext request) {
    request.checksumEnabled = checksumEnabled;
    request.caseSensitive = caseSensitive;
    // The request keeps the overwrite flag in its eof field and the follow-symlinks flag in
    // verified.
    request.eof = forceWrite;
    request.preserveTimestamps = preserveTimestamps;
    request.verified = followSymlinks;
    request.signed = useStat;
    request.maxVersion = maxProtocolVersion;
    request.chunkSize = bufferSize;
    request.maxPending = maxPendingRequests;
    request.pipelineDepth = pipelineDepth;
    request.subpacketCount = modeFlags;
    request.transferLimit = transferLimit;
    request.filter = filterPattern;
    request.timeZone = timeZone;
    request.comment = localPath;
    // Each request captures the channel's start offset once; downloads and uploads then reset the
    // channel field to 0.
    request.startByte = startOffset;
    request.canonicalMode = canonicalMode;
    // host starts as the current directory and database as the configured file name; some
    // operations later replace host.
    request.host = currentDirectory;
    request.database = statPath;
    request.outputSink = outputStream;
    request.inputSource = inputStream;
    request.commandBytes = commandBytes;
    request.newlineBytes = newlineBytes;
    request.writeCount = 0;
    // The listener supplies the id that async callers receive and that events carry.
    request.passphrase = transferListener.getExtraInfo();
  }

  /** Starts the sftp subsystem (or the fallback command) and negotiates the protocol version. */
  protected void openSftpSubsystem(SshClient connection) {
    ((SshTransport) connection).sendChannelOpen((ChannelBase) this, (Object[]) null);
    // If the sftp subsystem is refused, the fallback command is started instead; with no fallback
    // the error is thrown again.
    try {
      connection.startChannelService(this, "subsystem", "sftp");
    } catch (ProtocolException e) {
      if (ByteUtils.isEmpty(fallbackCommand)) {
        ((SshTransport) connection).log("Request for sftp subsystem failed, fallback command is empty.");
        throw e;
      }
      ((SshTransport) connection).log("Request for sftp subsystem failed, attempting fallback.");
      connection.startChannelService(this, "exec", fallbackCommand);
    }

    // The init packet offers the maximum version; sendPacket gives it no id.
    WireBuffer packet = FileUtils.createPacket((byte) 1);
    packet.writeInt(maxProtocolVersion);
    int messageId = sendPacket(packet);

    // Waits until the server's version reply has been queued by handleData.
    while (incomingCount() == 0) {
      connection.waitForData();
    }
    WireBuffer response = peekIncoming();
    removeFirstIncoming();
    // The version reply has no id, so only its type is checked.
    checkResponse(response, 2, 0, messageId, "FXP initialization");
    protocolVersion = response.readInt();
    // The result is capped at the local maximum, so a server announcing 6 with a maximum of 3
    // gives 3.
    protocolVersion = Math.min(maxProtocolVersion, protocolVersion);
    if (protocolVersion > 3) {
      // Take the first "newline" extension the server announces.
      while (response.position() < response.size()) {
        // Extensions come as name and value pairs after the version, and they are scanned until
        // the first "newline" or the end of the packet.
        String key = response.readString();
        String value = response.readString();
        if (key.equals("newline")) {
          newlineBytes = ByteUtils.parseBytes(value);
          break;
        }
      }
    }

    ((SshTransport) connection).log("Negotiated SFTP protocol draft version: " + protocolVersion);
    // Marks the channel as ready once negotiation has finished.
    initialized = true;
  }
}
