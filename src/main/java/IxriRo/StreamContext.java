/*
 * Holds the state of one transfer as public fields that the calling code reads and sets: counters,
 * offsets, packet and cipher settings, SFTP request settings and the current streams. Two private
 * Vectors serve as queues. Codes are appended at the end and read and removed at index 0, so they
 * come out first in, first out. Packets are kept in the order that FileUtils.insertSorted gives
 * them. Changes to either Vector synchronize on this object. closeStreams releases the streams
 * when work ends.
 */
package IxriRo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

class StreamContext {

  public int readCount = 0;
  public int writeCount = 0;
  public String host = "";
  public String database = "";
  public byte[] keyData = null;
  public int flags = 0;
  public long startOffset = 0;
  public long endOffset = 0;
  public long markOffset = 0;
  public long totalSize = 0;
  public int packetType = 0;
  public int packetLength = 0;

  public byte[] payload = null;
  /**
   * Decides whether closeStreams closes the streams or only flushes and drops them.
   */
  public boolean autoClose = true;
  public boolean compressed = false;
  public boolean encrypted = false;
  public boolean checksumEnabled = true;
  public boolean eof = false;

  public boolean armored;
  public boolean verified;
  public boolean signed;
  public boolean literal;
  public int version;
  public int hashAlgorithm;
  public int cipherAlgorithm;
  public int compressionAlgorithm;
  public int keyFlags;
  public int subpacketCount;
  public long creationTime;
  public long expirationTime;
  public String fileName;
  public String comment;
  public String userId;
  public String keyId;
  public String fingerprint;

  public String passphrase;
  public OutputStream outputSink;
  public InputStream inputSource;
  public byte[] sessionKey;
  public byte[] iv;
  public byte[] digest;
  public TimePoint protocolState;
  public SftpAttributes connectionInfo;
  public Vector pending;
  public ProtocolException exceptionHandler;
  private Vector codeStack;
  private Vector packetQueue;

  // SFTP request state (SftpChannel)
  public String targetPath = "";
  public long startByte = 0;
  public long bytesWritten = 0;
  public int retryCount = 0;
  public int chunkSize = 0;
  public long transferLimit = 0;
  public byte[] commandBytes = null;
  public byte[] newlineBytes = null;
  public int canonicalMode = 0;
  public boolean isDirectory = false;
  public String filter = "";
  public boolean caseSensitive = false;
  public int maxPending = 1;
  public boolean preserveTimestamps = false;
  public int pipelineDepth = 0;
  public String timeZone = "";
  public boolean forWriting = false;
  public int maxVersion = 3;

  public StreamContext() {
    armored = false;
    verified = false;
    signed = false;
    literal = false;
    version = 3;
    hashAlgorithm = 0;
    cipherAlgorithm = 8;
    compressionAlgorithm = 0;
    keyFlags = 0;
    subpacketCount = 0;
    creationTime = 0;
    expirationTime = 0;
    fileName = "";
    comment = "";
    userId = "";
    keyId = "";
    fingerprint = "";
    passphrase = "";
    outputSink = null;
    inputSource = null;
    sessionKey = null;
    iv = null;
    digest = null;
    protocolState = null;
    connectionInfo = null;
    pending = new Vector();
    exceptionHandler = null;
    codeStack = new Vector();
    packetQueue = new Vector();
  }

  public boolean containsCode(int c) {
    // The int is boxed to Integer, and Vector.contains compares with equals, so codes match by
    // value.
    return codeStack.contains(c);
  }

  public void queuePacket(WireBuffer r) {
    synchronized (this) {
      // The position is chosen by FileUtils.insertSorted, so peekPacket returns the first element
      // of that ordering, not the packet added last.
      FileUtils.insertSorted(r, packetQueue);
    }
  }

  public WireBuffer peekPacket() {
    // Vector.elementAt throws ArrayIndexOutOfBoundsException when the queue is empty, so check
    // packetCount first.
    return (WireBuffer) packetQueue.elementAt(0);
   }

  public void popPacket() {
    synchronized (this) {
      packetQueue.removeElementAt(0);
    }
  }

  public int packetCount() {
    return packetQueue.size();
   }

  public void pushCode(int c) {
    synchronized (this) {
      // Codes are added at the end but peekCode and popCode use index 0: after pushing 1 and then
      // 2, peekCode returns 1.
      codeStack.addElement(c);
    }
  }

  public int peekCode() {
    // Like peekPacket, this throws when codeCount is zero; the stored Integer is unboxed.
    return (int) codeStack.elementAt(0);
   }

  public void popCode() {
    synchronized (this) {
      codeStack.removeElementAt(0);
    }
  }

  public int codeCount() {
    return codeStack.size();
  }

  public void closeStreams() {
    if (outputSink != null) {
      try {
        // The flush is tried even when autoClose is false, and IOExceptions are ignored so closing
        // goes on.
        outputSink.flush();
      } catch (IOException ex) {
      }
      if (autoClose) {
        try {
          outputSink.close();
        } catch (IOException ex1) {
        }
      }
      // The field is cleared whether or not the stream was closed, so a second call does nothing.
      outputSink = null;
    }
    if (inputSource != null) {
      if (autoClose) {
        try {
          inputSource.close();
        } catch (IOException ex1) {
        }
      }
      inputSource = null;
    }
  }
}
