package IxriRo;

/**
 * A SQL-style function used as a formatter: its arguments are the formatter's params.
 */
public abstract class FunctionBase implements Formatter {
  public abstract String evaluate(String[] args) throws CodedException;

  @Override
  public String format(String[] values, String[] params) throws CodedException {
    return evaluate(params == null ? new String[0] : params);
  }
}
