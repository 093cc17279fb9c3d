package IxriRo;

/**
 * Options of listPrimaryKeys: requireMatch keeps hidden tables and includeNulls hidden columns when
 * keys are derived from the columns of each table.
 */
public class PrimaryKeyListOptions extends ListOptions
{
  public boolean requireMatch;
  public boolean includeNulls;
}
