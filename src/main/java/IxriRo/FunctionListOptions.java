package IxriRo;

/** Options of listFunctions: addNameFilter keeps hidden functions, sortResults sorts by name. */
public class FunctionListOptions extends ListOptions
{
  public boolean addNameFilter;
  public boolean sortResults;
}
