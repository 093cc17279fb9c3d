package IxriRo;

/** The ebMS text of an error severity: 0 "failure", else "warning". */
public class SeverityText {
  private SeverityText() {
  }

  public static String format(int severity) {
    return severity == 0 ? "failure" : "warning";
  }
}
