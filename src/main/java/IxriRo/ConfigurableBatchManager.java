package IxriRo;

/**
 * A batch manager that takes options: 1 and 2 are the null handling flags (BatchUpdateGuard) of
 * the rows of an INSERT and of an UPDATE.
 */
public interface ConfigurableBatchManager {
  void setOption(int option, int value);
}
