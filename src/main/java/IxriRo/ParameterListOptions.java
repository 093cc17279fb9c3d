package IxriRo;

/**
 * Options of listProcedureParameters: addNameFilter keeps parameters of hidden procedures;
 * excludeDirection keeps result columns (direction 3), excludeOutDirection return values
 * (direction 5), excludeColumnName the "*" column.
 */
public class ParameterListOptions extends ListOptions
{
  public boolean addNameFilter;
  public boolean excludeDirection;
  public boolean excludeOutDirection;
  public boolean excludeColumnName;
}
