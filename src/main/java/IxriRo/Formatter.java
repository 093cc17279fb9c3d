package IxriRo;

/**
 * A script formatter, applied as [attr | name(params)]: values are the attribute's values (one for a
 * plain attribute, all of them for an array attribute), params the formatter's arguments.
 * ExtensionLoader finds formatters by name through the ExtensionRegistry.
 */
public interface Formatter {
  /** The rsb:info description of the formatter. */
  String getInfo();

  String format(String[] values, String[] params) throws CodedException;
}
