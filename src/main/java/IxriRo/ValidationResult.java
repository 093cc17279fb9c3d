package IxriRo;

/**
 * The outcome of one rule for one connection property: valid, or invalid with a message. An
 * invalid result may also stop the property's remaining rules.
 */
public class ValidationResult {
  private static final ValidationResult VALID = new ValidationResult(true, null, false);

  private final boolean valid;
  private final String message;
  private final boolean stop;

  private ValidationResult(boolean valid, String message, boolean stop) {
    this.valid = valid;
    this.message = message;
    this.stop = stop;
  }

  public static ValidationResult valid() {
    return VALID;
  }

  public static ValidationResult invalid(String message) {
    return new ValidationResult(false, message, false);
  }

  public boolean isValid() {
    return valid;
  }

  public String getMessage() {
    return message;
  }

  public boolean stopsValidation() {
    return stop;
  }
}
