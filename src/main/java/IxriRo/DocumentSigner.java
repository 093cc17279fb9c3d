/*
 * Wraps an SmimeEngine built from the same context and validation provider, and forwards
 * certificate, key, alias, hash and detached settings straight to it. Each of the three operations
 * calls checkInput and then takes one of two paths. Without UseTempFile, it hands the in-memory
 * data to the engine and stores the engine's output bytes back. With UseTempFile, it merges the
 * data into a temporary file, streams that through the engine into a second temporary file and
 * makes that file the new data file. Either way the engine's output path is kept afterwards so
 * getOutputFile can report it.
 */
package IxriRo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Signs, countersigns or encrypts through SmimeEngine, either in memory or, with UseTempFile, by
 * streaming between temporary files.
 */
public class DocumentSigner extends MessageProcessor {
  /**
   * Every forwarding setter and all three operations share this engine, so settings made here
   * apply to the next operation.
   */
  SmimeEngine engine;

  /**
   * Stays empty until an operation stores the engine's output path; while it is empty,
   * getOutputFile falls back to the base class.
   */
  private String outputPath = "";

  /**
   * Changed only through the UseTempFile option in applyOption; it picks the streaming branch in
   * each operation.
   */
  private boolean useTempFile = false;

  public DocumentSigner(Object ctx, Object validationProvider) {
    super(ctx, validationProvider);
    this.engine = new SmimeEngine(ctx, validationProvider);
  }

  /**
   * Gives the base class hook the same value that a UseTempFile query in applyOption returns.
   */
  @Override
  protected boolean usesTempFile() {
    return this.useTempFile;
  }

  public void setCertificate(CertificateWithKey cert) {
  this.engine.setCertificate(cert);
  }

  public CertificateWithKey getCertificate() {
    return this.engine.getCertificate();
  }

  public void setKeyData(byte[] data) throws CodecException {
    this.engine.setKeyData(data);
  }

  public void setEnabled(boolean enable) {
    this.engine.setEnabled(enable);
  }

  public boolean hasOption() {
  return this.engine.hasOption();
  }

  public void setAlias(String alias) {
  this.engine.setAlias(alias);
  }

  public String getAlias() {
  return this.engine.getAlias();
  }

  public void setHashAlgorithm(String name) {
  this.engine.setHashAlgorithm(name);
  }

  public String getSignatureName() {
  return this.engine.getSignatureName();
  }

  public void setDetached(boolean detached) {
    this.engine.setDetached(detached);
  }

  public boolean isEncrypted() {
    return this.engine.isEncrypted();
  }

  @Override
  public String getOutputFile() {
    // Joins directory and stored path with no separator added, so a directory of "out/" and a path
    // of "msg.p7m" give "out/msg.p7m".
    return (this.outputPath.length() > 0) ? (this.getOutputDirectory() + this.outputPath) : super.getOutputFile();
  }

  public void signDocument() throws CodecException {
    checkInput();
    if (this.useTempFile) {
      File tmpOut = null;
      InputStream tmpIn = null;
      OutputStream obi = null;
      try {
        // The engine writes into this fresh file, while its input is the merged file from
        // copyToTempFile, which has by then also replaced dataFile.
        tmpOut = tempFileFactory.createTempFile();
        try {
          tmpIn = new FileInputStream(this.copyToTempFile());
          obi = new FileOutputStream(tmpOut);
        } catch (IOException e) {
          throw new CodecException(306, "Error creating temporary file (" + CodecException.describe(e, true) + ").");
        }
        this.engine.setInputStream(tmpIn);
        this.engine.setOutputStream(obi);
        // Passes the base class's output file rather than this class's override, so a path left by
        // an earlier operation is not fed back into the engine.
        this.engine.setOutputFile(super.getOutputFile());
        this.engine.sign();
      } finally {
        // Runs whether or not the engine succeeds. Close errors are ignored, the merged input file
        // is deleted and the output file becomes the data file, so a following operation reads
        // this one's result.
        try {
          if (tmpIn != null)
            tmpIn.close();
          if (obi != null)
            obi.close();
        } catch (IOException e) {}
        if (this.dataFile.exists())
          this.dataFile.delete();
        this.dataFile = tmpOut;
        setDataFilePath(this.dataFile.getAbsolutePath());
      }
    } else {
      // The in-memory path passes the whole input as bytes, and the engine's output bytes then
      // replace the data.
      this.engine.setInputData(getData());
      this.engine.setOutputFile(super.getOutputFile());
      this.engine.sign();
      setData(this.engine.getOutputData());
    }
    // Recorded on both paths so getOutputFile reflects the latest operation.
    this.outputPath = this.engine.getOutputPath();
  }

  /**
   * Same flow as signDocument but calls countersign, so it consumes whatever data an earlier
   * operation left behind.
   */
  public void countersignDocument() throws CodecException {
    checkInput();
    if (this.useTempFile) {
      File tmpOut = null;
      InputStream tmpIn = null;
      OutputStream obi = null;
      try {
        tmpOut = tempFileFactory.createTempFile();
        try {
          tmpIn = new FileInputStream(this.copyToTempFile());
          obi = new FileOutputStream(tmpOut);
        } catch (IOException e) {
          throw new CodecException(306, "Error creating temporary file (" + CodecException.describe(e, true) + ").");
        }
        this.engine.setInputStream(tmpIn);
        this.engine.setOutputStream(obi);
        this.engine.setOutputFile(super.getOutputFile());
        this.engine.countersign();
      } finally {
        try {
          if (tmpIn != null)
            tmpIn.close();
          if (obi != null)
            obi.close();
        } catch (IOException e) {}
        if (this.dataFile.exists())
          this.dataFile.delete();
        this.dataFile = tmpOut;
        setDataFilePath(this.dataFile.getAbsolutePath());
      }
    } else {
      this.engine.setInputData(getData());
      this.engine.setOutputFile(super.getOutputFile());
      this.engine.countersign();
      setData(this.engine.getOutputData());
    }
    this.outputPath = this.engine.getOutputPath();
  }

  /**
   * Same flow as signDocument but calls encrypt; because each operation replaces the data,
   * encrypting after signing takes the signed output as its input.
   */
  public void encryptDocument() throws CodecException {
    checkInput();
    if (this.useTempFile) {
      File tmpOut = null;
      InputStream tmpIn = null;
      OutputStream obi = null;
      try {
        tmpOut = tempFileFactory.createTempFile();
        try {
          tmpIn = new FileInputStream(this.copyToTempFile());
          obi = new FileOutputStream(tmpOut);
        } catch (IOException e) {
          throw new CodecException(306, "Error creating temporary file (" + CodecException.describe(e, true) + ").");
        }
        this.engine.setInputStream(tmpIn);
        this.engine.setOutputStream(obi);
        this.engine.setOutputFile(super.getOutputFile());
        this.engine.encrypt();
      } finally {
        try {
          if (tmpIn != null)
            tmpIn.close();
          if (obi != null)
            obi.close();
        } catch (IOException e) {}
        if (this.dataFile.exists())
          this.dataFile.delete();
        this.dataFile = tmpOut;
        setDataFilePath(this.dataFile.getAbsolutePath());
      }
    } else {
      this.engine.setInputData(getData());
      this.engine.setOutputFile(super.getOutputFile());
      this.engine.encrypt();
      setData(this.engine.getOutputData());
    }
    this.outputPath = this.engine.getOutputPath();
  }

  /**
   * Builds one input file from the in-memory bytes followed by the current data file's contents,
   * clears the in-memory data and returns the new file, which is also stored as dataFile.
   */
  private File copyToTempFile() throws CodecException {
    File tmpOut = null;
    byte[] orig = getData();
    // Cleared so the content is held only in the new file once the copy is done.
    setData(this.emptyData);
    InputStream tmpIn = null;
    OutputStream obi = null;
    try {
      tmpOut = tempFileFactory.createTempFile();
      try {
        tmpIn = new FileInputStream(this.dataFile);
        obi = new FileOutputStream(tmpOut);
      } catch (IOException e) {
        throw new CodecException(306, "Error creating temporary file (" + CodecException.describe(e, true) + ").");
      }
      // In-memory bytes are written first: with 10 bytes of data and a 100,000-byte data file, the
      // new file holds those 10 bytes followed by the file's 100,000.
      obi.write(orig);
      byte[] buf = new byte[65536];
      int len;
      // Copies in reads of up to 65,536 bytes until read reports end of stream.
      while ((len = tmpIn.read(buf)) > 0)
        obi.write(buf, 0, len);
    } catch (IOException e) {
      throw new CodecException(304, "Error writing to temporary file (" + CodecException.describe(e, true) + ").");
    } finally {
      try {
        if (tmpIn != null)
          tmpIn.close();
        if (obi != null)
          obi.close();
      } catch (IOException e) {}
      // The old data file is deleted even after a failure, and dataFile is then pointed at the new
      // file.
      if (this.dataFile.exists())
        this.dataFile.delete();
      this.dataFile = tmpOut;
    }
    return this.dataFile;
  }

  @Override
  protected String applyOption(PropertyRequest p) throws CodecException {
    // Setting either API option updates both the engine and the base class, and the base class's
    // result is returned.
    if (!p.isQuery() && (p.matches("UseCryptoAPI") || p.matches("UseInternalSecurityAPI"))) {
      this.engine.applyOption(p);
      return super.applyOption(p);
    }
    // Queries of the two API options, and any use of the padding, capability and OAEP options, are
    // answered by the engine alone.
    if (p.matches("UseCryptoAPI") || p.matches("UseInternalSecurityAPI") || p.matches("UsePSS") || p.matches("UseOAEP") || p.matches("RequirePSS") || p.matches("RequireOAEP") ||
      p.matches("SMIMECapabilities") || p.matches("OAEPRSAHashAlgorithm") || p.matches("OAEPMGF1HashAlgorithm") || p.matches("OAEPParams"))
      return this.engine.applyOption(p);
    if (p.matches("UseTempFile")) {
      // Setting returns an empty string; a query returns "true" or "false".
      if (!p.isQuery()) {
        this.useTempFile = p.getBooleanValue();
        return "";
      }
      return "" + this.useTempFile;
    }
    // Any other option is left to the base class.
    return super.applyOption(p);
  }
}
