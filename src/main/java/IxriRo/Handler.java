package IxriRo;

/**
 * The value handler that HandlerFactory hands out for a column whose declared type differs from
 * the driver's: OverrideResultSet converts the raw value with it. Frame only holds one.
 */
public interface Handler {
  Object convert(Object value, ExecutionOptions options) throws Exception;
}
