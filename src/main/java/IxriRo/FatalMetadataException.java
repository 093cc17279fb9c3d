package IxriRo;

/**
 * A coded error for a metadata failure after which the metadata can't be used, for errors that are not DriverExceptions.
 */
public class FatalMetadataException extends CodedException {
  private static final long serialVersionUID = 1L;

  public FatalMetadataException(String code, String message) {
    super(code, message);
  }

  public FatalMetadataException(String code, String message, Throwable cause) {
    super(code, message, cause);
  }
}
