package IxriRo;

/**
 * Messages of the command-line option builder.
 */
public final class CliMessages {
  public static final String longOptionMissing = "An option without a short name must have a long name.";
  public static final String eitherOptionMissing = "An option must have a short name or a long name.";

  private CliMessages() {
  }
}
