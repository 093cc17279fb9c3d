package IxriRo;

/**
 * A formatter of a single value: the attribute's first value (null when the attribute is missing)
 * goes to format(String, String[]).
 */
public abstract class BaseFormatter implements Formatter {
  public abstract String format(String value, String[] params) throws CodedException;

  @Override
  public String format(String[] values, String[] params) throws CodedException {
    return format(values == null || values.length == 0 ? null : values[0], params == null ? new String[0] : params);
  }
}
