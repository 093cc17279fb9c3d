package IxriRo;

/**
 * Base of the column value handlers: the value is returned as it is.
 */
public class BaseHandler implements Handler {
  protected final ParserContext context;

  public BaseHandler(ParserContext context) {
    this.context = context;
  }

  public Object convert(Object value, ExecutionOptions options) throws Exception {
    return value;
  }
}
