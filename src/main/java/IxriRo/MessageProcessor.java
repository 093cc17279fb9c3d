package IxriRo;

import java.io.File;
import java.io.IOException;

/**
 * Base of the message components: the input (data in memory, or the data file), the output file
 * and the configuration settings ("Name" reads one, "Name=Value" sets it).
 */
public class MessageProcessor {
  protected final byte[] emptyData = new byte[0];
  protected File dataFile = new File("");
  protected final TempFiles tempFileFactory = new TempFiles();
  private byte[] data = emptyData;
  private String dataFilePath = "";
  private String outputFile = "";
  private boolean cryptoApi;

  public MessageProcessor(Object ctx, Object validationProvider) {
  }

  /** Makes the temporary files a component streams its data through. */
  public static class TempFiles {
    public File createTempFile() throws CodecException {
      try {
        File f = File.createTempFile("msg", ".tmp");
        f.deleteOnExit();
        return f;
      } catch (IOException e) {
        throw new CodecException(306, "Error creating temporary file (" + CodecException.describe(e, true) + ").");
      }
    }
  }

  protected boolean usesTempFile() {
    return false;
  }

  public byte[] getData() {
    return data;
  }

  public void setData(byte[] data) {
    this.data = data == null ? emptyData : data;
  }

  public String getDataFilePath() {
    return dataFilePath;
  }

  /** The file that holds the input (read after the data in memory). */
  public void setDataFilePath(String path) {
    dataFilePath = path == null ? "" : path;
    dataFile = new File(dataFilePath);
  }

  public String getOutputFile() {
    return outputFile;
  }

  /** Where an operation writes its result too; empty for none. */
  public void setOutputFile(String path) {
    outputFile = path == null ? "" : path;
  }

  /** The directory of the output file, with a trailing separator; empty when it names none. */
  public String getOutputDirectory() {
    String parent = new File(outputFile).getParent();
    return parent == null ? "" : parent + File.separator;
  }

  protected void checkInput() throws CodecException {
    if (data.length == 0 && !dataFile.isFile())
      throw new CodecException(301, "No input data: set the data or the data file.");
  }

  public String config(String setting) throws CodecException {
    return applyOption(new PropertyRequest(setting));
  }

  protected String applyOption(PropertyRequest p) throws CodecException {
    if (p.matches("UseCryptoAPI") || p.matches("UseInternalSecurityAPI")) {
      if (p.isQuery()) return "" + cryptoApi;
      cryptoApi = p.getBooleanValue();
      return "";
    }
    throw new CodecException(302, "Unknown configuration setting: " + p.getName() + ".");
  }
}
