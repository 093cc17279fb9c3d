/*
 * Checked exception carrying an optional code beside its message; toString prefixes the message
 * with the bracketed code when one is set, and details default to code plus message unless a
 * separate details string is given.
 */
package IxriRo;

public class CodedException extends Exception {

  private String code;
  private String details;

  private static final long serialVersionUID = 1L;

  public CodedException(String code, String message) {
    super(message);
    this.code = code;
    // A null code becomes empty here, so code null with message "x" gives " -- x".
    this.details = (code == null ? "" : code) + " -- " + message;
  }

  public CodedException(String code, String message, Throwable throwable) {
    super(message, throwable);
    this.code = code;
    this.details = (code == null ? "" : code) + " -- " + message;
  }

  public CodedException(String code, String message, String detailsMessage) {
    super(message);
    this.code = code;
    this.details = detailsMessage;
  }

  public String getDetails() {
    return details;
  }

  public void setDetails(String details) {
    this.details = details;
  }

  public String getCode() {
    return this.code;
  }

  @Override
  public String toString() {
    if ((code == null) || (code.equals(""))) {
      return getMessage();
    } else {
      return "[" + code + "] " + getMessage();
    }
  }
}
