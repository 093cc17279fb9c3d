/*
 * Reads and writes files and byte arrays that may be protected: protected content starts with an
 * eight-byte marker in clear, followed by data passed through an encrypting or decrypting stream
 * keyed by the full or partial key from the protection options. Each entry point first lowers the
 * requested level to none when the options are not in private mode, and readers also lower it when
 * the marker is absent and refuse marked data at level none. The wrap helpers then add or skip the
 * marker and pick the stream. Overloads take either a request, which supplies options and a file
 * service, or options with a local path.
 */
package IxriRo;

import cdata.sql.ErrorSource;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class ProtectedFile {

  /**
   * Protection levels accepted by the wrap helpers; any other value makes them raise an error.
   */
  public static final int PROTECTION_FULL = 0;
  public static final int PROTECTION_PARTIAL = 1;
  public static final int PROTECTION_NONE = 2;

  /**
   * Marker written before protected content and compared byte for byte when reading; its length
   * also sets how many bytes wrapInputStream skips.
   */
  public static final byte[] MAGIC_HEADER = new byte[]{0, 'R', 'S', 'B', 'E', 'N', 'C', 0};

  /**
   * Returns true only when the file's first eight bytes equal the marker; a file shorter than the
   * marker returns false, open or read failures surface as coded errors, and the stream is closed
   * in every case.
   */
  public static boolean hasProtectionHeader(String filePath) throws CodedException {
    InputStream is = null;

    try {
      is = new FileInputStream(filePath);

      byte[] header = new byte[MAGIC_HEADER.length];

      // read may return fewer bytes than asked, so the loop keeps filling from totalRead; for
      // example reads of 3 and then 5 bytes fill the eight-byte buffer.
      int totalRead = 0;
      while (totalRead < MAGIC_HEADER.length) {
        int read = 0;
        try {
          read = is.read(header, totalRead, MAGIC_HEADER.length - totalRead);
        } catch (Exception e) {
          throw ErrorFactory.wrapError(e, ErrorSource.RSB);
        }
        // End of stream before eight bytes means the file cannot carry the marker.
        if (read <= 0) {
          return false;
        }
        totalRead += read;
      }

      for (int i = 0; i < header.length; i++) {
        if (MAGIC_HEADER[i] != header[i]) return false;
      }
      return true;
    } catch (Exception e) {
      throw ErrorFactory.wrapError(e, ErrorSource.RSB);
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (Exception ignore) {
        }
      }
    }
  }

  /**
   * Protected input starts with the marker, so it is skipped before the decrypting stream sees any
   * byte; unprotected input is only buffered.
   */
  private static InputStream wrapInputStream(InputStream inputStream, FileProtectionOptions options, int protection) throws CodedException {
    if (protection != PROTECTION_NONE) {
      try {
        inputStream.skip(MAGIC_HEADER.length);
      } catch (Exception e) {
        throw ErrorFactory.wrapError(e, ErrorSource.RSB);
      }
    }

    InputStream result = null;
    switch (protection) {
      case PROTECTION_FULL:
        result = new DecryptingInputStream(inputStream, options.fullKey);
        break;
      case PROTECTION_PARTIAL:
        result = new DecryptingInputStream(inputStream, options.partialKey);
        break;
      case PROTECTION_NONE:
        result = new BufferedInputStream(inputStream);
        break;
      default:
        throw ErrorFactory.createErrorWithSource(ErrorSource.RSB, "Invalid file protection level");
    }

    return result;
  }

  /**
   * Writes the marker in clear before wrapping, so hasProtectionHeader can still recognise the
   * file while everything after the marker goes through the encrypting stream keyed for the level.
   */
  private static OutputStream wrapOutputStream(OutputStream outputStream, FileProtectionOptions options, int protection) throws CodedException {
    if (protection != PROTECTION_NONE) {
      try {
        outputStream.write(MAGIC_HEADER, 0, MAGIC_HEADER.length);
      } catch (Exception e) {
        throw ErrorFactory.wrapError(e, ErrorSource.RSB);
      }
    }

    OutputStream result = null;
    switch (protection) {
      case PROTECTION_FULL:
        result = new EncryptingOutputStream(outputStream, options.fullKey);
        break;
      case PROTECTION_PARTIAL:
        result = new EncryptingOutputStream(outputStream, options.partialKey);
        break;
      case PROTECTION_NONE:
        result = new BufferedOutputStream(outputStream);
        break;
      default:
        throw ErrorFactory.createErrorWithSource(ErrorSource.RSB, "Invalid file protection level");
    }

    return result;
  }

  /**
   * Decodes the whole stream as text with the given charset, or the platform default when encoding
   * is null, in chunks of 8 * 1024 chars. Closing the reader also closes inputStream, so callers
   * must not reuse it; an unknown charset name surfaces as a coded error.
   */
  public static String readString(InputStream inputStream, String encoding) throws CodedException {
    StringBuilder sb = new StringBuilder();
    char[] cbuf = new char[8 * 1024];

    InputStreamReader reader = null;
    try {
      if (encoding == null) {
        reader = new InputStreamReader(inputStream);
      } else {
        reader = new InputStreamReader(inputStream, encoding);
      }
      int numRead;
      while ((numRead = reader.read(cbuf, 0, cbuf.length)) != -1) {
        sb.append(cbuf, 0, numRead);
      }
    } catch (Exception e) {
      throw ErrorFactory.wrapError(e, ErrorSource.RSB);
    } finally {
      try {
        if (reader != null) reader.close();
      } catch (IOException ignore) {
      }
    }

    String result = sb.toString();

    return result;
  }

  /**
   * Closes outputStream after the write whether or not it failed, so each call writes one block
   * and the stream cannot be reused; errors from close are ignored.
   */
  public static void writeBytes(OutputStream outputStream, byte[] data, int offset, int length) throws CodedException {
    try {
      outputStream.write(data, offset, length);
    } catch (Exception e) {
      throw ErrorFactory.wrapError(e, ErrorSource.RSB);
    } finally {
      try {
        outputStream.close();
      } catch (Exception ignore) {
      }
    }
  }

  /**
   * Encodes data with the given charset or the platform default; closing the writer flushes it and
   * also closes outputStream.
   */
  public static void writeString(OutputStream outputStream, String data, String encoding) throws CodedException {
    OutputStreamWriter writer = null;
    try {
      if (encoding == null) {
        writer = new OutputStreamWriter(outputStream);
      } else {
        writer = new OutputStreamWriter(outputStream, encoding);
      }
      writer.write(data);
    } catch (Exception e) {
      throw ErrorFactory.wrapError(e, ErrorSource.RSB);
    } finally {
      try {
        if (writer != null) writer.close();
      } catch (IOException ignore) {
      }
    }
  }

  /**
   * Returns the decrypted content when data begins with the marker and data unchanged otherwise.
   * Outside private mode the level becomes none, so marked data then raises an error instead of
   * being handed back still encrypted.
   */
  public static byte[] decodeBytes(FileProtectionOptions options, byte[] data, int protection) throws CodedException {
    if (!options.privateMode) {
      protection = PROTECTION_NONE;
    }

    // Data shorter than the marker cannot carry it; for example a 5-byte array is returned as is.
    boolean encrypted = data.length >= MAGIC_HEADER.length;
    if (encrypted) {
      for (int i = 0; i < MAGIC_HEADER.length; i++) {
        if (MAGIC_HEADER[i] != data[i]) {
          encrypted = false;
          break;
        }
      }
    }

    if (encrypted) {
      if (protection == PROTECTION_NONE) {
        throw ErrorFactory.createErrorWithSource(ErrorSource.RSB, "Cannot read protected data in public mode");
      }
      ByteArrayInputStream bais = new ByteArrayInputStream(data);
      InputStream inputStream = wrapInputStream(bais, options, protection);
      // wrapInputStream skips the marker before decrypting, so the result holds only the plain
      // content.
      return StringUtils.readAll(inputStream);
    }

    return data;
  }

  /**
   * Produces the marker followed by encrypted bytes for a protected level, or a plain copy when
   * the level is none or private mode is off.
   */
  public static byte[] encodeBytes(FileProtectionOptions options, byte[] data, int protection) throws CodedException {
    if (!options.privateMode) {
      protection = PROTECTION_NONE;
    }

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    OutputStream outputStream = wrapOutputStream(baos, options, protection);
    // writeBytes closes the wrapper, so buffered output reaches baos before toByteArray reads it.
    writeBytes(outputStream, data, 0, data.length);
    return baos.toByteArray();
  }

  /**
   * Opens filePath through the request's file service and wraps it for the effective level.
   */
  public static InputStream openInputStream(ExecutionContext3 request, String filePath, int protection) throws CodedException {
    try {
      FileProtectionOptions fpo = StatementSupport.getProtectionOptions(request);
      if (!fpo.privateMode) {
        protection = PROTECTION_NONE;
      }
      // The marker decides the level: a plain file is read plainly even when protection was asked
      // for, and a marked file at level none is refused rather than returned encrypted.
      if (!hasProtectionHeader(filePath)) {
        protection = PROTECTION_NONE;
      } else {
        if (protection == PROTECTION_NONE) {
          throw ErrorFactory.createErrorWithSource(ErrorSource.RSB, "Cannot read protected file in public mode");
        }
      }

      FileService fileSystem = StringUtils.getFileSystem(request);
      InputStream inputStream = fileSystem.openInputStream(filePath, "r", false);

      return wrapInputStream(inputStream, fpo, protection);
    } catch (Exception e) {
      throw ErrorFactory.wrapError(e, ErrorSource.RSB);
    }
  }

  /**
   * Same level rules as the request overload, but opens a local path with FileInputStream instead
   * of going through a file service.
   */
  public static InputStream openInputStream(FileProtectionOptions fpo, String filePath, int protection) throws CodedException {
    try {
      if (!fpo.privateMode) {
        protection = PROTECTION_NONE;
      }
      if (!hasProtectionHeader(filePath)) {
        protection = PROTECTION_NONE;
      } else {
        if (protection == PROTECTION_NONE) {
          throw ErrorFactory.createErrorWithSource(ErrorSource.RSB, "Cannot read protected file in public mode");
        }
      }

      filePath = StringUtils.toLocalPath(filePath);
      FileInputStream is = null;
      try {
        is = new FileInputStream(filePath);
      } catch (Exception e) {
        // Open failures are reported with a readable description of the cause.
        throw ErrorFactory.createErrorWithSource(ErrorSource.RSB, "Unable to open file for read: " + StringUtils.describe(e));
      }

      return wrapInputStream(is, fpo, protection);
    } catch (Exception e) {
      throw ErrorFactory.wrapError(e, ErrorSource.RSB);
    }
  }

  /**
   * Opens filePath for writing through the request's file service; appending keeps existing
   * content and is allowed only at level none.
   */
  public static OutputStream openOutputStream(ExecutionContext3 request, String filePath, int protection, boolean append) throws CodedException {
    try {
      // Checked before the private-mode downgrade, so append with FULL fails even in public mode,
      // where the write would otherwise be plain.
      if (append && protection != PROTECTION_NONE) {
        throw ErrorFactory.createErrorWithSource(ErrorSource.RSB, "Cannot append to protected files");
      }

      FileProtectionOptions fpo = StatementSupport.getProtectionOptions(request);
      if (!fpo.privateMode) {
        protection = PROTECTION_NONE;
      }

      FileService fileSystem = StringUtils.getFileSystem(request);
      OutputStream outputStream = fileSystem.openOutputStream(filePath, append ? "fw+" : "fw", !append);

      return wrapOutputStream(outputStream, fpo, protection);
    } catch (Exception e) {
      throw ErrorFactory.wrapError(e, ErrorSource.RSB);
    }
  }

  /**
   * Local-path form of the request overload with the same append and private-mode rules;
   * FileOutputStream appends or truncates according to the append flag.
   */
  public static OutputStream openOutputStream(FileProtectionOptions fpo, String filePath, int protection, boolean append) throws CodedException {
    try {
      if (append && protection != PROTECTION_NONE) {
        throw ErrorFactory.createErrorWithSource(ErrorSource.RSB, "Cannot append to protected files");
      }

      if (!fpo.privateMode) {
        protection = PROTECTION_NONE;
      }

      filePath = StringUtils.toLocalPath(filePath);
      OutputStream outputStream = new FileOutputStream(filePath, append);

      return wrapOutputStream(outputStream, fpo, protection);
    } catch (Exception e) {
      throw ErrorFactory.wrapError(e, ErrorSource.RSB);
    }
  }

  /**
   * Reads the whole file at the effective level into a byte array.
   */
  public static byte[] readBytes(ExecutionContext3 request, String filePath, int protection) throws CodedException {
    return StringUtils.readAll(openInputStream(request, filePath, protection));
  }

  public static byte[] readBytes(FileProtectionOptions fpo, String filePath, int protection) throws CodedException {
    return StringUtils.readAll(openInputStream(fpo, filePath, protection));
  }

  /**
   * Opens with the level rules above and decodes all of the text; readString closes the stream.
   */
  public static String readText(ExecutionContext3 request, String filePath, int protection, String encoding) throws CodedException {
    return readString(openInputStream(request, filePath, protection), encoding);
  }

  public static String readText(FileProtectionOptions fpo, String filePath, int protection, String encoding) throws CodedException {
    return readString(openInputStream(fpo, filePath, protection), encoding);
  }

  /**
   * Opens the file, then writes data from offset for length bytes; the inner writeBytes closes the
   * stream afterwards.
   */
  public static void writeBytes(ExecutionContext3 request, byte[] data, String filePath, int protection, boolean append, int offset, int length) throws CodedException {
    writeBytes(openOutputStream(request, filePath, protection, append), data, offset, length);
  }

  public static void writeBytes(FileProtectionOptions fpo, byte[] data, String filePath, int protection, boolean append, int offset, int length) throws CodedException {
    writeBytes(openOutputStream(fpo, filePath, protection, append), data, offset, length);
  }

  /**
   * A line separator is added only when addNewLine and append are both true; for example appending
   * "a" writes "a" plus the line.separator property, with "\r\n" as the fallback passed to
   * getSystemProperty, while an overwrite writes "a" alone.
   */
  public static void writeText(ExecutionContext3 request, String data, String filePath, int protection, boolean append, String encoding, boolean addNewLine) throws CodedException {
    if (addNewLine && append) {
      data += StringUtils.getSystemProperty("line.separator", "\r\n");
    }

    writeString(openOutputStream(request, filePath, protection, append), data, encoding);
  }

  public static void writeText(FileProtectionOptions fpo, String data, String filePath, int protection, boolean append, String encoding, boolean addNewLine) throws CodedException {
    if (addNewLine && append) {
      data += StringUtils.getSystemProperty("line.separator", "\r\n");
    }

    writeString(openOutputStream(fpo, filePath, protection, append), data, encoding);
  }

  /**
   * Overwrite-mode stream left open for the caller to write to and close.
   */
  public static OutputStream createOutputStream(ExecutionContext3 request, String filePath, int protection) throws CodedException {
    return openOutputStream(request, filePath, protection, false);
  }

  public static OutputStream createOutputStream(FileProtectionOptions fpo, String filePath, int protection) throws CodedException {
    return openOutputStream(fpo, filePath, protection, false);
  }

  /**
   * Reads the text with the platform default charset.
   */
  public static String readTextDefault(ExecutionContext3 request, String filePath, int protection) throws CodedException {
    return readText(request, filePath, protection, null);
  }

  public static String readTextDefault(FileProtectionOptions fpo, String filePath, int protection) throws CodedException {
    return readText(fpo, filePath, protection, null);
  }

  /**
   * Reads the text as UTF-8.
   */
  public static String readTextUtf8(ExecutionContext3 request, String filePath, int protection) throws CodedException {
    return readText(request, filePath, protection, "utf-8");
  }

  public static String readTextUtf8(FileProtectionOptions fpo, String filePath, int protection) throws CodedException {
    return readText(fpo, filePath, protection, "utf-8");
  }

  /**
   * Overwrites the file with the whole array.
   */
  public static void writeBytes(ExecutionContext3 request, byte[] data, String filePath, int protection) throws CodedException {
    writeBytes(request, data, filePath, protection, false, 0, data.length);
  }

  public static void writeBytes(FileProtectionOptions fpo, byte[] data, String filePath, int protection) throws CodedException {
    writeBytes(fpo, data, filePath, protection, false, 0, data.length);
  }

  public static void writeBytes(ExecutionContext3 request, byte[] data, String filePath, int protection, boolean append) throws CodedException {
    writeBytes(request, data, filePath, protection, append, 0, data.length);
  }

  public static void writeBytes(FileProtectionOptions fpo, byte[] data, String filePath, int protection, boolean append) throws CodedException {
    writeBytes(fpo, data, filePath, protection, append, 0, data.length);
  }

  /**
   * UTF-8 append that ends the text with a line separator.
   */
  public static void appendTextUtf8(ExecutionContext3 request, String data, String filePath, int protection) throws CodedException {
    writeText(request, data, filePath, protection, true, "utf-8", true);
  }

  public static void appendTextUtf8(FileProtectionOptions fpo, String data, String filePath, int protection) throws CodedException {
    writeText(fpo, data, filePath, protection, true, "utf-8", true);
  }

  /**
   * Passes addNewLine as true, so only appends get a trailing separator and overwrites write data
   * unchanged.
   */
  public static void writeTextUtf8(ExecutionContext3 request, String data, String filePath, int protection, boolean append) throws CodedException {
    writeText(request, data, filePath, protection, append, "utf-8", true);
  }

  public static void writeTextUtf8(FileProtectionOptions fpo, String data, String filePath, int protection, boolean append) throws CodedException {
    writeText(fpo, data, filePath, protection, append, "utf-8", true);
  }

  /**
   * The six-argument form fixes addNewLine to true.
   */
  public static void writeText(ExecutionContext3 request, String data, String filePath, int protection, boolean append, String encoding) throws CodedException {
    writeText(request, data, filePath, protection, append, encoding, true);
  }

  public static void writeText(FileProtectionOptions fpo, String data, String filePath, int protection, boolean append, String encoding) throws CodedException {
    writeText(fpo, data, filePath, protection, append, encoding, true);
  }

  /**
   * Reaches the same writeText call as appendTextUtf8, so the effect is identical.
   */
  public static void appendTextUtf82(ExecutionContext3 request, String data, String filePath, int protection) throws CodedException {
    writeText(request, data, filePath, protection, true, "utf-8");
  }

  public static void appendTextUtf82(FileProtectionOptions fpo, String data, String filePath, int protection) throws CodedException {
    writeText(fpo, data, filePath, protection, true, "utf-8");
  }

  /**
   * Same effect as writeTextUtf8, since the six-argument writeText also passes addNewLine as true.
   */
  public static void writeTextUtf82(ExecutionContext3 request, String data, String filePath, int protection, boolean append) throws CodedException {
    writeText(request, data, filePath, protection, append, "utf-8");
  }

  public static void writeTextUtf82(FileProtectionOptions fpo, String data, String filePath, int protection, boolean append) throws CodedException {
    writeText(fpo, data, filePath, protection, append, "utf-8");
  }

  /**
   * Shared monitor for waitUntilExists and isLocked, so their checks never run at the same time.
   */
  private static final Object LOCK = new Object();

  /**
   * Polls until resolveName returns a non-empty name or timeout milliseconds have passed. The
   * do-while checks at least once, so a timeout of 0 still gives one try, and sleepOn pauses
   * between tries.
   */
  public static boolean waitUntilExists(String filePath, long timeout) throws Exception {
    boolean result = false;
    long started = System.currentTimeMillis();
    do {
      synchronized (LOCK) {
        String name = StringUtils.resolveName(null, filePath);
        if (!name.equals("")) {
          result = true;
          break;
        }
      }
      StringUtils.sleepOn(LOCK, 50, false);
    } while (System.currentTimeMillis() < started + timeout);

    return result;
  }

  /**
   * Checks the companion file filePath + ".lock": returns false when it does not exist or when any
   * check throws, otherwise the result of isLockHeld.
   */
  public static boolean isLocked(String filePath) {
    filePath = filePath + ".lock";
    synchronized (LOCK) {
      try {
        if (!StringUtils.exists(filePath)) {
          return false;
        }
        boolean result = StringUtils.isLockHeld(filePath);
        StringUtils.unlock(LOCK);
        return result;
      } catch (Exception ignored) {
        return false;
      }
    }
  }
}
