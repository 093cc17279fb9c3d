/*
 * Callbacks receiving status, warning and detailed status text for a numbered result.
 */
package IxriRo;

public interface StatusListener {
  void handleStatus(int resultNo, String status);

  void handleWarning(int resultNo, String warning);

  void handleStatusDetail(int resultNo, String status, String details);
}
