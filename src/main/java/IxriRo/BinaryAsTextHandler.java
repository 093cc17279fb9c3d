package IxriRo;

/**
 * Handler for a binary column (BINARY, VARBINARY, LONGVARBINARY) declared as VARCHAR: the value is
 * given as text through the result set's converter.
 */
class BinaryAsTextHandler extends BaseHandler {
  private final LocaleTypeConverter converter;

  BinaryAsTextHandler(LocaleTypeConverter converter) {
    super(null);
    this.converter = converter == null ? LocaleTypeConverter.DEFAULT : converter;
  }

  @Override
  public Object convert(Object value, ExecutionOptions options) {
    return converter.convertToString(value);
  }
}
