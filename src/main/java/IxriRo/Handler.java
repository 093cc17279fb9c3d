package IxriRo;

/**
 * The value handler that HandlerFactory hands out and OverrideResultSet converts with (exec's);
 * Frame only holds one. It has no members yet: the exec part adds those its callers call.
 */
public interface Handler {
}
