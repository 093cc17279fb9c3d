package IxriRo;

/** Options of listProcedures: addNameFilter keeps hidden procedures, sortResults sorts by name. */
public class ProcedureListOptions extends ListOptions
{
  public boolean addNameFilter;
  public boolean sortResults;
  public boolean fromCache;
  public boolean reset;
}
