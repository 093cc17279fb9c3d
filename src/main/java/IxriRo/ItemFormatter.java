package IxriRo;

/**
 * A formatter of a whole item ([item.*]), found by name through the ExtensionRegistry like the
 * value formatters.
 */
public interface ItemFormatter {
  String getInfo();

  String format(ResultRow row, String[] args) throws CodedException;
}
