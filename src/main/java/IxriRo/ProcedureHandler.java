package IxriRo;

/**
 * Handler for a binary column (BINARY, VARBINARY, LONGVARBINARY) declared as VARCHAR: the value is
 * given as text through the result set's converter.
 */
class ProcedureHandler extends BaseHandler {
  private final ValueConverter2 converter;

  ProcedureHandler(ValueConverter2 converter) {
    super(null);
    this.converter = converter == null ? ValueConverter2.DEFAULT : converter;
  }

  @Override
  public Object convert(Object value, ExecutionOptions options) {
    return converter.convertToString(value);
  }
}
